/*
 * Imports media from other apps' folders into this app's encrypted import folders. LoadVaultApps
 * lists the installed packages found in appsImport, and a row's button passes its package to
 * prepareImportFile. That method finds the source folder, sets vaultPath, vaultPackage and the
 * destination names, then starts ImportVaultFiles. The task counts files, prepares folders and
 * keys, and runs the reader for the source layout; each file gets an encrypted thumbnail, an
 * encrypted .vinfo path record and an encrypted head before its source is removed. sdState set to
 * NO_FILE marks a storage error that stops the loops, and stopping other than by the back key
 * broadcasts ACTION_LOGOUT, which finishes the activity.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ImportToSuperVault extends Activity {
	/**
	 * The five PACKAGE_NAME_ constants form the allow-list in appsImport and are matched against
	 * row button tags and vaultPackage. prepareImportFile sends every package other than VAULTY,
	 * HIDEITPRO and PHOTOVAULT to prepareImportFileFromGalleryLockLite.
	 */
	private static final String PACKAGE_NAME_VAULTY = "com.theronrogers.vaultyfree";
	private static final String PACKAGE_NAME_HIDEITPRO = "com.smartanuj.hideitpro";
	private static final String PACKAGE_NAME_GALLERYLOCKLITE = "ukzzang.android.gallerylocklite";
	private static final String PACKAGE_NAME_PHOTOVAULT = "com.droiddev.vault";
	private static final String PACKAGE_NAME_KEEPSAFE = "com.kii.safe";
	/**
	 * Relative to the external storage root; prepareImportFileFromHideItPro looks for Pictures or
	 * Videos entries directly inside it.
	 */
	private static final String HIDEITPRO_PATH = "/ProgramData/Android/Language/.fr";
	private static final int DIALOG_VAULT_NOT_FOUND = 0;
	/**
	 * These folder constants are both appended to superVaultAppPath and used as search-and-replace
	 * keys: a thumbnail folder is derived by replacing APP_IMAGE_FOLDER with
	 * APP_IMAGE_THUMBNAIL_FOLDER (or the video pair) inside a destination path. A destination must
	 * therefore contain the matching constant for its thumbnails to land in the thumbnail tree.
	 */
	private static final String APP_IMAGE_FOLDER = "/SuperVault/Image/";
	private static final String APP_IMAGE_THUMBNAIL_FOLDER = "/SuperVault/Thumbnail/Image/";
	private static final String APP_VIDEO_FOLDER = "/SuperVault/Video/";
	private static final String APP_VIDEO_THUMBNAIL_FOLDER = "/SuperVault/Thumbnail/Video/";
	private static final String THIRDGP_FIVE = "35";
	private static final String IMPORT_FOLDER_VAULTY = "Vaulty_Import";
	private static final String IMPORT_FOLDER_HIDEITPRO = "HideItPro_Import";
	private static final String IMPORT_FOLDER_PHOTOVAULT = "PhotoVault_Import";
	private static final String IMPORT_FOLDER_GALLERYLOCKLITE = "GalleryLockLite_Import";
	private static final String IMPORT_FOLDER_KEEPSAFE = "KeepSafe_Import";
	/**
	 * Each imported file has its first STRING_SIZE_ENCRYPT bytes replaced by their encryption. The
	 * difference 1216 − 1200 = 16 sizes the aux buffer, which saves the bytes at offsets 1200–1215
	 * to the end of the file before the encrypted block is written from offset 0.
	 */
	private static final int STRING_SIZE_ENCRYPT = 1200;
	private static final int STRING_SIZE_DECRYPT = 1216;
	/**
	 * NO_FILE is the value sdState takes after a storage failure. onPreExecute resets sdState to
	 * "ok", the import loops break when they see NO_FILE, and getFileExtens returns it so
	 * importFileNewVaulty can tell an unreadable header from an extension.
	 */
	private static final String NO_FILE = "com.bridarel.supervault.no_file";
	/**
	 * Below this SDK level makeVideoThumbnail skips ThumbnailUtils and uses a bundled icon.
	 */
	private static final int API_LEVEL_8 = 8;
	/**
	 * Sent by onStop and caught by the receiver registered in onCreate, which finishes this
	 * activity.
	 */
	private static final String ACTION_LOGOUT = "com.bridarel.supervault.ACTION_LOGOUT";
	
	/**
	 * Hex strings compared with the upper-case two-digit form built by getImageExt and
	 * getVideoExt. The image arrays are prefix tests of different lengths, while in the video
	 * arrays "xx" is a wildcard handled only by equalsStringArraysVideo.
	 */
	private static final String[] JPG_SIGNATURE = {"FF", "D8", "FF"};
	private static final String[] PNG_SIGNATURE = {"89", "50", "4E", "47"};
	private static final String[] BMP_SIGNATURE = {"42", "4D"};
	private static final String[] AVI_SIGNATURE = {"52", "49", "46", "46", "xx", "xx", "xx", "xx", "41", "56", "49", "20"};
	private static final String[] THIRDGP_SIGNATURE = {"00", "00", "00", "xx", "66", "74", "79", "70", "33", "67", "70", "xx"};
			
	/**
	 * appLabel and appPackage are appended by LoadVaultApps on its worker thread and read by index
	 * in onProgressUpdate; appsImport is the package allow-list rebuilt in onStart.
	 */
	private ArrayList<String> appLabel = new ArrayList<String>();
    private ArrayList<String> appPackage = new ArrayList<String>();
    /**
     * Source paths of one import run, cleared in onPreExecute. For most sources a trailing suffix
     * such as .txt or .hid has already been stripped, so the import methods add it back before
     * opening the file.
     */
    private ArrayList<String> imagePath = new ArrayList<String>();
    private ArrayList<String> videoPath = new ArrayList<String>();
    /**
     * The .vdata files of the newVaulty layout, rebuilt by getFilesPath.
     */
    private ArrayList<String> filesPath = new ArrayList<String>();
    private ArrayList<String> appsImport = new ArrayList<String>();
    private LoadVaultApps myAsync;
    private AppListAdapter appAdapter;
    private ListView mListView;
    private TextView mTextView;
    
    private ImportVaultFiles myImportAsync;
    private DatabaseHelper mDbh;
    private Context ctx;
    /**
     * Per-source destinations set by setDestinationFolderName; createDestinationFolders copies
     * them into importImagesToFolder and importVideosToFolder, which the import methods write to.
     */
    private String imageFolder;
    private String videoFolder;
    private String importImagesToFolder;
    private String importVideosToFolder;
    /**
     * Keys for the destination folders, obtained in createDestinationFolders. A null key means it
     * could not be made or read, and the matching ...FolderCreated flag is then false.
     */
    private byte[] imageFolderKey;
    private byte[] videoFolderKey;
    private byte[] userPassword;
    /**
     * False when Utils.getVaultPassword gave null or an empty array; onStart then shows the
     * no-result text instead of loading the app list.
     */
    private boolean passwordRetrieved;
    /**
     * Both vaultPath and vaultPackage must be set before ImportVaultFiles runs, because counting,
     * path collection and naming all branch on them.
     */
    private String vaultPath;
    private String vaultPackage;
    private ProgressDialog importProgressDialog;
    /**
     * Set as a side effect of getNumberOfFilesImported. createDestinationFolders makes a folder
     * only when its count is above zero, and onPostExecute warns only for a type that had files.
     */
    private int imagesNumber;
    private int videosNumber;
    private String screenType;
    /**
     * True when the vault was found at the storage root (vstdata-DONOTDELETE) rather than
     * DCIM/vault2; it selects the header-based import route.
     */
    private boolean newVaulty;
    private boolean imageFolderCreated;
    private boolean videoFolderCreated;
    /**
     * Set when the newVaulty route reaches a file of that type while its folder is ready;
     * onPostExecute removes a newly made folder whose flag stayed false.
     */
    private boolean importImagesNewVaulty;
    private boolean importVideosNewVaulty;
    /**
     * True when the destination folder existed before this run; onPostExecute never removes such a
     * folder.
     */
    private boolean imgFoldExt;
    private boolean vidFoldExt;
    private String sdState;
    /**
     * Set when decoding a source file fails, so a warning toast is shown while the run continues.
     */
    private boolean notAllFilesMoved;
    /**
     * Set by decodeVideo. True means the source .vdata was moved onto the destination path and
     * truncated, so on failure restoreFile has to move it back and reappend its trailer rather
     * than just delete a copy.
     */
    private boolean renamed;
    /**
     * Holds the trailer bytes that decodeVideo cuts off when it renames the source.
     */
    private byte[] restoreData;
    /**
     * Decides whether onStop broadcasts ACTION_LOGOUT; onKeyDown clears it for the back key.
     */
    private boolean close;
    private String superVaultAppPath;
    private BroadcastReceiver br;
    /**
     * False when the password could not be read for lack of storage; getView then disables each
     * row's import button.
     */
    private boolean buttonEnabled;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.import_to_super_vault_layout);
	
	    // FLAG_SECURE is only added above SDK 13.
	    if (Build.VERSION.SDK_INT > 13) {
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	    }
	
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(ACTION_LOGOUT);
	    // Any ACTION_LOGOUT broadcast, including the one this activity sends from onStop, finishes
	    // it; onDestroy unregisters the receiver.
	    br = new BroadcastReceiver() {
	
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            ImportToSuperVault.this.finish();
	        }
	    };
	    registerReceiver(br, intentFilter);
	    mDbh = new DatabaseHelper(this);
	    // The helper is opened only to read the root path that setDestinationFolderName puts in
	    // front of every destination, then closed.
	    superVaultAppPath = mDbh.getDBVaultPath();
	    mDbh.close();
	    close = true;
	    ctx = getBaseContext();
	    buttonEnabled = true;
	    // A missing algorithm is fatal through Utils.catchEx. An IOException only shows a
	    // no-storage toast and disables the buttons, and because userPassword then stays null,
	    // passwordRetrieved ends false.
	    try {
	        userPassword = Utils.getVaultPassword(ctx);
	    }
	    catch (NoSuchAlgorithmException e) {
	        throw Utils.catchEx(e);
	    }
	    catch (IOException e) {
	        Toast.makeText(this, R.string.import_files_no_sdcard, Toast.LENGTH_LONG)
	                .show();
	        buttonEnabled = false;
	    }
	
	    passwordRetrieved = true;
	    if (userPassword == null || userPassword.length == 0) {
	        passwordRetrieved = false;
	    }
	
	    screenType = Utils.getScreenType(ctx);
	    mListView = (ListView) findViewById(R.id.import_files_vault_list);
	    mTextView = (TextView) findViewById(R.id.import_files_label_no_result);
	    appAdapter = new AppListAdapter(getBaseContext());
	    mListView.setAdapter(appAdapter);
	    myAsync = null;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	
	    // The lists are cleared and the allow-list rebuilt on every start, so repeated starts do
	    // not add duplicate package names.
	    appLabel.clear();
	    appPackage.clear();
	    appsImport.clear();
	    appsImport.add(PACKAGE_NAME_GALLERYLOCKLITE);
	    appsImport.add(PACKAGE_NAME_HIDEITPRO);
	    appsImport.add(PACKAGE_NAME_KEEPSAFE);
	    appsImport.add(PACKAGE_NAME_PHOTOVAULT);
	    appsImport.add(PACKAGE_NAME_VAULTY);
	    if (passwordRetrieved) {
	        populateList();
	    }
	    else {
	        mListView.setVisibility(View.GONE);
	        mTextView.setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	
	    // Any stop not caused by the back key broadcasts ACTION_LOGOUT, which finishes this
	    // activity through its own receiver and reaches every other receiver of that action.
	    if (close) {
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(ACTION_LOGOUT);
	        sendBroadcast(broadcastIntent);
	    }
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    unregisterReceiver(br);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Clearing close before the stop that follows makes onStop skip the logout broadcast.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        close = false;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	private void populateList() {	
		myAsync  = new LoadVaultApps();
		myAsync.execute((Void)null);
	}
	
	/**
	 * label is the package name stored as the row button's tag, not the visible label. Matching
	 * ignores case, and both GALLERYLOCKLITE and KEEPSAFE fall through to the last branch.
	 */
	public void prepareImportFile(String label) {
		if (label.equalsIgnoreCase(PACKAGE_NAME_VAULTY)) {
			prepareImportFileFromVaulty();
		}
		else if (label.equalsIgnoreCase(PACKAGE_NAME_HIDEITPRO)) {
			prepareImportFileFromHideItPro();
		}
		else if (label.equalsIgnoreCase(PACKAGE_NAME_PHOTOVAULT)){
			prepareImportFileFromPhotoVault();
		}
		else {
			prepareImportFileFromGalleryLockLite(label);
		}
	}

	/**
	 * Looks only for one exactly named folder directly under DCIM; when it is absent the method
	 * returns without starting an import or showing a dialog.
	 */
	public void prepareImportFileFromPhotoVault() {
		String dcimPath = Environment.getExternalStorageDirectory().toString() + "/DCIM";
		vaultPackage = PACKAGE_NAME_PHOTOVAULT;
		File dcimFile = new File(dcimPath);
		if (dcimFile.exists()) {
			String[] foldersInDcimFile = dcimFile.list();			
			if (foldersInDcimFile != null && foldersInDcimFile.length > 0){
				for (int i = 0; i < foldersInDcimFile.length; i++) {
					if (foldersInDcimFile[i].equals("PhotoVault")) {					
						vaultPath = dcimPath + "/" + foldersInDcimFile[i];
						setDestinationFolderName();
						importFilesFromVault();
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Maps the package to its hidden folder name at the storage root and starts the import from
	 * the first exact match; nothing happens when none is found.
	 */
	public void prepareImportFileFromGalleryLockLite(String pack) {
		String rootPath = Environment.getExternalStorageDirectory().toString();
		String directory = "";
		if (pack.equals(PACKAGE_NAME_GALLERYLOCKLITE)) {
			vaultPackage = PACKAGE_NAME_GALLERYLOCKLITE;
			directory = ".gallery_lock";
		}
		else if (pack.equals(PACKAGE_NAME_KEEPSAFE)) {
			vaultPackage = PACKAGE_NAME_KEEPSAFE;
			directory = ".keepsafe";
		}
		File rootFile = new File(rootPath);
		if (rootFile.exists()) {
			String[] foldersInRootFile = rootFile.list();			
			if (foldersInRootFile != null && foldersInRootFile.length > 0){
				for (int i = 0; i < foldersInRootFile.length; i++) {
					if (foldersInRootFile[i].equals(directory)) {					
						vaultPath = rootPath + "/" + foldersInRootFile[i];
						setDestinationFolderName();
						importFilesFromVault();
						return;
					}
				}
			}
		}
	}
	
	/**
	 * DCIM/vault2 (case-insensitive) is checked first and marks the older layout. Only if it is
	 * missing is the storage root searched for vstdata-DONOTDELETE, which sets newVaulty.
	 * newVaulty must be set before importFilesFromVault, since counting and the import route read
	 * it; no dialog is shown when neither folder exists.
	 */
	public void prepareImportFileFromVaulty() {
		String dcimPath = Environment.getExternalStorageDirectory().toString() + "/DCIM";
		boolean found = false;
		vaultPackage = PACKAGE_NAME_VAULTY;
		File dcimFile = new File(dcimPath);
		int i;
		if (dcimFile.exists()) {
			String[] foldersInDcimFile = dcimFile.list();			
			if (foldersInDcimFile != null && foldersInDcimFile.length > 0){
				for (i = 0; i < foldersInDcimFile.length; i++) {
					if (foldersInDcimFile[i].equalsIgnoreCase("vault2")) {
						newVaulty = false;
						found = true;
						vaultPath = dcimPath + "/" + foldersInDcimFile[i];	
						setDestinationFolderName();
						importFilesFromVault();
						break;
					}
				}
			}
		}
		if (!found) {
			File root = new File(Environment.getExternalStorageDirectory().toString());
			String[] rootDirs = root.list();
			if (rootDirs != null && rootDirs.length > 0) {
				for (i = 0; i < rootDirs.length; i++) {
					if (rootDirs[i].equalsIgnoreCase("vstdata-DONOTDELETE")) {
						newVaulty = true;
						vaultPath = Environment.getExternalStorageDirectory().toString() + "/" + rootDirs[i];
						setDestinationFolderName();
						importFilesFromVault();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * vaultPath and vaultPackage are set before the check, so the not-found dialog reads this
	 * package. The import starts at the first Pictures or Videos entry in the listing.
	 */
	public void prepareImportFileFromHideItPro() {
		String hideItProPath = Environment.getExternalStorageDirectory().toString() + HIDEITPRO_PATH;
		boolean found = false;
		
		vaultPath = hideItProPath;
		vaultPackage = PACKAGE_NAME_HIDEITPRO;
		
		File hideItProFile = new File(hideItProPath);
		if (hideItProFile.exists()) {
			String[] files = hideItProFile.list();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].equalsIgnoreCase("Pictures") || files[i].equalsIgnoreCase("Videos")) {
						found = true;
						setDestinationFolderName();
						importFilesFromVault();
						break;
					}
				}
			}
		}
		if (!found) {
			showDialog(DIALOG_VAULT_NOT_FOUND);
		}
	}

	/**
	 * The image and video folders end in the same per-source import folder name. For example, with
	 * root "<r>" and VAULTY this gives "<r>" + APP_IMAGE_FOLDER + IMPORT_FOLDER_VAULTY. Any
	 * package not matched earlier, including KEEPSAFE, gets IMPORT_FOLDER_KEEPSAFE.
	 */
	private void setDestinationFolderName() {
		imageFolder = superVaultAppPath + APP_IMAGE_FOLDER;
		videoFolder = superVaultAppPath + APP_VIDEO_FOLDER;
		
		if (vaultPackage.equals(PACKAGE_NAME_VAULTY)) {
			imageFolder += IMPORT_FOLDER_VAULTY;
			videoFolder += IMPORT_FOLDER_VAULTY;
		}
		else if (vaultPackage.equals(PACKAGE_NAME_HIDEITPRO)) {
			imageFolder += IMPORT_FOLDER_HIDEITPRO;
			videoFolder += IMPORT_FOLDER_HIDEITPRO;
		}
		else if (vaultPackage.equals(PACKAGE_NAME_PHOTOVAULT)) {
			imageFolder += IMPORT_FOLDER_PHOTOVAULT;
			videoFolder += IMPORT_FOLDER_PHOTOVAULT;
		}
		else if (vaultPackage.equals(PACKAGE_NAME_GALLERYLOCKLITE)) {
			imageFolder += IMPORT_FOLDER_GALLERYLOCKLITE;
			videoFolder += IMPORT_FOLDER_GALLERYLOCKLITE;
		}
		else {
			imageFolder += IMPORT_FOLDER_KEEPSAFE;
			videoFolder += IMPORT_FOLDER_KEEPSAFE;
		}
	}

	/**
	 * A new task object is created each time, since an AsyncTask instance can be executed only
	 * once.
	 */
	private void importFilesFromVault() {
		myImportAsync  = new ImportVaultFiles();
		myImportAsync.execute((Void)null);
	}
	 
	/**
	 * Deletes only the folder's direct entries and then the folder. File.delete fails on a
	 * non-empty subdirectory, so nested content leaves the folder in place. onPostExecute uses
	 * this on newly created import folders that stayed unused.
	 */
	private void deleteFolder(String folder) {
		File dir = new File(folder);
		if (dir.listFiles() == null || dir.listFiles().length == 0) {
			dir.delete();
		}
		else {
			File[] fileList = dir.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				File fileItem = new File(fileList[i].getAbsolutePath());
				fileItem.delete();
			}
			dir.delete();
		}
	}
	
	/**
	 * Turns a stored name into a hashed name whose image extension is chosen by the stored suffix:
	 * .bin gives .jpg, .dll gives .png, .dat gives .gif and anything else gives .bmp. For example,
	 * "/p/abc.bin" keeps "abc", whose String.hashCode is 96354, giving "96354.jpg". A name without
	 * a dot makes substring throw.
	 */
	private String getImageName(String name) {
		String imgName = name.substring(name.lastIndexOf("/") + 1);
		if (imgName.endsWith(".bin")) {
			imgName = imgName.substring(0, imgName.lastIndexOf(".")).hashCode() + ".jpg";
		}
		else if (imgName.endsWith(".dll")) {
			imgName = imgName.substring(0, imgName.lastIndexOf(".")).hashCode() + ".png";
		}
		else if (name.endsWith(".dat")) {
			imgName = imgName.substring(0, imgName.lastIndexOf(".")).hashCode() + ".gif";
		}
		else {
			imgName = imgName.substring(0, imgName.lastIndexOf(".")).hashCode() + ".bmp";
		}
		return imgName;
	}
	
	/**
	 * Copies one source image into importImagesToFolder as "<hash>.<ext>.dat", writes its
	 * encrypted thumbnail and .vinfo, encrypts the head of the copy and deletes the source.
	 * Deleting the source comes last, so any earlier failure removes only what was written to the
	 * destination.
	 */
	private void importImage(String imgPath) throws NoSuchAlgorithmException {
		String imageThPath;
		String imagePath;
		String originalPath;
		String path;
		
		// Only HIDEITPRO files reach this branch; their paths are listed in full. Their extension
		// comes from getImageName, while imgName keeps the original base name for the recorded
		// camera path.
		if (!vaultPackage.equals(PACKAGE_NAME_VAULTY) && !vaultPackage.equals(PACKAGE_NAME_PHOTOVAULT) && !vaultPackage.equals(PACKAGE_NAME_KEEPSAFE)) {
			String imgName = imgPath.substring(imgPath.lastIndexOf("/") + 1, imgPath.lastIndexOf("."));
			String imageName = getImageName(imgPath);
			imgName += imageName.substring(imageName.lastIndexOf("."));
			imagePath = importImagesToFolder + "/" + imageName + ".dat";
			File file = new File(imagePath);
			if (file.exists()) {
				String name = "";
				int c = 1;
				String pName = imageName.substring(0, imageName.lastIndexOf("."));
				// ext is the last 8 characters, such as ".jpg.dat", which fits the three-letter
				// extensions getImageName produces. For example, if "96354.jpg.dat" exists the
				// loop tries "96354(1).jpg.dat", then "96354(2).jpg.dat", keeping the first free
				// name for both the file and its "thumb_" thumbnail.
				String ext = imagePath.substring(imagePath.length() - 8);
				while (file.exists()) {
					name = pName + "(" + c + ")";
					file = new File(importImagesToFolder, name + ext);
					c++;
				}
				imagePath = importImagesToFolder + "/" + name + ext;
				imageThPath = importImagesToFolder.replace(APP_IMAGE_FOLDER, APP_IMAGE_THUMBNAIL_FOLDER) + "/" + "thumb_" + name+ext;
			}
			else {
				imageThPath = importImagesToFolder.replace(APP_IMAGE_FOLDER, APP_IMAGE_THUMBNAIL_FOLDER) + "/thumb_" + imageName + ".dat";
			}
			// originalPath is what the .vinfo file records: a DCIM/Camera path built from the
			// source name, not the file's real location.
			originalPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/" + imgName;
			path = imgPath;
		}
		else {
			// Sources here were listed with their last suffix removed, so the real extension is
			// visible. The base is hashed and the extension kept, so "IMG_1.jpg" becomes
			// "<hash>.jpg"; .hid or .txt is then appended again to reach the file on disk.
			String imageName = imgPath.substring(imgPath.lastIndexOf("/") + 1);
			String imgName = imageName;
			imageName = imageName.substring(0, imageName.lastIndexOf(".")).hashCode() + imageName.substring(imageName.lastIndexOf("."));
			imagePath = importImagesToFolder + "/" + imageName + ".dat";
			File file = new File(imagePath);
			if (file.exists()) {
				String name = "";
				int c = 1;
				String pName = imageName.substring(0, imageName.lastIndexOf("."));
				String ext = imageName.substring(imageName.lastIndexOf(".")) + ".dat";
				while (file.exists()) {
					name = pName + "(" + c + ")";
					file = new File(importImagesToFolder, name + ext);
					c++;
				}
				imagePath = importImagesToFolder + "/" + name + ext;
				imageThPath = importImagesToFolder.replace(APP_IMAGE_FOLDER, APP_IMAGE_THUMBNAIL_FOLDER) + "/" + "thumb_" + name+ext;
			}
			else {
				imageThPath = importImagesToFolder.replace(APP_IMAGE_FOLDER, APP_IMAGE_THUMBNAIL_FOLDER) + "/thumb_" + imageName + ".dat";
			}
			originalPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/" + imgName;
			if (vaultPackage.equals(PACKAGE_NAME_KEEPSAFE)) {
				imgPath += ".hid";
			}
			else {
				imgPath += ".txt";
			}
			path = imgPath;
		}
		// The thumbnail is written first and then the .vinfo file; either failing deletes both
		// partial outputs. An IOException sets NO_FILE and leaves res false so nothing is copied,
		// while a missing algorithm is rethrown after the same cleanup.
		boolean res;
		try {
			res = makeImageThumbnail(imgPath, imageThPath);
			if (res) {
				makeImageInfoFile(originalPath, imagePath);
			}
		}
		catch (NoSuchAlgorithmException e) {
			File imBinF = new File(imageThPath);
			imBinF.delete();
			// The .vinfo name drops the final ".dat", so "96354.jpg.dat" pairs with
			// "96354.jpg.vinfo", the name makeImageInfoFile writes.
			File imInF  = new File(imagePath.substring(0, imagePath.lastIndexOf(".")) + ".vinfo");
			imInF.delete();
			throw Utils.catchEx(e);
		}
		catch (IOException e) {
			res = false;
			File imBinF = new File(imageThPath);
			imBinF.delete();
			File imInF  = new File(imagePath.substring(0, imagePath.lastIndexOf(".")) + ".vinfo");
			imInF.delete();
			sdState = NO_FILE;
		}
			
		if (res){
			RandomAccessFile raf = null;
			File imageFile = new File(path);
			File targetFile;
			long fileLength = imageFile.length();
			byte[] bytes = new byte[STRING_SIZE_ENCRYPT];
			byte[] aux = new byte[STRING_SIZE_DECRYPT - STRING_SIZE_ENCRYPT];
			
			targetFile = new File(imagePath);
			FileChannel source = null;
			FileChannel destination = null;
			boolean channelError = false;
			// The source is copied, not moved, so the original stays untouched until the encrypted
			// copy is complete.
			try {
				source = new FileInputStream(imageFile).getChannel();
				destination = new FileOutputStream(targetFile).getChannel();
				source.transferTo(0, source.size(), destination);
				destination.close();
				source.close();
			} 
			catch (IllegalArgumentException e) {
				channelError = true;
			}
			catch (NonReadableChannelException e) {
				channelError = true;
			}
			catch (NonWritableChannelException e) {
				channelError = true;
			}
			catch (ClosedChannelException e) {
				channelError = true;
			}
			catch (IOException e) {
				channelError = true;
				sdState = NO_FILE;
			}
			// A failed channel call, or a copy whose length differs from the source, counts as
			// failure: the channels are closed and the thumbnail, .vinfo and partial copy are
			// deleted. Only an IOException sets NO_FILE; other failures let the caller go on with
			// the next file.
			if ((channelError)||(imageFile.length() != targetFile.length())) {
				try {
					if (source != null) {
						source.close();
					}
					if (destination != null) {
						destination.close();
					}
				}
				catch (IOException e) {
					
				}
				File mImageBinF = new File(imageThPath);
				mImageBinF.delete();
				File mImageInF  = new File(imagePath.substring(0, imagePath.lastIndexOf(".")) + ".vinfo");
				mImageInF.delete();
				File freshF = new File(imagePath);
				freshF.delete();
			} 
			else {
				// Encrypts the head in place: bytes gets offsets 0–1199, aux gets 1200–1215 and is
				// appended at the old end, then the encrypted block is written from offset 0. A
				// 50,000-byte copy therefore grows to 50,016 bytes. In a file shorter than that,
				// the reads fill fewer bytes and the rest of each buffer stays zero. The source is
				// deleted only after raf.close succeeds.
				try {
					raf = new RandomAccessFile(targetFile,"rw");
					raf.read(bytes);
					raf.seek(STRING_SIZE_ENCRYPT);
					raf.read(aux);
					byte[] encBytes = EncryptFile.encryptBytes(imageFolderKey, bytes);
					raf.seek(fileLength);
					raf.write(aux);					
					raf.seek(0);
					raf.write(encBytes);
					raf.close();
					File freshF = new File(path);
					freshF.delete();	
				}
				catch (IOException e) {
					try {
						raf.close();
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
					File imageBinF = new File(imageThPath);
					imageBinF.delete();
					File imageInF  = new File(imagePath.substring(0, imagePath.lastIndexOf(".")) + ".vinfo");
					imageInF.delete();
					targetFile.delete();
				
					sdState = NO_FILE;
				}
			}
		}		
	}
	
	/**
	 * Decodes in two passes, first bounds only and then a subsampled bitmap. REQUIRED_SIZE is 192
	 * px on xLarge screens, otherwise 95 dp in pixels, rounded. For example, density 1.5 gives
	 * (int)(142.5 + 0.5) = 143, and a 2000×1500 image then gets inSampleSize 2000 / 143 = 13. The
	 * PNG result is encrypted with imageFolderKey into imageThPath, and an undecodable image gets
	 * the default thumbnail. The method returns true whenever nothing is thrown, so callers rely
	 * on exceptions for failure.
	 */
	private boolean makeImageThumbnail(String imgPath, String imageThPath) throws NoSuchAlgorithmException, IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        FileInputStream fis = new FileInputStream(new File(imgPath));
        BitmapFactory.decodeStream(fis, null, o);
        fis.close();
        int scalePic;
	    final int REQUIRED_SIZE;
	    // A null screen type is treated as not xLarge and stored.
	    if (screenType == null) {
	    		screenType = "notXLarge";
	    }
    		if (screenType.equalsIgnoreCase("xLarge")) {
			REQUIRED_SIZE = 192;
		}
	    else {
	    		float scale = getResources().getDisplayMetrics().density;
	    		REQUIRED_SIZE = (int) (95 * scale + 0.5f);
	    }
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
	    int dim = Math.max(width_tmp, height_tmp);
	    scalePic = dim / REQUIRED_SIZE;

	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize = scalePic;
        	fis = new FileInputStream(new File(imgPath));
        	Bitmap imageBitmap = BitmapFactory.decodeStream(fis, null, o2);
        	fis.close();
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    if (imageBitmap != null)
	    		imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		else {
			imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumbnail);
			imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		}
	    byte[] imageData = baos.toByteArray();
	    EncryptFile.encrypt(imageFolderKey, imageData, imageThPath);
	    imageBitmap.recycle();
        
		return true;
	}
	
	/**
	 * Writes the encrypted bytes of path, in the platform default charset, to a .vinfo file beside
	 * fileName named by dropping its last extension. For example, ".../96354.jpg.dat" gets
	 * ".../96354.jpg.vinfo". imageFolderKey must already be set.
	 */
	private void makeImageInfoFile(String path, String fileName) throws NoSuchAlgorithmException, IOException{
		String file = fileName.substring(0, fileName.lastIndexOf(".")) + ".vinfo";
		File f = new File(file);
		OutputStream out = new FileOutputStream(f);
		byte[] enc = EncryptFile.encryptBytes(imageFolderKey, path.getBytes());
		out.write(enc);
		out.close(); 
	}
	
	/**
	 * Unlike importImage, the head is encrypted in the source file itself, which is then renamed
	 * into importVideosToFolder; a channel copy is used when renameTo returns false. Names follow
	 * the image pattern: "<hash>.<ext>.dat" for the file, "thumb_<hash>.jpg.dat" for the thumbnail
	 * and "<hash>.<ext>.vinfo" for the info file.
	 */
	private void importVideo(String vidPath) throws NoSuchAlgorithmException {
		// vidPath usually has its storage suffix removed, such as ".../clip.mp4" for a stored
		// "clip.mp4.txt". videoName becomes "<hash of clip>.mp4", while vNm keeps "clip.mp4" for
		// the recorded camera path.
		String videoName = vidPath.substring(vidPath.lastIndexOf("/") + 1, vidPath.lastIndexOf("."));
		String vNm = videoName + vidPath.substring(vidPath.lastIndexOf("."));
		videoName = videoName.hashCode() + vidPath.substring(vidPath.lastIndexOf("."));
		String thName = videoName.substring(0, videoName.lastIndexOf("."));
		thName += ".jpg";
		String videoPath = importVideosToFolder + "/" + videoName + ".dat";
		File file = new File(videoPath);
		String vidName, videoThPath;
		if (file.exists()) {
			int c = 1;
			String name = "";
			String vName = videoName.substring(0, videoName.lastIndexOf("."));
			String ext1 = videoName.substring(videoName.lastIndexOf(".")) + ".dat";
			String ext2 = ".jpg.dat";
			// On a collision the loop tries "<hash>(1).mp4.dat", then "<hash>(2).mp4.dat", and so
			// on until a name is free. vidName drops ".dat" so the .vinfo file and the thumbnail
			// share the same numbered name.
			while (file.exists()) {
				name = vName + "(" + c + ")";
				file = new File(importVideosToFolder, name + ext1);
				c++;
			}
			vidName = name + ext1.substring(0, ext1.lastIndexOf("."));
			videoPath = importVideosToFolder + "/" + name + ext1;
			videoThPath = importVideosToFolder.replace(APP_VIDEO_FOLDER, APP_VIDEO_THUMBNAIL_FOLDER) + "/thumb_" + name + ext2;
		}
		else {
			vidName = videoName;
			videoThPath = importVideosToFolder.replace(APP_VIDEO_FOLDER, APP_VIDEO_THUMBNAIL_FOLDER) + "/thumb_" + thName + ".dat";
		}
		String originalPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/Video/" + vNm;
		String infoFilePath = importVideosToFolder + "/" + vidName + ".vinfo";
		String origPath;
		// Puts back the suffix each path collector removed: .txt for VAULTY and PHOTOVAULT, .slv
		// for GALLERYLOCKLITE (importVideoFromGLL strips it) and .hid for KEEPSAFE. HIDEITPRO
		// paths were never shortened.
		if (vaultPackage.equalsIgnoreCase(PACKAGE_NAME_VAULTY) || vaultPackage.equals(PACKAGE_NAME_PHOTOVAULT)) {
			origPath = vidPath + ".txt";
		}
		else {
			if (vaultPackage.equals(PACKAGE_NAME_GALLERYLOCKLITE)) {
				origPath = vidPath + ".slv";
			}
			else {
				if (vaultPackage.equals(PACKAGE_NAME_KEEPSAFE)) {
					origPath = vidPath + ".hid";
				}
				else {
					origPath = vidPath;
				}
			}			
		}
		
		// The thumbnail and info file are written before the source is touched. On an IOException
		// both are deleted, NO_FILE is set and the source is left as it was.
		boolean stop;
		try {
			makeVideoThumbnail(origPath, videoThPath);
			Utils.makeOriginalPathFile(infoFilePath, videoFolderKey, originalPath); 
			stop = false;
		}
		catch (NoSuchAlgorithmException e) {
			File imBinF = new File(infoFilePath);
			imBinF.delete();
			File imThF = new File(videoThPath);
			imThF.delete();
			throw Utils.catchEx(e);
		}
		catch (IOException e) {
			stop = true;
			sdState = NO_FILE;
			File imBinF = new File(infoFilePath);
			imBinF.delete();
			File imThF = new File(videoThPath);
			imThF.delete();
		}

		// From here the source itself changes: the 16 bytes at 1200–1215 are appended at its end
		// and the encrypted head is written at 0 before the file is moved. bytes, aux and
		// fileLength are kept so they can be handed to Utils.restoreFile if the move fails.
		if (!stop) {
			RandomAccessFile raf = null;
			File videoFile = new File(origPath);
			long fileLength = videoFile.length();
			byte[] bytes  = new byte[STRING_SIZE_ENCRYPT];
			byte[] aux = new byte[STRING_SIZE_DECRYPT - STRING_SIZE_ENCRYPT];

			try {
				raf = new RandomAccessFile(videoFile,"rw");
				raf.read(bytes);
				raf.seek(STRING_SIZE_ENCRYPT);
				raf.read(aux); 
				byte[] encBytes = EncryptFile.encryptBytes(videoFolderKey, bytes);
				raf.seek(fileLength);
				raf.write(aux);
				raf.seek(0);
				raf.write(encBytes);				
				File targetFile = new File(videoPath);
			
				// renameTo moves the encrypted source in one step. When it returns false, the
				// bytes are copied through raf's channel and the source is deleted only if the
				// lengths match. Otherwise the source goes to Utils.restoreFile with the saved
				// head, and the thumbnail and info file are removed.
				if(!videoFile.renameTo(targetFile)){					
					FileChannel source = raf.getChannel();
					FileChannel destination = new FileOutputStream(targetFile).getChannel();
					boolean channelError = false;
					try {
						source.transferTo(0, source.size(), destination);
						destination.close();
						source.close();
					} 
					catch (IllegalArgumentException e) {
						channelError = true;
					}
					catch (NonReadableChannelException e) {
						channelError = true;
					}
					catch (NonWritableChannelException e) {
						channelError = true;
					}
					catch (ClosedChannelException e) {
						channelError = true;
					}
					catch (IOException e) {
						channelError = true;

					}					
					if (!channelError && (videoFile.length() == targetFile.length())) {
						File freshF = new File(origPath);
						freshF.delete();
					}
					else {
						try {
							destination.close();
						}
						catch (IOException e) {
						}
						Utils.restoreFile(videoFile, bytes, aux, fileLength);
						File imageBinF = new File(infoFilePath);
						imageBinF.delete();
						File imThF = new File(videoThPath);
						imThF.delete();
					}
				}
				raf.close();	
				// Once the source has been moved or deleted, the GALLERYLOCKLITE companion .slt
				// file beside it is deleted too.
				if (vaultPackage.equals(PACKAGE_NAME_GALLERYLOCKLITE) && !videoFile.exists()) {
					File thFile = new File(vidPath + ".slt");
					thFile.delete();
				}
			}
			catch (IOException e) {
				// Any IOException in the in-place steps removes the info file and thumbnail and
				// hands the saved head to Utils.restoreFile. NO_FILE ends up set whether or not
				// that call throws.
				try {
					raf.close();	
					File imageBinF = new File(infoFilePath);
					imageBinF.delete();
					File imThF = new File(videoThPath);
					imThF.delete();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
				if (bytes != null && aux != null && bytes.length > 0 && aux.length > 0) {
					try {
						Utils.restoreFile(videoFile, bytes, aux, fileLength);
					}
					catch (IOException e1) {
						e1.printStackTrace();
						sdState = NO_FILE;
					}
				}
				sdState = NO_FILE;
			}
		}	
	}

	/**
	 * Below API_LEVEL_8 a bundled icon is used. On xLarge screens a MINI_KIND frame is scaled to
	 * 192×144, otherwise a MICRO_KIND frame is used. Every null bitmap falls back to the icon, so
	 * some PNG is always encrypted into vidThPath with videoFolderKey.
	 */
	private void makeVideoThumbnail(String vidPath, String vidThPath) throws NoSuchAlgorithmException, IOException {
		Resources res = getResources();
		Bitmap b;
		if(Build.VERSION.SDK_INT < API_LEVEL_8) {
			b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
		}
		else {
	    		if (screenType == null) {
	    			screenType = "notXLarge";
	    		}
    			if (screenType.equalsIgnoreCase("xLarge")) {
	    			Bitmap bmThumb = ThumbnailUtils.createVideoThumbnail(vidPath, Thumbnails.MINI_KIND);
	    			if (bmThumb == null)
	    				bmThumb = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
	    			b = Bitmap.createScaledBitmap(bmThumb, 192, 144, false);
	    		}
	    		else				
	    			b = ThumbnailUtils.createVideoThumbnail(vidPath, Thumbnails.MICRO_KIND);
		}
		if (b == null) {
			b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		b.compress(Bitmap.CompressFormat.PNG, 100, baos);
		
	    byte[] imageData = baos.toByteArray();
	    EncryptFile.encrypt(videoFolderKey, imageData, vidThPath);
	}
	
	/**
	 * Works for each media type that has files. A missing folder is created, its key is generated
	 * by Utils.generateDirectoryKeyFile and ...FoldExt is set false. An existing folder gets its
	 * key from Utils.getEncryptionKey using its last path segment and "image" or "video".
	 * ...FolderCreated is true only when a key came back, and the thumbnail folder is created if
	 * absent. Runs on the worker thread before any file is imported.
	 */
	private void createDestinationFolders() {
		File imgFile;
		if (imagesNumber > 0) {
			imgFile = new File(imageFolder);
			imageFolderKey = null;
			
			if (!imgFile.exists()) {
				imgFoldExt = false;
				imgFile.mkdirs();
				try {
					imageFolderKey = Utils.generateDirectoryKeyFile(imageFolder, userPassword, ctx, 0);
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					imageFolderCreated = false;
				}
				if (imageFolderKey == null) {
					imageFolderCreated = false;
				}
				else {
					imageFolderCreated = true;
				}	        	
				importImagesToFolder = imageFolder;
				String imgThFold = imageFolder.replace(APP_IMAGE_FOLDER, APP_IMAGE_THUMBNAIL_FOLDER);
				new File(imgThFold).mkdirs();
			}
			else {
				imgFoldExt = true;
				String folder;
				folder= imageFolder.substring(imageFolder.lastIndexOf("/") + 1);
				try {
					imageFolderKey = Utils.getEncryptionKey(folder, userPassword, "image");
				}
				catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					imageFolderCreated = false;
				}
				catch (IOException e) {
					e.printStackTrace();
					imageFolderCreated = false;
				}
				if (imageFolderKey == null) {
					imageFolderCreated = false;
				}
				else {
					imageFolderCreated = true;
				}
				importImagesToFolder = imageFolder;
				String imgThFold = imageFolder.replace(APP_IMAGE_FOLDER, APP_IMAGE_THUMBNAIL_FOLDER);
				imgFile = new File(imgThFold);
				if (!imgFile.exists()) {
					new File(imgThFold).mkdirs();
				}
			}
		}
	        
		File vidFile;
		if (videosNumber > 0) {
			vidFile = new File(videoFolder);
			videoFolderKey = null;
			if (!vidFile.exists()) {
				vidFoldExt = false;
				vidFile.mkdirs();
				try {
					videoFolderKey = Utils.generateDirectoryKeyFile(videoFolder, userPassword, ctx, 0);
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					videoFolderCreated = false;
				}
				
				if(videoFolderKey == null) {
					videoFolderCreated = false;
				}
				else {
					videoFolderCreated = true;
				}
	        	
				importVideosToFolder = videoFolder;
				String vidThFold = videoFolder.replace(APP_VIDEO_FOLDER, APP_VIDEO_THUMBNAIL_FOLDER);
				new File(vidThFold).mkdirs();			
			}
			else {
				vidFoldExt = true;
				String folder;
				folder= videoFolder.substring(videoFolder.lastIndexOf("/") + 1);
				try {
					videoFolderKey = Utils.getEncryptionKey(folder, userPassword, "video");
				}
				catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					videoFolderCreated = false;
				}
				catch (IOException e) {
					e.printStackTrace();
					videoFolderCreated = false;
				}
				if (videoFolderKey == null) {
					videoFolderCreated = false;
				}
				else {
					videoFolderCreated = true;
				}
				importVideosToFolder = videoFolder;
				String vidThFold = videoFolder.replace(APP_VIDEO_FOLDER, APP_VIDEO_THUMBNAIL_FOLDER);
				vidFile = new File(vidThFold);
				if (!vidFile.exists()) {
					new File(vidThFold).mkdirs();
				}
			}
		}
	}
	/**
	 * Returns the progress maximum and, through the helper it calls, sets imagesNumber and
	 * videosNumber. An unknown package returns 0, which makes onPreExecute show the not-found
	 * dialog.
	 */
	private int getNumberOfFilesImported(String vault, String pack) {
		int nr = 0;
		if (pack.equalsIgnoreCase(PACKAGE_NAME_VAULTY)) {
	        if (!newVaulty) {
	            nr = getNumberOfFilesImportedVaulty(vault);
	        } else {
	            nr = getNumberOfFilesImportedNewVaulty(vault);
	        }
	    }
	    else if (pack.equalsIgnoreCase(PACKAGE_NAME_HIDEITPRO)) {
	    		nr = getNumberOfFilesImportedHideItPro(vault);
		}
	    else if (pack.equalsIgnoreCase(PACKAGE_NAME_PHOTOVAULT)) {
	    		nr = getNumberOfFilesImportedPhotoVault(vault);
		}
	    else if (pack.equalsIgnoreCase(PACKAGE_NAME_GALLERYLOCKLITE)) {
    			nr = getNumberOfFilesImportedGalleryLockLite(vault);
		}
	    else if (pack.equalsIgnoreCase(PACKAGE_NAME_KEEPSAFE)) {
    			nr = getNumberOfFilesImportedKeepSafe(vault);
		}
	    return nr;
	}
	
	/**
	 * An Images folder with 12 entries counts 10 images, leaving two entries out of the count,
	 * while every entry of Videos counts. A missing folder lists as null and counts 0.
	 */
	private int getNumberOfFilesImportedVaulty (String vault) {
		int nr = 0;
		String imagesPath = vault + "/Images";
		String videosPath = vault + "/Videos";
		imagesNumber = 0;
		videosNumber = 0;
				
		File imagesFile = new File(imagesPath);
		String[] images = imagesFile.list();
		if (images != null) {
			nr += (images.length - 2);
			imagesNumber = images.length - 2;
		}
		
		File videosFile = new File(videosPath);
		String[] videos = videosFile.list();
		if (videos != null) {
			nr += videos.length;
			videosNumber = videos.length;
		}
		return nr;
	}
	
	/**
	 * This layout keeps all files in one folder with no type in the name, so imagesNumber and
	 * videosNumber both get the full count (entries minus one). Both folders are prepared, and
	 * onPostExecute later removes the one that received nothing.
	 */
	private int getNumberOfFilesImportedNewVaulty (String vault) {
		File dir = new File(vault);
		String[] files = dir.list();
		int nr = 0;
		imagesNumber = 0;
		videosNumber = 0;
		if (files != null) {
			nr = files.length - 1;
			imagesNumber = nr;
			videosNumber = nr;
		}
		
		return nr;
	}
	
	/**
	 * Counts files in each album folder whose name does not start with a dot. Images count as
	 * entries minus two when there are more than two; videos count every entry not starting with a
	 * dot.
	 */
	private int getNumberOfFilesImportedHideItPro (String vault) {
		int nr = 0;
		imagesNumber = 0;
		videosNumber = 0;
		String imagesPath = vault + "/Pictures";
		String videosPath = vault + "/Videos";
		
		File imagesFile = new File(imagesPath);
		String[] files = imagesFile.list();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (!files[i].startsWith(".")) {
					String folder = imagesPath + "/" + files[i];
					File foldFile = new File(folder);
					String[] foldFiles = foldFile.list();
					if (foldFiles != null && foldFiles.length > 2) {
						nr += (foldFiles.length - 2);
						imagesNumber += foldFiles.length - 2;
					}
				}
			}
		}
		
		File videosFile = new File(videosPath);
		String[] videos = videosFile.list();
		if (videos != null) {
			for (int j = 0; j < videos.length; j++) {
				if (!videos[j].startsWith(".")) {
					String folder = videosPath + "/" + videos[j];
					File foldFile = new File(folder);
					String[] foldFiles = foldFile.list();
					if (foldFiles != null && foldFiles.length > 0) {
						for (int i = 0; i < foldFiles.length; i++) {
							if (!foldFiles[i].startsWith(".")) {
								nr++;
								videosNumber++;
							}
						}
					}
				}
			}
		}
		return nr;
	}
	
	/**
	 * nr is every entry in the folder. The loop classifies entries only until one image and one
	 * video have been seen, because the two counts are used only as greater-than-zero flags. For
	 * example, a.jpg.txt, b.mp4.txt, c.png.txt stops after b with 1 and 1, and nr is 3.
	 */
	private int getNumberOfFilesImportedPhotoVault(String vault) {
		File dir = new File(vault);
		String[] files = dir.list();
		int nr = 0;
		imagesNumber = 0;
		videosNumber = 0;
		if (files != null) {
			nr = files.length;
			for (int i = 0; i < nr; i++) {
				if (files[i].endsWith(".3gp.txt") || files[i].endsWith(".mp4.txt") || files[i].endsWith(".avi.txt")) {
					videosNumber ++;
				}
				else {
					imagesNumber ++;
				}
				if (videosNumber > 0 && imagesNumber > 0) {
					break;
				}
			}
		}
		return nr;
	}
	
	/**
	 * Each subfolder of media adds half its entry count, so 10 entries add 5. The per-type flags
	 * are counted from .slv and .slm names until both types have been seen.
	 */
	private int getNumberOfFilesImportedGalleryLockLite(String vault) {
		int nr = 0;
		imagesNumber = 0;
		videosNumber = 0;
		File f = new File(vault, "media");
        String[] list = f.list();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                f = new File(vault, "media" + "/" + list[i]);
                if (f.isDirectory()) {
                		nr += f.list().length / 2;
                		if (videosNumber <= 0 || imagesNumber <= 0) {
                			String[] files = f.list();
                			if (files != null && files.length > 0) {
                				for (int j = 0; j < files.length; j++) {
                					if (files[j].endsWith(".slv")) {
                						videosNumber++;
                					} else if (files[j].endsWith(".slm")) {
                						imagesNumber++;
                					}
                				}
                			}
                		}
                }
            }
        }
		return nr;
	}
	
	/**
	 * Each subfolder adds its entry count minus one. The video suffixes are tested before the
	 * plain .hid test because a name such as "x.mp4.hid" also ends with ".hid".
	 */
	private int getNumberOfFilesImportedKeepSafe(String vault) {
		int nr = 0;
		imagesNumber = 0;
		videosNumber = 0;
		File dir = new File(vault);
		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					nr += files[i].list().length - 1;
					if (videosNumber <= 0 || imagesNumber <= 0) {
            			String[] images = files[i].list();
            			if (images != null && images.length > 0) {
            				for (int j = 0; j < images.length; j++) {
            					if (images[j].endsWith(".3gp.hid") || images[j].endsWith(".mp4.hid") || images[j].endsWith(".avi.hid")) {
            						videosNumber++;
            					} else if (images[j].endsWith(".hid")) {
            						imagesNumber++;
            					}
            				}
            			}
            		}
				}
			}
		}
		return nr;
	}

	/**
	 * Only the older VAULTY layout and HIDEITPRO reach these dispatchers, from ImportVaultFiles'
	 * last branch.
	 */
	private void getImagePath(String path, String pack) {
		if (pack.equalsIgnoreCase(PACKAGE_NAME_VAULTY)) {
			getImagePathVaulty(path);
		}
	    else {
	    		getImagePathHideItPro(path);
	    }
	}

	/**
	 * Keeps only .txt entries and stores them without ".txt", so ".../Images/a.jpg.txt" becomes
	 * ".../Images/a.jpg"; importImage appends the suffix again.
	 */
	private void getImagePathVaulty(String path) {
		String imagesPath = path + "/Images";
		File imagesFile = new File(imagesPath);
		File[] images = imagesFile.listFiles();
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				String item = images[i].getAbsolutePath();
				if (item.endsWith(".txt")) {
					imagePath.add(item.substring(0, item.lastIndexOf(".")));
				}
			}
		}		
	}
	
	/**
	 * Walks each album folder whose name does not start with a dot and adds its files by full
	 * path. The File and name listings of one folder are matched by index, so both calls must
	 * return entries in the same order.
	 */
	private void getImagePathHideItPro(String path) {
		String imagesPath = path + "/Pictures";
		File picturesFile = new File(imagesPath);
		File[] folders = picturesFile.listFiles();
		if (folders != null) {
			for (int i = 0; i < folders.length; i++) {
				String folder = folders[i].getAbsolutePath();
				if (!folder.substring(folder.lastIndexOf("/") + 1).startsWith(".") && folders[i].isDirectory()) {
					File[] images = folders[i].listFiles();
					String[] imagesNames = folders[i].list();
					if (imagesNames != null && images != null) {
						for (int j = 0; j < imagesNames.length; j++) {
							if (!imagesNames[j].startsWith(".")) {
								imagePath.add(images[j].getAbsolutePath());
							}
						}
					}	
				}
			}
		}
	}
	
	/**
	 * Entries with an image suffix before ".txt" go to imagePath and every other entry is treated
	 * as a video; both lose their final extension.
	 */
	private void getFilesPathPhotoVault(String path) {
		File files = new File(path);
		File[] filesList = files.listFiles();
		if (filesList != null) {
			for (int i = 0; i < filesList.length; i++) {
				String item = filesList[i].getAbsolutePath();
				if (item.endsWith(".jpeg.txt") || item.endsWith(".jpg.txt") || item.endsWith(".png.txt") || item.endsWith(".gif.txt") || item.endsWith(".bmp.txt")) {
					imagePath.add(item.substring(0, item.lastIndexOf(".")));
				}
				else {
					videoPath.add(item.substring(0, item.lastIndexOf(".")));
				}
			}
		}		
	}
	
	/**
	 * GALLERYLOCKLITE files sit one level below vault/media, KEEPSAFE files one level below the
	 * vault itself. Only subdirectories are passed on.
	 */
	private void getFilesPathGalleryLockLite(String path) {
		File files;
		if (vaultPackage.equals(PACKAGE_NAME_GALLERYLOCKLITE)) {
			files = new File(path, "media");
		}
		else {
			files = new File(path);
		}
		File[] filesList = files.listFiles();
		if (filesList != null) {
			for (int i = 0; i < filesList.length; i++) {
				if (filesList[i].isDirectory()) {
					getFilesPathGLL(filesList[i]);
				}
			}
		}		
	}
		
	/**
	 * GALLERYLOCKLITE paths are stored whole (.slv, .slm). KEEPSAFE paths lose ".hid", with the
	 * three video suffixes tested first because they also end in ".hid".
	 */
	private void getFilesPathGLL(File f) {
	    File[] list = f.listFiles();
	    if (list != null) {
	        for (int i = 0; i < list.length; i++) {
	        	 	String name = list[i].getAbsolutePath().toString();
	        	 	if (vaultPackage.equals(PACKAGE_NAME_GALLERYLOCKLITE)) {
		        	 	if (name.endsWith(".slv")) {
		        	 		videoPath.add(name);
		        	 	}
		        	 	else if (name.endsWith(".slm")) {
		        			imagePath.add(name);
		        		}
	        	 	}
	        	 	else {
	        			if (name.endsWith(".3gp.hid") || name.endsWith(".mp4.hid") || name.endsWith(".avi.hid")) {
	        				videoPath.add(name.substring(0, name.lastIndexOf(".")));
	        			}
	        			else if (name.endsWith(".hid")){
	        				imagePath.add(name.substring(0, name.lastIndexOf(".")));
	        			}
	        		}
	        }
	    }
	}
	
	private void getVideoPath(String path, String pack) {
		if (pack.equalsIgnoreCase(PACKAGE_NAME_VAULTY)) {
			getVideoPathVaulty(path);
		}
	    else {
	    		getVideoPathHideItPro(path);
	    }
	}

	private void getVideoPathVaulty(String path) {
		String videosPath = path + "/Videos";
		File videosFile = new File(videosPath);
		File[] videos = videosFile.listFiles();
		if (videos != null) {
			for (int i = 0; i < videos.length; i++) {
				String item = videos[i].getAbsolutePath();
				if (item.endsWith(".txt")) {
					videoPath.add(item.substring(0, item.lastIndexOf(".")));
				}
			}
		}		
	}
	
	private void getVideoPathHideItPro(String path) {
		String videosPath = path + "/Videos";
		File videosFile = new File(videosPath);
		File[] folders = videosFile.listFiles();
		if (folders != null) {
			for (int i = 0; i < folders.length; i++) {
				String folder = folders[i].getAbsolutePath();
				if (!folder.substring(folder.lastIndexOf("/") + 1).startsWith(".") && folders[i].isDirectory()) {
					File[] videos = folders[i].listFiles();
					String[] videosNames = folders[i].list();
					if (videosNames != null && videos != null) {
						for (int j = 0; j < videosNames.length; j++) {
							if (!videosNames[j].startsWith(".")) {
								videoPath.add(videos[j].getAbsolutePath());
							}
						}
					}	
				}
			}
		}
	}
	
	/**
	 * A managed dialog is cached by id after it is first created. removeDialog on OK discards it,
	 * so the next showDialog builds a message for whatever vaultPackage holds then.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alert = null;
        switch(id) {
            case DIALOG_VAULT_NOT_FOUND:
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle("No data found").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int id) {
            			removeDialog(DIALOG_VAULT_NOT_FOUND);
            		}
            	}); 
            	if (vaultPackage.equalsIgnoreCase(PACKAGE_NAME_VAULTY)) {
            		builder.setMessage("No data found to import. \"Vaulty Free\" vault is empty.");
            	}
            	else {
            		if (vaultPackage.equalsIgnoreCase(PACKAGE_NAME_HIDEITPRO)) {
            			builder.setMessage("No data found to import. \"Audio Manager\" vault is empty.");
            		}
            		else if (vaultPackage.equalsIgnoreCase(PACKAGE_NAME_PHOTOVAULT)) {
            			builder.setMessage("No data found to import. \"PhotoVault\"'s vault is empty.");
            		}
            		else if (vaultPackage.equalsIgnoreCase(PACKAGE_NAME_GALLERYLOCKLITE)) {
            			builder.setMessage("No data found to import. \"Gallery Lock Lite\" vault is empty.");
            		}
            		else { 
            			builder.setMessage("No data found to import. \"Keep Safe\" vault is empty.");
            		}  		
            	}
            	alert = builder.create();
            	break;
        }
        return alert;
    } 
	
	// import from new Vaulty
	private void importFilesFromNewVaulty() {
		// create arrays with image and video paths
		getFilesPath(vaultPath);
		
		// The flags start false for each run, and the dialog switches from indeterminate to
		// counted before the loop. Progress advances for every .vdata file, including files not
		// imported because their folder has no key, and the loop stops at the first NO_FILE.
		importImagesNewVaulty = false;
		importVideosNewVaulty = false;
		importProgressDialog.setIndeterminate(false);
		
		for (int i = 0; i < filesPath.size(); i++) {
			try{
				importFileNewVaulty(filesPath.get(i));
				importProgressDialog.incrementProgressBy(1);
			}
			catch (NoSuchAlgorithmException e) {
				throw Utils.catchEx(e);
			}
			if (sdState.equals(NO_FILE)) {
				break;
			}
		}
	}
	
	/**
	 * Only direct .vdata entries are collected. The list is cleared first so a second run does not
	 * repeat files.
	 */
	private void getFilesPath(String vPath) {
		File filesDir = new File(vPath);
		File[] filesList = filesDir.listFiles();
		filesPath.clear();
		if (filesList != null) {
			for (int i = 0; i < filesList.length; i++) {
				String fPath = filesList[i].getAbsolutePath();
				if (fPath.endsWith(".vdata")) {
					filesPath.add(fPath);
				}
			}
		}		
	}
	
	/**
	 * The type is read from the file header by getFileExtens. On a read error it returns NO_FILE,
	 * which sdState also holds by then, so the file is skipped. The four image extensions take the
	 * image route and everything else (avi, 3gp, mp4) the video route, each only when its
	 * destination folder has a key.
	 */
	private void importFileNewVaulty(String filePath) throws NoSuchAlgorithmException {
		String ext = getFileExtens(filePath);
		if (!ext.equals(sdState)) {
			if (ext.equals("jpg") || ext.equals("bmp") || ext.equals("gif") || ext.equals("png")) {
				if (imageFolderCreated) {
					importImagesNewVaulty = true;
					importImageNewVaulty(filePath, ext);
				}
			}
			else {
				if (videoFolderCreated) {
					importVideosNewVaulty = true;
					importVideoNewVaulty(filePath, ext);
				}
			}
		}
	}
	
	/**
	 * Names follow the other routes: "<hash>.<ext>.dat" in importImagesToFolder, with a numbered
	 * variant on collision. decodeImage writes the plain image there first and the thumbnail is
	 * made from that copy. The copy's head is then encrypted in place, and only after that is the
	 * .vdata source deleted. A decode failure keeps the source and sets notAllFilesMoved.
	 */
	private void importImageNewVaulty(String filePath, String ext) throws NoSuchAlgorithmException {
		String imageName = filePath.substring(filePath.lastIndexOf("/") + 1);
		String imgName = imageName.substring(0, imageName.lastIndexOf(".")) + "." + ext;
		imageName = imageName.substring(0, imageName.lastIndexOf(".")).hashCode() + "." + ext;
		
		String imageThPath;
		String imagePath = importImagesToFolder + "/" + imageName + ".dat";
		File file = new File(imagePath);
		if (file.exists()) {
			String name = "";
			int c = 1;
			String pName = imageName.substring(0, imageName.lastIndexOf("."));
			String ext1 = "." + ext + ".dat";
			while (file.exists()) {
				name = pName + "(" + c + ")";
				file = new File(importImagesToFolder, name + ext1);
				c++;
			}
			imagePath = importImagesToFolder + "/" + name + ext1;
			imageThPath = importImagesToFolder.replace(APP_IMAGE_FOLDER, APP_IMAGE_THUMBNAIL_FOLDER) + "/" + "thumb_" + name+ext1;
		}
		else {
			imageThPath = importImagesToFolder.replace(APP_IMAGE_FOLDER, APP_IMAGE_THUMBNAIL_FOLDER) + "/thumb_" + imageName + ".dat";
		}
		String originalPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/" + imgName;
		
		boolean res;
		if (decodeImage(filePath, imagePath)) {
			try {
				res = makeImageThumbnail(imagePath, imageThPath);
				if (res) {
					makeImageInfoFile(originalPath, imagePath);
				}
			}
			catch (NoSuchAlgorithmException e) {
				// Unlike importImage, the decoded copy is deleted here as well, since this run
				// wrote it.
				File imBinF = new File(imageThPath);
				imBinF.delete();
				File imInF  = new File(imagePath.substring(0, imagePath.lastIndexOf(".")) + ".vinfo");
				imInF.delete();
				File fileObjFresh = new File(imagePath);
				fileObjFresh.delete();
				throw Utils.catchEx(e);
			}
			catch (IOException e) {
				res = false;
				sdState = NO_FILE;
				File imBinF = new File(imageThPath);
				imBinF.delete();
				File imInF  = new File(imagePath.substring(0, imagePath.lastIndexOf(".")) + ".vinfo");
				imInF.delete();
				File fileObjFresh = new File(imagePath);
				fileObjFresh.delete();
			}
			
			if (res){
				RandomAccessFile raf = null;
				File imageFile = new File(imagePath);
				long fileLength = imageFile.length();
				byte[] bytes = new byte[STRING_SIZE_ENCRYPT];
				byte[] aux = new byte[STRING_SIZE_DECRYPT - STRING_SIZE_ENCRYPT];
				
				try {
					raf = new RandomAccessFile(imageFile,"rw");
					raf.read(bytes);
					raf.seek(STRING_SIZE_ENCRYPT);
					raf.read(aux);
					byte[] encBytes = EncryptFile.encryptBytes(imageFolderKey, bytes);
					raf.seek(fileLength);
					raf.write(aux);					
					raf.seek(0);
					raf.write(encBytes);
					raf.close();
					File freshF = new File(filePath);
					freshF.delete();	
				}
				catch (IOException e) {
					e.printStackTrace();
					try {
						raf.close();
						File imageBinF = new File(imageThPath);
						imageBinF.delete();
						File imageInF  = new File(imagePath.substring(0, imagePath.lastIndexOf(".")) + ".vinfo");
						imageInF.delete();
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
					imageFile.delete();
					sdState = NO_FILE;
				}
			}
		}
		else {
			notAllFilesMoved = true;
		}
	}
	
	/**
	 * Strips the wrapper from an image: the last byte, read as 0–255, is N; the copy starts at
	 * offset 8 and leaves out the last N + 4 bytes. For example, a 5,000-byte file whose last byte
	 * is 10 gives sfx 22, so 4,978 bytes from offset 8 are written. Returns true only when a
	 * single transferTo moved the whole length. A missing file returns false without setting
	 * NO_FILE; other IOExceptions set it.
	 */
	private boolean decodeImage(String filePath, String cacheImage) {
		long load, nr;
		byte[] bit = new byte[1];
		int sfx, number;
		RandomAccessFile raf = null;
		RandomAccessFile rafd = null;
		try {
			raf = new RandomAccessFile(filePath,"r");
			raf.seek(raf.length() - 1);
			raf.read(bit);
			// The hex round trip yields the same unsigned value as bit[0] & 0xff.
			String hex =  "0" + Integer.toHexString(bit[0] & 0xff);
			number = Integer.parseInt (hex.substring(hex.length() - 2).toUpperCase(),16);
			sfx = number + 4 + 8;
			
			FileChannel source = raf.getChannel();
			rafd = new RandomAccessFile(cacheImage,"rw");
			FileChannel destination = rafd.getChannel();
			load = source.size() - sfx;
			nr = source.transferTo(8, load, destination);
			source.close();
			destination.close();
			raf.close();
			rafd.close();
			if (nr >= load){
				return true;
			}
			else{
				return false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			sdState = NO_FILE;
		}
		finally {
			Utils.closeQuietly(raf);
			Utils.closeQuietly(rafd);
		}
		return false;
	}
	
	/**
	 * Naming matches importVideo. decodeVideo either moves the .vdata onto videoPath and cuts its
	 * trailer (renamed true) or writes a trimmed copy (renamed false). Every failure afterwards
	 * undoes according to renamed: restoreFile moves the file back, or the copy is deleted.
	 */
	private void importVideoNewVaulty(String filePath, String ext) throws NoSuchAlgorithmException {
		String videoName = filePath.substring(filePath.lastIndexOf("/") + 1);
		String vNm = videoName.substring(0, videoName.lastIndexOf(".")) + "." + ext;
		videoName = videoName.substring(0, videoName.lastIndexOf(".")).hashCode() + "." + ext;
		String thName = videoName.substring(0, videoName.lastIndexOf("."));
		thName += ".jpg";
		String videoPath = importVideosToFolder + "/" + videoName + ".dat";
		File file = new File(videoPath);
		String vidName, videoThPath;
		if (file.exists()) {
			String name = "";
			int c = 1;
			String vName = videoName.substring(0, videoName.lastIndexOf("."));
			String ext1 = "." + ext + ".dat";
			String ext2 = ".jpg.dat";
			while (file.exists()) {
				name = vName + "(" + c + ")";
				file = new File(importVideosToFolder, name + ext1);
				c++;
			}
			vidName = name + "." + ext;
			videoPath = importVideosToFolder + "/" + name + ext1;
			videoThPath = importVideosToFolder.replace(APP_VIDEO_FOLDER, APP_VIDEO_THUMBNAIL_FOLDER) + "/thumb_" + name + ext2;
		}
		else {
			vidName = videoName;
			videoThPath = importVideosToFolder.replace(APP_VIDEO_FOLDER, APP_VIDEO_THUMBNAIL_FOLDER) + "/thumb_" + thName + ".dat";
		}
		String originalPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/Video/" + vNm;
		String infoFilePath = importVideosToFolder + "/" + vidName + ".vinfo";
		
		boolean res;
		if (decodeVideo(filePath, videoPath)) { 
			try {
				makeVideoThumbnail(videoPath, videoThPath);
				Utils.makeOriginalPathFile(infoFilePath, videoFolderKey, originalPath); 
				res = true;
			}
			catch (NoSuchAlgorithmException e) {
				File imBinF = new File(infoFilePath);
				imBinF.delete();
				File imThF = new File(videoThPath);
				imThF.delete();
				if (renamed) {
					restoreFile(videoPath, filePath);
				}
				else {
					File videoF = new File(videoPath);
					videoF.delete();
				}
				throw Utils.catchEx(e);
			}
			catch (IOException e) {
				res = false;
				sdState = NO_FILE;
				File imBinF = new File(infoFilePath);
				imBinF.delete();
				File imThF = new File(videoThPath);
				imThF.delete();
				if (renamed) {
					restoreFile(videoPath, filePath);
				}
				else {
					File videoF = new File(videoPath);
					videoF.delete();
				}
			}
			if (res) {
				RandomAccessFile raf = null;
				File videoFile = new File(videoPath);
				long fileLength = videoFile.length();
				byte[] bytes  = new byte[STRING_SIZE_ENCRYPT];
				byte[] aux = new byte[STRING_SIZE_DECRYPT - STRING_SIZE_ENCRYPT];

				try {
					raf = new RandomAccessFile(videoFile,"rw");
					raf.read(bytes);
					raf.seek(STRING_SIZE_ENCRYPT);
					raf.read(aux); 
					byte[] encBytes = EncryptFile.encryptBytes(videoFolderKey, bytes);
					raf.seek(fileLength);
					raf.write(aux);
					raf.seek(0);
					raf.write(encBytes);	
					raf.close();
					File freshF = new File(filePath);
					freshF.delete();
				}
				catch (IOException e) {
					// setLength(fileLength) first drops the 16 appended bytes. If the source was
					// moved, the four-argument restoreFile also writes the plain head and aux back
					// before returning the file with its trailer.
					try {
						raf.setLength(fileLength);
						raf.close();
						File imageBinF = new File(infoFilePath);
						imageBinF.delete();
						File imThF = new File(videoThPath);
						imThF.delete();
						if (renamed) {
							if (bytes != null && aux != null && bytes.length > 0 && aux.length > 0) {
								restoreFile(videoPath, filePath, bytes, aux);
							}
							else {
								restoreFile(videoPath, filePath);
							}
						}
						else {
							videoFile.delete();
						}
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
					sdState = NO_FILE;
				}
			}
		}
		else {
			notAllFilesMoved = true;
		}
	}
	
	/**
	 * Nothing is skipped at the start, since getFileExtens reads video signatures from offset 0;
	 * only the last N + 4 bytes go, with N taken from the last byte. For example, 8,000 bytes
	 * whose last byte is 6 gives sfx 10, so 7,990 bytes stay. When renameTo succeeds, the trailer
	 * is saved in restoreData and the moved file is truncated in place. Otherwise the body is
	 * copied and restoreData is left alone.
	 */
	private boolean decodeVideo(String fpath, String vpath) {	
		long newSize, load, nr;
		int sfx;
		byte[] bit = new byte[1];
		String hex;
		int number;
		RandomAccessFile raf;
		File fOrig = new File(fpath);
		File fDest = new File(vpath);
		if (fOrig.renameTo(fDest)) {
			renamed = true;
			try {
				raf = new RandomAccessFile(vpath,"rw");
				raf.seek(raf.length() - 1);
				raf.read(bit);
				hex =  "0" + Integer.toHexString(bit[0] & 0xff);
				number = Integer.parseInt (hex.substring(hex.length() - 2).toUpperCase(),16);
				sfx = number + 4;
				restoreData = new byte[sfx];
				newSize = raf.length() - sfx;
				raf.seek(newSize);
				raf.read(restoreData);
				raf.setLength(newSize);
				raf.close();
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			catch (IOException e) {
				e.printStackTrace();
				sdState = NO_FILE;
				return false;
			}
		}
		else {
			try {
				raf = new RandomAccessFile(fpath,"r");
				raf.seek(raf.length() - 1);
				raf.read(bit);
				hex =  "0" + Integer.toHexString(bit[0] & 0xff);
				number = Integer.parseInt (hex.substring(hex.length() - 2).toUpperCase(),16);
				sfx = number + 4;

				FileChannel source = raf.getChannel();
				RandomAccessFile rafd = new RandomAccessFile(vpath,"rw");
				FileChannel destination = rafd.getChannel();
      
				load = source.size() - sfx;
				nr = source.transferTo(0, load, destination);
				source.close();
				destination.close();
				raf.close();
				rafd.close();
				renamed = false;
				if (nr >= load) {
					return true;					
				}
				else{
					return false;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} 
			catch (IOException e) {
				e.printStackTrace();
				sdState = NO_FILE;
				return false;
			}	
		}
		return true;
	}
	
	/**
	 * Undoes decodeVideo's rename by moving the file back and appending restoreData. If renameTo
	 * fails, the content is copied to the original path and the trailer written after it, leaving
	 * the file at vp in place. Errors are only printed.
	 */
	private void restoreFile(String vp, String fp) {
		File ch = new File(vp);
		File ds = new File(fp);
		if(!ch.renameTo(ds)){
			try{
				ByteBuffer buf = ByteBuffer.wrap(restoreData);
				RandomAccessFile rafs = new RandomAccessFile(ch, "r");		
				RandomAccessFile rafd = new RandomAccessFile(ds,"rw");	
				FileChannel source = rafs.getChannel();
					FileChannel destination = rafd.getChannel();
					long l = source.size();
					source.transferTo(0, source.size(), destination);
					source.close();
					destination.position(l);
					destination.write(buf);
					destination.close();
					rafs.close();
					rafd.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}	
		}
		else { 
			try {
				OutputStream fos = new FileOutputStream(ds, true);
				fos.write(restoreData);
				fos.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Like the two-argument version, but it also puts back the plain head: bytes at offset 0 and
	 * aux at STRING_SIZE_ENCRYPT. The caller has already truncated the appended aux, so
	 * restoreData lands right after the trimmed body.
	 */
	private void restoreFile(String vp, String fp, byte[] bytes, byte[] aux) {
		File ch = new File(vp);
		File ds = new File(fp);
		if(!ch.renameTo(ds)){
			try{
				ByteBuffer buf = ByteBuffer.wrap(restoreData);
				RandomAccessFile rafs = new RandomAccessFile(ch, "r");		
				RandomAccessFile rafd = new RandomAccessFile(ds,"rw");	
				FileChannel source = rafs.getChannel();
				FileChannel destination = rafd.getChannel();
				long l = source.size();
				source.transferTo(0, source.size(), destination);
				source.close();
				destination.position(l);
				destination.write(buf);
				destination.close();
				rafs.close();
				rafd.seek(0);
				rafd.write(bytes);
				rafd.seek(STRING_SIZE_ENCRYPT);
				rafd.write(aux);
				rafd.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}	
		}
		else { 
			try {
				RandomAccessFile raf = new RandomAccessFile(ds,"rw");
				raf.seek(0);
				raf.write(bytes);
				raf.seek(STRING_SIZE_ENCRYPT);
				raf.write(aux);
				raf.seek(ds.length());
				raf.write(restoreData);
				raf.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * If the first 8 bytes spell "obscured" the file is an image, and the 12 bytes after them hold
	 * its signature. Any other header is a video whose signature is taken from file bytes 0–11. A
	 * missing file leaves both arrays zeroed and still yields an extension; an IOException returns
	 * NO_FILE.
	 */
	private String getFileExtens(String file) {
		byte[] prfx = new byte[8];
		byte[] obscured = "obscured".getBytes();
		byte[] signature = new byte[12];
		
		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(file,"r");
			// get first 8 bytes
			raf.seek(0);
			raf.read(prfx);
			raf.seek(8);
			raf.read(signature);
			raf.close();			
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			sdState = NO_FILE;
			return sdState;
		}
		boolean image = true;
		for (int i = 0; i < prfx.length; i++) {
			if (prfx[i] != obscured[i]) {
				image = false;
				break;
			}
		}
		String e;
		if (!image) {
			byte[] videoSignature = new byte[12];
			// Builds bytes 0–11: prfx[i] goes to slot i, and signature[i] to slot 8 + i for i
			// below 4.
			for (int i = 0; i < prfx.length; i++) {
				videoSignature[i] = prfx[i];
				if (prfx.length+i < videoSignature.length) {
					videoSignature[prfx.length+i] = signature[i];
				}
			}			
			e = getVideoExt(videoSignature);
		}
		else {
			e = getImageExt(signature);
		}
		return e;
	}
	
	/**
	 * Only the first four bytes are converted; the rest of the array stays null, and
	 * equalsStringArrays never reads them because the longest image signature has four entries.
	 */
	private String getImageExt(byte[] signature) {
		String[] stringSignature = new String[signature.length];
		for (int i = 0; i < 4; i++) {
			String hex =  "0" + Integer.toHexString(signature[i] & 0xff);
			stringSignature[i] = hex.substring(hex.length() - 2).toUpperCase();
		}
		return imageExtension(stringSignature);
	}
	
	/**
	 * All 12 bytes are converted; AVI is tested before 3GP, and anything else is "mp4".
	 */
	private String getVideoExt(byte[] signature) {
		String[] stringSignature = new String[signature.length];
		for (int i = 0; i < signature.length; i++) {
			String hex =  "0" + Integer.toHexString(signature[i] & 0xff);
			stringSignature[i] = hex.substring(hex.length() - 2).toUpperCase();
		}
		return equalsStringArraysVideo(AVI_SIGNATURE, stringSignature) ? "avi" : (equalsStringArraysVideo(THIRDGP_SIGNATURE, stringSignature) ? "3gp" : "mp4");
	}
	
	/**
	 * Tests BMP, then JPG, then PNG as prefixes; a header that matches none is reported as "gif".
	 */
	private String imageExtension(String[] sign) {
		return equalsStringArrays(BMP_SIGNATURE, sign) ? "bmp" : (equalsStringArrays(JPG_SIGNATURE, sign) ? "jpg" : (equalsStringArrays(PNG_SIGNATURE, sign) ? "png" : "gif"))  ;
	}
	
	/**
	 * Compares only as many entries as s1 holds, so s1 acts as a prefix of sig, and sig must have
	 * at least that many entries.
	 */
	private boolean equalsStringArrays(String[] s1, String[] sig) {
		boolean z;
		for (int i = 0; i < s1.length; i++) {
			if (!s1[i].equals(sig[i])) {
				z = false;
				return z;
			}
		}
		return true;
	}
	
	/**
	 * "xx" in any slot but the last matches any byte; other entries are compared ignoring case.
	 * For example, a header that matches THIRDGP_SIGNATURE except for THIRDGP_FIVE in its last
	 * slot fails the 3GP test and is reported as "mp4" by getVideoExt.
	 */
	private boolean equalsStringArraysVideo(String[] signature, String[] videoSignature) {		
		boolean z = false;
		for (int i = 0; i < signature.length; i++) {
			if (i < signature.length - 1){
				if (signature[i].equalsIgnoreCase("xx") || signature[i].equalsIgnoreCase(videoSignature[i])) {
					continue;
				}
			}
			else {
				if (signature[i].equalsIgnoreCase("xx")) {
					// a trailing wildcard matches anything except "35"
					if (!videoSignature[i].equalsIgnoreCase(THIRDGP_FIVE)){
						continue;
					}
				} else {
					if (signature[i].equalsIgnoreCase(videoSignature[i])){
						continue;
					}
				}
			}
			return z;
		}
		return true;
	}
    		
	/**
	 * Images are processed first, then videos. An image advances progress only when
	 * importImageFromGLL returns true, which fails only when the header path could not be read;
	 * each video advances progress after its call. Both loops stop at NO_FILE.
	 */
	private void importFilesFromGalleryLockLite() {
		for (int i = 0; i < imagePath.size(); i++) {
			try {
				if (importImageFromGLL(imagePath.get(i))) {
					importProgressDialog.incrementProgressBy(1);
				}
			}
			catch (NoSuchAlgorithmException e) {
				throw Utils.catchEx(e);
			}
			if (sdState.equals(NO_FILE)) {
				break;
			}
		}
		for (int i = 0; i < videoPath.size(); i++) {
			try {
				importVideoFromGLL(videoPath.get(i));
				importProgressDialog.incrementProgressBy(1);
			}
			catch (NoSuchAlgorithmException e) {
				throw Utils.catchEx(e);
			}
			if (sdState.equals(NO_FILE)) {
				break;
			}
		}
	}
	
	/**
	 * Each file starts with a 1024-byte header holding the original path, whose extension names
	 * the destination, so an original ending ".jpg" gives "<hash>.jpg.dat". decodeGllImage copies
	 * the data after the header, and the thumbnail, .vinfo (recording that header path) and head
	 * encryption follow as in importImage. Finally the source and its .slt companion are deleted.
	 * An unreadable header sets NO_FILE.
	 */
	private boolean importImageFromGLL(String path) throws NoSuchAlgorithmException{					
		String imageName = path.substring(path.lastIndexOf("/") + 1);
		imageName = imageName.substring(0, imageName.lastIndexOf(".")).hashCode() + "";
		String imagePath = importImagesToFolder + "/" + imageName;
		
		String imageThPath;
		String originalPath = getOriginalPathGllImage(path);
		if (originalPath == null) {
			sdState = NO_FILE;
			return false;
		}
		String ext = originalPath.substring(originalPath.lastIndexOf(".")) + ".dat";
		imagePath += ext;
		File file = new File(imagePath);
		if (file.exists()) {
			String name = "";
			int c = 1;
			String pName = imageName;
			while (file.exists()) {
				name = pName + "(" + c + ")";
				file = new File(importImagesToFolder, name + ext);
				c++;
			}
			imagePath = importImagesToFolder + "/" + name + ext;
			imageThPath = importImagesToFolder.replace(APP_IMAGE_FOLDER, APP_IMAGE_THUMBNAIL_FOLDER) + "/" + "thumb_" + name+ext;
		}
		else {
			imageThPath = importImagesToFolder.replace(APP_IMAGE_FOLDER, APP_IMAGE_THUMBNAIL_FOLDER) + "/thumb_" + imageName + ext;
		}

		boolean res;
		if (decodeGllImage(path, imagePath)) {
			try {
				res = makeImageThumbnail(imagePath, imageThPath);
				if (res) {
					makeImageInfoFile(originalPath, imagePath);
				}
			}
			catch (NoSuchAlgorithmException e) {
				File imBinF = new File(imageThPath);
				imBinF.delete();
				File imInF  = new File(imagePath.substring(0, imagePath.lastIndexOf(".")) + ".vinfo");
				imInF.delete();
				File freshF = new File(imagePath);
				freshF.delete();
				throw Utils.catchEx(e);
			}
			catch (IOException e) {
				res = false;
				sdState = NO_FILE;
				File imBinF = new File(imageThPath);
				imBinF.delete();
				File imInF  = new File(imagePath.substring(0, imagePath.lastIndexOf(".")) + ".vinfo");
				imInF.delete();
				File freshF = new File(imagePath);
				freshF.delete();
			}
			
			if (res){
				RandomAccessFile raf = null;
				File imageFile = new File(imagePath);
				long fileLength = imageFile.length();
				byte[] bytes = new byte[STRING_SIZE_ENCRYPT];
				byte[] aux = new byte[STRING_SIZE_DECRYPT - STRING_SIZE_ENCRYPT];
				
				try {
					raf = new RandomAccessFile(imageFile,"rw");
					raf.read(bytes);
					raf.seek(STRING_SIZE_ENCRYPT);
					raf.read(aux);
					byte[] encBytes = EncryptFile.encryptBytes(imageFolderKey, bytes);
					raf.seek(fileLength);
					raf.write(aux);					
					raf.seek(0);
					raf.write(encBytes);
					raf.close();
					File freshF = new File(path);
					freshF.delete();
					String tp = path.substring(0, path.lastIndexOf(".")) + ".slt";
					File fileThPath = new File(tp);
					fileThPath.delete();
				}
				catch (IOException e) {	
					e.printStackTrace();
					try {
						raf.close();
						File imageBinF = new File(imageThPath);
						imageBinF.delete();
						File imageInF  = new File(imagePath.substring(0, imagePath.lastIndexOf(".")) + ".vinfo");
						imageInF.delete();
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
					sdState = NO_FILE;
					imageFile.delete();
				}
			}
		}
		else {
			notAllFilesMoved = true;
		}
		return true;
	}
	
	/**
	 * Reads the first 1024 bytes as UTF-8. Two decimal digits give the length L, one character is
	 * skipped, and the next L characters are the path: "12", one separator, then "/a/b/c/x.jpg"
	 * yields "/a/b/c/x.jpg". Returns null when the file cannot be read.
	 */
	private String getOriginalPathGllImage(String path) {
		String origPath = "";
		byte[] data = new byte[1024];
		FileInputStream fis;
		try {
			fis = new FileInputStream(new File(path));
			fis.read(data);
			fis.close();
		} catch (IOException e) {				
			e.printStackTrace();
			return null;
		}
		String s;
		String nrs;
		try {
			s = new String(data, "UTF-8");
			nrs = s.substring(0, 2);  // get numbers of caracters 
			origPath = s.substring(3, Integer.parseInt(nrs) + 3);
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}   
		return origPath;
	}
	
	/**
	 * Copies everything after the 1024-byte header, so a 50,000-byte file gives 48,976 bytes.
	 * Success and error handling match decodeImage.
	 */
	private boolean decodeGllImage(String path, String newPath) {
		long load, nr;
		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(path,"r");
			
			FileChannel source = raf.getChannel();
			RandomAccessFile rafd = new RandomAccessFile(newPath,"rw");
			FileChannel destination = rafd.getChannel();
			load = source.size() - 1024;
			nr = source.transferTo(1024, load, destination);
			
			source.close();
			destination.close();
			raf.close();
			rafd.close();
			
			if (nr >= load){
				return true;
			}
			else{
				return false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			sdState = NO_FILE;
		}
		return false;
	}
	
	/**
	 * Drops ".slv" so importVideo sees the real extension; importVideo appends ".slv" again for
	 * this package.
	 */
	private void importVideoFromGLL(String path) throws NoSuchAlgorithmException{
		String newPath = path.substring(0, path.lastIndexOf("."));
		importVideo(newPath);
	}

	 // use ImportVaultFiles AsyncTask to import files from vault
    private class ImportVaultFiles extends AsyncTask<Void, Void, Void> {
        /**
         * Set in onPreExecute when there is nothing to import, and applied again at the start of
         * doInBackground.
         */
        private boolean cancel;

        // runs on the UI thread before doInBackGround
        public void onPreExecute() {
            // Resetting sdState to anything but NO_FILE clears a storage error left by an earlier
            // run. The count also sets imagesNumber and videosNumber, which doInBackground relies
            // on. The dialog's maximum is the count; with no files the not-found dialog is shown
            // and the task cancelled.
            sdState = "ok";
            notAllFilesMoved = false;
            cancel = false;
            int numberOfFilesImported = getNumberOfFilesImported(vaultPath, vaultPackage);
            if (numberOfFilesImported > 0) {
                importProgressDialog = new ProgressDialog(ImportToSuperVault.this);
                importProgressDialog
                        .setMessage("Importing files to Super Vault. Please wait...");
                importProgressDialog.setCancelable(false);
                importProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                importProgressDialog.setMax(numberOfFilesImported);
                importProgressDialog.setProgress(0);
                importProgressDialog.setIndeterminate(true);
                importProgressDialog.show();
                imagePath.clear();
                videoPath.clear();
            } else {
                showDialog(DIALOG_VAULT_NOT_FOUND);
                cancel = true;
                myImportAsync.cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (cancel) {
                myImportAsync.cancel(true);
            }

            if (!isCancelled()) {
                // Folders and keys are prepared before any route runs, since every import method
                // writes to importImagesToFolder or importVideosToFolder with the keys set here.
                createDestinationFolders();
            }

            // The newVaulty layout and GALLERYLOCKLITE have their own loops that advance the
            // dialog directly; the remaining sources collect paths and report through
            // publishProgress.
            if (vaultPackage.equals(PACKAGE_NAME_VAULTY) && newVaulty) {
                importFilesFromNewVaulty();
            } else if (vaultPackage.equals(PACKAGE_NAME_GALLERYLOCKLITE)) {
                getFilesPathGalleryLockLite(vaultPath);
                importProgressDialog.setIndeterminate(false);
                importFilesFromGalleryLockLite();
            }
            else {
            		if (isCancelled()) {
            			return null;
            		}
            		else {
                    if (vaultPackage.equals(PACKAGE_NAME_PHOTOVAULT)) {
                        getFilesPathPhotoVault(vaultPath);
	            		}
	            		else if (vaultPackage.equals(PACKAGE_NAME_KEEPSAFE)) {
	        	        	getFilesPathGalleryLockLite(vaultPath);
	            		}
	            		else {
	                    getImagePath(vaultPath, vaultPackage);
	                    getVideoPath(vaultPath, vaultPackage);
	            		}
	                // Images are imported only when the folder has a key and a crypto.vkey file;
	                // otherwise File.delete removes the folder only if it is empty. Each attempted
	                // file publishes progress, and the loop ends at NO_FILE.
	                File keyFile = new File(imageFolder + "/crypto.vkey");
	                if (imageFolderCreated && keyFile.exists()) {
	                    for (int i = 0; i < imagePath.size(); i++) {
	                        if (!isCancelled()){
	                            try {
	                                importImage(imagePath.get(i));
	                                publishProgress();
	                            } catch (NoSuchAlgorithmException e) {
	                                throw Utils.catchEx(e);
	                            }
	                        }
	                        if (sdState.equals(NO_FILE)) {
	                            break;
	                        }
	                    }
	                } else {
	                    File impIm = new File(imageFolder);
	                    impIm.delete();
	                }
	                // Same rule as for images, applied to the video folder and videoPath.
	                File keyVidFile = new File(videoFolder + "/crypto.vkey");
	                if (videoFolderCreated && keyVidFile.exists()) {
	                    for (int i = 0; i < videoPath.size(); i++) {
	                        if (!isCancelled()){
	                            try {
	                                importVideo(videoPath.get(i));
	                                publishProgress();
	                            } catch (NoSuchAlgorithmException e) {
	                                throw Utils.catchEx(e);
	                            }
	                        }
	                        if (sdState.equals(NO_FILE)) {
	                            break;
	                        }
	                    }
	                } else {
	                    File impVi = new File(videoFolder);
	                    impVi.delete();
	                }
            		}
			}
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
            // The first update switches the bar from indeterminate to counted.
            if (importProgressDialog.isIndeterminate()) {
                importProgressDialog.setIndeterminate(false);
            }
            importProgressDialog.incrementProgressBy(1);
        }

        // runs on the UI thread after doInBackground
        @Override
        protected void onPostExecute(Void result) {
            // A storage error replaces every other message. For the new Vaulty layout, a newly
            // made folder that received no file is removed again; a folder that existed before is
            // kept. newVaulty outlives a Vaulty import, so the package is checked too.
            if (sdState.equals(NO_FILE)) {
                Toast.makeText(ImportToSuperVault.this, R.string.files_cannot_be_moved,
                        Toast.LENGTH_LONG).show();
            } else {
                if (vaultPackage.equals(PACKAGE_NAME_VAULTY) && newVaulty) {
                    if (!importImagesNewVaulty && !imgFoldExt) {
                        deleteFolder(importImagesToFolder);
                    }
                    if (!importVideosNewVaulty && !vidFoldExt) {
                        deleteFolder(importVideosToFolder);
                    }
                }
                // Folder-level failures are reported per type, and only for a type that had files
                // to import.
                if (!imageFolderCreated && !videoFolderCreated) {
                    Toast.makeText(ImportToSuperVault.this,
                            "Files could not be imported. Please try again later",
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!imageFolderCreated) {
                        if (imagesNumber > 0) {
                            Toast.makeText(ImportToSuperVault.this,
                                    "Images could not be imported. Please try again later",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (!videoFolderCreated) {
                        if (videosNumber > 0) {
                            Toast.makeText(ImportToSuperVault.this,
                                    "Videos could not be imported. Please try again later",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (notAllFilesMoved) {
                    Toast.makeText(ImportToSuperVault.this, "Not all files could be imported",
                            Toast.LENGTH_LONG).show();
                }
            }
            // Any exception from checking or dismissing the dialog is swallowed, so it cannot
            // escape onPostExecute.
            try {
                if (importProgressDialog.isShowing()) {
                    importProgressDialog.dismiss();
                }
            } catch (Exception e) {
            }
        }
	}
	
	 /**
	  * Scans installed packages on a worker thread and appends each allowed one to appLabel and
	  * appPackage before publishing its icon. onProgressUpdate pairs the n-th icon with the n-th
	  * entries, so count starts at -1 and is incremented first. Packages with a null versionName
	  * are skipped.
	  */
	 private class LoadVaultApps extends AsyncTask<Void, Drawable, Void> {
			private int count;
			// runs on the UI thread before doInBackGround
	       	public void onPreExecute() {
	       		count = -1;
		   	}
			
	        @Override
	        protected Void doInBackground(Void... params) {
	        	List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
	        	for(int i=0; i<packs.size(); i++) {
	        		if(!isCancelled()) {
	        			PackageInfo p = packs.get(i);
	        			if (p.versionName == null) {
	        				continue;					
	        			}
	        			if (appsImport.contains(p.applicationInfo.packageName)) {
	        				appLabel.add(p.applicationInfo.loadLabel(getPackageManager()).toString());
	        				appPackage.add(p.applicationInfo.packageName);
	        				Drawable icon = p.applicationInfo.loadIcon(getPackageManager());
	        				publishProgress(icon);
	        			}
	        		}
	        	}
	            return null;
	        }
	        
	        @Override
			public void onProgressUpdate(Drawable... value) {
	        	if (!isCancelled()) {
	        		count++;
	        		appAdapter.addItem(appLabel.get(count), value[0], appPackage.get(count));
	        		appAdapter.notifyDataSetChanged();
	        	}
			}
	        
	        // runs on the UI thread after doInBackground
	        @Override
	        protected void onPostExecute(Void result) {
	        	// When no allowed package is installed, the list is hidden and the no-result text
	        	// shown.
	        	if (appLabel.size() == 0) {
	     			mListView.setVisibility(View.GONE);
	     			mTextView.setVisibility(View.VISIBLE);
	     		}
	        }
	 }	
	
	/**
	 * Three parallel lists indexed by position hold each row's label, icon and the package name
	 * used as the import button's tag.
	 */
	class AppListAdapter extends BaseAdapter {
		
		private ArrayList<String> label = new ArrayList<String>();
		private ArrayList<Drawable> icon = new ArrayList<Drawable>();
		private ArrayList<String> buttonTag = new ArrayList<String>();
		private LayoutInflater mInflater;
	
		public AppListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return label.size();
		}

		@Override
		public Object getItem(int position) {
			return label.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private void addItem(String lbl, Drawable icn, String tag) {
			label.add(lbl);
			icon.add(icn);
			buttonTag.add(tag);
		}
		
		/**
		 * Reuses the cached ViewHolder when a row view is recycled. A new click listener is set on
		 * each bind and reads the tag at click time, so the row's current package is imported.
		 * buttonEnabled false disables the button.
		 */
		@Override
		public View getView(int position, View v, ViewGroup vg) {
			ViewHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.import_files_list_item_layout, null);
				holder = new ViewHolder();
				holder.mLabel = (TextView) v.findViewById(R.id.import_file_item_label);
				holder.mIcon = (ImageView) v.findViewById(R.id.import_file_item_icon);
				holder.mButton = (Button) v.findViewById(R.id.import_file_item_button);
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}
			holder.mLabel.setText(label.get(position));
			holder.mIcon.setImageDrawable(icon.get(position));
			holder.mButton.setTag(buttonTag.get(position));
			holder.mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prepareImportFile(v.getTag().toString());
				}
			});

			if(!buttonEnabled) {
				holder.mButton.setEnabled(false);
			}
			return v;
		}

		/**
		 * Caches a row's child views; the holder is stored as the row's tag.
		 */
		class ViewHolder {
			TextView mLabel;
			ImageView mIcon;
			Button mButton;
		}
	}
}
