/*
 * A small working replacement, for the tests and the start class, of the phone's call log
 * provider (authority call_log), which the JVM host lacks. It keeps the calls in an SQLite
 * database in the files dir, with the number, date, type and duration columns of CallLog.Calls,
 * and answers queries, inserts and deletes on CallLog.Calls.CONTENT_URI (and calls/# for one
 * call) with the caller's projection, selection and sort order.
 *
 * Register with: Robolectric.setupContentProvider(stubs.CallLogProvider.class, CallLog.AUTHORITY);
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
import android.provider.CallLog;

public class CallLogProvider extends ContentProvider {

	private static final int CALLS = 1;
	private static final int CALLS_ID = 2;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
		MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID);
	}

	private SQLiteDatabase db;

	public CallLogProvider() {
	}

	@Override
	public boolean onCreate() {
		db = getContext().openOrCreateDatabase("calllog.db", 0, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " number TEXT, date INTEGER, type INTEGER, duration INTEGER)");
		return true;
	}

	// The selection for the uri: all calls, or the one call of calls/#.
	private static String where(Uri uri, String selection) {
		switch (MATCHER.match(uri)) {
		case CALLS:
			return selection;
		case CALLS_ID:
			return DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
		default:
			throw new UnsupportedOperationException(uri.toString());
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query("calls", projection, where(uri, selection), selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != CALLS)
			throw new UnsupportedOperationException("insert " + uri);
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI,
				db.insertOrThrow("calls", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("calls", where(uri, selection), selectionArgs);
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
