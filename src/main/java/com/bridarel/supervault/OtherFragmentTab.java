/*
 * Lets the user browse external storage from its root, tick files and folders, and hide them by
 * moving them, encrypted, into a folder under the vault's /SuperVault/Other/ directory. Navigation
 * is a list of folder names, folderTraceList, which LoadFolderList joins onto the storage root to
 * list the current folder into FolderAdapter, folders first. Ticks feed several parallel path
 * lists that survive navigation. Each reload re-ticks entries found in those lists, and opening a
 * folder that was ticked as a whole expands the tick to its children. The hide menu item finds or
 * creates a destination folder, then MoveFile loads that folder's key and walks the selected
 * folders and root files. Each file becomes a .dat with a .vinfo companion and its source is
 * deleted.
 */
package com.bridarel.supervault;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * vaultPath must be set through newInstance before the view is created, because onCreateView and
 * every destination path are built from it.
 */
public class OtherFragmentTab extends Fragment
{
	/**
	 * Folder names entered below the storage root, in order. Joining them onto rootFolder gives
	 * the current folder, and the list is empty at the root.
	 */
	private ArrayList<String> folderTraceList = new ArrayList<String>();
	/**
	 * Names in the current listing, parallel with fileType. Folders sit at indexes below folderNum
	 * and files come after them.
	 */
	private ArrayList<String> folderList = new ArrayList<String>();
	private ArrayList<String> fileType = new ArrayList<String>();
	/**
	 * Names ticked in the current listing only. Each reload clears it and re-adds the names whose
	 * paths are still recorded in the path lists below.
	 */
	private ArrayList<String> selectedFiles = new ArrayList<String>();
	/**
	 * Destination choices for the move-to dialog, each shown as name(count) and sorted, with the
	 * Create New Folder entry always last.
	 */
	private ArrayList<String> listFolderOther = new ArrayList<String>();
	private String mFolderPath;
	private String vaultPath;
	private String rootFolder;
	private TextView mTextViewFolder;
	private TextView mTextViewEmpty;
	private ListView mListView;
	/**
	 * Number of folders already placed at the front of folderList during the current load. The
	 * next folder is inserted at this index.
	 */
	private int folderNum;
	private FolderAdapter folderAdapter;
	private Context context;
	private LoadFolderList myAsync;
	private MoveFile moveAsync;
	private boolean defaultFileFolder;
	private String defaultFolderOther;
	/**
	 * Full paths matching selectedFiles, one added per tick.
	 */
	private ArrayList<String> selectedFilesPath = new ArrayList<String>();
	/**
	 * Folders involved in the selection, parallel by index with folderSelectedState. A folder
	 * marked all is moved whole and recursively; one marked not_all only has its ticked files
	 * moved.
	 */
	private ArrayList<String> selectedFolderPath = new ArrayList<String>();
	private ArrayList<String> folderSelectedState = new ArrayList<String>();
	/**
	 * Ticked files that live below some non-root folder. Entries are removed as they are moved.
	 */
	private ArrayList<String> selectedFilesFromFolderPath = new ArrayList<String>();
	/**
	 * Ticked files that sit directly in the storage root. They are moved one by one, with no
	 * folder entry.
	 */
	private ArrayList<String> selectedOtherFilesPath = new ArrayList<String>();
	/**
	 * Key for the destination folder, loaded in MoveFile.onPreExecute and used for every file in
	 * that run.
	 */
	private byte[] encryptionKey;
	/**
	 * Set when a large file's copy fails its length check. It is reset before each move run and
	 * reported when the run ends.
	 */
	private boolean fileNotMoved;
	private ProgressDialog dialogProgress;
	/**
	 * Destination folder name, replaced by the full vault path before MoveFile runs, because
	 * MoveFile's onPreExecute reads this field.
	 */
	private String destFolder;
	
	private static final String PREF_FILE_NAME = "com.bridarel.Preferences";
    private static final String OPEN_TAG = "open";
	private static final String BACK_TAG = "back";
	private static final String OTHER_FOLDERS_PATH = "/SuperVault/Other/";
	private static final String DEFAULT_FOLDER = "Default";
	/**
	 * Status strings compared with the result of verifyDirExist. Only SAFE lets a move start.
	 */
	private static final String SAFE = "com.bridarel.supervault.safe";
	private static final String NOT_SAFE = "com.bridarel.supervault.not_safe";
	private static final String NO_FILE = "com.bridarel.supervault.no_file";
	
	/**
	 * Files longer than STRING_SIZE_DECRYPT bytes take the big-file path, which encrypts only
	 * their first STRING_SIZE_ENCRYPT bytes. Shorter files are encrypted whole.
	 */
	private static final int STRING_SIZE_ENCRYPT = 1200;
    private static final int STRING_SIZE_DECRYPT = 1216;
	/**
	 * Dialog id passed to the host activity's showDialog when asking the user for a destination.
	 */
	private static final int DIALOG_MOVE_TO = 15;
	
	/**
	 * Sets vaultPath directly on the new instance. onCreateView builds the default destination and
	 * the Other folder list from it, so a fragment created another way has no base path.
	 */
	public static OtherFragmentTab newInstance(String vaultPathName)
	{		
		OtherFragmentTab frg = new OtherFragmentTab();			
		frg.vaultPath = vaultPathName;
		return frg;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mLinearLayout = inflater.inflate(R.layout.load_other_file_layout,(ViewGroup) container, false);
		context = getActivity();
		// Browsing starts at the external storage root, and the selection rules treat this path as
		// the top level.
		rootFolder = Environment.getExternalStorageDirectory().toString();
		
		// When the defaultFileFolder preference is on, hiding skips the folder dialog and uses a
		// stored destination. The stored value is relative to vaultPath and falls back to
		// /SuperVault/Other/Default.
		defaultFileFolder = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("defaultFileFolder", false);
		if (defaultFileFolder)
		{
			SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
			defaultFolderOther = pref.getString("defaultOtherFolder", OTHER_FOLDERS_PATH + DEFAULT_FOLDER);
			defaultFolderOther = vaultPath + defaultFolderOther;
		}
		mTextViewFolder = (TextView)mLinearLayout.findViewById(R.id.load_other_file_current_folder_path);
		mTextViewEmpty = (TextView)mLinearLayout.findViewById(R.id.load_other_file_empty_folder);
        mListView = (ListView)mLinearLayout.findViewById(R.id.load_other_file_folder_list);
        // Lets focusable views inside rows take focus, so the click areas that FolderAdapter wires
        // up receive taps.
        mListView.setItemsCanFocus(true);
		folderAdapter = new FolderAdapter(context);
		mListView.setAdapter(folderAdapter);
		// Starts from the storage root with a freshly built destination list, then loads the root
		// listing in the background.
		folderTraceList.clear();
		listFolderOther.clear();
		getListOfFolderInOther();
		getFolderList();
		return mLinearLayout;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.load_ohter_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu (Menu menu) 
	{
		super.onPrepareOptionsMenu (menu);
		
		// The hide item is enabled only while something in the current listing is ticked.
		if (selectedFiles.size() > 0)
		{
			menu.findItem(R.id.menu_load_other_button_hide).setEnabled(true);
		}
		else
		{
			menu.findItem(R.id.menu_load_other_button_hide).setEnabled(false);
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
	    {        
	        case R.id.menu_load_other_button_hide:        	
	        	if (selectedFiles.size()==0)
				{
					Toast.makeText(getActivity(), "No files selected to hide.", Toast.LENGTH_SHORT).show();			
				}
				else
				{
					if (defaultFileFolder)
					{
						// Only the last path segment is passed, because moveFilesToVault adds
						// vaultPath and /SuperVault/Other/ itself. For example,
						// vaultPath/SuperVault/Other/Default gives Default.
						moveFilesToVault(defaultFolderOther.substring(defaultFolderOther.lastIndexOf("/") + 1));
					}
					else
					{
						// show dialog for folder selection
						((HideFileFragmentTabs)getActivity()).showDialog(DIALOG_MOVE_TO, "Others", vaultPath, selectedFiles.size(), listFolderOther);
						// The list is rebuilt after the dialog is requested, so its counts are
						// re-read the next time the dialog is built.
						listFolderOther.clear();
						getListOfFolderInOther();
					}			
				}
	            return true;
	        	
	        default:
	            return super.onOptionsItemSelected(item);        
	    }				
	}
	
	/**
	 * Loads the current folder with the open rules, so a folder recorded as all is expanded into
	 * its children.
	 */
	private void getFolderList()
	{
		myAsync = new LoadFolderList();
		myAsync.execute(OPEN_TAG);
	}
	
	/**
	 * Descends into a child of the current folder by name. The new task rebuilds mFolderPath from
	 * the extended trace.
	 */
	public void openFolder(String folder)
	{
		folderTraceList.add(folder);
		myAsync = new LoadFolderList();
		myAsync.execute(OPEN_TAG);
	}
	
	/**
	 * True while inside a subfolder, so a back press can go up one level instead of leaving.
	 * Callers check this before backFolder, which assumes the trace is not empty.
	 */
	public boolean executeBack()
	{
		if ((folderTraceList != null) && (folderTraceList.size() > 0))
		{	
			return true;
		}
		return false;	
	}
	
	/**
	 * mFolderPath still names the folder being left until the task's onPreExecute recomputes it,
	 * so the bookkeeping below applies to that folder.
	 */
	public void backFolder()
	{
		folderTraceList.remove(folderTraceList.size()-1);    /* Remove last folder from traceList */		
		if (!mFolderPath.equalsIgnoreCase(rootFolder))
		{
			// If anything is ticked in the folder being left, it is kept as a not_all entry so
			// MoveFile will visit it and move those files. If nothing is ticked, its entry is
			// dropped.
			if (selectedFiles.size() > 0)
			{
				if (!selectedFolderPath.contains(mFolderPath))
				{
					selectedFolderPath.add(mFolderPath);
					folderSelectedState.add("not_all");
				}
			}
			else
			{
				if (selectedFolderPath.contains(mFolderPath))
				{
					folderSelectedState.remove(selectedFolderPath.indexOf(mFolderPath));	
					selectedFolderPath.remove(mFolderPath);
				}
			}
		}
		
		myAsync = new LoadFolderList();
		// The back rules re-tick entries in the parent and give it a not_all mark when a ticked
		// child is found, without expanding any folder.
		myAsync.execute(BACK_TAG);
	}
	
	public void openFile(String file)
	{		
		File f = getFilePath(file);
		HideFileFragmentTabs.getInstance().setClose(false);		
		
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// The wildcard type lets the system offer any app that can view the file.
		intent.setDataAndType(Uri.fromFile(f), "*/*");
		startActivity(intent);		
	}
	
	/**
	 * Joins rootFolder, each trace entry and the name with slashes. For root R, trace [Docs, Work]
	 * and name a.pdf, it returns R/Docs/Work/a.pdf.
	 */
	private File getFilePath(String file)
	{
		String mFilePath;
		if (folderTraceList.size() == 0)
		{
			mFilePath = rootFolder;
		}
		else
		{
			mFilePath = rootFolder;
			for (int i = 0; i < folderTraceList.size(); i++)
			{
				mFilePath = mFilePath + "/" + folderTraceList.get(i);
			}
		}
		mFilePath = mFilePath + "/" + file;
		File f = new File(mFilePath);
		return f;
	}
	
	/**
	 * Records a tick the user made in the current listing and updates the path lists that MoveFile
	 * later walks.
	 */
	public void selectListItem(String item)
	{
		String itemPath = mFolderPath + "/" + item;
		selectedFiles.add(item);
		selectedFilesPath.add(itemPath);
		
		// The first tick in a non-root folder marks that folder not_all, overwriting an all mark
		// if one is there, so the mover handles its contents file by file.
		if (selectedFiles.size() == 1) 
    	{
    		if (!mFolderPath.equalsIgnoreCase(rootFolder))
    		{
    			if (!selectedFolderPath.contains(mFolderPath))
    			{
    				selectedFolderPath.add(mFolderPath);
    				folderSelectedState.add("not_all");
    			}
    			else
    			{
    				folderSelectedState.set(selectedFolderPath.indexOf(mFolderPath), "not_all");
    			}
    		}
    	}
		
		// A ticked subfolder is marked all and later moved recursively. A ticked file goes to the
		// root list or the below-root list, depending on where it sits.
		if (new File(itemPath).isDirectory())
		{
			selectedFolderPath.add(itemPath);
			folderSelectedState.add("all");
		}
		else
		{
			if (mFolderPath.equalsIgnoreCase(rootFolder))
			{
				selectedOtherFilesPath.add(itemPath);
			}
			else
			{				
				selectedFilesFromFolderPath.add(itemPath);
			}
		}
	}
	
	/**
	 * Re-ticks an entry found during a reload. Only the current-view lists and the adapter change,
	 * because the path lists already record the entry; the state argument is not read.
	 */
	public void selectListItem(String item, String state)
	{		
		String itemPath = mFolderPath + "/" + item;
		selectedFiles.add(item);
		selectedFilesPath.add(itemPath);
		
		folderAdapter.selectItem(item);
	}
		
	/**
	 * Reverses selectListItem. The path lists are expected to hold itemPath already, since
	 * positions are looked up with indexOf.
	 */
	public void unSelectListItem(String item)
	{		
		String itemPath = mFolderPath + "/" + item;		
		selectedFiles.remove(item);
		selectedFilesPath.remove(itemPath);
		
		if (new File(itemPath).isDirectory())
		{
			// A folder marked not_all was opened and had contents ticked, so its own entry and
			// every file and folder entry under itemPath/ are dropped. i is stepped back after
			// each removal so the element shifted into place is not skipped.
			if (folderSelectedState.get(selectedFolderPath.indexOf(itemPath)).equalsIgnoreCase("not_all"))
			{
				folderSelectedState.remove(selectedFolderPath.indexOf(itemPath));
				selectedFolderPath.remove(itemPath);
				
				for (int i = 0; i < selectedFilesFromFolderPath.size(); i++)
				{
					if (selectedFilesFromFolderPath.get(i).startsWith(itemPath + "/"))
					{						
						selectedFilesFromFolderPath.remove(i);
						i--;
					}
				}
				for (int i = 0; i < selectedFolderPath.size(); i++)
				{
					if (selectedFolderPath.get(i).startsWith(itemPath + "/"))
					{						
						selectedFolderPath.remove(i);
						folderSelectedState.remove(i);
						i--;
					}
				}
			}
			else
			{
				// A folder marked all has no child entries of its own, so only its pair of entries
				// is removed.
				folderSelectedState.remove(selectedFolderPath.indexOf(itemPath));
				selectedFolderPath.remove(itemPath);
			}
		}
		else
		{
			if (mFolderPath.equalsIgnoreCase(rootFolder))
			{
				selectedOtherFilesPath.remove(itemPath);
			}
			else
			{				
				selectedFilesFromFolderPath.remove(itemPath);
			}
		}
		
		// Once nothing is ticked here, a non-root folder no longer needs its not_all mark.
		if (selectedFiles.size() == 0)
    	{	
    		if (!mFolderPath.equalsIgnoreCase(rootFolder))
    		{		
    			folderSelectedState.remove(selectedFolderPath.indexOf(mFolderPath));
    			selectedFolderPath.remove(mFolderPath);
    		}
    	}
	}
	
	private void addFolderToList(String folder, String type)
	{
		folderAdapter.addFolder(folder, type);
		folderAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Counts the files the move will process, to size the progress bar. This is every file at any
	 * depth under all-marked folders plus each individually ticked file. An all folder with two
	 * files and a subfolder holding three, plus one root file, gives 6.
	 */
	private int getFilesNumber()
	{
		int size = 0;
		for (int i = 0; i < selectedFolderPath.size(); i++)
		{
			if (folderSelectedState.get(i).equalsIgnoreCase("all"))
			{
				size = size + getNum(selectedFolderPath.get(i));
			}
		}
		size = size + selectedFilesFromFolderPath.size();
		size = size + selectedOtherFilesPath.size();
		return size;	
	}
	
	/**
	 * Recursively counts the non-directory entries under fold. An empty folder, or one whose
	 * listing is null, counts 0.
	 */
	private int getNum(String fold)
	{
		int num = 0;
		File f = new File(fold);	
		String []list = f.list();
		if ((list == null) || (list.length < 1))
		{
			return num;
		}
		for (int i = 0; i < list.length; i++)
		{
			if (new File(fold + "/" + list[i]).isDirectory())
			{
				num = num + getNum(fold + "/" + list[i]);
			}
			else
			{
				num++;
			}
		}
		return num;
	}
	
	/**
	 * Lists the vault's Other directory for the move-to dialog, each entry as name(n) with n from
	 * Utils.getItemChNr, sorted ignoring case. Create New Folder is appended last even when the
	 * directory cannot be listed.
	 */
	private void getListOfFolderInOther()
	{
		String path = vaultPath + OTHER_FOLDERS_PATH;
        File folders = new File(path);	 
        String item;
        int nr;
		File[] folderL = folders.listFiles();
		if (folderL != null)
		{
			for (int i = 0; i < folderL.length; i++)
			{
				item = folderL[i].getAbsolutePath();
				nr = Utils.getItemChNr(item);
				listFolderOther.add(item.substring(item.lastIndexOf("/") + 1) + "(" + nr + ")");
			}
			Collections.sort(listFolderOther, new Utils().new SortIgnoreCase());
			listFolderOther.add("Create New Folder");
			return;
		}
		listFolderOther.add("Create New Folder");
	}
	
	/**
	 * Inserts a newly created folder just before the trailing Create New Folder entry and shows
	 * the dialog again with it.
	 */
	public void updateListFolder(String folder)
	{		
		listFolderOther.add(listFolderOther.size() - 1, folder);
		((HideFileFragmentTabs)getActivity()).showDialog(DIALOG_MOVE_TO, "Others", vaultPath, selectedFiles.size(), listFolderOther);
	}
	
	/* Returns SAFE if the folder exists, otherwise the result of creating it */
	private String verifyDirExist(String folder) throws NoSuchAlgorithmException, IOException
	{
		String folderPath = vaultPath + OTHER_FOLDERS_PATH + folder;
		File dir = new File(folderPath);
		if (!dir.exists())
		{
			// The first element is the result of Utils.generateDirectoryKeyFile for the new
			// folder, so that result alone decides whether the move goes ahead.
			String[] aux = createNewFolder(folder);
			return aux[0];
		}		
		return SAFE;
	}
	
	/* Move selected files to VAULT_PATH/SuperVault/Other/toFolder (Default if null) */
	public void moveFilesToVault(String toFolder)
	{		
		destFolder = (toFolder == null) ? (DEFAULT_FOLDER) : toFolder;
		String folderExist = NO_FILE;
		// Algorithm errors map to NOT_SAFE and I/O errors to NO_FILE. Any result other than SAFE
		// shows a toast and nothing is moved.
		try
		{
			folderExist = verifyDirExist(destFolder);
		}
		catch (NoSuchAlgorithmException e)
		{
			folderExist = NOT_SAFE;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			folderExist = NO_FILE;
			e.printStackTrace();
		}
		if (folderExist.equals(SAFE))
		{
			// destFolder becomes the full path here and is also passed as the task parameter.
			// MoveFile.onPreExecute reads the field to load that folder's key, so this assignment
			// must come before execute.
			destFolder = vaultPath + OTHER_FOLDERS_PATH + destFolder;
			moveAsync = new MoveFile();
			moveAsync.execute(destFolder);
		}
		else
		{
			Toast.makeText(getActivity(), R.string.destination_folder_not_found, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Handles one top-level entry. A folder uses its mark in folderSelectedState, so it must be
	 * present in selectedFolderPath; a file goes straight to moveFileToVault. Only the single-file
	 * branch can return false.
	 */
	private Boolean moveFile(String file, String foldName) throws NoSuchAlgorithmException, IOException
	{
		Boolean success = true;
		File f = new File(file);
		if (f.isDirectory())
		{
			if (folderSelectedState.get(selectedFolderPath.indexOf(file)).equals("all"))
			{
				moveAllFilesFromFolder(file, foldName);
			}
			else
			{
				moveSelectedFilesFromFolder(file, foldName);
			}
		}
		else
		{				
			success = moveFileToVault(file, foldName);
		}
		return success;
	}
	
	/**
	 * Moves everything under an all-marked folder, then deletes the folder. File.delete only
	 * removes an empty directory, so a folder still holding an unmoved file stays in place.
	 */
	private void moveAllFilesFromFolder(String file, String foldName) throws NoSuchAlgorithmException, IOException
	{
		File f = new File(file);	
		String[] subFile = f.list();
		if ((subFile == null) || (subFile.length < 1))
		{
			f.delete();
			return;
		}
		for (int i = 0; i < subFile.length; i++)
		{
			moveAllFile(file + "/" + subFile[i], foldName);
		}
		f.delete();
	}
	
	/**
	 * Recursive helper for all-marked folders. Each subdirectory is deleted once its listing is
	 * empty, and each file is moved and counted on the progress bar.
	 */
	private Boolean moveAllFile(String file, String foldName) throws NoSuchAlgorithmException, IOException
	{
		Boolean success = true;
		File f = new File(file);
		if (f.isDirectory())
		{
			String []subFile = f.list();
			if (subFile.length > 0)
			{
				for (int i = 0; i < subFile.length; i++)
				{				
					moveAllFile(file + "/" + subFile[i], foldName);
				}			
			}
			if (f.list().length == 0)
			{
				f.delete();
			}
		}
		else
		{
			success = moveFileToVault(file, foldName);
		}
		return success;
	}
	
	/**
	 * Moves the ticked files whose path starts with this folder's path and removes each one from
	 * the shared list. A file already reached through an ancestor's not_all entry is therefore not
	 * moved again when a deeper entry is processed. The i-- keeps the loop on the element shifted
	 * into place.
	 */
	private void moveSelectedFilesFromFolder(String file, String foldName) throws NoSuchAlgorithmException, IOException
	{
		for (int i = 0; i < selectedFilesFromFolderPath.size(); i++)
		{
			if ((i < selectedFilesFromFolderPath.size()) && selectedFilesFromFolderPath.get(i).startsWith(file))
			{					
				moveFileToVault(selectedFilesFromFolderPath.get(i), foldName);
				selectedFilesFromFolderPath.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * Large files go through moveBigFile, which deletes the source itself. Small files are deleted
	 * here only after moveSmallFile returns true. The progress bar advances once per file either
	 * way, matching getFilesNumber.
	 */
	private boolean moveFileToVault(String file, String foldName) throws NoSuchAlgorithmException, IOException
	{
		File f = new File(file);
		boolean success = true;
		if (f.length() > STRING_SIZE_DECRYPT)
		{
			success = moveBigFile(file, foldName);
			if (!success)
			{
				fileNotMoved = true;
			}
			dialogProgress.incrementProgressBy(1);
		}
		else
		{
			if (moveSmallFile(file, foldName))
			{
				File fil = new File(file);
				fil.delete();
			}
			dialogProgress.incrementProgressBy(1);
		}
		return success;
	}
	
	/**
	 * Copies the file into foldName as name.dat with a .vinfo companion, then encrypts only its
	 * head in place, so the whole file is never held in memory. A failed or short copy deletes
	 * both outputs and returns false, keeping the source. An I/O error after the .vinfo exists
	 * deletes the outputs and rethrows.
	 */
	private boolean moveBigFile(String file, String foldName) throws NoSuchAlgorithmException, IOException
	{			
		String fileName = Utils.getFileName(file);
		String targetFile = foldName + "/" + fileName + ".dat";			
		String infoFile = foldName + "/" + fileName + ".vinfo";
		RandomAccessFile raf = null;
		byte[] enc;					
		File f = new File(file);	
		long fileLength = f.length();			
					
		/* Verify if name already exists... */
		File tgFile = new File(targetFile);
		// When name.dat exists, a counter is inserted before the extension until a free name is
		// found. With a.txt.dat taken it tries a(1).txt.dat, then a(2).txt.dat, and the .vinfo
		// name follows whichever is chosen.
		if (tgFile.exists())
		{			
			String fName;
			String name = "";
			String ext = "";
			// extract extension			
			if (fileName.lastIndexOf(".") >= 0)
			{
				fName = fileName.substring(0, fileName.lastIndexOf("."));
				ext =  fileName.substring(fileName.lastIndexOf(".")); 
			}
			else
			{
				fName = fileName;
			}
			// append (nr) until the name is free
			int c = 1;
			String n;
			while (tgFile.exists())
			{					
				name = fName + "(" + c + ")";
				c++;					
				n = foldName + "/" + name + ext + ".dat";
				tgFile = new File(n);
			}				
			fileName = name + ext;
			
			targetFile = foldName + "/" + fileName + ".dat";			
			infoFile = foldName + "/" + fileName + ".vinfo";
		}
		
		/* large file */
		byte[] bytes = new byte[STRING_SIZE_ENCRYPT];
		byte[] aux = new byte[16];
		
		/* Create meta information file */
		try
		{
			// The .vinfo companion is written with the same key before any data is copied. A
			// partly written one is removed if writing fails.
			Utils.makeOriginalPathFile(infoFile, encryptionKey, file);
		}
		catch (IOException e)
		{
			new File(infoFile).delete();
			throw e;
		}
		
		/* Copy file to Vault, using Channels to transfer contents */
		File tF = new File(targetFile);	
		FileChannel source = new FileInputStream(f).getChannel();
		FileChannel destination;
		try
		{
			destination = new FileOutputStream(tF).getChannel();
		}
		catch (IOException e)
		{
			source.close();
			throw e;
		}
		boolean transferException = false;
		try 
        {
			// transferTo may copy fewer bytes than asked, so the length comparison below catches
			// that case as well as the listed channel exceptions.
			source.transferTo(0, source.size(), destination);
			destination.close();
			source.close();
        }
		catch (@SuppressWarnings("hiding") IllegalArgumentException | NonReadableChannelException | NonWritableChannelException | ClosedChannelException e) 
        {
        	transferException = true; 
        }
        catch (@SuppressWarnings("hiding") IOException e)
        {
        	destination.close();
			source.close();
			tF.delete();
			new File(infoFile).delete();
			throw e;
        }
		/* We will check the transfer status */
		if (transferException || (f.length() != tF.length()) )
		{
			/* Some error occurred, keep the original file */
			destination.close();
			source.close();
			tF.delete();
			new File(infoFile).delete();
			return false;
		}
		try
		{
			/* File is transferred properly, encrypt it */
			raf = new RandomAccessFile(tF, "rw");
			raf.read(bytes);
			raf.seek(STRING_SIZE_ENCRYPT);
			raf.read(aux);
			raf.close();
				
			enc = EncryptFile.encryptBytes(encryptionKey, bytes);			
			raf = new RandomAccessFile(tF, "rw");
			raf.seek(0);
			raf.write(enc);
			raf.seek(fileLength);
			raf.write(aux);
			raf.close();
			
			f.delete();
		}
		catch (IOException e)
		{
			if (raf != null) 
			{
				raf.close();
			}
			tF.delete();
			new File(infoFile).delete();
			throw e;
		}
		
		return true;
	}
	
	/**
	 * Reads the whole file into one array, sized from f.length() before the read, and has
	 * EncryptFile.encrypt write the result as name.dat next to a .vinfo companion. The caller
	 * deletes the source only when this returns true.
	 */
	private boolean moveSmallFile(String file, String foldName) throws NoSuchAlgorithmException, IOException
	{
		String fileName = Utils.getFileName(file);
		String targetFile = foldName + "/" + fileName + ".dat";			
		String infoFile = foldName + "/" + fileName + ".vinfo";
		byte[] enc;
		
		File f = new File(file);
		enc = new byte[(int)f.length()];
		
		/* Verify if name already exists... */
		File tgFile = new File(targetFile);
		// Uses the same collision renaming as moveBigFile, a(1).txt, a(2).txt and so on, for both
		// output names.
		if (tgFile.exists())
		{			
			String fName;
			String name = "";
			String ext = "";
			// extract extension			
			if (fileName.lastIndexOf(".") >= 0)
			{
				fName = fileName.substring(0, fileName.lastIndexOf("."));
				ext =  fileName.substring(fileName.lastIndexOf(".")); 
			}
			else
			{
				fName = fileName;
			}
			// append (nr) until the name is free
			int c = 1;	
			while (tgFile.exists())
			{					
				name = fName + "(" + c + ")";
				c++;					
				targetFile = foldName + "/" + name + ext + ".dat";
				tgFile = new File(targetFile);
			}				
			fileName = name + ext;
			
			targetFile = foldName + "/" + fileName + ".dat";			
			infoFile = foldName + "/" + fileName + ".vinfo";
		}
					
		/* Create meta information file */
		try
		{
			Utils.makeOriginalPathFile(infoFile, encryptionKey, file);
		}
		catch (IOException e)
		{
			new File(infoFile).delete();
			throw e;
		}
		
		/* Encrypt file and write it to Vault */
		try 
		{
			InputStream io = new FileInputStream(f);
			try
			{
				// A single read call is used to fill enc. Files reaching this path are at most
				// STRING_SIZE_DECRYPT bytes long.
				io.read(enc);
			}
			finally
			{
				io.close();
			}
			
			EncryptFile.encrypt(encryptionKey, enc, targetFile);
		} 
		catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
			if ((new File(targetFile)).exists())
				(new File(targetFile)).delete();
			new File(infoFile).delete();
			throw e1;
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
			if ((new File(targetFile)).exists())
				(new File(targetFile)).delete();
			new File(infoFile).delete();
			throw e;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			if ((new File(targetFile)).exists())
				(new File(targetFile)).delete();
			new File(infoFile).delete();
			throw e;
		}
		
		return true;
	}
	
	/* Returns the key file result and the folder name */
	private String[] createNewFolder(String name) throws NoSuchAlgorithmException, IOException
	{		
		/* Create folder */
		String folderPath = vaultPath + OTHER_FOLDERS_PATH + name;
		String res = Utils.generateDirectoryKeyFile(folderPath, context, 0);
		
		return new String[] {res, name};		
	}
	
	/* ADAPTER */
	class FolderAdapter extends BaseAdapter
	{
		private ArrayList<String> folderListAdapter = new ArrayList<String>();
		private ArrayList<String> fileTypeAdapter = new ArrayList<String>();
		private ArrayList<String> selectedItems = new ArrayList<String>();
		private LayoutInflater mInflater;
		/**
		 * Number of folders at the front of the adapter's lists. New folders are inserted at this
		 * index so they stay ahead of files, in arrival order, while files are appended.
		 */
		private int folderNumber;
		int itemPosition;
		
		public String pressed;

		public FolderAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
            folderNumber = 0;
        }	
		
	    public void addFolder(String folder, String type)
	    {
	    	if (type.equalsIgnoreCase("folder"))
	    	{
	    		folderListAdapter.add(folderNumber, folder);
	    		fileTypeAdapter.add(folderNumber, type);
	    		folderNumber++;
	    	}
	    	else
	    	{
	    		folderListAdapter.add(folder);
	    		fileTypeAdapter.add(type);
	    	}
	    }
	    
	    @Override
		public int getCount()
	    {
			return folderListAdapter.size();
		}
		
	    @Override
		public Object getItem(int position)
		{
			return folderListAdapter.get(position);
		}
		
	    @Override
		public long getItemId(int position)
		{
			return position;
		}
		
	    /**
	     * Drops a name and its type. For a folder it also decrements folderNumber, so later
	     * inserts still land right after the last folder.
	     */
	    public void removeFolder(String folder)
	    {
	    	if (fileTypeAdapter.get(folderListAdapter.indexOf(folder)).equalsIgnoreCase("folder"))
	    	{
	    		folderNumber--;
	    	}
	    	fileTypeAdapter.remove(folderListAdapter.indexOf(folder));
	    	folderListAdapter.remove(folder);    	
	    }
	    
	    /**
	     * Resets the lists and the folder boundary before a reload. Ticks are kept separately in
	     * selectedItems.
	     */
	    public void clearData()
	    {
	    	folderListAdapter.clear();
	    	fileTypeAdapter.clear();
	    	folderNumber = 0;
	    }
	    
	    public void selectItem(String item)
	    {
	    	selectedItems.add(item);
	    }
	    
	    public void unSelectItem(String item)
	    {
	    	selectedItems.remove(item);
	    }
	    
	    public void unSelectAllItems()
	    {
	    	selectedItems.clear();
	    	notifyDataSetChanged();
	    }
		
	    /**
	     * Reuses the row's ViewHolder and tags both click areas with the row's name. The listeners
	     * read the name from the clicked view, not from a position captured when the view was
	     * first built.
	     */
	    @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			itemPosition = position;
			ViewHolder holder;
			
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.load_other_file_item_layout, null);
				holder = new ViewHolder();
				holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.check_box_other_file_item);
				holder.mImageFolder = (ImageView)convertView.findViewById(R.id.icon_file_other_file_item);
				holder.mImageOpen = (ImageView)convertView.findViewById(R.id.icon_button_open_other_file_item);
				holder.mLinearLayout = (LinearLayout)convertView.findViewById(R.id.load_other_file_item);
				holder.mLinearLayoutCheck = (LinearLayout)convertView.findViewById(R.id.load_other_file_check_box_item);
				holder.mTitleText = (TextView)convertView.findViewById(R.id.file_name_other_file_item);
				convertView.setTag(holder);
			}
			else
			{				
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.mLinearLayoutCheck.setTag(folderListAdapter.get(position));
			holder.mLinearLayout.setTag(folderListAdapter.get(position));			
			holder.setActions();
			holder.setViews(position);
			
			return convertView;
		}
		
		class ViewHolder
		{
			ImageView mImageFolder;
			TextView mTitleText;
			CheckBox mCheckBox;
			ImageView mImageOpen;
			LinearLayout mLinearLayout;
			LinearLayout mLinearLayoutCheck;
			
			/**
			 * File rows hide the open icon and folder rows show it. The box is ticked when the
			 * name is in selectedItems, which each reload rebuilds.
			 */
			public void setViews(int position)
			{
				mTitleText.setText(folderListAdapter.get(position));
				if (fileTypeAdapter.get(position).equalsIgnoreCase("file"))
				{		
					mImageFolder.setImageResource(R.drawable.icon_file_file_manager);
					mImageOpen.setVisibility(View.GONE);
				}
				else
				{		
					mImageFolder.setImageResource(R.drawable.icon_folder_file_manager);
					mImageOpen.setVisibility(View.VISIBLE);
				}
				
				if (selectedItems.contains(folderListAdapter.get(position)))
				{
					mCheckBox.setChecked(true);
				}
				else
				{
					mCheckBox.setChecked(false);
				}
			}
			
			/**
			 * Listeners are re-attached on every bind. The check-box area toggles the tick in both
			 * the fragment's bookkeeping and the adapter; the row area opens the entry.
			 */
			public void setActions()
			{
				mLinearLayoutCheck.setOnClickListener(new View.OnClickListener() 
				{					
					public void onClick(View v) 
					{
						if (selectedItems.contains(((String)v.getTag())))
						{
							unSelectListItem((String)v.getTag());
							unSelectItem((String)v.getTag());
							mCheckBox.setChecked(false);
						}
						else
						{	
							selectListItem((String)v.getTag());
							selectItem((String)v.getTag());
							mCheckBox.setChecked(true);
						}
					}
				});
				mLinearLayout.setOnClickListener(new View.OnClickListener() 
				{					
					public void onClick(View v) 
					{
						// The type comes from the fragment's fileType at the adapter index, since
						// both lists are filled in the same order. When the index falls outside
						// fileType, the entry is checked on disk instead. The running load is
						// cancelled before opening either way.
						int index = folderListAdapter.indexOf((String)v.getTag());
						if ((index > -1) && (index < fileType.size()))
						{			
							if (fileType.get(folderListAdapter.indexOf((String)v.getTag())).equalsIgnoreCase("file"))
							{
								myAsync.cancel(true);
								openFile((String)v.getTag());
							}
							else
							{
								myAsync.cancel(true);	
								openFolder((String)v.getTag());
							}
						}
						else
						{
							String s = ((String)v.getTag());
							if (s != null)
							{
								if (new File(s).isDirectory())
								{
									myAsync.cancel(true);
									openFolder(s);
								}
								else
								{
									myAsync.cancel(true);
									openFile(s);			
								}
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Lists mFolderPath in the background and publishes each entry so rows appear as they are
	 * found. It re-ticks entries recorded in the path lists, and its parameter chooses the open or
	 * back rules.
	 */
	private class LoadFolderList extends AsyncTask<String, String, Boolean>
	{
		private String selectState;
		private boolean sdcardAvailable;
		
		@Override
		public void onPreExecute()
		{			
			// Runs on the UI thread before listing. It clears the current listing and ticks and
			// recomputes mFolderPath from the trace, which the background step and the selection
			// methods then use.
			sdcardAvailable = Utils.getSDCardState();
			folderNum = 0;
			folderList.clear();
			fileType.clear();
			selectedFiles.clear();
			folderAdapter.clearData();
			folderAdapter.unSelectAllItems();
			
			if (folderTraceList.size() == 0)
			{
				mFolderPath = rootFolder;	
			}
			else
			{
				mFolderPath = rootFolder;    /* Update mFolderPath */		
				for (int i = 0; i < folderTraceList.size(); i++)
				{
					mFolderPath = mFolderPath + "/" + folderTraceList.get(i);	
				}	
			}
			mTextViewFolder.setText(mFolderPath);
		}
		
		@Override
		protected Boolean	doInBackground(String... params)
		{	
			if (sdcardAvailable)
			{	
				if (isCancelled()) 	return true;
				File folder = new File(mFolderPath);
				String[] list = folder.list();			
				
				/* Update folderList and fileType, depending on opening a folder or going back */		
				if (params[0].equalsIgnoreCase("open"))
				{
					// Entering a folder that was ticked as a whole changes its mark to not_all and
					// ticks each child instead: subfolders become all, files join the below-root
					// list. For example, opening ticked folder A that holds B and x.txt leaves A
					// not_all, A/B all, and A/x.txt in the file list.
					if (selectedFolderPath.contains(mFolderPath))
					{
						if (folderSelectedState.get(selectedFolderPath.indexOf(mFolderPath)).equalsIgnoreCase("all"))
						{
							selectState = "all";
							folderSelectedState.set(selectedFolderPath.indexOf(mFolderPath), "not_all");
						}
						else
						{
							selectState = "not_all";
						}
					}
					else
					{
						selectState = "not_selected";
					}
					
					// An empty or unreadable folder returns false, which shows the empty-folder
					// text.
					if ((list == null) || (list.length < 1))
					{
						return false;
					}
					// Sorted with the default locale's Collator. Folders keep this order at the
					// front because each one is inserted at folderNum.
					Arrays.sort(list, Collator.getInstance());			
					
					for (int i = 0; i < list.length; i++)
					{
						if (isCancelled()) 	return true;
						String item = list[i];
						// When listing the vault path, the SuperVault folder itself is left out.
						if (mFolderPath.equalsIgnoreCase(vaultPath) && (item.equalsIgnoreCase("SuperVault")))
							{}
						else
						{
							if (new File(mFolderPath + "/" + item).isDirectory())
							{
								folderList.add(folderNum, item);
								fileType.add(folderNum, "folder");
								publishProgress(item, "folder");
								folderNum++;
								
								if (selectState.equalsIgnoreCase("all"))
		    					{
									selectedFolderPath.add(mFolderPath + "/" + item);
									folderSelectedState.add("all");
		    						selectListItem(item, "all");
		    					}
								else if (selectedFolderPath.contains(mFolderPath + "/" + item))
								{
									selectListItem(item, "all");
								}
							}
							else
							{
								folderList.add(item);
								fileType.add("file");
								publishProgress(item, "file");
								
								if (selectState.equalsIgnoreCase("all"))
								{
									selectedFilesFromFolderPath.add(mFolderPath + "/" + item);
									selectListItem(item, "all");
								}
								else if (selectedFilesFromFolderPath.contains(mFolderPath + "/" + item))
								{
									selectListItem(item, "all");
								}
							}
						}
					}
				}				
				else
				{					
					// Back rules: entries are only re-ticked from the path lists. When a ticked
					// child is found in a non-root folder, that folder gets a not_all entry so the
					// mover will reach it.
					if ((list == null) || (list.length < 1))
					{						
						return false;
					}
					Arrays.sort(list, Collator.getInstance());					
					
					for (int i = 0; i < list.length; i++)
					{
						if (isCancelled()) 	return true;
						String item = list[i];
						if (mFolderPath.equalsIgnoreCase(vaultPath) && (item.equalsIgnoreCase("SuperVault")))
							{}
						else
						{
							if (new File(mFolderPath + "/" + item).isDirectory())
							{
								folderList.add(folderNum, item);
								fileType.add(folderNum, "folder");
								publishProgress(item, "folder");
								folderNum++;
								
								if (selectedFolderPath.contains(mFolderPath + "/" + item))
								{
									if ((!mFolderPath.equalsIgnoreCase(rootFolder)) && (!selectedFolderPath.contains(mFolderPath)))
		    						{
		    							selectedFolderPath.add(mFolderPath);
		    							folderSelectedState.add("not_all");
		    						}
		    						selectListItem(item, "all");
								}
							}
							else
							{
								folderList.add(item);
								fileType.add("file");
								publishProgress(item, "file");
								
								// Root files are looked up in the root list and others in the
								// below-root list, matching where selectListItem stored them.
								if (mFolderPath.equalsIgnoreCase(rootFolder))
								{
									if (selectedOtherFilesPath.contains(mFolderPath + "/" + item))
									{
										selectListItem(item, "all");									
									}
								}
								else
								{
									if (selectedFilesFromFolderPath.contains(mFolderPath + "/" + item))
									{
										if (!selectedFolderPath.contains(mFolderPath))
			    						{
			    							selectedFolderPath.add(mFolderPath);
			    							folderSelectedState.add("not_all");
			    						}
										selectListItem(item, "all");									
									}
								}
							}
						}
					}
				}
			}
			else
			{
				return false;
			}
			
			return true;
		}
		
		@Override
		public void onProgressUpdate(String... value)
		{		
			// Updates from a cancelled load are dropped so they do not mix into the next listing.
			if (!isCancelled())
			{		
				addFolderToList(value[0], value[1]);
			}
		}
		
		@Override
	    protected void onPostExecute(Boolean result) 
		{
			// A false result covers an empty folder. With no storage available, a toast is shown
			// and the views are left as they were.
			if (sdcardAvailable)
			{
				if (!result)
				{
					mListView.setVisibility(View.GONE);
					mTextViewEmpty.setVisibility(View.VISIBLE);
					mTextViewEmpty.setText(R.string.file_manager_empty_folder);			
				}
				else
				{
					mTextViewEmpty.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
				folderAdapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(context, R.string.sdcard_missing_load_ohter, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Moves the selection into the folder path given as its parameter, showing a progress dialog
	 * sized by getFilesNumber.
	 */
	private class MoveFile extends AsyncTask<String, String, Boolean>
	{
		/**
		 * cancel, and SDCard set to false, come from an I/O error while loading the key; corrupted
		 * comes from a missing or empty key. SDCard also turns false on the first I/O error while
		 * moving, and the remaining entries are then skipped.
		 */
		private boolean cancel;
		private boolean corrupted;
		private boolean SDCard;
		
		public MoveFile()
		{
			corrupted = false;
			SDCard = true;
		}		
		
		@Override
		public void onPreExecute()
		{	
			cancel = false;
			// The count is taken before anything moves, because moving removes entries from
			// selectedFilesFromFolderPath.
			int size = getFilesNumber();			
			dialogProgress = new ProgressDialog(getActivity()) ;                   
			dialogProgress.setMessage("Hiding selected files...");
		    dialogProgress.setCancelable(false);
		    dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        dialogProgress.setMax(size);
		    dialogProgress.setProgress(0);
	        dialogProgress.show();	           
	        
		    try
			{
	        	// The key for destFolder is loaded here on the UI thread, before the background
	        	// loop starts. An algorithm error is rethrown through Utils.catchEx.
	        	encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(getActivity(), destFolder, "other");
			} 
		    catch (NoSuchAlgorithmException e)
			{
				throw Utils.catchEx(e);
			}
		    catch (IOException e)
			{
				cancel = true;
				SDCard = false;
			}
	        if (!cancel)
	        {
		        // A null or empty key marks the destination as corrupted, and the background step
		        // then moves nothing.
		        if ((encryptionKey == null) || (encryptionKey.length == 0))
		        {
		        	corrupted = true;
		        	if (selectedFolderPath.size() == 1)
			    	{
			    		Toast.makeText(getActivity(), "File can not be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();		
			    	}
			    	else
			    	{
			    		Toast.makeText(getActivity(), "Files can not be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();			
			    	}
		        }
	        }
	        else
	        {
	        	if (!SDCard)
	        	{
	        		if (selectedFolderPath.size() == 1)
	    	    	{
	    	    		Toast.makeText(getActivity(), R.string.file_cannot_be_moved, Toast.LENGTH_LONG).show();		
	    	    	}
	    	    	else
	    	    	{
	    	    		Toast.makeText(getActivity(), R.string.files_cannot_be_moved, Toast.LENGTH_LONG).show();			
	    	    	}
	        	}
	        }
	           
	        // Resets fileNotMoved for this run; moveFileToVault sets it when a large file's copy
	        // fails.
	        fileNotMoved = false;
		}
		
		@Override
		protected Boolean doInBackground(String... params)
		{			
			Boolean success = true;
			String foldName = params[0];
			
			// Nothing is moved when the key could not be loaded or is empty.
			if (corrupted || cancel)
			{
				return false;
			}
			if (cancel)
        	{
				moveAsync.cancel(true);        		
        	}
			if (isCancelled()) 	return true;
			
			if (selectedFolderPath != null)
	        {
	        	// Folder entries come first: not_all entries move the ticked files beneath them
	        	// and all entries move whole trees. Root files follow. After an I/O error SDCard
	        	// stays false and every remaining entry is skipped.
	        	for (int i = 0; i < selectedFolderPath.size(); i++)
	        	{         		        		
	        		if (SDCard)
	        		{
		        		if (isCancelled()) 	return true;
		        		try
		        		{
							moveFile(selectedFolderPath.get(i), foldName);
						} 
		        		catch (NoSuchAlgorithmException e)
						{
		        			throw Utils.catchEx(e);
						} 
		        		catch (IOException e)
		        		{
							SDCard = false;
						}
	        		}
	        	}
	       	}
	        if (selectedOtherFilesPath != null)
	        {
	        	for (int i = 0; i < selectedOtherFilesPath.size(); i++)
	        	{
	        		if (SDCard)
	        		{
		        		if (isCancelled()) 	return true;
		        		try
		        		{
							moveFile(selectedOtherFilesPath.get(i), foldName);
						}
		        		catch (NoSuchAlgorithmException e)
						{
		        			throw Utils.catchEx(e);
						} 
		        		catch (IOException e)
		        		{
							SDCard = false;
						}
	        		}
	        	}
	        }
			// Returns true on this path; individual copy failures are reported through
			// fileNotMoved instead.
			return success;
		}
		
		@Override
	    public void onProgressUpdate(String... value) 
		{		
			if (!isCancelled())
			{		
				dialogProgress.incrementProgressBy(1);	
			}
		}
		
		@Override
	    protected void onPostExecute(Boolean result) 
		{
			if (SDCard)
			{
				if (!corrupted)
				{
					if (fileNotMoved)
					{
						Toast.makeText(getActivity(), "Not all files have been moved successfully", Toast.LENGTH_SHORT).show();		
					}
					
					// Ticked names are removed from the fragment's and the adapter's copies of the
					// current listing. fileType is removed at folderList's index first so the two
					// stay aligned.
					for (int i = 0; i < selectedFiles.size(); i++)
					{				
						fileType.remove(folderList.indexOf(selectedFiles.get(i)));
						folderList.remove(selectedFiles.get(i));
						folderAdapter.removeFolder(selectedFiles.get(i));				
					}
				}
				// All selection state is cleared so the next selection starts empty.
				folderAdapter.unSelectAllItems();
				selectedFiles.clear();
				selectedFilesPath.clear();
				selectedOtherFilesPath.clear();
				selectedFolderPath.clear();
				selectedFilesFromFolderPath.clear();
				folderSelectedState.clear();			
		    	
				try 
			    { 
					if (dialogProgress != null)
					{					
						dialogProgress.setCancelable(true);
					}
			        dialogProgress.dismiss(); 
			    } 
			    catch (Exception e) {} 			    
			}
			else
			{
				// After an I/O error the dialog is dismissed and a toast is shown. The path lists
				// are not cleared on this path.
				try 
			    { 
					if (dialogProgress != null)
					{					
						dialogProgress.setCancelable(true);
					}
					if (dialogProgress.isShowing())
					{
						dialogProgress.dismiss(); 
					}
			    }
			    catch (Exception e) {} 
				
				if (selectedFolderPath.size() == 1)
		    	{
		    		Toast.makeText(getActivity(), R.string.file_cannot_be_moved, Toast.LENGTH_LONG).show();		
		    	}
		    	else
		    	{
		    		Toast.makeText(getActivity(), R.string.files_cannot_be_moved, Toast.LENGTH_LONG).show();			
		    	}
			}
		}
	}
}
