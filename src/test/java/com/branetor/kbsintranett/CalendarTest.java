/*
 * Robolectric tests that drive MainActivity with the Harness.Intranet rule in place, signing in as
 * accounts with different roles. The helpers find the full calendar's RecyclerView, read its row
 * texts and look up the details sheet. That sheet is a DialogFragment tagged CalendarDetails in
 * the nav host's child fragment manager. The tests check which role sees which events and
 * controls, the JSON a created event is stored with, editing and deleting, reminder alarms and
 * notifications, recreation, and a delete answered after the sheet closed.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 6 and 7: the calendar list, its details sheet, creating, editing and deleting, and reminders. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * JUnit applies the rule around every test, so each test starts against its own intranet.
     */
    @Rule
    public final Harness.Intranet intranet = new Harness.Intranet();
    private MainActivity activity;

    /**
     * Events load asynchronously, so this waits for at least one row. Every test that reads rows
     * right away relies on this wait.
     */
    private void openCalendarAs(String email, String name) {
        activity = Harness.launch();
        Harness.signIn(activity, email, name);
        Harness.navigate(activity, R.id.navigation_calendar_full);
        Harness.waitFor(() -> !Harness.rows(list()).isEmpty());
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_full_calendar);
    }

    /**
     * Rows are joined with newlines so that indexOf can compare positions and a whole row can be
     * matched between two newlines.
     */
    private String rows() {
        return String.join("\n", Harness.rowTexts(list()));
    }

    /** Opens an event's details sheet and returns its view. */
    private View openSheet(String title) {
        // The assertion fails here if the tap opened no sheet, before getView could throw.
        Harness.tapRow(list(), title);
        assertNotNull(sheet());
        return sheet().getView();
    }

    /**
     * This returns null when no sheet is open, which is what the recreation test asserts.
     */
    private DialogFragment sheet() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().findFragmentByTag("CalendarDetails");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEventsUnderYearHeaders() {
        openCalendarAs("kari.admin@firma.example", "Kari Nordmann");
        List<String> rows = Harness.rowTexts(list());
        // The first row is a year header. The expected year is that of the date 30 days back, so a
        // run in early January expects the previous year.
        String thisYear = String.valueOf(java.time.LocalDate.now().minusDays(30).getYear());
        assertEquals(thisYear, rows.get(0));
        String all = rows();
        // Within the list, Oppstartsmøte sorts before Allmøte.
        assertTrue(all.indexOf("Oppstartsmøte") < all.indexOf("Allmøte"));
        // The newline-bounded match finds a year header row, not digits inside another row, and
        // that header must come before Sommeravslutning.
        assertTrue(all.indexOf("\n" + java.time.LocalDate.now().plusDays(200).getYear() + "\n") < all.indexOf("Sommeravslutning"));
        // The administrator sees this event; the subscriber test below asserts that it is missing
        // for that role.
        assertTrue(all.contains("Lønnssamtale"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_add_calendar_event).getVisibility());
    }

    @Test
    public void aSubscriberSeesNoAddEditOrDelete() {
        openCalendarAs("lise.prosjekt@firma.example", "Lise Berg");
        assertFalse(rows().contains("Lønnssamtale"));
        assertEquals(View.GONE, activity.findViewById(R.id.fab_add_calendar_event).getVisibility());
        // A subscriber gets neither the add button nor the edit and delete buttons on a sheet.
        assertEquals(View.GONE, openSheet("Allmøte").findViewById(R.id.layout_admin_buttons).getVisibility());
    }

    @Test
    public void anEditorMayChangeOnlyHisCalendars() {
        openCalendarAs("ola.editor@firma.example", "Ola Hansen");
        // An editor's rights depend on the event's calendar: none on Allmøte, but edit and delete
        // on Servicemøte.
        assertEquals(View.GONE, openSheet("Allmøte").findViewById(R.id.layout_admin_buttons).getVisibility());
        View service = openSheet("Servicemøte");
        assertEquals(View.VISIBLE, service.findViewById(R.id.layout_admin_buttons).getVisibility());
        // The organizer line shows the creating user's display name.
        assertEquals("Invitert av: Ola Hansen", text(service, R.id.sheet_organizer));
        assertEquals("Planlegging av vaktlister.", text(service, R.id.sheet_desc));
    }

    @Test
    public void anEditorCreatesARecurringEventWithAReminderForChosenPeople() throws Exception {
        openCalendarAs("ola.editor@firma.example", "Ola Hansen");
        activity.findViewById(R.id.fab_add_calendar_event).performClick();
        Harness.idle();
        assertEquals(R.id.navigation_create_event, Harness.destination(activity));

        ((EditText) activity.findViewById(R.id.et_title)).setText("Vaktplan");
        ((EditText) activity.findViewById(R.id.et_location)).setText("Lageret");
        ChipGroup reminders = activity.findViewById(R.id.chip_group_reminders);
        // This is the first reminder chip, which the saved JSON below shows as 15.
        reminders.getChildAt(0).performClick();

        ((Spinner) activity.findViewById(R.id.spinner_recurrence)).setSelection(5);
        Harness.idle();
        Dialog custom = ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.et_interval)).setText("2");
        ((ToggleButton) custom.findViewById(R.id.tg_mon)).setChecked(true);
        ((ToggleButton) custom.findViewById(R.id.tg_wed)).setChecked(true);
        ((RadioButton) custom.findViewById(R.id.rb_count)).setChecked(true);
        ((EditText) custom.findViewById(R.id.et_count)).setText("5");
        // Interval 2, Monday and Wednesday and a count of 5 become
        // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=5" in the assertion below.
        custom.findViewById(R.id.btn_done).performClick();

        ((RadioButton) activity.findViewById(R.id.rb_visibility_specific)).setChecked(true);
        activity.findViewById(R.id.btn_select_participants).performClick();
        // The participant list shows in a new dialog, possibly after a fetch, so this waits for a
        // dialog other than the custom one.
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() != custom);
        AlertDialog people = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = people.getListView();
        for (int i = 0; i < names.getCount(); i++) {
            // Clicking the matching position selects that person in the dialog's list.
            if (names.getItemAtPosition(i).toString().equals("Per Olsen")) names.performItemClick(null, i, i);
        }
        people.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        // After confirming, the screen lists the chosen participant by email.
        assertEquals("per.ansatt@firma.example", ((TextView) activity.findViewById(R.id.txt_selected_participants)).getText().toString());

        activity.findViewById(R.id.btn_save_event).performClick();
        // Saving returns to the calendar, and the test waits until the reloaded list holds the new
        // event.
        Harness.waitFor(() -> Harness.destination(activity) == R.id.navigation_calendar_full && rows().contains("Vaktplan"));

        JsonObject saved = null;
        // This reads the events the server stored; the last event titled Vaktplan wins.
        for (JsonElement e : Harness.serverJson("wp-json/kbs/v1/calendar/events").getAsJsonArray()) {
            if (e.getAsJsonObject().get("title").getAsString().equals("Vaktplan")) saved = e.getAsJsonObject();
        }
        // The event is stored in the editor's Service calendar.
        assertEquals("Service", saved.get("calendar_name").getAsString());
        assertEquals("RRULE:FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=5", saved.get("recurrence").getAsString());
        assertEquals(15, saved.getAsJsonArray("reminders").get(0).getAsInt());
        // The description stores the reminder, the participants and the organizer as "#key:value"
        // lines, with no free text.
        assertEquals("#varsel:15\n#deltakere:per.ansatt@firma.example\n#arrangor:Ola Hansen", saved.get("description").getAsString());

        View sheet = openSheet("Vaktplan");
        // Choosing specific participants adds the limited-visibility suffix to the calendar name.
        assertEquals("SERVICE (BEGRENSET INNSYN)", text(sheet, R.id.sheet_calendar_name));
        assertTrue(text(sheet, R.id.sheet_participants).contains("per.ansatt@firma.example"));
        // The description holds only tagged lines, and the sheet hides the description view.
        assertEquals(View.GONE, sheet.findViewById(R.id.sheet_desc).getVisibility());

        // Saving made home's calendar cache stale, so home fetches and shows the new event.
        Harness.navigate(activity, R.id.navigation_home);
        Harness.waitFor(() -> String.join("\n", Harness.rowTexts(activity.findViewById(R.id.main_recycler_view))).contains("Vaktplan"));
    }

    @Test
    public void anAdministratorEditsAndDeletesEvents() {
        openCalendarAs("kari.admin@firma.example", "Kari Nordmann");
        // Edit opens the create screen with the event's fields filled in.
        openSheet("Allmøte").findViewById(R.id.btn_edit).performClick();
        Harness.idle();
        assertEquals(R.id.navigation_create_event, Harness.destination(activity));
        EditText title = activity.findViewById(R.id.et_title);
        assertEquals("Allmøte", title.getText().toString());
        assertEquals("Gjennomgang av året som gikk.", ((EditText) activity.findViewById(R.id.et_desc)).getText().toString());
        title.setText("Allmøte i kantina");
        activity.findViewById(R.id.btn_save_event).performClick();
        // The test waits for the save to round-trip and the list to show the new title.
        Harness.waitFor(() -> Harness.destination(activity) == R.id.navigation_calendar_full && rows().contains("Allmøte i kantina"));

        openSheet("Oppstartsmøte").findViewById(R.id.btn_delete).performClick();
        Harness.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> !rows().contains("Oppstartsmøte"));
        // Deleting one event leaves the edited one in place.
        assertTrue(rows().contains("Allmøte i kantina"));
    }

    @Test
    public void aFetchedReminderSetsAnAlarmThatPostsTheNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Exact alarms are allowed here so that the reminder scheduling under test can go ahead.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        activity = Harness.launch();
        Harness.signIn(activity, "kari.admin@firma.example", "Kari Nordmann");
        // Signing in alone fetches events and sets alarms, without opening the calendar.
        Harness.waitFor(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty());

        // The event starts two days ahead at 09:00 local time. A 15-minute reminder should fire
        // 900000 ms earlier, at 08:45.
        long start = java.time.LocalDate.now().plusDays(2).atTime(9, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == start - 15 * 60_000L) reminder = alarm;
        }
        assertNotNull(reminder);

        // Robolectric does not fire alarms by the clock, so the test sends the pending intent
        // itself.
        reminder.operation.send();
        Harness.idle();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Allmøte", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starter kl 09:00", shown.extras.getString(Notification.EXTRA_TEXT));

        // A reboot clears the alarms; the next fetch sets them again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Both the alarm and its PendingIntent are cancelled, so nothing from before the
            // simulated reboot is left to match.
            alarms.cancel(alarm.operation);
            alarm.operation.cancel();
        }
        Harness.navigate(activity, R.id.navigation_calendar_full);
        // Opening the calendar fetches again and must set the 08:45 alarm anew.
        Harness.waitFor(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == start - 15 * 60_000L));
    }

    @Test
    public void theSheetClosesWhenTheScreenIsRecreated() {
        openCalendarAs("kari.admin@firma.example", "Kari Nordmann");
        openSheet("Allmøte");
        // Recreation replaces the activity, so the field is reassigned.
        activity = Harness.controller.recreate().get();
        Harness.idle();
        assertEquals(R.id.navigation_calendar_full, Harness.destination(activity));
        // The destination survives recreation but the sheet does not.
        assertNull(sheet());
    }

    @Test
    public void aDeleteAnsweredAfterTheSheetClosedIsStillReported() {
        openCalendarAs("kari.admin@firma.example", "Kari Nordmann");
        openSheet("Oppstartsmøte").findViewById(R.id.btn_delete).performClick();
        Harness.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Closed right after the request goes out, before any answer.
        new Handler(Looper.getMainLooper()).post(sheet()::dismissNow);
        // The confirmation toast must still appear after the sheet's fragment is gone, and the row
        // must still disappear.
        Harness.waitFor(() -> ShadowToast.showedToast("Slettet!"));
        Harness.waitFor(() -> !rows().contains("Oppstartsmøte"));
    }
}
