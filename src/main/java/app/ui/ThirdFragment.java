/*
 * Lists stored works: a SimpleCursorAdapter maps k_w1, k_w2 and k_w5 of each getWorks row to
 * item_work's heading, title and text views.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.Fragment;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.SchoolDb;

/**
 * The school's works: heading, title and text of each stored work.
 */
public class ThirdFragment extends Fragment {

    /**
     * Kept as a field so onDestroyView can close the store opened in onCreateView.
     */
    public SchoolDb db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_works, container, false);
        db = new SchoolDb(getContext()).open();
        // Flags 0 registers no content observer, so the list does not update by itself while
        // shown.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), R.layout.item_work, db.getWorks(),
                new String[]{"k_w1", "k_w2", "k_w5"},
                new int[]{R.id.tv_work_heading, R.id.tv_work_title, R.id.tv_work_text}, 0);
        ((ListView) view.findViewById(R.id.lv_works)).setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list reads its cursor while shown, so the store stays open until the view goes.
        db.closeHelper();
    }
}
