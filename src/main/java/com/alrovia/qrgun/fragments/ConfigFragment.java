/*
 * Lets the user choose the e-mail address that exported records are sent to, and saves it under
 * "usuario" in the private "settings" preferences file. In onActivityCreated the views are looked
 * up through the activity, then filled by configContent, then wired by setupListeners. The update
 * button starts disabled and any edit enables it. A click validates the field, commits the
 * address, and confirms with an alert, with no network call in that handler. While started, the
 * fragment is ConnectionManager's user-info listener; those callbacks accept only a response whose
 * requestID matches and store username, mail and phone in the shared QRGun preferences.
 */
package com.alrovia.qrgun.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alrovia.QRGun;
import com.alrovia.QRGunUtils;
import com.alrovia.qrgun.R;
import com.alrovia.qrgun.managers.ConnectionManager;

import org.json.JSONObject;

public class ConfigFragment extends Fragment implements ConnectionManager.OnUpdateUserInfo {
    
    private TextView textViewUser;
    private EditText editTextMail;
    private EditText editTextPhone;

    /**
     * Starts disabled in configContent and is enabled by the TextWatcher on the mail field.
     */
    private Button buttonUpdate;
    /**
     * Progress dialog created on each update click; it is null until the first click, hence the
     * null checks before every dismiss.
     */
    private ProgressDialog hud;
    /**
     * Set by each update click and compared with the response's "requestID"; onStop sets it to
     * null so a late response fails that equals check.
     */
    private String requestID;

    private String emailUser;

    public ConfigFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Makes the activity rebuild its options menu for this screen.
        this.getActivity().supportInvalidateOptionsMenu();

        return inflater.inflate(R.layout.fragment_config, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i("QRGun (ConfigFragment)", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Order matters: configContent and setupListeners both use the views found here, and
        // listeners are attached last so the initial setText calls do not enable the button.
        loadLayoutElements();
        configContent();
        setupListeners();
    }

    @Override
    public void onStart() {
        Log.i("QRGun (ConfigFragment)", "onStart");
        super.onStart();

        // Registered only between onStart and onStop, so server callbacks reach this fragment only
        // while it is started.
        QRGun.connectionManager.setOnUpdateUserInfoListener(this);
    }

    @Override
    public void onResume() {
        Log.i("QRGun (ConfigFragment)", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i("QRGun (ConfigFragment)", "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i("QRGun (ConfigFragment)", "onStop");
        super.onStop();

        QRGun.connectionManager.setOnUpdateUserInfoListener(null);
        requestID = null;
        if (hud != null) hud.dismiss();

        // Hides the keyboard on the way out, using the mail field's window token.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextMail.getWindowToken(),0);
    }

    @Override
    public void onDestroy() {
        Log.i("QRGun (ConfigFragment)", "onDestroy");
        super.onDestroy();
    }

    private void loadLayoutElements(){
        textViewUser = (TextView) getActivity().findViewById(R.id.textViewUser);
        editTextMail = (EditText) getActivity().findViewById(R.id.editTextMail);
        editTextMail.setText(getNombreUsuario());

        buttonUpdate = (Button) getActivity().findViewById(R.id.buttonUpdate);
    }

    public String getNombreUsuario(){

        // Falls back to the registered mail when no address has been saved.
        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        return settings.getString("usuario", settings.getString("mail", ""));
    }

    private void configContent(){
        textViewUser.setText(QRGun.preferences.getString("username", ""));
        // Immediately overwritten below; both reads can differ because QRGun.preferences and the
        // "settings" file are read through separate objects.
        editTextMail.setText(QRGun.preferences.getString("mail", ""));
        // The "usuario" value from the "settings" file overwrites the "mail" value set just above,
        // so the mail field shows the stored recipient address, or the mail when none is saved.
        editTextMail.setText(getNombreUsuario());

        // Runs after the setText calls, so even when the TextWatcher is attached (as on the
        // refresh from onSuccessUpdateUserInfo), the button ends up disabled.
        buttonUpdate.setEnabled(false);
    }

    private void setupListeners() {

        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is reported before format validation, so each case gets its own
                // message.
                if (editTextMail.length() == 0){
                    QRGunUtils.showSimpleAlert(getActivity(), getString(R.string.configAtencion), getString(R.string.configEmailFalta));
                    return;
                }

                if (QRGunUtils.isValidEmail(editTextMail.getText()) == false){
                    QRGunUtils.showSimpleAlert(getActivity(), getString(R.string.configAtencion), getString(R.string.configEmailInvalido));
                    return;
                }
                // Keyboard is hidden before the progress dialog and alert appear.
                ocultarKeyboard();
                // Mostramos hud de actualización de datos de usuario
                hud = ProgressDialog.show(getActivity(),
                        "Actualizando datos de usuario",
                        "Por favor espera...", true, false);

                requestID = QRGunUtils.generateIdentifier();

                // Guardar el nuevo correo electrónico al que se enviarán los registros de acciones

                SharedPreferences.Editor editor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                // commit() writes synchronously, so EventsFragment.getNombreUsuario reads the new
                // address from the same file and key on its next export.
                editor.putString("usuario", editTextMail.getText().toString());
                editor.commit();
                // The save above is synchronous, so the hud is dismissed right after being shown.
                hud.dismiss();
                QRGunUtils.showSimpleAlert(getActivity(),
                        "QR Acceso",
                        getString(R.string.emailEnvioCambiada));
            }
        });

        editTextMail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change enables the button, even typing back the original value.
                buttonUpdate.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void ocultarKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextMail.getWindowToken(),0);
    }


    // Implementación de ConnectionManager.OnUpdateUserInfo

    @Override
    public void onSuccessUpdateUserInfo(JSONObject responseJSON) {
        Log.i("QRGun (ConfigFragment)", "onSuccessUpdateUserInfo");

        // A missing key or wrong type in any of the reads below throws, and the catch only logs
        // and dismisses the hud, without an alert.
        try {
            // Validación del formato del JSON recibido:
            String responseInfo = responseJSON.getString("cmd");
            String responseRequestID = responseJSON.getString("requestID");
            int responseCode = responseJSON.getInt("code");
            int responseStatusCode = responseJSON.getJSONObject("extraInfo").getInt("statusCode");
            String responseStatusMessage = responseJSON.getJSONObject("extraInfo").getString("statusMessage");

            // All three must hold: the command name, the request id of the last click, and code
            // 200; otherwise the response is ignored.
            if (responseInfo.equals("updateUserInfo")     // "cmd":"updateUserInfo"
                    && responseRequestID.equals(requestID)
                    && responseCode == 200) {              // "code":200

                // statusCode 0 means success; any other value shows the server's statusMessage.
                if (responseStatusCode == 0) {     // Usuario actualizado correctamente
                    // Guardamos las modificaciones en SharedPreferences
                    QRGun.preferencesEditor.putString("username", responseJSON.getJSONObject("extraInfo").getString("username"));
                    QRGun.preferencesEditor.putString("mail", responseJSON.getJSONObject("extraInfo").getString("mail"));
                    QRGun.preferencesEditor.putString("phone", responseJSON.getJSONObject("extraInfo").getString("phone"));
                    QRGun.preferencesEditor.commit();

                    if (hud != null) hud.dismiss();
                    QRGunUtils.showSimpleAlert(getActivity(),
                            getString(R.string.configAtencion),
                            "La informaci\u00c3\u00b3n de usuario ha sido actualizada");

                    // Reloads the labels from preferences; the setText here fires the TextWatcher,
                    // and configContent then disables the button again.
                    configContent();
                }
                else {
                    if (hud != null) hud.dismiss();
                    QRGunUtils.showSimpleAlert(getActivity(), "Error", responseStatusMessage);
                }
            }
        }
        catch (Exception e) {
            Log.e("QRGun (ConfigFragment)", "onSuccessUpdateUserInfo", e);
            if (hud != null) hud.dismiss();
        }
    }

    @Override
    public void onFailUpdateUserInfo() {
        // Called when the request could not reach the server; it dismisses the hud and shows a
        // connection error.
        Log.i("QRGun (ConfigFragment)", "onFailUpdateUserInfo");

        if (hud != null) hud.dismiss();
        QRGunUtils.showSimpleAlert(getActivity(), "Error", "No se pudo enviar la informaci\u00c3\u00b3n al servidor. Verifique el estado de su conexi\u00c3\u00b3n a internet");
    }

}
