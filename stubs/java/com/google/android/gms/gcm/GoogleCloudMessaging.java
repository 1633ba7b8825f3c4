// A plain stand-in for the Play services GoogleCloudMessaging (no network): register() makes a
// registration id locally; getMessageType() reads a push intent the way the platform delivers it
// (action com.google.android.c2dm.intent.RECEIVE, or none; extra "message_type", absent for a message).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final GoogleCloudMessaging sInstance = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        // Sender ids are ignored and it never throws, unlike the real call, which contacts the
        // servers and can fail with IOException.
        return "local-" + UUID.randomUUID();
    }

    public String getMessageType(Intent intent) {
        if (intent.getAction() != null && !ACTION_RECEIVE.equals(intent.getAction())) return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
