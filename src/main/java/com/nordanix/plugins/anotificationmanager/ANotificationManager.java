/*
 * Keeps notification state in static fields and in one private SharedPreferences file, and turns
 * game requests, server checks and pushed messages into shown notifications. init must run first,
 * because it stores the application context and creates the NotificationScheduler. The scheduling,
 * clearing and enable methods all rely on both. Game-scheduled notifications go to the scheduler
 * and are also appended to a semicolon-separated log in preferences, so they can later be
 * cancelled by trigger time or rebuilt after a reboot. displayNotification is the shared end point
 * for receivers: it filters by age and foreground state, builds the notification, and drops the
 * matching log entry.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.nordanix.plugins.anotificationmanager.util.Common;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class ANotificationManager {

	/**
	 * Receives the registration token once registerWithGcm succeeds; it is called on the
	 * background registration thread, not on the caller's thread.
	 */
	public interface Callbacks {
		void onRegisteredWithGcm(String senderId);
	}

	public static final String SHAREDPREF_NAME = "anm";
	public static final String SHAREDPREF_KEY_LOG = "LOG";
	public static final String SHAREDPREF_KEY_DEBUG = "DEBUG";
	public static final String SHAREDPREF_KEY_ENABLED = "ENABLED";
	public static final String SHAREDPREF_KEY_BUILD_TYPE = "BUILD_TYPE";
	/**
	 * Holds source names joined with '|' whose notifications are dropped while the app is in the
	 * foreground; displayNotification splits the list again.
	 */
	public static final String SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND = "sources-ignore-in-foreground";

	public static final String NOTIFICATIONS_ROOT_URL = "https://notifications.example/PushNotifications2.0/";
	public static final String NOTIFICATION_IMAGE_EXTENSION = ".image";

	public static final String NOTIFICATION_SOURCE_S3 = "s3";
	public static final String NOTIFICATION_SOURCE_GAME = "game";

	private static final org.slf4j.Logger sLog = org.slf4j.LoggerFactory.getLogger("com.nordanix.plugins.anotificationmanager.ANotificationManager");

	private static Callbacks sCallbacks;
	private static Context sApplicationContext;
	private static NotificationScheduler sScheduler;
	private static long sLastNotificationTimestamp;
	private static boolean sDevelopmentBuild;
	/**
	 * Set true by init and onResume and false by onPause; displayNotification reads it to suppress
	 * sources that are ignored in the foreground.
	 */
	private static boolean sInForeground;
	private static String sPgsAppId;

	private static final long IGNORE_NOTIFICATION_TIMEOUT_MS = 2000;

	public static void log(String tag, String msg) {
		if (isLoggingEnabled()) {
			Log.d(tag, msg);
		}
	}

	public static void log(String tag, String msg, Exception e) {
		if (isLoggingEnabled()) {
			Log.w(tag, msg, e);
		}
	}

	/**
	 * Debug is on when the flag is passed or when a file named .gludebug exists at the root of
	 * external storage, so logging can be switched on from the device without rebuilding.
	 */
	public static boolean isDebugMode(boolean debug_param) {
		return debug_param || (new File(Environment.getExternalStorageDirectory(), ".gludebug").exists());
	}

	private static void log(String msg) {
		log("ateam.anotificationmanager.ANotificationManager", msg);
	}

	private static void log(String msg, Exception e) {
		log("ateam.anotificationmanager.ANotificationManager", msg, e);
	}

	private static boolean isLoggingEnabled() {
		return isDebugMode(sDevelopmentBuild);
	}

	/**
	 * Must be called before any method that uses the stored context or scheduler. It writes the
	 * debug flag, build type and foreground-ignore list so receivers running without init can read
	 * them, clears shown notifications, and starts or stops server checks to match the enabled
	 * flag.
	 */
	public static void init(Context activity, boolean isDebug, Map<String, String> params, Callbacks callbacks) {
		sLog.trace("init({}, {}, {}, {})", activity, isDebug, params, callbacks);
		sLog.info("ANotificationManager Version: {}", "2.2.20");
		sLog.debug("ANDROID_ID: {}", Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID));

		sCallbacks = callbacks;
		sDevelopmentBuild = isDebug;
		sApplicationContext = activity.getApplicationContext();
		sScheduler = new NotificationScheduler(activity);
		sInForeground = true;
		sPgsAppId = Common.get(params, "PLAYGAMES_APPID");

		// When params carry no list, the default is built from the single source gpns, which is
		// the source TSLPushReceiver gives pushed messages.
		String ignoreInForeground = Common.get(
				params,
				"ANOTIFICATIONMANAGER_SOURCES_IGNORE_IN_FOREGROUND",
				Common.stringJoin('|', new String[]{"gpns"}));

		SharedPreferences.Editor sprefsEdit = getSharedPreferences().edit();
		// The debug key is removed rather than set to false, so NotificationReceiver falls back to
		// its default of false.
		if (sDevelopmentBuild) {
			sprefsEdit.putBoolean(SHAREDPREF_KEY_DEBUG, sDevelopmentBuild);
		} else {
			sprefsEdit.remove(SHAREDPREF_KEY_DEBUG);
		}
		sprefsEdit.putString(SHAREDPREF_KEY_BUILD_TYPE, Common.get(params, "BUILD_TYPE"));
		sprefsEdit.putString(SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND, ignoreInForeground);
		sprefsEdit.apply();

		clearActiveNotifications();
		if (isEnabled()) {
			sScheduler.scheduleServerChecks(isLoggingEnabled());
		} else {
			sScheduler.cancelServerChecks();
		}
		sScheduler.cancelLegacyChecks();
	}

	@SuppressWarnings("unused")
	private static String getPayload() {
		final String tempPayload = m_payload;
		m_payload = "";
		log("NMBLE: ","Payload: "+tempPayload);
		return tempPayload;
	}
	private static String m_payload;

	public static void registerWithGcm() {
		sLog.trace("registerWithGcm()");

		// Registration runs only when init was given a Play Games app id; with none, nothing
		// starts and no callback fires. The blocking register call runs on a new thread, and IO
		// failures are only logged.
		final String projectId = sPgsAppId;
		if (!TextUtils.isEmpty(projectId)) {
			new Thread() {
				@Override
				public void run() {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(sApplicationContext);
					try {
						final String gcmToken = gcm.register(projectId);
						onRegisteredWithGcm(gcmToken);
					}
					catch (IOException e) {
						log("Failed to register with GCM", e);
					}
				}
			}.start();
		}
	}

	public static void unregisterWithGcm() {
		sLog.trace("unregisterWithGcm()");

		final String projectId = sPgsAppId;
		if (!TextUtils.isEmpty(projectId)) {
			new Thread() {
				@Override
				public void run() {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(sApplicationContext);
					try {
						gcm.unregister();
					}
					catch (IOException e) {
						log("Failed to unregister with GCM", e);
					}
				}
			}.start();
		}
	}

	/**
	 * Example: package com.app, build type release, id notifications and debug true give the root
	 * URL followed by com.app-release/notifications-debug.txt. debug is a boxed Boolean, so a null
	 * value throws when unboxed.
	 */
	public static String getNotificationFileURL(String pkgName, String buildType, String notificationId, Boolean debug) {
		return NOTIFICATIONS_ROOT_URL + pkgName + "-" + buildType + "/" + notificationId + (debug ? "-debug" : "") + ".txt";
	}
	
	/**
	 * Convenience method for getting the app's SharedPreferences.
	 */
	public static SharedPreferences getSharedPreferences(Context ctx) {
		return ctx.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Downloaded images are stored in the app's files directory as the name plus .image;
	 * doDisplayNotification looks them up by trigger time.
	 */
	public static String getAbsolutePathForFileName(Context ctx, String fileName) {
		File f = new File(ctx.getFilesDir().getAbsolutePath(), fileName + ANotificationManager.NOTIFICATION_IMAGE_EXTENSION);
		return f.getAbsolutePath();
	}

	public static void scheduleNotificationSecFromNow(int delaySec, String message, String uri) {
		sLog.trace("scheduleNotificationSecFromNow({}, {}, {})", delaySec, message, uri);
		// The cast to long comes before the multiply so large delays don't overflow int: 3,000,000
		// seconds is 3,000,000,000 ms, which is above the int maximum of 2,147,483,647.
		scheduleNotificationMillisFromEpoch(System.currentTimeMillis() + (1000 * (long)delaySec), message, uri);
	}

	public static void scheduleNotificationMillisFromEpoch(long triggerAtMillis, String message, String uri) {
		sLog.trace("scheduleNotificationMillisFromEpoch({}, {}, {})", triggerAtMillis, message, uri);
		// Nothing is scheduled or logged while notifications are disabled. Otherwise each call
		// appends one entry of the form trigger|message|uri|source; for example, trigger 1000,
		// message "a b" and a null uri give 1000|a%20b|null|game;.
		if(isEnabled()) {
			sScheduler.scheduleNotification(triggerAtMillis, message, uri, NOTIFICATION_SOURCE_GAME);
			String log = getSharedPreferences().getString(SHAREDPREF_KEY_LOG, "");
			// The message is encoded, so a ";" or "|" in it can't split the log's entries or fields.
			log += triggerAtMillis+"|"+Uri.encode(message)+"|"+uri+"|"+NOTIFICATION_SOURCE_GAME+";";
			getSharedPreferences().edit().putString(SHAREDPREF_KEY_LOG, log).apply();
		}
	}

	public static void clearActiveNotifications() {
		sLog.trace("clearActiveNotifications()");

		try {
			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(sApplicationContext);
			notificationManagerCompat.cancelAll();
		}
		catch (Exception e) {
			sLog.error("Failed to clear active notifications", e);
		}
	}

	public static void clearScheduledNotifications() {
		clearScheduledNotifications(NOTIFICATION_SOURCE_GAME);
	}

	/**
	 * Walks the log and, by trigger time, cancels every entry that ends with clearSource, keeping
	 * the rest; while disabled it cancels every entry. An empty result removes the key. A
	 * malformed entry throws before apply, so the stored log stays as it was.
	 */
	public static void clearScheduledNotifications(String clearSource) {
		sLog.trace("clearScheduledNotifications({})", clearSource);
		try {
			SharedPreferences sprefs = getSharedPreferences();
			String logStr = sprefs.getString(SHAREDPREF_KEY_LOG, null);
			if(logStr != null) {
				String newLog = "";
				String[] aLog = logStr.split(";");
				for (int i = 0; i < aLog.length; i++) {
					int pos1 = aLog[i].indexOf("|");
					long triggerAtMillis = Long.parseLong(aLog[i].substring(0, pos1));
					if(!isEnabled() || aLog[i].endsWith(clearSource)) {
						sScheduler.cancelNotification(triggerAtMillis);
					} else {
						newLog += aLog[i]+";";
					}
				}
				SharedPreferences.Editor sprefsEdit = getSharedPreferences().edit();
				if(newLog.equals("")) {
					sprefsEdit.remove(SHAREDPREF_KEY_LOG);
				} else {
					sprefsEdit.putString(SHAREDPREF_KEY_LOG, newLog);					
				}
				sprefsEdit.apply();
			}
		} catch (Exception e) {
			sLog.error("Failed to clear scheduled notifications", e);
		}
	}

	public static boolean isEnabled() {
		return getSharedPreferences().getBoolean(SHAREDPREF_KEY_ENABLED, true);
	}

	public static void setEnabled(boolean enabled) {
		sLog.trace("setEnabled({})", enabled);
		// XOR is true only when the new value differs. For example, currently enabled and setting
		// false gives true, so server checks stop and game notifications are cleared; repeating
		// the current value only rewrites the flag.
		boolean enabledChanged = isEnabled() ^ enabled;
		getSharedPreferences().edit().putBoolean(SHAREDPREF_KEY_ENABLED, enabled).apply();
		if(enabledChanged) {
			if(enabled) {
				sScheduler.scheduleServerChecks(isLoggingEnabled());
			} else {
				sScheduler.cancelServerChecks();
				clearScheduledNotifications(NOTIFICATION_SOURCE_GAME);
			}
		}
	}
	
	/**
	 * Uses the context stored by init, so it needs init to have run; receivers use the Context
	 * overload instead.
	 */
	private static SharedPreferences getSharedPreferences() {
		return sApplicationContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
	}

	public static void scheduleNotificationSecFromNow(String notificationId, int delaySec) {
		sLog.trace("scheduleNotificationSecFromNow({}, {})", notificationId, delaySec);
		if (isEnabled()) {
			scheduleNotificationMillisFromEpoch(notificationId, System.currentTimeMillis() + (1000 * (long)delaySec));
		}
	}

	/**
	 * Unlike the message overload, this checks no enabled flag and writes no log entry. It asks
	 * DownloaderService to fetch the per-id file from a URL built from the stored build type and
	 * the debug flag given to init.
	 */
	public static void scheduleNotificationMillisFromEpoch(String notificationId, long triggerAtMillis) {
		sLog.trace("scheduleNotificationMillisFromEpoch({}, {})", notificationId, triggerAtMillis);
		Intent in = new Intent(sApplicationContext, DownloaderService.class);
		in.setAction("READ_FROM_NOTIFICATION_ID");
		in.putExtra("dataNotificationId", notificationId);
		in.putExtra("dataURL", getNotificationFileURL(
				sApplicationContext.getPackageName(),
				getSharedPreferences().getString(SHAREDPREF_KEY_BUILD_TYPE, null),
				notificationId,
				sDevelopmentBuild));
		in.putExtra("dataTime", Long.toString(triggerAtMillis));
		sApplicationContext.startService(in);
	}

	/**
	 * Receivers call this with their own context, so it reads preferences through ctx rather than
	 * the stored application context. The payload is kept in a static field so getPayload can
	 * return it once.
	 */
	public static void displayNotification(Context ctx, long time, String msg, String url, String source, final String _payload) {
		log("displayNotification(" + time + ", " + msg + ", " + url + ", " + source + ")"+_payload);
		m_payload = _payload;
		SharedPreferences sprefs = getSharedPreferences(ctx);

		// If server messages are too old, then we pretend they have been played!
		String ignoreInForeground = sprefs.getString(SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND, null);
		Collection<String> ignoreInForegroundCol;

		if (TextUtils.isEmpty(ignoreInForeground)) {
			ignoreInForegroundCol = new ArrayList<String>();
		}
		else {
			// A stored list such as s3|gpns splits into s3 and gpns; the pipe is escaped because
			// split takes a regex.
			ignoreInForegroundCol = Arrays.asList(ignoreInForeground.split("\\|"));
		}

		// 12*60*60*1000 is 43,200,000 ms, so s3 notifications more than twelve hours past their
		// time are skipped.
		if(TextUtils.equals(source, NOTIFICATION_SOURCE_S3) && time < (System.currentTimeMillis() - (12*60*60*1000))) {
			log("Skipping old server notification");
		}
		else if(ignoreInForegroundCol.contains(source) && sInForeground) {
			log(String.format("Ignoring '%s' notification, while app is in foreground", source));
		}
		else {
			log("Not blocking notifications at all.");
			long timestamp = System.nanoTime() / 1000000;
			doDisplayNotification(ctx, time, msg, url);
			sLastNotificationTimestamp = timestamp;
		}
		
		// The log entry is removed whether or not the notification was shown, so a handled
		// notification is not rescheduled at boot; entries are matched by their text starting with
		// the time.
		String logStr = sprefs.getString(SHAREDPREF_KEY_LOG, null);
		if(logStr != null) {
			String newLog = "";
			String[] aLog = logStr.split(";");
			for (int i = 0; i < aLog.length; i++) {
				if(!aLog[i].startsWith(String.valueOf(time))) {
					newLog += aLog[i]+";";
				}
			}
			SharedPreferences.Editor sprefsEdit = getSharedPreferences(ctx).edit();
			if(newLog.equals("")) {
				sprefsEdit.remove(SHAREDPREF_KEY_LOG);
			} else {
				sprefsEdit.putString(SHAREDPREF_KEY_LOG, newLog);			
			}
			sprefsEdit.apply();
		}
	}

	private static void doDisplayNotification(Context ctx, long time, String msg, String url) {
		// Icons and title are looked up by resource name in the host app's package. A missing one
		// leaves a zero id, a null bitmap or an empty title instead of failing.
		int smallIconID = 0;
		try {
			smallIconID = ctx.getResources().getIdentifier("notif_icon", "drawable", ctx.getPackageName());
		} catch (Exception e) {
			log("Error parsing smallIcon!", e);
		}

		Bitmap largeIcon = null;
		try {
			largeIcon = BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier("app_icon", "drawable", ctx.getPackageName()));
		} catch (Exception e) {
			log("Error parsing LargeIcon!", e);
		}

		String app_name = "";
		try {
			app_name = ctx.getString(ctx.getResources().getIdentifier("app_name", "string", ctx.getPackageName()));
		} catch (Exception e) {
			log("Error parsing app_name!", e);
		}

		Intent intent;
		// With no url, tapping opens the app's launch activity; otherwise it opens the url with
		// ACTION_VIEW.
		if (TextUtils.isEmpty(url)) {
			intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		}
		else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}

		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, 0);

		Bitmap displayImage = null;
		NotificationCompat.Style style = null;
		final File imageFile = new File(getAbsolutePathForFileName(ctx, Long.toString(time)));
		// An image downloaded for this trigger time turns the notification into a big picture with
		// the message as its summary. The file is deleted after decoding, so it is used only once.
		if (imageFile.exists()) {
			try {
				log("imageURL png was downloaded. Setting up Style");
				displayImage = BitmapFactory.decodeFile(imageFile.getPath());
				log("imageURL setting notification to bigPicture");
				style = new NotificationCompat.BigPictureStyle().bigPicture(displayImage).setSummaryText(msg);
				imageFile.delete();
			}
			catch(Exception e) {
				log("Error parsing image!", e);
				displayImage = null;
			}
		}
		else {
			log("imageURL cannot find file");
		}

		// BigTextStyle is the fallback when there is no image or decoding failed, so long messages
		// still expand; decodeFile returning null for an unreadable file also lands here.
		if (displayImage == null) {
			style = new NotificationCompat.BigTextStyle().bigText(msg);
		}

		NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx)
		.setSmallIcon(smallIconID)
		.setContentTitle(app_name)
		.setTicker(msg)
		.setContentText(msg)
		.setWhen(time)
		.setDefaults(NotificationCompat.DEFAULT_ALL)
		.setAutoCancel(true)
		.setStyle(style)
		.setContentIntent(contentIntent);

		if (largeIcon != null) {
			nb.setLargeIcon(largeIcon);
		}

		NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is the trigger time cast to int, so a later notification with the same time
		// replaces the earlier one.
		notificationManager.notify((int) time, nb.build());
	}

	public static void onPause() {
		log("onPause()");
		sInForeground = false;
	}

	public static void onResume() {
		log("onResume()");
		sInForeground = true;
	}

	private static void onRegisteredWithGcm(String senderId) {
		if (sCallbacks != null) {
			sCallbacks.onRegisteredWithGcm(senderId);
		}
	}
}
