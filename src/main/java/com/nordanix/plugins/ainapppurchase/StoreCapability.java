/*
 * Store features a backend can report through isSupported, each with a fixed integer code. fromInt
 * throws IllegalArgumentException for any code other than 1, 4 or 5.
 */
package com.nordanix.plugins.ainapppurchase;

public enum StoreCapability {
    SUBSCRIPTIONS(1),
    RATE_THE_GAME(4),
    GET_MORE_GAMES(5),
    ;
    private final int mValue;

    private StoreCapability(int value) {
        mValue = value;
    }

    public static StoreCapability fromInt(int value) {
        for (final StoreCapability capability : values()) {
            if (capability.mValue == value) {
                return capability;
            }
        }
        throw new IllegalArgumentException("Unsupported value "+value);
    }
}
