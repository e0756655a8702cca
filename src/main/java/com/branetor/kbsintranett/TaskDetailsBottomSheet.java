/*
 * Shows one task in a bottom sheet: its due date, an optional description, each assignee's status,
 * a notification switch and owner actions. The creator (matched by email, ignoring case) or an
 * admin gets a tickable checkbox per assignee plus delete and edit buttons; everyone else gets
 * read-only lines. Every toggle writes straight into the TaskItem passed in and then calls
 * onTaskChanged, so saving is the listener's job. Delete and edit only pass the task to the
 * listener and close the sheet. When a sheet is built with the no-argument constructor, task is
 * null and onCreateView dismisses it immediately.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class TaskDetailsBottomSheet extends BottomSheetDialogFragment {

    private TaskItem task;
    /**
     * Task and listener live only in these fields, not in the fragment arguments, which is why a
     * recreated sheet has neither.
     */
    private OnTaskChangeListener listener;

    public interface OnTaskChangeListener {
        void onTaskChanged();
        void onTaskDeleted(TaskItem task);
        void onEditRequested(TaskItem task);
    }

    public TaskDetailsBottomSheet(TaskItem task, OnTaskChangeListener listener) {
        this.task = task;
        this.listener = listener;
    }

    /**
     * Used by the framework when it recreates the sheet, for example after a rotation. The task and
     * the listener are not kept across that, so such a sheet closes itself.
     */
    public TaskDetailsBottomSheet() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (task == null) {
            // A null view is returned after dismissing, so no other line in this method runs
            // without a task.
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.bottom_sheet_task_details, container, false);

        TextView titleView = view.findViewById(R.id.detail_task_title);
        TextView dateView = view.findViewById(R.id.detail_task_date);
        TextView descView = view.findViewById(R.id.detail_task_desc);
        LinearLayout containerParticipants = view.findViewById(R.id.container_participants_status);
        SwitchMaterial switchNotifications = view.findViewById(R.id.switch_notifications);
        LinearLayout layoutOwnerActions = view.findViewById(R.id.layout_owner_actions);
        Button btnDelete = view.findViewById(R.id.btn_delete_task);
        Button btnEdit = view.findViewById(R.id.btn_edit_task);
        Button btnClose = view.findViewById(R.id.btn_close_details);

        titleView.setText(task.getTitle());
        
        if (task.getDueDate() > 0) {
            // Full weekday and month names, with the year, in the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd. MMMM yyyy", Locale.getDefault());
            dateView.setText("Frist: " + sdf.format(new Date(task.getDueDate())));
        } else {
            dateView.setText("Ingen frist");
        }
        
        // The description view is only ever made visible here. When the description is null or
        // empty, it keeps whatever visibility the layout gives it.
        if (task.getDescription() != null && !task.getDescription().isEmpty()) {
            descView.setText(task.getDescription());
            descView.setVisibility(View.VISIBLE);
        }

        // Vis deltakerliste og tillat avhuking for eier
        containerParticipants.removeAllViews();
        UserManager um = UserManager.getInstance();
        String myEmail = um.getUserEmail();
        // The creator email is dereferenced here, so a task shown in this sheet must have one.
        // Admins get owner rights even on tasks they did not create.
        boolean isOwner = task.getCreatedByEmail().equalsIgnoreCase(myEmail) || um.isAdmin();
        
        for (Map.Entry<String, Boolean> entry : task.getAssigneeStatus().entrySet()) {
            String email = entry.getKey();
            boolean done = entry.getValue();
            
            if (isOwner) {
                CheckBox cb = new CheckBox(getContext());
                // A ticked assignee is labelled with the email followed by " (Fullført)"; an
                // unticked one shows the plain email.
                cb.setText(email + (done ? " (Fullført)" : ""));
                cb.setChecked(done);
                
                if (done) {
                    cb.setTextColor(getResources().getColor(android.R.color.darker_gray));
                } else {
                    cb.setTextColor(getResources().getColor(R.color.black));
                }

                // Attached after setChecked, so setting the initial state does not trigger a save.
                cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    task.setParticipantStatus(email, isChecked);
                    cb.setText(email + (isChecked ? " (Fullført)" : ""));
                    if (isChecked) {
                        cb.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    } else {
                        cb.setTextColor(getResources().getColor(R.color.black));
                    }
                    // Fires on every toggle, unticking included, after the task's assignee map has
                    // already been updated.
                    if (listener != null) listener.onTaskChanged();
                    
                    // Hvis alle er ferdige (inkludert den vi nettopp krysset av), lukk popupen
                    if (isChecked && areAllParticipantsFinished()) {
                        // The sheet closes only when a tick leaves every assignee done, never on
                        // an untick. The task-wide fully-completed flag is not touched here.
                        dismiss();
                    }
                });
                containerParticipants.addView(cb);
            } else {
                TextView tv = new TextView(getContext());
                // Non-owners see a status line with no way to change it.
                tv.setText("• " + email + ": " + (done ? "✅ Fullført" : "⏳ Pågår"));
                tv.setPadding(0, 8, 0, 8);
                tv.setTextSize(14);
                containerParticipants.addView(tv);
            }
        }

        // Sett notifikasjons-toggle
        switchNotifications.setChecked(task.isNotificationsEnabled());
        // Wired after setChecked for the same reason as the assignee checkboxes: only real user
        // changes reach the listener.
        switchNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
            task.setNotificationsEnabled(isChecked);
            if (listener != null) listener.onTaskChanged();
        });

        // Vis knapper hvis eier eller admin
        if (isOwner) {
            layoutOwnerActions.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(v -> {
                // The listener is told about the deletion first, and the sheet then closes whether
                // or not a listener is set.
                if (listener != null) listener.onTaskDeleted(task);
                dismiss();
            });
            btnEdit.setOnClickListener(v -> {
                if (listener != null) listener.onEditRequested(task);
                dismiss();
            });
        } else {
            layoutOwnerActions.setVisibility(View.GONE);
        }

        btnClose.setOnClickListener(v -> dismiss());

        return view;
    }

    /**
     * Returns true for an empty map. It is only called right after a tick, so at least one entry
     * exists by then.
     */
    private boolean areAllParticipantsFinished() {
        for (Boolean status : task.getAssigneeStatus().values()) {
            if (!status) return false;
        }
        return true;
    }
}
