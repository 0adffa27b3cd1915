/*
 * Static entry point for the gifting feature. init stores the platform environment, callbacks,
 * server URL, build type and the device's ANDROID_ID, then marks the class initialized; launch and
 * the package-level on* methods require that state. The on* methods turn results into
 * pipe-separated strings, which include the cached deviceCountry, and pass them to the registered
 * Callbacks. markUsed and massPingServer post JSON built by the prepare* methods to serverURL +
 * "Gifting_Code/" through Http, using the static http field as an in-flight marker.
 * getCurrentCountryISO resolves and caches deviceCountry, which Campaign and every post body also
 * read.
 */
package com.nordanix.plugins.aads.gifting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.asocial.util.Common;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class Gifting
{

	public static final YLogger log = YLoggerFactory.getLogger(Gifting.class);

	/**
	 * Set by init; read by Campaign when it builds its query.
	 */
	public static String gameBuildType;
	public static String androidID;
	public static String serverURL;
	/**
	 * Stays null until getCurrentCountryISO runs; until then String.format writes the text "null"
	 * into callback strings.
	 */
	public static String deviceCountry = null;

	/**
	 * Codes reported through onGiftingSuccess, each mapped to 1; a repeated code simply overwrites
	 * its entry.
	 */
	public static Map<String, Integer> RedeemedCodeMap = new ArrayMap<String, Integer>();

	private static boolean isSupported = false;

	private static Callbacks callbacks;

	private static String gameObject;

	private static AAdsPlatformEnvironment platformEnvironment;

	/**
	 * Non-null while a mark-used or ping request is pending.
	 */
	private static Http http = null;

	// <code>initialized</code> is true iff this instance has been successfully initialized and not destroyed.
	private static boolean initialized;

	public interface Callbacks
	{
		public void onGiftingSuccess(String giftData);
		
		public void onCampaignClicked(String campaignName);
		public void onGiftingFailure(String errorMessage);

		public void onCloseGifting();
	}

	/**
	 * Throws IllegalStateException with a message such as "Gifting is not initialized".
	 */
	private static void assertInitialized()
	{
		if (!initialized)
		{
			throw new IllegalStateException(String.format("%s is not initialized", Gifting.class.getSimpleName()));
		}
	}

	/**
	 * Free up all resources held by this instance. No further operations are allowed.
	 */
	public static void destroy()
	{
		YLoggers.method(log);

		// Only the flag is cleared; stored callbacks, URLs and IDs remain, and a later init
		// replaces them.
		if (initialized)
		{
			initialized = false;
		}
	}

	public static String getCurrentCountryISO()
	{
		// Locale.US gives the same lowercase result on any device locale, for example "US" becomes
		// "us".
		deviceCountry = Common.str(getDeviceCountryImpl(platformEnvironment.getCurrentActivity().getApplicationContext())).toLowerCase(Locale.US);
		return deviceCountry;
	}

	/**
	 * Tries three sources in turn: the SIM country, then the reverse-geocoded last known location
	 * (only with coarse location permission), then the default locale's country.
	 */
	private static String getDeviceCountryImpl(Context context)
	{
		@SuppressWarnings("ResourceType")
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String countryCode = tm.getSimCountryIso();

		// no sim card, or in some cdma countries
		if (TextUtils.isEmpty(countryCode))
		{
			if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				// Only enabled providers are considered; null means none fits, and the code falls
				// back to the locale.
				String provider = lm.getBestProvider(criteria, true);

				if (provider != null)
				{
					// Null when the provider has no cached fix; no new fix is requested.
					Location location = lm.getLastKnownLocation(provider);
					if (location != null)
					{
						log.d("LOCATION", "RECEIVE", null, "lat", location.getLatitude(), "long", location.getLongitude());

						try
						{
							Geocoder geocoder = new Geocoder(context);
							// One result is enough, because only the country code of the first
							// address is used.
							List<Address> addresses =
								geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
							if (addresses != null && addresses.size() > 0)
							{
								Address addr = addresses.get(0);
								countryCode = addr.getCountryCode();
								log.d("LOCATION", "RECEIVE", null, "addr", addr);

								if (!TextUtils.isEmpty(countryCode))
									return countryCode;
							}
						}
						catch (IOException e)
						{
							YLoggers.warn(log, e, "LOCATION", null, "m", "Failed to decode address from location");
						}
					}
				}
			}

			// What else can we do?
			return Locale.getDefault().getCountry();
		}

		return countryCode;
	}

	/**
	 * A repeated call is logged and ignored, so the first call's server URL, callbacks and build
	 * type stay in effect.
	 */
	public static void init(AAdsPlatformEnvironment platformEnvironment,
		Callbacks callbacks, String giftingServerUrl, String gameBuildType)
	{
		if (initialized)
		{
			log.w("LIFECYCLE", "INIT", "IGNORE", "m", "already-initialized");
		}
		else
		{
			Common.require(platformEnvironment != null, "platformEnvironment == null");

			Gifting.platformEnvironment = platformEnvironment;

			androidID = Settings.Secure.getString(
							Gifting.platformEnvironment.getCurrentActivity().getContentResolver(),
							Settings.Secure.ANDROID_ID); 
			log.d("PROMO", "STATE", null, "android-id", androidID,
					"server-url", giftingServerUrl);
			
			Gifting.gameBuildType = gameBuildType;
			Gifting.serverURL = giftingServerUrl;
			Gifting.callbacks = callbacks;
			// Set last, so an init whose androidID lookup throws does not count.
			initialized = true;
		}
	}

	/**
	 * Open the gifting screen.
	 */
	public static void launch()
	{
		YLoggers.method(log);

		assertInitialized();

		// Ask GiftingActivity to start
		final Activity activity = platformEnvironment.getCurrentActivity();
		// The activity is captured before posting, so the intent starts from whichever activity
		// was current when launch was called.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = new Intent(activity, GiftingActivity.class);
				activity.startActivity(intent);
			}
		});
	}
	
	public static void markUsed(String giftingCode){
		YLoggers.method(log, giftingCode);
		
		// Only one mark-used request can run at a time; a call made while one is pending is not
		// retried.
		if ( http != null ) {
			log.e("REWARD", "CONSUME", "ERROR", "t", "state", "m", "HTTP request exists! Ignoring MarkUsed call");
			return;
		}
		
		http = new Http();
		http.Query(Gifting.serverURL + "Gifting_Code/", prepareMarkUsedPostData(giftingCode),
				new Http.CallBack(){
					@Override
					public void done(String response) {
						
						// The server response is not examined; the callback only frees the slot
						// for the next call.
						http = null;						
					}}, platformEnvironment.getCurrentActivity().getApplicationContext());		
	}
	
	public static void massPingServer(){
		YLoggers.method(log);
		
		String code = "GIFT39AXK2";

		// Each pass overwrites http, so the field only tracks the last request; the last callback
		// to finish sets it back to null.
		final AtomicInteger inFlight = new AtomicInteger(10);
		// All ten requests use the same code, and preparePingPostData gives each one a fresh
		// random id.
		for ( int iRequest = 0; iRequest < 10; iRequest++ ) {
		
		http = new Http();
		http.Query(Gifting.serverURL + "Gifting_Code/", preparePingPostData(code),
				new Http.CallBack(){
					@Override
					public void done(String response) {
						
						// The counter starts at the request count, so only the final callback
						// clears http.
						if ( inFlight.decrementAndGet() == 0 ) {
							http = null;
						}
					}}, platformEnvironment.getCurrentActivity().getApplicationContext());
		}
		
	}
	
	static void onCampaignClicked(String campaignName) {
		YLoggers.method(log, campaignName);
		assertInitialized();
		
		// The check runs before the callback lookup, so it applies even when no callbacks are
		// registered.
		Common.require(campaignName != null, "campaignName == null");

		if (callbacks != null)
			callbacks.onCampaignClicked(campaignName);
	}	

	static void onCloseGifting() {
		YLoggers.method(log);
		
		assertInitialized();

		if (callbacks != null)
			callbacks.onCloseGifting();
	}

	static void onGiftingFailure(String campaignName, String codeStr, int campaignId, String errorMsg){
		YLoggers.method(log, campaignName, codeStr, campaignId, errorMsg);
		assertInitialized();
		
		Common.require(errorMsg != null, "message == null");
		
		// codeStr is not included. Example: campaign "Spring", id 7, error "expired", country "us"
		// gives "Spring|7|expired|us".
		String giftData = String.format(Locale.ENGLISH, "%s|%s|%s|%s",
				campaignName, campaignId, errorMsg, deviceCountry);

		if (callbacks != null)
			callbacks.onGiftingFailure( giftData );		
	}

	static void onGiftingSuccess(String codeStr, String campaignName, String giftType, String giftData){
		YLoggers.method(log, codeStr, campaignName, giftType, giftData);
		assertInitialized();
		
		Common.require(codeStr != null, "code == null");
		Common.require(campaignName != null, "campaign == null");
		Common.require(giftType != null, "type == null");
		Common.require(giftData != null, "amount == null");

		// Example: "ABC123|Spring|coins|100|us", in the order code, campaign, type, data, country.
		String message = String.format(Locale.ENGLISH, "%s|%s|%s|%s|%s",
				codeStr, campaignName, giftType, giftData, deviceCountry);

		// Remember the redeemed code
		RedeemedCodeMap.put(codeStr, 1);
		
		if (callbacks != null)
			callbacks.onGiftingSuccess( message );		
	}

	/**
	 * Returns null when building the body fails. The device is identified by androidID, with
	 * idtype "a".
	 */
	public static String prepareMarkUsedPostData(String codeStr){
		JSONObject jsonData = new JSONObject();
		try {
			Context context = platformEnvironment.getCurrentActivity().getApplicationContext();
			String pkgName = context.getPackageName();
			jsonData.put("used", true);
			jsonData.put("code", codeStr);
			jsonData.put("id", Gifting.androidID);
			jsonData.put("idtype", "a");
			jsonData.put("game", pkgName);
			jsonData.put("ver", context.getPackageManager().getPackageInfo(pkgName, 0).versionCode);
			jsonData.put("build", Gifting.gameBuildType);
			jsonData.put("country", Gifting.deviceCountry);
			jsonData.put("lang", Locale.getDefault().getLanguage());
			jsonData.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			jsonData.put("timestamp", System.currentTimeMillis());
		} catch (Exception e) {
			YLoggers.error(log, e, "REWARD", "CONSUME", "m", "Failed to build mark-used request",
					"v", codeStr, "json", jsonData);
			return null;
		}		
		return jsonData.toString();
	}
	
	/**
	 * Unlike prepareMarkUsedPostData, this body has no "used" flag and carries "campaign" 1. It
	 * replaces androidID with a random id made by a new Random on each call.
	 */
	public static String preparePingPostData(String codeStr){
		JSONObject jsonData = new JSONObject();
		try {
			Context context = platformEnvironment.getCurrentActivity().getApplicationContext();
			String pkgName = context.getPackageName();
			
			// Generate random id
			Random rand = new Random();
			String id = "";
			for ( int i = 0; i < 5; i++ ) {
				// nextInt(10) yields digits 0 to 9, so each id is 5 digits, for example "03819".
				id += rand.nextInt(10);
			}
			jsonData.put("code", codeStr);
			jsonData.put("id", id);
			jsonData.put("idtype", "a");
			jsonData.put("game", pkgName);
			jsonData.put("ver", context.getPackageManager().getPackageInfo(pkgName, 0).versionCode);
			jsonData.put("build", Gifting.gameBuildType);
			jsonData.put("country", Gifting.deviceCountry);
			jsonData.put("lang", Locale.getDefault().getLanguage());
			jsonData.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			jsonData.put("timestamp", System.currentTimeMillis());
			jsonData.put("campaign", 1);
		} catch (Exception e) {
			YLoggers.error(log, e, "PROMO", "REQUEST", "m", "Failed to build ping request",
					"v", codeStr, "json", jsonData);
			return null;
		}		
		return jsonData.toString();
	}

}
