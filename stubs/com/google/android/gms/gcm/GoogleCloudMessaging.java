package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/** Stand-in for Google Cloud Messaging: each registration gets a new random token. */
public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        // This never fails, unlike real registration.
        return UUID.randomUUID().toString();
    }
}
