/*
 * Lists the subfolders of the vault's Other directory with a file-count label for each, and lets
 * the user open, create, rename, delete and inspect them. onResume empties both the activity's
 * folder list and the adapter. LoadOtherFolder then scans the directory in the background and
 * feeds each folder to both lists on the UI thread, creating a Default folder when there is none.
 * Rename and delete change the disk first and then both lists, and rename relies on the two lists
 * sharing their order. Dialogs come from onCreateDialog and are removed when closed through their
 * buttons, so each showing is rebuilt from the current itemPath and currentFolderName.
 */
package com.bridarel.supervault;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * ListView positions index mFolderInfoList directly, so that list must match the adapter's rows
 * one for one after every add, remove or rename.
 */
public class OtherFolderList extends Activity{

	private TextView mTextView;
	private TextView mTextEmpty;
	/**
	 * CreateFolder.onPostExecute writes its messages into these views, so the create dialog must
	 * have been built, which assigns them, before that task finishes.
	 */
	private TextView existName;
	private TextView incorrectName;
	private ListView mListView;
	private LinearLayout mControls;
	private DatabaseHelper mDbh;
	private Context ctx;
	private BroadcastReceiver br;
	private FolderAdapter mFolderAdapter;
	/**
	 * Folder names and count labels in the same order as the adapter's rows; click handlers index
	 * it with the ListView position, and renameFolderInInfoList returns an index that is reused on
	 * the adapter.
	 */
	private ArrayList<FolderInfo> mFolderInfoList = new ArrayList<FolderInfo>();
	/**
	 * vaultPath is read from the database and prefixes every path; currentFolderName is the
	 * long-pressed folder, or "Other" for the title; itemPath is the path the properties dialog
	 * measures.
	 */
	private String vaultPath, currentFolderName, itemPath;
	/**
	 * Lives in the create dialog and is shown by CreateFolder while the folder is being made.
	 */
	private ProgressBar mProgressBarCreateFolder;
	/**
	 * Shared by every dialog case; onCreateDialog fills it and returns it.
	 */
	private Dialog dialog;
	/**
	 * True means that stopping counts as logging out, so onStop broadcasts ACTION_LOGOUT. Opening
	 * OtherFileList and pressing back set it false, and onStart sets it true again.
	 */
	private boolean close;
	
	/**
	 * Appended to vaultPath, with folder names after a further slash; for example, vault
	 * "/mnt/sdcard" gives "/mnt/sdcard/SuperVault/Other/Default".
	 */
	private static final String OTHER_FOLDER_PATH = "/SuperVault/Other";	

	/**
	 * Status strings compared with the first element returned by createNewFolder. SAFE closes the
	 * dialog and adds the folder, FILE_EXIST shows the name-exists text, NOT_SAFE shows the
	 * not-safe text, and anything else, NO_FILE included, shows the I/O error text.
	 */
	private static final String SAFE = "com.bridarel.supervault.safe";
	private static final String NOT_SAFE = "com.bridarel.supervault.not_safe";
	private static final String FILE_EXIST = "com.bridarel.supervault.file_exist";
	private static final String NO_FILE = "com.bridarel.supervault.no_file";
	private static final String ACTION_LOGOUT = "com.bridarel.supervault.ACTION_LOGOUT";
	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_CREATE_NEW_FOLDER = 0;
	private static final int DIALOG_FOLDER_PROPERTIES = 1;
	private static final int DIALOG_RENAME_FOLDER = 2;
	private static final int DIALOG_DELETE_FOLDER = 3;
		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_layout);
		// On API 14 and above, FLAG_SECURE keeps the window out of screenshots and off non-secure
		// displays.
		if(Build.VERSION.SDK_INT > 13)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		
        // Create a filter
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_LOGOUT);
		
		// Instantiate BroadcastReceiver
		br = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				finish();
			}
		};
		// Register BroadcastReceiver
		registerReceiver(br, intentFilter);
		
		close = true;
		
		// The helper is opened only to read the vault path and is closed straight away.
		mDbh = new DatabaseHelper(this);
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();
        
		ctx = getBaseContext();
		
		mTextView = (TextView)findViewById(R.id.file_manager_current_folder_path);
		mTextEmpty = (TextView)findViewById(R.id.file_manager_empty_folder);
		mListView = (ListView)findViewById(R.id.file_manager_folder_list);
		mControls = (LinearLayout)findViewById(R.id.file_manager_bottom_controls);
				
		// The bottom controls of the shared file manager layout have no use on this screen.
		mControls.setVisibility(View.GONE);
		
		mFolderAdapter = new FolderAdapter(
				getApplicationContext());		
		
		mListView.setAdapter(mFolderAdapter);		
		mTextView.setText("OTHER");
		mTextView.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The title targets the Other folder itself, so Properties in the title popup
				// measures the whole area.
				itemPath = vaultPath + OTHER_FOLDER_PATH;
				setTitleQuickAction(v);
			}
		});
		
		mListView.setOnItemClickListener(new OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clearing close first stops onStop, which runs once OtherFileList covers this
				// screen, from broadcasting a logout.
				close = false;
				String name = mFolderInfoList.get(position).getFolderName();
				Intent intent = new Intent(OtherFolderList.this, OtherFileList.class);
				intent.putExtra("otherFolderName", name);
				startActivity(intent);
				
			}
		});
		
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press records the chosen folder's path for Properties, and through
				// setFolderQuickAction its name for open, rename and delete.
				String name = mFolderInfoList.get(position).getFolderName();
				itemPath = vaultPath + OTHER_FOLDER_PATH + "/" + name;
				setFolderQuickAction(view, name);
				return true;
			}
		});
				
	}
	
	@Override
    protected void onStart()
    {
        super.onStart();
        // Reset on every return to the screen, so the next stop that is not in-app navigation logs
        // out again.
        close = true;
        
    }    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Both lists are emptied before reloading, so coming back from OtherFileList does not
        // duplicate rows; LoadOtherFolder then rebuilds them in step.
        mFolderInfoList.clear();
		mFolderAdapter.clearData();
		mFolderAdapter.notifyDataSetChanged();
        new LoadOtherFolder().execute(new Void[]{null});
        
    }    
    
    @Override
	protected void onPause()
	{
        super.onPause();
        // Rereads the vault path if it is null or empty, so later paths are not built on a missing
        // prefix.
        if(vaultPath == null || vaultPath.equals("")){
        	mDbh = new DatabaseHelper(this);
        	vaultPath = mDbh.getDBVaultPath();
        	mDbh.close();
        }
        
    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	// Leaving without in-app navigation or the back key reaches here with close still true;
    	// the broadcast reaches this activity's own receiver, which finishes it.
    	if(close){
	    	// Send broadcast
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_LOGOUT);
			sendBroadcast(broadcastIntent);        
		}
    }    
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(br);
    }  
    
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	
	}    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// Back is normal navigation out of this screen, so it must not set off the logout in
			// onStop.
			close = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.image_folder_list_menu, menu);
		
		return true;
	}
    
    @Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
			// The shared image folder menu is reused; its sort entry is hidden because
			// onOptionsItemSelected has no case for it.
			menu.findItem(R.id.image_folder_list_menu_sort_by).setVisible(false);
		
		return true;        
	} 
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean flag = true;
		
		switch (item.getItemId())
		{
			case R.id.image_folder_list_menu_new_folder:
				showDialog(DIALOG_CREATE_NEW_FOLDER);
				break;
				
			case R.id.image_folder_list_menu_properties:
				// Open Properties dialog				
				currentFolderName = "Other";
				itemPath = vaultPath + OTHER_FOLDER_PATH;
				// Collapses a doubled slash when the stored vault path ends in "/": "/sdcard/"
				// gives "/sdcard//SuperVault/Other", which becomes "/sdcard/SuperVault/Other".
				itemPath = itemPath.replace("//", "/");
				showDialog(DIALOG_FOLDER_PROPERTIES);
				
				break;
			   							
			default:
				flag = super.onOptionsItemSelected(item);
		}
				
		return flag;
	}
	
	/**
	 * Makes the Default folder with mkdirs and gives it a directory key through Utils. If key
	 * generation throws IOException, the folder is deleted again and false is returned, so no
	 * Default row is published.
	 */
	private boolean createRandomFolder() throws NoSuchAlgorithmException 
	{
		String picturePath = vaultPath + OTHER_FOLDER_PATH + "/Default";
        File folder = new File(picturePath); 
        folder.mkdirs();
        try {
			Utils.generateDirectoryKey(picturePath, ctx);
		} catch (IOException e) {
			e.printStackTrace();
			// Cannot generate directory key. Remove the folder.
			deleteFolder(folder.getName());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds a row's count label from the entries whose names end in ".dat": one gives "1 file",
	 * three give "3 files", and a folder whose list() returns null gives "0 files". Other entries
	 * are not counted.
	 */
	private String getChNr(String name){
		String content = "";
    	int count = 0;
    	String path = vaultPath + OTHER_FOLDER_PATH + "/" + name;
    	File folder = new File(path);
        String[] list = folder.list();
        if(list != null){
	        for(int i = 0; i < list.length; i++){
	        	if(list[i].endsWith(".dat")){
	        		count++;
	        	}
	        }
	        if(count == 1)
	        	content += count + " file";
	        else
	        	content += count + " files";
        }else{
        	content += "0 files";
        }
        return content;
    }
	
	/**
	 * Popup for the title with New Folder and Properties; Properties relies on the itemPath set by
	 * the title click just before.
	 */
	public void setTitleQuickAction(View v) {
		// setup the action items
		ActionItem newAction = new ActionItem();
		newAction.setTitle("New Folder");
		newAction.setIcon(getResources().getDrawable(R.drawable.ic_add_folder));

		ActionItem propertiesAction = new ActionItem();
		propertiesAction.setTitle("Properties");
		propertiesAction.setIcon(getResources().getDrawable(R.drawable.ic_properties_folder));

		final QuickAction mQuickAction = new QuickAction(v);

		// set listener for action item clicked
		newAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CREATE_NEW_FOLDER);
				mQuickAction.dismiss();
			}
		});
		
		propertiesAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentFolderName = "Other";
				showDialog(DIALOG_FOLDER_PROPERTIES);
				mQuickAction.dismiss();
			}
		});

		// add action items into QuickAction
		mQuickAction.addActionItem(newAction);
		mQuickAction.addActionItem(propertiesAction);

		mQuickAction.setAnimStyle(4); // set animation type

		mQuickAction.show();
	}
	
	/**
	 * Popup for a long-pressed folder; it stores the name in currentFolderName, which the open,
	 * rename, delete and properties actions all read when they run.
	 */
	public void setFolderQuickAction(View view, final String name) {
		this.currentFolderName = name;
		// setup the action items
		ActionItem openAction = new ActionItem();
		openAction.setTitle("Open Folder");
		openAction.setIcon(getResources().getDrawable(R.drawable.ic_open_folder));
		
		ActionItem renameAction = new ActionItem();
		renameAction.setTitle("Rename Folder");
		renameAction.setIcon(getResources().getDrawable(R.drawable.ic_rename_folder));		

		ActionItem deleteFolderAction = new ActionItem();
		deleteFolderAction.setTitle("Delete Folder");
		deleteFolderAction.setIcon(getResources().getDrawable(R.drawable.ic_delete_folder));		
		
		ActionItem propertiesFolderAction = new ActionItem();
		propertiesFolderAction.setTitle("Properties");
		propertiesFolderAction.setIcon(getResources().getDrawable(R.drawable.properties_icon));

		final QuickAction mQuickAction = new QuickAction(view);

		// set listener for action item clicked
		openAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				// The same logout guard as the list click.
				close = false;
				Intent intent = new Intent(OtherFolderList.this, OtherFileList.class);
				intent.putExtra("otherFolderName", currentFolderName);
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
		
		propertiesFolderAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_FOLDER_PROPERTIES);
				mQuickAction.dismiss();				
			}
		});

		// add action items into QuickAction
		mQuickAction.addActionItem(openAction);
		mQuickAction.addActionItem(renameAction);
		mQuickAction.addActionItem(deleteFolderAction);
		mQuickAction.addActionItem(propertiesFolderAction);

		mQuickAction.setAnimStyle(4); // set animation type

		mQuickAction.show();
	}
	
	/**
	 * Android calls this only once per id until removeDialog is used. The closing button paths
	 * below call removeDialog, so the next showDialog builds a fresh dialog from the current
	 * fields, such as the properties of a different folder.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id){
		
		case DIALOG_CREATE_NEW_FOLDER:
			dialog = new Dialog(OtherFolderList.this);
			dialog.setTitle("Create New Folder");
			
			dialog.setContentView(R.layout.dialog_create_new_folder);
			Button btnCreateFolderOk = (Button) dialog.findViewById(R.id.button_create_new_folder);
			Button btnCreateFolderCancel = (Button) dialog.findViewById(R.id.button_cancel_create_new_folder);
			existName = (TextView) dialog.findViewById(R.id.folder_name_exist_message);
			incorrectName = (TextView) dialog.findViewById(R.id.incorrect_folder_name_message);
			final EditText folderNameField = (EditText) dialog.findViewById(R.id.create_new_folder_field);
			mProgressBarCreateFolder = (ProgressBar) dialog.findViewById(R.id.create_folder_progress_bar);
			existName.setVisibility(View.GONE);
			incorrectName.setVisibility(View.GONE);
			
			folderNameField.setText("");
			btnCreateFolderOk.setText("Create"); 
			
			// Create folder button
			btnCreateFolderOk.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					String foldName = folderNameField.getText().toString();
					// Utils.validateName decides whether the name is acceptable; on failure the
					// incorrect-name text is shown and the exists text hidden, so only one message
					// is visible.
					Boolean b = Utils.validateName(foldName);
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(folderNameField.getWindowToken(), 0);
					if(b){
						// Reserved names are matched ignoring case, so "other" or "CANCEL" are
						// refused with a toast and the dialog stays open.
						if(foldName.equalsIgnoreCase("Cancel") || foldName.equalsIgnoreCase("Other"))
			            {
							Toast.makeText(OtherFolderList.this, "\"Other\" and \"Cancel\" names\n are reserved", Toast.LENGTH_SHORT).show();
			            }
						else
						{
							// Creation runs off the UI thread; only CreateFolder.onPostExecute
							// closes the dialog, and only on success.
							new CreateFolder().execute(new String[]{foldName});
						}
					}
					else
					{
						incorrectName.setVisibility(View.VISIBLE);
						if(existName.isShown()){
							existName.setVisibility(View.GONE);
						}
					}					
				}
			});
			
			// Create folder cancel button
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
			
		case DIALOG_FOLDER_PROPERTIES:
			dialog = new Dialog(OtherFolderList.this);
			// currentFolderName must be set before this dialog is built; the title upper-cases it,
			// for example "OTHER folder Properties".
			dialog.setTitle(currentFolderName.toUpperCase() + " folder Properties");
			
			dialog.setContentView(R.layout.dialog_folder_properties_layout);
			// Not cancelable, so only OK closes it, and OK also removes it so the figures are
			// recomputed the next time.
			dialog.setCancelable(false);
			Button btnFolderPropertiesOk = (Button) dialog.findViewById(R.id.button_folder_properties_ok);
			ImageView stripe = (ImageView) dialog.findViewById(R.id.folder_properties_dialog_stripe);
			TextView sizeLabel = (TextView) dialog.findViewById(R.id.folder_properties_size_label);
			TextView contentLabel = (TextView) dialog.findViewById(R.id.folder_properties_contains_label);
			LinearLayout load = (LinearLayout) dialog.findViewById(R.id.folder_properties_load_layout);
			// Utils.getFolderData runs on the UI thread while the dialog is built; element 0 fills
			// the size label and element 1 the contents label.
			String[] info = Utils.getFolderData(itemPath);
			sizeLabel.setText(info[0]);
			contentLabel.setText(info[1]);
			load.setVisibility(View.GONE);
			stripe.setVisibility(View.VISIBLE);
			sizeLabel.setVisibility(View.VISIBLE);
			contentLabel.setVisibility(View.VISIBLE);
			btnFolderPropertiesOk.setVisibility(View.VISIBLE);			
			
			// Properties folder button
			btnFolderPropertiesOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_FOLDER_PROPERTIES);
					dialog = new Dialog(OtherFolderList.this);
				}
			});			
			
			
			break;
			
		case DIALOG_RENAME_FOLDER:
			dialog = new Dialog(OtherFolderList.this);
			dialog.setTitle("Rename Folder");
			
			dialog.setContentView(R.layout.dialog_create_new_folder);
			Button btnRenameOk = (Button) dialog.findViewById(R.id.button_create_new_folder);
			Button btnRenameCancel = (Button) dialog.findViewById(R.id.button_cancel_create_new_folder);
			final EditText folderRenameField = (EditText) dialog.findViewById(R.id.create_new_folder_field);		
			final TextView existRename = (TextView) dialog.findViewById(R.id.folder_name_exist_message);
			final TextView incorrectRename = (TextView) dialog.findViewById(R.id.incorrect_folder_name_message);
						
			btnRenameOk.setText("Rename");
			
			// Rename folder button
			btnRenameOk.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Boolean b = Utils.validateName(folderRenameField.getText().toString());
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(folderRenameField.getWindowToken(), 0);
					if(b){
						// The same case-insensitive reserved-name check as creation, but here the
						// field is also cleared.
						if(folderRenameField.getText().toString().equalsIgnoreCase("Other") || folderRenameField.getText().toString().equalsIgnoreCase("Cancel"))
			            {
							Toast.makeText(OtherFolderList.this, "\"Other\" and \"Cancel\" \n are reserved names", Toast.LENGTH_SHORT).show();
							folderRenameField.setText("");
			            }
						else
						{
							// renameFolder returns false both when the target already exists and
							// when the filesystem rename fails; either way the exists message is
							// shown and the dialog stays open.
							if(renameFolder(folderRenameField.getText().toString())){
								existRename.setVisibility(View.GONE);
								incorrectRename.setVisibility(View.GONE);
								folderRenameField.setText("");
								removeDialog(DIALOG_RENAME_FOLDER);
							}else{
								existRename.setVisibility(View.VISIBLE);
								if(incorrectRename.isShown()){
									incorrectRename.setVisibility(View.GONE);
								}
							}
						}
					}
					else
					{
						incorrectRename.setVisibility(View.VISIBLE);
						if(existRename.isShown()){
							existRename.setVisibility(View.GONE);
						}
					}
				}
			});
			
			// Rename folder cancel button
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
			
		case DIALOG_DELETE_FOLDER:
			dialog = new Dialog(OtherFolderList.this);
			dialog.setTitle("Delete Folder");
			
			dialog.setContentView(R.layout.dialog_delete_folder);
			Button btnDeleteFolderYes = (Button) dialog.findViewById(R.id.button_delete_folder);
			Button btnDeleteFolderNo = (Button) dialog.findViewById(R.id.button_no_delete_folder);
		
			// Delete folder button
			btnDeleteFolderYes.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {					
					// Deletes the long-pressed folder from disk and, on success, removes it from
					// both lists; a toast reports the outcome, and the dialog is removed in both
					// cases.
					if(deleteFolder(currentFolderName))
					{
						Toast.makeText(OtherFolderList.this, "Folder was deleted", Toast.LENGTH_SHORT).show();									
					}
					else
					{
						Toast.makeText(OtherFolderList.this, "Folder could not be deleted", Toast.LENGTH_SHORT).show();
					}
					removeDialog(DIALOG_DELETE_FOLDER);
				}
			});
			
			// Cancel delete button
			btnDeleteFolderNo.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {					
					removeDialog(DIALOG_DELETE_FOLDER);
				}
			});
			break;			
		
		}

		return dialog;
	}
	
	/**
	 * Deletes each entry of the folder with File.delete and returns false at the first entry that
	 * fails, leaving the folder partly emptied. The adapter row and list entry are removed only
	 * when the folder itself is deleted. File.delete fails on a non-empty subdirectory.
	 */
	private boolean deleteFolder(String fName)
    {
    	boolean deletedAll = false;
    	String folderPath = vaultPath + OTHER_FOLDER_PATH + "/" + fName;
    	File dir = new File(folderPath);
        String[] children = dir.list();
        if(children != null)
            for (int i = 0; i < children.length; i++) {
                deletedAll = new File(dir, children[i]).delete();
                if (!deletedAll) {
                    return deletedAll;
                }
            }            
        // Reached with deletedAll still false when the folder had no entries or list() returned
        // null; the result then depends only on this delete.
        if (dir.delete()) 
        {
            deletedAll = true;
            removeFolder(fName);
            removeFolderFromList(fName);
        }
        else
        {
            deletedAll = false;
        }
    	return deletedAll;
    }
	
	/**
	 * Removes only the first entry with that name.
	 */
	private void removeFolderFromList(String name){
		for(int i = 0; i < mFolderInfoList.size(); i++){
			if(mFolderInfoList.get(i).getFolderName().equals(name)){
				mFolderInfoList.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Passes the path to Utils.generateDirectoryKeyFile and pairs its status string with the name,
	 * for CreateFolder.onPostExecute to check.
	 */
	private String[] createNewFolder(String name) throws NoSuchAlgorithmException, IOException
	{

		String folderPath = vaultPath + OTHER_FOLDER_PATH + "/" + name;
		
		String folderCreated = Utils.generateDirectoryKeyFile(folderPath, ctx, 0);                            

		return new String[]{folderCreated,name};		
	}	
	
	/**
	 * Renames currentFolderName to the given name inside the Other directory, refusing when the
	 * target path already exists. It then updates the list entry and, at the same index, the
	 * adapter row.
	 */
	private Boolean renameFolder(String name)
	{
		String folderPath = vaultPath + OTHER_FOLDER_PATH;
		String newFolderPath = folderPath + "/" + name;

		String oldFolderPath = folderPath + "/" + currentFolderName;
	
		File newDir = new File(newFolderPath);
        File oldDir = new File(oldFolderPath);
        
		if(newDir.exists())
        {    
			return false;
        }
        else
        {
        	
        	boolean success = oldDir.renameTo(newDir);
            if (!success)
            {
                return false;
            } 
            int index = renameFolderInInfoList(currentFolderName, name);
            // An index of -1 means the old name was not in the list, and the adapter is left as it
            // was.
            if(index > -1)
            	renameFolderInList(index, name);
        }        	      
        
		return true;
	}
	
	/**
	 * Renames the first matching entry and returns its position, or -1 when no entry has the old
	 * name.
	 */
	private int renameFolderInInfoList(String oldName, String newName){
		int index = -1;
		for(int i = 0; i < mFolderInfoList.size(); i++){
			if(mFolderInfoList.get(i).getFolderName().equals(oldName)){
				index = i;
				mFolderInfoList.get(i).setFolderName(newName);
				break;
			}
		}
		return index;
	}
	
	/**
	 * Each of these three helpers changes the adapter and then calls notifyDataSetChanged, so the
	 * ListView redraws.
	 */
	private void addFolder(String fName, String chNr) {		
    	mFolderAdapter.addFolder(fName, chNr);
		mFolderAdapter.notifyDataSetChanged();
    }    
	
	private void removeFolder(String folderName) {
    	mFolderAdapter.removeFolder(folderName);
		mFolderAdapter.notifyDataSetChanged();
	}
	
	private void renameFolderInList(int index, String newName) {
    	mFolderAdapter.setFolder(index, newName);
		mFolderAdapter.notifyDataSetChanged();
	}	
	
	
	/**
	 * An entry of mFolderInfoList: a folder name and its count label, such as "2 files"; only the
	 * name can change.
	 */
	private class FolderInfo{
		private String folderName;
		private String folderChNumber;
		
		public FolderInfo(String folderName, String folderChNumber)
		{
			this.folderName = folderName;
			this.folderChNumber = folderChNumber;
		}
		
		public String getFolderName(){
			return folderName;
		}
		
		public String getFolderChNumber(){
			return folderChNumber;
		}
		
		public void setFolderName(String folderName){
			this.folderName = folderName;
		}
	}
	
	/**
	 * Lists the folder names in doInBackground and hands each to the UI thread through
	 * publishProgress, because the lists and the adapter are changed only on that thread.
	 */
	private class LoadOtherFolder extends AsyncTask<Void, String, Boolean> {
           	
    	@Override
    	protected void onPreExecute() {  
    		                       
        }
			
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Load Other Folders
			String path = vaultPath + OTHER_FOLDER_PATH;
        	File folders = new File(path);
        	String[] folderList = folders.list();
            // A missing or empty Other directory leads to a Default folder; if creating it fails,
            // nothing is published and the list stays empty.
            if(folderList == null || folderList.length <= 0)
	        {
            	try {
					if(createRandomFolder()){
						publishProgress("Default","0 files");
					}
				} catch (NoSuchAlgorithmException e) {
					// The result of Utils.catchEx is thrown; doInBackground declares no checked
					// exceptions, so that result must be unchecked.
					throw Utils.catchEx(e);
				}
            	
            	return true;
	        }
	        
            for(int i = 0; i < folderList.length; i++)
	        {
	        	String ch = getChNr(folderList[i]);
	        	// Each folder goes into mFolderInfoList and into the adapter through
	        	// publishProgress, on the UI thread and in the same order, which keeps the two
	        	// lists aligned.
	        	publishProgress(folderList[i], ch);
	        }
			
           return true;
		}
		
		@Override
		public void onProgressUpdate (String... val)
		{			
			// Adds to the info list and the adapter in one call, which keeps both in the same
			// order.
			mFolderInfoList.add(new FolderInfo(val[0], val[1]));
			addFolder(val[0], val[1]);			
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// True shows the list and hides the empty-folder label.
			if(result){
				mListView.setVisibility(View.VISIBLE);
	        	mTextEmpty.setVisibility(View.GONE);
			}
			else{
				mListView.setVisibility(View.GONE);
	        	mTextEmpty.setVisibility(View.VISIBLE);
			}
		}		
	}
	
	/**
	 * Creates one folder and its key off the UI thread, then reports the result into the create
	 * dialog's views; the create dialog must already be built so that the progress bar and message
	 * fields are set.
	 */
	private class CreateFolder extends AsyncTask<String, Void, String[]> {
		
    	@Override
    	protected void onPreExecute() {  
    		mProgressBarCreateFolder.setVisibility(View.VISIBLE);
        }
			
		@Override
		protected String[] doInBackground(String... params) {
			// A two-element array, so a catch branch sets only the status and the name slot stays
			// null.
			String[] res = new String[2];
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
			// On success the dialog is removed, and the new folder with "0 files" is appended to
			// the end of both the adapter and the list.
			if(result[0].equals(SAFE))
	        {
			   existName.setVisibility(View.GONE);
			   incorrectName.setVisibility(View.GONE);
			   removeDialog(DIALOG_CREATE_NEW_FOLDER);			   
			   addFolder(result[1], "0 files");
			   mFolderInfoList.add(new FolderInfo(result[1],"0 files"));
	        }
			else if(result[0].equals(FILE_EXIST))
			{
				existName.setText(R.string.folder_name_exist);
				existName.setVisibility(View.VISIBLE);
				if(incorrectName.isShown()){
					incorrectName.setVisibility(View.GONE);					
				}
			}
			else if(result[0].equals(NOT_SAFE))
			{
				existName.setText(R.string.create_folder_not_safe);
				existName.setVisibility(View.VISIBLE);
				if(incorrectName.isShown()){
					incorrectName.setVisibility(View.GONE);					
				}
			}
			else 
			{
				existName.setText(R.string.io_exception);
				existName.setVisibility(View.VISIBLE);
				if(incorrectName.isShown()){
					incorrectName.setVisibility(View.GONE);					
				}
			}
		}	
	}
	
	/**
	 * Holds its own row list of names and count labels; getView shows each row as the name
	 * followed by the label in brackets, for example "Default(0 files)".
	 */
	static class FolderAdapter extends BaseAdapter {

		private List<OtherFolderInfo> otherFolders = new ArrayList<OtherFolderInfo>();
		private LayoutInflater mInflater;        
		
		public FolderAdapter(Context context) {           
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}
		
		public void addFolder(String folder, String chNr) {
            otherFolders.add(new OtherFolderInfo(folder, chNr));
        }

		@Override
		public int getCount() {			
			return otherFolders.size();
		}

		@Override
		public OtherFolderInfo getItem(int position) {			
			return otherFolders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position, so ids shift when rows are removed.
			return position;
		}
		
		/**
		 * Removes only the first row with that name.
		 */
		public void removeFolder(String folder) {
            for(int i = 0; i < otherFolders.size(); i++){
            	if(otherFolders.get(i).getAdapterFolderName().equals(folder)){
            		otherFolders.remove(i);
            		break;
            	}
            }
        }
        
        public void clearData(){
        	otherFolders.clear();
        }
        
        /**
         * Replaces the row at index with the new name and keeps its count label; index must be in
         * range, or List.set throws.
         */
        public void setFolder(int index, String name) {
        	String chNr = otherFolders.get(index).getAdapterFolderChNr();
            otherFolders.set(index, new OtherFolderInfo(name, chNr));
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup par) {

            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.file_manager_item_layout, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.mTitleText = (TextView) convertView.findViewById(R.id.folder_name_file_manager_item);
                holder.mImageFolder = (ImageView) convertView.findViewById(R.id.icon_folder_file_manager_item);
                holder.mImageOpen = (ImageView) convertView.findViewById(R.id.icon_button_open_folder_file_manager_item);
                holder.mLinearLayout = (LinearLayout)convertView.findViewById(R.id.file_manager_item);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Every row gets the folder icon and a visible open icon, because a recycled view may
            // be bound to any row.
            holder.mTitleText.setText(otherFolders.get(position).getAdapterFolderName() + "(" + otherFolders.get(position).getAdapterFolderChNr() + ")");            
            holder.mImageFolder.setImageResource(R.drawable.icon_folder_file_manager);
            holder.mImageOpen.setVisibility(View.VISIBLE);
            return convertView;
		}
		
        static class ViewHolder {
            LinearLayout mLinearLayout;
        	TextView mTitleText;
            ImageView mImageFolder;
            ImageView mImageOpen;
            
        }
        
        /**
         * Row data for the adapter, set once when built; a rename replaces the whole object.
         */
        private class OtherFolderInfo {
            private String adapterFolderName;
            private String adapterFolderChNr;

            public OtherFolderInfo(String name, String chNr){
            	adapterFolderName = name;
            	adapterFolderChNr = chNr;
            }

            public String getAdapterFolderName() {
                return adapterFolderName;
            }
            
            public String getAdapterFolderChNr() {
                return adapterFolderChNr;
            }
        }
         
	}

}
