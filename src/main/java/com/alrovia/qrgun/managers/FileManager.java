/*
 * Builds a CSV export of one event's scan records on a background thread and reports the result to
 * a listener through a Handler. createRecordsFileCsv gathers counts and first/last record times
 * through QRGun.psManager and QRGun.db. It trims the event date and place at their last "&" and
 * decides which of up to ten custom fields are exported. It then passes everything to
 * toStringArray, which lays out a summary block, a column header row and one row per record. The
 * file goes to the app's external files directory under a timestamped name from getNombreArchivo.
 * Small helpers manage a temp folder and re-decode text between ISO-8859-1 and UTF-8.
 */
package com.alrovia.qrgun.managers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alrovia.QRGun;
import com.alrovia.qrgun.R;
import com.alrovia.qrgun.models.CabeceraCSV;
import com.alrovia.qrgun.models.DBEvent;
import com.alrovia.qrgun.models.DBField;
import com.alrovia.qrgun.models.RecordExport;
import com.alrovia.qrgun.utils.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class FileManager {

    /**
     * Modes for getNombreArchivo: CONCSV adds the ".csv" extension, and any other value returns
     * the bare name.
     */
    private final static int CONCSV = 1;
    private final static int SINCSV = 2;
    private Context context;
    /**
     * Starts as a thread that is never started, so isAlive() is false and the first export call is
     * allowed to run.
     */
    private Thread threadCreateRecordsFile = new Thread();
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds the
     * FileManager. Callbacks are posted there, and construction on a thread without a Looper
     * throws.
     */
    private Handler handlerUI;
    private OnFileManagerListener listenerFileManager;
    /**
     * Both names are set on each export run; nombreArchivoSinCsv is the same timestamped name
     * without the extension.
     */
    String nombreArchivo;
    String nombreArchivoSinCsv;
    /**
     * Set from the database on each run and read both for the stats and for the header's attendee
     * count.
     */
    private int asistentesTotales;
    /**
     * Holds the stats list of the last run; the shared fields make consecutive runs overwrite each
     * other's values.
     */
    private ArrayList<StatEntry> stats;

    public FileManager(Context _context) {
        context = _context;
        handlerUI = new Handler();
    }

    /**
     * May be left null; every callback checks for null and is skipped in that case.
     */
    public void setOnFileManagerListener(OnFileManagerListener listener) {
        listenerFileManager = listener;
    }

    public interface OnFileManagerListener {
        void onRecordsFileCreated(String eventName, String fileName);
        void onRecordsFileNotCreated();
    }

    /**
     * Returns the absolute path of a "temp" folder inside the app's external files directory,
     * creating it if needed. It returns null when external storage is unavailable.
     */
    public String getTempPath() {

        String absoluteTempPath = null;

        if (this.context.getExternalFilesDir(null) != null) {

            File tempPath = new File(this.context.getExternalFilesDir(null) + "/temp");
            tempPath.mkdirs();

            absoluteTempPath = tempPath.getAbsolutePath();
        }
        Log.i("QRGun (FileManager)", "Temp Path: " + absoluteTempPath);

        return absoluteTempPath;
    }

    /**
     * One label/value pair of the export statistics; value is kept as text so it can go straight
     * into the CSV header.
     */
    public class StatEntry {
        public String description;
        public String value;
    }

    /**
     * Starts an export only when no earlier export thread is still running. Otherwise the call
     * returns at once and no listener callback is made. A null eventName, eventPlace, eventDate or
     * actions throws inside the thread and ends in onRecordsFileNotCreated.
     */
    public void createRecordsFileCsv(DBEvent event) {

        if (!threadCreateRecordsFile.isAlive()) {

            threadCreateRecordsFile = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        // Stats are rebuilt on each run. The header below takes the entry/exit
                        // totals from indices 1 and 2.
                        stats = new ArrayList<>();

                        // The attendee total comes from QRGun.db in its own open/close session,
                        // before any of the psManager calls below.
                        QRGun.db.open();
                        asistentesTotales = QRGun.db.getAsistentesByEvent(event.eventName);
                        QRGun.db.close();

                        // actions equal to "I" selects entry-only mode; every other value,
                        // including an empty string, takes the entries-and-exits branch.
                        if (event.actions.equals("I")) { // Sólo entradas

                            StatEntry asistentes = new StatEntry();
                            asistentes.description = "Asistentes";
                            asistentes.value = Integer.toString(QRGun.psManager.getUniqueInputs(event.eventName));

                            StatEntry codigosNoUtilizados = new StatEntry();
                            codigosNoUtilizados.description = context.getString(R.string.codigosNoUsados);
                            // Unused codes here are all persons minus unique entries, e.g. 120
                            // persons and 95 distinct entries give 25.
                            codigosNoUtilizados.value = Integer.toString(QRGun.psManager.getPersons() - Integer.parseInt(asistentes.value));

                            StatEntry tiempoTranscurrido = new StatEntry();
                            tiempoTranscurrido.description = "Tiempo transcurrido";
                            String startDatetime;
                            String endDatetime;
                            // The first and last record dates must match this pattern; anything
                            // else makes parse throw and leaves the time as "0".
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            try {
                                // Set before the lookups so a failed parse still leaves a value
                                // for the stats entry.
                                tiempoTranscurrido.value = "0";
                                endDatetime = QRGun.psManager.getDateLastRecord(event.eventName);
                                startDatetime = QRGun.psManager.getDateFirstRecord(event.eventName);
                                Date d1 = dateFormat.parse(endDatetime);
                                Date d2 = dateFormat.parse(startDatetime);
                                // Milliseconds between first and last record, e.g. 3,725,000 ms
                                // gives 1 h 2 m 5 s after the divisions below.
                                long diff = d1.getTime() - d2.getTime();
                                long diffSeconds = diff / 1000 % 60;
                                long diffMinutes = diff / (60 * 1000) % 60;
                                // Whole days count as hours. For example, 26 h 5 m elapsed gives
                                // "26 h 5 m 0 s".
                                long diffHours = diff / (60 * 60 * 1000);
                                tiempoTranscurrido.value = String.format(Locale.getDefault(), "%d h %d m %d s", diffHours, diffMinutes, diffSeconds);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            stats.add(asistentes);
                            stats.add(codigosNoUtilizados);
                            stats.add(tiempoTranscurrido);

                        }
                        else { // Entradas y salidas

                            StatEntry asistentes = new StatEntry();
                            asistentes.description = "Asistentes";
                            // In this mode attendees come from the database total, not from unique
                            // entries as in entry-only mode.
                            asistentes.value = String.valueOf(asistentesTotales);

                            StatEntry entradasTotales = new StatEntry();
                            entradasTotales.description = "Entradas totales";
                            entradasTotales.value = Integer.toString(QRGun.psManager.getTotalInputs(event.eventName));

                            StatEntry salidasTotales = new StatEntry();
                            salidasTotales.description = "Salidas totales";
                            salidasTotales.value = Integer.toString(QRGun.psManager.getTotalOutputs(event.eventName));

                            StatEntry codigosNoUtilizados = new StatEntry();
                            codigosNoUtilizados.description = context.getString(R.string.codigosNoUsados);
                            int uniqueInputs = QRGun.psManager.getUniqueInputs(event.eventName);
                            // For example, 80 attendees with 72 distinct entries give 8 unused
                            // codes.
                            codigosNoUtilizados.value = Integer.toString(asistentesTotales - uniqueInputs);

                            StatEntry tiempoTranscurrido = new StatEntry();
                            tiempoTranscurrido.description = "Tiempo transcurrido";

                            String startDatetime;
                            String endDatetime;
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            try {
                                tiempoTranscurrido.value = "0";
                                endDatetime = QRGun.psManager.getDateLastRecord(event.eventName);
                                startDatetime = QRGun.psManager.getDateFirstRecord(event.eventName);
                                Date d1 = dateFormat.parse(endDatetime);
                                Date d2 = dateFormat.parse(startDatetime);
                                long diff = d1.getTime() - d2.getTime();
                                long diffSeconds = diff / 1000 % 60;
                                long diffMinutes = diff / (60 * 1000) % 60;
                                long diffHours = diff / (60 * 60 * 1000);
                                tiempoTranscurrido.value = String.format(Locale.getDefault(), "%d h %d m %d s", diffHours, diffMinutes, diffSeconds);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            stats.add(asistentes);
                            stats.add(entradasTotales);
                            stats.add(salidasTotales);
                            stats.add(codigosNoUtilizados);
                            stats.add(tiempoTranscurrido);
                        }

                        final String caption = event.eventName;
                        final String place = event.eventPlace;
                        String mustShowOutputAlerts;
                        final String tipo;

                        // Date and place may carry a suffix after their last "&", which is cut off
                        // for the header. For example, "Plaza Mayor&2" becomes "Plaza Mayor".
                        int lastIndexDate = event.eventDate.lastIndexOf("&");
                        int lastIndexPlace = event.eventPlace.lastIndexOf("&");

                        String eventDate = "";
                        // The check is > 0, so a value with no "&", or with "&" only at the first
                        // character, is used whole.
                        if (lastIndexDate > 0) {
                            eventDate = event.eventDate.substring(0, event.eventDate.lastIndexOf("&"));
                        }
                        else {
                            eventDate = event.eventDate;
                        }

                        final String fecha = eventDate;

                        String eventPlace = "";
                        if (lastIndexPlace > 0) {
                            eventPlace = event.eventPlace.substring(0, event.eventPlace.lastIndexOf("&"));
                        }
                        else {
                            eventPlace = event.eventPlace;
                        }

                        final String lugar = eventPlace;

                        // ¿Sólo entradas?
                        if (event.actions.equals("I")) {
                            // Only the exit alert depends on the mode; the entry alert is written
                            // as "Activado" in both cases.
                            mustShowOutputAlerts = "Desactivado";
                            tipo = "Entradas";
                        }
                        else {
                            mustShowOutputAlerts = "Activado";
                            tipo = "Entradas/Salidas";
                        }

                        final String numeroAsistentes = String.valueOf(asistentesTotales);
                        // In entry-only mode, stats holds three entries: attendees, unused codes
                        // and time, with no total of entries, so that total is counted here;
                        // salidasTotales is replaced by "-1" further down.
                        StatEntry entradasTotales = stats.get(1);
                        StatEntry salidasTotales = stats.get(2);
                        // Entry-only mode queries the total of entries directly; the other mode
                        // reuses the value already stored in the stats list.
                        final String totalEntries = event.actions.equals("I") ? Integer.toString(QRGun.psManager.getTotalInputs(event.eventName)) : entradasTotales.value;
                        final String totalOutputs = salidasTotales.value;

                        QRGun.db.open();
                        // Custom field definitions are read in list order, and that order decides
                        // which slot each field takes.
                        final List<DBField> fields = QRGun.db.getFieldsByEvent(event.eventName);
                        QRGun.db.close();
                        int numberCustomFields = fields.size();

                        String exportedField0 = "-1";
                        String exportedField1 = "-1";
                        String exportedField2 = "-1";
                        String exportedField3 = "-1";
                        String exportedField4 = "-1";
                        String exportedField5 = "-1";
                        String exportedField6 = "-1";
                        String exportedField7 = "-1";
                        String exportedField8 = "-1";
                        String exportedField9 = "-1";

                        // Only the first ten custom fields get a slot, and any beyond index 9 are
                        // ignored. "-1" marks a slot left out of the export: a field not exported,
                        // or one the event does not define.
                        for (int i = 0; i < fields.size(); i++) {
                            DBField customField = fields.get(i);
                            switch (i) {
                                case 0:
                                    // A field is exported only when its export flag is exactly 1;
                                    // its description becomes the column title.
                                    exportedField0 = customField.export == 1 ? customField.description : "-1";
                                    break;
                                case 1:
                                    exportedField1 = customField.export == 1 ? customField.description : "-1";
                                    break;
                                case 2:
                                    exportedField2 = customField.export == 1 ? customField.description : "-1";
                                    break;
                                case 3:
                                    exportedField3 = customField.export == 1 ? customField.description : "-1";
                                    break;
                                case 4:
                                    exportedField4 = customField.export == 1 ? customField.description : "-1";
                                    break;
                                case 5:
                                    exportedField5 = customField.export == 1 ? customField.description : "-1";
                                    break;
                                case 6:
                                    exportedField6 = customField.export == 1 ? customField.description : "-1";
                                    break;
                                case 7:
                                    exportedField7 = customField.export == 1 ? customField.description : "-1";
                                    break;
                                case 8:
                                    exportedField8 = customField.export == 1 ? customField.description : "-1";
                                    break;
                                case 9:
                                    exportedField9 = customField.export == 1 ? customField.description : "-1";
                                    break;
                            }
                        }

                        QRGun.db.open();
                        // Records are read only after the field slots are fixed, so every row is
                        // filtered by the same slots as the header.
                        final Vector<RecordExport> exportedRecords = QRGun.db.getRecordsByEvent(event.eventName);
                        QRGun.db.close();

                        try {

                            // Throws if external storage is unavailable. The inner handler
                            // passes that on to the outer one, which reports the failure.
                            String absoluteFilePath = context.getExternalFilesDir(null).getAbsolutePath();
                            // Both names come from getNombreArchivo, which reads the clock, so the
                            // file name carries the time of this export.
                            nombreArchivo = getNombreArchivo(event.eventName, CONCSV);
                            nombreArchivoSinCsv = getNombreArchivo(event.eventName, SINCSV);
                            final String finalFilename = nombreArchivo;

                            String ruta = absoluteFilePath + File.separator + finalFilename;

                            File f = new File(ruta);
                            Writer w = null;
                            // A new file is written as ISO-8859-1. An existing file is appended to
                            // through FileWriter, which uses the platform's default charset.
                            if (!f.exists() || f.isDirectory()) {
                                w = new OutputStreamWriter(new FileOutputStream(ruta), StandardCharsets.ISO_8859_1);
                            } else {
                                w = new FileWriter(ruta, true);
                            }

                            // writeAll writes every row, and close flushes and closes the
                            // underlying Writer.
                            CSVWriter writer = new CSVWriter(w);

                            final CabeceraCSV cabecera = new CabeceraCSV();
                            cabecera.nombre = caption;
                            cabecera.lugar = lugar;
                            cabecera.fecha = fecha;
                            cabecera.tipo = tipo;
                            cabecera.avisoEntradas = "Activado";
                            cabecera.avisoSalidas = mustShowOutputAlerts;
                            cabecera.numeroAsistentes = numeroAsistentes;
                            cabecera.entradasTotales = totalEntries;

                            // Writing "-1" here makes toStringArray drop the "Total salidas"
                            // column from the summary.
                            if (!tipo.equals("Entradas")) {
                                cabecera.salidasTotales = totalOutputs;
                            }
                            else {
                                cabecera.salidasTotales = "-1";
                            }

                            // Empty-slot markers are passed through unchanged; toStringArray uses
                            // "-1" to leave a column out.
                            List<String[]> data = toStringArray(exportedRecords, cabecera, exportedField0, exportedField1, exportedField2, exportedField3, exportedField4, exportedField5, exportedField6, exportedField7, exportedField8, exportedField9, context);
                            writer.writeAll(data);
                            writer.close();

                            // The success callback runs on the Handler's thread, so the listener
                            // may touch UI there.
                            handlerUI.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listenerFileManager != null) {
                                        listenerFileManager.onRecordsFileCreated(event.eventName, finalFilename);
                                    }
                                }
                            });
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // Wrapping and rethrowing hands any file error to the outer catch,
                            // which posts the failure callback.
                            throw new RuntimeException(e);
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // Every exception from the run, including ones rethrown by the file step,
                        // ends here as a single failure callback.
                        handlerUI.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listenerFileManager != null) {
                                    listenerFileManager.onRecordsFileNotCreated();
                                }
                            }
                        });
                    }

                }
            });
            // The name identifies this worker in thread dumps and logs.
            threadCreateRecordsFile.setName("threadCreateRecordsFile");
            threadCreateRecordsFile.start();

        }
    }

    /**
     * Builds eventName followed by day, month, year, hour, minute and second, joined by
     * underscores, from the current local time. Each part is zero-padded to two digits, so a day
     * of 5 becomes "05".
     */
    public String getNombreArchivo(String eventName, int i) {
        Date date = new Date();

        String the_day = String.format("%02d", date.getDate());

        String the_month = String.format("%02d", date.getMonth() + 1);
        // getYear counts from 1900, so adding 1900 gives the four-digit year; the "%02d" padding
        // has no effect on it.
        String the_year = String.format("%02d", date.getYear() + 1900);

        String the_hour = String.format("%02d", date.getHours());
        String the_min = String.format("%02d", date.getMinutes());
        String the_sec = String.format("%02d", date.getSeconds());
        String nombre_archivo;
        // Only CONCSV appends ".csv"; every other mode value gives the same name without an
        // extension.
        if( i == CONCSV ){
            nombre_archivo = eventName + "_" + the_day + "_" + the_month + "_" + the_year + "_" + the_hour + "_" + the_min + "_" + the_sec + ".csv";
        } else{
            nombre_archivo = eventName + "_" + the_day + "_" + the_month + "_" + the_year + "_" + the_hour + "_" + the_min + "_" + the_sec;
        }

        return nombre_archivo;
    }

    /**
     * Lays out the rows for CSVWriter in this order: a column-title row and a value row for the
     * event summary, a one-cell spacer row, a column-header row, and one row per record. A slot
     * value of "-1" removes that custom field's column from both the header row and every record
     * row, so the columns stay aligned.
     */
    private static List<String[]> toStringArray(List<RecordExport> exportedRecords, CabeceraCSV cabecera, String exportedField0, String exportedField1, String exportedField2, String exportedField3, String exportedField4, String exportedField5, String exportedField6, String exportedField7, String exportedField8, String exportedField9, Context context) {

        List<String[]> records = new ArrayList<String[]>();

        // Entry-only exports carry "-1" here and get eight summary columns; the other mode adds
        // "Total salidas" as a ninth.
        if (cabecera.salidasTotales.equals("-1")) { //no mostrar totalSalida
            records.add(new String[]{"Evento", "Lugar", "Fecha", "Tipo", "Aviso entradas", "Aviso salidas", "Asistentes", "Total entradas"});
            records.add(new String[]{cabecera.nombre, cabecera.lugar, cabecera.fecha, cabecera.tipo, cabecera.avisoEntradas, 
                                     cabecera.avisoSalidas, cabecera.numeroAsistentes, cabecera.entradasTotales});
        }
        else {
            records.add(new String[]{"Evento", "Lugar", "Fecha", "Tipo", "Aviso entradas", "Aviso salidas", "Asistentes", "Total entradas", "Total salidas"});
            records.add(new String[]{cabecera.nombre, cabecera.lugar, cabecera.fecha, cabecera.tipo, cabecera.avisoEntradas, 
                                     cabecera.avisoSalidas, cabecera.numeroAsistentes, cabecera.entradasTotales, cabecera.salidasTotales});
        }

        // A row holding a single space separates the summary block from the record table.
        records.add(new String[]{" "});

        String field;
        boolean addField;
        List<String> dataRecord;

        dataRecord = new ArrayList<String>();

        // The QR value is always the first column, whatever fields are exported.
        dataRecord.add("qr");

        // Walks the ten slots in order and adds a title for each slot that does not hold "-1". For
        // example, exporting only slots 0 and 2 adds two titles.
        for (int i=0;i<10;i++) {

            addField = true;
            field = "";

            switch (i) {
                case 0:
                    field = exportedField0;
                    addField = !field.equals("-1");
                    break;
                case 1:
                    field = exportedField1;
                    addField = !field.equals("-1");
                    break;
                case 2:
                    field = exportedField2;
                    addField = !field.equals("-1");
                    break;
                case 3:
                    field = exportedField3;
                    addField = !field.equals("-1");
                    break;
                case 4:
                    field = exportedField4;
                    addField = !field.equals("-1");
                    break;
                case 5:
                    field = exportedField5;
                    addField = !field.equals("-1");
                    break;
                case 6:
                    field = exportedField6;
                    addField = !field.equals("-1");
                    break;
                case 7:
                    field = exportedField7;
                    addField = !field.equals("-1");
                    break;
                case 8:
                    field = exportedField8;
                    addField = !field.equals("-1");
                    break;
                case 9:
                    field = exportedField9;
                    addField = !field.equals("-1");
                    break;
            }

            if (addField) {
                dataRecord.add(field);
            }

        }

        // These four trailing titles are always present and match positions 11 to 14 of each
        // record row.
        dataRecord.add("Evento");

        dataRecord.add("Tipo");

        dataRecord.add("Fecha");

        dataRecord.add("Hora");

        records.add(dataRecord.toArray(new String[dataRecord.size()]));

        for (RecordExport record : exportedRecords) {

            // Fixed layout of 15 values: position 0 is the QR, positions 1 to 10 follow custom
            // slots 0 to 9 in order, and positions 11 to 14 are event, action, date and time.
            String[] data = new String[]{record.getQr(), record.getName(), record.getAge(), record.getEnterprise(),
                    record.getAddress(), record.getPhone(), record.getMail(),
                    record.getField7(), record.getField8(), record.getField9(), record.getField10(),
                    record.getEventName(), record.getAction(), record.getDate(), record.getTime()};

            dataRecord = new ArrayList<String>();

            for (int i = 0; i < 15; i++) {

                field = data[i];

                addField = true;

                // Only positions 1 to 10 can be dropped, each by its slot shifted by one. With
                // slots 0 and 2 exported, a row keeps positions 0, 1, 3 and 11 to 14.
                switch (i) {
                    case 1:
                        addField = !exportedField0.equals("-1");
                        break;
                    case 2:
                        addField = !exportedField1.equals("-1");
                        break;
                    case 3:
                        addField = !exportedField2.equals("-1");
                        break;
                    case 4:
                        addField = !exportedField3.equals("-1");
                        break;
                    case 5:
                        addField = !exportedField4.equals("-1");
                        break;
                    case 6:
                        addField = !exportedField5.equals("-1");
                        break;
                    case 7:
                        addField = !exportedField6.equals("-1");
                        break;
                    case 8:
                        addField = !exportedField7.equals("-1");
                        break;
                    case 9:
                        addField = !exportedField8.equals("-1");
                        break;
                    case 10:
                        addField = !exportedField9.equals("-1");
                        break;
                }

                if (addField) {
                    dataRecord.add(field);
                }
            }

            records.add(dataRecord.toArray(new String[dataRecord.size()]));
        }

        return records;
    }

    /**
     * Static helpers that re-read a string's bytes under the other of two charsets; they return
     * null only if a charset name is rejected.
     */
    public static class StringFormatter {

        public static String convertUTF8ToString(String s) {
            String out = null;
            try {
                // Encodes as ISO-8859-1 and decodes as UTF-8, so a string such as "Ã©" whose
                // characters are the two bytes of UTF-8 "é" turns back into "é".
                out = new String(s.getBytes("ISO-8859-1"), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                return null;
            }
            return out;
        }

        public static String convertStringToUTF8(String s) {
            String out = null;
            try {
                // The reverse of convertUTF8ToString: "é" is encoded as two UTF-8 bytes, which are
                // then read as the two characters "Ã©".
                out = new String(s.getBytes("UTF-8"), "ISO-8859-1");
            }
            catch (UnsupportedEncodingException e) {
                return null;
            }
            return out;
        }

    }

    /**
     * Deletes the entries directly inside the temp folder from getTempPath. An empty or unreadable
     * folder makes listFiles return null or an empty array, and nothing happens.
     */
    public void cleanTempFolder() {
        File tempFolder = new File(getTempPath());
        File[] files = tempFolder.listFiles();
        if (files != null) {
            if (files.length > 0) {
                // Deleting
                for (File f : files) {
                    // The boolean from delete is ignored, so an entry that cannot be removed stays
                    // and the loop carries on.
                    f.delete();
                }
            }
        }
    }

}
