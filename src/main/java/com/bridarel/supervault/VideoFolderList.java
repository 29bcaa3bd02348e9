/*
 * Shows the vault's video folders as a list and lets the user open, create, rename, delete, sort
 * and inspect them. Each folder is a directory under the vault path read from the database, and it
 * has a thumbnail directory of the same name under a second tree; create, rename and delete act on
 * both. Folder data is held twice, in mFolderInfoList and in the adapter's own row list. Every
 * change updates both, so a row position points to the same folder in each. The list is cleared on
 * pause and reloaded by a background task on each resume, and stopping the screen by most routes
 * broadcasts a logout that finishes every screen listening for it.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoFolderList extends Activity {
	/**
	 * Appended to vaultPath to form the folder root: for a vault path "/sdcard", a folder "Trips"
	 * lives at "/sdcard/SuperVault/Video/Trips".
	 */
	private static final String VIDEO_FOLDERS_PATH = "/SuperVault/Video/";
	/**
	 * Root of the thumbnail tree, with one directory per folder: the same "Trips" keeps its
	 * thumbnails in "/sdcard/SuperVault/Thumbnail/Video/Trips".
	 */
	private static final String VIDEO_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Video/";
	private String vaultPath;
	private TextView mTextView;
	private Context ctx;
	private LoadVideoFolder myAsync;
	private boolean sortEnabled;
	private BroadcastReceiver br;
	/**
	 * While true, onStop broadcasts logout. Each route that should keep the session (opening a
	 * folder, pressing back) sets it false just before leaving, and onStart sets it true again.
	 */
	private boolean close;
	private DatabaseHelper mDbh;

	// Dialog Variables

	private Dialog dialog;
	/**
	 * These three views are bound only when the create-folder dialog is built, and CreateFolder
	 * reads them in its callbacks, so that task must only be started from that dialog.
	 */
	private TextView existName;
	private TextView incorrectName;
	private ProgressBar mProgressBarCreateFolder;

	// Create New Folder Variables
	private static final String NO_FILE = "com.bridarel.supervault.no_file";
	/**
	 * Status tokens for folder creation. The first entry returned by
	 * Utils.generateDirectoryKeyFile is compared with them, and CreateFolder sets NOT_SAFE or
	 * NO_FILE itself when an exception is caught.
	 */
	private static final String FILE_EXIST = "com.bridarel.supervault.file_exist";
	private static final String SAFE = "com.bridarel.supervault.safe";
	private static final String NOT_SAFE = "com.bridarel.supervault.not_safe";

	// Folder Properties Variables

	private String itemPath;

	// Dialogs

	private static final int DIALOG_CREATE_NEW_FOLDER = 0;
	/**
	 * Ids passed to showDialog. Each handler calls removeDialog when it is done, so the next
	 * showDialog rebuilds the dialog from the current videoFolderName and itemPath.
	 */
	private static final int DIALOG_FOLDER_PROPERTIES = 1;
	private static final int DIALOG_DELETE_FOLDER = 2;
	private static final int DIALOG_RENAME_FOLDER = 3;
	private static final int DIALOG_SORT_BY = 4;

	// Rename Dialog

	private String videoFolderName;

	private ListView mListView;

	private VideoFolderAdapter videoFolderAdapter;

	/**
	 * Model behind the list. Its order matches the adapter's rows, which is why click handlers can
	 * read a folder name from it by row position.
	 */
	private ArrayList<VideoFolderInfo> mFolderInfoList = new ArrayList<VideoFolderInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videos_list_layout);

		// FLAG_SECURE, on API 14 and above, keeps this window's content out of screenshots and the
		// recent-apps preview.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		// The receiver finishes this screen on logout, including the logout this screen broadcasts
		// itself from onStop.
		br = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(br, intentFilter);
		close = true;

		// The vault path is read once and the helper is closed at once. onPause reads it again if
		// it came back null or empty.
		mDbh = new DatabaseHelper(this);
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();

		// The base context is handed to key generation in createNewFolder and createRandomFolder.
		ctx = getBaseContext();

		mListView = (ListView) findViewById(R.id.video_list);
		mTextView = (TextView) findViewById(R.id.video_list_title);
		mTextView.setText("Videos".toUpperCase());

		videoFolderAdapter = new VideoFolderAdapter(getApplicationContext());

		mListView.setAdapter(videoFolderAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				String name = mFolderInfoList.get(position).getFolderName();
				
				// Cleared so that stopping this screen to show the folder's video list does not
				// broadcast logout.
				close = false;
				Intent intent = new Intent(VideoFolderList.this, VideoList.class);
				intent.putExtra("videoFolderName", name);
				startActivity(intent);
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				String name = mFolderInfoList.get(position).getFolderName();
				// itemPath is set before the quick action opens, so a later properties dialog
				// measures this folder. Returning true consumes the long press, so no ordinary
				// click follows it.
				itemPath = vaultPath + VIDEO_FOLDERS_PATH + name;
				setFolderQuickAction(v, name);
				return true;
			}
		});

		mTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap on the header points itemPath at the whole video root, which the header's
				// Properties action then measures.
				itemPath = vaultPath + VIDEO_FOLDERS_PATH;
				setImageQuickAction(v);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		close = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The true set here is switched off almost at once by the task's onPreExecute, which runs
		// synchronously inside execute. onPostExecute switches it back on when loading ends.
		sortEnabled = true;
		// Both collections are emptied before the reload, so rows from an earlier visit are not
		// shown twice.
		videoFolderAdapter.clearData();
		videoFolderAdapter.notifyDataSetChanged();
		mFolderInfoList.clear();

		myAsync = new LoadVideoFolder();
		myAsync.execute(new Void[] { null });
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Because everything is dropped on pause, the list always reflects the disk after the next
		// resume, including changes made inside VideoList.
		videoFolderAdapter.clearData();
		videoFolderAdapter.notifyDataSetChanged();
		mFolderInfoList.clear();
		if (vaultPath == null || vaultPath.equalsIgnoreCase("")) {
			mDbh = new DatabaseHelper(this);
			vaultPath = mDbh.getDBVaultPath();
			mDbh.close();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pressing Home, for example, leaves close true and logs out every listening screen. Back
		// and opening a folder set it false beforehand, so those routes skip the broadcast.
		if(close){
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(broadcastIntent);			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(br);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns to the previous screen, so the session is kept rather than logged out
			// in onStop.
			close = false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_folder_list_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		

		// Sort by needs at least two folders (one folder leaves nothing to order). It also stays
		// disabled while LoadVideoFolder is still filling the list.
		if (mFolderInfoList != null && mFolderInfoList.size() >= 2) {
			MenuItem mItem = menu.findItem(R.id.image_folder_list_menu_sort_by);
			mItem.setEnabled(true);
		} else {
			MenuItem mItem = menu.findItem(R.id.image_folder_list_menu_sort_by);
			mItem.setEnabled(false);
		}
		
		if(!sortEnabled){
			menu.findItem(R.id.image_folder_list_menu_sort_by).setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.image_folder_list_menu_new_folder:
			showDialog(DIALOG_CREATE_NEW_FOLDER);
			break;
		case R.id.image_folder_list_menu_sort_by:
			showDialog(DIALOG_SORT_BY);
			break;
		case R.id.image_folder_list_menu_properties:
			videoFolderName = "Videos";
			// The root is measured without its trailing slash.
			itemPath = vaultPath + "/SuperVault/Video";
			// If vaultPath ends in "/", for example "/sdcard/", the join gives
			// "/sdcard//SuperVault/Video", and this turns it into "/sdcard/SuperVault/Video".
			itemPath = itemPath.replace("//", "/");
			showDialog(DIALOG_FOLDER_PROPERTIES);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Quick action for the list header, offering a new folder or properties of the whole root. It
	 * relies on the header click having already set itemPath to the root.
	 */
	public void setImageQuickAction(View v) {

		final QuickAction mQuickAction;

		ActionItem newAction = new ActionItem();
		newAction.setTitle("New Folder");
		newAction
				.setIcon(this.getResources().getDrawable(R.drawable.ic_add_folder));

		ActionItem propertiesAction = new ActionItem();
		propertiesAction.setTitle("Properties");
		propertiesAction.setIcon(this.getResources().getDrawable(
				R.drawable.ic_properties_folder));

		mQuickAction = new QuickAction(v);

		newAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_CREATE_NEW_FOLDER);
				mQuickAction.dismiss();
			}
		});

		propertiesAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The properties dialog title is built from this name, giving "VIDEOS folder
				// Properties".
				videoFolderName = "Videos";
				showDialog(DIALOG_FOLDER_PROPERTIES);
				mQuickAction.dismiss();
			}
		});

		mQuickAction.addActionItem(newAction);
		mQuickAction.addActionItem(propertiesAction);

		mQuickAction.setAnimStyle(4);

		mQuickAction.show();
	}

	public void setFolderQuickAction(View view, String name) {
		
		// Stored as the target of the rename, delete and properties dialogs opened from this menu.
		// The caller has already set itemPath to the same folder.
		videoFolderName = name;

		final QuickAction mQuickAction;

		ActionItem openAction = new ActionItem();
		openAction.setTitle("Open Folder");
		openAction.setIcon(this.getResources().getDrawable(
				R.drawable.ic_open_folder));

		ActionItem renameAction = new ActionItem();
		renameAction.setTitle("Rename Folder");
		renameAction.setIcon(this.getResources().getDrawable(
				R.drawable.ic_rename_folder));

		ActionItem deleteFolderAction = new ActionItem();
		deleteFolderAction.setTitle("Delete Folder");
		deleteFolderAction.setIcon(this.getResources().getDrawable(
				R.drawable.ic_delete_folder));

		ActionItem propertiesFolderAction = new ActionItem();
		propertiesFolderAction.setTitle("Properties");
		propertiesFolderAction.setIcon(this.getResources().getDrawable(
				R.drawable.ic_properties_folder));

		mQuickAction = new QuickAction(view);

		openAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuickAction.dismiss();
				
				// Same as a plain item click: leaving for the folder's video list must not trigger
				// logout.
				close = false;
				Intent intent = new Intent(VideoFolderList.this, VideoList.class);
				intent.putExtra("videoFolderName", videoFolderName);
				startActivity(intent);
			}
		});

		renameAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_RENAME_FOLDER);
				mQuickAction.dismiss();
			}

		});

		deleteFolderAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_DELETE_FOLDER);
				mQuickAction.dismiss();
			}
		});

		propertiesFolderAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_FOLDER_PROPERTIES);
				mQuickAction.dismiss();
			}
		});

		mQuickAction.addActionItem(openAction);
		mQuickAction.addActionItem(renameAction);
		mQuickAction.addActionItem(deleteFolderAction);
		mQuickAction.addActionItem(propertiesFolderAction);
		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Called only when showDialog has no cached dialog for the id. The new dialog goes into
		// the shared dialog field and is returned at the end, so each case must assign that field.
		switch (id) {
		case DIALOG_CREATE_NEW_FOLDER:
			dialog = new Dialog(this);
			dialog.setTitle("Create New Folder");
			dialog.setContentView(R.layout.dialog_create_new_folder);

			Button btnCreateFolderOk = (Button) dialog
					.findViewById(R.id.button_create_new_folder);
			Button btnCreateFolderCancel = (Button) dialog
					.findViewById(R.id.button_cancel_create_new_folder);
			existName = (TextView) dialog
					.findViewById(R.id.folder_name_exist_message);
			incorrectName = (TextView) dialog
					.findViewById(R.id.incorrect_folder_name_message);
			final EditText folderNameField = (EditText) dialog
					.findViewById(R.id.create_new_folder_field);
			mProgressBarCreateFolder = (ProgressBar) dialog
					.findViewById(R.id.create_folder_progress_bar);

			existName.setVisibility(View.GONE);
			incorrectName.setVisibility(View.GONE);

			folderNameField.setText("");

			btnCreateFolderOk.setText("Create");

			btnCreateFolderOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Checks run in this order: the name format via Utils.validateName, then the
					// reserved names, then creation in the background. The keyboard is hidden
					// first so the messages and toast are not covered.
					Boolean correctName = Utils.validateName(folderNameField
							.getText().toString());
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							folderNameField.getWindowToken(), 0);
					if (correctName) {
						// Reserved names are compared ignoring case, so "VIDEO" or "cancel" are
						// refused too. The dialog stays open for another try.
						if (folderNameField.getText().toString()
								.equalsIgnoreCase("Video")
								|| folderNameField.getText().toString()
										.equalsIgnoreCase("Cancel")) {

							Toast.makeText(VideoFolderList.this,
									"\"Video\" and \"Cancel\" names\n are reserved", Toast.LENGTH_SHORT).show();
						} else {
							new CreateFolder().execute(folderNameField
									.getText().toString());
						}
					} else {
						// Only one error line is visible at a time: showing the format error hides
						// the name-exists line.
						incorrectName.setVisibility(View.VISIBLE);
						if (existName.isShown())
							existName.setVisibility(View.GONE);
					}
				}
			});

			btnCreateFolderCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					existName.setVisibility(View.GONE);
					incorrectName.setVisibility(View.GONE);
					folderNameField.setText("");

					// Removed rather than dismissed, so the next showDialog builds a fresh dialog
					// with an empty field.
					removeDialog(DIALOG_CREATE_NEW_FOLDER);
				}
			});
			break;

		case DIALOG_FOLDER_PROPERTIES:
			dialog = new Dialog(this);
			
			dialog.setTitle(videoFolderName.toUpperCase() + " folder Properties");
			
			dialog.setContentView(R.layout.dialog_folder_properties_layout);
			// With no cancel, OK is the only way out, and it removes the dialog. A cached dialog
			// closed by back would show the old figures the next time properties are opened.
			dialog.setCancelable(false);

			Button btnFolderPropertiesOk = (Button) dialog
					.findViewById(R.id.button_folder_properties_ok);

			ImageView stripe = (ImageView) dialog
					.findViewById(R.id.folder_properties_dialog_stripe);
			TextView sizeLabel = (TextView) dialog
					.findViewById(R.id.folder_properties_size_label);
			TextView contentLabel = (TextView) dialog
					.findViewById(R.id.folder_properties_contains_label);
			LinearLayout load = (LinearLayout) dialog
					.findViewById(R.id.folder_properties_load_layout);

			sizeLabel.setText("");
			contentLabel.setText("");

			// Folder figures are computed on the UI thread while the dialog is built. The first
			// entry fills the size label and the second the contents label.
			String[] info = Utils.getFolderData(itemPath);
			sizeLabel.setText(info[0]);
			contentLabel.setText(info[1]);

			load.setVisibility(View.GONE);
			stripe.setVisibility(View.VISIBLE);
			sizeLabel.setVisibility(View.VISIBLE);
			contentLabel.setVisibility(View.VISIBLE);
			btnFolderPropertiesOk.setVisibility(View.VISIBLE);

			btnFolderPropertiesOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(DIALOG_FOLDER_PROPERTIES);
					dialog=new Dialog(VideoFolderList.this);
				}
			});
			break;

		case DIALOG_DELETE_FOLDER:
			dialog = new Dialog(this);
			dialog.setTitle("Delete Folder");
			dialog.setContentView(R.layout.dialog_delete_folder);

			Button btnDeleteFolderYes = (Button) dialog
					.findViewById(R.id.button_delete_folder);
			Button btnDeleteFolderNo = (Button) dialog
					.findViewById(R.id.button_no_delete_folder);

			btnDeleteFolderYes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// The outcome is only reported by toast; the dialog is removed in both cases.
					if (deleteFolder(videoFolderName)) {
						Toast.makeText(VideoFolderList.this, "Folder was deleted",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(VideoFolderList.this,
								"Folder could not be deleted", Toast.LENGTH_SHORT)
								.show();
					}
					removeDialog(DIALOG_DELETE_FOLDER);
				}
			});

			btnDeleteFolderNo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(DIALOG_DELETE_FOLDER);
				}
			});
			break;

		case DIALOG_RENAME_FOLDER:
			dialog = new Dialog(this);
			dialog.setTitle("Rename Folder");
			// Rename reuses the create-folder layout, with the confirm button relabelled below.
			dialog.setContentView(R.layout.dialog_create_new_folder);

			Button btnRenameOk = (Button) dialog
					.findViewById(R.id.button_create_new_folder);
			Button btnRenameCancel = (Button) dialog
					.findViewById(R.id.button_cancel_create_new_folder);

			final EditText folderRenameField = (EditText) dialog
					.findViewById(R.id.create_new_folder_field);
			final TextView existRename = (TextView) dialog
					.findViewById(R.id.folder_name_exist_message);
			final TextView incorrectRename = (TextView) dialog
					.findViewById(R.id.incorrect_folder_name_message);

			btnRenameOk.setText("Rename");

			btnRenameOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Boolean correctName = Utils.validateName(folderRenameField
							.getText().toString());
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							folderRenameField.getWindowToken(), 0);
					if (correctName) {
						if (folderRenameField.getText().toString()
								.equalsIgnoreCase("Video")
								|| folderRenameField.getText().toString()
										.equalsIgnoreCase("Cancel")) {
							Toast.makeText(VideoFolderList.this,
									"\"Video\" and \"Cancel\" \n are reserved names", Toast.LENGTH_SHORT).show();
							// After a reserved name the field is cleared, unlike in the create
							// dialog, which keeps the text.
							folderRenameField.setText("");
						} else {
							// A false result is shown as the name-exists message. It also covers
							// the case where the name is free but the directory rename itself
							// failed.
							if (renameFolder(folderRenameField.getText()
									.toString())) {
								existRename.setVisibility(View.GONE);
								incorrectRename.setVisibility(View.GONE);
								folderRenameField.setText("");
								removeDialog(DIALOG_RENAME_FOLDER);
							} else {
								existRename.setVisibility(View.VISIBLE);
								if (incorrectRename.isShown())
									incorrectRename.setVisibility(View.GONE);
							}
						}
					} else {
						incorrectRename.setVisibility(View.VISIBLE);
						if (existRename.isShown())
							existRename.setVisibility(View.GONE);
					}
				}
			});

			btnRenameCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					existRename.setVisibility(View.GONE);
					incorrectRename.setVisibility(View.GONE);
					folderRenameField.setText("");

					removeDialog(DIALOG_RENAME_FOLDER);
				}
			});
			break;

		case DIALOG_SORT_BY:
			dialog = new Dialog(this);
			dialog.setTitle("Sort by");
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dialog_sort_by);

			Button btnSortFolderOk = (Button) dialog
					.findViewById(R.id.button_sort_folders);
			Button btnSortFolderCancel = (Button) dialog
					.findViewById(R.id.button_cancel_sort_folders);

			final RadioButton radio_name = (RadioButton) dialog
					.findViewById(R.id.radio_name);
			final RadioButton radio_ascending = (RadioButton) dialog
					.findViewById(R.id.radio_ascending);
			final RadioButton radio_date = (RadioButton) dialog
					.findViewById(R.id.radio_date);

			// With date hidden, only name or size can be chosen. If name is not checked, size is
			// used, and an unchecked ascending button means descending.
			radio_date.setVisibility(View.GONE);

			btnSortFolderOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (radio_name.isChecked()) {
						if (radio_ascending.isChecked())
							sortAscDescByName("ASC");
						else
							sortAscDescByName("DESC");
					} else {
						if (radio_ascending.isChecked())
							sortAscDescBySize("ASC");
						else
							sortAscDescBySize("DESC");
					}
					removeDialog(DIALOG_SORT_BY);
				}
			});

			btnSortFolderCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(DIALOG_SORT_BY);
				}
			});
			break;
		}
		return dialog;
	}

	private String[] createNewFolder(String name)
			throws NoSuchAlgorithmException, IOException {
		// For vault "/sdcard" and name "Trips" this builds "/sdcard/SuperVault/Video/Trips" and
		// "/sdcard/SuperVault/Thumbnail/Video/Trips" and hands both paths to
		// Utils.generateDirectoryKeyFile.
		String folderPath = vaultPath;
		String folderThPath = folderPath + VIDEO_THUMBNAIL_FOLDERS_PATH + name;
		folderPath = folderPath + VIDEO_FOLDERS_PATH + name;

		String result = Utils.generateDirectoryKeyFile(folderPath, folderThPath,
				ctx, 0);

		// Packs the status, the name and the folder path for CreateFolder.onPostExecute, which
		// reads them in that order.
		return new String[] { result, name, folderPath };
	}

	/**
	 * Renames only when nothing exists yet at the new path. Only the video directory's renameTo
	 * decides success; the thumbnail rename result is not checked. On success the model entry and
	 * the adapter row at the same index take the new name, and the row keeps its file count.
	 */
	private boolean renameFolder(String name) {
		boolean renamed = false;

		String folderPath = vaultPath;
		String newFolderPath = folderPath + VIDEO_FOLDERS_PATH + name;
		String oldFolderPath = folderPath + VIDEO_FOLDERS_PATH
				+ videoFolderName;
		String newThFolderPath = folderPath + VIDEO_THUMBNAIL_FOLDERS_PATH
				+ name;
		String oldThFolderPath = folderPath + VIDEO_THUMBNAIL_FOLDERS_PATH
				+ videoFolderName;

		File newDir = new File(newFolderPath);
		File oldDir = new File(oldFolderPath);
		File newThDir = new File(newThFolderPath);
		File oldThDir = new File(oldThFolderPath);

		if (!newDir.exists()) {
			if (oldDir.renameTo(newDir)) {
				oldThDir.renameTo(newThDir);
				renamed = true;
				int index = renameFolderInList(videoFolderName, name,
						Uri.parse(newFolderPath));
				if (index > -1) {
					renameFolderAdapter(name, index);
				}
			}
		}

		return renamed;
	}

	/**
	 * Linear search for the first exact, case-sensitive name match. It updates that entry's name
	 * and URI and returns its index, or -1 if no entry matches, for example after onPause cleared
	 * the list.
	 */
	private int renameFolderInList(String oldName, String newName, Uri newUri) {
		int index = -1;
		for (int i = 0; i < mFolderInfoList.size(); i++) {
			if (mFolderInfoList.get(i).getFolderName().equals(oldName)) {
				index = i;
				mFolderInfoList.get(i).setFolderName(newName);
				mFolderInfoList.get(i).setFolderUri(newUri);
				break;
			}
		}
		return index;
	}

	/**
	 * Deletes each direct child of the video folder and returns false at the first child that will
	 * not delete; children removed before it stay deleted. File.delete cannot remove a non-empty
	 * subdirectory, so such a child also ends the method with false.
	 */
	private boolean deleteFolder(String fName) {
		boolean deleted = false;

		String folderPath = vaultPath;
		String thumbFolderPath = folderPath + VIDEO_THUMBNAIL_FOLDERS_PATH
				+ fName;
		folderPath = folderPath + VIDEO_FOLDERS_PATH + fName;

		File dir = new File(folderPath);
		File thDir = new File(thumbFolderPath);

		// list() gives null when the path is missing or is not a directory. In that case the loop
		// is skipped and the outcome rests on dir.delete alone.
		String[] children = dir.list();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if (!new File(dir, children[i]).delete()) {
					return deleted;
				}
			}
		}
		// Thumbnails are touched only after the video folder itself is gone; failures while
		// deleting them are ignored.
		if (dir.delete()) {
			// Remove the matching thumbnail folder as well
			children = thDir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					new File(thDir, children[i]).delete();
				}
			}
			thDir.delete();
			// The model entry is removed only when the adapter found a row with that name, which
			// keeps the two lists aligned.
			if (removeVideoAdapter(fName)) {
				removeVideoFromList(fName);
			}
			deleted = true;
		}

		return deleted;
	}

	private void removeVideoFromList(String name) {
		for (int i = 0; i < mFolderInfoList.size(); i++) {
			if (mFolderInfoList.get(i).getFolderName().equals(name)) {
				mFolderInfoList.remove(i);
				break;
			}
		}
	}

	/**
	 * Returns the first entry whose name matches exactly, or null.
	 */
	private VideoFolderInfo getFolderInfoItem(String name) {
		VideoFolderInfo info = null;
		for (int i = 0; i < mFolderInfoList.size(); i++) {
			if (mFolderInfoList.get(i).getFolderName().equals(name)) {
				info = mFolderInfoList.get(i);
				break;
			}
		}
		return info;
	}

	/**
	 * Runs when the root is empty or unreadable. It creates a "Default" folder and its key, and if
	 * key generation fails with IOException it deletes the folder again and returns false, so no
	 * thumbnail directory is made.
	 */
	private boolean createRandomFolder() throws NoSuchAlgorithmException {
		String path = vaultPath;
		path += VIDEO_FOLDERS_PATH;
		path += "Default";
		File dir = new File(path);
		dir.mkdirs();

		try {
			Utils.generateDirectoryKey(path, ctx);
		} catch (IOException e) {
			e.printStackTrace();
			deleteFolder(dir.getName());
			return false;
		}

		// Swaps the video segment for the thumbnail segment: "/sdcard/SuperVault/Video/Default"
		// becomes "/sdcard/SuperVault/Thumbnail/Video/Default".
		path = path.replace(VIDEO_FOLDERS_PATH, VIDEO_THUMBNAIL_FOLDERS_PATH);
		File dir2 = new File(path);
		dir2.mkdirs();

		return true;
	}

	/**
	 * Counts only the entries directly in the folder whose names end in ".dat" and builds the
	 * label. Three matches give "3 files", one gives "1 file", and none or an unreadable folder
	 * give "0 files".
	 */
	private String getChNr(String name) {
		String nr = "";
		int count = 0;

		String path = vaultPath;
		path = path + VIDEO_FOLDERS_PATH + name;
		File folder = new File(path);

		String[] chList = folder.list();

		if (chList != null) {
			for (int i = 0; i < chList.length; i++) {
				if (chList[i].endsWith(".dat")) {
					count++;
				}
			}
			if (count == 1) {
				nr += count + " file";
			} else {
				nr += count + " files";
			}
		} else {
			nr += "0 files";
		}
		return nr;
	}

	/**
	 * Appends one row and refreshes the list. Callers add the matching VideoFolderInfo to
	 * mFolderInfoList first, so positions stay aligned.
	 */
	public void addFolder(String folderName, String folderChNr) {
		videoFolderAdapter.addFolder(folderName, folderChNr);
		videoFolderAdapter.notifyDataSetChanged();
	}

	private void renameFolderAdapter(String folderName, int index) {
		videoFolderAdapter.renameFolder(folderName, index);
		videoFolderAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns true only when the adapter found and removed a row with this name.
	 */
	private boolean removeVideoAdapter(String name) {
		boolean removed = false;
		if (videoFolderAdapter.removeVideo(name)) {
			videoFolderAdapter.notifyDataSetChanged();
			removed = true;
		}
		return removed;
	}

	/**
	 * Sorts lowercased names with plain String ordering, not the Collator used at load time. Each
	 * sorted name is mapped back to its entry through a parallel lowercased copy.
	 */
	private void sortAscDescByName(String mode) {

		ArrayList<String> tempSortName = new ArrayList<String>();
		ArrayList<String> temp = new ArrayList<String>();
		ArrayList<Uri> sortUri = new ArrayList<Uri>();
		ArrayList<String> sortNr = new ArrayList<String>();
		ArrayList<String> sortName = new ArrayList<String>();

		for (int i = 0; i < mFolderInfoList.size(); i++) {
			tempSortName.add(mFolderInfoList.get(i).getFolderName()
					.toLowerCase());
			temp.add(mFolderInfoList.get(i).getFolderName().toLowerCase());
		}
		Collections.sort(tempSortName);
		if (mode.equalsIgnoreCase("DESC")) {
			Collections.reverse(tempSortName);
		}

		for (int i = 0; i < tempSortName.size(); i++) {
			// Example: names "b", "A", "c" give temp "b", "a", "c", which sort to "a", "b", "c".
			// "a" is found at index 1, so "A" comes first. Nulling the matched slot lets a second
			// equal lowercase name, such as "Dog" after "dog", find the other index.
			int index = temp.indexOf(tempSortName.get(i));
			if (index < mFolderInfoList.size()) {
				temp.set(index, null);
				sortName.add(mFolderInfoList.get(index).getFolderName());
				sortNr.add(mFolderInfoList.get(index).getFolderChNumber());
				sortUri.add(mFolderInfoList.get(index).getFolderUri());
			}
		}

		// The model and the adapter are both rebuilt from the same three parallel lists, so
		// positions match afterwards.
		videoFolderAdapter.clearData();
		videoFolderAdapter.notifyDataSetChanged();
		mFolderInfoList.clear();
		for (int i = 0; i < sortName.size(); i++) {
			mFolderInfoList.add(new VideoFolderInfo(sortName.get(i), sortNr
					.get(i), sortUri.get(i)));
		}
		videoFolderAdapter.replaceData(sortName, sortNr);
		videoFolderAdapter.notifyDataSetChanged();
	}

	// MODE= ASC || DESC
	private void sortAscDescBySize(String mode) {

		// A folder's size is the sum of the lengths of its direct children; nested contents are
		// not counted. Distinct sizes are sorted, then the names with each size are collected from
		// the map.
		ArrayList<Uri> sortUri = new ArrayList<Uri>();
		ArrayList<String> sortNr = new ArrayList<String>();
		ArrayList<String> sortName = new ArrayList<String>();

		ArrayList<String> tempName = new ArrayList<String>();
		ArrayList<Long> tempFoldSize = new ArrayList<Long>();
		HashMap<String, String> foldSize = new HashMap<String, String>();

		for (int i = 0; i < mFolderInfoList.size(); i++) {
			String folderPath = vaultPath;
			folderPath = folderPath + VIDEO_FOLDERS_PATH
					+ mFolderInfoList.get(i).getFolderName();
			// get directory info
			File dir = new File(folderPath);
			long dirSize = 0;

			String[] children = dir.list();
			if (children != null && children.length > 0) {
				for (int j = 0; j < children.length; j++) {
					dirSize += new File(dir, children[j]).length();
				}
			}

			// Sizes are stored as strings and matched later by comparing with Long.toString of
			// each sorted size.
			foldSize.put(mFolderInfoList.get(i).getFolderName(),
					dirSize + "");

			if (!tempFoldSize.contains(dirSize))
				tempFoldSize.add(dirSize);
		}

		Collections.sort(tempFoldSize);

		if (mode.equalsIgnoreCase("DESC")) {
			Collections.reverse(tempFoldSize);
		}

		for (int i = 0; i < tempFoldSize.size(); i++) {
			tempName.clear();
			for (Map.Entry<String, String> folder : foldSize.entrySet()) {
				if (tempFoldSize.get(i).toString()
						.equals(folder.getValue())) {
					tempName.add(folder.getKey());
				}
			}
			// Names with the same size are always ordered ascending, even in DESC. For A=10, B=5,
			// C=10, ASC gives B, A, C and DESC gives A, C, B.
			if (tempName.size() > 1)
				Collections.sort(tempName);
			VideoFolderInfo item;
			for (int j = 0; j < tempName.size(); j++) {
				item = getFolderInfoItem(tempName.get(j));
				if (item != null) {
					sortName.add(item.getFolderName());
					sortNr.add(item.getFolderChNumber());
					sortUri.add(item.getFolderUri());
				}
			}
		}

		videoFolderAdapter.clearData();
		videoFolderAdapter.notifyDataSetChanged();
		mFolderInfoList.clear();
		for (int i = 0; i < sortName.size(); i++) {
			mFolderInfoList.add(new VideoFolderInfo(sortName.get(i), sortNr
					.get(i), sortUri.get(i)));
		}
		videoFolderAdapter.replaceData(sortName, sortNr);
		videoFolderAdapter.notifyDataSetChanged();
	}

	/**
	 * One folder in the model: its name, its file-count label from getChNr, and a URI parsed from
	 * its path. The label is kept unchanged on rename.
	 */
	private class VideoFolderInfo {
		private String folderName;
		private String folderChNumber;
		private Uri folderUri;

		public VideoFolderInfo(String folderName, String folderChNumber,
				Uri folderUri) {
			this.folderName = folderName;
			this.folderChNumber = folderChNumber;
			this.folderUri = folderUri;
		}

		public String getFolderName() {
			return folderName;
		}

		public void setFolderName(String newName) {
			this.folderName = newName;
		}

		public String getFolderChNumber() {
			return folderChNumber;
		}

		public Uri getFolderUri() {
			return folderUri;
		}

		public void setFolderUri(Uri newUri) {
			this.folderUri = newUri;
		}
	}

	/**
	 * Loads the folder root off the UI thread. Sorting is blocked from onPreExecute until
	 * onPostExecute, so a sort cannot run while the list is only partly filled.
	 */
	private class LoadVideoFolder extends
			AsyncTask<Void, String, Boolean> {

		@Override
		protected void onPreExecute() {
			sortEnabled = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String path = vaultPath;
			path = path + VIDEO_FOLDERS_PATH;

			File folders = new File(path);

			File[] folderList = folders.listFiles();

			// An empty or unreadable root gets a "Default" folder instead, shown with "0 files".
			if (folderList != null && folderList.length > 0) {
				String[] strFolderList = new String[folderList.length];
				for (int i = 0; i < folderList.length; i++) {
					strFolderList[i] = folderList[i].getAbsolutePath();
				}

				// Full paths are ordered by the default locale's Collator. They all share the same
				// prefix, so the order follows the folder names.
				Arrays
						.sort(strFolderList, Collator
								.getInstance());

				for (int i = 0; i < strFolderList.length; i++) {
					String item = strFolderList[i];

					// The name is the text after the last "/": ".../Video/Trips" gives "Trips".
					String name = item.substring(item.lastIndexOf("/") + 1);
					String chNr = getChNr(item.substring(item.lastIndexOf("/") + 1));

					// Each folder is added to mFolderInfoList and to the adapter via
					// publishProgress, on the UI thread and in the same order.
					publishProgress(name, chNr, item);
				}
			} else {
				try {
					if (createRandomFolder()) {
						publishProgress("Default", "0 files", path + "Default");
					}
				} catch (NoSuchAlgorithmException e) {
					// The exception returned by Utils.catchEx is thrown from the background
					// thread.
					throw Utils.catchEx(e);
				}
			}
			return true;

		}

		/**
		 * Runs on the UI thread with name, count label and path, in the order publishProgress sent
		 * them.
		 */
		public void onProgressUpdate(String... params) {
			mFolderInfoList.add(new VideoFolderInfo(params[0], params[1], Uri.parse(params[2])));
			addFolder(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			sortEnabled = true;
		}

	}

	/**
	 * Shows the progress bar inside the create dialog, builds the folder off the UI thread, then
	 * turns the status into either a new row or a message in that dialog.
	 */
	private class CreateFolder extends AsyncTask<String, Void, String[]> {

		@Override
		protected void onPreExecute() {
			mProgressBarCreateFolder.setVisibility(View.VISIBLE);
		}

		@Override
		protected String[] doInBackground(String... params) {
			// If an exception is caught, res stays a three-slot array with only the status set.
			// onPostExecute reads the other two slots only on SAFE.
			String[] res = new String[3];
			try {
				res = createNewFolder(params[0]);
			} catch (NoSuchAlgorithmException e) {
				res[0] = NOT_SAFE;
			} catch (IOException e) {
				res[0] = NO_FILE;
			}

			return res;
		}

		@Override
		protected void onPostExecute(String[] result) {
			mProgressBarCreateFolder.setVisibility(View.GONE);
			// On SAFE the dialog closes and the folder is appended at the end with "0 files",
			// without re-sorting. FILE_EXIST and NOT_SAFE each show their own message, and any
			// other status, NO_FILE included, shows the I/O message.
			if (result[0].equals(SAFE)) {
				existName.setVisibility(View.GONE);
				incorrectName.setVisibility(View.GONE);

				removeDialog(DIALOG_CREATE_NEW_FOLDER);

				mFolderInfoList.add(new VideoFolderInfo(result[1],
						"0 files", Uri.parse(result[2])));
				addFolder(result[1], "0 files");
			} else if (result[0].equals(FILE_EXIST)) {
				existName.setText(R.string.folder_name_exist);
				existName.setVisibility(View.VISIBLE);

				if (incorrectName.isShown())
					incorrectName.setVisibility(View.GONE);
			} else if (result[0].equals(NOT_SAFE)) {
				existName.setText(R.string.create_folder_not_safe);
				existName.setVisibility(View.VISIBLE);

				if (incorrectName.isShown())
					incorrectName.setVisibility(View.GONE);
			} else {
				existName
						.setText(R.string.io_exception);
				existName.setVisibility(View.VISIBLE);
				if (incorrectName.isShown())
					incorrectName.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds its own name and count rows, separate from mFolderInfoList. It never notifies itself,
	 * so each change must be followed by notifyDataSetChanged, as the activity's wrapper methods
	 * do.
	 */
	static class VideoFolderAdapter extends BaseAdapter {

		private List<VideoFolderInfoAdapter> videoFolders = new ArrayList<VideoFolderInfoAdapter>();

		private LayoutInflater mInflater;

		public VideoFolderAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void addFolder(String folder, String folderChNr) {
			videoFolders.add(new VideoFolderInfoAdapter(folder, folderChNr));
		}

		public int getCount() {
			return videoFolders.size();
		}

		public VideoFolderInfoAdapter getItem(int position) {
			return videoFolders.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Removes only the first row whose name matches exactly.
		 */
		public boolean removeVideo(String name) {
			boolean removed = false;
			for (int i = 0; i < videoFolders.size(); i++) {
				if (videoFolders.get(i).getAdapterFolderName().equals(name)) {
					videoFolders.remove(i);
					removed = true;
					break;
				}
			}
			return removed;
		}

		public void clearData() {
			videoFolders.clear();
		}

		/**
		 * The index comes from renameFolderInList, so it is valid only while both lists keep the
		 * same order.
		 */
		public void renameFolder(String name, int index) {
			String chNr = videoFolders.get(index).getAdapterFolderChNr();
			videoFolders.set(index, new VideoFolderInfoAdapter(name, chNr));
		}

		/**
		 * The two lists are parallel: folderChNr must have at least as many entries as folder.
		 */
		public void replaceData(ArrayList<String> folder,
				ArrayList<String> folderChNr) {

			videoFolders.clear();
			for (int i = 0; i < folder.size(); i++) {
				videoFolders.add(new VideoFolderInfoAdapter(folder.get(i),
						folderChNr.get(i)));
			}

		}

		static class ViewHolder {
			TextView mTitleText;
			ImageView mImageFolder;
		}

		private class VideoFolderInfoAdapter {
			private String adapterFolderName;
			private String adapterFolderChNr;

			public VideoFolderInfoAdapter(String name, String chNr) {
				this.adapterFolderName = name;
				this.adapterFolderChNr = chNr;
			}

			public String getAdapterFolderName() {
				return adapterFolderName;
			}

			public String getAdapterFolderChNr() {
				return adapterFolderChNr;
			}
		}

		/**
		 * Reuses recycled row views through the ViewHolder stored as the view's tag, so
		 * findViewById runs only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.video_folder_list_item, null);
				holder = new ViewHolder();
				holder.mTitleText = (TextView) convertView
						.findViewById(R.id.video_folder_list_name);
				holder.mImageFolder = (ImageView) convertView
						.findViewById(R.id.video_folder_list_icon_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The row label is the name with the count label in brackets, for example "Trips (3
			// files)".
			holder.mTitleText.setText(videoFolders.get(position)
					.getAdapterFolderName()
					+ " ("
					+ videoFolders.get(position).getAdapterFolderChNr()
					+ ")");
			holder.mImageFolder
					.setImageResource(R.drawable.icon_video_folder);
			return convertView;
		}
	}
}
