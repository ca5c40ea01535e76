/*
 * Shows a read-only summary of one event and, when the user confirms, saves the event's name under
 * the "event" key through QRGun.preferencesEditor. After saving, it tells an optional listener.
 * Before the dialog is shown, the caller hands in the event with setEvent and may set
 * nombreGrupoSel. Both values go into the bundle in onSaveInstanceState and are read back in
 * onCreateDialog, so a dialog the system recreates still has them. The layout is inflated in
 * onCreateDialog, but its TextViews are looked up and filled only in onStart, once the dialog
 * exists and getDialog() can search it.
 */
package com.alrovia.qrgun.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alrovia.QRGun;
import com.alrovia.qrgun.R;
import com.alrovia.qrgun.models.DBEvent;

public class DialogPreviewEvent extends DialogFragment {

	/**
	 * The event being previewed. configContent reads its fields, so it must be set before onStart
	 * runs or the dialog crashes.
	 */
	private DBEvent event;
	/**
	 * Optional callback fired after the selection has been committed. When it is null, nobody is
	 * told.
	 */
	private OnSelectedEventListener listenerSelectedEvent;
	
	// Layout componentes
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
	 * Group name shown in txtGrupoAsistentes. The caller writes it directly, and it is saved
	 * alongside the event across recreation.
	 */
	public String nombreGrupoSel;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog recreated by the system gets back the event saved in onSaveInstanceState
		if (savedInstanceState != null) {
			event = (DBEvent) savedInstanceState.getSerializable("event");
			nombreGrupoSel = savedInstanceState.getString("nombreGrupoSel");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setView(inflater.inflate(R.layout.dialog_create_event, null));
		builder.setTitle("Selección de evento");

		// The preference is committed before dismissing and before the listener runs, so a
		// listener that reads "event" already sees the new name. Only the event name is stored,
		// not the whole event.
		builder.setPositiveButton("Seleccionar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				QRGun.preferencesEditor.putString("event", event.eventName);
				QRGun.preferencesEditor.commit();
				dialog.dismiss();
				
				if (DialogPreviewEvent.this.listenerSelectedEvent != null)
					DialogPreviewEvent.this.listenerSelectedEvent.onSelectedEvent();
			}
		});
		
		// Cancel leaves the preferences untouched and calls no listener.
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		return builder.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The order is required: the views must be looked up before configContent and
		// setAppearance use them.
		loadLayoutElements();
		configContent();
		setAppearance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("event", event);
		outState.putString("nombreGrupoSel", nombreGrupoSel);
	}

	@Override
	public void onDestroy() {	
		super.onDestroy();
	}
	
	public void setOnSelectedEventListener(OnSelectedEventListener listener) {
		listenerSelectedEvent = listener;
	}
	
	public void setEvent(DBEvent event) {
		this.event = event;
	}
	
	/**
	 * The views are searched in the dialog window because the layout was handed to the AlertDialog
	 * builder, not returned as a fragment view.
	 */
	private void loadLayoutElements() {
		textViewInfoCreateEvent = (TextView)getDialog().findViewById(R.id.textViewInfoCreateEvent);
		textViewEventNameEntry = (TextView)getDialog().findViewById(R.id.textViewEventNameEntry);
		textViewEventPlaceEntry = (TextView)getDialog().findViewById(R.id.textViewEventPlaceEntry);
		textViewEventDateEntry = (TextView)getDialog().findViewById(R.id.textViewEventDateEntry);
		textViewActionsEntry = (TextView)getDialog().findViewById(R.id.textViewActionsEntry);
		textViewConsecutiveEntryWarningEntry = (TextView)getDialog().findViewById(R.id.textViewConsecutiveEntryWarningEntry);
		textViewExitWithNoEntryWarningEntry = (TextView)getDialog().findViewById(R.id.textViewExitWithNoEntryWarningEntry);
		textViewEventName = (TextView)getDialog().findViewById(R.id.textViewEventName);
		textViewEventPlace = (TextView)getDialog().findViewById(R.id.textViewEventPlace);
		textViewEventDate = (TextView)getDialog().findViewById(R.id.textViewEventDate);
		textViewActions = (TextView)getDialog().findViewById(R.id.textViewActions);
		textViewConsecutiveEntryWarning = (TextView)getDialog().findViewById(R.id.textViewConsecutiveEntryWarning);
		textViewExitWithNoEntryWarning = (TextView)getDialog().findViewById(R.id.textViewExitWithNoEntryWarning);
		txtGrupoAsistentes = (TextView)getDialog().findViewById(R.id.txtGrupoAsistentes);
	}
	
	private void configContent() {
		// Datos del evento
		textViewEventName.setText(event.eventName);
		textViewEventPlace.setText(event.eventPlace);
		// Cuts the string at the last "&", so "12/05&20:00" shows as "12/05". A string with no "&"
		// (index -1) stays whole. A string whose only "&" is at index 0 also stays whole, because
		// the test is > 0.
		String strEventDate = event.eventDate;
		if ( strEventDate.lastIndexOf("&") > 0 ) 
		{
			int pos = strEventDate.lastIndexOf("&");
			strEventDate = event.eventDate.substring(0, pos);
		}
		textViewEventDate.setText(strEventDate);
		// The same trimming is applied to the place. It replaces the untrimmed text set a few
		// lines above, so "Hall&B" ends up as "Hall".
		String strEventPlace = event.eventPlace;
		if ( strEventPlace.lastIndexOf("&") > 0 ) 
		{
			int pos = strEventPlace.lastIndexOf("&");
			strEventPlace = event.eventPlace.substring(0, pos);
		}
		textViewEventPlace.setText(strEventPlace);
		
		// Only the exact code "I" counts as entries-only and hides the exit-warning row. Any other
		// value, such as "I/O", is shown as entries and exits.
		if (event.actions.equals("I")) {
			textViewActions.setText("Sólo entradas");
			
			// Oculta opción de salidas en casos donde no existan las mismas
			textViewExitWithNoEntryWarningEntry.setVisibility(View.GONE);
			textViewExitWithNoEntryWarning.setVisibility(View.GONE);
		}
		else {
			textViewActions.setText("Entradas y salidas");
		}
		if (event.consecutiveEntryWarning) {
			textViewConsecutiveEntryWarning.setText("Activado");
		}
		else {
			textViewConsecutiveEntryWarning.setText("Desactivado");
		}
		if (event.exitWithNoEntryWarning) {
			textViewExitWithNoEntryWarning.setText("Activado");
		}
		else {
			textViewExitWithNoEntryWarning.setText("Desactivado");
		}
		
		// Grupo asistentes
		txtGrupoAsistentes.setText(nombreGrupoSel);
	}
	
	/**
	 * Below API 11, every label and value view is forced to white text, except txtGrupoAsistentes.
	 * On newer versions the layout's colours are kept.
	 */
	private void setAppearance() {
		// Color de los textos en API inferior a 11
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

	// Interfaces
	public interface OnSelectedEventListener {
		/**
		 * Called after the chosen event name is in the preferences and the dialog has been
		 * dismissed.
		 */
		public void onSelectedEvent();
	}
}
