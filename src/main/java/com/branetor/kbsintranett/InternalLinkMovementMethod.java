/*
 * Handles taps on URL spans in a TextView. Links that contain the site domain or start with "/"
 * open an in-app page detail screen, using an id taken from the query string or looked up on the
 * server. If no id is found, the link opens in WebViewActivity instead. All other links are handed
 * to the system with ACTION_VIEW. getInstance creates one shared instance on first use.
 */
package com.branetor.kbsintranett;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.Navigation;

import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InternalLinkMovementMethod extends LinkMovementMethod {

    private static InternalLinkMovementMethod instance;
    private static final String TAG = "InternalLinkMethod";

    public static InternalLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new InternalLinkMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the finger-up event is checked for links. Other touch events go to the default
        // handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns the touch point into a position in the text: padding is removed and the scroll
            // offset added, then the line and the character offset on that line are found.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                String url = link[0].getURL();
                handleLink(widget.getContext(), url, widget);
                // Returning true consumes the tap, so the default handling does not open the same
                // link again.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private void handleLink(Context context, String url, View view) {
        Log.d(TAG, "Link clicked: " + url);

        // 1. Sjekk om det er en vei-basert lenke (inneholder domenet eller starter med /)
        if (url.contains("intranet.example") || url.startsWith("/")) {

            // Prøv å plukke ut ID direkte fra URL-parametere
            int pageId = extractIdFromUrl(url);

            // An id found directly in the URL means no server lookup is needed. The title is a
            // placeholder passed along with the id.
            if (pageId > 0) {
                navigateToInternalPage(view, pageId, "Laster...");
                return;
            }

            // 2. Hvis vi ikke fant ID, spør serveren (Lookup)
            Toast.makeText(context, "Åpner side...", Toast.LENGTH_SHORT).show();
            // The full URL is sent for lookup, and the "id" field of the reply decides the target.
            // An id of 0 or less, an error status or a failed call all fall back to the web view.
            RetrofitClient.getApiService().lookupPageId(url).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        int id = response.body().get("id").getAsInt();
                        if (id > 0) {
                            navigateToInternalPage(view, id, "Laster...");
                        } else {
                            openInWebView(context, url);
                        }
                    } else {
                        openInWebView(context, url);
                    }
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    openInWebView(context, url);
                }
            });
        } else {
            // 3. Eksterne lenker -> Åpne nettleser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // External links go to whatever app handles ACTION_VIEW for the URI; with none, the
            // user is told.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Fant ingen app som kan åpne lenken", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the first p, page_id or post query value as an int, or 0 if there is none. For
     * example, "/?page_id=520&x=1" gives 520. A digit run too long for an int throws
     * NumberFormatException and gives 0.
     */
    private int extractIdFromUrl(String url) {
        // Matcher ?p=520, &page_id=520 eller ?post=520
        Pattern p = Pattern.compile("[?&](p|page_id|post)=([0-9]+)");
        Matcher m = p.matcher(url);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(2));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private void navigateToInternalPage(View view, int pageId, String title) {
        try {
            Bundle args = new Bundle();
            args.putInt("page_id", pageId);
            args.putString("page_title", title);
            // Errors are logged, and the tap then does nothing. One example is a current
            // destination that has no such navigation action.
            Navigation.findNavController(view).navigate(R.id.action_handbook_to_detail, args);
        } catch (Exception e) {
            Log.e(TAG, "Kunne ikke navigere", e);
        }
    }

    private void openInWebView(Context context, String url) {
        // Opens the URL inside the app with a fixed screen title.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, url);
        intent.putExtra(WebViewActivity.EXTRA_TITLE, "Eksempel Intranett");
        context.startActivity(intent);
    }
}
