package com.apps.socialaccounts.services;

/**
 * Outcome of followUser and unfollowUser; the defaults report failure with status 0.
 */
public interface StatusCallback {
    void onSuccess(String id,  Object response);
    void onFailure(int statusCode, String errors);

}
