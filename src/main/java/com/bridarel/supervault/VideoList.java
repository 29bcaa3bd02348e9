/*
 * Lists the encrypted videos of one vault folder and lets the user play, share, move, unvault,
 * delete, sort and select them. onStart runs LoadVideos, which pairs each .dat file with its
 * .vinfo file, caches a decrypted thumbnail and publishes rows into both videoInfo and the
 * adapter; those two lists, and the two selection sets, must always be edited together. Playback
 * with an external player decrypts the file header in place (DecryptVideo), and EncryptVideo
 * restores it when the activity starts again or the monitor service reports CLOSE. Moves and
 * unvaults are handed to a service by MoveSelectedVideo, and the outcome comes back through the
 * brMove receiver. The close flag decides whether onStop broadcasts a logout that finishes this
 * screen.
 */
package com.bridarel.supervault;

import android.app.Activity;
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import java.util.List;

/**
 * State is kept in fields shared with the inner AsyncTasks, whose background work reads them:
 * encryptionKey set by LoadVideos, fileToView and fileToSend for the in-place and copied decrypts,
 * and close and dontClearLists, which steer what onStop and onStart do. Dialogs are built lazily
 * by onCreateDialog, and several of them are removed after use so that they are rebuilt with fresh
 * selection counts.
 */
public class VideoList extends Activity {

	/***********************************************
	 * Create new folder in vault
	 ***********************************************/
	private class CreateFolder extends AsyncTask<String, Void, String[]> {

		/**
		 * mProgressBarCreateFolder is only assigned when the create-folder dialog is built, so
		 * this task is started only from that dialog's Create button.
		 */
		@Override
		protected void onPreExecute() {
			mProgressBarCreateFolder.setVisibility(View.VISIBLE);
		}

		/**
		 * Returns a pair of status code and folder name from createNewFolder. Exceptions become
		 * status codes instead of being rethrown: a missing algorithm maps to NOT_SAFE and an I/O
		 * failure maps to NO_FILE, with the name slot left null in the preallocated array.
		 */
		@Override
		protected String[] doInBackground(String... params) {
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

		/**
		 * Branches on the status in result[0]. SAFE closes the create dialog, inserts the new
		 * folder with a count of zero and reopens the move list so the user can pick it.
		 * FILE_EXIST and NOT_SAFE each show their own message, and any other code, including
		 * NO_FILE, falls to the I/O message. Each error path hides the invalid-name label so that
		 * only one message shows.
		 */
		@Override
		protected void onPostExecute(String[] result) {
			mProgressBarCreateFolder.setVisibility(View.GONE);
			if (result[0].equals(SAFE)) {
				existName.setVisibility(View.GONE);
				incorrectName.setVisibility(View.GONE);
				removeDialog(DIALOG_CREATE_NEW_FOLDER);
				// Inserting at size() - 1 keeps the trailing Create New Folder entry last: for
				// [A(2), B(5), Create New Folder], a new folder C lands at index 2 as C(0). The
				// list is not re-sorted here.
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
	
	/***********************************************
	 * Decrypt video for viewing in an external player
	 ***********************************************/
	private class DecryptVideo extends AsyncTask<String, Void, String> {

		/**
		 * Package and activity class of the external player picked in the chooser or stored as the
		 * default; onPostExecute targets this exact component with the decrypted file.
		 */
		String playerPackage;
		String playerPackageClass;

		public DecryptVideo(String playerPack, String playerPackClass) {
			this.playerPackage = playerPack;
			this.playerPackageClass = playerPackClass;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(VideoList.this, "", "Decrypting video file.", true, false);
			// The monitor service is started with the path before decryption begins, so it knows
			// which file and which player to watch; on failure onPostExecute sends it a stop
			// marker in the path slot.
			activateMonitorService(fileToView, playerPackage, playerPackageClass);
		}

		/**
		 * Returns the decrypted file's path, "corrupted" when the header does not decrypt, "ioex"
		 * on an I/O failure, or an empty string when the algorithm is missing.
		 */
		@Override
		protected String doInBackground(String... params) {
			String videoFile = "";
			try {
				videoFile = decryptVideoFile(params[0]);
			} catch (NoSuchAlgorithmException e) {
				Utils.catchEx(e);
			} catch (IOException e) {
				videoFile = "ioex";
			}
			return videoFile;
		}

		/**
		 * The dismiss is wrapped in a try because the activity may already have lost its window. A
		 * usable result is the same path that was passed in, since decryption happens in place;
		 * the player gets a file URI with read permission and a new-task flag.
		 */
		@Override
		protected void onPostExecute(String result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				// nothing
			}
			if (result.equals("corrupted")) {
				Toast.makeText(VideoList.this, "Error decrypting! Video file corrupted.", Toast.LENGTH_LONG).show();
				activateMonitorService("SuperVaultMonitorService.STOP", null, null);
			} else if (result.equals("ioex")) {
				Toast.makeText(VideoList.this, "Error decrypting! Your SD card may be removed or mounted to a PC as a USB storage device.", Toast.LENGTH_LONG).show();
				activateMonitorService("SuperVaultMonitorService.STOP", null, null);
			} else {
				fileToView = result;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClassName(playerPackage, playerPackageClass);
				intent.setDataAndType(Uri.fromFile(new File(fileToView)), "video/*");
				startActivity(intent);
			}
		}

		/***********************************************
		 * Read, decrypt end write decrypted video to same file
		 ***********************************************/
		private String decryptVideoFile(String path) throws NoSuchAlgorithmException, IOException {
			// Reverses the layout EncryptVideo writes: an encrypted header of STRING_SIZE_DECRYPT
			// bytes at offset 0, and as the file's last 16 bytes the plain bytes that this header
			// covers past offset 1200. For a video whose plain length is L, the stored length is L
			// + 16, len becomes L, the tail is read from L, and the steps below restore bytes 0 to
			// 1215 and cut the file back to L.
			String videoFile = path;
			File currentFile = new File(path);
			long len = currentFile.length() - 16;
			byte[] aux = new byte[16];
			byte[] temp = new byte[STRING_SIZE_DECRYPT];

			RandomAccessFile raf = new RandomAccessFile(currentFile, "rw");
			raf.seek(0);
			raf.read(temp);
			raf.seek(len);
			raf.read(aux);

			// Decrypt
			byte[] dec = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, temp);
			// A null result means the key did not decrypt the header. Nothing has been written at
			// this point, so the file stays encrypted, and the marker string replaces the path.
			if (dec == null) {
				raf.close();
				videoFile = "corrupted";
			} else {
				// Write the 16 bytes kept at the end of the file
				// back at position 1200
				raf.seek(1200); // Move cursor back to position 1200
				raf.write(aux); // and write the remaining bytes
				// Overwrite the encrypted header with the decrypted bytes
				raf.seek(0); // Back to the 0 cursor position
				// The decrypted header, which the encrypt side built from STRING_SIZE_ENCRYPT
				// plain bytes, goes back to offset 0 and ends where the restored tail begins.
				raf.write(dec);
				// At the end, truncate file to its original length
				raf.setLength(len);
				raf.close();
				// Records that a plain file now sits in the vault, so the next onStart runs
				// EncryptVideo to restore the header; the flag is set only on success.
				encryptVideo = true;
			}

			return videoFile;
		}
	}

	/***********************************************
	 * Copy video from vault for local sharing
	 ***********************************************/
	private class CopyVideo extends AsyncTask<String, Void, String> {

		/**
		 * Task-local dialog that shadows the activity's mProgressDialog, so a share does not
		 * replace a decrypt or encrypt dialog.
		 */
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(VideoList.this);
			mProgressDialog.setTitle("");
			mProgressDialog.setMessage("Loading file...");
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Only one shared copy is kept: a copy left by an earlier share is deleted before a
			// new one is made.
			if (shareVideo) {
				shareVideo = false;
				File fDel = new File(fileToSend);
				fDel.delete();
			}
			// The send folder sits beside the vault root. The source path is cut just before the
			// vault's top directory name, which also drops the slash before it, and
			// CACHE_SEND_FOLDER_PATH supplies its own leading slash.
			String folder = params[0].substring(0,
					params[0].indexOf("SuperVault") - 1)
					+ CACHE_SEND_FOLDER_PATH;
			if (!new File(folder).exists()) {
				new File(folder).mkdirs();
			}
			String s;
			// The copy is made only when Utils.memoryAvailable approves the source and the send
			// folder; otherwise the task reports no_enough_memory and writes nothing.
			if (!Utils.memoryAvailable(params[0], folder, 5)) {
				s = "no_enough_memory";
			} else {
				String sourcePath = params[0];
				// The copy is named after the source with its last extension dropped, so
				// clip.mp4.dat is written as clip.mp4 and the receiving app sees the original
				// extension.
				String destPath = folder
						+ params[0].substring(
								params[0].lastIndexOf("/") + 1,
								params[0].lastIndexOf(".")); // without extension
				File src = new File(sourcePath);// potential source
				File dest = new File(destPath);
				try {
					// Copy to dest
					FileChannel source = new FileInputStream(src).getChannel();
					FileChannel destination = new FileOutputStream(dest)
							.getChannel();
					// The whole encrypted file is copied first. The header is then decrypted in
					// the copy only, so the vault file stays encrypted.
					destination.transferFrom(source, 0, source.size());
					// Close streams
					destination.close();
					source.close();
					File currentFile = new File(destPath);
					// Same layout as in DecryptVideo: len is the plain length, and the copy's last
					// 16 bytes are the ones the header ciphertext covers past STRING_SIZE_ENCRYPT.
					long len = currentFile.length() - 16;
					RandomAccessFile raw = new RandomAccessFile(currentFile,
							"rw");

					// Decrypt
					byte[] aux = new byte[16];
					byte[] temp = new byte[STRING_SIZE_DECRYPT];
					raw.seek(0);
					raw.read(temp);
					byte[] dec = EncryptFile.noThrowPBCDecryptBytes(
							encryptionKey, temp);
					// With a key that does not fit, the task returns early, so fileToSend keeps
					// its old value and no chooser opens.
					if (dec == null) {
						raw.close();
						return "corrupted";
					}
					raw.seek(len);
					raw.read(aux);
					raw.seek(0);
					raw.write(dec);
					// The tail bytes go back to offset STRING_SIZE_ENCRYPT after the header is
					// written, and the file is then cut to len, which gives a plain video of its
					// original length.
					raw.seek(STRING_SIZE_ENCRYPT);
					raw.write(aux);
					raw.setLength(len);
					raw.close();
				} catch (IOException e) {
					e.printStackTrace();
					return "ioex";
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					throw Utils.catchEx(e);
				}
				// fileToSend is read later by the chooser's click and cancel handlers and by
				// onDestroy, which send or delete this copy.
				fileToSend = destPath;
				// Share targets are gathered here on the background thread. showCustomChooser
				// clears mAppsList after each choice or cancel, so the list is normally empty
				// again by the next share.
				if ((mAppsList == null) || (mAppsList.size() == 0)) {
					getAppsList(ACTION_SEND_FILE, null);
				}
				s = "success";
			}
			return s;
		}

		/**
		 * Only success opens the share chooser. Each failure code gets its own toast, and any
		 * other string shows nothing.
		 */
		@Override
		protected void onPostExecute(String result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				// nothing
			}
			if (result.equals("success")) {
				showCustomChooser(ACTION_SEND_FILE, null);
			} else if (result.equals("no_enough_memory")) {
				Toast
						.makeText(VideoList.this,
								"There is not enough space in SuperVault partition to complete share process.",
								1).show();
			} else if (result.equals("ioex")) {
				Toast // SD card removed
				.makeText(
						VideoList.this,
						"Error sharing file. Your SD card may be removed or mounted to a PC as a USB storage device.",
						1).show();
			} else if (result.equals("corrupted")) {
				Toast.makeText(VideoList.this,
						"Error sharing file. This file may be corrupted.", 1)
						.show();
			}
		}
	}

	/***********************************************
	 * Encrypt again the video decrypted for viewing
	 ***********************************************/
	private class EncryptVideo extends AsyncTask<Integer, Void, String> {

		/**
		 * Tells which caller started the task: RESUME from onStart, or CLOSE from the monitor
		 * broadcast. Only CLOSE logs out once the file is encrypted again.
		 */
		private int action;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(VideoList.this, "", "Encrypting video file.", true, false);
		}

		/**
		 * Returns success; error when no key can be found; ioex on an I/O failure; or an empty
		 * string if the algorithm is missing. onPostExecute does not look at the result.
		 */
		@Override
		protected String doInBackground(Integer... params) {
			action = params[0];
			String videoFile = "";
			try {
				videoFile = encryptVideoFile();
			} catch (NoSuchAlgorithmException e) {
				Utils.catchEx(e);
			} catch (IOException e) {
				videoFile = "ioex";
			}
			return videoFile;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				// nothing
			}
			// The logout broadcast reaches the receiver registered in onCreate, which finishes
			// this activity, as well as any other receiver listening for that action.
			if (action == CLOSE) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
				sendBroadcast(broadcastIntent); // close application
			}
		}

		/***********************************************
		 * Read, encrypt end write encrypted video to same file
		 ***********************************************/
		private String encryptVideoFile() throws NoSuchAlgorithmException, IOException {
			// The key is normally left by LoadVideos. When it is missing, it is fetched again for
			// currentFolderName, and a null or empty key ends the task with nothing written.
			if (encryptionKey == null) {
				// Check encryption key (in case that this folder is restored
				// after corrupted)
				encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(ctx, currentFolderName, "video");
				if ((encryptionKey == null) || (encryptionKey.length == 0)) {
					return "error";
				}
			}
			// Works on fileToView, the file DecryptVideo left in plain form. With plain length L,
			// bytes 0 to 1199 are read and encrypted, and bytes 1200 to 1215 are appended at L, so
			// the file grows to L + 16. The ciphertext is then written from offset 0 over those 16
			// bytes, which is why they are saved first.
			if (encryptionKey.length != 0) {
				File videoFile = new File(fileToView);
				long fileLength = videoFile.length();

				byte[] bytes = new byte[STRING_SIZE_ENCRYPT];
				byte[] aux = new byte[16];

				RandomAccessFile raf = new RandomAccessFile(videoFile, "rw");
				raf.seek(0);
				raf.read(bytes);
				raf.seek(STRING_SIZE_ENCRYPT);
				raf.read(aux);

				byte[] encBytes = EncryptFile.encryptBytes(encryptionKey, bytes);
				raf.seek(fileLength);
				raf.write(aux);
				raf.seek(0);
				raf.write(encBytes);

				raf.close();
			}

			return "success";
		}
	}

	/***********************************************
	 *  Item of the application chooser list
	 ***********************************************/
	class ListItem {
		            /**
		             * name is what the chooser shows, through toString; packageName and
		             * packageClassName select the exact component to launch. The entry for this
		             * app's own player uses the package name in both slots.
		             */
		            public final String name;
		            public final Drawable icon;
		            public final String packageName;
		            public final String packageClassName;
		    
		            public ListItem(String text, Drawable icon, String packageName, String packageClassName) {
		                    this.name = text;
		                    this.icon = icon;
		                    this.packageName = packageName;
		                    this.packageClassName = packageClassName;
		            }
		
		            @Override public String toString() {
		                    return name;
		            } 
	}

	/***********************************************
	 * Load list of videos for current folder
	 ***********************************************/
	private class LoadVideos extends AsyncTask<Void, String, Boolean> {

		/**
		 * SDCard starts from the card state and becomes false when reading the folder key fails
		 * with an I/O error. corrupted is set when the card is present but the key is null or
		 * empty.
		 */
		private boolean SDCard;
		private boolean corrupted = false;

		@Override
		protected void onPreExecute() {
			// loadFileTerminated and sortEnabled stay false while loading, so onPrepareOptionsMenu
			// disables select-all and sort until onPostExecute sets them again.
			loadFileTerminated = false;
			// Check availability of SD card
			SDCard = Utils.getSDCardState();
			mProgressBar.setVisibility(View.VISIBLE);
			sortEnabled = false;
			try {
				// The folder key is fetched on the UI thread before doInBackground runs. Header
				// and thumbnail decryption, the move service and the built-in player all use this
				// value.
				encryptionKey = Utils.getVideoFolderKey(ctx, currentFolderName); // obtain
																	// encryption
																	// key
			} catch (NoSuchAlgorithmException e) {
				throw Utils.catchEx(e);
			} catch (IOException e) {
				SDCard = false;
			}
			if ((SDCard) && ((encryptionKey == null) || (encryptionKey.length == 0))) {
				corrupted = true;
				Toast.makeText(ctx, "Files can not be loaded. This folder may be corrupted", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Returns false for a missing card, a corrupted folder, or a folder that is unreadable,
		 * empty or holds only crypto.vkey. It returns true after a full scan, or when cancelled
		 * before scanning starts. Each video found is added to videoInfo here and reaches the
		 * adapter through publishProgress.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b;
			if (!SDCard) {
				b = false;
			} else if (corrupted) {
				b = false;
			} else {
				ArrayList<String> allVideos = new ArrayList<String>();
				String cacheFilePath = vaultPath + CACHE_FOLDER_PATH
						+ currentFolderName;
				// Both the full entries and the bare names are read; the names go into allVideos
				// so that the .vinfo partner of each .dat file can be looked up by name.
				File videos = new File(path);
				File[] videoList = videos.listFiles();
				String[] list = videos.list();
				if (list != null) {
					Collections.addAll(allVideos, list);
				}
				if (this.isCancelled()) {
					b = true;
				} else if (list == null) {
					b = false;
				} else if (list.length == 0) {
					b = false;
				} else if ((list.length == 1) && (list[0].equals("crypto.vkey"))) {
					b = false;
				} else {
					// Absolute paths are sorted with the default locale's collator before the
					// loop, so rows arrive in name order even though they are published one at a
					// time.
					String[] strVideoList = new String[videoList.length];
					String itemCorrespondent;
					for (int i = 0; i < videoList.length; i++) {
						strVideoList[i] = videoList[i].getAbsolutePath(); // get
																			// whole
																			// video
																			// paths
					}
					Arrays.sort(strVideoList, Collator.getInstance()); // Order
																		// by
																		// name
					for (int i = 0; i < strVideoList.length; i++) {
						String item = strVideoList[i];
						itemCorrespondent = "";
						String name, originalName;
						Uri uri, videoThUri, videoCacheThUri;
						// Builds the expected partner name by replacing the last extension: for
						// /x/F/clip.mp4.dat it is clip.mp4.vinfo. A .dat file without that partner
						// is skipped entirely.
						if (item.endsWith(".dat")) {
							// get file name
							if (item.contains("/") && (item.lastIndexOf("/") + 1 < item.length())) {
								// /mnt/sdcard/SuperVault/Video/Folder_name/file.mp4
								itemCorrespondent = item.substring(item.lastIndexOf("/") + 1);
								if(itemCorrespondent.contains(".")) {
									itemCorrespondent = itemCorrespondent.substring(0, itemCorrespondent.lastIndexOf(".")) + ".vinfo";
								} else {
									itemCorrespondent += ".vinfo";
								}
							} else if (item.contains(".")) { // "file.mp4.dat"
								itemCorrespondent = item.substring(0, item.lastIndexOf(".")) + ".vinfo";
							} else {
								item += ".vinfo";
							}
						}
						if ((item.endsWith(".dat")) && (allVideos.contains(itemCorrespondent))) {
							name = getNameFromPathLastIndex(item);
							originalName = Utils.getOriginalFileName(item, encryptionKey);
							uri = Uri.parse(item);
							// The video-folder segment of the path is swapped for the thumbnail
							// segment, and the file name becomes thumb_ plus the name up to its
							// first dot plus .jpg.dat. So clip.mp4.dat in folder F maps to
							// thumb_clip.jpg.dat in the thumbnail copy of F. A missing thumbnail
							// gives the no_video_thumbnail marker URI.
							String videoThPath = item.replace(VIDEO_FOLDERS_PATH,
									VIDEO_THUMBNAIL_FOLDERS_PATH);
							String vidName = getNameFromPath(item);
							videoThPath = videoThPath.substring(0,
									videoThPath.lastIndexOf("/") + 1)
									+ "thumb_"
									+ vidName
									+ ".jpg.dat";
							if (new File(videoThPath).exists()) {
								videoThUri = Uri.parse(videoThPath);
							} else {
								videoThUri = Uri.parse("no_video_thumbnail");
							}
							File cacheDir = new File(cacheFilePath);
							if (!cacheDir.exists()) {
								cacheDir.mkdirs();
							}
							// Cache files are named by the hash code of the video URI. An empty
							// cache forces decryption; otherwise an existing entry is reused and
							// only missing ones are decrypted. The cache directory is listed again
							// for every video.
							String[] cacheFiles = cacheDir.list();
							if ((cacheFiles == null) || (cacheFiles.length == 0)) {
								videoCacheThUri = cacheVideoThumbnail(uri,
										videoThUri, cacheFilePath);
							} else {
								ArrayList<String> filesInCache = new ArrayList<String>();
								Collections.addAll(filesInCache, cacheFiles);
								if (filesInCache.contains(String.valueOf(uri
										.hashCode()))) { // thumbnail
															// exists
															// in cache
									videoCacheThUri = Uri.parse(cacheFilePath
											+ "/" + uri.hashCode());
								} else { // cache video thumbnail
									videoCacheThUri = cacheVideoThumbnail(uri,
											videoThUri, cacheFilePath);
								}
							}
							// add video to the global array
							videoInfo.add(new VideoFileInfo(name, originalName,
									uri, videoThUri, videoCacheThUri));
							// Only strings cross to the UI thread; addVideo parses them back into
							// URIs for the adapter.
							publishProgress(name, originalName, uri.toString(),
									videoCacheThUri.toString());
						}
					}
					b = true;
				}
			}
			return b;
		}

		/**
		 * Runs on the UI thread and ignores rows that arrive once the task is cancelled.
		 */
		@Override
		public void onProgressUpdate(String... values) {
			if (!isCancelled()) {
				addVideo(values[0], values[1], values[2], values[3]);
			}
		}

		// Display an error
		@Override
		protected void onPostExecute(Boolean result) {
			// The empty-state text replaces the list for a corrupted folder or a false result; a
			// missing card only shows a toast and leaves the list as it is. A true result with no
			// rows shows an empty list.
			loadFileTerminated = true;
			sortEnabled = true;
			if (mProgressBar.isShown()) {
				mProgressBar.setVisibility(View.GONE);
			}
			if (!SDCard) {
				// SD card is not available
				Toast.makeText(ctx, R.string.sdcard_missing_load_videos, Toast.LENGTH_LONG).show();
			} else {
				if (corrupted) {
					mNoImages.setVisibility(View.VISIBLE);
					mNoImages.setText(R.string.corrupted_directory);
					mListView.setVisibility(View.GONE);
				} else if (!result) {
					mNoImages.setVisibility(View.VISIBLE);
					mNoImages.setText(R.string.empty_directory);
					mListView.setVisibility(View.GONE);
				}
			}
		}
	}

	/***********************************************
	 * Move selected file to another folder
	 ***********************************************/
	private class MoveSelectedVideo extends AsyncTask<String, Boolean, Boolean> {

		/**
		 * Set when the master password cannot be read, so doInBackground skips starting the
		 * service.
		 */
		boolean cancel;

		@Override
		public void onPreExecute() {
			cancel = false;
			removedVideos.clear();
			dialogProgress = new ProgressDialog(VideoList.this);
			// Callers set action before execute; a null value falls back to move so that the
			// dialog text can be chosen.
			if (action == null) {
				action = "move";
			}
			if (action.equalsIgnoreCase(UNVAULT_TAG)) { // if unhide
				dialogProgress.setMessage("Un-hide selected files...");
			} else {
				dialogProgress.setMessage("Move selected files...");
			}
			dialogProgress.setCancelable(true);
			dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The bar counts the selected videos. The brMove receiver advances it and dismisses it
			// when the service reports that it has finished.
			dialogProgress.setMax(selectedVideos.size());
			dialogProgress.setProgress(0);
			dialogProgress.show();
			try {
				userPassword = Utils.getVaultPassword(VideoList.this); // get
																					// user
																					// master
																					// password
			} catch (NoSuchAlgorithmException e) {
				throw Utils.catchEx(e);
			} catch (IOException e) {
				cancel = true;
			}
		}

		/**
		 * Moves no files itself: it packs the selection, key, source folder, target and vault path
		 * into an intent for a service in this package and returns true. The real result arrives
		 * later through brMove.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b;
			if (cancel) {
				b = false;
			} else {
				Boolean success = true;
				Intent serviceIntent = new Intent();
				// Unvault resets UNVAULT_PREFS to just the two flags before the service starts,
				// while a move also passes the master password, which the unvault intent does not
				// carry.
				if (params[0].equals(UNVAULT_TAG)) {
					serviceIntent.setAction("com.bridarel.supervault.ServiceUnvaultMultimedia.VIDEO");
					// reinitialize the shared preferences that are used for
					// unvault files - saves info about the unvaulted path
					SharedPreferences prefs = getSharedPreferences(UNVAULT_PREFS, Context.MODE_PRIVATE);
					Editor edit = prefs.edit();
					edit.clear();
					edit.putBoolean("unvault_files", true);
					edit.putBoolean("scan_running", true);
					edit.commit();
				} else {
					serviceIntent.setAction("com.bridarel.supervault.ServiceMoveMultimedia.VIDEO");
					serviceIntent.putExtra("user_password", userPassword);
				}
				serviceIntent.setPackage(getPackageName());
				serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				serviceIntent.putExtra("selected_videos", selectedVideos);
				serviceIntent.putExtra("encryption_key", encryptionKey);
				// params[1] is the target: a folder name for a move, or for an unvault either
				// ORIGINAL_TAG, a path, or the folder picked in the file manager.
				serviceIntent.putExtra("target_folder", params[1]);
				serviceIntent.putExtra("source_folder", currentFolderName);
				serviceIntent.putExtra("vault_path", vaultPath);
				startService(serviceIntent);
				b = success;
			}
			return b;
		}

		/**
		 * Only failure is handled here; on success the progress dialog stays open until brMove
		 * receives the finish message.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				try {
					if (dialogProgress.isShowing()) {
						dialogProgress.dismiss();
					}
				} catch (Exception e) {
					// nothing
				}
				Toast.makeText(VideoList.this, "Error! Your SD card may be removed or mounted to a PC as a USB storage.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// ADAPTER
	static class VideoAdapter extends BaseAdapter {

		/**
		 * Holds the row's views in the row's tag, so recycled rows skip findViewById.
		 */
		static class ViewHolder {
			CheckBox mCheckBox;
			ImageView mImageTh;
			LinearLayout mSelected;
			TextView mTitleText;
			ImageView mImageFilmLeft;
			ImageView mImageFilmRight;
		}

		/**
		 * Adapter-side copy of a row. It holds the cache thumbnail URI rather than the vault one,
		 * since that is what the row displays.
		 */
		private class VideoInfoAdapter {

			private String itemName;
			private String itemOriginalName;
			private Uri itemUri;
			private Uri itemThUri;

			public VideoInfoAdapter(String itemName, String itemOriginalName, Uri itemUri, Uri itemThUri) {
				this.itemName = itemName;
				this.itemOriginalName = itemOriginalName;
				this.itemUri = itemUri;
				this.itemThUri = itemThUri;
			}

			public String getItemName() {
				return itemName;
			}

			public String getItemOriginalName() {
				return itemOriginalName;
			}

			public Uri getItemUri() {
				return itemUri;
			}

			public Uri getItemThUri() {
				return itemThUri;
			}
		}

		/**
		 * The adapter keeps its own rows and selection, separate from the activity's videoInfo and
		 * selectedVideos. The activity applies every change to both and then calls
		 * notifyDataSetChanged.
		 */
		private ArrayList<VideoInfoAdapter> adapterVideos = new ArrayList<VideoInfoAdapter>();
		private LayoutInflater mInflater;
		private boolean adapterSelectMode;
		private ArrayList<Uri> selectedVidUri = new ArrayList<Uri>();

		public VideoAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void addVideo(String video, String originalName, Uri vidUri,
				Uri vidTh) {
			adapterVideos.add(new VideoInfoAdapter(video, originalName, vidUri,
					vidTh));
		}

		@Override
		public int getCount() {
			return adapterVideos.size();
		}

		@Override
		public VideoInfoAdapter getItem(int position) {
			return adapterVideos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Matches by string form and removes only the first match; an unknown URI leaves the list
		 * unchanged.
		 */
		public void removeVideo(Uri uri) {
			for (int i = 0; i < adapterVideos.size(); i++) {
				if (adapterVideos.get(i).getItemUri().toString()
						.equals(uri.toString())) {
					adapterVideos.remove(i);
					break;
				}
			}
		}

		public void clearData() { // clear global adapter
			adapterVideos.clear();
		}

		public void setSelectMode(boolean mode) {
			adapterSelectMode = mode;
		}

		public void removeSelectedVideo(Uri uri) {
			selectedVidUri.remove(uri);
		}

		public void addSelectedVideo(Uri uri) {
			selectedVidUri.add(uri);
		}

		/**
		 * Rebuilds the selection from the adapter's own rows, in row order.
		 */
		public void selectAllVideos() {
			selectedVidUri.clear();
			for (int i = 0; i < this.getCount(); i++) {
				selectedVidUri.add(adapterVideos.get(i).getItemUri());
			}
		}

		public void clearSelectedVideos() {
			selectedVidUri.clear();
		}

		/**
		 * The four lists are read in parallel by index, and indexes past the end of any shorter
		 * list are skipped, so the row count equals the shortest list's length.
		 */
		public void replaceData(ArrayList<String> name,
				ArrayList<String> originalName, ArrayList<Uri> uri,
				ArrayList<Uri> cacheThUri) {
			adapterVideos.clear();
			for (int i = 0; i < name.size(); i++) {
				if ((i < originalName.size()) && (i < uri.size()) && (i < cacheThUri.size())) {
					adapterVideos.add(new VideoInfoAdapter(name.get(i),
							originalName.get(i), uri.get(i), cacheThUri.get(i)));
				}
			}
		}

		/**
		 * Reuses convertView when one is given and styles the row from select mode and the
		 * selection set. In select mode a selected row shows a checked box, the highlight overlay
		 * brought to the front and black title text; an unselected row shows an empty box and
		 * white text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.video_list_item_layout, null);

				holder = new ViewHolder();
				holder.mCheckBox = (CheckBox) convertView
						.findViewById(R.id.checkbox_video_list_item);
				holder.mImageFilmLeft = (ImageView) convertView
						.findViewById(R.id.icon_movie_film_left);
				holder.mImageFilmRight = (ImageView) convertView
						.findViewById(R.id.icon_movie_film_right);
				holder.mImageTh = (ImageView) convertView
						.findViewById(R.id.video_list_thumbnail_item);
				holder.mSelected = (LinearLayout) convertView
						.findViewById(R.id.video_list_selected);
				holder.mTitleText = (TextView) convertView
						.findViewById(R.id.video_list_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (adapterSelectMode) {
				if (selectedVidUri.contains(adapterVideos.get(position)
						.getItemUri())) {
					holder.mCheckBox.setChecked(true);
					holder.mCheckBox.setVisibility(View.VISIBLE);
					holder.mSelected.setVisibility(View.VISIBLE);
					holder.mSelected.bringToFront();
					holder.mTitleText.setTextColor(Color.BLACK);
				} else {
					holder.mCheckBox.setChecked(false);
					holder.mCheckBox.setVisibility(View.VISIBLE);
					holder.mSelected.setVisibility(View.GONE);
					holder.mTitleText.setTextColor(Color.WHITE);
				}
			} else {
				holder.mCheckBox.setChecked(false);
				holder.mCheckBox.setVisibility(View.GONE);
				holder.mSelected.setVisibility(View.GONE);
				holder.mTitleText.setTextColor(Color.WHITE);
			}

			// no_video_thumbnail is a marker URI, not a file: it switches the row to the stock
			// icon and hides the film-strip images.
			if (adapterVideos.get(position).getItemThUri().toString()
					.equals("no_video_thumbnail")) { // no cache image
				holder.mImageTh.setImageResource(R.drawable.icon_video_home);
				holder.mImageFilmLeft.setVisibility(View.INVISIBLE);
				holder.mImageFilmRight.setVisibility(View.INVISIBLE);
			} else { // exists cache image
				holder.mImageTh.setImageURI(adapterVideos.get(position)
						.getItemThUri());
				holder.mImageFilmLeft.setVisibility(View.VISIBLE);
				holder.mImageFilmRight.setVisibility(View.VISIBLE);
			}
			holder.mTitleText.setText(adapterVideos.get(position)
					.getItemOriginalName());
			// Uses the thumbnail view's current height, which is zero before the view's first
			// layout pass.
			holder.mImageFilmLeft.setMaxHeight(holder.mImageTh.getHeight());

			return convertView;
		}
	}

	/**
	 * Activity-side row record. Unlike the adapter's copy it also keeps the vault thumbnail URI,
	 * and the sort methods rebuild both lists from it.
	 */
	private class VideoFileInfo {

		private String name;
		private String originalName;
		private Uri uri;
		private Uri thumbnailUri;
		private Uri cacheThUri;

		public VideoFileInfo(String name, String originalName, Uri uri,
				Uri thumbnailUri, Uri cacheThUri) {
			this.name = name;
			this.originalName = originalName;
			this.uri = uri;
			this.thumbnailUri = thumbnailUri;
			this.cacheThUri = cacheThUri;
		}

		public String getName() {
			return name;
		}

		public String getOriginalName() {
			return originalName;
		}

		public Uri getUri() {
			return uri;
		}

		public Uri getThumbnailUri() {
			return thumbnailUri;
		}

		public Uri getCacheThUri() {
			return cacheThUri;
		}
	}

	/**
	 * Master list of the folder's rows in load or sort order; the sorts, select-all, the menu and
	 * the empty-state checks read it.
	 */
	private ArrayList<VideoFileInfo> videoInfo = new ArrayList<VideoFileInfo>();
	private ArrayList<String> folderList = new ArrayList<String>(); // list of
																	// folders
																	// for "Move
																	// to"
	private ArrayList<Uri> removedVideos = new ArrayList<Uri>();
	/**
	 * URIs the user acts on. The quick-action bar adds the pressed video, select mode toggles
	 * entries, and the delete, move and unvault paths read the list.
	 */
	private ArrayList<Uri> selectedVideos = new ArrayList<Uri>();
	/**
	 * Chooser entries, filled by getAppsList and cleared by showCustomChooser after each choice or
	 * cancel, and by showCustomChooserView before a fresh fill.
	 */
	private ArrayList<ListItem> mAppsList = new ArrayList<ListItem>();

	/**
	 * Request kinds for getAppsList and showCustomChooser: share a decrypted copy, or view the
	 * file in a player.
	 */
	private final static int ACTION_SEND_FILE = 10;
	private final static int ACTION_VIEW_FILE = 11;
	/**
	 * Values of intent_message from the monitor service and of the argument given to EncryptVideo.
	 */
	private final static int CLOSE = 21;
	private final static int RESUME = 22;
	/**
	 * Plain header length that EncryptVideo encrypts. The decrypt side reads STRING_SIZE_DECRYPT
	 * bytes, 16 more, as the ciphertext, and that difference is kept at the end of the file.
	 */
	private final static int STRING_SIZE_ENCRYPT = 1200;
	private final static int STRING_SIZE_DECRYPT = 1216;
	private final static String ORIGINAL_TAG = "com.bridarel.original.tag";
	/**
	 * Status codes passed between createNewFolder and CreateFolder; SAFE is the success code.
	 */
	private final static String NO_FILE = "com.bridarel.supervault.no_file";
	private final static String FILE_EXIST = "com.bridarel.supervault.file_exist";

	private final static String NOT_SAFE = "com.bridarel.supervault.not_safe";

	private final static String SAFE = "com.bridarel.supervault.safe";
	private final static String UNVAULT_TAG = "com.bridarel.supervault.unvault_file";

	private final static String VIDEO_FOLDERS_PATH = "/SuperVault/Video/";
	private final static String VIDEO_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Video/";
	private final static String CACHE_FOLDER_PATH = "/SuperVault/.cache/.temp/Video/";
	private final static String CACHE_SEND_FOLDER_PATH = "/SuperVault/.cache/.send/";
	/**
	 * Ids for showDialog and removeDialog, handled in onCreateDialog.
	 */
	private final static int DIALOG_CREATE_NEW_FOLDER = 0;
	private final static int DIALOG_DELETE_FILE = 1;
	private final static int DIALOG_MOVE_TO = 2;
	private final static int DIALOG_SORT_BY = 3;
	private final static int DIALOG_UNVAULT_PATH = 4;
	private final static int DIALOG_NO_INTERNET_CONNECTION = 5;
	private final static int DIALOG_CLEAR_DEFAULT = 6;

	private final static String PREF_FILE_NAME = "com.bridarel.Preferences";
	private final static String UNVAULT_PREFS = "com.bridarel.supervault.UnvaultPreferences";
	/**
	 * Marker the file manager returns when no unhide folder was set; onActivityResult then drops
	 * the selection outside select mode.
	 */
	private final static String NO_SET_FOLDER = "no_set_unhide_folder_remain_default";
	private final static String DEFAULT_UNHIDE_VIDEO = "/mnt/sdcard/DCIM/Camera/Video";
	private final static String DEFAULT_VIEW_PREFS = "com.bridarel.supervault.DEFAULT_VIEW";

	/**
	 * Broadcast actions that brMove and brView listen for.
	 */
	private final static String INTENT_ACTION = "com.bridarel.supervault.MOVE_FILE_SERVICE";
	private final static String INTENT_ACTION_VIEW = "super.vault.monitor.service";

	private ListView mListView;
	private TextView mNoImages;
	private TextView mTitle;
	private ImageView mButtonSettings;
	public LinearLayout mButtonUnvault;
	public LinearLayout mButtonMove;
	public LinearLayout mButtonDelete;
	private LinearLayout selectModeControls; // set visible only in select mode
	private ProgressBar mProgressBar;
	private ProgressBar mProgressBarCreateFolder;
	private Context ctx;
	private SharedPreferences sPrefs;
	private LoadVideos loadAsync;
	/**
	 * True while a file-manager pick is in progress, so that onStop keeps the lists and onStart
	 * skips the reload; onStart resets it.
	 */
	private boolean dontClearLists;
	private CopyVideo copyAsync;
	private DecryptVideo decryptAsync;
	private EncryptVideo encryptAsync;
	private MoveSelectedVideo moveAsync;
	private String vaultPath;
	private String currentFolderName; // keeps the name of the current folder
	private boolean selectMode;
	private boolean loadFileTerminated;
	private boolean sortEnabled;
	private VideoAdapter videoAdapter;
	private ArrayAdapter<String> myAdapter;
	/**
	 * True once a shared copy has been handed to another app; onDestroy and the next CopyVideo
	 * delete the copy at fileToSend.
	 */
	private boolean shareVideo;
	private String videoToShare;
	private String fileToSend;
	private String fileToView;
	/**
	 * Set when a vault file has been decrypted in place for a player; onStart then re-encrypts it.
	 */
	private boolean encryptVideo;
	private byte[] userPassword;
	/**
	 * Folder key from LoadVideos, used for headers, thumbnails, the move service and the built-in
	 * player.
	 */
	private byte[] encryptionKey;
	/**
	 * UNVAULT_TAG or move; set before MoveSelectedVideo runs so that its dialog text matches.
	 */
	private String action;
	/**
	 * When true, onStop broadcasts a logout. It is cleared for the back key and before launching a
	 * player, a share target, settings or the file manager, and set again in onCreate and onStart,
	 * so leaving in any other way ends with this activity finishing through the logout receiver.
	 */
	private boolean close;

	private String choosedFolder;
	private DatabaseHelper mDbh;

	private ProgressDialog mProgressDialog;
	private ProgressDialog dialogProgress;

	private Dialog dialog;
	private TextView existName;
	private TextView incorrectName;

	private int progress;
	private int progressSize;
	private CharSequence[] unvaultOptions;
	private String option;
	private String path;

	// Intent Receiver
	private BroadcastReceiver brMove;
	private BroadcastReceiver brView;
	private BroadcastReceiver br;

	/**
	 * Registers the logout, monitor and move receivers that onDestroy unregisters, reads the vault
	 * path from the database and builds the folder path from the videoFolderName extra. Videos are
	 * not loaded here; onStart starts LoadVideos.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videos_list_layout);
		
		if (Build.VERSION.SDK_INT > 13) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SECURE);
		}// keep window content out of screenshots

		// Register receiver for logout
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		// Any logout broadcast, including the one onStop sends, finishes this screen.
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(br, intentFilter);
		registerViewReceiver();

		close = true;
		shareVideo = false;
		encryptVideo = false;

		mDbh = new DatabaseHelper(this);
		vaultPath = mDbh.getDBVaultPath();
		mDbh.close();

		dontClearLists = false; // to use list's info to show them on listview

		// Init ctx
		ctx = getBaseContext();

		mTitle = (TextView) findViewById(R.id.video_list_title);
		// The folder name extra must be present; it names both the video directory and the
		// thumbnail cache directory used later.
		currentFolderName = getIntent().getExtras().getString("videoFolderName");
		// path ends with a slash; LoadVideos lists this directory.
		path = vaultPath + VIDEO_FOLDERS_PATH + currentFolderName + "/";
		mTitle.setText(currentFolderName.toUpperCase());
		mButtonSettings = (ImageView) findViewById(R.id.video_list_preferences_icon); // settings	button

		selectModeControls = (LinearLayout) findViewById(R.id.video_list_controls_select_mode); // Select mode
		mButtonUnvault = (LinearLayout) findViewById(R.id.video_list_button_unvault_select_mode); // Unvault button
		mButtonMove = (LinearLayout) findViewById(R.id.video_list_button_move_select_mode); // Move button
		mButtonDelete = (LinearLayout) findViewById(R.id.video_list_button_delete_select_mode); // Delete button

		mNoImages = (TextView) findViewById(R.id.video_list_no_items_text);
		mListView = (ListView) findViewById(R.id.video_list); // list with videos
		mProgressBar = (ProgressBar) findViewById(R.id.video_list_progress_bar); // progressbar
																					// for
																					// loading
																					// videos

		videoAdapter = new VideoAdapter(getApplicationContext()); // adapter
		mListView.setAdapter(videoAdapter);

		mButtonSettings.setVisibility(View.VISIBLE);

		// brMove stays registered until onDestroy, so move results that arrive while the activity
		// is stopped still update the lists.
		registerReceivers();

		/***********************************************
		 * Click functionality
		 ***********************************************/
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// In select mode a tap toggles the video in both selection sets, and emptying the
			// selection leaves select mode. Otherwise loading is cancelled and the video opens
			// either in the stored default player or through the chooser, depending on
			// useDefaultVideoPlayer.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Uri uri = videoAdapter.getItem(position).getItemUri();
				if (selectMode) { // select mode
					if (selectedVideos.contains(uri)) { // deselect video
						selectedVideos.remove(uri);
						videoAdapter.removeSelectedVideo(uri);
						videoAdapter.notifyDataSetChanged();
					} else { // select video
						selectedVideos.add(uri);
						videoAdapter.addSelectedVideo(uri);
						videoAdapter.notifyDataSetChanged();
					}
					if (selectedVideos.size() == 0) { // back to normal mode
						exitSelectMode();
					}
				} else { // normal mode
					loadAsync.cancel(true); // cancel loading items if the user
											// opens a video
					boolean useDefaultPlayer = sPrefs.getBoolean("useDefaultVideoPlayer", false);
					if (!useDefaultPlayer) {
						showCustomChooserView(uri.toString());
					} else {
						runDefaultPlayer(uri.toString());
					}
				}
			}
		});

		/***********************************************
		 * Long click functionality
		 ***********************************************/
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Outside select mode the selection is emptied so that the quick-action bar works on
			// the pressed video only; returning true consumes the press so that no click follows.
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				if (!selectMode) {
					selectedVideos.clear();
					setFileQuickAction(v, position); // open quickaction bar for
														// each file
				}
				return true;
			}
		});

		/***********************************************
		 * Unvault Files
		 ***********************************************/
		mButtonUnvault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedVideos != null) {
					if (selectedVideos.size() > 0) {
						showDialog(DIALOG_UNVAULT_PATH);
					} else {
						Toast.makeText(VideoList.this, "No files selected to unvault", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(VideoList.this, "No files selected to unvault", Toast.LENGTH_SHORT).show();
				}
			}
		});

		/***********************************************
		 * Move Files
		 ***********************************************/
		mButtonMove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedVideos != null) {
					// The dialog is shown first and the folder list is refilled after. Whether the
					// dialog was built on this call or reused, it shows the fresh list through
					// notifyDataSetChanged.
					if (selectedVideos.size() > 0) {
						showDialog(DIALOG_MOVE_TO);
						folderList.clear();
						getFolderList();
						myAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(VideoList.this, "No files selected to move", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(VideoList.this, "No files selected to move", Toast.LENGTH_SHORT).show();
				}
			}
		});

		/***********************************************
		 * Delete Files
		 ***********************************************/
		mButtonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedVideos != null) {
					if (selectedVideos.size() > 0) {
						showDialog(DIALOG_DELETE_FILE);
					} else {
						Toast.makeText(VideoList.this,
								"No files selected to delete", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(VideoList.this, "No files selected to delete", Toast.LENGTH_SHORT).show();
				}
			}
		});

		/***********************************************
		 * Settings
		 ***********************************************/
		mButtonSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CLEAR_DEFAULT);
			}
		});
	}

	/**
	 * Runs after onCreate and on every return. Unless a file-manager pick is in progress, the
	 * folder list and the rows are cleared and reloaded and select mode is reset. If a file was
	 * left decrypted for a player, it is re-encrypted with RESUME, which does not log out.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		close = true;

		/***********************************************
		 * Clear lists with data
		 ***********************************************/
		sortEnabled = true;
		sPrefs = getSharedPreferences(DEFAULT_VIEW_PREFS, Context.MODE_PRIVATE);

		if (!dontClearLists) { // normal start (no activity was started for a
								// result)
			folderList.clear();
			getFolderList();
			videoInfo.clear();
			videoAdapter.clearData();
			loadAsync = new LoadVideos();
			loadAsync.execute((Void) null); // init and load videos
			selectMode = false;
			videoAdapter.setSelectMode(selectMode);
		} else { // an activity is started for a result and we need to use the
					// lists
			dontClearLists = false; // start again with true for this variable
		}

		// The flag is cleared right after starting the task, so a later onStart does not run a
		// second encryption.
		if (encryptVideo) {
			encryptAsync = new EncryptVideo();
			encryptAsync.execute(RESUME);
			encryptVideo = false;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		VideoLoader.videoLoad = true; // control variable to load or not videos
										// in background
	}

	/**
	 * Also detaches the row drawables through getCallbackNull.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		VideoLoader.videoLoad = false;
		getCallbackNull();
	}

	/**
	 * The lists are cleared unless a file-manager pick is in progress, and loading is cancelled.
	 * loadAsync is created in onStart, which always runs before onStop.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (!dontClearLists) {
			// clean vars, adapters, listviews
			if (videoInfo != null) {
				videoInfo.clear();
			}
			if (videoAdapter != null) {
				videoAdapter.clearData();
			}
			if (folderList != null) {
				folderList.clear();
			}
		}

		// cancel loading items if the user lock application
		loadAsync.cancel(true);

		if (close) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Deletes any shared copy and unregisters the three receivers registered in onCreate, one call
	 * for each registration.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/***********************************************
		 * Destroy file for share if the application is stopped in perform
		 * resulted activity
		 ***********************************************/
		if (shareVideo) {
			shareVideo = false;
			File fDel = new File(fileToSend);
			fDel.delete();
		}
		System.gc();
		unregisterReceiver(br); // Unregister logout
		unregisterReceiver(brMove); // Unregister move items service
		unregisterReceiver(brView); // Unregister view service
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Walks the visible rows and detaches their drawables: the callbacks of the first and third
	 * child images are cleared, and the second child's images are removed. It expects each row to
	 * be a RelativeLayout whose first three children are ImageViews, with bitmap drawables in the
	 * first and third.
	 */
	private void getCallbackNull() {
		ListView list = mListView;
		int count = list.getChildCount();
		for (int i = 0; i < count; i++) {
			RelativeLayout row = (RelativeLayout) list.getChildAt(i);
			if (row != null) {
				ImageView firstImage = (ImageView) row.getChildAt(0);
				ImageView secondImage = (ImageView) row.getChildAt(1);
				ImageView thirdImage = (ImageView) row.getChildAt(2);
				if (firstImage != null) {
					((BitmapDrawable) firstImage.getDrawable())
							.setCallback(null);
				}
				if (secondImage != null) {
					secondImage.setBackgroundDrawable(null);
					secondImage.setImageDrawable(null);
					secondImage.setImageBitmap(null);
				}
				if (thirdImage != null) {
					((BitmapDrawable) thirdImage.getDrawable())
							.setCallback(null);
				}
			}
		}
	}

	/**
	 * Back clears close, so leaving with it does not make onStop broadcast a logout.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // User back button
			close = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// callback after returning from a resulted activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); // call super
		// Request code 15 is the file-manager pick started from the unvault dialog. A real folder
		// becomes choosedFolder, and unvaulting starts with the option still set to choose.
		if ((resultCode == RESULT_OK) && (requestCode == 15)) { // setUnhideFolder
			String folder = data.getStringExtra("setUnhideFolder");
			if (!folder.equalsIgnoreCase(NO_SET_FOLDER)) {
				choosedFolder = folder;
				unvaultFilesSettings(option);
			} else {
				if (!selectMode) {
					selectedVideos.clear();
				}
			}
		}
	}

	/*************************************************
	 * Menu
	 *************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu while the empty-state text is showing.
		boolean res = false;
		if (!mNoImages.isShown()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.grid_view_menu, menu);
			res = true;
		}
		return res;
	}

	/**
	 * Sort is disabled in select mode, with one video or none, and while loading. Select-all is
	 * enabled only after loading ends, and select-all and unselect-all swap depending on whether
	 * every row is selected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mNoImages.isShown()) {
			menu.setGroupVisible(R.id.grid_view_menu_group, false);
		} else {
			menu.setGroupVisible(R.id.grid_view_menu_group, true);
			if (selectMode) {
				menu.findItem(R.id.select_mode_item_menu).setIcon(
						R.drawable.icon_select_mode_on);
				menu.findItem(R.id.sort_by_item_menu).setEnabled(false);
				// Compares counts only: with 3 rows and 2 selected, select-all shows; with all 3
				// selected, unselect-all shows.
				if (selectedVideos.size() < videoInfo.size()) {
					menu.findItem(R.id.select_all_item_menu).setVisible(true);
					menu.findItem(R.id.unselect_all_item_menu).setVisible(false);
				} else {
					menu.findItem(R.id.select_all_item_menu).setVisible(false);
					menu.findItem(R.id.unselect_all_item_menu).setVisible(true);
				}
			} else {
				if (videoInfo.size() > 1) {
					menu.findItem(R.id.select_mode_item_menu).setIcon(
							R.drawable.icon_select_mode_off);
					menu.findItem(R.id.sort_by_item_menu).setEnabled(true);
					menu.findItem(R.id.select_all_item_menu).setVisible(true);
					menu.findItem(R.id.unselect_all_item_menu).setVisible(false);
				} else {
					menu.findItem(R.id.select_mode_item_menu).setIcon(
							R.drawable.icon_select_mode_off);
					menu.findItem(R.id.sort_by_item_menu).setEnabled(false);
					menu.findItem(R.id.select_all_item_menu).setVisible(true);
					menu.findItem(R.id.unselect_all_item_menu).setVisible(false);
				}
			}
			if (!sortEnabled) {
				menu.findItem(R.id.sort_by_item_menu).setEnabled(false);
			}
			if (loadFileTerminated) {
				menu.findItem(R.id.select_all_item_menu).setEnabled(true);
			} else {
				menu.findItem(R.id.select_all_item_menu).setEnabled(false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case R.id.select_mode_item_menu:
			if (!selectMode) {
				enterSelectMode();
			} else {
				exitSelectMode();
			}
			break;
		case R.id.select_all_item_menu:
			selectAllVideos();
			break;
		case R.id.unselect_all_item_menu:
			unselectAllVideos();
			break;
		case R.id.sort_by_item_menu:
			showDialog(DIALOG_SORT_BY);
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	/***********************************************
	 * Get list of folders to move selected files
	 ***********************************************/
	private void getFolderList() {
		// Adds each other folder as name(count) using Utils.getItemChNr, skips the current folder
		// ignoring case, sorts ignoring case and appends Create New Folder last. The method only
		// appends, so callers clear folderList first.
		String path = vaultPath + VIDEO_FOLDERS_PATH;
		File folderDir = new File(path);
		File[] folderFiles = folderDir.listFiles();
		if (folderFiles != null) {
			for (int i = 0; i < folderFiles.length; i++) {
				String item = folderFiles[i].getAbsolutePath();
				int itemCount = Utils.getItemChNr(item); // get number of files in the folder
				if (!(item.substring(item.lastIndexOf("/") + 1) // do not add current folder
				.equalsIgnoreCase(currentFolderName))) {
					folderList.add(item.substring(item.lastIndexOf("/") + 1)
							+ "(" + itemCount + ")");
				}
			}
		}
		// Order folder names by name
		Collections.sort(folderList, (new Utils()).new SortIgnoreCase());
		folderList.add("Create New Folder"); // add create new folder option
	}

	/***********************************************
	 * Select mode methods
	 ***********************************************/
	private void enterSelectMode() {
		selectModeControls.setVisibility(View.VISIBLE); // show select mode controls
		// Select mode starts with an empty selection in both the activity and the adapter.
		selectMode = true;
		selectedVideos.clear();
		videoAdapter.setSelectMode(selectMode);
		videoAdapter.clearSelectedVideos();
		videoAdapter.notifyDataSetChanged();
	}

	private void exitSelectMode() {
		selectModeControls.setVisibility(View.GONE); // hide select mode controls
		selectMode = false;
		selectedVideos.clear();
		videoAdapter.setSelectMode(selectMode);
		videoAdapter.clearSelectedVideos();
		videoAdapter.notifyDataSetChanged();
	}

	/**
	 * Selects from videoInfo for the activity's set and from the adapter's rows for its own set,
	 * so the two sets match when both lists hold the same rows.
	 */
	private void selectAllVideos() {
		// Same as enter select mode, only select all videos
		selectModeControls.setVisibility(View.VISIBLE);
		selectMode = true;
		selectedVideos.clear();
		for (int i = 0; i < videoInfo.size(); i++) {
			selectedVideos.add(videoInfo.get(i).getUri());
		}
		videoAdapter.setSelectMode(selectMode);
		videoAdapter.selectAllVideos();
		videoAdapter.notifyDataSetChanged();
	}

	private void unselectAllVideos() {
		selectedVideos.clear();
		videoAdapter.clearSelectedVideos();
		videoAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes only the first row whose URI string matches. The String overload below does the same
	 * for a raw path, as used with the service's list of moved files.
	 */
	private void removeVideoFromList(Uri uri) {
		for (int i = 0; i < videoInfo.size(); i++) {
			if (videoInfo.get(i).getUri().toString()
					.equals(uri.toString())) {
				videoInfo.remove(i);
				break;
			}
		}
	}

	private void removeVideoFromList(String video) {
		for (int i = 0; i < videoInfo.size(); i++) {
			if (videoInfo.get(i).getUri().toString().equals(video)) {
				videoInfo.remove(i);
				break;
			}
		}
	}

	/*************************************************
	 * 
	 * DIALOGS
	 * 
	 *************************************************/

	/***********************************************
	 * Quickaction bar for long press on each file
	 ***********************************************/
	public void setFileQuickAction(View vw, int position) {

		// get the uri of the pressed video
		final Uri selectedUri = videoAdapter.adapterVideos.get(position)
				.getItemUri();
		// Move
		final ActionItem moveAction = new ActionItem();
		// Each action adds the pressed video to selectedVideos before opening its dialog, because
		// the dialogs and tasks act on that list, not on the pressed row.
		moveAction.setTitle("Move To");
		moveAction.setIcon(getResources()
				.getDrawable(R.drawable.ic_move_file));
		// Unvault
		final ActionItem unvaultAction = new ActionItem();
		unvaultAction.setTitle("Unvault");
		unvaultAction.setIcon(getResources().getDrawable(
				R.drawable.ic_unvault_file));
		// Delete
		final ActionItem deleteAction = new ActionItem();
		deleteAction.setTitle("Delete");
		deleteAction.setIcon(getResources().getDrawable(
				R.drawable.ic_delete_file));
		// Share
		final ActionItem shareAction = new ActionItem();
		shareAction.setTitle("Share");
		shareAction.setIcon(getResources().getDrawable(
				R.drawable.ic_share_file));

		// create QuickAction
		final QuickAction mQuickAction = new QuickAction(vw);

		/**
		 * Move video to another folder
		 */
		moveAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// add current video to selected files list
				selectedVideos.add(selectedUri);
				showDialog(DIALOG_MOVE_TO);
				mQuickAction.dismiss();
				folderList.clear();
				getFolderList();
				myAdapter.notifyDataSetChanged();
			}
		});

		/**
		 *  Unvault video
		 */
		unvaultAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// add current video to selected files list
				selectedVideos.add(selectedUri);
				showDialog(DIALOG_UNVAULT_PATH);
				mQuickAction.dismiss();
			}
		});

		/**
		 * Delete video
		 */
		deleteAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// add current video to selected files list
				selectedVideos.add(selectedUri);
				showDialog(DIALOG_DELETE_FILE);
				mQuickAction.dismiss();
			}
		});

		/**
		 * Share video
		 */
		shareAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// keep the video to share
				videoToShare = selectedUri.toString();
				// Sharing checks for a connection first; without one, a dialog offers settings,
				// going ahead anyway, or cancel.
				if (Utils.internetConnectionAvailable(getBaseContext())) {
					copyAsync = new CopyVideo();
					copyAsync.execute(videoToShare);
				} else {
					showDialog(DIALOG_NO_INTERNET_CONNECTION);
				}
				mQuickAction.dismiss();
			}
		});

		// Items appear in the order they are added: unvault, move, share, delete.
		mQuickAction.addActionItem(unvaultAction);
		mQuickAction.addActionItem(moveAction);
		mQuickAction.addActionItem(shareAction);
		mQuickAction.addActionItem(deleteAction);

		mQuickAction
				.setAnimStyle(4);
		// show on screen
		mQuickAction.show();
	}

	/***********************************************
	 * Dialogs
	 ***********************************************/
	@Override
	protected Dialog onCreateDialog(int id) {

		// Runs once per id until removeDialog is called. The create, delete and sort dialogs
		// remove themselves after use so that their contents are rebuilt, while the move, unvault,
		// connection and settings dialogs are kept and reused. Each case stores its dialog in the
		// shared dialog field, which is returned.
		switch (id) {
		/***********************************************
		 * Create new folder dialog
		 ***********************************************/
		case DIALOG_CREATE_NEW_FOLDER:
			dialog = new Dialog(this);
			dialog.setTitle("Create New Folder");
			dialog.setContentView(R.layout.dialog_create_new_folder);
			Button btnCreateFolderOk = (Button) dialog.findViewById(R.id.button_create_new_folder);
			Button btnCreateFolderCancel = (Button) dialog.findViewById(R.id.button_cancel_create_new_folder);
			// existName and incorrectName are assigned here and later written by
			// CreateFolder.onPostExecute, so that task needs this dialog to exist.
			existName = (TextView) dialog.findViewById(R.id.folder_name_exist_message);
			incorrectName = (TextView) dialog.findViewById(R.id.incorrect_folder_name_message);
			final EditText folderNameField = (EditText) dialog.findViewById(R.id.create_new_folder_field);
			mProgressBarCreateFolder = (ProgressBar) dialog.findViewById(R.id.create_folder_progress_bar);
			// Defaults
			existName.setVisibility(View.GONE);
			incorrectName.setVisibility(View.GONE);
			folderNameField.setText("");
			btnCreateFolderOk.setText("Create");

			/***********************************************
			 * Click on ok for creating folder
			 ***********************************************/
			btnCreateFolderOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Check name conditions
					Boolean correctName = validateName(folderNameField
							.getText().toString());
					// Remove keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(folderNameField
							.getWindowToken(), 0);
					// Create folder
					if (correctName) {
						// Names that pass validateName but equal Video or Cancel, in any case, are
						// refused before a task starts.
						String foldName = folderNameField.getText().toString();
						if (folderNameField.getText().toString()
								.equalsIgnoreCase("Video") ||
								folderNameField.getText().toString()
								.equalsIgnoreCase("Cancel")) {
							Toast.makeText(VideoList.this,
									"\"Video\" and \"Cancel\" names\n are reserved",
									Toast.LENGTH_SHORT).show();
						} else {
							CreateFolder folder = new CreateFolder();
							folder.execute(foldName);
						}
					} else {
						incorrectName.setVisibility(View.VISIBLE);
						if (existName.isShown()) {
							existName.setVisibility(View.GONE);
						}
					}

				}
			});
			/***********************************************
			 * Click on cancel
			 ***********************************************/
			btnCreateFolderCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					existName.setVisibility(View.GONE);
					incorrectName.setVisibility(View.GONE);
					folderNameField.setText("");
					removeDialog(DIALOG_CREATE_NEW_FOLDER); // remove current	dialog
				}
			});
			break;
		/***********************************************
		 * Dialog delete file
		 ***********************************************/
		case DIALOG_DELETE_FILE:
			dialog = new Dialog(this);
			dialog.setTitle("Delete File");
			dialog.setContentView(R.layout.dialog_delete_folder);
			Button btnDeleteFileYes = (Button) dialog	.findViewById(R.id.button_delete_folder);
			Button btnDeleteFileNo = (Button) dialog.findViewById(R.id.button_no_delete_folder);

			TextView deleteMessage = (TextView) dialog.findViewById(R.id.delete_dialog_message);
			// The text depends on the selection at creation time, which is why this dialog is
			// removed after each use.
			if (selectedVideos.size() > 0) {
				if (selectedVideos.size() > 1) {
					deleteMessage.setText(R.string.delete_selected_files_label);
				} else {
					deleteMessage.setText(R.string.delete_selected_file_label);
				}
			} else {
				deleteMessage.setText(R.string.delete_file_label);
			}

			/***********************************************
			 * Click on yes
			 ***********************************************/
			btnDeleteFileYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int deletedCount = selectedVideos.size(); // the selection is cleared by the delete
					deleteSetecltedFileFromFolder();
					if (selectMode) {
						exitSelectMode();
					}
					removeDialog(DIALOG_DELETE_FILE); // remove current dialog
					if (deletedCount > 1) {
						Toast.makeText(VideoList.this, "Files were deleted", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(VideoList.this, "File was deleted", Toast.LENGTH_SHORT).show();
					}
				}
			});
			/***********************************************
			 * Click on no
			 ***********************************************/
			btnDeleteFileNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_DELETE_FILE); // remove current dialog
				}
			});
			break;
		/***********************************************
		 * Dialog move to
		 ***********************************************/
		case DIALOG_MOVE_TO:
			// The adapter wraps folderList directly, so clearing and refilling that list and then
			// calling notifyDataSetChanged updates the kept dialog.
			myAdapter = new ArrayAdapter<String>(this, R.layout.list_item_move, folderList);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setAdapter(myAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// The count suffix is cut at the first parenthesis: Holidays(3)
							// becomes Holidays. The create entry has no suffix, so it matches as
							// it is.
							String selectedFolder = myAdapter.getItem(item).toString();
							if (selectedFolder.contains("(")) { // remove files count
								selectedFolder = selectedFolder.substring(0,
										selectedFolder.indexOf("("));
							}
							if (selectedFolder.equalsIgnoreCase("Create New Folder")) {
								showDialog(DIALOG_CREATE_NEW_FOLDER);
							} else {
								moveVideoToFolder(selectedFolder); // move selected videos to specified folder
							}
						}
					});
			if (selectedVideos.size() < 2) {
				builder.setTitle("Move to");
			} else {
				builder.setTitle("Move selected files to");
			}
			myAdapter.notifyDataSetChanged();
			AlertDialog alert = builder.create();
			dialog = alert;
			break;
		/***********************************************
		 * Dialog sort by
		 ***********************************************/
		case DIALOG_SORT_BY:
			dialog = new Dialog(this);
			dialog.setTitle("Sort by");
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dialog_sort_by);
			Button btnSortFolderOk = (Button) dialog.findViewById(R.id.button_sort_folders);
			Button btnSortFolderCancel = (Button) dialog.findViewById(R.id.button_cancel_sort_folders);
			final RadioButton radio_name = (RadioButton) dialog.findViewById(R.id.radio_name);
			final RadioButton radio_ascending = (RadioButton) dialog.findViewById(R.id.radio_ascending);
			final RadioButton radio_date = (RadioButton) dialog.findViewById(R.id.radio_date);

			/***********************************************
			 * Click on sort button
			 ***********************************************/
			btnSortFolderOk.setOnClickListener(new View.OnClickListener() {
				@Override
				/***********************************************
				 * Sort videos by asc/desc name, date or size
				 ***********************************************/
				public void onClick(View v) {
					// Name takes priority, then date; with neither checked, the size sort runs.
					// Ascending has its own radio button, so anything else sorts descending.
					if (radio_name.isChecked()) { // name
						if (radio_ascending.isChecked()) { // ascending
							sortAscDescByName("asc");
						} else { // descending
							sortAscDescByName("desc");
						}
					} else if (radio_date.isChecked()) { // date
						if (radio_ascending.isChecked()) { // ascending
							sortAscDescByDate("asc");
						} else { // descending
							sortAscDescByDate("desc");
						}
					} else { // size
						if (radio_ascending.isChecked()) { // ascending
							sortAscDescBySize("asc");
						} else { // descending
							sortAscDescBySize("desc");
						}
					}
					removeDialog(DIALOG_SORT_BY);
				}
			});

			/***********************************************
			 * Click on cancel sort button
			 ***********************************************/
			btnSortFolderCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_SORT_BY);
				}
			});
			break;
		/***********************************************
		 * Dialog unvault path
		 ***********************************************/
		case DIALOG_UNVAULT_PATH:
			AlertDialog.Builder builderUnvault = new AlertDialog.Builder(this);
			if (selectedVideos.size() == 1) {
				builderUnvault.setTitle("Unvault File To");
			} else {
				builderUnvault.setTitle("Unvault Files To");
			}
			// Unvault path options
			unvaultOptions = new CharSequence[4];
			unvaultOptions[0] = "Original Path";
			unvaultOptions[1] = "Folder Set as \"Default\"";
			unvaultOptions[2] = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/Video";
			unvaultOptions[3] = "Let Me Choose";
			option = "default"; // default option
			// Item 1 is preselected, matching the default option set just above; the click handler
			// maps the index to original, default, sdcard or choose.
			builderUnvault.setSingleChoiceItems(unvaultOptions, 1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
					}).setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// choose hands over to the file manager: the lists are kept, logout is
							// suppressed, and onActivityResult continues the unvault with the
							// picked folder.
							if (option.equalsIgnoreCase("choose")) {
								dontClearLists = true;
								close = false;
								String openAt = Environment.getExternalStorageDirectory().toString();
								Intent intent = new Intent(VideoList.this, FileManager.class);
								intent.putExtra("openAt", openAt);
								intent.putExtra("folderFor", "unhide");
								startActivityForResult(intent, 15);
							} else {
								unvaultFilesSettings(option);
							}
							dialog.dismiss();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Cancelling drops a quick-action selection but keeps the selection in
							// select mode.
							if (!selectMode) {
								selectedVideos.clear();
							}
							dialog.dismiss();
						}
					});
			AlertDialog alertUnvault = builderUnvault.create();
			dialog = alertUnvault;
			break;
		/***********************************************
		 * No internet connection dialog
		 ***********************************************/
		case DIALOG_NO_INTERNET_CONNECTION:
			AlertDialog.Builder builderDlg = new AlertDialog.Builder(this);
			builderDlg.setCancelable(true);
			builderDlg.setMessage(R.string.no_connection);
			builderDlg.setTitle(R.string.no_connection_title);
			builderDlg.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					close = false;
					startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
				}
			});

			builderDlg.setNeutralButton(R.string.continue_op, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Continue shares without a connection by running the same copy task as the
					// quick action.
					copyAsync = new CopyVideo();
					copyAsync.execute(videoToShare);
				}
			});
			builderDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builderDlg.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			AlertDialog alertDlg = builderDlg.create();
			dialog = alertDlg;
			break;
		/***********************************************
		 * Clear default view application
		 ***********************************************/
		case DIALOG_CLEAR_DEFAULT:
			AlertDialog.Builder builderClear = new AlertDialog.Builder(this);
			builderClear.setCancelable(true);
			builderClear.setMessage(R.string.clear_default_video_player);
			builderClear.setTitle(R.string.clear_default_video_player_title);
			builderClear.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Clearing wipes every default-view setting, including the stored player, and
					// leaves useDefaultVideoPlayer false so that the chooser opens next time.
					Editor editor = sPrefs.edit();
					editor.clear();
					editor.putBoolean("useDefaultVideoPlayer", false);
					editor.commit();
				}
			});
			builderClear.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			AlertDialog alertClear = builderClear.create();
			dialog = alertClear;
			break;

		default:
			break;
		}
		return dialog;
	}

	/*************************************************
	 * 
	 * FUNCTIONS
	 * 
	 *************************************************/

	/***********************************************
	 * Unvault selected files to the chosen location
	 ***********************************************/
	private void unvaultFilesSettings(String option) {
		// Maps the dialog option to a target: ORIGINAL_TAG, the saved default folder, the camera
		// video folder on external storage, or the file-manager pick.
		String folderTo;
		if (option.equalsIgnoreCase("original")) {
			folderTo = ORIGINAL_TAG;
		} else if (option.equalsIgnoreCase("default")) {
			folderTo = getDefaultUnvaultFolder();
		} else if (option.equalsIgnoreCase("sdcard")) {
			folderTo = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/Video";
		} else {
			folderTo = choosedFolder;
		}

		action = UNVAULT_TAG;
		moveAsync = new MoveSelectedVideo();
		moveAsync.execute(new String[] { UNVAULT_TAG, folderTo });
	}
	
	/***********************************************
	 * Get Unvault position
	 ***********************************************/
	private String getDefaultUnvaultFolder() {
		SharedPreferences defaultUnvaultPrefs;
		defaultUnvaultPrefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		String defaultUnvaultFolder = defaultUnvaultPrefs.getString("unhideVideoFolder",
				DEFAULT_UNHIDE_VIDEO);
		return defaultUnvaultFolder;
	}

	/***********************************************
	 * Move selected files to another folder
	 ***********************************************/
	private void moveVideoToFolder(String folderName) {
		action = "move";
		moveAsync = new MoveSelectedVideo();
		moveAsync.execute(new String[] { action, folderName });
	}

	/***********************************************
	 * Check folder name
	 ***********************************************/
	private boolean validateName(String name) {
		// At least two characters, with a letter or digit at each end and underscores allowed only
		// inside: ab and a_b pass, while a, _ab and a_ fail.
		boolean validName = false;
		if (name.matches("[A-Za-z0-9]+[A-Za-z0-9_]*[A-Za-z0-9]+")) {
			validName = true;
		}
		return validName;
	}

	/***********************************************
	 * Get video name from path
	 ***********************************************/
	private String getNameFromPathLastIndex(String path) {
		// Strips the folders and the last extension: /x/F/clip.mp4.dat gives clip.mp4.
		String name = path;
		if (name.contains("/")) {
			name = name.substring(name.lastIndexOf("/") + 1);
		}
		if (name.contains(".")) { // mp4, avi, wmv, 3gp etc
			name = name.substring(0, name.lastIndexOf("."));
		}
		return name;
	}

	/***********************************************
	 * Get video name from path (cut at the first dot)
	 ***********************************************/
	private String getNameFromPath(String path) {
		// Cuts at the first dot instead: /x/F/clip.mp4.dat gives clip, the stem used in thumb_
		// file names.
		String name = path;
		if (name.contains("/")) {
			name = name.substring(name.lastIndexOf("/") + 1);
		}
		if (name.contains(".")) { // mp4, avi, wmv, 3gp etc
			name = name.substring(0, name.indexOf("."));
		}
		return name; // name without extension
	}

	/***********************************************
	 * Function to create new folder
	 ***********************************************/
	private String[] createNewFolder(String name) throws NoSuchAlgorithmException, IOException {
		// Builds the video and thumbnail folder paths for the name and lets
		// Utils.generateDirectoryKeyFile create them; its status string and the name are returned
		// as a pair.
		String folderPath = vaultPath;
		String folderThPath = folderPath +  VIDEO_THUMBNAIL_FOLDERS_PATH + name;
		folderPath = folderPath + VIDEO_FOLDERS_PATH + name;
		String res = Utils.generateDirectoryKeyFile(folderPath, folderThPath, ctx, 0);
		String[] info = { res, name };
		return info;
	}

	/***********************************************
	 * Cache thumbnail for new video added in current folder
	 ***********************************************/
	private Uri cacheVideoThumbnail(Uri uri, Uri thUri, String cacheFilePath) {
		// Decrypts the vault thumbnail into cacheFilePath under the video URI's hash code and
		// returns that cache file's URI. It returns the no_video_thumbnail marker instead when
		// there is no thumbnail, the thumbnail fails to decrypt, or writing fails.
		Uri cacheThUri = null;
		if (thUri.toString().equalsIgnoreCase("no_video_thumbnail")) {
			cacheThUri = Uri.parse("no_video_thumbnail");
		} else {
			boolean cache = true;
			try {
				byte[] dec = EncryptFile.noThrowPBCDecrypt(encryptionKey, thUri.toString());
				if (dec != null) {
					OutputStream out = new FileOutputStream(cacheFilePath + "/" +  uri.hashCode());
					out.write(dec);
					out.close();
				} else {
					cache = false;
					cacheThUri = Uri.parse("no_video_thumbnail");
				}
			} catch (NoSuchAlgorithmException e) {
				throw Utils.catchEx(e);
			} catch (IOException e) {
				cache = false;
				cacheThUri = Uri.parse("no_video_thumbnail");
			}
			if (cache) {
				String videoPath = cacheFilePath + "/" + uri.hashCode();
				cacheThUri = Uri.parse(videoPath);
			}
		}
		return cacheThUri;
	}

	/***********************************************
	 * Scan new data is added to MediaStorage
	 ***********************************************/
	private void scanVideos(ArrayList<String> movedFiles) {
		// Sends one media-scanner broadcast per path so that the unvaulted videos become visible
		// to other apps.
		for (int i = 0; i < movedFiles.size(); i++) {
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(Uri.parse(movedFiles.get(i)));
			ctx.sendBroadcast(mediaScanIntent);
		}
	}

	/***********************************************
	 * Delete selected files from current folder
	 ***********************************************/
	private void deleteSetecltedFileFromFolder() {
		// For each selected video the .dat file is deleted first. Only if that succeeds are its
		// .vinfo file, vault thumbnail and cache thumbnail deleted and its row removed from both
		// lists. A failed delete leaves the row in place, and the selection is cleared either way.
		for (int i = 0; i < selectedVideos.size(); i++) {
			// delete file from vault
			String videoPath = selectedVideos.get(i).toString();
			// delete video info
			String videoInfoPath = videoPath.substring(0, videoPath.lastIndexOf(".")) + ".vinfo";
			// The info file replaces the last extension: clip.mp4.dat pairs with clip.mp4.vinfo.
			File videoFile = new File(videoPath);
			if (videoFile.delete()) {
				// delete video info
				File videoInfo = new File(videoInfoPath);
				videoInfo.delete();
				// delete vault thumbnail
				String videoThPath = videoPath.replace(VIDEO_FOLDERS_PATH, VIDEO_THUMBNAIL_FOLDERS_PATH); // same path to
																								// the original
																								// but in
																								// thumbnail folder
				String vidName = getNameFromPath(videoPath);
				videoThPath = videoThPath.substring(0, videoThPath
						.lastIndexOf("/") + 1) + "thumb_" + vidName + ".jpg.dat" ;
				File videoThFile = new File(videoThPath);
				videoThFile.delete();
				// delete cache thumbnail
				String videoCacheThPath = vaultPath + CACHE_FOLDER_PATH
						+ currentFolderName + "/"
						+ selectedVideos.get(i).hashCode();
				File videoCacheThFile = new File(videoCacheThPath);
				videoCacheThFile.delete();
				// visual remove
				videoAdapter.removeVideo(selectedVideos.get(i));
				videoAdapter.notifyDataSetChanged();
				// remove video from global array
				removeVideoFromList(selectedVideos.get(i));
			}
		}
		// clean selected videos list
		selectedVideos.clear();
		videoAdapter.setSelectMode(false);
		videoAdapter.clearSelectedVideos();
		videoAdapter.notifyDataSetChanged();
		if (videoInfo.size() < 1) {
			mNoImages.setVisibility(View.VISIBLE);
			mNoImages.setText(R.string.empty_directory);
			mListView.setVisibility(View.GONE);
		}
		exitSelectMode(); // back to noraml mode
	}

	/***********************************************
	 * Add new video to global list
	 ***********************************************/
	private void addVideo(String name, String originalName, String uri, String cacheThUri) {
		// Runs on the UI thread from onProgressUpdate; videoInfo already holds the row.
		videoAdapter.addVideo(name, originalName, Uri.parse(uri), Uri.parse(cacheThUri));
		videoAdapter.notifyDataSetChanged();
	}

	/**
	 * Sorts lower-cased original names, then maps each sorted key back to its row with indexOf on
	 * a mirror list, setting each hit to null so that duplicate names resolve to later rows.
	 * Example: b, a, b sorts to a, b, b, which gives rows 1, 0, 2. Both videoInfo and the adapter
	 * are rebuilt from the result.
	 */
	private void sortAscDescByName(String mode) {
		ArrayList<String> tempSortName = new ArrayList<String>();
		ArrayList<String> temp = new ArrayList<String>();
		ArrayList<Uri> sortUri = new ArrayList<Uri>();
		ArrayList<String> sortName = new ArrayList<String>();
		ArrayList<String> sortOriginalName = new ArrayList<String>();
		ArrayList<Uri> sortThUri = new ArrayList<Uri>();
		ArrayList<Uri> sortThCacheUri = new ArrayList<Uri>();

		// Add lower case names to a temporary array for sorting
		for (int i = 0; i < videoInfo.size(); i++) {
			tempSortName.add(videoInfo.get(i).getOriginalName().toLowerCase());
			temp.add(videoInfo.get(i).getOriginalName().toLowerCase());
		}

		Collections.sort(tempSortName);
		if (mode.equalsIgnoreCase("desc")) {
			Collections.reverse(tempSortName);
		}
		for (int i = 0; i < tempSortName.size(); i++) {
			int index = temp.indexOf(tempSortName.get(i));
			if (index < videoInfo.size()) {
				temp.set(index, null);
				VideoFileInfo item = videoInfo.get(index);
				sortName.add(item.getName());
				sortOriginalName.add(item.getOriginalName());
				sortUri.add(item.getUri());
				sortThUri.add(item.getThumbnailUri());
				sortThCacheUri.add(item.getCacheThUri());
			}
		}

		videoInfo.clear();

		for (int i = 0; i < sortName.size(); i++) {
			videoInfo.add(new VideoFileInfo(sortName.get(i), sortOriginalName.get(i), sortUri
					.get(i), sortThUri.get(i), sortThCacheUri.get(i)));
		}

		videoAdapter.replaceData(sortName, sortOriginalName, sortUri, sortThCacheUri);
		videoAdapter.notifyDataSetChanged();
	}

	/**
	 * Same mapping as the name sort, keyed by file length cast to int. Setting each found entry to
	 * null keeps equal sizes on distinct rows.
	 */
	private void sortAscDescBySize(String mode) {
		ArrayList<Uri> sortUri = new ArrayList<Uri>();
		ArrayList<String> sortName = new ArrayList<String>();
		ArrayList<String> sortOriginalName = new ArrayList<String>();
		ArrayList<Integer> tempFileSize = new ArrayList<Integer>();
		ArrayList<Integer> fileSize = new ArrayList<Integer>();
		ArrayList<Integer> sizeIndex = new ArrayList<Integer>();
		ArrayList<Uri> sortThUri = new ArrayList<Uri>();
		ArrayList<Uri> sortThCacheUri = new ArrayList<Uri>();

		// Add file size to a temporary array for sorting
		for (int i = 0; i < videoInfo.size(); i++) {
			File file = new File(videoInfo.get(i).getUri().toString());
			fileSize.add((int) file.length());
			tempFileSize.add((int) file.length());
			sizeIndex.add(i);
		}

		Collections.sort(tempFileSize);
		if (mode.equalsIgnoreCase("desc")) {
			Collections.reverse(tempFileSize);
		}
		for (int i = 0; i < tempFileSize.size(); i++) {
			int index = fileSize.indexOf(tempFileSize.get(i));
			fileSize.set(index, null);
			if (sizeIndex.get(index) < videoInfo.size()) {
				VideoFileInfo item = videoInfo.get(sizeIndex.get(index));
				sortName.add(item.getName());
				sortOriginalName.add(item.getOriginalName());
				sortUri.add(item.getUri());
				sortThUri.add(item.getThumbnailUri());
				sortThCacheUri.add(item.getCacheThUri());
			}
		}

		videoInfo.clear();

		for (int i = 0; i < sortName.size(); i++) {
			videoInfo.add(new VideoFileInfo(sortName.get(i), sortOriginalName.get(i), sortUri
					.get(i), sortThUri.get(i), sortThCacheUri.get(i)));
		}
		videoAdapter.replaceData(sortName, sortOriginalName, sortUri, sortThCacheUri);
		videoAdapter.notifyDataSetChanged();
	}

	/**
	 * Keys are last-modified times. A time already seen is raised by a counter shared by all
	 * clashes in the folder, so three files at time T become T, T+1 and T+2, and indexOf finds
	 * each of them once.
	 */
	private void sortAscDescByDate(String mode) {
		ArrayList<Uri> sortUri = new ArrayList<Uri>();
		ArrayList<String> sortName = new ArrayList<String>();
		ArrayList<String> sortOriginalName = new ArrayList<String>();
		ArrayList<Long> tempFileDate = new ArrayList<Long>();
		ArrayList<Long> fileDate = new ArrayList<Long>();
		ArrayList<Integer> dateIndex = new ArrayList<Integer>();
		ArrayList<Uri> sortThUri = new ArrayList<Uri>();
		ArrayList<Uri> sortThCacheUri = new ArrayList<Uri>();

		int cnt = 0;
		// Add modified date to a temporary array for sorting
		for (int i = 0; i < videoInfo.size(); i++) {
			File file = new File(videoInfo.get(i).getUri().toString());
			if (fileDate.contains(file.lastModified())) {
				cnt++;
				fileDate.add(file.lastModified() + cnt);
				tempFileDate.add(file.lastModified() + cnt);
			} else {
				fileDate.add(file.lastModified());
				tempFileDate.add(file.lastModified());
			}
			dateIndex.add(i);
		}

		Collections.sort(tempFileDate);
		if (mode.equalsIgnoreCase("desc")) {
			Collections.reverse(tempFileDate);
		}
		for (int i = 0; i < tempFileDate.size(); i++) {
			int index = fileDate.indexOf(tempFileDate.get(i));
			if (dateIndex.get(index) < videoInfo.size()) {
				VideoFileInfo item = videoInfo.get(dateIndex.get(index));
				sortName.add(item.getName());
				sortOriginalName.add(item.getOriginalName());
				sortUri.add(item.getUri());
				sortThUri.add(item.getThumbnailUri());
				sortThCacheUri.add(item.getCacheThUri());
			}
		}

		videoInfo.clear();

		for (int i = 0; i < sortName.size(); i++) {
			videoInfo.add(new VideoFileInfo(sortName.get(i), sortOriginalName.get(i), sortUri
					.get(i), sortThUri.get(i), sortThCacheUri.get(i)));
		}

		videoAdapter.replaceData(sortName, sortOriginalName, sortUri, sortThCacheUri);
		videoAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the same preference as getDefaultUnvaultFolder.
	 */
	public String getVideoUnvaultFolderPath() {
		SharedPreferences unhidePrefs = getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		String imgUnhideFolderPath = unhidePrefs.getString(
				"unhideVideoFolder", DEFAULT_UNHIDE_VIDEO);
		return imgUnhideFolderPath;
	}
	/***********************************************
	 * Activate monitor service
	 ***********************************************/
	private void activateMonitorService(String videoPath, String pPack, String pPackClass) {
		// Starts the monitor service in this package with the video path and the player component;
		// the path slot may carry a stop marker instead.
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.bridarel.supervault.ServiceMonitor.VIDEO");
		serviceIntent.setPackage(getPackageName());
		serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		serviceIntent.putExtra("video_path", videoPath);
		serviceIntent.putExtra("activity_view_package", pPack);
		serviceIntent.putExtra("activity_view_package_class", pPackClass);
		startService(serviceIntent);
	}
	
	/***********************************************
	 * Listener for monitor service
	 ***********************************************/
	private void registerViewReceiver() {
		// The monitor service reports through INTENT_ACTION_VIEW. Only CLOSE re-encrypts the
		// viewed file and then logs out, and clearing encryptVideo first keeps onStart from
		// encrypting the file a second time.
		brView = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int action = intent.getIntExtra("intent_message", RESUME);
				if (action == CLOSE) {
					encryptVideo = false;
					encryptAsync = new EncryptVideo();
					encryptAsync.execute(action);
				}
			}

		};
		registerReceiver(brView,	new IntentFilter(INTENT_ACTION_VIEW));
	}

	/***********************************************
	 * Listener for move service
	 ***********************************************/
	private void registerReceivers() {
		// Handles two messages from the move service: a finish report with the operation, result,
		// source folder and moved paths, and progress counts for the dialog.
		brMove = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("intent_message");
				if (message.equals("Service_Hide_Finish")) {
					String action = intent.getStringExtra("intent_operation");
					String result = intent.getStringExtra("intent_result");
					String folder = intent.getStringExtra("source_folder");
					ArrayList<String> movedFiles = intent.getStringArrayListExtra("moved_files");
					// success and ioex both refresh the list with the files that were moved, and
					// ioex adds a warning; corrupted and any other result only show a toast.
					if (result.equals("success") || result.equals("ioex")) {
						refreshData(folder, movedFiles, action);
						if (result.equals("ioex")) { // SD card removed
							if (action.equals(UNVAULT_TAG)) {
								Toast.makeText(VideoList.this, R.string.io_error_unvaulting_files, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(VideoList.this, R.string.io_error_moving_files,
										Toast.LENGTH_LONG).show();
							}
						}
					} else if (result.equals("corrupted")) {
						if (action.equals(UNVAULT_TAG)) {
							Toast.makeText(
									VideoList.this,
									"Some files are corrupted and cannot be unvaulted.", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									VideoList.this,
									"Some files are corrupted and cannot be moved.", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								VideoList.this,
								"Selected files cannot be moved. The destination folder may be corrupted", Toast.LENGTH_SHORT).show();
					}
					if ((dialogProgress != null)
							&& dialogProgress.isShowing()) {
						try {
							dialogProgress.dismiss();
						} catch (final Exception e) {
							// nothing
						}
					}
				} else if (message.equals("Service_Hide_update_progress")) {
					progress = intent.getIntExtra("progress_count", 0);
					progressSize = intent.getIntExtra("progress_size",
							0);
					if ((dialogProgress != null)
							&& dialogProgress.isShowing()) {
						dialogProgress.setProgress(progress);
					}
					// When the count reaches the total, the bar turns indeterminate until the
					// finish message dismisses it.
					if (progress == progressSize) {
						if ((dialogProgress != null)
								&& dialogProgress.isShowing()) {
							dialogProgress.setIndeterminate(true);
							dialogProgress.setMessage("Refresh...");
						}
					}
				}
			}
		};
		registerReceiver(brMove, new IntentFilter(INTENT_ACTION));
	}

	/***********************************************
	 * Refresh data on list after move or un-hide
	 ***********************************************/
	private void refreshData(String folder, ArrayList<String> movedFiles,
			String action) {
		// visual remove
		for (int i = 0; i < movedFiles.size(); i++) {
			// Moved files are dropped from both lists and their cache thumbnails deleted; here the
			// cache name is the hash code of the path string.
			videoAdapter.removeVideo(Uri.parse(movedFiles.get(i)));
			removeVideoFromList(movedFiles.get(i));
			// delete cache thumbnail
			String videoCacheThPath = vaultPath + CACHE_FOLDER_PATH
					+ currentFolderName + "/"
					+ movedFiles.get(i).hashCode();
			File videoCacheThFile = new File(videoCacheThPath);
			videoCacheThFile.delete();
		}
		// if it's unhide videos, scan them in Gallery
		if (action.equals(UNVAULT_TAG)) {
			scanVideos(movedFiles); // scan selected files
		}
		videoAdapter.setSelectMode(false);
		videoAdapter.clearSelectedVideos();
		videoAdapter.notifyDataSetChanged();
		if (videoInfo.size() < 1) {
			mNoImages.setVisibility(View.VISIBLE);
			mNoImages.setText(R.string.empty_directory);
			mListView.setVisibility(View.GONE);
		}
		// The message wording reads selectedVideos, which is still filled because exitSelectMode
		// runs only after this.
		if (action.equals(UNVAULT_TAG)) {
			if (selectedVideos.size() > 1) {
				Toast.makeText(
						this,
						"Files were successfully unvaulted", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this,
						"File was successfully unvaulted", Toast.LENGTH_SHORT).show();
			}
		} else {
			if (selectedVideos.size() > 1) {
				Toast.makeText(this,
						"Files were successfully moved", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "File was successfully moved",
						Toast.LENGTH_SHORT).show();
			}
		}

		exitSelectMode();
	}

	private void getAppsList(int act, String video) {
		Intent intent = new Intent();

		String action;
		if (act == ACTION_SEND_FILE) {
			action = Intent.ACTION_SEND;
			intent.setType("video/*");
		} else {
			action = Intent.ACTION_VIEW;
			intent.setDataAndType(Uri.parse("file:" + video), "video/*");
			mAppsList.add(new ListItem("Super Vault",
					getResources().getDrawable(R.drawable.play_button),
					"com.bridarel.supervault",
					"com.bridarel.supervault"));
		}
		intent.setAction(action);

		PackageManager pm = getPackageManager();
		List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resInfo : resInfos) {
			String packageName = resInfo.activityInfo.packageName;
			if (!packageName.equals("com.bridarel.supervault")) {
				String packageClassName = resInfo.activityInfo.name;
				CharSequence label = resInfo.loadLabel(pm);
				Drawable icon = resInfo.loadIcon(pm);
				mAppsList.add(new ListItem(label.toString(), icon,
						packageName, packageClassName));
			}
		}
	}

	/**
	 * Shows mAppsList in a dialog. A share choice sends the decrypted copy to the chosen package.
	 * A view choice stores that app as the default player, then either opens the built-in
	 * MovieView with the encrypted file and key, or decrypts the file in place for the external
	 * player.
	 */
	@SuppressWarnings("deprecation")
	private void showCustomChooser(final int act, final String videoFile) {
		final int action = act;
		final String video = videoFile;
		final ListAdapter adapter = new ArrayAdapter<ListItem>(this,
				android.R.layout.select_dialog_item, android.R.id.text1,
				mAppsList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				
				// Converts 48 dp to pixels with rounding: at density 2.0 this is 96 pixels, and at
				// 1.5 it is 72.
				int dpS = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
				mAppsList.get(position).icon.setBounds(0, 0, dpS, dpS); // set size
				tv.setCompoundDrawables(mAppsList.get(position).icon, null, null, null); // set drawable

				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);

				return v;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle((action == ACTION_SEND_FILE) ? "Share via:"
				: "Select video player:");
		CheckBox checkBox = new CheckBox(getApplicationContext());
		checkBox.setText(getString(R.string.enable_default_view_app));
		checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton cb,
							boolean checked) {
						Editor edit = sPrefs.edit();
						edit.putBoolean("useDefaultVideoPlayer", checked);
						edit.commit();
					}
				});
		// The remember-as-default checkbox appears only for viewing, and its state is written to
		// useDefaultVideoPlayer.
		if (action == ACTION_VIEW_FILE) {
			builder.setView(checkBox);
		}
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				close = false;
				if (action == ACTION_SEND_FILE) {
					// shareVideo makes the next share, or onDestroy, delete this copy.
					shareVideo = true;
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("video/*");
					intent.setPackage(mAppsList.get(position).packageName);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileToSend)));
					VideoList.this.startActivity(intent);
				} else if (action == ACTION_VIEW_FILE) {
					// set default view application
					Editor edit = sPrefs.edit();
					edit.putString("defaultPlayerName",
							mAppsList.get(position).name);
					edit.putString("defaultPlayerPackageName",
							mAppsList.get(position).packageName);
					edit.putString("defaultPlayerPackageClassName",
							mAppsList.get(position).packageClassName);
					edit.commit();
					if (mAppsList.get(position).packageName
							.equals("com.bridarel.supervault")) {
						Intent intent = new Intent(VideoList.this,
								MovieView.class);
						intent.putExtra("VideoUri", video);
						intent.putExtra("CurrentFolderName", currentFolderName);
						intent.putExtra("EncKey", encryptionKey);
						VideoList.this.startActivity(intent);
					} else {
						// fileToView is set before the task runs so that DecryptVideo.onPreExecute
						// can pass it to the monitor service.
						fileToView = video;
						decryptAsync = new DecryptVideo(mAppsList.get(position).packageName,
								mAppsList.get(position).packageClassName);
						decryptAsync.execute(video);
					}
				}
				mAppsList.clear();
			}
		});
		// Cancelling a share deletes the decrypted copy at once, since no app will read it.
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mAppsList.clear();
				// Destroy file for share
				if (action == ACTION_SEND_FILE) {
					File fDel = new File(fileToSend);
					fDel.delete();
				}
			}
		});
		AlertDialog	dialog = builder.create();
		dialog.show();
	}

	private void showCustomChooserView(String video) {
		// show all available applications to set it as default
		mAppsList.clear();
		getAppsList(ACTION_VIEW_FILE, video);
		showCustomChooser(ACTION_VIEW_FILE, video);
	}

	/**
	 * Launches the stored default player. Missing preferences read as the <null> marker. A missing
	 * package or class, or a package that is no longer installed, resets the player settings and
	 * falls back to the chooser.
	 */
	private void runDefaultPlayer(String uri) {

		/***********************************************
		 * Run Super Vault View
		 ***********************************************/
		String defaultPlayerName = sPrefs.getString("defaultPlayerName",
				"<null>");
		String defaultPlayerPackageName = sPrefs.getString(
				"defaultPlayerPackageName", "<null>");
		String defaultPlayerPackageClassName = sPrefs.getString(
				"defaultPlayerPackageClassName", "<null>");

		if (defaultPlayerPackageName.equals("com.bridarel.supervault")) {

			close = false;
			Intent intent = new Intent(this,
					MovieView.class);
			intent.putExtra("VideoUri", uri);
			intent.putExtra("CurrentFolderName", currentFolderName);
			intent.putExtra("EncKey", encryptionKey);
			this.startActivity(intent);

		} else if (defaultPlayerPackageName.equals("<null>")
				|| defaultPlayerPackageClassName.equals("<null>")) { // no app set as default

			if (!defaultPlayerName.equals("<null>")) {
				Toast.makeText(this,
						"Can't find player: " + defaultPlayerName,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Cant't find default player.",
						Toast.LENGTH_LONG).show();
			}

			Editor editor = sPrefs.edit();
			editor.clear();
			editor.putBoolean("useDefaultVideoPlayer", false);
			editor.commit();
			showCustomChooserView(uri);

		} else { // check if the application exists

			PackageManager pm = getPackageManager();
			try {
				// Throws NameNotFoundException when the stored package is not installed, which
				// leads to the reset below.
				pm.getApplicationInfo(defaultPlayerPackageName, 0);
			} catch (PackageManager.NameNotFoundException e) {

				if (!defaultPlayerName.equals("<null>")) {
					Toast.makeText(this, "Can't find player: "
							+ defaultPlayerName, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "Cant't find default player.",
							Toast.LENGTH_LONG).show();
				}

				Editor editor = sPrefs.edit();
				editor.clear();
				editor.putBoolean("useDefaultVideoPlayer", false);
				editor.commit();
				showCustomChooserView(uri);

				return;
			}

			// Logout is suppressed because the external player takes the foreground.
			close = false;
			fileToView = uri;
			decryptAsync = new DecryptVideo(
					defaultPlayerPackageName, defaultPlayerPackageClassName);
			decryptAsync.execute(uri);
		}
	}

}
