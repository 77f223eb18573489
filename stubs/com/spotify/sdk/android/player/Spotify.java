package com.spotify.sdk.android.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Spotify SDK (a streaming service and a device; it decodes no sound): 
 * makes and destroys each owner's player.
 */
public class Spotify {
    private static final Map<Object, SpotifyPlayer> players = new HashMap<>();

    /**
     * Makes the owner's player, hands it to the observer, then logs it in with its config's token
     * (the owner's callbacks are in place by then).
     */
    public static SpotifyPlayer getPlayer(SpotifyPlayer.Builder builder, Object owner,
            SpotifyPlayer.InitializationObserver observer) {
        SpotifyPlayer player = new SpotifyPlayer(builder.audioController);
        players.put(owner, player);
        observer.onInitialized(player);
        player.login(builder.config.accessToken);
        return player;
    }

    public static void destroyPlayer(Object owner) {
        SpotifyPlayer player = players.remove(owner);
        if (player != null) {
            player.destroy();
        }
    }
}
