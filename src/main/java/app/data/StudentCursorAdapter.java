/*
 * CursorAdapter that shows stored accounts. newView inflates item_account for a new row, and
 * bindView fills a new or reused row from the cursor row the adapter has already moved to.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import dev.NewTouch.NTYC.AlMohetSchool.R;

public class StudentCursorAdapter extends CursorAdapter {

    /**
     * Obtained once in the constructor from the given context and reused for every row.
     */
    public LayoutInflater inflater;

    public StudentCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.item_account, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // One stored account a row: its name and its number (_id).
        TextView name = view.findViewById(R.id.tv_account_name);
        TextView number = view.findViewById(R.id.tv_account_number);
        // The cursor must have both k_s_AR_NAME1 and _id columns, or getColumnIndexOrThrow throws;
        // CursorAdapter itself also needs the _id column.
        name.setText(cursor.getString(cursor.getColumnIndexOrThrow("k_s_AR_NAME1")));
        number.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
    }
}
