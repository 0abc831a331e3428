/*
 * Opens the note-details screen for the newest sent note, using the intent made by tapping a part
 * of its row in SentByMe, then checks the title, the HTML body and the attachment card. The card
 * has two states: a first tap downloads the file into NOTIFY under external storage, and a tap
 * once the file exists starts an ACTION_VIEW on a content URI of the app's provider. The second
 * test closes the server before the first tap and checks the card stays in its download state.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** ActivityTeacherNotDetales for note 109, opened from its row in SentByMe. */
public class TeacherNoteDetailsTest extends TeacherTestCase {

    @Test
    public void titleAndBodyShowAndTheAttachmentDownloadsAndOpens() throws Exception {
        // R.id.iv_is_not picks which part of the row is tapped, and so which intent the details
        // screen is built with.
        ActivityTeacherNotDetales details = Robolectric.buildActivity(ActivityTeacherNotDetales.class,
                fromNote109(R.id.iv_is_not)).setup().get();

        assertEquals("حفل التخرج", details.titleText.getText().toString());
        // The body goes in through loadDataWithBaseURL, so its HTML is read back from the
        // WebView's shadow instead of a rendered page.
        String html = shadowOf(details.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("هل ستحضر حفل التخرج؟ التفاصيل في المرفق."));

        // the first tap downloads the note's file from the stand-in, the next opens it
        File file = new File(Environment.getExternalStorageDirectory(), "NOTIFY/_n109.txt");
        details.imageCard.performClick();
        // The wait lasts until both the progress bar has hidden and the file exists, so the check
        // does not run on an unfinished download.
        waitFor(() -> details.progressBar.getVisibility() == View.GONE && file.exists());
        // The saved file is named _n plus the served file name, and its bytes must equal exactly
        // what the server serves at that path.
        assertTrue(Arrays.equals(server.file("/images/not_img/n109.txt"), Files.readAllBytes(file.toPath())));
        details.imageCard.performClick();
        Intent open = started(details);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        assertEquals("content://dev.NewTouch.NTYC.AlMohetSchool.provider/external_files/NOTIFY/_n109.txt",
                open.getData().toString());
    }

    /** A failed download (the stand-in stopped) writes no file and keeps the download icon. */
    @Test
    public void aFailedDownloadWritesNoFileAndKeepsTheDownloadIcon() throws Exception {
        ActivityTeacherNotDetales details = Robolectric.buildActivity(ActivityTeacherNotDetales.class,
                fromNote109(R.id.iv_is_not)).setup().get();
        // The server closes only after setup, so the screen loads normally and only the download
        // fails.
        server.close();
        details.imageCard.performClick();
        // Only the progress bar is waited on here, since no file is expected to appear.
        waitFor(() -> details.progressBar.getVisibility() == View.GONE);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "NOTIFY/_n109.txt").exists());
        assertEquals(R.drawable.ic_downward, shadowOf(details.imageView.getDrawable()).getCreatedFromResId());
    }
}
