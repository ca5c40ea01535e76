/*
 * Wraps one local SQLite database for a QR check-in app: events, per-event field definitions,
 * people, the QrEvento links between a QR code and an event, and the Record rows logged when a
 * code is scanned in ('I') or out ('O'). Callers build the object, call createDatabase and open to
 * obtain mDb, then use the query, insert and delete methods, which all share that one handle.
 * Reads map cursor rows into model objects or counts. The export and search methods join in person
 * data by calling getPersonByQrEvent for each row, so each such row costs two more queries. Insert
 * and delete failures are logged and turned into return values or ignored, while query
 * SQLExceptions are logged and rethrown.
 */
package com.alrovia.qrgun.Sqlite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.alrovia.qrgun.models.Asistente;
import com.alrovia.qrgun.models.DBEvent;
import com.alrovia.qrgun.models.DBField;
import com.alrovia.qrgun.models.DBOperationResult;
import com.alrovia.qrgun.models.DBPerson;
import com.alrovia.qrgun.models.DBQREvento;
import com.alrovia.qrgun.models.DBRecord;
import com.alrovia.qrgun.models.RecordExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Not synchronized, so one instance and its mDb should be used from one thread at a time.
 */
public class serviciosDB {
    /**
     * Tag for the error logs in the catch blocks; the insert and delete paths log under their own
     * message strings instead.
     */
    protected static final String TAG = "DataAdapter";
    /**
     * Needed both for building the helper and for showing dialogs in mostrarMsg, which needs a
     * context able to show windows.
     */
    private final Context mContext;
    /**
     * Null until open() succeeds; every query, insert and delete below dereferences it, so calling
     * them before open throws a NullPointerException.
     */
    private SQLiteDatabase mDb;
    private DataBaseHelper mDbHelper;
    private List<Asistente> experiences = new ArrayList<>();
    private Handler handler;

    /**
     * Only builds the helper; no database file is created or opened until createDatabase and open
     * are called, in that order.
     */
    public serviciosDB(Context context)
    {
        this.mContext = context;
        mDbHelper = new DataBaseHelper(mContext);
    }

    /**
     * Returns this so calls can chain, e.g. new serviciosDB(ctx).createDatabase().open(). On
     * IOException it shows a dialog and then throws Error, which the catch (Exception) blocks
     * elsewhere do not catch, so start-up stops there.
     */
    public serviciosDB createDatabase() throws SQLException
    {
        try
        {
            mDbHelper.createDataBase();
        }
        catch (IOException mIOException)
        {
            Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase" );
            mostrarMsg("Unable to create local Database.");
            throw new Error("UnableToCreateDatabase");
        }
        return this;
    }

    /**
     * Asks the helper to open the database, closes the helper, then takes a fresh handle from
     * getReadableDatabase into mDb. Inserts and deletes below run on this same handle.
     * SQLExceptions are logged and passed up unchanged.
     */
    public serviciosDB open() throws SQLException
    {
        try
        {
            mDbHelper.openDataBase();
            mDbHelper.close();
            mDb = mDbHelper.getReadableDatabase();
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "open >>"+ mSQLException.toString());
            throw mSQLException;
        }
        return this;
    }

    /**
     * Closes through the helper, which owns mDb; once this runs, mDb must not be used until open
     * is called again.
     */
    public void close()
    {
        mDbHelper.close();
    }
    /**
     * Returns the cursor already moved to its first row, so the caller can read columns at once.
     * When the table is empty, moveToNext returns false and the cursor sits after the end. The
     * caller owns the cursor and must close it.
     */
    public Cursor getTestData() {
        try {
            String sql = "SELECT * FROM Event";
            Cursor mCur = mDb.rawQuery(sql, null);
            if (mCur != null) {
                mCur.moveToNext();
            }
            return mCur;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails without throwing;
     * only a positive id sets success, and any thrown exception also gives success false.
     */
    @SuppressLint("LongLogTag")
    public DBOperationResult insertEvent(ContentValues values) {
        DBOperationResult res = new DBOperationResult();

        try {
            long resdb = mDb.insert("Event",null,values);
            Log.i("Evento registrado ", String.valueOf(resdb));

            if(resdb>0) {
                res.success = true;
            }else {
                res.success = false;
            }

        } catch (Exception ex) {
            Log.d("Error al insertar el Evento ", ex.toString());
            res.success = false;
        }
        return res;
    }

    /**
     * Same contract as insertEvent but writes to the Record table: success is true only for a
     * positive row id, and a thrown exception gives false.
     */
    @SuppressLint("LongLogTag")
    public DBOperationResult insertRecord(ContentValues values) {

        DBOperationResult res = new DBOperationResult();

        try {
            long resdb = mDb.insert("Record",null,values);
            Log.i("Record registrado ", String.valueOf(resdb));
            if(resdb>0) {
                res.success = true;
            }else {
                res.success = false;
            }
        } catch (Exception ex) {
            Log.d("Error al insertar el Record ", ex.toString());
            res.success = false;
        }
        return res;
    }

    /**
     * Reads every Event row in table order into DBEvent objects. The two warning columns are
     * stored as text flags: "1" becomes true and any other value becomes false, so "0", "true" or
     * an empty string all read as false.
     */
    public ArrayList<DBEvent> getEventos() {
        try
        {
            ArrayList<DBEvent> eventos = new ArrayList<DBEvent>();
            String iSQL = "select * from Event";
            Cursor c = mDb.rawQuery(iSQL, null);

            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    DBEvent band = new DBEvent();

                    band.eventName = Utility.GetColumnValue(c, "eventName");
                    band.eventPlace = Utility.GetColumnValue(c, "eventPlace");

                    // The fechaTerminos value cut at the last '&' is not stored; eventDate below
                    // receives the full column text.
                    String fechaTerminos = Utility.GetColumnValue(c, "eventDate");
                    int pos = fechaTerminos.lastIndexOf("&");
                    fechaTerminos = fechaTerminos.substring(0, pos);
                    band.eventDate = Utility.GetColumnValue(c, "eventDate");
                    band.actions = Utility.GetColumnValue(c, "actions");

                    String consecutiveStr = Utility.GetColumnValue(c, "consecutiveEntryWarning");
                    String noEntryOutStr = Utility.GetColumnValue(c, "exitWithNoEntryWarning");
                    if(consecutiveStr.equals("1")){
                        band.consecutiveEntryWarning = true;
                    }else{ band.consecutiveEntryWarning = false;}

                    if(noEntryOutStr.equals("1")){
                        band.exitWithNoEntryWarning = true;
                    }else{
                        band.exitWithNoEntryWarning = false;
                    }

                    // The cursor is closed only inside the null check; if a SQLException escapes
                    // mid-loop, the catch rethrows without closing it.
                    eventos.add(band);
                }
                c.close();
            }
            return eventos;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Runs the same row mapping as getEventos but filtered by name. Each matching row replaces
     * band, so with duplicate names the last row wins. With no match, the caller gets a blank
     * DBEvent rather than null, so a missing event must be detected from its fields.
     */
    public DBEvent getEvento(String eventName) {
        try
        {
            DBEvent band = new DBEvent();
            String iSQL = "select * from Event where eventName=?";

            // String.valueOf turns a null name into the text "null", so a null argument is not
            // rejected here; it matches only rows literally named "null".
            Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName)});
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {

                    band = new DBEvent();
                    band.eventName = Utility.GetColumnValue(c, "eventName");
                    band.eventPlace = Utility.GetColumnValue(c, "eventPlace");

                    String fechaTerminos = Utility.GetColumnValue(c, "eventDate");
                    int pos = fechaTerminos.lastIndexOf("&");
                    fechaTerminos = fechaTerminos.substring(0, pos);
                    band.eventDate = Utility.GetColumnValue(c, "eventDate");
                    band.actions = Utility.GetColumnValue(c, "actions");

                    String consecutiveStr = Utility.GetColumnValue(c, "consecutiveEntryWarning");
                    String noEntryOutStr = Utility.GetColumnValue(c, "exitWithNoEntryWarning");
                    if(consecutiveStr.equals("1")){
                        band.consecutiveEntryWarning = true;
                    }else{ band.consecutiveEntryWarning = false;}

                    if(noEntryOutStr.equals("1")){
                        band.exitWithNoEntryWarning = true;
                    }else{
                        band.exitWithNoEntryWarning = false;
                    }
                }
            }

            if (c != null){
                c.close();
            }
            return band;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * COUNT always yields exactly one row, so the loop runs once and total takes the count; it is
     * 0 when the event has no check-ins. For example, records A/I, A/I, B/I, A/O for one event
     * give 3 here.
     */
    public int getTotalInputs(String eventName){
        try
        {
            int total = 0;
            String iSQL = "SELECT COUNT(qr) as total FROM Record WHERE eventName=? AND action='I'";

            Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName)});
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                   // The count column is parsed from its text form; for a COUNT result this is
                   // always a whole number.
                   total = Integer.parseInt(Utility.GetColumnValue(c, "total"));
                }
            }
            if (c != null){
                c.close();
            }
            return total;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Mirrors getTotalInputs for action 'O'. With the rows A/I, A/I, B/I, A/O this returns 1.
     */
    public int getTotalOutputs(String eventName){
        try
        {
            int total = 0;
            String iSQL = "SELECT COUNT(qr) as total FROM Record WHERE eventName=? AND action='O'";

            Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName)});
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    total = Integer.parseInt(Utility.GetColumnValue(c, "total"));
                }
            }
            if (c != null){
                c.close();
            }
            return total;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Counts Person rows across all events, not per event, because this query has no eventName
     * filter. COUNT(qr) skips rows whose qr is NULL.
     */
    public int getTotalPersons(){
        try
        {
            int total = 0;
            String iSQL = "SELECT COUNT(qr) as total FROM Person";

            Cursor c = mDb.rawQuery(iSQL, null);
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    total = Integer.parseInt(Utility.GetColumnValue(c, "total"));
                }
            }
            if (c != null){
                c.close();
            }
            return total;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Returns "date time" for the earliest record of the event, or "" when it has none. ORDER BY
     * compares the stored values as SQLite sees them, so the result is chronological only if the
     * stored date and time formats sort that way.
     */
    public String getDateFirstRecord(String eventName){
        try
        {
            String date = "";
            String iSQL = "SELECT date, time FROM Record WHERE eventName=? ORDER BY date ASC, time ASC LIMIT 1";

            Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName)});
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    String onlyDate = Utility.GetColumnValue(c, "date");
                    String onlyTime = Utility.GetColumnValue(c, "time");
                    // The date and time are joined with one space, e.g. date "2020-05-01" and time
                    // "09:15" give "2020-05-01 09:15".
                    date = onlyDate;
                    date += " ";
                    date += onlyTime;
                }
            }
            if (c != null){
                c.close();
            }
            return date;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Same as getDateFirstRecord with both sort keys descending, so it returns the latest "date
     * time" of the event, or "" when there are no records.
     */
    public String getDateLastRecord(String eventName){
        try
        {
            String date = "";
            String iSQL = "SELECT date, time FROM Record WHERE eventName=? ORDER BY date DESC, time DESC LIMIT 1";

            Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName)});
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    String onlyDate = Utility.GetColumnValue(c, "date");
                    String onlyTime = Utility.GetColumnValue(c, "time");
                    date = onlyDate;
                    date += " ";
                    date += onlyTime;
                }
            }
            if (c != null){
                c.close();
            }
            return date;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * The inner DISTINCT keeps one row per qr, so repeat scans by the same code count once. With
     * A/I, A/I, B/I this gives 2, while getTotalInputs gives 3.
     */
    public int getUniqueInputs(String eventName){
        try
        {
            int total = 0;
            String iSQL = "SELECT COUNT(qr) as total FROM (SELECT DISTINCT qr FROM Record WHERE eventName=? AND action='I')";

            Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName)});
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    total = Integer.parseInt(Utility.GetColumnValue(c, "total"));
                }
            }
            if (c != null){
                c.close();
            }
            return total;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Distinct counterpart for exits; with the rows A/O, A/O, B/O this returns 2.
     */
    public int getUniqueOutputs(String eventName){
        try
        {
            int total = 0;
            String iSQL = "SELECT COUNT(qr) as total FROM (SELECT DISTINCT qr FROM Record WHERE eventName=? AND action='O')";

            Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName)});
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    total = Integer.parseInt(Utility.GetColumnValue(c, "total"));
                }
            }
            if (c != null){
                c.close();
            }
            return total;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Removes every Field row for all events. delete returns the number of rows removed, which is
     * only logged. Any exception is logged and swallowed, so the caller gets no signal either way.
     */
    @SuppressLint("LongLogTag")
    public void deleteAllField() {
        try {
            long resdb = mDb.delete("Field",null,null);
            int count = 0;
            if(resdb<-1)
                count = -1;
            else if(resdb==-1)
                count = 0;
            else
                count = 1;

            Log.i("Field borrado ", String.valueOf(resdb));
        } catch (Exception ex) {
            Log.d("Error en borrado de Field ", ex.toString());
        }
    }

    /**
     * Deletes only the Field rows of one event and leaves other events' fields untouched; failures
     * are logged and swallowed, as in deleteAllField.
     */
    @SuppressLint("LongLogTag")
    public void deleteFieldForEvent(String eventName) {
        try {
            String where = "eventName = ?";
            long resdb = mDb.delete("Field", where, new String[]{String.valueOf(eventName)});
            int count = 0;
            if (resdb < -1)
                count = -1;
            else if (resdb == -1)
                count = 0;
            else
                count = 1;

            Log.i("Field borrado ", String.valueOf(resdb));
        } catch (Exception ex) {
            Log.d("Error en borrado de Field ", ex.toString());
        }
    }

    /**
     * true means only that insert did not throw. SQLiteDatabase.insert reports failure by
     * returning -1 rather than throwing, and here that value is only logged, so a rejected row
     * still returns true.
     */
    @SuppressLint("LongLogTag")
    public boolean insertField(ContentValues values) {
        boolean resultado;
        try {
            long resdb = mDb.insert("Field",null,values);
            resultado = true;
            Log.i("Field registrado ", String.valueOf(resdb));
        } catch (Exception ex) {
            Log.d("Error en registro de producto ", ex.toString());
            resultado = false;
        }
        return resultado;
    }

    /**
     * Loads the fields of all events. display, export and priority are parsed with
     * Integer.valueOf, so a non-numeric or empty value throws NumberFormatException. That
     * exception is not a SQLException, so it passes through the catch without being logged.
     */
    public Vector<DBField> getFields() {
        try
        {
            Vector<DBField> listaFields = new Vector<DBField>();
            String iSQL = "select * from Field";
            Cursor c = mDb.rawQuery(iSQL, null);
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    DBField band = new DBField();
                    band.description = Utility.GetColumnValue(c, "description");
                    band.type = Utility.GetColumnValue(c, "type");
                    band.display = Integer.valueOf(Utility.GetColumnValue(c, "display"));
                    band.export = Integer.valueOf(Utility.GetColumnValue(c, "export"));
                    band.priority = Integer.valueOf(Utility.GetColumnValue(c, "priority"));
                    band.eventName = Utility.GetColumnValue(c, "eventName");

                    listaFields.add(band);
                }
                c.close();
            }
            return listaFields;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Same row mapping as getFields but limited to one event; the rows come back in table order,
     * not sorted by the priority column.
     */
    public Vector<DBField> getFieldsByEvent(String eventName) {
        try
        {
            Vector<DBField> listaFields = new Vector<DBField>();
            String iSQL = "select * from Field WHERE eventName=?";
            Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName)});
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    DBField band = new DBField();
                    band.description = Utility.GetColumnValue(c, "description");
                    band.type = Utility.GetColumnValue(c, "type");
                    band.display = Integer.valueOf(Utility.GetColumnValue(c, "display"));
                    band.export = Integer.valueOf(Utility.GetColumnValue(c, "export"));
                    band.priority = Integer.valueOf(Utility.GetColumnValue(c, "priority"));
                    band.eventName = Utility.GetColumnValue(c, "eventName");

                    listaFields.add(band);
                }
                c.close();
            }
            return listaFields;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Clears the whole Person table. The log text says "Field", but the table touched is Person.
     * Errors are swallowed.
     */
    @SuppressLint("LongLogTag")
    public void deleteAllPerson() {
        try {
            long resdb = mDb.delete("Person",null,null);
            int count = 0;
            if(resdb<-1)
                count = -1;
            else if(resdb==-1)
                count = 0;
            else
                count = 1;

            Log.i("Field borrado ", String.valueOf(resdb));
        } catch (Exception ex) {
            Log.d("Error en borrado de Field ", ex.toString());
        }
    }

    /**
     * Like insertField, returns true whenever insert does not throw. The row id, including -1 for
     * a failed insert, is discarded here.
     */
    @SuppressLint("LongLogTag")
    public boolean insertPerson(ContentValues values) {
        boolean resultado;
        try {
            mDb.insert("Person",null,values);
            resultado = true;
        } catch (Exception ex) {
            Log.d("Error en registro de producto ", ex.toString());
            resultado = false;
        }
        return resultado;
    }

    /**
     * Reads every Person row. id is parsed with Integer.valueOf, so an empty or non-numeric id
     * throws NumberFormatException out of this method, while getPersonByQrEvent maps an empty id
     * to 0.
     */
    public Vector<DBPerson> getPersons()
    {
        try
        {
            Vector<DBPerson> listaPersons = new Vector<DBPerson>();
            String iSQL = "select * from Person";
            Cursor c = mDb.rawQuery(iSQL, null);
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    DBPerson band = new DBPerson();

                    band.id = Integer.valueOf(Utility.GetColumnValue(c, "id"));
                    band.qr = Utility.GetColumnValue(c, "qr");
                    band.name = Utility.GetColumnValue(c, "name");
                    band.age = Utility.GetColumnValue(c, "age");
                    band.enterprise = Utility.GetColumnValue(c, "enterprise");
                    band.address = Utility.GetColumnValue(c, "address");
                    band.phone = Utility.GetColumnValue(c, "phone");
                    band.mail = Utility.GetColumnValue(c, "mail");
                    band.field7 = Utility.GetColumnValue(c, "field7");
                    band.field8 = Utility.GetColumnValue(c, "field8");
                    band.field9 = Utility.GetColumnValue(c, "field9");
                    band.field10 = Utility.GetColumnValue(c, "field10");

                    listaPersons.add(band);
                }
                c.close();
            }
            return listaPersons;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Returns how many QrEvento rows link a QR code to this event, i.e. the registered attendees.
     * The count comes from the cursor's getCount, with no rows mapped.
     */
    public int getAsistentesByEvent(String eventName)
    {
        try
        {
            Vector<DBQREvento> listaAsistentes = new Vector<DBQREvento>();
            String iSQL = "select * from QrEvento WHERE eventName=?";
            Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName)});
            DatabaseUtils.dumpCursorToString(c);
            int cant = c.getCount();
            c.close();
            return cant;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Deletes only this event's QrEvento links; Person rows stay, so those people still appear in
     * getPersonBySearch's text scan but no longer pass its per-event check. Errors log an empty
     * message and are swallowed.
     */
    public void deleteAsistentesByEvent(String eventName){
        try {
            String where = "eventName = ?";
            long resdb = mDb.delete("QrEvento", where, new String[]{String.valueOf(eventName)});
            int count = 0;
            if (resdb < -1)
                count = -1;
            else if (resdb == -1)
                count = 0;
            else
                count = 1;

            Log.i("QrEvento borrado ", String.valueOf(resdb));
        } catch (Exception ex) {
            Log.i("error", "");
        }
    }

    /**
     * Removes the Event row only; this method does not touch that event's Record, Field or
     * QrEvento rows, which have their own delete methods.
     */
    public void deleteEvent(String eventName){
        try {
            String where = "eventName = ?";
            long resdb = mDb.delete("Event", where, new String[]{String.valueOf(eventName)});
            int count = 0;
            if (resdb < -1)
                count = -1;
            else if (resdb == -1)
                count = 0;
            else
                count = 1;

            Log.i("Evento borrado ", String.valueOf(resdb));
        } catch (Exception ex) {
            Log.i("error", "");
        }
    }

    /**
     * Removes all scan records of the event; nothing is logged on success, and on failure only an
     * empty message is logged.
     */
    public void deleteRecordsForEvent(String eventName){
        try {
            String where = "eventName = ?";
            long resdb = mDb.delete("Record", where, new String[]{String.valueOf(eventName)});
            int count = 0;
            if(resdb<-1)
                count = -1;
            else if(resdb==-1)
                count = 0;
            else
                count = 1;

        } catch (Exception ex) {
            Log.i("error", "");
        }
    }

    /**
     * Two-step lookup: the QR code must first be linked to the event in QrEvento, and only then is
     * the Person row read. id stays -1 when the code is unlinked or when no Person row has that
     * qr, and callers such as getPersonBySearch test for -1.
     */
    public DBPerson getPersonByQrEvent(String qr, String eventName){
        try
        {
            DBPerson band = new DBPerson();
            band.id = -1;
            String iSQL = "SELECT * FROM QrEvento WHERE qr=? and eventName=?";
            Cursor cur = mDb.rawQuery(iSQL, new String[]{String.valueOf(qr), String.valueOf(eventName)});
            if(cur.getCount()>0){
                iSQL = "SELECT * FROM Person WHERE qr=?";

                Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(qr)});
                DatabaseUtils.dumpCursorToString(c);
                if (c != null) {
                    while (c.moveToNext()) {
                        String idStr = Utility.GetColumnValue(c, "id");
                        // An empty id column maps to 0, so 0 means the person was found but has no
                        // id, which is distinct from -1 for not found.
                        if (idStr.equals("") || (idStr==null))
                            band.id = 0;
                        else
                            band.id = Integer.valueOf(idStr);
                        // If several Person rows share the qr, each pass overwrites band, so the
                        // last row returned wins.
                        band.qr = Utility.GetColumnValue(c, "qr");
                        band.name = Utility.GetColumnValue(c, "name");
                        band.age = Utility.GetColumnValue(c, "age");
                        band.enterprise = Utility.GetColumnValue(c, "enterprise");
                        band.address = Utility.GetColumnValue(c, "address");
                        band.phone = Utility.GetColumnValue(c, "phone");
                        band.mail = Utility.GetColumnValue(c, "mail");
                        band.field7 = Utility.GetColumnValue(c, "field7");
                        band.field8 = Utility.GetColumnValue(c, "field8");
                        band.field9 = Utility.GetColumnValue(c, "field9");
                        band.field10 = Utility.GetColumnValue(c, "field10");
                    }
                }
                if (c != null){
                    c.close();
                }
            }

            if (cur != null){
                cur.close();
            }
            return band;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getPersonByQr >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Fetches the newest record of one person in one event, ordering by date and then time, both
     * descending. With no rows, band.action is never set; the method then returns null rather than
     * a blank record, and it does so also when the stored action itself reads back as null.
     */
    public DBRecord getLastRecordForPersonInEvent(String qr, String eventName){
        try
        {
            DBRecord band = new DBRecord();
            String iSQL = "SELECT * FROM Record WHERE qr =? and eventName=? ORDER BY date DESC, time DESC LIMIT 1";
            Cursor cur = mDb.rawQuery(iSQL, new String[]{String.valueOf(qr), String.valueOf(eventName)});
            if(cur.getCount()>0){
                Cursor c = cur;
                if (c != null) {
                    while (c.moveToNext()) {
                        band.qr = Utility.GetColumnValue(c, "qr");
                        band.eventName = Utility.GetColumnValue(c, "eventName");
                        band.action = Utility.GetColumnValue(c, "action");
                        band.date = Utility.GetColumnValue(c, "date");
                        band.time = Utility.GetColumnValue(c, "time");
                    }
                }
                if (c != null){
                    c.close();
                }
            } else {
                cur.close();
            }
            if(band.action == null){
                return null;
            }
            return band;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getPersonByQr >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Returns every record of the person in the event, newest first, or an empty list when there
     * are none. It never returns null.
     */
    public ArrayList<DBRecord> getRecordsForPersonInEvent(String qr, String eventName){
        try
        {
            ArrayList<DBRecord> records = new ArrayList<DBRecord>();
            String iSQL = "SELECT * FROM Record WHERE qr =? and eventName=? ORDER BY date DESC, time DESC";
            Cursor cur = mDb.rawQuery(iSQL, new String[]{String.valueOf(qr), String.valueOf(eventName)});
            if(cur.getCount()>0){
                Cursor c = cur;
                if (c != null) {
                    while (c.moveToNext()) {
                        DBRecord band = new DBRecord();
                        band.qr = Utility.GetColumnValue(c, "qr");
                        band.eventName = Utility.GetColumnValue(c, "eventName");
                        band.action = Utility.GetColumnValue(c, "action");
                        band.date = Utility.GetColumnValue(c, "date");
                        band.time = Utility.GetColumnValue(c, "time");
                        records.add(band);
                    }
                }

                if (c != null){
                    c.close();
                }
            } else {
                cur.close();
            }
            return records;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getPersonByQr >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Returns all of the event's records in the order the database yields them; no ORDER BY is
     * given, so callers must not rely on that order.
     */
    public ArrayList<DBRecord> getRecordsForEvent(String eventName){
        try
        {
            ArrayList<DBRecord> records = new ArrayList<DBRecord>();
            String iSQL = "SELECT * FROM Record WHERE eventName = ?";
            Cursor cur = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName)});
            if(cur.getCount()>0){
                Cursor c = cur;
                if (c != null) {
                    while (c.moveToNext()) {
                        DBRecord band = new DBRecord();
                        band.qr = Utility.GetColumnValue(c, "qr");
                        band.eventName = Utility.GetColumnValue(c, "eventName");
                        band.action = Utility.GetColumnValue(c, "action");
                        band.date = Utility.GetColumnValue(c, "date");
                        band.time = Utility.GetColumnValue(c, "time");
                        records.add(band);
                    }
                }

                if (c != null){
                    c.close();
                }
            } else {
                cur.close();
            }
            return records;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getPersonByQr >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Loads every Record of every event with no filter. The size of the result grows with the
     * whole table.
     */
    public Vector<DBRecord> getRecords()
    {
        try
        {
            Vector<DBRecord> listaRecords = new Vector<DBRecord>();
            String iSQL = "select * from Record";
            Cursor c = mDb.rawQuery(iSQL, null);
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    DBRecord band = new DBRecord();

                    band.qr = Utility.GetColumnValue(c, "qr");
                    band.eventName = Utility.GetColumnValue(c, "eventName");
                    band.action = Utility.GetColumnValue(c, "action");
                    band.date = Utility.GetColumnValue(c, "date");
                    band.time = Utility.GetColumnValue(c, "time");

                    listaRecords.add(band);
                }
            }
            return listaRecords;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Writes one QR-to-event link; getPersonByQrEvent depends on these rows. It returns true
     * unless insert throws, whatever row id comes back.
     */
    @SuppressLint("LongLogTag")
    public boolean insertQrEvento(ContentValues values) {
        boolean resultado;
        try {
            mDb.insert("QrEvento",null,values);
            resultado = true;
        } catch (Exception ex) {
            Log.d("Error en registro de producto ", ex.toString());
            resultado = false;
        }
        return resultado;
    }

    /**
     * Builds qr/eventName pairs from the Record table, not from QrEvento, so a code scanned many
     * times yields one entry per scan.
     */
    public Vector<DBQREvento> getQrEventos() {
        try
        {
            Vector<DBQREvento> listaRecords = new Vector<DBQREvento>();
            String iSQL = "select * from Record";
            Cursor c = mDb.rawQuery(iSQL, null);
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    DBQREvento band = new DBQREvento();

                    band.qr = Utility.GetColumnValue(c, "qr");
                    band.eventName = Utility.GetColumnValue(c, "eventName");

                    listaRecords.add(band);
                }
            }
            return listaRecords;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Builds one export row per Record of the event. Person columns come from getPersonByQrEvent,
     * which runs two more queries per record. When the qr is not linked to the event, that lookup
     * yields a DBPerson with id -1 whose person fields were never filled, and the row's action,
     * date and time are still exported.
     */
    public Vector<RecordExport> getRecordsByEvent(String eventName){
        try
        {
            Vector<RecordExport> lista = new Vector<RecordExport>();
            String iSQL = " SELECT * FROM Record WHERE eventName=?";
            Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName)});
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    String qr = Utility.GetColumnValue(c, "qr");
                    DBPerson personData = getPersonByQrEvent(qr, eventName);
                    RecordExport e = new RecordExport();
                    e.setQr(personData.qr);
                    e.setName(personData.name);
                    e.setAge(personData.age);
                    e.setEnterprise(personData.enterprise);
                    e.setAddress(personData.address);
                    e.setPhone(personData.phone);
                    e.setMail(personData.mail);
                    e.setField7(personData.field7);
                    e.setField8(personData.field8);
                    e.setField9(personData.field9);
                    e.setField10(personData.field10);
                    e.setEventName(eventName);
                    String action = Utility.GetColumnValue(c, "action");
                    e.setAction(action);

                    e.setDate(Utility.GetColumnValue(c, "date"));
                    e.setTime(Utility.GetColumnValue(c, "time"));

                    lista.add(e);
                }
                c.close();
            }

            return lista;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getRecordsByEvent >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Export rows for one QR code in one event. Unlike getRecordsByEvent, this copies only qr
     * through mail; field7 to field10 are not set on the results.
     */
    public Vector<RecordExport> getRecordsByEventAndQr(String eventName, String qr){
        try
        {
            Vector<RecordExport> lista = new Vector<RecordExport>();
            String iSQL = " SELECT * FROM Record WHERE eventName=? and qr=?";
            Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName), String.valueOf(qr)});
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    String qrr = Utility.GetColumnValue(c, "qr");
                    DBPerson personData = getPersonByQrEvent(qrr, eventName);
                    RecordExport e = new RecordExport();

                    e.setQr(personData.qr);
                    e.setName(personData.name);
                    e.setAge(personData.age);
                    e.setEnterprise(personData.enterprise);
                    e.setAddress(personData.address);
                    e.setPhone(personData.phone);
                    e.setMail(personData.mail);
                    e.setEventName(eventName);
                    String action = Utility.GetColumnValue(c, "action");
                    e.setAction(action);

                    e.setDate(Utility.GetColumnValue(c, "date"));
                    e.setTime(Utility.GetColumnValue(c, "time"));

                    lista.add(e);
                }
                c.close();
            }

            return lista;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getRecordsByEvent >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Two-phase, case-insensitive search. First every Person row is scanned and kept when any of
     * its eleven text columns contains the search text. Then each kept person is checked against
     * the event through getPersonByQrEvent. texto must not be null, since it is lowercased
     * straight away.
     */
    public Vector<RecordExport> getPersonBySearch(String texto, String eventName){
        //SELECT * FROM Person
        try
        {
            Vector<RecordExport> lista = new Vector<RecordExport>();
            Vector<DBPerson> personas = new Vector<DBPerson>();
            // Lowercasing both sides with the default locale makes the match case-insensitive. An
            // empty texto matches every row, because contains("") is always true, so an empty
            // search lists everyone linked to the event.
            texto = texto.toLowerCase();

            String iSQL = " SELECT * FROM Person";
            Cursor c = mDb.rawQuery(iSQL, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String name = "";
                    String qr = "";
                    qr = Utility.GetColumnValue(c, "qr");
                    name = Utility.GetColumnValue(c, "name");
                    // Nulls become "" so the toLowerCase calls in the match below cannot
                    // dereference null.
                    if(name==null)
                        name="";
                    String age = Utility.GetColumnValue(c, "age");
                    if(age==null)
                        age="";
                    String enterprise = Utility.GetColumnValue(c, "enterprise");
                    if(enterprise==null)
                        enterprise="";
                    String address = Utility.GetColumnValue(c, "address");
                    if(address==null)
                        address="";
                    String phone = Utility.GetColumnValue(c, "phone");
                    if(phone==null)
                        phone="";
                    String mail = Utility.GetColumnValue(c, "mail");
                    if(mail==null)
                        mail="";
                    String f7 = Utility.GetColumnValue(c, "field7");
                    if(f7==null)
                        f7="";
                    String f8 = Utility.GetColumnValue(c, "field8");
                    if(f8==null)
                        f8="";
                    String f9 = Utility.GetColumnValue(c, "field9");
                    if(f9==null)
                        f9="";
                    String f10 = Utility.GetColumnValue(c, "field10");
                    if(f10==null)
                        f10="";

                    // A substring match in any column is enough: searching "ana" matches the name
                    // "Mariana" and the mail "ana@x", each once per person.
                    if( (qr.toLowerCase().contains(texto)) ||
                            (name.toLowerCase().contains(texto)) ||
                            (age.toLowerCase().contains(texto)) ||
                            (enterprise.toLowerCase().contains(texto)) ||
                            (address.toLowerCase().contains(texto)) ||
                            (phone.toLowerCase().contains(texto)) ||
                            (mail.toLowerCase().contains(texto)) ||
                            (f7.toLowerCase().contains(texto)) ||
                            (f8.toLowerCase().contains(texto)) ||
                            (f9.toLowerCase().contains(texto)) ||
                            (f10.toLowerCase().contains(texto))){
                        // Captures the row while the cursor still points at it; the next
                        // moveToNext would move past it.
                        DBPerson personData = getDBPersonReg(c);
                        personas.add(personData);
                    }
                }
                c.close();
            }

            // Runs after the first cursor is closed, so the per-person queries do not overlap it.
            // Each person costs two queries through getPersonByQrEvent.
            for(int i=0; i < personas.size(); i++){
                DBPerson personData = personas.get(i);
                DBPerson per = getPersonByQrEvent(personData.qr, eventName);
                // -1 means the person is not linked to this event or has no Person row, so they
                // are left out of the results.
                if(per.id!=-1){
                    RecordExport e = new RecordExport();
                    e.setQr(per.qr);
                    e.setName(per.name);

                    e.setAge(per.age);
                    e.setEnterprise(per.enterprise);
                    e.setAddress(per.address);
                    e.setPhone(per.phone);
                    e.setMail(per.mail);
                    e.setField7(per.field7);
                    e.setField8(per.field8);
                    e.setField9(per.field9);
                    e.setField10(per.field10);

                    // Removes duplicates where name and qr both match, e.g. two Person rows with
                    // the same qr whose lookups yield the same person; both checks must match for
                    // a row to be skipped.
                    boolean yaExiste = yaExiste(per.name, per.qr, lista);
                    if(!yaExiste){
                        lista.add(e);
                    }
                }
            }

            return lista;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getRecordsByEvent >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Copies the text columns of the cursor's current row; the caller must have positioned the
     * cursor on a valid row. id is not read, so it keeps the DBPerson default.
     */
    public DBPerson getDBPersonReg(Cursor cursor){
        DBPerson reg = new DBPerson();

        String qr = Utility.GetColumnValue(cursor, "qr");
        reg.qr = qr;
        reg.name = Utility.GetColumnValue(cursor, "name");
        reg.age = Utility.GetColumnValue(cursor, "age");
        reg.enterprise = Utility.GetColumnValue(cursor, "enterprise");
        reg.address = Utility.GetColumnValue(cursor, "address");
        reg.phone = Utility.GetColumnValue(cursor, "phone");
        reg.mail = Utility.GetColumnValue(cursor, "mail");

        reg.field7 = Utility.GetColumnValue(cursor, "field7");
        reg.field8 = Utility.GetColumnValue(cursor, "field8");
        reg.field9 = Utility.GetColumnValue(cursor, "field9");
        reg.field10 = Utility.GetColumnValue(cursor, "field10");

        return reg;
    }

    /**
     * Linear scan over lista, so deduplicating n results costs about n²/2 comparisons. It only
     * reports true when both name and qr are equal, and it keeps scanning after a match.
     */
    public boolean yaExiste(String name, String qr, Vector<RecordExport> lista){
        boolean exist = false;

        for(int i=0; i<lista.size(); i++){
            RecordExport rec = lista.get(i);
            if(rec.getName().equals(name)){
                if(rec.getQr().equals(qr)){
                    exist = true;
                }
            }
        }

        return exist;
    }

    /**
     * One export row per QR code that has at least one entry ('I') in the event, matching the
     * count from getUniqueInputs. Person data is filled through getPersonByQrEvent for each code.
     */
    public Vector<RecordExport> getRecordsUnicos(String eventName){
        //SELECT DISTINCT qr FROM Record WHERE eventName=? AND action='I'
        try
        {
            Vector<RecordExport> lista = new Vector<RecordExport>();
            // The query returns only the qr column, and the action, date and time reads below use
            // this same cursor.
            String iSQL = "SELECT DISTINCT qr FROM Record WHERE eventName=? AND action='I'";
            Cursor c = mDb.rawQuery(iSQL, new String[]{String.valueOf(eventName)});
            DatabaseUtils.dumpCursorToString(c);
            if (c != null) {
                while (c.moveToNext()) {
                    String qr = Utility.GetColumnValue(c, "qr");
                    DBPerson personData = getPersonByQrEvent(qr, eventName);
                    RecordExport e = new RecordExport();
                    e.setQr(personData.qr);
                    e.setName(personData.name);
                    e.setAge(personData.age);
                    e.setEnterprise(personData.enterprise);
                    e.setAddress(personData.address);
                    e.setPhone(personData.phone);
                    e.setMail(personData.mail);
                    e.setEventName(eventName);
                    String action = Utility.GetColumnValue(c, "action");
                    e.setAction(action);

                    e.setDate(Utility.GetColumnValue(c, "date"));
                    e.setTime(Utility.GetColumnValue(c, "time"));

                    lista.add(e);
                }
            }
            return lista;
        }
        catch (SQLException mSQLException)
        {
            Log.e(TAG, "getRecordsByEvent >>"+ mSQLException.toString());
            throw mSQLException;
        }
    }

    /**
     * Shows a modal, non-cancelable dialog with a fixed title; the OK handler is empty, so
     * pressing it only dismisses the dialog. It must run on the UI thread with a context able to
     * show windows.
     */
    public void mostrarMsg(String texto){

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("SC Posing");
        builder.setMessage(texto)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
