/*
 * Sends analytics events as JSON records through an AWS Kinesis recorder that is built
 * asynchronously on the shared executor. Every event goes through toJson, which adds a timestamp,
 * an optional sequence number and per-type extra fields precomputed from the device data map.
 * kinesisLogData then waits on the recorder future and saves the record. startSession(true) must
 * run first: it creates the recorder future, restores the sequence counter from shared preferences
 * and sends install, device and geo records. Each session start also runs a timer that sends
 * heartbeats, submits stored records and saves the counter until stopSession cancels it.
 */
package com.nordanix.plugins.astats.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.astats.AnalyticsData;
import com.nordanix.plugins.astats.AnalyticsImpl;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.Conversion;
import com.nordanix.plugins.astats.util.Misc;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class GluAnalytics implements AnalyticsImpl
{
  private static final int SAVE_STATE_PERION_MS = 30 * 1000;

  private static final String SEQ_NO_KEY = "seq-no";
  private static final String APP_INSTALLED_KEY = "appinstalled";

  private static final int SUBMIT_RECORDS_PERIOD_MS = 30 * 1000;
  private static final int HEARTBEAT_PERIOD_MS = 30 * 1000;

  private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

  private final Context mApplicationContext;
  private final ListeningExecutorService mExecutor;
  private final String mStreamName;
  private final URL mGeoLookUpUrl;
  private final boolean mCleanJsonData;
  private final boolean mSendSequenceNumber;

  /**
   * Every toJson call shares this counter, from the caller thread, the timer thread and the
   * executor, so it is atomic and getAndIncrement gives each record its own number.
   */
  private final AtomicLong mEventSequenceNumber;
  /**
   * Maps each event type to a flat key/value array that the constructor computes once.
   */
  private final Map<String, String[]> mExtraFields;
  /**
   * Event types whose records carry the Wi-Fi client IP.
   */
  private final Collection<String> mSendClientIp;
  private final JSONObject mDeviceData;
  private final JSONObject mSessionStartData;

  /**
   * Null until startSession(true) assigns it; kinesisLogData and SubmitRecords both attach
   * callbacks to this future.
   */
  private ListenableFuture<KinesisRecorder> mKinesisRecorder;
  private Timer mTimer;

  public GluAnalytics(Context ctxt, ListeningExecutorService executor, String name, String streamName, String environment,
                      Map<Integer, String> data, URL geoUrl, boolean cleanJsonData, boolean sendSequenceNumber)
  {
    mLog.entry(ctxt, executor, name, streamName, environment, data, geoUrl, cleanJsonData, sendSequenceNumber);

    // The application context is kept instead of the given one, so the object does not hold on to
    // a shorter-lived context such as an Activity.
    mApplicationContext = ctxt.getApplicationContext();
    mExecutor = executor;
    mStreamName = streamName;
    mGeoLookUpUrl = geoUrl;
    mCleanJsonData = cleanJsonData;
    mSendSequenceNumber = sendSequenceNumber;

    mEventSequenceNumber = new AtomicLong();
    mExtraFields = buildExtraFields(name, environment, data);
    // The device and session-start payloads are fixed here, so later changes to the data map are
    // not seen.
    mDeviceData = buildDeviceData(data);
    mSessionStartData = buildSessionStartData(data);
    mSendClientIp = new HashSet<>();
    mSendClientIp.add("apa");
    mSendClientIp.add("mtu");
    mSendClientIp.add("pgr");
  }

  private static String[] flattenWithEventType(Map<String, String> map, String eventType)
  {
    // The array has two slots for event_type plus two per entry; a map of three entries gives an
    // array of eight, with event_type and its value at index 0 and 1.
    String[] ret = new String[map.size() * 2 + 2];

    int i = 0;
    ret[i++] = "event_type";
    ret[i++] = eventType;
    for (Map.Entry<String, String> kv: map.entrySet())
    {
      ret[i++] = kv.getKey();
      ret[i++] = kv.getValue();
    }

    return ret;
  }

  private static void putUpperCasedIfNotEmpty(JSONObject obj, String key, String val)
  {
    if (!TextUtils.isEmpty(val))
    {
      // Locale.ENGLISH keeps upper-casing the same on every device locale; under a Turkish locale,
      // for example, "i" would not become "I".
      Misc.put(obj, key, val.toUpperCase(Locale.ENGLISH));
    }
  }
  
  @Override
  public void startSession(boolean appStart)
  {
    mLog.entry(appStart);

    if (appStart)
    {
      // The recorder future must exist before any event below is logged, because kinesisLogData
      // attaches to it.
      mKinesisRecorder = kinesisInit();

      // The counter starts at 0 and keeps that value if the stored one cannot be read or is out of
      // range.
      mEventSequenceNumber.set(0);
      SharedPreferences sp = getSharedPreferences();

      boolean appInstalled = false;
      try
      {
        appInstalled = sp.getBoolean(APP_INSTALLED_KEY, false);
      }
      catch (RuntimeException ex)
      {
        String m = String.format("Failed to get a boolean %s property", APP_INSTALLED_KEY);
        mLog.error(m, ex);
      }

      long seqNo = 0;
      try
      {
        seqNo = sp.getLong(SEQ_NO_KEY, 0);
      }
      catch (RuntimeException ex)
      {
        String m = String.format("Failed to get a long %s property", SEQ_NO_KEY);
        mLog.error(m, ex);
      }
      // The upper limit leaves about 2.2e17 of headroom below Long.MAX_VALUE (about 9.22e18), so
      // incrementing cannot overflow; a bad value is reported as a bad-seqno event that carries it
      // as text.
      if ((seqNo < 0) || (seqNo >= 9000000000000000000L))
      {
        mLog.warn("seq-no ({}) is out of a valid range - reset", seqNo);
        JSONObject json = new JSONObject();
        try
        {
          json.put("v", String.valueOf(seqNo));
        }
        catch (JSONException ex)
        {
          throw Common.propagate(ex);
        }
        logEvent("bad-seqno", "ANDROID", "ASTATS_GLU_ANALYTICS", null, null, null, json);
      }
      else
      {
        mEventSequenceNumber.set(seqNo);
      }

      // The apa record goes out only when the flag is unset, and the flag is written after that
      // first send; if reading the flag fails, it counts as unset and apa is sent again.
      if (!appInstalled)
      {
        String json = toJson("apa", null, null, null, null, null, null, null);
        kinesisLogData(json);

        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(APP_INSTALLED_KEY, true);
        e.apply();
      }

      // The geo lookup runs asynchronously, and its record is queued whenever the request
      // finishes.
      startSessionImpl(true);
      logGeoInfo(mGeoLookUpUrl);
    }
    else
    {
      startSessionImpl(false);
    }

    mTimer = new Timer();
    // The heartbeat fires at once and then every 30 s, while submitting and saving first wait one
    // period; each start creates its own Timer, which only stopSession cancels.
    mTimer.scheduleAtFixedRate(new HeartBeatEvent(), 0, HEARTBEAT_PERIOD_MS);
    mTimer.scheduleAtFixedRate(new SubmitRecords(), SUBMIT_RECORDS_PERIOD_MS, SUBMIT_RECORDS_PERIOD_MS);
    mTimer.schedule(new SaveState(), SAVE_STATE_PERION_MS, SAVE_STATE_PERION_MS);
  }

  @Override
  public void stopSession()
  {
    mLog.entry();

    // SESSION_STOP is logged before the timer is cancelled and the counter saved, so the saved
    // value already counts this event's sequence number.
    logEvent("SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
    mTimer.cancel();
    saveState();
  }

  @Override
  public void logEvent(String name, String st1, String st2, String st3, Integer v, Integer l, JSONObject data)
  {
    String json = toJson("evt", name, st1, st2, st3, v, l, data);
    kinesisLogData(json);
  }
  
  @Override
  public void trackRevenueInUsd(BigDecimal price, String st1, String st2, String st3, JSONObject data)
  {
    // Revenue goes into v as the value from Conversion.usdToCents; the mtu type also adds the
    // client IP.
    String json = toJson("mtu", null, st1, st2, st3, Conversion.usdToCents(price), null, data);
    kinesisLogData(json);
  }

  private void startSessionImpl(boolean appStart)
  {
    if (appStart)
    {
      // The cpu record carries the device IDs in json_data plus the os, device, model and carrier
      // extra fields; it is sent only on app start, before APP_START and SESSION_START.
      String json = toJson("cpu", null, null, null, null, null, null, mDeviceData);
      kinesisLogData(json);
      logEvent("APP_START", "APP", "APP_START", null, null, null, null);
    }

    logEvent("SESSION_START", "APP", "SESSION_START", null, null, null, mSessionStartData);
  }

  private String toJson(String eventType, String name, String st1, String st2, String st3, Integer v, Integer l,
                        JSONObject data)
  {
    try
    {
      JSONObject json = new JSONObject();
      Misc.putIfNotEmpty(json, "n", name);
      Misc.putIfNotEmpty(json, "st1", st1);
      Misc.putIfNotEmpty(json, "st2", st2);
      Misc.putIfNotEmpty(json, "st3", st3);
      Misc.putIfNotEmpty(json, "v", v);
      Misc.putIfNotEmpty(json, "l", l);
      // ts is whole seconds as text; for example 12345 ms becomes "12".
      json.put("ts", String.valueOf(System.currentTimeMillis() / 1000));

      if (mSendClientIp.contains(eventType))
      {
        Misc.putIfNotEmpty(json, "client_ip", getClientIPAddress());
      }
      // getAndIncrement is evaluated as an argument, so the counter advances on every record even
      // when sequence numbers are not sent.
      Misc.putIf(json, mSendSequenceNumber, "seq_num", mEventSequenceNumber.getAndIncrement());

      // eventType must be one of the six keys built by buildExtraFields, or the array is null; the
      // array alternates key and value, so the loop steps by two.
      String[] extraFields = mExtraFields.get(eventType);
      for (int i = 0, count = extraFields.length; i < count; i += 2)
      {
        Misc.putIfNotEmpty(json, extraFields[i], extraFields[i + 1]);
      }

      if (data != null)
      {
        // With cleaning on, json_data is left out when the cleaned copy has no keys; with cleaning
        // off, the object is attached as given.
        if (mCleanJsonData)
        {
          JSONObject cleaned = Misc.cleanObject(data);
          if (cleaned.length() > 0)
          {
            json.put("json_data", cleaned);
          }
        }
        else
        {
          json.put("json_data", data);
        }
      }

      return json.toString();
    }
    catch (JSONException ex)
    {
      // JSONException is a checked exception, so it is rethrown through Common.propagate.
      throw Common.propagate(ex);
    }
  }

  private ListenableFuture<KinesisRecorder> kinesisInit()
  {
    // The credentials provider and the recorder are built on the executor; if this fails, the
    // future fails and every later record is dropped by onFailure in kinesisLogData.
    return mExecutor.submit(new Callable<KinesisRecorder>()
    {
      @Override
      public KinesisRecorder call() throws Exception
      {
        CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
            mApplicationContext,
            "YOUR_AWS_ACCOUNT_ID",                                            // AWS Account ID
            "YOUR_IDENTITY_POOL_ID",                                          // Identity Pool ID
            "YOUR_AUTH_ROLE_ARN",                                             // Authenticated Role
            null,                                                              // Unauthenticated Role
            Regions.US_EAST_1                                                  // Region
        );

        // The recorder stores event records in this directory before sending them to Kinesis
        File directory = mApplicationContext.getDir("glukinesis", 0);
        return new KinesisRecorder(directory, Regions.US_EAST_1, cognitoProvider);
      }
    });
  }

  private void kinesisLogData(final String data)
  {
    // The callback runs on the executor once the recorder is ready; a record logged before then
    // waits inside its callback instead of being lost.
    Futures.addCallback(mKinesisRecorder, new FutureCallback<KinesisRecorder>()
    {
      @Override
      public void onSuccess(KinesisRecorder recorder)
      {
        mLog.debug("saveRecord({})", data);
        try
        {
          // saveRecord stores the bytes in the recorder's directory, and SubmitRecords sends them
          // later.
          recorder.saveRecord(data.getBytes("UTF-8"), mStreamName);
        }
        catch (UnsupportedEncodingException ex)
        {
          mLog.error("Failed to convert data to UTF-8", ex);
        }
        catch (RuntimeException ex)
        {
          // The runtime exception is logged with the record and not rethrown, so one failed save
          // does not stop later records.
          mLog.error("Failed to save record: {}", data);
        }
      }

      @Override
      public void onFailure(Throwable t)
      {
        String m = String.format("Dropped data because kinesis failed to initialize: %s", data);
        mLog.error(m, t);
      }
    }, mExecutor);
  }

  private class SaveState extends TimerTask
  {
    @Override
    public void run()
    {
      saveState();
    }
  }

  private class HeartBeatEvent extends TimerTask
  {
    @Override
    public void run()
    {
      String json = toJson("pgr", null, null, null, null, null, null, null);
      kinesisLogData(json);
    }
  }

  private class SubmitRecords extends TimerTask
  {
    @Override
    public void run()
    {
      Futures.addCallback(mKinesisRecorder, new FutureCallback<KinesisRecorder>()
      {
        @Override
        public void onSuccess(KinesisRecorder recorder)
        {
          try
          {
            // Sends all stored records; a client error only produces a warning, and the task runs
            // again next period.
            recorder.submitAllRecords();
          }
          catch (AmazonClientException ex)
          {
            mLog.warn("Failed to send events", ex);
          }
        }

        @Override
        public void onFailure(Throwable t)
        {
          mLog.error("Failed to send event because recorder has failed", t);
        }
      });
    }
  }

  private String getClientIPAddress()
  {
    WifiManager wifiMan = (WifiManager)mApplicationContext.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInf = wifiMan.getConnectionInfo();
    int ipAddress = wifiInf.getIpAddress();
    if (ipAddress != 0)
    {
      return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
                           (ipAddress >> 24 & 0xff));
    }

    return null;
  }

  private void logGeoInfo(final URL url)
  {
    ListenableFuture<String> f = mExecutor.submit(new Callable<String>()
    {
      @Override
      public String call() throws Exception
      {
        // Reads the whole response as text and parses it as a JSON object; the stream and
        // connection are closed in finally even when the request fails.
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        InputStream in = null;
        String response;

        try
        {
          in = new BufferedInputStream(urlConnection.getInputStream());
          response = IOUtils.toString(in);
        }
        finally
        {
          if (in != null)
          {
            in.close();
          }
          urlConnection.disconnect();
        }

        // toJson runs here on the executor thread, so the sequence number is taken when the
        // response arrives, not when the lookup starts.
        return toJson("geo", null, "IP_LOOKUP", null, null, null, null, new JSONObject(response));
      }
    });

    // Any connection, read or JSON error ends in onFailure, which only logs a warning, so the geo
    // record is simply absent.
    Futures.addCallback(f, new FutureCallback<String>()
    {
      @Override
      public void onSuccess(String json)
      {
        kinesisLogData(json);
      }

      @Override
      public void onFailure(Throwable t)
      {
        String m = String.format("Failed to get/parse geo info from %s", url.toString());
        mLog.warn(m, t);
      }
    });
  }

  private Map<String, String[]> buildExtraFields(String name, String environment, Map<Integer, String> data)
  {
    // Our fields with "apa", "evt", "geo", "mtu", "pgr" types
    final Map<String, String> allEvents = new HashMap<>();
    Misc.putIfNotEmpty(allEvents, "kt_v", data.get(AnalyticsData.SHORT_PLUGIN_VERSION));
    Misc.putIfNotEmpty(allEvents, "v_maj", data.get(AnalyticsData.PACKAGE_VERSION_NAME));
    Misc.putIfNotEmpty(allEvents, "v_rev", data.get(AnalyticsData.PACKAGE_VERSION_CODE));
    Misc.putIfNotEmpty(allEvents, "game_name", name);
    Misc.putIfNotEmpty(allEvents, "env", environment);

    // The user ID s prefers the advertising ID and falls back to ANDROID_ID; it is sent
    // upper-cased, and when both are empty only an error is logged.
    String s = data.get(AnalyticsData.ADVERTISING_ID);
    if (TextUtils.isEmpty(s))
    {
      s = data.get(AnalyticsData.ANDROID_ID);
    }

    if (TextUtils.isEmpty(s))
    {
      mLog.error("No user ID provided");
    }

    if (s != null)
    {
      Misc.putIfNotEmpty(allEvents, "s", s.toUpperCase(Locale.ENGLISH));
    }

    // Our fields with "cpu" type
    final Map<String, String> cpu = new HashMap<>(allEvents);
    Misc.putIfNotEmpty(cpu, "os", data.get(AnalyticsData.OS_VERSION));
    Misc.putIfNotEmpty(cpu, "jb", data.get(AnalyticsData.ROOTED_DEVICE));
    Misc.putIfNotEmpty(cpu, "d", data.get(AnalyticsData.DEVICE_NAME));
    Misc.putIfNotEmpty(cpu, "m", data.get(AnalyticsData.DEVICE_MODEL));
    Misc.putIfNotEmpty(cpu, "c", data.get(AnalyticsData.CARRIER_NAME));

    Map<String, String[]> ret = new HashMap<>();
    // Each event type gets its own array because event_type is the first pair in each one.
    for (String type : new String[]{ "apa", "evt", "geo", "mtu", "pgr" })
    {
      ret.put(type, flattenWithEventType(allEvents, type));
    }
    ret.put("cpu", flattenWithEventType(cpu, "cpu"));

    return ret;
  }

  private SharedPreferences getSharedPreferences()
  {
    return mApplicationContext.getSharedPreferences("glu-analytics", Context.MODE_PRIVATE);
  }

  private void saveState()
  {
    SharedPreferences.Editor e = getSharedPreferences().edit();
    // apply writes asynchronously, so the latest value can be lost on a crash; the 30 s timer and
    // stopSession keep that loss small.
    e.putLong(SEQ_NO_KEY, mEventSequenceNumber.get());
    e.apply();
  }

  private JSONObject buildDeviceData(Map<Integer, String> data)
  {
    final JSONObject ret = new JSONObject();
    putUpperCasedIfNotEmpty(ret, "idfa", data.get(AnalyticsData.ADVERTISING_ID));
    putUpperCasedIfNotEmpty(ret, "android_id", data.get(AnalyticsData.ANDROID_ID));
    putUpperCasedIfNotEmpty(ret, "device_id", data.get(AnalyticsData.DEVICE_ID));
    return ret;
  }

  private JSONObject buildSessionStartData(Map<Integer, String> data)
  {
    final JSONObject ret = buildDeviceData(data);
    // opt_out is added only when the value is exactly "1"; null or any other value leaves it out,
    // and the device IDs are included either way.
    if (TextUtils.equals(data.get(AnalyticsData.ADVERTISING_OPTED_OUT), "1"))
    {
      Misc.put(ret, "opt_out", "1");
    }
    return ret;
  }
}
