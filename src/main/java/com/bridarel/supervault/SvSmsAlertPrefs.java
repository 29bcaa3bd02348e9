package com.bridarel.supervault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

/**
 * Settings for the notification shown when a message from a hidden contact arrives. They are kept
 * in the default SharedPreferences, where SuperVaultSmsReceiver reads them. Leaving this screen
 * other than by Back broadcasts logout, as its sibling screens do.
 */
public class SvSmsAlertPrefs extends PreferenceActivity {

	private BroadcastReceiver br;
	private boolean close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sms_alert_prefs);

		// Keep the settings screen out of screenshots and the recent apps list
		if (Build.VERSION.SDK_INT > 13)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SvSmsAlertPrefs.this.finish();
			}
		};
		registerReceiver(br, filter);

		close = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		close = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (close) {
			Intent closeIntent = new Intent();
			closeIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(closeIntent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			close = false;
		return super.onKeyDown(keyCode, event);
	}
}
