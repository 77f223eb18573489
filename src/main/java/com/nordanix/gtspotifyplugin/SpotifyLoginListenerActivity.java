/*
 * Starts the Spotify login as soon as the activity is created and handles its result in
 * onActivityResult. GtSpotifyPlugin.shouldUseAuthCode() picks the flow. The token flow saves the
 * returned access token and starts the player at once. The code flow POSTs the code, form-encoded,
 * to the plugin's tokenSwapUrl through the shared Volley queue, checks the JSON reply, stores the
 * access and refresh tokens, and then starts the player. Errors and cancels are reported to Unity
 * as a "LoginCallback" message, and the activity is then finished.
 */
package com.nordanix.gtspotifyplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyLoginListenerActivity extends Activity {

    /**
     * Passed to openLoginActivity; onActivityResult ignores any result that carries a different
     * request code.
     */
    private static final int REQUEST_CODE = 12345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AuthenticationResponse.Type authenticationType = AuthenticationResponse.Type.TOKEN;
        // When true, the login asks for an authorization code that the server swaps for access and
        // refresh tokens; otherwise it asks for an access token directly, and no refresh token is
        // stored on that path.
        final boolean shouldUseAuthCodeForTokenSwap = GtSpotifyPlugin.shouldUseAuthCode();

        if(shouldUseAuthCodeForTokenSwap) {
            authenticationType = AuthenticationResponse.Type.CODE;
        }

        final AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(GtSpotifyPlugin.getInstance().clientId, authenticationType, GtSpotifyPlugin.getInstance().redirectUrl);
        builder.setScopes(new String[]{"user-read-private", "streaming"});
        // Asks the auth SDK to show the approval dialog on each login instead of skipping it for a
        // user who has already approved.
        builder.setShowDialog(true);

        final AuthenticationRequest request = builder.build();

        // The login UI runs as a separate activity; its outcome comes back to onActivityResult
        // tagged with REQUEST_CODE.
        AuthenticationClient.openLoginActivity(this, REQUEST_CODE, request);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Check if result comes from the correct activity
        if (requestCode == REQUEST_CODE) {
            // Builds the response from the result code and intent; its type picks one of the
            // branches below.
            final AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);
            switch (response.getType()) {
                // Response was successful and contains auth codes required for token swap
                case CODE: {

                    final String code = response.getCode();

                    byte[] bodyData;
                    try {
                        // The form body is the raw code with no URL encoding. It must be set here
                        // because the anonymous request below captures it in getBody; on failure
                        // the method returns before any request is queued.
                        bodyData = ("code=" + code).getBytes("UTF-8");
                    } catch (final UnsupportedEncodingException uee) {
                        GtSpotifyPlugin.LogPluginError("UnsupportedEncodingException on swapping token: ", uee);
                        GtSpotifyPlugin.SendMessageToUnity("LoginCallback", "Login error.");
                        return;
                    }

                    // The JSON body argument is null because the overridden getBody and
                    // getBodyContentType below supply the form-encoded payload instead.
                    final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, GtSpotifyPlugin.getInstance().tokenSwapUrl, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject json) {
                            try {

                                // All three keys must be present; if any one is missing, nothing
                                // is saved and Unity gets "Login error.".
                                if (!json.has("access_token") || !json.has("expires_in") || !json.has("refresh_token")) {
                                    GtSpotifyPlugin.LogPluginError("Returned json for token swap is in an incorrect format:  " + json.names(), null);
                                    GtSpotifyPlugin.SendMessageToUnity("LoginCallback", "Login error.");
                                    finish();
                                    return;
                                }

                                final String accessToken = json.getString("access_token");
                                final String refreshToken = json.getString("refresh_token");
                                // Kept as a raw Object and handed to getExpiresInTime for
                                // conversion, so the reply may carry it in whatever form that
                                // method accepts.
                                final Object expireTime = json.get("expires_in");

                                // Present but empty tokens are rejected here, so only non-empty
                                // values are saved.
                                if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken) || expireTime == null) {
                                    GtSpotifyPlugin.LogPluginError("Returned json for token swap has invalid values:  " + json.names(), null);
                                    GtSpotifyPlugin.SendMessageToUnity("LoginCallback", "Login error.");
                                    finish();
                                    return;
                                }

                                final GtSpotifyPlugin instance = GtSpotifyPlugin.getInstance();

                                // The access token and its expiry are stored first, then the
                                // refresh token, and only then is the player initialised with the
                                // same token.
                                instance.saveAccessToken(accessToken, GtSpotifyPlugin.getExpiresInTime(expireTime));
                                instance.setRefreshToken(refreshToken);

                                // The activity itself is passed as the context; on this success
                                // path it is not finished here.
                                GtSpotifyPlugin.initializeSpotifyPlayer(SpotifyLoginListenerActivity.this, accessToken);
                            }
                            catch (final JSONException jsone) {
                                GtSpotifyPlugin.LogPluginError("JSONException on getting refresh token: json: " + json.names(), jsone);
                                GtSpotifyPlugin.SendMessageToUnity("LoginCallback", "Login error.");
                                finish();
                            };
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError volleyError) {
                            GtSpotifyPlugin.LogPluginError("Error swapping token.", volleyError);
                            GtSpotifyPlugin.SendMessageToUnity("LoginCallback", "Login error.");
                            finish();
                        }
                    }) {
                        @Override
                        public String getBodyContentType() {
                            // Declares form encoding so the server parses the body as code=value.
                            return "application/x-www-form-urlencoded;charset=UTF-8";
                        }
                        @Override
                        public byte[] getBody() {
                            // Returns the same byte array built above each time Volley asks for
                            // the body.
                            return bodyData;
                        }
                    };

                    // The request runs asynchronously, so this method returns at once; on failure
                    // the listeners above finish the activity later.
                    GtSpotifyPlugin.getVolleyRequestQueue().add(request);

                    break;
                }
                // Response was successful and contains an authentication token
                case TOKEN: {
                    final String accessToken = response.getAccessToken();

                    // The SDK's expiry value is passed straight through, while the code path
                    // converts its value with getExpiresInTime first.
                    GtSpotifyPlugin.getInstance().saveAccessToken(accessToken, response.getExpiresIn());
                    GtSpotifyPlugin.initializeSpotifyPlayer(this, accessToken);
                    break;
                }

                // Auth flow returned an error
                case ERROR:
                    GtSpotifyPlugin.LogPluginError("Log in activity error: " + response.getError(), null);
                    GtSpotifyPlugin.SendMessageToUnity("LoginCallback", "Login error.");
                    finish();
                    return;

                // Logged, then handled like a cancel
                case UNKNOWN:
                    GtSpotifyPlugin.LogPluginError("Unknown error.", null);

                // The "Canceled" message differs from "Login error.", so Unity can tell a cancel
                // apart from a failure.
                case EMPTY:
                default:
                    GtSpotifyPlugin.SendMessageToUnity("LoginCallback", "Canceled");
                    finish();
                    break;
            }
        }
    }
}
