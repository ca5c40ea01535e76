/*
 * Previews the person behind a scanned QR code for an event and records an entry ("I") through
 * QRGun.psManager. For "I/O" events it can also record an exit ("O"). Each button first reads the
 * person's last record in the event. A consecutive entry, or an exit without a prior entry, is
 * stored as "Warning[I]" or "Warning[O]". If the event's matching flag is on, a DialogWarning then
 * opens so the user can still register the action. The initCapture flag decides whether onDestroy
 * calls the dismissal listener. The flag is cleared when DialogWarning takes over, and
 * DialogWarning then calls the same listener when it is destroyed. The caller supplies event,
 * person and qr through the setters, and all three survive recreation in the saved bundle.
 */
package com.alrovia.qrgun.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovia.QRGun;
import com.alrovia.QRGunUtils;
import com.alrovia.qrgun.R;
import com.alrovia.qrgun.interfaces.OnDialogDismissedListener;
import com.alrovia.qrgun.models.Attribute;
import com.alrovia.qrgun.models.DBEvent;
import com.alrovia.qrgun.models.DBField;
import com.alrovia.qrgun.models.DBPerson;
import com.alrovia.qrgun.models.DBRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DialogPreviewQR extends DialogFragment {
	
	/**
	 * The scanned code, used as the key when records for this person are read and written.
	 */
	private String qr;
	/**
	 * Starts true and is cleared only when a DialogWarning is opened. onDestroy reads it to decide
	 * whether to fire listenerDialogDismissed.
	 */
	private boolean initCapture = true;
	
	private DBEvent event;
	private DBPerson person;
	/**
	 * Text rows for listView. configContent rebuilds them on every onStart, and FieldsAdapter
	 * reads them.
	 */
	private ArrayList<Attribute> fields;
	
	private OnDialogDismissedListener listenerDialogDismissed;
	
	// Layout componentes
	private ImageView imageViewPhoto;
	private ImageView imageViewDivider;
	private ListView listView;
	private TextView textViewPlaceholder;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.i("QRGun (DialogPreviewQR)", "onCreateDialog");
		super.onCreateDialog(savedInstanceState);
		// A dialog recreated by the system gets back what onSaveInstanceState kept
		if (savedInstanceState != null) {
			event = (DBEvent) savedInstanceState.getSerializable("event");
			person = (DBPerson) savedInstanceState.getSerializable("person");
			qr = savedInstanceState.getString("qr");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setView(inflater.inflate(R.layout.dialog_preview_qr, null));
		
		builder.setPositiveButton("Entrada", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Comprueba acciones anteriores sobre el mismo QR en el mismo evento
				DBRecord lastRecord = QRGun.psManager.getLastRecordForPersonInEvent(qr, event.eventName);
				
				// Warning
				if ((lastRecord != null && lastRecord.action.equals("I")) || (lastRecord != null && lastRecord.action.equals("Warning[I]"))) {
					// Registra el warning
					DBRecord newRecord = new DBRecord();
					// The warning record is written whether or not consecutiveEntryWarning is on.
					// With the flag off, no second dialog opens and initCapture keeps its value.
					newRecord.qr = DialogPreviewQR.this.qr;
					newRecord.eventName = DialogPreviewQR.this.event.eventName;
					newRecord.action = "Warning[I]";
					newRecord.date = QRGunUtils.getDate();
					newRecord.time = QRGunUtils.getTime();
					
					QRGun.psManager.insertRecord(newRecord);
					
					// Muestra el dialog de warning
					if (DialogPreviewQR.this.event.consecutiveEntryWarning) {
						// Cleared so this fragment's onDestroy stays silent. The DialogWarning
						// receives the same listener and fires it when it is destroyed.
						initCapture = false;
						
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						DialogWarning dialogWarning = new DialogWarning();
						dialogWarning.setEvent(event);
						dialogWarning.setPerson(person);
						// Tells DialogWarning to store a plain "I" record if the user confirms.
						dialogWarning.setAction("I");
						dialogWarning.setOnDialogDismissedListener(listenerDialogDismissed);
						dialogWarning.show(fragmentManager, "dialogWarning");
					}
				}
				
				// Registra la entrada normal
				else {
					DBRecord record = new DBRecord();	
					record.qr = DialogPreviewQR.this.qr;
					record.eventName = DialogPreviewQR.this.event.eventName;
					record.action = "I";
					record.date = QRGunUtils.getDate();
					record.time = QRGunUtils.getTime();
					
					// The dialog is dismissed in both cases. On failure, an alert is shown on the
					// activity.
					if (QRGun.psManager.insertRecord(record).success) {
						dialog.dismiss();
					}
					else {
						dialog.dismiss();
						QRGunUtils.showSimpleAlert(getActivity(), "Error", "No se pudo registrar la acciÃ³n.");
					}
					
					// Ensures onDestroy reports the dismissal after a normal entry.
					initCapture = true;
				}
			}
		});
		
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel stores nothing and lets onDestroy notify the listener.
				initCapture = true;
				dialog.dismiss();
			}
		});

		// The exit button is added only when actions is exactly "I/O". Any other value gives a
		// two-button dialog. event must already be set, or restored from the bundle above, when
		// this line runs.
		if (event.actions.equals("I/O")) {
			builder.setNeutralButton("Salida", new DialogInterface.OnClickListener() {
				// A warning is raised when there is no record yet, or when the last record is "O"
				// or "Warning[O]". For example, an empty history gives Warning[O]. A last record
				// of "I" or "Warning[I]" gives a normal "O".
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Comprueba acciones anteriores sobre el mismo QR en el mismo evento
					DBRecord lastRecord = QRGun.psManager.getLastRecordForPersonInEvent(qr, event.eventName);
					
					// Warning
					if ((lastRecord == null || lastRecord.action.equals("O")) || (lastRecord != null && lastRecord.action.equals("Warning[O]"))) {
						// Registra el warning
						DBRecord newRecord = new DBRecord();
						newRecord.qr = DialogPreviewQR.this.qr;
						newRecord.eventName = DialogPreviewQR.this.event.eventName;
						newRecord.action = "Warning[O]";
						newRecord.date = QRGunUtils.getDate();
						newRecord.time = QRGunUtils.getTime();
						
						QRGun.psManager.insertRecord(newRecord);
						
						// Muestra el dialog de warning
						if (DialogPreviewQR.this.event.exitWithNoEntryWarning) {
							// Same hand-off as for entries, but controlled by
							// exitWithNoEntryWarning.
							initCapture = false;
							
							FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
							DialogWarning dialogWarning = new DialogWarning();
							dialogWarning.setEvent(event);
							dialogWarning.setPerson(person);
							dialogWarning.setAction("O");
							dialogWarning.setOnDialogDismissedListener(listenerDialogDismissed);
							dialogWarning.show(fragmentManager, "dialogWarning");
						}
					}
					
					// Registra la salida normal
					else {
						DBRecord record = new DBRecord();	
						record.qr = DialogPreviewQR.this.qr;
						record.eventName = DialogPreviewQR.this.event.eventName;
						record.action = "O";
						record.date = QRGunUtils.getDate();
						record.time = QRGunUtils.getTime();
						
						// Same dismiss-and-alert handling as for the entry insert.
						if (QRGun.psManager.insertRecord(record).success) {
							dialog.dismiss();
						}
						else {
							dialog.dismiss();
							QRGunUtils.showSimpleAlert(getActivity(), "Error", "No se pudo registrar la acci\u00c3\u00b3n.");
						}
						
						initCapture = true;
					}
				}
			});
		}
		
		return builder.create();
	}
	
	@Override
	public void onStart() {
		Log.i("QRGun (DialogPreviewQR)", "onStart");
		super.onStart();
		
		loadLayoutElements();
		configContent();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("event", event);
		outState.putSerializable("person", person);
		outState.putString("qr", qr);
	}

	@Override
	public void onDestroy() {	
		Log.i("QRGun (DialogPreviewQR)", "onDestroy");
		// Fired here, when the fragment is destroyed, rather than in the button handlers, so
		// Cancel and both actions share one exit path.
		super.onDestroy();
		
		// Reanuda la captura
		if (initCapture && listenerDialogDismissed != null)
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
	
	public void setQr(String qr) {
		this.qr = qr;
	}
	
	private void loadLayoutElements() {
		imageViewPhoto = (ImageView)getDialog().findViewById(R.id.imageViewPhoto);
		imageViewDivider = (ImageView)getDialog().findViewById(R.id.imageViewDivider);
		listView = (ListView)getDialog().findViewById(R.id.list);
		textViewPlaceholder = (TextView)getDialog().findViewById(R.id.textViewPlaceholder);
	}
	
	/**
	 * Every optional view starts hidden. Each one is made visible below only when there is data
	 * for it.
	 */
	private void configContent() {
		// Oculta elementos
		imageViewPhoto.setVisibility(View.GONE);
		imageViewDivider.setVisibility(View.GONE);
		textViewPlaceholder.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		
		// Carga los atributos descriptivos de la persona
		fields = new ArrayList<Attribute>();
		
		// Obtiene la lista de campos del evento
		QRGun.db.open();
		// The database is opened only for this one query and closed right after it.
		List<DBField> descriptiveFields = QRGun.db.getFieldsByEvent(event.eventName);
		QRGun.db.close();
		
		// The position i in the event's full field list picks the person property: 0 name, 1 age,
		// 2 enterprise, 3 address, 4 phone, 5 mail, and 6 to 9 field7 to field10. Position 10 or
		// higher gives "". Hidden and photo fields still count toward i, so with fields [photo,
		// "Nombre"] the "Nombre" row shows person.age.
		for (int i=0; i<descriptiveFields.size(); i++) {
			DBField field = descriptiveFields.get(i);
			
			// Only fields that have a description and display == 1 produce output.
			if (field.description != null && field.display == 1) {
				// For a photo field, description is a file name under the assets folder "photos/".
				// If reading it throws IOException, the photo and divider stay hidden. If there
				// are several photo fields, the last one that loads wins.
				if (field.type.equalsIgnoreCase("photo")) {
					try {
						InputStream ims = getActivity().getAssets().open("photos/" + field.description);
						Bitmap bitmap = BitmapFactory.decodeStream(ims);
						ims.close();
						imageViewPhoto.setImageBitmap(bitmap);
						imageViewPhoto.setVisibility(View.VISIBLE);
						imageViewDivider.setVisibility(View.VISIBLE);
					}
					catch( IOException e) {
						e.printStackTrace();
					}
				}
				else if (descriptiveFields.get(i).display == 1) {
					Attribute attribute = new Attribute();
					attribute.key = field.description;
					
					String value = "";
					if (i == 0)
						value = person.name;
					else if (i == 1)
						value = person.age;
					else if (i == 2)
						value = person.enterprise;
					else if (i == 3)
						value = person.address;
					else if (i == 4)
						value = person.phone;
					else if (i == 5)
						value = person.mail;
					else if (i == 6)
						value = person.field7;
					else if (i == 7)
						value = person.field8;
					else if (i == 8)
						value = person.field9;
					else if (i == 9)
						value = person.field10;
					
					attribute.value = value;
					
					// An empty type is replaced with "string" on the DBField object itself, so the
					// text row is filled in by the adapter.
					if (field.type.length() == 0 || field.type == null)
						field.type = "string";
						
					attribute.type = field.type;
					
					fields.add(attribute);
				}
			}
		}
		
		// A photo alone adds nothing to fields, so in that case the placeholder still appears next
		// to the photo.
		if (fields.size() == 0)
			textViewPlaceholder.setVisibility(View.VISIBLE);
		else {
			listView.setVisibility(View.VISIBLE);
			FieldsAdapter adapter = new FieldsAdapter();
			listView.setAdapter(adapter);
		}
	}
	
	// Lista de atributos descriptivos
	private class FieldsAdapter extends BaseAdapter {

		/**
		 * Every row is display-only and cannot be selected.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.cell_qr_dialog, parent, false);
			}
			
			// Text is filled only for rows whose type is "string" in any letter case. Other types
			// get the cell back without new text.
			if (fields.get(position).type.toLowerCase().equalsIgnoreCase("string")) {
				Attribute field = fields.get(position);
			
				TextView textViewKey = (TextView)convertView.findViewById(R.id.textViewKey);
				textViewKey.setText(field.key);
			
				TextView textViewValue = (TextView)convertView.findViewById(R.id.textViewValue);
				textViewValue.setText(field.value);
				
				// Below API 11 the cell is painted white on black.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
					textViewKey.setTextColor(Color.WHITE);
					textViewValue.setTextColor(Color.WHITE);
					convertView.setBackgroundColor(Color.BLACK);
				}
			}
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int index) {
			if (fields.size() == 0)
				return null;
			else
				return fields.get(index);
		}
		
		@Override
		public int getCount() {
			// Returns 0 while fields has not been built yet, since configContent creates it only
			// in onStart.
			if (fields != null)
				return fields.size();
			else
				return 0;
		}
	}
}
