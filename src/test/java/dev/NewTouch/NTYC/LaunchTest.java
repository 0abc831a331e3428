/*
 * Drives Launch after sync() has stored the school's data. It checks that the slide flipper holds
 * two slides and that taps on it stop and restart flipping. It checks that only the fourth logo
 * tap starts Login, and that the enter button starts Basic_Institution and finishes Launch.
 */
package dev.NewTouch.NTYC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The welcome screen, started as the launcher after the school's data is synced. */
public class LaunchTest extends AppTestCase {

    @Test
    public void slidesFlipTapsToggleAndTheFourthLogoTapOpensTeacherLogin() {
        sync();
        Launch launch = Robolectric.buildActivity(Launch.class).setup().get();

        // two slides stored, the third is null and skipped
        assertEquals(2, launch.slideFlipper.getChildCount());
        assertTrue(launch.slideFlipper.isFlipping());
        // Each click toggles flipping, so two clicks return it to the flipping state it started
        // in.
        launch.slideFlipper.performClick();
        assertFalse(launch.slideFlipper.isFlipping());
        launch.slideFlipper.performClick();
        assertTrue(launch.slideFlipper.isFlipping());

        for (int i = 0; i < 3; i++)
            launch.findViewById(R.id.iv_logo).performClick();
        // Three taps start nothing, so started() still gives null here; the count must reach four.
        assertNull(AppTestCase.started(launch));
        launch.findViewById(R.id.iv_logo).performClick();
        assertEquals(Login.class.getName(), AppTestCase.started(launch).getComponent().getClassName());

        launch.findViewById(R.id.btn_enter).performClick();
        Intent enter = AppTestCase.started(launch);
        assertEquals(Basic_Institution.class.getName(), enter.getComponent().getClassName());
        // Entering starts the institution screen and finishes the welcome screen in the same tap.
        assertTrue(launch.isFinishing());
    }
}
