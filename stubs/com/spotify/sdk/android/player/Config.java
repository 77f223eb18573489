package com.spotify.sdk.android.player;

import android.content.Context;

/**
 * Stand-in for the Spotify SDK (a streaming service and a device; it decodes no sound): 
 * what a player is made with.
 */
public class Config {
    final String accessToken;
    final String clientId;

    public Config(Context context, String accessToken, String clientId) {
        this.accessToken = accessToken;
        this.clientId = clientId;
    }
}
