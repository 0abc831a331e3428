/*
 * Short-lived service: each start command reads an int "code". Only code 2 posts a notification on
 * the "new_notes" channel, which opens Launch when tapped and clears itself. Every command ends
 * with stopSelf, so the service never stays running between starts.
 */
package dev.NewTouch.NTYC.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import dev.NewTouch.NTYC.AlMohetSchool.R;
import dev.NewTouch.NTYC.Launch;

/**
 * Started by DataSync with extra "code" 2 when new notes were stored: tells the user with a system
 * notification that opens the app, then stops.
 */
public class DownloadService extends Service {

    public static final String CHANNEL_ID = "new_notes";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defaults to 0 when the extra is missing, which skips the notification.
        int code = intent.getIntExtra("code", 0);
        Log.d("LogTag", "DownloadService code " + code);
        if (code == 2) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26. Creating a channel with an existing id again leaves
            // it as it is.
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "اشعارات جديدة", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent openApp = new Intent(this, Launch.class);
            // Request code 0 and an intent without extras, so every notification shares the same
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openApp, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.logo11)
                    .setContentTitle(getString(R.string.SN))
                    .setContentText("وصلت اشعارات جديدة")
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            // The notification id equals the code, always 2 here. A new notice therefore replaces
            // one that is still showing instead of stacking.
            manager.notify(code, builder.build());
        }
        stopSelf();
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
