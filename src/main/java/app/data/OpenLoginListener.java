/*
 * Click handler that opens LoginActivity from Main with a plain explicit intent carrying no
 * extras; Main itself is not finished here.
 */
package app.data;

import android.content.Intent;
import android.view.View;

import dev.NewTouch.NTYC.LoginActivity;
import dev.NewTouch.NTYC.Main;

public class OpenLoginListener implements View.OnClickListener {

    public final Main main;

    public OpenLoginListener(Main activity) {
        main = activity;
    }

    @Override
    public void onClick(View view) {
        Intent openLogin = new Intent(main, LoginActivity.class);
        main.startActivity(openLogin);
    }
}
