/*
 * Gson model of the login answer: the success flag, the session cookie, the role, the user ID,
 * profile fields and the names of the calendars the user may write. When a key is missing, Gson
 * leaves success false and userId 0.
 */
package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginResponse {
    @SerializedName("success")
    public boolean success;
    @SerializedName("full_cookie")
    public String fullCookie;
    @SerializedName("role")
    public String role;
    @SerializedName("user_id")
    public int userId;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("stilling")
    public String stilling;
    @SerializedName("mobiltelefon")
    public String mobiltelefon;
    @SerializedName("writeable_calendars")
    public List<String> writeableCalendars;
}
