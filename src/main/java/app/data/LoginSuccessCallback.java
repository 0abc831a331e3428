/*
 * Reacts to a state-change call by reading the static LoginActivity.loginResult flag. On success
 * it opens Main with the account number, the student id looked up by login, and a "login" source
 * marker, saving the remember-login choice first; on failure it clears the loading state.
 */
package app.data;

import android.content.Intent;

import dev.NewTouch.NTYC.LoginActivity;
import dev.NewTouch.NTYC.Main;

import app.ui.adapter.StateNotifier;

public class LoginSuccessCallback implements StateNotifier.StateListener {
    public final LoginActivity activity;

    public LoginSuccessCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged() {
        if (LoginActivity.loginResult.enabled) {
            // An openMode of 55 closes this activity without starting Main or saving the login
            // choice.
            if (activity.openMode == 55) {
                activity.finish();
            } else {
                Intent i = new Intent(activity, Main.class);
                i.putExtra("acnum", activity.accountNumber);
                i.putExtra("stu_id", activity.database.getStudentIdByLogin(activity.accountNumber, activity.password));
                i.putExtra("resource", "login");
                activity.database.setSaveLogin(activity.loginData, activity.rememberCheckBox.isChecked());
                activity.startActivity(i);
            }
        } else activity.setLoading(false);
    }
}
