// A small working replacement, for the tests and the start class, of the phone's media provider
// (MediaStore, authority "media"), which the JVM host lacks. Register it with
// Robolectric.setupContentProvider(stubs.MediaProvider.class, "media").
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Indexes the image and video files under external storage into one in-memory "files" table, as
 * the phone's provider does, so ids are unique across images and videos and stay the same for a
 * path while its file is there. The card is scanned again on every query and delete: new files get
 * rows, rows of removed files go. Like the phone's scanner it skips folders named ".*" or holding a
 * ".nomedia" file, and files named ".*". The thumbnail tables stay empty; a thumbnail asked through
 * MediaStore.Images.Thumbnails.getThumbnail is decoded by the caller from the file openFile gives.
 */
public class MediaProvider extends ContentProvider {

	private static final int IMAGES = 0, IMAGES_ID = 1, VIDEO = 2, VIDEO_ID = 3,
			IMAGES_THUMBS = 4, IMAGES_THUMBS_ID = 5, VIDEO_THUMBS = 6, VIDEO_THUMBS_ID = 7;
	private static final String[] TABLES = { "files", "files", "thumbnails", "videothumbnails" };
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	/** The MIME type of each extension the scan takes, as the phone's MimeTypeMap gives it. */
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		URIS.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
		URIS.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGES_ID);
		URIS.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEO);
		URIS.addURI(MediaStore.AUTHORITY, "external/video/media/#", VIDEO_ID);
		URIS.addURI(MediaStore.AUTHORITY, "external/images/thumbnails", IMAGES_THUMBS);
		URIS.addURI(MediaStore.AUTHORITY, "external/images/thumbnails/#", IMAGES_THUMBS_ID);
		URIS.addURI(MediaStore.AUTHORITY, "external/video/thumbnails", VIDEO_THUMBS);
		URIS.addURI(MediaStore.AUTHORITY, "external/video/thumbnails/#", VIDEO_THUMBS_ID);
		TYPES.put("jpg", "image/jpeg");
		TYPES.put("jpeg", "image/jpeg");
		TYPES.put("png", "image/png");
		TYPES.put("gif", "image/gif");
		TYPES.put("bmp", "image/bmp");
		TYPES.put("webp", "image/webp");
		TYPES.put("mp4", "video/mp4");
		TYPES.put("3gp", "video/3gpp");
		TYPES.put("mkv", "video/x-matroska");
		TYPES.put("webm", "video/webm");
		TYPES.put("avi", "video/avi");
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, media_type INTEGER)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, kind INTEGER)");
		db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER, kind INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		scan();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLES[match / 2]);
		String where = where(uri, match);
		if (where != null) {
			qb.appendWhere(where);
		}
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** Deletes the matching rows and, as the phone's provider does, their files. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		scan();
		String table = TABLES[match / 2];
		String where = DatabaseUtils.concatenateWhere(where(uri, match), selection);
		Cursor c = db.query(table, new String[] { MediaStore.MediaColumns.DATA }, where, selectionArgs, null, null, null);
		while (c.moveToNext()) {
			if (c.getString(0) != null) {
				new File(c.getString(0)).delete();
			}
		}
		c.close();
		return db.delete(table, where, selectionArgs);
	}

	/** The MIME type of one image or video, which getThumbnail's "image/*" request is matched with. */
	@Override
	public String getType(Uri uri) {
		String path = path(uri);
		return path == null ? null : TYPES.get(extension(path));
	}

	/** Opens the file of one image or video. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = path(uri);
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		// The host closes a descriptor through reflection on FileDescriptor.fd, which Java 17
		// allows only with --add-opens java.base/java.io=ALL-UNNAMED. Without it the file is not
		// offered, as one that cannot be opened, so callers get no thumbnail instead of a crash.
		try {
			FileDescriptor.class.getDeclaredField("fd").setAccessible(true);
		} catch (Exception e) {
			throw new FileNotFoundException(path + ": java.io is not opened to the host");
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("insert " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update " + uri);
	}

	private static int match(Uri uri) {
		int match = URIS.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return match;
	}

	/** The rows a URI names: its media type in the files table, and its id when it ends in one. */
	private static String where(Uri uri, int match) {
		String where = null;
		if (match == IMAGES || match == IMAGES_ID) {
			where = "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		} else if (match == VIDEO || match == VIDEO_ID) {
			where = "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}
		if (match % 2 == 1) {
			where = DatabaseUtils.concatenateWhere(where, "_id=" + ContentUris.parseId(uri));
		}
		return where;
	}

	/** The file path of a single image or video URI, or null when there is no such row. */
	private String path(Uri uri) {
		int match = URIS.match(uri);
		if (match != IMAGES_ID && match != VIDEO_ID) {
			return null;
		}
		Cursor c = query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return path;
	}

	/** Brings the files table in line with the card: rows for new files, none for gone ones. */
	private synchronized void scan() {
		Map<String, Long> gone = new HashMap<String, Long>();
		Cursor c = db.query("files", new String[] { MediaStore.MediaColumns.DATA, "_id" }, null, null, null, null, null);
		while (c.moveToNext()) {
			gone.put(c.getString(0), c.getLong(1));
		}
		c.close();
		db.beginTransaction();
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				scan(Environment.getExternalStorageDirectory(), gone);
			}
			for (Long id : gone.values()) {
				db.delete("files", "_id=" + id, null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Adds a row for each media file under dir that has none, and takes the files found out of gone. */
	private void scan(File dir, Map<String, Long> gone) {
		File[] files = dir.listFiles();
		if (files == null || new File(dir, ".nomedia").exists()) {
			return;
		}
		for (File f : files) {
			String type = TYPES.get(extension(f.getName()));
			if (f.getName().startsWith(".")) {
				continue;
			} else if (f.isDirectory()) {
				scan(f, gone);
			} else if (type != null && gone.remove(f.getAbsolutePath()) == null) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
				values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type.startsWith("image/")
						? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
				db.insert("files", null, values);
			}
		}
	}

	private static String extension(String name) {
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}
}
