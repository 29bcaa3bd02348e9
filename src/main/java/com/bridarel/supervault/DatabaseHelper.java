/*
 * Stores the app's single user record (email, password hint, vault path and re-encrypt state) in
 * one SQLite table. saveDBData replaces the whole table with one row, each update method
 * overwrites one column in every row, and each getDB method reads one column back. Each of these
 * methods gets its own database handle from the helper.
 */
package com.bridarel.supervault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    static final String dbName = "userInfoDB";
    static final String userTable = "UserInfo";
    static final String colUserEmail = "UserEmail";
    static final String colPassHint = "PasswordHint";
    static final String colVaultPath = "VaultPath";
    static final String colReEncryptState = "ReEncryptState";
    /**
     * Raising this number makes onUpgrade drop the table on existing installs, which loses the
     * stored record.
     */
    static final int version = 6;

    public DatabaseHelper(Context context) {
        super(context, dbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + userTable + " ( " + colUserEmail
                + " TEXT , " + colPassHint + " TEXT , " + colVaultPath
                + " TEXT , " + colReEncryptState + " TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates the table whatever the old and new versions are, so no data survives
        // an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + userTable);
        onCreate(db);
    }

    public void saveDBData(String sUserName, String sPassHint,
            String sVaultPath, String sReEncryptState) {

        // Clearing the table first keeps it at one row at most. deleteDBData closes its own
        // handle, so a new one is opened below.
        deleteDBData();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.colUserEmail, sUserName);
        cv.put(DatabaseHelper.colPassHint, sPassHint);
        cv.put(DatabaseHelper.colVaultPath, sVaultPath);
        cv.put(DatabaseHelper.colReEncryptState, sReEncryptState);

        db.insert(DatabaseHelper.userTable, colUserEmail, cv);
        db.close();
    }
    
    public void saveDBPathData(String sVaultPath) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.colVaultPath, sVaultPath);
        // A null where clause updates every row; if saveDBData has not yet run, the table is empty
        // and nothing is stored.
        db.update(userTable, cv, null, null);
    }

    /**
     * Like the other update methods, this needs an existing row, because an update on an empty
     * table writes nothing.
     */
    public void updateDBPasswordHint(String sPasswordHint) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.colPassHint, sPasswordHint);
        db.update(userTable, cv, null, null);
        db.close();
    }

    public void updateDBReEncryptState(String sReEncryptState) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.colReEncryptState, sReEncryptState);
        db.update(userTable, cv, null, null);
        db.close();
    }

    public void deleteDBData() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(userTable, null, null);
        db.close();
    }

    /**
     * Walks all rows and keeps the last value. It returns "" when the table is empty, and null
     * when the stored column is null, because getString returns null for SQL NULL.
     */
    public String getDBReEncryptState() {
        String ReEncrypt = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor mCurs = db
                .rawQuery("SELECT " + colReEncryptState + " from " + userTable,
                        null);
        if (mCurs != null) {
            mCurs.moveToFirst();

            while (mCurs.isAfterLast() == false) {
                ReEncrypt = mCurs.getString(mCurs
                        .getColumnIndex(colReEncryptState));
                mCurs.moveToNext();
            }
            mCurs.close();
        }
        db.close();
        return ReEncrypt;
    }

    /**
     * Reads the same way as getDBReEncryptState: the last row wins, and an empty table gives "".
     */
    public String getDBUserEmail() {
        String UserEmail = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor mCurs = db.rawQuery("SELECT " + colUserEmail + " from "
                + userTable, null);
        if (mCurs != null) {
            mCurs.moveToFirst();
            while (mCurs.isAfterLast() == false) {
                UserEmail = mCurs.getString(mCurs.getColumnIndex(colUserEmail));
                mCurs.moveToNext();
            }
            mCurs.close();
        }
        db.close();
        return UserEmail;
    }

    /**
     * A hint saved as null comes back as null, not "".
     */
    public String getDBPassHint() {
        String PassHint = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor mCurs = db.rawQuery(
                "SELECT " + colPassHint + " from " + userTable, null);
        if (mCurs != null) {
            mCurs.moveToFirst();
            while (mCurs.isAfterLast() == false) {
                PassHint = mCurs.getString(mCurs.getColumnIndex(colPassHint));
                mCurs.moveToNext();
            }
            mCurs.close();
        }
        db.close();
        return PassHint;
    }

    /**
     * Same read pattern, returning the vault path set by saveDBData or saveDBPathData.
     */
    public String getDBVaultPath() {
        String VaultPath = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor mCurs = db.rawQuery("SELECT " + colVaultPath + " from "
                + userTable, null);
        if (mCurs != null) {
            mCurs.moveToFirst();

            while (mCurs.isAfterLast() == false) {
                VaultPath = mCurs.getString(mCurs.getColumnIndex(colVaultPath));
                mCurs.moveToNext();
            }
            mCurs.close();
        }
        db.close();
        return VaultPath;
    }
    
    /**
     * Replaces the email in every row, leaving the hint, path and state unchanged.
     */
    public void updateDBEmailChange(String sUserName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.colUserEmail, sUserName);
        db.update(userTable, cv, null, null);
        db.close();
    }
}
