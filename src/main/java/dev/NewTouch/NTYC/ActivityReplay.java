/*
 * Drives the reply screen for one note, identified by the "tid" and "sid" intent extras, where a
 * student can answer with a typed text, a picked option and/or a file. refreshViews reads the
 * note's row from the local SchoolDb and shows only the sections whose flags are set, switching
 * each to read-only once a reply is stored. Each send builds a "[nT]"-joined payload, passes it
 * through DataSync.encryptPayload with the CoID, CoKey and ivv preferences, and posts it to the
 * stored BASE_URL. postRequest routes each response by an action string to a handler that updates
 * the database and views on the main thread. onCreate fires two requests at start, a reply-window
 * check and a download of any earlier reply, whose responses may come back in either order.
 */
package dev.NewTouch.NTYC;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.DataSync;
import app.data.ReplayHideTask;
import app.data.ReplayItemClickListener;
import app.data.ReplayRequestTask;
import app.data.SchoolDb;
import app.ui.adapter.UriPathUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReplay extends AppCompatActivity {

    /**
     * View fields are bound in onCreate, so they stay null until it runs; the network handlers
     * reach them from background threads only through posted runnables.
     */
    public LinearLayout choicesLayout,textLayout,fileLayout;
    public Button sendTextButton,sendChoicesButton,sendFileButton;
    public EditText replyEditText;
    public ListView choicesList;
    public ImageView attachButton;
    public TextView endDateView,selectedOptionView,tvFileName;
    /**
     * selectedChoice, filePath and fileName start as "" so that the send buttons' isEmpty checks
     * reject a send before anything has been picked; targetId and studentId are the keys of the
     * note row that every query and payload uses.
     */
    public String targetId,studentId,typedText,selectedChoice = "", filePath = "", fileName = "";
    /**
     * Bound in refreshViews rather than onCreate, so refreshViews must run before any postRequest
     * or uploadFile call.
     */
    public ProgressBar progressBar;
    public SharedPreferences prefs;
    /**
     * Opened in onCreate before refreshViews, whose query reads its db field directly.
     */
    public SchoolDb replayStore;
    /**
     * The same list instance is handed to every ChoiceAdapter, so handleOptions refills it in
     * place instead of replacing it.
     */
    public ArrayList<String> choiceOptions;



    /**
     * Shows each option string as one row of item_selection with its delete icon hidden, since
     * options here are only picked, never removed.
     */
    public class ChoiceAdapter extends ArrayAdapter {
        public ArrayList<String> items;

        /**
         * items keeps the caller's list itself, so later changes to that list change what getView
         * reads.
         */
        public ChoiceAdapter(Context context, int textViewResourceId, ArrayList objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        @SuppressLint("ViewHolder")
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = mInflater.inflate(R.layout.item_selection, null);
            TextView textView = view.findViewById(R.id.tv_item_selection);
            ImageView deleteBtn = view.findViewById(R.id.iv_selection_del);

            String item = items.get(position);
            textView.setText(item.toString());
            // The shared row layout has a delete icon that this screen never uses.
            deleteBtn.setVisibility(View.GONE);
            return view;
        }
    }






    /**
     * Static but reads all its inputs from the activity: it needs filePath and fileName set by
     * onActivityResult, the ids from the intent and progressBar bound by refreshViews. It shows
     * the progress bar, then hands the built request to a ReplayRequestTask thread.
     */
    public static void uploadFile(final ActivityReplay context) {

        String type = "1";
        context.progressBar.setVisibility(View.VISIBLE);

        Calendar cal = Calendar.getInstance();
        int date = cal.get(Calendar.DATE);
        // Calendar.MONTH counts from zero, so one is added; the parts are joined without zero
        // padding as year-month-day-second.
        int month = cal.get(Calendar.MONTH) +1;
        int year = cal.get(Calendar.YEAR);
        int sec = cal.get(Calendar.SECOND);
        String currentDateString = year + "-" + month + "-" + date + "-" + sec;

        Random rand = new Random();
        int randomNumber = rand.nextInt(100);

        // The extension is whatever follows the last dot, and baseName is the whole name with
        // every dot removed. "report.v2.pdf" gives extension "pdf" and base "reportv2pdf", so the
        // upload name is "reportv2pdf", the date string, "-", a number from 0 to 99, then ".pdf".
        // A name with no dot, "notes", yields "notes" as its own extension.
        String nameParts[] = context.fileName.split("\\.");
        String extension = nameParts[nameParts.length - 1];
        String baseName = context.fileName.replace(".", "");
        String uploadName = baseName + currentDateString + "-" + randomNumber +"."+extension ;
        // Only this descriptor goes through encryptPayload; the file content travels separately as
        // Base64 text in the file1 part.
        String payload = context.studentId + "[nT]" + type + "[nT]" + context.targetId + "[nT]" + uploadName;
        // An unreadable file gives "" here, and the request is still sent with an empty file1
        // part.
        String base64 = encodeFileBase64(new File(context.filePath));
        String data = DataSync.encryptPayload(context.prefs.getString("CoID", ""), payload, context.prefs.getString("CoKey", ""), context.prefs.getString("ivv", ""));

        Log.d("LogTag", "ss = " + payload);
        String BASE_URL  = context.prefs.getString("BASE_URL", "");
        // The slash check makes "base/" and "base" both end in exactly one "/" before
        // "uploadFile".
        boolean hasSlash = BASE_URL.endsWith("/");
        String postUrl = BASE_URL + (hasSlash ? "uploadFile" : "/uploadFile");
        Log.d("LogTag", postUrl);
        Log.d("LogTag", "data = " + data);
        Log.d("LogTag", "base64 = " + base64);
        // Bound to the main looper so that the worker thread can post view updates back to the UI
        // thread.
        final Handler handler = new Handler(context.getMainLooper());
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("data1", data)
                .addFormDataPart("file1", base64)
                .addFormDataPart("end", "\r\n")
                .build();


        Request request = new Request.Builder()
                .url(postUrl)
                .method("POST", formBody)
                .build();

        // The upload runs on its own thread and reports back through the handler.
        (new Thread(new ReplayRequestTask(context,request,handler))).start();

    }


    /**
     * Every call builds its own OkHttpClient, shows the progress bar and enqueues the call, so the
     * callback runs on an OkHttp worker thread. The action string picks the response handler; an
     * action not matched in onResponse still has its response parsed, but nothing is done with it.
     */
    public void postRequest(String postUrl, String postBody, final String action) {
        progressBar.setVisibility(View.VISIBLE);
        // Posts to the main thread; the handle* methods use it because they run on the network
        // thread and must not touch views there.
        final Handler handler = new Handler(getMainLooper());
        Log.d("LogTag", "postUrl: " + postUrl);
        Log.d("LogTag", "postBody: " + postBody);

        // A 30 second connect timeout and 100 second write and read timeouts; when any of them
        // expires the call goes to onFailure.
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(100, TimeUnit.SECONDS);
        clientBuilder.readTimeout(100, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        // The whole encrypted body is sent as the single form field "args".
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("args", postBody)
                .build();


        Request request = new Request.Builder()
                .url(postUrl)
                .method("POST",formBody)
                .build();

        Call call = client.newCall(request);

        Callback callback = new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ActivityReplay.this, getString(R.string.someerror), Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The raw body bytes go through DataSync.decompressGzip, and the resulting text
                // must be a JSON array for any handler to run.
                String result = DataSync.decompressGzip(response.body().bytes());

                Log.d("LogTag", "result :" + result);
                // An empty result and a JSON parse error are only logged; the screen keeps its
                // current state.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONArray jarray = new JSONArray(result);

                        // Each handler reads the array itself; most look only at element 0, and
                        // handleOptions walks all elements.
                        if (TextUtils.equals(action, "sendText")) {
                            handleSendText(jarray);


                        } else if(TextUtils.equals(action, "getReplayOptions")) {
                            handleOptions(jarray);

                        }
                        else if(TextUtils.equals(action, "sendChoice")) {
                            handleSendChoice(jarray);
                        }
                        else if(TextUtils.equals(action, "getIsItTimeToReplay")) {
                            handleTimeCheck(jarray);
                        }
                        else if(TextUtils.equals(action, "downloadMyReplay")) {
                            handleDownload(jarray);
                        }




                    } catch (JSONException err) {
                        Log.d("LogTag", "ERROR: " + err.getMessage());
                    }
                } else {
                    Log.d("LogTag", "ERROR: " + "No Result");
                }
                // Runs after every response, whatever branch was taken and even after a caught
                // parse error.
                runOnUiThread(new ReplayHideTask(ActivityReplay.this));
            }

            // Reads "res" from the first element. "yes" enables all three send buttons; any other
            // value disables them and paints the end date red. An empty array changes nothing, so
            // the buttons keep whatever state the layout gave them.
            public final void handleTimeCheck(JSONArray jarray){
                try {
                    if (jarray.length() > 0) {
                        JSONObject jorder = jarray.getJSONObject(0);
                        final String res = jorder.getString("res");

                        Runnable myRunnable ;
                        if (TextUtils.equals(res, "yes")) {
                            myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    sendFileButton.setEnabled(true);
                                    sendChoicesButton.setEnabled(true);
                                    sendTextButton.setEnabled(true);

                                }
                            };

                        }
                        else {
                            myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    sendFileButton.setEnabled(false);
                                    sendChoicesButton.setEnabled(false);
                                    sendTextButton.setEnabled(false);
                                    endDateView.setTextColor(Color.RED);
                                }
                            };
                        }

                        // Both branches are posted because button state may only change on the
                        // main thread.
                        handler.post(myRunnable);



                    }

                } catch (JSONException err) {
                    Log.d("LogTag", "ERROR: " + err.getMessage());
                }
            }


            // Copies the reply text, choice and attachment id from the first element into the note
            // row, skipping empty values, then redraws the screen from the database. getString
            // throws when a key is missing, which skips the remaining updates and the refresh.
            public final void handleDownload(JSONArray jarray) {
                try {
                    if (jarray.length() > 0) {

                        JSONObject jorder = jarray.getJSONObject(0);
                        String res;
                        // Each field is written on its own, so a response holding only RText
                        // updates the text and leaves the stored choice and attachment as they
                        // were.
                        res = jorder.getString("RText");
                        if (!TextUtils.isEmpty(res) && !TextUtils.equals(res, null))
                            replayStore.updateNoteReplyText(targetId, studentId, res);
                        res = jorder.getString("RChoisce");
                        if (!TextUtils.isEmpty(res) && !TextUtils.equals(res, null))
                            replayStore.updateNoteReplyChoice(targetId, studentId, res);
                        res = jorder.getString("RAttach");
                        if (!TextUtils.isEmpty(res) && !TextUtils.equals(res, null))
                            replayStore.updateNoteAttachId(targetId, studentId, res);
                        // refreshViews reads back the values just written; if the stored choice is
                        // still empty it also sends a fresh options request.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshViews();

                            }
                        });


                    }

                } catch (JSONException err) {
                    Log.d("LogTag", "ERROR: " + err.getMessage());
                }
            }


            // Collects every element's OpValue in response order, then swaps them into
            // choiceOptions and resets the list on the main thread.
            public final void handleOptions(JSONArray jarray) {
                try {
                    if (jarray.length() > 0) {

                        JSONObject jorder;
                        // The options are read here; the list the adapter shows changes only on the
                        // UI thread below.
                        final ArrayList<String> options = new ArrayList<>();
                        // A missing OpValue on any element throws and drops the whole batch, so
                        // the list is left unchanged.
                        for (int i = 0; i < jarray.length(); i++) {
                            jorder = jarray.getJSONObject(i);
                            String opValue = jorder.getString("OpValue");
                            options.add(opValue);
                        }
                        // The list is changed only inside this runnable, so the adapter never sees
                        // it change off the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    {
                                        // Clearing before adding keeps options from piling up when
                                        // the request runs more than once, for example once from
                                        // onCreate and again after handleDownload's refresh.
                                        choiceOptions.clear();
                                        choiceOptions.addAll(options);
                                        choicesList.setVisibility(View.VISIBLE);
                                        ChoiceAdapter adapter = new ChoiceAdapter(ActivityReplay.this, R.layout.item_selection,choiceOptions);
                                        choicesList.setAdapter(adapter);
                                        // The list is sized to show every row without scrolling:
                                        // 40 dp per option, so three options give 120 dp worth of
                                        // pixels.
                                        int option_h = UriPathUtils.dpToPx(ActivityReplay.this, 40);
                                        int total_h  = option_h * choiceOptions.size();
                                        choicesList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, total_h));
                                        choicesList.setOnItemClickListener(new ReplayItemClickListener(ActivityReplay.this));
                                    }
                                } catch (Exception e) {
                                    Log.d("LogTag", "================" + e.toString());

                                }
                            }
                        });


                    }

                } catch (JSONException err) {
                    Log.d("LogTag", "ERROR: " + err.getMessage());
                }
            }

            // A "done" result stores selectedChoice in the note row and switches the section to
            // read-only display; any other result is shown as a toast word for word.
            public final void handleSendChoice(JSONArray jarray) {
                try {
                    if (jarray.length() > 0) {

                        JSONObject jorder = jarray.getJSONObject(0);
                        final String res = jorder.getString("res");

                        // selectedChoice is read inside the posted runnable, so it is the value
                        // held when the runnable runs.
                        if (TextUtils.equals(res, "done")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Storing the choice locally makes refreshViews show it as
                                    // already sent next time instead of asking for options again.
                                    replayStore.updateNoteReplyChoice(targetId,studentId,selectedChoice);
                                    selectedOptionView.setText(selectedChoice);
                                    choicesList.setVisibility(View.GONE);
                                    selectedOptionView.setVisibility(View.VISIBLE);
                                    sendChoicesButton.setVisibility(View.GONE);

                                }
                            });

                        } else {
                            // The server's own res text is the toast message, so no local error
                            // string is used.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ActivityReplay.this, res, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }


                    }

                } catch (JSONException err) {
                    Log.d("LogTag", "ERROR: " + err.getMessage());
                }
            }

            // Handles the reply to a text send the same way: "done" locks the text field and
            // stores typedText, and anything else is shown as a toast.
            public final void handleSendText(JSONArray jarray) {
                try {
                    if (jarray.length() > 0) {

                        JSONObject jorder = jarray.getJSONObject(0);
                        final String res = jorder.getString("res");

                        // typedText was captured when the button was clicked, so later edits to
                        // the field are not what gets stored.
                        if (TextUtils.equals(res, "done")) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendTextButton.setVisibility(View.GONE);
                                    replyEditText.setEnabled(false);
                                    // Once stored, refreshViews shows this text with a TYPE_NULL
                                    // input type instead of an editable field.
                                    replayStore.updateNoteReplyText(targetId,studentId,typedText);
                                }
                            });

                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ActivityReplay.this, res, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                } catch (JSONException err) {
                    Log.d("LogTag", "ERROR: " + err.getMessage());
                }
            }
        };
        call.enqueue(callback);
    }

    /**
     * The order matters: the database is opened and the ids are read before refreshViews queries
     * the row, and the views are bound before refreshViews sets them up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay);

        Intent intent = getIntent();

        // The store stays open for the life of the activity; refreshViews and every response
        // handler write through it.
        replayStore = new SchoolDb(this);
        replayStore.open();
        choiceOptions = new ArrayList<>();
        prefs = this.getSharedPreferences(
                getString(R.string.shPref), Context.MODE_PRIVATE);
        // These extras key the note row; refreshViews expects a matching row to exist.
        targetId = intent.getStringExtra("tid");
        studentId = intent.getStringExtra("sid");
        choicesLayout =  findViewById(R.id.ll_R_Choices);
        textLayout =  findViewById(R.id.ll_R_Text);
        fileLayout =  findViewById(R.id.ll_R_File);
        sendChoicesButton =findViewById(R.id.btn_R_sendChoices);
        sendTextButton = findViewById(R.id.btn_R_sendText);
        sendFileButton = findViewById(R.id.btn_R_sendFile);
        replyEditText =  findViewById(R.id.ed_R_text);
        choicesList =  findViewById(R.id.lv_R_choices);
        attachButton =  findViewById(R.id.iv_R_attachFile);
        endDateView =  findViewById(R.id.tv_R_EndDate);
        selectedOptionView =  findViewById(R.id.tv_R_selected_option);
        tvFileName =  findViewById(R.id.tv_R_fileName);
        // Also binds progressBar, which the requests below need.
        refreshViews();
        // Opens a chooser for any MIME type; request code 321 is the one onActivityResult checks
        // for.
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select file"), 321);
            }
        });

        sendTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept in a field so that handleSendText can store the exact text that was sent.
                typedText = replyEditText.getText().toString();

                // An empty field shows the required-field error and sends nothing.
                if (TextUtils.isEmpty(typedText)) {

                    replyEditText.setError(getString(R.string.error_field_required));
                    replyEditText.requestFocus();
                } else {
                    try {
                        String CoID = prefs.getString("CoID", "");
                        String CoKey = prefs.getString("CoKey", "");
                        String ivv = prefs.getString("ivv", "");
                        String BASE_URL = prefs.getString("BASE_URL", "");
                        boolean hasSlash = BASE_URL.endsWith("/");
                        // Same single-slash joining as in uploadFile, here with "postData".
                        String postUrl = hasSlash ? BASE_URL + "postData" : BASE_URL + "/postData";
                        String type, numType, dataNumber;
                        type = "7";
                        numType = "n102";
                        dataNumber = "3";
                        // Six "[nT]"-separated fields; the text send differs from the choice send
                        // only in the second field, n102 against n103, and in the last field,
                        // which carries the typed text here.
                        String payload = type + "[nT]" + numType + "[nT]" + dataNumber + "[nT]" + studentId + "[nT]" + targetId + "[nT]" + typedText;
                        String postBody = DataSync.encryptPayload(CoID, payload, CoKey, ivv);
                        postRequest(postUrl, postBody, "sendText");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        });

        // Needs a file picked through the attach button first; uploadFile then reads filePath and
        // fileName.
        sendFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // A fixed toast prompts for a file when none has been chosen yet.
                if (TextUtils.isEmpty(filePath)) {
                    Toast.makeText(ActivityReplay.this, "قم بتحديد ملف", Toast.LENGTH_SHORT).show();

                } else {


                    try {
                        ActivityReplay.uploadFile(ActivityReplay.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

            }
        });


        // selectedChoice must already hold an option; this handler only reads it and sends it.
        sendChoicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The choice is checked only for emptiness; any non-empty value is sent.
                if (TextUtils.isEmpty(selectedChoice)) {
                    Toast.makeText(ActivityReplay.this, getString(R.string.err_select_option), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        String CoID = prefs.getString("CoID", "");
                        String CoKey = prefs.getString("CoKey", "");
                        String ivv = prefs.getString("ivv", "");
                        String BASE_URL = prefs.getString("BASE_URL", "");
                        boolean hasSlash = BASE_URL.endsWith("/");
                        String postUrl = hasSlash ? BASE_URL + "postData" : BASE_URL + "/postData";
                        String type, numType, dataNumber;
                        type = "7";
                        numType = "n103";
                        dataNumber = "3";
                        // The last field is the option text itself, and handleSendChoice stores
                        // the same text once the server answers "done".
                        String payload = type + "[nT]" + numType + "[nT]" + dataNumber + "[nT]" + studentId + "[nT]" + targetId + "[nT]" + selectedChoice;
                        String postBody = DataSync.encryptPayload(CoID, payload, CoKey, ivv);
                        postRequest(postUrl, postBody, "sendChoice");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

            }
        });

        // Ask whether replies are still allowed, then fetch any reply already sent.
        String BASE_URL = prefs.getString("BASE_URL", "");
        // hasSlash and BASE_URL are reused for the download request below, since both go to
        // postData.
        boolean hasSlash = BASE_URL.endsWith("/");
        String timeCheckUrl = hasSlash ? BASE_URL + "postData" : BASE_URL + "/postData";
        String type, numType, dataNumber;
        type = "7";
        numType = "n106";
        dataNumber = "1";
        // This check carries only the note id, with no student id.
        String timeCheckPayload = type + "[nT]" + numType + "[nT]" + dataNumber + "[nT]" + targetId ;
        Log.d("LogTag", timeCheckPayload);
        String timeCheckBody = DataSync.encryptPayload(prefs.getString("CoID", ""), timeCheckPayload, prefs.getString("CoKey", ""), prefs.getString("ivv", ""));
        // Its answer enables or disables the send buttons; the sections refreshViews already
        // showed stay visible either way.
        postRequest(timeCheckUrl, timeCheckBody, "getIsItTimeToReplay");



        // Sent right after the time check without waiting for it, so the two responses can be
        // handled in either order.
        String downloadUrl = hasSlash ? BASE_URL + "postData" : BASE_URL + "/postData";
        type = "7";
        numType = "n109";
        dataNumber = "2";
        // Carries both ids, so the reply returned is this student's reply to this note.
        String downloadPayload = type + "[nT]" + numType + "[nT]" + dataNumber + "[nT]" + studentId +"[nT]" + targetId ;
        Log.d("LogTag", downloadPayload);
        String downloadBody = DataSync.encryptPayload(prefs.getString("CoID", ""), downloadPayload, prefs.getString("CoKey", ""), prefs.getString("ivv", ""));
        // On success handleDownload writes the values into the database and calls refreshViews
        // again.
        postRequest(downloadUrl, downloadBody, "downloadMyReplay");






    }


    /**
     * Rebuilds the screen from the note row: the end date, then, for each of choice, text and
     * attachment, hides the section when its flag is not positive, or shows it read-only when a
     * value is stored, or ready for input when none is.
     */
    public void refreshViews() {
        String replayEndDate;
        String replyText;
        String replyChoice;
        String attachId;
        String replyChoiceID;
        // Matches the row by both ids, the same pair that the send handlers and handleDownload
        // write to.
        String whereClause = "_id =? and " +"fk_t_student_id11 =? " ;
        String[] whereArgs = new String[]{targetId, studentId};
        Cursor dCursor = replayStore.db.query("nots_table", null, whereClause, whereArgs, null, null, null);
        // The row must exist: with no match, the getInt calls below throw and the screen is never
        // set up.
        dCursor.moveToFirst();
        int choiceState = dCursor.getInt(dCursor.getColumnIndexOrThrow("k_t_IsChoices"));
        int attachState =  dCursor.getInt(dCursor.getColumnIndexOrThrow("k_t_IsAttachment"));
        int textState =    dCursor.getInt(dCursor.getColumnIndexOrThrow("k_t_IsText"));
        replyChoiceID = dCursor.getString(dCursor.getColumnIndexOrThrow("k_t_RChoiceID"));
        replyText =     dCursor.getString(dCursor.getColumnIndexOrThrow("k_t_RText"));
        replyChoice =   dCursor.getString(dCursor.getColumnIndexOrThrow("k_t_RChice"));
        attachId =      dCursor.getString(dCursor.getColumnIndexOrThrow("k_t_AttachID"));
        replayEndDate = dCursor.getString(dCursor.getColumnIndexOrThrow("k_t_REndDate"));
        dCursor.close();

        try {
            // formatDateInfo's parts are shown in the order 2, 3, 0, 1, separated by spaces.
            String dateParts[] = UriPathUtils.formatDateInfo(this, replayEndDate);
            String shownEndDate = dateParts[2] + " " + dateParts[3] + " " + dateParts[0] + " " + dateParts[1];
            endDateView.setText(shownEndDate);
        } catch (Exception e) {
            // If the stored date cannot be formatted, the fallback shows today's day and month
            // with the year plus one, with a leading space and months counted from 1.
            Calendar calendar = Calendar.getInstance();
            int mDay = calendar.get(Calendar.DAY_OF_MONTH);
            int mMonth = calendar.get(Calendar.MONTH) + 1;
            int mYear = calendar.get(Calendar.YEAR) + 1;
            String aDate = " " + mDay + "-" + mMonth + "-" + mYear;
            endDateView.setText(aDate);

        }
        // Bound here and hidden at once, so the options request further down can show it again.
        progressBar = findViewById(R.id.pb_R);
        progressBar.setVisibility(View.GONE);
        // A flag above zero means this reply type applies to the note.
        if (choiceState > 0) {
            choicesLayout.setVisibility(View.VISIBLE);
            // The literal text "null" counts as no reply, the same as empty.
            if (TextUtils.isEmpty(replyChoice) || TextUtils.equals(replyChoice, "null")){



                String BASE_URL = prefs.getString("BASE_URL", "");
                boolean hasSlash = BASE_URL.endsWith("/");
                String postUrl = hasSlash ? BASE_URL + "postData" : BASE_URL + "/postData";
                String type, numType, dataNumber;
                type = "7";
                numType = "n105";
                dataNumber = "1";
                // Options are fetched by the stored replyChoiceID; handleOptions fills the list
                // when the answer comes back.
                String payload = type + "[nT]" + numType + "[nT]" + dataNumber + "[nT]" + replyChoiceID;
                Log.d("LogTag", payload);
                String postBody = DataSync.encryptPayload(prefs.getString("CoID", ""), payload, prefs.getString("CoKey", ""), prefs.getString("ivv", ""));
                postRequest(postUrl, postBody, "getReplayOptions");




                // The list is shown at once, before any options arrive, and stays empty until
                // handleOptions sets its adapter.
                choicesList.setVisibility(View.VISIBLE);
                selectedOptionView.setVisibility(View.GONE);
                sendChoicesButton.setVisibility(View.VISIBLE);
            }
            else {
                selectedOptionView.setText(replyChoice);
                choicesList.setVisibility(View.GONE);
                selectedOptionView.setVisibility(View.VISIBLE);
                sendChoicesButton.setVisibility(View.GONE);
            }

        } else {
            choicesLayout.setVisibility(View.GONE);
        }
        // Same three-way rule as the choice section: hidden, editable when no text is stored,
        // read-only otherwise.
        if (textState > 0) {
            textLayout.setVisibility(View.VISIBLE);
            // An empty or "null" stored text leaves the field empty and typeable; the send button
            // keeps its current visibility.
            if (TextUtils.isEmpty(replyText) || TextUtils.equals(replyText, "null")){
                replyEditText.setText("");
                replyEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            else {
                replyEditText.setText(replyText);
                // TYPE_NULL stops the keyboard from editing the stored reply, and the send button
                // is hidden.
                replyEditText.setInputType(InputType.TYPE_NULL);
                sendTextButton.setVisibility(View.GONE);
            }

        } else {
            textLayout.setVisibility(View.GONE);
        }
        // With an attachment stored, its id is shown in the file name view and both the picker and
        // the send button are hidden.
        if (attachState > 0) {
            fileLayout.setVisibility(View.VISIBLE);
            // As for the other sections, the text "null" means no attachment has been sent yet.
            if (TextUtils.isEmpty(attachId) || TextUtils.equals(attachId, "null")){
                sendFileButton.setVisibility(View.VISIBLE);
                attachButton.setVisibility(View.VISIBLE);
                tvFileName.setText("");
            }
            else {
                sendFileButton.setVisibility(View.GONE);
                attachButton.setVisibility(View.GONE);
                tvFileName.setText(attachId);

            }

        } else {
            fileLayout.setVisibility(View.GONE);
        }




    }


    /**
     * Streams the file through an 8 KB buffer into a Base64 encoder and returns the encoded text.
     * A missing file returns "", and a read error partway keeps what was encoded so far.
     */
    public static String encodeFileBase64(File file) {
        String fileToString = "";
        try {
            InputStream inputStream = new FileInputStream(file.getAbsolutePath());
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Base64.DEFAULT adds line breaks in its output, so the returned text spans several
            // lines.
            Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

            try {
                // read returns -1 only at end of file, and only the bytes actually read are
                // encoded, so the last partial buffer gives no extra bytes.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output64.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Closing the encoder flushes its last partial group and padding, so it must come
            // before output.toString().
            output64.close();
            fileToString = output.toString();
            inputStream.close();
        } catch (FileNotFoundException e1) {
            // Errors opening or closing the file are only logged, and the method still returns
            // whatever fileToString holds.
            String error = e1.toString();
            Log.d("LogTag", error);
        } catch (IOException e1) {
            String error = e1.toString();
            Log.d("LogTag", error);
        }

        return fileToString;
    }


    /**
     * Handles only the file chooser started by the attach button; other request codes and
     * cancelled picks are passed to the superclass and nothing more.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 321 matches the code passed to startActivityForResult in the attach button's handler.
        if (requestCode == 321 && resultCode == Activity.RESULT_OK) {
            try {

                // UriPathUtils turns the returned content URI into a file path that uploadFile can
                // open as a File; any exception here is printed and swallowed.
                filePath = UriPathUtils.getPathFromUri(ActivityReplay.this, Uri.parse(data.toUri(0)));
                String pathParts[] = filePath.split("/");
                // The file name is the last "/" segment, so "/docs/report.pdf" gives "report.pdf",
                // which uploadFile then splits at its dots.
                fileName = pathParts[pathParts.length - 1];
                tvFileName.setText(fileName);
                Log.d("LogTag", "============" + filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
