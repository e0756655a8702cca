/*
 * Read-only Gson model of a user's id, name, email and role list. getRoles returns the list Gson
 * built, or null when the key is absent.
 */
package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("roles")
    private List<String> roles;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getEmail() { return email; }
    public List<String> getRoles() { return roles; }
}
