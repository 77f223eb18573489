/*
 * Supplies the activity currently in front, which plugin code needs for its dialogs and logins.
 */
package com.nordanix.plugins.asocial;

import android.app.Activity;

/**
 * What the program that loads the plugin tells it about the platform; it is handed to FacebookGlu.
 */
public interface ASocialPlatformEnvironment {
	Activity getCurrentActivity();
}
