/*
 * Runnable built with an ActivityDepeat and a discussion id. When run, it compares that id with
 * the screen's current discussionId using TextUtils.equals, which also treats two nulls as equal,
 * and calls fetchNewMessages only when they match.
 */
package app.data;

import android.text.TextUtils;

import dev.NewTouch.NTYC.ActivityDepeat;

public class DepeatCheckTask implements Runnable {

    public final ActivityDepeat activity;
    public final String discussionId;

    public DepeatCheckTask(ActivityDepeat activity, String discussionId) {
        this.activity = activity;
        this.discussionId = discussionId;
    }

    @Override
    public void run() {
        // The hub names the discussion a message belongs to. Only this one's are fetched.
        if (TextUtils.equals(discussionId, activity.discussionId)) activity.fetchNewMessages();
    }
}
