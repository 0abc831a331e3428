/*
 * Drives Sending as teacher 21 through three steps: type, title and text; optional reply choices;
 * recipients and an optional file. cv_sendNotif then posts the note to the server. compose() opens
 * the screen from SentByMe and waits for its lists to load. write() fills steps 1 and 2.
 * addRecipient() adds a level or one student. send() waits for the screen to close and returns the
 * note the server recorded last for the teacher. The tests cover plain and file notes, each step's
 * refusals, duplicate recipients and a student load that fails.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.SchoolDb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sending, opened from SentByMe's + button, composes a note and sends it to the stand-in. */
public class SendingTest extends TeacherTestCase {

    /** Opens Sending with the Intent SentByMe's + starts; waits for types, levels and ready option sets. */
    static Sending compose(SentByMe sent) {
        sent.findViewById(R.id.fab_new_notification).performClick();
        Sending s = Robolectric.buildActivity(Sending.class, started(sent)).setup().get();
        // The type spinner, the ready option sets and the level spinner fill after the screen
        // opens; the counts 4, 2 and 3 follow the server's data, so changing that data breaks this
        // wait.
        waitFor(() -> s.typeSpinner.getCount() == 4 && s.readyList.getCount() == 2
                && ((Spinner) s.findViewById(R.id.spinner)).getCount() == 3);
        return s;
    }

    static void pick(Sending s, int spinnerId, int position) {
        ((Spinner) s.findViewById(spinnerId)).setSelection(position);
        // setSelection hands its listener call to the main looper; idling it lets the selection
        // listener run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Sending s, int id, String text) {
        ((EditText) s.findViewById(id)).setText(text);
    }

    static void click(Sending s, int id) {
        s.findViewById(id).performClick();
    }

    /** Picks a level (waiting for its students) and one of them (0 = the whole level), then adds it. */
    static void addRecipient(Sending s, int level, int student) {
        // Selecting a level starts a load of its students into spinner2; waiting for three entries
        // keeps the student pick from landing on an empty spinner.
        pick(s, R.id.spinner, level);
        waitFor(() -> ((Spinner) s.findViewById(R.id.spinner2)).getCount() == 3);
        pick(s, R.id.spinner2, student);
        click(s, R.id.cv_AddRecivers);
    }

    /** Steps 1 and 2 with a type, title and text and no reply options. */
    static void write(Sending s, String title) {
        // Type position 2 is the one the server later reports as NotTypId "2".
        pick(s, R.id.spinner26, 2);
        type(s, R.id.edtxtTitle, title);
        type(s, R.id.edtxtText, "نص " + title);
        click(s, R.id.cv_Next);
        // cv_Next checks step 1 and shows step 2; btn_Next2 with no choices checked goes on to
        // step 3.
        click(s, R.id.btn_Next2);
    }

    /** Sends; the screen closes on the stand-in's "done"; gives the teacher's newest note there. */
    JSONObject send(Sending s, int sentBefore) {
        click(s, R.id.cv_sendNotif);
        // The screen finishes only after the server answers, so this wait also covers the upload.
        waitFor(s::isFinishing);
        assertEquals("تم ارسال الاشعار", ShadowToast.getTextOfLatestToast());
        List<JSONObject> notes = server.sentNotes("21");
        // sentBefore is the teacher's note count before this send; one more note proves one was
        // posted, and it sits at that index, for example 3 before gives 4 after and index 3.
        assertEquals(sentBefore + 1, notes.size());
        return notes.get(sentBefore);
    }

    /** The title of a student's newest note in the app's database, or null. */
    String newestNoteOf(String studentId) {
        SchoolDb db = new SchoolDb(context).open();
        // Rows are ordered by k_t_order7, highest first, so the first row is the student's latest
        // stored note.
        try (Cursor c = db.db.rawQuery("SELECT k_t_at_Notification1 FROM nots_table WHERE fk_t_student_id11 = ?"
                + " ORDER BY k_t_order7 DESC", new String[]{studentId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // The helper is closed even when the query throws, since waitFor calls this method
            // again and again.
            db.closeHelper();
        }
    }

    @Test
    public void notesWithAndWithoutAPickedFileReachTheStandInAndShowInSentByMe() throws Exception {
        // The teacher already has 3 sent notes on the server, which is why the sends below pass 3
        // and then 4.
        SentByMe sent = sentByMe();

        Sending plain = compose(sent);
        write(plain, "رحلة");
        // Level 1 with student 0 adds the whole level, so both of its students, 1001 and 1003,
        // receive the note.
        addRecipient(plain, 1, 0);
        JSONObject note = send(plain, 3);
        assertEquals("رحلة", note.getString("NotTitleAr"));
        assertEquals("2", note.getString("NotTypId"));
        assertEquals("[\"1001\",\"1003\"]", note.getJSONArray("to").toString());
        // Nothing was attached, so NotImgUrl is JSON null on the server.
        assertTrue(note.isNull("NotImgUrl"));

        // the file step: cv_Image's dialog, "file", and the picked file comes back to onActivityResult
        File picked = new File(Environment.getExternalStorageDirectory(), "plan.txt");
        // Written before compose so the file exists when its Uri comes back as the chooser's
        // result.
        Files.write(picked.toPath(), "خطة الرحلة".getBytes(StandardCharsets.UTF_8));
        Sending withFile = compose(sent);
        write(withFile, "خطة");
        // Level 2 with student 1 adds only student 1002.
        addRecipient(withFile, 2, 1);
        click(withFile, R.id.cv_Image);
        // Item 1 of cv_Image's dialog is the file option; it starts a chooser Intent rather than a
        // picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = started(withFile);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The result is delivered for the chooser Intent itself, with RESULT_OK and the picked
        // file's Uri.
        shadowOf(withFile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("plan.txt", withFile.fileNameView.getText().toString());
        note = send(withFile, 4);
        assertEquals("[\"1002\"]", note.getJSONArray("to").toString());
        String url = note.getString("NotImgUrl");
        // The stored name is built from the picked name without its dot, then a suffix, keeping
        // the extension: plan.txt becomes plantxt…txt under ~/images/not_img/.
        assertTrue(url, url.matches("~/images/not_img/plantxt.*\\.txt"));
        // Dropping the leading ~ gives the server path whose bytes must equal the picked file.
        assertTrue(Arrays.equals(Files.readAllBytes(picked.toPath()), server.file(url.substring(1))));

        // the recipient student gets it at login
        Robolectric.buildActivity(Main.class, loginStudent("1002", "5678")).setup();
        // Main for student 1002 loads notes after it opens, so the newest stored title is polled
        // until the note just sent arrives.
        waitFor(() -> "خطة".equals(newestNoteOf("1002")));

        // A swipe reloads SentByMe from the server: 3 older notes plus the two sent here give 5,
        // newest first.
        swipe(sent);
        assertEquals(5, sent.sentList.getAdapter().getCount());
        assertEquals("خطة", SentByMeTest.text(row(sent, 0), R.id.tvStitle));
        assertEquals("رحلة", SentByMeTest.text(row(sent, 1), R.id.tvStitle));
    }

    @Test
    public void eachStepRefusesWhatItLacksAndRecipientsRefuseDuplicatesAndAreRemoved() throws Exception {
        Sending s = compose(sentByMe());

        // Each cv_Next click stops at the first thing missing, in order type, title, text, with a
        // toast for each.
        click(s, R.id.cv_Next);
        assertEquals("اختر نوع الاشعار", ShadowToast.getTextOfLatestToast());
        // The default position 0 is refused as no type; position 1 is accepted.
        pick(s, R.id.spinner26, 1);
        click(s, R.id.cv_Next);
        assertEquals("ادخل عنوان الاشعار", ShadowToast.getTextOfLatestToast());
        type(s, R.id.edtxtTitle, "استبيان");
        click(s, R.id.cv_Next);
        assertEquals("ادخل نص الاشعار", ShadowToast.getTextOfLatestToast());
        type(s, R.id.edtxtText, "اختر يوما");
        click(s, R.id.cv_Next);
        assertEquals(View.VISIBLE, s.step2Layout.getVisibility());
        click(s, R.id.btn_Back2);
        assertEquals(View.VISIBLE, s.step1Layout.getVisibility());
        click(s, R.id.cv_Next);

        // With choices checked, btn_Next2 asks in turn for a kind (ready or made), then a ready
        // set, then enough made options.
        s.choicesCheck.setChecked(true);
        click(s, R.id.btn_Next2);
        assertEquals("حدد نوع الخيارات المطلوبة", ShadowToast.getTextOfLatestToast());
        s.readyRadio.setChecked(true);
        click(s, R.id.btn_Next2);
        assertEquals("حدد مجموعة الخيارات", ShadowToast.getTextOfLatestToast());
        s.makeRadio.setChecked(true);
        type(s, R.id.edtxt_selection, "الأحد");
        click(s, R.id.btn_add_selection);
        click(s, R.id.btn_Next2);
        // One made option is refused; after the second add, step 2 passes to step 3.
        assertEquals("اضف الى الخيارات", ShadowToast.getTextOfLatestToast());
        type(s, R.id.edtxt_selection, "الاثنين");
        click(s, R.id.btn_add_selection);
        click(s, R.id.btn_Next2);
        assertEquals(View.VISIBLE, s.step3Layout.getVisibility());
        click(s, R.id.cv_back);
        assertEquals(View.VISIBLE, s.step2Layout.getVisibility());
        click(s, R.id.btn_Next2);

        // An empty recipient list is refused with a toast.
        click(s, R.id.cv_sendNotif);
        assertEquals("يجب تحديد مستقبل أو أكثر !", ShadowToast.getTextOfLatestToast());
        addRecipient(s, 1, 0);
        // Adding a level twice, adding a student of a level already added, and adding the same
        // student twice are each refused with their own toast, so only level 1 and student 1002
        // remain.
        addRecipient(s, 1, 0);
        assertEquals("تكرار - هذه المجموعة مضافة من قبل", ShadowToast.getTextOfLatestToast());
        addRecipient(s, 1, 1);
        assertEquals("تكرار - هذا المستقبل مضاف ضمن مجموعة", ShadowToast.getTextOfLatestToast());
        addRecipient(s, 2, 1);
        addRecipient(s, 2, 1);
        assertEquals("تكرار - هذا المستقبل مضاف من قبل", ShadowToast.getTextOfLatestToast());
        ListView list = s.findViewById(R.id.lvRec);
        assertEquals(2, list.getCount());
        // Tapping a recipient row asks for confirmation naming it; row 0 is the level added first.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.delreciver) + " الصف الأول", shadowOf(confirm).getMessage().toString());
        // The neutral button removes the recipient; idling the looper lets the list redraw before
        // it is counted.
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) s.findViewById(R.id.lvRec)).getCount());

        JSONObject note = send(s, 3);
        // Only 1002 is left after level 1 was removed, and IsChoices records that step 2 had made
        // options.
        assertEquals("[\"1002\"]", note.getJSONArray("to").toString());
        assertTrue(note.getBoolean("IsChoices"));
    }

    /** A student picked, then a level whose students fail to load (the stand-in stopped): add takes that level whole. */
    @Test
    public void addAfterSwitchingToALevelWithNoStudentsAddsTheLevel() throws Exception {
        Sending s = compose(sentByMe());
        write(s, "تنبيه");
        pick(s, R.id.spinner, 1);
        waitFor(() -> ((Spinner) s.findViewById(R.id.spinner2)).getCount() == 3);
        pick(s, R.id.spinner2, 2);
        // The server stops after a level 1 student was picked, so the student load for level 2
        // fails.
        server.close();
        pick(s, R.id.spinner, 2);
        waitFor(() -> "خطأ في تحميل الطلاب".equals(ShadowToast.getTextOfLatestToast()));
        // With no students loaded for level 2, add takes level 2 whole, not the student picked
        // under level 1.
        click(s, R.id.cv_AddRecivers);
        assertEquals(1, s.recipients.size());
        assertEquals("الصف الثاني", s.recipients.get(0).name);
    }
}
