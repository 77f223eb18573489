/*
 * Wraps AlarmManager with broadcasts to NotificationReceiver for two kinds of alarm: one-off
 * notification displays keyed by their time, and a repeating server check. Each schedule and its
 * cancel build the same action, component and request code, which is what lets the cancel find the
 * alarm. The context kept is the application's, so the scheduler does not hold on to an activity.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Sets and cancels the alarms that deliver notifications and server checks to NotificationReceiver.
 */
public class NotificationScheduler {

	public static final String ACTION_DISPLAY_NOTIFICATION = "com.nordanix.intent.action.DISPLAY_NOTIFICATION";
	public static final String ACTION_S3_CHECK = "com.nordanix.intent.action.S3_CHECK";

	private static final long SERVER_CHECK_INTERVAL_MS = AlarmManager.INTERVAL_HALF_DAY;
	/**
	 * One minute, so server checks can be watched quickly in debug builds.
	 */
	private static final long SERVER_CHECK_INTERVAL_DEBUG_MS = 60 * 1000;

	private final Context mContext;
	private final AlarmManager mAlarmManager;

	public NotificationScheduler(Context context) {
		mContext = context.getApplicationContext();
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public void scheduleNotification(long triggerAtMillis, String message, String url, String source) {
		Intent intent = new Intent(mContext, NotificationReceiver.class)
				.setAction(ACTION_DISPLAY_NOTIFICATION)
				.putExtra("time", triggerAtMillis)
				.putExtra("message", message)
				.putExtra("url", url)
				.putExtra("source", source);
		// RTC_WAKEUP fires at the wall-clock time even while the device sleeps.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, displayIntent(intent, triggerAtMillis));
	}

	public void cancelNotification(long triggerAtMillis) {
		// No extras are needed to cancel: only the action, component and request code must match
		// those used when scheduling.
		Intent intent = new Intent(mContext, NotificationReceiver.class).setAction(ACTION_DISPLAY_NOTIFICATION);
		mAlarmManager.cancel(displayIntent(intent, triggerAtMillis));
	}

	/**
	 * The time is the request code, so that each notification has an alarm of its own; extras do
	 * not tell PendingIntents apart.
	 */
	private PendingIntent displayIntent(Intent intent, long triggerAtMillis) {
		// The long is cut to its low 32 bits for the request code, e.g. 4294967301 gives 5.
		// FLAG_UPDATE_CURRENT lets a second schedule for the same time replace the extras of the
		// first.
		return PendingIntent.getBroadcast(mContext, (int) triggerAtMillis, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void scheduleServerChecks(boolean debug) {
		long interval = debug ? SERVER_CHECK_INTERVAL_DEBUG_MS : SERVER_CHECK_INTERVAL_MS;
		// Plain RTC does not wake the device; the first check comes one interval from now, then
		// repeats with the system free to shift each one.
		mAlarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, serverCheckIntent());
	}

	public void cancelServerChecks() {
		mAlarmManager.cancel(serverCheckIntent());
	}

	private PendingIntent serverCheckIntent() {
		Intent intent = new Intent(mContext, NotificationReceiver.class).setAction(ACTION_S3_CHECK);
		// Request code 0 and no flags, the same on every call, so cancelServerChecks matches what
		// was scheduled.
		return PendingIntent.getBroadcast(mContext, 0, intent, 0);
	}

	/**
	 * Cancels the earlier form of the server check: a broadcast with no action whose message is
	 * "servercheck" or "s3check". Extras do not tell PendingIntents apart, so one cancel covers both.
	 */
	public void cancelLegacyChecks() {
		// No action is set, which tells this alarm apart from the S3_CHECK one that also uses
		// request code 0.
		Intent intent = new Intent(mContext, NotificationReceiver.class).putExtra("message", "s3check");
		mAlarmManager.cancel(PendingIntent.getBroadcast(mContext, 0, intent, 0));
	}
}
