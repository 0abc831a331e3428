/*
 * Checks where NewVersionAvil sends the user, depending on the VersionCheck value the sync stores.
 * With 2 the screen stays, showing the version name and a continue button. Otherwise it moves on
 * at once, to LoginActivity at first and to Main once a student login has been remembered.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** NewVersionAvil after the sync, then Main for a remembered student, else LoginActivity. */
public class VersionNoticeTest extends StudentTestCase {

    @Test
    public void aNewerVersionIsToldAndContinueGoesToLogin() {
        // Set before sync() so the stored VersionCheck is 2 instead of the 1 the plain sync
        // stores.
        server.setVersionCheck(2);
        sync();
        NewVersionAvil notice = Robolectric.buildActivity(NewVersionAvil.class).setup().get();
        // No intent yet: with a newer version the notice waits for the user.
        assertNull(started(notice));
        assertEquals("2.0", ((TextView) notice.findViewById(R.id.tv_version_name)).getText().toString());
        View goOn = notice.findViewById(R.id.btn_continue);
        assertEquals(View.VISIBLE, goOn.getVisibility());
        goOn.performClick();
        assertEquals(LoginActivity.class.getName(), started(notice).getComponent().getClassName());
    }

    @Test
    public void noNewerVersionGoesStraightOnToMainForARememberedStudent() {
        sync();
        NewVersionAvil first = Robolectric.buildActivity(NewVersionAvil.class).setup().get();
        Intent toLogin = started(first);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The last argument true asks to remember the login, which is what makes the next
        // NewVersionAvil skip LoginActivity.
        login(toLogin, "1001", "1234", true);

        NewVersionAvil again = Robolectric.buildActivity(NewVersionAvil.class).setup().get();
        Intent main = started(again);
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // Both extras carry the same account number, 1001.
        assertEquals("1001", main.getStringExtra("acnum"));
        assertEquals("1001", main.getStringExtra("stu_id"));
    }
}
