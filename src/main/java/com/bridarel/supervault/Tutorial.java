package com.bridarel.supervault;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

/**
 * The help page opened from Home: one scrolling page with a section for each part of the vault.
 * Like its sibling screens it finishes on logout, and leaving it other than by Back broadcasts
 * logout.
 */
public class Tutorial extends Activity {

	private BroadcastReceiver br;
	private boolean close;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_layout);

		// FLAG_SECURE keeps the window out of screenshots and recent-apps thumbnails.
		if (Build.VERSION.SDK_INT > 13)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(br, intentFilter);
		close = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		close = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (close) {
			Intent closeIntent = new Intent();
			closeIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(closeIntent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to Home without logging out.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			close = false;
		return super.onKeyDown(keyCode, event);
	}
}
