/*
 * Feeds a RecyclerView home screen from one mixed list of Objects. The list combines marker
 * objects (create button, section headers, empty-tasks placeholder) with calendar events, news
 * posts and tasks. getItemViewType maps each element's runtime class to a view-type constant,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the holder from the
 * element at the same position. Clicks are not handled here; each one is forwarded to the
 * OnHomeClickListener given at construction. The list is held by reference, so the caller owns its
 * contents and must notify the adapter after changing it.
 */
package com.branetor.kbsintranett;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder switches on the same values,
     * so a new row kind needs an entry in both.
     */
    public static final int TYPE_CREATE_BUTTON = 1;
    public static final int TYPE_SECTION_TITLE = 2;
    public static final int TYPE_CALENDAR_ITEM = 3;
    public static final int TYPE_NEWS_ITEM = 4;
    public static final int TYPE_TASK_ITEM = 5;
    public static final int TYPE_EMPTY_TASKS = 6;

    /**
     * Kept as passed in, not copied; every callback indexes it directly by adapter position.
     */
    private final List<Object> items;
    private final OnHomeClickListener listener;

    /**
     * One callback per interactive element; the adapter only decides which one fires and with
     * which item.
     */
    public interface OnHomeClickListener {
        void onCreateEventClick();
        void onViewAllCalendarClick();
        void onViewAllTasksClick();
        void onViewAllNewsClick();
        void onCalendarItemClick(CalendarEvent event);
        void onTaskStatusChanged(TaskItem task, boolean isDone);
        void onTaskItemClick(TaskItem task);
        void onNewsItemClick(WpPost post);
    }

    /**
     * Marker with no data: its presence in the list places the create-event button at that
     * position.
     */
    public static class CreateButtonItem { }

    public static class SectionTitleItem {
        /**
         * Selects which "view all" callback the header's button fires; any value other than
         * TYPE_CALENDAR or TYPE_TASKS, including TYPE_NEWS, falls through to the news callback.
         */
        public static final int TYPE_CALENDAR = 0;
        public static final int TYPE_NEWS = 1;
        public static final int TYPE_TASKS = 2;

        String title;
        int type;

        public SectionTitleItem(String title, int type) {
            this.title = title;
            this.type = type;
        }
    }

    /**
     * Marker for the placeholder row, inflated from item_home_empty_tasks and bound to nothing.
     */
    public static class EmptyTasksItem { }

    public HomeAdapter(List<Object> items, OnHomeClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Classes are tested in order with instanceof; an object matching none yields -1, which
        // onCreateViewHolder rejects with IllegalArgumentException.
        Object item = items.get(position);
        if (item instanceof CreateButtonItem) return TYPE_CREATE_BUTTON;
        if (item instanceof SectionTitleItem) return TYPE_SECTION_TITLE;
        if (item instanceof CalendarEvent) return TYPE_CALENDAR_ITEM;
        if (item instanceof WpPost) return TYPE_NEWS_ITEM;
        if (item instanceof TaskItem) return TYPE_TASK_ITEM;
        if (item instanceof EmptyTasksItem) return TYPE_EMPTY_TASKS;
        return -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_CREATE_BUTTON: return new CreateButtonViewHolder(inflater.inflate(R.layout.item_home_create_btn, parent, false));
            case TYPE_SECTION_TITLE: return new SectionTitleViewHolder(inflater.inflate(R.layout.item_home_section_title, parent, false));
            case TYPE_CALENDAR_ITEM: return new CalendarViewHolder(inflater.inflate(R.layout.item_calendar, parent, false));
            case TYPE_NEWS_ITEM: return new NewsViewHolder(inflater.inflate(R.layout.item_news, parent, false));
            case TYPE_TASK_ITEM: return new TaskViewHolder(inflater.inflate(R.layout.item_task, parent, false));
            case TYPE_EMPTY_TASKS: return new EmptyViewHolder(inflater.inflate(R.layout.item_home_empty_tasks, parent, false));
        }
        // Reached only for a view type no case covers, such as the -1 returned for an unknown item
        // class.
        throw new IllegalArgumentException("Ugyldig viewType");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);

        // Dispatch is on the holder's class, which was chosen from the item's class at this same
        // position, so each cast of item below matches its holder.
        if (holder instanceof CreateButtonViewHolder) {
            ((CreateButtonViewHolder) holder).btnCreate.setOnClickListener(v -> listener.onCreateEventClick());
            return;
        }

        if (holder instanceof SectionTitleViewHolder) {
            SectionTitleItem title = (SectionTitleItem) item;
            SectionTitleViewHolder titleViewHolder = (SectionTitleViewHolder) holder;
            titleViewHolder.title.setText(title.title);
            // The listener is set on every bind because holders are recycled across positions; the
            // lambda captures this binding's section item, not the first one shown.
            titleViewHolder.btnViewAll.setOnClickListener(v -> {
                if (title.type == SectionTitleItem.TYPE_CALENDAR) {
                    listener.onViewAllCalendarClick();
                } else if (title.type == SectionTitleItem.TYPE_TASKS) {
                    listener.onViewAllTasksClick();
                } else {
                    listener.onViewAllNewsClick();
                }
            });
            return;
        }

        if (holder instanceof CalendarViewHolder) {
            CalendarEvent event = (CalendarEvent) item;
            CalendarViewHolder calHolder = (CalendarViewHolder) holder;

            calHolder.day.setText(event.getDay());
            calHolder.month.setText(event.getMonth());
            calHolder.time.setText(event.getTime());
            calHolder.title.setText(event.getTitle());

            String colorHex;
            try {
                // Events carrying a participant list get their own colour
                if (event.getDescription() != null && event.getDescription().contains("#deltakere:")) {
                    colorHex = "#673AB7";
                } else {
                    colorHex = event.getCalendarColor();
                }
                // Any exception while choosing or parsing the colour, such as a malformed string
                // from getCalendarColor, drops to the catch, which applies the fixed default tint
                // instead.
                int color = Color.parseColor(colorHex);
                calHolder.dateBox.setBackgroundTintList(ColorStateList.valueOf(color));
            } catch (Exception e) {
                calHolder.dateBox.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#0069B3")));
            }

            // Captures the event bound now, so a recycled row reports the event it currently
            // shows.
            calHolder.itemView.setOnClickListener(v -> listener.onCalendarItemClick(event));
            return;
        }

        if (holder instanceof TaskViewHolder) {
            TaskItem task = (TaskItem) item;
            TaskViewHolder taskHolder = (TaskViewHolder) holder;
            taskHolder.title.setText(task.getTitle());
            
            // A due date of zero or less means no deadline; otherwise it is epoch milliseconds
            // shown as day and abbreviated month in the device locale, e.g. "05. Mar".
            if (task.getDueDate() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd. MMM", Locale.getDefault());
                taskHolder.date.setText("Frist: " + sdf.format(new Date(task.getDueDate())));
            } else {
                taskHolder.date.setText("Ingen frist");
            }

            // The checkbox shows only the signed-in user's own status, looked up by email, while
            // the progress line below counts every assignee.
            String userEmail = UserManager.getInstance().getUserEmail();
            boolean isDone = task.getParticipantStatus(userEmail);
            taskHolder.checkBox.setChecked(isDone);

            long now = System.currentTimeMillis();
            // Overdue means a deadline exists and had passed at bind time; the row is only
            // re-evaluated when it is bound again.
            boolean isOverdue = task.getDueDate() > 0 && task.getDueDate() < now;

            // Highlighted only when overdue, the task is not fully completed and the current user
            // has not done their part; both branches set card and text colour so a recycled card
            // does not keep a previous row's highlight.
            if (isOverdue && !task.isFullyCompleted() && !isDone) {
                taskHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(taskHolder.itemView.getContext(), R.color.kbs_soft_light_pink_beige));
                taskHolder.date.setTextColor(ContextCompat.getColor(taskHolder.itemView.getContext(), R.color.kbs_logo_accent_red));
            } else {
                taskHolder.cardView.setCardBackgroundColor(Color.WHITE);
                taskHolder.date.setTextColor(ContextCompat.getColor(taskHolder.itemView.getContext(), R.color.kbs_muted_blue_gray));
            }

            // Progress counts true values in the assignee map: {a: true, b: false, c: true} shows
            // 2/3, and an empty map shows 0/0.
            int totalParticipants = task.getAssigneeStatus().size();
            int completedParticipants = 0;
            for (Boolean status : task.getAssigneeStatus().values()) {
                if (status) completedParticipants++;
            }
            taskHolder.progress.setText("Fremdrift: " + completedParticipants + "/" + totalParticipants);

            // A click listener rather than a checked-change listener, so the setChecked call above
            // during binding never fires the callback; isChecked is read after the toggle, giving
            // the new state.
            taskHolder.checkBox.setOnClickListener(v -> listener.onTaskStatusChanged(task, taskHolder.checkBox.isChecked()));
            taskHolder.itemView.setOnClickListener(v -> listener.onTaskItemClick(task));
            return;
        }

        if (holder instanceof NewsViewHolder) {
            WpPost post = (WpPost) item;
            NewsViewHolder newsHolder = (NewsViewHolder) holder;
            newsHolder.title.setText(post.getTitleStr());
            newsHolder.excerpt.setText(post.getExcerptStr());
            newsHolder.date.setText(post.date);
            
            String catName = post.getCategoryName();
            newsHolder.category.setText(catName);
            // An empty category name removes the label entirely (GONE), so it takes no layout
            // space.
            newsHolder.category.setVisibility(catName.isEmpty() ? View.GONE : View.VISIBLE);

            String imgUrl = post.getFeaturedImageUrl();
            // Visibility is set in both branches because a recycled holder may still show the
            // previous post's image state; Glide ties the request to this ImageView and crops the
            // image to fill it with a cross-fade.
            if (imgUrl != null) {
                newsHolder.image.setVisibility(View.VISIBLE);
                Glide.with(newsHolder.image.getContext())
                        .load(imgUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .centerCrop()
                        .into(newsHolder.image);
            } else {
                newsHolder.image.setVisibility(View.GONE);
            }

            newsHolder.itemView.setOnClickListener(v -> listener.onNewsItemClick(post));
        }
    }

    @Override
    public int getItemCount() {
        // Counts every element, marker rows included, matching the positions used by the binding
        // methods.
        return items.size();
    }

    /**
     * Each holder resolves its child views once at creation, so binding only sets values on cached
     * references.
     */
    static class CreateButtonViewHolder extends RecyclerView.ViewHolder {
        Button btnCreate;
        CreateButtonViewHolder(@NonNull View itemView) {
            super(itemView);
            btnCreate = itemView.findViewById(R.id.btn_create_event);
        }
    }

    static class SectionTitleViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        /**
         * Declared as a TextView and used as the clickable "view all" control.
         */
        TextView btnViewAll;
        SectionTitleViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_section_title);
            btnViewAll = itemView.findViewById(R.id.btn_view_all);
        }
    }

    static class CalendarViewHolder extends RecyclerView.ViewHolder {
        TextView day, month, title, time;
        LinearLayout dateBox;
        CalendarViewHolder(@NonNull View itemView) {
            super(itemView);
            day = itemView.findViewById(R.id.cal_day);
            month = itemView.findViewById(R.id.cal_month);
            title = itemView.findViewById(R.id.cal_title);
            time = itemView.findViewById(R.id.cal_time);
            // The date box is tinted via setBackgroundTintList during binding, not recoloured
            // directly.
            dateBox = itemView.findViewById(R.id.date_box_background);
        }
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {
        TextView title, excerpt, date, category;
        ImageView image;
        NewsViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.news_title);
            excerpt = itemView.findViewById(R.id.news_excerpt);
            date = itemView.findViewById(R.id.news_date);
            category = itemView.findViewById(R.id.news_category);
            image = itemView.findViewById(R.id.news_image);
        }
    }

    static class TaskViewHolder extends RecyclerView.ViewHolder {
        TextView title, date, progress;
        CheckBox checkBox;
        CardView cardView;
        TaskViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.task_title);
            date = itemView.findViewById(R.id.task_date);
            progress = itemView.findViewById(R.id.task_progress);
            checkBox = itemView.findViewById(R.id.task_checkbox);
            // The root of item_task is itself the card and is cast directly; a layout with a
            // different root view would throw ClassCastException here.
            cardView = (CardView) itemView;
        }
    }

    /**
     * Holds no view references because the placeholder row has nothing to bind.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(@NonNull View itemView) { super(itemView); }
    }
}
