/*
 * Drives the app's contacts features end to end under Robolectric. Each test seeds contacts into
 * the emulated contacts provider, creates a vault with Host, and reaches each screen by clicking
 * through it. Hidden contacts are checked three ways: they are gone from the provider, they exist
 * as record files beside an encrypted clist.lst and a crypto.vkey in a folder under external
 * storage, and the vault's list and details screens show them. The list helpers force a fixed
 * layout so that rows exist to be found, and the dialog helpers act on whatever dialog Host.dialog
 * returns, so each step has to settle before the next one reads the screen.
 */
package com.bridarel.supervault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Contacts: hiding the phone's contacts, the vault's contact folders, details, calling, restoring. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Vault password handed to Host.createVault by every test that opens the vault.
	 */
	private static final String PASSWORD = "secret12";

	/**
	 * Parent of the vault's contact folders; each folder holds one record file per contact plus
	 * clist.lst and crypto.vkey, as the listing assertions expect.
	 */
	private File contacts;
	/**
	 * Parent of the per-folder photo directories; only a contact that had a photo gets a file
	 * here.
	 */
	private File thumbnails;

	/**
	 * Paths are rebuilt for each test from the external storage directory after Host.setUp has
	 * run; none of them needs to exist yet.
	 */
	@Before
	public void setUp() {
		Host.setUp();
		File card = Environment.getExternalStorageDirectory();
		contacts = new File(card, "SuperVault/Contacts");
		thumbnails = new File(card, "SuperVault/Thumbnail/Contacts");
	}

	// ---- the phone's contacts

	private static ContentResolver resolver() {
		// Every helper goes through this one resolver, so the rows the tests insert are the rows
		// the app reads and deletes.
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Puts a contact in the phone's contacts provider: its name, then pairs of mimetype and values. */
	private static long contact(String name, Object... rows) {
		// The raw contact is inserted empty and its id is taken from the returned URI; the name
		// row comes first, then each mimetype and values pair, so an odd number of rows throws on
		// the missing values.
		long raw = ContentUris.parseId(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		insert(raw, StructuredName.CONTENT_ITEM_TYPE, values(StructuredName.DISPLAY_NAME, name));
		for (int i = 0; i < rows.length; i += 2) {
			insert(raw, (String) rows[i], (ContentValues) rows[i + 1]);
		}
		// Returns the aggregated contact id found by display name rather than the raw id, so
		// callers can compare it with contactIdOf later; with two contacts of the same name, the
		// query's first match is returned.
		return contactIdOf(name);
	}

	private static void insert(long raw, String mimetype, ContentValues values) {
		// The caller's ContentValues is changed in place, so each call needs a fresh object;
		// phone, photo and values all build a new one.
		values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		values.put(ContactsContract.Data.MIMETYPE, mimetype);
		resolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	private static ContentValues values(Object... keyValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < keyValues.length; i += 2) {
			// A byte array stays a blob so photo bytes survive; every other value is stored as its
			// String.valueOf, so Phone.TYPE_MOBILE is stored as "2" and data reads it back as that
			// text.
			if (keyValues[i + 1] instanceof byte[]) {
				values.put((String) keyValues[i], (byte[]) keyValues[i + 1]);
			} else {
				values.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
			}
		}
		return values;
	}

	private static ContentValues phone(String number, int type, boolean primary) {
		// IS_PRIMARY takes 1 or 0, which data later prints as primary=1 or primary=0.
		return values(Phone.NUMBER, number, Phone.TYPE, type, Phone.IS_PRIMARY, primary ? 1 : 0);
	}

	private static ContentValues photo(int color) {
		// A 20 by 20 bitmap filled with one colour; PNG is lossless, so the centre pixel that
		// colour samples decodes back to exactly this colour.
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return values(Photo.PHOTO, out.toByteArray());
	}

	/** Ann Lee with a photo and every kind of detail the app keeps. */
	private static long ann() {
		// The group row is inserted first because the membership row needs its row id; its title
		// is what the details screen shows as the Group row.
		long group = ContentUris.parseId(resolver().insert(ContactsContract.Groups.CONTENT_URI,
				values(ContactsContract.Groups.TITLE, "Friends")));
		// Two phones with the mobile one primary, two emails, a home address, an organization, a
		// note, a birthday and two other events, an IM account, a group and a red photo, so one
		// contact exercises every detail row.
		return contact("Ann Lee",
				Phone.CONTENT_ITEM_TYPE, phone("555-0100", Phone.TYPE_MOBILE, true),
				Phone.CONTENT_ITEM_TYPE, phone("555-0101", Phone.TYPE_WORK, false),
				Email.CONTENT_ITEM_TYPE, values(Email.DATA, "ann@example.com"),
				Email.CONTENT_ITEM_TYPE, values(Email.DATA, "lee@example.com"),
				StructuredPostal.CONTENT_ITEM_TYPE, values(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME,
						StructuredPostal.STREET, "1 Main St", StructuredPostal.CITY, "Springfield",
						StructuredPostal.REGION, "IL", StructuredPostal.POSTCODE, "62701"),
				Organization.CONTENT_ITEM_TYPE, values(Organization.COMPANY, "Acme", Organization.TITLE, "Boss"),
				Note.CONTENT_ITEM_TYPE, values(Note.NOTE, "likes tea"),
				Event.CONTENT_ITEM_TYPE, values(Event.TYPE, Event.TYPE_BIRTHDAY, Event.START_DATE, "1990-05-01"),
				Event.CONTENT_ITEM_TYPE, values(Event.TYPE, Event.TYPE_OTHER, Event.START_DATE, "2015-06-01"),
				Event.CONTENT_ITEM_TYPE, values(Event.TYPE, Event.TYPE_OTHER, Event.START_DATE, "2020-09-12"),
				Im.CONTENT_ITEM_TYPE, values(Im.PROTOCOL, Im.PROTOCOL_GOOGLE_TALK, Im.DATA, "ann.lee"),
				GroupMembership.CONTENT_ITEM_TYPE, values(GroupMembership.GROUP_ROW_ID, group),
				Photo.CONTENT_ITEM_TYPE, photo(Color.RED));
	}

	/** The id of the phone's contact with that name, or -1. */
	private static long contactIdOf(String name) {
		// Exact match on display name; an empty cursor gives -1, which tests use to prove a
		// contact has left the phone, and the cursor is closed even if reading throws.
		Cursor c = resolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { "_id" },
				ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] { name }, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/** A contact's data rows, "kind dataN=value... primary" one a line, in order of kind. */
	private static String data(long contactId) {
		// Ordering by mimetype then data1 makes the dump stable: the three events come out as
		// 1990-05-01, 2015-06-01, 2020-09-12 whatever order they were written in.
		Cursor c = resolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ?",
				new String[] { String.valueOf(contactId) }, ContactsContract.Data.MIMETYPE + ", data1");
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			String mimetype = c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE));
			// Keeps only the part after the last slash, so a phone row prints as phone_v2.
			out.append(mimetype.substring(mimetype.lastIndexOf('/') + 1));
			// Only data1 to data14 are read, so photo bytes in data15 never reach the text, and
			// null columns are left out, which keeps each line to the fields the row actually has.
			for (int k = 1; k <= 14; k++) {
				String value = c.getString(c.getColumnIndex("data" + k));
				if (value != null) {
					out.append(" data").append(k).append('=').append(value);
				}
			}
			// IS_PRIMARY is printed on every line, including 0, so a lost or moved primary flag
			// changes the text.
			out.append(" primary=").append(c.getString(c.getColumnIndex(ContactsContract.Data.IS_PRIMARY))).append('\n');
		}
		c.close();
		return out.toString();
	}

	/** The lines of a text, sorted. */
	private static String sorted(String text) {
		// Used where a folder's listing order is not part of the check; the trailing newline is
		// dropped by split and added back, but an empty text comes back as a single newline.
		String[] lines = text.split("\n");
		Arrays.sort(lines);
		return String.join("\n", lines) + "\n";
	}

	private static String fileOf(long id, String name) {
		// The tests expect each record file to be named by the decimal hash of the contact id
		// followed by the name; for example id 3 and "Bob" gives the hash of "3Bob", which may be
		// negative.
		return String.valueOf((id + name).hashCode());
	}

	// ---- the vault's files

	private static String list(File dir) {
		// A missing directory gives "none" rather than "[]", so an absent folder and an empty one
		// are told apart.
		String[] names = dir.list();
		if (names == null) {
			return "none";
		}
		// Sorted so the result can be compared with Arrays.toString of an expected list such as
		// "[clist.lst, crypto.vkey]".
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	/** The decrypted clist.lst of a contacts folder. */
	private String contactList(String folder) throws Exception {
		// The key comes from the same Utils lookup for the folder and the contacts kind, so the
		// test reads the list exactly as the app would.
		byte[] key = Utils.getDestFolderEncKeyNoThrowPBC(RuntimeEnvironment.getApplication(), folder, "contacts");
		File file = new File(new File(contacts, folder), "clist.lst");
		// A missing or zero-length list gives "" without decrypting; an emptied folder is expected
		// to reach this case.
		if (file.length() == 0) {
			return "";
		}
		// Decrypted text holds one "<sv_n>name<sv_p>number" entry per contact, in the order they
		// were added.
		return new String(EncryptFile.noThrowPBCDecrypt(key, file.getPath()), "UTF-8");
	}

	// ---- the screens

	/** Home → Hide Files → the Contacts tab. */
	private static ContactsFragment contactsTab(Activity home) throws Exception {
		// Host.follow returns the screen started by the click; page 3 of the pager is the Contacts
		// tab.
		home.findViewById(R.id.home_btn_hide_files).performClick();
		HideFileFragmentTabs tabs = (HideFileFragmentTabs) Host.follow(home);
		((ViewPager) tabs.findViewById(R.id.view_pager_pager)).setCurrentItem(3);
		// Settling lets the pager attach the page's fragment before it is looked up.
		Host.settle();
		// The tag follows the "android:switcher:<pager id>:<position>" form that
		// FragmentPagerAdapter gives its pages.
		return (ContactsFragment) tabs.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.view_pager_pager + ":3");
	}

	private static ListView listOf(ContactsFragment tab) {
		return (ListView) tab.getView().findViewById(R.id.load_videos_list);
	}

	/** Selects the named contacts of the tab, or long-presses the one named, and presses Hide. */
	private static void hideFrom(ContactsFragment tab, String... names) throws Exception {
		// The caller must then answer the folder dialog with choose, unless a default contacts
		// folder is set in the preferences, in which case no dialog appears.
		ListView list = listOf(tab);
		// A single contact is long-pressed, which selects it on its own; several need select mode
		// from the menu and a tap on each.
		if (names.length == 1) {
			details(list, names[0]).performLongClick();
		} else {
			shadowOf(tab.getActivity()).clickMenuItem(R.id.select_mode_item_menu);
			for (String name : names) {
				details(list, name).performClick();
			}
		}
		// This control turns the selection into a hide; the settle lets the folder dialog show
		// before choose reads it.
		tab.getView().findViewById(R.id.load_videos_controls_select_mode).performClick();
		Host.settle();
	}

	/** Hides the named contacts of the phone into the vault's Default folder. */
	private static void hide(Activity home, String... names) throws Exception {
		hideFrom(contactsTab(home), names);
		// In a fresh vault the Default folder is empty, so its entry reads Default(0).
		choose("Default(0)");
	}

	/** Home → Vault → Contacts. */
	private static Activity contactFolders(Activity home) throws Exception {
		// Opens the vault screen, where the button with the id home_btn_rate_us is the one that
		// leads to the contact folder list.
		home.findViewById(R.id.home_btn_open_vault_activity).performClick();
		Activity vault = Host.follow(home);
		vault.findViewById(R.id.home_btn_rate_us).performClick();
		return Host.follow(vault);
	}

	/** Taps a folder's row in the folder list; returns the folder's contacts. */
	private static ContactsList open(Activity folders, String name) throws Exception {
		ListView list = (ListView) folders.findViewById(R.id.video_list);
		// The text is matched on name plus "(" so the count after it can vary while another folder
		// whose name merely starts the same is not matched.
		View row = row(list, R.id.video_folder_list_name, name + "(");
		int position = list.getPositionForView(row);
		// Position is passed as both position and id, which is what the list's item click handler
		// receives.
		list.performItemClick(row, position, position);
		return (ContactsList) Host.follow(folders);
	}

	/** Long-presses a folder's row and picks an action of its quick action. */
	private static void folderAction(Activity folders, String name, String action) throws Exception {
		ListView list = (ListView) folders.findViewById(R.id.video_list);
		// held down, the row shows its quick action and opens no folder
		Host.hold(list, row(list, R.id.video_folder_list_name, name + "("));
		// Holding the row must show the quick action only; a started activity here would mean the
		// hold was taken as a tap.
		assertNull(shadowOf(folders).getNextStartedActivity());
		quickAction(action);
	}

	/** The contact list's row of the named contact: its name and number, which a tap opens. */
	private static View details(ListView list, String name) throws Exception {
		// The tap target is the name-and-number part of the row, not the row itself.
		return row(list, R.id.contact_list_item_name, name).findViewById(R.id.contact_list_item_details);
	}

	/** Lays the list out and returns its row whose view {@code id} shows text starting with {@code text}. */
	private static View row(ListView list, int id, String text) throws Exception {
		// Rows appear once the folder's contacts load asynchronously, so this waits for the row
		// and then finds it again to return the view.
		Host.waitFor(() -> find(list, id, text) != null);
		return find(list, id, text);
	}

	private static View find(ListView list, int id, String text) {
		// A fixed 480 by 3000 layout makes the list create child views for every row that fits;
		// find lays the list out again on each call, so rows added since the last call are seen.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		// Only views that exist after this layout are searched; rows below 3000 pixels would not
		// be found.
		list.layout(0, 0, 480, 3000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The names and numbers a contact list shows, in order. */
	private static String shown(ListView list) throws Exception {
		// Called only for its layout, so the rows exist before they are read; its result is
		// ignored.
		find(list, 0, "");
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			out.append(((TextView) row.findViewById(R.id.contact_list_item_name)).getText());
			TextView number = (TextView) row.findViewById(R.id.contact_list_item_number);
			// A hidden number is left out, so the text shows exactly what a user would see; each
			// row ends with a newline and an empty list gives "".
			if (number.getVisibility() == View.VISIBLE) {
				out.append(' ').append(number.getText());
			}
			out.append('\n');
		}
		return out.toString();
	}

	/** Waits until the photo of the named contact's row shows, and returns its colour. */
	private static int photo(ListView list, String name) throws Exception {
		// Waits until the centre pixel is red, so only contacts given a red photo can be checked
		// this way.
		ImageView view = (ImageView) row(list, R.id.contact_list_item_name, name).findViewById(R.id.contact_list_item_photo);
		Host.waitFor(() -> colour(view.getDrawable()) == Color.RED);
		return colour(view.getDrawable());
	}

	private static int colour(Drawable drawable) {
		// A missing or non-bitmap drawable gives 0, which never equals Color.RED, so a placeholder
		// image fails the check.
		if (!(drawable instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Clicks the entry of the showing move dialog that reads {@code label}. */
	private static void choose(String label) {
		// Labels include the folder's current count, so "Friends(2)" matches only once two
		// contacts are in it.
		AlertDialog dialog = (AlertDialog) Host.dialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (label.equals(items.getItem(i))) {
				shadowOf(dialog).clickOnItem(i);
				Host.settle();
				return;
			}
		}
		// The failure lists the dialog's entries to show what was offered instead.
		throw new AssertionError("no " + label + " in " + entries());
	}

	/** The entries of the showing move dialog. */
	private static String entries() {
		// Each entry is followed by ';', so two entries read "Default(0);Create New Folder;".
		ListAdapter items = ((AlertDialog) Host.dialog()).getListView().getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++) {
			out.append(items.getItem(i)).append(';');
		}
		return out.toString();
	}

	/** Creates a folder from the showing Create New Folder dialog. */
	private static void newFolder(String name) {
		// Works on whichever dialog Host finds showing the field, both for a new folder and for a
		// rename.
		Host.type(R.id.create_new_folder_field, name);
		Host.click(R.id.button_create_new_folder);
	}

	/** Clicks the row of the showing quick action whose title is {@code title}. */
	private static void quickAction(String title) {
		// The windows are searched from the last added, so the quick action that just opened is
		// found before any older window.
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View t = findText(windows.get(i), title);
			// The click goes to the title's parent, the row that holds the action.
			if (t != null) {
				((View) t.getParent()).performClick();
				Host.settle();
				return;
			}
		}
		throw new AssertionError("no action " + title);
	}

	private static View findText(View view, String text) {
		// Depth-first and exact, returning the first match in child order.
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

	/** The rows of a details screen, "label=value" one a line. */
	private static String rows(Activity details) {
		// Each item gives a label and value, printed in adapter order, which is the order the
		// screen lists them.
		ListAdapter adapter = ((ListView) details.findViewById(R.id.contact_details_list_listview)).getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			ContactDetailsAdapter.ContactDetailsItem item = (ContactDetailsAdapter.ContactDetailsItem) adapter.getItem(i);
			out.append(item.getKey()).append('=').append(item.getValue()).append('\n');
		}
		return out.toString();
	}

	/** Taps the row of a details screen that has the label. */
	private static void tap(Activity details, String label) {
		ListView list = (ListView) details.findViewById(R.id.contact_details_list_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Labels repeat, as with "Send Message"; the first row with the label is the one
			// tapped.
			if (((ContactDetailsAdapter.ContactDetailsItem) list.getAdapter().getItem(i)).getKey().equals(label)) {
				// No view is passed, so the item listener must work from the position alone.
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	// ---- the jobs

	@Test
	public void hideContactsFromTheContactsTab() throws Exception {
		// Only the first contact has a photo and a primary number; the others have plain home
		// numbers.
		long ann = contact("Ann Lee", Phone.CONTENT_ITEM_TYPE, phone("555-0100", Phone.TYPE_MOBILE, true),
				Photo.CONTENT_ITEM_TYPE, photo(Color.RED));
		long bob = contact("Bob", Phone.CONTENT_ITEM_TYPE, phone("555-0200", Phone.TYPE_HOME, false));
		contact("Cid", Phone.CONTENT_ITEM_TYPE, phone("555-0300", Phone.TYPE_HOME, false));
		contact("Dan", Phone.CONTENT_ITEM_TYPE, phone("555-0400", Phone.TYPE_HOME, false));
		Activity home = Host.createVault(PASSWORD);
		ContactsFragment tab = contactsTab(home);
		ListView list = listOf(tab);
		// Waiting for the last row makes sure the whole list has loaded before it is read.
		row(list, R.id.contact_list_item_name, "Dan");
		assertEquals("Ann Lee 555-0100\nBob 555-0200\nCid 555-0300\nDan 555-0400\n", shown(list));
		assertEquals(Color.RED, photo(list, "Ann Lee"));

		// a tap shows the phone's contact; its details are counted only once they are all in
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		details(list, "Bob").performClick();
		Activity bobsDetails = Host.follow(tab.getActivity());
		background.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		Host.settle();
		assertEquals("Bob", ((TextView) bobsDetails.findViewById(R.id.contact_details_list_name)).getText().toString());
		// A contact with one home number must show exactly one row once loading completes.
		assertEquals("Home number:=555-0200\n", rows(bobsDetails));

		// select two, Hide → Create New Folder → Friends
		hideFrom(tab, "Ann Lee", "Bob");
		// The hide dialog offers the existing folder and Create New Folder, with no Cancel entry.
		assertEquals("Default(0);Create New Folder;", entries());
		choose("Create New Folder");
		newFolder("Friends");
		// After a folder is created the dialog is shown again with the new folder listed at count
		// 0.
		choose("Friends(0)");
		// Hiding removes each selected contact from the phone's provider.
		assertEquals(-1, contactIdOf("Ann Lee"));
		assertEquals(-1, contactIdOf("Bob"));
		assertEquals("Cid 555-0300\nDan 555-0400\n", shown(list));
		// Each hidden contact gets its own record file beside the list and key file.
		String[] records = { fileOf(ann, "Ann Lee"), fileOf(bob, "Bob"), "clist.lst", "crypto.vkey" };
		Arrays.sort(records);
		assertEquals(Arrays.toString(records), list(new File(contacts, "Friends")));
		// Only the contact that had a photo gets a thumbnail file.
		assertEquals("[" + fileOf(ann, "Ann Lee") + "]", list(new File(thumbnails, "Friends")));
		// Entries follow the order of selection.
		assertEquals("<sv_n>Ann Lee<sv_p>555-0100<sv_n>Bob<sv_p>555-0200", contactList("Friends"));

		// into the same folder again the list grows; into another one it starts afresh
		hideFrom(tab, "Cid");
		// Friends now reads 2, one entry per contact already in it.
		choose("Friends(2)");
		assertEquals("<sv_n>Ann Lee<sv_p>555-0100<sv_n>Bob<sv_p>555-0200<sv_n>Cid<sv_p>555-0300", contactList("Friends"));
		hideFrom(tab, "Dan");
		choose("Default(0)");
		// Default had no list yet, so its list holds only the contact just hidden.
		assertEquals("<sv_n>Dan<sv_p>555-0400", contactList("Default"));
		// Every contact of the phone is now hidden, so the tab shows no rows.
		assertEquals("", shown(list));
	}

	@Test
	public void aDetailFileThatCannotBeWrittenStopsTheHideAndKeepsTheContactsHiddenBeforeIt() throws Exception {
		contact("Ann Lee", Phone.CONTENT_ITEM_TYPE, phone("555-0100", Phone.TYPE_MOBILE, true));
		long bob = contact("Bob", Phone.CONTENT_ITEM_TYPE, phone("555-0200", Phone.TYPE_HOME, false));
		Activity home = Host.createVault(PASSWORD);
		// a folder with a file in it stands where Bob's record would be written
		assertTrue(new File(new File(contacts, "Default"), fileOf(bob, "Bob") + "/taken").mkdirs());
		hideFrom(contactsTab(home), "Ann Lee", "Bob");
		// The directory already in Default makes its entry read Default(1) before any contact is
		// hidden.
		choose("Default(1)");
		// The failure is reported with the contacts_cannot_be_moved toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.contacts_cannot_be_moved),
				ShadowToast.getTextOfLatestToast());
		// The contact written before the failure stays hidden and listed, while the failing one
		// stays in the phone under the same id.
		assertEquals(-1, contactIdOf("Ann Lee"));
		assertEquals(bob, contactIdOf("Bob"));
		assertEquals("<sv_n>Ann Lee<sv_p>555-0100", contactList("Default"));
	}

	@Test
	public void aPhoneWhoseContactsCannotBeQueriedShowsAnEmptyTab() throws Exception {
		Activity home = Host.createVault(PASSWORD);
		// The contacts authority is mapped to no provider, so the tab's query cannot be answered.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ContactsFragment tab = contactsTab(home);
		background.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		Host.settle();
		// The list ends up empty rather than failing once the held task has run.
		assertEquals(0, listOf(tab).getCount());
	}

	@Test
	public void hideIntoTheDefaultFolderOfThePreferences() throws Exception {
		long ann = contact("Ann Lee", Phone.CONTENT_ITEM_TYPE, phone("555-0100", Phone.TYPE_MOBILE, true));
		Activity home = Host.createVault(PASSWORD);
		Context app = RuntimeEnvironment.getApplication();
		// The boolean switch lives in the default preferences and the folder path in the named
		// preferences file; both must be set for the hide to skip the folder dialog.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("defaultFileFolder", true).commit();
		app.getSharedPreferences("com.bridarel.Preferences", 0).edit()
				.putString("defaultContactsFolder", "/SuperVault/Contacts/Work").commit();
		// No choose follows: the contact goes straight to the folder named in the preferences.
		hideFrom(contactsTab(home), "Ann Lee");
		assertEquals(-1, contactIdOf("Ann Lee"));
		// The Work folder is created on demand, with its own key file.
		assertEquals("[" + fileOf(ann, "Ann Lee") + ", clist.lst, crypto.vkey]", list(new File(contacts, "Work")));
		assertEquals("<sv_n>Ann Lee<sv_p>555-0100", contactList("Work"));
	}

	@Test
	public void contactFoldersAreListedCreatedRenamedAndDeleted() throws Exception {
		contact("Ann Lee", Phone.CONTENT_ITEM_TYPE, phone("555-0100", Phone.TYPE_MOBILE, true),
				Photo.CONTENT_ITEM_TYPE, photo(Color.RED));
		Activity home = Host.createVault(PASSWORD);
		hide(home, "Ann Lee");
		Activity folders = contactFolders(home);
		ListView list = (ListView) folders.findViewById(R.id.video_list);
		row(list, R.id.video_folder_list_name, "Default");
		// The count is singular for one contact and plural otherwise, as the next check with zero
		// shows.
		assertEquals("CONTACTS\nDefault(1 contact)\n", Host.visibleText(folders.getWindow().getDecorView()));

		shadowOf(folders).clickMenuItem(R.id.image_folder_list_menu_new_folder);
		newFolder("Work");
		// A new folder gets its key file as soon as it is created, before holding any contact.
		assertEquals("Default(1 contact)\nWork(0 contacts)\n", Host.visibleText(list));
		assertTrue(new File(contacts, "Work/crypto.vkey").isFile());

		// renamed, the folder keeps its contacts and their photos
		folderAction(folders, "Default", "Rename Folder");
		// The rename dialog reuses the create dialog's field and button.
		newFolder("Home");
		assertEquals("Home(1 contact)\nWork(0 contacts)\n", Host.visibleText(list));
		// Only the new name remains on disk, so the rename moved the folder rather than copying
		// it.
		assertEquals("[Home, Work]", list(contacts));
		ContactsList home2 = open(folders, "Home");
		// The photo still opens under the new name, so the thumbnail directory went with the
		// renamed folder.
		assertEquals(Color.RED, photo((ListView) home2.findViewById(R.id.video_list), "Ann Lee"));

		folderAction(folders, "Work", "Delete Folder");
		Host.click(R.id.button_delete_folder);
		assertEquals("Home(1 contact)\n", Host.visibleText(list));
		folderAction(folders, "Home", "Delete Folder");
		Host.click(R.id.button_delete_folder);
		// Deleting the last folder leaves the contacts directory empty.
		assertEquals("[]", list(contacts));

		// with no folder left, the next visit makes Default
		Activity again = contactFolders(home);
		// Opening the folder list with no folders creates an empty Default with its key.
		row((ListView) again.findViewById(R.id.video_list), R.id.video_folder_list_name, "Default(0 contacts)");
		assertTrue(new File(contacts, "Default/crypto.vkey").isFile());
	}

	@Test
	public void aFoldersContactsAreSortedMovedUnvaultedAndDeleted() throws Exception {
		long ann = ann();
		long bob = contact("Bob", Phone.CONTENT_ITEM_TYPE, phone("555-0200", Phone.TYPE_HOME, false));
		long cid = contact("Cid", Phone.CONTENT_ITEM_TYPE, phone("555-0300", Phone.TYPE_HOME, false));
		Activity home = Host.createVault(PASSWORD);
		hide(home, "Bob", "Cid", "Ann Lee");
		ContactsList folder = open(contactFolders(home), "Default");
		ListView list = (ListView) folder.findViewById(R.id.video_list);
		row(list, R.id.contact_list_item_name, "Cid");
		assertEquals(Color.RED, photo(list, "Ann Lee"));

		// Descending order reverses the names, giving the third, second and first contact.
		shadowOf(folder).clickMenuItem(R.id.sort_by_item_menu);
		findText(Host.dialog().getWindow().getDecorView(), "Descending").performClick();
		Host.click(R.id.button_sort_folders);
		assertEquals("Cid 555-0300\nBob 555-0200\nAnn Lee 555-0100\n", shown(list));

		// Ann (with a photo) and Bob (without) into a new folder, which has no thumbnail folder yet
		shadowOf(folder).clickMenuItem(R.id.select_mode_item_menu);
		details(list, "Ann Lee").performClick();
		details(list, "Bob").performClick();
		// Select mode in a folder shows a move button rather than a hide button.
		folder.findViewById(R.id.video_list_button_move_select_mode).performClick();
		Host.settle();
		// The move dialog offers Create New Folder and Cancel; Default, the current and only
		// folder, is not among the entries.
		assertEquals("Create New Folder;Cancel;", entries());
		choose("Create New Folder");
		newFolder("Work");
		// The new folder has no thumbnail directory yet; the photo is still moved into one created
		// for it.
		choose("Work(0)");
		assertEquals("Cid 555-0300\n", shown(list));
		assertEquals("[" + fileOf(cid, "Cid") + ", clist.lst, crypto.vkey]", list(new File(contacts, "Default")));
		// Default's thumbnail directory remains but is empty once the photo leaves with its
		// contact.
		assertEquals("[]", list(new File(thumbnails, "Default")));
		assertEquals("[" + fileOf(ann, "Ann Lee") + "]", list(new File(thumbnails, "Work")));
		assertEquals("<sv_n>Cid<sv_p>555-0300", contactList("Default"));
		assertEquals("<sv_n>Ann Lee<sv_p>555-0100<sv_n>Bob<sv_p>555-0200", contactList("Work"));

		// the moved records and photo open with the new folder's key
		ContactsList work = open(contactFolders(home), "Work");
		ListView workList = (ListView) work.findViewById(R.id.video_list);
		row(workList, R.id.contact_list_item_name, "Bob");
		// The order of a moved folder's listing is not checked, so the lines are sorted first.
		assertEquals("Ann Lee 555-0100\nBob 555-0200\n", sorted(shown(workList)));
		// Records and photo decrypt under Work's key after the move.
		assertEquals(Color.RED, photo(workList, "Ann Lee"));

		// unvault: back in the phone with its details, the primary number still primary
		details(workList, "Ann Lee").performLongClick();
		quickAction("Unvault");
		// Types come back as stored: birthday 3, other 2, mobile 2, work 3, home address 1, Google
		// Talk protocol 5; the name is split into given and family parts, and the expected dump
		// has no photo or group row.
		assertEquals("contact_event data1=1990-05-01 data2=3 primary=0\n"
				+ "contact_event data1=2015-06-01 data2=2 primary=0\n"
				+ "contact_event data1=2020-09-12 data2=2 primary=0\n"
				+ "email_v2 data1=ann@example.com primary=0\n"
				+ "email_v2 data1=lee@example.com primary=0\n"
				+ "im data1=ann.lee data5=5 primary=0\n"
				+ "name data1=Ann Lee data2=Ann data3=Lee primary=0\n"
				+ "note data1=likes tea primary=0\n"
				+ "organization data1=Acme data4=Boss primary=0\n"
				+ "phone_v2 data1=555-0100 data2=2 primary=1\n"
				+ "phone_v2 data1=555-0101 data2=3 primary=0\n"
				+ "postal-address_v2 data2=1 data4=1 Main St data7=Springfield data8=IL data9=62701 primary=0\n",
				data(contactIdOf("Ann Lee")));
		// Unvaulting removes the contact's record, list entry and thumbnail, leaving only the
		// contact still in the folder.
		assertEquals("[" + fileOf(bob, "Bob") + ", clist.lst, crypto.vkey]", list(new File(contacts, "Work")));
		assertEquals("[]", list(new File(thumbnails, "Work")));
		assertEquals("<sv_n>Bob<sv_p>555-0200", contactList("Work"));

		details(workList, "Bob").performLongClick();
		quickAction("Delete");
		Host.click(R.id.button_delete_folder);
		// Deleting the last contact keeps an empty list file and the key, so the folder itself
		// survives.
		assertEquals("[clist.lst, crypto.vkey]", list(new File(contacts, "Work")));
		assertEquals("", contactList("Work"));
		// An emptied folder shows its no-items text instead of rows.
		assertEquals("This folder is empty", ((TextView) work.findViewById(R.id.video_list_no_items_text)).getText().toString());
	}

	@Test
	public void selectAllAfterOneSelectedContactMovesEachContactOnce() throws Exception {
		contact("Bob", Phone.CONTENT_ITEM_TYPE, phone("555-0200", Phone.TYPE_HOME, false));
		contact("Cid", Phone.CONTENT_ITEM_TYPE, phone("555-0300", Phone.TYPE_HOME, false));
		Activity home = Host.createVault(PASSWORD);
		hide(home, "Bob", "Cid");
		ContactsList folder = open(contactFolders(home), "Default");
		ListView list = (ListView) folder.findViewById(R.id.video_list);
		row(list, R.id.contact_list_item_name, "Cid");
		shadowOf(folder).clickMenuItem(R.id.select_mode_item_menu);
		details(list, "Bob").performClick();
		// Select all after one contact is already selected must still move each contact once.
		shadowOf(folder).clickMenuItem(R.id.select_all_item_menu);
		folder.findViewById(R.id.video_list_button_move_select_mode).performClick();
		Host.settle();
		choose("Create New Folder");
		newFolder("Work");
		choose("Work(0)");
		assertEquals("", shown(list));
		assertEquals("", contactList("Default"));
		String work = contactList("Work"); // in the order of the folder's listing
		// Counts entries by splitting on the name tag: "<sv_n>Bob..<sv_n>Cid.." splits into an
		// empty part and two entries, giving 3 minus 1, which is 2.
		assertEquals(2, work.split("<sv_n>").length - 1);
		assertTrue(work, work.contains("<sv_n>Bob<sv_p>555-0200") && work.contains("<sv_n>Cid<sv_p>555-0300"));
	}

	@Test
	public void detailsRowsCallWriteMailAndShowTheAddress() throws Exception {
		ann();
		Activity home = Host.createVault(PASSWORD);
		hide(home, "Ann Lee");
		ContactsList folder = open(contactFolders(home), "Default");
		ListView list = (ListView) folder.findViewById(R.id.video_list);
		photo(list, "Ann Lee");
		details(list, "Ann Lee").performClick();
		Activity details = Host.follow(folder);
		assertEquals("Ann Lee", ((TextView) details.findViewById(R.id.contact_details_list_name)).getText().toString());
		assertEquals(Color.RED, colour(((ImageView) details.findViewById(R.id.contact_details_list_photo)).getDrawable()));
		// Rows come in a fixed order: calls, messages, mails, address, IM, note, organization,
		// events and group; the events read in the order they were stored, not by date.
		assertEquals("Call Mobile=555-0100\nCall Work=555-0101\nSend Message=555-0100\nSend Message=555-0101\n"
				+ "Send Mail=ann@example.com\nSend Mail=lee@example.com\nView home address:=1 Main St Springfield, IL 62701\n"
				+ "Google talk:=ann.lee\nNote:=likes tea\nOrganization:=Acme Boss\nOther:=2015-06-01\nBirthday:=1990-05-01\nOther:=2020-09-12\n"
				+ "Group:=Friends\n",
				rows(details));

		// Each tap starts one intent, which is taken from the shadow before the next tap.
		tap(details, "Call Mobile");
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555-0100", call.getDataString());
		tap(details, "Send Message");
		Intent message = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, message.getAction());
		// The first Send Message row is tapped, so the primary number is the one used.
		assertEquals("sms:555-0100", message.getDataString());
		tap(details, "Send Mail");
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Mail goes through a chooser that wraps the send intent, with the address as a one-item
		// array.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("[ann@example.com]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		tap(details, "View home address:");
		// The address query is upper-cased, joined by '+', with the comma dropped.
		assertEquals("geo:0,0?q=1+MAIN+ST+SPRINGFIELD+IL+62701", shadowOf(details).getNextStartedActivity().getDataString());
	}

	@Test
	public void aCallFromTheVaultLeavesNoTraceInTheCallLog() throws Exception {
		// Three outgoing calls are logged: the contact's number as stored, the same digits without
		// the dash, and an unrelated number.
		contact("Ann Lee", Phone.CONTENT_ITEM_TYPE, phone("555-0100", Phone.TYPE_MOBILE, true));
		for (String number : new String[] { "555-0100", "5550100", "555-0999" }) {
			resolver().insert(CallLog.Calls.CONTENT_URI, values(CallLog.Calls.NUMBER, number,
					CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE));
		}
		Activity home = Host.createVault(PASSWORD);
		hide(home, "Ann Lee");
		ContactsList folder = open(contactFolders(home), "Default");
		details((ListView) folder.findViewById(R.id.video_list), "Ann Lee").performClick();
		// The details screen is built from the started intent by hand so the test can pause and
		// stop it afterwards.
		ActivityController<ContactDetailsList> screen = Robolectric
				.buildActivity(ContactDetailsList.class, shadowOf(folder).getNextStartedActivity()).setup();
		Host.settle();

		// the dialer comes to the front: the vault logs out and hands the number on
		tap(screen.get(), "Call Mobile");
		// Pausing and stopping stands in for the dialer coming to the front; only then is the
		// listener service started.
		screen.pause().stop();
		Host.settle();
		// The service is started with the number that was called in the phoneNumber extra.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyPhoneStateListener.class.getName(), started.getComponent().getClassName());
		assertEquals("555-0100", started.getStringExtra("phoneNumber"));
		// The service is built and started by hand, with start id 1, because Robolectric only
		// records start requests.
		Robolectric.buildService(MyPhoneStateListener.class, started).create().startCommand(0, 1);

		// idle before the call went off hook deletes nothing; idle after it, that number's calls
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// With no off-hook state yet, an idle period of three seconds deletes nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("555-0100,5550100,555-0999,", calls());
		// Off hook then idle marks the end of a call; after that, both logged forms of the number
		// are removed and only the unrelated call remains.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("555-0999,", calls());
	}

	private static String calls() {
		// Numbers are read in insertion order by _id, each followed by a comma, so an empty log
		// gives "".
		Cursor c = resolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER }, null, null, "_id");
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			out.append(c.getString(0)).append(',');
		}
		c.close();
		return out.toString();
	}
}
