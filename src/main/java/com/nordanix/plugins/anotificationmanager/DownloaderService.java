/*
 * Runs on an IntentService worker thread, handling one intent at a time by its action. For
 * READ_FROM_NOTIFICATION_ID it fetches one notification line, puts the dataTime extra in front,
 * saves any image and schedules it at once through GluNotification. For READ_FROM_S3 it fetches a
 * whole notifications file, parses it only to save its images, and hands the raw text to
 * NotificationReceiver as a SCHEDULE_NOTIFICATION broadcast. Read and parse failures are logged
 * through ANotificationManager and end the intent without scheduling.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;

/**
 * Reads notification files from the server on a worker thread, saves the images they name, and
 * schedules their notifications.
 */
public class DownloaderService extends IntentService {

	private static void log(String msg, Exception e) {
		ANotificationManager.log("ateam.anotificationmanager.DownloaderService", msg, e);
	}

	public DownloaderService() {
		super("DownloaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if ("READ_FROM_NOTIFICATION_ID".equals(intent.getAction())) {
				// A notification file by id holds one line without the time: the game gives it.
				String text = intent.getStringExtra("dataTime") + "|" + new String(read(intent.getStringExtra("dataURL")), "UTF-8").trim();
				GluNotification notification = new GluNotification(text, ANotificationManager.NOTIFICATION_SOURCE_GAME);
				// Images are saved before scheduling so each file is in place before its
				// notification's time.
				saveImages(notification);
				notification.scheduleNotification(this);
			} else if ("READ_FROM_S3".equals(intent.getAction())) {
				// Parsing here also stops a malformed file before the broadcast is sent.
				String text = new String(read(intent.getStringExtra("dataURL")), "UTF-8");
				saveImages(new GluNotification(text, ANotificationManager.NOTIFICATION_SOURCE_S3));
				sendBroadcast(new Intent(this, NotificationReceiver.class)
						.setAction("com.nordanix.intent.action.SCHEDULE_NOTIFICATION")
						.putExtra("message", text)
						.putExtra("source", ANotificationManager.NOTIFICATION_SOURCE_S3));
			}
		} catch (IOException e) {
			// Only read and parse errors are caught; any other exception leaves onHandleIntent.
			log("Failed to read " + intent.getStringExtra("dataURL"), e);
		} catch (ParseException e) {
			log("Error while parsing notification file.", e);
		}
	}

	/**
	 * Saves each image under the name that the notification looks for at its time. An image that
	 * cannot be read is logged and skipped: its notification shows without it.
	 */
	private void saveImages(GluNotification notification) {
		for (GluNotification.Item item : notification.mItems) {
			if (!TextUtils.isEmpty(item.image)) {
				try {
					byte[] image = read(item.image);
					// The file is named by the item's time, so time 5000 gives the path
					// ANotificationManager returns for the name 5000.
					OutputStream out = new FileOutputStream(ANotificationManager.getAbsolutePathForFileName(this, Long.toString(item.time)));
					try {
						out.write(image);
					} finally {
						// close runs even when write fails; a failing close is logged like a
						// failed read.
						out.close();
					}
				} catch (IOException e) {
					log("Failed to read " + item.image, e);
				}
			}
		}
	}

	private static byte[] read(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until read returns -1; the buffer is never empty, so a return of 0 cannot end
			// the loop early.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// The whole body is held in memory before it is returned.
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
