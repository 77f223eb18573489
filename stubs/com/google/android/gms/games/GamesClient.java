package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Play Games client (a sign-in service). No service is reached: connect signs in
 * at once, and each call is logged under the tag "PlayGames".
 */
public class GamesClient {
    private static final String TAG = "PlayGames";

    private boolean connected;

    public GamesClient(Context context) {
    }

    /**
     * Sets connected at once, whereas the Play Games client connects asynchronously and reports
     * through its connection callbacks.
     */
    public void connect() {
        connected = true;
        Log.i(TAG, "connect");
    }

    public void disconnect() {
        connected = false;
        Log.i(TAG, "disconnect");
    }

    public boolean isConnected() {
        return connected;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
