/*
 * Shows Twitter's OAuth authorize page in a WebView for the request token already stored in
 * preferences, and inspects each navigation. On every navigation the oauth_verifier query value is
 * written to preferences. When a URL contains the verifier key, the activity asks Authorization
 * for the access token and closes. Backing out of the first page instead clears the stored tokens
 * and sends TwitterInitFailure to Unity.
 */
package com.nordanix.fun.atwitter;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordanix.fun.atwitter.data.Utilities;

public class WebViewActivity extends AppCompatActivity {

    private String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    public WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        wv = findViewById(R.id.web_view);

        wv.getSettings().setJavaScriptEnabled(true);

        // Caching is switched off only above API 18, so on those versions each sign-in loads the
        // page fresh.
        if(Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT ) {
            wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        wv.setWebViewClient(new MyBrowser());
        // Builds authorize?oauth_token=<stored token>&force_login=true; if no token is stored,
        // string concatenation puts the literal text null into the URL.
        wv.loadUrl(AUTHORIZE_URL+"?"+ATwitter.TOKEN_KEY+"="+ATwitter.sharedpreferences.getString(ATwitter.TOKEN_KEY,null) +"&force_login=true");
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history; only on the first page does it abandon the
        // sign-in.
        if(wv.canGoBack()){
            wv.goBack();
        }
        else{
            ATwitter.clearSharedPreferences();
            Utilities.SendMessageToUnity("TwitterInitFailure","true");
            super.onBackPressed();
        }
    }

    /**
     * The verifier is written on every navigation, as null when the URL lacks it. The URL's token
     * is compared with the stored one only to choose a log line.
     */
    class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri u = Uri.parse(url);
            String token = u.getQueryParameter(ATwitter.TOKEN_KEY);
            String verifier = u.getQueryParameter(ATwitter.VERIFIER_KEY);
            SharedPreferences.Editor editor = ATwitter.sharedpreferences.edit();
            editor.putString(ATwitter.VERIFIER_KEY, verifier);
            editor.commit();
            if(token != null)
            {
                if(token.equals(ATwitter.sharedpreferences.getString(ATwitter.TOKEN_KEY,null))){
                    Log.d(ATwitter.LOGGER_TAG, "Twitter Authorization successful");
                }
                else{
                    Log.d(ATwitter.LOGGER_TAG, "Twitter Authorization failure");
                }
            }

            // The order matters: a URL containing "error" is reloaded even if it also carries a
            // verifier. Only otherwise does a verifier URL trigger the access-token exchange and
            // close the activity.
            if (url.contains("error")) {
                Log.d(ATwitter.LOGGER_TAG, "Invalid Credentials");
                view.loadUrl(url);
            } else if (url.contains(ATwitter.VERIFIER_KEY)) {
                ATwitter.tauth.accessToken(getApplicationContext());
                finish();
            } else {
                view.loadUrl(url);
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }
    }
}
