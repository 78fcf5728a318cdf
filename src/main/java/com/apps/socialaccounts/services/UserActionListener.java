package com.apps.socialaccounts.services;

/**
 * Outcome of an action on one user, such as lookUpRelationship.
 */
public interface UserActionListener {
    void onSuccess(String incomingStatus, String outgoingStatus);
    void onFailure(int statusCode, String response);

}
