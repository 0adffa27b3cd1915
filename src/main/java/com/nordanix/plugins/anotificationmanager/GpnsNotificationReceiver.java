package com.nordanix.plugins.anotificationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Event receiver for GPNS. Forwards received push messages to the
 * {@link NotificationReceiver} so they get displayed as notifications.
 */
public class GpnsNotificationReceiver extends BroadcastReceiver {

    private static void log(String text) {
    	ANotificationManager.log("ateam.anotificationmanager.GpnsNotificationReceiver", text);
    }

    @Override
	public void onReceive(Context context, Intent intent) {
    	// TODO: Pass this processing to a remote Service that will run the payload processing,
    	// scheduling notifications and/or setting alarms.

		if (intent == null) {
			return;
		}

		// Asks the GCM library to classify the intent; only ordinary "gcm" messages are acted on.
		String messageType = GoogleCloudMessaging.getInstance(context).getMessageType(intent);
		String message = intent.getStringExtra("message");
		log(String.format("GPNS Message [%s, %s]", messageType, message));

		// Only the 'gcm' messageType with a non-empty message is handled
		if ("gcm".equals(messageType) && !TextUtils.isEmpty(message)) {
			// Passes the push payload on as a display broadcast tagged with source "gpns".
			Intent notificationIntent =
				new Intent(context, NotificationReceiver.class)
					.setAction("com.nordanix.intent.action.DISPLAY_NOTIFICATION")
					.putExtra("message", message)
					.putExtra("source", "gpns");

			context.sendBroadcast(notificationIntent);
		}
	}
}
