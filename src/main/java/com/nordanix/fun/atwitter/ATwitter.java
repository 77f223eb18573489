/*
 * Static entry point through which Unity drives a Twitter sign-in plugin. initTwitter must run
 * first: it builds the single instance, whose constructor fills the shared static state. That
 * state is the current Unity activity, the Authorization helper, RestAPICalls, the Retrofit
 * service, the consumer key and secret, and a private preferences store. login starts the token
 * request, and getCreds, getFriends and getFollowers hand off to RestAPICalls. The login flag,
 * screen name and user id are read from preferences, which logOut clears along with WebView
 * cookies.
 */
package com.nordanix.fun.atwitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.nordanix.fun.atwitter.data.Authorization;
import com.nordanix.fun.atwitter.data.RestAPICalls;
import com.nordanix.fun.atwitter.data.Utilities;
import com.nordanix.fun.atwitter.data.remote.ServiceGenerator;
import com.nordanix.fun.atwitter.data.remote.TwitterService;
import com.unity3d.player.UnityPlayer;

public class ATwitter {

    //Twitter logic
    private static ATwitter instance = null;

    /**
     * Name of the private preferences file that ATwitter, WebViewActivity and RestAPICalls all
     * read and write through the static sharedpreferences field.
     */
    public static final String SHARED_PREFERENCES_KEY = "TSL_Twitter_Preferences";

    /**
     * TOKEN_KEY and VERIFIER_KEY are also the query-parameter names that WebViewActivity puts into
     * and reads from URLs, so renaming them changes those URLs.
     */
    public static final String TOKEN_KEY = "oauth_token";
    public static final String SECRET_TOKEN_KEY = "oauth_token_secret";

    public static final String LOGGED_IN_KEY = "is_logged_in_twitter";
    public static final String SCREENNAME_KEY = "twitter_screen_name";
    public static final String USER_ID_KEY = "twitter_user_id";
    public static final String VERIFIER_KEY = "oauth_verifier";

    private static Context context;
    public static SharedPreferences sharedpreferences;
    public static TwitterService mService;
    public static Authorization tauth;

    public static String consumerKey;
    public static String consumerSecret;

    public static final String LOGGER_TAG = "TwitterAndroid";
    private static RestAPICalls restAPICalls;

    /**
     * GameObject name that Utilities.SendMessageToUnity addresses; it has the same text as
     * LOGGER_TAG, but the two are used separately.
     */
    public static final String TWITTER_GO_TARGET = "TwitterAndroid";

    /**
     * Each construction overwrites every static field, replacing the state that all the static
     * methods read.
     */
    public ATwitter(String ck, String cs){
        Log.d(LOGGER_TAG, "Initializing Twitter for Android");
        // Binds the plugin to whatever Unity activity is current at init time; Authorization and
        // the preferences come from this context.
        context = UnityPlayer.currentActivity;
        tauth = new Authorization(context);
        restAPICalls = new RestAPICalls();
        consumerKey = ck;
        consumerSecret = cs;

        // Retrofit service that RestAPICalls uses for the credential, friends and followers
        // requests.
        mService = ServiceGenerator.createService(TwitterService.class);

        sharedpreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public static void login(){
        // Starts only the request-token step; later WebViewActivity calls tauth.accessToken once a
        // URL with the verifier arrives.
        tauth.requestToken();
    }

    /**
     * When initTwitter has not run, this sends TwitterInitFailure to Unity but still returns null,
     * so callers must check the result.
     */
    public static ATwitter getInstance() {
        if(instance == null)
        {
            Utilities.SendMessageToUnity("TwitterInitFailure","Trying to access singleton when ATwitter Plugin was not initialized. Please call init.");
        }

        return instance;
    }

    /**
     * Only the first call takes effect; keys passed later are ignored because the instance already
     * exists.
     */
    public static void initTwitter(String ck, String cs){
        if(instance == null)
        {
            instance = new ATwitter(ck, cs);
        }
    }

    /**
     * The result arrives asynchronously. On success the screen name and user id are stored and
     * Unity receives LoginSucceeded.
     */
    public static void getCreds(){ restAPICalls.getCredentials(); }

    public static String getUserId(){
        // Null until a successful getCreds response has stored an id.
        return sharedpreferences.getString(USER_ID_KEY, null);
    }

    public static void getFriends(String cursor, String sname, String count)
    {
        restAPICalls.getFriends(cursor, sname, count);
    }

    public static void getFollowers(String cursor, String sname, String count){
        restAPICalls.getFollowers(cursor, sname, count);
    }

    /**
     * False when init has not run (preferences are null) or the flag was never written; logOut
     * writes it as false.
     */
    public static boolean isLoggedIn(){
        boolean beLoggedIn = false;
        if(sharedpreferences !=null) {
            beLoggedIn = sharedpreferences.getBoolean(LOGGED_IN_KEY,false);
        }
        else{
            Log.d(LOGGER_TAG,"isloggedin returns null");
        }
        return beLoggedIn;
    }

    public static void logOut(){
        clearSharedPreferences();
        clearTwitterCookies();
        Log.d(LOGGER_TAG, "Logged out of Twitter");
    }

    /**
     * Returns "" when init has not run, and null when init ran but no screen name is stored.
     */
    public static String getUserName(){
        String screenname = "";
        if(sharedpreferences != null) {
            screenname = sharedpreferences.getString(SCREENNAME_KEY, null);
        }
        return screenname;
    }

    public static void clearTwitterCookies()
    {
        // From API 22, CookieManager removes the cookies and flush writes the change to storage;
        // older versions wrap the removal in a CookieSyncManager start, stop and sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(UnityPlayer.currentActivity);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Removes the token pair and screen name and writes the login flag as false, with commit
     * writing synchronously; the user id and verifier keys are not touched.
     */
    public static void clearSharedPreferences(){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove(TOKEN_KEY);
        editor.remove(SCREENNAME_KEY);
        editor.remove(SECRET_TOKEN_KEY);
        editor.putBoolean(LOGGED_IN_KEY,false);
        editor.commit();
    }

}
