/*
 * Calls CalendarManager's static helpers directly, without launching any screen. formatEventForUI
 * fills an event's day, month and time from its start and end strings, and mergeAndSort joins two
 * lists. The formatted helper builds an event in which only start and end vary.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** How events get their day, month and time, and how server and device events are merged. */
public class CalendarManagerTest {

    private static CalendarEvent formatted(String start, String end) {
        CalendarEvent event = new CalendarEvent("Møte", start, end, "", "");
        CalendarManager.formatEventForUI(event);
        return event;
    }

    @Test
    public void formatsTheThreeDateShapes() {
        // A start with a date and no time counts as all-day: day "04", month "MAI" and time "Hele
        // dagen".
        CalendarEvent allDay = formatted("2026-05-04", "2026-05-05");
        assertEquals("04", allDay.getDay());
        assertEquals("MAI", allDay.getMonth());
        assertEquals("Hele dagen", allDay.getTime());

        // Both the "T" and the space separator are accepted. Without an end, only the start time
        // is shown.
        assertEquals("Kl. 09:30 - 11:00", formatted("2026-05-04T09:30:00", "2026-05-04T11:00:00").getTime());
        assertEquals("Kl. 09:30", formatted("2026-05-04 09:30:00", null).getTime());
    }

    @Test
    public void anUnreadableDateIsMarkedInsteadOfThrown() {
        // An unparseable start fills placeholder marks and does not throw.
        CalendarEvent bad = formatted("neste uke", null);
        assertEquals("??", bad.getDay());
        assertEquals("???", bad.getMonth());
        assertEquals("Feil dato", bad.getTime());
    }

    @Test
    public void mergeDropsTheSecondListsCopiesAndSortsByDate() {
        CalendarEvent intranet = new CalendarEvent("Allmøte", "2026-05-04 09:30:00", null, "", "");
        // This event differs from the one above only in case, surrounding spaces and the date
        // separator, yet it counts as a copy. The first list's event is kept.
        CalendarEvent deviceCopy = new CalendarEvent(" allmøte ", "2026-05-04T09:30:00", null, "", "");
        CalendarEvent earlier = new CalendarEvent("Tannlege", "2026-04-01T08:00:00", null, "", "");
        // This has the same title but no time, so it is not a copy and stays.
        CalendarEvent sameDayAllDay = new CalendarEvent("Allmøte", "2026-05-04", null, "", "");

        List<CalendarEvent> merged = CalendarManager.mergeAndSort(
                Collections.singletonList(intranet), Arrays.asList(deviceCopy, earlier, sameDayAllDay));

        // Order: April first, then May 4 without a time, which sorts before May 4 at 09:30.
        assertEquals(Arrays.asList(earlier, sameDayAllDay, intranet), merged);
    }
}
