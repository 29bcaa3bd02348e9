/*
 * A small working replacement, for the tests and the start class, of the phone's contacts
 * provider (authority com.android.contacts), which the JVM host lacks. It keeps contacts, raw
 * contacts, their data rows and groups in an SQLite database in the files dir, and answers only
 * what the app calls: the Contacts list (display name from the StructuredName row,
 * has_phone_number, photo_id), a contact's photo (contacts/#/photo), the Data rows through
 * Data.CONTENT_URI and the Phone, Email and StructuredPostal CONTENT_URIs, Groups, inserting raw
 * contacts, data rows (also through applyBatch with back references) and groups, and deleting a
 * contact with its raw contacts and data rows.
 *
 * Register with: Robolectric.setupContentProvider(stubs.ContactsProvider.class, ContactsContract.AUTHORITY);
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_ID_PHOTO = 3;
	private static final int RAW_CONTACTS = 4;
	private static final int DATA = 5;
	private static final int PHONES = 6;
	private static final int EMAILS = 7;
	private static final int POSTALS = 8;
	private static final int GROUPS = 9;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "data/postals", POSTALS);
		MATCHER.addURI(a, "groups", GROUPS);
	}

	private SQLiteDatabase db;

	public ContactsProvider() {
	}

	@Override
	public boolean onCreate() {
		db = getContext().openOrCreateDatabase("contacts2.db", 0, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " contact_id INTEGER, account_name TEXT, account_type TEXT)");
		String dataColumns = "";
		for (int i = 1; i <= 15; i++)
			dataColumns += ", data" + i + (i == 15 ? " BLOB" : " TEXT");
		db.execSQL("CREATE TABLE IF NOT EXISTS data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
				+ " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0"
				+ dataColumns + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS groups (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " title TEXT, account_name TEXT, account_type TEXT)");
		// A data row seen with the contact it belongs to, as the real provider's Data URIs show it.
		db.execSQL("CREATE VIEW IF NOT EXISTS view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id"
				+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
		// A contact with its name, whether it has a phone and its photo's data row.
		db.execSQL("CREATE VIEW IF NOT EXISTS view_contacts AS SELECT c._id AS _id,"
				+ " (SELECT data1 FROM view_data WHERE contact_id = c._id AND mimetype = '"
				+ StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY _id LIMIT 1) AS display_name,"
				+ " EXISTS (SELECT 1 FROM view_data WHERE contact_id = c._id AND mimetype = '"
				+ Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
				+ " (SELECT _id FROM view_data WHERE contact_id = c._id AND mimetype = '"
				+ Photo.CONTENT_ITEM_TYPE + "' AND data15 IS NOT NULL ORDER BY _id LIMIT 1) AS photo_id"
				+ " FROM contacts c");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table;
		String where = null;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			table = "view_contacts";
			break;
		case CONTACTS_ID:
			table = "view_contacts";
			where = "_id = " + ContentUris.parseId(uri);
			break;
		case CONTACTS_ID_PHOTO:
			table = "view_data";
			where = "_id = (SELECT photo_id FROM view_contacts WHERE _id = "
					+ uri.getPathSegments().get(1) + ")";
			break;
		case DATA:
			table = "view_data";
			break;
		case PHONES:
			table = "view_data";
			where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
			break;
		case EMAILS:
			table = "view_data";
			where = "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'";
			break;
		case POSTALS:
			table = "view_data";
			where = "mimetype = '" + StructuredPostal.CONTENT_ITEM_TYPE + "'";
			break;
		case GROUPS:
			table = "groups";
			break;
		default:
			throw new UnsupportedOperationException("query " + uri);
		}
		return db.query(table, projection, DatabaseUtils.concatenateWhere(where, selection),
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			// Each new raw contact gets a contact of its own.
			ContentValues raw = new ContentValues(values);
			raw.put("contact_id", db.insertOrThrow("contacts", "_id", new ContentValues()));
			return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
					db.insertOrThrow("raw_contacts", null, raw));
		case DATA:
			return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
					db.insertOrThrow("data", null, values));
		case GROUPS:
			return ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI,
					db.insertOrThrow("groups", null, values));
		default:
			throw new UnsupportedOperationException("insert " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String where;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			where = selection;
			break;
		case CONTACTS_ID:
			where = DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
			break;
		default:
			throw new UnsupportedOperationException("delete " + uri);
		}
		// Each contact found goes with its raw contacts and their data rows.
		Cursor cursor = db.query("view_contacts", new String[] { "_id" }, where, selectionArgs,
				null, null, null);
		int count = 0;
		db.beginTransaction();
		try {
			while (cursor.moveToNext()) {
				String[] id = { cursor.getString(0) };
				db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id);
				db.delete("raw_contacts", "contact_id = ?", id);
				count += db.delete("contacts", "_id = ?", id);
			}
			db.setTransactionSuccessful();
		} finally {
			cursor.close();
			db.endTransaction();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
