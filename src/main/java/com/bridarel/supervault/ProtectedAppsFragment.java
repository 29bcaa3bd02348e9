/*
 * Lists the apps stored as "package/activity" strings in the static Utils.lockAppsPackages and
 * shows each app's label and icon in a grid. On resume the adapter is cleared. It is then filled
 * from that static list, or, if the list is empty and not marked empty, a LoadProtectedApps task
 * decrypts the list file under vaultPath + APPS_FOLDER with Utils.protectedAppsEncKey. The task
 * returns a status string that onPostExecute turns into a toast or the reset panel. The reset
 * button either deletes the list file or runs ResetAppsKeyFile, depending on resetKeyFile. Tapping
 * a cell asks the host SvFragmentTabs to show a remove dialog.
 */
package com.bridarel.supervault;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class ProtectedAppsFragment extends Fragment
{
	private Context context;
	private String mContent = "";
	/**
	 * Saved-state keys; all three are written together in onSaveInstanceState and read back only
	 * when KEY_CONTENT is present.
	 */
	private static final String KEY_CONTENT = "ProtectedAppsFragment:Content";
	private static final String KEY_VAULT_PATH = "ProtectedAppsFragment:VaultPath";
	private static final String KEY_SCREEN_WIDTH = "ProtectedAppsFragment:ScreenWidth";
	
	private GridView mGridView;
	private Button mButton;
	private String vaultPath;
	private ProtectedAppsAdapter mAdapter;
	
	private static final String APPS_FOLDER = "/SuperVault/Apps/";
	/**
	 * Passed with screenWidth to Utils.getDimensionInPixels to get the grid column width.
	 */
	private static final int PREFERED_WIDTH = 54;

	private LoadProtectedApps myAsyncLoad;
	private ProgressDialog mProgressDialog;
	
	private static final int DIALOG_REMOVE_APP = 1;
	
	private String selectedAppPackageName;
	private String selectedAppActivityName;
	private String selectedAppName;
	
	private LinearLayout mLinearLayout;
	private TextView mTextView;
	
	private	int screenWidth;
	
	/**
	 * True only after a "directory_corrupted" load result. It chooses what the reset button does:
	 * regenerate the key file (true) or delete the list file (false).
	 */
	private boolean resetKeyFile;
	
	private ResetAppsKeyFile myAsyncReset;
	
	public static ProtectedAppsFragment newInstance(String content, String vaultPath, int screenWidth) 
	{
		// These values go into plain fields, not an arguments Bundle. onSaveInstanceState keeps
		// them all.
		ProtectedAppsFragment f = new ProtectedAppsFragment();
		f.mContent = content;
		f.vaultPath = vaultPath;
		f.screenWidth = screenWidth;
		
		return f;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {		
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) 
		{
			mContent = savedInstanceState.getString(KEY_CONTENT);
			vaultPath = savedInstanceState.getString(KEY_VAULT_PATH);
			screenWidth = savedInstanceState.getInt(KEY_SCREEN_WIDTH);
		}
				
		final View v = inflater.inflate(R.layout.protected_apps_tab_layout, container, false);
		
		// Published through the static Utils field, so other code reads the apps folder set by the
		// latest onCreateView.
		Utils.protectedAppsFolderPath = vaultPath + APPS_FOLDER;
		
		mButton = (Button)v.findViewById(R.id.protected_apps_tab_reset_button);	   
		mGridView = (GridView)v.findViewById(R.id.protected_apps_tab_gridview);
		mLinearLayout = (LinearLayout)v.findViewById(R.id.protected_apps_tab_resetblock);
		mTextView = (TextView)v.findViewById(R.id.protected_apps_tab_reset_label);
	   
		context = getActivity();
	   
		// With no attached activity yet, the column width and adapter are left for onResume, which
		// repeats this setup when context is still null.
		if(context != null)
		{
			final int dim = Utils.getDimensionInPixels(screenWidth, PREFERED_WIDTH, context);
		
			mGridView.setColumnWidth(dim);
			mGridView.invalidateViews();
				   	
			mAdapter = new ProtectedAppsAdapter(context);
			mGridView.setAdapter(mAdapter);	
		}
	   
		setViews();
	    
		return v;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
         
        outState.putString(KEY_CONTENT, mContent);
        outState.putString(KEY_VAULT_PATH, vaultPath);
        outState.putInt(KEY_SCREEN_WIDTH, screenWidth);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(context == null)
		{
			// Without this setup mAdapter would still be null at clearApps below.
			context = getActivity().getBaseContext();  
			
			int dim = Utils.getDimensionInPixels(screenWidth, PREFERED_WIDTH, context);
			
			mGridView.setColumnWidth(dim);
			mGridView.invalidateViews();
				   	
			mAdapter = new ProtectedAppsAdapter(context);
			mGridView.setAdapter(mAdapter);	
		}
		
		// Both paths in loadApps append to the adapter, so without clearing, every resume would
		// duplicate the cells.
		mAdapter.clearApps();
		
		loadApps();
	    
		// The load task's onPostExecute runs later on the UI thread, so a true value set by a
		// "directory_corrupted" result is not overwritten by this line.
		resetKeyFile = false;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	// Shows the already loaded list, or reads it from the encrypted list file.
	private void loadApps()
	{
		final PackageManager pm = context.getPackageManager();					
    			
		// A non-empty static list counts as already loaded; its entries are only resolved to
		// labels and icons here.
		if(Utils.lockAppsPackages.size() > 0)
		{					
			ActivityInfo[] aiList;
			
			for(int i = 0; i < Utils.lockAppsPackages.size(); i++)
			{
				final String item = Utils.lockAppsPackages.get(i);
				
				// Entries without "/" are skipped. "com.x.y/com.x.y.Main" splits at the first "/"
				// into pack "com.x.y" and activity "com.x.y.Main".
				if(item.contains("/"))
				{
					final String pack = item.substring(0, item.indexOf("/"));
					final String activity = item.substring(item.indexOf("/") + 1);
					
					try 
					{
						aiList = pm.getPackageInfo(pack, PackageManager.GET_ACTIVITIES).activities;
		    			    			
						if (aiList != null) 
						{					
							for (int j=0; j<aiList.length; j++) 
							{
								// Matched against the full activity class name. An uninstalled
								// package is logged and skipped, and an unmatched activity adds
								// nothing.
								if (aiList[j].name.equals(activity)) 
								{								
									addItem(activity, aiList[j].loadLabel(pm).toString(), pack, aiList[j].loadIcon(pm));
									break;
								}
							}
						}
					}
					catch (NameNotFoundException e) 
					{
						e.printStackTrace();
					}	
				}
				
			}
		
			mAdapter.notifyDataSetChanged();
		}
		else 
		{							
			// onPostExecute sets this flag when the file is missing or empty, so later resumes
			// show the toast instead of reading the file again.
			if(!Utils.protectedAppsListEmpty)
			{
				myAsyncLoad = new LoadProtectedApps();
				myAsyncLoad.execute((Void) null);
			}
			else
			{    			
				Toast.makeText(context, R.string.protected_apps_list_empty, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void setViews()
	{
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
			{
				// The position indexes the adapter's backing list directly, in the order items
				// were added.
				selectedAppActivityName = mAdapter.protectedAppsAdapter.get(position).getAppActivityName();
				selectedAppPackageName = mAdapter.protectedAppsAdapter.get(position).getAppPackage();
				selectedAppName = mAdapter.protectedAppsAdapter.get(position).getAppName();
				
				((SvFragmentTabs)getActivity()).showDialog(DIALOG_REMOVE_APP, selectedAppName, selectedAppActivityName, selectedAppPackageName, "Protected");
			}
		});	
		
		mButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!resetKeyFile)
				{    				
					// Same file name that getProtectedAppsList reads: the fixed string's hashCode
					// followed by ".vlst".
					final String path = vaultPath + APPS_FOLDER + "protectedApplications".hashCode() + ".vlst";
					
					File deleteFile = new File(path);
					deleteFile.delete();
					
					mLinearLayout.setVisibility(View.GONE);
					mGridView.setVisibility(View.VISIBLE);
					
					Toast.makeText(context, R.string.protected_apps_list_empty, Toast.LENGTH_LONG).show();
				}
				else
				{
					resetProtectedAppsKeyFile();
				}
			}
		});
	}
	
	public void removeAppFromList(String appName, String activityName, String packageName)
	{
		// The key is built as "package/activity", the same form that parseListData stores.
		Utils.lockAppsPackages.remove(packageName + "/" + activityName);
		
		mAdapter.removeApp(activityName, packageName);
		mAdapter.notifyDataSetChanged();
		
		((SvFragmentTabs)getActivity()).setUnlockInAppsList(appName, activityName, packageName, "Apps");
	}
	
	/**
	 * Same as the overload above, but without telling the host activity to list the app as
	 * unlocked again.
	 */
	public void removeAppFromList(String activityName, String packageName)
	{
		Utils.lockAppsPackages.remove(packageName + "/" + activityName);
		
		mAdapter.removeApp(activityName, packageName);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Adds the app to the adapter only, not to Utils.lockAppsPackages. The grid refreshes only
	 * when a matching activity is found.
	 */
	public void addAppToList(String activityName, String packageName) 
	{
		final String pack = packageName;
		final String activity = activityName;
		
		final PackageManager pm = context.getPackageManager();
		
		ActivityInfo[] aiList;
		
		try 
		{
			aiList = pm.getPackageInfo(pack, PackageManager.GET_ACTIVITIES).activities;
			
			if (aiList != null) 
			{					
				for (int j=0; j<aiList.length; j++) 
				{
					if (aiList[j].name.equals(activity)) 
					{								
						addItem(activity, aiList[j].loadLabel(pm).toString(), pack, aiList[j].loadIcon(pm));
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
		catch (NameNotFoundException e) 
		{
			e.printStackTrace();
		}		
	}
	
	private void addItem(String activityName, String name, String pack, Drawable icon) 
	{		
        mAdapter.addApp(activityName, name, pack, icon);
    }
	
	private void resetProtectedAppsKeyFile()
	{
		myAsyncReset = new ResetAppsKeyFile();
		myAsyncReset.execute((Void) null);
	}
	
	class ProtectedAppsAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;			
    	private ArrayList<ProtectedAppsInfo> protectedAppsAdapter = new ArrayList<ProtectedAppsInfo>();
    	
    	private ViewHolder holder;
		
		public ProtectedAppsAdapter(Context context) 
        {        	
            mInflater = LayoutInflater.from(context);
        }
		
		@Override
		public int getCount() 
		{
			return protectedAppsAdapter.size();
		}
		
		@Override
		public ProtectedAppsInfo getItem(int position) 
		{
			// Positions past the end return null instead of throwing.
			return position < protectedAppsAdapter.size() ? protectedAppsAdapter.get(position) : null;			
		}
		
		@Override
		public long getItemId(int position) 
		{			
			return position;
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {        	
        	if (convertView == null) 
        	{        		
                convertView = mInflater.inflate(R.layout.protected_apps_tab_grid_item, null);
                holder = new ViewHolder();                     
                
                holder.mAppIcon = (ImageView) convertView.findViewById(R.id.protected_app_icon);
                holder.mAppName = (TextView) convertView.findViewById(R.id.protected_app_name);
                convertView.setTag(holder);
            } 
        	else 
            {
            	holder = (ViewHolder) convertView.getTag();
            }
        	
        	holder.populateGrid(position);
        	
        	return convertView;
        }
		
		private void addApp(String activityName, String name, String pack, Drawable icon)
		{
			protectedAppsAdapter.add(new ProtectedAppsInfo(activityName, name, pack, icon));
		}
		
		/**
		 * Removes only the first entry matching both names.
		 */
		private void removeApp(String appActivityName, String appPackageName)
		{					
			for(int i = 0; i < protectedAppsAdapter.size(); i++)
			{
				if(protectedAppsAdapter.get(i).getAppActivityName().equals(appActivityName) &&
					 protectedAppsAdapter.get(i).getAppPackage().equals(appPackageName))
				{
					protectedAppsAdapter.remove(i);					
					break;
				}
			}
		}
		
		private void clearApps()
		{
			protectedAppsAdapter.clear();
		}
		
		private class ViewHolder 
        {
			private ImageView mAppIcon;
			private TextView mAppName;
			 
            private void populateGrid(int pos)
            {
            	this.mAppIcon.setImageDrawable(protectedAppsAdapter.get(pos).getAppIcon());            
            	this.mAppName.setText(protectedAppsAdapter.get(pos).getAppName());
            }
        }
	}
	
	private class ProtectedAppsInfo
	{
		private String appActivityName;
		private String appName;
		private String appPackage;
		private Drawable appIcon;
	
		public ProtectedAppsInfo(String appActivityName, String appName, String appPackage, Drawable appIcon)
		{
			this.appActivityName = appActivityName;
			this.appName = appName;
			this.appPackage = appPackage;
			this.appIcon = appIcon;
		}
		
		public String getAppActivityName()
		{
			return appActivityName;
		}
	
		public String getAppName() 
		{
			return appName;
		}
		
		public String getAppPackage()
		{
			return appPackage;
		}
		
		public Drawable getAppIcon()
		{
			return appIcon;
		}
	}
	
	private class LoadProtectedApps extends AsyncTask<Void, Void, String>
	{	
		@Override
		public void onPreExecute()
		{
			mProgressDialog = ProgressDialog.show(context, "", "Loading protected apps list. Please wait...", true);
		}
			
		@Override
	    public String doInBackground(Void... params)
		{		
			String result;
			
        	// The key is fetched lazily and shared through Utils. An IOException returns
        	// "read_key_error", while NoSuchAlgorithmException is passed to Utils.catchEx and the
        	// result is thrown.
        	if(Utils.protectedAppsEncKey == null || Utils.protectedAppsEncKey.length == 0)
        	{
        		result = "read_key_error";
        		
        		try
    			{
    	        	Utils.protectedAppsEncKey = Utils.getDestFolderEncKeyNoThrowPBC(context, "appsFolder", "apps");
    			}
    			catch (NoSuchAlgorithmException e)
    			{
    				throw Utils.catchEx(e);
    			}
    			catch (IOException e) 
    			{  				
					return result;
				}
        	}
        	
        	// A key that is still missing after the fetch gives "directory_corrupted", which
        	// offers a key file reset.
        	if(Utils.protectedAppsEncKey == null || Utils.protectedAppsEncKey.length == 0)
        	{
        		result = "directory_corrupted";
        	}
        	else
        	{
        		result = getProtectedAppsList();
        		// Set here, not in onPostExecute, so the Apps tab's loader, next on the serial
        		// executor, does not append the same list again.
        		if(result.equals("success"))
        			Utils.protectedAppsLoaded = true;
        	}
        	
			return result;			
		}
		
		@Override
		public void onPostExecute(String result)
		{	
			try
			{			
				// Any exception from dismissing the dialog is ignored so the result is still
				// handled.
				if(mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}
			}
			catch(Exception e){}
			
			if(result.equals("read_key_error") || result.equals("cannot_read_data"))
			{
				Toast.makeText(context, R.string.cannot_read_protected_apps_list, Toast.LENGTH_LONG).show();
			}
			else if(result.equals("apps_file_missing") || result.equals("empty_file"))
			{
				Utils.protectedAppsListEmpty = true;
								
				Toast.makeText(context, R.string.protected_apps_list_empty, Toast.LENGTH_LONG).show();
			}
			else if(result.equals("apps_file_corrupted"))
			{
				// A list file that fails to decrypt shows the panel with resetKeyFile false, so
				// the button deletes that file.
				resetKeyFile = false;
				
				mGridView.setVisibility(View.GONE);
				mLinearLayout.setVisibility(View.VISIBLE);
			}
			else if(result.equals("directory_corrupted"))
			{
				resetKeyFile = true;
				
				mGridView.setVisibility(View.GONE);
				mLinearLayout.setVisibility(View.VISIBLE);				
				mTextView.setText(R.string.protected_apps_key_file_corrupted);
			}
			else if(result.equals("success"))
			{
				// "success" can still leave the list empty, for example when the file held only
				// pieces of three characters or fewer.
				if(Utils.lockAppsPackages.size() > 0)
				{
					Utils.protectedAppsListEmpty = false;				
					
					final PackageManager pm = context.getPackageManager();					
		    			    		
					ActivityInfo[] aiList;
					
					for(int i = 0; i < Utils.lockAppsPackages.size(); i++)
					{
						final String item = Utils.lockAppsPackages.get(i);
						
						if(item.contains("/"))
						{
							final String pack = item.substring(0, item.indexOf("/"));
							final String activity = item.substring(item.indexOf("/") + 1);
							
							try 
							{
								aiList = pm.getPackageInfo(pack, PackageManager.GET_ACTIVITIES).activities;
			    			    			
								if (aiList != null) 
								{
									for (int j=0; j<aiList.length; j++) 
									{
										if (aiList[j].name.equals(activity)) 
										{
											addItem(activity, aiList[j].loadLabel(pm).toString(), pack, aiList[j].loadIcon(pm));
											break;
										}
									}
								}
							}
							catch (NameNotFoundException e) 
							{
								e.printStackTrace();
							}
						}
					}
						
					mAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(context, R.string.protected_apps_list_empty, Toast.LENGTH_LONG).show();
				}
			}
		}
		
		// Reads and decrypts the protected apps list file.
		private String getProtectedAppsList()
		{
			String result = "success";
			
			// String.hashCode is fixed by the Java spec, so this name is the same on every run.
			final String appsListFile = "protectedApplications".hashCode() + ".vlst";
			
			final String appsPath = vaultPath + APPS_FOLDER + appsListFile;
			
			final File appsFile = new File(appsPath);
				
			if(!appsFile.exists())
			{
				result = "apps_file_missing";				
			}
			else
			{
				String listData = "";
				
				try
				{  
					RandomAccessFile raf = new RandomAccessFile(appsFile, "r");
						
					long ln = raf.length();
						
					// A zero-length file is reported as "empty_file", which marks the list empty.
					if(ln == 0)
					{
						raf.close();
						
						return "empty_file";
					}
						
					final byte[] data = new byte[(int) ln];
						
					raf.read(data);
					raf.close();
						
					// A null result means decryption failed; it is reported as
					// "apps_file_corrupted".
					final byte[] decData = EncryptFile.noThrowPBCDecryptBytes(Utils.protectedAppsEncKey, data);
						
					if(decData == null)
					{			
						return "apps_file_corrupted";
					}
				  
					// Decoded with the platform default charset.
					listData = new String(decData);
				}
				catch (IOException e)
				{ 
					e.printStackTrace();			
						
					return "cannot_read_data";
				}
				catch (NoSuchAlgorithmException e)
				{					
					e.printStackTrace();
				}
			
				if(!listData.equals(""))
				{	
					parseListData(listData);
				}
			}
			
			return result;
		}

		// Entries are "package/activity" separated by "<pack>".
		private void parseListData(String listData)
		{
			final String[] data = listData.split("<pack>");
			
			for(int i = 0; i < data.length; i++)
			{
				// Pieces of three characters or fewer are dropped; in "a.b/a.b.M<pack>x" the
				// trailing "x" is ignored.
				if((data[i].length()) > 3)
				{
					// Entries are appended, not replacing earlier ones, so this must only run
					// while the static list is empty.
					Utils.lockAppsPackages.add(data[i]);
				}
			}
		}
	}
	
	class ResetAppsKeyFile extends AsyncTask<Void, Void, String>
	{
		boolean error;
		/**
		 * Filled on the UI thread in onPreExecute; on failure, error is set and doInBackground
		 * returns "error" without using it.
		 */
		byte[] pass = null;
		
		@Override
		protected void onPreExecute() 
		{
			mProgressDialog = ProgressDialog.show(context, "", "Reset Apps key file...", true);
			
			pass = new byte[0];
			
			try 
			{
				pass = Utils.getVaultPassword(context);
			} 
			catch (NoSuchAlgorithmException e) 
			{				
				e.printStackTrace();
				
				error = true;
			} 
			catch (IOException e) 
			{				
				e.printStackTrace();
				
				error = true;
			}
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			if(error)
			{
				return "error";
			}
			
			final String folderPath = vaultPath + APPS_FOLDER;
			
			byte[] created;
			
			try 
			{				
				// A null result from key generation, or an encoding exception, is reported as
				// "error".
				created = Utils.generateDirectoryKeyFile(folderPath, pass, context, 0);
			} 
			catch (UnsupportedEncodingException e) 
			{				
				e.printStackTrace();
				
				created = null;
			} 
									
			String res;
			
			if(created == null)
			{
				res = "error";
			}
			else
			{
				res = "success";
			}
			
			return res;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			try
			{			
				if(mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}
			}
			catch(Exception e){}
			
			if(result.equals("success"))
			{
				// The grid comes back but is not reloaded here; the list is loaded again on the
				// next onResume.
				mLinearLayout.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
				
				Toast.makeText(context, "Protected Apps Key file was successfully reset.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(context, "Error. Protected Apps Key file can not be reset.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
