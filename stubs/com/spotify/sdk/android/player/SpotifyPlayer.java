package com.spotify.sdk.android.player;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Spotify SDK (a streaming service and a device; it decodes no sound): 
 * a player. It keeps what it was asked to play, its position and whether it is paused, answers
 * each callback as a player would, and sends a short silence to its audio controller when it
 * starts to play.
 */
public class SpotifyPlayer implements Player {

    /**
     * The tracks the service has, with their durations in ms, as the service would tell them; a
     * test may set them. Any other uri is unavailable.
     */
    public static final Map<String, Long> catalogue = new HashMap<>();

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;

    private final AudioController audioController;
    private final List<ConnectionStateCallback> connectionCallbacks = new ArrayList<>();
    private final List<NotificationCallback> notificationCallbacks = new ArrayList<>();
    private boolean loggedIn;
    private boolean destroyed;
    private Metadata.Track track;
    private long positionMs;
    private boolean paused;

    SpotifyPlayer(AudioController audioController) {
        this.audioController = audioController;
    }

    public static class Builder {
        final Config config;
        AudioController audioController;

        public Builder(Config config) {
            this.config = config;
        }

        public Builder setAudioController(AudioController audioController) {
            this.audioController = audioController;
            return this;
        }
    }

    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable error);
    }

    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        connectionCallbacks.add(callback);
    }

    public void addNotificationCallback(NotificationCallback callback) {
        notificationCallbacks.add(callback);
    }

    /**
     * The service refuses an empty token; a player already logged in stays so, and says nothing.
     */
    public void login(String accessToken) {
        if (loggedIn && !TextUtils.isEmpty(accessToken)) {
            return;
        }
        loggedIn = !destroyed && !TextUtils.isEmpty(accessToken);
        for (ConnectionStateCallback callback : new ArrayList<>(connectionCallbacks)) {
            if (loggedIn) {
                callback.onLoggedIn();
            } else {
                callback.onLoginFailed(Error.LOGIN_FAILED);
            }
        }
    }

    public void logout() {
        loggedIn = false;
        for (ConnectionStateCallback callback : new ArrayList<>(connectionCallbacks)) {
            callback.onLoggedOut();
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void playUri(OperationCallback callback, String uri, int index, int positionMs) {
        if (!loggedIn) {
            callback.onError(Error.NOT_LOGGED_IN);
        } else if (!catalogue.containsKey(uri)) {
            callback.onError(Error.TRACK_UNAVAILABLE);
            for (NotificationCallback n : notificationCallbacks) {
                n.onPlaybackError(Error.TRACK_UNAVAILABLE);
            }
        } else {
            track = new Metadata.Track(catalogue.get(uri));
            this.positionMs = positionMs;
            paused = false;
            // Unlike the Spotify SDK, which delivers decoded track audio, this sends one buffer of
            // zeros: 44100/10 = 4410 frames × 2 channels × 2 bytes = 17640 bytes, or 0.1 s of
            // silence.
            audioController.onAudioDataDelivered(new byte[SAMPLE_RATE / 10 * CHANNELS * 2], SAMPLE_RATE / 10 * CHANNELS * 2,
                    SAMPLE_RATE, CHANNELS);
            callback.onSuccess();
            event(PlayerEvent.TRACK_CHANGED);
            event(PlayerEvent.PLAY);
        }
    }

    public void pause(OperationCallback callback) {
        setPaused(callback, true);
    }

    public void resume(OperationCallback callback) {
        setPaused(callback, false);
    }

    private void setPaused(OperationCallback callback, boolean pause) {
        if (!loggedIn) {
            callback.onError(Error.NOT_LOGGED_IN);
        } else if (track == null) {
            callback.onError(Error.NOTHING_PLAYING);
        } else {
            boolean changed = paused != pause;
            paused = pause;
            if (pause) {
                audioController.onAudioPaused();
            } else {
                audioController.onAudioResumed();
            }
            callback.onSuccess();
            if (changed) {
                event(pause ? PlayerEvent.PAUSE : PlayerEvent.PLAY);
            }
        }
    }

    /**
     * @param callback may be null
     */
    public void seekToPosition(OperationCallback callback, int positionMs) {
        if (track == null) {
            if (callback != null) {
                callback.onError(Error.NOTHING_PLAYING);
            }
            return;
        }
        this.positionMs = positionMs;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public Metadata getMetadata() {
        return new Metadata(track);
    }

    public PlaybackState getPlaybackState() {
        return new PlaybackState(positionMs);
    }

    void destroy() {
        destroyed = true;
        loggedIn = false;
        track = null;
        audioController.stop();
    }

    private void event(PlayerEvent event) {
        for (NotificationCallback n : notificationCallbacks) {
            n.onPlaybackEvent(event);
        }
    }
}
