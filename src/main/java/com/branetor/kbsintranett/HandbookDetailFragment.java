/*
 * Shows one handbook page. onViewCreated reads the page id and title from the arguments, sets up
 * the toolbar and WebView, then fetchContent loads the page in the background and wraps it with
 * the inline stylesheet and accordion script before handing it to the WebView. Every link tapped
 * inside the page is routed through handleLinkClick. It tries these in order: consume accordion
 * anchors, open a native form, go to another detail page (by id in the URL or by a server lookup),
 * or pass the URL to an outside app. setupWebView runs before fetchContent so the link handler is
 * in place before any content loads.
 */
package com.branetor.kbsintranett;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HandbookDetailFragment extends Fragment {

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Stays 0 when the fragment gets no arguments, and fetchContent then requests page 0.
     */
    private int pageId;
    /**
     * Only sets the first toolbar title; the title from the server replaces it once the page has
     * loaded.
     */
    private String pageTitle;

    // HTML-Mal
    private static final String CSS_STYLE =
            "<style>" +
                    "body { font-family: 'Helvetica Neue', Helvetica, Arial, sans-serif; color: #333333; line-height: 1.6; padding: 16px; margin: 0; }" +
                    "h1 { color: #0069B3; font-size: 24px; border-bottom: 2px solid #0069B3; padding-bottom: 10px; margin-top: 0; }" +
                    "p, ul, li { margin-bottom: 12px; }" +
                    "a { color: #0069B3; font-weight: bold; text-decoration: none; }" +

                    ".trekkspill {" +
                    "    background-color: #fff;" +
                    "    border: 1px solid #ddd;" +
                    "    border-radius: 4px;" +
                    "    max-height: 58px;" +
                    "    overflow: hidden;" +
                    "    transition: max-height 0.4s ease;" +
                    "    margin-top: 32px;" +
                    "    margin-bottom: 16px;" +
                    " }" +

                    ".trekkspill > a[id^='fl-accordion--label-'] {" +
                    "    display: flex;" +
                    "    justify-content: space-between;" +
                    "    align-items: center;" +
                    "    background-color: #f2f2f2;" +
                    "    color: #0069B3;" +
                    "    padding: 15px;" +
                    "    font-weight: bold;" +
                    "    cursor: pointer;" +
                    "    width: 100%;" +
                    "    height: 58px;" +
                    "    box-sizing: border-box;" +
                    "    pointer-events: auto;" +
                    " }" +

                    ".trekkspill > a[id^='fl-accordion--label-']::after {" +
                    "    content: '+';" +
                    "    font-size: 24px;" +
                    "    font-weight: bold;" +
                    "    color: #0069B3;" +
                    " }" +

                    ".trekkspill.open {" +
                    "    max-height: 4000px;" +
                    "    overflow: visible;" +
                    "    border-color: #0069B3;" +
                    " }" +

                    ".trekkspill.open > a[id^='fl-accordion--label-'] {" +
                    "    background-color: #0069B3;" +
                    "    color: #ffffff;" +
                    " }" +
                    ".trekkspill.open > a[id^='fl-accordion--label-']::after {" +
                    "    content: '-';" +
                    "    color: #ffffff;" +
                    " }" +

                    ".trekkspill > a[id^='fl-accordion--icon-'] { display: none !important; }" +
                    ".trekkspill > h2 { display: none; }" +

                    ".trekkspill > p, .trekkspill > ul, .trekkspill > div { padding: 10px 15px; }" +
                    "</style>";

    /**
     * Goes into the page head. One click handler on the whole document finds the nearest accordion
     * label and cancels its default navigation. It closes every open .trekkspill box, then opens
     * the clicked box unless it was already open. So at most one box is open, and tapping an open
     * box closes it. The 300 ms delay lets the 0.4 s max-height transition from CSS_STYLE get
     * under way before the box scrolls into view.
     */
    private static final String JS_SCRIPT =
            "<script>" +
                    "document.onclick = function(e) {\n" +
                    "    var target = e.target.closest('a[id^=\"fl-accordion--label-\"]');\n" +
                    "    \n" +
                    "    if (target) {\n" +
                    "        e.preventDefault();\n" +
                    "        \n" +
                    "        var currentBox = target.closest('.trekkspill');\n" +
                    "        \n" +
                    "        if (currentBox) {\n" +
                    "            var wasOpen = currentBox.classList.contains('open');\n" +
                    "            \n" +
                    "            // LUKK ALLE ANDRE\n" +
                    "            var allOpenBoxes = document.querySelectorAll('.trekkspill.open');\n" +
                    "            allOpenBoxes.forEach(function(box) {\n" +
                    "                box.classList.remove('open');\n" +
                    "            });\n" +
                    "            \n" +
                    "            // ÅPNE DEN VALGTE\n" +
                    "            if (!wasOpen) {\n" +
                    "                currentBox.classList.add('open');\n" +
                    "                \n" +
                    "                // AUTOSCROLL: Økt til 300ms for å vente på CSS-animasjonen\n" +
                    "                setTimeout(function() {\n" +
                    "                    currentBox.scrollIntoView({behavior: 'smooth', block: 'start'});\n" +
                    "                }, 300);\n" +
                    "            }\n" +
                    "        }\n" +
                    "        return false;\n" +
                    "    }\n" +
                    "};" +
                    "</script>";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_handbook_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hent argumenter
        if (getArguments() != null) {
            // getInt gives 0 when the key is missing.
            pageId = getArguments().getInt("page_id");
            pageTitle = getArguments().getString("page_title"); // Hent tittel
        }

        // Sett opp Toolbar
        Toolbar toolbar = view.findViewById(R.id.detail_toolbar);
        // If no title was passed, a fixed default is shown until the fetched page supplies its own
        // title.
        toolbar.setTitle(pageTitle != null ? pageTitle : "Håndbok"); // Bruk tittel eller default

        // "Oppover"-knapp logikk
        toolbar.setNavigationOnClickListener(v ->
                Navigation.findNavController(view).navigateUp()
        );

        webView = view.findViewById(R.id.detail_webview);
        progressBar = view.findViewById(R.id.detail_loading);

        // The WebViewClient must be installed before fetchContent loads HTML, or link taps would
        // not reach handleLinkClick.
        setupWebView();
        fetchContent();
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the accordion handler in JS_SCRIPT to run.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Both overloads lead to handleLinkClick. It always returns true, so the WebView never
        // loads a tapped URL in place and this page's content stays shown.
        webView.setWebViewClient(new WebViewClient() {

            // Håndter nyere Android-versjoner (API 24+)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleLinkClick(url);
            }

            // Håndter eldre Android-versjoner (API < 24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleLinkClick(url);
            }
        });
    }

    /**
     * The checks run in a fixed order and the first match wins. Every path returns true, including
     * the server lookup, which returns at once and decides the destination later in its callback.
     */
    private boolean handleLinkClick(String url) {
        // 1. Klikk på trekkspill (#) - Javascript setter 'open'-klassen.
        if (url.endsWith("#")) {
            // Accordion labels link to '#'. The script has already toggled the box, so the click
            // is only consumed here, which keeps the page from reloading.
            return true;
        }

        // 2. Native Forms
        String lowerUrl = url.toLowerCase();
        // 0 means no form matched. The else-if chain checks substrings in order, so a URL with
        // several keywords gets the earliest one: a URL containing both 'vernerunde' and
        // 'egenmelding' yields 2.
        int formId = 0;

        if (lowerUrl.contains("ansatteopplysninger")) formId = 1;
        else if (lowerUrl.contains("vernerunde")) formId = 2;
        else if (lowerUrl.contains("uonsket-hendelse") || lowerUrl.contains("/ruh")) formId = 4;
        else if (lowerUrl.contains("lan-av") || lowerUrl.contains("verktoy")) formId = 5;
        else if (lowerUrl.contains("avviksmelding") || lowerUrl.contains("/avvik")) formId = 6;
        else if (lowerUrl.contains("sikkerhetskurs") || lowerUrl.contains("kompetansebevis")) formId = 9;
        else if (lowerUrl.contains("hms-bekreftelse") || lowerUrl.contains("hms-policy")) formId = 10;
        else if (lowerUrl.contains("egenmelding")) formId = 11;
        else if (lowerUrl.contains("sjekkliste") && (lowerUrl.contains("bil") || lowerUrl.contains("kjoretoy"))) formId = 12;
        else if (lowerUrl.contains("sja") || lowerUrl.contains("jobbanalyse")) formId = 14;
        else if (lowerUrl.contains("fravaersvarsel") || lowerUrl.contains("fravarsvarsel")) formId = 15;
        else if (lowerUrl.contains("refusjon") || lowerUrl.contains("utlegg")) formId = 16;
        else if (lowerUrl.contains("medarbeidersamtale")) formId = 21;
        else if (lowerUrl.contains("medarbeiderundersokelse")) formId = 22;

        // The form destination receives the id under the key "formId".
        if (formId > 0) {
            Bundle args = new Bundle();
            args.putInt("formId", formId);
            Navigation.findNavController(getView()).navigate(R.id.action_handbook_to_form, args);
            return true;
        }

        // 3. Intern Navigasjon
        if (url.contains("intranet.example") || url.startsWith("/")) {
            // For example, '...?page_id=42' gives 42, so the page opens directly without a server
            // round trip.
            int extractedId = extractIdFromUrl(url);
            if (extractedId > 0) {
                // The placeholder title shows until the new fragment's fetch replaces it with the
                // real page title.
                navigateToPage(extractedId, "Laster...");
                return true;
            } else {
                // The spinner stays visible while the server resolves the URL to a page id.
                progressBar.setVisibility(View.VISIBLE);
                RetrofitClient.getApiService().lookupPageId(url).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The callback can arrive after the fragment has been detached, so it
                        // returns without touching views or navigating.
                        if (!isAdded()) return;
                        progressBar.setVisibility(View.GONE);
                        if (response.isSuccessful() && response.body() != null) {
                            int foundId = response.body().get("id").getAsInt();
                            // An id of 0 or less means the server found no page, so the URL opens
                            // in the in-app viewer instead.
                            if (foundId > 0) navigateToPage(foundId, "Laster...");
                            else openInWebView(url);
                        } else {
                            openInWebView(url);
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (!isAdded()) return;
                        progressBar.setVisibility(View.GONE);
                        // A network failure also falls back to the in-app viewer, so a tapped link
                        // always ends up being shown.
                        openInWebView(url);
                    }
                });
                return true;
            }
        }

        // 4. Eksterne lenker
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Any remaining URL goes to whichever installed app handles ACTION_VIEW for it; with none,
        // the user is told.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "Fant ingen app som kan åpne lenken", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Opens another instance of this fragment through the same action the list uses. The argument
     * keys match the ones onViewCreated reads.
     */
    private void navigateToPage(int id, String title) {
        Bundle args = new Bundle();
        args.putInt("page_id", id);
        args.putString("page_title", title);
        Navigation.findNavController(getView()).navigate(R.id.action_handbook_to_detail, args);
    }

    /**
     * Opens the URL in WebViewActivity under a fixed title, passed as the EXTRA_URL and
     * EXTRA_TITLE extras.
     */
    private void openInWebView(String url) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, url);
        intent.putExtra(WebViewActivity.EXTRA_TITLE, "Nordvik Intranett");
        startActivity(intent);
    }

    private int extractIdFromUrl(String url) {
        // Finds the first p, page_id or post query parameter with a numeric value;
        // '?page_id=123&x=1' gives 123.
        Pattern pattern = Pattern.compile("[?&](p|page_id|post)=([0-9]+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            try {
                // A run of digits too long for an int makes parseInt throw. That case returns 0,
                // so the caller falls back to the server lookup.
                return Integer.parseInt(matcher.group(2));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        // With no matching parameter it returns 0, which also triggers the lookup.
        return 0;
    }

    private void fetchContent() {
        progressBar.setVisibility(View.VISIBLE);
        RetrofitClient.getApiService().getHandbookPage(pageId).enqueue(new Callback<HandbookPage>() {
            @Override
            public void onResponse(Call<HandbookPage> call, Response<HandbookPage> response) {
                // The response can arrive after the fragment is detached, so it returns before
                // touching any views.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    HandbookPage page = response.body();

                    // Oppdater Toolbar-tittel med tittelen fra API-et
                    if (getView() != null) {
                        Toolbar toolbar = getView().findViewById(R.id.detail_toolbar);
                        if (toolbar != null) {
                            toolbar.setTitle(page.title);
                        }
                    }

                    // The style and script sit in the head so they apply to the content. The page
                    // title is placed before the content as an h1.
                    String html = "<!DOCTYPE html><html><head>" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                            CSS_STYLE +
                            JS_SCRIPT +
                            "</head><body>" +
                            "<h1>" + page.title + "</h1>";

                    // If the content is null, a placeholder paragraph is shown in the WebView
                    // instead of an empty body.
                    String content = (page.content != null) ? page.content : "<p>Ingen innhold funnet.</p>";
                    html += content + "</body></html>";

                    // With the base URL set, relative links and resources in the content resolve
                    // against the intranet host.
                    webView.loadDataWithBaseURL("https://intranet.example", html, "text/html", "UTF-8", null);
                } else {
                    // On an HTTP error or empty body, only a toast is shown and the WebView stays
                    // empty.
                    Toast.makeText(getContext(), "Kunne ikke laste innhold.", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<HandbookPage> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                // A network failure also leaves the WebView empty and only shows a short toast.
                Toast.makeText(getContext(), "Nettverksfeil", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
