/*
 * Hides selected gallery images and videos by moving them into folders under a vault path and
 * encrypting the first 1200 bytes of each file in place. onStartCommand reads the selection, keys
 * and folders from the intent into shared fields, then starts an AsyncTask that calls moveImage or
 * moveVideo for each entry. Both tasks broadcast progress and a final result to the app's own
 * package. In the multimedia case the image task runs first and, only on success, swaps the key
 * and target folder and starts the video task. Each item gets an encrypted thumbnail and an
 * encrypted ".vinfo" file holding its original path, and its MediaStore rows are removed.
 */
package com.bridarel.supervault;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class PicturesSDCardHideService extends Service {
	
	/**
	 * Maps of source file path to MediaStore row id; each entry is one item to hide, and the id is
	 * used for thumbnail lookup and for deleting the MediaStore row.
	 */
	private HashMap<String, Integer> images = new  HashMap<String, Integer>();
	private HashMap<String, Integer> videos = new  HashMap<String, Integer>();
	/**
	 * Source path to IMAGE or VIDEO for each item moved so far; it is sent with the finish
	 * broadcast so the receiver knows what left the gallery.
	 */
	private HashMap<String, String> movedFiles = new  HashMap<String, String>();
	/**
	 * Key for the phase now running; in the multimedia case it is swapped from encImage to
	 * encVideo between the two tasks.
	 */
	private byte[] encryptionKey;
	private String sourceFolderImage;
	private String sourceFolderVideo;
	private String targetFolder;
	private String targetFolderImage;
	private String targetFolderVideo;
	private String vaultPath;
	/**
	 * Paths of the item being written, kept so that saveCurrentPath can record them when a move
	 * fails after its outputs were started.
	 */
	private String currentPath;
	private String currentInfoPath;
	private String currentThumbPath;
	private boolean fileNotFound;
	/**
	 * Progress counter shared by both tasks and reset per start command, so in the multimedia case
	 * video progress continues from the image count toward the combined size.
	 */
	private int count;
	private int size;
	private boolean inProgress;
	private int screenWidth;
	private Bitmap noImageThumbnail;
	private Bitmap noVideoThumbnail;
	private HideImages myAsync;
	private HideVideos myAsyncVideo;
	private boolean actionMultiple;
	private String mediaType;
	private byte[] encImage;
	private byte[] encVideo;
	
	
	private static final String INTENT_ACTION = "com.bridarel.supervault.CLOSE_HIDE_SERVICE";
	/**
	 * Length of the leading block encrypted in each file; bytes 1200-1215 are saved separately.
	 */
	private static final int STRING_SIZE_ENCRYPT = 1200;
	private static final int STRING_SIZE_DECRYPT = 1216;
	
	private static final String PREF_HIDE_FILE ="com.bridarel.supervault.HIDE_FILE_PREFERENCES";
	
	private static final String IMAGE = "image";
	private static final String VIDEO ="video";
	private static final String MULTIMEDIA = "multimedia";
	
	private static final String VIDEO_FOLDERS_PATH = "/SuperVault/Video/";
	private static final String IMAGE_FOLDERS_PATH = "/SuperVault/Image/";
	private static final String IMAGE_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Image/";
	private static final String IMAGE_THUMBNAIL_CACHE_PATH = "/SuperVault/Thumbnail/.temp/";
	private static final String VIDEO_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Video/";
	
	
	/**
	 * Decodes the fallback thumbnails once, used when no preview can be made for an image or a
	 * video.
	 */
	public void onCreate() {
		super.onCreate();
		
		noImageThumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumbnail);
		noVideoThumbnail =	BitmapFactory.decodeResource(getResources(), R.drawable.icon_video_home);
	}
	
	 /**
	  * Picks the job from the intent action, fills the shared fields the tasks read, and only then
	  * calls execute, since the tasks read these fields rather than taking arguments. With
	  * START_STICKY the system may restart the service with a null intent, which the null check
	  * turns into a no-op. For IMAGE and VIDEO, actionMultiple is false, so the later mediaType
	  * checks short-circuit before touching mediaType.
	  */
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		count = 0;
		 if(intent != null){
			 String action = intent.getAction();
			 if(action != null && action.equals("com.bridarel.supervault.ServiceHideMultimedia.IMAGE")){
				 actionMultiple = false;
				 images = (HashMap<String, Integer>) intent.getSerializableExtra("selected_images");
				 encryptionKey = intent.getByteArrayExtra("encryption_key");
				 sourceFolderImage = intent.getStringExtra("source_folder");
				 targetFolder = intent.getStringExtra("target_folder");
				 screenWidth = intent.getIntExtra("screen_width", 0);
				 // A width of 0 means the extra was absent; thumbnail dimensions are then left as
				 // they are, and getImageBitmap sets them later if still zero.
				 if(screenWidth != 0){
					 Utils.setThumbnailsDimension(screenWidth, getBaseContext(), 1);
				 }
				 vaultPath = intent.getStringExtra("vault_path");
				 size = images.size();
				 myAsync = new HideImages();
				 myAsync.execute((Void)null);
			 }else if(action != null && action.equals("com.bridarel.supervault.ServiceHideMultimedia.VIDEO")){
				 actionMultiple = false;
				 videos = (HashMap<String, Integer>) intent.getSerializableExtra("selected_videos");
				 encryptionKey = intent.getByteArrayExtra("encryption_key");
				 sourceFolderVideo = intent.getStringExtra("source_folder");
				 targetFolder = intent.getStringExtra("target_folder");
				 vaultPath = intent.getStringExtra("vault_path");
				 size = videos.size();
				 myAsyncVideo = new HideVideos();
				 myAsyncVideo.execute((Void)null);
			 }else if(action != null && action.equals("com.bridarel.supervault.ServiceHideMultimedia.MULTIPLE")){
				 actionMultiple = true;
				 mediaType = intent.getStringExtra("selected_media_type");
				 screenWidth = intent.getIntExtra("screen_width", 0);
				 if(screenWidth != 0){
					 Utils.setThumbnailsDimension(screenWidth, getBaseContext(), 1);
				 }
				 vaultPath = intent.getStringExtra("vault_path");
				 if(mediaType.equals(IMAGE)){
					 images = (HashMap<String, Integer>) intent.getSerializableExtra("selected_images");
					 encryptionKey = intent.getByteArrayExtra("encryption_key_images");
					 sourceFolderImage = intent.getStringExtra("source_folder");
					 targetFolder = intent.getStringExtra("target_folder_images");
					 size = images.size();
					 myAsync = new HideImages();
					 myAsync.execute((Void)null);
				 }else if(mediaType.equals(VIDEO)){
					 videos = (HashMap<String, Integer>) intent.getSerializableExtra("selected_videos");
					 encryptionKey = intent.getByteArrayExtra("encryption_key_videos");
					 sourceFolderVideo = intent.getStringExtra("source_folder");
					 targetFolder = intent.getStringExtra("target_folder_videos");
					 size = videos.size();
					 myAsyncVideo = new HideVideos();
					 myAsyncVideo.execute((Void)null);
				 }else{
					 // Any media type other than IMAGE or VIDEO loads both selections with
					 // separate keys and folders; size is the combined total so one progress bar
					 // spans both phases.
					 images = (HashMap<String, Integer>) intent.getSerializableExtra("selected_images");
					 videos = (HashMap<String, Integer>) intent.getSerializableExtra("selected_videos");
					 encImage = intent.getByteArrayExtra("encryption_key_images");
					 encVideo = intent.getByteArrayExtra("encryption_key_videos");
					 sourceFolderImage = intent.getStringExtra("source_folder_images");
					 sourceFolderVideo = intent.getStringExtra("source_folder_videos");
					 targetFolderImage = intent.getStringExtra("target_folder_images");
					 targetFolderVideo =  intent.getStringExtra("target_folder_videos");
					 size = images.size() + videos.size();
					 hideMultipleFiles();
				 }
			 }
		 }
		 return START_STICKY;
	 }

	/**
	 * Starts only the image phase with the image key and folder; HideImages.onPostExecute switches
	 * to the video key and folder and starts HideVideos.
	 */
	private void hideMultipleFiles() {
		encryptionKey = encImage;
		targetFolder = targetFolderImage;
		myAsync = new HideImages();
		myAsync.execute((Void)null);
	}


	/**
	 * Progress broadcast; setPackage limits delivery to receivers in this app.
	 */
	public void sendMessage(String message, int count, int size) {
		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra("intent_message", message);
		intent.putExtra("progress_count", count);
		intent.putExtra("progress_size", size);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	/**
	 * Final broadcast with the result code, both source folders and the map of moved files.
	 */
	public void sendMessage(String message, String result) {
		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra("intent_message", message);
		intent.putExtra("intent_result", result);
		intent.putExtra("source_folder_image", sourceFolderImage);
		intent.putExtra("source_folder_video", sourceFolderVideo);
		intent.putExtra("moved_files", movedFiles);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	} 
	
	/**
	 * Stores the paths of the item that failed mid-move; commit writes synchronously before the
	 * task goes on.
	 */
	public void saveCurrentPath(){
		SharedPreferences prefs = getSharedPreferences(PREF_HIDE_FILE, Context.MODE_PRIVATE);   
		 SharedPreferences.Editor edit = prefs.edit();   
		 edit.putString("hide_file_path", currentPath );
		 edit.putString("hide_file_info_path", currentInfoPath);
		 edit.putString("hide_file_thumbnail_path", currentThumbPath);
		 edit.commit();         
	}
	
	/**
	 * Builds a hashed target name, writes the encrypted thumbnail and info file, copies the
	 * picture into the vault folder, encrypts the copy's header and then removes the MediaStore
	 * rows. It returns false on I/O failure after deleting the outputs it created, and rethrows
	 * NoSuchAlgorithmException so the task can stop with "error".
	 */
	public boolean moveImage(String path, int id) throws NoSuchAlgorithmException{
		
		File file;
		// Takes the part after the last slash; a path ending in a slash is used whole.
		int pos = path.lastIndexOf("/");
		String picName = "";
		if(pos > -1 && pos < ( path.length() - 1)){
			picName = path.substring(pos + 1);
		}else{
			picName = path;
		}
		// The base name is replaced by its hashCode and the extension kept. For example
		// "/sdcard/DCIM/a.jpg" gives "a".hashCode() = 97, so "97.jpg", and then "97.jpg.dat".
		if(picName.contains(".")){
			picName = 	String.valueOf(picName.substring(0,picName.lastIndexOf(".") ).hashCode()) + picName.substring(picName.lastIndexOf("."));
		}else{
			picName = 	String.valueOf(picName.hashCode());
		}
		
		picName = picName + ".dat";
		String originalPathFileName = "";
		String thPicName = "";
		ContentResolver cr = getContentResolver();
		// Both folders are the vault path plus a fixed subfolder plus targetFolder, ending in "/"
		// so names can be appended directly.
		String thumbPath = vaultPath + IMAGE_THUMBNAIL_FOLDERS_PATH + targetFolder + "/";
		String picPath = vaultPath + IMAGE_FOLDERS_PATH + targetFolder + "/";
		boolean res = false;
				 
			 file = new File(picPath, picName);
			 if(file.exists()){
				 int c = 1;
				 // Splits at the first dot, so a clash on "97.jpg.dat" tries "97(1).jpg.dat",
				 // "97(2).jpg.dat" and so on until a free name is found; the thumbnail then
				 // becomes "thumb_97(1).jpg.dat".
				 String p2 = picName.substring(0, picName.indexOf("."));
				 String ext2 = picName.substring(picName.indexOf("."));
				 
				 while(file.exists()){
					 picName = p2 + "(" + c + ")";
					 c++;
					 file = new File(picPath, picName + ext2);
				 }
				 picName = picName + ext2;
				 thPicName = "thumb_" + picName;
			 }else{
				 
				 thPicName = "thumb_" + picName;
			 }
			 // Only the last extension is swapped, so ".../97.jpg.dat" gets the info file
			 // ".../97.jpg.vinfo".
			 if(file.toString().contains(".")){
				 originalPathFileName = file.toString().substring(0, file.toString().lastIndexOf(".")) + ".vinfo";
			 }else{
				 originalPathFileName = file.toString() + ".vinfo";
			 }
				
				 // inProgress stays true unless the whole move completes, so on a false return the
				 // task saves these three paths.
				 inProgress = true;
				 currentPath = file.toString(); 
				 currentInfoPath = originalPathFileName;
				 currentThumbPath = thumbPath + thPicName;
		
			// Thumbnail and info file are written before the picture is copied; either failure
			// deletes both, whichever one was actually created.
			try{
					res = makeThumbnail(path, id, thPicName, thumbPath);
					 makeInfoFile(path, originalPathFileName);
				}catch(NoSuchAlgorithmException ex){
					new File(originalPathFileName).delete();
					new File(thumbPath + thPicName).delete();
					throw ex;
				}catch(IOException ex){
					// On I/O failure nothing has been copied yet, so only the thumbnail and info
					// file are removed.
					new File(originalPathFileName).delete();
					new File(thumbPath + thPicName).delete();
					return false;
				}
				 
				if(res){
					try{
						File sourceFile = new File(path);
						// The original is copied rather than renamed; the header encryption below
						// works on the copy.
						FileChannel src = new FileInputStream(sourceFile).getChannel();
						FileChannel dst = new FileOutputStream(file).getChannel();
						boolean fex = false;
						try{
							src.transferTo(0, src.size(), dst);
							dst.close();
							src.close();
						}catch(IllegalArgumentException ex){
							fex = true;
						}catch(NonReadableChannelException ex){
							fex = true;
						}catch(NonWritableChannelException ex){
							fex = true;
						}catch(ClosedChannelException ex){
							fex = true;
						}catch(IOException ex){
							fex= true;
						}
					
						// A copy error or a size mismatch counts as failure: the partial copy and
						// the two side files are deleted.
						if(fex || sourceFile.length() != file.length()){
							src.close();
							dst.close();
							file.delete();
							new File(originalPathFileName).delete();
							new File(thumbPath + thPicName).delete();
							return false;
						}
					//destination file is ok, encrypt the start of the copy with the encryption key
					
					byte [] bb = new byte[STRING_SIZE_ENCRYPT]; 
					// Holds bytes 1200-1215. If the file is shorter, read leaves the unfilled part
					// of each buffer as zeros, and those zeros are still encrypted or appended.
					byte [] ffk = new byte[16];
					RandomAccessFile source = new RandomAccessFile(file, "rw");
					// The original length is taken before any write, so the saved 16 bytes go
					// exactly at the old end of file.
					long posit = source.length();
					try{
					 			//reading first 1200 bytes
					            source.seek(0);
					            source.read(bb);
					            
					            //reading bytes 1200-1216
					            source.seek(STRING_SIZE_ENCRYPT);
					            source.read(ffk);					            
					            
					            //encrypting the first 1200 bytes
					            byte[] ff = EncryptFile.encryptBytes(encryptionKey, bb);
					            
					          //writing bytes 1200-1216 to the end of the file
					            source.seek(posit);
					            // Bytes 1200-1215 are appended before offset 0 is rewritten, so
					            // they stay recoverable if the encrypted header reaches into them.
					            source.write(ffk);
					            
					            //writing the encrypted buffer
					            source.seek(0);
					            source.write(ff);
					            source.close();
				}catch(IOException ex){
					// Header encryption failed, so the copy and its side files are all removed.
					source.close();
					file.delete();
					new File(originalPathFileName).delete();
					new File(thumbPath + thPicName).delete();
					return false;
				}
				
				 // getImageThId returns 0 when the picture has no thumbnail row.
				 int imgThId = getImageThId(id);
				 Uri uri =  ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
				 Uri uri2 =  ContentUris.withAppendedId(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, imgThId);
				 // Removes the picture's and its thumbnail's rows from MediaStore only after the
				 // encrypted copy is in place.
				 cr.delete(uri, null, null);
				 cr.delete(uri2, null, null);
			}catch(IOException ex){
				// Reached when the channels cannot be opened; returns false while inProgress is
				// still set.
				return false;
			}
				 // Cleared only after a full move, so the next failure saves its own paths.
				 inProgress = false;
		}else{
			return true;
		}
		return true;
	}
	
	/**
	 * Hides a video by encrypting the header of the source file itself, then renaming it into the
	 * vault folder, or copying it there if the rename fails. A missing source sets fileNotFound.
	 * On failures after encryption, Utils.restoreFile is called with the saved bytes and the
	 * original length.
	 */
	public boolean moveVideo(String path, int id) throws NoSuchAlgorithmException{
		int pos = path.lastIndexOf("/");
		// A dot counts as an extension only if it comes after the last slash, so dots in folder
		// names are ignored.
		int posDot =  path.lastIndexOf(".") > pos ? path.lastIndexOf(".") : -1;
		String vidName = "";
		if(pos > -1 && ( pos + 1) < path.length() ){
			vidName = path.substring(pos + 1);
		}else{
			vidName = path;
		}
		if(vidName.contains(".")){
			vidName = vidName.substring(0,vidName.lastIndexOf(".") );
		}
		
		if(posDot > -1){
			// For example "/sdcard/Movies/clip.mp4" gives hash h of "clip" plus ".mp4", so the
			// info file "h.mp4.vinfo", the base name "h.mp4" and the stored file "h.mp4.dat".
			vidName = String.valueOf(vidName.hashCode())+ path.substring(posDot);
		}else{
			vidName = String.valueOf(vidName.hashCode());
		}
		
		
		String originalPathFileName = vidName + ".vinfo";
		String originalVideoName = vidName;
		vidName=vidName+".dat";
		byte [] bb = new byte[STRING_SIZE_ENCRYPT];
		byte [] ffk = new byte[16];
		String vidThName = "";
		File f;
		String vidPath = vaultPath + VIDEO_FOLDERS_PATH + targetFolder;
		String video_thumbnail_path = vaultPath + VIDEO_THUMBNAIL_FOLDERS_PATH + targetFolder;
		boolean resMove = false;
		File sourceFile = new File(path);
		// fileNotFound makes HideVideos report "fileNotFound" instead of an I/O result.
		if(!sourceFile.exists()){
			fileNotFound = true;
			return false;
		}else{
			 f = new File(vidPath, vidName);
			 if(f.exists()){
				 int c = 1;
				 // With "h.mp4.dat" taken, the loop picks "h(1).mp4.dat" and the same "(1)" is
				 // then carried into "h(1).mp4.vinfo" and "thumb_h(1).mp4".
				 String p2 = vidName.substring(0, vidName.indexOf("."));
				 String p3 = vidName.substring(vidName.indexOf("."));
				 String ext3 = originalPathFileName.substring(originalPathFileName.indexOf("."));
				 String ext4 = originalVideoName.substring(originalVideoName.indexOf("."));
				 //add (1), (2), ... to the name until no file with that name exists
				 while(f.exists()){
					 vidName = p2 + "(" + c + ")";
					 c++;
					 f = new File(vidPath, vidName + p3);
				 }
				 
				 originalPathFileName = vidName + ext3;
				 originalVideoName = vidName + ext4;
				 vidThName = "thumb_" + originalVideoName;
			 }else{
				 vidThName = "thumb_" + originalVideoName;
			 }
			 
			// The info file sits next to the video; doubled slashes from joining folder and name
			// are collapsed.
			String fileOriginalPath = vidPath + "/" + originalPathFileName;
			fileOriginalPath =  fileOriginalPath.replace("//", "/");
			
			 try{
				// makeVideoThumbnail turns "thumb_h.mp4" into "thumb_h.jpg.dat", and the cleanup
				// below rebuilds that same name.
				resMove = makeVideoThumbnail(path, id, vidThName, video_thumbnail_path);
	
				// Utils.makeOriginalPathFile writes the info file with the key and the source
				// path.
				Utils.makeOriginalPathFile(fileOriginalPath, encryptionKey, path);
				 
			 }catch(NoSuchAlgorithmException ex){
				 (new File(video_thumbnail_path, (vidThName.contains(".") ? vidThName.substring(0, vidThName.lastIndexOf(".")) : vidThName) + ".jpg.dat")).delete();
				 (new File(fileOriginalPath)).delete();
				 // Rethrown so the task reports "error" and stops.
				 throw ex;
			 }catch(IOException ex){
				 (new File(video_thumbnail_path, (vidThName.contains(".") ? vidThName.substring(0, vidThName.lastIndexOf(".")) : vidThName) + ".jpg.dat")).delete();
				 (new File(fileOriginalPath)).delete();
				 return false;
			 }
			 
			 if(resMove){
				 // Original length, taken before the 16 saved bytes are appended; restoreFile uses
				 // it.
				 long posit = sourceFile.length();
				 RandomAccessFile source = null;
				 try{
					 // Unlike images, the header is encrypted in the source file itself before it
					 // is moved.
					 source = new RandomAccessFile(sourceFile, "rw");
					 	//read first 1200 bytes
					 	source.seek(0);
			            source.read(bb);
			            
			            //read bytes 1200-1216
			            source.seek(STRING_SIZE_ENCRYPT);
			            source.read(ffk);
			       
			            //encrypting the first 1200 bytes
			            byte[] ff = EncryptFile.encryptBytes(encryptionKey, bb);
			            
			            //write bytes 1200-1216 at the end of file
			            source.seek(posit);
			            // Saved to the end first, so bytes 1200-1215 stay recoverable if the
			            // encrypted header reaches into them.
			            source.write(ffk);
			            
			            //write the (first) encrypted 1200 bytes
			            source.seek(0);
			            source.write(ff);
			            source.close();
		            
			        }catch(IOException ex){
			        	// On failure the saved plain header and tail bytes and the original length
			        	// are passed to Utils.restoreFile.
			        	Utils.closeQuietly(source);
			        	if(bb != null && ffk != null && bb.length > 0 && ffk.length > 0){
							try {
								Utils.restoreFile(sourceFile, bb, ffk, posit);
							} catch (IOException e) {
								e.printStackTrace();
							}
			            }	            
			            return false;
			        }
				 //my file is encrypted, rename it and move to new location
				 if( sourceFile.renameTo(f)){
					 // Rename succeeded, so the MediaStore thumbnail row, if getVideoThumbId found
					 // one, and the video row are deleted.
					 Uri vidUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
						//delete thumbnail
					int thId = getVideoThumbId(id);
					if(thId != -1){
						Uri thumbUri = ContentUris.withAppendedId(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI , thId);
						getContentResolver().delete(thumbUri, null, null);
					}						
					//delete from content provider
					getContentResolver().delete(vidUri, null, null);
				 }else{
					 
					 //rename failed, copy the file to the new location instead
					 try{
						 // Fallback when renameTo fails, for example across file systems; the
						 // encrypted source is copied instead.
						 FileChannel src = new FileInputStream(sourceFile).getChannel();
							FileChannel dst = new FileOutputStream(f).getChannel();
							boolean fex = false;
							try{
								src.transferTo(0, src.size(), dst);
								dst.close();
								src.close();
							}catch(IllegalArgumentException ex){
								fex = true;
							}catch(NonReadableChannelException ex){
								fex = true;
							}catch(NonWritableChannelException ex){
								fex = true;
							}catch(ClosedChannelException ex){
								fex = true;
							}catch(IOException ex){
								fex= true;
							}
							// A failed or short copy restores the source header and deletes the
							// partial copy, the info file and the thumbnail.
							if(fex || sourceFile.length() != f.length()){
								//restore file
								Utils.restoreFile(sourceFile, bb, ffk, posit);
								//delete files
								f.delete();
								new File(fileOriginalPath).delete();
								// Rebuilds the thumbnail name "thumb_h.mp4" as "thumb_h.jpg.dat",
								// matching makeVideoThumbnail.
								String tn = vidThName.substring(0, vidThName.lastIndexOf(".")+1) + "jpg.dat";
								new File(video_thumbnail_path, tn ).delete();
								return false;
							}
							
							// Copy succeeded, so the MediaStore rows are removed as in the rename
							// branch.
							Uri vidUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
							//delete thumbnail
						int thId = getVideoThumbId(id);
							if(thId != -1){
								Uri thumbUri = ContentUris.withAppendedId(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI , thId);
								getContentResolver().delete(thumbUri, null, null);
							}						
							//delete from content provider
							getContentResolver().delete(vidUri, null, null);
					 }catch(IOException ex){
						 return false;
					 }
				} 
			}
		}
		return true;
	}
	
	//selects thumbnail image id from db
	 private int getImageThId(int thumbImg){
		int thumbId = 0;
		String arg = "image_id="+thumbImg;
	    String[] thumbColumns = {MediaStore.Images.Thumbnails._ID};
	    Uri thumbUri =  MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	    ContentResolver cr = getContentResolver();
	    Cursor thumbs = cr.query(thumbUri, thumbColumns, arg, null, null);
	    if(thumbs != null && thumbs.getCount() != 0){
	    	thumbs.moveToPosition(0);
	    	thumbId = thumbs.getInt(0);
	    }
	    if (thumbs != null)
	    	thumbs.close();
	    
	    return thumbId;
	 }
	 
	/**
	 * Same lookup for videos, but returns -1 when nothing is found, which callers check before
	 * deleting.
	 */
	private int getVideoThumbId(int vidId){
		
		int thumbId = -1;
		String[] thumbColumns = {MediaStore.Video.Thumbnails._ID};
	    String arg = "video_id="+vidId;
	    ContentResolver cr = getContentResolver();
	    Cursor thumbs = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, arg, null, null);
	    if(thumbs != null && thumbs.getCount() > 0){
	    	thumbs.moveToPosition(0);
	    	thumbId = thumbs.getInt(0);
	    }
	    if (thumbs != null)
	    	thumbs.close();
	    
	    return thumbId;
	}
	
	//create file that contains the encrypted original path
	private void makeInfoFile(String filePath, String fileName) throws NoSuchAlgorithmException, IOException{
		 // Encrypts the original path's bytes in the platform default charset and writes them to
		 // fileName; the stream is closed even if encryption throws.
		 File f = new File(fileName);
		 OutputStream out = new FileOutputStream(f);
		 try{
			 byte[] enc;
			 enc = EncryptFile.encryptBytes(encryptionKey, filePath.getBytes());
			 out.write(enc);
		 }finally{
			 out.close();
		 }
	}
	
	/**
	 * Gets a preview of the picture, falls back to the default drawable, and stores it
	 * JPEG-compressed at quality 100 and encrypted at path + fileName.
	 */
	public boolean makeThumbnail(String filePath, int id, String fileName, String path) throws NoSuchAlgorithmException, IOException{
		Bitmap b = getImageBitmap(filePath, id, getContentResolver());

		if(b==null) {
			b= noImageThumbnail;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] imageData = baos.toByteArray();
		EncryptFile.encrypt(encryptionKey, imageData, path + fileName);
		
		return true;
	}
	
	/**
	 * Gets a video preview or the fallback, renames fileName to end in ".jpg.dat", and stores its
	 * PNG-compressed, encrypted bytes in dirPath.
	 */
	public boolean makeVideoThumbnail(String filePath, int id, String fileName, String dirPath) throws NoSuchAlgorithmException, IOException{
		Bitmap b = getVideoBitmap(filePath, id);
		if(b==null) {
			b= noVideoThumbnail;
		}
		String vidName;
		if(fileName.contains(".")){
			vidName = fileName.substring(0,fileName.lastIndexOf(".")) + ".jpg.dat";
		}else{
			vidName = fileName + ".jpg.dat";
		}
		 	
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		 b.compress(Bitmap.CompressFormat.PNG, 100, baos);
		 byte[] imageData = baos.toByteArray();
		 EncryptFile.encrypt(encryptionKey, imageData, dirPath + "/" + vidName);
		 return true;
	}
	
	
	/**
	 * Ensures thumbnail dimensions are set, then on extra-high-density screens above FROYO decodes
	 * the file itself, falling back to getBitmap when that fails.
	 */
	public Bitmap getImageBitmap(String filePath, int id, ContentResolver cr){
		 Bitmap b = null;
		 if(Utils.thumbnailsWidth == 0 || Utils.thumbnailsHeight == 0)
			 Utils.setThumbnailsDimension(screenWidth, getBaseContext(), 1);
		 if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO){
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			if(metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH){
				b = getImageXHThumbnail(filePath);
				 if(b == null)
					 b = getBitmap(filePath, id,cr);
			}else{
				 b = getBitmap(filePath, id,cr);
			}
		 }else{
			 b = getBitmap(filePath, id,cr);
		 }
		 return b;
	}
	
	
	
	/**
	 * Reads only the bounds first, so the picture is not fully decoded just to get its size.
	 */
	private Bitmap getImageXHThumbnail(String path) {
		Bitmap b;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int width_tmp=o.outWidth, height_tmp=o.outHeight;
		int scale=1;
		// Subsampling is used only when the shorter side exceeds the thumbnail width. For example
		// a 3000x2000 photo with a width of 200 gets scale 10 and decodes to about 300x200, then
		// is fitted along its longer side.
		if(Utils.thumbnailsWidth<Math.min(width_tmp,height_tmp)){
			scale = scalePicture(path, width_tmp, height_tmp);
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;
			b = BitmapFactory.decodeFile(path, o2);
		}else{
			b = BitmapFactory.decodeFile(path);
		}
		if(b == null){
			b = null;
		}else{
			if(b.getWidth() > b.getHeight()){
				b = Utils.scaleBitmapWidth(b);
			}else{
				b = Utils.scaleBitmapHeight(b);
			}
		}
		return b;
	}
	
	public int scalePicture(String path,int wholewidth,int wholeheight){
		int scale;
		int size = Math.min(wholewidth, wholeheight);
		// Integer division, so the sample size is the number of whole thumbnail widths that fit in
		// the shorter side; path is not used.
		scale=size/Utils.thumbnailsWidth;
		return scale;
	}
	
	/**
	 * Tries the vault's thumbnail cache, then the MediaStore thumbnail file, then a generated
	 * MINI_KIND thumbnail. Database and generated results are fitted along the longer side, while
	 * cached ones are returned as stored.
	 */
	public Bitmap getBitmap(String filePath, int id, ContentResolver cr) {
		 Bitmap thBit = checkCache(filePath,id);
		 if(thBit == null){
			 // Before ECLAIR only the database is tried, with no generated thumbnail and no
			 // scaling.
			 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR){
				thBit = checkDataBase(id, cr);
			 }else{
				 thBit = checkDataBase(id, cr);
				 if(thBit == null){
					 thBit = createThumbnail(cr,id);
				 }else{
					 if(thBit.getWidth() > thBit.getHeight()){
						 thBit= Utils.scaleBitmapWidth(thBit);
					 }else{
						 thBit=Utils.scaleBitmapHeight(thBit);
					 }
				 }
			 }
		 }

		 return thBit;
	}
	
	/**
	 * Asks MediaStore for a MINI_KIND thumbnail and fits it along its longer side; returns null if
	 * none can be made.
	 */
	private Bitmap createThumbnail(ContentResolver cr, int id) {
		 Bitmap th =  MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		 Bitmap b;
		  if(th != null){	  
			  if(th.getWidth() > th.getHeight()){
				  b = Utils.scaleBitmapWidth(th);
			  }else{
				  b = Utils.scaleBitmapHeight(th);
			  }
		  }else{
			  b = null;
		  }
		 return b;
	}

	
	
	/**
	 * The cache file is named by the source path's hashCode in the ".temp" folder, whose path ends
	 * in "/", so it can be joined directly.
	 */
	private Bitmap checkCache(String filePath, int imgId) {
		 Bitmap th;
		 String cacheFile = vaultPath + IMAGE_THUMBNAIL_CACHE_PATH;
		 String fileName = String.valueOf(filePath.hashCode());
		 File thFile= new File(cacheFile,  fileName);
		 if(thFile.exists()){
			 th = BitmapFactory.decodeFile(cacheFile + fileName);
		 }else{
			 th=null;
		 }
		
		return th;
	}

	/**
	 * Reads the DATA path of the first thumbnail row for this image and decodes that file; null if
	 * there is no row or the decode fails.
	 */
	private static Bitmap checkDataBase(int id, ContentResolver cr) {
		   
		    String[] projection = { MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID };
		    Bitmap bitmap = null;
			Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
			String selection= MediaStore.Images.Thumbnails.IMAGE_ID + "=" + id;

			Cursor mCursor = cr.query(uri, projection, selection, null, null);
			if(mCursor != null && mCursor.moveToFirst()){
				String thPath =  mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
				bitmap = BitmapFactory.decodeFile(thPath);
			}
			
			if(mCursor!=null)
				mCursor.close();
		 
		return bitmap;
	}

	/**
	 * Chooses large or small video thumbnails by screen type.
	 */
	public Bitmap getVideoBitmap(String path, int id){
		 Bitmap b;
		 if(Utils.getScreenType(getBaseContext()).equalsIgnoreCase("xLarge")){
			 Resources res = getResources();
			 b = Utils.getLargeVideoThumbnail( res, getContentResolver(), id, path);
		 }else{
			 Resources res = getResources();
			 b = Utils.getSmallVideoThumbnail(res, getContentResolver(), id, path);
		 }
		 return b;
	}
	
	/**
	 * Moves every entry of images in turn, stopping at the first failure; the result string tells
	 * the receiver whether nothing was moved ("ioex"), some were moved ("process_ioex") or the
	 * algorithm was missing ("error").
	 */
	class HideImages extends AsyncTask<Void, Integer, String> {

		boolean first;
		
		@Override
		protected void onPreExecute() {
			first = true;
			// Runs on the main thread before the loop, so each image run starts with an empty list
			// of moved files.
			movedFiles.clear();
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			String result = "success";
			boolean res;
	 		for (Map.Entry<String, Integer> image : images.entrySet()) {
	 			try {
					 res = moveImage(image.getKey(), image.getValue());
					 if(res){
						 first = false;
						 movedFiles.put(image.getKey(), IMAGE);
						 count++;
						 publishProgress(count, size);
					 }else{
						 // If a failed move had already set inProgress, its partial paths are
						 // stored before the task stops.
						 if(inProgress)
							 saveCurrentPath();
						 if(first)
							 result = "ioex";
						 else
							 result = "process_ioex";
	 						break;
					 }
				} catch (NoSuchAlgorithmException e) {
					result = "error";
					e.printStackTrace();
					break;
				}
	 		}
		  return result;
		
		}
		
		@Override
		protected void onProgressUpdate(Integer... vals) {
			sendMessage("Service_Hide_update_progress", vals[0], vals[1]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Only a fully successful image phase of a multimedia job chains to the video phase;
			// any other outcome ends the service here.
			if(actionMultiple && mediaType.equals(MULTIMEDIA) && result.equals("success")){
				 //start hide video task
				 encryptionKey = encVideo;
				 // The key and target folder are swapped before execute, since HideVideos reads
				 // them through the shared fields.
				 targetFolder = targetFolderVideo;
				 myAsyncVideo = new HideVideos();
				 myAsyncVideo.execute((Void)null);
			}else{
				sendMessage("Service_Hide_Finish", result);
				stopSelf();
			}
		}  
	 } 
	
	
	/**
	 * Same loop for videos; a missing source file is reported as "fileNotFound", and the loop
	 * breaks on any failure.
	 */
	class HideVideos extends AsyncTask<Void, Integer, String> {
		
		boolean first;
		
		@Override
		protected void onPreExecute() {
			first = true;
			// In the chained multimedia phase the image entries are kept, so the finish broadcast
			// lists both kinds.
			if(!(actionMultiple && mediaType.equals(MULTIMEDIA)))
				movedFiles.clear();
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			String result = "success";
			boolean res;
	 		for (Map.Entry<String, Integer> video : videos.entrySet()) {
	 			try {
					 res = moveVideo(video.getKey(), video.getValue());
					 if(res){
						 first = false;
						 count ++;
						 movedFiles.put(video.getKey(), VIDEO);
						 publishProgress(count, size);
					 }else{
						 if(fileNotFound){
							 result = "fileNotFound";
						 }else if(first)
							 result = "ioex";
						 else
							 result = "process_ioex";
	 						break;
					 }
				} catch (NoSuchAlgorithmException e) {
					result = "error";
					e.printStackTrace();
					break;
				}
	 		}
		  return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... vals) {
			sendMessage("Service_Hide_update_progress", vals[0], vals[1]);
		}
		  
		@Override
		protected void onPostExecute(String result) {
			// Always ends the service after reporting, whatever the result.
			sendMessage("Service_Hide_Finish", result);
			stopSelf();
		}
	}
	
	/**
	 * Returning null means the service cannot be bound and works only through start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
