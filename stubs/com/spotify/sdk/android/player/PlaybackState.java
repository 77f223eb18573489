package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify SDK (a streaming service and a device; it decodes no sound): 
 * where playback is.
 */
public class PlaybackState {
    public final long positionMs;

    PlaybackState(long positionMs) {
        this.positionMs = positionMs;
    }
}
