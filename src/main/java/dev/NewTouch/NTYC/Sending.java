/*
 * Runs a three-step form for composing and sending a notification. Step 1 takes a type, title and
 * text. Step 2 sets content flags, a list of reply choices and decision and reply time windows.
 * Step 3 builds a recipient list from level and student spinners and sends. onCreate starts
 * background loaders for the type, level and ready-option lists; picking a level starts a student
 * loader whose result fills the second spinner. The send handler reads state that the listeners
 * left in public fields, including the picked file that onActivityResult stored. It joins that
 * state into one separator-delimited payload, passes it through DataSync.encryptPayload and posts
 * it with OkHttp, and SendMessageCallback takes the reply.
 */
package dev.NewTouch.NTYC;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.data.DataSync;
import app.data.SendMessageCallback;

import app.ui.adapter.UriPathUtils;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are public and act as shared state between the many anonymous listeners, the three
 * loaders and the send handler. Most are assigned in onCreate, so a listener that runs earlier
 * would see null.
 */
public class Sending extends AppCompatActivity {
    public TextView userNameView;
    public String userFullName;
    public String userId;
    /**
     * Index 0 of each spinner is a placeholder row. The add-recipient handler ignores level index
     * 0, and student index 0 means "the whole level".
     */
    public int selectedLevelIndex = 0;
    public int selectedStudentIndex = 0;
    /**
     * Each map has "id" and "name" keys, and spinner positions index straight into it. LevelLoader
     * puts a placeholder with an empty id at index 0 before the server rows.
     */
    public ArrayList<HashMap<String, String>> levels;
    /**
     * Cleared on each level change and refilled by the newest StudentLoader. Index 0 is the row
     * standing for every student of the level.
     */
    public ArrayList<HashMap<String, String>> students;
    /**
     * A level recipient has levelId set and studentId left "", and a student recipient is the
     * other way round. The duplicate checks in the add handler rely on that split.
     */
    public ArrayList<Recipient> recipients;
    public CardView sendCard;
    public CardView addRecipientsCard;
    /**
     * Parallel to recipients and rebuilt by refreshRecipients. The delete dialog reads names from
     * it by the clicked position.
     */
    public String recipientNames[];
    public Spinner typeSpinner;
    /**
     * The first row is a placeholder with an empty id. The send handler uses the type spinner's
     * position as an index into this list.
     */
    public ArrayList<HashMap<String, String>> notifTypes;
    public EditText titleEdit;
    public EditText textEdit;
    public ImageView imageView;
    public SharedPreferences prefs;
    public String coId;
    public String coKey;
    /**
     * Read from a string resource. It joins the fields of the list requests and of the send
     * payload, so both sides must agree on it.
     */
    public String separator;
    public String baseUrl;
    public String ivValue;
    public String logTag= "LogTag";
    public CardView imageCard;
    public Bitmap bitmap;
    public CardView backCard;
    public View focusView=null;
    public RelativeLayout step1Layout;
    public LinearLayout step3Layout;
    public ConstraintLayout step2Layout;

    public CheckBox textCheck;
    public CheckBox fileCheck;
    public CheckBox choicesCheck;
    public CheckBox decisionCheck;

    public LinearLayout choicesLayout;
    public LinearLayout decisionLayout;
    public RadioButton readyRadio;
    public RadioButton makeRadio;
    public LinearLayout readyLayout;
    public LinearLayout makeLayout;
    public EditText selectionEdit;
    public Button addSelectionButton;
    /**
     * Reply choices typed by the user. Empty strings are rejected, but the same text can be added
     * twice.
     */
    public ArrayList<String> madeSelections;
    public ListView madeList;
    public ListView readyList;
    /**
     * filePath, fileName and hasFile are written together by onActivityResult and read by the send
     * handler. hasFile decides whether the upload name gets its stamp.
     */
    public String filePath= "";
    public String fileName= "";
    public boolean hasFile= false;
    public ProgressBar progressBar;
    public TextView fileNameView;
    public CardView nextCard;
    /**
     * Filled once from the ready-option download with no placeholder row, so readyList positions
     * index it one to one.
     */
    public ArrayList<HashMap<String, String>> replyOptions;
    /**
     * "0" means no ready set has been picked. The step-2 Next check refuses to continue while it
     * is "0" and the ready radio is on.
     */
    public String selectedOptionId = "0";
    /**
     * Holds the most recently started StudentLoader. StudentLoader.onPostExecute compares itself
     * with this field to drop older replies.
     */
    public StudentLoader studentLoader;


    public TextView fromDateView;
    public TextView fromTimeView;
    public TextView toDateView;
    public TextView toTimeView;
    public TextView replyDateView;
    public TextView replyTimeView;
    /**
     * Month fields here are 1-based, unlike Calendar and DatePicker, which are 0-based. Each date
     * picker is opened with month-1, and its result is stored with m+1.
     */
    public int fromYear;
    public int fromMonth;
    public int fromDay;
    public int fromHour;
    public int fromMinute;
    public int toYear;
    public int toMonth;
    public int toDay;
    public int toHour;
    public int toMinute;
    public int replyYear;
    public int replyMonth;
    public int replyDay;
    public int replyHour;
    public int replyMinute;



    /**
     * Request codes that onActivityResult compares to tell a camera capture from a file-picker
     * result.
     */
    private static final int CAMERA_REQUEST_CODE = 1888;
    private static final int GALLERY_REQUEST_CODE = 1777;
    /**
     * Passed to ActivityCompat.requestPermissions when the camera and storage permissions are
     * requested together.
     */
    private static final int WRITE_STORAGE_REQUEST_CODE = 1888;




    /**
     * A static entry point that asks the given instance to request permissions again. The camera
     * branch of imagePickListener calls it when the camera permission is missing.
     */
    public static void retryPermissions(Sending sendingFull){
        sendingFull.requestStoragePermissions();
    }

    /**
     * Checks the camera, read-storage and write-storage permissions, and if any one is missing
     * asks for all three in one system dialog. On API levels below 21 it does nothing.
     */
    public final void requestStoragePermissions(){
        if (Build.VERSION.SDK_INT >= 21) {
            boolean cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            boolean readPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean writePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (!cameraPermission
                    || !readPermission
                    || !writePermission){
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
            }
        }
    }



    /**
     * Order matters here. Views are bound first, then the listeners are wired, then the default
     * dates are set. The preferences, separator and user id are read before the three loaders
     * start, because their URLs are built from those values.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sending);

        progressBar= (ProgressBar) findViewById(R.id.progressBar);

        typeSpinner= (Spinner) findViewById(R.id.spinner26);
        step1Layout= (RelativeLayout) findViewById(R.id.rl_1);
        step3Layout= (LinearLayout) findViewById(R.id.ll_3);
        fileNameView= (TextView) findViewById(R.id.tvFileName);

        titleEdit= (EditText) findViewById(R.id.edtxtTitle);
        textEdit= (EditText) findViewById(R.id.edtxtText);
        imageView=(ImageView)findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.ic_menu_camera);
        notifTypes= new ArrayList<>();
        replyOptions= new ArrayList<>();
        levels= new ArrayList<>();
        students= new ArrayList<>();
        // The preference file name comes from a string resource. The keys CoID, CoKey, BASE_URL
        // and ivv are read further down, and each falls back to "" when absent.
        prefs= getSharedPreferences(getString(R.string.shPref), Context.MODE_PRIVATE);

        step2Layout= (ConstraintLayout) findViewById(R.id.rl_2);
        textCheck= (CheckBox) findViewById(R.id.chb1_text);
        fileCheck= (CheckBox) findViewById(R.id.chb2_file);
        choicesCheck= (CheckBox) findViewById(R.id.chb3_choeses);
        decisionCheck= (CheckBox) findViewById(R.id.chb4_descosion);

        choicesLayout= (LinearLayout) findViewById(R.id.ll_choeses);
        decisionLayout= (LinearLayout) findViewById(R.id.ll_descosion);

        // Every content flag starts unchecked and its detail layout hidden. The two listeners
        // below keep each layout's visibility equal to its checkbox state.
        textCheck.setChecked(false);
        fileCheck.setChecked(false);
        choicesCheck.setChecked(false);
        decisionCheck.setChecked(false);

        choicesLayout.setVisibility(View.GONE);
        decisionLayout.setVisibility(View.GONE);

        // Shows the choices section only while its checkbox is ticked. The send handler reads the
        // same checkbox to decide the optionId and the choices flag.
        choicesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int visibility= View.GONE;
                if (b){
                    visibility= View.VISIBLE;
                }
                choicesLayout.setVisibility(visibility);
            }
        });

        decisionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int visibility= View.GONE;
                if (b){
                    visibility= View.VISIBLE;
                }
                decisionLayout.setVisibility(visibility);
            }
        });



        readyRadio= (RadioButton) findViewById(R.id.rb1_ready_selections);
        makeRadio= (RadioButton) findViewById(R.id.rb2_make_selections);
        readyLayout= (LinearLayout) findViewById(R.id.ll_select_from_ready);
        makeLayout= (LinearLayout) findViewById(R.id.ll_make_selections);

        // Each radio drives only its own layout. Whichever radio is checked at send time picks
        // between made choices and a ready set.
        readyRadio.setChecked(false);
        makeRadio.setChecked(false);

        readyLayout.setVisibility(View.GONE);
        makeLayout.setVisibility(View.GONE);

        readyRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int visibility= View.GONE;
                if (b){
                    visibility= View.VISIBLE;
                }
                readyLayout.setVisibility(visibility);
            }
        });

        makeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int visibility= View.GONE;
                if (b){
                    visibility= View.VISIBLE;
                }
                makeLayout.setVisibility(visibility);
            }
        });

        addSelectionButton= (Button) findViewById(R.id.btn_add_selection);
        madeList= (ListView) findViewById(R.id.lv_maked_selections);
        readyList= (ListView) findViewById(R.id.lv_ready_selections);
        selectionEdit= (EditText) findViewById(R.id.edtxt_selection);

        madeSelections= new ArrayList<String>();

        // Ignores empty input. Otherwise it appends the text, rebuilds the made list (which also
        // resizes its height) and clears the box for the next entry.
        addSelectionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String selection= selectionEdit.getText().toString();
                if (!TextUtils.isEmpty(selection)){
                    madeSelections.add(selection);
                    refreshMadeSelections();
                    selectionEdit.setText("");
                }
            }
        });

        fromDateView= (TextView) findViewById(R.id.tv_descosion_from_date);
        fromTimeView= (TextView) findViewById(R.id.tv_descosion_from_time);
        toDateView= (TextView) findViewById(R.id.tv_descosion_to_date);
        toTimeView= (TextView) findViewById(R.id.tv_descosion_to_time);
        replyDateView= (TextView) findViewById(R.id.tv_replay_to_date);
        replyTimeView= (TextView) findViewById(R.id.tv_replay_to_time);

        // The decision window starts now. Calendar.MONTH is 0-based, so a month index of 2 is
        // stored as 3. The labels are not zero-padded, so 9 hours and 5 minutes shows as "9:5".
        final Calendar now= Calendar.getInstance();
        fromYear= now.get(Calendar.YEAR);
        fromMonth=now.get(Calendar.MONTH)+1;
        fromDay=now.get(Calendar.DAY_OF_MONTH);
        fromHour= now.get(Calendar.HOUR_OF_DAY);
        fromMinute= now.get(Calendar.MINUTE);
        String date= ""+fromYear+"-"+fromMonth+"-"+fromDay;
        String time= ""+fromHour+":"+fromMinute;

        fromDateView.setText(date);
        fromTimeView.setText(time);

        // The dialog opens on the stored date, with the month turned back to 0-based. The minimum
        // date is now minus ten seconds, so earlier days cannot be picked while today still can.
        fromDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DatePickerDialog dpd= new DatePickerDialog(Sending.this, new DatePickerDialog.OnDateSetListener(){
                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                        fromMonth=m+1;
                        fromYear= y;
                        fromDay= d;
                        String date= ""+fromYear+"-"+fromMonth+"-"+fromDay;
                        fromDateView.setText(date);
                    }
                }, fromYear, fromMonth-1, fromDay);
                dpd.getDatePicker().setMinDate(new Date().getTime() - 10000);
                dpd.show();
            }
        });

        // The decision window ends 14 days from now by default. Calendar.add carries over into the
        // next month or year, so the stored fields always form a valid date.
        final Calendar toCalendar = Calendar.getInstance();
        toCalendar.add(Calendar.DAY_OF_YEAR, 14);
        toYear= toCalendar.get(Calendar.YEAR);
        toMonth=toCalendar.get(Calendar.MONTH)+1;
        toDay=toCalendar.get(Calendar.DAY_OF_MONTH);
        toHour= toCalendar.get(Calendar.HOUR_OF_DAY);
        toMinute= toCalendar.get(Calendar.MINUTE);
        String toDate= ""+toYear+"-"+toMonth+"-"+toDay;
        String toTime= ""+toHour+":"+toMinute;

        toDateView.setText(toDate);
        toTimeView.setText(toTime);

        toDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DatePickerDialog dpd= new DatePickerDialog(Sending.this, new DatePickerDialog.OnDateSetListener(){
                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                        toMonth=m+1;
                        toYear= y;
                        toDay= d;
                        String date= ""+toYear+"-"+toMonth+"-"+toDay;
                        toDateView.setText(date);
                    }
                }, toYear, toMonth-1, toDay);
                dpd.getDatePicker().setMinDate(new Date().getTime() - 10000);
                dpd.show();
            }
        });

        // The reply deadline defaults to one month from now. Its fields feed replyToTime in the
        // send handler whatever the flags are.
        final Calendar replyCalendar = Calendar.getInstance();
        replyCalendar.add(Calendar.MONTH, 1);
        replyYear= replyCalendar.get(Calendar.YEAR);
        replyMonth=replyCalendar.get(Calendar.MONTH)+1;
        replyDay=replyCalendar.get(Calendar.DAY_OF_MONTH);
        replyHour= replyCalendar.get(Calendar.HOUR_OF_DAY);
        replyMinute= replyCalendar.get(Calendar.MINUTE);
        String replyDate= ""+replyYear+"-"+replyMonth+"-"+replyDay;
        String replyTime= ""+replyHour+":"+replyMinute;

        replyDateView.setText(replyDate);
        replyTimeView.setText(replyTime);

        // Works like the other date pickers: it opens on the stored reply date, stores the month
        // 1-based and refuses days before today.
        replyDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DatePickerDialog dpd= new DatePickerDialog(Sending.this, new DatePickerDialog.OnDateSetListener(){
                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                        replyMonth=m+1;
                        replyYear= y;
                        replyDay= d;
                        String date= ""+replyYear+"-"+replyMonth+"-"+replyDay;
                        replyDateView.setText(date);
                    }
                }, replyYear, replyMonth-1, replyDay);
                dpd.getDatePicker().setMinDate(new Date().getTime() - 10000);
                dpd.show();
            }
        });



        // the time labels are shown in 12-hour form with a morning/evening suffix
        fromTimeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The last argument false opens the picker in 12-hour mode, to match the label
                // format.
                TimePickerDialog tpd= new TimePickerDialog(Sending.this, AlertDialog.THEME_HOLO_LIGHT,
                        new TimePickerDialog.OnTimeSetListener() {
                            // The picker gives a 0–23 hour, and that raw value is stored for the
                            // payload. Only the label is converted: 13:07 stores hour 13 and
                            // minute 7 and shows "1:7" with the evening suffix, while 9:30 shows
                            // "9:30" with the morning suffix.
                            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                                fromHour= i;
                                fromMinute= i1;
                                String amPm="";
                                int hour12= i;
                                if (i >= 12){
                                    amPm= getString(R.string.t_masaa);
                                    hour12= i-12;
                                }else {
                                    amPm= getString(R.string.t_sabah);
                                }
                                // noon and midnight show as 12
                                if (hour12 == 0) hour12= 12;
                                String time= hour12+":"+fromMinute+" "+amPm;
                                fromTimeView.setText(time);
                            }
                        }, fromHour, fromMinute, false);
                tpd.show();
            }
        });



        // Same conversion as the start time, writing toHour and toMinute. The payload still uses
        // the 24-hour values.
        toTimeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TimePickerDialog tpd= new TimePickerDialog(Sending.this, AlertDialog.THEME_HOLO_LIGHT,
                        new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                                toHour= i;
                                toMinute= i1;
                                String amPm="";
                                int hour12= i;
                                if (i >= 12){
                                    amPm= getString(R.string.t_masaa);
                                    hour12= i-12;
                                }else {
                                    amPm= getString(R.string.t_sabah);
                                }
                                // noon and midnight show as 12
                                if (hour12 == 0) hour12= 12;
                                String time= hour12+":"+toMinute+" "+amPm;
                                toTimeView.setText(time);
                            }
                        }, toHour, toMinute, false);
                tpd.show();
            }
        });



        // Same conversion for the reply deadline. replyHour and replyMinute stay on the 24-hour
        // clock for replyToTime.
        replyTimeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TimePickerDialog tpd= new TimePickerDialog(Sending.this, AlertDialog.THEME_HOLO_LIGHT,
                        new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                                replyHour= i;
                                replyMinute= i1;
                                String amPm="";
                                int hour12= i;
                                if (i >= 12){
                                    amPm= getString(R.string.t_masaa);
                                    hour12= i-12;
                                }else {
                                    amPm= getString(R.string.t_sabah);
                                }
                                // noon and midnight show as 12
                                if (hour12 == 0) hour12= 12;
                                String time= hour12+":"+replyMinute+" "+amPm;
                                replyTimeView.setText(time);
                            }
                        }, replyHour, replyMinute, false);
                tpd.show();
            }
        });


        // Only step 1 is visible at first. The Next and Back handlers move between the three
        // layouts by swapping their visibility.
        step3Layout.setVisibility(View.GONE);
        step2Layout.setVisibility(View.GONE);
        step1Layout.setVisibility(View.VISIBLE);

        // These values are used to encrypt every list request and the send payload. An empty base
        // URL leaves every request URL without a host.
        coId= prefs.getString("CoID","");
        coKey= prefs.getString("CoKey","");
        separator= getString(R.string.spl);
        baseUrl= prefs.getString("BASE_URL","");
        ivValue= prefs.getString("ivv","");

        // The "id" extra becomes userId, which goes into the list requests and the payload. The
        // "fullName" extra is only displayed.
        Intent intent= getIntent();
        userId= intent.getStringExtra("id");
        intent.getStringExtra("name");
        userFullName= intent.getStringExtra("fullName");
        userNameView= (TextView) findViewById(R.id.tv_UserName);
        userNameView.setText(userFullName);

        recipients= new ArrayList<Recipient>();

        // Asked at startup so the camera and file choices usually find the permissions already
        // granted.
        requestStoragePermissions();



        sendCard= (CardView) findViewById(R.id.cv_sendNotif);
        // Send handler for step 3. It gathers all form state into one delimited string and uploads
        // it.
        sendCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // With an empty recipient list it only shows a centered toast and nothing is sent.
                if(recipients.size()>0) {
                    String  uTitle= titleEdit.getText().toString();
                    String  uText= textEdit.getText().toString();
                    int stType= typeSpinner.getSelectedItemPosition();
                    // The reply deadline is always sent. It is written as year-month-day
                    // hour:minute with no zero padding, for example "2:5" for 02:05.
                    String replyToTime= replyYear+"-"+replyMonth+"-"+replyDay+" "+replyHour+":"+replyMinute;

                    // The type spinner's position indexes notifTypes directly. The step-1 Next
                    // check only passes with a position above 0, so the placeholder row is
                    // normally skipped.
                    String stTypeId= notifTypes.get(stType).get("id");


                    // Each recipient becomes one JSON object with five keys. A level recipient
                    // carries an empty student id and a student carries an empty level id. This
                    // class never assigns analysisName or dateString, so those go out as "".
                    JSONArray recev_option_list= new JSONArray();

                    for(int i=0; i< recipients.size(); i++){
                        String rec_level_id= recipients.get(i).levelId;
                        String rec_student_id= recipients.get(i).studentId;
                        String rec_name= recipients.get(i).name;
                        String rec_analysis_name= recipients.get(i).analysisName;
                        String rec_date_string= recipients.get(i).dateString;

                        try {
                            JSONObject object = new JSONObject();
                            object.put("gud_lev_id", rec_level_id).put("gud_anl_id", rec_student_id)
                                    .put("gud_lev_name", rec_name).put("gud_anl_name", rec_analysis_name)
                                    .put("dt_string", rec_date_string);
                            recev_option_list.put(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d(logTag, e.toString());
                        }
                    }


                    // optionId encodes the choice mode. "0" means choices are off, "-1" means the
                    // user's own entries are sent in options_value_list, and any other value is
                    // the id of the chosen ready set.
                    JSONArray options_value_list= new JSONArray();
                    String optionId;


                    if(choicesCheck.isChecked()){

                        if( makeRadio.isChecked() ){

                            for(int i=0; i< madeSelections.size(); i++){
                                String selectionValue= madeSelections.get(i);
                                try {
                                    JSONObject opObj= new JSONObject();
                                    opObj.put("k_option_value", selectionValue);
                                    options_value_list.put(opObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d(logTag, e.toString());
                                }
                            }

                            optionId= "-1";

                        } else {
                            optionId= selectedOptionId;
                        }

                    } else {
                        optionId= "0";
                    }

                    // the file name gets a year-month-day-second stamp and a random 0 to 99
                    // suffix, so repeated uploads of the same file are less likely to collide.
                    // The stamped name is kept apart, so a second tap stamps the picked name again.
                    String upName= fileName;
                    if(hasFile){
                        Calendar stampTime = Calendar.getInstance();
                        int day= stampTime.get(Calendar.DAY_OF_MONTH);
                        int month= 1+stampTime.get(Calendar.MONTH);
                        int year= stampTime.get(Calendar.YEAR);
                        int second= stampTime.get(Calendar.SECOND);
                        String addName= ""+year+"-"+month+"-"+day+"-"+second;
                        Random rand= new Random();
                        int suffix= rand.nextInt(100);

                        // The regex dot is escaped because String.split takes a pattern. Example:
                        // "my.photo.jpg" gives the extension "jpg", and the base loses its dots,
                        // becoming "myphotojpg" plus the stamp, "-", the suffix and ".jpg". A name
                        // with no dot, such as "report", just gets the stamp and suffix appended.
                        String nameParts[]= fileName.split("\\.");
                        if(nameParts.length>1){
                            String extension= nameParts[nameParts.length-1];
                            upName= fileName.replace(".","")+addName+"-"+suffix+"."+extension;
                        } else {
                            upName= fileName+addName+"-"+suffix;
                        }
                    }

                    // all payload fields are joined by the configured separator
                    String txt_data= "";
                    // The field positions are the format: 20 fields with 19 separators. Inserting
                    // or moving one shifts every later field. The two empty fields and the literal
                    // zeros keep their slots filled.
                    txt_data+= uTitle+ separator;
                    txt_data+= uText+ separator;
                    txt_data+= ""+ separator;
                    txt_data+= ""+ separator;
                    txt_data+= stTypeId+ separator;
                    txt_data+= 0+ separator;
                    txt_data+= userId+ separator;
                    txt_data+= recev_option_list+ separator;
                    // The four content flags go out as "1" or "0" in the order choices, text,
                    // file, decision.
                    txt_data+= (choicesCheck.isChecked()? "1" : "0")+ separator;
                    txt_data+= (textCheck.isChecked()? "1" : "0")+ separator;
                    txt_data+= (fileCheck.isChecked()? "1" : "0")+ separator;
                    txt_data+= (decisionCheck.isChecked()? "1" : "0")+ separator;
                    txt_data+= "0" + separator;
                    // The decision window is sent only when its checkbox is ticked. Otherwise both
                    // slots hold the same fixed placeholder timestamp.
                    txt_data+= (decisionCheck.isChecked()? fromYear+"-"+fromMonth+"-"+fromDay+" "+fromHour+":"+fromMinute : "1990-02-02 02:02") + separator;
                    txt_data+= (decisionCheck.isChecked()? toYear+"-"+toMonth+"-"+toDay+" "+toHour+":"+toMinute : "1990-02-02 02:02")+ separator;
                    txt_data+= optionId+ separator;
                    txt_data+= "0"+ separator;
                    txt_data+= replyToTime+ separator;
                    txt_data+= options_value_list.toString()+ separator;
                    // upName is the stamped name when a file was chosen, and "" otherwise.
                    txt_data+= upName;

                    Log.d(logTag, txt_data);

                    // The payload is passed through DataSync.encryptPayload with the company id,
                    // key and IV from preferences. The file is read from filePath by
                    // ActivityReplay.encodeFileBase64 whether or not hasFile is set.
                    String encryptedTxt= DataSync.encryptPayload(coId, txt_data, coKey, ivValue);
                    File file= new File(filePath);
                    String fileString = ActivityReplay.encodeFileBase64(file);


                    // Picks the path so that exactly one slash sits between the base URL and the
                    // endpoint, whether or not the stored base URL ends in one.
                    String preUrlTxt= "/rnd_gzip2";
                    if(baseUrl.endsWith("/")){
                        preUrlTxt= "rnd_gzip2";
                    }

                    String UploadUrl= baseUrl + preUrlTxt;
                    progressBar.setVisibility(View.VISIBLE);

                    // A new client is built on each send, with a 30-second connect timeout and
                    // 100-second write and read timeouts.
                    OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                    builder.connectTimeout(30, TimeUnit.SECONDS);
                    builder.writeTimeout(100, TimeUnit.SECONDS);
                    builder.readTimeout(100, TimeUnit.SECONDS);
                    OkHttpClient client = builder.build();
                    Log.d(logTag, "postUrl: "+ UploadUrl);
                    Log.d(logTag, "data1: "+ encryptedTxt);
                    Log.d(logTag, "file1: "+fileString);

                    // The form has three parts: the encrypted text as data1, the encoded file as
                    // file1, and an "end" part holding a line break.
                    MultipartBody.Builder body_builder = new MultipartBody.Builder();
                    body_builder.setType(MultipartBody.FORM);
                    body_builder.addFormDataPart("data1", encryptedTxt);
                    body_builder.addFormDataPart("file1", fileString);
                    body_builder.addFormDataPart("end", "\r\n");
                    MultipartBody body = body_builder.build();
                    Request.Builder request_builder = new Request.Builder();
                    request_builder.url(UploadUrl);
                    request_builder.method("POST", body);
                    Call call = client.newCall(request_builder.build());

                    // enqueue runs the call on OkHttp's own threads and returns at once.
                    // SendMessageCallback gets this activity so it can act on the result.
                    SendMessageCallback inn_callback = new SendMessageCallback(Sending.this);
                    call.enqueue(inn_callback);

                }else {
                    Toast tst= Toast.makeText(Sending.this, "يجب تحديد مستقبل أو أكثر !",Toast.LENGTH_SHORT);
                    tst.setGravity(Gravity.CENTER, 0, 0);
                    tst.show();
                }
            }
        });




        // Shows a list dialog whose entries come from a string array. imagePickListener treats
        // entry 0 as the camera and entry 1 as the file chooser.
        imageCard= (CardView) findViewById(R.id.cv_Image);
        imageCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Sending.this);
                String[] addImgOptions = getResources().getStringArray(R.array.op2);
                builder.setItems(addImgOptions, imagePickListener);
                AlertDialog pickImageDialog = builder.create();
                pickImageDialog.show();
            }

        });


        // Returns from step 3 to step 2. The recipients and form values stay as they are.
        backCard= (CardView) findViewById(R.id.cv_back);
        backCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                step3Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
            }
        });


        addRecipientsCard= (CardView) findViewById(R.id.cv_AddRecivers);  // add a new recipient
        addRecipientsCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Level index 0 is the placeholder row, so a tap does nothing until a real level
                // is chosen.
                if(selectedLevelIndex != 0) {
                    Recipient recipient;
                    boolean duplicated, levelDuplicated;
                    String levelId, levelName;
                    // Student index 0 adds the whole level. It is refused when any recipient
                    // already has the same levelId. Student recipients have an empty levelId, so
                    // adding a level after some of its students is not blocked.
                    if (selectedStudentIndex == 0) {
                        duplicated = false;
                        recipient= new Recipient();
                        recipient.levelId = levels.get(selectedLevelIndex).get("id");
                        recipient.name = levels.get(selectedLevelIndex).get("name");

                        for (Recipient rec : recipients)
                            if (TextUtils.equals(rec.levelId, recipient.levelId))
                                duplicated = true;

                        if (!duplicated) {
                            recipients.add(recipient);
                        } else {
                            Toast toast = Toast.makeText(Sending.this, "تكرار - هذه المجموعة مضافة من قبل", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else {
                        // A single student has three possible outcomes: the same studentId is
                        // already present, which gives a duplicate toast; the student's level is
                        // already present as a whole, which gives a different toast; otherwise the
                        // student is added.
                        levelId = levels.get(selectedLevelIndex).get("id");
                        levelName = levels.get(selectedLevelIndex).get("name");
                        levelDuplicated = false;

                        for (Recipient rec : recipients)
                            if (TextUtils.equals(rec.levelId, levelId))
                                levelDuplicated = true;

                        recipient= new Recipient();
                        recipient.studentId = students.get(selectedStudentIndex).get("id");
                        recipient.name = students.get(selectedStudentIndex).get("name");

                        duplicated = false;

                        for (Recipient rec : recipients)
                            if (TextUtils.equals(rec.studentId, recipient.studentId))
                                duplicated = true;

                        if (duplicated) {
                            Toast toast = Toast.makeText(Sending.this, "تكرار - هذا المستقبل مضاف من قبل", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if (!levelDuplicated) {
                            recipients.add(recipient);
                        } else {
                            Toast toast = Toast.makeText(Sending.this, "تكرار - هذا المستقبل مضاف ضمن مجموعة", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }

                    // The list is redrawn after every tap that passes the level check, including
                    // taps where nothing was added.
                    refreshRecipients();
                }
            }
        });



        // generate the control lists
        // => LIST 1
        String typesRequest= "4"+separator+"stype"+separator+"1"+separator+userId;
        // The request fields are joined by the separator and encrypted, and the result is appended
        // as one path segment after the base URL. OptionsLoader takes a request-type tag as its
        // first argument so that one class can serve two lists.
        String typesUrl= baseUrl+"/"+DataSync.encryptPayload(coId, typesRequest, coKey, ivValue);
        Log.d(logTag, typesRequest);
        Log.d(logTag, typesUrl);
        new OptionsLoader().execute("downloadNotsType",typesUrl);

        // => LIST 2
        String levelsRequest= "4"+separator+"sgapp"+separator+"1"+separator+userId;
        // Same scheme with the "sgapp" code. LevelLoader takes only the URL, and its result fills
        // the level spinner.
        String levelsUrl= baseUrl+"/"+DataSync.encryptPayload(coId, levelsRequest, coKey, ivValue);
        Log.d(logTag, levelsRequest);
        Log.d(logTag, levelsUrl);
        new LevelLoader().execute(levelsUrl);

        // => LIST 3
        String optionsRequest= "7"+separator+"n100"+separator+"0";
        // Unlike the other two requests, the ready-option request carries no user id. Its result
        // fills readyList, not a spinner.
        String optionsUrl= baseUrl+"/"+DataSync.encryptPayload(coId, optionsRequest, coKey, ivValue);
        Log.d(logTag, optionsRequest);
        Log.d(logTag, optionsUrl);
        new OptionsLoader().execute("downloadReplayOptions",optionsUrl);


        // Checks step 2 before moving on. Choices being on requires one radio to be checked. Ready
        // mode needs a picked set, and made mode needs at least two entries. The decision window
        // is not checked here.
        Button nextBt2= (Button) findViewById(R.id.btn_Next2);
        nextBt2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if( choicesCheck.isChecked() && !makeRadio.isChecked() && ! readyRadio.isChecked()){
                    Toast.makeText(Sending.this, "حدد نوع الخيارات المطلوبة", Toast.LENGTH_SHORT).show();
                } else if( choicesCheck.isChecked() && readyRadio.isChecked() && TextUtils.equals(selectedOptionId, "0")){
                    Toast.makeText(Sending.this, "حدد مجموعة الخيارات", Toast.LENGTH_SHORT).show();
                } else if( choicesCheck.isChecked() && makeRadio.isChecked() && madeSelections.size() < 2 ){
                    Toast.makeText(Sending.this, "اضف الى الخيارات", Toast.LENGTH_SHORT).show();
                } else {
                    step2Layout.setVisibility(View.GONE);
                    step3Layout.setVisibility(View.VISIBLE);
                }

            }
        });



        // Step 2 back to step 1. Values already entered are kept.
        Button backBt= (Button) findViewById(R.id.btn_Back2);
        backBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                step2Layout.setVisibility(View.GONE);
                step1Layout.setVisibility(View.VISIBLE);
            }
        });



        // NEXT CARD

        nextCard= (CardView) findViewById(R.id.cv_Next);
        // Validates step 1 in a fixed order: type chosen (position above the placeholder), then
        // title non-empty, then text non-empty. Only the first failing check shows its toast.
        nextCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Toast notification;
                if(typeSpinner.getSelectedItemPosition() > 0){
                    if( titleEdit.getText().toString().length()>0 ){
                        if( textEdit.getText().toString().length()>0 ){
                            step2Layout.setVisibility(View.VISIBLE);
                            step1Layout.setVisibility(View.GONE);
                        }else{
                            notification= Toast.makeText(Sending.this, "ادخل نص الاشعار", Toast.LENGTH_SHORT) ;
                            notification.show();
                        }
                    }else{
                        notification= Toast.makeText(Sending.this, "ادخل عنوان الاشعار", Toast.LENGTH_SHORT) ;
                        notification.show();
                    }
                }else{
                    notification= Toast.makeText(Sending.this, "اختر نوع الاشعار", Toast.LENGTH_SHORT) ;
                    notification.show();
                }

            }
        });

        // Places the cursor in the title field, which is the first input of step 1.
        focusView= titleEdit;
        focusView.requestFocus();

    }





    // =======================================================[ DOWNLOAD DATA ]====================================
    @SuppressLint("StaticFieldLeak")                            // LEVELs
    public class LevelLoader extends AsyncTask<String, Void, String> {
        /**
         * Downloads the level list for the current user. onPreExecute only defers to AsyncTask.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * Runs on a worker thread. It reads the whole response in 4096-byte chunks into memory and
         * stops when read returns -1. A read failure is logged and whatever bytes arrived are
         * still passed on. A malformed URL is an IOException caught by the outer handler, which
         * leaves the result null.
         */
        @Override
        public String doInBackground(String... strs) {
            String result = null;
            URL url;
            try {
                url= new URL(strs[0]);
                Log.d(logTag," DownloadNots -------------2");
                InputStream is=null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    is = url.openStream ();
                    Log.d(logTag," DownloadNots -------------3");
                    byte[] byteChunk= new byte[4096];
                    int n;
                    Log.d(logTag," DownloadNots -------------4");
                    while ( (n = is.read(byteChunk)) > 0 ) baos.write(byteChunk, 0, n);
                    Log.d(logTag," DownloadNots -------------5");
                }
                catch (IOException e) {
                    System.err.printf ("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
                    e.printStackTrace ();
                    Log.d(logTag," DownloadNots -------------6  "+e.toString());
                }
                finally {
                    if (is != null) { is.close(); }
                }
                Log.d(logTag," DownloadNots -------------7");
                // The raw bytes are handed to DataSync.decompressGzip, so the server body is
                // expected to be gzip data, not plain JSON.
                result = DataSync.decompressGzip(baos.toByteArray());
                Log.d(logTag,"String result = decompressGZIP(baos.toByteArray()); -------------<>");
                Log.d(logTag,result);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONArray jArray = new JSONArray(result);
                    if(jArray.length()>0){

                        HashMap<String, String> nVals= new HashMap<>();
                        nVals.put("id","");
                        nVals.put("name", "حدد المستوى");
                        levels.add(nVals);

                        for(int i = 0; i < jArray.length(); i++){
                            JSONObject object = jArray.getJSONObject(i);
                            HashMap<String, String> vals= new HashMap<>();
                            vals.put("id",object.getString("GudLevelId"));
                            vals.put("name", object.getString("GudName"));
                            levels.add(vals);
                        }
                        populateLevelSpinner();
                        return;
                    }
                    Toast.makeText(Sending.this, "للأسف لم يتم تحميل الأنواع", Toast.LENGTH_SHORT).show();
                    return;
                } catch (JSONException e) {
                    Log.e("MYLOG", "ERROR: " + e.getMessage(), e);
                }
            }
            Toast.makeText(Sending.this, "خطأ في تحميل أنواع الاشعارات", Toast.LENGTH_SHORT).show();
            Login.loginStatus.setEnabled(false);
        }
    }


    /**
     * Downloads either the notification types or the ready reply-option sets, depending on the tag
     * passed as the first argument.
     */
    @SuppressLint("StaticFieldLeak")                                // OPTIONS
    public class OptionsLoader extends AsyncTask<String, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs the two in order, so the
         * tag is already set when the result is handled.
         */
        public String requestType;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        public String doInBackground(String... strs) {
            String result = null;
            URL url;
            try {
                this.requestType= strs[0];
                url= new URL(strs[1]);
                Log.d(logTag," DownloadNots -------------2");
                InputStream is=null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    is = url.openStream ();
                    Log.d(logTag," DownloadNots -------------3");
                    byte[] byteChunk= new byte[4096];
                    int n;
                    Log.d(logTag," DownloadNots -------------4");
                    while ( (n = is.read(byteChunk)) > 0 ) baos.write(byteChunk, 0, n);
                    Log.d(logTag," DownloadNots -------------5");
                }
                catch (IOException e) {
                    System.err.printf ("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
                    e.printStackTrace ();
                    Log.d(logTag," DownloadNots -------------6  "+e.toString());
                }
                finally {
                    if (is != null) { is.close(); }
                }
                Log.d(logTag," DownloadNots -------------7");
                result = DataSync.decompressGzip(baos.toByteArray());
                Log.d(logTag,"String result = decompressGZIP(baos.toByteArray()); -------------<>");
                Log.d(logTag,result);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONArray jArray = new JSONArray(result);
                    if(jArray.length()>0){

                        if(  TextUtils.equals( this.requestType, "downloadNotsType")  ){
                            HashMap<String, String> vals= new HashMap<>();
                            vals.put("id","");
                            vals.put("name", "حدد نوع الاشعار");
                            notifTypes.add(vals);

                            for(int i = 0; i < jArray.length(); i++){
                                JSONObject object = jArray.getJSONObject(i);
                                HashMap<String, String> typeVals= new HashMap<>();
                                typeVals.put("id",object.getString("TypeId"));
                                typeVals.put("name", object.getString("TypeNameAr"));
                                notifTypes.add(typeVals);
                            }
                            populateTypeSpinner();
                        }

                        else if(  TextUtils.equals( this.requestType, "downloadReplayOptions")  ) {

                            for(int i = 0; i < jArray.length(); i++){
                                JSONObject object = jArray.getJSONObject(i);
                                HashMap<String, String> optionVals= new HashMap<>();
                                optionVals.put("id",object.getString("OpID"));
                                optionVals.put("name", object.getString("OptValues"));
                                replyOptions.add(optionVals);
                            }
                            populateReplyOptions();
                        }



                    } else {
                        Toast.makeText(Sending.this, "للأسف لم يتم تحميل الأنواع", Toast.LENGTH_SHORT).show();
                    }
                    return;
                } catch (JSONException e) {
                    Log.e("MYLOG", "ERROR: " + e.getMessage(), e);
                }
            }
            Toast.makeText(Sending.this, "خطأ في تحميل أنواع الاشعارات", Toast.LENGTH_SHORT).show();
            Login.loginStatus.setEnabled(false);
        }
    }






    /**
     * Builds the display names in replyOptions order, so a clicked row's position is also the
     * index of its id. The list height is set to the row count times 40dp, for example 200dp for 5
     * sets, so all rows show at once.
     */
    public void populateReplyOptions(){
        try {
            ArrayList<String> replyOptLst = new ArrayList<String>();
            for(int q=0; q< replyOptions.size(); q++){
                String replyOpt= replyOptions.get(q).get("name");
                replyOptLst.add(replyOpt);
            }

            ReadyOptionAdapter listAdapter= new ReadyOptionAdapter(this, R.layout.item_selection, replyOptLst);
            readyList.setAdapter(listAdapter);

            int item_h= UriPathUtils.dpToPx(this, 40);
            int items_count= replyOptLst.size();
            LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, items_count*item_h);
            readyList.setLayoutParams(params);
            readyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


                    // Stores the id of the clicked set. Until a row is clicked, selectedOptionId
                    // stays "0" and the step-2 Next check blocks ready mode.
                    selectedOptionId= replyOptions.get(i).get("id");
                }
            });

        }
        catch (Exception e){
            Toast.makeText(Sending.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the level spinner. A spinner reports position 0 when its adapter is set, and because
     * selectedLevelIndex also starts at 0 that first event starts no student download.
     */
    public void populateLevelSpinner(){
        String[] levelLst = new String[levels.size()];
        for(int q=0; q< levels.size(); q++)
            levelLst[q]= levels.get(q).get("name");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelLst);
        Spinner spnOptions= (Spinner) findViewById(R.id.spinner);
        spnOptions.setAdapter(adapter);
        spnOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each change of level cancels nothing but discards the old state. Picking the
                // placeholder again after a real level sends a student request with an empty level
                // id.
                if(selectedLevelIndex != i) {
                    // the old students are cleared and the spinner is redrawn empty right away, so
                    // a stale student cannot be added while the new list loads; the student index
                    // goes back to the "all students" row.
                    students.clear();
                    selectedStudentIndex= 0;
                    String levelId= levels.get(i).get("id");
                    String gapp= "4"+separator+"ssapp"+separator+"1"+separator+levelId;
                    String encrypturl= baseUrl+"/"+DataSync.encryptPayload(coId, gapp, coKey, ivValue);
                    Log.d(logTag, gapp);
                    Log.d(logTag, encrypturl);
                    // The field is replaced before execute, so any loader still running for an
                    // earlier level fails the identity check in its onPostExecute and leaves the
                    // list alone.
                    studentLoader= new StudentLoader();
                    studentLoader.execute(encrypturl);
                    selectedLevelIndex= i;
                    populateStudentSpinner();
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }







    /**
     * Downloads the students of one level. Only the instance last stored in studentLoader may
     * apply its result.
     */
    @SuppressLint("StaticFieldLeak")                            // Students
    public class StudentLoader extends AsyncTask<String, Void, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        public String doInBackground(String... strs) {
            String result = null;
            URL url;
            try {
                url= new URL(strs[0]);
                Log.d(logTag," DownloadNots -------------2");
                InputStream is=null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    is = url.openStream ();
                    Log.d(logTag," DownloadNots -------------3");
                    byte[] byteChunk= new byte[4096];
                    int n;
                    Log.d(logTag," DownloadNots -------------4");
                    while ( (n = is.read(byteChunk)) > 0 ) baos.write(byteChunk, 0, n);
                    Log.d(logTag," DownloadNots -------------5");
                }
                catch (IOException e) {
                    System.err.printf ("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
                    e.printStackTrace ();
                    Log.d(logTag," DownloadNots -------------6  "+e.toString());
                }
                finally {
                    if (is != null) { is.close(); }
                }
                Log.d(logTag," DownloadNots -------------7");
                result = DataSync.decompressGzip(baos.toByteArray());
                Log.d(logTag,"String result = decompressGZIP(baos.toByteArray()); -------------<>");
                Log.d(logTag,result);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // only the loader of the last chosen level fills the list; a late reply for a level
            // the user has already left is dropped.
            if (this != studentLoader) return;
            // The "all students" row goes first, then the CtrId and CtrNameAr rows. An empty array
            // returns quietly and leaves the spinner empty. A null result or a JSON error shows a
            // toast and disables Login.loginStatus.
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONArray jArray = new JSONArray(result);
                    if(jArray.length()>0){

                        HashMap<String, String> nVals= new HashMap<>();
                        nVals.put("id","");
                        nVals.put("name", "جميع الطلاب");
                        students.add(nVals);

                        for(int i = 0; i < jArray.length(); i++){
                            JSONObject object = jArray.getJSONObject(i);
                            HashMap<String, String> vals= new HashMap<>();
                            vals.put("id",object.getString("CtrId"));
                            vals.put("name", object.getString("CtrNameAr"));
                            students.add(vals);
                        }
                        populateStudentSpinner();
                    }
                    return;
                } catch (JSONException e) {
                    Log.e("MYLOG", "ERROR: " + e.getMessage(), e);
                }
            }
            Toast.makeText(Sending.this, "خطأ في تحميل الطلاب", Toast.LENGTH_SHORT).show();
            Login.loginStatus.setEnabled(false);
        }
    }





    /**
     * Rebuilds the student spinner from the current students list, including when the list is
     * empty. Setting a new adapter makes the spinner report position 0, which resets
     * selectedStudentIndex to the whole-level row.
     */
    public void populateStudentSpinner(){
        try {
            String[] studentLst = new String[students.size()];
            for(int q=0; q< students.size(); q++)
                studentLst[q]= students.get(q).get("name");

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, studentLst);
            Spinner spnOptions= (Spinner) findViewById(R.id.spinner2);
            spnOptions.setAdapter(adapter);
            spnOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedStudentIndex= i;
                }
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

        }
        catch (Exception e){
            Toast.makeText(Sending.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * The type spinner gets no selection listener. The Next and send handlers read its position
     * directly when they need it.
     */
    public void populateTypeSpinner(){
        try {
            String[] typeNamesLst = new String[notifTypes.size()];
            for(int q=0; q< notifTypes.size(); q++)
                typeNamesLst[q]= notifTypes.get(q).get("name");

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeNamesLst);
            typeSpinner.setAdapter(adapter);

        }
        catch (Exception e){
            Toast.makeText(Sending.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Entry 0 opens the camera. On API 23 and above, a missing camera permission starts a new
     * permission request and returns without opening it, so the user must choose again. Entry 1
     * opens a chooser for content of any MIME type.
     */
    public DialogInterface.OnClickListener imagePickListener= new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i){ // i=0 camera, i=1 file chooser
                case 0:{

                    File file;
                    Uri imageUri;
                    if (Build.VERSION.SDK_INT >= 23) {
                        boolean check = (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED);
                        if(check){
                            retryPermissions(Sending.this);
                        } else {
                            // create the folder that holds the captured image
                            File folder = new File(Environment.getExternalStorageDirectory(), File.separator+"test/");
                            // mkdir returns false when the folder already exists. That result is
                            // only logged, and the capture goes ahead either way.
                            boolean success= folder.mkdir();
                            if (success) {
                                Log.d(logTag, "Directory created Successfully");
                            }
                            // The capture always targets one fixed file in that folder, so each
                            // new photo overwrites the previous one.
                            String TEMP_PATH = Environment.getExternalStorageDirectory().getPath() + "/test/testfile.jpg";
                            file = new File(TEMP_PATH);
                            imageUri= Uri.fromFile(file);
                            launchCamera(imageUri);
                        }
                    }else {

                        // Below API 23 there is no runtime permission check and no folder
                        // creation. The camera is pointed straight at the fixed path.
                        String TEMP_PATH = Environment.getExternalStorageDirectory().getPath() + "/test/testfile.jpg";
                        file = new File(TEMP_PATH);
                        imageUri= Uri.fromFile(file);
                        launchCamera(imageUri);
                    }

                }
                break;

                case 1:{

                    Intent photoPickerIntent = new Intent();
                    photoPickerIntent.setType("*/*");
                    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(photoPickerIntent , "Select file"), GALLERY_REQUEST_CODE);

                }
                break;
            }
        }
    };


    public void launchCamera(Uri imageUri){
        Intent intent=new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        if (Build.VERSION.SDK_INT >= 24) {
            File cameraFile = new File(imageUri.getPath());
            imageUri = FileProvider.getUriForFile(getApplicationContext(),
                    getApplicationContext().getPackageName() + ".provider", cameraFile );
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ComponentName capturingImage = intent.resolveActivity(getApplicationContext().getPackageManager());
        if (capturingImage!= null) {
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            filePath= Environment.getExternalStorageDirectory().getPath() + "/test/testfile.jpg";

            Bitmap photo= BitmapFactory.decodeFile(filePath);
            imageView.setImageBitmap(photo);

            fileName= "testfile.jpg";
            hasFile= true;
        }

        if (requestCode == GALLERY_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                // any failure while resolving the path clears the chosen file and tells the user.
                Uri selectedFile= Uri.parse(data.toUri(0));
                String path= UriPathUtils.getPathFromUri(this, selectedFile);
                filePath= path;
                // The name is the last path segment, so "/storage/docs/report.pdf" gives
                // "report.pdf". A null path throws here and lands in the handler below.
                String nameArr[]= path.split("/");
                fileName= nameArr[nameArr.length-1];
                fileNameView.setText(fileName);

                Log.d(logTag, "============"+path);
                hasFile= true;
            }
            catch (Exception e) {
                e.printStackTrace();
                filePath= "";
                fileName= "";
                hasFile= false;
                fileNameView.setText("");
                Toast.makeText(Sending.this, getString(R.string.someerror), Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Rebuilds both the name array and the adapter from the current recipients, so positions in
     * the list always match indexes in recipients.
     */
    public void refreshRecipients(){

        recipientNames= new String[recipients.size()];
        for(int i=0;i<recipients.size();i++){
            Recipient recipient= recipients.get(i);
            recipientNames[i]= recipient.name;
        }

        ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, R.layout.item_reciever, recipientNames);
        ListView rcivListView= (ListView) findViewById(R.id.lvRec);
        rcivListView.setAdapter(adapter);
        rcivListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                AlertDialog.Builder builder= new AlertDialog.Builder(Sending.this);
                // The clicked position is captured when the row is clicked. The delete button
                // removes by that index and redraws, which keeps recipientNames aligned for the
                // next dialog.
                builder.setMessage(getString(R.string.delreciver)+" "+ recipientNames[position])
                        .setTitle(R.string.w);
                builder.setNeutralButton(R.string.dele, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        recipients.remove(position);
                        refreshRecipients();

                    }
                });
                builder.setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                AlertDialog delRecievDialog = builder.create();
                delRecievDialog.show();
            }
        });
    }



    /**
     * Plain holder for one recipient. Every field defaults to "" so that the JSON values and the
     * TextUtils.equals duplicate checks never meet null.
     */
    public static class Recipient{
        public String levelId= "";
        public String studentId= "";
        public String name= "";
        public String analysisName= "";
        public String dateString= "";

        public Recipient() {}
    }





    /**
     * Row adapter for ready option sets. Each call inflates a fresh row and ignores convertView.
     * The delete icon is hidden because ready sets cannot be edited here.
     */
    public class ReadyOptionAdapter extends ArrayAdapter {
        public ArrayList<String> items;

        /**
         * items holds the same list object handed to the superclass, so getCount and getView read
         * one list.
         */
        public ReadyOptionAdapter(Context context, int textViewResourceId, ArrayList objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mView = inflater.inflate(R.layout.item_selection, null);

            TextView selectionName = (TextView) mView.findViewById(R.id.tv_item_selection);
            ImageView delRec= (ImageView) mView.findViewById(R.id.iv_selection_del);

            final String optName= items.get(position).toString();
            selectionName.setText(optName);
            delRec.setVisibility(View.GONE);
            return mView;

        }
    }





    /**
     * Row adapter for the user's own choices. It uses the same row layout as the ready list, but
     * the delete icon stays visible.
     */
    public class MadeOptionAdapter extends ArrayAdapter {
        public ArrayList<String> items;

        public MadeOptionAdapter(Context context, int textViewResourceId, ArrayList objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mView = inflater.inflate(R.layout.item_selection, null);

            TextView selectionName = (TextView) mView.findViewById(R.id.tv_item_selection);
            ImageView delRec= (ImageView) mView.findViewById(R.id.iv_selection_del);

            final String optName= items.get(position).toString();
            selectionName.setText(optName);
            // Removes the entry at this row's position and rebuilds the whole adapter, so the
            // positions captured by later rows stay valid.
            delRec.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    madeSelections.remove(position);
                    refreshMadeSelections();
                }
            });

            return mView;

        }
    }




    /**
     * Replaces the adapter on every change and sizes the list at 40dp per entry. Three choices
     * give 120dp, and an empty list collapses to zero height.
     */
    public void refreshMadeSelections(){
        try {
            MadeOptionAdapter listAdapter= new MadeOptionAdapter(this, R.layout.item_selection, madeSelections);
            madeList.setAdapter(listAdapter);

            int item_h= UriPathUtils.dpToPx(this, 40);
            int items_count= madeSelections.size();
            LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, items_count*item_h);
            madeList.setLayoutParams(params);

        }
        catch (Exception e){
            Toast.makeText(Sending.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }





}
