/*
 * Checks the Titels list of notes in three cases: a field before Main has downloaded any notes,
 * the same field opened from Main afterwards, and public mode across all fields. The middle test
 * also opens one note in Detales and resumes Titels, then checks that the opened row is drawn as
 * read and the newer one as unread.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The notes of one field, opened from a row of Main's fields list. */
public class TitelsTest extends StudentTestCase {

    @Test
    public void rowsNewestFirstWithReadStylesAndARowOpensDetales() {
        // Main is only opened further down, so the Titels built next sees none of the student's
        // notes in the local database yet.
        Intent main = loginStudent("1001", "1234");
        // before Main downloads them, the student has no notes in this field
        Intent asJaners = new Intent(context, Titels.class).putExtra("fid", "2").putExtra("sid", "1001");
        Titels empty = Robolectric.buildActivity(Titels.class, asJaners).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.llEmpty).getVisibility());

        Main home = open(main);
        // Position 1 of the fields list is the field with fid 2, whose notes are checked below.
        tap(home.findViewById(R.id.lv_janers), 1);
        Intent field = started(home);
        assertEquals("2", field.getStringExtra("fid"));
        assertEquals("الواجبات", field.getStringExtra("fname"));
        ActivityController<Titels> controller = Robolectric.buildActivity(Titels.class, field).setup();
        Titels titels = controller.get();
        ListView list = titels.findViewById(R.id.lv_Titles);
        assertEquals(View.GONE, titels.findViewById(R.id.llEmpty).getVisibility());
        // Titles in expected order, newest first; position 1 is note 105, which is opened below.
        String[] newestFirst = {"استبيان منتهي", "ملاحظات على الواجب", "موعد الرحلة المدرسية", "جدول الاختبارات"};
        assertEquals(newestFirst.length, list.getAdapter().getCount());
        for (int i = 0; i < newestFirst.length; i++)
            assertEquals(newestFirst[i], title(list, i).getText().toString());

        tap(list, 1);
        Intent details = started(titels);
        assertEquals(Detales.class.getName(), details.getComponent().getClassName());
        assertEquals("105", details.getStringExtra("tid"));
        assertEquals("1001", details.getStringExtra("sid"));
        // Note 105 is opened in Detales, after which row 1 is expected to be drawn as read.
        Robolectric.buildActivity(Detales.class, details).setup();
        // pause().resume() makes Titels draw its list again, so the ListView is looked up afresh
        // before its rows are read.
        controller.pause().resume();
        list = titels.findViewById(R.id.lv_Titles);
        // Row 1 is the note opened in Detales and row 0 one that was never opened; each is built
        // fresh with a null convertView.
        View read = list.getAdapter().getView(1, null, list), unread = list.getAdapter().getView(0, null, list);
        // Read rows use the shape_all_corners3 background and the default typeface, while unread
        // rows use the stroked background and a bold title.
        assertEquals(R.drawable.shape_all_corners3,
                shadowOf(read.findViewById(R.id.cv_title_item).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.shape_all_corners_soled_strok,
                shadowOf(unread.findViewById(R.id.cv_title_item).getBackground()).getCreatedFromResId());
        assertEquals(Typeface.DEFAULT, ((TextView) read.findViewById(R.id.tvItemTitle_name)).getTypeface());
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) unread.findViewById(R.id.tvItemTitle_name)).getTypeface());
    }

    static TextView title(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.tvItemTitle_name);
    }

    @Test
    public void publicModeListsTheNotesOfEveryField() {
        home(false);
        Intent general = new Intent(context, Titels.class).putExtra("public", true);
        Titels titels = Robolectric.buildActivity(Titels.class, general).setup().get();
        ListView list = titels.findViewById(R.id.lv_Titles);
        assertEquals(View.GONE, titels.findViewById(R.id.llEmpty).getVisibility());
        // 9 rows in public mode against 4 for field 2 shows that notes of every field are listed,
        // with the newest in row 0.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("حفل التخرج", title(list, 0).getText().toString());
    }
}
