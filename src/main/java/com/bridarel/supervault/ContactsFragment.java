/*
 * Lists the device's contacts, lets the user select some, and moves them into an encrypted folder
 * of the vault, deleting each moved contact from the contacts provider. Creating the view starts
 * LoadContacts, which queries the provider in the background, fills contactInfoList and hands each
 * row to the adapter through publishProgress. In select mode, selectContact and unselectContact
 * keep selectedContacts in step with the list. The control bar's click either asks the host
 * activity for a destination dialog or hides straight into the preferred folder. hide checks or
 * creates the folder and starts HideSelectedContacts, which loads the folder key and its existing
 * list on the UI thread, writes the encrypted files in the background and then drops the hidden
 * rows from the list and adapter.
 */
package com.bridarel.supervault;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ContactsFragment extends Fragment {
	
	/**
	 * Set in onCreate, so it holds whichever instance was created last; getInstance returns it to
	 * static callers.
	 */
	public static ContactsFragment instance;
	
	private ContactAdapter contactAdapter;
	
	/**
	 * Toggled only by enterSelectMode and exitSelectMode; onPrepareOptionsMenu reads it to pick
	 * the menu icon.
	 */
	private boolean selectMode;
	private LinearLayout mLinearLayout;
	private TextView mTextView;
	private ListView mListView;
	private TextView mTextViewNoContacts;
	
	/**
	 * Each run needs a new task object; myAsyncHide is also read inside hideSelectedContacts to
	 * advance its progress dialog, so it must be assigned before the task runs.
	 */
	private LoadContacts myAsync;
	private HideSelectedContacts myAsyncHide;
	
	/**
	 * Rows in load order, the same order the adapter receives them, so selectContact and
	 * unselectContact can index it by list position.
	 */
	private ArrayList<ContactInformation>contactInfoList=new ArrayList<ContactInformation>();
	/**
	 * Thumbnail edge in pixels for getBitmap: 60 dp rounded, e.g. density 2.0 gives (int)(120 +
	 * 0.5) = 120.
	 */
	private static int size;
	/**
	 * Static so that the static getBitmap can reach a content resolver; it is set in onCreateView,
	 * so getBitmap needs a created view first.
	 */
	private static Context context;
	private ArrayList<ContactInformation>selectedContacts=new ArrayList<ContactInformation>(); //-selected contacts for hide
	/**
	 * Filled by hideSelectedContacts with each contact actually deleted from the provider, then
	 * read by onPostExecute to remove those rows from the screen.
	 */
	private ArrayList<String>hidedContactsId=new ArrayList<String>(); //- id's of contacts hided
	/**
	 * Display entries such as "Work(3)", sorted, with "Create New Folder" always kept as the last
	 * entry; updateListFolder relies on that last position.
	 */
	private ArrayList<String>folderList=new ArrayList<String>(); //-folders in the contacts directory of the vault
	/**
	 * Contact currently being built by loadContacts; getPhoneNumber, getPhoto and
	 * getContactPhoneForAdapter work on this field rather than a parameter, so they must run after
	 * it is assigned and before the next row replaces it.
	 */
	private ContactInformation contactInfo;
	/**
	 * Vault root given to newInstance; every folder, thumbnail and list path is built by appending
	 * to it.
	 */
	private String vaultPath;
	
	/**
	 * Reset and then read in HideSelectedContacts.onPreExecute; it stays null when the key is null
	 * or the list file does not exist, and hideSelectedContacts places it ahead of the new rows.
	 */
	private byte[] contactsListData;  //-byte vector for storing contact data from the destination folder
	/**
	 * Read from the default shared preferences on each onCreateView; when true the hide button
	 * skips the folder dialog.
	 */
	private boolean moveToDefaultFolder;
	/**
	 * Folder name with the CONTACTS_FOLDER_PATH part removed, defaulting to DEFAULT_FOLDER when
	 * the preference is absent.
	 */
	private String defaultContactsFolder;
	/**
	 * Set by hide before the task starts; onPreExecute uses it to locate the folder key and
	 * clist.lst.
	 */
	private String destFolder;
	/**
	 * Loaded in onPreExecute for the destination folder and used for every detail, thumbnail and
	 * list file written during that hide.
	 */
	private byte[] encryptionKey;
	private static final String DEFAULT_FOLDER="Default";
	private static final String CONTACTS_FOLDER_PATH="/SuperVault/Contacts/";
	private static final String CONTACTS_FOLDER_IMAGE_PATH="/SuperVault/Thumbnail/Contacts/";
	
	/**
	 * Dialog id passed to the host activity's showDialog for the folder choice.
	 */
	static final private int DIALOG_MOVE_TO=15;
	
	/**
	 * Result codes of the folder check in hide; only SAFE lets the hide task start.
	 */
	private static final String NO_FILE="com.bridarel.supervault.no_file";
	private static final String NOT_SAFE="com.bridarel.supervault.not_safe";
    private static final String SAFE="com.bridarel.supervault.safe";
    
    /**
     * Markers of the serialized contact detail format: COMPONENT_TAG opens a section, KEY_TAG and
     * VALUE_TAG mark its entries, e.g. "<tag_component>note_contact_tag_sv<tag_value>text".
     */
    private static final String KEY_TAG="tag_key";
    private static final String VALUE_TAG="tag_value";
    private static final String COMPONENT_TAG="tag_component";
    
    /**
     * Substituted in getOrganization and getPostalAddress for a field that is null, empty or the
     * literal text "null".
     */
    private static final String VALUE_NOT_SET="com.contact.value.not.set";  //-as value for PostalAdress; they can be null
    
    /*
     * Preferences file name to read the default folder where to store
     */
    private static final String PREF_FILE_NAME="com.bridarel.Preferences";
    
    //-components for contact data
    private static final String ID="id_contact_tag_sv";
    /**
     * Section names written after COMPONENT_TAG in each contact's detail string, one per kind of
     * data.
     */
    private static final String NAME="name_contact_tag_sv";
    private static final String PHOTO="photo_contact_tag_sv";
    private static final String PHONE="phone_contact_tag_sv";
    private static final String EMAIL="email_contact_tag_sv";
    private static final String IM="im_contact_tag_sv";
    private static final String GROUP="group_contact_tag_sv";
    private static final String NOTE="note_contact_tag_sv";
    private static final String EVENT="event_contact_tag_sv";
    private static final String POSTAL_ADDRESS="postal address_contact_tag_sv";
    private static final String ORGANIZATION="organization_contact_tag_sv";
    
    //-tags for PostalAddress
    private static final String STREET_TAG="tag_street";
    /**
     * Field markers inside one address, written after the KEY_TAG type and the STREET_TAG street
     * by addPostalAddress.
     */
    private static final String CITY_TAG="tag_city";
    private static final String STATE_TAG="tag_state";
    private static final String ZIPCODE_TAG="tag_zipcode";
    
    //-tags for list data
    private static final String LIST_TAG_NAME="sv_n";  //-for the contact name
    /**
     * Each phone of a hidden contact adds "<sv_n>name<sv_p>number" to the folder's clist.lst data.
     */
    private static final String LIST_TAG_PHONE="sv_p"; //-for the contact phone
    
    
    /**
     * Builds the fragment with the vault root stored directly on the field rather than through an
     * arguments Bundle.
     */
    public static ContactsFragment newInstance(String vaultPath){
    	ContactsFragment f=new ContactsFragment();
    	f.vaultPath=vaultPath;
    	return f;
    }

    /**
     * setHasOptionsMenu is needed for the menu callbacks below to be called at all.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        instance=this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the video list layout; the ids found below belong to it, and the title view is
        // hidden.
        View view=inflater.inflate(R.layout.load_videos_layout, container,false);
        context=getActivity();
        
        // When this preference is false the folder dialog is used instead and
        // defaultContactsFolder stays unset.
        moveToDefaultFolder=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("defaultFileFolder", false);
        if(moveToDefaultFolder){
        	// The stored value may carry the contacts folder prefix; replace strips it, so the
        	// prefix followed by "Work" becomes "Work".
        	defaultContactsFolder=context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getString("defaultContactsFolder", DEFAULT_FOLDER);
        	if(defaultContactsFolder!=null)
        		defaultContactsFolder=defaultContactsFolder.replace(CONTACTS_FOLDER_PATH, "");
        }
        
        mLinearLayout=(LinearLayout)view.findViewById(R.id.load_videos_controls_select_mode);
        mListView=(ListView)view.findViewById(R.id.load_videos_list);
        mTextView=(TextView)view.findViewById(R.id.load_videos_title);
        mTextViewNoContacts=(TextView)view.findViewById(R.id.load_video_sdcard_no_video);
        
        mTextView.setVisibility(View.GONE);
        mTextViewNoContacts.setText("No contacts found!");
        mTextViewNoContacts.setVisibility(View.GONE);
        
        float density=context.getResources().getDisplayMetrics().density;
        // Converts 60 dp to pixels, rounding to nearest before the cast truncates.
        size=(int)(60*density+0.5f);
        
        contactAdapter=new ContactAdapter(context,false);
        mListView.setAdapter(contactAdapter);
        
        // The select-mode control bar acts as the hide button.
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if(selectedContacts.size()<1)
					Toast.makeText(context, "No contact selected to be hidden", Toast.LENGTH_SHORT).show();
				else{
					// With the dialog path, folderList is cleared and refilled from disk right
					// after the call, and it is the same object that was handed to showDialog.
					if(!moveToDefaultFolder){
						((HideFileFragmentTabs)getActivity()).showDialog(DIALOG_MOVE_TO, "Contacts",vaultPath,selectedContacts.size(),folderList);
						folderList.clear();
						getFolderList();
					}
					else
						hide(defaultContactsFolder);
				}
				
			}
		});
        
        // Started on every view creation; its onPreExecute clears contactInfoList so rows are not
        // doubled.
        myAsync = new LoadContacts();
        myAsync.execute(new Void[]{null});
        return view;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The static photosLoad flag on ContactsImageLoader is turned on while resumed and off in
    	// onStop.
    	ContactsImageLoader.photosLoad=true;
    	
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	ContactsImageLoader.photosLoad=false;
    	
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.grid_view_menu, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The toggle item's icon mirrors selectMode; invalidation of the menu is left to the
        // framework.
        if(selectMode)  menu.findItem(R.id.select_mode_item_menu).setIcon(R.drawable.icon_select_mode_on);
        else menu.findItem(R.id.select_mode_item_menu).setIcon(R.drawable.icon_select_mode_off);
        
        // The shared grid menu also has select all, unselect all and sort entries, which this list
        // does not use.
        menu.findItem(R.id.select_all_item_menu).setVisible(false);
        menu.findItem(R.id.unselect_all_item_menu).setVisible(false);
        menu.findItem(R.id.sort_by_item_menu).setVisible(false);
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result=true;
    	int id=item.getItemId();
    	// Only the select mode toggle is handled here and it always reports the item as consumed;
    	// other items go to the superclass.
    	if(id==R.id.select_mode_item_menu){
    		if(selectMode)
    			exitSelectMode();
    		else 
    			enterSelectMode();
    		return result;
    	}
    	else return super.onOptionsItemSelected(item);
    }
    
    /*
     * return the last created instance of this class
     */
    public static ContactsFragment getInstance(){
    	return instance;
    }
    
    public boolean getSelectMode(){
    	return selectMode;
    }
    
    /**
     * Clearing the selection first means entering select mode never carries over earlier choices.
     */
    public void enterSelectMode(){
    	selectedContacts.clear();
		selectMode=true;
		mLinearLayout.setVisibility(View.VISIBLE);
		contactAdapter.setSelectMode(true);
		contactAdapter.notifyDataSetChanged();
    }
    
    /**
     * Also called from HideSelectedContacts.onPostExecute, so the selection is emptied after every
     * hide attempt.
     */
    public void exitSelectMode(){
    	selectedContacts.clear();
		selectMode=false;
		mLinearLayout.setVisibility(View.GONE);
		contactAdapter.setSelectMode(false);
		contactAdapter.notifyDataSetChanged();
    }
    
    /*
     * When a contact is selected it will selected in the main data structure as well.
     * when the hide button will be pressed the contacts from selectedContacts of this
     * class will be hided
     */
    public void selectContact(int pos){
    	// Accepts only a position inside contactInfoList; the selected entry is a new
    	// ContactInformation built from the row's id, name, phone map and photo URI.
    	if(contactInfoList.size()>=pos+1)
    		selectedContacts.add(new ContactInformation(contactInfoList.get(pos).getContactId()
    				,contactInfoList.get(pos).getContactName(),contactInfoList.get(pos).getContactPhone(),contactInfoList.get(pos).getContactPhoto()));
    }
    
    public void unselectContact(int pos){
    	// Matches by contact id and removes only the first match, then returns.
    	if(contactInfoList.size()>=pos+1){
    		String id=contactInfoList.get(pos).getContactId();
    		for(int i=0;i<selectedContacts.size();i++)
    			if(selectedContacts.get(i).getContactId().equals(id)){
    				selectedContacts.remove(i);
    				return;
    			}
    	}
    }
    
    /*
     * retrieve the list with folder from the contact directory in vault
     */
    
    private void getFolderList(){
    	// Every entry of the contacts folder is listed as its name plus the count from Utils, e.g.
    	// ".../Work" with a count of 3 becomes "Work(3)".
    	String path=this.vaultPath+CONTACTS_FOLDER_PATH;
		File folders=new File(path);
		File[] folderL=folders.listFiles();
		if(folderL!=null){
			for(int i=0;i<folderL.length;i++){
				String item=folderL[i].getAbsolutePath();
				int nr=Utils.getContactsItemChNr(item);
				folderList.add(item.substring(item.lastIndexOf("/")+1)+"("+nr+")");
			}
			// Sorting happens before the create entry is appended so that it stays last; a missing
			// or unreadable directory yields only that entry.
			Collections.sort(folderList, new Utils().new SortIgnoreCase());
			folderList.add("Create New Folder");
		}
		else
			folderList.add("Create New Folder");
    }
    
    /*
     * method used to update de list containing the folder after the creations of a new one.
     * the created folder is added in list and dialog is shown again in gui
     */
    public void updateListFolder(String folder){
    	// Index size()-1 is the "Create New Folder" entry, so the new folder is inserted just
    	// before it and the dialog is shown again with the updated list.
    	folderList.add(folderList.size()-1, folder);
    	((HideFileFragmentTabs)getActivity()).showDialog(DIALOG_MOVE_TO, "Contacts",vaultPath,selectedContacts.size(), folderList);
    }
    
    //-get the phone number for the contact with specific id
    private void getPhoneNumber(String id,ContentResolver cr){
    	// Fills contactInfo's phone map under keys "0", "1", ... in cursor order; only the first
    	// row whose IS_PRIMARY is not "0" gets "P" prefixed to its type, e.g. type "2" becomes
    	// "P2".
    	boolean primary=false;
    	int key=0;
    	String[] projection=new String[]{ContactsContract.CommonDataKinds.Phone.TYPE,
    			 								ContactsContract.CommonDataKinds.Phone.NUMBER,
    			 								ContactsContract.CommonDataKinds.Phone.IS_PRIMARY};
    	String selection=ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ? ";
    	String[] args=new String[]{id};
    	Cursor cursor=cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, args, null);
    	if(cursor!=null){
    		while(cursor.moveToNext()){
    			String type=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
    			if(!primary){
    				String p=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)); //- set the primary phone
    				if(!p.equalsIgnoreCase("0")){
    					primary=true;
    					type="P"+type;
    				}
    			}
    			String number=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
    			contactInfo.addContactPhone(key+"", new ContactPhoneObject(type,number));
    			key++;
    		}
    		cursor.close();
    	}
    	
    }
    
    /*
     * get email information for the contact with specific id
     */
    private boolean getEmail(String id,ContentResolver cr, ContactInformation contact){
    	boolean result=false;
    	String[] projection=new String[]{ContactsContract.CommonDataKinds.Email.DATA,
    											ContactsContract.CommonDataKinds.Email.IS_PRIMARY};
    	String selection=ContactsContract.CommonDataKinds.Email.CONTACT_ID+" = ? ";
    	String[] args=new String[]{id};
    	Cursor cursor=cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, selection, args, null);
    	if(cursor!=null){
    		// This returns true whenever the query gives a cursor, even with no rows. Emails are
    		// stored under their IS_PRIMARY value followed by the address as the key, so that each
    		// address keeps its own.
    		result=true;
    		while(cursor.moveToNext()){
    			String type=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.IS_PRIMARY));
    			String email=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
    			contact.addContactEmail(type+email, email);
    		}
    		cursor.close();
    	}
    	return result;
    }
    
    /*
     * get the URI for a contact photo
     */
    private void getPhoto(long id,ContentResolver cr){
    	// Only the contact's URI is stored as its photo; getBitmap opens the actual image from it
    	// when a thumbnail is needed.
    	Uri contactPhotoUri= ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    	contactInfo.setContactPhoto(contactPhotoUri.toString());
    }
    
    /**
     * Returns null when the contact has no photo stream; otherwise the decoded image, scaled to
     * size by size unless the screen type is "xLarge", in which case the full-size decode is
     * returned.
     */
    public static Bitmap getBitmap(String id){
    	Bitmap b;
    	Uri contactPhotoUri= ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
    	InputStream is=ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactPhotoUri);
    	 if(is==null)
    		 return null;
    	 else{
    		 Bitmap bit=BitmapFactory.decodeStream(is);
    		 if(!Utils.getScreenType(context).equals("xLarge") && bit!=null)
    			 b = Bitmap.createScaledBitmap(bit, size, size,false);
    		 else b=bit;
    		 // The stream is closed after decoding; a failure to close is only logged.
    		 if (is != null) {
                 try {
                     is.close();
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
    		 }
    	 }
    	return b;
    }
    
    /*
     * get IM information for a contact with specific id
     */
    private boolean getIM(String id,ContentResolver cr, ContactInformation contact){
    	// Reads only the first IM row; returns true only when at least one row exists.
    	boolean result=false;
    	String[] projection=new String[]{ContactsContract.CommonDataKinds.Im.PROTOCOL,
    											ContactsContract.CommonDataKinds.Im.DATA};
    	String selection=ContactsContract.Data.CONTACT_ID+" = ? AND "+ContactsContract.Data.MIMETYPE+" = ? ";
    	String[] args=new String[]{id,ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
    	Cursor cursor=cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, args, null);
    	if(cursor!=null && cursor.moveToFirst()){
    		result=true;
    		String protocol=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
			String imAddress=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
			contact.setContactIM(protocol, imAddress);
			cursor.close();
    	}
    	return result;
    }
    
    /*
     * get company and job title for rhe contact with specific id
     */
    private boolean getOrganization(String id,ContentResolver cr, ContactInformation contact){
    	// Reads only the first organization row; missing company or title become VALUE_NOT_SET so
    	// both values are always written.
    	boolean result=false;
    	String[] projection=new String[]{ContactsContract.CommonDataKinds.Organization.COMPANY,
    			ContactsContract.CommonDataKinds.Organization.TITLE};
    	String selection=ContactsContract.Data.CONTACT_ID+" = ? AND "+ContactsContract.Data.MIMETYPE+" = ? ";
    	String[] args=new String[]{id,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
    	Cursor cursor=cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, args, null);
    	if(cursor!=null && cursor.moveToFirst()){
    		result=true;
    		String company=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
    		String jobTitle=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
    		if(company==null || company.equals("null") || company.length()==0)
    			company=VALUE_NOT_SET;
    		if(jobTitle==null || jobTitle.equals("null") || jobTitle.length()==0)
    			jobTitle=VALUE_NOT_SET;
    		contact.setContactOrganization(company, jobTitle);
    		cursor.close();
    	}
    	return result;
    }
    
    /*
     * get the note for the contact with specific id
     */
    private boolean getNote(String id,ContentResolver cr, ContactInformation contact){
    	// Reads only the first note row; the note may still be null and is written as such by
    	// addString.
    	boolean result=false;
    	String[] projection=new String[]{ContactsContract.CommonDataKinds.Note.NOTE};
    	String selection=ContactsContract.Data.CONTACT_ID+" = ? AND "+ContactsContract.Data.MIMETYPE+" = ? ";
    	String[] args=new String[]{id,ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
    	Cursor cursor=cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, args, null);
    	if(cursor!=null && cursor.moveToFirst()){
    		result=true;
    		String note=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
    		contact.setContactNote(note);
    		cursor.close();
    	}
    	return result;
    }
    
    /*
     * get the event for the contact with specific id
     */
    private boolean getEvents(String id, ContentResolver cr, ContactInformation contact){
    	// Collects every event row; the result is true whenever a cursor is returned, so the
    	// caller also checks the map size.
    	boolean result=false;
    	String[] projection=new String[]{ContactsContract.CommonDataKinds.Event.TYPE,
    										ContactsContract.CommonDataKinds.Event.START_DATE};
    	String selection=ContactsContract.Data.CONTACT_ID+" = ? AND "+ContactsContract.Data.MIMETYPE+" = ? ";
    	String[] args=new String[]{id,ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
    	Cursor cursor=cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, args, null);
    	if(cursor!=null){
    		result=true;
    		while(cursor.moveToNext()){
    			String type=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
    			String eventDate=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
    			// The date follows the type in the key, so that two events of one type both stay.
    			contact.addContactEvents(type+" "+eventDate,eventDate);
    		}
    		cursor.close();
    	}
    	return result;
    }
    
    /*
     * method used to retrieve street, city, state, postal code and type from the Postal Address data
     */
    private boolean getPostalAddress(String id, ContentResolver cr, ContactInformation contact){
    	// Collects every address row, replacing each missing field with VALUE_NOT_SET so the
    	// serialized address always has all five parts.
    	boolean result=false;
    	String[] projection=new String[]{StructuredPostal.TYPE,StructuredPostal.STREET,
    										StructuredPostal.CITY,StructuredPostal.REGION,StructuredPostal.POSTCODE};
    	String selection=StructuredPostal.CONTACT_ID+" = ? ";
    	String[] args=new String[]{id};
    	Cursor cursor=cr.query(StructuredPostal.CONTENT_URI, projection, selection, args, null);
    	if(cursor!=null){
    		result=true;
    		while(cursor.moveToNext()){
    			String type=cursor.getString(cursor.getColumnIndex(StructuredPostal.TYPE));
    			String street=cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
    			String city=cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
    			String state=cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION));
    			String postalCode=cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
    			
    			if(type==null || type.equals("null") || type.length()==0)
    				type=VALUE_NOT_SET;
    			if(street==null || street.equals("null") || street.length()==0)
    				street=VALUE_NOT_SET;
    			if(city==null || city.equals("null") || city.length()==0)
    				city=VALUE_NOT_SET;
    			if(state==null || state.equals("null") || state.length()==0)
    				state=VALUE_NOT_SET;
    			if(postalCode==null || postalCode.equals("null") || postalCode.length()==0)
    				postalCode=VALUE_NOT_SET;
    			contact.addContactPostalAddress(street, city, state, postalCode,type);
    		}
    		cursor.close();
    	}
    	return result;
    }
    
    /*
     * method used to retrieve group for the contact
     */
    private boolean getGroup(String id,ContentResolver cr, ContactInformation contact){
    	// Works in two queries: membership rows give the group ids in ascending order, then the
    	// Groups table is asked for the titles of those ids.
    	boolean result=false;
    	String[] projection1=new String[]{ContactsContract.Groups.TITLE};
    	
    	String[] projection2=new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID};
    	String selection2=ContactsContract.Data.CONTACT_ID+" = ? AND "+ContactsContract.Data.MIMETYPE+" = ? ";
    	String[] args2=new String[]{id,ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
    	Cursor grMembCursor=cr.query(ContactsContract.Data.CONTENT_URI, projection2, selection2, args2, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+" ASC");
    	if(grMembCursor!=null && grMembCursor.moveToFirst()){
    		result=true;
    		// Builds one "_id = ?" clause per membership row joined with "or", e.g. two rows with
    		// ids 3 and 7 give "_id = ? or _id = ? " with args {"3","7"}.
    		String[] args1=new String[grMembCursor.getCount()];
    		String selection1="";
    		for(int i=0;i<grMembCursor.getCount();i++){
    			selection1+="_id = ? ";
    			if(i!=grMembCursor.getCount()-1)
    			selection1+="or ";
    			args1[i]=grMembCursor.getString(grMembCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
    			// Advancing after the read lets the loop, bounded by getCount, visit each row
    			// once.
    			grMembCursor.moveToNext();
    		}
    		Cursor grCursor=cr.query(ContactsContract.Groups.CONTENT_URI, projection1, selection1, args1, null);
    		if(grCursor!=null){
    			while(grCursor.moveToNext()){
    				contact.addContactGroup(grCursor.getString(grCursor.getColumnIndex(ContactsContract.Groups.TITLE)));
    			}
    			grCursor.close();
    		}
    		else{
    			 // No cursor for the titles means nothing was added, so the group section is
    			 // skipped.
    			 result=false;
    		}
    		grMembCursor.close();
    	}
    	return result;
    }
    
    /*
     * method used to return only one number for adapter
     */
    private String getContactPhoneForAdapter(){
    	// Starts with the number of the first entry the map's iteration yields and replaces it
    	// with the first entry whose key starts with "P", stopping there; no phones gives null.
    	String phone=null;
    	for (Map.Entry<String, ContactPhoneObject> pair : contactInfo.getContactPhone().entrySet()) {
    		if(phone==null)
    			phone=pair.getValue().getPhoneNumber();
		    if(pair.getKey().startsWith("P")){
		    	phone=pair.getValue().getPhoneNumber();
		    	break;
		    }
		}
    	return phone;
    }
    
    /**
     * Public entry that hides the selected contacts into the named folder.
     */
    public void hideContactsToVault(String folderName){
    	hide(folderName);
    }
    
    private void hide(String folderName){
    	// A null name falls back to DEFAULT_FOLDER; destFolder must be set here because
    	// onPreExecute reads it.
    	destFolder=folderName==null?DEFAULT_FOLDER:folderName;
		String folderExist="";
			
		try {
			// A failed check maps to NOT_SAFE or NO_FILE, and anything other than SAFE shows the
			// not-found toast instead of starting the task.
			folderExist=verifyDirExist(destFolder);
		} catch (NoSuchAlgorithmException e) {
			folderExist=NOT_SAFE;
			e.printStackTrace();
		} catch (IOException e) {
			folderExist=NO_FILE;
			e.printStackTrace();
		}
			
		if(folderExist.equals(SAFE)){
			// A fresh task is required because an AsyncTask instance runs once; it is assigned
			// before execute so hideSelectedContacts can reach its dialog.
			myAsyncHide=new HideSelectedContacts();
			myAsyncHide.execute(destFolder);		
		}
		else{
			Toast.makeText(getActivity(), R.string.destination_folder_not_found, Toast.LENGTH_LONG).show();
		}
    }
    
    
    
    /*
	 * check if the specified directory exist in vault. if not, it will create the folders 
	 */
	private String verifyDirExist(String folder) throws NoSuchAlgorithmException, IOException{
		// An existing directory counts as SAFE; otherwise the folder is created and the code
		// returned by Utils decides whether hiding proceeds.
		String folderPath=vaultPath+CONTACTS_FOLDER_PATH+folder;
		File dir=new File(folderPath);
		if(dir.exists()){
			return SAFE;
		}
		else{
			return createNewFolder(folder)[0];
		}
	}
	
	/*
	 * called when a new folder must be created
	 */
	private String[] createNewFolder(String name) throws NoSuchAlgorithmException, IOException{
		   // Returns the creation code from Utils at index 0 and the folder name at index 1;
		   // verifyDirExist uses only index 0.
		   String folderPath=vaultPath+CONTACTS_FOLDER_PATH+name+"";
			String res=Utils.generateDirectoryKeyFile(folderPath,context,0);
			return new String[]{res,name};
			
	}
	
	/**
	 * Runs on the background thread for each selected contact in turn: write the encrypted detail
	 * file, write an encrypted thumbnail if there is a photo, append its list rows, then delete it
	 * from the provider.
	 */
	private boolean hideSelectedContacts(String folder){
    	 String destFolder=vaultPath+CONTACTS_FOLDER_PATH+folder;
    	 String destFolderImg=vaultPath+CONTACTS_FOLDER_IMAGE_PATH+folder;
    	 String listPath=vaultPath+CONTACTS_FOLDER_PATH+folder+"/"+"clist.lst";
    	 byte[] result= null;
    	 hidedContactsId.clear();
    	 boolean written=true;
    	 //-hide the contacts one by one
    	 for(int i=0;i<selectedContacts.size();i++){
    		 ContactInformation contact=new ContactInformation(selectedContacts.get(i).getContactId(),
    				 selectedContacts.get(i).getContactName(),selectedContacts.get(i).getContactPhone(),
    				 selectedContacts.get(i).getContactPhoto());
    		 String data=getAllContactDetails(contact);
    		 byte[] listData=getListData(contact);
    		 // File name is the decimal String hashCode of id followed by name, e.g. id "42" and
    		 // name "Ann" use the hash of "42Ann", which may be negative.
    		 String fileName=(contact.getContactId()+contact.getContactName()).hashCode()+"";
    		 File f=new File(destFolder,fileName);
    		 try {
    			 byte[] dataBytes=data.getBytes("UTF-8");
    			 byte[] encData=EncryptFile.encryptBytes(encryptionKey, dataBytes);
				// A failed write deletes the partial file and ends the loop, before that contact
				// is deleted from the provider, so it stays on the device; contacts done earlier
				// are still listed.
				RandomAccessFile raf=new RandomAccessFile(f,"rw");
				raf.write(encData);
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
				f.delete();
				written=false;
				break;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				f.delete();
				written=false;
				break;
			}
    		 
    		//-save the thumbnail in the thumbnails directory
    		 Bitmap bit=getBitmap(selectedContacts.get(i).getContactId());
    		 if(bit!=null){
    			 ByteArrayOutputStream baos=new ByteArrayOutputStream();
     			bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
     			byte[] imageData=baos.toByteArray();
     			try {
					EncryptFile.encrypt(encryptionKey, imageData, destFolderImg+"/"+fileName);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					(new File(destFolderImg,fileName)).delete();
				} catch (IOException e) {
					e.printStackTrace();
					(new File(destFolderImg,fileName)).delete();
				}
     			// Recycling frees the bitmap's pixel memory once it has been compressed.
     			if(bit!=null)
     				bit.recycle();
    		 }
    		 
    		 
    		//-trying to concatenate the list data
    		 if(result==null){
    			 result=new byte[listData.length];
        		 System.arraycopy(listData, 0, result, 0, listData.length);
    		 }
    		 else{
    			 byte[] aux=new byte[result.length];
    			 System.arraycopy(result, 0, aux, 0, result.length);
    			 result=new byte[aux.length+listData.length];
    			 System.arraycopy(aux, 0, result, 0, aux.length);
    			 System.arraycopy(listData, 0, result, aux.length, listData.length);
    		 }
    		 
    		 // Deletion happens only after the encrypted detail file was written, and the id is
    		 // recorded so onPostExecute can drop the row.
    		 Uri contactUri= ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(contact.getContactId()));
    		 getActivity().getContentResolver().delete(contactUri, "1 = 1",null);
    		 hidedContactsId.add(contact.getContactId());
    		 myAsyncHide.dialogProgress.incrementProgressBy(1);
    	 }
    	 // Joins the earlier list data first and then the new rows, e.g. 30 existing bytes and 20
    	 // new give 50 bytes with the new ones at offset 30.
    	 byte[] aux=(byte[])null;
    	 if(contactsListData!=null){
    		 aux=new byte[contactsListData.length];
    		 System.arraycopy(contactsListData, 0, aux, 0, contactsListData.length);
    	 }
    	 if(result!=null){
    		 if(aux==null){
        		 aux=new byte[result.length];
        		 System.arraycopy(result, 0, aux, 0, result.length);
    		 }
    		 else{
    			 byte[] sw=new byte[aux.length];
    			 System.arraycopy(aux, 0, sw, 0, aux.length);
    			 aux=new byte[sw.length+result.length];
    			 System.arraycopy(sw, 0, aux, 0, sw.length);
    			 System.arraycopy(result, 0, aux, sw.length, result.length);
    		 }
    	 }
    	 // When there is any list data the whole is encrypted and written from offset 0; a failure
    	 // here makes the method return false even if every contact was hidden.
    	 if(aux!=null){
    		 File fList=new File(listPath);
    		   try {
    			   byte[] encData=EncryptFile.encryptBytes(encryptionKey, aux);
   				RandomAccessFile raf=new RandomAccessFile(fList,"rw");
   				raf.seek(0);
   				raf.write(encData);
   				raf.close();
   			} catch (IOException e) {
   				e.printStackTrace();
   				return false;
   			} catch (NoSuchAlgorithmException e) {
   				e.printStackTrace();
   				return false;
   			}
    	 }
    	return written;
    }
    
    /**
     * Receives the full path of clist.lst and returns its decrypted bytes using the current folder
     * key.
     */
    private byte[] getContactsListData(String folder) throws NoSuchAlgorithmException, IOException{
    	byte[] data=null;
    	data=EncryptFile.noThrowPBCDecrypt(encryptionKey, folder);
    	return data;
    }
    
    /**
     * Each getter fills the contact and reports whether it found data, and a section is appended
     * only then, so a contact with no note gets no NOTE section.
     */
    private String getAllContactDetails(ContactInformation contact){
    	String id=contact.getContactId();
    	ContentResolver cr=getActivity().getContentResolver();
		String contactData="";
		
		contactData=createContactData(contact);
		if(getEmail(id,cr,contact) && contact.getContactEmail().size()>0)
			contactData+=addPairToData(contact.getContactEmail(), EMAIL);
		
		if(getIM(id,cr,contact))
			contactData+=addOnePair(contact.getContactIMProtocol(), contact.getContactIMName(), IM);
		
		if(getOrganization(id, cr, contact))
			contactData+=addOnePair(contact.getContactOrganizationCompany(), contact.getContactOrganizationJobTitle(), ORGANIZATION);
		
		if(getGroup(id, cr, contact))
			contactData+=addStringArray(contact.getContactGroup(), GROUP);
		
		if(getNote(id, cr, contact))
			contactData+=addString(contact.getContactNote(), NOTE);
		
		if(getEvents(id, cr, contact) && contact.getContactEvents().size()>0)
			contactData+=addPairToData(contact.getContactEvents(), EVENT);
		
		if(getPostalAddress(id, cr, contact) && contact.getContactPostalAddress().size()>0)
			contactData+=addPostalAddress(contact.getContactPostalAddress(), POSTAL_ADDRESS);
		
		return contactData;
    }
    
    /**
     * Writes the ID, NAME and PHOTO sections, then one PHONE section holding a type and number
     * pair per phone.
     */
    private String createContactData(ContactInformation contact){
    	String data="";
    	
    	data+="<"+COMPONENT_TAG+">"+ID+"<"+VALUE_TAG+">"+contact.getContactId();
    	data+="<"+COMPONENT_TAG+">"+NAME+"<"+VALUE_TAG+">"+contact.getContactName();
    	data+="<"+COMPONENT_TAG+">"+PHOTO+"<"+VALUE_TAG+">"+contact.getContactPhoto();
    	if(contact.getContactPhone()!=null && contact.getContactPhone().size()>0){
	    	data+="<"+COMPONENT_TAG+">"+PHONE;
    	
	    	for (Map.Entry<String, ContactPhoneObject> phone : contact.getContactPhone().entrySet()) {
	    		data+="<"+KEY_TAG+">"+phone.getValue().getPhoneType()+"<"+VALUE_TAG+">"+phone.getValue().getPhoneNumber();
	    	}
    	}
    	return data;
    }
    
    /**
     * One name and number pair per phone, so a contact with two phones appears twice in the list;
     * the bytes use the platform default charset.
     */
    private byte[] getListData(ContactInformation contact){
    	String data="";
    	String name=contact.getContactName();
    	if(contact.getContactPhone()!=null && contact.getContactPhone().size()>0){
	    	for (Map.Entry<String, ContactPhoneObject> phone : contact.getContactPhone().entrySet()) {
	    		data+="<"+LIST_TAG_NAME+">"+name;
	    		data+="<"+LIST_TAG_PHONE+">"+phone.getValue().getPhoneNumber();
	    	}
    	}
    	return data.getBytes();
    }
    
    /**
     * Entries follow the map's iteration order; the key is written before the value for each.
     */
    private String addPairToData(HashMap<String, String>contact,String compTag){
    	String data="";
    	data+="<"+COMPONENT_TAG+">"+compTag;
    	for (Map.Entry<String, String> pair : contact.entrySet()) {
    		data+="<"+KEY_TAG+">"+pair.getKey()+"<"+VALUE_TAG+">"+pair.getValue();
		}
    	
    	return data;
    }
    
    /**
     * Single-entry section, used for the IM protocol and address and for the organization company
     * and title.
     */
    private String addOnePair(String key,String value, String compTag){
    	String data="<"+COMPONENT_TAG+">"+compTag+"<"+KEY_TAG+">"+key+"<"+VALUE_TAG+">"+value;
    	return data;
    }
    
    /**
     * Writes only VALUE_TAG entries, one per group title.
     */
    private String addStringArray(ArrayList<String> value,String compTag){
    	String data="<"+COMPONENT_TAG+">"+compTag;
    	for(String val: value )
    		data+="<"+VALUE_TAG+">"+val;
    	return data;
    }
    
    private String addString(String value,String compTag){
    	String data="<"+COMPONENT_TAG+">"+compTag+"<"+VALUE_TAG+">"+value;
    	return data;
    }
    
    /**
     * Each address is keyed by its type, followed by street, city, state and postal code markers.
     */
    private String addPostalAddress(ArrayList<PostalAddress>pa,String compTag){
    	String data="<"+COMPONENT_TAG+">"+compTag;
    	for(PostalAddress address: pa){
    		data+="<"+KEY_TAG+">"+address.getType()+"<"+STREET_TAG+">"+address.getStreet();
    		data+="<"+CITY_TAG+">"+address.getCity();
    		data+="<"+STATE_TAG+">"+address.getState();
    		data+="<"+ZIPCODE_TAG+">"+address.getPostalCode();
    	}
    	return data;
    }
	
	/**
	 * onPreExecute on the UI thread shows the progress dialog and loads the key and existing list;
	 * doInBackground writes only if every check passed; onPostExecute updates the screen.
	 */
	class HideSelectedContacts extends AsyncTask<String, String, Boolean>{

		ProgressDialog dialogProgress;
		/*
		 * variables used for checking if folder can be used for hide; if not, the hiding process will be canceled
		 * SDCard - false if the destination folder data could not be read from the SD Card
		 * cancel - if the progress will be canceled
		 * sdCardState - state of sdCard if is not removed 
		 */
		private boolean SDCard;
		private boolean cancel;
		private boolean sdCardState;
		
		@Override
		protected void onPreExecute() {
			// Flags are reset on every run so an earlier failure does not block this one.
			SDCard=true;
			cancel=false;
			sdCardState=Utils.getSDCardState();
			if(sdCardState){
				int contactToHideNumber=selectedContacts.size();
				dialogProgress=new ProgressDialog(getActivity());
		    	dialogProgress.setMessage("Hiding selected contacts...");
		    	dialogProgress.setCancelable(true);
		    	dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    	dialogProgress.setMax(contactToHideNumber);
		    	dialogProgress.setProgress(0);
		    	dialogProgress.show();
		    	
		    	// The list path depends on destFolder, which hide set before starting the task.
		    	String listPath=vaultPath+CONTACTS_FOLDER_PATH+destFolder+"/"+"clist.lst";
		    	// The list read for an earlier hide must not go into this folder's list.
		    	contactsListData=null;
		    	try{
		    		// A null key skips reading the list, and the check below then cancels the
		    		// hide.
		    		encryptionKey=Utils.getDestFolderEncKeyNoThrowPBC(context,destFolder,"contacts");
		    		if(encryptionKey!=null){
		    			if(new File(listPath).exists())
			    			contactsListData=getContactsListData(listPath);
		    		}
		    	} catch (NoSuchAlgorithmException nse) {
		    		cancel=true;
		            // The caught algorithm error is passed to Utils and what it returns is thrown
		            // from onPreExecute.
		            throw Utils.catchEx(nse);
		        }catch(IOException e){
		        	cancel=true;
		        	SDCard=false;
		        }
		    	
		    	if(!SDCard){
	        		if(selectedContacts.size()==1)
	        				Toast.makeText(context, R.string.contact_cannot_be_moved, Toast.LENGTH_LONG).show();
	        		else Toast.makeText(context, R.string.contacts_cannot_be_moved, Toast.LENGTH_LONG).show();
	        	}
	        	// A key that loaded without error but is null or empty cancels the hide with a
	        	// toast about the folder.
	        	if(!cancel && SDCard && (encryptionKey==null || encryptionKey.length==0)){
	        		cancel=true;
	        		if(selectedContacts.size()==1)
	        			Toast.makeText(context, "Contact can not be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();
	        		else Toast.makeText(context, "Contacts can not be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();
	        	}
			}
			else
				Toast.makeText(getActivity(), R.string.sdcard_missing_contacts, Toast.LENGTH_LONG).show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the folder name passed by hide; any failed check returns false without
			// touching files.
			return (sdCardState && SDCard && !cancel)?hideSelectedContacts(params[0]):false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Select mode is left whatever the outcome, which also clears selectedContacts.
			exitSelectMode();
			if(result){
				// For each hidden id, the first matching row is removed from contactInfoList and
				// the adapter is told to drop it.
				for(int i=0;i<hidedContactsId.size();i++){
					for(int j=0;j<contactInfoList.size();j++){
						if(hidedContactsId.get(i).equals(contactInfoList.get(j).getContactId())){
							contactInfoList.remove(j);
							break;
						}
					}
					contactAdapter.removeContact(hidedContactsId.get(i));
				}
			}
			else if(sdCardState && SDCard && !cancel){
				if(selectedContacts.size()==1)
					Toast.makeText(context, R.string.contact_cannot_be_moved, Toast.LENGTH_LONG).show();
				else Toast.makeText(context, R.string.contacts_cannot_be_moved, Toast.LENGTH_LONG).show();
				
			}
			
			// dialogProgress is null when the card state check failed, so isShowing throws then,
			// and the catch absorbs that.
			try{
	        	 if(dialogProgress.isShowing())
	        		 dialogProgress.dismiss();
	         }catch(Exception e){}

		}
		
	}
    
    
	class LoadContacts extends AsyncTask<Void, String, Boolean>{
		
		@Override
        protected void onPreExecute() {
			// Runs on the UI thread before loading, so a reload starts from an empty list.
			contactInfoList.clear();
        }
		
		@Override
		protected Boolean doInBackground(Void... params) {
			loadContacts();
			return true;
		}
		
		@Override
        public void onProgressUpdate(String... value) {
			// The four values are id, name, chosen phone and photo URI, in the order loadContacts
			// publishes them.
			contactAdapter.addContact(value[0], value[1], value[2], value[3]);
			contactAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            
        }
        
        /**
         * Walks every contact sorted by display name, building each one in contactInfo and
         * publishing it before it is added to contactInfoList.
         */
        private void loadContacts(){
        	ContentResolver cr=context.getContentResolver();
    		Cursor  cursor=cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME+" ASC");
    		if(cursor!=null && cursor.getCount()>0){
    			while(cursor.moveToNext()){
    				contactInfo=new ContactInformation();
    				String id=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
    				String name=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    				// Contacts without a display name are listed as "Unnamed".
    				if(name==null)
    					name="Unnamed";
    				contactInfo.setContactId(id);
    				contactInfo.setContactName(name);
    				// The phone query runs only for contacts whose HAS_PHONE_NUMBER is above zero;
    				// others keep an empty phone map.
    				Integer hasPhone=Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
    				if(hasPhone>0){
    					getPhoneNumber(id,cr);
    				}
    				// The string id is parsed to an int and widened to the long that getPhoto
    				// takes.
    				getPhoto(Integer.parseInt(id),cr);
    				this.publishProgress(id,name,getContactPhoneForAdapter(),contactInfo.getContactPhoto());
    				contactInfoList.add(contactInfo);
    			}
    		}
    		if(cursor!=null)
    			cursor.close();
        }
        
	}

}
