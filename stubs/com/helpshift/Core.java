package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Helpshift SDK (a support service). No service is reached: it keeps what it was
 * installed with and logs each call under the tag "Helpshift".
 */
public final class Core {
  private static final String TAG = "Helpshift";

  private static Map<String, Object> sInstalled;

  private Core() {
  }

  public static void install(final Application application, final String apiKey, final String domain,
      final String appId, final Map<String, Object> config) {
    sInstalled = new TreeMap<String, Object>(config);
    sInstalled.put("apiKey", apiKey);
    sInstalled.put("domain", domain);
    sInstalled.put("appId", appId);
    Log.i(TAG, "install " + sInstalled);
  }

  /**
   * @throws IllegalStateException unless the SDK was installed with campaigns enabled
   */
  public static void startCampaigns(final Activity activity) {
    if (sInstalled == null || !Boolean.TRUE.equals(sInstalled.get("enableCampaigns"))) {
      throw new IllegalStateException("Helpshift is not installed with campaigns enabled");
    }
    Log.i(TAG, "startCampaigns");
  }
}
