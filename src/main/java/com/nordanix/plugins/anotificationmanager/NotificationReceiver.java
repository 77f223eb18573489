/*
 * Receives the broadcasts that drive notifications: scheduling requests, boot completion, display
 * requests, server-check alarms, and push messages without an action. It reads the shared
 * preference file directly by name, so it works even when ANotificationManager.init has not run in
 * this process, and it does nothing while notifications are disabled. Display requests end in
 * ANotificationManager.displayNotification; boot rebuilds alarms from the stored log; server
 * checks hand a URL to DownloaderService.
 */
package com.nordanix.plugins.anotificationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.text.ParseException;

public class NotificationReceiver extends BroadcastReceiver {

	/**
	 * Set at the start of each onReceive, before processIntentActions; both that method and
	 * scheduleAllAlarms read it.
	 */
	private SharedPreferences mSprefs;

	private static void log(String msg, Exception e) {
        ANotificationManager.log("ateam.anotificationmanager.NotificationReceiver", msg, e);
	}

	/**
	 * Missing extras default to a null message, url and payload, the current time, and the game
	 * source. All shown notifications are cancelled first, so only the new one remains visible.
	 */
	private static void displayNotification(Bundle bundle, Context ctx) {
	    String url = bundle.getString("url");
	    String source = bundle.getString("source");
	    String message = bundle.getString("message");
	    String payload = bundle.getString("payload");
	    long time = bundle.getLong("time", System.currentTimeMillis());

		if(source == null) {
		    source = ANotificationManager.NOTIFICATION_SOURCE_GAME;
		}
		
		// clear all existing notifications
		NotificationManagerCompat.from(ctx).cancelAll();

		ANotificationManager.displayNotification(ctx, time, message, url, source, payload);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    if(intent != null) {
	    	mSprefs = context.getSharedPreferences(ANotificationManager.SHAREDPREF_NAME, Context.MODE_PRIVATE);
	    	if(mSprefs.getBoolean(ANotificationManager.SHAREDPREF_KEY_ENABLED, true)) {
	    		
	    		boolean debug = mSprefs.getBoolean(ANotificationManager.SHAREDPREF_KEY_DEBUG, false);
	    		
	    		if(intent.getAction() != null) {
	    			try {
						processIntentActions(context, intent, debug);
					} catch (PackageManager.NameNotFoundException e_nnfe) {
						log("Packagename want not found.", e_nnfe);
					} catch (ParseException e_pe) {
						log("Error while parsing notification file.", e_pe);
					}
	    		} else {
	    		    // Handle Google Cloud Messaging messages.
	    			final String message = intent.getStringExtra("message");
	    			// Push messages that start with gwallet, or that are the servercheck or
	    			// s3check control words, are not shown.
	    			if(!TextUtils.isEmpty(message) && !message.startsWith("gwallet") && !message.equals("servercheck") && !message.equals("s3check")) {
	    				displayNotification(intent.getExtras(), context);
	    			}
	    		}
	    	}
	    }
	}
	
	private void processIntentActions(Context context, Intent intent, boolean debug) throws PackageManager.NameNotFoundException, ParseException {
		// Existing entries of the same source are cleared first, so a new schedule replaces the
		// old one instead of adding to it.
		if(TextUtils.equals(intent.getAction(), "com.nordanix.intent.action.SCHEDULE_NOTIFICATION")) {
			String source = intent.getStringExtra("source");
			ANotificationManager.clearScheduledNotifications(source);
			GluNotification notification = new GluNotification(intent.getStringExtra("message"), source);
			notification.scheduleNotification(context);
		} else if(TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
			scheduleAllAlarms(context, debug);
		} else if(TextUtils.equals(intent.getAction(), "com.nordanix.intent.action.DISPLAY_NOTIFICATION")) {
			displayNotification(intent.getExtras(), context);
		} else if(TextUtils.equals(intent.getAction(), "com.nordanix.intent.action.S3_CHECK")) {
			String buildType = mSprefs.getString(ANotificationManager.SHAREDPREF_KEY_BUILD_TYPE, null);
			if(!TextUtils.isEmpty(buildType)) {
				readFromS3(context, buildType, debug);
			} else {
				log("Build type parameter not found", new IllegalStateException());
			}
		}
	}
	
	/**
	 * Rebuilds every alarm after a reboot from the log. For an entry 1000|a%20b|null|game, pos1,
	 * pos2 and pos3 are the three pipes, giving trigger 1000, decoded message a b, uri text null
	 * and source game. Server checks are rescheduled even when there is no log.
	 */
	private void scheduleAllAlarms(Context context, boolean debug) {
		String logStr = mSprefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, null);
		NotificationScheduler scheduler = new NotificationScheduler(context);
		if(logStr != null) {
			String[] aLog = logStr.split(";");
			for (int i = 0; i < aLog.length; i++) {
				int pos1 = aLog[i].indexOf("|");
				int pos2 = aLog[i].indexOf("|", pos1+1);
				int pos3 = aLog[i].indexOf("|", pos2+1);
				long triggerAtMillis = Long.parseLong(aLog[i].substring(0, pos1));
				String source = aLog[i].substring(pos3+1);
				// map legacy boolean source values to source names
				if(source.equals("true")) {
					source = ANotificationManager.NOTIFICATION_SOURCE_S3;
				} else if(source.equals("false")) {
					source = ANotificationManager.NOTIFICATION_SOURCE_GAME;
				}
				scheduler.scheduleNotification(triggerAtMillis, Uri.decode(aLog[i].substring(pos1+1, pos2)), aLog[i].substring(pos2+1, pos3), source);
			}
		}
		scheduler.scheduleServerChecks(ANotificationManager.isDebugMode(debug));
	}

	/**
	 * Asks the DownloaderService to read the notifications file from the server.
	 * @param context used for communication with the DownloaderService
	 */
	private void readFromS3(Context context, String buildType, boolean debug) {
		// For package com.app and build type release with debug false, this fetches the root URL
		// plus com.app-release/notifications.txt.
		String downloadURL = ANotificationManager.getNotificationFileURL(context.getPackageName(), buildType, "notifications", debug);
		Intent in = new Intent(context, DownloaderService.class).setAction("READ_FROM_S3").putExtra("dataURL", downloadURL);
		context.startService(in);
	}
}
