/*
 * Drives the vault's My Notes screens under Robolectric, starting each test on a new vault with
 * VaultActivity open. From there it creates, edits, searches, deletes and unvaults notes through
 * the buttons a user would press. Activities are started by hand from the intents the shadows
 * record, results are passed back with receiveResult, and the main looper is drained so that
 * posted work runs. Checks read the views and also the files under SuperVault/Notes on the
 * emulated card, where the list file is decrypted with the key held in the notes activity's
 * encryptionKey field. List views are laid out at a fixed size so that their rows exist as
 * children.
 */
package com.bridarel.supervault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The vault's notes: VaultActivity → My Notes, on notes written through the app. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	/**
	 * Name under which the tests expect the notes list file in notesDir: the decimal hashCode of a
	 * fixed string, computed here instead of being read from the app.
	 */
	private static final String LIST_FILE = String.valueOf("myNotes_list_file".hashCode());
	/**
	 * Indexes into the colour buttons in write (blue at 0, pink at 3); the tests compare them with
	 * NoteDetails.getColor, so the stored colour is expected to equal the index of the button
	 * pressed.
	 */
	private static final int PINK = 3, BLUE = 0;

	/**
	 * VaultActivity, opened fresh in setUp for each test; myNotes starts My Notes from it.
	 */
	private Activity vault;
	private File notesDir;

	/**
	 * Every test gets a new vault unlocked with the same password, then follows the open-vault
	 * button to the activity that the click started.
	 */
	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Activity home = Host.createVault("secret12");
		home.findViewById(R.id.home_btn_open_vault_activity).performClick();
		vault = Host.follow(home);
		// Note files (.svnt), the list file and crypto.vkey are all expected in this folder on the
		// emulated external storage.
		notesDir = new File(Environment.getExternalStorageDirectory(), "SuperVault/Notes");
	}

	/** Opens My Notes from VaultActivity and waits until its list holds the given number of notes. */
	private Activity myNotes(int count) throws Exception {
		// The count argument is checked after loading, so a caller also asserts how many notes
		// storage held.
		vault.findViewById(R.id.home_btn_my_notes).performClick();
		Activity notes = open(shadowOf(vault).getNextStartedActivity());
		assertEquals(SvMyNotes.class, notes.getClass());
		// Loading runs behind mProgressDialog, so the wait needs the dialog both to exist and to
		// be dismissed; a bare isShowing check would pass before the dialog had even been created.
		Host.waitFor(() -> ReflectionHelpers.getField(notes, "mProgressDialog") != null
				&& !((Dialog) ReflectionHelpers.getField(notes, "mProgressDialog")).isShowing());
		// Counts through the adapter, which holds every note whether or not its row has been laid
		// out.
		assertEquals(count, notesList(notes).getAdapter().getCount());
		return notes;
	}

	/** Starts the activity an intent names, as Host.start does, without its fixed wait. */
	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		// The class comes from the intent's component, so this works only for explicit intents;
		// setup() takes the activity through create, start, resume and visible.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Drains main-thread work that the new activity posted during setup before the caller
		// looks at it.
		idle();
		return activity;
	}

	private static void idle() {
		// Runs every task queued on the main looper, including ones that background work posted
		// once it finished.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes a note in the SvCreateNote that {@code from} started last (title null: keep the
	 * loaded one), saves it and hands the result back. Returns the editor.
	 */
	private static Activity write(Activity from, String title, String text, int colour) throws Exception {
		// The request intent is kept so that the editor's result can later be delivered back under
		// the same request.
		ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		Activity editor = open(asked.intent);
		EditText titleField = (EditText) editor.findViewById(R.id.create_note_title_note);
		// A null title means the editor opened an existing note; it waits until that note's title
		// has filled in before typing the new text.
		if (title == null) {
			Host.waitFor(() -> titleField.getText().length() > 0);
		} else {
			titleField.setText(title);
		}
		((EditText) editor.findViewById(R.id.create_note_text_note)).setText(text);
		// This order gives the colour argument its meaning: 0 blue, 1 green, 2 gray, 3 pink, 4
		// yellow.
		int[] colours = { R.id.create_note_preview_blue, R.id.create_note_preview_green, R.id.create_note_preview_gray,
				R.id.create_note_preview_pink, R.id.create_note_preview_yellow };
		editor.findViewById(colours[colour]).performClick();
		// Counting toasts before saving lets the wait end either on success, when the editor
		// finishes, or on a refusal shown as a new toast, such as a title already taken.
		int toasts = ShadowToast.shownToastCount();
		editor.findViewById(R.id.create_note_save_button).performClick();
		Host.waitFor(() -> editor.isFinishing() || ShadowToast.shownToastCount() > toasts);
		// Only a finished editor has a result to deliver; after a refusal it stays open and is
		// returned so the caller can check it.
		if (editor.isFinishing()) {
			shadowOf(from).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
			idle();
		}
		return editor;
	}

	/**
	 * Presses My Notes' create button, which starts the editor for a result, then fills it and
	 * saves it through write.
	 */
	private static Activity create(Activity notes, String title, String text, int colour) throws Exception {
		notes.findViewById(R.id.my_notes_create_note_button).performClick();
		return write(notes, title, text, colour);
	}

	/**
	 * Measuring and laying out at 480 by 4000 pixels gives the list room to create a child row for
	 * each of the few notes these tests make, since getChildAt only sees rows that have been laid
	 * out.
	 */
	private static ListView list(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	private static ListView notesList(Activity notes) {
		return list(notes, R.id.my_notes_list_view);
	}

	/** The titles of the rows, one a line. */
	private static String titles(ListView list) {
		StringBuilder out = new StringBuilder();
		// Walks child views, so the order is the on-screen order of the list.
		for (int i = 0; i < list.getChildCount(); i++) {
			out.append(((TextView) list.getChildAt(i).findViewById(R.id.my_note_preview_title)).getText()).append('\n');
		}
		return out.toString();
	}

	/** The row of the note with this title. */
	private static View row(ListView list, String title) {
		// Matches the whole title exactly and fails the test when no row has it.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.my_note_preview_title)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(title + " not listed");
	}

	/** The paper colour of the note with this title, as its list holds it. */
	private static int colour(ListView list, String title) {
		// Reads the adapter's NoteDetails instead of the row view, so the value is the colour
		// index the list holds.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			NoteDetails note = (NoteDetails) list.getAdapter().getItem(i);
			if (note.getTitle().equals(title)) {
				return note.getColor();
			}
		}
		throw new AssertionError(title + " not listed");
	}

	/** Presses the positive button of the dialog showing last and waits for the work it starts. */
	private static void positive(Callable<Boolean> done) throws Exception {
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The done condition decides when the confirmed work counts as finished.
		Host.waitFor(done);
	}

	/** Runs the service that the app asked for last, as the system would, until done holds. */
	private static void runStartedService(Callable<Boolean> done) throws Exception {
		// The service may be started only after background work ends, so this waits until one is
		// queued; peek leaves it in place for getNextStartedService to take.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Checks that the started intent resolves to UnvaultNoteService before running it.
		assertEquals(UnvaultNoteService.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveService(started, 0).serviceInfo.name);
		// Robolectric does not run a started service on its own, so building it and calling
		// startCommand with start id 1 plays the system's part.
		Robolectric.buildService(UnvaultNoteService.class, started).create().startCommand(0, 1);
		Host.waitFor(done);
	}

	/** The notes list file as the app wrote it, decrypted with the notes key. */
	private String listFile(Activity notes) throws Exception {
		// Uses the key held by the given notes activity.
		byte[] key = ReflectionHelpers.getField(notes, "encryptionKey");
		byte[] data = Files.readAllBytes(new File(notesDir, LIST_FILE).toPath());
		// Decrypted bytes become UTF-8 text, in which each entry starts with <note>, followed by
		// the title and the colour index separated by semicolons.
		return new String(EncryptFile.noThrowPBCDecryptBytes(key, data), StandardCharsets.UTF_8);
	}

	@Test
	public void createEditAndRefuseATakenTitle() throws Exception {
		Activity notes = myNotes(0);
		create(notes, "Shopping", "milk, bread", PINK);
		ListView list = notesList(notes);
		// With only one note, the list shows one row.
		assertEquals("Shopping\n", titles(list));
		View shown = row(list, "Shopping");
		String date = ((TextView) shown.findViewById(R.id.my_note_preview_date)).getText().toString();
		String time = ((TextView) shown.findViewById(R.id.my_note_preview_time)).getText().toString();
		// Date and time are checked only for their shape, because their values depend on the
		// clock.
		assertTrue(date, date.matches("\\d\\d/\\d\\d/\\d{4}"));
		assertTrue(time, time.matches("\\d\\d:\\d\\d"));
		assertEquals(PINK, colour(list, "Shopping"));
		// The counter label shows the number of notes in brackets.
		assertEquals("(1)", ((TextView) notes.findViewById(R.id.my_notes_number_notes)).getText().toString());

		// Saving a second note with the same title is refused with a toast, and the editor stays
		// open instead of finishing.
		Activity taken = create(notes, "Shopping", "another", BLUE);
		assertFalse(taken.isFinishing());
		assertEquals(taken.getString(R.string.note_title_exists), ShadowToast.getTextOfLatestToast());

		// "Shop" follows "Shopping" in the list file; editing it leaves Shopping's entry alone.
		create(notes, "Shop", "apples", BLUE);
		// Clicking the row's root opens the editor with the note loaded; passing a null title to
		// write keeps that title.
		row(notesList(notes), "Shop").findViewById(R.id.my_note_preview_root).performClick();
		write(notes, null, "apples, pears", PINK);
		assertEquals(PINK, colour(notesList(notes), "Shop"));

		// Reopening My Notes reloads everything from storage, so this checks that the edit and the
		// colour were saved and not only shown.
		Activity again = myNotes(2);
		// Sorted, because this check is about which notes reload and not about their order.
		assertEquals("Shop\nShopping\n", sorted(titles(notesList(again))));
		assertEquals(PINK, colour(notesList(again), "Shop"));
		row(notesList(again), "Shop").findViewById(R.id.my_note_preview_root).performClick();
		// Opens the editor that the row click started and waits for the saved text to load.
		Activity reopened = open(shadowOf(again).getNextStartedActivityForResult().intent);
		EditText text = (EditText) reopened.findViewById(R.id.create_note_text_note);
		Host.waitFor(() -> text.getText().length() > 0);
		assertEquals("apples, pears", text.getText().toString());
	}

	@Test
	public void deleteByTheRowButtonAndBySelectAll() throws Exception {
		Activity notes = myNotes(0);
		create(notes, "One", "1", BLUE);
		create(notes, "Two", "2", BLUE);
		create(notes, "Three", "3", BLUE);
		// The row's own delete button asks for confirmation; positive confirms and waits until two
		// notes remain.
		row(notesList(notes), "Two").findViewById(R.id.my_note_preview_delete_button).performClick();
		positive(() -> notesList(notes).getAdapter().getCount() == 2);
		// The remaining rows are listed newest first: Three was created after One.
		assertEquals("Three\nOne\n", titles(notesList(notes)));
		// A note's file is named after its title's hashCode with .svnt, and it must be gone.
		assertFalse(new File(notesDir, "Two".hashCode() + ".svnt").exists());
		String listed = listFile(notes);
		// Both remaining entries keep colour index 0 (blue), and no trace of Two is left.
		assertTrue(listed, listed.contains("<note>One;0;") && listed.contains("<note>Three;0;") && !listed.contains("Two"));

		// The menu item shows the select-all control; checking it and pressing delete removes
		// every note once confirmed.
		notes.onOptionsItemSelected(new RoboMenuItem(R.id.menu_notes_select_all));
		notes.findViewById(R.id.my_notes_select_all_notes).performClick();
		notes.findViewById(R.id.my_notes_delete_button).performClick();
		positive(() -> notesList(notes).getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, notes.findViewById(R.id.my_notes_widget_no_notes).getVisibility());
		// Only crypto.vkey is left in the folder, so the note files and the list file were removed
		// too.
		assertEquals("crypto.vkey\n", String.join("\n", notesDir.list()) + "\n");
	}

	@Test
	public void searchFindsTitlesAndOpensDeletesAndUnvaultsFromTheResults() throws Exception {
		Activity notes = myNotes(0);
		create(notes, "Shopping", "milk", BLUE);
		create(notes, "Work", "report", BLUE);
		create(notes, "Bookshop", "novels", BLUE);
		// Opening search from the menu is also exercised, although the results activity is started
		// by hand below.
		notes.onOptionsItemSelected(new RoboMenuItem(R.id.menu_notes_search));
		// The system's search dialog sends the typed text with the app data that SvMyNotes gave it.
		Bundle appData = new Bundle();
		appData.putByteArray("encryptionKey", ReflectionHelpers.<byte[]>getField(notes, "encryptionKey"));
		// The upper-case query matches Bookshop and Shopping but not Work, so a summary of two
		// results shows that matching ignores case and finds text anywhere in a title.
		Intent search = new Intent(Intent.ACTION_SEARCH).setClassName(notes, SvMyNotesSearchResults.class.getName())
				.putExtra(SearchManager.QUERY, "SHOP").putExtra(SearchManager.APP_DATA, appData);
		Activity results = open(search);
		TextView summary = (TextView) results.findViewById(R.id.my_notes_search_textview);
		// The summary is filled once the search has run, so it is awaited before it is read.
		Host.waitFor(() -> summary.getText().length() > 0);
		assertEquals("2 results for \"SHOP\"", summary.getText().toString());
		ListView found = list(results, R.id.my_notes_search_listview);
		assertEquals("Bookshop\nShopping\n", titles(found));

		row(found, "Shopping").findViewById(R.id.my_note_preview_root).performClick();
		// An edit made from the results must update both the results list and the My Notes list
		// behind it.
		write(results, null, "milk, eggs", PINK);
		assertEquals(PINK, colour(found, "Shopping"));
		assertEquals(PINK, colour(notesList(notes), "Shopping"));

		// The list is laid out again before each lookup so that rows follow the adapter after the
		// previous change.
		row(list(results, R.id.my_notes_search_listview), "Bookshop").findViewById(R.id.my_note_preview_delete_button).performClick();
		positive(() -> found.getAdapter().getCount() == 1);
		assertFalse(new File(notesDir, "Bookshop".hashCode() + ".svnt").exists());

		// Unvaulting from the results writes the note's text to Notes/<title>.txt on the card and
		// removes the note from both lists.
		row(list(results, R.id.my_notes_search_listview), "Shopping").findViewById(R.id.my_note_preview_unvault_button).performClick();
		positive(() -> found.getAdapter().getCount() == 0);
		File text = new File(Environment.getExternalStorageDirectory(), "Notes/Shopping.txt");
		assertEquals("milk, eggs", read(text));
		// The summary count follows the removals down to zero.
		assertEquals("0 results for \"SHOP\"", summary.getText().toString());

		assertEquals("Work\n", titles(notesList(notes)));
		// A fresh My Notes confirms that Work is the only note still stored.
		assertEquals("Work\n", titles(notesList(myNotes(1))));
	}

	@Test
	public void unvaultWritesEachNoteAsTextAndReportsBack() throws Exception {
		Activity notes = myNotes(0);
		create(notes, "Plan", "first", BLUE);
		create(notes, "Keep", "stays", BLUE);
		// An existing Plan.txt in the target folder is kept, and the unvaulted note has to take
		// the name Plan(1).txt.
		File taken = new File(Environment.getExternalStorageDirectory(), "Notes/Plan.txt");
		taken.getParentFile().mkdirs();
		Files.write(taken.toPath(), "older".getBytes(StandardCharsets.UTF_8));

		row(notesList(notes), "Plan").findViewById(R.id.my_note_preview_unvault_button).performClick();
		// The confirmation starts a service, so the real wait happens in runStartedService.
		positive(() -> true);
		runStartedService(() -> notesList(notes).getAdapter().getCount() == 1);
		// progress and progressSize both being 1 means one note out of one was unvaulted.
		assertEquals(1, (int) ReflectionHelpers.<Integer>getField(notes, "progress"));
		assertEquals(1, (int) ReflectionHelpers.<Integer>getField(notes, "progressSize"));
		ProgressDialog progress = ReflectionHelpers.getField(notes, "dialogProgress");
		assertFalse(progress.isShowing());
		assertEquals("first", read(new File(taken.getParent(), "Plan(1).txt")));
		assertEquals("older", read(taken));
		assertEquals("Keep\n", titles(notesList(notes)));
		assertEquals("(1)", ((TextView) notes.findViewById(R.id.my_notes_number_notes)).getText().toString());
		assertFalse(new File(notesDir, "Plan".hashCode() + ".svnt").exists());

		// To a folder picked in FileManager, with a long press on it.
		File picked = new File(Environment.getExternalStorageDirectory(), "Picked");
		// The folder must exist to be listed in FileManager.
		picked.mkdirs();
		notes.onOptionsItemSelected(new RoboMenuItem(R.id.menu_notes_select_all));
		notes.findViewById(R.id.my_notes_select_all_notes).performClick();
		notes.findViewById(R.id.my_notes_unvault_button).performClick();
		// The dialog's image opens FileManager for the destination folder.
		Host.dialog().findViewById(R.id.dialog_unvault_notes_image).performClick();
		ShadowActivity.IntentForResult browse = shadowOf(notes).getNextStartedActivityForResult();
		Activity manager = open(browse.intent);
		ListView folders = (ListView) manager.findViewById(R.id.file_manager_folder_list);
		Host.waitFor(() -> folders.getAdapter().getCount() > 0);
		int at = -1;
		// The folder list's items are plain names, so the row index is found by comparing them.
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if ("Picked".equals(folders.getAdapter().getItem(i))) {
				at = i;
			}
		}
		// Calls the long-click listener directly, as the list would; the FileManager result is
		// then delivered to My Notes, which starts the service.
		folders.getOnItemLongClickListener().onItemLongClick(folders, null, at, at);
		shadowOf(notes).receiveResult(browse.intent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
		runStartedService(() -> notesList(notes).getAdapter().getCount() == 0);
		assertEquals("stays", read(new File(picked, "Keep.txt")));
		// Once no note is left, the list file is removed as well.
		assertFalse(new File(notesDir, LIST_FILE).exists());
	}

	@Test
	public void aMissingOrDamagedListFileIsRebuiltFromTheNotes() throws Exception {
		Activity notes = myNotes(0);
		create(notes, "Alpha", "a", PINK);
		create(notes, "Beta", "b", BLUE);
		File list = new File(notesDir, LIST_FILE);
		// Deleting the list file and reopening My Notes must rebuild it from the notes, keeping
		// each colour: Alpha pink 3, Beta blue 0.
		assertTrue(list.delete());
		String data = listFile(myNotes(2));
		assertTrue(data, data.contains("<note>Alpha;3;") && data.contains("<note>Beta;0;"));

		// Cuts one byte from the file so that it no longer decrypts.
		RandomAccessFile damage = new RandomAccessFile(list, "rw");
		damage.setLength(damage.length() - 1);	// no longer whole cipher blocks: it cannot be decrypted
		damage.close();
		data = listFile(myNotes(2));
		assertTrue(data, data.contains("<note>Alpha;3;") && data.contains("<note>Beta;0;"));

		byte[] key = ReflectionHelpers.getField(notes, "encryptionKey");
		// A well-formed list encrypted with the same key decrypts fine, so only its content is
		// wrong.
		Files.write(list.toPath(), EncryptFile.encryptBytes(key, "<note>Beta;0;1/1/2026;10:00".getBytes()));
		data = listFile(myNotes(2));	// it decrypts, but lists fewer notes than the folder holds
		assertTrue(data, data.contains("<note>Alpha;3;") && data.contains("<note>Beta;0;"));
	}

	/**
	 * Reads the whole file as UTF-8 text.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Sorts the lines and ends with a newline like titles does, so comparisons ignore list order.
	 */
	private static String sorted(String lines) {
		String[] each = lines.split("\n");
		java.util.Arrays.sort(each);
		return String.join("\n", each) + "\n";
	}
}
