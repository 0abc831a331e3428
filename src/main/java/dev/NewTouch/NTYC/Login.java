/*
 * Teacher login form. The click handler checks both fields, then builds a "[nT]"-separated
 * request, encrypts it with the stored company settings and sends it through DataSync's
 * TeacherLoginTask. The static loginStatus notifier, given a LoginCallback for this screen,
 * carries the finished request's result back, and showProgress switches between form and progress
 * bar from any thread.
 */
package dev.NewTouch.NTYC;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.DataSync;
import app.data.LoginCallback;
import app.ui.adapter.StateNotifier;

/**
 * Teacher login. On success TeacherLoginTask opens SentByMe itself.
 */
public class Login extends AppCompatActivity {

    /**
     * Static and replaced on every attempt, so it holds the callback of the latest request only.
     */
    public static StateNotifier loginStatus;

    public EditText userNameField;
    public EditText passwordField;
    public View formView;
    public View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        userNameField = findViewById(R.id.edtxt_user_name);
        passwordField = findViewById(R.id.edtxt_user_password);
        formView = findViewById(R.id.ll_teacher_form);
        progressView = findViewById(R.id.pb_teacher_login);

        Button loginButton = findViewById(R.id.btn_teacher_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the errors of the last attempt, so only the field failing now is marked.
                userNameField.setError(null);
                passwordField.setError(null);

                String userName = userNameField.getText().toString();
                String password = passwordField.getText().toString();

                // Only the first empty field gets an error and focus, and nothing is sent until
                // both fields have text.
                if (TextUtils.isEmpty(userName)) {
                    userNameField.setError(getString(R.string.error_field_required));
                    userNameField.requestFocus();
                } else if (TextUtils.isEmpty(password)) {
                    passwordField.setError(getString(R.string.error_field_required));
                    passwordField.requestFocus();
                } else {
                    showProgress(true);

                    // Created before execute, so the notifier and its listener exist when the task
                    // reports.
                    loginStatus = new StateNotifier();
                    loginStatus.listener = new LoginCallback(Login.this);

                    DataSync dataSync = new DataSync(Login.this);
                    String coId = dataSync.prefs.getString("CoID", "");
                    String coKey = dataSync.prefs.getString("CoKey", "");
                    String baseUrl = dataSync.prefs.getString("BASE_URL", "");
                    String ivv = dataSync.prefs.getString("ivv", "");

                    // Example: user "t1" with password "p" gives 4[nT]tlogin[nT]2[nT]t1[nT]p.
                    String request = "4" + "[nT]" + "tlogin" + "[nT]" + "2" + "[nT]" + userName + "[nT]" + password;

                    // The whole encrypted request becomes one path segment after BASE_URL and a
                    // slash.
                    String url = baseUrl + "/" + DataSync.encryptPayload(coId, request, coKey, ivv);
                    Log.d("LogTag", url);
                    // TeacherLoginTask is an inner class of DataSync, so it is created through
                    // this DataSync instance.
                    dataSync.new TeacherLoginTask().execute(url);
                }
            }
        });
    }

    /**
     * Shows the progress bar and hides the form, or the other way round, on the UI thread: other
     * screens' background tasks reach it through loginStatus.
     */
    public void showProgress(final boolean show) {
        // runOnUiThread runs the change at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
