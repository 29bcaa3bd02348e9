/*
 * Shows the encrypted images of one vault folder in a grid and lets the user view, search, sort,
 * select, delete, move, unvault and share them. LoadFileImages lists each .dat file that has a
 * matching .vinfo file into mImageInfoList, mBackupImageInfoList and the adapter. The static
 * getBitmap decrypts thumbnails with the folder key and caches them. Taps, long presses and select
 * mode fill selectedImagesInfo: deletion works on it in place, while move and unvault hand it to a
 * background service whose broadcasts drive refreshData. The close and dontClearLists flags decide
 * whether stopping logs out and whether lists are cleared and reloaded.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

public class ImageGallerySuperVault extends Activity {
	
	/**
	 * Preferences file holding the image-view counter and the threshold at which the rate dialog
	 * appears. onCreate reads it, and onStop, the logout receiver and both rate-dialog buttons
	 * write it.
	 */
	public static final String PREF_RATE_US = "com.bridarel.supervault.RateUsPreferences"; 
	
	/**
	 * Fallback unvault target when the "unhideImageFolder" preference is absent; read by
	 * getDefaultUnvaultFolder and getImageUnvaultFolderPath.
	 */
	private final static String DEFAULT_UNHIDE_IMAGE = "/mnt/sdcard/DCIM/Camera";
	/**
	 * Relative path, joined under the app cache directory, where getBitmap keeps decrypted
	 * thumbnails and where deletion and refresh remove them again.
	 */
	private final static String CACHE_FOLDER_PATH = "/SuperVault/.cache/.temp/Image/";
	/**
	 * Value FileManager returns as "setUnhideFolder" when no folder was picked; onActivityResult
	 * then only drops a non-select-mode selection instead of unvaulting.
	 */
	private final static String NO_SET_FOLDER = "no_set_unhide_folder_remain_default";
	private final static String CACHE_SEND_FOLDER_PATH = "/SuperVault/.cache/.send/";
	private final static String IMAGE_FOLDERS_PATH = "/SuperVault/Image/";
	private final static String IMAGE_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Image/";
	private final static String UNVAULT_PREFS = "com.bridarel.supervault.UnvaultPreferences";
	/**
	 * Marks an unvault in three places: the action field, the first MoveSelectedImages parameter
	 * and the "intent_operation" extra the service broadcasts back to brMove.
	 */
	private final static String UNVAULT_TAG = "com.bridarel.supervault.unvault_file";
	/**
	 * Sent as the target folder when the user picks the original path, so the service receives
	 * this marker instead of a directory.
	 */
	private final static String ORIGINAL_TAG = "com.bridarel.original.tag";
	private static final String PREF_FILE_NAME = "com.bridarel.Preferences";
	private final static String PREF_IMG_GALLERY = "com.bridarel.supervault.ShowImageTitlePreference";
	private final static String KEY_SHOWTITLE = "super_vault.image_gallery.show_title";
	/**
	 * Status strings CreateFolder compares: SAFE and FILE_EXIST are matched against the result of
	 * Utils.generateDirectoryKeyFile, while NOT_SAFE and NO_FILE are set locally when that call
	 * throws.
	 */
	private final static String SAFE = "com.bridarel.supervault.safe";
	private final static String FILE_EXIST = "com.bridarel.supervault.file_exist";
	private final static String NOT_SAFE = "com.bridarel.supervault.not_safe";
	private static final String NO_FILE = "com.bridarel.supervault.no_file";
	/**
	 * Action brMove is registered for; both the finish message and the progress updates of the
	 * move/unvault service arrive under it.
	 */
	private final static String INTENT_ACTION = "com.bridarel.supervault.MOVE_FILE_SERVICE";
	/**
	 * Default number of image views before the rate dialog; it is restored whenever the user
	 * answers that dialog.
	 */
	private final static int IMAGE_VIEW_STANDARD = 20;	
	/**
	 * Dialog ids for showDialog and removeDialog; onCreateDialog switches on the same values,
	 * written there as the literals 0 to 6.
	 */
	private final static int DIALOG_DELETE_FILE = 0;
	private final static int DIALOG_MOVE_TO = 1;
	private final static int DIALOG_CREATE_NEW_FOLDER = 2;
	private final static int DIALOG_SORT_BY = 3;
	private final static int DIALOG_UNVAULT_PATH = 4;
	private final static int DIALOG_RATE_US = 5;
	private final static int DIALOG_SERVICE_IS_RUNNING = 6;
	private final static int DIALOG_NO_INTERNET_CONNECTION = 7;
	/**
	 * Byte counts used by CopyImage: the first STRING_SIZE_DECRYPT bytes of the copy are
	 * decrypted, and the saved last 16 bytes are written back at offset STRING_SIZE_ENCRYPT.
	 */
	private final static int STRING_SIZE_DECRYPT = 1216;
	private final static int STRING_SIZE_ENCRYPT = 1200;
	/**
	 * Folder key set by LoadFileImages from the password and folder name. It is static so the
	 * static getBitmap can read it, and it is also passed to the service and used by CopyImage.
	 */
	private static byte[] key;
	private GridView mGridView;
	private ProgressBar mProgressBar;
	/**
	 * False while LoadFileImages runs, so onPrepareOptionsMenu disables sorting of a half-loaded
	 * list.
	 */
	private boolean sortEnabled;
	private GalleryAdapter galleryAdapter;
	/**
	 * Images in displayed order, possibly sorted or filtered by a search. Grid positions index
	 * into this list, so the adapter must be replaced whenever it is reordered.
	 */
	public ArrayList<ImageFileInfo> mImageInfoList = new ArrayList<ImageFileInfo>();
	/**
	 * Full unfiltered result of the last load. searchToken searches it, back from a search
	 * restores from it, and deletion and moves remove entries from it as well as from
	 * mImageInfoList.
	 */
	public ArrayList<ImageFileInfo> mBackupImageInfoList = new ArrayList<ImageFileInfo>();
	/**
	 * Matches of the last search, reused by onStart to rebuild the display after returning from
	 * another screen.
	 */
	public ArrayList<ImageFileInfo> mSearchResultImageInfoList = new ArrayList<ImageFileInfo>();
	private ArrayAdapter<String> myAdapter;
	private LoadFileImages myAsync;
	private MoveSelectedImages moveAsync;
	public ListView mList;
	public TextView mNoImages;
	public LinearLayout mButtonDelete;
	public LinearLayout mButtonMove;
	public LinearLayout mButtonUnvault;
	public TextView mTitle;
	/**
	 * When true, the next onStop broadcasts logout. It is set false before each startActivity to
	 * one of the app's own screens or to settings, and set true again in onResume.
	 */
	private boolean close;
	/**
	 * Folder directory: vaultPath, then IMAGE_FOLDERS_PATH, the folder name and a trailing slash.
	 * LoadFileImages lists this directory.
	 */
	private String path;
	public ArrayList<String> mImageList = new ArrayList<String>();
	private BroadcastReceiver br;
	/**
	 * Either UNVAULT_TAG or "move"; it must be set before MoveSelectedImages runs, because
	 * onPreExecute picks the progress message from it.
	 */
	private String action;
	/**
	 * Unvault choice from dialog 4: "original", "default", "sdcard" or "choose";
	 * unvaultFilesSettings maps it to a target folder.
	 */
	private String option;
	private CharSequence[] unvaultOptions;
	private String choosedFolder;
	private static String vaultPath;
	private int screenWidth;
	private String currentFolderName;
	private Dialog dialog;
	private boolean selectMode;
	/**
	 * Search state machine: "no_search"; "active", where the field is open and no results are
	 * shown; "search", where results are shown; and "active_search", where the field is open over
	 * results. onKeyDown and the search icon move between these states.
	 */
	private static String searchState;
	/**
	 * Selection keyed by image file URI, with the thumbnail URI as value. The value lets
	 * refreshData remove the adapter entry, and the whole map is sent to the service as
	 * "selected_images".
	 */
	public HashMap<Uri, Uri> selectedImagesInfo = new HashMap<Uri, Uri>();
	private boolean viewImage;
	private EditText mSearchEdit;
	private LinearLayout mSelectModeControls;
	private ImageView mSearchImage;
	/**
	 * Last search text, reused in titles and in the empty-result message shown by refreshData and
	 * refreshDataUnvault.
	 */
	private String token;
	private ArrayList<Uri> movedImages = new ArrayList<Uri>();
	private BroadcastReceiver brMove;
	/**
	 * Backs myAdapter in the move dialog: each other folder as "Name(n)", sorted, and then "Create
	 * New Folder" as the last item.
	 */
	public ArrayList<String> folderList = new ArrayList<String>();
	private ProgressBar mProgressBarCreateFolder;
	private TextView existName;
	private TextView incorrectName;
	private ProgressDialog dialogProgress;
	private ArrayList<ListItem> mAppsList = new ArrayList<ImageGallerySuperVault.ListItem>();
	/**
	 * Path of the decrypted copy made for sharing. It is deleted when the chooser is cancelled, or
	 * after a share at the next CopyImage or in onDestroy.
	 */
	private String fileToSend;
	private CopyImage copyAsync;
	/**
	 * True once the copy was handed to a share target, so the copy is deleted later instead of
	 * immediately.
	 */
	private boolean shareImage;
	/**
	 * Base context kept static for getBitmap's cache path and broadcast, and for toasts and
	 * media-scan broadcasts.
	 */
	private static Context ctx;
	/**
	 * Set when LoadFileImages finishes; until then onPrepareOptionsMenu disables Select All.
	 */
	private boolean loadFileTerminated;
	/**
	 * Grid item string of the long-pressed image; the quick-action listeners resolve it to an
	 * image URI later.
	 */
	private String imageName;
	private DatabaseHelper mDbh;
	private String imageToShare;
	/**
	 * Vault password bytes from Utils.getVaultPassword. They are used to derive key and are sent
	 * to the move service.
	 */
	private byte[] userPassword;
	private boolean showImageTitle;
	/**
	 * Lets getBitmap send at most one thumbnail-error broadcast per resume.
	 */
	private static boolean first;
	/**
	 * getBitmap returns null while this is false. It is cleared in onPause and when a move or
	 * unvault starts.
	 */
	private static boolean loadThumbnails;
	/**
	 * Once back has been pressed, gridCallbackNull clears every image, even in the search state.
	 */
	private boolean backPressed;
	/**
	 * True when leaving for ViewImage during a search, or for FileManager. onStart, onPause and
	 * onStop then keep the lists, and onResume skips reloading and resets the flag.
	 */
	private boolean dontClearLists;
	public static boolean reset;
	/**
	 * Returned for thumbnails that are missing or cannot be decrypted; decoded again on each
	 * onResume.
	 */
	private static Bitmap defaultImageThumbnail;
	/**
	 * Last counts from the service's progress broadcasts, kept so that "Show progress" in dialog 6
	 * can rebuild a dialog at the current position.
	 */
	private int progress;
	private int progressSize;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: receivers, counters, the vault path and the views are set up before
		// the listeners that use them. The first list load does not start until onResume.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_layout);
		
		// Prevent screenshots of the gallery
		if (Build.VERSION.SDK_INT > 13) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		intentFilter.addAction("com.bridarel.supervault.ACTION_TOAST");
		// The logout action saves the rate counters and finishes this screen. The other action
		// comes from getBitmap when a thumbnail cannot be read.
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						"com.bridarel.supervault.ACTION_LOGOUT")) {
					SharedPreferences settings = getSharedPreferences(
							PREF_RATE_US, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("count_image_view", Utils.image_view_counter);
					editor.putInt("standard_image_view", Utils.image_view_standard);
					editor.commit();
					finish();
				} else {
					Toast.makeText(ImageGallerySuperVault.this, 
							R.string.thumbnail_not_found, Toast.LENGTH_LONG).show();
				}
			}
		};
		// Unregistered only in onDestroy, so it still receives while the activity is stopped; that
		// includes the logout broadcast this activity sends from its own onStop.
		registerReceiver(br, intentFilter);
		SharedPreferences settings = getSharedPreferences(PREF_RATE_US, Context.MODE_PRIVATE);
		// Restored before onStart compares the counter with the threshold.
		Utils.image_view_counter = settings.getInt("count_image_view", 0);
		Utils.image_view_standard = settings.getInt("standard_image_view", IMAGE_VIEW_STANDARD);
		mDbh = new DatabaseHelper(this);
		// Every vault path in this class is built from this database value.
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();
		ctx = getBaseContext();
		close = true;
		dontClearLists = false;
		shareImage = false;
		searchState = "no_search";
		// Get window dimension
		Display display = getWindowManager().getDefaultDisplay();

		if (Build.VERSION.SDK_INT < 13) {
			screenWidth = display.getWidth();
		} else {
			Point p = new Point();
			display.getSize(p);
			screenWidth = p.x;
		}
		// Computes the thumbnail dimension from the screen width before Utils.thumbnailsWidth is
		// read as the grid column width.
		Utils.setThumbnailsDimension(screenWidth, ctx, 1);
		mButtonDelete = (LinearLayout) findViewById(R.id.button_delete_select_mode);
		mButtonMove = (LinearLayout) findViewById(R.id.button_move_select_mode);
		mButtonUnvault = (LinearLayout) findViewById(R.id.button_unvault_select_mode);
		mSearchEdit = (EditText) findViewById(R.id.search_in_folder_field);
		mGridView = (GridView) findViewById(R.id.grid_view_gallery);
		mSearchImage = (ImageView) findViewById(R.id.ic_search_in_folder);
		mSelectModeControls = (LinearLayout) findViewById(R.id.gallery_layout_controls_select_mode);
		mProgressBar = (ProgressBar) findViewById(R.id.gallery_progress_bar);
		mTitle = (TextView) findViewById(R.id.gallery_textview);
		mNoImages = (TextView) findViewById(R.id.gallery_no_images_text);
		// Register receivers
		registerReceivers();
		
		// Create a instance of GalleryAdapter.
		galleryAdapter = new GalleryAdapter(this);
		galleryAdapter.setSelectMode(false);
		selectMode = false;
		mGridView.setColumnWidth(Utils.thumbnailsWidth);
		mGridView.invalidate();
		mGridView.setAdapter(galleryAdapter);	
		viewImage = false;
		// Get category name from intent extra.
		String name = getIntent().getExtras().getString("folderName");
		currentFolderName = name;
		path = vaultPath;
		path += IMAGE_FOLDERS_PATH + currentFolderName + "/";
		mTitle.setText(name.toUpperCase());
		SharedPreferences prefs = getSharedPreferences(PREF_IMG_GALLERY, Context.MODE_PRIVATE);
		showImageTitle = prefs.getBoolean(KEY_SHOWTITLE, true);
		galleryAdapter.setShowTitle(showImageTitle);
		if(!showImageTitle){
			hideImageTitleInGallery();
		}
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// In normal mode a tap opens ViewImage at the tapped position with every current URI.
			// The loader is cancelled first so no more images are added. Outside a search, the
			// adapter data is dropped to free bitmaps and reloaded on return; during a search,
			// dontClearLists keeps the results instead.
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				if (!selectMode) {
					myAsync.cancel(true);
					viewImage = true;
					mImageList.clear();
					for(int j=0; j<mImageInfoList.size(); j++){
						mImageList.add(mImageInfoList.get(j).getImageUri().toString());
					}
					if(!searchState.equals("search")
							&& !(searchState.equals("active_search"))){
						galleryAdapter.clearData();
						galleryAdapter.notifyDataSetChanged();
					} else {
						dontClearLists = true;
					}
					close = false;
					Intent intent = new Intent(ImageGallerySuperVault.this,
							ViewImage.class);
					intent.putExtra("currentPosition", position);
					intent.putExtra("currentFolder", currentFolderName);
					intent.putExtra("imagesLoaded", mImageList);
					intent.putExtra("type", "encrypt");
					intent.putExtra("source_location", "vault_gallery");
					startActivity(intent);
				} else {
					// In select mode a tap toggles the image, and removing the last selected image
					// leaves select mode.
					if (selectedImagesInfo.containsKey(mImageInfoList.get(position).getImageUri())) {
						unselectFileAtPosition(position);
					} else {
						selectFileAtPosition(position);
					}
					if (selectedImagesInfo.size() == 0) {
						exitSelectMode();
					}
				}
			}
		});
		
		// Long click opens the quick action menu
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent,
					View v, int position, long id) {
				// Works only outside select mode. It returns true to consume the event, so no item
				// click follows the long press.
				if (!selectMode) {
					selectedImagesInfo.clear();
					String path = mGridView.getItemAtPosition(position).toString();
					setFileQuickAction(v, path);
				}
				return true;
			}
		});

		mSearchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mSearchEdit, 0);
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
				}
			}
		});
		
		mSearchImage.setOnClickListener(new OnClickListener() {
		 	@Override
		 	public void onClick(View v) {
		 		// Ignored while the progress bar shows a load. The first tap opens the field and
		 		// moves no_search to active, or any other state to active_search. The second tap
		 		// runs the search on the typed text.
		 		if (!mProgressBar.isShown()) {
		 			if (!mSearchEdit.isShown()) {
			 			mSearchEdit.setVisibility(View.VISIBLE);
			 			mSearchEdit.setHint("search in this folder");
			 			mSearchEdit.setText("");
			 			mSearchEdit.requestFocus();
			 			mTitle.setVisibility(View.GONE);
			 			if (searchState.equals("no_search")) {
			 				searchState = "active";
			 			} else {
			 				searchState = "active_search";
			 			}
			 			if (selectMode) {
			 				exitSelectMode();
			 			}
			 		} else {
			 			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			 			imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
			 			token = mSearchEdit.getText().toString();
			 			// Empty text takes the same no-result branch as a search without matches.
			 			if (token.length() > 0) {
				 			if (searchToken(token)) {
				 				mNoImages.setVisibility(View.GONE);
				 				// Copy image searched to mImageInfoList.
				 				mImageInfoList.clear();
					 			for (int i = 0; i < mSearchResultImageInfoList.size(); i++) {
				 					mImageInfoList.add(new ImageFileInfo(mSearchResultImageInfoList.get(i).getImageName(),
				 							mSearchResultImageInfoList.get(i).getImageOriginalName(),
				 							mSearchResultImageInfoList.get(i).getImageUri(),
				 							mSearchResultImageInfoList.get(i).getImageThumbnailUri()));
				 				}
					 			galleryAdapter.replaceImages(mImageInfoList);
					 			galleryAdapter.notifyDataSetChanged();
					 			mGridView.setVisibility(View.VISIBLE);
					 			mSearchEdit.setVisibility(View.GONE);
					 			mTitle.setVisibility(View.VISIBLE);
					 			searchState = "search";
					 			mTitle.setText(currentFolderName.toUpperCase() + " - " + "\"" + token + "\"");
				 			} else {
				 				// With no match the grid is hidden and a message is shown. The
				 				// state is still set to "search", so back restores the full list.
				 				searchState = "search";
				 				mSearchEdit.setHint("search in this folder");
					 			mSearchEdit.setText("");
					 			mSearchEdit.setVisibility(View.GONE);
					 			mTitle.setVisibility(View.VISIBLE);
					 			mGridView.setVisibility(View.GONE);
					 			mNoImages.setText("No search found for \"" + token + "\"");
					 			mNoImages.setVisibility(View.VISIBLE);
					 			mTitle.setText(currentFolderName.toUpperCase() + " - " + "\"" + token + "\"");
				 			}
			 			} else {
			 				searchState = "search";
			 				mSearchEdit.setHint("search in this folder");
				 			mSearchEdit.setText("");
				 			mSearchEdit.setVisibility(View.GONE);
				 			mTitle.setVisibility(View.VISIBLE);
				 			mGridView.setVisibility(View.GONE);
				 			mNoImages.setText("No search found for \"" + token + "\"");
				 			mNoImages.setVisibility(View.VISIBLE);
				 			mTitle.setText(currentFolderName.toUpperCase() + " - " + "\"" + token + "\"");
			 			}
			 		}
		 		}
		 	}
		});
		mButtonUnvault.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// While the service is listed as running, dialog 6 is shown instead of starting a
				// second job.
				if (selectedImagesInfo != null && selectedImagesInfo.size() > 0) {
					if (isMyServiceRunning()) {
						showDialog(DIALOG_SERVICE_IS_RUNNING);
					} else {
						showDialog(DIALOG_UNVAULT_PATH);
					}
				} else {
					Toast.makeText(ImageGallerySuperVault.this,
							"No files selected to unvault", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		mButtonMove.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (selectedImagesInfo != null && selectedImagesInfo.size() > 0) {
					if (isMyServiceRunning()) {
						showDialog(DIALOG_SERVICE_IS_RUNNING);
					} else {
						// showDialog comes first because the first call creates myAdapter in
						// onCreateDialog. folderList is then refilled in place, and the adapter,
						// which wraps the same list, is notified.
						showDialog(DIALOG_MOVE_TO);
						folderList.clear();
						getFolderList();
						myAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(ImageGallerySuperVault.this,
							"No files selected to move", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		mButtonDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (selectedImagesInfo != null && selectedImagesInfo.size() > 0) {
					showDialog(DIALOG_DELETE_FILE);
				} else {
					Toast.makeText(ImageGallerySuperVault.this,
							"No files selected to delete", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// first is reset so that one thumbnail-error toast can appear per visit.
		defaultImageThumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumbnail);
		first = true;
		close = true;
		sortEnabled = true;
		// Returning with dontClearLists keeps the current lists; the flag is reset so the next
		// resume reloads from path.
		if (!dontClearLists) {
			loadThumbnails = true;
			myAsync = new LoadFileImages();
			myAsync.execute(path);
		} else {
			dontClearLists = false;
		}
		//Enable for ImageGalleryLoader
		GalleryImageLoader.photoLoad = true;
		mGridView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops adding images, and makes getBitmap return null for any pending thumbnail requests.
		myAsync.cancel(true);
		loadThumbnails = false;
		//Stop ImageGalleryLoader
		GalleryImageLoader.photoLoad = false;
		// If the static vaultPath is empty, it and path are rebuilt from the database and the
		// intent, so that the next onResume loads from a valid directory.
		if (vaultPath == null || vaultPath.equalsIgnoreCase("")) {
			mDbh = new DatabaseHelper(this);
			vaultPath = mDbh.getDBVaultPath();
			mDbh.close();
			String name = getIntent().getExtras().getString("folderName");
			currentFolderName = name;
			path = vaultPath;
			path += IMAGE_FOLDERS_PATH + currentFolderName + "/";
			mTitle.setText(name.toUpperCase());
		}
		// Unless the lists are being kept, grid images, adapter data and loader cache are released
		// while the activity is not visible.
		if (!dontClearLists) {
			gridCallbackNull();
			galleryAdapter.clearData();
			galleryAdapter.notifyDataSetChanged();
			galleryAdapter.galleryImageLoader.clearCache();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean pressed;
		// Back unwinds the search state before it leaves. For example, with results shown
		// ("search") it restores the full list and goes to no_search; with the field open over
		// results ("active_search") it only closes the field and goes back to "search". Only in
		// no_search does it finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaving by back must not trigger the logout broadcast in onStop.
			close = false;
			backPressed = true;
			if (searchState.equalsIgnoreCase("search")) {
				mImageInfoList.clear();
				for (int i = 0; i < mBackupImageInfoList.size(); i++) {
					mImageInfoList.add(new ImageFileInfo(mBackupImageInfoList.get(i).getImageName(),
							mBackupImageInfoList.get(i).getImageOriginalName(),
							mBackupImageInfoList.get(i).getImageUri(),
							mBackupImageInfoList.get(i).getImageThumbnailUri()));
				}
				mSearchResultImageInfoList.clear();
				if (!mGridView.isShown()) {
					mNoImages.setVisibility(View.GONE);
					mGridView.setVisibility(View.VISIBLE);
				}
				galleryAdapter.replaceImages(mImageInfoList);
				galleryAdapter.notifyDataSetChanged();
				mSearchEdit.setVisibility(View.GONE);
	 			mTitle.setVisibility(View.VISIBLE);
				searchState = "no_search";
				mTitle.setText(currentFolderName.toUpperCase());
				pressed = true;
			} else if(searchState.equalsIgnoreCase("active")){
				mSearchEdit.setVisibility(View.GONE);
	 			mTitle.setVisibility(View.VISIBLE);
	 			searchState = "no_search";
	 			pressed = true;
			} else if(searchState.equals("active_search")){
				mSearchEdit.setVisibility(View.GONE);
	 			mTitle.setVisibility(View.VISIBLE);
	 			searchState = "search";
	 			pressed = true;
			} else {
				finish();
				pressed = super.onKeyDown(keyCode, event);
			}
		} else {
			pressed = super.onKeyDown(keyCode, event);
		}
		return pressed;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Shows the rate dialog once the counter reaches the threshold, for example 20 views by
		// default, and restarts the count.
		if (Utils.image_view_counter >= Utils.image_view_standard) {
			Utils.image_view_counter = 0;
			showDialog(DIALOG_RATE_US);
		} 
		if(!dontClearLists){
			// The adapter was cleared in onPause, so search results are rebuilt from
			// mSearchResultImageInfoList.
			if(searchState.equalsIgnoreCase("search")){
				mImageInfoList.clear();
				for(int i=0; i<mSearchResultImageInfoList.size(); i++){
					mImageInfoList.add(new ImageFileInfo(mSearchResultImageInfoList.get(i).getImageName(),
														 mSearchResultImageInfoList.get(i).getImageOriginalName(),
														 mSearchResultImageInfoList.get(i).getImageUri(),
														 mSearchResultImageInfoList.get(i).getImageThumbnailUri()));
				}
				galleryAdapter.clearData();
				galleryAdapter.replaceImages(mImageInfoList);
				galleryAdapter.notifyDataSetChanged();
			} else {
				// Outside a search all lists are emptied; the LoadFileImages started in onResume,
				// which runs after onStart, fills them again.
				galleryAdapter.clearData();
				galleryAdapter.notifyDataSetChanged();
				mImageInfoList.clear();
				mBackupImageInfoList.clear();
				folderList.clear();
				getFolderList();
				if(viewImage){
					viewImage = false;
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The rate counters and the title preference are persisted on every stop.
		SharedPreferences settings = getSharedPreferences(PREF_RATE_US, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("count_image_view", Utils.image_view_counter);
		editor.putInt("standard_image_view", Utils.image_view_standard);
		editor.commit();
		SharedPreferences pref = getSharedPreferences(PREF_IMG_GALLERY, Context.MODE_PRIVATE);
		Editor prefEdit = pref.edit();
		prefEdit.putBoolean(KEY_SHOWTITLE, showImageTitle);
		prefEdit.commit();
		// Leaving in any way other than the app's own navigation logs out.
		if (close) {
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(broadcastIntent);
		} 
		if (dontClearLists) {
			mSearchEdit.setVisibility(View.GONE);
	 		mTitle.setVisibility(View.VISIBLE);
		} else if(!searchState.equalsIgnoreCase("search")){
			mImageInfoList.clear();
			mBackupImageInfoList.clear();
			mSearchResultImageInfoList.clear();
			galleryAdapter.clearData();
			galleryAdapter.notifyDataSetChanged();
			
			//Clear mSearchEdit
			mSearchEdit.setVisibility(View.GONE);
	 		mTitle.setVisibility(View.VISIBLE);
	 		folderList.clear();
			searchState = "no_search";
			exitSelectMode();
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Delete the decrypted copy prepared for sharing.
        if(shareImage){
        	shareImage = false;
        	new File(fileToSend).delete();
        }
        // Matches the two registerReceiver calls made during onCreate.
        unregisterReceiver(br);
        unregisterReceiver(brMove);
    }
	
	/**
	 * Releases the bitmaps held by the grid's child views before they are discarded, then requests
	 * garbage collection. Each child is cast to RelativeLayout with its ImageView at index 0.
	 * After back was pressed, or outside a search, the images are cleared; in a search they stay
	 * and only the drawable callback is detached.
	 */
	private void gridCallbackNull(){
		GridView grid = (GridView)findViewById(R.id.grid_view_gallery);
		int count = 0;
		if(grid != null){
			count = grid.getChildCount();
		}
		if (grid != null) {
			try{
				grid.setVisibility(View.INVISIBLE);
			}catch(Exception ex){}
		}
		RelativeLayout rl = null;
		for(int i=0;i<count;i++){
			if(grid != null){
				rl = (RelativeLayout)grid.getChildAt(i);
			}
			
			if(rl != null){
				ImageView iv = (ImageView)rl.getChildAt(0);
				if(iv != null){
					if(backPressed){
						iv.setImageDrawable(null);
						iv.setBackgroundDrawable(null);
						iv.setImageBitmap(null);
					} else {
						if(!searchState.equalsIgnoreCase("search")){
							iv.setImageDrawable(null);
							iv.setBackgroundDrawable(null);
							iv.setImageBitmap(null);
							if(iv.getDrawable() != null){
								iv.getDrawable().setCallback(null);
							}
						} else {
							if (iv.getDrawable() != null) {
								iv.getDrawable().setCallback(null);
							}
						}
					}
				}
			}
		}
		System.gc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Display display = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT < 13) {
			screenWidth = display.getWidth();
		} else {
			Point p = new Point();
			display.getSize(p);
			screenWidth = p.x;
		}
		Utils.setThumbnailsDimension(screenWidth, ctx, 1);
		gridCallbackNull();
		mGridView.setAdapter(galleryAdapter);
		mGridView.setColumnWidth(Utils.thumbnailsWidth);
		mGridView.invalidate();
		mGridView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 11 comes from "Let Me Choose" in the unvault dialog; the chosen folder then
		// runs unvaultFilesSettings with the option still set to "choose".
		if (resultCode == RESULT_OK && requestCode == 11) {
			String folder = data.getStringExtra("setUnhideFolder");
			if (!(folder.equalsIgnoreCase(NO_SET_FOLDER))) {
				choosedFolder = folder;
				unvaultFilesSettings(option);
			} else {
				if (!selectMode) {
					selectedImagesInfo.clear();
				}
			}
		} 
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    // No menu while the empty, corrupted or no-result message is shown.
	    if (mNoImages.isShown()) {
	    	return false;
	    } else {
	    	MenuInflater inflater = getMenuInflater();
	    	inflater.inflate(R.menu.menu_image_gallery, menu);
	    	return true;
	    }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mNoImages.isShown()) {
			menu.setGroupVisible(R.id.menu_image_gallery_group, false);
		} else {
			menu.setGroupVisible(R.id.menu_image_gallery_group, true);
			// In select mode sorting is off, and the menu offers Unselect All only when every
			// image in the displayed list is selected. Outside select mode, sorting needs at least
			// two images.
			if (selectMode) {
				menu.findItem(R.id.menu_image_gallery_select_mode)
						.setIcon(R.drawable.icon_select_mode_on);
				menu.findItem(R.id.menu_image_gallery_sort_by).setEnabled(
						false);
				if (selectedImagesInfo.size() < mImageInfoList.size()) {
					menu.findItem(R.id.menu_image_gallery_select_all)
							.setVisible(true);
					menu.findItem(R.id.menu_image_gallery_unselect_all)
							.setVisible(false);
				} else {
					menu.findItem(R.id.menu_image_gallery_select_all)
							.setVisible(false);
					menu.findItem(R.id.menu_image_gallery_unselect_all)
							.setVisible(true);
				}
			} else if (mImageInfoList.size() > 1) {
				menu.findItem(R.id.menu_image_gallery_select_mode).setIcon(
						R.drawable.icon_select_mode_off);
				menu.findItem(R.id.menu_image_gallery_sort_by).setEnabled(true);
				menu.findItem(R.id.menu_image_gallery_select_all).setVisible(
						true);
				menu.findItem(R.id.menu_image_gallery_unselect_all)
						.setVisible(false);
			} else {
				menu.findItem(R.id.menu_image_gallery_select_mode).setIcon(
						R.drawable.icon_select_mode_off);
				menu.findItem(R.id.menu_image_gallery_sort_by).setEnabled(false);
				menu.findItem(R.id.menu_image_gallery_select_all).setVisible(
						true);
				menu.findItem(R.id.menu_image_gallery_unselect_all)
						.setVisible(false);
			}
			// A running load overrides the branches above and keeps sorting disabled.
			if (!sortEnabled) {
				menu.findItem(R.id.menu_image_gallery_sort_by).setEnabled(false);
			}
			if ((!loadFileTerminated)) {
				menu.findItem(R.id.menu_image_gallery_select_all).setEnabled(
						false);
			} else {
				menu.findItem(R.id.menu_image_gallery_select_all).setEnabled(
						true);
			}
			if(showImageTitle){
				menu.findItem(R.id.menu_image_gallery_name).setIcon(R.drawable.icon_menu_mark_all);
			} else {
				menu.findItem(R.id.menu_image_gallery_name).setIcon(R.drawable.icon_menu_unmark_all);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean pressed;
	    switch (item.getItemId()) {
	    case R.id.menu_image_gallery_name:
			// Toggles the title preference; onStop persists it.
			if(showImageTitle){
	    		hideImageTitleInGallery();
				pressed = true;
	    	} else {
	    		showImageTitleInGallery();
	    		pressed = true;
	    	}
			break;
	    case R.id.menu_image_gallery_select_mode:
			if (!selectMode) {
				enterSelectMode();
				pressed = true;
			} else {
				exitSelectMode();
				pressed = true;
			}
			break;
		case R.id.menu_image_gallery_select_all:
			selectAllFiles();
			pressed = true;
			break;
		case R.id.menu_image_gallery_unselect_all:
			unselectAllFiles();
			pressed = true;
			break;
		case R.id.menu_image_gallery_sort_by:
			showDialog(DIALOG_SORT_BY);
			pressed = true;
			break;
		default:
			pressed = super.onOptionsItemSelected(item);
		}
		return pressed;
	}
	
	private void hideImageTitleInGallery(){
		galleryAdapter.hideTitle();
		galleryAdapter.notifyDataSetChanged();
		showImageTitle = false;
	}
	
	private void showImageTitleInGallery(){
		galleryAdapter.showTitle();
		galleryAdapter.notifyDataSetChanged();
		showImageTitle = true;
	}
	
	/**
	 * Starting with an empty selection; the adapter is told so it can show selection state.
	 */
	private void enterSelectMode() {
		mSelectModeControls.setVisibility(View.VISIBLE);
		selectMode = true;
		selectedImagesInfo.clear();
		movedImages.clear();
		galleryAdapter.setSelectMode(true);
		galleryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Clears the selection as well, so any caller that still needs selectedImagesInfo must read it
	 * before this call.
	 */
	private void exitSelectMode() {
		mSelectModeControls.setVisibility(View.GONE);
		selectMode = false;
		selectedImagesInfo.clear();
		movedImages.clear();
		galleryAdapter.setSelectMode(false);
		galleryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Also enters select mode. It maps every displayed image URI to its thumbnail URI, which is
	 * the same form a single tap produces.
	 */
	private void selectAllFiles() {
		mSelectModeControls.setVisibility(View.VISIBLE);
		selectMode = true;
		selectedImagesInfo.clear();
		for (int i = 0; i < mImageInfoList.size(); i++) {
			selectedImagesInfo.put(mImageInfoList.get(i).getImageUri(), 
					mImageInfoList.get(i).getImageThumbnailUri());
		}
		galleryAdapter.setSelectMode(true);
		galleryAdapter.selectAllImages();
		galleryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Stays in select mode with nothing selected.
	 */
	private void unselectAllFiles() {
		selectedImagesInfo.clear();
		galleryAdapter.unselectAllImages();
		galleryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * pos indexes mImageInfoList, which matches the adapter order because the two are always
	 * replaced together.
	 */
	private void selectFileAtPosition(int pos) {
		selectedImagesInfo.put(mImageInfoList.get(pos).getImageUri(), 
				mImageInfoList.get(pos).getImageThumbnailUri());
		galleryAdapter.selectImage(pos);
		galleryAdapter.notifyDataSetChanged();
	}
	
	private void unselectFileAtPosition(int pos) {
		selectedImagesInfo.remove(mImageInfoList.get(pos).getImageUri());
		galleryAdapter.unselectImage(pos);
		galleryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Case-insensitive substring match on original names over the full backup list, not over the
	 * current display. For example, "cat" matches "Cat.jpg" and "wildcat.png". Returns whether
	 * anything matched and leaves the matches in mSearchResultImageInfoList.
	 */
	private boolean searchToken(String tk) {
		boolean found = false;
		mSearchResultImageInfoList.clear();
		for (int i = 0; i < mBackupImageInfoList.size(); i++) {
			 if (mBackupImageInfoList.get(i).getImageOriginalName().toLowerCase().contains(tk.toLowerCase())) {
				 mSearchResultImageInfoList.add(new ImageFileInfo(mBackupImageInfoList.get(i).getImageName(),
						 mBackupImageInfoList.get(i).getImageOriginalName(),
						 mBackupImageInfoList.get(i).getImageUri(),
						 mBackupImageInfoList.get(i).getImageThumbnailUri()));
				 found = true;
			 }	
		 }
		return found;
	}
	
	/**
	 * Returns a thumbnail bitmap for an encrypted file path. The cache file name is the decimal
	 * hashCode of path, which can be negative (for example "-1234567"), so code that deletes a
	 * cache entry must hash the same string. A cache hit is decoded directly. Otherwise the file
	 * is decrypted with the static key, decoded, and the decrypted bytes are written to the cache.
	 * Failures fall back to defaultImageThumbnail.
	 */
	public static Bitmap getBitmap(String path) throws NoSuchAlgorithmException {
		Bitmap b = null;
		int cacheIt = path.hashCode();  
		String fileName = String.valueOf(cacheIt);
		String cacheTemp = new File(ctx.getCacheDir(), CACHE_FOLDER_PATH).getAbsolutePath();
		// Returns null while loading is switched off.
		if(!loadThumbnails){
			b = null;
		} else {
			if (!(new File(cacheTemp).exists())) {
				new File(cacheTemp).mkdirs();
			}
			String cacheTempPath = new File(cacheTemp, fileName).getAbsolutePath(); 
			if (new File(cacheTempPath).exists()) {
				b = BitmapFactory.decodeFile(cacheTempPath);	
			} else {
				try {
					byte[] dec = EncryptFile.noThrowPBCDecrypt(key, path);
					if (dec == null) {
						b = defaultImageThumbnail;
					}
					else {
						b = BitmapFactory.decodeByteArray(dec, 0, dec.length);	
						// Store the decrypted thumbnail in the temp folder.
						File fCache = new File(cacheTemp, fileName);
						OutputStream out = new FileOutputStream(fCache);
						try {
							out.write(dec);
						} finally {
							out.close();
						}
					}
				} catch (IOException e) {
					// A read failure broadcasts one toast request per resume; the logout receiver
					// in onCreate shows the toast.
					e.printStackTrace();
					if (b == null) {
						b = defaultImageThumbnail;
						if (first) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.bridarel.supervault.ACTION_TOAST");
							ctx.sendBroadcast(broadcastIntent);
							first = false;
						}
					}
				}
			}
			if (b == null) {
				b = defaultImageThumbnail;
			}
		}
		return b;
	}
	
	/**
	 * Updates only the adapter; the caller has already added the same image to both lists.
	 */
	private void addImage(Uri uri, String name, String originalName) {
		galleryAdapter.addImage(uri, name, originalName);
		galleryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Maps a thumbnail URI string to its image URI string by scanning mImageInfoList. If several
	 * entries match, the last one wins, and "" is returned when none does.
	 */
	private String getImageUriFromList(String thUri) {
		String item = "";
		for (int i = 0; i < mImageInfoList.size(); i++) {
			if (mImageInfoList.get(i).getImageThumbnailUri().toString().equals(thUri)) {
				item = mImageInfoList.get(i).getImageUri().toString();
			}
		}
		return item;
	}
	
	/**
	 * Builds the long-press menu for one image. Each action adds a single image URI to thumbnail
	 * URI entry to selectedImagesInfo, the same form select mode uses, so the delete, move and
	 * unvault dialogs and the service treat one image the same way as a selection. The grid item
	 * string is treated as a thumbnail URI when it is looked up.
	 */
	public void setFileQuickAction(View vw, String name) {
		imageName = name;
		selectedImagesInfo.clear();
		ActionItem moveAction = new ActionItem();
		moveAction.setTitle("Move To");
		moveAction.setIcon(getResources().getDrawable(R.drawable.ic_move_file));
		ActionItem unvaultAction = new ActionItem();
		unvaultAction.setTitle("Unvault");
		unvaultAction.setIcon(getResources().getDrawable(
				R.drawable.ic_unvault_file));
		ActionItem deleteAction = new ActionItem();
		deleteAction.setTitle("Delete");
		deleteAction
				.setIcon(getResources().getDrawable(R.drawable.ic_delete_file));
		ActionItem shareAction = new ActionItem();
		shareAction.setTitle("Share");
		shareAction.setIcon(getResources().getDrawable(R.drawable.ic_share_file));
		final QuickAction mQuickAction = new QuickAction(vw);
		moveAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String uri = getImageUriFromList(imageName);
				selectedImagesInfo.put(Uri.parse(uri), 
						Uri.parse(imageName));
				if (isMyServiceRunning()) {
					showDialog(DIALOG_SERVICE_IS_RUNNING);
				} else {
					showDialog(DIALOG_MOVE_TO);
					folderList.clear();
					getFolderList();
					myAdapter.notifyDataSetChanged();
				}
				mQuickAction.dismiss();
			}
		});
		unvaultAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String uri = getImageUriFromList(imageName);
				selectedImagesInfo.put(Uri.parse(uri), 
						Uri.parse(imageName));
				if (isMyServiceRunning()) {
					showDialog(DIALOG_SERVICE_IS_RUNNING);
				} else {
					showDialog(DIALOG_UNVAULT_PATH);
				}
				mQuickAction.dismiss();
			}
		});
		shareAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageToShare = getImageUriFromList(imageName); 
				// Sharing needs a connection. Without one, dialog 7 lets the user open settings or
				// continue anyway.
				if (Utils.internetConnectionAvailable(getBaseContext())) {
					copyAsync = new CopyImage();
					copyAsync.execute(imageToShare);
				} else {
					showDialog(DIALOG_NO_INTERNET_CONNECTION);
				}
				mQuickAction.dismiss();
			}
		});
		deleteAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String uri = getImageUriFromList(imageName);
				selectedImagesInfo.put(Uri.parse(uri), 
						Uri.parse(imageName));
				showDialog(DIALOG_DELETE_FILE);
				mQuickAction.dismiss();
			}
		});
		mQuickAction.addActionItem(unvaultAction);
		mQuickAction.addActionItem(moveAction);
		mQuickAction.addActionItem(shareAction);
		mQuickAction.addActionItem(deleteAction);
		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
	}
	
	/**
	 * Builds a dialog from its id and stores it in the shared dialog field. Most buttons call
	 * removeDialog, so the dialog is built again on the next showDialog and its titles and texts
	 * match the current selection count.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			dialog = new Dialog(this);
			dialog.setTitle("Delete File");
			dialog.setContentView(R.layout.dialog_delete_folder);
			Button btnDeleteFileYes = (Button) dialog
					.findViewById(R.id.button_delete_folder);
			Button btnDeleteFileNo = (Button) dialog
					.findViewById(R.id.button_no_delete_folder);
			TextView deleteMessage = (TextView) dialog
					.findViewById(R.id.delete_dialog_message);
			if (selectedImagesInfo.size() > 0) {
				if (selectedImagesInfo.size() > 1) {
					dialog.setTitle("Delete Files");
					deleteMessage
							.setText(R.string.delete_selected_files_label);
				} else {
					deleteMessage.setText(R.string.delete_selected_file_label);
				}
			} else {
				deleteMessage.setText(R.string.delete_file_label);
			}
			btnDeleteFileYes.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Counted first, because deleteSetecltedFileFromVault clears the selection.
					int deletedCount = selectedImagesInfo.size();
					deleteSetecltedFileFromVault();
					if (selectMode) {
						exitSelectMode();
					}
					removeDialog(DIALOG_DELETE_FILE);
					if (deletedCount > 1) {
						Toast.makeText(ImageGallerySuperVault.this, "Files were deleted",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ImageGallerySuperVault.this, "File was deleted",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			btnDeleteFileNo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					removeDialog(DIALOG_DELETE_FILE);
				}
			});
			break;
		case 1:
			myAdapter = new ArrayAdapter<String>(this,
					R.layout.list_item_move, folderList);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setAdapter(myAdapter,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									String selectedFolder = myAdapter.getItem(
											item).toString();
									// Removes the count suffix from the list text, for example
									// "Trip(12)" becomes "Trip"; the create item has no "(" and
									// passes through unchanged.
									if (selectedFolder.contains("(")) {
										selectedFolder = selectedFolder
												.substring(0, selectedFolder
														.indexOf("("));
									}
									if (selectedFolder
											.equalsIgnoreCase("Create New Folder")) {
										showDialog(DIALOG_CREATE_NEW_FOLDER);
									} else {
										moveImageToFolder(selectedFolder);
									}

								}
							});
			if (selectedImagesInfo.size() < 2) {
				builder.setTitle("Move to");
			} else {
				builder.setTitle("Move selected files to");
			}
			myAdapter.notifyDataSetChanged();
			AlertDialog alert = builder.create();
			dialog = alert;
			break;
		case 2:
			dialog = new Dialog(this);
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
			existName.setVisibility(View.GONE);
			incorrectName.setVisibility(View.GONE);
			folderNameField.setText("");
			btnCreateFolderOk.setText("Create");
			btnCreateFolderOk.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The name must pass validateName, and "Image" and "Cancel" are rejected in
					// any letter case. A wrong name shows the format message and hides the
					// already-exists message.
					Boolean correctName = validateName(folderNameField
							.getText().toString());
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							folderNameField.getWindowToken(), 0);
					if (correctName) {
						String foldName = folderNameField.getText().toString();
						if (!(folderNameField.getText().toString()
								.equalsIgnoreCase("Image")
								|| folderNameField.getText().toString()
										.equalsIgnoreCase("Cancel"))) {
							new CreateFolder().execute(foldName);
						} else {
							Toast.makeText(
									ImageGallerySuperVault.this,
									"\"Image\" and \"Cancel\" names\n are reserved",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						incorrectName.setVisibility(View.VISIBLE);
						if (existName.isShown()) {
							existName.setVisibility(View.GONE);
						}
					}
				}
			});
			btnCreateFolderCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					existName.setVisibility(View.GONE);
					incorrectName.setVisibility(View.GONE);
					folderNameField.setText("");
					removeDialog(DIALOG_CREATE_NEW_FOLDER);
				}
			});
			break;
		case 3:
			dialog = new Dialog(this);
			dialog.setTitle("Sort by");
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dialog_sort_by);
			Button btnSortFolderOk = (Button) dialog
					.findViewById(R.id.button_sort_folders);
			Button btnSortFolderCancel = (Button) dialog
					.findViewById(R.id.button_cancel_sort_folders);
			final RadioButton radio_name = (RadioButton) dialog
					.findViewById(R.id.radio_name);
			final RadioButton radio_ascending = (RadioButton) dialog
					.findViewById(R.id.radio_ascending);
			final RadioButton radio_date = (RadioButton) dialog
					.findViewById(R.id.radio_date);
			btnSortFolderOk.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Radio buttons choose the key: name, date, or otherwise size. The ascending
					// button chooses the direction.
					if (radio_name.isChecked()) {
						if (radio_ascending.isChecked()) {
							sortAscendingByName("asc");
						} else {
							sortAscendingByName("desc");
						}
					} else if (radio_date.isChecked()) {
						if (radio_ascending.isChecked()) {
							sortAscendingByDate("asc");
						} else {
							sortAscendingByDate("desc");
						}
					} else {
						if (radio_ascending.isChecked()) {
							sortAscendingBySize("asc");
						} else {
							sortAscendingBySize("desc");
						}
					}
					removeDialog(DIALOG_SORT_BY);
				}
			});
			btnSortFolderCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					removeDialog(DIALOG_SORT_BY);
				}
			});
			break;
		case 4:
			AlertDialog.Builder builderUnvault = new AlertDialog.Builder(this);
			// The single-file and multi-file lists differ only in their titles. The third option
			// shows the actual external DCIM/Camera path.
			if (selectedImagesInfo.size() == 1) {
				builderUnvault.setTitle("Unvault File To");
				unvaultOptions = new CharSequence[] { "Original Path",
						"\"Default\" folder",
						Environment.getExternalStorageDirectory().toString()
								+ "/DCIM/Camera", "Let Me Choose" };
			} else {
				builderUnvault.setTitle("Unvault Files To");
				unvaultOptions = new CharSequence[] { "Original Paths",
						"\"Default\" folder",
						Environment.getExternalStorageDirectory().toString()
								+ "/DCIM/Camera", "Let Me Choose" };
			}
			// Matches the preselected index 1 in the list below, so pressing Ok without touching
			// the list unvaults to the default folder.
			option = "default";
			builderUnvault
					.setSingleChoiceItems(unvaultOptions, 1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										option = "original";
									} else if (which == 1) {
										option = "default";
									} else if (which == 2) {
										option = "sdcard";
									} else {
										option = "choose";
									}
								}
							})
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// "choose" goes through FileManager and onActivityResult.
									// dontClearLists and close are set so that leaving for it
									// neither reloads the gallery nor logs out.
									if (option.equalsIgnoreCase("choose")) {
										dontClearLists = true;
										close = false;
										String openAt = Environment
												.getExternalStorageDirectory()
												.toString();
										Intent intent = new Intent(
												ImageGallerySuperVault.this,
												FileManager.class);
										intent.putExtra("openAt", openAt);
										intent.putExtra("folderFor", "unhide");
										startActivityForResult(intent, 11);
									} else {
										unvaultFilesSettings(option);
									}
									dialog.dismiss();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Outside select mode the selection came from a single quick
									// action, so it is dropped; in select mode it is kept.
									if (!selectMode) {
										selectedImagesInfo.clear();
									}
									dialog.dismiss();
								}
							});
			AlertDialog alertUnvault = builderUnvault.create();
			dialog = alertUnvault;
			break;
		case 5:
			final Context context = getBaseContext();
			AlertDialog.Builder builderRate = new AlertDialog.Builder(this);
			builderRate
					.setTitle("Thank You")
					.setMessage(R.string.rate_us_message)
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// Both answers reset the threshold and the counter and persist
									// them at once. Yes also opens the store page for this
									// package.
									Utils.image_view_standard = IMAGE_VIEW_STANDARD;
									Utils.image_view_counter = 0;
									SharedPreferences settings = getSharedPreferences(
											PREF_RATE_US, Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = settings
											.edit();
									editor.putInt("count_image_view",
											Utils.image_view_counter);
									editor.putInt("standard_image_view",
											Utils.image_view_standard);
									editor.commit();
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id="
													+ context.getPackageName()));
									startActivity(intent);
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									Utils.image_view_standard = IMAGE_VIEW_STANDARD;
									Utils.image_view_counter = 0;
									SharedPreferences settings = getSharedPreferences(
											PREF_RATE_US, Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = settings
											.edit();
									editor.putInt("count_image_view",
											Utils.image_view_counter);
									editor.putInt("standard_image_view",
											Utils.image_view_standard);
									editor.commit();
								}
							});
			AlertDialog alertRate = builderRate.create();
			dialog = alertRate;
			break;
		case 6:
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle("Hide file in progress.");
			String msg = getResources().getString(
					R.string.hide_file_in_progress);
			build.setMessage(msg);
			build.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_SERVICE_IS_RUNNING);
				}
			});
			build.setNegativeButton("Show progress",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens a new progress dialog at the last counts reported by the
							// service, and brMove keeps updating it.
							removeDialog(DIALOG_SERVICE_IS_RUNNING);
							dialogProgress = new ProgressDialog(
									ImageGallerySuperVault.this);
							dialogProgress
									.setMessage("Moving/Unvaulting selected files...");
							dialogProgress.setCancelable(true);
							dialogProgress
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							dialogProgress.setMax(progressSize);
							dialogProgress.show();
							dialogProgress.setProgress(progress);
						}
					});

			AlertDialog alertDialog = build.create();
			dialog = alertDialog;
			break;
		case DIALOG_NO_INTERNET_CONNECTION:
	    {
	        AlertDialog.Builder builderDlg = new AlertDialog.Builder(this);
	        
	        builderDlg.setCancelable(true);
	        builderDlg.setMessage(R.string.no_connection);
	        builderDlg.setTitle(R.string.no_connection_title);
	        builderDlg.setPositiveButton(R.string.settings,
	                new DialogInterface.OnClickListener() 
	                { @Override
					public void onClick(DialogInterface dialog, int which) {
	                // Going to system settings must not log out in onStop.
	                close = false;
	    			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));                
	            } });      
	        
	        builderDlg.setNeutralButton(R.string.continue_op,
	                new DialogInterface.OnClickListener() 
	                { @Override
					public void onClick(DialogInterface dialog, int which) {
	                	// Continues with the share despite the missing connection.
	                	copyAsync = new CopyImage();
	                	copyAsync.execute(imageToShare);
	            } });
	        
	        builderDlg.setNegativeButton(R.string.cancel, 
	                new DialogInterface.OnClickListener()
	                { @Override
					public void onClick(DialogInterface dialog, int which) {
	                    //Do nothing
	                                    
	                } });
	        builderDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	            @Override
				public void onCancel(DialogInterface dialog) {
	                //Do nothing
	                        
	            }
	        });
	        AlertDialog alertDlg = builderDlg.create();
	        dialog = alertDlg;
	        break;
	    }
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * Turns the dialog option into the target folder. "original" sends ORIGINAL_TAG, "default" the
	 * preference folder, "sdcard" the external DCIM/Camera path, and anything else the folder
	 * chosen in FileManager.
	 */
	private void unvaultFilesSettings(String option) {
		String folderTo;
		if (option.equalsIgnoreCase("original")) {
			folderTo = ORIGINAL_TAG;
		} else if (option.equalsIgnoreCase("default")) {
			folderTo = getDefaultUnvaultFolder();
		} else if (option.equalsIgnoreCase("sdcard")) {
			folderTo = Environment.getExternalStorageDirectory().toString()
					+ "/DCIM/Camera";
		} else {
			folderTo = choosedFolder;
		}
		action = UNVAULT_TAG;
		moveAsync = new MoveSelectedImages();
		moveAsync.execute(UNVAULT_TAG, folderTo);
	}

	/**
	 * Reads the "unhideImageFolder" preference, falling back to DEFAULT_UNHIDE_IMAGE.
	 */
	private String getDefaultUnvaultFolder() {
		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		String imageFolder = settings.getString("unhideImageFolder",
				DEFAULT_UNHIDE_IMAGE);
		return imageFolder;
	}

	/**
	 * Appends to folderList; callers clear it first. Each sibling folder except the current one is
	 * added as its name plus the item number from Utils.getItemChNr, for example "Trip(12)". The
	 * list is sorted without regard to case and ends with "Create New Folder", which is also the
	 * only item when the image root cannot be listed.
	 */
	private void getFolderList() {
		String path = vaultPath;
		path += IMAGE_FOLDERS_PATH;
		File folders = new File(path);
		File[] folderL = folders.listFiles();
		if (folderL != null) {
			for (int i = 0; i < folderL.length; i++) {
				String item = folderL[i].getAbsolutePath();
				int nr = Utils.getItemChNr(item);
				if (!((item.substring(item.lastIndexOf("/") + 1))
						.equalsIgnoreCase(currentFolderName))) {
					folderList.add(item.substring(item.lastIndexOf("/") + 1)
							+ "(" + nr + ")");
				}
			}
			Collections.sort(folderList, (new Utils()).new SortIgnoreCase());
			folderList.add("Create New Folder");
		} else {
			folderList.add("Create New Folder");
		}
	}
	
	/**
	 * "move image" only needs to differ from UNVAULT_TAG so that the service gets the move action
	 * and the password.
	 */
	private void moveImageToFolder(String selectedFolder) {
		action = "move";
		moveAsync = new MoveSelectedImages();
		moveAsync.execute("move image", selectedFolder);
	}
	
	/**
	 * True when any running service has the MoveFileService class name; used to stop a second move
	 * or unvault from starting.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.bridarel.supervault.MoveFileService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Only starts the service and shows its progress dialog. The work, the progress updates and
	 * the closing of the dialog happen through the service's broadcasts, which brMove handles.
	 */
	private class MoveSelectedImages extends AsyncTask<String, Boolean, Boolean> {

		@Override
		public void onPreExecute() {
			// Thumbnail decryption stops while files are moved.
			loadThumbnails = false;
			dialogProgress = new ProgressDialog(ImageGallerySuperVault.this);
			if (action.equalsIgnoreCase(UNVAULT_TAG)) {
				dialogProgress.setMessage("Un-hide selected files...");
			} else {
				dialogProgress.setMessage("Move selected files...");
			}
			dialogProgress.setCancelable(true);
			dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The maximum is the selection size, while later updates use the counts from the
			// service.
			dialogProgress.setMax(selectedImagesInfo.size());
			dialogProgress.setProgress(0);
			dialogProgress.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean success = false;
			Intent serviceIntent = new Intent();
			if (params[0].equals(UNVAULT_TAG)) {
				// Unvault resets the unvault preferences and sets both flags before the service
				// starts.
				SharedPreferences prefs = getSharedPreferences(UNVAULT_PREFS,
						Context.MODE_PRIVATE);
				Editor edit = prefs.edit();
				edit.clear();
				edit.putBoolean("unvault_files", true);
				edit.putBoolean("scan_running", true);
				edit.commit();
				serviceIntent.setAction("com.bridarel.supervault.ServiceUnvaultMultimedia.IMAGE");
			} else {
				serviceIntent.setAction("com.bridarel.supervault.ServiceMoveMultimedia.IMAGE");
				serviceIntent.putExtra("user_password", userPassword);
			}
			serviceIntent.setPackage(getPackageName());
			serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// selectedImagesInfo is sent as a serializable map; it must stay filled until the
			// finish broadcast, because refreshData reads thumbnail URIs from it.
			serviceIntent.putExtra("selected_images", selectedImagesInfo);
			serviceIntent.putExtra("encryption_key", key);
			serviceIntent.putExtra("target_folder", params[1]);
			serviceIntent.putExtra("source_folder", currentFolderName);
			serviceIntent.putExtra("vault_path", vaultPath);
			startService(serviceIntent);
			// Returns without waiting for the service; completion is reported to brMove.
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}
	
	/**
	 * Sends one media-scanner broadcast for each unvaulted path.
	 */
	private void scanImages(ArrayList<String> movedFiles) {
		for (int i = 0; i < movedFiles.size(); i++) {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(Uri.parse(movedFiles.get(i)));
			ctx.sendBroadcast(mediaScanIntent);
		}
	}
	
	/**
	 * Linear search by image URI string; returns -1 when absent.
	 */
	private int getIndexOfSelectedImageInList(ArrayList<ImageFileInfo> list, String uri) {
		int index = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getImageUri().toString().equals(uri)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * For every selected image it deletes the encrypted file, the thumbnail, the cached decrypted
	 * thumbnail and the matching .vinfo file, then removes the entry from the adapter and both
	 * lists. Every selected key is expected to be in mImageInfoList. When nothing is left, the
	 * empty-folder message replaces the grid.
	 */
	private void deleteSetecltedFileFromVault() {
		for (Entry<Uri, Uri> selectedImage : selectedImagesInfo.entrySet()) {
			String thumbImgName = selectedImage.getValue().toString();
			String imgName = selectedImage.getKey().toString();
			String originalPathFile;
			// For example, ".../abc.dat" becomes ".../abc.vinfo", and a name without a dot simply
			// gets ".vinfo" appended.
			if (imgName.contains(".")) {
				originalPathFile = imgName.substring(0, imgName
						.lastIndexOf(".") + 1) + "vinfo";
			} else {
				originalPathFile = imgName + ".vinfo";
			}
			int index = getIndexOfSelectedImageInList(mImageInfoList, selectedImage.getKey().toString());
			// Uses the same hash naming as getBitmap, applied to the thumbnail URI string.
			String cacheFileName = new File(new File(ctx.getCacheDir(), CACHE_FOLDER_PATH),
					String.valueOf(thumbImgName.hashCode())).getAbsolutePath();
			new File(imgName).delete();
			new File(thumbImgName).delete();
			new File(cacheFileName).delete();
			new File(originalPathFile).delete();
			galleryAdapter.deleteImage(mImageInfoList.get(index).getImageThumbnailUri());
			galleryAdapter.notifyDataSetChanged();
			mImageInfoList.remove(index);
			int backupIndex = getIndexOfSelectedImageInList(mBackupImageInfoList, imgName);
			if (backupIndex > -1) {
				mBackupImageInfoList.remove(backupIndex);
			}
		}
		selectedImagesInfo.clear();
		galleryAdapter.setSelectMode(false);
		galleryAdapter.notifyDataSetChanged();
		if (mImageInfoList.size() < 1) {
			mNoImages.setVisibility(View.VISIBLE);
			mNoImages.setText(R.string.empty_directory);
			mSearchImage.setVisibility(View.VISIBLE);
			mSearchImage.setEnabled(false);
			mGridView.setVisibility(View.GONE);
		}
		exitSelectMode();
	}
	
	/**
	 * Creates a folder off the UI thread and shows the result in the create dialog. On success it
	 * inserts "name(0)" before "Create New Folder" and returns to the move dialog.
	 */
	private class CreateFolder extends AsyncTask<String, Void, String[]> {
		@Override
		protected void onPreExecute() {
			mProgressBarCreateFolder.setVisibility(View.VISIBLE);
		}

		@Override
		protected String[] doInBackground(String... params) {
			// Slot 0 holds the status and slot 1 the name. On an exception only slot 0 is set, and
			// slot 1 is read only for SAFE.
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
			if (result[0].equals(SAFE)) {
				existName.setVisibility(View.GONE);
				incorrectName.setVisibility(View.GONE);
				removeDialog(DIALOG_CREATE_NEW_FOLDER);
				// Inserted at size-1 so that "Create New Folder" stays last.
				folderList.add(folderList.size() - 1, result[1] + "(0)");
				myAdapter.notifyDataSetChanged();
				showDialog(DIALOG_MOVE_TO);
			} else if (result[0].equals(FILE_EXIST)) {
				existName.setText(R.string.folder_name_exist);
				existName.setVisibility(View.VISIBLE);
				if (incorrectName.isShown()) {
					incorrectName.setVisibility(View.GONE);
				}
			} else if (result[0].equals(NOT_SAFE)) {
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
	 * Loads the folder listing in the background and publishes each image as it is found.
	 * onPreExecute prepares the password and key on the UI thread, doInBackground scans path,
	 * onProgressUpdate fills the lists and the adapter, and onPostExecute chooses between the
	 * grid, the empty message, the corrupted message and the card toast.
	 */
	private class LoadFileImages extends AsyncTask<String, String, Boolean> { 
		private boolean SDCard;
		private boolean cancel;
		private boolean corrupted;

		public LoadFileImages(){
			corrupted = false;
		}

		@Override
		protected void onPreExecute() {
			loadFileTerminated = false;
			// Without external storage nothing is prepared, and onPostExecute only shows the
			// storage toast.
			SDCard = Utils.getSDCardState();
			if (SDCard) {
				mProgressBar.setVisibility(View.VISIBLE);
				sortEnabled = false;
				cancel = false;
				try {
					userPassword = Utils.getVaultPassword(ImageGallerySuperVault.this);
				} catch (NoSuchAlgorithmException e) {
					cancel = true;
					// A missing algorithm is rethrown through Utils.catchEx, while an IOException
					// counts as missing storage.
					throw Utils.catchEx(e);
				} catch (IOException e) {
					cancel = true;
					SDCard = false;
				}
				if (!cancel) {
					// An empty password or an empty key marks the folder as corrupted, and no
					// listing is attempted.
					if (userPassword.length == 0) {
						corrupted = true;
						Toast.makeText(ctx, "This folder may be corrupted", Toast.LENGTH_SHORT).show();
					} else {
						try {
							key = Utils.getImageEncKey(currentFolderName, userPassword);
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
							throw Utils.catchEx(e);
						} catch (IOException e) {
							SDCard = false;
						}
						if (!isCancelled()) {
							if (key == null || key.length == 0) {
								corrupted = true;
								Toast.makeText(ctx, "Files can not be loaded. This folder may be corrupted",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// An earlier failure cancels the task itself, so the isCancelled check below skips the
			// listing.
			if (cancel) {
				myAsync.cancel(true);
			}
			Boolean result;
			if ((!corrupted) && SDCard && (!isCancelled())) {
				ArrayList<String> allFilesList = new ArrayList<String>();
				String imagesPath = params[0];
				File images = new File(imagesPath);
				File[] imageList = images.listFiles();	
				String[] list = images.list();
				if (list != null) {
					Collections.addAll(allFilesList, list);
				}
				if (imageList != null && imageList.length > 0) {
					// A folder holding only crypto.vkey has no images and counts as empty.
					if (list.length == 1 && list[0].equals("crypto.vkey")) {
						result = false;
					} else {
						String[] imagesPathList = new String[imageList.length];
						for (int i = 0; i < imageList.length; i++) {
							imagesPathList[i] = imageList[i].getAbsolutePath();
						}
						// Paths are sorted with the default Collator, so images appear in locale
						// order by path.
						Arrays.sort(imagesPathList, Collator.getInstance());
						String itemCorrespondent = "";
						for (int i = 0; i < imagesPathList.length; i++) {
							String item = imagesPathList[i];
							// Only .dat files that have a .vinfo sibling are shown. For example,
							// ".../Trip/abc.dat" needs "abc.vinfo" in the same listing.
							if (item.endsWith(".dat")) {
								itemCorrespondent = item.substring(0, item.lastIndexOf(".")) + ".vinfo";
								if (itemCorrespondent.contains("/")) {
									itemCorrespondent = itemCorrespondent
											.substring(itemCorrespondent.lastIndexOf("/") + 1);
								}
							}
							if ((item.endsWith(".dat")) && (allFilesList.contains(itemCorrespondent))) {
								// The short name is the text before the first dot, for example
								// "abc" from "abc.x.dat". The original name is read through
								// Utils.getOriginalFileName with key.
								String name = item.substring(item.lastIndexOf("/") + 1);
								name = name.substring(0, name.indexOf("."));
								String originalName = Utils.getOriginalFileName(item, key);
								// The thumbnail path swaps IMAGE_FOLDERS_PATH for
								// IMAGE_THUMBNAIL_FOLDERS_PATH and prefixes the file name, so
								// V/.../Image/Trip/abc.dat becomes
								// V/.../Thumbnail/Image/Trip/thumb_abc.dat.
								String itemTh = item.replace(IMAGE_FOLDERS_PATH, IMAGE_THUMBNAIL_FOLDERS_PATH);
								itemTh = itemTh.substring(0, itemTh.lastIndexOf("/")+1) + "thumb_" 
										 + itemTh.substring(itemTh.lastIndexOf("/")+1);
								// The order is thumbnail, name, original name, image path, and
								// onProgressUpdate reads it by index.
								publishProgress(itemTh, name, originalName, item);
							}
						}
						result = true;
					}
				} else {
					result = false;
				}
			} else {
				// When nothing was scanned the result repeats corrupted, which only matters when
				// SDCard is still true.
				result = corrupted;
			}
			return result;
		}

		@Override
		public void onProgressUpdate(String... vals) {
			// Updates arriving after a cancel are dropped, so a cancelled load does not add images
			// to the display.
			if (!isCancelled()) {
				mImageInfoList.add(new ImageFileInfo(vals[1], vals[2], 
						Uri.parse(vals[3]), Uri.parse(vals[0])));
				mBackupImageInfoList.add(new ImageFileInfo(vals[1], vals[2], 
						Uri.parse(vals[3]), Uri.parse(vals[0])));
				addImage(Uri.parse(vals[0]), vals[1], vals[2]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			loadFileTerminated = true;
			if (mProgressBar.isShown()) {
				mProgressBar.setVisibility(View.GONE);
			}
			sortEnabled = true;
			// Corruption takes precedence over an empty result. Only a successful load leaves both
			// the search icon and the grid enabled.
			if (SDCard) {
				if (mProgressBar.isShown()) {
					mProgressBar.setVisibility(View.GONE);
				}
				if (corrupted) {
					mNoImages.setVisibility(View.VISIBLE);
					mNoImages.setText(R.string.corrupted_directory);
					mSearchImage.setVisibility(View.VISIBLE);
					mSearchImage.setEnabled(false);
					mGridView.setVisibility(View.GONE);
				}else if (result == false) {
					mNoImages.setVisibility(View.VISIBLE);
					mNoImages.setText(R.string.empty_directory);
					mSearchImage.setVisibility(View.VISIBLE);
					mSearchImage.setEnabled(false);
					mGridView.setVisibility(View.GONE);
				} else {
					mSearchImage.setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(ctx, R.string.sdcard_missing_load_images, Toast.LENGTH_LONG)
						.show();
			}
		}
	}
	
	/**
	 * Sorts by original name without regard to case. The lowercase names are sorted, reversed for
	 * "desc", and each sorted name is mapped back to its first unused position in temp. For
	 * example, ["b","a","b"] sorts to ["a","b","b"], so the first "b" takes index 0 and the second
	 * takes index 2.
	 */
	private void sortAscendingByName(String mode) {
		ArrayList<String> tempSortName = new ArrayList<String>();
		ArrayList<String> temp = new ArrayList<String>();
		ArrayList<Uri> sortUri = new ArrayList<Uri>();
		ArrayList<Uri> sortThUri = new ArrayList<Uri>();
		ArrayList<String> sortOriginalName = new ArrayList<String>();
		ArrayList<String> sortName = new ArrayList<String>();
		for (int i = 0; i < mImageInfoList.size(); i++) {
			tempSortName.add(mImageInfoList.get(i).getImageOriginalName().toLowerCase());
			temp.add(mImageInfoList.get(i).getImageOriginalName().toLowerCase());
		}
		Collections.sort(tempSortName);
		if (mode.equalsIgnoreCase("desc")) {
			Collections.reverse(tempSortName);
		}
		for (int i = 0; i < tempSortName.size(); i++) {
			int index = temp.indexOf(tempSortName.get(i));
			if (index < mImageInfoList.size()) {
				sortName.add(mImageInfoList.get(index).getImageName());
				sortUri.add(mImageInfoList.get(index).getImageUri());
				sortThUri.add(mImageInfoList.get(index).getImageThumbnailUri());
				sortOriginalName.add(mImageInfoList.get(index).getImageOriginalName());
				// Mark as used so images with equal names are each taken once
				temp.set(index, null);
			}
		}
		mImageInfoList.clear();
		for (int i = 0; i < sortName.size(); i++) {
			mImageInfoList.add(new ImageFileInfo(sortName.get(i), 
					sortOriginalName.get(i), sortUri.get(i), sortThUri.get(i)));
		}
		galleryAdapter.replaceImages(mImageInfoList);
		galleryAdapter.notifyDataSetChanged();
	}

	/**
	 * Sorts by encrypted file length. The distinct lengths are sorted and reversed for "desc",
	 * then for each length the image names having it are sorted alphabetically and resolved with
	 * getImageFileInfo. The map is keyed by image name, and its values are the int-cast length
	 * written as text.
	 */
	private void sortAscendingBySize(String mode) {
		ArrayList<Uri> sortUri = new ArrayList<Uri>();
		ArrayList<Uri> sortThUri = new ArrayList<Uri>();
		ArrayList<String> sortOriginalName = new ArrayList<String>();
		ArrayList<String> sortName = new ArrayList<String>();
		ArrayList<Long> tempFileSize = new ArrayList<Long>();
		HashMap<String, String> fileSize = new HashMap<String, String>();
		ArrayList<String> tempName = new ArrayList<String>();
		for (int i = 0; i < mImageInfoList.size(); i++) {
			File file = new File(mImageInfoList.get(i).getImageUri().toString());
			fileSize.put(mImageInfoList.get(i).getImageName(), 
					String.valueOf((int)file.length()));
			if (!(tempFileSize.contains(file.length()))) {
				tempFileSize.add(file.length());
			}
		}
		Collections.sort(tempFileSize);
		if (mode.equalsIgnoreCase("desc")) {
			Collections.reverse(tempFileSize);
		}
		for (int i = 0; i < tempFileSize.size(); i++) {
			tempName.clear();
			for (Entry<String, String> size : fileSize.entrySet()) {
				// Matches a length, written as decimal text, against the stored length strings.
				if (tempFileSize.get(i).toString().equals(size.getValue())) {
					tempName.add(size.getKey());
				}
			}
			if (tempName.size() > 1) {
				Collections.sort(tempName);
			}
			for (int j = 0; j < tempName.size(); j++) {
				ImageGallerySuperVault.ImageFileInfo item = getImageFileInfo(tempName.get(j));
				if (item != null) {
					sortName.add(item.getImageName());
					sortOriginalName.add(item.getImageOriginalName());
					sortUri.add(item.getImageUri());
					sortThUri.add(item.getImageThumbnailUri());
				}
			}
		}
		mImageInfoList.clear();
		for (int i = 0; i < sortName.size(); i++) {
			mImageInfoList.add(new ImageFileInfo(sortName.get(i), 
					sortOriginalName.get(i), sortUri.get(i), sortThUri.get(i)));
		}
		galleryAdapter.replaceImages(mImageInfoList);
		galleryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Same grouping as the size sort, but keyed by lastModified. The timestamps are kept and
	 * sorted as decimal strings, and images with equal times are ordered by name.
	 */
	private void sortAscendingByDate(String mode) {
		ArrayList<Uri> sortUri = new ArrayList<Uri>();
		ArrayList<Uri> sortThUri = new ArrayList<Uri>();
		ArrayList<String> sortOriginalName = new ArrayList<String>();
		ArrayList<String> sortName = new ArrayList<String>();
		ArrayList<String> tempFileDate = new ArrayList<String>();
		HashMap<String, String> fileDate = new HashMap<String, String>();
		ArrayList<String> tempName = new ArrayList<String>();

		for (int i = 0; i < mImageInfoList.size(); i++) {
			File file = new File(mImageInfoList.get(i).getImageUri().toString());
			fileDate.put(mImageInfoList.get(i).getImageName(), 
					String.valueOf(file.lastModified()));
			if (!(tempFileDate.contains(String.valueOf(file.lastModified())))) {
				tempFileDate.add(String.valueOf(file.lastModified()));
			}
		}
		// String comparison of timestamp text.
		Collections.sort(tempFileDate);
		if (mode.equalsIgnoreCase("desc")) {
			Collections.reverse(tempFileDate);
		}
		for (int i = 0; i < tempFileDate.size(); i++) {
			tempName.clear();
			for (Entry<String, String> file : fileDate.entrySet()) {
				if (tempFileDate.get(i).equals(file.getValue())) {
					tempName.add(file.getKey());
				}
			}
			if (tempName.size() > 1) {
				Collections.sort(tempName);
			}
			for (int j = 0; j < tempName.size(); j++) {
				ImageGallerySuperVault.ImageFileInfo item = getImageFileInfo(tempName.get(j));
				if (item != null) {
					sortName.add(item.getImageName());
					sortOriginalName.add(item.getImageOriginalName());
					sortUri.add(item.getImageUri());
					sortThUri.add(item.getImageThumbnailUri());
				}
			}
		}
		mImageInfoList.clear();
		for (int i = 0; i < sortName.size(); i++) {
			mImageInfoList.add(new ImageFileInfo(sortName.get(i), 
					sortOriginalName.get(i), sortUri.get(i), sortThUri.get(i)));
		}
		galleryAdapter.replaceImages(mImageInfoList);
		galleryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the image and thumbnail folder paths for name under the vault root.
	 * Utils.generateDirectoryKeyFile creates them and returns the status that CreateFolder
	 * compares.
	 */
	private String[] createNewFolder(String name) throws NoSuchAlgorithmException, IOException {
		String folderPath = vaultPath;
		String thumbFolderPath = folderPath + IMAGE_THUMBNAIL_FOLDERS_PATH + name;
		folderPath += IMAGE_FOLDERS_PATH + name;
		String res = Utils.generateDirectoryKeyFile(folderPath, thumbFolderPath, ctx, 0);
		return new String[]{res, name};
	}
	
	/**
	 * Same lookup as getDefaultUnvaultFolder.
	 */
	public String getImageUnvaultFolderPath() {
		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		String imageFolder = settings.getString("unhideImageFolder",
				DEFAULT_UNHIDE_IMAGE);
		return imageFolder;
	}
	
	/**
	 * Accepts letters and digits with underscores allowed only inside, and needs at least two
	 * characters: "ab" and "a_b" pass, while "a", "_ab", "ab_" and "a b" fail.
	 */
	private Boolean validateName(String name) {
		Boolean validName = false;
		if (name.matches("[A-Za-z0-9]+[A-Za-z0-9_]*[A-Za-z0-9]+")) {
			validName = true;
		}
		return validName;
	}
	
	/**
	 * Finds the first displayed entry with this short name, or returns null; the size and date
	 * sorts use it.
	 */
	private ImageGallerySuperVault.ImageFileInfo getImageFileInfo(String name) {
		ImageGallerySuperVault.ImageFileInfo info = null;
		for (int i = 0; i < mImageInfoList.size(); i++) {
			if (mImageInfoList.get(i).getImageName().equals(name)) {
				info = mImageInfoList.get(i);
				break;
			}
		}
		return info;
	}
	
	/**
	 * Holds one image: short name, original name, encrypted file URI and thumbnail URI. The lists
	 * copy entries by constructing new instances from these getters.
	 */
	public class ImageFileInfo {
		private String imageName;
		private String imageOriginalName;
		private Uri  imageUri;
		private Uri imageThumbnailUri;
		
		public ImageFileInfo(String imageName, String imageOriginalName, Uri 
				imageUri, Uri imageThumbnailUri) {
			this.imageName = imageName;
			this.imageOriginalName = imageOriginalName;
			this.imageUri = imageUri;
			this.imageThumbnailUri = imageThumbnailUri;
		}
		
		public String getImageName() {
			return imageName;
		}
		
		public String getImageOriginalName() {
			return imageOriginalName;
		}
		
		public Uri getImageUri() {
			return imageUri;
		}
		
		public Uri getImageThumbnailUri() {
			return imageThumbnailUri;
		}
	}
	
	/**
	 * Handles the service's broadcasts. "Service_Hide_Finish" refreshes the lists after success or
	 * a partial I/O error, shows a toast for corruption or failure, and closes the progress
	 * dialog. "Service_Hide_update_progress" stores the counts and moves the dialog.
	 */
	private void registerReceivers() {
		brMove = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("intent_message");
				if(message.equals("Service_Hide_Finish")){
				String action = intent.getStringExtra("intent_operation");
				String result = intent.getStringExtra("intent_result");
				String folder = intent.getStringExtra("source_folder");
				ArrayList<String> movedFiles = intent
						.getStringArrayListExtra("moved_files");
				// "ioex" still refreshes, since some files may have moved, and then adds an error
				// toast.
				if (result.equals("success") || result.equals("ioex")) {
					if (action.equals(UNVAULT_TAG)) {
						refreshDataUnvault(folder, movedFiles);
					} else {
						refreshData(folder, movedFiles);
					}
					if (result.equals("ioex")) {
						if (action.equals(UNVAULT_TAG)) {
							Toast.makeText(ImageGallerySuperVault.this,
									R.string.io_error_unvaulting_files,
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ImageGallerySuperVault.this,
									R.string.io_error_moving_files,
									Toast.LENGTH_LONG).show();
						}
					}
				} else if (result.equals("corrupted")) {
					if (action.equals(UNVAULT_TAG)) {
						Toast.makeText(
								ImageGallerySuperVault.this,
								"Some files are corrupted and cannot be unvaulted.",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								ImageGallerySuperVault.this,
								"Some files are corrupted and cannot be moved.",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							ImageGallerySuperVault.this,
							"Selected files cannot be moved. The destination folder may be corrupted", 
							Toast.LENGTH_SHORT).show();
				}
				// Dismissal is guarded, because the dialog may belong to a window that is already
				// gone.
				if (dialogProgress != null && dialogProgress.isShowing()) {
					try {
						dialogProgress.dismiss();
					} catch (Exception e) {
					}
				}
				} else if (message.equals("Service_Hide_update_progress")) {
					progress = intent.getIntExtra("progress_count", 0);
					progressSize = intent.getIntExtra("progress_size", 0);
					if (dialogProgress != null && dialogProgress.isShowing()) {
						dialogProgress.setProgress(progress);
					}
					
					// When the count reaches the total, the dialog switches to an indeterminate
					// "Refresh..." state until the finish message arrives.
					if(progress == progressSize){
						if (dialogProgress != null && dialogProgress.isShowing()) {
							dialogProgress.setIndeterminate(true);
							dialogProgress.setMessage("Refresh...");
						}
					}
				}
			}
		};
		registerReceiver(brMove, new IntentFilter(INTENT_ACTION));
	}
	
	/**
	 * Applies a finished move when it came from this folder. Each moved path is removed from both
	 * lists and from the cache. The adapter entry is removed through the thumbnail URI stored in
	 * selectedImagesInfo, so the selection must still be present here. After that the empty state,
	 * a toast and the selection reset follow.
	 */
	private void refreshData(String folder, ArrayList<String> movedFiles) {
		int index;
		String cacheFileName;
		if (folder != null && currentFolderName.equals(folder)) {
			for (int i = 0; i < movedFiles.size(); i++) {
				index = getIndexOfSelectedImageInList(mImageInfoList, movedFiles.get(i));
				if (index > -1) {
					cacheFileName = new File(new File(ctx.getCacheDir(), CACHE_FOLDER_PATH),
							String.valueOf(mImageInfoList.get(index).getImageThumbnailUri().toString().hashCode())).getAbsolutePath();
					new File(cacheFileName).delete();
					int backupIndex = getIndexOfSelectedImageInList(mBackupImageInfoList, movedFiles.get(i));
					if (backupIndex > -1) {
						mBackupImageInfoList.remove(backupIndex);
					}
					mImageInfoList.remove(index);
				} 
				// Runs even when the path was not in mImageInfoList; the URI is looked up in the
				// selection map.
				galleryAdapter.deleteImage(selectedImagesInfo.get(Uri.parse(movedFiles.get(i))));
			}
			if (mImageInfoList.size() < 1) {
				if (searchState.equalsIgnoreCase("search")) {
					mSearchEdit.setHint("search in this folder");
		 			mSearchEdit.setText("");
		 			mSearchEdit.setVisibility(View.GONE);
		 			mTitle.setVisibility(View.VISIBLE);
		 			try {
		 				mGridView.setVisibility(View.GONE);
		 			} catch (Exception e) { }
		 			mNoImages.setText("No search found for \"" + token + "\"");
		 			mNoImages.setVisibility(View.VISIBLE);
		 			mTitle.setText(currentFolderName.toUpperCase() + " - " + "\"" + token + "\"");
				} else {
					mNoImages.setVisibility(View.VISIBLE);
					mNoImages.setText(R.string.empty_directory);
					mSearchImage.setVisibility(View.VISIBLE);
					mSearchImage.setEnabled(false);
					
					try{
						mGridView.setVisibility(View.GONE);
					}catch(Exception ex){}
				}
			}
			// The selection size chooses between the plural and singular toast, so it is read
			// before the map is cleared below.
			if (selectedImagesInfo.size() > 1) {
				Toast.makeText(this, "Files were successfully moved",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "File was successfully moved",
						Toast.LENGTH_SHORT).show();
			}
			exitSelectMode();
			galleryAdapter.setSelectMode(false);
			galleryAdapter.notifyDataSetChanged();
			selectedImagesInfo.clear();
		}
	}
	
	/**
	 * Same as refreshData for an unvault, and the moved paths are also passed to the media
	 * scanner.
	 */
	private void refreshDataUnvault(String folder, ArrayList<String> movedFiles) {
		int index;
		String cacheFileName;
		if (folder != null && currentFolderName.equals(folder)) {
			for (int i = 0; i < movedFiles.size(); i++) {
				index = getIndexOfSelectedImageInList(mImageInfoList, movedFiles.get(i));
				if (index > -1) {
					cacheFileName = new File(new File(ctx.getCacheDir(), CACHE_FOLDER_PATH),
							String.valueOf(mImageInfoList.get(index).getImageThumbnailUri().toString().hashCode())).getAbsolutePath();
					new File(cacheFileName).delete();
					int backupIndex = getIndexOfSelectedImageInList(mBackupImageInfoList, movedFiles.get(i));
					if (backupIndex > -1) {
						mBackupImageInfoList.remove(backupIndex);
					}
					mImageInfoList.remove(index);
				}
				galleryAdapter.deleteImage(selectedImagesInfo.get(Uri.parse(movedFiles.get(i))));
			}
			// Runs after the lists are updated and before the empty-state check.
			scanImages(movedFiles);
			if (mImageInfoList.size() < 1) {
				if (searchState.equalsIgnoreCase("search")) {
					mSearchEdit.setHint("search in this folder");
		 			mSearchEdit.setText("");
		 			mSearchEdit.setVisibility(View.GONE);
		 			mTitle.setVisibility(View.VISIBLE);
		 			try {
		 				mGridView.setVisibility(View.GONE);
		 			} catch (Exception e) { }
		 			mNoImages.setText("No search found for \"" + token + "\"");
		 			mNoImages.setVisibility(View.VISIBLE);
		 			mTitle.setText(currentFolderName.toUpperCase() + " - " + "\"" + token + "\"");
				} else {
					mNoImages.setVisibility(View.VISIBLE);
					mNoImages.setText(R.string.empty_directory);
					mSearchImage.setVisibility(View.VISIBLE);
					mSearchImage.setEnabled(false);
					try {
						mGridView.setVisibility(View.GONE);
					} catch (Exception e) { }
				}
			}
			if (selectedImagesInfo.size() > 1) {
				Toast.makeText(this, "Files were successfully moved",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "File was successfully moved",
						Toast.LENGTH_SHORT).show();
			}
			exitSelectMode();
			galleryAdapter.setSelectMode(false);
			galleryAdapter.notifyDataSetChanged();
			selectedImagesInfo.clear();
		}
	}

	/**
	 * Share-target entry. toString returns the label, which the chooser's ArrayAdapter displays.
	 */
	class ListItem {
		public final String name;
		public final Drawable icon;
		public final String packageName;

		public ListItem(String text, Drawable icon, String packageName) {
			name = text;
			this.icon = icon;
			this.packageName = packageName;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private void getAppsList() {
		String action = Intent.ACTION_SEND;
		Intent intent = new Intent(action);
		intent.setType("image/*");
		PackageManager pm = getPackageManager();
		List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resInfo : resInfos) {
			String packageName = resInfo.activityInfo.packageName;
			if (!(packageName.equals("com.bridarel.supervault"))) {
				CharSequence label = resInfo.loadLabel(pm);
				Drawable icon = resInfo.loadIcon(pm);
				mAppsList.add(new ListItem(label.toString(), icon, packageName));
			}
		}
	}

	/**
	 * Shows the share targets with their icons. Picking one sends fileToSend to that package and
	 * marks the copy for later deletion; cancelling deletes the copy at once.
	 */
	private void showCustomChooser() {
		ListAdapter adapter = new ArrayAdapter<ListItem>(ImageGallerySuperVault.this,
				android.R.layout.select_dialog_item, android.R.id.text1,
				mAppsList) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Use super class to create the View
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);

				// 48 dp in pixels, rounded: at density 2.0, 48 * 2.0 + 0.5 = 96.5 gives 96 px, and
				// the 5 dp gap below gives 10 px.
				int dpS = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
				// Set the icon size 48 dip
				mAppsList.get(position).icon.setBounds(0, 0, dpS, dpS);
				tv.setCompoundDrawables(mAppsList.get(position).icon, null,
						null, null);
				// Add margin between image and text (support various screen
				// density)
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);

				return v;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(
				ImageGallerySuperVault.this);
		builder.setTitle("Share via:");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				// Leaving for the share target must not log out, and shareImage makes onDestroy or
				// the next CopyImage delete the copy.
				close = false;
				shareImage = true;
				dialog.dismiss();
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.setPackage(mAppsList.get(position).packageName);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileToSend)));
				startActivity(intent);
			}
		});

		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				new File(fileToSend).delete();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Makes a decrypted copy of one image for sharing, then opens the chooser. A previous shared
	 * copy is removed first, the encrypted file is copied into the send folder, and only the start
	 * and end of the copy are rewritten.
	 */
	private class CopyImage extends AsyncTask<String, Void, String> {

		private ProgressDialog mProgressDialog;

		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(ImageGallerySuperVault.this);
			mProgressDialog.setTitle("");
			mProgressDialog.setMessage("Loading file...");
			mProgressDialog.show();
		}

		protected String doInBackground(String... params) {
			if (shareImage) {
				shareImage = false;
				new File(fileToSend).delete();
			}
			// The send folder sits on the same volume as the image: the path up to the slash
			// before the vault folder name, plus CACHE_SEND_FOLDER_PATH. For example, a source
			// under /mnt/sdcard/ gives /mnt/sdcard followed by that constant.
			String folder = params[0].substring(0,
					params[0].indexOf("SuperVault") - 1)
					+ CACHE_SEND_FOLDER_PATH;

			// Check if the folder exist. If it does not exist, make the folder
			if (!(new File(folder).exists())) {
				new File(folder).mkdirs();
			}
			String s;
			// A free-space check through Utils.memoryAvailable comes before copying.
			if (!Utils.memoryAvailable(params[0], folder, 2)) {
				s = "no_enough_memory";
			} else {
				String sourcePath = params[0];
				// The copy takes the source's file name without its extension, so abc.dat becomes
				// abc in the send folder.
				String destPath = folder
						+ params[0].substring(
								params[0].lastIndexOf("/") + 1,
								params[0].lastIndexOf("."));
				File src = new File(sourcePath);
				File dest = new File(destPath);
				try {
					// copy the file to the send folder and decrypt its header
					FileChannel source = new FileInputStream(src).getChannel();
					try {
						FileChannel destination = new FileOutputStream(dest).getChannel();
						try {
							destination.transferFrom(source, 0, source.size());
						} finally {
							destination.close();
						}
					} finally {
						source.close();
					}
					File currentFile = new File(destPath);
					// For a copy of N bytes, len is N - 16. The first STRING_SIZE_DECRYPT bytes
					// are decrypted with key, the 16 bytes at len are saved, the decrypted bytes
					// are written at 0, the saved bytes at STRING_SIZE_ENCRYPT, and the file is
					// truncated to len.
					long len = currentFile.length() - 16;
					RandomAccessFile raw = new RandomAccessFile(currentFile, "rw");
					try {
					byte[] aux = new byte[16]; // stores authentication tag
					byte[] temp = new byte[STRING_SIZE_DECRYPT]; // stores
																	// written
																	// bytes
					raw.seek(0);
					raw.read(temp);
					byte[] dec = EncryptFile.decryptBytes(key, temp);
					raw.seek(len);
					raw.read(aux);
					raw.seek(0);
					raw.write(dec);
					raw.seek(STRING_SIZE_ENCRYPT);
					raw.write(aux);
					raw.setLength(len);
					} finally {
						raw.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return "ioex";
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					throw Utils.catchEx(e);
				}
				// Recorded only after a full rewrite, so the chooser and later deletions use a
				// finished copy.
				fileToSend = destPath;
				if (mAppsList == null || mAppsList.size() == 0) {
					getAppsList();
				}
				s = "success";
			}
			return s;
		}

		/**
		 * Only "success" opens the chooser; the other results show a space or storage toast.
		 */
		protected void onPostExecute(String result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}
			if (result.equals("success")) {
				showCustomChooser();
			} else if (result.equals("no_enough_memory")) {
				Toast.makeText(
						ImageGallerySuperVault.this,
						"There is not enough space in SuperVault "
										+ "partition to complete share process.",
						Toast.LENGTH_LONG).show();
			} else if (result.equals("ioex")) {
				Toast.makeText(
						ImageGallerySuperVault.this,
						"Error sharing file. Your SD card may be removed or mounted to a PC as a USB storage device.",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
