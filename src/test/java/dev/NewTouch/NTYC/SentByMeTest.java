/*
 * Checks SentByMe for teacher khaled, id 21. Its list shows the teacher's sent notes newest first,
 * with received and recipient counts. Choice notes also get one progress bar per choice. A swipe
 * reloads from the server even after the local sent_table is emptied, and each part of a row
 * starts its own screen with the note's id. The second test caches a note locally and stops the
 * server, so the swipe builds the list from that cache.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import org.junit.Test;

/** SentByMe, opened with the login's Intent, lists khaled's sent notes. */
public class SentByMeTest extends TeacherTestCase {

    /**
     * Reads a TextView inside a drawn row by id; SendingTest reuses it for SentByMe rows.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sentNotesNewestFirstWithChoiceBarsSwipeReloadsAndRowPartsOpenTheirScreens() throws Exception {
        SentByMe sent = sentByMe();

        // 109, 107 and 101, newest first; 109 has one "نعم" of its 3 recipients as a bar
        assertEquals(3, sent.sentList.getAdapter().getCount());
        View row = row(sent, 0);
        assertEquals("حفل التخرج", text(row, R.id.tvStitle));
        assertEquals("1", text(row, R.id.tv6)); // received by 1 of 3
        assertEquals("3", text(row, R.id.tv7));
        assertEquals("نقاش: يوم النشاط", text(row(sent, 1), R.id.tvStitle));
        assertEquals("بداية العام الدراسي", text(row(sent, 2), R.id.tvStitle));
        ListView bars = row.findViewById(R.id.lv_selectionProgress);
        assertEquals(View.VISIBLE, bars.getVisibility());
        // The bar list has its own adapter; getView draws a bar row directly, without laying out
        // the list.
        View bar = bars.getAdapter().getView(0, null, bars);
        assertEquals("نعم", text(bar, R.id.tv_item_selection));
        ProgressBar pb = bar.findViewById(R.id.pb_selection);
        assertEquals(1, pb.getProgress());
        // Progress is the choice's reply count and max the note's recipient count, so 1 of 3 here.
        assertEquals(3, pb.getMax());
        assertEquals(View.GONE, row(sent, 2).findViewById(R.id.lv_selectionProgress).getVisibility());
        // A note with no choices and no discussion hides both the bar list and the chat icon.
        assertEquals(View.GONE, row(sent, 2).findViewById(R.id.iv_is_chat).getVisibility());

        // a swipe fetches the list again from the stand-in
        sent.database.db.delete("sent_table", null, null);
        swipe(sent);
        assertEquals(3, sent.sentList.getAdapter().getCount());
        // The refresh indicator must be off once the reload is done.
        assertEquals(false, sent.swipeRefresher.isRefreshing());

        sent.findViewById(R.id.fab_new_notification).performClick();
        Intent compose = started(sent);
        assertEquals(Sending.class.getName(), compose.getComponent().getClassName());
        // The compose Intent carries the teacher's id, user name and full name on to Sending.
        assertEquals("21", compose.getStringExtra("id"));
        assertEquals("khaled", compose.getStringExtra("name"));
        assertEquals("أ. خالد حسن", compose.getStringExtra("fullName"));

        row = row(sent, 0);
        row.findViewById(R.id.cvWo3rks).performClick();
        Intent status = started(sent);
        assertEquals(SentStatus.class.getName(), status.getComponent().getClassName());
        assertEquals("109", status.getStringExtra("id"));
        // A tap on the row itself also starts SentStatus for the same note.
        sent.sentList.performItemClick(row, 0, 0);
        assertEquals("109", started(sent).getStringExtra("id"));

        row.findViewById(R.id.iv_is_not).performClick();
        Intent details = started(sent);
        assertEquals(ActivityTeacherNotDetales.class.getName(), details.getComponent().getClassName());
        assertEquals("109", details.getStringExtra("tid"));
        assertEquals("حفل التخرج", details.getStringExtra("tname"));
        // imgURL passes on the note's stored file path unchanged, with its leading ~.
        assertEquals("~/images/not_img/n109.txt", details.getStringExtra("imgURL"));

        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_is_chat).getVisibility());
        row.findViewById(R.id.iv_is_chat).performClick();
        Intent chat = started(sent);
        assertEquals(ActivityDepeat.class.getName(), chat.getComponent().getClassName());
        assertEquals("109", chat.getStringExtra("tid"));
        assertEquals("21", chat.getStringExtra("uid"));
        // The teacher opens the discussion with its own id as uid and an empty sid.
        assertEquals("", chat.getStringExtra("sid"));
    }

    /** A cached note (the stand-in stopped) with 120 "نعم" of 150: its bar shows 120 of 150, above a fresh bar's max of 100. */
    @Test
    public void aChoiceCountAboveAHundredFillsItsBarToTheCount() throws Exception {
        SentByMe sent = sentByMe();
        // Inserts a cached note with 150 recipients; its choice counts are stored as a JSON array
        // of reply_choice and CountChoice pairs.
        sent.database.insertSentMessage("120", "رحلة", "", "2024-05-01 08:00:00", "", "0", "150", 999, "", "", "null",
                "false", "", "[{\"reply_choice\":\"نعم\",\"CountChoice\":120}]", "", "");
        server.close();
        // With the server stopped, the reload fails and the list is drawn from the local table,
        // where the inserted note comes first.
        swipe(sent);
        ListView bars = row(sent, 0).findViewById(R.id.lv_selectionProgress);
        ProgressBar pb = bars.getAdapter().getView(0, null, bars).findViewById(R.id.pb_selection);
        // A ProgressBar clamps progress to its max, which is 100 by default, so progress reads 120
        // only because max was raised to 150.
        assertEquals(150, pb.getMax());
        assertEquals(120, pb.getProgress());
    }
}
