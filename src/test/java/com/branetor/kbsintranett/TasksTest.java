/*
 * Exercises the task screens end to end: tabs that filter and sort per user, adding a task for
 * several people, ticking, editing and deleting. It also covers offline changes sent on the next
 * fetch, the reminder worker and the row adapter. Most tests sign in through openTasksAs, act on
 * the UI, then poll the server's task JSON until it agrees, because requests run asynchronously.
 * State shared across steps lives in the UserManager singleton, the Retrofit client and the
 * kbs.baseUrl property, which openTasksAs and offline reset.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 8 and 9: the task tabs, adding, ticking, editing and deleting, and the reminder worker. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    @Rule
    public final Harness.Intranet intranet = new Harness.Intranet();
    /**
     * Set by openTasksAs and by tests that launch or recreate the activity; every view helper
     * reads from it, so it must be current before they run.
     */
    private MainActivity activity;

    /** Signs in as the user (a fresh session) and opens the tasks screen on the given tab. */
    private void openTasksAs(String email, String name, int tab) {
        // Logging out and dropping the Retrofit client first keeps the previous user's session out
        // of the new sign-in, so a test can switch users midway.
        UserManager.getInstance().logout();
        RetrofitClient.clearClient();
        activity = Harness.launch();
        Harness.signIn(activity, email, name);
        Harness.navigate(activity, R.id.navigation_tasks);
        // Waits for the first load to end, so the tab chosen next filters the fetched list rather
        // than an empty one.
        Harness.waitFor(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_tasks)).isRefreshing());
        selectTab(tab);
    }

    /**
     * getTabAt gives null for an index past the last tab, which throws here; a subscriber has only
     * three tabs, so index 3 is valid only for the admin account.
     */
    private void selectTab(int tab) {
        ((TabLayout) activity.findViewById(R.id.task_tabs)).getTabAt(tab).select();
        Harness.idle();
    }

    private List<String> rows() {
        return Harness.rowTexts((RecyclerView) activity.findViewById(R.id.recycler_tasks));
    }

    /**
     * Appends each row title followed by ';', so two rows give "A;B;"; assertions on this string
     * check order and count as well as content.
     */
    private String titles() {
        StringBuilder sb = new StringBuilder();
        for (View row : Harness.rows(activity.findViewById(R.id.recycler_tasks))) {
            sb.append(Harness.text(row.findViewById(R.id.task_title))).append(';');
        }
        return sb.toString();
    }

    /**
     * Fetches the server's task list on every call and returns the first task whose title matches
     * exactly, or null when none does.
     */
    private JsonObject serverTask(String title) throws Exception {
        for (JsonElement t : Harness.serverJson("wp-json/kbs/v1/tasks").getAsJsonArray()) {
            if (t.getAsJsonObject().get("title").getAsString().equals(title)) return t.getAsJsonObject();
        }
        return null;
    }

    /** Ticks the named people in the latest multi-choice dialog and confirms. */
    private static void choose(String... names) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            boolean wanted = Arrays.asList(names).contains(list.getItemAtPosition(i).toString());
            if (wanted != list.isItemChecked(i)) list.performItemClick(null, i, i);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
    }

    /**
     * Looks up a bottom sheet by tag in the current screen fragment's child manager; the result is
     * null when no sheet with that tag is attached.
     */
    private DialogFragment sheet(String tag) {
        return (DialogFragment) Harness.current(activity).getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Cuts the app off from the server (a closed port on this machine), or connects it again. */
    private void offline(boolean off) {
        // Port 1 on loopback normally has no listener, so connections are refused. Clearing the
        // client makes the next request build with the new base URL.
        System.setProperty("kbs.baseUrl", off ? "http://127.0.0.1:1/" : intranet.server.baseUrl());
        RetrofitClient.clearClient();
    }

    /**
     * Polls until the titled task exists on the server and passes the test; exceptions from the
     * fetch become AssertionError so the poll fails the test instead of swallowing them.
     */
    private void waitForServerTask(String title, java.util.function.Predicate<JsonObject> test) {
        Harness.waitFor(() -> {
            try {
                JsonObject task = serverTask(title);
                return task != null && test.test(task);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void twoUsersShareATask() throws Exception {
        // The people picker is clicked repeatedly until an AlertDialog is the latest dialog,
        // because a single click may not yet produce it.
        openTasksAs("ola.editor@firma.example", "Ola Hansen", 0);
        activity.findViewById(R.id.fab_add_task).performClick();
        Harness.idle();
        View add = sheet("AddTask").getView();
        ((EditText) add.findViewById(R.id.et_task_title)).setText("Bestille verktøy");
        Harness.waitFor(() -> {
            add.findViewById(R.id.btn_task_users).performClick();
            Harness.idle();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog;
        });
        choose("Ola Hansen", "Per Olsen");
        add.findViewById(R.id.btn_save_task).performClick();
        Harness.waitFor(() -> {
            try {
                return serverTask("Bestille verktøy") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The saved task records its creator's email and one status entry per assignee, two here.
        JsonObject saved = serverTask("Bestille verktøy");
        assertEquals("ola.editor@firma.example", saved.get("createdByEmail").getAsString());
        assertEquals(2, saved.getAsJsonObject("assigneeStatus").size());
        selectTab(2);
        assertTrue(titles().contains("Bestille verktøy"));

        // The second assignee sees the shared task on tab 0. Ticking it moves the task from tab 0
        // to tab 1 right away, before the server confirms.
        openTasksAs("per.ansatt@firma.example", "Per Olsen", 0);
        assertTrue(titles().contains("Bestille verktøy"));
        for (View row : Harness.rows(activity.findViewById(R.id.recycler_tasks))) {
            if (Harness.text(row).contains("Bestille verktøy")) row.findViewById(R.id.task_checkbox).performClick();
        }
        Harness.idle();
        assertFalse(titles().contains("Bestille verktøy"));
        selectTab(1);
        assertTrue(titles().contains("Bestille verktøy"));

        // The tick is sent in the background, so the test polls until this assignee's status is
        // true on the server.
        Harness.waitFor(() -> {
            try {
                return serverTask("Bestille verktøy").getAsJsonObject("assigneeStatus").get("per.ansatt@firma.example").getAsBoolean();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Back as the creator on tab 2, the row shows a deadline and progress 1/2, one of the two
        // assignees done.
        openTasksAs("ola.editor@firma.example", "Ola Hansen", 2);
        assertTrue(String.join("\n", rows()).contains("Bestille verktøy | Frist: "));
        assertTrue(String.join("\n", rows()).contains("Fremdrift: 1/2"));
    }

    @Test
    public void tabsFilterAndSortTheTasks() {
        // For the admin account each tab shows a different subset. Tab 3 shows the completed
        // checkbox; ticking it adds the completed task in the middle of the order, not at the end.
        openTasksAs("kari.admin@firma.example", "Kari Nordmann", 0);
        assertEquals("Levere timelister;", titles());
        selectTab(1);
        assertEquals("Rydde lageret;", titles());
        selectTab(2);
        assertEquals("Levere timelister;", titles());
        selectTab(3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cb_show_completed).getVisibility());
        assertEquals("Sjekke brannslukkere;Levere timelister;", titles());
        ((CheckBox) activity.findViewById(R.id.cb_show_completed)).setChecked(true);
        assertEquals("Sjekke brannslukkere;Rydde lageret;Levere timelister;", titles());

        // A subscriber gets three tabs, and tab 0 lists two tasks in this order.
        openTasksAs("per.ansatt@firma.example", "Per Olsen", 0);
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.task_tabs)).getTabCount());
        assertEquals("Sjekke brannslukkere;Levere timelister;", titles());
    }

    @Test
    public void theOwnerEditsKeepingStatusesAndDeletes() throws Exception {
        openTasksAs("kari.admin@firma.example", "Kari Nordmann", 2);
        Harness.tapRow(activity.findViewById(R.id.recycler_tasks), "Levere timelister");
        View details = sheet("TaskDetails").getView();
        // Owner actions are visible because the signed-in account owns this task.
        assertEquals(View.VISIBLE, details.findViewById(R.id.layout_owner_actions).getVisibility());
        details.findViewById(R.id.btn_edit_task).performClick();
        Harness.idle();

        View edit = sheet("EditTask").getView();
        // Waits until the editor has loaded the current assignees into the preview, so the picker
        // starts from them.
        Harness.waitFor(() -> !Harness.text(edit.findViewById(R.id.txt_users_preview)).isEmpty());
        edit.findViewById(R.id.btn_task_users).performClick();
        Harness.idle();
        // Changing the people keeps the saved status of anyone who stays: one kept assignee is
        // still true and the other is still false.
        choose("Kari Nordmann", "Ola Hansen");
        edit.findViewById(R.id.btn_save_task).performClick();
        Harness.waitFor(() -> {
            try {
                return serverTask("Levere timelister").getAsJsonObject("assigneeStatus").size() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JsonObject statuses = serverTask("Levere timelister").getAsJsonObject("assigneeStatus");
        assertTrue(statuses.get("ola.editor@firma.example").getAsBoolean());
        assertFalse(statuses.get("kari.admin@firma.example").getAsBoolean());

        // Delete removes the row at once; the server copy goes only when the request finishes, so
        // the test polls.
        Harness.tapRow(activity.findViewById(R.id.recycler_tasks), "Levere timelister");
        sheet("TaskDetails").getView().findViewById(R.id.btn_delete_task).performClick();
        Harness.idle();
        assertFalse(titles().contains("Levere timelister"));
        Harness.waitFor(() -> {
            try {
                return serverTask("Levere timelister") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theReminderWorkerNotifiesForOverdueTasksOnly() throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        List<WorkInfo> periodic = workManager.getWorkInfosForUniqueWork("task_reminders").get();
        // Exactly one periodic job is registered under this unique name by the time the test runs.
        assertEquals(1, periodic.size());
        // WorkManager keeps the application it was first started with across Robolectric's tests,
        // and its workers read that application's cache.
        Context context = ((WorkManagerImpl) workManager).getApplicationContext();

        // Granting POST_NOTIFICATIONS lets the worker post on Android versions that require it.
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        UserManager.getInstance().setUserData("Per Olsen", "per.ansatt@firma.example", null, null);
        // Both tasks are 3,600,000 ms, one hour, past due and assigned to the signed-in user. One
        // is fully completed, so only the other should notify.
        TaskItem overdue = new TaskItem("Sjekke brannslukkere", "", System.currentTimeMillis() - 3_600_000);
        overdue.addAssignee("per.ansatt@firma.example");
        TaskItem finished = new TaskItem("Rydde lageret", "", System.currentTimeMillis() - 3_600_000);
        finished.addAssignee("per.ansatt@firma.example");
        finished.setFullyCompleted(true);
        CacheManager.saveTasks(context, new ArrayList<>(Arrays.asList(overdue, finished)));
        // A cache file from earlier may be there already: wait until it holds these two tasks.
        Harness.waitFor(() -> {
            List<TaskItem> cached = CacheManager.getTasks(context);
            // Checking the first id as well as the size keeps a stale cache holding two other
            // tasks from passing.
            return cached.size() == 2 && cached.get(0).getId().equals(overdue.getId());
        });

        // A one-time request runs the worker now instead of waiting for the periodic schedule.
        OneTimeWorkRequest run = OneTimeWorkRequest.from(TaskReminderWorker.class);
        workManager.enqueue(run);
        Harness.waitFor(() -> {
            try {
                return workManager.getWorkInfoById(run.getId()).get().getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        List<Notification> shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        // The periodic run may come too, and can only repeat the overdue task's notification.
        assertFalse(shown.isEmpty());
        for (Notification notification : shown) {
            assertEquals("Over frist!", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Oppgaven 'Sjekke brannslukkere' er forsinket.", notification.extras.getString(Notification.EXTRA_TEXT));
            // Each notification must carry a content intent to fire when it is tapped.
            assertNotNull(notification.contentIntent);
        }
    }

    @Test
    public void anEditMadeOfflineKeepsItsPeopleAndReachesTheServerLater() {
        // Offline, fetching people fails with a toast, yet saving keeps the three existing
        // assignees and shows progress 1/3.
        openTasksAs("kari.admin@firma.example", "Kari Nordmann", 2);
        offline(true);
        Harness.tapRow(activity.findViewById(R.id.recycler_tasks), "Levere timelister");
        sheet("TaskDetails").getView().findViewById(R.id.btn_edit_task).performClick();
        Harness.waitFor(() -> ShadowToast.showedToast("Kunne ikke hente personer"));
        View edit = sheet("EditTask").getView();
        ((EditText) edit.findViewById(R.id.et_task_title)).setText("Levere timelister i dag");
        edit.findViewById(R.id.btn_save_task).performClick();
        Harness.waitFor(() -> ShadowToast.showedToast("Kunne ikke synkronisere oppgaver"));
        // The edited title shows locally although the sync failed.
        assertTrue(String.join("\n", rows()).contains("Levere timelister i dag | Frist: "));
        assertTrue(String.join("\n", rows()).contains("Fremdrift: 1/3"));

        // Back online, the next fetch sends the edit instead of overwriting it.
        offline(false);
        // Opening tasks again triggers a fetch that must send the pending edit, so the server ends
        // with the new title and three statuses.
        Harness.navigate(activity, R.id.navigation_tasks);
        waitForServerTask("Levere timelister i dag", t -> t.getAsJsonObject("assigneeStatus").size() == 3);
    }

    @Test
    public void aTickOnHomeMadeOfflineReachesTheServerLater() {
        // Signs in through the tasks screen, then goes home, where tasks are listed with
        // checkboxes too.
        openTasksAs("per.ansatt@firma.example", "Per Olsen", 0);
        Harness.navigate(activity, R.id.navigation_home);
        Harness.waitFor(() -> String.join("\n", Harness.rowTexts(activity.findViewById(R.id.main_recycler_view))).contains("Levere timelister"));
        // Going offline before the tick makes its sync fail; once the app is online again, opening
        // tasks sends the tick.
        offline(true);
        for (View row : Harness.rows(activity.findViewById(R.id.main_recycler_view))) {
            if (Harness.text(row).contains("Levere timelister")) row.findViewById(R.id.task_checkbox).performClick();
        }
        Harness.waitFor(() -> ShadowToast.showedToast("Kunne ikke synkronisere oppgaver"));
        offline(false);
        Harness.navigate(activity, R.id.navigation_tasks);
        waitForServerTask("Levere timelister", t -> t.getAsJsonObject("assigneeStatus").get("per.ansatt@firma.example").getAsBoolean());
    }

    @Test
    public void leavingTheScreenBeforeTheServerAnswersIsHarmless() {
        // Enters tasks and leaves at once, before its load can finish; executePendingTransactions
        // makes each navigation take effect immediately.
        activity = Harness.launch();
        Harness.signIn(activity, "per.ansatt@firma.example", "Per Olsen");
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        FragmentManager host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager();
        nav.navigate(R.id.navigation_tasks);
        host.executePendingTransactions();
        nav.popBackStack();
        host.executePendingTransactions();
        // Waits one real second so a late reply arrives after the screen is gone; the test passes
        // if nothing throws and home is still shown.
        long settle = System.currentTimeMillis() + 1000;
        Harness.waitFor(() -> System.currentTimeMillis() > settle);
        assertEquals(R.id.navigation_home, Harness.destination(activity));
    }

    @Test
    public void theDetailsSheetClosesWhenTheScreenIsRecreated() {
        openTasksAs("kari.admin@firma.example", "Kari Nordmann", 2);
        Harness.tapRow(activity.findViewById(R.id.recycler_tasks), "Levere timelister");
        assertNotNull(sheet("TaskDetails"));
        // Recreating the activity keeps the tasks destination but must not bring the details sheet
        // back.
        activity = Harness.controller.recreate().get();
        Harness.idle();
        assertEquals(R.id.navigation_tasks, Harness.destination(activity));
        assertNull(sheet("TaskDetails"));
    }

    @Test
    public void aRecycledRowLosesTheFinishedLook() {
        // Builds the adapter directly with no server or activity. The finished task is due in
        // 86,400,000 ms, one day, and the overdue one was due a day ago.
        UserManager.getInstance().setUserData("Per Olsen", "per.ansatt@firma.example", null, null);
        TaskItem finished = new TaskItem("Rydde lageret", "", System.currentTimeMillis() + 86_400_000);
        finished.addAssignee("per.ansatt@firma.example");
        finished.setFullyCompleted(true);
        TaskItem overdue = new TaskItem("Sjekke brannslukkere", "", System.currentTimeMillis() - 86_400_000);
        overdue.addAssignee("per.ansatt@firma.example");
        TaskAdapter adapter = new TaskAdapter(Arrays.asList(finished, overdue), null);
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
        parent.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(RuntimeEnvironment.getApplication()));
        // One holder is bound to the finished task and then reused for the overdue one, as
        // RecyclerView does. The second bind must clear the strike-through and set black text.
        TaskAdapter.ViewHolder row = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(row, 0);
        assertTrue((row.title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        adapter.bindViewHolder(row, 1);
        assertEquals(0, row.title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(Color.BLACK, row.title.getCurrentTextColor());
    }
}
