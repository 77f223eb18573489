/*
 * Wraps an slf4j Logger and joins each message's parts with single spaces.
 */
package com.nordanix.plugins.adjust.util.log;

import org.slf4j.Logger;

/**
 * The plugin's logger: joins its parts with spaces and hands the line to slf4j.
 */
public class YLogger {

    private final Logger mLogger;

    /**
     * Package-private, so loggers come only from YLoggerFactory.
     */
    YLogger(Logger logger) {
        mLogger = logger;
    }

    public boolean isDebugEnabled() {
        return mLogger.isDebugEnabled();
    }

    /**
     * Logs at debug level.
     *
     * @param parts a tag, an event, a state, then name-value pairs
     */
    public void d(String... parts) {
        // The check skips the join when debug is off.
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(join(parts));
        }
    }

    /**
     * Info and error are package-private; code outside the package reaches them through YLoggers.
     */
    void i(String... parts) {
        mLogger.info(join(parts));
    }

    void e(Throwable t, String... parts) {
        mLogger.error(join(parts), t);
    }

    /**
     * ("A", "B", "C") gives "A B C"; a null part appears as "null", and no parts give an empty
     * string.
     */
    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
