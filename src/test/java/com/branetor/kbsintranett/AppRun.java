package com.branetor.kbsintranett;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import wordpress.IntranetServer;

/**
 * The app's start here: MainActivity in Robolectric, on the intranet stand-in (kbs.baseUrl, or one
 * started in-process) and the phone calendar's stand-in with a few events, signed in as google.signin.email when that is given, then on the drawer
 * destination kbs.open (e.g. navigation_tasks) when that is given. The screen is saved to
 * target/screenshots/app.png. Not a test: run it with -Dtest=AppRun (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppRun {

    @Test
    public void run() throws Exception {
        String baseUrl = System.getProperty("kbs.baseUrl");
        IntranetServer server = baseUrl == null ? Harness.startServer() : null;
        try {
            Harness.seedDeviceCalendar();
            MainActivity activity = Harness.launch();
            String email = System.getProperty("google.signin.email");
            if (email != null) {
                Harness.signIn(activity, email, System.getProperty("google.signin.name", email));
            }
            String open = System.getProperty("kbs.open");
            if (open != null) {
                int id = activity.getResources().getIdentifier(open, "id", activity.getPackageName());
                androidx.navigation.Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(id);
            }
            long settle = System.currentTimeMillis() + 1500;
            Harness.waitFor(() -> System.currentTimeMillis() > settle);
            Harness.screenshot(activity, "app");
            System.out.println("Screen: " + activity.getResources().getResourceEntryName(Harness.destination(activity))
                    + ", saved to target/screenshots/app.png");
        } finally {
            if (server != null) server.stop();
        }
    }
}
