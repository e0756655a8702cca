/*
 * Posts a high-priority notification that, when tapped, opens MainActivity in a fresh task and
 * then dismisses itself. On Android 13 and later, the call quietly does nothing unless the
 * notification permission has been granted. Each call posts a separate notification on the channel
 * named by CHANNEL_ID. This class does not create that channel, so on Android 8.0 and later it
 * must already exist for anything to appear.
 */
package com.branetor.kbsintranett;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class NotificationHelper {
    private static final String CHANNEL_ID = "kbs_calendar_channel";

    public static void showNotification(Context context, String title, String text) {
        // A runtime permission for notifications exists only from API 33 (TIRAMISU); older
        // versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) 
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets the activity start from a non-activity context. CLEAR_TASK drops the app's
        // existing task, so the tap lands on a fresh MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The current time, cut down to an int, serves as the request code, so every notification
        // gets its own PendingIntent. FLAG_IMMUTABLE stops other apps from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), 
                intent, PendingIntent.FLAG_IMMUTABLE);

        // KBS-blå farge for status-ikonet
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kbs)
                .setColor(ContextCompat.getColor(context, R.color.kbs_logo_blue))
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The notification id also comes from the clock, so calls do not replace each other. Two
        // calls in the same millisecond would share an id, and the second would overwrite the
        // first.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
