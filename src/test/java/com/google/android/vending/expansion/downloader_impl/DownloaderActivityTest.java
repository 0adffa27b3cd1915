/*
 * Runs DownloaderActivity end to end under Robolectric against StandInServer, which serves
 * whatever serve writes into the temporary folder: dynamic properties, upgrade.xml and the OBB.
 * The download service is created directly and bound in place of Android's. runUntil drives the
 * main looper and feeds each started-service intent to onStartCommand until a condition holds.
 * Tests cover the upgrade nags (enforce, force, once, wififorce, maintenance) with their cached
 * copies in the aui preferences, and the OBB path: cellular approval, pause and resume, replacing
 * a wrong-sized file, the storage permission, and a file missing on the server.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aoeu.ObbUtils;
import com.nordanix.contractkiller3.R;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    /**
     * The OBB name follows main.<version>.<package>.obb, and version 1 matches the 1 in
     * properties-1.dat, the cached-*-1 preference keys and the served versionCode.
     */
    private static final String PKG = "com.nordanix.contractkiller3";
    private static final String OBB = "main.1." + PKG + ".obb";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private Bundle metaData;
    private GDownloaderService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The launcher reads its settings from this package's application metadata, so tests set
        // APP_SERVICES_URL and the OBB keys here.
        metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo.metaData;
        // A new server per test serves the temporary folder, so each test starts with only the
        // files it writes; tearDown stops it.
        metaData.putString("APP_SERVICES_URL", StandInServer.start(folder.getRoot()).url());
        // Android's part: the download service is there to bind and gets the starts asked for.
        service = Robolectric.buildService(GDownloaderService.class).create().get();
        // Binding to this component name returns this instance's binder, so the activity and
        // runUntil use the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(PKG, GDownloaderService.class.getName()), service.onBind(null));
        // The launcher's cached state, such as the property update time and the upgrade nags,
        // lives in these preferences, which tests seed and read.
        prefs = app.getSharedPreferences("aui", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    private File serve(String path, byte[] body) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Nested paths such as ForcedUpgrade/<pkg>-google/upgrade.xml need their directories made
        // first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return file;
    }

    private void serveUpgrade(String nag, String message) throws Exception {
        serve("ForcedUpgrade/" + PKG + "-google/upgrade.xml", ("<upgrade><obsolete versionCode=\"1\" nag=\"" + nag
                + "\" url=\"market://details?id=" + PKG + "\"" + message + "/></upgrade>").getBytes());
    }

    private void runUntil(Callable<Boolean> done) throws Exception {
        // Fails the test after ten seconds; the downloads run on other threads, so the test polls
        // instead of idling once.
        long until = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
            Intent start;
            // Robolectric only records startService calls, so every queued start is handed to the
            // service here on each pass.
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(start, 0, 1);
            }
            // The pause lets worker threads and the server make progress between polls.
            Thread.sleep(20);
        }
    }

    private Intent launchUntilStarted() throws Exception {
        Robolectric.buildActivity(DownloaderActivity.class).setup();
        // A one-element array lets the lambda hand the started intent back.
        final Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private AlertDialog launchUntilDialog() throws Exception {
        // Clears dialogs from earlier tests, so only one that this launch shows is waited for.
        ShadowDialog.reset();
        Robolectric.buildActivity(DownloaderActivity.class).setup();
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newPropertiesAreStoredForAppFiles() throws Exception {
        // Properties are fetched from DynamicProperties/<pkg>-google-full/<version>/properties.dat
        // and saved in the app's private files as properties-1.dat.
        File served = serve("DynamicProperties/" + PKG + "-google-full/1/properties.dat", "a=1\n".getBytes());

        assertEquals(UnityLauncherActivity.class.getName(), launchUntilStarted().getComponent().getClassName());
        assertArrayEquals("a=1\n".getBytes(), Files.readAllBytes(app.getFileStreamPath("properties-1.dat").toPath()));
        // Both times are divided by 1000, so only the whole second of the served file's
        // modification time must match the stored update time.
        assertEquals(served.lastModified() / 1000, prefs.getLong("last-properties-update", -1) / 1000);
    }

    @Test
    public void unreachableServerSkipsTheUpgradeCheck() throws Exception {
        // A cached "enforce" would block at once in the upgrade check.
        prefs.edit().putBoolean("cached-ver-1", true).putString("cached-nag-1", "enforce").commit();
        // With the server down the game still starts and no dialog appears, so the cached enforce
        // is not acted on.
        StandInServer.stop();

        assertEquals(UnityLauncherActivity.class.getName(), launchUntilStarted().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cachedEnforceBlocksWithoutAskingTheServer() throws Exception {
        // No properties on the server: the upgrade check runs, and blocks before it reads this "once".
        serveUpgrade("once", "");
        // Cache keys end in the version code, and the cached url, not the served one, is what the
        // upgrade button opens.
        prefs.edit().putBoolean("cached-ver-1", true).putString("cached-nag-1", "enforce")
                .putString("cached-url-1", "market://x").commit();

        AlertDialog dialog = launchUntilDialog();
        assertEquals(app.getString(R.string.upgrade_force), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://x", view.getDataString());
        // No second activity follows the view intent, so the game is not started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forceNagShowsTheServersMessageAndUpgradeOpensTheUrl() throws Exception {
        // No properties file on the server: the upgrade check still runs.
        serveUpgrade("force", " message=\"Gone\"");

        AlertDialog dialog = launchUntilDialog();
        assertEquals("Gone", message(dialog));
        // Under force the negative button exits rather than launching.
        assertEquals(app.getString(R.string.upgrade_button_exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + PKG, shadowOf(app).getNextStartedActivity().getDataString());
        // The served nag is cached for the next launch.
        assertEquals("force", prefs.getString("cached-nag-1", null));
    }

    @Test
    public void onceNagLaunchesTheGameAndIsNotShownAgain() throws Exception {
        serveUpgrade("once", "");

        AlertDialog dialog = launchUntilDialog();
        assertEquals(app.getString(R.string.upgrade_once), message(dialog));
        // Dismissing the once nag goes on to the game, and the second launch below starts it with
        // no dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        final Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(UnityLauncherActivity.class.getName(), started[0].getComponent().getClassName());

        ShadowDialog.reset();
        assertEquals(UnityLauncherActivity.class.getName(), launchUntilStarted().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wififorceWithoutWifiOnlyNags() throws Exception {
        // This test sets no Wi-Fi network, so wififorce only nags and the negative button still
        // launches.
        serveUpgrade("wififorce", "");

        AlertDialog dialog = launchUntilDialog();
        assertEquals(app.getString(R.string.upgrade_always), message(dialog));
        assertEquals(app.getString(R.string.upgrade_button_launch), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void maintenanceOnlyExits() throws Exception {
        serveUpgrade("maintenance", "");

        AlertDialog dialog = launchUntilDialog();
        assertEquals(app.getString(R.string.upgrade_maintenance), message(dialog));
        // Maintenance offers no way in: the negative button is hidden and the positive one starts
        // nothing.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private DownloaderActivity launchSplit() {
        // The declared size equals the 100000 bytes the tests serve, so a file of any other length
        // counts as wrong-sized.
        metaData.putString("OBB_ENABLED", "true");
        metaData.putString("OBB_MAIN_FILENAME", OBB);
        metaData.putString("OBB_MAIN_FILESIZE", "100000");
        return Robolectric.buildActivity(DownloaderActivity.class).setup().get();
    }

    /** Null until the launcher shows its dashboard. */
    private View view(DownloaderActivity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", PKG));
    }

    @Test
    public void missingObbWaitsForCellularThenIsDownloadedAndVerified() throws Exception {
        final byte[] obb = new byte[100000];
        // A non-zero last byte makes a truncated or zero-filled file differ from the served one.
        obb[99999] = 7;
        serve(OBB, obb);

        final DownloaderActivity activity = launchSplit();
        // Without Wi-Fi the download stops at the cellular approval view until resumeOverCellular
        // is clicked.
        runUntil(() -> view(activity, "approveCellular") != null
                && view(activity, "approveCellular").getVisibility() == View.VISIBLE);
        view(activity, "resumeOverCellular").performClick();
        final Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(UnityLauncherActivity.class.getName(), started[0].getComponent().getClassName());
        assertArrayEquals(obb, Files.readAllBytes(new File(ObbUtils.getObbFilePath(app, OBB)).toPath()));
        assertEquals("100%", ((TextView) view(activity, "progressAsPercentage")).getText().toString());
    }

    private void onWifi() {
        // A connected Wi-Fi active network lets the download start without cellular approval.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void pausedDownloadStopsAndResumes() throws Exception {
        onWifi();
        final byte[] obb = new byte[100000];
        obb[99999] = 7;
        final CountDownLatch go = new CountDownLatch(1);
        final AtomicInteger requests = new AtomicInteger();
        // The first response stalls after 1000 bytes until the test has paused.
        StandInServer.current().handle("/" + OBB, exchange -> {
            exchange.sendResponseHeaders(200, obb.length);
            OutputStream out = exchange.getResponseBody();
            out.write(obb, 0, 1000);
            out.flush();
            try {
                if (requests.incrementAndGet() == 1) {
                    go.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(obb, 1000, obb.length - 1000);
            exchange.close();
        });

        final DownloaderActivity activity = launchSplit();
        // Non-empty fraction text means the first response's bytes are arriving.
        runUntil(() -> view(activity, "progressAsFraction") != null
                && ((TextView) view(activity, "progressAsFraction")).length() > 0);
        // Pausing while the response is stalled, then releasing it, leaves a partial file behind.
        view(activity, "pauseButton").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        go.countDown();
        final String paused = app.getString(R.string.state_paused_by_request);
        runUntil(() -> paused.equals(((TextView) view(activity, "statusText")).getText().toString()));
        assertTrue(new File(ObbUtils.getObbFilePath(app, OBB)).length() < obb.length);

        // A second click on the same button resumes, which the server sees as a second request.
        view(activity, "pauseButton").performClick();
        final Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(2, requests.get());
        assertArrayEquals(obb, Files.readAllBytes(new File(ObbUtils.getObbFilePath(app, OBB)).toPath()));
    }

    @Test
    public void wrongSizedObbIsReplacedOverWifi() throws Exception {
        onWifi();
        serve(OBB, new byte[100000]);
        // An older main.0 OBB and a 10-byte main.1 OBB are placed in the OBB directory first.
        File old = new File(ObbUtils.getObbFilePath(app, "main.0." + PKG + ".obb"));
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[10]);
        Files.write(new File(ObbUtils.getObbFilePath(app, OBB)).toPath(), new byte[10]);

        launchSplit();
        final Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);

        // The short file is replaced by the full 100000 bytes, and the older version's OBB is
        // deleted.
        assertEquals(100000, new File(ObbUtils.getObbFilePath(app, OBB)).length());
        assertFalse(old.exists());
    }

    @Test
    public void storageIsAskedForAndItsDenialShowsWhy() throws Exception {
        metaData.putString("OBB_ENABLED", "true");
        // The extra makes the launcher ask for storage permission before any OBB work.
        final DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class,
                new Intent().putExtra("REQUIRE_STORAGE_PERMISSION_FOR_OBB", true)).setup().get();
        runUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both requested permissions are denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.obb_permissions_request_failed_description),
                message((AlertDialog) ShadowDialog.getLatestDialog()));
        // After denial the explanation dialog shows and no download service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void obbMissingOnTheServerFailsTheDownload() throws Exception {
        onWifi();

        // Nothing is served at the OBB path, so fetching fails.
        final DownloaderActivity activity = launchSplit();
        final String failed = app.getString(R.string.state_failed_fetching_url);
        runUntil(() -> view(activity, "statusText") != null
                && failed.equals(((TextView) view(activity, "statusText")).getText().toString()));
        // On failure the dashboard is hidden, the status text stays visible, and the game is not
        // started.
        assertEquals(View.GONE, view(activity, "downloaderDashboard").getVisibility());
        assertTrue(view(activity, "statusText").isShown());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
