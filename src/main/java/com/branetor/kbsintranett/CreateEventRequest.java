/*
 * Request body for calendar event writes, serialized with Gson under the snake_case keys in each
 * SerializedName annotation. The constructor fills every field except id. A caller that updates or
 * deletes sets id afterwards. If id is left null, Gson's default settings leave the key out of the
 * JSON.
 */
package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of calendar create, update and delete; id is set for update and delete.
 */
public class CreateEventRequest {
    @SerializedName("id")
    public String id;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("location")
    public String location;
    @SerializedName("start_date")
    public String startDate;
    @SerializedName("end_date")
    public String endDate;
    @SerializedName("calendar_name")
    public String calendarName;
    @SerializedName("reminders")
    public List<Integer> reminders;
    @SerializedName("all_day")
    public boolean allDay;
    @SerializedName("recurrence")
    public String recurrence;

    public CreateEventRequest(String title, String description, String location, String startDate, String endDate,
                              String calendarName, List<Integer> reminders, boolean allDay, String recurrence) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.startDate = startDate;
        this.endDate = endDate;
        this.calendarName = calendarName;
        this.reminders = reminders;
        this.allDay = allDay;
        this.recurrence = recurrence;
    }
}
