/*
 * Gson body of the login call, carrying the Google ID token under the id_token key.
 */
package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    @SerializedName("id_token")
    public String idToken;

    public LoginRequest(String idToken) {
        this.idToken = idToken;
    }
}
