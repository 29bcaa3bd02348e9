/*
 * Keeps an encrypted hide list of phone numbers in the vault's messages folder, and moves matching
 * SMS messages from the device inbox and sent box into encrypted per-contact files. On create, a
 * background task decrypts the list into the contacts map, which mirrors the list file in memory
 * and fills the screen's list adapter. Numbers are added one at a time through a form, or in
 * batches from hidden contacts or device contacts through a picker. Each add re-reads and decrypts
 * the file, appends tagged name/number records, encrypts it again and overwrites it, then offers
 * to hide that number's existing messages. Deleting rewrites the file from contacts minus the
 * selected numbers, and numbers are stored and compared as digits only. Leaving the screen any way
 * other than Back broadcasts a logout action, which this activity itself listens for and finishes
 * on.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SvMessagesHideList extends Activity {
	
	/**
	 * Tags of the per-contact setup file, which createSetupFileIfNeeded writes as the name tag,
	 * the name, the number tag, then the number.
	 */
	private static final String NUMBER_TAG = "<number>";
	private static final String NAME_TAG = "<name>";
	/**
	 * Name of the encrypted setup file inside each contact's message directory; it is joined to
	 * the directory with new File(dir, SETUP_FILE).
	 */
	private static final String SETUP_FILE = "/setup.stp";
	/**
	 * Tags of a hidden message file: an optional sent tag, then the date tag with the formatted
	 * date, then the message tag with the body.
	 */
	private static final String TAG_DATE = "<date>";
	private static final String TAG_SENT = "<sent>";
	private static final String TAG_MESSAGE = "<message>";
	/**
	 * Values of hideInboxMessagesType; ONE hides messages for the number just typed in, MULTIPLE
	 * for the numbers from the last batch add.
	 */
	private static final String ONE = "hideContactInboxMessagesOneNumber";
	private static final String MULTIPLE = "hideContactInboxMessagesMultipleNumbers";
	/**
	 * Preference file where onStop records how many numbers the hide list holds.
	 */
	private static final String PREF_FILE_NAME = "com.bridarel.supervault.HideListPreferences";
	
	/**
	 * Values of contactSource, passed to LoadContacts to choose where picker candidates come from.
	 */
	private static final int HIDDEN_CONTACTS = 10;
	private static final int PHONE_CONTACTS = 11;
	
	/**
	 * Record tags of the list files; each is written wrapped in angle brackets, and records are
	 * joined with no separator, as name tag, name, phone tag, digits.
	 */
	private static final String LIST_TAG_NAME = "sv_n";
	private static final String LIST_TAG_PHONE = "sv_p";
	/**
	 * Encrypted hide list file, kept directly in the messages folder.
	 */
	private static final String HIDE_LIST = "hlist.lst";
	
	/**
	 * Relative to vaultPath; the hide list, its key and the per-contact message directories all
	 * live here.
	 */
	private static final String MESSAGES_FOLDER_PATH = "/SuperVault/Messages/";
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; every dialog is closed with removeDialog, so
	 * each show builds it again with current data.
	 */
	private static final int DIALOG_ADD = 0;
	private static final int DIALOG_CONTACT_LIST = 1;
	private static final int DIALOG_NEW_ITEM = 2;
	private static final int DIALOG_DUPLICATES = 3;
	private static final int DIALOG_HIDE_CONTACT_INBOX_MESSAGES_ONE = 4;
	private static final int DIALOG_HIDE_CONTACT_INBOX_MESSAGES_MULTIPLE = 5;
	private static final int DIALOG_HIDE_CONTACT_INBOX_MESSAGES_PROGRESS = 6;
	
	/**
	 * Values of manageOperation, which tells ManageListItems whether to add or delete.
	 */
	private static final int ADD_CONTACTS = 20;
	private static final int DELETE_CONTACTS = 21;
	
	/**
	 * Each subdirectory of this folder holds one hidden contact list file, read for the "From
	 * hidden contacts" picker.
	 */
	private static final String CONTACTS_FOLDER_PATH = "/SuperVault/Contacts/";
	private static final String CONTACT_LIST = "clist.lst";
	
	private Button mButtonDelete;
	private Button mButtonReset;
	private TextView mTextNoItems;
	private ListView mListView;
	private ListAdapter listAdapter;
	private Context context;
	/**
	 * When true, onStop broadcasts logout; onStart and onCreate set it, and only the Back key
	 * clears it.
	 */
	private boolean close;
	/**
	 * Set by the loaders on an IOException and reset in the load tasks' onPreExecute; their
	 * onPostExecute checks it before the result string.
	 */
	private boolean ioEx;
	private BroadcastReceiver br;
	private String vaultPath;
	private ArrayAdapter<String> myAdapter;
	/**
	 * Chosen source of the picker, set from the add dialog before LoadContacts starts.
	 */
	private int contactSource;
	/**
	 * Shared holder that each case of onCreateDialog fills and then returns.
	 */
	private Dialog dialog;
	private TextView mTitleLabel;
	private DatabaseHelper mDbh;
	/**
	 * Digits-only number to name, the in-memory mirror of the hide list file; pickers leave out
	 * numbers already here.
	 */
	private HashMap<String, String> contacts = new HashMap<String, String>();
	/**
	 * Picker candidates, cleared and refilled by LoadContacts and read when the contact list
	 * dialog is built.
	 */
	private ArrayList<ListItem> dialogContactsList = new ArrayList<ListItem>();
	private LoadContacts myAsyncLoadContacts;
	private ManageListItems myAsyncManageItems;
	/**
	 * Numbers chosen for the next add or delete, number to name; after an add it is also the batch
	 * offered for hiding messages, and it is cleared when that ends.
	 */
	private HashMap<String, String> selectedItems = new HashMap<String, String>();
	/**
	 * Key of the messages folder, set by loadHideList; while null, adds and deletes are refused.
	 */
	private byte[] encryptionKey;
	/**
	 * Decrypted bytes of the list file as read just before each write; null when the file is
	 * absent.
	 */
	private byte[] hideListData;
	private LoadHideList myAsyncLoadHideList;
	/**
	 * Filled by getListData with selected numbers already in contacts, and shown in the duplicates
	 * dialog.
	 */
	private HashMap<String, String> duplicateNumbers = new HashMap<String, String>();
	/**
	 * Filled by getListData with selected numbers that were written, and merged into contacts once
	 * the write succeeds.
	 */
	private HashMap<String, String> addedNumbers = new HashMap<String, String>();
	private int manageOperation;
	private boolean inSelectMode;
	/**
	 * Number typed into the new-number form, read by the single-number hide task; onStart resets
	 * it to empty.
	 */
	private String numberAdded;
	private LinearLayout mDeleteControl;
	private String numberAddedName;
	private LinearLayout mResetBlock;
	private HideInboxMessages mHIMAsync;
	private String hideInboxMessagesType;
	/**
	 * Numbers whose messages HideInboxMessages searches for, digits to name; cleared when the task
	 * ends.
	 */
	private HashMap<String, String> messagesNumber = new HashMap<String, String>();
	private ProgressBar mProgressBarMessages;
	private ProgressBar mProgressBarNumbers;
	private TextView mTextProgressLabel;
	private TextView mTextLabelMessages;
	private TextView mTextLabelNumbers;
	private ProgressDialog mProgressDialog;
	/**
	 * Path of the file hideMessage wrote last, collected so that a failed run can delete what it
	 * already wrote.
	 */
	private String messageAddress;

	/**
	 * Sets up the screen, the logout receiver and the vault path, then starts loading the hide
	 * list in the background.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_hide_list_layout);
		
		// disable screenshots on > 3.2
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			// FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);}
		
		// register receiver
		IntentFilter intentFilter = new IntentFilter();
		// The receiver finishes this activity on logout, including the broadcast this activity
		// itself sends from onStop.
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		br = new BroadcastReceiver(){
			@Override
			public void onReceive(Context ctx, Intent intent){
				finish();}
		};
		registerReceiver(br, intentFilter);

		// get vault sd card path
		mDbh = new DatabaseHelper(this);
		// The vault root on external storage is read once from the database, and the helper is
		// closed right after.
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();
		
		// Base context used for toasts and adapter inflaters; dialogs and progress dialogs use the
		// activity instead.
		context = getBaseContext();			
		// By default leaving the screen logs out; only Back, through onKeyDown, turns this off.
		close = true;
		inSelectMode = false;
		
		mButtonDelete = (Button) findViewById(R.id.messages_hide_list_button_delete_select_mode);
		mButtonReset = (Button) findViewById(R.id.messages_hide_list_reset_button);
		mDeleteControl = (LinearLayout) findViewById(R.id.messages_hide_list_controls_select_mode);
		mResetBlock = (LinearLayout) findViewById(R.id.messages_hide_list_resetblock);
		mListView = (ListView) findViewById(R.id.messages_hide_list);
		mTitleLabel = (TextView) findViewById(R.id.messages_hide_list_title);
		mTextNoItems = (TextView) findViewById(R.id.messages_hide_list_no_items_text);
		
		mTitleLabel.setText("Hide List");
		mTextNoItems.setText(R.string.hide_sms_list_empty);
		
		setUpButtons();

		// The adapter starts empty and is filled by LoadHideList once the file is decrypted.
		listAdapter = new ListAdapter(context);
		mListView.setAdapter(listAdapter);
		
		// load list
		myAsyncLoadHideList = new LoadHideList();
		// Decryption reads storage, so it runs off the UI thread behind a progress dialog.
		myAsyncLoadHideList.execute((Void[])null);
	}
	
	
	@Override
	public void onStart(){
		super.onStart();
		// Coming back to the screen re-arms logout for the next stop.
		close = true;
		numberAdded = "";
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		// The count saved is the size of the in-memory map at the time of the stop.
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("hide_list_contacts_number", contacts.size());
		edit.commit();
		
		// Any stop not caused by Back, such as Home or the screen turning off, logs the whole
		// vault out; the receiver registered above then finishes this screen too.
		if(close){
			Intent closeIntent = new Intent();
			closeIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(closeIntent);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(br);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)){
			// Back counts as navigation inside the app, so the onStop that follows does not
			// broadcast logout.
			close = false;}
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration){
		super.onConfigurationChanged(configuration);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_message_hide_list, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		
		MenuItem selectMenuItem = menu.findItem(R.id.menu_message_hide_list_select);
		MenuItem selectAllMenuItem = menu.findItem(R.id.menu_message_hide_list_select_all);
		MenuItem unselectAllMenuItem = menu.findItem(R.id.menu_message_hide_list_unselect_all);
		
		unselectAllMenuItem.setVisible(false);
		selectAllMenuItem.setVisible(true);
		
		// The empty-list text being shown means the list has no items, so selecting is disabled.
		if(mTextNoItems.isShown()){
			selectMenuItem.setEnabled(false);
			selectAllMenuItem.setEnabled(false);}
		else{
			selectMenuItem.setEnabled(true);
			selectAllMenuItem.setEnabled(true);}
		
		// Select all turns into unselect all once every number is selected, for example 3 of 3;
		// the size check keeps an empty list from showing unselect all.
		if(listAdapter.getSelectedItems().size() == contacts.size() && contacts.size() > 0){
			selectAllMenuItem.setVisible(false);
			unselectAllMenuItem.setVisible(true);}
		else{
			selectAllMenuItem.setVisible(true);
			unselectAllMenuItem.setVisible(false);}
		
		// Adding is disabled while selecting, and the select icon shows which mode is on.
		if(inSelectMode){
			menu.findItem(R.id.menu_message_hide_list_add).setEnabled(false);
			menu.findItem(R.id.menu_message_hide_list_select).setIcon(R.drawable.icon_select_mode_on);}
		else{
			menu.findItem(R.id.menu_message_hide_list_add).setEnabled(true);
			menu.findItem(R.id.menu_message_hide_list_select).setIcon(R.drawable.icon_select_mode_off);}
		
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
	        case R.id.menu_message_hide_list_add:
	        	showDialog(DIALOG_ADD);
	        	break;
	        case R.id.menu_message_hide_list_select:
	        	if(inSelectMode){
	        		setSelectMode(false);}
	        	else{
	        		setSelectMode(true);}
	            break;
	        case R.id.menu_message_hide_list_select_all:
	        	// setSelectMode clears any selection, so the select-all step must come after it.
	        	setSelectMode(true);
	        	selectAllItems();	            
	            break;
	        case R.id.menu_message_hide_list_unselect_all:
	        	// Unselecting all also leaves select mode, since setSelectMode(false) clears both
	        	// selection maps.
	        	setSelectMode(false);
	            break;
        	default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    // custom buttons
	private void setUpButtons(){
		// The delete button is styled in code, as a transparent button with an icon on the left
		// and white text.
		mButtonDelete.setBackgroundColor(Color.TRANSPARENT);
		mButtonDelete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_button_delete, 0, 0, 0);
		mButtonDelete.setText("Delete from Hide List");
		mButtonDelete.setTextColor(Color.WHITE);
		mButtonDelete.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		mButtonDelete.setOnClickListener(new OnClickListener(){		
			@Override
			public void onClick(View v){
				// The adapter's selection is copied into the shared map that the delete task
				// reads.
				selectedItems.putAll(listAdapter.getSelectedItems());
				if(selectedItems.size() > 0){
					manageOperation = DELETE_CONTACTS;
					myAsyncManageItems = new ManageListItems();
					myAsyncManageItems.execute((Void[])null);}
				else{
					Toast.makeText(context, "No items selected to be deleted", Toast.LENGTH_LONG).show();}
	        }});	
		
		mButtonReset.setOnClickListener(new OnClickListener(){		
			@Override
			public void onClick(View v){
				// delete hide list
				String folderPath = vaultPath + MESSAGES_FOLDER_PATH;
				String listPath = folderPath + HIDE_LIST;
				if(new File(listPath).delete()){
					mResetBlock.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					Toast.makeText(context, "Hide List is empty.", Toast.LENGTH_SHORT).show();}
				else{
					Toast.makeText(context, "Cannot reset Hide List! Please try again.", Toast.LENGTH_LONG).show();}
	        }});
		
		// long click on list item
		mListView.setOnItemLongClickListener(new OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id){
					// Long press offers single-item delete only outside select mode, where
					// checkboxes are hidden.
					if(!inSelectMode){
						setFolderQuickAction(v, position);}
					return false;}});
	}
	
	// QuickAction
	public void setFolderQuickAction(View view, int pos){
		// Builds a one-action popup next to the pressed row that deletes just that row's number.
		final int position = pos;
		ActionItem deleteFolderAction = new ActionItem();

		deleteFolderAction.setTitle("Delete Item");
		deleteFolderAction.setIcon(getResources().getDrawable(R.drawable.ic_delete_folder));
		
		final QuickAction mQuickAction = new QuickAction(view);
		deleteFolderAction.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// The number goes into both maps: the delete task reads selectedItems, and
				// removeSelectedContacts reads the adapter's selection to drop the row from the
				// screen.
				String number = listAdapter.getItem(position).getNumber();
				String name = listAdapter.getItem(position).getName();
				selectedItems.put(number, name);
				listAdapter.selectedContactsAdapter.put(number, name);
				manageOperation = DELETE_CONTACTS;
				myAsyncManageItems = new ManageListItems();
				myAsyncManageItems.execute((Void[])null);
		    	mQuickAction.dismiss();}});
		
		mQuickAction.addActionItem(deleteFolderAction);
		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
	}
	
	// set select mode
	private void setSelectMode(boolean mode){
		// Switching mode in either direction clears the shared selection and, through the adapter,
		// its own selection too, then redraws so checkboxes show or hide.
		inSelectMode = mode;
		selectedItems.clear();
		listAdapter.setSelectMode(inSelectMode);
		listAdapter.notifyDataSetChanged();
		if(inSelectMode){
			mDeleteControl.setVisibility(View.VISIBLE);}
		else{
			mDeleteControl.setVisibility(View.GONE);}
	}
	
	// select all contacts
	private void selectAllItems(){
		// Puts every row into the adapter's selection; the delete button copies it into
		// selectedItems later.
		listAdapter.selectAllContacts();
	}

	@Override
	protected Dialog onCreateDialog(int id){
		switch(id){
		case DIALOG_ADD: // add item
			// The click handler below compares these labels, so renaming one means changing those
			// comparisons too.
			myAdapter = new ArrayAdapter<String>(this, R.layout.list_item_move, new String[] {"From hidden contacts","From Contacts", "New number"});
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			       .setAdapter(myAdapter, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int item){
							String selectedFolder = myAdapter.getItem(item).toString();
							if(selectedFolder.equals("New number")){
								removeDialog(DIALOG_ADD);
								showDialog(DIALOG_NEW_ITEM);}
							else{
								removeDialog(DIALOG_ADD);								
								// Any choice other than "New number" and "From Contacts" means
								// hidden contacts.
								contactSource = selectedFolder.equals("From Contacts") ? PHONE_CONTACTS : HIDDEN_CONTACTS;
								// The picker cannot open yet: LoadContacts first fills
								// dialogContactsList and then shows the contact list dialog.
								openDialogAddFromContacts();}}});
			builder.setTitle("Add number:");
			myAdapter.notifyDataSetChanged();
			AlertDialog alert = builder.create();
			dialog = alert;
			break;
			
		case DIALOG_CONTACT_LIST: // show contact list
			// Full-screen picker built from dialogContactsList, which LoadContacts filled just
			// before.
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dialog_add_from_contacts);
			
			final Button btnSelectAll = (Button) dialog.findViewById(R.id.dialog_add_from_contacts_btn_select);
			final Button btnUnselectAll = (Button) dialog.findViewById(R.id.dialog_add_from_contacts_btn_unselect);
			final Button btnAdd = (Button) dialog.findViewById(R.id.dialog_add_from_contacts_btn_add);
			Button btnCancel = (Button) dialog.findViewById(R.id.dialog_add_from_contacts_btn_cancel);
			TextView title = (TextView) dialog.findViewById(R.id.dialog_add_from_contacts_title);
			final TextView noItems = (TextView) dialog.findViewById(R.id.dialog_add_from_contacts_no_found);
			final ListView listAddContacts = (ListView) dialog.findViewById(R.id.dialog_add_from_contacts_listview);
			final DialogListAdapter dialogListAdapter = new DialogListAdapter(context, "contacts");
			
			// Dismissing clears the picker's selection and removes the dialog, so the next show
			// builds it fresh.
			dialog.setOnDismissListener(new OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface arg){
					dialogListAdapter.unselectAllItmes();
					removeDialog(DIALOG_CONTACT_LIST);
				}});
			
			// With no candidates the list and every action except cancel are disabled and a
			// message is shown instead.
			if(dialogContactsList.size() == 0){
				listAddContacts.setVisibility(View.GONE);
				btnSelectAll.setEnabled(false);
				btnUnselectAll.setEnabled(false);
				btnAdd.setEnabled(false);
				noItems.setVisibility(View.VISIBLE);}
			else{
				listAddContacts.setAdapter(dialogListAdapter);
				dialogListAdapter.addItems(dialogContactsList);
				dialogListAdapter.notifyDataSetChanged();}
			
			if(contactSource == HIDDEN_CONTACTS){
				title.setText("Add from Hidden Contacts");
				if(dialogContactsList.size() == 0){
					noItems.setText("No hidden contacts found");}}
			else{
				title.setText("Add from Contacts");
				if(dialogContactsList.size() == 0){
					noItems.setText("No contacts found");}}
			
			btnSelectAll.setOnClickListener(new OnClickListener(){				
				@Override
				public void onClick(View v){
					dialogListAdapter.selectAllItems();
					dialogListAdapter.notifyDataSetChanged();}});
			
			btnUnselectAll.setOnClickListener(new OnClickListener(){				
				@Override
				public void onClick(View v){
					dialogListAdapter.unselectAllItmes();
					dialogListAdapter.notifyDataSetChanged();}});
			
			btnAdd.setOnClickListener(new OnClickListener(){				
				@Override
				public void onClick(View v){										
					// putAll copies the picker's entries before unselectAllItmes empties the
					// picker's map, so this order keeps the selection.
					if(dialogListAdapter.getSelectedItems().size() > 0){
						selectedItems.putAll(dialogListAdapter.getSelectedItems());
						dialogListAdapter.unselectAllItmes();
						removeDialog(DIALOG_CONTACT_LIST);
						// The add task writes the selection to the file in the background and then
						// updates the screen.
						manageOperation = ADD_CONTACTS;
						myAsyncManageItems = new ManageListItems();
						myAsyncManageItems.execute((Void[])null);}
					else{
						Toast.makeText(context, "No items selected to be added to Hide List", Toast.LENGTH_LONG).show();}
	            }});
			
			btnCancel.setOnClickListener(new OnClickListener(){				
				@Override
				public void onClick(View v){
					// Cancel clears the picker's own selection; selectedItems is not touched here.
					dialogListAdapter.unselectAllItmes();
					removeDialog(DIALOG_CONTACT_LIST);
	            }});
			break;
			
		case DIALOG_NEW_ITEM: // new item
			dialog = new Dialog(this);
			dialog.setTitle("Add New Number");
			dialog.setContentView(R.layout.dialog_add_new_number);
			
			Button buttonAdd = (Button) dialog.findViewById(R.id.dialog_add_new_number_btn_add);
			Button buttonCancel = (Button) dialog.findViewById(R.id.dialog_add_new_number_btn_cancel);
			final EditText fieldName = (EditText) dialog.findViewById(R.id.dialog_add_new_number_name_field);
			final EditText fieldNumber = (EditText) dialog.findViewById(R.id.dialog_add_new_number_number_field);
			final TextView itemExist = (TextView) dialog.findViewById(R.id.dialog_add_new_number_contact_exist);
			
			// Focus starts on the name field.
			fieldName.requestFocus();
						
			buttonAdd.setOnClickListener(new OnClickListener(){				
				@Override
				public void onClick(View v){
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    			// The keyboard is hidden before checking, so the error text or the next dialog
	    			// is not covered.
	    			imm.hideSoftInputFromWindow(fieldNumber.getApplicationWindowToken(), 0);
					String name = fieldName.getText().toString().trim();
					String number = fieldNumber.getText().toString().trim();
					// The error text below tells the user which number format is accepted.
					boolean correctNumber = Utils.validPhoneNumber(number);					
					if(correctNumber){
						// The check compares digits only and ignores the name, so the same number
						// under another name is still refused.
						if(contactExist(name, number)){
							itemExist.setText(R.string.dialog_add_new_number_contact_exist_in_list);
							itemExist.setVisibility(View.VISIBLE);}
						else{
							// Kept for the single-number hide task started from the confirmation
							// dialog.
							numberAdded = number;
							numberAddedName = name;
							addItemToList(name, number);}}
					else{
						itemExist.setText("Incorrect phone number. Use only numbers and \"-\"; the phone number may begin with \"+\".");
						itemExist.setVisibility(View.VISIBLE);}
	            }});
			
			buttonCancel.setOnClickListener(new OnClickListener(){				
				@Override
				public void onClick(View v){
					fieldName.setText("");
					fieldNumber.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    			imm.hideSoftInputFromWindow(fieldNumber.getApplicationWindowToken(), 0);
					removeDialog(DIALOG_NEW_ITEM);
	            }});	
			break;

		case DIALOG_DUPLICATES :
			// Read-only list of numbers that were already in the hide list; the "dup" mode hides
			// checkboxes, and only cancel stays usable.
			dialog = new Dialog(this);
			dialog.setTitle(R.string.duplicate_numbers);
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.dialog_add_from_contacts);
			
			Button btnDupSelectAll = (Button) dialog.findViewById(R.id.dialog_add_from_contacts_btn_select);
			Button btnDupUnselectAll = (Button) dialog.findViewById(R.id.dialog_add_from_contacts_btn_unselect);
			Button btnDupAdd = (Button) dialog.findViewById(R.id.dialog_add_from_contacts_btn_add);
			Button btnDupCancel = (Button) dialog.findViewById(R.id.dialog_add_from_contacts_btn_cancel);				
			ListView listDupAddContacts = (ListView) dialog.findViewById(R.id.dialog_add_from_contacts_listview);
			DialogListAdapter dialogDupListAdapter = new DialogListAdapter(context, "dup");
			
			listDupAddContacts.setAdapter(dialogDupListAdapter);
			dialogDupListAdapter.addItems(duplicateNumbers);
			dialogDupListAdapter.notifyDataSetChanged();			
			btnDupSelectAll.setVisibility(View.GONE);
			btnDupUnselectAll.setVisibility(View.GONE);
			btnDupAdd.setVisibility(View.INVISIBLE);
			
			btnDupCancel.setOnClickListener(new OnClickListener(){				
				@Override
				public void onClick(View v){
					// Closing clears the duplicates so the next batch add starts with none.
					duplicateNumbers.clear();
					removeDialog(DIALOG_DUPLICATES);
	            }});	
			break;	
			
		case DIALOG_HIDE_CONTACT_INBOX_MESSAGES_ONE : 
			// Asks whether messages already received from the number just added should be moved
			// into the vault.
			AlertDialog.Builder build = new AlertDialog.Builder(this);
	    	build.setTitle("Hidde Messages");
	    	String pattern = getResources().getString(R.string.hide_contact_inbox_messages);	    	
	    	// The string resource holds a format pattern that takes the typed number.
	    	String msg = String.format(pattern, numberAdded);	    	
	    	build.setMessage(msg);	    	
	        build.setPositiveButton("Hide", new DialogInterface.OnClickListener(){			
				@Override
				public void onClick(DialogInterface dialog, int which){
					// Starts HideInboxMessages in single mode for numberAdded.
					hideContactInboxMessages(ONE);
					removeDialog(DIALOG_HIDE_CONTACT_INBOX_MESSAGES_ONE);}});
	    	build.setNegativeButton("No", new DialogInterface.OnClickListener(){	    	
	    			@Override
	    			public void onClick(DialogInterface dialog, int which){
	    				removeDialog(DIALOG_HIDE_CONTACT_INBOX_MESSAGES_ONE);}});
	    	 build.setCancelable(false);
	         AlertDialog alertDialog = build.create();	         
	         dialog = alertDialog;	         
	        break;
	        
		case DIALOG_HIDE_CONTACT_INBOX_MESSAGES_MULTIPLE : 
			// Lists every number in selectedItems, all pre-checked, so the user can uncheck the
			// ones whose messages should stay.
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.dialog_add_from_contacts);				
			Button btnSelectAllMtp = (Button) dialog.findViewById(R.id.dialog_add_from_contacts_btn_select);				
			Button btnUnselectAllMtp = (Button) dialog.findViewById(R.id.dialog_add_from_contacts_btn_unselect);				
			Button btnAddMtp = (Button) dialog.findViewById(R.id.dialog_add_from_contacts_btn_add);				
			Button btnCancelMtp = (Button) dialog.findViewById(R.id.dialog_add_from_contacts_btn_cancel);				
			TextView titleMtp = (TextView) dialog.findViewById(R.id.dialog_add_from_contacts_title);
			final TextView noItemsMtp = (TextView) dialog.findViewById(R.id.dialog_add_from_contacts_no_found);			
			final ListView listAddContactsMtp = (ListView) dialog.findViewById(R.id.dialog_add_from_contacts_listview);
			final DialogListAdapter dialogListAdapterMtp = new DialogListAdapter(context, "contacts");				
			
			noItemsMtp.setText(R.string.hide_contact_inbox_messages_multiple);
			noItemsMtp.setVisibility(View.VISIBLE);				
			titleMtp.setText("Hide Messages");
			btnAddMtp.setText("Hide");
			listAddContactsMtp.setAdapter(dialogListAdapterMtp);
			// addItems builds rows from the map before selectAllItems checks them all.
			dialogListAdapterMtp.addItems(selectedItems);
			dialogListAdapterMtp.selectAllItems();
			dialogListAdapterMtp.notifyDataSetChanged();
			
			btnSelectAllMtp.setOnClickListener(new OnClickListener(){				
				@Override
				public void onClick(View v){					
					dialogListAdapterMtp.selectAllItems();
					dialogListAdapterMtp.notifyDataSetChanged();}});
			
			btnUnselectAllMtp.setOnClickListener(new OnClickListener(){				
				@Override
				public void onClick(View v){
					dialogListAdapterMtp.unselectAllItmes();
					dialogListAdapterMtp.notifyDataSetChanged();}});
			
			btnAddMtp.setOnClickListener(new OnClickListener(){				
				@Override
				public void onClick(View v){
					// Only the numbers left checked have their messages hidden.
					selectedItems.keySet().retainAll(dialogListAdapterMtp.getSelectedItems().keySet());
					hideContactInboxMessages(MULTIPLE);
					removeDialog(DIALOG_HIDE_CONTACT_INBOX_MESSAGES_MULTIPLE);
					}});
			
			btnCancelMtp.setOnClickListener(new OnClickListener(){				
				@Override
				public void onClick(View v){					
					dialogListAdapterMtp.unselectAllItmes();
					// Cancelling drops the batch, so no later operation sees these numbers.
					selectedItems.clear();
					removeDialog(DIALOG_HIDE_CONTACT_INBOX_MESSAGES_MULTIPLE);
	            }});			
	        break;
	        
		case DIALOG_HIDE_CONTACT_INBOX_MESSAGES_PROGRESS :
			 // Progress screen for moving messages; the view references are kept in fields that
			 // HideInboxMessages updates.
			 dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			 dialog.setCancelable(false);
			 dialog.setContentView(R.layout.dialog_hide_messages_progress);
			 // These fields exist only after this dialog is built, which is why onPreExecute shows
			 // it before touching them.
			 mProgressBarMessages = (ProgressBar) dialog.findViewById(R.id.hide_messages_progress_bar_messages);
			 mProgressBarNumbers = (ProgressBar) dialog.findViewById(R.id.hide_messages_progress_bar_numbers);
			 mTextProgressLabel = (TextView) dialog.findViewById(R.id.hide_messages_progress_label);
			 mTextLabelNumbers = (TextView) dialog.findViewById(R.id.hide_messages_label_numbers);
			 mTextLabelMessages = (TextView) dialog.findViewById(R.id.hide_messages_label_messages);
			 break;
		}
		return dialog;
	}

	// check if number already exists in list
	private boolean contactExist(String name, String number){
		// Scans every stored number and stops at the first match; the name parameter is not used.
		boolean flag = false;
		Iterator<Map.Entry<String, String>> it = contacts.entrySet().iterator();
	    while(it.hasNext()){
	        Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
	        if(phoneNumbersMatch(number, pairs.getKey())){
	        	flag = true;
	        	break;}}
		return flag;
	}

	/**
	 * Both sides are reduced to digits before comparing. For example, "+1 (555) 010-0" and
	 * "15550100" both become "15550100" and match; two inputs without any digits both become empty
	 * and also match.
	 */
	private boolean phoneNumbersMatch(String newNr, String nr){
		newNr = newNr.replaceAll("[^0-9]", "");
		nr = nr.replaceAll("[^0-9]", "");
		return newNr.equals(nr);
	}
	
	// add new item to list
	private void addItemToList(String name, String number){
		
		// A null key means the list was never loaded, so nothing is written.
		if(encryptionKey != null){
			// The file is written first; the map and the screen change only if the write
			// succeeded.
			if(writeContactToList(name, number)){
				// Stored as digits, the same form every other lookup in contacts uses.
				number = number.replaceAll("[^0-9]", "");
				contacts.put(number, name);
				listAdapter.addItem(name, number);
				listAdapter.notifyDataSetChanged();
				if(mTextNoItems.isShown()){
					mTextNoItems.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);}
				removeDialog(DIALOG_NEW_ITEM);
				// The form closes and the user is then asked whether to hide this number's
				// existing messages.
				showDialog(DIALOG_HIDE_CONTACT_INBOX_MESSAGES_ONE);}
			else{
				removeDialog(DIALOG_NEW_ITEM);
				Toast.makeText(context, R.string.number_not_added_to_list, Toast.LENGTH_LONG).show();}}
		else{
			removeDialog(DIALOG_NEW_ITEM);
			Toast.makeText(context, R.string.number_not_added_to_list, Toast.LENGTH_LONG).show();}
	}
	
	// add items to list
	private boolean addItemsToList(){
		// getListData fills these two maps during the write, so leftovers from an earlier add are
		// removed first.
		duplicateNumbers.clear();
		addedNumbers.clear();
		return writeContactToList();
	}	
	
	private void openDialogAddFromContacts(){
		myAsyncLoadContacts = new LoadContacts();
		myAsyncLoadContacts.execute(contactSource);
	}
	
	private boolean deleteSelectedItems(){
		// The new content is built from memory, not read back from the file.
		String newData = getListDataDelete();
		boolean result;
		// If every number was selected there is nothing left; for example, with contacts {A, B}
		// and A and B selected the data is empty and the file is deleted instead of being written
		// empty.
		if(newData.equals("")){
			result =  deleteAllItems();}
		else{
			result = writeDataToListFile(newData.getBytes());}
		return result;
	}
	
	private boolean deleteAllItems(){
		// Removing the file is the same state as an empty list, since a missing file loads as no
		// numbers.
		String listPath = vaultPath + MESSAGES_FOLDER_PATH + HIDE_LIST;
		return(new File(listPath).delete());
	}
	
	// get list data for deleting items
	private String getListDataDelete(){
		// Every number in contacts that is not selected is written again as a record; the order
		// follows the HashMap's iteration.
		String data = "";
		Iterator<Map.Entry<String, String>> it = contacts.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
			if(!selectedItems.containsKey(pairs.getKey())){
				data = data + "<" + LIST_TAG_NAME + ">" + pairs.getValue();
				data = data + "<" + LIST_TAG_PHONE + ">" + pairs.getKey();}}
		return data;
	}
	
	// load hide list
	private String loadHideList(){
		// set decryption key
		String aux = vaultPath + MESSAGES_FOLDER_PATH;
		try{
			// The messages folder has its own key; a null key is reported as "key_error" and
			// leaves encryptionKey null, which later blocks adds and deletes.
			encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(context, aux, "messages");
			if(encryptionKey == null){
				return "key_error";}
			// get hide list contacts
			String test = getHContFromDir(aux, encryptionKey, HIDE_LIST);
			if(test.equals("file_corrupted")){
				return test;}}
		catch (NoSuchAlgorithmException e){
			// An IOException only sets ioEx and the method still returns "success"; LoadHideList
			// checks ioEx first.
			e.printStackTrace();}
		catch (IOException e){
			e.printStackTrace();
			ioEx = true;}
		return "success";
	}
	
	// reset list dialog and adapter after adding items
	private void resetListsAndAdapterAdd(){
		
		// addedNumbers holds only the numbers actually written, keyed by digits, so the map and
		// the screen match the file.
		contacts.putAll(addedNumbers);
		listAdapter.addItems(addedNumbers);
		listAdapter.notifyDataSetChanged();
		
		if(mTextNoItems.isShown()){
			mTextNoItems.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);}
		
		// Numbers skipped because they were already listed are shown in a separate dialog.
		if(duplicateNumbers.size() > 0){
			showDialog(DIALOG_DUPLICATES);}
		addedNumbers.clear();
		
		// The hide-messages prompt opens for the batch in selectedItems, even when the duplicates
		// dialog is open too.
		showDialog(DIALOG_HIDE_CONTACT_INBOX_MESSAGES_MULTIPLE);
	}
	
	// reset list and adapter after deleting items
	private void resetListsAndAdapterDelete(){
		
		// Removes the deleted numbers from the map using the shared selection.
		Iterator<Map.Entry<String, String>> it = selectedItems.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
			contacts.remove(pairs.getKey());}
		
		// The adapter removes rows by its own selection map, which the delete paths fill alongside
		// selectedItems.
		listAdapter.removeSelectedContacts();
		// Leaving select mode clears both selection maps and hides the delete bar.
		setSelectMode(false);
		
		// An emptied list switches to the empty-list text.
		if(contacts.size() == 0){
			mListView.setVisibility(View.GONE);
			mTextNoItems.setVisibility(View.VISIBLE);}
	}
	
	// write new item to hide contacts list
	private boolean writeContactToList(String name, String number){
		// get data to be written to list
		String listPath = vaultPath + MESSAGES_FOLDER_PATH + HIDE_LIST; 
		 // read existing data
        if(getContactsListData(listPath)){
	        byte[] data = getListData(name, number); //data to be written
	        byte[] aux = (byte[]) null;
	        // A working copy of the old content; it stays null when there is no file yet.
	        if(hideListData != null){ //existing data
	            aux = new byte[hideListData.length];
	            System.arraycopy(hideListData, 0, aux, 0, hideListData.length);}
	        if(data != null){
		        if(aux == null){
		        	aux = new byte[data.length];
		        	System.arraycopy(data, 0, aux, 0, data.length);}
		        else{
		        	byte[] temp = new byte[aux.length];
		        	System.arraycopy(aux, 0, temp, 0, aux.length);
		        	aux =  new byte[temp.length + data.length];
		        	System.arraycopy(temp, 0, aux, 0, temp.length);
		        	System.arraycopy(data, 0, aux, temp.length, data.length);}
		        // write data
		        if(writeDataToListFile(aux)){
			        number = number.replaceAll("[^0-9]", "");
			        // The directory name is the hashCode of the digits followed by the name, the
			        // same formula hideMessage uses, so hidden messages for this contact land
			        // here. For example, number "555" and name "Ann" give the hashCode of
			        // "555Ann".
			        String directoryName = String.valueOf((number.trim() + name.trim()).hashCode());
					String directoryPath = vaultPath + MESSAGES_FOLDER_PATH + directoryName;
					File directory = new File(directoryPath);
					if (!directory.exists()){
			            directory.mkdirs();}
					createSetupFileIfNeeded(directoryPath, number, name);
			        return true;}
	        }}        
		return false;
	}
	
	// write new items to hide contacts list
	private boolean writeContactToList(){
		// get data to be written to list
		String listPath = vaultPath + MESSAGES_FOLDER_PATH + HIDE_LIST;
		 // read existing data
        if(getContactsListData(listPath)){
	        // Same read, append and write as the single-number version, but the records come from
	        // selectedItems and getListData also sorts them into duplicates and new numbers.
	        byte[] data = getListData(); //data to be written
	        byte[] aux = (byte[]) null;
	        if(hideListData != null){ //existing data
	            aux = new byte[hideListData.length];
	            System.arraycopy(hideListData, 0, aux, 0, hideListData.length);}
	        if(data != null){
		        if(aux == null){
		        	aux = new byte[data.length];
		        	System.arraycopy(data, 0, aux, 0, data.length);}
		        else{
		        	byte[] temp = new byte[aux.length];
		        	System.arraycopy(aux, 0, temp, 0, aux.length);
		        	aux =  new byte[temp.length + data.length];
		        	System.arraycopy(temp, 0, aux, 0, temp.length);
		        	System.arraycopy(data, 0, aux, temp.length, data.length);}
		        // write data
		        if(writeDataToListFile(aux)){
		        	Iterator<Map.Entry<String, String>> it = selectedItems.entrySet().iterator();
		    		while(it.hasNext()){
		    			Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
		    			// contacts still holds only the list as it was before this add, since the
		    			// new numbers are merged later on the UI thread; so only new numbers get a
		    			// directory and setup file.
		    			if(!contacts.containsKey(pairs.getKey())){
			    			String number = pairs.getKey().replaceAll("[^0-9]", "");
							String name = pairs.getValue();
						    String directoryName = String.valueOf((number.trim() + name.trim()).hashCode());
						    String directoryPath = vaultPath + MESSAGES_FOLDER_PATH + directoryName;
						    File directory = new File(directoryPath);
							if(!directory.exists()){
								directory.mkdirs();}
							createSetupFileIfNeeded(directoryPath, number, name);}}
					return true;}
	        }}        
		return false;
	}
	
	// write to hide list file
	private boolean writeDataToListFile(byte[] aux){
		File fList = null;
		String listPath = vaultPath + MESSAGES_FOLDER_PATH + HIDE_LIST;
		byte[] encData;
		long ln;
		//write data
		if(aux != null){
			// write data to file
			fList = new File(listPath);
			try{
				// The buffer is encrypted with the messages-folder key loaded by loadHideList.
				encData = EncryptFile.encryptBytes(encryptionKey, aux);
				ln = encData.length;
				RandomAccessFile raf = new RandomAccessFile(fList, "rw");
				// The file is overwritten from the start and then cut to the new length, so a
				// shorter list leaves no old bytes behind; for example, 96 old bytes with 64 new
				// ones end as a 64-byte file.
				raf.seek(0);
				raf.write(encData);
				raf.setLength(ln);
				raf.close();					
			}
			catch(IOException e){ // open file fail
				e.printStackTrace();
				return false;}
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				Utils.catchEx(e);}
		}
		return true;
	}
	
	/**
	 * Returns false only on an IOException. When the file is absent, the list data is empty.
	 */
	private boolean getContactsListData(String folder){
		// folder - path of the list file
		hideListData = null;
		try{
			if(new File(folder).exists()){
				// Decrypts the whole file into memory with the messages-folder key.
				hideListData = EncryptFile.noThrowPBCDecrypt(encryptionKey, folder);}}
		catch (NoSuchAlgorithmException e){
			e.printStackTrace();}
		catch (IOException e){
			e.printStackTrace();
			return false;}
		return true;
	}
	
	// get byte array of string for list file
	private byte[] getListData(String name, String number){
		// Builds one record, such as name "Ann" with number "+1 555" giving "<sv_n>Ann<sv_p>1555".
		number = number.replaceAll("[^0-9]", "");
		String data = "";
		data = data + "<" + LIST_TAG_NAME + ">" + name;
		data = data + "<" + LIST_TAG_PHONE + ">" + number;
		return data.getBytes();
	}
	
	// get byte array of string for list file
	private byte[] getListData(){
		String data = "";		
		// Each selected number already in contacts goes to duplicateNumbers; each other one is
		// written as a record and noted in addedNumbers. This must run before the new numbers are
		// merged into contacts.
		Iterator<Map.Entry<String, String>> it = selectedItems.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
			if(contacts.containsKey(pairs.getKey())){
				duplicateNumbers.put(pairs.getKey(), pairs.getValue());}
			else{
				String number = pairs.getKey().replaceAll("[^0-9]", "");
				data = data + "<" + LIST_TAG_NAME + ">" + pairs.getValue();
				data = data + "<" + LIST_TAG_PHONE + ">" + number;
				addedNumbers.put(number, pairs.getValue());}}
		return data.getBytes();
	}
	
	// hidden contacts list
	private String getHiddenContactsList(){
		// Walks each subdirectory of the hidden contacts folder, and each one's list is decrypted
		// with that directory's own key.
		String contFolderPath = vaultPath + CONTACTS_FOLDER_PATH;
		File contFile = new File(contFolderPath);
		File contFiles[] = contFile.listFiles();
		byte[] key;

		// No folder or an empty one gives "", which LoadContacts treats as success and so opens an
		// empty picker.
		if(contFiles == null || contFiles.length < 1){return "";}

		for(int i = 0; i < contFiles.length; i++){
			if(contFiles[i].isDirectory()){
				// get decryption key
				String folder = contFiles[i].getAbsolutePath();
				// Only the last path segment, the directory's own name, is passed to the key
				// lookup.
				folder = folder.substring(folder.lastIndexOf("/") + 1);
				try {
					key = Utils.getDestFolderEncKeyNoThrowPBC(context, folder, "contacts");
					if(key == null){
						// One missing key stops the scan and makes LoadContacts report the whole
						// list as not loaded.
						return "error";}
					// get hide contacts
					String test = getHContFromDir(contFiles[i].getAbsolutePath(), key, CONTACT_LIST);
					// A list that cannot be decrypted also stops the scan.
					if(test.equals("file_corrupted")){
						return test;}}
				catch (NoSuchAlgorithmException e){
					e.printStackTrace();}
				catch (IOException e){
					e.printStackTrace();
					ioEx = true;
					// Storage failure stops the scan; ioEx makes LoadContacts show the storage
					// message.
					return "";}
			}}
		return "success";
	}

	// get hidden contact files
	private String getHContFromDir(String f, byte[] key, String name){
		// Shared by the hide list and the hidden contact lists; the file name decides whether
		// parsed records fill contacts or the picker.
		File listFile = new File(f, name);
		// A missing file is not an error and simply yields no records.
		if(!listFile.exists()){
			return "io";}
		else{
			// read list
			String listData = "";
			try{
				RandomAccessFile raf = new RandomAccessFile(listFile, "r");
				long ln = raf.length();
				// An empty file is treated like a missing one.
				if(ln == 0){
					raf.close();
					return "io";}
				// The whole file is read at once into a buffer sized by its length.
				byte[] data = new byte[(int)ln];
				raf.read(data);
				raf.close();					
				byte[] decData = EncryptFile.noThrowPBCDecryptBytes(key, data);
				// A null from decryption is taken as a wrong key or damaged data, which callers
				// show as "file_corrupted".
				if(decData == null){
					return "file_corrupted";}
				listData = new String(decData);}
			catch (IOException e){
				e.printStackTrace();
				ioEx = true;
				return "io";}
			catch (NoSuchAlgorithmException e){
				e.printStackTrace();}
			// Empty plaintext adds nothing.
			if(!listData.equals("")){
				parseListData(listData, name);}}				
		return "success";
	}
	
	// parse list data, add contact name and number to hide list or dialog list
	private void parseListData(String data, String type){
		int pos;
		if(data.startsWith("<" + LIST_TAG_NAME + ">")){
			pos = data.indexOf(">");
			data.substring(pos);}
		// Splitting on the name tag leaves text before the first tag as an empty first entry,
		// which has no phone tag and is skipped. For example,
		// "<sv_n>Ann<sv_p>1555<sv_n>Bob<sv_p>1666" gives "", "Ann<sv_p>1555" and "Bob<sv_p>1666".
		String[] entries = data.split("<" + LIST_TAG_NAME + ">");			
		for(int i = 0; i < entries.length; i++){
			if(entries[i].contains("<" + LIST_TAG_PHONE + ">")){
				// The name is the text before the first '<' and the phone is the text after the
				// first '>', so "Ann<sv_p>1555" gives "Ann" and "1555".
				String name = entries[i].substring(0 , entries[i].indexOf("<"));
				String phone = entries[i].substring(entries[i].indexOf(">") + 1);
				// The hide list fills contacts. Any other list feeds the picker and leaves out
				// numbers already in contacts, so the hide list must be loaded first for that
				// filter to work. The picker gets the digits, as the phone contacts picker does.
				if(type.equals(HIDE_LIST)){
					String phoneNr = phone.replaceAll("[^0-9]", "");
					contacts.put(phoneNr, name);}
				else{
					String nrPhone = phone.replaceAll("[^0-9]", "");
					if(!contacts.containsKey(nrPhone)){
						dialogContactsList.add(new ListItem(name.trim(), nrPhone));}}}}
	}
	
	// phone list of device
	private String getPhoneContactsList(){
		ContentResolver cr = getContentResolver();            
		// All device contacts, sorted by display name, with one extra query per contact that has a
		// phone number.
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		String newContactId;
		String name;
		if(cursor != null && cursor.getCount() > 0){	        	
			while(cursor.moveToNext()){
				newContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				// Contacts without a display name are listed as "Unnamed".
				if(name == null){name = "Unnamed";}                   	
				// HAS_PHONE_NUMBER is read as a string and parsed, and contacts without a number
				// are skipped.
				if(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0){
					getPhoneNumber(newContactId, cr, name);}}}					
		if(cursor != null){cursor.close();}                
		// The same value is returned in every case; LoadContacts only looks for "error" and
		// "file_corrupted", so this path always opens the picker.
		return "succes";
	}

	// phone number
	private void getPhoneNumber(String id, ContentResolver cr, String name){
		String selection, newNumb;
		String[] prof = { ContactsContract.CommonDataKinds.Phone.NUMBER };
		selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ";
		String[] selectArg = {id};                    
        // Queries every phone row of one contact; a contact with several numbers gives one picker
        // item per number.
        Cursor phCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, prof, selection, selectArg, null);
        if( phCursor != null ){
			while (phCursor.moveToNext()){
				newNumb = phCursor.getString(phCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				newNumb = newNumb.replaceAll("[^0-9]", "");
				// Numbers are reduced to digits and those already in the hide list are left out.
				if(!contacts.containsKey(newNumb)){
					dialogContactsList.add(new ListItem(name.trim(), newNumb.trim()));}}
			phCursor.close();}
	}
	
	private void hideContactInboxMessages(String type){
		// The mode is kept in a field because the task reads it in onPreExecute, during progress
		// updates and at the end.
		hideInboxMessagesType = type;
		mHIMAsync = new HideInboxMessages();
		mHIMAsync.execute();
	}
	
	// save message as encrypted file in a folder named by contact
	private boolean hideMessage(String message, String date, String number, String name, boolean inbox){
		
		// The provider's date is epoch milliseconds and is formatted to a second-level timestamp
		// for the file name and the stored record.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss");
		
		long millisec = Long.parseLong(date.trim());		
		Date res = new Date(millisec);		
		String s = sdf.format(res);

		// Same directory formula as writeContactToList, digits followed by the name, so a
		// contact's messages share its directory and setup file.
		String directoryName = String.valueOf((number.trim() + name.trim()).hashCode());
		String directoryPath = vaultPath + MESSAGES_FOLDER_PATH + directoryName;
		// The file name is the hashCode of the formatted timestamp.
		String fileName = String.valueOf(s.hashCode());
		
		String messageBody;
		byte[] data;
		File file;
		File directory;
		RandomAccessFile raf;
		
		directory = new File(directoryPath);
		if (!directory.exists()){
	        directory.mkdirs();}
		
		// Makes sure the directory has its encrypted setup file even when the number was added
		// earlier without one.
		createSetupFileIfNeeded(directoryPath, number, name);
		
		// save message
		if(inbox){
			messageBody = TAG_DATE + s + TAG_MESSAGE + message;}
		else{
			messageBody = TAG_SENT + TAG_DATE + s + TAG_MESSAGE + message;}
		
		data = messageBody.getBytes();
		raf = null;
		file = new File(directory, fileName);
		
		try{
			raf = new RandomAccessFile(file, "rw");
			// Encrypted with the messages-folder key, the same key as the hide list.
			byte[] encData = EncryptFile.encryptBytes(encryptionKey, data);
			raf.write(encData);
			raf.close();}
		catch (IOException e){
			try {
				if(raf != null){
					raf.close();}
				// On failure the partial file is deleted and false stops the whole run.
				file.delete();}
			catch (IOException e1){
				e1.printStackTrace();}				
			e.printStackTrace();
			return false;}
		catch (NoSuchAlgorithmException e){
			try {
				if(raf != null){
					raf.close();}
				file.delete();}
			catch (IOException e1){
				e1.printStackTrace();}	
			e.printStackTrace();
			return false;}
		// Recorded so the task can delete this file if a later message fails.
		messageAddress = file.getAbsolutePath();
		return true;
	}
	
	private void createSetupFileIfNeeded(String dirPath, String number, String name){
		
			// save contact name and number
			byte[] data;
			RandomAccessFile raf;
			File setupFile = new File(dirPath, SETUP_FILE);
			// Written only once per directory, so an existing setup file keeps its first name and
			// number.
			if(!setupFile.exists()){
				String dataFile = NAME_TAG + name + NUMBER_TAG + number;
				data = dataFile.getBytes();
				raf = null;
				try{
					raf = new RandomAccessFile(setupFile, "rw");
					byte[] encData = EncryptFile.encryptBytes(encryptionKey, data);
					raf.write(encData);
					raf.close();}
				catch (IOException e){
					e.printStackTrace();
					// A failed write removes the partial setup file; the caller is not told, and
					// the next call tries again.
					setupFile.delete();
					try{
						if(raf != null){
							raf.close();}}
					catch (IOException e1){
						e1.printStackTrace();}}
				catch (NoSuchAlgorithmException e){
					setupFile.delete();
					try{
						if(raf != null){
							raf.close();}}
					catch (IOException e1){
						e1.printStackTrace();}
					e.printStackTrace();}}		
	}
	
/*
*************************************************
*************************************************
* LIST ADAPTER
*************************************************
*************************************************
*/
	public class ListAdapter extends BaseAdapter{

		/**
		 * Rows of the main list, kept apart from contacts; the add, delete and load paths update
		 * both.
		 */
		private ArrayList<ListItem> contactsAdapter = new ArrayList<ListItem>();
		/**
		 * Selected rows, number to name; the delete paths and select-all fill it, and
		 * getSelectedItems hands out this same map.
		 */
		private HashMap<String, String> selectedContactsAdapter = new HashMap<String, String>();
		/**
		 * Holder of the row bound last, reused by the listeners set in setViews.
		 */
		private ViewHolder holder;
		private LayoutInflater mInflater;
		private boolean selectMode;
		
		public ListAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount(){
			return contactsAdapter.size();
		}
		
		@Override
		public ListItem getItem(int pos){
			return contactsAdapter.get(pos);
		}
		
		@Override
		public long getItemId(int position){
			// Rows are reached by position only, so ids are not used.
			return 0;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent){
	        if(convertView == null){
	            convertView = mInflater.inflate(R.layout.hide_list_item_layout, null);
	            holder = new ViewHolder();
	            holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.hide_list_item_checkbox);
	            holder.mImageView = (ImageView) convertView.findViewById(R.id.hide_list_item_image);
	            holder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.hide_list_item_details);
	            holder.mTextViewName = (TextView) convertView.findViewById(R.id.hide_list_item_name);
	            holder.mTextViewNumber = (TextView) convertView.findViewById(R.id.hide_list_item_number);
	            convertView.setTag(holder);}
	        else{
	            holder = (ViewHolder) convertView.getTag();}
	        // The tag carries "number;name", so click handlers can split it back without knowing
	        // the position.
	        String tag = contactsAdapter.get(position).getNumber() + ";" + contactsAdapter.get(position).getName();
	        holder.mCheckBox.setTag(tag);
	        holder.mLinearLayout.setTag(tag);
	        // Listeners are set again on each bind because recycled views move between rows.
	        holder.setViews();
	        holder.populateList(contactsAdapter.get(position));
			return convertView;
		}
		
		private class ListItem{
			
			private String name;
			private String number;
			
			public ListItem(String name, String number){
				this.name = name;
				this.number = number;
			}
			
			public String getName(){
				return name;
			}
			
			public String getNumber(){
				return number;
			}
		}
		
		private class ViewHolder{
			private ImageView mImageView;
			private CheckBox mCheckBox;
			private TextView mTextViewName;
			private TextView mTextViewNumber;
			private LinearLayout mLinearLayout;
			
			public void setViews(){		
				mCheckBox.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){					
						String tag = (String) v.getTag();
						String[] val = tag.split(";");					
						// The checkbox has already toggled when the click arrives, so its new
						// state decides select or unselect.
						if(mCheckBox.isChecked()){
							selectContact(val[0], val[1]);}
						else{
							unselectContact(val[0]);}}});
					
				mLinearLayout.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						// Tapping the row toggles the checkbox only in select mode; outside it the
						// tap does nothing.
						if(selectMode){
							String tag = (String) v.getTag();
							String[] val = tag.split(";");
							if(mCheckBox.isChecked()){
								unselectContact(val[0]);
								mCheckBox.setChecked(false);}
							else{
								selectContact(val[0], val[1]);
								mCheckBox.setChecked(true);}}}});
				mLinearLayout.setOnLongClickListener(new OnLongClickListener(){
					@Override
					public boolean onLongClick(View v){
						// Returning false leaves the long press unconsumed.
						return false;
					}});
			}
			
			public void populateList(ListItem item){
				mTextViewName.setText(item.getName());
				mTextViewNumber.setText(item.getNumber());
				mImageView.setImageResource(R.drawable.icon_sms_hide_list);
				// Recycled rows keep their old checkbox state, so it is set from the selection map
				// on each bind; outside select mode the checkbox is hidden.
				if(selectMode){
					mCheckBox.setVisibility(View.VISIBLE);
					if(selectedContactsAdapter.containsKey(item.getNumber())){
						holder.mCheckBox.setChecked(true);}
					else{
						holder.mCheckBox.setChecked(false);}}
				else{
					mCheckBox.setVisibility(View.GONE);}
			}
		}

		public void addItem(String name, String number){
			contactsAdapter.add(new ListItem(name, number));
		}
		
		/**
		 * Rows are added in the map's iteration order, with the key as the number and the value as
		 * the name.
		 */
		public void addItems(HashMap<String, String> items){			
			Iterator<Map.Entry<String, String>> it = items.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
				contactsAdapter.add(new ListItem(pairs.getValue(), pairs.getKey()));}
		}
		
		/**
		 * Removes the first row with this exact number string.
		 */
		public void removeItem(String number){			
			for(int i = 0; i < contactsAdapter.size(); i++){
				if(contactsAdapter.get(i).getNumber().equals(number)){
					contactsAdapter.remove(i);
					break;}}
		}
		
		public void clearContacts(){
			contactsAdapter.clear();
		}
	
		public void selectContact(String number, String name){
			selectedContactsAdapter.put(number, name);
		}
		
		/**
		 * Removes one row for each selected number, then empties the selection.
		 */
		public void removeSelectedContacts(){
			Iterator<Map.Entry<String, String>> it = selectedContactsAdapter.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, String> selCont = (Map.Entry<String, String>) it.next();
				for(int i = 0; i < contactsAdapter.size(); i++){
					if(contactsAdapter.get(i).getNumber().equals(selCont.getKey())){
						contactsAdapter.remove(i);
						break;}}}
			selectedContactsAdapter.clear();
		}
		
		public void unselectContact(String number){
			selectedContactsAdapter.remove(number);
		}
		
		public void selectAllContacts(){
			for(int i = 0; i < contactsAdapter.size(); i++){				
				selectedContactsAdapter.put(contactsAdapter.get(i).getNumber(), contactsAdapter.get(i).getName());}
		}
		
		public void unselectAllContacts(){
			selectedContactsAdapter.clear();
		}
		
		/**
		 * Entering or leaving select mode always clears the selection.
		 */
		public void setSelectMode(boolean state){
			selectMode = state;
			unselectAllContacts();
		}
		
		/**
		 * Returns the live map; callers copy it with putAll before anything clears it.
		 */
		public HashMap<String, String> getSelectedItems(){
			return selectedContactsAdapter;
		}
	}
	
	
/*
 ***********************************************************
 ***********************************************************
 * DIALOG LIST ADAPTER
 ***********************************************************
 ***********************************************************
 */
	
	public class DialogListAdapter extends BaseAdapter{
	
		/**
		 * Backs the three picker-style dialogs: contacts to add, numbers to hide messages for, and
		 * the read-only duplicates.
		 */
		private ViewHolder holder;
		private ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		/**
		 * This adapter's own selection, separate from the activity's selectedItems field of the
		 * same name.
		 */
		private HashMap<String, String> selectedItems = new HashMap<String, String>();
		private LayoutInflater mInflater;
		/**
		 * True in "contacts" mode, which shows checkboxes; any other mode, such as "dup", hides
		 * them.
		 */
		private boolean check;
		
		public DialogListAdapter(Context context, String mode){
			mInflater = LayoutInflater.from(context);
			if(mode.equals("contacts")){
				check = true;}
			else{
				check = false;}
		}
		
		@Override
		public int getCount(){
			return listItems.size();
		}
		
		@Override
		public String getItem(int pos){
			return null;
		}
		
		@Override
		public long getItemId(int position){
			return 0;
		}
		
		@Override
	    public View getView(final int position, View convertView, ViewGroup parent){
	        if(convertView == null){
	            convertView = mInflater.inflate(R.layout.hide_list_item_layout, null);
	            holder = new ViewHolder();
	            holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.hide_list_item_checkbox);
	            holder.mImageView = (ImageView) convertView.findViewById(R.id.hide_list_item_image);
	            holder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.hide_list_item_details);
	            holder.mTextViewName = (TextView) convertView.findViewById(R.id.hide_list_item_name);
	            holder.mTextViewNumber = (TextView) convertView.findViewById(R.id.hide_list_item_number);
	            convertView.setTag(holder);}
	        else{
	            holder = (ViewHolder) convertView.getTag();}
	        
	        // Same "number;name" tag scheme as the main list, split again in selectItem and
	        // unselectItem.
	        String tag = listItems.get(position).getNumber() + ";" + listItems.get(position).getName();
	        holder.mCheckBox.setTag(tag);
	        holder.mLinearLayout.setTag(tag);
	        // The checkbox state comes from the selection map, so recycled rows and select-all
	        // redraws show the right state.
	        if(selectedItems.containsKey(listItems.get(position).getNumber())){
	        	holder.mCheckBox.setChecked(true);}
	        else{
	        	holder.mCheckBox.setChecked(false);}
	        holder.setViews();
	        holder.populateList(listItems.get(position));
	        
			return convertView;
		}
		
		private class ViewHolder{
			private ImageView mImageView;
			private CheckBox mCheckBox;
			private TextView mTextViewName;
			private TextView mTextViewNumber;
			private LinearLayout mLinearLayout;
			
			public void setViews() {
				mCheckBox.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {						
						String tag = (String) v.getTag();						
						// The click has already toggled the checkbox, so the new state is applied
						// to the map.
						if(mCheckBox.isChecked()){
							selectItem(tag);}
						else{
							unselectItem(tag);}}});
					
				mLinearLayout.setOnClickListener(new OnClickListener(){	
					
					@Override
					public void onClick(View v){
						String tag = (String) v.getTag();						
						// A tap on the row flips both the map entry and the checkbox, whatever the
						// mode.
						if(mCheckBox.isChecked()){
							unselectItem(tag);
							mCheckBox.setChecked(false);}
						else{
							selectItem(tag);
							mCheckBox.setChecked(true);}}});
			}
			
			public void populateList(ListItem item) {
				mTextViewName.setText(item.getName());
				mTextViewNumber.setText(item.getNumber());
				// Picker rows show no icon, and in a mode other than "contacts" no checkbox
				// either.
				mImageView.setVisibility(View.GONE);
				if(!check){
					mCheckBox.setVisibility(View.GONE);}
			}
		}
		
		public HashMap<String, String> getSelectedItems(){
			return selectedItems;
		}
		
		/**
		 * Builds rows from a number-to-name map, as used for duplicates and for the hide-messages
		 * batch.
		 */
		public void addItems(HashMap<String, String> items){			
			Iterator<Map.Entry<String, String>> it = items.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
				listItems.add(new ListItem(pairs.getValue(), pairs.getKey()));}
		}
		
		/**
		 * Adds the candidate items themselves, as loaded by LoadContacts.
		 */
		public void addItems(ArrayList<ListItem> items){
			listItems.addAll(items);
		}
		
		public void removeAllItems(){
			listItems.clear();
		}
		
		public void selectItem(String tag){
			String[] val = tag.split(";");
			// The number before ';' is the key and the name after it the value.
			selectedItems.put(val[0], val[1]);
		}
		
		public void unselectItem(String tag){
			String[] val = tag.split(";");
			selectedItems.remove(val[0]);
		}
		
		public void selectAllItems(){
			for(int i = 0; i < listItems.size(); i++){
				selectedItems.put(listItems.get(i).getNumber(), listItems.get(i).getName());}
		}
		
		public void unselectAllItmes(){
			selectedItems.clear();
		}
	}
	
/*
 ***********************************************************
 ***********************************************************
 * LIST ITEM CLASS
 ***********************************************************
 ***********************************************************
 */
	
	private class ListItem{
		
		/**
		 * Name and number of one picker candidate; the number is stored as digits only.
		 */
		private String name;
		private String number;
		
		public ListItem(String name, String number){
			this.name = name;
			this.number = number;
		}
		
		public String getName(){
			return name;
		}
		
		public String getNumber(){
			return number;
		}
		
	}
	
/*
 ***********************************************************
 ***********************************************************
 * ASYNC TASK CLASSES
 ***********************************************************
 ***********************************************************
 */

	// LOAD HIDE LIST
	class LoadHideList extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute(){
			// A modal progress dialog covers the screen while the file is decrypted, and ioEx is
			// reset for this run.
			mProgressDialog = ProgressDialog.show(SvMessagesHideList.this, "", "Loading list...", true);
			ioEx = false;
		}
			
		@Override
		protected String doInBackground(Void... vars){
			return loadHideList();
		}
								
		@Override
		protected void onPostExecute(final String result){
			// The dismiss is guarded because the progress dialog may already be gone.
			try{
				if (mProgressDialog.isShowing()){
					mProgressDialog.dismiss();}}
			catch(Exception e){}
			// A storage failure is reported first and overrides the result string.
			if(ioEx){
				Toast.makeText(context, "This list could not be loaded. Your SDCard may be removed or mounted to a PC.", Toast.LENGTH_LONG).show();}
			else{
				if(result.equals("success")){
					if(contacts.size() < 1){
						mTextNoItems.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);}
					else{
						// The adapter gets the loaded numbers only here, once per load.
						listAdapter.addItems(contacts);
						listAdapter.notifyDataSetChanged();}}
				else if(result.equals("key_error")){
					Toast.makeText(context, "This list could not be loaded. Key file may be corrupted.", Toast.LENGTH_LONG).show();}
				else if(result.equals("file_corrupted")){
					// A list that cannot be decrypted hides the list and shows the reset panel,
					// whose button deletes the file.
					mListView.setVisibility(View.GONE);
					mResetBlock.setVisibility(View.VISIBLE);}}
		}
	}
	
	// LOAD CONTACTS
	class LoadContacts extends AsyncTask<Integer, Void, String>{
		
		@Override
		protected void onPreExecute(){
			mProgressDialog = ProgressDialog.show(SvMessagesHideList.this, "", "Loading contacts...", true);
			// Old candidates are cleared before the source adds new ones.
			dialogContactsList.clear();
			ioEx = false;
		}
		
		@Override
		protected String doInBackground(Integer... params){
			String result = "";
			// Any source other than the two known ones returns "", which opens an empty picker.
			switch(params[0]){
				case HIDDEN_CONTACTS:
					result = getHiddenContactsList();
					break;
				case PHONE_CONTACTS:
					result = getPhoneContactsList();
					break;}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result){
			try{
				if (mProgressDialog.isShowing()){
					mProgressDialog.dismiss();}}
			catch(Exception e){}
			if(ioEx){
				Toast.makeText(context, "This list could not be loaded. Your SDCard may be removed or mounted to a PC.", Toast.LENGTH_LONG).show();}
			else{
				// Key or decryption failures get a general message; any other result opens the
				// picker built from dialogContactsList.
				if(result.equals("error") || result.equals("file_corrupted")){
					Toast.makeText(SvMessagesHideList.this, "This list could not be loaded.", Toast.LENGTH_LONG).show();}
				else{
					showDialog(DIALOG_CONTACT_LIST);}}
		}
	}
	
	// ADD/DELETE ITEM TO/FROM/ LIST 
	class ManageListItems extends AsyncTask<Void, Void, Boolean>{
		
		@Override
		protected void onPreExecute(){
			// The progress text matches the operation chosen before execute.
			switch(manageOperation){
				case ADD_CONTACTS:
					mProgressDialog = ProgressDialog.show(SvMessagesHideList.this, "", "Adding contacts...", true);
					break;
				case DELETE_CONTACTS:
					mProgressDialog = ProgressDialog.show(SvMessagesHideList.this, "", "Deleting contacts...", true);
					break;}
		}
			
		@Override
		protected Boolean doInBackground(Void... vars){
			boolean result = false;
			// Without the key nothing can be encrypted, so the task fails before touching the
			// file.
			if(encryptionKey == null){
				return false;}
			switch(manageOperation){
				case ADD_CONTACTS:
					result = addItemsToList();
					break;
				case DELETE_CONTACTS:
					result = deleteSelectedItems();
					break;}
			return result;
		}
								
		@Override
		protected void onPostExecute(final Boolean result){
			try{
				if (mProgressDialog.isShowing()){
					mProgressDialog.dismiss();}}
			catch(Exception e){}
			if(!result){
				// A missing key gets a short message; any other failure is blamed on storage.
				if(encryptionKey == null){
					switch(manageOperation){
						case ADD_CONTACTS:
							Toast.makeText(context, "Selected items could not be added", Toast.LENGTH_LONG).show();
							break;
						case DELETE_CONTACTS:
							Toast.makeText(context, "Selected items could not be deleted", Toast.LENGTH_LONG).show();
							break;}}
				else{
					switch(manageOperation){
					case ADD_CONTACTS:
						Toast.makeText(context, "Selected items could not be added to Hide List. Your SDCard may be removed or mounted to a PC.", Toast.LENGTH_LONG).show();
						break;
					case DELETE_CONTACTS:
						Toast.makeText(context, "Selected items could not be deleted from Hide List. Your SDCard may be removed or mounted to a PC.", Toast.LENGTH_LONG).show();
						break;}}}
			else{
				// The screen and the in-memory map change only after the file write succeeded, and
				// this runs on the UI thread.
				switch(manageOperation){
					case ADD_CONTACTS:
						resetListsAndAdapterAdd();
						break;
					case DELETE_CONTACTS:
						resetListsAndAdapterDelete();
						break;}}
		}
	}
	
	/**
	 * Collects the selected numbers' SMS from the inbox and sent box, writes each one as an
	 * encrypted vault file, and then deletes the originals from the provider, or deletes the
	 * written files if any write fails.
	 */
	class HideInboxMessages extends AsyncTask<Void, Integer, String>{
		
		private String result;
		private String number;
		private int count;
		/**
		 * Digits-only number to a map of provider date string to message body; one map per box.
		 */
		private HashMap<String, HashMap<String, String>> inboxMessages = new HashMap<String, HashMap<String,String>>();
		private HashMap<String, HashMap<String, String>> sentMessages = new HashMap<String, HashMap<String,String>>();
		/**
		 * Provider date string to the address as stored by the provider, used to match rows when
		 * deleting; the body maps back up the date for a second match.
		 */
		private HashMap<String, String> inboxDelete = new HashMap<String, String>();
		private HashMap<String, String> sentDelete = new HashMap<String, String>();
		private HashMap<String, String> inboxDeleteBody = new HashMap<String, String>();
		private HashMap<String, String> sentDeleteBody = new HashMap<String, String>();
		private ArrayList<String> movedMessagesAddress = new ArrayList<String>();

		@Override
		protected void onPreExecute(){
			if(hideInboxMessagesType.equals(MULTIPLE)){
				// Showing the progress dialog builds it and sets the view fields used just below.
				showDialog(DIALOG_HIDE_CONTACT_INBOX_MESSAGES_PROGRESS);
				mTextLabelNumbers.setText("0%  0/..");
				// In multiple mode every item of the last add left checked is searched. In single
				// mode only the number just typed in is searched.
				messagesNumber.putAll(selectedItems);}
			else{
				showDialog(DIALOG_HIDE_CONTACT_INBOX_MESSAGES_PROGRESS);
				// Single mode has only one number, so the numbers bar and its label are hidden.
				mProgressBarNumbers.setVisibility(View.GONE);
				mTextLabelNumbers.setVisibility(View.GONE);
				messagesNumber.put(numberAdded.replaceAll("[^0-9]", ""), numberAddedName);}

			mTextLabelMessages.setText("0%  0/..");
			// Both bars stay indeterminate until the first progress update delivers the total.
			mProgressBarNumbers.setIndeterminate(true);
			mProgressBarMessages.setIndeterminate(true);}
		
		@Override
		protected String doInBackground(Void... vars){
			// get inbox
				getInboxMessages();
			
			// Total messages found in both boxes; zero skips writing entirely.
			count = inboxMessages.size() + sentMessages.size();

			if(count == 0){
				result = "no_messages_found";}
			else{
				// hide messages
				result = hideInboxSentMessages();}
			
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... update){
			// Progress protocol by argument count. 1 = total message count, which ends the bars'
			// indeterminate state and sets up the numbers bar. 4 = start of a number (messages
			// total, hidden, percent, 0). 3 = one message hidden in single mode. 5 = one message
			// hidden in multiple mode, adding numbers done and overall percent. 2 = one number
			// finished (overall percent, numbers done). Changing a publishProgress call means
			// changing the branch for the same length.
			if(update.length == 4){
				mTextProgressLabel.setText("Hiding messages from number " + number);
				mProgressBarMessages.setMax(update[0]);
				mProgressBarMessages.setProgress(0);
				mTextLabelMessages.setText(update[2] + "%  " + update[1] + "/" + update[0]);}
			else if(update.length == 3){
				mTextLabelMessages.setText(update[2] + "%  " + update[1] + "/" + update[0]);
				mProgressBarMessages.incrementProgressBy(1);
				if(hideInboxMessagesType.equals(MULTIPLE)){
					mProgressBarNumbers.incrementProgressBy(1);}}
			else if(update.length == 5){
				mTextLabelMessages.setText(update[2] + "%  " + update[1] + "/" + update[0]);
				mProgressBarMessages.incrementProgressBy(1);
				mProgressBarNumbers.incrementProgressBy(1);
				mTextLabelNumbers.setText(update[4] + "%  " + update[3] + "/" + count);}
			else if(update.length == 2){
				mTextLabelNumbers.setText(update[0] + "%  " + update[1] + "/" + count);}
			else if(update.length == 1){
				mProgressBarMessages.setIndeterminate(false);
				mProgressBarNumbers.setIndeterminate(false);
				if(hideInboxMessagesType.equals(MULTIPLE)){
					// In multiple mode count becomes the number of numbers with inbox messages,
					// the denominator of the numbers label, while the numbers bar's maximum is the
					// message total.
					count = inboxMessages.size();
					mTextLabelNumbers.setText("0%  0/" + count);
					mProgressBarNumbers.setMax(update[0]);
					mProgressBarNumbers.setProgress(0);}}
		}
		
		@Override
		protected void onPostExecute(final String result){
			
			// The batch is used up, so the shared selection is cleared whatever the outcome.
			selectedItems.clear();			
			removeDialog(DIALOG_HIDE_CONTACT_INBOX_MESSAGES_PROGRESS);
			
			if(result.equals("no_messages_found")){
				if(hideInboxMessagesType.equals(ONE)){
					Toast.makeText(context, "No messages found in your Inbox from this number.", Toast.LENGTH_LONG).show();}
				else{
					Toast.makeText(context, "No messages found in your Inbox from these numbers", Toast.LENGTH_LONG).show();}}
			else if(result.equals("not_moved")){
				Toast.makeText(context, R.string.inbox_messages_error, Toast.LENGTH_LONG).show();
				// A failed run deletes every file already written, so the inbox and the vault
				// never both lose a message.
				deleteMovedMessagesFromVault();}
			else{
				// messages were moved, delete them from inbox
				Toast.makeText(context, "Messages were successfully moved", Toast.LENGTH_LONG).show();
				// Only after every message is written are the originals deleted from the provider.
				deleteMovedMessagesFromInbox();}
			
			// The maps are emptied so the shared messagesNumber is clean for the next run.
			movedMessagesAddress.clear();
			messagesNumber.clear();
			inboxMessages.clear();
			sentMessages.clear();
			inboxDelete.clear();
			inboxDeleteBody.clear();
			sentDelete.clear();
			sentDeleteBody.clear();
		}
		
		// get all inbox/sent messages from contacts specified by the user
		private void getInboxMessages(){
		
			HashMap<String, String> aux = new HashMap<String, String>();
			// Reads the whole inbox and keeps rows whose address, reduced to digits, is one of the
			// selected numbers.
			Uri uri = Uri.parse("content://sms/inbox");
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			  
			String address;
			String phoneNr;
			String message;
			String date;		
			  
			if(cursor != null){
				if(cursor.moveToFirst()){	
				
					for(int i = 0; i < cursor.getCount(); i++){
						address = cursor.getString(cursor.getColumnIndexOrThrow("address")).toString();
						phoneNr = address.replaceAll("[^0-9]", "");
					  
						if(messagesNumber.containsKey(phoneNr)){
							message = cursor.getString(cursor.getColumnIndexOrThrow("body")).toString();
							date = cursor.getString(cursor.getColumnIndexOrThrow("date")).toString();
						  
							// Bodies are merged into the number's map through aux, keyed by date
							// string, so a later message with an equal date replaces the earlier
							// body for that number.
							if(inboxMessages.keySet().contains(phoneNr)){
								aux.putAll(inboxMessages.get(phoneNr));
								aux.put(date, message);										
								inboxMessages.get(phoneNr).putAll(aux);}
							else{
								aux.put(date, message);										
								inboxMessages.put(phoneNr, new HashMap<String, String>(aux));}
							  
							// The raw address is kept, not the digits, because deleting matches
							// the provider's stored value.
							inboxDelete.put(date,address);					  
							inboxDeleteBody.put(date,message);
							aux.clear();}				  
						cursor.moveToNext();}}}
			  	
			if(cursor != null){
				cursor.close();}
			  
			Uri uriSent = Uri.parse("content://sms/sent");
			// Same collection for the sent box, into the sent maps.
			Cursor cursorSent = getContentResolver().query(uriSent, null, null, null, null);		
			  
			if(cursorSent != null){
				if(cursorSent.moveToFirst()){
					
					for(int i = 0; i < cursorSent.getCount(); i++){
						address = cursorSent.getString(cursorSent.getColumnIndexOrThrow("address")).toString();
						phoneNr = address.replaceAll("[^0-9]", "");			    
						  
						if(messagesNumber.containsKey(phoneNr)){
							message = cursorSent.getString(cursorSent.getColumnIndexOrThrow("body")).toString();
							date = cursorSent.getString(cursorSent.getColumnIndexOrThrow("date")).toString();
						  
							if(sentMessages.keySet().contains(phoneNr)){
								aux.putAll(sentMessages.get(phoneNr));
								aux.put(date, message);
								sentMessages.get(phoneNr).putAll(aux);}
							else{
								aux.put(date, message);
								sentMessages.put(phoneNr, new HashMap<String, String>(aux));}
							  
							sentDelete.put(date,address);
							sentDeleteBody.put(date,message);
							aux.clear();}				  
						cursorSent.moveToNext();}}}
	
			if(cursorSent != null){
				cursorSent.close();}
				  
			}
		
		// hide all collected inbox/sent messages, publishing progress
		private String hideInboxSentMessages(){
				
			int messageCount = 0, messageHiddenCount = 0, numberHiddenCount = 0;
			int progress = 0;
			int numberProgress = 0;
			int totalHiddenCount = 0;
			// Total of both boxes, used as the divisor of the overall percent; it is non-zero here
			// because doInBackground returns early when no messages were found.
			int totalMessages = getMessagesTotalNumber();
			
			// A single-value update ends the bars' indeterminate state and sets the numbers bar's
			// maximum.
			publishProgress(totalMessages);
							
			// for all selected numbers
			Iterator<Entry<String, String>> it = messagesNumber.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
				number = pairs.getKey();
				// The per-number counters restart for each number; the overall total keeps
				// counting.
				messageCount = 0;
				messageHiddenCount = 0;
				
				if(inboxMessages.containsKey(number)){
					messageCount = messageCount + inboxMessages.get(number).size();}
				if(sentMessages.containsKey(number)){
					messageCount = messageCount + sentMessages.get(number).size();}
				
				// Percent of this number's messages done, for example 3 of 4 gives 75.
				if(messageCount == 0){progress = 0;}
				else{progress = messageHiddenCount * 100 / messageCount;}
				
				// A four-value update starts this number's bar at zero with its message count as
				// the maximum.
				publishProgress(messageCount, messageHiddenCount, progress, 0);
				
				if(inboxMessages.containsKey(number)){
					// for all messages from this conversation
					Iterator<Entry<String, String>> it1 = inboxMessages.get(number).entrySet().iterator();
					while(it1.hasNext()){
						Map.Entry<String, String> pairs1 = (Map.Entry<String, String>)it1.next();
					
						boolean result = hideMessage(pairs1.getValue(), pairs1.getKey(), number, messagesNumber.get(number), true);
						
						// The first failed write ends the run with "not_moved"; the files already
						// written are in movedMessagesAddress for rollback.
						if(!result){
							return "not_moved";}
						movedMessagesAddress.add(messageAddress);
						
						messageHiddenCount++;
						if(messageCount == 0){progress = 0;}
						else{progress = messageHiddenCount * 100 / messageCount;}
						
						if(hideInboxMessagesType.equals(MULTIPLE)){
							totalHiddenCount++;
							// Overall percent by integer division, for example 5 of 20 messages
							// gives 25.
							numberProgress = totalHiddenCount * 100 / totalMessages;
							publishProgress(messageCount, messageHiddenCount, progress, numberHiddenCount, numberProgress);}
						else{
							publishProgress(messageCount, messageHiddenCount, progress);}}}
				
				// for all messages from this conversation
				if(sentMessages.containsKey(number)){
					// Sent messages go into the same contact directory, marked by the sent tag in
					// each record.
					Iterator<Entry<String, String>> it2 = sentMessages.get(number).entrySet().iterator();
					while(it2.hasNext()){
						Map.Entry<String, String> pairs2 = (Map.Entry<String, String>)it2.next();
						
						boolean result = hideMessage(pairs2.getValue(), pairs2.getKey(), number, messagesNumber.get(number), false);
						
						if(!result){
							return "not_moved";}
						movedMessagesAddress.add(messageAddress);
						
						messageHiddenCount++;
						if(messageCount == 0){progress = 0;}
						else{progress = messageHiddenCount * 100 / messageCount;}
						
						if(hideInboxMessagesType.equals(MULTIPLE)){
							totalHiddenCount++;
							numberProgress = totalHiddenCount * 100 / totalMessages;
							publishProgress(messageCount, messageHiddenCount, progress, numberHiddenCount, numberProgress);}
						else{publishProgress(messageCount, messageHiddenCount, progress);}}}
	
				numberHiddenCount++;
				// A two-value update moves the numbers label to this number's completion.
				publishProgress(numberProgress, numberHiddenCount);}
	
			return "moved";
			}
		
		private int getMessagesTotalNumber(){
			
			// Adds up the per-number map sizes of both boxes, the same total as count before any
			// progress update.
			int cnt = 0;
			
			Iterator<Entry<String, HashMap<String, String>>> it1 = inboxMessages.entrySet().iterator();
			while(it1.hasNext()){
				Map.Entry<String, HashMap<String, String>> pairs1 = (Map.Entry<String, HashMap<String, String>>)it1.next();				
				cnt = cnt + pairs1.getValue().size();}
			
			Iterator<Entry<String, HashMap<String, String>>> it2 = sentMessages.entrySet().iterator();
			while(it2.hasNext()){
				Map.Entry<String, HashMap<String, String>> pairs2 = (Map.Entry<String, HashMap<String, String>>)it2.next();				
				cnt = cnt + pairs2.getValue().size();}
			
			return cnt;
		}
		
		private void deleteMovedMessagesFromVault(){
			
			// Deletes each file this run wrote, in the order written.
			for(int i = 0; i < movedMessagesAddress.size(); i++){
				new File(movedMessagesAddress.get(i)).delete();}
		}
		
		private void deleteMovedMessagesFromInbox(){
			
			// The base SMS URI covers both boxes, so one URI serves inbox and sent rows.
			Uri deleteUri = Uri.parse("content://sms");
			ContentResolver cr = getContentResolver();
			String date;
			
			Iterator<Map.Entry<String, String>> it1 = inboxDelete.entrySet().iterator();
			while(it1.hasNext()){
				Map.Entry<String, String> pairs = (Map.Entry<String, String>)it1.next();
				date = pairs.getKey();						
				try{				
					// Each row is matched by address and date; if that throws, the same delete is
					// tried once more and then by body and date.
					cr.delete(deleteUri, "address=? and date=?", new String[]{pairs.getValue(), date});}					
				catch(Exception e){
					try{					
						cr.delete(deleteUri, "address=? and date=?", new String[]{pairs.getValue(), date});}
					catch(Exception e1){						
						try{
							if(inboxDeleteBody.get(date) != null){							
								cr.delete(deleteUri, "body=? and date=?", new String[]{inboxDeleteBody.get(date),date});}}
						catch(Exception e2){}}}}
				
			// The sent rows are deleted with the same three-step fallback.
			Iterator<Map.Entry<String, String>> it2 = sentDelete.entrySet().iterator();
			while(it2.hasNext()){				
				Map.Entry<String, String> pairs = (Map.Entry<String, String>)it2.next();
				date = pairs.getKey();
				try{
					cr.delete(deleteUri, "address=? and date=?", new String[]{pairs.getValue(),date});}
				catch(Exception e){
					try{
						cr.delete(deleteUri, "address=? and date=?", new String[]{pairs.getValue(), date});}
					catch(Exception e2){						
						try{
							if(sentDeleteBody.get(date) != null){							
								cr.delete(deleteUri, "body=? and date=?", new String[]{sentDeleteBody.get(date),date});}}
						catch(Exception e1){}}}}
		}
	}
}
