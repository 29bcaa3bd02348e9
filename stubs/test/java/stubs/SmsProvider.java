/*
 * A small working replacement, for the tests and the start class, of the phone's SMS provider
 * (authority "sms"), which the JVM host lacks. One SQLite table in memory holds the messages:
 *   content://sms         every message
 *   content://sms/inbox   the received ones (type 1); an insert here sets type 1
 *   content://sms/sent    the sent ones (type 2); an insert here sets type 2
 * Queries, inserts and deletes honour the caller's projection, selection, selection arguments
 * and sort order (newest first by default), as the phone's provider does.
 * Register: Robolectric.setupContentProvider(stubs.SmsProvider.class, "sms");
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class SmsProvider extends ContentProvider {

	private static final int ALL = 0, INBOX = 1, SENT = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("sms", null, ALL);
		MATCHER.addURI("sms", "inbox", INBOX);
		MATCHER.addURI("sms", "sent", SENT);
	}

	private SQLiteOpenHelper helper;

	public SmsProvider() {
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, "
						+ "person INTEGER, date INTEGER, body TEXT, type INTEGER, read INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	// the box's type for /inbox and /sent, 0 for the whole store
	private static int type(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	private static String where(int type, String selection) {
		if (type == ALL) {
			return selection;
		}
		return "type=" + type + (selection == null || selection.length() == 0 ? "" : " AND (" + selection + ")");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("sms");
		int type = type(uri);
		if (type != ALL) {
			qb.appendWhere("type=" + type);
		}
		return qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
				sortOrder == null ? "date DESC" : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		int type = type(uri);
		if (type != ALL) {
			row.put("type", type);
		} else if (!row.containsKey("type")) {
			row.put("type", INBOX);
		}
		if (!row.containsKey("date")) {
			row.put("date", System.currentTimeMillis());
		}
		long id = helper.getWritableDatabase().insert("sms", null, row);
		return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://sms"), id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete("sms", where(type(uri), selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app does not update messages");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
