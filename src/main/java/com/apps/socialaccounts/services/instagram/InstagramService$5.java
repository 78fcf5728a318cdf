package com.apps.socialaccounts.services.instagram;

import com.apps.socialaccounts.model.UserInfo;
import com.apps.socialaccounts.services.FollowService;
import com.apps.socialaccounts.services.UserActionListener;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a relationship lookup. It reports both statuses to the listener and, when updateStatuses
 * is set, stores them for userInfo.
 */
class InstagramService$5 extends JsonHttpResponseHandler {

            final InstagramService service;
            final Boolean updateStatuses;
            final UserInfo userInfo;
            final UserActionListener listener;
           InstagramService$5(InstagramService service, Boolean updateStatuses, UserInfo userInfo, UserActionListener listener) {
                this.service = service;
                this.updateStatuses = updateStatuses;
                this.userInfo = userInfo;
                this.listener = listener;
           }
           @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String outgoingStatus = response.getJSONObject("data").getString("outgoing_status");
                    String incomingStatus = response.getJSONObject("data").getString("incoming_status");

                    if (outgoingStatus != null) {
                        // updateStatuses must be non-null; unboxing a null Boolean throws.
                        if (updateStatuses) {
                            // The outgoing status goes through updateStatus, the incoming one
                            // through applyStatus.
                            service.updateStatus(userInfo, outgoingStatus, null);
                            service.applyStatus(userInfo, incomingStatus, null);
                        }

                        if (listener != null) {
                            listener.onSuccess(incomingStatus, outgoingStatus);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure(0, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFailure(0, null);
                    }
                }
            }

           @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // A not-allowed error means the user blocks this account
                    if (errorResponse != null && errorResponse.getJSONObject("meta").getString("error_type").equals("APINotAllowedError")) {
                        // A block is reported as success: outgoing BLOCKS_STATUS, incoming null.
                        if (updateStatuses) {
                            service.updateStatus(userInfo, FollowService.BLOCKS_STATUS, null);
                        }

                        if (listener != null) {
                            listener.onSuccess(null, FollowService.BLOCKS_STATUS);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    // A body without meta or error_type falls through to the generic failure
                    // below.
                    e.printStackTrace();
                }

                if (listener != null) {
                    listener.onFailure(0, null);
                }
            }
           @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (listener != null) {
                    listener.onFailure(0, null);
                }
            }


    }
