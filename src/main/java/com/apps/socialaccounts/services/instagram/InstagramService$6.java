package com.apps.socialaccounts.services.instagram;

import android.util.Log;

import com.apps.socialaccounts.services.FollowService;
import com.apps.socialaccounts.services.StatusCallback;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a follow reply. Every outcome becomes either a status for userId or one of the
 * FollowService error codes.
 */
class InstagramService$6 extends JsonHttpResponseHandler {

            final InstagramService service;
            final StatusCallback callback;
            final String userId;
           InstagramService$6(InstagramService service, StatusCallback callback, String userId) {
                this.service = service;
                this.callback = callback;
                this.userId = userId;
           }
           @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any outgoing status other than "follows" or "requested" counts as none.
                    String status = FollowService.STATUS_NONE_VALUE;
                    if (response.getJSONObject("data").getString("outgoing_status").equals("follows")) {
                        status = FollowService.FOLLOWS_STATUS;
                    }
                    else if (response.getJSONObject("data").getString("outgoing_status").equals("requested")) {
                        status = FollowService.REQUESTED_STATUS;
                    }

                    // A status is reported only when meta.code is 200. Any other code, or a parse
                    // error, gives ERROR_TEMPORARY with a message.
                    if (response.getJSONObject("meta").getInt("code") == 200) {
                        if (callback != null) {
                            callback.onSuccess(userId, status);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (callback != null) {
                    callback.onFailure(FollowService.ERROR_TEMPORARY, "Unable to follow. Try again later");
                }
            }

           @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // With no JSON body, the callback gets a general error with no text, and the
                // listener shows a message.
                if (errorResponse == null) {
                    if (callback != null) {
                        callback.onFailure(FollowService.ERROR_GENERAL, null);
                    }
                    if (service.serviceListener != null) {
                        service.serviceListener.showErrorMessage("Unable to follow. Try again later");
                    }
                }
                else {
                    // A 404 is reported as not found before the body is read, and nothing is
                    // shown.
                    if (statusCode == 404) {
                        if (callback != null) {
                            callback.onFailure(FollowService.ERROR_NOT_FOUND, null);
                        }
                    }
                    else {
                        try {
                            String errorText = null;
                            String errorType = null;

                            Log.e("InstagramService", "got " + statusCode + " status with error follow response " + errorResponse.toString());

                            // The error details are either nested in "meta" or at the top level
                            if (errorResponse.has("meta")) {
                                if (errorResponse.getJSONObject("meta").has("error_message")) {
                                    errorText = errorResponse.getJSONObject("meta").getString("error_message");
                                }
                                if (errorResponse.getJSONObject("meta").has("error_type")) {
                                    errorType = errorResponse.getJSONObject("meta").getString("error_type");
                                }
                            }
                            else {
                                if (errorResponse.has("error_message")) {
                                    errorText = errorResponse.getString("error_message");
                                }
                                if (errorResponse.has("error_type")) {
                                    errorType = errorResponse.getString("error_type");
                                }
                            }

                            // The checks run in order: not found, then the temporary cases that
                            // show their text, then silent temporary types, then general errors
                            // with text.
                            if (errorType != null) {
                                if (errorType.equals("APINotFoundError")) {
                                    if (callback != null) {
                                        callback.onFailure(FollowService.ERROR_NOT_FOUND, null);
                                    }
                                }
                                else if (errorText != null && (statusCode == 400 || errorType.equals("OAuthRateLimitException") || errorText.equals("You can't follow any more people."))) {
                                    if (callback != null) {
                                        callback.onFailure(FollowService.ERROR_TEMPORARY, null);
                                    }
                                    if (service.serviceListener != null) {
                                        service.serviceListener.showErrorMessage(errorText);
                                    }
                                }
                                else if (errorType.equals("APIError") || errorType.equals("APINotAllowedError")) {
                                    if (callback != null) {
                                        callback.onFailure(FollowService.ERROR_TEMPORARY, null);
                                    }
                                }
                                else if (errorText != null) {
                                    if (callback != null) {
                                        // This is the only branch that passes the text to the
                                        // callback. It is shown with showError, not
                                        // showErrorMessage.
                                        callback.onFailure(FollowService.ERROR_GENERAL, errorText);
                                    }
                                    if (service.serviceListener != null) {
                                        service.serviceListener.showError(errorText);
                                    }
                                }
                                else {
                                    if (callback != null) {
                                        callback.onFailure(FollowService.ERROR_TEMPORARY, null);
                                    }
                                }
                            }
                            else {
                                // A body with no error type is treated as temporary.
                                if (callback != null) {
                                    callback.onFailure(FollowService.ERROR_TEMPORARY, null);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while reading the body ends as temporary, with a
                            // generic message.
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(FollowService.ERROR_TEMPORARY, null);
                            }
                            if (service.serviceListener != null) {
                                service.serviceListener.showErrorMessage("Unable to follow. Try again later");
                            }
                        }
                    }
                }
            }
           @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // Plain-text failures give ERROR_GENERAL with a message, and the listener is not
                // told.
                if (callback != null) {
                    callback.onFailure(FollowService.ERROR_GENERAL, "Unable to follow. Try again later");
                }
            }


    }
