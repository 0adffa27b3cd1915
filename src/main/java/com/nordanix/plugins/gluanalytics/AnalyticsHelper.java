/*
 * Static helpers that turn game events (ads, currency flow, purchases, missions, tutorial steps
 * and device tier) into IAnalytics.logEvent calls. The arguments go in the order
 * AnalyticsSubscriber reads from intents: name, st1, st2, st3, value, level and a params map. Each
 * helper copies extraAttributes into a new map first and then puts its own keys, so a non-empty
 * named value replaces an extra attribute with the same key. Integer.MIN_VALUE marks a missing
 * balance or step number, and a negative time-in-game is left out.
 */
package com.nordanix.plugins.gluanalytics;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;

import java.util.Map;

public class AnalyticsHelper {
  /**
   * The match is exact and case-sensitive. "hc" gives HC_SINK and "sc" gives SC_SINK; any other
   * value, including null or "HC", gives TC_SINK. currencyToSource below follows the same rule.
   */
  private static String currencyToSink(String currency) {
    return isHC(currency) ? "HC_SINK" :
    isSC(currency) ? "SC_SINK" :
    "TC_SINK";
  }

  private static String currencyToSource(String currency) {
    return isHC(currency) ? "HC_SOURCE" :
      isSC(currency) ? "SC_SOURCE" :
      "TC_SOURCE";
  }

  private static boolean isHC(String currency) {
    return "hc".equals(currency);
  }

  private static boolean isSC(String currency) {
    return "sc".equals(currency);
  }

  /**
   * True for everything except exactly "hc" or "sc", null included. The sink and source helpers
   * use it to add "cur" only for a third currency, because HC and SC are already named in the
   * sub-id.
   */
  private static boolean isTC(String currency) {
    return !isHC(currency) && !isSC(currency);
  }

  /**
   * Ad events have no name; st1 is "AD" and st2 is the action. The ad placement, network and type
   * are added only when they are non-empty.
   */
  public static void logAdvertisementClicked(
    IAnalytics analytics,
    String gamePlacement,
    String network,
    String adType,
    Map<String, ? extends Object> extraAttributes) {
    Map<String, Object> params = CollectionUtil.createMap();
    CollectionUtil.putAll(params, extraAttributes);
    putAdInfo(params, gamePlacement, network, adType);

    analytics.logEvent(
        null,
        "AD",
        "AD_CLICKED",
        null,
        null,
        null,
        params);
  }

  public static void logAdvertisementDismissed(
    IAnalytics analytics,
    String gamePlacement,
    String network,
    String adType,
    Map<String, ? extends Object> extraAttributes) {
    Map<String, Object> params = CollectionUtil.createMap();
    CollectionUtil.putAll(params, extraAttributes);
    putAdInfo(params, gamePlacement, network, adType);

    analytics.logEvent(
        null,
        "AD",
        "AD_DISMISSED",
        null,
        null,
        null,
        params);
  }

  public static void logAdvertisementLoaded(
    IAnalytics analytics,
    String gamePlacement,
    String network,
    boolean requestFilled,
    String adType,
    Map<String, ? extends Object> extraAttributes) {
    Map<String, Object> params = CollectionUtil.createMap();
    CollectionUtil.putAll(params, extraAttributes);
    putAdInfo(params, gamePlacement, network, adType);
    // Stored as the string "1" or "0", not as a boolean.
    params.put("filled", requestFilled ? "1" : "0");

    analytics.logEvent(
        null,
        "AD",
        "AD_REQUEST",
        null,
        null,
        null,
        params);
  }

  public static void logAdvertisementShown(
    IAnalytics analytics,
    String gamePlacement,
    String network,
    String adType,
    Map<String, ? extends Object> extraAttributes) {
    Map<String, Object> params = CollectionUtil.createMap();
    CollectionUtil.putAll(params, extraAttributes);
    putAdInfo(params, gamePlacement, network, adType);

    analytics.logEvent(
        null,
        "AD",
        "AD_IMPRESSION",
        null,
        null,
        null,
        params);
  }

  /**
   * The amount becomes the event value, and the currency picks the sub-id. For example, 50 of
   * "gems" logs st2 TC_SINK, value 50 and cur="gems", while 50 of "hc" logs HC_SINK with no cur
   * key.
   */
  public static void logCurrencySink(
    IAnalytics analytics,
    int amount,
    String currency,
    String item,
    String itemCategory, // item category
    String missionId, // mid
    String missionType, // mt
    String missionTier, // tier
    int hcBalance,
    int scBalance,
    int tigInSeconds,
    Map<String, ? extends Object> extraAttributes) {
    Map<String, Object> params = CollectionUtil.createMap();
    CollectionUtil.putAll(params, extraAttributes);
    CollectionUtil.putIfNotEmpty(params, "item", item);
    CollectionUtil.putIfNotEmpty(params, "item_category", itemCategory);
    CollectionUtil.putIf(params, isTC(currency), "cur", currency);

    putMission(params, missionId, missionType, missionTier);
    putBalance(params, hcBalance, scBalance);
    putSecondsInGame(params, tigInSeconds);

    analytics.logEvent(
        null,
        "ECO",
        currencyToSink(currency),
        null,
        amount,
        null,
        params);
  }

  /**
   * This mirrors logCurrencySink, with source keys in place of item keys and the *_SOURCE sub-ids.
   */
  public static void logCurrencySource(
    IAnalytics analytics,
    int amount,
    String currency,
    String source,
    String sourceType,
    String missionId, // mid
    String missionType, // mt
    String missionTier, // tier
    int hcBalance,
    int scBalance,
    int tigInSeconds,
    Map<String, ? extends Object> extraAttributes) {
    Map<String, Object> params = CollectionUtil.createMap();
    CollectionUtil.putAll(params, extraAttributes);
    CollectionUtil.putIfNotEmpty(params, "source", source);
    CollectionUtil.putIfNotEmpty(params, "source_type", sourceType);
    CollectionUtil.putIf(params, isTC(currency), "cur", currency);

    putMission(params, missionId, missionType, missionTier);
    putBalance(params, hcBalance, scBalance);
    putSecondsInGame(params, tigInSeconds);

    analytics.logEvent(
        null,
        "ECO",
        currencyToSource(currency),
        null,
        amount,
        null,
        params);
  }

  /**
   * deviceTier must be non-empty or Common.require fails. The tier is sent as the event name as
   * well as under "tier", with st1 "SDK", st2 "ANDROID" and st3 "DEVICE_TIER". Make and model come
   * from potentialData and are skipped when absent or empty.
   */
  public static void logDeviceTier(
    IAnalytics analytics,
    Map<Integer, String> potentialData,
    String deviceTier,
    String tierFallback) {
    Common.require(!TextUtils.isEmpty(deviceTier), "deviceTier is null or empty.");

    Map<String, Object> params = CollectionUtil.createMap();
    CollectionUtil.putIfNotEmpty(params, "make", potentialData.get(AnalyticsData.DEVICE_MANUFACTURER));
    CollectionUtil.putIfNotEmpty(params, "device", potentialData.get(AnalyticsData.DEVICE_MODEL));
    CollectionUtil.putIfNotEmpty(params, "tier", deviceTier);

    // Only the exact string "1" adds the fallback details, so "true" or "0" logs make, device and
    // tier alone.
    boolean tierFallbackValue = TextUtils.equals(tierFallback, "1");
    if (tierFallbackValue) {
      CollectionUtil.putIfNotEmpty(params, "tierfb", tierFallback);
      CollectionUtil.putIfNotEmpty(params, "gpuv", potentialData.get(AnalyticsData.GPU_VENDOR));
      CollectionUtil.putIfNotEmpty(params, "gpur", potentialData.get(AnalyticsData.GPU_RENDERER));
      CollectionUtil.putIfNotEmpty(params, "cores", potentialData.get(AnalyticsData.CPU_CORES_COUNT));
    }

    analytics.logEvent(
        deviceTier,
        "SDK",
        "ANDROID",
        "DEVICE_TIER",
        null,
        null,
        params);
  }

  /**
   * Converts with Conversion.centsToUsd and delegates. The logged event value is therefore
   * Conversion.usdToCents of that converted price, not priceInCents passed straight through.
   */
  public static void logInAppPurchaseInCents(
    IAnalytics analytics,
    int priceInCents,
    String iapPack,
    String missionId, // mid
    String missionType, // mt
    String missionTier, // tier
    int hcBalance,
    int scBalance,
    int tigInSeconds,
    Map<String, ? extends Object> extraAttributes) {
    double priceInUsd = Conversion.centsToUsd(priceInCents);

    logInAppPurchaseInUsd(analytics, priceInUsd, iapPack,
          missionId, missionType, missionTier,
          hcBalance, scBalance,
          tigInSeconds,
          extraAttributes);
  }

  public static void logInAppPurchaseInUsd(
    IAnalytics analytics,
    double priceInUsd,
    String iapPack,
    String missionId, // mid
    String missionType, // mt
    String missionTier, // tier
    int hcBalance,
    int scBalance,
    int tigInSeconds,
    Map<String, ? extends Object> extraAttributes) {
    Map<String, Object> params = CollectionUtil.createMap();
    CollectionUtil.putAll(params, extraAttributes);
    CollectionUtil.putIfNotEmpty(params, "iap_pack", iapPack);

    putMission(params, missionId, missionType, missionTier);
    putBalance(params, hcBalance, scBalance);
    putSecondsInGame(params, tigInSeconds);

    // The purchase is recorded twice: once as an IAP_SUCCESS event whose value is in cents, and
    // once through trackRevenueInUsd with the dollar price. The sub-ids and extra attributes are
    // not passed to the revenue call.
    analytics.logEvent(
        null,
        "IAP",
        "IAP_SUCCESS",
        null,
        Conversion.usdToCents(priceInUsd),
        null,
        params);

    analytics.trackRevenueInUsd(priceInUsd, null, null, null, null);
  }

  public static void logMissionCompleted(
    IAnalytics analytics,
    String missionId, // mid
    String missionType, // mt
    String missionTier, // tier
    int hcBalance,
    int scBalance,
    int tigInSeconds,
    Map<String, ? extends Object> extraAttributes) {
    logMissionResolution(
      analytics,
      "MISSION_COMPLETED", null,
      missionId, missionType, missionTier,
      hcBalance, scBalance,
      tigInSeconds,
      extraAttributes);
  }

  public static void logMissionFailed(
    IAnalytics analytics,
    String failureReason, // mid_res
    String missionId, // mid
    String missionType, // mt
    String missionTier, // tier
    int hcBalance,
    int scBalance,
    int tigInSeconds,
    Map<String, ? extends Object> extraAttributes) {
    logMissionResolution(
      analytics,
      "MISSION_FAILED", failureReason,
      missionId, missionType, missionTier,
      hcBalance, scBalance,
      tigInSeconds,
      extraAttributes);
  }

  /**
   * Started, completed and failed missions all come through here with category "PROG". Only the
   * failed path passes a reason, and an empty reason becomes null in st3.
   */
  private static void logMissionResolution(
    IAnalytics analytics,
    final String subId,
    String failureReason, // mid_res
    String missionId, // mid
    String missionType, // mt
    String missionTier, // tier
    int hcBalance,
    int scBalance,
    int tigInSeconds,
    Map<String, ? extends Object> extraAttributes) {
    Map<String, Object> params = CollectionUtil.createMap();
    CollectionUtil.putAll(params, extraAttributes);
    putMission(params, missionId, missionType, missionTier);
    putBalance(params, hcBalance, scBalance);
    putSecondsInGame(params, tigInSeconds);

    analytics.logEvent(
        null,
        "PROG",
        subId,
        Common.emptyToNull(failureReason),
        null,
        null,
        params);
  }

  public static void logMissionStarted(
    IAnalytics analytics,
    String missionId, // mid
    String missionType, // mt
    String missionTier, // tier
    int hcBalance,
    int scBalance,
    int tigInSeconds,
    Map<String, ? extends Object> extraAttributes) {
    logMissionResolution(
      analytics,
      "MISSION_STARTED", null,
      missionId, missionType, missionTier,
      hcBalance, scBalance,
      tigInSeconds,
      extraAttributes);
  }

  /**
   * An empty yaTid becomes a null event name. A step number of Integer.MIN_VALUE sends a null
   * level, while any other value, 0 included, is sent as the level.
   */
  public static void logTutorialStepCompleted(
    IAnalytics analytics,
    String yaTid, // ya_tid
    int stepNumber,
    String tutorialId, // tid
    int tigInSeconds,
    Map<String, ? extends Object> extraAttributes) {
    Map<String, Object> params = CollectionUtil.createMap();
    CollectionUtil.putAll(params, extraAttributes);
    CollectionUtil.putIfNotEmpty(params, "tid", tutorialId);
    putSecondsInGame(params, tigInSeconds);

    analytics.logEvent(
      Common.emptyToNull(yaTid),
      "PROG",
      "TUTORIAL_STEP_COMPLETED",
      null,
      null,
      stepNumber != Integer.MIN_VALUE ? stepNumber : null,
      params);
  }

  private static void putAdInfo(Map<String, Object> params,
    String gamePlacement, String network, String adType) {
    CollectionUtil.putIfNotEmpty(params, "game_placement", gamePlacement);
    CollectionUtil.putIfNotEmpty(params, "network", network);
    CollectionUtil.putIfNotEmpty(params, "ad_type", adType);
  }

  /**
   * Integer.MIN_VALUE is the only value treated as missing, so a real balance of 0 or a negative
   * balance is still logged.
   */
  private static void putBalance(Map<String, Object> params,
    int hcBalance, int scBalance) {
    CollectionUtil.putIf(params, hcBalance != Integer.MIN_VALUE, "hc", hcBalance);
    CollectionUtil.putIf(params, scBalance != Integer.MIN_VALUE, "sc", scBalance);
  }

  /**
   * The "tier" key here holds the mission tier, the same key logDeviceTier uses for the device
   * tier.
   */
  private static void putMission(Map<String, Object> params,
    String missionId, String missionType, String missionTier) {
    CollectionUtil.putIfNotEmpty(params, "mid", missionId);
    CollectionUtil.putIfNotEmpty(params, "mt", missionType);
    CollectionUtil.putIfNotEmpty(params, "tier", missionTier);
  }

  /**
   * A time of 0 is logged, while any negative value such as -1 is left out.
   */
  private static void putSecondsInGame(Map<String, Object> params,
    int tigInSeconds) {
    CollectionUtil.putIf(params, tigInSeconds >= 0, "tig", tigInSeconds);
  }
}
