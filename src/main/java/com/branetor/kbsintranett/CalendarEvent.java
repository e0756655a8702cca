/*
 * Holds one calendar event as mapped by Gson from JSON, plus three display strings (day, month,
 * time) that carry no @SerializedName and are filled through their setters. The class is
 * Serializable so an event can be put into a Bundle. Several getters replace null with a default,
 * so callers can use the result without null checks.
 */
package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalendarEvent implements Serializable {
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("start_date")
    private String rawDate;

    @SerializedName("end_date")
    private String rawEndDate;

    @SerializedName("description")
    private String description;

    @SerializedName("location")
    private String location;

    @SerializedName("calendar_name")
    private String calendarName;

    @SerializedName("calendar_color")
    private String calendarColor;

    @SerializedName("reminders")
    private List<Integer> reminders = new ArrayList<>();

    private String day;
    private String month;
    private String time;

    public CalendarEvent(String title, String rawDate, String rawEndDate, String description, String location) {
        this.title = title;
        this.rawDate = rawDate;
        this.rawEndDate = rawEndDate;
        this.description = description;
        this.location = location;
    }

    // --- GETTERS ---
    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getRawDate() { return rawDate; }
    public String getRawEndDate() { return rawEndDate; }
    /**
     * Null descriptions and locations become "", so callers may call isEmpty or contains on the
     * result directly.
     */
    public String getDescription() { return description != null ? description : ""; }
    public String getLocation() { return location != null ? location : ""; }
    public List<Integer> getReminders() { return reminders != null ? reminders : new ArrayList<>(); }
    /**
     * A missing calendar name comes back as "Ukjent", and a missing colour as the grey #888888,
     * which Color.parseColor accepts.
     */
    public String getCalendarName() { return calendarName != null ? calendarName : "Ukjent"; }
    public void setCalendarName(String name) { this.calendarName = name; }
    public String getCalendarColor() { return calendarColor != null ? calendarColor : "#888888"; }
    public void setCalendarColor(String color) { this.calendarColor = color; }
    /**
     * The reminders list holds whole-number values, and this setter replaces it entirely. Zero or
     * a negative value leaves the list empty, so getReminderMinutes then returns 0. For example,
     * setReminderMinutes(30) gives [30], and getReminderMinutes() then returns 30.
     */
    public void setReminderMinutes(int minutes) { this.reminders = new ArrayList<>(); if (minutes > 0) this.reminders.add(minutes); }
    /**
     * The given list is copied, so later changes to the caller's list do not reach the event; null
     * gives an empty list.
     */
    public void setRemindersList(List<Integer> list) { this.reminders = (list != null) ? new ArrayList<>(list) : new ArrayList<>(); }
    public int getReminderMinutes() { return (reminders != null && !reminders.isEmpty()) ? reminders.get(0) : 0; }

    // UI getters
    public String getDay() { return day; }
    public void setDay(String d) { this.day = d; }
    public String getMonth() { return month; }
    public void setMonth(String m) { this.month = m; }
    public String getTime() { return time; }
    public void setTime(String t) { this.time = t; }
}
