package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify SDK (a streaming service and a device; it decodes no sound): 
 * what is playing.
 */
public class Metadata {
    public final Track currentTrack;

    Metadata(Track currentTrack) {
        this.currentTrack = currentTrack;
    }

    public static class Track {
        public final long durationMs;

        Track(long durationMs) {
            this.durationMs = durationMs;
        }
    }
}
