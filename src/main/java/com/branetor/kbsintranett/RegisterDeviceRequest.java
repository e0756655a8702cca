/*
 * Request body that pairs a push token with a fixed "android" platform tag; Gson writes the fields
 * as fcm_token and platform.
 */
package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

public class RegisterDeviceRequest {
    @SerializedName("fcm_token")
    public String fcmToken;

    @SerializedName("platform")
    public String platform;

    public RegisterDeviceRequest(String fcmToken) {
        this.fcmToken = fcmToken;
        this.platform = "android";
    }
}
