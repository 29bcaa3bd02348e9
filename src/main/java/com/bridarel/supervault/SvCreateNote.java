/*
 * An Android screen that creates a new encrypted note or edits an existing one, depending on the
 * action string in the launching intent. When editing, a background task reads the note file and
 * decrypts it with the key from the intent. It then parses the tagged fields and fills the views.
 * Saving runs another background task that encrypts the tagged text into a file named from the
 * title's hash, then rewrites the encrypted notes list file in the same folder, and returns title,
 * date, time, color and file path to the caller. A logout broadcast finishes the screen; stopping
 * it while close is set sends that broadcast itself, and back, cancel and a successful save clear
 * close first.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;

public class SvCreateNote extends Activity{

	/**
	 * Markers that open each field in the decrypted note text, e.g.
	 * "<title>Shop<date>D;T<color>3<text>milk"; parseNoteData finds fields by the first index of
	 * each marker.
	 */
	private static final String TAG_TITLE = "<title>";
	private static final String TAG_DATE = "<date>";
	private static final String TAG_COLOR = "<color>";
	private static final String TAG_TEXT = "<text>";

	/**
	 * Marks a new note; any other action value is handled as an edit, and then note_path is the
	 * note file itself rather than a folder prefix.
	 */
	private static final String CREATE_NEW_NOTE = "supervault.create_new_note_action";
	
	/**
	 * The same action both finishes this screen, through bClose, and is sent from onStop.
	 */
	private static final String CLOSE = "com.bridarel.supervault.ACTION_LOGOUT";
	
	/**
	 * Color ids written into the note and list entry and returned to the caller; new notes start
	 * with YELLOW.
	 */
	private static final int BLUE = 0;
	private static final int GREEN = 1;
	private static final int GRAY = 2;
	private static final int PINK = 3;
	private static final int YELLOW = 4;

	/**
	 * The hash of this name, not the name, is the list file's name in the notes folder.
	 */
	private static final String NOTES_LIST_FILE = "myNotes_list_file";

	private String action;
	private byte[] encryptionKey;
	/**
	 * For a new note the file name is appended straight onto this string, so it must end with a
	 * separator; for an edit the folder is taken up to its last "/".
	 */
	private String noteFilePath;
	private LinearLayout mNotePaper;
	private TextView mTextDate;
	private TextView mTextTime;
	private String noteDate;
	private String noteTime;
	private EditText mNoteTitle;
	private EditText mNoteText;
	private Button mButtonSave;
	private Button mButtonCancel;
	private String noteTitle;
	/**
	 * Title read from the loaded note, null for a new note; comparing it with the typed title
	 * tells a rename from an in-place edit.
	 */
	private String titleEditNote;
	private View mActivityRootView;
	private LinearLayout mPreviewColors;
	private LinearLayout mAds;
	private ImageView mPreviewBlue;
	private ImageView mPreviewGreen;
	private ImageView mPreviewGray;
	private ImageView mPreviewPink;
	private ImageView mPreviewYellow;
	private int notePaperColorId;
	private ProgressDialog mProgressDialog;
	private LoadNoteData myAsyncLoad;
	private SaveNoteData myAsyncSave;
	private BroadcastReceiver bClose;
	/**
	 * When true, onStop broadcasts CLOSE; onResume sets it, and deliberate exits clear it.
	 */
	private boolean close;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_note_layout);
		// FLAG_SECURE keeps the window content out of screenshots and non-secure displays; it is
		// only added above API 13.
		if(Build.VERSION.SDK_INT > 13){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		// Registered in onCreate and unregistered in onDestroy, so the pair spans the activity's
		// whole life.
		registerCloseReceiver();
		notePaperColorId = YELLOW;

		// Must run before setViews and the load check, which both read action and the color id;
		// missing extras or a missing note_action throw a NullPointerException here.
		getIntentData();

		mButtonSave = (Button) findViewById(R.id.create_note_save_button);
		mButtonCancel = (Button) findViewById(R.id.create_note_cancel_button);
		mNoteText = (EditText) findViewById(R.id.create_note_text_note);
		mNoteTitle = (EditText) findViewById(R.id.create_note_title_note);
		mPreviewBlue = (ImageView) findViewById(R.id.create_note_preview_blue);
		mPreviewGray = (ImageView) findViewById(R.id.create_note_preview_gray);
		mPreviewGreen = (ImageView) findViewById(R.id.create_note_preview_green);
		mPreviewPink = (ImageView) findViewById(R.id.create_note_preview_pink);
		mPreviewYellow = (ImageView) findViewById(R.id.create_note_preview_yellow);
		mAds = (LinearLayout) findViewById(R.id.create_note_ads_bottom);
		mNotePaper = (LinearLayout) findViewById(R.id.create_note_layout_note);
		mPreviewColors = (LinearLayout) findViewById(R.id.create_note_preview_colors);
		mTextDate = (TextView) findViewById(R.id.create_note_date);
		mTextTime = (TextView) findViewById(R.id.create_note_time); 
		mActivityRootView = findViewById(R.id.create_note_root_view);

		setViews();

		// Loading is asynchronous, so the title, text, date and time fill in after onCreate
		// returns.
		if(!action.equals(CREATE_NEW_NOTE)){
			loadNoteData();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		close = true;
	}

	
	@Override
	public void onStop(){
		super.onStop();
		// A stop with close still set means the user left by another route, such as the home key;
		// the broadcast also finishes this screen through its own receiver.
		if(close){
			Intent closeAppIntent = new Intent();
			closeAppIntent.setAction(CLOSE);
			sendBroadcast(closeAppIntent);	
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(bClose);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		// Clears close so the stop that follows does not broadcast; super still handles the key
		// and finishes the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			close = false;
			setResult(RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode,event);   
	}
	
	private void registerCloseReceiver(){
		bClose = new BroadcastReceiver (){
			@Override
			public void onReceive(Context context, Intent intent){
				finish();
			}
		};
		registerReceiver(bClose, new IntentFilter(CLOSE));
	}

	private void getIntentData(){
		Bundle extras = getIntent().getExtras();
		this.action = extras.getString("note_action");
		this.noteFilePath = extras.getString("note_path");
		this.encryptionKey = extras.getByteArray("note_key");
		if(action.equals(CREATE_NEW_NOTE)){
			this.notePaperColorId = YELLOW;
		}else{
			this.notePaperColorId = extras.getInt("note_color_id");
		}
	}

	private void setViews() {

		if(action.equals(CREATE_NEW_NOTE)){
			// The pattern holds one space, so the split gives exactly two parts, the date and the
			// time; for an edit the loaded values are shown instead and replaced with the current
			// time at save.
			String curTime = Utils.getCurrentTime("dd/MM/yyyy HH:mm");
			String[] date = curTime.split(" "); 
			this.noteDate = date[0];
			this.noteTime = date[1];
			mTextDate.setText(noteDate);
			mTextTime.setText(noteTime);
		}else{
			// Only the four non-yellow ids change the background here; any other id leaves the
			// layout's background as is.
			if(notePaperColorId != YELLOW){
				switch(notePaperColorId){
				case BLUE: mNotePaper.setBackgroundResource(R.drawable.icon_note_text_background_blue);
				break;
				case GREEN: mNotePaper.setBackgroundResource(R.drawable.icon_note_text_background_green);
				break;
				case GRAY: mNotePaper.setBackgroundResource(R.drawable.icon_note_text_background_gray);
				break;
				case PINK: mNotePaper.setBackgroundResource(R.drawable.icon_note_text_background_pink);
				break;
				}
			}
		}
		// Hide color previews and ads while the soft keyboard takes up screen space
		mActivityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Root height minus this view's height; over 100 pixels is taken as the keyboard
				// being shown, e.g. 1920 - 1100 = 820 hides the previews and ads.
				final int heightDiff = mActivityRootView.getRootView().getHeight() - mActivityRootView.getHeight();
				if (heightDiff > 100){
					mPreviewColors.setVisibility(View.GONE);
					mAds.setVisibility(View.GONE);
				}
				else {
					mPreviewColors.setVisibility(View.VISIBLE);
					mAds.setVisibility(View.VISIBLE);
				}
			}
		});

		mPreviewBlue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the current color does nothing; otherwise the background and the id that
				// will be saved both change.
				if(notePaperColorId != BLUE){
					mNotePaper.setBackgroundResource(R.drawable.icon_note_text_background_blue);
					notePaperColorId = BLUE;
				}
			}
		});

		mPreviewGray.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(notePaperColorId != GRAY){
					mNotePaper.setBackgroundResource(R.drawable.icon_note_text_background_gray);
					notePaperColorId = GRAY;
				}
			}
		});

		mPreviewGreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(notePaperColorId != GREEN){
					mNotePaper.setBackgroundResource(R.drawable.icon_note_text_background_green);
					notePaperColorId = GREEN;
				}
			}
		});

		mPreviewPink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(notePaperColorId != PINK){
					mNotePaper.setBackgroundResource(R.drawable.icon_note_text_background_pink);
					notePaperColorId = PINK;
				}
			}
		});

		mPreviewYellow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(notePaperColorId != YELLOW){
					mNotePaper.setBackgroundResource(R.drawable.icon_note_text_background_yellow);
					notePaperColorId = YELLOW;
				}
			}
		});

		mButtonSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				verifyNoteData();
			}
		});

		mButtonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cleared like the back key so finishing does not send the logout broadcast.
				close = false;
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Checks run in order: non-blank title, title not taken, non-blank text; whitespace-only input
	 * counts as blank and the note is saved only if all three pass.
	 */
	private void verifyNoteData(){

		String titleNote = mNoteTitle.getText().toString();
		if(verifyText(titleNote)){
			if(!titleExists(titleNote)){
				String textNote = mNoteText.getText().toString();
				if(verifyText(textNote)){
					this.noteTitle = titleNote;
					saveNote(titleNote, textNote);
				}else{
					Toast.makeText(SvCreateNote.this, "Note empty", Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			needToSetNoteTitle();
		}
	}

	private boolean verifyText(String text){

		if(text == null || text.trim().length() == 0){
			return false;
		}
		return true;
	}

	/**
	 * Builds the path the note would be saved under and reports it taken if a file exists there.
	 * Keeping the old title while editing skips the check, since that file is the note itself.
	 * Because names come from hashCode, a different title with the same hash also counts as taken.
	 */
	private boolean titleExists(String titleNote){
		boolean exist = false;
		String path;
		if(action.equals(CREATE_NEW_NOTE)){
			path = new StringBuilder(String.valueOf(noteFilePath)).append(titleNote.hashCode()).append(".svnt").toString();
		}else{
			if(titleNote.equals(titleEditNote)){
				return exist;
			}
			path = new StringBuilder(noteFilePath.substring(0, noteFilePath.lastIndexOf("/") + 1)).append(titleNote.hashCode()).append(".svnt").toString();
		}
		File f = new File(path);
		if(f.exists()){
			Toast.makeText(SvCreateNote.this, R.string.note_title_exists,  Toast.LENGTH_LONG).show();
			exist = true;
		}
		return exist;
	}

	private void saveNote(String title, String text){

		// A fresh task is created per save, as an AsyncTask instance can only be executed once.
		myAsyncSave = new SaveNoteData();
		myAsyncSave.execute(title,text);
	}
	
	private void needToSetNoteTitle(){

		Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		mNoteTitle.startAnimation(shakeAnimation);
		Toast.makeText(SvCreateNote.this, "Please enter a title for this note.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs saveNoteData off the UI thread behind a dialog that cannot be cancelled; the result is
	 * either an error marker or the saved file path.
	 */
	private class SaveNoteData extends AsyncTask<String, Void, String>{

		@Override
		public void onPreExecute(){
			mProgressDialog = ProgressDialog.show(SvCreateNote.this, "", 
					"Saving note. Please wait..", true, false);
		}
		
		@Override
		public String doInBackground(String... params){

			return saveNoteData(params[0], params[1]);
		}

		@Override
		public void onPostExecute(String result){
			
			try{
				// Any exception from dismissing is ignored so the result is still handled.
				if (mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
			}catch(Exception ex){}
	
			// Only these two strings are error markers from writeData; anything else is the path
			// of the written file.
			if(result.equals("IOException")){
				Toast.makeText(SvCreateNote.this, R.string.cannot_save_note_io, Toast.LENGTH_LONG).show();
			}
			else if(result.equals("NSAException")){
				Toast.makeText(SvCreateNote.this, "Error saving note.", Toast.LENGTH_SHORT).show();
			}else{
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result_title", noteTitle);
				returnIntent.putExtra("result_date", noteDate);
				returnIntent.putExtra("result_time", noteTime);
				returnIntent.putExtra("result_color", notePaperColorId);
				returnIntent.putExtra("result_file", result);
				setResult(RESULT_OK, returnIntent);
				// Cleared before finish so a successful save does not send the logout broadcast.
				close = false;
				finish();
			}
		}
	}

	private void loadNoteData(){
		myAsyncLoad = new LoadNoteData();
		myAsyncLoad.execute((Void) null);
	}

	/**
	 * Reads, decrypts and parses in the background, hands the fields to the UI thread through
	 * publishProgress, then reports a status string.
	 */
	private class LoadNoteData extends AsyncTask<Void, String, String>{

		@Override
		public void onPreExecute(){
			mProgressDialog = ProgressDialog.show(SvCreateNote.this, "", 
					"Loading note. Please wait..", true, false);
		}
		
		@Override
		public String doInBackground(Void... params){

			return loadNote();
		}

		@Override
		public void onProgressUpdate(String... values){
			setLoadedNoteData(values);
		}
		
		@Override
		public void onPostExecute(String result){
			
			try{
				if (mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
			}catch(Exception ex){}
			
			// "success" needs no action here, since onProgressUpdate has already filled the views.
			if(result.equals("cannot_read_data")){
				Toast.makeText(SvCreateNote.this, R.string.cannot_read_selected_note_data, Toast.LENGTH_LONG).show();
			}else if(result.equals("fail")){
				Toast.makeText(SvCreateNote.this, "Error loading note.", Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * Returns "cannot_read_data" on an IOException and "fail" for an empty file, a null
		 * decryption or missing tags. A NoSuchAlgorithmException leaves noteData empty, which also
		 * ends as "fail".
		 */
		private String loadNote(){

			File note = new File(noteFilePath);
			String noteData = "";
			String status;
			String[] noteValues = null;
			try {
				RandomAccessFile raf = new RandomAccessFile(note, "r");
				byte[] buf;
				try{
					long bytes = raf.length();
					if(bytes == 0){
						return "fail";
					}
					// The length is cast to int and the whole file is read into one buffer.
					buf = new byte[(int) bytes];
					raf.read(buf);
				}finally{
					raf.close();
				}
				// A null result here is reported as "fail" rather than thrown.
				byte[] data = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, buf);
				if(data == null){
					return "fail";
				}
				// Decoded with the platform default charset, which on Android is UTF-8, matching
				// how writeData encodes.
				noteData = new String(data);

			} catch (IOException e) {
				e.printStackTrace();
				return "cannot_read_data";
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} 
			if(!noteData.equals("")){
				noteValues = parseNoteData(noteData);
			}
			if(noteValues != null){
				publishProgress(noteValues);
				status = "success";
			}else{
				status = "fail";
			}
			return status;
		}

		/**
		 * Returns null unless all four markers occur. Title runs to the first <date>, date and
		 * time to the first <color>, split at the first ";", and text to the end. The color is not
		 * read back here; it comes from the intent. Without a ";" the date and time slots stay
		 * null.
		 */
		private String[] parseNoteData(String str){
			String[] values = null;
			if(str.contains(TAG_TITLE) && str.contains(TAG_DATE) && str.contains(TAG_COLOR) && str.contains(TAG_TEXT)){

				values = new String[4];

				// Holds the marker's length, added to the marker's index to skip past it.
				int titleStart = TAG_TITLE.length();
				int dateStart = str.indexOf(TAG_DATE);
				int colorStart = str.indexOf(TAG_COLOR);

				values[0] = str.substring(str.indexOf(TAG_TITLE) + titleStart, dateStart);
				// Recorded for rename detection in titleExists, writeData and addNoteToList.
				titleEditNote = values[0];
				String dateTime = str.substring(str.indexOf(TAG_DATE) + TAG_DATE.length(), colorStart);
				values[3] = str.substring(str.indexOf(TAG_TEXT) + TAG_TEXT.length(), str.length());
				if(dateTime.contains(";")){
					values[1] = dateTime.substring(0, dateTime.indexOf(";"));
					values[2] = dateTime.substring(dateTime.indexOf(";") + 1);
				}
			}
			return values;
		}
	}

	/**
	 * Runs on the UI thread via onProgressUpdate; the array order is title, date, time, text.
	 */
	private void setLoadedNoteData(String[] noteValues){
		mNoteTitle.setText(noteValues[0]);
		mTextDate.setText(noteValues[1]);
		mTextTime.setText(noteValues[2]);
		mNoteText.setText(noteValues[3]);
		this.noteDate = noteValues[1];
		this.noteTime = noteValues[2];
	}

	/**
	 * Runs on the background thread and sets noteDate and noteTime, which onPostExecute later
	 * returns to the caller. An edit is stamped with the current time; a new note keeps the time
	 * shown when the screen opened. The list entry is only written after the note file is written.
	 */
	private String saveNoteData(String title, String text) {

		if(!action.equals(CREATE_NEW_NOTE)){
			String curTime = Utils.getCurrentTime("dd/MM/yyyy HH:mm");
			String[] date = curTime.split(" "); 
			this.noteDate = date[0];
			this.noteTime = date[1];
		}
		String noteData = TAG_TITLE + title + TAG_DATE + noteDate + ";" + noteTime +
				TAG_COLOR + notePaperColorId + TAG_TEXT + text;
		String result = writeData(noteData, title);
		if(!result.equals("IOException") && !result.equals("NSAException")){
			// Entries have no terminator, e.g. "<note>Shop;3;D;T"; the next "<note>" is what ends
			// one entry.
			String noteListData = "<note>" + title + ";" + notePaperColorId + ";" + noteDate + ";" + noteTime;
			addNoteToList(noteListData);
		}
		return result;
	}

	/**
	 * Picks the path: for a new note the folder plus the title hash and ".svnt"; for an unchanged
	 * title the existing file; for a rename a new hash name in the same folder. Returns that path,
	 * or an error marker.
	 */
	private String writeData(String noteData, String title){

		File f;
		String filePath;
		if(action.equals(CREATE_NEW_NOTE)){
			filePath = new StringBuilder(String.valueOf(noteFilePath)).append(title.hashCode()).append(".svnt").toString();
		}else{
			if(title.equals(titleEditNote)){
				filePath = noteFilePath;
			}else{
				filePath = new StringBuilder(noteFilePath.substring(0, noteFilePath.lastIndexOf("/") + 1))
				.append(title.hashCode()).append(".svnt").toString();
			}
		}
		f = new File(filePath);
		try {
			byte[] encData = EncryptFile.encryptBytes(encryptionKey, noteData.getBytes("UTF-8"));
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			// Truncating first keeps a shorter ciphertext from leaving a tail of the old one.
			raf.setLength(0);
			raf.write(encData);
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
			filePath = "IOException";
			return filePath;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			filePath = "NSAException";
			return filePath;
		}
		// A renamed note is stored under a new file, so the old one is removed
		if(!action.equals(CREATE_NEW_NOTE) && !title.equals(titleEditNote)){
			File noteFile = new File(noteFilePath);
			noteFile.delete();
		}
		return filePath;
	}

	/**
	 * Decrypts the whole list, changes it, re-encrypts it and rewrites the file. An empty file
	 * gets just the new entry; a list that will not decrypt is left untouched. Errors here are
	 * only printed, so the save is still reported as a success.
	 */
	private void addNoteToList(String note){

		File f;
		String filePath;
		if(action.equals(CREATE_NEW_NOTE)){
			filePath = new StringBuilder(String.valueOf(noteFilePath)).append(NOTES_LIST_FILE.hashCode()).toString();
		}else{
			filePath = new StringBuilder(noteFilePath.substring(0, noteFilePath.lastIndexOf("/") + 1))
			.append(NOTES_LIST_FILE.hashCode()).toString();
		}
		f = new File(filePath);
		try {
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			long bytes = raf.length();
			byte[] encData;
			if(bytes == 0){
				encData = EncryptFile.encryptBytes(encryptionKey, note.getBytes("UTF-8"));
				raf.write(encData);
			}else{
				byte[] data = new byte[(int) bytes];
				raf.read(data);
				byte[] dData = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, data);
				if(dData == null){
					raf.close();
					return;
				}
				String list = new String(dData, "UTF-8");
				if(action.equals(CREATE_NEW_NOTE)){
					list = list + note;
				}else{
					// Replace the edited note's entry, keeping the entries that follow it. The ";"
					// keeps a title from matching another that merely starts with it.
					String target = "<note>" + titleEditNote + ";";
					if(list.contains(target)){
						String listBefore = list.substring(0, list.indexOf(target));
						// Adding 6, the length of "<note>", starts listAfter at the old title, so
						// the next "<note>" in it opens the following entry. Editing A into C in
						// "<note>A;1;D;T<note>B;2;D;T" gives "<note>C;..." followed by
						// "<note>B;2;D;T".
						String listAfter = list.substring(list.indexOf(target) + 6);
						String newList = listBefore + note;
						if(listAfter.contains("<note>")){
							listAfter = listAfter.substring(listAfter.indexOf("<note>"));
							newList = newList + listAfter;
						}
						list = newList;
					}else{
						// No entry for the old title is found, so the new entry is appended.
						list = list + note;
					}
				}	
				encData = EncryptFile.encryptBytes(encryptionKey, list.getBytes("UTF-8"));
				// Truncated before writing so no bytes of the longer old list remain.
				raf.setLength(0);
				raf.write(encData);
			}
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} 
	}
}
