/*
 * Click handler that swaps one screen for another: the linear layout slides out with move_out and
 * is hidden, then the relative layout is shown and slides in with move_in. ForwardSlideListener
 * does the reverse swap between the same two layout types.
 */
package app.data;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import dev.NewTouch.NTYC.AlMohetSchool.R;
import dev.NewTouch.NTYC.Main;

public class BackSlideListener implements View.OnClickListener {

    public final Main main;
    public final LinearLayout fromLayout;
    public final RelativeLayout toLayout;

    public BackSlideListener(Main activity, LinearLayout from, RelativeLayout to) {
        main = activity;
        fromLayout = from;
        toLayout = to;
    }

    @Override
    public void onClick(View view) {
        Animation moveOut = AnimationUtils.loadAnimation(main, R.anim.move_out);
        fromLayout.startAnimation(moveOut);
        // Layouts are only hidden or shown, never removed, so either listener can swap them back
        // later.
        fromLayout.setVisibility(View.GONE);
        toLayout.setVisibility(View.VISIBLE);
        Animation moveIn = AnimationUtils.loadAnimation(main, R.anim.move_in);
        toLayout.startAnimation(moveIn);
    }
}
