package com.apps.socialaccounts.services;

/**
 * Receives the id of a user once one has been selected.
 */
public interface UserCallback {
    void onUserSelected(String userId);

}
