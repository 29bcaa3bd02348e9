/*
 * Drives the app's picture screens and services in Robolectric and checks what lands on the card
 * and in the vault. Each test writes PNG files to the card with picture(), creates the vault with
 * Host.createVault, and walks the screens through helpers such as openCardFolder, hideAll,
 * openVaultPictures and openGallery. Robolectric only records a started service, so runService
 * takes the app's last service request, runs it, and waits for that service's finish broadcast.
 * The helpers share the application's shadow, which holds its queue of started services, its
 * broadcasts and its popups. They also share the main looper, which idle() drains after each UI
 * step, and a test must trigger a service before calling runService.
 */
package com.bridarel.supervault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bridarel.supervault.Host.count;
import static com.bridarel.supervault.Host.pick;
import static com.bridarel.supervault.Host.sortBy;
import static com.bridarel.supervault.Host.vault;
import static com.bridarel.supervault.Host.waitForListDialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Pictures: hidden from the card into the vault, the vault's picture folders, their gallery and
 * viewer, moving, unvaulting, deleting and sharing, and pictures shared into the vault. The phone
 * is an xhdpi one: there the app makes thumbnails from the picture files themselves (the media
 * store's generated thumbnails need the host's native graphics, which this host lacks on Arm).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PicturesTest {

	/**
	 * The vault password passed to Host.createVault and typed into the share screen's login; any
	 * other value, such as "wrong123", is rejected there.
	 */
	private static final String PASSWORD = "secret12";
	/**
	 * Broadcast action on which the hide service reports progress and its finish; runService
	 * matches on it for PicturesSDCardHideService.
	 */
	private static final String HIDE_ACTION = "com.bridarel.supervault.CLOSE_HIDE_SERVICE";
	/**
	 * Broadcast action that runService matches for MoveFileService, which moves pictures between
	 * vault folders or unvaults them.
	 */
	private static final String MOVE_ACTION = "com.bridarel.supervault.MOVE_FILE_SERVICE";

	/**
	 * The single application whose shadow every helper reads for started services, broadcasts,
	 * popups and registered receivers.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Runs before each test method, ahead of any picture() or Host.createVault call the test
		// makes.
		Host.setUp();
	}

	/** A PNG picture on the card, width x 30 pixels. */
	private static File picture(String folder, String name, int width) throws Exception {
		// mkdirs returns false when the folder already exists, and that result is ignored, so
		// several pictures can go into the same "Holiday" folder.
		File dir = new File(Host.card(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		// Height is always 30, so tests tell pictures apart by width; with beach 40 and sea 50 the
		// viewer test knows that the two widths add up to 90.
		Bitmap bitmap = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality of 100 is ignored, and the decoded picture keeps exactly
		// width x 30 pixels.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// The stream is closed before the file is returned, so the app never reads a half-written
		// picture.
		out.close();
		return file;
	}

	/** Lets the main looper handle what is posted to it, the screen's layout included. */
	private static void idle() {
		// Runs only the tasks queued now. Work the app finishes on other threads still needs
		// Host.waitFor before its result shows up on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view with the given id on the dialog showing last. */
	private static void click(int id) {
		// findViewById returns null when the last dialog has no such view, and performClick then
		// throws, failing the test.
		Host.dialog().findViewById(id).performClick();
		// Lets the click's posted work, such as dismissing the dialog or refreshing a grid, finish
		// before the caller asserts.
		idle();
	}

	/** Runs the service the app asked for last, as the system would, and waits for its result. */
	private Intent runService(Class<? extends Service> cls, String action) throws Exception {
		// peekNextStartedService leaves the request queued; the wait only ends once the app has
		// asked to start a service.
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		// getNextStartedService takes the request off the queue, so the next runService call sees
		// the next request.
		Intent request = shadowOf(app).getNextStartedService();
		// The request must name this app's own package.
		assertEquals(app.getPackageName(), request.getPackage());
		// Old broadcasts are dropped, so the finish found below comes from this run, and the list
		// starts with this service's own broadcasts; the first test reads index 1 of it as a
		// progress report.
		shadowOf(app).clearBroadcastIntents();
		// Builds the service with the app's own request intent, then calls onCreate and
		// onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(cls, request).create().startCommand(0, 1);
		// A one-slot array lets the lambda hand the matching intent back out.
		final Intent[] finish = new Intent[1];
		Host.waitFor(() -> {
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				// Progress and finish broadcasts share the action, so the "Service_Hide_Finish"
				// message is what singles out the finish; the move service's finish carries the
				// same message.
				if (action.equals(sent.getAction()) && "Service_Hide_Finish".equals(sent.getStringExtra("intent_message"))) {
					// Every pass rescans the whole list, so the last matching broadcast is kept.
					finish[0] = sent;
				}
			}
			return finish[0] != null;
		});
		// Lets receivers' posted work, such as toasts and grid refreshes, run before the caller
		// checks it.
		idle();
		return finish[0];
	}

	/** Clicks the row of the last quick-action popup that has the given title. */
	private void quickAction(String title) {
		// The quick-action popup is the latest popup window the app showed, normally the one a
		// long press has just opened.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ViewGroup track = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		// Each child of the tracks container is one action row; its R.id.title text is the label
		// that gets matched.
		for (int i = 0; i < track.getChildCount(); i++) {
			View row = track.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				row.performClick();
				idle();
				return;
			}
		}
		// No row carries the title, so the test fails here instead of clicking nothing.
		throw new AssertionError("no quick action " + title);
	}

	/** Home → Hide Files → Pictures tab → the card folder at the given row. */
	private static PicturesSDCardLoad openCardFolder(Activity home, int row) throws Exception {
		// The click starts the hide screen; Host.follow(home) returns the screen that click
		// opened, which holds the tabs.
		home.findViewById(R.id.home_btn_hide_files).performClick();
		Activity tabs = Host.follow(home);
		GridView folders = (GridView) tabs.findViewById(R.id.pictures_fragment_tab_grid);
		// Folders load after the screen opens, so the wait holds until the grid has more than row
		// entries; row 0 needs at least one folder.
		Host.waitFor(() -> folders.getAdapter().getCount() > row);
		// The shadow's performItemClick calls the grid's item click listener for that position,
		// which opens the folder's picture list.
		shadowOf(folders).performItemClick(row);
		return (PicturesSDCardLoad) Host.follow(tabs);
	}

	/** Hides every picture of the card's only picture folder into the vault folder Default. */
	private void hideAll(Activity home) throws Exception {
		// Row 0 is the only card folder these tests create.
		PicturesSDCardLoad load = openCardFolder(home, 0);
		load.findViewById(R.id.hide_image_bottom_bar_select_all).performClick();
		// Hide asks for a vault folder in a list dialog; idle shows it before pick chooses
		// "Default".
		load.findViewById(R.id.hide_image_bottom_bar_hide).performClick();
		idle();
		pick("Default");
		// A hide that reports anything but success fails every test that uses this helper.
		assertEquals("success", runService(PicturesSDCardHideService.class, HIDE_ACTION).getStringExtra("intent_result"));
	}

	/** Home → Vault → Pictures: the vault's picture folders. */
	private static ImageFolderList openVaultPictures(Activity home) throws Exception {
		home.findViewById(R.id.home_btn_open_vault_activity).performClick();
		Activity vault = Host.follow(home);
		// The vault screen reuses the home button's id for its own Pictures entry.
		vault.findViewById(R.id.home_btn_open_vault_activity).performClick();
		ImageFolderList folders = (ImageFolderList) Host.follow(vault);
		GridView grid = (GridView) folders.findViewById(R.id.grid_view_gallery_2);
		// Folders load asynchronously; the wait ends once at least one folder is listed.
		Host.waitFor(() -> grid.getAdapter().getCount() > 0);
		return folders;
	}

	/** Opens a vault picture folder's gallery from its folder list and waits for its pictures. */
	private static ImageGallerySuperVault openGallery(ImageFolderList folders, String name, int pictures) throws Exception {
		GridView grid = (GridView) folders.findViewById(R.id.grid_view_gallery_2);
		// Rows are looked up by folder name, because sorting and renaming change the positions.
		shadowOf(grid).performItemClick(row(grid, name));
		ImageGallerySuperVault gallery = (ImageGallerySuperVault) Host.follow(folders);
		GridView images = (GridView) gallery.findViewById(R.id.grid_view_gallery);
		// Waits for the exact count, so a gallery that loaded too few or too many pictures times
		// out here.
		Host.waitFor(() -> images.getAdapter().getCount() == pictures);
		return gallery;
	}

	/** Long-presses the grid's row at the given position, as a finger on it would. */
	private static void longPress(GridView grid, int position) {
		// Idling first lets the grid lay out its children; getChildAt is relative to the first
		// visible row, so position 5 with first visible 2 is child 3.
		idle();
		View row = grid.getChildAt(position - grid.getFirstVisiblePosition());
		// The listener is called directly, with the row's position also passed as its id.
		grid.getOnItemLongClickListener().onItemLongClick(grid, row, position, position);
		idle();
	}

	/** The position of the grid row whose item is the given name. */
	private static int row(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Adapter items of the folder grid are folder name strings, compared with equals.
			if (name.equals(grid.getAdapter().getItem(i))) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The titles the gallery's grid shows, in order, one a line. */
	private static String titles(ImageGallerySuperVault gallery) {
		// Idles first, so a sort, search or name toggle is laid out before the text is read.
		idle();
		return Host.visibleText(gallery.findViewById(R.id.grid_view_gallery));
	}

	/** The vault copies of the pictures in a vault folder, each with its bytes. */
	private static HashMap<File, byte[]> copies(String folder) throws Exception {
		HashMap<File, byte[]> copies = new HashMap<File, byte[]>();
		// listFiles returns null if the folder is missing, which throws here; only the ".png.dat"
		// copies are taken, not .vinfo or keys.
		for (File f : vault(folder).listFiles((d, n) -> n.endsWith(".png.dat"))) {
			// The bytes are read now, so a later comparison shows whether viewing rewrote any
			// copy.
			copies.put(f, Files.readAllBytes(f.toPath()));
		}
		return copies;
	}

	/** Sends the view a touch event with one finger, or two when x2 is not negative. */
	private static void touch(View view, int action, float x1, float x2) {
		// A negative x2 means one finger: touch(v, ACTION_DOWN, 100, -1) sends one pointer at x
		// 100.
		int fingers = x2 < 0 ? 1 : 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			// Pointer ids 0 and 1 match the pointer indexes, so ACTION_POINTER_DOWN with index 1
			// refers to the second finger.
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = i == 0 ? x1 : x2;
			// y is always 100, so only the horizontal gap matters; in the viewer test it grows
			// from 100 to 140 to 220.
			at[i].y = 100;
		}
		// Down and event times, meta state, button state, device, edge flags, source and flags are
		// all 0, and the x and y precision are 1.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** The gallery's position of the picture with the given original name. */
	private static int position(ImageGallerySuperVault gallery, String name) {
		// The test treats the info list's order as the grid's positions, so an index here is used
		// as a grid position.
		for (int i = 0; i < gallery.mImageInfoList.size(); i++) {
			if (name.equals(gallery.mImageInfoList.get(i).getImageOriginalName())) {
				return i;
			}
		}
		throw new AssertionError("no picture " + name);
	}

	/**
	 * Unvaults one picture of the gallery through its quick action, to the destination at the
	 * given row of the dialog (0 the original path, 1 the default folder, 3 one to choose).
	 */
	private void unvault(ImageGallerySuperVault gallery, String name, int destination) {
		// A long press on the picture's grid row opens its quick-action popup.
		longPress((GridView) gallery.findViewById(R.id.grid_view_gallery), position(gallery, name));
		quickAction("Unvault");
		AlertDialog where = (AlertDialog) Host.dialog();
		// Row 2 of the dialog is never used in these tests.
		shadowOf(where.getListView()).performItemClick(destination);
		where.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Rows 0 and 1 leave a move request queued for runService; row 3 starts the file manager
		// for a result instead.
		idle();
	}

	/** The items of a grid, in order, one a line. */
	private static String items(GridView grid) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each item is appended through its toString with a newline, so an empty grid gives ""
			// and one folder gives "Default\n".
			out.append(grid.getAdapter().getItem(i)).append('\n');
		}
		return out.toString();
	}

	@Test
	public void hidePicturesFromTheCardIntoANewVaultFolder() throws Exception {
		File beach = picture("Holiday", "beach.png", 40);
		File sea = picture("Holiday", "sea.png", 50);
		Activity home = Host.createVault(PASSWORD);
		PicturesSDCardLoad load = openCardFolder(home, 0);
		GridView grid = (GridView) load.findViewById(R.id.hide_image_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// A long press starts select mode with that picture; the bar's Select All takes the rest.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		load.findViewById(R.id.hide_image_bottom_bar_select_all).performClick();
		load.findViewById(R.id.hide_image_bottom_bar_hide).performClick();
		idle();
		// Choosing "Create New Folder" opens the name dialog; creating the folder brings the
		// folder list back, which waitForListDialog waits for.
		pick("Create New Folder");
		Host.type(R.id.create_new_folder_field, "Trips");
		click(R.id.button_create_new_folder);
		waitForListDialog();
		pick("Trips");
		Intent result = runService(PicturesSDCardHideService.class, HIDE_ACTION);

		assertEquals("success", result.getStringExtra("intent_result"));
		// runService cleared the broadcasts before starting, so index 1 is this service's second
		// broadcast; here it reports 2 of 2 pictures done.
		Intent progress = shadowOf(app).getBroadcastIntents().get(1);
		assertEquals("Service_Hide_update_progress", progress.getStringExtra("intent_message"));
		assertEquals(2, progress.getIntExtra("progress_count", 0));
		assertEquals(2, progress.getIntExtra("progress_size", 0));
		assertFalse(beach.exists());
		assertFalse(sea.exists());
		// Each hidden picture leaves an encrypted copy, a .vinfo file and a thumbnail: two
		// pictures give two of each.
		assertEquals(2, count("Image/Trips", ".dat"));
		assertEquals(2, count("Image/Trips", ".vinfo"));
		assertEquals(2, count("Thumbnail/Image/Trips", ".dat"));
		// Encrypted: the copy's start is not the picture's start.
		File copy = vault("Image/Trips").listFiles((d, n) -> n.endsWith(".png.dat"))[0];
		// A PNG file's first 8 bytes carry the letters "PNG" at offsets 1 to 3; read as
		// ISO-8859-1, an encrypted copy should not show them.
		assertFalse(new String(Files.readAllBytes(copy.toPath()), 0, 8, "ISO-8859-1").contains("PNG"));
		// The card folder's grid is emptied once its pictures are hidden.
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void aHideThatFailsPartWayRefreshesTheListAndSaysNotAllWereMoved() throws Exception {
		picture("Holiday", "beach.png", 40);
		picture("Holiday", "sea.png", 50);
		Activity home = Host.createVault(PASSWORD);
		// Hiding goes straight to the default folder chosen in the preferences, made when missing.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("defaultFileFolder", true).commit();
		app.getSharedPreferences("com.bridarel.Preferences", 0).edit()
				.putString("defaultImageFolder", "/SuperVault/Image/Trips").commit();
		PicturesSDCardLoad load = openCardFolder(home, 0);
		// Select all through the options menu this time, not the bottom bar.
		load.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_item_menu));
		load.findViewById(R.id.hide_image_bottom_bar_hide).performClick();
		idle();
		// The second picture the service takes is removed from the card before its turn.
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		@SuppressWarnings("unchecked")
		HashMap<String, Integer> selected = (HashMap<String, Integer>) shadowOf(app).peekNextStartedService()
				.getSerializableExtra("selected_images");
		// Takes the keys in the map's own iteration order; the test assumes the service handles
		// them in that order, so the second key is the file the service reaches second.
		Iterator<String> order = selected.keySet().iterator();
		String first = order.next();
		// Deleting that file before the service runs makes its second move fail.
		new File(order.next()).delete();
		Intent result = runService(PicturesSDCardHideService.class, HIDE_ACTION);

		// The failed file turns the result into "process_ioex", while the first picture is still
		// hidden into Trips.
		assertEquals("process_ioex", result.getStringExtra("intent_result"));
		assertEquals(app.getString(R.string.not_all_files_moved), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("Image/Trips", ".png.dat"));
		GridView grid = (GridView) load.findViewById(R.id.hide_image_gridview);
		assertEquals(1, grid.getAdapter().getCount());
		assertFalse(new File(first).exists());
	}

	@Test
	public void vaultPictureFoldersAreListedMadeRenamedSortedAndDeleted() throws Exception {
		picture("Holiday", "beach.png", 40);
		picture("Holiday", "sea.png", 50);
		Activity home = Host.createVault(PASSWORD);
		hideAll(home);
		ImageFolderList folders = openVaultPictures(home);
		GridView grid = (GridView) folders.findViewById(R.id.grid_view_gallery_2);
		// The grid's items are folder names; only Default exists after hideAll.
		assertEquals("Default\n", items(grid));
		// The grid's shown text must include Default's picture count of 2; the text itself is the
		// assertion's message.
		assertTrue(Host.visibleText(grid), Host.visibleText(grid).contains("2"));
		// The folder's icon is the thumbnail of one of its pictures, decrypted into the app's own
		// cache, not onto the card.
		File icons = new File(app.getCacheDir(), "SuperVault/.cache/.temp/FolderIcon");
		// The icon is decrypted into the app's own cache, and exactly one icon file appears there.
		Host.waitFor(() -> icons.list() != null && icons.list().length == 1);
		assertFalse(vault(".cache/.temp/FolderIcon").exists());

		folders.onOptionsItemSelected(new RoboMenuItem(R.id.image_folder_list_menu_new_folder));
		Host.type(R.id.create_new_folder_field, "Trips");
		click(R.id.button_create_new_folder);
		Host.waitFor(() -> grid.getAdapter().getCount() == 2);
		// Each new vault folder gets its own crypto.vkey key file.
		assertTrue(vault("Image/Trips/crypto.vkey").isFile());

		longPress(grid, row(grid, "Trips"));
		quickAction("Rename Folder");
		Host.type(R.id.create_new_folder_field, "Travel");
		click(R.id.button_create_new_folder);
		assertEquals("Default\nTravel\n", items(grid));
		assertTrue(Host.visibleText(grid), Host.visibleText(grid).contains("Travel"));
		assertTrue(vault("Image/Travel/crypto.vkey").isFile());
		// Renaming moves the folder, so Trips no longer exists on disk.
		assertFalse(vault("Image/Trips").exists());

		longPress(grid, row(grid, "Default"));
		quickAction("Properties");
		String properties = Host.visibleText(Host.dialog().getWindow().getDecorView());
		// Properties must show Default's picture count, 2.
		assertTrue(properties, properties.contains("2"));
		click(R.id.button_folder_properties_ok);

		// By size, smallest first: Travel is empty. Then by name.
		sortBy(folders, R.id.image_folder_list_menu_sort_by, R.id.radio_size, true);
		assertEquals("Travel\nDefault\n", items(grid));
		// Sorting by name ascending puts Default before Travel.
		sortBy(folders, R.id.image_folder_list_menu_sort_by, R.id.radio_name, true);
		assertEquals("Default\nTravel\n", items(grid));

		longPress(grid, row(grid, "Travel"));
		quickAction("Delete Folder");
		// The delete dialog's confirm button has the id button_delete_folder; the folder's
		// directory is removed with it.
		click(R.id.button_delete_folder);
		assertEquals("Default\n", items(grid));
		assertFalse(vault("Image/Travel").exists());
		longPress(grid, row(grid, "Default"));
		quickAction("Delete Folder");
		click(R.id.button_delete_folder);
		assertEquals("", items(grid));
		assertFalse(vault("Image/Default").exists());
		// With no folder left, the next opening makes an empty Default with its key.
		GridView again = (GridView) openVaultPictures(home).findViewById(R.id.grid_view_gallery_2);
		assertEquals("Default\n", items(again));
		assertTrue(vault("Image/Default/crypto.vkey").isFile());
		assertEquals(0, count("Image/Default", ".dat"));
	}

	@Test
	public void theFolderGalleryShowsThumbnailsWithNamesAndSearchesSortsAndSelects() throws Exception {
		// Widths 60, 40 and 50 give three file sizes; by size ascending the order is beach, dune,
		// sea.
		picture("Holiday", "sea.png", 60);
		picture("Holiday", "beach.png", 40);
		picture("Holiday", "dune.png", 50);
		Activity home = Host.createVault(PASSWORD);
		hideAll(home);
		ImageGallerySuperVault gallery = openGallery(openVaultPictures(home), "Default", 3);
		GridView grid = (GridView) gallery.findViewById(R.id.grid_view_gallery);
		String shown = titles(gallery);
		assertTrue(shown, shown.contains("beach.png") && shown.contains("sea.png") && shown.contains("dune.png"));
		// Each thumbnail is decrypted from the vault into the app's cache to be shown.
		File thumbnails = new File(app.getCacheDir(), "SuperVault/.cache/.temp/Image");
		// Each of the three thumbnails is decrypted into the app cache to be shown.
		Host.waitFor(() -> thumbnails.list() != null && thumbnails.list().length == 3);

		// The name menu item toggles the titles: the first press hides them, so nothing is shown,
		// and the second press shows them again.
		gallery.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_gallery_name));
		assertEquals("", titles(gallery));
		gallery.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_gallery_name));
		assertTrue(titles(gallery).contains("beach.png"));

		// false sorts descending: by name that gives sea, dune, beach.
		sortBy(gallery, R.id.menu_image_gallery_sort_by, R.id.radio_name, false);
		assertEquals("sea.png\ndune.png\nbeach.png\n", titles(gallery));
		sortBy(gallery, R.id.menu_image_gallery_sort_by, R.id.radio_size, true);
		assertEquals("beach.png\ndune.png\nsea.png\n", titles(gallery));
		// By date: the vault copies' times, dune's newest.
		long now = System.currentTimeMillis();
		// A vault copy's file name is the hashCode of the picture's base name plus ".png.dat"; sea
		// gets the oldest time, dune the newest.
		vault("Image/Default/" + "sea".hashCode() + ".png.dat").setLastModified(now - 30000);
		vault("Image/Default/" + "beach".hashCode() + ".png.dat").setLastModified(now - 20000);
		vault("Image/Default/" + "dune".hashCode() + ".png.dat").setLastModified(now - 10000);
		// Descending by date puts the newest copy first: dune at now minus 10 s, then beach, then
		// sea.
		sortBy(gallery, R.id.menu_image_gallery_sort_by, R.id.radio_date, false);
		assertEquals("dune.png\nbeach.png\nsea.png\n", titles(gallery));

		// Search by name: the search icon opens the field, a second press searches.
		gallery.findViewById(R.id.ic_search_in_folder).performClick();
		((TextView) gallery.findViewById(R.id.search_in_folder_field)).setText("EA");
		gallery.findViewById(R.id.ic_search_in_folder).performClick();
		shown = titles(gallery);
		assertTrue(shown, shown.contains("beach.png") && shown.contains("sea.png") && !shown.contains("dune"));
		// The heading shows the folder name in capitals, followed by the quoted query.
		assertEquals("DEFAULT - \"EA\"", ((TextView) gallery.findViewById(R.id.gallery_textview)).getText().toString());
		// Back leaves the search, and all three pictures come back.
		gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(3, grid.getAdapter().getCount());

		gallery.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_gallery_select_mode));
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_layout_controls_select_mode).getVisibility());
		// In select mode a click selects, and a click on a selected picture deselects: select all
		// gives 3, and clicking row 1 again gives 2.
		shadowOf(grid).performItemClick(1);
		assertEquals(1, gallery.selectedImagesInfo.size());
		gallery.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_gallery_select_all));
		assertEquals(3, gallery.selectedImagesInfo.size());
		shadowOf(grid).performItemClick(1);
		assertEquals(2, gallery.selectedImagesInfo.size());
		// Leaving select mode hides its controls and clears the selection.
		gallery.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_gallery_select_mode));
		assertEquals(View.GONE, gallery.findViewById(R.id.gallery_layout_controls_select_mode).getVisibility());
		assertEquals(0, gallery.selectedImagesInfo.size());
	}

	@Test
	public void theViewerShowsVaultPicturesDecryptedAndLeavesThemEncrypted() throws Exception {
		byte[] beach = Files.readAllBytes(picture("Holiday", "beach.png", 40).toPath());
		byte[] sea = Files.readAllBytes(picture("Holiday", "sea.png", 50).toPath());
		Activity home = Host.createVault(PASSWORD);
		hideAll(home);
		ImageGallerySuperVault gallery = openGallery(openVaultPictures(home), "Default", 2);
		// Encrypted bytes are taken before viewing, so the loop below proves that viewing rewrote
		// nothing.
		HashMap<File, byte[]> encrypted = copies("Image/Default");
		shadowOf((GridView) gallery.findViewById(R.id.grid_view_gallery)).performItemClick(0);
		ViewImage viewer = (ViewImage) Host.follow(gallery);
		TextView label = (TextView) viewer.findViewById(R.id.view_image_label);
		// The label reads position/total; the first picture is 40 or 50 wide, depending on the
		// gallery's order.
		Host.waitFor(() -> "1/2".equals(label.getText().toString()));
		int first = viewer.mBitmap.getWidth();
		assertEquals(30, viewer.mBitmap.getHeight());
		for (File f : encrypted.keySet()) {
			assertArrayEquals(f.getName(), encrypted.get(f), Files.readAllBytes(f.toPath()));
		}

		viewer.findViewById(R.id.view_button_next_pic).performClick();
		Host.waitFor(() -> "2/2".equals(label.getText().toString()));
		// The two widths add up to 90, so if the first is 40 the second is 50, and the reverse.
		assertEquals(90 - first, viewer.mBitmap.getWidth());
		viewer.findViewById(R.id.view_button_prev_pic).performClick();
		Host.waitFor(() -> "1/2".equals(label.getText().toString()));

		// Sharing makes a decrypted copy to send; cancelling the choice of app removes it.
		viewer.findViewById(R.id.view_button_share).performClick();
		// The share copy is named by the hashCode of the base name plus ".png" and sits under
		// .cache/.send.
		File sent = vault(".cache/.send/" + (first == 40 ? "beach" : "sea").hashCode() + ".png");
		waitForListDialog();
		// The copy holds the original PNG's bytes, so it was decrypted.
		assertArrayEquals(first == 40 ? beach : sea, Files.readAllBytes(sent.toPath()));
		// Cancelling the app chooser deletes the decrypted copy.
		Host.dialog().cancel();
		idle();
		assertFalse(sent.exists());

		// The zoom state comes from BasicZoomControl's static getter and is read again after each
		// step.
		ZoomState zoom = BasicZoomControl.getZoomState();
		viewer.findViewById(R.id.view_button_zoom_in).performClick();
		assertTrue(zoom.getZoom() > 1.1f);
		viewer.findViewById(R.id.view_button_zoom_out).performClick();
		// Zooming out after one zoom in returns to 1, within 0.001.
		assertEquals(1f, zoom.getZoom(), 0.001f);
		// Two fingers spreading apart zoom in.
		View picture = viewer.findViewById(R.id.zoomview);
		touch(picture, MotionEvent.ACTION_DOWN, 100, -1);
		// The second finger goes down at x 200 with pointer index 1 in the action, 100 pixels from
		// the first.
		touch(picture, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
		touch(picture, MotionEvent.ACTION_MOVE, 80, 220);
		// The fingers' gap grows from 100 to 140 to 220, which zooms in.
		touch(picture, MotionEvent.ACTION_MOVE, 40, 260);
		assertTrue(zoom.getZoom() > 1f);

		// A slideshow every 3 seconds moves on to the next picture by itself.
		viewer.findViewById(R.id.view_button_slide_show).performClick();
		AlertDialog timer = (AlertDialog) Host.dialog();
		// Row 0 of the timer list is the 3-second interval, going by the comment above.
		shadowOf(timer.getListView()).performItemClick(0);
		timer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> "2/2".equals(label.getText().toString()));
		// Clicking the slideshow button again stops it.
		viewer.findViewById(R.id.view_button_slide_show).performClick();

		// Rotating rewrites the vault copy, still encrypted, with the picture turned.
		viewer.findViewById(R.id.view_button_rotate_pic).performClick();
		viewer.findViewById(R.id.view_button_rotate_clockwise_pic).performClick();
		// The rotation is done off the main thread, so the test waits for its toast.
		Host.waitFor(() -> "Image successfully rotate.".equals(ShadowToast.getTextOfLatestToast()));
		viewer.findViewById(R.id.view_button_next_pic).performClick();
		// Next on the last picture wraps to 1/2; going on to 2/2 again reloads the rotated picture
		// from the vault.
		Host.waitFor(() -> "1/2".equals(label.getText().toString()));
		viewer.findViewById(R.id.view_button_next_pic).performClick();
		Host.waitFor(() -> "2/2".equals(label.getText().toString()));
		// Turned a quarter: the width is now 30 and the height is the former width, 90 - first.
		assertEquals(30, viewer.mBitmap.getWidth());
		assertEquals(90 - first, viewer.mBitmap.getHeight());

		viewer.findViewById(R.id.view_button_delete).performClick();
		// The confirm dialog's button id is button_delete_folder; the label then counts 1/1.
		click(R.id.button_delete_folder);
		Host.waitFor(() -> "1/1".equals(label.getText().toString()));
		// Deleting removes all three files of the picture: its copy, its .vinfo and its thumbnail.
		assertEquals(1, count("Image/Default", ".png.dat"));
		assertEquals(1, count("Image/Default", ".vinfo"));
		assertEquals(1, count("Thumbnail/Image/Default", ".dat"));
	}

	@Test
	public void picturesMovedToAnotherVaultFolderOpenThereWithItsKey() throws Exception {
		picture("Holiday", "beach.png", 40);
		picture("Holiday", "sea.png", 50);
		Activity home = Host.createVault(PASSWORD);
		hideAll(home);
		ImageFolderList folders = openVaultPictures(home);
		ImageGallerySuperVault gallery = openGallery(folders, "Default", 2);
		GridView grid = (GridView) gallery.findViewById(R.id.grid_view_gallery);
		gallery.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_gallery_select_mode));
		// Only sea is selected before Move.
		shadowOf(grid).performItemClick(position(gallery, "sea.png"));
		gallery.findViewById(R.id.button_move_select_mode).performClick();
		pick("Create New Folder");
		Host.type(R.id.create_new_folder_field, "Trips");
		click(R.id.button_create_new_folder);
		waitForListDialog();
		pick("Trips");
		Intent result = runService(MoveFileService.class, MOVE_ACTION);

		assertEquals("success", result.getStringExtra("intent_result"));
		assertEquals(1, grid.getAdapter().getCount());
		// The gallery drops the moved picture and keeps beach.
		assertEquals("beach.png", gallery.mImageInfoList.get(0).getImageOriginalName());
		assertEquals(1, count("Image/Default", ".png.dat"));
		assertEquals(1, count("Image/Trips", ".png.dat"));
		assertEquals(1, count("Image/Trips", ".vinfo"));
		assertEquals(1, count("Thumbnail/Image/Trips", ".dat"));
		// In Trips the picture's name, thumbnail and picture decrypt with Trips' key.
		ImageGallerySuperVault trips = openGallery(openVaultPictures(home), "Trips", 1);
		assertEquals("sea.png\n", titles(trips));
		shadowOf((GridView) trips.findViewById(R.id.grid_view_gallery)).performItemClick(0);
		ViewImage viewer = (ViewImage) Host.follow(trips);
		Host.waitFor(() -> viewer.mBitmap != null);
		// Width 50 is sea's, so the moved picture decrypts with Trips' key.
		assertEquals(50, viewer.mBitmap.getWidth());
	}

	@Test
	public void unvaultedPicturesComeBackWhereChosenAndTheScanClearsTheUnvaultFlags() throws Exception {
		File beach = picture("Holiday", "beach.png", 40);
		File sea = picture("Holiday", "sea.png", 50);
		File dune = picture("Holiday", "dune.png", 60);
		byte[] beachBytes = Files.readAllBytes(beach.toPath());
		byte[] seaBytes = Files.readAllBytes(sea.toPath());
		byte[] duneBytes = Files.readAllBytes(dune.toPath());
		// Picked is made before the vault exists so the file manager lists it.
		new File(Host.card(), "Picked").mkdirs();
		Activity home = Host.createVault(PASSWORD);
		hideAll(home);
		// The default unhide folder, as chosen in the preferences.
		app.getSharedPreferences("com.bridarel.Preferences", 0).edit()
				.putString("unhideImageFolder", new File(Host.card(), "Restored").getPath()).commit();
		ImageGallerySuperVault gallery = openGallery(openVaultPictures(home), "Default", 3);

		// Row 0 puts beach back at its original path, Holiday/beach.png.
		unvault(gallery, "beach.png", 0);
		assertEquals("success", runService(MoveFileService.class, MOVE_ACTION).getStringExtra("intent_result"));
		assertArrayEquals(beachBytes, Files.readAllBytes(beach.toPath()));

		// Row 1 puts sea in the default unhide folder chosen above, Restored.
		unvault(gallery, "sea.png", 1);
		assertEquals("success", runService(MoveFileService.class, MOVE_ACTION).getStringExtra("intent_result"));
		assertArrayEquals(seaBytes, Files.readAllBytes(new File(Host.card(), "Restored/sea.png").toPath()));

		// Let Me Choose: the file manager opens at the card; a long press picks a folder.
		unvault(gallery, "dune.png", 3);
		// Kept so the file manager's result can be handed back to the gallery for this very
		// request.
		Intent choose = shadowOf(gallery).peekNextStartedActivityForResult().intent;
		Activity files = Host.follow(gallery);
		ListView list = (ListView) files.findViewById(R.id.file_manager_folder_list);
		// Waits until the file manager lists at least three entries.
		Host.waitFor(() -> list.getAdapter().getCount() >= 3);
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView folder = (TextView) list.getChildAt(i).findViewById(R.id.folder_name_file_manager_item);
			if ("Picked".equals(folder.getText().toString())) {
				// A long press on Picked chooses it, and the file manager finishes with its
				// result.
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
			}
		}
		assertTrue(files.isFinishing());
		// Gives the gallery the file manager's code and data as its activity result; the gallery
		// then queues the move to Picked.
		shadowOf(gallery).receiveResult(choose, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		idle();
		assertEquals("success", runService(MoveFileService.class, MOVE_ACTION).getStringExtra("intent_result"));
		assertArrayEquals(duneBytes, Files.readAllBytes(new File(Host.card(), "Picked/dune.png").toPath()));

		assertEquals(0, ((GridView) gallery.findViewById(R.id.grid_view_gallery)).getAdapter().getCount());
		// All three pictures left Default, so none of its copies, .vinfo files or thumbnails
		// remain.
		assertEquals(0, count("Image/Default", ".dat") + count("Image/Default", ".vinfo") + count("Thumbnail/Image/Default", ".dat"));
		// The system's media scanner reports it has finished; the receiver clears the flags.
		SharedPreferences flags = app.getSharedPreferences("com.bridarel.supervault.UnvaultPreferences", 0);
		// The unvault flag is set after pictures leave the vault, until a media scan finishes.
		assertTrue(flags.getBoolean("unvault_files", false));
		// The host's registration of manifest receivers drops their <data> schemes, so the
		// scanner's file: broadcast is handed to the app's receiver directly.
		shadowOf(app).clearBroadcastIntents();
		Intent scanned = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(Host.card()));
		// Every receiver the shadow finds for the intent gets it directly, outside the broadcast
		// path.
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(scanned)) {
			receiver.onReceive(app, scanned);
		}
		idle();
		assertFalse(flags.getBoolean("unvault_files", true));
		assertFalse(flags.getBoolean("scan_running", true));
		// The receiver's own broadcast is the first one sent after the list was cleared.
		assertEquals("com.bridarel.supervault.MediaScannerFinished", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void picturesAreDeletedFromTheVaultAndSharedAsADecryptedCopyRemovedAfterwards() throws Exception {
		picture("Holiday", "beach.png", 40);
		byte[] sea = Files.readAllBytes(picture("Holiday", "sea.png", 50).toPath());
		// A mail app on the phone takes shared pictures.
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("image/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
		Activity home = Host.createVault(PASSWORD);
		hideAll(home);
		ImageFolderList folders = openVaultPictures(home);
		shadowOf((GridView) folders.findViewById(R.id.grid_view_gallery_2)).performItemClick(0);
		// Built through a controller so the test can pause, stop and destroy the gallery itself
		// further down.
		ActivityController<ImageGallerySuperVault> screen = Robolectric.buildActivity(ImageGallerySuperVault.class,
				shadowOf(folders).getNextStartedActivity()).setup();
		ImageGallerySuperVault gallery = screen.get();
		GridView grid = (GridView) gallery.findViewById(R.id.grid_view_gallery);
		Host.waitFor(() -> grid.getAdapter().getCount() == 2);

		gallery.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_gallery_select_mode));
		shadowOf(grid).performItemClick(position(gallery, "beach.png"));
		// Delete in select mode asks for confirmation first; its confirm button is
		// button_delete_folder.
		gallery.findViewById(R.id.button_delete_select_mode).performClick();
		click(R.id.button_delete_folder);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(1, count("Image/Default", ".png.dat"));
		assertEquals(1, count("Image/Default", ".vinfo"));
		assertEquals(1, count("Thumbnail/Image/Default", ".dat"));

		longPress(grid, position(gallery, "sea.png"));
		quickAction("Share");
		File copy = vault(".cache/.send/" + "sea".hashCode() + ".png");
		waitForListDialog();
		assertArrayEquals(sea, Files.readAllBytes(copy.toPath()));
		pick("");
		Intent shared = shadowOf(gallery).getNextStartedActivity();
		// The share intent goes to the registered mail package, with the decrypted copy's file URI
		// as its stream.
		assertEquals("com.example.mail", shared.getPackage());
		assertEquals(Uri.fromFile(copy), shared.getParcelableExtra(Intent.EXTRA_STREAM));
		// Once the gallery is left for good, the decrypted copy is removed.
		screen.pause().stop().destroy();
		assertFalse(copy.exists());
		assertEquals(1, count("Image/Default", ".png.dat"));
	}

	@Test
	public void picturesAndVideosSharedIntoTheVaultAreHiddenAfterThePasswordAndFolderChoice() throws Exception {
		File photo = picture("Camera", "photo.png", 40);
		File clip = new File(Host.card(), "Camera/clip.mp4");
		// The clip is 3000 zero bytes; only its path and name matter to the move.
		Files.write(clip.toPath(), new byte[3000]);
		Host.createVault(PASSWORD);
		// Another app shares them as the phone's media store items.
		ArrayList<Uri> streams = new ArrayList<Uri>();
		streams.add(mediaUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo));
		streams.add(mediaUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip));
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
		// The app's first activity that resolves the share intent is made the explicit target.
		share.setComponent(new ComponentName(app.getPackageName(),
				app.getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name));
		Activity hide = Host.start(share);
		assertEquals(MoveFileToVault.class, hide.getClass());

		TextView password = (TextView) hide.findViewById(R.id.move_file_to_vault_password_field);
		password.setText("wrong123");
		hide.findViewById(R.id.move_file_to_vault_login_button).performClick();
		// A wrong password shows the incorrect-password toast and keeps the screen open.
		assertEquals(app.getString(R.string.incorrect_pass_toast_message), ShadowToast.getTextOfLatestToast());
		password.setText(PASSWORD);
		hide.findViewById(R.id.move_file_to_vault_login_button).performClick();
		// Two folder choices follow the login, and the moved files end up in Image/Default and
		// Video/Default.
		waitForListDialog();
		pick("Default");
		waitForListDialog();
		pick("Default");
		Intent result = runService(PicturesSDCardHideService.class, HIDE_ACTION);

		assertEquals("success", result.getStringExtra("intent_result"));
		assertFalse(photo.exists());
		assertFalse(clip.exists());
		assertEquals(1, count("Image/Default", ".png.dat"));
		assertEquals(1, count("Video/Default", ".mp4.dat"));
		// whereNext is "ask": the dialog offers to go back or to the gallery.
		assertEquals("Files were successfully moved.", ShadowToast.getTextOfLatestToast());
		// This button finishes the share screen from the where-next dialog.
		click(R.id.button_delete_folder);
		assertTrue(hide.isFinishing());
	}

	@Test
	public void aSharedPictureWhoseFolderKeyCannotBeReadClosesTheProgressAndTheScreenLeavesNoReceiver() throws Exception {
		File photo = picture("Camera", "photo.png", 40);
		Host.createVault(PASSWORD);
		// The folder key is overwritten with bytes that are no key, so the folder cannot be
		// opened.
		Files.write(vault("Image/Default/crypto.vkey").toPath(), "not a key".getBytes());
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, mediaUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo));
		ActivityController<? extends Activity> screen = Robolectric
				.buildActivity(MoveFileToVault.class, share).setup();
		Host.settle();
		Activity hide = screen.get();
		((TextView) hide.findViewById(R.id.move_file_to_vault_password_field)).setText(PASSWORD);
		hide.findViewById(R.id.move_file_to_vault_login_button).performClick();
		waitForListDialog();
		pick("Default");
		Host.settle();
		// The hide stops with the corrupted-folder toast, closes its dialog, and leaves the photo
		// on the card.
		assertEquals("Files can not be moved. The destination folder may be corrupted", ShadowToast.getTextOfLatestToast());
		assertFalse(Host.dialog().isShowing());
		assertTrue(photo.exists());

		screen.pause().stop().destroy();
		// After destroy, no receiver registered for the hide service's finish action may remain.
		assertFalse(shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(r -> r.getIntentFilter().hasAction("com.bridarel.supervault.CLOSE_HIDE_SERVICE")));
	}

	/** An app that shares its files without letting this one read them. */
	public static class DeniedFiles extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new SecurityException(); }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void aShareThatCannotBeReadOrWhosePasswordCannotBeReadMovesNothing() throws Exception {
		File photo = picture("Camera", "photo.png", 40);
		Host.createVault(PASSWORD);
		// Serves DeniedFiles under the authority that the second stream below uses.
		Robolectric.setupContentProvider(DeniedFiles.class, "com.other.files");
		ArrayList<Uri> streams = new ArrayList<Uri>();
		streams.add(mediaUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo));
		streams.add(Uri.parse("content://com.other.files/video/1"));
		Activity hide = Robolectric.buildActivity(MoveFileToVault.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
				.setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)).setup().get();
		((TextView) hide.findViewById(R.id.move_file_to_vault_password_field)).setText(PASSWORD);
		hide.findViewById(R.id.move_file_to_vault_login_button).performClick();
		// One unreadable stream ends the screen with the permission toast, before any folder
		// dialog is left showing.
		Host.waitFor(() -> hide.isFinishing());
		assertEquals(app.getString(R.string.email_images_permission), ShadowToast.getTextOfLatestToast());
		assertFalse(Host.dialog().isShowing());

		// without a password prompt, a lock file that is gone ends the screen before any load
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("passwordHiding", false).commit();
		assertTrue(vault("lock.vsec").delete());
		Activity noPassword = Robolectric.buildActivity(MoveFileToVault.class, new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, mediaUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo))).setup().get();
		Host.settle();
		assertTrue(noPassword.isFinishing());
		assertEquals("Files can not be moved to SuperVault. The password file may be corrupted", ShadowToast.getTextOfLatestToast());
		assertFalse(Host.dialog().isShowing());
		// Nothing was moved, so the photo stays on the card.
		assertTrue(photo.exists());
	}

	/** The media store's URI of a file on the card. */
	private Uri mediaUri(Uri table, File file) {
		// Looks up the row whose DATA column equals the file's path; the test fails if the media
		// store has no row for it.
		Cursor c = app.getContentResolver().query(table, new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() }, null);
		assertTrue(file.getPath(), c.moveToFirst());
		// Appends the row id to the table URI, e.g. id 7 gives the table's URI ending in /7.
		Uri uri = Uri.withAppendedPath(table, String.valueOf(c.getLong(0)));
		// The cursor is closed once the id has been read.
		c.close();
		return uri;
	}
}
