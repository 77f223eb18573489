/*
 * Listens for Google Cloud Messaging push intents and forwards ordinary messages that have text to
 * NotificationReceiver as a display request. The request is tagged with source gpns, which
 * ANotificationManager drops by default while the app is in the foreground.
 */
package com.nordanix.plugins.anotificationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Iterator;
import java.util.Set;

public class TSLPushReceiver extends BroadcastReceiver {

    public String LOG_TAG = "ateam.anotificationmanager.TSLPushReceiver";

    private static void log(String msg) {
        ANotificationManager.log("ateam.anotificationmanager.TSLPushReceiver", msg);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String tsl_message;
        String tsl_url;
        String tsl_payload;

        if (intent != null) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String message_type = gcm.getMessageType(intent);
            tsl_message = intent.getStringExtra("message");
            tsl_url = intent.getStringExtra("url");
            tsl_payload = intent.getStringExtra("tsl_payload");

            Bundle bundle = intent.getExtras();

            // Every extra is written to the debug log, which prints only when debug mode is on.
            if (bundle != null) {
                log("bundle is not null");
                Set<String> keys = bundle.keySet();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    log("[" + key + "=" + bundle.get(key) + "]");
                }
                log("Dumping Intent end");
            }
            else {
                log("bundle is null");
            }

            log(String.format("GPNS Message [%s, %s, %s]", message_type, tsl_message, tsl_payload));
            // Only regular data messages with non-empty text pass; other GCM message types are
            // dropped. The tsl_payload extra is forwarded under the payload key that
            // NotificationReceiver reads.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(message_type) && !TextUtils.isEmpty(tsl_message)) {
                context.sendBroadcast(
                    new Intent(context, NotificationReceiver.class)
                        .setAction("com.nordanix.intent.action.DISPLAY_NOTIFICATION")
                        .putExtra("message", tsl_message)
                        .putExtra("url", tsl_url)
                        .putExtra("source", "gpns")
                        .putExtra("payload", tsl_payload));
            }
        }
    }

}
