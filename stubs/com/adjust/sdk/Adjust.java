package com.adjust.sdk;

import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Adjust SDK (an ad-attribution service). No service is reached: the SDK keeps
 * what it is told, logs each call under the tag "Adjust", and hands out the adid that the service
 * assigns when the SDK is created.
 */
public class Adjust {
    private static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static String adid;
    private static boolean paused = true;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        // The adid here is random and set at once. The Adjust SDK only has an adid after its
        // backend has tracked the install, so getAdid there can give null for a while after
        // onCreate.
        adid = UUID.randomUUID().toString().replace("-", "");
        Log.i(TAG, "onCreate token=" + config.appToken + " environment=" + config.environment
                + " logLevel=" + config.logLevel + " adid=" + adid);
    }

    public static void onResume() {
        paused = false;
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        paused = true;
        Log.i(TAG, "onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent token=" + event.eventToken
                + (event.revenue == null ? "" : " revenue=" + event.revenue + " " + event.currency)
                + (paused ? " (paused)" : ""));
    }

    /**
     * @return the adid, or null before the SDK is created
     */
    public static String getAdid() {
        return adid;
    }
}
