/*
 * Builds the welcome screen from the stored school record. Up to three slide images are read from
 * company_table into the flipper, which then turns to the next slide every three seconds. Taps on
 * the flipper and on the logo go to separate listener objects that read and update this activity's
 * public fields, and the enter button replaces this screen with Basic_Institution. The store stays
 * open for the activity's whole life and is closed in onDestroy.
 */
package dev.NewTouch.NTYC;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.FlipperToggleListener;
import app.data.LoginClickListener;
import app.data.SchoolDb;

/**
 * Welcome screen: the school's slides flip; a tap on the flipper pauses/resumes them, taps on the
 * logo count towards the teacher login; the enter button goes on to the school sync.
 */
public class Launch extends AppCompatActivity {

    public ViewFlipper slideFlipper;
    // true while the flipper is flipping
    public boolean flipping;
    // taps on the logo
    public int logoTaps;
    public SchoolDb database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch);

        slideFlipper = findViewById(R.id.vf_slides);

        database = new SchoolDb(this);
        database.open();

        // The three slides of the stored school; a missing one is skipped.
        Cursor c = database.db.query("company_table",
                new String[]{"k_c_slider114", "k_c_slider215", "k_c_slider316"},
                null, null, null, null, null, null);
        // An empty table adds no slides and leaves the flipper empty.
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                byte[] slide = c.getBlob(i);
                // Null blobs and bytes BitmapFactory cannot decode are skipped, so a bad slide
                // never becomes a blank page.
                if (slide == null)
                    continue;
                Bitmap bitmap = BitmapFactory.decodeByteArray(slide, 0, slide.length);
                if (bitmap == null)
                    continue;
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(bitmap);
                slideFlipper.addView(imageView);
            }
        }
        c.close();

        slideFlipper.setFlipInterval(3000);
        slideFlipper.startFlipping();
        // Set to match startFlipping, so the first tap on the flipper finds the state as running.
        flipping = true;
        slideFlipper.setOnClickListener(new FlipperToggleListener(this));

        ImageView logo = findViewById(R.id.iv_logo);
        logo.setOnClickListener(new LoginClickListener(this));

        Button enterButton = findViewById(R.id.btn_enter);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Launch.this, Basic_Institution.class);
                startActivity(i);
                // finish takes the welcome screen off the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        database.closeHelper();
    }
}
