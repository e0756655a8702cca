/*
 * Turns an alarm broadcast into a high-priority notification that opens MainActivity when tapped.
 * onReceive reads the title, message and ID extras, makes sure the notification channel exists,
 * and then posts the notification under that ID. A later alarm with the same ID replaces the
 * notification already shown.
 */
package com.branetor.kbsintranett;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "kbs_calendar_channel";
    private static final String CHANNEL_NAME = "KBS Kalendervarsler";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Hent data sendt fra AlarmScheduler
        String title = intent.getStringExtra("TITLE");
        String message = intent.getStringExtra("MESSAGE");
        // A missing ID extra gives 0, so all such alarms share one notification slot.
        int id = intent.getIntExtra("ID", 0);

        // Lag kanal (må gjøres hver gang for å være sikker på at den finnes,
        // men det er sikkert å kalle flere ganger)
        createNotificationChannel(context);

        // Vis varselet
        showNotification(context, title, message, id);
    }

    /**
     * Returns without posting when notification permission is not granted on Android 13 and later.
     * Earlier versions have no runtime permission for this.
     */
    private void showNotification(Context context, String title, String message, int id) {
        // Sjekk tillatelse (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return; // Ingen tillatelse, kan ikke sende varsel
            }
        }

        // Intent for når brukeren klikker på varselet (åpner appen)
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TASK makes a
        // tap open MainActivity on a fresh task rather than on top of the screens already open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_IMMUTABLE er påkrevd for Android 12+
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE
        );

        // The channel ID must match the one created in createNotificationChannel. setAutoCancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kbs) // Sørg for at denne ikonfilen finnes!
                .setColor(ContextCompat.getColor(context, R.color.kbs_logo_blue))
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(id, builder.build());
    }

    /**
     * The importance is fixed when the channel is first created. Later calls with the same ID
     * leave it and the user's settings for the channel unchanged.
     */
    private void createNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Varsler for kalenderhendelser i KBS Intranett");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
}
