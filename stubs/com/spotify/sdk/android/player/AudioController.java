package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify SDK (a streaming service and a device; it decodes no sound): 
 * where a player sends the audio it plays.
 */
public interface AudioController {
    /**
     * @param pcm 16-bit little-endian samples, channels interleaved
     * @return how many bytes were taken
     */
    int onAudioDataDelivered(byte[] pcm, int length, int sampleRate, int channels);

    void onAudioPaused();

    void onAudioResumed();

    void stop();
}
