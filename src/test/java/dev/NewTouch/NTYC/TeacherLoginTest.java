/*
 * Checks the teacher Login screen against the synced test server in one sequence: an empty user
 * name, an inactive account, a wrong password, a correct login and finally a closed server. All
 * steps share one Login instance, so each assertion reads the latest toast or started intent left
 * by its own step.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The teacher login (Login, reached from Launch's logo) after a sync. */
public class TeacherLoginTest extends TeacherTestCase {

    @Test
    public void rightUserOpensSentByMeInactiveWrongAndDeadServerAreRefused() throws Exception {
        sync();
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        enter(login, "", "t123");
        // An empty user name is refused on the form itself, through the field's error, before any
        // answer is shown.
        assertEquals(context.getString(R.string.error_field_required), login.userNameField.getError().toString());

        enter(login, "salem", "s123");
        assertEquals("حسابك غير مفعل", ShadowToast.getTextOfLatestToast());
        // After a refused login the form stays visible, so the user can try again on the same
        // screen.
        assertEquals(View.VISIBLE, login.formView.getVisibility());

        enter(login, "khaled", "wrong");
        assertEquals(context.getString(R.string.wrongup), ShadowToast.getTextOfLatestToast());
        assertNull(started(login));

        enter(login, "khaled", "t123");
        Intent sent = started(login);
        assertEquals(SentByMe.class.getName(), sent.getComponent().getClassName());
        // The extras carry the teacher's id, user name and Arabic full name from the login answer
        // on to SentByMe.
        assertEquals("21", sent.getStringExtra("id"));
        assertEquals("khaled", sent.getStringExtra("name"));
        assertEquals("أ. خالد حسن", sent.getStringExtra("fullName"));
        assertEquals(context.getString(R.string.welcome_back), ShadowToast.getTextOfLatestToast());

        // Closing the server after a successful login turns the same valid details into a
        // connection error. This shows each login asks the server again rather than reusing the
        // earlier success.
        server.close();
        enter(login, "khaled", "t123");
        assertEquals(context.getString(R.string.connError), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.formView.getVisibility());
    }
}
