/*
 * Replaces the standard ListPreference dialog with rows that each show a label, a radio button and
 * an icon. Tapping a row passes its position to setResult, which asks the change listener, stores
 * the matching tag under KEY_ICON and closes the dialog.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class MyCustomListPreference extends ListPreference {

	/**
	 * ICONS, LABELS and TAGS are parallel arrays indexed by row position, so the entry values must
	 * not have more than two items.
	 */
	private static final int[] ICONS = new int[] {R.drawable.ic_dialog_sms_large, R.drawable.ic_dialog_sms_small};
	private static final String[] LABELS = new String[] {"Large Icon", "Small Icon"};
	private static final String[] TAGS = new String[] {"large", "small"};
	private static final String KEY_ICON = "notificationIcon";
	private Context context;
	
	public MyCustomListPreference(Context context) {
		super(context);
		this.context = context;
	}

	public MyCustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// The checked row is found from the value stored under the preference key, defaulting to
		// "1"; if no entry matches, the index is -1 and no radio is checked.
		int index = findIndexOfValue(getSharedPreferences().getString(
				getKey(), "1"));
		ListAdapter listAdapter = new CustomArrayAdapter(getContext(), R.layout.custom_list_preference_item, 
				getEntryValues(), index, this);
		builder.setAdapter(listAdapter, this);
		super.onPrepareDialogBuilder(builder);		
	}
	
	public class CustomArrayAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener {
		
		int index;
		MyCustomListPreference mc;
		
		public CustomArrayAdapter(Context context, int textViewResourceId, CharSequence[] objects, int selected,
				MyCustomListPreference mc) {
			super(context, textViewResourceId, objects);
			this.index = selected;
			this.mc = mc;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated fresh, and this requires the context to be an Activity.
			View row = ((Activity)getContext()).getLayoutInflater().inflate(
					R.layout.custom_list_preference_item, parent, false);
			// The row id is set to the position so that onClick can recover which row was tapped.
			row.setId(position);
			row.setOnClickListener(this);
			TextView tv = (TextView) row.findViewById(R.id.custom_list_preference_label);
			tv.setText(LABELS[position]);
			RadioButton tb = (RadioButton) row.findViewById(R.id.custom_list_preference_radio);
			if (position == index) {
				tb.setChecked(true);
			}
			// The radio button is not clickable, so taps reach the row's listener.
			tb.setClickable(false);
			ImageView icon = (ImageView) row.findViewById(R.id.custom_list_preference_icon);
			icon.setImageResource(ICONS[position]);
			return row;
		}
		
		@Override
		public void onClick(View v) {
			mc.setResult(v.getId());
		}
	}
	
	/**
	 * The listener receives the position as text ("0" or "1"), but the stored value is the tag
	 * ("large" or "small"); the dialog closes even if the listener refuses the change.
	 */
	public void setResult(int clicked) {
		if (callChangeListener("" + clicked)) {
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			edit.putString(KEY_ICON, TAGS[clicked]);
			edit.commit();
		}
		getDialog().dismiss();
	}
}
