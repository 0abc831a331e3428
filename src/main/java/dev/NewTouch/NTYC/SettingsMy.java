/*
 * Lets a user change the password for the account whose id arrives in the "sid" extra. A tap first
 * checks that the old, new and confirm fields are filled and that the last two match. On success
 * it shows the progress view, puts a PasswordChangeCallback on the static updateListener, builds
 * an encrypted request separated by "[nT]", and hands it to DataSync.ClearCredentialsTask together
 * with the id. The shown name comes from the local database, which is opened in onCreate and
 * closed in onDestroy; there the static notifier also drops its callback so it no longer refers to
 * this screen.
 */
package dev.NewTouch.NTYC;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.PasswordChangeCallback;
import app.data.DataSync;
import app.data.SchoolDb;
import app.ui.adapter.StateNotifier;

public class SettingsMy extends AppCompatActivity {

    public SchoolDb database;
    // UI references.
    public EditText academicNumField;

    public TextView nameView;

    public EditText oldPasswordField;

    public EditText newPasswordField;

    public EditText confirmPasswordField;

    public Button changeButton;

    public String studentId;

    /**
     * Static, so it outlives the activity. A new StateNotifier is created on each valid submit,
     * and its listener is cleared in onDestroy.
     */
    public static StateNotifier updateListener;

    // Progress UI
    public View progressView;

    public View formView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_my);

        academicNumField = findViewById(R.id.edtxt_acadimicNum);
        oldPasswordField = findViewById(R.id.edtxt_old_password);
        newPasswordField = findViewById(R.id.edtxt_new_password1);
        confirmPasswordField = findViewById(R.id.edtxt_new_password2);

        changeButton = findViewById(R.id.btn_change_pass);

        nameView = findViewById(R.id.tv_chPas_Name);
        formView = findViewById(R.id.sv_pass_form);
        progressView = findViewById(R.id.progress_pass);

        Intent intent = getIntent();
        studentId = intent.getStringExtra("sid");

        // Only displayed: the request below is built from studentId, not from whatever is typed in
        // this field.
        academicNumField.setText(studentId);

        database = new SchoolDb(this);
        database.open();

        nameView.setText(database.getStudentName(studentId));

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reset errors.
                academicNumField.setError(null);
                oldPasswordField.setError(null);
                newPasswordField.setError(null);
                confirmPasswordField.setError(null);

                // Store values at the time of the change attempt.
                final String oldPassword = oldPasswordField.getText().toString();
                final String newPassword = newPasswordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Checks run in order and stop at the first failure, so each tap marks at most one
                // field; focusView is set whenever cancel is.
                if (TextUtils.isEmpty(oldPassword)) {
                    oldPasswordField.setError(getString(R.string.error_field_required));
                    focusView = oldPasswordField;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(newPassword)) {
                    newPasswordField.setError(getString(R.string.error_field_required));
                    focusView = newPasswordField;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(confirmPassword)) {
                    confirmPasswordField.setError(getString(R.string.error_field_required));
                    focusView = confirmPasswordField;
                    cancel = true;
                }
                else {
                    // Checked only when all three fields are filled. equals is case-sensitive and
                    // nothing is trimmed, so "abc " and "abc" differ.
                    if (!newPassword.equals(confirmPassword)) {
                        confirmPasswordField.setError(getString(R.string.passwordsDoesnotMache));
                        focusView = confirmPasswordField;
                        cancel = true;
                    }
                }


                if (cancel) {
                    // There was an error; don't send the request and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                }
                else {
                    // Show a progress indicator and kick off a background task to
                    // perform the user action.

                    showProgress(true);

                    // A fresh notifier for each attempt, carrying the new password in its
                    // callback; any earlier one is simply replaced.
                    updateListener = new StateNotifier();
                    updateListener.listener = new PasswordChangeCallback(SettingsMy.this, newPassword);

                    // Request password change for selected user.
                    DataSync dataSync = new DataSync(SettingsMy.this);

                    String id = studentId;
                    // The prefs come from the DataSync instance, which also runs the request.
                    String baseId = dataSync.prefs.getString("CoID", "");
                    String key = dataSync.prefs.getString("CoKey", "");
                    String baseUrl = dataSync.prefs.getString("BASE_URL", "");
                    String iv = dataSync.prefs.getString("ivv", "");

                    StringBuilder builder = new StringBuilder();
                    // Fields are joined with the literal [nT], not the R.string.spl splitter. For
                    // example, id 12, old password a and new password b give
                    // 8[nT]up[nT]4[nT]12[nT]a[nT]b[nT]N.
                    builder.append("8").append("[nT]");
                    builder.append("up").append("[nT]");
                    builder.append("4").append("[nT]");
                    builder.append(id).append("[nT]");
                    builder.append(oldPassword).append("[nT]");
                    builder.append(newPassword).append("[nT]");
                    builder.append("N");

                    String request = builder.toString();

                    String requestUrl = baseUrl + "/" + DataSync.encryptPayload(baseId, request, key, iv);

                    // The new password is set on the DataSync instance before its task starts; the
                    // task gets the URL and the id as its two arguments.
                    dataSync.newPassword = newPassword;
                    dataSync.new ClearCredentialsTask().execute(requestUrl, id);

                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in onCreate, and the static notifier lets go of this screen.
        database.closeHelper();
        if (updateListener != null)
            updateListener.listener = null;
    }

    /**
     * Shows the progress UI and hides the password form.
     */
    public final void showProgress(final boolean show) {
        // Both views fade over the system's short animation time.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when the fade ends, so the final state holds even if
        // the animation is cut short or replaced.
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
