/*
 * Lets the user browse folders and pick one, then returns the chosen path to the caller as the
 * "setUnhideFolder" extra of the result intent. The "folderFor" extra picks the mode: "default"
 * keeps browsing inside one category folder under the vault path and reports paths with the vault
 * path removed, while "unhide" browses external storage and reports absolute paths. The current
 * position is folderTraceList, the folder names below rootFolder. getFolderList, openFolder and
 * backFolder each start a new LoadFolderList task, which rebuilds the path from that list and
 * refills the two parallel lists and the adapter on the UI thread. The close flag decides whether
 * onStop broadcasts the logout action: it is cleared just before each chosen exit and set again in
 * onStart.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileManager extends Activity {
	/**
	 * Result value sent when the user backs out at the root without choosing anything.
	 */
	private static final String NO_SET_FOLDER = "no_set_unhide_folder_remain_default";
	private static final int DIALOG_CREATE_NEW_FOLDER = 0;
	private static final int DIALOG_RENAME_FOLDER = 1;
	/**
	 * Mode taken from the launching intent and compared case-insensitively against "default" and
	 * "unhide". The caller must supply it, because onCreate calls equalsIgnoreCase on it directly.
	 */
	private String folderFor;
	private String vaultPath;
	private TextView mTextViewFolder;
	private TextView mTextViewEmpty;
	/**
	 * The latest listing task. The click and back handlers cancel it before starting another, so
	 * it must already exist by the time any of them runs.
	 */
	private LoadFolderList myAsync;
	private FolderAdapter folderAdapter;
	private Button mButtonNew;
	private Button mButtonSelect;
	private ListView mListView;
	/**
	 * folderList and fileType are parallel: index i in both describes the same entry, and its type
	 * is "folder" or "file". The adapter keeps its own pair of lists, which addFolder keeps in
	 * step with these.
	 */
	private ArrayList<String> folderList;
	private ArrayList<String> fileType;
	private Dialog dialog;
	private DatabaseHelper mDbh;
	/**
	 * When true, onStop sends the logout broadcast. Code that finishes the activity on purpose
	 * clears it first.
	 */
	private boolean close;
	private Context ctx;
	/**
	 * Static so that the static FolderAdapter can read it. It is set before a listing is cancelled
	 * so rows stop rebinding, and reset to false in onPreExecute of the next listing.
	 */
	private static boolean stopLoad;
	/**
	 * Number of directories published so far in the current listing. It is used as each
	 * directory's insert position so that folders stay ahead of files.
	 */
	private int folderNum;
	private BroadcastReceiver br;
	/**
	 * Folder names nested below rootFolder, outermost first. For example, root /mnt/sdcard with
	 * trace [DCIM, Camera] stands for /mnt/sdcard/DCIM/Camera.
	 */
	private ArrayList<String> folderTraceList;
	private String rootFolder;
	/**
	 * The three lists are allocated once per instance. Later code clears and refills them but
	 * never replaces them.
	 */
	public FileManager() {
		folderTraceList = new ArrayList<String>();
		folderList = new ArrayList<String>();
		fileType = new ArrayList<String>();
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager_layout);
		// FLAG_SECURE keeps the window contents out of screenshots and the recent-apps thumbnail
		// on API 14 and above.
		if(android.os.Build.VERSION.SDK_INT>13)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		// Finishes this screen whenever the logout action is broadcast, including the one this
		// activity sends from onStop. It is unregistered in onDestroy.
		br = new BroadcastReceiver() {
				@Override
			    public void onReceive(Context context, Intent intent) {
					finish();
			    }
			};;
		registerReceiver(br , intentFilter);
		// Starts true, so leaving by any route other than the ones that clear it logs out.
		close = true;
		// Kept for Utils.generateDirectoryKey when a folder is created in default mode.
		ctx =  getBaseContext();
		myAsync=null;
		// The vault path is read once, and the database helper is closed right away.
		mDbh = new DatabaseHelper(this);
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();
		String currentFolder = getIntent().getStringExtra("openAt");
		folderFor = getIntent().getStringExtra("folderFor");
		// Without an "openAt" extra, browsing starts at the root of external storage.
		if(currentFolder == null) currentFolder = Environment.getExternalStorageDirectory().toString();
		// In default mode the root is the category folder whose name appears in the starting path.
		// For example, openAt "/SuperVault/Image/Trip" with vault path "/mnt/sdcard" gives
		// "/mnt/sdcard/SuperVault/Image". In unhide mode the root is always external storage.
		if(folderFor.equalsIgnoreCase("default")){
			if(currentFolder.contains("SuperVault/Image")) 
				rootFolder = vaultPath+"/SuperVault/Image";
			else if(currentFolder.contains("SuperVault/Video")) 
				rootFolder = vaultPath+"/SuperVault/Video";
			else if(currentFolder.contains("SuperVault/Other")) 
				rootFolder = vaultPath+"/SuperVault/Other";
			else if(currentFolder.contains("SuperVault/Contacts")) 
				rootFolder = vaultPath+"/SuperVault/Contacts";
		}else
			rootFolder = Environment.getExternalStorageDirectory().toString();
		mTextViewFolder = (TextView) findViewById(R.id.file_manager_current_folder_path);
		mTextViewEmpty = (TextView) findViewById(R.id.file_manager_empty_folder);
		mListView = (ListView) findViewById(R.id.file_manager_folder_list);
		
		mButtonNew = (Button) findViewById(R.id.button_new_folder_file_manager);
		
		mButtonSelect = (Button) findViewById(R.id.button_select_folder_file_manager);
		folderAdapter = new FolderAdapter(getApplicationContext());
		mListView.setAdapter(folderAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Only folder rows open on a tap; file rows are ignored. The running listing is
				// cancelled before the trace changes, because the new task clears the shared
				// lists.
				if(fileType.get(position).equalsIgnoreCase("folder")){
					stopLoad = true;
					myAsync.cancel(true);
					openFolder(folderList.get(position));
				}
				
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					final int position, long id) {
				// A long press chooses the pressed folder without opening it. In unhide mode the
				// result is root + trace + name, for example /mnt/sdcard + DCIM + Camera gives
				// /mnt/sdcard/DCIM/Camera. In default mode the trace is left out, so the result is
				// the category path plus the name, for example /SuperVault/Image/Trip.
				if(fileType.get(position).equalsIgnoreCase("folder")){
					close=false;
					String mFolderPath;
					if(folderFor.equalsIgnoreCase("unhide")){
						if(folderTraceList.size() == 0)
							mFolderPath = rootFolder;
						else{
							mFolderPath = rootFolder;
							for(int i=0; i<folderTraceList.size(); i++)
								mFolderPath+="/"+folderTraceList.get(i);
						}
						mFolderPath += "/"+folderList.get(position);
					}
					else{
						mFolderPath = rootFolder.replace(vaultPath, "");
						mFolderPath += "/"+folderList.get(position);
					}
					setUnhideFolder(mFolderPath);
				}
				return true;
			}
			
		});
		
		mTextViewFolder.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setFileManagerQuickAction(v);
				
			}
			
		});
		
   		mButtonNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CREATE_NEW_FOLDER);
			}
		});
   		
   		// Select returns the folder currently shown. In default mode this is the category path
   		// plus the last trace entry. onPreExecute enables the button only when the trace is
   		// non-empty, so that entry exists.
   		mButtonSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close = false;
				String mFolderPath ;
				if(folderFor.equalsIgnoreCase("unhide")){
					if(folderTraceList.size() == 0)
						mFolderPath = rootFolder;
					else{
						mFolderPath = rootFolder;
						for(int i=0; i<folderTraceList.size(); i++)
							mFolderPath+="/"+folderTraceList.get(i);
					}
				}else{
					mFolderPath = rootFolder.replace(vaultPath, "");
					mFolderPath += "/"+folderTraceList.get(folderTraceList.size()-1);

				}
				setUnhideFolder(mFolderPath);
			}
		});

   		// The trace must be built from the starting folder before the first listing, because
   		// LoadFolderList derives its path from the trace.
   		folderTraceList.clear();
		getTraceList(currentFolder);
		getFolderList();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Cleared only when finishing at the root, so that leaving does not trigger the logout
			// broadcast in onStop.
			// Back moves one folder up while inside a subfolder. At the root it returns the
			// NO_SET_FOLDER marker as the result and closes.
			if(folderTraceList!=null && folderTraceList.size() > 0){
				// Cancel first so that late progress updates from the old task do not land in the
				// lists the new task is about to clear.
				stopLoad = true;
				myAsync.cancel(true);
				backFolder();
			}else{
				stopLoad = true; 
				myAsync.cancel(true);
				close=false;
				Intent intent = getIntent();
				intent.putExtra("setUnhideFolder", NO_SET_FOLDER);
				setResult(Activity.RESULT_OK, intent);
				// Back at this point finishes the activity, and the NO_SET_FOLDER result set above
				// is the one delivered.
				result = super.onKeyDown(keyCode, event);
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Re-armed whenever the screen becomes visible, so each stop that is not a chosen exit
		// logs out.
		close=true;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Receivers of this action, this activity among them, finish themselves.
		if(close){
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(broadcastIntent);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Reuses the launching intent as the result, adds the chosen path and finishes. Every caller
	 * clears close first so that finishing does not also log out.
	 */
	private void setUnhideFolder(String folder){
		Intent intent = getIntent();
		intent.putExtra("setUnhideFolder", folder);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Turns the starting folder into trace entries below rootFolder. In unhide mode the root
	 * prefix is removed along with everything up to the first slash: root /mnt/sdcard and current
	 * /mnt/sdcard/DCIM/Camera give "DCIM/Camera", which becomes [DCIM, Camera]. In default mode
	 * the category prefix with its trailing slash is removed: "/SuperVault/Image/Trip" gives
	 * [Trip].
	 */
	private void getTraceList(String currentFolder){
		String st = currentFolder;
		if(folderFor.equalsIgnoreCase("unhide")){
			if(currentFolder.equalsIgnoreCase(rootFolder))
				st = "root";
			else{
				st = currentFolder.replace(rootFolder, "");
				st = st.substring(st.indexOf("/")+1);
			}
		}else{
			if(rootFolder.contains("SuperVault/Video"))
				st = currentFolder.replace("/SuperVault/Video/", "");
			else if(rootFolder.contains("SuperVault/Image")) 
				st = currentFolder.replace("/SuperVault/Image/", "");
			else if(rootFolder.contains("SuperVault/Other")) 
				st = currentFolder.replace("/SuperVault/Other/", "");
			else if(rootFolder.contains("SuperVault/Contacts")) 
				st = currentFolder.replace("/SuperVault/Contacts/", "");
		}
		
		// The value "root" means the start is rootFolder itself, so the trace stays empty.
		if(!st.equalsIgnoreCase("root")){
			String[] parts = st.split("/");
			for(int i=0; i<parts.length; i++){
				folderTraceList.add(parts[i]);
			}
		}
	}
	
	private void getFolderList(){
		myAsync = new LoadFolderList();
		myAsync.execute();
	}
	
	public void openFolder(String folder){
		// The trace must change before the new task starts, because onPreExecute builds the path
		// from it.
		folderTraceList.add(folder);
		myAsync = new LoadFolderList();
		myAsync.execute();
	}
	
	public void backFolder(){
		// Precondition: the trace is non-empty. onKeyDown checks this before calling.
		folderTraceList.remove(folderTraceList.size()-1);
		myAsync = new LoadFolderList();
		myAsync.execute();
	}
	
	/**
	 * Updates only the adapter's lists and refreshes the view. Callers update folderList and
	 * fileType themselves.
	 */
	private void addFolder(String str,String str1, int num){
		folderAdapter.addFolder(str,str1,num);
		folderAdapter.notifyDataSetChanged();
	}
	
	public void setFileManagerQuickAction(View v){
		ActionItem newAction = new ActionItem();
		newAction.setTitle("New Folder");
		newAction.setIcon(getResources().getDrawable(R.drawable.ic_add_folder));
		ActionItem renameAction = new ActionItem();
		renameAction.setTitle("Rename Folder");
		renameAction.setIcon(getResources().getDrawable(R.drawable.ic_rename_folder));
		final QuickAction mQuickAction = new QuickAction(v);
		newAction.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CREATE_NEW_FOLDER);
				mQuickAction.dismiss();
			}	
		});
		renameAction.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_RENAME_FOLDER);
				mQuickAction.dismiss();
			}	
		});
	
		// In default mode New is offered only at the category root and Rename only inside a
		// folder. In unhide mode New is always offered, and Rename only when the title is not the
		// root path.
		if(folderFor.equalsIgnoreCase("default")){
			if(folderTraceList == null || folderTraceList.size() == 0)
				mQuickAction.addActionItem(newAction);
			else mQuickAction.addActionItem(renameAction);
		}else{
			mQuickAction.addActionItem(newAction);
			if(!mTextViewFolder.getText().toString().equalsIgnoreCase(rootFolder))
				mQuickAction.addActionItem(renameAction);
		}
				
		mQuickAction.setAnimStyle(4);

		mQuickAction.show();
		
	}
	@Override
	protected Dialog onCreateDialog(int id){
		// Both dialogs are removed with removeDialog rather than dismissed, so the next showDialog
		// builds them again and picks up the path currently in the title.
		switch(id) {
		case DIALOG_CREATE_NEW_FOLDER:
				dialog = new Dialog(this);
				dialog.setTitle("Create New Folder");
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.file_manager_dialog_new_folder);
				final Button btnCreateFolderOk = (Button) dialog.findViewById(R.id.file_manager_button_create_new_folder);
				Button btnCreateFolderCancel = (Button) dialog.findViewById(R.id.file_manager_button_cancel_create_new_folder);
				final TextView messageTextView =  (TextView) dialog.findViewById(R.id.file_manager_new_folder_message);
				final TextView existName =  (TextView) dialog.findViewById(R.id.file_manager_folder_name_exist_message);
				final TextView incorrectName = (TextView) dialog.findViewById(R.id.file_manager_incorrect_folder_name_message);
				final EditText folderNameField = (EditText) dialog.findViewById(R.id.file_manager_create_new_folder_field);
				// The prompt is built from the title text at the moment the dialog is built.
				String mFolderPath = mTextViewFolder.getText().toString();
				Resources res = getResources();
				String text = String.format(res.getString(R.string.file_manager_create_new_folder), mFolderPath);
			    messageTextView.setText(text);
			    existName.setVisibility(View.GONE);
			    incorrectName.setVisibility(View.GONE);
			    folderNameField.setText("");        
			    btnCreateFolderOk.setText("Create");
			    btnCreateFolderOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The name is checked before the keyboard is hidden, and the keyboard is
						// hidden whatever the result.
						Boolean correctName = validateName(folderNameField.getText().toString());
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(folderNameField.getWindowToken(), 0);
						if(correctName){
							// Default mode rejects the category's own name and "Cancel",
							// case-insensitively. Any root other than Image or Video falls into
							// the last branch, which reserves "Other". A rejected name is cleared
							// from the field.
							if(folderFor.equalsIgnoreCase("default")){
								Boolean rename = true;
								if(rootFolder.contains("SuperVault/Image")){
									if(folderNameField.getText().toString().equalsIgnoreCase("Image") || folderNameField.getText().toString().equalsIgnoreCase("Cancel")){
										Toast.makeText(FileManager.this, "\"Image\" and \"Cancel\" \n are reserved names",Toast.LENGTH_SHORT).show();
										folderNameField.setText("");
										rename = false;
									}
								}else if(rootFolder.contains("SuperVault/Video")){
									if(folderNameField.getText().toString().equalsIgnoreCase("Video") || folderNameField.getText().toString().equalsIgnoreCase("Cancel")){
										Toast.makeText(FileManager.this, "\"Video\" and \"Cancel\" \n are reserved names",Toast.LENGTH_SHORT).show();
										folderNameField.setText("");
										rename = false;
									}
								}else{
									if(folderNameField.getText().toString().equalsIgnoreCase("Other") || folderNameField.getText().toString().equalsIgnoreCase("Cancel")){
										Toast.makeText(FileManager.this, "\"Other\" and \"Cancel\" \n are reserved names",Toast.LENGTH_SHORT).show();
										folderNameField.setText("");
										rename = false;
									}

								}
								if(rename){
									boolean res;
									try {
										// createNewFolder can raise checked exceptions while
										// generating a key. They are rethrown here via
										// Utils.catchEx.
										res = createNewFolder(folderNameField.getText().toString());
									} catch (NoSuchAlgorithmException e) {
										throw Utils.catchEx(e);
									} catch (IOException e) {
										throw Utils.catchEx(e);
									}
									// A false result means the folder already exists, so the
									// "exists" message is shown in place of the "incorrect name"
									// message.
									if(res){
										existName.setVisibility(View.GONE);
										incorrectName.setVisibility(View.GONE);
										folderNameField.setText("");
										removeDialog(DIALOG_CREATE_NEW_FOLDER);
									}else
										{
										existName.setVisibility(View.VISIBLE);
										if(incorrectName.isShown())
											incorrectName.setVisibility(View.GONE);
										}
								}
							}else{
								boolean res;
								try {
									res = createNewFolder(folderNameField.getText().toString());
								} catch (NoSuchAlgorithmException e) {
									throw Utils.catchEx(e);
								} catch (IOException e) {
									throw Utils.catchEx(e);
								}
								if(res){
									existName.setVisibility(View.GONE);
									incorrectName.setVisibility(View.GONE);
									folderNameField.setText("");
									removeDialog(DIALOG_CREATE_NEW_FOLDER);
								}else
									{
									existName.setVisibility(View.VISIBLE);
									if(incorrectName.isShown())
										incorrectName.setVisibility(View.GONE);
									}
							}
						}else{
							// An invalid name shows the "incorrect name" message and hides the
							// "exists" message, so at most one of them is visible.
							incorrectName.setVisibility(View.VISIBLE);
							if(existName.isShown())
								existName.setVisibility(View.GONE);
						}
					}
				});
			    
			    btnCreateFolderCancel.setOnClickListener(new View.OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		existName.setVisibility(View.GONE);
			    		incorrectName.setVisibility(View.GONE);
			    		folderNameField.setText("");
			    		removeDialog(DIALOG_CREATE_NEW_FOLDER);
				}
			});
			    break;
		case DIALOG_RENAME_FOLDER:
				dialog = new Dialog(this);
				dialog.setTitle("Rename Folder");
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.file_manager_dialog_new_folder);
				Button btnRenameOk = (Button) dialog.findViewById(R.id.file_manager_button_create_new_folder);
				Button btnRenameCancel = (Button) dialog.findViewById(R.id.file_manager_button_cancel_create_new_folder);
				final TextView messageTextViewRename =  (TextView) dialog.findViewById(R.id.file_manager_new_folder_message);
				final TextView existRename =  (TextView) dialog.findViewById(R.id.file_manager_folder_name_exist_message);
				final TextView incorrectRename =  (TextView) dialog.findViewById(R.id.file_manager_incorrect_folder_name_message);
				final EditText folderRenameField = (EditText) dialog.findViewById(R.id.file_manager_create_new_folder_field);
				String folderPath = mTextViewFolder.getText().toString();
				// The current name is the last segment of the title; for example,
				// /SuperVault/Image/Trip gives "Trip".
				String folderName = folderPath.substring(folderPath.lastIndexOf("/")+1);
				Resources res2 = getResources();
				String text2 = String.format(res2.getString(R.string.file_manager_rename_folder), folderName);
				messageTextViewRename.setText(text2);
				btnRenameOk.setText("Rename");
				btnRenameOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Boolean correctName = validateName(folderRenameField.getText().toString());
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(folderRenameField.getWindowToken(), 0);
						if(correctName){
							if(folderFor.equalsIgnoreCase("default")){
								Boolean rename = true;
								if(rootFolder.contains("SuperVault/Image")){
									if(folderRenameField.getText().toString().equalsIgnoreCase("Image") || folderRenameField.getText().toString().equalsIgnoreCase("Cancel")){
										Toast.makeText(FileManager.this, "\"Image\"  and \"Cancel\" \n are reserved names",Toast.LENGTH_SHORT).show();
										folderRenameField.setText("");
										rename = false;
									}
								}else if(rootFolder.contains("SuperVault/Video")){
									if(folderRenameField.getText().toString().equalsIgnoreCase("Video") || folderRenameField.getText().toString().equalsIgnoreCase("Cancel")){
										Toast.makeText(FileManager.this, "\"Video\"  and \"Cancel\" \n are reserved names",Toast.LENGTH_SHORT).show();
										folderRenameField.setText("");
										rename = false;
									}
								}else
									if(folderRenameField.getText().toString().equalsIgnoreCase("Other") || folderRenameField.getText().toString().equalsIgnoreCase("Cancel")){
										Toast.makeText(FileManager.this, "\"Other\"  and \"Cancel\" \n are reserved names",Toast.LENGTH_SHORT).show();
										folderRenameField.setText("");
										rename = false;
									}
								if(rename){
									// renameFolder returns false both when the target already
									// exists and when the file system refuses the rename. Either
									// way the "exists" message is shown.
									if(renameFolder(folderRenameField.getText().toString())){
										existRename.setVisibility(View.GONE);
										incorrectRename.setVisibility(View.GONE);
										folderRenameField.setText("");
										removeDialog(DIALOG_RENAME_FOLDER);
									}else
										{
										existRename.setVisibility(View.VISIBLE);
										if(incorrectRename.isShown())
											incorrectRename.setVisibility(View.GONE);
										}
								}
							}else{
								if(renameFolder(folderRenameField.getText().toString())){
									existRename.setVisibility(View.GONE);
									incorrectRename.setVisibility(View.GONE);
									folderRenameField.setText("");
									removeDialog(DIALOG_RENAME_FOLDER);
								}else
									{
									existRename.setVisibility(View.VISIBLE);
									if(incorrectRename.isShown())
										incorrectRename.setVisibility(View.GONE);
									}
							}
						}else{
							incorrectRename.setVisibility(View.VISIBLE);
							if(existRename.isShown())
								existRename.setVisibility(View.GONE);
						}
					}
				});
			    
				btnRenameCancel.setOnClickListener(new View.OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
						existRename.setVisibility(View.GONE);
						incorrectRename.setVisibility(View.GONE);
						folderRenameField.setText("");
			    		removeDialog(DIALOG_RENAME_FOLDER);
				}
			});
				break;
		default:
			break;
		}
		return dialog;
	}
	
	private Boolean validateName(String name){
		// Accepts letters and digits with underscores only in the middle, and needs at least two
		// characters. "ab" and "a_b" pass, while "a", "_ab" and "my folder" fail.
		Pattern p = Pattern.compile("[A-Za-z0-9]+[A-Za-z0-9_]*[A-Za-z0-9]+");
		Matcher m = p.matcher(name);
        Boolean validName = false;
        
        if(m.matches())
        	validName = true;
        
        return validName;
	}
	
	/**
	 * In unhide mode the folder is made inside the absolute path shown in the title. In default
	 * mode it is made directly under the category root, the only place New is offered there.
	 * Returns false and changes nothing when the path already exists.
	 */
	private boolean createNewFolder(String name) throws NoSuchAlgorithmException, IOException{
		boolean newFolder = false;
		String folderPath;
		if(folderFor.equalsIgnoreCase("unhide"))
			folderPath = mTextViewFolder.getText().toString() + "/"+ name;
		else
			folderPath = rootFolder+"/"+name;
		File dir = new File(folderPath);
		
		if(!dir.exists()){
			dir.mkdirs();
			// Only vault folders get a directory key, generated right after they are created.
			if(folderFor.equalsIgnoreCase("default"))
				Utils.generateDirectoryKey(folderPath, ctx);
			// The new folder goes to index 0 of both the activity lists and the adapter, so it
			// appears at the top of the list.
			folderList.add(0, name);
			fileType.add(0,"folder");
			// An empty folder hid the list behind the "empty" message, so the list is shown again
			// now that it has an entry.
			if(!mListView.isShown()){
				mTextViewEmpty.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			addFolder(name,"folder",0);
			folderAdapter.notifyDataSetChanged();
			newFolder = true;
		}
		return newFolder;
	}
	/**
	 * In unhide mode the last segment of the absolute title is replaced: /mnt/sdcard/DCIM/Trip
	 * becomes /mnt/sdcard/DCIM/Holiday. In default mode the old path is the root plus the last
	 * segment of the title, and the new path is the root plus the new name. It is reached only
	 * from inside a folder, so the trace has a last entry to overwrite.
	 */
	private Boolean renameFolder(String name){
		String oldFolderPath;
		String newFolderPath; 
		if(folderFor.equalsIgnoreCase("unhide")){
			oldFolderPath = mTextViewFolder.getText().toString();
			newFolderPath = oldFolderPath.substring(0,oldFolderPath.lastIndexOf("/")+1)+name;
		}
		else{
			oldFolderPath = rootFolder+mTextViewFolder.getText().toString().substring(mTextViewFolder.getText().toString().lastIndexOf("/"));
			newFolderPath = rootFolder+"/"+name;
		}

		File newDir = new File(newFolderPath);
		File oldDir = new File(oldFolderPath);
		Boolean b = false;
		// An existing target is never overwritten; the method returns false without touching the
		// old folder.
		if(newDir.exists()) 
			b = false;
		else if(oldDir.renameTo(newDir)){
			// The title and the trace are updated so a later rename and Select start from the new name.
			mTextViewFolder.setText(folderFor.equalsIgnoreCase("unhide") ? newFolderPath : rootFolder.replace(vaultPath, "")+"/"+name);
			folderTraceList.set(folderTraceList.size()-1, name);
			b = true;
		}
		return b;
	}
	
	/**
	 * onPreExecute runs on the UI thread and resets the lists, the adapter, stopLoad and
	 * folderNum. It then builds mFolderPath as root + trace and sets the title and, in default
	 * mode, the buttons. doInBackground then reads that path.
	 */
	private class LoadFolderList extends AsyncTask<String, String, Boolean>{
		String mFolderPath;
		String title;
		@Override
		public void onPreExecute(){
			stopLoad = false;
			folderNum = 0;
			folderList.clear();
			fileType.clear();
			folderAdapter.clearData();
			folderAdapter.notifyDataSetChanged();
			
			// For example, root /mnt/sdcard with trace [DCIM, Camera] gives
			// /mnt/sdcard/DCIM/Camera.
			if(folderTraceList == null || folderTraceList.size() == 0)
				mFolderPath = rootFolder;
			else{
				mFolderPath = rootFolder;
				for(int i=0; i<folderTraceList.size(); i++)
					mFolderPath+="/"+folderTraceList.get(i);
			}
			if(folderFor.equalsIgnoreCase("unhide")){
				mTextViewFolder.setText(mFolderPath);
			}else{
				if(rootFolder.contains("SuperVault/Image")){
					// The title shows the path relative to the vault:
					// /mnt/sdcard/SuperVault/Image/Trip is displayed as /SuperVault/Image/Trip.
					title = mFolderPath.replace(rootFolder, "/SuperVault/Image");
					mTextViewFolder.setText(title);
				}else if(rootFolder.contains("SuperVault/Video")){
					title = mFolderPath.replace(rootFolder, "/SuperVault/Video");
					mTextViewFolder.setText(title);
				}else if(rootFolder.contains("SuperVault/Other")){
					title = mFolderPath.replace(rootFolder, "/SuperVault/Other");
					mTextViewFolder.setText(title);
				}else if(rootFolder.contains("SuperVault/Contacts")){
					title = mFolderPath.replace(rootFolder, "/SuperVault/Contacts");
					mTextViewFolder.setText(title);
				}
				// At the category root only New is enabled; inside a folder only Select is
				// enabled.
				if(folderTraceList==null || folderTraceList.size()==0){
					mButtonNew.setEnabled(true);
					mButtonSelect.setEnabled(false);
				}else{
					mButtonNew.setEnabled(false);
					mButtonSelect.setEnabled(true);
				}
			}
		}
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean listView = false;
			File folder = new File(mFolderPath);
			// File.list returns null when the path is not a readable directory, and that case is
			// treated the same as an empty folder.
			String[] list = folder.list();
			if( !(list == null || list.length < 1)){
				// Names are sorted with a locale-aware Collator, so published order follows the
				// device locale rather than raw character codes.
				Arrays.sort(list,Collator.getInstance());
				listView = true;
				for(int i=0; i<list.length; i++){
					// Checked on each entry so that a cancelled task stops publishing soon after
					// the user navigates.
					if(isCancelled()){
						break;
					}
					String item = list[i];
					// When the vault path itself is listed, the app's own "SuperVault" folder is
					// left out.
					if(mFolderPath.equalsIgnoreCase(vaultPath) && item.equalsIgnoreCase("SuperVault")) continue;
					File folder2 = new File(mFolderPath+"/"+item);
					if(folder2.isDirectory()){
						// Folders are published at the running folder count and files at their
						// sorted index. For example, [a.txt, B/, c.jpg, D/] gives positions 0, 0,
						// 2, 1 and the list [B, D, a.txt, c.jpg]. A file's index is never below
						// the current size, so files are always appended.
						publishProgress(item,"folder",Integer.toString(folderNum));
						folderNum++;
					}else{
						publishProgress(item,"file",Integer.toString(i));
					}
				}
			}
			return listView;
		}
		
		@Override
	    public void onProgressUpdate(String ... value)
	    {   
	    	// Updates from a cancelled task can still arrive after the next task has cleared the
	    	// lists; they are dropped here.
	    	if(!isCancelled()){
	    	String num = value[2];
	    	int n = Integer.parseInt(num);
			if(n < folderList.size()){
				folderList.add(n,value[0]);
				fileType.add(n,value[1]);
			}else{
				folderList.add(value[0]);
				fileType.add(value[1]);
			}
			addFolder(value[0],value[1],n);
	    	}
	   	}
		
	   	
		@Override
	    protected void onPostExecute(Boolean result){
			// AsyncTask does not call this for a cancelled task, so the empty message is toggled
			// only by a listing that ran to completion.
			if(!result){
				mListView.setVisibility(View.GONE);
				mTextViewEmpty.setVisibility(View.VISIBLE);
				mTextViewEmpty.setText(R.string.file_manager_empty_folder);
			}else{
				mTextViewEmpty.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			folderAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Keeps its own parallel name and type lists, which are filled only through addFolder and
	 * cleared through clearData. getView reads these lists, not the activity's.
	 */
	static class FolderAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private ArrayList<String> folderList;
		private ArrayList<String> fileType;

		public FolderAdapter(Context c) {
	        folderList = new ArrayList<String>();
	        fileType = new ArrayList<String>();
	        mInflater = LayoutInflater.from(c);
	    }
		
		/**
		 * Inserts at pos when that index is inside the list and appends otherwise, the same rule
		 * that onProgressUpdate applies to the activity lists.
		 */
		public void addFolder(String folder, String type, int pos){
			if(pos < folderList.size()){
				folderList.add(pos,folder);
				fileType.add(pos,type);
			}
			else{
				folderList.add(folder);
				fileType.add(type);
			}
		}

		@Override
		public int getCount() {
			return folderList.size();
		}

		@Override
		public Object getItem(int position) {
			return folderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * The type is removed by the index of the first matching name, and that name is then
		 * removed. The name must be present, because an index of -1 makes the first removal throw.
		 */
		public void removeFolder(String str){
			fileType.remove(folderList.indexOf(str));
			folderList.remove(str);
			
		}
		
		public void clearData(){
			folderList.clear();
			fileType.clear();
		}
		/**
		 * Caches the row's child views so a recycled row does not need findViewById again.
		 */
		static class ViewHolder {
	        TextView mTitleText;
	        ImageView mImageFolder;
	        ImageView mImageOpen;
	        LinearLayout mLinearLayout;       
	   }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
			// A new row is inflated only when there is no recycled view to reuse; otherwise the
			// holder is taken from the view's tag.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.file_manager_item_layout, null);
				holder = new ViewHolder();
				holder.mTitleText = (TextView) convertView.findViewById(R.id.folder_name_file_manager_item);
				holder.mImageFolder = (ImageView) convertView.findViewById(R.id.icon_folder_file_manager_item);
				holder.mImageOpen = (ImageView) convertView.findViewById(R.id.icon_button_open_folder_file_manager_item);
				holder.mLinearLayout = (LinearLayout)convertView.findViewById(R.id.file_manager_item);
				convertView.setTag(holder);
			}else holder = (ViewHolder) convertView.getTag();
			// While a listing is being cancelled, a recycled row is returned without rebinding, so
			// it keeps its old content until the next task resets stopLoad.
			if(stopLoad==false){
				holder.mTitleText.setText(folderList.get(position));
				// File rows show the file icon and hide the open arrow. Every other type is drawn
				// as an openable folder.
				if(fileType.get(position).equalsIgnoreCase("file")){
					holder.mImageFolder.setImageResource(R.drawable.icon_file_file_manager);
					holder.mImageOpen.setVisibility(View.GONE);
				}else  {
					holder.mImageFolder.setImageResource(R.drawable.icon_folder_file_manager);
					holder.mImageOpen.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
	}
}
