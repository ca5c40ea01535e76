/*
 * Collects a new event's name, place, date, action mode, warning toggles and attendee group, then
 * hands a filled DBEvent to a DialogCreateEvent. onCreate binds the views, fills the actions
 * spinner and wires the listeners. It then starts a background login with the stored credentials,
 * whose reply reaches handler and fills the groups spinner. The groups spinner listener keeps
 * idGrupoSel and idxGrupoSel in step with lstGrupos. createEvent refuses to go on while idGrupoSel
 * is still "-1" or while the local database already holds an event of the same name.
 */
package com.alrovia.qrgun;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alrovia.QRGun;
import com.alrovia.QRGunUtils;
import com.alrovia.qrgun.dialogs.DialogCreateEvent;
import com.alrovia.qrgun.messages.LoginRequest;
import com.alrovia.qrgun.messages.LoginResponse;
import com.alrovia.qrgun.models.DBEvent;
import com.alrovia.qrgun.models.UserGroup;
import com.alrovia.qrgun.webservices.ServiceProxy;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class CreateEventActivity extends ActionBarActivity implements DatePickerDialog.OnDateSetListener { 

	private EditText editTextEventName;
	private EditText editTextEventPlace;
	private EditText editTextEventDate;
	private Spinner spinnerActions;
	private Spinner spinnerGrupos;
	private ToggleButton toggleButtonConsecutiveEntry;
	private ToggleButton toggleButtonExitWithNoEntry;
	private TextView textViewInfoExitWithNoEntry;

	/**
	 * Display names for spinnerGrupos, index-aligned with lstGrupos when groups exist; when the
	 * login returns none it holds a single placeholder label while lstGrupos stays empty.
	 */
	List<String> lstGruposName;
	List<UserGroup> lstGrupos;
	private Handler handler; 
	private Handler handler2; 
	/**
	 * OK and KO are the Message.what codes the login thread posts to handler.
	 */
	private int OK = 200;
	private int KO = 100;
	/**
	 * "-1" means no group is chosen; it changes only when the login returns at least one group or
	 * the user picks one.
	 */
	String idGrupoSel = "-1";
	/**
	 * Index into lstGruposName for the chosen group; its default of 0 matches the first group that
	 * handler preselects.
	 */
	int idxGrupoSel;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_event);
		getSupportActionBar().setTitle(getString(R.string.addEvent));
		
		loadLayoutElements();
		configContent();
		setUpListeners();
		
		// Runs after the views are bound and the listeners are set, because its reply fills
		// spinnerGrupos.
		hacerLoginForGrupos();

		
	}

	@Override
	protected void onStart() {
		Log.i("QRGun (CreateEventActivity)", "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.i("QRGun (CreateEventActivity)", "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i("QRGun (CreateEventActivity)", "onPause");
		super.onPause();
		
	}

	@Override
	protected void onStop() {
		Log.i("QRGun (CreateEventActivity)", "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("QRGun (CreateEventActivity)", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.quiet, R.anim.slide_down_back);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Log.i("QRGun (CreateEventActivity)", "onDateSet");
		// monthOfYear is zero-based, so day 5 of month index 0 is written as 5/1/ followed by the
		// year.
		editTextEventDate.setText(dayOfMonth+"/"+(monthOfYear+1)+"/"+year);
	}

	public void createEvent(View view) {
		Log.i("QRGun (CreateEventActivity)", "createEvent");

		String alertTitle = getString(R.string.atencionTitle);
		String alertMessage = null;

		// The checks run in order; the first empty or unset field shows its alert and nothing else
		// happens.
		if (editTextEventName.length() == 0) {
			alertMessage = "Introduzca el nombre del evento";
			QRGunUtils.showSimpleAlert(this, alertTitle, alertMessage);
		} else
			if (editTextEventPlace.length() == 0) {
				alertMessage = "Introduzca el lugar del evento";
				QRGunUtils.showSimpleAlert(this, alertTitle, alertMessage);
			} else
				if (editTextEventDate.length() == 0) {
					alertMessage = "Introduzca la fecha del evento";
					QRGunUtils.showSimpleAlert(this, alertTitle, alertMessage);
				} else
					if (idGrupoSel.equals("-1")) {
						alertMessage = getString(R.string.val_seleccioneGrupo);
						QRGunUtils.showSimpleAlert(this, alertTitle, alertMessage);
					} else
						if(existeEvento(editTextEventName.getText().toString()))
						{
							//Aviso de que el nombre del evento ya existe
							alertMessage = getString(R.string.val_nombreEventoYaExiste);
							QRGunUtils.showSimpleAlert(this, alertTitle, alertMessage);

						}else {


							FragmentManager fm = getSupportFragmentManager();
							DialogCreateEvent dialogCreateEvent = new DialogCreateEvent();

							// idxGrupoSel picks the display name that belongs to idGrupoSel.
							dialogCreateEvent.nombreGrupoSel = lstGruposName.get(idxGrupoSel);

							DBEvent dbEvent = new DBEvent(); 

							dbEvent.eventName = editTextEventName.getText().toString();
							dbEvent.eventPlace = editTextEventPlace.getText().toString();
							dbEvent.eventDate = editTextEventDate.getText().toString();

							String nombreGrupo = lstGruposName.get(idxGrupoSel);

							// The group name is packed into the date field and the group id into
							// the place field, each after an "&"; for example, place "Hall" with
							// group id 7 becomes "Hall&7".
							dbEvent.eventDate=dbEvent.eventDate.concat("&").concat(nombreGrupo);
							dbEvent.eventPlace=dbEvent.eventPlace.concat("&").concat(idGrupoSel);

							// Position 0 is the entries-only option added in configContent and is
							// stored as "I"; the other option is stored as "I/O".
							if (spinnerActions.getSelectedItemPosition() == 0)
								dbEvent.actions = "I";
							else
								dbEvent.actions = "I/O";
							dbEvent.consecutiveEntryWarning = toggleButtonConsecutiveEntry.isChecked();
							dbEvent.exitWithNoEntryWarning = toggleButtonExitWithNoEntry.isChecked();

							dialogCreateEvent.setEvent(dbEvent);
							dialogCreateEvent.idGrupoSel = idGrupoSel;
							dialogCreateEvent.show(fm, "dialogCreateEvent");
						}
	}

	/**
	 * Opens the database, looks the name up, and closes it again. The result is dereferenced, so
	 * getEvento must return an object even when nothing matches. A result whose eventName is null
	 * or only one character long counts as not found.
	 */
	private boolean existeEvento(String name) {
		DBEvent evento;
		QRGun.db.open();
		
		evento = QRGun.db.getEvento(name);
		
		QRGun.db.close();
		
		if (evento.eventName==null || evento.eventName.length()<=1)
			return false;
		else return true;
	}

	private void loadLayoutElements() {
		editTextEventName = (EditText)findViewById(R.id.editTextEventName);
		editTextEventPlace = (EditText)findViewById(R.id.editTextEventPlace);
		editTextEventDate = (EditText)findViewById(R.id.editTextEventDate);
		spinnerActions = (Spinner)findViewById(R.id.spinnerActions);
		spinnerGrupos = (Spinner)findViewById(R.id.spinnerGrupos);
		toggleButtonConsecutiveEntry = (ToggleButton)findViewById(R.id.toggleButtonConsecutiveEntry);
		textViewInfoExitWithNoEntry = (TextView)findViewById(R.id.textViewInfoExitWithNoEntry);
		toggleButtonExitWithNoEntry = (ToggleButton)findViewById(R.id.toggleButtonExitWithNoEntry);
	}

	private void configContent() {
		
		// TYPE_NULL keeps the keyboard away, so the date only arrives through the picker and
		// onDateSet.
		editTextEventDate.setInputType(InputType.TYPE_NULL);

		String[] valores = {getString(R.string.soloEntradas), getString(R.string.entradasSalidas)};
		ArrayAdapter <String> adp1=new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,valores);
		adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerActions.setAdapter(adp1);
		// The exit-without-entry option stays hidden until spinnerActions selects the in/out mode.
		textViewInfoExitWithNoEntry.setVisibility(View.GONE);
		toggleButtonExitWithNoEntry.setVisibility(View.GONE);
	}
	
	/**
	 * Builds a new adapter over the current lstGruposName; handler calls it after that list is
	 * rebuilt.
	 */
	private void setComboGrupos()
	{
		ArrayAdapter <String> adp1=new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,lstGruposName);
		adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerGrupos.setAdapter(adp1);
	}



	private void setUpListeners() {

		editTextEventDate.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard for both text fields before the picker opens.
				imm.hideSoftInputFromWindow(editTextEventName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(editTextEventPlace.getWindowToken(), 0);

				final Calendar c = Calendar.getInstance();
				int mDay = c.get(Calendar.DAY_OF_MONTH);
				int mMonth = c.get(Calendar.MONTH);
				int mYear = c.get(Calendar.YEAR);

				// Launch Date Picker Dialog
				DatePickerDialog dialog = new DatePickerDialog(CreateEventActivity.this,  CreateEventActivity.this, mYear, mMonth, mDay);

				// The minimum date is now, so past days cannot be picked; on releases older than
				// Honeycomb no limit is set.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					dialog.getDatePicker().setMinDate(c.getTimeInMillis());

				dialog.show();
			}
		});
		
		spinnerActions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				Log.i("QRGun (CreateEventActivity)", "onItemSelected");
				
				if (position == 0) {
					textViewInfoExitWithNoEntry.setVisibility(View.GONE);
					toggleButtonExitWithNoEntry.setVisibility(View.GONE);
					// The toggle is reset on every selection change, so the exit warning is off
					// unless it is turned on after the mode is chosen.
					toggleButtonExitWithNoEntry.setChecked(false);
				}
				else {
					textViewInfoExitWithNoEntry.setVisibility(View.VISIBLE);
					toggleButtonExitWithNoEntry.setVisibility(View.VISIBLE);
					toggleButtonExitWithNoEntry.setChecked(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.i("QRGun (CreateEventActivity)", "onNothingSelected");
			}
		});
		
		spinnerGrupos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				Log.i("QRGun (CreateEventActivity)", "onItemSelected");				

				// When no groups came back, only the placeholder can be selected; lstGrupos is
				// empty and idGrupoSel stays "-1".
				if (lstGrupos.size()>0){
					UserGroup ug = lstGrupos.get(position);

					idGrupoSel = ug.getId();
					idxGrupoSel = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.i("QRGun (CreateEventActivity)", "onNothingSelected");

			}
		});
	}
	
	private void hacerLoginForGrupos() {

		// The dialog is not cancelable, so the user waits until the thread or handler dismisses
		// it.
		final ProgressDialog pd = new ProgressDialog(this);

		pd.setMessage("Espere por favor...");
		pd.setCancelable(false);
		pd.show();
		
		// The thread is started once handler is assigned below, so a quick reply finds it.
		Thread thread = new Thread() {
			public void run() {
				try{
					LoginRequest loginRequest = new LoginRequest();

					// Credentials come from the "settings" preferences; a missing value is sent as
					// an empty string.
					SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
					String usuario = settings.getString("usuario", "");
					String password = settings.getString("password", "");

					loginRequest.setUsername(usuario);
					loginRequest.setPassword(password);

					LoginResponse loginResponse = ServiceProxy.login(loginRequest);

					// An exception sends no message, so the groups are never loaded; only the
					// progress dialog is dismissed.
					if (loginResponse!=null)
					{
						if (loginResponse.getStatus().equals("OK"))
						{
							//Se manda un mensaje de OK
							pd.dismiss();
							Message message = new Message();
							message.what = OK;
							message.obj = loginResponse;
							handler.sendMessage(message);
						}else
						{
							pd.dismiss();
							handler.sendEmptyMessage(KO);
							Log.i("Message_type", loginResponse.getStatus());
						}
					} else {
						handler.sendEmptyMessage(KO);
					}
				}catch (Exception e)
				{
					pd.dismiss();
					e.printStackTrace();
				}
			}
		};

		// Created on the UI thread during onCreate, so handleMessage runs there and may change the
		// spinner adapter.
		handler = new Handler() {
			public void handleMessage(Message msg) {				
				
				pd.dismiss();
				
				if (msg.what == OK)
				{
					LoginResponse resp =(LoginResponse) msg.obj;
					lstGrupos = resp.getUser_groups();
					lstGruposName = new Vector<String>();
					
					// The first group's id is preselected to match the spinner's initial position
					// 0 and the default idxGrupoSel.
					if (lstGrupos.size() > 0) {
						UserGroup ug = lstGrupos.get(0);
						idGrupoSel = ug.getId();
						
						for (int i = 0; i< lstGrupos.size();i++)
						{
							String nombre = lstGrupos.get(i).getName();
							lstGruposName.add(nombre);					
						}
						setComboGrupos();
					}
					else {
						// With no groups, the spinner shows a single "no groups" label and
						// createEvent keeps rejecting.
						lstGruposName.add(getString(R.string.val_noHayGruposAsistentes));
						setComboGrupos();
					}					
				}
				if (msg.what == KO) {
					
					pd.dismiss();
				}							
			};
		};
		thread.start();
	}
	
	/**
	 * Shows a non-cancelable alert whose single OK button only closes it.
	 */
	public void mostrarMsg(String mensaje) {
		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
		dialogo1.setTitle("QR Acceso");
		dialogo1.setMessage(mensaje);
		dialogo1.setCancelable(false);
		dialogo1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1,
					int id) {

			}
		});
		dialogo1.create().show();
	
	}
}
