package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK (an ad-attribution service): one event to track.
 */
public class AdjustEvent {
    final String eventToken;
    Double revenue;
    String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}
