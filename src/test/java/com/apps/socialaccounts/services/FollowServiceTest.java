/*
 * Robolectric tests that drive FollowService against the real ActiveAndroid tables and read the
 * results back through UserDatabase. setUp gives every test the same start: tables initialized,
 * account "1000" loaded, caches cleared and an empty usersToCheck queue. Instead of fetching from
 * the network, a test puts a fetched list straight into newFollowers and fetchedFollowerIds, or
 * into newFollowing and fetchedFollowingIds, and then runs saveFollowers or saveFollowing. The
 * merge is then checked through new and gone users, the statuses stored per relationship, the
 * queue of users to look up, and the counters kept on the account.
 */
package com.apps.socialaccounts.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.activeandroid.ActiveAndroid;
import com.apps.socialaccounts.model.Follower;
import com.apps.socialaccounts.model.Following;
import com.apps.socialaccounts.model.Unfollower;
import com.apps.socialaccounts.model.UserAccount;
import com.apps.socialaccounts.model.UserInfo;
import com.apps.socialaccounts.state.UserDatabase;

import com.privoto.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The merge of fetched lists into the stored ones, and the statuses that relationship lookups
 * store.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowServiceTest {

    FollowService service;

    @Before
    public void setUp() {
        MainActivity.initializeDatabase(RuntimeEnvironment.getApplication());
        service = new FollowService(RuntimeEnvironment.getApplication());
        service.loadAccount("1000");
        service.clearCaches();
        // A fresh list, so the queue assertions see only the users queued during the test.
        service.usersToCheck = new ArrayList();
    }

    /**
     * fullName and picture come from the username, so "ben" gives "BEN" and "ben.jpg", the values
     * the queued UserInfo is compared with.
     */
    static <T extends com.apps.socialaccounts.model.Account> T user(T user, String id, String username) {
        user.userId = id;
        user.username = username;
        user.fullName = username.toUpperCase();
        user.profilePicture = username + ".jpg";
        return user;
    }

    /**
     * Fills both the user list and the id list, in argument order, because the merge reads both.
     */
    void fetchedFollowers(Follower... followers) {
        service.newFollowers = new ArrayList(Arrays.asList(followers));
        service.fetchedFollowerIds = new ArrayList();
        for (Follower follower : followers) {
            service.fetchedFollowerIds.add(follower.userId);
        }
    }

    @Test
    public void saveFollowersFindsNewAndGoneFollowers() {
        fetchedFollowers(user(new Follower(), "1", "ann"), user(new Follower(), "2", "ben"));
        // A first merge into empty tables stores both followers and counts neither as new.
        assertTrue(service.saveFollowers().isCompleted());
        assertEquals(2, UserDatabase.countFollowers());
        assertEquals(0, UserDatabase.countNewFollowers());

        // ben is gone and cid is new; ann changed her name.
        fetchedFollowers(user(new Follower(), "1", "anne"), user(new Follower(), "3", "cid"));
        service.saveFollowers();
        // Only id 3 is new; id 1 is matched by its id, so its changed username updates the stored
        // row instead of adding a follower.
        assertEquals(1, UserDatabase.countNewFollowers());
        assertEquals("cid", ((Follower) UserDatabase.listNewFollowers().get(0)).username);
        assertEquals("anne", ((Follower) UserDatabase.loadUsersByType(
                com.apps.socialaccounts.state.UserListType.FOLLOWERS).get("1")).username);
        // ben, stored but missing from this fetch, becomes an unfollower that is not ignored and
        // is queued for a lookup with his stored fields.
        Unfollower ben = UserDatabase.findUnfollowerByUserId("2");
        assertEquals("ben", ben.username);
        assertFalse(ben.ignored);
        UserInfo queued = (UserInfo) service.usersToCheck.get(0);
        assertEquals(Arrays.asList("2", "ben", "BEN", "ben.jpg"),
                Arrays.asList(queued.userId, queued.username, queued.fullName, queued.profilePicture));

        // ben comes back: no longer an unfollower, nor blocking. Each reload drops the caches.
        service.updateStatus(queued, FollowService.BLOCKS_STATUS, null);
        service.clearCaches();
        fetchedFollowers(user(new Follower(), "1", "anne"), user(new Follower(), "2", "ben"),
                user(new Follower(), "3", "cid"));
        service.saveFollowers();
        // ben being back removes both his unfollower row and the blocked row stored just above.
        assertNull(UserDatabase.findUnfollowerByUserId("2"));
        assertNull(UserDatabase.findBlockedMeByUserId("2"));
        // ben now counts as new again, next to cid, giving 2.
        assertEquals(2, UserDatabase.countNewFollowers());
    }

    @Test
    public void saveFollowingKeepsRequestsAndQueuesGoneUsers() {
        // A private row stands for a pending request, and the merge keeps it although its id 9 was
        // not fetched.
        Following requested = user(new Following(), "9", "pia");
        requested.privateUser = true;
        requested.save();
        Following old = user(new Following(), "8", "oli");
        old.privateUser = false;
        old.save();

        service.newFollowing = new ArrayList(Arrays.asList(user(new Following(), "7", "neo")));
        service.fetchedFollowingIds = new ArrayList(Arrays.asList("7"));
        service.saveFollowing();

        assertNotNull(UserDatabase.findFollowingByUserId("7"));
        // The public row with id 8 missing from the fetch is deleted and becomes the only entry in
        // the queue.
        assertNull(UserDatabase.findFollowingByUserId("8"));
        assertTrue(UserDatabase.findFollowingByUserId("9").privateUser);
        assertEquals(1, service.usersToCheck.size());
        assertEquals("8", ((UserInfo) service.usersToCheck.get(0)).userId);
    }

    @Test
    public void updateStatusStoresEachRelationship() {
        UserInfo info = new UserInfo();
        info.userId = "5";
        info.username = "eve";
        // A one-element array lets the anonymous callback write a result: "" marks success,
        // anything else is the error text. It is not reset between calls.
        final String[] failure = {null};
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(Object statuses) {
                failure[0] = "";
            }

            @Override
            public void onFailure(int statusCode, String errors) {
                failure[0] = errors;
            }
        };

        // A block status stores a BlockedMe row and counts it as new.
        service.updateStatus(info, FollowService.BLOCKS_STATUS, callback);
        assertEquals("", failure[0]);
        assertEquals("eve", UserDatabase.findBlockedMeByUserId("5").username);
        assertEquals(1, UserDatabase.countNewBlockedMe());

        // A request status stores a private Following row and removes the block stored just
        // before.
        service.updateStatus(info, FollowService.REQUESTED_STATUS, callback);
        assertEquals("", failure[0]);
        assertTrue(UserDatabase.findFollowingByUserId("5").privateUser);
        assertNull(UserDatabase.findBlockedMeByUserId("5"));

        // A follows status flips the same row to public and keeps the username.
        service.updateStatus(info, FollowService.FOLLOWS_STATUS, callback);
        assertFalse(UserDatabase.findFollowingByUserId("5").privateUser);
        assertEquals("eve", UserDatabase.findFollowingByUserId("5").username);

        // No relationship at all deletes the Following row.
        service.updateStatus(info, FollowService.STATUS_NONE_VALUE, callback);
        assertNull(UserDatabase.findFollowingByUserId("5"));

        // followed_by has no stored outcome and is reported as "status not found"; a UserInfo
        // without an id gives "User not found".
        service.updateStatus(info, FollowService.FOLLOWED_BY_STATUS, callback);
        assertEquals("status not found", failure[0]);
        service.updateStatus(new UserInfo(), FollowService.FOLLOWS_STATUS, callback);
        assertEquals("User not found", failure[0]);
    }

    @Test
    public void failedFetchesAndMergesAreReported() {
        final ArrayList<String> failures = new ArrayList<>();
        // In this setup the reload reports two failures to the callback; only their number is
        // checked.
        service.reloadFollowers(new ResultCallback() {
            @Override
            public void onSuccess(Object statuses) {
            }

            @Override
            public void onFailure(int statusCode, String errors) {
                failures.add("failure");
            }
        });
        assertEquals(2, failures.size());

        // A merge that throws ends its transaction unsaved.
        try {
            // After the failed reload the merge throws NullPointerException, and the check after
            // it shows no transaction is left open.
            service.saveFollowers();
            fail();
        } catch (NullPointerException expected) {
        }
        assertFalse(ActiveAndroid.getDatabase().inTransaction());
        Following old = user(new Following(), "8", "oli");
        old.privateUser = false;
        old.save();
        // Only newFollowing is set here, with a public row stored, and saveFollowing throws as
        // well, again leaving no transaction open.
        service.newFollowing = new ArrayList();
        try {
            service.saveFollowing();
            fail();
        } catch (NullPointerException expected) {
        }
        assertFalse(ActiveAndroid.getDatabase().inTransaction());
    }

    @Test
    public void logoutForgetsTheAccount() {
        // After logout hasAccount is false, while the stored UserAccount row remains and
        // loadAccount finds it again.
        service.logout();
        assertFalse(service.hasAccount());
        service.loadAccount("1000");
        assertNotNull(new com.activeandroid.query.Select().from(UserAccount.class).executeSingle());
    }

    @Test
    public void reloadCountersReadsTheTablesAgain() {
        fetchedFollowers(user(new Follower(), "1", "ann"));
        service.saveFollowers();
        // Counters are read from the tables again; a null callback is accepted. One follower who
        // is not followed back gives 1.
        service.reloadCounters(null);
        assertEquals(1, service.account.imNotFollowingBackCount);

        fetchedFollowers(user(new Follower(), "1", "ann"), user(new Follower(), "2", "ben"));
        service.saveFollowers();
        service.reloadCounters(null);
        assertEquals(2, service.account.followersCount);
        assertEquals(2, service.account.imNotFollowingBackCount);
        // The recount is saved on the account row too, not only on the object in memory.
        assertEquals(2, new com.activeandroid.query.Select().from(UserAccount.class)
                .<UserAccount>executeSingle().imNotFollowingBackCount);
    }
}
