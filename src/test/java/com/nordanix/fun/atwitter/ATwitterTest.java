/*
 * Runs the ATwitter plugin against a mock Twitter server that answers only requests carrying a
 * valid OAuth 1.0a HMAC-SHA1 signature, and checks the messages that reach Unity. The static block
 * installs the dispatcher and points ServiceGenerator at the server once for the class; setUp
 * gives each test a fresh activity and clears the ATwitter singleton. signIn walks the
 * three-legged flow through request token, authorize page, intercepted callback URL, access-token
 * exchange and credentials check.
 */
package com.nordanix.fun.atwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.nordanix.fun.Unity;
import com.nordanix.fun.atwitter.data.remote.ServiceGenerator;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ATwitterTest {

    /** Twitter's token secrets by token, as the server issued them. */
    private static final Map<String, String> SECRETS = new TreeMap<>(Map.of("", "", "req1", "reqs", "acc1", "accs"));
    private static final MockWebServer TWITTER = new MockWebServer();

    static {
        TWITTER.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                // The signature is checked before the path, so a wrongly signed request gets 401
                // whatever it asks for.
                if (!signedByTheApp(request)) {
                    return new MockResponse().setResponseCode(401);
                }
                switch (url.encodedPath()) {
                case "/oauth/request_token":
                    // Issues request token req1, whose secret reqs must sign the access-token
                    // request.
                    return new MockResponse().setBody("oauth_token=req1&oauth_token_secret=reqs&oauth_callback_confirmed=true");
                case "/oauth/access_token":
                    // Only the verifier v1, the one signIn puts in the callback URL, gets an
                    // access token.
                    return "v1".equals(url.queryParameter("oauth_verifier"))
                            ? new MockResponse().setBody("oauth_token=acc1&oauth_token_secret=accs&screen_name=alice")
                            : new MockResponse().setResponseCode(401);
                case "/1.1/account/verify_credentials.json":
                    return new MockResponse().setBody("{\"screen_name\":\"alice\",\"id_str\":\"42\"}");
                default:
                    // Followers and friends lookups: only screen name bob exists, and a friends
                    // path gives [7] while any other path gives [1,2,3].
                    return "bob".equals(url.queryParameter("screen_name"))
                            ? new MockResponse().setBody(url.encodedPath().contains("friends") ? "{\"ids\":[7]}" : "{\"ids\":[1,2,3]}")
                            : new MockResponse().setResponseCode(404);
                }
            }
        });
        ServiceGenerator.API_BASE_URL = TWITTER.url("/").toString();
    }

    private static String encode(String s) throws Exception {
        // URLEncoder form-encodes, so the replacements turn it into OAuth's percent-encoding: "a
        // b*~" becomes "a+b*%7E" and then "a%20b%2A~".
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** Checks the OAuth 1.0a signature as Twitter would, with the consumer secret "cs". */
    private static boolean signedByTheApp(RecordedRequest request) {
        try {
            Map<String, String> params = new TreeMap<>();
            // Collects the key="value" pairs of the Authorization header; their values are kept as
            // sent, already percent-encoded.
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(request.getHeader("Authorization"));
            while (m.find()) {
                params.put(m.group(1), m.group(2));
            }
            // The signature is taken out of the parameters because the base string excludes it,
            // and decoded to compare with the raw Base64 below.
            String signature = java.net.URLDecoder.decode(params.remove("oauth_signature"), "UTF-8");
            HttpUrl url = request.getRequestUrl();
            // Query parameters join the header ones; the TreeMap keeps all of them sorted by
            // encoded name, as the base string needs.
            for (String name : url.queryParameterNames()) {
                params.put(encode(name), encode(url.queryParameter(name)));
            }
            StringBuilder joined = new StringBuilder();
            for (Map.Entry<String, String> p : params.entrySet()) {
                joined.append(joined.length() > 0 ? "&" : "").append(p.getKey()).append('=').append(p.getValue());
            }
            // The URL part is always Twitter's API host plus the path, whatever host served the
            // request, so only signatures made over that URL pass.
            String base = request.getMethod() + "&" + encode("https://api.twitter.com" + url.encodedPath()) + "&" + encode(joined.toString());
            // A token missing from SECRETS gives null, so the key becomes "cs&null" and the check
            // fails.
            String secret = SECRETS.get(params.getOrDefault("oauth_token", ""));
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key is the consumer secret, '&', then the token secret, e.g. "cs&reqs" while
            // exchanging the request token.
            mac.init(new SecretKeySpec(("cs&" + secret).getBytes("UTF-8"), "HmacSHA1"));
            return signature.equals(Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));
        } catch (Exception e) {
            // Any failure, such as a request without an Authorization header, counts as unsigned
            // and gets 401.
            return false;
        }
    }

    private Activity unity;

    @Before
    public void setUp() throws Exception {
        unity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = unity;
        // Each test is a new start of the game.
        java.lang.reflect.Field instance = ATwitter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Cleared so getInstance gives null until initTwitter runs again.
        instance.set(null, null);
    }

    /** Logs in and returns the authorize page that Twitter shows. */
    private WebViewActivity authorizePage() {
        ATwitter.login();
        // login starts the page only after the request token comes back, hence the wait.
        Unity.await(() -> shadowOf(unity).peekNextStartedActivity() != null);
        Intent started = shadowOf(unity).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
    }

    private void signIn() {
        ATwitter.initTwitter("ck", "cs");
        WebViewActivity page = authorizePage();
        assertEquals("https://api.twitter.com/oauth/authorize?oauth_token=req1&force_login=true",
                shadowOf(page.wv).getLastLoadedUrl());
        // Plays Twitter's redirect to the app's callback URL; the web view client must intercept
        // it, close the page and exchange the verifier.
        shadowOf(page.wv).getWebViewClient().shouldOverrideUrlLoading(page.wv,
                "nordanix-fun://twitter-callback?oauth_token=req1&oauth_verifier=v1");
        assertTrue(page.isFinishing());
        Unity.await("TwitterAndroid.LoginSucceeded(alice)");
    }

    @Test
    public void signsInThroughTheAuthorizePage() {
        assertNull(ATwitter.getInstance());
        // Calling getInstance before init sends this failure to Unity, so it is the first message.
        assertEquals("TwitterAndroid.TwitterInitFailure(Trying to access singleton when ATwitter Plugin was not initialized. Please call init.)",
                Unity.messages().get(0));
        signIn();
        assertTrue(ATwitter.isLoggedIn());
        assertEquals("alice", ATwitter.getUserName());
        assertEquals("42", ATwitter.getUserId());

        // Leaving a second authorize page with back reports TwitterInitFailure(true) and leaves
        // the user logged out.
        authorizePage().onBackPressed();
        assertEquals("TwitterAndroid.TwitterInitFailure(true)", Unity.messages().get(Unity.messages().size() - 1));
        assertFalse(ATwitter.isLoggedIn());
    }

    @Test
    public void aRefusedSignatureFailsTheLogin() {
        // The wrong consumer secret spoils the signature, so the request-token call gets 401.
        ATwitter.initTwitter("ck", "wrong secret");
        ATwitter.login();
        Unity.await("TwitterAndroid.RequestFailed(Twitter Request Token Failed )");
    }

    @Test
    public void followersAndFriendsGiveTheirIds() {
        signIn();
        ATwitter.getFollowers("-1", "bob", "3");
        Unity.await("TwitterAndroid.RequestSucceeded(1,2,3)");
        ATwitter.getFriends("-1", "bob", "3");
        Unity.await("TwitterAndroid.RequestSucceeded(7)");
        ATwitter.getFollowers("-1", "nobody", "3");
        Unity.await("TwitterAndroid.RequestFailed(Twitter Followers Request Failed )");
    }

    @Test
    public void logOutClearsTokensAndCookies() {
        signIn();
        // A session cookie that logOut must clear along with the saved token.
        CookieManager.getInstance().setCookie("https://api.twitter.com", "auth_token=x");
        ATwitter.logOut();
        assertFalse(ATwitter.isLoggedIn());
        assertNull(ATwitter.sharedpreferences.getString(ATwitter.TOKEN_KEY, null));
        assertNull(CookieManager.getInstance().getCookie("https://api.twitter.com"));
    }
}
