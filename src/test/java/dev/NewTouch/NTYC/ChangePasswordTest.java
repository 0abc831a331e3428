/*
 * Tests SettingsMy, the password change screen, for stored student 1001. It checks the local
 * errors first: an empty old password and new passwords that do not match. It then checks the
 * server refusing a wrong old password and accepting the right one, after which both the server
 * and the local student row hold the new password.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** SettingsMy, opened for a stored student as AcountsManagment opens it. */
public class ChangePasswordTest extends StudentTestCase {

    /**
     * Fills the old, new and confirm fields in that order and taps change.
     */
    static void enter(SettingsMy s, String old, String new1, String new2) {
        s.oldPasswordField.setText(old);
        s.newPasswordField.setText(new1);
        s.confirmPasswordField.setText(new2);
        s.changeButton.performClick();
    }

    @Test
    public void errorsThenTheServerAcceptsTheRightOldPassword() {
        loginStudent("1001", "1234");
        Intent intent = new Intent(context, SettingsMy.class).putExtra("sid", "1001");
        SettingsMy s = Robolectric.buildActivity(SettingsMy.class, intent).setup().get();
        assertEquals("أحمد علي", s.nameView.getText().toString());

        // An empty old password is caught locally.
        enter(s, "", "9999", "9999");
        assertEquals(context.getString(R.string.error_field_required), s.oldPasswordField.getError());
        // New and confirm differ (9999 against 9998), so the confirm field is flagged.
        enter(s, "1234", "9999", "9998");
        assertEquals(context.getString(R.string.passwordsDoesnotMache), s.confirmPasswordField.getError());

        // A wrong old password reaches the server and is refused. The form comes back with
        // someerror and the server still holds 1234.
        enter(s, "0000", "9999", "9999");
        waitFor(() -> s.oldPasswordField.getError() != null);
        assertEquals(context.getString(R.string.someerror), s.oldPasswordField.getError());
        assertEquals(View.VISIBLE, s.formView.getVisibility());
        assertEquals("1234", server.studentPassword("1001"));

        enter(s, "1234", "9999", "9999");
        // The screen finishes only after the server has accepted the change.
        waitFor(s::isFinishing);
        assertEquals("9999", server.studentPassword("1001"));
        assertEquals("9999", one("SELECT k_s_pass8 FROM student_table WHERE _id = '1001'"));
    }
}
