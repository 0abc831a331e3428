/*
 * Exercises AcountsManagment with two stored students. Each option of the dialog on the first row
 * is tested in turn: marking that student's notes read, opening SettingsMy for them, and deleting
 * them after confirmation. The add button is checked to open LoginActivity in add mode.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The stored accounts, from Main's menu. */
public class AccountsTest extends StudentTestCase {

    /**
     * Taps the first row and picks the dialog item at the given index. It returns whatever dialog
     * is latest afterwards, which for delete is the confirmation dialog.
     */
    AlertDialog choose(AcountsManagment accounts, int option) {
        tap(accounts.accountList, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listMarkReadChangePasswordDeleteAndAdd() {
        home(true);
        AcountsManagment accounts = Robolectric.buildActivity(AcountsManagment.class).setup().get();
        // After home(true) the list holds two accounts, 1001 and 1002, as the queries below show.
        assertEquals(2, accounts.accountList.getAdapter().getCount());
        String unseen = "SELECT COUNT(*) FROM nots_table WHERE k_t_seen13 = '0' AND fk_t_student_id11 = ?";
        assertEquals("9", one(unseen, "1001"));

        // Option 0 clears the unseen count of the first row's student only; 1002 keeps all nine.
        choose(accounts, 0);
        assertEquals("0", one(unseen, "1001"));
        assertEquals("9", one(unseen, "1002"));

        // Option 1 passes the first row's id, 1001, to SettingsMy as "sid".
        choose(accounts, 1);
        Intent settings = started(accounts);
        assertEquals(SettingsMy.class.getName(), settings.getComponent().getClassName());
        assertEquals("1001", settings.getStringExtra("sid"));

        // Option 2 asks for confirmation, and the neutral button confirms. The main looper is then
        // idled so that the list refresh can run before the counts are checked.
        choose(accounts, 2).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, accounts.accountList.getAdapter().getCount());
        assertEquals("1002", one("SELECT _id FROM student_table"));

        accounts.findViewById(R.id.fab_add_account).performClick();
        Intent add = started(accounts);
        assertEquals(LoginActivity.class.getName(), add.getComponent().getClassName());
        // Tag 55 is the add-account mode of LoginActivity.
        assertEquals(55, add.getIntExtra("tag", 0));
    }
}
