/*
 * Builds analytics events as JSON strings and hands them to an IRecordStream, while a handler on
 * the given looper drives heartbeats and flushes. The constructor turns the metadata map into
 * per-event-type header arrays, device data and session-start data, and toJson merges these with
 * each call's own fields. startSession logs the install, app start and session start events,
 * starts a background geo lookup and starts a 30-second "pgr" heartbeat. Each saved record queues
 * a delayed flush. stopSession logs a stop event, cancels every timer message tagged with
 * mTimerToken and flushes the stream directly.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.gluanalytics.util.BehaviorContext;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.IBehavior;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class GluAnalytics implements IAnalytics, IUserIdentifierSetter, IAnalyticsParametersGetter {

	/**
	 * Runs on the looper behind mTimers. A heartbeat logs a "pgr" record, schedules the next one
	 * and asks for an immediate flush. A flush first drops queued flushes, so the many delayed
	 * flushes queued by doLogEvent end in one stream flush.
	 */
	private class EventBehavior implements IBehavior {
		@Override
		public void handleMessage(Message msg, BehaviorContext context) {
			if (msg.what == MESSAGE_HEARTBEAT) {
				doLogEvent("pgr", null, null, null, null, null, null, null);
				// Dropping any queued heartbeat before scheduling the next keeps a single
				// heartbeat chain, even if startSession posted another one.
				context.removeMessages(MESSAGE_HEARTBEAT);
				scheduleHeartbeat(context);
				flushNow(context);
			} else if (msg.what == MESSAGE_FLUSH) {
				// Each record queued its own delayed flush, so clearing them lets one flush cover
				// everything saved so far. The next record then starts a fresh 30-second wait.
				context.removeMessages(MESSAGE_FLUSH);
				mRecordStream.flush();
			}
		}
	}

	private static final String APP_INSTALLED_KEY = "appinstalled";

	private static final int HEARTBEAT_PERIOD_MS = 30 * 1000;
	/**
	 * Both message kinds carry mTimerToken as obj, which is what lets stopSession cancel them in
	 * one call.
	 */
	private static final int MESSAGE_FLUSH = 2;
	private static final int MESSAGE_HEARTBEAT = 1;
	private static final int SUBMIT_RECORDS_PERIOD_MS = 30 * 1000;
	/**
	 * Builds the json_data for the "cpu" record. Both ids are upper-cased, and any empty value
	 * leaves its key out.
	 */
	private static Map<String, String> buildDeviceData(Map<Integer, String> indexedMetaData) {
		Map<String, String> result = CollectionUtil.createMap();
		putUpperCasedIfNotEmpty(result, "idfa", indexedMetaData.get(AnalyticsData.ADVERTISING_ID));
		putUpperCasedIfNotEmpty(result, "android_id", indexedMetaData.get(AnalyticsData.ANDROID_ID));
		CollectionUtil.putIfNotEmpty(result, "m", indexedMetaData.get(AnalyticsData.DEVICE_MANUFACTURER));
		CollectionUtil.putIfNotEmpty(result, "d", indexedMetaData.get(AnalyticsData.DEVICE_MODEL));
		CollectionUtil.putIfNotEmpty(result, "p", indexedMetaData.get(AnalyticsData.DEVICE_PRODUCT_NAME));
		CollectionUtil.putIfNotEmpty(result, "os", indexedMetaData.get(AnalyticsData.OS_VERSION));

		if (!TextUtils.isEmpty(indexedMetaData.get(AnalyticsData.DEVICE_TIER))) {
			result.put("tier", indexedMetaData.get(AnalyticsData.DEVICE_TIER));
			// The extra GPU and core fields are sent only when the tier fallback is exactly "1", and
			// only if a tier is present.
			if (TextUtils.equals(indexedMetaData.get(AnalyticsData.DEVICE_TIER_FALLBACK), "1")) {
				CollectionUtil.putIfNotEmpty(result, "tierfb", indexedMetaData.get(AnalyticsData.DEVICE_TIER_FALLBACK));
				CollectionUtil.putIfNotEmpty(result, "gpuv", indexedMetaData.get(AnalyticsData.GPU_VENDOR));
				CollectionUtil.putIfNotEmpty(result, "gpur", indexedMetaData.get(AnalyticsData.GPU_RENDERER));
				CollectionUtil.putIfNotEmpty(result, "cores", indexedMetaData.get(AnalyticsData.CPU_CORES_COUNT));
			}
		}
		CollectionUtil.putIfNotEmpty(result, "ln", indexedMetaData.get(AnalyticsData.LOCALE_LANGUAGE_CODE));
		return result;
	}

	/**
	 * Headers are precomputed once per event type, and toJson copies them into every record. Only
	 * "apa", "evt", "geo", "mtu", "pgr" and "cpu" have entries, so toJson must only be called with
	 * one of these types. "cpu" also carries OS, model, manufacturer and carrier.
	 */
	private static Map<String, String[]> buildExtraFields(String applicationName, String environment,
			String deviceIdentifier, Map<Integer, String> indexedMetaData) {
		Map<String, String> headerData = CollectionUtil.createMap();
		CollectionUtil.putIfNotEmpty(headerData, "kt_v", indexedMetaData.get(AnalyticsData.SHORT_PLUGIN_VERSION));
		CollectionUtil.putIfNotEmpty(headerData, "v_maj", indexedMetaData.get(AnalyticsData.PACKAGE_VERSION_NAME));
		CollectionUtil.putIfNotEmpty(headerData, "v_min", indexedMetaData.get(AnalyticsData.BUILD_TAG));
		CollectionUtil.putIfNotEmpty(headerData, "v_rev", indexedMetaData.get(AnalyticsData.PACKAGE_VERSION_CODE));
		CollectionUtil.putIfNotEmpty(headerData, "game_name", applicationName);
		CollectionUtil.putIfNotEmpty(headerData, "env", environment);
		CollectionUtil.putIfNotEmpty(headerData, "uid", indexedMetaData.get(AnalyticsData.USER_ID));
		CollectionUtil.putIfNotEmpty(headerData, "s", deviceIdentifier);

		// The clone keeps the cpu-only keys out of the shared header used by the other five types.
		Map<String, String> cpuHeaderData = CollectionUtil.shallowClone(headerData);
		CollectionUtil.putIfNotEmpty(cpuHeaderData, "os", indexedMetaData.get(AnalyticsData.OS_VERSION));
		CollectionUtil.putIfNotEmpty(cpuHeaderData, "d", indexedMetaData.get(AnalyticsData.DEVICE_MODEL));
		CollectionUtil.putIfNotEmpty(cpuHeaderData, "m", indexedMetaData.get(AnalyticsData.DEVICE_MANUFACTURER));
		CollectionUtil.putIfNotEmpty(cpuHeaderData, "c", indexedMetaData.get(AnalyticsData.CARRIER_NAME));

		Map<String, String[]> result = CollectionUtil.createMap();
		for (String eventType : new String[] { "apa", "evt", "geo", "mtu", "pgr" }) {
			result.put(eventType, flattenWithEventType(headerData, eventType));
		}
		result.put("cpu", flattenWithEventType(cpuHeaderData, "cpu"));
		return result;
	}

	private static Map<String, String> buildSessionStartData(Map<Integer, String> indexedMetaData) {
		Map<String, String> result = CollectionUtil.createMap();
		putUpperCasedIfNotEmpty(result, "idfa", indexedMetaData.get(AnalyticsData.ADVERTISING_ID));
		putUpperCasedIfNotEmpty(result, "android_id", indexedMetaData.get(AnalyticsData.ANDROID_ID));
		// The opt-out flag is sent only when the metadata value is exactly "1".
		if (TextUtils.equals(indexedMetaData.get(AnalyticsData.ADVERTISING_OPTED_OUT), "1")) {
			result.put("opt_out", "1");
		}
		return result;
	}

	/**
	 * Example: header {uid=u1} with "evt" gives ["event_type","evt","uid","u1"], which has length
	 * 1*2+2=4. Even indexes hold keys and odd indexes hold values.
	 */
	private static String[] flattenWithEventType(Map<String, String> headerMap, String eventType) {
		String[] result = new String[headerMap.size() * 2 + 2];
		int nextIndex = 0;
		result[nextIndex++] = "event_type";
		result[nextIndex++] = eventType;
		for (Map.Entry<String, String> entry : headerMap.entrySet()) {
			result[nextIndex++] = entry.getKey();
			result[nextIndex++] = entry.getValue();
		}
		return result;
	}

	/**
	 * The advertising id is preferred and the Android id is the fallback when it is null or empty;
	 * the result may be null when both are missing.
	 */
	private static String getDeviceId(Map<Integer, String> indexedMetaData) {
		String deviceId = indexedMetaData.get(AnalyticsData.ADVERTISING_ID);
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = indexedMetaData.get(AnalyticsData.ANDROID_ID);
		}
		if (deviceId != null) {
			// The English locale keeps upper-casing independent of the device locale, so the same
			// id always yields the same string.
			deviceId = deviceId.toUpperCase(Locale.ENGLISH);
		}
		return deviceId;
	}

	private static void putUpperCasedIfNotEmpty(Map<String, ? super String> map, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			map.put(key, value.toUpperCase(Locale.ENGLISH));
		}
	}

	private final String mAppName;
	private final Context mApplicationContext;
	private final Map<Integer, String> mAnalyticsData;
	private final String mEnvironment;
	/**
	 * Not final because setUserIdentifier replaces the whole map.
	 */
	private Map<String, String[]> mExtraFields;
	private final URL mGeoLookUpUrl;
	private final Map<String, String> mDeviceData; // static dev data
	private final Map<String, String> mSessionStartData;
	private final SharedPreferences mSharedPrefs;
	private final IRecordStream mRecordStream;
	/**
	 * Event types whose records get a "client_ip" field.
	 */
	private final Collection<String> mSendClientIp;
	/**
	 * Shared obj of every timer message, used as the cancel key in stopSession.
	 */
	private final Object mTimerToken = new Object();
	private final BehaviorContext mTimers;
	private String mDeviceId;
	private final YLogger mLog = YLoggerFactory.getLogger(getClass());

	public GluAnalytics(Context context, Looper looper, String appName, String environment,
			Map<Integer, String> indexedMetaData, URL geoLookUpUrl, boolean cleanJsonData, SharedPreferences sharedPrefs,
			IRecordStream recordStream) {
		YLoggers.ctor(mLog, context, looper, appName, environment, indexedMetaData, geoLookUpUrl, cleanJsonData, sharedPrefs,
				recordStream);
		mApplicationContext = context.getApplicationContext();
		mGeoLookUpUrl = geoLookUpUrl;

		mDeviceId = getDeviceId(indexedMetaData);
		// mDeviceId must be assigned first, because getAnalyticsDeviceIdentifier supplies the "s"
		// header here.
		mExtraFields = buildExtraFields(appName, environment, getAnalyticsDeviceIdentifier(), indexedMetaData);
		mDeviceData = buildDeviceData(indexedMetaData);
		mSessionStartData = buildSessionStartData(indexedMetaData);
		mSharedPrefs = sharedPrefs;
		mRecordStream = recordStream;
		mAppName = appName;
		mEnvironment = environment;
		mAnalyticsData = CollectionUtil.shallowClone(indexedMetaData);

		mSendClientIp = new HashSet<String>();
		mSendClientIp.add("apa");
		mSendClientIp.add("mtu");
		mSendClientIp.add("pgr");

		// EventBehavior handles heartbeat and flush messages on this looper.
		mTimers = new BehaviorContext(looper, new EventBehavior());
	}

	/**
	 * Called from the caller's thread, from the looper (heartbeat) and from the geo thread. Each
	 * call saves one record and queues a flush due 30 seconds later.
	 */
	private void doLogEvent(String eventType, String name, String st1, String st2, String st3, Integer value,
			Integer level, Map<String, ? extends Object> extraData) {
		String record = toJson(eventType, name, st1, st2, st3, value, level, extraData);
		mRecordStream.saveRecord(record);
		scheduleFlush(mTimers);
	}

	/**
	 * The flush is posted without delay, so EventBehavior clears pending delayed flushes before it
	 * flushes the stream.
	 */
	private void flushNow(Handler handler) {
		handler.sendMessage(Message.obtain(handler, MESSAGE_FLUSH, mTimerToken));
	}

	private String getClientIPAddress() {
		WifiManager wifiManager = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		int ip = 0;
		if (connectionInfo != null) {
			ip = connectionInfo.getIpAddress();
		}
		if (ip == 0) {
			return null;
		}

		return String.format(Locale.ENGLISH, "%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff),
				(ip >> 24 & 0xff));
	}

	@Override
	public String getAnalyticsApplicationName() {
		return mAppName;
	}

	@Override
	public String getAnalyticsDeviceIdentifier() {
		return mDeviceId;
	}

	@Override
	public String getAnalyticsEnvironment() {
		return mEnvironment;
	}

	/**
	 * A new thread fetches the URL, parses the body as a JSON object and adds request and response
	 * times in milliseconds. It then logs a "geo" event named by its "country" value and flushes
	 * at once. On any JSON, I/O or runtime failure, the failure is logged and no geo record is
	 * written.
	 */
	private void logGeoInfo(final URL url) {
		new Thread() {
			@Override
			public void run() {
				YLoggers.beginAsync(mLog, "GEO_LOOKUP", "url", url);
				try {
					long requestTime = System.currentTimeMillis();
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					InputStream inputStream = null;
					String jsonString;
					long responseTime;
					try {
						inputStream = new BufferedInputStream(conn.getInputStream());
						jsonString = IOUtils.toString(inputStream);
						responseTime = System.currentTimeMillis();
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						conn.disconnect();
					}
					YLoggers.endAsync(mLog, "GEO_LOOKUP", "url", url);
					Map<String, Object> geoInfo = CollectionUtil.parseJsonObject(jsonString);
					geoInfo.put("req_ts", requestTime);
					geoInfo.put("resp_ts", responseTime);
					doLogEvent("geo", (String) geoInfo.get("country"), "IP_LOOKUP", null, null, null, null, geoInfo);
					flushNow(mTimers);
				} catch (JSONException | IOException | RuntimeException e) {
					YLoggers.failAsync(mLog, e, "GEO_LOOKUP", "url", url);
				}
			}
		}.start();
	}

	@Override
	public void logEvent(String name, String st1, String st2, String st3, Integer value, Integer level,
			Map<String, ? extends Object> parameters) {
		doLogEvent("evt", name, st1, st2, st3, value, level, parameters);
	}

	private void scheduleFlush(Handler handler) {
		handler.sendMessageDelayed(Message.obtain(handler, MESSAGE_FLUSH, mTimerToken), SUBMIT_RECORDS_PERIOD_MS);
	}

	private void scheduleHeartbeat(Handler handler) {
		handler.sendMessageDelayed(Message.obtain(handler, MESSAGE_HEARTBEAT, mTimerToken), HEARTBEAT_PERIOD_MS);
	}

	@Override
	public void setUserIdentifier(String userIdentifier) {
		YLoggers.method(mLog, userIdentifier);
		mAnalyticsData.put(AnalyticsData.USER_ID, userIdentifier);
		// Headers are precomputed, so they must be rebuilt for the new uid to appear. Records
		// saved earlier keep the old uid.
		mExtraFields = buildExtraFields(mAppName, mEnvironment, getAnalyticsDeviceIdentifier(), mAnalyticsData);
	}

	@Override
	public void startSession(boolean doLogAppStart) {
		YLoggers.method(mLog, doLogAppStart);
		if (doLogAppStart) {
			boolean appInstalled = false;
			try {
				// If the stored flag can't be read as a boolean, it counts as not installed. "apa"
				// is then logged again and the flag is rewritten.
				appInstalled = mSharedPrefs.getBoolean(APP_INSTALLED_KEY, false);
			} catch (RuntimeException e) {
				YLoggers.error(mLog, e, "LIFECYCLE", "INIT", "m", "bad-boolean-property", "k", APP_INSTALLED_KEY);
			}
			if (!appInstalled) {
				// "apa" is logged only while the flag is unset, and the flag is written right
				// after. As a result, a single install record goes out per app data store.
				doLogEvent("apa", null, null, null, null, null, null, null);
				mSharedPrefs.edit().putBoolean(APP_INSTALLED_KEY, true).apply();
			}
			startSessionImpl(true);
			// The geo lookup runs only on app start, after the start records are already saved.
			logGeoInfo(mGeoLookUpUrl);
		} else {
			startSessionImpl(false);
		}
		// The first heartbeat is sent without delay, so one "pgr" record is logged at once and
		// then again every 30 seconds.
		mTimers.sendMessage(Message.obtain(mTimers, MESSAGE_HEARTBEAT, mTimerToken));
	}

	/**
	 * An app start saves "cpu" with the device data and then APP_START. Every session then gets
	 * SESSION_START with the session-start data, followed by an immediate flush.
	 */
	private void startSessionImpl(boolean isAppStart) {
		if (isAppStart) {
			doLogEvent("cpu", null, null, null, null, null, null, mDeviceData);
			doLogEvent("evt", "APP_START", "APP", "APP_START", null, null, null, null);
		}
		doLogEvent("evt", "SESSION_START", "APP", "SESSION_START", null, null, null, mSessionStartData);
		flushNow(mTimers);
	}

	@Override
	public void stopSession() {
		YLoggers.method(mLog);
		doLogEvent("evt", "SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
		// Removing every mTimerToken message stops both the heartbeat chain and the pending
		// flushes. That is why the stream is flushed directly on the next line instead of through
		// a message.
		mTimers.removeCallbacksAndMessages(mTimerToken);
		mRecordStream.flush();
	}

	private String toJson(String eventType, String name, String st1, String st2, String st3, Integer value,
			Integer level, Map<String, ? extends Object> extraData) {
		// The timestamp is whole seconds, written as a string. For example, 12,345,678 ms becomes
		// "12345".
		long ts = System.currentTimeMillis() / 1000L;
		try {
			JSONStringer stringer = new JSONStringer();
			stringer.object();
			CollectionUtil.putIfNotEmpty(stringer, "n", name);
			CollectionUtil.putIfNotEmpty(stringer, "st1", st1);
			CollectionUtil.putIfNotEmpty(stringer, "st2", st2);
			CollectionUtil.putIfNotEmpty(stringer, "st3", st3);
			CollectionUtil.putIfNotNull(stringer, "v", value);
			CollectionUtil.putIfNotNull(stringer, "l", level);
			stringer.key("ts").value(String.valueOf(ts));
			// client_ip is added only for "apa", "mtu" and "pgr".
			if (mSendClientIp.contains(eventType)) {
				CollectionUtil.putIfNotEmpty(stringer, "client_ip", getClientIPAddress());
			}
			// keyValues holds alternating key/value pairs
			String[] keyValues = mExtraFields.get(eventType);
			// eventType must be a key of mExtraFields. Otherwise keyValues is null here.
			for (int i = 0; i < keyValues.length; i += 2) {
				stringer.key(keyValues[i]).value(keyValues[i + 1]);
			}
			// json_data is omitted when extraData is null or empty.
			if (extraData != null && !CollectionUtil.isEmpty(extraData)) {
				stringer.key("json_data");
				CollectionUtil.cleanMapValue(stringer, extraData);
			}
			stringer.endObject();
			return stringer.toString();
		} catch (JSONException e) {
			// JSONException is rethrown through Common.propagate, so callers see no checked
			// exception.
			throw Common.propagate(e);
		}
	}

	@Override
	public void trackRevenueInUsd(double usd, String st1, String st2, String st3, Map<String, ? extends Object> extra) {
		// The dollar amount goes out as cents in the "v" field, and revenue records are flushed
		// immediately rather than waiting 30 seconds.
		doLogEvent("mtu", null, st1, st2, st3, Conversion.usdToCents(usd), null, extra);
		flushNow(mTimers);
	}

}
