/*
 * Drives the login, contact web page and registration screens under Robolectric against the local
 * backend that JobSupport starts. For each form it checks the validation alerts shown before any
 * request, the preferences stored after a success, and the alert shown once the backend is made
 * unreachable. The tests call each activity's own register handler and read results from the
 * latest dialog, the next started intent and QRGun.preferences. waitFor is used wherever the
 * screen answers only after its background request returns.
 */
package com.alrovia.qrgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.alrovia.QRGun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends JobSupport {

    /**
     * Casts the view found by id to EditText, so the cast throws if the id names another kind of
     * view.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void logInChecksTheFormThenTheBackendAndStoresTheUser() throws Exception {
        final login activity = Robolectric.buildActivity(login.class).setup().get();

        // With both fields empty, the user check comes first, so the password alert only appears
        // once a user is typed. These alerts appear synchronously, so no waiting is needed.
        activity.register(null);
        assertTrue(message(latestAlert()).startsWith("Introduzca el usuario"));
        type(activity, R.id.editTextUser, USER);
        activity.register(null);
        assertTrue(message(latestAlert()).startsWith("Introduzca la contrase"));

        // A wrong password passes the form checks and reaches the backend. The rejection alert
        // arrives after the background call, and no activity is started.
        type(activity, R.id.editTextPass, "otra");
        activity.register(null);
        waitFor(() -> alertShowing(activity.getString(R.string.err_noLogin)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The correct credentials log in as user id "7" of the backend's data, and the id, mail,
        // display name and password are all stored in preferences.
        type(activity, R.id.editTextPass, PASSWORD);
        activity.register(null);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ContainerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("7", QRGun.preferences.getString("idUsuario", ""));
        assertEquals(USER, QRGun.preferences.getString("usuario", ""));
        assertEquals("Ana Ruiz", QRGun.preferences.getString("nombreUsuario", ""));
        assertEquals(PASSWORD, QRGun.preferences.getString("password", ""));

        // backendUnreachable points the app at a port that was just closed, so the same request
        // now fails to connect instead of getting a reply.
        backendUnreachable();
        activity.register(null);
        waitFor(() -> alertShowing("No se pudo enviar la informaci"));
    }

    @Test
    public void theContactLinkOpensTheWebPage() {
        login activity = Robolectric.buildActivity(login.class).setup().get();
        // Robolectric only records started intents, so the intent from the contact text is
        // replayed into a new paginaweb activity.
        click(activity.getWindow().getDecorView(), R.id.txtCrearCuenta);
        Intent intent = shadowOf(activity).getNextStartedActivity();

        paginaweb page = Robolectric.buildActivity(paginaweb.class, intent).setup().get();
        assertEquals("Web", page.getSupportActionBar().getTitle());
        assertEquals("https://www.vendor.example/contacto", shadowOf(findWebView(page)).getLastLoadedUrl());
    }

    private static WebView findWebView(android.app.Activity activity) {
        // This finds the WebView only while it is the first child of the content frame.
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void registerChecksTheMailAndRegistersANewUserOnce() throws Exception {
        final RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.editTextUser, "nuevo");
        type(activity, R.id.editTextPass, "1234");
        type(activity, R.id.editTextMail, "nuevo-correo");
        // A mail without the expected form is rejected locally, before any request is made.
        activity.register(null);
        assertTrue(message(latestAlert()).contains("no tiene formato correcto"));

        type(activity, R.id.editTextMail, "nuevo@correo.example");
        type(activity, R.id.editTextPhone, "600100200");
        // The phone is filled in only on this second attempt. The stored username, mail and phone
        // show that the successful registration was saved.
        activity.register(null);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ContainerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("nuevo", QRGun.preferences.getString("username", ""));
        assertEquals("nuevo@correo.example", QRGun.preferences.getString("mail", ""));
        assertEquals("600100200", QRGun.preferences.getString("phone", ""));

        // A fresh screen tries the same user name, and the backend's reply produces an
        // already-exists alert instead of a started activity.
        final RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(again, R.id.editTextUser, "nuevo");
        type(again, R.id.editTextPass, "1234");
        type(again, R.id.editTextMail, "nuevo@correo.example");
        again.register(null);
        waitFor(() -> alertShowing("El usuario nuevo ya existe"));

        // With the backend unreachable and a different user name, the failure reported is a send
        // error, not a duplicate.
        backendUnreachable();
        type(again, R.id.editTextUser, "otro");
        again.register(null);
        waitFor(() -> alertShowing("No se pudo enviar la información al servidor"));
    }
}
