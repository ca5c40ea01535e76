/*
 * Warns that a scan repeats an entry or is an exit with no prior entry, and shows the person's
 * record history for the event. The user can then still store a plain "I" or "O" through
 * QRGun.psManager. The caller sets event, person and action ("I" or "O") before showing, and all
 * three are kept across recreation in the saved bundle. onStart looks up the views, sets the
 * warning text from action, then loads the history into HistoricAdapter. Whichever button closes
 * the dialog, onDestroy calls the dismissal listener if one was set.
 */
package com.alrovia.qrgun.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovia.QRGun;
import com.alrovia.QRGunUtils;
import com.alrovia.qrgun.R;
import com.alrovia.qrgun.interfaces.OnDialogDismissedListener;
import com.alrovia.qrgun.models.DBEvent;
import com.alrovia.qrgun.models.DBPerson;
import com.alrovia.qrgun.models.DBRecord;

import java.util.ArrayList;

public class DialogWarning extends DialogFragment {

	/**
	 * Expected to be "I" or "O". Any other value leaves record.action unassigned and textViewInfo
	 * unchanged.
	 */
	private String action;
	private DBEvent event;
	private DBPerson person;
	
	private OnDialogDismissedListener listenerDialogDismissed;
	
	// Layout componentes
	private TextView textViewInfo;
	private TextView textViewHistoric;
	private ListView listView;
	
	/**
	 * Filled in configContent and read by HistoricAdapter.
	 */
	private ArrayList<DBRecord> historic;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.i("QRGun (DialogWarning)", "onCreateDialog");
		super.onCreateDialog(savedInstanceState);
		// A dialog recreated by the system gets back what onSaveInstanceState kept
		if (savedInstanceState != null) {
			event = (DBEvent) savedInstanceState.getSerializable("event");
			person = (DBPerson) savedInstanceState.getSerializable("person");
			action = savedInstanceState.getString("action");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setView(inflater.inflate(R.layout.dialog_warning, null));
		
		builder.setPositiveButton("Registrar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					DBRecord record = new DBRecord();	
					// The QR comes from person, so person.qr must be the code that triggered the
					// warning.
					record.qr = DialogWarning.this.person.qr;
					record.eventName = DialogWarning.this.event.eventName;
					
					if (action.equals("I"))
						record.action = "I";
					else if (action.equals("O"))
						record.action = "O";
					
					record.date = QRGunUtils.getDate();
					record.time = QRGunUtils.getTime();
					
					// The dialog is dismissed whether or not the insert succeeds. On failure, an
					// alert is shown on the activity.
					if (QRGun.psManager.insertRecord(record).success)
						dialog.dismiss();
					else {
						dialog.dismiss();
						QRGunUtils.showSimpleAlert(getActivity(), "Error", "No se pudo registrar la acciÃ³n.");
					}
			}
		});
		
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel adds nothing; any warning record the caller already stored remains.
				dialog.dismiss();
			}
		});
		
		return builder.create();
	}
	
	@Override
	public void onStart() {
		Log.i("QRGun (DialogWarning)", "onStart");
		super.onStart();
		
		// The views must be found first. setAppearance and configContent both write to them.
		loadLayoutElements();
		setAppearance();
		configContent();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("event", event);
		outState.putSerializable("person", person);
		outState.putString("action", action);
	}

	@Override
	public void onDestroy() {	
		Log.i("QRGun (DialogWarning)", "onDestroy");
		super.onDestroy();
		
		// There is no flag here, so the listener is called on every destroy whenever one is set.
		if (listenerDialogDismissed != null)
			listenerDialogDismissed.onDismissedDialog();
	}
	
	public void setOnDialogDismissedListener(OnDialogDismissedListener listener) {
		listenerDialogDismissed = listener;
	}
	
	public void setEvent(DBEvent event) {
		this.event = event;
	}
	
	public void setPerson(DBPerson person) {
		this.person = person;
	}
	
	private void loadLayoutElements() {
		textViewInfo = (TextView)getDialog().findViewById(R.id.textViewInfo);
		textViewHistoric = (TextView)getDialog().findViewById(R.id.textViewHistoric);
		listView = (ListView)getDialog().findViewById(R.id.list);
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	private void setAppearance() {
		if (action.equals("I"))
			textViewInfo.setText(getString(R.string.entradaRepetida));
		else if (action.equals("O"))
			textViewInfo.setText(getString(R.string.salidaRepetida));	
		
		// Color de los textos en API inferior a 11
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			textViewInfo.setTextColor(Color.WHITE);
			textViewHistoric.setTextColor(Color.WHITE);
		}
	}
	
	private void configContent() {		
		// Read again on each onStart, which comes after the caller has inserted its warning
		// record.
		historic = QRGun.psManager.getRecordsForPersonInEvent(person.qr, event.eventName);
		listView.setVisibility(View.VISIBLE);
		HistoricAdapter adapter = new HistoricAdapter();
		listView.setAdapter(adapter);
	}
	
	// Historial de registros de la persona en el evento
	private class HistoricAdapter extends BaseAdapter {

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.cell_warning, parent, false);
			}
			
			// Each action code maps to a label; for example, "Warning[O]" shows as "Salida sin
			// entrada". An unknown code sets no text, so the cell keeps whatever it had.
			TextView textViewAction = (TextView)convertView.findViewById(R.id.textViewAction);
			if (historic.get(position).action.equals("I"))
				textViewAction.setText("Entrada");
			else if (historic.get(position).action.equals("O"))
				textViewAction.setText("Salida");
			else if (historic.get(position).action.equals("Warning[I]"))
				textViewAction.setText("Entrada consecutiva");
			else if (historic.get(position).action.equals("Warning[O]"))
				textViewAction.setText("Salida sin entrada");
			
			TextView textViewTimestamp = (TextView)convertView.findViewById(R.id.textViewTimestamp);
			// The date and time are joined with one space, in the format QRGunUtils produced when
			// the record was written.
			textViewTimestamp.setText(historic.get(position).date + " " + historic.get(position).time);
			
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				textViewAction.setTextColor(Color.WHITE);
				textViewTimestamp.setTextColor(Color.WHITE);
				convertView.setBackgroundColor(Color.BLACK);
			}
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int index) {
			if (historic.size() == 0)
				return null;
			else
				return historic.get(index);
		}
		
		@Override
		public int getCount() {
			// Returns 0 before configContent has loaded the history.
			if (historic != null)
				return historic.size();
			else
				return 0;
		}
	}
}
