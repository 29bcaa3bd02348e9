/*
 * Turns broadcasts into start requests for the lock service, sent with the service's lifecycle
 * action and a ServiceAction extra. On boot completed, the service starts only if the activeLock
 * preference is on, and it uses the no-foreground variant when the notification icon is hidden.
 * Any other broadcast sends a power-off request unconditionally.
 */
package com.bridarel.supervault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SuperVaultBootReceiver extends BroadcastReceiver {

	private static final String INTENT_ACTION = "com.bridarel.supervault.SuperVaultBaseService";
	private static final String POWER_ON = "com.bridarel.supervault.PowerON";
	private static final String POWER_ON_NO_FOREGROUND = "com.bridarel.supervault.PowerON_NoForeground";
	private static final String POWER_OFF = "com.bridarel.supervault.PowerOFF";
	private static final String KEY_ACTIVE_LOCK = "activeLock";

	@Override
	public void onReceive(Context context, Intent intent) {

        String action;
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
        	action = POWER_ON;
        } else {
        	action = POWER_OFF;
        }

		if (action.equals(POWER_ON)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean auto = prefs.getBoolean(KEY_ACTIVE_LOCK, false);
			boolean hideNotification = prefs.getBoolean("hideNotificationIcon", false);
			if (hideNotification) {
				action = POWER_ON_NO_FOREGROUND;
			}	    	
			if (auto) {
				sendIntent(context, action);
			}
		} else { // (action.equals(POWER_OFF)
			sendIntent(context, action);
		}
	}
	
    private void sendIntent(Context context, String action) {
		Intent myService = new Intent();
    	myService.setAction(INTENT_ACTION);
    	// Setting the package limits resolution of this implicit action to this app.
    	myService.setPackage(context.getPackageName());
    	myService.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	myService.putExtra("ServiceAction", action);
    	context.startService(myService);
    }
}
