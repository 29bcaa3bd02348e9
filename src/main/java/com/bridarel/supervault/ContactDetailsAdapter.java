package com.bridarel.supervault;

import android.content.Context;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * List adapter for one contact's detail rows. Each add method appends rows to the end, so the
 * order of the calls sets the order on screen. When inVault is true, the label text also decides
 * what a tap on the row does in ContactDetailsList.
 */
class ContactDetailsAdapter extends BaseAdapter{
	
	/** The constant for Phone type. */
	private static final int TYPE_PHONE = 0;
	
	/** The constant for Email type. */
	private static final int TYPE_EMAIL = 1;
	
	/** The constant for Postal Address type. */
	private static final int TYPE_POSTAL = 2;
	
	/** The constant for IM type. */
	private static final int TYPE_IM = 3;
	
	/** The constant for Note type. */
	private static final int TYPE_NOTE = 4;
	
	/** The constant for Event type. */
	private static final int TYPE_EVENT = 5;
	
	/** The constant for Organization type. */
	private static final int TYPE_ORGANIZATION = 6;
	
	/** The constant for Group type. */
	private static final int TYPE_GROUP = 7;
	
	/** The constant for Message type. */
	private static final int TYPE_MESSAGE = 8;
	
	/** Value for not set fields. If a value is not set for a field, this field
	 * is setting with this value by default. */
	private static final String VALUE_NOT_SET = "com.contact.value.not.set";
	
	/** Helper which gives information on how to display contact list elements. */
	private ViewHolder holder;
	
	/** Helper which gives detailed information on a contact details item. */
	private ContactDetailsItem details;
	
	/** The data structure which hold contact list items. */
	private ArrayList<ContactDetailsItem> contact;
	
	/** Field which shows if the application is in "vault mode" or not. */
	private boolean inVault;
	
	/** Parse layout file. */
	private LayoutInflater mInflater;
	
	/** Constructor. Constructs a new ContactDetailsAdapter.
	 * 
	 * @param ctx the application context
	 * @param inVault true if application is in "vault mode", false otherwise. */
	public ContactDetailsAdapter(Context ctx, boolean inVault){
		contact = new ArrayList<ContactDetailsItem>();
		mInflater = LayoutInflater.from(ctx);
		this.inVault = inVault;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return contact.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public ContactDetailsItem getItem(int pos) {
		return contact.get(pos);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/** Method which return the contact data, contained in this adapter.
	 * 
	 * @return The contact data.	 */
	public ArrayList<ContactDetailsItem> getContact(){
		// Returns the live backing list, not a copy. The view only shows changes after
		// notifyDataSetChanged.
		return this.contact;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Recycled rows keep their ViewHolder in the tag, so the child views are looked up only
		// when a row is first inflated.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.contact_details_list_item_layout, null);
			holder = new ViewHolder();
			holder.mImageView = (ImageView) convertView.findViewById(R.id.contact_details_list_item_photo);
			holder.mTextViewKey = (TextView) convertView.findViewById(R.id.contact_details_list_item_key);
			holder.mTextViewValue = (TextView) convertView.findViewById(R.id.contact_details_list_item_value);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The holder field is overwritten on every call, so it is only valid for the row being
		// bound.
		holder.populateList(contact.get(position), position);
		
		return convertView;
	}
	
	/** Method which add a list of phone numbers to the adapter data structure.
	 * 
	 * @param data a HashMap containing information on a contact's phone numbers.  */
	public void addPhonesNumbers(HashMap<String, ContactPhoneObject> data){
		
		// A scratch item reused for every entry. Each row gets a fresh copy, so later changes to
		// the scratch item do not affect rows already added.
		details = new ContactDetailsItem();
		
		for (Map.Entry<String, ContactPhoneObject> number : data.entrySet()) {
			if(number != null){
				details.setType(TYPE_PHONE);
				String t = number.getValue().getPhoneType();
				// The phone type may carry a leading "P". For example, "P2" parses to 2 and gives
				// a Mobile row. A type that is not numeric makes parseInt throw
				// NumberFormatException.
				if(t.startsWith("P")){
					t = t.substring(1);
				}
				int type = Integer.parseInt(t);
				// Cases 0 to 20 match the ContactsContract.CommonDataKinds.Phone TYPE_* values. In
				// vault mode every label starts with "Call", and listItemClicked uses that prefix
				// to dial the number.
				switch (type) {
				case 0:
					if(inVault){
						details.setKey("Call Custom");
					}else{
						details.setKey("Custom number:");
					}
					break;
				case 1:
					if(inVault){
						details.setKey("Call Home");
					}else{
						details.setKey("Home number:");
					}
					break;
				case 2:
					if(inVault){
						details.setKey("Call Mobile");
					}else{
						details.setKey("Mobile number:");
					}
					break;
				case 3:
					if(inVault){
						details.setKey("Call Work");
					}else{
						details.setKey("Work number:");
					}
					break;
				case 4:
					if(inVault){
						details.setKey("Call Work fax");
					}else{
						details.setKey("Work fax number:");
					}
					break;
				case 5:
					if(inVault){
						details.setKey("Call Home fax");
					}else{
						details.setKey("Home fax number:");
					}
					break;
				case 6:
					if(inVault){
						details.setKey("Call Pager");
					}else{
						details.setKey("Pager number:");
					}
					break;
				case 7:
					if(inVault){
						details.setKey("Call Other");
					}else{
						details.setKey("Other number:");
					}
					break;
				case 8:
					if(inVault){
						details.setKey("Call Callback");						
					}else{
						details.setKey("Callback number:");
					}
					break;
				case 9:
					if(inVault){
						details.setKey("Call Car");
					}else{
						details.setKey("Car phone number:");
					}
					break;
				case 10:
					if(inVault){
						details.setKey("Call Company main");
					}else{
						details.setKey("Company main number:");
					}
					break;
				case 11:
					if(inVault){
						details.setKey("Call ISDN");						
					}else{
						details.setKey("ISDN number:");
					}
					break;
				case 12:
					if(inVault){
						details.setKey("Call Main");
					}else{
						details.setKey("Main number:");
					}
					break;
				case 13:
					if(inVault){
						details.setKey("Call Other Fax");						
					}else{
						details.setKey("Other Fax number:");
					}
					break;
				case 14:
					if(inVault){
						details.setKey("Call Radio");						
					}else{
						details.setKey("Radio number:");
					}
					break;
				case 15:
					if(inVault){
						details.setKey("Call Telex");						
					}else{
						details.setKey("Telex number:");
					}
					break;
				case 16:
					if(inVault){
						details.setKey("Call TTY_TDD");
					}else{
						details.setKey("TTY_TDD number:");
					}
					break;
				case 17:
					if(inVault){
						details.setKey("Call Work Mobile");						
					}else{
						details.setKey("Work Mobile number:");
					}
					break;
				case 18:
					if(inVault){
						details.setKey("Call Work Pager");						
					}else{
						details.setKey("Work Pager number:");
					}
					break;
				case 19:
					if(inVault){
						details.setKey("Call Assistant");						
					}else{
						details.setKey("Assistant number");
					}
					break;
				case 20:
					if(inVault){
						details.setKey("Call MMS");
					}else{
						details.setKey("MMS number:");
					}
					break;
				}
				details.setValue(number.getValue().getPhoneNumber());
				contact.add(new ContactDetailsItem(details.getType(), details.getKey(), details.getValue()));
			}
		}
	}
	
	/** Method which add a list of message numbers to the adapter data structure.
	 * 
	 * @param data a HashMap containing information on a contact's phone numbers.  */
	public void addMessagesNumbers(HashMap<String, ContactPhoneObject> data){
		
		// Adds one "Send Message" row per number, in both modes. listItemClicked compares this
		// exact text, ignoring case, to open the SMS app.
		details = new ContactDetailsItem();
		
		for(Map.Entry<String, ContactPhoneObject> number : data.entrySet()){
			if(number != null){
				details.setType(TYPE_MESSAGE);
				details.setKey("Send Message");
				details.setValue(number.getValue().getPhoneNumber());
				contact.add(new ContactDetailsItem(details.getType(), details.getKey(), details.getValue()));
			}
		}
	}
	
	/** Method which add a list of email addresses to the adapter data structure.
	 * 
	 * @param data a HashMap containing information on a contact's email addresses.  */
	public void addEmail(HashMap<String, String> data){
		
		// In vault mode the label "Send Mail" is what makes a tap open the mail chooser.
		details = new ContactDetailsItem();
		
		for(Map.Entry<String, String> email : data.entrySet()){
			if(email != null){
				details.setType(TYPE_EMAIL);
				if(inVault){
					details.setKey("Send Mail");						
				}else{
					details.setKey("Email address:");
				}
				details.setValue(email.getValue());
				contact.add(new ContactDetailsItem(details.getType(), details.getKey(), details.getValue()));
			}
		}
	}
	
	/** Method which add a list of postal addresses to the adapter data structure.
	 * 
	 * @param address a ArrayList containing information on a contact's postal addresses.  */
	public void addPostalAddress(ArrayList<PostalAddress> address){
		
		// The getters are called with equals, so street, city, state and postal code must never be
		// null. Unset parts hold VALUE_NOT_SET.
		details = new ContactDetailsItem();
		
		String contactAddress;
		
		for(PostalAddress pa : address){
			if(pa != null){
				details.setType(TYPE_POSTAL);
				contactAddress = "";
				contactAddress += (pa.getStreet().equals(VALUE_NOT_SET) ? "" : pa.getStreet() + " ");
				// Example: street "1 Main St", city "Springfield", state "IL", code "62701" gives
				// "1 Main St Springfield, IL 62701". If the city is unset, only ", " is written,
				// and only when something came before it.
				contactAddress += (pa.getCity().equals(VALUE_NOT_SET) ? (contactAddress.length() > 0 ? ", " : "") : pa.getCity() + ", ");
				contactAddress += (pa.getState().equals(VALUE_NOT_SET) ? "" : pa.getState() + " ");
				contactAddress += (pa.getPostalCode().equals(VALUE_NOT_SET) ? "" : pa.getPostalCode());
				details.setValue(contactAddress);
				int type = Integer.parseInt(pa.getType());				
				// Cases 0 to 3 match StructuredPostal TYPE_CUSTOM, TYPE_HOME, TYPE_WORK and TYPE_OTHER. Both
				// label forms end in "address:", which routes a tap to viewAddress in either mode.
				switch(type){
				case 0:
					if(inVault){
						details.setKey("View custom address:");
					}else{
						details.setKey("Custom address:");
					}
					break;
				case 1:
					if(inVault){
						details.setKey("View home address:");						
					}else{
						details.setKey("Home address:");
					}
					break;
				case 2:
					if(inVault){
						details.setKey("View work address:");
					}else{
						details.setKey("Work address:");
					}
					break;
				case 3:
					if(inVault){
						details.setKey("View other address:");						
					}else{
						details.setKey("Other address:");
					}
					break;
				}
				contact.add(new ContactDetailsItem(details.getType(), details.getKey(), details.getValue()));
			}
		}
	}
	
	/** Method which add the instant messaging data of the contact to the adapter data structure.
	 * 
	 * @param protocol the protocol key.
	 * @param name the name key.  */
	public void addIM(String protocol, String name){
		
		// Null, empty or the literal text "null" in either argument adds no row. A protocol that
		// is not numeric makes parseInt throw.
		if(protocol != null && name != null && !protocol.equals("") && !name.equals("") && !protocol.equalsIgnoreCase("null") && !name.equalsIgnoreCase("null")){
			details = new ContactDetailsItem();
			details.setType(TYPE_IM);
			details.setValue(name);
			int type = Integer.parseInt(protocol);
			// Cases -1 to 8 match the CommonDataKinds.Im PROTOCOL_* values.
			switch (type){
			case -1:
				details.setKey("Custom");
				break;
			case 0:
				details.setKey("AIM");
				break;
			case 1:
				details.setKey("MSN:");
				break;
			case 2:
				details.setKey("Yahoo:");
				break;
			case 3:
				details.setKey("Skype");
				break;
			case 4:
				details.setKey("QQ");
				break;
			case 5:
				details.setKey("Google talk:");
				break;
			case 6:
				details.setKey("ICQ:");
				break;
			case 7:
				details.setKey("Jabber:");
				break;
			case 8:
				details.setKey("NetMeeting:");
				break;
			}
			contact.add(new ContactDetailsItem(details.getType(), details.getKey(), details.getValue()));
		}
	}
	
	/** Method which add note data of the contact to the adapter data structure
	 * 
	 * @param note the note value. */
	public void addNote(String note){
		
		if(note != null && !note.equals("") && !note.equalsIgnoreCase("null")){
			details = new ContactDetailsItem();
			details.setKey("Note:");
			details.setType(TYPE_NOTE);
			details.setValue(note);
			contact.add(new ContactDetailsItem(details.getType(), details.getKey(), details.getValue()));
		}
	}
	
	/** Method which add organization data to the adapter data structure.
	 * 
	 * @param company the company's name.
	 * @param title the title.	 */
	public void addOrganization(String company, String title){
		
		// A row is added when at least one argument is non-null, even if both hold VALUE_NOT_SET.
		// In that case the value is "" and populateList hides the value view. With only a company,
		// the value keeps a trailing space.
		if(company != null || title != null){
			details = new ContactDetailsItem();
			String s = "";
			s += (company == null || company.equals(VALUE_NOT_SET) ? "" : company + " ");
			s += ((title == null || title.equals(VALUE_NOT_SET) ? "" : title));
			details.setKey("Organization:");
			details.setType(TYPE_ORGANIZATION);
			details.setValue(s);
			contact.add(new ContactDetailsItem(details.getType(), details.getKey(), details.getValue()));
		}
	}
	
	/** Method which add a list of events to the adapter data structure.
	 * 
	 * @param data a HashMap containing information on a contact's events, keyed by event type and date.  */
	public void addEvent(HashMap<String, String> data){
		
		// Each key starts with the event type, which must parse as an int. Older records hold the
		// type alone.
		details = new ContactDetailsItem();
		
		for(Map.Entry<String, String> event : data.entrySet()){
			if(event != null){
				details.setType(TYPE_EVENT);
				details.setValue(event.getValue());
				int id = Integer.parseInt(event.getKey().split(" ")[0]);
				// These are Event TYPE_ANNIVERSARY, TYPE_BIRTHDAY and TYPE_OTHER.
				switch(id){
				case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
					details.setKey("Anniversary:");
					break;
				case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
					details.setKey("Birthday:");
					break;
				case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
					details.setKey("Other:");
					break;
				}
				contact.add(new ContactDetailsItem(details.getType(), details.getKey(), details.getValue()));
			}
		}
	}
	
	/** Method which add a list of group data to the adapter list.
	 * 
	 * @param data an ArrayList containg group information.  */
	public void addGroup(ArrayList<String> data){
		
		// An empty list returns before details is assigned.
		if(data.size() < 1){
			return;
		}
		
		details = new ContactDetailsItem();
		details.setType(TYPE_GROUP);
		details.setKey("Group:");
		
		String value = "";
		
		// Names are matched by substring, so one name can add several labels. Repeats are not
		// removed: two groups containing "VIP" give "VIP, VIP".
		for(String gr : data){
			if(gr != null){
				if(gr.contains("Family")){
					value += "Family, ";
				}
				if(gr.contains("Friends")){
					value += "Friends, ";
				}
				if(gr.contains("VIP")){
					value += "VIP, ";
				}
				if(gr.contains("Coworkers")){
					value += "Co-Workers, ";
				}
			}
		}	
		// The shortest label, "VIP, ", is 5 characters, so a length above 3 means at least one
		// match. Cutting 2 characters drops the last ", ": "Family, VIP, " becomes "Family, VIP".
		if(value.length() > 3){
			value = value.substring(0, value.length() - 2);
			details.setValue(value);
			contact.add(new ContactDetailsItem(details.getType(), details.getKey(), details.getValue()));
		}
	}
	
	/** Method which shows a notice to the user in case that no data was saved together with the 
	 * contact or that the data was not fetched correctly. */
	public void noOtherDetails(){
		// Reuses details, so a method that assigns it, such as addPhonesNumbers, must have run
		// first. Otherwise this throws NullPointerException. Type 20 matches no icon case, and the
		// empty value hides the value view.
		details.setKey("No additional information for this contact");
		details.setType(20);
		details.setValue("");
		contact.add(new ContactDetailsItem(details.getType(), details.getKey(), details.getValue()));
	}
	
	/** Helper class which gives properties to a contact details item. It does not represent a contact object. */
	public class ContactDetailsItem{
		private int type;
		private String key;
		private String value;
		public ContactDetailsItem(){
			type = -1;
			key = "";
			value = "";
		}
		public ContactDetailsItem(int type, String key, String value){
			this.type = type;
			this.key = key;
			this.value = value;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}		
	}
	
	/** Helper class which gives information on how to display contact details elements */
	private class ViewHolder{
		private ImageView mImageView;
		private TextView mTextViewKey;
		private TextView mTextViewValue;
		
		/**
		 * Every branch sets visibility explicitly. Without that, a recycled row would keep the
		 * icon or the hidden value view from its earlier use.
		 */
		private void populateList(ContactDetailsItem contact, int pos){
			mTextViewKey.setText(contact.getKey());
			if(contact.getValue() != null && !contact.getValue().equals("")){
				mTextViewValue.setVisibility(View.VISIBLE);
				mTextViewValue.setText(contact.getValue());
			}else{
				mTextViewValue.setVisibility(View.GONE);
			}
			switch(contact.getType()){
			case TYPE_PHONE:
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.contact_call_icon);
				break;
			case TYPE_MESSAGE:
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.contact_message_icon);
				break;
			case TYPE_EMAIL:
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.contact_email_icon);
				break;
			case TYPE_POSTAL:
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.contact_view_address_icon);
				break;
			default:
				mImageView.setVisibility(View.GONE);
				break;
			}
		}
	}
}
