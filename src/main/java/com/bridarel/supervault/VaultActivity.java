/*
 * Shows a home screen of buttons, each opening a vault section activity, and marks the window
 * secure on API levels above 13. The shared flag close decides whether leaving this screen logs
 * out. onStart sets it true, while every button click, the preferences menu item and the back key
 * clear it first. If onStop runs with close still true, it broadcasts the logout action, and the
 * receiver registered in onCreate answers by finishing this activity. onConfigurationChanged
 * re-inflates the layout and repeats the same button wiring as onCreate.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class VaultActivity extends Activity {
	private Button mButton, mButtonContacts, mButtonPhotos, mButtonVideos, mButtonMessages, mButtonOthers,
	mButtonAppsProtect;
	private Button mButtonMyNotes;
	/**
	 * True means the next onStop is treated as leaving the app and sends the logout broadcast.
	 * In-app navigation sets it false first so that opening a section does not log out.
	 */
	private boolean close;

	private BroadcastReceiver logoutReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity_layout);

		// FLAG_SECURE blocks screenshots and screen recording of this window, and blanks its
		// thumbnail in the recent-apps list.
		if (Build.VERSION.SDK_INT > 13) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		// Finishes this activity whenever the logout action arrives, including the broadcast this
		// activity sends itself from onStop.
		logoutReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				finish();
			}
		};
		// The receiver stays registered for the activity's whole lifetime. It must be paired with
		// the unregisterReceiver call in onDestroy, or the receiver leaks when the activity is
		// destroyed.
		registerReceiver(logoutReceiver, intentFilter);

		close = true;

		// The view ids do not match the field names, for example the photos button uses the
		// open_vault_activity id. The icon and text set below decide what each button actually
		// shows.
		mButtonPhotos = (Button) findViewById(R.id.home_btn_open_vault_activity);
		mButtonVideos = (Button) findViewById(R.id.home_btn_hide_files);
		mButtonContacts = (Button) findViewById(R.id.home_btn_rate_us);
		mButtonMessages = (Button) findViewById(R.id.home_btn_tutorial);
		mButtonOthers = (Button) findViewById(R.id.home_btn_import);
		mButtonAppsProtect = (Button) findViewById(R.id.home_btn_preferences);
		mButtonMyNotes = (Button) findViewById(R.id.home_btn_my_notes);
		mButton = (Button) findViewById(R.id.home_btn);

		mButtonContacts.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Cleared before startActivity because this activity's onStop runs once the new
				// screen covers it. Without this, the logout broadcast would finish this screen
				// and log out.
				close = false; 
				Intent intent = new Intent(VaultActivity.this, ContactsFolderList.class);
				startActivity(intent);		
			}
		});
		mButtonContacts.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contacts_icon, 0, 0);
		mButtonContacts.setText("Contacts");

		mButtonPhotos.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false; 
				Intent intent = new Intent(VaultActivity.this, ImageFolderList.class);
				startActivity(intent);		
			}
		});
		mButtonPhotos.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pictures_icon, 0, 0);
		mButtonPhotos.setText("Pictures");

		mButtonVideos.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false; 
				Intent intent = new Intent(VaultActivity.this, VideoFolderList.class);
				startActivity(intent);		
			}
		});
		mButtonVideos.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_gallery_icon, 0, 0);
		mButtonVideos.setText("Videos");

		mButtonOthers.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false; 
				Intent intent = new Intent(VaultActivity.this, OtherFolderList.class);
				startActivity(intent);		
			}
		});
		mButtonOthers.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.folder_other_icon, 0, 0);
		mButtonOthers.setText("Others");

		mButtonMessages.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(VaultActivity.this, SvMessagesBoard.class);
				startActivity(intent);		
			}
		});
		mButtonMessages.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.messages_icon, 0, 0);
		mButtonMessages.setText("Messages");

		mButtonAppsProtect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(VaultActivity.this, SvFragmentTabs.class);
				startActivity(intent);		
			}
		});
		mButtonAppsProtect.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_app_protect, 0, 0);
		mButtonAppsProtect.setText("Lock Apps");

		mButtonMyNotes.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(VaultActivity.this, SvMyNotes.class);
				startActivity(intent);		
			}
		});
		// Only the My Notes button keeps its layout look; the spare home_btn stays invisible but
		// still takes up space.
		mButtonMyNotes.setVisibility(Button.VISIBLE);

		mButton.setVisibility(Button.INVISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-armed on every start, so after returning from a section, a later exit such as
		// pressing Home logs out again.
		close = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Example: the user presses Home, so close is still true, onStop broadcasts, and the
		// receiver finishes this activity. After a button click, close is false and nothing is
		// sent.
		if (close) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(broadcastIntent);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Paired with the registerReceiver call in onCreate; skipping it would leak the receiver.
		unregisterReceiver(logoutReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears close so the default back handling finishes the activity without sending a
		// logout broadcast. Other keys leave the flag unchanged.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			close = false;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setContentView replaces every view, so the earlier button references and listeners no
		// longer point at what is on screen. The lookups, listeners, icons and labels below must
		// all be redone to match onCreate.
		setContentView(R.layout.home_activity_layout);

		mButtonPhotos = (Button) findViewById(R.id.home_btn_open_vault_activity);
		mButtonVideos = (Button) findViewById(R.id.home_btn_hide_files);
		mButtonContacts = (Button) findViewById(R.id.home_btn_rate_us);
		mButtonMessages = (Button) findViewById(R.id.home_btn_tutorial);
		mButtonOthers = (Button) findViewById(R.id.home_btn_import);
		mButtonAppsProtect = (Button) findViewById(R.id.home_btn_preferences);
		mButtonMyNotes = (Button) findViewById(R.id.home_btn_my_notes);
		mButton = (Button) findViewById(R.id.home_btn);

		mButtonContacts.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false; 
				Intent intent = new Intent(VaultActivity.this, ContactsFolderList.class);
				startActivity(intent);		
			}
		});
		mButtonContacts.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contacts_icon, 0, 0);
		mButtonContacts.setText("Contacts");

		mButtonPhotos.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false; 
				Intent intent = new Intent(VaultActivity.this, ImageFolderList.class);
				startActivity(intent);		
			}
		});
		mButtonPhotos.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pictures_icon, 0, 0);
		mButtonPhotos.setText("Pictures");

		mButtonVideos.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false; 
				Intent intent = new Intent(VaultActivity.this, VideoFolderList.class);
				startActivity(intent);		
			}
		});
		mButtonVideos.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_gallery_icon, 0, 0);
		mButtonVideos.setText("Videos");

		mButtonOthers.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false; 
				Intent intent = new Intent(VaultActivity.this, OtherFolderList.class);
				startActivity(intent);		
			}
		});
		mButtonOthers.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.folder_other_icon, 0, 0);
		mButtonOthers.setText("Others");

		mButtonMessages.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(VaultActivity.this, SvMessagesBoard.class);
				startActivity(intent);		
			}
		});
		mButtonMessages.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.messages_icon, 0, 0);
		mButtonMessages.setText("Messages");

		mButtonAppsProtect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(VaultActivity.this, SvFragmentTabs.class);
				startActivity(intent);		
			}
		});
		mButtonAppsProtect.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_app_protect, 0, 0);
		mButtonAppsProtect.setText("Lock Apps");

		mButtonMyNotes.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(VaultActivity.this, SvMyNotes.class);
				startActivity(intent);		
			}
		});
		mButtonMyNotes.setVisibility(Button.VISIBLE);

		mButton.setVisibility(Button.INVISIBLE);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//inflate the options menu from its xml resource
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Assumes main_menu contains ideas_main_menu. If it does not, findItem returns null and
		// setVisible throws. The item is hidden on every menu preparation.
		MenuItem item = menu.findItem(R.id.ideas_main_menu);
		item.setVisible(false);

		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected;

		switch (item.getItemId()) {
		case R.id.preferences_main_menu:
			// Cleared so that opening preferences does not trigger the logout broadcast from
			// onStop.
			close = false;
			Intent intent = new Intent(this, PrefActivity.class);
			startActivity(intent);
			itemSelected = true;
			break;
		default:			
			// Any other item falls back to the framework's default handling, and its return value
			// is passed through.
			itemSelected = super.onOptionsItemSelected(item);
		}
		return itemSelected;
	}
}
