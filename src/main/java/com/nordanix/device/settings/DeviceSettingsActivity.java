/*
 * Opens the system location settings screen and, when a result with request code 1 comes back,
 * reads the secure location-mode setting into a flag, logs it and closes the activity.
 * goToLocationSettings starts the screen from whichever activity it is given. So the handling
 * below runs only when that activity is a DeviceSettingsActivity.
 */
package com.nordanix.device.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

public class DeviceSettingsActivity extends Activity {
    /**
     * Stays null until a code-1 result is handled, and stays null if the location-mode setting is
     * not found.
     */
    Boolean locationChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static void goToLocationSettings(Activity act){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 1 is the value onActivityResult checks, so changing one means changing the
        // other.
        act.startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the location settings screen: record whether location is now on
        if(requestCode == 1){
            try {
                int locationstatus = Settings.Secure.getInt(this.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                // Any mode other than LOCATION_MODE_OFF counts as enabled.
                locationChanged = locationstatus != Settings.Secure.LOCATION_MODE_OFF;
                Log.d("GeolocationManager","Was Location enabled? " + locationChanged);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // Also runs after SettingNotFoundException, so the activity closes after every code-1
            // result.
            finish();
        }
    }
}
