/*
 * Base for the app's Robolectric tests. Each test gets a fresh SchoolServer whose address is
 * written to the BURL preference before any activity runs, and the server is closed afterwards.
 * waitFor alternates between idling the main looper and short sleeps so that background tasks can
 * finish. sync and loginStudent walk through Basic_Institution and LoginActivity as a user would,
 * each waiting for the screen to start the next one.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;


import dev.NewTouch.NTYC.AlMohetSchool.R;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import school.SchoolServer;

/**
 * Starts the school-server stand-in for each test and points the app at it through the pref
 * BURL; helpers run the app's own sync and login, as a user would reach them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public SchoolServer server;
    public Context context;

    @Before
    public void startServer() throws Exception {
        // FileProvider caches its roots statically, but each test has its own external storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // A new server for every test, so no state carries over between tests.
        server = SchoolServer.start();
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so BURL is already stored when the first activity reads it.
        context.getSharedPreferences(context.getString(R.string.shPref), Context.MODE_PRIVATE)
                .edit().putString("BURL", server.burl()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Runs the main looper, while the background work goes on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Checks the condition before each round and stops as soon as it holds. The limit is 1200
        // rounds of 25 ms, about 30 seconds.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            // Runs the main-thread work that background tasks have posted, such as callbacks that
            // update views.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails with "timed out" if the condition still does not hold after the last round.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Takes the next activity that was started, or null. */
    public static Intent started(Activity activity) {
        // Removes the intent it returns, so the next call returns the following started activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The sync: Basic_Institution fetches config, company and works, then goes on. */
    public Basic_Institution sync() {
        Basic_Institution screen = Robolectric.buildActivity(Basic_Institution.class).setup().get();
        // peek leaves the intent in place for the wait, and started then removes it, so later
        // started calls do not see the sync's intent.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        started(screen);
        return screen;
    }

    /** The student login after a sync: LoginActivity stores the student and opens Main. */
    public Intent loginStudent(String accountNumber, String password) {
        // Runs the sync first so that the server settings LoginActivity reads from DataSync's
        // preferences are present.
        sync();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtxt_account)).setText(accountNumber);
        ((EditText) login.findViewById(R.id.edtxt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Waits for the login to start Main, whose intent is returned for the caller to build.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return started(login);
    }
}
