/*
 * Tests the notification plug-in end to end under Robolectric. An entry is a pipe-separated line:
 * time, message, open URL, filter, translations and image URL, in that order. Scheduling parses
 * the entry and starts DownloaderService for any image. It sets an RTC_WAKEUP alarm whose
 * broadcast NotificationReceiver turns into a posted notification, and it appends the entry to the
 * "anm" log. Server checks set an hourly alarm that fetches a list and schedules the list's
 * entries, and push broadcasts are posted at once. The tests share the shadow alarm and
 * notification managers and the app's files directory.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Nothing fires by itself here: each test fires alarms through the shadow and idles the main
 * looper so that receivers run before it reads what was posted.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    // 12/24/2030:09:00:00 PST
    private static final long XMAS = 1924362000000L;
    /**
     * Every notification alarm carries this action, which lets the legacy-check test tell the
     * notification alarm apart from the other alarm.
     */
    private static final String DISPLAY = "com.nordanix.intent.action.DISPLAY_NOTIFICATION";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so these shadows are looked up again against that
     * test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void scheduledEntryIsPostedAtItsTimeWithItsImageAndUrl() throws Exception {
        // The PNG is 4 by 2 pixels and sits in the folder the server is started on, so the
        // download gets a real image and EXTRA_PICTURE can be checked later.
        writePng(new File(folder.getRoot(), "bonus.png"));
        String server = StandInServer.start(folder.getRoot()).url();

        // The URL is the third field, the two empty fields are the filter and the translations,
        // and the image URL is the sixth field.
        ANotificationManager.scheduleNotification(app,
                "12/24/2030:09:00:00 PST|Energy is full|http://mobile.example/x|||" + server + "/bonus.png");

        // Scheduling only starts the download service. Running it here with handleIntent finishes
        // the download before the alarm is fired.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(server + "/bonus.png", download.getStringExtra("dataURL"));
        Robolectric.buildIntentService(DownloaderService.class, download).handleIntent();
        // The image is stored under the trigger time in milliseconds, which is the key the
        // receiver uses to find it when it posts.
        assertTrue(new File(app.getFilesDir(), XMAS + ".image").exists());

        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(XMAS, alarm.triggerAtTime);
        // The request code is the trigger time cast to int, which keeps its low 32 bits. The same
        // value is the notification id read back below, so an entry is identified by its time.
        assertEquals((int) XMAS, shadowOf(alarm.operation).getRequestCode());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DISPLAY, intent.getAction());
        assertEquals(NotificationReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("local", intent.getStringExtra("source"));
        // Each log record is time in milliseconds, message, URL and source joined by '|', and ends
        // with ';'.
        assertEquals(XMAS + "|Energy is full|http://mobile.example/x|local;",
                app.getSharedPreferences("anm", 0).getString("LOG", null));

        // fireAlarm sends the saved broadcast, and idling the main looper lets
        // NotificationReceiver post before the lookup.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = notifications.getNotification((int) XMAS);
        assertEquals("Energy is full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));
        // An entry with a URL opens that URL with ACTION_VIEW. The failed-download test and the
        // push test show that without a URL the tap sends ACTION_MAIN.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("http://mobile.example/x", opens.getDataString());
    }

    @Test
    public void failedImageDownloadLeavesNoFileAndTheNotificationPlain() throws Exception {
        String server = StandInServer.start(folder.getRoot()).url();
        // The entry has no URL and points at a file the server does not have, so the download
        // fails.
        ANotificationManager.scheduleNotification(app, "12/24/2030:09:00:00 PST|Hi||||" + server + "/missing.png");
        Robolectric.buildIntentService(DownloaderService.class, shadowOf(app).getNextStartedService()).handleIntent();
        // A failure must leave neither the image nor a leftover ".image.part" file behind.
        assertFalse(new File(app.getFilesDir(), XMAS + ".image").exists());
        assertFalse(new File(app.getFilesDir(), XMAS + ".image.part").exists());

        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = notifications.getNotification((int) XMAS);
        // The notification is still posted, only without a picture.
        assertNull(posted.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(Intent.ACTION_MAIN, shadowOf(posted.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void serverChecksScheduleTheListsEntriesUntilStopped() throws Exception {
        // The list starts with a '#' header line, then has one future entry and one past entry.
        // Only the future entry should get an alarm.
        Files.write(new File(folder.getRoot(), "list.txt").toPath(), ("# time|message\n"
                + "12/24/2030:09:00:00 PST|From the list\n"
                + "06/12/2013:10:30:00 PDT|Past\n").getBytes("UTF-8"));
        String server = StandInServer.start(folder.getRoot()).url();

        ANotificationManager.startServerChecks(app, server + "/list.txt", false);
        ScheduledAlarm check = alarms.getScheduledAlarms().get(0);
        // The check repeats every hour, with request code 1 and the S3_CHECK action.
        assertEquals(60 * 60 * 1000L, check.interval);
        assertEquals(1, shadowOf(check.operation).getRequestCode());
        assertEquals("com.nordanix.intent.action.S3_CHECK", shadowOf(check.operation).getSavedIntent().getAction());

        // The list is fetched after the check fires, and the entry's alarm appears later. The loop
        // therefore idles every 10 ms until a second alarm exists or 5 seconds pass.
        alarms.fireAlarm(check);
        long until = System.currentTimeMillis() + 5000;
        while (alarms.getScheduledAlarms().size() < 2 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        // The order of the two alarms is not fixed, so the entry is picked as the one with no
        // repeat interval.
        ScheduledAlarm entry = set.get(0).interval == 0 ? set.get(0) : set.get(1);
        assertEquals(XMAS, entry.triggerAtTime);
        // Entries from the list are marked "s3", where entries scheduled directly are marked
        // "local".
        assertEquals("s3", shadowOf(entry.operation).getSavedIntent().getStringExtra("source"));

        // Both the repeating check and the entry's alarm have to be cancelled before no alarm is
        // left.
        ANotificationManager.stopServerChecks(app);
        ANotificationManager.cancelNotification(app, XMAS);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void cancellingLegacyChecksLeavesOtherAlarms() throws Exception {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // This broadcast alarm goes to NotificationReceiver with request code 3 and no action.
        // cancelLegacyChecks must remove it and keep the DISPLAY alarm.
        manager.set(AlarmManager.RTC, XMAS, PendingIntent.getBroadcast(app, 3,
                new Intent(app, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        ANotificationManager.scheduleNotification(app, "12/24/2030:09:00:00 PST|Stays");
        ANotificationManager.cancelLegacyChecks(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(DISPLAY, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getAction());
    }

    @Test
    public void pushIsPostedNowOpeningTheApp() {
        // Of the three broadcasts, only the first is posted: a "deleted_messages" type and an
        // empty message each produce nothing.
        app.sendBroadcast(push("A gift for you", null));
        app.sendBroadcast(push("Gone", "deleted_messages"));
        app.sendBroadcast(push("", null));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("A gift for you", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Intent.ACTION_MAIN, shadowOf(posted.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void entriesAreParsedAndFilteredAsWritten() throws Exception {
        // The zone abbreviation is applied as written. PST gives one hour (3,600,000 ms) later
        // than PDT for the same clock time, even in June, and CEST gives nine hours earlier.
        assertEquals(1371058200000L, new GluNotification("06/12/2013:10:30:00 PDT|a", "t").getTimeInMillis());
        assertEquals(1371061800000L, new GluNotification("06/12/2013:10:30:00 PST|a", "t").getTimeInMillis());
        assertEquals(1371025800000L, new GluNotification("06/12/2013:10:30:00 CEST|a", "t").getTimeInMillis());

        // The default locale is fr_CA. The translation field holds code;message pairs: "frca" wins
        // in the second case, "fr" is used when no "frca" pair exists, and with no match the plain
        // message is kept.
        Locale.setDefault(Locale.CANADA_FRENCH);
        assertEquals("Salut", new GluNotification("06/12/2013:10:30:00 PDT|Hi|||en;Hey;fr;Salut", "t").getMessage());
        assertEquals("Allo", new GluNotification("06/12/2013:10:30:00 PDT|Hi|||frca;Allo;fr;Salut", "t").getMessage());
        assertEquals("Hi", new GluNotification("06/12/2013:10:30:00 PDT|Hi|||de;Hallo", "t").getMessage());

        // The device id is set so that a filter equal to it can match. A leading '!' reverses a
        // filter: "!v2" keeps what "v2" drops, and "!v1" drops what "v1" keeps.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d3v1c3");
        String[] kept = {"", "d3v1c3", "v1", "v1.0", "!v2"};
        String[] dropped = {"other", "v2", "!v1", "!v1.0"};
        for (String filter : kept) {
            assertEquals(filter, 1, scheduled("12/24/2030:09:00:00 PST|Hi||" + filter));
        }
        for (String filter : dropped) {
            assertEquals(filter, 0, scheduled("12/24/2030:09:00:00 PST|Hi||" + filter));
        }
        // None of these schedules anything: a commented line, a missing message, a blank message,
        // an odd-length translation list, a past time or an unreadable time.
        assertEquals(0, scheduled("#12/24/2030:09:00:00 PST|Commented"));
        assertEquals(0, scheduled("12/24/2030:09:00:00 PST"));
        assertEquals(0, scheduled("12/24/2030:09:00:00 PST| "));
        assertEquals(0, scheduled("12/24/2030:09:00:00 PST|Hi|||fr"));
        assertEquals(0, scheduled("06/12/2013:10:30:00 PDT|Past"));
        assertEquals(0, scheduled("tomorrow|Unreadable"));
    }

    /**
     * Counts the alarms one entry sets, then cancels the alarm at XMAS so that the next call
     * starts from none. The entries that fail set nothing, so nothing is left over.
     */
    private int scheduled(String entry) throws Exception {
        new GluNotification(entry, "t").scheduleNotification(app);
        int count = alarms.getScheduledAlarms().size();
        ANotificationManager.cancelNotification(app, XMAS);
        return count;
    }

    /**
     * A cloud-message receive broadcast with the app's category. A null message_type marks an
     * ordinary message.
     */
    private Intent push(String message, String type) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.nordanix.contractkiller3")
                .putExtra("message", message).putExtra("message_type", type);
    }

    private static void writePng(File file) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 2, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
