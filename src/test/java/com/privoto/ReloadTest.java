/*
 * Signs in on the first day's account data, switches the local API to the day-two file, reloads,
 * and checks what the second reload derived. App waits for the page calls that end both loading
 * phases. The results are then read from UserDatabase, from the UserAccount held by SessionState,
 * and from the last reloadCounters call.
 */
package com.privoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.apps.socialaccounts.model.BlockedMe;
import com.apps.socialaccounts.model.UserAccount;
import com.apps.socialaccounts.state.SessionState;
import com.apps.socialaccounts.state.UserDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A reload turns the differences between two days of the account into new followers,
 * unfollowers and users who blocked the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ReloadTest {

    App app;

    @Before
    public void setUp() throws Exception {
        app = new App();
        app.launch();
    }

    @After
    public void tearDown() {
        app.api.stop();
    }

    @Test
    public void reloadFindsNewFollowersUnfollowersAndBlocks() throws Exception {
        app.signIn();
        // The first reload stores every page of both lists and counts nobody as new.
        assertEquals(5, UserDatabase.countFollowers());
        assertEquals(5, UserDatabase.countPublicFollowing());
        assertEquals(0, UserDatabase.countNewFollowers());
        assertEquals(0, UserDatabase.countNewUnfollowers());
        // Five followers and five public following leave three one-sided users each way on day
        // one, and both new counts are zero.
        assertEquals("javascript:reloadCounters(\"0\",\"0\",\"3\",\"3\",\"0\")", app.lastCall("reloadCounters"));

        app.dayTwo();
        app.reload();

        UserAccount account = SessionState.getInstance().getUserSession().getAccount();
        assertEquals(1, account.newFollowersCount);
        assertEquals("ivan", ((com.apps.socialaccounts.model.Follower) UserDatabase.listNewFollowers().get(0)).username);
        assertEquals(1, account.newUnfollowersCount);
        assertEquals("carol", ((com.apps.socialaccounts.model.Unfollower) UserDatabase.listNewUnfollowers().get(0)).username);
        // The lookup uses user id 2007, and the row found must belong to grace.
        BlockedMe blocked = UserDatabase.findBlockedMeByUserId("2007");
        assertEquals("grace", blocked.username);
        assertEquals(1, account.blockedMeCount);
        assertEquals(2, account.themNotFollowingBackCount);
        assertEquals(3, account.imNotFollowingBackCount);
        assertNotNull(account.lastUpdated);
        // The progress dialog must be cleared once the reload has finished.
        assertNull(SessionState.getInstance().getUserSession().progressDialog);

        assertEquals("javascript:reloadCounters(\"1\",\"1\",\"2\",\"3\",\"1\")", app.lastCall("reloadCounters"));
        // The day-2 photos are saved in the same reload, so any may be the newest by DateInserted.
        String background = app.lastCall("$('#background-image')");
        // The day-two photos m1, m2 and m3 are all accepted as the background.
        assertTrue(background, List.of("m1", "m2", "m3").stream().anyMatch(id -> background.equals(
                "javascript:$('#background-image').css('background-image', 'url(" + app.api.root() + "img/" + id + ".jpg)')")));
    }
}
