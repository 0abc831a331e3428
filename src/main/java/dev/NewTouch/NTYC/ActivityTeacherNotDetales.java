/*
 * Shows one notification in full: a title card, an HTML body in a WebView and an optional
 * attachment card whose file is kept in the NOTIFY folder of external storage. onCreate reads the
 * intent extras, derives a local file name from the attachment path and picks the card icon by
 * whether that file is already on disk. Tapping the card either opens the stored file through
 * openFile or starts a FileDownloadTask. That task fetches the file from the saved base address
 * plus the attachment path, writes it through getDownloadFile and swaps the icon. Storage
 * permissions are requested on entry and checked again before each download.
 */
package dev.NewTouch.NTYC;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class ActivityTeacherNotDetales extends AppCompatActivity {
    /**
     * Request code sent with the storage permission request, so the permission result can be
     * matched to it.
     */
    public int permissionRequestCode = 1254;

    public String imageUrl, detailsText, teacherName, shortText;

    /**
     * Asks for read and write storage access together when either one is missing; below API 21 it
     * asks nothing. The answer arrives asynchronously, so callers cannot assume access right after
     * this returns.
     */
    public final void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        boolean canRead = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (canRead && ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        //ask for permission to save file to disk
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_not_detales);
        Intent myIntent = getIntent();
        requestStoragePermissions();
        //load preferences
        getSharedPreferences(getString(R.string.shPref), MODE_PRIVATE);
        CardView btnDetale = findViewById(R.id.cv_detales);
        imageCard = findViewById(R.id.cv_image);
        titleCard = findViewById(R.id.cv_d_title);
        progressBar = findViewById(R.id.pbD);
        progressBar.setVisibility(View.GONE);
        // Each text extra may be absent or the literal string "null", and both cases are treated
        // as empty below.
        teacherName = myIntent.getStringExtra("tname");
        myIntent.getStringExtra("tid");
        shortText = myIntent.getStringExtra("tshort");
        detailsText = myIntent.getStringExtra("tdetales");
        imageUrl = myIntent.getStringExtra("imgURL");
        imageView = findViewById(R.id.img_detale);
        if (TextUtils.isEmpty(imageUrl) || TextUtils.equals(imageUrl, "null")) {
            imageCard.setVisibility(View.GONE);
        } else {
            //download file name
            final String fName = imageUrl.replace("/", "").replace("..", "").replace("~", "_").replace("images", "").replace("not_img", "");
            final File downloadFile = getDownloadFile(fName);

            // A file of 3 bytes or fewer counts as not downloaded. A present .png or .jpg is
            // previewed from disk, any other present file gets the generic file icon, and a
            // missing file gets the download arrow.
            if (downloadFile.exists() && downloadFile.length() > 3)
                if (fName.endsWith(".png") || fName.endsWith(".jpg")) {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NOTIFY";
                    File dir = new File(path);
                    if (!dir.exists()) {
                        if (dir.mkdirs()) {
                            Log.d("LogTag", "Directory created Successfully");
                        }
                    }
                    // This is the same path that getDownloadFile returned, so the preview reads
                    // exactly what FileDownloadTask wrote.
                    Bitmap myBitmap = BitmapFactory.decodeFile(path + "/" + fName);
                    imageView.setImageBitmap(myBitmap);
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_file));
                }
            else
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_downward));
            imageCard.setOnClickListener(v -> {

                // Checked at tap time rather than once in onCreate, so a tap after a finished
                // download opens the file instead of fetching it again.
                if (downloadFile.exists() && downloadFile.length() > 3) {
                    File fileOn = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/NOTIFY/" + fName);
                    try {
                        openFile(this, fileOn);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {//not exist or size of 3 bytes or less

                    // From API 23 both permissions are checked at run time; without them a tap
                    // only asks for permission, and the user must tap again to start the download.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            new FileDownloadTask().execute(imageUrl, fName);
                        } else {
                            requestStoragePermissions();
                        }
                    } else {
                        new FileDownloadTask().execute(imageUrl, fName);
                    }
                }
            });

        }
        titleText = findViewById(R.id.tv_d_title);
        webView = findViewById(R.id.wv_d_detales);
        if (TextUtils.isEmpty(teacherName) || TextUtils.equals(teacherName, "null")) {
            titleCard.setVisibility(View.GONE);
        } else
            titleText.setText(teacherName); //set title
        // The summary is wrapped in a large centered paragraph placed ahead of the details, and
        // the html tag sets right-to-left Arabic layout.
        if (TextUtils.isEmpty(shortText) || TextUtils.equals(shortText, "null")) {
            shortText = "";
        } else
            shortText = "<p style='font-size:50px' align='center'>" + shortText + "</p> <br/>";
        if (TextUtils.isEmpty(detailsText) || TextUtils.equals(detailsText, "null")) {
            detailsText = "";
        }
        // For example, summary "Hi" and details "a\nb" give the html tag, the centered Hi
        // paragraph and then "a<br/>b", because newlines are turned into line breaks when the page
        // is loaded.
        detailsText = "<html dir=\"RTL\" lang=\"ar\">" + shortText + detailsText + "</html>";
        try {
            webView.loadDataWithBaseURL(null, detailsText.replaceAll("\\n", "<br/>"), "text/html", "utf-8", null);
            // Wide viewport, overview mode and text autosizing fit the page to the screen width,
            // with pinch zoom but no on-screen zoom buttons.
            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CardView titleCard, imageCard;
    public ImageView imageView;
    public TextView titleText;
    public WebView webView;
    public ProgressBar progressBar;

    public static void openFile(final Context context, File url) throws IOException {
        // Create URI
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Check what kind of file you are trying to open, by comparing the url with extensions.
        // When the if condition is matched, the correct intent (mime) type is set,
        // so Android knows what application to use to open the file
        if (url.toString().contains(".doc") || url.toString().contains(".docx")) {
            // Word document
            intent.setDataAndType(uri, "application/msword");
        } else if (url.toString().contains(".pdf")) {
            // PDF file
            intent.setDataAndType(uri, "application/pdf");
        } else if (url.toString().contains(".ppt") || url.toString().contains(".pptx")) {
            // Powerpoint file
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if (url.toString().contains(".xls") || url.toString().contains(".xlsx")) {
            // Excel file
            intent.setDataAndType(uri, "application/vnd.ms-excel");
        } else if (url.toString().contains(".zip") || url.toString().contains(".rar")) {
            // ZIP or RAR archive
            intent.setDataAndType(uri, "application/zip");
        } else if (url.toString().contains(".rtf")) {
            // RTF file
            intent.setDataAndType(uri, "application/rtf");
        } else if (url.toString().contains(".wav") || url.toString().contains(".mp3")) {
            // WAV audio file
            intent.setDataAndType(uri, "audio/x-wav");
        } else if (url.toString().contains(".gif")) {
            // GIF file
            intent.setDataAndType(uri, "image/gif");
        } else if (url.toString().contains(".jpg") || url.toString().contains(".jpeg") || url.toString().contains(".png")) {
            // JPG file
            intent.setDataAndType(uri, "image/jpeg");
        } else if (url.toString().contains(".txt")) {
            // Text file
            intent.setDataAndType(uri, "text/plain");
        } else if (url.toString().contains(".3gp") || url.toString().contains(".mpg") || url.toString().contains(".mpeg") || url.toString().contains(".mpe") || url.toString().contains(".mp4") || url.toString().contains(".avi")) {
            // Video files
            intent.setDataAndType(uri, "video/*");
        } else {
            //unknown extension: Android lets the user choose which application to use
            intent.setDataAndType(uri, "*/*");
        }

        // The read grant lets the chosen app open the content URI, and the new-task flag is needed
        // because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Builds the NOTIFY path on external storage, creating the folder if it is missing. Returns a
     * handle for the given name without creating the file, and a failed mkdirs is not reported.
     */
    public static File getDownloadFile(String fName) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NOTIFY";
        File dir = new File(path);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                Log.d("LogTag", "Directory created Successfully");
            }
        }
        String url = path + "/" + fName;
        return new File(url);
    }

    //DownloadFileFromURL
    @SuppressLint("StaticFieldLeak")
    public class FileDownloadTask extends AsyncTask<String, String, String> {

        /**
         * Name under which the downloaded data is saved, taken from the second execute argument;
         * the first argument is the attachment path.
         */
        public String fileName;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            //show progress bar
            progressBar.setVisibility(View.VISIBLE);
        }


        /**
         * Runs off the main thread. Returns the file name once the data is written, "" for an
         * empty or "null" path, "Cancelled" if cancelled before the path is read, and null on any
         * read or write failure.
         */
        @Override
        public String doInBackground(String... f_url) {
            String urlS, urlD;
            fileName = f_url[1];
            try {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.shPref), MODE_PRIVATE);
                if (isCancelled()) return "Cancelled";
                urlS = prefs.getString("Image_Url", "");
                urlD = f_url[0];
                if (TextUtils.isEmpty(urlD) || TextUtils.equals(urlD, "null")) return "";
                // A leading ".." or "~" is cut from the path so that it joins the base address
                // cleanly.
                final int lng = urlD.length();
                //remove prefixes which cause failure
                if (urlD.startsWith("..")) {
                    urlD = urlD.substring(2, lng);
                } else if (urlD.startsWith("~")) {
                    urlD = urlD.substring(1, lng);
                }
                // Remove the trailing slash (/) of urlS to avoid duplication
                if (urlS.endsWith("/")) {
                    urlS = urlS.substring(0, urlS.length() - 1);
                }
                // Optimize string format to a valid URL format
                String[] segments = urlD.split("/");
                //encode the last block (file name) for invalid characters
                segments[segments.length - 1] = URLEncoder.encode(segments[segments.length - 1], "utf-8");
                // URLEncoder writes spaces as "+", which is turned into "%20" here; a literal "+"
                // in the name is already "%2B" by this point, so it survives.
                segments[segments.length - 1] = segments[segments.length - 1].replace("+", "%20");
                segments[segments.length - 1] = segments[segments.length - 1].replace(" ", "%20");
                StringBuilder sb = new StringBuilder();
                for (String word : segments) {
                    // Empty segments from leading or doubled slashes are skipped, so exactly one
                    // slash joins each part.
                    if (TextUtils.isEmpty(word)) continue;
                    sb.append("/").append(word); //adding slash before each block
                }
                urlD = sb.toString();
                URL url = new URL(urlS + urlD);
                Log.d("LogTag", urlS + urlD);
                InputStream input = null;
                byte[] data;
                // The whole response is buffered in memory before anything is written, so a failed
                // read leaves no partial file on disk.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try {
                    input = url.openStream();
                    // Read the data in the InputStream into the buffer.
                    byte[] read = new byte[4096];
                    int readNum;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((readNum = input.read(read)) > 0) {
                        buffer.write(read, 0, readNum);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("LogTag", " DownloadNots -------------6  " + e.toString());
                    // a failed download writes no file
                    return null;
                } finally {
                    // A failure while closing falls through to the outer catch, which also ends in
                    // null.
                    if (input != null)
                        input.close();
                }
                data = buffer.toByteArray();
                //save this data to a file
                File dFile = getDownloadFile(fileName);
                FileOutputStream outStream = null;
                try {
                    outStream = new FileOutputStream(dFile);
                    outStream.write(data);
                    // only a written file is reported as downloaded
                    return fileName;
                } catch (Exception e) {
                    Log.d("LogTag", e.toString());

                } finally {
                    if (outStream != null)
                        outStream.close();
                }

            } catch (Exception e) {
                Log.d("LogTag", e.toString());
            }
            return null;
        }


        /**
         * Runs on the main thread. Any non-empty result, which is a saved file name, swaps the
         * download arrow for the file icon.
         */
        @Override
        public void onPostExecute(String file_url) {
            // hide the progress bar; the file icon shows only after a download was written
            super.onPostExecute(file_url);
            progressBar.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(file_url))
                imageView.setImageDrawable(ContextCompat.getDrawable(ActivityTeacherNotDetales.this, R.drawable.ic_file));
        }

    }


}
