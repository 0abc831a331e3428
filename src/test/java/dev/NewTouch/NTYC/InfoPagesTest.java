/*
 * Tests Container, which shows Main's menu pages by "tag". After a sync, tags 1, 2 and 4 show a
 * title and text from the school data, tag 3 lists the two stored works, and tag 0 finishes at
 * once.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Container's pages (Main's menu tags 1-4) from the synced school data. */
public class InfoPagesTest extends StudentTestCase {

    Container page(int tag) {
        Intent intent = new Intent(context, Container.class).putExtra("tag", tag);
        return Robolectric.buildActivity(Container.class, intent).setup().get();
    }

    static String text(Container c, int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    @Test
    public void theFourPagesShowTheSyncedDataAndTag0Closes() {
        sync();
        // The works may be stored after sync returns, so the test waits until both rows are in
        // table_works.
        waitFor(() -> "2".equals(one("SELECT COUNT(*) FROM table_works")));
        // Indexed by tag - 1. Slot 2 (tag 3) is null because that page is a list, checked
        // separately below.
        String[][] pages = {
                {"عن المدرسة", "مدرسة النور مدرسة أهلية تعنى بتعليم الطلاب وتواصل أولياء الأمور."},
                {"دليل الطالب", "يلتزم الطالب بالحضور قبل الساعة السابعة والزي المدرسي."},
                null,
                {"تواصل معنا", "https://school.test/contact"}};
        for (int tag : new int[]{1, 2, 4}) {
            Container c = page(tag);
            assertEquals(pages[tag - 1][0], text(c, R.id.tv_page_title));
            assertEquals(pages[tag - 1][1], text(c, R.id.tv_page_text));
        }
        ListView works = page(3).findViewById(R.id.lv_works);
        assertEquals(2, works.getAdapter().getCount());
        // getView builds the first row so that its heading can be read without laying out the
        // list.
        TextView heading = works.getAdapter().getView(0, null, works).findViewById(R.id.tv_work_heading);
        assertEquals("مسابقة العلوم", heading.getText().toString());
        // Tag 0 has no page, and the activity finishes in onCreate.
        assertTrue(page(0).isFinishing());
    }
}
