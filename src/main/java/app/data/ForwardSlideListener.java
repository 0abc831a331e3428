/*
 * Click handler that swaps the relative layout for the linear one: the first slides out with
 * move_out and is set GONE, then the second is made visible and slides in with move_in.
 * BackSlideListener mirrors it.
 */
package app.data;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import dev.NewTouch.NTYC.AlMohetSchool.R;
import dev.NewTouch.NTYC.Main;

public class ForwardSlideListener implements View.OnClickListener {

    public final Main main;
    public final RelativeLayout fromLayout;
    public final LinearLayout toLayout;

    public ForwardSlideListener(Main activity, RelativeLayout from, LinearLayout to) {
        main = activity;
        fromLayout = from;
        toLayout = to;
    }

    @Override
    public void onClick(View view) {
        Animation moveOut = AnimationUtils.loadAnimation(main, R.anim.move_out);
        fromLayout.startAnimation(moveOut);
        fromLayout.setVisibility(View.GONE);
        // The target becomes visible before its move_in animation starts, so the animation plays
        // on a shown view.
        toLayout.setVisibility(View.VISIBLE);
        Animation moveIn = AnimationUtils.loadAnimation(main, R.anim.move_in);
        toLayout.startAnimation(moveIn);
    }
}
