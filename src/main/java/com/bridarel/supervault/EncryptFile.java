/*
 * Encrypts and decrypts byte arrays and files with AES in CBC mode with PKCS7 padding from the
 * Bouncy Castle "BC" provider. Every public entry point first turns the password into a key
 * through getRawKey. It then runs one of the private cipher helpers and, for the file variants,
 * reads or writes raw bytes through the file helpers. All cipher helpers share the one static IV,
 * so data written by any encrypt overload decrypts with any decrypt overload given the same
 * password. The decrypt variants differ in how they fail: decryptBytes throws via Utils.catchEx,
 * the path-based decrypt and noThrowPBC methods return null when padding fails, and
 * decryptVerification lets the checked cipher exceptions propagate.
 */
package com.bridarel.supervault;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptFile
{
	/**
	 * Byte count read from the head of an image file by imgReadDataFromFile: 1024 + 192 = 1216,
	 * which is 76 whole AES blocks of 16 bytes, so the cipher can decrypt it without a block-size
	 * error.
	 */
	private static final int STRING_SIZE_DECRYPT = 1024 + 192;
		
	static byte[] key = null;
	/**
	 * Sixteen bytes, one AES block, as CBC requires; encryption and every decrypt path use this
	 * same IV, so changing it makes existing ciphertext undecryptable.
	 */
	private static final byte[] IV = {65, 1, 42, 23, 4,  15, 52,  7,  38, 21, 10, 19,  39, 71, 84, 45}; 
			
	/**
	 * Returns the ciphertext length, which PKCS7 pads up to the next multiple of 16 and always
	 * grows by at least one byte: 100 bytes of text give 112, and 32 give 48.
	 */
	public static int encrypt(String pass, byte[] text, String path) throws NoSuchAlgorithmException, IOException 
	{ 
		// The password is encoded as UTF-8 before hashing, so this overload and the byte[]
		// overloads give the same key when passed the password's UTF-8 bytes.
		byte[] rawKey = getRawKey(pass.getBytes("UTF-8")); 
		byte[] result = encrypt(rawKey, text); 
		writeResultToFile(result, path); 
		return result.length; 
	} 
		
	/**
	 * Writes through the dir/file helper, which does not create the folder, so it must already
	 * exist.
	 */
	public static void encrypt(String folder, String file, String pass, byte[] text) throws NoSuchAlgorithmException, IOException
	{
		byte[] rawKey = getRawKey(pass.getBytes("UTF-8")); 
		byte[] result = encrypt(rawKey, text);
		writeResultToFile(folder, file, result);
	}
	
	/**
	 * Appends add_char after the ciphertext; only the two-argument decrypt that strips one
	 * trailing byte reads such files back.
	 */
	public static int encrypt(String pass, byte[] text, String path, String add_char) throws NoSuchAlgorithmException, IOException 
	{ 
		byte[] rawKey = getRawKey(pass.getBytes("UTF-8")); 
		byte[] result = encrypt(rawKey, text); 
		writeResultToFile(result, path, add_char); 
		return result.length; 
	}

	public static int encrypt(String pass, byte[] text, File path) throws NoSuchAlgorithmException, IOException 
	{ 
		byte[] rawKey = getRawKey(pass.getBytes("UTF-8")); 
		byte[] result = encrypt(rawKey, text); 
		writeResultToFile(result, path); 
		return result.length; 
	} 
		
	public static int encrypt(byte[] pass, byte[] text, String path) throws NoSuchAlgorithmException, IOException 
	{ 
		byte[] rawKey = getRawKey(pass); 
		byte[] result = encrypt(rawKey, text); 
		writeResultToFile(result, path); 
		return result.length; 
	} 
	
	public static void encrypt(String folder, String file, byte[] pass, byte[] text) throws NoSuchAlgorithmException, IOException 
	{ 
		byte[] rawKey = getRawKey(pass); 
		byte[] result = encrypt(rawKey, text); 
		writeResultToFile(folder, file, result); 
	} 
	
	public static int encrypt(byte[] pass, byte[] text, File path) throws NoSuchAlgorithmException, IOException 
	{ 
		byte[] rawKey = getRawKey(pass); 
		byte[] result = encrypt(rawKey, text); 
		writeResultToFile(result, path); 
		return result.length;
	} 
	
	/**
	 * Same key derivation and cipher as the file overloads, but returns the ciphertext instead of
	 * writing it.
	 */
	public static byte[] encryptBytes(String pass, byte[] text) throws NoSuchAlgorithmException, UnsupportedEncodingException 
	{ 
		byte[] rawKey = getRawKey(pass.getBytes("UTF-8")); 
		byte[] result = encrypt(rawKey, text); 
		return result;
	} 
	
	public static byte[] encryptBytes(byte[] pass, byte[] text) throws NoSuchAlgorithmException
	{ 
		byte[] rawKey = getRawKey(pass); 
		byte[] result = encrypt(rawKey, text); 
		return result;
	} 
	
	/**
	 * Goes through the throwing decrypt helper, so a wrong password ends in an exception rather
	 * than a null result.
	 */
	public static byte[] decryptBytes(String pass, byte[] text) throws NoSuchAlgorithmException, UnsupportedEncodingException 
	{ 
		byte[] rawKey = getRawKey(pass.getBytes("UTF-8")); 
		byte[] result = decrypt(rawKey, text); 
		return result;
	}
		
	public static byte[] decryptBytes(byte[] pass, byte[] text) throws NoSuchAlgorithmException 
	{ 
		byte[] rawKey = getRawKey(pass); 
		byte[] result = decrypt(rawKey, text); 
		return result;
	} 
	
	/**
	 * Unlike decryptBytes, returns null instead of throwing when the data does not decrypt with
	 * the derived key.
	 */
	public static byte[] noThrowPBCDecryptBytes(byte[] pass, byte[] text) throws NoSuchAlgorithmException 
	{ 
		byte[] rawKey = getRawKey(pass); 
		byte[] result = EncryptFile.noThrowPBCDecrypt(rawKey, text); 
		return result;
	} 
		
	/**
	 * Callers must check for null, since noThrowPBCDecrypt returns null on a padding failure.
	 */
	public static byte[] decrypt(String pass, String path) throws NoSuchAlgorithmException, IOException 
	{ 
		byte[] rawKey = getRawKey(pass.getBytes("UTF-8")); 
		byte[] encrypted = readDataFromFile(path); 
		byte[] result = noThrowPBCDecrypt(rawKey, encrypted);			
		return result;
	} 
				
	/**
	 * The stored file must end in exactly one extra byte, because the reader drops the last byte
	 * whatever add_char holds.
	 */
	public static byte[] decrypt(String pass, String path, String add_char) throws NoSuchAlgorithmException, IOException 
	{ 
		byte[] rawKey = getRawKey(pass.getBytes("UTF-8")); 
		byte[] encrypted = readDataFromFile(path, add_char); 
		byte[] result = noThrowPBCDecrypt(rawKey, encrypted);			
		return result;
	}
	
	public static byte[] decrypt(byte[] pass, String path) throws NoSuchAlgorithmException, IOException 
	{ 
		byte[] rawKey = getRawKey(pass); 
		byte[] encrypted = readDataFromFile(path);
		byte[] result = noThrowPBCDecrypt(rawKey, encrypted);			
		return result;
	}
	
	/**
	 * Decrypts only the first STRING_SIZE_DECRYPT bytes of the file, not the whole file.
	 */
	public static byte[] decryptImg(String pass, String path) throws NoSuchAlgorithmException, IOException 
	{ 
		byte[] rawKey = getRawKey(pass.getBytes("UTF-8")); 
		byte[] encrypted = imgReadDataFromFile(path); 
		byte[] result = noThrowPBCDecrypt(rawKey, encrypted);			
		return result;
	} 
							
	/**
	 * Cipher failures are rethrown unchanged, so a wrong password typically shows up as
	 * BadPaddingException that the caller can catch.
	 */
	public static byte[] decryptVerification(String pass, String folder, String file) throws NoSuchAlgorithmException, IOException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException 
	{ 
		byte[] rawKey = getRawKey(pass.getBytes("UTF-8"));
		byte[] encrypted = readDataFromFile(folder+"/"+file);
		byte[] result = verificationDecrypt(rawKey, encrypted);
		return result; 
	} 	

	public static byte[] decryptVerification(String pass, String folder, String file, String addChar) throws NoSuchAlgorithmException, IOException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException 
	{ 
		byte[] rawKey = getRawKey(pass.getBytes("UTF-8"));
		byte[] encrypted = readDataFromFile(folder+"/"+file,addChar);
		byte[] result = verificationDecrypt(rawKey, encrypted);
		return result; 
	} 	
	
	public static byte[] decryptVerification(byte[] pass, String folder, String file) throws NoSuchAlgorithmException, IOException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException 
	{ 
		byte[] rawKey = getRawKey(pass);
		byte[] encrypted = readDataFromFile(folder+"/"+file);
		byte[] result = verificationDecrypt(rawKey, encrypted);
		return result; 
	} 	
	
	public static byte[] decryptVerification(byte[] pass, String path) throws NoSuchAlgorithmException, IOException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException 
	{ 
		byte[] rawKey = getRawKey(pass);
		byte[] encrypted = readDataFromFile(path);
		byte[] result = verificationDecrypt(rawKey, encrypted);
		return result;	
	} 	
	
	/**
	 * Hashes the password bytes with Utils.md5Byte and uses the digest directly as the AES key, so
	 * its length must be one that AES accepts.
	 */
	private static byte[] getRawKey(byte[] seed) throws NoSuchAlgorithmException { 
		byte[] raw = Utils.md5Byte(seed);
		return raw; 
	} 		
	
	private static byte[] encrypt(byte[] raw, byte[] clear) { 
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES"); 
		Cipher cipher = null;
		try {
			// Requests the cipher from the "BC" provider by name, so a device without that
			// provider fails here with NoSuchProviderException.
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(IV));
			byte[] encrypted = cipher.doFinal(clear);
			return encrypted; 
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw Utils.catchEx(e);
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			throw Utils.catchEx(e);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw Utils.catchEx(e);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			throw Utils.catchEx(e);
		} catch (BadPaddingException e) {
			e.printStackTrace();
			throw Utils.catchEx(e);
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			throw Utils.catchEx(e);
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw Utils.catchEx(e);
		} 
	} 
		
	/**
	 * Throwing counterpart of noThrowPBCDecrypt; each failure is printed and rethrown through
	 * Utils.catchEx.
	 */
	private static byte[] decrypt(byte[] raw, byte[] encrypted) { 
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES"); 
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(IV));
			byte[] decrypted = cipher.doFinal(encrypted);
			return decrypted; 
		} catch (NoSuchAlgorithmException e) 
		{ 
			e.printStackTrace();
			throw Utils.catchEx(e); 
		} catch (NoSuchPaddingException e) 
		{ 
			e.printStackTrace();
			throw Utils.catchEx(e); 
		} catch (InvalidKeyException e) 
		{ 
			e.printStackTrace();
			throw Utils.catchEx(e); 
		} catch (IllegalBlockSizeException e) 
		{ 
			e.printStackTrace();
			throw Utils.catchEx(e); 
		} catch (BadPaddingException e) 
		{ 
		    // On a padding failure the exception is rebuilt with a message holding the error
		    // class, the data length, its hex form and the device's manufacturer, model and
		    // Android release, keeping the original stack trace.
		    RuntimeException temp = new RuntimeException((e.getClass()+" "+e.getMessage()+"; "+" length:"+encrypted.length+"encryptedText: "+hexString(encrypted)+"; "+Build.MANUFACTURER+Build.MODEL+"; "+Build.VERSION.RELEASE+";"),e.getCause());
		    temp.setStackTrace(e.getStackTrace());
		    throw Utils.catchEx(temp);
		} catch (InvalidAlgorithmParameterException e) 
		{ 
			e.printStackTrace();
			throw Utils.catchEx(e); 
		} catch (NoSuchProviderException e) 
		{ 
			e.printStackTrace();
			throw Utils.catchEx(e); 
		} 
	} 	
	
	/**
	 * Declares every cipher exception instead of catching it, so callers decide how a wrong key is
	 * handled.
	 */
	private static byte[] verificationDecrypt(byte[] raw, byte[] encrypted) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,  IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException 	
	{ 
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES"); 
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(IV));
		byte[] decrypted = cipher.doFinal(encrypted);			
		return decrypted; 
		
	} 
			
	/**
	 * Reads the whole file and decrypts it, returning null when the padding check fails.
	 */
	public static byte[] noThrowPBCDecrypt(byte[] pass, String path) throws NoSuchAlgorithmException, IOException { 
		byte[] rawKey = getRawKey(pass); 
		byte[] encrypted = readDataFromFile(path);
		byte[] result = noThrowPBCDecrypt(rawKey, encrypted);			
		return result;
	}
		
	// Returns null when the data does not decrypt with the given key
	private static byte[] noThrowPBCDecrypt(byte[] raw, byte[] encrypted) { 
		byte[] decrypted = null; 
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES"); 
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(IV));
			decrypted = cipher.doFinal(encrypted);			
		} catch (NoSuchAlgorithmException e) 
		{ 
			// Only BadPaddingException is expected from a wrong key; other failures are handed to
			// Utils.catchEx, but its result is not thrown, so these cases also return null.
			e.printStackTrace();
			Utils.catchEx(e); 
		} catch (NoSuchProviderException e) 
		{ 
			e.printStackTrace();
			Utils.catchEx(e); 
		} catch (NoSuchPaddingException e) 
		{ 
			e.printStackTrace();
			Utils.catchEx(e); 
		} catch (InvalidKeyException e) 
		{ 
			e.printStackTrace();
			Utils.catchEx(e); 
		} catch (InvalidAlgorithmParameterException e) 
		{ 
			e.printStackTrace();
			Utils.catchEx(e); 
		} catch (IllegalBlockSizeException e) 
		{ 
			e.printStackTrace();
			Utils.catchEx(e); 
		} catch (BadPaddingException e) 
		{ 
			e.printStackTrace();
		}
		
		return decrypted; 
	} 
	
	/**
	 * Writes the bytes to the path, creating missing parent folders first.
	 */
	private static void writeResultToFile(byte[] res, String path) throws IOException 
	{ 
		// A trailing slash is dropped, so "/a/b/" writes a file named b inside "/a".
		if (path.endsWith("/"))
			path = path.substring(0, path.lastIndexOf("/"));
		
		// The path must contain a "/", otherwise lastIndexOf gives -1 and substring throws;
		// "/a/b/x.enc" gives the folder "/a/b".
		String dir = path.substring(0, path.lastIndexOf("/"));
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		
		File file = new File(path); 
		FileOutputStream fOut = new FileOutputStream(file); 
		fOut.write(res); 
		fOut.flush(); 
		fOut.close(); 
	} 		

	private static void writeResultToFile(byte[] res, String path, String add_char) throws IOException 
	{ 
		if (path.endsWith("/"))
			path = path.substring(0, path.lastIndexOf("/"));
		
		String dir = path.substring(0, path.lastIndexOf("/"));
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		
		File file = new File(path); 
		FileOutputStream fOut = new FileOutputStream(file); 
		fOut.write(res); 
		// The marker's UTF-8 bytes follow the ciphertext; since the reader strips one byte,
		// add_char must encode to a single byte, such as an ASCII character.
		fOut.write(add_char.getBytes("UTF-8"));
		fOut.flush(); 
		fOut.close(); 
	}
	
	/**
	 * Unlike the path overloads, this one does not create the folder.
	 */
	private static void writeResultToFile(String dir, String file, byte[] res) throws IOException 
	{ 
		File f = new File(dir, file); 

		FileOutputStream fOut = new FileOutputStream(f); 
		fOut.write(res); 
		fOut.flush(); 
		fOut.close(); 
	}
	
	private static void writeResultToFile(byte[] res, File file) throws IOException 
	{ 
		FileOutputStream fOut = new FileOutputStream(file); 
		fOut.write(res); 
		fOut.flush(); 
		fOut.close(); 
	} 	
	
	/**
	 * Sizes the array from the file length and reads the whole file from offset 0.
	 */
	private static byte[] readDataFromFile(String path) throws IOException 
	{ 
		RandomAccessFile raf = new RandomAccessFile(path, "r");
		byte[] data = new byte[(int) raf.length()]; 
		raf.seek(0); 
		raf.read(data);
		raf.close();
		return data;
	} 
			
	// Reads the file without its last (appended) byte
	private static byte[] readDataFromFile(String path, String add_char) throws IOException 
	{ 
		RandomAccessFile raf = new RandomAccessFile(path, "r");
		byte[] data = new byte[(int) raf.length()]; 
		raf.seek(0); 
		raf.read(data);
		raf.close();
		
	    // An empty file gives a length of -1 here and throws NegativeArraySizeException.
	    byte[] crypto = new byte[data.length-1];

	    for(int i=0;i<crypto.length;i++)
	    	crypto[i]=data[i];

	    return crypto;
	}
	
	// Reads only the encrypted head of an image file
	private static byte[] imgReadDataFromFile(String path) throws IOException 
	{ 
		// The array always has STRING_SIZE_DECRYPT bytes; a shorter file leaves the tail as zeros,
		// which are still passed to decryption.
		byte[] data = new byte[STRING_SIZE_DECRYPT];

		File file = new File(path); 
		FileInputStream fin = new FileInputStream(file);
		try {
			fin.read(data);
		} finally {
			fin.close();
		}

		return data;
		
	} 		
	    
	/**
	 * Emits two lowercase hex digits per byte, so the output is twice the input length.
	 */
	public static String hexString (byte[] b) {
	    StringBuffer hexString = new StringBuffer();
	    for (int i = 0; i < b.length; i++) {
	      // Masking with 0xff maps negative bytes to 0..255, and the leading "0" followed by
	      // taking the last two characters pads single digits: 10 gives "0a", and -1 gives "ff".
	      String hexNumber = "0" + Integer.toHexString(0xff & b[i]);
	      hexString.append(hexNumber.substring(hexNumber.length() - 2));
	    }
	    return hexString.toString();
	  }
	
    public static byte[] hexToByteArray(String hex) {
    	byte[] ba = null;
    	// A null or empty string returns null rather than an empty array.
    	if (hex == null || hex.length() == 0) {
    		return null;
    	}
    	else
    		ba = new byte[hex.length() / 2];
    	// Each pair of characters is parsed as base 16; an odd length drops the last character
    	// ("abc" gives one byte, 0xab), and a non-hex pair throws NumberFormatException.
    	for (int i = 0; i < ba.length; i++) {
    		ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
	    }
		return ba;
	}
		
}
