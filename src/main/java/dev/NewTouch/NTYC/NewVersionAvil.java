/*
 * Startup gate that compares the version stored in preferences as VersionCheck with this app's
 * versionCode. When the stored version is higher, it shows the stored version name and waits for
 * Continue; otherwise it goes on at once. goOn picks the first student row marked to remember its
 * login. It opens Main with that student's ids, or the login screen when no such row exists, and
 * then closes itself.
 */
package dev.NewTouch.NTYC;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.SchoolDb;

/**
 * Tells of a newer version (prefs VersionCheck above this app's versionCode) and goes on to Main
 * for a remembered student, else to the student login.
 */
public class NewVersionAvil extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_version_avil);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.shPref), MODE_PRIVATE);
        // Defaults to 0, so no notice appears until a version has been stored.
        int versionCheck = prefs.getInt("VersionCheck", 0);
        // Stays 0 if the package lookup fails. Any positive VersionCheck then shows the notice.
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("LogTag", e.toString());
        }
        Log.d("LogTag", "VersionCheck " + versionCheck + " versionCode " + versionCode);

        // For example, VersionCheck 12 against versionCode 10 shows the notice and waits for
        // Continue. 10 against 10 goes straight on.
        if (versionCheck > versionCode) {
            TextView versionName = findViewById(R.id.tv_version_name);
            versionName.setText(prefs.getString("AppVerName", ""));
            Button continueButton = findViewById(R.id.btn_continue);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goOn();
                }
            });
        } else {
            goOn();
        }
    }

    public void goOn() {
        SchoolDb database = new SchoolDb(this);
        database.open();
        // Matches the text "true" in k_s_savelogin10. If several students match, only the first
        // row returned is used.
        Cursor c = database.db.query("student_table", null, "k_s_savelogin10 = ?",
                new String[]{"true"}, null, null, null, null);
        Intent i;
        if (c.moveToFirst()) {
            i = new Intent(this, Main.class);
            i.putExtra("acnum", c.getString(c.getColumnIndexOrThrow("k_t_acadimic9")));
            i.putExtra("stu_id", c.getString(c.getColumnIndexOrThrow("_id")));
            // "resource" is always "start" on this path. The login path below adds no extras, so
            // LoginActivity sees tag 0.
            i.putExtra("resource", "start");
        } else {
            i = new Intent(this, LoginActivity.class);
        }
        // The cursor and helper are closed before the next screen starts, because nothing here
        // uses them afterwards.
        c.close();
        database.closeHelper();
        startActivity(i);
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
