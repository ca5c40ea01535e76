/*
 * Validates the registration form and sends it through the shared connection manager; replies come
 * back through the listener callbacks. The listener is registered in onStart and removed in
 * onStop, which also clears requestID and closes the progress dialog, so a late reply cannot
 * match. A freshly generated requestID ties a reply to its request. On success the username, mail
 * and phone are stored in preferences, ContainerActivity opens, and this screen finishes.
 */
package com.alrovia.qrgun;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.alrovia.QRGun;
import com.alrovia.QRGunUtils;
import com.alrovia.qrgun.managers.ConnectionManager;

import org.json.JSONObject;

public class RegisterActivity extends ActionBarActivity implements ConnectionManager.OnRegisterUserListener {

	private EditText editTextUser;
	private EditText editTextPass;
	private EditText editTextMail;
	private EditText editTextPhone;

	private ProgressDialog hud;
	/**
	 * Null until register sends a request, and cleared again in onStop.
	 */
	private String requestID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		getSupportActionBar().setTitle("Registro");
		
		loadLayoutElements();
	}

	@Override
	protected void onStart() {
		Log.i("QRGun (RegisterActivity)", "onStart");
		super.onStart();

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

		QRGun.connectionManager.setOnRegisterUserListener(null);
		this.requestID = null;

		if (this.hud != null) {
			hud.dismiss();
		}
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


	public void register(View view) {
		Log.i("QRGun (RegisterActivity)", "Register");
		//Validamos campos obligatorios
		if (editTextUser.length() == 0)
			QRGunUtils.showSimpleAlert(this, "Atención", "Introduzca el usuario proporcionado por Acme");
		else if (editTextPass.length() == 0)
			QRGunUtils.showSimpleAlert(this, "Atención", "Introduzca la contraseña proporcionada por Acme");
		else if (editTextPass.getText().length()<4)
			QRGunUtils.showSimpleAlert(this, "Atención", "La contraseña debe tener al menos 4 caracteres");
		else if (editTextMail.length() == 0)
			QRGunUtils.showSimpleAlert(this, "Atención", "Introduzca su dirección de Email");
		else if (!QRGunUtils.isValidEmail(editTextMail.getText()))
			QRGunUtils.showSimpleAlert(this, "Atención", "La dirección de Email especificada no tiene formato correcto");
		else
		{
			// The dialog is indeterminate and not cancelable; only the callbacks or onStop dismiss
			// it.
			this.hud = ProgressDialog.show(this, "Registrando usuario", "Por favor espera...", true, false);

			//Enviamos la petición de registro de usuario
			this.requestID = QRGunUtils.generateIdentifier();
			QRGun.connectionManager.registerUser(this.requestID, editTextUser.getText().toString(), editTextPass.getText().toString(), editTextMail.getText().toString(), editTextPhone.getText().toString());
		}
	}

	@Override
	public void onSuccessRegisterUser(JSONObject messageResponse) {
		Log.i("QRGun (RegisterActivity)", "onSuccessRegisterUser");

		try {
			// A missing key or a missing extraInfo throws; the catch below closes the dialog
			// without an alert.
			String cmd = messageResponse.getString("cmd");
			String rID = messageResponse.getString("requestID");
			int code = messageResponse.getInt("code");

			int statusCode = messageResponse.getJSONObject("extraInfo").getInt("statusCode");
			String statusMessage = messageResponse.getJSONObject("extraInfo").getString("statusMessage");

			// Replies to another request are ignored. One to this request is accepted only as a
			// registerUser reply with code 200 and statusCode 0; any other closes the progress dialog
			// and shows the server's statusMessage.
			if (cmd.equals("registerUser") && rID.equals(this.requestID) && code == 200 && statusCode == 0) {
				QRGun.preferencesEditor.putString("username", messageResponse.getJSONObject("extraInfo").getString("username"));
				QRGun.preferencesEditor.putString("mail", messageResponse.getJSONObject("extraInfo").getString("mail"));
				QRGun.preferencesEditor.putString("phone", messageResponse.getJSONObject("extraInfo").getString("phone"));
				// commit writes the values synchronously, before ContainerActivity starts.
				QRGun.preferencesEditor.commit();

				Intent intentContainer = new Intent(this, ContainerActivity.class);
				startActivity(intentContainer);

				if (this.hud != null) {
					hud.dismiss();
				}

				// Finishing removes the form from the back stack, so Back from the container does
				// not return here.
				finish();
			}
			else if (rID.equals(this.requestID)) {
				if (this.hud != null) {
					hud.dismiss();
				}

				QRGunUtils.showSimpleAlert(this, "Error", statusMessage);
			}
		} catch (Exception e) {
			Log.e("QRGun (RegisterActivity)", "onSuccessRegisterUser", e);

			if(this.hud != null) {
				hud.dismiss();
			}
		}
	}

	@Override
	public void onFailRegisterUser() {
		Log.i("QRGun (RegisterActivity)", "onFailRegisterUser");

		if (this.hud != null) {
			hud.dismiss();
		}

		QRGunUtils.showSimpleAlert(this, "Error", "No se pudo enviar la información al servidor. Verifique el estado de su conexión a internet");
	}


	private void loadLayoutElements() {
		editTextUser = (EditText)findViewById(R.id.editTextUser);
		editTextPass = (EditText)findViewById(R.id.editTextPass);
		editTextMail = (EditText)findViewById(R.id.editTextMail);
		editTextPhone = (EditText)findViewById(R.id.editTextPhone);
	}
}
