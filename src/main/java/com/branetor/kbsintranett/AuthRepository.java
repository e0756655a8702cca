/*
 * Signs the app user into the WordPress backend with a Google ID token and registers the device's
 * push token there. loginToWordPress first stores the Google profile in UserManager and sends the
 * token. On success, it copies the cookie, role, user ID, profile fields and writeable calendars
 * into UserManager before calling back. updateDeviceToken sends the token, or only saves it in
 * UserManager when UserManager reports no login, and a successful login later sends that saved
 * token.
 */
package com.branetor.kbsintranett;

import android.util.Log;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthRepository {
    private static final String TAG = "AuthRepository";

    /**
     * Called once per login attempt, on the thread Retrofit delivers callbacks on. onSuccess gets
     * the server role, and onError gets a readable message.
     */
    public interface AuthCallback {
        void onSuccess(String role);
        void onError(String errorMessage);
    }

    public static void loginToWordPress(String googleIdToken, String googleEmail, String googleName, String googlePhotoUrl, AuthCallback callback) {
        // Midlertidig lagring
        UserManager.getInstance().setUserData(googleName, googleEmail, googleIdToken, googlePhotoUrl);
        LoginRequest request = new LoginRequest(googleIdToken);

        RetrofitClient.getApiService().googleLogin(request).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // A successful HTTP response whose body has success set to false also counts as a
                // refusal. Its message then shows the HTTP code, for example "Kode: 200".
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    String cookie = response.body().fullCookie;
                    String role = response.body().role;
                    int userId = response.body().userId;

                    String firstName = response.body().firstName;
                    String lastName = response.body().lastName;
                    String stilling = response.body().stilling;
                    String mobil = response.body().mobiltelefon;

                    Log.d(TAG, "WordPress Login suksess! Rolle: " + role + ", UserID: " + userId);

                    // UserManager is fully updated before the device token is sent and before
                    // callback.onSuccess runs.
                    UserManager.getInstance().setCookie(cookie);
                    UserManager.getInstance().setUserRole(role);
                    UserManager.getInstance().setUserId(userId);
                    UserManager.getInstance().setExtendedUserInfo(firstName, lastName, stilling, mobil);
                    UserManager.getInstance().setWriteableCalendars(response.body().writeableCalendars);

                    // Registrer FCM Token hvis vi har en
                    String fcmToken = UserManager.getInstance().getFcmToken();
                    // A token that updateDeviceToken saved while logged out is sent here.
                    // Registration runs in the background, and its outcome does not affect the
                    // login callback.
                    if (fcmToken != null && !fcmToken.isEmpty()) {
                        updateDeviceToken(fcmToken);
                    }

                    callback.onSuccess(role);
                } else {
                    Log.e(TAG, "WordPress Login nektet. Kode: " + response.code());
                    callback.onError("Kunne ikke logge inn på Intranettet (Kode: " + response.code() + ")");
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Log.e(TAG, "Nettverksfeil mot WP", t);
                // If the Throwable has no message, the text becomes "Nettverksfeil: null".
                callback.onError("Nettverksfeil: " + t.getMessage());
            }
        });
    }

    /**
     * When not logged in, the token is only kept for the next login. When logged in, it is sent
     * once, and a failure is only logged.
     */
    public static void updateDeviceToken(String token) {
        if (!UserManager.getInstance().isLoggedIn()) {
            UserManager.getInstance().setFcmToken(token);
            return;
        }

        RegisterDeviceRequest tokenRequest = new RegisterDeviceRequest(token);

        RetrofitClient.getApiService().registerDevice(tokenRequest).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "FCM Token registrert på server OK.");
                } else {
                    Log.e(TAG, "Feil ved registrering av FCM Token. Kode: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.e(TAG, "Nettverksfeil ved sending av FCM token", t);
            }
        });
    }
}
