package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify SDK (a streaming service and a device; it decodes no sound): 
 * what happened to playback.
 */
public enum PlayerEvent {
    TRACK_CHANGED, PLAY, PAUSE
}
