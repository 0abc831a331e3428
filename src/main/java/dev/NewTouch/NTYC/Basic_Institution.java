/*
 * Shows a waiting screen with the logo while a DataSync config task runs, then moves on to
 * NewVersionAvil. The request URL is the saved "BURL" value, or the base API resource when none is
 * saved, followed by a resource string and DataSync.schoolName. The screen leaves when the static
 * connectionState calls its listener, toasting welcome or connection error by its enabled flag, or
 * when the user taps cancel. Both paths open NewVersionAvil and finish, and the SchoolDb opened
 * here stays open until onDestroy.
 */
package dev.NewTouch.NTYC;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.DataSync;
import app.data.SchoolDb;
import app.ui.adapter.StateNotifier;

public class Basic_Institution extends AppCompatActivity {

    /**
     * Static so that code outside this activity can reach it; its listener refers back to this
     * screen until onDestroy clears it.
     */
    public static StateNotifier connectionState;
    public DataSync downloader;
    public SchoolDb loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic__institution);
        loader = new SchoolDb(this);
        loader.open();
        ImageView imageView = findViewById(R.id.imageView2);
        imageView.setImageResource(R.drawable.logo11);
        connectionState = new StateNotifier();
        connectionState.listener = new StateNotifier.StateListener() {
            @Override
            public void onStateChanged() {
                String msg = connectionState.enabled ?
                        getString(R.string.welcome_back) :
                        getString(R.string.connError);
                Toast.makeText(Basic_Institution.this, msg, Toast.LENGTH_SHORT).show();
                Intent newVersionIntent = new Intent(Basic_Institution.this, NewVersionAvil.class);
                startActivity(newVersionIntent);
                finish();
            }
        };
        downloader = new DataSync(this);
        //build the request URL and start the download
        SharedPreferences prefs = downloader.prefs;
        String burl = prefs.getString("BURL", downloader.context.getResources().getString(R.string.baseApiUrl));
        burl += downloader.context.getString(R.string.string_for_f0) + DataSync.schoolName;
        Log.d("LogTag", burl);
        // ConfigTask is an inner class of DataSync, so it is created through the downloader
        // instance and stored there so it can be cancelled later.
        downloader.configTask = downloader.new ConfigTask();
        downloader.configTask.execute(burl);
        TextView btnCancel = findViewById(R.id.tv_esc);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dismiss
                String msg = getString(R.string.welcome_back);
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                // Both tasks are cancelled before leaving, and each is null-checked because either
                // may not exist yet.
                AsyncTask configTask = downloader.configTask;
                if (configTask != null) {
                    configTask.cancel(true);
                }
                AsyncTask dataTask = downloader.companyTask;
                if (dataTask != null) {
                    dataTask.cancel(true);
                }
                Intent newVersionIntent = new Intent(Basic_Institution.this, NewVersionAvil.class);
                startActivity(newVersionIntent);
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving stops the download, and the static notifier lets go of this screen.
        connectionState.listener = null;
        if (downloader.configTask != null) {
            downloader.configTask.cancel(true);
        }
        if (downloader.companyTask != null) {
            downloader.companyTask.cancel(true);
        }
        loader.closeHelper();
    }

}
