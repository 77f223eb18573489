/*
 * Checks that DeviceSettingsActivity, on returning from the system location settings, records
 * whether location is now on and then finishes.
 */
package com.nordanix.device.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {

    /**
     * Opens the location settings, changes the location mode there as the user would, then
     * delivers the settings screen's result.
     */
    private static DeviceSettingsActivity returnFromSettings(int locationMode) {
        DeviceSettingsActivity activity = Robolectric.setupActivity(DeviceSettingsActivity.class);
        DeviceSettingsActivity.goToLocationSettings(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(1, started.requestCode);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, locationMode);
        // The result code is RESULT_CANCELED, so locationChanged must come from the setting itself
        // rather than from the result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void locationSettingsRecordWhetherLocationIsOn() {
        // High accuracy gives TRUE and off gives FALSE, each on its own fresh activity.
        assertEquals(Boolean.TRUE, returnFromSettings(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY).locationChanged);
        assertEquals(Boolean.FALSE, returnFromSettings(Settings.Secure.LOCATION_MODE_OFF).locationChanged);
    }
}
