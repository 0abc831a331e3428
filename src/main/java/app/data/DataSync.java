/*
 * Keeps a local school database in step with a remote server and handles a few account actions
 * against it. Every request is a "[nT]"-joined string, AES/CBC encrypted with the key and IV held
 * in shared preferences, Base32-encoded and appended to the stored base URL behind a random digit
 * prefix. Each AsyncTask fetches its reply off the main thread, gunzips it and parses JSON into
 * SchoolDb, then reports the outcome by toggling static listeners on other screens. ConfigTask has
 * to finish first, because it stores the ID, key, IV and URLs that every other request reads. It
 * then starts CompanyInfoTask and DownloadOurWorksTask, while NoteTypesTask chains FieldImageTask
 * and one NotesDownloadTask per student.
 */
package app.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.common.io.BaseEncoding;

import app.ui.JanersFragment;

import dev.NewTouch.NTYC.AlMohetSchool.R;
import dev.NewTouch.NTYC.Basic_Institution;
import dev.NewTouch.NTYC.Login;
import dev.NewTouch.NTYC.LoginActivity;
import dev.NewTouch.NTYC.Main;
import dev.NewTouch.NTYC.SentByMe;
import dev.NewTouch.NTYC.SettingsMy;
import dev.NewTouch.NTYC.Utils.DownloadService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSync {
    public Context context;
    public SchoolDb database;
    public SharedPreferences prefs;
    /**
     * Tag used by most log calls here; a few calls use the literal "LogTag" or "MYLOG" instead, so
     * filtering on this field alone misses them.
     */
    public String logTag = "LogTag";
    /**
     * Static, so each new DataSync overwrites it for every reader, always with the same resource
     * string.
     */
    public static String schoolName;

    /**
     * Parallel arrays: index i in ids and passwords belongs to the same student row. They are
     * filled once in the constructor, so students inserted later (for example by
     * ControllerLoginTask) are only picked up by downloadNotes on a new DataSync.
     */
    public String[] ids;
    public String[] passwords;
    /**
     * Read by ClearCredentialsTask when the server confirms success; nothing in this class assigns
     * it, so the caller must set it before executing that task.
     */
    public String newPassword;

    /**
     * Holds the CompanyInfoTask that ConfigTask started, so callers can cancel it; its background
     * work checks isCancelled once before parsing.
     */
    public CompanyInfoTask companyTask;
    public ConfigTask configTask;

    /**
     * Opens the database and leaves it open, because every task below uses this same instance from
     * background threads and from onPostExecute. It also snapshots the student credentials and
     * resolves the shared preferences file all tasks share.
     */
    public DataSync(Context context) {
        this.context = context;
        database = new SchoolDb(context);
        database.open();

        Cursor cursor = database.getStudents();
        cursor.moveToFirst();

        // Both arrays are sized to the row count, so with no students they are empty and
        // downloadNotes sends no requests at all.
        ids = new String[cursor.getCount()];
        passwords = new String[cursor.getCount()];

        // The do/while only runs when moveToFirst succeeds, which already implies a non-zero
        // count. The counter i therefore stays within the arrays.
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                int i = 0;
                do {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the "_id" or
                    // "k_s_pass8" column is missing, which aborts construction.
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                    String password = cursor.getString(cursor.getColumnIndexOrThrow("k_s_pass8"));
                    ids[i] = id;
                    passwords[i] = password;
                    ++i;
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        // The preference file name comes from a string resource, so every DataSync in the app
        // reads and writes the same file that ConfigTask fills.
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.shPref), Context.MODE_PRIVATE);

        schoolName = context.getResources().getString(R.string.SN);
    }

    /**
     * Sends the request whose gzip JSON reply DownloadOurWorksTask saves through
     * database.saveWork. All four values default to empty until ConfigTask has stored them.
     */
    public void downloadOurWorks() {

        String coId = prefs.getString("CoID", "");
        String coKey = prefs.getString("CoKey", "");
        String baseUrl = prefs.getString("BASE_URL", "");
        String ivv = prefs.getString("ivv", "");

        // Payload fields are joined with the "[nT]" separator, giving "10[nT]sourw[nT]1[nT]N".
        String ss = "10" + "[nT]" + "sourw" + "[nT]" +"1"+"[nT]"+ "N";

        // encryptPayload returns null when the cipher rejects the key or IV (for example while
        // they are still empty), and the URL then ends in the text "null".
        String url = baseUrl + "/" + encryptPayload(coId, ss, coKey, ivv);

        Log.d(logTag, "downloadOurWorks ss  ============" + ss);
        Log.d(logTag, url);
        new DownloadOurWorksTask().execute(url);

    }

    /**
     * Starts the note-type download. Its onPostExecute always goes on to fetch field images and
     * then all students' notes, so this one call drives the whole notes refresh.
     */
    public void downloadTypesNotesImages() {

        String coId = prefs.getString("CoID", "");
        String coKey = prefs.getString("CoKey", "");
        String baseUrl = prefs.getString("BASE_URL", "");
        String ivv = prefs.getString("ivv", "");

        // Gives "3[nT]saapp[nT]1[nT]N" before encryption.
        String ss = "3" + "[nT]" + "saapp" + "[nT]" + "1" + "[nT]" + "N";

        String url = baseUrl + "/" + encryptPayload(coId, ss, coKey, ivv);

        Log.d(logTag, "downloadTypsNotesImages ss  ============" + ss);
        Log.d(logTag, url);
        new NoteTypesTask().execute(url);

    }

    /**
     * Builds one encrypted request per stored student. Each request carries the value from
     * getLastNoteOrdAccordingStuId plus that student's id and password.
     */
    public void downloadNotes() {

        String coId = prefs.getString("CoID", "");
        String coKey = prefs.getString("CoKey", "");
        String baseUrl = prefs.getString("BASE_URL", "");
        String ivv = prefs.getString("ivv", "");

        for (int i = 0; i < ids.length; i++) {
            int ord = database.getLastNoteOrdAccordingStuId(ids[i]);
            // For example ord 12, id "S1" and password "p" give
            // "4[nT]sapp[nT]4[nT]N[nT]12[nT]S1[nT]p". The id and password come from the same index
            // of the parallel arrays.
            String ss = "4" + "[nT]" + "sapp" + "[nT]" + "4" + "[nT]" + "N"+ "[nT]" + ord + "[nT]" + ids[i] + "[nT]" + passwords[i] ;
            String url = baseUrl + "/" + encryptPayload(coId, ss, coKey, ivv);

            Log.d(logTag, "download Notes  : " + ids[i]);
            Log.d(logTag, url);

            // The student id travels in the constructor, not the URL array, so the background work
            // can tag each saved notification with it. With execute(), these tasks queue on
            // AsyncTask's shared serial executor and run one after another.
            new NotesDownloadTask(ids[i]).execute(url);
        }
    }

    /**
     * Downloads the single company record, saves it with its images, stores version values in
     * preferences and then fetches and stores the company logo. onPostExecute signals
     * Basic_Institution.connectionState.
     */
    @SuppressLint("StaticFieldLeak")
    public class CompanyInfoTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns "1" once the company row is saved, even if the logo fetch fails. It returns
         * "cancel" if cancelled before parsing, "" on a JSON error, and null when the body is
         * empty or the URL or stream fails.
         */
        public String doInBackground(String... urls) {
            String result = "";
            URL url = null;
            try {
                url = new URL(urls[0]);
                Log.d(logTag, " DownloadNots -------------2");

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // An IOException while reading is only logged, so whatever bytes arrived still go
                // to decompressGzip. That returns "" for incomplete or non-gzip data, which leads
                // to the null result below.
                InputStream is = null;
                try {
                    is = url.openStream();
                    Log.d(logTag, " DownloadNots -------------3");

                    byte[] byteChunk = new byte[4096]; // Or whatever size you want to read in at a time.
                    int n;

                    Log.d(logTag, " DownloadNots -------------4");
                    // read returns -1 at end of stream; the "> 0" test also stops on a zero-length
                    // read.
                    while ((n = is.read(byteChunk)) > 0) {
                        baos.write(byteChunk, 0, n);
                    }
                    Log.d(logTag, " DownloadNots -------------5");

                } catch (IOException e) {
                    System.err.printf("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
                    e.printStackTrace();
                    Log.d(logTag, " DownloadNots -------------6  " + e.toString());
                } finally {
                    if (is != null) {
                        // A failure closing the stream propagates to the outer IOException catch
                        // and yields null.
                        is.close();
                    }
                }
                Log.d(logTag, " DownloadNots -------------7");

                String str = decompressGzip(baos.toByteArray());

                Log.d(logTag, "String result = decompressGZIP(baos.toByteArray()); -------------<>");
                Log.d(logTag, str);
                result = "";
                if (!TextUtils.isEmpty(str)) {

                    // Cleared here, but every path inside the try below returns directly or sets
                    // "" in the catch, so null only survives for the empty-body case.
                    result = null;

                    JSONArray jx;
                    try {
                        // Cancellation is checked once, after the download and before any database
                        // write, so a cancelled task still spends the network time but saves
                        // nothing.
                        if (isCancelled()) {
                            return "cancel";
                        }
                        jx = new JSONArray(str);
                        // Only the first array element is used; any extra elements are ignored.
                        JSONObject jo = jx.getJSONObject(0);

                        // org.json's getString renders JSON null as the text "null". Each image
                        // field is therefore stored as Java null for that text and otherwise as
                        // the Base64-decoded bytes.
                        database.saveCompany(
                                jo.getString("ComId"),
                                jo.getString("ComEmail"),
                                jo.getString("ComNameAr"),
                                jo.getString("ComAddress"),
                                jo.getString("ComUdate"),
                                jo.getString("ComPho1"),
                                jo.getInt("Ord"),
                                jo.getInt("ComState"),
                                jo.getString("ComNameArFor"),
                                jo.getString("ComWebsite"),
                                jo.getString("CompStdManual"),
                                jo.getString("CompAbout"),
                                jo.getString("ComLogo"),
                                TextUtils.equals(jo.getString("CompSlideImg1"), "null") ? null : Base64.decode(jo.get("CompSlideImg1").toString(), Base64.DEFAULT),
                                TextUtils.equals(jo.getString("CompSlideImg2"), "null") ? null : Base64.decode(jo.get("CompSlideImg2").toString(), Base64.DEFAULT),
                                TextUtils.equals(jo.getString("CompSlideImg3"), "null") ? null : Base64.decode(jo.get("CompSlideImg3").toString(), Base64.DEFAULT),
                                jo.getString("CompAboutTitle"),
                                TextUtils.equals(jo.getString("CompAboutImg"), "null") ? null : Base64.decode(jo.get("CompAboutImg").toString(), Base64.DEFAULT),
                                jo.getString("CompStdManualTitle"),
                                TextUtils.equals(jo.getString("CompStdManualImg"), "null") ? null : Base64.decode(jo.get("CompStdManualImg").toString(), Base64.DEFAULT),
                                jo.getString("Link1"),
                                jo.getString("Link1Title"),
                                TextUtils.equals(jo.getString("Link1Img"), "null") ? null : Base64.decode(jo.get("Link1Img").toString(), Base64.DEFAULT),
                                jo.getString("Link2"),
                                jo.getString("Link2Title"),
                                TextUtils.equals(jo.getString("Link2Img"), "null") ? null : Base64.decode(jo.get("Link2Img").toString(), Base64.DEFAULT)
                        );

                        // The version values are written only after saveCompany returns, so a JSON
                        // error in the record leaves the previous values in place.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("AppVerName", jo.getString("AppVerName"));
                        editor.putInt("VersionCheck", jo.getInt("VersionCheck"));
                        editor.apply();

                        // A logo value of zero or one character counts as absent. The logo
                        // download is skipped and the task still reports "1".
                        boolean bIsLogoCompEmpty = jo.getString("ComLogo").length() <= 1;
                        if (bIsLogoCompEmpty) {
                            return "1";
                        } else {

                            try {
                                String imageBaseUrl = prefs.getString("Image_Url", "");
                                String imageUrl;
                                int u_length = jo.getString("ComLogo").length();
                                String str_temp = jo.getString("ComLogo");
                                // A relative server path is turned into a URL suffix:
                                // "../img/a.png" and "~/img/a.png" both become "/img/a.png". A
                                // trailing slash is then trimmed from the base, so base "B/"
                                // joined with it gives "B/img/a.png" with a single slash.
                                if (str_temp.startsWith("..")) {
                                    str_temp = str_temp.substring(2, u_length);
                                } else if (str_temp.startsWith("~")) {
                                    str_temp = str_temp.substring(1, u_length);
                                }
                                if (imageBaseUrl.endsWith("/")) {
                                    imageBaseUrl = imageBaseUrl.substring(0, imageBaseUrl.length() - 1);
                                }
                                imageUrl = imageBaseUrl + str_temp;

                                URL logoUrl = new URL(imageUrl);
                                Bitmap mIcon11;
                                // try-with-resources closes the stream even if decoding throws.
                                // decodeStream returns null for data it cannot decode, and then
                                // nothing is stored.
                                try (InputStream in = logoUrl.openStream()) {
                                    mIcon11 = BitmapFactory.decodeStream(in);
                                }

                                if (mIcon11 != null) {
                                    // The logo is stored as Base64 PNG text, downscaled by
                                    // encodeBitmap when large, keyed by the record's ComId.
                                    String encoded = encodeBitmap(mIcon11);
                                    database.updateCompanyImage(jo.getString("ComId"), encoded);
                                }

                                // Logo failures are caught below and also return "1", so they
                                // never change the outcome seen by onPostExecute.
                                return "1";
                            } catch (Exception e) {
                                Log.d("Error ", "Error: " + e.getMessage());
                                e.printStackTrace();
                                return "1";
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("MYLOG", "ERROR: " + e.getMessage());
                        result = "";
                    }

                } else result = null;


            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * Every result except "cancel", including the null and "" failure results, enables
         * Basic_Institution.connectionState.
         */
        public void onPostExecute(String r) {
            super.onPostExecute(r);

            if (!TextUtils.equals(r, "cancel"))
                Basic_Institution.connectionState.setEnabled(true);

        }
    }

    /**
     * Fetches the plain-text (not gzip) configuration holding the request ID, key, IV and URLs,
     * stores it in preferences, then starts the company and our-works downloads. Nothing else here
     * can build a working request until this has succeeded once.
     */
    @SuppressLint("StaticFieldLeak")
    public class ConfigTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the whole body, "" when cancelled mid-read, or null after a URL or IO error. The
         * finally block disconnects and closes the reader on all of these paths, including the
         * early returns.
         */
        public String doInBackground(String... urls) {

            HttpURLConnection conn = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(urls[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();

                InputStream stream = conn.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuilder sb = new StringBuilder();
                String line = "";

                // readLine strips line endings and each line gets "\n" back, so a body "a\r\nb"
                // comes out as "a\nb\n"; JSON parsing is unaffected.
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                    if(isCancelled())
                        return "";
                }

                return sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d(logTag, " JsonTask >>> MalformedURLException " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(logTag, " JsonTask >>> IOException " + e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(logTag, " JsonTask >>> IOException " + e.getMessage());
                }
            }
            return null;
        }

        /**
         * Runs on the main thread and therefore has the strict order here: store the new request
         * settings, read the stored update time, then start the company and our-works downloads
         * with the new settings. An empty body or a JSON error falls through to disabling
         * connectionState.
         */
        public void onPostExecute(String r) {
            super.onPostExecute(r);
            if (!TextUtils.isEmpty(r)) {
                try {
                    JSONArray jx = new JSONArray(r);

                    JSONObject jo = jx.getJSONObject(0);

                    // The server's keys notGenID, key, vi, domin_Url and image_Url map onto the
                    // preference names CoID, CoKey, ivv, BASE_URL and Image_Url used by every
                    // request builder.
                    String coId = jo.getString("notGenID");
                    String coKey = jo.getString("key");
                    String ivv = jo.getString("vi");
                    String baseUrl = jo.getString("domin_Url");
                    String imageUrl = jo.getString("image_Url");

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("CoID", coId);
                    editor.putString("CoKey", coKey);
                    editor.putString("ivv", ivv);
                    editor.putString("BASE_URL", baseUrl);
                    editor.putString("Image_Url", imageUrl);
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // downloadOurWorks, called a few lines below, already reads the new values.
                    editor.apply();

                    // The company request ends with the stored company update time, or nothing if
                    // there is no row or the column is empty. With no row the payload is just
                    // "10[nT]sbu[nT]1[nT]".
                    String companyRequest = "10[nT]sbu[nT]1[nT]";
                    String lastFragmentUpdateDateTime = "";
                    // Reads the first company_table row only, directly through database.db, on the
                    // main thread.
                    Cursor companyCursor = database.db.query("company_table", new String[]{"k_c_udate7"}, null, null, null, null, null, null);
                    if (companyCursor.moveToFirst() && !TextUtils.isEmpty(companyCursor.getString(0)))
                        lastFragmentUpdateDateTime = companyCursor.getString(0);
                    companyCursor.close();

                    String ss = companyRequest + lastFragmentUpdateDateTime ;

                    String url = baseUrl + "/" + encryptPayload(coId, ss, coKey, ivv);

                    Log.d(logTag, ss);
                    Log.d(logTag, url);
                    // Both downloads are queued on the serial executor, so the company record is
                    // processed before the our-works list.
                    companyTask = new CompanyInfoTask();
                    companyTask.execute(url);
                    downloadOurWorks();
                    // Returning here keeps the success path from reaching the disable call below.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "ERROR: " + e.getMessage());
                }
            }
            Basic_Institution.connectionState.setEnabled(false);
        }


    }


    /**
     * Replaces the field/note-type list through a staging table. It refills table_temp from the
     * reply and copies it into the main fields only when the database reports a difference.
     * onPostExecute then starts the image and notes downloads.
     */
    @SuppressLint("StaticFieldLeak")
    public class NoteTypesTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns "1" when the reply parsed, even if the array was empty. It returns "" on a JSON
         * error and null for an empty body or a URL or stream failure.
         */
        public String doInBackground(String... urls) {
            String result = "";
            URL url = null;
            try {
                url = new URL(urls[0]);
                Log.d(logTag, " DownloadNots -------------2");

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream is = null;
                try {
                    is = url.openStream();
                    Log.d(logTag, " DownloadNots -------------3");

                    byte[] byteChunk = new byte[4096]; // Or whatever size you want to read in at a time.
                    int n;

                    Log.d(logTag, " DownloadNots -------------4");
                    while ((n = is.read(byteChunk)) > 0) {
                        baos.write(byteChunk, 0, n);
                    }
                    Log.d(logTag, " DownloadNots -------------5");

                } catch (IOException e) {
                    System.err.printf("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
                    e.printStackTrace();
                    Log.d(logTag, " DownloadNots -------------6  " + e.toString());
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                Log.d(logTag, " DownloadNots -------------7");

                String str = decompressGzip(baos.toByteArray());

                Log.d(logTag, "String result = decompressGZIP(baos.toByteArray()); -------------<>");
                Log.d(logTag, str);

                if (!TextUtils.isEmpty(str)) {

                    result = null;

                    JSONArray jx;
                    try {
                        jx = new JSONArray(str);

                        // An empty array leaves table_temp untouched. A non-empty one clears it
                        // first, so the staging table holds exactly the latest non-empty reply.
                        if (jx.length() > 0) {

                            database.db.delete("table_temp", null, null);

                            for (int i = 0; i < jx.length(); i++) {
                                JSONObject jo = jx.getJSONObject(i);

                                // A JSON error part-way through leaves table_temp partly filled,
                                // and the copy below is then skipped because the exception jumps
                                // past it.
                                database.insertTempField(
                                        jo.getString("NotTypId"),
                                        jo.getString("NotTypNameAr"),
                                        jo.getString("NotTypNameEn"),
                                        jo.getString("NotTypUdate"),
                                        jo.getString("NotTypImgUrl"),
                                        jo.getInt("Ord"),
                                        jo.getInt("NotTypState")
                                );
                            }
                            // copyTempFieldsToFields runs only when hasFieldChanges reports a
                            // difference, so an unchanged list leaves the main field rows as they
                            // are.
                            if (database.hasFieldChanges())
                                database.copyTempFieldsToFields();
                        }


                        result = "1";

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("MYLOG", "ERROR: " + e.getMessage());
                        result = "";
                    }

                } else {
                    Log.d("LogTag", "No new Types");
                    result = null;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * Ignores the result, so images and notes are fetched even when the type download failed.
         * FieldImageTask is queued before the NotesDownloadTasks and so runs ahead of them on the
         * serial executor.
         */
        public void onPostExecute(String r) {
            super.onPostExecute(r);

            try {
                new FieldImageTask().execute();
            } catch (Exception e) {
                Log.d(logTag, e.toString());
            }

            downloadNotes();
        }
    }

    /**
     * Sends a login request and, on success, adds the returned records as students. The outcome
     * goes to LoginActivity.loginResult: true only when the reply is a non-empty array without a
     * "res" key.
     */
    @SuppressLint("StaticFieldLeak")
    public class ControllerLoginTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the raw gunzipped text, "" when the reply is not readable gzip, and null on a
         * URL or stream error; all JSON handling happens in onPostExecute.
         */
        public String doInBackground(String... urls) {
            String result = "";
            URL url;
            try {
                url = new URL(urls[0]);
                Log.d(logTag, " DownloadNots -------------2");


                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream is = null;
                try {
                    is = url.openStream();
                    Log.d(logTag, " DownloadNots -------------3");

                    byte[] byteChunk = new byte[4096]; // Or whatever size you want to read in at a time.
                    int n;

                    Log.d(logTag, " DownloadNots -------------4");
                    while ((n = is.read(byteChunk)) > 0) {
                        baos.write(byteChunk, 0, n);
                    }
                    Log.d(logTag, " DownloadNots -------------5");

                } catch (IOException e) {
                    System.err.printf("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
                    e.printStackTrace();
                    Log.d(logTag, " DownloadNots -------------6  " + e.toString());
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                Log.d(logTag, " DownloadNots -------------7");

                String decodedString = decompressGzip(baos.toByteArray());

                result = decodedString;
                Log.d(logTag, "String result = decompressGZIP(baos.toByteArray()); -------------<>");
                Log.d(logTag, result);


            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        public void onPostExecute(String r) {
            super.onPostExecute(r);
            Log.d("LogTag", "result :" + r);
            if (!TextUtils.isEmpty(r)) {
                JSONArray jx;
                try {
                    jx = new JSONArray(r);
                    if (jx.length() > 0) {
                        JSONObject jo = jx.getJSONObject(0);
                        // A first element carrying "res" means a refusal whose text is shown as a
                        // toast. Otherwise every element is treated as a student record.
                        if (!jo.has("res")) {
                            for (int i = 0; i < jx.length(); i++) {
                                jo = jx.getJSONObject(i);

                                // Rows already present are left alone, so logging in again does
                                // not duplicate students. The ids and passwords arrays of this
                                // instance are not updated.
                                database.insertStudentIfAbsent(
                                        jo.getString("CtrId"),
                                        jo.getString("CtrPass"),
                                        jo.getString("CtrNameAr"),
                                        jo.getString("CtrNameEn"),
                                        jo.getString("CtrUdate"),
                                        jo.getString("CtrImgUrl"),
                                        jo.getInt("Ord"),
                                        jo.getInt("CtrState"),
                                        jo.getString("CtrAdmId")
                                );
                            }
                            LoginActivity.loginResult.setEnabled(true);
                        } else {
                            Toast.makeText(context, jo.getString("res"), Toast.LENGTH_SHORT).show();
                            LoginActivity.loginResult.setEnabled(false);
                        }
                    } else {
                        LoginActivity.loginResult.setEnabled(false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MYLOG", "ERROR: " + e.getMessage());
                    LoginActivity.loginResult.setEnabled(false);
                }
            } else {
                LoginActivity.loginResult.setEnabled(false);
            }
        }
    }

    /**
     * Changes the stored password for one user once the server confirms, then clears the
     * remembered login in preferences. The result goes to SettingsMy.updateListener.
     */
    @SuppressLint("StaticFieldLeak")
    public class ClearCredentialsTask extends AsyncTask<String, Void, String> {

        /**
         * Set from the second execute argument, so execute must be given the URL and then the user
         * name; a single argument throws ArrayIndexOutOfBoundsException.
         */
        public String userName;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        public String doInBackground(String... urls) {
            String result = "";
            URL url;
            userName = urls[1];
            try {
                url = new URL(urls[0]);
                Log.d(logTag, " DownloadNots -------------2");


                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream is = null;
                try {
                    is = url.openStream();
                    Log.d(logTag, " DownloadNots -------------3");

                    byte[] byteChunk = new byte[4096]; // Or whatever size you want to read in at a time.
                    int n;

                    Log.d(logTag, " DownloadNots -------------4");
                    while ((n = is.read(byteChunk)) > 0) {
                        baos.write(byteChunk, 0, n);
                    }
                    Log.d(logTag, " DownloadNots -------------5");

                } catch (IOException e) {
                    System.err.printf("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
                    e.printStackTrace();
                    Log.d(logTag, " DownloadNots -------------6  " + e.toString());
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                Log.d(logTag, " DownloadNots -------------7");

                String decodedString = decompressGzip(baos.toByteArray());

                result = decodedString;
                Log.d(logTag, "String result = decompressGZIP(baos.toByteArray()); -------------<>");
                Log.d(logTag, result);


            } catch (MalformedURLException e) {
                Log.d("LogTag", "MalformedURLException >>>>>>>>>>>>>> " + e.getMessage());
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                Log.d("LogTag", "IOException >>>>>>>>>>>>>> " + e.getMessage());
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * Success means the first element's Column2 equals "success". The local password is then
         * replaced with newPassword and the saved account name, password and remember flag are
         * reset.
         */
        public void onPostExecute(String r) {
            super.onPostExecute(r);
            if (!TextUtils.isEmpty(r)) {

                Log.d("LogTag", r);
                JSONArray jx;
                try {
                    jx = new JSONArray(r);
                    JSONObject jo = jx.getJSONObject(0);
                    if (TextUtils.equals(jo.getString("Column2"), "success")) {

                        // Uses the outer newPassword field as it stands when the reply arrives,
                        // not when the task was started.
                        database.updateStudentPass(userName, newPassword);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("shp_AcN", "");
                        editor.putString("shp_Pass", "");
                        editor.putBoolean("shp_bChBRemember", false);
                        editor.apply();

                        SettingsMy.updateListener.setEnabled(true);

                    } else {
                        SettingsMy.updateListener.setEnabled(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MYLOG", "ERROR: " + e.getMessage());
                    SettingsMy.updateListener.setEnabled(false);
                }
            } else {
                SettingsMy.updateListener.setEnabled(false);
            }
        }
    }

    /**
     * Checks a teacher login. An active account opens SentByMe with the user's id, name and full
     * name; any other outcome shows a toast and sets Login.loginStatus to false.
     */
    @SuppressLint("StaticFieldLeak")
    public class TeacherLoginTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the raw gunzipped text, "" for unreadable gzip, or null on a URL or stream
         * error; onPostExecute does the parsing.
         */
        public String doInBackground(String... urls) {
            String result = "";
            URL url = null;
            try {
                url = new URL(urls[0]);
                Log.d(logTag, " TaskLogInTeacher -------------2");


                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream is = null;
                try {
                    is = url.openStream();
                    Log.d(logTag, " TaskLogInTeacher -------------3");

                    byte[] byteChunk = new byte[4096]; // Or whatever size you want to read in at a time.
                    int n;

                    Log.d(logTag, " TaskLogInTeacher -------------4");
                    while ((n = is.read(byteChunk)) > 0) {
                        baos.write(byteChunk, 0, n);
                    }
                    Log.d(logTag, " TaskLogInTeacher -------------5");

                } catch (IOException e) {
                    System.err.printf("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
                    e.printStackTrace();
                    Log.d(logTag, " TaskLogInTeacher -------------6  " + e.toString());
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                Log.d(logTag, " TaskLogInTeacher -------------7");

                String decodedString = decompressGzip(baos.toByteArray());

                result = decodedString;
                Log.d(logTag, "String result = decompressGZIP(baos.toByteArray()); -------------<>");
                Log.d(logTag, result);


            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        public void onPostExecute(String r) {
            super.onPostExecute(r);
            if (!TextUtils.isEmpty(r)) {
                JSONArray jx;
                try {
                    jx = new JSONArray(r);
                    if (jx.length() > 0) {
                        JSONObject jo = jx.getJSONObject(0);

                        // Only usr_state 0 opens the screen. Any other value shows a fixed in-code
                        // message rather than a string resource.
                        if (jo.getInt("usr_state") == 0) {

                            Intent intent = new Intent(context, SentByMe.class);

                            intent.putExtra("id", jo.getString("usr_id"));
                            intent.putExtra("name", jo.getString("usr_name"));
                            intent.putExtra("fullName", jo.getString("usr_full_name_ar"));
                            context.startActivity(intent);

                            Login.loginStatus.setEnabled(true);
                        } else {
                            Toast.makeText(context, "حسابك غير مفعل", Toast.LENGTH_SHORT).show();
                            Login.loginStatus.setEnabled(false);
                        }
                    } else {
                        // An empty array is taken to mean wrong credentials and shows the
                        // R.string.wrongup message.
                        Toast.makeText(context, context.getResources().getString(R.string.wrongup), Toast.LENGTH_SHORT).show();
                        Login.loginStatus.setEnabled(false);
                    }
                    // Every parsed outcome returns here. Only an empty body or a JSON error
                    // reaches the connection-error toast below.
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MYLOG", "ERROR: " + e.getMessage());
                }
            }
            Toast.makeText(context, context.getResources().getString(R.string.connError), Toast.LENGTH_SHORT).show();
            Login.loginStatus.setEnabled(false);
        }
    }

    /**
     * Saves the "our works" list returned by downloadOurWorks, one saveWork call per element.
     * onPostExecute does nothing, so the result string serves only as a return value.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadOurWorksTask extends AsyncTask<String, String, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns "1" when the reply parsed, including an empty array. It returns "" on a JSON
         * error and null for an empty body or a URL or stream failure.
         */
        public String doInBackground(String... urls) {
            String result = "";
            URL url;
            try {
                url = new URL(urls[0]);
                Log.d(logTag, " DownloadNots -------------2");

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream is = null;
                try {
                    is = url.openStream();
                    Log.d(logTag, " DownloadNots -------------3");

                    byte[] byteChunk = new byte[4096]; // Or whatever size you want to read in at a time.
                    int n;

                    Log.d(logTag, " DownloadNots -------------4");
                    while ((n = is.read(byteChunk)) > 0) {
                        baos.write(byteChunk, 0, n);
                    }
                    Log.d(logTag, " DownloadNots -------------5");

                } catch (IOException e) {
                    System.err.printf("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
                    e.printStackTrace();
                    Log.d(logTag, " DownloadNots -------------6  " + e.toString());
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                Log.d(logTag, " DownloadNots -------------7");

                String str = decompressGzip(baos.toByteArray());


                Log.d(logTag, "String result = decompressGZIP(baos.toByteArray()); -------------<>");
                Log.d(logTag, str);

                if (!TextUtils.isEmpty(str)) {
                    result = null;
                    JSONArray jx;
                    try {
                        jx = new JSONArray(str);

                        if (jx.length() > 0) {

                            for (int i = 0; i < jx.length(); i++) {
                                JSONObject jo = jx.getJSONObject(i);

                                // The image field is stored as Java null when the JSON value is
                                // null (rendered "null"), otherwise as its Base64-decoded bytes.
                                database.saveWork(
                                        jo.getString("OurWorkId"),
                                        jo.getString("OurWorkHeading"),
                                        jo.getString("OurWorkTitle"),
                                        TextUtils.equals(jo.getString("OurWorkImage"), "null") ? null : Base64.decode(jo.get("OurWorkImage").toString(), Base64.DEFAULT),
                                        jo.getString("Udate"),
                                        jo.getString("OurWorkText"),
                                        jo.getInt("OurWorkOrd"),
                                        jo.getInt("OurWorkState"),
                                        jo.getString("OurWorkLink")
                                );


                                Log.d("LogTag", "insertOrUpdateWork : " + jo.getString("OurWorkId"));
                            }
                        }
                        result = "1";

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("LogTag", "ERROR: " + e.getMessage());
                        result = "";
                    }
                } else {
                    Log.d("LogTag", "No new Types");
                    result = null;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        public void onPostExecute(String r) {
            super.onPostExecute(r);
        }
    }

    /**
     * Downloads the new notifications for one student, saves them tagged with that student's id,
     * and always signals that a notes download finished. The notification service is started only
     * when at least one row was saved.
     */
    @SuppressLint("StaticFieldLeak")
    public class NotesDownloadTask extends AsyncTask<String, String, String> {

        /**
         * Set in the constructor rather than passed through execute, so every saved row is tied to
         * the student the request was built for.
         */
        public String studentId;

        public NotesDownloadTask(String studentId) {
            super();
            this.studentId = studentId;
            Log.d(logTag, " DownloadNots -------------1");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the number of parsed notifications as text ("0" for an empty array). It returns
         * "" on a JSON error or empty body, and null on a URL or stream failure.
         */
        public String doInBackground(String... urls) {
            String result = "";
            URL url = null;
            try {
                url = new URL(urls[0]);
                Log.d(logTag, " DownloadNots -------------2");

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream is = null;
                try {
                    is = url.openStream();
                    Log.d(logTag, " DownloadNots -------------3");

                    byte[] byteChunk = new byte[4096]; // Or whatever size you want to read in at a time.
                    int n;

                    Log.d(logTag, " DownloadNots -------------4");
                    while ((n = is.read(byteChunk)) > 0) {
                        baos.write(byteChunk, 0, n);
                    }
                    Log.d(logTag, " DownloadNots -------------5");

                } catch (IOException e) {
                    System.err.printf("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
                    e.printStackTrace();
                    Log.d(logTag, " DownloadNots -------------6  " + e.toString());
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                Log.d(logTag, " DownloadNots -------------7");

                String str = decompressGzip(baos.toByteArray());

                Log.d(logTag, "String result = decompressGZIP(baos.toByteArray()); -------------<>");
                Log.d(logTag, str);

                if (!TextUtils.isEmpty(str)) {

                    result = null;

                    JSONArray jx;
                    try {
                        jx = new JSONArray(str);
                        // size stays 0 for an empty array, so the result becomes "0" and
                        // onPostExecute does not start the service.
                        int size = 0;
                        if (jx.length() > 0) {
                            size = jx.length();

                            for (int i = 0; i < size; i++) {
                                JSONObject jo = jx.getJSONObject(i);

                                // Each flag column becomes 0 when the text is "null", "false" or
                                // "0" and 1 for anything else, so "true", "1" and "2" all store 1.
                                // NotState defaults to 1 when null; otherwise getInt also accepts
                                // numeric text such as "3".
                                database.insertNotification(
                                        jo.getString("NotId"),
                                        jo.getString("NotTitleAr"),
                                        jo.getString("NotTitleEn"),
                                        jo.getString("NotUdate"),
                                        jo.getString("NotImgUrl"),
                                        jo.getInt("Ord"),
                                        jo.getString("NotTextAr"),
                                        jo.getString("NotTextEn"),
                                        jo.getString("NotTypId"),
                                        jo.getString("NotDetalis"),
                                        studentId,
                                        TextUtils.equals(jo.getString("NotState"),"null") ? 1 : jo.getInt("NotState"),
                                        jo.getString("NotCdate"),
                                        jo.getString("UsrFullNameAr"),
                                        TextUtils.equals(jo.getString("IsAttachment"),"null") ||
                                                TextUtils.equals(jo.getString("IsAttachment"),"false") ||
                                                TextUtils.equals(jo.getString("IsAttachment"),"0")   ? 0 : 1,
                                        TextUtils.equals(jo.getString("IsChoices"),"null") ||
                                                TextUtils.equals(jo.getString("IsChoices"),"false") ||
                                                TextUtils.equals(jo.getString("IsChoices"),"0") ? 0 : 1,
                                        TextUtils.equals(jo.getString("IsDebatable"),"null") ||
                                                TextUtils.equals(jo.getString("IsDebatable"),"false") ||
                                                TextUtils.equals(jo.getString("IsDebatable"),"0") ? 0 : 1,
                                        TextUtils.equals(jo.getString("IsPrivateMsgAllow"),"null") ||
                                                TextUtils.equals(jo.getString("IsPrivateMsgAllow"),"false") ||
                                                TextUtils.equals(jo.getString("IsPrivateMsgAllow"),"0") ? 0 : 1,
                                        TextUtils.equals(jo.getString("IsText"),"null") ||
                                                TextUtils.equals(jo.getString("IsText"),"false") ||
                                                TextUtils.equals(jo.getString("IsText"),"0")   ? 0 : 1,
                                        jo.getString("DStartDate"),
                                        jo.getString("DEndDate"),
                                        jo.getString("AttachID"),
                                        jo.getString("RChoice"),
                                        jo.getString("RChoiceID"),
                                        jo.getString("REndDate"),
                                        jo.getString("RText"),
                                        TextUtils.equals(jo.getString("Is_Editable"),"null") ||
                                                TextUtils.equals(jo.getString("Is_Editable"),"false") ||
                                                TextUtils.equals(jo.getString("Is_Editable"),"0")  ? 0 : 1
                                );

                            }
                        }
                        result = String.valueOf(size);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("MYLOG", "ERROR: " + e.getMessage());
                        result = "";
                    }
                } else {
                    Log.d("LogTag", "No new Notes");
                    result = "";
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * Runs once per student task. With three students, Main.downloadState and JanersFragment
         * are signalled three times, not once at the end. Exceptions from those static references
         * are caught so the service start below still runs.
         */
        public void onPostExecute(String r) {

            try {

                Main.downloadState.setEnabled(true);
                JanersFragment.setDownloadFinished(true);
                Log.d("LogTag", ">> FragmentJaners.isDownloadNotesFinish.setVal(true); ");
            } catch (Exception e) {
                Log.d("LogTag", "Exception >>> FragmentJaners.isDownloadNotesFinish.setVal(true); " + e.toString());
            }

            // Starts DownloadService with code 2 only when r is a positive count. "0", "" and null
            // results start nothing.
            if (!TextUtils.isEmpty(r) && !TextUtils.equals(r,"0")) {
                try {

                    Log.d("LogTag", "CC NOTs onPostExecute >>> r = " + r);

                    Intent notificationService = new Intent(context, DownloadService.class);
                    notificationService.putExtra("code", 2);
                    Log.d("LogTag", "NotifiServices :  call " + 2 + " from CC ================================");
                    context.startService(notificationService);

                } catch (Exception e) {
                    Log.d("LogTag", "Exception >>> FragmentJaners.isDownloadNotesFinish.setVal(true); ");
                }
            }
        }
    }

    /**
     * Gunzips the whole input and decodes it as UTF-8. Any IOException (empty input, missing gzip
     * header, truncated data) returns "", dropping any partial output, because outStr is assigned
     * only after the read loop completes.
     */
    public static String decompressGzip(byte[] str) {
        String outStr = "";

        try {
            ByteArrayInputStream in = new ByteArrayInputStream(str);
            // Both the stream's internal buffer and the read buffer are 32 bytes, so a large reply
            // is inflated in many small reads.
            GZIPInputStream gunzip = new GZIPInputStream(in, 32);
            // Reads the GZIP data and stores it in a byte array buffer
            byte buffer[] = new byte[32];
            int offset;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((offset = gunzip.read(buffer)) != -1) {
                out.write(buffer, 0, offset);
            }
            gunzip.close();
            in.close();
            // A String is created from the byte array buffer
            outStr = out.toString("UTF-8");
        } catch (IOException ex) {
            Log.d("LogTag", " decompressGZIP -------------EXX " + ex.toString());
        }

        return outStr;
    }

    // Random digits with the company id placed after the digit at the position named by the first digit
    public static String buildPrefix(String coId) {
        Random random = new Random();
        // first is 1 to 5 and each appended digit is 0 to 8. With first 3, coId "77" and digits
        // 1,2,4,5,6, the loop builds "3","1","2","77","4","5","6", giving "31277456": the length
        // is always six plus the coId length.
        int first = random.nextInt(5) + 1;
        StringBuilder sb = new StringBuilder(String.valueOf(first));
        for (int i = 1; i < 6; i++) {
            if (i == first)
                sb.append(coId);
            sb.append(random.nextInt(9));
        }
        return sb.toString();
    }

    /**
     * Returns the random prefix followed by the Base32 text of the AES/CBC/PKCS5-padded payload.
     * For a 30-byte payload, padding makes 32 bytes of ciphertext, which Guava's padded Base32
     * writes as 56 characters. Any failure, including a key that is not 16, 24 or 32 bytes or an
     * IV that is not 16 bytes, is printed and yields null.
     */
    public static String encryptPayload(String coId, String payload, String coKey, String ivv) {
        try {
            String prefix = buildPrefix(coId);
            IvParameterSpec initVector = new IvParameterSpec(ivv.getBytes("UTF-8"));
            SecretKeySpec secretKeySpec = new SecretKeySpec(coKey.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, initVector);
            // getBytes without an argument uses the platform default charset, while the key and IV
            // above are taken explicitly as UTF-8.
            byte[] encrypted = cipher.doFinal(payload.getBytes());
            return prefix + BaseEncoding.base32().encode(encrypted);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the image as Base64 PNG text with line breaks (Base64.DEFAULT). Images over 30000
     * bytes in memory and wider than 400 pixels are first scaled so the longer side is 400.
     */
    public String encodeBitmap(Bitmap bitmap) {
        String encodedImage = null;
        int realImageWidth = bitmap.getWidth();
        int realImageHeight = bitmap.getHeight();

        Bitmap bm;
        // Width must exceed 400, so a tall 300x2000 image is kept at full size even though it is
        // large.
        if (bitmap.getByteCount() > 30000 && realImageWidth > 400) {
            if (realImageWidth >= realImageHeight) {
                int scaledWidth = 400;
                // Integer arithmetic truncates: 800x600 becomes 400x300, and a 1000x333 image
                // gives 400*333/1000 = 133 pixels high.
                int scaledHeight = (400 * realImageHeight) / realImageWidth;
                bm = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            } else {
                int scaledHeight = 400;
                // A portrait 600x900 image becomes 400*600/900 = 266 pixels wide and 400 high.
                int scaledWidth = 400 * realImageWidth / realImageHeight;
                bm = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            }
        } else
            bm = bitmap;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();
        encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Fills in missing field images. It selects the field rows that have an image URL, no stored
     * image and state 0 or 1, downloads each image, and stores it as Base64 PNG text via
     * updateImage.
     */
    @SuppressLint("StaticFieldLeak")
    public class FieldImageTask extends AsyncTask<Void, String, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Checks cancellation only once before the query. It returns "Cancelled" in that case and
         * null otherwise, whether or not any image was fetched.
         */
        @Override
        public String doInBackground(Void... params) {
            try {
                if (this.isCancelled())
                    return "Cancelled";

                // SQL IS NOT NULL cannot filter out empty text or the text "null", which is why
                // the loop also checks for those.
                Cursor csr = database.db.query("field_table", null, "k_f_image_url9 is not NULL and (k_f_image3 is null or k_f_image3 = '' or k_f_image3 = 'null' ) and (k_f_state6 = 0 OR k_f_state6 = 1 )", null, null, null, null, null);

                String imageBaseUrl = prefs.getString("Image_Url","");

                while (csr.moveToNext()) {
                    String imageUrl;
                    String str_temp = csr.getString(csr.getColumnIndexOrThrow("k_f_image_url9"));

                    // Rows skipped here keep an empty image, so they are selected again on every
                    // later run.
                    if (TextUtils.isEmpty(str_temp) || TextUtils.equals(str_temp,"null"))
                        continue;

                    int u_length = str_temp.length();

                    if (str_temp.startsWith("..")) {
                        str_temp = str_temp.substring(2, u_length);
                    } else if (str_temp.startsWith("~")) {
                        str_temp = str_temp.substring(1, u_length);
                    }

                    // Unlike the company logo, the base URL keeps any trailing slash, so base "B/"
                    // with "/img/a.png" gives "B//img/a.png".
                    imageUrl = imageBaseUrl + str_temp;
                    Log.d(logTag,imageUrl);

                    String id = csr.getString(csr.getColumnIndexOrThrow("_id"));
                    // Errors are caught per row, so one bad URL or download is logged and the loop
                    // moves on to the next row.
                    try {

                        URL url = new URL(imageUrl);
                        Bitmap mIcon11;
                        try (InputStream in = url.openStream()) {
                            mIcon11 = BitmapFactory.decodeStream(in);
                        }

                        if (mIcon11 != null) {
                            String encoded = encodeBitmap(mIcon11);

                            database.updateImage(id, encoded);
                        }

                    } catch (Exception e) {
                        Log.d(logTag,"Error: " + e.toString());
                        e.printStackTrace();
                    }
                }
                csr.close();

                return null;
            } catch (Exception ex) {
                Log.d(logTag, ex.toString());
            }
                return null;
        }

        @Override
        public void onPostExecute(String r) {
            super.onPostExecute(r);
        }
    }


}
