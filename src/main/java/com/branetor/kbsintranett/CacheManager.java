/*
 * Keeps offline copies of calendar events, news posts, handbook items and tasks as JSON files in
 * the app's private storage. Fetch timestamps and an unsynced-tasks flag go in one
 * SharedPreferences file. Each save hands serialising and writing to a single background thread,
 * while loads read and parse on the calling thread. A lock on the class keeps a load from running
 * during a file write. The getters return an empty list when a file is missing or unreadable, and
 * isCacheValid compares the saved timestamps with an age the caller chooses.
 */
package com.branetor.kbsintranett;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheManager {
    private static final String TAG = "CacheManager";
    private static final Gson gson = new Gson();
    /** Runs the file writes one at a time, in the order the saves were made. */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    private static final String PREFS_CACHE = "kbs_cache_prefs";
    /**
     * Names within the app's files directory. Each save replaces the whole file.
     */
    private static final String FILE_CALENDAR = "cache_calendar.json";
    private static final String FILE_NEWS = "cache_news.json";
    private static final String FILE_HANDBOOK = "cache_handbook.json";

    // Filnavn for oppgavene
    private static final String FILE_TASKS = "cache_tasks.json";

    // --- KALENDER ---
    public static void saveCalendarEvents(Context context, List<CalendarEvent> events) {
        saveList(context, FILE_CALENDAR, events);
        // The timestamp is written right away, while the file write may still be waiting on the
        // writer thread.
        setLastFetchTime(context, "calendar");
    }

    public static List<CalendarEvent> getCachedCalendarEvents(Context context) {
        List<CalendarEvent> list = loadList(context, FILE_CALENDAR, new TypeToken<List<CalendarEvent>>(){}.getType());
        // Callers always get a list, never null.
        return list != null ? list : new ArrayList<>();
    }

    // --- NYHETER ---
    public static void saveNewsPosts(Context context, List<WpPost> posts) {
        saveList(context, FILE_NEWS, posts);
        setLastFetchTime(context, "news");
    }

    public static List<WpPost> getCachedNewsPosts(Context context) {
        List<WpPost> list = loadList(context, FILE_NEWS, new TypeToken<List<WpPost>>(){}.getType());
        return list != null ? list : new ArrayList<>();
    }

    // --- PERMHÅNDBOK ---
    public static void saveHandbookItems(Context context, List<HandbookItem> items) {
        // No timestamp is recorded here, so isCacheValid with the key "handbook" reads 0 and
        // returns false for any realistic age.
        saveList(context, FILE_HANDBOOK, items);
    }

    public static List<HandbookItem> getCachedHandbookItems(Context context) {
        List<HandbookItem> list = loadList(context, FILE_HANDBOOK, new TypeToken<List<HandbookItem>>(){}.getType());
        return list != null ? list : new ArrayList<>();
    }

    // --- OPPGAVER ---
    public static void saveTasks(Context context, List<TaskItem> tasks) {
        saveList(context, FILE_TASKS, tasks);
        setLastFetchTime(context, "tasks");
    }

    public static List<TaskItem> getTasks(Context context) {
        List<TaskItem> list = loadList(context, FILE_TASKS, new TypeToken<List<TaskItem>>(){}.getType());
        return list != null ? list : new ArrayList<>();
    }

    /** Set while the cached tasks hold a change that the server has not accepted yet. */
    public static void setTasksUnsynced(Context context, boolean unsynced) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
        // Stored in the same prefs file as the timestamps, under a key that does not end in
        // "_timestamp".
        prefs.edit().putBoolean("tasks_unsynced", unsynced).apply();
    }

    public static boolean hasUnsyncedTasks(Context context) {
        // False when the flag was never set.
        return context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE).getBoolean("tasks_unsynced", false);
    }

    // --- HJELPEMETODER ---

    private static void setLastFetchTime(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
        // For example, the key "news" is stored as "news_timestamp".
        prefs.edit().putLong(key + "_timestamp", System.currentTimeMillis()).apply();
    }

    public static boolean isCacheValid(Context context, String key, int maxAgeMinutes) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
        long lastTime = prefs.getLong(key + "_timestamp", 0);
        long diff = System.currentTimeMillis() - lastTime;
        // For example, maxAgeMinutes 15 gives 900,000 ms. A cache saved 10 minutes ago (diff
        // 600,000) is valid. A key never saved has lastTime 0, so diff is the whole current time
        // and the check fails.
        return diff < (maxAgeMinutes * 60 * 1000L);
    }

    public static void invalidateCache(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
        // Removing the timestamp makes the next isCacheValid call report the cache as stale. The
        // file itself is kept and still loads.
        prefs.edit().remove(key + "_timestamp").apply();
    }

    private static <T> void saveList(Context context, String filename, List<T> list) {
        // A null list writes nothing, so the previous file stays in place.
        if (context == null || list == null) return;
        // The write happens on a background thread and returns at once. A load right after a save
        // may still see the old file; a load never sees a file half written.
        writer.execute(() -> {
            try {
                // Gson reads the list later on the writer thread, not at the moment of the call,
                // so changes the caller makes to it afterwards can end up in the file.
                String json = gson.toJson(list);
                synchronized (CacheManager.class) {
                    try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                        // getBytes uses the platform default charset, which is UTF-8 on Android,
                        // the same one the InputStreamReader in loadList uses.
                        fos.write(json.getBytes());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Feil ved lagring av cache: " + filename, e);
            }
        });
    }

    /**
     * As a static synchronized method, it takes the same CacheManager.class lock as the write
     * block in saveList.
     */
    private static synchronized <T> List<T> loadList(Context context, String filename, Type type) {
        if (context == null) return null;
        File file = new File(context.getFilesDir(), filename);
        // A missing file, as before the first save, gives null, which the public getters turn into
        // an empty list.
        if (!file.exists()) return null;
        try (FileInputStream fis = context.openFileInput(filename);
             InputStreamReader isr = new InputStreamReader(fis);
             BufferedReader bufferedReader = new BufferedReader(isr)) {
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks. Gson's default output escapes newlines inside strings,
            // so joining the lines with no separator keeps the JSON intact.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            return gson.fromJson(sb.toString(), type);
        } catch (Exception e) {
            Log.e(TAG, "Feil ved lesing av cache: " + filename, e);
            // A corrupt or unparsable file is reported the same way as a missing one.
            return null;
        }
    }
}
