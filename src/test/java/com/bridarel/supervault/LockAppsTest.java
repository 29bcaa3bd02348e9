/*
 * Robolectric tests that drive Lock Apps through the real screens, reached from Home, then the
 * vault screen, then its preferences button. Each test's clicks queue activity and service
 * intents, which the helpers replay as the system would: open builds the named activity, and
 * runService hands every queued command, in order, to the one SuperVaultBaseService controller
 * kept in the service field. Writing stubs.EventLog.amResume lines makes the running service see
 * an app come to the front, and the test then drains the lock screen intent it starts. The service
 * field links setup, the tests and tearDown, which destroys any instance still running after a
 * test.
 */
package com.bridarel.supervault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Lock apps (issue 13): the Apps, Protected and Settings tabs of Lock Apps, the lock service that
 * reads the phone's event log (stubs/bin/logcat, written through stubs.EventLog), the lock screen,
 * the screen-state and boot receivers, and the service's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LockAppsTest {

	/**
	 * Used both to create the vault and as the right answer on the lock screen and the login
	 * screen.
	 */
	private static final String PASSWORD = "secret12";
	/**
	 * The app's own package: runService checks that each service intent targets it, and amResume
	 * with it reports the lock screen itself in front.
	 */
	private static final String SV = "com.bridarel.supervault";
	private static final String CHAT = "com.other.chat";
	/**
	 * Chat's launcher activity; the saved list stores it beside the package, and it is the
	 * activity restarted once the lock screen's password is right.
	 */
	private static final String CHAT_MAIN = "com.other.chat.Main";
	private static final String MAIL = "com.other.mail";
	/**
	 * isLockScreen compares started intents' component class names with this, so the lock screen
	 * is told apart from the home intent.
	 */
	private static final String LOCK_SCREEN = AppProtectorLockActivity.class.getName();

	/**
	 * One controller for every command a test sends; it is null until runService builds it from
	 * the first intent, and null again after stopService.
	 */
	private ServiceController<SuperVaultBaseService> service;
	/**
	 * Raised before each startCommand, so every command delivered to the same service instance
	 * gets a new start id.
	 */
	private int startId;

	@Before
	public void setUp() {
		// Host.setUp comes first; every test then has the same two launchable apps, which the Apps
		// tab lists as Chat, then Mail.
		Host.setUp();
		install(MAIL, "Mail", MAIL + ".Inbox");
		install(CHAT, "Chat", CHAT_MAIN);
	}

	@After
	public void tearDown() {
		// Destroying the service here keeps a running log reader from outliving its test.
		stopService();
	}

	/** The system stops the service; its log reader, cancelled, ends at the log's next line. */
	private void stopService() {
		if (service != null) {
			service.destroy();
			service = null;
			// An app that is never protected, so the extra log line lets the cancelled reader end
			// without starting a lock screen.
			stubs.EventLog.amResume("com.other.end", "com.other.end.Main");
		}
	}

	/** Installs an app with one launcher activity on the phone. */
	private static void install(String pkg, String label, String cls) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(pm).installPackage(info);
		// The icon is what the lock screen shows as its image's background.
		shadowOf(pm).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
		ComponentName component = new ComponentName(pkg, cls);
		ActivityInfo activity = shadowOf(pm).addActivityIfNotPresent(component);
		activity.nonLocalizedLabel = label;
		// The MAIN and LAUNCHER filter makes the activity resolvable as the app's launcher entry,
		// which the protected list records as package/class.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(component, launcher);
	}

	/** Starts the activity that an intent names, as the system would, keeping its controller. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
		// The intent must name an explicit component; its class is loaded by name and setup takes
		// the activity through create, start and resume.
		ActivityController<T> c = Robolectric.buildActivity(
				(Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		Host.settle();
		return c;
	}

	/** Home → Vault → Lock Apps. */
	private static ActivityController<SvFragmentTabs> lockApps(Activity home) throws Exception {
		home.findViewById(R.id.home_btn_open_vault_activity).performClick();
		Activity vault = Host.follow(home);
		vault.findViewById(R.id.home_btn_preferences).performClick();
		// The preferences button's click queued the Lock Apps intent; it is taken from the queue
		// and opened here.
		return open(shadowOf(vault).getNextStartedActivity());
	}

	/** Shows the tab at {@code position} (Protected, Apps, Settings) and returns its page. */
	private static Fragment tab(ActivityController<SvFragmentTabs> tabs, int position) {
		((ViewPager) tabs.get().findViewById(R.id.view_pager_pager)).setCurrentItem(position);
		// Idling lets the pager create the page; FragmentPagerAdapter tags each page
		// "android:switcher:<pager id>:<position>", which the lookup rebuilds.
		idle();
		return tabs.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.view_pager_pager + ":" + position);
	}

	/** The Apps tab's list, once it has loaded the phone's apps. */
	private static ListView appsList(ActivityController<SvFragmentTabs> tabs) throws Exception {
		ListView list = (ListView) tab(tabs, 1).getView().findViewById(R.id.all_apps_tab_listview);
		// Two rows are expected because setUp installs exactly two launchable apps.
		Host.waitFor(() -> list.getCount() == 2);
		return list;
	}

	/** The Protected tab's grid once it shows {@code text}. */
	private static GridView protectedGrid(ActivityController<SvFragmentTabs> tabs, String text) throws Exception {
		GridView grid = (GridView) tab(tabs, 0).getView().findViewById(R.id.protected_apps_tab_gridview);
		// shown lays the grid out again on every poll, so rows added after a reload are counted.
		Host.waitFor(() -> shown(grid).equals(text));
		return grid;
	}

	private static void awaitToast(String text) throws Exception {
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static ListView settingsList(ActivityController<SvFragmentTabs> tabs) {
		ListView list = (ListView) tab(tabs, 2).getView().findViewById(R.id.apps_settings_list);
		// The returned text is dropped; the call only lays the list out so its rows exist before a
		// test clicks or reads them.
		shown(list);
		return list;
	}

	/** The texts a list or grid shows, laid out anew. */
	private static String shown(View list) {
		// Exact 480 by 2000 pixel specs size the view without a window, so its rows are built from
		// the adapter's current data before the texts are read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return Host.visibleText(list);
	}

	/** Taps the row of a list that the current dialog shows, by its text. */
	private static void pick(String text) {
		// Idling first lets the dialog opened by the previous click show; rows are matched by the
		// adapter item itself, so each item must equal the label, as "Green" does.
		idle();
		ListView list = (ListView) Host.dialog().findViewById(R.id.apps_settings_dialog_list);
		for (int i = 0; i < list.getCount(); i++) {
			if (text.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Lets the main looper handle what is due. */
	private static void idle() {
		// Runs the main looper's pending tasks, such as posted clicks, toasts and dialog changes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves Lock Apps (another app comes to the front). */
	private static void leave(ActivityController<SvFragmentTabs> tabs) {
		// Pausing and stopping is how the activity sees another app come to the front;
		// leaveAndSave relies on the list being saved at this point.
		tabs.pause().stop();
		idle();
	}

	/** Leaves Lock Apps after a change of the list, which is then saved. */
	private static void leaveAndSave(ActivityController<SvFragmentTabs> tabs) throws Exception {
		leave(tabs);
		awaitToast("Changes successfully saved.");
	}

	/** Delivers the service commands the app asked for, in order, as the system would. */
	private void runService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedService();
		// Fails at once when the preceding action asked for no service command.
		assertNotNull("no service started", intent);
		for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
			assertEquals(SV, intent.getPackage());
			// The first intent creates the service; later ones reuse it through withIntent, as the
			// system reuses a live service.
			if (service == null)
				service = Robolectric.buildService(SuperVaultBaseService.class, intent).create();
			service.withIntent(intent).startCommand(0, ++startId);
		}
		// Lets main-thread work posted by the commands, such as toasts and notifications, run
		// before the test checks them.
		idle();
	}

	/** What the ActivityManager reports while the service runs. */
	private static void serviceRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		// Only this service is reported as running, replacing any earlier list, so screens that
		// ask the ActivityManager show the lock service as running.
		info.service = new ComponentName(SV, SuperVaultBaseService.class.getName());
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(info));
	}

	/** The activities started since the last call, oldest first. */
	private static List<Intent> started() {
		List<Intent> all = new ArrayList<Intent>();
		// Each call empties the queue, so later calls see only starts made after it; each intent
		// is put at the front, reversing the queue's order into oldest first.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			all.add(0, i);
		return all;
	}

	private static boolean isLockScreen(Intent i) {
		// Intents without a component, such as the home intent, are never the lock screen.
		return i.getComponent() != null && LOCK_SCREEN.equals(i.getComponent().getClassName());
	}

	/** Waits for the service to start the lock screen; returns its intent. */
	private static Intent awaitLockScreen() throws Exception {
		List<Intent> seen = new ArrayList<Intent>();
		Host.waitFor(() -> {
			// started() empties the queue on each poll, so intents are collected across polls; the
			// count check then fails if the lock screen was started twice.
			seen.addAll(started());
			return seen.stream().anyMatch(LockAppsTest::isLockScreen);
		});
		assertEquals(1, seen.stream().filter(LockAppsTest::isLockScreen).count());
		return seen.stream().filter(LockAppsTest::isLockScreen).findFirst().get();
	}

	/** The phone's screen goes off and on again while {@code pkg} is in front. */
	private void screenOffAndOn(String pkg, String cls) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The service reads the front app from the running tasks, so this names the app that
		// screen off and on should relock.
		task.baseActivity = task.topActivity = new ComponentName(pkg, cls);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// runService asserts a command was queued, so both the screen off and the screen on
		// broadcast must start a service command.
		runService();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		runService();
	}

	/** A new vault whose lock service runs, in Lock Apps with Chat just locked (sent on leaving). */
	private ActivityController<SvFragmentTabs> lockChatWithTheServiceOn() throws Exception {
		ActivityController<SvFragmentTabs> tabs = lockApps(Host.createVault(PASSWORD));
		// Row 0 of Settings is the Lock Options header, so row 1 is Active Lock, whose click
		// queues the start command delivered next.
		shadowOf(settingsList(tabs)).performItemClick(1);
		runService();
		// The Apps tab lists Chat first, so row 0 locks Chat.
		shadowOf(appsList(tabs)).performItemClick(0);
		return tabs;
	}

	private static File savedList() {
		// String.hashCode is fixed by the Java language, so the file name is the same on every
		// run.
		return new File(Environment.getExternalStorageDirectory(),
				"SuperVault/Apps/" + "protectedApplications".hashCode() + ".vlst");
	}

	private static void write(File file, String text) throws Exception {
		// FileOutputStream without append truncates, so the file holds only the given text.
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private void awaitForeground() throws Exception {
		// Set once the service has called startForeground.
		Host.waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void appsTabLocksThePhonesAppsAndSavesTheListOnLeaving() throws Exception {
		ActivityController<SvFragmentTabs> tabs = lockApps(Host.createVault(PASSWORD));
		shadowOf(settingsList(tabs)).performItemClick(1);
		// Only the command's extra is checked; the command is left undelivered, so no service runs
		// in this test.
		assertEquals("com.bridarel.supervault.StartLockServiceInForeground",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("ServiceAction"));

		ListView list = appsList(tabs);
		assertEquals("Chat\nUnlocked\nMail\nUnlocked\n", shown(list));
		shadowOf(list).performItemClick(0);
		assertEquals("Chat added to protected apps list.", ShadowToast.getTextOfLatestToast());
		// Two clicks on Mail add and then remove it, leaving only Chat locked.
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(1);
		assertEquals("Mail removed from protected apps list.", ShadowToast.getTextOfLatestToast());
		assertEquals("Chat\nLocked\nMail\nUnlocked\n", shown(list));

		leaveAndSave(tabs);
		assertTrue(savedList().length() > 0);
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.bridarel.supervault.LockApp.UPDATE", update.getAction());
		// The list reaches the service as one string, each entry being "<pack>" followed by
		// package/activity.
		assertEquals("<pack>" + CHAT + "/" + CHAT_MAIN, update.getStringExtra("protectedAppsList"));
	}

	@Test
	public void appsTabLeftAndResumedWhileItLoadsListsEachAppOnce() throws Exception {
		Activity home = Host.createVault(PASSWORD);
		home.findViewById(R.id.home_btn_open_vault_activity).performClick();
		Activity vault = Host.follow(home);
		vault.findViewById(R.id.home_btn_preferences).performClick();
		// Holding the tab's AsyncTask work in a paused executor lets pause and resume happen
		// before the apps have loaded.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<SvFragmentTabs> tabs = open(shadowOf(vault).getNextStartedActivity());
		tabs.pause().resume();
		// Runs every queued load at once; each app must still appear in one row only.
		background.runAll();
		// A null executor puts back the normal one, so later loads run again without being held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		Host.settle();
		assertEquals("Chat\nUnlocked\nMail\nUnlocked\n", shown(appsList(tabs)));
	}

	@Test
	public void appsTabRecreatedByTheSystemReadsTheSavedList() throws Exception {
		ActivityController<SvFragmentTabs> tabs = lockApps(Host.createVault(PASSWORD));
		shadowOf(appsList(tabs)).performItemClick(0);
		// Showing the Settings tab before state is saved makes the bundle bring Lock Apps back on
		// tab 2; the Apps tab is built later, by appsList.
		settingsList(tabs);
		leaveAndSave(tabs);
		// the process ends; the system restores Lock Apps on its Settings tab
		Bundle state = new Bundle();
		tabs.saveInstanceState(state);
		Host.newProcess();
		tabs = Robolectric.buildActivity(SvFragmentTabs.class, tabs.getIntent()).setup(state);
		Host.settle();
		assertEquals("Chat\nLocked\nMail\nUnlocked\n", shown(appsList(tabs)));
	}

	@Test
	public void protectedTabShowsTheLockedAppsAndRemovesOne() throws Exception {
		ActivityController<SvFragmentTabs> tabs = lockApps(Host.createVault(PASSWORD));
		shadowOf(appsList(tabs)).performItemClick(0);
		leaveAndSave(tabs);

		Host.newProcess();
		tabs = lockApps(Host.login(PASSWORD));
		// the Protected and Apps tabs load the saved list together, once
		GridView grid = protectedGrid(tabs, "Chat\n");
		// Utils.lockAppsPackages is shared by both tabs; one entry shows the saved list was read
		// once, not once per tab.
		assertEquals(1, Utils.lockAppsPackages.size());
		shadowOf(grid).performItemClick(0);
		idle();
		AlertDialog remove = (AlertDialog) Host.dialog();
		assertTrue(Host.visibleText(remove.getWindow().getDecorView())
				.contains("Do you want to remove Chat from the protected apps?"));
		remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", shown(grid));
		assertEquals("Chat\nUnlocked\nMail\nUnlocked\n", shown(appsList(tabs)));
		leaveAndSave(tabs);
		// Removing the last app leaves an empty file rather than no file.
		assertEquals(0, savedList().length());
	}

	@Test
	public void anUnreadableListOrKeyOffersItsReset() throws Exception {
		ActivityController<SvFragmentTabs> tabs = lockApps(Host.createVault(PASSWORD));
		shadowOf(appsList(tabs)).performItemClick(0);
		leaveAndSave(tabs);

		// Garbage in place of the saved list makes it unreadable, so the Protected tab shows its
		// reset block instead of the grid.
		write(savedList(), "not a list");
		Host.newProcess();
		tabs = lockApps(Host.login(PASSWORD));
		View page = tab(tabs, 0).getView();
		Host.waitFor(() -> page.findViewById(R.id.protected_apps_tab_resetblock).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.protected_apps_tab_reset_button).performClick();
		assertFalse(savedList().exists());
		assertEquals(View.VISIBLE, page.findViewById(R.id.protected_apps_tab_gridview).getVisibility());
		assertEquals("There are no protected apps.", ShadowToast.getTextOfLatestToast());
		leave(tabs);

		// The same garbage in the apps key brings up the reset block with the key's own message.
		File key = new File(Environment.getExternalStorageDirectory(), "SuperVault/Apps/crypto.vkey");
		write(key, "not a key");
		Host.newProcess();
		tabs = lockApps(Host.login(PASSWORD));
		View keyPage = tab(tabs, 0).getView();
		Host.waitFor(() -> keyPage.findViewById(R.id.protected_apps_tab_resetblock).getVisibility() == View.VISIBLE);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.protected_apps_key_file_corrupted),
				((TextView) keyPage.findViewById(R.id.protected_apps_tab_reset_label)).getText().toString());
		keyPage.findViewById(R.id.protected_apps_tab_reset_button).performClick();
		awaitToast("Protected Apps Key file was successfully reset.");
		// the new key serves: the list is saved with it
		shadowOf(appsList(tabs)).performItemClick(0);
		leaveAndSave(tabs);
	}

	@Test
	public void settingsTabRunsTheServiceAndKeepsItsOptions() throws Exception {
		ActivityController<SvFragmentTabs> tabs = lockApps(Host.createVault(PASSWORD));
		ListView settings = settingsList(tabs);
		assertTrue(shown(settings).startsWith("Lock Options\nActive Lock\nThe lock service is stopped\n"));
		shadowOf(settings).performItemClick(1);
		assertEquals("Lock Service started!", ShadowToast.getTextOfLatestToast());
		runService();
		awaitForeground();
		// 782 is the id of the service's foreground notification, which later checks fetch from
		// the NotificationManager.
		assertEquals(782, shadowOf(service.get()).getLastForegroundNotificationId());
		assertEquals(R.drawable.ic_stat_notify_lock_white, shadowOf(service.get()).getLastForegroundNotification().icon);
		assertTrue(shown(settings).contains("The lock service is running"));

		// the icon's colour: the notification shows it now, the service at its next start
		shadowOf(settings).performItemClick(4);
		// Row 4 picks the icon colour; the posted notification changes at once.
		pick("Green");
		assertEquals(R.drawable.ic_stat_notify_lock_green, shadowOf(notifications()).getNotification(782).icon);
		// Row 3 toggles the hidden notification icon: the first click makes the service leave the
		// foreground, the second brings it back with the green icon.
		shadowOf(settings).performItemClick(3);
		runService();
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		shadowOf(settings).performItemClick(3);
		runService();
		assertEquals(R.drawable.ic_stat_notify_lock_green, shadowOf(service.get()).getLastForegroundNotification().icon);

		// Row 5 is clicked once and row 6 sets the relock action; the checks below find
		// relockWhenScreenOff false and the action stored as "lock".
		shadowOf(settings).performItemClick(5);
		shadowOf(settings).performItemClick(6);
		pick("Lock Screen");
		// Row 1 again turns Active Lock off, and the delivered command makes the service stop
		// itself.
		shadowOf(settings).performItemClick(1);
		assertEquals("Lock Service stopped!", ShadowToast.getTextOfLatestToast());
		runService();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertFalse(prefs.getBoolean("activeLock", true));
		assertFalse(prefs.getBoolean("hideNotificationIcon", true));
		assertEquals("green", prefs.getString("notificationIconChange", null));
		assertFalse(prefs.getBoolean("relockWhenScreenOff", true));
		assertEquals("lock", prefs.getString("relockScreenOffAction", null));
	}

	@Test
	public void lockScreenCoversAProtectedAppUntilThePasswordIsGiven() throws Exception {
		// Leaving saves the list and queues its update for the service, delivered next.
		leave(lockChatWithTheServiceOn());
		runService();

		stubs.EventLog.amResume(CHAT, CHAT_MAIN);
		Intent locking = awaitLockScreen();
		assertEquals(CHAT, locking.getStringExtra("appPackage"));
		ActivityController<AppProtectorLockActivity> lock = open(locking);
		// Reporting the lock screen in front lets the service see it as the front app.
		stubs.EventLog.amResume(SV, LOCK_SCREEN);
		AppProtectorLockActivity screen = lock.get();
		assertEquals("Chat", ((TextView) screen.findViewById(R.id.app_protector_lock_textview)).getText().toString());
		assertNotNull(screen.findViewById(R.id.app_protector_lock_imageview).getBackground());

		EditText password = (EditText) screen.findViewById(R.id.app_protector_lock_edit_text);
		password.setText("wrong");
		screen.findViewById(R.id.app_protector_lock_button).performClick();
		assertEquals("Wrong Password", password.getHint().toString());
		assertNotNull(password.getAnimation());
		// A wrong password starts nothing; it only changes the hint and shakes the field.
		assertTrue(started().isEmpty());

		// read while the lock's log reader runs
		password.setText(PASSWORD);
		screen.findViewById(R.id.app_protector_lock_button).performClick();
		List<Intent> opened = started();
		// The right password starts Chat's launcher activity exactly once and closes the lock
		// screen.
		assertEquals(1, opened.size());
		assertEquals(new ComponentName(CHAT, CHAT_MAIN), opened.get(0).getComponent());
		assertTrue(screen.isFinishing());
		lock.pause().stop().destroy();
		runService();

		// Chat is not locked again until another app came to the front
		stubs.EventLog.amResume(CHAT, CHAT_MAIN);
		stubs.EventLog.amResume(CHAT, CHAT_MAIN);
		stubs.EventLog.amResume(MAIL, MAIL + ".Inbox");
		// Only after Mail came to the front does Chat's next resume bring the lock screen back.
		stubs.EventLog.amResume(CHAT, CHAT_MAIN);
		lock = open(awaitLockScreen());
		lock.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the lock screen starts the home screen instead of returning to Chat.
		Intent home = started().get(0);
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(lock.get().isFinishing());
	}

	@Test
	public void screenOffAndOnRelocksTheAppInFrontAsTheRelockActionSays() throws Exception {
		leave(lockChatWithTheServiceOn());
		runService();
		stubs.EventLog.amResume(CHAT, CHAT_MAIN);
		awaitLockScreen();

		// Under the default relock action, screen off and on sends the user home.
		screenOffAndOn(CHAT, CHAT_MAIN);
		List<Intent> opened = started();
		assertEquals(1, opened.size());
		assertTrue(opened.get(0).hasCategory(Intent.CATEGORY_HOME));

		ActivityController<SvFragmentTabs> tabs = lockApps(Host.login(PASSWORD));
		shadowOf(settingsList(tabs)).performItemClick(6);
		pick("Lock Screen");
		leave(tabs);
		// Drops the activities queued so far, so the next check counts only those from this screen
		// off and on.
		started();
		screenOffAndOn(CHAT, CHAT_MAIN);
		opened = started();
		assertEquals(1, opened.size());
		assertTrue(isLockScreen(opened.get(0)));
		assertEquals(CHAT, opened.get(0).getStringExtra("appPackage"));
		assertEquals(CHAT_MAIN, opened.get(0).getStringExtra("appActName"));
	}

	@Test
	public void bootStartsTheServiceWhenTheLockIsOn() throws Exception {
		ActivityController<SvFragmentTabs> tabs = lockApps(Host.createVault(PASSWORD));
		shadowOf(settingsList(tabs)).performItemClick(1);
		runService();
		leave(tabs);
		stopService();

		Host.newProcess();
		// With Active Lock on, the boot broadcast queues the start command that runService
		// delivers.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		runService();
		awaitForeground();
		assertEquals(782, shadowOf(service.get()).getLastForegroundNotificationId());
		stopService();

		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// With the icon hidden, a boot start runs the service without a foreground notification.
		prefs.edit().putBoolean("hideNotificationIcon", true).commit();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		runService();
		Host.settle();
		assertNull(shadowOf(service.get()).getLastForegroundNotification());
		stopService();

		// With Active Lock off, boot starts no service at all.
		prefs.edit().putBoolean("activeLock", false).commit();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void notificationOpensTheLoginAndThenTheSettingsTab() throws Exception {
		ActivityController<SvFragmentTabs> tabs = lockApps(Host.createVault(PASSWORD));
		shadowOf(settingsList(tabs)).performItemClick(1);
		runService();
		awaitForeground();
		leave(tabs);
		// Marks the service as running for the screens opened next.
		serviceRunning();

		Notification note = shadowOf(service.get()).getLastForegroundNotification();
		// The notification's intent opens the login screen; after login, Lock Apps opens on
		// Settings, tab 2.
		Activity vault = Host.start(shadowOf(note.contentIntent).getSavedIntent());
		assertEquals(Vault.class, vault.getClass());
		((EditText) vault.findViewById(R.id.password_field)).setText(PASSWORD);
		vault.findViewById(R.id.login_button).performClick();
		ActivityController<SvFragmentTabs> settings = open(shadowOf(vault).getNextStartedActivity());
		assertEquals(2, ((ViewPager) settings.get().findViewById(R.id.view_pager_pager)).getCurrentItem());
		ListView list = (ListView) settings.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.view_pager_pager + ":2").getView()
				.findViewById(R.id.apps_settings_list);
		assertTrue(shown(list).contains("Active Lock\nThe lock service is running\n"));
	}

	@Test
	public void serviceReportsAnUnreadableLockFileOrAppsKey() throws Exception {
		ActivityController<SvFragmentTabs> tabs = lockApps(Host.createVault(PASSWORD));
		shadowOf(settingsList(tabs)).performItemClick(1);
		leave(tabs);
		File sv = new File(Environment.getExternalStorageDirectory(), "SuperVault");
		// An unreadable apps key makes the service post notification 377 instead of going to the
		// foreground.
		write(new File(sv, "Apps/crypto.vkey"), "not a key");
		runService();
		Host.waitFor(() -> shadowOf(notifications()).getNotification(377) != null);
		assertNull(shadowOf(service.get()).getLastForegroundNotification());
		Notification error = shadowOf(notifications()).getNotification(377);
		assertEquals("Lock apps Key file corrupted. Go to SuperVault Lock Apps menu to reset Apps folder.",
				error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		stopService();

		// An unreadable lock.vsec is reported under the same id 377 with its own message.
		write(new File(sv, "lock.vsec"), "not the lock!");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// Cancelling first means the wait below sees the new notification, not the one left by the
		// key error.
		notifications().cancelAll();
		runService();
		Host.waitFor(() -> shadowOf(notifications()).getNotification(377) != null);
		error = shadowOf(notifications()).getNotification(377);
		assertEquals("SuperVault lock.vsec file corrupted.", error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
