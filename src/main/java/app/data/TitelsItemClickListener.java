/*
 * Click handler for Titels's note list. It opens Detales with the tapped row's _id as "tid" and
 * the screen's studentId as "sid".
 */
package app.data;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import dev.NewTouch.NTYC.Detales;
import dev.NewTouch.NTYC.Titels;

public class TitelsItemClickListener implements AdapterView.OnItemClickListener {

    public final Titels titels;

    public TitelsItemClickListener(Titels activity) {
        titels = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The note's _id is read as text from the row, as the table stores it.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        Intent openDetales = new Intent(titels, Detales.class);
        openDetales.putExtra("tid", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
        // studentId is read from Titels at click time, so every note opened from one list carries
        // the same sid.
        openDetales.putExtra("sid", titels.studentId);
        titels.startActivity(openDetales);
    }
}
