/*
 * Async OkHttp callback for the Sending screen. Both paths start on a background thread and move
 * their view changes to the UI thread with runOnUiThread, hiding the progress bar first in each. A
 * transport failure shows the generic error toast. A reply is gunzipped and its first object's
 * "res" is read; a parse error becomes that same generic text, so the UI step only has to tell
 * "done" from any other string.
 */
package app.data;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import dev.NewTouch.NTYC.AlMohetSchool.R;
import dev.NewTouch.NTYC.Sending;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class SendMessageCallback implements Callback {

    public final Sending sending;

    public SendMessageCallback(Sending activity) {
        sending = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d("LogTag", "ERROR: " + e.getMessage());
        sending.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sending.progressBar.setVisibility(View.GONE);
                Toast.makeText(sending, sending.getString(R.string.someerror), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String result = DataSync.decompressGzip(response.body().bytes());
        Log.d("LogTag", "result :" + result);
        String answer;
        try {
            // An empty array, a non-array body or a missing "res" key throws JSONException here.
            answer = new JSONArray(result).getJSONObject(0).getString("res");
        } catch (JSONException e) {
            Log.d("LogTag", "ERROR: " + e.getMessage());
            answer = sending.getString(R.string.someerror);
        }
        // answer is assigned in two places, so it is copied into a final local for the anonymous
        // Runnable to capture.
        final String res = answer;
        sending.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sending.progressBar.setVisibility(View.GONE);
                // "done" means the notification is stored for its recipients; any other text is
                // the server's reason and the form stays open.
                if (TextUtils.equals(res, "done")) {
                    Toast.makeText(sending, "تم ارسال الاشعار", Toast.LENGTH_SHORT).show();
                    sending.finish();
                } else {
                    Toast.makeText(sending, res, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
