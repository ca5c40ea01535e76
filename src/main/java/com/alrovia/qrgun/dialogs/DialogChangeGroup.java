/*
 * Lets the user move the current event to another attendee group and reloads that group's
 * attendees into local storage. On start, a worker thread logs in with the user and password kept
 * in the "settings" preferences. A main-thread Handler then fills the spinner with the returned
 * groups and preselects idGrupoSel. When Aceptar is pressed with a different group selected, a
 * second thread fetches that group's attendees, and a new Handler rewrites the data. It deletes
 * the event's fields, attendees and event rows, stores a new event record tagged with the group,
 * inserts the fields, attendees and QR links, and reports to the target fragment. The caller must
 * set event and eventName before showing the dialog.
 */
package com.alrovia.qrgun.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.alrovia.QRGun;
import com.alrovia.qrgun.R;
import com.alrovia.qrgun.messages.AsistentesResponse;
import com.alrovia.qrgun.messages.LoginRequest;
import com.alrovia.qrgun.messages.LoginResponse;
import com.alrovia.qrgun.models.Asistente;
import com.alrovia.qrgun.models.Campo;
import com.alrovia.qrgun.models.DBEvent;
import com.alrovia.qrgun.models.Field;
import com.alrovia.qrgun.models.UserGroup;
import com.alrovia.qrgun.models.Value;
import com.alrovia.qrgun.webservices.ServiceProxy;

import java.util.List;
import java.util.Vector;

public class DialogChangeGroup extends DialogFragment {

    /**
     * Groups from the login reply; their positions match lstGruposName and the spinner, except
     * when only the placeholder name is shown.
     */
    List<UserGroup> lstGrupos;
    Activity actParent;
    List<String> lstGruposName;
    Spinner spinnerGrupos;
    public String eventName;
    /**
     * Id of the group the event already uses. The caller supplies it and it drives the
     * preselection; idGrupoSelNew holds the spinner's current choice.
     */
    public String idGrupoSel;
    public String idGrupoSelNew;
    /**
     * Spinner position of the chosen group. It is set from the login list and then from the
     * spinner, and addAsistentes reads the group name at it.
     */
    int idxGrupoSel;
    public DBEvent event;
    private Handler handler;
    /**
     * Message codes that tell success from failure in the Handler messages of both requests.
     */
    private int OK = 200;
    private int KO = 100;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system gets back what onSaveInstanceState kept
        if (savedInstanceState != null) {
            event = (DBEvent) savedInstanceState.getSerializable("event");
            idGrupoSel = savedInstanceState.getString("idGrupoSel");
            eventName = savedInstanceState.getString("eventName");
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater flater = getActivity().getLayoutInflater();
        // No root is passed because the AlertDialog supplies the parent for the inflated view.
        View view = flater.inflate(R.layout.dialog_change_group, null);

        builder.setView(view);
        builder.setTitle(getString(R.string.cambiarGrupo));
        // Add action buttons
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Only a different group starts the download. Picking the current group leaves
                // nothing to do, and the AlertDialog button closes the dialog by itself.
                if (!idGrupoSel.equals(idGrupoSelNew)) {

                    getAsistentes(idGrupoSelNew, dialog);

                    // The activity is kept now because addAsistentes runs later from the handler,
                    // after the dismissed dialog may have been detached, and it needs the
                    // activity's intent.
                    actParent = getActivity();
                }
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up here and not in onCreateDialog, because getDialog() returns the
        // built dialog only after that method has returned.
        loadLayoutElements();
        configContent();
        setAppearance();

        // Runs on every onStart, so the group list is fetched again each time the dialog is
        // started.
        hacerLoginForGrupos();


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable needs DBEvent to be Serializable; the saved values are read back in
        // onCreateDialog.
        outState.putSerializable("event", event);
        outState.putString("idGrupoSel", idGrupoSel);
        outState.putString("eventName", eventName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setEvent(DBEvent ev) {
        event = ev;
    }

    private void configContent() {

    }

    private void loadLayoutElements() {
        // Needs the dialog's content to exist, which is why it is called from onStart.
        spinnerGrupos = (Spinner) getDialog().findViewById(R.id.spinnerGrupos);
        spinnerGrupos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner may only hold the "no groups" placeholder
                if (position >= lstGrupos.size()) {
                    return;
                }
                UserGroup grupo = lstGrupos.get(position);
                // Selecting a group only records it; nothing is written until Aceptar is pressed.
                idGrupoSelNew = grupo.getId();
                idxGrupoSel = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setAppearance() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

        }
    }

    //******************************************************************************************************************
// AUTENTICACION PASO 1 -> GRUPOS
//******************************************************************************************************************

    private void hacerLoginForGrupos() {

        // A non-cancelable progress dialog blocks input until the login reply arrives. Both the
        // worker paths and the handler dismiss it.
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage("Espere por favor...");
        pd.setCancelable(false);
        pd.show();

        Thread thread = new Thread() {
            public void run() {
                try {

                    LoginRequest loginRequest = new LoginRequest();
                    SharedPreferences sharedPreferences1 = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    // Missing credentials become empty strings and are still sent to the login
                    // service.
                    String usuario = sharedPreferences1.getString("usuario", "");
                    String password = sharedPreferences1.getString("password", "");
                    loginRequest.setUsername(usuario);
                    loginRequest.setPassword(password);
                    // Blocking network call, which is why it runs off the main thread.
                    LoginResponse loginResponse = ServiceProxy.login(loginRequest);

                    if (loginResponse != null) {
                        // A response with a null status throws and is only logged; a null response
                        // is answered as KO.
                        if (loginResponse.getStatus().equals("OK")) {
                            pd.dismiss();
                            Message m = new Message();
                            m.what = OK;
                            m.obj = loginResponse;
                            handler.sendMessage(m);// con esto lanzamos al handle de la thread principal
                        } else {
                            pd.dismiss();
                            handler.sendEmptyMessage(KO);
                            Log.i("Message_type", loginResponse.getStatus());
                        }
                    } else {
                        // The progress dialog for this path is dismissed by the handler when it
                        // gets the KO message.
                        handler.sendEmptyMessage(KO);
                    }
                } catch (Exception e) {
                    // On an exception no message is sent, so the spinner stays unfilled.
                    pd.dismiss();
                    e.printStackTrace();
                }
            }
        };

        // The Handler is created on the main thread, where onStart runs, so its messages are
        // handled there. It is assigned before thread.start(), so the worker always finds it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pd.dismiss();
                if (msg.what == OK) {
                    LoginResponse loginResponse = (LoginResponse) msg.obj;
                    lstGrupos = loginResponse.getUser_groups();
                    lstGruposName = new Vector<String>();

                    if (lstGrupos.size() > 0) {
                        UserGroup grupoFirst = lstGrupos.get(0);

                        for (int i = 0; i < lstGrupos.size(); i++) {
                            UserGroup grupo = lstGrupos.get(i);
                            // Marks the group already in use for preselection. If no id matches,
                            // idxGrupoSel keeps its previous value (0 on a new fragment). Example:
                            // groups A, B, C with idGrupoSel equal to B's id give names [A, B, C]
                            // and idxGrupoSel 1.
                            if (grupo.getId().equals(idGrupoSel)) {
                                idxGrupoSel = i;
                            }

                            String name = grupo.getName();

                            lstGruposName.add(name);

                        }// end for


                        setComboGrupos();
                    } else {
                        // lstGrupos is empty here, so the selection listener ignores this
                        // placeholder position.
                        lstGruposName.add("Ning\u00c3\u00ban grupo de asistentes asignado");
                        setComboGrupos();
                    }// end if
                }// end if

                if (msg.what == KO) {
                    pd.dismiss();
                }
            }// end handle message
        };// end handler
        thread.start();// con esto arrancamos la thread
    }// end hacerLoginForGrupos

    /**
     * Returns the last index whose id equals idGrupoSel, or -1 when none matches.
     */
    private int getIdxPos() {
        int result = -1;
        for (int i = 0; i < lstGrupos.size(); i++) {
            if (lstGrupos.get(i).getId().equals(idGrupoSel)) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Configura los datos del spinner (cargados previamente)
     */
    private void setComboGrupos() {
        // Creating adapter for spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, lstGruposName);

        // Drop down layout style - list view with radio button
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerGrupos.setAdapter(adapter);

        // Selects the position worked out in the login handler, so the dialog opens on the group
        // already in use.
        spinnerGrupos.setSelection(idxGrupoSel);
    }

    private void getAsistentes(final String idGroup, final DialogInterface dialog) {

        // Downloads the attendees of the chosen group on its own thread. A null reply sends no
        // message at all.
        Thread thread = new Thread() {
            public void run() {
                try {
                    AsistentesResponse asistentesResponse = ServiceProxy.getAsistentes(idGroup);
                    if (asistentesResponse != null) {
                        if (asistentesResponse.getStatus().equals("OK")) {
                            Message m = new Message();
                            m.what = OK;
                            m.obj = asistentesResponse;
                            handler.sendMessage(m);// con esto lanzamos al handle de la thread principal
                        } else {
                            handler.sendEmptyMessage(KO);
                            Log.i("Message_type", asistentesResponse.getStatus());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Replaces the login handler in the shared field; from now on only OK messages carrying
        // attendees cause any work.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == OK) {
                    AsistentesResponse asistentesResponse = (AsistentesResponse) msg.obj;
                    addAsistentes(asistentesResponse);
                }
                if (msg.what == KO) {
                }
            }// end handle message
        };// end handler
        thread.start();// con esto arrancamos la thread

    }

    private void addAsistentes(AsistentesResponse asistentesResponse) {
        // The local copy is used for every delete and insert below.
        String eventName = this.eventName;

        // delete all data of old event
        QRGun.db.open();
        QRGun.db.deleteFieldForEvent(eventName);
        QRGun.db.close();

        QRGun.db.open();
        QRGun.db.deleteAsistentesByEvent(eventName);
        QRGun.db.close();

        QRGun.db.open();
        QRGun.db.deleteEvent(eventName);
        QRGun.db.close();

        QRGun.db.open();
        QRGun.db.deleteEvent(eventName);
        QRGun.db.close();

        QRGun.psManager.deleteEvent(eventName);

        // Saves the event name as the active event; getEventoActivo reads it back.
        QRGun.preferencesEditor.putString("event", eventName);
        QRGun.preferencesEditor.commit();  ///guarda el evento en preferencias

        /**** añadir el nuevo registro******/


        String eventDate = event.eventDate;
        String eventPlace = event.eventPlace;

        // Removes the group suffix left by an earlier change before a new one is added. A value of
        // "Hall&12" becomes "Hall". An "&" at position 0 is kept because the test is > 0.
        if (eventDate.lastIndexOf("&") > 0) {
            eventDate = eventDate.substring(0, eventDate.lastIndexOf("&"));
        }
        if (eventPlace.lastIndexOf("&") > 0) {
            eventPlace = eventPlace.substring(0, eventPlace.lastIndexOf("&"));
        }

        DBEvent dbEvento = new DBEvent();
        dbEvento.eventName = eventName;
        // The date carries the group name after "&", and the place carries the group id. With new
        // id 15, "Hall&12" becomes "Hall&15".
        dbEvento.eventDate = eventDate.concat("&").concat(lstGruposName.get(idxGrupoSel));
        dbEvento.eventPlace = eventPlace.concat("&").concat(idGrupoSelNew);
        dbEvento.actions = event.actions;
        dbEvento.consecutiveEntryWarning = event.consecutiveEntryWarning;
        dbEvento.exitWithNoEntryWarning = event.exitWithNoEntryWarning;

        // The rebuilt event keeps the old actions and warning flags and changes only the group
        // tags.
        QRGun.psManager.insertEvent(dbEvento);

        // creamos el array de contenido para insertar en la db
        ContentValues person = new ContentValues();

        /**** LEER LOS ASISTENTES*******/

        List<Asistente> lstAsistente = asistentesResponse.getRegistrations();

        // Each attendee becomes one person row keyed by its QR code, plus one QR-to-event row.
        for (int i = 0; i < lstAsistente.size(); i++) {
            Asistente participante = lstAsistente.get(i);
            String qr_code = participante.getQr_code();
            List<Campo> lstCampos = participante.getFields();
            person = new ContentValues();
            person.put("qr", qr_code);

            for (int j = 0; j < lstCampos.size(); j++) {

                Campo campo = lstCampos.get(j);
                Field campo1 = campo.getField();
                // The event's field rows are taken from the first attendee only, so each
                // description is stored once.
                ContentValues field = new ContentValues();
                field.put("description", campo1.getName());
                field.put("type", "String");
                field.put("display", Boolean.valueOf(campo1.getVisibility()));
                field.put("export", Boolean.valueOf(campo1.getExport()));
                field.put("priority", campo1.getOrder());
                field.put("eventName", eventName);
                if (i == 0) {
                    QRGun.db.open();
                    QRGun.db.insertField(field);
                    QRGun.db.close();
                }

                Value values = campo.getValue();
                // The field's position picks a fixed column: 0 is name, 1 age, 2 enterprise, 3
                // address, 4 phone, 5 mail, 6 to 9 field7 to field10. Fields after the tenth get
                // no column, although the first attendee still stores a field row for them.
                switch (j) {
                    case 0:
                        person.put("name", values.getValue());
                        break;
                    case 1:
                        person.put("age", values.getValue());
                        break;
                    case 2:
                        person.put("enterprise", values.getValue());
                        break;
                    case 3:
                        person.put("address", values.getValue());
                        break;
                    case 4:
                        person.put("phone", values.getValue());
                        break;
                    case 5:
                        person.put("mail", values.getValue());
                        break;
                    case 6:
                        person.put("field7", values.getValue());
                        break;
                    case 7:
                        person.put("field8", values.getValue());
                        break;
                    case 8:
                        person.put("field9", values.getValue());
                        break;
                    case 9:
                        person.put("field10", values.getValue());
                        break;
                }
            }

            //*****************ESCRIBO EL ARRAY DE CONTENIDOS EN LA BASE DE DATOS*****************

            QRGun.db.open();
            // The person row is written only after all of its field values have been collected.
            QRGun.db.insertPerson(person);
            QRGun.db.close();

            // AÑADIR QR A LA tabla de qr_evento referida al nuevo registro

            ContentValues qrEvento = new ContentValues();
            // Links the attendee's QR code to this event.
            qrEvento.put("qr", qr_code);
            qrEvento.put("eventName", eventName);

            QRGun.db.open();
            QRGun.db.insertQrEvento(qrEvento);
            QRGun.db.close();

        }// end for

        // Obtener Intent
        Intent intent = actParent.getIntent();

        // Obtener Instancia del fragmento
        getTargetFragment().onActivityResult(getTargetRequestCode(), 1, intent);

    }// addAsistentes

    public String getEventoActivo() {
        // Reads the active event name from preferences (empty if unset), looks up the stored event
        // with it and returns that event's name.
        return QRGun.psManager.getEvent(QRGun.preferences.getString("event", "")).eventName;
    }

}
