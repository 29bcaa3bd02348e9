/*
 * Runs as a started Android service that moves encrypted media files between vault folders or
 * takes them out of the vault, one batch per start command. onStartCommand copies the selection,
 * keys and folder paths from the intent extras into fields, then starts one of four background
 * tasks. Each task loops over the selection, calling moveImage, moveVideo, unvaultImage or
 * unvaultVideo, counting successes and publishing progress. The tasks share count, size,
 * movedFiles, sdcardAvailable and destKey with the service, so onStartCommand must fill them
 * before execute is called. Progress and the final result go out as broadcasts on INTENT_ACTION,
 * after which the service stops itself.
 */
package com.bridarel.supervault;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MoveFileService extends Service{

	/**
	 * Length of a file's plain header; after unvaulting, the 16 bytes saved from the end of the
	 * file are written back starting at this offset.
	 */
	private static final int STRING_SIZE_ENCRYPT = 1200;
	/**
	 * Number of bytes read from the start of a vault file and passed to decryption; it exceeds
	 * STRING_SIZE_ENCRYPT by 16, the same count of bytes the vault keeps at the file's end.
	 */
	private static final int STRING_SIZE_DECRYPT = 1216;
	
	/**
	 * Key of the folder the files come from; it decrypts headers and names when unvaulting and is
	 * passed along with destKey when a move re-encrypts.
	 */
	private byte[] encryptionKey;
	private byte[] userPassword;
	/**
	 * Key of the target vault folder, obtained in a move task's onPreExecute from mTargetFolder
	 * and userPassword; null or empty makes the task report dest_dir_corrupted.
	 */
	private byte[] destKey;
	
	private static final String DEFAULT_DIR_IMAGE = "/DCIM/Camera/";
	private static final String DEFAULT_DIR_VIDEO = "/DCIM/Camera/Video";
	/**
	 * When mTargetFolder equals this value, unvaulted files go back to the path stored for them
	 * instead of to a chosen folder.
	 */
	private static final String ORIGINAL_TAG = "com.bridarel.original.tag";
	private static final String IMAGE_FOLDERS_PATH = "/SuperVault/Image/";
	private static final String IMAGE_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Image/";
	private static final String VIDEO_FOLDERS_PATH = "/SuperVault/Video/";
	private static final String VIDEO_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Video/";
	
	/**
	 * Action of every progress and finish broadcast sent by sendMessage.
	 */
	private static final String INTENT_ACTION = "com.bridarel.supervault.MOVE_FILE_SERVICE";
	private static final String UNVAULT_TAG = "com.bridarel.supervault.unvault_file";
	
	private String sourceFolder;
	private String mTargetFolder;
	/**
	 * Image selection: each key is a vault file and each value its thumbnail; unvaulting reads
	 * only the keys and derives the thumbnail path itself.
	 */
	private HashMap<Uri, Uri> images = new HashMap<Uri, Uri>();
	private ArrayList<Uri> videos = new ArrayList<Uri>();
	private MoveImages myAsync;
	private MoveVideos myAsyncVideo;
	private UnvaultImages myAsyncUnvault;
	private UnvaultVideos myAsyncUnvaultVideo;
	
	/**
	 * count is reset per start command and raised after each file handled; size is the selection
	 * size, so progress runs from 1 of size up to size of size.
	 */
	private int count, size;
	private String vaultPath;
	/**
	 * Paths of the files handled so far; cleared by each task's onPreExecute and sent whole with
	 * the finish broadcast, so after a failure it lists only the files done before it.
	 */
	private ArrayList<String> movedFiles = new ArrayList<String>();
	/**
	 * Preferences file holding the flags set by reloadMediaSDInfo.
	 */
	private static final String TAG_PREFS = "com.bridarel.supervault.RELOAD_MEDIA_PREFS";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is only started.
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Resetting here restarts the progress count for each batch, even when the service
		// instance is reused.
		count = 0;
		
		// A null intent, which a sticky service can be restarted with, starts no task.
		if(intent != null){
			
			String INTENT_TYPE = intent.getAction();
			// Move actions also read user_password, which deriving destKey needs; the unvault
			// actions below do not.
			if(INTENT_TYPE != null && INTENT_TYPE.equals("com.bridarel.supervault.ServiceMoveMultimedia.IMAGE")){
				
				images = (HashMap<Uri, Uri>) intent.getSerializableExtra("selected_images");
				encryptionKey = intent.getByteArrayExtra("encryption_key");
				userPassword = intent.getByteArrayExtra("user_password");
				sourceFolder = intent.getStringExtra("source_folder");
				mTargetFolder = intent.getStringExtra("target_folder");
				vaultPath = intent.getStringExtra("vault_path");
				
				size = images.size();
				myAsync = new MoveImages();
				// execute runs onPreExecute at once on this thread and doInBackground later on a
				// worker thread, so the fields set above are in place when the task reads them.
				myAsync.execute((Void) null);
				
			}
			else if(INTENT_TYPE != null && INTENT_TYPE.equals("com.bridarel.supervault.ServiceUnvaultMultimedia.IMAGE")){
				
				images = (HashMap<Uri, Uri>) intent.getSerializableExtra("selected_images");
				encryptionKey = intent.getByteArrayExtra("encryption_key");
				sourceFolder = intent.getStringExtra("source_folder");
				mTargetFolder = intent.getStringExtra("target_folder");
				vaultPath = intent.getStringExtra("vault_path");
				
				size = images.size();
				myAsyncUnvault = new UnvaultImages();
				myAsyncUnvault.execute((Void) null);
				
			}
			else if(INTENT_TYPE != null && INTENT_TYPE.equals("com.bridarel.supervault.ServiceMoveMultimedia.VIDEO")){
				
				videos = (ArrayList<Uri>) intent.getSerializableExtra("selected_videos");
				encryptionKey = intent.getByteArrayExtra("encryption_key");
				userPassword = intent.getByteArrayExtra("user_password");
				sourceFolder = intent.getStringExtra("source_folder");
				mTargetFolder = intent.getStringExtra("target_folder");
				vaultPath = intent.getStringExtra("vault_path");
				
				size = videos.size();
				myAsyncVideo = new MoveVideos();
				myAsyncVideo.execute((Void) null);
				
			}else if(INTENT_TYPE != null && INTENT_TYPE.equals("com.bridarel.supervault.ServiceUnvaultMultimedia.VIDEO")){
				
				videos = (ArrayList<Uri>) intent.getSerializableExtra("selected_videos");
				encryptionKey = intent.getByteArrayExtra("encryption_key");
				sourceFolder = intent.getStringExtra("source_folder");
				mTargetFolder = intent.getStringExtra("target_folder");
				vaultPath = intent.getStringExtra("vault_path");
				
				size = videos.size();
				myAsyncUnvaultVideo = new UnvaultVideos();
				myAsyncUnvaultVideo.execute((Void) null);
				
			}
		}
		
		// START_STICKY asks the system to recreate the service after it is killed; that restart
		// arrives with a null intent, handled above.
		return Service.START_STICKY;
	}

	/**
	 * Re-encrypts each selected image for the target folder and moves it with its thumbnail and
	 * info file; stops at the first failure and reports it.
	 */
	class MoveImages extends AsyncTask<Void, Integer, String>{
		
		boolean ioError;
		boolean decryptError;
		boolean first;
		
		@Override
		protected void onPreExecute() {
			
			// Runs before doInBackground, so the storage state and the key lookup below are
			// settled before the worker starts.
			sdcardAvailable = Utils.getSDCardState();
			
			first = true;
			ioError = false;
			decryptError = false;
			movedFiles.clear();
			Utils.vaultPath = vaultPath;
			
			if(sdcardAvailable){
				try {
					// An IOException here sets ioError, which makes doInBackground return ioex
					// without touching any file.
					destKey = Utils.getEncryptionKey(mTargetFolder, userPassword, "image");
					
					if(destKey == null || destKey.length == 0)
						decryptError = true;
					
				} catch (NoSuchAlgorithmException e) {
					Utils.catchEx(e);
				} catch (IOException e) {
					e.printStackTrace();
					ioError = true;
				}
			}
		}
		@Override
		protected String doInBackground(Void... params) {
			
			String result = "";
			
			// Outcomes are checked in order: no storage or a key IOException gives ioex, a missing
			// key gives dest_dir_corrupted, otherwise the loop's result.
			if(sdcardAvailable && !ioError){
				if(!decryptError){
					for(Map.Entry<Uri, Uri> image : images.entrySet()){
						
						try {
							// Any result other than success ends the batch with that string; files
							// already moved stay moved and stay listed in movedFiles.
							result = moveImage(image.getKey().toString(), image.getValue().toString());
							
							if(result.equals("success")){
								movedFiles.add(image.getKey().toString());
								count++;
								publishProgress(count, size);
							}else
								return result;
							
						} catch (NoSuchAlgorithmException e) {
							// An algorithm error skips this image without counting it, and the
							// loop goes on.
							Utils.catchEx(e);
						} catch (IOException e) {
							e.printStackTrace();
							return "ioex";
						}
					}
					return "success";
				}else
					result = "dest_dir_corrupted";
			}else
				result = "ioex";
			
			return result;
		}
		@Override
		protected void onProgressUpdate(Integer... vals) {
			// vals holds count and size as published above, e.g. 3 and 10 after the third image of
			// ten.
			sendMessage("Service_Hide_update_progress", vals[0], vals[1]);
		}
		@Override
		protected void onPostExecute(String result) {
			// Carries the result, the source folder and movedFiles; stopSelf then ends the service
			// after the batch.
			sendMessage("Service_Hide_Finish", result, "moveImage");
			stopSelf();
		}
	}
	
	/**
	 * Same flow as MoveImages for the video list, using the target folder's video key and
	 * moveVideo.
	 */
	class MoveVideos extends AsyncTask<Void, Integer, String>{
		
		boolean ioError;
		boolean decryptError;
		boolean first;
		
		@Override
		protected void onPreExecute() {
			
			sdcardAvailable = Utils.getSDCardState();
			
			ioError = false;
			decryptError = false;
			movedFiles.clear();
			Utils.vaultPath = vaultPath;
			
			if(sdcardAvailable){
				try {
					
					destKey = Utils.getEncryptionKey(mTargetFolder, userPassword, "video");
					
					if(destKey == null || destKey.length == 0)
						decryptError = true;
					
				} catch (NoSuchAlgorithmException e) {
					Utils.catchEx(e);
				} catch (IOException e) {
					e.printStackTrace();
					ioError = true;
				}
			}
		}
		@Override
		protected String doInBackground(Void... params) {
			
			String result = "";
			
			if(sdcardAvailable && !ioError){
				
				if(!decryptError){	
					// Each path goes to moveVideo, which derives the thumbnail and info paths
					// itself.
					for(int i = 0; i < videos.size(); i++){
						
						try {
							result = moveVideo(videos.get(i).toString());
							
							if(result.equals("success")){
								movedFiles.add(videos.get(i).toString());
								count++;
								publishProgress(count, size);
							}else
								return result;
							
						} catch (NoSuchAlgorithmException e) {
							Utils.catchEx(e);
						} catch (IOException e) {
							e.printStackTrace();
							return "ioex";
						}
					}
					return "success";
				}else
					result = "dest_dir_corrupted";
			}else
				result = "ioex";
			
			return result;
		}
		@Override
		protected void onProgressUpdate(Integer... vals) {
			sendMessage("Service_Hide_update_progress", vals[0], vals[1]);
		}
		@Override
		protected void onPostExecute(String result) {
			sendMessage("Service_Hide_Finish", result, "moveVideo");
			stopSelf();
		}
	}
	
	/**
	 * Decrypts each selected image out of the vault into its target folder; it needs no target
	 * key, only encryptionKey.
	 */
	class UnvaultImages extends AsyncTask<Void, Integer, String>{
		
		@Override
		protected void onPreExecute() {
			
			movedFiles.clear();
			Utils.vaultPath = vaultPath;
			sdcardAvailable = Utils.getSDCardState();
			
		}
		@Override
		protected String doInBackground(Void... params) {
			
			// Without storage the whole batch reports ioex before any file is read.
			if(sdcardAvailable){
				
				for(Map.Entry<Uri, Uri> image : images.entrySet()){
					
					try {
						// false means the header could not be decrypted with encryptionKey; the
						// batch stops with corrupted and images already handled stay out of the
						// vault.
						boolean res = unvaultImage(image.getKey());
						
						if(res == false)
							return "corrupted";
						
						movedFiles.add(image.getKey().toString());
						count++;
						publishProgress(count, size);
					} catch (NoSuchAlgorithmException e) {
						Utils.catchEx(e);
					} catch (IOException e) {
						e.printStackTrace();
						return "ioex";
					}
				}
			}else
				return "ioex";
			
			return "success";
		}
		@Override
		protected void onProgressUpdate(Integer... vals) {
			sendMessage("Service_Hide_update_progress", vals[0], vals[1]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Flags the image list for reload only when at least one file left the vault.
			if(count > 0)
				reloadMediaSDInfo("images_sdcard_info_reload");
			
			try {
				// Asks for external storage to be scanned again so unvaulted files show up; the
				// platform may refuse this broadcast with a SecurityException, which is caught so
				// the finish message is still sent.
				sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			sendMessage("Service_Hide_Finish", result, UNVAULT_TAG);
			stopSelf();
		}
	}
	
	/**
	 * Same flow as UnvaultImages for the video list, via unvaultVideo and the videos reload flag.
	 */
	class UnvaultVideos extends AsyncTask<Void, Integer, String>{
		
		@Override
		protected void onPreExecute() {
			
			movedFiles.clear();
			Utils.vaultPath = vaultPath;
			sdcardAvailable = Utils.getSDCardState();
			
		}
		@Override
		protected String doInBackground(Void... params) {
			
			if(sdcardAvailable){
				
				for(int i = 0; i < videos.size(); i++){
					
					try {
						boolean res = unvaultVideo(videos.get(i).toString());
						
						if(res == false)
							return "corrupted";
						
						movedFiles.add(videos.get(i).toString());
						count++;
						publishProgress(count, size);
					} catch (NoSuchAlgorithmException e) {
						Utils.catchEx(e);
					} catch (IOException e) {
						e.printStackTrace();
						return "ioex";
					}
				}
			}else
				return "ioex";
			
			return "success";
		}
		@Override
		protected void onProgressUpdate(Integer... vals) {
			sendMessage("Service_Hide_update_progress", vals[0], vals[1]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(count > 0)
				reloadMediaSDInfo("videos_sdcard_info_reload");
			
			try {
				sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			sendMessage("Service_Hide_Finish", result, UNVAULT_TAG);
			stopSelf();
		}
	}
	
	/**
	 * Set by each task's onPreExecute from Utils.getSDCardState and read by its doInBackground.
	 */
	private boolean sdcardAvailable;
	
	/**
	 * Progress broadcast: the message plus the count done and the total.
	 */
	public void sendMessage(String message, int count, int totalCount) {
		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra("intent_message", message);
		
		intent.putExtra("progress_count", count);
		intent.putExtra("progress_size", totalCount);
		
		sendBroadcast(intent);
	}
	/**
	 * Finish broadcast; movedFiles goes in as a list extra, so receivers get the paths handled up
	 * to the point the task ended.
	 */
	public void sendMessage(String message, String result, String operation) {
		
		Intent intent = new Intent(INTENT_ACTION);
		
		intent.putExtra("intent_message", message);
		intent.putExtra("intent_result", result);
		intent.putExtra("source_folder", sourceFolder);
		intent.putExtra("moved_files", movedFiles);
		intent.putExtra("intent_operation", operation);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Re-encrypts one vault image for the target folder, then renames the image, its thumbnail and
	 * its .vinfo file into that folder under vaultPath. Returns the re-encryption result string;
	 * the renames run only when it is success.
	 */
	public String moveImage(String source, String sourceThPath) throws NoSuchAlgorithmException, IOException{
		
		String infoExt = ".vinfo";
		String sourceInfo;
		
		// The info file sits beside the image with its last extension replaced, e.g. /v/A/p.dat
		// gives /v/A/p.vinfo; a name with no dot just gets .vinfo appended.
		if(source.contains(".")){
			String aux = source.substring(0, source.lastIndexOf("."));
			sourceInfo = aux + infoExt;
		}else
			sourceInfo = source + infoExt;
		
		// Targets keep the source file names and go under the Image and Thumbnail/Image folders
		// for mTargetFolder.
		String targetFolderName = vaultPath + IMAGE_FOLDERS_PATH + mTargetFolder + "/" + source.substring(source.lastIndexOf("/") + 1);
		String targetThFolderName = vaultPath + IMAGE_THUMBNAIL_FOLDERS_PATH + mTargetFolder + "/" + sourceThPath.substring(sourceThPath.lastIndexOf("/") + 1);
		String targetOriginalPathFile = vaultPath + IMAGE_FOLDERS_PATH + mTargetFolder + "/" + sourceInfo.substring(sourceInfo.lastIndexOf("/")+1);
		
		File currentFolder = new File(source);
		File targetFolder = new File(targetFolderName);
		File currentOriginalPath = new File(sourceInfo);
		File targetOriginalPath = new File(targetOriginalPathFile);
		
		File currentThFolder = new File(sourceThPath);
		File targetThFolder = new File(targetThFolderName);
		
		// Only the image target is tested for a clash; the thumbnail and info names take the same
		// counter, so all three stay in step.
		if(targetFolder.exists())
		{
			int c = 1;
			String newFile = "", newThFile = "", newOrigFile = "";
			
			// Insert "(c)" before the trailing extension of each target name until a free one is found
			while(targetFolder.exists())
			{
				newFile = targetFolderName.substring(0, targetFolderName.length() - 8) + "(" + c + ")" + targetFolderName.substring(targetFolderName.length() - 8);
				newThFile = targetThFolderName.substring(0, targetThFolderName.length() - 8) + "(" + c + ")" + targetThFolderName.substring(targetThFolderName.length() - 8);
				newOrigFile = targetOriginalPathFile.substring(0, targetOriginalPathFile.length() - 10) + "(" + c + ")" + targetOriginalPathFile.substring(targetOriginalPathFile.length() - 10);
				
				c++;
				targetFolder = new File(newFile);
			}
			
			// After the loop targetFolder already holds the free image name; the other two names
			// come from the last pass.
			targetThFolderName = newThFile;
			targetOriginalPathFile = newOrigFile;
			
			targetOriginalPath = new File(targetOriginalPathFile);
			targetThFolder = new File(targetThFolderName);
		}
		
		// Re-encryption is given the source path before any rename, so a failure leaves the file
		// in its source folder.
		String result = Utils.reEncryptImageWhenMove(sourceFolder, source, destKey, encryptionKey);
		
		if(result.equals("success")){
			currentFolder.renameTo(targetFolder);
			currentThFolder.renameTo(targetThFolder);
			currentOriginalPath.renameTo(targetOriginalPath);
		}
		
		return result;
	}
	
	/**
	 * Decrypts one vault image's header, moves the file out of the vault and deletes its thumbnail
	 * and .vinfo file. Returns false only when the header cannot be decrypted; I/O failures are
	 * thrown once the saved bytes have been written back.
	 */
	public boolean unvaultImage(Uri sourceFolder) throws IOException, NoSuchAlgorithmException{
		
		String targetDir, targetFile = "";
		
		String initialTarget = sourceFolder.toString();
		
		//Determine final uri path.
        String last = initialTarget.substring(initialTarget.lastIndexOf("/") + 1);
        // The file name must contain a dot; e.g. photo.png.dat gives photo.png, the name used when
        // no stored name is found.
        String vaultImgName = last.substring(0, last.lastIndexOf("."));
        
        String targetPath = "";
        
		// With ORIGINAL_TAG the stored original path is used only if it lies under external
		// storage; a failed lookup leaves targetPath empty, so the default camera folder is
		// chosen.
		if(this.mTargetFolder.equals(ORIGINAL_TAG)){
			
			try {
				targetPath = Utils.getOriginalFolder(initialTarget, encryptionKey);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				String sdcard = Environment.getExternalStorageDirectory().toString();
				
				if(targetPath != null && targetPath.startsWith(sdcard)){
					targetDir = targetPath.substring(0, targetPath.lastIndexOf("/"));
					targetFile = targetPath;
				}else{
					targetDir = sdcard + DEFAULT_DIR_IMAGE;
					targetDir.replaceAll("//", "/");
					targetFile = targetDir + vaultImgName;
				}
			}
			
		}else{
			// Any other target is a folder path; the stored original name is preferred, with the
			// vault name minus its last extension as fallback.
			String originalName = Utils.getFileOriginalName(initialTarget, encryptionKey);
			targetDir = mTargetFolder;
			
			if(originalName != null)
				targetFile = targetDir + "/" +  originalName;
			else
				targetFile = targetDir + "/" +  vaultImgName;
		}
		
        File currentFile = new File(sourceFolder.toString());
        
        String imgThName = sourceFolder.toString();
        // The thumbnail lives in the parallel Thumbnail/Image tree with a thumb_ prefix, e.g.
        // /v/SuperVault/Image/A/p.dat gives /v/SuperVault/Thumbnail/Image/A/thumb_p.dat.
        String targetThFolder = imgThName.replace("/SuperVault/Image/", "/SuperVault/Thumbnail/Image/");
        String targetThName = targetThFolder.substring(0, targetThFolder.lastIndexOf("/") + 1) + "thumb_" 
        								+ targetThFolder.substring(targetThFolder.lastIndexOf("/") + 1);
        
        File unvaultDir = new File(targetDir);
        File unvaultFile = new File(targetFile);
        
		if(!unvaultDir.exists()){
			unvaultDir.mkdirs();
		}
	
		// Adds (1), (2) and so on before the last extension until the name is free: photo.png,
		// then photo(1).png, then photo(2).png; each try is built from the base name, so counters
		// do not pile up.
		if(unvaultFile.exists()){
			int c= 1;
			while(unvaultFile.exists()){
				String newFile;
				if(targetFile.contains(".")){
					newFile = targetFile.substring(0, targetFile.lastIndexOf(".")) + "(" + c + ")" + targetFile.substring(targetFile.lastIndexOf("."));
				}else
					newFile = targetFile + "(" + c + ")";
				
				c++;
				unvaultFile = new File(newFile);
			}
		}
		
		//STEP 0
		long initialLength = currentFile.length();
		// The vault file is 16 bytes longer than the plain file; offset is where those 16 bytes
		// start and also the plain length once they are removed.
		long offset = currentFile.length() - 16;
		
		//STEP1
		RandomAccessFile raf = null; 
		byte[] aux = null;
		byte[] temp = null;
		
		try { 
			aux = new byte[16];
			temp = new byte[STRING_SIZE_DECRYPT];
			raf = new RandomAccessFile(currentFile, "rw");
			raf.seek(0);
			// Reads the encrypted header from the start and the 16 saved bytes from the end, e.g.
			// bytes 0 to 1215 and 5000 to 5015 of a 5016 byte file.
			raf.read(temp);
			raf.seek(offset);
			raf.read(aux);
			raf.close();
		
			//STEP2: decrypt the encrypted header and put the trailing 16 bytes back after it
			byte[] dec = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, temp);
				
			if(dec == null){
				return false;
			}
			
			// Rewrites the file in place: the decrypted bytes from 0, the 16 saved bytes at 1200,
			// then truncation to offset, so the 5016 byte file becomes 5000 bytes of plain data.
			raf = new RandomAccessFile(currentFile, "rw");
			raf.seek(0);
			raf.write(dec);
			raf.seek(STRING_SIZE_ENCRYPT);
			raf.write(aux);
			raf.setLength(offset);
			raf.close();
			
		//STEP3
		} catch (IOException e) { 
			e.printStackTrace();
			
			// raf may be null here if opening failed; the broad catch swallows that.
			try {raf.close();} catch (Exception ex) {}
			
			// When both buffers exist, Utils.restoreFile is handed the saved header, tail and
			// original length before the exception is rethrown.
			if((temp != null && aux != null) && (temp.length > 0 && aux.length > 0))
				Utils.restoreFile(currentFile, temp, aux, initialLength);
			
			throw e;
		} 
		
		//STEP4
        if(!currentFile.renameTo(unvaultFile)){
        
            // renameTo fails when source and target lie on different file systems, so the plain
            // file is copied through channels instead.
            FileChannel src = new FileInputStream(currentFile).getChannel();
            FileChannel dst = null;
            boolean exception = false;
            try {
                dst = new FileOutputStream(unvaultFile).getChannel();
                src.transferTo(0, src.size(), dst);
                // transferTo may move fewer bytes than asked; the length check below catches a
                // short copy.
                dst.close();
                src.close();
                
            }catch(IllegalArgumentException e){
            	exception = true;
            }catch(NonReadableChannelException e){
            	exception = true;
            }catch(NonWritableChannelException e){
            	exception = true;
            }catch(ClosedChannelException e){
            	exception = true;
            }catch(IOException e){
            	exception = true;
            }
            
            // Reached on every path, so both channels are closed even when an exception skipped
            // the closes above.
            Utils.closeQuietly(src);
            Utils.closeQuietly(dst);
            
            //STEP5
            if(!exception && (currentFile.length() == unvaultFile.length())){
            	
            	// Reached only when the copy ended without error and matches the source length;
            	// only then are the info file, thumbnail and source deleted.
            	String infoExt = ".vinfo";
            	String sourceInfo;
            	
            	if(initialTarget.contains(".")){
            		String aux2 = initialTarget.substring(0, initialTarget.lastIndexOf("."));
            		sourceInfo = aux2 + infoExt;
            	}else
            		sourceInfo = initialTarget + infoExt;
            	
            	File currentOriginalInfo = new File(sourceInfo);
            	
    			currentOriginalInfo.delete();
    			
    			File currentThFile = new File(targetThName);
    			currentThFile.delete();
    			
            	currentFile.delete();
            }else{
                // A failed copy is removed and the source is put back in its vault layout; the
                // IOException makes the task return ioex.
                unvaultFile.delete();
                restoreVaultLayout(currentFile, temp, aux, offset);
                throw new IOException("Could not copy file out of the vault");
            }
        }
        
        //STEP6
        else{

        	// After a successful rename only the info file and thumbnail remain to delete; the
        	// file itself is already at its target.
        	String infoExt = ".vinfo";
        	String sourceInfo;
        	
        	if(initialTarget.contains(".")){
        		String aux2 = initialTarget.substring(0, initialTarget.lastIndexOf("."));
        		sourceInfo = aux2 + infoExt;
        	}else
        		sourceInfo = initialTarget + infoExt;
        	
        	File currentOriginalInfo = new File(sourceInfo);
        	currentOriginalInfo.delete();
        	
        	File currentThFile = new File(targetThName);
			currentThFile.delete();
        }

		return true;
	}
	
	/**
	 * Re-encrypts one vault video for the target folder and renames it, its thumbnail if present
	 * and its info file there. Target names come from the part of the file name before its first
	 * dot plus .dat, e.g. clip.mp4.dat becomes clip.dat.
	 */
	public String moveVideo(String source) throws NoSuchAlgorithmException, IOException{
		
		String targetThFolderName, targetFolderName;
		String sourceInfo, sourceTh, targetInfo;
		Boolean thFileExist = true;
		
		sourceTh = source.replace("/SuperVault/Video/", "/SuperVault/Thumbnail/Video/");

		String name = getNameFromPath(sourceTh);
		// Thumbnail path is thumb_ plus name plus .jpg.dat in the Thumbnail/Video tree beside the
		// video.
		sourceTh = sourceTh.substring(0, sourceTh.lastIndexOf("/") + 1) + "thumb_" + name + ".jpg.dat";
		
        // Keeps everything up to and including the last dot and appends vinfo, e.g. /v/A/clip.dat
        // gives /v/A/clip.vinfo.
        sourceInfo = source.substring(0, source.lastIndexOf(".") + 1) + "vinfo";
        
		targetInfo = vaultPath + VIDEO_FOLDERS_PATH + mTargetFolder + "/" + name + ".vinfo";
		targetFolderName = vaultPath + VIDEO_FOLDERS_PATH + this.mTargetFolder + "/" + name + ".dat";
		targetThFolderName = vaultPath + VIDEO_THUMBNAIL_FOLDERS_PATH + this.mTargetFolder + "/" + "thumb_" + name + ".jpg.dat";
		
		File currentFolder = new File(source);
		File targetFolder = new File(targetFolderName);
		
		File currentOriginalPath = new File(sourceInfo);
		File targetOriginalPath = new File(targetInfo);
		
		File currentThFolder = null;
		File targetThFolder = null;
		
		if(targetFolder.exists())
		{
			int c = 1;
			String newFile = "", newThFile = "", newOrigFile = "";
			
			while(targetFolder.exists())
			{
				newFile = targetFolderName.substring(targetFolderName.lastIndexOf("/") + 1);
				String stripName = newFile.substring(0, newFile.indexOf("."));
				
				// Inserts (c) before the first dot of the file name: clip.dat becomes clip(1).dat,
				// then clip(2).dat; the info file takes the same counter, clip(1).vinfo.
				newFile = targetFolderName.substring(0, targetFolderName.lastIndexOf("/") + 1) + stripName + "(" + c + ")" + newFile.substring(newFile.indexOf("."));
				newThFile = targetThFolderName.substring(0, targetThFolderName.length() - 8) + "(" + c + ")" + targetThFolderName.substring(targetThFolderName.length() - 8);
				
				//Info File
				newOrigFile = targetInfo.substring(targetInfo.lastIndexOf("/") + 1);
				newOrigFile = newOrigFile.substring(0, newOrigFile.indexOf(".")) + "(" + c + ")" + newOrigFile.substring(newOrigFile.indexOf("."));
				newOrigFile = targetInfo.substring(0, targetInfo.lastIndexOf("/") + 1) + newOrigFile;
				
				c++;
				targetFolder = new File(newFile);
			}
			
			targetThFolderName = newThFile;
			targetInfo = newOrigFile;
			targetOriginalPath = new File(targetInfo);
		}
		
		File currentThFile = new File(sourceTh);
		// A missing thumbnail is allowed; then only the video and its info file are renamed.
		if(!currentThFile.exists())
			thFileExist = false;
		else{
			currentThFolder = new File(sourceTh);
			targetThFolder = new File(targetThFolderName);
		}
		
		// Also given mTargetFolder, unlike the image call.
		String result = Utils.reEncryptVideoWhenMove(sourceFolder, mTargetFolder, source, destKey, encryptionKey);
		
		if(result.equals("success")){
			currentFolder.renameTo(targetFolder);
			
			if(thFileExist)
				currentThFolder.renameTo(targetThFolder);
			
			currentOriginalPath.renameTo(targetOriginalPath);
		}
		
		return result;
	}
	
	/**
	 * Decrypts one vault video's header and moves it out of the vault, deleting its thumbnail and
	 * info file, with the same in-place layout change, copy fallback and rollback as unvaultImage.
	 */
	public boolean unvaultVideo(String sourceFolder) throws NoSuchAlgorithmException, IOException{
		
		File unvaultDir;
		String targetDir, targetFile = "";
		
		String targetInitial = sourceFolder;
		
		String sourceTh = sourceFolder.replace("/SuperVault/Video/", "/SuperVault/Thumbnail/Video/");
		// name is the file name before its first dot, used for the thumbnail and as the fallback
		// target name.
		String name = getNameFromPath(sourceFolder);
		sourceTh = sourceTh.substring(0, sourceTh.lastIndexOf("/") + 1) + "thumb_" + name + ".jpg.dat";
		
		// With ORIGINAL_TAG, targetFile is the stored full path; if it is missing or not under
		// external storage, the file goes to the default video folder as name with no extension.
		if(this.mTargetFolder.equals(ORIGINAL_TAG)){
			
			try {
				targetFile = Utils.getOriginalFolder(sourceFolder, encryptionKey);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				
				String sdcard = Environment.getExternalStorageDirectory().toString();
				if(targetFile != null && targetFile.startsWith(sdcard)){
					targetDir = targetFile.substring(0, targetFile.lastIndexOf("/"));
				}else{
					targetDir = sdcard + DEFAULT_DIR_VIDEO;
					targetDir.replaceAll("//", "/");
					targetFile = targetDir + "/" + name;
				}
			}
		}else{
			String originalName = Utils.getFileOriginalName(targetInitial, encryptionKey);
			targetDir = this.mTargetFolder;
			
			if(originalName != null)
				targetFile = targetDir + "/" +  originalName;
			else
				targetFile = targetDir + "/" +  name;
		}
		
		unvaultDir = new File(targetDir);
		if(!unvaultDir.exists()){
			unvaultDir.mkdirs();
		}
		
		File currentFile = new File(sourceFolder);
		File unvaultFile = new File(targetFile);
		
		// Same (1), (2) numbering before the last extension as for images.
		if(unvaultFile.exists()){
			int c= 1;
			while(unvaultFile.exists()){
				String newFile;
				if(targetFile.contains(".")){
					newFile = targetFile.substring(0, targetFile.lastIndexOf(".")) + "(" + c + ")" + targetFile.substring(targetFile.lastIndexOf("."));
				}else
					newFile = targetFile + "(" + c + ")";
				
				c++;
				unvaultFile = new File(newFile);
			}
		}
        
		long initialLength = currentFile.length();
		long offset = currentFile.length() - 16;
		byte[] aux = null;
		byte[] temp = null;
		
		RandomAccessFile raf = null;
		
		//Decrypt the header and put the trailing 16 bytes back after it
        try { 
        	// One RandomAccessFile serves both the read and the rewrite; it is closed on the false
        	// return as well.
        	aux = new byte[16];
    		temp = new byte[STRING_SIZE_DECRYPT];
    		raf = new RandomAccessFile(currentFile, "rw");
    		raf.seek(0);
    		raf.read(temp);
    		raf.seek(offset);
    		raf.read(aux);
    		
    		byte[] dec = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, temp);
			
			if(dec == null){
				raf.close();
				return false;
			}
			
			raf.seek(0);
			raf.write(dec);
			raf.seek(STRING_SIZE_ENCRYPT);
			raf.write(aux);
			raf.setLength(offset);
    		
    		raf.close();
        } catch (IOException e) { 
			e.printStackTrace();
			
			// Hands the saved bytes to Utils.restoreFile before closing, as in unvaultImage.
			if((temp != null && aux != null) && (temp.length > 0 && aux.length > 0))
				Utils.restoreFile(currentFile, temp, aux, initialLength);
			
			try {raf.close();} catch (Exception ex) {}
			throw e;
        }
        
        // Info path is the vault path minus its last extension plus .vinfo.
        String sourceInfo  = sourceFolder.substring(0, sourceFolder.lastIndexOf("."));
        sourceInfo += ".vinfo";
        
        if(!currentFile.renameTo(unvaultFile)){
            FileChannel src = new FileInputStream(currentFile).getChannel();
            FileChannel dst = new FileOutputStream(unvaultFile).getChannel();
            boolean exception = false;
            
            try {
                src.transferTo(0, src.size(), dst);
                dst.close();
                src.close();
                
            }catch(IllegalArgumentException e){
            	exception = true;
            }catch(NonReadableChannelException e){
            	exception = true;
            }catch(NonWritableChannelException e){
            	exception = true;
            }catch(ClosedChannelException e){
            	exception = true;
            }catch(IOException e){
            	exception = true;
            }
            
            Utils.closeQuietly(src);
            Utils.closeQuietly(dst);
            
            // The source, its thumbnail and its info file are deleted only after a complete copy.
            // On failure the file is put back in the vault layout instead.
            if(!exception && (currentFile.length() == unvaultFile.length())){
				currentFile.delete();
				
            	File currentThFile = new File(sourceTh);
    			currentThFile.delete();
    			
    			File currentInfoFile = new File(sourceInfo);
				currentInfoFile.delete();
            }else{
            	unvaultFile.delete();
            	restoreVaultLayout(currentFile, temp, aux, offset);
            	throw new IOException("Could not copy file out of the vault");
            }
        }else{
        	// After a rename the file is already out; only the thumbnail and info file remain.
        	new File(sourceTh).delete();
            new File(sourceInfo).delete();
        }
        
		return true;
	}
	
	/**
	 * Puts a file whose header was decrypted back in the vault layout: the encrypted header at 0
	 * and the 16 bytes that it covers at offset, the end of the file.
	 */
	private void restoreVaultLayout(File file, byte[] header, byte[] tail, long offset) throws IOException {
		// Truncation left the file at offset, so writing the tail there lengthens it by 16 again,
		// e.g. from 5000 back to 5016; the header written at 0 also covers the 16 bytes placed at
		// 1200.
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.write(header);
		raf.seek(offset);
		raf.write(tail);
		raf.close();
	}
	
	/**
	 * Returns the part of the last path segment before its first dot, e.g. /a/b/clip.mp4.dat gives
	 * clip; a name with no dot comes back whole.
	 */
	private String getNameFromPath(String source){
		
		String result = source;
		
		if(result.contains("/"))
			result = result.substring(result.lastIndexOf("/") + 1);
		if(result.contains("."))
			result = result.substring(0, result.indexOf("."));
		
		return result;
	}
	
	/**
	 * Sets a true flag under tag in the private preferences; commit writes it synchronously,
	 * before the finish broadcast goes out.
	 */
	private void reloadMediaSDInfo(String tag){
		
		 SharedPreferences prefs = getSharedPreferences(TAG_PREFS, Context.MODE_PRIVATE);
	     SharedPreferences.Editor edit = prefs.edit();
	     edit.remove(tag);
	     edit.putBoolean(tag, true);
	     edit.commit();
	}
}
