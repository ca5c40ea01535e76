/*
 * Shows a summary of a prepared event and, when the user accepts, stores it through
 * QRGun.psManager and loads the attendee list of the selected group into the local database. The
 * caller supplies the event through setEvent and the group through idGrupoSel and nombreGrupoSel
 * before the dialog is shown; onStart then fills the views from them. After a successful insert,
 * getAsistentes calls ServiceProxy on a worker thread and posts the outcome to a Handler on the
 * main thread. A non-empty list goes to BackgroundAddAsistentes, which writes the field
 * dictionary, one person row and one qr-event link per attendee, then closes the dialog and
 * finishes the hosting activity. An empty list or a failed call deletes the event just inserted
 * and shows a message instead.
 */
package com.alrovia.qrgun.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alrovia.QRGun;
import com.alrovia.QRGunUtils;
import com.alrovia.qrgun.R;
import com.alrovia.qrgun.messages.AsistentesResponse;
import com.alrovia.qrgun.models.Asistente;
import com.alrovia.qrgun.models.Campo;
import com.alrovia.qrgun.models.DBEvent;
import com.alrovia.qrgun.models.DBOperationResult;
import com.alrovia.qrgun.models.Field;
import com.alrovia.qrgun.models.Value;
import com.alrovia.qrgun.webservices.ServiceProxy;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * State lives in fields shared by the button listener, the Handler and the AsyncTask. The event
 * and the group come from the caller, activityParent is captured when Aceptar succeeds, and
 * mContext is set in onCreateDialog for alerts shown later.
 */
public class DialogCreateEvent extends DialogFragment {

    /**
     * Must be set before onStart runs, since configContent reads eventName, eventDate, eventPlace
     * and actions directly, and the button handlers use eventName.
     */
    private DBEvent event;

    /**
     * Views whose names end in Entry only get their color or visibility changed; the others
     * receive text in configContent. All of them are looked up again in loadLayoutElements on
     * every onStart.
     */
    private TextView textViewInfoCreateEvent;
    private TextView textViewEventNameEntry;
    private TextView textViewEventPlaceEntry;
    private TextView textViewEventDateEntry;
    private TextView textViewActionsEntry;
    private TextView textViewConsecutiveEntryWarningEntry;
    private TextView textViewExitWithNoEntryWarningEntry;
    private TextView textViewEventName;
    private TextView textViewEventPlace;
    private TextView textViewEventDate;
    private TextView textViewActions;
    private TextView textViewConsecutiveEntryWarning;
    private TextView textViewExitWithNoEntryWarning;
    private TextView txtGrupoAsistentes;

    /**
     * Shown while the web request runs; it is non-cancelable, and handleMessage dismisses it for
     * every outcome.
     */
    ProgressDialog pDialog;

    /**
     * Group id sent to ServiceProxy.getAsistentes; public so the caller can set it before the
     * dialog is shown, and kept across recreation by onSaveInstanceState.
     */
    public String idGrupoSel;
    /**
     * Displayed in txtGrupoAsistentes by configContent.
     */
    public String nombreGrupoSel;
    /**
     * Assigned in getAsistentes on the thread that runs the button click, so handleMessage runs on
     * that thread's looper and may touch dialogs.
     */
    private Handler handler;

    /**
     * Captured at click time so the progress dialogs and the final finish() have an activity to
     * work with once the asynchronous steps run.
     */
    FragmentActivity activityParent;
    DialogInterface dialogMaster;

    /**
     * Message codes passed from the worker thread to the handler; their values only need to differ
     * from each other.
     */
    private int OK = 200;
    private int KO = 100;

    /**
     * Set in onCreateDialog; mostrarMsg builds its alert on this context.
     */
    private Context mContext;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system gets back what onSaveInstanceState kept
        if (savedInstanceState != null) {
            // The DBEvent travels through the Bundle as a Serializable, so it must stay
            // serializable for a recreated dialog to get it back.
            event = (DBEvent) savedInstanceState.getSerializable("event");
            idGrupoSel = savedInstanceState.getString("idGrupoSel");
            nombreGrupoSel = savedInstanceState.getString("nombreGrupoSel");
        }

        mContext = getActivity();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout is inflated without a parent; its views are fetched later from getDialog() in
        // onStart, once the dialog exists.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_create_event, null));
        builder.setTitle(getString(R.string.addEvent));
        // Add action buttons
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The insert runs before any attendee is fetched, so on success an event row
                // already exists and the later failure paths must delete it again.
                DBOperationResult dboperationResult = QRGun.psManager.insertEvent(event);
                if (dboperationResult.success) {
                    // The dialog and activity are stored because the handler and the AsyncTask use
                    // them after this click callback has returned.
                    dialogMaster = dialog;
                    activityParent = getActivity();
                    // The DialogInterface is passed down so BackgroundAddAsistentes can dismiss it
                    // after the attendees are saved.
                    getAsistentes(idGrupoSel, dialog);
                } else {
                    // 19: SQLite constraint violation, the event already exists
                    if (dboperationResult.code == 19) {
                        // Both failure branches dismiss the dialog before showing the alert; the
                        // first names the duplicated event in its message.
                        dialog.dismiss();
                        QRGunUtils.showSimpleAlert(getActivity(), "Atenci\u00c3\u00b3n", "No se pudo a\u00c3\u00b1adir el evento. El evento \"" + event.eventName + "\" ya existe.");
                    } else {
                        dialog.dismiss();
                        QRGunUtils.showSimpleAlert(getActivity(), "Error", "No se pudo a\u00c3\u00b1adir el evento.");
                    }

                }
            }
        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * The order matters: configContent and setAppearance use the view fields that
     * loadLayoutElements sets, and getDialog() only returns the dialog once onCreateDialog has
     * run.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadLayoutElements();
        configContent();
        setAppearance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("event", event);
        outState.putString("idGrupoSel", idGrupoSel);
        outState.putString("nombreGrupoSel", nombreGrupoSel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must be called before the dialog is shown; nothing else assigns event on a new instance.
     */
    public void setEvent(DBEvent event) {
        this.event = event;
    }

    /**
     * Every id must exist in dialog_create_event; findViewById returns null for a missing id, and
     * the later setText or setTextColor calls would then throw.
     */
    private void loadLayoutElements() {
        textViewInfoCreateEvent = (TextView) getDialog().findViewById(R.id.textViewInfoCreateEvent);
        textViewEventNameEntry = (TextView) getDialog().findViewById(R.id.textViewEventNameEntry);
        textViewEventPlaceEntry = (TextView) getDialog().findViewById(R.id.textViewEventPlaceEntry);
        textViewEventDateEntry = (TextView) getDialog().findViewById(R.id.textViewEventDateEntry);
        textViewActionsEntry = (TextView) getDialog().findViewById(R.id.textViewActionsEntry);
        textViewConsecutiveEntryWarningEntry = (TextView) getDialog().findViewById(R.id.textViewConsecutiveEntryWarningEntry);
        textViewExitWithNoEntryWarningEntry = (TextView) getDialog().findViewById(R.id.textViewExitWithNoEntryWarningEntry);

        textViewEventName = (TextView) getDialog().findViewById(R.id.textViewEventName);
        textViewEventPlace = (TextView) getDialog().findViewById(R.id.textViewEventPlace);
        textViewEventDate = (TextView) getDialog().findViewById(R.id.textViewEventDate);
        textViewActions = (TextView) getDialog().findViewById(R.id.textViewActions);
        textViewConsecutiveEntryWarning = (TextView) getDialog().findViewById(R.id.textViewConsecutiveEntryWarning);
        textViewExitWithNoEntryWarning = (TextView) getDialog().findViewById(R.id.textViewExitWithNoEntryWarning);
        txtGrupoAsistentes = (TextView) getDialog().findViewById(R.id.txtGrupoAsistentes);
    }

    /**
     * The event's eventDate, eventPlace and actions must be non-null, since they are searched or
     * compared without a check.
     */
    private void configContent() {
        textViewEventName.setText(event.eventName);

        String eventDateModify = null;
        // Date and place may carry a suffix after their last '&'; only the text before it ends up
        // displayed. Example: "abc&def" has lastIndexOf 3, and substring(0, 3) gives "abc". An '&'
        // at index 0 is not greater than 0, so that string is shown whole.
        if (event.eventDate.lastIndexOf("&") > 0) {
            eventDateModify = event.eventDate.substring(event.eventDate.lastIndexOf("&") + 1);
            eventDateModify = event.eventDate.substring(0, event.eventDate.lastIndexOf("&"));
        }else{
            eventDateModify = event.eventDate;
        }
        // Same rule as the date: text before the last '&' when it sits past index 0, otherwise the
        // whole place.
        String eventPlaceModify = (event.eventPlace.lastIndexOf("&")>0)?
                event.eventPlace.substring(0, event.eventPlace.lastIndexOf("&")):event.eventPlace;

        textViewEventPlace.setText(eventPlaceModify);
        textViewEventDate.setText(eventDateModify);
        // "I" hides both views of the exit-without-entry warning; any other value shows the
        // entries-and-exits label and leaves those views visible.
        if (event.actions.equals("I")) {
            textViewActions.setText(getString(R.string.soloEntradas));
            textViewExitWithNoEntryWarningEntry.setVisibility(View.GONE);
            textViewExitWithNoEntryWarning.setVisibility(View.GONE);
        } else {
            textViewActions.setText(getString(R.string.entradasSalidas));
        }
        if (event.consecutiveEntryWarning) {
            textViewConsecutiveEntryWarning.setText("Activado");
        } else {
            textViewConsecutiveEntryWarning.setText("Desactivado");
        }
        if (event.exitWithNoEntryWarning) {
            textViewExitWithNoEntryWarning.setText("Activado");
        } else {
            textViewExitWithNoEntryWarning.setText("Desactivado");
        }
        txtGrupoAsistentes.setText(nombreGrupoSel);
    }

    /**
     * Below Honeycomb every label and value is forced to white text; on later versions the colors
     * from the layout stay.
     */
    private void setAppearance() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            textViewInfoCreateEvent.setTextColor(Color.WHITE);
            textViewEventNameEntry.setTextColor(Color.WHITE);
            textViewEventPlaceEntry.setTextColor(Color.WHITE);
            textViewEventDateEntry.setTextColor(Color.WHITE);
            textViewActionsEntry.setTextColor(Color.WHITE);
            textViewConsecutiveEntryWarningEntry.setTextColor(Color.WHITE);
            textViewExitWithNoEntryWarningEntry.setTextColor(Color.WHITE);
            textViewEventName.setTextColor(Color.WHITE);
            textViewEventPlace.setTextColor(Color.WHITE);
            textViewEventDate.setTextColor(Color.WHITE);
            textViewActions.setTextColor(Color.WHITE);
            textViewConsecutiveEntryWarning.setTextColor(Color.WHITE);
            textViewExitWithNoEntryWarning.setTextColor(Color.WHITE);
        }
    }


    /**
     * Shows a progress dialog, fetches the attendees of idGroup on a new thread and lets the
     * handler decide between saving them, reporting no attendees, or undoing the event.
     */
    private void getAsistentes(final String idGroup, final DialogInterface dialog) {

        // The span makes the whole message 1.2 times larger and dark gray.
        SpannableString spannableString = new SpannableString("Obteniendo listado de asistentes...");
        spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, spannableString.length(), 0);
        spannableString.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, spannableString.length(), 0);
        pDialog = new ProgressDialog(activityParent);
        pDialog.setMessage(spannableString);
        pDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot leave while the request runs; only handleMessage
        // closes it.
        pDialog.setCancelable(false);
        pDialog.show();

        // The web call runs off the main thread. A null response or an exception is answered as
        // KO, so the handler always dismisses the progress dialog below.
        Thread thread = new Thread() {
            public void run() {

                try {
                    // The request runs on the worker thread because Android does not allow network
                    // calls on the main thread.
                    AsistentesResponse res = ServiceProxy.getAsistentes(idGroup);
                    if (res != null) {
                        // Only status "OK" forwards the response; any other status is logged and
                        // treated like a failure. An exception, such as one from a null status, is
                        // caught and also ends as KO.
                        if (res.getStatus().equals("OK")) {
                            Message msg = new Message();
                            msg.what = OK;
                            msg.obj = res;
                            handler.sendMessage(msg);
                        }else{
                            handler.sendEmptyMessage(KO);
                            Log.i("Message_type",res.getStatus());
                        }
                    } else {
                        handler.sendEmptyMessage(KO);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(KO);
                }

            }
        };

        // The handler is assigned before thread.start() below, so the worker never reads a null
        // handler. The no-argument Handler binds to the looper of the calling thread, here the one
        // running the click listener.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pDialog.dismiss();
                if (msg.what == OK) {
                    AsistentesResponse lista = (AsistentesResponse) msg.obj;
                    // An OK response with an empty registrations list takes the same undo path as
                    // a failure, through showNoAsistente.
                    if (lista.getRegistrations().size() > 0) {
                        BackgroundAddAsistentes addAsistentesTask = new BackgroundAddAsistentes();
                        addAsistentesTask.response = lista;
                        addAsistentesTask.dialog = dialog;
                        // execute() passes no parameters; the task reads response and dialog from
                        // the fields set just above, so they must be assigned before this call.
                        addAsistentesTask.execute();
                    } else {
                        //ERROR
                        showNoAsistente();
                    }

                }
                // A failed request deletes the event inserted by the Aceptar button, leaving no
                // event without attendees.
                if (msg.what == KO) {
                    // The event inserted for these attendees is undone, so it can be added again.
                    QRGun.psManager.deleteEvent(event.eventName);
                    mostrarMsg("No se pudo obtener el listado de asistentes del grupo");
                }
            }

        };
        thread.start();
    }

    /**
     * Deletes the event just inserted and shows the message after passing it through
     * StringFormatter.convertUTF8ToString; any exception is only printed.
     */
    public void showNoAsistente(){
        try {
            QRGun.psManager.deleteEvent(event.eventName);
            mostrarMsg(StringFormatter.convertUTF8ToString("No hay asistentes cargados para ese grupo, por favor, a\u00c3\u00b1\u00c3\u00a1dalos desde el panel de administraci\u00c3\u00b3n web"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the same steps as BackgroundAddAsistentes.doInBackground, but all on the calling
     * thread and with its own progress dialog, then closes the creating dialog and finishes the
     * activity.
     */
    private void addAsistentes(AsistentesResponse response, final DialogInterface dialog) {
        final ProgressDialog pDialogIn = new ProgressDialog(activityParent);
        pDialogIn.setMessage("Procesando asistentes 2da Parte...");
        pDialogIn.setIndeterminate(false);
        pDialogIn.setCancelable(false);
        pDialogIn.show();

        List<Asistente> lista = response.getRegistrations();
        Asistente asistente;
        Campo field;

        String eventName = event.eventName;
        /**********************************************************Borrar los fields del evento pasado***************************************/
        QRGun.db.open();
        QRGun.db.deleteFieldForEvent(eventName);
        QRGun.db.close();
        /********************************insertar Fields para cada evento y crear la lista de grupo de campos********************************************/
        if (lista.size() > 0) {
            asistente = lista.get(0);
            //Diccionario de campos
            this.insertaFieldsForEvent(asistente);
        }
        /***************************************************************
         * Relacionando cada asistente al evento
         ************************************************************************/
        for (int i = 0; i < lista.size(); i++) {
            asistente = lista.get(i);
            String qr_code = asistente.getQr_code();// Datos a capturar
            List<Campo> fields = asistente.getFields();
            ContentValues valQr = new ContentValues();
            valQr.put("qr", qr_code);

            // Sorting by Field.getOrder ascending makes position j match the column chosen in the
            // switch. Example: orders 3, 1, 2 become 1, 2, 3, so the field with order 1 goes to
            // "name".
            Collections.sort(fields, new Comparator<Campo>() {
                @Override
                public int compare(Campo lhs, Campo rhs) {

                    Field field1 = lhs.getField();
                    Field field2 = rhs.getField();
                    return Integer.valueOf(field1.getOrder()).compareTo(Integer.valueOf(field2.getOrder()));
                }
            });

            for (int j = 0; j < fields.size(); j++) {
                field = fields.get(j);
                Value valor = field.getValue();
                // Positions 0 to 9 map to ten person columns; a field at position 10 or later is
                // dropped, and an attendee with fewer fields leaves the remaining columns out of
                // valQr.
                switch (j) {
                    case 0:
                        valQr.put("name", valor.getValue());
                        break;
                    case 1:
                        valQr.put("age", valor.getValue());
                        break;
                    case 2:
                        valQr.put("enterprise", valor.getValue());
                        break;
                    case 3:
                        valQr.put("address", valor.getValue());
                        break;
                    case 4:
                        valQr.put("phone", valor.getValue());
                        break;
                    case 5:
                        valQr.put("mail", valor.getValue());
                        break;
                    case 6:
                        valQr.put("field7", valor.getValue());
                        break;
                    case 7:
                        valQr.put("field8", valor.getValue());
                        break;
                    case 8:
                        valQr.put("field9", valor.getValue());
                        break;
                    case 9:
                        valQr.put("field10", valor.getValue());
                        break;
                } /******* Fin switch **************/
            }/*******FIN ciclo interno campos************************/
            // The person row is written first, then the row linking its qr to this event.
            QRGun.db.open();
            QRGun.db.insertPerson(valQr);
            QRGun.db.close();
            ContentValues valQrEvent = new ContentValues();
            valQrEvent.put("qr", qr_code);
            valQrEvent.put("eventName", eventName);
            QRGun.db.open();
            QRGun.db.insertQrEvento(valQrEvent);
            QRGun.db.close();

        }/****************************Fin ciclo asistentes***********************************/
        // Closes the progress, the creating dialog and the activity, which slides down with the
        // given transition.
        pDialogIn.dismiss();
        dialog.dismiss();
        activityParent.finish();
        activityParent.overridePendingTransition(R.anim.quiet, R.anim.slide_down_back);
    }

    /**
     * Sorts the attendee's fields by order, in place so the attendee's own list is reordered, and
     * inserts one dictionary row per field with its name, type "String", display and export flags,
     * priority and event name. BackgroundAddAsistentes calls it from its background thread.
     */
    public void insertaFieldsForEvent(Asistente asistente) {
        List<Campo> fields = asistente.getFields();
        Campo field;
        Value valor;

        ContentValues valores = new ContentValues();
        int state = 0;
        String eventName = event.eventName;
        Collections.sort(fields, new Comparator<Campo>() {
            @Override
            public int compare(Campo lhs, Campo rhs) {

                Field field1 = lhs.getField();
                Field field2 = rhs.getField();
                return Integer.valueOf(field1.getOrder()).compareTo(Integer.valueOf(field2.getOrder()));
            }
        });
        for (int i = 0; i < fields.size(); i++) {
            field = fields.get(i);
            Field auxField = field.getField();

            ContentValues valDicFields = new ContentValues();
            valDicFields.put("description", auxField.getName());
            valDicFields.put("type", "String");
            // state is set in both branches, so each flag is stored as 1 when true and 0
            // otherwise, independent of the previous field.
            if (Boolean.valueOf(auxField.getVisibility())) {
                state = 1;
            } else {
                state = 0;
            }
            valDicFields.put("display", state);
            if (Boolean.valueOf(auxField.getExport())) {
                state = 1;
            } else {
                state = 0;
            }
            valDicFields.put("export", state);
            // Priority stores the same order value that the sort used, keeping the dictionary in
            // the sequence of the person columns.
            valDicFields.put("priority", auxField.getOrder());
            valDicFields.put("eventName", eventName);
            QRGun.db.open();
            QRGun.db.insertField(valDicFields);
            QRGun.db.close();
            valor = field.getValue();
            switch (i) {
                case 0:
                    valores.put("name", valor.getValue());
                    break;
                case 1:
                    valores.put("age", valor.getValue());
                    break;
                case 2:
                    valores.put("enterprise", valor.getValue());
                    break;
                case 3:
                    valores.put("address", valor.getValue());
                    break;
                case 4:
                    valores.put("phone", valor.getValue());
                    break;
                case 5:
                    valores.put("mail", valor.getValue());
                    break;
                case 6:
                    valores.put("field7", valor.getValue());
                    break;
                case 7:
                    valores.put("field8", valor.getValue());
                    break;
                case 8:
                    valores.put("field9", valor.getValue());
                    break;
                case 9:
                    valores.put("field10", valor.getValue());
                    break;
            } /******* Fin switch **************/
        }/*******Fin ciclo campos************************/
    }

    /**
     * Reads the key saved under the "event" preference, empty when absent, looks that event up
     * through psManager and returns its name.
     */
    public String getEventoActivo() {
        return QRGun.psManager.getEvent(QRGun.preferences.getString("event", "")).eventName;

    }

    /**
     * Builds a non-cancelable alert on mContext whose single OK button has an empty listener; the
     * click itself closes the alert.
     */
    public void mostrarMsg(String msg) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

        dialogBuilder.setTitle("QR Acceso");
        dialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // se cierra panel
                            }
                        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Inner class, so it reads event, activityParent and insertaFieldsForEvent from the enclosing
     * fragment. response and dialog must be set before execute(); pDialogIn is created in
     * onPreExecute.
     */
    public class BackgroundAddAsistentes extends AsyncTask<String, String, String> {
        public ProgressDialog pDialogIn;
        public DialogInterface dialog;
        public AsistentesResponse response;

        /**
         * Runs on the main thread before doInBackground and shows a non-cancelable progress dialog
         * with the same styling as the request message.
         */
        @Override
        public void onPreExecute() {

            super.onPreExecute();
            SpannableString spannableString = new SpannableString("Guardando asistentes. Este proceso puede tardar varios minutos, por favor espere");
            spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, spannableString.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, spannableString.length(), 0);
            pDialogIn = new ProgressDialog(activityParent);
            pDialogIn.setMessage(spannableString);
            pDialogIn.setIndeterminate(false);
            pDialogIn.setCancelable(false);
            pDialogIn.show();
        }

        /**
         * All database writes run here, off the main thread; the parameters are ignored and the
         * result is always null.
         */
        @Override
        protected String doInBackground(String... strings) {
            List<Asistente> lista = response.getRegistrations();
            Asistente asistente;
            Campo field;

            String eventName = event.eventName;
            // Old dictionary rows for this event name are removed before the new ones are
            // inserted.
            QRGun.db.open();
            QRGun.db.deleteFieldForEvent(eventName);
            QRGun.db.close();
            /*******insertar Fields para cada evento y crear la lista de grupo de campos********************************************/
            if (lista.size() > 0) {
                asistente = lista.get(0);

                // Fills the field dictionary from the first attendee and reorders that attendee's
                // fields, which the sort below then leaves in place.
                insertaFieldsForEvent(asistente);
            }
            /********Relacionando cada asistente al evento********************************************************************************************/
            for (int i = 0; i < lista.size(); i++) {
                asistente = lista.get(i);
                String qr_code = asistente.getQr_code();// Datos a capturar
                List<Campo> fields = asistente.getFields();
                ContentValues valQr = new ContentValues();
                valQr.put("qr", qr_code);

                // Same ordering as in insertaFieldsForEvent, so position j here matches the
                // dictionary priority of the field.
                Collections.sort(fields, new Comparator<Campo>() {
                    @Override
                    public int compare(Campo lhs, Campo rhs) {

                        Field field1 = lhs.getField();
                        Field field2 = rhs.getField();
                        return Integer.valueOf(field1.getOrder()).compareTo(Integer.valueOf(field2.getOrder()));
                    }
                });

                for (int j = 0; j < fields.size(); j++) {
                    field = fields.get(j);
                    Value valor = field.getValue();
                    // Positions 0 to 9 become person columns; later fields are skipped.
                    switch (j) {
                        case 0:
                            valQr.put("name", valor.getValue());
                            break;
                        case 1:
                            valQr.put("age", valor.getValue());
                            break;
                        case 2:
                            valQr.put("enterprise", valor.getValue());
                            break;
                        case 3:
                            valQr.put("address", valor.getValue());
                            break;
                        case 4:
                            valQr.put("phone", valor.getValue());
                            break;
                        case 5:
                            valQr.put("mail", valor.getValue());
                            break;
                        case 6:
                            valQr.put("field7", valor.getValue());
                            break;
                        case 7:
                            valQr.put("field8", valor.getValue());
                            break;
                        case 8:
                            valQr.put("field9", valor.getValue());
                            break;
                        case 9:
                            valQr.put("field10", valor.getValue());
                            break;
                    } /******* Fin switch **************/
                }/*******FIN ciclo interno campos************************/
                // Each attendee gets a person row and a qr-to-event row, each write opening and
                // closing the database.
                QRGun.db.open();
                QRGun.db.insertPerson(valQr);
                QRGun.db.close();
                ContentValues valQrEvent = new ContentValues();
                valQrEvent.put("qr", qr_code);
                valQrEvent.put("eventName", eventName);
                QRGun.db.open();
                QRGun.db.insertQrEvento(valQrEvent);
                QRGun.db.close();

            }/****************************Fin ciclo asistentes***********************************/
            return null;

        }

        /**
         * Runs on the main thread after every attendee is written: dismisses the progress, the
         * creating dialog and the activity.
         */
        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            pDialogIn.dismiss();
            dialog.dismiss();
            activityParent.finish();
            activityParent.overridePendingTransition(R.anim.quiet, R.anim.slide_down_back);
        }
    }

    /**
     * Two helpers that reinterpret a string's characters by encoding with one charset and decoding
     * with the other.
     */
    public static class StringFormatter{
        /**
         * Takes the ISO-8859-1 bytes of the string and decodes them as UTF-8.
         */
        public static String convertUTF8ToString(String toConvert){
            try {
                // Characters that ISO-8859-1 cannot encode become '?' before decoding. ISO-8859-1
                // and UTF-8 are charsets every Java platform supports, so the catch branch is not
                // reached with these names.
                return new String(toConvert.getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        /**
         * Takes the UTF-8 bytes of the string and decodes them as ISO-8859-1.
         */
        public static String convertStringToUTF8(String toConvert){
            try {
                // Each non-ASCII character becomes several characters, one per UTF-8 byte.
                // Example: "ü" encodes to bytes 0xC3 0xBC, which decode as ISO-8859-1 to the two
                // characters "Ã¼"; convertUTF8ToString turns "Ã¼" back into "ü".
                return new String(toConvert.getBytes("UTF-8"), "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

    }

}
