package com.spotify.sdk.android.authentication;

import android.net.Uri;

/**
 * Stand-in for the Spotify SDK (a streaming service and a device): 
 * what the login gave back through the redirect address.
 */
public class AuthenticationResponse {

    public enum Type {
        CODE, TOKEN, ERROR, EMPTY, UNKNOWN
    }

    private final Type type;
    private final String code;
    private final String accessToken;
    private final int expiresIn;
    private final String error;

    private AuthenticationResponse(Type type, String code, String accessToken, int expiresIn, String error) {
        this.type = type;
        this.code = code;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.error = error;
    }

    /**
     * Reads the redirect: a code in its query, an access token with its expiry in its fragment, or
     * an error in either; null gives EMPTY.
     */
    static AuthenticationResponse fromUri(Uri redirect) {
        if (redirect == null) {
            return new AuthenticationResponse(Type.EMPTY, null, null, 0, null);
        }
        Uri fragment = Uri.parse("?" + (redirect.getFragment() == null ? "" : redirect.getFragment()));
        String error = redirect.getQueryParameter("error") != null ? redirect.getQueryParameter("error") : fragment.getQueryParameter("error");
        if (error != null) {
            return new AuthenticationResponse(Type.ERROR, null, null, 0, error);
        }
        if (redirect.getQueryParameter("code") != null) {
            return new AuthenticationResponse(Type.CODE, redirect.getQueryParameter("code"), null, 0, null);
        }
        if (fragment.getQueryParameter("access_token") != null && fragment.getQueryParameter("expires_in") != null) {
            return new AuthenticationResponse(Type.TOKEN, null, fragment.getQueryParameter("access_token"),
                    Integer.parseInt(fragment.getQueryParameter("expires_in")), null);
        }
        return new AuthenticationResponse(Type.UNKNOWN, null, null, 0, null);
    }

    public Type getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getError() {
        return error;
    }
}
