package com.nordanix.plugins.gluanalytics.unity;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.util.Map;

/**
 * Static bridges for Unity calls, turning flat key/value string arrays into maps before
 * forwarding.
 */
public class UnityAnalyticsUtil {
    public static void logAdvertisementClicked(Analytics instance, String adNetwork, String adAppName, String adType, String[] keyValuePairs) {
        instance.logAdvertisementClicked(adNetwork, adAppName, adType, toMap(keyValuePairs));
    }
    public static void logAdvertisementDismissed(Analytics instance, String adNetwork, String adAppName, String adType, String[] keyValuePairs) {
        instance.logAdvertisementDismissed(adNetwork, adAppName, adType, toMap(keyValuePairs));
    }
    public static void logAdvertisementLoaded(Analytics instance, String adNetwork, String adAppName, boolean cached, String adType, String[] keyValuePairs) {
        instance.logAdvertisementLoaded(adNetwork, adAppName, cached, adType, toMap(keyValuePairs));
    }
    public static void logAdvertisementShown(Analytics instance, String adNetwork, String adAppName, String adType, String[] keyValuePairs) {
        instance.logAdvertisementShown(adNetwork, adAppName, adType, toMap(keyValuePairs));
    }
    public static void logCurrencySink(Analytics instance, int amount, String currency, String itemDescription, String itemCategory, String itemSubCategory, String itemUom, String itemId, int playerLevel, int int1, int int2, String[] keyValuePairs) {
        instance.logCurrencySink(amount, currency, itemDescription, itemCategory, itemSubCategory, itemUom, itemId, playerLevel, int1, int2, toMap(keyValuePairs));
    }
    public static void logCurrencySource(Analytics instance, int amount, String currency, String itemDescription, String itemCategory, String itemSubCategory, String itemUom, String itemId, int playerLevel, int int1, int int2, String[] keyValuePairs) {
        instance.logCurrencySource(amount, currency, itemDescription, itemCategory, itemSubCategory, itemUom, itemId, playerLevel, int1, int2, toMap(keyValuePairs));
    }
    public static void logEvent(Analytics instance, String category, String eventName, String labelName, String labelValue, String intValue, String intValue2, String[] keyValuePairs) {
        // Empty or null text becomes null rather than zero; non-numeric text throws
        // NumberFormatException.
        final Integer i = !TextUtils.isEmpty(intValue) ? Integer.parseInt(intValue) : null;
        final Integer j = !TextUtils.isEmpty(intValue2) ? Integer.parseInt(intValue2) : null;

        instance.logEvent(category, eventName, labelName, labelValue, i, j, toMap(keyValuePairs));
    }
    public static void logInAppPurchaseInUsd(Analytics instance, double amountUsd, String productId, String category, String itemName, String itemDescription, int quantity, int int1, int int2, String[] keyValuePairs) {
        instance.logInAppPurchaseInUsd(amountUsd, productId, category, itemName, itemDescription, quantity, int1, int2, toMap(keyValuePairs));
    }
    public static void logMissionCompleted(Analytics instance, String troopId, String missionName, String missionBosses, int int1, int int2, int int3, String[] keyValuePairs) {
        instance.logMissionCompleted(troopId, missionName, missionBosses, int1, int2, int3, toMap(keyValuePairs));
    }
    public static void logMissionFailed(Analytics instance, String troopId, String missionName, String missionBosses, String missionInfo, int int1, int int2, int int3, String[] keyValuePairs) {
        instance.logMissionFailed(troopId, missionName, missionBosses, missionInfo, int1, int2, int3, toMap(keyValuePairs));
    }
    public static void logMissionStarted(Analytics instance, String troopId, String missionName, String missionBosses, int int1, int int2, int int3, String[] keyValuePairs) {
        instance.logMissionStarted(troopId, missionName, missionBosses, int1, int2, int3, toMap(keyValuePairs));
    }
    public static void logTutorialStepCompleted(Analytics instance, String tutorialId, int int1, String textHeader, int int2, String[] keyValuePairs) {
        instance.logTutorialStepCompleted(tutorialId, int1, textHeader, int2, toMap(keyValuePairs));
    }
    public static void trackRevenueInUsd(Analytics instance, double amountUsd, String[] keyValuePairs) {
        // Only amount and extras cross this bridge; product, transaction and currency are always
        // null.
        instance.trackRevenueInUsd(amountUsd, null, null, null, toMap(keyValuePairs));
    }

    /**
     * Returns null, not an empty map, for a null or empty array; callers must accept null.
     */
    public static Map<String, String> toMap(String[] keyValuePairs) {
        if (keyValuePairs == null || keyValuePairs.length == 0) return null;

        final Map<String, String> values = CollectionUtil.createMap();

        // An odd trailing key without a value is dropped, e.g. length 5 gives end 4 and two pairs.
        final int end = keyValuePairs.length - (keyValuePairs.length % 2);
        for (int i = 0; i < end; i += 2) {
            // A repeated key keeps its last value.
            values.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return values;
    }
}
