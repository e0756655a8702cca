/*
 * onCreateView only inflates the detail layout. onViewCreated then reads the post from the
 * arguments and fills each view. With no arguments, or no post under the key, every view stays as
 * inflated. Title and content are parsed as compact HTML, while date and author are set as plain
 * text.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * One news post from "post_data": title, date, author, category, featured image and content.
 * Links in the content go through InternalLinkMovementMethod; tapping the image opens it full
 * screen.
 */
public class NewsDetailFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The key must match the one the caller put in the bundle, and the stored object must be a
        // WpPost or the cast throws.
        WpPost post = getArguments() != null ? (WpPost) getArguments().getSerializable("post_data") : null;
        if (post == null) return;

        TextView title = view.findViewById(R.id.detail_title);
        TextView date = view.findViewById(R.id.detail_date);
        TextView author = view.findViewById(R.id.detail_author);
        TextView category = view.findViewById(R.id.detail_category);
        ImageView image = view.findViewById(R.id.detail_image);
        TextView content = view.findViewById(R.id.desc);

        // Parsing turns entities and tags in the title into text, for example "A &amp; B" into "A
        // & B".
        title.setText(Html.fromHtml(post.getTitleStr(), Html.FROM_HTML_MODE_COMPACT));
        date.setText(post.date);
        author.setText(post.getAuthorName());
        String catName = post.getCategoryName();
        category.setText(catName);
        // As in the list rows, an empty category name hides the label and a null one would throw.
        category.setVisibility(catName.isEmpty() ? View.GONE : View.VISIBLE);

        String imgUrl = post.getFeaturedImageUrl();
        if (imgUrl != null) {
            Glide.with(this).load(imgUrl).into(image);
            // A child fragment manager ties the image dialog to this fragment's lifecycle.
            image.setOnClickListener(v -> ImageDialogFragment.newInstance(imgUrl).show(getChildFragmentManager(), "ImageDialog"));
        } else {
            // With no featured image, the view is hidden and has no click handler.
            image.setVisibility(View.GONE);
        }

        content.setText(Html.fromHtml(post.getContentStr(), Html.FROM_HTML_MODE_COMPACT));
        // Without a movement method, links in the parsed HTML would show but not respond to taps.
        content.setMovementMethod(InternalLinkMovementMethod.getInstance());
    }
}
