package com.bridarel.supervault;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Unvaults notes in the background for SvMyNotes. Each selected note's text is written to
 * "<target>/<title>.txt" (or "<title>(1).txt" and so on when that exists), the vault note is
 * deleted and the notes list file is rewritten without it. Progress and the result are broadcast
 * with the action com.bridarel.supervault.UNVAULT_NOTES_SERVICE: "Service_UPDATE" after each note
 * and "Service_FINISH" at the end, with the result "success", "ioex" or "corrupted" and the paths
 * of the notes that were unvaulted.
 */
public class UnvaultNoteService extends Service {

	private static final String INTENT_ACTION = "com.bridarel.supervault.UNVAULT_NOTES_SERVICE";
	private static final String SERVICE_ACTION = "com.bridarel.supervault.ServiceUnvaultNotes.SUN";
	private static final String NOTES_LIST_FILE = "myNotes_list_file";
	private static final String NOTES_FOLDER_PATH = "/SuperVault/Notes/";
	private static final String TAG_TEXT = "<text>";

	private HashMap<String, String> selectedNotes = new HashMap<String, String>();
	private byte[] encryptionKey;
	private String targetFolder;
	private String vaultPath;
	private ArrayList<String> unvaultedNotes = new ArrayList<String>();
	private int count, size;
	private UnvaultNotes myAsync;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart with a null intent has nothing to do.
		if (intent != null && SERVICE_ACTION.equals(intent.getAction())) {
			selectedNotes = (HashMap<String, String>) intent.getSerializableExtra("selected_notes");
			encryptionKey = intent.getByteArrayExtra("encryption_key");
			targetFolder = intent.getStringExtra("target_folder");

			DatabaseHelper mDbh = new DatabaseHelper(this);
			vaultPath = mDbh.getDBVaultPath();
			mDbh.close();

			count = 0;
			size = selectedNotes == null ? 0 : selectedNotes.size();
			myAsync = new UnvaultNotes();
			myAsync.execute((Void) null);
		} else {
			stopSelf();
		}
		return Service.START_NOT_STICKY;
	}

	class UnvaultNotes extends AsyncTask<Void, Integer, String> {

		private boolean sdcardAvailable;

		@Override
		protected void onPreExecute() {
			sdcardAvailable = Utils.getSDCardState();
			unvaultedNotes.clear();
		}

		@Override
		protected String doInBackground(Void... params) {
			if (!sdcardAvailable || selectedNotes == null)
				return "ioex";

			String result = "success";
			for (Map.Entry<String, String> note : selectedNotes.entrySet()) {
				String res;
				try {
					res = unvaultNote(note.getKey(), note.getValue());
				} catch (NoSuchAlgorithmException e) {
					throw Utils.catchEx(e);
				} catch (IOException e) {
					e.printStackTrace();
					res = "ioex";
				}
				if (res.equals("success")) {
					unvaultedNotes.add(note.getKey());
				} else if (!result.equals("ioex")) {
					// An I/O error outranks a corrupted note, since SvMyNotes refreshes its list
					// only for "success" and "ioex".
					result = res;
				}
				count++;
				publishProgress(count, size);
			}

			if (unvaultedNotes.size() > 0 && !updateNotesList())
				result = "ioex";
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... vals) {
			sendMessage("Service_UPDATE", vals[0], vals[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			sendMessage("Service_FINISH", result);
			stopSelf();
		}
	}

	/**
	 * Returns "success", "ioex" or "corrupted", as SvMyNotesSearchResults does for one note.
	 */
	private String unvaultNote(String file, String title) throws IOException, NoSuchAlgorithmException {
		File noteFile = new File(file);
		RandomAccessFile raf = new RandomAccessFile(noteFile, "r");
		byte[] data;
		try {
			long length = raf.length();
			if (length == 0) {
				return "ioex";
			}
			data = new byte[(int) length];
			raf.read(data);
		} finally {
			raf.close();
		}

		byte[] decData = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, data);
		if (decData == null)
			return "corrupted";

		String noteData = new String(decData);
		// Only the text after the text tag is written out.
		if (!noteData.equals("") && noteData.contains(TAG_TEXT)) {
			String text = noteData.substring(noteData.indexOf(TAG_TEXT) + TAG_TEXT.length());
			if (!writeData(getTargetFilePath(title, targetFolder), text))
				return "ioex";
		}

		noteFile.delete();
		return "success";
	}

	private boolean writeData(String file, String data) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			try {
				bw.write(data);
			} finally {
				bw.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The first of "<title>.txt", "<title>(1).txt", "<title>(2).txt"... that does not exist yet.
	 */
	private String getTargetFilePath(String title, String folder) {
		new File(folder).mkdirs();
		String path = (folder + "/" + title + ".txt").replace("//", "/");
		int n = 0;
		while (new File(path).exists()) {
			++n;
			path = (folder + "/" + title + "(" + n + ")" + ".txt").replace("//", "/");
		}
		return path;
	}

	/**
	 * Rewrites the notes list file without the unvaulted notes. The list holds "<note>" + title +
	 * ";" + color + ";" + date + ";" + time for each note, whose file is named after the hash of
	 * its title. When no note is left the list file is deleted, as SvMyNotes does.
	 */
	private boolean updateNotesList() {
		String notesFolder = vaultPath + NOTES_FOLDER_PATH;
		File listFile = new File(notesFolder + NOTES_LIST_FILE.hashCode());
		if (!listFile.exists())
			return true;

		String listData;
		try {
			RandomAccessFile raf = new RandomAccessFile(listFile, "r");
			byte[] data = new byte[(int) raf.length()];
			raf.read(data);
			raf.close();
			byte[] decData = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, data);
			// An unreadable list is rebuilt from the note files by SvMyNotes on its next load.
			if (decData == null)
				return true;
			listData = new String(decData, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			throw Utils.catchEx(e);
		}

		// Compared by file name, so the vault path's spelling does not matter.
		ArrayList<String> unvaultedNames = new ArrayList<String>();
		for (int i = 0; i < unvaultedNotes.size(); i++)
			unvaultedNames.add(new File(unvaultedNotes.get(i)).getName());

		String newData = "";
		String[] entries = listData.split("<note>");
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].length() == 0)
				continue;
			String title = entries[i].contains(";") ? entries[i].substring(0, entries[i].indexOf(";")) : entries[i];
			if (!unvaultedNames.contains(title.hashCode() + ".svnt"))
				newData += "<note>" + entries[i];
		}

		try {
			if (newData.equals(""))
				return listFile.delete();
			byte[] encData = EncryptFile.encryptBytes(encryptionKey, newData.getBytes("UTF-8"));
			RandomAccessFile raf = new RandomAccessFile(listFile, "rw");
			try {
				raf.setLength(0);
				raf.write(encData);
			} finally {
				raf.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			throw Utils.catchEx(e);
		}
	}

	public void sendMessage(String message, int count, int size) {
		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra("intent_message", message);
		intent.putExtra("progress_count", count);
		intent.putExtra("progress_size", size);
		// setPackage limits the broadcast to receivers in this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	public void sendMessage(String message, String result) {
		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra("intent_message", message);
		intent.putExtra("intent_result", result);
		intent.putStringArrayListExtra("unvaulted_notes", unvaultedNotes);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
