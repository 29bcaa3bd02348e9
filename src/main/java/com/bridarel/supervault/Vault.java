/*
 * Runs the vault's login screen and its first-run setup wizard in one activity, built from managed
 * dialogs. A login checks the typed password against the encrypted lock file under the stored
 * vault path, then opens the home screen or the settings or messages screen that the launching
 * intent asked for. The wizard goes from path choice to password to recovery data, and
 * VerifyLocation decides whether a vault already exists at the chosen path. Finishing the wizard
 * builds the folder tree, writes the lock file, stores path, email and hint in the database and
 * turns the wizard off. Other dialogs recover a wrong vault path by typing, browsing or scanning
 * storage, sharing fields such as vaultPath, dialog, close and dontDismissDialog with the
 * lifecycle callbacks and both background tasks.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bridarel.supervault.MyCustomAlertDialog.CustomListener;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

public class Vault extends Activity {

	/**
	 * Folder suffixes appended to the vault path. vaultPath holds the parent, so the vault itself
	 * is vaultPath + APP_MAIN_FOLDER and every other folder sits beneath that.
	 */
	private static final String APP_MAIN_FOLDER ="/SuperVault"; 
	private static final String APP_CACHE_FOLDER ="/.cache";
	private static final String APP_IMAGE_FOLDER ="/Image";
	private static final String APP_VIDEO_FOLDER ="/Video";
	private static final String APP_OTHER_FOLDER ="/Other";
	private static final String APP_IMAGE_TH_FOLDER ="/Thumbnail/Image"; 
	private static final String APP_VIDEO_TH_FOLDER ="/Thumbnail/Video";
	private static final String APP_CONTACTS_FOLDER = "/Contacts";
	private static final String APP_CONTACTS_IMAGE_FOLDER = "/Thumbnail/Contacts";
	private static final String APP_MESSAGES_FOLDER = "/Messages";
	private static final String APP_NOTES_FOLDER = "/Notes";	
	private static final String APP_PROTECTED_APPS_FOLDER = "/Apps";
	private static final String APP_DEFAULT_FOLDER = "/Default";	
	/**
	 * Private preferences file that holds the showWizard flag. Only the two recovery-data buttons
	 * set that flag to false.
	 */
	private static final String PREF_FILE_NAME = "com.bridarel.Preferences";
	/**
	 * Launch actions. onCreate maps LOGIN to LOCK_SETTINGS and LOGIN_NEW_MESSAGE to SMS_SETTINGS,
	 * and a successful login forwards the mapped action to the matching screen.
	 */
	private static final String LOGIN = "com.bridarel.supervault.SV_LOGIN";
	private static final String LOGIN_NEW_MESSAGE = "com.bridarel.supervault.SV_LOGIN_NEW_MESSAGE";
	private static final String LOCK_SETTINGS = "com.bridarel.supervault.SV_SETTINGS_TAB";	
	private static final String SMS_SETTINGS = "com.bridarel.supervault.SMS_SETTINGS";	
	private static final String EMAIL_ADDRESS_FROM = "vault.sender@mail.example";
	private static final String EMAIL_ADDRESS_PASSWORD = "EMAIL_PASSWORD_PLACEHOLDER";
	/**
	 * Fixed key, used together with ADD_CHAR for lock files when the telephony service reports no
	 * device id.
	 */
	private final String IMEI = Utils.IMEI;
	private static final String ADD_CHAR = "s";
	/**
	 * Status strings returned by Utils.generateDirectoryKeyFile. createAppFolders stops at the
	 * first result other than SAFE, and the setup buttons tell NOT_SAFE apart from any other
	 * failure.
	 */
	private static final String NOT_SAFE = "com.bridarel.supervault.not_safe";
	private static final String SAFE = "com.bridarel.supervault.safe";
	/**
	 * Value the file picker returns in "setUnhideFolder" when no folder was chosen;
	 * onActivityResult then leaves the current path text unchanged.
	 */
	private static final String NO_SET_FOLDER = "no_set_unhide_folder_remain_default";
	private static final String APP_LOCK_FILE = "/lock.vsec";
	/**
	 * Values of the "change_vault_option" intent extra, read in onResume. WIZARD opens the path
	 * wizard, SET_PATH opens the typed-path dialog, and any other value opens the scan options.
	 */
	public static final String WIZARD = "super.vault.change.path.WIZARD";
	public static final String SET_PATH = "super.vault.change.path.SET";
	public static final String SCAN_PATH = "super.vault.change.path.SCAN";
	
	/**
	 * Ids for showDialog and removeDialog, each handled by one case of onCreateDialog.
	 * removeDialog drops the cached instance, so the next showDialog rebuilds it and rereads
	 * fields such as backButtonDisabled and useTempVP.
	 */
	private static final int DIALOG_CORRUPTED_VAULT_DETECTED = 0;
	private static final int DIALOG_SET_PASSWORD = 1;
	private static final int DIALOG_WARNING_OLD_VAULT_DETECTED = 3;	
	private static final int DIALOG_FORGOT_PASSWORD = 4;
	private static final int DIALOG_PASSWORD_HINT = 5;
	private static final int DIALOG_INTERNET_CONNECTION = 6;
	private static final int DIALOG_OLD_VAULT_DETECTED = 7;
	private static final int DIALOG_SET_VAULT_PATH = 8;
	private static final int DIALOG_SET_RECOVERY_DATA = 9;
	private static final int DIALOG_EMAIL_ADDRESS_NOT_SET = 10;
	private static final int DIALOG_WRONG_VAULT_PATH = 11;
	private static final int DIALOG_SET_SV_PATH = 12;
	private static final int DIALOG_NO_VAULT_AT_PATH = 13;
	private static final int DIALOG_SCAN_OPTIONS = 14;
	private static final int DIALOG_SCAN_RESULTS = 15;
	
	public static String userEmail;
	public static String passwordHint;
	public static String userEmailHash;
    
	private EditText mEditText;
	private EditText passField;
	private EditText passSetField;
	private EditText passAgainSetField;
	private TextView mTextView;
	/**
	 * Most recently created dialog; every onCreateDialog case overwrites it, onStop dismisses it,
	 * and onActivityResult writes the picked path into it for request 19.
	 */
	private Dialog dialog;
	private ProgressDialog mProgressDialog;
	private Context ctx;
	private DatabaseHelper mDbh;
	private boolean hidePass;
	/**
	 * Parent folder of the vault. It is loaded from the database when blank, replaced by the
	 * wizard's Next button, and trimmed by VerifyLocation when the user picks the vault folder
	 * itself.
	 */
	private String vaultPath;
	/**
	 * Path typed in the set-path dialog that had no vault under it; useTempVP makes the next path
	 * wizard prefill it once.
	 */
	private String tempVaultPath;
	/**
	 * Password accepted by the wizard's password step; createAppFolders and setPasswordFile read
	 * it when the recovery step completes.
	 */
	private String userPassword;
	/**
	 * Decrypted lock file content of a vault found at the chosen path, including its leading "ok",
	 * or null when none was read.
	 */
	private byte[] oldVaultPassword;
	private boolean oldVaultAtThisLocation;
	private boolean backButtonDisabled;
	/**
	 * Status of the last key file generated by createAppFolders, read by the setup buttons after
	 * it returns false.
	 */
	private String created;
	private ProgressBar mProgressBar;
	private boolean hintSet;	
	/**
	 * close and dontDismissDialog are changed by the browse actions so onStop keeps this activity
	 * and its dialog alive while the file picker is open; onResume sets them back.
	 */
	private boolean close;
	private boolean dontDismissDialog;
	private boolean showWizard;
	private String intentAction;		
	private String noVaultAtPath;
	private boolean useTempVP;
	private ScanSDCard scanAsync;
	/**
	 * Title-to-summary entries for the wrong-path dialog; DialogWPCustomListener compares the
	 * clicked text with the same titles.
	 */
	private HashMap<String, String> wpListItems;
	/**
	 * Folders found by ScanSDCard, refilled on every scan and shown by the scan-results dialog.
	 */
	private ArrayList<String> scanResults;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window out of screenshots and the recent-apps preview. It is only
		// added above API level 13.
		if(Build.VERSION.SDK_INT > 13){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}    
		
		// Without mounted external storage there is no vault to open, so the activity is asked to
		// finish; the rest of onCreate still runs in this call.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(Vault.this, R.string.SDmissing, Toast.LENGTH_LONG)
					.show();
			finish();
		}
		
		// intentAction stays null for any other launch, which sends a successful login to Home.
		if ((getIntent() != null) && (getIntent().getAction() != null)) {
		    if (getIntent().getAction().equals(LOGIN)) {
		        intentAction = LOCK_SETTINGS;
		    } else if (getIntent().getAction().equals(LOGIN_NEW_MESSAGE)) {
		        intentAction = SMS_SETTINGS;
		    }  else {
		        intentAction = null;
		    } 
		} else {
		    intentAction = null;
		}
		
		ctx = getBaseContext();
		setContentView(R.layout.vault);

		// hidePassword comes from the default preferences, while showWizard comes from the private
		// file, so the two are stored separately.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		hidePass = sp.getBoolean("hidePassword", true);
		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		showWizard = settings.getBoolean("showWizard", true);
		
		passField = (EditText) findViewById(R.id.password_field);
		mTextView = (TextView) findViewById(R.id.forgot_your_password);
		mTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_FORGOT_PASSWORD);
			}
		});

		// The masked input type plus PasswordTransformationMethod hides typed characters;
		// otherwise the visible-password variation shows them.
		if (hidePass) {
			passField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passField.setTransformationMethod(new PasswordTransformationMethod());
		} else {
			passField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}

		Button login = (Button) findViewById(R.id.login_button);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		passField.requestFocus();

		// Checked exceptions from the hashing and file work are rethrown through Utils.catchEx,
		// since a click listener cannot declare them.
		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					userLogin();
				} catch (NoSuchAlgorithmException e) {
					throw Utils.catchEx(e);
				} catch (IOException e) {
					throw Utils.catchEx(e);
				} 
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The path is read from the database only when blank, so a path set by the wizard or a
		// dialog survives a pause and resume. If the read throws, the path becomes null, which
		// verifyVaultPath treats as a wrong path.
		if ((vaultPath == null) || (vaultPath.equals(""))) {
			try {
				mDbh = new DatabaseHelper(this);
				vaultPath = mDbh.getDBVaultPath();
				mDbh.close();
			} catch (Exception e) {
				vaultPath = null;				
				mDbh.close();
			}
		}	
		
		// While showWizard is set, the wizard replaces every other start-up check. After that, an
		// explicit change_vault_option extra picks the recovery dialog, and otherwise the stored
		// path is verified.
		if (showWizard) {
			showSettingsWizard();
		} else {
			if ((getIntent() != null)
					&& (getIntent().getStringExtra("change_vault_option") != null)) {
				if (getIntent().getStringExtra("change_vault_option").equals(WIZARD)) {
					showDialog(DIALOG_SET_VAULT_PATH);
				} else if (getIntent().getStringExtra("change_vault_option").equals(SET_PATH)) {
					showDialog(DIALOG_SET_SV_PATH);
				} else {
					showDialog(DIALOG_SCAN_OPTIONS);
				} 
			} else {
				verifyVaultPath();
			}
		}		
		
		// These flags are reset after any dialog above is shown, so a dialog created during this
		// call still sees their previous values.
		backButtonDisabled = false;
		dontDismissDialog = false;
		close = true;
		useTempVP = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the field and hiding the forgot-password link gives a returning user an empty
		// login form.
		passField.setText("");
		if (mTextView != null) {
			if (mTextView.isShown()) {
				mTextView.setVisibility(View.GONE);
			}
		}	
		
		// A dialog stays up only while dontDismissDialog is set, which the browse actions do
		// before opening the file picker.
		if (dialog != null) {
            if (dialog.isShowing() && !dontDismissDialog) {
                dialog.dismiss();
            }
        }
				
		// With close still true, the activity ends whenever it stops, so the login screen does not
		// stay in the back stack. The browse actions clear close so the picker result can come
		// back here.
		if (!this.isFinishing()) {
		    if (close) {
		        finish();
		    }
		}		
	}
	
	private void verifyVaultPath() {
		// A path counts as valid only when its SuperVault folder exists; the lock file itself is
		// checked later by passwordMatch.
		if ((vaultPath == null) || (vaultPath.equals("") ||
				(!(new File(vaultPath + APP_MAIN_FOLDER)).exists()))) {
			showDialog(DIALOG_WRONG_VAULT_PATH);
		}
	}
	
	private void showSettingsWizard() {
	    showDialog(DIALOG_SET_VAULT_PATH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 10 comes from the wizard's Browse button, request 19 from the set-path dialog's
		// browse option.
		if ((resultCode == RESULT_OK) && (requestCode == 10)) {

			String path = data.getStringExtra("setUnhideFolder");

			if (!path.equalsIgnoreCase(NO_SET_FOLDER)) {
				// vaultPath is emptied first, so the result is just the picked path with doubled
				// slashes collapsed; for example "/sdcard//Docs" becomes "/sdcard/Docs".
				this.vaultPath = "";
				this.vaultPath = vaultPath + path;
				this.vaultPath = this.vaultPath.replaceAll("//", "/");
				mEditText.setText(vaultPath);
			}
		} else if ((resultCode == RESULT_OK) && (requestCode == 19)) {

			String path = data.getStringExtra("setUnhideFolder");

			if (!path.equalsIgnoreCase(NO_SET_FOLDER)) {
				// The cast relies on the current dialog being the set-path MyCustomAlertDialog
				// that launched the picker.
				path = path.replaceAll("//", "/");
				((MyCustomAlertDialog) dialog).setDialogEditText(path);
			}
		}
	}

	/**
	 * Builds the vault tree under vpath/SuperVault, creating only folders that are missing. Each
	 * content folder that lists empty gets a key file from Utils.generateDirectoryKeyFile, keyed
	 * with "ok" plus the password. Image, Video, Other and Contacts get the key inside a Default
	 * subfolder; Messages, Notes and Apps get it directly. Thumbnail folders only receive an empty
	 * Default subfolder. The first status other than SAFE returns false, stays in created, and
	 * leaves earlier folders in place. For vpath "/sdcard", the first key goes under
	 * "/sdcard/SuperVault/Image/Default".
	 */
	private boolean createAppFolders(String vpath, String password)
			throws NoSuchAlgorithmException, IOException {
		
		String path = vpath + APP_MAIN_FOLDER;
		String pass = "ok" + password;
		
		File dir = new File(path);
		// Create folder if not exists.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		path = path + APP_CACHE_FOLDER;
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		path = vpath + APP_MAIN_FOLDER + APP_IMAGE_FOLDER;
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// A null list means the path could not be listed as a folder, and that case gets a key
		// file too. Folders that already have entries are left as they are, which lets an existing
		// vault be reused.
		if ((dir.list() == null) || (dir.list().length == 0)) {
			// Create a key file for folder.
			path = path + APP_DEFAULT_FOLDER;
			created = Utils.generateDirectoryKeyFile(path, ctx, pass, 0);
			if (!created.equals(SAFE)) {
				return false;
			}
		}

		path = vpath + APP_MAIN_FOLDER + APP_IMAGE_TH_FOLDER;
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if ((dir.list() == null) || (dir.list().length == 0)) {
			path = path + APP_DEFAULT_FOLDER;
			dir = new File(path);
			dir.mkdirs();
		}

		path = vpath + APP_MAIN_FOLDER + APP_VIDEO_FOLDER;
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if ((dir.list() == null) || (dir.list().length == 0)) {
			// Create a key file for folder.
			path = path + APP_DEFAULT_FOLDER;
			created = Utils.generateDirectoryKeyFile(path, ctx, pass, 0);
			if (!created.equals(SAFE)) {
				return false;
			}
		}

		path = vpath + APP_MAIN_FOLDER + APP_VIDEO_TH_FOLDER;
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if ((dir.list() == null) || (dir.list().length == 0)) {
			path = path + APP_DEFAULT_FOLDER;
			dir = new File(path);
			dir.mkdirs();
		}

		path = vpath + APP_MAIN_FOLDER + APP_OTHER_FOLDER;
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if ((dir.list() == null) || (dir.list().length == 0)) {
			// Create a key file for folder.
			path = path + APP_DEFAULT_FOLDER;
			created = Utils.generateDirectoryKeyFile(path, ctx, pass, 0);
			if (!created.equals(SAFE)) {
				return false;
			}
		}
		
		path = vpath + APP_MAIN_FOLDER + APP_CONTACTS_FOLDER;
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if ((dir.list() == null) || (dir.list().length == 0)) {
			// Create a key file for folder.
			path = path + APP_DEFAULT_FOLDER;
			created = Utils.generateDirectoryKeyFile(path, ctx, pass, 0);
			if (!created.equals(SAFE)) {
				return false;
			}
		}
		
		path = vpath + APP_MAIN_FOLDER + APP_MESSAGES_FOLDER;
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Unlike the media folders, the key file here is generated in the Messages folder itself
		// rather than in a Default subfolder.
		if ((dir.list() == null) || (dir.list().length == 0)) {
			// Create a key file for folder.
			created = Utils.generateDirectoryKeyFile(path, ctx, pass, 0);
			if (!created.equals(SAFE)) {
				return false;
			}
		}		
		
		path = vpath + APP_MAIN_FOLDER + APP_NOTES_FOLDER;
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if ((dir.list() == null) || (dir.list().length == 0)) {
			// Create a key file for folder.
			created = Utils.generateDirectoryKeyFile(path, ctx, pass, 0);
			if (!created.equals(SAFE)) {
				return false;
			}
		}
		
		path = vpath + APP_MAIN_FOLDER + APP_CONTACTS_IMAGE_FOLDER;		
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		if ((dir.list() == null) || (dir.list().length == 0)) {
			path = path + APP_DEFAULT_FOLDER;
			dir = new File(path);
			dir.mkdirs();
		}		
		
		path = vpath + APP_MAIN_FOLDER + APP_PROTECTED_APPS_FOLDER;
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if ((dir.list() == null) || (dir.list().length == 0)) {
			// Create a key file for folder.
			created = Utils.generateDirectoryKeyFile(path, ctx, pass, 0);
			if (!created.equals(SAFE)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each case stores its dialog in the dialog field and returns it. The Activity caches it
		// by id until removeDialog is called, which is why every wizard step removes itself before
		// showing the next.
		switch (id) {
		case DIALOG_CORRUPTED_VAULT_DETECTED:
			
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_corrupted_vault);
			dialog.setCancelable(false);
			
			final Button mButtonOkCorrupted = (Button) dialog
					.findViewById(R.id.corrupted_vault_ok_button);


			final RadioButton mRadioButtonCorruptedContinue = (RadioButton) dialog
					.findViewById(R.id.corrupted_vault_radio_continue);
			final RadioButton mRadioButtonCorruptedBack = (RadioButton) dialog
					.findViewById(R.id.corrupted_vault_radio_back);
		
			
			// The two radio buttons clear each other by hand, so at most one stays checked. OK
			// with neither checked takes the back branch.
			mRadioButtonCorruptedContinue
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							if (isChecked) {
								mRadioButtonCorruptedBack.setChecked(false);
							}
						}
					});
			
			mRadioButtonCorruptedBack
			.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					if (isChecked) {
						mRadioButtonCorruptedContinue.setChecked(false);
					}
				}
			});
			
			mButtonOkCorrupted.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					

					// Continuing disables the password step's Back button, because rebuilding the
					// password dialog after removeDialog reads backButtonDisabled.
					if (mRadioButtonCorruptedContinue.isChecked()) {
						backButtonDisabled = true;
						removeDialog(DIALOG_CORRUPTED_VAULT_DETECTED);
						showDialog(DIALOG_SET_PASSWORD);						
					} else {
						removeDialog(DIALOG_CORRUPTED_VAULT_DETECTED);
						showDialog(DIALOG_SET_VAULT_PATH);
					}
					
				}
			});
			
			
			break;

		case DIALOG_SET_PASSWORD:

			dialog = new Dialog(this);
			dialog.setTitle("1 -> 2 -> 3");
			dialog.setContentView(R.layout.dialog_select_password);
			dialog.setCancelable(false);
			
			final Button mButtonSetBack = (Button) dialog
					.findViewById(R.id.button_back_set_password);
			final Button mButtonSetNext = (Button) dialog
					.findViewById(R.id.button_next_set_password);
			
			passSetField = (EditText) dialog
					.findViewById(R.id.select_password_field);
			
			passAgainSetField = (EditText) dialog
					.findViewById(R.id.select_password_again_field);
			
			// onResume clears backButtonDisabled, so Back is disabled only when the password step
			// follows the corrupted-vault dialog within the same resume.
			if (backButtonDisabled) {
				mButtonSetBack.setEnabled(false);
			} 
			
			mButtonSetBack.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_SET_PASSWORD);
					showDialog(DIALOG_SET_VAULT_PATH);
					
				}
			});
			
			mButtonSetNext.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// When a vault with a readable password exists at the chosen location, the
					// user must type that same password instead of choosing a new one; otherwise
					// setPassword validates a new one. The status "pass_wrong" falls through to
					// the generic toast.
					if ((oldVaultAtThisLocation) && (oldVaultPassword != null)) {
						String res = verifyOldPasswrdMatch(passSetField, passAgainSetField);
								if(res.equals("pass_ok")) {
							removeDialog(DIALOG_SET_PASSWORD);
							showDialog(DIALOG_SET_RECOVERY_DATA);
						} else {
							if(res.equals("wrong_passwords")) {
								Toast.makeText(Vault.this,
										R.string.wrong_passwords_toast_message,
										Toast.LENGTH_SHORT).show();
							} else if(res.equals("incorrect_pass")) {
								Toast.makeText(
										Vault.this,
										R.string.password_incorrect_toast_message,
										Toast.LENGTH_SHORT).show();
							} else if(res.equals("pass_space")) {
								Toast.makeText(Vault.this,
										R.string.pass_spaces_toast_message,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(Vault.this,
								"Wrong Password",
								Toast.LENGTH_SHORT).show();
							}
							// Every failed check empties both fields and refocuses the first.
							passSetField.setText("");
							passAgainSetField.setText("");
							passSetField.requestFocus();
						}
					} else {
						setPassword(passSetField, passAgainSetField);
					}
				}
			});
			
			break;
		
		case DIALOG_WARNING_OLD_VAULT_DETECTED:
			
			// Shown when a vault folder was found but its password could not be read. Continuing
			// leads to the password step with oldVaultPassword null, so a new password is chosen.
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.warning_set_pass_old_vault);
			dialog.setCancelable(false);
			
			final Button mButtonOkWarningOldSv = (Button) dialog.findViewById(R.id.set_pass_old_sv_ok_button);
			final RadioButton mRadioButtonContinue = (RadioButton) dialog.findViewById(R.id.warning_radio_continue);
			final RadioButton mRadioButtonBack = (RadioButton) dialog.findViewById(R.id.warning_radio_back);
			
			mRadioButtonContinue
			.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					if (isChecked) {
						mRadioButtonBack.setChecked(false);
					}
				}
			});
			
			mRadioButtonBack
			.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					if (isChecked) {
						mRadioButtonContinue.setChecked(false);
					}
				}
			});
			
			mButtonOkWarningOldSv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (mRadioButtonContinue.isChecked()) {
						removeDialog(DIALOG_WARNING_OLD_VAULT_DETECTED);
						showDialog(DIALOG_SET_PASSWORD);						
					} else {
						removeDialog(DIALOG_WARNING_OLD_VAULT_DETECTED);
						showDialog(DIALOG_SET_VAULT_PATH);
					}
				}
			});
		
			break;
		case DIALOG_FORGOT_PASSWORD:

			// The recovery email is cached in Utils and read from the database only the first
			// time.
			if (Utils.userEmail == null) {
				mDbh = new DatabaseHelper(this);
				Utils.userEmail = mDbh.getDBUserEmail();
				mDbh.close();
			}
			final String password;
			try {
				// getUserPassword strips the "ok" prefix from the stored password, so the message
				// carries only what the user typed.
				password = getUserPassword();
			} catch (NoSuchAlgorithmException e) {
				throw Utils.catchEx(e);
			} catch (IOException e) {
				throw Utils.catchEx(e);
			} 
			final String emailAddressTo = Utils.userEmail;
			String mEmailMessage = "Thank you for using SuperVault app. \n\n   Your password is: \"" + password + "\"";
			final String emailMessage = mEmailMessage;
			LayoutInflater factoryForgot = LayoutInflater.from(this);
			View textEntryViewForgot = factoryForgot.inflate(
					R.layout.alert_dialog_recovery_password, null);

			TextView mTextViewForgot = (TextView) textEntryViewForgot
					.findViewById(R.id.recovery_email_text);
			TextView mTxtViewForgot = (TextView) textEntryViewForgot
					.findViewById(R.id.recovery_email_not_valid);
			EditText mEditTextForgot = (EditText) textEntryViewForgot
					.findViewById(R.id.recovery_email_field);

			mEditTextForgot.setVisibility(View.GONE);
			mTxtViewForgot.setVisibility(View.VISIBLE);
			mTxtViewForgot.setText(R.string.send_password_text);
			mTxtViewForgot.setTextColor(Color.WHITE);
			mTextViewForgot.setTextColor(Color.WHITE);
			mTextViewForgot.setText(R.string.see_hint_text);

			AlertDialog alertForgot = new AlertDialog.Builder(this)
					.setTitle("What Next?").setView(textEntryViewForgot).setCancelable(false)
					.setPositiveButton("See Hint",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									
									showDialog(DIALOG_PASSWORD_HINT);
									removeDialog(DIALOG_FORGOT_PASSWORD);
								}
							}).setNegativeButton("Send Password",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											
											  // "Email address not set" is the value stored by the
											  // Skip button, so a vault set up without an email
											  // shows DIALOG_EMAIL_ADDRESS_NOT_SET instead of
											  // sending. Without an active connection, the
											  // internet dialog is shown. The send itself happens
											  // inside this click handler.
											  if (!emailAddressTo.equalsIgnoreCase("Email address not set")) {
											
												if (Utils.activeInternetConnection(ctx)) {
												Toast.makeText(Vault.this, "Sending Request", Toast.LENGTH_SHORT).show();	
												try { 
													   GmailSender sender = new GmailSender(EMAIL_ADDRESS_FROM, EMAIL_ADDRESS_PASSWORD); 
													   sender.sendMail("SuperVault - Password Recovery",   
													   emailMessage,   
													    EMAIL_ADDRESS_FROM,
													    emailAddressTo);   
													  } catch (AddressException e) {
														  // Address errors get a specific toast; any other
														  // messaging failure shows "Sending failed".
														  Toast.makeText(Vault.this, R.string.address_exception_illegal_address, Toast.LENGTH_LONG).show();
													  } catch (MessagingException me) {
														  Toast.makeText(Vault.this, "Sending failed", Toast.LENGTH_LONG).show();
													  }
											
											} else {
												showDialog(DIALOG_INTERNET_CONNECTION);
											}
										} else {
											showDialog(DIALOG_EMAIL_ADDRESS_NOT_SET);
										}
											// The dialog is removed after every choice, so the
											// next forgot-password request rebuilds it with fresh
											// email and password values.
											removeDialog(DIALOG_FORGOT_PASSWORD);
										}
									}).create();
			dialog = alertForgot;
			break;

		case DIALOG_PASSWORD_HINT:

			dialog = new Dialog(this);
			dialog.setTitle("Password Hint");
			dialog.setContentView(R.layout.dialog_password_hint);
			dialog.setCancelable(false);

			final Button btnOkHint = (Button) dialog
					.findViewById(R.id.button_password_hint_ok);
			final Button btnCancelHint = (Button) dialog
					.findViewById(R.id.button_password_hint_cancel);

			final TextView mTextViewPassHint = (TextView) dialog
					.findViewById(R.id.password_hint_text);
			final TextView mTxtViewPassHint = (TextView) dialog
					.findViewById(R.id.password_hint_pass_tag);
			final EditText mEditTextPassHint = (EditText) dialog
					.findViewById(R.id.password_hint_pass_field);

			// The hint is also cached in Utils. The literal "Password hint not set" is what the
			// recovery step stores for an empty or skipped hint.
			if (Utils.passHint == null) {
				mDbh = new DatabaseHelper(this);
				Utils.passHint = mDbh.getDBPassHint();
				mDbh.close();
			}
			// Without a hint, only the OK button remains and it just closes the dialog; with one,
			// the dialog doubles as a login form.
			if (Utils.passHint.equalsIgnoreCase("Password hint not set")) {

				mEditTextPassHint.setVisibility(View.GONE);
				mTxtViewPassHint.setVisibility(View.GONE);
				btnCancelHint.setVisibility(View.GONE);
				mTextViewPassHint.setText(R.string.no_hint_set);
				
				hintSet = false;
				
			} else {
				btnCancelHint.setVisibility(View.VISIBLE);
				mTxtViewPassHint.setVisibility(View.VISIBLE);
				mTextViewPassHint.setText("Your password hint is: \n    \"" + Utils.passHint + "\"");
				
				hintSet = true;
			}

			btnOkHint.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// hintSet is a field written when this dialog is built, so it reflects the
					// hint of the latest build.
					if (hintSet) {
						try {
							verifyPasswordHintDialog(mEditTextPassHint
									.getText().toString());
						} catch (NoSuchAlgorithmException e) {
							throw Utils.catchEx(e);
						} catch (IOException e) {
							throw Utils.catchEx(e);
						} 
					} else {
						removeDialog(DIALOG_PASSWORD_HINT);
					}
				}
			});

			btnCancelHint.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_PASSWORD_HINT);

				}
			});

			break;

		case DIALOG_INTERNET_CONNECTION:
			
			AlertDialog alertInternet = new AlertDialog.Builder(this)
			.setTitle("Internet Connection")
			.setIcon(R.drawable.ic_alert_dialog)
			.setMessage(R.string.internet_connection)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
			})
			.create();
			
			dialog = alertInternet;
			break;
			
		case DIALOG_OLD_VAULT_DETECTED:
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.old_super_vault_detected);
			dialog.setCancelable(false);
			
			Button mButtonBackOldSv = (Button) dialog.findViewById(R.id.old_sv_detection_back_button);
			Button mButtonNextOldSv = (Button) dialog.findViewById(R.id.old_sv_detection_next_button);
			
			
			mButtonBackOldSv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					removeDialog(DIALOG_OLD_VAULT_DETECTED);
					showDialog(DIALOG_SET_VAULT_PATH);					
				}
			});
			
			mButtonNextOldSv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					// Without a readable old password the user is warned first; with one, the
					// password step asks for that password.
					if (oldVaultPassword == null) {
						removeDialog(DIALOG_OLD_VAULT_DETECTED);
						showDialog(DIALOG_WARNING_OLD_VAULT_DETECTED);
					} else {
						removeDialog(DIALOG_OLD_VAULT_DETECTED);
						showDialog(DIALOG_SET_PASSWORD);
					}					
				}
			});
			
			break;

		case DIALOG_SET_VAULT_PATH:
			dialog = new Dialog(this);
			dialog.setTitle("1 -> 2 -> 3");
			dialog.setContentView(R.layout.dialog_set_vault_path);
			dialog.setCancelable(false);

			mEditText = (EditText) dialog
					.findViewById(R.id.edit_text_select_vault_path);
			final Button mButtonBrowse = (Button) dialog
					.findViewById(R.id.button_browse_select_vault_path);
			final Button mButtonBack = (Button) dialog.findViewById(R.id.button_back_select_vault_path);
			final Button mButtonNext = (Button) dialog.findViewById(R.id.button_next_select_vault_path);
			mProgressBar = (ProgressBar) dialog.findViewById(R.id.set_vault_path_progress_bar);			

			// useTempVP is consumed here, so the typed path that had no vault is prefilled only
			// once; otherwise the current vaultPath is shown.
			if (useTempVP) {
				mEditText.setText(tempVaultPath);
				useTempVP = false;
			} else {
				mEditText.setText(vaultPath);
			}
			
			// Back is always hidden on the first wizard step.
			mButtonBack.setVisibility(View.GONE);
			
			mButtonBrowse.setEnabled(true);
			mButtonNext.setEnabled(true);

			mButtonBrowse.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Without these flags, launching the picker would trigger onStop to dismiss
					// this dialog and finish the activity before the result arrives.
					dontDismissDialog = true;
					close = false;

					String root = Environment.getExternalStorageDirectory()
							.toString();					
					
					Intent intent = new Intent(Vault.this, FileManager.class);
					intent.putExtra("openAt", root);
					intent.putExtra("folderFor", "unhide");
					Vault.this.startActivityForResult(intent, 10);					
				}
			});
			
			mButtonNext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// vaultPath takes the typed text before validation, and VerifyLocation may
					// trim it further.
					vaultPath = mEditText.getText().toString();

					// validPath creates the folder when missing, so Next accepts any path that
					// exists or can be made. oldVaultAtThisLocation is cleared before each check,
					// so onPostExecute sees only this run's result.
					if (validPath(vaultPath)) {
						
						oldVaultAtThisLocation = false;

						new VerifyLocation().execute(vaultPath);
					
					} else {
						Toast.makeText(ctx, "Invalid path", Toast.LENGTH_SHORT).show();
					}									
				}
			});
			
			break;

		case DIALOG_SET_RECOVERY_DATA:

			dialog = new Dialog(this);
			dialog.setTitle("1 -> 2 -> 3 ");
			dialog.setContentView(R.layout.dialog_set_recovery_data);
			dialog.setCancelable(false);

			final TextView mTextViewDialog = (TextView) dialog
					.findViewById(R.id.recovery_data_email_not_valid);
			final EditText mEditTextEmail = (EditText) dialog
					.findViewById(R.id.set_email_address_field);
			final EditText mEditTextHint = (EditText) dialog
					.findViewById(R.id.set_password_hint_field);
			final Button mButtonFinish = (Button) dialog
					.findViewById(R.id.button_finish_set_recovery_data);
			final Button mButtonSkip = (Button) dialog
					.findViewById(R.id.button_skip_set_recovery_data);
			final Button mButtonBackRec = (Button) dialog
					.findViewById(R.id.button_back_set_recovery_data);

			mButtonFinish.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					String emailAddress = mEditTextEmail.getText().toString();
					String hintPassword = mEditTextHint.getText().toString();

					// An invalid email clears the field and reveals the error text without leaving
					// the step.
					if (validEmail(emailAddress)) {
						// An empty hint is stored as the sentinel text that the hint dialog checks
						// for.
						if (hintPassword == null || hintPassword.length() < 1) {
							hintPassword = "Password hint not set";
						}
						
						try {
							
							if (Utils.getSDCardState()) {

								// The folders and key files are built first, then the lock file,
								// then the database row and preference. A failure before the
								// database write leaves showWizard true, so the wizard runs again
								// on the next start.
								if (createAppFolders(vaultPath, userPassword)) {
								
									setPasswordFile();
									
									mDbh = new DatabaseHelper(Vault.this);
									
									// insert user Data in database
									mDbh.saveDBData(emailAddress, hintPassword, vaultPath, "complete");
									
									mDbh.close();
									
									SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME,
											Context.MODE_PRIVATE);
									// Clearing showWizard makes onResume skip the wizard on later
									// starts; commit writes it before Home is opened.
									SharedPreferences.Editor editor = settings.edit();
						        	// Set showWizard to false
									editor.putBoolean("showWizard", false);
									// Apply the edits!
									editor.commit();
							    	
									removeDialog(DIALOG_SET_RECOVERY_DATA);
									
									Intent intent = new Intent(Vault.this, Home.class);
									// CLEAR_TOP removes activities above an existing Home, and
									// finish then closes the setup screen.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								} else {
									// created holds the status of the failing key file. NOT_SAFE
									// gets its own message, and any other failure is reported as
									// missing storage; both end the activity.
									if (created.equals(NOT_SAFE)) {
										Toast.makeText(Vault.this,
												R.string.SetupNotSafe,
												Toast.LENGTH_LONG).show();
										finish();
									} else {
										Toast.makeText(Vault.this,
												R.string.SDmissingSetup,
												Toast.LENGTH_LONG).show();
										finish();
									}
								}
							} else {
								Toast.makeText(Vault.this,
										R.string.SDmissingSetup,
										Toast.LENGTH_LONG).show();
								finish();
							}
						} catch (NoSuchAlgorithmException e) {
							throw Utils.catchEx(e);
						} catch (IOException e) {
							throw Utils.catchEx(e);
						}
					} else {
						mEditTextEmail.setText("");
						mTextViewDialog.setVisibility(View.VISIBLE);
					}
				}
			});

			mButtonSkip.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Skip stores the same sentinel strings that the forgot-password and hint
					// dialogs test for, then follows the same creation steps as Finish.
					String emailAddress = "Email address not set";						 
					String hintPassword = "Password hint not set";
					
					try {
						
						if (Utils.getSDCardState()) {

							if (createAppFolders(vaultPath, userPassword)) {
							
								setPasswordFile();
								
								mDbh = new DatabaseHelper(Vault.this);
								
								// insert user Data in database
								mDbh.saveDBData(emailAddress, hintPassword, vaultPath, "complete");
								
								mDbh.close();
								
								SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME,
										Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
					        	// Set showWizard to false
								editor.putBoolean("showWizard", false);
								// Apply the edits!
								editor.commit();
						    	
								removeDialog(DIALOG_SET_RECOVERY_DATA);
								
								Intent intent = new Intent(Vault.this, Home.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							} else {
								if (created.equals(NOT_SAFE)) {
									Toast.makeText(Vault.this,
											R.string.SetupNotSafe,
											Toast.LENGTH_LONG).show();
									finish();
								} else {
									Toast.makeText(Vault.this,
											R.string.SDmissingSetup,
											Toast.LENGTH_LONG).show();
									finish();
								}
							}
						} else {
							Toast.makeText(Vault.this,
									R.string.SDmissingSetup, Toast.LENGTH_LONG)
									.show();
							finish();
						}
					} catch (NoSuchAlgorithmException e) {
						throw Utils.catchEx(e);
					} catch (IOException e) {
						throw Utils.catchEx(e);
					}
				}
			});

			mButtonBackRec.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back rebuilds the password step, so the passwords must be typed again.
					removeDialog(DIALOG_SET_RECOVERY_DATA);
					showDialog(DIALOG_SET_PASSWORD);				
				}
			});

			break;

		case DIALOG_EMAIL_ADDRESS_NOT_SET:

			AlertDialog alertEmail = new AlertDialog.Builder(this)
			.setTitle("Email address not set")
			.setCancelable(false)
			.setMessage(R.string.email_address_not_set)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
			})
			.create();
			
			dialog = alertEmail;
			break;
			
		case DIALOG_WRONG_VAULT_PATH:
			// The title and summary map is rebuilt on each creation, so it follows the current
			// resource strings.
			configureWPListItems();
			
			dialog = new MyCustomAlertDialog(this, wpListItems, new DialogWPCustomListener(), "wrong");
			
			break;
		case DIALOG_SET_SV_PATH:
			
			dialog = new MyCustomAlertDialog(this, new DialogSVCustomListener());
			
			break;
		case DIALOG_NO_VAULT_AT_PATH:
			
			dialog = new MyCustomAlertDialog(this, noVaultAtPath, new DialogNVPCustomListener());
					
			break;
		case DIALOG_SCAN_OPTIONS:
			
			dialog = new MyCustomAlertDialog("scan", this, new DialogSOCustomListener());
			
			break;
		case DIALOG_SCAN_RESULTS:
			
			dialog = new MyCustomAlertDialog(this, scanResults, new DialogSRCustomListener());
			
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// showDialog reuses a cached dialog, so the message built by verifySuperVaultSettedPath is
		// set again each time it is shown. The cast relies on this dialog being an AlertDialog.
		if (id == DIALOG_NO_VAULT_AT_PATH) {
			AlertDialog alrt = (AlertDialog) dialog;
			alrt.setMessage(noVaultAtPath);
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Returns true when the path exists or mkdirs creates it; a path that cannot be created gives
	 * false. A path that exists as a plain file also returns true.
	 */
	private boolean validPath(String path) {
		boolean folderExist = false;
		File f = new File(path);
		if (f.exists()) {
			folderExist = true;
		} else {
			folderExist = f.mkdirs();
		}
		return folderExist;
	}

	/**
	 * Writes the encrypted "lock.vsec" file which is used in password
	 * checks.
	 */
	private void setPasswordFile() throws NoSuchAlgorithmException, IOException {

		// Any existing lock file is deleted first, so setting up over an old vault replaces its
		// password.
		String passPath = vaultPath + APP_MAIN_FOLDER;
		String passFile = passPath + APP_LOCK_FILE;

		File folder = new File(passPath);
		if (!folder.exists()) {
			folder.mkdirs();
		} else {
			File file = new File(passFile);
			file.delete();
		}
		
		// The "ok" prefix is stored with the password; passwordMatch and getOldVaultPassword test
		// for it to tell a correct decryption from a wrong key.
		byte[] cleartext = (("ok" + userPassword).getBytes("UTF-8"));

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		
		// The readers pick the key by file length: even lengths are decrypted with the device id,
		// odd ones with IMEI plus ADD_CHAR. The two encrypt calls must therefore keep producing
		// those parities.
		if (imei != null) {
			
			EncryptFile.encrypt(imei, cleartext, passFile);
			
		} else {
			// No device id available, use the fixed key with the extra char.
			EncryptFile.encrypt(IMEI, cleartext, passFile, ADD_CHAR);
			
		}
	}

	/**
	 * Match password's.
	 */
	public void setPassword(EditText pass1Field, EditText pass2Field) {

		// Checks run in order: mismatch, then the letters-and-digits pattern, then spaces. An
		// empty entry fails the pattern because "+" needs at least one character. For example,
		// "abc 1" typed twice fails the pattern and keeps the fields. Only an accepted password is
		// stored and moves the wizard to the recovery step.
		String pass1 = pass1Field.getText().toString();
		String pass2 = pass2Field.getText().toString();

		if (!pass1.equals(pass2)) {
			pass1Field.setText("");
			pass2Field.setText("");
			Toast.makeText(this, R.string.wrong_passwords_toast_message,
					Toast.LENGTH_SHORT).show();
			pass1Field.requestFocus();
		} else if ((!pass1.matches("[a-zA-Z0-9]+")) || pass1.startsWith(" ")) {
			Toast.makeText(this, R.string.password_incorrect_toast_message,
					Toast.LENGTH_SHORT).show();
		} else if (pass1.contains(" ")) {

			pass1Field.setText("");
			pass2Field.setText("");
			Toast.makeText(this, R.string.pass_spaces_toast_message,
					Toast.LENGTH_SHORT).show();
			pass1Field.requestFocus();

		} else {
				userPassword = pass1;
								
                removeDialog(DIALOG_SET_PASSWORD);		
                showDialog(DIALOG_SET_RECOVERY_DATA);
		}
	}
	
	/**
	 * Returns "pass_ok", "wrong_passwords", "pass_space", "incorrect_pass" or "pass_wrong", and
	 * needs oldVaultPassword to be non-null. Bytes of "ok" plus the typed text are compared one by
	 * one. With stored bytes "okabc", typing "abc" matches, while "abcd" gives six bytes against
	 * five and fails on length. Only a match stores the password in userPassword.
	 */
	private String verifyOldPasswrdMatch(EditText passF1, EditText passF2) {
		String match = "pass_ok";
		String passN1 = passF1.getText().toString();
		String passN2 = passF2.getText().toString();
		if (!passN1.equals(passN2)) {
			match = "wrong_passwords";
		} else if (passN1.contains(" ")) {
			match = "pass_space";
		} else if (!passN1.matches("[a-zA-Z0-9]+")) {
			match = "incorrect_pass";
		}else {
			byte[] passNByte = ("ok" + passN1).getBytes();
			if (passNByte.length == oldVaultPassword.length) {
				for (int i = 0; i < passNByte.length; i++) {
					if (passNByte[i] != oldVaultPassword[i]) {
						return "pass_wrong";
					}
				}
				// Save password	
				if(match.equals("pass_ok")) {
					userPassword = passN1;
				}
			} else {
				match = "pass_wrong";
			}
		}
		return match;
	}

	public void userLogin() throws NoSuchAlgorithmException, IOException {

		String password = passField.getText().toString();

		// A password with a space is rejected before the lock file is read.
		if (password.contains(" ")) {

			Toast.makeText(this, R.string.pass_spaces_toast_message,
					Toast.LENGTH_SHORT).show();
			passField.setText("");

		} else {

			String passCheck = passwordMatch(password);

			if (passCheck.equalsIgnoreCase("passMatch")) {

				// The MD5 of "ok" plus the password is kept in Utils for other screens.
				Utils.md5UserPass = Utils.md5("ok" + password);

				passField.setText("");
				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(passField.getWindowToken(), 0);

				// Only the Home branch finishes explicitly. The other two rely on onStop, which
				// finishes the activity once it is hidden while close is true.
				if ((intentAction != null) && (intentAction.equals(LOCK_SETTINGS))) {
					Intent intent = new Intent(this, SvFragmentTabs.class);
					intent.setAction(LOCK_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
				} else if ((intentAction != null) && (intentAction.equals(SMS_SETTINGS))) {
					Intent intent = new Intent(this, SvMessagesBoard.class);
					intent.setAction(SMS_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, Home.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			} else if (passCheck.equalsIgnoreCase("passDontMatch")) {
				// A wrong password reveals the forgot-password link, which onStop hides again.
				Toast.makeText(this, R.string.incorrect_pass_toast_message,
						Toast.LENGTH_SHORT).show();
				passField.setText("");
				mTextView.setVisibility(View.VISIBLE);
			} else if (passCheck.equalsIgnoreCase("vaultMissing")) {
				// lockFileMissing and imei_changed both lead to the corrupted-vault dialog, where
				// the user may set a new password. "canNotGetPassword" falls through to the
				// wizard.
				showDialog(DIALOG_WRONG_VAULT_PATH);
      		} else if (passCheck.equals("imei_changed") || passCheck.equals("lockFileMissing")) {
    				showDialog(DIALOG_CORRUPTED_VAULT_DETECTED);
			} else {
				showSettingsWizard();
			}
		}
	}

	/**
	 * Checks the given password against the vault's lock file and returns
	 * a status string.
	 */
	private String passwordMatch(String passw) throws NoSuchAlgorithmException, IOException {
		
		String passMatch;
		// A blank path is reloaded from the database and cached in Utils as well.
		if ((vaultPath == null) || (vaultPath.length() < 1)) {
			mDbh = new DatabaseHelper(this);
			Utils.vaultPath = mDbh.getDBVaultPath();
			mDbh.close();
			vaultPath = Utils.vaultPath;
		}
		String file = "lock.vsec";

		// Possible results are vaultMissing, lockFileMissing, imei_changed, canNotGetPassword,
		// passMatch and passDontMatch.
		String directory = vaultPath + APP_MAIN_FOLDER;
		String passFile = vaultPath + APP_MAIN_FOLDER + APP_LOCK_FILE;

		File upFile = new File(directory);
		if (!upFile.exists()) {
			passMatch = "vaultMissing";
			return passMatch;
		}
		
		File pFile = new File(passFile);
		if (!pFile.exists()) {
			passMatch = "lockFileMissing";
			return passMatch;
		}

		byte[] result;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		// Length parity selects the key, matching setPasswordFile: even uses the current device
		// id, odd uses the fixed key with ADD_CHAR. Any exception during decryption is reported as
		// imei_changed.
		if ((new File(passFile)).length() % 2 == 0) {
			try {
				result = EncryptFile.decryptVerification(imei, directory, file);
			} catch (Exception e) {
				e.printStackTrace();
				return "imei_changed";
			}
		} else {
			try {
				result = EncryptFile.decryptVerification(IMEI, directory, file, ADD_CHAR);
			} catch (Exception e) {
				e.printStackTrace();
				return "imei_changed";
			}
		}

		if (result == null) {
			return "canNotGetPassword";
		}		
		String res = new String(result, "UTF-8");		
		// The first two characters must be "ok", compared ignoring case, or the result counts as
		// imei_changed; the rest must equal the typed password exactly. For example, decrypted
		// "okSecret1" with typed "Secret1" gives passMatch.
		if (res.substring(0,2).equalsIgnoreCase("ok")) {
			if (res.substring(2).equals(passw)) {
				passMatch = "passMatch";
			} else {
				passMatch = "passDontMatch";
			}
		} else {			
			return "imei_changed";
		}

		return passMatch;
	}

	private void verifyPasswordHintDialog(String password) throws NoSuchAlgorithmException, IOException {
		
		// Uses the same input rules as setPassword, then the same lock file check as login. Unlike
		// userLogin, every successful route finishes here, and the lock-settings route uses
		// CLEAR_TOP instead of single-top.
		if ((!password.matches("[a-zA-Z0-9]+")) || password.startsWith(" ")) {
			Toast.makeText(this, R.string.password_incorrect_toast_message,
					Toast.LENGTH_SHORT).show();
		} else if (password.contains(" ")) {
			Toast.makeText(this, R.string.pass_spaces_toast_message,
					Toast.LENGTH_SHORT).show();
			passField.setText("");
		} else {

			String passCheck = passwordMatch(password);

			if (passCheck.equalsIgnoreCase("passMatch")) {

				passField.setText("");

				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(passField.getWindowToken(), 0);
				removeDialog(DIALOG_PASSWORD_HINT);
				if ((intentAction != null) && (intentAction.equals(LOCK_SETTINGS))) {
					Intent intent = new Intent(this, SvFragmentTabs.class);
					intent.setAction(LOCK_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
				} else if ((intentAction != null) && (intentAction.equals(SMS_SETTINGS))) {
					Intent intent = new Intent(this, SvMessagesBoard.class);
					intent.setAction(SMS_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, Home.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}				
				finish();
			} else {
				// Any status other than passMatch, including a missing vault, shows the
				// incorrect-password toast.
				Toast.makeText(this, R.string.incorrect_pass_toast_message,
						Toast.LENGTH_SHORT).show();
				passField.setText("");
				mTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The address is uppercased, so the pattern only needs capital letters. The last label must be
	 * two to four letters, so a domain ending in a seven-letter label fails.
	 */
	private Boolean validEmail(String email) {
		Boolean validEmail = false;
		if (email.toUpperCase().matches(
				"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$")) {
			validEmail = true;
		}
		return validEmail;
	}

	/**
	 * Gets the stored password from Utils.getVaultPassword and strips its first two characters.
	 * For example, "okabc" gives "abc", and exactly "ok" gives an empty string, as does a null or
	 * empty result. Any other value of one or two characters is returned unchanged.
	 */
	private String getUserPassword() throws NoSuchAlgorithmException, IOException {

		byte[] pass = Utils.getVaultPassword(ctx);
		String password;
		
		if ((pass == null) || (pass.length == 0)) {
			password = "";
		} else {
			password = new String(pass, "utf-8");
		}
		
		if (password.length() > 2) {
			password = password.substring(2);
		} else if (password.equals("ok")) {
			password = "";
		}

		return password;
	}
	
	/**
	 * Reads the password of an existing SuperVault vault at the given path.
	 * Returns null if there is no lock file or it cannot be read.
	 */
	private byte[] getOldVaultPassword(String path) {
		byte[] pass = null;

		String passFile = path + APP_MAIN_FOLDER;
		String file = "lock.vsec";
		// Collapses a doubled slash, such as one produced by a path ending in "/".
		passFile = passFile.replace("//", "/");

		byte[] result = null;

		File pFile = new File(passFile, file);
		if (!pFile.exists()) {
			return pass; // Password file doesn't exist, no SuperVault at this
							// location.
		}
		
		long l = pFile.length();

		TelephonyManager telephonyManager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		// Same parity rule as passwordMatch. A failing decryption is only logged, leaving result
		// null, so the method returns null.
		if (l % 2 == 0) {
			try {
				result = EncryptFile.decryptVerification(imei, passFile, file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				result = EncryptFile.decryptVerification(IMEI, passFile, file, ADD_CHAR);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The returned bytes keep the "ok" prefix, which is why verifyOldPasswrdMatch compares
		// against "ok" plus the typed text.
		if (result != null) {
			boolean wrong = false;
			byte[] check = "ok".getBytes();
			for (int i = 0; i < check.length; i++) {
				if (check[i] != result[i]) {
					wrong = true;
					break;
				}
			}
			if (wrong) {
				return null;
			}
			pass = new byte[result.length];
			System.arraycopy(result, 0, pass, 0, result.length);
		}
		return pass;
	}
	
	/**
	 * A folder passes only if it lists at least four entries, including lock.vsec, Image, Video
	 * and Thumbnail. For example, a folder holding lock.vsec, Image, Video and Other fails for
	 * lacking Thumbnail. Missing or unlistable folders give false.
	 */
	private boolean verifySuperVaultChoosedPath (String path) {
		boolean validVault = true;
		ArrayList<String> fileList = new ArrayList<String>();
		
		String[] files = (new File (path)).list();
		// A vault folder must always have at least 4 entries
		if ((files == null) || (files.length < 4)) {
			 return validVault = false;
		}
		for (int i = 0; i < files.length; i++) {
			fileList.add(files[i]);
		}
		if (!fileList.contains("lock.vsec") || !(fileList.contains("Image")
				&& fileList.contains("Video") && fileList.contains("Thumbnail"))) {
			return validVault = false;
		}
		return validVault;
	}
	
	private void verifySuperVaultSettedPath (String path) {
		// A path that does not exist keeps the set-path dialog open and shows a toast.
		if (!(new File (path)).exists()) {
			Toast.makeText(this, R.string.invalid_path, Toast.LENGTH_LONG).show();
		} else {
			removeDialog(DIALOG_SET_SV_PATH);
			String svPath = path + APP_MAIN_FOLDER;
			svPath = svPath.replaceAll("//", "/");
			// With a SuperVault folder below it, the typed path is saved at once through mDbh as
			// the new vault path, without the structure check used by the scan.
			if ((new File (svPath)).exists()) {
				vaultPath = path;
				Utils.vaultPath = path;
				mDbh.saveDBPathData(vaultPath);
				Toast.makeText(this, R.string.sv_vault_path_changed, Toast.LENGTH_LONG).show();
			} else {
				// Otherwise the label for the no-vault message is built from the last path segment
				// plus the full path. For "/sdcard/Docs/" the trailing slash is dropped and the
				// label is " Docs(/sdcard/Docs) ", and "/sdcard/Docs" gives the same. "Docs" gives
				// " Docs ", and "/" gives a single space.
				tempVaultPath = path;
				useTempVP = true;
				String val = " ";
				int pos = path.lastIndexOf("/");
				if (pos == path.length() - 1) {
					String s = path.substring(0, path.length() - 1);
					pos = s.lastIndexOf("/");
					if ((pos > -1) && (pos < s.length() - 1)) {
					   val += s.substring(pos + 1);   
					   val += "(" + s + ") ";
					} else {
					val += s;
					}					
				} else if (pos > -1) {
					   val += path.substring(pos + 1);   
					   val += "(" + path + ") ";
				} else {
					val += path + " ";
				}
				String pattern = getResources().getString(R.string.no_vault_at_path);
				noVaultAtPath = String.format(pattern, val);
				showDialog(DIALOG_NO_VAULT_AT_PATH);				
			}
		}
	}	
	
	private void configureWPListItems() {
		// HashMap keeps no insertion order, so the three entries come back in no fixed order.
		wpListItems = new HashMap<String, String>();
		Resources res = getResources();
		wpListItems.put(res.getString(R.string.show_wizard_title),
				res.getString(R.string.show_wizard_summary));
		wpListItems.put(res.getString(R.string.set_path_title),
				res.getString(R.string.set_path_summary));
		wpListItems.put(res.getString(R.string.scan_sdcard_title),
				res.getString(R.string.scan_sdcard_summary));	
	}
	
	/**
	 * Runs the location check off the UI thread. It returns "true" when a vault exists at the
	 * chosen place, "error" when the path lies inside a vault, and "false" otherwise. It writes
	 * vaultPath and oldVaultPassword from the background thread; onPostExecute then picks the next
	 * wizard step.
	 */
	private class VerifyLocation extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			
			String vaultPath = params[0];
			String exist = "false";
			
			
			if (vaultPath.contains(Vault.APP_MAIN_FOLDER)) {
				if (vaultPath.endsWith(Vault.APP_MAIN_FOLDER)) { 
					// When the typed path is itself a valid vault, vaultPath is trimmed to its
					// parent, so "/sdcard/SuperVault" becomes "/sdcard".
					if (verifySuperVaultChoosedPath(vaultPath)) {
						exist = "true";
						Vault.this.vaultPath = vaultPath.substring(0, vaultPath.lastIndexOf("/SuperVault"));
					} else {
						String[] files = (new File (vaultPath)).list();
						// An empty SuperVault folder is reused as the new vault's folder by
						// trimming to its parent. A non-empty one that is not a vault is treated
						// as a parent, and its own SuperVault child is checked. vaultPath then
						// stays as typed, since that child is vaultPath plus APP_MAIN_FOLDER.
						if (files.length == 0) {
							Vault.this.vaultPath = vaultPath.substring(0, vaultPath.lastIndexOf("/SuperVault"));
						} else {
							vaultPath += "/SuperVault";
							if ((new File(vaultPath)).exists()) {
								if (verifySuperVaultChoosedPath(vaultPath)) {
									exist = "true";
								}
							}
						}
					}
				} else {
					// Check every enclosing SuperVault folder of the chosen path.
					while (vaultPath.contains("/SuperVault")) {
						 // Each pass cuts the path at the last "/SuperVault" and tests it. For
						 // "/sdcard/SuperVault/Image/a" the first test is "/sdcard/SuperVault". If
						 // that is a vault the result is "error"; otherwise the path drops to
						 // "/sdcard" and the loop ends.
						 vaultPath = vaultPath.substring(0, (vaultPath.lastIndexOf("/SuperVault") + "/SuperVault".length()));
						if (verifySuperVaultChoosedPath(vaultPath)) {
						    exist = "error";
						    break;
						}
						vaultPath = vaultPath.substring(0, vaultPath.lastIndexOf("/SuperVault"));
					}
				}	
			} else {
				File location = new File(vaultPath);
				String[] list = location.list();
				
				if (list == null) {
					return exist;
				}
				
				// For a plain folder, any non-empty SuperVault child counts as an existing vault,
				// without the full structure check.
				for (int i = 0; i < list.length; i++) {
					if (list[i].equals("SuperVault")) {
						File f = new File(vaultPath, list[i]);
						String[] fList = f.list();
						if (fList != null && fList.length > 0) {
							exist = "true";
							break;
						}
					}
				}
			}
					// The old password is read only when a vault was found, from the parent path
					// now held in vaultPath.
					if (exist.equals("true")) {
						oldVaultPassword = getOldVaultPassword(Vault.this.vaultPath);
					} 			
				return exist;
		}
		
		@Override
		protected void onPostExecute(String result) {
			mProgressBar.setVisibility(View.GONE);
			// "error" keeps the path dialog open; otherwise the path dialog is replaced by the
			// old-vault notice or the password step.
			if (result.equals("error")) {
				Toast.makeText(Vault.this, "Error! Cannot create a vault INSIDE another SuperVault vault." , Toast.LENGTH_LONG).show();
			} else {
				if (result.equals("true")) {
					oldVaultAtThisLocation = true;
				} 
				if (!oldVaultAtThisLocation) {							
					// No SuperVault at this location
		    		removeDialog(DIALOG_SET_VAULT_PATH);
		    		showDialog(DIALOG_SET_PASSWORD);
					
				} else {
			    		removeDialog(DIALOG_SET_VAULT_PATH);
			    		showDialog(DIALOG_OLD_VAULT_DETECTED);
				}
			}
		    
		}
	}
	
	private class DialogSVCustomListener implements CustomListener {

		@Override
		/* Detecting content of vault in order to create vault or inform user if it contains invalid path or no vault at path.
		 */
		public void customOnClick(String text) {
							
			// The custom dialog passes this fixed text for its browse option and the typed path
			// for its save option.
			if (text.equals("dialog.wrong.path.Browse")) {
				// Option to Set Path.
				
				dontDismissDialog = true;
				close = false;

				String root = Environment.getExternalStorageDirectory()
						.toString();					
				
				Intent intent = new Intent(Vault.this, FileManager.class);
				intent.putExtra("openAt", root);
				intent.putExtra("folderFor", "unhide");
				// Request 19 makes onActivityResult write the picked folder back into this dialog.
				Vault.this.startActivityForResult(intent, 19);
			} else {			
				// Option for Save Path.
				verifySuperVaultSettedPath(text);
			}
			
		}
		
	}	
	
	private class DialogNVPCustomListener implements CustomListener {
		
		@Override
		public void customOnClick(String text) {
			// "back" returns to typing a path; any other choice opens the wizard, which prefills
			// the path held in tempVaultPath.
			if (text.equals("back")) {
				showDialog(DIALOG_SET_SV_PATH);
			} else {				
				showDialog(DIALOG_SET_VAULT_PATH);
			}
		}	
	}
	
	private class DialogWPCustomListener implements CustomListener {

		@Override
		public void customOnClick(String text) {
			// Go to "Set vault path" Dialog and Set Path or Browse. 
			Resources res = getResources();
			if (text != null) {
				// The clicked text is matched against the same resource titles used by
				// configureWPListItems; unknown text does nothing.
				if (text.equals(res.getString(R.string.show_wizard_title))) {
					showDialog(DIALOG_SET_VAULT_PATH);
				}
				else if (text.equals(res.getString(R.string.set_path_title))) {
					showDialog(DIALOG_SET_SV_PATH);
				}
				else if (text.equals(res.getString(R.string.scan_sdcard_title))) {
					showDialog(DIALOG_SCAN_OPTIONS);
				}				
			}
		}
		
	}
	
	private class DialogSOCustomListener implements CustomListener {
		
		@Override
		public void customOnClick(String text) {
			// Start searching vault folders in sdcard.
			scanAsync = new ScanSDCard(text);
			// The clicked text is the scan mode, which ScanSDCard shows in its progress message
			// and compares with the first-scan option.
			scanAsync.execute((Void)null);
		}
	}	
	
	private class DialogSRCustomListener implements CustomListener {

		@Override
		public void customOnClick(String text) {
			// 15 is DIALOG_SCAN_RESULTS, and "remove_dialog" is the text sent for cancel.
			if (text.equals("remove_dialog")) {
				// cancel was clicked
				removeDialog(15);
			} else {
				if (verifySuperVaultChoosedPath(text)) {
					removeDialog(15);
					// The chosen folder is cut at its first "/SuperVault", so
					// "/sdcard/a/SuperVault" is stored as "/sdcard/a".
					int pos = text.indexOf("/SuperVault");
					if (pos > -1) {
						text = text.substring(0, pos);
					}
					vaultPath = text;
					Utils.vaultPath = text;
					mDbh.saveDBPathData(vaultPath);
					Toast.makeText(Vault.this, R.string.sv_vault_path_changed, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Vault.this, R.string.no_valid_vault_at_this_path, Toast.LENGTH_LONG).show();
				}
			}
			
		}
		
	}	
	
	/**
	 * Walks external storage depth first from its root, collecting every folder whose path ends in
	 * "/SuperVault", then shows the results dialog. stopScan is read in each loop condition, so
	 * once the first-scan mode finds a match, every level of the recursion stops.
	 */
	private class ScanSDCard extends AsyncTask<Void, Void, String> {			
		
		private boolean stopScan;
		private String scanMode;
		
		public ScanSDCard(String mode) {
			scanMode = mode;
			stopScan = false;
		}		
		
		@Override
		public void onPreExecute() {
			// AsyncTask makes values written in doInBackground visible in onPostExecute, so this
			// plain list needs no locking between them.
			scanResults = new ArrayList<String>();
			String dialogText = String.format(getResources().getString(R.string.scan_progress_dialog_message), scanMode);
			mProgressDialog = ProgressDialog.show(Vault.this, null, dialogText);
		}
		
		@Override
		public String doInBackground(Void... params) {
			String root = Environment.getExternalStorageDirectory().toString();
			
			scanSDCardForSVDirectory(root);
			
			// The returned root is not read by onPostExecute.
			return root;
		}
		
		@Override
		public void onPostExecute(String result) {
			try {
				// Any failure to dismiss the progress dialog is ignored, so the results dialog
				// still opens.
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}			
			showDialog(DIALOG_SCAN_RESULTS);
		}
		
		private void scanSDCardForSVDirectory(String dirPath) {
			// Plain files end the recursion; listFiles returns null for folders it cannot read,
			// and those are skipped.
			if (!(new File(dirPath)).isDirectory()) {
				return;
			} else {
				File[] files = (new File(dirPath)).listFiles();

				if (files != null) {
					for (int i = 0; (i < files.length && !stopScan); i++) {
						if (files[i].toString().endsWith("/SuperVault")) {
							scanResults.add(files[i].toString());
							// In any mode other than the first-scan option, a match is also
							// searched further, so vaults nested inside it are found too.
							if (scanMode.equals(getResources().getString(R.string.first_scan_option_title))) {
								stopScan = true;
							} else {
								scanSDCardForSVDirectory(files[i].toString());
							}
						} else {
							scanSDCardForSVDirectory(files[i].toString());
						}
					}
				}
				return;
			}
		}
	}

}
