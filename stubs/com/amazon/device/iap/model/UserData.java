// Stand-in for Amazon IAP v2's UserData: the signed-in Appstore user.
package com.amazon.device.iap.model;

/**
 * Carries only the user id; Amazon's UserData also gives the marketplace.
 */
public final class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
