/*
 * Starts this app's own service whenever a screen broadcast arrives, tagging the intent as screen
 * on or screen off. On screen on it reads the relock setting and, if it is on, adds the package
 * and class of the foreground activity. If the app's own lock activity is on top, the task under
 * it is reported instead and a relock flag is set. getForegroundActivity writes the relock field
 * and onReceive reads it straight after, so the call must come before that extra is added.
 */
package com.bridarel.supervault;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

public class SuperVaultScreenStateReceiver extends BroadcastReceiver{
	
					
		/**
		 * Together with setPackage, this action keeps the service intent inside this app's own
		 * package.
		 */
		private static final String INTENT_ACTION = "com.bridarel.supervault.SuperVaultBaseService";
		private static final String KEY_RELOCK_APP = "relockWhenScreenOff";
		private static final String SCREEN_ON = "com.bridarel.supervault.ScreenON";
		private static final String SCREEN_OFF = "com.bridarel.supervault.ScreenOFF";
		
		/**
		 * Written only by getForegroundActivity and read right after it returns; true only when
		 * the lock activity was found on top.
		 */
		private boolean relock;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		
			// Every action except ACTION_SCREEN_ON, ACTION_SCREEN_OFF included, takes the
			// screen-off path.
			String screenState = SCREEN_OFF;
			
	    	if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	    		screenState = SCREEN_ON;
	        } 
	    	
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	
	    	if (screenState.equals(SCREEN_ON)) {	    		
	    		// A missing preference counts as true, so relocking stays on unless the user has
	    		// turned it off.
	    		boolean relockApp = prefs.getBoolean(KEY_RELOCK_APP, true);
	    		
	    		Intent serviceIntent = new Intent();
	    		serviceIntent.setAction(INTENT_ACTION);
	    		serviceIntent.setPackage(context.getPackageName());
	    		serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    		serviceIntent.putExtra("ServiceAction", screenState); 
	    		serviceIntent.putExtra("RelockApp", relockApp); 
	    		
	    		if(relockApp) {
	    			String[] info = getForegroundActivity(context);
	    			// Null when the lock activity is the only running task; the intent then goes
	    			// out without any activity extras.
	    			if(info != null) {
	    		    	serviceIntent.putExtra("ActivityName", info[1]); 
	    		    	serviceIntent.putExtra("PackageName", info[0]); 
	    		    	serviceIntent.putExtra("RelockActivity", relock);
					}
	    		}
	    		
	    		context.startService(serviceIntent);
	    	} else {	    		
	    		Intent serviceIntent = new Intent();
	    		serviceIntent.setAction(INTENT_ACTION);
	    		serviceIntent.setPackage(context.getPackageName());
	    		serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    		serviceIntent.putExtra("ServiceAction", screenState); 
	    		context.startService(serviceIntent);
	    	}
		}

		private String[] getForegroundActivity(Context context) {
			relock = false;
			
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	    // At most two tasks, most recent first, so index 0 is the foreground task.
    	    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(2);

    	    String activityName;
    	    String packageName;
    	        
    	    // if the lock screen is on top, report the task beneath it
    	    if (taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName()) && taskInfo.get(0).topActivity.getClassName().endsWith(".AppProtectorLockActivity")) {
    	        if (taskInfo.size() < 2) {
    	            return null;
    	        }
    	        activityName = taskInfo.get(1).topActivity.getClassName();
    	        packageName = taskInfo.get(1).topActivity.getPackageName();
    	        relock = true;
    	    } else {
    	        activityName = taskInfo.get(0).topActivity.getClassName();
    	        packageName = taskInfo.get(0).topActivity.getPackageName();
    	    }
    	    // Package comes first and class second; onReceive reads them in that order.
    	    return new String[]{packageName, activityName};
		}
}
