/*
 * Notified by username when a user is unfollowed or followed.
 */
package com.apps.socialaccounts.services;

public interface ProfileListener {

    void onUnfollowed(String username);
    void onFollowed(String username);

}
