/*
 * Checks single rules without the network or the bus. Calls records every IAnalytics and
 * IRecordStream call as a string, so a test compares call lists or parses the JSON records
 * GluAnalytics writes to it. The tests cover session nesting in Analytics, the record header and
 * json_data cleaning in GluAnalytics, and the event and revenue mapping in AnalyticsHelper.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Looper;

import com.nordanix.plugins.gluanalytics.util.DummyEventBus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules the jobs rest on, each through the class that holds it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {
    /** Keeps each call it gets, as text. */
    private static class Calls implements IAnalytics, IRecordStream {
        final List<String> calls = new ArrayList<String>();

        /**
         * Records st1, st2, v and the params; the event name and l are not kept, so tests can only
         * compare those four.
         */
        public void logEvent(String n, String st1, String st2, String st3, Integer v, Integer l, Map<String, ?> p) {
            calls.add(st1 + " " + st2 + " " + v + " " + p);
        }
        public void startSession(boolean appStart) {
            calls.add("start " + appStart);
        }
        public void stopSession() {
            calls.add("stop");
        }
        public void trackRevenueInUsd(double usd, String st1, String st2, String st3, Map<String, ?> extra) {
            calls.add("revenue " + usd);
        }
        public void saveRecord(String record) {
            calls.add(record);
        }
        /**
         * Does nothing: records are checked straight from calls, with nothing buffered.
         */
        public void flush() {
        }
    }

    @Test
    public void sessionsNestAndAStopWithoutAStartIsIgnored() {
        Calls backend = new Calls();
        Analytics a = new Analytics(Collections.<IAnalytics>singletonList(backend), null, DummyEventBus.INSTANCE,
                new HashMap<Integer, String>());
        a.startSession();
        a.startSession();
        a.stopSession();
        assertEquals(Arrays.asList("start true"), backend.calls);
        a.stopSession();
        a.stopSession();
        assertEquals(Arrays.asList("start true", "stop"), backend.calls);
        a.startSession();
        a.destroy();
        assertEquals(Arrays.asList("start true", "stop", "start false", "stop"), backend.calls);
    }

    /**
     * GluAnalytics on the main looper, with environment QA and a fixed advertising id, versions
     * and user id, writing its records to the given Calls.
     */
    private static GluAnalytics gluAnalytics(Calls stream) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Map<Integer, String> data = new HashMap<Integer, String>();
        data.put(AnalyticsData.ADVERTISING_ID, "ab-cd");
        data.put(AnalyticsData.PACKAGE_VERSION_NAME, "1.2");
        data.put(AnalyticsData.SHORT_PLUGIN_VERSION, "3.3.0");
        data.put(AnalyticsData.USER_ID, "u1");
        return new GluAnalytics(context, Looper.getMainLooper(), "ck3", "QA", data, new URL("http://127.0.0.1:9/geo"),
                true, context.getSharedPreferences("t", 0), stream);
    }

    @Test
    public void recordsCarryTheHeaderAndCleanedJsonData() throws Exception {
        Calls stream = new Calls();
        GluAnalytics glu = gluAnalytics(stream);
        Map<String, Object> nested = new HashMap<String, Object>();
        nested.put("e", "");
        Map<String, Object> kept = new HashMap<String, Object>();
        kept.put("g", 1);
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("a", "x");
        p.put("b", "");
        p.put("c", null);
        p.put("d", nested);
        p.put("f", kept);
        p.put("h", new ArrayList<Object>());
        p.put("i", Arrays.asList("", null));
        p.put("j", false);
        // st2 is null and st3 is empty, so both are left out. In json_data, empty strings, nulls,
        // empty lists and a map left empty after cleaning are dropped. A list keeps its "" and
        // null, and false is kept: a, f, i and j make the 4 entries.
        glu.logEvent("N", "S1", null, "", 7, null, p);
        glu.logEvent("N", null, null, null, null, null, Collections.singletonMap("b", ""));

        JSONObject r = new JSONObject(stream.calls.get(0));
        String[] fields = {"n", "N", "st1", "S1", "v", "7", "event_type", "evt", "kt_v", "3.3.0", "v_maj", "1.2",
            "game_name", "ck3", "env", "QA", "uid", "u1", "s", "AB-CD"};
        for (int i = 0; i < fields.length; i += 2) {
            assertEquals(fields[i], fields[i + 1], r.getString(fields[i]));
        }
        assertEquals(fields.length / 2 + 2, r.length());
        JSONObject data = r.getJSONObject("json_data");
        assertEquals("x", data.getString("a"));
        assertEquals(1, data.getJSONObject("f").getInt("g"));
        assertEquals("[\"\",null]", data.getJSONArray("i").toString());
        assertFalse(data.getBoolean("j"));
        assertEquals(4, data.length());
        // When cleaning empties the params completely, json_data is left out altogether.
        assertFalse(new JSONObject(stream.calls.get(1)).has("json_data"));
    }

    @Test
    public void currencyNamesSinksAndSources() {
        Calls c = new Calls();
        for (String currency : new String[] {"hc", "sc", "gold"}) {
            // hc and sc become HC_ and SC_ events. Any other currency becomes TC_, with its name
            // passed as cur. The other arguments are unset, so the params hold only cur.
            AnalyticsHelper.logCurrencySink(c, 5, currency, null, null, null, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, -1, null);
            AnalyticsHelper.logCurrencySource(c, 6, currency, null, null, null, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, -1, null);
        }
        assertEquals(Arrays.asList("ECO HC_SINK 5 {}", "ECO HC_SOURCE 6 {}", "ECO SC_SINK 5 {}", "ECO SC_SOURCE 6 {}",
                "ECO TC_SINK 5 {cur=gold}", "ECO TC_SOURCE 6 {cur=gold}"), c.calls);
    }

    @Test
    public void revenueGoesInCents() throws Exception {
        Calls stream = new Calls();
        // 1.995 USD is expected as 200 cents in the mtu record, with st1 passed through.
        gluAnalytics(stream).trackRevenueInUsd(1.995, "starter", null, null, null);
        JSONObject mtu = new JSONObject(stream.calls.get(0));
        assertEquals("mtu", mtu.getString("event_type"));
        assertEquals(200, mtu.getInt("v"));
        assertEquals("starter", mtu.getString("st1"));

        Calls c = new Calls();
        // 29 cents is logged as an IAP_SUCCESS event carrying the pack, then as revenue of 0.29
        // USD.
        AnalyticsHelper.logInAppPurchaseInCents(c, 29, "pack", null, null, null, Integer.MIN_VALUE, Integer.MIN_VALUE, -1, null);
        assertEquals(Arrays.asList("IAP IAP_SUCCESS 29 {iap_pack=pack}", "revenue 0.29"), c.calls);
    }
}
