/*
 * Toggles the Launch screen's slide flipper on each click, stopping it when Launch.flipping is set
 * and starting it otherwise.
 */
package app.data;

import android.view.View;

import dev.NewTouch.NTYC.Launch;

public class FlipperToggleListener implements View.OnClickListener {

    public final Launch launch;

    public FlipperToggleListener(Launch launch) {
        this.launch=launch;
    }

    @Override
    public void onClick(View v) {
        // The flag is updated with each call so the next click takes the other branch.
        if (launch.flipping) {
            launch.slideFlipper.stopFlipping();
            launch.flipping = false;
        } else {
            launch.flipping = true;
            launch.slideFlipper.startFlipping();
        }
    }
}
