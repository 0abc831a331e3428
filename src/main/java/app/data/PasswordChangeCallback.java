/*
 * Listener run when the static SettingsMy.updateListener notifier changes state after a
 * password-change request. It reads that notifier's enabled flag and either closes the settings
 * screen with a fixed confirmation toast or hides the progress and brings the form back with an
 * error.
 */
package app.data;

import android.widget.Toast;

import dev.NewTouch.NTYC.AlMohetSchool.R;
import dev.NewTouch.NTYC.SettingsMy;

import app.ui.adapter.StateNotifier;

public class PasswordChangeCallback implements StateNotifier.StateListener {

    public final SettingsMy settings;
    public final String newPassword;

    public PasswordChangeCallback(SettingsMy activity, String newPassword) {
        settings = activity;
        this.newPassword = newPassword;
    }

    /**
     * The flag is read from the static notifier, not from this object, so the outcome is whatever
     * state that notifier holds when the change fires.
     */
    @Override
    public void onStateChanged() {
        // Enabled: the server changed the password, so the screen closes. Disabled: the form comes
        // back with an error on the old password.
        if (SettingsMy.updateListener.enabled) {
            Toast.makeText(settings, "تم تغيير كلمة المرور", Toast.LENGTH_SHORT).show();
            settings.finish();
        } else {
            settings.showProgress(false);
            settings.oldPasswordField.setError(settings.getString(R.string.someerror));
            settings.oldPasswordField.requestFocus();
        }
    }
}
