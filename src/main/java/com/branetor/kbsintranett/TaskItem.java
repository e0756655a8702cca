/*
 * Serializable task model: title, description, due date, creator, a completion flag per assignee,
 * and notification and fully-completed flags. The constructor assigns a random UUID and records
 * the currently signed-in user as creator. Assignee statuses and the fully-completed flag are
 * independent; nothing in this class derives one from the other.
 */
package com.branetor.kbsintranett;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TaskItem implements Serializable {
    private String id;
    private String title;
    private String description;
    /**
     * Epoch milliseconds, as the views pass it to new Date. A value of 0 or less is treated as no
     * deadline by every view.
     */
    private long dueDate;
    private String createdByEmail;
    private String createdByName;
    /**
     * Keyed by email with exact-case lookup, unlike the case-insensitive creator check in the
     * views.
     */
    private Map<String, Boolean> assigneeStatus = new HashMap<>();
    private boolean notificationsEnabled = true;
    private boolean isFullyCompleted = false;

    public TaskItem(String title, String description, long dueDate) {
        this.id = UUID.randomUUID().toString();
        this.title = title;
        this.description = description;
        this.dueDate = dueDate;
        this.createdByEmail = UserManager.getInstance().getUserEmail();
        this.createdByName = UserManager.getInstance().getUserDisplayName();
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public long getDueDate() { return dueDate; }
    public String getCreatedByEmail() { return createdByEmail; }
    public String getCreatedByName() { return createdByName; }
    public boolean isNotificationsEnabled() { return notificationsEnabled; }
    
    public boolean isFullyCompleted() { return isFullyCompleted; }

    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public void setDueDate(long dueDate) { this.dueDate = dueDate; }
    public void setNotificationsEnabled(boolean notificationsEnabled) { this.notificationsEnabled = notificationsEnabled; }
    public void setFullyCompleted(boolean fullyCompleted) { this.isFullyCompleted = fullyCompleted; }

    public void addAssignee(String email) {
        // Adding an existing assignee again resets their status to false.
        assigneeStatus.put(email, false);
    }

    public void setParticipantStatus(String email, boolean completed) {
        assigneeStatus.put(email, completed);
    }

    public boolean getParticipantStatus(String email) {
        // Unknown emails read as not completed, so a non-participant is never treated as finished
        // here.
        return assigneeStatus.getOrDefault(email, false);
    }

    public boolean isUserParticipant(String email) {
        return assigneeStatus.containsKey(email);
    }

    /**
     * Returns the live map, so callers can iterate it directly and any change they make lands in
     * this task.
     */
    public Map<String, Boolean> getAssigneeStatus() { return assigneeStatus; }
}
