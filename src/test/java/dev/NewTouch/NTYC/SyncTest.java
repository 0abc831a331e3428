/*
 * Drives Basic_Institution through Robolectric against the test server and checks what a sync
 * leaves behind: the shared preferences it writes, the company and works rows in the local
 * database, the toast and the next screen started. The tests differ only in how the run is cut
 * short: left to finish, escape tapped, activity destroyed, or the server address pointed at a
 * closed port. The sync runs in AsyncTasks that finish on their own schedule, so the tests poll
 * conditions with waitFor or idle the main looper instead of asserting at once.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Basic_Institution syncs the school's data from the stand-in, then goes on to NewVersionAvil. */
public class SyncTest extends StudentTestCase {

    /**
     * Opens the preferences file named by R.string.shPref, the one the sync writes. The
     * dead-server test rewrites BURL in this same file.
     */
    SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.shPref), Context.MODE_PRIVATE);
    }

    @Test
    public void configCompanyAndWorksLandThenTheVersionNoticeOpens() {
        // setup() takes the activity through create, start and resume, which starts the download.
        // The wait then lasts until the activity has asked for its next screen.
        Basic_Institution screen = Robolectric.buildActivity(Basic_Institution.class).setup().get();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(NewVersionAvil.class.getName(), started(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(context.getString(R.string.welcome_back), ShadowToast.getTextOfLatestToast());

        SharedPreferences p = prefs();
        assertEquals("7341", p.getString("CoID", null));
        assertEquals("k3Y9s2Lm8Qw4Zx7B", p.getString("CoKey", null));
        assertEquals("v1Tr5Hn8Pq2Wd6Ja", p.getString("ivv", null));
        // BASE_URL is the server root with /Api appended, while Image_Url is the bare root.
        assertEquals(server.burl() + "/Api", p.getString("BASE_URL", null));
        assertEquals(server.burl(), p.getString("Image_Url", null));
        assertEquals("2.0", p.getString("AppVerName", null));
        // VersionCheck is stored as an int, so reading it with a default of 0 tells a missing key
        // apart from the stored 1.
        assertEquals(1, p.getInt("VersionCheck", 0));

        assertEquals("مدرسة النور", one("SELECT k_c_AR_NAME1 FROM company_table"));
        assertNotNull(one("SELECT k_c_image5 FROM company_table WHERE length(k_c_image5) > 0"));
        // One COUNT over a single row checks three things together: the first two slider columns
        // are filled and the third is null.
        assertEquals("1", one("SELECT COUNT(*) FROM company_table WHERE length(k_c_slider114) > 0"
                + " AND length(k_c_slider215) > 0 AND k_c_slider316 IS NULL"));
        // The works count is polled rather than read once, so the test does not depend on the
        // works rows being written before the next screen starts.
        waitFor(() -> "2".equals(one("SELECT COUNT(*) FROM table_works")));
        assertEquals("1", one("SELECT COUNT(*) FROM table_works WHERE length(k_w3) > 0"));
    }

    @Test
    public void escapeCancelsTheTasksAndGoesOn() throws Exception {
        // tapped at once, while the config is still on its way
        Basic_Institution s = Robolectric.buildActivity(Basic_Institution.class).create().get();
        // The click comes before any looper idling, so the config task is still pending and the
        // asserts see it cancelled rather than completed.
        s.findViewById(R.id.tv_esc).performClick();
        assertEquals(context.getString(R.string.welcome_back), ShadowToast.getTextOfLatestToast());
        assertTrue(s.downloader.configTask.isCancelled());
        assertEquals(NewVersionAvil.class.getName(), started(s).getComponent().getClassName());
        assertTrue(s.isFinishing());
        // Runs the main looper for about half a second (20 rounds of 25 ms), so any callbacks the
        // cancelled task could still post get a chance to run before the checks below.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNull(s.downloader.companyTask);
        // The first started(s) already returned the NewVersionAvil intent; null here shows that no
        // second screen was started later.
        assertNull(started(s));
    }

    @Test
    public void aDeadServerShowsTheConnectionError() throws Exception {
        int port;
        // Port 0 asks the system for any free port. The socket closes at the end of the try block,
        // leaving a port where nothing listens, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // commit() writes synchronously, so the new BURL is stored before sync() runs.
        prefs().edit().putString("BURL", "http://127.0.0.1:" + port).commit();
        sync();
        assertEquals(context.getString(R.string.connError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWithBackDuringTheDownloadOpensNothing() {
        // left at once, while the config is still on its way
        ActivityController<Basic_Institution> controller = Robolectric.buildActivity(Basic_Institution.class).create();
        Basic_Institution s = controller.get();
        controller.destroy();
        // Both tasks are left to end on their own. companyTask may still be null if the config
        // step never started it.
        waitFor(() -> s.downloader.configTask.getStatus() == AsyncTask.Status.FINISHED && (s.downloader.companyTask == null
                || s.downloader.companyTask.getStatus() == AsyncTask.Status.FINISHED));
        assertNull(started(s));
        assertNull(ShadowToast.getLatestToast());
    }
}
