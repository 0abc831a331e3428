/*
 * Shows, for each recipient, the delivery and reply state of one sent notification. onCreate
 * requests storage permissions, clears table_7alah, builds an encrypted request from the stored
 * settings and the notification id in the intent, and starts FetchStatusTask. The task downloads
 * and decompresses a JSON array on a worker thread, writes each record into table_7alah and
 * collects the distinct GudName values into recipientNames. onPostExecute then fills both spinners
 * and calls applyFilters, which queries the table by the chosen filter and name and binds the
 * result to the list. The database helper is closed by onDestroy, or by the task itself if it is
 * still running at that point.
 */
package dev.NewTouch.NTYC;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.StatusSpinnerListener;
import app.data.DataSync;
import app.data.SchoolDb;
import app.ui.adapter.MessageCursorAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentStatus extends AppCompatActivity {

    public SharedPreferences prefs;
    public SchoolDb database;
    public Spinner nameSpinner;
    public Spinner filterSpinner;
    public ListView statusList;
    public ProgressBar progressBar;
    public String notificationId;

    /**
     * Choices for nameSpinner: entry 0 is a fixed catch-all label, followed by each GudName in
     * first-seen order without duplicates. The task fills it off the UI thread, and it is read
     * only after the task finishes.
     */
    public ArrayList<String> recipientNames;
    /**
     * Order matters: applyFilters maps index 0 to no state filter, 1 to k_777 != 10 and 2 to k_777
     * = 10.
     */
    public ArrayList<String> statusFilters;

    /**
     * Request code attached to the storage permission request below.
     */
    public int permissionRequestCode = 4533;
    /**
     * Kept in a field so onDestroy can check whether the fetch has finished.
     */
    public FetchStatusTask task;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sent_status);

        //Permissions check
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            boolean boolReadFile = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean boolWriteFile = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // On API 21 and up, both permissions are requested together if either one is missing;
            // the fetch below starts whatever the answer is.
            if (!boolReadFile || !boolWriteFile) {
                ActivityCompat.requestPermissions(SentStatus.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }

        recipientNames = new ArrayList<>();

        statusFilters = new ArrayList<>();
        statusFilters.add("كل الاشعارات");
        statusFilters.add("مستلمة");
        statusFilters.add("غير مستلمة");

        filterSpinner = findViewById(R.id.spinner4);
        nameSpinner = findViewById(R.id.spinner3);
        progressBar = findViewById(R.id.pb);
        statusList = findViewById(R.id.lvStatus);

        // The progress bar shows and the list stays hidden until applyFilters swaps them after the
        // fetch.
        progressBar.setVisibility(View.VISIBLE);
        statusList.setVisibility(View.GONE);

        prefs = getSharedPreferences(getString(R.string.shPref), Context.MODE_PRIVATE);

        Intent intent = getIntent();

        notificationId = intent.getStringExtra("id");

        database = new SchoolDb(this);
        database.open();

        // Rows from an earlier notification are removed first, so a failed fetch shows an empty
        // list instead of another notification's states.
        database.db.delete("table_7alah", null, null);

        String baseId = prefs.getString("CoID", "");
        String key = prefs.getString("CoKey", "");
        String url = prefs.getString("BASE_URL", "");
        String iv = prefs.getString("ivv", "");

        String splitter = getString(R.string.spl);

        StringBuilder builder = new StringBuilder();

        String req;

        // If the splitter were "|" and notificationId were "57", req would be 4|snins|1|57. A
        // missing id extra appends the text "null".
        builder.append("4").append(splitter);
        builder.append("snins").append(splitter);
        builder.append("1").append(splitter);
        builder.append(notificationId);

        req = builder.toString();

        String enc = DataSync.encryptPayload(baseId, req, key, iv);

        String st = url + "/" + enc;

        Log.d("LogTag",req);
        Log.d("LogTag",st);

        task = new FetchStatusTask();
        task.execute(st);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in onCreate once the task is done with it; a task still running
        // closes it itself when it ends.
        if (task.getStatus() == AsyncTask.Status.FINISHED)
            database.closeHelper();
    }

    /**
     * Builds a SELECT on table_7alah from the two spinner choices and replaces the list adapter
     * with one over the result. The _id>0 term gives a WHERE clause that the optional and-terms
     * can attach to. For example, filter position 2 with name "X" gives ... and k_777 = 10 and
     * k_74 = ? order by k_72 ASC, with args {"X"}.
     */
    public void applyFilters() {

        progressBar.setVisibility(View.GONE);
        statusList.setVisibility(View.VISIBLE);

        int filter;
        String studentName;

        // With no selection the position is -1, which matches neither state filter. Any exception
        // falls back to showing every row.
        try {
            filter = filterSpinner.getSelectedItemPosition();
            // Position 0 is the catch-all label, so it adds no name condition; a null item is
            // treated as empty by TextUtils.isEmpty.
            studentName = nameSpinner.getSelectedItemPosition() != 0 ? (String) nameSpinner.getSelectedItem() : "";
        } catch (Exception ignored) {
            filter = 0;
            studentName = "";
        }

        // Position 1 shows received notifications, position 2 the ones not received
        String query = "SELECT * FROM table_7alah where _id>0 ";
        if (filter == 1) {
            query = query + " and k_777 != 10 ";
        }
        if (filter == 2) {
            query = query + " and k_777 = 10 ";
        }
        // The name is passed as a bound ? argument, so any quotes or other characters in it are
        // matched literally. args stays null when no ? is added.
        String[] args = null;
        if (!TextUtils.isEmpty(studentName) && studentName.length() > 0) {
            query = query + " and k_74 = ?";
            args = new String[]{studentName};
        }
        query = query + " order by k_72 ASC ";

        Cursor cursor = database.db.rawQuery(query, args);
        // the previous adapter's cursor is closed as the new one replaces it
        if (statusList.getAdapter() != null) ((MessageCursorAdapter) statusList.getAdapter()).changeCursor(null);
        MessageCursorAdapter messageCursorAdapter = new MessageCursorAdapter(this, cursor, true);

        statusList.setAdapter(messageCursorAdapter);

    }

    /**
     * Unlike FetchSentTask, this task parses and stores the JSON inside doInBackground. It returns
     * "" once the body has been handled, and null only when a MalformedURLException or IOException
     * ends it early; onPostExecute ignores the value.
     */
    @SuppressLint("StaticFieldLeak")
    public class FetchStatusTask extends AsyncTask<String, Integer, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public String doInBackground(String... strings) {

            String result = null;
            try {
                URL urll = new URL(strings[0]);
                // Create a new ByteArrayOutputStream
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                int bytesRead;
                byte[] buffer = new byte[4096];

                InputStream inputStream = null;

                try {
                    inputStream = urll.openStream();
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

                String jsonData = DataSync.decompressGzip(outputStream.toByteArray());

                Log.d("LogTag", jsonData);

                if (!TextUtils.isEmpty(jsonData)) {


                    try {

                        JSONArray jsonArray = new JSONArray(jsonData);

                        // An empty array leaves both the table and recipientNames untouched. The
                        // table was already cleared in onCreate, so the list ends up empty and the
                        // name spinner gets no entries.
                        if (jsonArray.length() > 0) {

                            // Cleared again just before inserting, so the table holds only this
                            // response.
                            database.db.delete("table_7alah", null, null);

                            // Rebuilt from scratch. For rows with GudName A, B, A, the list
                            // becomes the catch-all label, A, B.
                            recipientNames.clear();
                            recipientNames.add("كل المستويات");

                            for (int i = 0; i < jsonArray.length() ; i++) {

                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                // Every listed key must exist. A missing key throws JSONException,
                                // which stops the loop; rows already inserted stay, because no
                                // transaction wraps them.
                                database.insertReplyRecord(
                                        jsonObject.getString("CtrId"),
                                        jsonObject.getString("CtrNameAr"),
                                        jsonObject.getString("DateRes"),
                                        jsonObject.getString("FgudLeveId"),
                                        jsonObject.getString("GudName"),
                                        jsonObject.getString("NotStateAr"),
                                        jsonObject.getInt("NotState"),
                                        jsonObject.getString("ReplyText"),
                                        jsonObject.getString("ReplyChoice"),
                                        jsonObject.getString("AttachmentUrl"));

                                if (!recipientNames.contains(jsonObject.getString("GudName"))) {
                                    recipientNames.add(jsonObject.getString("GudName"));
                                }

                            }


                        }


                    } catch (JSONException e) {

                        e.printStackTrace();

                        Log.d("MYLOG", "ERROR: " + e.getMessage());

                        // doInBackground runs off the UI thread, so the toast is posted through
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SentStatus.this, getString(R.string.connError), Toast.LENGTH_SHORT).show();
                            }
                        });
                        Login.loginStatus.setEnabled(false);

                    }

                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SentStatus.this, getString(R.string.connError), Toast.LENGTH_SHORT).show();
                        }
                    });
                    Login.loginStatus.setEnabled(false);

                }

                // Reached only when no MalformedURLException or IOException was thrown;
                // onPostExecute behaves the same either way.
                result = "";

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
            // onDestroy skipped closing the helper while this task was running, so it is closed
            // here.
            if (isDestroyed()) {
                database.closeHelper();
                return;
            }

            // The adapter reads recipientNames directly; the list is not changed after this point.
            ArrayAdapter<String> nameAdapter = new ArrayAdapter<>(SentStatus.this, R.layout.item_spinner, recipientNames);
            nameSpinner.setAdapter(nameAdapter);
            // Both spinners use StatusSpinnerListener, each with its own instance bound to this
            // activity.
            nameSpinner.setOnItemSelectedListener(new StatusSpinnerListener(SentStatus.this));

            ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(SentStatus.this, R.layout.item_spinner, statusFilters);
            filterSpinner.setAdapter(filterAdapter);

            filterSpinner.setOnItemSelectedListener(new StatusSpinnerListener(SentStatus.this));

            // First query, using the spinners' initial selections, which is position 0 on both
            // whenever they have items, so every row is shown.
            applyFilters();

        }
    }

}
