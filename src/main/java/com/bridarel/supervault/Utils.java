/*
 * Static helpers for a vault that stores media, contacts, notes and apps in encrypted form under
 * vaultPath, each category folder protected by its own crypto.vkey file. A folder key is 16 MD5
 * bytes derived from random hex; it is written encrypted with the vault password and read back to
 * check it before use. The vault password itself comes from the lock file, and password changes
 * re-encrypt every crypto.vkey before rewriting that lock file. Moving a media item re-encrypts
 * its leading block, its .vinfo original-path file and its thumbnail from the current folder key
 * to the destination key. Static fields hold state shared across screens, such as thumbnailsWidth
 * (set by setThumbnailsDimension and read by the grid scalers) and the per-folder media maps. A
 * plain-text contact format split on tag strings is parsed into ContactInformation and written
 * back to the platform Contacts provider.
 */
package com.bridarel.supervault;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.TypedValue;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Utils {
	public static boolean closeApp = false;

	/**
	 * Returns true only when free space is strictly greater than the file's size plus mBRemained
	 * mebibytes. For example, a 5 MiB file with mBRemained 10 needs more than 15 MiB free. A
	 * missing file counts as length 0, so only the reserve applies.
	 */
	public static boolean memoryAvailable(String file, String path,
			int mBRemained) {
		long fileSize = new File(file).length();
		long freeSpace = 0;
		// Above API 8 the target path is created if needed and measured with File.getFreeSpace.
		// Older releases measure the external storage root through StatFs instead.
		if (Build.VERSION.SDK_INT > 8) {
			if (!new File(path).exists()) {
				new File(path).mkdirs();
			}
			freeSpace = new File(path).getFreeSpace();
		} else {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
					.getPath());
			// Both factors are widened to long before multiplying, so large cards do not overflow
			// int.
			freeSpace = ((long) stat.getAvailableBlocks() * (long) stat
					.getBlockSize());
		}
		// The reserve is computed in long arithmetic; 1024 * 1024 turns megabytes into bytes.
		return (freeSpace > (fileSize + ((long) mBRemained * (1024 * 1024))));
	}

	/**
	 * Requires an active network that reports both available and connected. With no active network
	 * the method returns false.
	 */
	public static boolean activeInternetConnection(Context ctx) {
		Boolean isInternetPresent = false;
		ConnectivityManager conMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			isInternetPresent = true;
		}
		return isInternetPresent;
	}

	/**
	 * Checks the mobile and Wi-Fi networks separately and returns true if either one is CONNECTED.
	 * A missing network type counts as not connected.
	 */
	public static boolean internetConnectionAvailable(Context ctx) {
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
				|| (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED);
	}

	/**
	 * Lists the entries of path + dirName and returns null when that is not a readable directory.
	 */
	private static String[] getFileList(String dirName, String path) {
		// No separator is added, so path must already end with "/", as the video and image folder
		// constants do.
		path = path + dirName;
		File dir = new File(path);
		String[] fileList = dir.list();
		return fileList;
	}

	/**
	 * The thumbnail sits under the thumbnail tree at subDir/thumb_<image>. It is decrypted with
	 * currentKey and written back to the same path under destKey, so the file is replaced in
	 * place.
	 */
	private static void reEncryptImageThumbnail(String subDir, String image,
			byte[] currentKey, byte[] destKey) throws NoSuchAlgorithmException,
			IOException {
		String thumbnailName = "thumb_" + image;
		// vaultPath must already be set, because this method reads the static field directly and
		// does not load it.
		String imagePath = vaultPath + IMAGE_THUMBNAIL_FOLDERS_PATH + subDir
				+ "/" + thumbnailName;
		byte[] dec = EncryptFile.decrypt(currentKey, imagePath);
		EncryptFile.encrypt(destKey, dec, imagePath);
	}

	/**
	 * Derives the thumbnail name from the part of the name before its first dot. For example,
	 * "clip.mp4.dat" becomes "thumb_clip.jpg.dat". The name must contain a dot, or substring
	 * throws.
	 */
	private static void reEncryptVideoThumbnail(String subDir, String video,
			byte[] key, byte[] destkey) throws NoSuchAlgorithmException,
			IOException {
		video = video.substring(0, video.indexOf("."));
		video += ".jpg.dat";
		String thumbnailName = "thumb_" + video;
		String videoPath = vaultPath + VIDEO_THUMBNAIL_FOLDERS_PATH + subDir
				+ "/" + thumbnailName;
		byte[] dec = EncryptFile.decrypt(key, videoPath);
		EncryptFile.encrypt(destkey, dec, videoPath);
	}

	/**
	 * Adds up the entries in every subfolder of the video tree, then does the same for the image
	 * tree. Both trees are rooted at the external storage directory rather than at vaultPath.
	 * Every listed entry counts, whatever its extension, and unreadable folders add nothing.
	 */
	public static int getAllFilesNumber() {
		int filesNumber = 0;
		String[] subDirectory;
		String[] files;
		String videoDirectory = Environment.getExternalStorageDirectory()
				.toString() + VIDEO_FOLDERS_PATH;
		File video = new File(videoDirectory);
		subDirectory = video.list();
		if (subDirectory != null && subDirectory.length > 0) {
			for (int i = 0; i < subDirectory.length; i++) {
				// getFileList needs a trailing "/" on the directory, which VIDEO_FOLDERS_PATH
				// supplies.
				files = getFileList(subDirectory[i], videoDirectory);
				if (files != null && files.length > 0) {
					filesNumber += files.length;
				}
			}
		}

		String pictureDirectory = Environment.getExternalStorageDirectory()
				.toString() + IMAGE_FOLDERS_PATH;
		File picture = new File(pictureDirectory);
		subDirectory = picture.list();
		if (subDirectory != null && subDirectory.length > 0) {
			for (int i = 0; i < subDirectory.length; i++) {
				files = getFileList(subDirectory[i], pictureDirectory);
				if (files != null && files.length > 0) {
					filesNumber += files.length;
				}
			}
		}
		return filesNumber;
	}

	/**
	 * Creates a fresh folder key and writes it to folder/crypto.vkey, encrypted with the vault
	 * password. Unlike the generateDirectoryKeyFile overloads, it does not read the key back to
	 * check it.
	 */
	public static void generateDirectoryKey(String folder, Context ctx)
			throws NoSuchAlgorithmException, IOException {
		byte[] pass = getVaultPassword(ctx);
		String fileName = "crypto.vkey";
		String k = getFolderKey(ctx);
		// md5Byte(String) hashes the UTF-8 bytes, so this gives the same 16 bytes as the
		// md5Byte(k.getBytes("UTF-8")) calls used elsewhere.
		byte[] dirKey = md5Byte(k);
		folder = folder + "/" + fileName;
		// Collapses the double slash produced when folder already ends with "/".
		folder = folder.replaceAll("//", "/");
		EncryptFile.encrypt(pass, dirKey, folder);
	}

	/**
	 * Writes a new folder key encrypted with password, then decrypts it back through
	 * verifyFolderKey. On any failure it deletes the file and retries with a freshly generated
	 * key. It returns the 16-byte key on success, or null if no attempt reached SAFE. The folder
	 * is created first if it is missing.
	 */
	public static byte[] generateDirectoryKeyFile(String folder,
			byte[] password, Context ctx, int count)
			throws UnsupportedEncodingException {
		String verification = "not_set";
		String fileName = "crypto.vkey";
		int verificationCount = count;
		String k = getFolderKey(ctx);
		byte[] keyToencrypt = k.getBytes("UTF-8");
		byte[] dirKey = md5Byte(keyToencrypt);
		File dir = new File(folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			EncryptFile.encrypt(folder, fileName, password, dirKey);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			verification = NOT_SAFE;
		} catch (IOException e) {
			e.printStackTrace();
			verification = NO_FILE;
		}
		if (verification.equals("not_set")) {
			verification = verifyFolderKey(folder, fileName, password, dirKey);
		}
		// Retries run while verificationCount stays below VERIFICATION_LOOPS_NUMBER. Starting from
		// count 0, that allows the first attempt plus 20 retries.
		while (!verification.equals(SAFE) && (verificationCount < VERIFICATION_LOOPS_NUMBER)) {
			verification = "not_set";
			verificationCount++;
			File temp = new File(dir, fileName);
			// The stale key file is removed before the retry, so the new key is written to a fresh
			// file.
			temp.delete();
			k = getFolderKey(ctx);
			keyToencrypt = k.getBytes("UTF-8");
			dirKey = md5Byte(keyToencrypt);
			try {
				EncryptFile.encrypt(folder, fileName, password, dirKey);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				verification = NOT_SAFE;
			} catch (IOException e) {
				e.printStackTrace();
				verification = NO_FILE;
			}
			if (verification.equals("not_set")) {
				verification = verifyFolderKey(folder, fileName, password,
						dirKey);
			}
		}
		// Callers get null rather than a key whose stored copy could not be read back.
		if (!verification.equals(SAFE)) {
			dirKey = null;
		}
		return dirKey;
	}

	/**
	 * The same write-and-verify cycle with a String password, but it retries by recursion and
	 * returns the status string (SAFE, NOT_SAFE or NO_FILE) instead of the key. Each recursive
	 * level generates a new random key.
	 */
	public static String generateDirectoryKeyFile(String folder, Context ctx, String password,
			int count) throws UnsupportedEncodingException {
		String pass = password;
		String verification = "not_set";
		String fileName = "crypto.vkey";
		int verificationCount = count;
		String k = getFolderKey(ctx);
		byte[] keyToencrypt = k.getBytes("UTF-8");
		byte[] dirKey = md5Byte(keyToencrypt);
		File dir = new File(folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			EncryptFile.encrypt(folder, fileName, pass, dirKey);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			verification = NOT_SAFE;
		} catch (IOException e) {
			e.printStackTrace();
			verification = NO_FILE;
		}
		if (verification.equals("not_set")) {
			verification = verifyFolderKey(folder, fileName, pass, dirKey);
		}
		// Each level allows at most one recursive retry, and count grows by one each time.
		// Recursion therefore stops once count reaches VERIFICATION_LOOPS_NUMBER.
		if (!verification.equals(SAFE) && (verificationCount < VERIFICATION_LOOPS_NUMBER)) {
			verificationCount++;
			File temp = new File(dir, fileName);
			temp.delete();
			verification = generateDirectoryKeyFile(folder, ctx, pass, verificationCount);
		}
		// On final failure the key file is deleted and then the folder. File.delete removes the
		// folder only if it is empty.
		if (!verification.equals(SAFE)) {
			File temp = new File(dir, fileName);
			temp.delete();
			dir.delete();
		}
		return verification;
	}

	/**
	 * Creates a new category folder together with its thumbnail folder, and writes and verifies a
	 * key file encrypted with the vault password. It returns FILE_EXIST without touching anything
	 * if the folder is already present. Otherwise it returns the verification status.
	 */
	public static String generateDirectoryKeyFile(String folder,
			String thFolder, Context ctx, int count)
			throws NoSuchAlgorithmException, IOException {
		String fileName = "crypto.vkey";
		String verification = "not_set";
		byte[] pass = getVaultPassword(ctx);
		String k = getFolderKey(ctx);
		byte[] dirKey = md5Byte(k.getBytes("UTF-8"));
		File dir = new File(folder);
		File thDir = new File(thFolder);
		// Existence of folder is the only duplicate check; thFolder is not examined.
		if (dir.exists()) {
			verification = FILE_EXIST;
		} else {
			dir.mkdirs();
			thDir.mkdirs();
			try {
				EncryptFile.encrypt(folder, fileName, pass, dirKey);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				verification = NOT_SAFE;
			} catch (IOException e) {
				e.printStackTrace();
				verification = NO_FILE;
			}
			int verificationCount = count;
			if (verification.equals("not_set")) {
				verification = verifyFolderKey(folder, fileName, pass, dirKey);
			}
			// A failed attempt removes the key file and both folders, then recurses. The retry
			// relies on those deletes succeeding: if folder still exists, the recursive call
			// returns FILE_EXIST and the cleanup below runs.
			if (!verification.equals(SAFE) && (verificationCount < VERIFICATION_LOOPS_NUMBER)) {
				File temp = new File(dir, fileName);
				temp.delete();
				dir.delete();
				thDir.delete();
				verificationCount = verificationCount + 1;
				verification = generateDirectoryKeyFile(folder, thFolder, ctx, verificationCount);
			}
			// A non-SAFE result, including a FILE_EXIST returned by the recursive call, removes
			// the key file and the folders that are empty.
			if (!verification.equals(SAFE)) {
				File temp = new File(dir, fileName);
				temp.delete();
				dir.delete();
				thDir.delete();
			}
		}
		return verification;
	}

	/**
	 * Same as the thumbnail-folder overload, but it creates and cleans up only the one folder.
	 */
	public static String generateDirectoryKeyFile(String folder, Context ctx,
			int count) throws NoSuchAlgorithmException, IOException {
		String fileName = "crypto.vkey";
		String verification = "not_set";
		byte[] pass = getVaultPassword(ctx);
		String k = getFolderKey(ctx);
		byte[] dirKey = md5Byte(k.getBytes("UTF-8"));
		File dir = new File(folder);
		if (dir.exists()) {
			verification = FILE_EXIST;
		} else {
			dir.mkdirs();
			try {
				EncryptFile.encrypt(folder, fileName, pass, dirKey);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				verification = NOT_SAFE;
			} catch (IOException e) {
				e.printStackTrace();
				verification = NO_FILE;
			}
			int verificationCount = count;
			if (verification.equals("not_set")) {
				verification = verifyFolderKey(folder, fileName, pass, dirKey);
			}
			if (!verification.equals(SAFE) && (verificationCount < VERIFICATION_LOOPS_NUMBER)) {
				File temp = new File(dir, fileName);
				temp.delete();
				dir.delete();
				verificationCount = verificationCount + 1;
				verification = generateDirectoryKeyFile(folder, ctx, verificationCount);
			}
			if (!verification.equals(SAFE)) {
				File temp = new File(dir, fileName);
				temp.delete();
				dir.delete();
			}
		}
		return verification;
	}

	/**
	 * Decrypts the key file with pass and compares the result byte for byte with the key that was
	 * just written. A mismatch or any cryptographic exception yields NOT_SAFE. An IOException,
	 * such as the file being unreadable, yields NO_FILE. With no exception and equal bytes the
	 * result stays SAFE.
	 */
	private static String verifyFolderKey(String folder, String file,
			String pass, byte[] key) {
		String verificationResult = SAFE;
		try {
			byte[] result = EncryptFile.decryptVerification(pass, folder, file);
			// Arrays.equals is false when decryption returned null, so a missing result also
			// counts as NOT_SAFE.
			if (!Arrays.equals(result, key)) {
				verificationResult = NOT_SAFE;
			}
		} catch (InvalidKeyException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (BadPaddingException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (IOException e) {
			verificationResult = NO_FILE;
			e.printStackTrace();
		}
		return verificationResult;
	}

	/**
	 * Byte-array password twin of the String overload above, with the same status mapping.
	 */
	private static String verifyFolderKey(String folder, String file,
			byte[] pass, byte[] key) {
		String verificationResult = SAFE;
		try {
			byte[] result = EncryptFile.decryptVerification(pass, folder, file);
			if (!Arrays.equals(result, key)) {
				verificationResult = NOT_SAFE;
			}
		} catch (InvalidKeyException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (BadPaddingException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			verificationResult = NOT_SAFE;
			e.printStackTrace();
		} catch (IOException e) {
			verificationResult = NO_FILE;
			e.printStackTrace();
		}
		return verificationResult;
	}

	/**
	 * Returns 64 lowercase hex characters taken from 32 SecureRandom bytes. The context is not
	 * read.
	 */
	private static String getFolderKey(Context ctx) {
		byte[] randomBytes = new byte[32];
		new SecureRandom().nextBytes(randomBytes);
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < randomBytes.length; i++) {
			// Prefixing "0" and keeping the last two characters pads single-digit bytes. For
			// example, 0x0a gives "00a" → "0a", and 0xff gives "0ff" → "ff".
			String hexNumber = "0" + Integer.toHexString(0xff & randomBytes[i]);
			key.append(hexNumber.substring(hexNumber.length() - 2));
		}
		return key.toString();
	}

	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters. Checked exceptions are
	 * rethrown unchecked through catchEx.
	 */
	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// The same two-digit padding trick as getFolderKey, so every digest byte
				// contributes exactly two characters.
				String hexNumber = "0" + Integer.toHexString(0xff
						& messageDigest[i]);
				hexString
						.append(hexNumber.substring(hexNumber.length() - 2));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw Utils.catchEx(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw Utils.catchEx(e);
		}
	}

	/**
	 * Returns the raw 16-byte MD5 of the UTF-8 encoding of s.
	 */
	public static byte[] md5Byte(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();
			return messageDigest;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw Utils.catchEx(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw Utils.catchEx(e);
		}
	}

	/**
	 * Returns the raw 16-byte MD5 of the given bytes, with no encoding step.
	 */
	public static byte[] md5Byte(byte[] s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s);
			byte messageDigest[] = digest.digest();
			return messageDigest;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw Utils.catchEx(e);
		}
	}

	/**
	 * Loads vaultPath from the database the first time it is null or empty, then decrypts the lock
	 * file under vaultPath/SuperVault. It returns an empty array when the lock file is missing or
	 * decryption yields null. Callers treat length 0 as "no password".
	 */
	public static byte[] getVaultPassword(Context ctx)
			throws NoSuchAlgorithmException, IOException {
		// This lazy load is the only place in this class that fills vaultPath. The key-path
		// helpers read the field directly, so a call to this method normally comes first.
		if (vaultPath == null || vaultPath.length() < 1) {
			mDbh = new DatabaseHelper(ctx);
			vaultPath = mDbh.getDBVaultPath();
			mDbh.close();
		}
		// Other methods build the same lock-file path; changeLockFile writes to it.
		String passFile = vaultPath + APP_MAIN_FOLDER + APP_LOCK_FILE;
		byte[] pass;
		pass = new byte[0];
		if (new File(passFile).exists()) {
			byte[] result;
			long l = new File(passFile).length();
			TelephonyManager telephonyManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = telephonyManager.getDeviceId();
			// File length parity selects the scheme. An even length is decrypted with the device
			// id from TelephonyManager, and an odd length with the IMEI constant plus ADD_CHAR.
			// changeLockFile keeps the same parity rule when it rewrites the file.
			if (l % 2 == 0) {
				result = EncryptFile.decrypt(imei, passFile);
			} else {
				result = EncryptFile.decrypt(IMEI, passFile, ADD_CHAR);
			}
			// The copy gives callers an array separate from the one EncryptFile returned.
			if (result != null) {
				pass = new byte[result.length];
				System.arraycopy(result, 0, pass, 0, result.length);
			}
		}
		return pass;
	}

	/**
	 * Reads the image folder's crypto.vkey and decrypts it with pass. It returns null when the
	 * file is missing or decryption fails.
	 */
	public static byte[] getImageEncKey(String folder,
			byte[] pass) throws NoSuchAlgorithmException, IOException {
		byte[] key = null;
		String keyFile = vaultPath + IMAGE_FOLDERS_PATH + folder
				+ "/crypto.vkey";
		keyFile = keyFile.replaceAll("//", "/");
		if (new File(keyFile).exists()) {
			byte[] result = EncryptFile.noThrowPBCDecrypt(pass, keyFile);
			if (result != null) {
				key = new byte[result.length];
				System.arraycopy(result, 0, key, 0, result.length);
			}
		}
		return key;
	}

	/**
	 * Get the encryption key for the current category(image/video) or return
	 * null if an exception occurs from dec file
	 * 
	 * @param folder
	 *            - represent the current category encryption key file(crypto
	 *            vkey)
	 * @param password
	 *            - user password
	 * @param type
	 *            - represent the current category
	 * @return the encryption key of the dest folder or null if the dest
	 *         folder encryption keys file doesn't exist
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static byte[] getEncryptionKey(String folder, byte[] password,
			String type) throws NoSuchAlgorithmException, IOException {
		byte[] key = null;
		String keyFile;
		// Only "image" is matched, ignoring case; every other type, not just "video", resolves to
		// the video tree.
		if (type.equalsIgnoreCase("image")) {
			keyFile = vaultPath + IMAGE_FOLDERS_PATH + folder
					+ "/crypto.vkey";
		} else {
			keyFile = vaultPath + VIDEO_FOLDERS_PATH + folder
					+ "/crypto.vkey";
		}
		// Removes the double slash that appears when folder starts with "/".
		keyFile = keyFile.replaceAll("//", "/");
		if (new File(keyFile).exists()) {
			byte[] result = EncryptFile.noThrowPBCDecrypt(password, keyFile);
			if (result != null) {
				key = new byte[result.length];
				System.arraycopy(result, 0, key, 0, result.length);
			}
		}
		return key;
	}

	/**
	 * Get the encryption key of the dest folder
	 * 
	 * @param ctx
	 *            - activity context
	 * @param folder
	 *            - represent the current category encryption key file(crypto
	 *            vkey)
	 * @param type
	 *            - represent the current category
	 * @return the encryption key of the dest folder or new byte[0] if there is
	 *         no vault password or the dest folder encryption keys file
	 *         doesn't exist
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static byte[] getDestFolderEncKey(Context ctx, String folder,
			String type) throws NoSuchAlgorithmException, IOException {
		// An empty password skips every lookup and returns the empty array. A non-empty password
		// leaves the array empty only when the key file is missing.
		byte[] userPassword = getVaultPassword(ctx);
		byte[] key = new byte[0];
		if (userPassword.length != 0) {
			String keyFile;
			if (type.equalsIgnoreCase("image")) {
				keyFile = vaultPath + IMAGE_FOLDERS_PATH + folder
						+ "/crypto.vkey";
			} else if (type.equalsIgnoreCase("video")) {
				keyFile = vaultPath + VIDEO_FOLDERS_PATH + folder
						+ "/crypto.vkey";
			} else if (type.equalsIgnoreCase("contacts")) {
				keyFile = vaultPath + CONTACTS_FOLDER_PATH + folder
						+ "/crypto.vkey";
			} else if (type.equalsIgnoreCase("apps")) {
				// For apps there is one key file for the whole category, so folder is ignored. For
				// unknown types folder is taken as a full directory path.
				keyFile = vaultPath + APPS_FOLDER_PATH + "/crypto.vkey";
			} else {
				keyFile = folder + "/crypto.vkey";
			}
			keyFile = keyFile.replaceAll("//", "/");
			if (new File(keyFile).exists()) {
				// This uses the throwing decrypt, so a bad key file surfaces as an exception here.
				// The NoThrowPBC variant below returns null instead.
				byte[] result = EncryptFile.decrypt(userPassword, keyFile);
				if (result != null) {
					key = new byte[result.length];
					System.arraycopy(result, 0, key, 0, result.length);
				}
			}
		}
		return key;
	}

	/**
	 * @param ctx
	 *            - activity context
	 * @param folder
	 *            - represent the current category encryption key file(crypto
	 *            vkey)
	 * @param type
	 *            - represent the current category
	 * @return the encryption key of the dest folder or null if there is no
	 *         vault password, the dest folder encryption keys file doesn't
	 *         exist or an exception occurs from dec file
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static byte[] getDestFolderEncKeyNoThrowPBC(Context ctx,
			String folder, String type) throws NoSuchAlgorithmException,
			IOException {
		// Unlike getDestFolderEncKey, this returns null rather than an empty array for no
		// password, no file or a failed decrypt. It also recognises "notes".
		byte[] userPassword = getVaultPassword(ctx);
		byte[] key = null;
		if (userPassword.length != 0) {
			String keyFile;
			if (type.equalsIgnoreCase("image")) {
				keyFile = vaultPath + IMAGE_FOLDERS_PATH + folder
						+ "/crypto.vkey";
			} else if (type.equalsIgnoreCase("video")) {
				keyFile = vaultPath + VIDEO_FOLDERS_PATH + folder
						+ "/crypto.vkey";
			} else if (type.equalsIgnoreCase("contacts")) {
				keyFile = vaultPath + CONTACTS_FOLDER_PATH + folder
						+ "/crypto.vkey";
			} else if (type.equalsIgnoreCase("apps")) {
				// The apps and notes categories both use a single category-wide key file.
				keyFile = vaultPath + APPS_FOLDER_PATH + "/crypto.vkey";
			} else if (type.equalsIgnoreCase("notes")) {
				keyFile = vaultPath + NOTES_FOLDER_PATH + "/crypto.vkey";
			} else {
				keyFile = folder + "/crypto.vkey";
			}
			keyFile = keyFile.replaceAll("//", "/");
			if (new File(keyFile).exists()) {
				byte[] result = EncryptFile.noThrowPBCDecrypt(userPassword, keyFile);
				if (result != null) {
					key = new byte[result.length];
					System.arraycopy(result, 0, key, 0, result.length);
				}
			}
		}
		return key;
	}

	/**
	 * Looks up only the video tree, and applies the same null conventions as
	 * getDestFolderEncKeyNoThrowPBC.
	 */
	public static byte[] getVideoFolderKey(Context ctx, String folder)
			throws NoSuchAlgorithmException, IOException {
		byte[] userPassword = getVaultPassword(ctx);
		byte[] key = null;
		if (userPassword.length != 0) {
			String keyFile = vaultPath + VIDEO_FOLDERS_PATH + folder
					+ "/crypto.vkey";
			keyFile = keyFile.replaceAll("//", "/");
			if (new File(keyFile).exists()) {
				byte[] result = EncryptFile.noThrowPBCDecrypt(userPassword, keyFile);
				if (result != null) {
					key = new byte[result.length];
					System.arraycopy(result, 0, key, 0, result.length);
				}
			}
		}
		return key;
	}

	/**
	 * Stores the original path as UTF-8 bytes, encrypted at path. getOriginalFolder and the name
	 * helpers read such .vinfo files back.
	 */
	public static void makeOriginalPathFile(String path, String key,
			String originalPath) throws NoSuchAlgorithmException, IOException {
		byte[] originalFilePath = originalPath.getBytes("UTF-8");
		EncryptFile.encrypt(key, originalFilePath, path);
	}

	/**
	 * The same as the String-key overload, with a byte-array key.
	 */
	public static void makeOriginalPathFile(String path, byte[] key,
			String originalPath) throws NoSuchAlgorithmException, IOException {
		byte[] originalFilePath = originalPath.getBytes("UTF-8");
		EncryptFile.encrypt(key, originalFilePath, path);
	}

	/**
	 * Rewrites a file in place. bytes go at offset 0 and aux at offset STRING_SIZE_ENCRYPT, then
	 * the file is cut or extended to exactly length bytes.
	 */
	public static void restoreFile(File file, byte[] bytes, byte[] aux,
			long length) throws IOException {
		RandomAccessFile filePassRandom = new RandomAccessFile(file, "rw");
		filePassRandom.seek(0L);
		filePassRandom.write(bytes);
		// If bytes is longer than STRING_SIZE_ENCRYPT, aux overwrites its tail, because the seek
		// is absolute.
		filePassRandom.seek(STRING_SIZE_ENCRYPT);
		filePassRandom.write(aux);
		// Bytes past length are discarded; if length is beyond the current end, the file grows.
		filePassRandom.setLength(length);
		filePassRandom.close();
	}

	/** Closes a file or stream left open by an error path; null is skipped. */
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		// Any IOException from close is printed and swallowed, so cleanup paths can call this
		// without a try block of their own.
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites only the leading bytes and leaves the file's length and the rest of its content
	 * unchanged.
	 */
	public static void restoreFile(File file, byte[] bytes) throws IOException {
		RandomAccessFile filePassRandom = new RandomAccessFile(file, "rw");
		filePassRandom.seek(0L);
		filePassRandom.write(bytes);
		filePassRandom.close();
	}

	public static String reEncryptImageWhenMove(String currentFolderName,
			String folder, String imgName, byte[] userPassword,
			byte[] currentKey) throws NoSuchAlgorithmException, IOException {
		// Encrypt image content and thumbnail with new pass
		// Always get the pass given to encrypt the file, because it can be the
		// same as or different from the pass used to decrypt
		byte[] destKey = getEncryptionKey(folder, userPassword, "image");
		// The .vinfo companion shares everything up to the last dot. For example,
		// ".../img.jpg.dat" maps to ".../img.jpg.vinfo".
		String originalPathFile = imgName.substring(0,
				imgName.lastIndexOf(".") + 1)
				+ "vinfo";
		// The check runs before any file is opened, so a destination without a usable key leaves
		// the item untouched.
		if (destKey == null || destKey.length == 0) {
			return "dest_dir_corrupted";
		}
		File imageFile = new File(imgName);
		File currentInfo = new File(originalPathFile);
		// Only the first STRING_SIZE_DECRYPT bytes are read and re-encrypted; the remainder of the
		// file is not rewritten. A file shorter than that yields a partly filled buffer.
		byte[] temp = new byte[STRING_SIZE_DECRYPT];
		byte[] originalFPath = new byte[(int) currentInfo.length()];
		RandomAccessFile raf = new RandomAccessFile(imageFile, "rw");
		try {
			raf.seek(0L);
			raf.read(temp);
			// A failed decryption returns "corrupted" before anything is written; the finally
			// block still closes the file.
			byte[] dec = EncryptFile.noThrowPBCDecryptBytes(currentKey, temp);
			if (dec == null) {
				return "corrupted";
			}
			// The new header is written at offset 0 before the .vinfo and thumbnail are processed.
			// An exception in those later steps leaves the header already under destKey.
			byte[] enc = EncryptFile.encryptBytes(destKey, dec);
			raf.seek(0L);
			raf.write(enc);
		} finally {
			raf.close();
		}
		// The .vinfo file is re-encrypted in place, so its decrypted path is not changed by the
		// move.
		byte[] info = EncryptFile.decrypt(currentKey, currentInfo.getAbsolutePath());
		EncryptFile.encrypt(destKey, info, currentInfo.getAbsolutePath());
		// Re-encrypt the thumbnail
		String imageName = imgName.substring(imgName.lastIndexOf("/") + 1);
		reEncryptImageThumbnail(currentFolderName, imageName, currentKey,
				destKey);
		return "succes";
	}

	/**
	 * The same flow as the overload above, except that the caller supplies destKey directly and no
	 * destination lookup or empty-key check is made.
	 */
	public static String reEncryptImageWhenMove(String currentFolderName,
			String imgName, byte[] destKey, byte[] currentKey)
			throws NoSuchAlgorithmException, IOException {
		// Encrypt image content and thumbnail with new pass
		// Always get the pass given to encrypt the file, because it can be the
		// same as or different from the pass used to decrypt
		String originalPathFile = imgName.substring(0,
				imgName.lastIndexOf(".") + 1)
				+ "vinfo";
		File imageFile = new File(imgName);
		File currentInfo = new File(originalPathFile);
		byte[] temp = new byte[STRING_SIZE_DECRYPT];
		byte[] originalFPath = new byte[(int) currentInfo.length()];
		RandomAccessFile raf = new RandomAccessFile(imageFile, "rw");
		try {
			raf.seek(0L);
			raf.read(temp);
			byte[] dec = EncryptFile.noThrowPBCDecryptBytes(currentKey, temp);
			if (dec == null) {
				return "corrupted";
			}
			byte[] enc = EncryptFile.encryptBytes(destKey, dec);
			raf.seek(0L);
			raf.write(enc);
		} finally {
			raf.close();
		}
		byte[] info = EncryptFile.decrypt(currentKey, currentInfo.getAbsolutePath());
		EncryptFile.encrypt(destKey, info, currentInfo.getAbsolutePath());
		// Re-encrypt the thumbnail
		String imageName = imgName.substring(imgName.lastIndexOf("/") + 1);
		reEncryptImageThumbnail(currentFolderName, imageName, currentKey,
				destKey);
		return "success";
	}

	/**
	 * Video counterpart of reEncryptImageWhenMove. It first needs a non-empty vault password, then
	 * the destination folder key. It returns "no_password", "no_dest_key" or "corrupted" before
	 * any write.
	 */
	public static String reEncryptVideoWhenMove(Context ctx,
			String currentFolderName, String folder, String videoPath,
			byte[] currentKey) throws NoSuchAlgorithmException, IOException {
		byte[] userPassword = getVaultPassword(ctx);
		String videoName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
		String originalPathFile = videoPath.substring(0,
				videoPath.lastIndexOf(".") + 1)
				+ "vinfo";
		// videoName and the .vinfo path are derived before this check, so videoPath must contain
		// both "/" and "." even when no password is set.
		if (userPassword.length == 0) {
			return "no_password";
		} else {
			// Encrypt video content and thumbnail with new pass
			byte[] destKey = getEncryptionKey(folder, userPassword,
					"video");
			if (destKey == null || destKey.length == 0) {
				return "no_dest_key";
			}
			File videoFile = new File(videoPath);
			File currentInfo = new File(originalPathFile);
			byte[] temp = new byte[STRING_SIZE_DECRYPT];
			byte[] originalFPath = new byte[(int) currentInfo.length()];
			RandomAccessFile raf = new RandomAccessFile(videoFile, "rw");
			// The header is read through one RandomAccessFile, which is closed before decryption.
			// It is written back through a second one, so an exception between the two leaves no
			// handle open.
			raf.seek(0L);
			raf.read(temp);
			raf.close();
			byte[] dec = EncryptFile.noThrowPBCDecryptBytes(currentKey, temp);
			if (dec == null) {
				return "corrupted";
			}
			byte[] enc = EncryptFile.encryptBytes(destKey, dec);
			// The re-encrypted header goes back at offset 0. The thumbnail name is derived from
			// videoName by reEncryptVideoThumbnail.
			raf = new RandomAccessFile(videoFile, "rw");
			raf.seek(0L);
			raf.write(enc);
			raf.close();
			byte[] info = EncryptFile.decrypt(currentKey, currentInfo.getAbsolutePath());
			EncryptFile.encrypt(destKey, info, currentInfo.getAbsolutePath());
			// Re-encrypt the thumbnail
			reEncryptVideoThumbnail(currentFolderName, videoName, currentKey,
					destKey);
			return "succes";
		}
	}

	/**
	 * Takes destKey directly and performs no password or key checks. Otherwise it follows the same
	 * header, .vinfo and thumbnail order as the context overload.
	 */
	public static String reEncryptVideoWhenMove(String currentFolderName,
			String folder, String videoPath, byte[] destKey, byte[] currentKey)
			throws NoSuchAlgorithmException, IOException {
		String videoName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
		String originalPathFile = videoPath.substring(0,
				videoPath.lastIndexOf(".") + 1)
				+ "vinfo";
		// Encrypt video content and thumbnail with new pass
		File videoFile = new File(videoPath);
		File currentInfo = new File(originalPathFile);
		byte[] temp = new byte[STRING_SIZE_DECRYPT];
		byte[] originalFPath = new byte[(int) currentInfo.length()];
		RandomAccessFile raf = new RandomAccessFile(videoFile, "rw");
		raf.seek(0L);
		raf.read(temp);
		raf.close();
		byte[] dec = EncryptFile.noThrowPBCDecryptBytes(currentKey, temp);
		if (dec == null) {
			return "corrupted";
		}
		byte[] enc = EncryptFile.encryptBytes(destKey, dec);
		raf = new RandomAccessFile(videoFile, "rw");
		raf.seek(0L);
		raf.write(enc);
		raf.close();
		byte[] info = EncryptFile.decrypt(currentKey, currentInfo.getAbsolutePath());
		EncryptFile.encrypt(destKey, info, currentInfo.getAbsolutePath());
		// Re-encrypt the thumbnail
		reEncryptVideoThumbnail(currentFolderName, videoName, currentKey,
				destKey);
		return "success";
	}

	// 0 = formatted size; 1 = files number and inside folders number (if any)
	public static String[] getFolderData(String folderPath) {
		// Sums sizes and counts only ".dat" entries, at the top level and one level inside each
		// subfolder. Every subfolder adds one to the folder count.
		long dirSize = 0;
		int subDirNum = 0;
		int filesNum = 0;
		String[] fileInfo = new String[2];
		File dir;
		// If constructing the File throws, for example on a null path, both labels are returned
		// without values.
		try {
			dir = new File(folderPath);
		} catch (Exception e) {
			e.printStackTrace();
			fileInfo[0] = "Size :       ";
			fileInfo[1] = "Contains :   ";
			return fileInfo;
		}
		String[] children = dir.list();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				File file = new File(dir, children[i]);
				// Non-.dat files, such as crypto.vkey and .vinfo companions, are neither counted
				// nor sized.
				if (!file.isDirectory()) {
					if (children[i].endsWith(".dat")) {
						dirSize += file.length();
						filesNum++;
					}
				} else {
					// Only one level down is visited; deeper folders inside a subfolder are
					// neither counted nor sized.
					subDirNum++;
					String subFolderPath = folderPath + "/" + children[i];
					File fileDir = new File(subFolderPath);
					String[] subFiles = fileDir.list();
					if (subFiles != null && subFiles.length > 0) {
						for (int k = 0; k < subFiles.length; k++) {
							if (subFiles[k].endsWith(".dat")) {
								dirSize += (new File(fileDir, subFiles[k]))
										.length();
								filesNum++;
							}
						}
					}
				}
			}
		}
		// For example, three .dat files totalling 3000 bytes plus one subfolder give "Size :
		// 2.93KB" and "Contains :   3 Files, 1 Folders".
		String totalSize = getTotalSize(dirSize);
		if (subDirNum == 0)// only files
		{
			fileInfo[0] = "Size :       " + totalSize;
			fileInfo[1] = "Contains :   " + filesNum + " Files";
		} else // files and folders
		{
			fileInfo[0] = "Size :       " + totalSize;
			fileInfo[1] = "Contains :   " + filesNum + " Files" + ", "
					+ subDirNum + " Folders";
		}
		return fileInfo;
	}

	// 0 = size; 1 = number of entries in the folder; 2 = last modified date
	public static String[] getFolderData(String folderPath, String type) {
		// Unlike the one-argument overload, every entry counts, whether file or folder. Sizes
		// include every file directly inside and one level below. The type argument is not read.
		long dirSize = 0;
		int filesNum = 0;
		String[] fileInfo = new String[3];
		File dir = new File(folderPath);// create a File object for the parent
										// directory;
		String[] children = dir.list();// "children" will now contain the names
										// of all files contained by the folder
		if (children != null) {
			// filesNum is the raw entry count, so subfolders are included in it.
			filesNum = children.length;
			for (int i = 0; i < filesNum; i++) {
				File file = new File(dir, children[i]);
				// For a subfolder, the sizes of its direct children are added. Entries that are
				// themselves folders contribute what File.length reports for them.
				if (!file.isDirectory()) {
					dirSize += file.length();
				} else {
					String subFolderPath = folderPath + "/" + children[i];
					File fileDir = new File(subFolderPath);
					String[] subFiles = fileDir.list();
					if (subFiles != null && subFiles.length > 0) {
						for (int k = 0; k < subFiles.length; k++) {
							dirSize += (new File(fileDir, subFiles[k]))
									.length();
						}
					}
				}
			}
		}
		String totalSize = getTotalSize(dirSize);
		// Android's DateFormat treats "hh" as a 12-hour clock with no AM/PM marker. A missing
		// folder reports lastModified 0.
		Date date = new Date(dir.lastModified());
		String modificationDate = (String) DateFormat.format(
				"yyyy-MM-dd hh:mm:ss", date);
		fileInfo[0] = totalSize;
		fileInfo[1] = "" + filesNum;
		fileInfo[2] = modificationDate;
		return fileInfo;
	}

	/**
	 * Sizes below 128 bytes print as whole bytes. Larger sizes print in KB with two decimals up to
	 * 1024 KB, and in MB above that. For example, 500 → "0.49KB" and 2097152 → "2.00MB".
	 * String.format uses the default locale, so the decimal separator can be a comma.
	 */
	public static String getTotalSize(long dirSize) {
		String totalSize = "";
		// At 128 bytes and above, KB is used even below 1 KB, which is why 500 becomes "0.49KB".
		if (dirSize < 128) {
			totalSize = String.valueOf(dirSize);
			totalSize += "B";
		} else {
			float sizeCalc = dirSize / 1024f;
			if (sizeCalc < 1024) {
				totalSize = String.valueOf(String.format("%.2f", sizeCalc));
				totalSize += "KB";
			} else {
				sizeCalc = sizeCalc / 1024;
				totalSize = String.valueOf(String.format("%.2f", sizeCalc));
				totalSize += "MB";
			}
		}
		return totalSize;
	}

	/**
	 * Accepts ASCII letters, digits and inner underscores only. The name must be at least two
	 * characters and must start and end with a letter or digit. For example, "ab" and "a_b" pass,
	 * while "a", "_a" and "a b" fail.
	 */
	public static boolean validateName(String name) {
		boolean validName = false;
		if (name.matches("[A-Za-z0-9]+[A-Za-z0-9_]*[A-Za-z0-9]+")) {
			validName = true;
		}
		return validName;
	}

	/**
	 * Reads the .vinfo companion of the given path and returns the full decrypted original path.
	 * I/O and decryption errors propagate to the caller.
	 */
	public static String getOriginalFolder(String currentFolderPath, byte[] key)
			throws IOException, NoSuchAlgorithmException {
		// The part after the last dot is replaced with "vinfo". The path must contain a dot, or
		// substring throws.
		currentFolderPath = currentFolderPath.substring(0,
				currentFolderPath.lastIndexOf("."))
				+ ".vinfo";
		File f = new File(currentFolderPath);
		byte[] encData = new byte[(int) f.length()];
		byte[] decData = new byte[(int) f.length()];
		FileInputStream io = new FileInputStream(f);
		io.read(encData);
		io.close();
		decData = EncryptFile.decryptBytes(key, encData);
		String originalPath = new String(decData, "utf-8");
		return originalPath;
	}

	/**
	 * Returns only the last segment of the decrypted original path. It returns null if the .vinfo
	 * cannot be read or decrypted.
	 */
	public static String getFileOriginalName(String path, byte[] key) {
		String currentPath = path.substring(0, path.lastIndexOf("."))
				+ ".vinfo";
		File f = new File(currentPath);
		byte[] encData = new byte[(int) f.length()];
		byte[] decData = new byte[(int) f.length()];
		try {
			FileInputStream io = new FileInputStream(f);
			io.read(encData);
			io.close();
			decData = EncryptFile.decryptBytes(key, encData);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String originalPath = null;
		try {
			originalPath = new String(decData, "utf-8");
			// A path without "/" is returned as a whole.
			if (originalPath.lastIndexOf("/") > -1) {
				originalPath = originalPath.substring(originalPath
						.lastIndexOf("/") + 1);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return originalPath;
	}

	/**
	 * Same as getFileOriginalName, except that read or decrypt exceptions are only printed.
	 * decData then keeps the freshly allocated array of the file's length and is decoded instead
	 * of returning null. NO_NAME is returned only if UTF-8 is unsupported.
	 */
	public static String getOriginalFileName(String path, byte[] key) {
		String currentPath = path.substring(0, path.lastIndexOf("."))
				+ ".vinfo";
		File f = new File(currentPath);
		byte[] encData = new byte[(int) f.length()];
		byte[] decData = new byte[(int) f.length()];
		try {
			FileInputStream io = new FileInputStream(f);
			io.read(encData);
			io.close();
			decData = EncryptFile.decryptBytes(key, encData);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String originalPath = null;
		try {
			originalPath = new String(decData, "utf-8");
			if (originalPath.lastIndexOf("/") > -1) {
				originalPath = originalPath.substring(originalPath
						.lastIndexOf("/") + 1);
			}
		} catch (UnsupportedEncodingException e) {
			originalPath = NO_NAME;
			e.printStackTrace();
		}
		return originalPath;
	}

	// step 1
	public static String changingPassword(byte[] userPassword,
			String newPassword, String imei, String vaultPath)
			throws NoSuchAlgorithmException, IOException {
		// Re-encrypts every folder key under vaultPath/SuperVault with the new password; the lock
		// file is rewritten only if all of them succeed. On the first failure, the keys already
		// changed are returned to userPassword and "error" is returned, with the lock file
		// untouched.
		boolean result = true;
		String changingResult = "success";
		String svPath = vaultPath + APP_MAIN_FOLDER;
		// svPath uses the vaultPath parameter, but changeLockFile locates the lock file through
		// the static vaultPath field.
		result = getCryptoFiles(svPath, userPassword, newPassword);
		if (!result) {
			// reset changes to the crypto files
			resetEncryptCryptoFiles(userPassword, newPassword);
			changingResult = "error";
		} else {
			// The lock file is replaced last, so a failure earlier in the process leaves the old
			// password still valid.
			changeLockFile(imei, newPassword);
		}
		return changingResult;
	}

	// step 2
	private static boolean getCryptoFiles(String path, byte[] userPassword,
			String newPassword) throws NoSuchAlgorithmException, IOException {
		// Walks the tree depth first and skips any entry named "Thumbnail" at every level. A
		// folder holding crypto.vkey is re-encrypted and not descended into; any other directory
		// is searched recursively. The path must be a readable directory, because folders is
		// indexed without a null check.
		File f = new File(path);
		String[] folders = f.list();
		boolean result = true;
		for (int i = 0; i < folders.length; i++) {
			if (!folders[i].equals("Thumbnail")) {
				String cryptoPath = path + "/" + folders[i] + "/crypto.vkey";
				// Non-directory entries without a key file are passed over, leaving result
				// unchanged.
				if (new File(cryptoPath).exists()) {
					result = reEncryptCryptoFiles(cryptoPath, userPassword,
							newPassword);
				} else if (new File(path + "/" + folders[i]).isDirectory()) {
					result = getCryptoFiles(path + "/" + folders[i],
							userPassword, newPassword);
				}
				// The walk stops at the first failure, and the false result propagates up through
				// every recursive level.
				if (!result) {
					break;
				}
			}
		}
		return result;
	}

	// step 3
	private static boolean reEncryptCryptoFiles(String path,
			byte[] userPassword, String newPassword)
			throws NoSuchAlgorithmException, IOException {
		// The new key is "ok" followed by the new password, the same text that changeLockFile
		// stores in the lock file.
		String newPass = "ok" + newPassword;
		byte[] dec = EncryptFile.noThrowPBCDecrypt(userPassword, path);
		if (dec != null && dec.length != 0) {
			EncryptFile.encrypt(newPass, dec, path);
			// Each success is recorded in the static changedPass list, which
			// resetEncryptCryptoFiles later walks to undo the changes. A null or empty decryption
			// returns false without recording the path.
			changedPass.add(path);
			return true;
		} else {
			return false;
		}
	}

	// step 4
	private static void resetEncryptCryptoFiles(byte[] userPassword,
			String newPassword) throws NoSuchAlgorithmException, IOException {
		// Rolls back each path in changedPass by decrypting with the new "ok"-prefixed password
		// and re-encrypting with userPassword. Entries that no longer decrypt are skipped.
		byte[] dec;
		String newPass = "ok" + newPassword;
		for (int i = 0; i < changedPass.size(); i++) {
			dec = EncryptFile.noThrowPBCDecrypt(newPass.getBytes(), changedPass.get(i));
			if (dec != null) {
				EncryptFile.encrypt(userPassword, dec, changedPass.get(i));
			}
		}
	}

	// step 5
	private static void changeLockFile(String imei, String newPassword)
			throws NoSuchAlgorithmException, IOException {
		// Reads the current length before deleting, so the new file keeps the old scheme chosen by
		// even or odd length, matching the decryption rule in getVaultPassword.
		String lockFilePath = vaultPath + APP_MAIN_FOLDER + APP_LOCK_FILE;
		long l = new File(lockFilePath).length();
		new File(lockFilePath).delete();
		String passw = "ok" + newPassword;
		byte[] cleartext = passw.getBytes();
		// Even length selects the device-id key; odd length selects the IMEI constant with
		// ADD_CHAR.
		if (l % 2 == 0) {
			EncryptFile.encrypt(imei, cleartext, lockFilePath);
		} else {
			EncryptFile.encrypt(IMEI, cleartext, lockFilePath, ADD_CHAR);
		}
	}

	/**
	 * Returns a 192×144 dp thumbnail, falling back to the bundled video icon. For example, at
	 * density 2.0 that is 384×288 px.
	 */
	public static Bitmap getLargeVideoThumbnail(Resources res,
			ContentResolver cr, int id, String videoPath) {
		// applyDimension converts dp to pixels by multiplying by the display density; the cast
		// truncates.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				192, res.getDisplayMetrics());
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				144, res.getDisplayMetrics());
		Bitmap b;
		// Below API 5 no frame is extracted. Below API 8 the MediaStore row id is used, and from
		// API 8 the file path is passed to ThumbnailUtils. A null frame falls back to the icon.
		if (Build.VERSION.SDK_INT < API_LEVEL_5) {
			b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
		} else if (Build.VERSION.SDK_INT < API_LEVEL_8) {
			Bitmap bmThumb = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
					MediaStore.Video.Thumbnails.MINI_KIND, null);
			if (bmThumb != null) {
				b = Bitmap.createScaledBitmap(bmThumb, width, height, false);
			} else {
				b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
			}
		} else {
			Bitmap bmThumb = ThumbnailUtils.createVideoThumbnail(videoPath,
					MediaStore.Video.Thumbnails.MINI_KIND);
			if (bmThumb == null) {
				b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
			} else {
				b = Bitmap.createScaledBitmap(bmThumb, width, height, false);
			}
		}
		return b;
	}

	/**
	 * Builds a square grid thumbnail sized thumbnailsWidth × thumbnailsWidth.
	 * setThumbnailsDimension must run first, because a width of 0 makes the Bitmap scaling calls
	 * throw.
	 */
	public static Bitmap getLargeGridVideoThumbnail(Resources res,
			ContentResolver cr, int id, String videoPath) {
		// The center crop comes from scaleVideoThumbnail; the plain stretched scale is used only
		// if that returns null.
		int width = thumbnailsWidth;
		Bitmap b;
		if (Build.VERSION.SDK_INT < API_LEVEL_5) {
			b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
		} else if (Build.VERSION.SDK_INT < API_LEVEL_8) {
			Bitmap bmThumb = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
					MediaStore.Video.Thumbnails.MINI_KIND, null);
			if (bmThumb != null) {
				b = scaleVideoThumbnail(bmThumb, width);
				if (b == null) {
					b = Bitmap.createScaledBitmap(bmThumb, width, width, false);
				}
			} else {
				b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
			}
		} else {
			Bitmap bmThumb = ThumbnailUtils.createVideoThumbnail(videoPath,
					MediaStore.Video.Thumbnails.MINI_KIND);
			if (bmThumb == null) {
				b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
			} else {
				b = scaleVideoThumbnail(bmThumb, width);
				if (b == null) {
					b = Bitmap.createScaledBitmap(bmThumb, width, width, false);
				}
			}
		}
		return b;
	}

	/**
	 * The same flow as the grid version, but with a fixed square size of 95 dp converted to
	 * pixels.
	 */
	public static Bitmap getSmallVideoThumbnail(Resources res,
			ContentResolver cr, int id, String videoPath) {
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				95, res.getDisplayMetrics());
		Bitmap b;
		if (Build.VERSION.SDK_INT < API_LEVEL_5) {
			b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
		} else if (Build.VERSION.SDK_INT < API_LEVEL_8) {
			Bitmap bmThumb = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
					MediaStore.Video.Thumbnails.MINI_KIND, null);
			if (bmThumb != null) {
				b = scaleVideoThumbnail(bmThumb, size);
				if (b == null) {
					b = Bitmap.createScaledBitmap(bmThumb, size, size, false);
				}
			} else {
				b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
			}
		} else {
			Bitmap bmThumb = ThumbnailUtils.createVideoThumbnail(videoPath,
					MediaStore.Video.Thumbnails.MINI_KIND);
			if (bmThumb == null) {
				b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
			} else {
				b = scaleVideoThumbnail(bmThumb, size);
				if (b == null) {
					b = Bitmap.createScaledBitmap(bmThumb, size, size, false);
				}
			}
		}
		return b;
	}

	/**
	 * Caller-sized variant. The center-cropped result is always width × width; height is used only
	 * in the stretched fallback.
	 */
	public static Bitmap getVideoThumbnail(Resources res, ContentResolver cr,
			int id, String videoPath, int width, int height) {
		Bitmap b;
		if (Build.VERSION.SDK_INT < API_LEVEL_5) {
			b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
		} else if (Build.VERSION.SDK_INT < API_LEVEL_8) {
			Bitmap bmThumb = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
					MediaStore.Video.Thumbnails.MINI_KIND, null);
			if (bmThumb != null) {
				b = scaleVideoThumbnail(bmThumb, width);
				if (b == null) {
					b = Bitmap
							.createScaledBitmap(bmThumb, width, height, false);
				}
			} else {
				b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
			}
		} else {
			Bitmap bmThumb = ThumbnailUtils.createVideoThumbnail(videoPath,
					MediaStore.Video.Thumbnails.MINI_KIND);
			if (bmThumb == null) {
				b = BitmapFactory.decodeResource(res, R.drawable.icon_video_home);
			} else {
				b = scaleVideoThumbnail(bmThumb, width);
				if (b == null) {
					b = Bitmap
							.createScaledBitmap(bmThumb, width, height, false);
				}
			}
		}
		return b;
	}

	/**
	 * Crops the center square of the frame, using the shorter side, then scales it to width ×
	 * width with filtering. For example, a 320×240 frame is cropped at x = 40 to 240×240.
	 */
	private static Bitmap scaleVideoThumbnail(Bitmap thumbnail, int width) {
		int thWidth = thumbnail.getWidth();
		int thHeight = thumbnail.getHeight();
		Bitmap bit = null;
		Bitmap b;
		// A square frame takes the else branch with y = 0, which crops the whole image.
		if (thWidth > thHeight) {
			int x = (thWidth - thHeight) / 2;
			b = Bitmap.createBitmap(thumbnail, x, 0, thHeight, thHeight);
			if (b != null) {
				bit = Bitmap.createScaledBitmap(b, width, width, true);
			}
		} else {
			int y = (thHeight - thWidth) / 2;
			b = Bitmap.createBitmap(thumbnail, 0, y, thWidth, thWidth);
			if (b != null) {
				bit = Bitmap.createScaledBitmap(b, width, width, true);
			}
		}
		return bit;
	}

	/**
	 * Counts directory entries whose names end in ".dat". A missing folder gives 0.
	 */
	public static int getItemChNr(String item) {
		int nr = 0;
		File f = new File(item);
		String[] fs = f.list();
		if (fs != null) {
			for (int i = 0; i < fs.length; i++) {
				if (fs[i].endsWith(".dat")) {
					nr++;
				}
			}
		}
		return nr;
	}

	/**
	 * Returns the entry count minus 2 when any entry ends in ".lst", and minus 1 otherwise. For
	 * example, five entries including one .lst give 3. An empty or missing folder gives 0.
	 */
	public static int getContactsItemChNr(String item) {
		int nr = 0;
		int scale = 0;
		File f = new File(item);
		String[] fs = f.list();
		if (fs != null) {
			for (int i = 0; i < fs.length; i++) {
				// The first .lst match settles the answer and ends the loop; until then every
				// entry reapplies the minus-one count.
				if (fs[i].endsWith(".lst")) {
					scale = 2;
					nr = fs.length - scale;
					break;
				} else {
					scale = 1;
					nr = fs.length - scale;
				}
			}
		}
		return nr;
	}

	/**
	 * This method returns imei number in double
	 * 
	 * @param imei
	 *            - device imei
	 * @return
	 */
	public static double getDoubleImei(String imei) {
		// Starts from 1.0 and appends each digit in base 10, so "123" gives 1123.0. Characters
		// with codes 0–9 are appended as their raw value, and all other characters are ignored.
		double res = 1.0;
		char[] str = imei.toCharArray();
		for (int i = 0; i < str.length; i++) {
			Character c = str[i];
			int nr = (int) c;
			// Codes 48–57 are '0'–'9', so subtracting 48 gives the digit.
			if (nr >= 48 && nr <= 57) {
				nr -= 48;
				res = res * 10 + nr;
			} else if (nr >= 0 && nr <= 9) {
				res = res * 10 + nr;
			}
		}
		return res;
	}

	/**
	 * Reports "xLarge" only above API 8 when the screen-size bits equal 4, the
	 * SCREENLAYOUT_SIZE_XLARGE value; in all other cases it reports "notXLarge".
	 */
	public static String getScreenType(Context ctx) {
		String scrType;
		if (Build.VERSION.SDK_INT > API_LEVEL_8) {
			if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4) {
				scrType = "xLarge";
			} else {
				scrType = "notXLarge";
			}
		} else {
			scrType = "notXLarge";
		}
		return scrType;
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED; a read-only mount counts as false.
	 */
	public static boolean getSDCardState() {
		boolean state = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			state = true;
		}
		return state;
	}

	/**
	 * Wraps a checked exception so callers can write "throw Utils.catchEx(e)". The message is the
	 * class and message, the cause is the original's cause rather than the original, and the stack
	 * trace is copied. The overloads below repeat this for each exception type.
	 */
	public static RuntimeException catchEx(NoSuchAlgorithmException e) {
		RuntimeException temp = new RuntimeException(e.getClass() + " "
				+ e.getMessage(), e.getCause());
		temp.setStackTrace(e.getStackTrace());
		return temp;
	}

	public static RuntimeException catchEx(NoSuchPaddingException e) {
		RuntimeException temp = new RuntimeException(e.getClass() + " "
				+ e.getMessage(), e.getCause());
		temp.setStackTrace(e.getStackTrace());
		return temp;
	}

	public static RuntimeException catchEx(InvalidKeyException e) {
		RuntimeException temp = new RuntimeException(e.getClass() + " "
				+ e.getMessage(), e.getCause());
		temp.setStackTrace(e.getStackTrace());
		return temp;
	}

	public static RuntimeException catchEx(IllegalBlockSizeException e) {
		RuntimeException temp = new RuntimeException(e.getClass() + " "
				+ e.getMessage(), e.getCause());
		temp.setStackTrace(e.getStackTrace());
		return temp;
	}

	public static RuntimeException catchEx(BadPaddingException e) {
		RuntimeException temp = new RuntimeException(e.getClass() + " "
				+ e.getMessage(), e.getCause());
		temp.setStackTrace(e.getStackTrace());
		return temp;
	}

	public static RuntimeException catchEx(IOException e) {
		RuntimeException temp = new RuntimeException(e.getClass() + " "
				+ e.getMessage(), e.getCause());
		temp.setStackTrace(e.getStackTrace());
		return temp;
	}

	public static RuntimeException catchEx(InvalidAlgorithmParameterException e) {
		RuntimeException temp = new RuntimeException(e.getClass() + " "
				+ e.getMessage(), e.getCause());
		temp.setStackTrace(e.getStackTrace());
		return temp;
	}

	public static RuntimeException catchEx(NoSuchProviderException e) {
		RuntimeException temp = new RuntimeException(e.getClass() + " "
				+ e.getMessage(), e.getCause());
		temp.setStackTrace(e.getStackTrace());
		return temp;
	}

	public static RuntimeException catchEx(RuntimeException e) {
		RuntimeException temp = new RuntimeException(e.getClass() + " "
				+ e.getMessage(), e.getCause());
		temp.setStackTrace(e.getStackTrace());
		return temp;
	}

	/**
	 * Make a partial data parsing of a contact xml root node
	 * 
	 * @param data
	 *            - xml root node contact content
	 * @return - partial contact data: id, name, photo, primary phone number
	 *         and its type
	 */
	public static String[] partialParseContactData(String data) {
		// Slots hold id, name, photo, phone number and phone type in that order; components that
		// are absent stay null.
		String[] parsedData = new String[5];
		String dataToParse = data;
		// ID, NAME and PHOTO each add 1 and PHONE adds 2. The loop can therefore stop early once
		// all four component kinds have been seen, with count reaching 5.
		int count = 0;
		String[] dataArr = dataToParse.split("<" + COMPONENT_TAG + ">");
		for (int i = 0; i < dataArr.length; i++) {
			if (dataArr[i].startsWith(ID)) {
				parsedData[0] = dataArr[i].substring(dataArr[i]
						.lastIndexOf(">") + 1);
				count++;
				if (count == 5) {
					break;
				}
			} else if (dataArr[i].startsWith(NAME)) {
				parsedData[1] = dataArr[i].substring(dataArr[i]
						.lastIndexOf(">") + 1);
				count++;
				if (count == 5) {
					break;
				}
			} else if (dataArr[i].startsWith(PHOTO)) {
				parsedData[2] = dataArr[i].substring(dataArr[i]
						.lastIndexOf(">") + 1);
				count++;
				if (count == 5) {
					break;
				}
			} else if (dataArr[i].startsWith(PHONE)) {
				String[] phoneInfo = getPrimaryPhoneNumber(dataArr[i]);
				parsedData[3] = phoneInfo[0];
				parsedData[4] = phoneInfo[1];
				// Phone fills two slots at once, which is why it adds 2.
				count = count + 2;
				if (count == 5) {
					break;
				}
			}
		}
		return parsedData;
	}

	/**
	 * Splits the phone component after its first '>' on the key tag. Each piece is read as text
	 * before its first '<' (the type) and text after its first '>' (the number). A piece starting
	 * with "P" is the primary number; its "P" is stripped from the type, and the search stops
	 * there.
	 */
	private static String[] getPrimaryPhoneNumber(String data) {
		String number = null;
		String type = "";
		String dataToP = data;
		String[] splitData = dataToP.substring(dataToP.indexOf(">") + 1).split(
				"<" + KEY_TAG + ">");
		for (int i = 0; i < splitData.length; i++) {
			// The first piece is kept as a fallback, so a list with no "P" entry returns its first
			// number. For example, pieces "2<…>555" and "P1<…>777" give number "777" with type
			// "1".
			if (number == null) {
				type = splitData[i].substring(0, splitData[i].indexOf("<"));
				number = splitData[i].substring(splitData[i].indexOf(">") + 1);
			}
			if (splitData[i].startsWith("P")) {
				type = splitData[i].substring(1, splitData[i].indexOf("<"));
				number = splitData[i].substring(splitData[i].indexOf(">") + 1);
				break;
			}
		}
		return new String[] { number, type };
	}

	/**
	 * Get contact information from contact xml representation
	 * 
	 * @param contactInfo
	 *            - contact xml representation
	 * @return
	 */
	public static ContactInformation parseContactInfo(String contactInfo) {
		// Each component after the component tag is routed by its leading name constant. Single
		// values are taken after the last '>', and multi-valued components go through the helpers
		// below. Components with unknown names are ignored.
		ContactInformation contact = new ContactInformation();
		// The text before the first component tag becomes info[0] and is matched like any other
		// piece.
		String[] info = contactInfo.split("<" + COMPONENT_TAG + ">");
		for (int i = 0; i < info.length; i++) {
			if (info[i].startsWith(ID)) {
				contact.setContactId(info[i].substring(info[i].lastIndexOf(">") + 1));
			} else if (info[i].startsWith(NAME)) {
				contact.setContactName(info[i].substring(info[i].lastIndexOf(">") + 1));
			} else if (info[i].startsWith(PHOTO)) {
				contact.setContactPhoto(info[i].substring(info[i].lastIndexOf(">") + 1));
			} else if (info[i].startsWith(NOTE)) {
				contact.setContactNote(info[i].substring(info[i].lastIndexOf(">") + 1));
			} else if (info[i].startsWith(PHONE)) {
				HashMap<String, ContactPhoneObject> p = getPhoneObjects(info[i]);
				contact.addContactPhoneList(p);
			} else if (info[i].startsWith(EMAIL)) {
				HashMap<String, String> e = getHashValues(info[i]);
				contact.addContactEmailList(e);
			} else if (info[i].startsWith(IM)) {
				// add data pair information in an array of String with size = 2
				// (first imName, second imProtocol)
				String[] im = getDataPair(info[i]);
				contact.setContactIM(im[0], im[1]);
			} else if (info[i].startsWith(ORGANIZATION)) {
				// add data pair information in an array of String with size = 2
				// (first company, second jobTitle)
				String[] o = getDataPair(info[i]);
				contact.setContactOrganization(o[0], o[1]);
			} else if (info[i].startsWith(GROUP)) {
				String[] gr = getGroup(info[i]);
				for (int j = 0; j < gr.length; j++) {
					contact.addContactGroup(gr[j]);
				}
			} else if (info[i].startsWith(EVENT)) {
				HashMap<String, String> ev = getHashValues(info[i]);
				contact.addContactsEventsList(ev);
			} else if (info[i].startsWith(POSTAL_ADDRESS)) {
				ArrayList<PostalAddress> pa = getPostalAddress(info[i]);
				for (PostalAddress address : pa) {
					contact.addContactPostalAddress(address.getStreet(),
							address.getCity(), address.getState(),
							address.getPostalCode(), address.getType());
				}
			}
		}
		return contact;
	}

	/**
	 * Builds a map from key-tag pieces: the text before the first '<' is the key, with one leading
	 * "P" removed, and the text after the first '>' is the value. Duplicate keys keep the last
	 * value.
	 */
	private static HashMap<String, String> getHashValues(String data) {
		HashMap<String, String> info = new HashMap<String, String>();
		String[] splitData = data.substring(data.indexOf(">") + 1).split(
				"<" + KEY_TAG + ">");
		for (String nr : splitData) {
			// Each piece must contain '<', or substring throws.
			String key = nr.substring(0, nr.indexOf("<"));
			if (key.startsWith("P")) {
				key = key.substring(1);
			}
			String value = nr.substring(nr.indexOf(">") + 1);
			info.put(key, value);
		}
		return info;
	}

	/**
	 * Phone entries are keyed "0", "1", … in input order, so duplicate types do not overwrite one
	 * another as they would in getHashValues.
	 */
	private static HashMap<String, ContactPhoneObject> getPhoneObjects(String data) {
		int key = 0;
		HashMap<String, ContactPhoneObject> info = new HashMap<String, ContactPhoneObject>();
		String[] splitData = data.substring(data.indexOf(">") + 1).split(
				"<" + KEY_TAG + ">");
		for (String nr : splitData) {
			// The primary phone keeps its "P": insertContact restores it as the primary number.
			String type = nr.substring(0, nr.indexOf("<"));
			String value = nr.substring(nr.indexOf(">") + 1);
			info.put("" + key, new ContactPhoneObject(type, value));
			key++;
		}
		return info;
	}

	/**
	 * Returns the text between the first '>' and the next '<', and everything after the second
	 * '>'. For example, "x>Acme<y>Chief" gives "Acme" and "Chief".
	 */
	private static String[] getDataPair(String data) {
		String[] info = new String[2];
		String s = data.substring(data.indexOf(">") + 1);
		info[0] = s.substring(0, s.indexOf("<"));
		info[1] = s.substring(s.indexOf(">") + 1);
		return info;
	}

	/**
	 * The group values are the pieces left after splitting on the value tag.
	 */
	private static String[] getGroup(String data) {
		String[] groups = data.substring(data.indexOf(">") + 1).split(
				"<" + VALUE_TAG + ">");
		return groups;
	}

	/**
	 * Each key-tag piece is read as five fields in fixed order: type, street, city, state and zip,
	 * each separated by a '<…>' marker. zip takes the rest of the piece.
	 */
	private static ArrayList<PostalAddress> getPostalAddress(String data) {
		ArrayList<PostalAddress> pa = new ArrayList<PostalAddress>();
		// create the address parts
		String[] address = data.substring(data.indexOf(">") + 1).split("<" + KEY_TAG + ">");
		// A piece with fewer markers than expected makes substring throw.
		for (String adr : address) {
			boolean duplicate = false;
			String type = adr.substring(0, adr.indexOf("<"));
			adr = adr.substring(adr.indexOf(">") + 1);
			String street = adr.substring(0, adr.indexOf("<"));
			adr = adr.substring(adr.indexOf(">") + 1);
			String city = adr.substring(0, adr.indexOf("<"));
			adr = adr.substring(adr.indexOf(">") + 1);
			String state = adr.substring(0, adr.indexOf("<"));
			adr = adr.substring(adr.indexOf(">") + 1);
			String zip = adr;
			// check if an address with the same type is already set
			// if a duplicate is found, the new address is skipped and the
			// first one with that type is kept
			for (PostalAddress pAddress : pa) {
				if (pAddress.getType().equals(type)) {
					duplicate = true;
					break;
				}
			}
			if (!duplicate) {
				pa.add(new PostalAddress(street, city, state, zip, type));
			}
		}
		return pa;
	}

	/**
	 * Builds one batch that inserts a raw contact with no account and its data rows, then applies
	 * it. Each row points back to operation index 0. It returns true only when the provider
	 * returns a URI for the raw contact. Remote and batch exceptions are printed and give false.
	 */
	public static boolean insertContact(ContactInformation contact,
			ContentResolver cr) {
		String name = contact.getContactName();
		String firstName = "";
		String lastName = "";
		boolean noName = false;
		// The literal "unnamed", in any case, leaves both name parts empty; the display name is
		// still written as given.
		if (name.equalsIgnoreCase("unnamed")) {
			noName = true;
		}
		if (!noName) {
			// "Smith, John" gives first "John" and last "Smith", taking the text after ", " and
			// before ",". "John Smith" splits at the first space. A name without spaces becomes
			// the last name only.
			if (name.contains(" ")) {
				if (name.contains(",")) {
					firstName = name.substring(name.indexOf(",") + 2);
				} else {
					firstName = name.substring(0, name.indexOf(" "));
				}
				if (!name.contains(",")) {
					lastName = name.substring(name.indexOf(" ") + 1);
				} else {
					lastName = name.substring(0, name.indexOf(","));
				}
			} else {
				lastName = name;
			}
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Index 0, captured before the first add, is what every withValueBackReference uses to
		// receive the new raw contact id.
		int rawContactInsertIndex = ops.size();
		ops.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						name)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
						lastName)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						firstName).build());
		// add the contact phone numbers
		for (Map.Entry<String, ContactPhoneObject> nr : contact
				.getContactPhone().entrySet()) {
			// The type string must be numeric apart from the "P" marker, or parseInt throws.
			// Numbers marked "P" also get IS_PRIMARY set to 1.
			if (nr.getValue().getPhoneType().contains("P")) {
				int type = Integer.parseInt(nr.getValue().getPhoneType()
						.substring(1));
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								Phone.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER,
								nr.getValue().getPhoneNumber())
						.withValue(Phone.TYPE, type)
						.withValue(Data.IS_PRIMARY, 1).build());
			} else {
				int type = Integer.parseInt(nr.getValue().getPhoneType());
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								Phone.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER,
								nr.getValue().getPhoneNumber())
						.withValue(Phone.TYPE, type).build());
			}
		}
		// add the contact emails
		for (Map.Entry<String, String> email : contact.getContactEmail()
				.entrySet()) {
			// Emails whose key starts with "0" are inserted plain, and every other key is marked
			// IS_PRIMARY.
			if (email.getKey().startsWith("0")) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								Email.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(Email.DATA1, email.getValue()).build());
			} else {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								Email.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(Email.DATA1, email.getValue())
						.withValue(Data.IS_PRIMARY, 1).build());
			}
		}
		// add the postal address
		for (PostalAddress pa : contact.getContactPostalAddress()) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							StructuredPostal.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(StructuredPostal.TYPE, Integer.parseInt(pa.getType()))
					.withValue(
							StructuredPostal.STREET,
							pa.getStreet().equals(VALUE_NOT_SET) ? null : pa.getStreet())
					.withValue(
							StructuredPostal.CITY, pa.getCity().equals(VALUE_NOT_SET) ? null
									: pa.getCity())
					.withValue(
							StructuredPostal.REGION,
							pa.getState().equals(VALUE_NOT_SET) ? null : pa.getState())
					.withValue(
							StructuredPostal.POSTCODE,
							pa.getPostalCode().equals(VALUE_NOT_SET) ? null
									: pa.getPostalCode()).build());
		}
		// add the organization information
		String company = contact.getContactOrganizationCompany();
		String job = contact.getContactOrganizationJobTitle();
		// The organization row is written only when both fields are present and neither is the
		// text "null". VALUE_NOT_SET parts become null columns.
		if (company != null && job != null && !company.equals("null")
				&& !job.equals("null")) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							Organization.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(
							Organization.COMPANY,
							company.equals(VALUE_NOT_SET) ? null : company)
					.withValue(
							Organization.TITLE,
							job.equals(VALUE_NOT_SET) ? null : job).build());
		}
		// add the contact note
		String note = contact.getContactNote();
		// Notes and IM entries are skipped when absent or stored as the text "null".
		if (note != null && !note.equals("null")) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE,
							contact.getContactNote()).build());
		}
		// add the IM information
		String dataIm = contact.getContactIMName();
		if (dataIm != null && !dataIm.equals("null")) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
							contact.getContactIMProtocol())
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,
							contact.getContactIMName()).build());
		}
		// add the contact events information
		for (Map.Entry<String, String> event : contact.getContactEvents()
				.entrySet()) {
			// The event type is the key's first space-separated token, and the value is stored as
			// the start date.
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
							event.getValue())
					.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
							event.getKey().split(" ")[0]).build());
		}
		Uri newContactUri = null;
		try {
			ContentProviderResult[] res = cr.applyBatch(
					ContactsContract.AUTHORITY, ops);
			// Only the first result, the raw contact insert, decides success.
			if (res != null && res[0] != null) {
				newContactUri = res[0].uri;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			newContactUri = null;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			newContactUri = null;
		}
		return (newContactUri != null);
	}

	/**
	 * Converts width dp to pixels with rounding, fits as many such columns as possible into
	 * screenWidth, and spreads the width evenly among them. For example, a 720 px screen, 100 dp
	 * and density 2 give 200 px, 3 columns and 240 px each. A screen narrower than one column
	 * makes cellNumber 0, and the division throws.
	 */
	public static int getDimensionInPixels(int screenWidth, int width,
			Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		int preferableDim = (int) (width * scale + 0.5f);// how much need a
															// column
		int cellNumber = screenWidth / preferableDim;
		// Integer division drops any remainder, so columns × columnWidth can be slightly less than
		// screenWidth.
		int columnWidth = screenWidth / cellNumber;
		return columnWidth;
	}

	// set preferred thumbnails dimension
	public static void setThumbnailsDimension(int width, Context context,
			int type) {
		// px is one dp in pixels, used as the gap between adjacent cells.
		Resources r = context.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				r.getDisplayMetrics());
		float preferableWidth;
		// Extra-large screens use one preferred width for every type; other screens pick the
		// folder or file width by type.
		if (!getScreenType(context).equals("xLarge")) {
			// type is TYPE_FOLDER or TYPE_FILE
			if (type == TYPE_FOLDER) {
				preferableWidth = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, NORMAL_SCREEN_THUMB_WIDTH_FOLDER,
						r.getDisplayMetrics());
			} else {
				preferableWidth = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, NORMAL_SCREEN_THUMB_WIDTH_FILE,
						r.getDisplayMetrics());
			}
		} else {
			preferableWidth = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, XLARGE_SCREEN_THUMB_WIDTH, r.getDisplayMetrics());
		}
		// For example, 720 px on a normal screen at density 2 with TYPE_FILE: 94 dp is 188 px,
		// giving 3 cells. Two 2 px gaps leave 716 px, so thumbnailsWidth is 238.
		int cellNumber = (int) (width / preferableWidth);
		float space = (cellNumber - 1) * px;
		// The result is stored in shared static fields read by the grid scalers. The height is set
		// equal to the width, making square cells. If width is less than the preferred width,
		// cellNumber is 0 and the division throws.
		thumbnailsWidth = (int) (width - space) / cellNumber;
		thumbnailsHeight = thumbnailsWidth;
	}

	/**
	 * Center-crops a landscape bitmap to a square of side height and scales it to the thumbnail
	 * size. The width must be at least the height, or x is negative and createBitmap throws.
	 */
	public static Bitmap scaleBitmapWidth(Bitmap bitmap) {
		Bitmap bit = null;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int x = (width - height) / 2;
		Bitmap b = Bitmap.createBitmap(bitmap, x, 0, height, height);
		if (b != null) {
			bit = Bitmap.createScaledBitmap(b, thumbnailsWidth,
					thumbnailsHeight, true);
		}
		return bit;
	}

	/**
	 * Portrait counterpart: crops the centered width × width square vertically. The height must be
	 * at least the width.
	 */
	public static Bitmap scaleBitmapHeight(Bitmap bitmap) {
		Bitmap bit = null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int y = (height - width) / 2;
		Bitmap b = Bitmap.createBitmap(bitmap, 0, y, width, width);
		if (b != null) {
			bit = Bitmap
					.createScaledBitmap(b, thumbnailsWidth, thumbnailsHeight, true);
		}
		return bit;
	}
	
	/**
	 * An inner, non-static class, so an enclosing Utils instance is needed to create it. Both
	 * arguments must be Strings, which are compared after lower-casing in the default locale.
	 */
	public class SortIgnoreCase implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			String s1 = (String) o1;
			String s2 = (String) o2;
			return s1.toLowerCase().compareTo(s2.toLowerCase());
		}
	}

	/**
	 * Accepts an optional leading "+", at least one digit, then digits and hyphens, after
	 * trimming. For example, "+40-123" passes, while "-12" and "12 34" fail.
	 */
	public static boolean validPhoneNumber(String number) {
		boolean validName = false;
		if (number.trim().matches("^(\\+?[0-9]+[\\-0-9]*)$")) {
			validName = true;
		}
		return validName;
	}

	/**
	 * Takes the last path segment, splits off the extension at its last dot, and returns the hash
	 * code of the base name followed by the extension. For example, "dir/photo.jpg" becomes
	 * "photo".hashCode() + ".jpg".
	 */
	public static String getFileName(String file) {
		String name = "";
		String ext = "";
		// A path ending in "/" leaves name empty, so the hash of the empty string is used.
		if (file.contains("/")) {
			int pos = file.lastIndexOf("/");
			if (pos + 1 < file.length()) {
				name = file.substring(pos + 1);
			}

		} else {
			name = file;
		}
		// A leading dot, as in ".nomedia", has pos 0, so the whole name is hashed with no
		// extension.
		if (name.contains(".")) {
			int pos = name.lastIndexOf(".");
			if (pos > 0) {
				ext = name.substring(pos);
				name = name.substring(0, pos);
			}
		}
		if (ext.equals("")) {
			name = name.hashCode() + "";
		} else {
			name = name.hashCode() + ext;
		}

		return name;
	}

	/**
	 * Formats the current local time as month-day and 24-hour time with milliseconds, with no
	 * year.
	 */
	public static String getCurrentTimeLockService() {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		Calendar c = Calendar.getInstance();
		return format.format(c.getTime());
	}

	/**
	 * Formats the current local time with a caller-supplied SimpleDateFormat pattern; an invalid
	 * pattern throws.
	 */
	public static String getCurrentTime(String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		Calendar c = Calendar.getInstance();
		return dateFormat.format(c.getTime());
	}

	// current date as yyyy-MM-dd;H:mm:ss
	public static String getMessagesCurrentDate() {
		// Builds the current time as year-month-day;hour:minute:second. Month, day, minute and
		// second are padded to two digits, but the hour is not; hour 7 stays "7".
		String date = "";
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		date += calendar.get(Calendar.YEAR) + "-";
		// Calendar months start at 0, so month < 9 covers months 1–9, which need a leading zero.
		// For example, index 2 becomes "03".
		date += (month < 9 ? "0" + (month + 1) : "" + (month + 1)) + "-";
		date += day < 10 ? "0" + day : "" + day;
		date += ";";
		date += hour + ":";
		date += (minute < 10 ? "0" + minute : "" + minute) + ":";
		date += seconds < 10 ? "0" + seconds : "" + seconds;
		return date;
	}

	/**
	 * Removes path from the folder's entry in the shared image map, and drops the whole folder
	 * entry once its remaining size reaches 0.
	 */
	public static void removeImageFromList(String key, String path) {
		if (imagesFoldSDCardInfo != null && imagesFoldSDCardInfo.get(key) != null) {
			int size = imagesFoldSDCardInfo.get(key).removeFile(path);
			if (size == 0) {
				imagesFoldSDCardInfo.remove(key);
			}
		}
	}

	/**
	 * Video counterpart of removeImageFromList, acting on videosFoldSDCardInfo.
	 */
	public static void removeVideoFromList(String key, String path) {
		if (videosFoldSDCardInfo != null && videosFoldSDCardInfo.get(key) != null) {
			int size = videosFoldSDCardInfo.get(key).removeFile(path);
			if (size == 0) {
				videosFoldSDCardInfo.remove(key);
			}
		}
	}

	/**
	 * Returns the image id recorded for path in the folder's entry, or -1 when the key, the path
	 * or the entry is missing. Unlike the removal helpers, the map itself is not null-checked.
	 */
	public static int getImageFolderListImgId(String key, String path) {
		if (path != null && key != null && imagesFoldSDCardInfo.get(key) != null) {
			return imagesFoldSDCardInfo.get(key).getImgId(path);
		}
		return -1;
	}

	// Others
	public static ArrayList<String> changedPass = new ArrayList<String>();
	public static ArrayList<NoteDetails> noteSearchList;
	public static ArrayList<String> lockAppsPackages = new ArrayList<String>();
	public static boolean protectedAppsLoaded = false;
	public static boolean protectedAppsListEmpty;
	public static byte[] protectedAppsEncKey;
	public static String protectedAppsFolderPath;
	public static boolean deletedMessagesFromArchive;
	public static int deletedMessagesFromArchiveNumber;
	public static String md5UserPass;
	public static int steps_number;
	/**
	 * Shared folder-to-contents maps that removeImageFromList, removeVideoFromList and
	 * getImageFolderListImgId update and read.
	 */
	public static HashMap<String, HideFileMediaFolder> imagesFoldSDCardInfo = new HashMap<String, HideFileMediaFolder>();
    public static HashMap<String, HideFileMediaFolder> videosFoldSDCardInfo = new HashMap<String, HideFileMediaFolder>();
    public static boolean imagesSDCardInfoLoaded;
    public static boolean videosSDCardInfoLoaded;
    
    // Old list used to handle image and video list when crypting or decrypting
 	public static HashMap<String, String> imagesSDCardInfo = new HashMap<String, String>();
 	public static HashMap<String, String> videosSDCardInfo = new HashMap<String, String>();

	/**
	 * Set by setThumbnailsDimension and read by the grid thumbnail and bitmap scalers; it stays 0
	 * until that call.
	 */
	public static int thumbnailsWidth = 0;
	public static int thumbnailsHeight = 0;
	public static String messageFolderContactName = null;
	public static String messageFolderContactNumber;
	public static String videoUnvaultFolderPath = null;
	public static String imageUnvaultFolderPath = null;
	/**
	 * Root of the vault. getVaultPassword fills it from the database when empty, and every
	 * key-file path in this class starts from it.
	 */
	public static String vaultPath;
	public static int count = 0;
	public static String oldUserEmail;
	public static String oldEmailHash;
	public static String userEmail;
	public static String emailHash;
	public static String reEncryptState;
	public static String passState;
	public static String userPass;
	public static String passHint;
	public static int image_view_counter = 0;
	public static int image_view_standard;

	/**
	 * Passed with IMEI to the lock-file encrypt and decrypt calls when the lock file's length is
	 * odd.
	 */
	private static final String ADD_CHAR = "s";
	private static final int API_LEVEL_5 = 5;
	private static final int API_LEVEL_8 = 8;
	private static final String APPS_FOLDER_PATH = "/SuperVault/Apps/";
	private static final String APP_CRYPTO_FILE = "/crypto.vkey";
	private static final String APP_LOCK_FILE = "/lock.vsec";
	private static final String APP_MAIN_FOLDER = "/SuperVault";
	/**
	 * Separators in the contact text format. Components are split on COMPONENT_TAG, key/value
	 * lists on KEY_TAG and group lists on VALUE_TAG.
	 */
	private static final String COMPONENT_TAG = "tag_component";
	private static final String KEY_TAG = "tag_key";
	private static final String VALUE_TAG = "tag_value";
	private static final String CONTACTS_FOLDER_PATH = "/SuperVault/Contacts/";
	/**
	 * Status strings returned by the key-file generators. SAFE means the key read back matched,
	 * NOT_SAFE means a mismatch or cryptographic error, NO_FILE means an I/O error, and FILE_EXIST
	 * means the folder was already present.
	 */
	private static final String FILE_EXIST = "com.bridarel.supervault.file_exist";
	/**
	 * Leading names that mark each contact component. Parsing matches them with startsWith.
	 */
	private static final String ID = "id_contact_tag_sv";
	private static final String NAME = "name_contact_tag_sv";
	private static final String NOTE = "note_contact_tag_sv";
	private static final String PHOTO = "photo_contact_tag_sv";
	private static final String PHONE = "phone_contact_tag_sv";
	private static final String EMAIL = "email_contact_tag_sv";
	private static final String IM = "im_contact_tag_sv";
	private static final String GROUP = "group_contact_tag_sv";
	private static final String ORGANIZATION = "organization_contact_tag_sv";
	private static final String POSTAL_ADDRESS = "postal address_contact_tag_sv";
	private static final String EVENT = "event_contact_tag_sv";
	private static final String IMAGE_FOLDERS_PATH = "/SuperVault/Image/";
	private static final String IMAGE_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Image/";
	/**
	 * Key used for the odd-length lock file scheme in getVaultPassword and changeLockFile.
	 */
	static final String IMEI = "IMEI_PLACEHOLDER";
	public static final String RELOAD_IMAGES = "images_sdcard_info_reload";
	public static final String RELOAD_VIDEOS = "videos_sdcard_info_reload";
	private static final String NO_FILE = "com.bridarel.supervault.no_file";
	private static final String NOT_SAFE = "com.bridarel.supervault.not_safe";
	private static final String SAFE = "com.bridarel.supervault.safe";
	private static final String NO_NAME = "com.bridarel.supervault.noname";
	private static final float NORMAL_SCREEN_THUMB_WIDTH_FILE = 94;
	private static final float NORMAL_SCREEN_THUMB_WIDTH_FOLDER = 130;
	private static final String NOTES_FOLDER_PATH = "/SuperVault/Notes/";
	/**
	 * Number of leading bytes read from a media file and re-encrypted when an item moves between
	 * folders.
	 */
	private static final int STRING_SIZE_DECRYPT = 1216;
	/**
	 * Offset at which restoreFile writes its aux bytes.
	 */
	private static final int STRING_SIZE_ENCRYPT = 1200;
	public static final int TYPE_FILE = 1;
    public static final int TYPE_FOLDER = 0;
	/**
	 * Marker for an unset contact field; insertContact writes it as a null column.
	 */
	private static final String VALUE_NOT_SET = "com.contact.value.not.set";
	private static final String VIDEO_FOLDERS_PATH = "/SuperVault/Video/";
	private static final String VIDEO_THUMBNAIL_FOLDERS_PATH = "/SuperVault/Thumbnail/Video/";
	private static final float XLARGE_SCREEN_THUMB_WIDTH = 192;

	/**
	 * Upper bound on count in the key-file generators, capping the number of write-and-verify
	 * retries.
	 */
	private static final int VERIFICATION_LOOPS_NUMBER = 20;
	/**
	 * Opened only to read the vault path in getVaultPassword, and closed straight after.
	 */
	private static DatabaseHelper mDbh;
}
