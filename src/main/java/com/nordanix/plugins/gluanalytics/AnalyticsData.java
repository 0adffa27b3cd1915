/*
 * Builds a map of app, device, locale, carrier and plug-in facts read from Android APIs, keyed by
 * the integer constants declared here, and drops entries whose value is null or empty. The same
 * constants serve as keys for the analytics data map that Analytics reads, including entries that
 * buildDefault does not fill, such as DEVICE_TIER. The class has only static members.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data for Analytics.
 * 
 */
public class AnalyticsData {

	/**
	 * Records which data source failed while building.
	 */
	private static final YLogger sLog = YLoggerFactory.getLogger(AnalyticsData.class);
	
	private AnalyticsData() {}
	
	/**
	 * Each source is guarded on its own, so a missing package or android id only logs an error and
	 * the remaining keys are still filled.
	 */
	public static Map<Integer, String> buildDefault(final Context context) {
		
		final Map<Integer, String> data = CollectionUtil.createMap();
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			data.put(PACKAGE_VERSION_NAME, packageInfo.versionName);
			// versionCode is stored as a decimal string, like every other value.
			data.put(PACKAGE_VERSION_CODE, String.valueOf(packageInfo.versionCode));
		} catch (PackageManager.NameNotFoundException nnfe) {
			YLoggers.error(sLog, nnfe, "MISC", "BUILD_ANALYTICS_DATA", "m", "no-package-version");
		}
		
		try {
			// Any exception from the settings lookup is caught. A null result is dropped later by
			// cleanEmpty.
			data.put(ANDROID_ID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			YLoggers.error(sLog, e, "MISC", "BUILD_ANALYTICS_DATA", "m", "no-android-id");
		}
		
		data.put(LOCALE_COUNTRY_CODE, Locale.getDefault().getCountry());
		data.put(LOCALE_LANGUAGE_CODE, Locale.getDefault().getLanguage());
		
		// When the telephony service is unavailable, the network country, SIM country and carrier
		// keys are all left out.
		final TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			data.put(NETWORK_COUNTRY_CODE, telephony.getNetworkCountryIso());
			data.put(SIM_COUNTRY_CODE, telephony.getSimCountryIso());
			data.put(CARRIER_NAME, telephony.getNetworkOperatorName());
		}
		
		data.put(OS_VERSION, Build.VERSION.RELEASE);
		data.put(DEVICE_MODEL, Build.MODEL);
		data.put(DEVICE_MANUFACTURER, Build.MANUFACTURER);
		data.put(DEVICE_PRODUCT_NAME, Build.PRODUCT);
		
		data.put(PLUGIN_VERSION, BuildConfig.VERSION_NAME);
		// Keeps the leading run of digits and dots, so "3.2.1-beta" gives "3.2.1". A version that
		// does not start with a digit or dot adds no short-version key.
		final Matcher m = Pattern.compile("^[\\d\\.]+").matcher(BuildConfig.VERSION_NAME);
		if (m.find()) {
			data.put(SHORT_PLUGIN_VERSION, m.group());
		}
		
		// The returned map never holds null or "" values.
		return cleanEmpty(data);
	}
	
	private static Map<Integer, String> cleanEmpty(Map<Integer, String> data) {
		
		// Fills a new map instead of removing entries from the one being iterated.
		Map<Integer, String> cleaned = CollectionUtil.createMap();
		for (Map.Entry<Integer, String> e : data.entrySet()) {
			if (! TextUtils.isEmpty(e.getValue())) {
				cleaned.put(e.getKey(), e.getValue());
			}
			
		}
		return cleaned;
	}

	/**
	 * Each constant keys one slot in a single map, so the values must stay distinct. Numeric order
	 * carries no meaning. buildDefault fills only some of these keys.
	 */
	public static final int ROOTED_DEVICE = 0;
	public static final int PACKAGE_VERSION_NAME = 10;
	public static final int PACKAGE_VERSION_CODE = 11;
	public static final int ANDROID_ID = 70;
	public static final int LOCALE_COUNTRY_CODE = 50;
	public static final int LOCALE_LANGUAGE_CODE = 60;
	public static final int NETWORK_COUNTRY_CODE = 120;
	public static final int SIM_COUNTRY_CODE = 110;
	public static final int CARRIER_NAME = 100;
	public static final int OS_VERSION = 30;
	public static final int DEVICE_MODEL = 20;
	public static final int DEVICE_MANUFACTURER = 22;
	public static final int DEVICE_PRODUCT_NAME = 24;
	
	public static final int PLUGIN_VERSION = 130;
	public static final int SHORT_PLUGIN_VERSION = 140;
	public static final int GLU_DEVICE = 40;
	public static final int BUILD_TAG = 150;

	/**
	 * Read by Analytics.startSession on app start; the tier is logged only when it is present and
	 * non-empty.
	 */
	public static final int DEVICE_TIER = 160;
	public static final int DEVICE_TIER_FALLBACK = 170;
	
	public static final int USER_ID = 180; 
	
	public static final int ADVERTISING_ID = 90;
	public static final int ADVERTISING_OPTED_OUT = 92;
	
	public static final int GPU_VENDOR = 190;
	public static final int GPU_RENDERER = 200;
	public static final int CPU_CORES_COUNT = 210;
		
}
