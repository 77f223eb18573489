/*
 * Signs Twitter API requests with OAuth 1.0a HMAC-SHA1 and runs the login's first and last legs.
 * CollectParameters reads the consumer key and secret from ATwitter and, except in the
 * request-token step, the token and token secret from ATwitter.sharedpreferences, so those must be
 * set before it is called. requestToken signs without a token, stores the reply through
 * TokenCallback and opens WebViewActivity; accessToken later signs with the stored request token
 * and the verifier, then marks the user logged in and fetches credentials. Every failure on either
 * leg reaches Unity as a RequestFailed message.
 */
package com.nordanix.fun.atwitter.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.nordanix.fun.atwitter.ATwitter;
import com.nordanix.fun.atwitter.WebViewActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * OAuth 1.0a against the Twitter API: signs requests, and runs the three-legged login that ends
 * with the access token stored in ATwitter.sharedpreferences.
 */
public class Authorization {

    /**
     * The addresses enter the signature base string, so they have to be the ones the service posts
     * to.
     */
    private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
    private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
    /**
     * Never loaded: WebViewActivity takes over any navigation that carries oauth_verifier.
     */
    private static final String CALLBACK_URL = "nordanix-fun://twitter-callback";
    private static final String POST_METHOD_TYPE = "POST";

    /**
     * Passed as CollectParameters' last argument for the request-token step, which is signed
     * without the stored token and its secret.
     */
    public static final int WITHOUT_TOKEN = 1;

    private final Context context;
    /**
     * One SecureRandom makes every nonce this instance signs with.
     */
    private final SecureRandom random = new SecureRandom();

    public Authorization(Context context) {
        this.context = context;
    }

    /**
     * Builds the Authorization header value for a request.
     *
     * @param method   GET or POST
     * @param url      the request's address without its query
     * @param callback the oauth_callback to send, or null for none
     * @param params   the request's query and form parameters, or null for none
     * @param step     WITHOUT_TOKEN for the request-token step, 0 to sign with the stored token
     */
    public String CollectParameters(String method, String url, String callback, List<NameValuePair> params, int step)
            throws Exception {
        // In the request-token step there is no token yet: token stays null so no oauth_token is
        // sent, and the secret is empty, so the signing key is just the encoded consumer secret
        // followed by &.
        String token = step == WITHOUT_TOKEN ? null : ATwitter.sharedpreferences.getString(ATwitter.TOKEN_KEY, null);
        String tokenSecret = step == WITHOUT_TOKEN ? "" : ATwitter.sharedpreferences.getString(ATwitter.SECRET_TOKEN_KEY, "");

        List<NameValuePair> oauth = new ArrayList<>();
        if (callback != null) {
            oauth.add(new NameValuePair("oauth_callback", callback));
        }
        oauth.add(new NameValuePair("oauth_consumer_key", ATwitter.consumerKey));
        // Two random 64-bit values in hex give a nonce of up to 32 characters; toHexString drops
        // leading zeros, so the length can vary.
        oauth.add(new NameValuePair("oauth_nonce", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong())));
        oauth.add(new NameValuePair("oauth_signature_method", "HMAC-SHA1"));
        oauth.add(new NameValuePair("oauth_timestamp", Utilities.time()));
        // An empty or absent stored token is left out rather than sent blank.
        if (!Utilities.isNullOrEmpty(token)) {
            oauth.add(new NameValuePair("oauth_token", token));
        }
        oauth.add(new NameValuePair("oauth_version", "1.0"));

        // The signature base takes every parameter, OAuth and request alike, with names and values
        // percent-encoded before sorting.
        List<NameValuePair> signed = new ArrayList<>();
        for (NameValuePair p : oauth) {
            signed.add(new NameValuePair(encode(p.getName()), encode(p.getValue())));
        }
        if (params != null) {
            // Retrofit sends no query parameter whose value is null.
            for (NameValuePair p : params) {
                if (p.getValue() != null) {
                    signed.add(new NameValuePair(encode(p.getName()), encode(p.getValue())));
                }
            }
        }
        // Sorted with NvpComparator on the encoded pairs, so the order is the same each time the
        // string is built.
        Collections.sort(signed, new NvpComparator());
        StringBuilder paramString = new StringBuilder();
        for (NameValuePair p : signed) {
            // Joined as name=value pairs separated by &, e.g. a=1&b=2.
            paramString.append(paramString.length() > 0 ? "&" : "").append(p.getName()).append('=').append(p.getValue());
        }
        // The parameter string is encoded a second time as a whole, so a=1&b=2 ends the base
        // string as &a%3D1%26b%3D2.
        String base = method + "&" + encode(url) + "&" + encode(paramString.toString());

        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC key is the encoded consumer secret and the encoded token secret joined by &;
        // the & stays even when the token secret is empty.
        mac.init(new SecretKeySpec((encode(ATwitter.consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
        // NO_WRAP keeps the Base64 text on one line, since a line break would split the header.
        String signature = Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
        // Only the header list gets the signature: it is computed over the other parameters and
        // cannot sign itself, and request parameters such as the verifier stay out of the header.
        oauth.add(new NameValuePair("oauth_signature", signature));
        Collections.sort(oauth, new NvpComparator());

        StringBuilder header = new StringBuilder("OAuth ");
        for (NameValuePair p : oauth) {
            // "OAuth " is six characters long, so a comma goes before every pair but the first.
            if (header.length() > 6) {
                header.append(", ");
            }
            // Values are encoded again here, so the Base64 signature's +, / and = become %2B, %2F
            // and %3D.
            header.append(encode(p.getName())).append("=\"").append(encode(p.getValue())).append('"');
        }
        return header.toString();
    }

    /**
     * Percent-encodes as OAuth asks (RFC 3986): "a b*~" gives "a%20b%2A~".
     */
    private static String encode(String s) throws UnsupportedEncodingException {
        // URLEncoder does form encoding, writing a space as +, leaving * as is and turning ~ into
        // %7E; the three replacements turn that into RFC 3986 encoding.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * First leg: gets a request token, stores it, and opens the authorize page.
     */
    public void requestToken() {
        try {
            // No query or form parameters go with this call; the callback address is signed and
            // sent in the header.
            String header = CollectParameters(POST_METHOD_TYPE, REQUEST_TOKEN_URL, CALLBACK_URL, null, WITHOUT_TOKEN);
            ATwitter.mService.getRequestToken(header).enqueue(new TokenCallback("Twitter Request Token Failed ") {
                @Override
                void onTokens() {
                    // Runs only once the reply was parsed without error; the login then carries on
                    // in WebViewActivity.
                    context.startActivity(new Intent(context, WebViewActivity.class));
                }
            });
        } catch (Exception e) {
            // Errors thrown while signing reach Unity the same way as a failed reply, with the
            // exception's message appended.
            Utilities.SendMessageToUnity("RequestFailed", "Twitter Request Token Failed " + e.getMessage());
        }
    }

    /**
     * Last leg: exchanges the stored verifier for the access token, then fetches the credentials,
     * which end in LoginSucceeded.
     */
    public void accessToken(Context ctx) {
        try {
            // The verifier stored by the authorize step is both signed as a parameter and sent in
            // the form body; a null verifier is left out of the signature.
            String verifier = ATwitter.sharedpreferences.getString(ATwitter.VERIFIER_KEY, null);
            List<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair(ATwitter.VERIFIER_KEY, verifier));
            // Step 0 signs with the request token and secret stored from requestToken's reply.
            String header = CollectParameters(POST_METHOD_TYPE, ACCESS_TOKEN_URL, null, params, 0);
            ATwitter.mService.convertTokens(header, "application/x-www-form-urlencoded", verifier)
                    .enqueue(new TokenCallback("Twitter Access Token Failed ") {
                        @Override
                        void onTokens() {
                            // commit writes synchronously, so the logged-in flag is stored before
                            // getCreds runs.
                            SharedPreferences.Editor editor = ATwitter.sharedpreferences.edit();
                            editor.putBoolean(ATwitter.LOGGED_IN_KEY, true);
                            editor.commit();
                            ATwitter.getCreds();
                        }
                    });
        } catch (Exception e) {
            Utilities.SendMessageToUnity("RequestFailed", "Twitter Access Token Failed " + e.getMessage());
        }
    }

    /**
     * Stores the tokens of a successful reply, then goes on; a failure reaches Unity as
     * RequestFailed.
     */
    private abstract static class TokenCallback implements Callback<ResponseBody> {
        private final String failure;

        TokenCallback(String failure) {
            this.failure = failure;
        }

        abstract void onTokens();

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // A reply outside the 2xx range sends only the failure prefix, with no detail.
            if (response.isSuccessful()) {
                try {
                    // onTokens runs only if parsing succeeded; an exception from either, including
                    // one from onTokens itself, becomes RequestFailed with its message.
                    Utilities.ParseTokens(response.body().string());
                    onTokens();
                } catch (Exception e) {
                    Utilities.SendMessageToUnity("RequestFailed", failure + e.getMessage());
                }
            } else {
                Utilities.SendMessageToUnity("RequestFailed", failure);
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // Network errors and replies that cannot be read land here, with the throwable's
            // message appended.
            Utilities.SendMessageToUnity("RequestFailed", failure + t.getMessage());
        }
    }
}
