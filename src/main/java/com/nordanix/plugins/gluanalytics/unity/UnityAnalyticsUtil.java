/*
 * Static entry points for Unity that forward each call to an Analytics instance. Each turns its
 * flat String[] of alternating keys and values into a map through toMap. Most methods pass their
 * other arguments through unchanged. logEvent instead parses its value and level from text, and
 * trackRevenueInUsd fills its three string slots with null. For a null or empty array, toMap
 * returns null rather than an empty map, so the Analytics methods then receive null extras.
 */
package com.nordanix.plugins.gluanalytics.unity;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.util.Map;

public class UnityAnalyticsUtil {
    public static void logAdvertisementClicked(Analytics instance, String gamePlacement, String network, String adType, String[] keyValuePairs) {
        instance.logAdvertisementClicked(gamePlacement, network, adType, toMap(keyValuePairs));
    }
    public static void logAdvertisementDismissed(Analytics instance, String gamePlacement, String network, String adType, String[] keyValuePairs) {
        instance.logAdvertisementDismissed(gamePlacement, network, adType, toMap(keyValuePairs));
    }
    /**
     * requestFilled is passed straight through with the other ad arguments; only the extras array
     * is converted.
     */
    public static void logAdvertisementLoaded(Analytics instance, String gamePlacement, String network, boolean requestFilled, String adType, String[] keyValuePairs) {
        instance.logAdvertisementLoaded(gamePlacement, network, requestFilled, adType, toMap(keyValuePairs));
    }
    public static void logAdvertisementShown(Analytics instance, String gamePlacement, String network, String adType, String[] keyValuePairs) {
        instance.logAdvertisementShown(gamePlacement, network, adType, toMap(keyValuePairs));
    }
    /**
     * Balances and time-in-game arrive as ints and are forwarded as they are; only keyValuePairs
     * is converted.
     */
    public static void logCurrencySink(Analytics instance, int amount, String currency, String item, String itemCategory, String missionId, String missionType, String missionTier, int hcBalance, int scBalance, int tigInSeconds, String[] keyValuePairs) {
        instance.logCurrencySink(amount, currency, item, itemCategory, missionId, missionType, missionTier, hcBalance, scBalance, tigInSeconds, toMap(keyValuePairs));
    }
    public static void logCurrencySource(Analytics instance, int amount, String currency, String source, String sourceType, String missionId, String missionType, String missionTier, int hcBalance, int scBalance, int tigInSeconds, String[] keyValuePairs) {
        instance.logCurrencySource(amount, currency, source, sourceType, missionId, missionType, missionTier, hcBalance, scBalance, tigInSeconds, toMap(keyValuePairs));
    }
    /**
     * Numbers come in as text so that an absent value can be sent as null or "". Either one
     * reaches Analytics.logEvent as a null Integer.
     */
    public static void logEvent(Analytics instance, String name, String st1, String st2, String st3, String valueText, String levelText, String[] keyValuePairs) {
        // Integer.parseInt throws NumberFormatException for non-empty text that is not a decimal
        // int, such as "1.5" or "abc", and the event is then not logged.
        final Integer value = !TextUtils.isEmpty(valueText) ? Integer.parseInt(valueText) : null;
        final Integer level = !TextUtils.isEmpty(levelText) ? Integer.parseInt(levelText) : null;

        instance.logEvent(name, st1, st2, st3, value, level, toMap(keyValuePairs));
    }
    public static void logInAppPurchaseInUsd(Analytics instance, double priceInUsd, String iapPack, String missionId, String missionType, String missionTier, int hcBalance, int scBalance, int tigInSeconds, String[] keyValuePairs) {
        instance.logInAppPurchaseInUsd(priceInUsd, iapPack, missionId, missionType, missionTier, hcBalance, scBalance, tigInSeconds, toMap(keyValuePairs));
    }
    public static void logMissionCompleted(Analytics instance, String missionId, String missionType, String missionTier, int hcBalance, int scBalance, int tigInSeconds, String[] keyValuePairs) {
        instance.logMissionCompleted(missionId, missionType, missionTier, hcBalance, scBalance, tigInSeconds, toMap(keyValuePairs));
    }
    public static void logMissionFailed(Analytics instance, String missionId, String missionType, String missionTier, String failureReason, int hcBalance, int scBalance, int tigInSeconds, String[] keyValuePairs) {
        instance.logMissionFailed(missionId, missionType, missionTier, failureReason, hcBalance, scBalance, tigInSeconds, toMap(keyValuePairs));
    }
    public static void logMissionStarted(Analytics instance, String missionId, String missionType, String missionTier, int hcBalance, int scBalance, int tigInSeconds, String[] keyValuePairs) {
        instance.logMissionStarted(missionId, missionType, missionTier, hcBalance, scBalance, tigInSeconds, toMap(keyValuePairs));
    }
    public static void logTutorialStepCompleted(Analytics instance, String yaTid, int stepNumber, String tutorialId, int tigInSeconds, String[] keyValuePairs) {
        instance.logTutorialStepCompleted(yaTid, stepNumber, tutorialId, tigInSeconds, toMap(keyValuePairs));
    }
    public static void trackRevenueInUsd(Analytics instance, double amountUsd, String[] keyValuePairs) {
        // Only amount and extras cross this bridge; st1, st2 and st3 are always null.
        instance.trackRevenueInUsd(amountUsd, null, null, null, toMap(keyValuePairs));
    }

    /**
     * Builds a HashMap from alternating keys and values, so {"a","1","b","2"} gives a=1 and b=2. A
     * repeated key keeps its last value, and null keys or values are stored as given.
     */
    public static Map<String, String> toMap(String[] keyValuePairs) {
        if (keyValuePairs == null || keyValuePairs.length == 0) return null;

        final Map<String, String> values = CollectionUtil.createMap();

        // A trailing unpaired key is dropped and i+1 stays in bounds: a length of 5 gives an end
        // of 4, so the last element is ignored. A single-element array yields an empty map, not
        // null.
        final int end = keyValuePairs.length - (keyValuePairs.length % 2);
        for (int i = 0; i < end; i += 2) {
            values.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return values;
    }
}
