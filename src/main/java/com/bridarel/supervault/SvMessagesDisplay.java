/*
 * Shows encrypted text messages in one of two modes chosen by the actionDisplay extra: one
 * contact's archived conversation, or the pending new messages listed in a private preferences
 * file. The LoadMessagesList task reads and decrypts each message file, and parseData turns each
 * into a date;time key in messageDate plus a queued row that the adapter sorts newest first.
 * Delete and unvault actions copy the adapter's selected keys into selectedMessagesDate, confirm
 * through a dialog, then run DeleteSelectedMessages or UnvaultContactMessages in the background. A
 * logout broadcast finishes the activity, and stopping it sends that broadcast itself unless the
 * back key or the send-SMS icon cleared the close flag first.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Activity whose state is split between the activity fields and the inner MessagesListAdapter; the
 * adapter's selection list and the activity's selectedMessagesDate must be kept in step by every
 * action that selects, deletes or unvaults rows.
 */
public class SvMessagesDisplay extends Activity {

	/**
	 * Mode strings for unvaulting and for deleting after an unvault: ALL acts on every row in the
	 * adapter, SELECTED only on the keys already in selectedMessagesDate.
	 */
	private final static String ALL = "supervault.unvault.messages.all";
	private final static String SELECTED = "supervault.unvault.messages.selected";
	/**
	 * Messages root below the vault path; each contact's files sit in a subfolder named by the
	 * decimal hashCode of number plus name, and each file is named by the hashCode of its
	 * date;time key.
	 */
	private final static String MESSAGES_FOLDER_PATH = "/SuperVault/Messages/";
	private static final String SETUP_FILE = "setup.stp";
	private static final String FILE_TAG = "< file>";
	private final static String NUMBER_TAG = "<number>";
	private final static String NAME_TAG = "<name>";
	private final static String TAG_DATE = "<date>";
	private final static String TAG_MESSAGE = "<message>";
	/**
	 * Private preferences file holding the pending new-message entries, each stored as a string
	 * under a key starting with DETAIL_LABEL, plus a newMessagesNumber count stored as a string.
	 */
	private final static String PREF_NEW_MSG = "com.bridarel.supervault.NewMessagePreferences";
	private final static String DETAIL_LABEL = "newMessagesDetail";
	/**
	 * Value of the actionDisplay extra that selects archive mode; any other value gives the
	 * new-messages mode.
	 */
	private final static String ARCHIVE = "open_contact_message_archive";	//check for archive

	private static final int ANIMATION_DURATION = 700;

	private Context context;
	/**
	 * True while the new-messages "Mark all as read" toggle is on; it decides the menu title and
	 * which branch markAllMessagesAsRead takes.
	 */
	private boolean mMarkedAll;
	private String actionDisplay;
	private Dialog dialog;
	private Button mButtonDelete, mButtonUnvault;
	private ImageView mImageSmsIcon, mImageUnvault, mImageVerticalLine;
	private TextView mTextTitle, mTextNoItems;
	private LinearLayout mControlsDelete, mMarkAsRead;
	private BroadcastReceiver br;
	private ListView mListView;
	private String contactName, contactNumber, vaultPath;
	private LoadMessagesList myAsync;
	private DeleteSelectedMessages myAsyncDelete;
	private UnvaultContactMessages myAsyncUnvault;
	private ProgressDialog mProgressDialog, dialogProgress;
	/**
	 * Checked in onStop: when true, stopping the activity broadcasts a logout. onStart sets it on
	 * every start, and the back key and send-SMS icon clear it, so only those two ways of leaving
	 * keep the session.
	 */
	private boolean close, mAnimating;
	/**
	 * Full paths of the files removed by the last delete run, matched by suffix against preference
	 * values so their entries are dropped.
	 */
	private ArrayList<String> deletedMessages = new ArrayList<String>();
	/**
	 * Date;time keys of the loaded messages, newest first; its size decides whether the empty text
	 * replaces the list and whether "unselect all" is offered.
	 */
	private ArrayList<String> messageDate = new ArrayList<String>();
	/**
	 * Keys whose files could not be removed in the last delete run, shown in the delete error
	 * dialog.
	 */
	private ArrayList<String> noDeletedMessages = new ArrayList<String>();
	/**
	 * Snapshot of the keys the current delete or unvault acts on, filled from the adapter
	 * selection or a single quick-action row before a dialog opens.
	 */
	private ArrayList<String> selectedMessagesDate = new ArrayList<String>();
	private boolean inSelectMode;
	private static final int DIALOG_DELETE = 0;
	private static final int DIALOG_DELETE_ERROR = 1;
	private static final int DIALOG_UNVAULT_MESSAGES = 2;
	private static final int DIALOG_DELETE_UNVAULTED_MESSAGES = 3;
	private static final int DIALOG_UNVAULT_SELECTED_MESSAGES = 4;
	private static final int DIALOG_DELETE_UNVAULTED_SELECTED_MESSAGES = 5;
	private MessagesListAdapter listAdapter;
	/**
	 * In archive mode this comes from the launching intent; in new mode LoadMessagesList reads it
	 * from the messages folder before loading.
	 */
	private byte[] encryptionKey;
	/**
	 * Static, so it is shared by all instances; set just before the SMS screen opens so onStart
	 * reloads the conversation on return.
	 */
	private static boolean sendSms;
	/**
	 * Pending new messages parsed from preferences; entries are appended, and the list is read
	 * again when preferences are rewritten on pause.
	 */
	private ArrayList<NewMessagesDetails> newMessagesDetailsList = new ArrayList<NewMessagesDetails>();
	/**
	 * Filled by parseData on the background thread; drained on the UI thread one item per progress
	 * update in archive mode, or all at once in onPostExecute in new mode.
	 */
	private Queue<MessagesItemDetails> detailsQueue = new LinkedList<MessagesItemDetails>();
	private DatabaseHelper mDbh;
	/**
	 * Height of the mark-as-read banner when the tap happened; each animation step removes a share
	 * of this, not of the current height.
	 */
	private float mMarkAsReadStartHeight;
	private long mAnimationTime;
	private Handler mAnimationHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_messages_layout);

		// FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail; it is
		// only applied on API levels above 13.
		if (Build.VERSION.SDK_INT > 13) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		// Any instance listening for the logout action finishes, including this one when its own
		// onStop sends that broadcast.
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(br, intentFilter);

		context = getBaseContext();
		inSelectMode = false;
		mMarkedAll = false;
		sendSms = false;

		// The launching intent must carry actionDisplay; archive mode also needs vault_path,
		// contact_name, contact_number and encryption_key, while new mode takes the vault path
		// from the database.
		Bundle extras = getIntent().getExtras();
		actionDisplay = extras.getString("actionDisplay");
		if (actionDisplay.equals(ARCHIVE)) {
			vaultPath = extras.getString("vault_path");
			contactName = extras.getString("contact_name");
			contactNumber = extras.getString("contact_number");
			encryptionKey = extras.getByteArray("encryption_key");
		} else {
			mDbh = new DatabaseHelper(this);
			vaultPath = mDbh.getDBVaultPath();
			mDbh.close();
		}

		mButtonDelete = (Button) findViewById(R.id.display_messages_button_delete_select_mode);
		mButtonUnvault = (Button) findViewById(R.id.display_messages_button_unvault_select_mode);
		mImageSmsIcon = (ImageView) findViewById(R.id.display_messages_send_message_icon);
		mImageUnvault = (ImageView) findViewById(R.id.display_messages_unvault_message_icon);
		mImageVerticalLine = (ImageView) findViewById(R.id.display_messages_vertical_line);
		mControlsDelete = (LinearLayout) findViewById(R.id.display_messages_controls_select_mode);
		mMarkAsRead = (LinearLayout) findViewById(R.id.display_messages_mark_as_read_view);
		mListView = (ListView) findViewById(R.id.display_messages_list);
		mTextTitle = (TextView) findViewById(R.id.display_messages_title);
		mTextNoItems = (TextView) findViewById(R.id.display_messages_no_items_text);

		// Archive mode hides the mark-as-read banner; new mode hides the send-SMS and unvault-all
		// icons and their divider, so those actions exist only in the archive.
		if (actionDisplay.equals(ARCHIVE)) {
			mMarkAsRead.setVisibility(View.GONE);
		} else {
			mImageSmsIcon.setVisibility(View.GONE);
			mImageUnvault.setVisibility(View.GONE);
			mImageVerticalLine.setVisibility(View.GONE);
		}

		mAnimating = false;

		// The adapter must be set before the load task starts, because the task's onPreExecute
		// clears it.
		listAdapter = new MessagesListAdapter(context);
		mListView.setAdapter(listAdapter);

		setupViews();

		myAsync = new LoadMessagesList();
		myAsync.execute(new Void[]{(Void) null});
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reset on every start so that only a later back press or SMS launch can keep the session
		// open when the activity stops.
		close = true;
		// Set only by the send-SMS icon, so a return from composing a message reloads the
		// conversation to show the new one.
		if (sendSms) {
			sendSms = false;	//when we come back from sending message we make refresh (to reload the new message)
			myAsync = new LoadMessagesList();
			myAsync.execute(new Void[]{(Void) null});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// In new mode each pause writes the marked messages out of the pending preferences list.
		if (!actionDisplay.equals(ARCHIVE)) {
			resetNewMessagesSharedPreferences();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (close) {
			Intent closeIntent = new Intent();
			closeIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(closeIntent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears close so leaving does not log out, and cancels the load; the archive loader
		// checks for cancellation between files.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close = false;
			myAsync.cancel(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_message_hide_list, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem mItem = menu.findItem(R.id.menu_message_hide_list_add);
		mItem.setVisible(false);
		MenuItem mItem2 = menu.findItem(R.id.menu_message_hide_list_select_all);
		MenuItem mItem3 = menu.findItem(R.id.menu_message_hide_list_unselect_all);
		mItem2.setVisible(false);
		mItem3.setVisible(false);

		mItem = menu.findItem(R.id.menu_message_hide_list_select);
		if (actionDisplay.equals(ARCHIVE)) {		// archive
			mItem2.setVisible(true);
			// Items are disabled while the empty text is on screen, that is, when messageDate was
			// empty after the last load.
			if (mTextNoItems.isShown()) {
				mItem.setEnabled(false);
				mItem2.setEnabled(false);
			} else {
				mItem.setEnabled(true);
				mItem2.setEnabled(true);
			}
			if (inSelectMode) {
				mItem.setIcon(R.drawable.icon_select_mode_on);
			} else {
				mItem.setIcon(R.drawable.icon_select_mode_off);
			}
			// "Unselect all" replaces "Select all" only when the selection count equals the number
			// of loaded keys and that number is above zero; for example 3 of 3 selected shows
			// "Unselect all", 2 of 3 shows "Select all".
			if (listAdapter.getSelectedMsgSize() == messageDate.size() && messageDate.size() > 0) {
				mItem2.setVisible(false);
				mItem3.setVisible(true);
			} else {
				mItem3.setVisible(false);
				mItem2.setVisible(true);
			}
		} else {									// new
			if (mMarkedAll) {
				mItem.setTitle("Unmark all");
				mItem.setIcon(R.drawable.icon_menu_unmark_all);
			} else {
				mItem.setTitle("Mark all as read");
				mItem.setIcon(R.drawable.icon_menu_mark_all);
			}
			if (mTextNoItems.isShown()) {
				mItem.setEnabled(false);
			} else {
				mItem.setEnabled(true);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case R.id.menu_message_hide_list_select:
			if (actionDisplay.equals(ARCHIVE)) {	//	archive
				if (inSelectMode) {
					setSelectMode(false);
				} else {
					setSelectMode(true);
				}
			} else {								//	new
				markAllMessagesAsRead();
			}
			result = true;
			break;
		case R.id.menu_message_hide_list_select_all:
			// Turning select mode on clears any earlier selection first, so selectAllItems then
			// adds each row's key once.
			setSelectMode(true);
			listAdapter.selectAllItems();
			result = true;
			break;
		case R.id.menu_message_hide_list_unselect_all:
			// Turning select mode off clears both selection lists and hides the delete and unvault
			// buttons.
			setSelectMode(false);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DELETE:
			AlertDialog.Builder builderDelete = new AlertDialog.Builder(this);
			builderDelete.setIcon(R.drawable.ic_alert_dialog);
			// Singular or plural wording follows the number of keys in selectedMessagesDate at
			// build time.
			if (selectedMessagesDate.size() == 1) {
				builderDelete.setTitle("Delete selected message");
				builderDelete.setMessage(R.string.message_delete_archive_selected_message);
			} else {
				builderDelete.setTitle("Delete selected messages");
				builderDelete.setMessage(R.string.message_delete_archive_selected_messages);
			}
			builderDelete.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteSelectedMsg();
					removeDialog(DIALOG_DELETE);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Outside select mode the selection came from a single quick-action row, so
					// Cancel removes just that key again.
					if (!inSelectMode) {
						clearQuickActionSelection();
					}
					removeDialog(DIALOG_DELETE);
				}
			});
			AlertDialog alertDelete = builderDelete.create();
			dialog = alertDelete;
			break;
		case DIALOG_DELETE_ERROR:
			// Lists the keys in noDeletedMessages as "date, time" rows; it can only be closed with
			// its button.
			dialog = new Dialog(this);
			dialog.setTitle("Error deleting messages");
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.dialog_error_delete_layout);
			Button mButtonClose = (Button) dialog.findViewById(R.id.dialog_error_delete_btn_close);
			ListView mListView = (ListView) dialog.findViewById(R.id.dialog_error_delete_listview);
			TextView mTextView = (TextView) dialog.findViewById(R.id.dialog_error_delete_text);
			DialogListAdapter adapter = new DialogListAdapter(context);
			mListView.setAdapter(adapter);
			adapter.addItems(noDeletedMessages);
			mTextView.setText(R.string.not_all_messages_deleted);
			mButtonClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(DIALOG_DELETE_ERROR);
				}
			});
			break;
		case DIALOG_UNVAULT_MESSAGES:						// unvault all the messages from a conversation
			AlertDialog.Builder builderUnvault = new AlertDialog.Builder(this);
			builderUnvault.setTitle("Unvault Messages").setMessage(R.string.unvault_contact_messages).setPositiveButton("Yes", new DialogInterface.OnClickListener() {	// pressing yes
				public void onClick(DialogInterface dialog, int id) {
					unvaultMessages();
					removeDialog(DIALOG_UNVAULT_MESSAGES);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_UNVAULT_MESSAGES);
				}
			});
			AlertDialog alertUnvault = builderUnvault.create();
			dialog = alertUnvault;
			break;
		case DIALOG_DELETE_UNVAULTED_MESSAGES:				//  ask if the user wants to delete the unvaulted messages
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle("Messages Unvaulted").setIcon(R.drawable.ic_alert_dialog).setMessage(R.string.delete_unvaulted_contact_messages).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// ALL selects every row of the adapter before deleting, since unvault-all did
					// not go through a selection.
					deleteUnvaultedMessages(ALL);
					removeDialog(DIALOG_DELETE_UNVAULTED_MESSAGES);
				}
			})
			.setNegativeButton("Keep a copy", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Keeping the copies still leaves select mode so the selection is not reused
					// by a later action.
					if (inSelectMode) {
						setSelectMode(false);
					}
					removeDialog(DIALOG_DELETE_UNVAULTED_MESSAGES);
				}
			});
			AlertDialog alert = build.create();
			dialog = alert;
			break;

		case DIALOG_UNVAULT_SELECTED_MESSAGES:				//	unvault selected messages from archive's conversation
			AlertDialog.Builder builderUnvault2 = new AlertDialog.Builder(this);
			// Count taken from selectedMessagesDate, which the unvault button or quick action
			// filled just before.
			if (selectedMessagesDate.size() > 1) {
				builderUnvault2.setTitle("Unvault messages").setMessage(R.string.unvault_selected_messages);
			} else {
				builderUnvault2.setTitle("Unvault message").setMessage(R.string.unvault_selected_message);
			}
			builderUnvault2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					unvaultSelectedMessages();
					removeDialog(DIALOG_UNVAULT_SELECTED_MESSAGES);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (!inSelectMode) {
						clearQuickActionSelection();
					}
					removeDialog(DIALOG_UNVAULT_SELECTED_MESSAGES);
				}
			});
			AlertDialog alertDialog2 = builderUnvault2.create();
			dialog = alertDialog2;
			break;
		case DIALOG_DELETE_UNVAULTED_SELECTED_MESSAGES:			//	ask if the user wants to delete the selected unvaulted messages
			AlertDialog.Builder build2 = new AlertDialog.Builder(this);
			if (selectedMessagesDate.size() > 1) {
				build2.setTitle("Messages Unvaulted").setMessage(R.string.delete_unvaulted_contact_messages);
			} else {
				build2.setTitle("Message Unvaulted").setMessage(R.string.delete_unvaulted_contact_message);
			}
			build2.setIcon(R.drawable.ic_alert_dialog).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteUnvaultedMessages(SELECTED);
					removeDialog(DIALOG_DELETE_UNVAULTED_SELECTED_MESSAGES);
				}
			}).setNegativeButton("Keep a copy", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// In select mode leaving the mode clears everything; after a quick action only
					// that row's key is removed.
					if (inSelectMode) {
						setSelectMode(false);
					} else {
						clearQuickActionSelection();
					}
					removeDialog(DIALOG_DELETE_UNVAULTED_SELECTED_MESSAGES);
				}
			});
			AlertDialog alert2 = build2.create();
			dialog = alert2;
			break;
		}
		return dialog;
	}

	private void unvaultMessages() {
		myAsyncUnvault = new UnvaultContactMessages();
		myAsyncUnvault.execute(ALL);
	}

	private void unvaultSelectedMessages() {
		myAsyncUnvault = new UnvaultContactMessages();
		myAsyncUnvault.execute(SELECTED);
	}

	/**
	 * Removes from the adapter only the keys this operation added, so rows selected in other ways
	 * stay selected, then clears the snapshot.
	 */
	private void clearQuickActionSelection() {
		for (int i = 0; i < selectedMessagesDate.size(); i++) {
			listAdapter.selectedMsg.remove(selectedMessagesDate.get(i));
		}
		selectedMessagesDate.clear();
		listAdapter.notifyDataSetChanged();
	}

	private void setupViews() {

		if (actionDisplay.equals(ARCHIVE)) {	// open all messages from an archive conversation
			mTextTitle.setText(contactName);
			mTextNoItems.setText("You have no messages from this contact.");
		} else {
			mTextTitle.setText("New Messages");
			mTextNoItems.setText("You have no new messages.");
		}

		mButtonDelete.setBackgroundResource(R.drawable.sv_menu_theme2);
		mButtonDelete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_button_delete, 0, 0, 0);
		mButtonDelete.setText(R.string.delete);
		mButtonDelete.setTextColor(Color.WHITE);
		mButtonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The previous snapshot and failure list are cleared before copying the adapter's
				// current selection, so each delete starts fresh.
				selectedMessagesDate.clear();
				noDeletedMessages.clear();
				for (int i = 0; i < listAdapter.getSelectedMsgSize(); i++) {
					selectedMessagesDate.add(listAdapter.getSelectedItem(i));
				}
				if (selectedMessagesDate.size() > 0) {
					showDialog(DIALOG_DELETE);
				} else {
					Toast.makeText(context, "No messages selected to be deleted", Toast.LENGTH_LONG).show();
				}
			}
		});

		mButtonUnvault.setBackgroundResource(R.drawable.sv_menu_theme2);
		mButtonUnvault.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_button_unvault, 0, 0, 0);
		mButtonUnvault.setText(R.string.unvault);
		mButtonUnvault.setTextColor(Color.WHITE);
		mButtonUnvault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same copy step as the delete button; noDeletedMessages is cleared here too so a
				// later delete prompt shows no stale failures.
				selectedMessagesDate.clear();
				noDeletedMessages.clear();
				for (int i = 0; i < listAdapter.getSelectedMsgSize(); i++) {
					selectedMessagesDate.add(listAdapter.getSelectedItem(i));
				}
				if (selectedMessagesDate.size() > 0) {
					showDialog(DIALOG_UNVAULT_SELECTED_MESSAGES);
				} else {
					Toast.makeText(context, "No messages selected to be unvaulted", Toast.LENGTH_LONG).show();
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Opens the row's quick action only outside select mode; returning false leaves the
			// long press unconsumed.
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id){
				if (!inSelectMode) {
					setMessageQuickAction(v, position);
				}
				return false;
			}

		});

		mMarkAsRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The starting height is captured on each tap; the animation guard in
				// slideUpMarkAsReadText ignores taps while it runs.
				mMarkAsReadStartHeight = mMarkAsRead.getHeight();
				slideUpMarkAsReadText();
			}
		});

		mImageSmsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SMS screen gets the messages root and the folder key so it can store the
				// sent message; close is cleared so stopping here keeps the session, and sendSms
				// triggers a reload in onStart.
				String path = vaultPath + MESSAGES_FOLDER_PATH;

				close = false;
				sendSms = true;
				Intent intent = new Intent(SvMessagesDisplay.this, SvSendSmsMessage.class);
				intent.putExtra("encryption_key", encryptionKey);
				intent.putExtra("contact_name", contactName);
				intent.putExtra("directory_path", path);
				intent.putExtra("recipient_number", contactNumber);
				startActivity(intent);
			}
		});

		mImageUnvault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unvault-all is ignored while select mode is on, where the select-mode Unvault
				// button applies instead.
				if (!inSelectMode) {
					showDialog(DIALOG_UNVAULT_MESSAGES);
				}
			}
		});
	}

	/********************   NEW MESSAGES   ********************/
	public boolean loadNewMessages() {	// it may take a while
		// Runs on the load task's background thread; the preference entries must be parsed first
		// because getNewMessagesData walks the list they fill.
		getNewMessagesList();
		boolean result = getNewMessagesData();
		return result;
	}

	/**
	 * gets from shared preferences a list containing details about the new message
	 */
	private void getNewMessagesList() {
		// Every key beginning with DETAIL_LABEL is an entry, while the newMessagesNumber count key
		// is skipped; map order does not matter since rows are sorted as they are added.
		SharedPreferences data = getSharedPreferences(PREF_NEW_MSG, Context.MODE_PRIVATE);
		Map<String, ?> detailsMap = data.getAll();
		for (Map.Entry<String, ?> item : detailsMap.entrySet()) {	
			if (item.getKey().startsWith(DETAIL_LABEL)) {	//	new message
				getNewMessageDetails((String) item.getValue());	// get info about it (name, number, filepath)
			}
		}
	}

	/**
	 * after deleting messages the shared preferences are rewritten:
	 * first all shared preferences are cleared,
	 * then the remaining new messages (not deleted messages) are added back
	 */
	private void deleteMessageFromSharedPreferences() {
		// Renumbers the surviving entries newMessagesDetail1 to N with no gaps and stores N as
		// newMessagesNumber.
		int count = 0;
		SharedPreferences prefs = getSharedPreferences(PREF_NEW_MSG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The snapshot is taken before clear; the editor applies clear on commit before the puts,
		// so every entry read here is either written back or dropped.
		Map<String, ?> prefsMap = prefs.getAll();
		editor.clear();
		for (Map.Entry<String, ?> item : prefsMap.entrySet()) {
			if (item.getKey().startsWith(DETAIL_LABEL)) {
				boolean delete = false;
				String val = (String) item.getValue();		//i get a string containing info about the new message
				for (int i = 0; i < deletedMessages.size(); i++) {
					// A value is dropped when it ends with any path deleted in this run; both
					// delete modes fill deletedMessages, so an entry pointing at a file just
					// removed from the archive is dropped too.
					if (val.endsWith(deletedMessages.get(i))) {
						delete = true;
						break;
					}
				}
				if (!delete) {
					count++;
					String label = DETAIL_LABEL + count;
					editor.putString(label, val);
				}
			}
		}
		editor.putString("newMessagesNumber", count + "");
		editor.commit();
	}

	/**
	 * 
	 * @param data is of form "<name>" + name + "<number>" + number + "< file>" + filename
	 * gets details about the new message
	 */
	private void getNewMessageDetails(String data) {
		// Trace: "<name>Home<number>555< file>/a/b" loses its name tag, the name is read up to the
		// first "<" as "Home", the number tag is removed, the number is read up to the next "<" as
		// "555", and the file is everything after the next ">" as "/a/b".
		String str, name, number, file;
		if (data.startsWith(NAME_TAG)) {
			str = data.replace(NAME_TAG, "");
			name = str.substring(0, str.indexOf("<"));
			str = str.substring(str.indexOf("<"));
			if (str.startsWith(NUMBER_TAG)) {
				str =  str.replace(NUMBER_TAG, "");
				if (str.contains(FILE_TAG)) {
					number = str.substring(0, str.indexOf("<"));
					file = str.substring(str.indexOf(">") + 1);
					// An entry with an empty name, number or file, or one whose tags are out of
					// order, is silently skipped.
					if (name.length() > 0 && number.length() > 0 && file.length() > 0) {
						newMessagesDetailsList.add(new NewMessagesDetails(name, number, file));
					}
				}
			}
		}
	}

	/**
	 * One pending new message as parsed from preferences; resetNewMessagesSharedPreferences writes
	 * it back in the same tagged form.
	 */
	private class NewMessagesDetails {
		private String name, number, file;

		public NewMessagesDetails(String name, String number, String file) {
			this.name = name;
			this.number = number;
			this.file = file;
		}
		public String getName() {
			return name;
		}
		public String getNumber() {
			return number;
		}
		public String getFile() {
			return file;
		}
	}

	/**
	 * gets new message info from encrypted file
	 * @return the result of the last processed message (false on a read error or a parse failure)
	 */
	private boolean getNewMessagesData() {
		// Each file is read whole into memory and decrypted with the folder key; a null decryption
		// leaves the message empty, so that entry adds nothing and leaves result unchanged.
		RandomAccessFile raf = null;
		boolean result = true;
		for (int i = 0; i < newMessagesDetailsList.size(); i++) {
			String message = "";
			NewMessagesDetails nMD = newMessagesDetailsList.get(i);
			try {
				raf = new RandomAccessFile(nMD.getFile(), "r");
				byte[] data = new byte[(int) raf.length()];
				raf.read(data);
				raf.close();
				byte[] decData = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, data);
				if (decData != null) {
					message = new String(decData);
				}
			} catch (IOException e) {
				try {
					if (raf != null) {
						raf.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// A read error marks the load as partial, though a later message that parses sets
				// result back from its own outcome.
				result = false;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				Utils.catchEx(e);
			}

			if (!message.equals("")) {
				// The contact is passed as "name<number>", which getMessageItemTag and the unvault
				// quick action later split at the first "<" and ">".
				boolean res = parseData(message, nMD.getName() + "<" + nMD.getNumber() + ">");
				result = res;
			}
		}

		return result;
	}


	/**
	 * Builds a two-item popup anchored on the long-pressed row, with Unvault listed before Delete.
	 */
	public void setMessageQuickAction(View view, int pos) {

		ActionItem deleteMessageAction = new ActionItem();
		deleteMessageAction.setTitle("Delete");
		deleteMessageAction.setIcon(getResources().getDrawable(R.drawable.ic_delete_folder));
		ActionItem unvaultMessageAction = new ActionItem();
		unvaultMessageAction.setTitle("Unvault");
		unvaultMessageAction.setIcon(getResources().getDrawable(R.drawable.ic_unvault_file));

		final QuickAction mQuickAction = new QuickAction(view);

		final int position = pos;
		deleteMessageAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row's key goes into both the snapshot and the adapter selection, so the
				// dialog's Cancel can undo it with clearQuickActionSelection.
				String tag = listAdapter.getMessageTag(position);
				selectedMessagesDate.add(tag);
				listAdapter.selectItem(tag);
				showDialog(DIALOG_DELETE);
				mQuickAction.dismiss();
			}
		});

		unvaultMessageAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = listAdapter.getMessageTag(position);
				selectedMessagesDate.add(tag);
				listAdapter.selectItem(tag);
				if (!actionDisplay.equals(ARCHIVE)) {
					// A new message is unvaulted under its own contact, from its name<number> data.
					String contactData = listAdapter.getItem(position).getContactData();
					// For example "Home<555>" sets contactName to "Home" and contactNumber to
					// "555", which unvaultMessage then writes into each SMS row.
					contactName = contactData.substring(0, contactData.indexOf("<"));
					contactNumber = contactData.substring(contactData.indexOf("<") + 1, contactData.indexOf(">"));
				}
				showDialog(DIALOG_UNVAULT_SELECTED_MESSAGES);
				mQuickAction.dismiss();
			}
		});

		mQuickAction.addActionItem(unvaultMessageAction);
		mQuickAction.addActionItem(deleteMessageAction);

		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
	}

	private void setSelectMode(boolean mode) {
		// Every mode change drops earlier picks in both the activity snapshot and the adapter.
		selectedMessagesDate.clear();
		inSelectMode = mode;
		if (inSelectMode) {
			mControlsDelete.setVisibility(View.VISIBLE);
		} else {
			mControlsDelete.setVisibility(View.GONE);
		}
		listAdapter.setSelectMode(inSelectMode);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Archive-mode loader for one file; returns false if the file cannot be read, cannot be
	 * decrypted or does not parse.
	 */
	private boolean getMessage(String path, String fileName) {
		String filePath = path + "/" + fileName;
		RandomAccessFile raf = null;
		String message = "";
		boolean result = true;
		try {
			raf = new RandomAccessFile(filePath, "r");
			byte[] data = new byte[(int) raf.length()];
			raf.read(data);
			raf.close();
			byte[] decData = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, data);
			if (decData == null) {			//could not load message	
				return false;
			} else {
				message = new String(decData);
			}
		} catch (IOException e) {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Utils.catchEx(e);
		}

		// A decryption that yields empty text returns true without queuing a row, so the matching
		// progress update finds the queue empty.
		if (!message.equals("")) {
			result = parseData(message, "");
		}
		return result;
	}

	/**
	 * check if it has "<date>" tag at the beginning, optionally preceded by "<sent>" -> if true, continue; else return
	 * check if it has "<message>" -> if true, continue; else return
	 * split the string into "<date>" and "<message>"
	 * check if it splits properly
	 * split 1st string into 2 strings (date and time) 
	 * if properly split, add the message to the date list and the details queue
	 * @param message
	 * @return true if nothing was unsuccessful
	 */
	private boolean parseData(String message, String contactData) {
		// Trace: "<sent><date>D;T<message>hi" sets sent, strips both tags to "D;T<message>hi",
		// splits it into "D;T" and "hi", then splits "D;T" into date "D" and time "T".
		String s, str;
		boolean sent = false;

		if (message.startsWith(TAG_DATE)) {		// we don't have the "<sent>" TAG
			s = message.replace(TAG_DATE, "");
		} else if (message.startsWith("<sent>")) {	// we have the "<sent>" TAG
			s = message.replace("<sent>", "");
			sent = true;
			if (s.startsWith(TAG_DATE)) {
				s = s.replace(TAG_DATE, "");
			} else {
				return false;
			}
		} else {
			return false;
		}

		if (s.contains(TAG_MESSAGE)) {
			// A body that itself contains "<message>" splits into more than two parts and the
			// message is rejected; a key without exactly one ";" is rejected too.
			String[] str1 = s.split("<message>");
			if (str1.length == 2) {		//	have date string(str1[0]) and message string(str1[1])
				String[] date = str1[0].split(";");
				if (date.length == 2) {	//	have date(date[0]) and time(date[1])
					addItem(date[0], date[1]);
					// Archive rows keep the sent flag; new-message rows keep the "name<number>"
					// contact instead and are never marked sent.
					if (actionDisplay.equals(ARCHIVE)) {
						detailsQueue.add(new MessagesItemDetails(date[0], date[1], str1[1], sent));
					} else {
						detailsQueue.add(new MessagesItemDetails(date[0], date[1], str1[1], contactData));
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * inserts the "date;time" key into the date list, keeping the newest messages first
	 */
	private void addItem(String date, String time) {
		// Keeps messageDate newest first by text comparison, which is chronological only when
		// dates are written so that text order matches time order, as in the year-first form
		// getMessageTime parses.
		boolean added = false;
		String item = date + ";" + time;

		for (int i = 0; i < messageDate.size(); i++) {
			String msg = messageDate.get(i);
			// Comparing the bare date with a whole key: for date "C" against "B;10:00" the result
			// is positive, so the new key goes in front.
			if (date.compareTo(msg) > 0) {
				messageDate.add(i, item);
				added = true;
				break;
			}
			if (msg.startsWith(date)) {
				// Within one date a longer time sorts first, then the larger text: "B;11:00" goes
				// before "B;10:00", while "B;9:05" passes both and is appended at the end.
				if (item.length() > msg.length()) {
					messageDate.add(i, item);
					added = true;
					break;
				} else if (item.length() == msg.length()) {
					if (item.compareTo(msg) > 0) {
						messageDate.add(i, item);
						added = true;
						break;
					}
				}
			}
		}

		if (!added) {
			messageDate.add(item);
		}
	}

	private void deleteSelectedMsg() {
		myAsyncDelete = new DeleteSelectedMessages();
		myAsyncDelete.execute(new Void[]{(Void) null});
	}

	private void deleteUnvaultedMessages(String param) {
		// For ALL every row is selected and copied first; for SELECTED the snapshot was already
		// filled by the unvault button or quick action.
		if (param.equals(ALL)) {
			listAdapter.selectAllItems();
			for (int i = 0; i < listAdapter.getSelectedMsgSize(); i++) {
				selectedMessagesDate.add(listAdapter.getSelectedItem(i));
			}
		}
		myAsyncDelete = new DeleteSelectedMessages();
		myAsyncDelete.execute(new Void[]{(Void) null});
	}

	/**
	 * Background delete of the keys in selectedMessagesDate; the list and dialogs are updated only
	 * in onPostExecute, on the UI thread.
	 */
	class DeleteSelectedMessages extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			if (selectedMessagesDate.size() > 1) {
				mProgressDialog = ProgressDialog.show(SvMessagesDisplay.this, "", "Deleting messages...", true);
			} else {
				mProgressDialog = ProgressDialog.show(SvMessagesDisplay.this, "", "Deleting message...", true);
			}
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = deleteSelectedMessages();
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Full success removes every selected key from the list; otherwise only the keys that
			// were deleted are removed and the error dialog lists the rest.
			if (result) {
				removeSelectedMessages();
				try {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {}
			} else {
				try {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {}
				// When every selected message failed, a toast says so and the failure list is
				// emptied before the partial path runs.
				if (selectedMessagesDate.size() == noDeletedMessages.size()) {
					Toast.makeText(context, R.string.messages_not_deleted, Toast.LENGTH_LONG).show();
					noDeletedMessages.clear();
				}
				notAllSelectedMessagesDeleted();
			}
			// Select mode is left in either case, which also clears both selection lists.
			setSelectMode(false);
		}
	}

	/**
	 * deleting an encrypted message (from a conversation from the archive or from the new messages folder)
	 * @return false if we can't delete a message (error)
	 */
	private boolean deleteSelectedMessages() {
		// Only archive deletions can report failure; in new mode a file that cannot be removed is
		// just left out of deletedMessages.
		boolean allMessagesDeleted = true;
		String directoryPath, directoryPath2 = "";		//message file path 
		deletedMessages.clear();	//store the deleted files for removing messages from shared preferences

		if (actionDisplay.equals(ARCHIVE)) {			//	delete selected messages from a conversation from the archive
			// Two candidate folders are built because files may sit under the hash of number plus
			// name as given or as trimmed; for number " 555" and name "Home" they are the hashes
			// of " 555Home" and "555Home".
			String directoryName = ((contactNumber + contactName).hashCode()) + "";			//the folder is named after number + name or after number trim + name trim
			directoryPath = vaultPath + MESSAGES_FOLDER_PATH + directoryName;
			directoryName = ((contactNumber.trim() + contactName.trim()).hashCode()) + "";	
			directoryPath2 = vaultPath + MESSAGES_FOLDER_PATH + directoryName;	
		} else {										// delete messages from new messages folder
			directoryPath = vaultPath + MESSAGES_FOLDER_PATH;
		}

		for (int i = 0; i < selectedMessagesDate.size(); i++) {
			if (actionDisplay.equals(ARCHIVE)) {
				// The file name is the decimal hashCode of the "date;time" key, the same naming
				// getMessageItemTag uses for new messages.
				String fileName = (selectedMessagesDate.get(i).hashCode()) + "";
				// If the file is missing from the first folder, the second is tried; if it is in
				// neither, delete returns false and the key counts as not deleted.
				if (new File(directoryPath, fileName).exists()) {
					if (!new File(directoryPath, fileName).delete()) {
						allMessagesDeleted = false;
						noDeletedMessages.add(selectedMessagesDate.get(i));
					} else {
						// Records in shared static fields of Utils that archive messages were
						// deleted and how many.
						Utils.deletedMessagesFromArchive = true;
						Utils.deletedMessagesFromArchiveNumber = Utils.deletedMessagesFromArchiveNumber + 1;
						deletedMessages.add(directoryPath + "/" + fileName);
					}
				} else {
					if (!new File(directoryPath2, fileName).delete()) {
						allMessagesDeleted = false;
						noDeletedMessages.add(selectedMessagesDate.get(i));
					} else {
						Utils.deletedMessagesFromArchive = true;
						Utils.deletedMessagesFromArchiveNumber = Utils.deletedMessagesFromArchiveNumber + 1;
						deletedMessages.add(directoryPath2 + "/" + fileName);
					}
				}

			} else {
				// In new mode the key is already "folderHash/fileHash", so appending it to the
				// messages root gives the file path.
				String fileName = directoryPath + selectedMessagesDate.get(i);
				if (new File(fileName).delete()) {
					deletedMessages.add(fileName);
				}
			}
		}

		// Preferences are rewritten after every run, in both modes, so pending entries never point
		// at removed files.
		deleteMessageFromSharedPreferences();
		return allMessagesDeleted;
	}

	/**
	 * Removes the selected keys from messageDate and the matching rows from the adapter, then
	 * clears the adapter selection.
	 */
	private void removeSelectedMessages() {
		for (int i = 0; i < selectedMessagesDate.size(); i++) {
			messageDate.remove(selectedMessagesDate.get(i));
		}

		listAdapter.removeSelectedMessages();
		listAdapter.notifyDataSetChanged();
	}

	private void notAllSelectedMessagesDeleted() {
		// Failed keys are taken out of the snapshot first, so only the deleted messages leave the
		// list.
		for (int i = 0; i < noDeletedMessages.size(); i++) {
			selectedMessagesDate.remove(noDeletedMessages.get(i));
		}

		for (int i = 0; i < selectedMessagesDate.size(); i++) {
			messageDate.remove(selectedMessagesDate.get(i));
		}

		listAdapter.removeMessages(selectedMessagesDate);
		listAdapter.notifyDataSetChanged();

		showDialog(DIALOG_DELETE_ERROR);		//	not all the messages could be deleted
	}

	/**
	 * if button is pressed and messages have been marked as read (mMarkedAll = true) => listAdapter.unmarkAllAsRead
	 * if button is pressed and messages haven't been marked as read (mMarkedAll = false) => listAdapter.markAllAsRead
	 */
	private void markAllMessagesAsRead() {
		// Marking means adding every row's tag to the adapter selection; onPause then writes those
		// messages out of the pending list.
		if (mMarkedAll) {
			mMarkedAll = false;
			listAdapter.unmarkAllAsRead();
		} else {
			mMarkedAll = true;
			listAdapter.markAllAsRead();
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * after exiting the new messages folder, shared preferences are reset in order to keep only
	 * unread messages
	 */
	private void resetNewMessagesSharedPreferences() {
		int nr = 0;
		// With nothing marked, preferences are left untouched.
		int nrMark = listAdapter.getSelectedMsgSize();
		if (nrMark > 0) {
			SharedPreferences prefs = getSharedPreferences(PREF_NEW_MSG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();

			// Read before commit, so this is the stored count, not the cleared one.
			int prefsNr = Integer.parseInt(prefs.getString("newMessagesNumber", "0"));
			// When the marked count reaches the stored count everything is cleared, count
			// included; for example 3 pending with 3 marked leaves none, while 3 pending with 1
			// marked writes two entries back as labels 1 and 2 with count "2".
			if (nrMark < prefsNr) {
				// Only entries that parsed into newMessagesDetailsList, and whose files were not
				// deleted here since, are written back. Labels are renumbered from 1 with no gaps.
				for (int i = 0; i < newMessagesDetailsList.size(); i++) {
					NewMessagesDetails nMd = newMessagesDetailsList.get(i);
					// An entry whose file no longer exists is dropped as well as one that was
					// marked.
					boolean delete = !new File(nMd.getFile()).exists();
					for (int j = 0; j < nrMark; j++) {
						String tag = listAdapter.getSelectedItem(j);		// a tag is a string of the form 'folderHash/fileHash'
						if (nMd.getFile().endsWith(tag)) {
							delete = true;
							break;
						}
					}
					if (!delete) {
						nr++;
						String val = NAME_TAG + nMd.getName() + NUMBER_TAG + nMd.getNumber() + FILE_TAG + nMd.getFile();
						String detailLabel = DETAIL_LABEL + nr;
						editor.putString(detailLabel, val);
					}
				}
				editor.putString("newMessagesNumber", nr + "");
			}
			
			editor.commit();
			// Clearing the marks keeps a second pause from processing them again.
			listAdapter.unselectAllMessages();
		}
	}

	/**
	 * The Animation from when user clicks on "mark all as read" to hide it
	 */
	private void slideUpMarkAsReadText() { 
		// The flag ignores taps while a slide is running; the first step runs after 20 ms.
		if (!mAnimating) {
			mAnimating = true;
			mAnimationTime = System.currentTimeMillis();
			mAnimationHandler.postDelayed(mAnimationStep, 20);
		}
	}

	/**
	 * The actual animation
	 */
	private Runnable mAnimationStep = new Runnable() {
		// Each step removes the share of the starting height matching the time since the last
		// step; with a start height of 70 px, a step 20 ms later removes 20 / 700 × 70 = 2 px, so
		// the banner closes in about 700 ms.
		public void run() {
			long now = System.currentTimeMillis();
			float interpolatedTime = (now - mAnimationTime) * 1.0f / ANIMATION_DURATION;
			float applyHeight = interpolatedTime * mMarkAsReadStartHeight;
			int height = mMarkAsRead.getHeight();

			// Once the remaining height would go negative it is pinned at zero and no further step
			// is posted.
			if (height - applyHeight < 0) {
				mAnimating = false;
				height = 0;
			} else {
				height = (int) (height - applyHeight);
			}

			// New LinearLayout parameters replace the banner's old ones on every step, keeping
			// full width and setting the new height.
			mMarkAsRead.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));
			mMarkAsRead.requestFocus();

			mAnimationTime = now;
			if (mAnimating) {
				mAnimationHandler.postDelayed(mAnimationStep, 20);
			}
		}
	};

	/**
	 * Adapter for the delete error dialog; each item is a "date;time" key shown as "date, time".
	 */
	public class DialogListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ViewHolder holder;
		private ArrayList<String> items = new ArrayList<String>(); 
		public DialogListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public String getItem(int pos) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_error, null);
				holder = new ViewHolder();
				holder.mTextViewName = (TextView) convertView.findViewById(R.id.list_error_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String[] val = items.get(position).split(";");
			holder.mTextViewName.setText(val[0] + ", " + val[1]);
			return convertView;
		}

		public void addItems(ArrayList<String> vals) {
			// Items are copied into the adapter's own list, so later changes to the caller's list
			// leave the dialog's rows as they were.
			items.clear();
			for (String val : vals) {
				items.add(val);
			}
		}
		private class ViewHolder {
			private TextView mTextViewName;
		}
	}

	/**
	 * The flags are set only in new mode and read in onPostExecute; the task's Boolean result is
	 * not used.
	 */
	class LoadMessagesList extends AsyncTask<Void, Void, Boolean> {
		boolean ioException, corrupted, allMessages;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(SvMessagesDisplay.this, "", "Loading messages...", true);
			// The adapter and date list are cleared before loading so a reload after sending an
			// SMS does not duplicate rows.
			listAdapter.clearAllData();
			messageDate.clear();

			if (!actionDisplay.equals(ARCHIVE)) {
				ioException = false;
				corrupted = false;
				allMessages = true;

				String path = vaultPath + MESSAGES_FOLDER_PATH;		// path of the all messages folder from external storage

				try {
					// In new mode the folder key is read here on the UI thread; an I/O failure
					// sets ioException, and a null or empty key marks the folder corrupted so
					// nothing is loaded.
					encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(context, path, "messages");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					ioException = true;
				}

				if (encryptionKey == null || encryptionKey.length == 0) {
					corrupted = true;
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (actionDisplay.equals(ARCHIVE)) {		//	the archive way
				loadMessages();
			} else {									//	the new messages way
				if (!corrupted) {	
					// loadNewMessages reports false when a message could not be read or parsed,
					// which leads to the partial-load toast.
					allMessages = loadNewMessages();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... voids) {
			// Archive loading publishes once per file that loaded, and each update moves one
			// queued row into the adapter while loading continues.
			MessagesItemDetails md = detailsQueue.poll();
			if (md != null) {
				listAdapter.addMessage(md.getDate(), md.getTime(), md.getMessage(), md.getSent());
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {}

			// Toasts are chosen in order: an I/O error first, then a missing key, then a partial
			// load.
			if (!actionDisplay.equals(ARCHIVE)) {		// we are in the new messages folder case
				if (ioException) {
					Toast.makeText(context, "New messages could not be loaded. Your SDCard may be removed or mounted to a PC.", Toast.LENGTH_LONG).show();
				} else if (corrupted) {
					Toast.makeText(context, "New messages could not be loaded. Messages folder is corrupted.", Toast.LENGTH_LONG).show();
				} else {
					if (!allMessages) {
						Toast.makeText(context, "Not all new messages have been loaded. Your SDCard may be removed or mounted to a PC or the messages are corrupted.", Toast.LENGTH_LONG).show();
					}

					// New mode publishes no progress, so its queued rows are moved into the
					// adapter all at once here.
					while (detailsQueue.size() > 0) {
						MessagesItemDetails md = detailsQueue.poll();
						if (md != null) {
							listAdapter.addMessage(md.getDate(), md.getTime(), md.getMessage(), md.getContactData());	
						}
					}
				}
			}

			listAdapter.notifyDataSetChanged();

			// With no keys loaded the empty text is shown, which also disables the select items in
			// the menu.
			if (messageDate.size() == 0) {
				mListView.setVisibility(View.GONE);
				mTextNoItems.setVisibility(View.VISIBLE);
			} else {
				mListView.setVisibility(View.VISIBLE);
				mTextNoItems.setVisibility(View.GONE);
			}
		}

		/** 
		 * loads messages into memory
		 * from the folder named by the hash of (number + name) and,
		 * if it differs, from the one named by the hash of (number.trim + name.trim)
		 */
		private void loadMessages() {
			String directoryName = ((contactNumber + contactName).hashCode()) + "";
			String path = vaultPath + MESSAGES_FOLDER_PATH + directoryName;
			loadMsgs(path);
			String directoryName2 = ((contactNumber.trim() + contactName.trim()).hashCode()) + "";
			// The second folder is read only when trimming changes the hash, so the same folder is
			// never loaded twice.
			if (!directoryName2.equals(directoryName)) {
				path = vaultPath + MESSAGES_FOLDER_PATH + directoryName2;
				loadMsgs(path);
			}
		}

		private void loadMsgs(String path) {
			File dir = new File(path);
			// list returns null for a missing folder, so that case loads nothing.
			String files[] = dir.list();
			if (files != null && files.length >= 1) {
				for (int i = 0; i < files.length; i++) {
					// Cancellation, from the back key, is checked before each file, so loading
					// stops between files.
					if (this.isCancelled()) {
						return;
					}
					if (!files[i].equals(SETUP_FILE)) {			//	skip the setup file
						if (getMessage(path, files[i])) {
							publishProgress();
						}
					}
				}
			}
		}
	}

	/**
	 * Rows are kept newest first by the two addMessage overloads; selectedMsg holds date;time keys
	 * in archive mode and folderHash/fileHash tags in new mode.
	 */
	class MessagesListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private boolean selectMode;
		private ArrayList<MessagesItemDetails> messages = new ArrayList<MessagesItemDetails>(); 	// messages that are actually displayed
		private ArrayList<String> selectedMsg=new ArrayList<String>();

		private ViewHolder holder;

		public MessagesListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			selectMode = false;
		}
		@Override
		public int getCount() {
			return messages.size();
		}
		@Override
		public MessagesItemDetails getItem(int position) {
			return messages.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {

				if (actionDisplay.equals(ARCHIVE)) {
					convertView = mInflater.inflate(R.layout.messages_display_layout, null);
				} else { 
					convertView = mInflater.inflate(R.layout.new_messages_display_layout, null);
				}

				holder = new ViewHolder();
				holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.messages_display_item_checkbox);
				holder.mItem = (RelativeLayout) convertView.findViewById(R.id.messages_display_item);
				holder.mTextViewNumber = (TextView)convertView.findViewById(R.id.messages_display_item_number);
				holder.mTextViewDate = (TextView)convertView.findViewById(R.id.messages_display_item_date);
				holder.mTextViewMessage = (TextView)convertView.findViewById(R.id.messages_display_item_message_text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String tag;
			if (actionDisplay.equals(ARCHIVE)) {
				tag = messages.get(position).getDate() + ";" + messages.get(position).getTime();
			} else {
				tag = getMessageItemTag(messages.get(position));
			}
			// The row key is stored on the item layout, and the click listener reads it from the
			// view at click time so recycled rows use their current key.
			holder.mItem.setTag(tag);

			// Listeners are set again on every bind, each bound to this holder's checkbox.
			holder.setViews();
			holder.populateList(messages.get(position));

			return convertView;
		}

		/**
		 * Same ordering as addItem but with dates compared exactly: for the same date, time
		 * "10:00" goes before an existing "9:05" because it is longer, and equal lengths place the
		 * larger time first.
		 */
		public void addMessage(String date, String time, String message, boolean sent) {
			boolean added = false;
			for (int i = 0; i < messages.size(); i++) {
				int compResult = date.compareTo(messages.get(i).getDate());
				if (compResult > 0) {
					messages.add(i, new MessagesItemDetails(date, time, message, sent));
					added = true;
					break;
				} else if (compResult == 0) {
					if (time.length() > messages.get(i).getTime().length()) {
						messages.add(i, new MessagesItemDetails(date, time, message, sent));
						added = true;
						break;
					} else if (time.length() == messages.get(i).getTime().length()) {
						if (time.compareTo(messages.get(i).getTime()) > 0) {
							messages.add(i, new MessagesItemDetails(date, time, message, sent));
							added = true;
							break;
						}
					}
				}
			}

			if (!added) {
				messages.add(new MessagesItemDetails(date, time, message, sent));
			}
		}

		/**
		 * New-mode variant storing the "name<number>" contact; rows follow the same newest-first
		 * ordering.
		 */
		public void addMessage(String date, String time, String message, String contactData) {
			boolean added = false;
			for (int i = 0; i < messages.size(); i++) {
				int compResult = date.compareTo(messages.get(i).getDate());
				if (compResult > 0) {
					messages.add(i, new MessagesItemDetails(date, time, message, contactData, false));
					added = true;
					break;
				} else if (compResult == 0) {
					if (time.length() > messages.get(i).getTime().length()) {
						messages.add(i, new MessagesItemDetails(date, time, message, contactData, false));
						added = true;
						break;
					} else if (time.length() == messages.get(i).getTime().length()) {
						if (time.compareTo(messages.get(i).getTime()) > 0) {
							messages.add(i, new MessagesItemDetails(date, time, message, contactData, false));
							added = true;
							break;
						}
					}
				}
			}

			if (!added) {
				messages.add(new MessagesItemDetails(date, time, message, contactData, false));
			}
		}

		public void clearAllData() {
			messages.clear();
			selectedMsg.clear();
		}

		/**
		 * Any mode change drops the current selection.
		 */
		public void setSelectMode(boolean mode) {
			selectMode = mode;
			selectedMsg.clear();
		}

		public String getSelectedItem(int pos) {
			return selectedMsg.get(pos);
		}

		public int getSelectedMsgSize() {
			return selectedMsg.size();
		}

		/**
		 * Keys match what the rows store as tags: date;time in archive mode, folderHash/fileHash
		 * in new mode.
		 */
		public String getMessageTag(int position) {
			String tag;
			if (actionDisplay.equals(ARCHIVE)) {
				tag = messages.get(position).getDate() + ";" + messages.get(position).getTime(); 
			} else {
				tag = getMessageItemTag(messages.get(position));
			}

			return tag;
		}

		public void removeSelectedMessages() {
			// Each selected key removes only the first row with that key.
			for (int j = 0; j < selectedMsg.size(); j++) {
				for (int i = 0; i < messages.size(); i++) {
					if (actionDisplay.equals(ARCHIVE)) {
						if (selectedMsg.get(j).equals(messages.get(i).getDate() + ";" + messages.get(i).getTime())) {
							messages.remove(i);
							break;
						}
					} else {
						String tag = getMessageItemTag(messages.get(i));
						if (selectedMsg.get(j).equals(tag)) {
							messages.remove(i);
							break;
						}
					}
				}
			}
			selectedMsg.clear();
		}

		/**
		 * Matches rows by date;time key only; used after a partial archive delete.
		 */
		public void removeMessages(ArrayList<String> msgs) {
			for (int j = 0; j < msgs.size(); j++) {
				for (int i = 0; i < messages.size(); i++) {
					if (msgs.get(j).equals(messages.get(i).getDate() + ";" + messages.get(i).getTime())) {
						messages.remove(i);
						break;
					}
				}
			}
		}

		public void selectItem(String item) {
			selectedMsg.add(item);
		}

		/**
		 * Appends each row's date;time key without clearing, so callers clear the selection before
		 * calling it.
		 */
		public void selectAllItems() {
			for (int i = 0; i < messages.size(); i++) {
				String item = messages.get(i).getDate() + ";" + messages.get(i).getTime();
				selectedMsg.add(item);
			}
		}

		public void unselectAllMessages() {
			selectedMsg.clear();
		}

		/**
		 * Trace: contact "Home<555>" gives the folder hash of "555Home" and the file hash of
		 * "D;T", joined as "folder/file"; this matches the on-disk naming used by
		 * deleteSelectedMessages.
		 */
		public String getMessageItemTag(MessagesItemDetails mid) {
			String contactData = mid.getContactData();
			String folder = (((contactData.substring(contactData.indexOf("<") + 1, contactData.indexOf(">"))) + (contactData.substring(0, contactData.indexOf("<")))).hashCode()) + "";
			String file = ((mid.getDate() + ";" + mid.getTime()).hashCode()) + ""; 
			String tag = folder + "/" + file;
			return tag;
		}

		/**
		 * Appends a tag for every row without clearing the selection.
		 */
		public void markAllAsRead() {
			for (int i = 0; i < messages.size(); i++) {
				selectedMsg.add(getMessageItemTag(messages.get(i)));
			}
		}

		public void unmarkAllAsRead() {
			selectedMsg.clear();
		}

		private class ViewHolder {
			private CheckBox mCheckBox;
			private TextView mTextViewDate, mTextViewNumber, mTextViewMessage;
			private RelativeLayout mItem;

			public void populateList(MessagesItemDetails mid) {
				if (actionDisplay.equals(ARCHIVE)) {
					// In archive mode the header shows the contact's number, replaced by "Me:" on
					// sent messages.
					mTextViewNumber.setText(contactNumber);
					// Checkboxes show only in select mode and reflect whether the row's key is
					// selected.
					if (selectMode) {
						mCheckBox.setVisibility(View.VISIBLE);
						String key = mid.getDate() + ";" + mid.getTime();
						if (selectedMsg.contains(key)) {
							mCheckBox.setChecked(true);
						} else {
							mCheckBox.setChecked(false);
						}
					} else {
						mCheckBox.setVisibility(View.GONE); 
					}

					if (mid.getSent()) {
						mTextViewMessage.setBackgroundResource(R.drawable.message_sent_text_background);
						setTextViewMessageLayoutParams(true);
						mTextViewNumber.setText("Me:");
					} else {
						mTextViewMessage.setBackgroundResource(R.drawable.message_text_background);
						setTextViewMessageLayoutParams(false);
					}
				} else {
					// In new mode the checkbox acts as a read mark: it is visible only when the
					// row's tag is marked.
					mTextViewNumber.setText(mid.getContactData());
					String key = getMessageItemTag(mid);
					if (selectedMsg.contains(key)) {
						mCheckBox.setVisibility(View.VISIBLE);
						mCheckBox.setChecked(true);
					} else {
						mCheckBox.setChecked(false);
						mCheckBox.setVisibility(View.GONE);
					}
				}

				mTextViewDate.setText(mid.getDate() + ", " + mid.getTime());
				mTextViewMessage.setText(mid.getMessage());

				// The checkbox ignores taps, so toggling goes through the row listener, which
				// keeps selectedMsg in step with the box.
				mCheckBox.setClickable(false);
			}

			public void setViews() {
				mItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tag = (String) v.getTag();
						if (actionDisplay.equals(ARCHIVE)) {			// we are in the archive case
							if (selectMode) {							// if select mode is on
								// Outside select mode a tap on an archive row does nothing.
								if (mCheckBox.isChecked()) {					
									selectedMsg.remove(tag);
									mCheckBox.setChecked(false);
								} else {
									selectedMsg.add(tag);
									mCheckBox.setChecked(true);
								}
							}
						} else {		//we are in new messages case
							// In new mode a visible checkbox means the row is marked; unmarking
							// any row also turns off mMarkedAll so the menu offers "Mark all as
							// read" again.
							if (mCheckBox.isShown()) {
								if (mMarkedAll) {
									mMarkedAll = false;
								}
								mCheckBox.setChecked(false);
								mCheckBox.setVisibility(View.GONE);
								selectedMsg.remove(tag);
							} else {
								mCheckBox.setVisibility(View.VISIBLE);
								mCheckBox.setChecked(true);
								selectedMsg.add(tag);
							}
						}
					}
				});

				mItem.setOnLongClickListener(new View.OnLongClickListener() {  
					@Override  
					public boolean onLongClick(View v) {  
						return false;
					}
				});
			}

			/**
			 * Sent messages sit on the left with a 40 px right margin, received ones on the right
			 * with a 40 px left margin, both below the header.
			 */
			private void setTextViewMessageLayoutParams(boolean sent) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				if (sent) {
					lp.setMargins(0, 0, 40, 0);
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				} else {
					lp.setMargins(40, 0, 0, 0);
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				lp.addRule(RelativeLayout.BELOW, R.id.messages_display_item_number);
				mTextViewMessage.setLayoutParams(lp);
				mTextViewMessage.setPadding(18, 10, 18, 10);
			}
		}
	}

	/**
	 * One displayed row: archive rows set sent, new-message rows set the "name<number>" contact.
	 */
	private class MessagesItemDetails {
		private String date, time, message, contactData;
		private boolean sent;

		public MessagesItemDetails(String date, String time, String message, boolean sent) {
			this.date = date;
			this.message = message;
			this.time = time;
			this.sent = sent;
		}

		/**
		 * Leaves sent false; parseData uses it for new messages.
		 */
		public MessagesItemDetails(String date, String time, String message, String contactData) {
			this.date = date;
			this.message = message;
			this.time = time;
			this.contactData = contactData;
		}

		public MessagesItemDetails(String date, String time, String message, String contactData, boolean sent) {
			this.date = date;
			this.time = time;
			this.message = message;
			this.contactData = contactData;
			this.sent = sent;
		}

		public boolean getSent() {
			return sent;
		}
		public String getDate() {
			return date;
		}
		public String getMessage() {
			return message;
		}
		public String getTime() {
			return time;
		}
		public String getContactData() {
			return contactData;
		}
	}

	/*************** unvault a conversation from the archive / unvault new messages  ***************/
	public class UnvMessagesDetails {
		/**
		 * The date field holds the "date;time" key that getMessageTime parses.
		 */
		private String date, body;
		private boolean sent;

		public UnvMessagesDetails(String date, String body, boolean sent) {
			this.date = date;
			this.body = body;
			this.sent = sent;
		}
		public String getDate() {
			return date;
		}
		public String getBody() {
			return body;
		}
		public boolean getSent() {
			return sent;
		}
	}

	/**
	 * Writes the chosen messages into the system SMS provider as the contact in contactName and
	 * contactNumber, then asks whether to delete the vault copies.
	 */
	class UnvaultContactMessages extends AsyncTask<String, Integer, Boolean> {
		private ArrayList<UnvMessagesDetails> messagesUnvault = new ArrayList<UnvMessagesDetails>();
		private String type;

		@Override
		public void onPreExecute() {
			// Starts indeterminate, because the number of messages is known only after
			// doInBackground collects them.
			dialogProgress = new ProgressDialog(SvMessagesDisplay.this);
			dialogProgress.setMessage("Move selected files...");
			dialogProgress.setCancelable(true);
			dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialogProgress.setIndeterminate(true);
			dialogProgress.show();
		}

		@Override
		public Boolean doInBackground(String... params) {
			type = params[0];
			boolean result = true;

			if (type.equals(ALL)) {
				for (int i = 0; i < listAdapter.getCount(); i++) {
					MessagesItemDetails message = listAdapter.getItem(i);
					if (message != null) {
						messagesUnvault.add(new UnvMessagesDetails(message.getDate() + ";" + message.getTime(), message.getMessage(), message.getSent()));
					}
				}
			} else if (type.equals(SELECTED)) {
				// Each selected key takes the first row with the same key: date;time in the archive,
				// folderHash/fileHash for new messages. Keys with no matching row are skipped.
				for (int j = 0; j < selectedMessagesDate.size(); j++) {
					for (int i = 0; i < listAdapter.getCount(); i++) {
						MessagesItemDetails message = listAdapter.getItem(i);
						if (message != null) {
							if (selectedMessagesDate.get(j).equals(listAdapter.getMessageTag(i))) {
								messagesUnvault.add(new UnvMessagesDetails(message.getDate() + ";" + message.getTime(), message.getMessage(), message.getSent()));
								break;
							}
						}
					}
				}
			}

			// The two-value update switches the bar to determinate with the message count as
			// maximum; each single-value update then adds one.
			publishProgress(0, messagesUnvault.size());
			for (int i = 0; i < messagesUnvault.size(); i++) {
				unvaultMessage(messagesUnvault.get(i));
				publishProgress(1);
			}
			return result;
		}

		@Override
		public void onProgressUpdate(Integer... integers) {
			if (integers.length > 1) {
				dialogProgress.setIndeterminate(false);
				dialogProgress.setMax(integers[1]);
				dialogProgress.setProgress(0);
			} else {
				dialogProgress.incrementProgressBy(1);
			}
		}

		@Override
		public void onPostExecute(Boolean result) {
			try {
				dialogProgress.dismiss();
			} catch (Exception e) {}

			// The follow-up prompt matches the mode, so its Delete applies to all rows or only to
			// the snapshot.
			if (type.equals(ALL)) {
				showDialog(DIALOG_DELETE_UNVAULTED_MESSAGES);
			} else {
				showDialog(DIALOG_DELETE_UNVAULTED_SELECTED_MESSAGES);
			}
		}

		/**
		 * writes the message back into the system SMS store
		 * content://sms/inbox = messages received
		 * content://sms/sent =  messages sent
		 */
		private String unvaultMessage(UnvMessagesDetails message) {
			// Sent messages go to the provider's sent box, received ones to its inbox; the
			// returned string is not used by the caller.
			String uri, result = "success";

			String time = getMessageTime(message.getDate());

			if (message.sent) {
				uri = "content://sms/sent";
			} else {
				uri = "content://sms/inbox";
			}

			ContentValues values = new ContentValues();
			// In new mode these fields were set from the row by the quick action, in archive mode
			// from the launching intent.
			values.put("address", contactNumber);
			values.put("person", contactName);
			// When the key does not parse, no date value is written for the row.
			if (!time.equals("error_parsing_date")) {
				values.put("date", time);
			}
			values.put("body", message.getBody());
			getContentResolver().insert(Uri.parse(uri), values);

			return result;
		}

		/**
		 * converts a "yyyy-MM-dd;HH:mm:ss" date into milliseconds
		 * @param date
		 * @return the milliseconds as a string, or "error_parsing_date"
		 */
		private String getMessageTime(String date) {
			String time;

			// Parsed with the device's default time zone, so the millisecond value depends on it;
			// for example "D;T" without that pattern yields the error marker.
			SimpleDateFormat formater =  new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss");
			try {
				Date messageDate = formater.parse(date);
				long millis = messageDate.getTime();
				time = millis + "";
			} catch (ParseException e) {
				e.printStackTrace();
				time =  "error_parsing_date";
			}

			return time;
		}
	}
}
