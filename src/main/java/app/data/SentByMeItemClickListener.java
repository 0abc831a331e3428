/*
 * Click handler for SentByMe's list. It takes the tapped row as the adapter's Cursor, already
 * moved to that row, and opens SentStatus with the row's k_s_AR_NAME1 value as the "id" extra.
 */
package app.data;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import dev.NewTouch.NTYC.SentByMe;
import dev.NewTouch.NTYC.SentStatus;

public class SentByMeItemClickListener implements AdapterView.OnItemClickListener {

    public final SentByMe sentByMe;

    public SentByMeItemClickListener(SentByMe activity) {
        sentByMe = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same as the row's card: "id" carries the k_s_AR_NAME1 value.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        Intent sentStatus = new Intent(sentByMe, SentStatus.class);
        // getColumnIndexOrThrow throws IllegalArgumentException if the list's query does not
        // select that column.
        sentStatus.putExtra("id", cursor.getString(cursor.getColumnIndexOrThrow("k_s_AR_NAME1")));
        sentByMe.startActivity(sentStatus);
    }
}
