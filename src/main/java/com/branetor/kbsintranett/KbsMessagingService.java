package com.branetor.kbsintranett;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives the device's Firebase Cloud Messaging token and hands it on for registration with the
 * intranet.
 */
public class KbsMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String token) {
        AuthRepository.updateDeviceToken(token);
    }
}
