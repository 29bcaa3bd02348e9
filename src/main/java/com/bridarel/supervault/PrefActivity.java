/*
 * Presents the vault's settings screen, which covers the folders for unhidden and default vault
 * files, the password, the password hint, the recovery email and the vault location. onCreate
 * loads folder paths from shared preferences and the email and vault path from DatabaseHelper, and
 * shows them as preference summaries. Each preference then opens either a FileManager picker,
 * whose results come back through onActivityResult, or a managed dialog built in onCreateDialog.
 * The summaries are the shared state: onStop parses the paths back out of them and saves them. A
 * logout broadcast finishes the screen, and the close flag decides whether onStop sends that
 * broadcast itself.
 */
package com.bridarel.supervault;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class PrefActivity extends PreferenceActivity {
	
	/**
	 * Private preferences file that onCreate reads and onStop writes; the keys used in both places
	 * must stay identical.
	 */
	private static final String PREF_FILE_NAME = "com.bridarel.Preferences";
	
	private BroadcastReceiver br;
	private Dialog dialog;
	/**
	 * When true, onStop broadcasts a logout. Folder pickers and the back key clear it before the
	 * screen stops, and onStart and onCreate set it again.
	 */
	private boolean close;
	private Preference unhideImageFolder;
	private Preference unhideVideoFolder;
	private Preference unhideOtherFolder;
	private Preference chooseDefaultImageFolder;
	private Preference chooseDefaultVideoFolder;
	private Preference chooseDefaultOtherFolder;
	private Preference chooseDefaultContactsFolder;
	private String unhideImage;
	private String unhideVideo;
	private String unhideOther;
	private String defaultImage;
	private String defaultVideo;
	private String defaultOther;
	private String defaultContacts;
	private Context ctx;
	private ProgressDialog pDialog;
	private ChangeVaultPassword changeAsync;
	private Preference changePass;
	private Preference changeHint;
	private Preference changeEmailAddress;
	private Preference changeVault;
	private EditText passSetField;
	private EditText passAgainSetField;
	private EditText passChangeField;
	public static ProgressDialog dialogProgress;

	private String currentEmailAddress;
	private DatabaseHelper mDbh;
	/**
	 * Maps option title to summary for the change-vault dialog; configureChangeVaultList rebuilds
	 * it each time that dialog is created.
	 */
	private HashMap<String,String> cvListItems;
	
	/**
	 * Fallback device id, used by ChangeVaultPassword when TelephonyManager reports no id.
	 */
	private final String IMEI = Utils.IMEI;
	
	/**
	 * Vault location read from the database in onCreate and handed to Utils.changingPassword.
	 */
	private String vaultPath;
	
	/**
	 * Ids for managed dialogs: showDialog builds each one once through onCreateDialog and reuses
	 * it until removeDialog discards it.
	 */
	private static final int DIALOG_SET_PASSWORD = 0;
	private static final int DIALOG_CHANGE_PASSWORD = 1;
	private static final int DIALOG_CHANGE_HINT = 3;
	private static final int DIALOG_CHANGE_EMAIL_ADDRESS = 4;
	private static final int DIALOG_CHANGE_VAULT = 5;
	
	/**
	 * Value FileManager returns in "setUnhideFolder" when no folder was picked; onActivityResult
	 * keeps the current path when it sees it.
	 */
	private static final String NO_SET_FOLDER = "no_set_unhide_folder_remain_default";
	
	/**
	 * Fallback paths used when a preference key has never been written.
	 */
	private static final String DEFAULT_UNHIDE_IMAGE = "/mnt/sdcard/DCIM/Camera";
	private static final String DEFAULT_UNHIDE_VIDEO = "/mnt/sdcard/DCIM/Camera/Video";
	private static final String DEFAULT_UNHIDE_OTHER = "/mnt/sdcard/Other";
	private static final String DEFAULT_IMAGE = "/SuperVault/Image/Default";
	private static final String DEFAULT_VIDEO = "/SuperVault/Video/Default";
	private static final String DEFAULT_OTHER = "/SuperVault/Other/Default";
	private static final String DEFAULT_CONTACTS = "/SuperVault/Contacts/Default";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		// Keep the settings screen out of screenshots and the recent apps list
		if(android.os.Build.VERSION.SDK_INT > 13)
			getWindow().addFlags(
	                WindowManager.LayoutParams.FLAG_SECURE);
		
		// The same action is sent by this screen's onStop, so one logout finishes every screen
		// registered for it, this one included.
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		
		br = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {				
				PrefActivity.this.finish();
			}
		};
		
		registerReceiver(br, filter);
		
		close = true;

		// getString returns the fallback only for a missing key; a stored empty string comes back
		// as is, which the checks below handle.
		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		unhideImage = settings.getString("unhideImageFolder", DEFAULT_UNHIDE_IMAGE);
		unhideVideo = settings.getString("unhideVideoFolder", DEFAULT_UNHIDE_VIDEO);
		unhideOther = settings.getString("unhideOtherFolder", DEFAULT_UNHIDE_OTHER);
		defaultImage = settings.getString("defaultImageFolder", DEFAULT_IMAGE);
		defaultVideo = settings.getString("defaultVideoFolder", DEFAULT_VIDEO);
		defaultOther = settings.getString("defaultOtherFolder", DEFAULT_OTHER);
		defaultContacts = settings.getString("defaultContactsFolder", DEFAULT_CONTACTS);
		
		ctx = getBaseContext();
		
		// An empty saved path is replaced by its default; only the image and video unhide paths
		// get this fallback.
		if (unhideImage == null || unhideImage.equalsIgnoreCase(""))
			unhideImage = DEFAULT_UNHIDE_IMAGE;
		if (unhideVideo == null || unhideVideo.equalsIgnoreCase(""))
			unhideVideo = DEFAULT_UNHIDE_VIDEO;
			
		// The helper is opened only to read the email and vault path and is closed at once; later
		// database writes open their own helper.
		mDbh = new DatabaseHelper(this);
		currentEmailAddress = mDbh.getDBUserEmail();
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();
		
		// Forcing this title decides the branch of the click listener below, which shows the
		// set-password dialog only when the title reads "Set Password".
		changePass = (Preference) findPreference("changePassword");
		changePass.setTitle(R.string.change_pass);
		unhideImageFolder = (Preference) findPreference("unhideImagesFolder");
		unhideVideoFolder = (Preference) findPreference("unhideVideosFolder");
		unhideOtherFolder = (Preference) findPreference("unhideOtherFolder");
		chooseDefaultImageFolder = (Preference) findPreference("chooseDefaultImageFolder");
		chooseDefaultVideoFolder = (Preference) findPreference("chooseDefaultVideoFolder");
		chooseDefaultOtherFolder = (Preference) findPreference("chooseDefaultOtherFolder");
		chooseDefaultContactsFolder = (Preference) findPreference("chooseDefaultContactsFolder");
		
		// The summary has the form "label: path", and onStop later parses it. For example "Current
		// Default Image Folder: /SuperVault/Image/Default" is cut after the first colon and
		// trimmed, giving "/SuperVault/Image/Default".
		chooseDefaultImageFolder.setSummary("Current Default Image Folder: " + defaultImage);
		chooseDefaultVideoFolder.setSummary("Current Default Video Folder: " + defaultVideo);
		chooseDefaultOtherFolder.setSummary("Current Default Other Folder: " + defaultOther);
		chooseDefaultContactsFolder.setSummary("Current Default Contacts Folder: " + defaultContacts);
		
		changeHint = (Preference) findPreference("changeHint");
		changeEmailAddress = (Preference) findPreference("changeEmailAddress");
		Resources res = getResources();
		// The resource string is used as a format pattern into which the current email is
		// inserted.
		CharSequence currentRecEmailAddress = String.format(res.getString(R.string.current_email_address), currentEmailAddress);
		changeEmailAddress.setSummary(currentRecEmailAddress);
		
		// Unhide summaries are resource text, a space and then the path; onStop takes what follows
		// the last colon, so the path must hold no colon to round-trip whole.
		unhideImageFolder.setSummary(res.getString(R.string.unvault_images_folder_summary) + " " + unhideImage);
		unhideVideoFolder.setSummary(res.getString(R.string.unvault_videos_folder_summary) + " " + unhideVideo);
		unhideOtherFolder.setSummary(res.getString(R.string.unvault_other_folder_summary) + " " + unhideOther);
		
		// Each folder preference opens FileManager at its current path with its own request code.
		// Codes 1 to 3 are unhide folders ("folderFor" "unhide") and 4 to 7 are default folders
		// ("default"). Clearing close first stops the picker launch from triggering a logout in
		// onStop.
		unhideImageFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {								
				close = false;
				Intent intent = new Intent(PrefActivity.this, FileManager.class);
				intent.putExtra("openAt", unhideImage);
				intent.putExtra("folderFor", "unhide");
				startActivityForResult(intent, 1);				
				return true;
			}
			
		});
		
		unhideVideoFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {				
				close = false;
				Intent intent = new Intent(PrefActivity.this, FileManager.class);
				intent.putExtra("openAt", unhideVideo);
				intent.putExtra("folderFor", "unhide");
				startActivityForResult(intent, 2);				
				return true;
			}
			
		});
		
		unhideOtherFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {				
				close = false;
				Intent intent = new Intent(PrefActivity.this, FileManager.class);
				intent.putExtra("openAt", unhideOther);
				intent.putExtra("folderFor", "unhide");
				startActivityForResult(intent, 3);				
				return true;
			}
			
		});
		
		chooseDefaultImageFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {				
				close = false;
				Intent intent = new Intent(PrefActivity.this, FileManager.class);
				intent.putExtra("openAt", defaultImage);
				intent.putExtra("folderFor", "default");
				startActivityForResult(intent, 4);				
				return true;
			}
			
		});
		
		chooseDefaultVideoFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {				
				close = false;
				Intent intent = new Intent(PrefActivity.this, FileManager.class);
				intent.putExtra("openAt", defaultVideo);
				intent.putExtra("folderFor", "default");
				startActivityForResult(intent, 5);				
				return true;
			}
			
		});
		
		chooseDefaultOtherFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {				
				close = false;
				Intent intent = new Intent(PrefActivity.this, FileManager.class);
				intent.putExtra("openAt", defaultOther);
				intent.putExtra("folderFor", "default");
				startActivityForResult(intent, 6);				
				return true;
			}
			
		});
		
		chooseDefaultContactsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {				
				close = false;
				Intent intent = new Intent(PrefActivity.this, FileManager.class);
				intent.putExtra("openAt", defaultContacts);
				intent.putExtra("folderFor", "default");
				startActivityForResult(intent, 7);				
				return true;
			}
			
		});
		
		// Opens the hint dialog built in the DIALOG_CHANGE_HINT case of onCreateDialog.
		changeHint.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener () {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_CHANGE_HINT);
				return true;
			}
		});
		
		changePass.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {		
			@Override
			public boolean onPreferenceClick(Preference preference) {				
				// Compares the visible title text; with the title set in onCreate this normally
				// shows the change-password dialog.
				if(changePass.getTitle().toString().equalsIgnoreCase("Set Password")) {
					showDialog(DIALOG_SET_PASSWORD);
				} else {
					showDialog(DIALOG_CHANGE_PASSWORD);
				}					
				return true;
			}
		});
		
		changeEmailAddress.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener () {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_CHANGE_EMAIL_ADDRESS);
				return true;
			}
		});
		
		// Offers wizard, set-path or scan choices through the custom dialog; picking one leaves
		// this screen for Vault.
		changeVault = (Preference) findPreference("changeVault");
		
		changeVault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {	
				showDialog(DIALOG_CHANGE_VAULT);
				return true;
			}
		});
	}
	
	@Override
	protected void onDestroy () {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate, so the receiver lives exactly as long as the
		// activity.
		unregisterReceiver(br);	

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Leaving with back should return to the previous screen without a logout, so onStop must
		// see close as false.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			close = false;
		return super.onKeyDown(keyCode, event);
	}
	
	 @Override
     public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);		 
	 }
	
	@Override
	protected void onStart() {
		// Re-arms logout after returning from FileManager, so the next stop caused by anything
		// else logs out again.
		super.onStart();		
		close = true;
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		// Paths are read back from the summaries instead of the fields; onActivityResult always
		// updates a field and its summary together, so both agree.
		String imgFold = chooseDefaultImageFolder.getSummary().toString();
		imgFold = imgFold.substring(imgFold.indexOf(":") + 1).trim();
		
		String vidFold = chooseDefaultVideoFolder.getSummary().toString();
		vidFold = vidFold.substring(vidFold.indexOf(":") + 1).trim();
		
		String othFold = chooseDefaultOtherFolder.getSummary().toString();
		othFold = othFold.substring(othFold.indexOf(":") + 1).trim();
		
		String contsFold = chooseDefaultContactsFolder.getSummary().toString();
		contsFold = contsFold.substring(contsFold.indexOf(":") + 1).trim();
		
		String unhideImg = unhideImageFolder.getSummary().toString();
		// Unhide summaries use the last colon, so colons inside the resource label do not shift
		// where the path starts.
		unhideImg = unhideImg.substring(unhideImg.lastIndexOf(":") + 1).trim();
		String unhideVid = unhideVideoFolder.getSummary().toString();
		unhideVid = unhideVid.substring(unhideVid.lastIndexOf(":") + 1).trim();
		String unhideOth = unhideOtherFolder.getSummary().toString();
		unhideOth = unhideOth.substring(unhideOth.lastIndexOf(":") + 1).trim();
		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("unhideImageFolder", unhideImg);
		editor.putString("unhideVideoFolder", unhideVid);
		editor.putString("unhideOtherFolder", unhideOth);
		editor.putString("defaultImageFolder", imgFold);
		editor.putString("defaultVideoFolder", vidFold);
		editor.putString("defaultOtherFolder", othFold);
		editor.putString("defaultContactsFolder", contsFold);
		// commit writes synchronously on every stop, even when nothing changed.
		editor.commit();
		
		// Leaving the screen any other way than back or a folder picker logs the user out
		if (close) {	
			Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
	        sendBroadcast(broadcastIntent);
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		Resources res = getResources();
		// A picker closed without RESULT_OK leaves every folder unchanged; with RESULT_OK the code
		// expects an intent carrying "setUnhideFolder".
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// Request codes match the launchers in onCreate: 1 to 3 are unhide image, video
				// and other, and 4 to 7 are default image, video, other and contacts. All of them
				// read the same "setUnhideFolder" extra.
				case 1:
					String folder = data.getStringExtra("setUnhideFolder");
					if (!folder.equalsIgnoreCase(NO_SET_FOLDER)) {
						unhideImage = folder;
						unhideImageFolder.setSummary(res.getString(R.string.unvault_images_folder_summary) + " " + folder);
					}
					break;
				case 2:
					folder = data.getStringExtra("setUnhideFolder");
					if (!folder.equalsIgnoreCase(NO_SET_FOLDER)) {
						unhideVideo = folder;
						unhideVideoFolder.setSummary(res.getString(R.string.unvault_videos_folder_summary) + " " + folder);
					}
					break;	
				case 3:
					folder = data.getStringExtra("setUnhideFolder");
					if (!folder.equalsIgnoreCase(NO_SET_FOLDER)) {
						unhideOther = folder;
						unhideOtherFolder.setSummary(res.getString(R.string.unvault_other_folder_summary) + " " + folder);
					}
					break;
				case 4:
					folder = data.getStringExtra("setUnhideFolder");
					if (!folder.equalsIgnoreCase(NO_SET_FOLDER)) {
						defaultImage = folder;
						chooseDefaultImageFolder.setSummary("Current Default Image Folder: " + folder);
					}
					break;
				case 5:
					folder = data.getStringExtra("setUnhideFolder");
					if (!folder.equalsIgnoreCase(NO_SET_FOLDER)) {
						defaultVideo = folder;
						chooseDefaultVideoFolder.setSummary("Current Default Video Folder: " + folder);
					}
					break;
				case 6:
					folder = data.getStringExtra("setUnhideFolder");
					if (!folder.equalsIgnoreCase(NO_SET_FOLDER)) {
						defaultOther = folder;
						chooseDefaultOtherFolder.setSummary("Current Default Other Folder: " + folder);
					}
					break;
				case 7:
					folder = data.getStringExtra("setUnhideFolder");
					if (!folder.equalsIgnoreCase(NO_SET_FOLDER)) {
						defaultContacts = folder;
						chooseDefaultContactsFolder.setSummary("Current Default Contacts Folder: " + folder);
					}										
					break;
				default:
					break;
			}
		}
	}	
	
	@Override
    protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The password fields are stored in members because changePassword clears them and
			// moves focus on each rejected attempt.
			case DIALOG_CHANGE_PASSWORD:
				dialog = new Dialog(this);	
				dialog.setTitle("Change Password");
				dialog.setContentView(R.layout.dialog_change_password);
				dialog.setCancelable(false);
				
				Button btnChangeOk = (Button) dialog.findViewById(R.id.button_change_password);
				Button btnChangeCancel = (Button) dialog.findViewById(R.id.button_cancel_change_password);
				passSetField = (EditText) dialog.findViewById(R.id.change_password_field);
				passAgainSetField = (EditText) dialog.findViewById(R.id.change_password_again_field);
				passChangeField = (EditText) dialog.findViewById(R.id.change_password_current_field);
				
				btnChangeOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						String currentPass = passChangeField.getText().toString();
						String newPass = passSetField.getText().toString();
						String newPassRe = passAgainSetField.getText().toString();						
						try {
							changePassword(currentPass, newPass, newPassRe);
						} catch (NoSuchAlgorithmException e) {
							// A missing hash algorithm is rethrown through Utils.catchEx, while an
							// I/O failure only shows a toast and leaves the dialog open.
							throw Utils.catchEx(e);
						} catch (IOException e) {
							Toast.makeText(PrefActivity.this, R.string.password_cannot_be_changed, Toast.LENGTH_LONG).show();
						}
					}
				});
				
				btnChangeCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel only dismisses, so the same dialog instance comes back on the
						// next showDialog; clearing here keeps old input out of it.
						passSetField.setText("");
						passAgainSetField.setText("");
						passChangeField.setText("");
						passChangeField.requestFocus();
						dismissDialog(DIALOG_CHANGE_PASSWORD);						
					}
				});
				
				break;
			case DIALOG_CHANGE_VAULT:
				// The list is rebuilt before the dialog is made, and DialogCVCustomListener
				// receives the chosen title.
				configureChangeVaultList();
				dialog = new MyCustomAlertDialog(this, cvListItems, new DialogCVCustomListener(), "change");
				break;
			case DIALOG_CHANGE_EMAIL_ADDRESS:
				dialog = new Dialog(this);	
				dialog.setTitle("Change Email Address");
				dialog.setContentView(R.layout.dialog_change_email_address);
				Button btnChangeEmail = (Button) dialog.findViewById(R.id.button_start_re_encrypt);
				Button btnCancelEmail = (Button) dialog.findViewById(R.id.button_cancel_re_encrypt);
				// Declared final so the click listener below can read it.
				final EditText changeEmailAddressField = (EditText) dialog.findViewById(R.id.change_email_address_field);
				TextView mTextViewChangeEmailAddress = (TextView) dialog.findViewById(R.id.change_email_address_text);
				final TextView mTextViewEmailAddressInvalid = (TextView) dialog.findViewById(R.id.change_email_address_not_valid);				

				mTextViewChangeEmailAddress.setText(R.string.change_email_address_re_encrypt);
				mTextViewEmailAddressInvalid.setText(R.string.recovery_email_not_valid_text);

				btnChangeEmail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String emailAddress = changeEmailAddressField.getText().toString();
						// A valid address is saved and the dialog closes; an invalid one clears
						// the field and reveals the warning text, leaving the dialog open.
						if (validEmail(emailAddress)) {
							changeEmailAddressInDB(emailAddress);
							dismissDialog(DIALOG_CHANGE_EMAIL_ADDRESS);
						} else {
							changeEmailAddressField.setText("");
							mTextViewEmailAddressInvalid.setVisibility(View.VISIBLE);
						}
					}
				});
				
				btnCancelEmail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog(DIALOG_CHANGE_EMAIL_ADDRESS);
					}
				});
				
				break;
			case DIALOG_CHANGE_HINT:
				// Built from an inflated view inside an AlertDialog so the hint field can sit
				// under the explanatory text.
				final LayoutInflater factoryHint = LayoutInflater.from(this);
		        final View textEntryViewHint = factoryHint.inflate(R.layout.alert_dialog_hint, null);
				TextView mTextViewHint = (TextView) textEntryViewHint.findViewById(R.id.recovery_hint_text);
				final EditText mEditTextHint = (EditText) textEntryViewHint.findViewById(R.id.recovery_hint_field);	
				
				mTextViewHint.setText(R.string.set_recovery_hint_text);
									
				AlertDialog alertHint = new AlertDialog.Builder(this)	
					.setTitle("Setup Password Hint")
					.setView(textEntryViewHint)
					.setCancelable(false)
					.setPositiveButton("Set Hint", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
								
							// The hint is kept in Utils.passHint and also saved to the database;
							// removeDialog makes the next opening build a fresh, empty field.
							Utils.passHint = mEditTextHint.getText().toString();
							
							mDbh = new DatabaseHelper(PrefActivity.this);	
							mDbh.updateDBPasswordHint(Utils.passHint);
							mDbh.close();
							
							removeDialog(DIALOG_CHANGE_HINT);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(DIALOG_CHANGE_HINT);
							
						}
					})
					.create();
				dialog = alertHint;
				break;
			default:break;
		}
		
		// Each case assigns the shared dialog field, and that instance is what the framework then
		// manages for the id.
		return dialog;
	}
	
	/**
	 * Three entries keyed by title. HashMap keeps no insertion order, so the displayed order is
	 * left to MyCustomAlertDialog.
	 */
	private void configureChangeVaultList() {	
		cvListItems = new HashMap<String,String>();		
		Resources res = getResources();		
		cvListItems.put(res.getString(R.string.show_wizard_title), res.getString(R.string.change_vault_wizard_summary));
		cvListItems.put(res.getString(R.string.set_path_title), res.getString(R.string.set_path_summary));
		cvListItems.put(res.getString(R.string.scan_sdcard_title), res.getString(R.string.scan_sdcard_summary));
	}

	/**
	 * Turns the chosen title into an option string for Vault, setting Home.exitApp to false and
	 * finishing this screen before starting Vault in a new task. A title matching none of the
	 * three starts Vault without the extra, and a null choice does nothing.
	 */
	private class DialogCVCustomListener implements MyCustomAlertDialog.CustomListener {
		
		@Override
		public void customOnClick(String setting) {
			Resources res = getResources();
			if (setting != null) {
				Home.exitApp = false;
				finish();
				Intent intent = new Intent(PrefActivity.this, Vault.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				if (setting.equals(res.getString(R.string.show_wizard_title))) {
					intent.putExtra("change_vault_option", "super.vault.change.path.WIZARD");
				} else if (setting.equals(res.getString(R.string.set_path_title))) {
					intent.putExtra("change_vault_option", "super.vault.change.path.SET");					
				} else if (setting.equals(res.getString(R.string.scan_sdcard_title))) {
					intent.putExtra("change_vault_option", "super.vault.change.path.SCAN");										
				}
				startActivity(intent);				
			}
		}
	}

	/**
	 * Saves the address first, then updates the field and summary so the screen shows what the
	 * database now holds.
	 */
	private void changeEmailAddressInDB(String emailAddress) {
			
		String newEmailAddress = emailAddress;	
		mDbh = new DatabaseHelper(this);		
		mDbh.updateDBEmailChange(newEmailAddress);		
		mDbh.close();
		currentEmailAddress = emailAddress;
		CharSequence currentRecEmailAddress = String.format(getResources().getString(R.string.current_email_address), currentEmailAddress);
		changeEmailAddress.setSummary(currentRecEmailAddress);
	}
	
	/**
	 * Checks the typed current password against the stored one and validates the new pair; only
	 * then does it start ChangeVaultPassword. Every rejection shows a toast, clears all three
	 * fields and focuses the current-password field.
	 */
	public void changePassword(String curentPassStr, String newPassStr, String newPassAgainStr) throws NoSuchAlgorithmException, IOException {
		
		// The stored vault password carries an "ok" prefix
		String currentPassword = "ok" + curentPassStr;
		
		byte[] userPassword = Utils.getVaultPassword(ctx);
		String newPassword = newPassStr;
		String newPasswordAgain = newPassAgainStr;
		
		// An empty byte array from Utils.getVaultPassword is treated as unreadable password data.
		if(userPassword.length == 0) {
			Toast.makeText(ctx,"Password can not be changed. Password file may be corrupted", Toast.LENGTH_SHORT).show();
		}
		else if (currentPassword.equals(new String(userPassword, "utf-8"))) {
			if(newPassword.contains(" ")) {
				Toast.makeText(PrefActivity.this, "The new password \n cannot contain spaces", Toast.LENGTH_SHORT).show();					
				passChangeField.setText("");
				passSetField.setText("");
				passAgainSetField.setText("");
				passChangeField.requestFocus();
			}
			else if ((newPassword.equals(newPasswordAgain))) {
				changeAsync = new ChangeVaultPassword();
				// The task gets the prefixed current password and the raw new one.
				changeAsync.execute(currentPassword, newPassword);
			}
			else {
				Toast.makeText(PrefActivity.this, "The new passwords \n don't match", Toast.LENGTH_SHORT).show();	
				passChangeField.setText("");
				passSetField.setText("");
				passAgainSetField.setText("");
				passChangeField.requestFocus();
			}
		}
		else {
			Toast.makeText(PrefActivity.this, R.string.incorrect_pass_toast_message, Toast.LENGTH_SHORT).show();
			passChangeField.setText("");
			passSetField.setText("");
			passAgainSetField.setText("");
			passChangeField.requestFocus();
		}
	}
	
	  /**
	   * Hex digest of the string's MD5 hash: each byte becomes hex without zero padding, so 0x0A
	   * adds "a" and 0xAB adds "ab". It returns an empty string if MD5 is unavailable.
	   */
	  public String md5(String s) {  
	    try {  
	        // Create MD5 Hash  
	        MessageDigest digest =   
	            java.security.MessageDigest.getInstance("MD5");  
	        digest.update(s.getBytes());  
	        byte messageDigest[] = digest.digest();  
	          
	        // Create Hex String  
	        StringBuffer hexString = new StringBuffer();  
	        for (int i=0; i<messageDigest.length; i++) {
	        	hexString.append(Integer.toHexString(0xFF & messageDigest[i]));  
	        }
	        return hexString.toString();  
	          
	    } catch (NoSuchAlgorithmException e) {  
	        e.printStackTrace();  
	    }  
	    return "";  
	  }   
	  
	  private Boolean validEmail(String email) {
		Boolean validEmail = false;
		String EMAIL_PATTERN = 
			"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";
		
		if (email.toUpperCase().matches(EMAIL_PATTERN)) {
			validEmail = true;
		}
		return validEmail;
	  }
	  
		/**
		 * onPreExecute shows a progress dialog, doInBackground calls Utils.changingPassword, and
		 * onPostExecute closes the dialog and reports the outcome. The execute call passes the
		 * prefixed current password and the new password.
		 */
		class ChangeVaultPassword extends AsyncTask<String, Void, String> {
			
			@Override
			protected void onPreExecute() {
				pDialog = ProgressDialog.show(PrefActivity.this, "","Changing password. Please wait...", true);
			}
			
			@Override
			protected String doInBackground(String... strings) {
					
				byte [] pass = strings[0].getBytes();
			
				// The device id, or the IMEI fallback when none is reported, is one of the inputs
				// Utils.changingPassword takes.
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				
				String imei = telephonyManager.getDeviceId();
				if (imei == null) 
					imei = IMEI;
				// result starts as "success"; if Utils.catchEx returns normally after a
				// missing-algorithm error, that starting value is what gets returned.
				String result = "success";
				
				try {				
					result = Utils.changingPassword(pass, strings[1], imei, vaultPath);
				} catch (NoSuchAlgorithmException e) {
					Utils.catchEx(e);
				} catch (IOException e) {
					// "ioex" is the marker onPostExecute uses to show the SD-card message.
					return "ioex";
				}
				changePass.setTitle(R.string.change_pass);
				return result;
			}
			
			@Override		
			protected void onPostExecute(String result) {
				// Any exception from dismissing the progress dialog is ignored, so the outcome
				// toast is still shown.
				try {  
					pDialog.dismiss();
				} catch (Exception e) {		
				}
				
				// On success the password dialog is discarded so its fields start empty next time,
				// and the hint dialog opens so a hint can be set for the new password.
				if (result.equals("success")) {
					removeDialog(DIALOG_CHANGE_PASSWORD);
					showDialog(DIALOG_CHANGE_HINT);
					Toast.makeText(PrefActivity.this, "Password changed", Toast.LENGTH_SHORT).show();
				} else if (result.equals("ioex")) {
					removeDialog(DIALOG_CHANGE_PASSWORD);
					Toast.makeText(PrefActivity.this, "Error! Password could not be changed. Your SD card may be removed or mounted to a PC as USB storage device.", Toast.LENGTH_LONG).show();
				}	else {
					removeDialog(DIALOG_CHANGE_PASSWORD);
					Toast.makeText(PrefActivity.this, "Error! Password could not be changed.", Toast.LENGTH_LONG).show();
				}
			}		
		}

}
