/*
 * Builds a create or update request for a calendar event from a form and sends it. onCreateView
 * wires the views, sets default times, fills in an edited event, then installs listeners. start,
 * end, recurrenceRule and participants are shared state: the pickers, the recurrence spinner and
 * dialog, and the participant dialog change them, and saveEvent reads them. On success the cached
 * calendar is cleared and the screen navigates back.
 */
package com.branetor.kbsintranett;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.JsonElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates a calendar event, or edits the one passed as "edit_event": calendar, title, description,
 * location, start and end or all day, recurrence (with a custom rule dialog), reminders,
 * participants and visibility. Reminders and participants also go into the description as the
 * #varsel:, #deltakere: and #arrangor: tags that the details sheet reads.
 */
public class CreateEventFragment extends Fragment {

    /**
     * Each label below CUSTOM_RECURRENCE picks the rule at the same index in RECURRENCE_RULES,
     * where index 0 is the empty rule, meaning no recurrence.
     */
    private static final String[] RECURRENCE_OPTIONS = {"Gjentas ikke", "Hver dag", "Hver uke", "Hver måned", "Hvert år", "Egendefinert..."};
    private static final String[] RECURRENCE_RULES = {"", "RRULE:FREQ=DAILY", "RRULE:FREQ=WEEKLY", "RRULE:FREQ=MONTHLY", "RRULE:FREQ=YEARLY"};
    /**
     * The spinner index of the last label; it opens the custom dialog, since RECURRENCE_RULES has
     * no entry at 5.
     */
    private static final int CUSTOM_RECURRENCE = 5;
    /** In the order of R.array.recurrence_freq_array. */
    private static final String[] FREQUENCIES = {"DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
    /**
     * BYDAY codes in the same order as the day toggle ids in showCustomRecurrenceDialog, Monday
     * first.
     */
    private static final String[] WEEKDAYS = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
    /**
     * Paired by index with REMINDER_LABELS; each chip carries its minutes as its tag, which
     * fillFromEvent and saveEvent read back.
     */
    private static final int[] REMINDER_MINUTES = {15, 60, 1440};
    private static final String[] REMINDER_LABELS = {"15 min før", "1 time før", "1 dag før"};

    private Spinner spinnerCalendar, spinnerRecurrence;
    private EditText etTitle, etDesc, etLocation;
    private SwitchMaterial switchAllDay;
    private Button btnStartDate, btnStartTime, btnEndDate, btnEndTime, btnSelectParticipants;
    private TextView txtSelectedParticipants;
    private ChipGroup chipGroupReminders;
    private RadioButton rbVisibilitySpecific;

    /**
     * The pickers edit start and end in place and saveEvent formats them; both begin at the
     * current time.
     */
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    /**
     * Empty means no recurrence; the spinner or the custom dialog sets it, and it is sent as it
     * stands.
     */
    private String recurrenceRule = "";
    private List<String> calendars = new ArrayList<>();
    /**
     * Holds participant emails, not names; they are saved only when specific visibility is on.
     */
    private final List<String> participants = new ArrayList<>();
    private CalendarEvent editEvent;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_event, container, false);
        spinnerCalendar = view.findViewById(R.id.spinner_calendar);
        spinnerRecurrence = view.findViewById(R.id.spinner_recurrence);
        etTitle = view.findViewById(R.id.et_title);
        etDesc = view.findViewById(R.id.et_desc);
        etLocation = view.findViewById(R.id.et_location);
        switchAllDay = view.findViewById(R.id.switch_all_day);
        btnStartDate = view.findViewById(R.id.btn_start_date);
        btnStartTime = view.findViewById(R.id.btn_start_time);
        btnEndDate = view.findViewById(R.id.btn_end_date);
        btnEndTime = view.findViewById(R.id.btn_end_time);
        btnSelectParticipants = view.findViewById(R.id.btn_select_participants);
        txtSelectedParticipants = view.findViewById(R.id.txt_selected_participants);
        chipGroupReminders = view.findViewById(R.id.chip_group_reminders);
        rbVisibilitySpecific = view.findViewById(R.id.rb_visibility_specific);
        RadioButton rbVisibilityAll = view.findViewById(R.id.rb_visibility_all);

        // A copy, so fillFromEvent can append a calendar without changing the list held by
        // UserManager.
        calendars = new ArrayList<>(UserManager.getInstance().getWriteableCalendars());
        spinnerCalendar.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, calendars));
        spinnerRecurrence.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, RECURRENCE_OPTIONS));

        for (int i = 0; i < REMINDER_MINUTES.length; i++) {
            Chip chip = new Chip(requireContext());
            chip.setText(REMINDER_LABELS[i]);
            chip.setCheckable(true);
            // The tag is an Integer, which fillFromEvent compares and saveEvent casts back.
            chip.setTag(REMINDER_MINUTES[i]);
            chipGroupReminders.addView(chip);
        }

        // Standard: neste hele time, en time lang
        start.add(Calendar.HOUR_OF_DAY, 1);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        end.setTimeInMillis(start.getTimeInMillis() + 60 * 60 * 1000L);

        // The argument is optional; without it the form creates a new event.
        editEvent = getArguments() != null ? (CalendarEvent) getArguments().getSerializable("edit_event") : null;
        // This runs after the defaults so an edited event's times replace them, and before the
        // radio buttons read participants.
        if (editEvent != null) fillFromEvent(editEvent);

        // A new event starts as visible to all; an edited one starts as specific when it had
        // participants.
        rbVisibilityAll.setChecked(participants.isEmpty());
        rbVisibilitySpecific.setChecked(!participants.isEmpty());
        ((RadioGroup) rbVisibilityAll.getParent()).setOnCheckedChangeListener((group, checkedId) -> updateParticipantsUI());
        updateParticipantsUI();
        updateDateButtons();

        btnStartDate.setOnClickListener(v -> pickDate(start));
        btnEndDate.setOnClickListener(v -> pickDate(end));
        btnStartTime.setOnClickListener(v -> pickTime(start));
        btnEndTime.setOnClickListener(v -> pickTime(end));
        switchAllDay.setOnCheckedChangeListener((b, checked) -> updateDateButtons());
        btnSelectParticipants.setOnClickListener(v -> selectParticipants());
        spinnerRecurrence.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Choosing the custom label opens the dialog; recurrenceRule changes only if its
                // Done button is pressed.
                if (position == CUSTOM_RECURRENCE) showCustomRecurrenceDialog();
                else recurrenceRule = RECURRENCE_RULES[position];
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        view.findViewById(R.id.btn_save_event).setOnClickListener(v -> saveEvent());
        return view;
    }

    private void fillFromEvent(CalendarEvent event) {
        etTitle.setText(event.getTitle());
        etLocation.setText(event.getLocation());
        // Tags are stripped so saveEvent can append fresh ones; #arrangor: removes to the end of
        // its line, e.g. "Agenda\n#varsel:15,60\n#deltakere:x,y" leaves "Agenda".
        etDesc.setText(event.getDescription()
                .replaceAll("#varsel:[\\d,]+", "")
                .replaceAll("#deltakere:[^\\s]+", "")
                .replaceAll("#arrangor:.+", "")
                .trim());
        // Participants come from the original description: the first #deltakere: list, split on
        // commas.
        Matcher m = Pattern.compile("#deltakere:([^\\s]+)").matcher(event.getDescription());
        if (m.find()) {
            for (String p : m.group(1).split(",")) participants.add(p.trim());
        }
        // A calendar that is not in the writable list is appended, so the spinner can still select
        // the event's own calendar.
        int calendarIndex = calendars.indexOf(event.getCalendarName());
        if (calendarIndex < 0) {
            calendars.add(event.getCalendarName());
            calendarIndex = calendars.size() - 1;
        }
        spinnerCalendar.setSelection(calendarIndex);
        for (int i = 0; i < chipGroupReminders.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupReminders.getChildAt(i);
            // A chip is checked when its minutes are among the event's reminders; other reminder
            // values have no chip.
            chip.setChecked(event.getReminders().contains((Integer) chip.getTag()));
        }
        String raw = event.getRawDate();
        if (raw == null) return;
        // A raw date of exactly ten characters, the yyyy-MM-dd form, marks an all-day event;
        // anything else is parsed as date and time to the second.
        boolean allDay = raw.length() == 10;
        SimpleDateFormat fmt = new SimpleDateFormat(allDay ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        try {
            start.setTime(fmt.parse(raw));
            // Without a raw end date, end is set equal to start.
            end.setTime(event.getRawEndDate() != null ? fmt.parse(event.getRawEndDate()) : start.getTime());
            switchAllDay.setChecked(allDay);
        } catch (ParseException e) {
            // Keeps the default times
        }
    }

    private void updateParticipantsUI() {
        boolean specific = rbVisibilitySpecific.isChecked();
        btnSelectParticipants.setEnabled(specific);
        txtSelectedParticipants.setText(specific ? (participants.isEmpty() ? "Ingen valgt" : String.join(", ", participants)) : "Synlig for alle");
    }

    private void updateDateButtons() {
        SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        btnStartDate.setText(date.format(start.getTime()));
        btnEndDate.setText(date.format(end.getTime()));
        btnStartTime.setText(time.format(start.getTime()));
        btnEndTime.setText(time.format(end.getTime()));
        // All day only hides the time buttons; start and end keep their hours, and only the
        // date-only format in saveEvent leaves them out.
        int timeVisibility = switchAllDay.isChecked() ? View.GONE : View.VISIBLE;
        btnStartTime.setVisibility(timeVisibility);
        btnEndTime.setVisibility(timeVisibility);
    }

    private void pickDate(Calendar target) {
        new DatePickerDialog(requireContext(), (picker, year, month, day) -> {
            // Only the date fields change; hour and minute are kept.
            target.set(year, month, day);
            updateDateButtons();
        }, target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(Calendar target) {
        new TimePickerDialog(requireContext(), (picker, hour, minute) -> {
            target.set(Calendar.HOUR_OF_DAY, hour);
            target.set(Calendar.MINUTE, minute);
            updateDateButtons();
        }, target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE), true).show();
    }

    private void selectParticipants() {
        RetrofitClient.getApiService().getUsersList().enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                // On a detached fragment, an error code or an empty body, nothing is shown.
                if (!isAdded() || !response.isSuccessful() || response.body() == null) return;
                // names and checked are built from the filtered list, so a dialog index maps
                // straight back to users.
                List<User> users = UserFilterHelper.getFilteredUsers(response.body());
                String[] names = new String[users.size()];
                boolean[] checked = new boolean[users.size()];
                for (int i = 0; i < users.size(); i++) {
                    names[i] = users.get(i).getName();
                    // A user is pre-checked when their email is already among the participants.
                    checked[i] = participants.contains(users.get(i).getEmail());
                }
                new AlertDialog.Builder(requireContext())
                        .setTitle("Velg deltakere")
                        .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                        .setPositiveButton("OK", (dialog, w) -> {
                            participants.clear();
                            for (int i = 0; i < users.size(); i++) if (checked[i]) participants.add(users.get(i).getEmail());
                            updateParticipantsUI();
                        })
                        .setNegativeButton("Avbryt", null)
                        .show();
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                if (isAdded()) Toast.makeText(getContext(), "Kunne ikke hente brukere", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showCustomRecurrenceDialog() {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_custom_recurrence, null);
        EditText etInterval = dialogView.findViewById(R.id.et_interval);
        Spinner spinnerFreq = dialogView.findViewById(R.id.spinner_freq);
        View layoutWeekdays = dialogView.findViewById(R.id.layout_weekdays);
        RadioGroup rgEnd = dialogView.findViewById(R.id.rg_end);
        Button btnEndDatePicker = dialogView.findViewById(R.id.btn_end_date_picker);
        EditText etCount = dialogView.findViewById(R.id.et_count);
        int[] dayIds = {R.id.tg_mon, R.id.tg_tue, R.id.tg_wed, R.id.tg_thu, R.id.tg_fri, R.id.tg_sat, R.id.tg_sun};
        // A clone, so moving the end date never moves start; it defaults to one month after start.
        Calendar until = (Calendar) start.clone();
        until.add(Calendar.MONTH, 1);

        spinnerFreq.setAdapter(ArrayAdapter.createFromResource(requireContext(), R.array.recurrence_freq_array, android.R.layout.simple_spinner_dropdown_item));
        // Index 1 is WEEKLY in FREQUENCIES, so the weekday row starts out visible.
        spinnerFreq.setSelection(1);
        spinnerFreq.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                layoutWeekdays.setVisibility("WEEKLY".equals(FREQUENCIES[position]) ? View.VISIBLE : View.GONE);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        SimpleDateFormat dateFmt = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        btnEndDatePicker.setText(dateFmt.format(until.getTime()));
        btnEndDatePicker.setOnClickListener(v -> new DatePickerDialog(requireContext(), (picker, y, mo, d) -> {
            until.set(y, mo, d);
            btnEndDatePicker.setText(dateFmt.format(until.getTime()));
            // Picking a date also selects the date end option.
            rgEnd.check(R.id.rb_date);
        }, until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH)).show());

        AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(dialogView).create();
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            // Setting the spinner to index 0 makes its listener set the empty rule.
            spinnerRecurrence.setSelection(0);
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.btn_done).setOnClickListener(v -> {
            List<String> days = new ArrayList<>();
            for (int i = 0; i < dayIds.length; i++) {
                if (((ToggleButton) dialogView.findViewById(dayIds[i])).isChecked()) days.add(WEEKDAYS[i]);
            }
            // An empty or non-numeric interval counts as 1, which buildRecurrenceRule leaves out.
            int interval = parseIntOr(etInterval.getText().toString(), 1);
            int checkedEnd = rgEnd.getCheckedRadioButtonId();
            // Only the checked end option passes a value: until for the date option, a count
            // (default 1) for the count option, and neither otherwise, which gives a rule with no
            // end.
            recurrenceRule = buildRecurrenceRule(FREQUENCIES[spinnerFreq.getSelectedItemPosition()], interval, days,
                    checkedEnd == R.id.rb_date ? until : null,
                    checkedEnd == R.id.rb_count ? parseIntOr(etCount.getText().toString(), 1) : 0);
            dialog.dismiss();
        });
        dialog.show();
    }

    private static int parseIntOr(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * An RFC 5545 rule: INTERVAL only above 1, BYDAY only for weekly rules, then UNTIL the end of
     * the given day or COUNT occurrences (count above 0), else no end.
     */
    static String buildRecurrenceRule(String freq, int interval, List<String> days, Calendar until, int count) {
        // E.g. WEEKLY, interval 2, days MO and WE, no until, count 10 gives
        // RRULE:FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=10.
        StringBuilder rule = new StringBuilder("RRULE:FREQ=").append(freq);
        if (interval > 1) rule.append(";INTERVAL=").append(interval);
        if ("WEEKLY".equals(freq) && !days.isEmpty()) rule.append(";BYDAY=").append(String.join(",", days));
        if (until != null) {
            // The day comes from the Calendar's own fields, and T235959Z is appended; Locale.US
            // keeps the digits ASCII.
            rule.append(";UNTIL=").append(new SimpleDateFormat("yyyyMMdd", Locale.US).format(until.getTime())).append("T235959Z");
        } else if (count > 0) {
            rule.append(";COUNT=").append(count);
        }
        return rule.toString();
    }

    private void saveEvent() {
        String title = etTitle.getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(getContext(), "Tittel mangler", Toast.LENGTH_SHORT).show();
            return;
        }
        // No selected item means the writable calendar list is empty.
        if (spinnerCalendar.getSelectedItem() == null) {
            Toast.makeText(getContext(), "Du har ingen kalender å lagre i", Toast.LENGTH_SHORT).show();
            return;
        }
        List<Integer> reminders = new ArrayList<>();
        // Reminder minutes are read from the checked chips' tags.
        for (int id : chipGroupReminders.getCheckedChipIds()) {
            reminders.add((Integer) chipGroupReminders.findViewById(id).getTag());
        }
        boolean allDay = switchAllDay.isChecked();
        // These are the two formats fillFromEvent parses, so an event saved here can be reopened
        // for editing; all-day events send dates only.
        SimpleDateFormat fmt = new SimpleDateFormat(allDay ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        StringBuilder description = new StringBuilder(etDesc.getText().toString().trim());
        if (!reminders.isEmpty()) {
            List<String> minutes = new ArrayList<>();
            for (int r : reminders) minutes.add(String.valueOf(r));
            // Tags go on their own lines after the user's text, e.g. "Agenda\n#varsel:15,1440".
            description.append("\n#varsel:").append(String.join(",", minutes));
        }
        // The organizer is the current user's display name and is written only together with the
        // participant list.
        if (rbVisibilitySpecific.isChecked() && !participants.isEmpty()) {
            description.append("\n#deltakere:").append(String.join(",", participants));
            description.append("\n#arrangor:").append(UserManager.getInstance().getUserDisplayName());
        }

        // Trimming removes the leading newline that tags leave when the user's description is
        // empty.
        CreateEventRequest request = new CreateEventRequest(title, description.toString().trim(), etLocation.getText().toString().trim(),
                fmt.format(start.getTime()), fmt.format(end.getTime()), (String) spinnerCalendar.getSelectedItem(),
                reminders, allDay, recurrenceRule);
        Call<JsonElement> call;
        if (editEvent != null) {
            // An edit keeps the event's id and calls the update endpoint; otherwise the create
            // endpoint is used.
            request.id = editEvent.getId();
            call = RetrofitClient.getApiService().updateCalendarEvent(request);
        } else {
            call = RetrofitClient.getApiService().createCalendarEvent(request);
        }
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> c, Response<JsonElement> response) {
                // The reply can arrive after the fragment is detached; requireView and the toasts
                // need it attached.
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    // Home fetches the calendar again, and so sets the new reminders' alarms.
                    CacheManager.invalidateCache(getContext(), "calendar");
                    Toast.makeText(getContext(), "Lagret!", Toast.LENGTH_SHORT).show();
                    // Navigation happens only after a successful save, so a failed one keeps the
                    // form filled.
                    Navigation.findNavController(requireView()).navigateUp();
                } else {
                    Toast.makeText(getContext(), "Kunne ikke lagre (Kode: " + response.code() + ")", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> c, Throwable t) {
                if (isAdded()) Toast.makeText(getContext(), "Nettverksfeil", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
