/*
 * Logs in student 1001, optionally adds 1002, and opens Main. It checks that a DownloadService is
 * started for each stored student, that fields and nine notes per student reach the database, and
 * that the menu toggles and starts its screens. The second test runs the first started service and
 * checks that it posts notification 2.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import dev.NewTouch.NTYC.AlMohetSchool.R;
import dev.NewTouch.NTYC.Utils.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Main, opened with the login's Intent, and the notice its notes download starts. */
public class StudentHomeTest extends StudentTestCase {

    @Test
    public void everyStudentsDataLandsFieldsShowAndTheMenuOpensItsScreens() {
        Main home = home(true);
        // open() collected one DownloadService Intent per stored student, each with code 2.
        for (Intent s : services) {
            assertEquals(DownloadService.class.getName(), s.getComponent().getClassName());
            assertEquals(2, s.getIntExtra("code", 0));
        }
        // Three fields have a non-empty image, and each of the two students has nine notes stored.
        assertEquals("3", one("SELECT COUNT(*) FROM field_table WHERE length(k_f_image3) > 0"));
        assertEquals("9", one("SELECT COUNT(*) FROM nots_table WHERE fk_t_student_id11 = '1001'"));
        assertEquals("9", one("SELECT COUNT(*) FROM nots_table WHERE fk_t_student_id11 = '1002'"));
        // The progress bar is gone once loading ends, and the field list shows all 3 fields.
        assertEquals(View.GONE, home.findViewById(R.id.pb_main).getVisibility());
        assertEquals(3, ((ListView) home.findViewById(R.id.lv_janers)).getAdapter().getCount());

        View menu = home.findViewById(R.id.ll_menu), main = home.findViewById(R.id.rl_home);
        // btn_menu and btn_menu_back swap which of the menu and home panels is visible.
        home.findViewById(R.id.btn_menu).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.GONE, main.getVisibility());
        home.findViewById(R.id.btn_menu_back).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.VISIBLE, main.getVisibility());

        home.findViewById(R.id.tv_add_account).performClick();
        assertEquals(LoginActivity.class.getName(), started(home).getComponent().getClassName());
        home.findViewById(R.id.tv_accounts).performClick();
        assertEquals(AcountsManagment.class.getName(), started(home).getComponent().getClassName());
        int[] pages = {R.id.tv_about, R.id.tv_manual, R.id.tv_works, R.id.tv_contact};
        for (int i = 0; i < pages.length; i++) {
            home.findViewById(pages[i]).performClick();
            Intent page = started(home);
            assertEquals(Container.class.getName(), page.getComponent().getClassName());
            // Container pages differ only by the tag extra: 1 to 4 in the order about, manual,
            // works, contact.
            assertEquals(i + 1, page.getIntExtra("tag", 0));
        }
    }

    @Test
    public void theNewNotesServicePostsANotification() {
        home(false);
        // Runs the first service Main started, through create and one startCommand with start id
        // 1.
        Robolectric.buildService(DownloadService.class, services.get(0)).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts the new-notes notice under id 2, titled with the SN string.
        Notification n = shadowOf(manager).getNotification(2);
        assertEquals(context.getString(R.string.SN), shadowOf(n).getContentTitle().toString());
    }
}
