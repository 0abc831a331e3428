/*
 * Collects an account number and password and checks that both are filled in. It then builds a
 * login request from the server settings that DataSync keeps in its preferences, encrypts it into
 * a URL and runs it on DataSync's ControllerLoginTask. Before the task starts, the static
 * loginResult notifier gets a LoginSuccessCallback bound to this instance, so whatever reports the
 * result acts on this activity. The form is swapped for a progress bar while the request runs. The
 * database opened in onCreate stays open until onDestroy.
 */
package dev.NewTouch.NTYC;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.DataSync;
import app.data.LoginSuccessCallback;
import app.data.SchoolDb;
import app.ui.adapter.StateNotifier;

/**
 * Student login. Open mode ("tag" extra) 55 adds an account and closes on success; any other
 * mode opens Main (LoginSuccessCallback).
 */
public class LoginActivity extends AppCompatActivity {

    public String accountNumber;
    public String password;
    /**
     * Copy of the account number from the latest attempt that passed validation; it is set just
     * before the request starts.
     */
    public String loginData;
    public CheckBox rememberCheckBox;
    /**
     * Value of the "tag" extra. It is 0 when the extra is absent, for example when
     * NewVersionAvil.goOn opens this screen without one.
     */
    public int openMode;
    /**
     * Opened in onCreate and closed in onDestroy.
     */
    public SchoolDb database;

    /**
     * Static and replaced on every attempt, so it holds the callback of the latest request only.
     */
    public static StateNotifier loginResult;

    public EditText accountField;
    public EditText passwordField;
    public View formView;
    public View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        openMode = getIntent().getIntExtra("tag", 0);

        database = new SchoolDb(this);
        database.open();

        accountField = findViewById(R.id.edtxt_account);
        passwordField = findViewById(R.id.edtxt_password);
        rememberCheckBox = findViewById(R.id.chb_remember);
        formView = findViewById(R.id.ll_login_form);
        progressView = findViewById(R.id.pb_login);

        Button loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the errors from the previous tap so that a field the user has corrected
                // no longer shows its old message.
                accountField.setError(null);
                passwordField.setError(null);

                accountNumber = accountField.getText().toString();
                password = passwordField.getText().toString();

                // The account is checked first, so only one error shows per tap. If both fields
                // are empty, only the account field is flagged and focused.
                if (TextUtils.isEmpty(accountNumber)) {
                    accountField.setError(getString(R.string.error_field_required));
                    accountField.requestFocus();
                } else if (TextUtils.isEmpty(password)) {
                    passwordField.setError(getString(R.string.error_field_required));
                    passwordField.requestFocus();
                } else {
                    // Hides the form, and the login button inside it, for as long as the request
                    // runs.
                    setLoading(true);
                    loginData = accountNumber;

                    // The listener is attached before the task starts, so it is already in place
                    // when the task finishes.
                    loginResult = new StateNotifier();
                    loginResult.listener = new LoginSuccessCallback(LoginActivity.this);

                    DataSync dataSync = new DataSync(LoginActivity.this);
                    // Every setting falls back to an empty string when it was never stored. With
                    // no BASE_URL, for example, the URL becomes just "/" followed by the payload.
                    String coId = dataSync.prefs.getString("CoID", "");
                    String coKey = dataSync.prefs.getString("CoKey", "");
                    String baseUrl = dataSync.prefs.getString("BASE_URL", "");
                    String ivv = dataSync.prefs.getString("ivv", "");

                    // Fields are joined with the "[nT]" separator in a fixed order: three constant
                    // fields, then the account number, then the password.
                    String request = "4" + "[nT]" + "slogin" + "[nT]" + "2" + "[nT]" + accountNumber + "[nT]" + password;

                    // The encrypted request becomes the URL path, after a single slash.
                    String url = baseUrl + "/" + DataSync.encryptPayload(coId, request, coKey, ivv);
                    Log.d("LogTag", url);
                    // ControllerLoginTask is an inner class, so it is created through this
                    // DataSync instance. It receives the URL as its only argument.
                    dataSync.new ControllerLoginTask().execute(url);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper that onCreate opened.
        database.closeHelper();
    }

    /**
     * Shows the progress bar and hides the form, or the other way round.
     */
    public void setLoading(boolean show) {
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
