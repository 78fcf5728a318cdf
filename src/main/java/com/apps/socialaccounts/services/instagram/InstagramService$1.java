package com.apps.socialaccounts.services.instagram;

import com.apps.socialaccounts.services.ResultCallback;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the profile reply. It stores the user's id, token, names, picture and counts on the
 * account, then reports success.
 */
class InstagramService$1 extends JsonHttpResponseHandler {

            final InstagramService service;
            final ResultCallback callback;
           InstagramService$1(InstagramService service, ResultCallback callback) {
                this.service = service;
                this.callback = callback;
           }
           @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // If a field is missing from "data" or "data.counts", this throws and ends in
                    // the failure branch. Fields set before that point stay on the account but are
                    // not saved.
                    String userId = response.getJSONObject("data").getString("id");
                    service.setUserId(userId);

                    // Without a session, the stored access token is kept.
                    if (service.session != null) {
                        service.account.accessToken = service.session.getToken();
                    }

                    service.account.fullName = response.getJSONObject("data").getString("full_name");
                    service.account.username = response.getJSONObject("data").getString("username");
                    service.account.profilePicture = response.getJSONObject("data").getString("profile_picture");
                    service.account.followingCount = response.getJSONObject("data").getJSONObject("counts").getInt("follows");
                    service.account.followersCount = response.getJSONObject("data").getJSONObject("counts").getInt("followed_by");
                    service.account.mediaCount = response.getJSONObject("data").getJSONObject("counts").getInt("media");
                    service.account.save();
                    // Both flags stay set until paging finishes. InstagramService$2 clears
                    // isRateLimited and InstagramService$3 clears isSuspended.
                    service.isRateLimited = true;
                    service.isSuspended = true;

                    if (callback != null) {
                        // No payload is passed; the caller reads the saved account.
                        callback.onSuccess(null);
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onFailure(0, "Unable to login. Try again");
                    }
                   if (service.serviceListener != null) {
                       service.serviceListener.showError("Unable to login. Try again");
                   }
                }
            }

           @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    // The status code is never passed on; the callback always gets 0.
                    callback.onFailure(0, service.getErrorMessage(errorResponse));
                }
                if (service.serviceListener != null) {
                    service.serviceListener.showError(service.getErrorMessage(errorResponse));
                }
            }
           @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (callback != null) {
                    callback.onFailure(0, "Unable to login. Try again");
                }
                if (service.serviceListener != null) {
                    service.serviceListener.showError("Unable to login. Try again");
                }
            }


    }
