package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify SDK (a streaming service and a device; it decodes no sound): 
 * how a player tells its owner about its connection.
 */
public interface ConnectionStateCallback {
    void onLoggedIn();

    void onLoggedOut();

    void onLoginFailed(Error error);

    void onTemporaryError();

    void onConnectionMessage(String message);
}
