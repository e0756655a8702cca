/*
 * Lists HandbookItem rows in a RecyclerView, each showing the title, a description preview and an
 * icon chosen by the item's type. Taps are reported to the listener. fullList is the caller's list
 * as passed in, and filteredList is a copy that rows are bound from. filter rebuilds filteredList
 * from fullList and then signals a full data change, so adapter positions always refer to the
 * filtered list.
 */
package com.branetor.kbsintranett;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class HandbookAdapter extends RecyclerView.Adapter<HandbookAdapter.ViewHolder> {
    /**
     * Held by reference, so changes the caller makes to this list appear at the next filter call.
     */
    private List<HandbookItem> fullList;
    private List<HandbookItem> filteredList;
    private OnItemClickListener listener;

    public interface OnItemClickListener { void onItemClick(HandbookItem item); }

    public HandbookAdapter(List<HandbookItem> itemList, OnItemClickListener listener) {
        this.fullList = itemList;
        this.filteredList = new ArrayList<>(itemList);
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_handbook, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HandbookItem item = filteredList.get(position);
        holder.title.setText(item.getTitle());

        // Safety check for description and icon type
        String desc = item.getDescription() != null ? item.getDescription() : "";
        // A description longer than 100 characters is cut to 100 plus "...", so 150 characters
        // become 103; one of exactly 100 stays whole. A null description shows as empty.
        String preview = desc.length() > 100 ? desc.substring(0, 100) + "..." : desc;
        holder.desc.setText(preview);

        int iconRes = R.drawable.ic_handbook_general;
        // A null type becomes an empty string because a switch on a null String throws. Unknown
        // types keep the general icon, and several types share one icon.
        String type = item.getIconType() != null ? item.getIconType() : "";

        switch (type) {
            case "health": iconRes = R.drawable.ic_handbook_health; break;
            case "doc":    iconRes = R.drawable.ic_handbook_doc; break;
            case "warning":iconRes = R.drawable.ic_handbook_warning; break;
            case "book":   iconRes = R.drawable.ic_book; break;
            case "trash":  iconRes = R.drawable.ic_handbook_general; break;
            case "calendar": iconRes = R.drawable.ic_handbook_general; break;
            case "car":      iconRes = R.drawable.ic_handbook_car; break;
            case "chat":     iconRes = R.drawable.ic_handbook_people; break;
            case "computer": iconRes = R.drawable.ic_handbook_general; break;
            case "helmet":   iconRes = R.drawable.ic_handbook_warning; break;
            case "money":    iconRes = R.drawable.ic_handbook_doc; break;
            case "people":   iconRes = R.drawable.ic_handbook_people; break;
            case "card":     iconRes = R.drawable.ic_handbook_doc; break;
        }
        holder.icon.setImageResource(iconRes);
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    @Override
    public int getItemCount() { return filteredList.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, desc; ImageView icon;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            desc = itemView.findViewById(R.id.desc);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Matches case-insensitively as a substring of the title or the description; an empty query
     * restores every item. The whole list is redrawn after each call.
     */
    public void filter(String text) {
        filteredList.clear();
        if (text.isEmpty()) {
            filteredList.addAll(fullList);
        } else {
            text = text.toLowerCase();
            for (HandbookItem item : fullList) {
                if (item.getTitle().toLowerCase().contains(text) || (item.getDescription() != null && item.getDescription().toLowerCase().contains(text))) {
                    filteredList.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }
}
