/*
 * Lists every launcher activity except this app's own, each as a row that can be switched between
 * protected and unprotected. Each row is keyed by "package/activity" in the shared
 * Utils.lockAppsPackages list. onResume starts LoadAllApps while the adapter is empty. That task
 * queries the package manager, reads the encrypted protected list from the vault only while
 * Utils.protectedAppsLoaded is false, and then fills the adapter sorted by label. Row clicks and
 * lock-icon clicks update the row, the shared list and the hosting SvFragmentTabs, and they set
 * listModified. When that flag is set, onPause saves the list encrypted through SaveProtectedApps
 * and, if the lock is active, sends the new list to the lock service.
 */
package com.bridarel.supervault;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AllAppsFragment extends Fragment {
	/**
	 * This is appended to vaultPath when reading; the saving task builds its path from
	 * Utils.protectedAppsFolderPath instead.
	 */
	private static final String APPS_FOLDER = "/SuperVault/Apps/";
	private Context context;
	private AllAppsAdapter mAppsAdapter;
	private LoadAllApps myAppsAsyncLoader;
	private SaveProtectedApps myAsyncSave;
	private ListView mListView;
	/**
	 * Set by every add or remove, cleared on each resume; onPause saves only when it is set.
	 */
	private boolean listModified;
	/**
	 * Shared by both tasks: each task creates its own dialog here and dismisses it in
	 * onPostExecute.
	 */
	private ProgressDialog mProgressDialog;
	private String vaultPath;

	/**
	 * vaultPath is also kept in the fragment arguments, so a fragment that the system recreates
	 * has it too.
	 */
	public static AllAppsFragment newInstance(String vaultPath) {
		AllAppsFragment myFragment = new AllAppsFragment();
		myFragment.vaultPath = vaultPath;
		Bundle args = new Bundle();
		args.putString("vaultPath", vaultPath);
		myFragment.setArguments(args);
		return myFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.all_apps_tab_layout, container, false);
		// Get the context
		context = getActivity();
		// Read from the arguments rather than the field, because a fragment recreated by the
		// system has only its arguments.
		vaultPath = getArguments().getString("vaultPath");
		// Get the listview where the apps are displayed
		mListView = (ListView) fragmentView.findViewById(R.id.all_apps_tab_listview);
		// Get the adapter
		mAppsAdapter = new AllAppsAdapter(context);
		// Set the adapter
		mListView.setAdapter(mAppsAdapter);
		// Set the views
		setViews();
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is new with each created view, so apps are queried once per view, and not
		// again while that query still runs. Lock states are re-synced on every resume because
		// Utils.lockAppsPackages is shared and can change while this fragment is paused.
		if (mAppsAdapter.getCount() == 0 && (myAppsAsyncLoader == null
				|| myAppsAsyncLoader.getStatus() == AsyncTask.Status.FINISHED)) {
			// If the adapter is empty, fill it
			myAppsAsyncLoader = new LoadAllApps();
			// An AsyncTask instance can run only once, so every load gets a new instance.
			myAppsAsyncLoader.execute(new Void[]{null});
		}
		// Reset lock lists boolean
		listModified = false;
		// Update the items in the list
		updateListItems();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (listModified) {
			// If changes occured to the protected apps list, save them
			if (Utils.lockAppsPackages.size() == 0)
				Utils.protectedAppsListEmpty = true;
			myAsyncSave = new SaveProtectedApps();
			myAsyncSave.execute(new Void[]{null});
			// Update the app package list if the lock is active
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("activeLock", false))
				updateServiceProtectedAppsList();
		}
	}

	private void updateServiceProtectedAppsList() {
		// With no entries, the service receives this literal marker instead of an empty string.
		// With entries "a/A" and "b/B", the string is "<pack>a/A<pack>b/B", which is the same
		// format the saving task writes.
		String newLockedAppsList = "protectedAppsListEmpty";
		if (Utils.lockAppsPackages.size() > 0) {
			newLockedAppsList = "";
			for (int i = 0; i < Utils.lockAppsPackages.size(); i++)
				newLockedAppsList = newLockedAppsList + "<pack>" + Utils.lockAppsPackages.get(i);
		}
		Intent updateIntent = new Intent();
		updateIntent.setAction("com.bridarel.supervault.LockApp.UPDATE");
		// Setting the package and the action limits the intent to this app's own lock service.
		updateIntent.setPackage(context.getPackageName());
		updateIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		updateIntent.putExtra("protectedAppsList", newLockedAppsList);
		context.startService(updateIntent);
	}

	private void updateListItems() {
		// Before loading finishes, the adapter is empty and this loop does nothing; loaded rows
		// already get their state from addItemAdapter.
		for (int i = 0; i < mAppsAdapter.getCount(); i ++)
			if (Utils.lockAppsPackages.contains(mAppsAdapter.getItem(i).getAppPackage() + "/" + mAppsAdapter.getItem(i).getAppActivityName()))
				mAppsAdapter.getItem(i).setAppLockState(true);
			else
				mAppsAdapter.getItem(i).setAppLockState(false);
		mAppsAdapter.notifyDataSetChanged();
	}
	
	private void setViews() {
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The row's current lock state decides between removing and adding. The two
				// helpers take the package and activity names in opposite order.
				if (mAppsAdapter.allAppsAdapter.get(position).getAppLockState()) {
					// If apps is already protected, remove it from the protected apps list
					removeAppFromLockList(mAppsAdapter.allAppsAdapter.get(position).getAppPackage(),
							mAppsAdapter.allAppsAdapter.get(position).getAppActivityName(),
							mAppsAdapter.allAppsAdapter.get(position).getAppName(),
							position);
				} else {
					// If not, add it to the list
					addAppToLockList(mAppsAdapter.allAppsAdapter.get(position).getAppActivityName(),
							mAppsAdapter.allAppsAdapter.get(position).getAppPackage(),
							mAppsAdapter.allAppsAdapter.get(position).getAppName(),
							position);
				}	
			}
		});
	}

	/**
	 * Unlocks row pos, removes the first matching "package/activity" key from the shared list
	 * (nothing happens if the key is absent), and tells the host to drop the app from its
	 * "Protected" list.
	 */
	private void removeAppFromLockList(String packageName, String activityName, String name, int pos) {
		mAppsAdapter.allAppsAdapter.get(pos).setAppLockState(false);
		mAppsAdapter.notifyDataSetChanged();
		Utils.lockAppsPackages.remove(packageName + "/" + activityName);
		if (!listModified)
			listModified = true;
		((SvFragmentTabs) getActivity()).removeAppsFromProtectedList(activityName, packageName, "Protected");
		Toast.makeText(context, name + " removed from protected apps list.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Public variant that matches a row by activity and package name instead of position and
	 * unlocks only the first match. Unlike the private variant, it neither notifies the host nor
	 * shows a toast. Its parameter order is name, activity, package.
	 */
	public void removeAppFromLockList(String appName, String activityName, String packageName) {
		for (int i = 0; i < mAppsAdapter.getCount(); i ++)
			if ((mAppsAdapter.getItem(i).getAppActivityName().equals(activityName)) &&
					(mAppsAdapter.getItem(i).getAppPackage().equals(packageName))) {
				mAppsAdapter.getItem(i).setAppLockState(false);
				break;
			}
		mAppsAdapter.notifyDataSetChanged();
		Utils.lockAppsPackages.remove(packageName + "/" + activityName);
		if (!listModified)
			listModified = true;
	}

	private void addAppToLockList(String activityName, String packageName, String name, int pos) {
		mAppsAdapter.allAppsAdapter.get(pos).setAppLockState(true);
		mAppsAdapter.notifyDataSetChanged();
		// The key format "package/activity" must match the format used by updateListItems,
		// addItemAdapter and parseListData.
		Utils.lockAppsPackages.add(packageName + "/" + activityName);
		if (!listModified)
			listModified = true;
		((SvFragmentTabs) getActivity()).addAppsToProtectedList(activityName, packageName, "Protected");
		Toast.makeText(context, name + " added to protected apps list.", Toast.LENGTH_SHORT).show();
	}
	
	private void addItemAdapter(String name, String activityName, String pack, Drawable icon) {
		// The state comes from the shared list, so rows reflect entries that getProtectedAppsList
		// loaded before onPostExecute runs.
		boolean state = (Utils.lockAppsPackages.contains(pack + "/" + activityName)) ? true : false;
		mAppsAdapter.addItem(activityName, name, pack, icon, state); // true value indicates that the app is protected
	}

	public class AllAppsAdapter extends BaseAdapter {
		private ViewHolder holder;
		/**
		 * Rows are kept in display order, so list positions index straight into this list.
		 */
		private ArrayList<AppInfo> allAppsAdapter = new ArrayList<AppInfo>();
		private LayoutInflater mInflater;
		
		public AllAppsAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx); // Get the inflater for this adapter
		}

		@Override
		public int getCount() {
			return allAppsAdapter.size();
		}

		@Override
		public AppInfo getItem(int position) {
			return allAppsAdapter.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated only when none is recycled; its child views are looked up
			// once and kept in a ViewHolder stored as the row's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.all_apps_tab_list_item_layout, null);
				holder = new ViewHolder();
				holder.mAppIcon = (ImageView) convertView.findViewById(R.id.app_info_icon);
				holder.mAppLockStateIcon = (ImageView) convertView.findViewById(R.id.app_info_lock_icon);
				holder.mAppName = (TextView) convertView.findViewById(R.id.app_info_name);
				holder.mAppLockStateLabel = (TextView) convertView.findViewById(R.id.app_info_lock_state);
				convertView.setTag(holder); // Add the viewholder to the row
			} else
				holder = (ViewHolder) convertView.getTag(); // Get the viewholder from the row
			// The icon's tag carries this row's AppInfo, so the click listener acts on the right
			// app even though holders and views are recycled.
			holder.mAppLockStateIcon.setTag(allAppsAdapter.get(position));
			holder.setViews();
			holder.populateList(position);
			return convertView;
		}
		
		private class ViewHolder {
			private ImageView mAppIcon;
			private ImageView mAppLockStateIcon;
			private TextView mAppName;
			private TextView mAppLockStateLabel;

			private void populateList(int position) {
				mAppIcon.setImageDrawable(allAppsAdapter.get(position).getAppIcon());
				mAppName.setText(allAppsAdapter.get(position).getAppName());
				if (allAppsAdapter.get(position).getAppLockState()) {
					mAppLockStateLabel.setText(R.string.app_lock_on);
					mAppLockStateIcon.setImageResource(R.drawable.icon_app_lock_state_on);
				} else {
					mAppLockStateLabel.setText(R.string.app_lock_off);
					mAppLockStateIcon.setImageResource(R.drawable.icon_app_lock_state_off);
				}
			}

			private void setViews() {
				mAppLockStateIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AppInfo currentItem = (AppInfo) v.getTag();
						// The index is found by package and label, so with two entries sharing
						// both, the first one's index is used.
						int itemPosition = getItemPosition(currentItem.getAppPackage(), currentItem.getAppName());
						if (currentItem.getAppLockState()) {
							// If apps is already protected, remove it from the protected apps list
							removeAppFromLockList(currentItem.getAppPackage(), currentItem.getAppActivityName(),
									currentItem.getAppName(), itemPosition);
						} else {
							// If not, add it to the list
							addAppToLockList(currentItem.getAppActivityName(), currentItem.getAppPackage(),
									currentItem.getAppName(), itemPosition);
						}	
					}
				});
			}

		}

		/**
		 * Linear scan that returns -1 when no entry matches both package and label.
		 */
		private int getItemPosition(String appPackageName, String appName) {
			int position = -1;
			for(int i = 0; i < allAppsAdapter.size(); i++) {
				if ((appPackageName.equals(allAppsAdapter.get(i).getAppPackage())) &&
						(appName.equals(allAppsAdapter.get(i).getAppName()))) {
					position = i;
					break;
				}
			}
			return position;
		}

		private void addItem(String activityName, String name, String pack, Drawable icon, boolean state) {
			allAppsAdapter.add(new AppInfo(activityName, pack, name, icon, state));
		}
		
	}
	
	private class AppInfo {
		private String appActivityName;
		private String appName;
		private String appPackage;
		private Drawable appIcon;
		private boolean appLockState;
		public AppInfo(String activityName, String pack, String name, Drawable icon, boolean state) {
			appActivityName = activityName;
			appPackage = pack;
			appName = name;
			appIcon = icon;
			appLockState = state;
		}
		public String getAppActivityName() {
			return appActivityName;
		}
		public String getAppPackage() {
			return appPackage;
		}
		public String getAppName() {
			return appName;
		}
		public Drawable getAppIcon() {
			return appIcon;
		}
		public boolean getAppLockState() {
			return appLockState;
		}
		public void setAppLockState(boolean state) {
			appLockState = state;
		}
	}

	private class LoadAllApps extends AsyncTask<Void, Integer, String> {
		private List<ResolveInfo> packs = new ArrayList<ResolveInfo>();
		/**
		 * Sort keys of the form "label.package"; info maps each key back to the app's details for
		 * onPostExecute.
		 */
		private ArrayList<String> names = new ArrayList<String>();
		private HashMap<String, AppPackInfo> info = new HashMap<String, AppPackInfo>();

		@Override
		protected void onPreExecute() {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			// Activities with ACTION_MAIN and CATEGORY_LAUNCHER are the apps shown in a launcher;
			// this query runs on the UI thread in onPreExecute.
			packs = context.getPackageManager().queryIntentActivities(mainIntent, 0);

			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage("Loading installed apps...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(packs.size() - 1);
			mProgressDialog.setProgress(0);
			mProgressDialog.show();
		}	
		

		@Override
		protected String doInBackground(Void... params) {
			String result = "protected_apps_already_loaded";
			ResolveInfo ri;
			String name;
			String activityName;
			String packageName;

			for (int i = 0; i < packs.size(); i++) {
				ri = packs.get(i);
				
				// This app's own activities are skipped, so it never appears as a row.
				if (!ri.activityInfo.packageName.equals("com.bridarel.supervault")){
			        name = ri.loadLabel(context.getPackageManager()).toString();
			        activityName = ri.activityInfo.name;
			        packageName = ri.activityInfo.packageName;
			        // Putting the label first makes Collections.sort order rows by label, then
			        // package. For example, "Camera.com.x" sorts before "Clock.com.y". The
			        // comparison is case-sensitive, so any uppercase label sorts before every
			        // lowercase one.
			        String sortName = name + "." + packageName;
			        names.add(sortName);
			        info.put(sortName, new AppPackInfo(activityName, packageName, name, ri.loadIcon(context.getPackageManager())));
					// Progress code 1 moves the bar one step; code 5 switches the dialog to the
					// indeterminate "protected list" phase.
					publishProgress(new Integer[]{1});			        
				}
			}
			

			// The file is read only once while the shared flag is false; after that the result
			// stays "protected_apps_already_loaded" and no file access happens.
			if (!Utils.protectedAppsLoaded) {
				if ((Utils.protectedAppsEncKey == null) ||
						(Utils.protectedAppsEncKey.length == 0)) {
					// The key is empty so it must be read from the key file
					result = "read_key_error";
					try {
						Utils.protectedAppsEncKey = Utils.getDestFolderEncKeyNoThrowPBC(context, "appsFolder", "apps");
					} catch (NoSuchAlgorithmException e) {
						// This will throw an error
						throw Utils.catchEx(e);
					} catch (IOException e) {
						return result;
					}
				}

				if ((Utils.protectedAppsEncKey != null) &&
						(Utils.protectedAppsEncKey.length != 0)) {
					// The key is loaded
					publishProgress(new Integer[]{5});
					// If key have been successfully read, get protected apps list
					result = getProtectedAppsList();
					// The flag is set whatever getProtectedAppsList returned, so a failed read is
					// not repeated on later loads.
					Utils.protectedAppsLoaded = true;
				} else {
					// The key can't be read so the apps file is corrupted
					result = "directory_corrupted";
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values[0] == 1) {
				mProgressDialog.incrementProgressBy(1);
			} else {
				mProgressDialog.setMessage("Loading protected apps list...");
				mProgressDialog.setIndeterminate(true);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.setTitle("Sorting apps...");
			// The adapter is filled here on the UI thread, not in doInBackground, because the
			// adapter backs a visible ListView.
			Collections.sort(names);
			for (int i = 0; i < names.size(); i++) {
				addItemAdapter(info.get(names.get(i)).getName(), info.get(names.get(i)).getActivityName(),
						info.get(names.get(i)).getPack(), info.get(names.get(i)).getIcon());
			}
			mAppsAdapter.notifyDataSetChanged();
			try {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			// Only these two results count as success; any other result, including "empty_file"
			// and "apps_file_missing", shows the toast.
			if (!(result.equals("protected_apps_already_loaded") || result.equals("success"))) {
				Toast.makeText(context, "Protected apps list cannot be loaded.", Toast.LENGTH_SHORT).show();
			}
		}
		
		private String getProtectedAppsList() {
			String result = "success";
			// The name is the decimal String.hashCode of a fixed text plus ".vlst". That hash is
			// defined by the Java language, so the name is the same on every run and matches the
			// saving task.
			String appsListFile = String.valueOf("protectedApplications".hashCode()) + ".vlst";
			String appsPath =  vaultPath + APPS_FOLDER + appsListFile;
			File appsFile = new File (appsPath);
			if (appsFile.exists()) {
				String listData = "";
				try {
					RandomAccessFile raf = new RandomAccessFile(appsFile, "r");
					long fileLength = raf.length();
					if (fileLength == 0) {
						// There is no apps protected so return with empty file
						raf.close();
						return "empty_file";
					}
					byte[] bytes = new byte[(int) fileLength];
					raf.read(bytes);
					raf.close();
					// A null result means decryption failed, which is reported as a corrupted
					// file. If NoSuchAlgorithmException is thrown, listData stays empty, nothing
					// is parsed and the result stays "success".
					byte [] decData = EncryptFile.noThrowPBCDecryptBytes(Utils.protectedAppsEncKey, bytes);
					if (decData == null)
						return "apps_file_corrupted";
					else
						listData = new String(decData);						
				} catch (IOException e) {
					e.printStackTrace();
					return "cannot_read_data";
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				if (!listData.equals("")) {
					parseListData(listData);
				}
			} else {
				// There is no apps file
				result = "apps_file_missing";
			}
			return result;
		}
		
		private void parseListData(String listData) {
			// Saved data starts with "<pack>", so the first split piece is empty, and the length
			// check drops it along with any piece of three characters or fewer. For example,
			// "<pack>a.b/c.D<pack>x.y/z.W" gives "", "a.b/c.D" and "x.y/z.W". The entries are
			// appended to the shared list without clearing it first.
			String[] fileParse = listData.split("<pack>");
			for (int i = 0; i < fileParse.length; i ++) {
				if (fileParse[i].length() > 3) {
					Utils.lockAppsPackages.add(fileParse[i]);
				}
			}
		}

		private class AppPackInfo {
			private String activityName;
			private String pack;
			private String name;
			private Drawable icon;
			public AppPackInfo(String activityName, String pack, String name,
					Drawable icon) {
				super();
				this.activityName = activityName;
				this.pack = pack;
				this.name = name;
				this.icon = icon;
			}
			public String getActivityName() {
				return activityName;
			}
			public String getPack() {
				return pack;
			}
			public String getName() {
				return name;
			}
			public Drawable getIcon() {
				return icon;
			}
		}
	}

	private class SaveProtectedApps extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
			// The dialog is indeterminate because a save has no measurable steps.
			mProgressDialog = ProgressDialog.show(context, "", "Save changes...", true);
		}

		@Override
		public String doInBackground(Void... params) {
			String appsListFile = String.valueOf("protectedApplications".hashCode()) + ".vlst";
			String appsPath =  Utils.protectedAppsFolderPath + appsListFile;
			String result;
			// An empty list needs no key: the file is only truncated to zero length, which the
			// loader later reads as "empty_file".
			if (Utils.lockAppsPackages.size() == 0) {
				// The list is empty so we delete all the content from file
				result = deleteData(appsPath);
			} else {
				if ((Utils.protectedAppsEncKey == null) ||
						(Utils.protectedAppsEncKey.length == 0)) {
					// The key is empty so it must be read from the key file
					result = "read_key_error";
					try {
						Utils.protectedAppsEncKey = Utils.getDestFolderEncKeyNoThrowPBC(context, "appsFolder", "apps");
					} catch (NoSuchAlgorithmException e) {
						// This will throw an error
						throw Utils.catchEx(e);
					} catch (IOException e) {
						return result;
					}
				}
				if ((Utils.protectedAppsEncKey != null) &&
						(Utils.protectedAppsEncKey.length != 0)) {
					// The key is loaded
					result = saveData(appsPath);
				} else {
					// The key can't be read so the apps file is corrupted
					result = "directory_corrupted";
				}
			}
			return result;
		}

		@Override
		public void onPostExecute(String result) {
			try {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			
			// Results from deleteData and saveData are "success" or "error"; the other two come
			// from the key check.
			if (result.equals("read_key_error") || result.equals("error"))
				Toast.makeText(context, "Error! Your SD card may be removed or mounted to a PC as a storing device.", Toast.LENGTH_SHORT).show();
			else if (result.equals("directory_corrupted"))
				Toast.makeText(context, "Protected apps key is corrupted.", Toast.LENGTH_LONG).show();
			else if (result.equals("success"))
				Toast.makeText(context, "Changes successfully saved.", Toast.LENGTH_SHORT).show();
		}
		
		private String deleteData(String appsPath) {
			File appsFile = new File(appsPath);
			String result = "success";
			try {
				// Mode "rw" creates the file if it is missing, and setLength(0) truncates it.
				RandomAccessFile raf = new RandomAccessFile(appsFile, "rw");
				raf.setLength(0);
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}
		
		private String saveData(String appsPath) {
			File appsFile = new File(appsPath);
			String result = "success";
			String string = "";
			for (int i = 0; i < Utils.lockAppsPackages.size(); i++) {
				// Each entry is preceded by "<pack>", which is the format that parseListData
				// splits on.
				string = string + "<pack>" + Utils.lockAppsPackages.get(i);
			}
			// Both getBytes here and new String on reading use the platform default charset, so
			// the two sides match on the same device.
			byte[] bytes = string.getBytes();
			byte[] encData;
			try {
				RandomAccessFile raf = new RandomAccessFile(appsFile, "rw");
				encData = EncryptFile.encryptBytes(Utils.protectedAppsEncKey, bytes);
				int newFileLength = encData.length;
				// Writing from offset 0 and then setting the length cuts off leftover bytes when
				// the new ciphertext is shorter than the old file.
				raf.seek(0);
				raf.write(encData);
				raf.setLength(newFileLength);
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
				result = "error";
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}
	}
	
}
