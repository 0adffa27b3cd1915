package com.nordanix.plugins.anotificationmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Helper to schedule notifications with the {@link AlarmManager}.
 */
class NotificationScheduler {

    /**
     * Request code of the server-check alarm; scheduling and cancelling must use the same code and
     * action to refer to one PendingIntent.
     */
    private static final int INDEX_S3 = 1;

	// We poll for the new notification file from Amazon S3 only once per hour
	private static final long S3_CHECK_FREQUENCY = 60 * 60 * 1000L; // 1 hour in ms

	private static final long DEBUG_S3_CHECK_FREQUENCY = 1 * 60 * 1000L; // 1 minute in ms

    private final Context mContext;

    public NotificationScheduler(Context context) {
        mContext = context.getApplicationContext();
    }

    private Intent displayNotificationIntent() {

    	return new Intent(mContext, NotificationReceiver.class) // Class to receive the Intent
    			.setAction("com.nordanix.intent.action.DISPLAY_NOTIFICATION");
    }

    private AlarmManager getAlarmManager() {

        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    private Intent noActionIntent() {

    	return new Intent(mContext, NotificationReceiver.class);
    }

    private Intent s3CheckIntent() {

    	return new Intent(mContext, NotificationReceiver.class) // Class to receive the Intent
    			.setAction("com.nordanix.intent.action.S3_CHECK");
    }

    public void cancelLegacyChecks() {
        // Request codes 0 to 3 of the action-less intent are cancelled, covering alarms registered
        // under those codes.
        final int LAST_SCHEDULED_NOTIFICATION_INDEX = 3;
        for (int i = 0; i <= LAST_SCHEDULED_NOTIFICATION_INDEX; i++) {
            PendingIntent intentToCancel = PendingIntent.getBroadcast(mContext, i,
                    noActionIntent(),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            getAlarmManager().cancel(intentToCancel);
		}
    }

    /**
     * Cancels scheduled notification.
     *
     * @param scheduledNotificationTime The scheduled time of the notification, used as the
     * request code of its pending intent.
     */
    public void cancelNotification(long scheduledNotificationTime) {

        PendingIntent pi;

        // The request code is the time truncated to an int. Both intent forms are cancelled
        // because a match depends on the action as well as the code.
        pi = PendingIntent.getBroadcast(mContext, (int) scheduledNotificationTime ,
                noActionIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
    	getAlarmManager().cancel(pi);

        pi = PendingIntent.getBroadcast(mContext, (int) scheduledNotificationTime ,
                displayNotificationIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
    	getAlarmManager().cancel(pi);
    }

    public void cancelServerChecks() {
        PendingIntent s3CheckPendingIntent = PendingIntent.getBroadcast(mContext, INDEX_S3,
                s3CheckIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancel future executions of the same pending intent
        getAlarmManager().cancel(s3CheckPendingIntent);
    }

    /**
     * Schedules a notification to be shown at time.
     *
     * @param time Time in milliseconds since the epoch.
     * @param message Notification message.
     * @param uriString The URI string to access for this notification
     * @param source The notification source, or where it is coming from.
     */
	public void scheduleNotification(
			long time,
			String message,
			String uriString,
			String source) {

		Intent intent =
				displayNotificationIntent()
					.putExtra("time", time)
					.putExtra("message", message)
					.putExtra("url", uriString)
					.putExtra("source", source);

		// The request code comes from the truncated time, so two notifications whose times
		// truncate to the same int replace one another under FLAG_UPDATE_CURRENT.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, (int)time,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		getAlarmManager().set(
				AlarmManager.RTC_WAKEUP,
				time, // time
				pendingIntent);
	}

    public void scheduleServerChecks(boolean shortDelay) {
        PendingIntent s3CheckPendingIntent = PendingIntent.getBroadcast(mContext, INDEX_S3,
                s3CheckIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Repeat the server check at the chosen frequency
        getAlarmManager().setInexactRepeating(
        	AlarmManager.RTC_WAKEUP,
        	System.currentTimeMillis() + 1000L, // start in 1 sec
            shortDelay ? DEBUG_S3_CHECK_FREQUENCY : S3_CHECK_FREQUENCY,
            s3CheckPendingIntent);
    }
}
