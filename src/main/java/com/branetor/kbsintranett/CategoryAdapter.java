/*
 * Shows category strings as tappable chips in a RecyclerView and tracks one selected position,
 * which starts at 0. Binding gives the selected row the selected background with white text, and
 * every other row the unselected background with black text. A tap moves the selection, rebinds
 * the old and new rows, then passes the tapped category to the listener.
 */
package com.branetor.kbsintranett;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A row of category chips. The selected one, at first the first, is marked; tapping another
 * selects it and reports it.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    public interface OnCategoryClickListener { void onCategoryClick(String category); }

    private final List<String> categories;
    private final OnCategoryClickListener listener;
    /**
     * An index into categories; with an empty list no row matches it.
     */
    private int selectedPosition = 0;

    public CategoryAdapter(List<String> categories, OnCategoryClickListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String category = categories.get(position);
        boolean selected = position == selectedPosition;
        holder.name.setText(category);
        holder.name.setBackgroundResource(selected ? R.drawable.bg_category_selected : R.drawable.bg_category_unselected);
        holder.name.setTextColor(selected ? Color.WHITE : Color.BLACK);
        holder.itemView.setOnClickListener(v -> {
            int previous = selectedPosition;
            // The position is read at tap time from the holder, not captured at bind, so it
            // follows rows that moved after binding.
            selectedPosition = holder.getAdapterPosition();
            // Both rows are rebound so only one looks selected; tapping the selected row just
            // rebinds it twice.
            notifyItemChanged(previous);
            notifyItemChanged(selectedPosition);
            listener.onCategoryClick(category);
        });
    }

    @Override
    public int getItemCount() { return categories.size(); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.category_name);
        }
    }
}
