package com.apps.socialaccounts.services.instagram;

import android.app.Activity;

import com.apps.socialaccounts.model.Following;
import com.apps.socialaccounts.services.ResultCallback;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles one page of followed accounts. It collects the entries, then either requests the next
 * cursor or reports completion.
 */
class InstagramService$3 extends JsonHttpResponseHandler {

            final InstagramService service;
            final ResultCallback callback;
           InstagramService$3(InstagramService service, ResultCallback callback) {
                this.service = service;
                this.callback = callback;
           }
           @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Progress goes up by one per page. The context is cast to Activity, and any
                    // failure here is only logged so the page is still parsed.
                    if (service.progressDialog != null && !((Activity) service.context).isFinishing()) {
                        service.progressDialog.setProgress(service.progressDialog.getProgress() + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    JSONArray array = response.getJSONArray("data");
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject data = array.getJSONObject(index);
                        Following item = new Following();
                        item.accountId = service.account.accountId;
                        item.userId = data.getString("id");
                        item.username = data.getString("username");
                        item.fullName = data.getString("full_name");
                        item.profilePicture = data.getString("profile_picture");
                        // contains uses Following.equals, so an entry seen on an earlier page is
                        // not added twice.
                        if (!service.newFollowing.contains(item)) {
                            service.newFollowing.add(item);
                        }
                        // Every id seen is recorded once, whether or not its Following was new.
                        if (!service.skippedFollowingIds.contains(item.userId)) {
                            service.skippedFollowingIds.add(item.userId);
                        }
                    }

                    // Requests the next page while loading is still active
                    if (response.getJSONObject("pagination").has("next_cursor")) {
                        String nextCursor = response.getJSONObject("pagination").getString("next_cursor");
                        // Once loading is off, paging stops here and the callback is never called.
                        if (service.loading) {
                            service.fetchFollowing(callback, nextCursor);
                        }
                    }
                    else {
                        // Cleared only after the last page, so it stays set if paging stops early
                        // or fails.
                        service.isSuspended = false;
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(0, service.getErrorMessage(null));
                    }
                    if (service.serviceListener != null) {
                        service.serviceListener.showErrorMessage(service.getErrorMessage(null));
                    }
                }
            }

           @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onFailure(0, service.getErrorMessage(errorResponse));
                }
                if (service.serviceListener != null) {
                    service.serviceListener.showErrorMessage(service.getErrorMessage(errorResponse));
                }
            }
           @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (callback != null) {
                    callback.onFailure(0, "Unable to login. Try again");
                }
                if (service.serviceListener != null) {
                    service.serviceListener.showErrorMessage("Unable to login. Try again");
                }
            }


    }
