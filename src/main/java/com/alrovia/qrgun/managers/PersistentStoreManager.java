/*
 * Single entry point for storing and reading events, scan records, persons and users. The
 * constructor makes sure a working SQLite file exists by copying a bundled asset the first time.
 * Most methods wrap one QRGun.db call between open and close and return its result. insertUsuario,
 * getPerson, getRecords and recordWasRegistered delegate to native methods instead. The counts and
 * first/last record dates read here feed the statistics of FileManager's CSV export.
 */
package com.alrovia.qrgun.managers;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.alrovia.QRGun;
import com.alrovia.qrgun.models.DBEvent;
import com.alrovia.qrgun.models.DBOperationResult;
import com.alrovia.qrgun.models.DBRecord;
import com.alrovia.qrgun.models.DBUsuario;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PersistentStoreManager {

    private Context context;

    public PersistentStoreManager(Context _context) {

        context = _context;

        // The database lives at <app files dir>/databases/QRGun.sqlite, and this path is logged on
        // every construction.
        File dbDir = new File(context.getFilesDir().getPath() + "/databases");
        File dbFile = new File(dbDir, "QRGun.sqlite");
        Log.i("QRGun (PersistentStoreManager)", "Data Base: " + dbFile.getAbsolutePath());

        // The asset is copied only when no file exists, so an installed database is never
        // overwritten by a newer bundled copy.
        if(!dbFile.exists()) {

            try {

                InputStream dbAsset = context.getAssets().open("databases/QRGun.sqlite");

                dbFile.getParentFile().mkdirs();

                OutputStream os = new FileOutputStream(dbFile);

                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
                while ((length = dbAsset.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }

                os.close();
                dbAsset.close();

            } catch(IOException e) {
                // A copy error is only logged; the constructor still returns and may leave no file
                // or a partial one.
                e.printStackTrace();
            }

        }

    }

    /**
     * Goes straight to the native layer rather than through QRGun.db.
     */
    public DBOperationResult insertUsuario(DBUsuario usuario) {

        return nativeInsertUsuario(usuario);
    }

    // C
    public DBOperationResult insertEvent(DBEvent event) {

        QRGun.db.open();

        // ContentValues keys are the table's column names, so they must match the event table's
        // schema exactly.
        ContentValues values = new ContentValues();
        values.put("eventName", event.eventName);
        values.put("eventPlace", event.eventPlace);
        values.put("eventDate", event.eventDate);
        values.put("actions", event.actions);
        values.put("consecutiveEntryWarning", event.consecutiveEntryWarning);
        values.put("exitWithNoEntryWarning", event.exitWithNoEntryWarning);

        DBOperationResult result = QRGun.db.insertEvent(values);

        QRGun.db.close();

        return result;
    }

    // R
    public ArrayList<DBEvent> getEvents() {

        QRGun.db.open();

        ArrayList<DBEvent> events = QRGun.db.getEventos();

        QRGun.db.close();

        return events;
    }

    // R
    public DBEvent getEvent(String eventName) {

        QRGun.db.open();

        DBEvent event = QRGun.db.getEvento(eventName);

        return event;
    }

    // D
    public boolean deleteEvent(String eventName) {

        // Deletes the event and then its records in two separate open/close sessions. The method
        // returns true whatever either deletion reports.
        QRGun.db.open();

        QRGun.db.deleteEvent(eventName);

        QRGun.db.close();

        QRGun.db.open();

        QRGun.db.deleteRecordsForEvent(eventName);

        QRGun.db.close();

        return true;
    }

    public LinkedHashMap<String, LinkedHashMap<String, Object>> getPerson(String qr) {
        // The current thread's name is logged so calls from the export thread and the UI thread
        // can be told apart.
        Log.i("QRGun (PersistentStoreManager)", "getPerson - Thread: " + Thread.currentThread().getName());
        return nativeGetPerson(qr);
    }

    // C
    public DBOperationResult insertRecord(DBRecord record) {

        QRGun.db.open();

        // Each record stores the QR, event, action and separate date and time strings, which the
        // export later writes as its last columns.
        ContentValues values = new ContentValues();
        values.put("qr", record.qr);
        values.put("eventName", record.eventName);
        values.put("action", record.action);
        values.put("date", record.date);
        values.put("time", record.time);

        DBOperationResult result = QRGun.db.insertRecord(values);

        QRGun.db.close();

        return result;
    }

    // R
    public ArrayList<DBRecord> getRecords() {
        Log.i("QRGun (PersistentStoreManager)", "getRecords - Thread: " + Thread.currentThread().getName());
        return nativeGetRecords();
    }

    // R
    public ArrayList<DBRecord> getRecordsForEvent(String eventName) {

        QRGun.db.open();

        ArrayList<DBRecord> records = QRGun.db.getRecordsForEvent(eventName);

        QRGun.db.close();

        return records;
    }

    // R
    public ArrayList<DBRecord> getRecordsForPersonInEvent(String qr, String eventName) {

        QRGun.db.open();

        ArrayList<DBRecord> records = QRGun.db.getRecordsForPersonInEvent(qr, eventName);

        QRGun.db.close();

        return records;
    }

    // R
    public DBRecord getLastRecordForPersonInEvent(String qr, String eventName){

        QRGun.db.open();

        DBRecord record = QRGun.db.getLastRecordForPersonInEvent(qr, eventName);

        return record;
    }

    public DBOperationResult recordWasRegistered(DBRecord record) {
        Log.i("QRGun (PersistentStoreManager)", "recordWasRegistered - Thread: " + Thread.currentThread().getName());
        return nativeRecordWasRegistered(record);
    }

    // R
    public int getUniqueInputs(String eventName) {
        // Distinct people with an entry. FileManager subtracts this from the person or attendee
        // totals to get unused codes.
        QRGun.db.open();

        int uniqueInputs = QRGun.db.getUniqueInputs(eventName);

        QRGun.db.close();

        return uniqueInputs;
    }

    // R
    public int getTotalInputs(String eventName){

        QRGun.db.open();

        int totalInputs = QRGun.db.getTotalInputs(eventName);

        QRGun.db.close();

        return totalInputs;
    }

    // R
    public int getUniqueOutputs(String eventName) {
        QRGun.db.open();

        int uniqueOutputs = QRGun.db.getUniqueOutputs(eventName);

        QRGun.db.close();

        return uniqueOutputs;
    }

    // R
    public int getTotalOutputs(String eventName) {
        QRGun.db.open();

        int totalOutputs = QRGun.db.getTotalOutputs(eventName);

        QRGun.db.close();

        return totalOutputs;
    }

    /**
     * Counts every person in the database, not per event; entry-only exports use it as the base
     * for unused codes.
     */
    public int getPersons() {
        QRGun.db.open();

        int persons = QRGun.db.getTotalPersons();

        QRGun.db.close();

        return persons;
    }

    // R
    public String getDateFirstRecord(String eventName){
        QRGun.db.open();

        // FileManager parses the returned text as "yyyy-MM-dd HH:mm:ss"; any other format makes
        // the elapsed time "0".
        String date = QRGun.db.getDateFirstRecord(eventName);

        QRGun.db.close();

        return date;
    }

    // R
    public String getDateLastRecord(String eventName){
        QRGun.db.open();

        String date = QRGun.db.getDateLastRecord(eventName);

        QRGun.db.close();

        return date;
    }

    /**
     * These methods need a loaded native library that provides them; calling one without it throws
     * UnsatisfiedLinkError.
     */
    private native DBOperationResult nativeInsertUsuario(DBUsuario usuario);

    //Event
    private native DBOperationResult nativeInsertEvent(DBEvent event);
    private native ArrayList<DBEvent> nativeGetEvents();
    private native ArrayList<DBEvent> nativeGetEvents1();
    private native DBEvent nativeGetEvent(String eventName);
    private native DBOperationResult nativeDeleteEvent(String eventName);

    //Record
    private native DBOperationResult nativeInsertRecord(DBRecord record);
    private native ArrayList<DBRecord> nativeGetRecords();
    private native ArrayList<DBRecord> nativeGetRecordsForEvent(String eventName);
    private native ArrayList<DBRecord> nativeGetRecordsForPersonInEvent(String qr, String eventName);
    private native DBRecord nativeGetLastRecordForPersonInEvent(String qr, String eventName);
    private native DBOperationResult nativeDeleteRecordsForEvent(String eventName);

    //Validation
    private native DBOperationResult nativeRecordWasRegistered(DBRecord record);
    private native LinkedHashMap<String, LinkedHashMap<String, Object>> nativeGetPerson(String qr);
    private native int nativeGetUniqueInputs(String eventName);
    private native int nativeGetPersons();
    private native int nativeGetTotalInputs(String eventName);
    private native int nativeGetTotalOutputs(String eventName);
    private native String nativeGetDateFirstRecord(String eventName);
    private native String nativeGetDateLastRecord(String eventName);

}
