package com.bridarel.supervault;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class AppProtectorLockActivity extends Activity {
	
	private String packageName, activityName;
	private Button mButton;
	private EditText mEditText;
	private ImageView mImageView;
	private LinearLayout mLinearLayout;
	private TextView mTextView;
	
	private static final String PREF_SERVICE = "com.bridarel.supervault.LockServicePreferences";
	private static final String ADD_CHAR = "s";
	private static final String IMEI = Utils.IMEI;
	
	private boolean correctPassword;
	private byte[] userPass;

	private GetUserPassword myAsync;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_protector_lock_activity_layout);
		
		if(Build.VERSION.SDK_INT > 13)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		WallpaperManager wm = WallpaperManager.getInstance(this);
        Drawable wd;
	    wd = wm.getDrawable();
		
		//read the user password from the key file
		userPass = null;
		getUserPass();

		mButton = (Button) findViewById(R.id.app_protector_lock_button);
		mButton.setEnabled(false);
		mEditText = (EditText) findViewById(R.id.app_protector_lock_edit_text);
		mImageView = (ImageView) findViewById(R.id.app_protector_lock_imageview);
		mLinearLayout = (LinearLayout) findViewById(R.id.app_protector_lock_root);
		mTextView = (TextView) findViewById(R.id.app_protector_lock_textview);
		
		mEditText.requestFocus();
		mLinearLayout.setBackgroundDrawable(wd);
		setViews();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		
		setAppInfo();
		correctPassword = false;
		
		//verify if the intent was launched from the service
		SharedPreferences prefs = this.getSharedPreferences(PREF_SERVICE, Context.MODE_PRIVATE);
		boolean intentFromService = prefs.getBoolean("intentFromService", false);
		if(intentFromService == true) {
			//reset the flag set when this screen was paused without the correct password
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("intentFromService"); editor.commit();
			editor.putBoolean("intentFromService", false); editor.commit();
		} else
			openPicturesGallery();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SharedPreferences prefs = this.getSharedPreferences(PREF_SERVICE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("lockCorrectPassword", correctPassword);
		if(correctPassword || isFinishing())
			editor.commit();
		else {
			//the lock screen was left without the correct password
			editor.putBoolean("intentFromService", true);
			editor.commit();
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
			homeScreen();
		return super.onKeyDown(keyCode, event);
	}

	//Get the package and activity name from the intent and show the app label and icon
	private void setAppInfo() {
		String mTitle = "";
		Drawable mIcon = null;
		Bundle extra = getIntent().getExtras();
		packageName = extra.getString("appPackage");
		activityName = extra.getString("appActName");
		
		PackageManager pm = getPackageManager();
		if(!packageName.endsWith(".maps")) {
			try {
				ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
				mTitle = pm.getApplicationLabel(ai).toString();
				mIcon = pm.getApplicationIcon(packageName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			try {
				ActivityInfo ai = pm.getActivityInfo(new ComponentName(packageName, activityName), 0);
				mTitle = ai.loadLabel(pm).toString();
				mIcon = ai.loadIcon(pm);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		mTextView.setText(mTitle);
		if(mIcon != null)
			mImageView.setBackgroundDrawable(mIcon);
        mEditText.setHint("");
	}
	
	//check the entered password when the button is clicked
	private void setViews() {
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pass = mEditText.getText().toString();
				checkPass(pass);
			}
		});
	}
	
	//return to the main screen
	private void homeScreen() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
		
		finish();
		
	}
	
	//go to the main screen and open the media gallery
	private void openPicturesGallery() {
		homeScreen();
		
		Intent intent = new Intent(this, MediaGallery.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		finish();
	}
	
	/*
	 * Check the password to open the locked app
	 * If the user entered the correct password, then the app is launched
	 * */
	private void checkPass(String password) {
		if(userPass != null) {
			byte[] bytePass = ("ok" + password).getBytes();
			if(Arrays.equals(bytePass, userPass)) {
				/*
				 * User entered the correct password
				 * Tell the service that the user entered the correct password to open the locked app
				 * Launch the locked app (either open the app, or the new google maps activity)
				 * 
				 */
				String currentTime = Utils.getCurrentTimeLockService();
				Intent serviceIntent = new Intent();
				serviceIntent.setAction("com.bridarel.supervault.LockApp.UPDATE");
				serviceIntent.setPackage(getPackageName());
				serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				serviceIntent.putExtra("protectedAppsList", "correct_password");
				serviceIntent.putExtra("current_time", currentTime);
				startService(serviceIntent);
				
				correctPassword = true;
				launchApp();
			} else {
				mEditText.setText("");
				mEditText.setHint("Wrong Password");
				mEditText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			}
		} else
			Toast.makeText(AppProtectorLockActivity.this, "Error getting password!", Toast.LENGTH_LONG).show(); 
	}
	
	/*
	 * after verification, launch the default locked application
	 */
	private void launchApp() {
		if(activityName == null) {
			//the default app is an application. Find the main activity name and launch it
		    try {
		        Intent lIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		        if(lIntent==null) {
		        	Toast.makeText(AppProtectorLockActivity.this, "Error! No main activity was found for \"" + packageName + "\" package.", 
		        			Toast.LENGTH_LONG).show();
        			homeScreen();
		        } else
		        	startActivity(lIntent);
		    } catch (Exception e) {
		    	Toast.makeText(AppProtectorLockActivity.this, "Error! The package \"" + packageName + "\" cannot be found on the system.", 
	        			Toast.LENGTH_LONG).show();
        		homeScreen();
		    }
		} else {
			//the default app is an activity
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(ComponentName.unflattenFromString(packageName + "/" + activityName));
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch(Exception e) {
				try {
			        Intent lIntent = getPackageManager().getLaunchIntentForPackage(packageName);
			        if(lIntent==null) {
			        	Toast.makeText(AppProtectorLockActivity.this, "Error! No main activity was found for \"" + packageName + "\" package.", 
			        			Toast.LENGTH_LONG).show();
	        			homeScreen();
			        } else
			        	startActivity(lIntent);
			    } catch (Exception e1) {
			    	Toast.makeText(AppProtectorLockActivity.this, "Error! The package \"" + packageName + "\" cannot be found on the system.", 
		        			Toast.LENGTH_LONG).show();
	        		homeScreen();
			    }
	        }
		}
		finish();
	}
	
	/* 
	 * Get the user password from the files
	 */
	private void getUserPass() {
		myAsync = new GetUserPassword();
		myAsync.execute(new Void[]{null});
	}
	
	class GetUserPassword extends AsyncTask<Void, Void, Void> {
		DatabaseHelper mDbh;

		@Override
		protected Void doInBackground(Void... params) {
			mDbh = new DatabaseHelper(AppProtectorLockActivity.this);
			String vaultPath = mDbh.getDBVaultPath();
			mDbh.close();
			String keyFile = vaultPath + "/SuperVault/lock.vsec";
			
			//get user device id
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String devideId = telephonyManager.getDeviceId();
			
			byte[] arrData = null;
			
			//verify if the file exists, so we extract the password from it
			if(new File(keyFile).exists()) {
				long fileSize = new File(keyFile).length();
				try {
					//decrypt the data back to text; the file size tells which key was used
					if(fileSize % 2 == 0)
						arrData = EncryptFile.decrypt(devideId, keyFile);
					else
						arrData = EncryptFile.decrypt(IMEI, keyFile, ADD_CHAR);
				} catch (NoSuchAlgorithmException e) {
					arrData = null;
				} catch (IOException e) {
					arrData = null;
				}

				if(arrData != null)
					userPass = arrData;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mButton.setEnabled(true);
		}
	}
}
