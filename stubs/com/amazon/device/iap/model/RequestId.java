// Stand-in for Amazon IAP v2's RequestId: names one request; its text is a fresh UUID.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
