/*
 * Shows the notifications a user has sent. It builds an encrypted request from the stored
 * connection settings and the user id passed in the intent, then downloads a gzip-compressed JSON
 * array on a background task. The rows replace those in the local sent_table, and the list shows
 * them newest first. loadSentList runs once from onCreate and again on each swipe-to-refresh; each
 * run starts a new FetchSentTask, whose onPostExecute rebinds the list and stops the refresh
 * spinner. The database helper opened in onCreate is shared by every fetch and closed in
 * onDestroy, so onPostExecute checks isDestroyed before using it.
 */
package dev.NewTouch.NTYC;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.SentByMeItemClickListener;
import app.ui.adapter.SentCursorAdapter;
import app.data.DataSync;
import app.data.SchoolDb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentByMe extends AppCompatActivity {

    public FloatingActionButton newNotificationButton;
    /**
     * Read from the "id" extra. It is sent in every request and passed both to the list adapter
     * and to the Sending screen.
     */
    public String userId;

    public SchoolDb database;
    public String userName;

    public ListView sentList;

    public SharedPreferences prefs;

    public SwipeRefreshLayout swipeRefresher;

    public String fullName;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sent_by_me);

        newNotificationButton = findViewById(R.id.fab_new_notification);
        sentList = findViewById(R.id.lv_sentbyme);

        // Holds CoID, CoKey, BASE_URL and ivv, which loadSentList reads; any missing entry comes
        // back as an empty string.
        prefs = getSharedPreferences(getString(R.string.shPref), Context.MODE_PRIVATE);

        Intent intent = getIntent();

        userId = intent.getStringExtra("id");
        userName = intent.getStringExtra("name");
        fullName= intent.getStringExtra("fullName");

        // Opened once and kept open for the activity's whole life; each fetch result is written
        // through database.db.
        database = new SchoolDb(this);
        database.open();

        // The compose button forwards the same three extras this screen received, so Sending works
        // for the same user.
        newNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SentByMe.this, Sending.class);
                intent.putExtra("id",userId);
                intent.putExtra("name",userName);
                intent.putExtra("fullName",fullName);
                startActivity(intent);
            }
        });

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarDownload);
        swipeRefresher = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefresher.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_red_dark);

        // Each pull starts its own fetch; the spinner keeps turning until that fetch's
        // onPostExecute clears it.
        swipeRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSentList();
            }
        });

        // First load when the screen opens, with no pull gesture.
        loadSentList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in onCreate. A fetch that ends later finds the screen destroyed
        // and stops.
        database.closeHelper();
    }

    /**
     * Joins six fields with the splitter string from resources, encrypts the result with
     * DataSync.encryptPayload using the stored id, key and iv, and appends it to BASE_URL as one
     * path segment. For example, if the splitter were "|" and userId were "12", req would be
     * 4|spapp|3|12|20|1. Empty prefs values are passed through unchecked.
     */
    public void loadSentList() {
        String baseId = prefs.getString("CoID", "");
        String key = prefs.getString("CoKey", "");
        String url = prefs.getString("BASE_URL", "");
        String iv = prefs.getString("ivv", "");

        String splitter = getString(R.string.spl);

        StringBuilder builder = new StringBuilder();

        String req;

        builder.append("4").append(splitter);
        builder.append("spapp").append(splitter);
        builder.append("3").append(splitter);
        // If the "id" extra was absent, userId is null and StringBuilder appends the text "null".
        builder.append(userId).append(splitter);
        builder.append("20").append(splitter);
        builder.append("1");

        req = builder.toString();

        String enc = DataSync.encryptPayload(baseId, req, key, iv);

        String st = url + "/" + enc;
        Log.d("LogTag",req);
        Log.d("LogTag",st);
        // An AsyncTask can be executed only once, so every refresh needs a new instance.
        FetchSentTask task = new FetchSentTask();
        task.execute(st);


    }

    /**
     * Downloads the URL on a worker thread and returns the decompressed body, or null when the URL
     * is malformed or an IOException escapes. onPostExecute, on the UI thread, stores the rows and
     * rebinds the list.
     */
    @SuppressLint("StaticFieldLeak")
    public class FetchSentTask extends AsyncTask<String, Integer, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public String doInBackground(String... strings) {

            // Stays null on every failure path; onPostExecute treats null the same as an empty
            // body.
            String result = null;
            try {
                URL urll = new URL(strings[0]);
                // Create a new ByteArrayOutputStream
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                int bytesRead;
                byte[] buffer = new byte[4096];

                InputStream inputStream = null;

                // A read error is printed and swallowed here, so decompression still runs on
                // whatever bytes arrived, possibly none.
                try {
                    inputStream = urll.openStream();
                    // read returns -1 at end of stream; the > 0 test also stops on a zero-length
                    // read.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } catch (IOException e) {
                    System.err.printf ("Failed while reading bytes from %s: %s", urll.toExternalForm(), e.getMessage());
                    e.printStackTrace ();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }

                // An IOException from here, or from the close in the finally above, is caught
                // below and leaves result null.
                result = DataSync.decompressGzip(outputStream.toByteArray());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);

            Log.d("LogTag", "result: "+s);
            // Returns before any use of database or the views once the activity is gone.
            if (isDestroyed()) return;

            // Null and empty text both go to the else branch: the table is left untouched and an
            // error toast shows, but the old rows are still listed below.
            if (!TextUtils.isEmpty(s)) {


                // The table is cleared and refilled in one transaction. A JSON error part way
                // through rolls it back, so the old rows stay.
                database.db.beginTransaction();
                database.db.delete("sent_table", null, null);
                try {

                    JSONArray jsonArray = new JSONArray(s);

                    // An empty array [] skips the loop but still commits, so the table ends up
                    // empty.
                    if (jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Every key must be present, because getString and getInt throw
                            // JSONException on a missing key, and that rolls back the whole
                            // refresh. Ord is read as an int and the rest as strings.
                            database.insertSentMessage(
                                    jsonObject.getString("NotId"),
                                    jsonObject.getString("NotTitleAr"),
                                    jsonObject.getString("NotTextAr"),
                                    jsonObject.getString("NotCdate"),
                                    jsonObject.getString("ContName"),
                                    jsonObject.getString("CountRes"),
                                    jsonObject.getString("CountSnd"),
                                    jsonObject.getInt("Ord"),
                                    jsonObject.getString("NotTypNameAr"),
                                    jsonObject.getString("NotDetalis"),
                                    jsonObject.getString("NotImgUrl"),
                                    jsonObject.getString("IsReplyDebatable"),
                                    jsonObject.getString("ReplyEndDate"),
                                    jsonObject.getString("TbChoice"),
                                    jsonObject.getString("DStartDate"),
                                    jsonObject.getString("DEndDate")
                            );

                        }


                    }
                    database.db.setTransactionSuccessful();


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MYLOG", "ERROR: " + e.getMessage());
                    Toast.makeText(SentByMe.this, getString(R.string.connError), Toast.LENGTH_SHORT).show();
                    // Same handling as an empty response: the static Login.loginStatus is
                    // disabled.
                    Login.loginStatus.setEnabled(false);
                } finally {
                    database.db.endTransaction();
                }

            } else {
                Toast.makeText(SentByMe.this, getString(R.string.connError), Toast.LENGTH_SHORT).show();
                Login.loginStatus.setEnabled(false);
            }

            // Reads back whatever the table now holds, either the fresh rows or the rows kept
            // after a failure, ordered by k_s_udate5 from highest to lowest.
            Cursor cursor = database.db.query("sent_table",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "k_s_udate5 DESC");

            // desplay cursor to view(ListView)
            cursor.moveToFirst();
            // the previous adapter's cursor is closed as the new one replaces it
            if (sentList.getAdapter() != null) ((SentCursorAdapter) sentList.getAdapter()).changeCursor(null);
            SentCursorAdapter sentCursorAdapter = new SentCursorAdapter(SentByMe.this, cursor, true,userId);
            sentList.setAdapter(sentCursorAdapter);


            // A new listener is attached on every load and replaces the previous one.
            SentByMeItemClickListener itemClickListener = new SentByMeItemClickListener(SentByMe.this);
            sentList.setOnItemClickListener(itemClickListener);

            // Stops the pull-to-refresh spinner; this also runs after the first load, when no
            // refresh was showing.
            swipeRefresher.setRefreshing(false);
        }
    }
}
