/*
 * Only logs messages; real Unity invokes the named object's method.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine, the host that loads these plug-ins: it holds the activity that
 * Unity runs in and writes each message sent to a Unity object as one line under the log tag
 * "Unity", e.g. "TwitterAndroid.LoginSucceeded(alice)".
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.i("Unity", gameObject + "." + method + "(" + text + ")");
    }
}
