/*
 * Builds the home screen as one scrolling list with three sections: up to three upcoming calendar
 * events, up to three of the user's open tasks, and all news posts. refreshData first shows cached
 * data, then fetches from the server only when a refresh is forced or a cache is older than its
 * TTL. Each fetch callback replaces one of the three list fields, calls checkLoadingComplete and
 * so rebuilds the list. activeNetworkCalls counts the fetches still pending, and a 10-second
 * timeout clears the spinners if they stall. Clicks reported by HomeAdapter either navigate or
 * open bottom sheets, and task edits are saved to the cache and then synced.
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
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment implements HomeAdapter.OnHomeClickListener {

    private RecyclerView recyclerView;
    private ProgressBar mainProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Replaced by a new instance on every rebuild in buildAndDisplayList.
     */
    private HomeAdapter adapter;
    /**
     * Data that buildAndDisplayList renders. Cache loads and successful fetches assign whole new
     * lists to these fields, while task edits change items in place.
     */
    private List<CalendarEvent> currentEvents = new ArrayList<>();
    private List<WpPost> currentNews = new ArrayList<>();
    private List<TaskItem> currentTasks = new ArrayList<>();

    /**
     * Number of fetches still pending from the latest refresh. It is set to 3 before the three
     * fetches start, drops by one in each checkLoadingComplete, and the timeout sets it back to 0.
     */
    private int activeNetworkCalls = 0;
    /**
     * The timeout is posted on the main looper, so forceStopLoading runs on the UI thread
     * alongside the fetch callbacks.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable timeoutRunnable = this::forceStopLoading;

    /**
     * The same 60-minute age limit is checked for the calendar, news and tasks cache keys.
     */
    private static final int CACHE_TTL_MINUTES = 60;

    private ActivityResultLauncher<String> requestPermissionLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered in onCreate because activity-result registration must happen
        // before the fragment is started. Only a granted permission starts a forced refresh; a
        // refusal would otherwise ask again at once.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> { if (isGranted) refreshData(true); }
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mainProgressBar = view.findViewById(R.id.main_loading_spinner);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_home);

        recyclerView = view.findViewById(R.id.main_recycler_view);
        // The layout manager is set once, and only the adapter is swapped on each rebuild.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Pull-to-refresh always goes to the network, whatever the age of the caches.
        swipeRefreshLayout.setOnRefreshListener(() -> refreshData(true));

        // Last inn cache og tegn UI umiddelbart
        refreshData(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending timeout so that forceStopLoading cannot run against this view after it
        // is torn down.
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * With forceRefresh false, the method renders cached data and fetches only when at least one
     * of the three caches is stale. With true, it always fetches.
     */
    private void refreshData(boolean forceRefresh) {
        // Cache reads and the device calendar query run off the main thread. The context is
        // checked first because the fragment may already be detached when the thread starts.
        new Thread(() -> {
            if (getContext() == null) return;

            List<CalendarEvent> calCache = CacheManager.getCachedCalendarEvents(getContext());
            List<CalendarEvent> deviceEvents = CalendarManager.getDeviceEvents(getContext(), true);

            for (CalendarEvent e : calCache) CalendarManager.formatEventForUI(e);
            List<CalendarEvent> mergedEvents = CalendarManager.mergeAndSort(calCache, deviceEvents);

            List<WpPost> newsCache = CacheManager.getCachedNewsPosts(getContext());
            formatNewsDates(newsCache);

            List<TaskItem> tasksCache = CacheManager.getTasks(getContext());

            // Fields and views are touched only after posting back to the main thread. The isAdded
            // check drops the result if the fragment left while the worker was running.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isAdded()) return;

                currentEvents = mergedEvents;
                currentNews = newsCache;
                currentTasks = tasksCache;

                // Drawing the cached data here fills the screen before any network reply arrives.
                buildAndDisplayList();

                boolean isCalValid = CacheManager.isCacheValid(getContext(), "calendar", CACHE_TTL_MINUTES);
                boolean isNewsValid = CacheManager.isCacheValid(getContext(), "news", CACHE_TTL_MINUTES);
                boolean isTasksValid = CacheManager.isCacheValid(getContext(), "tasks", CACHE_TTL_MINUTES);

                // For example, if all three caches were saved less than 60 minutes ago and the
                // user did not pull to refresh, only the loaders are hidden and no request is
                // sent.
                if (!forceRefresh && isCalValid && isNewsValid && isTasksValid) {
                    stopLoaders();
                    return;
                }

                // The full-screen spinner appears only when there is nothing at all to show.
                // Otherwise the swipe indicator is shown only for a forced refresh, so a
                // background refresh of stale data shows no indicator.
                if (currentNews.isEmpty() && currentTasks.isEmpty() && currentEvents.isEmpty() && mainProgressBar != null) {
                    mainProgressBar.setVisibility(View.VISIBLE);
                } else if (forceRefresh && swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(true);
                }

                // The counter must be set before the fetches start because their callbacks
                // decrement it, and 3 matches the three calls below. Any earlier timeout is
                // removed so that it cannot end this refresh early.
                activeNetworkCalls = 3;
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, 10000);

                fetchCalendarData();
                fetchNewsData();
                fetchTaskData();

            });
        }).start();
    }

    private void stopLoaders() {
        if (mainProgressBar != null) mainProgressBar.setVisibility(View.GONE);
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Runs when the 10-second timeout fires, and acts only if fetches are still pending. Callbacks
     * that arrive later still go through checkLoadingComplete, which brings the counter back to 0
     * and redraws with their data.
     */
    private void forceStopLoading() {
        if (activeNetworkCalls > 0) {
            activeNetworkCalls = 0;
            stopLoaders();
            buildAndDisplayList();
        }
    }

    /**
     * Without calendar permission the server fetch is skipped and counted as finished right away.
     * If the permission is then granted, the dialog's result starts a new forced refresh.
     */
    private void fetchCalendarData() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_CALENDAR) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(android.Manifest.permission.READ_CALENDAR);
            checkLoadingComplete();
            return;
        }
        RetrofitClient.getApiService().getCalendarEvents().enqueue(new Callback<List<CalendarEvent>>() {
            @Override
            public void onResponse(@NonNull Call<List<CalendarEvent>> call, @NonNull Response<List<CalendarEvent>> response) {
                // After the fragment has left there is no context to cache or schedule with.
                if (getContext() == null) return;
                if (response.isSuccessful() && response.body() != null) {
                    List<CalendarEvent> intrEvents = response.body();
                    Context context = getContext();
                    CacheManager.saveCalendarEvents(getContext(), intrEvents);
                    AlarmScheduler.scheduleAlarmsForEvents(getContext(), intrEvents);

                    // Device events are re-read and merged on a worker thread. The counter is
                    // decremented only after the merged list is posted back, so the loaders stay
                    // visible until the merge is done.
                    new Thread(() -> {
                        List<CalendarEvent> localEvents = CalendarManager.getDeviceEvents(context, true);
                        for (CalendarEvent e : intrEvents) CalendarManager.formatEventForUI(e);
                        List<CalendarEvent> merged = CalendarManager.mergeAndSort(intrEvents, localEvents);

                        new Handler(Looper.getMainLooper()).post(() -> {
                            currentEvents = merged;
                            checkLoadingComplete();
                        });
                    }).start();
                } else { checkLoadingComplete(); }
            }
            // A failed call still counts as finished, so the loaders are not kept waiting for it.
            @Override
            public void onFailure(@NonNull Call<List<CalendarEvent>> call, @NonNull Throwable t) { checkLoadingComplete(); }
        });
    }

    private void fetchNewsData() {
        RetrofitClient.getApiService().getPosts().enqueue(new Callback<List<WpPost>>() {
            @Override
            public void onResponse(@NonNull Call<List<WpPost>> call, @NonNull Response<List<WpPost>> response) {
                // Only a successful response with a body replaces the news. Otherwise the cached
                // list stays on screen, and either way the call counts as done.
                if (getContext() == null) return;
                if (response.isSuccessful() && response.body() != null) {
                    currentNews = response.body();
                    CacheManager.saveNewsPosts(getContext(), currentNews);
                    formatNewsDates(currentNews);
                }
                checkLoadingComplete();
            }
            @Override
            public void onFailure(@NonNull Call<List<WpPost>> call, @NonNull Throwable t) { checkLoadingComplete(); }
        });
    }

    private void fetchTaskData() {
        RetrofitClient.getApiService().getTasks().enqueue(new Callback<List<TaskItem>>() {
            @Override
            public void onResponse(@NonNull Call<List<TaskItem>> call, @NonNull Response<List<TaskItem>> response) {
                // Same pattern as the news fetch: a failed or empty response keeps the cached
                // tasks, and so does a change that has not reached the server yet, which is sent
                // again.
                if (getContext() == null) return;
                if (CacheManager.hasUnsyncedTasks(getContext())) {
                    saveAndSyncTasks();
                } else if (response.isSuccessful() && response.body() != null) {
                    currentTasks = response.body();
                    CacheManager.saveTasks(getContext(), currentTasks);
                }
                checkLoadingComplete();
            }
            @Override
            public void onFailure(@NonNull Call<List<TaskItem>> call, @NonNull Throwable t) { checkLoadingComplete(); }
        });
    }

    /**
     * Rewrites each post's date string in place from the yyyy-MM-dd'T'HH:mm:ss form to dd. MMM
     * yyyy, with the month name taken from the default locale. Values without a "T", such as ones
     * already converted, are left alone, and a value that fails to parse keeps its original text.
     */
    private void formatNewsDates(List<WpPost> posts) {
        if (posts == null) return;
        // New formatters are made on each call because SimpleDateFormat is not thread-safe, and
        // this method runs both on worker threads and on the main thread.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd. MMM yyyy", Locale.getDefault());

        for (WpPost post : posts) {
            try {
                if (post.date != null && post.date.contains("T")) {
                    post.date = outputFormat.format(inputFormat.parse(post.date));
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Called once for each finished fetch. Every call redraws, so results show up as they arrive.
     * When the counter reaches zero, the timeout is cancelled and the loaders are hidden. Clamping
     * to 0 covers calls that come after forceStopLoading has already zeroed the counter.
     */
    private synchronized void checkLoadingComplete() {
        activeNetworkCalls--;
        buildAndDisplayList();

        if (activeNetworkCalls <= 0) {
            activeNetworkCalls = 0;
            timeoutHandler.removeCallbacks(timeoutRunnable);
            stopLoaders();
        }
    }

    /**
     * Rebuilds the whole row list from the three fields, in section order events, tasks, then
     * news, and attaches a new adapter to it.
     */
    private void buildAndDisplayList() {
        if (!isAdded()) return;

        List<Object> combinedList = new ArrayList<>();
        String myEmail = UserManager.getInstance().getUserEmail();

        combinedList.add(new HomeAdapter.SectionTitleItem("Kommende hendelser", HomeAdapter.SectionTitleItem.TYPE_CALENDAR));
        // An event is kept when its raw date string compares equal to or later than today's
        // yyyy-MM-dd string. Only the first three such events, in the order of currentEvents, are
        // shown.
        String todayStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        int eventCount = 0;
        if (currentEvents != null) {
            for (CalendarEvent event : currentEvents) {
                if (event.getRawDate() != null && event.getRawDate().compareTo(todayStr) >= 0) {
                    combinedList.add(event);
                    eventCount++;
                    if (eventCount >= 3) break;
                }
            }
        }

        combinedList.add(new HomeAdapter.SectionTitleItem("Mine oppgaver", HomeAdapter.SectionTitleItem.TYPE_TASKS));

        List<TaskItem> personalTasks = new ArrayList<>();
        if (currentTasks != null) {
            for (TaskItem t : currentTasks) {
                boolean isAssignedToMe = t.isUserParticipant(myEmail);
                boolean iHaveFinished = t.getParticipantStatus(myEmail);
                boolean taskIsFullyDone = t.isFullyCompleted();

                // Vis kun aktive oppgaver som jeg er tildelt
                if (isAssignedToMe && !iHaveFinished && !taskIsFullyDone) {
                    personalTasks.add(t);
                }
            }
        }

        if (personalTasks.isEmpty()) {
            combinedList.add(new HomeAdapter.EmptyTasksItem());
        } else {
            // Tasks with a due date above 0 come first, in ascending due-date order. Tasks without
            // one follow, sorted by title ignoring case. For example, the items due 200, "b", due
            // 100, "A" end up as due 100, due 200, "A", "b", and the first three of these are
            // shown.
            Collections.sort(personalTasks, (t1, t2) -> {
                boolean h1 = t1.getDueDate() > 0;
                boolean h2 = t2.getDueDate() > 0;
                if (h1 && !h2) return -1;
                if (!h1 && h2) return 1;
                if (!h1 && !h2) return t1.getTitle().compareToIgnoreCase(t2.getTitle());
                return Long.compare(t1.getDueDate(), t2.getDueDate());
            });

            int taskLimit = Math.min(personalTasks.size(), 3);
            for (int i = 0; i < taskLimit; i++) {
                combinedList.add(personalTasks.get(i));
            }
        }

        // News is not capped, so every current post is added after the tasks.
        combinedList.add(new HomeAdapter.SectionTitleItem("Siste nytt", HomeAdapter.SectionTitleItem.TYPE_NEWS));
        if (currentNews != null) combinedList.addAll(currentNews);

        adapter = new HomeAdapter(combinedList, this);
        recyclerView.setAdapter(adapter);
    }

    // --- Klikk-håndtering ---
    @Override public void onCreateEventClick() { Navigation.findNavController(getView()).navigate(R.id.navigation_create_event); }
    @Override public void onViewAllCalendarClick() { Navigation.findNavController(getView()).navigate(R.id.navigation_calendar_full); }
    @Override public void onViewAllNewsClick() { Navigation.findNavController(getView()).navigate(R.id.navigation_news_full); }
    @Override public void onViewAllTasksClick() { Navigation.findNavController(getView()).navigate(R.id.navigation_tasks); }

    @Override
    public void onCalendarItemClick(CalendarEvent event) {
        CalendarDetailsBottomSheet sheet = new CalendarDetailsBottomSheet(event);
        // Any change made in the event sheet starts a forced refresh from the server.
        sheet.setOnEventChangeListener(() -> refreshData(true));
        sheet.show(getParentFragmentManager(), "CalendarDetails");
    }

    @Override
    public void onNewsItemClick(WpPost post) {
        Bundle b = new Bundle(); b.putSerializable("post_data", post);
        Navigation.findNavController(getView()).navigate(R.id.navigation_news_detail, b);
    }

    @Override
    public void onTaskItemClick(TaskItem task) {
        // All of the sheet's change paths end in saveAndSyncTasks. A deletion first removes the
        // task from currentTasks so that the removal is both cached and synced.
        TaskDetailsBottomSheet sheet = new TaskDetailsBottomSheet(task, new TaskDetailsBottomSheet.OnTaskChangeListener() {
            @Override public void onTaskChanged() { saveAndSyncTasks(); }
            @Override public void onTaskDeleted(TaskItem t) { currentTasks.remove(t); saveAndSyncTasks(); }
            @Override
            public void onEditRequested(TaskItem t) {
                AddTaskBottomSheet ed = new AddTaskBottomSheet();
                ed.setTaskToEdit(t);
                ed.setOnTaskAddedListener(new AddTaskBottomSheet.OnTaskAddedListener() {
                    @Override public void onTaskAdded(TaskItem nt) { }
                    @Override public void onTaskUpdated(TaskItem ut) { saveAndSyncTasks(); }
                });
                ed.show(getChildFragmentManager(), "EditTask");
            }
        });
        sheet.show(getChildFragmentManager(), "TaskDetails");
    }

    @Override
    public void onTaskStatusChanged(TaskItem task, boolean isChecked) {
        String myEmail = UserManager.getInstance().getUserEmail();
        // Sets the current user's own status. When the user is also the task's creator and checks
        // it, the whole task is marked completed. In both cases the redraw drops the task from
        // "Mine oppgaver".
        task.setParticipantStatus(myEmail, isChecked);
        if (task.getCreatedByEmail().equalsIgnoreCase(myEmail) && isChecked) task.setFullyCompleted(true);
        saveAndSyncTasks();
    }

    /**
     * The cache and the list are updated before the server call, so the screen does not wait on
     * it. The full task list is sent; the cache stays marked as unsynced until the server accepts
     * it, and a failure is shown.
     */
    private void saveAndSyncTasks() {
        Context context = requireContext().getApplicationContext();
        CacheManager.saveTasks(context, currentTasks);
        CacheManager.setTasksUnsynced(context, true);
        buildAndDisplayList();
        RetrofitClient.getApiService().syncTasks(currentTasks).enqueue(new Callback<JsonElement>() {
            @Override public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {
                if (response.isSuccessful()) CacheManager.setTasksUnsynced(context, false);
                else onFailure(call, new IOException("HTTP " + response.code()));
            }
            @Override public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable t) {
                CacheManager.setTasksUnsynced(context, true);
                Toast.makeText(context, "Kunne ikke synkronisere oppgaver", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
