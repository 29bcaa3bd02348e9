/*
 * Shows the pictures of one external-storage folder in a grid, lets the user select some, and
 * starts a background hiding service with their paths, ids and a destination-folder key. Pictures
 * come from the shared map Utils.imagesFoldSDCardInfo, keyed by folder path; when that map has no
 * entry, RefreshDirectory fills it with a MediaStore query. ImageListAdapter owns the picture list
 * and the selection, and select mode shows checkboxes and the bottom bar. brHide receives the
 * service's progress and result broadcasts and removes hidden pictures from the adapter and the
 * map. Static thumbnail helpers reach this screen through the last created instance.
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
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PicturesSDCardLoad extends Activity {
	
	private static final String PREF_FILE_NAME = "com.bridarel.Preferences";
	/**
	 * Appended to vaultPath to form the directory that holds one subfolder per destination image
	 * folder; the move dialog lists its children.
	 */
	private static final String IMAGE_FOLDERS_PATH = "/SuperVault/Image/";
	/**
	 * Appended to vaultPath plus a folder name to form the thumbnail directory passed with the
	 * image directory when a new folder is created.
	 */
	private static final String IMAGE_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Image/";
	/**
	 * Appended to vaultPath to form the disk cache where list thumbnails are stored under
	 * hash-based file names.
	 */
	private static final String IMAGE_THUMBNAIL_CACHE_PATH = "/SuperVault/Thumbnail/.temp/";
	private static final String DEFAULT_FOLDER = "Default";
	/**
	 * Status strings compared against the result of Utils.generateDirectoryKeyFile; NOT_SAFE and
	 * NO_FILE are also set locally when folder creation throws NoSuchAlgorithmException or
	 * IOException.
	 */
	private static final String FILE_EXIST = "com.bridarel.supervault.file_exist";
	private static final String SAFE = "com.bridarel.supervault.safe";
	private static final String NOT_SAFE = "com.bridarel.supervault.not_safe";
	private static final String NO_FILE = "com.bridarel.supervault.no_file";
	/**
	 * Action this activity both sends from onStop and listens for in brClose, so any screen that
	 * registers for it finishes together.
	 */
	private static final String CLOSE = "com.bridarel.supervault.ACTION_LOGOUT";
	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_CREATE_NEW_FOLDER = 1;
	private static final int DIALOG_SERVICE_IS_RUNNING = 2;
	private static final int DIALOG_MOVE_TO = 0;
	/**
	 * Action of the broadcasts the hiding service sends back; brHide filters on it.
	 */
	private static final String INTENT_ACTION = "com.bridarel.supervault.CLOSE_HIDE_SERVICE";
	/**
	 * Intent extra key holding the absolute path of the folder to display; the launching intent
	 * must supply it.
	 */
	private static final String FOLDER_PATH = "hide_image_folder_path";
	
	/**
	 * Image paths in the same order as the adapter's list, because a click sends the grid position
	 * together with this list to ViewImage; every add and remove is mirrored on both.
	 */
	public ArrayList<String> mAllImages = new ArrayList<String>();
	/**
	 * Entries shaped like "Name(count)" for the move dialog, always ending with the "Create New
	 * Folder" entry; CreateFolder inserts new folders just before that last entry.
	 */
	public ArrayList<String> folderList = new ArrayList<String>();
	/**
	 * Last progress count and total received from the service, kept so the "Show progress" button
	 * can rebuild a progress dialog at the current state.
	 */
	private int progress;
	private int progressSize;
	
	/**
	 * Set by removeFromAdapter while another screen is on top, so onResume refreshes the grid
	 * once.
	 */
	private boolean imageDeleted;
	private boolean selectMode;
	/**
	 * Armed in onResume and cleared by the back key and by opening ViewImage; onStop broadcasts
	 * CLOSE only while it is still true, that is when the screen is left any other way.
	 */
	private boolean close;
	/**
	 * Preference that, when true, makes the hide button skip the move dialog and use
	 * defaultImageFolder directly.
	 */
	private boolean defaultFileFolder;
	private TextView mIncorrectName;
	private TextView mExistName;
	private TextView mNoImages;
	private String destFolder;
	/**
	 * Filled in MoveImages.onPreExecute and sent to the service in the intent; null or empty marks
	 * the destination folder as corrupted.
	 */
	private byte[] encryptionKey;
	private String vaultPath;
	private String folderPath;
	private String folderName;
	private String defaultImageFolder;
	private int screenWidth;
	private ContentResolver contRes;
	private Context context;
	private GridView mGridView;
	private ImageView mImageViewSelect;
	private LinearLayout mBottomBar;
	private TextView mTextView;
	private LinearLayout mBottomBarHide;
	private LinearLayout mBottomBarSelectAll;
	private LinearLayout mBottomBarUnselectAll;
	private DatabaseHelper mDbh;
	/**
	 * Shared return slot for onCreateDialog; each case stores the dialog it built here.
	 */
	private Dialog dialog;
	private ProgressBar mProgressBarCreateFolder;
	private RefreshDirectory myAsync;
	private ImageListAdapter myAdapter;
	private MoveImages moveAsync;
	private BroadcastReceiver brClose;
	private BroadcastReceiver brHide;
	private ArrayAdapter<String> myDialogAdapter;
	private ProgressDialog mProgressDialog;
	private ProgressDialog dialogProgress;
	/**
	 * Set in onCreate and read by the static thumbnail helpers, which call instance methods and
	 * use its adapter.
	 */
	private static PicturesSDCardLoad instance=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.hide_image_layout);
		instance = this;
		
		// Must run before setViews and loadImages, which use folderName and folderPath.
		getInfoFromIntent();
		
		contRes = getContentResolver();
		context = this.getBaseContext();
		
		registerCloseReceiver();
		
		// The vault root path comes from the database and the helper is closed right after the
		// single read.
		mDbh = new DatabaseHelper(this);
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();

		imageDeleted = false;

		defaultFileFolder = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("defaultFileFolder", false);
		
		if(defaultFileFolder) {
			// Falls back to "Default" when the preference was never stored.
			defaultImageFolder = getSharedPreferences(PREF_FILE_NAME,Context.MODE_PRIVATE).getString("defaultImageFolder", "Default");
			
			if(defaultImageFolder!=null) {
				defaultImageFolder = defaultImageFolder.replace(IMAGE_FOLDERS_PATH, ""); // Extract only the name of the folder	    		
			}
		}
		
		mGridView = (GridView)findViewById(R.id.hide_image_gridview);
		mImageViewSelect = (ImageView)findViewById(R.id.hide_image_select_icon);
		mBottomBar = (LinearLayout)findViewById(R.id.hide_image_bottom_bar);
		mBottomBarHide = (LinearLayout)findViewById(R.id.hide_image_bottom_bar_hide);
		mBottomBarSelectAll = (LinearLayout)findViewById(R.id.hide_image_bottom_bar_select_all);
		mBottomBarUnselectAll = (LinearLayout)findViewById(R.id.hide_image_bottom_bar_unselect_all);
		mTextView = (TextView)findViewById(R.id.hide_image_folder_name);
		mNoImages = (TextView)findViewById(R.id.hide_image_no_images);
		
		// setViews creates myAdapter, so it must run before loadImages, which fills that adapter.
		registerHideReceiver();
		setViews();
		loadImages();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-armed on each return to the foreground; see onStop.
		this.close = true;
		ImageLoader.imageLoad = true;
		
		// Pictures removed while another screen was visible are reflected here with one refresh.
		if(imageDeleted) {
			myAdapter.notifyDataSetChanged();
			this.imageDeleted = false;
		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.imageLoad = false;
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		try {
			// Dismissed here so the progress dialog is not left attached to a stopped window; any
			// exception from dismiss is ignored.
			if(this.dialogProgress != null && this.dialogProgress.isShowing()) this.dialogProgress.dismiss();
		} catch (Exception e){}
		
		// Broadcasting CLOSE also reaches brClose of this activity, which calls finish.
		if(close) {
			Intent intentClose = new Intent();
			intentClose.setAction(CLOSE);
			this.sendBroadcast(intentClose);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers were registered in onCreate, so each create/destroy pair is balanced.
		this.unregisterReceiver(this.brClose);
		this.unregisterReceiver(this.brHide);
		// Releases the bitmaps held by the visible cells, then empties the adapter, its image
		// loader cache and the path list.
		gridCallbackNull();
		myAdapter.removeData();
		myAdapter.notifyDataSetChanged();
		myAdapter.clearImageLoader();
		mAllImages.clear();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		// Recomputes the screen width after rotation, using getWidth before API 13 and getSize
		// afterwards.
		Display display = getWindowManager().getDefaultDisplay();
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			screenWidth = display.getWidth();
		} else {
			Point p = new Point();
			display.getSize(p);
			screenWidth = p.x;
		}
		// Utils.setThumbnailsDimension updates Utils.thumbnailsWidth, which is then used as the
		// new grid column width.
		Utils.setThumbnailsDimension(screenWidth,context,1);
		gridCallbackNull();
		int colWidth = Utils.thumbnailsWidth;		
		mGridView.setColumnWidth(colWidth);
		mGridView.setHorizontalSpacing(1);
		mGridView.setVerticalSpacing(1);
		mGridView.invalidateViews();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
    		// Leaving with back is a normal exit, so onStop must not broadcast CLOSE.
    		close = false;
    	}    	
		return super.onKeyDown(keyCode,event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.grid_view_menu, menu);
		return true;
	}	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// When the empty-folder message is visible, the whole menu group is hidden.
		if(this.mNoImages.isShown()) {
			menu.setGroupVisible(R.id.grid_view_menu_group, false);
		} else {
			menu.setGroupVisible(R.id.grid_view_menu_group, true);
			if(selectMode) {
				menu.findItem(R.id.select_mode_item_menu).setIcon(R.drawable.icon_select_mode_on);
			} else {
				menu.findItem(R.id.select_mode_item_menu).setIcon(R.drawable.icon_select_mode_off);
			}
			// When every picture is selected, only "unselect all" is offered; otherwise only
			// "select all".
			if(myAdapter.getSelectedImagesCount() == myAdapter.getCount()) {
				menu.findItem(R.id.select_all_item_menu).setVisible(false);
				menu.findItem(R.id.unselect_all_item_menu).setVisible(true);
			} else {
				menu.findItem(R.id.select_all_item_menu).setVisible(true);
				menu.findItem(R.id.unselect_all_item_menu).setVisible(false);
			}
			
			// Sorting is never offered on this screen.
			menu.findItem(R.id.sort_by_item_menu).setVisible(false);
		}
		
		return true;
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.select_mode_item_menu:
                if(!selectMode) {
                	enterSelectMode();
                } else {
                	exitSelectMode();
                }            	
                return true;
            case R.id.select_all_item_menu:
                // Select mode is entered first so the bottom bar is visible before everything is
                // selected.
                if(!selectMode) {
                	enterSelectMode();
                }
                mBottomBarSelectAll.setVisibility(View.GONE);
				mBottomBarUnselectAll.setVisibility(View.VISIBLE);
                selectAllImages();
            	return true;
            case R.id.unselect_all_item_menu:
            	mBottomBarUnselectAll.setVisibility(View.GONE);
    			mBottomBarSelectAll.setVisibility(View.VISIBLE);
                unselectAllImages();
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }	
	
	private void registerCloseReceiver() {
		
		this.brClose = new BroadcastReceiver(){

			@Override
			public void onReceive(Context c, Intent i) {
				// Closes this screen whenever any component broadcasts CLOSE.
				finish();				
			}	
		};		
		registerReceiver(brClose, new IntentFilter(CLOSE));		
	}
	
	private void registerHideReceiver() {
		
		this.brHide = new BroadcastReceiver(){
			
			@Override
			public void onReceive(Context c, Intent i) {
				
				// The intent_message extra distinguishes the final result ("Service_Hide_Finish")
				// from progress updates ("Service_Hide_update_progress").
				String message = i.getStringExtra("intent_message");
				
				if(message.equals("Service_Hide_Finish")) {
										
					String result = i.getStringExtra("intent_result");
					String folder = i.getStringExtra("source_folder_image");
					// Maps each moved file path to its kind; refreshData treats the value "image"
					// as a picture and every other value as a video.
					HashMap<String,String> files = (HashMap<String,String>)i.getSerializableExtra("moved_files");
										
					// A full success and a partial one ("process_ioex") both refresh the data;
					// only the partial one also shows a warning toast, inside refreshData.
					if(result.equals("success") || result.equals("process_ioex")) {
						refreshData(result,folder,files);
						
						// Before API 19, a media-mounted broadcast for the external storage root
						// is sent so the media scanner sees the removed files.
						if(Build.VERSION.SDK_INT < 19)
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory().getAbsolutePath())));
						
						if(dialogProgress != null && dialogProgress.isShowing()) {
							try {dialogProgress.dismiss();} catch (Exception e) {}
						}
						
					} else {
						// On "ioex" or "error" nothing was refreshed, so only the selection is
						// dropped and a matching toast is shown.
						exitSelectMode();
						if(dialogProgress != null && dialogProgress.isShowing()) {
							try {dialogProgress.dismiss();} catch (Exception e) {}
						}
						if(result.equals("ioex")) {Toast.makeText(PicturesSDCardLoad.this, R.string.files_cannot_be_moved, Toast.LENGTH_LONG).show();}
						else if(result.equals("error")) {Toast.makeText(PicturesSDCardLoad.this, R.string.files_cannot_be_moved_error, Toast.LENGTH_LONG).show();}
					}
				} else if(message.equals("Service_Hide_update_progress")) {
					
					progress = i.getIntExtra("progress_count",0);
					progressSize = i.getIntExtra("progress_size",0);						
					if(dialogProgress != null && dialogProgress.isShowing()) {dialogProgress.setProgress(progress);}
					// When the count reaches the total, the bar switches to an indeterminate
					// "Refresh..." state until the finish broadcast arrives.
					if(progress==progressSize) {
						if(dialogProgress != null && dialogProgress.isShowing()) {
							dialogProgress.setIndeterminate(true);
							dialogProgress.setMessage("Refresh...");
						}
					}
				}
			}	
		};		
		registerReceiver(brHide, new IntentFilter(INTENT_ACTION));		
	}
	
	private void refreshData(String result,String folder, HashMap<String,String> files) {
		
		// Moved pictures from this screen's folder are removed from the shared map, the adapter
		// and mAllImages; videos are removed from the list of their parent directory.
		if(folder!=null && folder.equals(folderPath)) {
			Iterator it = files.entrySet().iterator();
			String dir;
			
			while(it.hasNext()) {
				Map.Entry<String, String> file = (Map.Entry<String, String>) it.next();
				
				if(file.getValue().equals("image")) {
					Utils.removeImageFromList(folderPath,file.getKey());
					myAdapter.removeImage(file.getKey());
					mAllImages.remove(file.getKey());
					
				} else {
					dir = file.getKey();
					// The parent directory is the text before the last slash, e.g.
					// "/sd/DCIM/v.mp4" gives "/sd/DCIM"; a path with no slash, or only a leading
					// one, is skipped.
					if(dir.lastIndexOf("/")>0) {
						dir = dir.substring(0, dir.lastIndexOf("/"));
						Utils.removeVideoFromList(dir,file.getKey());
					}
				}
				
				// Once the adapter becomes empty, the grid is hidden and the empty-folder message
				// is shown instead.
				if(myAdapter.getCount()==0) {
					if(this.mGridView==null) mGridView = (GridView)findViewById(R.id.hide_image_gridview);
					mGridView.setVisibility(View.GONE);
					if(this.mNoImages==null) this.mNoImages = (TextView)findViewById(R.id.hide_image_no_images);
					this.mNoImages.setVisibility(View.VISIBLE);
				}
			}
			// Clears the selection and bottom bar after every moved file has been processed.
			myAdapter.unselectAllImages();
			exitSelectMode();
		} else {
			// The move started from another folder, so only the shared lists keyed by each file's
			// parent directory are updated.
			Iterator it = files.entrySet().iterator();
			String dir;
			
			while(it.hasNext()) {
				Map.Entry<String, String> file = (Map.Entry<String, String>) it.next();
				
				if(file.getValue().equals("image")) {
					dir = file.getKey();
					if(dir.lastIndexOf("/")>0) {
						dir = dir.substring(0, dir.lastIndexOf("/"));
						Utils.removeImageFromList(dir,file.getKey());
					}
				} else {
					dir = file.getKey();
					if(dir.lastIndexOf("/")>0) {
						dir = dir.substring(0, dir.lastIndexOf("/"));
						Utils.removeVideoFromList(dir,file.getKey());
					}
				}
			}
		}
		// Tells the tab screen that the media folders changed.
		HideFileFragmentTabs.getInstance().mediaFolderModified(true);
		if(result.equals("process_ioex")) {Toast.makeText(PicturesSDCardLoad.this, R.string.not_all_files_moved, Toast.LENGTH_LONG).show();}
	}

    private void gridCallbackNull() {
        GridView grid = (GridView)findViewById(R.id.hide_image_gridview);
        if(grid!=null) {
            // Each cell's root is a RelativeLayout whose first child is the thumbnail ImageView;
            // every image reference on it is dropped so the bitmaps can be reclaimed.
            int count = grid.getChildCount();
            RelativeLayout rl = null;
            for(int i=0;i<count;i++){
                if(grid!=null) {
                	rl=(RelativeLayout)grid.getChildAt(i);
                }
                if(rl!=null) {
                    ImageView iv=(ImageView)rl.getChildAt(0);
                    if(iv!=null) {
                        iv.setImageDrawable(null);
                        iv.setBackgroundDrawable(null);
                        iv.setImageBitmap(null);
                    }
                }
            }
            // Only a hint to the runtime to collect the released bitmaps.
            System.gc();
        }
    }
	
	private void getInfoFromIntent() {
		// The launching intent must carry extras with FOLDER_PATH; the folder name shown in the
		// header is derived from it right away.
		this.folderPath = (String)this.getIntent().getExtras().getString(FOLDER_PATH);
		this.folderName = getFolderName();
	}
	
	private void setViews() {
		// The header shows the folder name in upper case, for example "Camera" becomes "CAMERA".
		this.mTextView.setText(folderName.toUpperCase());		
		myAdapter = new ImageListAdapter(this);
		mGridView.setAdapter(myAdapter);
		
		Display display = getWindowManager().getDefaultDisplay();
		
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			screenWidth = display.getWidth();
		} else {
			Point p = new Point();
			display.getSize(p);
			screenWidth = p.x;
		}
		
		// Column width and spacing come from the thumbnail size computed for the current screen
		// width.
		Utils.setThumbnailsDimension(screenWidth,context,1);
		mGridView.setColumnWidth(Utils.thumbnailsWidth);
		mGridView.setHorizontalSpacing(1);
		mGridView.setVerticalSpacing(1);
		mGridView.invalidateViews();
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// In select mode a tap toggles the tapped picture's selection; outside select mode
				// it opens the viewer.
				if(selectMode) {
					String key = myAdapter.getItem(position).getImagePath();
					if(myAdapter.selectedImagesContainsKey(key)) {
						myAdapter.unselectImage(key);
						// Deselecting the last selected picture leaves select mode entirely.
						if(myAdapter.getSelectedImagesCount()==0) exitSelectMode();
						// After any deselection not everything is selected, so the bottom bar
						// offers "select all" again.
						if(!mBottomBarSelectAll.isShown()) {
							mBottomBarUnselectAll.setVisibility(View.GONE);
			    			mBottomBarSelectAll.setVisibility(View.VISIBLE);
						}
						myAdapter.notifyDataSetChanged();
					} else {
						myAdapter.selectImage(key);
						myAdapter.notifyDataSetChanged();
						// Selecting the last unselected picture switches the bottom bar to
						// "unselect all".
						if(myAdapter.getSelectedImagesCount()==myAdapter.getCount()) {
							mBottomBarSelectAll.setVisibility(View.GONE);
			    			mBottomBarUnselectAll.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// Opening the viewer is not an exit, so onStop must not broadcast CLOSE.
					close = false;
					Intent intent = new Intent(PicturesSDCardLoad.this,ViewImage.class);
					intent.putExtra("currentPosition", position);
					intent.putExtra("currentFolder", "mnt_sdcard_images");
					intent.putExtra("imagesLoaded", mAllImages);
					intent.putExtra("type","clear");
					intent.putExtra("source_location","hide_gallery");
					startActivity(intent);
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// A long press outside select mode enters it with the pressed picture selected;
				// inside select mode it is consumed and does nothing.
				if(!selectMode) {
					String key = myAdapter.getItem(position).getImagePath();
					enterSelectMode();
					myAdapter.selectImage(key);
					myAdapter.notifyDataSetChanged();
				}
				return true;
			}
		});
		mImageViewSelect.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The select icon does nothing while the folder is shown as empty.
				if(!mNoImages.isShown()) {
					if(!selectMode) {
						enterSelectMode();
					} else {
						exitSelectMode();
					}
				}
			}
		});
		mBottomBarHide.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(myAdapter.getSelectedImagesCount()==0) {
					Toast.makeText(PicturesSDCardLoad.this, "No picture selected to hidden", Toast.LENGTH_SHORT).show();
				} else {
					
					// Only one hiding run may be active; while the service is running, a dialog
					// explains this instead of starting another run.
					if(isMyServiceRunning()) {
						showDialog(DIALOG_SERVICE_IS_RUNNING);
					} else if(!defaultFileFolder) {
						// The move dialog is built once and cached, so the folder list is rebuilt
						// after showing it and its adapter is notified to redraw.
						showDialog(DIALOG_MOVE_TO);
						folderList.clear();
						getFolderList();		
						if(myDialogAdapter!=null) myDialogAdapter.notifyDataSetChanged();
					} else {
						// With a default folder set, files go there without asking.
						moveFilesToVault(defaultImageFolder);
					}
				}
			}
		});
		mBottomBarSelectAll.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectAllImages();
				mBottomBarSelectAll.setVisibility(View.GONE);
    			mBottomBarUnselectAll.setVisibility(View.VISIBLE);
			}
		});
		mBottomBarUnselectAll.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				unselectAllImages();
				mBottomBarUnselectAll.setVisibility(View.GONE);
    			mBottomBarSelectAll.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void enterSelectMode() {
		mImageViewSelect.setImageResource(R.drawable.icon_select_top_bar_press);
		selectMode = true;
		myAdapter.setSelectMode(selectMode);
		myAdapter.notifyDataSetChanged();
		mBottomBar.setVisibility(View.VISIBLE);
	}
	
	public void exitSelectMode() {
		mImageViewSelect.setImageResource(R.drawable.icon_select_top_bar);
		selectMode = false;
		myAdapter.setSelectMode(false);
		// Leaving select mode always clears the selection and resets the bottom bar to its "select
		// all" state.
		myAdapter.unselectAllImages();
		myAdapter.notifyDataSetChanged();
		mBottomBar.setVisibility(View.GONE);
		mBottomBarSelectAll.setVisibility(View.VISIBLE);
		mBottomBarUnselectAll.setVisibility(View.GONE);
	}
	
	private void selectAllImages() {
		myAdapter.unselectAllImages();
		myAdapter.selectAllImages();
		myAdapter.notifyDataSetChanged();
	}
	
	private void unselectAllImages() {
		myAdapter.unselectAllImages();
		myAdapter.notifyDataSetChanged();		
	}
	
	
	private void loadImages() {		
				
		ImageLoader.imageLoad = true;
		// If this folder was already scanned, its pictures are taken from the shared map;
		// otherwise RefreshDirectory queries MediaStore and fills the adapter when it finishes.
		HideFileMediaFolder hfmf = Utils.imagesFoldSDCardInfo.get(this.folderPath);
		if(hfmf!=null) {
			Iterator it = hfmf.getFolderFiles().entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, Integer> image = (Map.Entry<String, Integer>)it.next();
				myAdapter.addImage(image.getKey(), image.getValue());
				mAllImages.add(image.getKey());
			}
			myAdapter.notifyDataSetChanged();
			
		} else {
			myAsync = new RefreshDirectory();
			myAsync.execute((Void)null);
		}
	}	
	
	// Last path segment of the current folder, or "" when there is none
	private String getFolderName() {
		if(folderPath!=null) {
			// For "/sd/DCIM/Camera" this gives "Camera"; a path ending in a slash gives "".
			int pos = folderPath.lastIndexOf("/");
			if(pos>-1) {
				return folderPath.substring(pos+1);
			}
		}
		return "";
	}
	
	/**
	 * Holds the grid's ImageInfo list plus the selected paths; selection is tracked by path, not
	 * by position.
	 */
	private class ImageListAdapter extends BaseAdapter {

		private class ViewHolder {			
			ImageView mImageView;
			CheckBox mCheckBox;
			LinearLayout mSelected;
			
			public void setViews(int position) {
				// The cell's tag is set to the image path before the loader is asked to display
				// the thumbnail for that id and path.
				mImageView.setTag(getItem(position).getImagePath());
				imageLoader.DisplayImage(getItem(position).getImageId(),mImageView,mImageView.getTag().toString(),contRes,context.getResources(),"save");
				// Checkbox and overlay follow both the adapter's select mode and whether this
				// cell's path is in selectedImages.
				if(adapterSelectMode) {
					mCheckBox.setVisibility(View.VISIBLE);
					if(selectedImages!=null) {
						if(selectedImages.contains(getItem(position).getImagePath())) {
							mCheckBox.setChecked(true);
							mSelected.setVisibility(View.VISIBLE);
							mSelected.bringToFront();
							mCheckBox.bringToFront();
						}
						else {
							mCheckBox.setChecked(false);
							mSelected.setVisibility(View.GONE);
						}
					}
				} else {
					mCheckBox.setVisibility(View.GONE);
					mSelected.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Pairs a picture's file path with its MediaStore _ID, which is the key used by the
		 * thumbnail lookups.
		 */
		private class ImageInfo {
			private String imagePath;
			private int imageId;

			public ImageInfo(String imagePath,int imageId) {
				this.imageId = imageId;
				this.imagePath = imagePath;
			}
			
			public int getImageId() {
				return imageId;
			}
			
			public String getImagePath() {
				return imagePath;
			}
		}
		
		public ImageLoader imageLoader;
		private LayoutInflater mInflater;
		private ViewHolder holder;
		private boolean adapterSelectMode;
		/**
		 * A plain list of paths; selectImage does not check for duplicates, so callers first check
		 * selectedImagesContainsKey or clear the list.
		 */
		private ArrayList<String> selectedImages = new ArrayList<String>();
		private ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
		
		public ImageListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context);
		}
		
		public void addImage(String path, int imgId) {
			images.add(new ImageInfo(path, imgId));
		}
		
		@Override
		public int getCount() {
			return images.size();
		}
		@Override
		public ImageInfo getItem(int position) {
			return images.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Removes only the first entry whose path matches; an unknown path leaves the list
		 * unchanged.
		 */
		public void removeImage(String path) {
			for(int i=0;i<images.size();i++) {
				if(getItem(i).getImagePath().equals(path)) {
					images.remove(i);
					break;
				}
			}
		}	
		public void removeData() {
			images.clear();
		}
		public void selectImage(String path) {
			selectedImages.add(path);
		}
		public void selectAllImages() {
			// Clearing first keeps every path listed once, so the count equals getCount
			// afterwards.
			selectedImages.clear();
			for(int i=0;i<getCount();i++) {
				selectedImages.add(getItem(i).getImagePath());
			}
		}
		public void unselectImage(String path) {
			selectedImages.remove(path);
		}
		public void unselectAllImages() {
			selectedImages.clear();
		}
		public void clearImageLoader() {
			imageLoader.clearCache();
		}
		public boolean selectedImagesContainsKey(String key) {
			return selectedImages.contains(key);
		}
		public int getSelectedImagesCount() {
			return selectedImages.size();
		}
		public String getSelectedImage(int position) {
			return selectedImages.get(position);
		}
		public void setSelectMode(boolean mode) {
			adapterSelectMode = mode;
		}
		/**
		 * Linear search by MediaStore id; the sentinel string is returned when no entry matches
		 * and is checked by checkCache and saveThumbnailToTemp.
		 */
		public String getImagePathById(int imageId) {
			String imagePath;
			for(int i=0;i<this.getCount();i++) {
				if(getItem(i).getImageId()==imageId) {
					imagePath = getItem(i).getImagePath();
					return imagePath;
				}
			}
			imagePath = "no_path_for_imageId";
			return imagePath;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
					
			// Cells are recycled; the thumbnail size from Utils is applied to the ImageView only
			// when a new cell is inflated.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.picture_sdcard_load_item_layout,null);
				
				holder = new ViewHolder();
				holder.mImageView = (ImageView)convertView.findViewById(R.id.hide_image_item_image);
				holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.hide_image_item_checkbox);
				holder.mSelected = (LinearLayout)convertView.findViewById(R.id.hide_image_item_selected);
				
				holder.mImageView.getLayoutParams().height= Utils.thumbnailsHeight;
				holder.mImageView.getLayoutParams().width= Utils.thumbnailsWidth;
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}			
			holder.setViews(position);
			
			return convertView;
		}		
	}
	
	class RefreshDirectory extends AsyncTask<Void, String, String> {
		
		private String whereImage;
		private String ordImage;
		private boolean sdcardAvailable;
		private String[] args;
		
		@Override
		protected void onPreExecute() {			

			sdcardAvailable = Utils.getSDCardState();
			
			ordImage = "_data";
			// Matches only direct children of the folder: with folderPath "/sd/DCIM",
			// "/sd/DCIM/a.jpg" matches the first pattern, while "/sd/DCIM/sub/b.jpg" also matches
			// the second and is excluded.
			whereImage = "_data LIKE ? AND _data NOT LIKE ? ";
			args = new String[]{folderPath+"/"+"%", folderPath+"/"+"%/%"};
			
			// Indeterminate, non-cancelable dialog shown for the whole query and dismissed in
			// onPostExecute.
			mProgressDialog = ProgressDialog.show(PicturesSDCardLoad.this, "", "Refreshing data...",true);    	
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			if(sdcardAvailable) {
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String[] projection = new String[]{MediaStore.Images.ImageColumns._ID,MediaStore.Images.ImageColumns.DATA};
				result = getMediaFiles(uri,projection,whereImage,args,ordImage);			
			} else {
				// With no usable SD card the query is skipped and "ioex" selects the storage error
				// message.
				result = "ioex";
			}		
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			try {
				if(mProgressDialog.isShowing()) {mProgressDialog.dismiss();}
				mProgressDialog = null;
			} catch (Exception e) {}
	        
			// "data_refreshed" means the shared map now has this folder, so the adapter and path
			// list are filled from it just as in loadImages.
			if (result.equals("data_refreshed")) {
				
				HideFileMediaFolder hfmf = Utils.imagesFoldSDCardInfo.get(folderPath);
				if(hfmf!=null) {
					Iterator it = hfmf.getFolderFiles().entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry<String, Integer> image = (Map.Entry<String, Integer>)it.next();
						myAdapter.addImage(image.getKey(), image.getValue());
						mAllImages.add(image.getKey());
					}
					myAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(PicturesSDCardLoad.this, "Error getting data. Please try again later.", Toast.LENGTH_LONG).show();
				}
				
			} else if(result.equals("ioex")) {
				mNoImages.setText("Error getting data! Your SD card may be removed or mounted to a PC as USB storage device.");
				mNoImages.setVisibility(View.VISIBLE);
			} else {
				// "no_results": the query matched nothing, so the empty-folder message is shown.
				mNoImages.setVisibility(View.VISIBLE);				
			}
		}
		
		private String getMediaFiles(Uri uri, String[] projection, String where, String[] args, String ord) {
			
			ContentResolver cr = getContentResolver();
			// Rows are sorted by file path in ascending order.
			Cursor mCursor = cr.query(uri,projection,where,args,ord+" ASC");
						
			if(mCursor!=null && mCursor.moveToFirst()) {
				for(int index=0;index<mCursor.getCount();index++) {
					mCursor.moveToPosition(index);
					String path = mCursor.getString(mCursor.getColumnIndexOrThrow(ord));
					// Column 0 is _ID because it is listed first in the projection.
					int id = mCursor.getInt((int)0);
					
					// The first row creates the folder's entry, named by getListFolderName; later
					// rows add to that existing entry.
					if(Utils.imagesFoldSDCardInfo.containsKey(folderPath)) {
						if(Utils.imagesFoldSDCardInfo.get(folderPath)!=null) {
							Utils.imagesFoldSDCardInfo.get(folderPath).addFolderFile(path, id);
						} else {
							String folderName = getListFolderName(folderPath);
							Utils.imagesFoldSDCardInfo.put(folderPath, new HideFileMediaFolder(folderPath, folderName, path, id));
						}
					} else {
						String folderName = getListFolderName(folderPath);
						Utils.imagesFoldSDCardInfo.put(folderPath, new HideFileMediaFolder(folderPath, folderName, path, id));
					}
				}
				mCursor.close();
				return "data_refreshed";
			} else {
				if(mCursor!=null) mCursor.close();
				// A null cursor or an empty result both report "no_results".
				return "no_results";
			}
		}
	}//END class RefreshDirectory
	
	public static PicturesSDCardLoad getInstance() {
		return instance;
	}
	
	
	// singleton image grid functions
	public static Bitmap getBitmap(String id, ContentResolver cr) {
		// The id must be decimal text; Integer.parseInt throws NumberFormatException otherwise.
		Bitmap b;
		int imageId = Integer.parseInt(id);
		// On API 9 and later, screens of extra-high density decode the thumbnail from the original
		// file and fall back to the regular lookup only when that fails.
		if(android.os.Build.VERSION.SDK_INT > 8) {
			DisplayMetrics metrics = new DisplayMetrics();
			instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if(metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				b = instance.getImageXHThumbnail(imageId);
				
				if(b == null) b = getImageBitmapThumbnail(imageId,cr);
			}
			else b = getImageBitmapThumbnail(imageId,cr);
		} else {		
			b = getImageBitmapThumbnail(imageId,cr);
		}
		
		return b;
	}
	
	
	private  Bitmap getImageXHThumbnail(int id) {
		Bitmap bitmap = null;
		String path = "";
		//search for the file path	
		for(int i=0; i<myAdapter.getCount(); i++) {
			if(myAdapter.getItem(i).getImageId() == id) {
				path = myAdapter.getItem(i).getImagePath();
				break;
			}
		}
		
		if(!path.equals("")) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first decode reads only the dimensions, without allocating pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			int width_tmp = o.outWidth;
		    int height_tmp = o.outHeight;
			Bitmap b;
			
			//decode bitmap with inSampleSize set
			if (Utils.thumbnailsWidth < Math.min(width_tmp, height_tmp)) {
				int scale = scalePicture(path,width_tmp,height_tmp);
		        BitmapFactory.Options o2 = new BitmapFactory.Options();
		        o2.inSampleSize = scale;
		        b = BitmapFactory.decodeFile(path, o2);
			} else {
				b = BitmapFactory.decodeFile(path);
			}
			
			if(b != null) {
				// The longer side decides whether the bitmap is scaled by width or by height.
				if(b.getWidth() > b.getHeight()) b = Utils.scaleBitmapWidth(b);
				else b = Utils.scaleBitmapHeight(b);
				bitmap = b;
			}
		}
		
		return bitmap;
	}
	
/**
 * Returns the shorter side divided by the thumbnail width using integer division, e.g. 4000x3000
 * with width 300 gives 3000/300 = 10; BitmapFactory then rounds an inSampleSize down to a power of
 * two, so 10 acts as 8.
 */
public int scalePicture(String path, int width, int height) {
		
	    int size = Math.min(width, height);
	    return size / Utils.thumbnailsWidth;
}
	
	
	private static Bitmap getImageBitmapThumbnail(int id, ContentResolver cr) {
		// Lookup order: disk cache, then the MediaStore thumbnails table, then a freshly generated
		// MINI_KIND thumbnail; anything found outside the cache is written to the cache.
		Bitmap thBit = instance.checkCache(id);
		if(thBit==null) {
			// Below API 5 only the thumbnails table is queried, with no generation and no scaling.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR) {
				thBit = checkDataBase(id,cr);
			} else {			
				thBit = checkDataBase(id,cr);
				if(thBit==null) {
					thBit = createThumbnail(cr,id);
				}
				else {					
				if(thBit.getWidth()>thBit.getHeight()) thBit = Utils.scaleBitmapWidth(thBit);
				else thBit = Utils.scaleBitmapHeight(thBit);
				}
			}
			if(thBit!=null) {
				instance.saveThumbnailToTemp(thBit,id);
			}
		}		
		return thBit;
	}
	
	private static Bitmap createThumbnail(ContentResolver cr,int id) {
		Bitmap th;
		
		// Asks MediaStore for a MINI_KIND thumbnail of the image id, which may create one; a null
		// result is passed back unchanged.
		th = MediaStore.Images.Thumbnails.getThumbnail(cr,id,MediaStore.Images.Thumbnails.MINI_KIND,null);
		if(th!=null) {
			if(th.getWidth()>th.getHeight()) th = Utils.scaleBitmapWidth(th);
			else th = Utils.scaleBitmapHeight(th);
		}
				
		return th;
	}
	
	private Bitmap checkCache(int imgId) {
		
		Bitmap th = null;
		// The cache file name is the decimal text of String.hashCode of the image path, which can
		// be negative; an id missing from the adapter means no cache lookup.
		String cacheFile = vaultPath+IMAGE_THUMBNAIL_CACHE_PATH;
		String fileName = myAdapter.getImagePathById(imgId);
		
		if(fileName.equals("no_path_for_imageId")) {
			th = null;
		} else {
		
			fileName = fileName.hashCode() + "";
			File thFile = new File(cacheFile,fileName);
			
			if(thFile.exists()) {
				// The cache directory constant ends with a slash, so plain concatenation yields
				// the same path as the File above.
				th = BitmapFactory.decodeFile(cacheFile+fileName);
			}
		}
		return th;
	}
	
	private void saveThumbnailToTemp(Bitmap thumbnail,int imgId) {
			
		String cacheFile = vaultPath+IMAGE_THUMBNAIL_CACHE_PATH;
		File dir = new File(cacheFile);
			
		// Creates the cache directory on first use.
		if(!dir.exists()) dir.mkdirs();
			
		String fileName = myAdapter.getImagePathById(imgId);
			
		if(!fileName.equals("no_path_for_imageId")) {
		
			fileName = fileName.hashCode() + "";
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Encodes at JPEG quality 100 in memory before writing the bytes to the hash-named
			// file.
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] imageData = baos.toByteArray();
			
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(new File(cacheFile,fileName));
				fOut.write(imageData);
				fOut.flush();
				fOut.close();
				
			} catch (IOException e) {				
				e.printStackTrace();
			} finally {
				// Runs after the explicit close as well, so the stream is also closed when write
				// throws.
				Utils.closeQuietly(fOut);
			}
		}
	}
	
	private static Bitmap checkDataBase(int id,ContentResolver cr) {
		Bitmap bitmap = null;
		Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		String projection[] = {MediaStore.Images.Thumbnails.DATA,MediaStore.Images.Thumbnails.IMAGE_ID};
		// Selects thumbnail rows by the image id; the first row's DATA column is the path of the
		// stored thumbnail file.
		String selection = MediaStore.Images.Thumbnails.IMAGE_ID + "="+id;
		Cursor mCursor = cr.query(uri,projection,selection,null,null);
		
		if(mCursor != null && mCursor.moveToFirst()) {
			String thPath = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
			
			bitmap = BitmapFactory.decodeFile(thPath);
		}
		
		if(mCursor != null) mCursor.close();		
		return bitmap;
	}
	
	private void getFolderList() {
		String path = this.vaultPath;
		path+=PicturesSDCardLoad.IMAGE_FOLDERS_PATH;
		File folders = new File(path);
		
		// listFiles returns null when the directory is missing or unreadable; the list then holds
		// only the create entry.
		File[] folderL = folders.listFiles();
		if(folderL!=null) { // pentru a evita null pointer exception
			for(int i=0;i<folderL.length;i++) {
				String item = folderL[i].getAbsolutePath();
				// Each entry shows the folder name and the count from Utils.getItemChNr, e.g.
				// "Trips(4)".
				int nr = Utils.getItemChNr(item);
				folderList.add(item.substring(item.lastIndexOf("/")+1)+"("+nr+")");
			}		
		
			// Sorting happens before the create entry is appended, so that entry always stays
			// last.
			Collections.sort(folderList, (new Utils()).new SortIgnoreCase());
			folderList.add("Create New Folder");
			
		} else {
			folderList.add("Create New Folder");
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {        
		// Each dialog is built once per id and reused until removeDialog; the move dialog's
		// adapter wraps folderList itself, so later changes show after a notify.
		switch(id) {
		    case DIALOG_MOVE_TO: {
		    	
		    	myDialogAdapter = new ArrayAdapter<String>(this,R.layout.list_item_move,folderList);
		    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setAdapter(myDialogAdapter,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                    	
                    	String selectedFolder = myDialogAdapter.getItem(item).toString();
                    	
                    	// Strips the count suffix, e.g. "Trips(4)" becomes "Trips"; folder names
                    	// cannot contain "(" because validateName allows only letters, digits and
                    	// underscores.
                    	if(selectedFolder.contains("(")) {
                    		selectedFolder=selectedFolder.substring(0,selectedFolder.indexOf("("));
                    	}
                    	
                    	if(selectedFolder.equalsIgnoreCase("Create New Folder")) {
	        				  showDialog(DIALOG_CREATE_NEW_FOLDER);
	        			} else {
	        				moveFilesToVault(selectedFolder);
	        			}    	
                    	        					
                    }
                });
				
		    	// The title is chosen when the dialog is first built, from the selection size at
		    	// that moment.
		    	if(myAdapter.getSelectedImagesCount()<2) {
		    		builder.setTitle("Move to");
		    	} else {
		    		builder.setTitle("Move selected files to");
		    	}
		    	
				myDialogAdapter.notifyDataSetChanged();

                AlertDialog alert = builder.create();
                dialog = alert;
                break;
            }
		    case DIALOG_CREATE_NEW_FOLDER: {
		    	dialog = new Dialog(this);
		    	
		    	dialog.setTitle("Create New Folder");
		    	dialog.setContentView(R.layout.dialog_create_new_folder);
	        	
	        	Button btnCreateFolderOk = (Button)dialog.findViewById(R.id.button_create_new_folder);
	        	Button btnCreateFolderCancel = (Button)dialog.findViewById(R.id.button_cancel_create_new_folder);
	        	mExistName = (TextView)dialog.findViewById(R.id.folder_name_exist_message);
	        	mIncorrectName = (TextView)dialog.findViewById(R.id.incorrect_folder_name_message);
	        	final EditText folderNameField = (EditText)dialog.findViewById(R.id.create_new_folder_field);
	        	mProgressBarCreateFolder = (ProgressBar)dialog.findViewById(R.id.create_folder_progress_bar);
	        	
	        	mExistName.setVisibility(View.GONE);
				mIncorrectName.setVisibility(View.GONE);
				folderNameField.setText("");
				btnCreateFolderOk.setText("Create");
				
				btnCreateFolderOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						// Invalid names show the format error; valid names are also checked
						// against the two reserved names before creation starts.
						Boolean correctName = validateName(folderNameField.getText().toString());
						
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(folderNameField.getWindowToken(),0);
						
						if(correctName) {
							String foldName = folderNameField.getText().toString();
							// The comparison ignores case, so "image" and "CANCEL" are rejected
							// too.
							if(folderNameField.getText().toString().equalsIgnoreCase("Image") || folderNameField.getText().toString().equalsIgnoreCase("Cancel")) {
								Toast.makeText(PicturesSDCardLoad.this, "\"Image\" and \"Cancel\" names\n are reserved", Toast.LENGTH_SHORT).show();
							} else {
								new CreateFolder().execute(foldName);
							}							
						} else {
							mIncorrectName.setVisibility(View.VISIBLE);
							if(mExistName.isShown()) mExistName.setVisibility(View.GONE);
						}						
					}
				});
				
				btnCreateFolderCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mExistName.setVisibility(View.GONE);
						mIncorrectName.setVisibility(View.GONE);
						folderNameField.setText("");
						// Removing the dialog, not just hiding it, makes the next showDialog build
						// it again with fresh views.
						removeDialog(DIALOG_CREATE_NEW_FOLDER);
					}
				});
		    	break;
		    }
		    case DIALOG_SERVICE_IS_RUNNING: {
		    	
		    	AlertDialog.Builder build = new AlertDialog.Builder(this);
				
				build.setTitle("Hide file in progress.");			
				String msg = this.getResources().getString(R.string.hide_file_in_progress);
				
				build.setMessage(msg);
				build.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						removeDialog(DIALOG_SERVICE_IS_RUNNING);						
					}
				});
				build.setNegativeButton("Show progress", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						removeDialog(DIALOG_SERVICE_IS_RUNNING);
						
						// Rebuilds a progress dialog from the last values received through brHide,
						// so it may show zero until the next broadcast arrives.
						dialogProgress = new ProgressDialog(PicturesSDCardLoad.this);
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
		    }
        }
        return dialog;
    }	
	
	private class CreateFolder extends AsyncTask<String, Void, String[]> {
    	
    	@Override
    	protected void onPreExecute() {
    		mProgressBarCreateFolder.setVisibility(View.VISIBLE);
    	}
    	
    	@Override
    	protected String[] doInBackground(String... params) {
    		// When creation throws, only res[0] is set and res[1] stays null, which onPostExecute
    		// never reads in those cases.
    		String[] res = new String[2];
    		try {
				res = createNewFolder(params[0]);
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
    		// On success, the new folder is inserted just before "Create New Folder" with a count
    		// of zero and the move dialog is shown again.
    		if(result[0].equals(SAFE)) {
    			mExistName.setVisibility(View.GONE);
    			mIncorrectName.setVisibility(View.GONE);
    			removeDialog(DIALOG_CREATE_NEW_FOLDER);
    			
    			folderList.add(folderList.size()-1, result[1]+"(0)");
    			myDialogAdapter.notifyDataSetChanged();
    			
    			showDialog(DIALOG_MOVE_TO);
    		} else {
    			// Each failure status shows its own message in the dialog and hides the format
    			// error.
    			if(result[0].equals(FILE_EXIST)) {
    				mExistName.setText(R.string.folder_name_exist);
        			mExistName.setVisibility(View.VISIBLE);
        			if(mIncorrectName.isShown()) mIncorrectName.setVisibility(View.GONE);
    			} else if(result[0].equals(NOT_SAFE)) {
    				mExistName.setText(R.string.create_folder_not_safe);
        			mExistName.setVisibility(View.VISIBLE);
        			if(mIncorrectName.isShown()) mIncorrectName.setVisibility(View.GONE);
    			} else {
    				mExistName.setText(R.string.io_exception);
        			mExistName.setVisibility(View.VISIBLE);
        			if(mIncorrectName.isShown()) mIncorrectName.setVisibility(View.GONE);
    			}
    		}
    	}
    }
	
	private String[] createNewFolder(String name) throws NoSuchAlgorithmException, IOException {
		
		String folderPath = this.vaultPath;
		// The image folder and its thumbnail folder are created together under the vault root; the
		// returned status is paired with the name.
		String thumbFolderPath = folderPath+IMAGE_THUMBNAIL_FOLDERS_PATH+name;
		folderPath+=IMAGE_FOLDERS_PATH+name;
		String res = Utils.generateDirectoryKeyFile(folderPath,thumbFolderPath,context,0);
		
		return new String[] {res,name}; 
    }
	
	private Boolean validateName(String name) {
		Boolean validName = false;
		
		// Requires at least two characters, starting and ending with a letter or digit, with
		// underscores only inside: "ab" and "a_b" pass, "a" and "_ab" fail.
		if(name.matches("[A-Za-z0-9]+[A-Za-z0-9_]*[A-Za-z0-9]+")) validName = true;
		
		return validName;
	}
	
	private String verifyDirExist(String folder) throws NoSuchAlgorithmException, IOException {
		
		/*
		 * return:
		 * 	- safe if the folder already exists, otherwise the result of creating it
		 */
		
		String folderPath = this.vaultPath+IMAGE_FOLDERS_PATH+folder;
		File dir = new File(folderPath);

		// An existing folder counts as SAFE without creating anything.
		return (!dir.exists() ? createNewFolder(folder)[0] : SAFE);
	}
	
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Checks the running services by class name to see whether the hiding service is already
	    // active.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.bridarel.supervault.PicturesSDCardHideService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	private void moveFilesToVault(String folderName) {
		// A null folder name falls back to DEFAULT_FOLDER, which also becomes destFolder for
		// MoveImages.
		if(folderName == null) {
			folderName = DEFAULT_FOLDER;
		}
		destFolder = folderName;
		
		String folderExist;
		
		try {
			folderExist = verifyDirExist(destFolder);
		} catch (NoSuchAlgorithmException e) {
			folderExist = NOT_SAFE;
			e.printStackTrace();
		} catch (IOException e) {
			folderExist = NO_FILE;
			e.printStackTrace();
		}
		
		// The move starts only when the destination exists or was created with a SAFE status;
		// every other outcome shows one toast.
		if(folderExist.equals(SAFE)) {
			moveAsync = new MoveImages();
			moveAsync.execute(folderName);
		} else {
			Toast.makeText(this, R.string.destination_folder_not_found, Toast.LENGTH_LONG).show();
		}
		
		
	}
	
	/**
	 * Shows the progress dialog, fetches the destination folder key, then starts the hiding
	 * service; after that the service's broadcasts drive the dialog through brHide.
	 */
	private class MoveImages extends AsyncTask<String, Void, Boolean> {

		private boolean corrupted;
		private boolean cancel;
		private boolean SDCard;
		
		public MoveImages() {
			this.corrupted = false;
			this.SDCard = true;
		}		
		
		@Override
    	protected void onPreExecute() {
			cancel = false;
			dialogProgress = new ProgressDialog(PicturesSDCardLoad.this);
			dialogProgress.setMessage("Hiding selected files...");
			dialogProgress.setCancelable(true);
			dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialogProgress.setMax(myAdapter.getSelectedImagesCount());
			dialogProgress.setProgress(0);
			dialogProgress.show();
			
			try {
				// The key is read on the UI thread before the background step;
				// NoSuchAlgorithmException is rethrown through Utils.catchEx, while an IOException
				// marks the SD card as unavailable.
				encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(context, destFolder,"image");
			} catch (NoSuchAlgorithmException e) {
				cancel = true;
				throw Utils.catchEx(e);			
			} catch (IOException e) {
				cancel = true;
				SDCard = false;
			}
			
			// A fetch that did not fail but gave a null or empty key marks the destination as
			// corrupted; the toast wording depends on whether one or several files are selected.
			if(!cancel &&
				(encryptionKey==null ||
				encryptionKey.length==0)) {
				
				corrupted = true;
				
				if(myAdapter.getSelectedImagesCount()==1) {
					Toast.makeText(context, "File can not be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "Files can not be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();
				}
			}			
			if(!SDCard) {
				if(myAdapter.getSelectedImagesCount()==1) {Toast.makeText(context, R.string.file_cannot_be_moved, Toast.LENGTH_LONG).show();}
				else {Toast.makeText(context, R.string.files_cannot_be_moved, Toast.LENGTH_LONG).show();}
			}
				
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			String foldName = params[0];
			
			// moveAsync is this task, so a failed key fetch cancels it, which leads to onCancelled
			// dismissing the progress dialog.
			if(cancel) {
				moveAsync.cancel(true);
				return false;
			}
			
			if(!corrupted) {
				
				// Builds a path-to-id map by matching each selected path to an adapter entry; a
				// selected path with no entry is skipped.
				HashMap<String,Integer> images = new HashMap<String,Integer>();
				for(int i=0;i<myAdapter.getSelectedImagesCount();i++) {
					for(int j=0;j<myAdapter.getCount();j++) {
						if(myAdapter.getSelectedImage(i).equals(myAdapter.getItem(j).getImagePath())) {
							images.put(myAdapter.getItem(j).getImagePath(),myAdapter.getItem(j).getImageId());
							break;
						}
					}
				}
				
				Intent serviceIntent = new Intent();
				serviceIntent.setAction("com.bridarel.supervault.ServiceHideMultimedia.IMAGE");
				// The package restriction keeps the action resolved within this app.
				serviceIntent.setPackage(getPackageName());
				serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				serviceIntent.putExtra("selected_images", images);
				serviceIntent.putExtra("encryption_key", encryptionKey);
				serviceIntent.putExtra("target_folder", foldName);
				serviceIntent.putExtra("source_folder", folderPath);
				serviceIntent.putExtra("screen_width", screenWidth);
				serviceIntent.putExtra("vault_path", vaultPath);
				
				startService(serviceIntent);
				
				// The progress dialog stays open on success; brHide dismisses it when the finish
				// broadcast arrives.
				return true;
			}			
			return false;			
		}
		
		@Override
		protected void onCancelled() {
			if(dialogProgress != null && dialogProgress.isShowing()) {
				try {
					dialogProgress.dismiss();
				} catch(Exception e) {}
			}
		}
		
		@Override
		public void onProgressUpdate(Void... val) {
			if (!isCancelled()) {
				dialogProgress.incrementProgressBy(1);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// false means the key was missing or the task was cancelled, so nothing will report
			// back and the dialog is dismissed here.
			if(!result) {
				if(dialogProgress.isShowing()) {
					try {
						dialogProgress.dismiss();
					} catch(Exception e) {}
				}
			}
			
		}
		
	}
	
	/**
	 * Called from outside while this screen is in the background; imageDeleted makes onResume
	 * refresh the grid again.
	 */
	public void removeFromAdapter(String image) {
		
		this.imageDeleted = true;
		mAllImages.remove(image);
		myAdapter.removeImage(image);
		myAdapter.notifyDataSetChanged();
		
	}
	
	private String getListFolderName(String previousPath) {
		
		// Starts from the last path segment and appends "_1", "_2" and so on until the name
		// differs from every folder name in the shared map, e.g. "Camera" taken gives "Camera_1",
		// and if that is taken too, "Camera_2".
		String folder = previousPath.substring(previousPath.lastIndexOf("/") + 1);
		String folderName = folder;
		int s=0;
		List<String> names = new ArrayList<String>();
		
		if(Utils.imagesFoldSDCardInfo.size()>0) {
			for(Map.Entry<String, HideFileMediaFolder> item:Utils.imagesFoldSDCardInfo.entrySet()) {
				if(item.getValue()!=null && item.getValue().getFolderName()!=null) {
					names.add(item.getValue().getFolderName());
				}
			}
		}
		while(names.contains(folderName)) {			
			s++;
			folderName = folder+"_"+s;
		}
		return folderName;
		
	}
	
}
