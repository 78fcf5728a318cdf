/*
 * Result of an asynchronous call: either a result object, or a status code and message.
 */
package com.apps.socialaccounts.services;

public interface ResultCallback {
    void onSuccess(Object statuses);
    void onFailure(int statusCode, String errors);

}
