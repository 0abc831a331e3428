/*
 * Shows one stored school notification in full and marks it as seen, then offers reply, debate and
 * attachment actions. onCreate reads the note's row from the local database, fills the title,
 * sender, date and an HTML body in a WebView, and shows or hides the buttons from the row's flag
 * columns. The attachment lives in a NOTIFY folder on external storage: tapping its card opens a
 * file that is already there, or else starts ImageDownloadTask. The task fetches the file from the
 * server base URL kept in shared preferences and then updates the same ImageView and ProgressBar.
 * The static helpers build the local path and open files in another app.
 */
package dev.NewTouch.NTYC;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.SchoolDb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class Detales extends AppCompatActivity {
    public CardView imageCard,titleCard;
    /**
     * Request code passed with the storage permission request.
     */
    public int permissionRequestCode = 1254;
    public ProgressBar progressBar;
    public ImageView imageView;
    public TextView titleView, senderView, dateView;
    public WebView webView;
    /**
     * Both come from the "tid" and "sid" intent extras; they key the database rows and are
     * forwarded to the reply and debate screens.
     */
    public String notificationId, studentId;

    /**
     * Before API 21 nothing is asked. Otherwise both storage permissions are requested together
     * whenever either one is missing, and nothing is requested when both are granted.
     */
    public final void requestStoragePermission() {
        int readPermissionState;
        int writePermissionState;
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        // checkSelfPermission returns 0 for a granted permission, so the state becomes 1 only when
        // the read permission is granted.
        if (ContextCompat.checkSelfPermission(getBaseContext(), "android.permission.READ_EXTERNAL_STORAGE") == 0)
            readPermissionState = 1;
        else
            readPermissionState = 0;
        if (readPermissionState != 0) {
            if (ContextCompat.checkSelfPermission(getBaseContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0)
                writePermissionState = 1;
            else
                writePermissionState = 0;
            if (writePermissionState != 0) {
                return;
            }
        }
        ActivityCompat.requestPermissions(Detales.this,
                new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                permissionRequestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detales);
        SchoolDb.DbOpenHelper dbOpenHelper = new SchoolDb.DbOpenHelper(Detales.this);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Intent i = getIntent();
        requestStoragePermission();
        getSharedPreferences(getString(R.string.shPref), MODE_PRIVATE);
        CardView cv_detales = (CardView) findViewById(R.id.cv_detales);
        imageCard = (CardView) findViewById(R.id.cv_image);
        titleCard = (CardView) findViewById(R.id.cv_d_title);
        progressBar = (ProgressBar) findViewById(R.id.pbD);
        progressBar.setVisibility(View.GONE);
        notificationId = i.getStringExtra("tid");
        studentId = i.getStringExtra("sid");
        // Marks the note as seen, but only in the row that matches both this student and this note
        // id.
        ContentValues values = new ContentValues();
        values.put("k_t_seen13", "1");
        String selection = "fk_t_student_id11 = ? and _id=?";
        String selectionArgs[] = {String.valueOf(studentId), String.valueOf(notificationId)};
        db.update("nots_table", values, selection, selectionArgs);

        // The row is then read by note id alone; every later column read depends on the cursor
        // staying positioned on that first row.
        Cursor cursor = db.query("nots_table",// tabelName
                null,// cloumns
                "_id = ?", new String[]{String.valueOf(notificationId)}, null, null, null);
        cursor.moveToFirst();
        cursor.getString(cursor.getColumnIndexOrThrow("k_t_image5"));
        String at_Notification1 = cursor.getString(cursor.getColumnIndexOrThrow("k_t_at_Notification1"));
        String ar_short3 = cursor.getString(cursor.getColumnIndexOrThrow("k_t_ar_short3"));
        String detael9 = cursor.getString(cursor.getColumnIndexOrThrow("k_t_detael9"));
        String DStartDate = cursor.getString(cursor.getColumnIndexOrThrow("k_t_DStartDate"));
        String DEndDate = cursor.getString(cursor.getColumnIndexOrThrow("k_t_DEndDate"));
        int IsChoices = cursor.getInt(cursor.getColumnIndexOrThrow("k_t_IsChoices"));
        int isAttachment = cursor.getInt(cursor.getColumnIndexOrThrow("k_t_IsAttachment"));
        int IsDebatable = cursor.getInt(cursor.getColumnIndexOrThrow("k_t_IsDebatable"));
        int IsText = cursor.getInt(cursor.getColumnIndexOrThrow("k_t_IsText"));
        Button btn_replay = (Button) findViewById(R.id.btn_Det_Replay);
        btn_replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Detales.this, ActivityReplay.class);
                intent.putExtra("tid", notificationId);
                intent.putExtra("sid", studentId);
                startActivity(intent);
            }
        });
        // The reply button appears when any of the choice, text or attachment flags is set; for
        // example 0 + 1 + 0 = 1 shows it.
        if (IsChoices + IsText + isAttachment > 0) {
            btn_replay.setVisibility(View.VISIBLE);
        } else {
            btn_replay.setVisibility(View.GONE);
        }

        Button btn_debet = (Button) findViewById(R.id.btn_Det_Debit);
        // The debate screen gets an empty "uid" plus the note's start and end dates, captured here
        // for when the button is pressed.
        btn_debet.setOnClickListener(view -> {
            Intent intent = new Intent(Detales.this, ActivityDepeat.class);
            intent.putExtra("tid", notificationId);
            intent.putExtra("sid", studentId);
            intent.putExtra("uid", "");
            intent.putExtra("sdate", DStartDate);
            intent.putExtra("edate", DEndDate);
            startActivity(intent);
        });

        if (IsDebatable > 0) {
            btn_debet.setVisibility(View.VISIBLE);
        } else {
            btn_debet.setVisibility(View.GONE);
        }

        imageView = (ImageView) findViewById(R.id.img_detale);
        String k_t_image12 = cursor.getString(cursor.getColumnIndexOrThrow("k_t_image12"));
        // The literal text "null" is treated like an empty value, so either one hides the image
        // card.
        if (TextUtils.isEmpty(k_t_image12) || (TextUtils.equals(k_t_image12, "null"))) {
            imageCard.setVisibility(View.GONE);
        } else {
            // Turns the stored server path into a flat local file name. For example,
            // "../images/not_img/a b.pdf" loses its slashes to give "..imagesnot_imga b.pdf", then
            // "..", "images" and "not_img" are removed, leaving "a b.pdf"; a leading "~" becomes
            // "_".
            String fileName = k_t_image12.replace("/", "").replace("..", "").replace("~", "_")
                    .replace("images", "")
                    .replace("not_img", "");
            File f = getNotifyFile(fileName);
            // A file of 3 bytes or fewer is counted as not downloaded and gets the download icon.
            // PNG and JPG files are shown as pictures, and any other file type gets the file icon.
            if (f.exists() && f.length() > 3) {
                if (fileName.endsWith(".png") || fileName.endsWith(".jpg")) {
                    Bitmap bitmap = BitmapFactory.decodeFile(getNotifyPath(fileName));
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(Detales.this, R.drawable.ic_file));
                }
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(Detales.this, R.drawable.ic_downward));
            }
            // The listener checks the file again on each tap, so a file downloaded after the
            // screen opened is opened rather than downloaded again.
            imageCard.setOnClickListener(view -> {
                if (f.exists() && f.length() > 3) {
                    // Builds the same path as getNotifyFile, without creating the folder.
                    File f2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/NOTIFY/" + fileName);
                    try {
                        openFile(Detales.this, f2);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // From API 23, a tap without both storage permissions only asks for them, and
                    // the user must tap again to download.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED && checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED)  {
                            // Passes the raw stored path, which becomes the server URL, and the
                            // flattened name, which becomes the local file.
                            new ImageDownloadTask().execute(k_t_image12, fileName);
                        } else {
                            requestStoragePermission();
                        }
                    } else {
                        new ImageDownloadTask().execute(k_t_image12, fileName);
                    }
                }

            });
        }

        String k_t_writer15 = cursor.getString(cursor.getColumnIndexOrThrow("k_t_writer15"));
        String k_t_cdate14 = cursor.getString(cursor.getColumnIndexOrThrow("k_t_cdate14"));
        TextView tv_d_short = (TextView) findViewById(R.id.tv_d_short);
        titleView = (TextView) findViewById(R.id.tv_d_title);
        senderView = (TextView) findViewById(R.id.tvSender);
        dateView = (TextView) findViewById(R.id.tv_dateTime);
        webView = (WebView) findViewById(R.id.wv_d_detales);

        // titleview
        if (TextUtils.isEmpty(at_Notification1) || (TextUtils.equals(at_Notification1, "null"))) {
            titleCard.setVisibility(View.GONE);
        } else {
            titleView.setText(at_Notification1);
        }
        // date
        String date = k_t_cdate14.substring(0, 16).replace("T", "   ");
        dateView.setText(date);
        senderView.setText(k_t_writer15);
        // The page is right-to-left Arabic. A non-empty short text becomes a large centred
        // heading, and the details column is appended as raw HTML.
        String data =
                "<html dir=\"RTL\" lang=\"ar\">" +
                        (TextUtils.isEmpty(ar_short3) || (TextUtils.equals(ar_short3, "null")) ? "" : "<p style='font-size:50px' align='center'>" + ar_short3 + "</p> <br/>")
                        + (TextUtils.isEmpty(detael9) || (TextUtils.equals(detael9, "null")) ? "" : detael9)
                        + "</html>";
        try {
            // replaceAll takes a regex, and "\\n" matches each newline character, so plain-text
            // line breaks survive as <br/> in the HTML.
            data = data.replaceAll("\\n", "<br/>");
            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The click listeners captured only strings and the File, so closing the cursor and
        // database here does not affect them.
        cursor.close();
        dbOpenHelper.close();
    }

    /**
     * An inner, non-static task, so it reaches the activity's progressBar, imageView and
     * preferences directly. Its result string signals the outcome: null means the download path
     * finished, and any other value means an error.
     */
    @SuppressLint("StaticFieldLeak")
    public class ImageDownloadTask extends AsyncTask<String, String, String> {
        public String fileName;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... strings) {
            // Kept in a field so onPostExecute can pick a picture or the file icon by extension.
            fileName = strings[1];
            try {
                SharedPreferences sharedPrefrences = getSharedPreferences(getString(R.string.shPref), MODE_PRIVATE);
                if (this.isCancelled()) {
                    return "Cancelled";
                }
                // The server base URL is read from shared preferences, with an empty default.
                String Img_server = sharedPrefrences.getString("Image_Url", "");
                String path = strings[0];
                // Returns "" rather than null, so onPostExecute shows the error toast.
                if (TextUtils.isEmpty(path) || (TextUtils.equals(path, "null"))) {
                    return "";
                }
                int len = path.length();
                // Drops a leading ".." or "~" so the path becomes relative to the server base; for
                // example "../images/a b.pdf" becomes "/images/a b.pdf".
                if (path.startsWith("..")) {
                    path = path.substring(2, len);
                } else {
                    if (path.startsWith("~")) {
                        path = path.substring(1, len);
                    }
                }
                // The trailing slash is trimmed because each kept segment is appended with its own
                // leading "/".
                if (Img_server.endsWith("/")) {
                    Img_server = Img_server.substring(0, Img_server.length() - 1);
                }
                String[] segments = path.split("/");
                // Only the last segment, the file name, is encoded. URLEncoder turns spaces into
                // "+", so "a b.pdf" becomes "a+b.pdf" and then "a%20b.pdf".
                segments[segments.length - 1] = URLEncoder.encode(segments[segments.length - 1], "utf-8");
                segments[segments.length - 1] = segments[segments.length - 1].replace("+", "%20");
                segments[segments.length - 1] = segments[segments.length - 1].replace(" ", "%20");

                StringBuilder encodedPath = new StringBuilder();
                for (String s : segments) {
                    // Empty segments, such as the one before a leading "/", are skipped, so the
                    // URL never gets a double slash.
                    if (!TextUtils.isEmpty(s)) {
                        encodedPath.append("/").append(s);
                    }
                }
                URL url = new URL(Img_server + encodedPath);
                Log.d("LogTag", Img_server + encodedPath);
                // The whole download is buffered in memory first, so the local file is only
                // created after the read has finished.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inputStream = null;
                try {
                    inputStream = url.openStream();
                    int bytesRead = 0;
                    byte[] buffer = new byte[4096];
                    // read returns -1 at end of stream, which ends the loop, and it blocks rather
                    // than returning 0 for a non-empty buffer.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("LogTag", " DownloadNots -------------6  " + e.toString());
                    // Nothing is written after a failed read, so a later tap downloads again.
                    return e.toString();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                byte[] fileInBytes = byteArrayOutputStream.toByteArray();
                File file = getNotifyFile(fileName);
                try {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    outputStream.write(fileInBytes);
                    outputStream.close();
                } catch (Exception e){
                    Log.d("LogTag", e.toString());
                }
            } catch (Exception e) {
                Log.d("LogTag", "DownloadNots -------------99" + e.toString());
            }
            // Null tells onPostExecute to treat the file as fetched.
            return null;

        }

        /**
         * A non-null s covers "Cancelled", the "" for an empty path and the text of a read error.
         */
        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            // As in onCreate: a picture shows itself, another file the file icon, and a failed
            // download the download icon again.
            if (s != null) {
                imageView.setImageDrawable(ContextCompat.getDrawable(Detales.this, R.drawable.ic_downward));
                Toast.makeText(Detales.this, getString(R.string.someerror), Toast.LENGTH_SHORT).show();
            } else if (fileName.endsWith(".png") || fileName.endsWith(".jpg")) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(getNotifyPath(fileName)));
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(Detales.this, R.drawable.ic_file));
            }
        }
    }

    /**
     * Wraps the file in a content URI from a FileProvider whose authority is the package name plus
     * ".provider", then asks another app to view it.
     */
    public static void openFile(Context context, File url)
            throws IOException {
        // Create URI
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the first extension found anywhere in the path, in this order.
        // For example, ".docx" already matches ".doc" and gets msword, "x.pdf.txt" matches ".pdf"
        // before ".txt", and ".png" gets image/jpeg.
        intent.setDataAndType(uri, (url.toString().contains(".doc") || url.toString().contains(".docx")) ? "application/msword"
                : (url.toString().contains(".pdf")) ? "application/pdf"
                : (url.toString().contains(".ppt") || url.toString().contains(".pptx")) ? "application/vnd.ms-powerpoint" : (url.toString().contains(".xls") || url.toString().contains(".xlsx")) ? "application/vnd.ms-excel"
                : (url.toString().contains(".zip") || url.toString().contains(".rar")) ? "application/zip"
                : (url.toString().contains(".rtf")) ? "application/rtf"
                : (url.toString().contains(".wav") || url.toString().contains(".mp3")) ? "audio/x-wav"
                : (url.toString().contains(".gif")) ? "image/gif"
                : (url.toString().contains(".jpg") || url.toString().contains(".jpeg") || url.toString().contains(".png")) ? "image/jpeg"
                : (url.toString().contains(".txt")) ? "text/plain"
                : (url.toString().contains(".3gp") || url.toString().contains(".mpg") || url.toString().contains(".mpeg")
                || url.toString().contains(".mpe") || url.toString().contains(".mp4") || url.toString().contains(".avi")) ? "video/*"
                : "*/*");
        // The read grant lets the viewing app open the content URI, and NEW_TASK lets a
        // non-activity context start the activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Creates the NOTIFY folder under the external storage root if it is missing, and returns the
     * file's handle without creating the file itself.
     */
    public static File getNotifyFile(String fileName) {
        String Path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NOTIFY";
        File dir = new File(Path);
        if (!dir.exists())
            if (dir.mkdirs()) {
                Log.d("LogTag", "Directory created Successfully");
            }
        return new File(Path + "/" + fileName);
    }

    /**
     * Same folder handling as getNotifyFile, but returns the path as a string for
     * BitmapFactory.decodeFile.
     */
    public static String getNotifyPath(String fileName) {
        String Path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NOTIFY";
        File dir = new File(Path);
        if (!dir.exists())
            if (dir.mkdirs()) {
                Log.d("LogTag", "Directory created Successfully");
            }
        return (Path + "/" + fileName);
    }
}
