/*
 * Runnable that hides ActivityReplay's progress bar; it touches a view, so it must run on the UI
 * thread.
 */
package app.data;

import android.view.View;

import dev.NewTouch.NTYC.ActivityReplay;

public class ReplayHideTask implements Runnable {

    public final ActivityReplay activity;

    public ReplayHideTask(ActivityReplay activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressBar.setVisibility(View.GONE);
    }
}
