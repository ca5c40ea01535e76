/*
 * Drives the main screen, event creation and configuration under Robolectric, checking both the UI
 * and what ends up in the database and preferences. Each test logs in first. Tests that need an
 * event create it with createEvent before opening the main screen with openEvents, so the list is
 * built after the data exists. Background work is awaited with idle and waitFor before any
 * assertion, and dialogs are answered through their buttons with press.
 */
package com.alrovia.qrgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrovia.QRGun;
import com.alrovia.qrgun.fragments.ConfigFragment;
import com.alrovia.qrgun.fragments.EventsFragment;
import com.alrovia.qrgun.fragments.QRScannerFragment;
import com.alrovia.qrgun.models.DBField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends JobSupport {

    /**
     * Set by openEvents; tests that never open the main screen leave it null, so shown() and
     * container may only be used after openEvents.
     */
    private ActivityController<ContainerActivity> controller;
    private ContainerActivity container;

    /**
     * Only logs in; each test opens the main screen itself through openEvents, after creating any
     * data it should show.
     */
    @Before
    public void logInAndOpenTheMainScreen() throws Exception {
        logIn();
    }

    /**
     * setup runs create, start and resume, which selects the first tab, and idle lets pending work
     * run before the shown fragment is cast to EventsFragment.
     */
    private EventsFragment openEvents() {
        controller = Robolectric.buildActivity(ContainerActivity.class).setup();
        container = controller.get();
        idle();
        return (EventsFragment) shown();
    }

    /**
     * Whatever fragment currently fills the content area that ContainerActivity swaps on tab
     * changes.
     */
    private Fragment shown() {
        return container.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Builds a fresh row view from the adapter, passing null so nothing is recycled; it reflects
     * the adapter's data at call time.
     */
    private View row(EventsFragment events, int position) {
        return events.getListAdapter().getView(position, null, events.getListView());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theMainScreenShowsOneTabAtATimeWithItsMenuAndAsksForTheCamera() {
        EventsFragment events = openEvents();
        assertEquals(3, container.getSupportActionBar().getTabCount());
        assertEquals(2, shadowOf(container).getLastRequestedPermission().requestCode);

        RoboMenu menu = new RoboMenu(container);
        container.onCreateOptionsMenu(menu);
        assertEquals(container.getString(R.string.addEvent), menu.getItem(0).getTitle());
        container.onOptionsItemSelected(menu.getItem(0));
        assertEquals(CreateEventActivity.class.getName(), shadowOf(container).getNextStartedActivity().getComponent().getClassName());

        // The tab's fragment transaction is committed asynchronously, so idle runs it before
        // shown() is checked.
        container.getSupportActionBar().selectTab(container.getSupportActionBar().getTabAt(1));
        idle();
        assertTrue(shown() instanceof QRScannerFragment);
        menu = new RoboMenu(container);
        container.onCreateOptionsMenu(menu);
        assertEquals("Flash", menu.getItem(0).getTitle());

        container.getSupportActionBar().selectTab(container.getSupportActionBar().getTabAt(2));
        idle();
        assertTrue(shown() instanceof ConfigFragment);
        menu = new RoboMenu(container);
        container.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void withNoEventsThePlaceholderLeadsToCreatingOne() {
        openEvents();
        View placeholder = container.findViewById(R.id.placeholderInfo);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        placeholder.performClick();
        assertEquals(CreateEventActivity.class.getName(), shadowOf(container).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createEventChecksTheFormInOrder() throws Exception {
        final CreateEventActivity activity = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        activity.createEvent(null);
        assertEquals("Introduzca el nombre del evento", message(latestAlert()));
        fillEventForm(activity, "Gala", "", "");
        activity.createEvent(null);
        assertEquals("Introduzca el lugar del evento", message(latestAlert()));
        fillEventForm(activity, "Gala", "Palacio", "");
        activity.createEvent(null);
        assertEquals("Introduzca la fecha del evento", message(latestAlert()));
        fillEventForm(activity, "Gala", "Palacio", "12/12/2026");
        // The group list loads in the background and lstGruposName stays null until it arrives, so
        // the spinner count is read only after that.
        waitFor(() -> activity.lstGruposName != null);
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinnerGrupos)).getCount());
        // Creating Gala outside this activity makes the name in the still-open form a duplicate.
        createEvent("Gala", 0, false, false, false);
        activity.createEvent(null);
        assertEquals(activity.getString(R.string.val_nombreEventoYaExiste), message(latestAlert()));

        // The stored user is switched before the second activity is built, so it loads groups for
        // that address, which this test expects to have none.
        QRGun.preferencesEditor.putString("usuario", "sin.grupos@eventos.example").commit();
        final CreateEventActivity noGroups = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        waitFor(() -> noGroups.lstGruposName != null);
        assertEquals(noGroups.getString(R.string.val_noHayGruposAsistentes), ((Spinner) noGroups.findViewById(R.id.spinnerGrupos)).getSelectedItem());
        fillEventForm(noGroups, "Otra", "Palacio", "12/12/2026");
        noGroups.createEvent(null);
        assertEquals(noGroups.getString(R.string.val_seleccioneGrupo), message(latestAlert()));
    }

    @Test
    public void creatingAnEventStoresItsAttendeesAndListsIt() throws Exception {
        createEvent("Gala", 0, false, false, false);

        QRGun.db.open();
        List<DBField> fields = QRGun.db.getFieldsByEvent("Gala");
        int attendees = QRGun.db.getAsistentesByEvent("Gala");
        String name = QRGun.db.getPersonByQrEvent("QR-002", "Gala").name;
        QRGun.db.close();
        assertEquals(3, fields.size());
        assertEquals("Nombre", fields.get(0).description);
        assertEquals(0, fields.get(1).display);
        assertEquals(0, fields.get(2).export);
        assertEquals(3, attendees);
        assertEquals("Luis Gómez", name);

        EventsFragment events = openEvents();
        View row = row(events, 0);
        assertEquals("Gala", text(row, R.id.eventName));
        assertEquals("Palacio", text(row, R.id.eventPlace));
        assertEquals("12/12/2026", text(row, R.id.eventDate));
        assertEquals("Congreso", text(row, R.id.eventBBDD));
        assertEquals(View.GONE, row.findViewById(R.id.imageViewSelector).getVisibility());
        assertEquals(View.GONE, container.findViewById(R.id.placeholderInfo).getVisibility());
    }

    @Test
    public void aGroupWithNoAttendeesOrAFailedDownloadLeavesNoEvent() throws Exception {
        createEvent("Vacío", 2, false, false, false);
        assertTrue(alertShowing("No hay asistentes cargados para ese grupo"));
        assertTrue(QRGun.psManager.getEvents().isEmpty());

        final CreateEventActivity activity = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        waitFor(() -> activity.lstGruposName != null);
        fillEventForm(activity, "Gala", "Palacio", "12/12/2026");
        activity.createEvent(null);
        // idle lets the confirmation dialog appear, and the backend becomes unreachable only after
        // that, so the failure hits the attendee download started by the positive button.
        idle();
        backendUnreachable();
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> alertShowing("No se pudo obtener el listado de asistentes"));
        assertTrue(QRGun.psManager.getEvents().isEmpty());
    }

    @Test
    public void tappingAnEventAndSelectingItMakesItActive() throws Exception {
        createEvent("Gala", 0, false, false, false);
        EventsFragment events = openEvents();
        events.onListItemClick(events.getListView(), row(events, 0), 0, 0);
        idle();
        // recreate replaces the activity object, so container and the shown fragment are fetched
        // again.
        controller.recreate();
        container = controller.get();
        idle();
        events = (EventsFragment) shown();
        AlertDialog preview = (AlertDialog) ((android.support.v4.app.DialogFragment)
                container.getSupportFragmentManager().findFragmentByTag("dialogPreviewEvent")).getDialog();
        assertEquals("Gala", ((TextView) preview.findViewById(R.id.textViewEventName)).getText().toString());
        assertEquals("Congreso", ((TextView) preview.findViewById(R.id.txtGrupoAsistentes)).getText().toString());
        press(preview, AlertDialog.BUTTON_POSITIVE);

        assertEquals("Gala", QRGun.preferences.getString("event", ""));
        assertEquals(View.VISIBLE, row(events, 0).findViewById(R.id.imageViewSelector).getVisibility());
        assertEquals("Gala", container.getSupportActionBar().getTitle());
        assertEquals("Palacio", container.getSupportActionBar().getSubtitle());
    }

    @Test
    public void deletingTheActiveEventRemovesItsRecordsAndClearsIt() throws Exception {
        createEvent("Gala", 0, false, false, false);
        createEvent("Feria", 1, false, false, false);
        QRGun.preferencesEditor.putString("event", "Gala").commit();
        com.alrovia.qrgun.models.DBRecord record = new com.alrovia.qrgun.models.DBRecord();
        record.qr = "QR-001";
        record.eventName = "Gala";
        record.action = "I";
        record.date = "2026-12-12";
        record.time = "10:00:00";
        // The record is inserted through psManager, the same store the delete is expected to
        // clear.
        QRGun.psManager.insertRecord(record);
        EventsFragment events = openEvents();

        click(row(events, 0), R.id.buttonDeleteEvent);
        AlertDialog confirm = latestAlert();
        assertTrue(message(confirm).endsWith("el evento \"Gala\"?"));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals("", QRGun.preferences.getString("event", "x"));
        assertEquals("", container.getSupportActionBar().getTitle());
        assertTrue(QRGun.psManager.getRecordsForEvent("Gala").isEmpty());
        assertEquals(1, events.getListAdapter().getCount());

        ListView list = events.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, row(events, 0), 0, 0);
        idle();
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, events.getListAdapter().getCount());
        assertEquals(View.VISIBLE, container.findViewById(R.id.placeholderInfo).getVisibility());
    }

    @Test
    public void changingTheGroupReplacesTheAttendees() throws Exception {
        createEvent("Gala", 1, false, false, false);
        final EventsFragment events = openEvents();
        click(row(events, 0), R.id.btnCambiarGrupo);
        final AlertDialog dialog = (AlertDialog) ((android.support.v4.app.DialogFragment)
                container.getSupportFragmentManager().findFragmentByTag("dialogChangeGroup")).getDialog();
        final Spinner groups = (Spinner) dialog.findViewById(R.id.spinnerGrupos);
        // The dialog's spinner gets its adapter only after the groups load, so the selection waits
        // for it.
        waitFor(() -> groups.getAdapter() != null);
        groups.setSelection(0);
        idle();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The change runs in the background; waiting until a freshly built row shows "Congreso"
        // marks its end before the database is read.
        waitFor(() -> "Congreso".equals(text(row(events, 0), R.id.eventBBDD)));

        QRGun.db.open();
        int attendees = QRGun.db.getAsistentesByEvent("Gala");
        boolean linked = QRGun.db.getPersonByQrEvent("QR-002", "Gala").id != -1;
        boolean unlinked = QRGun.db.getPersonByQrEvent("QR-101", "Gala").id == -1;
        int fields = QRGun.db.getFieldsByEvent("Gala").size();
        QRGun.db.close();
        assertEquals(3, attendees);
        assertTrue(linked && unlinked);
        assertEquals(3, fields);
        assertEquals("Palacio", text(row(events, 0), R.id.eventPlace));
    }

    @Test
    public void theConfigurationSavesOnlyAValidMail() {
        EventsFragment events = openEvents();
        container.getSupportActionBar().selectTab(container.getSupportActionBar().getTabAt(2));
        idle();
        assertEquals(USER, ((TextView) container.findViewById(R.id.textViewUser)).getText().toString());
        TextView mail = (TextView) container.findViewById(R.id.editTextMail);
        assertEquals(USER, mail.getText().toString());

        mail.setText("");
        // The click goes through the window's decor view, so the button is found anywhere in the
        // activity's views.
        click(container.getWindow().getDecorView(), R.id.buttonUpdate);
        assertEquals(container.getString(R.string.configEmailFalta), message(latestAlert()));
        mail.setText("registros@");
        click(container.getWindow().getDecorView(), R.id.buttonUpdate);
        assertEquals(container.getString(R.string.configEmailInvalido), message(latestAlert()));
        mail.setText("registros@eventos.example");
        click(container.getWindow().getDecorView(), R.id.buttonUpdate);
        assertEquals(container.getString(R.string.emailEnvioCambiada), message(latestAlert()));
        assertEquals("registros@eventos.example", QRGun.preferences.getString("usuario", ""));
    }
}
