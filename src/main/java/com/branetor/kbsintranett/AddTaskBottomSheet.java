/*
 * Shows a bottom sheet form that either creates a task or edits the one passed to setTaskToEdit,
 * then hands the result to the OnTaskAddedListener and closes itself. setTaskToEdit has to be
 * called before the view is created, because onCreateView reads taskToEdit once to fill the
 * fields, pick the labels and set the starting due date. The date state lives in dueDate and
 * hasDate, which the picker, the clear button and updateDatePreview all share. The assignee state
 * lives in filteredUsers and selectedUsers, which the server fetch, the multi-choice dialog and
 * saveTask all share. When editing, the current assignees are ticked only after the user list has
 * arrived, and saveTask keeps the old assignee map if the list never arrived.
 */
package com.branetor.kbsintranett;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddTaskBottomSheet extends BottomSheetDialogFragment {

    /**
     * Receives the saved task. When it is null, saveTask still closes the sheet, but the task is
     * passed to no one.
     */
    private OnTaskAddedListener listener;

    public void setOnTaskAddedListener(OnTaskAddedListener l) { this.listener = l; }

    /**
     * Called from saveTask: onTaskAdded with a new TaskItem, or onTaskUpdated with the taskToEdit
     * object itself after it has been changed in place.
     */
    public interface OnTaskAddedListener {
        void onTaskAdded(TaskItem item);
        void onTaskUpdated(TaskItem item);
    }

    private EditText etTitle, etDesc;
    private Button btnDate, btnClearDate, btnUsers, btnSave;
    private TextView txtSheetTitle, txtDatePreview, txtUsersPreview;
    /**
     * Holds the due date including the time of day. It starts at the current moment, and the
     * picker changes only the day part, so the deadline keeps the clock time at which the sheet
     * was opened.
     */
    private Calendar dueDate = Calendar.getInstance();
    /**
     * When false, saveTask stores 0 as the due date. When editing, onCreateView reads a value of 0
     * or less as no date.
     */
    private boolean hasDate = true;

    /**
     * Users offered in the assignee dialog. The list is empty until a fetch succeeds, and the
     * dialog treats an empty list as a reason to fetch again.
     */
    private List<User> filteredUsers = new ArrayList<>();
    /**
     * Users ticked in the dialog. An empty list means the task goes to the signed-in user alone.
     */
    private List<User> selectedUsers = new ArrayList<>();

    // Støtte for redigering
    private TaskItem taskToEdit = null;
    /**
     * Must be set before the sheet's view is created. saveTask changes this same object in place.
     */
    public void setTaskToEdit(TaskItem task) { this.taskToEdit = task; }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the form fields stay
        // visible above it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Opens the sheet fully when it is shown, instead of at its default peek height, which can
        // cut off the lower fields and the save button.
        dialog.setOnShowListener(dia -> {
            BottomSheetDialog d = (BottomSheetDialog) dia;
            View bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_add_task, container, false);

        txtSheetTitle = view.findViewById(R.id.txt_sheet_title);
        etTitle = view.findViewById(R.id.et_task_title);
        etDesc = view.findViewById(R.id.et_task_desc);
        btnDate = view.findViewById(R.id.btn_task_date);
        btnClearDate = view.findViewById(R.id.btn_clear_date);
        btnUsers = view.findViewById(R.id.btn_task_users);
        btnSave = view.findViewById(R.id.btn_save_task);
        txtDatePreview = view.findViewById(R.id.txt_date_preview);
        txtUsersPreview = view.findViewById(R.id.txt_users_preview);

        // Hvis vi redigerer, fyll ut feltene
        if (taskToEdit != null) {
            txtSheetTitle.setText("Rediger Oppgave");
            etTitle.setText(taskToEdit.getTitle());
            etDesc.setText(taskToEdit.getDescription());
            // A due date of 0 or less means no deadline, which matches the 0 that saveTask writes
            // when hasDate is false.
            if (taskToEdit.getDueDate() > 0) {
                dueDate.setTimeInMillis(taskToEdit.getDueDate());
                hasDate = true;
            } else {
                hasDate = false;
            }
            btnSave.setText("Oppdater Oppgave");
        } else {
            // A new task starts with the same clock time on the next day. For example, opened at
            // 10:00, the deadline starts at 10:00 the next day.
            dueDate.add(Calendar.DAY_OF_MONTH, 1);
            hasDate = true;
        }

        updateDatePreview();

        btnDate.setOnClickListener(v -> {
            // The picker opens on the current dueDate. Choosing a day keeps the existing time of
            // day and turns hasDate back on, even after the date was cleared.
            DatePickerDialog dpd = new DatePickerDialog(getContext(), (view1, year, month, dayOfMonth) -> {
                dueDate.set(year, month, dayOfMonth);
                hasDate = true;
                updateDatePreview();
            }, dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DAY_OF_MONTH));
            dpd.show();
        });

        // Clearing only sets hasDate to false. dueDate keeps its value, so reopening the picker
        // starts from the last chosen day.
        btnClearDate.setOnClickListener(v -> { hasDate = false; updateDatePreview(); });
        btnUsers.setOnClickListener(v -> showUserSelectionDialog());
        btnSave.setOnClickListener(v -> saveTask());

        // Started here so the list is usually ready before the assignee dialog is opened. When
        // editing, the response also ticks the current assignees.
        fetchAndFilterUsers();
        return view;
    }

    /**
     * Replaces filteredUsers with the filtered server list. On failure the list stays as it was,
     * empty on first load, and the user is told.
     */
    private void fetchAndFilterUsers() {
        RetrofitClient.getApiService().getUsersList().enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                // A non-success code or an empty body is ignored without a message, unlike a
                // network failure, which shows a toast.
                if (response.isSuccessful() && response.body() != null) {
                    // Bruk vår helper til å filtrere listen
                    filteredUsers = UserFilterHelper.getFilteredUsers(response.body());

                    // Hvis vi redigerer, må vi matche de valgte brukerne når listen er lastet
                    if (taskToEdit != null) {
                        // The selection is rebuilt from scratch, so a repeated fetch does not add
                        // anyone twice. Only users in the filtered list whose email is an exact
                        // key in the assignee map are ticked.
                        selectedUsers.clear();
                        Map<String, Boolean> assignees = taskToEdit.getAssigneeStatus();
                        for (User u : filteredUsers) {
                            if (assignees.containsKey(u.getEmail())) {
                                selectedUsers.add(u);
                            }
                        }
                        updateUsersPreview();
                    }
                }
            }
            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                // getContext is null once the fragment is detached, so no toast is shown if the
                // call fails after the sheet has closed.
                if (getContext() != null) Toast.makeText(getContext(), "Kunne ikke hente personer", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the choices from filteredUsers and ticks those already in selectedUsers, comparing
     * emails without regard to case. If the list is still empty, it starts another fetch and
     * returns instead of showing an empty dialog.
     */
    private void showUserSelectionDialog() {
        if (filteredUsers.isEmpty()) {
            Toast.makeText(getContext(), "Henter tilgjengelige personer...", Toast.LENGTH_SHORT).show();
            fetchAndFilterUsers();
            return;
        }

        String[] userNames = new String[filteredUsers.size()];
        boolean[] checkedItems = new boolean[filteredUsers.size()];

        for (int i = 0; i < filteredUsers.size(); i++) {
            userNames[i] = filteredUsers.get(i).getName();
            boolean isSelected = false;
            for(User selected : selectedUsers) {
                if(selected.getEmail().equalsIgnoreCase(filteredUsers.get(i).getEmail())) {
                    isSelected = true; break;
                }
            }
            checkedItems[i] = isSelected;
        }

        new AlertDialog.Builder(getContext())
                .setTitle("Tildel til...")
                .setMultiChoiceItems(userNames, checkedItems, (dialog, which, isChecked) -> {
                    // Each toggle changes selectedUsers at once, and unticking removes every entry
                    // with that email regardless of case. Closing the dialog without OK keeps the
                    // changes; OK only refreshes the preview text.
                    User u = filteredUsers.get(which);
                    if (isChecked) selectedUsers.add(u);
                    else selectedUsers.removeIf(s -> s.getEmail().equalsIgnoreCase(u.getEmail()));
                })
                .setPositiveButton("OK", (dialog, which) -> updateUsersPreview())
                .show();
    }

    /**
     * No selection shows the self-only label, one user shows that user's name, and three users
     * show "3 personer valgt".
     */
    private void updateUsersPreview() {
        if (selectedUsers.isEmpty()) {
            txtUsersPreview.setText("Kun meg");
        } else if (selectedUsers.size() == 1) {
            txtUsersPreview.setText(selectedUsers.get(0).getName());
        } else {
            txtUsersPreview.setText(selectedUsers.size() + " personer valgt");
        }
    }

    private void updateDatePreview() {
        if (hasDate) {
            // Formats the day as dd.MM.yyyy. The clear button is hidden when there is no date,
            // since there is nothing to clear.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            txtDatePreview.setText("Frist: " + sdf.format(dueDate.getTime()));
            btnClearDate.setVisibility(View.VISIBLE);
        } else {
            txtDatePreview.setText("Ingen frist");
            btnClearDate.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or blank title stops here with an error on the field, and the sheet stays open.
     * Otherwise, taskToEdit is rewritten in place or a new TaskItem is built, then the listener is
     * called and the sheet closes.
     */
    private void saveTask() {
        String title = etTitle.getText().toString().trim();
        if (title.isEmpty()) { etTitle.setError("Mangler tittel"); return; }
        // A cleared date is stored as 0.
        long timestamp = hasDate ? dueDate.getTimeInMillis() : 0;

        // Existing assignees are rebuilt from the current selection. A status from oldStatuses is
        // restored only for users who are still assigned, so removed users lose theirs. Until the
        // user list has loaded there is no selection to go by, and the assignees stay as they are.
        if (taskToEdit != null) {
            // OPPDATER EKSISTERENDE OPPGAVE
            Map<String, Boolean> oldStatuses = new HashMap<>(taskToEdit.getAssigneeStatus());

            // Tøm listen helt før vi legger til nye mottakere
            taskToEdit.getAssigneeStatus().clear();

            // Fyll opp med de nye valgte brukerne
            if (filteredUsers.isEmpty()) {
                taskToEdit.getAssigneeStatus().putAll(oldStatuses);
            } else if (selectedUsers.isEmpty()) {
                // With nothing ticked, the task falls back to the signed-in user, who keeps any
                // status they had before.
                String myEmail = UserManager.getInstance().getUserEmail();
                taskToEdit.addAssignee(myEmail);
                if (oldStatuses.containsKey(myEmail))
                    taskToEdit.setParticipantStatus(myEmail, oldStatuses.get(myEmail));
            } else {
                for (User u : selectedUsers) {
                    taskToEdit.addAssignee(u.getEmail());
                    // Hent tilbake statusen de hadde (hvis de allerede var med i oppgaven)
                    if(oldStatuses.containsKey(u.getEmail())) {
                        taskToEdit.setParticipantStatus(u.getEmail(), oldStatuses.get(u.getEmail()));
                    }
                }
            }

            taskToEdit.setTitle(title);
            taskToEdit.setDescription(etDesc.getText().toString());
            // The timestamp still carries the time of day taken from dueDate, not midnight.
            taskToEdit.setDueDate(timestamp);

            if (listener != null) listener.onTaskUpdated(taskToEdit);

        } else {
            // VANLIG NY OPPGAVE
            TaskItem newTask = new TaskItem(title, etDesc.getText().toString(), timestamp);
            // Same fallback as on edit: a new task with no one ticked goes to the signed-in user.
            if (selectedUsers.isEmpty()) newTask.addAssignee(UserManager.getInstance().getUserEmail());
            else {
                for (User u : selectedUsers) newTask.addAssignee(u.getEmail());
            }

            if (listener != null) listener.onTaskAdded(newTask);
        }

        // Runs on every path past the title check, whether or not a listener was set.
        dismiss();
    }
}
