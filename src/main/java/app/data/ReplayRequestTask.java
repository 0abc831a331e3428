/*
 * Background job for ActivityReplay. It runs an OkHttp request synchronously, gunzips the reply
 * with DataSync.decompressGzip and reads "res" from the first object of the JSON array. Every
 * outcome is posted to the given handler: "done" records the picked file on the note and refreshes
 * the views, any other text shows as a toast, and a network or JSON failure shows the generic
 * error toast. The progress bar is hidden last in all three cases.
 */
package app.data;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import dev.NewTouch.NTYC.ActivityReplay;
import dev.NewTouch.NTYC.AlMohetSchool.R;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class ReplayRequestTask implements Runnable {

    public final ActivityReplay activity;
    public final Request request;
    public final Handler handler;

    public ReplayRequestTask(ActivityReplay activity, Request request, Handler handler) {
        this.activity = activity;
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Runs on its own thread. Every view change goes through the handler.
        try {
            // execute() blocks until the reply arrives, which is why this task runs off the main
            // thread.
            Response response = new OkHttpClient().newCall(request).execute();
            String result = DataSync.decompressGzip(response.body().bytes());
            Log.d("LogTag", "result :" + result);
            // final so that the posted anonymous Runnables can capture it; for example,
            // [{"res":"done"}] gives "done".
            final String res = new JSONArray(result).getJSONObject(0).getString("res");
            if (TextUtils.equals(res, "done")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The picked file's name stands for the attachment until the server's
                        // stored name comes back with the next n109 answer.
                        activity.replayStore.updateNoteAttachId(activity.targetId, activity.studentId, activity.fileName);
                        activity.refreshViews();
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (IOException | JSONException e) {
            Log.d("LogTag", "ERROR: " + e.getMessage());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.someerror), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Posted after the outcome's Runnable, and the handler runs posts in order, so the bar
        // goes only after the result is shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.progressBar.setVisibility(View.GONE);
            }
        });
    }
}
