/*
 * Shows the signed-in user's tasks in a tabbed, pull-to-refresh list and keeps them in step with
 * the server. allTasks is the single working list: it is filled from the local cache when the view
 * is created, replaced by a server fetch, and edited in place by the add, edit, details and status
 * callbacks. Every edit goes through saveAndSync, which writes the cache, marks it unsynced,
 * redraws and posts the whole list. filterAndDisplay derives the visible rows from allTasks, the
 * selected tab and the checkbox, and builds a new adapter on each call.
 */
package com.branetor.kbsintranett;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives row clicks and status toggles from TaskAdapter through OnTaskClickListener; each
 * handler ends in saveAndSync, so the change is cached and sent.
 */
public class TasksFragment extends Fragment implements TaskAdapter.OnTaskClickListener {

    private RecyclerView recyclerView;
    private TaskAdapter adapter;
    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefresh;
    private CheckBox cbShowCompleted;
    
    private String myEmail; // Den som er logget inn nå
    /**
     * Replaced wholesale by the cache on view creation and by the server response on each fetch
     * that finds no unsynced change, so references held elsewhere go stale after a fetch.
     */
    private List<TaskItem> allTasks = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tasks, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Read once per view creation; getUserEmail turns a missing email into an empty string, so
        // the comparisons in filterAndDisplay never get null from here.
        myEmail = UserManager.getInstance().getUserEmail();
        
        tabLayout = view.findViewById(R.id.task_tabs);
        recyclerView = view.findViewById(R.id.recycler_tasks);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_tasks);
        cbShowCompleted = view.findViewById(R.id.cb_show_completed);
        
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Tabs are added before the selection listener is registered, so the first tab's initial
        // selection fires nothing; the explicit updateFilterUI and filterAndDisplay calls further
        // down cover that first draw.
        setupTabs();

        FloatingActionButton fab = view.findViewById(R.id.fab_add_task);
        fab.setOnClickListener(v -> {
            AddTaskBottomSheet sheet = new AddTaskBottomSheet();
            sheet.setOnTaskAddedListener(new AddTaskBottomSheet.OnTaskAddedListener() {
                @Override
                public void onTaskAdded(TaskItem task) {
                    // Inserted at the front of allTasks; the visible order comes from the sort in
                    // filterAndDisplay, so the position only affects the order in the cache and in
                    // the list sent to the server.
                    allTasks.add(0, task);
                    saveAndSync();
                }

                @Override
                public void onTaskUpdated(TaskItem task) {
                    // The task argument is not used: saveAndSync stores allTasks as it stands, so
                    // the edit is saved only as far as it shows in an object held by allTasks.
                    saveAndSync();
                }
            });
            sheet.show(getChildFragmentManager(), "AddTask");
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The checkbox is shown or hidden first; filterAndDisplay then reads the position
                // from tabLayout rather than from this tab.
                updateFilterUI(tab.getPosition());
                filterAndDisplay();
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Re-filters on every toggle; only the Alle case reads isChecked, so the other tabs redraw
        // unchanged.
        cbShowCompleted.setOnCheckedChangeListener((buttonView, isChecked) -> {
            filterAndDisplay();
        });

        // A pull runs the same fetch as start-up, and that fetch's callbacks clear the spinner.
        swipeRefresh.setOnRefreshListener(this::fetchTasksFromServer);

        // Last lokale oppgaver først
        allTasks = CacheManager.getTasks(getContext());
        updateFilterUI(tabLayout.getSelectedTabPosition());
        filterAndDisplay();
        
        // Hent oppdaterte oppgaver i bakgrunnen
        fetchTasksFromServer();
    }

    /**
     * Tab order fixes the positions that filterAndDisplay switches on: 0 Mine, 1 Fullførte, 2
     * Tildelt andre, and 3 Alle, which exists only for editors and administrators. removeAllTabs
     * makes a repeated call rebuild the same set instead of appending duplicates.
     */
    private void setupTabs() {
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText("Mine"));
        tabLayout.addTab(tabLayout.newTab().setText("Fullførte"));
        tabLayout.addTab(tabLayout.newTab().setText("Tildelt andre"));

        if (UserManager.getInstance().isEditorOrAbove()) {
            tabLayout.addTab(tabLayout.newTab().setText("Alle"));
        }
    }

    /**
     * Non-editors have no tab at position 3, so for them the checkbox stays hidden.
     */
    private void updateFilterUI(int tabPosition) {
        // Vis "Vis fullførte" checkbox bare når fanen "Alle" (posisjon 3) er valgt
        if (tabPosition == 3) {
            cbShowCompleted.setVisibility(View.VISIBLE);
        } else {
            cbShowCompleted.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the spinner itself, so the start-up fetch shows it too; both callbacks turn it off if
     * the fragment still has a context.
     */
    private void fetchTasksFromServer() {
        swipeRefresh.setRefreshing(true);
        // The callback touches views and getContext() after the response arrives; if the fragment
        // is gone by then, it does nothing.
        RetrofitClient.getApiService().getTasks().enqueue(new Callback<List<TaskItem>>() {
            @Override
            public void onResponse(Call<List<TaskItem>> call, Response<List<TaskItem>> response) {
                if (getContext() == null) return;
                swipeRefresh.setRefreshing(false);
                // An unsuccessful response or an empty body keeps the current list and cache, and
                // shows no message, unlike a network failure. A change that has not reached the
                // server yet is sent again instead of being overwritten.
                if (CacheManager.hasUnsyncedTasks(getContext())) {
                    saveAndSync();
                } else if (response.isSuccessful() && response.body() != null) {
                    allTasks = response.body();
                    CacheManager.saveTasks(getContext(), allTasks);
                    filterAndDisplay();
                }
            }

            @Override
            public void onFailure(Call<List<TaskItem>> call, Throwable t) {
                if (getContext() == null) return;
                swipeRefresh.setRefreshing(false);
                Toast.makeText(getContext(), "Kunne ikke synkronisere oppgaver", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the visible list from scratch: each task in allTasks is classified against myEmail,
     * kept or dropped by the selected tab's rule, sorted, and handed to a new TaskAdapter. A
     * position outside 0 to 3, such as -1 when no tab is selected, matches no case and gives an
     * empty list.
     */
    private void filterAndDisplay() {
        List<TaskItem> filtered = new ArrayList<>();
        int selectedTab = tabLayout.getSelectedTabPosition();

        for (TaskItem task : allTasks) {
            boolean isParticipant = task.isUserParticipant(myEmail);
            boolean isMyCreated = task.getCreatedByEmail().equalsIgnoreCase(myEmail);
            boolean myStatus = task.getParticipantStatus(myEmail);
            
            // Sjekk om det er andre tildelte
            boolean hasOtherAssignees = false;
            // Any key other than myEmail, compared without case, counts; a map holding only the
            // current user gives false.
            for (String p : task.getAssigneeStatus().keySet()) {
                if (!p.equalsIgnoreCase(myEmail)) {
                    hasOtherAssignees = true;
                    break;
                }
            }

            // Sjekk om alle tildelte har fullført
            boolean allAssigneesCompleted = false;
            // An empty assignee map leaves this false, so a task with no assignees counts as
            // completed only through its own flag. Example: statuses me true and other false give
            // false, because one value is false.
            if (!task.getAssigneeStatus().isEmpty()) {
                allAssigneesCompleted = true;
                for (Boolean status : task.getAssigneeStatus().values()) {
                    if (!status) {
                        allAssigneesCompleted = false;
                        break;
                    }
                }
            }

            boolean isEffectivelyCompleted = task.isFullyCompleted() || allAssigneesCompleted;
            
            // Hvis alle har fullført, men flagget ikke er satt, så setter vi det
            if (isEffectivelyCompleted && !task.isFullyCompleted()) {
                // This changes the task object inside allTasks but does not save it; the flag
                // reaches the cache and server only with the next saveAndSync.
                task.setFullyCompleted(true);
            }

            // Example: assignees me true and other false, flag unset. The task is not effectively
            // completed and myStatus is true, so it leaves Mine, appears under Fullførte if
            // isUserParticipant counts the user, and appears under Alle regardless of the
            // checkbox.
            switch (selectedTab) {
                case 0: // Mine
                    if (isParticipant && !myStatus && !isEffectivelyCompleted) filtered.add(task);
                    break;
                case 1: // Fullførte
                    if (isEffectivelyCompleted || (isParticipant && myStatus)) filtered.add(task);
                    break;
                case 2: // Tildelt andre
                    if (isMyCreated && !isEffectivelyCompleted && hasOtherAssignees) filtered.add(task);
                    break;
                case 3: // Alle
                    if (cbShowCompleted.isChecked()) {
                        filtered.add(task);
                    } else {
                        if (!isEffectivelyCompleted) filtered.add(task);
                    }
                    break;
            }
        }

        // Sorter: Den med nærmest dato først. Oppgaver uten dato havner helt nederst.
        Collections.sort(filtered, (t1, t2) -> {
            // A due date of zero or below counts as no date.
            boolean t1HasDate = t1.getDueDate() > 0;
            boolean t2HasDate = t2.getDueDate() > 0;
            
            // Spesialsortering for Fullførte-fanen: Nyeste først (basert på dato)
            if (selectedTab == 1) {
                if (t1HasDate && !t2HasDate) return -1;
                if (!t1HasDate && t2HasDate) return 1;
                
                if (!t1HasDate && !t2HasDate) {
                    return t1.getTitle().compareToIgnoreCase(t2.getTitle());
                }
                
                // Nyeste datoer (størst epoch) først
                return Long.compare(t2.getDueDate(), t1.getDueDate());
            }

            if (t1HasDate && !t2HasDate) return -1;
            if (!t1HasDate && t2HasDate) return 1;
            
            if (!t1HasDate && !t2HasDate) {
                return t1.getTitle().compareToIgnoreCase(t2.getTitle());
            }
            
            // Den med nærmest dato (lavest epoch) først
            return Long.compare(t1.getDueDate(), t2.getDueDate());
        });

        // A new adapter replaces the old one on each call instead of updating it in place.
        adapter = new TaskAdapter(filtered, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onTaskClick(TaskItem task) {
        // The listeners receive no changed data except the task to delete or edit; each one
        // persists allTasks as it stands.
        TaskDetailsBottomSheet sheet = new TaskDetailsBottomSheet(task, new TaskDetailsBottomSheet.OnTaskChangeListener() {
            @Override
            public void onTaskChanged() {
                saveAndSync();
            }

            @Override
            public void onTaskDeleted(TaskItem task) {
                // List.remove matches through TaskItem.equals; if no element matches, the list is
                // unchanged but is still saved and sent.
                allTasks.remove(task);
                saveAndSync();
            }

            @Override
            public void onEditRequested(TaskItem task) {
                AddTaskBottomSheet editSheet = new AddTaskBottomSheet();
                // The edit sheet gets the same task object; onTaskAdded is ignored here because an
                // edit reports through onTaskUpdated.
                editSheet.setTaskToEdit(task);
                editSheet.setOnTaskAddedListener(new AddTaskBottomSheet.OnTaskAddedListener() {
                    @Override
                    public void onTaskAdded(TaskItem newTask) {}

                    @Override
                    public void onTaskUpdated(TaskItem updatedTask) {
                        // As with a new task, only allTasks is saved; updatedTask itself is not
                        // used.
                        saveAndSync();
                    }
                });
                editSheet.show(getChildFragmentManager(), "EditTask");
            }
        });
        sheet.show(getChildFragmentManager(), "TaskDetails");
    }

    @Override
    public void onStatusChanged(TaskItem task, boolean isCompleted) {
        // Sets only the current user's entry; saveAndSync then re-filters, so the row can move
        // tabs at once, for example from Mine to Fullførte when isCompleted is true.
        task.setParticipantStatus(myEmail, isCompleted);
        saveAndSync();
    }

    /**
     * Saves locally before the sync, so edits survive a sync failure. The cache stays marked as
     * unsynced until the server accepts the list, and a failure is shown. The full list is sent on
     * every change.
     */
    private void saveAndSync() {
        // The application context is captured so the callbacks can save and show a toast after the
        // fragment is gone; requireContext throws if the fragment is not attached when this runs.
        Context context = requireContext().getApplicationContext();
        CacheManager.saveTasks(context, allTasks);
        // Marked unsynced before the request, so a fetch that returns before this sync ends
        // re-sends the local list instead of overwriting it.
        CacheManager.setTasksUnsynced(context, true);
        filterAndDisplay();
        RetrofitClient.getApiService().syncTasks(allTasks).enqueue(new Callback<JsonElement>() {
            @Override public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // A non-2xx reply is routed into onFailure with its status code, so it keeps the
                // unsynced mark and shows the same message as a network error.
                if (response.isSuccessful()) CacheManager.setTasksUnsynced(context, false);
                else onFailure(call, new IOException("HTTP " + response.code()));
            }
            @Override public void onFailure(Call<JsonElement> call, Throwable t) {
                CacheManager.setTasksUnsynced(context, true);
                Toast.makeText(context, "Kunne ikke synkronisere oppgaver", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
