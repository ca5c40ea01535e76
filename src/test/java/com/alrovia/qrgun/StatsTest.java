/*
 * Tests the statistics, search and export features reached from the events list. Setup logs in,
 * creates three events and stores six records directly through psManager. It then opens
 * ContainerActivity and takes the events list fragment from its content frame. Tests find a row by
 * event name, click its buttons and replay the intent the container started to build the next
 * activity. rows turns any list into "text1=text2" strings so a whole screen compares as one
 * string. The export tests read the CSV from the external files directory and, for the upload, the
 * copy the backend saved under uploads.
 */
package com.alrovia.qrgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovia.QRGun;
import com.alrovia.qrgun.fragments.EventsFragment;
import com.alrovia.qrgun.models.DBRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatsTest extends JobSupport {

    /**
     * Set again before each test, so each test gets a new container and fragment.
     */
    private ActivityController<ContainerActivity> controller;
    private ContainerActivity container;
    private EventsFragment events;

    @Before
    public void createEventsWithRecords() throws Exception {
        logIn();
        // "Gala Año" records entries only, "Feria" entries and exits, both for group 0; "Curso"
        // belongs to the user's second group.
        createEvent("Gala Año", 0, false, false, false);
        createEvent("Feria", 0, true, false, false);
        createEvent("Curso", 1, false, false, false);
        // Gala Año gets entries for QR-001 and QR-002 plus an entry warning. Feria gets the same
        // two entries plus an exit for QR-001.
        record("Gala Año", "QR-001", "I", "10:00:00");
        record("Gala Año", "QR-001", "Warning[I]", "10:05:00");
        record("Gala Año", "QR-002", "I", "10:06:00");
        record("Feria", "QR-001", "I", "10:00:00");
        record("Feria", "QR-002", "I", "10:01:00");
        record("Feria", "QR-001", "O", "11:30:00");
        controller = Robolectric.buildActivity(ContainerActivity.class).setup();
        container = controller.get();
        idle();
        // The container's startup intent, if any, is discarded, so later getNextStartedActivity
        // calls see only what the tests start.
        shadowOf(container).getNextStartedActivity();
        events = (EventsFragment) container.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Stores a record with a fixed date straight into the local store, with no scan and no
     * request.
     */
    private static void record(String event, String qr, String action, String time) {
        DBRecord record = new DBRecord();
        record.eventName = event;
        record.qr = qr;
        record.action = action;
        record.date = "2026-12-12";
        record.time = time;
        QRGun.psManager.insertRecord(record);
    }

    /**
     * Builds each adapter view until its event name matches, and throws an AssertionError naming
     * the event if none does.
     */
    private View row(String eventName) {
        for (int i = 0; i < events.getListAdapter().getCount(); i++) {
            View row = events.getListAdapter().getView(i, null, events.getListView());
            if (((TextView) row.findViewById(R.id.eventName)).getText().toString().equals(eventName)) {
                return row;
            }
        }
        throw new AssertionError(eventName);
    }

    /**
     * The intent started by the row's stats button is replayed into a new StatsActivity.
     */
    private StatsActivity openStats(String eventName) {
        click(row(eventName), R.id.buttonStats);
        return Robolectric.buildActivity(StatsActivity.class, shadowOf(container).getNextStartedActivity()).setup().get();
    }

    /** Each row of the list as "text1=text2", or text1 alone where the row has no text2. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView value = (TextView) row.findViewById(R.id.text2);
            rows.add(((TextView) row.findViewById(R.id.text1)).getText() + (value == null ? "" : "=" + value.getText()));
        }
        return rows;
    }

    @Test
    public void statisticsCountTheStoredRecords() {
        // Current capacity matches entries minus exits, 2 − 0 = 2. Of 3 attendees, two codes were
        // used, so one is unused, and with entries only there is no exits row.
        StatsActivity entries = openStats("Gala Año");
        assertEquals("[Aforo actual=2, Asistentes=3, Entradas totales=2, Códigos no usados=1]",
                rows((ListView) entries.findViewById(R.id.listView)).toString());

        // With exits tracked, the exits row appears, and current capacity is 2 − 1 = 1.
        StatsActivity entriesAndExits = openStats("Feria");
        assertEquals("[Aforo actual=1, Asistentes=3, Entradas totales=2, Salidas totales=1, Códigos no usados=1]",
                rows((ListView) entriesAndExits.findViewById(R.id.listView)).toString());
    }

    @Test
    public void searchListsTheEventsAttendeesAndTheirHistory() {
        StatsActivity stats = openStats("Feria");
        click(stats.getWindow().getDecorView(), R.id.btnBuscar);
        assertEquals(View.VISIBLE, stats.findViewById(R.id.layBuscador).getVisibility());
        TextView search = (TextView) stats.findViewById(R.id.txtBuscar);

        // One character is rejected with the enter-text alert rather than running a search.
        search.setText("a");
        click(stats.getWindow().getDecorView(), R.id.btnLupa);
        assertEquals(stats.getString(R.string.valIntroduceTexto), message(latestAlert()));

        // Text that matches nobody shows the empty-message view instead of a list.
        search.setText("zzz");
        click(stats.getWindow().getDecorView(), R.id.btnLupa);
        assertEquals(View.VISIBLE, stats.findViewById(R.id.msgNoHay).getVisibility());

        // Upper-case text finds two attendees whose value is stored in mixed case, so matching
        // ignores case. Each row shows name, company and code on separate lines.
        search.setText("ACME");
        click(stats.getWindow().getDecorView(), R.id.btnLupa);
        ListView list = (ListView) stats.findViewById(R.id.listView);
        assertEquals("[Lucía Pérez\nAcme\nQR-001, Marta Sanz\nAcme\nQR-003]", rows(list).toString());

        // performItemClick with a null view still calls the item listener. Position 0 is QR-001,
        // whose history lists Feria's entry at 10:00 and exit at 11:30 with the date shown day
        // first.
        list.performItemClick(null, 0, 0);
        Intent history = shadowOf(stats).getNextStartedActivity();
        StatsAsistenteActivity attendee = Robolectric.buildActivity(StatsAsistenteActivity.class, history).setup().get();
        assertEquals("Lucía Pérez", attendee.getSupportActionBar().getSubtitle());
        assertEquals("[12/12/2026 10:00:00=Entrada, 12/12/2026 11:30:00=Salida]",
                rows((ListView) attendee.findViewById(R.id.listView)).toString());

        // The second attendee's code has no records, so the history screen shows the empty
        // message.
        list.performItemClick(null, 1, 0);
        StatsAsistenteActivity unused = Robolectric.buildActivity(StatsAsistenteActivity.class, shadowOf(stats).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, unused.findViewById(R.id.msgNoHay).getVisibility());

        // Curso draws its attendees from the second group, so the same search screen finds a
        // different person there.
        StatsActivity course = openStats("Curso");
        click(course.getWindow().getDecorView(), R.id.btnBuscar);
        ((TextView) course.findViewById(R.id.txtBuscar)).setText("ponente");
        click(course.getWindow().getDecorView(), R.id.btnLupa);
        assertTrue(rows((ListView) course.findViewById(R.id.listView)).get(0).startsWith("Pablo Ortiz"));
    }

    /**
     * The CSV is written in the background. The loop allows up to 200 rounds of 25 ms of real
     * sleep plus 100 ms of looper time for the mail intent to appear. The file is read as
     * ISO-8859-1 so the accented text compares as written.
     */
    private List<String> exportByMail(String eventName) throws Exception {
        click(row(eventName), R.id.buttonExport);
        for (int i = 0; i < 200 && shadowOf(container).peekNextStartedActivity() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent mail = shadowOf(container).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:" + USER), mail.getData());
        File csv = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(container.getExternalFilesDir(null), csv.getParentFile());
        // The name is the event name, then two two-digit fields, a four-digit year, and three
        // two-digit time fields.
        assertTrue(csv.getName().matches(eventName + "_\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.csv"));
        return Files.readAllLines(csv.toPath(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void exportByMailWritesTheCsvAndAttachesIt() throws Exception {
        List<String> lines = exportByMail("Feria");
        // The file holds a header and summary row, a separator row, the records header, and one
        // line per record: 4 + 3 = 7 lines for Feria.
        assertEquals("\"Evento\";\"Lugar\";\"Fecha\";\"Tipo\";\"Aviso entradas\";\"Aviso salidas\";\"Asistentes\";\"Total entradas\";\"Total salidas\"", lines.get(0));
        assertEquals("\"Feria\";\"Palacio\";\"12/12/2026\";\"Entradas/Salidas\";\"Activado\";\"Activado\";\"3\";\"2\";\"1\"", lines.get(1));
        assertEquals("\" \"", lines.get(2));
        assertEquals("\"qr\";\"Nombre\";\"Edad\";\"Evento\";\"Tipo\";\"Fecha\";\"Hora\"", lines.get(3));
        assertEquals("\"QR-001\";\"Lucía Pérez\";\"34\";\"Feria\";\"O\";\"2026-12-12\";\"11:30:00\"", lines.get(6));
        assertEquals(7, lines.size());

        lines = exportByMail("Gala Año");
        // An entries-only event writes its type as entries and no exits total, so its summary has
        // eight fields instead of nine.
        assertEquals("\"Gala Año\";\"Palacio\";\"12/12/2026\";\"Entradas\";\"Activado\";\"Desactivado\";\"3\";\"2\"", lines.get(1));

        // A third export is started, and the activity is destroyed once the new file exists but
        // before any mail intent is taken. Two seconds of looper time then pass, and no activity
        // may be started by the destroyed screen.
        File[] before = container.getExternalFilesDir(null).listFiles();
        click(row("Feria"), R.id.buttonExport);
        // Only the file count is polled here, with real sleeps; the looper does not run until the
        // idle below.
        for (int i = 0; i < 200 && container.getExternalFilesDir(null).listFiles().length == before.length; i++) {
            Thread.sleep(25);
        }
        Thread.sleep(100);
        idle();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(container).peekNextStartedActivity() == null);
    }

    @Test
    public void exportUploadsTheCsvToThePanel() throws Exception {
        final StatsActivity stats = openStats("Gala Año");
        click(stats.getWindow().getDecorView(), R.id.btnExportar);
        waitFor(() -> alertShowing(stats.getString(R.string.msg_exportacionOk)));
        // The success alert's second line carries the name of the local CSV.
        String fileName = message(latestAlert()).split("\n")[1];
        assertTrue(fileName.startsWith("Gala Año_"));

        // The backend stores the upload under an ASCII form of the event name with underscores,
        // keeping the same time part. The four characters of ".csv" are cut off and added back.
        File uploaded = new File(uploads, "Gala_Ano_" + fileName.substring("Gala Año_".length(), fileName.length() - 4) + ".csv");
        byte[] written = Files.readAllBytes(new File(stats.getExternalFilesDir(null), fileName).toPath());
        assertTrue(new String(written, StandardCharsets.ISO_8859_1).contains("\n\"qr\";\"Nombre\";\"Edad\";\"Evento\";\"Tipo\""));
        // The uploaded copy must match the local file byte for byte.
        assertEquals(new String(written, StandardCharsets.ISO_8859_1), new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.ISO_8859_1));

        // Aimed at a path that is not the upload panel, the same export ends with the failure
        // alert.
        System.setProperty("qrgun.backend", backend.url() + "/no-es-el-panel");
        Thread.sleep(1000);
        click(stats.getWindow().getDecorView(), R.id.btnExportar);
        waitFor(() -> alertShowing(stats.getString(R.string.msg_exportacionKo)));
    }
}
