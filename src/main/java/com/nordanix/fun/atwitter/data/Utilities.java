package com.nordanix.fun.atwitter.data;

import android.content.SharedPreferences;

import com.nordanix.fun.atwitter.ATwitter;
import com.unity3d.player.UnityPlayer;

public class Utilities {

    public static Boolean isNullOrEmpty(String str) {
        if (str == null || str.equals(""))
            return true;
        return false;
    }

    /**
     * Unix time in whole seconds; for example, 1500000000123 ms gives "1500000000".
     */
    public static String time() {
        long epoch = System.currentTimeMillis() / 1000;
        return String.valueOf(epoch);
    }

    // Stores each key=value pair of an "&"-separated response in the shared preferences
    public static void ParseTokens(String res){
        String[] tokens = res.split("&");
        SharedPreferences.Editor editor = ATwitter.sharedpreferences.edit();
        for(int i = 0; i < tokens.length; i++){
            // Each pair is split at its first "=", so "oauth_token=abc" stores "abc" under
            // oauth_token and "oauth_token=" stores ""; a part without "=" is skipped.
            String[] pair = tokens[i].split("=", 2);
            if (pair.length == 2)
                editor.putString(pair[0], pair[1]);
        }
        editor.commit();
    }

    /**
     * Delivered to the Unity object named TWITTER_GO_TARGET; goMethod is the method invoked on it.
     */
    public static void SendMessageToUnity(String goMethod, String param){
        UnityPlayer.UnitySendMessage(ATwitter.TWITTER_GO_TARGET, goMethod, param);
    }
}
