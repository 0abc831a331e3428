/*
 * Reacts to a state-change call by reading the static Login.loginStatus flag: enabled shows a
 * welcome-back toast, disabled hides the progress indicator through showProgress(false).
 */
package app.data;

import android.widget.Toast;

import dev.NewTouch.NTYC.AlMohetSchool.R;
import dev.NewTouch.NTYC.Login;

import app.ui.adapter.StateNotifier;

public class LoginCallback implements StateNotifier.StateListener {
    public final Login login;

    public LoginCallback(Login activity) {
        login = activity;
    }

    @Override
    public void onStateChanged() {
        if (Login.loginStatus.enabled)
            Toast.makeText(login, login.getString(R.string.welcome_back), Toast.LENGTH_SHORT).show();
        else login.showProgress(false);
    }
}
