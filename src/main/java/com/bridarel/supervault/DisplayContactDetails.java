package com.bridarel.supervault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows one contact's details in a list. Leaving this screen by any route other than the back key
 * broadcasts a logout to the app.
 */
public class DisplayContactDetails extends Activity {
	public static final String TAG = "DisplayContacts";
	
	private Context context;
	private ListView mListView;
	private LoadContacts myAsync;
	private ContentResolver cr;
	private ContactDetailsAdapter contDetAdapter;
	private ProgressDialog mProgressDialog;
	private ImageView mImageView;
	private TextView mTextView;
	private String cId;
	private ContactInformation contactInfo;
	private BroadcastReceiver br;
	private boolean close;
	private Bitmap contactImg;

	// Listview item type
	private static final int PHONE = 0;
	private static final int EMAIL = 1;
	private static final int IM = 2;
	private static final int POSTAL_ADDRESS = 3;
	private static final int GROUP = 4;
	private static final int ORGANIZATION = 5;
    private static final int EVENT = 6;
	private static final int NOTE = 7;
	private static final int NO_OTHER_DETAILS = 8;
	/**
	 * Stored in place of a company, job title or postal field that is null, empty or the literal
	 * text "null". The adapter can then tell an unset field from a real value.
	 */
	private static final String VALUE_NOT_SET = "com.contact.value.not.set"; 

	/**
	 * FLAG_SECURE needs API 14 or later. The check skips it on older devices.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT > 13) {
			// Blocks screenshots and hides the window contents in the recent-apps view.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.contact_details_list_layout);

		// The base context is used for the adapter and toasts. The progress dialog needs the
		// activity itself, so it is passed separately there.
		context = getBaseContext();
		cr = getContentResolver();
		
        // This activity both sends and receives the logout action. Its own onPause broadcast
        // therefore also finishes it, along with any other screen listening for the same action.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
        br = new BroadcastReceiver()  {
            @Override
            public void onReceive(Context context, Intent intent) {
                DisplayContactDetails.this.finish();
            }
        };
        // Registered here and unregistered in onDestroy. Both calls must stay paired, or the
        // receiver leaks or the unregister throws.
        registerReceiver(br, intentFilter);

        // The extras are assumed to be present. A missing contactId is handled later in
        // onPreExecute, but a missing extras bundle is not.
        Bundle extras = getIntent().getExtras();
        
		this.cId = extras.getString("contactId");
		this.contactInfo = new ContactInformation();
		this.contactInfo.setContactId(cId);
		this.contactInfo.setContactName(extras.getString("contactName"));
		this.contactInfo.setContactPhoto(extras.getString("contactPhoto"));
		// The image arrives as a Parcelable Bitmap extra. When it is null, onPreExecute shows the
		// placeholder icon.
		this.contactImg = (Bitmap) extras.get("contactImage");
		
		mImageView = (ImageView) findViewById(R.id.contact_details_list_photo);
		mListView = (ListView) findViewById(R.id.contact_details_list_listview);
		mTextView = (TextView) findViewById(R.id.contact_details_list_name);
		contDetAdapter = new ContactDetailsAdapter(context, false);
		mListView.setAdapter(contDetAdapter);
		mListView.setSelector(R.drawable.transparent_selector);
		
		myAsync = new LoadContacts();
		myAsync.execute(new Void[] { null });
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Re-armed on every resume, so a back press that did not end the activity stops
		// suppressing the logout later.
		close = true;
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        // Only the back key clears close. Home, switching apps or another activity on top all
        // broadcast the logout.
        if ( close ) {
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// onKeyDown runs before the onPause that back triggers. Clearing the flag here lets the
		// user return to the previous screen without being logged out.
		if ( keyCode == KeyEvent.KEYCODE_BACK) {
			close = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/******
	 * The following "get" methods provide and interface to query the contact
	 * ContentProvider for the specific details. These details are all added to
	 * the ContactInformation object.
	 ******/

	/**
	 * This method extracts the Contact's phone numbers, and adds them to the
	 * ContactInformation object. If the query returns a cursor, the return
	 * value is true, otherwise it's false.
	 * 
	 * @param id
	 * @param cr
	 * @return boolean
	 */
	private boolean getPhoneNumber(String id, ContentResolver cr) {
		Cursor phCursor;
		String[] projection;
		String selection;
		String[] args;
		String type;
		String phoneNumber;
		boolean haveSetFavoritePhone = false;

		projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.Data.IS_PRIMARY };

		selection = ContactsContract.Data.CONTACT_ID + " = ? ";
		args = new String[] { id };

		phCursor = cr
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projection, selection, args, null);

		ContactPhoneObject cpo;

		// Each phone is stored under its row position as a string key: "0", "1", "2" and so on.
		int key = 0;
		if (phCursor != null) {
			while (phCursor.moveToNext()) {
				type = phCursor
						.getString(phCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				// Only the first primary number is marked. Its type gets a "P" prefix, so type "2"
				// becomes "P2", and any later primary rows keep their plain type.
				if ( !haveSetFavoritePhone ) {
					String isPrimary = phCursor.getString(phCursor
							.getColumnIndex("is_primary"));
					if (!isPrimary.equalsIgnoreCase("0")) {
						type = "P"+type;
						haveSetFavoritePhone = true;
					}
				}
				phoneNumber = phCursor
						.getString(phCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				cpo = new ContactPhoneObject(type, phoneNumber);
				contactInfo.addContactPhone(key + "", cpo);

				key++;
			}

			phCursor.close();

			// Returns true whenever the query gave a cursor, even with no rows. The phone section
			// is then published empty.
			return true;
		}

		return false;
	}

	/**
	 * getEmail receives a contact's id and queries the ContentProvider for the
	 * email information.
	 * 
	 * @param id
	 * @param cr
	 * @return Returns TRUE in case the query returned a cursor, otherwise the
	 *         return value is FALSE
	 */
	private boolean getEmail(String id, ContentResolver cr) {
		Cursor emCursor;
		String selection;
		String type;
		String email;
		String[] projection;
		String[] args;

		projection = new String[] { ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.Data.IS_PRIMARY };

		selection = ContactsContract.Data.CONTACT_ID + " = ? ";
		args = new String[] { id };

		emCursor = cr.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
				selection, args, null);

		if (emCursor != null) {
			while (emCursor.moveToNext()) {
				// The stored "type" is the IS_PRIMARY flag, not an email type. With the address
				// after it, it is the key passed to addContactEmail.
				type = emCursor.getString(emCursor
						.getColumnIndex(ContactsContract.Data.IS_PRIMARY));
				email = emCursor
						.getString(emCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

				contactInfo.addContactEmail(type + email, email);
			}

			emCursor.close();

			return true;
		}

		return false;

	}

	/**
	 * When provided with a contact ID, this method retrieves the IM details and
	 * invokes the ContactInformation method which sets these details.
	 * 
	 * @param id
	 * @param cr
	 * @return Returns TRUE in case IM information was found. Otherwise FALSE is
	 *         returned
	 */
	private boolean getIM(String id, ContentResolver cr) {
		Cursor imCursor;
		String selection;
		String type;
		String IMid;
		String[] projection;
		String[] args;

		projection = new String[] { ContactsContract.CommonDataKinds.Im.PROTOCOL,
				ContactsContract.CommonDataKinds.Im.DATA };

		selection = ContactsContract.Data.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ? ";
		args = new String[] { id, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };

		imCursor = cr.query(
				ContactsContract.Data.CONTENT_URI, projection,
				selection, args, null);
		
		// Only the first IM row is read. Any further IM entries for the contact are ignored.
		if ((imCursor != null) && (imCursor.moveToFirst())) {
			
			type = imCursor.getString(imCursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
			IMid = imCursor.getString(imCursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));

			contactInfo.setContactIM(type, IMid);

			imCursor.close();

			return true;
		}

		if (imCursor != null)
			imCursor.close();
		
		return false;
	}

	/**
	 * getOrganization receives a contact's ID, and retrieves the company and
	 * job title.
	 * 
	 * @param id
	 * @param cr
	 * @return True if organization data is found, otherwise false is returned.
	 */
	private boolean getOrganization(String id, ContentResolver cr) {
		Cursor ogCursor;
		String selection;
		String company;
		String jobTitle;
		String[] projection;
		String[] args;

		projection = new String[] {
				ContactsContract.CommonDataKinds.Organization.COMPANY,
				ContactsContract.CommonDataKinds.Organization.TITLE };

		selection = ContactsContract.Data.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ? ";
		args = new String[] { id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

		ogCursor = cr.query(
				ContactsContract.Data.CONTENT_URI, projection,
				selection, args, null);

		// Only the first organization row is used.
		if ((ogCursor != null) && (ogCursor.moveToFirst())) {
			company = ogCursor
					.getString(ogCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
			jobTitle = ogCursor
					.getString(ogCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
			
			// Each missing field becomes VALUE_NOT_SET on its own. A company with no title keeps
			// the company.
			if ((company == null) || (company.equals("null")) || (company.length() == 0))
				company = VALUE_NOT_SET;
			if ((jobTitle == null) || (jobTitle.equals("null")) || (jobTitle.length() == 0))
				jobTitle = VALUE_NOT_SET;
			
			contactInfo.setContactOrganization(company, jobTitle);
			ogCursor.close();

			return true;
		}

		if (ogCursor != null)
			ogCursor.close();
		
		return false;
	}

	/**
	 * getNote receives a contact's ID, and retrieves the note.
	 * 
	 * @param id
	 * @param cr
	 * @return True if note is found, otherwise false is returned.
	 */
	private boolean getNote(String id, ContentResolver cr) {
		Cursor ntCursor;
		String selection;
		String[] projection;
		String note;
		String[] args;

		projection = new String[] { ContactsContract.CommonDataKinds.Note.NOTE };

		selection = ContactsContract.Data.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ? ";
		args = new String[] { id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };

		ntCursor = cr.query(
				ContactsContract.Data.CONTENT_URI, projection,
				selection, args, null);

		// Only the first note row is read.
		if ((ntCursor != null) && (ntCursor.moveToFirst())) {
			note = ntCursor
					.getString(ntCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
			contactInfo.setContactNote(note);

			ntCursor.close();

			return true;
		}

		if (ntCursor != null)
			ntCursor.close();
		
		return false;
	}

    /**
     * getEvents receives a contact's ID, and retrieves all event and birthday information..
	 * 
     * @param id
     * @param cr
     * @return True if the query returned a cursor, otherwise false is returned.
     */
	private boolean getEvents(String id, ContentResolver cr) {
		Cursor evCursor;
		String selection;
		String[] projection;
		String type;
		String eventDate;
		String[] args;

		projection = new String[] {
				ContactsContract.CommonDataKinds.Event.TYPE,
				ContactsContract.CommonDataKinds.Event.START_DATE };

		selection = ContactsContract.Data.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ? ";
		args = new String[] { id, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE };

		evCursor = cr.query(
				ContactsContract.Data.CONTENT_URI, projection,
				selection, args, null);

		// Like phones, returns true on any non-null cursor, even with zero events.
		if (evCursor != null) {

			while (evCursor.moveToNext()) {
				type = evCursor
						.getString(evCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
				eventDate = evCursor
						.getString(evCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

				// The date follows the type in the key, so that two events of one type both stay.
				contactInfo.addContactEvents(type + " " + eventDate, eventDate);
			}

			evCursor.close();

			return true;
		}

		return false;
	}

	/**
	 * getPostalAddress receives a contact's ID, and retrieves all Street,
	 * City, State and Postal code information.
	 * 
	 * @param id
	 * @param cr
	 * @return True if the query returned a cursor, otherwise false is
	 *         returned.
	 */
	private boolean getPostalAddress(String id, ContentResolver cr) {
		Cursor paCursor;
		String selection;
		String[] projection;
		String type;
		String[] args;

		String strStreet, strCity, strState, strPostcode;

		projection = new String[] {
				ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
				ContactsContract.CommonDataKinds.StructuredPostal.STREET,
				ContactsContract.CommonDataKinds.StructuredPostal.CITY,
				ContactsContract.CommonDataKinds.StructuredPostal.REGION,
				ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE };

		selection = ContactsContract.Data.CONTACT_ID + " = ? ";
		args = new String[] { id };

		paCursor = cr.query(
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
				projection, selection, args, null);

		if (paCursor != null) {

			while (paCursor.moveToNext()) {
				type = paCursor
						.getString(paCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
				strStreet = paCursor
						.getString(paCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
				strCity = paCursor
						.getString(paCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
				strState = paCursor
						.getString(paCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
				strPostcode = paCursor
						.getString(paCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
				
				// Replace missing values with VALUE_NOT_SET before passing them to ContactInformation
				if ((type == null) || (type.equals("null")) || (type.length() == 0))
					type = VALUE_NOT_SET;
				if ((strStreet == null) || (strStreet.equals("null")) || (strStreet.length() == 0))
					strStreet = VALUE_NOT_SET;
				if ((strCity == null) || (strCity.equals("null")) || (strCity.length() == 0))
					strCity = VALUE_NOT_SET;
				if ((strState == null) || (strState.equals("null")) || (strState.length() == 0))
					strState = VALUE_NOT_SET;
				if ((strPostcode == null) || (strPostcode.equals("null")) || (strPostcode.length() == 0))
					strPostcode = VALUE_NOT_SET;

				contactInfo.addContactPostalAddress(strStreet, strCity, strState, strPostcode, type);
			}

			paCursor.close();

			return true;
		}

		return false;

	}

	/**
	 * getGroup receives a contact's ID, and retrieves group information.
	 * 
	 * @param id
	 * @param cr
	 * @return True if the contact belongs to at least one group, otherwise
	 *         false is returned.
	 */
	private boolean getGroup(String id, ContentResolver cr) {
		Cursor grMembCursor, grCursor;
		String selection, selection2;
		String[] projection, projection2;
		String grTitle;
		String[] args, args2;

		projection2 = new String[] { ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID }; // GroupId

		selection2 = ContactsContract.Data.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ? ";
		args2 = new String[] { id, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE };

		// Sorted by group row id, so the group ids are collected in ascending order.
		grMembCursor = cr.query(
				ContactsContract.Data.CONTENT_URI, projection2,
				selection2, args2, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
						+ " ASC");

		// Check that the contact belongs to a group:
		if ((grMembCursor != null) && (grMembCursor.moveToFirst())) {
			// Builds one placeholder per membership row. For three groups the selection is "_id =
			// ? or _id = ? or _id = ? ", with the three ids as args.
			args = new String[grMembCursor.getCount()];
			selection = "";
			for (int i = 0; i < grMembCursor.getCount(); i++) {
				selection += ContactsContract.Groups._ID + " = ? ";
				if (i != grMembCursor.getCount() - 1)
					selection += "or ";
				// Get the GroupId, in order to retrieve the GroupTitle
				args[i] = grMembCursor
						.getString(grMembCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
				// Moves the cursor by hand because the loop is driven by getCount rather than
				// moveToNext.
				grMembCursor.moveToNext();
			}

			projection = new String[] { ContactsContract.Groups.TITLE };

			grCursor = cr.query(
					ContactsContract.Groups.CONTENT_URI, projection,
					selection, args, null);

			if (grCursor != null) {

				// Get the GroupTitle(S)
				while (grCursor.moveToNext()) {
					grTitle = grCursor.getString(grCursor
							.getColumnIndex(ContactsContract.Groups.TITLE));
					// Add group title to contact information
					contactInfo.addContactGroup(grTitle);
				}

				grCursor.close();
				grMembCursor.close();

				// True once the group query gives a cursor, even if no title rows come back.
				return true;
			}

			grMembCursor.close();
			
			return false;
		} else {
			if (grMembCursor != null)
				grMembCursor.close();
			
			return false;
		}

	}

	/**
	 * LoadContacts holds an asynchronous method for populating the listview.
	 * For the selected contact, call getContactDetails to query the database
	 * for each detail. Afterwards, the data is added to the list.
	 */
	class LoadContacts extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Set on the UI thread in onPreExecute and read in doInBackground. This carries the
		 * missing-id result across threads.
		 */
		private boolean idIsNull;
		
		@Override
		protected void onPreExecute() {
			if ( cId == null ) {
				idIsNull = true;
				mTextView.setText("Contact data could not be found");
				Toast.makeText(context, "Contact data could not be found. Please try again.", Toast.LENGTH_LONG).show();
			} else {
				idIsNull = false;
				mTextView.setText(contactInfo.getContactName());
				if (contactImg == null) // No Photo
					mImageView.setImageResource(R.drawable.contact_photo_icon);
				else
					mImageView.setImageBitmap(contactImg);
				// The dialog is only created when the id is present. In the null-id path
				// mProgressDialog stays unset.
				mProgressDialog = ProgressDialog.show(DisplayContactDetails.this, "",
						"Loading...", true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Skips every query when the id was missing, so the result is false and the list is
			// not refreshed.
			if ( idIsNull ) {
				return false;
			}
			
			getContactDetails(cId);

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Progress values are the item-type constants above. They must stay distinct, or one
			// section would be added in place of another.
			switch (progress[0]) {
			case PHONE:
				contDetAdapter.addPhonesNumbers(contactInfo.getContactPhone());
				break;
			case EMAIL:
				contDetAdapter.addEmail(contactInfo.getContactEmail());
				break;
			case IM:
				contDetAdapter.addIM(
						contactInfo.getContactIMProtocol(),
						contactInfo.getContactIMName());
				break;
			case POSTAL_ADDRESS:
				contDetAdapter.addPostalAddress(contactInfo
						.getContactPostalAddress());
				break;
			case GROUP:
				contDetAdapter.addGroup(contactInfo.getContactGroup());
				break;
			case ORGANIZATION:
				contDetAdapter.addOrganization(
						contactInfo.getContactOrganizationCompany(),
						contactInfo.getContactOrganizationJobTitle());
				break;
			case EVENT:
				contDetAdapter.addEvent(contactInfo.getContactEvents());
				break;
			case NOTE:
				contDetAdapter.addNote(contactInfo.getContactNote());
				break;
			case NO_OTHER_DETAILS:
				if (contDetAdapter.getCount() == 0)
					contDetAdapter.noOtherDetails();
				break;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				contDetAdapter.notifyDataSetChanged();
			}

			// Dismiss can fail here. When the id was missing no dialog was ever shown, and the
			// window may be gone by the time the task ends. Any exception is dropped.
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}

		}

		/**
		 * Receive a contact id, query the database for the contact information
		 * and publish progress for each kind of detail that was found.
		 * 
		 * @param id
		 */
		private void getContactDetails(String id) {
			// The publish order decides the section order in the list: phones, emails, addresses,
			// IM, note, organization, events, groups.
			if (getPhoneNumber(id, cr))
				publishProgress(PHONE);

			if (getEmail(id, cr))
				publishProgress(EMAIL);

			if (getPostalAddress(id, cr))
				publishProgress(POSTAL_ADDRESS);

			if (getIM(id, cr))
				publishProgress(IM);

			if (getNote(id, cr))
				publishProgress(NOTE);

			if (getOrganization(id, cr))
				publishProgress(ORGANIZATION);

			if (getEvents(id, cr))
				publishProgress(EVENT);

			if (getGroup(id, cr))
				publishProgress(GROUP);

			// The adapter is counted on the UI thread, once the sections published before have
			// been added to it. "No other details" is only added when the list is still empty.
			publishProgress(NO_OTHER_DETAILS);
		}
	}

}
