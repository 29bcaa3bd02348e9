/*
 * Tests the Others part of the app under Robolectric: hiding files and folders from the emulated
 * card into SuperVault/Other folders, and managing those folders and the files in them. Each test
 * fills the card with random-byte files from write, drives the screens through clicks, menu items,
 * long presses and quick-action popups, and then checks the card and the Other folders on disk. In
 * the tests, a hidden file is stored as a .dat and .vinfo pair beside its folder's crypto.vkey.
 * Background work is awaited through its progress dialog (done), while dialog taps whose work runs
 * on the main thread only drain the looper (tap, idle).
 */
package com.bridarel.supervault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Other files: hiding any file of the card, the vault's Other folders and their files. */
@RunWith(RobolectricTestRunner.class)
public class OtherFilesTest {

	/**
	 * The same password creates every vault in these tests.
	 */
	private static final String PASSWORD = "secret12";

	private File card;
	/**
	 * Root of the vault's Other folders, whose subfolders hold the hidden files.
	 */
	private File other;

	@Before
	public void setUp() {
		Host.setUp();
		card = Environment.getExternalStorageDirectory();
		other = new File(card, "SuperVault/Other");
	}

	/** Writes {@code size} random bytes to the card and returns them. */
	private byte[] write(String path, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding Random with the size makes each file's content repeat from run to run, so the
		// bytes can be compared after they are restored.
		new Random(size).nextBytes(data);
		File file = new File(card, path);
		// Creates any missing parent folders, so nested paths such as Music/Live work.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return data;
	}

	private byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(card, path).toPath());
	}

	/** The names in the vault's Other folder ("") or in one of its folders, sorted. */
	private String list(String folder) {
		// File.list returns null for a missing folder, so this helper only suits folders that
		// exist.
		String[] names = new File(other, folder).list();
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	/** Home → Hide Files → the Others tab; returns the tab. */
	private static OtherFragmentTab othersTab(Activity home) throws Exception {
		home.findViewById(R.id.home_btn_hide_files).performClick();
		HideFileFragmentTabs tabs = (HideFileFragmentTabs) Host.follow(home);
		((ViewPager) tabs.findViewById(R.id.view_pager_pager)).setCurrentItem(2);
		// Page 2 is the Others tab; draining the looper lets the pager create its fragment before
		// the fragment is looked up by its tag.
		idle();
		// the pager's adapter tags its pages with the pager's id and the page's position
		return (OtherFragmentTab) tabs.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.view_pager_pager + ":2");
	}

	/** Home → Vault → Others. */
	private static Activity otherFolders(Activity home) throws Exception {
		// Vault's import button opens the list of Other folders.
		home.findViewById(R.id.home_btn_open_vault_activity).performClick();
		Activity vault = Host.follow(home);
		vault.findViewById(R.id.home_btn_import).performClick();
		return Host.follow(vault);
	}

	/** Lays the list out and returns its row whose view {@code id} has the tag or text {@code name}. */
	private static View row(ListView list, int id, String name) throws Exception {
		// Rows can appear only after background loading, so find is retried until the row exists.
		Host.waitFor(() -> find(list, id, name) != null);
		return find(list, id, name);
	}

	private static View find(ListView list, int id, String name) {
		// Each attempt lays the list out again so that its children reflect the current adapter
		// data.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 3000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			// A row matches on the view's tag or on text that starts with the name, so "Default"
			// finds a row showing "Default(1 file)".
			if (v != null && (name.equals(v.getTag())
					|| (v instanceof TextView && ((TextView) v).getText().toString().startsWith(name)))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Long-presses the row of the vault list whose title starts with {@code name}. */
	private static void longPress(ListView list, String name) throws Exception {
		View row = row(list, R.id.folder_name_file_manager_item, name);
		// Passes the row's adapter position to the long-click listener, as a real long press
		// would.
		int position = list.getPositionForView(row);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		idle();
	}

	/** Clicks the row of the showing quick action whose title is {@code title}. */
	private static void quickAction(String title) {
		// Quick actions appear in their own window, so every window's views are searched, newest
		// first, and the latest popup wins.
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View t = findText(windows.get(i), title);
			if (t != null) {
				((View) t.getParent()).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no action " + title);
	}

	/** Clicks a view of the dialog showing last, whose work is done on the main thread. */
	private static void tap(int id) {
		// Unlike done, this only drains the looper, which is enough when the click's work stays on
		// the main thread.
		Host.dialog().findViewById(id).performClick();
		idle();
	}

	/** Waits for the task whose progress dialog shows last to end. */
	private static void done() throws Exception {
		// The progress dialog is assumed to be the dialog showing last, and its dismissal marks
		// the end of the task.
		Host.waitFor(() -> !Host.dialog().isShowing());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View findText(View view, String text) {
		// Searches depth first and returns the first TextView whose whole text equals the wanted
		// text.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void hideCheckedFilesAndFoldersIntoANewOtherFolder() throws Exception {
		write("notes.txt", 300);
		write("Docs/report.pdf", 5000);
		write("Docs/keep.txt", 10);
		write("Music/song.mp3", 2000);
		write("Music/Live/notes.txt", 100);
		Activity home = Host.createVault(PASSWORD);
		OtherFragmentTab tab = othersTab(home);
		ListView list = (ListView) tab.getView().findViewById(R.id.load_other_file_folder_list);
		row(list, R.id.load_other_file_item, "notes.txt");
		// The vault's own SuperVault folder must not be offered for hiding.
		String text = Host.visibleText(list);
		assertFalse(text, text.contains("SuperVault"));

		// into Docs, check one file, Back climbs to the card
		row(list, R.id.load_other_file_item, "Docs").findViewById(R.id.load_other_file_item).performClick();
		row(list, R.id.load_other_file_check_box_item, "report.pdf")
				.findViewById(R.id.load_other_file_check_box_item).performClick();
		// Back climbs from Docs to the card root, and the check on report.pdf survives, since that
		// file is hidden below.
		tab.getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		row(list, R.id.load_other_file_check_box_item, "notes.txt")
				.findViewById(R.id.load_other_file_check_box_item).performClick();
		// Checking the Music folder hides its whole tree, including Live/notes.txt.
		row(list, R.id.load_other_file_check_box_item, "Music")
				.findViewById(R.id.load_other_file_check_box_item).performClick();

		// Hide → Create New Folder → Work → the new folder in the list
		shadowOf(tab.getActivity()).clickMenuItem(R.id.menu_load_other_button_hide);
		idle();
		AlertDialog move = (AlertDialog) Host.dialog();
		// In this dialog, Create New Folder is expected at index 1.
		assertEquals("Create New Folder", move.getListView().getAdapter().getItem(1));
		shadowOf(move).clickOnItem(1);
		idle();
		Host.type(R.id.create_new_folder_field, "Work");
		Host.click(R.id.button_create_new_folder);
		move = (AlertDialog) Host.dialog();
		// The new folder appears at index 1, with its file count in brackets.
		assertEquals("Work(0)", move.getListView().getAdapter().getItem(1));
		shadowOf(move).clickOnItem(1);
		done();

		assertFalse(new File(card, "notes.txt").exists());
		assertFalse(new File(card, "Docs/report.pdf").exists());
		assertTrue(new File(card, "Docs/keep.txt").exists());
		assertFalse(new File(card, "Music").exists());
		// the two notes.txt keep their own entries
		String n = Utils.getFileName("notes.txt");
		String n1 = n.replace(".txt", "(1).txt");
		String r = Utils.getFileName("report.pdf");
		String s = Utils.getFileName("song.mp3");
		// Live's notes.txt lands flat in Work beside the others, so the sorted listing holds four
		// .dat and .vinfo pairs plus the folder key.
		assertEquals(Arrays.toString(new String[] {r + ".dat", r + ".vinfo", n1 + ".dat", n1 + ".vinfo",
				n + ".dat", n + ".vinfo", s + ".dat", s + ".vinfo", "crypto.vkey"}), list("Work"));
	}

	@Test
	public void otherFoldersAreListedCreatedRenamedDeletedAndDescribed() throws Exception {
		Activity home = Host.createVault(PASSWORD);
		// A .dat and .vinfo pair written by hand counts as one file in the folder list.
		write("SuperVault/Other/Default/1.txt.dat", 40);
		write("SuperVault/Other/Default/1.txt.vinfo", 16);
		Activity folders = otherFolders(home);
		ListView list = (ListView) folders.findViewById(R.id.file_manager_folder_list);
		row(list, R.id.folder_name_file_manager_item, "Default(1 file)");

		folders.onOptionsItemSelected(new RoboMenuItem(R.id.image_folder_list_menu_new_folder));
		Host.type(R.id.create_new_folder_field, "Work");
		Host.click(R.id.button_create_new_folder);
		row(list, R.id.folder_name_file_manager_item, "Work(0 files)");
		// A new folder is created with its own key file.
		assertTrue(new File(other, "Work/crypto.vkey").isFile());

		// held down, the row shows its quick action and opens no folder
		Host.hold(list, row(list, R.id.folder_name_file_manager_item, "Work"));
		// The hold started no activity, so it was not taken as a click.
		assertNull(shadowOf(folders).getNextStartedActivity());
		quickAction("Rename Folder");
		Host.type(R.id.create_new_folder_field, "Job");
		tap(R.id.button_create_new_folder);
		row(list, R.id.folder_name_file_manager_item, "Job(0 files)");
		// Renaming renames the folder on disk.
		assertEquals("[Default, Job]", list(""));

		longPress(list, "Default");
		quickAction("Properties");
		String text = Host.visibleText(Host.dialog().getWindow().getDecorView());
		// The properties dialog reports the Default folder's single hidden file.
		assertTrue(text, text.contains("1 Files"));
		tap(R.id.button_folder_properties_ok);

		longPress(list, "Job");
		quickAction("Delete Folder");
		tap(R.id.button_delete_folder);
		longPress(list, "Default");
		quickAction("Delete Folder");
		tap(R.id.button_delete_folder);
		// Both folders are gone from disk, and the list is empty.
		assertEquals(0, other.list().length);
		assertEquals(0, list.getAdapter().getCount());

		// opened again with no folder left, the list makes Default with its key
		folders = otherFolders(home);
		list = (ListView) folders.findViewById(R.id.file_manager_folder_list);
		// The rebuilt Default folder shows zero files.
		row(list, R.id.folder_name_file_manager_item, "Default(0 files)");
		assertTrue(new File(other, "Default/crypto.vkey").isFile());
	}

	@Test
	public void filesOfAnOtherFolderAreOpenedUnvaultedMovedAndDeleted() throws Exception {
		// the largest file encrypted whole and the smallest kept with an encrypted header
		byte[] notes = write("notes.txt", 1216);
		byte[] report = write("Docs/report.pdf", 1217);
		byte[] photo = write("Docs/photo.raw", 30000);
		write("Docs/old.log", 20);
		write("Backup/readme", 5);
		Activity home = Host.createVault(PASSWORD);
		// hidden straight into the default folder, none chosen in the preferences yet
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("defaultFileFolder", true).commit();
		OtherFragmentTab tab = othersTab(home);
		ListView hide = (ListView) tab.getView().findViewById(R.id.load_other_file_folder_list);
		row(hide, R.id.load_other_file_check_box_item, "notes.txt")
				.findViewById(R.id.load_other_file_check_box_item).performClick();
		row(hide, R.id.load_other_file_check_box_item, "Docs")
				.findViewById(R.id.load_other_file_check_box_item).performClick();
		shadowOf(tab.getActivity()).clickMenuItem(R.id.menu_load_other_button_hide);
		done();
		assertFalse(new File(card, "Docs").exists());
		// Nine entries: pairs for notes.txt, report.pdf, photo.raw and old.log, plus crypto.vkey;
		// Backup/readme stays on the card because it was never checked.
		assertEquals(9, new File(other, "Default").list().length);

		Activity folders = otherFolders(home);
		ListView list = (ListView) folders.findViewById(R.id.file_manager_folder_list);
		// A click on the folder row opens the activity that lists its files.
		View row = row(list, R.id.folder_name_file_manager_item, "Default(4 files)");
		list.performItemClick(row, list.getPositionForView(row), 0);
		Activity files = Host.follow(folders);
		ListView names = (ListView) files.findViewById(R.id.file_manager_folder_list);
		row(names, R.id.folder_name_file_manager_item, "report.pdf");
		// The screen shows the folder name in upper case above the sorted file names.
		assertEquals("DEFAULT\nnotes.txt\nold.log\nphoto.raw\nreport.pdf\n",
				Host.visibleText(files.findViewById(android.R.id.content)));

		// a click opens a decrypted copy
		row = row(names, R.id.folder_name_file_manager_item, "notes.txt");
		// The click opens a decrypted copy, which is awaited through done; the ACTION_VIEW intent
		// then points at that copy, whose bytes must equal the original.
		names.performItemClick(row, names.getPositionForView(row), 0);
		done();
		Intent view = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertArrayEquals(notes, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

		// back to the original path, where a new notes.txt now is
		write("notes.txt", 7);
		// Option 0 restores the file to its original path; because notes.txt is taken, the file
		// comes back as notes(1).txt.
		unvault(names, "notes.txt", 0);
		assertArrayEquals(notes, read("notes(1).txt"));
		// to the folder set as default for unvaulted other files
		unvault(names, "report.pdf", 1);
		assertArrayEquals(report, read("Other/report.pdf"));

		// moved into a folder made from the move dialog
		longPress(names, "photo.raw");
		quickAction("Move To");
		// In this Move To dialog, index 0 creates a new folder.
		shadowOf((AlertDialog) Host.dialog()).clickOnItem(0);
		Host.type(R.id.create_new_folder_field, "Work");
		Host.click(R.id.button_create_new_folder);
		AlertDialog move = (AlertDialog) Host.dialog();
		// The new folder is offered at index 0, with its count, and the file is moved into it.
		assertEquals("Work(0)", move.getListView().getAdapter().getItem(0));
		shadowOf(move).clickOnItem(0);
		done();

		longPress(names, "old.log");
		quickAction("Delete");
		tap(R.id.button_delete_folder);
		// After the move and the delete, Default holds only its key and the file list is empty.
		assertEquals("[crypto.vkey]", list("Default"));
		assertEquals(0, names.getAdapter().getCount());

		// from Work to a folder picked in the file manager
		folders = otherFolders(home);
		list = (ListView) folders.findViewById(R.id.file_manager_folder_list);
		row = row(list, R.id.folder_name_file_manager_item, "Work(1 file)");
		list.performItemClick(row, list.getPositionForView(row), 0);
		files = Host.follow(folders);
		names = (ListView) files.findViewById(R.id.file_manager_folder_list);
		// Option 2 opens the file manager to pick a destination, which Host.follow returns.
		unvault(names, "photo.raw", 2);
		Activity manager = Host.follow(files);
		ListView cardList = (ListView) manager.findViewById(R.id.file_manager_folder_list);
		row = row(cardList, R.id.folder_name_file_manager_item, "Backup");
		// A long press on Backup picks it, and the manager's result is delivered back under the
		// intent that started it.
		cardList.getOnItemLongClickListener().onItemLongClick(cardList, row, cardList.getPositionForView(row), 0);
		shadowOf(files).receiveResult(manager.getIntent(), shadowOf(manager).getResultCode(),
				shadowOf(manager).getResultIntent());
		done();
		assertArrayEquals(photo, read("Backup/photo.raw"));
		// Work keeps only its key once the photo is unvaulted.
		assertEquals("[crypto.vkey]", list("Work"));
	}

	@Test
	public void hidingIntoAFolderWithoutItsKeyLeavesTheFilesOnTheCard() throws Exception {
		byte[] notes = write("notes.txt", 300);
		Activity home = Host.createVault(PASSWORD);
		// A folder without crypto.vkey is still offered as a destination.
		new File(other, "Broken").mkdirs();
		OtherFragmentTab tab = othersTab(home);
		ListView hide = (ListView) tab.getView().findViewById(R.id.load_other_file_folder_list);
		row(hide, R.id.load_other_file_check_box_item, "notes.txt")
				.findViewById(R.id.load_other_file_check_box_item).performClick();
		shadowOf(tab.getActivity()).clickMenuItem(R.id.menu_load_other_button_hide);
		idle();
		AlertDialog move = (AlertDialog) Host.dialog();
		assertEquals("Broken(0)", move.getListView().getAdapter().getItem(0));
		shadowOf(move).clickOnItem(0);
		done();
		// The hide fails with a toast; the file stays unchanged on the card, and Broken stays
		// empty.
		assertTrue(ShadowToast.getTextOfLatestToast(),
				ShadowToast.getTextOfLatestToast().contains("destination folder may be corrupted"));
		assertArrayEquals(notes, read("notes.txt"));
		assertEquals(0, new File(other, "Broken").list().length);
	}

	@Test
	public void folderNamesThatAreMalformedReservedOrTakenAreRefused() throws Exception {
		Activity folders = otherFolders(Host.createVault(PASSWORD));
		folders.onOptionsItemSelected(new RoboMenuItem(R.id.image_folder_list_menu_new_folder));
		View incorrect = Host.dialog().findViewById(R.id.incorrect_folder_name_message);
		View exists = Host.dialog().findViewById(R.id.folder_name_exist_message);
		// "a_" is malformed and shows the incorrect-name message, "other" is reserved and refused
		// with a toast, and "Default" is taken and shows the exists message.
		Host.type(R.id.create_new_folder_field, "a_");
		tap(R.id.button_create_new_folder);
		assertEquals(View.VISIBLE, incorrect.getVisibility());
		Host.type(R.id.create_new_folder_field, "other");
		tap(R.id.button_create_new_folder);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("reserved"));
		Host.type(R.id.create_new_folder_field, "Default");
		Host.click(R.id.button_create_new_folder);
		assertEquals(View.VISIBLE, exists.getVisibility());
		assertEquals(View.GONE, incorrect.getVisibility());
		// None of the refused names created a folder.
		assertEquals("[Default]", Arrays.toString(other.list()));
	}

	/** Long press, Unvault, the option at {@code option}, Ok. */
	private static void unvault(ListView names, String name, int option) throws Exception {
		// Option 0 restores to the original path, 1 to the folder set as the default for unvaulted
		// files, and 2 to a folder picked in the file manager.
		longPress(names, name);
		quickAction("Unvault");
		AlertDialog where = (AlertDialog) Host.dialog();
		shadowOf(where).clickOnItem(option);
		where.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		done();
	}
}
