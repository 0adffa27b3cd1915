/*
 * Builds Analytics through UnityAnalyticsFactory the way the game does and checks the JSON records
 * that KinesisHandler collects. setUp starts a local StandInServer whose geo.json answers the
 * geolocation lookup, publishes its URL in a system property, clears old records and gives
 * UnityPlayer an activity. tearDown destroys every Analytics that create() made and stops the
 * server. Records come from the analytics thread, so record() polls for them instead of reading
 * them once.
 */
package com.nordanix.plugins.gluanalytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsFactory;
import com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.KinesisHandler;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The jobs as Unity drives them, down to the records the stand-in stream receives. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    /** Keys the tests give values for: the device tier, its fallback flag, the advertising opt-out, the user id. */
    private static final int[] TIER_OPT_OUT_AND_USER = {AnalyticsData.DEVICE_TIER, AnalyticsData.DEVICE_TIER_FALLBACK,
        AnalyticsData.ADVERTISING_OPTED_OUT, AnalyticsData.USER_ID};

    /**
     * Base URL of the local server; create() builds the geolocation lookup URL from it.
     */
    private String server;
    /**
     * Every Analytics made by create(), destroyed in tearDown. The collection test removes one so
     * nothing here keeps it reachable.
     */
    private final List<Analytics> created = new ArrayList<Analytics>();

    @Before
    public void setUp() throws Exception {
        File root = Files.createTempDirectory("standin").toFile();
        Files.write(new File(root, "geo.json").toPath(), "{\"country\":\"FI\",\"city\":\"Oulu\"}".getBytes("UTF-8"));
        server = StandInServer.start(root).url();
        System.setProperty("standin.server", server);
        KinesisHandler.records.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        for (Analytics a : created) {
            a.destroy();
        }
        StandInServer.stop();
        System.clearProperty("standin.server");
    }

    /**
     * Config is key, value, key, value. The extra config is appended after the defaults, and it
     * wins: factoryRejectsABadConfig relies on its blank app name replacing "ck3". Keys and values
     * are parallel arrays of AnalyticsData fields.
     */
    private Analytics create(int[] keys, String[] values, String... config) {
        List<String> all = new ArrayList<String>(Arrays.asList("GLUANALYTICS_APP_NAME", "ck3", "AWS_ACCOUNT_ID", "1",
                "AWS_IDENTITY_POOL_ID", "us-east-1:p", "AWS_UNAUTH_ROLE_ARN", "arn:u", "AWS_REGION", "us-east-1",
                "GEOLOCATION_LOOKUP_URL", server + "/geo.json"));
        all.addAll(Arrays.asList(config));
        Analytics a = new UnityAnalyticsFactory().createAnalytics(all.toArray(new String[0]), false, keys, values);
        created.add(a);
        return a;
    }

    /** The first record received whose fields hold all the given key/value pairs, waiting up to 5 s. */
    private static JSONObject record(String... kv) throws Exception {
        long until = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Works on a copy of the list, so records added by the analytics thread during the
            // scan do not disturb the loop.
            for (String line : KinesisHandler.records.toArray(new String[0])) {
                // Each line is a stream name, a space, then the JSON. Only records on the
                // production stream count, and a missing key reads as null, so it never matches.
                JSONObject r = new JSONObject(line.substring(line.indexOf(' ') + 1));
                boolean match = line.startsWith("glu_mobile_kinesis_prod ");
                for (int i = 0; i < kv.length; i += 2) {
                    match &= kv[i + 1].equals(r.optString(kv[i], null));
                }
                if (match) {
                    return r;
                }
            }
            // Waits between polls until the 5 s deadline. On timeout, the failure lists every
            // record received, to show what did arrive.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < until);
        fail("no record " + Arrays.toString(kv) + " in " + KinesisHandler.records);
        return null;
    }

    @Test
    public void createAnalyticsStartsTheSession() throws Exception {
        // The fallback flag "true" arrives in the cpu record as tierfb "1", and the opt-out "1"
        // arrives as opt_out "1". The device tier is also logged as an SDK event named "2".
        Analytics a = create(TIER_OPT_OUT_AND_USER, new String[] {"2", "true", "1", "u1"});
        assertEquals("ck3", a.getAnalyticsApplicationName());
        assertEquals("PROD", a.getAnalyticsEnvironment());

        JSONObject cpu = record("event_type", "cpu", "uid", "u1");
        assertEquals("2", cpu.getJSONObject("json_data").getString("tier"));
        assertEquals("1", cpu.getJSONObject("json_data").getString("tierfb"));
        record("event_type", "apa", "game_name", "ck3", "env", "PROD");
        record("event_type", "evt", "n", "APP_START", "st1", "APP");
        assertEquals("1", record("n", "SESSION_START").getJSONObject("json_data").getString("opt_out"));
        record("n", "2", "st1", "SDK", "st2", "ANDROID", "st3", "DEVICE_TIER");
        // The lookup answer from geo.json becomes a geo record: the country is its name and the
        // city goes into json_data.
        assertEquals("Oulu", record("event_type", "geo", "n", "FI", "st1", "IP_LOOKUP").getJSONObject("json_data").getString("city"));
        record("event_type", "pgr");
    }

    @Test
    public void fixBooleanNormalisesOrDropsTheOptOutAndTierFallbackAndApaIsSentOnce() throws Exception {
        create(TIER_OPT_OUT_AND_USER, new String[] {"2", "1", "true", "u1"});
        record("event_type", "apa", "uid", "u1");
        // "maybe" is neither true nor false, so tierfb is left out. An opt-out of "false" leaves
        // opt_out out of SESSION_START. The apa record is expected for the first instance only,
        // never for u2.
        create(TIER_OPT_OUT_AND_USER, new String[] {"2", "maybe", "false", "u2"});
        JSONObject cpu = record("event_type", "cpu", "uid", "u2");
        assertFalse(cpu.getJSONObject("json_data").has("tierfb"));
        assertFalse(record("n", "SESSION_START", "uid", "u2").toString().contains("opt_out"));
        for (String line : KinesisHandler.records.toArray(new String[0])) {
            assertFalse(line, line.contains("\"apa\"") && line.contains("\"u2\""));
        }
    }

    @Test
    public void eventsBecomeRecordsSubmittedOnStop() throws Exception {
        Analytics a = create(new int[] {AnalyticsData.USER_ID}, new String[] {"u1"});
        // An empty st3 is left out and "5" becomes the numeric value. The trailing array is name,
        // value pairs placed in json_data.
        UnityAnalyticsUtil.logEvent(a, "UI", "BUTTON", "shop", "", "5", null, new String[] {"screen", "main"});
        UnityAnalyticsUtil.logAdvertisementLoaded(a, "level_end", "net", false, "video", null);
        // With Integer.MIN_VALUE among the numbers, the mission record carries no sc field.
        UnityAnalyticsUtil.logMissionFailed(a, "m8", "sniper", "t3", "escaped", 200, Integer.MIN_VALUE, 640, null);
        UnityAnalyticsUtil.logTutorialStepCompleted(a, "aim", 2, "tut", 30, null);
        // The new user id applies to everything logged after it. The purchase gives an IAP_SUCCESS
        // event and an mtu revenue record, both of 499 cents for u2.
        a.setUserIdentifier("u2");
        a.logInAppPurchaseInCents(499, "pack", null, null, null, 0, 0, -1, null);
        // Records are only expected after the session stops, so this call is what lets every
        // record() below find its match.
        a.stopSession();

        JSONObject e = record("n", "UI", "st1", "BUTTON", "st2", "shop", "uid", "u1");
        assertFalse(e.has("st3"));
        assertEquals(5, e.getInt("v"));
        assertEquals("main", e.getJSONObject("json_data").getString("screen"));
        assertEquals("0", record("st2", "AD_REQUEST").getJSONObject("json_data").getString("filled"));
        JSONObject failed = record("st1", "PROG", "st2", "MISSION_FAILED", "st3", "escaped").getJSONObject("json_data");
        assertEquals("m8", failed.getString("mid"));
        assertEquals("sniper", failed.getString("mt"));
        assertEquals("t3", failed.getString("tier"));
        assertFalse(failed.has("sc"));
        assertEquals(2, record("n", "aim", "st2", "TUTORIAL_STEP_COMPLETED").getInt("l"));
        assertEquals(499, record("st2", "IAP_SUCCESS", "uid", "u2").getInt("v"));
        assertEquals(499, record("event_type", "mtu", "uid", "u2").getInt("v"));
        record("n", "SESSION_STOP", "uid", "u2");
    }

    @Test
    public void broadcastsReachTheRecords() throws Exception {
        Analytics a = create(new int[0], new String[0]);
        Bundle data = new Bundle();
        data.putString("k", "v");
        // Intents published on the local bus reach the Analytics. A logged event takes its data
        // bundle into json_data and has no v when none was put. A revenue price of 0.99 USD
        // arrives as 99 cents.
        LocalBroadcastManagerEventBus.getInstance(UnityPlayer.currentActivity)
                .publish(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("n", "B").putExtra("l", 0).putExtra("data", data))
                .publish(new Intent("com.nordanix.intent.action.TRACK_REVENUE").putExtra("price-usd", 0.99).putExtra("st1", "starter"));
        // Delivery waits on the main looper, so the broadcasts must be handled before the session
        // stops.
        shadowOf(Looper.getMainLooper()).idle();
        a.stopSession();

        JSONObject e = record("n", "B");
        assertEquals(0, e.getInt("l"));
        assertFalse(e.has("v"));
        assertEquals("v", e.getJSONObject("json_data").getString("k"));
        assertEquals(99, record("event_type", "mtu", "st1", "starter").getInt("v"));
    }

    @Test
    public void anAnalyticsLeftWithoutDestroyIsCollectedWhileOneKeptStillGetsBroadcasts() throws Exception {
        Analytics kept = create(new int[] {AnalyticsData.USER_ID}, new String[] {"kept"});
        Analytics left = create(new int[] {AnalyticsData.USER_ID}, new String[] {"left"});
        // Leaves this instance out of tearDown and drops the last strong reference, so only the
        // bus could still hold it. The loop runs up to 50 collections, then expects it gone.
        created.remove(left);
        WeakReference<Analytics> ref = new WeakReference<Analytics>(left);
        left = null;
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull("the bus keeps an Analytics nobody holds", ref.get());

        // The instance still held must keep receiving broadcasts after the other was collected.
        LocalBroadcastManagerEventBus.getInstance(UnityPlayer.currentActivity)
                .publish(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("n", "AFTER_GC"));
        shadowOf(Looper.getMainLooper()).idle();
        kept.stopSession();
        record("n", "AFTER_GC", "uid", "kept");
    }

    @Test
    public void sharedPreferencesAnalyticsKeepsLifetimeCounters() throws Exception {
        Context context = UnityPlayer.currentActivity;
        SharedPreferences prefs = context.getSharedPreferences("glushared", Context.MODE_PRIVATE);
        // Without the config flag, revenue writes nothing to the shared preferences.
        Analytics off = create(new int[0], new String[0]);
        off.trackRevenueInUsd(1, null, null, null, null);
        assertTrue(prefs.getAll().isEmpty());

        // With the flag, 1.99 and 0.5 USD add up to 249 cents. Two start/stop cycles after
        // creation still leave the run counts at 1. The install timestamp is in seconds and must
        // be within 5 s of now.
        Analytics a = create(new int[0], new String[0], "SHARED_PREFERENCES_ANALYTICS_ENABLED", "true");
        a.trackRevenueInUsd(1.99, null, null, null, null);
        UnityAnalyticsUtil.trackRevenueInUsd(a, 0.5, null);
        a.stopSession();
        a.startSession();
        a.stopSession();

        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        assertEquals(249L, prefs.getLong("lifetime-value-cents", 0));
        assertEquals(1, prefs.getInt("run-count", 0));
        assertEquals(1, prefs.getInt("run-count-" + versionCode, 0));
        long installed = prefs.getLong("install-timestamp", 0);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - installed) < 5);
        assertTrue(prefs.contains("total-session-duration"));
    }

    @Test
    public void factoryRejectsABadConfig() {
        // Each config is appended after the defaults. Each one must fail with its own message: a
        // blank app name, an empty identity pool id, and a lookup URL that does not parse.
        String[][] configs = {
            {"GLUANALYTICS_APP_NAME", "  "},
            {"AWS_IDENTITY_POOL_ID", ""},
            {"GEOLOCATION_LOOKUP_URL", "geo lookup"},
        };
        String[] messages = {"Glu analytics app name can't be empty.", "Some AWS properties are missing", "Failed to parse geo url"};
        for (int i = 0; i < configs.length; i++) {
            try {
                create(new int[0], new String[0], configs[i]);
                fail("created with " + Arrays.toString(configs[i]));
            } catch (IllegalArgumentException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }

    @Test
    public void anUnknownRegionDropsRecordsAndKeepsTheThreadAlive() throws Exception {
        Context context = UnityPlayer.currentActivity;
        // Builds the record stream directly with a region it cannot use. After a save and a flush,
        // a task posted to the same looper must still run within 5 s, which shows the thread
        // survived.
        Looper looper = Common.createLooper("glu-analytics");
        IRecordStream stream = KinesisRecorderStream.create(context, looper, "s",
                new AwsProperties("1", "us-east-1:p", "arn:u", null, "mars-north-9"), "deadkinesis");
        stream.saveRecord("{}");
        stream.flush();
        final CountDownLatch ran = new CountDownLatch(1);
        new Handler(looper).post(ran::countDown);
        assertTrue("the analytics thread died", ran.await(5, TimeUnit.SECONDS));
    }
}
