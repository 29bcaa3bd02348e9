/*
 * Lists the hidden files of one Other folder and lets the user open, unvault, move or delete them,
 * with each file operation run as an AsyncTask that reports a status string to its onPostExecute.
 * LoadFiles reads the folder key into encryptionKey, which OpenFile, UnvaultFile and MoveFile then
 * use, so those only work once a load has run. A long press stores the row in selectedFile and
 * shows a QuickAction, whose items open dialogs that start the tasks. The close flag decides
 * whether onStop broadcasts a logout, and dontClearLists keeps the list when FileManager returns a
 * folder choice.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the files that OtherFragmentTab hid in one Other folder
 * (<vault>/SuperVault/Other/<otherFolderName>) and opens, unvaults, moves and deletes them.
 * Each hidden file is <hash><ext>.dat with its encrypted original path in <hash><ext>.vinfo.
 * Files of up to 1216 bytes are encrypted whole; larger ones carry the header scheme of the
 * videos: the first 1200 bytes are encrypted into 1216 bytes at the start and the 16 original
 * bytes they cover are appended at the end.
 */
public class OtherFileList extends Activity {

	/***********************************************
	 * Load the files of the current folder
	 ***********************************************/
	private class LoadFiles extends AsyncTask<Void, OtherFileInfo, Boolean> {

		/**
		 * False when the card is not available or reading the folder key threw an IOException;
		 * both end in the same missing-card message.
		 */
		private boolean SDCard;
		/**
		 * Set only when the card is there but the key came back null or empty.
		 */
		private boolean corrupted = false;

		@Override
		protected void onPreExecute() {
			// The key is read here on the UI thread, and encryptionKey is assigned nowhere else,
			// so every later decrypt and move uses the key of the last load.
			SDCard = Utils.getSDCardState();
			try {
				encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(ctx, folderPath, "other");
			} catch (NoSuchAlgorithmException e) {
				// The result of Utils.catchEx is thrown, so a missing algorithm ends the task
				// instead of showing a message.
				throw Utils.catchEx(e);
			} catch (IOException e) {
				SDCard = false;
			}
			// Checked only with the card present, so onPostExecute reports a missing card before a
			// corrupted folder.
			if ((SDCard) && ((encryptionKey == null) || (encryptionKey.length == 0))) {
				corrupted = true;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Returning false shows an empty list; onPostExecute picks the message from SDCard and
			// corrupted first.
			if (!SDCard || corrupted) {
				return false;
			}
			// File.list gives null when the folder does not exist or is not a directory.
			String[] list = new File(folderPath).list();
			if (list == null) {
				return false;
			}
			ArrayList<String> allFiles = new ArrayList<String>();
			Collections.addAll(allFiles, list);
			ArrayList<OtherFileInfo> files = new ArrayList<OtherFileInfo>();
			for (int i = 0; i < list.length; i++) {
				// On cancel onPostExecute is not called, so the value returned here is not used.
				if (isCancelled()) {
					return true;
				}
				// A name counts when its .vinfo sibling is listed too: "3f2a.pdf.dat" needs
				// "3f2a.pdf.vinfo", found by cutting at the last dot.
				String item = list[i];
				// only a .dat with its .vinfo is a hidden file
				if (item.endsWith(".dat")
						&& allFiles.contains(item.substring(0, item.lastIndexOf(".")) + ".vinfo")) {
					String path = folderPath + "/" + item;
					// A null original name falls back to the vault file name inside OtherFileInfo.
					files.add(new OtherFileInfo(path, Utils.getOriginalFileName(path, encryptionKey)));
				}
			}
			// Order by original name
			Collections.sort(files, new Comparator<OtherFileInfo>() {
				@Override
				public int compare(OtherFileInfo f1, OtherFileInfo f2) {
					// Lower-casing both names gives a case-insensitive order; Collections.sort is
					// stable, so equal names keep their listing order.
					return f1.getOriginalName().toLowerCase().compareTo(f2.getOriginalName().toLowerCase());
				}
			});
			// Rows are published only after every name is decrypted and sorted, so the list fills
			// in sorted order.
			for (int i = 0; i < files.size(); i++) {
				publishProgress(files.get(i));
			}
			// An empty folder returns false and shows the empty_directory text.
			return files.size() > 0;
		}

		@Override
		protected void onProgressUpdate(OtherFileInfo... values) {
			// onStop cancels the load and onStart clears the adapter and starts a new one, so
			// updates still queued from the cancelled run are dropped here instead of being added
			// to the new list.
			if (!isCancelled()) {
				fileAdapter.addFile(values[0]);
				fileAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!SDCard) {
				Toast.makeText(ctx, R.string.sdcard_missing_load_ohter, Toast.LENGTH_LONG).show();
				showEmpty(R.string.empty_directory);
			} else if (corrupted) {
				showEmpty(R.string.corrupted_directory);
			} else if (!result) {
				showEmpty(R.string.empty_directory);
			} else {
				// Both views are set because an earlier showEmpty may have hidden the list.
				mTextEmpty.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/***********************************************
	 * Decrypt a file to the cache and view it
	 ***********************************************/
	private class OpenFile extends AsyncTask<OtherFileInfo, Void, String> {

		/**
		 * Kept so onPostExecute can point the viewer at the same file or delete it.
		 */
		private String target;

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable; the dialog is dismissed in onPostExecute whatever
			// the result.
			mProgressDialog = ProgressDialog.show(OtherFileList.this, "", "Decrypting file...", true, false);
		}

		@Override
		protected String doInBackground(OtherFileInfo... params) {
			String cacheFolder = vaultPath + CACHE_FOLDER_PATH;
			new File(cacheFolder).mkdirs();
			// The copy keeps the original name, e.g. "report.pdf" becomes
			// <vault>/SuperVault/.cache/.temp/Other/report.pdf, so opening a file of the same name
			// again overwrites the previous copy.
			target = cacheFolder + params[0].getOriginalName();
			String result;
			try {
				result = decryptToFile(params[0].getPath(), new File(target));
			} catch (NoSuchAlgorithmException e) {
				throw Utils.catchEx(e);
			} catch (IOException e) {
				e.printStackTrace();
				// A partly written copy is removed before the failure is reported as "ioex".
				new File(target).delete();
				result = "ioex";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Any exception from dismissing is ignored so the result is still reported.
				mProgressDialog.dismiss();
			} catch (Exception e) {
				// nothing
			}
			if (result.equals("corrupted")) {
				Toast.makeText(OtherFileList.this, R.string.other_file_corrupted, Toast.LENGTH_LONG).show();
			} else if (result.equals("ioex")) {
				Toast.makeText(OtherFileList.this, R.string.other_file_cannot_be_opened, Toast.LENGTH_LONG).show();
			} else {
				// Recorded so onStart, when the user comes back, or onDestroy deletes the
				// decrypted copy.
				fileToView = target;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(target)), getMimeType(target));
				close = false; // the viewer is part of the app's own navigation
				// While the viewer is in front, close stays false so onStop sends no logout;
				// onStart sets it back to true.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app handles this type: the logout on stop is restored and the decrypted
					// copy removed at once.
					close = true;
					new File(target).delete();
					fileToView = null;
					Toast.makeText(OtherFileList.this, R.string.other_file_cannot_be_opened, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/***********************************************
	 * Unvault a file to a folder on the card
	 ***********************************************/
	private class UnvaultFile extends AsyncTask<String, Void, String> {

		/**
		 * Taken from selectedFile in onPreExecute, so a later long press cannot change which file
		 * this task unvaults.
		 */
		private OtherFileInfo file;

		@Override
		protected void onPreExecute() {
			file = selectedFile;
			mProgressDialog = ProgressDialog.show(OtherFileList.this, "", "Un-hide selected file...", true, false);
		}

		@Override
		protected String doInBackground(String... params) {
			// The card is checked again, since it may have gone while the dialog was open.
			if (!Utils.getSDCardState()) {
				return "ioex";
			}
			String targetFile = null;
			// ORIGINAL_TAG asks for the original location from the .vinfo file; any other
			// parameter is a folder path.
			if (params[0].equals(ORIGINAL_TAG)) {
				try {
					// The result is used as the whole target path, file name included.
					targetFile = Utils.getOriginalFolder(file.getPath(), encryptionKey);
				} catch (NoSuchAlgorithmException e) {
					throw Utils.catchEx(e);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace(); // info file does not decrypt
				}
				String sdcard = Environment.getExternalStorageDirectory().toString();
				// A path outside the external storage root, or none at all, falls back to the
				// default folder: with the root at "/storage/emulated/0", "/data/x/a.txt" becomes
				// <default>/a.txt.
				if ((targetFile == null) || !targetFile.startsWith(sdcard)) {
					targetFile = getDefaultUnvaultFolder() + "/" + file.getOriginalName();
				}
			} else {
				// The chosen folder plus the original name, e.g. "/sdcard/Docs" and "a.txt" give
				// "/sdcard/Docs/a.txt".
				targetFile = params[0] + "/" + file.getOriginalName();
			}
			// Joining a folder that ends in "/" gives "//", e.g. "/sdcard/Other//a.txt", which
			// becomes "/sdcard/Other/a.txt".
			targetFile = targetFile.replaceAll("//", "/");

			// Append (nr) until the name is free
			File unvaultFile = new File(targetFile);
			// Each try numbers the unchanged targetFile, so "a.txt" becomes "a(1).txt", then
			// "a(2).txt", never "a(1)(2).txt"; a name without an extension, or starting with its
			// only dot, gets the number at its end.
			int c = 1;
			while (unvaultFile.exists()) {
				String name = targetFile.substring(targetFile.lastIndexOf("/") + 1);
				String newFile;
				if (name.lastIndexOf(".") > 0) {
					newFile = targetFile.substring(0, targetFile.lastIndexOf(".")) + "(" + c + ")"
							+ targetFile.substring(targetFile.lastIndexOf("."));
				} else {
					newFile = targetFile + "(" + c + ")";
				}
				c++;
				unvaultFile = new File(newFile);
			}
			// The result is not checked; a folder that cannot be made shows up as an IOException
			// when the output is opened.
			unvaultFile.getParentFile().mkdirs();

			String result;
			try {
				result = decryptToFile(file.getPath(), unvaultFile);
			} catch (NoSuchAlgorithmException e) {
				throw Utils.catchEx(e);
			} catch (IOException e) {
				e.printStackTrace();
				// A partly written output is removed so no incomplete file is left behind.
				unvaultFile.delete();
				return "ioex";
			}
			// The vault copies are deleted only after a full decrypt; on "corrupted" both .dat and
			// .vinfo stay in the vault.
			if (result.equals("success")) {
				// the file is out, remove it from the vault
				new File(file.getPath()).delete();
				new File(getInfoPath(file.getPath())).delete();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				// nothing
			}
			if (result.equals("success")) {
				// Also shows the empty text when this was the last row.
				removeFile(file);
				Toast.makeText(OtherFileList.this, "File was successfully unvaulted", Toast.LENGTH_SHORT).show();
			} else if (result.equals("corrupted")) {
				Toast.makeText(OtherFileList.this, R.string.other_file_corrupted_unvault, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(OtherFileList.this, R.string.io_error_unvaulting_files, Toast.LENGTH_LONG).show();
			}
		}
	}

	/***********************************************
	 * Move a file to another Other folder
	 ***********************************************/
	private class MoveFile extends AsyncTask<String, Void, String> {

		/**
		 * Taken from selectedFile in onPreExecute for the same reason as in UnvaultFile.
		 */
		private OtherFileInfo file;

		@Override
		protected void onPreExecute() {
			file = selectedFile;
			mProgressDialog = ProgressDialog.show(OtherFileList.this, "", "Move selected file...", true, false);
		}

		@Override
		protected String doInBackground(String... params) {
			if (!Utils.getSDCardState()) {
				return "ioex";
			}
			String result;
			try {
				// The parameter is a bare folder name, joined to <vault>/SuperVault/Other/.
				result = moveFile(file.getPath(), vaultPath + OTHER_FOLDERS_PATH + params[0]);
			} catch (NoSuchAlgorithmException e) {
				throw Utils.catchEx(e);
			} catch (IOException e) {
				e.printStackTrace();
				result = "ioex";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				// nothing
			}
			if (result.equals("success")) {
				removeFile(file);
				Toast.makeText(OtherFileList.this, "File was successfully moved", Toast.LENGTH_SHORT).show();
			} else if (result.equals("corrupted")) {
				Toast.makeText(OtherFileList.this, R.string.other_file_corrupted_move, Toast.LENGTH_LONG).show();
			} else if (result.equals("dest_dir_corrupted")) {
				Toast.makeText(OtherFileList.this, R.string.other_file_corrupted_dest_dir, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(OtherFileList.this, R.string.io_error_moving_files, Toast.LENGTH_LONG).show();
			}
		}
	}

	/***********************************************
	 * Create new folder in vault
	 ***********************************************/
	private class CreateFolder extends AsyncTask<String, Void, String[]> {

		@Override
		protected void onPreExecute() {
			// mProgressBarCreateFolder belongs to the create-folder dialog, built in
			// onCreateDialog, so this task is started only from that dialog.
			mProgressBarCreateFolder.setVisibility(View.VISIBLE);
		}

		@Override
		protected String[] doInBackground(String... params) {
			// res[0] holds a status compared against the string constants, res[1] the new folder
			// name.
			String[] res = new String[2];
			try {
				// The returned string is the status itself, matched in onPostExecute against SAFE
				// and FILE_EXIST.
				res[0] = Utils.generateDirectoryKeyFile(vaultPath + OTHER_FOLDERS_PATH + params[0], ctx, 0);
				res[1] = params[0];
			} catch (NoSuchAlgorithmException e) {
				// A missing algorithm is reported as NOT_SAFE and an I/O failure as NO_FILE.
				res[0] = NOT_SAFE;
			} catch (IOException e) {
				res[0] = NO_FILE;
			}
			return res;
		}

		@Override
		protected void onPostExecute(String[] result) {
			mProgressBarCreateFolder.setVisibility(View.GONE);
			if (result[0].equals(SAFE)) {
				existName.setVisibility(View.GONE);
				incorrectName.setVisibility(View.GONE);
				removeDialog(DIALOG_CREATE_NEW_FOLDER);
				// Inserted just before the trailing "Create New Folder" entry with a count of 0,
				// e.g. ["A(2)", "Create New Folder"] becomes ["A(2)", "B(0)", "Create New
				// Folder"]; the list is not sorted again.
				folderList.add(folderList.size() - 1, result[1] + "(0)");
				myAdapter.notifyDataSetChanged();
				// Reopens the move dialog so the new folder can be picked at once.
				showDialog(DIALOG_MOVE_TO);
			} else if (result[0].equals(FILE_EXIST)) {
				existName.setText(R.string.folder_name_exist);
				existName.setVisibility(View.VISIBLE);
				incorrectName.setVisibility(View.GONE);
			} else if (result[0].equals(NOT_SAFE)) {
				existName.setText(R.string.create_folder_not_safe);
				existName.setVisibility(View.VISIBLE);
				incorrectName.setVisibility(View.GONE);
			} else {
				existName.setText(R.string.io_exception);
				existName.setVisibility(View.VISIBLE);
				incorrectName.setVisibility(View.GONE);
			}
		}
	}

	/***********************************************
	 * One hidden file: vault path and original name
	 ***********************************************/
	private static class OtherFileInfo {

		private String path;
		private String originalName;

		public OtherFileInfo(String path, String originalName) {
			this.path = path;
			// Without an original name the row shows the vault name, e.g. "/v/Docs/3f2a.pdf.dat"
			// shows "3f2a.pdf.dat".
			this.originalName = (originalName == null) ? path.substring(path.lastIndexOf("/") + 1) : originalName;
		}

		public String getPath() {
			return path;
		}

		public String getOriginalName() {
			return originalName;
		}
	}

	// ADAPTER
	static class FileAdapter extends BaseAdapter {

		static class ViewHolder {
			TextView mTitleText;
			ImageView mImageFile;
			ImageView mImageOpen;
		}

		/**
		 * The order of this list is the order of the rows on screen.
		 */
		private ArrayList<OtherFileInfo> adapterFiles = new ArrayList<OtherFileInfo>();
		private LayoutInflater mInflater;

		public FileAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void addFile(OtherFileInfo file) {
			adapterFiles.add(file);
		}

		public void removeFile(OtherFileInfo file) {
			// OtherFileInfo does not override equals, so only the same object is removed; the
			// instances passed in come from getItem and are the same ones that were added.
			adapterFiles.remove(file);
		}

		public void clearData() {
			adapterFiles.clear();
		}

		@Override
		public int getCount() {
			return adapterFiles.size();
		}

		@Override
		public OtherFileInfo getItem(int position) {
			return adapterFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the row id, which changes when rows are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder, so the child views are looked up only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.file_manager_item_layout, null);
				holder = new ViewHolder();
				holder.mTitleText = (TextView) convertView.findViewById(R.id.folder_name_file_manager_item);
				holder.mImageFile = (ImageView) convertView.findViewById(R.id.icon_folder_file_manager_item);
				holder.mImageOpen = (ImageView) convertView.findViewById(R.id.icon_button_open_folder_file_manager_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mTitleText.setText(adapterFiles.get(position).getOriginalName());
			holder.mImageFile.setImageResource(R.drawable.icon_file_file_manager);
			// The open-folder button of the shared row layout has no use for files and is hidden.
			holder.mImageOpen.setVisibility(View.GONE);
			return convertView;
		}
	}

	private final static int STRING_SIZE_ENCRYPT = 1200;
	private final static int STRING_SIZE_DECRYPT = 1216;
	/**
	 * Request code for FileManager, checked in onActivityResult.
	 */
	private final static int UNHIDE_FOLDER_REQUEST = 15;
	/**
	 * Dialog ids for showDialog and onCreateDialog.
	 */
	private final static int DIALOG_CREATE_NEW_FOLDER = 0;
	private final static int DIALOG_DELETE_FILE = 1;
	private final static int DIALOG_MOVE_TO = 2;
	private final static int DIALOG_UNVAULT_PATH = 4;

	/**
	 * Passed to UnvaultFile instead of a folder path to ask for the original location.
	 */
	private final static String ORIGINAL_TAG = "com.bridarel.original.tag";
	/**
	 * Status strings of folder creation, compared with the result of
	 * Utils.generateDirectoryKeyFile.
	 */
	private final static String NO_FILE = "com.bridarel.supervault.no_file";
	private final static String FILE_EXIST = "com.bridarel.supervault.file_exist";
	private final static String NOT_SAFE = "com.bridarel.supervault.not_safe";
	private final static String SAFE = "com.bridarel.supervault.safe";
	/**
	 * Sent by onStop and received by the receiver registered in onCreate, which finishes this
	 * activity.
	 */
	private final static String ACTION_LOGOUT = "com.bridarel.supervault.ACTION_LOGOUT";
	/**
	 * Value FileManager returns when no folder was chosen; it starts no unvault.
	 */
	private final static String NO_SET_FOLDER = "no_set_unhide_folder_remain_default";
	private final static String PREF_FILE_NAME = "com.bridarel.Preferences";
	private final static String OTHER_FOLDERS_PATH = "/SuperVault/Other/";
	private final static String CACHE_FOLDER_PATH = "/SuperVault/.cache/.temp/Other/";

	private ListView mListView;
	private TextView mTextEmpty;
	private TextView mTitle;
	private ProgressBar mProgressBarCreateFolder;
	private ProgressDialog mProgressDialog;
	private Dialog dialog;
	private TextView existName;
	private TextView incorrectName;
	private FileAdapter fileAdapter;
	private ArrayAdapter<String> myAdapter;
	private ArrayList<String> folderList = new ArrayList<String>(); // folders for "Move to"
	private LoadFiles loadAsync;
	private BroadcastReceiver br;
	private Context ctx;
	private String vaultPath;
	private String currentFolderName;
	private String folderPath;
	/**
	 * Set by LoadFiles.onPreExecute; null or empty means the folder key could not be read.
	 */
	private byte[] encryptionKey;
	private OtherFileInfo selectedFile; // the file of the last long press
	private String fileToView; // decrypted copy in the cache
	/**
	 * The unvault choice: "original", "default" or "choose"; it starts as "default", matching the
	 * preselected item.
	 */
	private String option;
	/**
	 * True means leaving the screen logs out; it is cleared before the viewer, FileManager or a
	 * back press.
	 */
	private boolean close;
	/**
	 * True while FileManager is open, so the next onStart keeps the list instead of reloading it.
	 */
	private boolean dontClearLists;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_layout);

		if (Build.VERSION.SDK_INT > 13) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}// keep window content out of screenshots

		// Register receiver for logout
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_LOGOUT);
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every logout broadcast finishes this screen, including the one this activity
				// sends itself from onStop.
				finish();
			}
		};
		registerReceiver(br, intentFilter);

		close = true;
		dontClearLists = false;

		DatabaseHelper mDbh = new DatabaseHelper(this);
		// The vault root is read once, then the database helper is closed again.
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();

		ctx = getBaseContext();

		// The starting intent must carry the extra "otherFolderName", or getExtras is null here.
		currentFolderName = getIntent().getExtras().getString("otherFolderName");
		folderPath = vaultPath + OTHER_FOLDERS_PATH + currentFolderName;

		mTitle = (TextView) findViewById(R.id.file_manager_current_folder_path);
		mTextEmpty = (TextView) findViewById(R.id.file_manager_empty_folder);
		mListView = (ListView) findViewById(R.id.file_manager_folder_list);
		((LinearLayout) findViewById(R.id.file_manager_bottom_controls)).setVisibility(View.GONE);
		mTitle.setText(currentFolderName.toUpperCase());

		fileAdapter = new FileAdapter(getApplicationContext());
		mListView.setAdapter(fileAdapter);

		/***********************************************
		 * Click: open the file
		 ***********************************************/
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Runs with the encryptionKey of the last load.
				new OpenFile().execute(fileAdapter.getItem(position));
			}
		});

		/***********************************************
		 * Long click: unvault, move or delete
		 ***********************************************/
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// The row object the quick action, dialogs and tasks act on.
				selectedFile = fileAdapter.getItem(position);
				setFileQuickAction(v);
				// Returning true consumes the long press so no item click follows.
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reset on each start so leaving the screen logs out again unless a later step clears it.
		close = true;
		// back from the viewer: remove the decrypted copy
		if (fileToView != null) {
			new File(fileToView).delete();
			fileToView = null;
		}
		// The list is cleared and loaded anew on each start, which also refreshes encryptionKey.
		if (!dontClearLists) {
			fileAdapter.clearData();
			fileAdapter.notifyDataSetChanged();
			loadAsync = new LoadFiles();
			loadAsync.execute((Void) null);
		} else { // back from FileManager, its result follows
			dontClearLists = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (loadAsync != null) {
			// Stops a load still running so its rows do not reach a list the next start clears.
			loadAsync.cancel(true);
		}
		// Leaving in any other way than back, the viewer or FileManager, e.g. with the home
		// button, broadcasts the logout.
		if (close) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_LOGOUT);
			sendBroadcast(broadcastIntent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A decrypted copy still in the cache is removed when the activity ends.
		if (fileToView != null) {
			new File(fileToView).delete();
		}
		unregisterReceiver(br); // Unregister logout
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears close, so onStop sends no logout broadcast.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // User back button
			close = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// callback after returning from FileManager
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The folder chosen for "Let Me Choose" in the unvault dialog.
		if ((resultCode == RESULT_OK) && (requestCode == UNHIDE_FOLDER_REQUEST)) {
			String folder = data.getStringExtra("setUnhideFolder");
			if ((folder != null) && !folder.equalsIgnoreCase(NO_SET_FOLDER)) {
				// UnvaultFile takes the file from selectedFile, still set from the long press
				// before FileManager opened.
				new UnvaultFile().execute(folder);
			}
		}
	}

	/***********************************************
	 * Quickaction bar for long press on each file
	 ***********************************************/
	public void setFileQuickAction(View vw) {
		// Unvault
		ActionItem unvaultAction = new ActionItem();
		unvaultAction.setTitle("Unvault");
		unvaultAction.setIcon(getResources().getDrawable(R.drawable.ic_unvault_file));
		// Move
		ActionItem moveAction = new ActionItem();
		moveAction.setTitle("Move To");
		moveAction.setIcon(getResources().getDrawable(R.drawable.ic_move_file));
		// Delete
		ActionItem deleteAction = new ActionItem();
		deleteAction.setTitle("Delete");
		deleteAction.setIcon(getResources().getDrawable(R.drawable.ic_delete_file));

		// Anchored at the pressed row's view.
		final QuickAction mQuickAction = new QuickAction(vw);

		unvaultAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				showDialog(DIALOG_UNVAULT_PATH);
			}
		});

		moveAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				// Rebuilt on each use so counts and new folders are current.
				folderList.clear();
				getFolderList();
				// The first showDialog builds the dialog and myAdapter, so the notify call has to
				// come after it; later calls reuse the cached dialog, whose adapter wraps this
				// same folderList.
				showDialog(DIALOG_MOVE_TO);
				myAdapter.notifyDataSetChanged();
			}
		});

		deleteAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				showDialog(DIALOG_DELETE_FILE);
			}
		});

		mQuickAction.addActionItem(unvaultAction);
		mQuickAction.addActionItem(moveAction);
		mQuickAction.addActionItem(deleteAction);
		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
	}

	/***********************************************
	 * Dialogs
	 ***********************************************/
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each id is built once and cached until removeDialog; the create, delete and unvault
		// dialogs are removed after use and built again, the move dialog is never removed.
		switch (id) {
		/***********************************************
		 * Create new folder dialog
		 ***********************************************/
		case DIALOG_CREATE_NEW_FOLDER:
			dialog = new Dialog(this);
			dialog.setTitle("Create New Folder");
			dialog.setContentView(R.layout.dialog_create_new_folder);
			Button btnCreateFolderOk = (Button) dialog.findViewById(R.id.button_create_new_folder);
			Button btnCreateFolderCancel = (Button) dialog.findViewById(R.id.button_cancel_create_new_folder);
			// These fields are assigned again with each new create-folder dialog, so
			// CreateFolder.onPostExecute always reaches the views of the current one.
			existName = (TextView) dialog.findViewById(R.id.folder_name_exist_message);
			incorrectName = (TextView) dialog.findViewById(R.id.incorrect_folder_name_message);
			final EditText folderNameField = (EditText) dialog.findViewById(R.id.create_new_folder_field);
			mProgressBarCreateFolder = (ProgressBar) dialog.findViewById(R.id.create_folder_progress_bar);
			existName.setVisibility(View.GONE);
			incorrectName.setVisibility(View.GONE);
			folderNameField.setText("");
			btnCreateFolderOk.setText("Create");

			btnCreateFolderOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String foldName = folderNameField.getText().toString();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden first so the messages below it can be seen.
					imm.hideSoftInputFromWindow(folderNameField.getWindowToken(), 0);
					if (Utils.validateName(foldName)) {
						// Reserved names are refused in any letter case.
						if (foldName.equalsIgnoreCase("Other") || foldName.equalsIgnoreCase("Cancel")) {
							Toast.makeText(OtherFileList.this, "\"Other\" and \"Cancel\" names\n are reserved",
									Toast.LENGTH_SHORT).show();
						} else {
							new CreateFolder().execute(foldName);
						}
					} else {
						incorrectName.setVisibility(View.VISIBLE);
						existName.setVisibility(View.GONE);
					}
				}
			});

			btnCreateFolderCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_CREATE_NEW_FOLDER);
				}
			});
			break;
		/***********************************************
		 * Dialog delete file
		 ***********************************************/
		case DIALOG_DELETE_FILE:
			dialog = new Dialog(this);
			dialog.setTitle("Delete File");
			dialog.setContentView(R.layout.dialog_delete_folder);
			Button btnDeleteFileYes = (Button) dialog.findViewById(R.id.button_delete_folder);
			Button btnDeleteFileNo = (Button) dialog.findViewById(R.id.button_no_delete_folder);
			TextView deleteMessage = (TextView) dialog.findViewById(R.id.delete_dialog_message);
			deleteMessage.setText(R.string.delete_selected_file_label);

			btnDeleteFileYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_DELETE_FILE);
					// The .vinfo file is deleted only when the .dat delete succeeded, so a failed
					// delete leaves the pair whole.
					if (new File(selectedFile.getPath()).delete()) {
						new File(getInfoPath(selectedFile.getPath())).delete();
						removeFile(selectedFile);
						Toast.makeText(OtherFileList.this, "File was deleted", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(OtherFileList.this, "File could not be deleted", Toast.LENGTH_SHORT).show();
					}
				}
			});

			btnDeleteFileNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_DELETE_FILE);
				}
			});
			break;
		/***********************************************
		 * Dialog move to
		 ***********************************************/
		case DIALOG_MOVE_TO:
			// Built over folderList itself, so later changes to that list show after
			// notifyDataSetChanged.
			myAdapter = new ArrayAdapter<String>(this, R.layout.list_item_move, folderList);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("Move to")
					.setAdapter(myAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							String selectedFolder = myAdapter.getItem(item);
							// Strips the count from the text, e.g. "Photos(3)" becomes "Photos".
							if (selectedFolder.contains("(")) { // remove files count
								selectedFolder = selectedFolder.substring(0, selectedFolder.indexOf("("));
							}
							// The last entry added by getFolderList opens the create dialog
							// instead of moving.
							if (selectedFolder.equalsIgnoreCase("Create New Folder")) {
								showDialog(DIALOG_CREATE_NEW_FOLDER);
							} else {
								new MoveFile().execute(selectedFolder);
							}
						}
					});
			dialog = builder.create();
			break;
		/***********************************************
		 * Dialog unvault path
		 ***********************************************/
		case DIALOG_UNVAULT_PATH:
			CharSequence[] unvaultOptions = new CharSequence[] { "Original Path",
					"Folder Set as \"Default\"", "Let Me Choose" };
			// Reset on each build to match item 1, which the list shows checked.
			option = "default";
			AlertDialog.Builder builderUnvault = new AlertDialog.Builder(this);
			builderUnvault.setTitle("Unvault File To")
					.setSingleChoiceItems(unvaultOptions, 1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								option = "original";
							} else if (which == 1) {
								option = "default";
							} else {
								option = "choose";
							}
						}
					}).setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(DIALOG_UNVAULT_PATH);
							if (option.equals("choose")) {
								// FileManager covers this screen: onStart then keeps the list and
								// onStop sends no logout.
								dontClearLists = true;
								close = false;
								Intent intent = new Intent(OtherFileList.this, FileManager.class);
								intent.putExtra("openAt", Environment.getExternalStorageDirectory().toString());
								intent.putExtra("folderFor", "unhide");
								startActivityForResult(intent, UNHIDE_FOLDER_REQUEST);
							} else if (option.equals("original")) {
								new UnvaultFile().execute(ORIGINAL_TAG);
							} else {
								// With no other choice made, the file goes to the default folder.
								new UnvaultFile().execute(getDefaultUnvaultFolder());
							}
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(DIALOG_UNVAULT_PATH);
						}
					});
			dialog = builderUnvault.create();
			break;

		default:
			break;
		}
		return dialog;
	}

	/*************************************************
	 * FUNCTIONS
	 *************************************************/

	/***********************************************
	 * Folder set in the preferences for unvaulted other files
	 ***********************************************/
	private String getDefaultUnvaultFolder() {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		String folder = prefs.getString("unhideOtherFolder", "");
		// An unset preference means <external storage>/Other.
		if (folder.equals("")) {
			folder = Environment.getExternalStorageDirectory().toString() + "/Other";
		}
		return folder;
	}

	/***********************************************
	 * Get list of folders to move the selected file
	 ***********************************************/
	private void getFolderList() {
		// listFiles gives null when the folder is missing; the list then holds only "Create New
		// Folder".
		File[] folderFiles = new File(vaultPath + OTHER_FOLDERS_PATH).listFiles();
		if (folderFiles != null) {
			for (int i = 0; i < folderFiles.length; i++) {
				String item = folderFiles[i].getAbsolutePath();
				String name = item.substring(item.lastIndexOf("/") + 1);
				// The folder being shown is left out, compared without regard to case, and so are
				// plain files.
				if (folderFiles[i].isDirectory() && !name.equalsIgnoreCase(currentFolderName)) {
					// Each entry shows its item count, e.g. "Docs(4)", which the move dialog
					// strips again.
					folderList.add(name + "(" + Utils.getItemChNr(item) + ")");
				}
			}
		}
		Collections.sort(folderList, (new Utils()).new SortIgnoreCase());
		// Appended after the sort so it stays last, where CreateFolder inserts new folders before
		// it.
		folderList.add("Create New Folder");
	}

	private String getInfoPath(String path) {
		// Swaps the last extension, e.g. "/v/Docs/3f2a.pdf.dat" gives "/v/Docs/3f2a.pdf.vinfo".
		return path.substring(0, path.lastIndexOf(".")) + ".vinfo";
	}

	/***********************************************
	 * Files of up to 1216 bytes are encrypted whole (at most 1232 bytes), larger ones keep the
	 * encrypted header and grow by the 16 bytes appended at the end (at least 1233 bytes)
	 ***********************************************/
	private boolean isBigFile(File file) {
		// Above 1232 bytes the file uses the header scheme: a 5000-byte original is stored in 5016
		// bytes, since the 16 displaced bytes are appended at the end.
		return file.length() > STRING_SIZE_DECRYPT + 16;
	}

	/***********************************************
	 * Write the decrypted content of a vault file to target; the vault file is not changed.
	 * Returns "success" or "corrupted".
	 ***********************************************/
	private String decryptToFile(String path, File target) throws NoSuchAlgorithmException, IOException {
		File currentFile = new File(path);
		if (!isBigFile(currentFile)) {
			// A null result means the key or the data did not decrypt; no target file has been
			// made then.
			byte[] dec = EncryptFile.noThrowPBCDecrypt(encryptionKey, path);
			if (dec == null) {
				return "corrupted";
			}
			FileOutputStream out = new FileOutputStream(target);
			try {
				out.write(dec);
			} finally {
				out.close();
			}
			return "success";
		}

		// Copy to target
		FileChannel source = new FileInputStream(currentFile).getChannel();
		FileChannel destination = null;
		try {
			destination = new FileOutputStream(target).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (destination != null) {
				destination.close();
			}
			source.close();
		}
		// A short copy would misplace the trailing 16 bytes, so it counts as an I/O failure.
		if (target.length() != currentFile.length()) {
			throw new IOException("incomplete copy");
		}

		// Decrypt the header of the copy and put the trailing 16 bytes back after it
		long len = target.length() - 16;
		byte[] aux = new byte[16];
		byte[] temp = new byte[STRING_SIZE_DECRYPT];
		RandomAccessFile raf = new RandomAccessFile(target, "rw");
		try {
			raf.seek(0);
			raf.read(temp);
			raf.seek(len);
			raf.read(aux);
			byte[] dec = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, temp);
			// The unusable copy is closed before it is deleted.
			if (dec == null) {
				raf.close();
				target.delete();
				return "corrupted";
			}
			raf.seek(0);
			raf.write(dec);
			// The 1200 decrypted bytes fill 0 to 1199, and the saved bytes go back to 1200 to
			// 1215, where the longer encrypted header had overwritten them.
			raf.seek(STRING_SIZE_ENCRYPT);
			raf.write(aux);
			// Cutting at len drops the appended bytes and restores the original size, 5000 in the
			// example.
			raf.setLength(len);
		} finally {
			raf.close();
		}
		return "success";
	}

	/***********************************************
	 * Move a vault file into destFolder, encrypted with that folder's key.
	 * Returns "success", "corrupted", "dest_dir_corrupted" or "ioex".
	 ***********************************************/
	private String moveFile(String path, String destFolder) throws NoSuchAlgorithmException, IOException {
		// The destination key is checked first, so a folder without one changes nothing.
		byte[] destKey = Utils.getDestFolderEncKeyNoThrowPBC(ctx, destFolder, "other");
		if ((destKey == null) || (destKey.length == 0)) {
			return "dest_dir_corrupted";
		}
		String infoPath = getInfoPath(path);
		// The .vinfo content is decrypted with the source key here and written again with the
		// destination key at the end.
		byte[] info = EncryptFile.noThrowPBCDecrypt(encryptionKey, infoPath);
		if (info == null) {
			return "corrupted";
		}

		// <hash><ext>, with (nr) appended until the name is free in the destination
		String fileName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
		String targetFile = destFolder + "/" + fileName + ".dat";
		if (new File(targetFile).exists()) {
			String fName = fileName;
			String ext = "";
			if (fileName.lastIndexOf(".") >= 0) {
				fName = fileName.substring(0, fileName.lastIndexOf("."));
				ext = fileName.substring(fileName.lastIndexOf("."));
			}
			int c = 1;
			while (new File(targetFile).exists()) {
				fileName = fName + "(" + c + ")" + ext;
				targetFile = destFolder + "/" + fileName + ".dat";
				c++;
			}
		}
		String targetInfo = destFolder + "/" + fileName + ".vinfo";

		File currentFile = new File(path);
		if (!isBigFile(currentFile)) {
			// Small files are decrypted whole and encrypted again with the destination key, then
			// the source .dat is deleted.
			byte[] dec = EncryptFile.noThrowPBCDecrypt(encryptionKey, path);
			if (dec == null) {
				return "corrupted";
			}
			EncryptFile.encrypt(destKey, dec, targetFile);
			currentFile.delete();
		} else {
			// Large files move by rename so the body is not copied; only the header is read here.
			byte[] temp = new byte[STRING_SIZE_DECRYPT];
			RandomAccessFile raf = new RandomAccessFile(currentFile, "r");
			raf.seek(0);
			raf.read(temp);
			raf.close();
			// The header is checked before the rename, so a corrupted file stays in its folder.
			byte[] dec = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, temp);
			if (dec == null) {
				return "corrupted";
			}
			File tF = new File(targetFile);
			if (!currentFile.renameTo(tF)) {
				return "ioex";
			}
			// Encrypt the header again with the key of the destination folder
			try {
				// Overwrites the header at the start of the moved file; the body and the appended
				// bytes stay as they are.
				raf = new RandomAccessFile(tF, "rw");
				try {
					raf.seek(0);
					raf.write(EncryptFile.encryptBytes(destKey, dec));
				} finally {
					raf.close();
				}
			} catch (IOException e) {
				tF.renameTo(currentFile); // header unchanged, back to the source folder
				throw e;
			}
		}
		// The .vinfo is written last and the source .vinfo deleted only after it; an IOException
		// here reaches MoveFile as "ioex".
		EncryptFile.encrypt(destKey, info, targetInfo);
		new File(infoPath).delete();
		return "success";
	}

	/***********************************************
	 * Remove a file from the list
	 ***********************************************/
	private void removeFile(OtherFileInfo file) {
		fileAdapter.removeFile(file);
		fileAdapter.notifyDataSetChanged();
		// The empty text replaces the list once the last row is gone.
		if (fileAdapter.getCount() == 0) {
			showEmpty(R.string.empty_directory);
		}
	}

	private void showEmpty(int text) {
		mTextEmpty.setText(text);
		mTextEmpty.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
	}

	private String getMimeType(String file) {
		String type = null;
		// Only a dot after the last slash starts an extension: "/c/notes" has none, while
		// "report.PDF" gives "pdf" for the lookup.
		if (file.lastIndexOf(".") > file.lastIndexOf("/")) {
			String ext = file.substring(file.lastIndexOf(".") + 1).toLowerCase();
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return (type == null) ? "*/*" : type;
	}
}
