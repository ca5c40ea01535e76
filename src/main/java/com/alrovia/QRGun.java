/*
 * Builds the shared state that the rest of the app reads through static fields, once per process
 * when the Application is created. It sets up the private "settings" preferences with one editor
 * over them, the persistent store, the database returned by createDatabase, the file manager and
 * the connection manager. Every field stays null until onCreate has run.
 */
package com.alrovia;

import android.app.Application;
import android.content.SharedPreferences;

import com.alrovia.qrgun.Sqlite.serviciosDB;
import com.alrovia.qrgun.managers.ConnectionManager;
import com.alrovia.qrgun.managers.FileManager;
import com.alrovia.qrgun.managers.PersistentStoreManager;

/**
 * The application: holds the settings, the local database and the managers every screen uses.
 */
public class QRGun extends Application {

	public static SharedPreferences preferences;
	public static SharedPreferences.Editor preferencesEditor;
	public static serviciosDB db;
	public static PersistentStoreManager psManager;
	public static FileManager fileManager;
	public static ConnectionManager connectionManager;

	@Override
	public void onCreate() {
		super.onCreate();

		preferences = getSharedPreferences("settings", MODE_PRIVATE);
		// One editor is shared by every caller, so edits put by one screen are written by
		// whichever caller commits next.
		preferencesEditor = preferences.edit();
		psManager = new PersistentStoreManager(this);
		db = new serviciosDB(this).createDatabase();
		fileManager = new FileManager(this);
		connectionManager = new ConnectionManager();
	}
}
