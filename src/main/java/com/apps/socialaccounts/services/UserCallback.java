package com.apps.socialaccounts.services;

/**
 * Receives the address of the sign-in page to load.
 */
public interface UserCallback {
    void onUserSelected(String url);

}
