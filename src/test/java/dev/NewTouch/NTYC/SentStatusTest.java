/*
 * Opens SentStatus for note 109 with the Intent from its SentByMe card and checks the recipient
 * list. There is one row per recipient, and a name spinner and a state filter combine to narrow
 * it. A reply-file label downloads on its first tap and opens the saved file on the next. With the
 * server stopped before opening, the list and spinners are still built, empty, behind a connection
 * error toast. With the server stopped before a download, no file is written.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** SentStatus for note 109, opened from its row's card in SentByMe. */
public class SentStatusTest extends TeacherTestCase {

    /**
     * Sets both filters, then idles the main looper so the selection listeners filter the list
     * again before its rows are counted.
     */
    static int rowsAfter(SentStatus status, int nameFilter, int stateFilter) {
        status.nameSpinner.setSelection(nameFilter);
        status.filterSpinner.setSelection(stateFilter);
        shadowOf(Looper.getMainLooper()).idle();
        return status.statusList.getAdapter().getCount();
    }

    @Test
    public void oneRowARecipientFiltersAndTheReplyFileDownloadsAndOpens() throws Exception {
        SentStatus status = Robolectric.buildActivity(SentStatus.class, fromNote109(R.id.cvWo3rks)).setup().get();
        waitFor(() -> status.statusList.getVisibility() == View.VISIBLE);

        // 1001 and 1003 (level "الصف الأول"), 1002 ("الصف الثاني"); only 1003 received it
        ListView list = status.statusList;
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, status.nameSpinner.getAdapter().getCount());
        // Both filters at 0 show all 3 rows; state 1 alone leaves the one recipient who received
        // the note and state 2 the two who did not; name 2 alone, or name 1 with state 2, leaves
        // one row.
        assertEquals(1, rowsAfter(status, 0, 1));
        assertEquals(2, rowsAfter(status, 0, 2));
        assertEquals(1, rowsAfter(status, 2, 0));
        assertEquals(1, rowsAfter(status, 1, 2));
        assertEquals(3, rowsAfter(status, 0, 0));

        // 1003's reply file: a tap downloads it from the stand-in, the next opens it
        installViewer();
        // Row 1 is recipient 1003, the one whose reply carries a file.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("خالد عمر", ((TextView) row.findViewById(R.id.tv7Recever)).getText().toString());
        TextView attach = row.findViewById(R.id.tv_attachURL);
        attach.performClick();
        // The download is saved in NOTIFY on external storage under the server's file name with a
        // ___ prefix.
        File file = new File(Environment.getExternalStorageDirectory(), "NOTIFY/___r109_1003.txt");
        // Waiting for the label to be visible and the file to exist covers the end of the
        // download.
        waitFor(() -> attach.getVisibility() == View.VISIBLE && file.exists());
        assertTrue(Arrays.equals(server.file("/attachments/r109_1003.txt"), Files.readAllBytes(file.toPath())));
        attach.performClick();
        // With the file now saved, the second tap opens it with ACTION_VIEW instead of downloading
        // it again.
        Intent open = started(status);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // The Uri is a content Uri under the app's provider authority, mapping external storage to
        // external_files.
        assertEquals("content://dev.NewTouch.NTYC.AlMohetSchool.provider/external_files/NOTIFY/___r109_1003.txt",
                open.getData().toString());
    }

    /** A dead server: connError shows, and onPostExecute still builds the spinners and the empty list. */
    @Test
    public void aDeadServerShowsConnErrorAndStillBuildsTheSpinnersAndList() throws Exception {
        Intent intent = fromNote109(R.id.cvWo3rks);
        // The Intent is built while the server is up; the server then stops before SentStatus
        // loads.
        server.close();
        SentStatus status = Robolectric.buildActivity(SentStatus.class, intent).setup().get();
        waitFor(() -> status.statusList.getVisibility() == View.VISIBLE);

        assertEquals(context.getString(R.string.connError), ShadowToast.getTextOfLatestToast());
        // The state filter keeps its 3 fixed entries, while the name spinner and the list stay
        // empty.
        assertEquals(3, status.filterSpinner.getAdapter().getCount());
        assertEquals(0, status.nameSpinner.getAdapter().getCount());
        assertEquals(0, status.statusList.getAdapter().getCount());
    }

    /** The stand-in stops before the tap: no file is saved, and the label still offers the download. */
    @Test
    public void aFailedReplyFileDownloadSavesNoFile() throws Exception {
        SentStatus status = Robolectric.buildActivity(SentStatus.class, fromNote109(R.id.cvWo3rks)).setup().get();
        waitFor(() -> status.statusList.getVisibility() == View.VISIBLE);
        ListView list = status.statusList;
        TextView attach = list.getAdapter().getView(1, null, list).findViewById(R.id.tv_attachURL);
        // The row is drawn before the server stops, so the tap's download meets a server that is
        // no longer running.
        server.close();
        attach.performClick();
        waitFor(() -> attach.getVisibility() == View.VISIBLE);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "NOTIFY/___r109_1003.txt").exists());
        // The label keeps the download string after the failure.
        assertEquals(context.getString(R.string.download), attach.getText().toString());
    }
}
