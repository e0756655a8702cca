package com.branetor.kbsintranett;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The full news list; updateList swaps in another list, such as a category's posts.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    public interface OnNewsClickListener { void onNewsClick(WpPost post); }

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
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WpPost post = posts.get(position);
        holder.title.setText(post.getTitleStr());
        holder.excerpt.setText(post.getExcerptStr());
        holder.date.setText(post.date);

        String catName = post.getCategoryName();
        holder.category.setText(catName);
        holder.category.setVisibility(catName.isEmpty() ? View.GONE : View.VISIBLE);

        String imgUrl = post.getFeaturedImageUrl();
        if (imgUrl != null) {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(holder.image.getContext()).load(imgUrl).centerCrop().into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> listener.onNewsClick(post));
    }

    @Override
    public int getItemCount() { return posts.size(); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, excerpt, date, category;
        ImageView image;
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.news_title);
            excerpt = itemView.findViewById(R.id.news_excerpt);
            date = itemView.findViewById(R.id.news_date);
            category = itemView.findViewById(R.id.news_category);
            image = itemView.findViewById(R.id.news_image);
        }
    }
}
