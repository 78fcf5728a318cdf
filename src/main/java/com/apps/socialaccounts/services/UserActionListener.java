package com.apps.socialaccounts.services;

/**
 * Outcome of an action on one user, such as lookUpRelationship.
 */
public interface UserActionListener {
    void onSuccess(String userId, String status);
    void onFailure(int statusCode, String response);

}
