package com.nordanix.plugins.adjust;

/**
 * Dummy AdJust implementation.
 */
public class DummyAdjustImpl implements IAdjust {

    /**
     * Track revenue in USD.
     *
     * @param price the price
     */
    @Override
    public void trackRevenueInUsd(double price) {
    }
    
    /**
     * Gets ADID.
     *
     * @return ADID
     */
    @Override
    public String getAdid() {
        // A fixed non-empty value, so it can be told apart from the empty string AdjustImpl
        // returns when getAdid fails.
        return "DUMMY JAVA";
    }

    /**
     * Logs event.
     *
     * @param eventName the event name
     */
    @Override
    public void logEvent(String eventName) {
    }

    /**
     * Should be called on every corresponding event in host application lifecycle
     */
    @Override
    public void onPause() {
    }

    /**
     * Should be called on every corresponding event in host application lifecycle
     */
    @Override
    public void onResume() {
    }

}
