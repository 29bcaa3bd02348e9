/*
 * Builds one of several dialogs, chosen by the "dialogId" argument that one of the newInstance
 * factories stores: a confirmation to remove an app from the protected list, a list for moving
 * selected files or contacts into a folder, a form for creating a new folder, and a single-choice
 * list for two settings. Folder creation checks the name on the UI thread, then runs a background
 * task that calls Utils.generateDirectoryKeyFile on a path under the vault and reports the result
 * back to the hosting activity. Depending on the dialog, the host activity is cast to
 * SvFragmentTabs or HideFileFragmentTabs, so each id must be shown from the matching activity.
 */
package com.bridarel.supervault;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MyCustomDialogFragment extends DialogFragment {
	
	/**
	 * Holds the most recent dialog built by onCreateDialog or showCustomDialogPreference.
	 */
	private Dialog dialog;
	private ArrayAdapter<String> myAdapter;
	/**
	 * These are the two error labels of the create-folder dialog; onPostExecute also reuses
	 * existName for the not-safe and I/O failure messages.
	 */
	private TextView existName, incorrectName;
	private ProgressBar mProgressBarCreateFolder;
	/**
	 * These ids are matched in onCreateDialog, and any other id yields a null dialog; the move
	 * list opens the create-folder dialog by passing the literal 16, which equals
	 * DIALOG_CREATE_NEW_FOLDER.
	 */
	private static final int DIALOG_REMOVE_APP = 1;
	private static final int DIALOG_CHANGE_ICON = 10;
    private static final int DIALOG_RELOCK_ACTION = 11;
	private static final int DIALOG_MOVE_TO = 15, DIALOG_CREATE_NEW_FOLDER = 16;
	/**
	 * SAFE and FILE_EXIST are compared with the status returned by createNewFolder, while NOT_SAFE
	 * and NO_FILE are set by the task when an exception is caught; the two paths are appended to
	 * vaultPath, followed by the folder name.
	 */
	private static final String SAFE = "com.bridarel.supervault.safe",
			NOT_SAFE = "com.bridarel.supervault.not_safe",
			NO_FILE = "com.bridarel.supervault.no_file",
			FILE_EXIST = "com.bridarel.supervault.file_exist",
			CONTACTS_FOLDER_PATH = "/SuperVault/Contacts/",
			OTHER_FOLDERS_PATH = "/SuperVault/Other/";
	/**
	 * This field is static, so all instances share it; it is set only by the file-list factory,
	 * and createNewFolder reads whatever value the last such call left.
	 */
	private static String vaultPath;
	private static final String KEY_NOTIFICATION_ICON = "notificationIconChange";
	/**
	 * Maps each display label to the value that is stored; labels are sorted for display, and the
	 * chosen label's value is saved under KEY_NOTIFICATION_ICON.
	 */
	private static final HashMap<String, String> iconOptions = new HashMap<String, String>() {{
		put("Gray", "gray");
	    put("Green", "green");
	    put("White", "white");
	    put("Transparent", "transparent");
	}};
    // The key of the relock screen off action setting
    private static final String KEY_RELOCK_ACTION = "relockScreenOffAction";
    private static final HashMap<String, String> relockOptions = new HashMap<String, String>() {{
        put("Home Screen", "home");
        put("Lock Screen", "lock");
    }};
	
	public static MyCustomDialogFragment newInstance(int id, String app, 
			String activity, String pack) {
		MyCustomDialogFragment cdf = new MyCustomDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialogId", id);
		args.putString("appName", app);
		args.putString("activityName", activity);
		args.putString("packName", pack);
		cdf.setArguments(args);
		return cdf;
	}
	/**
	 * Besides filling the arguments, this factory overwrites the shared vaultPath; selectedFileNr
	 * only decides whether the title is singular or plural.
	 */
	public static MyCustomDialogFragment newInstance(String tab, int id, int selectedFileNr, ArrayList<String> fList,
			String path) {
		vaultPath = path;
		MyCustomDialogFragment cdf = new MyCustomDialogFragment();
		Bundle args = new Bundle();
		args.putString("fragmentTab", tab);
		args.putInt("dialogId", id);
		args.putInt("selectedFileNr", selectedFileNr);
		args.putStringArrayList("fList", fList);
		cdf.setArguments(args);
		return cdf;
	}
	public static MyCustomDialogFragment newInstance(int id, String fragmentTab) {
		MyCustomDialogFragment cdf = new MyCustomDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialogId", id);
		args.putString("fragmentTab", fragmentTab);
		cdf.setArguments(args);
		return cdf;
	}
    public static MyCustomDialogFragment newInstance(int id) {
        MyCustomDialogFragment cdf = new MyCustomDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialogId", id);
        cdf.setArguments(args);
        return cdf;
    }
	
	/**
	 * Every branch reads getArguments(), so the fragment must be created through a newInstance
	 * factory or the arguments will be null.
	 */
	@Override
	public Dialog onCreateDialog (Bundle savedIstanceState) {
		// get arguments
		int id = getArguments().getInt("dialogId");
		
		// prepare the alert box
		AlertDialog.Builder builder = null;
		
		switch (id) {
		case DIALOG_REMOVE_APP:
			final String app = getArguments().getString("appName");
			final String activity = getArguments().getString("activityName");
			final String pack = getArguments().getString("packName");
			String pattern;
			String msg ;
			pattern = getResources().getString(R.string.remove_app_from_protected_list);
			// The app name is inserted into the placeholder of the string resource pattern.
			msg = String.format(pattern, app);
			// set message body for the alert dialog 
			builder = new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_alert_dialog)
					.setTitle("Remove " + app)
					.setMessage(msg)
					.setPositiveButton("Remove",
							new DialogInterface.OnClickListener() {
								// Passes the three stored names and the list label "Protected" to
								// the host, which does the removal.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									((SvFragmentTabs) getActivity())
										.removeAppsFromProtectedList(app, activity, pack, "Protected");
								}
							})

					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							});
			return builder.create();
		case DIALOG_MOVE_TO:
			final String fragmentTab = getArguments().getString("fragmentTab");
			final int fNr = getArguments().getInt("selectedFileNr");
			ArrayList<String> fList = getArguments().getStringArrayList("fList");
			myAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.list_item_move, fList);
			builder = new AlertDialog.Builder(getActivity()).setAdapter(
					myAdapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							String selectedFolder = myAdapter.getItem(item).toString();
							// Folder labels may carry a count suffix, so "Photos(3)" is cut to
							// "Photos" before use; this matches the "(0)" suffix that
							// onPostExecute adds to a new folder.
							if (selectedFolder.contains(("("))) {
								selectedFolder = selectedFolder.substring(0,
										selectedFolder.indexOf(("(")));
							}
							// The "Create New Folder" entry (case ignored) opens the create-folder
							// dialog through the host instead of moving anything.
							if (selectedFolder.equalsIgnoreCase("Create New Folder")) {
								((HideFileFragmentTabs) getActivity()).showDialog(
										16, fragmentTab);
							} else {
								((HideFileFragmentTabs) getActivity())
										.moveFilesToVault(selectedFolder, fragmentTab);
							}
						}
					});
			if (fragmentTab.equals("Others")) {
				// An fNr of 0 or 1 gives the singular title, and 2 or more gives the plural.
				if (fNr < 2) {
					builder.setTitle("Move file to");
				} else {
					builder.setTitle("Move selected files to");
				}
			} else {
				if (fNr < 2) {
					builder.setTitle("Move contact to");
				} else {
					builder.setTitle("Move selected contacts to");
				}
			}
			myAdapter.notifyDataSetChanged();
			AlertDialog alert = builder.create();
			dialog = alert;
			return dialog;
		case DIALOG_CREATE_NEW_FOLDER:
			final String tab = getArguments().getString("fragmentTab");
			dialog = new Dialog(getActivity());
			dialog.setTitle("Create New Folder");
			dialog.setContentView(R.layout.dialog_create_new_folder);
			Button btnCreateFolderOk = (Button) dialog
					.findViewById(R.id.button_create_new_folder);
			Button btnCreateFolderCancel = (Button) dialog
					.findViewById(R.id.button_cancel_create_new_folder);
			existName = (TextView) dialog
					.findViewById(R.id.folder_name_exist_message);
			incorrectName = (TextView) dialog
					.findViewById(R.id.incorrect_folder_name_message);
			final EditText folderNameField = (EditText) dialog
					.findViewById(R.id.create_new_folder_field);
			mProgressBarCreateFolder = (ProgressBar) dialog
					.findViewById(R.id.create_folder_progress_bar);
			// initialize the layout
			existName.setVisibility(View.GONE);
			incorrectName.setVisibility(View.GONE);
			folderNameField.setText("");
			// set button text
			btnCreateFolderOk.setText("Create");
			btnCreateFolderOk.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Boolean correctName = validateName(folderNameField.getText()
							.toString());
					// hide the keyboard
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden before any toast or error label appears, so it does
					// not cover them.
					imm.hideSoftInputFromWindow(folderNameField.getWindowToken(),
							0);
					if (correctName) {
						final String foldName = folderNameField.getText().toString();
						// On the Others tab, a name equal to "Others" (case ignored) is refused
						// with a toast; any other valid name starts the background task with the
						// name and the tab.
						if (tab.equals("Others")) {
							if (folderNameField.getText().toString()
									.equalsIgnoreCase(tab)) {
								Toast.makeText(getActivity(),
										"\"Other\" name\n is reserved",
										Toast.LENGTH_SHORT).show();
							} else {
								new CreateFolder().execute(
										new String[] { foldName, tab });
							}
						} else {
							// On any tab other than Others, only a name equal to the tab itself is
							// refused, and only when the tab is "Contacts".
							if (tab.equals("Contacts") && folderNameField.getText().toString()
									.equalsIgnoreCase(tab)) {
								Toast.makeText(
										getActivity(),
										"\"Contacts\" and \"Cancel\" names\n are reserved",
										Toast.LENGTH_SHORT).show();
							} else {
								new CreateFolder().execute(
										new String[] { foldName, tab });
							}
						}
					} else {
						// Shows the format error and hides the duplicate-name message, so at most
						// one of the two is visible.
						incorrectName.setVisibility(View.VISIBLE);
						if (existName.isShown()) {
							existName.setVisibility(View.GONE);
						}
					}
				}
			});
			// Resets the labels and the field before dismissing.
			btnCreateFolderCancel.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					existName.setVisibility(View.GONE);
					incorrectName.setVisibility(View.GONE);
					folderNameField.setText("");
					dismiss();
				}
			});
			return dialog;
		case DIALOG_CHANGE_ICON:
		// Both settings dialogs share one builder, which switches on the id.
		case DIALOG_RELOCK_ACTION:
			return showCustomDialogPreference(id);
		default:
			return null;
		} 
	}
	
	/**
	 * The pattern needs at least two characters, with a letter or digit at both ends and
	 * underscores allowed only inside: "a_b" and "ab" pass, while "a", "_ab", "a b" and the empty
	 * string fail.
	 */
	private Boolean validateName(String name) {
		Boolean validName = false;
		if (name.matches("[A-Za-z0-9]+[A-Za-z0-9_]*[A-Za-z0-9]+")) {
			validName = true;
		}
		return validName;
	}

    private Dialog showCustomDialogPreference(final int id) {
        dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.apps_settings_fragment_dialog);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This is the default for the icon setting when nothing is stored: "gray" below API level
        // 14, "white" from 14 on.
        String option = (Build.VERSION.SDK_INT < 14) ? "gray" : "white";
        final int dialogId = id;
        TextView title = (TextView) dialog.findViewById(R.id.apps_settings_dialog_title);
        ListView list = (ListView) dialog.findViewById(R.id.apps_settings_dialog_list);
        Button button = (Button) dialog.findViewById(R.id.apps_settings_dialog_button);
        final CustomDialogAdapter adapter = new CustomDialogAdapter(getActivity());
        list.setAdapter(adapter);
        switch (dialogId) {
            case DIALOG_CHANGE_ICON:
                option = prefs.getString(KEY_NOTIFICATION_ICON, option);
                title.setText(R.string.notification_icon_change);
                adapter.addItems(iconOptions, option);
                break;
            case DIALOG_RELOCK_ACTION:
                // When no relock action is stored, "lock" is preselected.
                option = "lock";
                option = prefs.getString(KEY_RELOCK_ACTION, option);
                title.setText(R.string.relock_action_title);
                adapter.addItems(relockOptions, option);
                break;
            default:
                // do nothing
        }
        // Dismisses first, then maps the tapped label back to its value and saves it with a
        // synchronous commit; only the icon choice is also pushed to the host through
        // setNotificationIcon.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                String item = adapter.getItem(position);
                if (dialogId == DIALOG_CHANGE_ICON) {
                    dismiss();
                    final String tag = iconOptions.get(item);
                    ((SvFragmentTabs) getActivity()).setNotificationIcon(tag);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(KEY_NOTIFICATION_ICON, tag);
                    edit.commit();
                }else{
                    dismiss();
                    final String tag = relockOptions.get(item);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(KEY_RELOCK_ACTION, tag);
                    edit.commit();
                }
            }
        });
        // This button only closes the dialog and saves nothing.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }
	
	/**
	 * The Others tab writes under the Other folder, and every other tab writes under the Contacts
	 * folder; for example, name "Trips" on Others gives vaultPath + "/SuperVault/Other/Trips". The
	 * method returns the status string and the name as a pair.
	 */
	private String[] createNewFolder(String name, String tab) throws NoSuchAlgorithmException,
			IOException {
		String res;
		if (tab.equals("Others")) {
			res = Utils.generateDirectoryKeyFile(vaultPath+OTHER_FOLDERS_PATH+name, getActivity(), 0);
		} else {
			res = Utils.generateDirectoryKeyFile(vaultPath+CONTACTS_FOLDER_PATH+name,getActivity(), 0);
		}
		String[] s = {res,name};
		return s;
	}
	
	/**
	 * Shows the progress bar on the UI thread before the work starts and hides it afterwards,
	 * whatever the outcome.
	 */
	private class CreateFolder extends AsyncTask<String, Void, String[]> {

		@Override
		protected void onPreExecute() {
			mProgressBarCreateFolder.setVisibility(View.VISIBLE);
		}
		@Override
		protected String[] doInBackground(String... params) {
			// If an exception is caught, this fresh array is returned with only the status slot
			// set and the name slot left null.
			String[] res = new String[2];
			try {
				res = createNewFolder(params[0],params[1]);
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
			// On success, the errors are cleared, the dialog closes, and the host receives the new
			// folder with a "(0)" count suffix.
			if (result[0].equals(SAFE)) {
				existName.setVisibility(View.GONE);
				incorrectName.setVisibility(View.GONE);
				dismiss();
				((HideFileFragmentTabs) getActivity()).updateListFolder(result[1]+"(0)");
			}
			else if (result[0].equals(FILE_EXIST)) {
				existName.setText(R.string.folder_name_exist);
				existName.setVisibility(View.VISIBLE);
				if (incorrectName.isShown()) {
					incorrectName.setVisibility(View.GONE);
				}
			}
			else if (result[0].equals(NOT_SAFE)) {
				existName.setText(R.string.create_folder_not_safe);
				existName.setVisibility(View.VISIBLE);
				if (incorrectName.isShown()) {
					incorrectName.setVisibility(View.GONE);
				}
			}
			else {
				// This branch covers NO_FILE and any status string from Utils other than SAFE,
				// FILE_EXIST or NOT_SAFE.
				existName.setText(R.string.io_exception);
				existName.setVisibility(View.VISIBLE);
				if (incorrectName.isShown()) {
					incorrectName.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Backs the single-choice settings list with sorted option labels; opt holds the stored value,
	 * which decides which radio button is checked.
	 */
	private class CustomDialogAdapter extends BaseAdapter {

		private ArrayList<String> mItems = new ArrayList<String>();
		private LayoutInflater mInflater;
		private ViewHolder holder;
		private String opt;
		
		public CustomDialogAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Items are appended, not replaced, so a second call would duplicate labels; after
		 * sorting, the icon list reads Gray, Green, Transparent, White.
		 */
		public void addItems(HashMap<String, String> items, String option) {
			opt = option;
			for (Map.Entry<String, String> item : items.entrySet()) {
				mItems.add(item.getKey());
			}
			Collections.sort(mItems);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public String getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			 // A new row is inflated only when there is no recycled view; otherwise the ViewHolder
			 // stored in the tag is reused.
			 if (convertView == null) {
			 	holder = new ViewHolder();
			 	convertView = mInflater.inflate(R.layout.apps_settings_fragment_dialog_list_item, null);
				holder.mTextView = (TextView) convertView.findViewById(R.id.apps_settings_dialog_item_label);
				holder.mRadio = (RadioButton) convertView.findViewById(R.id.apps_settings_dialog_item_radio);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.setViews(position);
			
			return convertView;
		}

		private class ViewHolder {
			private TextView mTextView;
			private RadioButton mRadio;
			
			public void setViews(int position) {
				mTextView.setText(getItem(position));
				// A row is checked when its lowercased label starts with opt or equals it,
				// ignoring case: "Home Screen" matches "home" and "Gray" matches "gray".
				if (getItem(position).toLowerCase().startsWith(opt) ||
						getItem(position).equalsIgnoreCase(opt)) 
					mRadio.setChecked(true);
				else
					mRadio.setChecked(false);
			}
		}
	}

}
