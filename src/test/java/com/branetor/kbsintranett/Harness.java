package com.branetor.kbsintranett;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.DeviceCalendarProvider;
import wordpress.IntranetServer;

/** Drives the app as a person would, against the intranet stand-in. */
final class Harness {
    private Harness() {}

    /** For each test, a fresh stand-in server with its seeded data, stopped afterwards. */
    static final class Intranet extends ExternalResource {
        IntranetServer server;

        @Override
        protected void before() throws Exception {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** A fresh stand-in server with its seeded data, and the app pointed at it with no session. */
    static IntranetServer startServer() throws Exception {
        IntranetServer server = new IntranetServer(0, Paths.get("stubs/wordpress/data"));
        server.start();
        System.setProperty("kbs.baseUrl", server.baseUrl());
        UserManager.getInstance().logout();
        UserManager.getInstance().setFcmToken(null);
        RetrofitClient.clearClient();
        return server;
    }

    /** The last launched MainActivity's controller, for a recreation as on a rotation. */
    static ActivityController<MainActivity> controller;

    /** MainActivity, with the calendar and notification permissions that a user would grant. */
    static MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * The phone's calendar: a work calendar on the company account with one event in three days and
     * one at the time of the intranet's "Allmøte", and a private calendar that the app leaves out.
     */
    static void seedDeviceCalendar() {
        Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long work = calendar(resolver, "kari.admin@company.example");
        long personal = calendar(resolver, "privat@mail.example");
        LocalDate today = LocalDate.now();
        event(resolver, work, "Tannlege", today.plusDays(3).atTime(8, 0));
        event(resolver, work, "Allmøte", today.plusDays(2).atTime(9, 0));
        event(resolver, personal, "Privat middag", today.plusDays(1).atTime(19, 0));
    }

    private static long calendar(ContentResolver resolver, String account) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        return ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    private static void event(ContentResolver resolver, long calendarId, String title, LocalDateTime start) {
        long millis = start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, millis);
        values.put(CalendarContract.Events.DTEND, millis + 3_600_000);
        resolver.insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /** Taps the sign-in button and answers Google's sign-in screen with the given account. */
    static void signIn(MainActivity activity, String email, String name) {
        System.setProperty("google.signin.email", email);
        System.setProperty("google.signin.name", name);
        activity.findViewById(R.id.sign_in_button).performClick();
        idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        shadow.clearNextStartedActivities();
        waitFor(() -> destination(activity) != R.id.navigation_login
                || !((TextView) activity.findViewById(R.id.status_text)).getText().toString().startsWith("Logger"));
    }

    /** Every row of the list, bound as the screen binds it, whether scrolled into view or not. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The shown texts of a view and its children, joined by " | ". */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(child);
            }
        }
        return sb.toString();
    }

    static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) texts.add(text(row));
        return texts;
    }

    /** Taps the first row whose text contains the given text. */
    static void tapRow(RecyclerView list, String containing) {
        for (View row : rows(list)) {
            if (text(row).contains(containing)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row with " + containing + " in " + rowTexts(list));
    }

    /** The stand-in's answer to a GET, with the app's session, as JSON. */
    static JsonElement serverJson(String path) throws Exception {
        Request request = new Request.Builder().url(RetrofitClient.getBaseUrl() + path)
                .header("Cookie", UserManager.getInstance().getCookie()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string());
        }
    }

    /** The fragment the navigation graph shows now. */
    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static void navigate(MainActivity activity, int destination) {
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(destination);
        idle();
    }

    static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
