/*
 * Opens a SQLite file at an explicit path under the app's files directory and, at version 1,
 * creates five tables on first open. The tables hold events keyed by name, scan records, per-event
 * fields, people with ten fixed data columns, and links between QR codes and events. The other
 * tables refer to events only through the eventName text, with no foreign keys declared.
 */
package com.alrovia.qrgun.Sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Opens the app's database file, files/databases/QRGun.sqlite, and creates its tables the first
 * time.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    public DataBaseHelper(Context context) {
        // A full path given as the name is used as it stands. Raising the version number calls
        // onUpgrade, which does nothing, so an existing file keeps its old tables.
        super(context, context.getFilesDir().getPath() + "/databases/QRGun.sqlite", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // eventName is the primary key, so two events with the same name cannot both be stored.
        db.execSQL("CREATE TABLE Event (eventName TEXT PRIMARY KEY, eventPlace TEXT, eventDate TEXT, actions TEXT, consecutiveEntryWarning INTEGER, exitWithNoEntryWarning INTEGER)");
        db.execSQL("CREATE TABLE Record (id INTEGER PRIMARY KEY AUTOINCREMENT, qr TEXT, eventName TEXT, action TEXT, date TEXT, time TEXT)");
        db.execSQL("CREATE TABLE Field (id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, type TEXT, display INTEGER, export INTEGER, priority INTEGER, eventName TEXT)");
        db.execSQL("CREATE TABLE Person (id INTEGER PRIMARY KEY AUTOINCREMENT, qr TEXT, name TEXT, age TEXT, enterprise TEXT, address TEXT, phone TEXT, mail TEXT, field7 TEXT, field8 TEXT, field9 TEXT, field10 TEXT)");
        db.execSQL("CREATE TABLE QrEvento (id INTEGER PRIMARY KEY AUTOINCREMENT, qr TEXT, eventName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database once for writing so the file and its tables exist, then closes it; SQL
     * failures reach callers as an IOException.
     */
    public void createDataBase() throws IOException {
        try {
            getWritableDatabase();
            close();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public void openDataBase() throws SQLException {
        getWritableDatabase();
    }
}
