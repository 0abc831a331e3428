/*
 * Drives ActivityDepeat, the discussion screen, against the SignalR hub on the test server.
 * discuss logs in as student 1002, waits until Main has stored the chosen note, opens Detales for
 * it and taps Discuss, returning the intent that Detales started. open builds the screen and waits
 * for its hub connection. rows reads back the drawn messages by writer. The tests cover history
 * and a sent message returning over the hub, a closed discussion, and stopping the hub when the
 * screen is destroyed.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.DataSync;
import app.data.SchoolDb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The discussion, opened from a note's Discuss button after the student's login. */
public class ActivityDepeatTest extends AppTestCase {
    ActivityDepeat depeat;
    HubConnection other;

    @After
    public void stopHubs() {
        // blockingAwait waits for each stop to finish before the server is closed.
        if (depeat != null) depeat.hubConnection.stop().blockingAwait();
        if (other != null) other.stop().blockingAwait();
    }

    /** Login as 1002, Main downloads the notes, Detales of the note, its Discuss button. */
    Intent discuss(String note) {
        Main main = Robolectric.buildActivity(Main.class, loginStudent("1002", "5678")).setup().get();
        // The note must already be stored for 1002, because Detales reads it from the local table.
        waitFor(() -> {
            Cursor c = new SchoolDb.DbOpenHelper(context).getReadableDatabase().query("nots_table", null,
                    "_id = ? and fk_t_student_id11 = ?", new String[]{note, "1002"}, null, null, null);
            boolean stored = c.getCount() > 0;
            c.close();
            return stored;
        });
        Intent toDetales = new Intent(main, Detales.class).putExtra("tid", note).putExtra("sid", "1002");
        Detales detales = Robolectric.buildActivity(Detales.class, toDetales).setup().get();
        detales.findViewById(R.id.btn_Det_Debit).performClick();
        return started(detales);
    }

    ActivityDepeat open(Intent intent) {
        depeat = Robolectric.buildActivity(ActivityDepeat.class, intent).setup().get();
        // Waits for the connection so that later sends are not made before the hub is reached.
        waitFor(() -> depeat.hubConnection.getConnectionState() == HubConnectionState.CONNECTED);
        return depeat;
    }

    /** Each message row of llChat (after the four date lines) as "layout:writer:text". */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Starts at index 4 to skip the four date lines that head llChat.
        for (int i = 4; i < depeat.chatLayout.getChildCount(); i++) {
            View row = depeat.chatLayout.getChildAt(i);
            TextView sender = row.findViewById(R.id.tv_ics_name);
            // Only sender rows have tv_ics_name. Every other row uses the tv_icr_* views and is
            // told apart by background colour.
            if (sender != null) {
                rows.add("sender:" + sender.getText() + ":" + ((TextView) row.findViewById(R.id.tv_ics_msg)).getText());
                continue;
            }
            // The background is expected to be a plain ColorDrawable; anything else throws here.
            boolean teacher = ((ColorDrawable) row.getBackground()).getColor() == context.getColor(R.color.chatTeacher);
            rows.add((teacher ? "teacher:" : "reciver:") + ((TextView) row.findViewById(R.id.tv_icr_name)).getText()
                    + ":" + ((TextView) row.findViewById(R.id.tv_icr_msg)).getText());
        }
        return rows;
    }

    @Test
    public void historyIsDrawnByWriterAndASentMessageComesBackOverTheHub() {
        Intent intent = discuss("107");
        // another student (1003) writes on the hub before 1002 opens the discussion
        other = HubConnectionBuilder.create(server.burl() + "/sendMsg").build();
        other.start().blockingAwait();
        String coId = context.getSharedPreferences(context.getString(R.string.shPref), 0).getString("CoID", "");
        // Posts as student 1003 on note 107, using the same prefix built from CoID that the app
        // uses.
        other.invoke("SendMessage", DataSync.buildPrefix(coId), "", "1003", "107", "أقترح مباراة كرة", "").blockingAwait();

        open(intent);
        // Three rows: the teacher's question, 1002's earlier reply, and 1003's message sent before
        // the screen opened. The last one shows it is part of the loaded history.
        waitFor(() -> rows().size() == 3);
        assertEquals(Arrays.asList("teacher:أ. خالد حسن:ما النشاط الذي تفضلونه؟", "sender:سارة محمد:أفضل مسابقة الرسم",
                "reciver:خالد عمر:أقترح مباراة كرة"), rows());
        assertEquals(View.GONE, depeat.errorText.getVisibility());

        depeat.messageInput.setText("موافقة");
        depeat.sendButton.performClick();
        // The progress shows at once, before the hub answers.
        assertEquals(View.VISIBLE, depeat.sendProgress.getVisibility());
        // The fourth row is 1002's own message coming back over the hub. After that the input is
        // cleared and the send button is back.
        waitFor(() -> rows().size() == 4);
        assertEquals("sender:سارة محمد:موافقة", rows().get(3));
        assertEquals("", depeat.messageInput.getText().toString());
        assertEquals(View.VISIBLE, depeat.sendButton.getVisibility());
    }

    @Test
    public void aClosedDiscussionShowsTheReasonHidesTheSendBarAndTheHubRefusalShows() {
        open(discuss("108"));
        // Note 108 is closed, so the send bar is hidden once the screen has loaded.
        waitFor(() -> depeat.sendBar.getVisibility() == View.GONE);
        assertEquals("انتهى وقت النقاش", depeat.errorText.getText().toString());
        assertEquals(View.VISIBLE, depeat.errorText.getVisibility());

        // a send still reaching the hub is refused with getError, whose reason shows
        depeat.errorText.setText("");
        // Clearing errorText above means the text checked below can only come from the refusal.
        depeat.messageInput.setText("متأخر");
        depeat.sendButton.performClick();
        // The hidden progress marks the end of the send, whether it succeeded or was refused.
        waitFor(() -> depeat.sendProgress.getVisibility() == View.GONE);
        assertEquals("انتهى وقت النقاش", depeat.errorText.getText().toString());
        assertEquals(View.VISIBLE, depeat.sendButton.getVisibility());
        assertEquals(0, rows().size());
    }

    @Test
    public void leavingTheDiscussionStopsTheHub() {
        ActivityController<ActivityDepeat> controller = Robolectric.buildActivity(ActivityDepeat.class, discuss("107")).setup();
        depeat = controller.get();
        waitFor(() -> depeat.hubConnection.getConnectionState() == HubConnectionState.CONNECTED);
        // Takes the screen through pause, stop and destroy, the same path as leaving it. The hub
        // then has to reach DISCONNECTED.
        controller.pause().stop().destroy();
        waitFor(() -> depeat.hubConnection.getConnectionState() == HubConnectionState.DISCONNECTED);
    }
}
