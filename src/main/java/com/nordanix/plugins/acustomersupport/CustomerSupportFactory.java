/*
 * Builds the customer support and campaigns objects from a string properties map. A
 * Helpshift-backed object is chosen when the platform level allows it and the required settings
 * are present; otherwise a dummy one is returned. The constructor resolves a Context once from the
 * activity getter, but the getter itself is passed on to the Helpshift objects. createCampaigns
 * takes a CustomerSupport, such as one made by createCustomerSupport, and builds real campaigns
 * only when that object reports itself enabled.
 */
package com.nordanix.plugins.acustomersupport;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.nordanix.plugins.acustomersupport.util.Common;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerSupportFactory {
  private final Logger mLog = LoggerFactory.getLogger(CustomerSupportFactory.class.getName());

  private final Context mContext;
  private final Callable<Activity> mActivityGetter;
  /**
   * Computed once per factory; below API level 14, both create methods always return dummy
   * objects.
   */
  private final boolean mSdkEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

  public CustomerSupportFactory(final Callable<Activity> activityGetter) {
    Common.require(activityGetter != null, "activityGetter == null");

    mActivityGetter = activityGetter;
    // The activity fetched at construction serves as the Context for resource lookups and shared
    // preferences.
    mContext = Common.call(mActivityGetter);

    mLog.info("CustomerSupport Version: {}", BuildConfig.VERSION_NAME);
  }

  public CustomerSupport createCustomerSupport(final CustomerSupport.Callbacks callbacks,
      final Map<String, String> properties,
      final boolean isDebug,
      final boolean isJailbroken,
      final String platformId) {
    Common.require(callbacks != null, "callbacks == null");
    Common.require(properties != null, "properties == null");

    final String apiKey = properties.get("ACS_HELPSHIFT_API_KEY");
    String domain = properties.get("ACS_HELPSHIFT_DOMAIN");
    final String appId = properties.get("ACS_HELPSHIFT_APP_ID");
    // Each optional setting is read through Common.get with its default as the third argument, for
    // example "false" for campaigns and "ALWAYS" for the FAQ contact option.
    final String campaignsEnabled = Common.get(properties, "ACS_HELPSHIFT_CAMPAIGNS_ENABLED", "false");
    final String gcmSenderId = Common.get(properties, "PLAYGAMES_APPID", "");
    final String notificationsEnabled = Common.get(properties, "ACS_HELPSHIFT_NOTIFICATIONS_ENABLED", "false");
    final String faqContactOption = Common.get(properties, "ACS_FAQ_CONTACT_OPTION", "ALWAYS");
    final String appIcon = Common.get(properties, "ACS_APP_ICON", "app_icon");
    final String notificationIcon = Common.get(properties, "ACS_NOTIFICATION_ICON", "notif_icon");

    final Map<String, Object> configMap = new HashMap<String, Object>();
    // getIdentifier returns 0 when no drawable has that name, so a missing icon just leaves its
    // key out of configMap. For example, if ACS_NOTIFICATION_ICON is unset, the lookup is for
    // "notif_icon".
    int bitmapId = mContext.getResources().getIdentifier(notificationIcon,
        "drawable", mContext.getPackageName());
    if (bitmapId != 0) {
      configMap.put("notificationIcon", bitmapId);
    }
    bitmapId = mContext.getResources().getIdentifier(appIcon,
        "drawable", mContext.getPackageName());
    if (bitmapId != 0) {
      configMap.put("largeNotificationIcon", bitmapId);
    }

    // A missing or empty domain is replaced with a fixed default, so the domain test in the
    // condition below always passes.
    if (TextUtils.isEmpty(domain)) {
      domain = "glumobile.helpshift.com";
    }

    final CustomerSupport customerSupport;

    // Helpshift is used only when the SDK level check passes and both apiKey and appId are
    // non-empty; otherwise a DummyCustomerSupport is returned.
    if (mSdkEnabled &&
        !TextUtils.isEmpty(apiKey) &&
        !TextUtils.isEmpty(domain) &&
        !TextUtils.isEmpty(appId)) {

      final SharedPreferences sharedPreferences = mContext.getSharedPreferences("glushared", Context.MODE_PRIVATE);

      // A set, so each tag is added at most once, and a BUILD_TYPE of "rooted" would merge with
      // the rooted tag.
      final Collection<String> extraTags = new HashSet<String>();
      if (isJailbroken) {
        extraTags.add("rooted");
      }

      final String buildType = properties.get("BUILD_TYPE");
      if (!TextUtils.isEmpty(buildType)) {
        extraTags.add(buildType);
      }

      // apply() writes to disk asynchronously, but the new values can be read back from this
      // preferences object at once.
      sharedPreferences
        .edit()
        .putString("app-icon", appIcon)
        .putString("notification-icon", notificationIcon)
        .apply();

      // Gives 0 when no install timestamp has been stored.
      final long installTimestamp = sharedPreferences.getLong("install-timestamp", 0);
      final Helpshift helpshift = new Helpshift(mActivityGetter, callbacks,
          extraTags, sharedPreferences, installTimestamp,
          gcmSenderId, Boolean.parseBoolean(notificationsEnabled), faqContactOption);
      customerSupport = helpshift;
      // init runs after the constructor, with the API key, domain, app id, platform id, campaigns
      // flag and icon map.
      helpshift.init(apiKey, domain, appId, platformId, Boolean.parseBoolean(campaignsEnabled), configMap);
    } else {
      customerSupport = new DummyCustomerSupport();
    }

    return customerSupport;
  }

  public Campaigns createCampaigns(final Map<String, String> properties,
      final CustomerSupport customerSupport,
      final Campaigns.Callbacks callbacks) {
    Common.require(properties != null, "properties == null");
    Common.require(customerSupport != null, "customersupport == null");
    Common.require(callbacks != null, "callbacks == null");

    final String campaignsEnabled = Common.get(properties, "ACS_HELPSHIFT_CAMPAIGNS_ENABLED", "false");

    final Campaigns campaigns;

    // All three must hold: the SDK level, an enabled customerSupport, and a campaigns setting that
    // parses as true; otherwise a DummyCampaigns is returned.
    if (mSdkEnabled &&
        customerSupport.isEnabled() &&
        Boolean.parseBoolean(campaignsEnabled)) {
      final HelpshiftCampaigns helpshiftCampaigns = new HelpshiftCampaigns(mActivityGetter, customerSupport, callbacks);
      campaigns = helpshiftCampaigns;
      // init is called only after the object is built and assigned.
      helpshiftCampaigns.init();
    } else {
      campaigns = new DummyCampaigns();
    }

    return campaigns;
  }
}
