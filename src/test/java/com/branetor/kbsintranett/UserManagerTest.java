/*
 * Checks UserManager's role rules and what logout clears, on the object getInstance returns. Each
 * test logs out first so that a role or session left by another test does not change the result.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The role rules that the screens' rights rest on. */
public class UserManagerTest {
    private final UserManager um = UserManager.getInstance();

    @Before
    public void setUp() {
        um.logout();
    }

    @Test
    public void rolesGiveRights() {
        // After logout the role reads subscriber, which gives neither right. The following checks
        // pass "Editor" and "ADMINISTRATOR", so role names are matched without regard to case.
        assertEquals("subscriber", um.getUserRole());
        assertFalse(um.isAdmin());
        assertFalse(um.isEditorOrAbove());

        um.setUserRole("Editor");
        assertFalse(um.isAdmin());
        assertTrue(um.isEditorOrAbove());

        um.setUserRole("ADMINISTRATOR");
        assertTrue(um.isAdmin());
        assertTrue(um.isEditorOrAbove());
    }

    @Test
    public void logoutEmptiesTheSessionButKeepsThePushToken() {
        List<String> calendars = new ArrayList<>(Arrays.asList("Felles"));
        um.setUserData("Kari", "kari@firma.example", "token", null);
        um.setWriteableCalendars(calendars);
        um.setFcmToken("fcm");
        assertTrue(um.isLoggedIn());

        um.logout();

        assertFalse(um.isLoggedIn());
        assertEquals("", um.getUserDisplayName());
        // Logout empties the very list the test handed in, so setWriteableCalendars keeps that
        // list rather than a copy of it.
        assertTrue(calendars.isEmpty());
        assertEquals("fcm", um.getFcmToken());
        // Clears the push token, which logout keeps, so that it does not carry into other tests.
        um.setFcmToken(null);
    }
}
