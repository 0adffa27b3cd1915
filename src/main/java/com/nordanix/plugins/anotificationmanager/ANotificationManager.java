package com.nordanix.plugins.anotificationmanager;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import java.text.ParseException;

/**
 * The notification plug-in as the game calls it: schedules an entry, starts and stops the checks of a
 * server's notification list, cancels alarms, and logs for the plug-in's classes.
 */
public class ANotificationManager {

	/** Key in the "anm" preferences of the list's url that each S3_CHECK reads. */
	static final String SERVER_URL = "SERVER_URL";

	/**
	 * Logging goes out at debug level.
	 */
	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void log(String tag, String message, Exception e) {
		Log.d(tag, message, e);
	}

	/** Schedules one entry, 'time|message|uri|filter|localized|imageUrl', as a local notification. */
	public static void scheduleNotification(Context context, String entry) throws NameNotFoundException,
			ParseException {
		new GluNotification(entry, "local").scheduleNotification(context);
	}

	/** Checks the list at url now and then every hour (every minute when shortDelay). */
	public static void startServerChecks(Context context, String url, boolean shortDelay) {
		// commit writes synchronously, so the url is stored before the checks are scheduled, and a
		// check that starts at once reads the new url.
		context.getSharedPreferences("anm", Context.MODE_PRIVATE).edit().putString(SERVER_URL, url).commit();
		new NotificationScheduler(context).scheduleServerChecks(shortDelay);
	}

	public static void stopServerChecks(Context context) {
		// The stored url stays in the preferences; only the checks are cancelled.
		new NotificationScheduler(context).cancelServerChecks();
	}

	public static void cancelNotification(Context context, long time) {
		new NotificationScheduler(context).cancelNotification(time);
	}

	public static void cancelLegacyChecks(Context context) {
		new NotificationScheduler(context).cancelLegacyChecks();
	}
}
