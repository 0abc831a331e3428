package app.data;

import android.text.TextUtils;

import dev.NewTouch.NTYC.ActivityDepeat;

public class DepeatCheckTask implements Runnable {

    public final ActivityDepeat activity;
    public final String user;

    public DepeatCheckTask(ActivityDepeat activity, String user) {
        this.activity = activity;
        this.user = user;
    }

    @Override
    public void run() {
        // The hub names the discussion a message belongs to. Only this one's are fetched.
        if (TextUtils.equals(user, activity.discussionId)) activity.fetchNewMessages();
    }
}
