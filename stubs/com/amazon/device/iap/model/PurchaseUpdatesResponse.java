// Stand-in for Amazon IAP v2's PurchaseUpdatesResponse: one page of the user's receipts.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Unlike the SDK's PurchaseUpdatesResponse, this stub carries no request id.
 */
public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus status;
    private final List<Receipt> receipts;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts, boolean hasMore) {
        this.status = status;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
