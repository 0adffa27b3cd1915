/*
 * Implements AInAppPurchase on top of the T Store plugin through IabHelper. init must deliver a
 * plugin before other store calls, since every request is sent through mPlugin, and destroy
 * releases it. SKUs from the app are translated to store product IDs through mSkuToIdMapping and
 * back through its inverse, and results reach the app only through mCallbacks. A synchronized map
 * of owned items holds a token per SKU: purchases and owned-item queries fill it, confirming a
 * consumable removes an entry, and requestPurchase refuses an SKU that is still listed.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.app.Activity;
import android.text.TextUtils;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.MiscUtils;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Implementation of the AInAppPurchase interface that talks to T Store.
 */
public class TStoreIAP implements AInAppPurchase {
    /**
     * Sent as api_version in every payment request.
     */
    private static final int API_VERSION = 3;

    /**
     * Counter for tokens made by generateToken, so each SKU that first appears in a history query
     * gets a distinct token.
     */
    private final AtomicInteger mCurrentToken;
    private final Callable<Activity> mActivityGetter;
    private final AInAppPurchase.Callbacks mCallbacks;
    private final String mAppKey;
    /**
     * Both maps are built once in the constructor and only read afterwards; mIdToSkuMapping turns
     * IDs found in store replies back into SKUs.
     */
    private final Map<String, String> mSkuToIdMapping;
    private final Map<String, String> mIdToSkuMapping;
    private final boolean mDevelopment;
    /**
     * SKUs the app treats as managed; whether an SKU is in here is passed to MiscUtils.adjustType
     * when receipts are built.
     */
    private final Collection<String> mManagedItems;

    /**
     * SKU to token for items held as owned; read and written only through the synchronized methods
     * below.
     */
    private final Map<String, String> mOwnedItems;

    private final Logger mLog = LoggerFactory.getLogger(getClass());

    /**
     * Null until the Observable in init delivers a plugin, and again after destroy; IabHelper
     * rejects requests made with a null plugin.
     */
    private IapPlugin mPlugin;

    public TStoreIAP(Callable<Activity> activityGetter, Callbacks callbacks, String appKey,
            Map<String, String> skuToIdMapping, Collection<String> managedItems,
            boolean development) {
        Common.require(appKey != null, "appKey == null");

        mActivityGetter = activityGetter;
        mCallbacks = callbacks;
        // The caller's map is copied, so changing it later does not affect this instance.
        mSkuToIdMapping = Common.createMap();
        mSkuToIdMapping.putAll(skuToIdMapping);
        mIdToSkuMapping = invertMap(mSkuToIdMapping);
        mOwnedItems = Common.createMap();
        mAppKey = appKey;
        mDevelopment = development;
        mManagedItems = new HashSet<>(managedItems);
        mCurrentToken = new AtomicInteger();
    }

    /**
     * Runs after a successful consume, so a later requestPurchase for the same SKU is allowed
     * again.
     */
    private synchronized void consumeItem(String assetId) {
        mOwnedItems.remove(assetId);
    }

    /**
     * Keeps the input order and drops unmapped SKUs with a warning, e.g. [a, x] where only a is
     * mapped gives a single ID.
     */
    private List<String> convertSKUsToIds(List<String> skus) {
        List<String> ids = new ArrayList<String>();
        for (String sku : skus) {
            String id = mSkuToIdMapping.get(sku);
            if (id != null) {
                ids.add(id);
            } else {
                mLog.warn("Unknown SKU \"{}\" - ignore", sku);
            }
        }
        return ids;
    }

    /**
     * Returns the stored token for an SKU, or else makes one from the counter (the first two new
     * SKUs get FAKE_0 and FAKE_1) and stores it, so later queries return the same token.
     */
    private synchronized String generateToken(String assetId) {
        String token = mOwnedItems.get(assetId);
        if (token == null) {
            int i = mCurrentToken.getAndIncrement();
            token = String.format(Locale.ENGLISH, "FAKE_%d", i);
            mOwnedItems.put(assetId, token);
        }
        return token;
    }

    private synchronized boolean hasItem(String assetId) {
        return mOwnedItems.containsKey(assetId);
    }

    /**
     * If two SKUs map to the same ID, only one of them is kept as that ID's SKU.
     */
    private static Map<String, String> invertMap(Map<String, String> map) {
        Map<String, String> inverse = Common.createMap();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            inverse.put(entry.getValue(), entry.getKey());
        }
        return inverse;
    }

    /**
     * Replaces any earlier token for the SKU with the one from the purchase reply.
     */
    private synchronized String setToken(String assetId, String token) {
        mOwnedItems.put(assetId, token);
        return token;
    }

    /**
     * Only unmanaged items are consumed at the store, through a change_product_properties request
     * with action subtract_points for the mapped ID. The reply is parsed and validated, but its
     * result code is not filtered, so any reply that gets that far completes the stream and
     * removes the local ownership entry; an error only logs and keeps the entry.
     */
    @Override
    public void confirm(String token, final String assetId,
            InAppPurchaseType inAppPurchaseType) {
        mLog.trace("confirm({}, {}, {})", token, assetId, inAppPurchaseType);
        if (inAppPurchaseType != InAppPurchaseType.INAPPPURCHASE_UNMANAGED) {
            mLog.debug("Item {} is not consumable - ignore", assetId);
            return;
        }
        String id = mSkuToIdMapping.get(assetId);
        if (id == null) {
            mLog.warn("Failed to map SKU \"{}\" to Id - ignore", assetId);
            return;
        }
        IabHelper.sendCommandRequest(mPlugin, IabHelper.buildRequest(mAppKey,
                "change_product_properties",
                "subtract_points", Collections.singletonList(id))).map(
                IabHelper.RESPONSE_PARSER).subscribe(new Observer<JSONResponse>() {

            @Override
            public void onCompleted() {
                consumeItem(assetId);
            }

            @Override
            public void onError(Throwable e) {
                mLog.error("confirm() failed", e);
            }

            // The reply content is not needed; completion alone triggers consumeItem.
            @Override
            public void onNext(JSONResponse response) {
            }
        });
    }

    /**
     * Calls exit on the plugin and clears the field; nothing happens if init never delivered one,
     * and a new init is needed before further requests.
     */
    @Override
    public void destroy() {
        mLog.trace("destroy()");
        if (mPlugin != null) {
            mPlugin.exit();
            mPlugin = null;
        }
    }

    @Override
    public String getUserId() {
        return null;
    }

    /**
     * Uses the Activity from mActivityGetter as the Context and picks the "development" or
     * "release" environment. The plugin is stored before onConnected, so code run from that
     * callback can already send requests; errors from the Observable go to onFailed.
     */
    @Override
    public void init() {
        mLog.trace("init()");
        IabHelper.getPlugin(Common.call(mActivityGetter), mDevelopment ? "development"
                : "release").subscribe(new Action1<IapPlugin>() {
            @Override
            public void call(IapPlugin plugin) {
                mPlugin = plugin;
                mCallbacks.onConnected();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable t) {
                mCallbacks.onFailed(t);
            }
        });
    }

    /**
     * The three listed capabilities are reported as unavailable; any other capability throws
     * UnsupportedOperationException instead of returning.
     */
    @Override
    public boolean isSupported(StoreCapability capability) {
        switch (capability) {
            case GET_MORE_GAMES:
            case RATE_THE_GAME:
            case SUBSCRIPTIONS:
                return false;
            default:
                String message = String.format("Unsupported capability: %s", capability);
                throw new UnsupportedOperationException(message);
        }
    }

    @Override
    public boolean isUserPromoEligible() {
        return false;
    }

    @Override
    public void launchGetMoreGames() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchRateTheGame() {
        throw new UnsupportedOperationException();
    }

    /**
     * Asks for the purchase history with a null product list, so the request has no product_id
     * key. Result codes 0 and 3001 both count as success; any other outcome is only logged and no
     * callback is made.
     */
    @Override
    public void queryOwnedItems() {
        mLog.trace("queryOwnedItems()");
        IabHelper.sendCommandRequest(mPlugin,
                IabHelper.buildRequest(mAppKey, "request_purchase_history", null)).map(
                IabHelper.RESPONSE_PARSER).map(
                IabHelper.failUnlessErrorCode(Arrays.asList(0, 3001)))
                .subscribe(new Action1<JSONResponse>() {
                    @Override
                    public void call(JSONResponse response) {
                        List<String> skus = new ArrayList<String>();
                        List<InAppPurchaseType> types = new ArrayList<InAppPurchaseType>();
                        if (response.result.products != null) {
                            for (JSONResponse.Product product : response.result.products) {
                                // Entries whose validity is 0, including those with no validity
                                // field, are not reported as owned.
                                if (product.validity != 0) {
                                    String sku = mIdToSkuMapping.get(product.id);
                                    if (sku == null) {
                                        mLog.warn("Unknown product ID: \"{}\" - ignore", product.id);
                                        continue;
                                    }
                                    skus.add(sku);

                                    // Consumable and non-consumable kinds both map to
                                    // INAPPPURCHASE here, before MiscUtils.adjustType is applied
                                    // with whether the SKU is in mManagedItems.
                                    InAppPurchaseType type = InAppPurchaseType.UNKNOWN;
                                    if (product.kind.equals("consumable") ||
                                            product.kind.equals("non-consumable")) {
                                        type = InAppPurchaseType.INAPPPURCHASE;
                                    }
                                    types.add(type);
                                }
                            }
                        }

                        // skus and types are filled together, so index i refers to the same
                        // product in both lists.
                        int count = skus.size();
                        List<Receipt> ownedItems = new ArrayList<Receipt>();
                        for (int i = 0; i < count; ++i) {
                            String assetId = skus.get(i);
                            // No token is read from the history reply; each owned SKU gets its
                            // stored or a newly made token, which also marks it as owned for
                            // requestPurchase.
                            String token = generateToken(assetId);
                            ownedItems
                                    .add(new Receipt(assetId, token, null, null, null, MiscUtils
                                            .adjustType(types.get(i), mManagedItems
                                                    .contains(assetId))));
                        }
                        // The second list is always passed empty.
                        mCallbacks.onQueryOwnedItemsSuccessful(ownedItems, Collections.emptyList());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        mLog.error("queryOwnedItems() failed", t);
                    }
                });
    }

    /**
     * Unmapped SKUs are dropped, the IDs are split with Common.partition(ids, 40), and each batch
     * is sent as its own request_product_info command. flatMap merges the replies and toList
     * gathers every description into one success callback, while a failure in any batch, including
     * a code other than 0, ends the whole query with onQueryStoreItemsFailed.
     */
    @Override
    public void queryStoreItems(final List<String> skus) {
        mLog.trace("queryStoreItems({})", skus);
        List<String> ids = convertSKUsToIds(skus);
        Iterable<List<String>> batches = Common.partition(ids, 40);
        Observable.from(batches)
                .flatMap(new Func1<List<String>, Observable<IapResponse>>() {
                    @Override
                    public Observable<IapResponse> call(List<String> batch) {
                        return IabHelper.sendCommandRequest(mPlugin, IabHelper.buildRequest(mAppKey,
                                "request_product_info", batch));
                    }
                })
                .map(IabHelper.RESPONSE_PARSER)
                .map(
                        IabHelper.failUnlessErrorCode(Collections
                                .singletonList(0)))
                .flatMapIterable(new Func1<JSONResponse, Iterable<ItemDescription>>() {
                    @Override
                    public Iterable<ItemDescription> call(JSONResponse response) {
                        List<ItemDescription> descriptions = new ArrayList<ItemDescription>();
                        // products is never null after parsing, and for this method with code 0
                        // (which failUnlessErrorCode has just required) validate has ensured each
                        // product has a name and a kind.
                        for (JSONResponse.Product product : response.result.products) {
                            String sku = mIdToSkuMapping.get(product.id);
                            if (sku == null) {
                                mLog.warn("Unknown product ID {} - ignore", product.id);
                                continue;
                            }

                            String kind = product.kind;
                            // For example price 1100 gives "₩1100"; the same whole number is also
                            // passed as a double with the currency KRW.
                            String price = String.format(Locale.ENGLISH, "\u20A9%d", product.price);
                            // consumable becomes unmanaged, non-consumable becomes managed, and
                            // any other kind becomes UNKNOWN.
                            InAppPurchaseType type = kind.equals("consumable") ?
                                    InAppPurchaseType.INAPPPURCHASE_UNMANAGED : kind
                                            .equals("non-consumable") ? InAppPurchaseType.INAPPPURCHASE_MANAGED
                                            : InAppPurchaseType.UNKNOWN;
                            descriptions.add(new ItemDescription(
                                    sku,
                                    product.name,
                                    null,
                                    type,
                                    price,
                                    Double.valueOf(product.price),
                                    "KRW"));
                        }
                        return descriptions;
                    }
                })
                .toList().subscribe(new Action1<List<ItemDescription>>() {
                    @Override
                    public void call(List<ItemDescription> descriptions) {
                        // Reports the SKUs as they were requested, including any that had no
                        // mapping.
                        mCallbacks.onQueryStoreItemsSuccessful(skus, descriptions);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        mCallbacks.onQueryStoreItemsFailed(t);
                    }
                });
    }

    /**
     * The checks run in order, type, then local ownership, then mapping, and each failure goes to
     * onPurchaseFailed without a store call; only INAPPPURCHASE is accepted. The payment request
     * is joined by Common.str into a query string such as appid=K&product_id=P&api_version=3.
     */
    @Override
    public void requestPurchase(final String assetId, final InAppPurchaseType type, String developerPayload) {
        mLog.trace("requestPurchase({}, {}, {})", assetId, type, developerPayload);
        if (type != InAppPurchaseType.INAPPPURCHASE) {
            mCallbacks.onPurchaseFailed(new UnsupportedOperationException("Unsupported item type: "
                    + type), null, assetId, ResponseOrigin.PURCHASE_REQUEST);
            return;
        }
        if (hasItem(assetId)) {
            String message = String.format(
                    "Item '%s' already owned, If it's unmanaged, it must be confirmed first",
                    assetId);
            mCallbacks.onPurchaseFailed(new IllegalStateException(message), null, assetId,
                    ResponseOrigin.PURCHASE_REQUEST);
            return;
        }

        String id = mSkuToIdMapping.get(assetId);
        if (id == null) {
            String message = String.format("Unknown SKU '%s", assetId);
            mCallbacks.onPurchaseFailed(new IllegalStateException(message), null, assetId,
                    ResponseOrigin.PURCHASE_REQUEST);
            return;
        }
        String request = Common.str("appid=", mAppKey, "&product_id=", id, "&api_version=",
                API_VERSION);
        IabHelper.sendPaymentRequest(mPlugin, request).map(IabHelper.RESPONSE_PARSER).map(
                new Func1<JSONResponse, JSONResponse>() {
                    @Override
                    public JSONResponse call(JSONResponse response) {
                        // Code 0 passes, 9100 becomes CancellationException so that the error
                        // handler can report a cancel, and any other code fails with "code,
                        // message".
                        int code = response.result.getIntCode();
                        switch (code) {
                            case 0:
                                return response;
                            case 9100:
                                throw new CancellationException();
                            default:
                                throw IabHelper.exceptionWithErrorCode(response);
                        }
                    }
                }).subscribe(new Action1<JSONResponse>() {
            @Override
            public void call(JSONResponse response) {
                InAppPurchaseType purchaseType = MiscUtils.adjustType(type,
                        mManagedItems.contains(assetId));
                String receiptData = response.result.receipt;
                // The token from the reply replaces any stored one, so the SKU counts as owned
                // until confirm removes it.
                String token = setToken(assetId, response.result.token);
                Receipt receipt = new Receipt(assetId, token, null, receiptData, null, purchaseType);
                mCallbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable t) {
                // The CancellationException raised by the code check goes to onPurchaseCancelled;
                // every other error, including parse failures and the Bundle check in IabHelper,
                // goes to onPurchaseFailed.
                if (t instanceof CancellationException) {
                    mCallbacks.onPurchaseCancelled(assetId);
                } else {
                    mCallbacks.onPurchaseFailed(t, null, assetId, ResponseOrigin.PURCHASE_REQUEST);
                }
            }
        });
    }

    /**
     * Throws for a null list or for a null entry, naming its index, e.g. "skus[2] == null";
     * otherwise it collects every unmapped SKU and throws once, e.g. "Unknown SKUs: x, y".
     */
    @Override
    public void validateSkus(List<String> skus) {
        mLog.trace("validateSkus({})", skus);
        Common.require(skus != null, "skus == null");
        List<String> unknownSkus = new ArrayList<String>();
        int index = 0;
        for (String sku : skus) {
            Common.require(sku != null, String.format("skus[%d] == null", index));
            // index goes up only after the null check, so the message names the position of the
            // current element.
            ++index;
            if (!mSkuToIdMapping.containsKey(sku)) {
                unknownSkus.add(sku);
            }
        }
        if (!unknownSkus.isEmpty()) {
            String skuString = TextUtils.join(", ", unknownSkus);
            throw new IllegalStateException("Unknown SKUs: " + skuString);
        }
    }
}
