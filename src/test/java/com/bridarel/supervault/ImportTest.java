package com.bridarel.supervault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Import (issue 14): Home → Import moves another vault app's hidden files into this vault. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	private static final String PASSWORD = "secret12";
	private static final String MOVE_ACTION = "com.bridarel.supervault.MOVE_FILE_SERVICE";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.setUp();
	}

	private static int count(String folder, String suffix) {
		String[] names = Host.vault(folder).list();
		int n = 0;
		for (int i = 0; names != null && i < names.length; i++) {
			n += names[i].endsWith(suffix) ? 1 : 0;
		}
		return n;
	}

	/** A PNG picture, width x 30 pixels. */
	private static byte[] png(int width) {
		Bitmap bitmap = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** An MP4 video: its "ftyp" box head, then random bytes, as the app never decodes them. */
	private static byte[] mp4(int size) {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		System.arraycopy(new byte[] { 0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm' }, 0, bytes, 0, 12);
		return bytes;
	}

	private static File write(String path, byte[]... parts) throws Exception {
		File file = new File(Host.card(), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		for (byte[] part : parts) {
			out.write(part);
		}
		out.close();
		return file;
	}

	/** New Vaulty's trailer: n + 4 bytes whose last byte is n. */
	private static byte[] trailer(int n) {
		byte[] bytes = new byte[n + 4];
		new Random(n).nextBytes(bytes);
		bytes[n + 3] = (byte) n;
		return bytes;
	}

	/** Runs the service the app asked for last, as the system would, and waits for its result. */
	private Intent runService(Class<? extends Service> cls, String action) throws Exception {
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent request = shadowOf(app).getNextStartedService();
		shadowOf(app).clearBroadcastIntents();
		Robolectric.buildService(cls, request).create().startCommand(0, 1);
		final Intent[] finish = new Intent[1];
		Host.waitFor(() -> {
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if (action.equals(sent.getAction()) && "Service_Hide_Finish".equals(sent.getStringExtra("intent_message"))) {
					finish[0] = sent;
				}
			}
			return finish[0] != null;
		});
		Host.settle();
		return finish[0];
	}

	/** Clicks the row of the last quick-action popup that has the given title. */
	private void quickAction(String title) {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ViewGroup track = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < track.getChildCount(); i++) {
			View row = track.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				row.performClick();
				Host.settle();
				return;
			}
		}
		throw new AssertionError("no quick action " + title);
	}

	/** Unvaults to the original path: a long press on the row, Unvault, the first choice, OK. */
	private void unvault(android.widget.AdapterView<?> list, int position) throws Exception {
		Host.settle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		Host.settle();
		quickAction("Unvault");
		AlertDialog where = (AlertDialog) Host.dialog();
		shadowOf(where.getListView()).performItemClick(0);
		where.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("success", runService(MoveFileService.class, MOVE_ACTION).getStringExtra("intent_result"));
	}

	/** Installs an app on the phone, as its package manager lists it. */
	private static void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Home → Import: waits until the list shows the given number of apps. */
	private static ImportToSuperVault openImport(Activity home, int apps) throws Exception {
		home.findViewById(R.id.home_btn_import).performClick();
		ImportToSuperVault screen = (ImportToSuperVault) Host.follow(home);
		ListView list = (ListView) screen.findViewById(R.id.import_files_vault_list);
		Host.waitFor(() -> list.getAdapter().getCount() == apps);
		Host.settle();
		return screen;
	}

	/** The Import button of the list's row that shows the app's name. */
	private static View button(ImportToSuperVault screen, String label) {
		ListView list = (ListView) screen.findViewById(R.id.import_files_vault_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.visibleText(list.getChildAt(i)).startsWith(label + "\n")) {
				return list.getChildAt(i).findViewById(R.id.import_file_item_button);
			}
		}
		throw new AssertionError("no app " + label);
	}

	/** Imports from the app through its row's button and waits until the progress dialog closes. */
	private static ProgressDialog importFrom(ImportToSuperVault screen, String label) throws Exception {
		button(screen, label).performClick();
		ProgressDialog progress = (ProgressDialog) Host.dialog();
		Host.waitFor(() -> !progress.isShowing());
		Host.settle();
		return progress;
	}

	/** Opens the vault picture folder Vaulty_Import from the folder list; returns its grid. */
	private static GridView openGallery(ImageFolderList folders) throws Exception {
		GridView grid = (GridView) folders.findViewById(R.id.grid_view_gallery_2);
		Host.waitFor(() -> grid.getAdapter().getCount() > 0);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if ("Vaulty_Import".equals(grid.getAdapter().getItem(i))) {
				shadowOf(grid).performItemClick(i);
			}
		}
		GridView pictures = (GridView) Host.follow(folders).findViewById(R.id.grid_view_gallery);
		Host.waitFor(() -> pictures.getAdapter().getCount() == 1);
		Host.settle();
		return pictures;
	}

	@Test
	public void theListShowsTheKnownVaultAppsThatAreInstalledAndWithoutACardSaysSo() throws Exception {
		install("com.theronrogers.vaultyfree", "Vaulty");
		install("com.kii.safe", "KeepSafe");
		install("com.other.notes", "Notes");
		Activity home = Host.createVault(PASSWORD);
		ImportToSuperVault screen = openImport(home, 2);
		ListView list = (ListView) screen.findViewById(R.id.import_files_vault_list);
		String rows = Host.visibleText(list);
		assertTrue(rows, rows.contains("Vaulty\nImport\n"));
		assertTrue(rows, rows.contains("KeepSafe\nImport\n"));
		assertEquals(View.GONE, screen.findViewById(R.id.import_files_label_no_result).getVisibility());

		// The card is taken out while Home is open: its mount point stays, empty.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(Host.card().renameTo(new File(Host.card().getParentFile(), "removed-card")));
		Host.card().mkdirs();
		home.findViewById(R.id.home_btn_import).performClick();
		screen = (ImportToSuperVault) Host.follow(home);
		Host.settle();
		// Without the vault's password file the list stays hidden and the label tells why.
		assertEquals(View.GONE, screen.findViewById(R.id.import_files_vault_list).getVisibility());
		assertEquals("No app was found whose hidden files SuperVault can import, or the SD card is missing.",
				((TextView) screen.findViewById(R.id.import_files_label_no_result)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.import_files_label_no_result).getVisibility());
	}

	@Test
	public void importFromVaultyIntoTheVaultAndUnvaultTheOriginals() throws Exception {
		install("com.theronrogers.vaultyfree", "Vaulty");
		byte[] picture = png(40);
		byte[] video = mp4(5000);
		// Vaulty keeps its files in vstdata-DONOTDELETE, beside one other entry: a picture as
		// "obscured", the picture and a trailer; a video as the video and a trailer. A trailer's
		// last byte n gives its length n + 4.
		File hiddenPicture = write("vstdata-DONOTDELETE/a1b2c3.vdata", "obscured".getBytes("US-ASCII"), picture, trailer(20));
		File hiddenVideo = write("vstdata-DONOTDELETE/d4e5f6.vdata", video, trailer(6));
		write("vstdata-DONOTDELETE/.nomedia");
		Activity home = Host.createVault(PASSWORD);
		ImportToSuperVault screen = openImport(home, 1);
		ProgressDialog progress = importFrom(screen, "Vaulty");

		assertEquals(2, progress.getMax());
		assertEquals(2, progress.getProgress());
		assertFalse(hiddenPicture.exists());
		assertFalse(hiddenVideo.exists());
		assertEquals(1, count("Image/Vaulty_Import", ".png.dat"));
		assertEquals(1, count("Image/Vaulty_Import", ".png.vinfo"));
		assertEquals(1, count("Thumbnail/Image/Vaulty_Import", ".png.dat"));
		assertEquals(1, count("Video/Vaulty_Import", ".mp4.dat"));
		assertEquals(1, count("Video/Vaulty_Import", ".mp4.vinfo"));
		assertEquals(1, count("Thumbnail/Video/Vaulty_Import", ".jpg.dat"));
		File copy = Host.vault("Image/Vaulty_Import").listFiles((d, n) -> n.endsWith(".png.dat"))[0];
		assertFalse(new String(Files.readAllBytes(copy.toPath()), 0, 8, "ISO-8859-1").contains("PNG"));

		// The vault's gallery shows the picture under its name and opens it; unvaulted, it is the
		// original.
		home.findViewById(R.id.home_btn_open_vault_activity).performClick();
		Activity vault = Host.follow(home);
		vault.findViewById(R.id.home_btn_open_vault_activity).performClick();
		ImageFolderList folders = (ImageFolderList) Host.follow(vault);
		GridView pictures = openGallery(folders);
		assertEquals("a1b2c3.png\n", Host.visibleText(pictures));
		shadowOf(pictures).performItemClick(0);
		ViewImage viewer = (ViewImage) Host.follow((Activity) pictures.getContext());
		Host.waitFor(() -> viewer.mBitmap != null);
		assertEquals(40, viewer.mBitmap.getWidth());
		pictures = openGallery(folders);
		unvault(pictures, 0);
		assertArrayEquals(picture, Files.readAllBytes(new File(Host.card(), "DCIM/Camera/a1b2c3.png").toPath()));

		// The vault's video list shows the video; unvaulted, it is the original.
		vault.findViewById(R.id.home_btn_hide_files).performClick();
		VideoFolderList videoFolders = (VideoFolderList) Host.follow(vault);
		ListView videoFolderList = (ListView) videoFolders.findViewById(R.id.video_list);
		Host.waitFor(() -> videoFolderList.getAdapter().getCount() > 0);
		Host.settle();
		for (int i = 0; i < videoFolderList.getChildCount(); i++) {
			if (Host.visibleText(videoFolderList.getChildAt(i)).startsWith("Vaulty_Import (")) {
				shadowOf(videoFolderList).performItemClick(videoFolderList.getFirstVisiblePosition() + i);
			}
		}
		VideoList videos = (VideoList) Host.follow(videoFolders);
		ListView videoList = (ListView) videos.findViewById(R.id.video_list);
		Host.waitFor(() -> videoList.getAdapter().getCount() == 1);
		Host.settle();
		assertTrue(Host.visibleText(videoList), Host.visibleText(videoList).startsWith("d4e5f6.mp4\n"));
		unvault(videoList, 0);
		assertArrayEquals(video, Files.readAllBytes(new File(Host.card(), "DCIM/Camera/Video/d4e5f6.mp4").toPath()));
	}

	@Test
	public void aSecondImportOnTheSameScreenKeepsWhatTheFirstLeftAndAnEmptyVaultSaysSo() throws Exception {
		install("com.theronrogers.vaultyfree", "Vaulty");
		install("com.kii.safe", "KeepSafe");
		write("vstdata-DONOTDELETE/a1b2c3.vdata", "obscured".getBytes("US-ASCII"), png(40), trailer(20));
		write("vstdata-DONOTDELETE/.nomedia");
		// KeepSafe keeps each file under its own name with ".hid" added, in a folder at the root.
		File hiddenVideo = write(".keepsafe/Album/clip.mp4.hid", mp4(5000));
		write(".keepsafe/Album/.nomedia");
		ImportToSuperVault screen = openImport(Host.createVault(PASSWORD), 2);

		// Vaulty held no video: the video folder made for it is removed again.
		assertEquals(1, importFrom(screen, "Vaulty").getProgress());
		assertEquals(1, count("Image/Vaulty_Import", ".png.dat"));
		assertFalse(Host.vault("Video/Vaulty_Import").exists());
		// KeepSafe held no picture: it gets no picture folder.
		assertEquals(1, importFrom(screen, "KeepSafe").getProgress());
		assertFalse(hiddenVideo.exists());
		assertEquals(1, count("Video/KeepSafe_Import", ".mp4.dat"));
		assertEquals(1, count("Video/KeepSafe_Import", ".mp4.vinfo"));
		assertEquals(1, count("Thumbnail/Video/KeepSafe_Import", ".jpg.dat"));
		assertFalse(Host.vault("Image/KeepSafe_Import").exists());

		// Nothing is left in Vaulty's folder now.
		button(screen, "Vaulty").performClick();
		Host.settle();
		assertTrue(Host.dialog().isShowing());
		assertEquals("No data found to import. \"Vaulty Free\" vault is empty.",
				shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
	}
}
