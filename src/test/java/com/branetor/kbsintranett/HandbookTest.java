/*
 * Tests the handbook: the seven-page grid and its search, opening a page into the detail WebView,
 * and where link taps lead. Each link is passed to the WebView's client as a tap would be. The
 * tests then check that same-page anchors stay put, that form slugs open the form screen with a
 * form id picked by keyword, and that page_id links open a handbook page. Other intranet paths
 * open WebViewActivity with the session cookie set, outside hosts go to ACTION_VIEW, and a scheme
 * with no handler gives a toast. setUp leaves every test on the full, loaded grid.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 11: the handbook grid with search, a page, and where its links lead. */
@RunWith(RobolectricTestRunner.class)
public class HandbookTest {
    /**
     * Gives each test a fresh server with its seeded handbook pages.
     */
    @Rule
    public final Harness.Intranet intranet = new Harness.Intranet();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Harness.launch();
        Harness.signIn(activity, "per.ansatt@firma.example", "Per Olsen");
        Harness.navigate(activity, R.id.navigation_handbook);
        // Waits for exactly seven rows, the full seeded grid that the search and icon tests count
        // against.
        Harness.waitFor(() -> Harness.rows(grid()).size() == 7);
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.recycler_handbook);
    }

    private void openPage(String title) {
        Harness.tapRow(grid(), title);
        // The page is shown by loading its HTML as data with a base URL, so the test waits until
        // such a load has happened.
        Harness.waitFor(() -> shadowOf((WebView) activity.findViewById(R.id.detail_webview)).getLastLoadDataWithBaseURL() != null);
    }

    /** A tap on a link in the page, as the WebView reports it. */
    private void followLink(String url) {
        WebView page = activity.findViewById(R.id.detail_webview);
        // The client must return true for each link, meaning the app handles the URL itself
        // instead of letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        Harness.idle();
    }

    private void back() {
        // Steps back up the navigation graph so the next link is followed from the page again.
        androidx.navigation.Navigation.findNavController(activity, R.id.nav_host_fragment).navigateUp();
        Harness.idle();
    }

    @Test
    public void searchOpenAPageAndFollowALink() {
        ((EditText) activity.findViewById(R.id.search_field)).setText("SYK");
        // The search is case-insensitive: SYK matches only Sykefravær. Clearing the field brings
        // all seven rows back.
        List<String> found = Harness.rowTexts(grid());
        assertEquals(1, found.size());
        assertTrue(found.get(0).startsWith("Sykefravær"));
        ((EditText) activity.findViewById(R.id.search_field)).setText("");
        assertEquals(7, Harness.rows(grid()).size());

        openPage("Brannvern");
        assertEquals("Brannvern", ((Toolbar) activity.findViewById(R.id.detail_toolbar)).getTitle().toString());
        String html = shadowOf((WebView) activity.findViewById(R.id.detail_webview)).getLastLoadDataWithBaseURL().data;
        // The shown HTML puts the title as an h1 in front of the page's own content, which here
        // starts with an h2 of the same title.
        assertTrue(html.contains("<h1>Brannvern</h1><h2>Brannvern</h2><p>Alle skal kjenne rømningsveiene.</p>"));

        // A link by slug opens the matching handbook page, id 202, and its title reaches the
        // toolbar once loaded.
        followLink("https://intranet.example/personal/sykefravaer/");
        Harness.waitFor(() -> Harness.current(activity).getArguments().getInt("page_id") == 202);
        Harness.waitFor(() -> "Sykefravær".contentEquals(((Toolbar) activity.findViewById(R.id.detail_toolbar)).getTitle()));
    }

    @Test
    public void eachKindOfLinkLandsWhereTheCodeSendsIt() {
        openPage("Brannvern");
        // A link ending in # stays on the same screen and starts no activity.
        followLink("https://intranet.example/hms/brannvern/#");
        assertEquals(R.id.navigation_handbook_detail, Harness.destination(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        followLink("https://intranet.example/skjema/egenmelding/");
        // The egenmelding slug opens the form detail screen with form id 11.
        assertEquals(R.id.navigation_forms_detail, Harness.destination(activity));
        assertEquals(11, Harness.current(activity).getArguments().getInt("formId"));
        back();
        // The first keyword in the list wins, before any page id.
        followLink("https://intranet.example/hms/vernerunde-egenmelding/?page_id=210");
        assertEquals(2, Harness.current(activity).getArguments().getInt("formId"));
        back();

        // A bare page_id query opens that handbook page.
        followLink("https://intranet.example/?page_id=210");
        assertEquals(210, Harness.current(activity).getArguments().getInt("page_id"));
        back();

        // An intranet path the app cannot match opens WebViewActivity with the URL as an extra.
        // Building that activity loads the URL, and the cookie manager then holds the session
        // cookie.
        followLink("https://intranet.example/arkiv/gammel-side/");
        Harness.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://intranet.example/arkiv/gammel-side/", web.getStringExtra(WebViewActivity.EXTRA_URL));
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("https://intranet.example/arkiv/gammel-side/", shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(UserManager.getInstance().getCookie(), CookieManager.getInstance().getCookie("https://portal.firma.example"));

        // A link to another host is handed to the system as ACTION_VIEW with the URL as its data.
        followLink("https://www.arbeidstilsynet.example/brann/");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.arbeidstilsynet.example/brann/", outside.getDataString());

        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent. The tel: link finds none, and the app shows its no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        followLink("tel:+4722000000");
        assertEquals("Fant ingen app som kan åpne lenken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachIconTypeHasItsIcon() {
        // The expected icons follow the seeded row order, one per icon type. Each failure message
        // names the row's text.
        int[] expected = {R.drawable.ic_handbook_warning, R.drawable.ic_handbook_health, R.drawable.ic_handbook_general,
                R.drawable.ic_handbook_car, R.drawable.ic_book, R.drawable.ic_handbook_doc, R.drawable.ic_handbook_people};
        List<View> rows = Harness.rows(grid());
        for (int i = 0; i < expected.length; i++) {
            ImageView icon = rows.get(i).findViewById(R.id.icon);
            assertEquals(Harness.text(rows.get(i)), expected[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
