/*
 * Watches the system event log for activity launches and resumes. When a package on its protected
 * list comes to the front, it either sends the user to the home screen or opens a lock activity
 * that carries the decrypted user password. onStartCommand routes boot, power, screen and
 * list-update intents to helpers that start or cancel the ReadLogs task and switch foreground mode
 * on or off. ReadLogs loads the protected list if it is not loaded yet, maps task ids, then reads
 * logcat output and checks each new entry against the package, activity and task-id maps.
 * Detections reach the main thread through publishProgress, which calls relockApp; the maps and
 * last-read fields are shared between the two threads.
 */
package com.bridarel.supervault;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SuperVaultBaseService extends Service {

	/**
	 * Marker value stored in lastAppPackageReaded when the lock activity appears in the log, so
	 * verifyLockApp can tell that the lock screen was the last thing shown.
	 */
	private static final String APP_LOCK_PACK = "com.bridarel.supervault.AppProtectorLockActvity";
	private static final String START_SERVICE = "com.bridarel.supervault.StartLockService";
	private static final String START_FOREGROUND_SERVICE = "com.bridarel.supervault.StartLockServiceInForeground";
	private static final String START_FOREGROUND = "com.bridarel.supervault.StartForeground";
	private static final String STOP_FOREGROUND = "com.bridarel.supervault.StopForeground";
	private static final String UPDATE_ACTION = "com.bridarel.supervault.LockApp.UPDATE";
	private static final String LOGIN = "com.bridarel.supervault.SV_LOGIN";
	
	/**
	 * IMEI and ADD_CHAR are the fixed inputs used to decrypt lock.vsec when that file has an odd
	 * length; MAX_VAL caps how many running tasks mapAppsTaskId inspects.
	 */
	private static final String IMEI = Utils.IMEI;
	private static final String ADD_CHAR = "s";
	private static final int MAX_VAL = 30;
	
	private DatabaseHelper mDbh;
	private static final String PREF_SERVICE = "com.bridarel.supervault.LockServicePreferences";
	/**
	 * Both protectedApps maps are keyed by the raw "package/activity" list entry; this one holds
	 * the package part and protectedAppsActivity holds the activity part. packageTaskId maps a
	 * package to its last known task id as a string, with "0" when none is known.
	 */
	private HashMap<String, String> protectedAppsPackages = new HashMap<String, String>();
	private HashMap<String, String> protectedAppsActivity = new HashMap<String, String>();
	private HashMap<String, String> packageTaskId = new HashMap<String, String>();
	/**
	 * Set by lockApplication and restored by executeScreenOnAction, so a screen-on relock targets
	 * the app that was locked last.
	 */
	private String lastAppActivityLocked;
	private String lastAppPackageLocked;
	private ReadLogs myReadLogsAsync;
	/**
	 * The packages from the latest and the previous accepted log entries; verifyLockApp compares
	 * them to detect a return from the lock screen and to skip repeated entries.
	 */
	private String lastAppPackageReaded;
	private String bLastAppPackageReaded;
	/**
	 * Millisecond timestamp of the newest accepted log line; newest() uses it to drop older or
	 * duplicate lines.
	 */
	private long time;
	private BroadcastReceiver screenStateReceiver;
	/**
	 * Decrypted contents of lock.vsec, set by getProtectedAppsPackages and passed to the lock
	 * activity as an extra.
	 */
	private byte[] userPass;
	/**
	 * Set when the list file is missing or empty, or when an update reports an empty list, so
	 * ReadLogs does not try to reload the list from disk.
	 */
	private boolean noProtectedApps;
	
	private static final String LIFECYCLE_ACTION = "com.bridarel.supervault.SuperVaultBaseService";
	private static final String POWER_ON = "com.bridarel.supervault.PowerON";
	private static final String POWER_ON_NO_FOREGROUND = "com.bridarel.supervault.PowerON_NoForeground";
	private static final String POWER_OFF = "com.bridarel.supervault.PowerOFF";
	private static final String SCREEN_ON = "com.bridarel.supervault.ScreenON";
	private static final String SCREEN_OFF = "com.bridarel.supervault.ScreenOFF";
	
	@Override
	public IBinder onBind(Intent intent) {

		// Not a bound service: returning null means clients can only start it.
		return null;
	}
	
	@Override
	public void onCreate() {
		
	    super.onCreate();
	    // Register the receiver to monitor changes in the screen state.
	    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
	    screenStateReceiver = new SuperVaultScreenStateReceiver();
	    // Registered here and unregistered in onDestroy; both calls must stay paired.
	    registerReceiver(screenStateReceiver, filter);	    
	    bLastAppPackageReaded = "";		// previous app package just read from logcat
		lastAppPackageReaded = "";		// last app package just read from logcat
		time = 0;						// time of last system logged event for monitor App Active life cycle 
		noProtectedApps = false;
		// The result is ignored here; if loading fails the maps stay empty, and ReadLogs retries
		// the load and posts the error notification.
		getProtectedAppsPackages();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // When the service ends, it needs to unregister the screen state receiver.
	    unregisterReceiver(screenStateReceiver);
	    // The read loop checks isCancelled after each readLine returns, so it stops at the next
	    // log line and clears the events buffer on the way out.
	    if (myReadLogsAsync != null) {
	    	myReadLogsAsync.cancel(true);
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		
	    // A null intent is what a START_STICKY service receives when the system recreates it, so
	    // monitoring restarts according to the hideNotificationIcon preference.
	    if (intent != null) {
	    	String action;
	    	action = intent.getAction();
			if (action != null) {
				if (action.equals(LIFECYCLE_ACTION)) {	// intent come from App Active life cycle 
		    		// Lifecycle intents carry the real action in the ServiceAction extra.
		    		// SCREEN_ON is handled separately because it can also ask to relock an app.
		    		String iAction = intent.getExtras().getString("ServiceAction");
		    		if (iAction != null) {
		    			if (!iAction.equals(SCREEN_ON)) {
		    				executeAction(iAction, startId);
		    			} else {	// SCREEN_ON Action coming
		    				// When RelockApp is true, the PackageName extra names the app to
		    				// relock; executeScreenOnAction checks that the package is still
		    				// protected.
		    				boolean bRelockApp = intent.getExtras().getBoolean("RelockApp"); // to check if relockApp is called
		    				if (bRelockApp) {
		    					executeScreenOnAction(bRelockApp, lastAppActivityLocked, intent.getExtras().getString("PackageName"));
		    				} else {
		    					executeScreenOnAction(bRelockApp, null, null);
		    				}
		    			}
		    		}
		    	} else if (action.equals(UPDATE_ACTION)) { // update protectedApps List
		    		String protectedApps = intent.getExtras().getString("protectedAppsList");
		    		// The value "correct_password" leaves the current lists unchanged; any other
		    		// value replaces them.
		    		if (!protectedApps.equals("correct_password")) {   // normal update of protected Apps List
		    			updateProtectedAppsList(protectedApps);
		    		}
		    	}
	    	}
	    } else {
	    	boolean hideNotification = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hideNotificationIcon", false);
	    	if (hideNotification) {
	    		executeAction(START_SERVICE, startId);
        	} else {
	    		executeAction(START_FOREGROUND_SERVICE, startId);	
	    	}
	    }
	    // START_STICKY makes the system recreate the service after it is killed, which leads to
	    // the null-intent branch above.
	    return START_STICKY;
	}

	/**
	 * Maps action strings to steps. POWER_OFF stops log reading, foreground mode and the service
	 * itself. SCREEN_OFF only cancels reading, so a later screen-on starts a fresh ReadLogs. The
	 * two START groups differ only in the foreground flag they pass to ReadLogs.
	 */
	private void executeAction(String iAction, int startId) {
		
		if (iAction.equals(POWER_OFF)) {
			if (myReadLogsAsync != null) {
	    		myReadLogsAsync.cancel(true);
			}
			stopForeground(true);
	    	stopSelf();
		} else if (iAction.equals(SCREEN_OFF)) {
	    	if (myReadLogsAsync != null) {
	    		myReadLogsAsync.cancel(true);
			}
    	} else if (iAction.equals(STOP_FOREGROUND)) {
	    	stopForeground(true);
    	} else if (iAction.equals(START_FOREGROUND)) {  // ask to start Service in Foreground
	    	startServiceInForeground();
    	} else if (iAction.equals(START_SERVICE) || iAction.equals(POWER_ON_NO_FOREGROUND)) { // start Service not in Foreground, start background AsyncTask ReadLogs
    		myReadLogsAsync = new ReadLogs();
    		// The boolean argument becomes params[0] in doInBackground, which decides whether
    		// startServiceInForeground runs once the list has loaded.
    		myReadLogsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false); // execute AsyncTask ReadLogs (it never ends, so beside the serial executor)
	    } else if (iAction.equals(START_FOREGROUND_SERVICE) || iAction.equals(POWER_ON)) { // start background AsyncTask ReadLogs and put Service in Foreground
	    	myReadLogsAsync = new ReadLogs();
	    	myReadLogsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true); // execute AsyncTask ReadLogs (it never ends, so beside the serial executor)
		}
	}
	
	/**
	 * Restarts log reading without changing foreground mode. If a relock was requested and the
	 * package is still protected, it restores the last-locked fields and calls relockApp with
	 * nulls, which takes the user-preference path.
	 */
	private void executeScreenOnAction(boolean bRelockApp, String lastAActivityLocked, String lastPackageLocked) {
		
		myReadLogsAsync = new ReadLogs();
		myReadLogsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false); // execute AsyncTask ReadLogs (it never ends, so beside the serial executor)
		if (bRelockApp && protectedAppsPackages.containsValue(lastPackageLocked)) { // directly relock the last locked protected app
			lastAppPackageLocked = lastPackageLocked;
			lastAppActivityLocked = lastAActivityLocked;
			relockApp(null, null);
		}
	}

	/**
	 * Builds a notification that opens Vault with the LOGIN action when tapped, then promotes the
	 * service to the foreground under id 782. It is called from both the main thread and
	 * doInBackground.
	 */
	private void startServiceInForeground() {
		
    	int nid = getStatNotifyIconId();
    	Notification note = new Notification(nid, "SuperVault Lock Service has started", System.currentTimeMillis());
	    Intent i=new Intent(getBaseContext(), Vault.class);
	    i.setAction(LOGIN);
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    PendingIntent pi = PendingIntent.getActivity(getBaseContext(), 0, i, 0);
	    note.setLatestEventInfo(getApplicationContext(), "SuperVault", "SuperVault Lock Service is active!", pi);
	    // Plain assignment replaces any earlier flags; FLAG_NO_CLEAR keeps the user from swiping
	    // the notification away.
	    note.flags = Notification.FLAG_NO_CLEAR;
	    startForeground(782, note);
		
	}

	/**
	 * For up to MAX_VAL running tasks, records the task id of any task whose base activity belongs
	 * to a protected package. For example, tasks [com.a id 12, com.b id 15] with only com.a
	 * protected yield packageTaskId com.a -> "12". If a package appears in several tasks, the
	 * later task in the list wins.
	 */
	private synchronized void mapAppsTaskId() {
		
		ActivityManager act = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = act.getRunningTasks(MAX_VAL);
		for(int i=0; i<taskInfo.size(); i++) {
			String pack = taskInfo.get(i).baseActivity.getPackageName();
			if (protectedAppsPackages.containsValue(pack)) {
				Set<Map.Entry<String, String>> entrySet = protectedAppsPackages.entrySet();
				for(Map.Entry<String, String> app : entrySet) {
					if((app.getValue()).equals(pack)) {
						packageTaskId.put(pack, Integer.toString(taskInfo.get(i).id));
					}
				}
			}
		}
	}
	
	/**
	 * Returns "success" or an error key that notifyUserError turns into text. It decrypts
	 * lock.vsec into userPass, uses userPass to decrypt crypto.vkey into the list key, then
	 * decrypts and parses the list file. For example, a 48-byte lock.vsec is even-length, so the
	 * device id is the key input; a 47-byte file uses IMEI with ADD_CHAR. A missing or empty list
	 * file is not an error; it only sets noProtectedApps.
	 */
	private synchronized String getProtectedAppsPackages() {
		
		mDbh = new DatabaseHelper(this);
		String path = mDbh.getDBVaultPath();
		mDbh.close();
		// The list file name embeds String.hashCode of a fixed string, which is stable across
		// runs, so the same file is found each time.
		String fileName = (new StringBuilder(path + "/SuperVault/Apps/")).append("protectedApplications".hashCode()).append(".vlst").toString();
		String cryptoPath = path + "/SuperVault/Apps/crypto.vkey";
		String password = path + "/SuperVault/lock.vsec";
		String IMEInumber = null;
		byte datas[];
		String listData = "";
		byte pass[];
		File f;
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = mTelephonyManager.getDeviceId();
		boolean status = false;
		
		if (new File(password).exists()) { // check lock.vsec password file
			long val = (new File(password)).length();
			byte dbKey[] = null;
			if (val % 2 == 0) {
				IMEInumber = deviceId;	// if length is even then use device IMEI number
				// Without a device id the even-length case cannot be decrypted, so the method
				// returns before reading any key file.
				if (IMEInumber == null) {
					return "error_get_imei";
				}
				// Exceptions are swallowed here; a failed decrypt leaves dbKey null, which leads
				// to error_get_app_password below.
				try {
					dbKey = EncryptFile.decrypt(IMEInumber, password);
				} catch (NoSuchAlgorithmException e) {
				} catch (IOException e) {
				}
			} else {
				try {
					dbKey = EncryptFile.decrypt(IMEI, password, ADD_CHAR);
				} catch (NoSuchAlgorithmException e) {
				} catch (IOException e) {
				}
			}
			if (dbKey != null) {// if password file has been decrypted without throwing exceptions
				userPass = dbKey;
				status = true;
				IMEInumber = null;
		    	dbKey = null;
			}
		} else {
			return "error_app_password_file_missing";
		}
		if (!status) {
			return "error_get_app_password";
		}
		if (new File(cryptoPath).exists()) { // check apps key file
			byte pdatas[] = null;
			try {
				// A null result means the apps key file could not be decrypted with userPass.
				pdatas = EncryptFile.noThrowPBCDecrypt(userPass, cryptoPath);
			} catch (IOException e1) {
			} catch (NoSuchAlgorithmException e1) {
			}
			if (pdatas != null) {
				pass = pdatas;
				pdatas = null;
			} else {
				return "error_get_apps_key";
			}
		} else {
			return "error_apps_key_file_missing"; // apps key file missing
		}
		f = new File(fileName);
		if (!f.exists() || f.length() == 0) {
			noProtectedApps = true;
		} else {
			try {
				RandomAccessFile raf = new RandomAccessFile(f, "r");
				// Reads the whole encrypted list into memory in one read; the length is cast to
				// int.
				datas = new byte[(int) raf.length()];
				raf.read(datas);
				raf.close();
				// A null result from the no-throw decrypt is reported as a corrupted list file
				// rather than a read error.
				datas = EncryptFile.noThrowPBCDecryptBytes(pass, datas);
				if (datas == null) {
					return "apps_file_corrupted";
				}
				listData = new String(datas);
				datas = null;
			} catch (IOException e) {
				e.printStackTrace();
				return "error_read_listData";
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			if (listData.equals(""))
				return "error_read_listData";
			else {
				parseListData(listData);
			}
		}
		return "success";
	}

	/**
	 * Splits the list on "<pack>" and keeps entries longer than 3 characters that contain exactly
	 * one slash. For example, "com.a/.Main<pack>com.b/com.b.Go" maps both entries to their package
	 * and activity parts and gives each new package task id "0". Ids already known are kept, so a
	 * reparse after an update keeps task tracking.
	 */
	private void parseListData(String listData) {
		String apps[] = listData.split("<pack>");
		for (int i = 0; i < apps.length; i++) {
			if (apps[i].length() > 3) {
				String vals[] = apps[i].split("/");
				if (vals.length == 2 && vals[0] != null && vals[1] != null) {
					protectedAppsPackages.put(apps[i], vals[0]);
					protectedAppsActivity.put(apps[i], vals[1]);
					if (!(packageTaskId.containsKey(vals[0]))) {
						packageTaskId.put(vals[0], "0");
					}
				}
			}
		}
	}
	
	/**
	 * Turns an error key from getProtectedAppsPackages into a notification under id 377, separate
	 * from the foreground id 782, so a newer error replaces the older one. An unknown key gives
	 * empty text, and tapping opens an empty intent. It runs on the ReadLogs thread.
	 */
	private void notifyUserError(String error) {
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		int icon = R.drawable.icon_notification_error;
		CharSequence tickerText = "Error Lock App";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = "Error SuperVault Lock App";
		CharSequence contentText = "";
		if (error.equals("error_read_listData")) {
			contentText = "Error reading lock apps list. ";
		} else if (error.equals("error_get_apps_key")) {
			contentText = "Lock apps Key file corrupted. Go to SuperVault Lock Apps menu to reset Apps folder.";
		} else if (error.equals("error_apps_key_file_missing")) {
			contentText = "Lock apps Key file missing. Go to SuperVault Lock Apps menu to reset Apps folder.";
		} else if (error.equals("error_get_app_password")) {
			contentText = "SuperVault lock.vsec file corrupted.";
		} else if (error.equals("error_app_password_file_missing")) {
			contentText = "SuperVault lock.vsec file missing.";
		} else if (error.equals("apps_file_corrupted")) {
			contentTitle = "Error Apps file corrupted";
	    	contentText = "Go to SuperVault to reset Apps file.";
		} else if (error.equals("error_get_imei")) {
			contentText = "Error getting device IMEI";
		}
		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
	
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(377, notification);
	}
	
	/**
	 * Parses the "MM-dd HH:mm:ss.SSS" prefix of a logcat time-format line and accepts it only if
	 * it is strictly later than time, then moves time forward. With no year, dates fall in 1970.
	 * Two lines stamped "03-14 10:00:00.500" give the same value, so the second is rejected. A
	 * parse failure leaves ltime at 0; time starts at 0 and only grows, so that line is rejected
	 * too.
	 */
	private boolean newest(String logT) {
		
		boolean nw = false;
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		long ltime = 0;
        try {
    		Date d = sdf.parse(logT);
    		ltime = d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
        if (ltime > time) {
        	time = ltime;
        	nw = true;
        }
		return nw;
	}
	
	/**
	 * The default colour depends on the platform level (white above 10, gray otherwise). The
	 * notificationIconChange preference overrides it, and an unknown value keeps the default.
	 */
	private int getStatNotifyIconId() {
		
		int nr = R.drawable.ic_stat_notify_lock_white;
		String defValue;
		if (Build.VERSION.SDK_INT > 10) {
			defValue = "white";
		} else {
			defValue = "gray";
			nr = R.drawable.ic_stat_notify_lock_gray;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String icon = pref.getString("notificationIconChange", defValue);
		
		if (icon.equals("gray")) {
			nr = R.drawable.ic_stat_notify_lock_gray;
		} else if (icon.equals("green")) {
			nr = R.drawable.ic_stat_notify_lock_green;
		}  else if (icon.equals("transparent")) {
			nr = R.drawable.transparent_selector;
		}  else if (icon.equals("white")) {
			nr = R.drawable.ic_stat_notify_lock_white;
		}
		return nr;
	}

	/**
	 * Synchronized on the service, like the block around verifyLockApp, so a list update and a
	 * log-entry check do not interleave. packageTaskId is not cleared, so known task ids survive
	 * the update.
	 */
	private synchronized void updateProtectedAppsList(String protectedAppsList) {
		protectedAppsPackages.clear();
		protectedAppsActivity.clear();
		if(protectedAppsList.equals("protectedAppsListEmpty")) {
			noProtectedApps = true;
		} else {
			parseListData(protectedAppsList);
		}
	}
	
	/**
	 * There are two callers. onProgressUpdate passes the detected app, and relockScreenOffAction
	 * stays "lock", so the lock screen is shown. A screen-on relock passes nulls, so the stored
	 * last-locked app is used and the relockScreenOffAction preference (default "home") picks
	 * between the home screen and the lock screen.
	 */
	private void relockApp(String noLack_lastAppPackageLocked, String noLack_lastAppActivityLocked) {
		
		String appPackage;
		String appActivityName;
		String relockScreenOffAction = "lock";
		
		if (noLack_lastAppPackageLocked == null) {	// relock the last locked app, action chosen by user preference
			relockScreenOffAction = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
					.getString("relockScreenOffAction", "home");
			appPackage = lastAppPackageLocked;
			appActivityName = lastAppActivityLocked;
		} else {	// called from ReadLogs when a protected app has been detected
			appPackage = noLack_lastAppPackageLocked;
			appActivityName = noLack_lastAppActivityLocked;
		}
		// just a precaution if previous executions fail for any reason 
		if (appActivityName == null) {
			appActivityName = lastAppActivityLocked;
		}
		// relockScreenOffAction represents the User Option call Different implementation
		if (relockScreenOffAction.equals("home")) {
			homeScreen();
		} else {  // show the lock screen for the app
			SharedPreferences prefs_service = getSharedPreferences(PREF_SERVICE, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = prefs_service.edit();
		    // Clears and then sets intentFromService in PREF_SERVICE, committing each step, before
		    // the lock activity starts.
		    editor.remove("intentFromService");
		    editor.commit();
		    editor.putBoolean("intentFromService", true);
		    editor.commit();
		    lockScreen(appPackage, appActivityName);
		}
	}

	private void homeScreen() {
		
		Intent startMain = new Intent(Intent.ACTION_MAIN);
    	startMain.addCategory(Intent.CATEGORY_HOME);
    	startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(startMain);
 		// Clearing the last-read package means the next log entry for the same protected app is
 		// not skipped as a repeat and gets locked again.
 		lastAppPackageReaded = "";
	}
	
	/**
	 * Starts the lock activity in a new task with CLEAR_TOP, plus CLEAR_TASK from level 11, and
	 * passes the password bytes and the target package and activity as extras.
	 */
	private void lockScreen(String AppPackage, String AppActivity) {
		
		Intent intent = new Intent(SuperVaultBaseService.this, AppProtectorLockActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT > 10) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("userPass", userPass);
		intent.putExtra("appPackage", AppPackage);
		intent.putExtra("appActName", AppActivity);
		startActivity(intent);
	}
	
	
	class ReadLogs extends AsyncTask<Boolean, String, Void> {

	
		@Override
		protected void onPreExecute() {
			try {
				// Clearing the events buffer before reading stops old entries from being replayed
				// as fresh launches.
				Runtime.getRuntime().exec(new String[] {"logcat", "-b", "events", "-c"});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected Void doInBackground(Boolean... params) { // params[0]: put the service in Foreground
	
	        String res = "success";
			// The list is loaded here if it is not loaded yet and is not known to be empty; any
			// error key skips monitoring and is reported instead.
			if (protectedAppsPackages == null || protectedAppsPackages.size() == 0) {
				if (!noProtectedApps) {
					res = getProtectedAppsPackages();
				}
			}
            if (res.equals("success")) {
    			mapAppsTaskId();
    			if (params[0]) {
    				startServiceInForeground();
    			}
    	        while (!isCancelled()) { // run continuously till Service is not canceled
    	        	try {
    	            	// Filters logcat to am_restart_activity and am_resume_activity at Info and
    	            	// silences everything else. The time format supplies the timestamp prefix
    	            	// that newest() parses.
    	            	Process eventProcess = Runtime.getRuntime().exec(new String[] {"logcat", "-b",
    	    	                "events", "-v", "time", "am_restart_activity:I", "am_resume_activity:I", "*:S"});
    	    	        BufferedReader eventReader = new BufferedReader(new InputStreamReader(eventProcess.getInputStream()),8192);
    	    	        // eventReader never becomes null here, so this loop exits only by return
    	    	        // or break; after a break, the outer loop starts a new logcat process.
    	    	        while (eventReader != null) {
    	  	  				String line = eventReader.readLine();
    	  	  				if (isCancelled()) {
    	  	  					eventReader.close();
    	  	  					eventProcess.destroy();
    	  	  					// Clearing the buffer on cancel means the next ReadLogs does not
    	  	  					// replay entries from this one.
    	  	  					Runtime.getRuntime().exec(new String[] {"logcat", "-b", "events", "-c"});
    	  	  					return null;
    	  	  				}
    	  	  				if (line == null) {	// logcat process ended, restart monitoring
    	  	  					eventReader.close();
    	  	  					eventProcess.destroy();
    	  	  					break;
    	  	  				}
	    	  	  			if (line != null) {
		    	  	  			if (line.contains("com.bridarel.supervault") && line.contains(".AppProtectorLockActivity")) {
			  	  				//	our lock screen activity has been shown
			  	  					if (!(lastAppPackageReaded.equals(APP_LOCK_PACK))) {// run only one time each relockApp execution
			  	  						bLastAppPackageReaded = lastAppPackageReaded;	//save previous app
			  	  						lastAppPackageReaded = APP_LOCK_PACK;
			  	  					}
			  	  					continue;	//skip our activity
			  	  				}
			  	  				// The first 18 characters are the timestamp, which is checked
			  	  				// before any further parsing.
			  	  				String logT = line.substring(0, 18);
			  	  				if (newest(logT)) {
			  	  					String act;
			  	  					if(line.contains("I/am_resume_activity")) {
			  	  						act = "resume";	// application started and is resuming
			  	  					} else {
			  	  						act = "create";	// application just created
			  	  					}
			  	  					// Given a line ending in ",12,com.a/.Main]", nr becomes "12"
			  	  					// (the field between the last two commas) and AppPackage
			  	  					// becomes "com.a/.Main" after trimming and dropping the last
			  	  					// character.
			  	  					String nr = line.substring(0, line.lastIndexOf(","));
			  	  					nr = nr.substring(nr.lastIndexOf(",") + 1);
			  	  					String AppPackage = line.substring(line.lastIndexOf(",") + 1);
			  	  					AppPackage = AppPackage.trim();
			  	  					AppPackage = AppPackage.substring(0,AppPackage.length() - 1);
	
			  	  					int pos = AppPackage.indexOf("/"); 
			  	  					if (pos > -1) {
			  	  						String appPack = AppPackage.substring(0, pos);
			  	  						String appActv = AppPackage.substring(pos+1);
			  	  						// Locked on the service, like updateProtectedAppsList and
			  	  						// mapAppsTaskId, so the maps do not change during the
			  	  						// check.
			  	  						synchronized (SuperVaultBaseService.this) {
			  	  							verifyLockApp(appPack, appActv, act,nr);
			  	  						}
			  	  					}
			  	  				}
	    	            	}
	    	        	}
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    	        }
    	        return null; // end of doInBackground    	        
            } else { // end of if (res.equals(success)
            	notifyUserError(res);
            	return null;
            }
		} // end of doInBackground
	 
	    @Override
	    protected void onProgressUpdate(String... vals) {
	        // Runs on the main thread, where relockApp starts the home or lock activity.
	        relockApp(vals[0], vals[1]);
	    }	
	     
	    /**
	     * Only a protected package that differs from the last read one can trigger a lock. After
	     * the lock screen, the same app is locked again unless lockCorrectPassword is true, and a
	     * "create" in the app's known task is ignored. For example, com.a, then the lock marker,
	     * then com.a leaves bLastAppPackageReaded at com.a, so the preference decides. The last
	     * and previous fields are updated in every case.
	     */
	    private void verifyLockApp(String appPack, String appActv, String act, String nr) {
	    	
			if (protectedAppsPackages.containsValue(appPack) && !(lastAppPackageReaded.equals(appPack))) {
				if (lastAppPackageReaded.equals(APP_LOCK_PACK)) { // check if after Lockscreen returns
					if (bLastAppPackageReaded.equals(appPack)) {
						boolean cPass = getSharedPreferences(PREF_SERVICE, Context.MODE_PRIVATE).getBoolean("lockCorrectPassword", false);
						if (!cPass) {
							lockApplication(appPack, appActv, act, nr);
						}
					} else if  (act.equals("create") && nr.equals(packageTaskId.get(appPack))) {
						// application has been started but not resuming
					} else { // app has changed and not come from previous app
						lockApplication(appPack, appActv, act, nr);
		 			}
				} else { // there is no lockscreen coming back
					lockApplication(appPack, appActv, act, nr);
				}
			}
			bLastAppPackageReaded = lastAppPackageReaded;	//save previous app
			lastAppPackageReaded = appPack; // save last app package read from system log
	    }
	    
	    /**
	     * Walks the entries for the package and stops at the first match. An entry matches if its
	     * activity equals the logged one or either ends with the other (stored ".Main" matches
	     * logged "com.a.Main"), or if the logged task id equals the known one. A "create" match
	     * records the new task id, so a later create in that task is not locked.
	     */
	    private void lockApplication(String appPack, String appActv, String act, String nr) {
			Set<Map.Entry<String, String>> entrySet = protectedAppsPackages.entrySet();
			for(Map.Entry<String, String> item : entrySet) {
				if (appPack.equals(item.getValue())) {
					String actv = protectedAppsActivity.get(item.getKey());
					if (actv.equals(appActv) || actv.endsWith(appActv) || appActv.endsWith(actv)) { // protected activity matches
						lastAppPackageLocked = appPack; // save activity locked for later relock if required
						lastAppActivityLocked = actv;
						publishProgress(appPack, actv);
    					if (act.equals("create")) {
    						packageTaskId.put(appPack, nr);
    					}
						break;
					} else if ((nr.equals(packageTaskId.get(appPack)))) {
						lastAppPackageLocked = appPack; // save activity locked for later relock if required
						lastAppActivityLocked = actv;
						publishProgress(appPack, actv);
						break;
					}
				}
			}
	    }
	}
}
