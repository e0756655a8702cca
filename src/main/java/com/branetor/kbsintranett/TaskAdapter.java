/*
 * Binds a list of tasks to recycled card rows and styles each row from the signed-in user's point
 * of view. The user's email is read once, in the constructor. onCreateViewHolder inflates a row
 * and ViewHolder caches its child views. onBindViewHolder then sets the text, visibility, colours
 * and strikethrough on both branches of every condition, so a recycled row keeps nothing from the
 * task it showed before. Checkbox taps and row taps go to the listener; the adapter itself never
 * changes a task.
 */
package com.branetor.kbsintranett;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so changes the caller makes to this list show up in
     * getItemCount and onBindViewHolder once the adapter is notified.
     */
    private List<TaskItem> tasks;
    private OnTaskClickListener listener;
    /**
     * Captured once at construction, so a later change of signed-in user is not seen by this
     * adapter.
     */
    private String currentUserEmail;

    public interface OnTaskClickListener {
        void onStatusChanged(TaskItem task, boolean isChecked);
        void onTaskClick(TaskItem task);
    }

    public TaskAdapter(List<TaskItem> tasks, OnTaskClickListener listener) {
        this.tasks = tasks;
        this.listener = listener;
        this.currentUserEmail = UserManager.getInstance().getUserEmail();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TaskItem task = tasks.get(position);
        
        holder.title.setText(task.getTitle());
        
        // Sett frist tekst
        if (task.getDueDate() > 0) {
            // Day plus short month name in the device locale; with an English locale a due date on
            // the 5th of March reads "Frist: 05. Mar".
            SimpleDateFormat sdf = new SimpleDateFormat("dd. MMM", Locale.getDefault());
            holder.date.setText("Frist: " + sdf.format(new Date(task.getDueDate())));
        } else {
            holder.date.setText("Ingen frist");
        }

        // Vis hvem som har tildelt oppgaven (kun hvis det ikke er deg selv)
        if (task.getCreatedByEmail() != null && !task.getCreatedByEmail().equalsIgnoreCase(currentUserEmail)) {
            holder.creator.setText("Tildelt av: " + task.getCreatedByName());
            holder.creator.setVisibility(View.VISIBLE);
        } else {
            // Hidden for tasks the user created and for tasks with no creator email. The
            // comparison ignores case, and a null current email never matches, so in that case the
            // assigner line shows.
            holder.creator.setVisibility(View.GONE);
        }

        // Sjekkboks-logikk: Vis kun for deltakere
        boolean isParticipant = task.isUserParticipant(currentUserEmail);
        if (isParticipant) {
            holder.checkBox.setVisibility(View.VISIBLE);
            boolean currentStatus = task.getParticipantStatus(currentUserEmail);
            // The old change listener is cleared before setChecked so setting the state on a
            // recycled row fires nothing. Status is reported from a click listener instead, so
            // only real taps reach onStatusChanged.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(currentStatus);
            holder.checkBox.setOnClickListener(v -> {
                // By the time the click callback runs, the tap has already toggled the box, so
                // isChecked() is the new state.
                listener.onStatusChanged(task, holder.checkBox.isChecked());
            });
        } else {
            // INVISIBLE, unlike GONE, keeps the checkbox's space in the layout.
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.checkBox.setOnClickListener(null);
        }

        // Status og forfall
        long now = System.currentTimeMillis();
        // For a participant, "finished" means their own part is ticked. For anyone else it means
        // the task-wide completed flag.
        boolean isFinished = isParticipant ? task.getParticipantStatus(currentUserEmail) : task.isFullyCompleted();
        // A row is overdue only when it has a due date that is in the past and it is neither fully
        // completed nor finished. Example: due yesterday, participant not ticked, flag false gives
        // overdue; a due date of 0 never does.
        boolean isOverdue = task.getDueDate() > 0 && task.getDueDate() < now && !task.isFullyCompleted() && !isFinished;

        if (isOverdue) {
            // Skifte farge til myk lys rosa-beige
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.kbs_soft_light_pink_beige));
            holder.date.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.kbs_logo_accent_red));
            SimpleDateFormat sdf = new SimpleDateFormat("dd. MMM", Locale.getDefault());
            // Replaces the "Frist:" text set above with the overdue label.
            holder.date.setText("FORFALT: " + sdf.format(new Date(task.getDueDate())));
        } else {
            // Standard farge for CardView
            holder.cardView.setCardBackgroundColor(Color.WHITE);
            holder.date.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.kbs_muted_blue_gray));
        }

        // This runs after the overdue block, so a finished row's grey background overrides the
        // white set there. Finished rows are never overdue, so the pink background never needs
        // overriding.
        if (isFinished || task.isFullyCompleted()) {
            holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.title.setTextColor(Color.GRAY);
            holder.cardView.setCardBackgroundColor(Color.parseColor("#F5F5F5"));
        } else {
            // Nullstill, også når oppgaven er forfalt
            holder.title.setPaintFlags(holder.title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            // Clearing the strikethrough flag here matters because a recycled row may have carried
            // it from a completed task.
            holder.title.setTextColor(Color.BLACK);
        }

        // Vis fremdrift (X/Y)
        int total = task.getAssigneeStatus().size();
        // Counts true entries over all assignees. Example: {a:true, b:false, c:true} gives
        // "Fremdrift: 2/3"; with no assignees it shows 0/0.
        int completed = 0;
        for (Boolean status : task.getAssigneeStatus().values()) {
            if (status) completed++;
        }
        holder.progress.setText("Fremdrift: " + completed + "/" + total);

        // Replaced on every bind so the lambda captures the task now in this row.
        holder.itemView.setOnClickListener(v -> listener.onTaskClick(task));
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, date, creator, progress;
        CheckBox checkBox;
        CardView cardView;
        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.task_title);
            date = v.findViewById(R.id.task_date);
            creator = v.findViewById(R.id.task_creator);
            progress = v.findViewById(R.id.task_progress);
            checkBox = v.findViewById(R.id.task_checkbox);
            // The row's root view is cast directly, so item_task must have a CardView as its root.
            cardView = (CardView) v;
        }
    }
}
