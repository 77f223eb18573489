package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK (an ad-attribution service): how much the SDK logs.
 */
public enum LogLevel {
    /**
     * Only two of the Adjust SDK's log levels exist here.
     */
    VERBOSE, INFO
}
