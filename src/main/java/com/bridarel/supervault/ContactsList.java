/*
 * Shows the contacts kept encrypted in one vault folder and lets the user delete them, move them
 * to another folder or restore (unvault) them into the device's contacts. A LoadContacts task
 * fetches the folder key, decrypts each contact file in the background and feeds each one to the
 * adapter through progress updates, while also filling the contacts list that every later action
 * reads. The selection lives in selectedContacts, filled from select mode, Select all or the
 * per-row quick action. The MoveContact task consumes it for both move and unvault, as chosen by
 * the action field. After each change the folder's encrypted clist.lst index is rewritten from the
 * remaining contacts, and a logout broadcast closes the screen.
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ContactsList extends Activity{
	
	private Context context;
	/**
	 * Set in onCreate and never cleared, so getInstance returns the most recently created
	 * ContactsList.
	 */
	private static ContactsList instance;
	/**
	 * Key of the current folder, fetched in LoadContacts.onPreExecute. It is static because the
	 * static getBitmap decrypts thumbnails with it; loading, moving, unvaulting and rewriting the
	 * index all use it as the source key.
	 */
	private static byte[] encryptionKey;
	/**
	 * Thumbnail directory of the current folder, built in onCreate; getBitmap and moveContactImage
	 * resolve photo file names against it.
	 */
	private static String imagePath;
	private TextView mTextView, mTextViewNoContacts;
	private TextView existName, incorrectName;
	private ListView mListView;
	private ProgressBar mProgressBarCreateFolder;
	private ProgressDialog mProgressDialog, dialogProgress;
	private Dialog dialog;
	private LinearLayout mLinearLayout, mButtonDelete,mButtonMove,mButtonUnvault;
	private BroadcastReceiver br;
	private LoadContacts myAsyncLoad;
	/**
	 * loadContactsTerminated and sortEnabled stay false while LoadContacts runs and gate the
	 * Select all and Sort menu items; call, set through setCall, decides whether the logout
	 * receiver starts MyPhoneStateListener before finishing.
	 */
	private boolean loadContactsTerminated, sortEnabled, call;
	private DatabaseHelper mDbh;
	private ContactAdapter myContactAdapter;
	private ArrayAdapter<String> myAdapter;
	private MoveContact myAsyncMove;
	/**
	 * destinationFolder and action are written by moveContactToFolder or unvaultContacts just
	 * before MoveContact starts and are read by it in every phase; contactTag holds the id part of
	 * the last quick-action tag.
	 */
	private String vaultPath, currentFolderName, destinationFolder, contactTag, action;
	/**
	 * When true, onStop broadcasts a logout; onStart sets it back to true and the Back key clears
	 * it.
	 */
	public boolean close;
	/**
	 * One entry per loaded contact, in display order after sorting; row positions passed to
	 * selectContact and unselectContact index into it. selectedContacts holds copies, so the two
	 * lists are matched by contact id.
	 */
	private ArrayList<ContactInformation> contacts = new ArrayList<ContactInformation>();
	private ArrayList<ContactInformation> selectedContacts = new ArrayList<ContactInformation>();
	/**
	 * Backing data of the move dialog's ArrayAdapter: "name(count)" entries followed by the two
	 * fixed entries Create New Folder and Cancel.
	 */
	private ArrayList<String> folderList = new ArrayList<String>();
	private boolean inSelectMode;
	private String phoneNumber;
	/**
	 * Maps "id;name" to the full decrypted text of each contact file read while loading.
	 */
	public HashMap<String, String> contactInfo = new HashMap<String, String>();
	
	/**
	 * Values of action that tell MoveContact whether to move to destinationFolder or restore into
	 * the device contacts.
	 */
	private final static String TAG_MOVE = "move.contacts";
	private final static String TAG_UNVAULT = "restore.contacts";
	/**
	 * Status strings compared with the first element returned by createNewFolder in
	 * CreateFolder.onPostExecute; NOT_SAFE and NO_FILE are also set locally when createNewFolder
	 * throws.
	 */
	private static final String FILE_EXIST = "com.bridarel.supervault.file_exist";
	private static final String NO_FILE = "com.bridarel.supervault.no_file";
	private static final String NOT_SAFE = "com.bridarel.supervault.not_safe";
	private static final String SAFE = "com.bridarel.supervault.safe";
	private static final String CONTACTS_FOLDER_PATH = "/SuperVault/Contacts/";
	private static final String CONTACTS_FOLDER_IMAGE_PATH = "/SuperVault/Thumbnail/Contacts/";
	/**
	 * Markers placed before each name and each phone in the plain text of clist.lst, as built by
	 * getHideListNewData.
	 */
	private static final String LIST_TAG_NAME = "sv_n";
	private static final String LIST_TAG_PHONE = "sv_p";
	//DIALOGS
	private static final int DIALOG_CREATE_NEW_FOLDER = 0;
	private static final int DIALOG_DELETE_CONTACT = 1;
	private static final int DIALOG_MOVE_TO = 2;
	private static final int DIALOG_SORT_BY = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// FLAG_SECURE needs an API level above 13; it keeps the window out of screenshots and the
		// recent-apps thumbnail.
		if (Build.VERSION.SDK_INT > 13){
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.videos_list_layout);
		context = this.getBaseContext();
        instance = this;
		IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
        
        // On logout, hands the pending phone number to MyPhoneStateListener when call is set, then
        // closes this screen; the receiver is unregistered in onDestroy.
        br = new BroadcastReceiver() {
        	public void onReceive(Context context, Intent intent) {
        		if (call) {
        			Intent mIntent = new Intent(ContactsList.this, MyPhoneStateListener.class);
        			mIntent.putExtra("phoneNumber", phoneNumber);
        			ContactsList.this.startService(mIntent);
        		}
        		finish();
        	}
        };
        registerReceiver(br, mFilter);
        close = true;
        // Only the vault root path is needed from the database, so the helper is closed right
        // away.
        mDbh = new DatabaseHelper(this);
        vaultPath = mDbh.getDBVaultPath();
		mDbh.close();
        // The caller must supply the folder name as the currentContactFolder extra; without any
        // extras this line throws.
        String name = getIntent().getExtras().getString("currentContactFolder");
        currentFolderName = name;
        imagePath = vaultPath + CONTACTS_FOLDER_IMAGE_PATH + currentFolderName;
        mButtonDelete = (LinearLayout) findViewById(R.id.video_list_button_delete_select_mode);
        mButtonMove = (LinearLayout) findViewById(R.id.video_list_button_move_select_mode);
        mButtonUnvault = (LinearLayout) findViewById(R.id.video_list_button_unvault_select_mode);
        mLinearLayout = (LinearLayout) findViewById(R.id.video_list_controls_select_mode);
        mListView = (ListView)findViewById(R.id.video_list);
        mTextView = (TextView)findViewById(R.id.video_list_title);
        mTextViewNoContacts = (TextView)findViewById(R.id.video_list_no_items_text);
        
        mTextView.setText(name.toUpperCase());
        // The activity itself: ContactsImageLoader posts each photo through the rows' Activity.
        myContactAdapter = new ContactAdapter(this, true);
        mListView.setAdapter(myContactAdapter);
        // Loading starts at once; the key, the contacts list and the menu state all depend on it.
        myAsyncLoad = new LoadContacts();
        myAsyncLoad.execute(); // load contacts
        
        // The three select-mode buttons share one pattern: they act only when at least one contact
        // is selected, and otherwise show a toast.
        mButtonUnvault.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectedContacts != null)
					if (selectedContacts.size() > 0)
						unvaultContacts();
					else
						Toast.makeText(ContactsList.this, "No contacts selected to unvault",  
							    Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(ContactsList.this, "No contacts selected to unvault",  
						    Toast.LENGTH_SHORT).show();	
			}});
        
        mButtonMove.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectedContacts != null)
					if (selectedContacts.size() > 0) {
						// showDialog must come first: the first show runs onCreateDialog, which
						// creates myAdapter, so myAdapter would still be null otherwise. The
						// folder list is then refilled in place and the adapter notified.
						showDialog(DIALOG_MOVE_TO);
						folderList.clear();
						getFolderList();
						myAdapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(ContactsList.this, "No contacts selected to move",  
							    Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(ContactsList.this, "No contacts selected to move",  
						    Toast.LENGTH_SHORT).show();	
			}});
        
        mButtonDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectedContacts != null)
					if (selectedContacts.size() > 0)
						showDialog(DIALOG_DELETE_CONTACT);
					else
						Toast.makeText(ContactsList.this, "No contacts selected to delete",  
							    Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(ContactsList.this, "No contacts selected to delete",  
						    Toast.LENGTH_SHORT).show();	
			}});
    }
   
	@Override
	protected void onStart() {
		super.onStart();
		close = true;
        // Static flag read by ContactsImageLoader; it is raised while this screen is started and
        // lowered again in onStop.
        ContactsImageLoader.photosLoad = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
    }
	
    @Override
    protected void onStop() {
        super.onStop();
        ContactsImageLoader.photosLoad = false;
        // Unless close was cleared (Back does this), stopping sends the logout broadcast, which
        // the receiver registered in onCreate also answers by finishing this activity.
        if (close) {
        	Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
        	sendBroadcast(broadcastIntent);
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back clears close so that returning to the previous screen does not log out in onStop.
    	if (keyCode == KeyEvent.KEYCODE_BACK) close = false;
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.grid_view_menu, menu);
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	
    	// While the empty or corrupted message is showing there is nothing to sort or select.
    	if (mTextViewNoContacts.isShown()) {
			MenuItem mItem = menu.findItem(R.id.sort_by_item_menu);
			mItem.setEnabled(false);
			mItem = menu.findItem(R.id.select_mode_item_menu);
			mItem.setEnabled(false);
		} else {
			MenuItem	mItem = menu.findItem(R.id.sort_by_item_menu);
			mItem.setEnabled(true);
			mItem = menu.findItem(R.id.select_mode_item_menu);
			mItem.setEnabled(true);
		}
		
		// In select mode, Select all and Unselect all swap depending on whether every loaded
		// contact is selected; for example, 3 of 5 selected shows Select all.
		if (inSelectMode) {
			menu.findItem(R.id.select_mode_item_menu).setIcon(R.drawable.icon_select_mode_on);
			menu.findItem(R.id.sort_by_item_menu).setEnabled(false);
			
			if (selectedContacts.size() < contacts.size()) {
				menu.findItem(R.id.select_all_item_menu).setVisible(true);
				menu.findItem(R.id.unselect_all_item_menu).setVisible(false);
			} else {
				menu.findItem(R.id.select_all_item_menu).setVisible(false);
				menu.findItem(R.id.unselect_all_item_menu).setVisible(true);
			}
		} else {
				// Outside select mode, sorting needs at least two contacts; the two branches
				// differ only in that item.
				if (contacts.size() > 1) {
					menu.findItem(R.id.select_mode_item_menu).setIcon(R.drawable.icon_select_mode_off);
					menu.findItem(R.id.sort_by_item_menu).setEnabled(true);
					menu.findItem(R.id.select_all_item_menu).setVisible(true);
					menu.findItem(R.id.unselect_all_item_menu).setVisible(false);
				} else {
					menu.findItem(R.id.select_mode_item_menu).setIcon(R.drawable.icon_select_mode_off);
					menu.findItem(R.id.sort_by_item_menu).setEnabled(false);
					menu.findItem(R.id.select_all_item_menu).setVisible(true);
					menu.findItem(R.id.unselect_all_item_menu).setVisible(false);
				}
		}
		// These final checks override the states set above while LoadContacts is still running.
		if (!sortEnabled)
			menu.findItem(R.id.sort_by_item_menu).setEnabled(false);
		if (loadContactsTerminated)
			menu.findItem(R.id.select_all_item_menu).setEnabled(true);
		else
			menu.findItem(R.id.select_all_item_menu).setEnabled(false);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnVal = true;
        switch (item.getItemId()) {
        case R.id.sort_by_item_menu:
        	showDialog(DIALOG_SORT_BY);
            break;
        case R.id.select_mode_item_menu:
			if (!inSelectMode)
				enterSelectMode();
			else
				exitSelectMode();
            break;
        case R.id.select_all_item_menu:
			selectAllContacts();
            break;
        case R.id.unselect_all_item_menu:
			unselectAllContacts();
            break;
        default:
            returnVal = super.onOptionsItemSelected(item);
            break;
        }
        return returnVal;
    }
    
    /**
     * Reads the whole thumbnail file, decrypts it with the current folder key and decodes it. It
     * returns null when decryption gives null, when the bytes are not an image or when reading
     * fails, and it relies on imagePath and encryptionKey already being set by onCreate and
     * LoadContacts.
     */
    public static Bitmap getBitmap(String fileName) {
    	String filePath = imagePath + "/" + fileName;
		RandomAccessFile raf = null;
	    Bitmap b = null;
	    byte[] decData;
		byte[] imgData;
		try {
			raf = new RandomAccessFile(filePath, "r");
			imgData = new byte[(int)raf.length()];
			raf.read(imgData);
			raf.close();
			decData = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, imgData);
			if (decData == null) {
				b = null;
			} else { 
				b = BitmapFactory.decodeByteArray(decData, 0, decData.length);
			} 
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	    return b;
	}
     
     /**
      * Shows the select-mode button bar and starts with an empty selection, both here and in the
      * adapter.
      */
     private void enterSelectMode() {
    	 mLinearLayout.setVisibility(View.VISIBLE);
    	 inSelectMode = true;
    	 selectedContacts.clear();
			
 		myContactAdapter.setSelectMode(inSelectMode);
 		myContactAdapter.unselectAllContacts();
 		myContactAdapter.notifyDataSetChanged();
     }
     
     /**
      * Counterpart of enterSelectMode: hides the bar and drops every selection.
      */
     private void exitSelectMode() {
    	 mLinearLayout.setVisibility(View.GONE);
    	 inSelectMode = false;
    	 selectedContacts.clear();
    	 
    	 myContactAdapter.setSelectMode(inSelectMode);
    	 myContactAdapter.unselectAllContacts();
    	 myContactAdapter.notifyDataSetChanged();
     }
     
     /**
      * Replaces the selection with copies of every contact.
      */
     private void selectAllContacts() {
    	 mLinearLayout.setVisibility(View.VISIBLE);
    	 inSelectMode = true;
    	 selectedContacts.clear();
 		
 		// Copies keep selectedContacts apart from later removals from contacts; other code finds
 		// them again by id.
 		for (ContactInformation ci : contacts) {
 			selectedContacts.add(new ContactInformation(ci.getContactId(), ci.getContactName(), ci.getContactPhone(), ci.getContactPhoto()));
 		}
 		
 		myContactAdapter.setSelectMode(inSelectMode);
	    myContactAdapter.selectAllContacts();
	    myContactAdapter.notifyDataSetChanged();
     }
     
     /**
      * Clears the selection but stays in select mode.
      */
     private void unselectAllContacts() {
    	 selectedContacts.clear();
	     myContactAdapter.unselectAllContacts();
	     myContactAdapter.notifyDataSetChanged();
     }
     
     /**
      * Adds a copy of the contact at a row position. No duplicate check is made, so selecting the
      * same position twice adds two entries.
      */
     public void selectContact(int pos) {
    	 selectedContacts.add(new ContactInformation(contacts.get(pos).getContactId(),
    			 contacts.get(pos).getContactName(), contacts.get(pos).getContactPhone(), contacts.get(pos).getContactPhoto()));
     }
     
     /**
      * Removes the first selected entry whose id matches the contact at pos; positions past the
      * end of contacts are ignored.
      */
     public void unselectContact(int pos) {
    	 if (contacts.size() >= pos+1) {
	    	 String id = contacts.get(pos).getContactId();
	    	 for (int i = 0; i < selectedContacts.size(); i++) {
	    		 if (selectedContacts.get(i).getContactId().equals(id)) {
	    			 selectedContacts.remove(i);
	    			 return;
	    		 }
	    	 }
    	 }
     }
     
	public static ContactsList getInstance() { 
        return instance; 
    }
	
	/**
	 * Appends one row to the adapter and refreshes it; called on the UI thread from
	 * onProgressUpdate.
	 */
	private void addContact(String id, String name, String phone, String photo) {
		myContactAdapter.addContact(id, name, phone, photo);
		myContactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs in three phases. onPreExecute fetches the folder key on the UI thread and decides
	 * whether loading can go on; doInBackground decrypts every contact file and publishes each
	 * one; onPostExecute unlocks sorting and selection and shows the empty or corrupted message.
	 */
	private class LoadContacts extends AsyncTask <Void, String, Boolean> {
		
		/**
		 * SDCard is false when storage is unavailable or the key file could not be read; corrupted
		 * marks a null or empty key; empty stays true until one contact is decoded.
		 */
		private boolean SDCard, corrupted, empty;
		
		@Override
	    protected void onPreExecute() { 
			loadContactsTerminated = false;
			sortEnabled = false;
			corrupted = false;
			empty = true;
			SDCard = Utils.getSDCardState();
			if (SDCard) {
				mProgressDialog = ProgressDialog.show(ContactsList.this, "",
				  	      "Loading contacts...", true);
				try {
					encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(context, currentFolderName,
							"contacts");
				} catch (NoSuchAlgorithmException e) {
					// Utils.catchEx gives back an unchecked throwable that is rethrown, so a
					// missing algorithm aborts the task instead of being treated as missing
					// storage.
					throw Utils.catchEx(e);
				} catch (IOException e) {
					// An I/O failure on the key file is handled like missing storage.
					SDCard = false;
				}
				if (SDCard) {
					if (encryptionKey == null || encryptionKey.length == 0) {
						corrupted = true;
						Toast.makeText(context,
						    "Contacts can not be loaded. This folder may be corrupted",
						    Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Returns false without touching storage when there is no card or the key is bad; a
			// cancelled task reports true.
			if (SDCard && !corrupted) {
				if (!isCancelled()) {
					return loadContactsFrom(currentFolderName);
				 } else {
					 return true;
				 }
			} else {
				return false;
			}
		}
		
		@Override
		public void onProgressUpdate(String... pos) { // pos: id, name, photo, phone
				// addContact takes the phone before the photo, hence index 3 and then index 2.
				if (!isCancelled())
					addContact(pos[0], pos[1], pos[3], pos[2]);
		}

		@Override
	    protected void onPostExecute( Boolean result ){
	        // result is not inspected: an empty folder is recognised through the empty flag, which
	        // stays true when loadContactsFrom returns false or skips every file.
	        loadContactsTerminated = true;
	        sortEnabled = true;
			try {
	        	if (mProgressDialog.isShowing())
	        		mProgressDialog.dismiss();
	        } catch (Exception e) {}
			if (SDCard) {
				if (corrupted) {
					mTextViewNoContacts.setVisibility(View.VISIBLE);
					mTextViewNoContacts.setText("This folder is corrupted.");
				    mListView.setVisibility(View.GONE);
				} else if (empty) {
					mTextViewNoContacts.setVisibility(View.VISIBLE);
					mTextViewNoContacts.setText(getResources().getString(R.string.file_manager_empty_folder));
				    mListView.setVisibility(View.GONE);
				}
			} else {
				Toast.makeText(context, R.string.sdcard_missing_load_media,  
						Toast.LENGTH_LONG).show();
			}
	    }
	
		/**
		 * Lists the folder directory, skips the key file crypto.vkey and any .lst index, and
		 * decrypts every other file as one contact. Returns false when the directory cannot be
		 * listed or is empty, and true otherwise even if no file decoded. It runs on the
		 * background thread, so it adds to contacts there and passes the values to the UI through
		 * publishProgress.
		 */
		private boolean loadContactsFrom(String folder) {
			String path = vaultPath + CONTACTS_FOLDER_PATH + folder + "/";
			String[] contactsFileList = (new File(path)).list();
			
			if (contactsFileList != null) {
				if (contactsFileList.length != 0) {
				
					for (int i = 0; i < contactsFileList.length; i++) {
						if (!contactsFileList[i].equals("crypto.vkey") && !contactsFileList[i].endsWith(".lst")) {
							String[] contactFileInfo = decryptedInfoFrom(path, contactsFileList[i]);
							// A null id means the file could not be read or decrypted; it is
							// skipped and does not clear empty.
							if (contactFileInfo[0] == null)
								continue;
							
							// The phone map gets a single entry under key "0", built from fields 4
							// and 3 of the parsed data.
							HashMap<String, ContactPhoneObject> ph = new HashMap<String, ContactPhoneObject>();
							ph.put("0", new ContactPhoneObject(contactFileInfo[4], contactFileInfo[3]));
							
							contacts.add(new ContactInformation(contactFileInfo[0], contactFileInfo[1], ph, contactFileInfo[2]));
							empty = false;
							publishProgress(contactFileInfo[0], contactFileInfo[1], contactFileInfo[2], contactFileInfo[3]);		//id, name, photo, phone
						}
					}
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		
		@SuppressWarnings("resource")
		public String[] decryptedInfoFrom(String path, String file) {
			byte[] encData;
			String[] info = new String[5];
			byte[] data = null;
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(path + file, "rw");
				encData = new byte[(int)raf.length()];
				raf.read(encData);
				raf.close();
				data = EncryptFile.decryptBytes(encryptionKey, encData);
			} catch (IOException e) {
				e.printStackTrace();
				try {
					raf.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				try {
					raf.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				Utils.catchEx(e);
			}
			if (data != null) {
				String decData1 = new String(data);
				info = Utils.partialParseContactData(decData1);
				contactInfo.put(info[0] + ";" + info[1], decData1);
			}
			return info;
		}
	}
	
	/**
	 * Creates a new contacts folder off the UI thread while the dialog's progress bar is shown;
	 * the result is a status string plus the folder name.
	 */
	private class CreateFolder extends AsyncTask<String, Void, String[]> {

		@Override
	    protected void onPreExecute() {
			mProgressBarCreateFolder.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String[] doInBackground(String... params) {
			// Sized to two so that the catch branches can fill element 0 even though
			// createNewFolder did not return.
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
			if (result[0].equals(SAFE)) {
				existName.setVisibility(View.GONE);
				incorrectName.setVisibility(View.GONE);
				removeDialog(DIALOG_CREATE_NEW_FOLDER);
				// The new folder goes just ahead of the two fixed entries. With [A(3), B(1),
				// Create New Folder, Cancel] the size is 4, so it is inserted at index 2, after B,
				// with a count of 0. The move dialog is then shown again so the user can pick it.
				folderList.add(folderList.size() - 2, result[1] + "(0)");
				myAdapter.notifyDataSetChanged();
				showDialog(DIALOG_MOVE_TO);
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
				// NO FILE
				existName.setText(R.string.io_exception);
				existName.setVisibility(View.VISIBLE);
				if (incorrectName.isShown())
					incorrectName.setVisibility(View.GONE);
			}
			
		}
	}
	
	
	/**
	 * Serves both move and unvault, chosen by the action field in each phase. It works on
	 * selectedContacts, advances a horizontal progress dialog one step per finished contact, and
	 * records in moved each contact whose files were fully transferred, so that a partial failure
	 * can still update the list.
	 */
	private class MoveContact extends AsyncTask <String, String, Boolean> {
		
		private boolean SDCard, corrupted;
		/**
		 * Key of destinationFolder, fetched only for a move; each moved file is decrypted with
		 * encryptionKey and re-encrypted with this key.
		 */
		private byte[] reEncryptionKey;
		private ArrayList<ContactInformation> moved = new ArrayList<ContactInformation>();
		
		@Override
		protected void onPreExecute() {
			corrupted = false;
			SDCard = Utils.getSDCardState();
			// The bar's maximum is the number of selected contacts and each publishProgress adds
			// one; for example, 4 selected gives 4 steps.
			int contactToHideNumber = selectedContacts.size();
			dialogProgress = new ProgressDialog(ContactsList.this);
			if (action.equals(TAG_MOVE))
				dialogProgress.setMessage("Moving selected contacts...");
			else
				dialogProgress.setMessage("Restoring selected contacts...");
			dialogProgress.setCancelable(false);
			dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialogProgress.setMax(contactToHideNumber);
			dialogProgress.setProgress(0);
			dialogProgress.show();
			// Unvault writes into the device contacts and so needs no destination key.
			if (SDCard && action.equals(TAG_MOVE)) {
				try {
					reEncryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(context, destinationFolder,
							"contacts");
				} catch (NoSuchAlgorithmException e) {
					throw Utils.catchEx(e);
				} catch (IOException e) {
					SDCard = false;
				}
				if (SDCard) {
					// A null or empty destination key marks the folder as corrupted, and
					// doInBackground then returns before touching any file.
					if (reEncryptionKey == null || reEncryptionKey.length == 0) {
						corrupted = true;
						Toast.makeText(context,
						    "Files can not be moved. The destination folder may be corrupted",
						    Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			if (SDCard && !corrupted) {
				if (!isCancelled()) {
					if (action.equals(TAG_MOVE))
						return moveSelectedContacts();
					else
						return unvaultSelectedContacts();
				 } else {
					 return true;
				 }
			} else {
				return false;
			}
		}
		
		@Override
		public void onProgressUpdate(String... pos) {
			dialogProgress.incrementProgressBy(1);
		}

		@Override
	    protected void onPostExecute(Boolean result){
			// On full success the adapter drops its selected rows. On failure only the contacts
			// recorded in moved are removed, from the adapter and from selectedContacts, and the
			// rest stay selected.
			if (SDCard && !corrupted) {
				if (result) {
					selectedContacts.clear();
					myContactAdapter.removeSelectedContacts();
					exitSelectMode();
				} else {
					for (ContactInformation ci : moved)
						myContactAdapter.removeContact(ci.getContactId());
					selectedContacts.removeAll(moved);
					myContactAdapter.notifyDataSetChanged();
					if (action.equals(TAG_MOVE))
					Toast.makeText(ContactsList.this, "Contacts could not be moved. Your SD Card may be removed or mounted to a PC.",  
						    Toast.LENGTH_LONG).show();
					else
						Toast.makeText(ContactsList.this, "Contacts could not be unvaulted. Your SD Card may be removed or mounted to a PC.",  
							    Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context, R.string.sdcard_missing_load_media,  
						Toast.LENGTH_LONG).show();
			}
			try {
					if (dialogProgress.isShowing())
						dialogProgress.dismiss();
			} catch (Exception e) {}
	    }
		
		/**
		 * For each selected contact, decrypts its file with the source key, writes it re-encrypted
		 * with the destination key, moves its thumbnail and then deletes the source file. The
		 * first failed decryption, I/O error or thumbnail move stops the loop, with that contact's
		 * destination copy deleted and its source kept. Afterwards the source index is rebuilt
		 * from the contacts still here, and the moved entries are appended to the destination
		 * index.
		 */
		private boolean moveSelectedContacts() {
			boolean success = true;
			
			String sourcePath = vaultPath + CONTACTS_FOLDER_PATH + currentFolderName + "/";
			String destPath = vaultPath + CONTACTS_FOLDER_PATH + destinationFolder + "/";
			
			for (ContactInformation ci:selectedContacts) {
				String id = ci.getContactId();
				// Contact files are named by the decimal hashCode of id + name, which may start
				// with a minus sign; the name is kept unchanged in the destination, and deletion
				// and decryptedContactInfo use the same rule.
				String fileName = "" + (id + ci.getContactName()).hashCode();
				String destName = fileName;
				RandomAccessFile rafs = null, rafd = null;
				try {
					rafs = new RandomAccessFile(sourcePath + fileName, "rw");
					rafd = new RandomAccessFile(destPath + destName, "rw");
					byte[] decData;
					byte[] encData = new byte[(int)rafs.length()];
					byte[] reEncData;
					rafs.read(encData);
					rafs.close();
					decData = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, encData);
					// For an undecryptable source, the destination file that opening in rw mode
					// already created is removed and the move stops.
					if (decData == null) {
						rafd.close();
						(new File(destPath + destName)).delete();
						success = false;
						break;
					} else { 
						reEncData = EncryptFile.encryptBytes(reEncryptionKey, decData);
						rafd.write(reEncData);
						rafd.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						rafs.close();
						rafd.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					(new File(destPath + destName)).delete();
					success = false;
					break;
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					try {
						rafs.close();
						rafd.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					(new File(destPath + destName)).delete();
					Utils.catchEx(e);
				}
				// Runs after the contact file was copied; if the thumbnail cannot be moved, the
				// copied contact file is deleted again, so the contact remains only in the source
				// folder.
				success = moveContactImage(fileName, destinationFolder);
				if (!success) {
					(new File(destPath + destName)).delete();
					break;
				}
				(new File(sourcePath + fileName)).delete();
				moved.add(ci);
				// Removes the first contact with the same id from contacts, which then feeds the
				// rewritten source index.
				for (int i = 0; i < contacts.size(); i++) {
					if (contacts.get(i).getContactId().equals(ci.getContactId())) {
						contacts.remove(i);
						break;
					}
				}
				publishProgress();
			}
			// A folder with no contacts left gets a zero-length index instead of an encrypted
			// empty string.
			if (contacts.size() > 0) {
				byte[] listNewData = getHideListNewData(contacts);
				resetHideList(listNewData);
			} else {
				emptyList();
			}
			if (moved.size() > 0)
				insertContactToDestList();
			return success;
		}
		
		/**
		 * Copies one thumbnail to the destination thumbnail folder, re-encrypting it with the
		 * destination key, and deletes the source on success. A contact without a thumbnail file
		 * counts as success. Returns false when the thumbnail cannot be decrypted or on an I/O
		 * failure, deleting the partial destination in the I/O case.
		 */
		private boolean moveContactImage(String fileName, String destFolder) {
			RandomAccessFile rafs = null, rafd = null;
			boolean success = true;
			
			String img = imagePath + "/" + fileName;
			String destImg = vaultPath + CONTACTS_FOLDER_IMAGE_PATH + destFolder + "/" + fileName;
			
			if (!(new File(img)).exists()) return true;
			// A folder made by Create New Folder has no thumbnail folder yet.
			(new File(destImg)).getParentFile().mkdirs();
			
			try {
				rafs = new RandomAccessFile(img, "rw");
				rafd = new RandomAccessFile(destImg, "rw");
				byte[] decData;
				byte[] encData = new byte[(int)rafs.length()];
				byte[] reEncData;
				rafs.read(encData);
				rafs.close();
				decData = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, encData);
				if (decData == null) {
					return false;
				} else { 
					reEncData = EncryptFile.encryptBytes(reEncryptionKey, decData);
					rafd.write(reEncData);
					rafd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					rafs.close();
					if (rafd != null)
						rafd.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				(new File(destImg)).delete();
				success = false;
				return success;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				(new File(destImg)).delete();
				try {
					rafs.close();
					rafd.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				(new File(destImg)).delete();
				Utils.catchEx(e);
			}
			(new File(img)).delete();
			return success;
		}
		
		/**
		 * Appends the index lines of the contacts in moved to destinationFolder's clist.lst. The
		 * current content is decrypted with the destination key, the new plain text is added at
		 * the end, and the whole is re-encrypted and written from offset 0. A missing, empty or
		 * undecryptable index is replaced by the moved entries alone.
		 */
		private void insertContactToDestList() {
			String listPath = vaultPath + CONTACTS_FOLDER_PATH + destinationFolder + "/clist.lst";
			byte[] encData, encryptedData;
			byte[] movedContactsData = getHideListNewData(moved);
			byte[] data = null;
			RandomAccessFile raf;
			try {
				raf = new RandomAccessFile(listPath, "rw");
				long ln = raf.length();
				if (ln > 0) {
					encryptedData = new byte[(int)ln];
					raf.read(encryptedData);
					data = EncryptFile.noThrowPBCDecryptBytes(reEncryptionKey, encryptedData);
				}
				byte[] aux;
				if (data != null) {
					// For example, 40 existing plain bytes plus 20 new ones give a 60-byte buffer,
					// with the old data first.
					aux = new byte[data.length + movedContactsData.length];
					System.arraycopy(data, 0, aux, 0, data.length);
					System.arraycopy(movedContactsData, 0, aux, data.length, movedContactsData.length);
				} else {
					aux = new byte[movedContactsData.length];
					System.arraycopy(movedContactsData, 0, aux, 0, movedContactsData.length);
				}	
				encData = EncryptFile.encryptBytes(reEncryptionKey, aux);
				raf.seek(0);
				raf.write(encData);
				raf.close();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				Utils.catchEx(e);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * For each selected contact, re-reads and fully decrypts its file, parses it with
		 * Utils.parseContactInfo and inserts it through the content resolver. Only after a
		 * successful insert are its file and thumbnail deleted and the entry dropped from
		 * contacts. The first failed insert returns false at once, leaving the index file
		 * unchanged; this path never adds to moved.
		 */
		private boolean unvaultSelectedContacts() {
			boolean success = true;
			
			String sourcePath = vaultPath + CONTACTS_FOLDER_PATH + currentFolderName + "/";
			String sourceImgPath = vaultPath + CONTACTS_FOLDER_IMAGE_PATH + currentFolderName + "/";
			ContactInformation contact;
			String fileName;
			for (ContactInformation ci:selectedContacts) {
				String id = ci.getContactId();
				fileName = "" + (id + ci.getContactName()).hashCode();
				String contactInfo = decryptedContactInfo(ci.getContactId(), ci.getContactName());
				contact = Utils.parseContactInfo(contactInfo);
				success = Utils.insertContact(contact, getContentResolver());
				if (!success)
					return false;
				(new File(sourcePath + fileName)).delete();
				(new File(sourceImgPath + fileName)).delete();
				for (int i = 0; i < contacts.size(); i++) {
					if (contacts.get(i).getContactId().equals(ci.getContactId())) {
						contacts.remove(i);
						break;
					}
				}
				publishProgress();
			}
			if (contacts.size() > 0) {
				byte[] listNewData = getHideListNewData(contacts);
				resetHideList(listNewData);
			} else {
				emptyList();
			}
			return true;
		}
	}
	
	/**
	 * Appends to folderList one "name(count)" entry per entry of the contacts root, except the
	 * current folder, with the count from Utils.getContactsItemChNr. It then sorts them ignoring
	 * case and adds the two fixed entries last. Callers clear folderList first, so the list is
	 * rebuilt on each call.
	 */
	private void getFolderList() {	
		String path = vaultPath + CONTACTS_FOLDER_PATH;
		File folders = new File(path);
		File[] folderL = folders.listFiles();
			
		if (folderL != null) {
			for(int i = 0; i < folderL.length; i++) {
				String item = folderL[i].getAbsolutePath();
				int nr = Utils.getContactsItemChNr(item);
				
				// For example, with current folder "Family" a directory named family is skipped,
				// while one named Work with 5 items becomes "Work(5)".
				if (!item.substring(item.lastIndexOf("/") + 1).equalsIgnoreCase(currentFolderName))
					folderList.add(item.substring(item.lastIndexOf("/") + 1) 
							+ "(" + nr + ")");
			}
		}
		Collections.sort(folderList, (new Utils()).new SortIgnoreCase());
		
		folderList.add("Create New Folder");
		folderList.add("Cancel");
	}
	

	/**
	 * Records the target and the action that MoveContact reads, then starts it; doInBackground
	 * does not use the passed folder argument.
	 */
	private void moveContactToFolder(String folder) {
		destinationFolder = folder;
		action = TAG_MOVE;
		
		myAsyncMove = new MoveContact();
		myAsyncMove.execute(folder);
	}
	
	/**
	 * Starts MoveContact in restore mode; destinationFolder is not consulted on this path.
	 */
	private void unvaultContacts() {
		action = TAG_UNVAULT;
		
		myAsyncMove = new MoveContact();
		myAsyncMove.execute();
	}
	
	/**
	 * Builds the plain text of a clist.lst index: for every phone of every contact it appends the
	 * name tag, the name, the phone tag and the number. A contact with two numbers appears twice
	 * and one with none not at all; for example, Ann with 555 gives "<sv_n>Ann<sv_p>555". The text
	 * is encoded with the platform default charset.
	 */
	private byte[] getHideListNewData(ArrayList<ContactInformation> info) {
		String data = "";
		String name;
		ContactInformation contact;
		for (int i = 0; i < info.size(); i++) {
			contact = info.get(i);
			name = contact.getContactName();
			if (contact.getContactPhone() != null && contact.getContactPhone().size() > 0)
				for (Map.Entry<String, ContactPhoneObject> phone : contact.getContactPhone().entrySet()) {
					data += "<" + LIST_TAG_NAME + ">" + name;
					data += "<" + LIST_TAG_PHONE + ">" + phone.getValue().getPhoneNumber();
				}
		}
		return data.getBytes();
	}
	
	/**
	 * Overwrites the current folder's index with data encrypted by the folder key; setLength trims
	 * whatever remained from a longer previous version. A null argument leaves the file as it was.
	 */
	private void resetHideList(byte[] data) {
		String listPath = vaultPath + CONTACTS_FOLDER_PATH + currentFolderName + "/clist.lst";
		byte[] encData;
		File fList;
		RandomAccessFile raf;
		if (data != null) {
	    	long ln;
	    	fList = new File(listPath);
	    	try {
				encData = EncryptFile.encryptBytes(encryptionKey, data);
				ln = encData.length;
				raf = new RandomAccessFile(fList, "rw");
				raf.seek(0);
				raf.write(encData);
				raf.setLength(ln);
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				Utils.catchEx(e);
			}
		}
	}
	
	/**
	 * Truncates the current folder's index to zero bytes, creating the file if it is absent.
	 */
	private void emptyList() {
		String listPath = vaultPath + CONTACTS_FOLDER_PATH + currentFolderName + "/clist.lst";
		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(listPath, "rw");
			raf.setLength(0);
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("resource")
	private String decryptedContactInfo(String id, String name) {
		String path = vaultPath + CONTACTS_FOLDER_PATH + currentFolderName + "/";
		String file = "" + (id + name).hashCode();
		byte[] encData;
		byte[] data = null;
		String decData1 = "";
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(path + file, "rw");
			encData = new byte[(int)raf.length()];
			raf.read(encData);
			raf.close();
			data = EncryptFile.decryptBytes(encryptionKey, encData);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				raf.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			try {
				raf.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			Utils.catchEx(e);
		}
		if (data != null)
			decData1 = new String(data);
		return decData1;
	}
	
	/**
	 * Shows a pop-up with Unvault, Move To and Delete for one row. The tag must contain ';', and
	 * the part before it is the contact id. Each action puts a copy of that contact into the
	 * now-cleared selection and marks it in the adapter, then starts the same flow the select-mode
	 * buttons use.
	 */
	public void setFileQuickAction(View vw, String tag) {
		contactTag = tag.substring(0, tag.indexOf(";"));
		selectedContacts.clear();
		
		ActionItem moveAction = new ActionItem();
		moveAction.setTitle("Move To");
        moveAction.setIcon(getResources().getDrawable(R.drawable.ic_move_file));
        ActionItem unvaultAction = new ActionItem();
        unvaultAction.setTitle("Unvault");
        unvaultAction.setIcon(getResources().getDrawable(R.drawable.ic_unvault_file));
        ActionItem deleteAction = new ActionItem();
        deleteAction.setTitle("Delete");
        deleteAction.setIcon(getResources().getDrawable(R.drawable.ic_delete_file));
        
        final QuickAction mQuickAction = new QuickAction(vw);
        moveAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < contacts.size(); i++) {
					if (contacts.get(i).getContactId().equalsIgnoreCase(contactTag)) {
						selectedContacts.add(new ContactInformation(contacts.get(i).getContactId(), 
								contacts.get(i).getContactName(), contacts.get(i).getContactPhone(), contacts.get(i).getContactPhoto()));
						myContactAdapter.selectContact(contactTag);
						break;
					}
				}
			
				// As with the Move button, showDialog comes before the refill so that myAdapter
				// exists.
				showDialog(DIALOG_MOVE_TO);
				mQuickAction.dismiss();
				folderList.clear();
				getFolderList();
				myAdapter.notifyDataSetChanged();
			}
		});
        unvaultAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < contacts.size(); i++) {
					if (contacts.get(i).getContactId().equalsIgnoreCase(contactTag)) {
						selectedContacts.add(new ContactInformation(contacts.get(i).getContactId(), 
								contacts.get(i).getContactName(), contacts.get(i).getContactPhone(), contacts.get(i).getContactPhoto()));
						myContactAdapter.selectContact(contactTag);
						break;
					}
				}
				unvaultContacts();
				mQuickAction.dismiss();
			}
		});     
        deleteAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < contacts.size(); i++) {
					if (contacts.get(i).getContactId().equalsIgnoreCase(contactTag)) {
						selectedContacts.add(new ContactInformation(contacts.get(i).getContactId(), 
								contacts.get(i).getContactName(), contacts.get(i).getContactPhone(), contacts.get(i).getContactPhoto()));
						myContactAdapter.selectContact(contactTag);
						break;
					}
				}
				showDialog(DIALOG_DELETE_CONTACT);
				mQuickAction.dismiss();
			}
		});

        mQuickAction.addActionItem(unvaultAction);
        mQuickAction.addActionItem(moveAction);
        mQuickAction.addActionItem(deleteAction);
        mQuickAction.setAnimStyle(4); 
        
        mQuickAction.show();
	}
    
	/**
	 * Builds the four managed dialogs. The create-folder, delete and sort dialogs remove
	 * themselves when closed, so they are rebuilt with fresh text on each show. The move dialog is
	 * not removed, so later showDialog calls reuse it together with its adapter and title.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert;
		
		switch(id) {
		case DIALOG_CREATE_NEW_FOLDER:
			dialog = new Dialog(ContactsList.this);
			dialog.setTitle("Create New Folder");
			dialog.setContentView(R.layout.dialog_create_new_folder);
			final Button btnCreateFolderOk = (Button) dialog.findViewById(R.id.button_create_new_folder);
			final Button btnCreateFolderCancel = (Button) dialog.findViewById(R.id.button_cancel_create_new_folder);
			existName = (TextView) dialog.findViewById(R.id.folder_name_exist_message);
			incorrectName = (TextView) dialog.findViewById(R.id.incorrect_folder_name_message);
			final EditText folderNameField = (EditText) dialog.findViewById(R.id.create_new_folder_field);
			mProgressBarCreateFolder = (ProgressBar) dialog.findViewById(R.id.create_folder_progress_bar);
			
			existName.setVisibility(View.GONE);
			incorrectName.setVisibility(View.GONE);
			folderNameField.setText("");
			btnCreateFolderOk.setText("Create");
			btnCreateFolderOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The name must pass Utils.validateName and must not be Contacts or Cancel,
					// ignoring case; the move list's handler treats an entry named Cancel as the
					// cancel choice.
					Boolean correctName = Utils.validateName(folderNameField.getText().toString());
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(folderNameField.getWindowToken(), 0);
					if (correctName) {
						String foldName = folderNameField.getText().toString();
						if (!folderNameField.getText().toString().equalsIgnoreCase("Contacts") 
								&& !folderNameField.getText().toString().equalsIgnoreCase("Cancel"))
							new CreateFolder().execute(foldName);
						else
							Toast.makeText(ContactsList.this, "\"Contacts\" and \"Cancel\" names\n are reserved",  
								    Toast.LENGTH_SHORT).show();					
					} else {
						incorrectName.setVisibility(View.VISIBLE);
						if (existName.isShown())
							existName.setVisibility(View.GONE);
					}	
				}});
			btnCreateFolderCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					existName.setVisibility(View.GONE);
					incorrectName.setVisibility(View.GONE);
					folderNameField.setText("");
					removeDialog(DIALOG_CREATE_NEW_FOLDER);
				}});
			break;	
		case DIALOG_DELETE_CONTACT:
			dialog = new Dialog(ContactsList.this);
			dialog.setTitle("Delete File");
			dialog.setContentView(R.layout.dialog_delete_folder);
			dialog.setCancelable(false);
			Button btnDeleteFileYes = (Button) dialog.findViewById(R.id.button_delete_folder);
			Button btnDeleteFileNo = (Button) dialog.findViewById(R.id.button_no_delete_folder);
			TextView deleteMessage = (TextView) dialog.findViewById(R.id.delete_dialog_message);
			
			// The message is picked when the dialog is built: plural for two or more selected,
			// singular for one, and a generic label for none.
			if (selectedContacts.size() > 0) {
				if (selectedContacts.size() > 1)
					deleteMessage.setText(R.string.delete_selected_contacts_label);
				else
					deleteMessage.setText(R.string.delete_selected_contact_label);
			} else {
				deleteMessage.setText(R.string.delete_file_label);
			}
			
		    btnDeleteFileYes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// the selection is cleared by the deletion, so count it first
					int deletedCount = selectedContacts.size();
					deleteSetecltedContacts();
					if (inSelectMode)
						exitSelectMode();
					removeDialog(DIALOG_DELETE_CONTACT);
					if (deletedCount > 1)
						Toast.makeText(ContactsList.this, "Contacts were deleted",  
							    Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(ContactsList.this, "Contact was deleted",  
							    Toast.LENGTH_SHORT).show();
				}});
		    
		    btnDeleteFileNo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining drops the selection but leaves select mode as it was.
					selectedContacts.clear();
					myContactAdapter.unselectAllContacts();
					removeDialog(DIALOG_DELETE_CONTACT);
				}});
		    break;
		case DIALOG_MOVE_TO:
			myAdapter = new ArrayAdapter<String>(this, R.layout.list_item_move, folderList);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setAdapter(myAdapter, new DialogInterface.OnClickListener() {
				    	   public void onClick(DialogInterface dialog, int item) {
				    		   // Entries carry a "(count)" suffix that is cut off before matching,
				    		   // so "Work(5)" becomes "Work"; the fixed entries have none.
				    		   String selectedFolder = myAdapter.getItem(item).toString();
				    		   if (selectedFolder.contains("("))
				    			   selectedFolder = selectedFolder.substring(0, selectedFolder.indexOf("("));
				    		   
				    		   if (selectedFolder.equalsIgnoreCase("Create New Folder"))
				    			   showDialog(DIALOG_CREATE_NEW_FOLDER);
				    		   else { if (selectedFolder.equalsIgnoreCase("Cancel")) {
				    			   		   selectedContacts.clear();
				    					   myContactAdapter.unselectAllContacts(); 
				    				  } else
				    					   moveContactToFolder(selectedFolder);
				    		   }
					   }});
			builder.setCancelable(false);
			if (selectedContacts.size() < 2)
				builder.setTitle("Move to");
			else
				builder.setTitle("Move selected contacts to");
			
			
			myAdapter.notifyDataSetChanged();
			
			alert = builder.create();
			dialog = alert;
			break;
		case DIALOG_SORT_BY:
			dialog = new Dialog(this);
			dialog.setTitle("Sort by");
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dialog_sort_by);
			final Button btnSortFolderOk = (Button) dialog.findViewById(R.id.button_sort_folders);
			final Button btnSortFolderCancel = (Button) dialog.findViewById(R.id.button_cancel_sort_folders);
			final RadioButton radio_ascending = (RadioButton) dialog.findViewById(R.id.radio_ascending);
			final RadioButton radio_date = (RadioButton) dialog.findViewById(R.id.radio_date);
			final RadioButton radio_size = (RadioButton) dialog.findViewById(R.id.radio_size);
			// Only name sorting is offered: the ascending radio button picks asc, and anything
			// else picks desc.
			radio_date.setVisibility(View.GONE);
			radio_size.setVisibility(View.GONE);
			
			btnSortFolderOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (radio_ascending.isChecked())
						sortAscDescByName("asc");
					else
						sortAscDescByName("desc");
					removeDialog(DIALOG_SORT_BY);
				}
			});
			
			btnSortFolderCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_SORT_BY);
				}
			});
			break;
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * Passes the new folder's path under the contacts root to Utils.generateDirectoryKeyFile and
	 * pairs its status string with the name for CreateFolder.onPostExecute.
	 */
	private String[] createNewFolder(String name) throws NoSuchAlgorithmException, IOException {
		String folderPath = vaultPath;
		folderPath += CONTACTS_FOLDER_PATH + name;
		String res = Utils.generateDirectoryKeyFile(folderPath, context, 0);
		return new String[]{res, name};
	}
	
	/**
	 * Deletes the contact file of each selected contact, found by the id + name hashCode rule.
	 * Only when that delete succeeds is the contact removed from the adapter and from contacts and
	 * its thumbnail deleted. It then clears the selection, shows the empty message if nothing is
	 * left, leaves select mode and rewrites or empties the folder index.
	 */
	private void deleteSetecltedContacts() {
		String fileName, filePath, folderPath, fileImgPath, folderImgPath;
		String id;
		folderPath = vaultPath + CONTACTS_FOLDER_PATH + currentFolderName + "/";
		folderImgPath = vaultPath + CONTACTS_FOLDER_IMAGE_PATH + currentFolderName + "/";
		
		for (int i = 0; i < selectedContacts.size(); i++) {
			id = selectedContacts.get(i).getContactId();
			fileName = id + selectedContacts.get(i).getContactName();
			fileName = "" + fileName.hashCode();
			filePath = folderPath + fileName;
			fileImgPath = folderImgPath + fileName;
			
			// A failed delete leaves the contact listed and in the rewritten index.
			boolean deleted = (new File(filePath)).delete();
			if (deleted) {
				for (int index = 0; index < contacts.size(); index++) {
					myContactAdapter.removeContact(id);
					if (contacts.get(index).getContactId().equalsIgnoreCase(id)) {	
						contacts.remove(index);
						break;
					}
				}
				(new File(fileImgPath)).delete();
			}
		}
		
		selectedContacts.clear();
		
		if (contacts.size() < 1) {
			mTextViewNoContacts.setVisibility(View.VISIBLE);
			mTextViewNoContacts.setText("This folder is empty");
		    mListView.setVisibility(View.GONE);
		}
		
		exitSelectMode();
		
		if (contacts.size() > 0) {
			byte[] listNewData = getHideListNewData(contacts);
			resetHideList(listNewData);
		} else {
			emptyList();
		}
	}
	
	/**
	 * Sorts contacts by lower-cased name and gives the new order to the adapter. Names are sorted
	 * on their own and mapped back with indexOf on a parallel list. For example, bob, Ann, bob
	 * sort to ann, bob, bob, which picks contacts 1, 0 and then 2.
	 */
	private void sortAscDescByName(String mode) {
		ArrayList<String> sortName = new ArrayList<String>();
		ArrayList<String> name = new ArrayList<String>();
		ArrayList<ContactInformation> temp = new ArrayList<ContactInformation>();
		
		for (int i = 0; i < contacts.size(); i++) {
			sortName.add(contacts.get(i).getContactName().toLowerCase());
			name.add(contacts.get(i).getContactName().toLowerCase());
		}
		Collections.sort(sortName);
		// Any mode other than desc gives ascending order.
		if (mode.equalsIgnoreCase("desc"))
			Collections.reverse(sortName);

		int index;
		for (int i = 0; i < sortName.size(); i++) {
			index = name.indexOf(sortName.get(i));
			// mark as used so contacts with equal names are each taken once
			name.set(index, null);
			temp.add(contacts.get(index));
		}
		
		contacts.clear();
		for (int i = 0; i < temp.size(); i++)
			contacts.add(temp.get(i));
		temp.clear();
		
		myContactAdapter.replaceData(contacts);
		myContactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Called from outside this class; the logout receiver reads it together with phoneNumber.
	 */
	public void setCall(boolean call) {
		this.call = call;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
