package com.apps.socialaccounts.services.instagram;

import com.apps.socialaccounts.services.FollowService;
import com.apps.socialaccounts.services.StatusCallback;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles an unfollow reply. It uses the same error ordering as InstagramService$6, with its own
 * status mapping and messages.
 */
class InstagramService$7 extends JsonHttpResponseHandler {

            final InstagramService service;
            final StatusCallback callback;
            final String userId;
           InstagramService$7(InstagramService service, StatusCallback callback, String userId) {
                this.service = service;
                this.callback = callback;
                this.userId = userId;
           }
           @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any outgoing status except "none" counts as follows. For example,
                    // "requested" is reported as follows.
                    String status = FollowService.FOLLOWS_STATUS;
                    if (response.getJSONObject("data").getString("outgoing_status").equals("none")) {
                        status = FollowService.STATUS_NONE_VALUE;
                    }

                    // A status is reported only when meta.code is 200. Any other code, or a parse
                    // error, gives ERROR_TEMPORARY.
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
                    callback.onFailure(FollowService.ERROR_TEMPORARY, "Unable to unfollow. Try again later");
                }
            }

           @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse == null) {
                    if (callback != null) {
                        callback.onFailure(FollowService.ERROR_GENERAL, null);
                    }
                    if (service.serviceListener != null) {
                        service.serviceListener.showErrorMessage("Unable to unfollow. Try again later");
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
                            // The text comes from getErrorMessage; only the error type is read
                            // from the body here.
                            String errorText = service.getErrorMessage(errorResponse);
                            String errorType = null;

                            // The error type is either nested in "meta" or at the top level
                            if (errorResponse.has("meta")) {
                                if (errorResponse.getJSONObject("meta").has("error_type")) {
                                    errorType = errorResponse.getJSONObject("meta").getString("error_type");
                                }
                            }
                            else {
                                if (errorResponse.has("error_type")) {
                                    errorType = errorResponse.getString("error_type");
                                }
                            }

                            if (errorType != null) {
                                if (errorType.equals("APINotFoundError")) {
                                    if (callback != null) {
                                        callback.onFailure(FollowService.ERROR_NOT_FOUND, null);
                                    }
                                }
                                else if (errorText != null && (errorType.equals("OAuthRateLimitException") || errorText.equals("You can't follow any more people."))) {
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
                                    // The callback gets no text here. The text reaches the user
                                    // only through showError.
                                    if (callback != null) {
                                        callback.onFailure(FollowService.ERROR_GENERAL, null);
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
                                if (callback != null) {
                                    callback.onFailure(FollowService.ERROR_TEMPORARY, null);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while reading the body ends as temporary, with a
                            // generic unfollow message.
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(FollowService.ERROR_TEMPORARY, null);
                            }
                            if (service.serviceListener != null) {
                                service.serviceListener.showErrorMessage("Unable to unfollow. Try again later");
                            }
                        }
                    }
                }
            }
           @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (callback != null) {
                    // Plain-text failures reach both the callback, as a general error without
                    // text, and the listener.
                    callback.onFailure(FollowService.ERROR_GENERAL, null);
                }
                if (service.serviceListener != null) {
                    service.serviceListener.showErrorMessage("Unable to unfollow. Try again later");
                }
            }


    }
