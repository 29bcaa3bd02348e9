/*
 * Shows the encrypted notes kept in the vault's notes folder as a list and handles creating,
 * editing, deleting, searching and unvaulting them. LoadMyNotes gets the key and decrypts the
 * notes list file into the scratch notes list. When that file is missing, empty, undecryptable or
 * disagrees with the number of note files, it rebuilds the list from the note files, then copies
 * everything into NoteListAdapter on the UI thread. Selection is held in two places that must
 * change together: the selectedNotes map (note file path to title) and the adapter's own path list
 * that drives the check boxes. Deleting rewrites the list file from the adapter's rows, while
 * unvaulting hands the selection to a service and follows it through broadcasts; onStop sends the
 * logout broadcast unless an in-app screen was opened or Back was pressed.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SvMyNotes extends Activity {
	
	/**
	 * The file manager returns this value under "setUnhideFolder" when no folder was picked;
	 * onActivityResult compares it case-insensitively and then skips the unvault.
	 */
	private static final String NO_SET_FOLDER = "no_set_unhide_folder_remain_default";
	/**
	 * Ids passed to showDialog and built in onCreateDialog; removeDialog drops the cached instance
	 * so the next showDialog rebuilds it with the current selection.
	 */
	private static final int DIALOG_DELETE = 10;
	private static final int DIALOG_UNVAULT = 11;
	private static final int DIALOG_SERVICE_IS_RUNNING = 12;
	
    private Dialog dialog;
    /**
     * True while rows show check boxes instead of their buttons; it also picks which menu group
     * onPrepareOptionsMenu shows.
     */
    private boolean inSelectMode;
    /**
     * Stays false until the first onResume, which only sets it, so the refresh in onResume skips
     * the pass right after onCreate.
     */
    private boolean resume;
    /**
     * Set on every onResume and cleared before opening an in-app screen or on Back; if it is still
     * set in onStop, the logout broadcast goes out.
     */
    private boolean close;
    /**
     * Create and edit both use request code 0, so this records which one is pending for
     * onActivityResult.
     */
    private String startActivityFor;
    /**
     * Null until LoadMyNotes obtains it; then passed to the editor, the search and the unvault
     * service.
     */
    private byte[] encryptionKey;
    /**
     * Adapter position of the row last tapped; onActivityResult replaces that row after an edit.
     */
    private int nPosInList;
    /**
     * Files in the notes folder minus the key file and the list file; compared with the parsed
     * list size to detect a stale list file.
     */
    private int notesOnSD;
    /**
     * Last counts reported by the unvault service; the "Show progress" button reopens the dialog
     * from them.
     */
    private int progressSize;
    private int progress;
    
    private Button mCreateButton;
    private CheckBox mSelectBox;
    private LinearLayout mBottomControls;
    private LinearLayout mCreateControls;
    private LinearLayout mDeleteButton;
    private LinearLayout mSelectControls;
    private LinearLayout mUnvaultButton;
    private TextView mTextView;
    private ListView mListView;
    private RelativeLayout mRelativeLayout;
    private ProgressDialog mProgressDialog;
    /**
     * Progress dialog for unvaulting, shared by UnvaultNotes, the "Show progress" button and
     * brUnvault.
     */
    private ProgressDialog dialogProgress;
    private NoteListAdapter noteAdapter;
    private DatabaseHelper mDbh;
    private String vaultPath;
    
    /**
     * Action of the unvault service's broadcasts, which brUnvault handles.
     */
    private static final String INTENT_ACTION = "com.bridarel.supervault.UNVAULT_NOTES_SERVICE";
    private BroadcastReceiver brClose;
    /**
     * Logout action; this activity both sends it from onStop and finishes itself on receiving it.
     */
    private static final String CLOSE = "com.bridarel.supervault.ACTION_LOGOUT";
    /**
     * On disk the list file is named by the decimal hashCode of this string, not by the string
     * itself.
     */
    private static final String NOTES_LIST_FILE = "myNotes_list_file";
    private static final String NOTES_FOLDER_PATH = "/SuperVault/Notes/";
    
    private DeleteNotes deleteAsync;
    private LoadMyNotes loadAsync;
    private UnvaultNotes unvaultAsync;
    
    /**
     * Scratch list filled on the loader's background thread; LoadMyNotes.onPostExecute copies it
     * into the adapter and then empties it.
     */
    private ArrayList<NoteDetails> notes = new ArrayList<NoteDetails>();
    /**
     * Keys are note file paths and values are titles; the whole map is handed to the unvault
     * service.
     */
    private HashMap<String, String> selectedNotes = new HashMap<String, String>();
    
    /**
     * Color ids stored with each note; getBackgroundId maps them to row backgrounds, and any id
     * without its own case gets yellow.
     */
    private static final int BLUE = 0;
    private static final int GREEN = 1;
    private static final int GRAY = 2;
    private static final int PINK = 3;
    private static final int YELLOW = 4;
    
    /**
     * Set in onCreate and returned by getInstance; it holds the most recently created activity and
     * is not cleared in onDestroy.
     */
    private static SvMyNotes instance;
    private BroadcastReceiver brUnvault;
    private static final String CREATE_NEW_NOTE = "supervault.create_new_note_action";
	private static final String EDIT_NOTE = "supervault.edit_note_action";
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_notes_layout);
        
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail; it is
        // only added above API 13.
        if (Build.VERSION.SDK_INT > 13) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        
        // Both receivers are registered first, before anything can trigger a logout or unvault
        // broadcast; onDestroy unregisters them.
        registerCloseReceiver();
        instance = this;
        mCreateButton 		= (Button) 			findViewById(R.id.my_notes_create_note_button);
        mSelectBox 			= (CheckBox) 		findViewById(R.id.my_notes_checkbox_select_all);
        mBottomControls 	= (LinearLayout) 	findViewById(R.id.my_notes_bottom_controls);
        mCreateControls 	= (LinearLayout) 	findViewById(R.id.my_notes_create_note);
        mDeleteButton 		= (LinearLayout) 	findViewById(R.id.my_notes_delete_button);
        mSelectControls 	= (LinearLayout) 	findViewById(R.id.my_notes_select_all_notes);
        mUnvaultButton 		= (LinearLayout) 	findViewById(R.id.my_notes_unvault_button);
        mListView 			= (ListView) 		findViewById(R.id.my_notes_list_view);
        mRelativeLayout		= (RelativeLayout) 	findViewById(R.id.my_notes_widget_no_notes);
        mTextView 			= (TextView) 		findViewById(R.id.my_notes_number_notes);
        
        noteAdapter = new NoteListAdapter(getBaseContext());
        mListView.setAdapter(noteAdapter);
        
        // vaultPath must be set before loadNotes, because every path the loader builds starts with
        // it.
        vaultPath = getVaultPath();
        setupActions();
        // Loading runs on an AsyncTask, so the list is still empty when onCreate returns.
        loadNotes();
        
        resume = false;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Set again each time the screen returns, undoing the clear made before a child screen was
    	// launched.
    	close = true;
    	// The public removeNote and resetNote change the adapter without notifying it, so later
    	// resumes redraw the list and the count.
    	if (resume) {    		
    		noteAdapter.notifyDataSetChanged();
    		mTextView.setText("(" + noteAdapter.getCount() + ")");
    	} else {
    		resume = true;
    	}
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	// Only a departure that is neither Back nor an in-app screen logs out; brClose receives
    	// this broadcast too and finishes this activity.
    	if (close) {
    		Intent intentClose = new Intent();
        	intentClose.setAction(CLOSE);
			sendBroadcast(intentClose);
		}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(brClose);
    	unregisterReceiver(brUnvault);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen normally, so clearing close stops onStop from broadcasting a
		// logout.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			close = false;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public boolean onSearchRequested() {    	
    	// The search screen belongs to the app, so stopping for it must not log out.
    	close = false;
    	String path = vaultPath + NOTES_FOLDER_PATH + NOTES_LIST_FILE.hashCode();
    	// The search gets a copy of the adapter's rows through a static field, plus the key and
    	// the list file path in the app-data bundle.
    	Utils.noteSearchList = new ArrayList<NoteDetails>(noteAdapter.getNotesList());
    	
    	Bundle appData = new Bundle();
		appData.putByteArray("encryptionKey", encryptionKey);
		appData.putString("notesListPath", path);
    	startSearch(null, false, appData, false);
    	
    	return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater mInflater = getMenuInflater();
    	mInflater.inflate(R.menu.menu_notes, menu);
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	
    	// Select mode swaps to the second menu group and shows the select icon as on.
    	if (inSelectMode) {
    		menu.setGroupVisible(R.id.menu_notes_main_group, false);
    		menu.setGroupVisible(R.id.menu_notes_second_group, true);
    		menu.findItem(R.id.menu_notes_select_all).setIcon(R.drawable.icon_select_mode_on);
    	} else {
    		menu.setGroupVisible(R.id.menu_notes_main_group, true);
    		MenuItem mItem = menu.findItem(R.id.menu_notes_select_all);
    		mItem.setIcon(R.drawable.icon_select_mode_off);
    		mItem.setVisible(true);
    		
    		// With no notes, select-all and search are hidden from the main menu.
    		if (noteAdapter.getCount() == 0) {
    			mItem.setVisible(false);
    			menu.findItem(R.id.menu_notes_search).setVisible(false);
    		}
    	}
    	
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		
		switch (item.getItemId()) {
		
		case R.id.menu_notes_create:	createNote();		
										break;
		
		case R.id.menu_notes_search:	enterSearchMode();
										break;
										
		// Toggles select mode; setSelectMode also clears any selection.
		case R.id.menu_notes_select_all:
										if (inSelectMode) {
											setSelectMode(false);
										} else {
											setSelectMode(true);
										}
										break;
		
		default: 						retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
    
    @Override
    public Dialog onCreateDialog(int id) {
    	switch (id) {
    	case DIALOG_DELETE:
    					AlertDialog.Builder build = new AlertDialog.Builder(this);
    					build.setTitle("Delete?");
    					// Picks singular or plural text from the selection size; the count is
    					// current because both buttons remove the dialog.
    					String msg = selectedNotes.size() == 1 ? getResources().getString(R.string.delete_note) : getResources().getString(R.string.delete_notes); 
    					build.setMessage(msg);
    					build.setPositiveButton("Delete",
    							new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The delete runs asynchronously over selectedNotes;
										// removeDialog makes the next delete build a new dialog.
										deleteSelectedNotes();
										removeDialog(DIALOG_DELETE);
									}
								});
    					build.setNegativeButton("Cancel",
    							new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										removeDialog(DIALOG_DELETE);
									}
								});
    					// Not cancelable, so it closes only through Delete or Cancel.
    					build.setCancelable(false); 
    					dialog = build.create();
    					break;
    					
    	case DIALOG_UNVAULT:
    					LayoutInflater inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    					View layout=inflater.inflate(R.layout.dialog_unvault_notes,(ViewGroup) findViewById(R.id.dialog_unvault_notes_root));
    					
    					AlertDialog.Builder builder=new AlertDialog.Builder(this);
    					builder.setView(layout);
    					
    					if (selectedNotes.size()>1) {
    						builder.setTitle("Unvault selected notes");
    					} else {
    						builder.setTitle("Unvault selected note");
    					}
    					
    					ImageView mBrowse=(ImageView)layout.findViewById(R.id.dialog_unvault_notes_image);
    					EditText mFolder=(EditText)layout.findViewById(R.id.dialog_unvault_notes_folder);
    					
    					builder.setPositiveButton("Unvault",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String folder=mFolder.getText().toString();
								// validPath creates the folder when it is missing, so a new
								// destination is accepted if mkdirs succeeds.
								if (validPath(folder)) {
		    						unvaultNotes(folder);
		    					} else {
		    						Toast.makeText(SvMyNotes.this, "Invalid destination path.", Toast.LENGTH_LONG).show();
		    					}
							}
						});
    					builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeDialog(DIALOG_UNVAULT);
							}
						});
    					mBrowse.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Closes this dialog and opens the file manager at the external
								// storage root; the chosen folder comes back in onActivityResult
								// with request code 21.
								removeDialog(DIALOG_UNVAULT);
								close = false;
								String openAt=Environment.getExternalStorageDirectory().toString();
								Intent intent=new Intent(SvMyNotes.this,FileManager.class);
								intent.putExtra("openAt", openAt);
								intent.putExtra("folderFor", "unhide");
								SvMyNotes.this.startActivityForResult(intent, 21);
							}
						});
    					String defaultPath=Environment.getExternalStorageDirectory().toString();
    					// Adds a separator only when the root lacks a trailing slash, e.g.
    					// "/sdcard" becomes "/sdcard/Notes".
    					defaultPath+=defaultPath.endsWith("/") ? "Notes" : "/Notes";
    					mFolder.setText(defaultPath);
    					dialog=builder.create();
    					break;
    					
    	case DIALOG_SERVICE_IS_RUNNING:
    					AlertDialog.Builder build2=new AlertDialog.Builder(this);
    					build2.setTitle("Unvault notes in progress.");
    					String msg2=getResources().getString(R.string.unvault_note_in_progress);
    					build2.setMessage(msg2);
    					build2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeDialog(DIALOG_SERVICE_IS_RUNNING);
							}
						});
    					build2.setNegativeButton("Show progress", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeDialog(DIALOG_SERVICE_IS_RUNNING);
								// Equal counts mean the service reported every note done, and both
								// are still 0 if no update has arrived; either way a toast is
								// shown instead of a dialog.
								if (progress == progressSize) {
									Toast.makeText(SvMyNotes.this, R.string.unvault_note_process_terminated, Toast.LENGTH_LONG).show();
								} else {
									// A new dialog seeded with the last reported counts; further
									// Service_UPDATE broadcasts keep advancing it.
									dialogProgress = new ProgressDialog(SvMyNotes.this);
									dialogProgress.setMessage("Moving/Unvaulting selected files...");
									dialogProgress.setCancelable(true);
									dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									dialogProgress.setMax(progressSize);
									dialogProgress.show();
									dialogProgress.setProgress(progress);
								}
							}
						});
    					dialog = build2.create();
    	}
    	return dialog;
    }
    
    private void registerCloseReceiver() {
		// Any logout broadcast finishes this activity, including the one it sends from its own
		// onStop.
		brClose = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SvMyNotes.this.finish();
			}
		};
		brUnvault = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The service puts the broadcast type in "intent_message" and the outcome in
				// "intent_result".
				String message = intent.getStringExtra("intent_message");
				if (message.equals("Service_FINISH")) {
					String result=intent.getStringExtra("intent_result");
					ArrayList<String> unvNotes=intent.getStringArrayListExtra("unvaulted_notes");
					// Both "success" and "ioex" remove the notes listed in "unvaulted_notes" from
					// the list; "ioex" also shows a warning.
					if (result.equals("success") || result.equals("ioex")) {
						refreshData(unvNotes);
						if (result.equals("ioex")) {
							Toast.makeText(SvMyNotes.this, R.string.io_error_unvaulting_files, Toast.LENGTH_LONG).show();
						}
					} else if (result.equals("corrupted")) {
						// "corrupted" shows a message and leaves the list unchanged.
						Toast.makeText(SvMyNotes.this, "Some files are corrupted and cannot be unvaulted.", Toast.LENGTH_LONG).show();
					}
					
					// Dismissal is guarded because the user may already have cancelled the
					// cancelable dialog.
					if (dialogProgress!=null && dialogProgress.isShowing()) {
						try {
							dialogProgress.dismiss();
						} catch (Exception e) {}
					}
				} else if (message.equals("Service_UPDATE")) {					
					// Counts are stored even when no dialog is on screen, so "Show progress" can
					// resume from them.
					progress=intent.getIntExtra("progress_count", 0);
					progressSize=intent.getIntExtra("progress_size", 0);
					if (dialogProgress!=null && dialogProgress.isShowing()) {
						dialogProgress.setProgress(progress);
					}
					// Once the count reaches the total, the dialog turns indeterminate with
					// "Refresh..." until the finish broadcast dismisses it.
					if (progress==progressSize && dialogProgress!=null && dialogProgress.isShowing()) {
						dialogProgress.setIndeterminate(true);
						dialogProgress.setMessage("Refresh...");
					}
				}
			}
		};
		registerReceiver(brClose, new IntentFilter(CLOSE));
		registerReceiver(brUnvault, new IntentFilter(INTENT_ACTION));
	}
    
    private void refreshData(ArrayList<String> unvNotes) {
		// Leaving select mode empties both selection sets before the unvaulted rows are removed.
		setSelectMode(false);
		
		// Rows are removed by file path; paths not in the list are ignored.
		for (int i=0; i<unvNotes.size(); i++) {
			noteAdapter.removeNote(unvNotes.get(i));
		}
		noteAdapter.notifyDataSetChanged();
		mTextView.setText("("+noteAdapter.getCount()+")");
		
		// An emptied list swaps to the no-notes placeholder.
		if (noteAdapter.getCount()==0) {
			mListView.setVisibility(View.GONE);
			mRelativeLayout.setVisibility(View.VISIBLE);
		}
	}
    
    private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // Checks every running service for the unvault service's class name; callers refuse a
	    // second unvault while it runs.
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.bridarel.supervault.UnvaultNoteService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
    
    public static SvMyNotes getInstance() {
    	return instance;
    }
    
   private String getVaultPath() {
	   // The database helper is opened only for this lookup and closed right after.
	   mDbh = new DatabaseHelper(this);
	   String path = mDbh.getDBVaultPath();
	   mDbh.close();
	   return path;
   }
   
   private void setupActions() {
	   mCreateControls.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			createNote();				
		}	
	});
	
	mCreateButton.setOnClickListener(new OnClickListener() {	
		@Override
		public void onClick(View v) {
			createNote();		
		}
	});	
	   												
	  mSelectControls.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// If every note is already selected this unselects all; otherwise it selects all and
			// checks the box.
			if (selectedNotes.size() == noteAdapter.getCount()) {
				selectAllNotes(false);
				mSelectBox.setChecked(false);
			} else {
				mSelectBox.setChecked(true);
				selectAllNotes(true);
			}
		}
	  });
	  
	  mSelectBox.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The click has already toggled the box, so its new state is the request.
			if (mSelectBox.isChecked()) {
				selectAllNotes(true);
			} else {
				selectAllNotes(false);
			}
		}
	});
	
	mDeleteButton.setOnClickListener(new OnClickListener() {	
		@Override
		public void onClick(View v) {
			// Acts on the current selection and asks for confirmation first.
			if (selectedNotes.size() > 0) {
				showDialog(DIALOG_DELETE);
			} else {
				Toast.makeText(SvMyNotes.this, "No notes selected to be deleted.",
						Toast.LENGTH_LONG).show();
			}
		}
	});	
	
	mUnvaultButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A running unvault service blocks any new unvault and offers its progress instead.
			if (isMyServiceRunning()) {
				showDialog(DIALOG_SERVICE_IS_RUNNING);
			} else if (selectedNotes.size() > 0) {
				showDialog(DIALOG_UNVAULT);
			} else {
				Toast.makeText(SvMyNotes.this, "No notes selected to be unvaulted.",
						Toast.LENGTH_LONG).show();
			}			
		}
	});
}
   
private boolean validPath(String path) {
	File f=new File(path);
	// An existing path passes, even when it is a file; otherwise it tries to create the
	// directories and returns whether that worked.
	return f.exists() ?  true : f.mkdirs();
}
   
private void createNote() {
	close = false;
	// The editor gets the folder path, since the new note has no file yet, plus the key; its
	// result returns with request code 0.
	String path = vaultPath + NOTES_FOLDER_PATH;
	startActivityFor = CREATE_NEW_NOTE;
	Intent createNoteIntent = new Intent(this, SvCreateNote.class);
	createNoteIntent.putExtra("note_action", CREATE_NEW_NOTE);
	createNoteIntent.putExtra("note_path", path);
	createNoteIntent.putExtra("note_key", encryptionKey);
	startActivityForResult(createNoteIntent, 0);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
	if (requestCode == 0) {
		if (resultCode == RESULT_OK) {
			// A saved note means the list is no longer empty, so the placeholder is swapped for
			// the list.
			mRelativeLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			
			Bundle data = resultData.getExtras();
			int colorId = data.getInt("result_color");
			String date = data.getString("result_date");
			String file = data.getString("result_file");
			String time = data.getString("result_time");
			String title = data.getString("result_title");
			
			// New notes go to the top; edits replace the row at nPosInList, recorded when that row
			// was tapped.
			if (startActivityFor.equals(CREATE_NEW_NOTE)) {
				noteAdapter.addNewNote(colorId, date, file, time, title);
				noteAdapter.notifyDataSetChanged();
				
			} else {	// EDIT_NOTE
				noteAdapter.resetNote(nPosInList, colorId, date, file, time, title);
				noteAdapter.notifyDataSetChanged();
			}
			mTextView.setText("(" + noteAdapter.getCount() + ")");
		}
	} else if(requestCode == 21 && resultCode == RESULT_OK){
		String folder=resultData.getStringExtra("setUnhideFolder");
		// The sentinel means no folder was chosen, so nothing is unvaulted.
		if (!folder.equalsIgnoreCase(NO_SET_FOLDER)) {
			unvaultNotes(folder);
		}else if(!inSelectMode){
			// A single-row unvault filled selectedNotes outside select mode, so it is dropped; in
			// select mode the user's selection stays.
			selectedNotes.clear();
		}
	}
}
   
   private void enterSearchMode() {
	   onSearchRequested();
   }
   
   private void setSelectMode(boolean mode) {
		inSelectMode = mode;
		// The adapter clears its path list here, and the map is cleared right after, so both sets
		// start empty together.
		noteAdapter.setInSelectModeAdapter(mode);
		selectedNotes.clear();
		
		mSelectBox.setChecked(false);
		
		// Select mode shows the bottom controls and the select-all row and hides the create
		// controls; leaving it does the opposite.
		if (mode) {
			mBottomControls.setVisibility(View.VISIBLE);
			mCreateControls.setVisibility(View.GONE);
			mSelectControls.setVisibility(View.VISIBLE);
		} else {
			mBottomControls.setVisibility(View.GONE);
			mCreateControls.setVisibility(View.VISIBLE);
			mSelectControls.setVisibility(View.GONE);
		}
	}
	
	private void selectAllNotes(boolean select) {
		// Both sets are emptied first, so select-all starts from nothing and selectNote rebuilds
		// the map from scratch.
		selectedNotes.clear();
		noteAdapter.unselectAllNotes();
		noteAdapter.notifyDataSetChanged();
		if (select) {
			// The adapter then calls selectNote for each row.
			selectAllNotes();
		}
	}
	
	private void selectAllNotes() {
		selectedNotes.clear();
		noteAdapter.selectAllNotes();
		noteAdapter.notifyDataSetChanged();
	}
	
	private void selectNote(String note, String title) {
		// Duplicate paths are ignored.
		if (!selectedNotes.containsKey(note)) {
			selectedNotes.put(note, title);
		}
		
		// The box is checked once the map holds every row, e.g. selecting the third of three notes
		// checks it.
		if (selectedNotes.size() == noteAdapter.getCount()) {
			mSelectBox.setChecked(true);
		}
	}
	
	private void selectNoteAndDelete(String note, String title) {
		// A row's delete button replaces any selection with that single note.
		selectedNotes.clear();
		selectedNotes.put(note, title);
		showDialog(DIALOG_DELETE);
	}
	
	private void selectNoteAndUnvault(String note,String title){
		// A row's unvault button replaces the selection with its note, unless a service run is
		// already in progress.
		if (isMyServiceRunning()) {
			showDialog(DIALOG_SERVICE_IS_RUNNING);
		} else {
			selectedNotes.clear();
			selectedNotes.put(note, title);
			showDialog(DIALOG_UNVAULT);
		}
	}
	
	private void unselectNote(String note) {
		// The count is compared before removal, so the box is unchecked only when going from all
		// selected to one fewer.
		if (selectedNotes.size() == noteAdapter.getCount()) {
			mSelectBox.setChecked(false);
		}
		selectedNotes.remove(note);
	}
	
   private void loadNotes() {
	   loadAsync =  new LoadMyNotes();
	   loadAsync.execute(new Void[] {null});
   }
   
   private void deleteSelectedNotes() {
	   deleteAsync = new DeleteNotes();
	   deleteAsync.execute(new Void[] {null});
   }
   
   private String getMyNotesList() {
	   String notesFolder = vaultPath + NOTES_FOLDER_PATH;
	   // The list file sits in the notes folder under the hash-based name.
	   String notesListFile = notesFolder + NOTES_LIST_FILE.hashCode();
	   String result = "success";
	   
	   // get files count in the SV notes folder
	   int filesNr = new File(notesFolder).list().length;
	   
	   File notesFile = new File(notesListFile);
	   // LoadMyNotes uses the status returned here to decide whether the list file is rebuilt.
	   if (!notesFile.exists()) {
		   if (filesNr > 1) {			// 1 is the crypto key file
			   // notes file missing. notes exist in the SD folder. must restore the notes file
			   result = "notes_file_missing";
		   } else {
			   // no notes
			   result = "no_notes";
		   }
		   
	   } else {
		   // E.g. key file, list file and three notes give filesNr 5 and notesOnSD 3; LoadMyNotes
		   // rebuilds the list if it parses to any other count.
		   notesOnSD = filesNr - 2;		// the two files are .vkey(the vault key) and myNotes_list_file(where notes data are stored)
		   
		   String listData = "";
		   try {
			   RandomAccessFile raf = new RandomAccessFile(notesFile, "r");
			   long ln = raf.length();
			   if (ln == 0) {			// the notes list file was corrupted or erased. We must restore the list file
				   raf.close();
				   // E.g. filesNr 3 means a note file exists beside the key and list files, so the
				   // list is rebuilt; filesNr 2 means there are no notes.
				   result = filesNr > 2 ? "notes_file_broken" : "no_notes";
				   return result;
			   }
			   // The whole file is read in one call into a buffer sized from its length.
			   byte [] data = new byte [(int) ln];
			   raf.read(data);
			   raf.close();
			   
			   // Decryption failure returns null instead of throwing, and that status triggers a
			   // rebuild.
			   byte [] decData = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, data);
			   if (decData == null) {	// cannot decrypt
				   return "notes_file_corrupted";
			   }
			   
			   listData = new String(decData);
			   
		   } catch(IOException e) {
			   e.printStackTrace();
			   return "cannot_read_data";
			   
		   } catch(NoSuchAlgorithmException e) {
			   e.printStackTrace();
		   }
		   // Parsed entries go into the scratch notes list rather than the adapter, because this
		   // runs on the background thread.
		   if (!listData.equals("")) {
			   parseListData(listData);
		   }
	   }
	   return result;
   }
   
   private String restoreNotesListFile() {
	   String result = "success";
	   
	   // get note files from SD card
	   String notesFolder = vaultPath + NOTES_FOLDER_PATH;
	   String [] notes = new File(notesFolder).list();
	   
	   // read the notes data in each file and repopulate the list: add each note to the list
	   for (int i = 0; i < notes.length; i++) {
		   // Skips the key file and the list file, whose name is the hash written as a decimal
		   // string; every other file is read as a note.
		   if (!notes[i].equals("crypto.vkey") && !notes[i].equals(String.valueOf(NOTES_LIST_FILE.hashCode()))) {
			   // A "fail" from an empty or undecryptable note just leaves it out; only a read
			   // error aborts the rebuild.
			   String res = getNoteData(notesFolder, notes[i]);
			   if (res.equals("cannot_read_data")) {
				   return res;
			   }
		   }
	   }
	   
	   // create again the notes list file
	   restoreNLF();
	   
	   File listFile = new File(notesFolder + NOTES_LIST_FILE.hashCode());
	   // restoreNLF reports nothing, so success is judged by the file existing with non-zero
	   // length.
	   if (!listFile.exists() || listFile.length() == 0) {
		   result = "list_not_saved";
	   }
	   
	   return result;
   }
   
   private void restoreNLF() {
	   String notesFile = vaultPath + NOTES_FOLDER_PATH + NOTES_LIST_FILE.hashCode();
	   
	   // The old file is deleted first so that opening it in "rw" mode cannot leave trailing bytes
	   // from a longer previous list.
	   new File(notesFile).delete();
	   
	   String data = "";
	   
	   // populate data from the notes just read; the adapter is filled only after the load
	   for (int i = 0; i < notes.size(); i++) {
		   NoteDetails nd = notes.get(i);
		   // Writes one "<note>title;color;date;time" record per note, the format parseListData
		   // reads back.
		   data += "<note>" + nd.getTitle() + ";" + nd.getColor() + ";" + nd.getDate() + ";" + nd.getTime();
	   }
	   
	   try {
		   byte [] plaintext = data.getBytes();
		   byte [] encText = EncryptFile.encryptBytes(encryptionKey, plaintext);
		   RandomAccessFile raf = new RandomAccessFile(notesFile, "rw");
		   raf.write(encText);
		   raf.close();
		   
	   } catch (IOException e) {
		   e.printStackTrace();
		   // A failed write removes the partial file, which restoreNotesListFile then reports as
		   // list_not_saved.
		   new File(notesFile).delete();
		   
	   } catch (NoSuchAlgorithmException e) {
		   e.printStackTrace();
	   }	
   }
       
   private String getNoteData(String folder, String file) {
	   File noteFile = new File(folder, file);
	   String noteData = "";
	   try {
		   RandomAccessFile raf = new RandomAccessFile(noteFile, "r");
		   long ln = raf.length();
		   if (ln == 0) {		// don't know if this scenario will be ever
			   raf.close();
			   // An empty note file yields "fail", which the rebuild skips.
			   return "fail";
		   }
		   byte [] data = new byte [(int) ln];
		   raf.read(data);
		   raf.close();
		   
		   // Null means the bytes could not be decrypted with this key; the note is skipped.
		   byte [] decData = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, data);
		   if (decData == null) {			   
			   return "fail";
		   }
		   
		   noteData = new String(decData);
		   
	   } catch(IOException e) {
		   e.printStackTrace();
		   return "cannot_read_data";
		   
	   } catch(NoSuchAlgorithmException e) {
		   e.printStackTrace();
	   }
	   if (!noteData.equals("")) {
		   // NOTES_FOLDER_PATH ends with a slash, so folder plus file is the full path that serves
		   // as the note's key everywhere.
		   parseNoteData(noteData, folder + file);
	   }
	   return "success";
   }
   
   private void parseNoteData(String noteData, String fileName) {
	   // check if the format is ok
	   if (noteData.contains("<title>") && noteData.contains("<date>") && noteData.contains("<color>")) {
		   String title = noteData.substring(noteData.indexOf("<title>") + 7, noteData.indexOf("<date>"));
		   String noteDate = noteData.substring(noteData.indexOf("<date>") + 6, noteData.indexOf("<color>"));
		   String color = noteData.substring(noteData.indexOf("<color>") + 7, noteData.indexOf("<color>") + 8);
		   int colorId = Integer.parseInt(color);
		   String date = "", time = "";
		   // Date and time are split at the first ';'; without one, both stay empty.
		   if (noteDate.contains(";")) {
			   date = noteDate.substring(0, noteDate.indexOf(";"));
			   time = noteDate.substring(noteDate.indexOf(";") + 1);
		   }
		   notes.add(new NoteDetails(colorId, date, fileName, time, title));   
	   }
   }
   
   private void parseListData(String listData) {
	   // split it into notes
	   String [] data = listData.split("<note>");
	   String [] details;
	   // E.g. "<note>A;1;D;T<note>B;2;D;T" splits into "", "A;1;D;T" and "B;2;D;T"; the leading
	   // empty piece fails the length test.
	   for (int i = 0; i < data.length; i++) {
		   if (data[i].length() > 3 && data[i].contains(";")) {		// at least one ;
			   details = data[i].split(";");
			   // Exactly four fields are required. A title containing ';' gives more, and a record
			   // with empty trailing fields gives fewer because split drops trailing empty
			   // strings, so such records are skipped.
			   if (details.length == 4 && details[0] != null && details[1] != null && details[2] != null && details[3] != null) {
				   addNote(details[0], details[1], details[2], details[3]);
			   }
		   }
	   }
   }
   
   private void addNote(String title, String color, String date, String time) {
	   // List records carry no path, so the note file path is rebuilt from the title's hash plus
	   // ".svnt" in the notes folder.
	   String fileName = vaultPath + NOTES_FOLDER_PATH + title.hashCode() + ".svnt";
	   int colorId = 0;
	   try {
		   // A color that is not a number falls back to 0 (BLUE).
		   colorId = Integer.parseInt(color);
	   } catch(Exception e) {}
	   notes.add(new NoteDetails(colorId, date, fileName, time, title));
   }
   
   private String deleteNoteFromList(String noteFile) {
	   String listData = "";
	   String notesListFile = vaultPath + NOTES_FOLDER_PATH + NOTES_LIST_FILE.hashCode();
	   
	   // Rebuilds the list from the adapter's current rows, leaving out the given path.
	   for (int i = 0; i < noteAdapter.getCount(); i++) {
		   NoteDetails note = noteAdapter.getItem(i);
		   if (!noteFile.equals(note.getFileName())) {
			   listData += "<note>" + note.getTitle() + ";" + note.getColor() + ";" + note.getDate() + ";" + note.getTime();
		   }
	   }
	   
	   try {
		   byte [] encData = EncryptFile.encryptBytes(encryptionKey, listData.getBytes("UTF-8"));
		   RandomAccessFile raf = new RandomAccessFile(notesListFile, "rw");
		   // Truncating before the write keeps a shorter list from leaving old bytes behind.
		   raf.setLength(0);
		   raf.write(encData);
		   raf.close();
		   
	   } catch (IOException e) {
		   return "ioEx";
		   
	   } catch (NoSuchAlgorithmException e) {
		   e.printStackTrace();
	   }
	   return "success";
   }
   
   public void removeNote(String note) {
	   // Changes the adapter only: no redraw and no list-file write; onResume redraws later.
	   noteAdapter.removeNote(note);
   }
   
   public void removeNoteFromList(String note) {
	   // Removes the row, redraws, then rewrites the list file; the write status is ignored.
	   noteAdapter.removeNote(note);
	   noteAdapter.notifyDataSetChanged();
	   deleteNoteFromList(note);
   }
   
   public void resetNote(String noteTag, int colorId, String date, String file, String time, String title) {
	   // Replaces the row whose file path equals noteTag; does nothing if no row matches, and does
	   // not redraw.
	   noteAdapter.resetNoteByTag(noteTag, colorId, date, file, time, title);
   }
   
   private void unvaultNotes(String destFolder) {
	   unvaultAsync=new UnvaultNotes();
	   unvaultAsync.execute(new String[]{destFolder});
   }
   
   /**
    * Deletes the selected note files off the UI thread, then rewrites or removes the list file,
    * and finally updates the list.
    */
   private class DeleteNotes extends AsyncTask<Void, Void, String> {
	   
	   /**
	    * Paths whose files were actually deleted; only these leave the adapter and the list file.
	    */
	   private ArrayList<String> deletedNotes = new ArrayList<String>();
	   private boolean allDeleted;
	   
	    public void onPreExecute() {
			// Indeterminate, non-cancelable dialog for the length of the delete.
			if (selectedNotes.size() == 1) {
				mProgressDialog = ProgressDialog.show(SvMyNotes.this, "",
						"Deleting note. Please wait..", true, false);
			} else {
				mProgressDialog = ProgressDialog.show(SvMyNotes.this, "",
						"Deleting notes. Please wait..", true, false);
			}
			
			// Reset at the start of each run.
			allDeleted = true;	// total all files deleted
			deletedNotes.clear();
		}

		public String doInBackground(Void... nothing) {
			File noteFile;
			for (Map.Entry<String, String> note : selectedNotes.entrySet()) {
				noteFile = new File(note.getKey());
				// A file that fails to delete stays in the list and clears allDeleted.
				if (!noteFile.delete()) {
					allDeleted = false;
				} else {
					deletedNotes.add(note.getKey());
				}
			}
			String result = deleteNotesFromList();
			return result;
		}

		public void onPostExecute(String result) {
			try {
				// Dismissal is guarded so a missing dialog window cannot crash the result handler.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {}
	    	
			selectedNotes.clear();
			noteAdapter.unselectAllNotes();
			// The adapter still held the deleted rows until here, which deleteNotesFromList relied
			// on when comparing counts.
			if (deletedNotes.size() > 0) {
				for (int i = 0; i < deletedNotes.size(); i++) {
					noteAdapter.removeNote(deletedNotes.get(i));
				} 
			}
			
			if (noteAdapter.getCount() == 0) {
				mListView.setVisibility(View.GONE);
				mRelativeLayout.setVisibility(View.VISIBLE);
				mTextView.setText("");
			}
			
			// A file that could not be deleted takes priority over a failed list write when
			// choosing the toast.
			if (!allDeleted) {
				// i'm not sure this won't occur, but just in case
				Toast.makeText(SvMyNotes.this, R.string.not_all_notes_deleted,
						Toast.LENGTH_SHORT).show();
			} else {
				if (result.equals("ioEx")) {
					Toast.makeText(SvMyNotes.this, R.string.not_all_notes_deleted_from_list,
							Toast.LENGTH_SHORT).show();
				}
			}	
			// Leaving select mode clears the check marks and restores the create controls.
			setSelectMode(false);
			noteAdapter.notifyDataSetChanged();
			mTextView.setText("(" + noteAdapter.getCount() + ")");
		}
		
		private String deleteNotesFromList() {
			String path = vaultPath + NOTES_FOLDER_PATH + NOTES_LIST_FILE.hashCode();
			String listData = "";
			// The adapter still holds every row here, so equal counts mean every note went; the
			// list file is then deleted, otherwise rewritten with the rest. E.g. 2 of 3 deleted
			// leaves a one-record list.
			if (deletedNotes.size() != noteAdapter.getCount()) {
				for (int i = 0; i < noteAdapter.getCount(); i++) {
					NoteDetails note = noteAdapter.getItem(i);
					if (!deletedNotes.contains(note.getFileName())) {
						listData += "<note>" + note.getTitle() + ";" + note.getColor() + ";" + note.getDate() + ";" + note.getTime();
					}
				}
				
				try {
					byte [] encData = EncryptFile.encryptBytes(encryptionKey, listData.getBytes("UTF-8"));
					RandomAccessFile raf = new RandomAccessFile(path, "rw");
					raf.setLength(0);
					raf.write(encData);
					raf.close();
					
				} catch (IOException e) {
					return "ioEx";
					
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			} else {
				
				// all notes deleted: delete the list file too
				boolean res = new File(path).delete();
				if (!res) {
					return "ioEx";
				}
			}
			return "success";
		}
	}
	
	/**
	 * Gets the key, reads or rebuilds the notes list in the background, then fills the adapter or
	 * shows an error.
	 */
	private class LoadMyNotes extends AsyncTask<Void, Void, String> {
		
		public void onPreExecute() {
			mProgressDialog = ProgressDialog.show(SvMyNotes.this, "",
					"Load notes. Please wait...", true, false);
		}

		public String doInBackground(Void... nothing) {
			String result;
			// The key is fetched only when none is held; an IOException gives "read_key_error",
			// and NoSuchAlgorithmException is rethrown through Utils.catchEx.
			if (encryptionKey == null || encryptionKey.length == 0) {
				result = "read_key_error";
				try {
					encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(SvMyNotes.this,"notesFolder","notes");
				} catch (NoSuchAlgorithmException e) {
					throw Utils.catchEx(e);
				} catch (IOException ex) {
					return result;
				}
			}
			if (encryptionKey == null || encryptionKey.length == 0) {
				// this should not occur, but just in case
				result = "directory_corrupted";
			} else {
				result = getMyNotesList();
				// A missing, empty or undecryptable list file is rebuilt from the note files.
				if (result.equals("notes_file_missing") || result.equals("notes_file_broken") || result.equals("notes_file_corrupted")) {
					result = restoreNotesListFile();
				} else if (result.equals("success") && notesOnSD != notes.size()) {
					// the listFile has an error. We must restore from notes folder
					notes.clear();
					// A readable list whose size differs from the note file count is discarded;
					// the clear above keeps its parsed entries from being added twice.
					result = restoreNotesListFile();
				}
			}
			return result;
		}

		public void onPostExecute(String result) {
			try {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			
			// "list_not_saved" still shows the notes recovered from the files, with a warning.
			if (result.equals("success") || result.equals("no_notes") || result.equals("list_not_saved")) {
				if (result.equals("list_not_saved")) {
					Toast.makeText(SvMyNotes.this, "Cannot save the notes list.", Toast.LENGTH_LONG).show();
				}
				if (notes.size() != 0) {
					for (int i = 0; i < notes.size(); i++) {
						// The adapter stores copies; clearing the scratch list afterwards means a
						// later load starts empty.
						noteAdapter.addNote(notes.get(i));
					}
					noteAdapter.notifyDataSetChanged();
					mTextView.setText("(" + noteAdapter.getCount() + ")");
					notes.clear();
				} else {
					// no notes in this vault. set the layout with no files created yet
					mListView.setVisibility(View.GONE);
					mRelativeLayout.setVisibility(View.VISIBLE);
				}
				
			} else if (result.equals("cannot_read_data") || result.equals("read_key_error")) {
				// A read failure shows the empty placeholder along with the message.
				mListView.setVisibility(View.GONE);
				mRelativeLayout.setVisibility(View.VISIBLE);
				Toast.makeText(SvMyNotes.this, R.string.cannot_read_notes_data, Toast.LENGTH_LONG).show();
			} else if (result.equals("directory_corrupted")) {
				Toast.makeText(SvMyNotes.this, R.string.notes_directory_corrupted, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Keeps the rows and the on-screen check state, and calls back into the activity so
	 * selectedNotes stays in step.
	 */
	private class NoteListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private boolean inSelectModeAdapter;
		
		private ArrayList<NoteDetails> notesList = new ArrayList<NoteDetails>();
		/**
		 * File paths shown as checked; must hold the same paths as the keys of selectedNotes.
		 */
		private ArrayList<String> selectedNotesAdapter = new ArrayList<String>();
		
		/**
		 * Overwritten on each getView; row listeners use the holder they were created in, not this
		 * field.
		 */
		private ViewHolder holder;
		
		public NoteListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return notesList.size();
		}

		@Override
		public NoteDetails getItem(int position) {
			return notesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public ArrayList<NoteDetails> getNotesList() {
			return notesList;
		}
		
		public void addNote(NoteDetails details) {
			// Stores a copy, not the caller's object.
			notesList.add(new NoteDetails(details.getColor(), details.getDate(),
					details.getFileName(), details.getTime(), details.getTitle()));
		}
		
		public void addNewNote(int color, String date, String fileName, String time, String title) {
			// New notes are inserted at index 0, so they appear first.
			notesList.add(0, new NoteDetails(color, date, fileName, time, title));
		}
		
		public void resetNote(int pos, int color, String date, String fileName, String time, String title) {
			// An out-of-range position is ignored.
			if (pos < getCount() && pos > -1) {
				notesList.set(pos, new NoteDetails(color, date, fileName, time, title));
			}
		}
		
		public void resetNoteByTag(String tag, int color, String date, String fileName, String time, String title) {
			// A -1 from the lookup fails the range check, so an unknown path changes nothing.
			int pos = getPosInListByFileName(tag);
			if (pos < getCount() && pos > -1) {
				notesList.set(pos, new NoteDetails(color, date, fileName, time, title));
			}
		}
		
		public void removeNote(String fileName) {
			// Removes only the first row with that path.
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).getFileName().equals(fileName)) {
					notesList.remove(i);
					break;
				}
			}
		}
		
		/**
		 * Adds each path not yet checked and reports it to selectNote, which fills selectedNotes
		 * and checks the select-all box when the map reaches the full count.
		 */
		public void selectAllNotes() {
			for (int i = 0; i < getCount(); i++) {
				if (!selectedNotesAdapter.contains(getItem(i).getFileName())) {
					selectedNotesAdapter.add(getItem(i).getFileName());
					selectNote(getItem(i).getFileName(), getItem(i).getTitle());
				}
			}
		}
		
		public void unselectAllNotes() {
			selectedNotesAdapter.clear();
		}
		
		public void setInSelectModeAdapter(boolean mode) {
			inSelectModeAdapter = mode;
			// Switching mode in either direction drops all check marks.
			unselectAllNotes();
		}
		
		public int getColorIdByTag(String tag) {
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).getFileName().equals(tag)) {
					return getItem(i).getColor();
				}
			}
			// An unknown path gets the yellow color id.
			return YELLOW;
		}
		
		public int getPosInListByFileName(String tag) {
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).getFileName().equals(tag)) {
					return i;
				}
			}
			return -1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated and their holder stored as the tag; recycled rows reuse it.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.my_notes_list_item_layout, null);
				
				holder = new ViewHolder();
                holder.mDelete  = (Button) 			convertView.findViewById(R.id.my_note_preview_delete_button);
                holder.mUnvault  = (Button) 		convertView.findViewById(R.id.my_note_preview_unvault_button);
				
				holder.mCheck 	= (CheckBox) 		convertView.findViewById(R.id.my_note_preview_check_box);
				holder.mRoot 	= (LinearLayout) 	convertView.findViewById(R.id.my_note_preview_root);
				holder.mDate 	= (TextView) 		convertView.findViewById(R.id.my_note_preview_date);
				holder.mTime 	= (TextView) 		convertView.findViewById(R.id.my_note_preview_time);
				holder.mTitle 	= (TextView) 		convertView.findViewById(R.id.my_note_preview_title);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Each clickable view carries the note's file path, so listeners find the note by path
			// rather than by the recycled row's position.
			holder.mRoot.setTag(notesList.get(position).getFileName());
			holder.mCheck.setTag(notesList.get(position).getFileName());
			holder.mDelete.setTag(notesList.get(position).getFileName());
			holder.mUnvault.setTag(notesList.get(position).getFileName());
			holder.setViews(position);
			// Listeners are replaced on every bind, so they act on the note now in this row.
			holder.setActions();
			
			return convertView;
		}
		
		/**
		 * Caches one row's views and binds data and listeners to them.
		 */
		class ViewHolder {
			private CheckBox mCheck;
			private Button mDelete;
			private Button mUnvault;
			private LinearLayout mRoot;
			private TextView mDate;
			private TextView mTime;
			private TextView mTitle;
			
			private void setViews(int position) {
				NoteDetails note = notesList.get(position);
				
				int backgroundId = getBackgroundId(note.getColor());
				mRoot.setBackgroundResource(backgroundId);
				
				mDate.setText(note.getDate());
				mTime.setText(note.getTime());
				mTitle.setText(note.getTitle());
				
				// Select mode hides the buttons and shows the box, whose state comes from the path
				// list because a recycled box keeps its old state.
				if (inSelectModeAdapter) {
					mDelete.setVisibility(View.INVISIBLE);
					mUnvault.setVisibility(View.INVISIBLE);
					mCheck.setVisibility(View.VISIBLE);
					
					if (selectedNotesAdapter.contains(note.getFileName())) {
						mCheck.setChecked(true);	
					} else {
						mCheck.setChecked(false);
					}
				} else {
					mDelete.setVisibility(View.VISIBLE);
					mUnvault.setVisibility(View.VISIBLE);
					mCheck.setVisibility(View.GONE);
				}
			}
			
			private void setActions() {
				mRoot.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row is found by its path tag; nPosInList keeps the position for the
						// edit result.
						String tag =  v.getTag().toString();					
						nPosInList = getPosInListByFileName(tag);
						String title = getItem(nPosInList).getTitle();
						
						if (inSelectModeAdapter) {
							// The box's current state decides the direction, and the adapter list,
							// the activity map and the box are updated together.
							if (mCheck.isChecked()) {
								
								// the note was selected and now will be unselected
								selectedNotesAdapter.remove(tag);
								unselectNote(tag);
								mCheck.setChecked(false);
							} else {
								
								// the note was not selected and now will be
								selectedNotesAdapter.add(tag);
								selectNote(tag, title);
								mCheck.setChecked(true);
							}
						
						} else {
							// Opens the editor on this note's file with the key and color; the
							// result returns with request code 0.
							close = false;
							int colorId = getColorIdByTag(tag);
							startActivityFor = EDIT_NOTE;
							Intent editNoteIntent = new Intent(SvMyNotes.this, SvCreateNote.class);
							editNoteIntent.putExtra("note_action", EDIT_NOTE);
							editNoteIntent.putExtra("note_path", tag);
							editNoteIntent.putExtra("note_key", encryptionKey);
							editNoteIntent.putExtra("note_color_id", colorId);
							startActivityForResult(editNoteIntent, 0);
						}
					}
				});
				
				mRoot.setOnLongClickListener(new OnLongClickListener() {	
					@Override
					public boolean onLongClick(View v) {
						// Enters select mode and clears any selection. Returning false leaves the
						// long press unconsumed, so the click also runs on release and, with
						// select mode now on, selects the pressed row.
						setSelectMode(true);
						return false;
					}
				});
				
				mCheck.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						// The click has already flipped the box, so its new state says whether to
						// add or remove the path.
						String tag =  v.getTag().toString();
						int pos = getPosInListByFileName(tag);
						String title = getItem(pos).getTitle();
						
						if (mCheck.isChecked()) {
							selectedNotesAdapter.add(tag);						
							selectNote(tag, title);
						} else {
							selectedNotesAdapter.remove(tag);	
							unselectNote(tag);
						}
					}
				});
				
				mDelete.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {						
						String tag =  v.getTag().toString();
						int pos = getPosInListByFileName(tag);
						String title = getItem(pos).getTitle();
						// Asks to delete just this row's note.
						selectNoteAndDelete(tag, title);
					}
				});
				
				mUnvault.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String tag=v.getTag().toString();
						int pos=getPosInListByFileName(tag);
						String title=getItem(pos).getTitle();
						// Asks to unvault just this row's note.
						selectNoteAndUnvault(tag, title);
					}
				});
			}
			
			private int getBackgroundId(int colorId) {
				// Yellow is the default for YELLOW and for any id without its own case.
				int id = R.drawable.icon_note_preview_background_yellow;
				
				switch (colorId) {
				
				case BLUE:		id = R.drawable.icon_note_preview_background_blue;
								break;
				
				case GREEN:		id = R.drawable.icon_note_preview_background_green;
								break;
								
				case GRAY:		id = R.drawable.icon_note_preview_background_gray;
								break;
								
				case PINK:		id = R.drawable.icon_note_preview_background_pink;
								break;
				}
				return id;
			}
		}
	}

	/**
	 * Shows a progress dialog and starts the unvault service; the progress and the result come
	 * back through brUnvault broadcasts.
	 */
	private class UnvaultNotes extends AsyncTask<String, Void, Boolean>{
		
		@Override
		protected void onPreExecute() {
			// The maximum is the selection size; brUnvault advances it from the service's counts.
			dialogProgress=new ProgressDialog(SvMyNotes.this);
			if (selectedNotes.size()>1) {
				dialogProgress.setMessage("Un-hide selected notes...");
			} else {
				dialogProgress.setMessage("Un-hide selected note...");
			}			
			dialogProgress.setCancelable(true);		
			dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialogProgress.setMax(selectedNotes.size());
			dialogProgress.setProgress(0);
			dialogProgress.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params){
			
			Intent serviceIntent=new Intent();
			// Setting the package limits the intent to services of this app.
			serviceIntent.setAction("com.bridarel.supervault.ServiceUnvaultNotes."+"SUN");
			serviceIntent.setPackage(getPackageName());
			serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The selection map is sent whole as a serializable extra together with the key and
			// the target folder.
			serviceIntent.putExtra("selected_notes", selectedNotes);
			serviceIntent.putExtra("encryption_key", encryptionKey);
			serviceIntent.putExtra("target_folder", params[0]);
			startService(serviceIntent);
		
			// The return value is unused; completion arrives as a broadcast, so onPostExecute has
			// nothing to do.
			return null;
		}
			
		@Override
		protected void onPostExecute(Boolean result){

		}
	}
		
}
