/*
 * Shows one discussion thread as a chat and sends new messages to it through a SignalR hub.
 * Messages are kept in the TABLE_Discussion table of SchoolDb. fetchNewMessages asks the server
 * over HTTP for rows past the highest stored order number, postRequest's callback inserts them,
 * and renderChat rebuilds the whole chat view from the table. Sending goes through the hub only,
 * and the hub's ReceiveMessage and getError events are handed to DepeatCheckTask and
 * DepeatMessageTask on the UI thread. The send button is hidden during a send and shown again by
 * renderChat or by a failed request.
 */
package dev.NewTouch.NTYC;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.DepeatCheckTask;
import app.data.DepeatMessageTask;
import app.data.DepeatErrorTask;
import app.data.DataSync;
import app.data.SchoolDb;
import app.ui.adapter.UriPathUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDepeat extends AppCompatActivity {
    public HubConnection hubConnection;
    public SharedPreferences prefs;
    /**
     * Read from the tid, uid and sid intent extras. discussionId selects the table rows shown and
     * fetched, and senderId decides which rows are drawn as the user's own.
     */
    public String discussionId, userId, senderId;
    public EditText messageInput;
    public LinearLayout sendBar, chatLayout;
    public ImageView sendButton;
    public ScrollView chatScroll;
    public ProgressBar sendProgress;
    public TextView errorText;
    public SchoolDb db;

    // Posts the encrypted request as form data; the tag selects how the reply is handled.
    public void postRequest(String postUrl, String postBody, String tag) {

        final Handler handler = new Handler(this.getMainLooper());


        OkHttpClient defaultClient = new OkHttpClient();

        Log.d("LogTag", "postUrl: " + postUrl);
        Log.d("LogTag", "postBody: " + postBody);

        OkHttpClient.Builder builder = defaultClient.newBuilder();
        final OkHttpClient client = builder.build();

        // The encrypted payload travels as a single multipart form field named args.
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart("args", postBody);
        MultipartBody formBody = formBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(postUrl);
        requestBuilder.method("POST", formBody);

        Call call = client.newCall(requestBuilder.build());


        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                // OkHttp calls back on a background thread, so the toast and the restored send
                // controls are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ActivityDepeat.this, getString(R.string.someerror), Toast.LENGTH_SHORT).show();
                        sendButton.setVisibility(View.VISIBLE);
                        sendProgress.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response bytes are passed through DataSync.decompressGzip, and the resulting
                // text is expected to be a JSON array.
                String result = DataSync.decompressGzip(response.body().bytes());
                Log.d("LogTag", "result :" + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONArray resultArray = new JSONArray(result);
                        // Only two tags are acted on: a non-empty getStarEndDDate reply goes to
                        // DepeatErrorTask, and a getDiscussion reply is stored. The reply for any
                        // other tag is parsed and then dropped.
                        if (TextUtils.equals(tag, "getStarEndDDate")) {
                            if (resultArray.length() > 0) runOnUiThread(new DepeatErrorTask(ActivityDepeat.this, resultArray));
                        } else if (TextUtils.equals(tag, "getDiscussion")) parseDiscussion(resultArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("LogTag", "ERROR: " + e.getMessage());
                    }
                } else Log.d("LogTag", "ERROR: No Result");

            }

            // Runs on the network callback thread, so the database inserts happen there and only
            // view work is posted to the UI thread.
            private void parseDiscussion(JSONArray resultArray) {
                try {
                    if (resultArray.length() > 0) {
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject object = resultArray.getJSONObject(i);
                            // An object with a res key ends the loop. Objects after it are
                            // skipped, but those before it stay inserted and the chat is still
                            // redrawn.
                            if (object.has("res")) {
                                break;
                            }
                            // A returned row written by this user shows that the sent message
                            // reached the server, so the input is cleared.
                            if (TextUtils.equals(senderId, object.getString("CtrID"))) {
                                runOnUiThread(() -> {
                                    messageInput.setText("");
                                });
                            }
                            // Each object is stored with these fields in this argument order. A
                            // missing key throws JSONException, which stops the loop and skips the
                            // redraw, while earlier rows stay inserted.
                            db.insertDiscussionIfAbsent(object.getString("UserID"), object.getString("CtrID"),
                                    object.getString("NotID"), object.getString("Msg"),
                                    object.getString("AttachID"), object.getString("Cdate"),
                                    object.getInt("FState"), object.getInt("Ord"), object.getString("WriterName"));
                        }
                        // Redrawn once after all inserts. An empty array leaves the view untouched
                        // and the send controls as they were.
                        runOnUiThread(() -> renderChat());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("LogTag", "ERROR: " + e.getMessage());
                }
            }
        };


        call.enqueue(responseCallback);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depeat);
        prefs = getSharedPreferences(getString(R.string.shPref), MODE_PRIVATE);
        db = new SchoolDb(this);
        db.open();
        String myUrl = prefs.getString("BASE_URL", "");
        // replace removes every occurrence of each segment. For example, base/Api becomes base,
        // and the hub URL below becomes base/sendMsg.
        myUrl = myUrl.replace("/Api", "").replace("/api", "").replace("/Notification", "").replace("/notification", "");

        String hubUrl = myUrl + (myUrl.endsWith("/") ? "sendMsg" : "/sendMsg");

        hubConnection = HubConnectionBuilder.create(hubUrl).build();

        Intent intent = getIntent();
        discussionId = intent.getStringExtra("tid");
        userId = intent.getStringExtra("uid");
        senderId = intent.getStringExtra("sid");


        // start() connects asynchronously and is not awaited, so the connection may still be
        // pending when the first send tap arrives.
        if (hubConnection.getConnectionState() == HubConnectionState.DISCONNECTED)
            hubConnection.start();


        errorText = ((TextView) findViewById(R.id.tv_send_error));
        sendBar = ((LinearLayout) findViewById(R.id.ll_send));
        messageInput = ((EditText) findViewById(R.id.edMessage));
        sendProgress = ((ProgressBar) findViewById(R.id.pbSend));
        sendProgress.setVisibility(View.GONE);
        sendButton = ((ImageView) findViewById(R.id.ivSendMesage));
        chatLayout = ((LinearLayout) findViewById(R.id.llChat));
        chatScroll = ((ScrollView) findViewById(R.id.svDepeat));


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = messageInput.getText().toString();
                // A message is sent only over a connected hub. Otherwise a start is requested and
                // the text stays in the input, so the user must tap again to send it.
                if (hubConnection.getConnectionState() == HubConnectionState.CONNECTED) {
                    hubConnection.send("SendMessage", DataSync.buildPrefix(prefs.getString("CoID", "")), userId, senderId, discussionId, message, "");
                    // The send button stays hidden until renderChat next runs or an HTTP request
                    // fails.
                    sendButton.setVisibility(View.GONE);
                    sendProgress.setVisibility(View.VISIBLE);
                    Log.d("LogTag", "" + hubUrl);
                    Log.d("LogTag", "CONNECTED");
                } else {
                    hubConnection.start();
                    Toast.makeText(ActivityDepeat.this, "NOT CONNECTED", Toast.LENGTH_SHORT).show();
                    Log.d("LogTag", "start - not CONNECTED");
                    Log.d("LogTag", "" + hubUrl);
                }
            }
        });

        // Hub handlers run off the main thread, so each event is posted to the UI thread; only the
        // first string argument reaches DepeatCheckTask.
        hubConnection.on("ReceiveMessage", (user, message) -> {
            Log.d("LogTag", "ReceiveMessage");
            runOnUiThread(new DepeatCheckTask(this, user));
        }, String.class, String.class);
        hubConnection.on("getError", (user, message) -> {
            Log.d("LogTag", "getError");
            runOnUiThread(new DepeatMessageTask(this, user, message));
        }, String.class, String.class);


        String postUrl = prefs.getString("BASE_URL", "");
        postUrl = postUrl + (postUrl.endsWith("/") ? "postData" : "/postData");
        // The request fields are joined with the [nT] separator and end with the discussion id.
        String sReq = "7" + "[nT]" + "n110" + "[nT]" + "1" + "[nT]" +discussionId;
        Log.d("LogTag", sReq);
        // The request text is encrypted with the stored CoID, CoKey and ivv preferences before it
        // is posted.
        String params = DataSync.encryptPayload(prefs.getString("CoID", ""), sReq, prefs.getString("CoKey", ""), prefs.getString("ivv", ""));
        // Both requests are asynchronous, so renderChat first draws only what is already stored,
        // and the chat is redrawn once new messages arrive.
        postRequest(postUrl, params, "getStarEndDDate");
        fetchNewMessages();
        renderChat();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the chat ends its hub connection.
        hubConnection.stop();
    }

    @SuppressLint("RtlHardcoded")
    public void renderChat() {
        // Every redraw resets the send controls, so a finished fetch also ends the sending state.
        sendButton.setVisibility(View.VISIBLE);
        sendProgress.setVisibility(View.GONE);
        // The view is rebuilt from scratch on each call, so repeated calls never duplicate
        // messages on screen.
        chatLayout.removeAllViews();
        LinearLayout.LayoutParams centarParems = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView msgSender, msgReciver, teacherMsg, dateText, messageText, messaheContext, teacherMessageText;
        View msgView;

        String sDate = getIntent().getStringExtra("sdate");
        String eDate = getIntent().getStringExtra("edate");
        // The start and end dates come from the sdate and edate intent extras. The four parts from
        // formatDateInfo are joined as part 2, a space, parts 0 and 1 run together, a space, then
        // part 3.
        String[] startParts = UriPathUtils.formatDateInfo(this, sDate);
        String dateDetails = startParts[2] + " " + startParts[0] + startParts[1] + " " + startParts[3];
        String[] endParts = UriPathUtils.formatDateInfo(this, eDate);
        String dateEDetails = endParts[2] + " " + endParts[0] + endParts[1] + " " + endParts[3];
        dateText = new TextView(this);
        dateText.setLayoutParams(centarParems);
        dateText.setGravity(Gravity.CENTER);
        // A fixed heading comes before each date, giving four centered lines: start label, start
        // date, end label, end date.
        dateText.setText("بداية النقاش");
        chatLayout.addView(dateText);

        dateText = new TextView(this);
        dateText.setLayoutParams(centarParems);
        dateText.setGravity(Gravity.CENTER);
        dateText.setText(dateDetails);
        chatLayout.addView(dateText);

        dateText = new TextView(this);
        dateText.setLayoutParams(centarParems);
        dateText.setGravity(Gravity.CENTER);
        dateText.setText("نهاية النقاش");
        chatLayout.addView(dateText);

        dateText = new TextView(this);
        dateText.setLayoutParams(centarParems);
        dateText.setGravity(Gravity.CENTER);
        dateText.setText(dateEDetails);
        chatLayout.addView(dateText);


        // Rows of this discussion are read in ascending k_D_Ord, so messages appear in their
        // stored order.
        Cursor cursor = db.db.query("TABLE_Discussion", null,
                "k_D_NotID =? ", new String[]{discussionId}, null, null,
                "k_D_Ord ASC ");
        while (cursor.moveToNext()) {
            String messageContext = cursor.getString(cursor.getColumnIndexOrThrow("k_D_Msg"));
            String messageW = cursor.getString(cursor.getColumnIndexOrThrow("k_D_WriterName"));
            String messageWID = cursor.getString(cursor.getColumnIndexOrThrow("k_D_CtrID"));
            String messageUID = cursor.getString(cursor.getColumnIndexOrThrow("k_D_UserID"));
            String dateTime = cursor.getString(cursor.getColumnIndexOrThrow("k_D_Cdate"));
            String[] dateParts = UriPathUtils.formatDateInfo(this, dateTime);
            // The checks run in order. A row with any UserID is drawn as a teacher message even if
            // its CtrID matches senderId. A row without one is the user's own when its CtrID
            // equals senderId, and otherwise belongs to another participant.
            if (!TextUtils.isEmpty(messageUID)) {
                msgView = getLayoutInflater().inflate(R.layout.item_chat_teacher, chatLayout, false);
                teacherMsg = msgView.findViewById(R.id.tv_icr_name);
                teacherMessageText = msgView.findViewById(R.id.tv_icr_msg);
                dateText = msgView.findViewById(R.id.tv_icr_datetime);
                dateText.setText(dateParts[2] + " " + dateParts[0] + dateParts[1] + " " + dateParts[3]);
                teacherMsg.setText(messageW);
                teacherMessageText.setText(messageContext);
                chatLayout.addView(msgView);
            } else if (TextUtils.equals(messageWID, senderId)) {
                msgView = getLayoutInflater().inflate(R.layout.item_chat_sender, chatLayout, false);
                msgSender = msgView.findViewById(R.id.tv_ics_name);
                messageText = msgView.findViewById(R.id.tv_ics_msg);
                dateText = msgView.findViewById(R.id.tv_icr_datetime);
                dateText.setText(dateParts[2] + " " + dateParts[0] + dateParts[1] + " " + dateParts[3]);
                msgSender.setText(messageW);
                messageText.setText(messageContext);
                chatLayout.addView(msgView);
            } else {
                msgView = getLayoutInflater().inflate(R.layout.item_chat_reciver, chatLayout, false);
                msgReciver = msgView.findViewById(R.id.tv_icr_name);
                messaheContext = msgView.findViewById(R.id.tv_icr_msg);
                dateText = msgView.findViewById(R.id.tv_icr_datetime);
                dateText.setText(dateParts[2] + " " + dateParts[0] + dateParts[1] + " " + dateParts[3]);
                msgReciver.setText(messageW);
                messaheContext.setText(messageContext);
                chatLayout.addView(msgView);
            }


        }
        cursor.close();
        // Posting the scroll defers it until the new views are laid out, so fullScroll reaches the
        // real bottom.
        chatScroll.post(new Runnable() {
            @Override
            public void run() {
                chatScroll.fullScroll(View.FOCUS_DOWN);
            }
        });

    }

    // Requests the messages after the highest order number stored locally.
    public void fetchNewMessages() {
        String postUrl = prefs.getString("BASE_URL", "");
        postUrl = postUrl + (postUrl.endsWith("/") ? "postData" : "/postData");
        // The stored order number is appended after the trailing separator.
        StringBuilder params = new StringBuilder("7" + "[nT]" + "n108" + "[nT]" + "2" + "[nT]" + discussionId + "[nT]");
        // With no stored rows, MAX yields NULL, which Android's cursor reads as 0, so the first
        // fetch passes 0. With orders 1, 2 and 5 stored, it passes 5.
        Cursor cursor = db.db.query("TABLE_Discussion", new String[]{"MAX(k_D_Ord)"},
                "k_D_NotID =? ", new String[]{discussionId}, null, null, null);
        cursor.moveToFirst();
        // A negative value is raised to 0.
        int ord = Math.max(cursor.getInt(0), 0);
        cursor.close();
        params.append(ord);
        Log.d("LogTag", params.toString());
        String postBody = DataSync.encryptPayload(prefs.getString("CoID", ""), params.toString(), prefs.getString("CoKey", ""), prefs.getString("ivv", ""));
        // The reply is handled by parseDiscussion, which stores new rows and redraws the chat.
        postRequest(postUrl, postBody, "getDiscussion");
    }
}
