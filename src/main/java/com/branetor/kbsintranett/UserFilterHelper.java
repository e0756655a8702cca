package com.branetor.kbsintranett;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses which users the current user may see, using email domain, an ID exclusion list and
 * shared roles.
 */
public class UserFilterHelper {

    private static final String REQUIRED_DOMAIN = "@firma.example";
    private static final List<Integer> EXCLUDED_IDS = Arrays.asList(50, 51, 56);

    /**
     * Filtrerer brukere basert på brukerens roller og e-postdomene.
     */
    public static List<User> getFilteredUsers(List<User> allUsers) {
        // Null input gives an empty, mutable list.
        if (allUsers == null) return new ArrayList<>();

        UserManager userManager = UserManager.getInstance();
        String currentUserEmail = userManager.getUserEmail();
        List<User> filteredByRules = new ArrayList<>();

        // 1. Grunnleggende filtrering (Domene, ID-liste, Roller)
        for (User user : allUsers) {
            // A missing email becomes "" and so fails the domain check; every user kept afterwards
            // has a non-null email.
            String email = user.getEmail() != null ? user.getEmail().toLowerCase() : "";
            
            // Krav 1: Må ha riktig domene
            if (!email.endsWith(REQUIRED_DOMAIN)) continue;

            // Krav 2: Ekskluder spesifikke ID-er
            if (EXCLUDED_IDS.contains(user.getId())) continue;

            // Krav 3: Må ha minst én rolle
            if (user.getRoles() == null || user.getRoles().isEmpty()) continue;

            filteredByRules.add(user);
        }

        // Editors and administrators see every user that passed the basic rules.
        if (userManager.isEditorOrAbove()) {
            return filteredByRules;
        } else {
            // VANLIG BRUKER LOGIKK:
            // Bare brukere som deler minst én relevant rolle med meg.
            List<User> result = new ArrayList<>();
            
            // Mine roller
            List<String> myRoles = getRolesForEmail(filteredByRules, currentUserEmail);
            
            // Roller vi skal matche på for vanlige brukere
            List<String> targetRoles = Arrays.asList(
                "serviceavdelingen", 
                "automasjonsavdelingen", 
                "prosjektavdelingen", 
                "administrasjonen",
                "kbs_alle",
                "amuhmsmiljogruppa"
            );

            for (User user : filteredByRules) {
                // Legg alltid til meg selv
                if (user.getEmail().equalsIgnoreCase(currentUserEmail)) {
                    result.add(user);
                    continue;
                }

                // Sjekk om vi deler minst én rolle som er i targetRoles-listen
                for (String userRole : user.getRoles()) {
                    String roleLower = userRole.toLowerCase();
                    // A role must be both in the target list and one of mine. Example: a user with
                    // only "editor" never matches.
                    if (targetRoles.contains(roleLower) && myRoles.contains(roleLower)) {
                        result.add(user);
                        break; // Funnet match, gå til neste bruker
                    }
                }
            }
            return result;
        }
    }

    /**
     * Returns the lower-cased roles of the first user with a case-insensitive email match, or an
     * empty list if none matches.
     */
    private static List<String> getRolesForEmail(List<User> allUsers, String email) {
        List<String> roles = new ArrayList<>();
        for (User u : allUsers) {
            if (u.getEmail().equalsIgnoreCase(email)) {
                if (u.getRoles() != null) {
                    for (String r : u.getRoles()) {
                        roles.add(r.toLowerCase());
                    }
                }
                break;
            }
        }
        return roles;
    }
}
