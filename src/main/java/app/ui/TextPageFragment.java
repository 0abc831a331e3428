/*
 * Subclasses supply only readPage. onCreateView opens a SchoolDb, has readPage fetch the two
 * strings, closes the store at once and puts the strings into the title and text views.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.SchoolDb;

/**
 * One of Container's pages: a title and a text read from the stored school data.
 */
public abstract class TextPageFragment extends Fragment {

    /** Returns {title, text} from the open store. */
    public abstract String[] readPage(SchoolDb db);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_page, container, false);
        SchoolDb db = new SchoolDb(getContext()).open();
        String[] page = readPage(db);
        // Closing before the views are filled is possible because readPage returns plain strings,
        // not a cursor. The array must hold at least two items.
        db.closeHelper();
        ((TextView) view.findViewById(R.id.tv_page_title)).setText(page[0]);
        ((TextView) view.findViewById(R.id.tv_page_text)).setText(page[1]);
        return view;
    }
}
