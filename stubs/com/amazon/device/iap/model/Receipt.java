// Stand-in for Amazon IAP v2's Receipt: one purchase of the user.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no purchase or cancel date, unlike Amazon's Receipt, which also gives them through
 * getPurchaseDate and getCancelDate.
 */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final boolean canceled;

    public Receipt(String receiptId, String sku, ProductType productType, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("receiptId", receiptId).put("sku", sku).put("itemType", productType)
                    .put("canceled", canceled);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
