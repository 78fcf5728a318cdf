/*
 * Runs InstagramService against a local stub of the Instagram API started from a JSON file and
 * reached through the API root key in the same "ServiceSettings" preferences file that Preferences
 * opens. Every callback, user action listener and error listener appends a line to calls, so a
 * test checks the exact order and wording of everything the service reported. Network calls are
 * awaited with App.idleUntil on a condition over calls or over the service's lists. The handler
 * classes are also fed hand-built JSON replies directly, to show which failure message each kind
 * of reply produces and which error method shows it.
 */
package com.apps.socialaccounts.services.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apps.socialaccounts.model.UserInfo;
import com.apps.socialaccounts.services.ResultCallback;
import com.apps.socialaccounts.services.UserActionListener;
import com.apps.socialaccounts.state.UserDatabase;
import com.privoto.App;
import com.privoto.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.InstagramApi;

/**
 * Paging through the lists, and how the handlers map the API's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class InstagramServiceTest {

    InstagramApi api;
    InstagramService service;
    final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MainActivity.initializeDatabase(RuntimeEnvironment.getApplication());
        // Each test starts its own stub from account.json, and tearDown stops it.
        api = InstagramApi.start(new File("stubs/instagram/account.json"));
        service = new InstagramService(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the stub's root is stored before the first request is
        // made.
        RuntimeEnvironment.getApplication().getSharedPreferences("ServiceSettings", Context.MODE_PRIVATE)
                .edit().putString(InstagramService.API_ROOT_KEY, api.root()).commit();
        service.setUserId("1000");
        // The stub's own token, so its requests are accepted.
        service.account.accessToken = api.token();
        service.serviceListener = new InstagramService.ErrorListener() {
            @Override
            public void showError(String message) {
                calls.add("showError " + message);
            }

            @Override
            public void showErrorMessage(String message) {
                calls.add("showErrorMessage " + message);
            }
        };
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Records the status code with the text; the handlers below report 0 whatever the HTTP status
     * was, as the expected strings show.
     */
    final ResultCallback callback = new ResultCallback() {
        @Override
        public void onSuccess(Object statuses) {
            calls.add("success");
        }

        @Override
        public void onFailure(int statusCode, String errors) {
            calls.add("failure " + statusCode + " " + errors);
        }
    };

    /**
     * A null status prints as "null", which is how the block case is recognised below.
     */
    final UserActionListener listener = new UserActionListener() {
        @Override
        public void onSuccess(String incomingStatus, String outgoingStatus) {
            calls.add("success " + incomingStatus + " " + outgoingStatus);
        }

        @Override
        public void onFailure(int statusCode, String response) {
            calls.add("failure " + statusCode + " " + response);
        }
    };

    @Test
    public void pagingCollectsEveryPageWhileLoading() {
        // With both flags on the service follows the pages to the end: 5 followers and 5 ids
        // across them, and fetchingFollowers is cleared when done.
        service.loading = true;
        service.fetchingFollowers = true;
        service.fetchFollowers(callback);
        App.idleUntil(() -> calls.contains("success"));
        assertEquals(5, service.newFollowers.size());
        assertEquals(5, service.fetchedFollowerIds.size());
        assertFalse(service.fetchingFollowers);

        // Loading switched off: the first page comes in, the rest is not asked for.
        calls.clear();
        service.loading = false;
        // Loading off: only the first page's 3 users arrive and the callback is never called,
        // which is why the wait is on the list size.
        service.fetchFollowing(callback);
        App.idleUntil(() -> service.newFollowing.size() == 3);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void profileAndMediaRepliesAreMapped() throws Exception {
        // The meta block's error_message is passed on; a 500 with a text body, and a success reply
        // carrying only an id, both give the generic login message. Profile failures go to
        // showError.
        new InstagramService.ProfileHandler(service, callback).onFailure(400, null, null,
                new JSONObject("{\"meta\":{\"error_type\":\"OAuthException\",\"error_message\":\"Bad token\"}}"));
        new InstagramService.ProfileHandler(service, callback).onFailure(500, null, "oops", null);
        new InstagramService.ProfileHandler(service, callback).onSuccess(200, null,
                new JSONObject("{\"data\":{\"id\":\"1000\"}}"));
        assertEquals(List.of("failure 0 Bad token", "showError Bad token",
                "failure 0 Unable to login. Try again", "showError Unable to login. Try again",
                "failure 0 Unable to login. Try again", "showError Unable to login. Try again"), calls);

        // A page that fails, or comes without its pagination, is shown and reaches the callback.
        calls.clear();
        // Page failures go to showErrorMessage: a top-level error_message is shown as is, a page
        // without pagination gives the reach message, and a 500 gives the login message.
        new InstagramService.FollowersPageHandler(service, callback).onFailure(400, null, null,
                new JSONObject("{\"error_message\":\"Slow down\"}"));
        new InstagramService.FollowersPageHandler(service, callback).onSuccess(200, null,
                new JSONObject("{\"data\":[]}"));
        new InstagramService.FollowingPageHandler(service, callback).onFailure(500, null, "oops", null);
        assertEquals(List.of("failure 0 Slow down", "showErrorMessage Slow down",
                "failure 0 Unable to reach Instagram. Try again later",
                "showErrorMessage Unable to reach Instagram. Try again later",
                "failure 0 Unable to login. Try again", "showErrorMessage Unable to login. Try again"), calls);

        // Media items before a broken one stay saved.
        calls.clear();
        // m1 has every field and is saved with its standard_resolution url "p"; m2 lacks them, and
        // that failure is the first thing reported.
        new InstagramService.RecentMediaHandler(service, "1000", callback).onSuccess(200, null, new JSONObject(
                "{\"data\":[{\"id\":\"m1\",\"comments\":{\"count\":1},\"likes\":{\"count\":2},\"images\":{"
                        + "\"thumbnail\":{\"url\":\"t\"},\"standard_resolution\":{\"url\":\"p\"}}},{\"id\":\"m2\"}]}"));
        assertEquals("p", service.getLatestMediaItem().photoUri);
        assertEquals("failure 0 Unable to reach Instagram. Try again later", calls.get(0));
    }

    @Test
    public void relationshipsAreStoredAndBlocksRecognised() throws Exception {
        UserInfo carol = new UserInfo();
        carol.userId = "2003";
        UserInfo nobody = new UserInfo();
        nobody.userId = "4040";
        // In account.json this user follows the account and the account does not follow back.
        service.lookUpRelationship(carol, true, listener);
        App.idleUntil(() -> calls.size() == 1);
        assertEquals("success followed_by none", calls.get(0));

        // load swaps the stub's data while it keeps running.
        api.load(new File("stubs/instagram/account-day2.json"));
        UserInfo grace = new UserInfo();
        grace.userId = "2007";
        service.lookUpRelationship(grace, true, listener);
        App.idleUntil(() -> calls.size() == 2);
        // A block shows as outgoing "blocks" with a null incoming status, and a new BlockedMe row
        // is counted.
        assertEquals("success null blocks", calls.get(1));
        assertEquals(1, UserDatabase.countNewBlockedMe());

        // An id the stub does not know fails with code 0 and a null response, and nothing is
        // stored for it.
        service.lookUpRelationship(nobody, true, listener);
        App.idleUntil(() -> calls.size() == 3);
        assertEquals("failure 0 null", calls.get(2));
        assertNull(UserDatabase.findBlockedMeByUserId("4040"));
    }
}
