/*
 * Application subclass that runs once when the process starts. It keeps the application context in
 * a static field, so code without a Context can reach one through getContext. It also registers
 * the notification channel used for calendar alerts.
 */
package com.branetor.kbsintranett;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class KbsApplication extends Application implements Configuration.Provider {

    /**
     * Notifications posted with this channel ID use the channel's settings, such as its
     * importance.
     */
    public static final String CHANNEL_ID = "kbs_calendar_channel";
    private static Context instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before anything else so that getContext works from then on. getContext
        // returns null until this line has run.
        instance = getApplicationContext();

        createNotificationChannel();

        WorkManager.getInstance(this).enqueueUniquePeriodicWork("task_reminders", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(TaskReminderWorker.class, 1, TimeUnit.HOURS).build());
    }

    /**
     * WorkManager starts on first use with this configuration.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static Context getContext() {
        return instance;
    }

    private void createNotificationChannel() {
        // Denne metoden registrerer en kanal hos Android-systemet.
        // Den må kalles så snart som mulig så varsler virker.
        CharSequence name = "Eksempel Kalendervarsler";
        String description = "Varsler for kalenderhendelser";
        int importance = NotificationManager.IMPORTANCE_HIGH; // Viktig: Høy viktighet for at det skal poppe opp
        // Registering the channel again on each start is harmless. For a channel ID that already
        // exists, Android updates only its name and description and keeps the user's importance
        // setting.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

}
