package com.bridarel.supervault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, for the start class and the tests: what a phone gives the app and the JVM
 * lacks (a mounted card, the system's providers), and a way to start the app as its launcher
 * does and to follow it from screen to screen.
 */
public final class Host {

	private Host() {
	}

	/** Mounts external storage and registers the stand-ins of the phone's providers. */
	public static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(stubs.MediaProvider.class, "media");
		Robolectric.setupContentProvider(stubs.ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(stubs.CallLogProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(stubs.SmsProvider.class, "sms");
		newProcess();
	}

	/**
	 * The app keeps these for the life of its process, and one JVM runs all tests of a class:
	 * each test, and a restart within one, begins as a new process would.
	 */
	public static void newProcess() {
		Utils.vaultPath = null;
		Utils.userEmail = null;
		Utils.passHint = null;
		Utils.imagesFoldSDCardInfo.clear();
		Utils.videosFoldSDCardInfo.clear();
		Utils.lockAppsPackages.clear();
		Utils.protectedAppsLoaded = false;
		Utils.protectedAppsListEmpty = false;
		Utils.protectedAppsEncKey = null;
		ContactsImageLoader.theBitmaps.clear();
	}

	/** The phone's card. */
	public static File card() {
		return Environment.getExternalStorageDirectory();
	}

	/** Starts this package's MAIN/LAUNCHER activity, found through the PackageManager. */
	public static Activity launch() throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("no launcher activity in the manifest");
		}
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return start(main);
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Starts the activity that {@code from} asked for last. */
	public static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new IllegalStateException(from.getClass().getSimpleName() + " started no activity");
		}
		return start(next);
	}

	/** A finger held on a list's row past the long-press time, then lifted. */
	public static void hold(ListView list, View row) {
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog showing last, or null. */
	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Types into the EditText with the given id on the dialog showing last. */
	public static void type(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	/** Clicks the view with the given id on the dialog showing last, then lets the app work. */
	public static void click(int id) {
		dialog().findViewById(id).performClick();
		settle();
	}

	/** A file or folder under the vault's main folder on the card. */
	public static File vault(String path) {
		return new File(card(), "SuperVault/" + path);
	}

	/** The number of files in a vault folder whose names end with the given suffix. */
	public static int count(String folder, String suffix) {
		int n = 0;
		String[] names = vault(folder).list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].endsWith(suffix)) {
				n++;
			}
		}
		return n;
	}

	/** Waits for a list dialog to show. */
	public static void waitForListDialog() throws Exception {
		waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing()
				&& ((AlertDialog) dialog()).getListView() != null);
	}

	/** Picks the entry of the last list dialog whose text starts with the given text. */
	public static void pick(String text) {
		ListView list = ((AlertDialog) dialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().startsWith(text)) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + text);
	}

	/** Sorts a folder or file list through its menu's sort dialog. */
	public static void sortBy(Activity screen, int menu, int by, boolean ascending) {
		screen.onOptionsItemSelected(new RoboMenuItem(menu));
		((RadioButton) dialog().findViewById(by)).setChecked(true);
		RadioButton up = (RadioButton) dialog().findViewById(R.id.radio_ascending);
		((RadioButton) ((ViewGroup) up.getParent()).getChildAt(ascending ? 0 : 1)).setChecked(true);
		dialog().findViewById(R.id.button_sort_folders).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Makes a vault as a first-time user does: the gallery's hidden entrance, then the wizard's
	 * path, password and Skip. Returns Home, which the wizard opens.
	 */
	public static Activity createVault(String password) throws Exception {
		Activity gallery = launch();
		gallery.findViewById(R.id.media_gallery_app_icon).performLongClick();
		Activity vault = follow(gallery);
		type(R.id.edit_text_select_vault_path, card().getPath());
		click(R.id.button_next_select_vault_path);
		type(R.id.select_password_field, password);
		type(R.id.select_password_again_field, password);
		click(R.id.button_next_set_password);
		click(R.id.button_skip_set_recovery_data);
		return follow(vault);
	}

	/** Opens the vault's login from the gallery and logs in. Returns the screen the login opens. */
	public static Activity login(String password) throws Exception {
		Activity gallery = launch();
		gallery.findViewById(R.id.media_gallery_app_icon).performLongClick();
		Activity vault = follow(gallery);
		((EditText) vault.findViewById(R.id.password_field)).setText(password);
		vault.findViewById(R.id.login_button).performClick();
		settle();
		return follow(vault);
	}

	/** Lets background tasks run and the main looper handle what they post. */
	public static void settle() {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The texts of the visible views below {@code view}, one a line. */
	public static String visibleText(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
