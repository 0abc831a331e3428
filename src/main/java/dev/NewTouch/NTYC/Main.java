/*
 * Home screen for one student. It sets up a static notifier that hides the progress bar, starts
 * DataSync's download of note types, images and notes, and puts a JanersFragment for the student
 * into fl_janers. It also wires the slide-in menu, whose entries open the login in add-account
 * mode, the accounts manager, or Container with a page tag. The notifier's listener is attached
 * before the download starts, so the download can reach it when it ends.
 */
package dev.NewTouch.NTYC;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.BackSlideListener;
import app.data.DataSync;
import app.data.ForwardSlideListener;
import app.data.OpenLoginListener;
import app.ui.JanersFragment;
import app.ui.adapter.StateNotifier;

/**
 * Student home for the student in extra stu_id: downloads note types, field images and
 * notes, shows the fields list, and a menu that slides in over the home view.
 */
public class Main extends AppCompatActivity {

    /**
     * Set by every notes download when it ends; hides the progress bar.
     */
    public static StateNotifier downloadState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // May be null if the activity was started without "stu_id". It is passed on unchecked to
        // the fragment as "sid".
        String studentId = getIntent().getStringExtra("stu_id");

        final ProgressBar progressBar = findViewById(R.id.pb_main);
        // Replaced on every onCreate, so only the most recently created Main's progress bar reacts
        // to a finished download.
        downloadState = new StateNotifier();
        downloadState.listener = new StateNotifier.StateListener() {
            @Override
            public void onStateChanged() {
                progressBar.setVisibility(View.GONE);
            }
        };

        // Started only after downloadState has its listener, so a download that ends right away
        // can still hide the bar.
        new DataSync(this).downloadTypesNotesImages();

        JanersFragment janers = new JanersFragment();
        Bundle args = new Bundle();
        args.putString("sid", studentId);
        janers.setArguments(args);
        // replace, rather than add, leaves a single fragment in fl_janers.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_janers, janers).commit();

        RelativeLayout home = findViewById(R.id.rl_home);
        LinearLayout menu = findViewById(R.id.ll_menu);
        Button menuButton = findViewById(R.id.btn_menu);
        // The forward listener slides from home to menu; the back listener below is given the same
        // two views in the opposite order.
        menuButton.setOnClickListener(new ForwardSlideListener(this, home, menu));
        Button backButton = findViewById(R.id.btn_menu_back);
        backButton.setOnClickListener(new BackSlideListener(this, menu, home));

        // OpenLoginListener handles adding an account; the accounts entry starts AcountsManagment
        // directly.
        findViewById(R.id.tv_add_account).setOnClickListener(new OpenLoginListener(this));
        findViewById(R.id.tv_accounts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Main.this, AcountsManagment.class));
            }
        });

        // Container tags: 1 about, 2 manual, 3 works, 4 contact
        int[] entries = {R.id.tv_about, R.id.tv_manual, R.id.tv_works, R.id.tv_contact};
        // Entry i gets tag i + 1, so tv_about maps to 1 and tv_contact maps to 4.
        for (int i = 0; i < entries.length; i++) {
            // A final copy is needed because the anonymous listener cannot capture the changing
            // loop variable.
            final int tag = i + 1;
            findViewById(entries[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent container = new Intent(Main.this, Container.class);
                    container.putExtra("tag", tag);
                    startActivity(container);
                }
            });
        }
    }
}
