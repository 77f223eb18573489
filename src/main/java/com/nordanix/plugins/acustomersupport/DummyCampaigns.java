package com.nordanix.plugins.acustomersupport;

/**
 * Campaigns that do nothing, for when Helpshift campaigns are not enabled.
 */
public class DummyCampaigns implements Campaigns {
}
