/*
 * Item kinds with fixed integer codes for passing across a numeric interface. The codes are not
 * contiguous, and fromInt maps any unmatched code, such as 2 or 4, to UNKNOWN instead of throwing.
 */
package com.nordanix.plugins.ainapppurchase;

public enum InAppPurchaseType {
    UNKNOWN(0),
    INAPPPURCHASE(1),

    INAPPPURCHASE_MANAGED(3),
    INAPPPURCHASE_UNMANAGED(5),
    SUBSCRIPTION(8),
    ;

    private final int value;

    private InAppPurchaseType(int value) {
        this.value = value;
    }

    public static InAppPurchaseType fromInt(int i) {
        for (final InAppPurchaseType type : InAppPurchaseType.values()) {
            if (type.toInt() == i) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public int toInt() {
        return value;
    }
}
