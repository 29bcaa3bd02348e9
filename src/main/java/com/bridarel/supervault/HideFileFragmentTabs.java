/*
 * Shows a four-tab pager of Pictures, Videos, Others and Contacts, plus image and video thumbnail
 * helpers and a background rebuild of the media folder lists. The adapter records each fragment it
 * creates in two maps, keyed by position and by label, and the activity's methods use these maps
 * to reach a tab's fragment and call it. A static instance reference lets the static thumbnail
 * helpers reach the vault path, context and content resolver, so onCreate must run before any of
 * them. ReloadMediaFiles runs from onCreate or the scan broadcast. It rebuilds the Utils image and
 * video folder maps from MediaStore, refreshes the Pictures and Videos tabs and clears the reload
 * flags. Leaving the activity other than by the back key sends a close broadcast, which this
 * activity also receives.
 */
package com.bridarel.supervault;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager host; other screens reach it through getInstance to open dialogs, flag changes or load
 * thumbnails.
 */
public class HideFileFragmentTabs extends FragmentActivity {

	/**
	 * Preferences file holding the two reload flags; verifyReloadData and brScan read them, and
	 * onPostExecute clears them.
	 */
	private static final String	TAG_PREFS			= "com.bridarel.supervault.RELOAD_MEDIA_PREFS";
	/**
	 * Only scan_running and unvault_files are read from this file.
	 */
	private static final String	UNVAULT_PREFS		= "com.bridarel.supervault.UnvaultPreferences";
	/**
	 * onStop sends this action, and brClose, registered for it, calls finish, so this activity
	 * ends on its own broadcast.
	 */
	private static final String	CLOSE				= "com.bridarel.supervault.ACTION_LOGOUT";
	/**
	 * Action that makes brScan check the reload flags and possibly start ReloadMediaFiles.
	 */
	private static final String SCAN				= "com.bridarel.supervault.MediaScannerFinished";
	/**
	 * Tag passed to getMediaFolders and getListFolderName to select the image map instead of the
	 * video map.
	 */
	private static final String TYPE_IMAGE          = "media.type.image";
	private static final String TYPE_VIDEO          = "media.type.video";
	/**
	 * Appended to vaultPath; each cached thumbnail lives in a subfolder named by the hash code of
	 * a fixed string, in a file named by the hash code of the media path.
	 */
	private static final String cachePath			= "/SuperVault/Thumbnail/.cache/";

	/**
	 * Array order fixes tab positions 0 to 3; getItem, getTitle and every cast after a map lookup
	 * rely on it, so reordering breaks those casts.
	 */
	private static final String[] LABELS = {"Pictures", "Videos", "Others", "Contacts"};

	private ViewPager							mPager;
	private HideFileAdapter						mAdapter;
	private TabPageIndicator					mIndicator;
	private String								vaultPath;
	/**
	 * onResume sets it true and the back key sets it false; onStop sends CLOSE only while it is
	 * true.
	 */
	private boolean								close;
	/**
	 * Position to fragment, filled by getItem; an entry exists only after the pager has asked for
	 * that tab.
	 */
	private HashMap<Integer, Fragment>			mPageReferenceMap		= new HashMap<Integer, Fragment>();
	/**
	 * Label to position, filled together with mPageReferenceMap; containsKey checks on it protect
	 * against tabs not yet created.
	 */
	private HashMap<String, Integer>			mPagePositionMap		= new HashMap<String, Integer>();
	private ProgressDialog						mProgressDialog;

	/**
	 * Set in onCreate; the static helpers dereference it, so calling them earlier throws
	 * NullPointerException.
	 */
	private static HideFileFragmentTabs			instance;

	private ContentResolver						cr;
	private Context								context;
	private BroadcastReceiver					brClose;
	private BroadcastReceiver					brScan;
	/**
	 * Tab label saved by showDialog; updateListFolder uses it to pick which fragment receives the
	 * folder.
	 */
	private String								fragmentTab;
	/**
	 * True only between onResume and onPause; getVideoBitmap then returns the grid-sized
	 * thumbnail.
	 */
	private boolean								gridVideoTh;
	/**
	 * Set from outside through mediaFolderModified; onResume refreshes the media tabs once and
	 * resets it.
	 */
	private boolean								mediaFoldersModified;
	private DatabaseHelper						mDbh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_pager_layout);
		instance = this;
		// Stored for getVideoBitmap, which reads resources and the screen type through the
		// instance.
		context = getBaseContext();
		cr = getContentResolver();
		// Registered early so a CLOSE or SCAN broadcast during setup is handled; onDestroy
		// unregisters both.
		registerReceivers();
		mediaFoldersModified = false;
		mDbh = new DatabaseHelper(this);
		// Read before the adapter is built, because getItem passes vaultPath to the Others and
		// Contacts fragments.
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();
		
		// Init mAdapter
		mAdapter = new HideFileAdapter(getSupportFragmentManager());
        mPager = (ViewPager)findViewById(R.id.view_pager_pager);
        mPager.setAdapter(mAdapter);
      
        // Init mIndicator
        mIndicator = (TabPageIndicator)findViewById(R.id.view_pager_indicator);
        mIndicator.setViewPager(mPager);

        // Verify if the data must be reload
        verifyReloadData();

	}


	@Override
	protected void onResume() {
		super.onResume();  
		// Grid thumbnails and close-on-stop are both re-enabled every time the screen returns to
		// the front.
		gridVideoTh = true;
		close = true;
		// Static switches that onPause turns off, so loaders only work while this screen is in the
		// foreground.
		ImageLoader.imageLoad = true;
		VideoLoader.videoLoad = true;
		// Refreshes only tabs the pager has already created; tabs created later build their data
		// fresh.
		if (mediaFoldersModified) {
            // reload data
			if (mPagePositionMap.containsKey(LABELS[0])) {
				int pos = mPagePositionMap.get(LABELS[0]);
				((PicturesFragmentTab)mPageReferenceMap.get(pos)).adapterDataSetChanged();
			}
			if (mPagePositionMap.containsKey(LABELS[1])) {
				int pos = mPagePositionMap.get(LABELS[1]);
				((VideosFragmentTab)mPageReferenceMap.get(pos)).adapterDataSetChanged();
			}
			mediaFoldersModified = false;
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
       // Stops image and video loading while the screen is not visible.
       ImageLoader.imageLoad = false;
       VideoLoader.videoLoad = false;
       gridVideoTh = false;
	}


	@Override
	protected void onStop() {
		super.onStop();
		// With close still true (for example after the home key), every receiver of CLOSE, this
		// activity included, finishes.
		if (close) {
			Intent intentClose = new Intent();
			intentClose.setAction(CLOSE);
			sendBroadcast(intentClose);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers were registered in onCreate, so each is unregistered exactly once here.
		unregisterReceiver(brClose);
		unregisterReceiver(brScan);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back on the Others tab first moves up one folder while executeBack allows it, and that
		// press is consumed. Any other back press clears close so that leaving by back sends no
		// CLOSE.
		int pos = mPager.getCurrentItem();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPagePositionMap.containsKey(LABELS[2])) {
				// The Integer from the map is unboxed and compared with the current pager
				// position.
				if ((mPagePositionMap.get(LABELS[2]) == pos) 
						&& ((OtherFragmentTab)mPageReferenceMap.get(pos)).executeBack()) {
					((OtherFragmentTab)mPageReferenceMap.get(pos)).backFolder();
					return true;
				}
				else {
					close = false;
				}
			}
			else {
				close = false;
			}
		}
		// Reached for every key except a back press consumed by the Others tab.
		result = super.onKeyDown(keyCode, event);
		return result;
	}


	// Methods and Classes
	private void registerReceivers() {
		brClose = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Ends this activity whenever CLOSE is broadcast, including by its own onStop.
				finish();			
			}   		   
		};
		brScan = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unlike verifyReloadData, this ignores the unvault flag and starts a reload only
				// when one of the two media flags is set.
				SharedPreferences prefs = getSharedPreferences(TAG_PREFS, Context.MODE_PRIVATE);
				boolean reloadImages = prefs.getBoolean("images_sdcard_info_reload", false);
				boolean reloadVideos = prefs.getBoolean("videos_sdcard_info_reload", false);
				if (reloadImages  || reloadVideos) {
					// params[0] selects the image rebuild and params[1] the video rebuild in
					// doInBackground.
					new ReloadMediaFiles().execute(reloadImages, reloadVideos);
				}
			}

		};
		registerReceiver(brClose, new IntentFilter(CLOSE));
		registerReceiver(brScan, new IntentFilter(SCAN));
	}


	/**
	 * Lets another screen stop onStop from sending CLOSE, for example while it opens its own
	 * activity.
	 */
	public void setClose(boolean mode) {
		close = mode;
	}


	public static HideFileFragmentTabs getInstance() {
		return instance;
	}

    public void mediaFolderModified(boolean val) {
    	mediaFoldersModified = val;
    }

	/**
	 * The id must be a decimal integer, or parseInt throws NumberFormatException. Above API 8 on
	 * extra-high density screens, the full image is decoded and scaled first. Only if that decode
	 * fails does it fall back to the thumbnail chain; all other devices use the chain directly.
	 */
	public static Bitmap getImageBitmap(String path, String id, ContentResolver cr) {
		Bitmap b;
		int imageId = Integer.parseInt(id);
		if (Build.VERSION.SDK_INT > 8) {
			DisplayMetrics metrics = new DisplayMetrics();
			instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if(metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)  {
				b = instance.getImageXHThumbnail(path);
				if (b == null) {
				  b = getImageBitmapThumbnail(path, imageId, cr);
				}
			}
			else {
				b = getImageBitmapThumbnail(path, imageId, cr);
			}
		}
		else {
			b = getImageBitmapThumbnail(path, imageId, cr);
		}
		return b;
	}


	/**
	 * The longer side decides the scaling call: a 400x300 image goes to scaleBitmapWidth, while
	 * square and portrait images go to scaleBitmapHeight. Returns null when the file cannot be
	 * decoded.
	 */
	private Bitmap getImageXHThumbnail(String path) {
		Bitmap b = BitmapFactory.decodeFile(path);
	    if (b == null) {
	      b = null;
	    }
	    else if(b.getWidth() > b.getHeight()) {
	       b = Utils.scaleBitmapWidth(b);
	    }
	    else {
	       b = Utils.scaleBitmapHeight(b);
	    }
	    return b;
	}

	/**
	 * Lookup order is the disk cache, then the MediaStore thumbnails table, then a generated
	 * MINI_KIND thumbnail. Any non-null result is written to the cache, so the next call for the
	 * same path is served from disk. Below API 5 only the table lookup is tried and its result is
	 * not rescaled.
	 */
	private static Bitmap getImageBitmapThumbnail(String path, int id, ContentResolver cr) {
		Bitmap b;
		Bitmap thBit = HideFileFragmentTabs.checkThumbnailInCache(path);
		if (thBit == null) {
			if (Build.VERSION.SDK_INT < 5) {
				thBit = HideFileFragmentTabs.checkDataBase(id,cr);
			}
			else {
				thBit = HideFileFragmentTabs.checkDataBase(id,cr);
				if(thBit == null) {
					thBit = HideFileFragmentTabs.createThumbnail(cr,id); 
				}
				else {
					if(thBit.getWidth() > thBit.getHeight()) {
						thBit = Utils.scaleBitmapWidth(thBit);
					}
					else {
						thBit = Utils.scaleBitmapHeight(thBit);
					}
				}
			}
			if (thBit != null) {
				HideFileFragmentTabs.cacheThumbnail(thBit, path);
			}
		}
		b = thBit;
		return b;
	}

	/* Get the thumbnail from the media*/
	private static Bitmap createThumbnail(ContentResolver cr, int id) {
		Bitmap b;
		// getThumbnail with MINI_KIND returns the system's small thumbnail for this image id, or
		// null when none can be made.
		Bitmap th = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		if(th != null) {
			if(th.getWidth() > th.getHeight()) {
				b = Utils.scaleBitmapWidth(th);
			}
			else {
				b = Utils.scaleBitmapHeight(th);
			}
		}
		else {
			b = null;
		}
		return b;
	}

	/* Get the file thumbnail from database */
	private static Bitmap checkDataBase(int id, ContentResolver cr) {
		// Stays null when no thumbnail row exists for the id or the stored thumbnail file cannot
		// be decoded.
		Bitmap bitmap = null;
		Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		String[] projection = {MediaStore.Images.Thumbnails.DATA,
				MediaStore.Images.Thumbnails.IMAGE_ID};
    	String selection = MediaStore.Images.Thumbnails.IMAGE_ID + "=" + id;
    	Cursor mCursor = cr.query(uri, projection, selection, null, null);
    	// Only the first matching row is used, even if the table holds several thumbnails for one
    	// image.
    	if(mCursor != null && mCursor.moveToFirst()) {
    		String thPath = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
    	    bitmap = BitmapFactory.decodeFile(thPath);
    	}
    	// Closed whether or not a row was found.
    	if(mCursor != null) {
    		mCursor.close();
    	}
    	return bitmap;
	}

	/* Save the new thumbnail in folder .cache */
	private static void cacheThumbnail(Bitmap bitmap, String path) {
		// Must match the formula in checkThumbnailInCache exactly, or cached thumbnails would
		// never be found again. Paths with equal hash codes share one cache file.
		String thumbPath = instance.vaultPath + cachePath + String.valueOf("folderThumbnails".hashCode()) + "/" 
				+ String.valueOf(path.hashCode());
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(thumbPath);
			// PNG is lossless, so the quality argument 90 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG,90, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(out);
		}
	}

	/* Check if the thumbnail is already in cache */
	private static Bitmap checkThumbnailInCache(String path) {
		Bitmap bitmap = null;
		String thumbPath = instance.vaultPath + cachePath + String.valueOf("folderThumbnails".hashCode()) + "/" 
				+ String.valueOf(path.hashCode());
		File file = new File(thumbPath);
		// A missing file returns null, so the caller continues to the MediaStore lookups.
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(thumbPath);
		}
		return bitmap;

	}

    /**
     * The grid flag wins on any screen: while gridVideoTh is true the large grid thumbnail is
     * returned. Otherwise xLarge screens get the large thumbnail and all others get the small one.
     */
    public static Bitmap getVideoBitmap(String name, int id, String path) {
    	Bitmap b;
    	String s = Utils.getScreenType(instance.context);
    	if (s.equalsIgnoreCase("xLarge")) {
    		if(instance.gridVideoTh) {
    			Resources res = instance.context.getResources(); 
    			b = Utils.getLargeGridVideoThumbnail(res, instance.cr,id, path);
    		} 
    		else {
    			Resources res = instance.context.getResources(); 
    			b = Utils.getLargeVideoThumbnail(res, instance.cr,id, path);
    		}
    	}
        else {
        	if(instance.gridVideoTh) {
    			Resources res = instance.context.getResources(); 
    			b = Utils.getLargeGridVideoThumbnail(res, instance.cr,id, path);
    		} 
        	else {
        	    Resources res = instance.context.getResources(); 
        	    b = Utils.getSmallVideoThumbnail(res, instance.cr, id, path);
        	}
    	}
    	return b;
    }

	/**
	 * Supplies the four fragments and their tab titles, and records each fragment so the activity
	 * can call it later.
	 */
	class HideFileAdapter extends FragmentPagerAdapter implements TitleProvider{

		public HideFileAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment myFragment;
			// Positions run only from 0 to 3 here, so the modulo leaves the index unchanged.
			String tab = LABELS[position % getCount()];
			if (tab.equals(LABELS[0])) {
				myFragment = PicturesFragmentTab.newInstance();
				// The map is written only when the pager asks for a new fragment, which is why
				// callers check containsKey first.
				mPageReferenceMap.put(position, myFragment);
				mPagePositionMap.put(LABELS[0], position);
				return myFragment;
			}
			else if (tab.equals(LABELS[1])) {
				myFragment = VideosFragmentTab.newInstance();
				mPageReferenceMap.put(position, myFragment);
				mPagePositionMap.put(LABELS[1], position);
				return myFragment;
			}
			else if ( tab.equals(LABELS[2]))  {
				myFragment = OtherFragmentTab.newInstance(vaultPath);
				mPageReferenceMap.put(position, myFragment);
				mPagePositionMap.put(LABELS[2], position);
				return myFragment;
			}		
			else {
				// Any label other than the first three falls through to the Contacts fragment.
				myFragment = ContactsFragment.newInstance(vaultPath);
				mPageReferenceMap.put(position, myFragment);
				mPagePositionMap.put(LABELS[3], position);
				return myFragment;
			}
		}

		@Override
		public int getCount() {
			return LABELS.length;
		}

		@Override
		public String getTitle(int position) {
			// Title for each tab, the same label getItem used for that position.
			return LABELS[position % getCount()];
		}
	}

	public void showDialog(int dialogId, String tab, String vaultPath, int selectedFileNr, ArrayList<String> listFolder) {
		// Saved for updateListFolder; calling that before any showDialog would dereference a null
		// fragmentTab.
		fragmentTab = tab;
		DialogFragment newFragment = MyCustomDialogFragment.newInstance(fragmentTab, dialogId, selectedFileNr, listFolder, vaultPath);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	public void showDialog(int dialogId, String tab) {
		fragmentTab = tab;
		DialogFragment newFragment = MyCustomDialogFragment.newInstance(dialogId, tab);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Forwards only for the Others and Contacts tabs, and only works once that tab's fragment has
	 * been created; otherwise unboxing the missing position throws NullPointerException.
	 */
	public void updateListFolder(String folder) {
		if(fragmentTab.equals(LABELS[2])) {
			int pos = mPagePositionMap.get(LABELS[2]);
			((OtherFragmentTab)mPageReferenceMap.get(pos)).updateListFolder(folder);
		}
		else if(fragmentTab.equals(LABELS[3])) {
			int pos = mPagePositionMap.get(LABELS[3]);
			((ContactsFragment)mPageReferenceMap.get(pos)).updateListFolder(folder);
		}
	}


	/**
	 * The parameter hides the field of the same name, so the routing follows the caller's tab, not
	 * the one saved by showDialog.
	 */
	public void moveFilesToVault(String targetFolder, String fragmentTab) {
		if (fragmentTab.equals(LABELS[2])) {
			int pos = mPagePositionMap.get(LABELS[2]);
			((OtherFragmentTab)mPageReferenceMap.get(pos)).moveFilesToVault(targetFolder);
		}
		else if (fragmentTab.equals(LABELS[3])) {
			int pos = mPagePositionMap.get(LABELS[3]);
			((ContactsFragment)mPageReferenceMap.get(pos)).hideContactsToVault(targetFolder);
		}
	}

	private void verifyReloadData() {
		// Verify if the data must be reload
		boolean reloadImages, reloadVideos;
		SharedPreferences prefs = getSharedPreferences(TAG_PREFS, Context.MODE_PRIVATE);
		reloadImages = prefs.getBoolean("images_sdcard_info_reload", false);
		reloadVideos = prefs.getBoolean("videos_sdcard_info_reload", false);
		SharedPreferences unvPrefs = getSharedPreferences(UNVAULT_PREFS, Context.MODE_PRIVATE);
		boolean scan = unvPrefs.getBoolean("scan_running", false);
		boolean unvault = unvPrefs.getBoolean("unvault_files", false);
		// With only unvault_files set, the task runs with both flags false: nothing is rescanned,
		// but the tabs are still refreshed and the reload flags cleared.
		if (reloadImages || reloadVideos || unvault) {
			// While scan_running is set, no reload starts and only a message is shown.
			if (!scan) {
				new ReloadMediaFiles().execute(reloadImages, reloadVideos);
			}
			else {
				Toast.makeText(this, R.string.data_update, Toast.LENGTH_LONG).show(); 
			} 
		}
	}

	/**
	 * Rebuilds Utils.imagesFoldSDCardInfo and videosFoldSDCardInfo from MediaStore behind a
	 * progress dialog, then refreshes the media tabs.
	 */
	class ReloadMediaFiles extends AsyncTask<Boolean, Void, Void> {
		private String ordImage;
		private String ordVideo;
		private String whereImage;
		private String whereVideo;
		private String[] args;
		private boolean sdcardAvailable;
		/**
		 * Display name to folder path; setFolderName uses it to give folders with the same last
		 * segment distinct names.
		 */
		private HashMap<String, String> folderName = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			sdcardAvailable = Utils.getSDCardState();
			// Sorting by the full file path puts files of one folder in consecutive rows, which
			// the grouping in getMediaFolders depends on.
			ordImage = MediaStore.Images.Media.DATA;
    		ordVideo = MediaStore.Video.Media.DATA;
    		whereImage = null;
    		whereVideo = null;
    		args = null;
		    mProgressDialog = ProgressDialog.show(HideFileFragmentTabs.this, "", "Update data...", true);
		    // Both start true; doInBackground sets one false only for a type it rebuilds, and
		    // getMediaFolders adds entries only while that flag is false.
		    Utils.imagesSDCardInfoLoaded = true;
	        Utils.videosSDCardInfoLoaded = true;
		}

		@Override
		protected Void doInBackground(Boolean ... params) {
			// With the SD card unavailable, nothing is queried and onPostExecute shows the removal
			// message instead.
			if (sdcardAvailable) {
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			    String[] projection = {MediaStore.Images.Media._ID,
				           MediaStore.Images.Media.DATA};
		        Uri uri2 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			    String[] projection2 = {MediaStore.Video.Media._ID,
				      MediaStore.Video.Media.DATA};
			    // Load images folders and files from SD card
				if (params[0]) {
					Utils.imagesSDCardInfoLoaded = false;
					// Cleared before the rescan so folders that no longer exist do not remain in
					// the map.
					Utils.imagesFoldSDCardInfo.clear();
					getMediaFolders(uri, projection, whereImage, args, ordImage, TYPE_IMAGE);
				}
				// Load videos folders and files from SD card
				if (params[1]) {
					Utils.videosSDCardInfoLoaded = false;
					Utils.videosFoldSDCardInfo.clear();
					getMediaFolders(uri2, projection2, whereVideo, args, ordVideo, TYPE_VIDEO);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute (Void result) {
			// Restores any flag that doInBackground turned off, once rebuilding is complete.
			if (!Utils.imagesSDCardInfoLoaded) {
				Utils.imagesSDCardInfoLoaded = true;
			}
			if (!Utils.videosSDCardInfoLoaded) {
				Utils.videosSDCardInfoLoaded = true;;
			}
			// Any exception while dismissing is ignored so the refresh below still runs.
			try {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mProgressDialog = null;
			} catch(Exception e) {}

			if (!sdcardAvailable) {
				Toast.makeText(HideFileFragmentTabs.this, 
						"Can not load media. Your SD card may be removed or mounted to a PC as " +
						"a USB storage.", Toast.LENGTH_SHORT).show();
			}
			else {
				if (mPagePositionMap.containsKey(LABELS[0])) {
				   int pos = mPagePositionMap.get(LABELS[0]);
				   ((PicturesFragmentTab)mPageReferenceMap.get(pos)).adapterDataSetChanged();
			    }
			    if (mPagePositionMap.containsKey(LABELS[1])) {
				   int pos = mPagePositionMap.get(LABELS[1]);
				   ((VideosFragmentTab)mPageReferenceMap.get(pos)).adapterDataSetChanged();
			    }
			    // Reset the reload flags in the preferences
			    SharedPreferences prefs = getSharedPreferences(TAG_PREFS, Context.MODE_PRIVATE);
		        SharedPreferences.Editor edit = prefs.edit();
			    // clear removes every key in this preferences file before both flags are written
			    // back as false.
			    edit.clear();
			    edit.putBoolean("images_sdcard_info_reload", false);
		        edit.putBoolean("videos_sdcard_info_reload", false);
		        edit.commit();
		    }
		}

		/**
		 * Walks the sorted rows once and groups them by parent folder. Example: /sd/DCIM/a.jpg
		 * starts folder /sd/DCIM named DCIM; /sd/DCIM/b.jpg has the same parent and is added to
		 * it; /sd/Pics/c.jpg starts a new folder. Rows without a slash are skipped.
		 */
		private void getMediaFolders(Uri uri, String[] projection, String where, String[] args, String ord, String fileType) {
        	// Sentinel that matches no real folder, so the first row always starts a new folder
        	// entry.
        	String previousPath = "com.get.media"; // default we want to be different
        	String path, foldPath;
        	Cursor cursor;
        	String folderName;
        	int mediaId;
        	ContentResolver cr = getContentResolver();
        	cursor = cr.query(uri, projection, where, args, ord + " ASC");
        	try {
		    if (cursor != null && cursor.moveToFirst()) {
		   	    for (int index = 0; index < cursor.getCount(); index++) {
		   	          cursor.moveToPosition(index);
		   	          path = cursor.getString(cursor.getColumnIndexOrThrow(ord));
		   	          if (path.contains("/")) {
		   	        	  foldPath = path.substring(0, path.lastIndexOf("/"));
		   	              // Same folder as the previous row. The entry is looked up by this row's
		   	              // parent; when it is absent, a new entry is stored under previousPath
		   	              // with a name from getListFolderName.
		   	              if (samePath(path, previousPath)) {
		   	            	  if ((!Utils.imagesSDCardInfoLoaded) && fileType.equals(TYPE_IMAGE)) {
		   	            		  mediaId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
		   	            		  if (Utils.imagesFoldSDCardInfo.containsKey(foldPath)) {
		   	            			  if (Utils.imagesFoldSDCardInfo.get(foldPath) != null) {
		   	            			    Utils.imagesFoldSDCardInfo.get(foldPath).addFolderFile(path, mediaId);
		   	            		      }
		   	            		      else {
		   	            		      folderName = getListFolderName(previousPath, TYPE_IMAGE);
		   	            		          Utils.imagesFoldSDCardInfo.put(previousPath, 
			   	            				  new HideFileMediaFolder(previousPath, folderName, path, mediaId));
		   	            		      }
		   	            		  }
		   	            		  else {
		   	            		      folderName = getListFolderName(previousPath, TYPE_IMAGE);
		   	            			  Utils.imagesFoldSDCardInfo.put(previousPath, 
			   	            				  new HideFileMediaFolder(previousPath, folderName, path, mediaId));
		   	            		  }
		   	            	  }
		   	            	  else if ((!Utils.videosSDCardInfoLoaded) && fileType.equals(TYPE_VIDEO)) {
		   	            		  mediaId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
		   	            		  if (Utils.videosFoldSDCardInfo.containsKey(foldPath)) {
		   	            			  if (Utils.videosFoldSDCardInfo.get(foldPath) != null) {
		   	            			    Utils.videosFoldSDCardInfo.get(foldPath).addFolderFile(path, mediaId);
		   	            		      }
		   	            		      else {
		   	            		      folderName = getListFolderName(previousPath, TYPE_VIDEO);
				   	            		  Utils.videosFoldSDCardInfo.put(previousPath, 
			   	            				  new HideFileMediaFolder(previousPath, folderName, path, mediaId));
		   	            		      }
		   	            		  }
		   	            		  else {
		   	            		      folderName = getListFolderName(previousPath, TYPE_VIDEO);
		   	            			  Utils.videosFoldSDCardInfo.put(previousPath, 
			   	            				  new HideFileMediaFolder(previousPath, folderName, path, mediaId));
		   	            		  }
		   	            	  }
		   	              }
		   	              else {
		   	            	  // New folder: previousPath advances to this row's parent before the
		   	            	  // display name is chosen and the entry is created or extended.
		   	            	  previousPath = path.substring(0, path.lastIndexOf("/"));
		   	            	  String folder = getFolderName(path);
		   	            	  String fName = setFolderName(folder, previousPath, fileType);
		   	            	  if ((!Utils.imagesSDCardInfoLoaded) && fileType.equals(TYPE_IMAGE)) {
		   	            		  mediaId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
		   	            		  if (Utils.imagesFoldSDCardInfo.containsKey(previousPath)) {
		   	            			  if (Utils.imagesFoldSDCardInfo.get(previousPath) != null) {
		   	            			      Utils.imagesFoldSDCardInfo.get(previousPath).addFolderFile(path, mediaId);
		   	            		      }
		   	            		      else {
		   	            		          Utils.imagesFoldSDCardInfo.put(previousPath, new HideFileMediaFolder(previousPath, fName, path, mediaId));
		   	            		      }
		   	            		  }
		   	            		  else {
		   	            			  Utils.imagesFoldSDCardInfo.put(previousPath, new HideFileMediaFolder(previousPath, fName, path, mediaId));
		   	            		  }
		   	            	  }
		   	            	  else if ((!Utils.videosSDCardInfoLoaded) && fileType.equals(TYPE_VIDEO)) {
		   	            		  mediaId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
		   	            		  if (Utils.videosFoldSDCardInfo.containsKey(previousPath)) {
		   	            			  if (Utils.videosFoldSDCardInfo.get(previousPath) != null) {
		   	            			      Utils.videosFoldSDCardInfo.get(previousPath).addFolderFile(path, mediaId);
		   	            		      }
		   	            		      else {
		   	            			      Utils.videosFoldSDCardInfo.put(previousPath, new HideFileMediaFolder(previousPath, fName, path, mediaId));
		   	            		      }
		   	            		  }
		   	            		  else {
		   	            			  Utils.videosFoldSDCardInfo.put(previousPath, new HideFileMediaFolder(previousPath, fName, path, mediaId));
		   	            		  }
		   	            	  }
		   	              }
		   	          }
		   	    }
		   }
        	} finally {
        		// Closed in finally so a failed column lookup does not leave the cursor open.
        		if (cursor != null) {
        			cursor.close();
        		}
        	}
        }

        /**
         * Compares the parent of path with prevPath ignoring case; a path without a slash is
         * compared whole, so /sd/dcim/x.jpg matches /sd/DCIM.
         */
        private boolean samePath(String path, String prevPath) {
        	String p;
        	if (path.contains("/")) {
        	  p = path.substring(0, path.lastIndexOf("/"));
        	}
        	else {
        	  p = path;
        	}
        	return p.equalsIgnoreCase(prevPath);
        }
        
        /**
         * Returns a display name unique among those this task has seen. A free name is claimed,
         * and a name already owned by prevPath is reused. Otherwise _1, _2 and so on are tried
         * until a free or owned name is found. Example: with Camera owned by /sd/DCIM/Camera,
         * /sd/Other/Camera gets Camera_1.
         */
        private String setFolderName(String folder, String prevPath, String fileType)  {
      	  String f = folder;
      	  boolean exit = false;
      	  if (folderName.keySet().contains(f)) {
      		  if (!(folderName.get(f).equals(prevPath))) {
      		      int s = 0;
      		      while (folderName.keySet().contains(f) && !(folderName.get(f).equals(prevPath))) {
      			      s++;
      			      f = folder + "_" + s;
      			      if (folderName.get(f) != null) {
      			          if (folderName.get(f).equals(prevPath)) {
      			        	  exit = true;
      			              break;
      			          }
      			     }
      		       }
      		       // A suffixed name already owned by prevPath is returned without a second put.
      		       if (!exit) {
      		           folderName.put(f, prevPath);
      		       }
      		   }
      	   }
      	   else {
      		   folderName.put(folder, prevPath);
      	   }
      	   return f;
     }

        /**
         * Last segment of the parent folder: /sd/DCIM/a.jpg gives DCIM. When the parent ends in a
         * slash, the parent is returned whole.
         */
        private String getFolderName(String path) {
      	  String f, s;
      	  String p = path;
      	  if (p.contains("/")) {
      	       s = p.substring(0, p.lastIndexOf("/"));
      	  }
      	  else {
      		   s = p;
      	  }
      	  if (s.contains("/") && ((s.lastIndexOf("/") + 1) < s.length())) {
    	       f = s.substring(s.lastIndexOf("/") + 1);
    	  }
    	  else {
    		   f = s;
    	  }
    	  return f;
        }

    /**
     * Unlike setFolderName, this checks names already stored in the image or video map. If DCIM
     * and DCIM_1 are taken, it returns DCIM_2.
     */
    private String getListFolderName(String previousPath, String type) {
      	  int s=0;
      	  String folderName = getFolderName(previousPath);
      	  String f = folderName;
      	  List<String> names = new ArrayList<String>();
      	  if (type.equals(TYPE_IMAGE)) {
      		  if (Utils.imagesFoldSDCardInfo.size() > 0) {
      		      for (Map.Entry<String, HideFileMediaFolder> item : Utils.imagesFoldSDCardInfo.entrySet()) {
      			      // Null entries and null names are skipped, so they never block a name.
      			      if (item.getValue() != null) {
      				     if (item.getValue().getFolderName() != null) {
      				         names.add(item.getValue().getFolderName());
      			         }
      		          }
      		      }
      		  }
      	  }
      	  else {
      		  if (Utils.videosFoldSDCardInfo.size() > 0) {
      		      for (Map.Entry<String, HideFileMediaFolder> item : Utils.videosFoldSDCardInfo.entrySet()) {
      			      if (item.getValue() != null) {
      				     if (item.getValue().getFolderName() != null) {
      				         names.add(item.getValue().getFolderName());
      			         }
      		          }
      		      }
      		  }
      	  }
      	  // Append a numeric suffix until the name is unique
      	  while (names.contains(f)) {
       	   s++;
       	   f = folderName + "_" + s;
      	  }
      	  return f;
        }
	}
}
