/*
 * Shows the vault's contact folders and lets the user open, create, rename and delete them.
 * onCreate reads the vault path from DatabaseHelper and wires the list and title listeners. Each
 * onStart clears the list and starts LoadContactsFolder, which reads the Contacts directory on a
 * background thread and adds each row on the UI thread. The contactFolder map holds the same
 * name-to-count text as the adapter rows, and every disk change updates both. The close flag
 * decides whether onStop sends the logout broadcast, which finishes this activity through its own
 * receiver.
 */
package com.bridarel.supervault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ContactsFolderList extends Activity{
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; every closing path calls removeDialog, so each
	 * showing builds a fresh dialog.
	 */
	private static final int DIALOG_CREATE_NEW_FOLDER = 0;
	private static final int DIALOG_DELETE_FOLDER = 1;
	private static final int DIALOG_RENAME_FOLDER = 2;
	
	/**
	 * Maps folder name to its count text, as shown in the adapter rows; rename and delete keep it
	 * in step with them.
	 */
	private HashMap<String,String> contactFolder = new HashMap<String,String>();
	private Dialog dialog;
	private ListView mListView;
	private ProgressBar mProgressBarCreateFolder;
	private Context context;
	private ContactFolderAdapter contactAdapter;
	private BroadcastReceiver logoutReceiver;
	/**
	 * Current load task; a new one is made in each onStart because an AsyncTask can run only once,
	 * and onStop cancels it.
	 */
	private LoadContactsFolder myAsync;
	private DatabaseHelper mDbh;
	private String vaultPath;
	private TextView mTextView;
	private TextView existName;
	private TextView incorrectName;
	/**
	 * Folder picked by the last long-press; the quick actions and the rename and delete dialogs
	 * all act on this name.
	 */
	private String contactFolderName;
	/**
	 * Set true in each onStart and cleared before this screen starts ContactsList or goes back;
	 * while still true, onStop broadcasts logout.
	 */
	private boolean close;
	/**
	 * Status strings compared with element 0 of createNewFolder's result; NOT_SAFE and NO_FILE are
	 * also set in CreateFolder when key generation throws.
	 */
	private final static String SAFE = "com.bridarel.supervault.safe";
	private final static String FILE_EXIST = "com.bridarel.supervault.file_exist";
	private final static String NOT_SAFE = "com.bridarel.supervault.not_safe";
	private final static String NO_FILE = "com.bridarel.supervault.no_file";
	/**
	 * Relative paths appended to vaultPath, with the folder name placed after the trailing slash.
	 */
	private final static String CONTACTS_FOLDER_PATH = "/SuperVault/Contacts/";
	private final static String CONTACTS_FOLDER_IMAGE_PATH = "/SuperVault/Thumbnail/Contacts/";
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// SDK_INT above 13 means API 14 or later, where FLAG_SECURE blocks screenshots and the
		// recent-apps preview.
		if (Build.VERSION.SDK_INT > 13) {
			//prevent screen capture on 4.0+ versions
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		setContentView(R.layout.videos_list_layout);
		// Used by the adapter's inflater and by the SD card toast in LoadContactsFolder.
		context = getBaseContext();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		// Finishes this screen when any component sends the logout action, including this
		// activity's own broadcast from onStop.
		logoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}		
		};
	    registerReceiver(logoutReceiver, intentFilter);
       
	    // The vault path is read once and the helper closed at once; every folder path below is
	    // built from this string.
	    mDbh = new DatabaseHelper(this);
	    vaultPath = mDbh.getDBVaultPath();
	    mDbh.close();
	    
		mListView = (ListView)findViewById(R.id.video_list);
		mTextView = (TextView)findViewById(R.id.video_list_title);
		mTextView.setText("Contacts".toUpperCase());
				
		contactAdapter = new ContactFolderAdapter(context);
		mListView.setAdapter(contactAdapter);
		
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The position indexes the adapter's list directly, since the ListView has no
				// header rows.
				String name = contactAdapter.folders.get(position).getName();
				// Clearing close first stops onStop from sending logout while ContactsList opens
				// on top.
				close = false;
				Intent intent = new Intent(ContactsFolderList.this, ContactsList.class);
				intent.putExtra("currentContactFolder", name);
				startActivity(intent);
			}
			
		});
		
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				String name = contactAdapter.folders.get((int)position).getName();
				setFolderQuickAction(v, name);
				return true;
			}
		});
		
		mTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setTitleQuickAction(v);
				
			}
		});
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Re-arms the logout check on every start, including a return from ContactsList.
		close = true;
		// Map and rows are both emptied before reloading, so changes made in ContactsList show up
		// as fresh counts.
		contactFolder.clear();
		contactAdapter.removeAllFolders();
		contactAdapter.notifyDataSetChanged();
		myAsync = new LoadContactsFolder();
		myAsync.execute((Void)null);
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		myAsync.cancel(true);
		// Leaving this screen any other way, such as the home key, logs out every activity that
		// listens for this action.
		if(close){
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(broadcastIntent);
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(logoutReceiver);
	}
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	   }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Going back to the previous screen is inside navigation, so it must not trigger logout in
    	// onStop.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		close = false;
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater mInflater = getMenuInflater();
		// The menu resource is shared with the image folder list; onPrepareOptionsMenu hides its
		// sort and properties items.
		mInflater.inflate(R.menu.image_folder_list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		MenuItem mItem = menu.findItem(R.id.image_folder_list_menu_sort_by);
		mItem.setVisible(false);
		mItem = menu.findItem(R.id.image_folder_list_menu_properties);
		mItem.setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		case R.id.image_folder_list_menu_new_folder:
			showDialog(DIALOG_CREATE_NEW_FOLDER);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Pops a one-item action menu at the title whose single entry opens the create-folder dialog.
	 */
	public void setTitleQuickAction(View v){
    	ActionItem newAction = new ActionItem();
    	newAction.setTitle("New Folder");
    	newAction.setIcon(getResources().getDrawable(R.drawable.ic_add_folder));
    	final QuickAction mQuickAction = new QuickAction(v);
    	newAction.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CREATE_NEW_FOLDER);
				mQuickAction.dismiss();				
			}
		});
		mQuickAction.addActionItem(newAction);
		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
    }
    
    /**
     * The name is stored in a field because the dialogs are built later and read it from there.
     */
    public void setFolderQuickAction(View view, String name){
    	this.contactFolderName = name;
    	ActionItem openAction = new ActionItem();
    	openAction.setTitle("Open Folder");
    	openAction.setIcon(getResources().getDrawable(R.drawable.ic_open_folder));
    	ActionItem renameAction = new ActionItem();
    	renameAction.setTitle("Rename Folder");
    	renameAction.setIcon(getResources().getDrawable(R.drawable.ic_rename_folder));
    	ActionItem deleteFolderAction = new ActionItem();
    	deleteFolderAction.setTitle("Delete Folder");
    	deleteFolderAction.setIcon(getResources().getDrawable(R.drawable.ic_delete_folder));	
    	final QuickAction mQuickAction = new QuickAction(view);
    	openAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				mQuickAction.dismiss();
				close = false;
				Intent intent = new Intent(ContactsFolderList.this, ContactsList.class);
				intent.putExtra("currentContactFolder", contactFolderName);
				startActivity(intent);
			}
		});
    	renameAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_RENAME_FOLDER);
				mQuickAction.dismiss();				
			}
		});
    	deleteFolderAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DELETE_FOLDER);
				mQuickAction.dismiss();				
			}
		});	
    	mQuickAction.addActionItem(openAction);
    	mQuickAction.addActionItem(renameAction);
    	mQuickAction.addActionItem(deleteFolderAction);
    	mQuickAction.setAnimStyle(4);
    	mQuickAction.show();    	
    }
	
	/**
	 * Builds the requested dialog into the shared dialog field and returns it; showDialog calls
	 * this only when no dialog is cached for the id.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		switch (id){
		//creating a new contacts folder
		case DIALOG_CREATE_NEW_FOLDER:
				dialog = new Dialog(this);
				dialog.setTitle("Create New Folder");
				dialog.setContentView(R.layout.dialog_create_new_folder);
				Button btnCreateFolderOk = (Button)dialog.findViewById(R.id.button_create_new_folder);
				Button btnCreateFolderCancel = (Button)dialog.findViewById(R.id.button_cancel_create_new_folder);
				// These views are kept in fields because CreateFolder's callbacks update them
				// after this click handler has returned.
				existName = (TextView)dialog.findViewById(R.id.folder_name_exist_message);
				incorrectName = (TextView)dialog.findViewById(R.id.incorrect_folder_name_message);
				final EditText folderNameField = (EditText)dialog.findViewById(R.id.create_new_folder_field);
				mProgressBarCreateFolder = (ProgressBar)dialog.findViewById(R.id.create_folder_progress_bar);
				
				existName.setVisibility(View.GONE);
				incorrectName.setVisibility(View.GONE);
				folderNameField.setText("");
				btnCreateFolderOk.setText("Create");
				btnCreateFolderOk.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						// The keyboard is hidden before any result, so error messages and toasts
						// are not covered by it.
						Boolean correctName = Utils.validateName(folderNameField.getText().toString());
						InputMethodManager imm = (InputMethodManager)getSystemService(
							      Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(folderNameField.getWindowToken(), 0);
						if (correctName){							
							// Reserved names are matched case-insensitively, so "contacts" or
							// "CANCEL" are refused too.
							if(!folderNameField.getText().toString().equalsIgnoreCase("Contacts") && !folderNameField.getText().toString().equalsIgnoreCase("Cancel")){
								// Folder creation and its key file run on a background thread;
								// CreateFolder.onPostExecute closes the dialog or shows the error.
								new CreateFolder().execute(folderNameField.getText().toString());
							}
							else{
								Toast.makeText(ContactsFolderList.this, "\"Contacts\" and \"Cancel\" names\n are reserved", Toast.LENGTH_LONG).show();
							}
						}
						else{
							// Only one error message shows at a time, so the name-exists text is
							// hidden when the name is invalid.
							incorrectName.setVisibility(View.VISIBLE);
							if(existName.isShown())
								existName.setVisibility(View.GONE);					
						}							
					}
				});				
				btnCreateFolderCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						existName.setVisibility(View.GONE);
						incorrectName.setVisibility(View.GONE);
						folderNameField.setText("");
						removeDialog(DIALOG_CREATE_NEW_FOLDER);
					}				
				});			
				break;
		//deleting a folder
		case DIALOG_DELETE_FOLDER:
			dialog = new Dialog(this);
			dialog.setTitle("Delete Folder");
			dialog.setContentView(R.layout.dialog_delete_folder);
			Button btnDeleteFolderYes = (Button)dialog.findViewById(R.id.button_delete_folder);
			Button btnDeleteFolderNo = (Button)dialog.findViewById(R.id.button_no_delete_folder);
			btnDeleteFolderYes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// deleteFolder also removes the map entry and the list row on success.
					if(deleteFolder(contactFolderName)){
						Toast.makeText(ContactsFolderList.this, "Folder was deleted", Toast.LENGTH_SHORT).show();					
					}
					else{
						Toast.makeText(ContactsFolderList.this, "Folder could not be deleted", Toast.LENGTH_SHORT).show();
					}
					removeDialog(DIALOG_DELETE_FOLDER);
				}		
			});
			
			btnDeleteFolderNo.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_DELETE_FOLDER);
				}
			});
			
			break;
		//renaming a folder
		case DIALOG_RENAME_FOLDER:
				dialog = new Dialog(this);
				dialog.setTitle("Rename Folder");
				// Reuses the create-folder layout; unlike creation, the rename runs on the UI
				// thread inside the click handler.
				dialog.setContentView(R.layout.dialog_create_new_folder);
				Button btnRenameOk = (Button)dialog.findViewById(R.id.button_create_new_folder);
				Button btnRenameCancel = (Button)dialog.findViewById(R.id.button_cancel_create_new_folder);
				final EditText folderRenameField = (EditText)dialog.findViewById(R.id.create_new_folder_field);
				final TextView existRename = (TextView)dialog.findViewById(R.id.folder_name_exist_message);
				final TextView incorrectRename = (TextView)dialog.findViewById(R.id.incorrect_folder_name_message);
							
				btnRenameOk.setText("Rename");
				btnRenameOk.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						Boolean correctName = Utils.validateName(folderRenameField.getText().toString());
						InputMethodManager imm = (InputMethodManager)getSystemService(
							      Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(folderRenameField.getWindowToken(), 0);
						if (correctName){
							if(!folderRenameField.getText().toString().equalsIgnoreCase("Contacts") && !folderRenameField.getText().toString().equalsIgnoreCase("Cancel")){
								// A false result covers both an existing target name and a failed
								// File.renameTo; both show the name-exists message.
								if(renameFolder(folderRenameField.getText().toString())){
									existRename.setVisibility(View.GONE);
									incorrectRename.setVisibility(View.GONE);
									folderRenameField.setText("");
									removeDialog(DIALOG_RENAME_FOLDER);									
								}
								else{
									existRename.setVisibility(View.VISIBLE);
									if(incorrectRename.isShown())
										incorrectRename.setVisibility(View.GONE);
								}
							}
							else{
								Toast.makeText(ContactsFolderList.this, "\"Contacts\" and \"Cancel\" \n are reserved names", Toast.LENGTH_SHORT).show();
								folderRenameField.setText("");
							}
						}
						else{
							incorrectRename.setVisibility(View.VISIBLE);
							if(existRename.isShown())
								existRename.setVisibility(View.GONE);
						}
					}
				});
				
				btnRenameCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						existRename.setVisibility(View.GONE);
						incorrectRename.setVisibility(View.GONE);
						folderRenameField.setText("");
						removeDialog(DIALOG_RENAME_FOLDER);
					}					
				});
			break;
		}
		return dialog;
	}
	
   //creating new folder on disk having created key files for it
    private String[] createNewFolder(String name) throws NoSuchAlgorithmException, IOException{
    	// Builds the target path, for example vault "/mnt/sdcard" and name "Work" giving
    	// "/mnt/sdcard/SuperVault/Contacts/Work". Utils decides the status string. The array is
    	// read as status, name and path, and CreateFolder uses the first two. Both exceptions pass
    	// up to doInBackground.
    	String folderPath = this.vaultPath;
		folderPath = folderPath + CONTACTS_FOLDER_PATH + name;
		String result = Utils.generateDirectoryKeyFile(folderPath, context, 0);		
		return new String[]{result, name, folderPath};
    }
    //deleting a folder after the files in it are deleted
    private boolean deleteFolder(String fName){
    	// Deletes the folder's direct children one by one and returns false at the first failure;
    	// children already deleted stay deleted. File.delete fails on a non-empty subdirectory, so
    	// nested directories stop it. Only after the folder itself is deleted are the map entry
    	// and adapter row removed.
    	boolean isDeleted = false;
    	String folderPath = this.vaultPath;
		folderPath = folderPath + CONTACTS_FOLDER_PATH + fName;
    	File dir = new File(folderPath);
    	String[] children = dir.list();
    	if(children != null){
    		for(int i = 0; i < children.length; i++) {
    			boolean success = new File(dir, children[i]).delete();
    			if (!success) {
    				return isDeleted;
    			}
    		}
    	}
    	// File.delete on the directory succeeds only when it is empty, so this step depends on the
    	// loop above.
    	if (dir.delete()) {
    		this.contactFolder.remove(fName);
    		removeFolder(fName);
    		isDeleted = true;
    	}
    	return isDeleted;    	
    }
    
    /**
     * Moves the folder picked in contactFolderName to the new name, refusing when the target
     * already exists. This one-argument form changes the disk and the map. The two-argument
     * overload changes only the adapter row, and it takes the new name first.
     */
    private boolean renameFolder(String name){
    	boolean isRenamed = false;
    	String folderPath = this.vaultPath;
		String newFolderPath = folderPath + CONTACTS_FOLDER_PATH + name;
		String oldFolderPath = folderPath + CONTACTS_FOLDER_PATH + contactFolderName;
    	File newDir = new File(newFolderPath);
    	File oldDir = new File(oldFolderPath);
		if (!newDir.exists()) {
			if(oldDir.renameTo(newDir)){
				// The contacts' photos move with their folder, where ContactsList looks for them.
				new File(folderPath + CONTACTS_FOLDER_IMAGE_PATH + contactFolderName).renameTo(new File(folderPath + CONTACTS_FOLDER_IMAGE_PATH + name));
				// The count text is carried over unchanged, since the folder's contents move with
				// it.
				String chNr = (String) contactFolder.get(contactFolderName);
				contactFolder.remove(contactFolderName);
				contactFolder.put(name, chNr);
				renameFolder(name, contactFolderName);
				isRenamed = true;
			}
		}
    	return isRenamed;
    }
	//get the number of contacts displayed next to folder name
	private String getChNr(String name){
		String chNrText = "";
    	String path = this.vaultPath;
    	path = path + CONTACTS_FOLDER_PATH + name;
    	File folder = new File(path);
    	String[] chList = folder.list();
    	int count = 0;
    	if(chList != null){
    		for(int i = 0; i < chList.length; i ++){
    			if(chList[i].endsWith(".lst")){
    				count = chList.length - 2;
    				break;
    			}
    			else{
    				count = chList.length - 1;
    			}
    		}
    		if(count == 1)
    			chNrText = chNrText + count + " contact";
    		else chNrText = chNrText + (count > -1 ? count + " contacts" : "0 contacts");
    	}
    	else chNrText = chNrText + "0 contacts";
    	return chNrText;
	}
    
    /**
     * Always makes the folder "Default" and generates its directory key; the mkdirs result is not
     * checked. On IOException, deleteFolder removes the folder by name and false is returned.
     * NoSuchAlgorithmException passes to the caller.
     */
    private boolean createRandomFolder() throws NoSuchAlgorithmException{
    	String path = this.vaultPath + CONTACTS_FOLDER_PATH+ "Default";
    	File dir = new File(path);
    	dir.mkdirs();
    	try {
			Utils.generateDirectoryKey(path, context);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	deleteFolder(dir.getName());
    	return false;
    }
    
    // used for adding data to list
    private void addFolder(String name, String nr){
    	contactAdapter.addFolder(name, nr);
    	contactAdapter.notifyDataSetChanged();
    }
    
    private void removeFolder(String name){
    	contactAdapter.removeFolder(name);
    	contactAdapter.notifyDataSetChanged();
    }
    
    private void renameFolder(String newName, String oldName){
    	contactAdapter.renameFolder(newName, oldName);    	
    	contactAdapter.notifyDataSetChanged();
    }
    
    /**
     * Holds the rows in the order they were added; item ids are positions, so they shift when a
     * row is removed.
     */
    class ContactFolderAdapter extends BaseAdapter{
    	
    	private ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>();
    	private LayoutInflater mInflater;
    	private ViewHolder holder;
    	
    	public ContactFolderAdapter(Context context){
    		mInflater = LayoutInflater.from(context);
    	}

		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// view is first inflated.
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.video_folder_list_item, null);
				holder = new ViewHolder();
				holder.mImageFolder = (ImageView)convertView.findViewById(R.id.video_folder_list_icon_item);
				holder.mTitleText = (TextView)convertView.findViewById(R.id.video_folder_list_name);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.populateList(folders.get(position));
			return convertView;
		}
		
		public void addFolder(String name, String number){
			folders.add(new FolderInfo(name, number));
		}
		
		/**
		 * Removes the first name match, ignoring case; the break right after remove is needed,
		 * because continuing the for-each loop after changing the list would throw
		 * ConcurrentModificationException.
		 */
		public void removeFolder(String name){
			for(FolderInfo fi : folders){
				if(fi.getName().equalsIgnoreCase(name)){
					folders.remove(fi);
					break;
				}
			}
		}
		
		public void removeAllFolders(){
			folders.clear();
		}
		
		/**
		 * Renames only the first row whose name matches oldName, ignoring case.
		 */
		public void renameFolder(String newName, String oldName){
			for(FolderInfo fi : folders){
				if(fi.getName().equalsIgnoreCase(oldName)){
					fi.setName(newName);
					break;
				}
			}
		}
		
		private class ViewHolder{
			TextView mTitleText;
			ImageView mImageFolder;
												
			private void populateList(FolderInfo fi){			
				// Row text joins name and count with no space, for example "Work(3 contacts)".
				mTitleText.setText(fi.getName()+"(" + fi.getChNr() + ")");				
				mImageFolder.setImageResource(R.drawable.contact_folder_list_icon);
			}
		}
		
		private class FolderInfo{
    		
    		private String name;
    		private String chNr;
    		
    		public FolderInfo(String name, String chNr){
    			this.name = name;
    			this.chNr = chNr; 		
    		}
    		
    		public String getName(){
    			return name;
    		}
    		
    		public void setName(String name){
    			this.name = name;
    		}
    		
    		public String getChNr(){
    			return chNr;
    		}
    	}    	
    }
    
    /**
     * Runs folder creation off the UI thread. onPreExecute and onPostExecute use the progress bar
     * and message views of the create dialog that started it.
     */
    private class CreateFolder extends AsyncTask<String, Void, String[]>{

		@Override
		protected void onPreExecute() {
			mProgressBarCreateFolder.setVisibility(View.VISIBLE);		
		}
		
		@Override
		protected String[] doInBackground(String... params) {
			// The array is allocated up front so the error code can go in element 0 when
			// createNewFolder throws; elements 1 and 2 then stay null and are read only on
			// success.
			String[] res = new String[3];
			try {
				res = createNewFolder(params[0]);
			}catch (NoSuchAlgorithmException e) {
				res[0] = NOT_SAFE;
			} catch (IOException e) {
				res[0] = NO_FILE;
			}			
			return res;
		}

		@Override
		protected void onPostExecute(String[] result){
			mProgressBarCreateFolder.setVisibility(View.GONE);
			// On success the new row is appended at the end of the list, not at its sorted place;
			// the next onStart reload sorts it.
			if (result[0].equals(SAFE)){
				existName.setVisibility(View.GONE);
				incorrectName.setVisibility(View.GONE);
				removeDialog(DIALOG_CREATE_NEW_FOLDER);
				contactFolder.put(result[1], "0 contacts");
				addFolder(result[1], "0 contacts");
			}
			else {
				// Chooses the message shown in the name-exists view; any code other than
				// FILE_EXIST and NOT_SAFE, including NO_FILE, gets the IO error text.
				if(result[0].equals(FILE_EXIST)){
					existName.setText(R.string.folder_name_exist);
					existName.setVisibility(View.VISIBLE);
					if(incorrectName.isShown())
						incorrectName.setVisibility(View.GONE);
				}else if(result[0].equals(NOT_SAFE)){
					existName.setText(R.string.create_folder_not_safe);
					existName.setVisibility(View.VISIBLE);
					if(incorrectName.isShown())
						incorrectName.setVisibility(View.GONE);
				}
				else {
					existName.setText(R.string.io_exception);
					existName.setVisibility(View.VISIBLE);
					if(incorrectName.isShown())
						incorrectName.setVisibility(View.GONE);
				}
			}
		}
		
    }	
    
    /**
     * Loads the folder rows: onPreExecute reads the SD card state and path on the UI thread,
     * doInBackground lists and counts, and onProgressUpdate adds each row on the UI thread as it
     * is published.
     */
    private class LoadContactsFolder extends AsyncTask<Void, String, Boolean>{
		
		private boolean sdcardState;
		private String path;

		@Override
		protected void onPreExecute() {
			sdcardState = Utils.getSDCardState();
			path = vaultPath + CONTACTS_FOLDER_PATH;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if(!sdcardState) return false;
			else{
				File folders = new File(path);
				// listFiles returns plain files as well as directories, and each entry becomes a
				// row.
				File[] folderList = folders.listFiles();
				
				if(folderList != null && folderList.length > 0){
					String[] strFolderList = new String[folderList.length];
					for(int i = 0; i < folderList.length; i ++){
						strFolderList[i] = folderList[i].getAbsolutePath();
					}
					
					// All paths share the same parent prefix, so sorting full paths with the
					// locale Collator orders the rows by folder name.
					Arrays.sort(strFolderList, Collator.getInstance());
					for(int i = 0; i < strFolderList.length; i ++){
						String item = strFolderList[i];
						// The name is the text after the last slash, for example "Work" from
						// ".../Contacts/Work".
						String name = item.substring(item.lastIndexOf("/") + 1);
						String chNr = getChNr(name);
						contactFolder.put(name, chNr);
						publishProgress(name, chNr);
					}
				}else{//default folder for contacts if none exist.					
					try {
						if(createRandomFolder()){
							contactFolder.put("Default", "0 contacts");
							publishProgress("Default", "0 contacts");
						}
					} catch (NoSuchAlgorithmException e) {
						throw Utils.catchEx(e);
					}
				}
			}
			// false is returned only when the SD card state check fails, and onPostExecute then
			// shows the missing-card toast.
			return true;
		}
		
		@Override
        public void onProgressUpdate(String... params) {			
			addFolder(params[0], params[1]);			
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			if(!result) Toast.makeText(context, R.string.sdcard_missing_load_media, Toast.LENGTH_LONG).show();
		}
	}
}
