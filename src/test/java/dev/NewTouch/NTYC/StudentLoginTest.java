/*
 * Checks the student login in LoginActivity against the server. A right account opens Main and
 * stores the student with its password. Empty fields and wrong passwords are refused and nothing
 * is stored. Tag 55 adds an account and finishes without starting Main.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The student login against the stand-in. */
public class StudentLoginTest extends StudentTestCase {

    @Test
    public void theRightAccountIsStoredAndOpensMain() {
        Intent main = loginStudent("1001", "1234");
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // Main gets the account number as acnum and the student id as stu_id, both 1001 here.
        assertEquals("1001", main.getStringExtra("acnum"));
        assertEquals("1001", main.getStringExtra("stu_id"));
        assertEquals("أحمد علي", one("SELECT k_s_AR_NAME1 FROM student_table WHERE _id = ? AND k_s_pass8 = ?",
                "1001", "1234"));
    }

    @Test
    public void wrongOrEmptyInputIsRefusedAndTag55OnlyAddsTheAccount() {
        sync();
        Intent intent = new Intent(context, LoginActivity.class);
        String required = context.getString(R.string.error_field_required);
        // Each empty field gets the required error on itself, not on the other field.
        assertEquals(required, login(intent, "", "1234", false).accountField.getError());
        assertEquals(required, login(intent, "1001", "", false).passwordField.getError());

        LoginActivity wrong = login(intent, "1001", "0000", false);
        assertEquals("رقم الحساب أو كلمة المرور غير صحيحة", ShadowToast.getTextOfLatestToast());
        // A wrong password brings the form back, hides progress and starts nothing.
        assertEquals(View.VISIBLE, wrong.formView.getVisibility());
        assertEquals(View.GONE, wrong.progressView.getVisibility());
        assertNull(started(wrong));
        // A refused login stores no student.
        assertEquals("0", one("SELECT COUNT(*) FROM student_table"));

        // With tag 55 the screen finishes without starting Main, and 1002 is the only student
        // stored.
        LoginActivity add = login(new Intent(intent).putExtra("tag", 55), "1002", "5678", false);
        assertTrue(add.isFinishing());
        assertNull(started(add));
        assertEquals("1002", one("SELECT _id FROM student_table"));
    }
}
