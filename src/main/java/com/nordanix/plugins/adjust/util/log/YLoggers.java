/*
 * Formats the plugin's common log lines as tag, event and name-value parts handed to a YLogger;
 * constructor and method entries name their caller from the stack.
 */
package com.nordanix.plugins.adjust.util.log;

import java.util.Arrays;

/**
 * Log lines for the plugin's common events.
 */
public final class YLoggers {

    private YLoggers() {
    }

    /**
     * Logs the calling constructor with its arguments.
     */
    public static void ctor(YLogger log, Object... args) {
        // The arguments print as Arrays.toString gives them, e.g. [a, 1].
        log.d("CTOR", caller(), "ARGS", Arrays.toString(args));
    }

    /**
     * Logs the calling method with its arguments.
     */
    public static void method(YLogger log, Object... args) {
        log.d("METHOD", caller(), "ARGS", Arrays.toString(args));
    }

    /**
     * Logs an error.
     *
     * @param parts a tag, an event, then name-value pairs
     */
    public static void error(YLogger log, Throwable t, String... parts) {
        log.e(t, parts);
    }

    public static void pluginVersion(YLogger log, String name, String version) {
        log.i("PLUGIN", "VERSION", "name", name, "v", version);
    }

    /**
     * The method that called into this class, as Class.method.
     */
    private static String caller() {
        // Frame 0 is caller itself and frame 1 is ctor or method, so frame 2 is the code that
        // called them; calling caller from anywhere else names the wrong frame.
        StackTraceElement e = new Throwable().getStackTrace()[2];
        return e.getClassName() + "." + e.getMethodName();
    }
}
