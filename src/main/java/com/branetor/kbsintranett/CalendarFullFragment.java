/*
 * Loads and lists all calendar events each time the screen resumes. Device calendar events are
 * read on a background thread, and then the API events are requested from the main thread. On
 * success the API events get alarms scheduled and display fields formatted before both lists are
 * merged and sorted; on failure only the device events are shown. The result is flattened into
 * year header strings and events for CalendarAdapter, and tapping an event opens the details
 * sheet, whose change callback starts the whole load again.
 */
package com.branetor.kbsintranett;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CalendarFullFragment extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private TextView emptyView;
    private FloatingActionButton fabAddEvent;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar_full, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_full_calendar);
        progressBar = view.findViewById(R.id.loading_full_calendar);
        emptyView = view.findViewById(R.id.empty_view_calendar);
        fabAddEvent = view.findViewById(R.id.fab_add_calendar_event);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The add button appears when the user can write to at least one calendar or is editor or
        // above; otherwise it keeps the layout's visibility.
        boolean canWrite = !UserManager.getInstance().getWriteableCalendars().isEmpty();

        if (canWrite || UserManager.getInstance().isEditorOrAbove()) {
            fabAddEvent.setVisibility(View.VISIBLE);
            fabAddEvent.setOnClickListener(v -> {
                Navigation.findNavController(view).navigate(R.id.navigation_create_event);
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume means that returning from the create-event screen shows the
        // current list again.
        fetchAllEvents();
    }

    private void fetchAllEvents() {
        // The progress bar is hidden in the API callbacks, after both the device read and the
        // network call have finished.
        progressBar.setVisibility(View.VISIBLE);

        // Hent enhetens hendelser i bakgrunnstråd
        new Thread(() -> {
            // The device calendar is read off the main thread; if the fragment has been detached
            // by then, there is no screen to load for.
            Context context = getContext();
            if (context == null) return;
            List<CalendarEvent> deviceEvents = CalendarManager.getDeviceEvents(context, false);

            // Hent API-hendelser på hovedtråden
            new Handler(Looper.getMainLooper()).post(() -> fetchApiEvents(deviceEvents));
        }).start();
    }

    private void fetchApiEvents(List<CalendarEvent> deviceEvents) {
        RetrofitClient.getApiService().getCalendarEvents().enqueue(new Callback<List<CalendarEvent>>() {
            @Override
            public void onResponse(@NonNull Call<List<CalendarEvent>> call, @NonNull Response<List<CalendarEvent>> response) {
                // A reply can arrive after the user has left the screen, and isAdded stops the
                // views and getContext from being used then.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);

                List<CalendarEvent> apiEvents = new ArrayList<>();

                // An error status or a null body leaves apiEvents as the empty list, so only
                // device events reach the merge.
                if (response.isSuccessful() && response.body() != null) {
                    apiEvents = response.body();
                    // Only API events are passed to the alarm scheduler; device events are merged
                    // in without scheduling.
                    AlarmScheduler.scheduleAlarmsForEvents(getContext(), apiEvents);
                    for (CalendarEvent e : apiEvents) {
                        CalendarManager.formatEventForUI(e);
                    }
                }

                // SLÅ SAMMEN
                List<CalendarEvent> finalEvents = CalendarManager.mergeAndSort(apiEvents, deviceEvents);
                displaySortedList(finalEvents);
            }

            @Override
            public void onFailure(@NonNull Call<List<CalendarEvent>> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                // Vis kun Enhets-kalender ved feil
                displaySortedList(deviceEvents);
            }
        });
    }

    private void displaySortedList(List<CalendarEvent> events) {
        if (events.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            List<Object> adapterItems = new ArrayList<>();
            String lastYear = "";

            for (CalendarEvent e : events) {
                // A header is added whenever the year differs from the previous event's, so the
                // list must already be in date order for each year to get a single header. For
                // example, events starting in 2024, 2024 and 2025 give ["2024", e1, e2, "2025",
                // e3]. Dates missing or shorter than four characters fall under the "Ukjent år"
                // header.
                String currentYear = (e.getRawDate() != null && e.getRawDate().length() >= 4) ? e.getRawDate().substring(0, 4) : "Ukjent \u00e5r";

                // Legg til årstall-header ved behov
                if (!currentYear.equals(lastYear)) {
                    adapterItems.add(currentYear);
                    lastYear = currentYear;
                }
                adapterItems.add(e);
            }

            // OPPDATER ADAPTER MED EN KLIKK-LYTTER
            CalendarAdapter adapter = new CalendarAdapter(adapterItems, event -> {
                // Each tap creates a sheet for the tapped event and wires its change callback to
                // reload, so a deleted event disappears once the server has confirmed the
                // deletion.
                CalendarDetailsBottomSheet sheet = new CalendarDetailsBottomSheet(event);

                // Vi forteller panelet hva det skal gjøre etter sletting/redigering
                sheet.setOnEventChangeListener(() -> {
                    // Denne koden kjøres etter at hendelsen er endret
                    fetchAllEvents();
                });

                sheet.show(getParentFragmentManager(), "CalendarDetails");
            });

            recyclerView.setAdapter(adapter);
        }
    }
}
