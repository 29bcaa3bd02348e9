/*
 * Intercepts incoming SMS from contacts on an encrypted hide list and stores them in the vault.
 * When the hide-list count preference is above zero, onReceive joins the PDUs into one body per
 * sender and reads the vault path from the database. loadHideList then gets the key and decrypts
 * the list into hiddenNumbers, which maps digits to names. For each sender whose digits match a
 * hidden number, hideMessage encrypts the body into a per-contact folder and records a detail
 * entry in a preferences file. After that the broadcast is aborted and an optional notification is
 * posted. vaultPath, ctx and encryptionKey are set during onReceive and must be set before
 * hideMessage runs.
 */
package com.bridarel.supervault;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SuperVaultSmsReceiver extends BroadcastReceiver {
	
	/**
	 * Preferences file that holds the hide-list contact count read in onReceive.
	 */
	private static final String PREF_FILE_NAME = "com.bridarel.supervault.HideListPreferences";
	private static final String PREF_NEW_MSG = "com.bridarel.supervault.NewMessagePreferences";
	/**
	 * Returned by containsOriginalAddress when no hidden number matches, and compared with equals.
	 */
	private static final String NO_HIDDEN_CONTACT = "com.bridarel.supervault.noHiddenContact";
	
	private static final String HIDE_LIST = "hlist.lst";
	private static final String TAG_NAME = "<sv_n>";
	private static final String TAG_PHONE = "<sv_p>";
	private static final String SETUP_FILE = "/setup.stp";
	private static final String NAME_TAG = "<name>";
	private static final String NUMBER_TAG = "<number>";
	private static final String FILE_TAG = "< file>";
	private static final String TAG_DATE = "<date>";
	private static final String TAG_MESSAGE = "<message>";
	private static final String MESSAGES_FOLDER_PATH = "/SuperVault/Messages/";
	private static final String DETAIL_LABEL = "newMessagesDetail";
	private static final String KEY_SHOW = "showNotification";
	private static final String KEY_ICON = "notificationIcon";
	private static final String KEY_TEXT = "notificationMessage";
	private static final String LOGIN_NEW_MESSAGE = "com.bridarel.supervault.SV_LOGIN_NEW_MESSAGE";

	
	private String vaultPath;
	/**
	 * Set by loadHideList and used to encrypt both message and setup files, so it must be loaded
	 * first.
	 */
	private byte[] encryptionKey;
	private Context ctx;
	private DatabaseHelper mDbh;
	
	private boolean notifyUser;
	
	/*
	 * contacts is known as 'hide list'
	 */
	private HashMap<String,String> hiddenNumbers = new HashMap<String, String>();
	
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// A count of 0, or no stored count, means the receiver does nothing at all.
		int contactsNr = preferences.getInt("hide_list_contacts_number", 0);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		notifyUser = settings.getBoolean(KEY_SHOW, false);
		
		if (contactsNr > 0) {
		
			HashMap<String, String> msg = retriveMessages(intent);
		
			ctx = context;
			mDbh = new DatabaseHelper(ctx);
			// The vault path has to be known before loadHideList builds the messages folder path.
			vaultPath = mDbh.getDBVaultPath();
			mDbh.close();
			
			String result = loadHideList();
		
			// "success" is also returned when the decrypted list is empty; hiddenNumbers then
			// stays empty and no message matches.
			if(result != null && result.equals("success")) {
				
				if (msg != null && msg.size() > 0) {
					processMessage(msg);
				}
			} else if (result != null && result.equals("FNF")) {
				errorNotification(context, "FNF");
			} else if (result == null) {
				errorNotification(context, "null");
			}
		}
	}

	/*
	 * check message 
	 * depend on this we know what we need to do with sms
	 */
	private void processMessage(HashMap<String, String> msgs) {
		
		for(Map.Entry<String, String> msg: msgs.entrySet()) {
			// Keeps digits only, e.g. "+1 (555) 010-2000" becomes "15550102000".
			String address = getOriginalAddress(msg.getKey());
			String newAddress = containsOriginalAddress(address);
			if(!newAddress.equals(NO_HIDDEN_CONTACT)) {
				String date = Utils.getMessagesCurrentDate();
				// newAddress is a key from hiddenNumbers, so this lookup gives the stored contact
				// name.
				if(hideMessage(msg.getValue(), date, newAddress, hiddenNumbers.get(newAddress))) {
					// The broadcast is aborted only after the message was written; if storing
					// fails, the SMS still reaches other receivers.
					abortBroadcast();
					if(notifyUser) {
						smsReceivedNotification();
					}
				}
			} 
		}
	}

	/*
	 * retrive messages from Intent
	 */
	private HashMap<String, String> retriveMessages(Intent intent) {
		
		// Stays null when there is no "pdus" extra; processMessage is only called on a non-empty
		// map.
		HashMap<String, String> msg = null;		
		Bundle extras = intent.getExtras();
		SmsMessage[] msgs = null;

		if (extras != null && extras.containsKey("pdus")) {
			// Each element is the byte array of one PDU.
			Object[] pdus = (Object[]) extras.get("pdus");
			if(pdus != null) {
				int nrOfPdus = pdus.length;
				msg = new HashMap<String, String>(nrOfPdus);
				msgs = new SmsMessage[nrOfPdus];

				for (int i = 0; i < nrOfPdus; i++) {
				    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				    String originatingAddress = msgs[i].getOriginatingAddress();

				    // Parts of a multipart message are appended in PDU order, e.g. "Hel" then "lo"
				    // gives "Hello"; a part with a null body is skipped.
				    if (msg.containsKey(originatingAddress)) { 
				        String previousParts = msg.get(originatingAddress); 
				        if(msgs[i].getMessageBody() != null) {
				        	String messageBody = previousParts + msgs[i].getMessageBody().toString(); 
				        	msg.put(originatingAddress, messageBody); 
				        }
				    } else { 
				    	if(msgs[i].getMessageBody() != null) {
				    		msg.put(originatingAddress, msgs[i].getMessageBody().toString()); 
				    	}
				    } 
				} 
			}
		}
		return msg;
	}
	
	/*
	 * get original(without delimiters) address and check if contains in 'hide list' hashmap
	 * if address contains - return original address
	 */
	private String containsOriginalAddress(String address) {
		
		String origAddress = getOriginalAddress(address);
		for(Map.Entry<String, String> contact: hiddenNumbers.entrySet()) {
			String nr = contact.getKey();
			// A length gap under 5 allows for a country prefix. E.g. the key "5550102000" (10
			// digits) against the incoming "15550102000" (11) gives a gap of 1, and endsWith
			// matches, so the key is returned. The first match in HashMap order wins.
			if (Math.abs(nr.length() - origAddress.length()) < 5) {
				if (origAddress.equals(contact.getKey()) || origAddress.endsWith(contact.getKey())) {
					return contact.getKey();
				}
			} 
		}
		return NO_HIDDEN_CONTACT;
	}

	/*
	 * write sms
	 * return true for success
	 * return false for fail
	 */
	private boolean hideMessage(String message, String date, String number,
			String name) {
		
		// The folder name is the decimal hashCode of number plus name; if that folder is missing,
		// the trimmed number and name are tried, and that folder is created if needed.
		String encFolderName = String.valueOf((number + name).hashCode());

		String encFolderPath = vaultPath + MESSAGES_FOLDER_PATH + encFolderName;
		// The message file is named after the hash of the date string.
		String msgName = String.valueOf(date.hashCode());
		File encFolder = new File(encFolderPath);

		if (!encFolder.exists()) {
			String contact = number.trim();
			contact = contact + name.trim();
			String destFolderName2 = String.valueOf(contact.hashCode());
			String destPath = vaultPath + MESSAGES_FOLDER_PATH + destFolderName2;

			encFolder = new File(destPath);
			if (!encFolder.exists()) {
				encFolder.mkdirs();
			}
			encFolderPath = destPath;
		}
		createSetupFileIfNeeded(encFolderPath, number, name);
		date = TAG_DATE + date; //mark date
		// Plaintext layout is "<date>" + date + "<message>" + body, encoded with the platform
		// default charset.
		String msg = date + TAG_MESSAGE + message; //mark message
		byte[] messageBytes = msg.getBytes();
		RandomAccessFile raf = null;
		// encFolder points at whichever folder was chosen above.
		File encMsgFile = new File(encFolder, msgName);
		try {
			raf = new RandomAccessFile(encMsgFile, "rw");
			byte[] encMessage = EncryptFile.encryptBytes(encryptionKey, messageBytes);
			raf.write(encMessage);
			raf.close();
		} catch (IOException e) {
			try {
				if (raf != null) {
					raf.close();
				}
				encMsgFile.delete();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			try {
				if (raf != null) {
					raf.close();
				}
				encMsgFile.delete();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		}
		
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NEW_MSG, Context.MODE_PRIVATE);
		// The counter is stored as a string, e.g. "2" becomes 3 and the detail goes under
		// "newMessagesDetail3".
		int n = Integer.parseInt(settings.getString("newMessagesNumber", "0")) + 1;
		String nr = String.valueOf(n);
		String detail = getNewMessagesDetail(name, number, encFolderPath + "/"+ msgName);
		String detailLabel = DETAIL_LABEL + nr;
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("newMessagesNumber", nr);
		editor.putString(detailLabel, detail);
    	editor.commit();
		return true;
	}

	/*
	 * save all sms details together
	 */
	private String getNewMessagesDetail(String name, String number, String file) { 
		
		return NAME_TAG + name + NUMBER_TAG + number + FILE_TAG + file;
	}

	/*
	 * every folder with messages should have setup file
	 * each setup file should contain contact credentials
	 * if setup file does not exist - create it
	 */
	private void createSetupFileIfNeeded(String path, String number, String name) {
		
		// SETUP_FILE starts with "/", and File(parent, child) still places it inside path.
		File f = new File(path, SETUP_FILE);
		if (!f.exists()) {
			String details = NAME_TAG+name+NUMBER_TAG+number;
			byte[] detailsBytes = details.getBytes();
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "rw");
				byte[] encdetails = EncryptFile.encryptBytes(encryptionKey, detailsBytes);
				raf.write(encdetails);
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed setup file is deleted, but hideMessage still goes on to write the
				// message.
				f.delete();
				try {
					if (raf != null) {
						raf.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch (NoSuchAlgorithmException e) {
				f.delete();
				try {
					if (raf != null) {
						raf.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} 
		}
	}
	
	/*
	 * get only numbers from phone, i.e. replace all characters with empty String
	 */
	private String getOriginalAddress(String phone) {
		
		// Removes every non-digit, "+" included.
		String origAddress = phone.replaceAll("[^0-9]", "");
		return origAddress;
	}

	
	/*
	 * load 'hide list'
	 * if error - return FNF
	 * if exception - return null
	 * decrypt information
	 * and parse it
	 */
	private String loadHideList() {
		
		String result = null;
		String folderName = vaultPath + MESSAGES_FOLDER_PATH;
		
		try {
			// An IOException here gives "FNF"; a null key or NoSuchAlgorithmException leaves the
			// result null.
			encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(ctx, folderName, "messages");
			if (encryptionKey != null) {
				result = getHiddenContFromDir(folderName, encryptionKey, HIDE_LIST);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			result = "FNF";
		}
		return result;
	}

	/*
	 * decrypt 'hide list' file
	 * if not exist - return FNF
	 * or parse it
	 */
	private String getHiddenContFromDir(String path, byte[] key, String file) {
	
		String status = null;
		String stringB;
		File f = new File(path, file);
		byte[] fileContent;
		// A missing hide-list file is reported as "FNF".
		if (!f.exists()) {
			status = "FNF";
		} else {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "r");
				// Reads the whole file into one array sized from its length.
				fileContent = new byte[(int) raf.length()];
				raf.read(fileContent);
				raf.close();
				byte[] decryptedBytes = EncryptFile.noThrowPBCDecryptBytes(key,
						fileContent);
				// A failed decryption returns the still-null status.
				if (decryptedBytes == null) {
					return status;
				}
				stringB = new String(decryptedBytes);

			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (raf != null) {
						raf.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return status;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return status;
			}
			// Empty plaintext skips parsing but still counts as "success".
			if (!stringB.equals("")) {
				parseListData(stringB, file);
			}
			status = "success";
		}
		return status;
	}

	/*
	 * parse hide list data
	 * save it in hashmap
	 */
	private void parseListData(String dData, String fName) {
		
		
		// Drops the leading "<sv_n>" so the split below does not begin with an empty piece.
		if(dData.startsWith(TAG_NAME)) {
			dData = dData.substring(dData.indexOf(">")+1);
		}
		
		// Expected layout is name<sv_p>phone repeated with <sv_n> between entries. E.g. the piece
		// "Ann<sv_p>+1 555" gives name "Ann" (text before the first "<") and phone "1555" (text
		// after the first ">", digits only).
		String[] d = dData.split(TAG_NAME);
		String name;
		String phone;
		
		for (int i = 0; i < d.length; i++) {
			if (d[i].contains(TAG_PHONE)) {
				name = d[i].substring(0, d[i].indexOf("<"));
				phone = d[i].substring(d[i].indexOf(">")+1);
				phone = getOriginalAddress(phone);
				// A repeated number overwrites the earlier name.
				hiddenNumbers.put(phone, name);
			}
		}
	}
	
	/*
	 * error notification
	 * if error is 'FNF' than directory does not exist
	 */
	private void errorNotification(Context context, String error) {
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		CharSequence tickerText = "SuperVault error";
		long when = System.currentTimeMillis(); 
		Notification notification = new Notification(R.drawable.ic_stat_notify_error, tickerText, when);
		
		CharSequence contentTitle;
		CharSequence contentText;
		// Only "FNF" gets the storage message; any other code gets the generic text.
		if(error.equals("FNF")) {
			contentTitle = "SuperVault not working properly";
			contentText = "SDCard is removed or mounted to a PC.";
		} else {
			contentTitle = "SuperVault error";
			contentText = "SuperVault is not working properly";
		}
		Intent i = new Intent();
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, pi);	
		
		// A fixed id makes repeated errors replace a single notification.
		mNotificationManager.notify(1551, notification);
	}
	
	/*
	 * send notification to status bar
	 */
	private void smsReceivedNotification() {
		
		String ns = Context.NOTIFICATION_SERVICE;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Any value other than "small" selects the large icon.
		String iconSize = settings.getString(KEY_ICON, "small");
		String msgText = settings.getString(KEY_TEXT, ctx.getResources().getString(R.string.message_received));
		
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);
		int iconID = 0;
		
		if(iconSize.equals("small")) {
			iconID = R.drawable.ic_stat_notify_sms_small;
		} else {
			iconID = R.drawable.ic_stat_notify_sms_large;
		}
		
		long when = System.currentTimeMillis(); 
		Notification notification = new Notification(iconID, msgText, when);
		
		// Tapping opens Vault with the new-message login action; NEW_TASK is needed because a
		// receiver context is not an activity.
		Intent i = new Intent(ctx, com.bridarel.supervault.Vault.class);
		i.setAction(LOGIN_NEW_MESSAGE);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, i, 0);
		notification.setLatestEventInfo(ctx, msgText, "", pi);	
		
		// A fixed id makes each new hidden message replace the previous notification.
		mNotificationManager.notify(767, notification);
	}
}
