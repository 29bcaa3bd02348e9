/*
 * Takes images and videos shared into the app through a single-send or multiple-send intent and
 * hands them to a background hide service. If the settings ask for it, the vault password is
 * checked first. Control runs from onCreate through setParameters and setViews to the LoadFiles
 * task, which turns each shared URI into an entry in imageFiles or videoFiles. Then either the
 * folder picker dialogs or the saved default folders fix the target folders, and the MoveFile task
 * fetches the folder keys and starts the service. The service reports back through broadcasts that
 * brHide turns into toasts, progress updates and the next screen. mediaType, folderList and the
 * selected folder names are shared by the dialogs and tasks, so the image folder is always chosen
 * before the video folder.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MoveFileToVault extends Activity {

	private ContentResolver contentResolver;
	/**
	 * Set by loadFileFromUri once a video URI resolves to a row, and reset to false at the start
	 * of each LoadFiles run.
	 */
	private boolean moveVideo;
	private boolean moveImages;
	/**
	 * Maps each shared image's file path to its media store row id; a path shared twice keeps a
	 * single entry holding the last id read.
	 */
	private HashMap<String,Integer> imageFiles = new HashMap<String,Integer>();
	private HashMap<String,Integer> videoFiles = new HashMap<String,Integer>();
	private Intent intent;
	private String vaultPath;
	/**
	 * Chooses the step after hiding: "ask" shows DIALOG_HIDE_COMPLETE, "back" finishes, and any
	 * other value opens MediaGallery.
	 */
	private String whereNext;
	/**
	 * Kind of media the picker dialog, getFolderList and createNewFolder work on, either IMAGE or
	 * VIDEO; while it is null, the picker starts on images.
	 */
	private String mediaType;
	/**
	 * Bare folder name under IMAGE_FOLDERS_PATH, without the "(count)" suffix the picker shows.
	 */
	private String selectedImageFolder;
	private String selectedVideoFolder;
	private int screenWidth;
	private TextView mExistName;
	private TextView mIncorrectName;
	private ProgressBar mProgressBarCreateFolder;
	/**
	 * Set when the picker is built, so it tells which kind of folder the create dialog is making.
	 */
	private boolean createImageFolder;
	/**
	 * Backs the picker adapter: folder entries as name(count), sorted, followed by "Create New
	 * Folder" and "Cancel". CreateFolder relies on those two staying last.
	 */
	private ArrayList<String> folderList = new ArrayList<String>();
	private ArrayAdapter<String> myAdapter; 
	/**
	 * Ids passed to showDialog and removeDialog and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_CREATE_NEW_FOLDER = 0;
	private static final int DIALOG_SELECT_FOLDER = 1;
	private static final int DIALOG_HIDE_COMPLETE = 2;
	private static final int DIALOG_SERVICE_IS_RUNNING = 3;
	private static final int DIALOG_CONTINUE_HIDE_FILE = 4;
	private static final String IMAGE_FOLDERS_PATH = "/SuperVault/Image/";
	private static final String VIDEO_FOLDERS_PATH = "/SuperVault/Video/";
	private static final String IMAGE_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Image/";
	private static final String VIDEO_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Video/";
	private static final String IMAGE = "image";
	private static final String VIDEO = "video";
	/**
	 * Result codes for folder checks and creation; only SAFE lets a move or a new picker entry go
	 * ahead.
	 */
	private static final String SAFE = "com.bridarel.supervault.safe";
	private static final String NOT_SAFE = "com.bridarel.supervault.not_safe";
	private static final String FILE_EXIST = "com.bridarel.supervault.file_exist";
	private static final String NO_FILE = "com.bridarel.supervault.no_file";
	private static final String DEFAULT_FOLDER = "Default";
	private static final String PREF_FILE_NAME = "com.bridarel.Preferences";
	private static final String MULTIMEDIA = "multimedia";
	/**
	 * Action of the broadcasts brHide listens for; the intent_message extra tells the kinds of
	 * message apart.
	 */
	private static final String INTENT_ACTION = "com.bridarel.supervault.CLOSE_HIDE_SERVICE";
	/**
	 * Folder keys fetched in MoveFile.onPreExecute and passed to the service as intent extras.
	 */
	private byte[] encryptionMultipleImagKey;
	private byte[] encryptionMultipleVidKey;
	/**
	 * True when hiding was asked for while the service was already running; the finish broadcast
	 * then offers DIALOG_CONTINUE_HIDE_FILE instead of moving on.
	 */
	private boolean delayHideFile;
	private boolean defaultFileFolder;
	private boolean passWhenHide;
	private Button mButton;
	private EditText mEditText;
	private Context context;
	/**
	 * Stored password bytes read in setParameters, compared in verifyPassword and passed to
	 * Utils.getEncryptionKey.
	 */
	private byte[] userPassword;
	private DatabaseHelper mDbh;
	private Dialog dialog;
	private BroadcastReceiver brHide;
	private MoveFile moveAsync;
	private ProgressDialog dialogProgress;
	/**
	 * Last counts from the service's update broadcasts, kept so the Show progress button can
	 * rebuild a dialog at the same point.
	 */
	private int progress;
	private int progressSize;
	private ProgressDialog loadProgress;
	private LoadFiles asyncLoadData;
	
	/**
	 * The order matters here: setParameters needs context, and the receiver is registered before
	 * any loading starts, so no finish broadcast from the service is missed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move_file_to_vault_layout);
		// FLAG_SECURE keeps the window out of screenshots and the recent-apps preview; it is only
		// applied above API 13.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		context = getBaseContext();
		intent = getIntent();
		setParameters();
		registerBroadcastReceiver();
		mButton = (Button)findViewById(R.id.move_file_to_vault_login_button);
		mEditText = (EditText)findViewById(R.id.move_file_to_vault_password_field);
		// setParameters finishes the screen when the password cannot be read; then nothing loads.
		if(!isFinishing())
			setViews();
	}
	
	private void setParameters() {
		mDbh = new DatabaseHelper(this);
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();
		delayHideFile = false;
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Display.getWidth is used below API 13, where getSize is not available; later versions
		// fill a Point instead.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			screenWidth = display.getWidth();
		else {
			Point p = new Point();
			display.getSize(p);
			screenWidth = p.x;
		}
		Utils.setThumbnailsDimension(screenWidth, context, 1);
		//if whereNext variable was not initialized yet
		if(whereNext == null || whereNext.equals("")){
			initializeWhereNext();
		}
		// With default folders on, the picker is skipped. Saved values may carry the vault folder
		// prefix, which is stripped: "/SuperVault/Image/Trips" becomes "Trips".
		initializeDefaultFolder();
		if(defaultFileFolder){
			SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
			selectedImageFolder = prefs.getString("defaultImageFolder", DEFAULT_FOLDER);
			selectedVideoFolder = prefs.getString("defaultVideoFolder", DEFAULT_FOLDER);
			if(selectedImageFolder!=null){
				selectedImageFolder = selectedImageFolder.replace(IMAGE_FOLDERS_PATH, "");
			}
			if(selectedVideoFolder!=null){
				selectedVideoFolder = selectedVideoFolder.replace(VIDEO_FOLDERS_PATH, "");
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The password prompt is on unless the user turned it off.
		passWhenHide = prefs.getBoolean("passwordHiding", true);
		try {
			userPassword = Utils.getVaultPassword(this);
		} catch (NoSuchAlgorithmException e) {
			// Rethrown unchecked, so a missing algorithm stops the activity instead of being
			// handled.
			throw Utils.catchEx(e);
		} catch (IOException e) {
			Toast.makeText(this, 
					"Files can not be moved to SuperVault. Your SD Card may be removed or mounted to a PC as a USB storage device.", Toast.LENGTH_SHORT).show();
			finish();
			// Returns at once, because the activity is already finishing and the empty-password
			// check below is not needed.
			return;
		}
		// A null or empty password can never match typed input, so the screen closes instead of
		// showing a prompt that can't succeed.
		if(userPassword == null || userPassword.length == 0) {
			Toast.makeText(this, "Files can not be moved to SuperVault. The password file may be corrupted", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	private void registerBroadcastReceiver() {
		brHide = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("intent_message");
		        // Service_Hide_Finish carries a result code that picks the toast. After the toast,
		        // the progress dialog closes and the screen either offers to continue a delayed
		        // hide or moves on.
		        if(message.equals("Service_Hide_Finish")) {
		        	String result = intent.getStringExtra("intent_result");
		        	// "process_ioex" counts as a partial success: the rescan still runs, but the
		        	// toast says that not all files were moved.
		        	if (result.equals("success") || result.equals("process_ioex")) {
		        		// Broadcasting ACTION_MEDIA_MOUNTED for the external storage root asks the
		        		// media scanner to rescan, so moved files drop out of other media apps. From
		        		// Android 4.4 only the system may send it.
		        		if(Build.VERSION.SDK_INT < 19)
		        		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
		        		if (result.equals("process_ioex")) {
		        			Toast.makeText(MoveFileToVault.this, R.string.not_all_files_moved, Toast.LENGTH_LONG).show();
		        		}
		        		else {
		        			Toast.makeText(MoveFileToVault.this, "Files were successfully moved.", Toast.LENGTH_LONG).show();
		        		}
		        	}	else if(result.equals("ioex")) {
		        		Toast.makeText(MoveFileToVault.this, R.string.files_cannot_be_moved, Toast.LENGTH_LONG).show();
		        	}	else if(result.equals("error")) {
		        		Toast.makeText(MoveFileToVault.this, R.string.files_cannot_be_moved_error, Toast.LENGTH_LONG).show();
		        	} else if(result.equals("fileNotFound")){
		        		Toast.makeText(MoveFileToVault.this, R.string.files_cannot_be_moved_error_filenotfound, Toast.LENGTH_LONG).show();
		        	}
		        	// dismiss can throw if the window is already gone, so any failure here is
		        	// ignored.
		        	if(dialogProgress != null && dialogProgress.isShowing()){
		        		try {
		        			dialogProgress.dismiss();
		        		} catch(Exception e){
		        			;//do nothing
		        		}
		        	}
		        	// Files shared while another hide was running are loaded only now, once the
		        	// user agrees to continue.
		        	if (delayHideFile) {
		 				delayHideFile = false;
		 				showDialog(DIALOG_CONTINUE_HIDE_FILE);
		        	} else {
		        		whereToGoNext();
		        	}
		        } else if (message.equals("Service_Hide_update_progress")) {
		        	// Stored even when no dialog is showing, so a later Show progress starts from
		        	// these values.
		        	progress = intent.getIntExtra("progress_count", 0);
					progressSize = intent.getIntExtra("progress_size", 0);
					if(dialogProgress != null && dialogProgress.isShowing()) {
						dialogProgress.setProgress(progress); 
					}
		        }
			}
			
		};
		// Registered for the whole life of the activity and unregistered in onDestroy.
		registerReceiver(brHide, new IntentFilter(INTENT_ACTION));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(brHide);
	}
	
	/**
	 * The activity caches managed dialogs by id until removeDialog is called, so each flow removes
	 * a dialog before showing it again, which rebuilds it with fresh content.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CREATE_NEW_FOLDER:
			dialog = new Dialog(this);
			dialog.setTitle("Create New Folder");
			dialog.setContentView(R.layout.dialog_create_new_folder);
			// Not cancelable, so the user leaves only through Create or Cancel, and each path
			// resets the dialog's state.
			dialog.setCancelable(false);

			Button btnCreateFolderOk = (Button) dialog.findViewById(R.id.button_create_new_folder);
			Button btnCreateFolderCancel = (Button) dialog.findViewById(R.id.button_cancel_create_new_folder);
			mExistName = (TextView) dialog.findViewById(R.id.folder_name_exist_message);
			mIncorrectName = (TextView) dialog.findViewById(R.id.incorrect_folder_name_message);
			final EditText folderNameField = (EditText) dialog.findViewById(R.id.create_new_folder_field);
			mProgressBarCreateFolder = (ProgressBar) dialog.findViewById(R.id.create_folder_progress_bar);
			mExistName.setVisibility(View.GONE);
			mIncorrectName.setVisibility(View.GONE);
			folderNameField.setText("");
			btnCreateFolderOk.setText("Create");
			btnCreateFolderOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Boolean correctName = validateName(folderNameField.getText().toString());
					InputMethodManager imm = (InputMethodManager)getSystemService(
												Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(folderNameField.getWindowToken(), 0);
					if (correctName) {
						String foldName = folderNameField.getText().toString();
						// The reserved names are checked case-insensitively, so "image" or
						// "CANCEL" gets a toast and no folder is made.
						if (folderNameField.getText().toString().equalsIgnoreCase("Image") ||
								folderNameField.getText().toString().equalsIgnoreCase("Video") ||
								folderNameField.getText().toString().equalsIgnoreCase("Cancel") ||
								folderNameField.getText().toString().equalsIgnoreCase("Other")) {
							Toast.makeText(MoveFileToVault.this, "\"Image\", \"Video\", \"Other\" and \"Cancel\"\n names are reserved", Toast.LENGTH_SHORT).show();
						} else {
							if (createImageFolder) {
								// Runs off the UI thread; CreateFolder updates this dialog's
								// progress bar and messages when it is done.
								new CreateFolder().execute(foldName);
							} else {
								new CreateFolder().execute(foldName);
							}
						}
					} else {
						// An invalid name shows its message and hides the "already exists"
						// message, so only one error shows at a time.
						mIncorrectName.setVisibility(View.VISIBLE);
						if (mExistName.isShown()) {
							mExistName.setVisibility(View.GONE);
						}
					}
				}
			});
			btnCreateFolderCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mExistName.setVisibility(View.GONE);
					mIncorrectName.setVisibility(View.GONE);
					folderNameField.setText("");
					// Cancel goes back to a rebuilt picker rather than closing the screen.
					removeDialog(DIALOG_CREATE_NEW_FOLDER);
					showDialog(DIALOG_SELECT_FOLDER);
				}
			});
			break;
		case DIALOG_SELECT_FOLDER:
			String title = "";
			// With no media type chosen yet, the picker assumes images and fills the list itself.
			if (mediaType == null) {
				mediaType = IMAGE;
				folderList.clear();
				getFolderList();
			}
			if (mediaType.equals(IMAGE)) {
				title = "Move Images in folder :";
				createImageFolder = true;
			} else if (mediaType.equals(VIDEO)) {
				title = "Move Videos in folder :";
				createImageFolder = false;
			}
			// The adapter wraps folderList directly, so entries added later show up after
			// notifyDataSetChanged.
			myAdapter = new ArrayAdapter<String>(this, R.layout.list_item_move, folderList);
			AlertDialog.Builder builderImage = new AlertDialog.Builder(this)
						.setTitle(title)
						.setAdapter(myAdapter, 
							new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int item) {
							    	String selectedFolder = myAdapter.getItem(item).toString();
							    	// Entries read name(count), so the text from the first "(" on
							    	// is dropped: "Trips(12)" gives "Trips". validateName allows
							    	// no "(" in folder names, so the cut can't fall inside a name.
							    	if(selectedFolder.contains("(")){
										selectedFolder = selectedFolder.substring(0, selectedFolder.indexOf("("));
									}
							    	if (selectedFolder.equalsIgnoreCase("Create New Folder")) {
							    		showDialog(DIALOG_CREATE_NEW_FOLDER);
							    	} else if (selectedFolder.equalsIgnoreCase("Cancel")) {
							    		finish();
							    	} else if (mediaType.equals(IMAGE)) {
							    		removeDialog(DIALOG_SELECT_FOLDER);
							    		selectedImageFolder = selectedFolder;
							    		if(moveVideo){
							    			mediaType = VIDEO;
								    		folderList.clear();
								    		getFolderList();
								    		showDialog(DIALOG_SELECT_FOLDER);
							    		} else {
							    			moveAsync = new MoveFile();
											moveAsync.execute((Void[])null);
							    		}
							    		
							    	} else {
							    		// Reached for videos, whether they were picked on their
							    		// own or after images; both folders are now set, so the
							    		// move starts.
							    		selectedVideoFolder = selectedFolder;
							    		moveAsync = new MoveFile();
										moveAsync.execute((Void[])null);
							    	}
							    }

							}
						);
			final AlertDialog alertImage = builderImage.create();
			myAdapter.notifyDataSetChanged();
			dialog = alertImage;
			break;
			
		// Reuses the delete-folder layout with its two buttons relabeled: the first finishes this
		// screen, the second opens MediaGallery.
		case DIALOG_HIDE_COMPLETE:
			dialog = new Dialog(this);
			dialog.setTitle("Where to next");
			dialog.setContentView(R.layout.dialog_delete_folder);
			Button btnGoToGallery = (Button) dialog.findViewById(R.id.button_delete_folder);
			Button btnGoToVault = (Button) dialog.findViewById(R.id.button_no_delete_folder);
			TextView deleteMessage = (TextView) dialog.findViewById(R.id.delete_dialog_message);
			deleteMessage.setText("File transfer is complete. \n Where do you want to go next?");
			btnGoToGallery.setText("Go Back");
			btnGoToVault.setText("Go to Pictures Gallery");
			btnGoToGallery.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_HIDE_COMPLETE);
					finish();
				}
			});
			btnGoToVault.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_HIDE_COMPLETE);
					// MediaGallery starts in a new task, this task goes to the back, and this
					// screen finishes, so Back does not return here.
					Intent intentToApp = new Intent(MoveFileToVault.this, MediaGallery.class);
				    intentToApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentToApp);
				    moveTaskToBack(true);
				    finish();
				}
			});
			break;
		// Shown when the hide service is already running. The new files wait for its finish
		// broadcast, which delayHideFile turns into DIALOG_CONTINUE_HIDE_FILE.
		case DIALOG_SERVICE_IS_RUNNING:
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle("Hide file in progress.");
			String msg = getResources().getString(R.string.hide_file_in_progress);
			build.setMessage(msg);
			build.setPositiveButton("Ok", new DialogInterface.OnClickListener() {         
				   @Override
				   public void onClick(DialogInterface dialog, int which) {
					   removeDialog(DIALOG_SERVICE_IS_RUNNING);
				   }
			   });
			build.setNegativeButton("Show progress", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,int which) {
			    	removeDialog(DIALOG_SERVICE_IS_RUNNING);
			    	dialogProgress = new ProgressDialog(MoveFileToVault.this);
					dialogProgress.setMessage("Hiding selected files...");
					dialogProgress.setCancelable(true);
					dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// Max and progress come from the last update broadcast; before any broadcast
					// arrives, both are 0.
					dialogProgress.setMax(progressSize);
					dialogProgress.show();
					dialogProgress.setProgress(progress);
			    }
             });
			AlertDialog alertDialog = build.create();
			dialog = alertDialog;
			break;
		case DIALOG_CONTINUE_HIDE_FILE:
			AlertDialog.Builder buildContinue = new AlertDialog.Builder(this);
			buildContinue.setTitle("Hide file in progress.");
			String message = getResources().getString(R.string.continue_hide_file);
			buildContinue.setMessage(message);
			buildContinue.setPositiveButton("Yes", new DialogInterface.OnClickListener() {         
				   @Override
				   public void onClick(DialogInterface dialog, int which) {
					   removeDialog(DIALOG_CONTINUE_HIDE_FILE);
					   // Yes runs the load again from the launching intent, so the same shared
					   // files go through the normal flow.
					   loadData();
				   }
			   });
			buildContinue.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,int which) {
			    	removeDialog(DIALOG_CONTINUE_HIDE_FILE);
					finish();
			    }
         });
			AlertDialog alertDialogContinue = buildContinue.create();
			dialog = alertDialogContinue;
			break;
		}
		return dialog;
	}
	
	/**
	 * With the prompt on, work starts only from the button after a correct password; otherwise it
	 * starts at once. Either way, a running hide service defers the work until its finish
	 * broadcast.
	 */
	private void setViews() {
		if (passWhenHide) {
			mButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String password = mEditText.getText().toString();
					// The input is trimmed first, so only inner spaces reach the space check in
					// verifyPassword.
					if (verifyPassword(password.trim())) {
						InputMethodManager imm = (InputMethodManager)getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
						if (isMyServiceRunning()){
							delayHideFile = true;
							showDialog(DIALOG_SERVICE_IS_RUNNING);
						} else {
							loadData();
						}
					}
				}
			});
		} else if (isMyServiceRunning()){
			delayHideFile = true;
			showDialog(DIALOG_SERVICE_IS_RUNNING);
		} else {
			loadData();
		}
	}
	
	/**
	 * Looks for the hide service by class name among the services the platform reports as running.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.bridarel.supervault.PicturesSDCardHideService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Defaults to "ask", so without a saved choice the user picks the next step after every hide.
	 */
	private void initializeWhereNext(){
		//Initalize whereNext data 
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this); 
		whereNext = sPref.getString("whereNext", "ask");
	}
	private void initializeDefaultFolder(){
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
		defaultFileFolder = sPref.getBoolean("defaultFileFolder", false);
	}
	
	/**
	 * Hides the password controls so they can't start a second load.
	 */
	private void loadData() {
		mButton.setVisibility(View.GONE);
		mEditText.setVisibility(View.GONE);
		asyncLoadData = new LoadFiles();
		asyncLoadData.execute((Void[])null);
	}
	
	private void whereToGoNext(){
		if(whereNext == null || whereNext.equalsIgnoreCase("")){
			//if whereNext variable was not initialized yet -> initialize it
			initializeWhereNext();
		}
		// The comparison ignores case, so "Ask" and "BACK" work the same as the lowercase values.
		if(whereNext.equalsIgnoreCase("ask")){
			showDialog(DIALOG_HIDE_COMPLETE);	
		}
		else if(whereNext.equalsIgnoreCase("back")){
			finish();
		}
		else{
			Intent intentToApp = new Intent(this, MediaGallery.class);
		    intentToApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentToApp);
		    moveTaskToBack(true);
		    finish();
		}
    }
	
	/**
	 * Input with spaces is rejected before any comparison. Otherwise the input with "ok" put in
	 * front must equal the stored bytes decoded with the platform charset: typing "abc" matches
	 * only stored bytes that read "okabc". The field is cleared after each failure.
	 */
	public Boolean verifyPassword(String pass) {
		String password = pass;
		Boolean result = false;						
		if (password.contains(" ")) {
			Toast.makeText(this, R.string.pass_spaces_toast_message, Toast.LENGTH_SHORT).show();
			mEditText.setText("");
		} else {
			password = "ok" + pass;
			if (password.equals(new String(userPassword))) {
				result = true;
			} else {
				Toast.makeText(this, R.string.incorrect_pass_toast_message, Toast.LENGTH_SHORT).show();
				mEditText.setText("");
			}
		}	
		return result;
	}
	
	/**
	 * Resolves one URI through the media store into a file path and row id, and sets the matching
	 * flag. It returns "security_exception" if the query is refused and "success" otherwise, even
	 * for non-content URIs or empty cursors, which add nothing.
	 */
	private String loadFileFromUri(Uri uri) {
		// These constants all name the same _id and _data columns, so one projection serves both
		// image and video URIs.
		String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Files.FileColumns._ID,
								MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.DATA};
		if(uri.getScheme().equals("content")){
			contentResolver = getContentResolver();
			try{
			// A URI counts as a video only when "video" appears in its path; every other content
			// URI is read as an image.
			if(uri.getPath().contains("video")){
				Cursor cursor = contentResolver.query(uri, projection, null, null, null);
				if(cursor != null && cursor.moveToFirst()){
					String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
					int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
					videoFiles.put(path, id);
					moveVideo = true;
				}
				if(cursor!=null)
					cursor.close();
			}else{
				Cursor cursor = contentResolver.query(uri, projection, null, null, null);
				if(cursor != null && cursor.moveToFirst()){
					String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
					imageFiles.put(path, id);
					moveImages = true;
				}
				if(cursor!=null)
						cursor.close();
			}
			} catch(SecurityException sec){
				return "security_exception";
			}
		}
		return "success";
	}
	
	/**
	 * Images are handled first; the video picker follows from the image picker's callback. If
	 * nothing was loaded, a toast shows and the screen stays open.
	 */
	private void whereToMoveFiles(){
		if(moveImages){
			mediaType = IMAGE;
			folderList.clear();
			getFolderList();
			showDialog(DIALOG_SELECT_FOLDER);
		}else if(moveVideo){
			mediaType = VIDEO;
			folderList.clear();
			getFolderList();
			showDialog(DIALOG_SELECT_FOLDER);
		}else{
			Toast.makeText(this, "Failed to import.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the target path from vaultPath and the chosen folder. An existing folder gives SAFE;
	 * a missing one is made through createNewFolder, and its result code is returned, with
	 * NOT_SAFE or NO_FILE when an exception is thrown.
	 */
	private String verifyDirExists(String fileType) {
		String folderPath;
		if (fileType.equals(IMAGE)) {
			folderPath = vaultPath + IMAGE_FOLDERS_PATH + selectedImageFolder;
		} else {	
			folderPath = vaultPath + VIDEO_FOLDERS_PATH + selectedVideoFolder;
		}
		String folder;
		if (fileType.equals(IMAGE)) {
			folder = selectedImageFolder;
		} else {
			folder = selectedVideoFolder;
		}
		// Must be set before createNewFolder, which picks image or video paths from mediaType.
		mediaType = fileType;
		File dir = new File(folderPath);
		if(!dir.exists()){
			String[] res = new String[2];
			try {
				res = createNewFolder(folder);
			} catch (NoSuchAlgorithmException nsa) {
				
				nsa.printStackTrace();
				res[0] = NOT_SAFE;
			} catch (IOException ioe) {
				
				ioe.printStackTrace();
				res[0] = NO_FILE;
			}
			// On an exception, res holds only the code set in the catch block, and that code is
			// returned.
			return res[0];
		} else {
			return SAFE;
		}
	}
	
	/**
	 * Appends to folderList, so callers clear it first. When the media folder is missing,
	 * listFiles returns null and only the two fixed entries are added.
	 */
	private void getFolderList() {

		String path = vaultPath;
		if (mediaType.equals(IMAGE)) {
			path = path + IMAGE_FOLDERS_PATH;    
		} else {
			path = path + VIDEO_FOLDERS_PATH;
		}
		File folders = new File(path);
		File [] folderL = folders.listFiles();
		if(folderL != null) {
			for (int i = 0; i < folderL.length; i++) {

				String item = folderL[i].getAbsolutePath();
				int nr = Utils.getItemChNr(item);
				// lastIndexOf("/")+1 keeps the last part of the path: ".../Image/Trips" with a
				// count of 12 gives "Trips(12)".
				folderList.add(item.substring(item.lastIndexOf("/")+1) + "(" + nr + ")");

			}
		}
		// Sorted before the fixed entries are added, so "Create New Folder" and "Cancel" always
		// stay last.
		Collections.sort(folderList, new Utils().new SortIgnoreCase());
		folderList.add("Create New Folder");
		folderList.add("Cancel");
	}
	
	/**
	 * Matches at least two characters that start and end with a letter or digit, with underscores
	 * allowed only inside: "ab" and "a_b" pass, while "a", "_ab" and "ab_" fail.
	 */
	private Boolean validateName(String name) {
		
		Boolean validName = false;
		if (name.matches("[A-Za-z0-9]+[A-Za-z0-9_]*[A-Za-z0-9]+"))
			validName = true;

		return validName;
	}
	
	private String[] createNewFolder(String name) throws NoSuchAlgorithmException, IOException {
		
		String folderPath = vaultPath;
		String thumbFolderPath;
		if (mediaType.equals(IMAGE)) {
			thumbFolderPath = folderPath + IMAGE_THUMBNAIL_FOLDERS_PATH + name;
		} else {
			thumbFolderPath = folderPath + VIDEO_THUMBNAIL_FOLDERS_PATH + name;
		}
		// Folder and thumbnail folder share the name but sit under separate image or video roots
		// chosen by mediaType.
		folderPath += mediaType.equals(IMAGE) ? IMAGE_FOLDERS_PATH + name : VIDEO_FOLDERS_PATH + name;
		// The returned pair is the result code and the name, which the caller uses for the new
		// picker entry.
		String res = Utils.generateDirectoryKeyFile(folderPath, thumbFolderPath, context, 0);
		return new String[] {res, name};
	}
	
	/**
	 * Creates a folder off the UI thread; onPostExecute turns the result code into a new picker
	 * entry or a message in the create dialog.
	 */
	private class CreateFolder extends AsyncTask<String,Void,String[]> {
		
		protected void onPreExecute() {
			
			mProgressBarCreateFolder.setVisibility(View.VISIBLE);
		}
		
		protected String[] doInBackground(String... params) {
			
			// When an exception is thrown, res[1] stays null, but only SAFE results read the name.
			String[] res = new String[2];
			try {
				res = createNewFolder(params[0]);
			} catch (NoSuchAlgorithmException nsa) {
				
				res[0] = NOT_SAFE;
			} catch (IOException ioe) {
				
				res[0] = NO_FILE;
			}
			return new String[] {res[0], res[1]};
		}
		
		protected void onPostExecute(String[] result) {
			
			mProgressBarCreateFolder.setVisibility(View.GONE);
			// Every code other than SAFE keeps the create dialog open with a message, so the user
			// can try another name.
			if (result[0].equals(SAFE)) {
				
				mExistName.setVisibility(View.GONE);
				mIncorrectName.setVisibility(View.GONE);
				// Inserted at size()-2 so it lands just before "Create New Folder" and "Cancel"; a
				// new folder starts with a count of 0.
				folderList.add(folderList.size() - 2,result[1] + "(" + 0 + ")");
				myAdapter.notifyDataSetChanged();	
				removeDialog(DIALOG_CREATE_NEW_FOLDER);
				showDialog(DIALOG_SELECT_FOLDER);
			} else if (result[0].equals(FILE_EXIST)) {
				
				mExistName.setText(R.string.folder_name_exist);
				mExistName.setVisibility(View.VISIBLE);
				if (mIncorrectName.isShown()) {
					mIncorrectName.setVisibility(View.GONE);
				}
			} else if (result[0].equals(NOT_SAFE)){
					
					mExistName.setText(R.string.create_folder_not_safe);
					mExistName.setVisibility(View.VISIBLE);
					if (mIncorrectName.isShown()) {
						mIncorrectName.setVisibility(View.GONE);
					}
			} else {
				
				// Any other code, such as NO_FILE, shows the I/O message.
				mExistName.setText(R.string.io_exception);
				mExistName.setVisibility(View.VISIBLE);
				if (mIncorrectName.isShown()) {
					mIncorrectName.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Shows a blocking progress dialog and reads the shared URIs from the launching intent off the
	 * UI thread. It then goes to the folder picker, or straight to MoveFile when default folders
	 * are on.
	 */
	private class LoadFiles extends AsyncTask<Void, Integer, String> {

		@Override
		protected void onPreExecute() {	
			loadProgress = new ProgressDialog(MoveFileToVault.this);
			loadProgress.setMessage("Loading data...");
			loadProgress.setCancelable(false);
			loadProgress.show();
			// The flags are reset for each load; loadFileFromUri sets them again for each kind it
			// finds.
			moveImages = false;
			moveVideo = false;
		}

		@Override
		protected String doInBackground(Void... e) {
			String res;
			// ACTION_SEND carries one stream URI. An intent with any other action loads nothing
			// and returns "success", which ends at the "Failed to import." toast.
			if(Intent.ACTION_SEND.equals(intent.getAction())){
				Bundle extras = intent.getExtras();
				if(extras.containsKey(Intent.EXTRA_STREAM)){
					Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
					res = loadFileFromUri(uri);
					if(res.equals("security_exception")){
						return res;
					}
				}
			}else if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())){
				// ACTION_SEND_MULTIPLE carries a list. A missing list returns "error", and the
				// first refused URI stops the loop.
				Bundle extras = intent.getExtras();
				if(extras.containsKey(Intent.EXTRA_STREAM)){
					ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if(list != null){
						for(Parcelable p : list){
							Uri uri = (Uri) p;
							res = loadFileFromUri(uri);
							if(res.equals("security_exception")){
								return res;
							}
						}
					} else {
						return "error";
					}
				}
			
			}
			// Reached even when nothing was loaded; onPostExecute checks the flags before doing
			// anything with the files.
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			try{
			loadProgress.dismiss();
			}catch(Exception e){
				
			}
			if(result.equals("error")){
				Toast.makeText(MoveFileToVault.this, "Files could not be found", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			if(result.equals("security_exception")){
				Toast.makeText(MoveFileToVault.this, R.string.email_images_permission, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Without default folders, the user picks folders in the dialogs, and the dialog
			// callbacks start MoveFile.
			if(!defaultFileFolder)
				whereToMoveFiles();
			else {
				// Each kind that is present has its folder checked and made if missing. The move
				// starts only when dirExists holds SAFE after the last check.
				if (moveImages || moveVideo) {
					String dirExists = "";
					if (moveImages) {
						dirExists = verifyDirExists(IMAGE);
					}
					if (moveVideo) {
						dirExists = verifyDirExists(VIDEO);
					}
					if (dirExists.equals(SAFE)) {
						moveAsync = new MoveFile();
						moveAsync.execute((Void[])null);
					} else {
						Toast.makeText(MoveFileToVault.this, 
								R.string.destination_folder_not_found, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(MoveFileToVault.this, "Failed to import.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Gets the folder keys on the UI thread, then starts the hide service from the background
	 * step. A key read failure or an empty key leaves the service unstarted, and the task cancels
	 * itself.
	 */
	private class MoveFile extends AsyncTask<Void, Integer,Boolean> {

		/**
		 * Set when reading a key throws, so doInBackground skips starting the service.
		 */
		private boolean cancel;
		/**
		 * Set when a key comes back null or empty; the toast for it is shown right away.
		 */
		private boolean corrupted = false;
		/**
		 * False after an IOException while reading a key; onPostExecute then shows the storage
		 * toast.
		 */
		private boolean SDCard = true;

		@Override
		protected void onPreExecute() {
			cancel = false;
			dialogProgress = new ProgressDialog(MoveFileToVault.this);
			dialogProgress.setMessage("Hiding selected files...");
			dialogProgress.setCancelable(false);
			dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The maximum is the total file count across both maps, matching the progress_count
			// updates from the service.
			dialogProgress.setMax(imageFiles.size() + videoFiles.size());
			dialogProgress.setProgress(0);
			dialogProgress.show();
			if(moveImages){
				try {
					encryptionMultipleImagKey = Utils.getEncryptionKey(selectedImageFolder, userPassword, IMAGE);
				} catch (NoSuchAlgorithmException e) {
					cancel = true;
					// Rethrown unchecked on the UI thread, so the task never reaches
					// doInBackground.
					throw Utils.catchEx(e);
				} catch (IOException e) {
					cancel = true;
					SDCard = false;
				}
				if (!cancel) {
					// Checked only when reading succeeded, so an I/O failure does not also show
					// the "corrupted" toast.
					if (encryptionMultipleImagKey == null || encryptionMultipleImagKey.length == 0)
					{
						Toast.makeText(MoveFileToVault.this, "Files can not be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();
						corrupted = true;
					}
				}
			}
			if(moveVideo){
				try {
					encryptionMultipleVidKey = Utils.getEncryptionKey(selectedVideoFolder, userPassword, VIDEO);
				} catch (NoSuchAlgorithmException e) {
					cancel = true;
					throw Utils.catchEx(e);
				} catch (IOException e) {
					cancel = true;
					SDCard = false;
				}
				if (!cancel) {
					if (encryptionMultipleVidKey == null || encryptionMultipleVidKey.length == 0)
					{
						Toast.makeText(MoveFileToVault.this, "Files can not be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();
						corrupted = true;
					}
				}
			}	
		}

		@Override
		protected Boolean doInBackground(Void... e) {
			if (!cancel && !corrupted) {
				String type = "";
				
				// The work moves to a service, so hiding goes on after this activity closes. The
				// action, file maps, keys and target folders together make up the service's whole
				// input; the package keeps the intent inside this app.
				Intent serviceIntent = new Intent();
				serviceIntent.setAction("com.bridarel.supervault.ServiceHideMultimedia.MULTIPLE");
				serviceIntent.setPackage(getPackageName());
				serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				if(moveImages){
					// HashMap is Serializable, so each map travels whole inside the intent.
					serviceIntent.putExtra("selected_images", imageFiles);
					serviceIntent.putExtra("encryption_key_images", encryptionMultipleImagKey);
					serviceIntent.putExtra("target_folder_images", selectedImageFolder);
					type = IMAGE;
				}
				if(moveVideo){
					serviceIntent.putExtra("selected_videos", videoFiles);
					serviceIntent.putExtra("encryption_key_videos", encryptionMultipleVidKey);
					serviceIntent.putExtra("target_folder_videos", selectedVideoFolder);
					if(type.equals(IMAGE)){
						type = MULTIMEDIA;
					}else{
						type = VIDEO;
					}
				}
				// "image" or "video" for a single kind, and "multimedia" when both kinds are
				// present.
				serviceIntent.putExtra("selected_media_type", type);
				serviceIntent.putExtra("screen_width", screenWidth);
				serviceIntent.putExtra("vault_path", vaultPath);

				// The task ends once the service starts; progress and completion arrive through
				// brHide.
				startService(serviceIntent);
				return true;
			} else {
				// Cancelling makes the framework call onCancelled instead of onPostExecute, which
				// still closes the dialog.
				moveAsync.cancel(true);
				return false;
			}	
		}

		@Override
		public void onProgressUpdate(Integer... params) {
			dialogProgress.incrementProgressBy(1);
		}

		@Override
		protected void onCancelled(Boolean result) {
			// doInBackground cancels the task when it starts no service; the dialog still closes
			onPostExecute(result);
		}

		@Override
		protected void onPostExecute(Boolean result) {
				
			// After a successful start, the dialog stays open until the finish broadcast closes
			// it.
			if (!result) {
				try{
					dialogProgress.dismiss();
					dialogProgress = null;
				}catch(Exception e){
					//Do nothing
				}
				
				// Only a storage failure gets a toast here; an empty key already had its toast in
				// onPreExecute.
				if (!SDCard) {
					Toast.makeText(MoveFileToVault.this, R.string.files_cannot_be_moved, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
