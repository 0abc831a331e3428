/*
 * Runnable that shows the given message text in ActivityDepeat's errorText and swaps sendProgress
 * back for the send button.
 */
package app.data;

import android.view.View;

import dev.NewTouch.NTYC.ActivityDepeat;

public class DepeatMessageTask implements Runnable {

    public final ActivityDepeat activity;
    public final String user;
    public final String message;

    public DepeatMessageTask(ActivityDepeat activity, String user, String message) {
        this.activity = activity;
        this.user = user;
        this.message = message;
    }

    @Override
    public void run() {
        // The hub refused the message: its reason shows and the send button comes back.
        activity.errorText.setText(message);
        activity.errorText.setVisibility(View.VISIBLE);
        // The button reappears and sendProgress goes together, so the user can send again after
        // the refusal.
        activity.sendButton.setVisibility(View.VISIBLE);
        activity.sendProgress.setVisibility(View.GONE);
    }
}
