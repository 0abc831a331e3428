/*
 * Static helpers for the screens. They convert dp to pixels by screen density, split a server
 * timestamp into the parts the screens display, and turn a picked file's Uri into a filesystem
 * path. When the provider gives no path, the content is copied into the cache directory, and that
 * copy does blocking I/O on the calling thread.
 */
package app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UriPathUtils {

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 2.75 gives 44 px; 3 dp at density 1.5 gives 4.5, which
        // Math.round makes 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Splits a server date "yyyy-MM-ddTHH:mm:ss" into {"h:mm", t_sabah or t_masaa, "yyyy-MM-dd",
     * the weekday's Arabic name}. A date that cannot be read throws.
     */
    public static String[] formatDateInfo(Context context, String date) {
        Date d;
        try {
            d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date);
        } catch (ParseException e) {
            // The ParseException is wrapped as unchecked, so callers need no try block, but a bad
            // date still ends the call.
            throw new IllegalArgumentException(e);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        String[] parts = new String[4];
        // Hours run from 1 to 12: 14:07 gives "2:07" with t_masaa, and 00:30 gives "12:30" with
        // t_sabah.
        parts[0] = new SimpleDateFormat("h:mm", Locale.US).format(d);
        parts[1] = context.getString(cal.get(Calendar.AM_PM) == Calendar.AM ? R.string.t_sabah : R.string.t_masaa);
        parts[2] = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
        // Only the weekday uses the Arabic locale; the other parts use Locale.US, so their digits
        // are ASCII whatever the device locale.
        parts[3] = new SimpleDateFormat("EEEE", new Locale("ar")).format(d);
        return parts;
    }

    /**
     * file: gives the Uri's path. content: gives the provider's _data column, or else a copy of the
     * content in the cache directory under its display name. Any other scheme gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!"content".equals(uri.getScheme())) return null;

        // This is the fallback file name for the copy when the provider gives no display name.
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int dataIndex = cursor.getColumnIndex("_data");
                    // A non-null _data value is returned as it is, and nothing is copied.
                    if (dataIndex >= 0 && cursor.getString(dataIndex) != null)
                        return cursor.getString(dataIndex);
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0 && cursor.getString(nameIndex) != null)
                        name = cursor.getString(nameIndex);
                }
            } finally {
                cursor.close();
            }
        }

        // A cache file with the same name is overwritten, because FileOutputStream truncates it.
        File copy = new File(context.getCacheDir(), name);
        InputStream in = context.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(copy);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return copy.getPath();
    }
}
