/*
 * Stand-in for Google sign-in (play-services-auth). The account on this "device" comes from the
 * system properties google.signin.email, google.signin.name and google.signin.photo. Its ID token
 * is an unsigned JWT whose payload carries the e-mail and name, which the intranet stand-in
 * server reads to find the user. A sign-in that was cancelled, or with no account set, fails
 * with SIGN_IN_CANCELLED (12501).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public final class GoogleSignIn {
    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = System.getProperty("google.signin.email");
        if (data == null || email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        String name = System.getProperty("google.signin.name", email);
        String photo = System.getProperty("google.signin.photo");
        JsonObject claims = new JsonObject();
        claims.addProperty("email", email);
        claims.addProperty("name", name);
        String idToken = base64("{\"alg\":\"none\"}") + "." + base64(claims.toString()) + ".";
        return Tasks.forResult(new GoogleSignInAccount(idToken, email, name, photo != null ? Uri.parse(photo) : null));
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
