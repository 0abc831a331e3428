/*
 * Each view opens its own SchoolDb, feeds an anonymous CursorAdapter from getFields, and releases
 * the cursor and the store when the view is destroyed. The static shown reference points at the
 * instance whose view is live, so the static setDownloadFinished can swap a fresh field cursor
 * into that instance's adapter. The student id travels from the fragment's arguments into every
 * Titels intent.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dev.NewTouch.NTYC.AlMohetSchool.R;
import dev.NewTouch.NTYC.Titels;

import app.data.SchoolDb;

/**
 * The fields (note types) of field_table with their images; a row opens Titels for that field and
 * the student passed as argument "sid".
 */
public class JanersFragment extends Fragment {

    // The instance whose view is shown now, null when none.
    public static JanersFragment shown;

    /**
     * Opened in onCreateView and closed in onDestroyView; the adapter's cursor reads from it in
     * between, so it must stay open while the view exists.
     */
    public SchoolDb database;
    public ListView listView;
    public CursorAdapter adapter;
    public String studentId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_janers, container, false);

        if (getArguments() != null)
            studentId = getArguments().getString("sid");

        database = new SchoolDb(requireContext());
        database.open();

        listView = view.findViewById(R.id.lv_janers);
        // With autoRequery false, the list changes only when setDownloadFinished or onDestroyView
        // calls changeCursor.
        adapter = new CursorAdapter(requireContext(), database.getFields(), false) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.item_janer, parent, false);
            }

            @Override
            public void bindView(View row, Context context, Cursor cursor) {
                TextView name = row.findViewById(R.id.tv_janer_name);
                ImageView image = row.findViewById(R.id.iv_janer);
                name.setText(cursor.getString(cursor.getColumnIndexOrThrow("k_f_AR_NAME1")));
                String encoded = cursor.getString(cursor.getColumnIndexOrThrow("k_f_image3"));
                // Clearing the image matters because row views are reused: without it, a row with
                // no image would keep the picture of the row it showed before.
                if (TextUtils.isEmpty(encoded)) {
                    image.setImageDrawable(null);
                } else {
                    byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes that are not an image, which leaves
                    // the view empty.
                    image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                Intent i = new Intent(getActivity(), Titels.class);
                i.putExtra("fid", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                i.putExtra("fname", cursor.getString(cursor.getColumnIndexOrThrow("k_f_AR_NAME1")));
                i.putExtra("sid", studentId);
                startActivity(i);
            }
        });

        // Set last, after the adapter exists, so setDownloadFinished never reaches an instance
        // without one.
        shown = this;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (shown == this)
            shown = null;
        // changeCursor(null) closes the old cursor before the store's helper is closed.
        adapter.changeCursor(null);
        database.closeHelper();
    }

    /**
     * Called when a notes download ends: reloads the list of the shown fragment, if any.
     */
    public static void setDownloadFinished(boolean finished) {
        // A false flag does nothing. The new cursor comes from the shown instance's own store, and
        // changeCursor closes the one it replaces.
        if (finished && shown != null)
            shown.adapter.changeCursor(shown.database.getFields());
    }
}
