/*
 * Lists the device's images and videos from MediaStore, first as albums (one tile per parent
 * directory) and then, after a tap, as the files of one album; images open in ViewImage and videos
 * through a player chooser. LoadMedia runs the queries off the UI thread: in album mode
 * getMediaFolders walks path-sorted cursor rows and fills five HashMaps keyed by a unique display
 * name, which onPostExecute hands to FolderAdapter; in file mode getMediaFiles streams each row to
 * the adapter through publishProgress. The static itemsType decides which layout, query and click
 * behaviour apply, and invalidateGridView must run whenever it changes, since it swaps in an empty
 * adapter that the caller then refills. Other screens reach the live activity through getInstance,
 * for example to drop a file with removeImageFromAdapter.
 */
package com.bridarel.supervault;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ads.Ads;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaGallery extends Activity {
	private GridView mGridView;
	private ImageView mImageView;
	private TextView mTextView;
	private LinearLayout mLinearLayout;
	private ProgressDialog mProgressDialog;
	/**
	 * Paths of the opened album's images only, rebuilt by openImage for the viewer and emptied
	 * again in onResume.
	 */
	private ArrayList<String> mAllFiles = new ArrayList<String>();
	private LoadMedia myAsync;
	private FolderAdapter myAdapter;
	/**
	 * Set in onCreate; populateGrid passes it to MediaLoader with every thumbnail request.
	 */
	public static ContentResolver contRes ;
	// hold folder data for folder list view
	private HashMap<String, String> folderName = new HashMap<String, String>();
	/**
	 * File count per display name, built up in two steps: setMaps records 1 when a run starts and
	 * resetFilesNumbers adds the rest of the run.
	 */
	private HashMap<String, Integer> folderFileNumber = new HashMap<String, Integer>();
	/**
	 * MediaStore _ID of the file whose path sits in folderThPath; a folder tile's thumbnail is
	 * loaded by this id.
	 */
	private HashMap<String, Integer> folderThumbnailId = new HashMap<String, Integer>();
	private HashMap<String, String> folderThPath = new HashMap<String, String>();
	/**
	 * TYPE_IMAGE, or TYPE_MULTIMEDIA once any video of the directory has been merged in, which
	 * shows the play overlay on the tile.
	 */
	private HashMap<String, String> folderType = new HashMap<String, String>();
	// hold file data for file list view
	private ArrayList<FileInfo> fileInfo = new ArrayList<MediaGallery.FileInfo>();
	/**
	 * The two values of itemsType: album tiles or the files of one album.
	 */
	public static final int TYPE_FOLDER = 0;
	public static final int TYPE_FILE = 1;

	private static final String TYPE_IMAGE = "media.type.image";
	private static final String TYPE_VIDEO = "media.type.video";
	private static final String TYPE_MULTIMEDIA = "media.type.multimedia";
	/**
	 * Base context saved in onCreate so the static thumbnail helpers and adapters can reach
	 * resources and the screen type.
	 */
	private static Context context;

	private String albumLabel, albumName;
	public static int itemsType;
	private static final String ALBUMS_LABEL = "Albums"; 
	/**
	 * Appended to vaultPath; clearSendCache empties this folder after every load.
	 */
	private static final String CACHE_SEND_FOLDER_PATH = "/SuperVault/.cache/.send/";

	private Dialog dialog;
	/**
	 * Set true in each onResume; when it is still true at onStop the activity clears the Utils
	 * caches and finishes, so only the viewer and video paths, which clear it first, leave it
	 * alive in the background.
	 */
	private boolean exitApp ;
	/**
	 * Static so the help dialog stays hidden when onStart runs on the return from the image viewer
	 * or the video player; onStart re-arms it.
	 */
	private static boolean viewHelp;
	private String vaultPath;
	private DatabaseHelper mDbh;
	private int screenWidth;
	private int resId;
	/**
	 * Set by removeImageFromAdapter so the next onResume refreshes the album label and the grid.
	 */
	private boolean mediaChanged;
	/**
	 * Directory of the opened album, used to build the LIKE arguments in LoadMedia; it holds
	 * "root" until an album is chosen.
	 */
	private String folderPath;

	/**
	 * The live activity, read by getInstance and by the static getImageThumbnail, which needs a
	 * window to read the screen density.
	 */
	private static MediaGallery instance;
	private static final int DIALOG_ALBUM_DETAILS = 10; 
	private AlbumDetails albumDetails;
	private static final int DIALOG_HELP = 11;
	private static final String PREFS_HELP = "com.bridarel.supervault.helppreferences";
	private static final String PREF_HIDE_FILE = "com.bridarel.supervault.HIDE_FILE_PREFERENCES";
	/**
	 * Holds the stored setDefaultValuesFlag, true until the preference defaults have been applied
	 * once.
	 */
	private boolean flag;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_gallery_layout);
		instance = this;
		context = getBaseContext();
		contRes = getContentResolver();
		/******************************************************************
		 * this field defines the type of the items that will be loaded onto
		 * the grid view from a certain Album; meaning if we will load only files  
		 * or if we will load folders.( if we select a folder and view all files
		 * form that folder, we will need only files loaded onto the gridview;
		 * (on itemsType, we store the value of the field: 1 == files)
		 ******************************************************************/
		itemsType = TYPE_FOLDER;
		// local field used as helper for the album label shown on the TextView
		// property
		albumLabel = ALBUMS_LABEL;
		albumName = "";
		// reset the loaded flags
		Utils.imagesSDCardInfoLoaded = false;
		Utils.videosSDCardInfoLoaded = false;
		// Placeholder drawable for cells with no thumbnail path; extra-large screens use the
		// smaller icon.
		if(Utils.getScreenType(context).equalsIgnoreCase("xLarge")){
			resId = R.drawable.load_image_icon;
		} else {
			resId = R.drawable.load_image_big_icon;
		}
		mediaChanged = false;
		// check the flag to verify if the application was loaded for first time
		// and if the setDefaultValues method was called
		getSetDefaultValuesFlag();
		// Passing flag as readAgain makes both preference files load their defaults, then the
		// stored flag turns false so this runs only on the first launch.
		if(flag){
			PreferenceManager.setDefaultValues(context, R.xml.preferences, flag);
	        PreferenceManager.setDefaultValues(context, R.xml.apps_protector_preferences, flag);
	        flag = false;
	        setSetDefaultValuesFlag();
	        // Before Honeycomb the notification icon preference is set to "gray" on the first
	        // launch.
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
	        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("notificationIconChange", "gray");
				editor.commit();
			}
		}
		mGridView = (GridView) findViewById(R.id.media_gallery_albums_grid);
		mImageView = (ImageView) findViewById(R.id.media_gallery_app_icon);
		mTextView = (TextView) findViewById(R.id.media_gallery_album_label);
		mLinearLayout = (LinearLayout) findViewById(R.id.media_gallery_sd_missing);
		mTextView.setText(albumLabel);
		myAdapter = new FolderAdapter(context, resId);
		mGridView.setAdapter(myAdapter);
		Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize needs API 13, so older devices fall back to the deprecated getWidth.
		if (Build.VERSION.SDK_INT < 13) {
			screenWidth = display.getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		}
		// Thumbnail width and height depend on screen width and on the current mode; the grid's
		// column width follows the width.
		Utils.setThumbnailsDimension(screenWidth, context, itemsType);
		mGridView.setColumnWidth(Utils.thumbnailsWidth);
		mGridView.invalidateViews();
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// An album tap switches to file mode, builds a label such as "Camera(12)" from the
				// tile's name and count, looks up the directory through folderName, empties the
				// grid and starts a LoadMedia that now queries only that directory.
				if (itemsType == TYPE_FOLDER) {
					itemsType = TYPE_FILE;
					albumLabel = myAdapter.folders.get(position).name + "(" + myAdapter.folders.get(position).count
					+ ")";
					albumName = myAdapter.folders.get(position).name;
					folderPath = folderName.get(myAdapter.folders.get(position).name);
					invalidateGridView();
					mTextView.setText(albumLabel);
					myAsync = new LoadMedia();
					myAsync.execute(new Void[] { null });
				} else {
					// In file mode the position indexes fileInfo; images open in the viewer and
					// every other row goes to the video chooser.
					if(fileInfo.get(position).type.equals(TYPE_IMAGE)){
						// Clearing both flags keeps onStop from finishing the activity and stops
						// onStart from showing help when the user comes back.
						exitApp = false;
						viewHelp = false;
						openImage(fileInfo.get(position),position);
					} else {
						exitApp = false;
						viewHelp = false;
						openVideo(fileInfo.get(position));
					}
				}
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Details are shown only for album tiles, but the long press is consumed in both
				// modes so no click follows it.
				if (itemsType == TYPE_FOLDER) {
					albumDetails = new AlbumDetails();
					albumDetails.setName(myAdapter.folders.get(position).name);
					albumDetails.setNrOfFile("" + myAdapter.folders.get(position).count + "");
					// The path comes from folderName by display name; getAlbumDetails then
					// replaces the file count with the one read from that directory.
					albumDetails.setPath(folderName.get(albumDetails.getName()));
					getAlbumDetails();
					showDialog(DIALOG_ALBUM_DETAILS);
				}
				return true;
			}
		});
		mImageView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press on the app icon leaves the gallery and opens Vault.
				MediaGallery.this.finish();
				Intent intent = new Intent(MediaGallery.this, Vault.class);
				startActivity(intent);
				return false;
			}
		});
		// Deletes any files left recorded in the hide-file preferences before the first scan.
		verifyPreferences();
		folderName.clear();
		folderFileNumber.clear();
		// The first scan runs in album mode with the folder maps emptied; viewHelp is re-armed for
		// onStart.
		folderPath = "root";
		viewHelp = true;
		myAsync = new LoadMedia();
		myAsync.execute(new Void[] { null });
		ImageView moreapps = (ImageView) findViewById(R.id.more_apps);
		moreapps.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Ads.showPromote(MediaGallery.this);
			}
		});
	}
	@Override
	protected void onStart() {
		super.onStart();
		if(viewHelp){
			String state = getHelpDialogState();
			if(state.equals("displayHelp")){
				showDialog(DIALOG_HELP);
			}
		} else {
			viewHelp = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (vaultPath == null || vaultPath.equals("")) {
			try {
				// If the DatabaseHelper constructor itself throws, mDbh keeps its earlier value
				// and the close in the catch acts on that.
				mDbh = new DatabaseHelper(this);
				vaultPath = mDbh.getDBVaultPath();
				mDbh.close();
			} catch (Exception e) {
				mDbh.close();
			}
		}
		exitApp = true ;
		MediaLoader.thumbLoad = true;
		mAllFiles.clear();
		if(mediaChanged){
			// The label count comes from the adapter, which removeImageFromAdapter has already
			// reduced.
			albumLabel = albumName + "(" + myAdapter.getCount() + ")";
			mTextView.setText(albumLabel);
			myAdapter.notifyDataSetChanged();
			mediaChanged = false;
		}
	}
	@Override
	protected void onStop() {
		// Thumbnail loading pauses whenever the activity is hidden; unless the user went to the
		// viewer or player, the cached SD-card folder data is cleared and the activity closes.
		super.onStop();
		MediaLoader.thumbLoad = false;
		if(exitApp){
			Utils.imagesSDCardInfo.clear();
			Utils.videosSDCardInfo.clear();
			this.finish();
		} 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In file mode Back returns to the album tiles and is consumed; in album mode it keeps
			// its default behaviour.
			if (itemsType != TYPE_FOLDER) {
				backToAlbums();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);		
		Display display = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT < 13) {
			screenWidth = display.getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		}
		invalidateGridView();
		if(itemsType == TYPE_FOLDER){
			myAdapter.addFolders(folderFileNumber, folderName,folderThPath, folderThumbnailId, folderType);
		    myAdapter.notifyDataSetChanged();
		} else {
			myAdapter.addFiles(fileInfo);
		    myAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected Dialog onCreateDialog(int id){
		// Both dialogs close with removeDialog rather than dismiss, so this runs again on the next
		// showDialog and the details dialog is rebuilt from the current albumDetails.
		switch (id) {
		case DIALOG_ALBUM_DETAILS:
		{
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.dialog_album_directory_details);
			Button btnCancel = (Button) dialog.findViewById(R.id.dialog_album_details_btn_cancel);
			LinearLayout spaceL = (LinearLayout) dialog.findViewById(R.id.dialog_album_details_space_left);
			ListView listAddContacts = (ListView) dialog.findViewById(R.id.dialog_album_details_listview);
			// addItems copies albumDetails, so it must already have been filled by the long-press
			// handler and getAlbumDetails.
			AlbumDetailsListAdapter dialogListAdapter = new AlbumDetailsListAdapter(context, "contacts");
			listAddContacts.setAdapter(dialogListAdapter);
			dialogListAdapter.addItems();
			dialogListAdapter.notifyDataSetChanged();
			listAddContacts.setSelector(R.drawable.transparent_selector);
			// The left spacer takes all spare width with weight 1, pushing the zero-weight cancel
			// button to the right edge.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			spaceL.setLayoutParams(lp);
			LinearLayout.LayoutParams lpCancel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
			btnCancel.setLayoutParams(lpCancel);
			btnCancel.setTextSize(20);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MediaGallery.this.removeDialog(DIALOG_ALBUM_DETAILS);
				}
			});
		}
			break;
		case DIALOG_HELP:
		{
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.media_gallery_dialog_help_layout);
			Button btnOk = (Button) dialog.findViewById(R.id.dialog_help_ok_button);
			final CheckBox chkBox = (CheckBox) dialog.findViewById(R.id.dialog_help_checkbox);
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Checking the box stores "doNotDisplayHelp", which makes getHelpDialogState
					// stop returning the default "displayHelp".
					if(chkBox.isChecked()){
						String state = "doNotDisplayHelp";
						SharedPreferences settings = getSharedPreferences(PREFS_HELP, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("helpDialogState", state);
						editor.commit();
					}
					MediaGallery.this.removeDialog(DIALOG_HELP);
				}
			});
		}
			break;
		default:
			break;
		}
		return dialog;
	}
	private void verifyPreferences(){
		/***************************************************************************
		Checks if there is an path stored on PREF_HIDE_FILE preferences and if so
		deletes it (hide_file_path, hide_file_info_path, hide_file_thumbnail_path)
		****************************************************************************/
		SharedPreferences prefs = getSharedPreferences(PREF_HIDE_FILE, Context.MODE_PRIVATE);
		String currentPath = prefs.getString("hide_file_path", null);
		// The info and thumbnail files are deleted only when the main path is recorded; each is
		// skipped when its own key is missing.
		if(currentPath != null){
			String currentInfoPath = prefs.getString("hide_file_info_path", null);
			String currentThumbPath = prefs.getString("hide_file_thumbnail_path", null);
			File fileToDelete = new File(currentPath);
			fileToDelete.delete();
			if(currentInfoPath != null){
				File infoToDelete = new File(currentInfoPath);
				infoToDelete.delete();
			}
			if(currentThumbPath != null){
				File thumb = new File(currentThumbPath);
				thumb.delete();
			}
		}
		// All three keys are removed on every call, so a recorded path is acted on at most once.
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("hide_file_path");
		edit.remove("hide_file_info_path");
		edit.remove("hide_file_thumbnail_path");
		edit.commit();
	}

	public static MediaGallery getInstance(){
		return instance;
	}
	/**
	 * Removes a deleted file everywhere this activity holds it: the first adapter row and the
	 * first fileInfo entry with the exact path, then the album count of its parent directory,
	 * found by matching folderName values. For "/sdcard/DCIM/Camera/a.jpg" the directory is
	 * "/sdcard/DCIM/Camera"; a count of 5 becomes 4, while a count of 1 drops the album from all
	 * five maps.
	 */
	public void removeImageFromAdapter(String imgPath){
		mediaChanged = true;
		myAdapter.removeFile(imgPath);
		for(int i=0; i<fileInfo.size(); i++){
			if(fileInfo.get(i).path.equals(imgPath)){
				fileInfo.remove(i);
				break;
			}
		}
		if(imgPath.contains("/")){
			String pp = imgPath.substring(0, imgPath.lastIndexOf("/"));
			// get the key for the value (path) wanted
			for (Map.Entry<String, String> item : folderName.entrySet()) {
				if (item.getValue().equals(pp))
				{
					String key = item.getKey();
					int n = folderFileNumber.get(key);
					if(n > 1){
						folderFileNumber.put(key, n - 1);
					} else {
						folderName.remove(key);
						folderFileNumber.remove(key);
						folderThumbnailId.remove(key);
						folderThPath.remove(key);
						folderType.remove(key);
					}
					break;
				}
			}
		}
	}
	/**
	 * PREFS_HELP stores both the help state and the first-run flag; a missing state counts as
	 * "displayHelp".
	 */
	private String getHelpDialogState(){
		SharedPreferences prefs = getSharedPreferences(PREFS_HELP, Context.MODE_PRIVATE);
		String state = prefs.getString("helpDialogState", "displayHelp");
		return state;
	}
	private void getSetDefaultValuesFlag(){
		SharedPreferences prefs = getSharedPreferences(PREFS_HELP, Context.MODE_PRIVATE);
		flag = prefs.getBoolean("setDefaultValuesFlag", true);
	}
	private void setSetDefaultValuesFlag(){
		SharedPreferences settings = getSharedPreferences(PREFS_HELP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("setDefaultValuesFlag", false);
		editor.commit();
	}
	/**
	 * Index 0 of the array read from Utils.getFolderData is the size, 1 the file count and 2 the
	 * modified value; the count here replaces the one set by the long-press handler.
	 */
	private void getAlbumDetails(){
		String[] fil = getAlbumInfo(albumDetails.getPath());
		albumDetails.setSize(fil[0]);
		albumDetails.setNrOfFile(fil[1]);
		albumDetails.setModified(fil[2]);
	}
	private String[] getAlbumInfo(String path){
		String[] fil = null;
		fil = Utils.getFolderData(path, "album");
		return fil;
	}
	/**
	 * The viewer receives only the image paths, in fileInfo order, together with the clicked
	 * image's index among them.
	 */
	private void openImage(FileInfo file,int pos){
		mAllFiles.clear();
		for(int i=0; i<fileInfo.size(); i++){
			if(fileInfo.get(i).type.equals(TYPE_IMAGE)){
				mAllFiles.add(fileInfo.get(i).path);
			}
		}
		Intent intent = new Intent(this, ViewImage.class);
		// The start index is where the file's path first occurs among the image paths, since
		// mAllFiles leaves out every video.
		intent.putExtra("currentPosition", mAllFiles.indexOf(file.path));
		intent.putExtra("currentFolder", "mnt_sdcard_images");
		intent.putExtra("imagesLoaded", mAllFiles);
		intent.putExtra("type", "clear");
		intent.putExtra("source_location", "media_gallery");
		startActivity(intent);
	}
	private void openVideo(FileInfo file){
		Intent intentToPlayVideo = new Intent(Intent.ACTION_VIEW);
		intentToPlayVideo.addCategory(Intent.CATEGORY_DEFAULT);
		
		intentToPlayVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentToPlayVideo.setDataAndType(Uri.parse("file:"+file.path), "video/*");
		Intent chooser = Intent.createChooser(intentToPlayVideo, "Select video player");
		startActivity(chooser);
	}
	/**
	 * Walks the rows sorted by path so files of one directory arrive in a run. A run ends when the
	 * parent directory changes (compared ignoring case): resetFilesNumbers adds the run's
	 * remaining count, and the new run is registered through setMaps with nr = 1. Example: three
	 * files in "/sdcard/DCIM/Camera" make setMaps record 1, nr climbs to 3 and resetFilesNumbers
	 * adds 3 - 1 = 2, giving 3. A directory met again in a later run, or again in the video pass,
	 * is merged by setMaps because its display name already maps to the same path.
	 */
	private void getMediaFolders(Uri uri, String[] projection, String where, String[] args, String ord, String fileType){
		int nr = 0;
		// Sentinel that no real parent directory equals, so the first row always starts a new run.
		String previousPath = "com.get.media";
		String folder = "com.get.media";
		String type = fileType;
		ContentResolver cr = getContentResolver();
		Cursor mCursor = cr.query(uri, projection, where, args,
				ord + " ASC");
		if(mCursor != null && mCursor.moveToFirst()){
			for(int i=0; i<mCursor.getCount(); i++){
				mCursor.moveToPosition(i);
				String path = mCursor.getString(mCursor.getColumnIndexOrThrow(ord));
				// Rows whose path has no "/" are skipped entirely and neither end nor extend a
				// run.
				if(path.contains("/")){				
					if(samePath(path, previousPath)){
						nr++;
						// The per-folder Utils caches are filled only while their loaded flag is
						// false, that is on the first album scan after onCreate.
						if((!Utils.imagesSDCardInfoLoaded) && (fileType.equals(TYPE_IMAGE))){
							String name;
							int id = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
							if(Utils.imagesFoldSDCardInfo.containsKey(previousPath)){
								if(Utils.imagesFoldSDCardInfo.get(previousPath)!=null){
									Utils.imagesFoldSDCardInfo.get(previousPath).addFolderFile(path, id);
								} else {
									// A run's first row normally creates the cache entry with
									// setMaps' display name; this branch covers a missing or null
									// entry and builds a name unique within that cache instead.
									name = getListFolderName(previousPath, TYPE_IMAGE);
									Utils.imagesFoldSDCardInfo.put(previousPath,new HideFileMediaFolder(previousPath, name, path, id));
								}
							} else {
								name = getListFolderName(previousPath, TYPE_IMAGE);
								Utils.imagesFoldSDCardInfo.put(previousPath,new HideFileMediaFolder(previousPath, name, path, id));
							}
						} else {
							if((!Utils.videosSDCardInfoLoaded) && (fileType.equals(TYPE_VIDEO))){
								String name;
								int id = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
								if(Utils.videosFoldSDCardInfo.containsKey(previousPath)){
									if(Utils.videosFoldSDCardInfo.get(previousPath)!=null){
										Utils.videosFoldSDCardInfo.get(previousPath).addFolderFile(path, id);
									} else {
										name = getListFolderName(previousPath, TYPE_VIDEO);
										Utils.videosFoldSDCardInfo.put(previousPath, new HideFileMediaFolder(previousPath, name, path, id));
									}
								} else {
									name = getListFolderName(previousPath, TYPE_VIDEO);
									Utils.videosFoldSDCardInfo.put(previousPath, new HideFileMediaFolder(previousPath, name, path, id));
								}
							}
						}
					} else {
						// While folder still holds the sentinel no run has been counted yet, so
						// there is nothing to close.
						if(!folder.equals("com.get.media")){
							resetFilesNumbers(nr,previousPath);
						}
						previousPath = path.substring(0, path.lastIndexOf("/"));
						folder = getFolderName(path);
						nr = 1;
						// Column 0 is _ID in both projections LoadMedia passes, so this is the
						// file's MediaStore id; setMaps keeps it as the album's thumbnail id.
						int id = mCursor.getInt(0);// this is the id in the database
						// of the current file
						String fName = setMaps(folder, previousPath, nr, id, path, type);
						if((!Utils.imagesSDCardInfoLoaded) && (fileType.equals(TYPE_IMAGE))){
							id = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
							if(Utils.imagesFoldSDCardInfo.containsKey(previousPath)){
								if(Utils.imagesFoldSDCardInfo.get(previousPath)!=null){
									Utils.imagesFoldSDCardInfo.get(previousPath).addFolderFile(path, id);
								} else {
									Utils.imagesFoldSDCardInfo.put(previousPath,new HideFileMediaFolder(previousPath, fName, path, id));
								}
							} else {
								Utils.imagesFoldSDCardInfo.put(previousPath,new HideFileMediaFolder(previousPath, fName, path, id));
							}
						} else {
							if((!Utils.videosSDCardInfoLoaded) && (fileType.equals(TYPE_VIDEO))){
								id = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
								if(Utils.videosFoldSDCardInfo.containsKey(previousPath)){
									if(Utils.videosFoldSDCardInfo.get(previousPath)!=null){
										Utils.videosFoldSDCardInfo.get(previousPath).addFolderFile(path, id);
									} else {
										Utils.videosFoldSDCardInfo.put(previousPath,new HideFileMediaFolder(previousPath, fName, path, id));
									}
								} else {
									Utils.videosFoldSDCardInfo.put(previousPath,new HideFileMediaFolder(previousPath, fName, path, id));
								}
							}
						}
					}
				}
			}
			// Closes the last run, which no directory change follows.
			resetFilesNumbers(nr, previousPath);
		}
		if(mCursor != null){
			mCursor.close();
		}
	}
	/**
	 * True when p's parent directory equals pp, ignoring case: "/a/B/x.jpg" matches "/a/b".
	 */
	private boolean samePath(String p, String pp){
		if(p.contains("/")){
			p = p.substring(0, p.lastIndexOf("/"));
		} 
		if(p.equalsIgnoreCase(pp)){
			return true;
		}
		return false;
	}
	/**
	 * Strips the file name, then keeps the last remaining segment: "/sdcard/DCIM/Camera/a.jpg"
	 * gives "Camera". A value with no slash, or one whose parent ends in "/", is returned after
	 * the first step only.
	 */
	private String getFolderName(String p){
		if(p.contains("/")){
			p = p.substring(0, p.lastIndexOf("/"));
		} 
		if(p.contains("/")){
			if(p.lastIndexOf("/") + 1 < p.length()){
				p = p.substring(p.lastIndexOf("/") +1);
			}
		}
		return p;
	}
	/**
	 * Takes getFolderName of the given path and appends "_1", "_2" and so on until the name
	 * differs from every folder name already in the image or the video cache; with "Camera" and
	 * "Camera_1" present the result is "Camera_2".
	 */
	private String getListFolderName(String previousPath, String type){
		String folder = getFolderName(previousPath);
		String folderName = folder;
		int ind = 0;
		List<String> names = new ArrayList<String>();
		if(type.equals(TYPE_IMAGE)){
			if(Utils.imagesFoldSDCardInfo.size()>0){
				for(Map.Entry<String, HideFileMediaFolder> folders : Utils.imagesFoldSDCardInfo.entrySet()){
					if(folders.getValue()!=null){
						if(folders.getValue().getFolderName()!=null){
							names.add(folders.getValue().getFolderName());
						}
					}
				}
			}
		} else {
			if(Utils.videosFoldSDCardInfo.size()>0){
				for(Map.Entry<String, HideFileMediaFolder> folders : Utils.videosFoldSDCardInfo.entrySet()){
					if(folders.getValue()!=null){
						if(folders.getValue().getFolderName()!=null){
							names.add(folders.getValue().getFolderName());
						}
					}
				}
			}
		}
		while(names.contains(folderName)){
			ind++;
			folderName = folder + "_" + ind;
		}
		return folderName;
	}
	/**
	 * Finds or creates the display name for directory prevPath and returns it. A free name gets a
	 * new entry with count nr and this file as thumbnail; a name already mapped to prevPath gets
	 * nr added. If "Camera" belongs to another directory, "Camera_1", "Camera_2"... are tried
	 * until one maps to prevPath (merge) or is free (new entry): "/sdcard/Other/Camera" beside
	 * "/sdcard/DCIM/Camera" becomes "Camera_1".
	 */
	private String setMaps(String folder, String prevPath, int nr, int id, String thPath, String type){
		String fName = folder;
		boolean exist = false;
		if (folderName.keySet().contains(folder)) {
			if(!(folderName.get(folder).equals(prevPath))){
				int index = 0;
				fName = folder;
				while (folderName.keySet().contains(fName)){
					if(! folderName.get(fName).equals(prevPath)){
						index ++;
						fName = folder + "_" + index;
						if((folderName.get(fName) !=null)&& (folderName.get(fName).equals(prevPath))){
							exist = true;
							break;
						}
					} else {
						break;
					}
				}   // end of while (folderName.keySet().contains(fName))
				if(exist){
					int sum = folderFileNumber.get(fName) + nr;
					folderFileNumber.put(fName, sum);
					// A merged video run marks the album multimedia; a merged image run sets it
					// back to image.
					if(type.equals(TYPE_VIDEO)){
						folderType.put(fName,TYPE_MULTIMEDIA);
					} else {
						folderType.put(fName,TYPE_IMAGE);
					}
					// The stored thumbnail is replaced only when its path holds no "." at all.
					if(!folderThPath.get(fName).contains(".")){
						folderThumbnailId.put(fName, id);
						folderThPath.put(fName, thPath);
					}
				} else {
					folderName.put(fName, prevPath);
					folderFileNumber.put(fName, nr);
					folderThumbnailId.put(fName, id);
					folderThPath.put(fName, thPath);
					if(type.equals(TYPE_IMAGE)){
						folderType.put(fName, type);
					} else {
						folderType.put(fName,TYPE_MULTIMEDIA);
					}
				}
			} else {
				int sum = folderFileNumber.get(folder) + nr;
				folderFileNumber.put(folder, sum);
				if(type.equals(TYPE_VIDEO)){
					folderType.put(folder,TYPE_MULTIMEDIA);
				} else {
					folderType.put(folder,TYPE_IMAGE);
				}
				if(!folderThPath.get(folder).contains(".")){
					folderThumbnailId.put(folder, id);
					folderThPath.put(folder, thPath);
				}
			}
		} else {
			folderName.put(folder, prevPath);
			folderFileNumber.put(folder, nr);
			folderThumbnailId.put(folder, id);
			folderThPath.put(folder, thPath);
			if(type.equals(TYPE_IMAGE)){
				folderType.put(folder, type);
			} else {
				folderType.put(folder,TYPE_MULTIMEDIA);
			}
		}
		return fName;
	}
	/**
	 * Adds the rest of a run to the album whose path equals path: with nr files in the run,
	 * setMaps already counted one, so nr - 1 is added.
	 */
	private void resetFilesNumbers(int nr,String path){
		String key = "";
		for (Map.Entry<String, String> item : folderName.entrySet()) {
			if((item.getValue() != null) && (item.getValue().equals(path)))
			{
				key = item.getKey();
				break;
			}
		}
		if(key != null){
			int sum ;
			if(folderFileNumber.get(key) != null){
				sum = folderFileNumber.get(key) + nr -1;
			} else {
				sum = nr -1 ;
			}
			folderFileNumber.put(key, sum);
		}
	}
	/**
	 * Appends the album entries and redraws; with HashMap keys the tile order is not the scan
	 * order.
	 */
	private void addFolder(HashMap<String, Integer>folders, HashMap<String, String> folderPath, 
			HashMap<String, String> folderTh, HashMap<String, Integer> ids, HashMap<String, String> folderType){
		myAdapter.addFolders(folders, folderPath, folderTh, ids, folderType);
		myAdapter.notifyDataSetChanged();
	}
	/**
	 * Runs on the UI thread through onProgressUpdate, one grid row per file.
	 */
	private void addFile(String name, String path, String type, int id){
		myAdapter.addFile(name, path, type, id);
		myAdapter.notifyDataSetChanged();
	}
	/**
	 * Recomputes the thumbnail size for the current itemsType, releases the visible cells' bitmaps
	 * and the loader cache, then swaps in a new empty FolderAdapter with its own MediaLoader.
	 * Callers must refill it afterwards. In album mode, screens other than extra-large get the big
	 * placeholder; file mode always gets the small one.
	 */
	private void invalidateGridView(){
		Utils.setThumbnailsDimension(screenWidth,context, itemsType);
		String screenType = Utils.getScreenType(context);
		int rId;
		if(itemsType == TYPE_FOLDER && !(screenType.equalsIgnoreCase("xLarge"))){
			rId = R.drawable.load_image_big_icon;
		} else {
			rId = R.drawable.load_image_icon;
		}
		gridCallbackNull();
		myAdapter.clearMediaLoader();
		int colWidth = Utils.thumbnailsWidth;
		myAdapter.clearData();
		mGridView.setColumnWidth(colWidth);
		mGridView.invalidateViews();
		mGridView.setAdapter(null);
		myAdapter = new FolderAdapter(context, rId);
		mGridView.setAdapter(myAdapter);
		myAdapter.notifyDataSetChanged();
	}
	private void backToAlbums(){
		if(myAsync != null){
			// cancel(false) lets the background work run on, but getMediaFiles stops at its next
			// row and onProgressUpdate ignores anything already queued, so no stale file reaches
			// the album grid.
			myAsync.cancel(false);
		}
		fileInfo.clear();
		itemsType = TYPE_FOLDER;
		albumLabel = ALBUMS_LABEL;
		gridCallbackNull();
		myAdapter.clearMediaLoader();
		albumName = "";
		invalidateGridView();
		mTextView.setText(albumLabel);
		// The folder maps survive file mode, so the albums come back without a new scan.
		myAdapter.addFolders(folderFileNumber, folderName, folderThPath, folderThumbnailId, folderType);
		myAdapter.notifyDataSetChanged();
	}
	/**
	 * Each visible cell is expected to be a RelativeLayout with its thumbnail ImageView as first
	 * child; clearing its drawables drops the grid's references to the bitmaps before System.gc
	 * asks for a collection.
	 */
	private void gridCallbackNull(){
		if (mGridView != null) {
			int count = mGridView.getChildCount();
			RelativeLayout rl = null;
			for (int i = 0; i < count; i++) {
				if (mGridView != null)
					rl = (RelativeLayout) mGridView.getChildAt(i);
				if(rl != null){
					ImageView iv = (ImageView) rl.getChildAt(0);
					if (iv != null) {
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
	 * Uses the static context's resources and the current thumbnail size, so it depends on
	 * onCreate having run.
	 */
	public static Bitmap getVideoThumbnail(final String path, int id, ContentResolver cr) {
		Resources res = context.getResources();
		Bitmap b = Utils.getVideoThumbnail(res, cr, id, path, Utils.thumbnailsWidth, Utils.thumbnailsHeight);		
		return b;
	}
	/**
	 * On xhdpi screens with API above 8 the original file is decoded first for a sharper
	 * thumbnail, falling back to the MediaStore thumbnail when that yields null; other screens use
	 * the MediaStore thumbnail directly. idt must be a decimal id or parseInt throws.
	 */
	public static Bitmap getImageThumbnail(String idt, ContentResolver cr) {
		Bitmap b;
		int id = Integer.parseInt(idt);
		if (Build.VERSION.SDK_INT > 8) {
			DisplayMetrics outMetrics = new DisplayMetrics ();
			instance.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			if(outMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH){
				b = instance.getImageXHThumbnail(id);
				if(b == null){
					b = getImageBitmapThumbnail(id, cr);
				}
			} else {
				b = getImageBitmapThumbnail(id, cr);
			}
		} else {
			b = getImageBitmapThumbnail(id, cr);
		}
		return b;
	}
	/**
	 * Looks the id up among the current adapter rows: album mode uses the tile's thumbnail path,
	 * file mode the file's own path. With no match path stays empty and null is returned.
	 */
	private Bitmap getImageXHThumbnail(int id){
		Bitmap b = null;
		String path = "";
		for(int i=0; i<myAdapter.getCount();i++){
			if(myAdapter.getItem(i)!=null){
				if(myAdapter.getItem(i).id == id){
					if (itemsType == TYPE_FOLDER) {
						path = myAdapter.getItem(i).thPath;
					} else {
						path = myAdapter.getItem(i).path;
					}
					break;
				}
			}
		}
		if((path != null)&&(!path.equals(""))){
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Decodes only the bounds so the size can be checked without loading the pixels.
			o.inJustDecodeBounds = true;   
			BitmapFactory.decodeFile(path, o);
			int width_tmp = o.outWidth, height_tmp = o.outHeight;		            
			// Subsampling is used only when the shorter side is larger than the thumbnail width,
			// which keeps scalePicture's result at least 1.
			if(Utils.thumbnailsWidth < Math.min(width_tmp, height_tmp)){
				int scale = scalePicture(path, width_tmp, height_tmp);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				b = BitmapFactory.decodeFile(path,options);
			} else{
				b = BitmapFactory.decodeFile(path);
			}
			if(b != null){
				if(b.getWidth() > b.getHeight()){
					b = Utils.scaleBitmapWidth(b);
				}else{
					b = Utils.scaleBitmapHeight(b);
				}
			}
		}
		return b;
	}
	/**
	 * Integer division of the shorter side by the thumbnail width: a 4000x3000 image with a
	 * 250-pixel thumbnail gives 3000 / 250 = 12.
	 */
	public int scalePicture(final String path, int width, int height){
		int size = Math.min(width, height);
		int scale = size / Utils.thumbnailsWidth;
		return scale;
	}
	/**
	 * Prefers a stored MINI_KIND thumbnail, rescaled by its longer side; from API 5 a missing one
	 * is produced through MediaStore, while older versions return the stored bitmap or null.
	 */
	private static Bitmap getImageBitmapThumbnail(int id, ContentResolver cr) {
		Bitmap b;
		if (Build.VERSION.SDK_INT < 5) {
			b = checkDataBase(id, cr);
		} else {
			b = checkDataBase(id, cr);
			if (b == null) {
				b = createThumbnail(cr, id);
			} else {
				if(b.getWidth() > b.getHeight()){
					b = Utils.scaleBitmapWidth(b);
				}else{
					b = Utils.scaleBitmapHeight(b);
				}
			}
		}
		return b;
	}	
	

	/**
	 * Asks MediaStore for the MINI_KIND thumbnail of this image id; a null result is passed on as
	 * null.
	 */
	private static Bitmap createThumbnail(ContentResolver cr, int id) {
		Bitmap b;
		Bitmap th = MediaStore.Images.Thumbnails.getThumbnail(cr, id,
				MediaStore.Images.Thumbnails.MINI_KIND, null);
		if (th != null) {
			if(th.getWidth() > th.getHeight()){
				b = Utils.scaleBitmapWidth(th);
			}else{
				b = Utils.scaleBitmapHeight(th);
			}
		} else {
			b = null;
		}
		return b;
	}
	/**
	 * Finds the stored MINI_KIND thumbnail row for the image id and decodes the file it points to;
	 * no row gives null.
	 */
	private static Bitmap checkDataBase(int id, ContentResolver cr) {
		Bitmap bitmap = null;
		Cursor mCursor;
		Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Images.Thumbnails.DATA,
				MediaStore.Images.Thumbnails.IMAGE_ID };
		String where = MediaStore.Images.Thumbnails.IMAGE_ID + " = ?"
				+ " AND " + MediaStore.Images.Thumbnails.KIND + " = ?";
		String[] selectionArgs = { id + "",
				String.valueOf(MediaStore.Images.Thumbnails.MINI_KIND) };
		mCursor = cr.query(uri, projection, where, selectionArgs, null);
		if (mCursor != null && mCursor.moveToFirst()) {
			String thPath = mCursor.getString(mCursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			bitmap = BitmapFactory.decodeFile(thPath);
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return bitmap;
	}
	/**
	 * Deletes the direct entries of the vault's send cache; it does nothing while vaultPath is
	 * unknown, and subdirectories that still hold files stay, as File.delete cannot remove them.
	 */
	private void clearSendCache(){
		if(this.vaultPath != null && !this.vaultPath.equals("")){
			String pathToSendFolder = vaultPath + CACHE_SEND_FOLDER_PATH;
			File folder = new File(pathToSendFolder);
			File fList[] = folder.listFiles();
			if ((fList != null) && (fList.length != 0)){
				for (int i = 0; i<fList.length; i++) {
					fList[i].delete();
				}
			}
		}
	}
	/**
	 * Shows the five album details as label and value rows in the details dialog.
	 */
	public class AlbumDetailsListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<String> listItems = new ArrayList<String>();
		private AlbumDetails itemDetails;
		private ViewHolder holder;

		public AlbumDetailsListAdapter(Context context,String type) {
			this.mInflater = LayoutInflater.from(context);
			itemDetails = new AlbumDetails();
		}
		public int getCount() {
			return listItems.size();
		}

		public String getItem(int pos) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.details_list_item_layout, null);
				holder = new ViewHolder();
				holder.mTextViewLabel = (TextView) convertView.findViewById(R.id.details_list_item_label);
				holder.mTextViewValue = (TextView) convertView.findViewById(R.id.details_list_item_value);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.populateList(position);
			return convertView;
		}
		/**
		 * Snapshots albumDetails: listItems only sets the row count, always five, and itemDetails
		 * supplies the values.
		 */
		public void addItems(){
			listItems.add(albumDetails.getName());
			listItems.add(albumDetails.getPath());
			listItems.add(albumDetails.getSize());
			listItems.add(albumDetails.getNrOfFile());
			listItems.add(albumDetails.getModified());
			itemDetails.setName(albumDetails.getName());
			itemDetails.setPath(albumDetails.getPath());
			itemDetails.setSize(albumDetails.getSize());
			itemDetails.setNrOfFile(albumDetails.getNrOfFile());
			itemDetails.setModified(albumDetails.getModified());
		}
		private class ViewHolder {
			private TextView mTextViewLabel;
			private TextView mTextViewValue;

			/**
			 * Position picks the row: 0 name, 1 path, 2 size, 3 file count, 4 modified.
			 */
			public void populateList(int position){
				switch (position) {
				case 0: mTextViewLabel.setText("Name:");
				mTextViewValue.setText(itemDetails.getName()); 
				break;
				case 1: mTextViewLabel.setText("Path:");
				mTextViewValue.setText(itemDetails.getPath());
				break;
				case 2: mTextViewLabel.setText("Size:");
				mTextViewValue.setText(itemDetails.getSize());
				break;
				case 3: mTextViewLabel.setText("Number of files:");
				mTextViewValue.setText(itemDetails.getNrOfFile());
				break;
				case 4: mTextViewLabel.setText("Modified:");
				mTextViewValue.setText(itemDetails.getModified());
				break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * One row of the opened album; id is the MediaStore _ID and type is TYPE_IMAGE or TYPE_VIDEO.
	 */
	private class FileInfo{
		private String name;
		private String path;
		private int id;
		private String type;

		public FileInfo(String name, String path, int id, String type) {
			this.name = name;
			this.path = path;
			this.id = id;
			this.type = type;
		}
		public String getName() {
			return name;
		}
		public String getPath() {
			return path;
		}
		public int getId() {
			return id;
		}
		public String getType() {
			return type;
		}
	}

	private class AlbumDetails {

		private String name;
		private String path;
		private String size;
		private String nrOfFile;
		private String modified;

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public String getSize() {
			return size;
		}
		public void setSize(String size) {
			this.size = size;
		}
		public String getNrOfFile() {
			return nrOfFile;
		}
		public void setNrOfFile(String nrOfFile) {
			this.nrOfFile = nrOfFile;
		}
		public String getModified() {
			return modified;
		}
		public void setModified(String modified) {
			this.modified = modified;
		}
	}
	/**
	 * A single list of FolderInfo serves both modes; itemsType decides which layout is inflated
	 * and which fields a cell shows.
	 */
	private class FolderAdapter extends  BaseAdapter{

		private LayoutInflater mInflater;
		private ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>();
		public MediaLoader mediaLoader;
		private ViewHolder holder;

		/**
		 * The id is given to MediaLoader; populateGrid's placeholder for a null path is the
		 * activity's resId.
		 */
		public FolderAdapter(Context context, int id) {
			// The cells are inflated with the activity, as the loader posts thumbnails through it.
			mInflater = LayoutInflater.from(MediaGallery.this);
			mediaLoader = new MediaLoader(context, id);
		}

		public int getCount() {
			return folders.size();
		}
		@Override
		public FolderInfo getItem(int index) {
			// Returns null past the end instead of throwing.
			return folders.size() > index ? folders.get(index) : null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Thumbnail size is applied only when a cell is inflated; invalidateGridView swaps in
			// a new adapter when the size or mode changes.
			if(convertView == null){
				switch (itemsType){
				case TYPE_FOLDER:
					if(Utils.getScreenType(context).equalsIgnoreCase("xLarge")){					
						convertView = mInflater.inflate(R.layout.media_gallery_file_item, null);
					} else {
						convertView = mInflater.inflate(R.layout.media_gallery_item_layout, null);
					}
					break;
				case TYPE_FILE:
					convertView = mInflater.inflate(R.layout.media_gallery_file_item, null);
					break; }
				holder = new ViewHolder();
				holder.mImageView = (ImageView) convertView.findViewById(R.id.media_gallery_item_thumb);
				holder.mImageViewVideoFrame = (ImageView) convertView.findViewById(R.id.media_gallery_play_icon);
				holder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.media_gallery_item_title_label);
				holder.mLinearLayoutNr = (LinearLayout) convertView.findViewById(R.id.media_gallery_item_number_label);
				holder.mTextView = (TextView) convertView.findViewById(R.id.media_gallery_item_label);
				holder.mTextViewNr = (TextView) convertView.findViewById(R.id.media_gallery_item_file_number);
				holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.mImageView.getLayoutParams().height = Utils.thumbnailsHeight;
				holder.mImageView.getLayoutParams().width = Utils.thumbnailsWidth;
				holder.mLinearLayout.getLayoutParams().width = Utils.thumbnailsWidth;
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// File cells hide the count label, which only album tiles use.
			if (itemsType == TYPE_FILE) {
				holder.mLinearLayoutNr.setVisibility(View.GONE);
			} 
			holder.populateGrid(folders.get(position));
			return convertView;
		}
		private void addFolders(HashMap<String, Integer>folderList, HashMap<String, String> folderPath, 
				HashMap<String, String> folderTh, HashMap<String, Integer> ids, HashMap<String, String> folderType){
			for(String name : folderList.keySet()){
				folders.add(new FolderInfo(name, folderPath.get(name), folderTh.get(name), folderType.get(name), folderList.get(name), ids.get(name)));
			}
		}
		/**
		 * The four-argument FolderInfo leaves count and thPath null, so file cells load from path.
		 */
		private void addFile(String name, String path, String type, int id){
			folders.add(new FolderInfo(name, path, type, id));
		}
		private void addFiles(ArrayList<FileInfo> files){
			for (int i = 0; i < files.size(); i++) {
				folders.add(new FolderInfo(files.get(i).getName(), files.get(i).getPath(), files.get(i).getType(), files.get(i).getId()));
			}
		}
		private void clearData(){
			folders.clear();
		}
		private void clearMediaLoader(){
			mediaLoader.clearCache();
		}
		/**
		 * Removes only the first row whose path matches.
		 */
		private void removeFile(String path){
			for(int i=0;i<getCount(); i++){
				if(getItem(i).path.equals(path)){
					folders.remove(i);
					break;
				}
			}
		}

		private class FolderInfo {
			private String name;
			private String path;
			private String thPath;
			private String type;
			private Integer count;
			private Integer id;

			public FolderInfo(String name, String path, String thPath, String type, Integer count, Integer id) {
				this.name = name;
				this.path = path;
				this.thPath = thPath;
				this.type = type;
				this.count = count;
				this.id = id;
			}
			public FolderInfo(String name, String path, String type, Integer id) {
				this.name = name;
				this.path = path;
				this.type = type;
				this.id = id;
			}
		}
		class ViewHolder{
			ImageView mImageView;
			ImageView mImageViewVideoFrame;
			LinearLayout mLinearLayout;
			LinearLayout mLinearLayoutNr;
			TextView mTextView;
			TextView mTextViewNr;

			/**
			 * Video and multimedia entries show the play overlay. Albums display name, count and
			 * the image at thPath; files display name and the image at path. The ImageView is
			 * tagged with that path and a null path shows the placeholder.
			 */
			private void populateGrid(FolderInfo folderInfo){
				if( (folderInfo.type != null) && 
						((folderInfo.type.equals(TYPE_MULTIMEDIA)) || (folderInfo.type.equals(TYPE_VIDEO)))){
					mImageViewVideoFrame.setVisibility(View.VISIBLE);
				} else {
					mImageViewVideoFrame.setVisibility(View.GONE);
				}
				switch (itemsType){
				case TYPE_FOLDER:
					mTextView.setText(folderInfo.name);
					mTextViewNr.setText(folderInfo.count + "");
					mImageView.setTag(folderInfo.thPath);
					if(folderInfo.thPath == null ){
						mImageView.setImageResource(resId);
					} else {
						mediaLoader.DisplayImage(folderInfo.id +"", folderInfo.thPath, mImageView, folderInfo.thPath, contRes, context.getResources());
					}
					break;
				case TYPE_FILE:
					mTextView.setText(folderInfo.name);
					mImageView.setTag(folderInfo.path);
					if(folderInfo.path == null){
						mImageView.setImageResource(resId);
					} else {
						mediaLoader.DisplayImage(folderInfo.id +"", folderInfo.path, mImageView, folderInfo.path, contRes, context.getResources());
					}
					break;
				}
			}
		}
	}

	/**
	 * Runs one scan: album mode builds the folder maps and adds every tile at the end, while file
	 * mode streams the opened album's files into the grid as they are read.
	 */
	class LoadMedia extends AsyncTask<Void, String, Void> {
		private boolean sdcardAvailable;
		private String whereImage,whereVideo, ordImage, ordVideo;
		private String[] args;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the SD-card state and the selection for the current mode
			// are fixed before the background work starts.
			sdcardAvailable = Utils.getSDCardState();
			ordImage =  MediaStore.Images.Media.DATA;
			ordVideo =  MediaStore.Video.Media.DATA;
			if (itemsType == TYPE_FOLDER) {
				// In album mode the whole image and video tables are read unfiltered.
				whereImage = null;
				whereVideo = null;
				args = null;
			} else {
				// select all files from the database that lie directly in the chosen folder path
				whereImage = MediaStore.Images.Media.DATA + " LIKE ? AND " + MediaStore.Images.Media.DATA +" NOT LIKE ? ";
				whereVideo = MediaStore.Video.Media.DATA + " LIKE ? AND " + MediaStore.Video.Media.DATA +" NOT LIKE ? ";	
				/************************************************************************
				 * the following two lines send as parameter of the query a String[] containing:
				 * the first element: the path of the selected folder (e.g. Camera) plus '/%';
				 * the second element: the path of the selected folder plus '/%/%';
				 * an example: for the 'Camera' folder we will use the following paths:
				 * - "/mnt/sdcard/DCIM/Camera/%"
				 * - "/mnt/sdcard/DCIM/Camera/%/%"
				 **************************************************************************/
				args = new String[] {
						folderPath + "/%",
						folderPath + "/" + "%/%"
				};
			}
			if(itemsType == TYPE_FOLDER){
				mProgressDialog = ProgressDialog.show(MediaGallery.this, "", "Media scanning...", true);
			} else {
				// A file scan shows the progress dialog only for albums of more than 250 files.
				if(folderFileNumber.get(albumName) != null){
					if(folderFileNumber.get(albumName) > 250){
						mProgressDialog = ProgressDialog.show(MediaGallery.this, "", "Searching for photos & videos...", true);
					}
				}
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Images are queried before videos in both modes, which makes fileInfo list all images
			// first.
			if(sdcardAvailable){
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String[] projection = { MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA };
				Uri uri2 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				String[] projection2 = { MediaStore.Video.Media._ID,
						MediaStore.Video.Media.DATA };
				if(itemsType == TYPE_FOLDER){
					getMediaFolders(uri, projection, whereImage, args, ordImage, TYPE_IMAGE);
					getMediaFolders(uri2, projection2, whereVideo, args, ordVideo, TYPE_VIDEO);
				} else {
					getMediaFiles(uri, projection, whereImage, args, ordImage, TYPE_IMAGE);
					getMediaFiles(uri2, projection2, whereVideo, args, ordVideo, TYPE_VIDEO);
				}
			}
			// The send cache is cleared after each scan, even when no SD card is present.
			clearSendCache();
			return null;
		}
		@Override
		public
		void onProgressUpdate(String... value) {
			// value holds name, path, type and id, in the order getMediaFiles publishes them.
			if (!isCancelled()) {
				addFile(value[0],value[1],value[2], Integer.parseInt(value[3]));
			}
		}
		@Override
		protected void onPostExecute(Void result) {
			if(!Utils.imagesSDCardInfoLoaded){
				Utils.imagesSDCardInfoLoaded = true;
			}
			if(!Utils.videosSDCardInfoLoaded){
				Utils.videosSDCardInfoLoaded = true;
			}
			// mProgressDialog is null when no dialog was shown; the exception that causes is
			// caught and ignored.
			try{
				if(mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				mProgressDialog = null;
			}catch(Exception e){
			}
			if(sdcardAvailable){
				mGridView.setVisibility(View.VISIBLE);
				mLinearLayout.setVisibility(View.GONE);
				// Albums are added only at the end of an album scan that was not cancelled; file
				// rows have already arrived through onProgressUpdate.
				if((! isCancelled()) && (itemsType == TYPE_FOLDER)){
					addFolder(folderFileNumber, folderName, folderThPath, folderThumbnailId, folderType);
				}
			} else {
				mGridView.setVisibility(View.GONE);
				mLinearLayout.setVisibility(View.VISIBLE);
			}
		}
		/**
		 * Reads the selected rows in path order and, for each one, appends a FileInfo on the
		 * background thread and publishes the same values for the grid; it stops early once the
		 * task is cancelled.
		 */
		private void getMediaFiles(Uri uri, String[] projection, String where, String[] args, String ord, String fileType){
			String name, path, type;
			int id;
			type = fileType;
			ContentResolver cr = getContentResolver();
			Cursor mCursor = cr.query(uri, projection, where, args,
					ord + " ASC");
			if (mCursor == null) {
				return;
			} else {
				if (!mCursor.moveToFirst()) {
					mCursor.close();
					return;
				}
			}
			for(int i=0;i<mCursor.getCount();i++){
				if(isCancelled()){
					break;
				}
				mCursor.moveToPosition(i);
				path = mCursor.getString(mCursor.getColumnIndexOrThrow(ord));
				if(path.contains("/")){
					// The name is the text after the last "/", or the whole path when there is no
					// slash or it ends in one.
					if(path.lastIndexOf("/")+1 < path.length()){
						name = path.substring(path.lastIndexOf("/")+1);
					} else {
						name = path;
					}
				} else {
					name = path;
				}
				id = mCursor.getInt(0);
				fileInfo.add(new FileInfo(name, path, id, type));
				publishProgress(new String[] { name, path, type, id + "" });
			}
			mCursor.close();
		}
	}
}
