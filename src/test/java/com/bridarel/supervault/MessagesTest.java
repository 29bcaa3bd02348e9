/*
 * Robolectric tests drive the vault's messages screens, dialogs and SMS broadcasts, then check the
 * phone's SMS boxes, contacts, notifications, shared preferences and the encrypted files under
 * SuperVault/Messages. Each test builds the vault through Host and opens screens with open and
 * next, which push an ActivityController onto screens. It leaves them with back, which resumes the
 * screen below. After every click, menu choice or broadcast, settle drains the main looper and the
 * AsyncTask pool, so the app's work is done before the asserts run. The helpers at the end forge
 * SMS rows, contacts, hidden-contact lists and SMS-DELIVER PDUs, and decrypt what the vault
 * stored.
 */
package com.bridarel.supervault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * Messages: the hide list, incoming SMS, the board, new messages, the archive, unvaulting and
 * sending, each run from the vault's Messages button.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * The vault password: openBoard gives it to Host.createVault, and the notification test types
	 * it again on the login screen.
	 */
	private static final String PASSWORD = "secret12";

	/** The screens the test opened, the one on top last, their lifecycles run as the system runs them. */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	/**
	 * The messages board, set by openBoard; it is the lowest controller in screens, so every chain
	 * of back calls ends on it.
	 */
	private Activity board;
	/**
	 * The hide list screen; back destroys it, so tests reopen it and store the new instance here
	 * before touching it again.
	 */
	private Activity hideList;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, ahead of any vault or screen the test builds.
		Host.setUp();
	}

	// ---- the jobs ----

	@Test
	public void hideListTakesATypedNumberAndMovesItsMessagesIntoTheVault() throws Exception {
		// Two spellings of the same number, one in the inbox and one in the sent box, plus an
		// unrelated number whose message must stay where it is.
		sms("inbox", "+40 722-000-111", "hello Ann", 1700000000000L);
		sms("sent", "+40722000111", "hi back", 1700000100000L);
		sms("inbox", "0733999888", "from someone else", 1700000200000L);
		openHideList();
		chooseAdd("New number");
		Host.type(R.id.dialog_add_new_number_name_field, "Ann");
		Host.type(R.id.dialog_add_new_number_number_field, "0722 abc");
		click(R.id.dialog_add_new_number_btn_add);
		// A number with letters is refused before anything is written, so no hide list file
		// appears.
		assertTrue(dialogText(R.id.dialog_add_new_number_contact_exist).startsWith("Incorrect phone number"));
		assertFalse(new File(messagesDir(), "hlist.lst").exists());

		// Dashes and a plus sign are accepted; the folder checked below is keyed by the bare
		// digits 40722000111.
		Host.type(R.id.dialog_add_new_number_number_field, "+40-722-000-111");
		click(R.id.dialog_add_new_number_btn_add);
		assertTrue(new File(contactDir("40722000111", "Ann"), "setup.stp").isFile());
		button(AlertDialog.BUTTON_POSITIVE); // hide the messages already in the inbox and sent box
		// Both of Ann's messages left the phone for her vault folder, while the third number's
		// message stays in the inbox.
		assertEquals("[0733999888|from someone else]", box("inbox").toString());
		assertEquals("[]", box("sent").toString());
		assertEquals(2, vaultMessages(contactDir("40722000111", "Ann")).size());

		chooseAdd("New number"); // the same digits again
		Host.type(R.id.dialog_add_new_number_name_field, "Ann");
		// Digits equal to Ann's stored number, given without the plus, are caught as a duplicate.
		Host.type(R.id.dialog_add_new_number_number_field, "40722000111");
		click(R.id.dialog_add_new_number_btn_add);
		assertEquals(app().getString(R.string.dialog_add_new_number_contact_exist_in_list),
				dialogText(R.id.dialog_add_new_number_contact_exist));
	}

	@Test
	public void hideListTakesContactsAndHidesTheMessagesOfTheNumbersLeftChecked() throws Exception {
		// Bob and Cid come from the phone's contacts; Dan comes only from the vault's hidden
		// contacts, so each picker has a different source.
		phoneContact("Bob", "0722-111-222");
		phoneContact("Cid", "0733 222 333");
		sms("inbox", "0722111222", "from Bob", 1700000000000L);
		sms("inbox", "0733222333", "from Cid", 1700000001000L);
		sms("inbox", "+40744333444", "from Dan", 1700000002000L);
		openHideList();
		// Dan's message is in the inbox, but his number reaches the app only through the hidden
		// contacts list.
		hiddenContact("Dan", "+40 744 333 444");

		chooseAdd("From Contacts");
		// The phone contacts picker lists Bob and Cid and not Dan.
		assertEquals(2, dialogList().getAdapter().getCount());
		click(R.id.dialog_add_from_contacts_btn_select);
		click(R.id.dialog_add_from_contacts_btn_add);
		// the offer to hide their messages comes with both checked: Cid is unchecked
		row(dialogList(), rowWith(dialogList(), "Cid")).findViewById(R.id.hide_list_item_details).performClick();
		// The second add hides only the checked numbers: Bob's message goes to the vault, and Cid
		// stays on the list with an empty folder.
		click(R.id.dialog_add_from_contacts_btn_add);

		chooseAdd("From hidden contacts");
		// The hidden contact's number is shown as digits alone.
		assertEquals("Dan\n40744333444\n", Host.visibleText(row(dialogList(), 0)));
		click(R.id.dialog_add_from_contacts_btn_select);
		// Two adds again: the first puts Dan on the list, the second accepts the offer to hide his
		// message.
		click(R.id.dialog_add_from_contacts_btn_add);
		click(R.id.dialog_add_from_contacts_btn_add);

		assertEquals("[0733222333|from Cid]", box("inbox").toString());
		// Three numbers are on the list now, and Cid's folder holds only its setup.stp.
		assertEquals(3, hideListView().getAdapter().getCount());
		assertEquals(1, vaultMessages(contactDir("0722111222", "Bob")).size());
		assertEquals(0, vaultMessages(contactDir("0733222333", "Cid")).size());
		assertTrue(new File(contactDir("0733222333", "Cid"), "setup.stp").isFile());
		assertEquals(1, vaultMessages(contactDir("40744333444", "Dan")).size());
	}

	@Test
	public void hideListOpensAnEmptyPickerWhenThePhonesContactsCannotBeQueried() throws Exception {
		// Maps the contacts authority to no provider, so the picker's contacts query has nothing
		// to answer it.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
		openHideList();
		chooseAdd("From Contacts");
		// The picker still opens and shows its nothing-found notice.
		assertEquals(View.VISIBLE, Host.dialog().findViewById(R.id.dialog_add_from_contacts_no_found).getVisibility());
	}

	@Test
	public void hideListDeletesNumbersAndResetsACorruptedList() throws Exception {
		openHideList();
		addNumber("Ann", "0722000111");
		addNumber("Bob", "0733000222");
		// In select mode, a tap on a row's details marks it, and the delete button then removes
		// the marked numbers.
		menu(hideList, R.id.menu_message_hide_list_select);
		row(hideListView(), rowWith(hideListView(), "Ann")).findViewById(R.id.hide_list_item_details).performClick();
		hideList.findViewById(R.id.messages_hide_list_button_delete_select_mode).performClick();
		settle();
		assertEquals(1, hideListView().getAdapter().getCount());
		// Leaving and reopening makes the screen read the list back from hlist.lst.
		back();
		hideList = open(board, R.id.vault_activity_hide_list);
		assertEquals("Bob\n0733000222\n", Host.visibleText(row(hideListView(), 0)));

		File list = new File(messagesDir(), "hlist.lst");
		// Overwrites the list file from its start with plain text, so it no longer holds what the
		// app wrote there.
		RandomAccessFile raf = new RandomAccessFile(list, "rw");
		raf.setLength(0);
		raf.write("not a list".getBytes());
		raf.close();
		back();
		hideList = open(board, R.id.vault_activity_hide_list);
		// On the next opening the screen shows its reset block, and reset deletes the file and
		// shows the list view again.
		assertEquals(View.VISIBLE, hideList.findViewById(R.id.messages_hide_list_resetblock).getVisibility());
		hideList.findViewById(R.id.messages_hide_list_reset_button).performClick();
		assertFalse(list.exists());
		assertEquals(View.VISIBLE, hideListView().getVisibility());

		// emptied and added to in one visit, the list holds the new number alone
		addNumber("Cid", "0744000333");
		addNumber("Dan", "0755000444");
		menu(hideList, R.id.menu_message_hide_list_select);
		for (String name : new String[] { "Cid", "Dan" }) {
			row(hideListView(), rowWith(hideListView(), name)).findViewById(R.id.hide_list_item_details).performClick();
		}
		hideList.findViewById(R.id.messages_hide_list_button_delete_select_mode).performClick();
		settle();
		// Deleting every number removes hlist.lst itself, not just its entries.
		assertFalse(list.exists());
		addNumber("Eve", "0766000555");
		back();
		hideList = open(board, R.id.vault_activity_hide_list);
		assertEquals(1, hideListView().getAdapter().getCount());
		assertEquals("Eve\n0766000555\n", Host.visibleText(row(hideListView(), 0)));
	}

	@Test
	public void aMessageThatCannotBeWrittenLeavesTheInboxAsItWas() throws Exception {
		long date = 1700000000000L;
		sms("inbox", "0722000111", "hello Ann", date);
		openHideList();
		// a folder with a file in it stands where the message would be written
		String name = String.valueOf(new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss").format(new Date(date)).hashCode());
		// mkdirs makes that name a folder holding a child, so no file of that name can be written
		// in its place.
		assertTrue(new File(contactDir("0722000111", "Ann"), name + "/taken").mkdirs());
		chooseAdd("New number");
		Host.type(R.id.dialog_add_new_number_name_field, "Ann");
		Host.type(R.id.dialog_add_new_number_number_field, "0722000111");
		click(R.id.dialog_add_new_number_btn_add);
		button(AlertDialog.BUTTON_POSITIVE);
		// The failure shows the inbox error toast, and the SMS is still in the inbox.
		assertEquals(app().getString(R.string.inbox_messages_error), ShadowToast.getTextOfLatestToast());
		assertEquals("[0722000111|hello Ann]", box("inbox").toString());
	}

	@Test
	public void anSmsFromAHiddenNumberIsKeptInTheVaultAndOthersPassThrough() throws Exception {
		hide("Ann", "0722000111");

		// False means the app aborted the broadcast, so the messaging app never saw it; the
		// plus-prefixed sender matched the number stored without the plus.
		assertFalse(receive("+40722000111", "meet at noon"));
		List<String> kept = vaultMessages(contactDir("0722000111", "Ann"));
		assertEquals(1, kept.size());
		// A stored message is its date, whose hour may have one or more digits, then its text,
		// each after its own tag.
		assertTrue(kept.get(0), kept.get(0).matches("<date>\\d{4}-\\d\\d-\\d\\d;\\d+:\\d\\d:\\d\\d<message>meet at noon"));
		// The unread count is kept as a string under newMessagesNumber.
		assertEquals("1", newMessages().getString("newMessagesNumber", "0"));

		// An unlisted sender reaches the messaging app and changes neither the count nor Ann's
		// folder.
		assertTrue(receive("0744555666", "not hidden"));
		assertEquals("1", newMessages().getString("newMessagesNumber", "0"));
		assertEquals(1, vaultMessages(contactDir("0722000111", "Ann")).size());
		assertEquals(0, shadowOf(notificationManager()).size()); // notifications are off at first
	}

	@Test
	public void theBoardCountsNewMessagesAndItsAlertSettingsShapeTheNotification() throws Exception {
		hide("Ann", "0722000111");
		assertEquals(View.GONE, board.findViewById(R.id.vault_activity_new_message_number).getVisibility());

		// The preference screen's first three rows are taken by position: the notification switch,
		// its icon and its text.
		PreferenceActivity prefs = (PreferenceActivity) open(board, R.id.vault_activity_preferences_icon);
		ListView settings = prefs.getListView();
		shadowOf(settings).performItemClick(0); // notification on
		shadowOf(settings).performItemClick(1); // icon: the dialog's rows are large, small
		row(((AlertDialog) Host.dialog()).getListView(), 0).performClick();
		settle();
		shadowOf(settings).performItemClick(2); // text
		((EditText) Host.dialog().findViewById(android.R.id.edit)).setText("Ping");
		// Confirming the text dialog stores Ping; back then returns to the board.
		button(AlertDialog.BUTTON_POSITIVE);
		back();

		assertFalse(receive("0722000111", "hello"));
		// With notifications on, the hidden message posts a notification with the chosen icon and
		// ticker text.
		Notification posted = shadowOf(notificationManager()).getAllNotifications().get(0);
		assertEquals(R.drawable.ic_stat_notify_sms_large, posted.icon);
		assertEquals("Ping", String.valueOf(posted.tickerText));

		// The archive opens from the board; only its class is checked before it is left.
		assertEquals(SvMessagesArchive.class, open(board, R.id.vault_activity_archive_messages).getClass());
		back(); // the board shows the count when it comes back to the front
		assertEquals("+1", text(board, R.id.vault_activity_new_message_number));
		assertEquals(SvMessagesDisplay.class, open(board, R.id.vault_activity_new_messages).getClass());
	}

	@Test
	public void newMessagesAreShownUnvaultedDeletedAndMarkedRead() throws Exception {
		openHideList();
		addNumber("Ann", "0722000111");
		addNumber("Bob", "0733000222");
		addNumber("Cid", "0744000333");
		addNumber("Dan", "0755000444");
		back();
		receive("0722000111", "one");
		receive("0733000222", "two");
		receive("0744000333", "three");
		receive("0755000444", "four");

		// Each hidden number received one message, so the new messages list starts with four rows.
		Activity display = open(board, R.id.vault_activity_new_messages);
		ListView messages = (ListView) display.findViewById(R.id.display_messages_list);
		assertEquals(4, messages.getAdapter().getCount());
		quickAction(messages, rowWith(messages, "two"), "Unvault");
		button(AlertDialog.BUTTON_POSITIVE); // unvault
		button(AlertDialog.BUTTON_POSITIVE); // and delete the vault's copy
		// Unvaulting wrote the SMS back to the inbox, and the vault's copy is gone.
		assertEquals("[0733000222|two]", box("inbox").toString());
		assertEquals(0, vaultMessages(contactDir("0733000222", "Bob")).size());
		quickAction(messages, rowWith(messages, "three"), "Delete");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, vaultMessages(contactDir("0744000333", "Cid")).size());
		// Rows leave the list as soon as their message is unvaulted or deleted: four less two.
		assertEquals(2, messages.getAdapter().getCount());

		row(messages, rowWith(messages, "one")).findViewById(R.id.messages_display_item).performClick(); // mark read
		back();
		// Only Dan's message is still unread: one was read, two was unvaulted and three was
		// deleted.
		assertEquals("+1", text(board, R.id.vault_activity_new_message_number));
		display = open(board, R.id.vault_activity_new_messages);
		messages = (ListView) display.findViewById(R.id.display_messages_list);
		// Reopened, the list shows only the unread message.
		assertEquals(1, messages.getAdapter().getCount());
		assertEquals("four", text(row(messages, 0), R.id.messages_display_item_message_text));
		menu(display, R.id.menu_message_hide_list_select); // mark all as read
		back();
		assertEquals(View.GONE, board.findViewById(R.id.vault_activity_new_message_number).getVisibility());
		// Marking a message read does not delete it: Dan's message stays in the vault.
		assertEquals(1, vaultMessages(contactDir("0755000444", "Dan")).size());
	}

	@Test
	public void theArchiveShowsConversationsToUnvaultDeleteAndReplyTo() throws Exception {
		sms("inbox", "0722000111", "hello", 1700000000000L);
		sms("sent", "0722000111", "hi Ann", 1700000100000L);
		openHideList();
		chooseAdd("New number");
		Host.type(R.id.dialog_add_new_number_name_field, "Ann");
		Host.type(R.id.dialog_add_new_number_number_field, "0722000111");
		click(R.id.dialog_add_new_number_btn_add);
		button(AlertDialog.BUTTON_POSITIVE); // hide her messages
		// Bob is added without hiding anything; his only message arrives by broadcast, so it also
		// counts as new.
		addNumber("Bob", "0733000222");
		back();
		receive("0733000222", "from Bob");

		Activity archive = open(board, R.id.vault_activity_archive_messages);
		ListView folders = (ListView) archive.findViewById(R.id.video_list);
		// One folder per contact with messages: Ann with two, Bob with one.
		assertEquals(2, folders.getAdapter().getCount());
		// The row's texts are sorted before the compare because their places on screen do not
		// matter: (2), 0722000111 and Ann come out in that order, since '(' sorts before digits
		// and digits sort before letters.
		assertEquals("(2)\n0722000111\nAnn\n", sorted(Host.visibleText(row(folders, rowWith(folders, "Ann")))));
		row(folders, rowWith(folders, "Ann")).findViewById(R.id.messages_archive_item).performClick();
		// A tap on a folder opens its conversation.
		Activity display = next(archive);
		ListView messages = (ListView) display.findViewById(R.id.display_messages_list);
		assertEquals(2, messages.getAdapter().getCount());
		// Sent messages carry the Me: label in the conversation.
		assertTrue(Host.visibleText(row(messages, rowWith(messages, "hi Ann"))).contains("Me:"));

		// unvault the sent one and keep a copy; delete the received one
		menu(display, R.id.menu_message_hide_list_select);
		row(messages, rowWith(messages, "hi Ann")).findViewById(R.id.messages_display_item).performClick();
		display.findViewById(R.id.display_messages_button_unvault_select_mode).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		button(AlertDialog.BUTTON_NEGATIVE); // keep a copy
		// The unvaulted message goes back to the sent box it came from.
		assertEquals("[0722000111|hi Ann]", box("sent").toString());
		quickAction(messages, rowWith(messages, "hi Ann"), "Delete");
		button(AlertDialog.BUTTON_NEGATIVE); // not this one after all
		quickAction(messages, rowWith(messages, "hello"), "Delete");
		button(AlertDialog.BUTTON_POSITIVE);
		// hi Ann survives both the cancelled delete and the unvault that kept a copy; hello is
		// gone.
		assertEquals(1, messages.getAdapter().getCount());
		assertEquals(1, vaultMessages(contactDir("0722000111", "Ann")).size());

		// reply
		Activity send = open(display, R.id.display_messages_send_message_icon);
		((EditText) send.findViewById(R.id.send_sms_message_text)).setText("on my way");
		// The reply goes to the conversation's number, without typing one on the send screen.
		send.findViewById(R.id.send_sms_message_button_send).performClick();
		assertEquals("on my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals("0722000111", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// The send screen finishes itself, so back skips the key press and only tears it down.
		assertTrue(send.isFinishing());
		back();
		// The conversation now holds the reply as a sent message.
		assertEquals(2, messages.getAdapter().getCount());
		assertTrue(Host.visibleText(row(messages, rowWith(messages, "on my way"))).contains("Me:"));

		// delete Bob's whole folder, with his new-message notice
		back();
		// Deleting a folder also needs the confirm button of its own dialog.
		quickAction(folders, rowWith(folders, "Bob"), "Delete Folder");
		click(R.id.button_delete_folder);
		assertEquals(1, folders.getAdapter().getCount());
		assertFalse(contactDir("0733000222", "Bob").exists());
		// Bob's unread message stops counting once his folder is deleted.
		assertEquals("0", newMessages().getString("newMessagesNumber", "0"));
	}

	@Test
	public void aTapOnTheNotificationLogsInToTheBoard() throws Exception {
		hide("Ann", "0722000111");
		// Turns notifications on directly in the default preferences; with no icon chosen, the
		// notification uses the small one.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("showNotification", true).commit();
		receive("0722000111", "hello");

		Notification posted = shadowOf(notificationManager()).getAllNotifications().get(0);
		assertEquals(R.drawable.ic_stat_notify_sms_small, posted.icon);
		// The intent the notification's PendingIntent holds; Host.start launches it as a tap
		// would.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		Activity login = Host.start(tap);
		((EditText) login.findViewById(R.id.password_field)).setText(PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		settle();
		// After login the app goes straight to the board, which already shows the new message.
		Activity opened = Host.follow(login);
		assertEquals(SvMessagesBoard.class, opened.getClass());
		assertEquals("+1", text(opened, R.id.vault_activity_new_message_number));
	}

	// ---- rules and error paths ----

	@Test
	public void theReceiverJoinsThePartsOfAMessageAndReportsAMissingList() throws Exception {
		hide("Ann", "0722000111");

		Intent parts = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// One broadcast carries two PDUs from the same sender, and unlike receive it sets no
		// format extra.
		parts.putExtra("pdus", new Object[] {pdu("0722000111", "see you "), pdu("0722000111", "at noon")});
		app().sendOrderedBroadcast(parts, null);
		settle();
		List<String> kept = vaultMessages(contactDir("0722000111", "Ann"));
		assertEquals(1, kept.size());
		// The parts are joined in order into one stored message.
		assertTrue(kept.get(0), kept.get(0).endsWith("<message>see you at noon"));

		// the card lost the list: the message passes through and the user is told
		assertTrue(new File(messagesDir(), "hlist.lst").delete());
		assertTrue(receive("0722000111", "again"));
		// The error notification is looked up by the id the app posts it under.
		assertEquals(R.drawable.ic_stat_notify_error, shadowOf(notificationManager()).getNotification(1551).icon);
	}

	// ---- the app's screens ----

	/** Makes the vault and opens Home → vault screen → Messages: the board. */
	private void openBoard() throws Exception {
		// The home and vault screens are reached through Host and never enter screens, so the
		// board is the first controller there.
		Activity home = Host.createVault(PASSWORD);
		home.findViewById(R.id.home_btn_open_vault_activity).performClick();
		Activity vault = Host.follow(home);
		// On the vault screen this button starts the messages board.
		vault.findViewById(R.id.home_btn_tutorial).performClick();
		board = next(vault);
	}

	private void openHideList() throws Exception {
		openBoard();
		hideList = open(board, R.id.vault_activity_hide_list);
	}

	/** Puts a typed number on the hide list and goes back to the board. */
	private void hide(String name, String number) throws Exception {
		openHideList();
		addNumber(name, number);
		back();
	}

	/** Starts the screen {@code from} asked for; {@code from} goes to the background. */
	@SuppressWarnings("unchecked")
	private Activity next(Activity from) throws Exception {
		// Takes the intent that from asked to start; the assert fails at once when the click
		// started nothing.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started no activity", intent);
		// Only the top screen is paused and stopped, and only when it is from; otherwise the new
		// screen opens with no lifecycle change below it.
		if (!screens.isEmpty() && screens.peekLast().get() == from) {
			screens.peekLast().pause().stop();
		}
		// The class is resolved by name from the intent's component, so the app's intents must
		// name an explicit component.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start and resume and makes the screen visible, with the intent as the
		// one that started it.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		screens.addLast(controller);
		settle();
		return controller.get();
	}

	private Activity open(Activity from, int id) throws Exception {
		from.findViewById(id).performClick();
		return next(from);
	}

	/** Back on the top screen (or it finished itself): it goes, and the one below comes back. */
	private void back() {
		// There must be a screen below the top, because that screen is restarted and resumed once
		// the top is destroyed.
		ActivityController<? extends Activity> top = screens.removeLast();
		// A screen that finished itself gets no back key; an open one first gets the key, so its
		// own back handling runs, and then finish.
		if (!top.get().isFinishing()) {
			top.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top.get().finish();
		}
		top.pause().stop().destroy();
		// restart then resume stand for the screen below returning to the front, which is when the
		// board refreshes its count.
		screens.peekLast().restart().resume();
		settle();
	}

	private void chooseAdd(String source) {
		// Opens the add dialog from the options menu and taps the row whose item text equals
		// source; an unknown source fails the test.
		menu(hideList, R.id.menu_message_hide_list_add);
		AlertDialog dialog = (AlertDialog) Host.dialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (source.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				shadowOf(list).performItemClick(i);
				settle();
				return;
			}
		}
		throw new AssertionError("no item " + source);
	}

	/** Adds a typed number on the hide list and declines the offer to hide its messages. */
	private void addNumber(String name, String number) {
		chooseAdd("New number");
		Host.type(R.id.dialog_add_new_number_name_field, name);
		Host.type(R.id.dialog_add_new_number_number_field, number);
		click(R.id.dialog_add_new_number_btn_add);
		// The negative button declines the offer to hide the number's messages, so the phone's
		// boxes are left alone.
		button(AlertDialog.BUTTON_NEGATIVE);
	}

	private ListView hideListView() {
		return (ListView) hideList.findViewById(R.id.messages_hide_list);
	}

	private static ListView dialogList() {
		return (ListView) Host.dialog().findViewById(R.id.dialog_add_from_contacts_listview);
	}

	/**
	 * Lets the app work: runs the main looper until its background tasks are done and nothing is
	 * due (a quicker Host.settle, which waits a fixed second).
	 */
	private static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// A ten-second ceiling: when it is reached the loop just ends, and the asserts that follow
		// show whatever is unfinished.
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		// Three quiet passes in a row are needed, because a finishing task can post to the looper,
		// which can start another task; any busy pass resets the count to zero.
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean done = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle();
			quiet = done ? quiet + 1 : 0;
			try {
				// The short sleep gives background threads time to pick up queued work between
				// checks.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void menu(Activity activity, int id) {
		// Calls the activity's handler directly with a fake item of that id, so no menu has to be
		// inflated.
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		settle();
	}

	/** Clicks the view with the given id on the dialog showing last. */
	private static void click(int id) {
		Host.dialog().findViewById(id).performClick();
		settle();
	}

	private static void button(int which) {
		((AlertDialog) Host.dialog()).getButton(which).performClick();
		settle();
	}

	private static String dialogText(int id) {
		return ((TextView) Host.dialog().findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A row view of a list, laid out as the screen shows it. */
	private static View row(ListView list, int position) {
		// Rows exist only after layout; measuring 480 by 4000 pixels builds a view for every row
		// of these short lists.
		if (list.getChildCount() < list.getAdapter().getCount()) {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
		}
		// Children are indexed from the first visible position: position 5 with the list scrolled
		// to 2 is child 3.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The position of the row of a list that shows {@code text}. */
	private static int rowWith(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The first row whose visible text contains text wins, so the text must be unique in
			// the list.
			if (Host.visibleText(row(list, i)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row with " + text + " in " + Host.visibleText(list));
	}

	/** A long press on a list row, then a tap on the quick action titled {@code action}. */
	private static void quickAction(ListView list, int position, String action) {
		// The listener is called directly, with the position passed as the row id; the quick
		// action then opens in a window of its own.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
		settle();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		// Every window root is searched, because the quick action is not in the list's window.
		for (String name : windows.getViewRootNames()) {
			View item = withText(windows.getRootView(name), action);
			if (item != null) {
				// The match is a label; climbing to the nearest ancestor with a click listener
				// finds the view a tap would trigger.
				while (!item.hasOnClickListeners()) {
					item = (View) item.getParent();
				}
				item.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no quick action " + action);
	}

	private static View withText(View view, String text) {
		// Only shown views whose full text equals text match; the search is depth first in child
		// order, and the first match returns.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The lines of a text, sorted: a row's texts whatever their places on screen. */
	private static String sorted(String text) {
		// Lines are sorted as plain strings and joined with a trailing newline, matching the form
		// of Host.visibleText.
		List<String> lines = new ArrayList<String>(java.util.Arrays.asList(text.split("\n")));
		java.util.Collections.sort(lines);
		return String.join("\n", lines) + "\n";
	}

	// ---- the phone and the vault's files ----

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Uri sms(String box, String address, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		// Inserts into the phone's SMS provider under the box named in the URI, such as inbox or
		// sent; the date is in epoch milliseconds.
		return app().getContentResolver().insert(Uri.parse("content://sms/" + box), values);
	}

	/** "address|body" of every message in a box of the phone, newest first. */
	private static List<String> box(String box) {
		List<String> out = new ArrayList<String>();
		// Queries every column of the box with no selection, then reads address and body from each
		// row.
		Cursor c = app().getContentResolver().query(Uri.parse("content://sms/" + box), null, null, null, null);
		while (c.moveToNext()) {
			out.add(c.getString(c.getColumnIndexOrThrow("address")) + "|" + c.getString(c.getColumnIndexOrThrow("body")));
		}
		c.close();
		return out;
	}

	/** A phone contact with one number, in the phone's contacts provider. */
	private static void phoneContact(String name, String number) {
		ContentValues raw = new ContentValues();
		raw.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
		// The raw contact comes first: its id ties the name row and the phone row to one contact.
		long id = ContentUris.parseId(app().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		ContentValues row = new ContentValues();
		row.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		row.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
		row = new ContentValues();
		row.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
	}

	/** A contact hidden in the vault's Default contacts folder, as its clist.lst lists it. */
	private static void hiddenContact(String name, String number) throws Exception {
		// The entry is encrypted with the key of the vault's Default contacts folder.
		byte[] key = Utils.getDestFolderEncKeyNoThrowPBC(app(), "Default", "contacts");
		File file = new File(Environment.getExternalStorageDirectory(), "SuperVault/Contacts/Default/clist.lst");
		// rw writes from the file's start without truncating it, so any longer earlier content
		// would keep its tail.
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.write(EncryptFile.encryptBytes(key, ("<sv_n>" + name + "<sv_p>" + number).getBytes()));
		raf.close();
	}

	/** A GSM SMS-DELIVER PDU, as the radio hands it over: from {@code from}, in 7-bit text. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		out.write(0x00); // no service centre address
		out.write(0x04); // SMS-DELIVER, no more messages
		// The address length counts digits, not bytes: 10 for 0722000111.
		out.write(digits.length());
		// 0x91 marks an international number, used when from starts with a plus; 0x81 is used
		// otherwise.
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		// Digits are packed two per byte with the first in the low nibble, and an odd count pads
		// the last high nibble with 0xF: 0722000111 gives 0x70, 0x22, 0x00, 0x10, 0x11.
		for (int i = 0; i < digits.length(); i += 2) {
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | low);
		}
		out.write(0x00); // protocol id
		out.write(0x00); // GSM 7-bit default alphabet
		out.write(new byte[] {0x32, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00}, 0, 7); // time stamp
		// The user data length counts characters (septets), not packed bytes.
		out.write(text.length());
		int bits = 0;
		int buffer = 0;
		for (char c : text.toCharArray()) { // letters, digits and space are the same in GSM 7-bit
			// Each 7-bit character goes above the bits already buffered, and whole bytes are
			// written from the bottom: h (0x68) fills 7 bits, then i (0x69) shifted by 7 gives
			// 0x34E8, so 0xE8 is written and 0x34 is left with 6 bits.
			buffer |= c << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(buffer & 0xFF);
				buffer >>>= 8;
				bits -= 8;
			}
		}
		// The leftover bits of the last character go out in a final byte: 0x34 for hi.
		if (bits > 0) {
			out.write(buffer & 0xFF);
		}
		return out.toByteArray();
	}

	/**
	 * The phone receives an SMS: the ordered SMS_RECEIVED broadcast goes to the app's receiver and
	 * then, unless aborted, to the phone's messaging app (a receiver of lower priority). Returns
	 * whether the messaging app got it.
	 */
	private static boolean receive(String from, String text) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {pdu(from, text)});
		// The 3gpp format marks the PDUs as GSM ones.
		intent.putExtra("format", "3gpp");
		// A one-element array lets the anonymous receiver report back to this method.
		final boolean[] got = new boolean[1];
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// At priority 0 this receiver hears the SMS only if the app's receiver lets the ordered
		// broadcast go on.
		filter.setPriority(0);
		BroadcastReceiver messagingApp = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent received) {
				got[0] = true;
			}
		};
		app().registerReceiver(messagingApp, filter);
		app().sendOrderedBroadcast(intent, null);
		settle();
		// Unregistered after settle, so each call hears only its own broadcast.
		app().unregisterReceiver(messagingApp);
		return got[0];
	}

	private static SharedPreferences newMessages() {
		// The app's preferences file for the count of unread vault messages.
		return app().getSharedPreferences("com.bridarel.supervault.NewMessagePreferences", Context.MODE_PRIVATE);
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static File messagesDir() {
		return new File(Environment.getExternalStorageDirectory(), "SuperVault/Messages");
	}

	/** A contact's message folder: named after the hash of number + name. */
	private static File contactDir(String number, String name) {
		// String.hashCode can be negative, so a folder name can begin with a minus sign; number
		// and name must be given exactly as the app joined them.
		return new File(messagesDir(), String.valueOf((number + name).hashCode()));
	}

	/** The decrypted texts of the message files in a folder (not its setup.stp). */
	private static List<String> vaultMessages(File dir) throws Exception {
		// The messages key is derived from the folder path with a trailing slash and the messages
		// type.
		byte[] key = Utils.getDestFolderEncKeyNoThrowPBC(app(), messagesDir().getPath() + "/", "messages");
		List<String> out = new ArrayList<String>();
		File[] files = dir.listFiles();
		// A missing folder lists as null and gives an empty list, so a deleted folder counts as
		// zero messages.
		for (int i = 0; files != null && i < files.length; i++) {
			if (!files[i].getName().equals("setup.stp")) {
				RandomAccessFile raf = new RandomAccessFile(files[i], "r");
				byte[] data = new byte[(int) raf.length()];
				raf.readFully(data);
				raf.close();
				// Files come in listFiles order, which is unspecified, so tests check only counts
				// or a folder's single entry.
				out.add(new String(EncryptFile.noThrowPBCDecryptBytes(key, data)));
			}
		}
		return out;
	}
}
