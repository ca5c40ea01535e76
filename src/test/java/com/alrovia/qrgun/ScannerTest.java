/*
 * Exercises QRScannerFragment inside ContainerActivity. It covers when the reader exists, how
 * detected codes turn into preview and warning dialogs, and which records each button press stores
 * for event "Gala". Setup logs in, creates "Gala" with entries and exits and both warnings on, and
 * selects it in preferences; openScanner then opens the second tab. No camera is used: the tests
 * read the reader's private fields by reflection and call its listener directly, so they depend on
 * the field names qrReader, listener and running.
 */
package com.alrovia.qrgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovia.QRGun;
import com.alrovia.qrgun.fragments.QRScannerFragment;
import com.alrovia.qrgun.models.DBRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

import github.nisrulz.qreader.QRDataListener;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends JobSupport {

    /**
     * Kept so a test can pause, resume and recreate the same activity; container must be re-read
     * after each recreate.
     */
    private ActivityController<ContainerActivity> controller;
    private ContainerActivity container;

    @Before
    public void createAndSelectAnEventWithWarnings() throws Exception {
        // logIn must come first because createEvent loads the logged-in user's groups.
        logIn();
        // Group 0, entries and exits, with the consecutive-entry and exit-without-entry warnings
        // both on.
        createEvent("Gala", 0, true, true, true);
        QRGun.preferencesEditor.putString("event", "Gala").commit();
    }

    private QRScannerFragment openScanner() {
        controller = Robolectric.buildActivity(ContainerActivity.class).setup();
        container = controller.get();
        // Tab 1 holds the scanner; its fragment fills the content frame, so it is looked up by
        // that id.
        container.getSupportActionBar().selectTab(container.getSupportActionBar().getTabAt(1));
        idle();
        return (QRScannerFragment) container.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses, and
     * setAccessible lets private fields be read.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Hands a text to the reader's listener, as the camera would on reading a code. */
    private static void detect(QRScannerFragment scanner, String text) throws Exception {
        ((QRDataListener) field(field(scanner, "qrReader"), "listener")).onDetected(text);
        // Lets work that the listener posted to the main looper, such as showing a dialog, run
        // before the test looks for it.
        idle();
    }

    /**
     * The flag is cleared when a code is detected and set again when its dialog closes, as the
     * tests below check.
     */
    private static boolean reading(QRScannerFragment scanner) throws Exception {
        return (Boolean) field(field(scanner, "qrReader"), "running");
    }

    /**
     * Looks up the dialog fragment by tag in the current container, so after recreate it finds the
     * restored fragment.
     */
    private Dialog dialog(String tag) {
        return ((DialogFragment) container.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Each stored record of "Gala" as "qr action", in the order getRecordsForEvent returns them.
     */
    private static List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (DBRecord record : QRGun.psManager.getRecordsForEvent("Gala")) {
            actions.add(record.qr + " " + record.action);
        }
        return actions;
    }

    @Test
    public void withNoActiveEventOrNoCameraPermissionThereIsNoReader() throws Exception {
        // Camera permission is not granted yet, so there is no camera view, no reader, and an
        // alert with the missing-permission message.
        QRScannerFragment scanner = openScanner();
        assertNull(container.findViewById(R.id.camera_view));
        assertEquals(container.getString(R.string.msgSinPermisosQr), message(latestAlert()));
        assertNull(field(scanner, "qrReader"));

        // Permission is now granted, but the active event is empty, so there is still no reader.
        QRGun.preferencesEditor.putString("event", "").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanner = openScanner();
        assertNull(container.findViewById(R.id.camera_view));
        assertNull(field(scanner, "qrReader"));
    }

    @Test
    public void aDetectedCodeShowsItsPersonOrThatItIsNotOfTheEvent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRScannerFragment scanner = openScanner();
        assertTrue(container.findViewById(R.id.camera_view) != null && reading(scanner));

        // "QR-101" is not a code of the event. Reading stops and the not-found alert shows, and
        // its positive button starts reading again.
        detect(scanner, "QR-101");
        assertFalse(reading(scanner));
        assertEquals(container.getString(R.string.msg_qrNoEncontrado), message(latestAlert()));
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(reading(scanner));

        // A known code opens a preview listing two fields, and the second row's value is checked.
        // The negative button closes it without storing any record.
        detect(scanner, "QR-001");
        ListView fields = (ListView) dialog("dialogPreviewQR").findViewById(R.id.list);
        assertEquals(2, fields.getAdapter().getCount());
        TextView value = (TextView) fields.getAdapter().getView(1, null, fields).findViewById(R.id.textViewValue);
        assertEquals("Acme", value.getText().toString());
        press(dialog("dialogPreviewQR"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(reading(scanner));
        assertTrue(actions().isEmpty());

        // Pausing and resuming the activity leaves the reader running.
        controller.pause().resume();
        assertTrue(reading(scanner));
    }

    @Test
    public void entriesAndExitsAreRecordedWithTheirWarnings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRScannerFragment scanner = openScanner();

        // The positive button of the preview stores an entry, "I".
        detect(scanner, "QR-001");
        press(dialog("dialogPreviewQR"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("[QR-001 I]", actions().toString());
        assertTrue(reading(scanner));

        // A second entry for the same code raises the repeated-entry warning with a two-row list
        // and stops reading. Accepting it stores "Warning[I]" and then the entry itself.
        detect(scanner, "QR-001");
        press(dialog("dialogPreviewQR"), AlertDialog.BUTTON_POSITIVE);
        Dialog warning = dialog("dialogWarning");
        assertEquals(container.getString(R.string.entradaRepetida), ((TextView) warning.findViewById(R.id.textViewInfo)).getText().toString());
        assertEquals(2, ((ListView) warning.findViewById(R.id.list)).getAdapter().getCount());
        assertFalse(reading(scanner));
        press(warning, AlertDialog.BUTTON_POSITIVE);
        assertEquals("[QR-001 I, QR-001 Warning[I], QR-001 I]", actions().toString());
        assertTrue(reading(scanner));

        // The neutral button stores an exit, "O", as the fourth record (index 3).
        detect(scanner, "QR-001");
        press(dialog("dialogPreviewQR"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("QR-001 O", actions().get(3));

        // QR-002 has no entry, so its exit raises the warning with the repeated-exit text.
        // Declining stores only "Warning[O]" and no exit.
        detect(scanner, "QR-002");
        press(dialog("dialogPreviewQR"), AlertDialog.BUTTON_NEUTRAL);
        warning = dialog("dialogWarning");
        assertEquals(container.getString(R.string.salidaRepetida), ((TextView) warning.findViewById(R.id.textViewInfo)).getText().toString());
        press(warning, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[QR-001 I, QR-001 Warning[I], QR-001 I, QR-001 O, QR-002 Warning[O]]", actions().toString());
        assertTrue(reading(scanner));

        // The activity is recreated before each press, so the preview and the warning must survive
        // recreation and still act. Accepting stores records 5 and 6.
        detect(scanner, "QR-003");
        recreate();
        press(dialog("dialogPreviewQR"), AlertDialog.BUTTON_NEUTRAL);
        recreate();
        press(dialog("dialogWarning"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("[QR-003 Warning[O], QR-003 O]", actions().subList(5, 7).toString());
    }

    /** Recreates the main screen, as turning the device does. */
    private void recreate() {
        // recreate produces a new activity instance, so container is read again before any
        // fragment lookup.
        controller.recreate();
        container = controller.get();
        idle();
    }

    @Test
    public void theFlashItemSaysWhenTheDeviceHasNoFlash() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRScannerFragment scanner = openScanner();
        // RoboMenu lets the test build the options menu and pick its first item without a real
        // menu on screen.
        RoboMenu menu = new RoboMenu(container);
        container.onCreateOptionsMenu(menu);
        container.onOptionsItemSelected(menu.getItem(0));
        // The flash flag is set even though the device reports no flash, and the alert says there
        // is none.
        assertTrue(scanner.tieneFlashActivado);
        assertEquals("El dispositivo no dispone de flash", message(latestAlert()));

        Object reader = field(scanner, "qrReader");
        // Moving to tab 0 stops the old reader and puts a list where the camera view was.
        container.getSupportActionBar().selectTab(container.getSupportActionBar().getTabAt(0));
        idle();
        assertFalse((Boolean) field(reader, "running"));
        assertTrue(container.findViewById(R.id.camera_view) == null && container.findViewById(android.R.id.list) != null);
    }
}
