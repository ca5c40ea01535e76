/*
 * Signs a user in. register() checks that both fields are filled, hides the keyboard and calls
 * hacerLogin, which sends a LoginRequest through ServiceProxy on a background thread and posts the
 * outcome to a Handler on the UI thread. On success saveData writes the user id, name and typed
 * credentials to the settings preferences and opens ContainerActivity; a failed, missing or
 * throwing request shows an error. Between onStart and onStop the activity is also the connection
 * manager's listener for registerUser replies matching its requestID. A text link opens a contact
 * page in paginaweb.
 */
package com.alrovia.qrgun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alrovia.QRGun;
import com.alrovia.QRGunUtils;
import com.alrovia.qrgun.managers.ConnectionManager;
import com.alrovia.qrgun.messages.LoginRequest;
import com.alrovia.qrgun.messages.LoginResponse;
import com.alrovia.qrgun.models.Content;
import com.alrovia.qrgun.webservices.ServiceProxy;

import org.json.JSONObject;

public class login extends ActionBarActivity implements
		ConnectionManager.OnRegisterUserListener {

	private EditText editTextUser, editTextPass;
	private TextView txtCrearCuenta;
	private ProgressDialog hud;
	private String requestID;
	private Handler handler;
	private int OK = 200;
	private int KO = 100;


	/* **************************************************** */
	/* ACTIVITY LIFECYCLE */
	/* **************************************************** */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		getSupportActionBar().setTitle(getString(R.string.login));
		loadLayoutElements();
	}

	@Override
	protected void onStart() { // Called when Activity is gonna be showed again only if it is to go background
		Log.i("QRGun (RegisterActivity)", "onStart");
		super.onStart();
		// Set here and cleared in onStop, so connection manager callbacks reach this activity only
		// while it is started.
		QRGun.connectionManager.setOnRegisterUserListener(this);
	}

	@Override
	protected void onResume() {
		Log.i("QRGun (RegisterActivity)", "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i("QRGun (RegisterActivity)", "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i("QRGun (RegisterActivity)", "onStop");
		super.onStop();
		// Clearing the listener and requestID and dismissing hud together keep a late reply from
		// acting on a stopped screen.
		QRGun.connectionManager.setOnRegisterUserListener(null);
		requestID = null;
		if(hud != null)
			hud.dismiss();
	}

	@Override
	protected void onDestroy() {
		Log.i("QRGun (RegisterActivity)", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}

	/**
	 * Takes a View, matching a layout click handler. The user field is checked first, so with both
	 * fields empty only the user alert shows.
	 */
	public void register(View v) {
		if(editTextUser.length() == 0) {
			QRGunUtils.showSimpleAlert(login.this, "AtenciÃ³n", "Introduzca el usuario proporcionado por Examplia");
		} else if(editTextPass.length() == 0) {
			QRGunUtils.showSimpleAlert(login.this, "AtenciÃ³n", "Introduzca la contraseÃ±a proporcionada por Examplia");
		} else {
			ocultarKeyboard();
			hacerLogin();
		}
	}

	/* **************************************************** */
	/* PRIVATE METHODS */
	/* **************************************************** */

	private void hacerLogin() {
		// Final so both the worker thread and the handler below can dismiss it; not cancelable, so
		// the user waits for the outcome.
		final ProgressDialog pd = new ProgressDialog(login.this);
		pd.setMessage("Espere por favor...");
		pd.setCancelable(false);
		pd.show();
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					LoginRequest request = new LoginRequest();
					String username = editTextUser.getText().toString();
					String password = editTextPass.getText().toString();

					request.setUsername(username);
					request.setPassword(password);
					// The network call runs on this worker thread, off the UI thread; a null
					// response is reported as KO.
					LoginResponse response  = ServiceProxy.login(request);
					Message message;
					if (response != null) {
						// Only status OK passes the response to the handler; any other status is
						// logged and sent as KO.
						if(response.getStatus().equals("OK")){
							pd.dismiss();
							message = new Message();
							message.what = OK;
							message.obj = response;
							handler.sendMessage(message);
						}else {
							pd.dismiss();
							handler.sendEmptyMessage(KO);
							Log.i("Message_type", response.getStatus());
						}
					} else {
						handler.sendEmptyMessage(KO);
					}

				} catch (Exception e) {
					// Any exception in the request or in reading the status is reported through
					// onFailRegisterUser, posted to the UI thread because it shows a dialog.
					pd.dismiss();
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							onFailRegisterUser();
						}
					});
				}
			}
		};

		// Created on the UI thread after the thread object is built but before start(), so the
		// field is assigned by the time run() sends to it, and handleMessage runs where dialogs
		// may be shown.
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// This dismissal also covers the null-response path, where the worker sends KO
				// without closing the dialog.
				pd.dismiss();
				if (message.what == OK) {
					LoginResponse response = (LoginResponse) message.obj;
					saveData(response);
				}
				if (message.what == KO){
					pd.dismiss();
					mostrarMsg(getString(R.string.err_noLogin));
				}
			}
		};
		thread.start();
	}

	private void saveData(LoginResponse response){
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("settings", Activity.MODE_PRIVATE);
		// The ini flag is written once, on the first successful login, and left alone afterwards.
		if (preferences.getBoolean("ini", false) == false){
			SharedPreferences.Editor editorPreferences = preferences.edit();
			editorPreferences.putBoolean("ini", true);
			editorPreferences.commit();
		}

		String idUsuario = response.getUser_id().toString();
		String nombreUsuario = response.getUser_name().toString();
		String password = editTextPass.getText().toString();
		String usuario = editTextUser.getText().toString();


		// usuario and username both receive the typed user name; commit writes synchronously
		// before ContainerActivity opens.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("idUsuario", idUsuario);
		editor.putString("usuario",usuario);
		editor.putString("username", usuario);
		editor.putString("nombreUsuario", nombreUsuario);
		editor.putString("password", password);
		editor.commit();

		abrirHome();

	}
	private void abrirHome(){
		Intent intent = new Intent(this, ContainerActivity.class);
		startActivity(intent);
	}

	/* **************************************************** */
	/* CONNECTION MANAGER */
	/* **************************************************** */

	@Override
	public void onSuccessRegisterUser(JSONObject response) {
		Log.i("QRGun (RegisterActivity)", "onSuccessRegisterUser");

		try {
			String cmd 			= response.getString("cmd");
			String requestID 	= response.getString("requestID");
			int code 			= response.getInt("code");
			int statusCode 		= response.getJSONObject("extraInfo").getInt("statusCode");
			String statusMessage = response.getJSONObject("extraInfo").getString("statusMessage");

			// A reply is handled only when it is a registerUser reply carrying this activity's
			// current requestID with code 200; statusCode 0 in extraInfo means success, and any
			// other value shows statusMessage.
			if (cmd.equals("registerUser") && requestID.equals(this.requestID) && code == 200) {
				if (statusCode == 0) {
					// The returned username, mail and phone are saved first; then
					// ContainerActivity opens and finish() removes this screen from the back
					// stack.
					QRGun.preferencesEditor.putString("username", response.getJSONObject("extraInfo").getString("username"));
					QRGun.preferencesEditor.putString("mail", response.getJSONObject("extraInfo").getString("mail"));
					QRGun.preferencesEditor.putString("phone", response.getJSONObject("extraInfo").getString("phone"));
					QRGun.preferencesEditor.commit();

					startActivity(new Intent(this, ContainerActivity.class));
					if(hud != null)
						hud.dismiss();
					finish();
				} else {
					if(hud != null)
						hud.dismiss();
					QRGunUtils.showSimpleAlert(this, "Error", statusMessage);
				}
			}
		} catch (Exception e) {
			// A missing key or wrong type in the JSON ends here: it is logged and hud closed, with
			// no alert shown.
			Log.e("QRGun (RegisterActivity)", "onSuccessRegisterUser", e);
			if(hud != null)
				hud.dismiss();
		}
	}

	@Override
	public void onFailRegisterUser() {
		// Also reached from the login worker's catch block through runOnUiThread, so in that path
		// it runs on the UI thread.
		Log.i("QRGun (RegisterActivity)", "onFailRegisterUser");
		if(hud != null)
			hud.dismiss();
		QRGunUtils.showSimpleAlert(this, "Error", "No se pudo enviar la informaci" + (char)239 + (char)191 + "" + (char)189 + "n al servidor. Verifique el estado de su conexi" + (char)239 + (char)191 + "" + (char)189 + "n a internet");
	}

	private void loadLayoutElements() {
		editTextUser = (EditText) findViewById(R.id.editTextUser);
		editTextPass = (EditText) findViewById(R.id.editTextPass);
		txtCrearCuenta = (TextView) findViewById(R.id.txtCrearCuenta);

		txtCrearCuenta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirCrearCuenta();
			}

		});
	}
	/**
	 * Opens paginaweb with a Content titled Web that carries the contact page address as its
	 * extra.
	 */
	private void abrirCrearCuenta(){

		Content content = new Content();
		content.setTitle("Web");
		content.setUrl("https://www.vendor.example/contacto");
		Intent intent = new Intent(this, paginaweb.class);
		intent.putExtra("content", content);
		startActivity(intent);
	}
	private void ocultarKeyboard() {
		// getCurrentFocus returns null when no view has focus; then there is no window token to
		// hide the keyboard from and nothing is done.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The same non-cancelable, OK-only dialog is used here to report a failed login.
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

}
