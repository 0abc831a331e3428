/*
 * Base for teacher-side tests, with helpers that follow a user's path from sync through Login to
 * SentByMe. Each helper returns the next screen or intent, so a test can start at any step. enter
 * fills and submits the Login form; sentByMe chains sync, login and the list load; fromNote109
 * taps one part of the first row. swipe triggers a refresh by hand, and installViewer registers a
 * handler so ACTION_VIEW intents resolve.
 */
package dev.NewTouch.NTYC;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The teacher's side as a user reaches it: sync, Login, then SentByMe. */
public abstract class TeacherTestCase extends AppTestCase {

    /** The teacher has granted the camera and storage permissions the screens ask for. */
    @Before
    public void grantPermissions() throws Exception {
        // Granted before every test, so screens that check these permissions go on without asking
        // for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Enters a user name and password on Login and waits for the answer (progress gone, or a screen started). */
    public static void enter(Login login, String userName, String password) {
        ((EditText) login.findViewById(R.id.edtxt_user_name)).setText(userName);
        ((EditText) login.findViewById(R.id.edtxt_user_password)).setText(password);
        login.findViewById(R.id.btn_teacher_login).performClick();
        // Either condition ends the wait. A refused login hides the progress view, and a
        // successful one starts the next screen, possibly before the progress view is hidden.
        waitFor(() -> login.progressView.getVisibility() != View.VISIBLE
                || shadowOf(login).peekNextStartedActivity() != null);
    }

    /** Syncs, logs khaled in and opens SentByMe with the login's Intent, its list loaded. */
    public SentByMe sentByMe() {
        sync();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        enter(login, "khaled", "t123");
        // SentByMe is built with the intent Login started, so it gets the teacher's id and names
        // as extras.
        SentByMe sent = Robolectric.buildActivity(SentByMe.class, started(login)).setup().get();
        // A non-null adapter marks the sent list as bound after its load.
        waitFor(() -> sent.sentList.getAdapter() != null);
        return sent;
    }

    /** The row at a position of SentByMe's list, as its adapter draws it. */
    public static View row(SentByMe sent, int position) {
        // Passing null as convertView makes the adapter build a fresh row, whose click listeners
        // act on this position.
        return sent.sentList.getAdapter().getView(position, null, sent.sentList);
    }

    /** The Intent a part of the newest row (note 109) starts. */
    public Intent fromNote109(int partId) {
        SentByMe sent = sentByMe();
        // Row 0 is note 109 because the sent list comes back newest first.
        row(sent, 0).findViewById(partId).performClick();
        return started(sent);
    }

    /** A swipe down on the list: the SwipeRefreshLayout calls its listener; waits for the list to be bound again. */
    public static void swipe(SentByMe sent) throws Exception {
        // SwipeRefreshLayout calls its listener only on a real drag gesture, so the listener is
        // read from the private field mListener by reflection and called directly. This breaks if
        // the library renames that field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The current adapter is kept so the wait below can tell when a new one has been set.
        ListAdapter before = sent.sentList.getAdapter();
        // Puts the layout into the refreshing state a real swipe would, before the listener runs.
        sent.swipeRefresher.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(sent.swipeRefresher)).onRefresh();
        waitFor(() -> sent.sentList.getAdapter() != before);
    }

    /** Installs an app that views any file, so an ACTION_VIEW finds a handler. */
    public void installViewer() throws Exception {
        ComponentName viewer = new ComponentName("test.viewer", "test.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}
