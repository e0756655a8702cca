/*
 * Shows one image full screen in a dialog. newInstance stores the URL in the fragment arguments,
 * and onCreateView loads it with Glide into the image view, with a cross-fade. A spinner stays
 * visible until the load either succeeds or fails. Tapping the close button or the image itself
 * dismisses the dialog.
 */
package com.branetor.kbsintranett;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ImageDialogFragment extends DialogFragment {

    private static final String ARG_URL = "image_url";

    /**
     * Keeping the URL in the arguments bundle rather than in a field means it is restored when the
     * system recreates the fragment.
     */
    public static ImageDialogFragment newInstance(String url) {
        ImageDialogFragment fragment = new ImageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The size is set in onStart, once the dialog's window exists. It makes the window fill
        // the screen and puts a black background behind the image.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_dialog, container, false);
        ImageView imageView = v.findViewById(R.id.full_screen_image);
        ImageButton closeBtn = v.findViewById(R.id.btn_close_image);
        ProgressBar loader = v.findViewById(R.id.loading_image);

        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;

        if (url != null) {
            Glide.with(this)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            loader.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            loader.setVisibility(View.GONE);
                            return false; // Returner false for å la Glide fullføre tegningen
                        }
                    })
                    .into(imageView);
        }

        // Lukk-funksjon (både X-knappen og klikk på selve bildet)
        closeBtn.setOnClickListener(view -> dismiss());
        imageView.setOnClickListener(view -> dismiss());

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar has to be removed before any content is added, which is why this is done
        // where the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
