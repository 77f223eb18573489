/*
 * Wraps the Helpshift SDK as a CustomerSupport that always reports itself enabled. The constructor
 * only keeps settings; nothing reaches the SDK until init, which lays them over a copy of the
 * caller's config map and installs the SDK on the application of the activity the getter supplies
 * at that moment. Because the activity is fetched through a Callable at init time, the object can
 * be built before an activity exists, but init needs one.
 */
package com.nordanix.plugins.acustomersupport;

import android.app.Activity;
import android.content.SharedPreferences;

import com.helpshift.Core;
import com.nordanix.plugins.acustomersupport.util.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Customer support backed by the Helpshift SDK.
 */
public class Helpshift implements CustomerSupport {
  /**
   * Called only in init; a checked exception from it comes out as a RuntimeException through
   * Common.call.
   */
  private final Callable<Activity> mActivityGetter;
  private final Collection<String> mExtraTags;
  private final long mInstallTimestamp;
  private final String mGcmSenderId;
  private final boolean mNotificationsEnabled;
  private final String mFaqContactOption;

  public Helpshift(final Callable<Activity> activityGetter,
      final Callbacks callbacks,
      final Collection<String> extraTags,
      final SharedPreferences sharedPreferences,
      final long installTimestamp,
      final String gcmSenderId,
      final boolean notificationsEnabled,
      final String faqContactOption) {
    mActivityGetter = activityGetter;
    mExtraTags = extraTags;
    mInstallTimestamp = installTimestamp;
    mGcmSenderId = gcmSenderId;
    mNotificationsEnabled = notificationsEnabled;
    mFaqContactOption = faqContactOption;
  }

  /**
   * Installs the Helpshift SDK with the given values and the settings handed to the constructor.
   */
  public void init(final String apiKey,
      final String domain,
      final String appId,
      final String platformId,
      final boolean campaignsEnabled,
      final Map<String, Object> configMap) {
    // Copying leaves the caller's map unchanged; the puts below then override any same-named keys
    // it held.
    final Map<String, Object> config = new HashMap<String, Object>(configMap);
    config.put("platformId", platformId);
    config.put("enableCampaigns", campaignsEnabled);
    // The tags are copied into a new list, so the list handed over is a snapshot taken at this
    // call.
    config.put("tags", new ArrayList<String>(mExtraTags));
    config.put("gcmSenderId", mGcmSenderId);
    config.put("enableNotifications", mNotificationsEnabled);
    config.put("faqContactOption", mFaqContactOption);
    config.put("installTimestamp", mInstallTimestamp);
    // The SDK is installed against the activity's application rather than the activity itself.
    Core.install(Common.call(mActivityGetter).getApplication(), apiKey, domain, appId, config);
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
