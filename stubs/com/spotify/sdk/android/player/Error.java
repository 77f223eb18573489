package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify SDK (a streaming service and a device; it decodes no sound): 
 * what went wrong.
 */
public enum Error {
    LOGIN_FAILED, NOT_LOGGED_IN, TRACK_UNAVAILABLE, NOTHING_PLAYING
}
