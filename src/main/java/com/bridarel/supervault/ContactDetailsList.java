package com.bridarel.supervault;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows one contact's details in vault mode. Leaving the screen any way other than Back sends an
 * app-wide logout broadcast.
 */
public class ContactDetailsList extends Activity{
	
	/** Field which holds the application's context */
	private Context context;
	
	/** The asynchronous task to load contact information. */
	private LoadContactDetails myAsync;
	
	/** The dialog shown until contact information is loaded. */
	private ProgressDialog mProgressDialog;
	
	/** A helper class to provide contact properties. */
	private ContactInformation contact;
	
	/** The adapter for the list */
	private ContactDetailsAdapter myAdapter;
	
	/** The view where contact details are shown */
	private ListView mListView;
	
	/** A text field to show information data */
	private TextView mTextView;
	
	/** An image field where the contact photo is shown. */
	private ImageView mImageView;
	
	/** Contact data passed to this activity. */
	private String contactData;
	
	/** The contact photo, if any. */
	private Bitmap bmp;
	
	/** The receiver intercepting broadcast messages from other sources */ 
	private BroadcastReceiver br;
	
	/** The contact name. */
	private String contactName;
	
	/** Shows if a call was started from this screen. */
	private boolean call;
	
	/** Field which shows if an app-wide logout action is required. */
	private boolean close;
	
	/** The constant which defines the a part of the TAG needed to get the contact name. */
	private static final String NAME = "name_contact_tag_sv";
	
	/** The phone number that was called by the user. */
	private String number;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Above API 13, FLAG_SECURE keeps the window out of screenshots and the recent-apps
		// thumbnail.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.contact_details_list_layout);
		context = this.getBaseContext();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		// This activity also sends this broadcast itself from onStop and receives it, because the
		// receiver stays registered until onDestroy. If a call was placed, the dialled number is
		// handed to MyPhoneStateListener before finishing.
		br = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if(call){
					Intent phoneState = new Intent(ContactDetailsList.this, MyPhoneStateListener.class);
					phoneState.putExtra("phoneNumber", number);
					startService(phoneState);
				}
				ContactDetailsList.this.finish();
			}
		};
		registerReceiver(br, intentFilter);
		// The extras must contain "contactData". "contactPhoto" may be absent, in which case
		// onPreExecute shows the default icon.
		Bundle extras = getIntent().getExtras();
		contactData = extras.getString("contactData");
		bmp = (Bitmap) extras.get("contactPhoto");
		contactName = getContactName(contactData);
		mImageView = (ImageView) findViewById(R.id.contact_details_list_photo);
		mListView = (ListView) findViewById(R.id.contact_details_list_listview);
		mTextView = (TextView) findViewById(R.id.contact_details_list_name);
		// Vault mode is required here: listItemClicked only acts on the "Call", "Send ..." and
		// "...address:" labels this mode produces.
		myAdapter = new ContactDetailsAdapter(context, true);
		mListView.setAdapter(myAdapter);
		myAsync = new LoadContactDetails();
		myAsync.execute(new String[]{contactData});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				listItemClicked(position);
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Reset on every start, so each stop logs out unless Back or makeCall cleared the flag in
		// between.
		close = true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop(){
		super.onStop();
		if(close){
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(broadcastIntent);
		}		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		unregisterReceiver(br);	
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back clears close, so returning to the previous screen does not trigger the logout
			// broadcast in onStop.
			close = false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** Method which retrieves the contact name from the contact data. The name is the text
	 * following the name tag, between '>' and the next '<'.
	 * 
	 * @param info the contact data
	 * @return The contact name. */
	private String getContactName(final String info){
		
		String name = "";
		
		String data = info;		
		
		// Example: "...name_contact_tag_sv>abc<..." gives "abc". If the tag is present but no '<'
		// follows the '>', substring throws. With no tag, the result is "unnamed".
		int pos = data.indexOf(NAME);
		
		if(pos > -1){		
			data = data.substring(pos);
			data = data.substring(data.indexOf(">") + 1);
			name = data.substring(0, data.indexOf("<"));
		}else{
			name = "unnamed";
		}
		return name;
	}
	
	/** Method which adds contact data to an adapter for list presentation.
	 * 
	 * @param contact a helper class which gives properties to a contact object.  */
	private void addContact(ContactInformation contact){
		// noOtherDetails relies on addPhonesNumbers having assigned the adapter's scratch item, so
		// this call must stay before it.
		myAdapter.addPhonesNumbers(contact.getContactPhone());
		myAdapter.addMessagesNumbers(contact.getContactPhone());
		myAdapter.addEmail(contact.getContactEmail());
		myAdapter.addPostalAddress(contact.getContactPostalAddress());
		myAdapter.addIM(contact.getContactIMProtocol(), contact.getContactIMName());
		myAdapter.addNote(contact.getContactNote());
		myAdapter.addOrganization(contact.getContactOrganizationCompany(), contact.getContactOrganizationJobTitle());
		myAdapter.addEvent(contact.getContactEvents());
		myAdapter.addGroup(contact.getContactGroup());
		// The count check must come after all the add calls.
		if(myAdapter.getCount() == 0){
			myAdapter.noOtherDetails();
		}
	}
	
	/** Method which implements list item click action.
	 * 
	 * @param pos the position of the click.  */
	private void listItemClicked(int pos){
		String key = myAdapter.getItem(pos).getKey();
		String value = myAdapter.getItem(pos).getValue();
		// The adapter's label text drives the action. In vault mode the labels never satisfy more
		// than one test.
		if(key.startsWith("Call")){
			makeCall(value);
		}
		if(key.equalsIgnoreCase("Send Message")){
			sendMessage(value);
		}
		if(key.equalsIgnoreCase("Send Mail")){
			sendMail(value);
		}
		if(key.endsWith("address:")){
			viewAddress(value);
		}
	}
	
	/** Method which makes a call to the number related to the position of the list item clicked. 
	 * Once the call is started, a logout action will be performed.  */
	private void makeCall(String value){
		Toast.makeText(context, "Preparing to call. Please wait...", Toast.LENGTH_LONG).show();
		number = value;
		try{
			// call and close become true only after startActivity returns. On
			// ActivityNotFoundException, both stay false. After a successful start, the following
			// onStop broadcasts logout, and the receiver passes the number to
			// MyPhoneStateListener.
			close = false;
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			callIntent.setData(Uri.parse("tel:" + number));
			startActivity(callIntent);	
			call = true;
			close = true;
		}catch(ActivityNotFoundException e){
			Toast.makeText(context, "Call failed", Toast.LENGTH_LONG).show();
		}
	}
	
	/** Method which sends a message to the number related to the position of the list item clicked. */
	private void sendMessage(String value){
		String number = value;
		// Uri.fromParts encodes the number as the scheme-specific part of an sms: URI.
		try{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null)));
		}catch(ActivityNotFoundException e){
			Toast.makeText(context, "No applications can perform this action", Toast.LENGTH_LONG).show();
		}
	}
	
	/** Method which sends an email to the email address related to the position of the list item clicked. */
	private void sendMail(String value){
		final Intent intent=new Intent(Intent.ACTION_SEND);
		// The "message/rfc822" type limits the chooser to apps that handle email.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{value});
		startActivity(Intent.createChooser(intent, "Send Message"));
	}
	
	/** Method which shows the postal address related to the position of the list item clicked
	 * in a maps application.  */
	private void viewAddress(String address){
		// Splits on spaces, drops a trailing comma, uppercases and joins with '+'. Example: "1
		// Main St Springfield, IL 62701" gives "geo:0,0?q=1+MAIN+ST+SPRINGFIELD+IL+62701".
		String[] adr = address.split(" ");
		String uri = "";
		for(int i = 0; i < adr.length; i ++){
			if(adr[i].endsWith(",")){
				uri += adr[i].substring(0, adr[i].length()- 1).toUpperCase();
			}else{
				uri += adr[i].toUpperCase();
			}
			if(i < adr.length - 1){
				uri += "+";
			}
		}
		uri = "geo:0,0?q=" + uri;
		try{
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
		}catch(ActivityNotFoundException e){
			Toast.makeText(context, "No applications can perform this action", Toast.LENGTH_LONG).show();
		}
	}
	
	/** Helper class which implements an asyncronous task to parse contact information 
	 * and sending the data to the UI thread. */
	private class LoadContactDetails extends AsyncTask<String, ContactInformation, Boolean>{
		
		@Override
	    protected void onPreExecute(){
	    	mProgressDialog = ProgressDialog.show(ContactDetailsList.this, "", "Loading...", true);
	    	mTextView.setText(contactName);
	    	if(bmp == null){
				mImageView.setImageResource(R.drawable.contact_photo_icon);				
			}else{
				mImageView.setImageBitmap(bmp);
			}
	    }
	    
	    @Override
	    protected Boolean doInBackground(String... params) {
	    	// Parsing runs off the UI thread. The adapter is only changed in onProgressUpdate,
	    	// which runs on the UI thread.
	    	contact = Utils.parseContactInfo(params[0]);
	        publishProgress(contact);
	        return true;
	    }
	    
	    @Override
	    protected void onProgressUpdate(ContactInformation...ci){
	    	addContact(ci[0]);
	    	myAdapter.notifyDataSetChanged();
	    }
	    
	    @Override
		protected void onPostExecute(final Boolean result){
			// Any exception from dismissing the dialog is ignored, so the task always ends without
			// throwing here.
			try{
				if(mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
			}catch(Exception e){}
		}
	}
}
