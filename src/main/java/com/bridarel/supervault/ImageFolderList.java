/*
 * Shows the vault's encrypted image folders as a grid and lets the user open, create, rename,
 * delete, sort and inspect them. onCreate reads the vault root from the database and makes sure at
 * least one folder exists. Each onResume builds a fresh adapter and starts LoadFolder, which reads
 * the password and publishes each folder's name, file count and path into both mFolderInfo and the
 * adapter. Those two must stay in step: create, rename, delete and both sorts update both. The
 * static getBitmap supplies folder icons from decrypted copies kept in the app cache, and relies
 * on the static vaultPath, cachePath and userPassword set by onCreate and LoadFolder.onPreExecute.
 * The close flag decides whether onStop broadcasts a logout, which finishes this activity through
 * its own receiver.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageFolderList extends Activity {
	
	/**
	 * Shared by every case of onCreateDialog; each case replaces it with a new Dialog, and that
	 * instance is what gets returned.
	 */
	private Dialog dialog;
	private GridView mGridView;
	public ImageFolderAdapter adapter;
	/**
	 * create is true only between onCreate and the first onResume. close, when still true at
	 * onStop, triggers the logout broadcast. backPressed picks the branch in gridCallbackNull.
	 * sortEnabled turns the sort menu item off while LoadFolder runs.
	 */
	private boolean create, close, backPressed, sortEnabled;
	/**
	 * Model behind the grid, in the same order as the adapter's entries; the sorts rebuild both
	 * from it, and onConfigurationChanged refills the adapter from it.
	 */
	public ArrayList<ImagesFolderInfo> mFolderInfo = new ArrayList<ImagesFolderInfo>(); 
	/**
	 * itemPath is the directory whose size and contents the properties dialog reports.
	 * propertiesForFolder is the folder name that the quick-action dialogs act on, or "Image" /
	 * "Picture" for the root.
	 */
	private String itemPath, propertiesForFolder;
	private TextView mTextView, mTV, existName, incorrectName;
	private ProgressBar mProgressBar;
    private Context ctx;
    private ImageView mSearchImage;
    private LoadFolder myAsync;
    private EditText mSearchEdit;
    private BroadcastReceiver br;
    /**
     * Static because the static getBitmap returns it as the fallback icon; it is decoded again on
     * every onResume.
     */
    private static Bitmap defaultFolderIcon;
    private int screenWidth;
    private DatabaseHelper mDbh;
	
	/**
	 * Result codes that createNewFolder's caller compares against the first element of its
	 * returned array in CreateFolder.onPostExecute; NOT_SAFE and NO_FILE are also set directly
	 * when key generation throws.
	 */
	private static final String SAFE = "com.bridarel.supervault.safe";
	private static final String NOT_SAFE = "com.bridarel.supervault.not_safe";
	private static final String FILE_EXIST = "com.bridarel.supervault.file_exist";
	private static final String NO_FILE = "com.bridarel.supervault.no_file";
	
	/**
	 * All four are appended to vaultPath. An image folder and its thumbnail folder share the
	 * folder name, so swapping IMAGE_FOLDERS_PATH for IMAGE_THUMBNAIL_FOLDERS_PATH maps one onto
	 * the other.
	 */
	private static final String CACHE_FOLDER_IMAGES_PATH = "/SuperVault/.cache/Image/";
	private static final String CACHE_FOLDER_PATH = "/SuperVault/.cache/.temp/FolderIcon";
	private static final String IMAGE_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Image/";
	private static final String IMAGE_FOLDERS_PATH = "/SuperVault/Image/";
    
	/**
	 * Static so that getBitmap and cacheIcon can reach them. vaultPath is set in onCreate,
	 * cachePath right after it, and userPassword only in LoadFolder.onPreExecute.
	 */
	private static String vaultPath;
	private static String cachePath;
	private static byte[] userPassword;
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; setImageQuickAction passes the
	 * literals 0 and 1, which equal DIALOG_CREATE_NEW_FOLDER and DIALOG_FOLDER_PROPERTIES.
	 */
	private static final int DIALOG_CREATE_NEW_FOLDER = 0;
    private static final int DIALOG_FOLDER_PROPERTIES = 1;
    private static final int DIALOG_RENAME_FOLDER = 2;
    private static final int DIALOG_DELETE_FOLDER = 3;
    private static final int DIALOG_SORT_BY = 4;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_layout_2);
        if (Build.VERSION.SDK_INT > 13) { // Block screenshots of the window
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
        
        IntentFilter iff = new IntentFilter();
		iff.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		
		// Any logout broadcast finishes this activity, including the one it sends itself from
		// onStop.
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(br, iff);
		
		close = true;
		
		mDbh = new DatabaseHelper(this);
		// The vault root is read once and the helper is closed at once, since nothing else here
		// uses the database.
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();
        
        ctx = getBaseContext();
        // Decrypted folder icons stay in the app's own cache, out of other apps' reach
        cachePath = ctx.getCacheDir() + CACHE_FOLDER_PATH;
        // Must run after vaultPath and ctx are set, because it builds paths from the first and
        // hands the second to key generation.
        try {
			createRandomFolder();
		} catch (NoSuchAlgorithmException e) {
			throw Utils.catchEx(e);
		}
        mSearchImage = (ImageView)findViewById(R.id.ic_search_in_folder_2);
	    mSearchEdit = (EditText)findViewById(R.id.search_in_folder_field_2);
	    
	    mSearchImage.setVisibility(View.GONE);
	    mSearchEdit.setVisibility(View.GONE);
	    
	    mTextView = (TextView)findViewById(R.id.gallery_no_images_text_2);
		mTextView.setVisibility(View.GONE);
		
		mTV = (TextView) findViewById(R.id.gallery_textview_2);
		mTV.setText("Pictures".toUpperCase());
		mTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title targets the root image folder, so a Properties choice in the
				// quick action reports on all folders together.
				itemPath = vaultPath + IMAGE_FOLDERS_PATH;
				setImageQuickAction(v);
			}
		});
		
		mGridView = (GridView) findViewById(R.id.grid_view_gallery_2);
		
		// When click on grid element will open the folder
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Cleared so that the onStop caused by the gallery covering this screen does not
				// broadcast a logout.
				close = false;
				String folderName = mGridView.getItemAtPosition(position).toString();
				// Keeps only the text after the last slash; for an item with no slash, lastIndexOf
				// gives -1, so the substring starts at 0 and the whole name is kept.
				folderName = folderName.substring(folderName.lastIndexOf("/") + 1);
				Intent intent = new Intent(ImageFolderList.this, ImageGallerySuperVault.class);
				intent.putExtra("folderName", folderName);
				startActivity(intent);
			}
		});
    
		// When long click on grid element will open QuickAction
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				String folderName = mGridView.getItemAtPosition(position).toString();
				folderName = folderName.substring(folderName.lastIndexOf("/") + 1);
				// Set here so that a later Properties choice reports on this folder alone.
				itemPath = vaultPath + IMAGE_FOLDERS_PATH + folderName;
				setFolderQuickAction(v, folderName);
				return true;
			}
		});
		
		create = true;
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		// Reset on every start, so that after returning from the gallery, leaving the app again
		// still logs out.
		close = true;
	}
    
    @Override
	protected void onStop() {
		super.onStop();
		// Reached with close still true when the user leaves by some route other than back or
		// opening a folder; the broadcast finishes every activity registered for the logout
		// action.
		if (close) {
			Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
	        sendBroadcast(broadcastIntent);
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume(); 
 
        defaultFolderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.pictures_icon2);
        
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT < 13) { // Below API level 13 only the deprecated getWidth() is available
        	screenWidth = display.getWidth();
        } else {
        	Point p = new Point();
        	display.getSize(p);
        	screenWidth = p.x;
        }
        // The column width used below is read back from Utils.thumbnailsWidth after this call.
        Utils.setThumbnailsDimension(screenWidth, ctx, 0);
        
	    // On later resumes, the old adapter's cells, data and image cache are released before it
	    // is replaced; on the first resume no adapter exists yet, so the create flag skips this.
	    if (!create){
	    	gridCallbackNull();
			adapter.clearData();
			adapter.imageFLL.clearCache();
			adapter.notifyDataSetChanged();
	    } else {
	    	create = false;
	    }
	    
		adapter = new ImageFolderAdapter(this);
		adapter.setResource(getResources());
		
		mGridView.setAdapter(adapter);
		mGridView.setColumnWidth(Utils.thumbnailsWidth);
		mGridView.invalidate();
		mGridView.setVisibility(View.VISIBLE);
	    
	    // Set true here and false in onPause, so image loading is allowed only while the screen is
	    // in front.
	    ImageFolderListLoader.photosLoad = true;
		mGridView.setVisibility(View.VISIBLE);
		
		sortEnabled = true;
		// Cleared because LoadFolder refills it from disk; without this, every resume would append
		// a second copy of each folder.
		mFolderInfo.clear();
		
		myAsync = new LoadFolder();
		myAsync.execute((Void[]) null);
    }
     
    @Override
	protected void onPause() {
		super.onPause();
		
		// Cancelling stops the loader's loop and its onProgressUpdate from adding folders to the
		// adapter being torn down below.
		myAsync.cancel(true);
		ImageFolderListLoader.photosLoad = false;
		gridCallbackNull();
		adapter.clearData();
	    adapter.notifyDataSetChanged();
		adapter.imageFLL.clearCache();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		System.gc();
		
		// Balances the registerReceiver in onCreate.
		unregisterReceiver(br);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Rebuilds the adapter at the new screen width and refills it from mFolderInfo instead of
	    // starting LoadFolder, so no rescan of the disk or icons from scratch is needed.
	    super.onConfigurationChanged(newConfig);
	    
	    Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT < 13) { // Below API level 13 only the deprecated getWidth() is available
        	screenWidth = display.getWidth();
        } else {
        	Point p = new Point();
        	display.getSize(p);
        	screenWidth = p.x;
        }
        Utils.setThumbnailsDimension(screenWidth, ctx, 0);
		
	    gridCallbackNull();
		adapter.clearData();
		
		adapter = new ImageFolderAdapter(this);
		adapter.setResource(getResources());
		mGridView.setAdapter(adapter);
		mGridView.setColumnWidth(Utils.thumbnailsWidth);
		mGridView.invalidate();
		mGridView.setVisibility(View.VISIBLE);
		addFoldersToAdapter();
		adapter.notifyDataSetChanged();
	}
	   
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    if (keyCode == KeyEvent.KEYCODE_BACK){ 
	    	// Clearing close keeps onStop from broadcasting a logout on back, while backPressed
	    	// tells gridCallbackNull which branch to take; the key is still passed on to super.
	    	close = false;
	        backPressed = true;
	        finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Hides the grid and drops the images held by each attached cell. It expects every cell to be
	 * a RelativeLayout whose first child is the ImageView; cells scrolled out of view are not
	 * children and are not touched.
	 */
	private void gridCallbackNull(){
		GridView grid = (GridView)findViewById(R.id.grid_view_gallery_2);
		if (grid != null){
			int count = grid.getChildCount();
			grid.setVisibility(View.INVISIBLE); 
			
			RelativeLayout rl = null;
			for (int i = 0; i < count; i++){
				if (grid != null){
					rl = (RelativeLayout)grid.getChildAt(i);
		    	}
				if (rl != null){	
					ImageView iv = (ImageView)rl.getChildAt(0);
					if (iv != null){
						// Both branches clear the image and background; the other branch also
						// detaches the callback of any drawable that is still set.
						if (backPressed){
							iv.setImageDrawable(null);
					    	iv.setBackgroundDrawable(null);
					    	iv.setImageBitmap(null);
						} else {
							iv.setImageDrawable(null);
					    	iv.setBackgroundDrawable(null);
					    	iv.setImageBitmap(null);
					    	if (iv.getDrawable() != null) {
						    	iv.getDrawable().setCallback(null);
						    }
						}
				    }
				}
			}
			System.gc();
		}
	}
	
	/**
	 * Inserts in mFolderInfo order, so a previous sort survives a rebuild of the adapter.
	 */
	private void addFoldersToAdapter(){
		for (int i = 0; i < mFolderInfo.size(); i++){
			adapter.insertFolder(mFolderInfo.get(i).getName(), mFolderInfo.get(i).getChNumber());
		}
	}
	
	/**
	 * When the image root is missing or empty, creates a "Default" folder with its directory key
	 * and a matching thumbnail folder. It returns false only when key generation throws
	 * IOException, and then the new folder is deleted again. A non-empty root returns true and
	 * changes nothing.
	 */
	private boolean createRandomFolder() throws NoSuchAlgorithmException {
		boolean createFolder = true;
		String folderPath = vaultPath;
		File folder, folderThumb;
		folderPath += IMAGE_FOLDERS_PATH;
		folder = new File(folderPath);
		
		File[] imageList = folder.listFiles();
		 
		// listFiles returns null when the directory does not exist or cannot be read, so a missing
		// root is treated like an empty one.
		if (imageList == null || imageList.length == 0) {
			folderPath += "Default";
			folder = new File(folderPath);
			folder.mkdirs();
			try {
				Utils.generateDirectoryKey(folderPath, ctx);
			} catch (IOException e) {
				createFolder = false;
				e.printStackTrace();
				// Delete the created folder, since we didn't
				// store a valid key that will encrypt the files inside
				folder.delete();
				return createFolder;
			}
			// Maps the new folder onto its thumbnail twin, e.g. "<vault>/SuperVault/Image/Default"
			// becomes "<vault>/SuperVault/Thumbnail/Image/Default".
			folderPath = folderPath.replace(IMAGE_FOLDERS_PATH, IMAGE_THUMBNAIL_FOLDERS_PATH);
			folderThumb = new File(folderPath);
			folderThumb.mkdirs();
		} 
		return createFolder;
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
		getMenuInflater().inflate(R.menu.image_folder_list_menu, menu);
		return true; 
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mFolderInfo != null && mFolderInfo.size() >= 2) { // If we have less than 2 folders not need to sort them.
			MenuItem mItem = menu.findItem(R.id.image_folder_list_menu_sort_by);
			mItem.setEnabled(true);
		} else {
			MenuItem mItem = menu.findItem(R.id.image_folder_list_menu_sort_by);
			mItem.setEnabled(false);
		}
		
		// Overrides the folder-count check while LoadFolder is still filling mFolderInfo.
		if (!sortEnabled)
			menu.findItem(R.id.image_folder_list_menu_sort_by).setEnabled(false);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.image_folder_list_menu_new_folder:
				showDialog(DIALOG_CREATE_NEW_FOLDER);
				break;
			case R.id.image_folder_list_menu_sort_by:
				showDialog(DIALOG_SORT_BY);
				break;
		    case R.id.image_folder_list_menu_properties:
		    	propertiesForFolder = "Image";
		    	// Drops the trailing slash to get "<vault>/SuperVault/Image"; the replace then
		    	// collapses a doubled slash, e.g. a vaultPath of "/mnt/sdcard/" gives
		    	// "/mnt/sdcard/SuperVault/Image".
		    	itemPath = vaultPath + IMAGE_FOLDERS_PATH.substring(0, IMAGE_FOLDERS_PATH.lastIndexOf("/"));
		    	itemPath = itemPath.replace("//", "/");
				showDialog(DIALOG_FOLDER_PROPERTIES);
				break;
		    default:
		    	result = super.onOptionsItemSelected(item);
		    	break;
		}
		return result;
	}
	
	/**
	 * Counts only ".dat" entries directly in the directory and builds the label shown under a
	 * folder; an unreadable or missing directory gives "0 files".
	 */
	private String getChNumber (String s){
	   	File filedir = new File(s);
	   	String[] children = filedir.list();
	   	int aux = 0;
	   	if (children != null){
	   		for (int i = 0; i < children.length; i++) {
		   		if (children[i].endsWith(".dat")) { // take only encrypted images
		   			aux ++;
		   		}
		   	}
	   	}
	   	String ch;
	   	if (aux == 1) {
	   		ch = "1 file";
	   	} else {
	   		ch = aux + " files";
	   	}
	   	return ch;
	}
	
	/**
	 * Picks a folder icon in two stages. First it looks for any entry of the folder whose name
	 * also exists in the icon cache; the first such entry in listing order wins, and its cached
	 * plain copy is decoded. Otherwise it decrypts up to three thumbnails until one decodes. It
	 * returns defaultFolderIcon for an empty or unlistable folder, or when nothing decodes.
	 */
	public static Bitmap getBitmap(String folderName) throws NoSuchAlgorithmException, IOException {
		Bitmap b = defaultFolderIcon;
		ArrayList<String> foldImgList = new ArrayList<String>();
		ArrayList<String> foldIconList = new ArrayList<String>();
		
		// Create a new File to read the items in the directory
		String path = vaultPath + IMAGE_FOLDERS_PATH + folderName;
		File folder = new File(path);
		File[] imageList = folder.listFiles();
		String[] imgList = folder.list();
		
		// Create a new File to read the items in the .cache directory
		String folderIconPath = cachePath;
		File folderIcon = new File(folderIconPath);
		// Created here so that cacheIcon can open its output file inside this directory.
		if (!folderIcon.exists()) {
			folderIcon.mkdirs();
		}
		String[] folderIc = folderIcon.list();
		
		// Now, if the FolderIcon store some icons we will add it in foldIconList
		if (folderIc != null && folderIc.length != 0) {
			Collections.addAll(foldIconList, folderIc);
		} else {
			// Placeholder so the list is never empty when the cache holds nothing yet.
			foldIconList.add("no_icons");
		}
		
		if (imgList != null) {
			Collections.addAll(foldImgList, imgList);
		}
		
		int index = 0;
		boolean exist = false;
		
		//First verify if the folder is empty
		if (imageList != null && imageList.length > 0) {
			
			String [] list = getImageList(path);
			
			// A name match means this image's thumbnail was decrypted before, because cacheIcon
			// saves the plain copy under the encrypted file's own name.
			for (int i = 0; i < foldImgList.size(); i++) {
				if (foldIconList.contains(foldImgList.get(i))){
					index = i;
					exist = true;
					break;
				} else {
					exist = false;
				}
			}
			if (exist){
				b = BitmapFactory.decodeFile(folderIconPath + "/" + foldImgList.get(index));
			} else {
				if (list != null && list.length > 0) { //we verify again if the folder is not empty and we check all the photos from that folder
					Bitmap cacheB = null;
					int n = 0;
					// Tries at most three files: if the first two thumbnails fail to decrypt, the
					// third is tried, and the loop also stops early when the folder has fewer .dat
					// files.
					while (cacheB == null && n < list.length && n < 3){ // we search for an image to add to FolderIcon as example
						String item = vaultPath + IMAGE_THUMBNAIL_FOLDERS_PATH + folderName +"/"+ list[n];
						// Puts "thumb_" in front of the file name, e.g.
						// ".../Thumbnail/Image/Trips/a.dat" becomes
						// ".../Thumbnail/Image/Trips/thumb_a.dat".
						item = item.substring(0, item.lastIndexOf("/")+1) + "thumb_" + item.substring(item.lastIndexOf("/") + 1);
						cacheB = cacheIcon(item, list[n], folderName);
						n++;
					}
					if (cacheB != null)
						b = cacheB;
				}
			}
		} 
		return b;
	}
	
	/**
	 * Returns the ".dat" names in the directory, an empty array when there are none, or null when
	 * the directory cannot be listed.
	 */
	private static String []getImageList(String path){
		ArrayList<String> items = new ArrayList<String>();
		String[] imgs = null;
		File filedir = new File(path);
	   	imgs = filedir.list();
	   	if (imgs != null) {
		   	for (int i = 0; i < imgs.length; i++) {
		   		if (imgs[i].endsWith(".dat")) { // take only encrypted images
		   			items.add(imgs[i]);
		   		}
		   	}
		   	imgs = new String[items.size()];
		   	for (int i = 0; i < items.size(); i++) {
		   		imgs[i] = items.get(i);
		   	}
		   	return imgs;
	   	}  else {
	   		return null;
	   	}
   	}
	
	/**
	 * Gets the folder's key from its name and the vault password, decrypts the thumbnail at path,
	 * decodes it, and writes the decrypted bytes to cachePath/name so later calls to getBitmap
	 * find them. It returns null on every failure, and when the password is empty it does nothing
	 * at all. userPassword must already be set by LoadFolder.onPreExecute.
	 */
	private static Bitmap cacheIcon(String path, String name, String folderName){
		Bitmap folderThumb = null;
		if (userPassword.length != 0) {
			byte[] key = null;
			try {
				key = Utils.getImageEncKey(folderName, userPassword);
			} catch (IOException e2) {
				e2.printStackTrace();
				return folderThumb;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return folderThumb;
			}
			// A missing or empty key means no decryption is tried.
			if (key == null || key.length == 0) {
				return folderThumb;
			}
			
			String cacheFolderName = cachePath + "/" + name;
			File fCache = new File(cacheFolderName); 
			
			byte[] dec;
			try {
				dec = EncryptFile.decryptVerification(key, path);
				
				if (dec == null){
					return folderThumb;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				return folderThumb;
			}
			
			folderThumb = BitmapFactory.decodeByteArray(dec, 0, dec.length);
			
			OutputStream out = null;
			try {
				out = new FileOutputStream(fCache);
				out.write(dec);
				out.flush();
				out.close();
				out = null;
			} catch (IOException e) {
				e.printStackTrace();
				Utils.closeQuietly(out);
				fCache.delete();
			}
	    }
		return folderThumb;  
	}
	
	/**
	 * These three helpers change only the adapter; their callers update mFolderInfo separately.
	 */
	public void addFolder(String folderName, String folderChNr) { 		
		adapter.insertFolder(folderName, folderChNr);
		adapter.notifyDataSetChanged();
	}
	
	private void removeFolder(String folderName) {
		adapter.removeFolder(folderName);
		adapter.notifyDataSetChanged();
	}
	
	private void renameFolder(String folderName, int folderIndex){
		adapter.renameFolder(folderName, folderIndex);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes only the first entry whose name matches exactly, case included.
	 */
	private void removeFolderFromList(String folderName) {
		for (int i = 0; i < mFolderInfo.size(); i++) {
			if (mFolderInfo.get(i).getName().equals(folderName)) {
				mFolderInfo.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Returns the position it changed, so the adapter entry at the same index can be renamed, or
	 * -1 when no entry has the old name.
	 */
	private int renameFolderInList(String oldFolderName, String newFolderName, Uri newFolderUri) {
		for (int i = 0; i < mFolderInfo.size(); i++) {
			if (mFolderInfo.get(i).getName().equals(oldFolderName)) {
				mFolderInfo.get(i).setName(newFolderName);
				mFolderInfo.get(i).setUri(newFolderUri);
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Matches without regard to case, unlike the two methods above.
	 */
	private ImagesFolderInfo getFolderInfo(String folderName){
		for (int i = 0; i < mFolderInfo.size(); i++) {
			if (mFolderInfo.get(i).getName().equalsIgnoreCase(folderName)) {
				return mFolderInfo.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Quick action for the title bar. The Properties choice reports on the itemPath the title's
	 * click handler set just before calling this.
	 */
	public void setImageQuickAction(View v) {
		ActionItem newAction = new ActionItem();
    	newAction.setTitle("New Folder");
    	newAction.setIcon(getResources().getDrawable(R.drawable.ic_add_folder));
    	ActionItem propertiesAction = new ActionItem();
    	propertiesAction.setTitle("Properties");
    	propertiesAction.setIcon(getResources().getDrawable(R.drawable.ic_properties_folder));
    	
    	final QuickAction mQuickAction = new QuickAction(v);
    	newAction.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			showDialog(0);
    			mQuickAction.dismiss();
    		}
    	});
    	
    	propertiesAction.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			propertiesForFolder = "Picture";
    			showDialog(1);
    			mQuickAction.dismiss();
    		}
    	});
		
    	mQuickAction.addActionItem(newAction);
    	mQuickAction.addActionItem(propertiesAction);
		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
	}
	
	public void setFolderQuickAction(View v, String folderName) {
		// Every action of this popup, and the rename, delete and properties dialogs it opens, read
		// the folder from this field.
		propertiesForFolder = folderName;
    	ActionItem openAction = new ActionItem();
    	openAction.setTitle("Open Folder");
    	openAction.setIcon(getResources().getDrawable(R.drawable.ic_open_folder));
    	ActionItem renameAction = new ActionItem();
    	renameAction.setTitle("Rename Folder");
    	renameAction.setIcon(getResources().getDrawable(R.drawable.ic_rename_folder));
    	ActionItem deleteFolderAction = new ActionItem();
    	deleteFolderAction.setTitle("Delete Folder");
    	deleteFolderAction.setIcon(getResources().getDrawable(R.drawable.ic_delete_folder));
    	ActionItem propertiesFolderAction = new ActionItem();
    	propertiesFolderAction.setTitle("Properties");
    	propertiesFolderAction.setIcon(getResources().getDrawable(R.drawable.ic_properties_folder));
    	
    	final QuickAction mQuickAction = new QuickAction(v);
    	openAction.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			mQuickAction.dismiss();
    			// Same reason as for the grid tap: opening a folder must not log out.
    			close = false;
    			Intent intent = new Intent(ImageFolderList.this, ImageGallerySuperVault.class);
    			intent.putExtra("folderName", propertiesForFolder);
    			startActivity(intent);
    		}
    	});
    	
    	renameAction.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			showDialog(DIALOG_RENAME_FOLDER);
    			mQuickAction.dismiss();
    		}
    	});
    	
    	deleteFolderAction.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			showDialog(DIALOG_DELETE_FOLDER);
    			mQuickAction.dismiss();
    		}
    	});
    	
    	propertiesFolderAction.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			showDialog(DIALOG_FOLDER_PROPERTIES);
    			mQuickAction.dismiss();
    		}
    	});
		
    	mQuickAction.addActionItem(openAction);
    	mQuickAction.addActionItem(renameAction);
    	mQuickAction.addActionItem(deleteFolderAction);
    	mQuickAction.addActionItem(propertiesFolderAction);
		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
	}
 	
	@Override
	protected Dialog onCreateDialog(int id){
	    switch(id) {
	    case DIALOG_CREATE_NEW_FOLDER:
	    	dialog = new Dialog(this);
	    	dialog.setTitle("Create New Folder");
	    	dialog.setContentView(R.layout.dialog_create_new_folder);
	    	Button btnCreateFolderOk = (Button) dialog.findViewById(R.id.button_create_new_folder);
			Button btnCreateFolderCancel = (Button) dialog.findViewById(R.id.button_cancel_create_new_folder);
			existName = (TextView) dialog.findViewById(R.id.folder_name_exist_message);
			incorrectName = (TextView) dialog.findViewById(R.id.incorrect_folder_name_message);
			final EditText folderNameField = (EditText) dialog.findViewById(R.id.create_new_folder_field);
			mProgressBar = (ProgressBar)dialog.findViewById(R.id.create_folder_progress_bar);
			
			existName.setVisibility(View.GONE);
			incorrectName.setVisibility(View.GONE);
			folderNameField.setText("");
			
	    	btnCreateFolderOk.setText("Create");
	    	btnCreateFolderOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Boolean correctName = Utils.validateName(folderNameField.getText().toString());
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(folderNameField.getWindowToken(), 0);
					if (correctName){
						// Reserved names are rejected here, before any folder or key is created.
						if (folderNameField.getText().toString().equalsIgnoreCase("Image")
								|| folderNameField.getText().toString().equalsIgnoreCase("Cancel")) {
							Toast.makeText(ImageFolderList.this, "\"Image\" and \"Cancel\" \n are reserved names", Toast.LENGTH_SHORT).show();
						} else {
			    			// Key generation runs in the background; the dialog stays open until
			    			// CreateFolder.onPostExecute decides whether to close it or show an
			    			// error.
			    			new CreateFolder().execute(folderNameField.getText().toString());
						}
					} else {
						// Only one of the two error messages is shown at a time.
						incorrectName.setVisibility(View.VISIBLE);
						if (existName.isShown()) {
							existName.setVisibility(View.GONE);
						}
					}
				}
			});
	    	btnCreateFolderCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					existName.setVisibility(View.GONE);
					incorrectName.setVisibility(View.GONE);
					folderNameField.setText("");
					removeDialog(DIALOG_CREATE_NEW_FOLDER);
				}
			});
	    break;
	    case DIALOG_FOLDER_PROPERTIES:
	    	dialog = new Dialog(this);
	    	// Only the "Image" set by the options menu gives the "PICTURES" title; any other
	    	// value, including "Picture" from the title quick action, is shown in upper case.
	    	if (propertiesForFolder.equalsIgnoreCase("Image")) {
	    		dialog.setTitle("Pictures".toUpperCase() + " folder Properties");
	    	} else {
	    		dialog.setTitle(propertiesForFolder.toUpperCase() + " folder Properties");
	    	}
	    	dialog.setContentView(R.layout.dialog_folder_properties_layout);
	    	
	    	// Not cancelable, so only the OK button closes it, and that button also removes the
	    	// cached dialog.
	    	dialog.setCancelable(false);
	    	Button btnFolderPropertiesOk = (Button) dialog.findViewById(R.id.button_folder_properties_ok);
	    	ImageView stripe = (ImageView) dialog.findViewById(R.id.folder_properties_dialog_stripe);
	    	TextView sizeLabel = (TextView) dialog.findViewById(R.id.folder_properties_size_label);
			TextView contentLabel = (TextView) dialog.findViewById(R.id.folder_properties_contains_label);
			LinearLayout load = (LinearLayout) dialog.findViewById(R.id.folder_properties_load_layout);
			
			String[] info = Utils.getFolderData(itemPath);
			
			// The first element is shown as the size and the second as the contents.
			sizeLabel.setText(info[0]);
			contentLabel.setText(info[1]);
			
			load.setVisibility(View.GONE);
			
			stripe.setVisibility(View.VISIBLE);
			sizeLabel.setVisibility(View.VISIBLE);
			contentLabel.setVisibility(View.VISIBLE);
			btnFolderPropertiesOk.setVisibility(View.VISIBLE);
			
			btnFolderPropertiesOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_FOLDER_PROPERTIES);
					dialog = new Dialog(ImageFolderList.this);
				}
			});
	    break;
	    case DIALOG_RENAME_FOLDER:
	    	dialog = new Dialog(this);
	    	dialog.setTitle("Rename Folder");
	    	// Reuses the create-folder layout and only relabels its button.
	    	dialog.setContentView(R.layout.dialog_create_new_folder);
	    	Button btnRenameOk = (Button) dialog.findViewById(R.id.button_create_new_folder);
			Button btnRenameCancel = (Button) dialog.findViewById(R.id.button_cancel_create_new_folder);
			final EditText folderRenameField = (EditText) dialog.findViewById(R.id.create_new_folder_field);
			final TextView existRename = (TextView) dialog.findViewById(R.id.folder_name_exist_message);
			final TextView incorrectRename = (TextView) dialog.findViewById(R.id.incorrect_folder_name_message);
			btnRenameOk.setText("Rename");
	    	btnRenameOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Boolean b = Utils.validateName(folderRenameField.getText().toString());
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(folderRenameField.getWindowToken(), 0);
					if (b) {
						if (folderRenameField.getText().toString().equalsIgnoreCase("Image")
								|| folderRenameField.getText().toString().equalsIgnoreCase("Cancel")) {
							Toast.makeText(ImageFolderList.this, "\"Image\" and \"Cancel\" \n are reserved names", Toast.LENGTH_SHORT).show();
							folderRenameField.setText("");
						} else {
							// False when a folder with the new name already exists or the move
							// fails; both cases show the "exists" message.
							boolean doRename = renameFolder(folderRenameField.getText().toString());
					    	if (doRename) { 
					    		existRename.setVisibility(View.GONE);
					    		incorrectRename.setVisibility(View.GONE);
					    		folderRenameField.setText("");
					    		removeDialog(DIALOG_RENAME_FOLDER);
					    	} else {
					    		existRename.setVisibility(View.VISIBLE);
					    		if (incorrectRename.isShown()) {
									incorrectRename.setVisibility(View.GONE);
								}
					    	}
						}
					} else {
						incorrectRename.setVisibility(View.VISIBLE);
						if (existRename.isShown()) {
							existRename.setVisibility(View.GONE);
						}
					}
					
				}
			});
	    	btnRenameCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					existRename.setVisibility(View.GONE);
					incorrectRename.setVisibility(View.GONE);
					folderRenameField.setText("");
					removeDialog(DIALOG_RENAME_FOLDER);
				}
			});
	    break;
	    case DIALOG_DELETE_FOLDER:
	    	dialog = new Dialog(this);
	    	dialog.setTitle("Delete Folder");
	    	dialog.setContentView(R.layout.dialog_delete_folder);
	    	Button btnDeleteFolderYes = (Button) dialog.findViewById(R.id.button_delete_folder);
	    	Button btnDeleteFolderNo = (Button) dialog.findViewById(R.id.button_no_delete_folder);
	    	
	    	btnDeleteFolderYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (deleteFolder(propertiesForFolder)) {
						Toast.makeText(ImageFolderList.this, "Folder was deleted", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ImageFolderList.this, "Folder could not be deleted", Toast.LENGTH_SHORT).show();
					}
					removeDialog(DIALOG_DELETE_FOLDER);
				}
			});
	    	btnDeleteFolderNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_DELETE_FOLDER);
				}
			});
	    break;
	    case DIALOG_SORT_BY:
	    	dialog = new Dialog(this);
	    	dialog.setTitle("Sort by");
	    	
	    	dialog.setCancelable(true);
	    	
	    	dialog.setContentView(R.layout.dialog_sort_by);
	    	
	    	Button btnSortFolderOk = (Button) dialog.findViewById(R.id.button_sort_folders);
	    	Button btnSortFolderCancel = (Button) dialog.findViewById(R.id.button_cancel_sort_folders);
	    	
	    	final RadioButton radio_name = (RadioButton)dialog.findViewById(R.id.radio_name);
			final RadioButton radio_ascending = (RadioButton)dialog.findViewById(R.id.radio_ascending);
			final RadioButton radio_date = (RadioButton)dialog.findViewById(R.id.radio_date);
			// The date option is hidden, so an unchecked name button means a sort by size.
			radio_date.setVisibility(View.GONE);
			
			btnSortFolderOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (radio_name.isChecked()) {
						if (radio_ascending.isChecked()) {
							sortAscDescByName("ASC");
						} else {
							sortAscDescByName("DESC");
						}
					} else {
						if (radio_ascending.isChecked()) {
							Toast.makeText(ImageFolderList.this, "Sorting folder ascending by size", Toast.LENGTH_SHORT).show();
							sortAscDescBySize("ASC");
						} else {
							Toast.makeText(ImageFolderList.this, "Sorting folder descending by size", Toast.LENGTH_SHORT).show();
							sortAscDescBySize("DESC");
						}
					}
					removeDialog(DIALOG_SORT_BY);
				}
			});
			btnSortFolderCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_SORT_BY);
				}
			});
	    break;
	    }
	    return dialog;
	}
	
	/**
	 * Hands both the image path and its thumbnail twin to key generation. The string it returns
	 * becomes result[0], the status code checked in CreateFolder.onPostExecute; result[1] is the
	 * name and result[2] the image path, used for the Uri.
	 */
	private String[] createNewFolder(String folderName) throws NoSuchAlgorithmException, IOException {
		String path = vaultPath + IMAGE_THUMBNAIL_FOLDERS_PATH + folderName;
		String originalPath = vaultPath + IMAGE_FOLDERS_PATH + folderName;
		
		String folder = Utils.generateDirectoryKeyFile(originalPath, path, ctx, 0);
		
		String[] result = new String[3];
		result[0] = folder;
		result[1] = folderName;
		result[2] = originalPath;
		return result;
	}
	
	/**
	 * Deletes the files of the image folder first and stops at the first one that cannot be
	 * deleted; files removed before that stay removed. Only when the emptied folder itself is
	 * deleted are the thumbnail and cache folders cleared, without checking results, and the entry
	 * removed from the adapter and from mFolderInfo. The result is true only in that case.
	 */
	private boolean deleteFolder(String fName) {
		boolean dirDeleted = false;
		
	    String path = vaultPath + IMAGE_THUMBNAIL_FOLDERS_PATH + fName;
	    String pathCache = vaultPath + CACHE_FOLDER_IMAGES_PATH + fName;
	    String originalPath = vaultPath + IMAGE_FOLDERS_PATH + fName;
	    
	    File dir = new File(originalPath);
	    File thDir = new File(path);
	    File cacheDir = new File(pathCache);
	    
	    String[] children = dir.list();
	    if (children != null) {
			for (int i = 0; i < children.length; i++) {
				boolean success = new File(dir, children[i]).delete();
				if (!success) {
					return dirDeleted;
				}
			}
	    }
	    // File.delete removes only an empty directory, so a subfolder left inside makes this fail
	    // and the method return false.
	    if (dir.delete()) {
	    	String[] children2 = thDir.list();
	    	if (children2 != null) {
		    	for (int i = 0; i < children2.length; i++){
	   	    		new File(thDir, children2[i]).delete();
	   	    	}
	    	}
	    	thDir.delete();
	    	String[] children3 = cacheDir.list();
	    	if (children3 != null) {
		    	for (int i = 0; i < children3.length; i++){
		    		new File(cacheDir, children3[i]).delete();
		    	}
	    	}
	    	cacheDir.delete();
	    	removeFolder(fName); // remove folder from GridView
	    	removeFolderFromList(fName); // remove folder from mFolderInfo
	    	
	    	dirDeleted = true;
	    } 
	    return dirDeleted;
	}  
	
	/**
	 * Moves the image folder named by propertiesForFolder to the new name, then its thumbnail
	 * folder; the thumbnail move's result is ignored. An existing target name makes it refuse, and
	 * on success mFolderInfo is updated first so that its index can be used to rename the adapter
	 * entry.
	 */
	private boolean renameFolder(String newFolderName) {
		boolean dirRenamed = false;
		String path =  vaultPath + IMAGE_THUMBNAIL_FOLDERS_PATH + newFolderName;
		String pathNew =  vaultPath + IMAGE_FOLDERS_PATH + newFolderName;
	    String pathOld = vaultPath + IMAGE_THUMBNAIL_FOLDERS_PATH + propertiesForFolder;
	    String pathOldNew = vaultPath + IMAGE_FOLDERS_PATH + propertiesForFolder;
	    File dir = new File(pathNew);
	    File thDir = new File(path);
	    File dirOld = new File(pathOldNew);
	    File thDirOld = new File(pathOld);
	    
	    if (!dir.exists()) { 
		    if (dirOld.renameTo(dir)) {
		    	thDirOld.renameTo(thDir);
		    	int index = renameFolderInList(propertiesForFolder, newFolderName, Uri.parse(pathNew));
		    	if (index > -1) {
		    		renameFolder(newFolderName, index); // This will rename the folder only in GridView
		    	}
		    	dirRenamed = true;
		    }
	    } 
	    return dirRenamed;
	}
	
	/**
	 * Sorts lower-cased copies of the names, then maps each back to its entry through the matching
	 * copy, so the order ignores case: "beta", "Alpha" sort to "alpha", "beta", giving entries 1
	 * then 0, i.e. "Alpha", "beta".
	 */
	private void sortAscDescByName(String sortMode) {
		    ArrayList<String> tempSortName = new ArrayList<String>();
		    ArrayList<String> temp = new ArrayList<String>();		             
		    ArrayList<Uri> sortUri = new ArrayList<Uri>();
		    ArrayList<String> sortName = new ArrayList<String>();
		    ArrayList<String> sortChNr = new ArrayList<String>();
		    
		    for(int i = 0; i < mFolderInfo.size(); i++){
		        tempSortName.add(mFolderInfo.get(i).getName().toLowerCase());
		    	temp.add(mFolderInfo.get(i).getName().toLowerCase());	    	
		    }
			Collections.sort(tempSortName);
			
			if (sortMode.equalsIgnoreCase("DESC")) {
				Collections.reverse(tempSortName);
			}
			
			for (int i = 0; i < tempSortName.size(); i++) {
				int index = temp.indexOf(tempSortName.get(i));
				if (index < mFolderInfo.size()){
					ImagesFolderInfo item = mFolderInfo.get(index);
					// Blanking the used slot lets two names that lower-case alike map to different
					// entries: for "Trip" and "trip", the first lookup finds 0, and after the
					// blank the second finds 1.
					temp.set(index, null);
					sortName.add(item.getName());
					sortChNr.add(item.getChNumber());
					sortUri.add(item.getUri());
				}
			}
			mFolderInfo.clear();
			for (int i = 0; i < sortName.size(); i++){
				mFolderInfo.add(new ImagesFolderInfo(sortName.get(i), sortChNr.get(i), sortUri.get(i)));
			}
			// The adapter receives parallel name and count lists in the new order.
			adapter.setData(sortName, sortChNr);
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * Orders folders by the total bytes of their direct children. It collects the distinct sizes,
	 * sorts them and reverses them for DESC, then for each size adds every folder with that size.
	 * Ties are placed by case-sensitive name order whatever the mode, e.g. sizes A=0, B=0, C=500
	 * in DESC give C, A, B.
	 */
	private void sortAscDescBySize(String sortMode) {
		ArrayList<Uri> sortUri = new ArrayList<Uri>();
		ArrayList<String> sortName = new ArrayList<String>();
	    ArrayList<String> sortChNr = new ArrayList<String>();
		ArrayList<String> tempName = new ArrayList<String>();
		ArrayList<Long> tempFoldSize = new ArrayList<Long>();
		HashMap<String, String> foldSize = new HashMap<String, String>();
		
		// As first step we search for each item the size
		for (int i = 0; i < mFolderInfo.size(); i++) {
			String path =  vaultPath;
			path += IMAGE_FOLDERS_PATH + mFolderInfo.get(i).getName();
			File dir = new File(path);
			long dirSize = 0;
			String[] children = dir.list();
			if (children != null && children.length > 0) {
		   		for (int j = 0; j < children.length; j++) {
		   			// Only direct children are summed; for a subdirectory, File.length does not
		   			// give its contents' total.
		   			dirSize += new File(dir, children[j]).length(); // add up the size of all elements in this folder
		   		}
			}
			// Stored as text and matched later against the Long's toString, which yields the same
			// decimal digits.
			foldSize.put(mFolderInfo.get(i).getName(), dirSize + "");
			// Each size is kept once; a size shared by two folders listed twice would add both
			// folders twice.
			if (!tempFoldSize.contains(dirSize)) { // store only the different file sizes
				tempFoldSize.add(dirSize);
			}
		}
		// Second step we arrange in ascending order the sizes
		Collections.sort(tempFoldSize);
		
		// Third step if we want in descending order, we reverse the collection
		if (sortMode.equalsIgnoreCase("DESC")) {
			Collections.reverse(tempFoldSize);
		}
		
		// Fourth step we make an ascending collection of names which will match the collection tempFoldSize
		for (int i = 0; i < tempFoldSize.size(); i++) {
			tempName.clear();
			for (Map.Entry<String,String> fold : foldSize.entrySet()) {
				if (tempFoldSize.get(i).toString().equals(fold.getValue())) { 
					tempName.add(fold.getKey());
				}
			}
			// When the size of two folders is the same,
			// will be sorted by name and not stay as default ascending
			if (tempName.size() > 1) {
				Collections.sort(tempName);
			}
			// Next step, insert in the new collections the elements from old mFolderInfo
			for (int j = 0; j < tempName.size(); j++) {
				ImagesFolderInfo item = getFolderInfo(tempName.get(j));
				if (item != null) {
					sortName.add(item.getName());
					sortChNr.add(item.getChNumber());
					sortUri.add(item.getUri());
				}
			}
		}
		// Fifth step, now we clear old data from mFolderInfo,
		// and fill it with the our new sorted collections
		mFolderInfo.clear();
		for (int i = 0; i < sortName.size(); i++){
			mFolderInfo.add(new ImagesFolderInfo(sortName.get(i), sortChNr.get(i), sortUri.get(i)));
		}
		// Finally we set the data to GridView
		adapter.setData(sortName, sortChNr);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * One folder as shown in the grid: its name, its "N files" label and a Uri built from its
	 * image-folder path.
	 */
	private class ImagesFolderInfo{
		private String name;
		private String chNumber;
		private Uri uri;
		
		public ImagesFolderInfo(String name, String chNumber, Uri path) {
			super();
			this.name = name;
			this.chNumber = chNumber;
			this.uri = path;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getChNumber() {
			return chNumber;
		}
		
		public Uri getUri(){
			return uri;
		}
		
		public void setUri(Uri uri){
			this.uri = uri;
		}
	}
		
	/**
	 * Creates a folder and its key off the UI thread. doInBackground turns exceptions into status
	 * codes, and onPostExecute either closes the dialog and adds the folder with "0 files" to the
	 * adapter and mFolderInfo, or shows the matching error.
	 */
	private class CreateFolder extends AsyncTask<String, Void, String[]>{

		@Override
		protected void onPreExecute() {
			// This progress bar belongs to the create dialog and is set in onCreateDialog, so the
			// task must run only while that dialog exists.
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String[] doInBackground(String... params) {
			// Allocated up front so the catch blocks can store a code in the first element; the
			// other two stay null, and they are read only on SAFE.
			String[] res = new String[3];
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
			mProgressBar.setVisibility(View.GONE);
			if (result[0].equals(SAFE)){
				existName.setVisibility(View.GONE);
				incorrectName.setVisibility(View.GONE);
				removeDialog(DIALOG_CREATE_NEW_FOLDER);
				addFolder(result[1], "0 files");
				mFolderInfo.add(new ImagesFolderInfo(result[1], "0 files", Uri.parse(result[2])));
			} else if (result[0].equals(FILE_EXIST)){
				existName.setText(R.string.folder_name_exist);
				existName.setVisibility(View.VISIBLE);
				if (incorrectName.isShown()) {
					incorrectName.setVisibility(View.GONE);
				}
			} else if (result[0].equals(NOT_SAFE)){
				existName.setText(R.string.create_folder_not_safe);
				existName.setVisibility(View.VISIBLE);
				if (incorrectName.isShown()) {
					incorrectName.setVisibility(View.GONE);
				}
			} else {
				existName.setText(R.string.io_exception);
				existName.setVisibility(View.VISIBLE);
				if (incorrectName.isShown()) {
					incorrectName.setVisibility(View.GONE);
				}
			}
		} 
	}

	/**
	 * onPreExecute reads the vault password on the UI thread; an IOException there marks storage
	 * as missing, so doInBackground returns null at once and onPostExecute shows the no-data
	 * message. Otherwise the folders are listed, each published with its name, count and path, or
	 * a Default folder is created when there are none.
	 */
	private class LoadFolder extends AsyncTask<Void, String, Boolean>{
		
		boolean SDCard;
		
		@Override
		protected void onPreExecute() {
			SDCard = true;
			sortEnabled = false;
			try {
				userPassword = Utils.getVaultPassword(ImageFolderList.this);
			} catch (NoSuchAlgorithmException e1) {
				throw Utils.catchEx(e1);
			} catch (IOException e) {
				SDCard = false;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = null;
			if (!SDCard)
				return b;
			String path =  vaultPath;
			path +=  IMAGE_FOLDERS_PATH;
			File folders = new File(path);
			
			File[] folderList = folders.listFiles();
			
			if (folderList != null && folderList.length > 0){
				String[] strFolderList = new String[folderList.length];
				for (int i = 0; i < strFolderList.length; i++) {
					strFolderList[i] = folderList[i].getAbsolutePath();
				}
				
				// Collator gives a locale-aware order; since every path shares the same prefix,
				// folders end up ordered by name.
				Arrays.sort(strFolderList,Collator.getInstance());
				
				for (int i = 0; i < strFolderList.length; i++) {
					// Checked for each folder, so cancelling in onPause also stops the remaining
					// directory scans from being published.
					if (!this.isCancelled()){
						String item = strFolderList[i];
						String name = item.substring(item.lastIndexOf("/") + 1);
						String chNr = getChNumber(item);
						publishProgress(name, chNr, item);
					}
				}
			} else {
				try {
					if (createRandomFolder()) {
						// Published by hand because the new Default folder was not in the listing
						// taken above.
						publishProgress("Default", "0 files", path + "Default");
					}
				} catch (NoSuchAlgorithmException e) {
					throw Utils.catchEx(e);
				}
			}
			b = true;
			return b;
		}
		
		@Override
		public void onProgressUpdate(String...values){
			// A value published just before cancellation is dropped here, so nothing is added to
			// the adapter torn down in onPause.
			if (!this.isCancelled()){
				mFolderInfo.add(new ImagesFolderInfo(values[0], values[1], Uri.parse(values[2])));
				addFolder(values[0], values[1]);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (!SDCard) {
				Toast.makeText(ImageFolderList.this, R.string.sdcard_missing, Toast.LENGTH_LONG).show();
				mTextView.setText("No data found. Your SD Card may be removed or mounted to a PC.");
				mTextView.setVisibility(View.VISIBLE); 
			} else {
				// The sort menu is turned back on only when loading succeeded.
				sortEnabled = true;
				mTextView.setVisibility(View.GONE);
			}
		}
	}
}
