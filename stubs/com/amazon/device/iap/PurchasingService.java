// Stand-in for Amazon IAP v2's PurchasingService (the Amazon Appstore's purchasing, reached through
// its SDK). Like the SDK it answers each request later, on the main thread, through the registered
// PurchasingListener. It answers from state the run or a test gives it: the signed-in user
// (setUserId), the catalogue (addProduct) and the user's receipts (addReceipt). A purchase is unpaid
// (FAILED) unless a test's own call approveNextPurchase() lets the next one succeed.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    /** True when the app talks to the sandbox (App Tester) instead of the Appstore; the run sets it. */
    public static boolean IS_SANDBOX_MODE;

    private static final int MAX_SKUS = 100;
    private static final int PAGE_SIZE = 10;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, Product> catalogue = new LinkedHashMap<String, Product>();
    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static final Set<String> fulfilled = new HashSet<String>();
    private static PurchasingListener listener;
    private static String userId;
    private static boolean nextPurchaseApproved;
    private static int updatesCursor;

    private PurchasingService() {
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void addProduct(String sku, String productType, String title, String description,
            String price) {
        catalogue.put(sku, new Product(sku, ProductType.valueOf(productType), title, description, price));
    }

    public static synchronized void addReceipt(String sku, boolean canceled) {
        // Receipt ids in this stub are built from the sku and a running count, unlike the
        // Appstore's opaque ids, and the sku must already be in the catalogue.
        receipts.add(new Receipt("receipt." + sku + "." + receipts.size(), sku, catalogue.get(sku).getProductType(),
                canceled));
    }

    public static synchronized void approveNextPurchase() {
        nextPurchaseApproved = true;
    }

    /** Forgets the user, catalogue, receipts and listener. */
    public static synchronized void reset() {
        catalogue.clear();
        receipts.clear();
        fulfilled.clear();
        listener = null;
        userId = null;
        nextPurchaseApproved = false;
        IS_SANDBOX_MODE = false;
    }

    /**
     * This stub ignores the context, which the SDK uses to reach the Appstore, and keeps only the
     * listener; each later answer goes to the listener that was registered when its request was
     * made.
     */
    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static RequestId answerLater(final Runnable answer) {
        handler.post(answer);
        return new RequestId();
    }

    public static synchronized RequestId getUserData() {
        final UserData user = userId == null ? null : new UserData(userId);
        final PurchasingListener to = listener;
        return answerLater(new Runnable() {
            @Override
            public void run() {
                to.onUserDataResponse(new UserDataResponse(user == null ? UserDataResponse.RequestStatus.FAILED
                        : UserDataResponse.RequestStatus.SUCCESSFUL, user));
            }
        });
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        if (skus.size() > MAX_SKUS) {
            throw new IllegalArgumentException("More than " + MAX_SKUS + " skus");
        }
        final Map<String, Product> found = new HashMap<String, Product>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                found.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        final PurchasingListener to = listener;
        return answerLater(new Runnable() {
            @Override
            public void run() {
                to.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                        found, unavailable));
            }
        });
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku) && !receipt.isCanceled()
                    && (receipt.getProductType() != ProductType.CONSUMABLE || !fulfilled.contains(receipt.getReceiptId()))) {
                return true;
            }
        }
        return false;
    }

    public static synchronized RequestId purchase(String sku) {
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (!catalogue.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (owns(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (nextPurchaseApproved) {
            addReceipt(sku, false);
            receipt = receipts.get(receipts.size() - 1);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        } else {
            status = PurchaseResponse.RequestStatus.FAILED;
        }
        nextPurchaseApproved = false;
        final PurchasingListener to = listener;
        final RequestId requestId = new RequestId();
        final PurchaseResponse response = new PurchaseResponse(requestId, status, receipt);
        handler.post(new Runnable() {
            @Override
            public void run() {
                to.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    /** The user's receipts, PAGE_SIZE a page; reset starts again from the first. */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        if (reset) {
            updatesCursor = 0;
        }
        final List<Receipt> page = new ArrayList<Receipt>();
        for (; updatesCursor < receipts.size() && page.size() < PAGE_SIZE; updatesCursor++) {
            Receipt receipt = receipts.get(updatesCursor);
            if (receipt.getProductType() != ProductType.CONSUMABLE || !fulfilled.contains(receipt.getReceiptId())) {
                page.add(receipt);
            }
        }
        final boolean hasMore = updatesCursor < receipts.size();
        final PurchasingListener to = listener;
        return answerLater(new Runnable() {
            @Override
            public void run() {
                to.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, page, hasMore));
            }
        });
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            fulfilled.add(receiptId);
        }
    }
}
