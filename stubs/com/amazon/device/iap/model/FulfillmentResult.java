// Stand-in for Amazon IAP v2's FulfillmentResult.
package com.amazon.device.iap.model;

/**
 * No UNAVAILABLE here, unlike the IAP v2 enum.
 */
public enum FulfillmentResult {
    FULFILLED
}
