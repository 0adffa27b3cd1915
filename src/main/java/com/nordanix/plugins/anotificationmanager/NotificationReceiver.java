/*
 * Handles two broadcast actions. A display action builds and posts a notification from the
 * intent's extras. A server check fetches the stored list on a background thread and schedules
 * each entry. The server url is read from the "anm" preferences under
 * ANotificationManager.SERVER_URL. A notification gets a big picture when an image file named
 * after its time exists in the app's files directory.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Posts a notification when its alarm (or a push) arrives, and on each server check schedules the
 * entries of the list whose url ANotificationManager stored.
 */
public class NotificationReceiver extends BroadcastReceiver {

	private static final String TAG = "ateam.anotificationmanager.NotificationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		log("onReceive(" + action + ")");
		// Any other action is only logged.
		if ("com.nordanix.intent.action.DISPLAY_NOTIFICATION".equals(action)) {
			showNotification(context, intent);
		} else if ("com.nordanix.intent.action.S3_CHECK".equals(action)) {
			// goAsync keeps the broadcast alive past onReceive until the thread calls finish. The
			// application context is used because the thread outlives this call.
			checkServer(context.getApplicationContext(), goAsync());
		}
	}

	private static void checkServer(final Context context, final PendingResult result) {
		final String url = context.getSharedPreferences("anm", Context.MODE_PRIVATE)
				.getString(ANotificationManager.SERVER_URL, null);
		new Thread() {
			@Override
			public void run() {
				try {
					for (GluNotification notification : GluNotification.parse(url, "s3")) {
						notification.scheduleNotification(context);
					}
				} catch (Exception e) {
					ANotificationManager.log(TAG, "Server check of " + url + " failed", e);
				} finally {
					// finish runs whether parsing or scheduling failed, so the pending broadcast
					// is released in every case.
					result.finish();
				}
			}
		}.start();
	}

	private static void showNotification(Context context, Intent intent) {
		// A push carries neither time nor url: it is shown now and opens the app.
		long time = intent.getLongExtra("time", System.currentTimeMillis());
		String message = intent.getStringExtra("message");
		String url = intent.getStringExtra("url");
		log("Showing notification time: " + time + ", message: " + message + ", url: " + url
				+ ", source: " + intent.getStringExtra("source"));

		// Without a url the package's launch intent opens the app; with one, the url is opened
		// with ACTION_VIEW.
		Intent open = TextUtils.isEmpty(url)
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
		int icon = context.getApplicationInfo().icon;
		NotificationManager manager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		// The time, cast to int, is both the request code and the notification id. A second
		// notification with the same time therefore replaces the first, and FLAG_UPDATE_CURRENT
		// updates its open intent. For example, time 12345 gives id 12345 and reads "12345.image".
		// An app whose icon is 0 uses the platform's default icon.
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, (int) time, open,
						PendingIntent.FLAG_UPDATE_CURRENT));

		// The image DownloaderService fetched for this time, if it arrived.
		File image = new File(context.getFilesDir(), time + ".image");
		// A missing file, or one that BitmapFactory can't decode, leaves a plain text
		// notification.
		Bitmap picture = image.exists() ? BitmapFactory.decodeFile(image.getPath()) : null;
		if (picture != null) {
			builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(message));
		}
		manager.notify((int) time, builder.build());
	}

	private static void log(String message) {
		ANotificationManager.log(TAG, message);
	}
}
