package com.apps.socialaccounts.services.instagram;

import com.apps.socialaccounts.model.MediaItem;
import com.apps.socialaccounts.services.ResultCallback;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Handles a media list for userId. It saves each item, then reports success once the whole array
 * is stored.
 */
class InstagramService$4 extends JsonHttpResponseHandler {

            final InstagramService service;
            final String userId;
            final ResultCallback callback;
           InstagramService$4(InstagramService service, String userId, ResultCallback callback) {
                this.service = service;
                this.userId = userId;
                this.callback = callback;
           }
           @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("data");
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject data = array.getJSONObject(index);
                        MediaItem item = new MediaItem();
                        item.userId = service.account.userId;
                        item.mediaId = data.getString("id");
                        item.userId = userId;
                        // An item missing comments, likes, or either image size throws and ends
                        // the loop.
                        item.commentsCount = data.getJSONObject("comments").getInt("count");
                        item.likesCount = data.getJSONObject("likes").getInt("count");
                        item.thumbnailUri = data.getJSONObject("images").getJSONObject("thumbnail").getString("url");
                        item.photoUri = data.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
                        item.dateInserted = new Date();
                        // Items are saved one by one as they are parsed. A parse error part way
                        // through leaves the earlier items stored while failure is reported.
                        item.save();
                    }

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } catch (JSONException e) {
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
                    // Plain-text failures pass null to getErrorMessage, the same as parse errors.
                    callback.onFailure(0, service.getErrorMessage(null));
                }
                if (service.serviceListener != null) {
                    service.serviceListener.showErrorMessage(service.getErrorMessage(null));
                }
            }


    }
