/*
 * Builds the authorize address the login opens from the values a Builder collects; build() keeps
 * the builder itself, so setter calls made on it afterwards still change the request's address.
 */
package com.spotify.sdk.android.authentication;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the Spotify SDK (a streaming service and a device): 
 * what the login asks for.
 */
public class AuthenticationRequest {
    private static final String AUTHORIZE_URL = "https://accounts.spotify.com/authorize";

    private final Builder builder;

    private AuthenticationRequest(Builder builder) {
        this.builder = builder;
    }

    /**
     * The authorize address that the login opens.
     */
    Uri toUri() {
        return Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("client_id", builder.clientId)
                .appendQueryParameter("response_type", builder.responseType == AuthenticationResponse.Type.CODE ? "code" : "token")
                .appendQueryParameter("redirect_uri", builder.redirectUri)
                .appendQueryParameter("scope", TextUtils.join(" ", builder.scopes))
                .appendQueryParameter("show_dialog", String.valueOf(builder.showDialog))
                .build();
    }

    public static class Builder {
        private final String clientId;
        private final AuthenticationResponse.Type responseType;
        private final String redirectUri;
        private String[] scopes = new String[0];
        private boolean showDialog;

        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder setShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(this);
        }
    }
}
