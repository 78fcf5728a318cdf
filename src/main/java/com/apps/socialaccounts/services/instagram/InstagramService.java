package com.apps.socialaccounts.services.instagram;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.apps.socialaccounts.model.UserInfo;
import com.apps.socialaccounts.services.FollowService;
import com.apps.socialaccounts.services.ResultCallback;
import com.apps.socialaccounts.services.StatusCallback;
import com.apps.socialaccounts.services.UserActionListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.scribe.model.Token;

import java.util.ArrayList;

/**
 * FollowService over the Instagram API v1. Each reply is handled by one of InstagramService$1 to
 * $7, so this class must not hold anonymous classes: javac would give them the same names.
 */
public class InstagramService extends FollowService {

    /**
     * Shows the handlers' errors to the user.
     */
    public interface ErrorListener {
        void showError(String message);

        void showErrorMessage(String message);
    }

    /** Store key of the API root; the real API's address when unset. */
    public static String API_ROOT_KEY = "kServiceInstagramAPIRoot";
    public static String DEFAULT_API_ROOT = "https://api.instagram.com/";
    public static String DEFAULT_REDIRECT_URI = "followers://callback";

    /** Token of the last sign-in. Without one, requests carry the stored account's token. */
    public Token session = null;

    /**
     * Hides FollowService's UserCallback from the handlers; onRefresh still uses that one.
     */
    public ErrorListener serviceListener = null;

    private final AsyncHttpClient client = new AsyncHttpClient();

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
        if (super.serviceListener != null) {
            super.serviceListener.onUserSelected(url);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
        loadAccount(userId);
    }

    /**
     * meta.error_message, else error_message, else a generic text.
     */
    public String getErrorMessage(JSONObject response) {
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
        super.showReloadDialog(callback);
        get("v1/users/self", new RequestParams(), new InstagramService$1(this, callback));
    }

    @Override
    public void fetchFollowers(final ResultCallback callback) {
        newFollowers = new ArrayList();
        skippedFollowerIds = new ArrayList();
        fetchFollowers(callback, null);
    }

    public void fetchFollowers(final ResultCallback callback, String cursor) {
        get("v1/users/" + account.userId + "/followed-by", new RequestParams("cursor", cursor),
                new InstagramService$2(this, callback));
    }

    @Override
    public void fetchFollowing(final ResultCallback callback) {
        newFollowing = new ArrayList();
        skippedFollowingIds = new ArrayList();
        fetchFollowing(callback, null);
    }

    public void fetchFollowing(final ResultCallback callback, String cursor) {
        get("v1/users/" + account.userId + "/follows", new RequestParams("cursor", cursor),
                new InstagramService$3(this, callback));
    }

    /**
     * Saves the recent media of the user; getLastSyncLog then gives the newest saved item.
     */
    @Override
    public void unfollowUser(String accountId, Integer tries, final ResultCallback callback) {
        get("v1/users/" + accountId + "/media/recent", new RequestParams(),
                new InstagramService$4(this, accountId, callback));
    }

    /**
     * Looks up the relationship with userInfo.accountId. processNewUsers calls this from a worker
     * thread; the request starts on the main thread, so the replies are counted there one by one.
     */
    @Override
    public void requestFollow(final UserInfo userInfo, final Boolean users, final UserActionListener callback) {
        new Handler(Looper.getMainLooper()).post(() -> get("v1/users/" + userInfo.accountId + "/relationship",
                new RequestParams(), new InstagramService$5(this, users, userInfo, callback)));
    }

    /** Follows the user. */
    @Override
    public void blockUser(String userId, final StatusCallback callback) {
        post("v1/users/" + userId + "/relationship", new RequestParams("action", "follow"),
                new InstagramService$6(this, callback, userId));
    }

    /** Unfollows the user, or withdraws the request to a private one. */
    @Override
    public void unblockUser(String userId, final StatusCallback callback) {
        post("v1/users/" + userId + "/relationship", new RequestParams("action", "unfollow"),
                new InstagramService$7(this, callback, userId));
    }

    private void get(String path, RequestParams params, JsonHttpResponseHandler handler) {
        params.put("access_token", accessToken());
        client.get(apiRoot() + path, params, handler);
    }

    private void post(String path, RequestParams params, JsonHttpResponseHandler handler) {
        params.put("access_token", accessToken());
        client.post(apiRoot() + path, params, handler);
    }

    private String accessToken() {
        if (session != null) {
            return session.getToken();
        }
        return account != null ? account.accessToken : null;
    }

    private String apiRoot() {
        return store.getString(API_ROOT_KEY, DEFAULT_API_ROOT);
    }
}
