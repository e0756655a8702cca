/*
 * Holds the signed-in user's session for the whole process through one lazily created instance:
 * identity and token from sign-in, server cookie, role, numeric id, profile details, push token
 * and the calendars the user may write to. Getters for name, email and profile fields return an
 * empty string instead of null, the role getter falls back to "subscriber", and token, photo,
 * cookie and push token come back as stored. Role checks read the stored role without that
 * fallback and ignore case. logout resets everything except the push token.
 */
package com.branetor.kbsintranett;

import java.util.ArrayList;
import java.util.List;

public class UserManager {

    private static UserManager instance;

    private String userDisplayName;
    private String userEmail;
    private String googleIdToken; 
    private String photoUrl;      
    private String currentCookie;
    private String userRole;
    private int userId = 0;
    
    // Extended info
    private String firstName;
    private String lastName;
    private String stilling;
    private String mobiltelefon;
    private String fcmToken; // For Push-notifications

    private List<String> writeableCalendars = new ArrayList<>();

    private UserManager() {
    }

    /**
     * synchronized makes concurrent first calls create a single instance.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public void setUserData(String name, String email, String idToken, String photo) {
        this.userDisplayName = name;
        this.userEmail = email;
        this.googleIdToken = idToken;
        this.photoUrl = photo;
    }

    public void setExtendedUserInfo(String firstName, String lastName, String stilling, String mobiltelefon) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.stilling = stilling;
        this.mobiltelefon = mobiltelefon;
    }

    public void setWriteableCalendars(List<String> calendars) {
        // A null argument becomes an empty list, so getWriteableCalendars never returns null; the
        // caller's list is kept, not copied, so logout's clear empties it too.
        this.writeableCalendars = calendars != null ? calendars : new ArrayList<>();
    }

    public List<String> getWriteableCalendars() {
        // Returns the stored list itself, so changes made by the caller change this state.
        return writeableCalendars;
    }

    public void setCookie(String cookie) {
        this.currentCookie = cookie;
    }
    
    public void setUserRole(String role) {
        this.userRole = role;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserDisplayName() {
        return userDisplayName != null ? userDisplayName : "";
    }

    public String getUserEmail() {
        return userEmail != null ? userEmail : "";
    }

    public String getGoogleIdToken() {
        return googleIdToken;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getCookie() {
        return currentCookie;
    }

    public String getUserRole() {
        // An unset role reads as "subscriber" here, while isAdmin and isEditorOrAbove treat an
        // unset role as neither.
        return userRole != null ? userRole : "subscriber";
    }

    public int getUserId() {
        return userId;
    }

    public String getFirstName() { return firstName != null ? firstName : ""; }
    public String getLastName() { return lastName != null ? lastName : ""; }
    public String getStilling() { return stilling != null ? stilling : ""; }
    public String getMobiltelefon() { return mobiltelefon != null ? mobiltelefon : ""; }

    public void setFcmToken(String token) { this.fcmToken = token; }
    public String getFcmToken() { return fcmToken; }

    public boolean isLoggedIn() {
        // Reads the field, not getUserEmail, so both a null and an empty email mean signed out.
        return userEmail != null && !userEmail.isEmpty();
    }

    public boolean isAdmin() {
        return "administrator".equalsIgnoreCase(userRole);
    }

    public boolean isEditorOrAbove() {
        // Example: "Editor" or "ADMINISTRATOR" pass; "subscriber" or no role fail.
        return userRole != null && (userRole.equalsIgnoreCase("administrator") || userRole.equalsIgnoreCase("editor"));
    }

    public void logout() {
        userDisplayName = null;
        userEmail = null;
        googleIdToken = null;
        photoUrl = null;
        userRole = null;
        currentCookie = null;
        userId = 0;
        firstName = null;
        lastName = null;
        stilling = null;
        mobiltelefon = null;
        // Clears the list in place rather than replacing it.
        writeableCalendars.clear();
    }
}
