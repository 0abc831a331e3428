/*
 * Binds rows of a notification cursor into item_7alah views and handles their attachments.
 * bindView reads seven columns, shows or hides the date, reply choice, reply text, level and
 * attachment sections, and splits the timestamp into date and time. Attachments live in a NOTIFY
 * directory on external storage under a name made by flattening the server path. Tapping the link
 * opens a stored file through a FileProvider intent typed by extension, or starts an
 * AttachmentDownloadTask that fetches it from the base URL kept in shared preferences and relabels
 * the link when done.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

//التنبيهات
public class MessageCursorAdapter extends CursorAdapter {

    /**
     * Taken from the construction context and used by newView for every row.
     */
    public LayoutInflater inflater;
    /**
     * Kept for AttachmentDownloadTask, which reads shared preferences and string resources through
     * it.
     */
    public Context context;

    public MessageCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Only inflates the row; bindView fills it each time the view is bound or reused.
        return inflater.inflate(R.layout.item_7alah, viewGroup,false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        String date_msg7alah = cursor.getString(cursor.getColumnIndex("k_75"));
        String ahe_msg7alah = cursor.getString(cursor.getColumnIndex("k_72"));
        String state_msg7alah = cursor.getString(cursor.getColumnIndex("k_76"));
        String level_msg7alah = cursor.getString(cursor.getColumnIndex("k_74"));
        String reply_msg7alah = cursor.getString(cursor.getColumnIndex("k_ReplyChoice"));
        String replyText_msg7alah = cursor.getString(cursor.getColumnIndex("k_ReplyText"));
        String attachURL_msg7alah = cursor.getString(cursor.getColumnIndex("k_AttachmentUrl"));
        ProgressBar mProgressBar = view.findViewById(R.id.pb7);
        // Hidden on every bind so a reused row does not keep showing a spinner from an earlier
        // download.
        mProgressBar.setVisibility(View.GONE);
        ImageView ms_state = view.findViewById(R.id.iv7alah);
        TextView holdTitle = view.findViewById(R.id.tv7date);
        TextView holdsText = view.findViewById(R.id.tv7time);
        TextView holdauthor = view.findViewById(R.id.tv7Recever);
        TextView holdTVreplay = view.findViewById(R.id.tv7_rChoice);
        TextView holdTVAnswer = view.findViewById(R.id.tv7_rText);
        TextView holdTVattach = view.findViewById(R.id.tv_attachURL);
        TextView levelText = view.findViewById(R.id.tv7Level);

        LinearLayout ll7_rChoice = view.findViewById(R.id.ll7_rChoice);
        LinearLayout ll7_rText = view.findViewById(R.id.ll7_rText);
        LinearLayout ll_attach = view.findViewById(R.id.ll_attachURL);
        LinearLayout layoutDate = view.findViewById(R.id.ll7Date);

        // When the state equals the fixed status text compared here the alarm icon shows and the
        // date block is hidden; any other state, null included, gets the double-tick icon and the
        // date.
        if (TextUtils.equals(state_msg7alah, "غير مستلم")) {
            ms_state.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_alarm));
            layoutDate.setVisibility(View.GONE);
        } else {
            ms_state.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_baseline_done_all_24));
            layoutDate.setVisibility(View.VISIBLE);
        }

        // Null, "" and the literal text "null" all count as empty; the same test guards the level,
        // reply text and attachment sections below.
        if (TextUtils.isEmpty(reply_msg7alah) || TextUtils.equals(reply_msg7alah, "null")) {
            ll7_rChoice.setVisibility(View.GONE);
        } else {
            ll7_rChoice.setVisibility(View.VISIBLE);
            holdTVreplay.setText(reply_msg7alah);
        }

        if (TextUtils.isEmpty(level_msg7alah) || TextUtils.equals(level_msg7alah, "null")) {
            levelText.setVisibility(View.GONE);
        } else {
            levelText.setVisibility(View.VISIBLE);
            levelText.setText(level_msg7alah);
        }

        if (TextUtils.isEmpty(replyText_msg7alah) || TextUtils.equals(replyText_msg7alah, "null")) {
            ll7_rText.setVisibility(View.GONE);
        } else {
            ll7_rText.setVisibility(View.VISIBLE);
            holdTVAnswer.setText(replyText_msg7alah);
        }

        if (TextUtils.isEmpty(attachURL_msg7alah) || TextUtils.equals(attachURL_msg7alah, "null")) {
            ll_attach.setVisibility(View.GONE);
        } else {
            ll_attach.setVisibility(View.VISIBLE);
            // Flattens the server path into a single file name so no subdirectories are needed:
            // "~/attachments/a.pdf" becomes "~_attachments_a.pdf", then "__attachments_a.pdf",
            // then "___a.pdf".
            final String fileName = attachURL_msg7alah.replace("/", "_").replace("~", "_").replace("attachments", "");
            File storedFile = getDownloadFile(fileName);
            if (storedFile.exists()) {
                // A stored file longer than 50 bytes is labelled with its attachment path, one of
                // 50 bytes or less with the download label.
                if (storedFile.length() > 50)
                    holdTVattach.setText(attachURL_msg7alah);
                else holdTVattach.setText(context.getString(R.string.download));
            }

            // The listener is replaced on every bind and captures this row's file name, URL,
            // progress bar and link view.
            holdTVattach.setOnClickListener(v -> {
                // Existence is tested again at tap time because a download may have finished after
                // binding; any existing file, even one of 50 bytes or less, is opened rather than
                // fetched again.
                if (getDownloadFile(fileName).exists()) {
                    // Builds the same path that getDownloadFile returns for this name.
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/NOTIFY/" + fileName);
                    try {
                        openFile(context, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A fresh task per tap, since an AsyncTask instance can be executed only once.
                    AttachmentDownloadTask attachmentDownloadTask = new AttachmentDownloadTask(mProgressBar, holdTVattach);
                    // params[0] is the raw attachment path and params[1] the local file name.
                    attachmentDownloadTask.execute(attachURL_msg7alah, fileName);
                }

            });

        }

        holdauthor.setText(ahe_msg7alah);
        // The first ten characters become the date and characters 11 to 15 the time. A null value
        // or one shorter than 16 characters blanks both.
        if (date_msg7alah == null || date_msg7alah.length() < 16) {
            holdTitle.setText("");
            holdsText.setText("");
        } else {
            // A value shaped like YYYY-MM-DD hh:mm:ss gives YYYY-MM-DD and hh:mm, skipping the
            // separator at index 10.
            holdTitle.setText(date_msg7alah.substring(0, 10));
            holdsText.setText(date_msg7alah.substring(11, 16));
        }
    }

    /**
     * Returns the path of fileName inside the NOTIFY directory at the external storage root,
     * creating that directory when it is absent. The file itself is not created; callers test
     * exists() or write to it. When mkdirs fails nothing is logged and the path is still returned.
     */
    public static File getDownloadFile(String fileName) {
        String fileUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NOTIFY";
        File m = new File(fileUrl);
        if (!m.exists()) {
            boolean isCreated = m.mkdirs();
            if (isCreated)
                Log.d("LogTag", "Directory created Successfully");
        }
        String file = fileUrl + "/" + fileName;
        File f = new File(file);
        return f;
    }

    public static void openFile(Context context, File file) throws IOException {
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        String url = file.toString();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (url.contains(".doc") || url.contains(".docx")) {
            intent.setDataAndType(uri, "application/msword");
        } else if (url.contains(".pdf")) {
            intent.setDataAndType(uri, "application/pdf");
        } else if (url.contains(".ppt") || url.contains(".pptx")) {
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if (url.contains(".xls") || url.contains(".xlsx")) {
            intent.setDataAndType(uri, "application/vnd.ms-excel");
        } else if (url.contains(".zip") || url.contains(".rar")) {
            intent.setDataAndType(uri, "application/zip");
        } else if (url.contains(".rtf")) {
            intent.setDataAndType(uri, "application/rtf");
        } else if (url.contains(".wav") || url.contains(".mp3")) {
            intent.setDataAndType(uri, "audio/x-wav");
        } else if (url.contains(".gif")) {
            intent.setDataAndType(uri, "image/gif");
        } else if (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png")) {
            intent.setDataAndType(uri, "image/jpeg");
        } else if (url.contains(".txt")) {
            intent.setDataAndType(uri, "text/plain");
        } else if (url.contains(".3gp") || url.contains(".mpg") || url.contains(".mpeg") || url.contains(".mpe") || url.contains(".mp4") || url.contains(".avi")) {
            intent.setDataAndType(uri, "video/*");
        } else {
            intent.setDataAndType(uri, "*/*");
        }

        // The read grant lets the receiving app open the content URI; NEW_TASK is needed because
        // the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // resolveActivity gives null when no installed app handles the type, and then a fixed
            // message toast is shown instead of launching.
            if (intent.resolveActivity(context.getPackageManager()) != null)
                context.startActivity(intent);
            else
                Toast.makeText(context, "لا يوجد لديك تطبيق لفتح هذا النوع من الملفات", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any launch failure is reported as a toast of the exception text rather than thrown.
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inner class so it can use the adapter's context. Runs in AsyncTask order: onPreExecute on
     * the UI thread, doInBackground on a worker thread, then onPostExecute back on the UI thread
     * with the returned string.
     */
    @SuppressLint("StaticFieldLeak")
    public class AttachmentDownloadTask extends AsyncTask<String, Void, String> {

        public ProgressBar progressBar;
        public TextView holdTVattach;
        /**
         * Set from params[1] in doInBackground and shown by onPostExecute as the label after a
         * null result.
         */
        public String fileName;

        public AttachmentDownloadTask(ProgressBar pb, TextView tv) {
            progressBar = pb;
            holdTVattach = tv;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The link is hidden while downloading, so the same row cannot be tapped into a second
            // task until onPostExecute restores it.
            progressBar.setVisibility(View.VISIBLE);
            holdTVattach.setVisibility(View.GONE);
        }

        @Override
        public String doInBackground(String... params) {
            fileName = params[1];
            try {
                // The base URL is the Image_Url preference, empty when unset.
                SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.shPref), Context.MODE_PRIVATE);
                // Cancellation is checked only here, before any network work.
                if (isCancelled()) {
                    return "Cancelled";
                }
                String BURL = sPref.getString("Image_Url", "");
                String GETURL = params[0];
                if (!TextUtils.isEmpty(GETURL) && !TextUtils.equals(GETURL, "null")) {
                    int lastIndex = GETURL.length();
                    // A leading ".." or "~" is stripped: "~/attachments/a b.pdf" becomes
                    // "/attachments/a b.pdf".
                    if (GETURL.startsWith("..")) {
                        GETURL = GETURL.substring(2, lastIndex);

                    } else if (GETURL.startsWith("~")) {
                        GETURL = GETURL.substring(1, lastIndex);
                    }

                    // One trailing slash is dropped from the base because every kept path segment
                    // is appended with its own leading slash.
                    if (BURL.endsWith("/")) {
                        BURL = BURL.substring(0, BURL.length() - 1);
                    }

                    // only the file name part of the path is URL-encoded
                    StringBuilder encodePath = new StringBuilder();
                    String[] segments = GETURL.split("/");
                    // URLEncoder does form encoding and turns spaces into "+", so "+" is then
                    // rewritten as %20: "a b.pdf" becomes "a%20b.pdf". A literal "+" in the name
                    // was already encoded as %2B and is unaffected.
                    segments[segments.length - 1] = URLEncoder.encode(segments[segments.length - 1], "utf-8");
                    segments[segments.length - 1] = segments[segments.length - 1].replace("+", "%20");
                    segments[segments.length - 1] = segments[segments.length - 1].replace(" ", "%20");
                    for (String s : segments) {
                        // Empty segments from leading, trailing or doubled slashes are dropped, so
                        // "/attachments//a.pdf" is rebuilt as "/attachments/a.pdf".
                        if (!TextUtils.isEmpty(s)) {
                            encodePath.append("/").append(s);
                        }
                    }
                    GETURL = encodePath.toString();
                    // A base of B/ and the path ~/attachments/a b.pdf give
                    // B/attachments/a%20b.pdf.
                    URL url = new URL(BURL + GETURL);
                    Log.d("LogTag", BURL + GETURL);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    InputStream inputStream = null;
                    int i;
                    try {
                        inputStream = url.openStream();

                        byte[] buffer = new byte[4096];

                        while (true) {
                            // Reads 4096-byte chunks until read returns 0 or -1 at end of stream.
                            if ((!((i = inputStream.read(buffer)) > 0)))
                                break;
                            outputStream.write(buffer, 0, i);
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Log.d("LogTag", " DownloadNots -------------6  " + ex.toString());
                        // Nothing is written after a read failure, so a later tap downloads again.
                        return ex.toString();
                    } finally {
                        if (inputStream != null) {
                            // Runs on both success and read failure; an IOException from close
                            // itself goes to the outer catch.
                            inputStream.close();
                        }
                    }
                    // The whole file is held in memory and written out only after a complete read.
                    byte[] response = outputStream.toByteArray();
                    FileOutputStream fos = null;
                    try {

                        File file = getDownloadFile(fileName);

                        // FileOutputStream replaces any earlier file of the same name.
                        fos = new FileOutputStream(file);
                        fos.write(response);

                    } catch (Exception e) {
                        // A write failure is only logged; the method still ends by returning null.
                        Log.d("LogTag", e.toString());
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                } else {
                    // An empty or "null" path returns "", which onPostExecute labels with the
                    // download text.
                    return "";
                }
            } catch (Exception e) {
                Log.d("LogTag", e.toString());
            }
            // Returns null after a download, and the error text after a failed read.
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            holdTVattach.setVisibility(View.VISIBLE);
            holdTVattach.setText(result == null ? fileName : context.getString(R.string.download));
        }
    }

}
