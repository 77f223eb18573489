/*
 * Static helpers in a class that cannot be instantiated: an argument check that throws
 * IllegalArgumentException, and a conversion of empty strings to null.
 */
package com.nordanix.plugins.adjust.util;

/**
 * Small checks and conversions shared by the plugin.
 */
public final class Common {

    private Common() {
    }

    /**
     * Refuses a call whose condition does not hold.
     *
     * @param condition should be true
     * @param message the reason given when it is not
     * @throws IllegalArgumentException when the condition is false
     */
    public static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Converts an empty string to null.
     *
     * @param s may be null
     * @return null when s is null or empty, s otherwise
     */
    public static String emptyToNull(String s) {
        // Only the empty string maps to null; a string of spaces is returned unchanged.
        return (s == null || s.isEmpty()) ? null : s;
    }
}
