/*
 * Drives each plug-in from a Robolectric test the way the game would, and prints each call's
 * result together with the messages logged under the Unity tag since the previous step. Every step
 * goes through show, which first runs the main looper and waits so that posted work and replies
 * from other threads can land. One properties map grows as the steps go, so each later factory
 * also sees the keys given to earlier ones. UnityPlayer.currentActivity is set before any plug-in
 * is called.
 */
package com.nordanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nordanix.device.settings.DeviceSettingsActivity;
import com.nordanix.fun.atwitter.ATwitter;
import com.nordanix.gtspotifyplugin.GtSpotifyPlugin;
import com.nordanix.plugins.acustomersupport.CustomerSupport;
import com.nordanix.plugins.acustomersupport.CustomerSupportFactory;
import com.nordanix.plugins.adjust.AdjustFactory;
import com.nordanix.plugins.adjust.IAdjust;
import com.nordanix.plugins.anotificationmanager.ANotificationManager;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.unity.UnityFacebookCallbacks;
import com.unity3d.player.UnityPlayer;
import com.valnotra.imagepicker.ImagePickerBinding;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part: calls each plug-in as the game would, and prints what each call returns and
 * each message that Unity receives. No server runs: calls that need one show what reaches Unity
 * without it. Run it with: mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Count of Unity log items already printed, so each show prints only those that arrived after
     * the last step.
     */
    private int shown = 0;

    /** Prints a call's value, then the messages that reached Unity since the last step. */
    private void show(String call, Object value) throws InterruptedException {
        // Fifty rounds of running the main looper's queued tasks with a 10 ms pause between them
        // give about half a second for work posted from other threads to land before the log is
        // read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(call + (value == null ? "" : " -> " + value));
        // Messages are read back from Robolectric's log under the tag Unity; the sublist starts at
        // shown, so with 3 printed and 5 logged only the last 2 print.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity").subList(shown, ShadowLog.getLogsForTag("Unity").size())) {
            System.out.println("    Unity received " + item.msg);
            shown++;
        }
    }

    @Test
    public void run() throws Exception {
        // Robolectric.setupActivity creates the activity and takes it through its start-up, so the
        // plug-ins get a live one.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Plug-ins that reach the activity through UnityPlayer need it set here, before their
        // first call.
        UnityPlayer.currentActivity = activity;

        ATwitter.initTwitter("consumer-key", "consumer-secret");
        ATwitter.login();
        show("ATwitter.login()", null);
        show("ATwitter.isLoggedIn()", ATwitter.isLoggedIn());

        GtSpotifyPlugin.init("client-id", "game://spotify", "", "");
        GtSpotifyPlugin.play("spotify:track:1", 0);
        show("GtSpotifyPlugin.play(spotify:track:1, 0)", null);
        GtSpotifyPlugin.logOut();
        show("GtSpotifyPlugin.logOut()", null);

        // These keys feed AdjustFactory; the same map is extended below for customer support and
        // notifications.
        Map<String, String> properties = new HashMap<>();
        properties.put("ASTATS_ADJUST_APP_TOKEN", "app-token");
        properties.put("ASTATS_ADJUST_EVENT_MAPPING", "level_up;ev1");
        IAdjust adjust = new AdjustFactory(activity).createAdjust(properties, true);
        adjust.logEvent("level_up");
        show("IAdjust.getAdid()", adjust.getAdid());

        properties.put("ACS_HELPSHIFT_API_KEY", "api-key");
        properties.put("ACS_HELPSHIFT_APP_ID", "app-id");
        // The factory takes a lambda that returns the activity, and an anonymous Callbacks with no
        // methods, since the interface declares none.
        CustomerSupport support = new CustomerSupportFactory(() -> activity)
                .createCustomerSupport(new CustomerSupport.Callbacks() {}, properties, false, false, "android");
        show("CustomerSupportFactory.createCustomerSupport(..).isEnabled()", support.isEnabled());

        properties.put("BUILD_TYPE", "release");
        // The last argument prints each sender id the manager reports as registered.
        ANotificationManager.init(activity, false, properties, senderId -> System.out.println("    registered " + senderId));
        ANotificationManager.scheduleNotificationSecFromNow(3600, "Come back!", "");
        show("ANotificationManager.isEnabled()", ANotificationManager.isEnabled());

        ASocial.Init(false);
        ASocial.onStart();
        // The FacebookGlu instance is built before its static init is called, and is not kept
        // here.
        new FacebookGlu(() -> activity, new UnityFacebookCallbacks("FacebookAndroid"));
        FacebookGlu.init("000000000000000");
        show("FacebookGlu.init(..)", null);
        show("FacebookGlu.isLoggedIn()", FacebookGlu.isLoggedIn());
        FacebookGlu.sendInvite("https://fb.me/game", "https://example.com/preview.png");
        show("FacebookGlu.sendInvite(..)", null);

        new ImagePickerBinding().launchGPSSetting();
        show("ImagePickerBinding.launchGPSSetting()", null);

        DeviceSettingsActivity.goToLocationSettings(activity);
        show("DeviceSettingsActivity.goToLocationSettings(activity)", null);
    }
}
