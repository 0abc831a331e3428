/*
 * Tests Detales, a note's detail screen for student 1001. Opening it marks the note seen and shows
 * the title and the HTML body. Its reply and discuss buttons appear only for notes that allow
 * them. Tapping the attachment card downloads the file into NOTIFY/, and tapping again once the
 * file exists opens it through the app's FileProvider. ImageViewMy is checked with and without a
 * downloaded image, and a failed download leaves no file behind.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A note's details, and its downloaded image on ImageViewMy. */
public class DetalesTest extends StudentTestCase {

    /** Detales for a note of 1001, as a Titels row opens it. */
    Detales details(String noteId) {
        // "tid" is the note id and "sid" the student, the two extras Detales reads.
        Intent intent = new Intent(context, Detales.class).putExtra("tid", noteId).putExtra("sid", "1001");
        return Robolectric.buildActivity(Detales.class, intent).setup().get();
    }

    /** Taps the note's image card and waits for the download into NOTIFY/. */
    File download(Detales d, String name) throws Exception {
        // Storage permissions are granted before the tap so that the download can write to
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.findViewById(R.id.cv_image).performClick();
        // The progress bar hides when the download ends, whether it succeeded or failed.
        waitFor(() -> d.progressBar.getVisibility() == View.GONE);
        // Saved as "_n" followed by the server file's name, for example n103.txt becomes
        // NOTIFY/_n103.txt.
        File file = new File(Environment.getExternalStorageDirectory(), "NOTIFY/" + name);
        assertTrue(file.exists());
        return file;
    }

    @Test
    public void marksReadShowsTheNoteAndItsAttachmentDownloadsAndOpens() throws Exception {
        home(false);
        Detales d = details("103");
        // Opening 103 marks only that note seen; 104 stays unseen.
        assertEquals("1", one("SELECT k_t_seen13 FROM nots_table WHERE _id = '103' AND fk_t_student_id11 = '1001'"));
        assertEquals("0", one("SELECT k_t_seen13 FROM nots_table WHERE _id = '104' AND fk_t_student_id11 = '1001'"));
        assertEquals("جدول الاختبارات", ((TextView) d.findViewById(R.id.tv_d_title)).getText().toString());
        // The body is read back from the last loadDataWithBaseURL call on the WebView.
        String body = shadowOf((WebView) d.findViewById(R.id.wv_d_detales)).getLastLoadDataWithBaseURL().data;
        assertTrue(body, body.contains("جدول اختبارات الفصل الأول في المرفق."));
        // Note 103 allows neither reply nor discussion. Note 108, at the end of this test, allows
        // both.
        assertEquals(View.GONE, d.findViewById(R.id.btn_Det_Replay).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.btn_Det_Debit).getVisibility());

        File file = download(d, "_n103.txt");
        assertArrayEquals(server.file("/images/not_img/n103.txt"), Files.readAllBytes(file.toPath()));
        // With the file now present, the second tap opens it instead of downloading. It uses a
        // content URI under the app's provider authority, with the MIME type taken from the .txt
        // extension.
        d.findViewById(R.id.cv_image).performClick();
        Intent view = started(d);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("dev.NewTouch.NTYC.AlMohetSchool.provider", uri.getAuthority());
        assertEquals("text/plain", view.getType());

        Detales replyAndDiscuss = details("108");
        assertEquals(View.VISIBLE, replyAndDiscuss.findViewById(R.id.btn_Det_Replay).getVisibility());
        assertEquals(View.VISIBLE, replyAndDiscuss.findViewById(R.id.btn_Det_Debit).getVisibility());
    }

    @Test
    public void imageViewMyShowsTheNotesDownloadedImage() throws Exception {
        home(false);
        // The image is downloaded first so that ImageViewMy can find it for note 102. The server's
        // image is 8 pixels wide.
        download(details("102"), "_n102.png");
        Intent intent = new Intent(context, ImageViewMy.class).putExtra("tid", "102");
        ImageViewMy image = Robolectric.buildActivity(ImageViewMy.class, intent).setup().get();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) image.findViewById(R.id.imageView4)).getDrawable()).getBitmap();
        assertEquals(8, bitmap.getWidth());
    }

    @Test
    public void imageViewMyWithoutANoteOpensWithNoImage() {
        home(false);
        // Without "tid" there is nothing to load, and the view stays empty.
        ImageViewMy image = Robolectric.buildActivity(ImageViewMy.class, new Intent(context, ImageViewMy.class)).setup().get();
        assertNull(((ImageView) image.findViewById(R.id.imageView4)).getDrawable());
    }

    @Test
    public void aFailedDownloadSavesNothingAndKeepsTheDownloadIcon() throws Exception {
        home(false);
        Detales d = details("103");
        // The server is closed before the tap, so the download cannot reach it.
        server.close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.findViewById(R.id.cv_image).performClick();
        waitFor(() -> d.progressBar.getVisibility() == View.GONE);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "NOTIFY/_n103.txt").exists());
        // The card keeps its download icon, so the user can try again.
        assertEquals(R.drawable.ic_downward, shadowOf(d.imageView.getDrawable()).getCreatedFromResId());
    }
}
