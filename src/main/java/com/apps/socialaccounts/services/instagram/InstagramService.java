/*
 * Wraps the Instagram API v1 behind FollowService: each operation builds a path, and the private
 * get and post add the access token and the API root taken from the store before sending through
 * one shared AsyncHttpClient. Each request gets a fresh handler object that holds the service and
 * the caller's callback and turns the JSON reply into account fields, saved model rows, status
 * strings or error codes. Paging for followers and following chains itself: each page handler asks
 * for the next cursor until the reply has none. The handlers read and write the service's shared
 * fields (account, newFollowers, fetchingFollowers and the like), so a sign-in through
 * ProfileHandler has to finish before any fetch that uses account.userId.
 */
package com.apps.socialaccounts.services.instagram;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.apps.socialaccounts.model.Follower;
import com.apps.socialaccounts.model.Following;
import com.apps.socialaccounts.model.MediaItem;
import com.apps.socialaccounts.model.UserInfo;
import com.apps.socialaccounts.services.FollowService;
import com.apps.socialaccounts.services.ResultCallback;
import com.apps.socialaccounts.services.StatusCallback;
import com.apps.socialaccounts.services.UserActionListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Token;

import java.util.ArrayList;
import java.util.Date;

/**
 * FollowService over the Instagram API v1. Each reply is handled by one of the handler classes
 * at the end of this file.
 */
public class InstagramService extends FollowService {

    /**
     * Shows the handlers' errors to the user.
     */
    public interface ErrorListener {
        /**
         * Used for sign-in failures in ProfileHandler, and for follow or unfollow errors that
         * carry a message but match none of the earlier branches of the error chain.
         */
        void showError(String message);

        /**
         * Used by the paging and media handlers for every failure, and by follow and unfollow for
         * temporary errors, replies with no body and errors thrown while reading the error body.
         */
        void showErrorMessage(String message);
    }

    /** Store key of the API root; the real API's address when unset. */
    public static String API_ROOT_KEY = "kServiceInstagramAPIRoot";
    /**
     * Paths such as v1/users/self are appended with no separator, so any root, stored or default,
     * has to end with a slash.
     */
    public static String DEFAULT_API_ROOT = "https://api.instagram.com/";
    /**
     * Used in onRefresh when the store has no value under INSTAGRAM_REDIRECT_URI_KEY; after
     * sign-in the page sends the browser back to this address.
     */
    public static String DEFAULT_REDIRECT_URI = "followers://callback";

    /** Token of the last sign-in. Without one, requests carry the stored account's token. */
    public Token session = null;

    /**
     * Hides FollowService's UserCallback from the handlers; onRefresh still uses that one.
     */
    public ErrorListener serviceListener = null;

    /**
     * Every request of this service goes through this one client, by way of get and post, so the
     * constructor's changes to its HttpClient apply to all of them.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * The handlers later cast service.context to Activity to check isFinishing, so the context
     * passed here decides whether the progress updates run.
     */
    public InstagramService(Context context) {
        super(context);
        // The client's requests run at once and share one HttpContext, so its default user-token
        // look-up and its proxy-auth interceptor may read another request's connection, already
        // released, and fail with "Connection has been shut down". No request of the app uses a
        // client certificate or a proxy.
        DefaultHttpClient httpClient = (DefaultHttpClient) client.getHttpClient();
        httpClient.setUserTokenHandler(httpContext -> null);
        httpClient.removeRequestInterceptorByClass(RequestProxyAuthentication.class);
    }

    @Override
    public String getServiceName() {
        return "Instagram";
    }

    /**
     * Hands the sign-in page's address to the UserCallback, which loads it.
     */
    @Override
    public void onRefresh() {
        String url = apiRoot() + "oauth/authorize/?client_id="
                + Uri.encode(store.getString(INSTAGRAM_CLIENT_ID_KEY, ""))
                + "&redirect_uri=" + Uri.encode(store.getString(INSTAGRAM_REDIRECT_URI_KEY, DEFAULT_REDIRECT_URI))
                + "&response_type=token";
        // The super prefix is needed: this class declares its own serviceListener, an
        // ErrorListener that has no onUserSelected, and it hides FollowService's field of the same
        // name.
        if (super.serviceListener != null) {
            super.serviceListener.onUserSelected(url);
        }
    }

    /**
     * ProfileHandler calls this before it writes any account field, so loadAccount runs with the
     * id from the reply before those fields are set and saved.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        loadAccount(userId);
    }

    /**
     * meta.error_message, else error_message, else a generic text.
     */
    public String getErrorMessage(JSONObject response) {
        // Checks the nested place first: {"meta":{"error_message":"A"}} gives "A",
        // {"error_message":"B"} gives "B", and a null response or one with neither key gives the
        // generic text. A meta object without error_message still falls through to the top-level
        // key.
        if (response != null) {
            JSONObject meta = response.optJSONObject("meta");
            if (meta != null && meta.has("error_message")) {
                return meta.optString("error_message");
            }
            if (response.has("error_message")) {
                return response.optString("error_message");
            }
        }
        return "Unable to reach Instagram. Try again later";
    }

    /**
     * Shows the dialog, then loads the profile; callback hears when it is saved.
     */
    @Override
    public void showReloadDialog(final ResultCallback callback) {
        // The dialog is shown before the request is sent, so the progress dialog that the page
        // handlers later advance already exists when the profile reply arrives.
        super.showReloadDialog(callback);
        get("v1/users/self", new RequestParams(), new ProfileHandler(this, callback));
    }

    @Override
    public void fetchFollowers(final ResultCallback callback) {
        // Both lists start empty for each full fetch; the page handlers add to them, so calling
        // the cursor overload directly would append to whatever a previous fetch left.
        newFollowers = new ArrayList();
        fetchedFollowerIds = new ArrayList();
        fetchFollowers(callback, null);
    }

    /**
     * The first call passes a null cursor; each FollowersPageHandler passes the next_cursor of the
     * page it has just read. account must already be set, which ProfileHandler arranges.
     */
    public void fetchFollowers(final ResultCallback callback, String cursor) {
        get("v1/users/" + account.userId + "/followed-by", new RequestParams("cursor", cursor),
                new FollowersPageHandler(this, callback));
    }

    @Override
    public void fetchFollowing(final ResultCallback callback) {
        // Same reset as fetchFollowers, for the following lists that FollowingPageHandler fills.
        newFollowing = new ArrayList();
        fetchedFollowingIds = new ArrayList();
        fetchFollowing(callback, null);
    }

    /**
     * Pages through the follows list; each FollowingPageHandler passes on the next_cursor until a
     * reply has none.
     */
    public void fetchFollowing(final ResultCallback callback, String cursor) {
        get("v1/users/" + account.userId + "/follows", new RequestParams("cursor", cursor),
                new FollowingPageHandler(this, callback));
    }

    /**
     * Saves the recent media of the user; getLatestMediaItem then gives the newest saved item.
     */
    @Override
    public void fetchRecentMedia(String accountId, Integer tries, final ResultCallback callback) {
        get("v1/users/" + accountId + "/media/recent", new RequestParams(),
                new RecentMediaHandler(this, accountId, callback));
    }

    /**
     * Looks up the relationship with userInfo.userId. processNewUsers calls this from a worker
     * thread; the request starts on the main thread, so the replies are counted there one by one.
     */
    @Override
    public void lookUpRelationship(final UserInfo userInfo, final Boolean updateStatuses, final UserActionListener callback) {
        // The post returns at once, so the caller's thread never waits for the reply; the request,
        // and with it the handler, is created on the main thread inside the posted lambda.
        new Handler(Looper.getMainLooper()).post(() -> get("v1/users/" + userInfo.userId + "/relationship",
                new RequestParams(), new RelationshipHandler(this, updateStatuses, userInfo, callback)));
    }

    /** Follows the user. */
    @Override
    public void followUser(String userId, final StatusCallback callback) {
        // Instagram takes follow and unfollow as a POST to the same relationship path, told apart
        // only by the action parameter.
        post("v1/users/" + userId + "/relationship", new RequestParams("action", "follow"),
                new FollowHandler(this, callback, userId));
    }

    /** Unfollows the user, or withdraws the request to a private one. */
    @Override
    public void unfollowUser(String userId, final StatusCallback callback) {
        // Same path as followUser with action set to unfollow; UnfollowHandler reads the new
        // outgoing_status from the reply.
        post("v1/users/" + userId + "/relationship", new RequestParams("action", "unfollow"),
                new UnfollowHandler(this, callback, userId));
    }

    /**
     * Adds access_token to the caller's params before sending, so every GET carries whichever
     * token accessToken picks at that moment.
     */
    private void get(String path, RequestParams params, JsonHttpResponseHandler handler) {
        params.put("access_token", accessToken());
        client.get(apiRoot() + path, params, handler);
    }

    /**
     * Same token handling as get; the params are sent by POST, as the relationship actions need.
     */
    private void post(String path, RequestParams params, JsonHttpResponseHandler handler) {
        params.put("access_token", accessToken());
        client.post(apiRoot() + path, params, handler);
    }

    /**
     * The sign-in token wins over the stored account's; with neither, null is put in the params.
     */
    private String accessToken() {
        if (session != null) {
            return session.getToken();
        }
        return account != null ? account.accessToken : null;
    }

    /**
     * Read on every request, so a new value under API_ROOT_KEY takes effect on the next call
     * without rebuilding the service.
     */
    private String apiRoot() {
        return store.getString(API_ROOT_KEY, DEFAULT_API_ROOT);
    }

    /**
     * Reads the v1/users/self reply, copies the profile into service.account and saves it, then
     * marks both lists as still to fetch and tells the callback.
     */
    static class ProfileHandler extends JsonHttpResponseHandler {

        final InstagramService service;
        final ResultCallback callback;
        ProfileHandler(InstagramService service, ResultCallback callback) {
            this.service = service;
            this.callback = callback;
        }
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // A reply without data.id throws here, before setUserId, so the account is left
                // untouched and the failure path runs.
                String userId = response.getJSONObject("data").getString("id");
                service.setUserId(userId);

                // Copies the sign-in token into the account before saving, so the saved account
                // carries the token used for this sign-in.
                if (service.session != null) {
                    service.account.accessToken = service.session.getToken();
                }

                // Each field is read in turn; if a later one such as counts.media is missing,
                // setUserId and the fields before it are already applied but save is not reached
                // and the failure path runs.
                service.account.fullName = response.getJSONObject("data").getString("full_name");
                service.account.username = response.getJSONObject("data").getString("username");
                service.account.profilePicture = response.getJSONObject("data").getString("profile_picture");
                service.account.followingCount = response.getJSONObject("data").getJSONObject("counts").getInt("follows");
                service.account.followersCount = response.getJSONObject("data").getJSONObject("counts").getInt("followed_by");
                service.account.mediaCount = response.getJSONObject("data").getJSONObject("counts").getInt("media");
                // The flags are set only after the save, and the callback runs after the flags, so
                // a caller reacting to onSuccess sees both lists marked as pending.
                service.account.save();
                // Both flags stay set until paging finishes. FollowersPageHandler clears
                // fetchingFollowers and FollowingPageHandler clears fetchingFollowing.
                service.fetchingFollowers = true;
                service.fetchingFollowing = true;

                if (callback != null) {
                    callback.onSuccess(null);
                }
            } catch (JSONException e) {
                // Malformed profile JSON gives the callback code 0 and a fixed sign-in text rather
                // than anything from the reply.
                if (callback != null) {
                    callback.onFailure(0, "Unable to login. Try again");
                }
                if (service.serviceListener != null) {
                    service.serviceListener.showError("Unable to login. Try again");
                }
            }
        }

        /**
         * loopj calls this overload when the error body parses as a JSON object, or with null when
         * there is no body; getErrorMessage covers both.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            if (callback != null) {
                callback.onFailure(0, service.getErrorMessage(errorResponse));
            }
            if (service.serviceListener != null) {
                service.serviceListener.showError(service.getErrorMessage(errorResponse));
            }
        }
        /**
         * This overload gets error bodies that are not JSON, so there is no message to extract and
         * the fixed sign-in text is used.
         */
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

    /**
     * Reads one page of followed-by, adds each user to newFollowers and fetchedFollowerIds, and
     * either asks for the next page or, on the last one, clears fetchingFollowers and calls the
     * callback once.
     */
    static class FollowersPageHandler extends JsonHttpResponseHandler {

        final InstagramService service;
        final ResultCallback callback;
        FollowersPageHandler(InstagramService service, ResultCallback callback) {
            this.service = service;
            this.callback = callback;
        }
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // The progress bar moves by one per page, and only while the activity is alive.
                // The try catches any failure here, including a ClassCastException when the
                // context is not an Activity, so progress problems never stop the paging.
                if (service.progressDialog != null && !((Activity) service.context).isFinishing()) {
                    service.progressDialog.setProgress(service.progressDialog.getProgress() + 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A reply without a data array throws here and goes to the catch below, with no
                // further page requested.
                JSONArray array = response.getJSONArray("data");
                for (int index = 0; index < array.length(); index++) {
                    JSONObject data = array.getJSONObject(index);
                    Follower item = new Follower();
                    item.accountId = service.account.accountId;
                    item.userId = data.getString("id");
                    item.username = data.getString("username");
                    item.fullName = data.getString("full_name");
                    item.profilePicture = data.getString("profile_picture");
                    // contains relies on Follower's equals, so a user seen on two pages is added
                    // once only if that equals matches them.
                    if (!service.newFollowers.contains(item)) {
                        service.newFollowers.add(item);
                    }
                    // The id list is checked by string, so each user id appears at most once
                    // whatever Follower's equals does.
                    if (!service.fetchedFollowerIds.contains(item.userId)) {
                        service.fetchedFollowerIds.add(item.userId);
                    }
                }

                // Requests the next page while loading is still active
                if (response.getJSONObject("pagination").has("next_cursor")) {
                    String nextCursor = response.getJSONObject("pagination").getString("next_cursor");
                    // When loading has been cleared, no further page is requested, and neither
                    // fetchingFollowers nor the callback is touched by this handler.
                    if (service.loading) {
                        service.fetchFollowers(callback, nextCursor);
                    }
                }
                else {
                    // Reached only on a page without next_cursor, so the callback hears success
                    // once, after the last page.
                    service.fetchingFollowers = false;
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            } catch (Exception e) {
                // Any exception while reading the page ends the paging; getErrorMessage(null)
                // returns the generic unreachable text.
                if (callback != null) {
                    callback.onFailure(0, service.getErrorMessage(null));
                }
                if (service.serviceListener != null) {
                    service.serviceListener.showErrorMessage(service.getErrorMessage(null));
                }
            }
        }

        /**
         * The callback always gets code 0 here; the message comes from meta, the top level or the
         * generic text.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            if (callback != null) {
                callback.onFailure(0, service.getErrorMessage(errorResponse));
            }
            if (service.serviceListener != null) {
                service.serviceListener.showErrorMessage(service.getErrorMessage(errorResponse));
            }
        }
        /**
         * Non-JSON error bodies end the paging with the fixed sign-in text.
         */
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

    /**
     * Mirror of FollowersPageHandler for the follows list: fills newFollowing and
     * fetchedFollowingIds and clears fetchingFollowing on the last page.
     */
    static class FollowingPageHandler extends JsonHttpResponseHandler {

        final InstagramService service;
        final ResultCallback callback;
        FollowingPageHandler(InstagramService service, ResultCallback callback) {
            this.service = service;
            this.callback = callback;
        }
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // One step per page, as for followers; any failure here is printed and the page is
                // still read.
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
                    // Duplicates are kept out through Following's equals, and the id list below by
                    // string comparison.
                    if (!service.newFollowing.contains(item)) {
                        service.newFollowing.add(item);
                    }
                    if (!service.fetchedFollowingIds.contains(item.userId)) {
                        service.fetchedFollowingIds.add(item.userId);
                    }
                }

                // Requests the next page while loading is still active
                if (response.getJSONObject("pagination").has("next_cursor")) {
                    String nextCursor = response.getJSONObject("pagination").getString("next_cursor");
                    // Only continues while loading is set; otherwise paging stops here and the
                    // callback does not run.
                    if (service.loading) {
                        service.fetchFollowing(callback, nextCursor);
                    }
                }
                else {
                    // The last page clears only fetchingFollowing; fetchingFollowers belongs to
                    // the other handler.
                    service.fetchingFollowing = false;
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            } catch (Exception e) {
                // Any exception while reading a page reports the generic unreachable text and
                // stops the paging.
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

    /**
     * Saves one MediaItem per entry of the recent-media reply, under the user id given to
     * fetchRecentMedia, then calls the callback once.
     */
    static class RecentMediaHandler extends JsonHttpResponseHandler {

        final InstagramService service;
        final String userId;
        final ResultCallback callback;
        RecentMediaHandler(InstagramService service, String userId, ResultCallback callback) {
            this.service = service;
            this.userId = userId;
            this.callback = callback;
        }
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // Items are saved one by one, so a malformed entry part way through leaves the
                // earlier ones saved before the failure path runs.
                JSONArray array = response.getJSONArray("data");
                for (int index = 0; index < array.length(); index++) {
                    JSONObject data = array.getJSONObject(index);
                    MediaItem item = new MediaItem();
                    item.userId = service.account.userId;
                    item.mediaId = data.getString("id");
                    item.userId = userId;
                    // comments.count, likes.count, images.thumbnail.url and
                    // images.standard_resolution.url are all required; a missing one throws
                    // JSONException.
                    item.commentsCount = data.getJSONObject("comments").getInt("count");
                    item.likesCount = data.getJSONObject("likes").getInt("count");
                    item.thumbnailUri = data.getJSONObject("images").getJSONObject("thumbnail").getString("url");
                    item.photoUri = data.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
                    // The time of saving, not the media's own time, is stored.
                    item.dateInserted = new Date();
                    item.save();
                }

                // Called once after every entry is saved, also for an empty data array.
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

        /**
         * JSON error bodies report meta, top-level or generic text, code 0.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            if (callback != null) {
                callback.onFailure(0, service.getErrorMessage(errorResponse));
            }

            if (service.serviceListener != null) {
                service.serviceListener.showErrorMessage(service.getErrorMessage(errorResponse));
            }
        }
        /**
         * Non-JSON error bodies give the generic unreachable text.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            if (callback != null) {
                callback.onFailure(0, service.getErrorMessage(null));
            }
            if (service.serviceListener != null) {
                service.serviceListener.showErrorMessage(service.getErrorMessage(null));
            }
        }
    }

    /**
     * Reads incoming_status and outgoing_status for one user, optionally stores them through
     * updateStatus and applyStatus, and passes them to the listener; a not-allowed error is
     * reported as a block instead of a failure.
     */
    static class RelationshipHandler extends JsonHttpResponseHandler {

        final InstagramService service;
        final Boolean updateStatuses;
        final UserInfo userInfo;
        final UserActionListener listener;
        RelationshipHandler(InstagramService service, Boolean updateStatuses, UserInfo userInfo, UserActionListener listener) {
            this.service = service;
            this.updateStatuses = updateStatuses;
            this.userInfo = userInfo;
            this.listener = listener;
        }
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // Both keys are required; a reply missing either goes to the catch and the
                // listener hears onFailure(0, null).
                String outgoingStatus = response.getJSONObject("data").getString("outgoing_status");
                String incomingStatus = response.getJSONObject("data").getString("incoming_status");

                if (outgoingStatus != null) {
                    // outgoing_status is stored before incoming_status; each goes to its own
                    // method of FollowService.
                    if (updateStatuses) {
                        service.updateStatus(userInfo, outgoingStatus, null);
                        service.applyStatus(userInfo, incomingStatus, null);
                    }

                    if (listener != null) {
                        // The listener gets incoming first, then outgoing, the reverse of the
                        // order they are read.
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

        /**
         * A JSON body without meta or error_type throws inside the try; the exception is printed
         * and the plain failure below runs.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            try {
                // A not-allowed error means the user blocks this account
                if (errorResponse != null && errorResponse.getJSONObject("meta").getString("error_type").equals("APINotAllowedError")) {
                    if (updateStatuses) {
                        service.updateStatus(userInfo, FollowService.BLOCKS_STATUS, null);
                    }

                    if (listener != null) {
                        listener.onSuccess(null, FollowService.BLOCKS_STATUS);
                    }
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (listener != null) {
                listener.onFailure(0, null);
            }
        }
        /**
         * Non-JSON error bodies carry no error type, so they always count as plain failures.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            if (listener != null) {
                listener.onFailure(0, null);
            }
        }
    }

    /**
     * Turns a follow reply into a new status or into an error code for the StatusCallback; error
     * bodies are sorted by status code, error type and message, in that order.
     */
    static class FollowHandler extends JsonHttpResponseHandler {

        final InstagramService service;
        final StatusCallback callback;
        final String userId;
        FollowHandler(InstagramService service, StatusCallback callback, String userId) {
            this.service = service;
            this.callback = callback;
            this.userId = userId;
        }
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // "follows" maps to FOLLOWS_STATUS, "requested" to REQUESTED_STATUS, and any other
                // value stays STATUS_NONE_VALUE.
                String status = FollowService.STATUS_NONE_VALUE;
                if (response.getJSONObject("data").getString("outgoing_status").equals("follows")) {
                    status = FollowService.FOLLOWS_STATUS;
                }
                else if (response.getJSONObject("data").getString("outgoing_status").equals("requested")) {
                    status = FollowService.REQUESTED_STATUS;
                }

                // A reply with data but a meta.code other than 200, or without meta, is not a
                // success and falls to the temporary error below.
                if (response.getJSONObject("meta").getInt("code") == 200) {
                    if (callback != null) {
                        callback.onSuccess(userId, status);
                    }
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached on a non-200 meta code or on any JSONException above.
            if (callback != null) {
                callback.onFailure(FollowService.ERROR_TEMPORARY, "Unable to follow. Try again later");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // No parsable body, as on a network error: the callback gets ERROR_GENERAL with no
            // message and the user sees the fixed text.
            if (errorResponse == null) {
                if (callback != null) {
                    callback.onFailure(FollowService.ERROR_GENERAL, null);
                }
                if (service.serviceListener != null) {
                    service.serviceListener.showErrorMessage("Unable to follow. Try again later");
                }
            }
            else {
                // A 404 is reported as ERROR_NOT_FOUND before the body is read.
                if (statusCode == 404) {
                    if (callback != null) {
                        callback.onFailure(FollowService.ERROR_NOT_FOUND, null);
                    }
                }
                else {
                    try {
                        String errorText = null;
                        String errorType = null;

                        // The whole body is logged for every error past the 404 check.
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

                        // The order decides the result. Example: status 400 with error_type
                        // "APIError" and a message matches the second branch before the third, so
                        // the callback gets ERROR_TEMPORARY and the message is shown. The same
                        // body with status 500 reaches the third branch: ERROR_TEMPORARY with
                        // nothing shown.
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
                                // Any other typed error with a message is a general error whose
                                // text goes both to the callback and to showError.
                                if (callback != null) {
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
                            // A body with neither meta.error_type nor a top-level error_type
                            // counts as temporary.
                            if (callback != null) {
                                callback.onFailure(FollowService.ERROR_TEMPORARY, null);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while reading the error body is treated as temporary and
                        // shown with the fixed text.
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
        /**
         * Non-JSON error bodies give ERROR_GENERAL with the fixed follow text; nothing is shown
         * through the listener here.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            if (callback != null) {
                callback.onFailure(FollowService.ERROR_GENERAL, "Unable to follow. Try again later");
            }
        }
    }

    /**
     * Handles an unfollow reply. It uses the same error ordering as FollowHandler, with its own
     * status mapping and messages.
     */
    static class UnfollowHandler extends JsonHttpResponseHandler {

        final InstagramService service;
        final StatusCallback callback;
        final String userId;
        UnfollowHandler(InstagramService service, StatusCallback callback, String userId) {
            this.service = service;
            this.callback = callback;
            this.userId = userId;
        }
        /**
         * The status starts as FOLLOWS_STATUS and only "none" changes it, so an outgoing_status of
         * "requested" is reported as FOLLOWS_STATUS.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                String status = FollowService.FOLLOWS_STATUS;
                if (response.getJSONObject("data").getString("outgoing_status").equals("none")) {
                    status = FollowService.STATUS_NONE_VALUE;
                }

                // As in FollowHandler, success needs meta.code 200; otherwise the temporary error
                // below runs.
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
            // With no body the callback gets ERROR_GENERAL and the user sees the fixed unfollow
            // text.
            if (errorResponse == null) {
                if (callback != null) {
                    callback.onFailure(FollowService.ERROR_GENERAL, null);
                }
                if (service.serviceListener != null) {
                    service.serviceListener.showErrorMessage("Unable to unfollow. Try again later");
                }
            }
            else {
                if (statusCode == 404) {
                    if (callback != null) {
                        callback.onFailure(FollowService.ERROR_NOT_FOUND, null);
                    }
                }
                else {
                    try {
                        // getErrorMessage never returns null, so when the body has no message
                        // errorText holds the generic unreachable text, and that is what the
                        // rate-limit or general branches would show.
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

                        // Unlike follow, status 400 alone is not treated as temporary; only the
                        // error type or the exact follow-limit message is.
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
                                // Unlike follow, the general case passes no message to the
                                // callback; the text only reaches showError.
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
                        // Failures while reading the error body count as temporary, with the fixed
                        // unfollow text shown.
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
        /**
         * Non-JSON bodies give ERROR_GENERAL and the fixed unfollow text through showErrorMessage.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            if (callback != null) {
                callback.onFailure(FollowService.ERROR_GENERAL, null);
            }
            if (service.serviceListener != null) {
                service.serviceListener.showErrorMessage("Unable to unfollow. Try again later");
            }
        }
    }
}
