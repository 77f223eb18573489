/*
 * Makes a new YLogger on each call, backed by slf4j's logger for the class.
 */
package com.nordanix.plugins.adjust.util.log;

import org.slf4j.LoggerFactory;

/**
 * Gives the plugin's loggers.
 */
public final class YLoggerFactory {

    private YLoggerFactory() {
    }

    public static YLogger getLogger(Class<?> cls) {
        return new YLogger(LoggerFactory.getLogger(cls));
    }
}
