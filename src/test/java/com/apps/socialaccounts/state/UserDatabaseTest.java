/*
 * Exercises UserDatabase's counts, its list queries by UserListType and its ignore-all operations
 * against a small fixture. setUp initialises the database through MainActivity and clears
 * FollowService caches, then saves three followers, four following, one unfollower and one
 * blocked-me row. The follower and following helpers each save one row. ids and set turn query
 * results and expected values into sets, so row order is never compared.
 */
package com.apps.socialaccounts.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.apps.socialaccounts.model.BlockedMe;
import com.apps.socialaccounts.model.Follower;
import com.apps.socialaccounts.model.Following;
import com.apps.socialaccounts.model.Unfollower;
import com.apps.socialaccounts.services.FollowService;
import com.privoto.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The stored lists, their counts and ignore-all.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

    @Before
    public void setUp() {
        MainActivity.initializeDatabase(RuntimeEnvironment.getApplication());
        // Cached results from an earlier test could otherwise outlive its database and skew these
        // counts.
        new FollowService(RuntimeEnvironment.getApplication()).clearCaches();

        follower("a", false);
        follower("b", true);
        // o'neil has a quote in its id and a null Ignored. It must still appear in FOLLOWERS and
        // IM_NOT_FOLLOWING_BACK, but not among new followers.
        follower("o'neil", null);
        // a is both follower and following, so it is the only mutual user. PrivateUser is false
        // for a and d, true for e and null for f.
        following("a", false);
        following("d", false);
        following("e", true);
        following("f", null);
        Unfollower unfollower = new Unfollower();
        unfollower.userId = "u";
        unfollower.ignored = false;
        unfollower.save();
        BlockedMe blockedMe = new BlockedMe();
        blockedMe.userId = "x";
        blockedMe.ignored = false;
        blockedMe.save();
    }

    static void follower(String userId, Boolean ignored) {
        Follower follower = new Follower();
        follower.userId = userId;
        follower.ignored = ignored;
        follower.save();
    }

    static void following(String userId, Boolean privateUser) {
        Following following = new Following();
        following.userId = userId;
        following.privateUser = privateUser;
        following.save();
    }

    /**
     * Only the keys of the map from loadUsersByType are compared; the values are not checked.
     */
    static HashSet<Object> ids(UserListType type) {
        return new HashSet<Object>(UserDatabase.loadUsersByType(type).keySet());
    }

    static HashSet<Object> set(Object... ids) {
        return new HashSet<Object>(Arrays.asList(ids));
    }

    @Test
    public void countsAndListTypes() {
        // Followers a, b and o'neil give 3. Only a has Ignored false, so there is one new
        // follower.
        assertEquals(3, UserDatabase.countFollowers());
        // A null Ignored or PrivateUser is neither new nor public.
        assertEquals(1, UserDatabase.countNewFollowers());
        // a and d have PrivateUser false; e is private and f is null, so the count is 2.
        assertEquals(2, UserDatabase.countPublicFollowing());
        // b and o'neil follow the account but are not followed back.
        assertEquals(2, UserDatabase.countImNotFollowingBack());
        // Of d, e and f, which are followed but do not follow back, only d is public. The count is
        // therefore 1, while the list below holds all three.
        assertEquals(1, UserDatabase.countThemNotFollowingBack());
        assertEquals(1, UserDatabase.countNewUnfollowers());
        assertEquals(1, UserDatabase.countNewBlockedMe());

        assertEquals(set("a", "b", "o'neil"), ids(UserListType.FOLLOWERS));
        // FOLLOWING holds only the public entries a and d, matching countPublicFollowing.
        assertEquals(set("a", "d"), ids(UserListType.FOLLOWING));
        assertEquals(set("a"), ids(UserListType.NEW_FOLLOWERS));
        assertEquals(set("u"), ids(UserListType.NEW_UNFOLLOWERS));
        // Unlike its count, this list keeps the private e and the null f.
        assertEquals(set("d", "e", "f"), ids(UserListType.THEY_NOT_FOLLOWING_BACK));
        assertEquals(set("b", "o'neil"), ids(UserListType.IM_NOT_FOLLOWING_BACK));
        assertEquals(set("x"), ids(UserListType.BLOCKED_ME));
        // Value 8 lies past the types 1 to 7 used elsewhere, and loading it gives an empty map.
        assertTrue(UserDatabase.loadUsersByType(UserListType.fromValue(8)).isEmpty());
    }

    @Test
    public void ignoreAllEmptiesTheRecentLists() {
        // All three ignore-all calls run before any check. The new counts and lists must then drop
        // to zero.
        UserDatabase.ignoreAllFollowers();
        UserDatabase.ignoreAllUnfollowers();
        UserDatabase.ignoreAllBlockedMe();

        assertEquals(0, UserDatabase.countNewFollowers());
        assertEquals(0, UserDatabase.countNewUnfollowers());
        assertEquals(0, UserDatabase.countNewBlockedMe());
        assertTrue(UserDatabase.listNewFollowers().isEmpty());
        assertTrue(UserDatabase.listBlockedMe().isEmpty());
        // Ignoring does not delete followers: all three are still counted.
        assertEquals(3, UserDatabase.countFollowers());
    }
}
