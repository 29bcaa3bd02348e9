/*
 * Loads one picture for the image viewer on a background task and hands the bitmap to ViewImage's
 * static views. Plain files are decoded directly, downsampled when larger than 800 pixels on a
 * side; paths containing ".dat" are decrypted in place on disk, decoded, then written back to
 * their encrypted bytes by encryptImage. decryptImage and encryptImage share the saved header and
 * trailer in bytesEncrypted and originalBytes, so encryptImage restores only what decryptImage
 * last saved. While loadImage is set, other tasks return null instead of loading.
 */
package com.bridarel.supervault;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;

public class LoadimageUtils {
	private static final int PICTURE_REQUIRED_SIZE = 800;
	private static final int STRING_SIZE_ENCRYPT = 1200;
	private static final int STRING_SIZE_DECRYPT = STRING_SIZE_ENCRYPT + 16;
	private static final String SDCARD = "SDCard";
	private static final String CORRUPTED = "corrupted";

	private String currentFolder;
	private Context ctx;
	private Boolean loadImage;
	private int currentPos;
	private int pictNumb;
	public ViewImage activity;
	private byte[] encryptionKey;
	private byte[] bytesEncrypted;
	private byte[] originalBytes;
	private byte[] dec;
	private String cause;
	
	public LoadimageUtils(Context ctx, String currentFolder, int position, int picturesNumb){
		this.ctx = ctx;
		this.currentFolder = currentFolder;
		loadImage = false;
		currentPos = position;
		pictNumb = picturesNumb;
	}
	
	/**
	 * Takes the file path as the first argument and the picture position as the second.
	 */
	class LoadImage extends AsyncTask<String, Integer, Bitmap> {
		private boolean SDCard;
		private String name;

		@Override
		protected void onPreExecute() {
			name = "";
			// cause lives in the outer object, so it is reset here to keep an earlier corruption
			// from being reported again.
			cause = "";
			ViewImage.cleanDrawable();
			SDCard = true;
		}
		
		@Override
		protected Bitmap doInBackground(String... Uri) {

			// We decode the picture path store it
			Bitmap bitmap = null;
			if (loadImage == false) {
				currentPos = Integer.parseInt(Uri[1]);
				
				Uri uri = android.net.Uri.parse(Uri[0]);

				if (!uri.toString().contains(".dat")) {
					// Decode image size
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(uri.toString(), o);

					int width_tmp = o.outWidth, height_tmp = o.outHeight;

					if (PICTURE_REQUIRED_SIZE < Math.max(width_tmp, height_tmp))
						bitmap = ViewImage.scalePicture(uri.toString(), width_tmp, height_tmp);
					else
						bitmap = BitmapFactory.decodeFile(uri.toString());	

				} else {
					// Held for the whole decrypt so a concurrent task returns null instead of
					// reading the temporarily decrypted file.
					loadImage = true;
					try {
						bitmap = decryptImage(uri);
						if (bitmap == null) {
							name = uri.toString();
							cause = CORRUPTED;
							loadImage = false;
							return null;
						}
					} catch (NoSuchAlgorithmException e) {
						throw Utils.catchEx(e);
					} catch (IOException e) {
						// An I/O failure is reported in onPostExecute as an SD card error rather
						// than as a corrupted file.
						SDCard = false;
						bitmap = null;
					}
					loadImage = false;
					Utils.image_view_counter++;
				}
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			if(SDCard == false){
				ViewImage.errorOpenImage(activity, SDCARD, "");
				return;
			}
			// On failure the position steps back against the direction of travel, wrapping at both
			// ends: with 5 pictures, a failed "next" that had wrapped to 0 returns to 4.
			if (result == null || result.isRecycled()) {
				if(cause.equals(CORRUPTED))
					ViewImage.errorOpenImage(activity, CORRUPTED, name);
				if(ViewImage.direction != null){
					if(ViewImage.direction.equalsIgnoreCase("next"))
						if(currentPos == 0)
							currentPos = pictNumb - 1;
						else
							currentPos--;
					else
						if(currentPos + 1 == pictNumb)
							currentPos = 0;
						else
							currentPos++;
				}
			} else {
				ViewImage.getInstance().mBitmap = result;
				if(ViewImage.mZoomView != null)
					ViewImage.mZoomView.setImage(result);
				if(ViewImage.mTextLabel != null)
					ViewImage.mTextLabel.setText((1+currentPos)+"/"+pictNumb);
				ViewImage.mCurrentPosition = currentPos;
			}
		}
	}
	
	private Bitmap decryptImage(Uri uri) throws NoSuchAlgorithmException, IOException{
		Bitmap imgBit = null;
		Exception ex = null;
		
		// The key is fetched once and reused for later images of this folder; without a key the
		// file is left untouched and null is returned.
		if (encryptionKey == null || encryptionKey.equals("")) {
			encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(ctx, currentFolder, "image");
			if (encryptionKey == null || encryptionKey.length == 0)
				return null;
		}

		File currentFile = new File(uri.toString());
		// The first 1216 bytes hold the encrypted header, and the last 16 bytes belong right after
		// the 1200-byte decrypted header; a 10,000-byte file becomes 9,984 bytes while decrypted
		// and 10,000 again after encryptImage.
		long len = currentFile.length() - 16; // remove the final 16bytes
		RandomAccessFile raf2 = null;
		try {
			raf2 = new RandomAccessFile(currentFile, "rw");
			raf2.seek(0);

			dec = new byte[STRING_SIZE_ENCRYPT];
			byte[] aux = new byte[16];

			originalBytes = new byte[16];
			// These two saved copies are what encryptImage writes back.
			bytesEncrypted = new byte[STRING_SIZE_DECRYPT];

			byte[] keyTmp = new byte[STRING_SIZE_DECRYPT];
			raf2.read(keyTmp);
			raf2.seek(0);
			raf2.read(bytesEncrypted);
			dec = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, keyTmp);

			if (dec == null) {
				raf2.close();
				return null;
			}
			raf2.seek(len);
			raf2.read(aux);
			raf2.seek(len);
			raf2.read(originalBytes);

			// make a temporary decrypted copy of the file where it is
			raf2.seek(0);
			raf2.write(dec);

			raf2.seek(STRING_SIZE_ENCRYPT);
			raf2.write(aux);

			raf2.setLength(len);

			// close file
			raf2.close();
		} catch (IOException e) {
			// The file is restored before rethrowing, so a failed read or write does not leave it
			// partly decrypted on disk.
			e.printStackTrace();
			Utils.closeQuietly(raf2);
			encryptImage(uri);
			throw e;
		}

		BitmapFactory.Options o = new BitmapFactory.Options();
		// Decode image size
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri.toString(), o);

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int resizeSample = 1;
		// Halves while both halves stay at least 800, then doubles once more: 3300x2500 halves
		// once to 1650x1250, since 825x625 would drop below, giving inSampleSize 4.
		if (PICTURE_REQUIRED_SIZE < Math.max(width_tmp, height_tmp)) {
			while (true) {
				if (width_tmp / 2 < PICTURE_REQUIRED_SIZE || height_tmp / 2 < PICTURE_REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				resizeSample = resizeSample * 2;
			}
			resizeSample = resizeSample * 2;
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = resizeSample; // power of 2
			try {
				try {
					imgBit = BitmapFactory.decodeFile(uri.toString(), o2);
				} catch (Exception ex1) {
					ex1.printStackTrace();
					ex = ex1;
				}
			} catch (Throwable t) {
				// errors such as running out of memory leave imgBit null
			}
			// Re-encrypts before any decode exception is rethrown; Throwables that are not
			// Exceptions, such as out-of-memory errors, are swallowed and leave imgBit null.
			encryptImage(uri);
			if (ex != null) {
				RuntimeException runtimeException = new RuntimeException(ex.getClass() + " " + ex.getMessage(), ex.getCause());
				runtimeException.setStackTrace(ex.getStackTrace());
				throw runtimeException;
			}
		} else {
			try {
				try {
					imgBit = BitmapFactory.decodeFile(uri.toString());	
				} catch (Exception ex2) {
					ex2.printStackTrace();
					ex = ex2;
				}
			} catch (Throwable t) {
				// errors such as running out of memory leave imgBit null
			}
			encryptImage(uri);
			if (ex != null) {
				RuntimeException runtimeException = new RuntimeException(ex.getClass() + " " + ex.getMessage(), ex.getCause());
				runtimeException.setStackTrace(ex.getStackTrace());
				throw runtimeException;
			}
		}
		return imgBit;
	}
	
	/**
	 * Writes the 1216 saved header bytes over the start and appends the 16 saved trailer bytes at
	 * the current end, undoing the truncation.
	 */
	private void encryptImage(Uri uri) throws IOException{
		File currentFile = new File(uri.toString());
		long len = currentFile.length();
		RandomAccessFile raf2 = new RandomAccessFile(currentFile, "rw");
		raf2.seek(0);
		raf2.write(bytesEncrypted);
		raf2.seek(len);
		raf2.write(originalBytes);
		raf2.close();
	}
}
