/*
 * Builds one of five alert dialogs, picked by which constructor is called, and reports every user
 * choice to a CustomListener as a single string. Each constructor lays out its views in code: a
 * message above a list, an edit box beside a folder icon, or a plain message with three buttons.
 * The list variants copy and sort their input into listValues, which both the adapter and the
 * click handlers index by position, so rows appear in sorted order. The scan-options variant fills
 * listValues and listItems through configureListValues before building its adapter, and tracks the
 * checked row in pos.
 */
package com.bridarel.supervault;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MyCustomAlertDialog extends AlertDialog {

	/**
	 * Sent to the listener when the folder icon in the configure dialog is tapped, in place of a
	 * typed path.
	 */
	public static final String BROWSE = "dialog.wrong.path.Browse";

	private EditText mDialogEdit;
	private CustomListener mListener;
	private Context ctx;
	/**
	 * Backing list of the current adapter; ArrayAdapter keeps this same list, so adapter position
	 * i and listValues.get(i) always name the same row.
	 */
	private ArrayList<String> listValues;
	/**
	 * Maps each row title to its summary text; only the wrong/change-path and scan-options
	 * variants fill it.
	 */
	private HashMap<String, String> listItems;
	/**
	 * Checked row of the scan-options dialog; -1 means nothing chosen yet, and the other variants
	 * leave it at 0 unused.
	 */
	private int pos;
	private LayoutInflater mInflater;

	// This constructor is used for the wrong directory and change vault dialogs
	public MyCustomAlertDialog(Context context, HashMap<String, String> listMap, CustomListener listener, String option) {
		super(context);
		ctx = context;
		mListener = listener;
		mInflater = LayoutInflater.from(context);
		// Copies the caller's map and sorts its keys, so rows show alphabetically and later
		// changes to listMap don't reach the dialog.
		listItems = new HashMap<String, String>(listMap);
		listValues = new ArrayList<String>(listMap.keySet());
		Collections.sort(listValues);
		
		// Converts 5dp to pixels for the current screen; at density 2.0 this gives 10.0, and at
		// 1.5 it gives 7.5, which the int casts below truncate to 7.
		float marginFloat = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
		
		TextView dialogMessage = new TextView(ctx);
		RelativeLayout.LayoutParams paramsDialogMessage = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		dialogMessage.setLayoutParams(paramsDialogMessage);
		// Exactly "wrong" selects the wrong-path text; any other value selects the change-vault
		// text, and a null option throws here.
		if (option.equals("wrong"))
			dialogMessage.setText(R.string.wrong_vault_path);
		else
			dialogMessage.setText(R.string.change_vault_path);
		dialogMessage.setTextSize(18);
		int paddingDialogMessage = (int)marginFloat;
		dialogMessage.setPadding(paddingDialogMessage, 0, paddingDialogMessage, 0);
		
		ListView dialogList = new ListView(ctx);
		RelativeLayout.LayoutParams paramsListDialog = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		paramsListDialog.topMargin = (int)marginFloat;
		dialogList.setLayoutParams(paramsListDialog);
		int paddingList = (int)marginFloat;
		dialogList.setPadding(paddingList, 0, paddingList, 0);
		dialogList.setCacheColorHint(0);
		// Reuses convertView when the list offers one; each row shows the key as title and its map
		// value as summary.
		dialogList.setAdapter(new ArrayAdapter<String>(ctx, R.layout.dialog_wrong_path_list_item, listValues) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;
				if (convertView == null)
					row = mInflater.inflate(R.layout.dialog_wrong_path_list_item, null);
				else
					row = convertView;
				TextView title = (TextView) row.findViewById(R.id.dialog_wrong_path_item_title);
				TextView summary = (TextView) row.findViewById(R.id.dialog_wrong_path_item_summary);
				title.setText(getItem(position));
				summary.setText(listItems.get(getItem(position)));
				return row;
			}
		});
		dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Reports the tapped key before closing the dialog.
            	mListener.customOnClick(listValues.get(position));
            	dismiss();
            }
		});
		
		LinearLayout dialogLayout = new LinearLayout(ctx);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.addView(dialogMessage);
		dialogLayout.addView(dialogList);
		
		if (option.equals("wrong")) {
			this.setTitle("Wrong SuperVault path!");
			this.setIcon(R.drawable.ic_alert_dialog);
		}
		else {
			this.setTitle("Change Vault");
		}
		this.setView(dialogLayout);
		
		// set cancel button
		this.setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
	}
	
	// this constructor is used by the scan results dialog
	public MyCustomAlertDialog(Context context, ArrayList<String> list, CustomListener listener) {
		super(context);
		ctx = context;
		mListener = listener;
		mInflater = LayoutInflater.from(context);
		// Sorted copy; an empty list is allowed and switches the dialog to its no-results form
		// below.
		listValues = new ArrayList<String>(list);
		Collections.sort(listValues);
		
		float marginFloat = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
		
		TextView dialogMessage = new TextView(ctx);
		RelativeLayout.LayoutParams paramsDialogMessage = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		dialogMessage.setLayoutParams(paramsDialogMessage);
		// With no results only the message is shown, since the list is added only when listValues
		// is non-empty.
		if (listValues.size() > 0)
			dialogMessage.setText(R.string.scan_results_choose_path);
		else
			dialogMessage.setText(R.string.scan_results_no_results);
		dialogMessage.setTextSize(18);
		dialogMessage.setTextColor(Color.WHITE);
		int paddingDialogMessage = (int)marginFloat;
		dialogMessage.setPadding(paddingDialogMessage, 0, paddingDialogMessage, 0);
		
		ListView dialogList = new ListView(ctx);
		RelativeLayout.LayoutParams paramsListDialog = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		dialogList.setLayoutParams(paramsListDialog);
		int paddingList = (int)marginFloat;
		// Vertical padding is twice the horizontal one, e.g. 10px sides and 20px top and bottom at
		// density 2.0.
		dialogList.setPadding(paddingList, paddingList*2, paddingList, paddingList*2);
		dialogList.setCacheColorHint(0);
		dialogList.setAdapter(new ArrayAdapter<String>(ctx, R.layout.dialog_wrong_path_list_item, listValues) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;
				if (convertView == null)
					row = mInflater.inflate(R.layout.dialog_wrong_path_list_item, null);
				else
					row = convertView;
				TextView title = (TextView) row.findViewById(R.id.dialog_wrong_path_item_title);
				TextView summary = (TextView) row.findViewById(R.id.dialog_wrong_path_item_summary);
				// Plain path strings have no summary, so the title view is hidden and the path
				// goes in the summary view.
				title.setVisibility(View.GONE);
				summary.setText(getItem(position));
				summary.setTextSize(17);
				// Half the 5dp margin above and below each row, e.g. 10px / 2 = 5px at density
				// 2.0.
				summary.setPadding(0, (int)(marginFloat/2), 0, (int)(marginFloat/2));
				return row;
			}
		});
		dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Unlike the wrong-path list, this does not dismiss; the listener receives the
            	// path and decides what happens next.
            	mListener.customOnClick(listValues.get(position));
            }
		});
		
		LinearLayout dialogLayout = new LinearLayout(ctx);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.addView(dialogMessage);
		if (listValues.size() > 0)
			dialogLayout.addView(dialogList);
		
		this.setTitle("Scan results");
		this.setView(dialogLayout);
		
		// set cancel button
		this.setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel reports "remove_dialog" to the listener instead of calling dismiss
				// itself.
				mListener.customOnClick("remove_dialog");
			}
		});
	}
	
	// this constructor is used by configure dialog
	public MyCustomAlertDialog(Context context, CustomListener listener) {
		super(context);
		ctx = context;
		mListener = listener;
		float marginFloat = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
		TextView dialogMessage = new TextView(ctx);
		RelativeLayout.LayoutParams paramsDialogMessage = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		paramsDialogMessage.setMargins((int)marginFloat, 0, (int)marginFloat, 0);
		dialogMessage.setLayoutParams(paramsDialogMessage);
		dialogMessage.setText(R.string.enter_super_vault_directory_path);
		dialogMessage.setTextColor(Color.WHITE);
		dialogMessage.setTextSize(18);
		dialogMessage.setGravity(Gravity.CENTER_HORIZONTAL);

		mDialogEdit = new EditText(ctx);
		// Zero width with weight 1 makes the edit box take all horizontal space the folder icon
		// leaves over.
		LinearLayout.LayoutParams paramsDialogEdit = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 1.0f);
		mDialogEdit.setGravity(Gravity.CENTER_VERTICAL);
		mDialogEdit.setLayoutParams(paramsDialogEdit);
		mDialogEdit.setTextSize(18);
		mDialogEdit.setTextColor(Color.BLACK);
		// Edit padding is 5dp in pixels plus 2 raw pixels, e.g. 12px at density 2.0.
		int paddingDialog = (int)marginFloat+2;
		mDialogEdit.setPadding(paddingDialog, 0, paddingDialog, 0);
		mDialogEdit.setSingleLine();

		ImageView dialogBrowse = new ImageView(ctx);
		FrameLayout.LayoutParams paramsDialogBrowse = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
		dialogBrowse.setLayoutParams(paramsDialogBrowse);
		dialogBrowse.setImageResource(R.drawable.icon_folder_file_manager);
		dialogBrowse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Browse request goes to the listener while the dialog stays open, so a picked
				// folder can later be written back with setDialogEditText.
				mListener.customOnClick(BROWSE);
			}
		});

		LinearLayout buttonLayout = new LinearLayout(ctx);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.addView(mDialogEdit);
		buttonLayout.addView(dialogBrowse);
		buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		int paddingButton = (int)marginFloat;
		buttonLayout.setPadding(paddingButton, paddingButton, 0, 0);

		LinearLayout dialogLayout = new LinearLayout(ctx);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.addView(dialogMessage);
		dialogLayout.addView(buttonLayout);

		this.setTitle("Configure SuperVault path");
		this.setView(dialogLayout);
		// set ok button; its real click handler is attached in onShow so the dialog stays open
		this.setButton(BUTTON_POSITIVE, "Set path", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		this.setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		
		// getButton returns null until the dialog is shown, so the positive button's View listener
		// can only be replaced here.
		this.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = getButton(BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the raw edit text on each press, untrimmed and possibly empty;
						// checking it is left to the listener.
						mListener.customOnClick(mDialogEdit.getText().toString());
					}
				});
			}
		});
	}
	
	// this consutructor is used when the vault is not found
	public MyCustomAlertDialog(Context context, String msg, CustomListener listener) {
		super(context);
		ctx = context;
		mListener = listener;
		this.setTitle("SuperVault not found");
		// Message only, no custom view; the three buttons report "back" or "wizard", or just close
		// the dialog on Cancel.
		this.setMessage(msg);
		this.setButton(BUTTON_POSITIVE, "Back", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.customOnClick("back");
			}
		});
		this.setButton(BUTTON_NEUTRAL, "Wizard", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.customOnClick("wizard");
			}
		});
		this.setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
	}
	
	// this constructor is used by the scan options dialog
	public MyCustomAlertDialog(String option, Context context, CustomListener listener) {
		super(context);
		// Starts with no row checked, so the Scan button falls back to the first option until the
		// user taps a row.
		pos = -1;
		ctx = context;
		mListener = listener;
		mInflater = LayoutInflater.from(context);
		// Must run before the adapter is built, because the adapter wraps listValues and getView
		// reads summaries from listItems.
		configureListValues("scan");
		this.setTitle("Scan options");
		float marginFloat = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
		
		ListView scanOptionsList = new ListView(ctx);
		RelativeLayout.LayoutParams paramsListDialog = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		paramsListDialog.topMargin = (int)marginFloat;
		paramsListDialog.leftMargin = (int)marginFloat;
		paramsListDialog.rightMargin = (int)marginFloat;
		scanOptionsList.setLayoutParams(paramsListDialog);
		scanOptionsList.setCacheColorHint(0);
		scanOptionsList.setAdapter(new ArrayAdapter<String>(ctx, R.layout.title_summary_radio_list_item, listValues) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;
				if (convertView == null)
					row = mInflater.inflate(R.layout.title_summary_radio_list_item, null);
				else
					row = convertView;
				TextView title = (TextView) row.findViewById(R.id.title_summary_radio_list_item_title);
				TextView summary = (TextView) row.findViewById(R.id.title_summary_radio_list_item_summary);
				RadioButton radio = (RadioButton) row.findViewById(R.id.title_summary_radio_list_item_radio);
				title.setText(getItem(position));
				summary.setText(listItems.get(getItem(position)));
				// Radio state is set from pos on every bind, so a recycled row never keeps the
				// check of the row it last showed.
				if (pos == position)
					radio.setChecked(true);
				else
					radio.setChecked(false);
				return row;
			}
		});
		scanOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Records the choice in pos, checks the tapped row's radio, then unchecks the
            	// radios of the other rows currently attached; rows bound later take their state
            	// from pos in getView.
            	pos = position;
            	RadioButton r = (RadioButton) v.findViewById(R.id.title_summary_radio_list_item_radio);
            	if (r != null)
            		r.setChecked(true);
            	int items = parent.getChildCount();
            	for (int i = 0; i < items; i++) {
            		if (i == position)
            			continue;
            		View item = parent.getChildAt(i);
            		if (item != null) {
            			RadioButton r1 = (RadioButton) item.findViewById(R.id.title_summary_radio_list_item_radio);
            			if (r1 != null)
            				r1.setChecked(false);
            		}
            	}
            }
		});
		
		LinearLayout dialogLayout = new LinearLayout(ctx);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.addView(scanOptionsList);
		
		this.setView(dialogLayout);
		
		this.setButton(BUTTON_POSITIVE, "Scan", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String opt;
				// An out-of-range or unset pos (-1) falls back to the first scan option's title,
				// so the listener always receives a title.
				if (pos > -1 && pos < listValues.size())
					opt = listValues.get(pos);
				else
					opt = ctx.getResources().getString(R.string.first_scan_option_title);
				mListener.customOnClick(opt);
			}
		});
	}
	
	/**
	 * Only "scan" is handled; any other option leaves both collections unchanged. Existing
	 * collections are cleared and refilled rather than replaced, so an adapter already holding
	 * listValues sees the new rows.
	 */
	private void configureListValues(String option) {
		if (option.equals("scan")) {
			Resources res = ctx.getResources();
			if (listValues == null)
				listValues = new ArrayList<String>();
			else
				listValues.clear();
			listValues.add(res.getString(R.string.first_scan_option_title));
			listValues.add(res.getString(R.string.second_scan_option_title));
			
			if (listItems == null)
				listItems = new HashMap<String, String>();
			else
				listItems.clear();
			// Titles are the map keys, so getView finds each summary by the same string it shows
			// as the title.
			listItems.put(res.getString(R.string.first_scan_option_title), res.getString(R.string.first_scan_option_summary));
			listItems.put(res.getString(R.string.second_scan_option_title), res.getString(R.string.second_scan_option_summary));
		}
	}
	
	// this method is used to set the edit text
	public void setDialogEditText(String text) {
		// Only the configure-path constructor creates the edit box; on every other variant this
		// call does nothing.
		if (mDialogEdit == null)
			return;
		
		mDialogEdit.setText(text);
	}
	
	// custom listener interface
	// is used to point to the string of button clicked
	public interface CustomListener {
		/**
		 * Receives the chosen value: a list key or path, a typed path, BROWSE, "back", "wizard",
		 * "remove_dialog", or a scan option title.
		 */
		void customOnClick(String text);
	}
}
