package com.nordanix.plugins.acustomersupport;

/**
 * In-app campaigns, as CustomerSupportFactory gives them.
 */
public interface Campaigns {
  /**
   * Handed in by Unity when campaigns are created.
   */
  interface Callbacks {
  }
}
