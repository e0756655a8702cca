/*
 * Turns a flat list of year labels and calendar events into RecyclerView rows. Each String in the
 * list becomes a year header row, and any other item is bound as a CalendarEvent row, so the
 * caller must interleave the labels in the order they should appear. Event rows get a background
 * that alternates by the year of their start date, a date-box tint taken from the event, and a
 * click handler that passes the event to the listener given at construction.
 */
package com.branetor.kbsintranett;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(CalendarEvent event);
    }

    public static final int TYPE_YEAR_HEADER = 1;
    public static final int TYPE_EVENT = 0;

    private final OnItemClickListener listener;
    private List<Object> items;

    public CalendarAdapter(List<Object> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type depends only on the item's class: Strings are headers, and everything else
        // is treated as a CalendarEvent and cast to one when bound.
        return items.get(position) instanceof String ? TYPE_YEAR_HEADER : TYPE_EVENT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_YEAR_HEADER) return new YearViewHolder(inflater.inflate(R.layout.item_calendar_year_header, parent, false));
        return new EventViewHolder(inflater.inflate(R.layout.item_calendar, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);

        if (holder instanceof YearViewHolder) {
            ((YearViewHolder) holder).yearText.setText((String) item);
        } else if (holder instanceof EventViewHolder) {
            CalendarEvent event = (CalendarEvent) item;
            EventViewHolder eventHolder = (EventViewHolder) holder;

            eventHolder.day.setText(event.getDay());
            eventHolder.month.setText(event.getMonth());
            eventHolder.time.setText(event.getTime());
            eventHolder.title.setText(event.getTitle());

            String dateStr = event.getRawDate();

            // The first four characters of the raw start date are read as the year, and 2025 is
            // used when the date is missing or shorter than four characters. For example, a start
            // date of "2024-03-01" gives 2024, which is even, so the row gets the light grey
            // background, while 2025 gives white. The shading therefore flips at each year
            // boundary.
            String yearStr = (dateStr != null && dateStr.length() >= 4) ? dateStr.substring(0, 4) : "2025";
            int year = Integer.parseInt(yearStr);
            if (year % 2 == 0) {
                eventHolder.itemView.setBackgroundColor(android.graphics.Color.parseColor("#F5F7FA"));
            } else {
                eventHolder.itemView.setBackgroundColor(android.graphics.Color.WHITE);
            }

            try {
                String colorToUse;

                if (event.getDescription() != null && event.getDescription().contains("#deltakere:")) {
                    // Privat = lilla
                    colorToUse = "#673AB7";
                } else {
                    // Offentlig = kalenderens farge
                    colorToUse = event.getCalendarColor();
                }

                // Color.parseColor throws IllegalArgumentException for a string it cannot read,
                // such as a malformed calendar colour, and the catch below then tints the date box
                // with a fixed blue instead.
                int color = android.graphics.Color.parseColor(colorToUse);
                eventHolder.dateBox.setBackgroundTintList(android.content.res.ColorStateList.valueOf(color));

            } catch (Exception e) {
                eventHolder.dateBox.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#0069B3")));
            }

            // The click listener is set on every bind because holders are recycled, and each
            // holder must report the event it shows now, not one bound earlier.
            eventHolder.itemView.setOnClickListener(v -> listener.onItemClick(event));
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class YearViewHolder extends RecyclerView.ViewHolder {
        TextView yearText;
        YearViewHolder(@NonNull View itemView) { super(itemView); yearText = itemView.findViewById(R.id.txt_calendar_year); }
    }

    static class EventViewHolder extends RecyclerView.ViewHolder {
        TextView day, month, title, time;
        LinearLayout dateBox;

        EventViewHolder(@NonNull View itemView) {
            super(itemView);
            day = itemView.findViewById(R.id.cal_day);
            month = itemView.findViewById(R.id.cal_month);
            title = itemView.findViewById(R.id.cal_title);
            time = itemView.findViewById(R.id.cal_time);
            dateBox = itemView.findViewById(R.id.date_box_background);
        }
    }
}
