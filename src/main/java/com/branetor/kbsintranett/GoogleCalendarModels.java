package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Dataklasser som representerer strukturen i svaret fra Google Calendar API.
 * Disse brukes av Gson til å mappe JSON-teksten til Java-objekter.
 */
public class GoogleCalendarModels {

    public static class Response {
        @SerializedName("items")
        public List<Item> items;
    }

    public static class Item {
        @SerializedName("summary")
        public String summary;

        @SerializedName("description")
        public String description;

        @SerializedName("location")
        public String location;

        @SerializedName("start")
        public TimePoint start;

        @SerializedName("end")
        public TimePoint end;

        @SerializedName("reminders")
        public Reminders reminders;
    }

    /**
     * Only one of dateTime or date is expected to be set: dateTime for timed events, date for
     * all-day events.
     */
    public static class TimePoint {
        @SerializedName("dateTime")
        public String dateTime; // ISO 8601 for spesifikke tider

        @SerializedName("date")
        public String date;     // For hele dager
    }

    public static class Reminders {
        @SerializedName("overrides")
        public List<Override> overrides;

        @SerializedName("useDefault")
        public boolean useDefault;
    }

    public static class Override {
        @SerializedName("method")
        public String method;

        @SerializedName("minutes")
        public int minutes;
    }
}
