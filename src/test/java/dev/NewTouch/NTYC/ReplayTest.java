/*
 * Exercises ActivityReplay for student 1001, reached the way a user reaches it. replay() opens
 * Detales for a note, taps its reply button and builds ActivityReplay from the Intent that click
 * started. The first test sends a text, a choice and a file reply; each is refused when empty,
 * then stored on the server, and then the screen locks. The second test checks that a note past
 * its reply time shows every send button disabled. home(false) runs first so that 1001 is logged
 * in and its notes are synced.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** ActivityReplay, opened from Detales' reply button, sends replies to the stand-in. */
public class ReplayTest extends StudentTestCase {

    /**
     * Detales gets the note id as tid and student 1001 as sid; ActivityReplay is built from
     * whatever Intent the reply button then started.
     */
    ActivityReplay replay(String noteId) {
        Intent intent = new Intent(context, Detales.class).putExtra("tid", noteId).putExtra("sid", "1001");
        Detales details = Robolectric.buildActivity(Detales.class, intent).setup().get();
        details.findViewById(R.id.btn_Det_Replay).performClick();
        return Robolectric.buildActivity(ActivityReplay.class, started(details)).setup().get();
    }

    String stored(String noteId, String key) {
        JSONObject reply = server.reply(noteId, "1001");
        // Gives an empty string, not null, when the server holds no reply, so a missing reply
        // fails as a value mismatch.
        return reply == null ? "" : reply.optString(key);
    }

    @Test
    public void textChoiceAndFileRepliesReachTheServerAndLock() throws Exception {
        home(false);
        ActivityReplay text = replay("105");
        text.sendTextButton.performClick();
        // An empty text is refused with the required-field error on the field itself, before
        // anything is sent.
        assertEquals(context.getString(R.string.error_field_required), text.replyEditText.getError());
        text.replyEditText.setText("أنهيت الواجب");
        text.sendTextButton.performClick();
        // Sending is not immediate; the send button goes away only once the reply is accepted, so
        // the server is read after that.
        waitFor(() -> text.sendTextButton.getVisibility() == View.GONE);
        assertEquals("أنهيت الواجب", stored("105", "RText"));
        assertFalse(text.replyEditText.isEnabled());

        ActivityReplay choice = replay("104");
        // The choices of note 104 load after the screen opens; the adapter stays null until they
        // arrive.
        waitFor(() -> choice.choicesList.getAdapter() != null);
        assertEquals(2, choice.choicesList.getAdapter().getCount());
        choice.sendChoicesButton.performClick();
        assertEquals(context.getString(R.string.err_select_option), ShadowToast.getTextOfLatestToast());
        // Position 1 is the second of the two choices, the one the server then stores as RChoice.
        tap(choice.choicesList, 1);
        choice.sendChoicesButton.performClick();
        waitFor(() -> choice.sendChoicesButton.getVisibility() == View.GONE);
        assertEquals("لا", stored("104", "RChoice"));
        assertEquals(View.GONE, choice.choicesList.getVisibility());

        ActivityReplay file = replay("106");
        file.sendFileButton.performClick();
        // Sending with no file picked is refused with a toast.
        assertEquals("قم بتحديد ملف", ShadowToast.getTextOfLatestToast());
        File picked = new File(context.getCacheDir(), "project.txt");
        Files.write(picked.toPath(), "مشروع العلوم".getBytes(StandardCharsets.UTF_8));
        file.attachButton.performClick();
        // Answers the picker Intent that attachButton started with RESULT_OK and the file's Uri,
        // as a file chooser would.
        shadowOf(file).receiveResult(shadowOf(file).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertEquals("project.txt", file.tvFileName.getText().toString());
        file.sendFileButton.performClick();
        waitFor(() -> file.sendFileButton.getVisibility() == View.GONE);
        String name = stored("106", "RAttach");
        // The server keeps the upload under /attachments/ with the name stored in RAttach; equal
        // bytes show the whole file arrived.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), server.file("/attachments/" + name));
    }

    @Test
    public void afterTheReplyTimeTheSendButtonsAreDisabled() {
        home(false);
        ActivityReplay over = replay("108");
        // The buttons turn disabled only after note 108 loads and its reply time is checked, hence
        // the wait on the first one.
        waitFor(() -> !over.sendTextButton.isEnabled());
        assertFalse(over.sendChoicesButton.isEnabled());
        assertFalse(over.sendFileButton.isEnabled());
    }
}
