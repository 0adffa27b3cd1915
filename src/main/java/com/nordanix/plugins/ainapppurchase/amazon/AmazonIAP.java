/*
 * Amazon Appstore backend that turns AInAppPurchase requests into asynchronous PurchasingService
 * calls and converts the SDK's answers, delivered to this object as a PurchasingListener, into
 * library types passed on to Callbacks. init() must run first: it registers this listener and
 * requests user data, and onUserDataResponse stores the user id and reports onConnected.
 * requestPurchase records the SDK request id with its SKU so that a failed purchase response,
 * which has no receipt, can still name the SKU. Owned-item queries start from the beginning of the
 * purchase history and page through updates until the SDK reports no more.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.MiscUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonIAP implements AInAppPurchase, PurchasingListener {
    private final Logger mLog = LoggerFactory.getLogger(getClass());
    private final Callable<Activity> mActivityGetter;
    private final Callbacks mCallbacks;
    private final Context mContext;
    /**
     * Pending purchase request ids mapped to their SKUs. requestPurchase writes each entry, and
     * onPurchaseResponse reads it and replaces the value with null.
     */
    private final Map<String,String> mPurchaseRequestIdToSku;
    private String mUserId;
    /**
     * Largest number of SKUs sent in one getProductData call; queryStoreItems passes it to
     * Common.partition to batch longer lists.
     */
    private static final int MAX_SKU_PER_GET_PRODUCT_DATA = 100;

    public AmazonIAP(Callable<Activity> activityGetter, Callbacks callbacks) {
        Common.require(activityGetter != null, "activityGetter can't be null");
        Common.require(callbacks != null, "callbacks can't be null");

        mActivityGetter = activityGetter;
        // The activity is fetched once here only to take its application context, which is kept
        // instead of the activity. The launch methods fetch the activity again on each call.
        final Activity activity = Common.call(activityGetter);
        mContext = activity.getApplicationContext();
        mCallbacks = callbacks;
        mPurchaseRequestIdToSku = Common.createMap();
    }

    /**
     * Consumable becomes unmanaged, entitled becomes managed and subscription stays subscription;
     * any other type is logged and becomes UNKNOWN.
     */
    private InAppPurchaseType convertIapType(ProductType iapType) {
        final InAppPurchaseType itemType;
        switch (iapType) {
        case CONSUMABLE:
            itemType = InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
            break;
        case SUBSCRIPTION:
            itemType = InAppPurchaseType.SUBSCRIPTION;
            break;
        case ENTITLED:
            itemType = InAppPurchaseType.INAPPPURCHASE_MANAGED;
            break;
        default:
            mLog.error("Unknown item type {}", iapType);
            itemType = InAppPurchaseType.UNKNOWN;
            break;
        }
        return itemType;
    }

    private ItemDescription convertProductData(Product product) {
        return new ItemDescription(product.getSku(), product.getTitle(), product.getDescription(), convertIapType(product.getProductType()), product.getPrice());
    }

    /**
     * Amazon receipts carry no developer payload and no signature, so both Receipt fields are
     * null.
     */
    private Receipt convertReceipt(com.amazon.device.iap.model.Receipt iapReceipt) {
        // The full receipt JSON is kept as the receipt data, and the Amazon receipt id serves as
        // the transaction id.
        final String receiptJson = iapReceipt.toJSON().toString();
        final String sku = iapReceipt.getSku();
        final String transactionId = iapReceipt.getReceiptId();

        final InAppPurchaseType itemType = convertIapType(iapReceipt.getProductType());
        return new Receipt(sku, transactionId, null, receiptJson, null, itemType);
    }

    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
        mLog.trace("confirm({}, {}, {})", token, sku, type);
        // notifyFulfillment expects the Amazon receipt id, so the token must be that id. A null
        // token sends nothing, and sku and type are only logged.
        if (token != null) {
            PurchasingService.notifyFulfillment(token, FulfillmentResult.FULFILLED);
        }
    }

    @Override
    public void destroy() {
        mLog.trace("destroy()");
        // Only the user id is cleared, so getUserId returns null until a later successful user
        // data response.
        mUserId = null;
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public void init() {
        mLog.trace("init()");
        // In sandbox mode, finding the package com.amazon.mas.test aborts init with onFailed, so
        // no listener is registered and onConnected never fires. NameNotFoundException is the
        // normal path that lets init go on.
        if (PurchasingService.IS_SANDBOX_MODE) {
            final PackageManager packageManager = mContext.getPackageManager();
            try {
                packageManager.getPackageInfo("com.amazon.mas.test", 0);
                // the installed Amazon test client only supports IAP v1, so fail here
                mCallbacks.onFailed(new IllegalStateException("You have Amazon Test Client installed, which works only with Amazon IAP v1. Please, uninstall it"));
                return;
            } catch (PackageManager.NameNotFoundException e) {
                // test client not installed
            }
        }
        // The listener must be registered before getUserData so that the response reaches
        // onUserDataResponse on this object.
        PurchasingService.registerListener(mContext, this);
        PurchasingService.getUserData();
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        // All three current capabilities report true; a null capability makes the switch throw
        // NullPointerException, and any other constant throws UnsupportedOperationException.
        switch (capability) {
        case SUBSCRIPTIONS:
        case RATE_THE_GAME:
        case GET_MORE_GAMES:
            return true;
        default:
            final String message = String.format("Unsupported capability: %s", capability);
            throw new UnsupportedOperationException(message);
        }
    }

    @Override
    public boolean isUserPromoEligible() {
        return false;
    }

    @Override
    public void launchGetMoreGames() {
        final String packageName = mContext.getPackageName();
        final Uri uri = Uri.parse(String.format("amzn://apps/android?p=%s&showAll=1", packageName));
        mLog.debug("launchGetMoreGames {}", uri);
        MiscUtils.openUrl(Common.call(mActivityGetter), uri);
    }

    @Override
    public void launchRateTheGame() {
        final String packageName = mContext.getPackageName();
        final Uri uri = Uri.parse("amzn://apps/android?p=" + packageName);
        mLog.debug("launchRateTheGame {}", uri);
        MiscUtils.openUrl(Common.call(mActivityGetter), uri);
    }

    // method of PurchasingListener which got called by Amazon SDK
    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        mLog.trace("onProductDataResponse({})", response);
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        if (status == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // collect both available and unavailable skus
            final List<String> skus = new ArrayList<String>();
            // The SKU list passed on includes unavailable SKUs, while items only describes
            // available products, so skus can be longer than items.
            skus.addAll(response.getProductData().keySet());
            if (response.getUnavailableSkus() != null) {
                skus.addAll(response.getUnavailableSkus());
            }

            final List<ItemDescription> items = new ArrayList<ItemDescription>();
            for (final Product product : response.getProductData().values()) {
                items.add(convertProductData(product));
            }
            mCallbacks.onQueryStoreItemsSuccessful(skus, items);
        } else if (status == ProductDataResponse.RequestStatus.FAILED) {
            // Failures carry a bare exception without a message; NOT_SUPPORTED and any other
            // status go to the last branch.
            mCallbacks.onQueryStoreItemsFailed(new Exception());
        } else { // NOT_SUPPORTED
            mCallbacks.onQueryStoreItemsFailed(new UnsupportedOperationException());
        }
    }

    // method of PurchasingListener which got called by Amazon SDK
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        mLog.trace("onPurchaseResponse({})", response);
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        final String requestId;
        final String sku;
        if (response.getRequestId() != null) {
            requestId = response.getRequestId().toString();
            // put returns the SKU stored by requestPurchase and overwrites it with null. A second
            // response for the same id, an unknown id or a null id therefore gives a null SKU.
            sku = mPurchaseRequestIdToSku.put(requestId, null);
        } else {
            sku = null;
        }
        switch (status) {
        case SUCCESSFUL:
            // On success the SKU comes from the receipt, not the map. A canceled receipt is
            // reported as a failure that still carries the receipt's token and SKU.
            final Receipt receipt = convertReceipt(response.getReceipt());
            if (!response.getReceipt().isCanceled()) {
                mCallbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
            } else {
                mCallbacks.onPurchaseFailed(new Exception("Cancelled"), receipt.token, receipt.sku, ResponseOrigin.PURCHASE_REQUEST);
            }
            break;
        case FAILED:
            mCallbacks.onPurchaseFailed(new Exception(), null, sku, ResponseOrigin.PURCHASE_REQUEST);
            break;
        case INVALID_SKU:
            mCallbacks.onPurchaseFailed(new IllegalArgumentException("Invalid sku"), null, sku, ResponseOrigin.PURCHASE_REQUEST);
            break;
        case ALREADY_PURCHASED:
            mCallbacks.onPurchaseFailed(new IllegalStateException("Already purchased"), null, sku, ResponseOrigin.PURCHASE_REQUEST);
            break;
        case NOT_SUPPORTED:
            mCallbacks.onPurchaseFailed(new UnsupportedOperationException(), null, sku, ResponseOrigin.PURCHASE_REQUEST);
            break;
        // Any status not listed here produces no callback.
        default:
            break;
        }
    }

    // method of PurchasingListener which got called by Amazon SDK
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        mLog.trace("onPurchaseUpdatesResponse({})", response);
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
        case SUCCESSFUL:
            final List<Receipt> receipts = new ArrayList<Receipt>();
            final List<Throwable> errors = new ArrayList<Throwable>();
            // Canceled receipts and receipts that fail to convert go into errors alongside the
            // good receipts, so one bad receipt does not fail the whole page.
            for (final com.amazon.device.iap.model.Receipt iapReceipt : response.getReceipts()) {
                if (!iapReceipt.isCanceled()) {
                    try {
                        receipts.add(convertReceipt(iapReceipt));
                    } catch (RuntimeException e) {
                        errors.add(e);
                    }
                } else {
                    errors.add(new Exception("Cancelled"));
                }
            }
            mCallbacks.onQueryOwnedItemsSuccessful(receipts, errors);
            if (response.hasMore()) {
                // Passing false continues from where the previous page ended, so
                // onQueryOwnedItemsSuccessful fires once per page; with three pages a caller sees
                // three calls and must combine the results.
                PurchasingService.getPurchaseUpdates(false);
            }
            break;
        case FAILED:
            mCallbacks.onQueryOwnedItemsFailed(new Exception());
            break;
        case NOT_SUPPORTED:
            mCallbacks.onQueryOwnedItemsFailed(new UnsupportedOperationException());
            break;
        default:
            break;
        }
    }

    // method of PurchasingListener which got called by Amazon SDK
    @Override
    public void onUserDataResponse(UserDataResponse response) {
        mLog.trace("onUserDataResponse({})", response);
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
        case SUCCESSFUL:
            // The user id is stored before onConnected so getUserId already works inside that
            // callback.
            mUserId = response.getUserData().getUserId();
            mCallbacks.onConnected();
            break;
        case FAILED:
            mCallbacks.onFailed(new Exception());
            break;
        case NOT_SUPPORTED:
            mCallbacks.onFailed(new UnsupportedOperationException());
            break;
        }
    }

    @Override
    public void queryOwnedItems() {
        mLog.trace("queryOwnedItems()");
        try {
            // Passing true restarts from the beginning of the purchase history; later pages are
            // requested from onPurchaseUpdatesResponse. Only exceptions thrown synchronously by
            // the call land in this catch.
            PurchasingService.getPurchaseUpdates(true);
        } catch (RuntimeException e) {
            mCallbacks.onQueryOwnedItemsFailed(e);
        }
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        mLog.trace("queryStoreItems({})", skus);
        // A null list or any null element fails the whole query before any request is sent, naming
        // the index: ["a", null] gives "skus[1] == null".
        if (skus == null) {
            mCallbacks.onQueryStoreItemsFailed(new NullPointerException("skus == null"));
            return;
        }

        for (int i = 0; i < skus.size(); ++i) {
            if (skus.get(i) == null) {
                mCallbacks.onQueryStoreItemsFailed(new NullPointerException(String.format("skus[%d] == null", i)));
                return;
            }
        }

        try {
            // Each batch is a separate request, so onProductDataResponse and
            // onQueryStoreItemsSuccessful fire once per batch, and the HashSet drops duplicate
            // SKUs within a batch. If a later batch throws, the batches already sent still get
            // their responses.
            for (final List<String> batch : Common.partition(skus, MAX_SKU_PER_GET_PRODUCT_DATA)) {
                PurchasingService.getProductData(new HashSet<String>(batch));
            }
        } catch (RuntimeException e) {
            mCallbacks.onQueryStoreItemsFailed(e);
        }
    }

    @Override
    public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
        mLog.trace("requestPurchase({}, {}, {})", sku, type, developerPayload);
        if (sku == null) {
            mCallbacks.onPurchaseFailed(new NullPointerException("sku == null"), null, null, ResponseOrigin.PURCHASE_REQUEST);
        } else {
            try {
                // The request id is recorded after purchase returns; the answer arrives later in
                // onPurchaseResponse, which looks the SKU up by this id.
                final String requestId = PurchasingService.purchase(sku).toString();
                mPurchaseRequestIdToSku.put(requestId, sku);
            } catch (RuntimeException e) {
                mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
            }
        }
    }

    @Override
    public void validateSkus(List<String> skus) {
        mLog.trace("validateSkus({})", skus);
        // ignore
    }
}
