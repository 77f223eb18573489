/*
 * Parses a notifications file into Items and schedules the future ones. Parsing happens wholly in
 * the constructor and stops at the first bad line, so an instance exists only when every line
 * parsed. scheduleNotification hands each future item to NotificationScheduler and appends it to a
 * log string kept in the plugin's shared preferences, tagging every entry with the source given at
 * construction.
 */
package com.nordanix.plugins.anotificationmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The notifications of a notifications file, one a line: time|message[|url[|image url]], the time
 * in milliseconds since the epoch. Blank lines are skipped.
 */
public class GluNotification {

	static class Item {
		final long time;
		final String message;
		final String url;
		final String image;

		Item(long time, String message, String url, String image) {
			this.time = time;
			this.message = message;
			this.url = url;
			this.image = image;
		}
	}

	private final String mSource;
	/**
	 * Package-visible so DownloaderService can read each item's image and time.
	 */
	final List<Item> mItems = new ArrayList<Item>();

	/**
	 * @throws ParseException on a line without a time and a message
	 */
	public GluNotification(String text, String source) throws ParseException {
		mSource = source;
		// Null text gives no items; lines split on \n only, and the trims below remove a trailing
		// \r.
		String[] lines = (text == null) ? new String[0] : text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().isEmpty()) {
				continue;
			}
			// The limit -1 keeps trailing empty fields: "5|hi|" gives three fields, with an empty
			// url.
			String[] fields = lines[i].trim().split("\\|", -1);
			// The ParseException's offset is the line's index, not a character position.
			if (fields.length < 2 || fields.length > 4 || TextUtils.isEmpty(fields[1])) {
				throw new ParseException("Malformed notification: " + lines[i], i);
			}
			try {
				// A missing url or image becomes an empty string, never null.
				mItems.add(new Item(Long.parseLong(fields[0]), fields[1],
						fields.length > 2 ? fields[2] : "", fields.length > 3 ? fields[3] : ""));
			} catch (NumberFormatException e) {
				throw new ParseException("Malformed notification time: " + lines[i], i);
			}
		}
	}

	/**
	 * Schedules each notification that still lies ahead and records it in the plugin's log. An
	 * absent log stays absent when nothing is scheduled.
	 */
	public void scheduleNotification(Context ctx) {
		NotificationScheduler scheduler = new NotificationScheduler(ctx);
		SharedPreferences sprefs = ANotificationManager.getSharedPreferences(ctx);
		String log = sprefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, "");
		long now = System.currentTimeMillis();
		for (Item item : mItems) {
			// Times at or before now are skipped and leave no log entry.
			if (item.time > now) {
				scheduler.scheduleNotification(item.time, item.message, item.url, mSource);
				// Each entry reads time|message|url|source; and the message is Uri-encoded so a |
				// or ; inside it cannot split the entry.
				log += item.time + "|" + Uri.encode(item.message) + "|" + item.url + "|" + mSource + ";";
			}
		}
		if (!TextUtils.isEmpty(log)) {
			sprefs.edit().putString(ANotificationManager.SHAREDPREF_KEY_LOG, log).apply();
		}
	}
}
