/*
 * Shows one video from the intent extras full-screen, in landscape, with a secure window. Each
 * onResume builds a new MovieViewControl that decrypts and plays the file. The control is started
 * only once the activity is both resumed and focused, whichever of onResume and
 * onWindowFocusChanged comes last. onPause stops playback, waits for the decryption task and
 * re-encrypts the file. The static close flag tells onStop whether leaving the screen should
 * finish it and broadcast the logout action, which the receiver registered here also answers by
 * finishing.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class MovieView extends Activity {
	private static final String SDCARD = "SDCard";
	private static final String CORRUPTED = "corrupted";
	private static final String KEY_FILE_CORRUPTED = "keyFileCorrupted";
	private View rootView;
	private byte[] encryptionKey;
	private String folder;
	private MovieViewControl mControl;
	private String videoUri;
	private static Context ctx;
	private static String videoName;
	public static boolean close;
	private boolean mResumed = false;
	private boolean mFocused = false;
	private boolean mControlResumed = false;
	private BroadcastReceiver br;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		if (Build.VERSION.SDK_INT > 13) {
			// FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is
			// applied only above API level 13.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		// Window features must be requested before setContentView, so this order matters.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.movie_view);
		
		//If the folder is opened while video is playing, kill the video and go back to the folder
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		// The same action is broadcast by this activity's own onStop, so other screens listening
		// for it close as well.
		br = new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(br, intentFilter);
		
		// While close is true, a stop during or after playback is treated as leaving the app;
		// back, completion and open errors set it to false.
		close = true;
		ctx = getBaseContext();
		rootView = findViewById(R.id.root);
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		videoUri = extras.getString("VideoUri");
		folder = extras.getString("CurrentFolderName");
		encryptionKey = extras.getByteArray("EncKey");
		// Takes the text between the last '/' and the last '.', so "/a/b/clip.dat" gives "clip"; a
		// path with no '.' after its last '/' makes substring throw.
		videoName = videoUri.substring(videoUri.lastIndexOf("/") + 1, videoUri.lastIndexOf("."));
        
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	public void onResume() {
		super.onResume();
		//Starting the MediaController only when it is really in the foreground
		mControl = new MovieViewControl(rootView, this, videoUri, folder, encryptionKey, this) {
			//When the video ends, returning to gallery
			public void onCompletion() {
				close = false;
				finish();
			}
		};
		mResumed = true;
		// Both flags are needed; if focus arrives later, onWindowFocusChanged performs the same
		// start instead.
		if (mFocused && mResumed && !mControlResumed) {
			mControl.onResume();
			mControlResumed = true;
		}
	}
	
	public void onPause() {
		super.onPause();
		mResumed = false;
		if (mControlResumed) {
			// The control saves the position and stops playback before the file is re-encrypted
			// below.
			mControl.onPause();
			mControlResumed = false;
		}
		try {
			// The control decrypts in the background; the file is encrypted again only once that
			// has ended, so the two never work on the file at once
			mControl.myAsync.get();
		} catch (Exception e) {
			Log.e("MovieView", "Waiting for the decryption failed", e);
		}
		try {
			//Reencrypting the video
			if (MovieViewControl.encryptVideo) {
				// encryptVideo is set by decryptVideo and cleared when the file could not be
				// decrypted, so an undecrypted file is not encrypted a second time.
				MovieViewControl.encryptFile(videoUri);
			}
		} catch (NoSuchAlgorithmException e) {
			// Algorithm errors are thrown as whatever Utils.catchEx returns, while I/O errors only
			// log and show a toast.
			throw Utils.catchEx(e);
		} catch (IOException e) {
			Log.e("MovieView", "Re-encrypting the video failed", e);
			Toast.makeText(this, "The video could not be encrypted again", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Coming back to the screen re-arms the logout behaviour that back or completion may have
		// switched off.
		close = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Both checks read state saved by the control's onPause, which has already run at this
		// point.
		if ((mControl.isPlaying() || mControl.isStarted()) && close) {
			finish();
			//If the folder is opened while video is playing, kill the video and go back to the folder
			Intent intent = new Intent();
			intent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(intent);
		}
		// The control is dropped here because onResume always builds a fresh one.
		mControl=null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(br);
	}
	
	@Override
	public boolean onSearchRequested() {
		//Not showing the search box
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Leaving with back should only return to the folder, so onStop must not broadcast the
		// logout.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//Back button pressed while video is playing
			close = false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Static so the decryption task can report through it; an unknown code shows no toast but
	 * still clears close and finishes the activity.
	 */
	public static void errorOpenVideo(MovieView act, String toastMsg) {
		if (toastMsg.equals(SDCARD)) {
			String not_open = act.getResources().getString(R.string.video_cannot_be_opened);
			String formated_string = String.format(not_open, videoName);
			Toast.makeText(ctx, formated_string, Toast.LENGTH_LONG).show();
		} else if (toastMsg.equals(CORRUPTED)) {
			String corrupted = act.getResources().getString(R.string.video_corrupted);
			String formated_string = String.format(corrupted, videoName);
			Toast.makeText(ctx, formated_string, Toast.LENGTH_LONG).show();
		} else if (toastMsg.equals(KEY_FILE_CORRUPTED)) {
			String corrupted = act.getResources().getString(R.string.video_key_file_corrupted);
			String formated_string = String.format(corrupted, videoName);
			Toast.makeText(ctx, formated_string, Toast.LENGTH_LONG).show();
		}
		close = false;
		act.finish();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The focus half of the resume gate; focus loss only clears the flag and does not pause
		// the control.
		mFocused = hasFocus;
		
		if (mFocused && mResumed && !mControlResumed) {
			mControl.onResume();
			mControlResumed = true;
		}
	}
}
