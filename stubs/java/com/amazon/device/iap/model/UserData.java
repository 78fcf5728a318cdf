package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon's in-app purchasing SDK, which is not served here: the store's user.
 */
public final class UserData {

    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }
}
