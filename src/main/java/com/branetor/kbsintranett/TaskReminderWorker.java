package com.branetor.kbsintranett;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

public class TaskReminderWorker extends Worker {

    public TaskReminderWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        List<TaskItem> tasks = CacheManager.getTasks(context);
        String myEmail = UserManager.getInstance().getUserEmail();
        long now = System.currentTimeMillis();

        for (TaskItem task : tasks) {
            // Vi sender varsling hvis:
            // 1. Varsling er aktivert for oppgaven
            // 2. Oppgaven ikke er fullført
            // 3. Du selv har IKKE fullført den personlige delen
            // 4. Oppgaven er forfalt eller forfaller snart (neste 24 timer)
            if (task.isNotificationsEnabled() && !task.isFullyCompleted() && !task.getParticipantStatus(myEmail)) {
                // Negative when the deadline has passed; with no due date (0) it is hugely
                // negative, hence the dueDate > 0 check below.
                long diff = task.getDueDate() - now;
                
                // Varsle hvis frist er om mindre enn 24 timer
                if (diff > 0 && diff < 24 * 60 * 60 * 1000) {
                    NotificationHelper.showNotification(context, "Frist i dag!", "Oppgaven '" + task.getTitle() + "' forfaller snart.");
                } else if (task.getDueDate() > 0 && diff < 0) {
                    // Varsle om forsinkelse
                    NotificationHelper.showNotification(context, "Over frist!", "Oppgaven '" + task.getTitle() + "' er forsinket.");
                }
            }
        }

        // Always reports success, so each run sends its reminders again with no record of earlier
        // notifications.
        return Result.success();
    }
}
