/*
 * Lists vaulted notes whose titles contain a search query, and lets the user edit, delete or
 * unvault each match. The search intent supplies the query and the key; SearchNotes filters
 * Utils.noteSearchList in the background and feeds the matches into SearchListAdapter. Each row's
 * buttons carry the note's file path as a tag. The select methods copy that path into fields
 * before a dialog starts DeleteNote or UnvaultNotes, whose results update both the adapter and the
 * shared SvMyNotes list. The close flag decides whether leaving the screen broadcasts a logout,
 * and the activity finishes itself when that broadcast arrives.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class SvMyNotesSearchResults extends Activity {
	/**
	 * Set true in onResume and cleared by the back key or before this screen launches its own
	 * editor or file picker, so onStop broadcasts a logout only when the user leaves some other
	 * way.
	 */
	private boolean close;

	/**
	 * Action of the logout broadcast that onStop sends and bClose listens for, so sending it also
	 * finishes this activity.
	 */
	private static final String CLOSE = "com.bridarel.supervault.ACTION_LOGOUT";

	private static final String EDIT_NOTE = "supervault.edit_note_action";
	/**
	 * Value the folder picker returns when no folder was chosen; onActivityResult compares it
	 * case-insensitively and skips the unvault.
	 */
	private static final String NO_SET_FOLDER = "no_set_unhide_folder_remain_default";

	/**
	 * Colour ids stored in NoteDetails; getBackgroundId maps each to a drawable, with any other
	 * value falling back to yellow.
	 */
	private static final int BLUE = 0;
	private static final int GREEN = 1;
	private static final int GRAY = 2;
	private static final int PINK = 3;
	private static final int YELLOW = 4;

	private static final int DIALOG_DELETE = 10;
	private static final int DIALOG_UNVAULT = 11;

	/**
	 * Marker in decrypted note content; only the text after its first occurrence is exported on
	 * unvault.
	 */
	private static final String TAG_TEXT = "<text>";

	private ProgressDialog mProgressDialog;
	private ListView mListView;
	private TextView mTextView;
	private SearchListAdapter listAdapter;
	private String query;
	/**
	 * Taken from the search intent's APP_DATA bundle and left null when that bundle is absent;
	 * used for decryption and passed on to the editor.
	 */
	private byte[] encryptionKey;
	private BroadcastReceiver bClose;
	private Dialog dialog;
	private boolean sdcardAvailable;
	/**
	 * noteTag and notePosition are set when a row opens the editor and identify which entry to
	 * replace when request 0 returns.
	 */
	private String noteTag;
	private int notePosition;
	private String noteToDelete;
	private SvMyNotes myNotes;
	/**
	 * Path and title of the note chosen for unvaulting, read later by the dialog callbacks and
	 * UnvaultNotes.
	 */
	private String noteToUnvault;
	private String noteToUnvaultTitle;
	
	private SearchNotes myAsyncSearch;
	private DeleteNote myAsyncDelete;
	private UnvaultNotes unvaultAsync;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
		setContentView(R.layout.my_notes_search_layout);
		
		// On API levels above 13 the window is marked secure, keeping its content out of
		// screenshots and non-secure displays.
		if (Build.VERSION.SDK_INT > 13)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerCloseReceiver();
		mListView = (ListView) findViewById(R.id.my_notes_search_listview);
		mTextView = (TextView) findViewById(R.id.my_notes_search_textview);
		listAdapter = new SearchListAdapter(getBaseContext());
		mListView.setAdapter(listAdapter);
		
		myNotes = SvMyNotes.getInstance();
		handleIntent();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-armed on every resume, including after returning from the editor or file picker,
		// which cleared it before launching.
		close = true;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (close) {
			Intent intentClose = new Intent();
			intentClose.setAction(CLOSE);

			sendBroadcast(intentClose);
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(bClose);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Going back to the previous screen must not log the user out, so the broadcast in onStop
		// is suppressed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			close = false;

		return super.onKeyDown(keyCode, event);
	}

	public Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DELETE:
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle("Delete?");
			String msg = getResources().getString(R.string.delete_note);
			build.setMessage(msg);
			build.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteNote();
					// removeDialog discards the managed dialog so the next showDialog calls
					// onCreateDialog again and builds a fresh one.
					removeDialog(DIALOG_DELETE);
				}

			});
			build.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_DELETE);
				}

			});
			// Not cancelable, so only the two buttons can close it.
			build.setCancelable(false);
			dialog = build.create();
			break;

		case DIALOG_UNVAULT:
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_unvault_notes, (ViewGroup) findViewById(R.id.dialog_unvault_notes_root));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setTitle("Unvault note");

			final ImageView mBrowse = (ImageView) layout.findViewById(R.id.dialog_unvault_notes_image);
			final EditText mFolder = (EditText) layout.findViewById(R.id.dialog_unvault_notes_folder);
			
			builder.setPositiveButton("Unvault", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String folder = mFolder.getText().toString();

					// validPath creates a missing folder with its parents; the unvault runs only
					// if the folder exists or was created.
					if (validPath(folder))
						unvaultNotes(folder);
					else
						Toast.makeText(SvMyNotesSearchResults.this, "Invalid destination path.", Toast.LENGTH_LONG).show();
				}

			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_UNVAULT);
				}

			});

			mBrowse.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is removed and close cleared before launching the file manager
					// with request code 1, whose result onActivityResult handles.
					removeDialog(DIALOG_UNVAULT);
					close = false;
					String openAt = Environment.getExternalStorageDirectory().toString();

					Intent intent = new Intent(SvMyNotesSearchResults.this, FileManager.class);
					intent.putExtra("openAt", openAt);
					intent.putExtra("folderFor", "unhide");
					startActivityForResult(intent, 1);
				}

			});

			String defaultPath = Environment.getExternalStorageDirectory().toString();
			// The default target is a Notes folder in external storage, e.g. "/mnt/sdcard" becomes
			// "/mnt/sdcard/Notes", while a root ending in "/" gets "Notes" appended without
			// another slash.
			defaultPath += defaultPath.endsWith("/") ? "Notes" : "/Notes";
			mFolder.setText(defaultPath);
			dialog = builder.create();
			break;

		default:
			break;
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Request 0 comes from the editor. The returned fields replace the entry at notePosition
		// in the adapter and the entry tagged noteTag in the shared SvMyNotes list, keeping both
		// in step.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				Bundle data = resultData.getExtras();
				
				int colorId = data.getInt("result_color");
				String date = data.getString("result_date");
				String file = data.getString("result_file");
				String time = data.getString("result_time");
				String title = data.getString("result_title");
				
				listAdapter.resetNote(notePosition, colorId, date, file, time, title);
				listAdapter.notifyDataSetChanged();
				
				myNotes.resetNote(noteTag, colorId, date, file, time, title);
			}
		} else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
            	String folder = resultData.getStringExtra("setUnhideFolder");

            	// Request 1 comes from the folder picker; any folder other than the sentinel
            	// starts the unvault there.
            	if (!folder.equalsIgnoreCase(NO_SET_FOLDER)) {
            		unvaultNotes(folder);
            	}
            }
		}
	}

	private void registerCloseReceiver() {
		bClose = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}

		};

		registerReceiver(bClose, new IntentFilter(CLOSE));
	}

	private boolean validPath(String path) {
		File file = new File(path);
		
		if (!file.exists())
			return file.mkdirs();
		else
			return true;
	}

	private void handleIntent() {
		String action = getIntent().getAction();

		// Only an ACTION_SEARCH intent starts a search; any other intent leaves the list empty.
		if (action != null) {
			if (action.equals(Intent.ACTION_SEARCH)) {
				query = getIntent().getStringExtra(SearchManager.QUERY);
				
				Bundle appData = getIntent().getBundleExtra(
						SearchManager.APP_DATA);
				if (appData != null) {
					encryptionKey = appData.getByteArray("encryptionKey");
				}

				doNoteSearch();
			}
		}
	}

	private void doNoteSearch() {
		myAsyncSearch = new SearchNotes();
		myAsyncSearch.execute(new Void[] {null});
	}
	
	private void deleteNote() {
		myAsyncDelete = new DeleteNote();
		myAsyncDelete.execute(new Void[] {null});
	}
	
	private void unvaultNotes(String destFolder) {
		unvaultAsync = new UnvaultNotes();
		unvaultAsync.execute(destFolder);
	}

	/**
	 * Reads the whole vaulted file, decrypts it with encryptionKey, writes the text after TAG_TEXT
	 * to a new .txt file in folder, and then deletes the vaulted file. Returns "ioex" for an empty
	 * file or a failed write and "corrupted" when decryption yields null. When the decrypted
	 * content lacks the tag, no file is written, yet the vaulted file is still deleted and
	 * "success" returned.
	 */
	private String unvaultNote(String file, String title, String folder) throws IOException, NoSuchAlgorithmException {
		File noteFile = new File(file);
		String targetFile = getTargetFilePath(title, folder);

		RandomAccessFile raf = new RandomAccessFile(noteFile, "r");
		byte[] data;
		try {
			long length = raf.length();
			
			if (length == 0)
				return "ioex";
			
			data = new byte[(int) length];
			raf.read(data);
		} finally {
			raf.close();
		}
		
		byte[] decData = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, data);
		if (decData == null)
			return "corrupted";

		// new String uses the platform default charset.
		String noteData = new String(decData);
		
		// Write out only the text that follows the text tag
		if (!noteData.equals("") && noteData.contains(TAG_TEXT)) {
			// For decrypted content "abc<text>hello", the substring starts just past the tag and
			// yields "hello".
			String text = noteData.substring(noteData.indexOf(TAG_TEXT) + TAG_TEXT.length());
			
			if (!writeData(targetFile, text)) {
				return "ioex";
			}
		}
		
		// Delete vaulted note
		noteFile.delete();
		return "success";
	}
	
	/**
	 * FileWriter replaces any existing file content; the writer is closed in finally, and any
	 * IOException from opening, writing or closing makes the method return false.
	 */
	private boolean writeData(String file, String data) {		
		boolean written;
		
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			try {
				bw.write(data);
			} finally {
				bw.close();
			}
			
			written = true;
		} catch (IOException e) {
			e.printStackTrace();
			written = false;
		}
		
		return written;
	}
	
	private String getTargetFilePath(String title, String folder) {
		String path = folder + "/" + title + ".txt";
		path = path.replace("//", "/");
		
		int count = 0;
		while (true) {
			if (new File(path).exists()) {
				++count;
				
				path = folder + "/" + title + "(" + count + ")" + ".txt";
			} else {
				break;
			}
		}

		return path;
	}
	
	/**
	 * The path is kept in a field because the dialog's button handler and DeleteNote read it
	 * later.
	 */
	private void selectNoteAndDelete(String note) {
		noteToDelete = note;
		showDialog(DIALOG_DELETE);
	}
	
	private void selectNoteAndUnvault(String note) {
		noteToUnvault = note;
		// The title comes from the adapter entry with this path; "Note" is used if no entry
		// matches.
		noteToUnvaultTitle = getNoteTitle(note);

		if (noteToUnvaultTitle == null)
			noteToUnvaultTitle = "Note";
		
		showDialog(DIALOG_UNVAULT);
	}
	
	/**
	 * Linear search of the current results by file path; returns null when no entry matches.
	 */
	private String getNoteTitle(String note) {
		String title = null;
		
		for (int i = 0; i < listAdapter.getCount(); ++i) {
			if (listAdapter.getItem(i).getFileName().equals(note)) {
				title = listAdapter.getItem(i).getTitle();
				break;
			}
		}
		
		return title;
	}
	
	/**
	 * Matching is a case-insensitive substring test on titles, so query "Shop" matches "my
	 * shopping list". Each match is passed as five strings through publishProgress, so
	 * searchResults is only changed on the UI thread. The colour travels as text and is parsed
	 * back in onProgressUpdate.
	 */
	private class SearchNotes extends AsyncTask<Void, String, String> {

		public void onPreExecute() {}
		
		public String doInBackground(Void... voids) {
			NoteDetails note;
	    	for (int i = 0; i < Utils.noteSearchList.size(); ++i) {
	    		note = Utils.noteSearchList.get(i);
	    		if (note.getTitle().toLowerCase().contains(query.toLowerCase())) {
	    			publishProgress("" + note.getColor(), note.getDate(), note.getFileName(), note.getTime(), note.getTitle());
	    		}
	    	}
	    	
	    	return "success";
		}

		public void onProgressUpdate(String... values) {
			int id = Integer.parseInt(values[0]);
			listAdapter.searchResults.add(new NoteDetails(id, values[1], values[2], values[3], values[4]));
		}
		
		public void onPostExecute(String result) {
			listAdapter.notifyDataSetChanged();
			// Singular wording for exactly one result, otherwise e.g. "0 results" or "3 results".
			if (listAdapter.getCount() == 1)
				mTextView.setText("1 result for \"" + query + "\"");
			else
				mTextView.setText(listAdapter.getCount() + " results for \"" + query + "\"");
		}
	}
	
	/**
	 * Deletes the chosen note's file. Only when the delete succeeds is the entry removed from the
	 * adapter and the shared list; otherwise a toast is shown and the list is unchanged.
	 */
	private class DeleteNote extends AsyncTask<Void, Void, String> {

		public void onPreExecute() {
			mProgressDialog = ProgressDialog.show(SvMyNotesSearchResults.this, "", "Deleting note. Please wait..", true, false);
		}
		
		public String doInBackground(Void... voids) {
			String result = "";

			File vaultedNote = new File(noteToDelete);
			if (vaultedNote.delete())
				result = "success";
			
			return result;
		}
		
		public void onPostExecute(String result) {
			try {
				// Any exception from checking or dismissing the progress dialog is swallowed, so
				// the result handling below still runs.
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			} catch (Exception e) {}
			
			if (result.equals("success")) {
				listAdapter.removeNote(noteToDelete);
				myNotes.removeNoteFromList(noteToDelete);
			} else
				Toast.makeText(SvMyNotesSearchResults.this, R.string.not_all_notes_deleted_from_list, Toast.LENGTH_SHORT).show();

			listAdapter.notifyDataSetChanged();
			if (listAdapter.getCount() == 1)
				mTextView.setText("1 result for \"" + query + "\"");
			else
				mTextView.setText(listAdapter.getCount() + " results for \"" + query + "\"");
		}
	} 
	
	/**
	 * Holds the search results shown in the list; SearchNotes appends to searchResults directly
	 * and then calls notifyDataSetChanged.
	 */
	private class SearchListAdapter extends BaseAdapter {
		private ArrayList<NoteDetails> searchResults;
		private ViewHolder holder;
		private LayoutInflater mInflater;

		public SearchListAdapter(Context context) {
			searchResults = new ArrayList<NoteDetails>();
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return searchResults.size();
		}

		public NoteDetails getItem(int position) {
			return searchResults.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Removes only the first entry whose file path matches; no match leaves the list
		 * unchanged.
		 */
		public void removeNote(String note) {
			for (int i = 0; i < getCount(); ++i) {
				if (getItem(i).getFileName().equals(note)) {
					searchResults.remove(i);
					break;
				}
			}
		}
		
		/**
		 * Out-of-range positions are ignored, including the -1 that getPosInListByFileName returns
		 * for an unknown path.
		 */
		public void resetNote(int pos, int color, String date, String fileName, String time, String title) {
			if (pos < getCount() && pos > -1)
				searchResults.set(pos, new NoteDetails(color, date, fileName, time, title));
		}

		/**
		 * Row views are recycled, with their child views cached in a ViewHolder stored as the
		 * row's tag. The note's path is set as the tag of the root, delete and unvault views on
		 * every bind, so the click listeners read the path of the note the row currently shows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.my_notes_list_item_layout, null);

				holder = new ViewHolder();

				holder.mDelete = (Button) convertView.findViewById(R.id.my_note_preview_delete_button);
				holder.mUnvault = (Button) convertView.findViewById(R.id.my_note_preview_unvault_button);
				holder.mCheck = (CheckBox) convertView.findViewById(R.id.my_note_preview_check_box);
				holder.mRoot = (LinearLayout) convertView.findViewById(R.id.my_note_preview_root);
				holder.mDate = (TextView) convertView.findViewById(R.id.my_note_preview_date);
				holder.mTime = (TextView) convertView.findViewById(R.id.my_note_preview_time);
				holder.mTitle = (TextView) convertView.findViewById(R.id.my_note_preview_title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.mRoot.setTag(searchResults.get(position).getFileName());
			holder.mDelete.setTag(searchResults.get(position).getFileName());
			holder.mUnvault.setTag(searchResults.get(position).getFileName());
			
			holder.setViews(position);
			holder.setActions();

			return convertView;
		}

		/**
		 * Returns the colour of the entry with this path, or 4 (YELLOW) when no entry matches.
		 */
		public int getColorIdByTag(String tag) {
			int color = 4;

			for (int i = 0; i < getCount(); ++i) {
				if (getItem(i).getFileName().equals(tag)) {
					color = getItem(i).getColor();
					break;
				}
			}

			return color;
		}
		
		/**
		 * Returns the index of the first entry with this path, or -1 when none matches.
		 */
		public int getPosInListByFileName(String tag) {
			int pos = -1;
			
			for (int i = 0; i < getCount(); ++i) {
				if (getItem(i).getFileName().equals(tag)) {
					pos = i;
					break;
				}
			}
			
			return pos;
		}
		
		private class ViewHolder {
			private LinearLayout mRoot;
			private TextView mDate;
			private TextView mTime;
			private TextView mTitle;
			private Button mDelete;
			private Button mUnvault;
			private CheckBox mCheck;

			private void setViews(int position) {
				NoteDetails note = searchResults.get(position);
				int colorId = getBackgroundId(note.getColor());

				mRoot.setBackgroundResource(colorId);
				mDate.setText(note.getDate());
				mTime.setText(note.getTime());	
				mTitle.setText(note.getTitle());
				
				// The checkbox is always hidden in this list.
				mCheck.setVisibility(View.GONE);
			}

			private void setActions() {
				mRoot.setOnClickListener(new View.OnClickListener() {

					// Opens the editor with request code 0. Saving the position and path lets
					// onActivityResult update this entry, and close is cleared so launching the
					// editor doesn't trigger a logout.
					public void onClick(View v) {								
						String tag = v.getTag().toString();
						int colorId = getColorIdByTag(tag);
						
						notePosition = getPosInListByFileName(tag);						
						noteTag = tag;

						close = false;
						Intent editNoteIntent = new Intent(SvMyNotesSearchResults.this, SvCreateNote.class);
						editNoteIntent.putExtra("note_action", EDIT_NOTE);
						editNoteIntent.putExtra("note_path", tag);
						editNoteIntent.putExtra("note_key", encryptionKey);
						editNoteIntent.putExtra("note_color_id", colorId);
						
						startActivityForResult(editNoteIntent, 0);
					}

				});
				
				mDelete.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						String tag = v.getTag().toString();
						selectNoteAndDelete(tag);
					}

				});

				mUnvault.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						String tag = v.getTag().toString();
						selectNoteAndUnvault(tag);
					}

				});
			}

			/**
			 * Maps BLUE to PINK to their drawables; YELLOW and any unknown id use the yellow
			 * background.
			 */
			private int getBackgroundId(int colorId) {
				int id;

				switch (colorId) {
				case BLUE:
					id = R.drawable.icon_note_preview_background_blue;
					break;

				case GREEN:
					id = R.drawable.icon_note_preview_background_green;
					break;

				case GRAY:
					id = R.drawable.icon_note_preview_background_gray;
					break;

				case PINK:
					id = R.drawable.icon_note_preview_background_pink;
					break;

				case YELLOW:
				default:
					id = R.drawable.icon_note_preview_background_yellow;
					break;
				}

				return id;
			}
		}
	}
	
	/**
	 * The SD card state is read on the UI thread before the background work, and an unavailable
	 * card yields "ioex" without touching files. Each result maps to an outcome in onPostExecute:
	 * success removes the note from both lists, while "ioex" and "corrupted" show a toast.
	 */
	private class UnvaultNotes extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(SvMyNotesSearchResults.this, "", "Unvault note. Please wait...", true, false);
			sdcardAvailable = Utils.getSDCardState();
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			
			if (!sdcardAvailable) {
				result = "ioex";
			} else {
				result = "success";
				
				try {
					result = unvaultNote(noteToUnvault, noteToUnvaultTitle, params[0]);
				} catch (NoSuchAlgorithmException e) {
					Utils.catchEx(e);
				} catch (IOException e) {
					result = "ioex";
				}
			}
			
			return result;
		}
		
		protected void onPostExecute(String result) {
			try {
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			} catch (Exception e) {}
			
			// Only a successful unvault removes the entry, and the count text is refreshed in
			// every case.
			if (result.equals("success")) {
				listAdapter.removeNote(noteToUnvault);
				myNotes.removeNoteFromList(noteToUnvault);
			} else if (result.equals("ioex")) {
				Toast.makeText(SvMyNotesSearchResults.this, "Note can not be unvaulted. Your SD card may be removed or mounted to a PC as USB storage device.", Toast.LENGTH_SHORT).show();
			} else if (result.equals("corrupted")) {
				Toast.makeText(SvMyNotesSearchResults.this, "Note can not be unvaulted. This note may be corrupted.", Toast.LENGTH_SHORT).show();
			}
			
			listAdapter.notifyDataSetChanged();
			if (listAdapter.getCount() == 1)
				mTextView.setText("1 result for \"" + query + "\"");
			else
				mTextView.setText(listAdapter.getCount() + " results for \"" + query + "\"");
		}
	}
}
