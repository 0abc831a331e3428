/*
 * Shows full-screen the downloaded image of the note whose id arrives in the "tid" intent extra.
 * It looks up the note's stored path, flattens it into the same NOTIFY file name that Detales
 * uses, and decodes that local file. It never downloads anything.
 */
package dev.NewTouch.NTYC;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.SchoolDb;

public class ImageViewMy extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view_my);
        Intent i = getIntent();
        ImageView img=this.findViewById(R.id.imageView4);
        SchoolDb.DbOpenHelper dbOpenHelper = new SchoolDb.DbOpenHelper(this);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor crsNots = db.query("nots_table",// tabelName
                null,// cloumns
                "_id = ?", new String[]{String.valueOf(i.getStringExtra("tid"))},
                null, null, null);
        // Without a stored note for the id there is no image, and the screen stays empty.
        if (!crsNots.moveToFirst()) {
            crsNots.close();
            dbOpenHelper.close();
            return;
        }
        String storedImage = crsNots.getString(crsNots.getColumnIndexOrThrow("k_t_image12"));

        // Must derive the name exactly as Detales does; otherwise it points at a file that was
        // never written.
        String fileName = storedImage.replace("/", "").replace("..", "").replace("~", "_").replace("images", "").replace("not_img", "");
        // decodeFile returns null for a missing or undecodable file, which leaves the ImageView
        // empty.
        Bitmap bitmap = BitmapFactory.decodeFile(Detales.getNotifyPath(fileName));
        img.setImageBitmap(bitmap);
        crsNots.close();
        dbOpenHelper.close();
    }
}
