/*
 * Shows a settings list for the background lock service and turns each row click into a stored
 * preference change and, for some rows, a command intent to that service. onCreateView builds the
 * adapter and fills its rows from the default SharedPreferences. A click is routed by the row's
 * tag string. Toggle rows flip their checked flag, redraw, and save the new value. The lock and
 * icon rows also send an intent whose "ServiceAction" extra names the operation. onResume resets
 * the lock row to whether the service is really running, and the public setNotificationIcon
 * reposts the status-bar notification with a chosen icon.
 */
package com.bridarel.supervault;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Rows are ItemDetails objects held by the inner adapter, and the row tags tie each row to its
 * handler.
 */
public class AppsSettingsFragment extends Fragment {
	private Context context;
	private ListView mListView;
	
	private SettingsAdapter mSettingsAdapter;
	
	/**
	 * Values sent as the "ServiceAction" extra by activateLockService. START_SERVICE and
	 * START_FOREGROUND_SERVICE differ only in whether the service is asked to run with a
	 * notification icon.
	 */
	private static final String START_SERVICE = "com.bridarel.supervault.StartLockService";
	private static final String START_FOREGROUND_SERVICE = "com.bridarel.supervault.StartLockServiceInForeground";
	private static final String STOP_SERVICE = "com.bridarel.supervault.PowerOFF";
	private static final String START_FOREGROUND = "com.bridarel.supervault.StartForeground";
	private static final String STOP_FOREGROUND = "com.bridarel.supervault.StopForeground";
	/**
	 * Action set on the intent behind the notification built in setNotificationIcon.
	 */
	private static final String LOGIN = "com.bridarel.supervault.SV_LOGIN";
	
	/**
	 * Ids passed to the hosting activity's showDialog for the two rows that open dialogs.
	 */
	private static final int DIALOG_CHANGE_ICON = 10;
	private static final int DIALOG_RELOCK_ACTION = 11;
	
	/**
	 * Row tags used by the click listener, setServiceStatusActive and setNotificationIcon to find
	 * rows. Separators get an empty tag, so they match none of these.
	 */
	private static final String TAG_LOCK = "lock_status";
	private static final String TAG_HIDE_ICON = "hide_notification_icon";
	private static final String TAG_CHANGE_ICON = "change_notification_icon";
	private static final String TAG_RELOCK = "relock_screen_off_status";
	private static final String TAG_RELOCK_ACTION = "relock_screen_off_action";

	/**
	 * Values returned by getItemViewType. ListView needs them to run from 0 to getViewTypeCount()
	 * - 1, so TYPE_MAX_COUNT is 3.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_ITEM_CHECK = 1;
	private static final int TYPE_SEPARATOR = 2;
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
	
	/**
	 * Keys in the default SharedPreferences. addSettings reads KEY_RELOCK with a default of true
	 * and the other two with false.
	 */
	private static final String KEY_ACTIVE_LOCK = "activeLock";
	private static final String KEY_HIDE_NOTIFICATION = "hideNotificationIcon";
	private static final String KEY_RELOCK = "relockWhenScreenOff";
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.apps_settings_layout, container, false);
		
		// Kept for the preference lookups in later click handlers, which run after the fragment is
		// attached.
		context = getActivity();
		mListView = (ListView) fragmentView.findViewById(R.id.apps_settings_list);
		mSettingsAdapter = new SettingsAdapter(context);
		mListView.setAdapter(mSettingsAdapter);

		setViews();
		addSettings();

		return fragmentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The running service, not the stored KEY_ACTIVE_LOCK flag, decides the lock row's
		// checkbox and summary on every resume.
		if(isMyServiceRunning())
			mSettingsAdapter.setServiceStatusActive(true);
		else
			mSettingsAdapter.setServiceStatusActive(false);
		// Without this the list would keep showing the row state from before the check.
		mSettingsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Matches running services by fully qualified class name. It returns true as soon as one match
	 * is found.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.bridarel.supervault.SuperVaultBaseService".equals(service.service.getClassName()))
	            return true;
	    }
	    return false;
	}
	
	/**
	 * Adds seven rows in display order: separator, Active Lock, separator, hide icon, change icon,
	 * relock, and relock action. List positions follow this insertion order.
	 */
	private void addSettings() {
		//add the settings items, titles, summaries (if needed) and tags
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		//get SharedPreferences data
		boolean changeLockStatus = preferences.getBoolean(KEY_ACTIVE_LOCK, false);
		boolean hideNotificationIcon = preferences.getBoolean(KEY_HIDE_NOTIFICATION, false);
		boolean relockWhenScreenOff = preferences.getBoolean(KEY_RELOCK, true);
		
		String text = "";
		// The summary text follows the stored flag, not the live service state, until onResume
		// overwrites it.
		int resourceId = (changeLockStatus == true) ? R.string.lock_app_service_active 
				: R.string.lock_app_service_inactive; 

		mSettingsAdapter.addItem(false, TYPE_SEPARATOR, "Lock Options", "", "");
		mSettingsAdapter.addItem(changeLockStatus, TYPE_ITEM_CHECK, "Active Lock", getResources().getString(resourceId), TAG_LOCK);
		mSettingsAdapter.addItem(false, TYPE_SEPARATOR, "Advanced settings", "", "");
		text = getResources().getString(R.string.hide_notification_icon_summary);
		mSettingsAdapter.addItem(hideNotificationIcon, TYPE_ITEM_CHECK, "Hide Notification Icon", text, TAG_HIDE_ICON);
		mSettingsAdapter.addItem(false, TYPE_ITEM, "Notification Icon Change", "Change status bar icon", TAG_CHANGE_ICON);
		text = getResources().getString(R.string.relock_when_screen_off);
		String text2 = getResources().getString(R.string.relock_when_screen_off_summary);
		mSettingsAdapter.addItem(relockWhenScreenOff, TYPE_ITEM_CHECK, text, text2, TAG_RELOCK);
		text = getResources().getString(R.string.relock_screen_off_action_summary);
		mSettingsAdapter.addItem(false, TYPE_ITEM, "Relock ScreenOFF Action", text, TAG_RELOCK_ACTION);
	}
	
	private void setViews() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Separators are disabled through isEnabled, so a click only ever comes from a row
				// with a real tag. The tags of the two plain rows lead to dialogs and not to
				// toggles.
				String itemTag = mSettingsAdapter.getItem(position).getTag();
				if(itemTag.equals(TAG_LOCK)) {
					//activate or stop the lock background service
					setServiceLockStatus(position, mSettingsAdapter.getItem(position).getChecked());
				} else if(itemTag.equals(TAG_HIDE_ICON)) {
					//hide or show the notification bar icon
					setNotificationIconState(position, mSettingsAdapter.getItem(position).getChecked());
				} else if(itemTag.equals(TAG_RELOCK)) {
					//enable or disable the relock when screen off feature
					setRelockState(position, mSettingsAdapter.getItem(position).getChecked());
				} else if(itemTag.equals(TAG_CHANGE_ICON)) {
					//change the notification bar icon
					changeNotificationIconDialog();
				} else if(itemTag.equals(TAG_RELOCK_ACTION)) {
					//change the relock action when the screen is turned off and on
					setRelockActionDialog();
				}
			}
		});
	}
	
	/**
	 * currentState is the row's state before the click, so false means the user is turning the
	 * lock on. For example, if the hide-icon preference is true, START_SERVICE is sent; otherwise
	 * START_FOREGROUND_SERVICE is sent, so the service shows its icon.
	 */
	private void setServiceLockStatus(int position, boolean currentState) {
		//check to see if the notification bar icon will be visible or not
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean state = preferences.getBoolean(KEY_HIDE_NOTIFICATION, false);

		if(currentState == false) {
			//start the lock service
			if(state == true)
				activateLockService(START_SERVICE);
			else
				activateLockService(START_FOREGROUND_SERVICE);
			mSettingsAdapter.getItem(position).setSummary(getResources().getString(R.string.lock_app_service_active));
			mSettingsAdapter.getItem(position).setChecked(true);
			mSettingsAdapter.notifyDataSetChanged();
			
			Toast.makeText(getActivity(), "Lock Service started!", Toast.LENGTH_SHORT).show();
		} else {
			//stop or destroy the lock service
			mSettingsAdapter.getItem(position).setSummary(getResources().getString(R.string.lock_app_service_inactive));
			mSettingsAdapter.getItem(position).setChecked(false);
			mSettingsAdapter.notifyDataSetChanged();
			// The row is updated before the stop command is sent. Starting does the reverse.
			activateLockService(STOP_SERVICE);
			
			Toast.makeText(getActivity(), "Lock Service stopped!", Toast.LENGTH_SHORT).show();
		}
		SharedPreferences.Editor editor = preferences.edit();
		// Stores the inverse of the previous state, so the preference matches the row's new
		// checked flag.
		editor.putBoolean(KEY_ACTIVE_LOCK, (currentState == false) ? true : false);
		editor.commit();
	}
	
	/**
	 * currentState true means the icon was hidden and is now to be shown, which sends
	 * START_FOREGROUND. The service gets a command only when the stored lock flag is on, but the
	 * preference is always saved. A later start in setServiceLockStatus reads it to choose between
	 * the plain and the foreground start.
	 */
	private void setNotificationIconState(int position, boolean currentState) {
		//check to see if the lock service is active, so the foreground mode will be started or stopped
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean active = preferences.getBoolean(KEY_ACTIVE_LOCK, false);
		mSettingsAdapter.getItem(position).setChecked((currentState == false) ? true : false);
		mSettingsAdapter.notifyDataSetChanged();
		
		if(active == true) {
			//enable or stop the foreground state of the service
			if(currentState == true)
				//show icon
				activateLockService(START_FOREGROUND);
			else
				//hide icon
				activateLockService(STOP_FOREGROUND);
		}
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_HIDE_NOTIFICATION, (currentState == false) ? true : false);
		editor.commit();
	}
	
	/*
	 * Activate, deactivate the background lock service or enable/stop the foreground state
	 */
	private void activateLockService(String extra) {
		// The intent is resolved by action and limited to this app's own package. The extra
		// chooses the operation.
		Intent serviceIntent = new Intent();  
		serviceIntent.setAction("com.bridarel.supervault.SuperVaultBaseService");
		serviceIntent.setPackage(getActivity().getPackageName());
		serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		serviceIntent.putExtra("ServiceAction", extra);
		getActivity().startService(serviceIntent);
	}
	
	/**
	 * Only the row and the preference change here. No intent is sent to the service.
	 */
	private void setRelockState(int position, boolean currentState) {
		mSettingsAdapter.getItem(position).setChecked((currentState == false) ? true : false);
		mSettingsAdapter.notifyDataSetChanged();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_RELOCK, (currentState == false) ? true : false);
		editor.commit();
	}
	
	/*
	 * When the "Change Icon" option is clicked, show the dialog with the list of them
	 */
	private void changeNotificationIconDialog() {
		((SvFragmentTabs)getActivity()).showDialog(DIALOG_CHANGE_ICON, "Settings");
	}

	/*
	 * Change the action when the screen will be turned off
	 */
	private void setRelockActionDialog() {
		((SvFragmentTabs)getActivity()).showDialog(DIALOG_RELOCK_ACTION, "Settings");
	}
	
	/*
	 * Get the notification background icon selected and change it.
	 * The icon is changed only if the lock service is active and the icon is not hidden
	 */
	public void setNotificationIcon(String icon) {
		// These defaults apply when a tagged row is missing. The loop stops once both rows are
		// found. With the rows from addSettings, lock is at position 1 and hide-icon at 3, so the
		// loop ends at i = 3.
		boolean changeLockStatus = true; //assume that it's running
		boolean hideNotificationIcon = false;
		int i, c = 0;
		
		for(i = 0; i < mSettingsAdapter.getCount(); i++) {
			if(mSettingsAdapter.getItem(i).getTag().equals(TAG_LOCK)) {
				changeLockStatus = mSettingsAdapter.getItem(i).getChecked();
				c ++;
			} else if((mSettingsAdapter.getItem(i).getTag().equals(TAG_HIDE_ICON))) {
				hideNotificationIcon = mSettingsAdapter.getItem(i).getChecked();
				c ++;
			}
			
			if(c == 2) break;
		}
		
		// The notification is reposted only when the lock row is checked and the hide-icon row is
		// not. It reads the rows' current state, not the preferences.
		if(changeLockStatus == true && hideNotificationIcon == false) {
			//we need to change the icon displayed in the notification bar
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(ns);
			int id = 0;

			// A name other than these four leaves id at 0.
			if(icon.equals("gray")) id = R.drawable.ic_stat_notify_lock_gray;
			else if(icon.equals("green")) id = R.drawable.ic_stat_notify_lock_green;
			else if(icon.equals("white")) id = R.drawable.ic_stat_notify_lock_white;
			else if(icon.equals("transparent")) id = R.drawable.transparent_selector;

			CharSequence tickerText = "SuperVault Lock Service has started";
			long when = System.currentTimeMillis();
			Notification notification = new Notification(id, tickerText, when);
			Context context = getActivity();
			CharSequence contentTitle = "SuperVault";
			CharSequence contentText = "SuperVault Lock Service is active!";
			Intent mIntent = new Intent(getActivity(), Vault.class);
			mIntent.setAction(LOGIN);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			// Tapping the notification opens Vault with the LOGIN action in a new task that is
			// kept out of recents.
			PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, mIntent, 0);

			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			// Assigning the flag replaces any earlier flags. FLAG_NO_CLEAR stops a clear-all from
			// removing the notification.
			notification.flags = Notification.FLAG_NO_CLEAR;
			final int HELLO_ID = 782;

			// Posting again with the same id replaces this app's earlier notification that has
			// that id.
			mNotificationManager.notify(HELLO_ID, notification);
		}
	}
	
	/**
	 * Holds row state in memory, and click handlers change that state directly through getItem.
	 * Changes show only after notifyDataSetChanged.
	 */
	private class SettingsAdapter extends BaseAdapter {
		private ArrayList<ItemDetails> mItems = new ArrayList<ItemDetails>();
		private LayoutInflater mInflater;
		
		public SettingsAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		private class ItemDetails {
			private boolean checked;
			private int type;
			private String title;
			private String summary;
			private String tag;
			
			public ItemDetails(boolean checked, int type, String title, String summary, String tag) {
				this.checked = checked;
				this.type = type;
				this.title = title;
				this.tag = tag;
				this.summary = summary;
			}

			public int getType() {
				return type;
			}
			
			public String getTitle() {
				return title;
			}
			
			public String getTag() {
				return tag;
			}
			
			public String getSummary() {
				return summary;
			}
			
			public void setSummary(String summary) {
				this.summary = summary;
			}
			
			public boolean getChecked() {
				return checked;
			}
			
			public void setChecked(boolean checked) {
				this.checked = checked;
			}
		}
		
		/**
		 * No check for duplicate tags is made. Lookups by tag use the first match.
		 */
		public void addItem(boolean checked, int type, String title, String summary, String tag) {
			mItems.add(new ItemDetails(checked, type, title, summary, tag));
		}
		
		@Override
		public int getItemViewType(int position) {
			ItemDetails mItem = getItem(position);
			return mItem.getType();
		}
		
		@Override
		public int getViewTypeCount() { return TYPE_MAX_COUNT; }
		
		@Override
		public boolean isEnabled(int position) {
			// Separators return false here, so ListView does not deliver clicks for them.
			return (getItem(position).getType() != TYPE_SEPARATOR);
		}

		@Override
		public int getCount() { return mItems.size(); }

		@Override
		public ItemDetails getItem(int position) { return mItems.get(position); }

		@Override
		public long getItemId(int position) { return position; }
		
		/**
		 * Changes only the first TAG_LOCK row. The caller must call notifyDataSetChanged
		 * afterwards.
		 */
		public void setServiceStatusActive(boolean active) {
			for(int i = 0; i < getCount(); i++)
				if(getItem(i).getTag().equals(TAG_LOCK)) {
					getItem(i).setChecked(active);
					if(active)
						getItem(i).setSummary(getResources().getString(R.string.lock_app_service_active));
					else
						getItem(i).setSummary(getResources().getString(R.string.lock_app_service_inactive));
					break;
				}
		}
		
		private class ViewHolder {
			private CheckBox mCheckBox;
			private TextView mTextView;
			private TextView mTextSummary;
			
			/**
			 * The fields filled depend on the row type. A separator holder has no summary or
			 * checkbox, and this switch never touches them.
			 */
			public void setViews(int position) {
				int type = getItem(position).getType();
				switch(type) {
				case TYPE_ITEM:
					mTextView.setText(getItem(position).getTitle());
					mTextSummary.setText(getItem(position).getSummary());
					break;
				case TYPE_ITEM_CHECK:
					mTextView.setText(getItem(position).getTitle());
					mTextSummary.setText(getItem(position).getSummary());
					mCheckBox.setChecked(getItem(position).getChecked());
					break;
				case TYPE_SEPARATOR:
					mTextView.setText(getItem(position).getTitle());
					break;
				}
			}
		}
		
		/**
		 * Shared across calls but reassigned on each getView before use, so it is only a scratch
		 * slot.
		 */
		private ViewHolder holder;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			// Because getItemViewType and getViewTypeCount are set, ListView hands back only a
			// recycled view of the same type. The holder in its tag therefore has the fields that
			// this row type needs.
			if(convertView == null) {
				holder = new ViewHolder();
				switch(type) {
				case TYPE_ITEM:
					convertView = mInflater.inflate(R.layout.apps_settings_item, null);
					holder.mTextView = (TextView) convertView.findViewById(R.id.apps_settings_item_title);
					holder.mTextSummary = (TextView) convertView.findViewById(R.id.apps_settings_item_summary);
					break;
				case TYPE_ITEM_CHECK:
					convertView = mInflater.inflate(R.layout.apps_settings_item_check, null);
					holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.apps_settings_item_check_checkbox);
					holder.mTextView = (TextView) convertView.findViewById(R.id.apps_settings_item_check_title);
					holder.mTextSummary = (TextView) convertView.findViewById(R.id.apps_settings_item_check_summary);
					break;
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.apps_settings_separator, null);
					holder.mTextView = (TextView) convertView.findViewById(R.id.apps_settings_separator_title);
					break;
				}
				// The holder is stored so that a recycled view skips findViewById.
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			holder.setViews(position);
			return convertView;
		}	
	}
}
