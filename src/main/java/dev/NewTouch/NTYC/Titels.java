/*
 * Lists stored notifications whose state is 0, 1 or 2. It shows either those for one field and
 * student named in the intent or, when the "public" extra is true, those of all fields and
 * students under a general title. The query runs in onResume, so the list is rebuilt each time the
 * screen returns to the front, with an empty-state view shown when nothing matches. Each rebuild
 * closes the previous adapter's cursor, and onDestroy closes the last one before closing the
 * database opened in onCreate.
 */
package dev.NewTouch.NTYC;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.TitelsItemClickListener;
import app.data.NotificationAdapter;
import app.data.SchoolDb;

public class Titels extends AppCompatActivity {
    /**
     * False unless the "public" extra says otherwise. When false, the fid, fname and sid extras
     * are used; when true, they are never read.
     */
    public boolean publicMode;
    public String fieldId;
    public String fieldName;
    public String studentId;
    public SchoolDb database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.titels);

        String title;

        Intent intent = getIntent();

        publicMode = intent.getBooleanExtra("public", false);

        if (!publicMode) {
            fieldId = intent.getStringExtra("fid");
            fieldName = intent.getStringExtra("fname");
            studentId = intent.getStringExtra("sid");
            title = fieldName;
        } else {
            title = getString(R.string.generalNots);
        }

        setTitle(title);

        database = new SchoolDb(this);
        database.open();

    }

    /**
     * Runs on every return to the screen, so rows changed elsewhere in the meantime appear. In
     * normal mode, String.valueOf turns a missing fid or sid into the text "null".
     */
    @Override
    public void onResume() {
        super.onResume();

        // Notifications of this field and student whose state is 0, 1 or 2; in public mode, those
        // of every field and student.
        Cursor tc = database.db.query("nots_table",
                new String[]{"k_t_at_Notification1", "k_t_ar_short3", "k_t_cdate14", "k_t_writer15", "k_t_seen13",
                        "fk_t_fild_id6", "_id", "k_t_image12"},
                publicMode ? "(k_t_state10='0' or k_t_state10='1' or k_t_state10='2' ) "
                        : "fk_t_fild_id6 = ? and fk_t_student_id11 = ? and  (k_t_state10='0' or k_t_state10='1' or k_t_state10='2' ) ",
                publicMode ? null : new String[]{String.valueOf(fieldId), String.valueOf(studentId)},
                null, null, "k_t_order7 DESC");

        // Visible only when the query returns no rows.
        LinearLayout emptyView = findViewById(R.id.llEmpty);

        if (tc.getCount() < 1) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // desplay cursor to view(ListView)
        tc.moveToFirst();

        // The adapter is built with the base context rather than the activity.
        NotificationAdapter cursorAdapter = new NotificationAdapter(getBaseContext(), tc, true);

        final ListView lv = (ListView) findViewById(R.id.lv_Titles);
        // The cursor of the previous resume is closed as its adapter is replaced.
        if (lv.getAdapter() != null)
            ((NotificationAdapter) lv.getAdapter()).changeCursor(null);
        lv.setAdapter(cursorAdapter);

        // A new click listener is attached on each resume.
        TitelsItemClickListener itemClickListener = new TitelsItemClickListener(Titels.this);
        lv.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor of the last resume before the database helper is closed.
        ListView lv = findViewById(R.id.lv_Titles);
        if (lv.getAdapter() != null)
            ((NotificationAdapter) lv.getAdapter()).changeCursor(null);
        database.closeHelper();
    }
}
