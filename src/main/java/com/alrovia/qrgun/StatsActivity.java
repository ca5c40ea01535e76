/*
 * Shows counters for the event passed in the launching intent, lets the user switch the same list
 * to attendee search results, and exports the event's records as a CSV file that is then uploaded.
 * The startup path loads the attendee total from the local database and builds the StatEntry rows.
 * The search path fills personas and turns them into f2show rows. The export path reads the
 * counters back out of stats by position, writes the CSV under the app's external files directory,
 * and hands the file name to UploadFileToServer. The ProgressDialog pd is shared between the
 * export path and that task, which shows and dismisses it.
 */
package com.alrovia.qrgun;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovia.QRGun;
import com.alrovia.QRGunConstants;
import com.alrovia.qrgun.messages.AsistentesResponse;
import com.alrovia.qrgun.messages.BaseResponse;
import com.alrovia.qrgun.models.AttributeField;
import com.alrovia.qrgun.models.CabeceraCSV;
import com.alrovia.qrgun.models.DBEvent;
import com.alrovia.qrgun.models.DBField;
import com.alrovia.qrgun.models.RecordExport;
import com.alrovia.qrgun.utils.AndroidMultiPartEntity;
import com.alrovia.qrgun.utils.CSVWriter;
import com.alrovia.qrgun.utils.generales;
import com.alrovia.qrgun.webservices.JsonBuilder;
import com.alrovia.qrgun.webservices.ServiceProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Screen for one DBEvent. Its single ListView takes either StatsAdapter over stats or AsistAdapter
 * over asistentes, depending on whether the search panel is open.
 */
public class StatsActivity extends ActionBarActivity {

	/**
	 * Receives the OK or KO messages posted by the thread in getAsistentes.
	 */
	private Handler handler;
	private DBEvent event;
	private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1;
	/**
	 * Rows of the counters view. exportar reads entries 2 and 3 by index, so the order built in
	 * mostrarDatosEvento must be kept.
	 */
	private ArrayList<StatEntry> stats;
	/**
	 * Display rows built from personas. Index i here is the same person as personas.get(i), which
	 * the search click handler relies on.
	 */
	private ArrayList<f2show> asistentes;
	private Button btnExportar;
	/**
	 * Attendee count read once in onCreate. It feeds both the "Asistentes" row and the
	 * unused-codes row.
	 */
	private int asistentesTotales;

	private ListView listView;

	/**
	 * Selectors for getNombreArchivo: CONCSV returns the name with a ".csv" suffix and SINCSV
	 * returns it without.
	 */
	private static final int CONCSV = 1;
    private static final int SINCSV = 2;

	Button btnLupa;
    TextView msgNoHay;
	Button btnBuscador;
	LinearLayout layBuscador;
	EditText txtBuscar;
	/**
	 * Result of the last search, replaced on each buscarAsistentes call.
	 */
	List<RecordExport> personas ;

	/**
	 * Byte length of the multipart body, set before the upload runs. The progress callback divides
	 * by it.
	 */
	long totalSize = 0;

	String nombreArchivo;
    String nombreArchivoSinCsv;

    /**
     * Non-cancelable dialog shown by exportar just before the upload starts and dismissed in
     * UploadFileToServer.onPostExecute.
     */
    ProgressDialog pd;

	/**
	 * What codes of the messages sent to handler: a successful response carries OK, any other
	 * status carries KO.
	 */
	private int OK = 200;
	private int KO = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats);
		// The "DBEvent" extra must be present. Without it, the event.eventName reads just below
		// fail.
		event = (DBEvent) getIntent().getSerializableExtra("DBEvent");

		getSupportActionBar().setTitle(getString(R.string.opc_estadisticas));
		getSupportActionBar().setSubtitle(event.eventName);

        pd = new ProgressDialog(this);
        pd.setMessage(this.getString(R.string.progressEnviandoCSV));
        pd.setCancelable(false);

		// asistentesTotales has to be loaded before mostrarDatosEvento, because both the attendee
		// row and the unused-codes row are computed from it.
		QRGun.db.open();
		asistentesTotales = QRGun.db.getAsistentesByEvent(event.eventName);
		QRGun.db.close();

		// mostrarDatosEvento looks up listView itself, so it can run before the other views are
		// bound here. setUpListeners must come after those bindings.
		mostrarDatosEvento();

		btnExportar = (Button) findViewById(R.id.btnExportar);
		layBuscador = (LinearLayout) findViewById(R.id.layBuscador);
		btnBuscador = (Button) findViewById(R.id.btnBuscar);
		btnLupa     = (Button) findViewById(R.id.btnLupa);
		txtBuscar   = (EditText) findViewById(R.id.txtBuscar);
        msgNoHay    = (TextView) findViewById(R.id.msgNoHay);

		loadLayoutElements();
		configContent();
		setUpListeners();

	}

	/**
	 * Copies the SQLite file at the fixed path below into the external files directory, then opens
	 * a share chooser for the copy. An IOException only prints the stack trace.
	 */
	private void exportDB() {

		File sd = getExternalFilesDir(null);
		File data = Environment.getDataDirectory();
		FileChannel source=null;
		FileChannel destination=null;
		String currentDBPath = "/data/user/0/com.alrovia.qrgun/files/databases/QRGun.sqlite";
		File currentDB = new File(currentDBPath);
		File backupDB = new File(sd, "QRGun.sqlite");
		Uri backupDBPath = Uri.parse("backupDBPath");


		try {
			source = new FileInputStream(currentDB).getChannel();
			destination = new FileOutputStream(backupDB).getChannel();
			destination.transferFrom(source, 0, source.size());
			source.close();
			destination.close();


			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backupDB));
			intent.setType("image/*");
			// Each setType replaces the previous one, so the type sent is text/plain.
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, "Archivo sqlite");
			startActivity(Intent.createChooser(intent,"Compartir"));

			Toast.makeText(this, "DB Exported!", Toast.LENGTH_LONG).show();

		} catch(IOException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Rebuilds stats and shows it with StatsAdapter. actions "I" means entries only, giving four
	 * rows; any other value adds a "Salidas totales" row, giving five. Either way, index 2 is
	 * total entries and index 3 is the fourth row, which exportar depends on.
	 */
	private void mostrarDatosEvento() {
		stats = new ArrayList<StatEntry>();

		if (event.actions.equals("I")) {
			StatEntry entryAforo = new StatEntry();
			entryAforo.description = "Aforo actual";
			entryAforo.value = Integer.toString(QRGun.psManager.getTotalInputs(event.eventName));

			StatEntry entryAsistentes = new StatEntry();
			entryAsistentes.description = "Asistentes";
			entryAsistentes.value = String.valueOf(asistentesTotales);

			StatEntry entryEntradas = new StatEntry();
			entryEntradas.description = "Entradas totales";
			entryEntradas.value = Integer.toString(QRGun.psManager.getTotalInputs(event.eventName));

			StatEntry entryCodigos = new StatEntry();
			entryCodigos.description = getString(R.string.codigosNoUsados);

			int codigosUsados = QRGun.psManager.getUniqueInputs(event.eventName);
			// Unused codes are attendees minus distinct scanned codes. For example, 120 attendees
			// with 85 unique inputs gives 35.
			entryCodigos.value = Integer.toString(asistentesTotales-codigosUsados);

			stats.add(entryAforo);
			stats.add(entryAsistentes);
			stats.add(entryEntradas);
			stats.add(entryCodigos);
		} else {
			StatEntry entryAforo = new StatEntry();
			entryAforo.description = "Aforo actual";
			// With exits tracked, current occupancy is inputs minus outputs. For example, 200
			// entries and 140 exits gives 60.
			entryAforo.value = Integer.toString(QRGun.psManager.getTotalInputs(event.eventName) - QRGun.psManager.getTotalOutputs(event.eventName));

			StatEntry entryAsistentes = new StatEntry();
			entryAsistentes.description = "Asistentes";
			entryAsistentes.value = String.valueOf(asistentesTotales);

			StatEntry entryEntradas = new StatEntry();
			entryEntradas.description = "Entradas totales";
			entryEntradas.value = Integer.toString(QRGun.psManager.getTotalInputs(event.eventName));

			StatEntry entrySalidas = new StatEntry();
			entrySalidas.description = "Salidas totales";
			entrySalidas.value = Integer.toString(QRGun.psManager.getTotalOutputs(event.eventName));

			StatEntry entryCodigos = new StatEntry();
			entryCodigos.description = getString(R.string.codigosNoUsados);

			int codigosUsados = QRGun.psManager.getUniqueInputs(event.eventName);
			entryCodigos.value = Integer.toString(asistentesTotales-codigosUsados);

			stats.add(entryAforo);
			stats.add(entryAsistentes);
			stats.add(entryEntradas);
			stats.add(entrySalidas);
			stats.add(entryCodigos);
		}

		// Assigning the adapter and click listener here also restores the counters view after
		// returning from search.
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new ListOnItemClickListener());
		listView.setAdapter(new StatsAdapter());
	}

	/**
	 * Turns each RecordExport in personas into an f2show with up to ten display values plus the qr
	 * code, then shows them with AsistAdapter. An empty result hides the list and shows msgNoHay
	 * instead.
	 */
	private void mostrarParticipantesBusqueda()
	{
		stats =  new ArrayList<StatEntry>();
		asistentes = new ArrayList<f2show>();

		if (personas.size() > 0) {

			QRGun.db.open();
			List<DBField> fields = QRGun.db.getFieldsByEvent(event.eventName);

			QRGun.db.close();

            msgNoHay.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
			for(int pos = 0; pos<personas.size() ; pos++) {

				RecordExport assistant = personas.get(pos);
				ArrayList<AttributeField> finalAttributes = new ArrayList<AttributeField>();

				// A field's position k, not its name, selects the record attribute, as in
				// exportar. Only fields with display == 1 are kept, and positions past 9 get an
				// empty value.
				for (int k=0; k<fields.size() ; k++) {
					DBField field = fields.get(k);
					if (field.display == 1) {
						AttributeField attribute = new AttributeField();
						String key = field.description;
						String value = "";
						if (k == 0)
							value = assistant.name;
						else if (k == 1)
							value = assistant.age;
						else if (k == 2)
							value = assistant.enterprise;
						else if (k == 3)
							value = assistant.address;
						else if (k == 4)
							value = assistant.phone;
						else if (k == 5)
							value = assistant.mail;
						else if (k == 6)
							value = assistant.field7;
						else if (k == 7)
							value = assistant.field8;
						else if (k == 8)
							value = assistant.field9;
						else if (k == 9)
							value = assistant.field10;

						attribute.key = key;
						attribute.value = value;

						// A missing type is written back as "string" on the DBField itself before
						// it is copied.
						if (field.type == null || field.type.length() == 0)
							field.type = "string";
						attribute.type = field.type;
						attribute.orden = field.priority;
						finalAttributes.add(attribute);
					}
				}

				// qr is appended with orden 99, so after sorting it comes after every field whose
				// priority is below 99.
				AttributeField attribute = new AttributeField();
				attribute.key = "qr";
				attribute.value = assistant.getQr();
				attribute.type = "string";
				attribute.orden = 99;
				finalAttributes.add(attribute);

				// Collections.sort is stable, so fields with equal priority keep their position
				// order.
				Collections.sort(finalAttributes, new Comparator<AttributeField>() {

					@Override
					public int compare(AttributeField o1, AttributeField o2) {
						return Integer.valueOf(o1.orden).compareTo(Integer.valueOf(o2.orden));
					}

				});

				f2show item = new f2show();

				// After sorting, position e fills slot f(e+1). The qr entry is kept out of f2..f10
				// and is stored in item.qr instead. Attributes past the tenth are dropped.
				for (int e = 0; e<finalAttributes.size(); e++) {
					AttributeField att = finalAttributes.get(e);

					if (e==0)
						item.f1 = att.value;
					else
					{
						if (e==1 && !att.key.equals("qr"))
							item.f2 = att.value;
						else if (e==2 && !att.key.equals("qr"))
							item.f3 = att.value;
						else if (e==3 && !att.key.equals("qr"))
							item.f4 = att.value;
						else if (e==4 && !att.key.equals("qr"))
							item.f5 = att.value;
						else if (e==5 && !att.key.equals("qr"))
							item.f6 = att.value;
						else if (e==6 && !att.key.equals("qr"))
							item.f7 = att.value;
						else if (e==7 && !att.key.equals("qr"))
							item.f8 = att.value;
						else if (e==8 && !att.key.equals("qr"))
							item.f9 = att.value;
						else if (e==9 && !att.key.equals("qr"))
							item.f10 = att.value;
					}

					if (att.key.equals("qr"))
						item.qr = att.value;

				}

				// One f2show per person, in personas order, so list positions match personas
				// indices.
				asistentes.add(item);
			}


			listView.setAdapter(new AsistAdapter());
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Log.i("Hola", "Ytal");

					// position indexes personas directly, which works because asistentes was built
					// in the same order.
					RecordExport asistente = personas.get(position);
					abrirStatsAsistente(asistente);
				}
			});
		}
		else
		{
            msgNoHay.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens StatsAsistenteActivity with the event name, the person's qr, and name as extras.
	 */
	private void abrirStatsAsistente(RecordExport asistente)
	{
		Intent intent = new Intent(this, StatsAsistenteActivity.class);
		intent.putExtra("eventName", event.eventName);
		intent.putExtra("qr",asistente.qr);
		intent.putExtra("nombreAsistente",asistente.name);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in,R.anim.left_out);
	}

	public class StatEntry
	{
		public String description;
		public String value;
	}

	/**
	 * Display slots for one search result. AsistAdapter prints f1 to f10 in that order, then qr.
	 */
	public class f2show {
		public String f1;
		public String f10;
		public String f2;
		public String f3;
		public String f4;
		public String f5;
		public String f6;
		public String f7;
		public String f8;
		public String f9;
		public String qr;
	}

	/**
	 * Click handler for the counters list; it only writes a log line.
	 */
	private final class ListOnItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i("tal", "cual");
		}
	}

	/**
	 * Calls ServiceProxy.getAsistentes on a new thread and posts OK with the response, or KO when
	 * the status is not "OK". A null response or an exception posts nothing.
	 */
	private void getAsistentes(final String idGroup)
	{
		Thread thread = new Thread() {
			public void run() {
				try {
					AsistentesResponse objectResponse = ServiceProxy.getAsistentes(idGroup);
					if (objectResponse != null) {
						if (objectResponse.getStatus().equals("OK")) {
							Message object = new Message();
							object.what = OK;
							object.obj = objectResponse;
							StatsActivity.this.handler.sendMessage(object);
						} else {
							StatsActivity.this.handler.sendEmptyMessage(KO);
							Log.i("Message_type", objectResponse.getStatus());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();

		// handleMessage takes no action on either OK or KO.
		handler = new Handler() {
			public void handleMessage(Message object) {
				if (object.what == OK) {
					AsistentesResponse obj = (AsistentesResponse) object.obj;

				}
				if (object.what == KO) {

				}
			}
		};
	}

	@Override
	protected void onStart() {
		Log.i("QRGun (StatsActivity)", "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.i("QRGun (StatsActivity)", "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i("QRGun (StatsActivity)", "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i("QRGun (StatsActivity)", "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("QRGun (StatsActivity)", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.quiet, R.anim.slide_down_back);
	}

	/**
	 * Adapter over stats. Each cell shows description in text1 and value in text2.
	 */
	private class StatsAdapter extends BaseAdapter {

		public boolean isEnabled(int position) {
			return (true);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.cell_stats, parent, false);
			}

			TextView txt = (TextView) convertView.findViewById(R.id.text1);
			txt.setText(stats.get(position).description);

			TextView txt2 = (TextView) convertView.findViewById(R.id.text2);
			txt2.setText(stats.get(position).value);

			txt.setFocusable(false);
			txt2.setFocusable(false);
			convertView.setDuplicateParentStateEnabled(false);

			return convertView;
		}

		/**
		 * Returns null when stats is empty, and the stats entry otherwise.
		 */
		public Object getItem(int position) {
			if (stats.size() > 0)
				return (stats.get(position));
			else
				return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public int getCount() {
			return (stats.size());
		}
	}

	/**
	 * Adapter over asistentes. All of a person's values go into one TextView, one per line.
	 */
	private class AsistAdapter extends BaseAdapter {

		public boolean isEnabled(int position) {
			return (true);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.cell_asistente, parent, false);
			}

			f2show assistant = asistentes.get(position);

			TextView txt = (TextView) convertView.findViewById(R.id.text1);

			// Each non-empty slot is added with a trailing newline, and qr is added last without
			// one. For example, f1 "Ana", f2 "" and qr "X1" give "Ana\nX1".
			String contenido = "";

			if (!isEmptyOrNull(assistant.f1))
				contenido += assistant.f1 + "\n";
			if (!isEmptyOrNull(assistant.f2))
				contenido += assistant.f2 + "\n";
			if (!isEmptyOrNull(assistant.f3))
				contenido += assistant.f3 + "\n";
			if (!isEmptyOrNull(assistant.f4))
				contenido += assistant.f4 + "\n";
			if (!isEmptyOrNull(assistant.f5))
				contenido += assistant.f5 + "\n";
			if (!isEmptyOrNull(assistant.f6))
				contenido += assistant.f6 + "\n";
			if (!isEmptyOrNull(assistant.f7))
				contenido += assistant.f7 + "\n";
			if (!isEmptyOrNull(assistant.f8))
				contenido += assistant.f8 + "\n";
			if (!isEmptyOrNull(assistant.f9))
				contenido += assistant.f9 + "\n";
			if (!isEmptyOrNull(assistant.f10))
				contenido += assistant.f10 + "\n";

			if (!isEmptyOrNull(assistant.qr))
				contenido += assistant.qr;

			txt.setText(contenido);

			txt.setFocusable(false);
			convertView.setDuplicateParentStateEnabled(false);

			return convertView;
		}

		/**
		 * True for null or "". Whitespace-only strings count as non-empty.
		 */
		public boolean isEmptyOrNull(String cadena) {
			boolean vacio = false;

			if (cadena == null || cadena.equals(""))
				vacio = true;

			return vacio;
		}

		public Object getItem(int position) {
			if (asistentes.size() > 0)
				return (asistentes.get(position));
			else
				return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public int getCount() {
			return (asistentes.size());
		}
	}

	/**
	 * Wires the three buttons. The search button switches between the counters view and the search
	 * panel, and the lupa button runs a search.
	 */
	private void setUpListeners() {
		btnExportar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportar();
			}
		});


		btnBuscador.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// quitar el teclado
				ocultarTeclado();
				// The panel is open, so close it, show the export button again, and rebuild the
				// counters.
				if (layBuscador.getVisibility() == View.VISIBLE)
				{
					// el buscador está visible, así que lo quitaré para mostrar los datos del evento
					getSupportActionBar().setSubtitle(event.eventName);
					listView.setVisibility(View.VISIBLE);
                    msgNoHay.setVisibility(View.GONE);
					btnBuscador.setText(getString(R.string.btnBuscarAsistente));
					btnExportar.setVisibility(View.VISIBLE);
					layBuscador.setVisibility(View.GONE);
					mostrarDatosEvento();
				}
				else
				{
					getSupportActionBar().setSubtitle(getString(R.string.buscarAsistenteTitle));
					btnBuscador.setText(getString(R.string.btnBuscarVolverEstadisticas));
					btnExportar.setVisibility(View.GONE);
					layBuscador.setVisibility(View.VISIBLE);
					// Emptying stats blanks the list while the panel is open. Because the export
					// button is hidden in this state, exportar never reads the empty list.
					stats =  new ArrayList<StatEntry>();
					listView.setAdapter(new StatsAdapter());
				}
			}
		});

		btnLupa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ocultarTeclado();
				// The search needs at least two characters, which also rules out the empty string.
				// Shorter input shows a prompt instead.
				if (!txtBuscar.getText().toString().equals("") && txtBuscar.getText().toString().length() >= 2)
				{
					// hacer la búsqueda en la BD
					buscarAsistentes();
				}
				else
				{
					mostrarMsg(getString(R.string.valIntroduceTexto));
				}
			}
		});

	}

	/**
	 * Runs the text search for this event and redraws the list from the new personas.
	 */
	private void buscarAsistentes() {
		QRGun.db.open();
		personas = QRGun.db.getPersonBySearch(txtBuscar.getText().toString(),event.eventName);
		QRGun.db.close();

		mostrarParticipantesBusqueda();
	}

	/**
	 * Builds the CSV from the counters, the event's field definitions, and every record of the
	 * event, writes it, and then uploads it. Any exception while preparing or writing shows the
	 * failure message. Upload failures are reported later in onPostExecute.
	 */
	private void exportar()
	{
		String nombreEvento = event.eventName;
		String lugarEvento = event.eventPlace;
		// eventDate and eventPlace may carry a suffix after the last "&". For example, place
		// "Hall&42" becomes lugar "Hall". The full string is kept when there is no "&" or when "&"
		// is the first character.
		int lastIndexDate = event.eventDate.lastIndexOf("&");
		int lastIndexPlace = event.eventPlace.lastIndexOf("&");
		String fechaEvento = (lastIndexDate > 0) ? event.eventDate.substring(0,event.eventDate.lastIndexOf("&")) : event.eventDate;
		lugarEvento = (lastIndexPlace>0) ? event.eventPlace.substring(0,event.eventPlace.lastIndexOf("&")): event.eventPlace;
		int avisoSalidas;
		String stringSalidas;

		// Any actions value other than "I" means exits are tracked. That value decides the Tipo
		// label and whether a "Total salidas" column is written.
		if (!event.actions.equals("I")) {
			stringSalidas = "Activado";
			avisoSalidas = 1;
		}
		else {
			stringSalidas = "Desactivado";
			avisoSalidas = 0;
		}

		String tipo = (avisoSalidas == 0) ? "Entradas" : "Entradas/Salidas";
		String numeroAsistentes = String.valueOf(asistentesTotales);
		// Read by position from stats. In entries-only mode the fourth row is not an exit count,
		// but salidasTotales is then set to "-1" and is never written.
		StatEntry entradasTotales = stats.get(2);
		StatEntry salidasTotales = stats.get(3);
		String numEntradas = entradasTotales.value;
		String numSalidas = salidasTotales.value;

		QRGun.db.open();
		List<DBField> fields = QRGun.db.getFieldsByEvent(event.eventName);
		QRGun.db.close();

		int num_fields = fields.size();

		String colNombre="-1",colEdad="-1",colEmpresa="-1",colDireccion="-1",colTelefono="-1",colMail="-1",colCampo7="-1",colCampo8="-1",colCampo9="-1",colCampo10="-1";

		// Each field's position k, not its name, decides which record attribute it labels. k=0 is
		// name, k=1 age, and so on up to k=9 for field10. Fields not marked for export get "-1",
		// and fields beyond the tenth are ignored. Columns the event does not define stay "-1" and
		// are left out too.
		for (int k=0; k<fields.size() ; k++) {
			DBField field = fields.get(k);
			if (k==0)
				colNombre = field.export==1 ? field.description : "-1";
			else if (k==1)
				colEdad = field.export==1 ? field.description : "-1";
			else if (k==2)
				colEmpresa = field.export==1 ? field.description : "-1";
			else if (k==3)
				colDireccion = field.export==1 ? field.description : "-1";
			else if (k==4)
				colTelefono = field.export==1 ? field.description : "-1";
			else if (k==5)
				colMail = field.export==1 ? field.description : "-1";
			else if (k==6)
				colCampo7 = field.export==1 ? field.description : "-1";
			else if (k==7)
				colCampo8 = field.export==1 ? field.description : "-1";
			else if (k==8)
				colCampo9 = field.export==1 ? field.description : "-1";
			else if (k==9)
				colCampo10 = field.export==1 ? field.description : "-1";
		}

		// All records of the event, not only the search result, go into the file.
		QRGun.db.open();
		Vector<RecordExport> items = QRGun.db.getRecordsByEvent(event.eventName);
		QRGun.db.close();
		try
		{

			File root = getExternalFilesDir(null);
			nombreArchivo = getNombreArchivo(CONCSV);
            nombreArchivoSinCsv = getNombreArchivo(SINCSV);

			CSVWriter writer = null;

			// The file name carries the time down to the second, so an existing file is found only
			// when two exports start within the same second. In that case the new rows are
			// appended.
			String ruta = root.getAbsolutePath() + File.separator + nombreArchivo;
			File file = new File(ruta);

			if (file.exists() && !file.isDirectory()) {
				FileWriter fileWriter = new FileWriter(ruta, true);
				writer = new CSVWriter(fileWriter);

			} else {
				// A new file is written in ISO-8859-1. The append branch uses FileWriter with the
				// platform default encoding.
				OutputStreamWriter outputStream = new OutputStreamWriter(new FileOutputStream(ruta), StandardCharsets.ISO_8859_1 );
				writer = new CSVWriter(outputStream);

			}
			/*
			Cabecera final:

			Nombre evento;Lugar del evento;fecha del evento;Tipo;AvisoEntradas;AvisoSalidas;Num Asistentes;Total entradas;Total salidas

			 */

			CabeceraCSV cab = new CabeceraCSV();
			cab.nombre = nombreEvento;
			cab.lugar = lugarEvento;
			cab.fecha = fechaEvento;
			cab.tipo = tipo;
			cab.avisoEntradas = "Activado";
			cab.avisoSalidas = stringSalidas;
			cab.numeroAsistentes = numeroAsistentes;
			cab.entradasTotales = numEntradas;

			// "-1" in salidasTotales tells toStringArray to drop the exit column from the summary
			// block.
			if (avisoSalidas != 0)			 {
				cab.salidasTotales = numSalidas;
			}
			else {
				cab.salidasTotales = "-1";
			}

			List<String[]> lista = toStringArray(items, cab,  colNombre, colEdad, colEmpresa,
                    colDireccion, colTelefono, colMail, colCampo7, colCampo8, colCampo9, colCampo10);

			writer.writeAll(lista);
			writer.close();


            // The dialog is shown on the UI thread before the task starts. The task's
            // onPostExecute dismisses it.
            pd.show();

            UploadFileToServer th = new UploadFileToServer();
            // The group code is the text after the last "&" in eventPlace. For example, "Hall&42"
            // gives "42". With no "&", lastIndexOf returns -1 and the whole place string is sent.
            th.codigoGrupo = event.eventPlace.substring(event.eventPlace.lastIndexOf("&") + 1);
            th.fileName = nombreArchivo;
            th.fileNameOnServer = nombreArchivoSinCsv;
            th.pd = pd;
            th.execute();

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			mostrarMsg(getString(R.string.msg_exportacionKo));
		}
	}

	/**
	 * Builds eventName followed by day, month, year, hour, minute, and second, each joined by "_".
	 * Every part except the year is zero-padded to two digits.
	 */
	public String getNombreArchivo(int conCsv) {
		Date date=new Date();//objeto de la clase Date

		int dia =date.getDate();
		String diaS ="";
		// Date.getMonth is zero-based and getYear counts from 1900, hence the +1 and +1900. For
		// example, month index 2 becomes "03".
		int mes=date.getMonth()+1;
		String mesS ="";
		int year=date.getYear()+1900;
		String yearS = String.valueOf(year);
		int hora = date.getHours();
		String horaS ="";
		int minutos = date.getMinutes();
		String minutosS ="";
		int segundos = date.getSeconds();
		String segundosS ="";

		diaS = String.format("%02d", dia);
		mesS = String.format("%02d",mes);
		horaS = String.format("%02d",hora);
		minutosS = String.format("%02d",minutos);
		segundosS = String.format("%02d",segundos);

		// CONCSV appends ".csv". Any other value returns the bare name, which is sent as
		// export_name.
		return (conCsv == CONCSV) ? event.eventName + "_" + diaS + "_" + mesS + "_" + yearS + "_" + horaS + "_" + minutosS + "_" + segundosS + ".csv" :
			event.eventName + "_" + diaS + "_" + mesS + "_" + yearS + "_" + horaS + "_" + minutosS + "_" + segundosS;
	}

	/**
	 * Produces the CSV rows in order: summary labels, summary values, a single-space spacer row,
	 * the record column headers, and then one row per record. The header row and data rows filter
	 * the same ten optional columns, so their lengths always match.
	 */
	private static List<String[]> toStringArray(List<RecordExport> data, CabeceraCSV cab, String colNombre,
												String colEdad, String colEmpresa,
												String colDireccion, String colTelefono, String colMail,
												String colCampo7, String colCampo8, String colCampo9,
												String colCampo10)
	{
		List<String[]> records = new ArrayList<String[]>();

		// The summary has eight columns in entries-only mode and nine when exits are tracked.
		if (cab.salidasTotales.equals("-1"))
		{
			String[] header = new String[] {"Evento", "Lugar", "Fecha", "Tipo", "Aviso entradas", "Aviso salidas", "Asistentes", "Total entradas"};
			records.add(header);

			String[] contenidoHeader = new String[] {cab.nombre, cab.lugar, cab.fecha, cab.tipo, cab.avisoEntradas, cab.avisoSalidas, cab.numeroAsistentes, cab.entradasTotales};
			records.add(contenidoHeader);

		}
		else
		{
			String[] header = new String[] {"Evento", "Lugar", "Fecha", "Tipo", "Aviso entradas", "Aviso salidas", "Asistentes", "Total entradas", "Total salidas"};
			records.add(header);

			String[] contenidoHeader = new String[] {cab.nombre, cab.lugar, cab.fecha, cab.tipo, cab.avisoEntradas, cab.avisoSalidas, cab.numeroAsistentes, cab.entradasTotales, cab.salidasTotales};
			records.add(contenidoHeader);
		}

		String[] space = new String[] {" "};
		records.add(space);

		List<String> nuevaCabecera = new ArrayList<String>();
		nuevaCabecera.add("qr");

		// The header starts with qr, then lists the label of each of the ten optional columns not
		// set to "-1", and ends with Evento, Tipo, Fecha, and Hora. For example, if only name and
		// mail are exported, it has seven columns.
		for (int k = 0; k < 10; k++) {
			boolean avanzar = false;
			String val = "";

			if (k==0) {
				avanzar =  !colNombre.equals("-1");
				val = colNombre;
			}
			else if (k==1) {
				avanzar =  !colEdad.equals("-1");
				val = colEdad;
			}
			else if (k==2) {
				avanzar =  !colEmpresa.equals("-1");
				val = colEmpresa;
			}
			else if (k==3) {
				avanzar =  !colDireccion.equals("-1");
				val = colDireccion;
			}
			else if (k==4) {
				avanzar =  !colTelefono.equals("-1");
				val = colTelefono;
			}
			else if (k==5) {
				avanzar =  !colMail.equals("-1");
				val = colMail;
			}
			else if (k==6) {
				avanzar =  !colCampo7.equals("-1");
				val = colCampo7;
			}
			else if (k==7) {
				avanzar =  !colCampo8.equals("-1");
				val = colCampo8;
			}
			else if (k==8) {
				avanzar =  !colCampo9.equals("-1");
				val = colCampo9;
			}
			else if (k==9) {
				avanzar =  !colCampo10.equals("-1");
				val = colCampo10;
			}

			if (avanzar)
				nuevaCabecera.add(val);

		}

		nuevaCabecera.add("Evento");
		nuevaCabecera.add("Tipo");
        nuevaCabecera.add("Fecha");
		nuevaCabecera.add("Hora");

		records.add(nuevaCabecera.toArray(new String[nuevaCabecera.size()]));

		// Each record is first laid out in fixed order as 15 values: qr, ten attribute values,
		// event, action, date, and time.
		for (RecordExport assistant:data)
		{

			String[] item ={assistant.getQr(),
					assistant.getName(),
					assistant.getAge(),
					assistant.getEnterprise(),
					assistant.getAddress(),
					assistant.getPhone(),
					assistant.getMail(),
					assistant.getField7(),
					assistant.getField8(),
					assistant.getField9(),
					assistant.getField10(),
					assistant.getEventName(),
					assistant.getAction(),
                    assistant.getDate(),
					assistant.getTime()};

			List<String> nuevaFila = new ArrayList<String>();

			// Index 0 (qr) and indices 11 to 14 are always kept. Indices 1 to 10 are kept only
			// when the matching column label is not "-1". In the name-and-mail example, the row
			// takes items 0, 1, 6, 11, 12, 13, and 14.
			for (int m=0; m<15 ; m++) {
				boolean avanzar=true;

				if (m==1)
					avanzar = !colNombre.equals("-1");
				else if (m==2)
					avanzar = !colEdad.equals("-1");
				else if (m==3)
					avanzar = !colEmpresa.equals("-1");
				else if (m==4)
					avanzar = !colDireccion.equals("-1");
				else if (m==5)
					avanzar = !colTelefono.equals("-1");
				else if (m==6)
					avanzar = !colMail.equals("-1");
				else if (m==7)
					avanzar = !colCampo7.equals("-1");
				else if (m==8)
					avanzar = !colCampo8.equals("-1");
				else if (m==9)
					avanzar = !colCampo9.equals("-1");
				else if (m==10)
					avanzar = !colCampo10.equals("-1");

				if (avanzar) {
					String val = item[m];
					nuevaFila.add(val);
				}
			}
			records.add(nuevaFila.toArray(new String[nuevaFila.size()]));
		}

		return records;
	}

	/**
	 * Looks up the event whose key is stored under the "event" preference, with "" as the default,
	 * and returns its name.
	 */
	public String getEventoActivo() {

		return QRGun.psManager.getEvent(QRGun.preferences.getString("event", "")).eventName;
	}

	/**
	 * Shows a modal dialog that cannot be cancelled. The OK button only closes it.
	 */
	public void mostrarMsg(String mensaje)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("QR Acceso");
		builder.setMessage(mensaje)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void ocultarTeclado() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Find the currently focused view, so we can grab the correct window token from it.
		View view = this.getCurrentFocus();
		// If no view has focus, there is no window token to use and nothing is hidden.
		if(view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void loadLayoutElements() {
	}

	private void configContent() {

	}

	// este método esta para realizar el cambio de codificación UTF-8 a LATIN1
	public static class StringFormatter{

		/**
		 * Encodes the characters as ISO-8859-1 bytes and decodes those bytes as UTF-8. This
		 * reverses text that was read with the wrong encoding; for example, "Ã©" becomes "é".
		 * Returns null if either charset is unsupported.
		 */
		public static String convertUTF8ToString(String s) {
			String out = null;
			try {
				out = new String(s.getBytes("ISO-8859-1"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
			return out;
		}

		public static String convertStringToUTF8(String s) {
			String out = null;
			try {
				// The reverse mapping: UTF-8 bytes read as ISO-8859-1, so "é" becomes "Ã©".
				out = new String(s.getBytes("UTF-8"), "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
			return out;
		}


	}

	/**
	 * Background Async task to upload the exported CSV file by making http request
	 */
	private class UploadFileToServer extends AsyncTask<Void, Integer, String> {

        /**
         * Set by exportar before execute. codigoGrupo becomes user_groups_id, fileName locates the
         * file, and fileNameOnServer becomes export_name.
         */
        public String codigoGrupo;
        public String fileName;
        public String fileNameOnServer;
        public ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected String doInBackground(Void... params) {
			return uploadFile();
		}

		@SuppressWarnings("deprecation")
		private String uploadFile() {
			String responseString = null;

			HttpClient httpclient = new DefaultHttpClient();
			// The endpoint is built by QRGunConstants.backend from Config.FILE_UPLOAD_URL.
			HttpPost httppost = new HttpPost(QRGunConstants.backend(Config.FILE_UPLOAD_URL));



			try {
				AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
						new AndroidMultiPartEntity.ProgressListener() {

							@Override
							public void transferred(long num) {
								// The transferred byte count is turned into a percentage of
								// totalSize. For example, 512 of 2048 bytes gives 25.
								// onProgressUpdate leaves the value unused.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});



				File root = getExternalFilesDir(null);
				// The same directory and name that exportar wrote to, so the upload sends the file
				// just created.
				String ruta = root.getAbsolutePath() + "/" + fileName;

				File sourceFile = new File(ruta);


				// Adding file data to http body
				entity.addPart("export_file", new FileBody(sourceFile));

				// Extra parameters if you want to pass to server
                entity.addPart("export_name", new StringBody(generales.reemplazarCaracteresEspeciales(fileNameOnServer)));
                // export_name is the file name without ".csv", passed through
                // generales.reemplazarCaracteresEspeciales first.
                entity.addPart("user_groups_id", new StringBody(codigoGrupo));

                // The length is stored before execute so that progress callbacks during the
                // transfer can divide by it.
                totalSize = entity.getContentLength();
				httppost.setEntity(entity);

                httppost.setHeader("Accept-Encoding", "UTF-8");
				// Making server call
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity r_entity = response.getEntity();

				int statusCode = response.getStatusLine().getStatusCode();
				// Only a 200 status returns the body. Other statuses and caught exceptions return
				// descriptive text, which then fails the status check in onPostExecute.
				if (statusCode == 200) {
					// Server response
					responseString = EntityUtils.toString(r_entity);
				} else {
					responseString = "Error occurred! Http Status Code: "
							+ statusCode;
				}

			} catch (ClientProtocolException e) {
				responseString = e.toString();
			} catch (IOException e) {
				responseString = e.toString();
			}

			return responseString;

		}

		@Override
		protected void onPostExecute(String result) {
            // The dialog is dismissed before the result is parsed, so the result dialog is never
            // hidden behind it.
            pd.dismiss();
			Log.e("", "Response from server: " + result);

			try {

                // result may be an error string or a non-JSON body when the upload fails. The
                // success message appears only when the status is "OK". Any other status shows the
                // failure message.
                BaseResponse args = (BaseResponse) JsonBuilder.fromJson(result, BaseResponse.class);
                if (args.getStatus().equals("OK")) {
                    mostrarMsg(getString(R.string.msg_exportacionOk) + "\n" + nombreArchivo);

                } else {
                    mostrarMsg(getString(R.string.msg_exportacionKo));
                }

			}
			catch (IOException ex)
            {
                ex.printStackTrace();
                mostrarMsg(getString(R.string.msg_exportacionKo));
            }


			super.onPostExecute(result);
		}

	}

	/**
	 * Holds the upload endpoint path used by UploadFileToServer, along with a directory-name
	 * constant.
	 */
	public class Config {
		public static final String IMAGE_DIRECTORY_NAME = "Android File Upload";
		public static final String FILE_UPLOAD_URL = "https://panel.scanner-app.example/api/v1/export.json";
	}
}
