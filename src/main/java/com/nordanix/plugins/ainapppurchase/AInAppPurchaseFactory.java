/*
 * Builds one store-specific AInAppPurchase backend from a string parameter map, choosing Google,
 * Amazon or TStore by the BUILD_TYPE value. Each create method reads only the keys its backend
 * needs, constructs that backend with the shared activity getter and the caller's callbacks, and
 * calls init() before returning it, so callers always receive an already initialised object.
 * Helper methods turn pipe-separated parameter strings into a set of managed SKUs and a SKU-to-SKU
 * mapping for TStore.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.text.TextUtils;

import com.nordanix.plugins.ainapppurchase.amazon.AmazonIAP;
import com.nordanix.plugins.ainapppurchase.googlev3.GoogleIAP;
import com.nordanix.plugins.ainapppurchase.tstore.TStoreIAP;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AInAppPurchaseFactory {
    private final Logger mLog = LoggerFactory.getLogger(getClass());
    /**
     * Handed unchanged to every backend built here, so each backend can fetch the current Activity
     * itself.
     */
    private final Callable<Activity> mActivityGetter;

    private static final String AINAPPPURCHASE_SKU_MAPPING_KEY = "AINAPPPURCHASE_SKU_MAPPING";
    private static final String TSTORE_SKU_MAPPING_KEY = "TSTORE_SKU_MAPPING";
    private static final String APP_PUBLIC_KEY = "APP_PUBLIC_KEY";

    public AInAppPurchaseFactory(Callable<Activity> activityGetter) {
        Common.require(activityGetter != null, "activityGetter == null");

        mActivityGetter = activityGetter;
        mLog.info("AInAppPurchase Version: {}", "2.12.0");
    }

    /**
     * The Amazon backend is built from the activity getter and callbacks alone; its init()
     * registers the SDK listener and requests user data.
     */
    private AInAppPurchase createAmazon(final AInAppPurchase.Callbacks callbacks, Map<String, String> params) {
        final AInAppPurchase inAppPurchase = new AmazonIAP(mActivityGetter, callbacks);
        inAppPurchase.init();
        return inAppPurchase;
    }

    private AInAppPurchase createGoogle(final AInAppPurchase.Callbacks callbacks, Map<String, String> params) {
        final String appPublicKey = params.get(APP_PUBLIC_KEY);
        final Collection<String> managedSkus = getManagedSkus(params);
        // The exclusive subscription groups parameter is split into a list of lists using "|" and
        // ";" as the two separators given to StringUtils.parseJaggedList.
        final List<List<String>> exclusiveGroups = StringUtils.parseJaggedList(params.get("AINAPPPURCHASE_EXCLUSIVE_SUBSCRIPTION_GROUPS"), "\\|", ";");

        final AInAppPurchase inAppPurchase = new GoogleIAP(mActivityGetter, callbacks, appPublicKey, managedSkus, exclusiveGroups);
        inAppPurchase.init();
        return inAppPurchase;
    }

    private AInAppPurchase createTStore(final AInAppPurchase.Callbacks callbacks, Map<String, String> params) {
        final String appPublicKey = params.get(APP_PUBLIC_KEY);
        // Only the exact string "true" enables a development build; a missing key, "TRUE" or "1"
        // all give false, because TextUtils.equals is null-safe and case-sensitive.
        final boolean developmentBuild = TextUtils.equals(params.get("DEVELOPMENT_BUILD"), "true");

        final Map<String, String> skuMapping = getTStoreSkuMapping(params);
        final Collection<String> managedSkus = getManagedSkus(params);
        final AInAppPurchase inAppPurchase = new TStoreIAP(mActivityGetter, callbacks, appPublicKey, skuMapping, managedSkus, developmentBuild);
        inAppPurchase.init();
        return inAppPurchase;
    }

    /**
     * Splits on "|", lower-cases each item with the English locale, trims it and drops blanks,
     * collecting into a set so duplicates collapse. Example: " Gem_Pack |coins||COINS" gives
     * {"gem_pack", "coins"}. A null input gives an empty set.
     */
    private static Collection<String> getManagedSkus(final String managedItems) {
        final Collection<String> result;
        if (managedItems == null) {
            result = new HashSet<String>();
        } else {
            final String[] array = managedItems.split("\\|");
            result = new HashSet<String>(array.length);
            for (final String item : array) {
                final String trimmed = item.toLowerCase(Locale.ENGLISH).trim();
                if (trimmed.length() > 0) {
                    result.add(trimmed);
                }
            }
        }
        return result;
    }

    private static Collection<String> getManagedSkus(Map<String, String> params) {
        return getManagedSkus(params.get("IAP_MANAGED_ITEMS"));
    }

    /**
     * Uses AINAPPPURCHASE_SKU_MAPPING, falling back to TSTORE_SKU_MAPPING when the first is
     * missing or empty. Entries are separated by "|" and each is "key;value", with both sides
     * trimmed and lower-cased: "Gold;P001|Silver; P002" gives gold→p001 and silver→p002. Fields
     * past the second are ignored. An entry of only ";" splits to zero fields and is skipped, but
     * an entry with one field, such as "Gold" or an empty entry between two "|", throws
     * IllegalArgumentException.
     */
    private static Map<String, String> getTStoreSkuMapping(Map<String, String> params) {
        String mapping = params.get(AINAPPPURCHASE_SKU_MAPPING_KEY);
        if (TextUtils.isEmpty(mapping)) {
            mapping = params.get(TSTORE_SKU_MAPPING_KEY);
        }
        final Map<String, String> result;
        if (TextUtils.isEmpty(mapping)) {
            result = Collections.emptyMap();
        } else {
            result = Common.createMap();
            for (final String entry : mapping.split("\\|")) {
                final String[] partition = entry.split(";");
                if (partition.length != 0) {
                    final int expectedLength = 2;
                    if (partition.length < expectedLength) {
                        final String message = String.format("Expected %d fields, got %d in '%s'", expectedLength, partition.length, entry);
                        throw new IllegalArgumentException(message);
                    }
                    result.put(partition[0].trim().toLowerCase(), partition[1].trim().toLowerCase());
                }
            }
        }
        return result;
    }

    /**
     * BUILD_TYPE is required and matched case-insensitively. A missing key leaves type null, so
     * the first equalsIgnoreCase call throws NullPointerException; any other unrecognised value
     * throws IllegalArgumentException.
     */
    public AInAppPurchase createAInAppPurchase(AInAppPurchase.Callbacks callbacks, Map<String, String> params) {
        final String type = params.get("BUILD_TYPE");
        if (type.equalsIgnoreCase("google")) {
            return createGoogle(callbacks, params);
        }
        if (type.equalsIgnoreCase("amazon")) {
            return createAmazon(callbacks, params);
        }
        if (type.equalsIgnoreCase("tstore")) {
            return createTStore(callbacks, params);
        }
        throw new IllegalArgumentException(String.format("Unknown type '%s'", type));
    }
}
