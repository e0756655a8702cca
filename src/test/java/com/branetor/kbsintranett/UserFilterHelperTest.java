/*
 * Checks UserFilterHelper.getFilteredUsers on a fixed user list parsed with Gson, with the
 * signed-in user and role set on UserManager before each call and cleared after. The expected
 * lists show the rules. An editor sees users on the same email domain who have at least one role,
 * minus an excluded id. Others see themselves plus users sharing a department role, with emails
 * and roles compared without case.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Whom a user may pick for tasks and events. */
public class UserFilterHelperTest {
    /**
     * The list covers each edge case: an upper-case domain, a user with no roles, a department in
     * another case, an excluded id, and a matching department on another domain.
     */
    private static final List<User> USERS = new Gson().fromJson("["
            + "{\"id\":1,\"name\":\"Kari\",\"email\":\"kari@FIRMA.example\",\"roles\":[\"administrator\",\"administrasjonen\"]},"
            + "{\"id\":3,\"name\":\"Per\",\"email\":\"per@firma.example\",\"roles\":[\"subscriber\",\"serviceavdelingen\"]},"
            + "{\"id\":4,\"name\":\"Lise\",\"email\":\"lise@firma.example\",\"roles\":[\"subscriber\",\"prosjektavdelingen\"]},"
            + "{\"id\":7,\"name\":\"Geir\",\"email\":\"geir@firma.example\",\"roles\":[\"editor\",\"Serviceavdelingen\"]},"
            + "{\"id\":8,\"name\":\"Rolle\\u00f8s\",\"email\":\"ingen@firma.example\",\"roles\":[]},"
            + "{\"id\":51,\"name\":\"System\",\"email\":\"system@firma.example\",\"roles\":[\"subscriber\"]},"
            + "{\"id\":60,\"name\":\"Ekstern\",\"email\":\"ekstern@partner.example\",\"roles\":[\"serviceavdelingen\"]}"
            + "]", new TypeToken<List<User>>() {}.getType());

    @After
    public void tearDown() {
        // Logging out resets the singleton, so one test's user and role do not leak into the next.
        UserManager.getInstance().logout();
    }

    private static List<String> names(List<User> users) {
        List<String> names = new ArrayList<>();
        for (User u : users) names.add(u.getName());
        return names;
    }

    @Test
    public void editorsSeeEveryoneOnTheDomainWithARoleExceptTheExcludedIds() {
        UserManager.getInstance().setUserData("Geir", "geir@firma.example", null, null);
        UserManager.getInstance().setUserRole("editor");
        // Id 1 counts despite its upper-case domain; the role-less id 8, the excluded id 51 and id
        // 60 on another domain are left out.
        assertEquals(List.of("Kari", "Per", "Lise", "Geir"), names(UserFilterHelper.getFilteredUsers(USERS)));
    }

    @Test
    public void othersSeeThemselvesAndThoseSharingADepartment() {
        UserManager.getInstance().setUserData("Per", "PER@firma.example", null, null);
        UserManager.getInstance().setUserRole("subscriber");
        // The signed-in user matches despite the upper-case email. Id 7 joins through the same
        // department in another case, while id 60 shares it but is on another domain. A null list
        // gives an empty result.
        assertEquals(List.of("Per", "Geir"), names(UserFilterHelper.getFilteredUsers(USERS)));
        assertEquals(List.of(), names(UserFilterHelper.getFilteredUsers(null)));
    }
}
