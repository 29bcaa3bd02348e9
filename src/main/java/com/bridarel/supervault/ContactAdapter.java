/*
 * A ListView adapter that shows contacts either inside the vault or from the regular contact list,
 * chosen by the inVault flag given to the constructor. Rows come from addContact or replaceData.
 * getView binds each row through a ViewHolder and tags the row's views with an "id;name;photoUri"
 * string. The click handlers parse that tag to find the list position, or to build the intent that
 * opens contact details. Selected rows are kept in selectedContacts, keyed by list position.
 * selectContact(int) and unselectContact also forward the position to the ContactsList or
 * ContactsFragment singleton, depending on the mode.
 */
package com.bridarel.supervault;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.regex.Pattern;

public class ContactAdapter extends BaseAdapter {
	/**
	 * Holds one contact's fields; they are set only in the constructor.
	 */
	private class ContactDetails {
		private String id;
		private String name;
		private String phoneNumber;
		private String photoUri;

		public ContactDetails(String id, String name, String phoneNumber,
				String photoUri) {
			this.id = id;
			this.name = name;
			this.phoneNumber = phoneNumber;
			this.photoUri = photoUri;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getPhoneNumber() {
			return phoneNumber;
		}

		public String getPhotoUri() {
			return photoUri;
		}
	}

	/**
	 * Holds the views of one row. setViews re-installs every listener each time a row is bound, so
	 * the handlers always use this holder's checkbox.
	 */
	private class ViewHolder {
		private Button mButton;
		private CheckBox mCheckBox;
		private ImageView mImageView;
		private LinearLayout mLinearLayout;
		private TextView mTextViewName;
		private TextView mTextViewNumber;

		private void populateList(ContactDetails contact) {
			// In vault mode the image key is the string hash of id + name. getView sets the same
			// key as the image view's tag, and the detail intent uses it to look up the bitmap.
			// Outside the vault the key is the plain contact id.
			if (inVault)
				cIL.DisplayImage(
						String.valueOf((contact.getId() + contact.getName())
								.hashCode()),
						holder.mImageView, ctx.getResources());
			else
				cIL.DisplayImage(contact.getId(), holder.mImageView,
						ctx.getResources());
			mTextViewName.setText(contact.getName());

			// The number line is shown only for a number that is not null, not empty and not the
			// literal text "null"; otherwise it is removed from the layout.
			if (contact.getPhoneNumber() != null
					&& !contact.getPhoneNumber().equals("")
					&& !contact.getPhoneNumber().equals("null")
					&& contact.getPhoneNumber().length() != 0) {
				mTextViewNumber.setVisibility(View.VISIBLE);
				mTextViewNumber.setText(contact.getPhoneNumber());
			} else
				mTextViewNumber.setVisibility(View.GONE);
		}

		private void setViews() {
			mCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checkbox has already toggled when onClick runs, so isChecked gives the
					// new state.
					int pos = getTagPos((String) v.getTag());
					if (mCheckBox.isChecked())
						selectContactHolder(pos);
					else
						unselectContactHolder(pos);
				}
			});

			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Toast.makeText(ctx, "Preparing to call. Please wait...",
							Toast.LENGTH_LONG).show();
					int pos = getTagPos((String) v.getTag());
					final String number = contactDetails.get(pos)
							.getPhoneNumber();
					// In vault mode the call and its number are recorded in ContactsList before
					// the call intent is started.
					if (inVault) {
						ContactsList.getInstance().setCall(true);
						ContactsList.getInstance().setPhoneNumber(number);
					}
					try {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context
						// that is not an Activity.
						callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						callIntent.setData(Uri.parse("tel:" + number));
						ctx.startActivity(callIntent);
					} catch (ActivityNotFoundException activityException) {
						Toast.makeText(ctx, "Call failed",
								Toast.LENGTH_LONG).show();
					}
				}
			});

			mLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row click has three cases: in select mode it toggles the selection and
					// the checkbox, in the vault it opens ContactDetailsList, and otherwise it
					// opens DisplayContactDetails.
					if (selectMode) {
						int pos = getTagPos((String) v.getTag());
						if (mCheckBox.isChecked()) {
							unselectContactHolder(pos);
							mCheckBox.setChecked(false);
						} else {
							selectContactHolder(pos);
							mCheckBox.setChecked(true);
						}
					} else if (inVault) {
						ContactsList.getInstance().close = false;
						String data = "";
						String id = "";
						String name = "";
						// Picks the first contactInfo entry whose key contains both the id and the
						// name from the tag. If none matches, the intent carries an empty
						// contactData string.
						for (Entry<String, String> contactData : ContactsList
								.getInstance().contactInfo.entrySet()) {
							String[] val = ((String) v.getTag())
									.split(Pattern.quote(";"));
							if (contactData.getKey().contains(val[0])
									&& contactData.getKey().contains(val[1])) {
								data = contactData.getValue();
								id = val[0];
								name = val[1];
								break;
							}
						}
						Intent intent = new Intent(ctx,
								ContactDetailsList.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("contactData", data);
						// The bitmap is read while holding the shared map's monitor. The key is
						// rebuilt from id + name the same way populateList builds it.
						synchronized (ContactsImageLoader.theBitmaps) {
							intent.putExtra(
									"contactPhoto",
									ContactsImageLoader.theBitmaps.get(String
											.valueOf((id + name).hashCode())));
						}
						ctx.startActivity(intent);
					} else {
						HideFileFragmentTabs.getInstance().setClose(false);
						String[] val = ((String) v.getTag())
								.split(Pattern.quote(";"));

						Intent intent = new Intent(ctx,
								DisplayContactDetails.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("contactId", val[0]);
						intent.putExtra("contactName", val[1]);
						intent.putExtra("contactPhoto", val[2]);
						synchronized (ContactsImageLoader.theBitmaps) {
							intent.putExtra("contactImage",
									ContactsImageLoader.theBitmaps.get(val[0]));
						}
						ctx.startActivity(intent);
					}
				}
			});

			// Returning true consumes the long press, so no click follows it. Outside the vault a
			// long press enters select mode and selects this row, but only if select mode is not
			// already on.
			mLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (inVault)
						ContactsList.getInstance().setFileQuickAction(v,
								(String) v.getTag());
					else {
						if (!ContactsFragment.getInstance().getSelectMode()) {
							ContactsFragment.getInstance().enterSelectMode();
							int pos = getTagPos((String) v.getTag());
							selectContactHolder(pos);
							mCheckBox.setChecked(true);
						}
					}
					return true;
				}
			});
		}

		private void selectContactHolder(int pos) {
			selectContact(pos);
		}

		private void unselectContactHolder(int pos) {
			unselectContact(pos);
		}

		/**
		 * Matching on the "id;" prefix keeps id 1 from matching a tag that starts with "12;". If
		 * no id matches, position 0 is returned.
		 */
		private int getTagPos(String tag) {
			for (int i = 0; i < contactDetails.size(); i++) {
				if (tag.startsWith(contactDetails.get(i).getId() + ";"))
					return i;
			}
			return 0;
		}
	}

	private LayoutInflater mInflater;
	private ArrayList<ContactDetails> contactDetails = new ArrayList<ContactDetails>();
	/**
	 * Keys are list positions, not contact ids, so they refer to rows in contactDetails as
	 * currently ordered.
	 */
	private HashMap<Integer, ContactDetails> selectedContacts = new HashMap<Integer, ContactDetails>();
	private Context ctx;
	private ContactsImageLoader cIL;
	/**
	 * The holder of the row most recently bound in getView.
	 */
	private ViewHolder holder;

	private boolean inVault;
	private boolean selectMode;

	public ContactAdapter(Context context, boolean mode) {
		mInflater = LayoutInflater.from(context);
		inVault = mode;
		ctx = context;
		cIL = new ContactsImageLoader(ctx, mode);
	}

	@Override
	public int getCount() {
		return contactDetails.size();
	}

	@Override
	public ContactDetails getItem(int pos) {
		return contactDetails.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row reuses the ViewHolder stored in its tag; only new rows inflate the layout
		// and look up their views.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_list_item_layout,
					null);
			holder = new ViewHolder();
			holder.mButton = (Button) convertView
					.findViewById(R.id.contact_list_item_call_button);
			holder.mCheckBox = (CheckBox) convertView
					.findViewById(R.id.contact_list_item_checkbox);
			holder.mImageView = (ImageView) convertView
					.findViewById(R.id.contact_list_item_photo);
			holder.mLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.contact_list_item_details);
			holder.mTextViewName = (TextView) convertView
					.findViewById(R.id.contact_list_item_name);
			holder.mTextViewNumber = (TextView) convertView
					.findViewById(R.id.contact_list_item_number);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// In select mode the checkbox replaces the call button, and its state is restored from
		// selectedContacts because recycled rows keep their old state.
		if (selectMode) {
			holder.mButton.setVisibility(View.GONE);
			holder.mCheckBox.setVisibility(View.VISIBLE);

			if (selectedContacts.containsKey(position))
				holder.mCheckBox.setChecked(true);
			else
				holder.mCheckBox.setChecked(false);
		} else {
			holder.mButton.setVisibility(View.VISIBLE);
			holder.mCheckBox.setVisibility(View.GONE);
		}

		// The call button is disabled for a null, empty or "null" number.
		if (contactDetails.get(position).getPhoneNumber() == null
				|| contactDetails.get(position).getPhoneNumber().equals("")
				|| contactDetails.get(position).getPhoneNumber().equals("null")) {
			holder.mButton
					.setBackgroundResource(R.drawable.call_icon_disabled);
			holder.mButton.setEnabled(false);
		} else {
			holder.mButton.setEnabled(true);
			holder.mButton.setBackgroundResource(R.drawable.call_icon);
		}

		// Tag format "id;name;photoUri". The click handlers split it on ";" and expect the fields
		// in this order.
		String tag = contactDetails.get(position).getId() + ";"
				+ contactDetails.get(position).getName() + ";"
				+ contactDetails.get(position).getPhotoUri();

		if (inVault)
			holder.mImageView.setTag(String.valueOf((contactDetails.get(
					position).getId() + contactDetails.get(position).getName())
					.hashCode()));
		else
			holder.mImageView.setTag(contactDetails.get(position).getId());
		holder.mCheckBox.setTag(tag);
		holder.mButton.setTag(tag);
		holder.mLinearLayout.setTag(tag);

		holder.setViews();
		holder.populateList(contactDetails.get(position));

		return convertView;
	}

	public void addContact(String id, String name, String phoneNumber,
			String photo) {
		contactDetails.add(new ContactDetails(id, name, phoneNumber, photo));
	}

	/**
	 * Removes only the first contact with a matching id.
	 */
	public void removeContact(String id) {
		for (int i = 0; i < contactDetails.size(); i++) {
			if (contactDetails.get(i).getId().equals(id)) {
				contactDetails.remove(i);
				break;
			}
		}
	}

	public void clearContacts() {
		contactDetails.clear();
	}

	/**
	 * Unlike selectContact(String), this overload also tells the active singleton about the
	 * selection.
	 */
	public void selectContact(int pos) {
		selectedContacts.put(pos, getItem(pos));
		if (inVault)
			ContactsList.getInstance().selectContact(pos);
		else
			ContactsFragment.getInstance().selectContact(pos);
	}

	public void selectContact(String id) {
		for (int i = 0; i < contactDetails.size(); i++) {
			if (getItem(i).getId().equals(id)) {
				selectedContacts.put(i, getItem(i));
				break;
			}
		}
	}

	/**
	 * Each selected entry removes the first contact with the same id. Stored positions are
	 * ignored, so removals cannot shift each other. The selection is then cleared.
	 */
	public void removeSelectedContacts() {
		for (Entry<Integer, ContactDetails> sc : selectedContacts.entrySet()) {
			for (int i = 0; i < contactDetails.size(); i++) {
				if (contactDetails.get(i).getId().equals(sc.getValue().getId())) {
					contactDetails.remove(i);
					break;
				}
			}
		}
		selectedContacts.clear();
	}

	public void unselectContact(int pos) {
		for (Entry<Integer, ContactDetails> select : selectedContacts
				.entrySet()) {
			// The loop stops right after the removal, so iteration does not continue over the
			// changed map.
			if (select.getKey() == pos) {
				selectedContacts.remove(pos);
				if (inVault)
					ContactsList.getInstance().unselectContact(pos);
				else
					ContactsFragment.getInstance().unselectContact(pos);
				break;
			}
		}
	}

	/**
	 * Selects every row locally without notifying ContactsList or ContactsFragment.
	 */
	public void selectAllContacts() {
		for (int i = 0; i < contactDetails.size(); i++)
			selectedContacts.put(i, contactDetails.get(i));
	}

	public void unselectAllContacts() {
		selectedContacts.clear();
	}

	/**
	 * The selection is cleared both when entering and when leaving select mode.
	 */
	public void setSelectMode(boolean state) {
		selectMode = state;
		unselectAllContacts();
	}

	/**
	 * Only the first phone value from each contact's map iteration is kept. Each
	 * ContactInformation needs at least one phone entry, since next() on an empty iterator throws
	 * NoSuchElementException.
	 */
	public void replaceData(ArrayList<ContactInformation> temp) {
		contactDetails.clear();

		for (int i = 0; i < temp.size(); i++) {
			Iterator<ContactPhoneObject> iterator = temp.get(i)
					.getContactPhone().values().iterator();

			String phone = iterator.next().getPhoneNumber();
			contactDetails.add(new ContactDetails(temp.get(i).getContactId(),
					temp.get(i).getContactName(), phone, temp.get(i)
							.getContactPhoto()));
		}
	}
}
