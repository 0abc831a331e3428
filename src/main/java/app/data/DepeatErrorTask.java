/*
 * Runnable that puts the "res" string of the array's first object into ActivityDepeat's errorText,
 * shows that text and hides sendBar.
 */
package app.data;

import android.util.Log;
import android.view.View;

import dev.NewTouch.NTYC.ActivityDepeat;

import org.json.JSONArray;
import org.json.JSONException;

public class DepeatErrorTask implements Runnable {

    public final ActivityDepeat activity;
    public final JSONArray resultArray;

    public DepeatErrorTask(ActivityDepeat activity, JSONArray resultArray) {
        this.activity = activity;
        this.resultArray = resultArray;
    }

    @Override
    public void run() {
        // The discussion is closed: the server's reason shows and the send bar is hidden.
        try {
            // An empty array, or a first item with no "res", throws JSONException before any view
            // changes; the failure is only logged, so the screen stays as it was.
            activity.errorText.setText(resultArray.getJSONObject(0).getString("res"));
            activity.errorText.setVisibility(View.VISIBLE);
            activity.sendBar.setVisibility(View.GONE);
        } catch (JSONException e) {
            Log.d("LogTag", "ERROR: " + e.getMessage());
        }
    }
}
