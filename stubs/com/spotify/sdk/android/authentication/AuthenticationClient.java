package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Spotify SDK (a streaming service and a device): 
 * runs the login in the browser, which comes back through the redirect address.
 */
public class AuthenticationClient {

    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, request.toUri()), requestCode);
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        return AuthenticationResponse.fromUri(resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null);
    }
}
