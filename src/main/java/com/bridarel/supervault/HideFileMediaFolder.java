/*
 * Keeps one folder's path, display name and a map from file path to file id, and the constructor
 * seeds that map with a first file. The getters for the "first" file read whatever entry the
 * HashMap iterator returns first, so it does not follow insertion order and can change as files
 * are added or removed.
 */
package com.bridarel.supervault;

import java.util.HashMap;

// Represents the data corresponding to a single folder 
public class HideFileMediaFolder {
	private HashMap<String,Integer> folderFiles = new HashMap<String,Integer>() ;
	private String folderPath;
	private String folderName;

	public HideFileMediaFolder(String path, String folder, String file, int fileId) {
		folderPath = path;
		folderName = folder;
		// Putting the same path again keeps one entry with the newest id, so the counts are of
		// distinct paths.
		folderFiles.put(file, fileId);
	}

	public void addFolderFile(String file, int fileId) {
		folderFiles.put(file, fileId);
	}

	public HashMap<String,Integer> getFolderFiles() {
		return folderFiles;
	}

	public int getFilesCount() {
		return folderFiles.size();
	}

	public int getFileId() {
		// An empty folder yields -1 here and null from getFilePathAndId.
		return (getFilesCount() > 0)? folderFiles.entrySet().iterator().next().getValue() : -1;
	}
	
	public String[] getFilePathAndId() {
		return (getFilesCount() > 0)? new String[] {folderFiles.entrySet().iterator().next().getKey(), "" + folderFiles.entrySet().iterator().next().getValue()} : null;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public String getFolderName() {
		return folderName;
	}
	
	// Removes the file and returns the number of files left in the folder
	public int removeFile(String path) {
		if (folderFiles == null) {
			return 0;
		}
		folderFiles.remove(path);
		return folderFiles.size();
	}
	
	public int getImgId(String path) {
		// Returns -1 when the path is unknown or is mapped to a null id.
		return (folderFiles.containsKey(path) && folderFiles.get(path) != null)? folderFiles.get(path) : -1;	
	}


}
