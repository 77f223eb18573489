/*
 * Tests ANotificationManager end to end under Robolectric. It covers local notifications scheduled
 * as alarms, the preference LOG that lets them be rebuilt after a reboot, server checks that fetch
 * text and images through DownloaderService, push messages and GCM registration. Each test starts
 * from setUp's init with a release build and drives Android by hand: fire() sends an alarm's
 * PendingIntent, runService() runs the service started last, and idle() drains the main looper.
 * Network calls reach MockWebServer through the https proxy port that server() sets, so each
 * request arrives as a CONNECT tunnel followed by the real GET.
 */
package com.nordanix.plugins.anotificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nordanix.fun.LocalHttps;
import com.nordanix.fun.Unity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Protocol;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ANotificationManagerTest {
	/**
	 * One hour in milliseconds, used to place notification times before and after now.
	 */
	private static final long HOUR = 3600 * 1000;
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * These are the same preferences the manager writes, so tests can read and seed its stored
	 * settings and its LOG string directly.
	 */
	private final SharedPreferences sprefs = ANotificationManager.getSharedPreferences(activity);
	private final Map<String, String> params = new HashMap<>();
	/**
	 * Collects each GCM registration string that the manager reports through the callback given to
	 * init.
	 */
	private final List<String> registrations = new ArrayList<>();

	@org.junit.After
	public void tearDown() {
		// Replaces the port that server() set, so a later test does not send its traffic to this
		// test's server.
		System.setProperty("https.proxyPort", "9");
	}

	@Before
	public void setUp() {
		params.put("BUILD_TYPE", "release");
		params.put("PLAYGAMES_APPID", "123");
		// init runs before every test, and tests that need debug mode or other params call it
		// again.
		ANotificationManager.init(activity, false, params, registrations::add);
	}

	private List<ScheduledAlarm> scheduled(String action) {
		List<ScheduledAlarm> found = new ArrayList<>();
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Alarms are told apart by the action of the intent inside their PendingIntent, so
			// display alarms and server checks can be counted separately.
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				found.add(alarm);
			}
		}
		return found;
	}

	private static void idle() {
		// Runs the tasks queued on the main looper now; without this, receiver work posted there
		// would not have happened when the test asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Android delivers the alarm to the receiver. */
	private static void fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		idle();
	}

	/** Android runs the service that was started last. */
	private void runService() {
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		// Builds the IntentService from the captured start intent and handles that intent
		// synchronously, so the download has finished when this returns.
		Robolectric.buildIntentService(DownloaderService.class, started).create().handleIntent();
		idle();
	}

	private static MockWebServer server(String body) throws Exception {
		MockWebServer server = new MockWebServer();
		// The servers' hosts reach this machine through the proxy setting: each connection is a tunnel.
		server.setDispatcher(new QueueDispatcher() {
			@Override
			public MockResponse peek() {
				return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
			}

			@Override
			public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
				// A CONNECT gets the SSL-upgrade response without taking anything from the queue,
				// so the enqueued responses stay, in order, for the real requests.
				return "CONNECT".equals(request.getMethod()) ? peek() : super.dispatch(request);
			}
		});
		LocalHttps.serve(server, true);
		// HTTP/1.1, so a connection left open to an earlier server is never shared with a new call.
		server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
		// The first request gets the body text and the second gets these bytes as the image; a
		// caller can queue more responses after them.
		server.enqueue(new MockResponse().setBody(body));
		server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {(byte) 0x89, 'P', 'N', 'G'})));
		// Routing HTTPS through this port sends the traffic for every host to the mock server.
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	@Test
	public void initStoresSettingsClearsShownAndSetsChecks() {
		Intent legacy = new Intent(activity, NotificationReceiver.class).putExtra("message", "servercheck");
		// Seeds an old alarm with the message servercheck, so the count below shows that init
		// leaves only its own single check.
		alarms.set(AlarmManager.RTC, System.currentTimeMillis() + HOUR, PendingIntent.getBroadcast(activity, 0, legacy, 0));
		notifications.notify(1, new Notification());
		// Calling init again with debug set to true stores the settings and removes the
		// notifications already shown.
		ANotificationManager.init(activity, true, params, registrations::add);
		assertTrue(sprefs.getBoolean("DEBUG", false));
		assertEquals("release", sprefs.getString("BUILD_TYPE", null));
		// init also stores "gpns" under the key for sources ignored in the foreground.
		assertEquals("gpns", sprefs.getString("sources-ignore-in-foreground", null));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// In debug mode the server check repeats every 60 seconds, which is 60 * 1000 ms.
		assertEquals(60 * 1000, scheduled("com.nordanix.intent.action.S3_CHECK").get(0).getIntervalMs());
		sprefs.edit().putBoolean("ENABLED", false).commit();
		// With ENABLED stored as false, init cancels every alarm, the server check included.
		ANotificationManager.init(activity, false, params, registrations::add);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void localNotificationShowsWhenItsAlarmFires() throws Exception {
		ANotificationManager.scheduleNotificationSecFromNow(60, "Come back", "https://example.com/x");
		ScheduledAlarm alarm = scheduled(NotificationScheduler.ACTION_DISPLAY_NOTIFICATION).get(0);
		// Each LOG entry is time|message|url|source followed by a semicolon, with the message
		// URL-encoded, so "Come back" is stored as Come%20back.
		assertEquals(alarm.getTriggerAtMs() + "|Come%20back|https://example.com/x|game;", sprefs.getString("LOG", null));
		fire(alarm);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Nordanix Fun", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(activity.getResources().getIdentifier("notif_icon", "drawable", activity.getPackageName()),
				shown.getSmallIcon().getResId());
		assertEquals("https://example.com/x", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
		// Showing the notification removes its entry, which leaves nothing stored.
		assertNull(sprefs.getString("LOG", null));
	}

	@Test
	public void clearingDropsTheGamesNotificationsOnly() {
		// The semicolon in the message shows that encoding keeps it from splitting the LOG entry.
		ANotificationManager.scheduleNotificationSecFromNow(60, "Come back; now", "");
		String s3 = (System.currentTimeMillis() + HOUR) + "|News||s3;";
		// Appends an s3 entry by hand, with an empty url, after the game's entry.
		sprefs.edit().putString("LOG", sprefs.getString("LOG", "") + s3).commit();
		ANotificationManager.clearScheduledNotifications();
		assertTrue(scheduled(NotificationScheduler.ACTION_DISPLAY_NOTIFICATION).isEmpty());
		// Clearing cancels the game's alarm and leaves exactly the s3 entry in LOG.
		assertEquals(s3, sprefs.getString("LOG", null));
	}

	@Test
	public void disablingCancelsChecksAndNotifications() {
		ANotificationManager.scheduleNotificationSecFromNow(60, "Come back", "");
		ANotificationManager.setEnabled(false);
		// Scheduling while disabled adds no alarm.
		ANotificationManager.scheduleNotificationSecFromNow(60, "Again", "");
		assertFalse(ANotificationManager.isEnabled());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		ANotificationManager.setEnabled(true);
		// Enabling again restores the server check but not the notification that was cancelled.
		assertEquals(1, scheduled(NotificationScheduler.ACTION_S3_CHECK).size());
	}

	@Test
	public void notificationByIdIsReadFromTheServer() throws Exception {
		MockWebServer server = server("Welcome back|https://example.com/w|https://images.example/w.png");
		// Scheduling by id starts DownloaderService with a text-file URL built from the package
		// name, build type and id, and with the target time in dataTime.
		ANotificationManager.scheduleNotificationSecFromNow("welcome", 120);
		Intent started = shadowOf(activity.getApplication()).peekNextStartedService();
		assertEquals("https://notifications.example/PushNotifications2.0/com.nordanix.fun-release/welcome.txt",
				started.getStringExtra("dataURL"));
		runService();
		ScheduledAlarm alarm = scheduled(NotificationScheduler.ACTION_DISPLAY_NOTIFICATION).get(0);
		// The alarm fires at the time handed to the service, and its message is the first field of
		// the downloaded line.
		assertEquals(started.getStringExtra("dataTime"), Long.toString(alarm.getTriggerAtMs()));
		assertEquals("Welcome back", shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
		// The proxy makes the first request a CONNECT, and the GET inside the tunnel follows it.
		assertEquals("CONNECT notifications.example:443 HTTP/1.1", server.takeRequest(1, TimeUnit.SECONDS).getRequestLine());
		assertEquals("GET /PushNotifications2.0/com.nordanix.fun-release/welcome.txt HTTP/1.1", server.takeRequest(1, TimeUnit.SECONDS).getRequestLine());
		// The image named in the third field is saved under a file named after the notification's
		// time.
		assertTrue(new File(ANotificationManager.getAbsolutePathForFileName(activity, started.getStringExtra("dataTime"))).exists());
	}

	@Test
	public void serverCheckReplacesTheServersNotifications() throws Exception {
		// Debug mode is set, so the check fetches the debug notification list.
		ANotificationManager.init(activity, true, params, registrations::add);
		long next = System.currentTimeMillis() + HOUR;
		// An existing s3 notification that the check must replace.
		new GluNotification(next + "|Old news", "s3").scheduleNotification(activity);
		// One line is an hour after the old notification; the other is two hours before it, which
		// is next - 2 * HOUR = now - HOUR and so already past.
		MockWebServer server = server((next + HOUR) + "|Fresh news|https://example.com/n|https://images.example/f.png\n"
				+ (next - 2 * HOUR) + "|Past news||https://images.example/gone.png");
		// A third response, after the text and the first image, answers the remaining image
		// request with 404.
		server.enqueue(new MockResponse().setResponseCode(404));
		fire(scheduled(NotificationScheduler.ACTION_S3_CHECK).get(0));
		runService();
		assertEquals("CONNECT notifications.example:443 HTTP/1.1", server.takeRequest(1, TimeUnit.SECONDS).getRequestLine());
		assertEquals("GET /PushNotifications2.0/com.nordanix.fun-release/notifications-debug.txt HTTP/1.1",
				server.takeRequest(1, TimeUnit.SECONDS).getRequestLine());
		List<ScheduledAlarm> shown = scheduled(NotificationScheduler.ACTION_DISPLAY_NOTIFICATION);
		// Only the future line is scheduled, and both the old s3 alarm and the past line are gone.
		assertEquals(1, shown.size());
		assertEquals(next + HOUR, shown.get(0).getTriggerAtMs());
		assertEquals((next + HOUR) + "|Fresh%20news|https://example.com/n|s3;", sprefs.getString("LOG", null));
		assertTrue(new File(ANotificationManager.getAbsolutePathForFileName(activity, Long.toString(next + HOUR))).exists());
		// A failed image download is logged and does not stop the rest of the check.
		assertTrue(Unity.log("ateam.anotificationmanager.DownloaderService").contains("Failed to read https://images.example/gone.png"));
		activity.sendBroadcast(new Intent(activity, NotificationReceiver.class).setAction(NotificationScheduler.ACTION_DISPLAY_NOTIFICATION)
				.putExtra("time", System.currentTimeMillis() - 13 * HOUR).putExtra("message", "Stale").putExtra("source", "s3"));
		idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void aServerCheckWithOnlyPastLinesLeavesClearingAndRebootWorking() throws Exception {
		// The only line is an hour old, so the check schedules nothing and LOG stays empty.
		server((System.currentTimeMillis() - HOUR) + "|Past news");
		fire(scheduled(NotificationScheduler.ACTION_S3_CHECK).get(0));
		runService();
		assertNull(sprefs.getString("LOG", null));
		// After a check that stored nothing, a push, clearing and a reboot must still behave as
		// usual.
		ANotificationManager.onPause();
		new TSLPushReceiver().onReceive(activity, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Gift!"));
		idle();
		ANotificationManager.scheduleNotificationSecFromNow(600, "Come back", "");
		ANotificationManager.clearScheduledNotifications();
		assertTrue(scheduled(NotificationScheduler.ACTION_DISPLAY_NOTIFICATION).isEmpty());
		ANotificationManager.scheduleNotificationSecFromNow(600, "Come back", "");
		// Removes all alarms, as a reboot does, so only what the boot receiver rebuilds from LOG
		// is counted.
		alarms.cancelAll();
		new NotificationReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Only the second local notification is rebuilt, not the one cleared before it.
		assertEquals(1, scheduled(NotificationScheduler.ACTION_DISPLAY_NOTIFICATION).size());
	}

	@Test
	public void rebootReschedulesTheLoggedNotifications() {
		// The semicolon, percent sign and pipe check that encoding survives the round trip through
		// LOG.
		ANotificationManager.scheduleNotificationSecFromNow(60, "Back; 100% | now", "");
		long next = System.currentTimeMillis() + HOUR;
		// Adds two hand-written entries: one whose url is the text null and one whose source field
		// reads true; the third alarm's source is expected to be s3.
		sprefs.edit().putString("LOG", sprefs.getString("LOG", "") + next + "|Come back|null|game;" + (next + 1) + "|News||true;").commit();
		alarms.cancelAll();
		new NotificationReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
		List<ScheduledAlarm> display = scheduled(NotificationScheduler.ACTION_DISPLAY_NOTIFICATION);
		// All three entries become alarms, and the server check is set again as well.
		assertEquals(3, display.size());
		assertEquals("Back; 100% | now", shadowOf(display.get(0).operation).getSavedIntent().getStringExtra("message"));
		assertEquals("s3", shadowOf(display.get(2).operation).getSavedIntent().getStringExtra("source"));
		assertEquals(1, scheduled(NotificationScheduler.ACTION_S3_CHECK).size());
	}

	@Test
	public void pushShowsOutsideTheForeground() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Gift!").putExtra("url", "https://example.com/g");
		// The push is not shown while the app is in the foreground.
		new TSLPushReceiver().onReceive(activity, push);
		idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		// After onPause the same push is shown with its message and url.
		ANotificationManager.onPause();
		new TSLPushReceiver().onReceive(activity, push);
		idle();
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Gift!", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("https://example.com/g", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
		// The receiver drops messages with these values, so the count stays at one.
		for (String skipped : new String[] {"servercheck", "s3check", "gwallet:1"}) {
			new NotificationReceiver().onReceive(activity, new Intent().putExtra("message", skipped));
		}
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void gcmRegistrationNeedsThePlayGamesAppId() {
		ANotificationManager.registerWithGcm();
		// The test waits on a condition until the callback has reported one registration.
		Unity.await(() -> registrations.size() == 1);
		// The reported string starts with the package name and the PLAYGAMES_APPID value, 123.
		assertTrue(registrations.get(0), registrations.get(0).startsWith("com.nordanix.fun:123:"));
		ANotificationManager.unregisterWithGcm();
		Unity.await(() -> Unity.log("GCM").size() == 2);
		params.remove("PLAYGAMES_APPID");
		ANotificationManager.init(activity, false, params, registrations::add);
		ANotificationManager.registerWithGcm();
		// Without PLAYGAMES_APPID no further registration is reported.
		assertEquals(1, registrations.size());
	}

	@Test
	public void aSavedImageShowsAsABigPicture() throws Exception {
		ANotificationManager.scheduleNotificationSecFromNow(60, "Look", "");
		ScheduledAlarm alarm = scheduled(NotificationScheduler.ACTION_DISPLAY_NOTIFICATION).get(0);
		// The image file is named after the alarm's trigger time, which is the name the display
		// step looks up.
		File image = new File(ANotificationManager.getAbsolutePathForFileName(activity, Long.toString(alarm.getTriggerAtMs())));
		try (FileOutputStream out = new FileOutputStream(image)) {
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		fire(alarm);
		// A saved image is shown as the big picture, and its file is deleted once it has been
		// used.
		assertTrue(shadowOf(notifications).getAllNotifications().get(0).extras.containsKey(Notification.EXTRA_PICTURE));
		assertFalse(image.exists());
	}
}
