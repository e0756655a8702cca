/*
 * RecyclerView adapter over WpPost items that reuses HomeAdapter's NewsViewHolder and the
 * item_news layout, so its rows look like the home screen's news rows. It keeps a reference to the
 * list, not a copy. updateList swaps in the new list and redraws every row through
 * notifyDataSetChanged. Each bind fills the text, category and image and sets a click that hands
 * that row's post to the listener.
 */
package com.branetor.kbsintranett;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The full news list, in the home screen's news rows; updateList swaps in another list, such as a
 * category's posts.
 */
public class NewsAdapter extends RecyclerView.Adapter<HomeAdapter.NewsViewHolder> {

    public interface OnNewsClickListener { void onNewsClick(WpPost post); }

    /**
     * This is not final, because updateList replaces it.
     */
    private List<WpPost> posts;
    private final OnNewsClickListener listener;

    public NewsAdapter(List<WpPost> posts, OnNewsClickListener listener) {
        this.posts = posts;
        this.listener = listener;
    }

    public void updateList(List<WpPost> newPosts) {
        this.posts = newPosts;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HomeAdapter.NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HomeAdapter.NewsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HomeAdapter.NewsViewHolder holder, int position) {
        // getItemCount reads the same list, so position is always within bounds.
        WpPost post = posts.get(position);
        holder.title.setText(post.getTitleStr());
        holder.excerpt.setText(post.getExcerptStr());
        holder.date.setText(post.date);

        String catName = post.getCategoryName();
        holder.category.setText(catName);
        // getCategoryName must not return null, or isEmpty throws. An empty name hides the label.
        holder.category.setVisibility(catName.isEmpty() ? View.GONE : View.VISIBLE);

        String imgUrl = post.getFeaturedImageUrl();
        // Holders are recycled, so visibility is set in both branches. Otherwise a row could keep
        // the previous post's image or hidden state.
        if (imgUrl != null) {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(holder.image.getContext()).load(imgUrl).centerCrop().into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // The lambda captures the post bound here and is replaced on every rebind.
        holder.itemView.setOnClickListener(v -> listener.onNewsClick(post));
    }

    @Override
    public int getItemCount() { return posts.size(); }
}
