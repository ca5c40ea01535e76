package com.alrovia.qrgun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.alrovia.QRGun;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import qrgunbackend.BackendStandIn;

/**
 * What the job tests share: the backend stand-in on this machine, a logged-in user of its data,
 * and ways to wait for the app's background work and to press what a user presses.
 */
public abstract class JobSupport {

    static final String USER = "ana@eventos.example";
    static final String PASSWORD = "clave2024";

    static BackendStandIn backend;
    static File uploads;

    @BeforeClass
    public static void startBackend() throws Exception {
        uploads = new File("target/uploads");
        backend = new BackendStandIn(new File("stubs/backend/data.json"), uploads);
    }

    @Before
    public void pointTheAppAtTheBackend() {
        // This is set again before every test because backendUnreachable and some tests overwrite
        // it. Without the reset, one test's unreachable or wrong address would carry into the
        // next.
        System.setProperty("qrgun.backend", backend.url());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        // The property is cleared so a later test class does not reach a stopped backend.
        System.clearProperty("qrgun.backend");
    }

    /** Runs the main looper until the condition holds, while the app's threads do their work. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // There are up to 800 rounds with a 25 ms sleep each, so the wait is about 20 s plus the
        // time spent idling and checking.
        for (int i = 0; i < 800; i++) {
            // Idling first runs the callbacks that background threads posted to the main looper,
            // so the condition sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        // One last check covers a condition met during the final sleep. Otherwise the test fails
        // with "timed out".
        assertTrue("timed out", condition.call());
    }

    /** Points the app at a port where nothing listens, as when there is no network. */
    static void backendUnreachable() throws Exception {
        // Port 0 takes a free port from the system. Closing it leaves an address where nothing
        // listens, so connections fail.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        System.setProperty("qrgun.backend", "http://127.0.0.1:" + closed.getLocalPort());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in from the login screen with a user of the stand-in's data. */
    static void logIn() throws Exception {
        login activity = Robolectric.buildActivity(login.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextUser)).setText(USER);
        ((EditText) activity.findViewById(R.id.editTextPass)).setText(PASSWORD);
        activity.register(null);
        // The app stores idUsuario only after the backend accepts the login, so this marks the
        // login as done.
        waitFor(() -> QRGun.preferences.contains("idUsuario"));
        // This takes the started screen's intent off the queue so it is not mistaken for one
        // started later.
        shadowOf(activity).getNextStartedActivity();
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
        return message == null ? "" : message.toString();
    }

    /** Whether the dialog on top is an alert (not a progress dialog) whose message starts so. */
    static boolean alertShowing(String start) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so the instanceof check alone would also match a
        // progress dialog.
        return dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog) && dialog.isShowing()
                && message(dialog).startsWith(start);
    }

    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /**
     * Creates an event from CreateEventActivity as a user does, for the group at the given
     * position of the logged-in user's groups, and waits until its attendees are stored.
     */
    static void createEvent(String name, int group, boolean entriesAndExits, boolean consecutiveWarning, boolean exitWarning) throws Exception {
        final CreateEventActivity activity = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        // The group list loads in the background, and the group spinner cannot be set before it
        // arrives.
        waitFor(() -> activity.lstGruposName != null);
        fillEventForm(activity, name, "Palacio", "12/12/2026");
        ((Spinner) activity.findViewById(R.id.spinnerActions)).setSelection(entriesAndExits ? 1 : 0);
        ((Spinner) activity.findViewById(R.id.spinnerGrupos)).setSelection(group);
        // Idling lets the selection listeners run before the toggles are set.
        idle();
        ((ToggleButton) activity.findViewById(R.id.toggleButtonConsecutiveEntry)).setChecked(consecutiveWarning);
        ((ToggleButton) activity.findViewById(R.id.toggleButtonExitWithNoEntry)).setChecked(exitWarning);
        activity.createEvent(null);
        idle();
        // Creating an event first asks for confirmation; the positive button confirms.
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // This also returns, without failing, when an alert starting "No hay" shows instead of the
        // screen finishing.
        waitFor(() -> activity.isFinishing() || alertShowing("No hay"));
    }

    static void fillEventForm(CreateEventActivity activity, String name, String place, String date) {
        ((EditText) activity.findViewById(R.id.editTextEventName)).setText(name);
        ((EditText) activity.findViewById(R.id.editTextEventPlace)).setText(place);
        ((EditText) activity.findViewById(R.id.editTextEventDate)).setText(date);
    }

    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }
}
