/*
 * Robolectric tests that drive the app's video screens and services on fake card files and check
 * the vault files, lists and broadcasts that result. Each test writes random-byte videos to the
 * card, builds a vault through Host, and walks the screens by clicking real views and menu items.
 * The app's activities and services are not started by Robolectric, so the test takes each request
 * from the application's shadow queues and builds it itself, then waits for the broadcast the
 * service sends. The application's shadow holds the started services, broadcasts, popups and
 * activities that all helpers read, and the main looper must be idled after each action before the
 * screen shows its result. Host.setUp runs before each test, Host.createVault before any screen is
 * opened, and service requests are taken in the order the app made them.
 */
package com.bridarel.supervault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Videos: hidden from the card into the vault, the vault's video folders and their lists, played
 * in the app's own player or another app's (watched through the device's event log), moved,
 * unvaulted, deleted and shared, and card videos played from the hide list. The videos are files
 * of random bytes: the app never decodes them, it only encrypts and decrypts their head.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

	/**
	 * Every test builds its vault with this password; the action strings below are compared with
	 * the actions of intents the app broadcasts.
	 */
	private static final String PASSWORD = "secret12";
	/**
	 * Action of the hide service's finish broadcast, which runService waits for after a hide.
	 */
	private static final String HIDE_ACTION = "com.bridarel.supervault.CLOSE_HIDE_SERVICE";
	private static final String MOVE_ACTION = "com.bridarel.supervault.MOVE_FILE_SERVICE";
	/**
	 * Action of the monitor service's broadcast; its int extra intent_message is checked against
	 * 22 after a finish sequence and 21 after a pause sequence.
	 */
	private static final String MONITOR_ACTION = "super.vault.monitor.service";
	/**
	 * Only checked for presence: absent after the player finishes, present after it pauses.
	 */
	private static final String LOGOUT = "com.bridarel.supervault.ACTION_LOGOUT";
	/**
	 * Package of the fake player installApps registers; PLAYER_ACTIVITY is both the chooser entry
	 * the tests pick and the class name expected in the launched component.
	 */
	private static final String PLAYER = "com.other.player";
	private static final String PLAYER_ACTIVITY = PLAYER + ".Play";

	/**
	 * The shadow of this application keeps the queues of started services, sent broadcasts and
	 * popup windows that the helpers read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Fresh host state for each test, so files and preferences from one test never reach the
		// next.
		Host.setUp();
	}

	/** A video on the card: random bytes, as the app never decodes them. */
	private static File video(String folder, String name, int size) throws Exception {
		File dir = new File(Host.card(), folder);
		// The result is ignored, as mkdirs returns false once the folder exists and several videos
		// share one folder.
		dir.mkdirs();
		File file = new File(dir, name);
		byte[] bytes = new byte[size];
		// Seeding with the name's hash gives the same bytes for the same name on every run, so
		// failures repeat exactly.
		new Random(name.hashCode()).nextBytes(bytes);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	/** The vault file of a hidden card video: the vault names it by its name's hash. */
	private static File hidden(String folder, String name) {
		String base = name.substring(0, name.lastIndexOf('.'));
		return vault("Video/" + folder + "/" + base.hashCode() + name.substring(name.lastIndexOf('.')) + ".dat");
	}

	/**
	 * Reads the whole file into memory, which suits the few-kilobyte test videos.
	 */
	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	/** Installs another app whose activity plays video files, and one that takes videos sent to it. */
	private void installApps() throws Exception {
		PackageManager pm = app.getPackageManager();
		install(pm, PLAYER, PLAYER_ACTIVITY, Intent.ACTION_VIEW, "file");
		install(pm, "com.other.mail", "com.other.mail.Compose", Intent.ACTION_SEND, null);
	}

	/**
	 * Registers the package, then its activity, then the filter, since the filter is attached to a
	 * component the shadow package manager already knows.
	 */
	private static void install(PackageManager pm, String pkg, String cls, String action, String scheme) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(pm).installPackage(info);
		ComponentName component = new ComponentName(pkg, cls);
		shadowOf(pm).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		// Implicit intents resolve only to activities whose filter has the default category, so
		// without it neither app would be offered.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("video/*");
		// A send intent carries a type but no data URI, so the mail filter takes no scheme; the
		// viewer's filter needs the scheme of the URIs it must match.
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		shadowOf(pm).addIntentFilterForActivity(component, filter);
	}

	/** Runs the next service the app asked for, as the system would. */
	private void startService(Class<? extends Service> cls) throws Exception {
		// Peeking waits without taking the request, which the next line then removes from the
		// queue.
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(app.getPackageName(), request.getPackage());
		// Clearing first means waitForBroadcast and sent afterwards see only what is sent from
		// here on; an earlier finish broadcast from a previous hide would otherwise match at once.
		shadowOf(app).clearBroadcastIntents();
		Robolectric.buildService(cls, request).create().startCommand(0, 1);
	}

	/** Runs the next hide or move service the app asked for and waits for its result. */
	private Intent runService(Class<? extends Service> cls, String action) throws Exception {
		startService(cls);
		// Both the hide and the move services' finish broadcasts are matched by this same
		// intent_message value.
		Intent finish = waitForBroadcast(action, "Service_Hide_Finish");
		idle();
		return finish;
	}

	/** Waits for a broadcast with the action (and intent_message, when given) the app sent. */
	private Intent waitForBroadcast(String action, String message) throws Exception {
		final Intent[] found = new Intent[1];
		Host.waitFor(() -> {
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if (action.equals(sent.getAction())
						&& (message == null || message.equals(sent.getStringExtra("intent_message")))) {
					found[0] = sent;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Looks only at broadcasts since the last startService cleared the list, and ignores extras.
	 */
	private boolean sent(String action) {
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(sent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** Lets the main looper handle what is posted to it now. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view with the given id on the dialog showing last. */
	private static void click(int id) {
		Host.dialog().findViewById(id).performClick();
		idle();
	}

	/** The texts of the last list dialog's entries, one a line. */
	private static String entries() {
		ListView list = ((AlertDialog) Host.dialog()).getListView();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(list.getAdapter().getItem(i)).append('\n');
		}
		return out.toString();
	}

	/** Clicks the row of the last quick-action popup that has the given title. */
	private void quickAction(String title) {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ViewGroup track = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < track.getChildCount(); i++) {
			View row = track.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				row.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no quick action " + title);
	}

	/** Long-presses the list's row that shows the given text, as a finger on it would. */
	private static void longPress(ListView list, String text) {
		int position = row(list, text);
		// Adapter position minus the first visible position gives the child index: with row 3 and
		// row 2 at the top, child 1 is pressed.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		idle();
	}

	/** Taps the list's row that shows the given text. */
	private static void tap(ListView list, String text) {
		shadowOf(list).performItemClick(row(list, text));
		idle();
	}

	/**
	 * Idles first so a pending adapter refresh shows. Matching is by prefix, so "Trips" matches
	 * "Trips (0 files)"; the first such row from the top wins, and only rows laid out on screen
	 * are searched.
	 */
	private static int row(ListView list, String text) {
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.visibleText(list.getChildAt(i)).startsWith(text)) {
				// Child index plus the first visible position gives the adapter position that tap
				// and longPress need.
				return list.getFirstVisiblePosition() + i;
			}
		}
		throw new AssertionError("no row " + text + " in " + Host.visibleText(list));
	}

	/** The rows of a list as the screen shows them, one a line. */
	private static String rows(ListView list) {
		idle();
		return Host.visibleText(list);
	}

	/** Starts the activity that {@code from} asked for last and keeps its controller. */
	private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started no activity", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, next).setup();
		idle();
		return controller;
	}

	/** Home → Hide Files → the Videos tab → the card's only video folder, with that many videos. */
	private static VideosSDCardLoad openCardFolder(Activity home, int videos) throws Exception {
		home.findViewById(R.id.home_btn_hide_files).performClick();
		Activity tabs = Host.follow(home);
		// The indicator's first child holds the tabs; its child at index 1 is the tab that must
		// read "Videos".
		ViewGroup indicator = (ViewGroup) ((ViewGroup) tabs.findViewById(R.id.view_pager_indicator)).getChildAt(0);
		assertEquals("Videos", ((TextView) indicator.getChildAt(1)).getText().toString());
		indicator.getChildAt(1).performClick();
		idle();
		// FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the
		// page index, here page 1.
		Fragment tab = ((FragmentActivity) tabs).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.view_pager_pager + ":1");
		GridView folders = (GridView) tab.getView().findViewById(R.id.pictures_fragment_tab_grid);
		Host.waitFor(() -> folders.getAdapter().getCount() == 1);
		// Each grid cell shows the count and then the folder name; with 2 videos the grid reads
		// "2\nMovies\n". All test videos are in Movies.
		assertEquals(videos + "\nMovies\n", Host.visibleText(folders));
		shadowOf(folders).performItemClick(0);
		VideosSDCardLoad load = (VideosSDCardLoad) Host.follow(tabs);
		ListView list = (ListView) load.findViewById(R.id.hide_video_listview);
		Host.waitFor(() -> list.getAdapter().getCount() == videos);
		return load;
	}

	/** Hides every video of the card's only video folder into the vault folder Default. */
	private void hideAll(Activity home, int videos) throws Exception {
		VideosSDCardLoad load = openCardFolder(home, videos);
		load.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_item_menu));
		load.findViewById(R.id.hide_video_bottom_bar_hide).performClick();
		idle();
		pick("Default");
		assertEquals("success", runService(PicturesSDCardHideService.class, HIDE_ACTION).getStringExtra("intent_result"));
	}

	/** Home → Vault → Videos: the vault's video folders. */
	private static ActivityController<VideoFolderList> openVaultVideos(Activity home) throws Exception {
		home.findViewById(R.id.home_btn_open_vault_activity).performClick();
		Activity vault = Host.follow(home);
		// On the vault screen this id opens the video folders; follow checks the started class is
		// VideoFolderList.
		vault.findViewById(R.id.home_btn_hide_files).performClick();
		ActivityController<VideoFolderList> folders = follow(vault, VideoFolderList.class);
		ListView list = (ListView) folders.get().findViewById(R.id.video_list);
		Host.waitFor(() -> list.getAdapter().getCount() > 0);
		return folders;
	}

	/** Home → Vault → Videos → the folder: waits for its videos, and sorts them by name. */
	private static ActivityController<VideoList> openFolder(Activity home, String folder, int videos) throws Exception {
		VideoFolderList folders = openVaultVideos(home).get();
		tap((ListView) folders.findViewById(R.id.video_list), folder + " (");
		ActivityController<VideoList> list = follow(folders, VideoList.class);
		ListView rows = (ListView) list.get().findViewById(R.id.video_list);
		Host.waitFor(() -> rows.getAdapter().getCount() == videos);
		// One video has only one order, so the sort dialog is used only for two or more.
		if (videos > 1) {
			sortBy(list.get(), R.id.sort_by_item_menu, R.id.radio_name, true);
		}
		return list;
	}

	/**
	 * Depth-first search from the view itself; returns the first view of the class or null when
	 * there is none.
	 */
	private static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void hideVideosFromTheCardIntoANewVaultFolder() throws Exception {
		// Two videos in one card folder, so the hide list and the vault list each show both.
		File clip = video("Movies", "clip.mp4", 5000);
		File trip = video("Movies", "trip.mp4", 7000);
		Activity home = Host.createVault(PASSWORD);
		VideosSDCardLoad load = openCardFolder(home, 2);
		ListView list = (ListView) load.findViewById(R.id.hide_video_listview);
		assertTrue(rows(list), rows(list).contains("clip.mp4\n") && rows(list).contains("trip.mp4\n"));
		// The select icon starts select mode, a tap picks a video, the bar's Select All the rest.
		load.findViewById(R.id.hide_video_select_icon).performClick();
		tap(list, "clip.mp4");
		load.findViewById(R.id.hide_video_bottom_bar_select_all).performClick();
		load.findViewById(R.id.hide_video_bottom_bar_hide).performClick();
		idle();
		// A fresh vault offers only Default, with its count in the folder dialog's "Name(count)"
		// form.
		assertEquals("Default(0)\nCreate New Folder\n", entries());
		pick("Create New Folder");
		Host.type(R.id.create_new_folder_field, "Trips");
		click(R.id.button_create_new_folder);
		// After the new folder is made, the folder dialog shows again and Trips is picked from it.
		waitForListDialog();
		pick("Trips(0)");
		ProgressDialog progress = (ProgressDialog) Host.dialog();
		// The progress bar's maximum is the number of selected videos.
		assertEquals(2, progress.getMax());
		Intent result = runService(PicturesSDCardHideService.class, HIDE_ACTION);

		assertEquals("success", result.getStringExtra("intent_result"));
		// The bar reached both, then turned to the refresh; the list shows the result.
		assertEquals("Refresh...", shadowOf(progress).getMessage().toString());
		assertFalse(progress.isShowing());
		assertFalse(clip.exists());
		assertFalse(trip.exists());
		// Each hidden video leaves three vault files: the .dat, an .vinfo and a .jpg.dat
		// thumbnail.
		assertTrue(hidden("Trips", "clip.mp4").isFile());
		assertEquals(2, count("Video/Trips", ".dat"));
		assertEquals(2, count("Video/Trips", ".vinfo"));
		assertEquals(2, count("Thumbnail/Video/Trips", ".jpg.dat"));
		// Hidden videos leave the card list, which then shows its no-videos view.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, load.findViewById(R.id.hide_video_no_videos).getVisibility());
		// The vault lists them under their own names.
		ListView vaultList = (ListView) openFolder(home, "Trips", 2).get().findViewById(R.id.video_list);
		assertEquals("clip.mp4\ntrip.mp4\n", rows(vaultList));
	}

	@Test
	public void withTheDefaultFolderSetAHideSkipsTheDialogAndAFailurePartWaySaysNotAllWereMoved() throws Exception {
		video("Movies", "clip.mp4", 5000);
		video("Movies", "trip.mp4", 7000);
		Activity home = Host.createVault(PASSWORD);
		// Preferences: hide into the default folder (the account issue's screen saves these).
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("defaultFileFolder", true).commit();
		VideosSDCardLoad load = openCardFolder(home, 2);
		load.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_item_menu));
		load.findViewById(R.id.hide_video_bottom_bar_hide).performClick();
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertTrue(Host.dialog() instanceof ProgressDialog);
		// The second video the service takes cannot get its thumbnail written.
		@SuppressWarnings("unchecked")
		HashMap<String, Integer> selected = (HashMap<String, Integer>) shadowOf(app).peekNextStartedService()
				.getSerializableExtra("selected_videos");
		Iterator<String> order = selected.keySet().iterator();
		File first = new File(order.next());
		File second = new File(order.next());
		String base = second.getName().substring(0, second.getName().lastIndexOf('.'));
		// A directory at the second video's thumbnail path (thumb_ plus its base name's hash plus
		// .jpg.dat) makes writing that thumbnail fail.
		vault("Thumbnail/Video/Default/thumb_" + base.hashCode() + ".jpg.dat").mkdirs();
		Intent result = runService(PicturesSDCardHideService.class, HIDE_ACTION);

		// The first video is hidden, the second stays on the card and in the list, and the user
		// gets the not-all-moved toast.
		assertEquals("process_ioex", result.getStringExtra("intent_result"));
		assertEquals(app.getString(R.string.not_all_files_moved), ShadowToast.getTextOfLatestToast());
		assertFalse(first.exists());
		assertTrue(second.exists());
		assertEquals(1, count("Video/Default", ".dat"));
		ListView list = (ListView) load.findViewById(R.id.hide_video_listview);
		assertEquals(second.getName() + "\n", rows(list));
	}

	@Test
	public void vaultVideoFoldersAreMadeRenamedSortedShownAndDeletedAndDefaultIsMadeWhenNoneIsLeft() throws Exception {
		Activity home = Host.createVault(PASSWORD);
		ActivityController<VideoFolderList> controller = openVaultVideos(home);
		VideoFolderList folders = controller.get();
		ListView list = (ListView) folders.findViewById(R.id.video_list);
		// A fresh vault has one empty Default folder, in the list's "Name (n files)" form.
		assertEquals("Default (0 files)\n", rows(list));
		folders.onOptionsItemSelected(new RoboMenuItem(R.id.image_folder_list_menu_new_folder));
		Host.type(R.id.create_new_folder_field, "Trips");
		click(R.id.button_create_new_folder);
		Host.waitFor(() -> list.getAdapter().getCount() == 2);
		// A new folder gets a crypto.vkey file in its video folder and a matching thumbnail
		// folder.
		assertTrue(new File(vault("Video/Trips"), "crypto.vkey").isFile());
		assertTrue(vault("Thumbnail/Video/Trips").isDirectory());
		// held down, the row shows its quick action and opens no folder
		Host.hold(list, list.getChildAt(row(list, "Trips") - list.getFirstVisiblePosition()));
		assertNull(shadowOf(folders).getNextStartedActivity());
		quickAction("Rename Folder");
		Host.type(R.id.create_new_folder_field, "Zoo");
		click(R.id.button_create_new_folder);
		// Renaming moves both the video and the thumbnail folders to the new name.
		assertEquals("Default (0 files)\nZoo (0 files)\n", rows(list));
		assertTrue(vault("Video/Zoo").isDirectory() && vault("Thumbnail/Video/Zoo").isDirectory());
		// Sorting by name with false gives descending order, so Zoo comes before Default.
		sortBy(folders, R.id.image_folder_list_menu_sort_by, R.id.radio_name, false);
		assertEquals("Zoo (0 files)\nDefault (0 files)\n", rows(list));
		longPress(list, "Zoo");
		quickAction("Properties");
		String properties = Host.visibleText(Host.dialog().getWindow().getDecorView());
		assertTrue(properties, properties.contains("ZOO folder Properties") && properties.contains("Contains :   0 Files"));
		click(R.id.button_folder_properties_ok);
		// Deletes both folders, leaving the Video and Thumbnail/Video folders empty.
		for (String name : new String[] { "Zoo", "Default" }) {
			longPress(list, name);
			quickAction("Delete Folder");
			click(R.id.button_delete_folder);
		}
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, vault("Video").list().length);
		assertEquals(0, vault("Thumbnail/Video").list().length);
		// Coming back to the list makes a Default folder whose key opens it.
		controller.pause().resume();
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Default (0 files)\n", rows(list));
		tap(list, "Default");
		VideoList videos = follow(folders, VideoList.class).get();
		Host.waitFor(() -> videos.findViewById(R.id.video_list_no_items_text).isShown());
		assertEquals(app.getString(R.string.empty_directory),
				((TextView) videos.findViewById(R.id.video_list_no_items_text)).getText().toString());
	}

	@Test
	public void theFolderListShowsNamesAndThumbnailsSelectsAndSortsByNameDateAndSize() throws Exception {
		video("Movies", "beta.mp4", 9000);
		video("Movies", "alpha.mp4", 3000);
		video("Movies", "gamma.mp4", 3000);
		Activity home = Host.createVault(PASSWORD);
		hideAll(home, 3);
		// Oldest to newest: gamma, alpha, beta, which the date sort below checks.
		hidden("Default", "gamma.mp4").setLastModified(1000000000000L);
		hidden("Default", "alpha.mp4").setLastModified(1100000000000L);
		hidden("Default", "beta.mp4").setLastModified(1200000000000L);
		VideoList videos = openFolder(home, "Default", 3).get();
		ListView list = (ListView) videos.findViewById(R.id.video_list);

		// openFolder already sorted by name ascending.
		assertEquals("alpha.mp4\nbeta.mp4\ngamma.mp4\n", rows(list));
		View first = list.getChildAt(0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.icon_movie_film_left).getVisibility());
		assertNotNull(((ImageView) first.findViewById(R.id.video_list_thumbnail_item)).getDrawable());
		// Opening the folder writes three entries, one per video, under
		// .cache/.temp/Video/Default.
		assertEquals(3, vault(".cache/.temp/Video/Default").list().length);
		sortBy(videos, R.id.sort_by_item_menu, R.id.radio_name, false);
		assertEquals("gamma.mp4\nbeta.mp4\nalpha.mp4\n", rows(list));
		// Date ascending gives gamma (1000000000000), alpha (1100000000000), beta (1200000000000).
		sortBy(videos, R.id.sort_by_item_menu, R.id.radio_date, true);
		assertEquals("gamma.mp4\nalpha.mp4\nbeta.mp4\n", rows(list));
		// Size descending puts beta (9000) first; alpha and gamma are both 3000, and gamma is
		// expected before alpha.
		sortBy(videos, R.id.sort_by_item_menu, R.id.radio_size, false);
		assertEquals("beta.mp4\ngamma.mp4\nalpha.mp4\n", rows(list));
		// Select mode: its bar shows, taps tick rows, Select All ticks every row.
		videos.onOptionsItemSelected(new RoboMenuItem(R.id.select_mode_item_menu));
		assertEquals(View.VISIBLE, videos.findViewById(R.id.video_list_controls_select_mode).getVisibility());
		tap(list, "gamma.mp4");
		// After the size sort gamma is the second child, and only it is ticked.
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox_video_list_item)).isChecked());
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox_video_list_item)).isChecked());
		videos.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_item_menu));
		idle();
		for (int i = 0; i < 3; i++) {
			assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox_video_list_item)).isChecked());
		}
		// Untapping the last ticked row leaves select mode.
		for (String name : new String[] { "beta.mp4", "gamma.mp4", "alpha.mp4" }) {
			tap(list, name);
		}
		assertEquals(View.GONE, videos.findViewById(R.id.video_list_controls_select_mode).getVisibility());
	}

	@Test
	public void theOwnPlayerDecryptsAVaultVideoAndEncryptsItAgainOnLeavingAndADefaultChoiceIsKeptUntilCleared() throws Exception {
		File clip = video("Movies", "clip.mp4", 5000);
		byte[] original = bytes(clip);
		Activity home = Host.createVault(PASSWORD);
		hideAll(home, 1);
		File vaulted = hidden("Default", "clip.mp4");
		VideoList videos = openFolder(home, "Default", 1).get();
		ListView list = (ListView) videos.findViewById(R.id.video_list);

		tap(list, "clip.mp4");
		AlertDialog chooser = (AlertDialog) Host.dialog();
		assertEquals("Super Vault\n", entries());
		// Ticking the chooser's checkbox makes the picked player the default for later taps.
		find(chooser.getWindow().getDecorView(), CheckBox.class).setChecked(true);
		pick("Super Vault");
		ActivityController<MovieView> player = follow(videos, MovieView.class);
		// The player decrypts the vault file in place: it shrinks to the original length and
		// equals the original bytes.
		Host.waitFor(() -> vaulted.length() == original.length);
		assertArrayEquals(original, bytes(vaulted));
		player.pause().stop().destroy();
		// After the player is destroyed the file is encrypted again: 5000 bytes become 5016, and
		// its first 5000 bytes differ from the original.
		assertEquals(original.length + 16, vaulted.length());
		assertFalse(Arrays.equals(original, Arrays.copyOf(bytes(vaulted), original.length)));

		// Kept as default: the next tap plays at once, and it decrypts again.
		Dialog before = Host.dialog();
		tap(list, "clip.mp4");
		// The same dialog is still the last one, so no chooser was shown for this tap.
		assertTrue(before == Host.dialog());
		player = follow(videos, MovieView.class);
		Host.waitFor(() -> vaulted.length() == original.length);
		assertArrayEquals(original, bytes(vaulted));
		player.pause().stop().destroy();
		assertEquals(original.length + 16, vaulted.length());

		// The settings icon clears the default: the chooser shows again.
		videos.findViewById(R.id.video_list_preferences_icon).performClick();
		((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		tap(list, "clip.mp4");
		assertTrue(Host.dialog() instanceof AlertDialog && Host.dialog().isShowing());
		assertEquals("Super Vault\n", entries());
	}

	@Test
	public void anotherPlayerGetsTheVideoDecryptedAndItIsEncryptedAgainWhenThePlayerFinishesOrPauses() throws Exception {
		File clip = video("Movies", "clip.mp4", 5000);
		byte[] original = bytes(clip);
		Activity home = Host.createVault(PASSWORD);
		hideAll(home, 1);
		installApps();
		File vaulted = hidden("Default", "clip.mp4");
		ActivityController<VideoList> controller = openFolder(home, "Default", 1);
		VideoList videos = controller.get();
		ListView list = (ListView) videos.findViewById(R.id.video_list);

		tap(list, "clip.mp4");
		// With installApps, the chooser lists the app's own player, then the other app's activity.
		assertEquals("Super Vault\n" + PLAYER_ACTIVITY + "\n", entries());
		pick(PLAYER_ACTIVITY);
		Host.waitFor(() -> shadowOf(videos).peekNextStartedActivity() != null);
		Intent play = shadowOf(videos).getNextStartedActivity();
		assertEquals(new ComponentName(PLAYER, PLAYER_ACTIVITY), play.getComponent());
		// The other player gets the vault file's own path, decrypted in place as the next line
		// checks.
		assertEquals(vaulted.getPath(), play.getData().getPath());
		assertArrayEquals(original, bytes(vaulted));
		// The player is in front, the list behind it; the player finishes and the list comes back.
		controller.pause().stop();
		startService(SuperVaultVideoMonitorService.class);
		// These stubbed event-log entries stand in for the player being created, resumed and then
		// finishing.
		stubs.EventLog.amCreate(PLAYER, PLAYER_ACTIVITY, Intent.ACTION_VIEW, "video/*", play.getData().toString());
		stubs.EventLog.amResume(PLAYER, PLAYER_ACTIVITY);
		stubs.EventLog.amFinish(PLAYER, PLAYER_ACTIVITY);
		// For a finish the monitor broadcasts 22; the list then restarts, the file is encrypted
		// again and no logout is sent.
		assertEquals(22, waitForBroadcast(MONITOR_ACTION, null).getIntExtra("intent_message", 0));
		controller.restart().resume();
		Host.waitFor(() -> vaulted.length() == original.length + 16);
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		assertFalse(sent(LOGOUT));

		// Played again, the player is paused (Home): the video is encrypted and the vault locks.
		tap(list, "clip.mp4");
		pick(PLAYER_ACTIVITY);
		Host.waitFor(() -> shadowOf(videos).peekNextStartedActivity() != null);
		play = shadowOf(videos).getNextStartedActivity();
		assertArrayEquals(original, bytes(vaulted));
		// The monitor is requested again for the second play, and this run ends in a pause instead
		// of a finish.
		startService(SuperVaultVideoMonitorService.class);
		stubs.EventLog.amCreate(PLAYER, PLAYER_ACTIVITY, Intent.ACTION_VIEW, "video/*", play.getData().toString());
		stubs.EventLog.amResume(PLAYER, PLAYER_ACTIVITY);
		stubs.EventLog.amPause(PLAYER, PLAYER_ACTIVITY);
		// For a pause the monitor broadcasts 21, a logout follows, the file is encrypted and the
		// list activity is finishing.
		assertEquals(21, waitForBroadcast(MONITOR_ACTION, null).getIntExtra("intent_message", 0));
		waitForBroadcast(LOGOUT, null);
		assertEquals(original.length + 16, vaulted.length());
		assertTrue(videos.isFinishing());
	}

	@Test
	public void videosMoveToAnotherFolderAndOpenThereWithItsKeyAreDeletedAndSharedAsADecryptedCopyRemovedAfterwards() throws Exception {
		File clip = video("Movies", "clip.mp4", 5000);
		File trip = video("Movies", "trip.mp4", 7000);
		byte[] original = bytes(trip);
		Activity home = Host.createVault(PASSWORD);
		hideAll(home, 2);
		installApps();
		VideoList videos = openFolder(home, "Default", 2).get();
		ListView list = (ListView) videos.findViewById(R.id.video_list);

		videos.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_item_menu));
		videos.findViewById(R.id.video_list_button_move_select_mode).performClick();
		idle();
		// The move dialog leaves out the source folder Default, so only Create New Folder is
		// listed.
		assertEquals("Create New Folder\n", entries());
		pick("Create New Folder");
		Host.type(R.id.create_new_folder_field, "Trips");
		click(R.id.button_create_new_folder);
		waitForListDialog();
		pick("Trips(0)");
		assertEquals("success", runService(MoveFileService.class, MOVE_ACTION).getStringExtra("intent_result"));
		// All three files of each video moved from Default to Trips, and the source list emptied.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, count("Video/Default", ".dat"));
		assertEquals(2, count("Video/Trips", ".dat"));
		assertEquals(2, count("Video/Trips", ".vinfo"));
		assertEquals(2, count("Thumbnail/Video/Trips", ".jpg.dat"));

		ActivityController<VideoList> controller = openFolder(home, "Trips", 2);
		VideoList moved = controller.get();
		ListView rows = (ListView) moved.findViewById(R.id.video_list);
		assertEquals("clip.mp4\ntrip.mp4\n", rows(rows));
		tap(rows, "trip.mp4");
		pick("Super Vault");
		ActivityController<MovieView> player = follow(moved, MovieView.class);
		// The player's VideoUri extra is the vault path it decrypts; decryption there shows the
		// moved file still opens in its new folder.
		String path = player.getIntent().getStringExtra("VideoUri");
		Host.waitFor(() -> new File(path).length() == original.length);
		assertArrayEquals(original, bytes(new File(path)));
		player.pause().stop().destroy();

		longPress(rows, "clip.mp4");
		// Deleting removes the video's three vault files; the card file was already gone after the
		// hide.
		quickAction("Delete");
		click(R.id.button_delete_folder);
		assertEquals("trip.mp4\n", rows(rows));
		assertEquals(1, count("Video/Trips", ".dat"));
		assertEquals(1, count("Video/Trips", ".vinfo"));
		assertEquals(1, count("Thumbnail/Video/Trips", ".jpg.dat"));
		assertFalse(clip.exists());

		longPress(rows, "trip.mp4");
		quickAction("Share");
		// Only the mail app accepts video sends, so it is the sole share entry.
		waitForListDialog();
		assertEquals("com.other.mail.Compose\n", entries());
		pick("com.other.mail.Compose");
		Intent send = shadowOf(moved).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.other.mail", send.getPackage());
		// The shared stream is a decrypted copy in .cache/.send, while the vault file stays
		// encrypted at 16 bytes over the original.
		File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(vault(".cache/.send").getCanonicalPath(), copy.getParentFile().getCanonicalPath());
		assertArrayEquals(original, bytes(copy));
		assertEquals(original.length + 16, new File(path).length());
		// Destroying the list activity removes the shared copy.
		controller.pause().stop().destroy();
		assertFalse(copy.exists());
	}

	@Test
	public void unvaultToTheOriginalPathTheDefaultFolderOrOnePickedInTheFileManager() throws Exception {
		File[] files = { video("Movies", "a.mp4", 3000), video("Movies", "b.mp4", 4000),
				video("Movies", "c.mp4", 5000), video("Movies", "d.mp4", 6000) };
		byte[][] original = new byte[files.length][];
		for (int i = 0; i < files.length; i++) {
			original[i] = bytes(files[i]);
		}
		Activity home = Host.createVault(PASSWORD);
		hideAll(home, 4);
		File restored = new File(Host.card(), "Restored");
		File picked = new File(Host.card(), "Picked");
		picked.mkdirs();
		// Preferences: the default unhide folder for videos (the account issue's screen saves it).
		app.getSharedPreferences("com.bridarel.Preferences", 0).edit()
				.putString("unhideVideoFolder", restored.getPath()).commit();
		ActivityController<VideoList> controller = openFolder(home, "Default", 4);
		VideoList videos = controller.get();
		ListView list = (ListView) videos.findViewById(R.id.video_list);

		longPress(list, "a.mp4");
		quickAction("Unvault");
		AlertDialog where = (AlertDialog) Host.dialog();
		// Entry 0 restores the video to its original card path.
		shadowOf(where.getListView()).performItemClick(0);
		where.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("success", runService(MoveFileService.class, MOVE_ACTION).getStringExtra("intent_result"));
		assertArrayEquals(original[0], bytes(files[0]));

		longPress(list, "b.mp4");
		quickAction("Unvault");
		where = (AlertDialog) Host.dialog();
		// Entry 1 restores it into the default unvault folder set above.
		shadowOf(where.getListView()).performItemClick(1);
		where.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("success", runService(MoveFileService.class, MOVE_ACTION).getStringExtra("intent_result"));
		assertArrayEquals(original[1], bytes(new File(restored, "b.mp4")));

		longPress(list, "c.mp4");
		quickAction("Unvault");
		where = (AlertDialog) Host.dialog();
		// Entry 3 opens the file manager to pick the destination.
		shadowOf(where.getListView()).performItemClick(3);
		where.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ActivityController<FileManager> manager = follow(videos, FileManager.class);
		ListView folders = (ListView) manager.get().findViewById(R.id.file_manager_folder_list);
		Host.waitFor(() -> folders.getAdapter().getCount() > 0);
		tap(folders, "Picked");
		manager.get().findViewById(R.id.button_select_folder_file_manager).performClick();
		assertTrue(manager.get().isFinishing());
		// Robolectric does not deliver activity results, so the manager's result is handed to the
		// list by hand.
		shadowOf(videos).receiveResult(manager.getIntent(), Activity.RESULT_OK, shadowOf(manager.get()).getResultIntent());
		assertEquals("success", runService(MoveFileService.class, MOVE_ACTION).getStringExtra("intent_result"));
		assertArrayEquals(original[2], bytes(new File(picked, "c.mp4")));

		// A video whose info file is lost goes back to the card's DCIM/Camera/Video.
		String lost = hidden("Default", "d.mp4").getPath();
		// The info file shares the .dat path minus ".dat" plus ".vinfo"; deleting it leaves the
		// app no original path.
		assertTrue(new File(lost.substring(0, lost.length() - ".dat".length()) + ".vinfo").delete());
		longPress(list, "d.mp4");
		quickAction("Unvault");
		where = (AlertDialog) Host.dialog();
		shadowOf(where.getListView()).performItemClick(0);
		where.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("success", runService(MoveFileService.class, MOVE_ACTION).getStringExtra("intent_result"));
		File camera = new File(Host.card(), "DCIM/Camera/Video");
		// The restored file's name is not asserted, so the one file in the folder is compared.
		assertEquals(1, camera.list().length);
		assertArrayEquals(original[3], bytes(camera.listFiles()[0]));

		// After four unvaults the folder and its thumbnails are empty.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, count("Video/Default", ".dat"));
		assertEquals(0, count("Thumbnail/Video/Default", ".jpg.dat"));
	}

	@Test
	public void aCardVideoPlaysFromTheHideListInEitherPlayerWithoutDecryption() throws Exception {
		File clip = video("Movies", "clip.mp4", 5000);
		byte[] original = bytes(clip);
		Activity home = Host.createVault(PASSWORD);
		installApps();
		VideosSDCardLoad load = openCardFolder(home, 1);
		ListView list = (ListView) load.findViewById(R.id.hide_video_listview);

		tap(list, "clip.mp4");
		assertEquals("Super Vault\n" + PLAYER_ACTIVITY + "\n", entries());
		pick("Super Vault");
		ActivityController<MovieView> player = follow(load, MovieView.class);
		// A card video plays from its own card path, with no vault copy.
		assertEquals(clip.getPath(), player.getIntent().getStringExtra("VideoUri"));
		// Lets the player's work finish before the card file is checked unchanged.
		Host.settle();
		player.pause().stop().destroy();
		assertArrayEquals(original, bytes(clip));

		tap(list, "clip.mp4");
		pick(PLAYER_ACTIVITY);
		Intent play = shadowOf(load).getNextStartedActivity();
		assertEquals(new ComponentName(PLAYER, PLAYER_ACTIVITY), play.getComponent());
		assertEquals(clip.getPath(), play.getData().getPath());
		// The same finish sequence as for a vault video, here on a card file.
		startService(SuperVaultVideoMonitorService.class);
		stubs.EventLog.amCreate(PLAYER, PLAYER_ACTIVITY, Intent.ACTION_VIEW, "video/*", play.getData().toString());
		stubs.EventLog.amResume(PLAYER, PLAYER_ACTIVITY);
		stubs.EventLog.amFinish(PLAYER, PLAYER_ACTIVITY);

		// The player finished: the monitor says so and stops, and the vault stays open.
		assertEquals(22, waitForBroadcast(MONITOR_ACTION, null).getIntExtra("intent_message", 0));
		Host.settle();
		assertFalse(sent(LOGOUT));
		// The finish sends no logout, and the hide list stays open with its file unchanged.
		assertFalse(load.isFinishing());
		assertArrayEquals(original, bytes(clip));
	}
}
