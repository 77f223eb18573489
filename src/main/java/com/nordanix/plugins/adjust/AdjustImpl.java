package com.nordanix.plugins.adjust;

import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.nordanix.plugins.adjust.util.log.YLogger;
import com.nordanix.plugins.adjust.util.log.YLoggerFactory;
import com.nordanix.plugins.adjust.util.log.YLoggers;

import java.util.HashMap;
import java.util.Map;

/**
 * The type Adjust implementation.
 */
public class AdjustImpl implements IAdjust {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Context mApplicationContext;
    private final boolean mIsDebug;
    private final String mAppToken;
    private final Map<String, String> mEventNameToToken;

    /**
     * Instantiates a new Adjust.
     *
     * @param context should not be null
     * @param isDebug true for debug, false otherwise
     * @param appToken the app token
     * @param eventMapping the event name to token
     */
    public AdjustImpl(Context context,
                      boolean isDebug,
                      String appToken,
                      Map<String, String> eventMapping) {
        // Logs the arguments before anything is checked. A null context fails on the next line.
        YLoggers.ctor(mLog, context, isDebug, appToken, eventMapping);
        mApplicationContext = context.getApplicationContext();
        mIsDebug = isDebug;
        mAppToken = appToken;
        // Copied so that later changes to the caller's map do not affect token lookups. A null
        // mapping throws here.
        mEventNameToToken = new HashMap<String, String>();
        mEventNameToToken.putAll(eventMapping);
    }

    /**
     * Should be called before all other methods
     */
    public void init() {
        YLoggers.method(mLog);

        // The debug flag picks the sandbox environment. Verbose SDK logging follows the logger
        // level instead, not isDebug.
        AdjustConfig config = new AdjustConfig(mApplicationContext, mAppToken, mIsDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
        if (mLog.isDebugEnabled()) {
            config.setLogLevel(LogLevel.VERBOSE);
        }
        Adjust.onCreate(config);
        // Starts the session straight away instead of waiting for the host's next onResume().
        Adjust.onResume();
    }

    /**
     * Gets adid.
     *
     * @return the adid
     */
    @Override
    public String getAdid() {
        YLoggers.method(mLog);
        // Stays empty if the SDK call throws, so callers get "" rather than an exception.
        String adid = "";
        try {
            adid = Adjust.getAdid();
            mLog.d("ADJUST", "ADID", "OK", "v", adid);
        }
        catch (Exception e) {
            YLoggers.error(mLog, e, "TRACE", "METHOD");
        }
        return adid;
    }

    /**
     * Track revenue.
     *
     * @param price the price of the purchase in USD
     */
    @Override
    public void trackRevenueInUsd(double price) {
        YLoggers.method(mLog, price);
        // Sent only if the mapping has a "purchase" entry. Otherwise the revenue is dropped.
        logEventImpl("purchase", price, "USD");
    }

    /**
     * Logs the event.
     *
     * @param eventName the event name
     */
    @Override
    public void logEvent(String eventName) {
        YLoggers.method(mLog, eventName);
        // A null price means no revenue is attached.
        logEventImpl(eventName, null, "");
    }

    /**
     * Should be called on every corresponding event in host application lifecycle
     */
    @Override
    public void onPause() {
        YLoggers.method(mLog);
        Adjust.onPause();
    }

    /**
     * Should be called on every corresponding event in host application lifecycle
     */
    @Override
    public void onResume() {
        YLoggers.method(mLog);
        Adjust.onResume();
    }

    /**
     * Logs the event.
     *
     * @param eventName the event name. Should correspond to Adjust online app configuration
     * @param price price can be null
     * @param currency currency can be empty
     */
    private void logEventImpl(String eventName, Double price, String currency) {
        // Names missing from the mapping are dropped without any log.
        String eventToken = mEventNameToToken.get(eventName);
        if (eventToken != null) {
            AdjustEvent event = new AdjustEvent(eventToken);
            // Revenue is attached only when both the price and the currency are present.
            if (price != null && !TextUtils.isEmpty(currency)) {
                event.setRevenue(price, currency);
            }
            Adjust.trackEvent(event);
        }
    }

}
