/*
 * Lists the videos of one device folder, found through the MediaStore and cached in
 * Utils.videosFoldSDCardInfo, and hands the ones the user selects to a background hide service
 * that moves them into a vault folder along with an encryption key. onCreate reads the folder path
 * from the launch intent and the vault root from DatabaseHelper, then starts LoadVideos, which
 * feeds rows to VideoAdapter on the UI thread through publishProgress. Tapping a row either plays
 * the video, through a chooser or a remembered player, or toggles its selection in select mode.
 * The hide bar resolves a destination folder, and then MoveVideoToVault gets the password and key
 * and starts the service. The service reports progress and completion by broadcast to brHide,
 * which drives the progress dialog and drops the moved entries from the cache and the list; the
 * close flag decides whether stopping the activity broadcasts a logout.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideosSDCardLoad extends Activity
{
    /**
     * Dialog ids passed to showDialog and removeDialog and dispatched in onCreateDialog.
     */
    private static final int DIALOG_MOVE_TO = 0;
    private static final int DIALOG_CREATE_NEW_FOLDER = 1;
    private static final int DIALOG_SERVICE_IS_RUNNING = 2;
    private static final int DIALOG_CLEAR_DEFAULT = 3;	
    /**
     * Destination folder name used when moveVideoToVault gets null, and the fallback when the
     * default-folder preference has no stored value.
     */
    private static final String DEFAULT_FOLDER = "Default";
    
    /**
     * Action on which brHide receives progress and completion messages from the hide service.
     */
    private static final String INTENT_ACTION = "com.bridarel.supervault.CLOSE_HIDE_SERVICE";

    /**
     * Status codes for folder creation: SAFE comes from Utils.generateDirectoryKeyFile or
     * verifyDirExist, and NOT_SAFE and NO_FILE are set locally when creation throws.
     * CreateFolder.onPostExecute and moveVideoToVault compare against them with equals.
     */
    private static final String SAFE = "com.bridarel.supervault.safe";
    private static final String FILE_EXIST = "com.bridarel.supervault.file_exist";
    private static final String NOT_SAFE = "com.bridarel.supervault.not_safe";
    private static final String NO_FILE = "com.bridarel.supervault.no_file";

    /**
     * Logout broadcast: onStop sends it when close is still true, brClose finishes this activity
     * on receiving it, and brView relays it.
     */
    private static final String CLOSE = "com.bridarel.supervault.ACTION_LOGOUT";
    /**
     * Broadcast whose int extra "intent_message" equal to CLOSE_INT makes brView send the CLOSE
     * broadcast; the receiver's default of 22 means an intent without the extra does nothing.
     */
    private static final String INTENT_ACTION_VIEW = "super.vault.monitor.service";
	private static final int CLOSE_INT = 21;

    /**
     * Set in onCreate; ViewHolder.setViews reaches the activity's context resources through it.
     */
    public static VideosSDCardLoad instance;
    private ListView mListView;
    private TextView mTextView;
    private TextView mNoVideos;
    private ImageView mImageViewSelect;
    private ImageView mImageViewSettings;

    private LinearLayout mBottomBar;
    private LinearLayout mBottomBarHide;
    private LinearLayout mBottomBarSelectAll;
    private LinearLayout mBottomBarUnselectAll;

    private TextView mExistName;
    private TextView mIncorrectName;
    private ProgressBar mProgressBarCreateFolder;

    /**
     * Absolute path of the listed device folder, taken from the FOLDER_PATH extra. It is the key
     * into Utils.videosFoldSDCardInfo and is compared with the service's source folder in
     * refreshData.
     */
    private String folderPath;

    private String folderName;
    /**
     * Mirrored into the adapter by enterSelectMode and exitSelectMode, so rows draw checkboxes
     * only while it is true.
     */
    private boolean selectMode;
    private VideoAdapter myAdapter;

    private BroadcastReceiver brHide;
    private BroadcastReceiver brClose;
    private BroadcastReceiver brView;

	private ContentResolver contRes;

    /**
     * Kept so a row tap can cancel loading before a player is launched.
     */
    private LoadVideos myAsync;
    private MoveVideoToVault moveAsync;
    private SharedPreferences sPrefs;
    private String vaultPath;
    private ProgressDialog dialogProgress;
    private ProgressDialog mProgressDialog;
    /**
     * Entries for the move dialog in the form "name(count)", sorted, followed by a final "Create
     * New Folder" entry; myDialogAdapter wraps this same list, so edits here show after
     * notifyDataSetChanged.
     */
    public  ArrayList<String> folderList = new ArrayList<String>();
    private ArrayAdapter<String> myDialogAdapter;
	/**
	 * Destination folder name read by getEncryptionKey, so moveVideoToVault must set it before
	 * MoveVideoToVault runs.
	 */
	private String destFolder;
    /**
     * Filled by getUserPassword; an empty array is treated as no password.
     */
    private byte[] userPassword;
    /**
     * Filled by getEncryptionKey from destFolder and userPassword, and passed to the hide service
     * as "encryption_key".
     */
    private byte[] encryptionKey;
    /**
     * Shared result slot that each case of onCreateDialog assigns before it is returned.
     */
    private Dialog dialog;
    private DatabaseHelper mDbh;

    /**
     * Player entries for the chooser: filled by getAppsList, and cleared after a pick or a cancel
     * so the next chooser starts empty.
     */
    private ArrayList<ListItem> mAppsList = new ArrayList<ListItem>();
    
    private Context context;
	/**
	 * Last progress count and total reported by the service, kept so a "Show progress" dialog
	 * opened later can start from them; both stay 0 until the first update arrives.
	 */
	private int progress;
	private int progressSize;
    
    /**
     * Relative paths appended to vaultPath to form vault video folders and their thumbnail
     * folders.
     */
    private static final String VIDEO_FOLDERS_PATH = "/SuperVault/Video/";
    private static final String VIDEO_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Video/";
    private static final String PREF_FILE_NAME = "com.bridarel.Preferences";
    /**
     * Intent extra key that carries the device folder path.
     */
    private static final String FOLDER_PATH = "hide_video_folder_path";
    
    /**
     * When true, the hide bar moves straight into defaultVideoFolder and skips the folder dialog.
     */
    private boolean defaultFileFolder;
    private String defaultVideoFolder;
    /**
     * True from onResume until the back key or a player launch clears it; onStop sends the logout
     * broadcast only while it is true.
     */
    private boolean close;
    /**
     * Preference file holding "useDefaultVideoPlayer" and the remembered player's name, package
     * and class.
     */
    private static final String DEFAULT_VIEW_PREFS = "com.bridarel.supervault.DEFAULT_VIEW";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hide_video_layout);   
              
    	// Must run before setViews and loadVideos, which read folderName and folderPath.
    	getInfoFromIntent();
        contRes = getContentResolver();
        // Base context used later for Toasts in MoveVideoToVault and for resources in
        // ViewHolder.setViews.
        context = getBaseContext();
      
        //Register custom receiver to get a message if user logout
        registerCloseReceiver();
        //Set current instance
        instance = this;

	    //Retrieve  the vault path from data base
        mDbh = new DatabaseHelper(this);
        // The vault root that every vault folder path in this class is built on; the helper is
        // closed right after this single read.
        vaultPath = mDbh.getDBVaultPath();
        mDbh.close();
        
        //Check if default destination folder is enabled/disabled
        defaultFileFolder = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("defaultFileFolder", false);
        // The stored value may carry the vault video prefix. For example
        // "/SuperVault/Video/Holiday" becomes "Holiday", the bare name that moveVideoToVault
        // expects.
        if(defaultFileFolder)
        {
        	//If default destination folder is enabled retrive from application preferences folder name
        	SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        	defaultVideoFolder = pref.getString("defaultVideoFolder", DEFAULT_FOLDER);
        	if (defaultVideoFolder != null )
	        	defaultVideoFolder = defaultVideoFolder.replace(VIDEO_FOLDERS_PATH, "");
        }
        
        selectMode = false;

        mImageViewSelect = (ImageView)findViewById(R.id.hide_video_select_icon);
        mImageViewSettings = (ImageView)findViewById(R.id.hide_video_settings_icon);

        mBottomBar = (LinearLayout)findViewById(R.id.hide_video_bottom_bar);
        mBottomBarHide = (LinearLayout)findViewById(R.id.hide_video_bottom_bar_hide);
        mBottomBarSelectAll = (LinearLayout)findViewById(R.id.hide_video_bottom_bar_select_all);
        mBottomBarUnselectAll = (LinearLayout)findViewById(R.id.hide_video_bottom_bar_unselect_all);

        mListView = (ListView)findViewById(R.id.hide_video_listview);

        mTextView = (TextView)findViewById(R.id.hide_video_folder_name);
        mNoVideos = (TextView)findViewById(R.id.hide_video_no_videos);
        
        // The adapter receives the initial select mode before it is attached, so the first getView
        // calls already read a non-null mode.
        myAdapter = new VideoAdapter(this);
        myAdapter.setSelectMode(selectMode);
        mListView.setAdapter(myAdapter);

        // Each receiver registered during onCreate is unregistered in onDestroy, one call per
        // receiver.
        registerHideReceiver();

        setViews();
        // Started last, so the adapter and views exist when LoadVideos begins publishing rows.
        loadVideos();
    }

    @Override
    protected void onStart() 
    {   
    	super.onStart();

		// Loaded here, before the activity is interactive, because the row click, the chooser and
		// the clear-default dialog all read sPrefs.
		sPrefs = getSharedPreferences(DEFAULT_VIEW_PREFS, Context.MODE_PRIVATE);
    }


    @Override
    protected void onResume() 
    {
      super.onResume();
      // Reset on each resume, so leaving by any route other than back or a player launch logs the
      // user out in onStop.
      close = true;
      // Global flag on VideoLoader: true while this screen is in the foreground and false from
      // onPause.
      VideoLoader.videoLoad  = true;
    }

    @Override
    protected void onPause() 
    {
    	super.onPause();
    	VideoLoader.videoLoad  = false;
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // When close is false (back key or player launch), stopping is expected and no logout is
        // broadcast.
        if(close)
        {
       		Intent intentClose = new Intent();
       		intentClose.setAction(CLOSE);
       		sendBroadcast(intentClose);    
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters all three receivers registered in onCreate; unregistering one that was never
        // registered would throw.
        unregisterReceiver(brClose);
        unregisterReceiver(brHide);
        unregisterReceiver(brView);

        if(myAdapter != null)
        {
            // Empties selection and rows and clears the loader cache so the adapter's list and
            // cache can be freed with the activity.
            myAdapter.unselectAllVideos();
            myAdapter.removeAllVideos();
            myAdapter.notifyDataSetChanged();
            myAdapter.clearVideoLoader();
        }
        // Drops the images still held by the visible rows.
        listCallbackNull();      

    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            // Going back to the previous screen is a deliberate navigation, so onStop must not
            // broadcast logout.
            close = false;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.grid_view_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // While the "no videos" message shows, the whole selection menu group is hidden.
        if(mNoVideos.isShown())
        {
            menu.setGroupVisible(R.id.grid_view_menu_group, false);
        }
        else
        {
            menu.setGroupVisible(R.id.grid_view_menu_group, true);
            if(selectMode)
            {
                menu.findItem(R.id.select_mode_item_menu).setIcon(R.drawable.icon_select_mode_on);
            }
            else
            {
                menu.findItem(R.id.select_mode_item_menu).setIcon(R.drawable.icon_select_mode_off);               
            }
            // Compares counts, so it relies on selectedVideos holding no duplicates; for example 3
            // rows with 3 selected shows only "unselect all".
            if(myAdapter.getSelectedVideosCount() == myAdapter.getCount())
            {
                menu.findItem(R.id.select_all_item_menu).setVisible(false);
                menu.findItem(R.id.unselect_all_item_menu).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.select_all_item_menu).setVisible(true);
                menu.findItem(R.id.unselect_all_item_menu).setVisible(false);
            }
            // Sorting is not offered on this screen in either state.
            menu.findItem(R.id.sort_by_item_menu).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.select_mode_item_menu:
                if(!selectMode)
                {
                    enterSelectMode();
                }
                else
                {
                    exitSelectMode();
                }
                return true;

            case R.id.select_all_item_menu:
                if(!selectMode)
                {
                    // Select all first enters select mode so the bottom bar with the swapped
                    // buttons is visible.
                    enterSelectMode();
                }
                mBottomBarSelectAll.setVisibility(View.GONE);
                mBottomBarUnselectAll.setVisibility(View.VISIBLE);
                selectAllVideos();
                return true;

            case R.id.unselect_all_item_menu:
                mBottomBarUnselectAll.setVisibility(View.GONE);
                mBottomBarSelectAll.setVisibility(View.VISIBLE);
                unselectAllVideos();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setViews()
    {
        // The title is the last path segment of folderPath, in upper case.
        mTextView.setText(folderName.toUpperCase());

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Selection is keyed by the string form of the row's Uri, which was parsed from
                // the video's file path.
                String video = myAdapter.getItem(position).getAdapterVideoUri().toString();
                if(selectMode)
                {
                    if(myAdapter.videoIsSelected(video))
                    {
                        myAdapter.removeSelectedVideo(video);

                        // Deselecting the last selected row also leaves select mode.
                        if(myAdapter.getSelectedVideosCount() == 0)
                        {
                            exitSelectMode();
                        }
                        // After any deselection not every row is selected, so the bar switches
                        // back to "select all".
                        if(!mBottomBarSelectAll.isShown())
                        {
                            mBottomBarUnselectAll.setVisibility(View.GONE);
                            mBottomBarSelectAll.setVisibility(View.VISIBLE);
                        }
                        myAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        myAdapter.selectVideo(video);
                        myAdapter.notifyDataSetChanged();

                        // Once every row is selected, for example 4 of 4, the bar offers "unselect
                        // all".
                        if(myAdapter.getSelectedVideosCount() == myAdapter.getCount())
                        {
                            mBottomBarSelectAll.setVisibility(View.GONE);
                            mBottomBarUnselectAll.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else
                {
                   // Loading is cancelled before a player opens, and close is cleared so onStop
                   // does not log out while the player is in front.
                   myAsync.cancel(true);
				   close = false;
                   // A false or missing preference opens the chooser; true reuses the player
                   // remembered in sPrefs.
                   boolean useDefaultPlayer = sPrefs.getBoolean("useDefaultVideoPlayer", false);
                   if(!useDefaultPlayer)
                   {
                	   showCustomChooserView(video);
                   }
                   else
                   {
                	   runDefaultPlayer(video);
                   }
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Outside select mode a long press enters it with the pressed row selected; inside
                // select mode it does nothing. Returning true consumes the event so the click
                // listener does not also fire.
                if(!selectMode)
                {
                   String selectedVideoName = myAdapter.getItem(position).getAdapterVideoUri().toString();
                   enterSelectMode();
                   myAdapter.selectVideo(selectedVideoName);
                   myAdapter.notifyDataSetChanged();
                }
                return true; 
            }
        });
        mImageViewSelect.setOnClickListener(new View.OnClickListener()
        { 
            public void onClick(View v)
            {
                // Ignored while the list is empty.
                if(!mNoVideos.isShown())
                {                	
                    if(!selectMode)
                    {
                        enterSelectMode();
                    }
                    else
                    {
                        exitSelectMode();
                    }
                }
            }
        });	
        
        mImageViewSettings.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {          	      	
            	// Opens the dialog that forgets the remembered player.
            	showDialog(DIALOG_CLEAR_DEFAULT);
            }
        });	
        
        mBottomBarHide.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Checked in order: nothing selected, a hide service already running, then either
                // the folder dialog or the default folder.
                if(myAdapter.getSelectedVideosCount() == 0)
                {
                    Toast.makeText(VideosSDCardLoad.this, "No picture selected to hidden", Toast.LENGTH_SHORT).show();
                }
                else if(isMyServiceRunning())
                {
                	showDialog(DIALOG_SERVICE_IS_RUNNING);
                }
            	else
            	{    
            		if(!defaultFileFolder)
            		{
	            		// showDialog builds the dialog on first use, before the list is refilled;
	            		// because myDialogAdapter wraps folderList itself, clearing, refilling and
	            		// notifying shows the current folders.
	            		showDialog(DIALOG_MOVE_TO);
	                    folderList.clear();
	                    getFolderList();
	                    //notify data set in list when the adapter changes
	                    if(myDialogAdapter != null)
	           			   	myDialogAdapter.notifyDataSetChanged();
            		}
            		else
            		{
            			// When no value was stored, defaultVideoFolder holds the "Default"
            			// fallback from onCreate.
            			moveVideoToVault(defaultVideoFolder);
            		}
            	}
            }
        });

        mBottomBarSelectAll.setOnClickListener(new View.OnClickListener()
        { 
            public void onClick(View v)
            {
                selectAllVideos();
                mBottomBarSelectAll.setVisibility(View.GONE);
                mBottomBarUnselectAll.setVisibility(View.VISIBLE);
            }
        });
        mBottomBarUnselectAll.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                unselectAllVideos();
                mBottomBarUnselectAll.setVisibility(View.GONE);
                mBottomBarSelectAll.setVisibility(View.VISIBLE); 
            }
        });
    }

    private void enterSelectMode()
    {
        // Turns the top bar icon to its pressed state and shows the bottom bar; the adapter is
        // redrawn so checkboxes appear.
        mImageViewSelect.setImageResource(R.drawable.icon_select_top_bar_press);
        selectMode = true;
        myAdapter.setSelectMode(selectMode);
        myAdapter.notifyDataSetChanged();
        mBottomBar.setVisibility(View.VISIBLE);
    }

    public void exitSelectMode()
    {
        // Clears both the mode and the selection, and resets the bottom bar to show "select all"
        // for the next time it opens.
        mImageViewSelect.setImageResource(R.drawable.icon_select_top_bar);
        selectMode = false;
        myAdapter.setSelectMode(false);
        myAdapter.unselectAllVideos();
        myAdapter.notifyDataSetChanged();
        mBottomBar.setVisibility(View.GONE);
        mBottomBarSelectAll.setVisibility(View.VISIBLE);
        mBottomBarUnselectAll.setVisibility(View.GONE);
    }

    private void selectAllVideos()
    {
        // Clearing before selecting keeps selectedVideos free of duplicates, so its size can be
        // compared with getCount.
        myAdapter.unselectAllVideos();
        myAdapter.selectAllVideos();
        myAdapter.notifyDataSetChanged();
    }
    private void unselectAllVideos()
    {
        myAdapter.unselectAllVideos();
        myAdapter.notifyDataSetChanged();
    }
    /**
     * Rebuilds folderList from the subfolders of the vault video directory. Each entry is the
     * folder's name plus Utils.getItemChNr of its path, for example "Holiday(4)". If listFiles
     * returns null (the directory is missing or unreadable), only the "Create New Folder" entry is
     * added.
     */
    private void getFolderList()
    {
        File folders;
        File folderL[];
        String path = vaultPath + VIDEO_FOLDERS_PATH;
        folders = new File(path);

        folderL = folders.listFiles();
        if (folderL != null)
        {
        	for(int i = 0 ; i < folderL.length ; i++)
	        {
		       String item = folderL[i].getAbsolutePath();
			   int nr = Utils.getItemChNr(item);
			   folderList.add(item.substring(item.lastIndexOf("/") + 1) + "(" + nr + ")");

	        }
        }
        // Sorted before the create entry is appended, so that entry stays last and CreateFolder
        // can insert new folders at size minus one.
        Collections.sort(folderList,new Utils().new SortIgnoreCase());
        folderList.add("Create New Folder");
    }
    
    /**
     * Walks only the row views currently attached to the list, treats the first child of each
     * RelativeLayout row as the thumbnail, and clears its image and background. It then asks the
     * VM for a garbage collection.
     */
    private void listCallbackNull()
    {
       RelativeLayout rl = null;
       ListView list = (ListView) findViewById(R.id.hide_video_listview);

       if (list != null)
       {
       	   int count = list.getChildCount();
       	   
    	   for (int i=0; i < count; i++)
    	   {
    		   if (list != null)
    		       rl = (RelativeLayout) list.getChildAt(i);
    		    
    		   if (rl != null)
    		   {
        		   ImageView iv = (ImageView) rl.getChildAt(0);
        		   
        		   if (iv != null)
        		   {
        			   iv.setImageDrawable(null);
        			   iv.setBackgroundDrawable(null);
        			   iv.setImageBitmap(null); 
        		   }
    		   }
    	   }
    	   System.gc();    
       }
    }
       
    /**
     * brClose finishes this activity on a logout broadcast. brView turns an INTENT_ACTION_VIEW
     * message with value 21 into a logout broadcast, which brClose then also receives.
     */
    private void registerCloseReceiver()
    {
    	  brClose = new BroadcastReceiver()
          {
             public void onReceive(Context context, Intent intent)
             {
            	finish();
             }
          };
                
          brView = new BroadcastReceiver()
          {
             public void onReceive(Context context, Intent intent)
             {
          	     if(intent.getIntExtra("intent_message",22) == CLOSE_INT)
            	 {
            		 Intent in = new Intent();
            		 in.setAction(CLOSE);
            		 sendBroadcast(in);  
            	 }
             }
          };
                             
          registerReceiver(brClose, new IntentFilter(CLOSE));
          registerReceiver(brView, new IntentFilter(INTENT_ACTION_VIEW));
    }
    
    private void registerHideReceiver()
    {
        // Handles the two messages the hide service sends on INTENT_ACTION: a finish message with
        // a result code, and progress updates.
        brHide = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                String message = intent.getStringExtra("intent_message");
                if(message.equals("Service_Hide_Finish"))
                {
                    String result = intent.getStringExtra("intent_result");
                	// "moved_files" maps each moved path to its type; refreshData treats the value
                	// "video" differently from anything else.
                	String folder = intent.getStringExtra("source_folder_video");
                    
                	@SuppressWarnings("unchecked")
    				HashMap<String,String> files = (HashMap<String,String>) intent.getSerializableExtra("moved_files");
                	
                    // "process_ioex" means a partial move, so it refreshes the same way a success
                    // does and shows an extra toast afterwards.
                    if(result.equals("success") || result.equals("process_ioex"))
	                {
    		            refreshData(result,folder,files);
    		            // On API levels below 19, asks for external storage to be treated as
    		            // mounted so the media provider rescans it; this broadcast is sent only on
    		            // those levels.
    		            if(Build.VERSION.SDK_INT < 19)
    		            sendBroadcast(new Intent (Intent.ACTION_MEDIA_MOUNTED,
		   								   Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
    		            // The progress dialog may already be gone, or its window no longer
    		            // attached, so dismiss failures are swallowed.
    		            if(dialogProgress != null && dialogProgress.isShowing())
                        {
                            try
                            {
                                dialogProgress.dismiss();
                            }
                            catch(Exception e){}
                        }
	                }
                	else
	                {
                        // On "ioex" or "error" nothing was refreshed, so only selection and dialog
                        // are reset before the matching toast.
                        exitSelectMode();
                        if(dialogProgress != null && dialogProgress.isShowing())
                        {
                            try
                            {
                                dialogProgress.dismiss();
                            }
                            catch(Exception e){}
                        }
                        if(result.equals("ioex"))
	                    {
                            Toast.makeText(VideosSDCardLoad.this, R.string.files_cannot_be_moved, Toast.LENGTH_LONG).show();
	                    }
	                    else if(result.equals("error"))
                        {
                            Toast.makeText(VideosSDCardLoad.this, R.string.files_cannot_be_moved_error, Toast.LENGTH_LONG).show();
	                    }
	                }
                }
                else if(message.equals("Service_Hide_update_progress"))
                {
                	// Both counts are stored even when no dialog is showing, so "Show progress"
                	// can open a dialog at the right position.
                	progress = intent.getIntExtra("progress_count", 0);
                	progressSize = intent.getIntExtra("progress_size", 0);
                	
                	//increment the progress
                	if(dialogProgress != null && dialogProgress.isShowing())
                        dialogProgress.setProgress(progress);
                	
                	//if all files are moved, the dialog message will inform the user
                	//that files are in the progress of refreshing...
                	if(progress == progressSize && dialogProgress != null && dialogProgress.isShowing())
                    {
                		dialogProgress.setIndeterminate(true);
                		dialogProgress.setMessage("Refresh...");                
                    }
                }
            }
        };
        registerReceiver(brHide, new IntentFilter(INTENT_ACTION));
    }

    /**
     * Applies the service's list of moved files. If the moved videos came from this screen's
     * folder, each is removed from the video cache and from the adapter. Otherwise each entry's
     * parent directory is derived from its path and the entry is removed from the video or image
     * cache of that directory. Either way the tabs are told that media folders changed.
     */
    private void refreshData(String result, String folder, HashMap<String,String> files)
    {
    	if(folder != null && folder.equals(folderPath))
		{
    		for (Map.Entry<String, String> file : files.entrySet())
    		{
    			if(file.getValue().equals("video"))
    			{
    				Utils.removeVideoFromList(folderPath, file.getKey());
    				myAdapter.removeVideo(file.getKey());
    			}
    			else
    			{
    				String dir = file.getKey();
    				// Parent directory by the last slash, for example "/sdcard/DCIM/a.jpg" gives
    				// "/sdcard/DCIM"; a path whose only slash is at index 0, or that has none, is
    				// skipped.
    				if(dir.lastIndexOf("/") > 0)
    				{
    					dir = dir.substring(0, dir.lastIndexOf("/"));
    					Utils.removeImageFromList(dir, file.getKey());
    				}
    			}
            }
			// If the list became empty, the list is swapped for the "no videos" message, which
			// also hides the menu group in onPrepareOptionsMenu.
			if(myAdapter.getCount() == 0)
			{
				mListView.setVisibility(View.GONE);
				mNoVideos.setVisibility(View.VISIBLE);
			}
			
			//all videos are moved, so unselect all
			myAdapter.unselectAllVideos();
			
	        exitSelectMode();
		}
		else
		{
			 for (Map.Entry<String, String> file : files.entrySet())
	    	 {
				 if(file.getValue().equals("video"))
	    		 {
					 String dir = file.getKey();
	    		     if(dir.lastIndexOf("/") > 0)
	    		     {
	    		    	 dir = dir.substring(0, dir.lastIndexOf("/"));
	    				 Utils.removeVideoFromList(dir, file.getKey());
	    		     }
	    		 }
	    		 else
	    		 {
	    			String dir = file.getKey();
	    			if(dir.lastIndexOf("/") > 0)
	    			{
	    		    	dir = dir.substring(0, dir.lastIndexOf("/"));
	    				Utils.removeImageFromList(dir, file.getKey());   				
	    			}
	    	     }
	         }  
		}
		// Tells the tab host that folder contents changed.
		HideFileFragmentTabs.getInstance().mediaFolderModified(true);
	    //not all files were moved in process_ioex case, so notify the user
        if(result.equals("process_ioex"))
        	Toast.makeText(this, R.string.not_all_files_moved, Toast.LENGTH_LONG).show();
    }
    private void getInfoFromIntent()
    {
    	// getExtras() returns null when the launch intent has no extras, so the extra is expected
    	// to be present.
    	folderPath = getIntent().getExtras().getString(FOLDER_PATH);
		folderName = getFolderName();
    }
    /**
     * Last path segment of folderPath, for example "/sdcard/Movies" gives "Movies"; a path without
     * a slash gives "", as does a null path.
     */
    private String getFolderName()
    {
    	String fold = "";
    	if(folderPath != null)
    	{
    		int pos = folderPath.lastIndexOf("/");
    		if(pos > -1)
    			fold = folderPath.substring(pos+1);
    		return fold;
    	}
    	return fold; 
    }
    
    private void loadVideos()
    {  
        myAsync = new LoadVideos();
        // The instance is kept in myAsync so a row tap can cancel it.
        myAsync.execute(new Void[] {null});
    }

    /**
     * Queries the MediaStore for videos directly inside folderPath and caches them through
     * getMediaFiles. The first LIKE argument matches paths under the folder and the NOT LIKE
     * argument excludes deeper levels: with "/sdcard/Movies", "/sdcard/Movies/a.mp4" is kept and
     * "/sdcard/Movies/x/b.mp4" is dropped. It returns "ioex" when Utils.getSDCardState is false,
     * otherwise the status from getMediaFiles.
     */
    private String refreshData()
    {
    	String ordVideo = MediaStore.Video.Media.DATA;	
        String whereVideo = MediaStore.Video.Media.DATA + " LIKE ? AND "+ 
				            MediaStore.Video.Media.DATA + " NOT LIKE ? ";
        String[] args = new String[] { folderPath+"%",folderPath + "/"+"%/%"};
        String msgReturn;
        if(Utils.getSDCardState())
        {
        	Uri uri;
        	String[] projection;
        	uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        	projection = new String[] { MediaStore.Video.Media._ID,
        			                    MediaStore.Video.Media.DATA,
			                            };
		    msgReturn = getMediaFiles(uri, projection, whereVideo, args, ordVideo);
        }
        else
        {
            msgReturn = "ioex";     
        }
		return msgReturn;
    }
    
    /**
     * Adds each cursor row (its path and its _ID, which is column 0 of the projection) to the
     * cached HideFileMediaFolder for folderPath. The first row creates that entry with a display
     * name from getListFolderName; rows after it append. Returns "data_refreshed" if any rows came
     * back, and "no_results" for a null or empty cursor. The cursor is closed on both paths.
     */
    private String getMediaFiles(Uri uri, String[] projection, String where, String[] args, String ord) 
    {
    	ContentResolver cr = getContentResolver();
        Cursor mCursor = cr.query(uri, projection, where, args, ord + " ASC");
	    
        if(mCursor != null && mCursor.moveToFirst())
		{
		    for (int index = 0; index < mCursor.getCount(); index++)
		    {
			   mCursor.moveToPosition(index);
			   
			   String path = mCursor.getString(mCursor.getColumnIndexOrThrow(ord));
			   int id = mCursor.getInt(0);

			
			   // A key present with a null value is handled like a missing key, so a new folder
			   // entry replaces it.
			   if(Utils.videosFoldSDCardInfo.containsKey(folderPath))
				{
				    if(Utils.videosFoldSDCardInfo.get(folderPath) != null)
					   Utils.videosFoldSDCardInfo.get(folderPath)
											          .addFolderFile(path,id);
					else
					{    String folderName = getListFolderName(folderPath);
						Utils.videosFoldSDCardInfo.put(folderPath, 
													   new HideFileMediaFolder(folderPath,folderName, path,id));
					}
				}
				else
				{   String folderName = getListFolderName(folderPath);
					Utils.videosFoldSDCardInfo.put(folderPath, 
												   new HideFileMediaFolder(folderPath,folderName,path,id));
				}
		    }
		    mCursor.close();
		    return "data_refreshed";
		}
		else
		{
		    if(mCursor != null)
		        mCursor.close();
		    return "no_results";
		}
    }
    
    
    /**
     * Makes a display name unique among the cached folder names by adding "_1", "_2" and so on.
     * For example, with "Movies" and "Movies_1" already cached, "/sdcard/Movies" gives "Movies_2".
     */
    private String getListFolderName(String previousPath)
    {
    	String folder = previousPath.substring(previousPath.lastIndexOf("/") + 1);
    	String folderName = folder;
    	int s = 0;

    	List<String> names = new ArrayList<String>();
    	if(Utils.videosFoldSDCardInfo.size() > 0)
    	{
    		for(Map.Entry<String, HideFileMediaFolder> item: Utils.videosFoldSDCardInfo.entrySet())
    		{   
    			if(item.getValue() != null)
    			{
    				if(item.getValue().getFolderName() != null)
    					names.add(item.getValue().getFolderName());
    			}
    		}
    	}
	    while(names.contains(folderName))
	    { 
	    	s++;
		    folderName = folder + "_" +s;
	    }  
    	return folderName;
    }
    
	/**
	 * Looks up the _ID of the first thumbnail row whose VIDEO_ID equals id, and returns 0 if there
	 * is no such row or the query returns null.
	 */
	private int getVideoThumbId(int id)
	{
		int thId = 0;
		String[] projection = new String[] {MediaStore.Video.Thumbnails._ID};
		String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id;
		Cursor cursor = contRes.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, null, null);
		
		if(cursor != null)
        {
            if(cursor.getCount() > 0)
            {
                cursor.moveToPosition(0);
                thId = cursor.getInt(0);
            }
        }
		if (cursor != null)
			cursor.close();
				
		return thId;
	}
	
    /**
     * The parameters are positional: vid becomes the row name and name becomes its thumbnail-id
     * text.
     */
    private void addVideo(String vid ,String name, int id, int thId, Uri uri)
    {
    	myAdapter.addVideo(vid,name, id, thId, uri);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// Each case builds its dialog into the shared field, which is then returned.
    	switch (id)
    	{
			case DIALOG_MOVE_TO:
				myDialogAdapter = new ArrayAdapter<String>(this,R.layout.list_item_move,folderList);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
												   .setAdapter(myDialogAdapter,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int item)
						{
							// Strips the count suffix, so "Holiday(4)" becomes "Holiday"; the
							// create entry has no parenthesis and is matched case-insensitively.
							String selectedFolder = myDialogAdapter.getItem(item).toString();
							if(selectedFolder.contains("("))
								selectedFolder = selectedFolder.substring(0,selectedFolder.indexOf("("));
							if(selectedFolder.equalsIgnoreCase("Create New Folder")) 
							{
								showDialog(DIALOG_CREATE_NEW_FOLDER);
							}
							else
							{                    
								moveVideoToVault(selectedFolder);
		                	}
						}
					});
				// Fewer than two selected files gives the singular title.
				if(myAdapter.getSelectedVideosCount() < 2)
                    builder.setTitle("Move to");
				else
                    builder.setTitle("Move selected files to");
				myDialogAdapter.notifyDataSetChanged();
				AlertDialog alert = builder.create();
				dialog = alert;	
				break;

			case DIALOG_CREATE_NEW_FOLDER:
				dialog = new Dialog(this);
                dialog.setTitle("Create New Folder");
                dialog.setContentView(R.layout.dialog_create_new_folder);
                final Button btnCreateFolderOk = (Button) dialog.findViewById(R.id.button_create_new_folder);
                final Button btnCreateFolderCancel = (Button) dialog.findViewById(R.id.button_cancel_create_new_folder);
                mExistName = (TextView)dialog.findViewById(R.id.folder_name_exist_message);
                mIncorrectName = (TextView)dialog.findViewById(R.id.incorrect_folder_name_message);
                final EditText folderNameField = (EditText) dialog.findViewById(R.id.create_new_folder_field);
                mProgressBarCreateFolder = (ProgressBar)dialog.findViewById(R.id.create_folder_progress_bar);
                mExistName.setVisibility(View.GONE);
                mIncorrectName.setVisibility(View.GONE);
                folderNameField.setText("");
                btnCreateFolderOk.setText("Create");
                btnCreateFolderOk.setOnClickListener(new View.OnClickListener()
                {
					public void onClick(View v)
					{
						// The name is validated first and the keyboard is hidden either way. Valid
						// names other than the two reserved ones are created in the background by
						// CreateFolder.
						Boolean correctName = validateName(folderNameField.getText().toString());
		                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(folderNameField.getWindowToken(), 0);
                        if(correctName)
		                {
		                	String foldName = folderNameField.getText().toString();
	                	
			                if(folderNameField.getText().toString().equalsIgnoreCase("Video") ||
			                   folderNameField.getText().toString().equalsIgnoreCase("Cancel"))
			                {
			                	Toast.makeText(VideosSDCardLoad.this, "\"Video\" and \"Cancel\" names\n are reserved", Toast.LENGTH_SHORT).show();
			                }
			                else
			                {
			                  	new CreateFolder().execute(new String[] {foldName});
			                }
                        }
                        else
                        {
				            // Only one error line shows at a time, so the "already exists" line is
				            // hidden whenever the format error is shown.
				            mIncorrectName.setVisibility(View.VISIBLE);
				            if(mExistName.isShown())
				            {
				            	mExistName.setVisibility(View.GONE);
				            }
                        }
					}
                });
                btnCreateFolderCancel.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        mExistName.setVisibility(View.GONE);
                        mIncorrectName.setVisibility(View.GONE);
                        folderNameField.setText("");
                        // removeDialog discards the dialog rather than hiding it, so the next
                        // showDialog rebuilds it with an empty field and new listeners.
                        removeDialog(DIALOG_CREATE_NEW_FOLDER);
                    }
                });
                break;
                
			// Shown when a hide service is already running; "Show progress" opens a progress
			// dialog seeded with the last counts that brHide received.
			case DIALOG_SERVICE_IS_RUNNING:
				AlertDialog.Builder build = new AlertDialog.Builder(this);
                build.setTitle("Hide file in progress.");
                String msg = getResources().getString(R.string.hide_file_in_progress);  
                build.setMessage(msg);
                build.setPositiveButton("Ok",new DialogInterface.OnClickListener()
                {
					public void onClick(DialogInterface dialog, int which)
					{
						removeDialog(DIALOG_SERVICE_IS_RUNNING);
					}	
                });
         
                  //If user press this button then show the progress dialog
                  build.setNegativeButton("Show progress", new DialogInterface.OnClickListener()
                  {
                	  public void onClick(DialogInterface dialog, int which)
                	  {
                		  removeDialog(DIALOG_SERVICE_IS_RUNNING);
                		  dialogProgress = new ProgressDialog(VideosSDCardLoad.this);
                          dialogProgress.setMessage("Hiding selected files...");
                          dialogProgress.setCancelable(true);
                          dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                          dialogProgress.setMax(progressSize);
                          dialogProgress.show();
                          dialogProgress.setProgress(progress);
                	  }
                  });
                  AlertDialog alertDialog = build.create();
                  dialog = alertDialog;
				break;
				
			case DIALOG_CLEAR_DEFAULT:
                  
                  AlertDialog.Builder builderClear = new AlertDialog.Builder(this);
                  builderClear.setCancelable(true);
                  builderClear.setMessage(R.string.clear_default_video_player);
                  builderClear.setTitle(R.string.clear_default_video_player_title);
                  builderClear.setPositiveButton(R.string.clear,new DialogInterface.OnClickListener()
                  {
 				   		public void onClick(DialogInterface dialog, int which)
 				   		{
 				   			// Clears every entry in DEFAULT_VIEW_PREFS, including the remembered
 				   			// player, and then stores false so the next tap opens the chooser.
 				   			SharedPreferences.Editor editor = sPrefs.edit();
 				   			editor.clear();
 				   			editor.putBoolean("useDefaultVideoPlayer", false);
 				   			editor.commit(); 				   
 				   		}	
                  });
           
                  builderClear.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                  {
                	  public void onClick(DialogInterface dialog, int which)
                	  {
                	  }
                  });
				
                  AlertDialog alertClear = builderClear.create();
                  dialog = alertClear;	
				break;
		}
        return dialog;
    }        

    /**
     * Creates a vault folder off the UI thread. The result array holds the status code at index 0
     * and the folder name at index 1. Index 1 stays null when an exception sets the status, and
     * those branches only read index 0.
     */
    private class CreateFolder extends AsyncTask <String,Void,String[]>
    {
    	@Override
        protected void onPreExecute()
		{
            mProgressBarCreateFolder.setVisibility(View.VISIBLE);
		}
    	
    	protected String[] doInBackground(String... params)
    	{
    		String res[] = new String[2];
    			
    		try
    		{
    			res = createNewFolder(params[0]);
    		}
    		catch(NoSuchAlgorithmException ex)
    		{
    			res[0] = NOT_SAFE;
    		}
    		catch(IOException ex)
    		{
    			res[0] = NO_FILE;
    		}
    			    	
    		return res;  
    	}
    	
    	@Override
        protected void  onPostExecute(String res[])
		{
            mProgressBarCreateFolder.setVisibility(View.GONE);
			if(res[0].equals(SAFE))
			{
				mExistName.setVisibility(View.GONE);
				mIncorrectName.setVisibility(View.GONE);
				removeDialog(DIALOG_CREATE_NEW_FOLDER);
				// A new folder starts at zero items and is inserted just above the trailing
				// "Create New Folder" entry; the move dialog is then shown again so the user can
				// pick it.
				folderList.add(folderList.size()-1,res[1] + "(0)");
				myDialogAdapter.notifyDataSetChanged();
				showDialog(DIALOG_MOVE_TO);
			}
			else if(res[0].equals(FILE_EXIST))
			{
				mExistName.setText(R.string.folder_name_exist);
                mExistName.setVisibility(View.VISIBLE);
				if(mIncorrectName.isShown())
					mIncorrectName.setVisibility(View.GONE);
			}
    		else if(res[0].equals(NOT_SAFE))
			{
				
				mExistName.setText(R.string.create_folder_not_safe);
                mExistName.setVisibility(View.VISIBLE);
				if(mIncorrectName.isShown())
                	mIncorrectName.setVisibility(View.GONE);
			}
			else
			{
				mExistName.setText(R.string.io_exception);
                mExistName.setVisibility(View.VISIBLE);
				if(mIncorrectName.isShown())
                    mIncorrectName.setVisibility(View.GONE);
			}
		}
    }
 
    /**
     * Builds both the video folder and its thumbnail folder under the vault root, and lets
     * Utils.generateDirectoryKeyFile create them. It returns that call's status code together with
     * the name.
     */
    private String[] createNewFolder(String name) throws NoSuchAlgorithmException, IOException
 	{
 		String thumbFolderPath = vaultPath + VIDEO_THUMBNAIL_FOLDERS_PATH + name ;
 		String folderPath = vaultPath + VIDEO_FOLDERS_PATH + name;
 		String res = Utils.generateDirectoryKeyFile(folderPath,thumbFolderPath,context,0);
 		
 		return new String[] {res,name};
 	}

    /**
     * Requires at least two characters made of letters and digits, with underscores allowed only
     * inside. "ab" and "my_clips" pass; "a", "_x" and "a b" fail.
     */
    private Boolean validateName(String name)
    {
    	Boolean validName = false;
    	if( name.matches("[A-Za-z0-9]+[A-Za-z0-9_]*[A-Za-z0-9]+") )
        {
            validName = true;
        }
        //if the name folder pass the validation than returns true
        return validName;
    }
    
    /**
     * Returns SAFE for an existing vault folder without further checks; otherwise it creates the
     * folder and returns the creation status.
     */
    private String verifyDirExist(String folder) throws NoSuchAlgorithmException, IOException
	{
		String folderPath = vaultPath + VIDEO_FOLDERS_PATH + folder ;      
		File dir =  new File(folderPath);
		if(!dir.exists())
		{
			return createNewFolder(folder)[0];
		}
		else
		{
			return SAFE;
		}
	}
    
	private boolean getUserPassword() throws NoSuchAlgorithmException,IOException
    {
        
        // Reads the vault password; an empty array makes this return false.
        userPassword = Utils.getVaultPassword(this);
        if(userPassword.length != 0)
            return true;
        else return false;
    }

    private boolean getEncryptionKey() throws NoSuchAlgorithmException,IOException
    {
        // Depends on destFolder and userPassword being set, so it runs after getUserPassword in
        // MoveVideoToVault.onPreExecute.
        encryptionKey = Utils.getEncryptionKey(destFolder, userPassword,"video");               
        if(encryptionKey != null && encryptionKey.length != 0)
        {
            return true;
        }
        else return false;            
    }
    
    /**
     * Scans the running services for one with the class name given below.
     */
    private boolean isMyServiceRunning()
	{
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
         for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
         {
             if ("com.bridarel.supervault.PicturesSDCardHideService".equals(service.service.getClassName()))
             {
                 return true;
             }
         }
         return false;
	}
    
    private void moveVideoToVault(String folderName)
    {
        String folderExist ;
        // Recorded for getEncryptionKey, which MoveVideoToVault calls later.
        destFolder = folderName;

        if(folderName == null)
        	folderName = DEFAULT_FOLDER;
        try
        {
           folderExist = verifyDirExist(folderName);
        }
        catch(NoSuchAlgorithmException ex)
        {
           folderExist = NOT_SAFE;
           ex.printStackTrace();
        }
        catch(IOException io)
        {
           folderExist = NO_FILE;
           io.printStackTrace();
        }
        // Any status other than SAFE, whether from creation or from the two exceptions, ends with
        // the "destination not found" toast and no move.
        if(folderExist.equals(SAFE))
        {
            moveAsync = new MoveVideoToVault();
            moveAsync.execute(new String[] {folderName});
        }
        else
        {
            Toast.makeText(this, R.string.destination_folder_not_found, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Fills the adapter with the folder's videos. A cached folder entry is used if present;
     * otherwise refreshData queries the MediaStore first. Each video is published as name, id,
     * thumbnail id and path, and the result string selects what onPostExecute shows.
     */
    class LoadVideos extends AsyncTask<Void,String,String>
    {
        @Override
        protected void onPreExecute()
        {
            mProgressDialog = ProgressDialog.show(VideosSDCardLoad.this,
                                                  "",
                                                  "Loading videos...",
                                                  true);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String result;

            // A task cancelled before it started returns "close", which onPostExecute ignores
            // apart from dismissing the loading dialog.
            if(isCancelled())
            {
                result = "close";
                return result;
            }
			HideFileMediaFolder hfmf = Utils.videosFoldSDCardInfo.get(folderPath);
          	if(hfmf != null)
        	{
    			for (Map.Entry<String, Integer> video : hfmf.getFolderFiles().entrySet())
    			{
    				String path = video.getKey();
           	        String name = path.substring(path.lastIndexOf("/") + 1);
           	        int videoId = video.getValue();
           	   		// -1 marks that no thumbnail lookup was done (API level 4 or lower), while
           	   		// getVideoThumbId returns 0 when a lookup finds nothing; ViewHolder.setViews
           	   		// loads a thumbnail only when the value is not "-1".
           	   		int thumbnailId = -1;
           	        if (Build.VERSION.SDK_INT > 4)
           	        {
           	        	thumbnailId = getVideoThumbId(videoId);
           	        }
    				publishProgress(new String[] {name,Integer.toString(videoId),Integer.toString(thumbnailId),path});		
    			}
        	}
        	else
        	{
        		result = refreshData();
                if(result.equals("data_refreshed"))
                {
        			// The cache is read again because refreshData has just filled it; a missing
        			// entry at this point returns "error".
        			hfmf = Utils.videosFoldSDCardInfo.get(folderPath);
                	if(hfmf != null)
                	{	
            			for (Map.Entry<String, Integer> video : hfmf.getFolderFiles().entrySet())
            			{
            				String path = video.getKey();
                   	        String name = path.substring(path.lastIndexOf("/") + 1);
                   	        int videoId = video.getValue();
                   	   		int thumbnailId = -1;
                   	        if (Build.VERSION.SDK_INT > 4)
                   	        {
                   	        	thumbnailId = getVideoThumbId(videoId);
                   	        }
            				publishProgress(new String[] {name,Integer.toString(videoId),Integer.toString(thumbnailId),path});		
            			}
                	}
                	else
                	{
                		return "error";
                	}
                }
                else
                {
                	return result;
                }
        	}
            result = "success";
            return result;
        }

        @Override
		public void onProgressUpdate(String... value)
        {
        	// Rows that arrive after cancellation are dropped, so nothing is added once a player
        	// has been launched.
        	if(!isCancelled()){
        		addVideo(value[0],value[2], Integer.parseInt(value[1]),
        			Integer.parseInt(value[2]), Uri.parse(value[3]));  
        	}
        }

        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                // The activity may already be finishing and the window gone, so a failing dismiss
                // is ignored.
                if(mProgressDialog.isShowing()) mProgressDialog.dismiss();

            }
            catch (Exception e) 
            {
            }

            if(result.equals("success"))
            {
                myAdapter.notifyDataSetChanged(); 
            }
            else if(result.equals("ioex"))
            {
                // An unmounted card shows the message in place of an empty list.
                mNoVideos.setText("Error getting data! Your SD card may be removed or mounted to a PC as USB storage device.");
                mNoVideos.setVisibility(View.VISIBLE);
            }
            else if(result.equals("no_results"))
            {
                mNoVideos.setVisibility(View.VISIBLE);
            }
            else if(result.equals("error"))
            {
                Toast.makeText(VideosSDCardLoad.this, "Error getting data. Please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Prepares and starts a hide. onPreExecute shows the progress dialog, then reads the password
     * and key on the UI thread and sets corrupted or cancel on failure. doInBackground then either
     * cancels itself or starts the hide service with the selected videos. Progress and completion
     * come back through brHide, not through this task.
     */
    private class MoveVideoToVault extends AsyncTask<String,String,Boolean>
    {
        private boolean corrupted = false;
        private boolean cancel;
        private boolean SDCard = true;

        @Override
        protected void onPreExecute()
        {
        	cancel = false;
        	dialogProgress = new ProgressDialog(VideosSDCardLoad.this);
            dialogProgress.setMessage("Hiding selected files...");
            dialogProgress.setCancelable(true);
            dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is the number of selected videos; brHide later sets the position from
            // the service's counts.
            dialogProgress.setMax(myAdapter.getSelectedVideosCount());
            dialogProgress.setProgress(0);
            dialogProgress.show();

            boolean res = false;
            try
            {
                res = getUserPassword();
            }
            catch(NoSuchAlgorithmException ex2)
            {
                // The exception is rethrown as whatever Utils.catchEx returns, which ends this
                // task's setup.
                throw Utils.catchEx(ex2);
            }
            catch(IOException ex3)
            {
                // A password read failure is treated as storage being unavailable, so the storage
                // toast is shown rather than the "corrupted" one.
                cancel = true;
                SDCard = false;
            }
            if(res)
            {
               res = false;
               try
               {
                  res = getEncryptionKey();
               }
               catch(NoSuchAlgorithmException ex2)
               {
                   throw Utils.catchEx(ex2);
               }
               catch(IOException ex3)
               {
                  cancel = true;      
                  SDCard = false;
                  if(myAdapter.getSelectedVideosCount() == 1)
                  {
                      Toast.makeText(context, R.string.file_cannot_be_moved, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                      Toast.makeText(context, R.string.files_cannot_be_moved, Toast.LENGTH_LONG).show();
                  }
               }
               // False here covers both an empty key and the IOException path above, so the "may
               // be corrupted" toast is shown for both.
               if(!res)
               {
                  corrupted = true;
                  if(myAdapter.getSelectedVideosCount() == 1)
                  {
                      Toast.makeText(context, "File can not be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();
                  }
                  else
                  {
                      Toast.makeText(context, "Files can not be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();
                  }
               }
            }
            else
            {
                // Reached when the password was empty or could not be read; SDCard tells the two
                // cases apart for the toast.
                corrupted = true;
                if(!SDCard)
                {
                    if(myAdapter.getSelectedVideosCount() == 1)
                    {
                        Toast.makeText(context, R.string.file_cannot_be_moved, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(context, R.string.files_cannot_be_moved, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    if(myAdapter.getSelectedVideosCount() == 1)
                    {
                        Toast.makeText(context, "File can not be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(context, "Files can not be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
			String foldName = params[0];
            // Cancelling itself makes the task run onCancelled, which dismisses the progress
            // dialog, instead of onPostExecute.
            if(corrupted || cancel)
            { 
                moveAsync.cancel(true);
                return false;
            }
            else
            {
		        HashMap<String,Integer> videos = new HashMap<String,Integer>();
				 
				// Matches each selected Uri string to its row to get the media id; for example
				// with 2 selected out of 10 rows this makes at most 20 comparisons. The map is
				// keyed by Uri string, so a selection listed twice produces one entry.
				for(int i=0 ; i< myAdapter.getSelectedVideosCount() ; i++)
				{ 
					for (int j=0 ; j < myAdapter.getCount() ; j++)
					{
						if (myAdapter.getSelectedVideo(i).equals(myAdapter.getItem(j).getAdapterVideoUri().toString()))
						{
							videos.put(myAdapter.getItem(j).getAdapterVideoUri().toString(),
									   myAdapter.getItem(j).getAdapterVideoId());
							break;
						}
					}
				}	
								 
				// Explicit in-package service intent that carries the video map, the key, the
				// target folder name, the source folder and the vault root.
				Intent serviceIntent = new Intent();
				serviceIntent.setAction("com.bridarel.supervault.ServiceHideMultimedia.VIDEO");
				serviceIntent.setPackage(VideosSDCardLoad.this.getPackageName());
				serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				serviceIntent.putExtra("selected_videos", videos);
				serviceIntent.putExtra("encryption_key", encryptionKey);
				serviceIntent.putExtra("target_folder", foldName);
				serviceIntent.putExtra("source_folder", folderPath);
				serviceIntent.putExtra("vault_path", vaultPath);
							 
				VideosSDCardLoad.this.startService(serviceIntent);
							 
				return true;  
            }
        }
        
        
        @Override
        protected void onCancelled()
        {
            if(dialogProgress != null && dialogProgress.isShowing())
            {
                try
                {
                    dialogProgress.dismiss();
                }
                catch(Exception e){}
            }
        }

        @Override
		public  void onProgressUpdate(String... str)
		{
			//increment the progress
        	dialogProgress.incrementProgressBy(1);
		}

        
        @Override
        protected void onPostExecute(Boolean result)
        {
        	//if hide attempt fails, stop the progress dialog
        	if(result != null)
        	{
		        if(!result)
		        {
		            if(dialogProgress != null && dialogProgress.isShowing())
				    {
		            	try
		            	{
		            		dialogProgress.dismiss();
		            	}
		            	catch(Exception e){}
				    }    	
		        }
        	}
        }
    }

    /**
     * Backs the list with rows in publish order, plus selectedVideos, a separate list of selected
     * rows keyed by Uri string; methods that change either list do not redraw, so callers call
     * notifyDataSetChanged.
     */
    private class VideoAdapter extends BaseAdapter
    {
        public ViewHolder holder;
        private LayoutInflater mInflater;
        private ArrayList<String> selectedVideos = new ArrayList<String>();
        private ArrayList<VideoInfoAdapter> videos = new ArrayList<VideoInfoAdapter>();
        private Boolean adapterSelectMode;
        public VideoLoader videoLoader;

        public VideoAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
            videoLoader = new VideoLoader(context);
        }

        public void addVideo(String name, String thName, int id, int thId, Uri uri)
        {
            // The thName argument carries the thumbnail id as text.
            videos.add(new VideoInfoAdapter(name,thName,uri, id,thId));
        }

        public int getCount()
        {
            return videos.size();
        }

        public VideoInfoAdapter getItem(int position)
        {
            return videos.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }
        
        /**
         * Removes only the first row whose Uri string matches; an unknown value changes nothing.
         */
        public void removeVideo(String video)
        {
            for(int i=0 ; i<videos.size() ; i++)
            {
                if(videos.get(i).getAdapterVideoUri().toString().equals(video))
                {
                    videos.remove(i);
                    break;
                }
            }
        }

        public void removeAllVideos()
        {
            videos.clear();
        }

        public void setSelectMode(Boolean mode)
        {
            adapterSelectMode = mode;
        }

        public void removeSelectedVideo(String item)
        {
            selectedVideos.remove(item);
        }

        public void selectVideo(String video)
        {
        	// Callers only add a row that is not yet selected: the click handler checks first, and
        	// long press runs only outside select mode, after exitSelectMode has cleared the list.
        	selectedVideos.add(video);
        }

        public void selectAllVideos()
        {
            for(int i=0 ; i<getCount() ; i++)
            {
            	selectedVideos.add(getItem(i).getAdapterVideoUri().toString());     
            }
        }

        public void unselectAllVideos()
        {
        	selectedVideos.clear();
        }

        public int getSelectedVideosCount()
        {
            return selectedVideos.size();
        }

        public String getSelectedVideo(int position)
        {
            return selectedVideos.get(position);
        }

        public boolean videoIsSelected(String video)
        {
            return selectedVideos.contains(video);
        }

        public void  clearVideoLoader()
        {
        	videoLoader.clearCache();      	
        }
               
        /**
         * Reuses recycled row views through the tag, so findViewById runs only when a row is
         * inflated; the shared holder field points at the last bound row.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {          
                convertView = mInflater.inflate(R.layout.video_sdcard_load_item_layout, null);

                holder = new ViewHolder();
                holder.mTitleText = (TextView)convertView.findViewById(R.id.hide_video_list_name);
                holder.mImageFolder = (ImageView)convertView.findViewById(R.id.hide_video_list_thumbnail_item);
                holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.hide_video_list_checkbox);
                holder.mSelected = (LinearLayout)convertView.findViewById(R.id.hide_video_list_selected);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.setViews(position);
            return convertView;
        }

        private class ViewHolder
        {
            TextView mTitleText;
            ImageView mImageFolder;
            CheckBox mCheckBox;
            LinearLayout mSelected;

            public void setViews(int position)
            {
                // A recycled view gets the default video icon before any thumbnail loads, so a
                // thumbnail from an earlier row is not left in place.
                mTitleText.setText(getItem(position).getAdapterVideoName());
                mImageFolder.setImageResource(R.drawable.icon_video_home);
                mImageFolder.setTag(getItem(position).getAdapterVideoName());
                // Rows built without a thumbnail lookup carry "-1" and keep the default icon.
                if(!getItem(position).getAdapterVideoThName().equalsIgnoreCase("-1"))
                {
                	videoLoader.DisplayImage(getItem(position).getAdapterVideoName(), holder.mImageFolder,
                			getItem(position).getAdapterVideoId(), getItem(position).getAdapterVideoUri(),
                			VideosSDCardLoad.instance.context.getResources());
                 }
                if(adapterSelectMode)
                {
                    mCheckBox.setVisibility(View.VISIBLE);
                    // Selected rows show the overlay in front, with black title text; other rows
                    // show white text and no overlay.
                    if(selectedVideos.contains(getItem(position).getAdapterVideoUri().toString()))
                    {
                        mCheckBox.setChecked(true);
                        mSelected.setVisibility(View.VISIBLE);
                        mSelected.bringToFront();
                        mTitleText.setTextColor(Color.BLACK);
                    }
                    else
                    {
                        mCheckBox.setChecked(false);
                        mSelected.setVisibility(View.GONE);
                        mTitleText.setTextColor(Color.WHITE);
                    }	
                }
                else
                {
                    mCheckBox.setChecked(false);
                    mCheckBox.setVisibility(View.GONE);
                    mSelected.setVisibility(View.GONE);
                    mTitleText.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * One list row: display name, thumbnail id as text ("-1" when no lookup was done), the Uri
     * parsed from the file path, and the MediaStore id sent to the hide service.
     */
    private class VideoInfoAdapter
    {
    	private String adapterVideoName;
       	private int adapterVideoId; 
        private Uri adapterVideoUri;
		private String adapterVideoThName;

        public VideoInfoAdapter(String name, String thName,Uri uri,int id, int thId)
        {
        	adapterVideoName = name;
			adapterVideoThName = thName;
            adapterVideoUri =uri;
       	    adapterVideoId = id;   
        }
        
        public String getAdapterVideoName()
        {
            return adapterVideoName;
        }
        
        public String getAdapterVideoThName()
        {
            return adapterVideoThName;
        }

        public Uri getAdapterVideoUri()
        {
            return adapterVideoUri;
        }
        
        public int getAdapterVideoId()
        {
        	return adapterVideoId;
        }
        

    }
    
    /**
     * One chooser entry; toString returns the label, which the ArrayAdapter puts in its text view.
     */
    class ListItem
    {		  
        public final String name;		  
        public final Drawable icon;
        public final String packageName;
        public final String packageClassName;
        
        public ListItem(String text, Drawable icon, String packageName, String packageClassName)
        {	
            this.name = text;		   
            this.icon = icon;  
            this.packageName = packageName;
            this.packageClassName = packageClassName;
        }
        
        @Override
		public String toString()
        {
            return name;		
        }
    }    
    
    private void getAppsList(String video)
	{  	
        Intent intent = new Intent(Intent.ACTION_VIEW);   
        intent.setDataAndType(Uri.parse("file:"+ video),"video/*"); 
        
        mAppsList.add(new ListItem("Super Vault", getResources().getDrawable(R.drawable.play_button), "com.bridarel.supervault", "com.bridarel.supervault"));     
     	
		PackageManager pm = getPackageManager();
		List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);

		for (ResolveInfo resInfo : resInfos)
		{
            String packageName = resInfo.activityInfo.packageName;  
            String packageClassName = resInfo.activityInfo.name;
            CharSequence label  = resInfo.loadLabel(pm);
            Drawable icon = resInfo.loadIcon(pm);
            
            mAppsList.add(new ListItem(label.toString(), icon, packageName, packageClassName));			  
        }		
    }  
      
    /**
     * Builds the player chooser dialog from mAppsList.
     */
    private void showCustomChooser(final String videoFile)
    {	   
    	final String video = videoFile;
    	ListAdapter adapter = new ArrayAdapter<ListItem>(this,android.R.layout.select_dialog_item,android.R.id.text1, mAppsList)
    	{		  			   
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = super.getView(position, convertView, parent);			 
				TextView tv = (TextView)v.findViewById(android.R.id.text1);		
				
				// Converts 48dp to pixels with rounding, for example 96 at density 2.0 (48 × 2 +
				// 0.5 = 96.5, truncated to 96); the bounds must be set for setCompoundDrawables to
				// draw the icon.
				int dpS = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
				mAppsList.get(position).icon.setBounds(0,0,dpS,dpS);
				tv.setCompoundDrawables(mAppsList.get(position).icon, null , null, null);
				
				// add margin between image and text (support various screen densities)	
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);
					 
				return v;  
			}		  
    	};	
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Select video player:");

        // Toggling the checkbox stores "useDefaultVideoPlayer" at once, whether or not a player is
        // then picked.
        CheckBox checkBox = new CheckBox(getApplicationContext());
        checkBox.setText(getString(R.string.enable_default_view_app));        
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    	{            	
			public void onCheckedChanged(CompoundButton cb, boolean checked)
			{
				SharedPreferences.Editor edit = sPrefs.edit();
				edit.putBoolean("useDefaultVideoPlayer", checked);
				edit.commit();
			}               
    	});
        builder.setView(checkBox);
    	
    	builder.setAdapter(adapter, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int position)
    		{
    			// Clears close so launching the player does not cause a logout broadcast, then
    			// remembers the pick for runDefaultPlayer.
    			close = false;
				//Save the default player
				SharedPreferences.Editor edit = sPrefs.edit();
				edit.putString("defaultPlayerName", mAppsList.get(position).name);
				edit.putString("defaultPlayerPackageName",mAppsList.get(position).packageName);
				edit.putString("defaultPlayerPackageClassName",mAppsList.get(position).packageClassName);
				edit.commit();

    			// The in-app entry opens MovieView with the path; any other pick first starts the
    			// monitor service with that player's package and then opens that exact activity.
    			if(mAppsList.get(position).packageName.equals("com.bridarel.supervault"))
    			{
    				Intent intent = new Intent(VideosSDCardLoad.this, MovieView.class);
    				intent.putExtra("VideoUri", video);
    				VideosSDCardLoad.this.startActivity(intent);
    			}
    			else
    			{
    				activateMonitorService(video, mAppsList.get(position).packageName);
 
	 				Intent intent = new Intent(Intent.ACTION_VIEW);
	 				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			              intent.setClassName(mAppsList.get(position).packageName, mAppsList.get(position).packageClassName);
			              intent.setDataAndType(Uri.parse("file:"+ video),"video/*");  
			              startActivity(intent);	
    			}   
    			
    			// Emptied after a pick and on cancel, so the next chooser rebuilds the list.
    			mAppsList.clear();
    		}	
    	});
    	
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener()
    	{

			public void onCancel(DialogInterface dialog)
			{
				mAppsList.clear();			
			}    		
    	});
    	
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }     
    
    /**
     * Rebuilds the player list for this video before the chooser reads it.
     */
    private void showCustomChooserView(String video)
    {     
    	mAppsList.clear();   	
    	getAppsList(video);   	
        showCustomChooser(video);  
    }
    
    private void runDefaultPlayer(String uri)
    {
    	String defaultPlayerName = sPrefs.getString("defaultPlayerName", "<null>");
		String defaultPlayerPackageName = sPrefs.getString("defaultPlayerPackageName", "<null>");
		String defaultPlayerPackageClassName = sPrefs.getString("defaultPlayerPackageClassName", "<null>");
			      		
	       // The in-app player needs no package check.
	       if (defaultPlayerPackageName.equals("com.bridarel.supervault"))
	       { 
	    	   close = false;
	    	   Intent intent = new Intent(this, MovieView.class);
	    	   intent.putExtra("VideoUri", uri);       	 
	    	   startActivity(intent);
	       }   
	       else if(defaultPlayerPackageName.equals("<null>") || defaultPlayerPackageClassName.equals("<null>"))
	       {
	    		if(!defaultPlayerName.equals("<null>"))
	    			Toast.makeText(this,"Can't find player: " + defaultPlayerName, Toast.LENGTH_LONG).show();
	    		else
	    			Toast.makeText(this,"Cant't find default player.", Toast.LENGTH_LONG).show();
			      		
	    		SharedPreferences.Editor editor = sPrefs.edit();
	    		editor.clear();
	    		editor.putBoolean("useDefaultVideoPlayer", false);
	    		editor.commit();
	    		
	    		showCustomChooserView(uri);			      		
	       }
	       else 
	       {
	     	   try
	     	   { 
	     		   // Throws NameNotFoundException when the remembered package is not installed,
	     		   // which leads to the reset and the chooser.
	     		   getPackageManager().getApplicationInfo(defaultPlayerPackageName, 0);
	     	   }
	     	   catch (PackageManager.NameNotFoundException e)
	     	   {
	     		   if(!defaultPlayerName.equals("<null>"))
	    			   Toast.makeText(this,"Can't find player: " + defaultPlayerName, Toast.LENGTH_LONG).show();
	    		   else
	    			   Toast.makeText(this,"Cant't find default player.", Toast.LENGTH_LONG).show();
			     	      	    	
	    		   SharedPreferences.Editor editor = sPrefs.edit();
	    		   editor.clear();
	    		   editor.putBoolean("useDefaultVideoPlayer", false);
	    		   editor.commit();
	    		    
	    		   showCustomChooserView(uri);		    	    	
	     		   return;
	     	   }	     	   
	     	   // Reached only when the package exists; close is cleared so the logout broadcast is
	     	   // not sent while the external player runs.
	     	   close = false;
	     	   activateMonitorService(uri, defaultPlayerPackageName);
	     	   
	     	   Intent intent = new Intent(Intent.ACTION_VIEW);
	     	   intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	     	   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     	   intent.setClassName(defaultPlayerPackageName, defaultPlayerPackageClassName);
	     	   intent.setDataAndType(Uri.parse("file:"+ uri),"video/*");  
	     	   startActivity(intent);	    	   
    	   }
    }
    
    /**
     * Starts the in-package monitor service, passing the video path and the package of the player
     * that is about to open.
     */
    private void activateMonitorService(String videoPath, String activityViewPack)
    {
 	   Intent serviceIntent = new Intent();
       serviceIntent.setAction("com.bridarel.supervault.ServiceMonitor.VIDEO");
       serviceIntent.setPackage(getPackageName());
       serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
       serviceIntent.putExtra("video_path", videoPath);
       serviceIntent.putExtra("activity_view_package", activityViewPack);
       startService(serviceIntent);
    }	
}
