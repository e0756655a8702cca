/*
 * Tests the home screen and the news screens. Home merges server events with the work calendar on
 * the device, seeded before launch, and shows the user's open tasks and the news. The tests also
 * check that home reloads from the cache when the server is down, that a refused calendar
 * permission is not asked for again at once, and that home rows open their sheets and screens.
 * They cover a post's detail with its image dialog and links, and the category filter of the news
 * list. The NATIVE graphics mode gives the text layout real positions, which tapLink reads to
 * place its touch.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 4 and 5: home, the news list with its category filter and a post's detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeNewsTest {
    /**
     * Gives each test a fresh server, so the events, tasks and posts asserted below come from the
     * seed.
     */
    @Rule
    public final Harness.Intranet intranet = new Harness.Intranet();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The device calendar is seeded before launch, so home's first calendar read already finds
        // the two work events and the private one.
        Harness.seedDeviceCalendar();
        activity = Harness.launch();
        Harness.signIn(activity, "per.ansatt@firma.example", "Per Olsen");
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    private List<String> homeRows() {
        // Julebord in any row is taken as the sign that home has loaded. The texts are read again
        // after the wait so they reflect that loaded state.
        Harness.waitFor(() -> String.join("\n", Harness.rowTexts(list(R.id.main_recycler_view))).contains("Julebord"));
        return Harness.rowTexts(list(R.id.main_recycler_view));
    }

    @Test
    public void homeShowsUpcomingEventsMyOpenTasksAndNews() {
        String rows = String.join("\n", homeRows());

        // Server and work-calendar events merged, the device's copy of "Allmøte" dropped, three shown.
        assertTrue(rows.indexOf("Allmøte") < rows.indexOf("Tannlege"));
        // Allmøte, two days ahead, precedes Tannlege, three days ahead, which precedes the
        // server's Servicemøte.
        assertTrue(rows.indexOf("Tannlege") < rows.indexOf("Servicemøte"));
        // The first and last index are equal, so Allmøte appears once although both the server and
        // the work calendar carry it.
        assertEquals(rows.indexOf("Allmøte"), rows.lastIndexOf("Allmøte"));
        // Events from the private calendar are left out.
        assertFalse(rows.contains("Privat middag"));
        // Oppstartsmøte and Lønnssamtale are absent; the test checks only that they are not shown.
        assertFalse(rows.contains("Oppstartsmøte"));
        assertFalse(rows.contains("Lønnssamtale"));
        // Open tasks of mine, overdue first; done or others' tasks left out.
        assertTrue(rows.indexOf("Sjekke brannslukkere") < rows.indexOf("Levere timelister"));
        // Rydde lageret is left out because it is done or belongs to another user, and the first
        // post's title shows in the news part.
        assertFalse(rows.contains("Rydde lageret"));
        assertTrue(rows.contains("Ny verneombudsrunde i januar"));
    }

    @Test
    public void homeComesBackFromTheCacheWithoutTheServer() {
        homeRows();
        // With the server stopped, leaving home and coming back must rebuild it from the cache
        // alone.
        intranet.server.stop();
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.navigation_handbook);
        Harness.idle();
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigateUp();

        // homeRows waits for the cached content, and a task and a server event are both still
        // there.
        String rows = String.join("\n", homeRows());
        assertTrue(rows.contains("Levere timelister"));
        assertTrue(rows.contains("Servicemøte"));
    }

    @Test
    public void aRefusedCalendarPermissionIsNotAskedForAgainAtOnce() {
        homeRows();
        // Refuses the calendar permission and clears the cached calendar data, so the return to
        // home has to read the calendar again and asks.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);
        CacheManager.invalidateCache(activity, "calendar");
        // Keeps the previous request object, so the wait below can tell when a new request has
        // been made.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.navigation_home);
        Harness.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != before);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Answers the new request with a denial, as the user would.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        long settle = System.currentTimeMillis() + 1000;
        // Runs the looper for about a second. The last request must still be the same object
        // afterwards, so nothing asked again.
        Harness.waitFor(() -> System.currentTimeMillis() > settle);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void homeRowsOpenTheirSheetsAndScreens() {
        homeRows();
        Harness.tapRow(list(R.id.main_recycler_view), "Servicemøte");
        // The event sheet lives in the nav host's child fragment manager, while the task sheet
        // lives in the home fragment's own child manager.
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        assertNotNull(host.getChildFragmentManager().findFragmentByTag("CalendarDetails"));

        Harness.tapRow(list(R.id.main_recycler_view), "Levere timelister");
        Fragment home = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertNotNull(home.getChildFragmentManager().findFragmentByTag("TaskDetails"));

        for (android.view.View row : Harness.rows(list(R.id.main_recycler_view))) {
            // Only the Mine oppgaver header row's view-all button is clicked, and it leads to the
            // tasks screen.
            if (Harness.text(row).startsWith("Mine oppgaver")) row.findViewById(R.id.btn_view_all).performClick();
        }
        Harness.idle();
        assertEquals(R.id.navigation_tasks, Harness.destination(activity));
    }

    @Test
    public void postOpensDetailWithImageAndIntranetLinkOpensTheHandbookPage() {
        homeRows();
        // Tapping the post on home opens its detail, which shows the title, author and category of
        // the seeded post.
        Harness.tapRow(list(R.id.main_recycler_view), "Ny verneombudsrunde i januar");
        assertEquals(R.id.navigation_news_detail, Harness.destination(activity));
        assertEquals("Ny verneombudsrunde i januar", ((TextView) activity.findViewById(R.id.detail_title)).getText().toString());
        assertEquals("Kari Nordmann", ((TextView) activity.findViewById(R.id.detail_author)).getText().toString());
        assertEquals("HMS", ((TextView) activity.findViewById(R.id.detail_category)).getText().toString());

        // With activity checking on, the outside link finds no app to open it, and the app shows
        // its toast instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapLink(activity.findViewById(R.id.desc), "https://www.arbeidstilsynet.example/");
        assertEquals("Fant ingen app som kan åpne lenken", ShadowToast.getTextOfLatestToast());

        // Tapping the image opens an ImageDialogFragment in the detail's child manager. It is
        // dismissed before the next link is tapped.
        activity.findViewById(R.id.detail_image).performClick();
        Harness.idle();
        Fragment detail = Harness.current(activity);
        assertTrue(detail.getChildFragmentManager().findFragmentByTag("ImageDialog") instanceof ImageDialogFragment);
        ((ImageDialogFragment) detail.getChildFragmentManager().findFragmentByTag("ImageDialog")).dismiss();
        Harness.idle();

        // An intranet link in the post body opens the handbook page with id 201.
        tapLink(activity.findViewById(R.id.desc), "https://intranet.example/hms/brannvern/");
        Harness.waitFor(() -> Harness.destination(activity) == R.id.navigation_handbook_detail);
        assertEquals(201, Harness.current(activity).getArguments().getInt("page_id"));
    }

    @Test
    public void newsListFiltersByCategory() {
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.navigation_news_full);
        // Navigates without Harness.navigate, so the wait does the idling, until the four seeded
        // posts are listed.
        Harness.waitFor(() -> Harness.rows(list(R.id.recycler_news_full)).size() == 4);

        // Choosing HMS leaves a single post, and Alle brings all four back.
        Harness.tapRow(list(R.id.recycler_categories), "HMS");
        List<String> hms = Harness.rowTexts(list(R.id.recycler_news_full));
        assertEquals(1, hms.size());
        assertTrue(hms.get(0).contains("Ny verneombudsrunde i januar"));

        Harness.tapRow(list(R.id.recycler_categories), "Alle");
        assertEquals(4, Harness.rows(list(R.id.recycler_news_full)).size());
    }

    /** A finger lifted on the link's text, as the screen would send it. */
    private static void tapLink(TextView view, String url) {
        // Finds the span with exactly this URL. Its middle offset, for example 15 for a span from
        // 10 to 20, gives the line and the x position. The y is the middle of that line, and both
        // are shifted by the view's total padding.
        Spanned text = (Spanned) view.getText();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (!span.getURL().equals(url)) continue;
            int offset = (text.getSpanStart(span) + text.getSpanEnd(span)) / 2;
            Layout layout = view.getLayout();
            int line = layout.getLineForOffset(offset);
            float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
            float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
            long now = SystemClock.uptimeMillis();
            // Only an ACTION_UP is sent to the movement method, since a lifted finger over a
            // URLSpan is what fires its click.
            MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
            view.getMovementMethod().onTouchEvent(view, (android.text.Spannable) view.getText(), up);
            return;
        }
        // No span with this exact URL throws an assertion that names the URL.
        throw new AssertionError("no link " + url);
    }
}
