/*
 * Tests the launcher's gallery screen under Robolectric by writing pictures and videos into
 * folders on the mounted card, launching the app as its launcher would, and reading what the album
 * grid shows. The grid cells are read only after a forced layout, so cell is the common step
 * behind label, count, position and thumbnail. Each test starts from the state setUp gives. Tests
 * that expect the app to start another screen read the started intent or follow it through Host.
 */
package com.bridarel.supervault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The decoy gallery that the launcher opens, on pictures and videos put on the card. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Before
	public void setUp() {
		// Mounts the card, registers the content providers the app queries, and clears the static
		// fields the app keeps per process, because all tests share one JVM.
		Host.setUp();
	}

	static File picture(String folder, String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		// A 40 by 30 solid green image, so a thumbnail of any size still has a green centre pixel.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** A video file: the host cannot decode one, so its content does not matter. */
	static File video(String folder, String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[1000]);
		out.close();
		return file;
	}

	/** Opens the launcher and waits until the grid holds the given number of albums. */
	private static GridView gallery(Activity gallery, int albums) throws Exception {
		GridView grid = (GridView) gallery.findViewById(R.id.media_gallery_albums_grid);
		// The check polls the main looper for up to ten seconds and then fails with an
		// AssertionError. With albums 0 it passes at once on an empty adapter.
		Host.waitFor(() -> grid.getAdapter().getCount() == albums);
		return grid;
	}

	/** Lays the grid out so that each item has a cell, and returns the cell of item i. */
	private static View cell(GridView grid, int i) {
		// Each call measures and lays out again at 1000 by 4000, so item i must fall inside that
		// area. Otherwise getChildAt returns null. Child indexes count from the first visible
		// position, not from 0.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1000, 4000);
		return grid.getChildAt(i - grid.getFirstVisiblePosition());
	}

	/** The position of the cell whose label is name. */
	private static int position(GridView grid, String name) {
		// Scans in adapter order and returns the first cell with that label.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (name.equals(label(grid, i))) {
				return i;
			}
		}
		throw new AssertionError(name + " not in the grid");
	}

	private static String label(GridView grid, int i) {
		return ((TextView) cell(grid, i).findViewById(R.id.media_gallery_item_label)).getText().toString();
	}

	private static String count(GridView grid, int i) {
		return ((TextView) cell(grid, i).findViewById(R.id.media_gallery_item_file_number)).getText().toString();
	}

	/** The bitmap a cell shows, or null while it shows none. */
	private static Bitmap thumbnail(GridView grid, int i) {
		Drawable d = ((ImageView) cell(grid, i).findViewById(R.id.media_gallery_item_thumb)).getDrawable();
		// Any other drawable, such as a placeholder or none, counts as no thumbnail yet.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	// On an xhdpi screen the gallery decodes its album thumbnails from the files itself.
	@Test
	@Config(qualifiers = "xhdpi")
	public void startShowsTheAlbumsOfTheCardWithCountAndThumbnail() throws Exception {
		// Two folders give two albums. Holiday holds two PNGs and one MP4, so its count of 3 shows
		// that videos count with pictures.
		picture("Holiday", "beach.png");
		picture("Holiday", "sea.png");
		video("Holiday", "waves.mp4");
		picture("Work", "board.png");
		Activity gallery = Host.launch();
		assertEquals(MediaGallery.class, gallery.getClass());
		GridView grid = gallery(gallery, 2);
		int holiday = position(grid, "Holiday");
		assertEquals("3", count(grid, holiday));
		assertEquals("1", count(grid, position(grid, "Work")));
		// The thumbnail arrives later. Its width must equal Utils.thumbnailsWidth, not the
		// source's 40, and its centre must be green, which shows it was decoded from the file.
		Host.waitFor(() -> {
			Bitmap b = thumbnail(grid, holiday);
			return b != null && b.getWidth() == Utils.thumbnailsWidth && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == Color.GREEN;
		});
	}

	@Test
	public void helpShowsOnEachStartUntilItsBoxIsTicked() throws Exception {
		Activity first = Host.launch();
		// The card is empty, so there are no albums, but the help dialog still shows.
		assertEquals(0, gallery(first, 0).getAdapter().getCount());
		assertEquals(1, helpDialogs());
		Host.click(R.id.dialog_help_ok_button);

		Host.launch();
		// Shown dialogs add up over the whole test, so 2 means the second launch showed help
		// again.
		assertEquals(2, helpDialogs());
		((CheckBox) Host.dialog().findViewById(R.id.dialog_help_checkbox)).setChecked(true);
		Host.click(R.id.dialog_help_ok_button);

		Host.launch();
		// After the box was ticked, the third launch adds no help dialog.
		assertEquals(2, helpDialogs());
	}

	/** How many help dialogs have been shown. */
	private static int helpDialogs() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Help dialogs are told apart by their checkbox view.
			if (d.findViewById(R.id.dialog_help_checkbox) != null) {
				n++;
			}
		}
		return n;
	}

	// A sibling folder whose name starts with the album's ("Holiday2") keeps its files to itself.
	@Test
	public void openAlbumListsItsFilesAndOpensAnImageOrAVideo() throws Exception {
		File beach = picture("Holiday", "beach.png");
		File sea = picture("Holiday", "sea.png");
		File waves = video("Holiday", "waves.mp4");
		// Holiday2 makes a second album. Its file must not appear among Holiday's files.
		picture("Holiday2", "other.png");
		Activity gallery = Host.launch();
		GridView grid = gallery(gallery, 2);
		shadowOf(grid).performItemClick(position(grid, "Holiday"));
		// Opening an album refills the same grid with its files. The test waits for at least 3 and
		// then settles before asserting exactly 3, so a leaked fourth file would fail it.
		Host.waitFor(() -> grid.getAdapter().getCount() >= 3);
		Host.settle();
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("beach.png", label(grid, 0));
		assertEquals("sea.png", label(grid, 1));
		assertEquals("waves.mp4", label(grid, 2));

		shadowOf(grid).performItemClick(1);
		Intent image = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ViewImage.class.getName(), image.getComponent().getClassName());
		assertEquals("clear", image.getStringExtra("type"));
		ArrayList<String> images = image.getStringArrayListExtra("imagesLoaded");
		// Only the two pictures are passed, not the video. With the list [beach, sea],
		// currentPosition 1 points to sea.png, the clicked item.
		assertEquals(2, images.size());
		assertEquals(beach.getPath(), images.get(0));
		assertEquals(sea.getPath(), images.get(image.getIntExtra("currentPosition", -1)));

		shadowOf(grid).performItemClick(2);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The video goes out wrapped in a chooser as a VIEW intent with a file: URI, and the
		// gallery stays open.
		Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(Uri.parse("file:" + waves.getPath()), play.getData());
		assertFalse(gallery.isFinishing());
	}

	@Test
	public void longPressOnAnAlbumShowsItsDetails() throws Exception {
		File beach = picture("Holiday", "beach.png");
		File sea = picture("Holiday", "sea.png");
		Activity gallery = Host.launch();
		GridView grid = gallery(gallery, 1);
		// The listener is called directly at position 0, the only album.
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, 0), 0, 0);
		Host.settle();
		String details = Host.visibleText(Host.dialog().getWindow().getDecorView());
		// Each label and its value are separate visible TextViews, so they come out on consecutive
		// lines. The size is the sum of both file lengths, formatted by Utils.getTotalSize.
		assertTrue(details, details.contains("Path:\n" + beach.getParent() + "\n"));
		assertTrue(details, details.contains("Number of files:\n2\n"));
		assertTrue(details, details.contains("Size:\n" + Utils.getTotalSize(beach.length() + sea.length()) + "\n"));
	}

	@Test
	public void longPressOnTheIconFinishesTheGalleryAndOpensTheVault() throws Exception {
		Activity gallery = Host.launch();
		gallery.findViewById(R.id.media_gallery_app_icon).performLongClick();
		assertTrue(gallery.isFinishing());
		// The icon's long press is the hidden way from the gallery into the vault.
		assertEquals(Vault.class, Host.follow(gallery).getClass());
	}

	@Test
	public void moreAppsOpensThePromotion() throws Exception {
		Activity gallery = Host.launch();
		gallery.findViewById(R.id.more_apps).performClick();
		assertEquals(com.ads.AdsPromote.class, Host.follow(gallery).getClass());
	}

	@Test
	public void startRemovesTheFilesOfAnInterruptedHide() throws Exception {
		File file = picture("SuperVault/Image/Default", "half.dat");
		File info = picture("SuperVault/Image/Default", "half.info");
		File kept = picture("Holiday", "beach.png");
		// The two paths are recorded as a hide in progress. commit writes them before launch reads
		// them.
		hidePrefs().edit().putString("hide_file_path", file.getPath())
				.putString("hide_file_info_path", info.getPath()).commit();
		Host.launch();
		// Starting deletes both recorded files and the record itself, but leaves unrelated card
		// files alone.
		assertFalse(file.exists());
		assertFalse(info.exists());
		assertTrue(kept.exists());
		assertFalse(hidePrefs().contains("hide_file_path"));
	}

	private static SharedPreferences hidePrefs() {
		// This name must match the preferences file the app keeps its hide record in.
		return RuntimeEnvironment.getApplication().getSharedPreferences(
				"com.bridarel.supervault.HIDE_FILE_PREFERENCES", Context.MODE_PRIVATE);
	}
}
