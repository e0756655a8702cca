/*
 * Builds MainActivity with Robolectric alone, without Harness or a server, and checks its first
 * state. The nav host shows login, the toolbar is the action bar and is shown, the drawer is
 * locked closed over the nav view, and the sign-in button exists.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnLoginWithToolbarAndLockedDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.id.navigation_login,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(activity.getSupportActionBar() != null && toolbar.isShown());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // LOCK_MODE_LOCKED_CLOSED means a swipe cannot open the drawer while the login screen is
        // shown.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(activity.findViewById(R.id.nav_view)));
        assertNotNull(activity.findViewById(R.id.sign_in_button));
    }
}
