/*
 * Shows the events stored by QRGun.psManager in a list with a custom adapter, and shows a tappable
 * placeholder that starts event creation when there are none. Place and date strings can carry a
 * suffix after their last "&": rows show the text before it, and the date suffix is shown as a
 * group name. The row whose name equals preferences "event" gets a check mark and sets the action
 * bar title. Rows offer export, stats, group change and delete, and a long-press also deletes.
 * Export registers this fragment with QRGun.fileManager. After 1.5 s its callbacks dismiss the hud
 * and either open a mail app with the file attached or show an error.
 */
package com.alrovia.qrgun.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovia.QRGun;
import com.alrovia.QRGunUtils;
import com.alrovia.qrgun.ContainerActivity;
import com.alrovia.qrgun.R;
import com.alrovia.qrgun.Sqlite.serviciosDB;
import com.alrovia.qrgun.StatsActivity;
import com.alrovia.qrgun.dialogs.DialogChangeGroup;
import com.alrovia.qrgun.dialogs.DialogPreviewEvent;
import com.alrovia.qrgun.managers.FileManager;
import com.alrovia.qrgun.models.DBEvent;

import java.io.File;
import java.util.ArrayList;

public class EventsFragment extends ListFragment implements DialogPreviewEvent.OnSelectedEventListener, FileManager.OnFileManagerListener {

    private View view;
    /**
     * Null until onStart loads it; the adapter's getCount treats null as zero rows, and positions
     * always index this list.
     */
    private ArrayList<DBEvent> events;

    /**
     * Created by an export click and dismissed only in the FileManager callbacks.
     */
    private ProgressDialog hud;

    /**
     * Shown instead of the list when there are no events; a tap on it creates an event.
     */
    private LinearLayout placeholderInfo;
    private TextView txtNoHay;

    serviciosDB serviciosDB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("QRGun (EventsFragment)", "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must provide the list view that ListFragment requires for getListView.
        view = inflater.inflate(R.layout.fragment_events, container, false);
        getActivity().supportInvalidateOptionsMenu();

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i("QRGun (EventsFragment)", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);


        // Looked up through the activity because by onActivityCreated the fragment's view is
        // attached to the activity hierarchy.
        placeholderInfo = (LinearLayout) getActivity().findViewById(R.id.placeholderInfo);
        placeholderInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Llamar a "crearEvento" de containerActivity
                ((ContainerActivity)getActivity()).crearEvento();
            }
        });


        // Returning true consumes the long-press, so onListItemClick does not also open the
        // preview.
        getListView().setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Alertdialog con botón OK para cerrar diálogo y eliminar evento seleccionado

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Eliminar evento");
                alertDialog.setMessage("Al eliminar un evento se eliminar\u00c3\u00a1n los registros de lecturas de c\u00c3\u00b3digos QR asociados. \u00c2\u00bfDesea eliminar el evento \""+events.get(position).eventName+"\"?");
                alertDialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deleteEvent works by name and reports success as a boolean.
                        if (QRGun.psManager.deleteEvent(events.get(position).eventName) == true){

                            // Si el evento eliminado es el seleccionado hay que actualizar el actionbar.
                            if (events.get(position).eventName.equals(QRGun.preferences.getString("event", ""))){
                                QRGun.preferencesEditor.putString("event", "");
                                QRGun.preferencesEditor.commit();

                                ActionBar actionBar = ((ContainerActivity)getActivity()).getSupportActionBar();
                                actionBar.setTitle("");
                                actionBar.setSubtitle("");
                            }

                            // This path only notifies the adapter; getCount then shows the
                            // placeholder if the list became empty.
                            events = QRGun.psManager.getEvents();
                            ((BaseAdapter)getListAdapter()).notifyDataSetChanged();

                        }
                        else {

                            // On failure the confirmation dialog is closed before the error alert
                            // is shown.
                            dialog.dismiss();
                            QRGunUtils.showSimpleAlert(getActivity(), "Error", "No se pudo eliminar el evento.");
                        }
                    }
                });

                alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog b = alertDialog.create();
                b.show();

                return true;
            }
        });


        // Set while events may still be null; getCount returns 0 until onStart loads the list.
        EventsAdapter eventsAdapter = new EventsAdapter();
        setListAdapter(eventsAdapter);

    }

    @Override
    public void onStart() {
        Log.i("QRGun (EventsFragment)", "onStart");
        super.onStart();

        // Reloaded on every start, so events created or changed on other screens appear when
        // returning here.
        events = QRGun.psManager.getEvents();

        // With events, the list is shown and the placeholder hidden; with none, the reverse.
        if (events.size() > 0) {
            getListView().setVisibility(View.VISIBLE);
            placeholderInfo.setVisibility(View.GONE);
            ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        }
        else {
            getListView().setVisibility(View.GONE);
            placeholderInfo.setVisibility(View.VISIBLE);
        }

        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        Log.i("QRGun (EventsFragment)", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i("QRGun (EventsFragment)", "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i("QRGun (EventsFragment)", "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i("QRGun (EventsFragment)", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.i("QRGun (EventsFragment)", "onListItemClick --> " + position);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        DialogPreviewEvent dialogPreviewEvent = new DialogPreviewEvent();
        // Group name taken from the date suffix, e.g. date "abc&G1" gives "G1".
        String nombreGrupo = getNombreGrupoAsistes(position);
        dialogPreviewEvent.nombreGrupoSel=nombreGrupo;
        dialogPreviewEvent.setEvent(events.get(position));
        // The preview calls back through onSelectedEvent so this list can redraw after a
        // selection.
        dialogPreviewEvent.setOnSelectedEventListener(this);
        dialogPreviewEvent.show(fragmentManager, "dialogPreviewEvent");
    }

    // Devuelve lo que sigue al último "&" de la fecha del evento, o "" si no lo hay
    private String getNombreGrupoAsistes(int position) {
        String nombreGrupo="";

        // Requires "&" past index 0: "abc&G1" gives "G1", while "&G1" and "abc" both give "".
        if (events.get(position).eventDate.lastIndexOf("&") > 0) {
            nombreGrupo=events.get(position).eventDate.substring(events.get(position).eventDate.lastIndexOf("&") + 1);

        }

        return nombreGrupo;
    }

    /**
     * Redraws rows so the check mark and action-bar title follow the newly selected event.
     */
    @Override
    public void onSelectedEvent() {
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
    }

    /*
     * Implementación de OnFileManagerListener
     */
    @Override
    public void onRecordsFileCreated(final String arg, final String filename) {
        Log.i("QRGun (EventsFragment)", "onRecordsFileCreated");

        // The 1500 ms delay keeps the hud on screen for a moment, even when the file is created
        // quickly.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                // Listo. Dejamos de escuchar lo que manda FileManager y cerramos el hud
                QRGun.fileManager.setOnFileManagerListener(null);
                // A fragment no longer added has lost its activity, and the hud's window with it.
                if (!isAdded()) return;
                // Only reached while the fragment is added, so getActivity and getContext below
                // are non-null.
                hud.dismiss();

                // Preparamos string con el path del fichero
                String pathToFileRecords = getContext().getExternalFilesDir(null).getAbsolutePath();
                pathToFileRecords += "/" + filename;
                File mi_archivo = new File(pathToFileRecords);

                // Returns "-1" when no address was saved in the config screen, giving "mailto:-1".
                String mailUsuario = getNombreUsuario();

                // Enviamos el fichero de registros como adjunto a un correo electrónico y escogemos cliente de correo
                Intent intent = new Intent(Intent.ACTION_SENDTO);                 // Intent implícito para enviar correo electrónico
                intent.setType("text/html");
                intent.setData(Uri.parse("mailto:".concat(mailUsuario)));
                intent.putExtra(Intent.EXTRA_SUBJECT, arg + ": Registro de acciones");
                intent.putExtra(Intent.EXTRA_TEXT    , "El siguiente archivo contiene el registro de las acciones contabilizadas para el evento \"" + arg + "\"");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mi_archivo));

                // startActivity throws when no app can handle the intent; that case shows an alert
                // instead.
                try {
                    startActivity(intent);
                }
                catch (Exception ex) {
                    QRGunUtils.showSimpleAlert(getActivity(), "Atenci\u00c3\u00b3n", "No hay ning\u00ef\u00bf\u00bdn cliente de correo electr\u00c3\u00b3nico instalado");
                }
            }
        }, 1500);   // Retardo inicial (tiempo de exhibición del Hud)
    }

    /**
     * Reads the same file and key that ConfigFragment writes; unlike ConfigFragment's version, it
     * falls back to "-1", not to the mail.
     */
    public String getNombreUsuario(){

        return getActivity().getSharedPreferences(
                "settings", Context.MODE_PRIVATE).getString("usuario", "-1");
    }

    @Override
    public void onRecordsFileNotCreated() {
        Log.i("QRGun (EventsFragment)", "onRecordsFileNotCreated");

        // Same delayed teardown as the success path, ending in an error alert.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Listo. Dejamos de escuchar lo que manda FileManager y cerramos el hud
                QRGun.fileManager.setOnFileManagerListener(null);
                // A fragment no longer added has lost its activity, and the hud's window with it.
                if (!isAdded()) return;
                hud.dismiss();
                QRGunUtils.showSimpleAlert(getActivity(), "Error", "No pudo crearse el fichero con datos a exportar");

            }
        }, 1500);   // Retardo inicial (tiempo de exhibición del Hud)
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is the one passed to setTargetFragment for DialogChangeGroup; only result
        // code 1 causes the list to be reloaded.
        if(requestCode == 1)
            if(resultCode == 1){
                events = QRGun.psManager.getEvents();
                ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
            }
    }

    /**
     * Looks up the event named by preferences "event" and returns its name.
     */
    public String getEventoActivo(){
            //Cargando nombre del evento activo
        return QRGun.psManager.getEvent(QRGun.preferences.getString("event", "")).eventName;
    }

    /*
     * Adaptador personalizado
     */
    private class EventsAdapter  extends BaseAdapter {

        /**
         * Besides counting, it toggles the placeholder each time the adapter is queried, so it
         * stays in sync after every notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            int result = 0;

            if (events != null) {
                result = events.size();
                if (result > 0) {
                    placeholderInfo.setVisibility(View.GONE);
                }
                else {
                    placeholderInfo.setVisibility(View.VISIBLE);
                }
            }

            return result;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an empty list instead of indexing into it.
            if (events.size() == 0)
                return null;
            else
                return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers here use position, not id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is, so every view and listener below is reset for the
            // current position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cell_event, parent, false);
            }

            TextView eventName = (TextView) convertView.findViewById(R.id.eventName);
            eventName.setText(events.get(position).eventName);

            String auxEventPlace="";
            TextView eventPlace = (TextView) convertView.findViewById(R.id.eventPlace);
            // For a place such as "Sala 1&7", only "Sala 1" is shown; the part after "&" is read
            // as the group id by the change-group button.
            if (events.get(position).eventPlace.lastIndexOf("&") > 0) {
                auxEventPlace = events.get(position).eventPlace.substring(0, events.get(position).eventPlace.lastIndexOf("&"));

                eventPlace.setText(auxEventPlace);
            }
            else {
                auxEventPlace = events.get(position).eventPlace;
                eventPlace.setText(auxEventPlace);
            }

            TextView eventDate = (TextView) convertView.findViewById(R.id.eventDate);
            String nombreGrupo="";
            // For a date with an "&" past index 0, the text before it is shown as the date and the
            // text after it becomes the group name in eventBBDD; otherwise the group name stays
            // "".
            if (events.get(position).eventDate.lastIndexOf("&") > 0) {
                eventDate.setText(events.get(position).eventDate.substring(0, events.get(position).eventDate.lastIndexOf("&")));
                nombreGrupo = events.get(position).eventDate.substring(events.get(position).eventDate.lastIndexOf("&") + 1);

            }
            else {
                eventDate.setText(events.get(position).eventDate);
            }


            TextView eventBBDD = (TextView) convertView.findViewById(R.id.eventBBDD);
            eventBBDD.setText(nombreGrupo);

            ImageView imageViewSelector = (ImageView) convertView.findViewById(R.id.imageViewSelector);

            // Si es el evento seleccionado, le pondremos un check al lado y actualizaremos nombre en ActionBar
            if (QRGun.preferences.getString("event", "").equals(events.get(position).eventName)){
                imageViewSelector.setVisibility(View.VISIBLE);

                ActionBar actionBar = ((ContainerActivity)getActivity()).getSupportActionBar();
                actionBar.setTitle(events.get(position).eventName);
                actionBar.setSubtitle(auxEventPlace);
            }
            else {
                imageViewSelector.setVisibility(View.GONE);
            }

            ImageView buttonExport = (ImageView)convertView.findViewById(R.id.buttonExport);
            ImageView buttonStats = (ImageView)convertView.findViewById(R.id.buttonStats);
            ImageView buttonDeleteEvent = (ImageView)convertView.findViewById(R.id.buttonDeleteEvent);
            Button btnCambiarGrupo = (Button) convertView.findViewById(R.id.btnCambiarGrupo);

            // Cambiar el grupo
            btnCambiarGrupo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // With no "&", lastIndexOf returns -1 and +1 gives 0, so the whole place
                    // string becomes the id, e.g. "Sala" gives "Sala".
                    String idgrupo = events.get(position).eventPlace.substring(events.get(position).eventPlace.lastIndexOf("&") + 1);

                    DialogChangeGroup dialogchangeGroup = new DialogChangeGroup();
                    dialogchangeGroup.setEvent(events.get(position));
                    dialogchangeGroup.idGrupoSel=idgrupo;
                    dialogchangeGroup.eventName=events.get(position).eventName;
                    // Target fragment with request code 1 routes the dialog's result to
                    // onActivityResult, which reloads the list.
                    dialogchangeGroup.setTargetFragment(EventsFragment.this, 1);
                    dialogchangeGroup.show(fragmentManager, "dialogChangeGroup");
                }
            });

            // Click para exportar registros
            buttonExport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("QRGun (EventsFragment)", "buttonExport");

                    String titulo=getString(R.string.recopilandoInfo);
                    // The title is the recopilandoInfo text, followed by the event name and a
                    // closing quote.
                    hud = ProgressDialog.show(getActivity(),
                            titulo + events.get(position).eventName + "\"",
                            "Por favor espera...", true, false);

                    // Invocamos al método "createRecordsFileCsv", iniciando a la escucha al objeto "fileManager" y, al producirse el callback, se informará al usuario del éxito o error del proceso de creación de archivo
                    QRGun.fileManager.setOnFileManagerListener(EventsFragment.this);
                    QRGun.fileManager.createRecordsFileCsv(events.get(position));
                }
            });

            // Click para mostrar estadísticas
            buttonStats.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("QRGun (EventsFragment)", "buttonStats");

                    Intent intent = new Intent(getActivity(), StatsActivity.class);
                    // DBEvent goes into the intent as an extra, so it must be Serializable or
                    // Parcelable.
                    intent.putExtra("DBEvent", events.get(position));
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_up_go, R.anim.quiet);
                }
            });

            buttonDeleteEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("QRGun (EventsFragment)", "buttonDeleteEvent");

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Eliminar evento");
                    alertDialog.setMessage(getString(R.string.eventoEliminar) + events.get(position).eventName + "\"?");
                    alertDialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlike the long-press path, this path also switches the list and
                            // placeholder visibility after the reload.
                            if (QRGun.psManager.deleteEvent(events.get(position).eventName) == true){

                                // Si el evento eliminado es el seleccionado hay que actualizar el actionbar.
                                if (events.get(position).eventName.equals(QRGun.preferences.getString("event", ""))){
                                    QRGun.preferencesEditor.putString("event", "");
                                    QRGun.preferencesEditor.commit();

                                    ActionBar actionBar = ((ContainerActivity)getActivity()).getSupportActionBar();
                                    actionBar.setTitle("");
                                    actionBar.setSubtitle("");
                                }

                                events = QRGun.psManager.getEvents();
                                if (events.size() > 0) {
                                    getListView().setVisibility(View.VISIBLE);
                                    ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
                                }
                                else {
                                    getListView().setVisibility(View.GONE);
                                    placeholderInfo.setVisibility(View.VISIBLE);
                                }
                            }
                            else {

                                dialog.dismiss();
                                QRGunUtils.showSimpleAlert(getActivity(), "Error", "No se pudo eliminar el evento.");
                            }
                        }
                    });

                    alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog b = alertDialog.create();
                    b.show();
                }
            });

            // Clickable children that could take focus would block row clicks and long-presses in
            // a ListView, so focus is turned off for all four.
            buttonExport.setFocusable(false);
            buttonStats.setFocusable(false);
            buttonDeleteEvent.setFocusable(false);
            btnCambiarGrupo.setFocusable(false);

            // Keeps the row's pressed and selected state from being copied from its parent view.
            convertView.setDuplicateParentStateEnabled(false);

            return convertView;
        }
    }

}
