/*
 * Base for student-side tests. login() fills and submits LoginActivity and waits for one of its
 * outcomes. open() builds Main and gathers the services it starts into services until there is one
 * per stored student. home() chains the two for student 1001 and optionally 1002. one() reads a
 * single value from the app's database, and tap() clicks a list row as its adapter draws it.
 */
package dev.NewTouch.NTYC;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.SchoolDb;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The student's side as a user reaches it: sync, LoginActivity, then Main. */
public abstract class StudentTestCase extends AppTestCase {

    /** The services Main's notes downloads started, in order. */
    public final List<Intent> services = new ArrayList<>();

    /** Opens LoginActivity with the Intent, enters an account and waits for the answer. */
    public static LoginActivity login(Intent intent, String account, String password, boolean remember) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.edtxt_account)).setText(account);
        ((EditText) login.findViewById(R.id.edtxt_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.chb_remember)).setChecked(remember);
        login.findViewById(R.id.btn_login).performClick();
        // A login ends in one of three ways: the form shown again (refused), the screen finishing
        // (tag 55) or an activity started (Main), so waiting for any of them covers all.
        waitFor(() -> login.formView.getVisibility() == View.VISIBLE || login.isFinishing()
                || shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** Main opened with the Intent; waits until the notes of every stored student are in. */
    public Main open(Intent main) {
        Main home = Robolectric.buildActivity(Main.class, main).setup().get();
        // The student count is read after Main is built; each stored student gets one notes
        // service.
        int students = Integer.parseInt(one("SELECT COUNT(*) FROM student_table"));
        waitFor(() -> {
            // Takes every service started since the last poll, so none is lost between polls; the
            // list keeps growing across calls.
            for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                services.add(s);
            // With two students stored, the wait ends once two services have been seen.
            return services.size() == students;
        });
        return home;
    }

    /** Student 1001 logs in (and 1002 is added, as AcountsManagment's + does), then Main. */
    public Main home(boolean addSecond) {
        Intent main = loginStudent("1001", "1234");
        // The second account is added after 1001's login but before Main opens, so Main finds both
        // students.
        if (addSecond)
            login(new Intent(context, LoginActivity.class).putExtra("tag", 55), "1002", "5678", false);
        return open(main);
    }

    /** The first column of the first row of a query on the app's database, or null. */
    public String one(String sql, String... args) {
        // A new SchoolDb per call, closed in finally even when the query throws.
        SchoolDb db = new SchoolDb(context).open();
        try (Cursor c = db.db.rawQuery(sql, args)) {
            // Gives null when there is no row; a COUNT query always gives one, so counts come back
            // as strings such as "9".
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.closeHelper();
        }
    }

    /** Taps a row of a list, as its adapter draws it. */
    public static void tap(ListView list, int position) {
        // getView draws the row without laying out the list, and the adapter's item id is passed
        // so the click listener gets the real id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }
}
