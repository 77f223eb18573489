package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (a push service). No service is reached: registration gives
 * an id for this app and its senders, and each call is logged under the tag "GCM".
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private final String packageName;
    private String registrationId;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        // The id is built locally from the package name, the senders and a random UUID; the GCM
        // service hands out an id from its servers instead.
        registrationId = packageName + ":" + TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
        Log.i("GCM", "register " + registrationId);
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        Log.i("GCM", "unregister " + registrationId);
        registrationId = null;
    }

    /**
     * A push carries its type in "message_type"; an ordinary message carries none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
    }
}
