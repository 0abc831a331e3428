/*
 * Binds notification cursor rows to list items. newView inflates the item layout, and bindView
 * fills in the title, sender and a trimmed timestamp, styles the item by its seen flag, and shows
 * a decoded image, a file icon or an attachment icon. The constructor opens a SchoolDb that stays
 * open for the adapter's life and is closed when changeCursor receives null.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dev.NewTouch.NTYC.AlMohetSchool.R;
import dev.NewTouch.NTYC.Detales;

public class NotificationAdapter extends CursorAdapter {

    public SchoolDb store;
    public LayoutInflater inflater;

    public NotificationAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This database stays open until changeCursor is given a null cursor.
        store=new SchoolDb(context);
        store.open();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

       String notification = cursor.getString(cursor.getColumnIndex("k_t_at_Notification1"));
       String noticeTime = cursor.getString(cursor.getColumnIndex("k_t_cdate14"));
       String writer=cursor.getString(cursor.getColumnIndex("k_t_writer15"));
       String seen=cursor.getString(cursor.getColumnIndex("k_t_seen13"));
       String img= cursor.getString(cursor.getColumnIndex("k_t_image12"));



        TextView txtTitle = (TextView) view.findViewById(R.id.tvItemTitle_name);
        TextView dateView = view.findViewById(R.id.tvItemDateTime);
        TextView senderView = view.findViewById(R.id.tvItemSender);
        ImageView img_ = (ImageView) view.findViewById(R.id.img_title);
        LinearLayout item_title=(LinearLayout)view.findViewById(R.id.cv_title_item);


        // Keeps the first 16 characters and spaces out the T, so a value shaped like
        // yyyy-MM-ddTHH:mm:ss shows as "yyyy-MM-dd   HH:mm".
        String date=noticeTime.substring(0,16).replace("T","   ");
        txtTitle.setText(notification);
        senderView.setText(writer);
        dateView.setText(date);

        //notification status is read or un read
        if (seen.equals("1")) {
            item_title.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_all_corners3));
            txtTitle.setTypeface(Typeface.DEFAULT);
            txtTitle.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary));

        }
        else{
            // A seen value other than "1" or "0" sets no style, so a recycled view keeps the look
            // its previous row gave it.
            if(seen.equals("0")){
            item_title.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_all_corners_soled_strok));
            txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
            txtTitle.setTextColor(ContextCompat.getColor(context,android.R.color.black));

            }
        }


        //display notification image
        if (TextUtils.isEmpty(img) || TextUtils.equals(img, "null"))
            img_.setVisibility(View.GONE);
        else {
            // Reduces the stored path to a bare name before the file lookup; for example
            // "../images/a.png" becomes "..imagesa.png", then "imagesa.png", then "a.png".
            img = img.replace("/", "")
                    .replace("..", "")
                    .replace("~", "_")
                    .replace("images", "")
                    .replace("not_img", "");
            if (Detales.getNotifyFile(img).exists()) {
                ImageView.ScaleType scaleType;
                // Only .png and .jpg files are decoded as bitmaps and fitted to the view; any
                // other existing file shows an unscaled file icon instead.
                if (img.endsWith(".png") || img.endsWith(".jpg")) {
                    String file = Detales.getNotifyPath(img);
                    img_.setImageBitmap(BitmapFactory.decodeFile(file));
                    scaleType = ImageView.ScaleType.FIT_CENTER;
                } else {
                    img_.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_dark));
                    scaleType = ImageView.ScaleType.CENTER;
                }
                img_.setScaleType(scaleType);
            } else {
                // A name with no matching local file still shows an attachment icon rather than
                // hiding the image.
                img_.setImageResource(R.drawable.ic_baseline_attachment_24);
                img_.setScaleType(ImageView.ScaleType.CENTER);
            }
            // Visibility is set again because a recycled view may have been hidden by an earlier
            // row without an image.
            img_.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the returned view itself.
        return inflater.inflate(R.layout.item_title, parent, false);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // A null cursor retires the adapter, so the database it opened closes with it.
        if (cursor == null) store.closeHelper();
    }

}
