/*
 * Drives MainActivity through sign-in, the profile screen and log-out against a local server that
 * the Intranet rule starts. It then checks the navigation destination, the visible texts and the
 * UserManager singleton. Each test launches the activity through Harness, signs in with one
 * account and asserts on what the screen and the session hold. The failure tests check that the
 * app stays on login and shows a message built from the HTTP status, the Google error code or the
 * network exception.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Jobs 2 and 3: sign in, the profile and log out, from MainActivity on the intranet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Each test gets its own server through this rule and reaches it through the rule's server
     * field; stopping that server makes requests to it fail.
     */
    @Rule
    public final Harness.Intranet intranet = new Harness.Intranet();

    /**
     * Reads a TextView's current text by id; the cast throws ClassCastException if the id names
     * another kind of view.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signInReachesHomeAndProfileShowsTheUser() {
        MainActivity activity = Harness.launch();
        Harness.signIn(activity, "kari.admin@firma.example", "Kari Nordmann");

        // After a successful sign-in the app lands on home, and the drawer header shows the name
        // and email given to signIn.
        assertEquals(R.id.navigation_home, Harness.destination(activity));
        assertEquals("Kari Nordmann", text(activity, R.id.nav_header_name));
        assertEquals("kari.admin@firma.example", text(activity, R.id.nav_header_email));

        // Profile opens on a click, and idle lets navigation finish before the texts are read. The
        // role line carries the prefix "Rolle: ", and the admin account's writeable calendars come
        // back in this order.
        activity.findViewById(R.id.btn_profile).performClick();
        Harness.idle();
        assertEquals(R.id.navigation_profile, Harness.destination(activity));
        assertEquals("Kari Nordmann", text(activity, R.id.profile_name));
        assertEquals("Rolle: administrator", text(activity, R.id.profile_role));
        assertEquals(Arrays.asList("Felles", "Administrasjonen"), UserManager.getInstance().getWriteableCalendars());
    }

    @Test
    public void unknownAccountIsRefusedAndLoginStays() {
        MainActivity activity = Harness.launch();
        Harness.signIn(activity, "ukjent@firma.example", "Ukjent");

        // The server refuses an unknown account with 403, so the app stays on login, shows that
        // status code in its message and stores no cookie.
        assertEquals(R.id.navigation_login, Harness.destination(activity));
        assertEquals("Kunne ikke logge inn på Intranettet (Kode: 403)", text(activity, R.id.status_text));
        assertNull(UserManager.getInstance().getCookie());
    }

    @Test
    public void networkErrorShowsItsMessage() {
        // With the server stopped before launch, the sign-in request fails at the connection, so
        // the status text starts with the network-error prefix and not a status code.
        intranet.server.stop();
        MainActivity activity = Harness.launch();
        Harness.signIn(activity, "kari.admin@firma.example", "Kari Nordmann");

        assertEquals(R.id.navigation_login, Harness.destination(activity));
        assertTrue(text(activity, R.id.status_text).startsWith("Nettverksfeil: "));
    }

    @Test
    public void cancelledGoogleSignInShowsItsCode() {
        MainActivity activity = Harness.launch();
        // Empty email and name make the sign-in end with a Google error; its code is shown and
        // login stays.
        Harness.signIn(activity, "", "");

        assertEquals(R.id.navigation_login, Harness.destination(activity));
        assertEquals("Google-innlogging feilet (kode 12501)", text(activity, R.id.status_text));
    }

    @Test
    public void refusalInsideASuccessfulReplyReportsItsCode() throws Exception {
        // A second server on a free loopback port answers every path with HTTP 200 but a body
        // whose success flag is false. The app must read the body and not only the status, and its
        // message then carries code 200.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"success\":false}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        // The base URL property is set before launch so the sign-in request goes to this server
        // and not to the rule's server.
        System.setProperty("kbs.baseUrl", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        try {
            MainActivity activity = Harness.launch();
            Harness.signIn(activity, "kari.admin@firma.example", "Kari Nordmann");
            assertEquals("Kunne ikke logge inn på Intranettet (Kode: 200)", text(activity, R.id.status_text));
        } finally {
            // stop(0) shuts the extra server at once, and the finally block runs it even when the
            // assertion fails.
            refusing.stop(0);
        }
    }

    @Test
    public void logOutReturnsToLoginAndClearsTheSession() {
        MainActivity activity = Harness.launch();
        Harness.signIn(activity, "per.ansatt@firma.example", "Per Olsen");
        activity.findViewById(R.id.btn_profile).performClick();
        Harness.idle();
        // The second account has the subscriber role, not administrator.
        assertEquals("Rolle: subscriber", text(activity, R.id.profile_role));

        activity.findViewById(R.id.btn_logout).performClick();
        Harness.idle();

        // Log-out returns to login and resets the whole session: the logged-in flag, the cookie
        // and the calendar list.
        assertEquals(R.id.navigation_login, Harness.destination(activity));
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertNull(UserManager.getInstance().getCookie());
        assertTrue(UserManager.getInstance().getWriteableCalendars().isEmpty());
    }
}
