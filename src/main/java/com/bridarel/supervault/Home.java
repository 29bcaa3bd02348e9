/*
 * The home screen of the vault. On creation it sets the secure window flag, reads the vault path
 * from DatabaseHelper and wires six buttons that each start another screen. The shared close flag
 * is set in onStart and cleared by every in-app navigation and by Back. If it is still set at
 * onStop, a logout broadcast goes out, and the receiver registered in onCreate finishes this
 * activity on it. onDestroy unregisters that receiver, clears Utils.imagesSDCardInfo, empties the
 * temp cache under the vault path and ends the process while exitApp is true.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;

public class Home extends Activity {

	/**
	 * Appended to vaultPath to form the temp cache directory that clearTempCache empties in
	 * onDestroy.
	 */
	private static final String CACHE_FOLDER_PATH = "/SuperVault/.cache/.temp";
	private DatabaseHelper mDbh;
	private String vaultPath;
	/**
	 * Public and static so other code can clear it. onDestroy ends the process when it is true;
	 * when it is false, that destruction skips the exit and sets it back to true.
	 */
	public static boolean exitApp;
	/**
	 * True from onStart until the user leaves through an in-app action or Back. If it is still
	 * true at onStop, leaving is treated as a logout.
	 */
	private boolean close;
	private BroadcastReceiver br;
	private Button mButtonVault, mButtonHideFile, mButtonRateUs, mButtonTutorial, mButtonImport, mButtonPreferences;
	private Dialog dialog;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private final static int DIALOG_RATE_US = 0;
	private final static int DIALOG_IDEAS = 1;
	public static final String PREF_RATE_US = "com.bridarel.supervault.RateUsPreferences";

	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Applied only above API level 13; the flag blocks screenshots and shows no content in the
		// recent-apps view.
		if(Build.VERSION.SDK_INT > 13)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		// The activity is asked to finish when external storage is not in the MEDIA_MOUNTED state.
		if( !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED )){
			finish();
		}
		setContentView(R.layout.home_activity_layout);
		
		// Any component sending this action, including this activity's own onStop, makes this
		// activity finish.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
	          Home.this.finish();   
			}
		};
		registerReceiver(br, intentFilter);
		// Set on every creation, so by default destroying this screen ends the process.
		exitApp = true;
		// The database is opened only long enough to read the vault path, which clearTempCache
		// needs later.
		mDbh = new DatabaseHelper(this);
        vaultPath = mDbh.getDBVaultPath();
        mDbh.close();
        mButtonVault = (Button) findViewById(R.id.home_btn_open_vault_activity);
        mButtonHideFile = (Button) findViewById(R.id.home_btn_hide_files);
        mButtonRateUs = (Button) findViewById(R.id.home_btn_rate_us);
        mButtonTutorial = (Button) findViewById(R.id.home_btn_tutorial);
        mButtonImport = (Button) findViewById(R.id.home_btn_import);
        mButtonPreferences = (Button) findViewById(R.id.home_btn_preferences);
        
        // Each navigation listener clears close before starting the next screen, so the onStop
        // that follows sends no logout broadcast.
        mButtonVault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(Home.this, VaultActivity.class);
				startActivity(intent);
			}
		});
        
        mButtonHideFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(Home.this, HideFileFragmentTabs.class);
				startActivity(intent);
			}
		});
        
        // Only shows a dialog over this activity, so close is left set.
        mButtonRateUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_RATE_US);
			}
		});
        
        mButtonImport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(Home.this, ImportToSuperVault.class);
				startActivity(intent);
			}
		});
        
        mButtonTutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close = false;
			    Intent i = new Intent(Home.this, Tutorial.class);
			    startActivity(i);
			}
		});
        
        mButtonPreferences.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(Home.this, PrefActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reads the path again if it was empty at creation, so clearTempCache in onDestroy has a
		// base directory.
		if(vaultPath == null || vaultPath.equals("")){	// make sure the vault path is set
	    	this.mDbh = new DatabaseHelper(Home.this);
	        this.vaultPath = mDbh.getDBVaultPath();
	        this.mDbh.close();
		}
	}
	

	@Override
	public void onStart(){
	  super.onStart();
	  // Re-arms logout-on-stop every time the screen becomes visible again.
	  close = true;
	}
	  
	@Override
	public void onStop(){
	   super.onStop();
	   // The broadcast also reaches this activity's own receiver. Being backgrounded without an
	   // in-app navigation therefore finishes Home and every other receiver of the action.
	   if (close) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(broadcastIntent); }                    
	}
	
	@Override
	public void onDestroy(){
	   super.onDestroy();
	   unregisterReceiver(br);
	   Utils.imagesSDCardInfo.clear();
	   clearTempCache();
	   // System.exit ends every activity in the process at once; the else branch consumes a single
	   // cleared exitApp.
	   if(exitApp){	 
		   	System.runFinalizersOnExit(true);
		   	System.exit(0);
       } else exitApp = true;               
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    // Back clears close, so leaving this way sends no logout broadcast; the key is then
	    // handled as usual.
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	        close = false;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void  onConfigurationChanged(Configuration newConfig){
    	setContentView(R.layout.home_activity_layout);
    	mButtonVault = (Button) findViewById(R.id.home_btn_open_vault_activity);
        mButtonHideFile = (Button) findViewById(R.id.home_btn_hide_files);
        mButtonRateUs = (Button) findViewById(R.id.home_btn_rate_us);
        mButtonTutorial = (Button) findViewById(R.id.home_btn_tutorial);
        mButtonImport = (Button) findViewById(R.id.home_btn_import);
        mButtonPreferences = (Button) findViewById(R.id.home_btn_preferences);
        
        mButtonVault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(Home.this, VaultActivity.class);
				startActivity(intent);
			}
		});
        
        mButtonHideFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(Home.this, HideFileFragmentTabs.class);
				startActivity(intent);
			}
		});
        
        mButtonRateUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_RATE_US);
			}
		});
        
        mButtonImport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(Home.this, ImportToSuperVault.class);
				startActivity(intent);
			}
		});
        
        mButtonTutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close = false;
			    Intent i = new Intent(Home.this, Tutorial.class);
			    startActivity(i);
			}
		});
        
        mButtonPreferences.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close = false;
				Intent intent = new Intent(Home.this, PrefActivity.class);
				startActivity(intent);
			}
		});
		super.onConfigurationChanged(newConfig);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.preferences_main_menu:
        	// Mirrors the Preferences button, including clearing close.
        	close = false;
        	Intent intent = new Intent(this, PrefActivity.class);
			startActivity(intent);
            return true;
        case R.id.ideas_main_menu:
        	showDialog(DIALOG_IDEAS);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// For an id other than the two constants nothing is built, and the current value of the
    	// dialog field is returned.
    	switch(id){
    		case DIALOG_RATE_US :	
    			// Used only to put this package's name into the store URI.
    			final Context context = getBaseContext();
    	    	AlertDialog.Builder builderRate = new AlertDialog.Builder(this);
    	    	builderRate.setTitle("Thank You")
    	    		.setMessage(R.string.rate_us_message)
    	    		.setCancelable(false)
    	    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    		    		public void onClick(DialogInterface dialog, int id) {
    		    			dialog.dismiss();
    		    			// Leaving for the store page must not count as a logout.
    		    			close = false;
    		    			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + context.getPackageName()));
    		                startActivity(intent);
    		    		}
    	    		})
    	    		.setNegativeButton("No", new DialogInterface.OnClickListener() {
    		            public void onClick(DialogInterface dialog, int id) {
    		                 dialog.dismiss();
    		            }
    	    		});
    	    	dialog = builderRate.create();
    		break;	
    		case DIALOG_IDEAS :	
    	    	AlertDialog.Builder builderIdeas = new AlertDialog.Builder(this);
    	    	builderIdeas.setTitle("Contact Us")
    	    		.setMessage(R.string.ideas_message)
    	    		.setPositiveButton("Send Message", new DialogInterface.OnClickListener() {
    		    		public void onClick(DialogInterface dialog, int id) {
    		    			dialog.dismiss();
    		    			close = false;
    		    			// send email
    		    			Intent i = new Intent(Intent.ACTION_SEND);
    		    			// The message/rfc822 type narrows the chooser to apps that handle mail
    		    			// messages.
    		    			i.setType("message/rfc822");
			    			i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"ideas@mail.example"});
			    			i.putExtra(Intent.EXTRA_SUBJECT, "[SuperVault - Ideas]");
			    				Home.this.startActivity(Intent.createChooser(i, "Send Message"));
    		    		}
    	    		});
    	    	dialog = builderIdeas.create();
    		break;
    	}
    	return dialog;
    }	
	
	/**
	 * File.list returns null when the temp directory is missing or unreadable, and then nothing is
	 * deleted. Subdirectories are removed recursively and files one by one; the temp directory
	 * itself is kept.
	 */
	private void clearTempCache(){
		String temp_cache = vaultPath + CACHE_FOLDER_PATH + "/";
		String[] temp_files = new File(temp_cache).list();
		if (temp_files != null && temp_files.length > 0){
			for(int i = 0; i < temp_files.length; i++){
				if(new File(temp_cache + temp_files[i]).isDirectory()){
					deleteDirectory(temp_cache + temp_files[i]);
				} else {
					new File(temp_cache + temp_files[i]).delete();
				}
			}
		}
	}

	/**
	 * Works depth-first, emptying each directory before deleting it, because File.delete does not
	 * remove a non-empty directory. Delete results are ignored.
	 */
	private void deleteDirectory(String dir_path){
		String[] files = new File(dir_path).list();
			
		for(int j = 0; j < files.length; j++){
			if(new File(dir_path + "/" + files[j]).isDirectory()){
				deleteDirectory(dir_path + "/" + files[j]);	
			} else {
				new File(dir_path + "/" + files[j]).delete();
			}
		}
		new File(dir_path).delete();		
	}  
}
