/*
 * Starts Helpshift campaigns through the SDK's Core for the activity the getter supplies when init
 * is called.
 */
package com.nordanix.plugins.acustomersupport;

import android.app.Activity;

import com.helpshift.Core;
import com.nordanix.plugins.acustomersupport.util.Common;

import java.util.concurrent.Callable;

/**
 * Campaigns backed by the Helpshift SDK that the Helpshift customer support installed.
 */
public class HelpshiftCampaigns implements Campaigns {
  private final Callable<Activity> mActivityGetter;

  public HelpshiftCampaigns(final Callable<Activity> activityGetter,
      final CustomerSupport customerSupport,
      final Callbacks callbacks) {
    mActivityGetter = activityGetter;
  }

  /**
   * The activity is fetched at call time; a checked exception from the getter is rethrown
   * unchecked.
   */
  public void init() {
    Core.startCampaigns(Common.call(mActivityGetter));
  }
}
