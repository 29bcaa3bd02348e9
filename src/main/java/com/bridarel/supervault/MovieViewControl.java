/*
 * Decrypts an encrypted ".dat" video in place on a background task, then plays it in a VideoView
 * with a MediaController. Decryption turns the file's first 1216 bytes into plaintext, moves its
 * last 16 bytes to offset 1200 and cuts them off, and encryptFile undoes this layout. The key,
 * folder and context are static, so the static encryptFile can still load a key and run after
 * MovieView has dropped its control. On pause the playback position is saved, and on resume it is
 * restored. Open failures go to MovieView.errorOpenVideo.
 */
package com.bridarel.supervault;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;

public class MovieViewControl implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	private final ContentResolver mContentResolver;
	private final VideoView mVideoView;
	private final View mProgressView;
	private static final String SDCARD = "SDCard";
	private static final String CORRUPTED = "corrupted";
	private static final String KEY_FILE_CORRUPTED = "keyFileCorrupted";
	private Uri mUri;
	/**
	 * Shared by every instance and overwritten by each constructor; when null, the key is loaded
	 * from the folder on demand.
	 */
	private static byte[] encryptionKey;
	private static String folder;
	private static Context ctx;
	/**
	 * Read by MovieView.onPause to decide whether to call encryptFile.
	 */
	public static boolean encryptVideo;
	private MediaController mMediaController;
	/**
	 * -1 means no saved position to restore.
	 */
	private int mPositionWhenPaused = -1;
	private boolean mWasPlayingWhenPaused = false;
	Handler mHandler = new Handler();
	private MovieView activity;
	private MovieViewControl thisVar;
	/**
	 * Bytes read from the head of an encrypted file, 16 more than the 1200-byte plaintext region
	 * they decrypt to.
	 */
	private static final int STRING_SIZE_DECRYPT = 1216;
	private static final int STRING_SIZE_ENCRYPT = 1200;
	private static final String SERVICECMD = "com.android.music.musicservicecommand";
	private static final String CMDNAME = "command";
	private static final String CMDPAUSE = "pause";
	DecryptVideo myAsync;
	private byte[] dec;
	
	public MovieViewControl(View rootView, Context context, String path, String folderName, byte[] key, MovieView act) {
		activity = act;
		folder = folderName;
		encryptionKey = key;
		mContentResolver = context.getContentResolver();
		mVideoView = (VideoView) rootView.findViewById(R.id.surface_view);
		mProgressView = rootView.findViewById(R.id.progress_indicator);
		ctx = context;
		thisVar = this;
		mUri = Uri.parse("");
		// The progress view stays visible until the poller sees playback begin.
		mHandler.postDelayed(mPlayingChecker, 250);
		//Starting the asynctask decryption
		myAsync = new DecryptVideo();
		// Decryption starts as soon as the control exists; MovieView.onPause blocks on this task
		// before re-encrypting.
		myAsync.execute(path);
	}

	Runnable mPlayingChecker = new Runnable() {
		@Override
		public void run() {
			// Polls every 250 ms until playback starts; onPause and onError remove the pending
			// callback.
			if (mVideoView.isPlaying()) {
				mProgressView.setVisibility(View.GONE);
			} else {
				mHandler.postDelayed(mPlayingChecker, 250);
			}
		}
	};

	/**
	 * Only content URIs under the MediaStore authority can store a bookmark.
	 */
	private static boolean uriSupportsBookmarks(Uri uri) {
		String scheme = uri.getScheme();
		String authority = uri.getAuthority();
		return ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme) &&
			MediaStore.AUTHORITY.equalsIgnoreCase(authority);
	}
	
	private void setBookmark(int bookmark) {
		if (uriSupportsBookmarks(mUri)) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.BOOKMARK, Integer.toString(bookmark));
			// Security, database and unsupported-operation failures are ignored, so a failed
			// bookmark never stops the pause.
			try {
				mContentResolver.update(mUri, values, null, null);
			} catch (SecurityException ex) {
			} catch (SQLiteException ex) {
			} catch (UnsupportedOperationException ex) {
			}
		}
	}
	
	public void onPause() {
		// Stops the poller before stopPlayback.
		mHandler.removeCallbacksAndMessages(null);
		setBookmark(mVideoView.getCurrentPosition());
		mPositionWhenPaused = mVideoView.getCurrentPosition();
		mWasPlayingWhenPaused = mVideoView.isPlaying();
		// stopPlayback releases the player, so onResume has to set the URI again before seeking.
		mVideoView.stopPlayback();
	}
	
	public void onResume() {
		if (mPositionWhenPaused >= 0) {
			mVideoView.setVideoURI(mUri);
			mVideoView.seekTo(mPositionWhenPaused);
			mPositionWhenPaused = -1;
			if (mWasPlayingWhenPaused) {
				// show(0) keeps the controller visible until it is hidden.
				mMediaController.show(0);
			}
		}
	}
	
	/**
	 * Acts only on ".dat" files. If no key is held, this call loads it first; a missing or corrupted
	 * key leaves the file as is.
	 */
	public static void encryptFile(String vidUri) throws NoSuchAlgorithmException, IOException {
		// Other paths were played as they are and need nothing.
		if (vidUri.endsWith(".dat")) {
			if (encryptionKey == null) {
				// A null result or an empty key leaves the file untouched, because of the check
				// below.
				encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(ctx, folder, "video");
				if (encryptionKey != null) {
					if (encryptionKey.length == 0) {
						//The key is corrupted: taking no action
					}
				}
			}
			if (encryptionKey != null && encryptionKey.length != 0) {
				File vidFile = new File(vidUri);
				//Creating the buffers
				long lungFile = vidFile.length();
				byte[] encrypted = new byte[STRING_SIZE_ENCRYPT];
				byte[] toRestore = new byte[16];
				//Opening the file
				RandomAccessFile myFileStream = new RandomAccessFile(vidFile, "rw");
				try {
				//Reading the encrypted data
				myFileStream.seek(0);
				myFileStream.read(encrypted);
				//Reading the bytes of aux
				myFileStream.seek(STRING_SIZE_ENCRYPT);
				// These 16 bytes sit at offset 1200, where decryptVideo put the former tail of the
				// file.
				myFileStream.read(toRestore);
				//Re-crypting the file
				byte[] recrypted = EncryptFile.encryptBytes(encryptionKey, encrypted);
				//Restoring the encrypted trash at the end of the file and after that the re-encrypted data
				myFileStream.seek(lungFile);
				// Appends at the current end, so a 9,984-byte file grows back to 10,000 bytes,
				// undoing decryptVideo's truncation.
				myFileStream.write(toRestore);
				myFileStream.seek(0);
				// The re-encrypted head overwrites the plaintext from offset 0.
				myFileStream.write(recrypted);
				} finally {
					//Closing the file stream
					myFileStream.close();
				}
			}
		}
	}
	
	/**
	 * Hides the spinner and returns false, leaving the error to VideoView's own handling.
	 */
	public boolean onError(MediaPlayer player, int arg1, int arg2) {
		mHandler.removeCallbacksAndMessages(null);
		mProgressView.setVisibility(View.GONE);
		return false;
	}
	
	public boolean isPlaying() {
		// Returns the playing state captured at the last onPause, not the live state.
		return mWasPlayingWhenPaused;
	}
	
	public boolean isStarted() {
		// True only when a position above zero was saved and not yet restored by onResume.
		return (mPositionWhenPaused > 0);
	}
	
	public void onCompletion(MediaPlayer player) {
		onCompletion();
	}
	
	/**
	 * Empty hook; MovieView overrides it to close the screen when the video ends.
	 */
	public void onCompletion() {
		
	}
	
	public String decryptVideo(String vidUri) throws NoSuchAlgorithmException, IOException {
		// Set before any work, so a key that cannot be loaded still leaves the flag true;
		// encryptFile then finds no key and does nothing.
		encryptVideo = true;
		if (encryptionKey == null) {
			encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(ctx, folder, "video");
			if (encryptionKey == null || encryptionKey.length == 0) {
				//Corrupted key folder
				return "folderCorrupted";
			}
		}
		File myFile = new File(vidUri);
		//Creating the buffers
		long lungFile = myFile.length() - 16;
		dec = new byte[STRING_SIZE_ENCRYPT];
		
		byte[] toBackUp = new byte[16];
		byte[] encrypted = new byte[STRING_SIZE_DECRYPT];
		
		//Opening the file
		RandomAccessFile myFileStream = new RandomAccessFile(myFile, "rw");
		try {
		//Reading the encrypted data and IV
		myFileStream.seek(0);
		myFileStream.read(encrypted);
		//Reading the bytes of aux
		myFileStream.seek(lungFile);			
		myFileStream.read(toBackUp);
		
		//Decryption
		dec = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, encrypted);

		// A null result covers both a file that is already plaintext and a damaged one.
		if (dec == null) {
			//Already encrypted video OR corrupted video
			myFileStream.close();
			// Clearing the flag stops MovieView from encrypting the file again.
			encryptVideo = false;
			return "corrupted";
		}
		
		//Restoring the aux and saving the video
		myFileStream.seek(STRING_SIZE_ENCRYPT);
		myFileStream.write(toBackUp);
		myFileStream.seek(0);
		myFileStream.write(dec);
		//Closing the file, but re-setting the length to eliminate the aux and IV
		myFileStream.setLength(lungFile);
		} finally {
			myFileStream.close();
		}
		return vidUri;
	}
	
	class DecryptVideo extends AsyncTask<String, Integer, Uri> {
		/**
		 * Cleared when decryption throws an I/O error.
		 */
		private boolean SDCard;
		private boolean corrupted;
		private boolean keyFileCorrupted;
		
		protected void onPreExecute() {
			SDCard = true;
			corrupted = false;
			keyFileCorrupted = false;
		}
		
		protected Uri doInBackground(String... inputUri) {
			Uri vidUri = null;
			
			// Other paths are played directly, without decryption.
			if (inputUri[0].toString().endsWith(".dat")) {
				try {
					String decVidUri = decryptVideo(inputUri[0]);
					// "corrupted" and "folderCorrupted" are the status strings decryptVideo
					// returns; any other result is a path.
					if (decVidUri.equals(CORRUPTED)) {
						corrupted = true;
					} else if (decVidUri.equals("folderCorrupted")) {
						keyFileCorrupted = true;
					} else {
						vidUri = Uri.parse(decVidUri);
					}
				} catch (NoSuchAlgorithmException e) {
					throw Utils.catchEx(e);
				} catch (IOException e) {
					SDCard = false;
				}
			} else {
				vidUri = Uri.parse(inputUri[0]);
			}
			
			return vidUri;
		}
		
		protected void onPostExecute(Uri result) {
			// Checked in a fixed order, and only the first failure is reported.
			if (!SDCard) {
				MovieView.errorOpenVideo(activity, SDCARD);
				return;
			}
			
			if (corrupted) {
				MovieView.errorOpenVideo(activity, CORRUPTED);
				return;
			}
			
			if (keyFileCorrupted) {
				MovieView.errorOpenVideo(activity, KEY_FILE_CORRUPTED);
				return;
			}
			
			// The result holds the plain path, so its string is turned back into a file URI.
			mUri = Uri.fromFile(new File(result.toString()));
			mProgressView.setVisibility(View.GONE);
			mVideoView.setOnErrorListener(thisVar);
			mVideoView.setOnCompletionListener(thisVar);
			mVideoView.setVideoURI(mUri);
			
			mMediaController = new MediaController(ctx);
			mMediaController.setMediaPlayer(mVideoView);
			mVideoView.setMediaController(mMediaController);
			mVideoView.requestFocus();
			//Pausing music
			Intent i = new Intent(SERVICECMD);
			i.putExtra(CMDNAME, CMDPAUSE);
			// Asks the music service to pause its playback before the video starts.
			ctx.sendBroadcast(i);
			mVideoView.start();
		}
	}
}
