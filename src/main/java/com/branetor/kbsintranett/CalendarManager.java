/*
 * Reads events from device calendars whose account names end in a fixed domain suffix and turns
 * them into CalendarEvent objects with string dates. It also fills each event's day, month and
 * time display text. getDeviceEvents gets the matching calendar ids from getKbsCalendarIds,
 * queries events in a window around now, and passes each one to formatEventForUI. mergeAndSort
 * joins server events with these device events, uses generateKey to drop repeats, and orders the
 * result by raw date. Without READ_CALENDAR, or when a query throws, the readers return empty or
 * partial lists instead of failing.
 */
package com.branetor.kbsintranett;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class CalendarManager {
    /**
     * Returns the _ID of each calendar whose account name ends with the suffix in selectionArgs;
     * the leading % lets LIKE match any prefix. If the query throws, the exception is printed and
     * the ids read so far are returned.
     */
    private static List<String> getKbsCalendarIds(Context context) {
        List<String> ids = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return ids;
        }
        String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME};
        String selection = CalendarContract.Calendars.ACCOUNT_NAME + " LIKE ?";
        String[] selectionArgs = new String[]{"%@company.example"};
        try (Cursor cursor = context.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI, projection, selection, selectionArgs, null
        )) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getString(0));
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return ids;
    }

    /**
     * Returns events from the matching calendars whose start falls in the window, ordered by start
     * ascending. Only DTSTART is filtered, so an event that began before the window is left out
     * even while it is still running.
     */
    public static List<CalendarEvent> getDeviceEvents(Context context, boolean onlyUpcoming) {
        List<CalendarEvent> events = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return events;
        }

        List<String> kbsIds = getKbsCalendarIds(context);
        // An empty id list would build the selection "() AND ...", which is not valid SQL, so the
        // method returns here.
        if (kbsIds.isEmpty()) return events;

        long rangeStart = System.currentTimeMillis();
        long rangeEnd;
        // 86400000 is milliseconds per day. The upcoming window runs from now to now + 30 days.
        // Otherwise the end is fixed at now + 180 days before the start moves back 30 days;
        // swapping these two steps would end the window at now + 150 days.
        if (onlyUpcoming) {
            rangeEnd = rangeStart + (30L * 86400000);
        } else {
            rangeEnd = rangeStart + (180L * 86400000);
            rangeStart -= (30L * 86400000);
        }

        String[] projection = new String[]{
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.ALL_DAY
        };

        StringBuilder selection = new StringBuilder();
        List<String> argsList = new ArrayList<>();
        // The OR chain is wrapped in parentheses so it binds before the date ANDs. For ids 3 and 7
        // this gives (calendar_id = ? OR calendar_id = ?) AND dtstart >= ? AND dtstart <= ?, with
        // args [3, 7, start, end].
        selection.append("(");
        for(int i = 0; i < kbsIds.size(); i++) {
            selection.append(CalendarContract.Events.CALENDAR_ID).append(" = ?");
            argsList.add(kbsIds.get(i));
            if (i < kbsIds.size() - 1) selection.append(" OR ");
        }
        selection.append(") AND ");
        selection.append(CalendarContract.Events.DTSTART).append(" >= ? AND ");
        selection.append(CalendarContract.Events.DTSTART).append(" <= ?");
        argsList.add(String.valueOf(rangeStart));
        argsList.add(String.valueOf(rangeEnd));
        String[] selectionArgs = argsList.toArray(new String[0]);

        try (Cursor cursor = context.getContentResolver().query(
                CalendarContract.Events.CONTENT_URI, projection, selection.toString(), selectionArgs, CalendarContract.Events.DTSTART + " ASC"
        )) {
            if (cursor != null) {
                SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                while (cursor.moveToNext()) {
                    String title = cursor.getString(0);
                    long startMillis = cursor.getLong(1);
                    long endMillis = cursor.getLong(2);
                    String desc = cursor.getString(3);
                    String loc = cursor.getString(4);
                    boolean allDay = cursor.getInt(5) == 1;

                    String startStr, endStr;
                    // All-day rows get 10-character yyyy-MM-dd strings with no T, the shape
                    // formatEventForUI treats as a full day. Timed rows get the T form, which it
                    // reads in its ISO branch.
                    if (allDay) {
                        // Viser Start (Dato 1) og Slutt (Dato 2)
                        SimpleDateFormat allDayFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        startStr = allDayFmt.format(new Date(startMillis));
                        endStr = allDayFmt.format(new Date(endMillis));
                    } else {
                        startStr = isoFmt.format(new Date(startMillis));
                        endStr = isoFmt.format(new Date(endMillis));
                    }

                    CalendarEvent event = new CalendarEvent(title, startStr, endStr, desc, loc);
                    event.setReminderMinutes(0);
                    event.setCalendarColor("#888888");
                    event.setCalendarName("Min Kalender (Lokal)");

                    formatEventForUI(event);
                    events.add(event);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return events;
    }

    /**
     * Chooses a parser by the shape of the raw start. Exactly 10 characters with no T or space is
     * a full day, any T means ISO, and anything else is read as yyyy-MM-dd HH:mm:ss. Nothing is
     * set when the raw start is null. A parse failure, including an end string whose shape differs
     * from the start's, sets ??, ??? and Feil dato instead.
     */
    public static void formatEventForUI(CalendarEvent event) {
        if (event.getRawDate() == null) return;

        SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", new Locale("no", "NO"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        monthFormat.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));

        try {
            String dtStart = event.getRawDate();
            Date startDate = null;
            Date endDate = null;
            boolean isFullDay = false;

            // FULLDAY: 1 dag (Har ikke T, har bare 10 tegn)
            if (dtStart.length() == 10 && !dtStart.contains("T") && !dtStart.contains(" ")) {
                SimpleDateFormat dateOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                startDate = dateOnly.parse(dtStart);
                if (event.getRawEndDate() != null && event.getRawEndDate().length() == 10) {
                    endDate = dateOnly.parse(event.getRawEndDate());
                }
                isFullDay = true;
            }
            // SPESIFIKK TID: ISO format (Har T)
            else if (dtStart.contains("T")) {
                // DateFormat.parse stops once the pattern is satisfied, so a trailing fraction or
                // an offset such as +01:00 is ignored and the digits are read as Oslo wall-clock
                // time.
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                iso.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
                startDate = iso.parse(dtStart);
                if (event.getRawEndDate() != null && event.getRawEndDate().contains("T")) {
                    endDate = iso.parse(event.getRawEndDate());
                }
            }
            // SPESIFIKK TID: Space format (Lokal enhet)
            else {
                SimpleDateFormat space = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                space.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
                startDate = space.parse(dtStart);
                if (event.getRawEndDate() != null) {
                    endDate = space.parse(event.getRawEndDate());
                }
            }

            if (startDate != null) {
                event.setDay(dayFormat.format(startDate));
                event.setMonth(monthFormat.format(startDate).toUpperCase());

                // Example: a timed event from 09:00 to 10:30 shows Kl. 09:00 - 10:30; without a
                // parsed end it shows Kl. 09:00.
                if (isFullDay) {
                    event.setTime("Hele dagen");
                } else {
                    // Spesifikk tid: start, eventuelt med slutt
                    String startTime = timeFormat.format(startDate);
                    if (endDate != null) {
                        String endTime = timeFormat.format(endDate);
                        event.setTime("Kl. " + startTime + " - " + endTime);
                    } else {
                        event.setTime("Kl. " + startTime);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            event.setDay("??");
            event.setMonth("???");
            event.setTime("Feil dato");
        }
    }

    /**
     * Server events always win: a device event is dropped when its title and date key match any
     * server event. The sort compares raw date strings lexically, with a null date treated as "".
     */
    public static List<CalendarEvent> mergeAndSort(List<CalendarEvent> serverEvents, List<CalendarEvent> deviceEvents) {
        List<CalendarEvent> merged = new ArrayList<>();
        Set<String> uniqueKeys = new HashSet<>();

        // Every server event is kept, even when two share a key. Only server keys go into
        // uniqueKeys, so device events are checked against server events but never against each
        // other.
        for (CalendarEvent e : serverEvents) {
            merged.add(e);
            uniqueKeys.add(generateKey(e));
        }

        for (CalendarEvent e : deviceEvents) {
            if (!uniqueKeys.contains(generateKey(e))) {
                merged.add(e);
            }
        }

        // Collections.sort is stable, so equal raw dates keep server events before device events.
        // A date-only string sorts before a timed string of the same day because it is a shorter
        // prefix.
        Collections.sort(merged, (a, b) -> (a.getRawDate() != null ? a.getRawDate() : "").compareTo(b.getRawDate() != null ? b.getRawDate() : ""));

        return merged;
    }

    /**
     * Example: title " Meeting " with yyyy-MM-ddTHH:mm:ss+01:00 yields 18 digits, cut to 12,
     * giving meeting_yyyyMMddHHmm; seconds and offset drop out. A date-only start gives 8 digits,
     * so a timed event and an all-day event with the same title and day get different keys and
     * both survive.
     */
    private static String generateKey(CalendarEvent e) {
        // Nøkkel = Tittel + Dato
        String title = e.getTitle() != null ? e.getTitle().toLowerCase().trim() : "";

        // Hvis det er en spesifikk tid (Lokal), vil tiden være med.
        // Hvis det er heldag (Web/Cal), ekskluderer vi tiden.
        String datePart = "";
        if (e.getRawDate() != null) {
            // Bare sifrene: de første 12 (dato og klokkeslett), ellers de første 8 (datoen)
            datePart = e.getRawDate().replaceAll("[^0-9]", "");
            if (datePart.length() >= 12) datePart = datePart.substring(0, 12); // yyyyMMddHHmm
            else if (datePart.length() >= 8) datePart = datePart.substring(0, 8); // Bytt til bare dato hvis tiden er ukjent/heldag
        }

        return title + "_" + datePart;
    }
}
