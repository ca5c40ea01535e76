/*
 * Shows the attendance history of one attendee for one event. onCreate reads the attendee name,
 * event name and QR value from the launching Intent, loads the matching records from the shared
 * QRGun.db, and either shows an empty-state message or fills the list. Each record becomes a
 * StatEntry, and StatsAdapter binds its description and value into a two-text cell, so stats must
 * be built before the adapter is set. The other lifecycle overrides only log.
 */
package com.alrovia.qrgun;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovia.QRGun;
import com.alrovia.qrgun.models.RecordExport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StatsAsistenteActivity extends ActionBarActivity {

	private ListView listView;
	private ArrayList<StatEntry> stats;
	String nombreAsistente;
	TextView msgNoHay;
	private int OK = 200;
	private int KO = 100;
	private Handler handler;

	public StatsAsistenteActivity() {
	}

	/* **************************************************** */
	/* ACTIVITY LIFECYCLE */
	/* **************************************************** */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats_asistente);
		nombreAsistente = getIntent().getStringExtra("nombreAsistente");
		String nombreEvento = getIntent().getStringExtra("eventName");
		// The event name and QR value are used only as query keys below and are not kept in
		// fields.
		String qr = getIntent().getStringExtra("qr");
		getSupportActionBar().setTitle(getString(R.string.opc_estadisticas));
		getSupportActionBar().setSubtitle(nombreAsistente);
		listView = (ListView) findViewById(R.id.listView);
		msgNoHay = (TextView) findViewById(R.id.msgNoHay);

		// The database is opened only around this single query, so the list later works from the
		// returned RecordExport list without touching the database again.
		QRGun.db.open();
		List<RecordExport> records = QRGun.db.getRecordsByEventAndQr(nombreEvento, qr);
		QRGun.db.close();
		// On an empty result the list is hidden and msgNoHay shown; stats and the adapter are then
		// never created.
		if (records.size() > 0) {
			msgNoHay.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			mostrarRegistrosAsistente(records);
		} else {
			msgNoHay.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}

	}

	/**
	 * Rebuilds stats from scratch with one StatEntry per record in query order, then attaches a
	 * new StatsAdapter that reads this field directly.
	 */
	private void mostrarRegistrosAsistente(List<RecordExport> records) {
		stats = new ArrayList<StatEntry>();
		for (int a = 0; a < records.size(); a++) {
			RecordExport record = records.get(a);
			// If the date cannot be parsed, getFechaBien returns null and string concatenation
			// puts the text null before the time.
			String description = getFechaBien(record.date) + " " + record.time;
			StatEntry entry = new StatEntry();
			entry.description = description;
			String act;
			if (record.action.equals("I"))
				act = "Entrada";
			else if (record.action.equals("O"))
				act = "Salida";
			else
				act = record.action;
			entry.value = act;
			stats.add(entry);

		}
		listView.setAdapter(new StatsAdapter());
	}

	@Override
	protected void onStart() { // Called when Activity is gonna be showed again
								// only if it is to go background
		Log.i("QRGun (StatsActivity)", "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() { // Called when Activity is showed again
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
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Reads the event key saved under the event preference and returns the name of the event
	 * psManager holds for it.
	 */
	public String getEventoActivo() {
		return QRGun.psManager.getEvent(QRGun.preferences.getString("event", "")).eventName;

	}

	/**
	 * setCancelable(false) blocks back and outside taps, so the dialog closes only through OK,
	 * whose empty handler relies on the dialog's default dismissal.
	 */
	public void mostrarMsg(String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("QR Acceso");
		alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();

	}

	/**
	 * Parses a yyyy-MM-dd string and re-formats it as dd/MM/yyyy; on a ParseException it prints
	 * the trace and returns null. Both formatters are built anew on each call.
	 */
	public static String getFechaBien(String fecha) {
		SimpleDateFormat parseador = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy");

		try {
			return formateador.format(parseador.parse(fecha));

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}

	/* **************************************************** */
	/* PRIVATE CLASSES */
	/* **************************************************** */

	private class StatsAdapter extends BaseAdapter {

		private StatsAdapter() {

		}

		/**
		 * Reuses convertView when the list supplies one and inflates cell_stats only otherwise,
		 * then writes the entry's description into text1 and its value into text2. Both text views
		 * are made non-focusable.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.cell_stats, parent, false);
			}
			TextView textView1 = (TextView) v.findViewById(R.id.text1);
			textView1.setText(stats.get(position).description);

			TextView textView2 = (TextView) v.findViewById(R.id.text2);
			textView2.setText(stats.get(position).value);
			textView1.setFocusable(false);
			textView2.setFocusable(false);
			v.setDuplicateParentStateEnabled(false);
			return v;
		}

		@Override
		public int getCount() {
			return stats.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null rather than indexing when stats is empty; otherwise position is taken
			// to be in range.
			if (stats.size() > 0)
				return stats.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so only the position tells rows apart.
			return 0;
		}

		public boolean isEnabled(int position) {
			return true;
		}

	}

	/**
	 * One list row: description holds the formatted date and time, value holds the action label.
	 */
	public class StatEntry {
		public String description;
		public String value;
	}

	private final class ListOnItemClickListener implements
			AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Log.i("tal", "cual");

		}
	}

	public class Config {
		// file upload url
		public static final String FILE_UPLOAD_URL = "http://qr.vendor.example/api/v1/export.json";

		public static final String IMAGE_DIRECTORY_NAME = "Android File Upload";
	}

}
