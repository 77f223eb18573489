package com.nordanix.plugins.adjust;

import android.content.Context;
import android.text.TextUtils;

import com.nordanix.plugins.adjust.util.Common;
import com.nordanix.plugins.adjust.util.log.YLogger;
import com.nordanix.plugins.adjust.util.log.YLoggerFactory;
import com.nordanix.plugins.adjust.util.log.YLoggers;

import java.util.HashMap;
import java.util.Map;

/**
 * The type Adjust creator for java library embedding.
 */
public class AdjustFactory {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final Context mApplicationContext;

    /**
     * Instantiates a new Adjust creator.
     *
     * @param context should not be null
     */
    public AdjustFactory(Context context) {
        // Checked before getApplicationContext(), which would otherwise throw a bare
        // NullPointerException. Only the application context is kept, never the passed one.
        Common.require(context != null, "context == null");
        mApplicationContext = context.getApplicationContext();
        YLoggers.pluginVersion(mLog, "Adjust", BuildConfig.VERSION_NAME);
    }

    /**
     * Creates Adjust instance. Creates dummy Adjust instance when no properties are specified.
     *
     * @param properties should contain either none or all of the following properties
     *     ASTATS_ADJUST_EVENT_MAPPING - mapping for events to tokens in format eventName1;eventToken1|eventName2;eventToken2
     *     ASTATS_ADJUST_APP_TOKEN   - the app token
     * @param isDebug    should be true for debug
     * @return the created Adjust instance
     */
    public IAdjust createAdjust(Map<String, String> properties, boolean isDebug) {
        String appToken = getProperty(properties, "ASTATS_ADJUST_APP_TOKEN");
        String adjustEventMapping = getProperty(properties, "ASTATS_ADJUST_EVENT_MAPPING");

        IAdjust adjust;
        // The dummy is used only when both properties are missing. If just one is set, the real
        // implementation is built, with a null token or an empty mapping.
        if (TextUtils.isEmpty(appToken) && TextUtils.isEmpty(adjustEventMapping)) {
            adjust = new DummyAdjustImpl();
        } else {
            // split() takes a regex, hence the escaped "|". For example, "a;t1|b;t2" gives {a=t1,
            // b=t2}. An entry without exactly one ";" throws IllegalArgumentException out of
            // createAdjust.
            Map<String, String> eventNameToToken = parseMap(adjustEventMapping, "\\|", ";");
            AdjustImpl adjustImpl = new AdjustImpl(mApplicationContext, isDebug, appToken, eventNameToToken);
            adjust = adjustImpl;
            // init() runs before returning, so callers never get an uninitialised instance.
            adjustImpl.init();
        }
        return adjust;
    }

    /**
     * Parses map from string
     *
     * @param s may be null
     * @param entrySep should not be null
     * @param kvSep should not be null
     * @return resulting map.
     */
    private static Map<String, String> parseMap(String s, String entrySep, String kvSep) {
        Map<String, String> ret = new HashMap<String, String>();
        if (s != null) {
            s = s.trim();
            if (s.length() > 0) {
                String[] pairs = s.split(entrySep);
                for (String pair : pairs) {
                    // Names and tokens are not trimmed. A trailing ";" is dropped by split(), so
                    // "a;" fails. A repeated name keeps its last token.
                    String[] kv = pair.split(kvSep);
                    if (kv.length != 2) {
                        throw new IllegalArgumentException(String.format("Failed to parse entry %s", pair));
                    }
                    ret.put(kv[0], kv[1]);
                }
            }
        }
        return ret;
    }

    /**
     * Gets property
     *
     * @param properties should not be null
     * @param key should not be null
     * @return the trimmed property, or null when missing or empty.
     */
    private static String getProperty(Map<String, String> properties, String key) {
        // A null map throws here. A whitespace-only value counts as missing.
        String val = properties.get(key);
        return (val != null) ? Common.emptyToNull(val.trim()) : null;
    }

}
