/*
 * Lists the per-contact message folders stored under the vault's Messages directory, reading each
 * folder's name, number and message count from its decrypted setup file. onCreate reads the vault
 * path, builds the adapter and starts LoadHideList. That task fetches the folder key on the UI
 * thread, scans the folders into archiveItems in the background, then copies them into
 * MessagesListAdapter. Deleting removes the folders on disk, the rows in both lists and the
 * matching new-message preference entries. Opening a folder stores the contact in static Utils
 * fields, and onStart uses them on return to lower the shown count.
 */
package com.bridarel.supervault;

import android.app.Activity;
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
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SvMessagesArchive extends Activity {
	private ProgressDialog 		mProgressDialog;
	private ListView			mListView;
	private TextView			mTitleLabel;
	private TextView			mTextNoItems;
	private MessagesListAdapter	listAdapter;
	private DatabaseHelper mDbh;
	/**
	 * Key for the Messages folder, set in LoadHideList.onPreExecute and passed to
	 * SvMessagesDisplay when a folder opens; a null or empty key marks the archive as corrupted.
	 */
	private byte[] encryptionKey;
	private String vaultPath;
	private Context context;
	/**
	 * Set when fetching the folder key throws IOException; onPostExecute checks it before the
	 * corrupted flag, so the storage message is the one shown.
	 */
	private boolean ioException;
	private LinearLayout mButtonDelete;
	private LinearLayout mButtonMove;
	private LinearLayout mButtonUnvault;
	private LinearLayout mSpace1;
	private LinearLayout mSpace2;
	private LinearLayout mDeleteControl;
	private boolean inSelectMode;
	/**
	 * Number-to-name pairs about to be deleted. The delete button fills it from the adapter's
	 * selection, and the quick action puts in a single entry. The delete dialog and
	 * checkSharedPreferences both read it.
	 */
	private HashMap<String, String> selectedItems;
	private Dialog dialog;
	/**
	 * True when the delete dialog was opened from the quick action, so choosing No drops the
	 * single entry that action placed in selectedItems.
	 */
	private boolean clearSelectList;
	private BroadcastReceiver br;
	/**
	 * While true, onStop broadcasts logout; the Back key and opening a folder clear it, and
	 * onCreate and onStart set it again.
	 */
	private boolean close;
	private LoadHideList myAsync;
	/**
	 * Marks that SvMessagesDisplay was started from this screen, so the next onStart checks
	 * whether messages were deleted there.
	 */
	private boolean openArchiveFolder;
	/**
	 * Filled by parseData on the background thread and copied into the adapter in onPostExecute;
	 * the adapter keeps its own rows, so a removal has to touch both lists.
	 */
	private ArrayList<MessageArchiveItem> archiveItems = new ArrayList<MessageArchiveItem>();
	
	private static final String PREF_NEW_MSG = "com.bridarel.supervault.NewMessagePreferences";
	private static final String DETAIL_LABEL = "newMessagesDetail";
	private static final String ARCHIVE = "open_contact_message_archive";
	/**
	 * Appended to vaultPath; each contact folder sits directly below this directory.
	 */
	private static final String MESSAGES_FOLDER_PATH = "/SuperVault/Messages/";
	private static final String SETUP_FILE = "/setup.stp";
	private static final String NUMBER_TAG = "<number>";
	private static final String NAME_TAG = "<name>";
	private static final int DIALOG_DELETE = 0;
	private static final int DIALOG_NOT_ALL_DIR_LOADED = 1;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; the quick action's delete calls
	 * showDialog(0), which is DIALOG_DELETE.
	 */
	private static final int DIALOG_NO_DIR_LOADED = 2;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videos_list_layout);
        
        // FLAG_SECURE is added only above API level 13; it keeps the window's content out of
        // screenshots and non-secure displays.
        if(Build.VERSION.SDK_INT > 13){
        	android.view.Window window = getWindow();
	    	window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        
        selectedItems = new HashMap<String, String>();
        
        IntentFilter intentFilter = new IntentFilter();	
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		// Any logout broadcast finishes this screen, including the one it sends itself from
		// onStop.
		br = new BroadcastReceiver(){
		
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				
				finish();
			}
		};
		
		registerReceiver(br, intentFilter);
		
		mDbh = new DatabaseHelper(this);
		// The vault path is read once here and the helper is closed straight away; every file path
		// below is built from it.
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();
        context = getBaseContext();
        close = true;
        inSelectMode = false;
        openArchiveFolder = false;
        
        mButtonDelete = (LinearLayout)findViewById(R.id.video_list_button_delete_select_mode);
        mButtonMove = (LinearLayout)findViewById(R.id.video_list_button_move_select_mode);
        mButtonUnvault = (LinearLayout)findViewById(R.id.video_list_button_unvault_select_mode);
        mDeleteControl = (LinearLayout)findViewById(R.id.video_list_controls_select_mode);
        mSpace1 = (LinearLayout)findViewById(R.id.space_line1);
        mSpace2 = (LinearLayout)findViewById(R.id.space_line2);
        mListView = (ListView)findViewById(R.id.video_list);
        mTitleLabel = (TextView)findViewById(R.id.video_list_title);
        mTextNoItems = (TextView)findViewById(R.id.video_list_no_items_text);
        
        mTitleLabel.setText("Messages Archive");
        mTextNoItems.setText(R.string.messages_archive_empty);
        
        setUpButtons();
        
        listAdapter = new MessagesListAdapter(context);
        mListView.setAdapter(listAdapter);
        
        myAsync = new LoadHideList();
        // Loading runs once per creation, and rows reach the adapter only in onPostExecute.
        myAsync.execute(new Void[]{null});
    }
	
    @Override
	public void onStart() {
		super.onStart();
		
		// Reset each time the screen becomes visible, so a later stop that is not caused by Back
		// or by opening a folder logs out.
		close = true;
		
		if(openArchiveFolder) {
			openArchiveFolder = false;
			//check if the message folder has deleted messages and then reset the number of messages
			//the folder has
			if(Utils.deletedMessagesFromArchive) {
				// Runs only when returning from a folder opened here in which messages were
				// deleted; it subtracts that count from the folder's row.
				resetFolderMessagesNumber();
			}
		}
	}
    
    @Override
	public void onResume() {
		super.onResume();
	}
    
    @Override
	public void onStop() {
		super.onStop();
		
		// Any stop other than Back or opening a folder, such as switching apps, broadcasts logout;
		// br then finishes this activity as well.
		if(close) {
			Intent closeIntent = new Intent();
			closeIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(closeIntent);
		}
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The receiver registered in onCreate is released here.
    	unregisterReceiver(br);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {   	

		// Back is a normal exit, so clearing close keeps onStop from broadcasting logout.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			close = false;
        }

		return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_message_hide_list, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The add item from the shared menu resource is never offered on this screen.
		MenuItem mItem = menu.findItem(R.id.menu_message_hide_list_add);
		mItem.setVisible(false);
		
		MenuItem mSelectAllItem = menu.findItem(R.id.menu_message_hide_list_select_all);
		MenuItem mUnselectAllItem = menu.findItem(R.id.menu_message_hide_list_unselect_all);
		mUnselectAllItem.setVisible(false);
		
		// Unselect all replaces select all only when every loaded folder is selected and there is
		// at least one. For example, 3 folders with all 3 selected shows unselect all, while 0
		// folders shows select all.
		if(listAdapter.getSelectedItems().size() == archiveItems.size() && archiveItems.size() > 0){
			mSelectAllItem.setVisible(false);
			mUnselectAllItem.setVisible(true);
		} else {
			mSelectAllItem.setVisible(true);
			mUnselectAllItem.setVisible(false);
		}
		
		mItem = menu.findItem(R.id.menu_message_hide_list_select);
		
		if(inSelectMode) {
			mItem.setIcon(R.drawable.icon_select_mode_on);
		} else {
			mItem.setIcon(R.drawable.icon_select_mode_off);
		}
		
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean clicked = true;
		
		switch(item.getItemId()) {
    	case R.id.menu_message_hide_list_select:{
    		// Either way setInSelectMode empties both selections, so toggling never carries an old
    		// selection over.
    		if(inSelectMode) {
    			setInSelectMode(false);
    		} else {
    			setInSelectMode(true);
    		}	
        	break;
    	}
    	case R.id.menu_message_hide_list_select_all: {
    		// Select mode is entered first because setInSelectMode clears the adapter selection;
    		// every row's number and name are added after that.
    		setInSelectMode(true);
    		listAdapter.selectAllMessagesFolders();
    		break;
    	}
    	case R.id.menu_message_hide_list_unselect_all: {
    		// Leaving select mode is what clears the selection and hides the delete bar.
    		setInSelectMode(false);
    		break;
    	}
    	default:
    		clicked = super.onOptionsItemSelected(item);
		}
		
		return clicked;
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_DELETE: {
			// The dialog field doubles as the return value, so the id matches the dialog that was
			// built.
			dialog = new Dialog(this);

			dialog.setTitle("Delete Messages");
			dialog.setCancelable(false);
			
			dialog.setContentView(R.layout.dialog_delete_folder);
			
			Button btnDeleteFolderYes = (Button)dialog.findViewById(R.id.button_delete_folder);
			Button btnDeleteFolderNo = (Button)dialog.findViewById(R.id.button_no_delete_folder);
			
			TextView mDeleteDialogTextView = (TextView)dialog.findViewById(R.id.delete_dialog_message);
			// The text is chosen while the dialog is built. Both buttons call removeDialog so the
			// cached dialog is discarded and the next showDialog rebuilds it with the current
			// count. For example, 2 selected folders get the plural text.
			if(selectedItems.size() > 1) {
				mDeleteDialogTextView.setText(R.string.message_delete_archive_folders);
			} else {
				mDeleteDialogTextView.setText(R.string.message_delete_archive_folder);
			}
			
			btnDeleteFolderYes.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The deletion updates the lists first, and notifyDataSetChanged then redraws
					// the rows from them.
					deleteSelectedItems();
					listAdapter.notifyDataSetChanged();
					removeDialog(DIALOG_DELETE);
				}
			});
			
			btnDeleteFolderNo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A quick-action entry is dropped on No. A selection copied by the delete
					// button stays until the next press clears it.
					if(clearSelectList) {
						selectedItems.clear();
					}
					removeDialog(DIALOG_DELETE);
				}
			});
			
			break;
		}
		case DIALOG_NOT_ALL_DIR_LOADED: {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle("Error!");
			build.setMessage(R.string.not_all_dir_loaded);
			build.setPositiveButton("Close",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					removeDialog(DIALOG_NOT_ALL_DIR_LOADED);

				}});
			
			AlertDialog alertDialog = build.create();
			dialog = alertDialog;
			break;

		}
		case DIALOG_NO_DIR_LOADED: {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle("Error!");
			build.setMessage(R.string.no_dir_loaded);
			build.setPositiveButton("Close",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					removeDialog(DIALOG_NO_DIR_LOADED);

				}});
			AlertDialog alertDialogNoDir = build.create();
			dialog = alertDialogNoDir;
			break;
		}
		}
		
		// For an id other than the three handled, this returns whatever dialog last held.
		return dialog;
	}
	
	private void deleteSelectedItems() {
		String directoryName;
		
		for(Map.Entry<String, String> item : selectedItems.entrySet()) {
			// The folder name is the decimal hashCode of number followed by name. It is tried
			// untrimmed and then trimmed so either spelling is removed; for example, number "123"
			// with name "Bob " tries the hash of "123Bob " and then of "123Bob".
			directoryName = (((item.getKey()+item.getValue()).hashCode())+"");
			deleteDirectory(directoryName);
			directoryName = (((item.getKey().trim()+item.getValue().trim()).hashCode())+"");
			deleteDirectory(directoryName);
			removeItem(item.getKey(), item.getValue());
		}
		// Must run before selectedItems is cleared, because it matches preference entries against
		// the selected pairs.
		checkSharedPreferences();
		selectedItems.clear();
		listAdapter.unselectAllMessagesFolders();
		setInSelectMode(false);
	}
	
	private void deleteDirectory(String dirName) {
		// The folder's direct entries are deleted first because File.delete removes a directory
		// only when it is empty. A missing folder lists as null, and the final delete then just
		// returns false.
		String dirPath = vaultPath+MESSAGES_FOLDER_PATH+dirName;
		File[] dirFiles =(new File(dirPath)).listFiles();
		if(dirFiles != null && dirFiles.length > 0) {
			for(int i=0; i<dirFiles.length; i++) {
				dirFiles[i].delete();
			}
		}
		
		(new File(dirPath)).delete();
	}
	
	/**
	 * Removes the first row matching both number and name, from archiveItems and from the adapter.
	 */
	private void removeItem(String number, String name) {
		for(int i=0; i<archiveItems.size(); i++) {
			if(number.equals(archiveItems.get(i).getNumber()) && name.equals(archiveItems.get(i).getName())) {
				archiveItems.remove(i);
				break;
			}
		}
		listAdapter.removeItem(number, name);
	}
	
	/**
	 * Rewrites the new-message preferences, dropping the detail entries that belong to deleted
	 * contacts and renumbering the rest.
	 */
	private void checkSharedPreferences() {
		boolean delete;
		SharedPreferences data = getSharedPreferences(PREF_NEW_MSG, Context.MODE_PRIVATE);
        // Ordered by key length, then text, so the numbered detail keys keep their sequence.
        Map<String, Object> detailsMap = new TreeMap<String, Object>(new Comparator<String>() {
        	@Override
        	public int compare(String a, String b) {
        		return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
        	}
        });
        detailsMap.putAll(data.getAll());
        String detailLabel;
        String val;
        String str;
        int nr = 0;
        SharedPreferences.Editor editor = data.edit();
        // clear() wipes every key in the file. Only the surviving detail entries and the count
        // written below remain after commit.
        editor.clear();
        
        for(Map.Entry<String, ?> detail : detailsMap.entrySet()) {
        	if(detail.getKey().startsWith(DETAIL_LABEL)) {
        		delete = false;
        		// Every value stored under a detail key is read as a String.
        		val = (String) detail.getValue();
        		for(Map.Entry<String, String> item : selectedItems.entrySet()) {
        			// An entry belongs to a deleted contact when it starts with the name tag,
        			// name, number tag and number, for example "<name>Bob<number>123".
        			str = NAME_TAG+item.getValue()+NUMBER_TAG+item.getKey();
        			if(val.startsWith(str)) {
        				delete = true;
        				break;
        			}
        		}
        		if(!delete) {
        			// Survivors are renumbered from 1 in sorted order. For example, details 1, 2
        			// and 3, where 2 matches, become details 1 and 2 with the count set to "2".
        			nr++;
        			detailLabel = DETAIL_LABEL+nr;
        			
        			editor.putString(detailLabel, val);
        		}
        	}
        }
        editor.putString("newMessagesNumber", nr+"");

        editor.commit();
	}
	
	private void setUpButtons() {
		// Only the delete action applies to archive folders, so the move and unvault buttons and
		// their spacers are hidden.
		mButtonMove.setVisibility(View.GONE);
		mButtonUnvault.setVisibility(View.GONE);
		mSpace1.setVisibility(View.GONE);
		mSpace2.setVisibility(View.GONE);

		mButtonDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedItems.clear();
				// A copy is taken, so what the dialog deletes is the selection as it stood when
				// the button was pressed.
				selectedItems.putAll(listAdapter.getSelectedItems());
				if(selectedItems.size() > 0) {
					clearSelectList = false;
					showDialog(DIALOG_DELETE);
				} else {
					Toast.makeText(context, "No items selected to be deleted.", Toast.LENGTH_LONG).show();
				}
			}
		});

		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
				// The quick action is offered only outside select mode, where a row tap opens the
				// folder instead of toggling it.
				if(!inSelectMode) {
					setFolderQuickAction(v, pos);
				}
				return false;
			}
		});
	}
	
	/**
	 * Builds a popup with Open and Delete actions for the row at pos; the position is captured as
	 * a final local for the listeners.
	 */
	public void setFolderQuickAction(View view, int pos) {
		ActionItem openAction = new ActionItem();
		openAction.setTitle("Open Folder");
		openAction.setIcon(getResources().getDrawable(R.drawable.ic_open_folder));
		
		ActionItem deleteFolderAction = new ActionItem();
		deleteFolderAction.setTitle("Delete Folder");
		deleteFolderAction.setIcon(getResources().getDrawable(R.drawable.ic_delete_folder));
		
		final QuickAction mQuickAction = new QuickAction(view);
		final int position = pos;
		
		openAction.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				openArchiveFolder = true;
				
				// The static Utils fields record which folder is open so onStart can find it on
				// return. The deletion counters are reset so a count from an earlier visit is not
				// applied.
				Utils.messageFolderContactName = listAdapter.getItem(position).getName();
				Utils.messageFolderContactNumber = listAdapter.getItem(position).getNumber();
				Utils.deletedMessagesFromArchive = false;
				Utils.deletedMessagesFromArchiveNumber = 0;
				
				Intent intent = new Intent(SvMessagesArchive.this, SvMessagesDisplay.class);
				intent.putExtra("encryption_key", encryptionKey);
				intent.putExtra("vault_path", vaultPath);
				intent.putExtra("contact_name", listAdapter.getItem(position).getName());
				intent.putExtra("contact_number", listAdapter.getItem(position).getNumber());
				intent.putExtra("actionDisplay", ARCHIVE);
				// Cleared so the stop caused by starting the display screen does not broadcast
				// logout.
				close = false;
				startActivity(intent);
			}
		});
		
		deleteFolderAction.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String number = listAdapter.getItem(position).getNumber();
				String name = listAdapter.getItem(position).getName();
				// The pair goes straight into selectedItems, not the adapter selection;
				// clearSelectList tells the No button to remove it again.
				selectedItems.put(number, name);
				clearSelectList = true;
				showDialog(0);
				
				mQuickAction.dismiss();
			}
		});
		
		mQuickAction.addActionItem(openAction);
		mQuickAction.addActionItem(deleteFolderAction);
		
		mQuickAction.setAnimStyle(4);
		
		mQuickAction.show();	
	}
	
	/**
	 * Both selectedItems and the adapter selection (through setSelectMode) are emptied, so every
	 * mode switch starts with nothing selected. The delete bar is shown only in select mode.
	 */
	private void setInSelectMode(boolean mode) {
		inSelectMode = mode;
		
		selectedItems.clear();
		
		listAdapter.setSelectMode(inSelectMode);
		listAdapter.notifyDataSetChanged();
		
		if(inSelectMode) {
			mDeleteControl.setVisibility(View.VISIBLE);
		} else {
			mDeleteControl.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns null when the Messages directory is missing or empty; plain files are skipped.
	 * Otherwise the string holds "success" at most once and ".setupFile." at most once. For
	 * example, two good folders and one without a setup file give "success.setupFile." or
	 * ".setupFile.success", depending on listing order. A directory holding only plain files
	 * yields "".
	 */
	private String loadArchiveList() {
		String totalRes="";

		String archivePath = vaultPath+MESSAGES_FOLDER_PATH;
		File archiveDirectory = new File(archivePath);
		String result;

		File[] archiveFiles = archiveDirectory.listFiles();

		if (archiveFiles != null && archiveFiles.length >= 1) {
			for(int i=0; i<archiveFiles.length; i++){
				if(archiveFiles[i].isDirectory()) {
					result = getFileDetails(archiveFiles[i]);
					if(result.equals("success") && !totalRes.contains(result)) {
						totalRes +=result;
					} else if (!result.equals("success") && !totalRes.contains("setupFile")) {
						totalRes += ".setupFile.";
					}
				}
			}
		} else {
			return null; //there are no message archive folders
		}
		
		return totalRes;
	}
	
	/**
	 * Returns "success" or one of three failure strings, each containing "setupFile". An empty
	 * folder, or a setup file that decrypts to empty text, still returns success without adding an
	 * item.
	 */
	private String getFileDetails(File file){
		String ioExResult = "setupFileIOEx";
		String setupFile;
		String setupData = "";
		String[] subFiles = file.list();
		// The entry count includes the setup file, hence msgNr-1 below: a folder with 6 entries
		// shows 5 messages.
		int msgNr = subFiles.length;
		boolean existSetup = false;
		if(msgNr != 0) {

			for(int i=0; i<msgNr;i++){
				// Dropping the leading slash from SETUP_FILE gives the bare file name that list()
				// returns.
				if(subFiles[i].equals(SETUP_FILE.substring(1))) {
					existSetup = true;
					break;
				}	
			}

			if(!existSetup) {
				return "setupFileMissing";
			}
			else {
				setupFile = (file.getAbsolutePath())+SETUP_FILE;
				
				try {
					// A null result from decryption is reported as corrupted. A
					// NoSuchAlgorithmException is logged and leaves setupData empty, so no item is
					// added but the result is still success.
					byte[] data = EncryptFile.noThrowPBCDecrypt(encryptionKey, setupFile);
					if(data == null) return "setupFileCorrupted";
					setupData = new String(data);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					Utils.catchEx(e);
				} catch(IOException e) {
					return ioExResult;
				}

				if(!setupData.equals(""))
					parseData(setupData, msgNr-1);
			}
		}
		return "success";
	}
	
	/**
	 * Splits the setup text into name and number. For example, "<name>Bob<number>123" loses every
	 * name tag to become "Bob<number>123", giving the name up to the first '<' ("Bob") and the
	 * number after the first '>' ("123"). "<name>Bob" gives name "Bob" and number "". Text with
	 * neither tag gives both empty, and an item is added in every case.
	 */
	private void parseData(String setupData, int nr){
		String name="", number="";
		
		if(setupData.startsWith(NAME_TAG)) {
			String content = setupData.replace(NAME_TAG, "");
			if(content.contains(NUMBER_TAG)) {
				name = content.substring(0, content.indexOf("<"));
				number=content.substring(content.indexOf(">")+1);
			} else {
				if(content.length() > 0)
					name = content;
			}
		} else {
			if(setupData.contains(NUMBER_TAG)) {
				name = setupData.substring(0, setupData.indexOf("<"));
				number=setupData.substring(setupData.indexOf(">")+1);
			}
		}
			
		archiveItems.add(new MessageArchiveItem(name, number, nr+""));
	}
	
	/**
	 * Lowers the stored count of the reopened folder by the number deleted there, for example 5
	 * minus 2 gives "3". The adapter row is removed and reinserted at the same position, because
	 * AdapterListItem has no setter. The flag is reset so the next onStart does not subtract
	 * again.
	 */
	private void resetFolderMessagesNumber() {
		int nr = 0;
		for(int i=0; i<archiveItems.size(); i++) {
			if(archiveItems.get(i).getName().equals(Utils.messageFolderContactName) && 
					archiveItems.get(i).getNumber().equals(Utils.messageFolderContactNumber)) {
				nr = Integer.parseInt(archiveItems.get(i).getMsgNumber()) - Utils.deletedMessagesFromArchiveNumber;
				archiveItems.get(i).setMsgNumber(nr+"");
			}
		}
		
		int pos = listAdapter.getItemPos(Utils.messageFolderContactNumber, Utils.messageFolderContactName);
		listAdapter.removeItem(pos);
		listAdapter.addItem(pos, Utils.messageFolderContactName, Utils.messageFolderContactNumber, nr+"");
		listAdapter.notifyDataSetChanged();
		Utils.deletedMessagesFromArchive = false;
	}
	
	/**
	 * onPreExecute runs on the UI thread and fetches the key before the background scan starts.
	 * doInBackground only scans the folders, and onPostExecute shows the outcome on the UI thread.
	 */
	class LoadHideList extends AsyncTask<Void, Void, String> {
		boolean corrupted;
		
		@Override
		protected void onPreExecute() {
			corrupted = false;
			// The progress dialog is shown before the key fetch and dismissed in onPostExecute.
			mProgressDialog = ProgressDialog.show(SvMessagesArchive.this,"","Loading archive...", true);
			
			ioException = false;
			String path = vaultPath+MESSAGES_FOLDER_PATH;
			
			try {
				encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(context, path, "messages");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				encryptionKey = null;
			} catch(IOException e) {
				e.printStackTrace();
				ioException = true;
			}
			
			// After an IOException or NoSuchAlgorithmException the key stays null, so corrupted is
			// set too. onPostExecute tests ioException first to choose the message.
			if(encryptionKey == null || encryptionKey.length == 0) {
				corrupted = true;
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			//load the message archive
			String result = null;
			// With either flag set no scan is run and result stays null; onPostExecute uses the
			// flags to tell these cases apart from an empty archive.
			if(!corrupted && !ioException)
				result = loadArchiveList();
			else result = null;
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The dismissal is guarded and any exception is ignored, so the result below is still
			// handled.
			try {
				if(mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			} catch (Exception e) {
				
			}
			
			if(ioException) {
				Toast.makeText(context, "The archive could not be loaded. Your SDCard may be removed or mounted to a PC.", Toast.LENGTH_LONG).show();
			} else if(corrupted) {
				Toast.makeText(context, "The archive could not be loaded. Archive folder is corrupted.", Toast.LENGTH_LONG).show();
			} else {
				if(result == null) {
					//display the "no items in archive" message
					mTextNoItems.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				} else {
					// "success" puts the rows in the list, and an added "setupFile" also raises
					// the partial-load warning. "setupFile" alone raises the nothing-loaded
					// dialog, and "" shows the empty-archive text.
					if(result.contains("success")){
						//put the items in the listview
						MessageArchiveItem mai;
						for(int i=0; i<archiveItems.size(); i++) {
							mai = archiveItems.get(i);
							listAdapter.addItem(mai.getName(), mai.getNumber(), mai.getMsgNumber());
						}
						listAdapter.notifyDataSetChanged();
						if(result.contains("setupFile"))
							showDialog(DIALOG_NOT_ALL_DIR_LOADED);
					} else{
						if(result.contains("setupFile"))
							showDialog(DIALOG_NO_DIR_LOADED);
						else {
							mTextNoItems.setVisibility(View.VISIBLE);
							mListView.setVisibility(View.GONE);
						}
					}
				}
			}
			
		}
		
	}
	
	/**
	 * Keeps its own row list plus a selection map keyed by number, so two folders with the same
	 * number share one selection entry.
	 */
	public class MessagesListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private ViewHolder holder;
		private boolean selectMode;
		private ArrayList<AdapterListItem> messagesFolder;
		private HashMap<String, String> selectedMessagesFolder;
		
		public MessagesListAdapter(Context context){
			messagesFolder = new ArrayList<AdapterListItem>();
			selectedMessagesFolder = new HashMap<String, String>();
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return messagesFolder.size();
		}

		@Override
		public AdapterListItem getItem(int pos) {
			return messagesFolder.get(pos);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.messages_archive_list_item_layout, null);
				holder = new ViewHolder();
				holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.messages_archive_item_checkbox);
				holder.mImageView = (ImageView) convertView.findViewById(R.id.messages_archive_item_image);
				holder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.messages_archive_item);
				holder.mTextViewName = (TextView) convertView.findViewById(R.id.messages_archive_item_name);
				holder.mTextViewNumber= (TextView) convertView.findViewById(R.id.messages_archive_item_number);
				holder.mTextViewMsgNumber = (TextView) convertView.findViewById(R.id.messages_archive_item_msg_number);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The "number;name" tag carries the row identity to the click listeners across
			// recycled views. For example, an empty name gives "123;", which split turns into just
			// ["123"] because trailing empty strings are dropped, so the listeners fall back to
			// getNameByNumber.
			String tag = messagesFolder.get(position).getNumber()+";"+messagesFolder.get(position).getName();
			holder.mCheckBox.setTag(tag);
			holder.mRelativeLayout.setTag(tag);
			// Listeners are reinstalled on every bind so they act on the current holder's views
			// and tag.
			holder.setViews();
			holder.populateList(messagesFolder.get(position));
					
			return convertView;
		}
		
		/**
		 * Returns the index of the first row with this number, or -1.
		 */
		public int getItemPos(String number) {
			int pos = -1;
			for(int i=0; i<messagesFolder.size(); i++) {
				if(number.equals(messagesFolder.get(i).getNumber())) {
					pos = i;
					break;
				}
			}
			
			return pos;
		}
		
		/**
		 * Returns the index of the first row matching both number and name, or -1;
		 * resetFolderMessagesNumber uses it to keep the row in place.
		 */
		public int getItemPos(String number, String name) {
			int pos = -1;
			for(int i=0; i<messagesFolder.size(); i++) {
				if(number.equals(messagesFolder.get(i).getNumber()) &&
						name.equals(messagesFolder.get(i).getName())){
					pos = i;
					break;
				}
			}
			
			return pos;
		}
		
		public void addItem(String name, String number, String msgNumber) {
			messagesFolder.add(new AdapterListItem(name, number, msgNumber));
		}
		
		/**
		 * Inserts at pos and shifts the later rows down by one.
		 */
		public void addItem(int pos, String name, String number, String msgNumber) {
			messagesFolder.add(pos, new AdapterListItem(name, number, msgNumber));
		}
		
		public void addItems(ArrayList<MessageArchiveItem> items) {
			for(int i=0; i<items.size(); i++) {
				messagesFolder.add(new AdapterListItem(items.get(i).getName(), items.get(i).getNumber(), items.get(i).getMsgNumber()));
			}
		}
		
		public void removeItem(String number, String name){
			for(int i=0; i<messagesFolder.size(); i++) {
				if(messagesFolder.get(i).getNumber().equals(number) &&
						messagesFolder.get(i).getName().equals(name)) {
					messagesFolder.remove(i);
					break;
				}
			}
		}
		
		public void removeItem(int pos){
			messagesFolder.remove(pos);
		}
		
		public void clearMessagesFoldersList() {
			messagesFolder.clear();
		}
		
		public void selectMessageFolder(String number, String name) {
			selectedMessagesFolder.put(number, name);
		}
		
		/**
		 * For each selected number, removes the first row with that number, then empties the
		 * selection.
		 */
		public void removeSelectedContacts() {
			for(Map.Entry<String, String> selectedFolder : selectedMessagesFolder.entrySet()) {
				for(int i=0; i<messagesFolder.size(); i++) {
					if(messagesFolder.get(i).getNumber().equals(selectedFolder.getKey())) {
						messagesFolder.remove(i);
						break;
					}
				}
			}
			
			selectedMessagesFolder.clear();
		}
		
		public void unselectMessagesFolder(String number) {
			selectedMessagesFolder.remove(number);
		}
		
		public void selectAllMessagesFolders() {
			for(int i=0; i<messagesFolder.size(); i++) {
				selectedMessagesFolder.put(messagesFolder.get(i).getNumber(), messagesFolder.get(i).getName());
			}
		}
		
		public void unselectAllMessagesFolders() {
			selectedMessagesFolder.clear();
		}
		
		/**
		 * Changing the mode always empties the selection.
		 */
		public void setSelectMode(boolean state) {
			selectMode = state;
			unselectAllMessagesFolders();
		}
		
		/**
		 * Returns the live map rather than a copy; the delete button copies it before use.
		 */
		public HashMap<String, String> getSelectedItems() {
			return selectedMessagesFolder;
		}

		private class AdapterListItem {
			private String name;
			private String number;
			private String msgNumber;

			public AdapterListItem(String name, String number, String msgNumber) {
				this.name = name;
				this.number = number;
				this.msgNumber = msgNumber;
			}

			public String getName() {
				return name;
			}

			public String getNumber() {
				return number;
			}
			
			public String getMsgNumber() {
				return msgNumber;
			}
		}
		
		private class ViewHolder
		{
			private CheckBox mCheckBox;
			private ImageView mImageView;
			private RelativeLayout mRelativeLayout;
			private TextView mTextViewName;
			private TextView mTextViewNumber;
			private TextView mTextViewMsgNumber;
			
			public void setViews() {
				mCheckBox.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// By the time onClick runs the checkbox has already toggled, so checked
						// means select and unchecked means remove by number.
						String[] val = ((String) v.getTag()).split(";");
						if(mCheckBox.isChecked()) {
							if(val.length < 2) {
								String name = getNameByNumber(val[0]);
								if(name != null) {
									selectMessageFolder(val[0], name);
								}
							} else {
								selectMessageFolder(val[0], val[1]);
							}
						} else {
							unselectMessagesFolder(val[0]);
						}
					}
				});
				
				mRelativeLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String[] val = v.getTag().toString().split(";");
						// In select mode a row tap toggles the checkbox and the selection
						// together; outside it, the folder opens.
						if(selectMode) {
							if(mCheckBox.isChecked()) {
								unselectMessagesFolder(val[0]);
								mCheckBox.setChecked(false);
							} else {
								if(val.length < 2) {
									String name = getNameByNumber(val[0]);
									if(name != null) {
										selectMessageFolder(val[0], name);
									}
								} else {
									selectMessageFolder(val[0], val[1]);
								}
								mCheckBox.setChecked(true);
							}
						} else {
							if(val.length < 2) {
								String name = getNameByNumber(val[0]);
								if(name == null) {
									Toast.makeText(SvMessagesArchive.this, "Error opening this folder. Please try again later.", Toast.LENGTH_LONG).show();
								} else {
									openArchiveDirectory(val[0], name);
								}
							} else {
								openArchiveDirectory(val[0], val[1]);
							}
						}
					}
				});
				
				mRelativeLayout.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						
						return false;
					}
				});
			}
			
			/**
			 * The checkbox state comes from the selection map on every bind, so a recycled view
			 * never keeps another row's tick.
			 */
			public void populateList(AdapterListItem item){
		
				mTextViewName.setText(item.getName());
				mTextViewNumber.setText(item.getNumber());
				mTextViewMsgNumber.setText("("+item.getMsgNumber()+")");
				
				mImageView.setImageResource(R.drawable.icon_sms_archive_list);
								
				if(selectMode) {
					mCheckBox.setVisibility(View.VISIBLE);
					if(selectedMessagesFolder.containsKey(item.getNumber())) {
							holder.mCheckBox.setChecked(true);
					} else {
						holder.mCheckBox.setChecked(false);
					}
				} else {
					mCheckBox.setVisibility(View.GONE);
				}
				
			}
			
			/**
			 * Does the same as the quick action's Open: records the contact in Utils, clears close
			 * and starts SvMessagesDisplay.
			 */
			private void openArchiveDirectory(String number, String name) {
				openArchiveFolder = true;
				Utils.messageFolderContactName = name;
				Utils.messageFolderContactNumber = number;
				Utils.deletedMessagesFromArchive = false;
				Utils.deletedMessagesFromArchiveNumber = 0;
				
				Intent intent = new Intent(SvMessagesArchive.this, SvMessagesDisplay.class);
				intent.putExtra("encryption_key", encryptionKey);
				intent.putExtra("vault_path", vaultPath);
				intent.putExtra("contact_name", name);
				intent.putExtra("contact_number", number);
				intent.putExtra("actionDisplay", ARCHIVE);
				close = false;
				startActivity(intent);
			}
			
			/**
			 * Returns the name of the first row with this number, or null when no row has it.
			 */
			private String getNameByNumber(String number) {
				String name = null;
				for(int i=0; i<messagesFolder.size(); i++) {
					if(messagesFolder.get(i).getNumber().equals(number)) {
						name = messagesFolder.get(i).getName();
						break;
					}
				}
				return name;
			}
		}
	}
	
	/**
	 * The message count is kept as a decimal string; resetFolderMessagesNumber parses it with
	 * Integer.parseInt and writes it back through setMsgNumber.
	 */
	private class MessageArchiveItem {
		private String name;
		private String number;
		private String msgNumber;
		
		public MessageArchiveItem(String name, String number, String msgNumber) {
			this.name = name;
			this.number = number;
			this.msgNumber = msgNumber;
		}
		
		public String getName(){
			return name;
		}
		
		public String getNumber(){
			return number;
		}
		
		public String getMsgNumber(){
			return msgNumber;
		}
		
		public void setMsgNumber(String msgNumber) {
			this.msgNumber = msgNumber;
		}
	}
}
