/*
 * Sets exact wake-up alarms that fire AlarmReceiver ahead of calendar events, one alarm per
 * reminder offset. For each event with a timed ISO date, each non-negative offset in minutes gives
 * a trigger time. Only trigger times after now and within the next 30 days are scheduled. A key
 * built from the event ID and the trigger time is remembered in a SharedPreferences file, and its
 * hash serves as both the PendingIntent request code and the notification ID.
 */
package com.branetor.kbsintranett;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlarmScheduler {
    private static final String TAG = "AlarmScheduler";
    private static final String PREFS_NAME = "kbs_alarm_history";

    public static void scheduleAlarmsForEvents(Context context, List<CalendarEvent> events) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android 12, exact alarms need a permission the user grants. Without it, nothing is
        // scheduled for any event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            Log.w(TAG, "Mangler rettighet til å sette nøyaktige alarmer."); return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        // 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. This is above the int
        // range, hence the long literal.
        long limit = now + (30L * 24 * 60 * 60 * 1000);

        for (CalendarEvent event : events) {
            try {
                // Hopp over hvis datoen mangler eller bare er en dato uten klokkeslett
                if (event.getRawDate() == null || event.getRawDate().length() == 10) continue;

                Date eventDate = null;
                // Only a date containing 'T' is parsed. Everything after the first 19 characters,
                // such as a zone offset, is cut off, and the time is read in the device's default
                // time zone.
                if (event.getRawDate().contains("T")) {
                    String cleanRaw = event.getRawDate();
                    if (cleanRaw.length() > 19) cleanRaw = cleanRaw.substring(0, 19);
                    eventDate = isoFormat.parse(cleanRaw);
                }

                if (eventDate == null) continue;

                for (int minutesBefore : event.getReminders()) {
                    if (minutesBefore < 0) continue;

                    // For example, an event at 10:00 with a 15-minute reminder triggers at 09:45,
                    // since 15 × 60 × 1000 = 900,000 ms earlier.
                    long triggerTime = eventDate.getTime() - (minutesBefore * 60 * 1000L);
                    String alarmKey = "alarm_" + event.getId() + "_" + triggerTime;

                    if (triggerTime > now && triggerTime < limit) {
                        // The same event and reminder always give the same code, so scheduling
                        // again replaces the pending alarm instead of adding a second one.
                        int requestCode = alarmKey.hashCode();
                        Intent intent = new Intent(context, AlarmReceiver.class);
                        intent.putExtra("TITLE", event.getTitle());
                        intent.putExtra("MESSAGE", "Starter kl " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(eventDate));
                        intent.putExtra("ID", requestCode);

                        // A key remembered in prefs is skipped while its alarm is still pending.
                        // Alarms lost, for example in a reboot, are set again. Keys are never
                        // removed.
                        if (prefs.getBoolean(alarmKey, false) && PendingIntent.getBroadcast(context, requestCode, intent,
                                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) continue;

                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                        prefs.edit().putBoolean(alarmKey, true).apply();
                        Log.d(TAG, "Alarm satt for " + event.getTitle() + " om " + minutesBefore + " min.");
                    }
                }
            } catch (Exception e) {
                // A bad date or any other error skips only the current event, and the loop goes on
                // with the rest.
                Log.e(TAG, "Feil ved setting av alarm", e);
            }
        }
    }
}
