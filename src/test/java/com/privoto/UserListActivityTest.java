/*
 * Opens each user list from the dashboard after sign-in. It checks titles, empty texts, the
 * follow, unfollow and request buttons, error and Clear handling, and where a tapped profile
 * opens. open asks the page interface for a list type, builds UserListActivity from the intent
 * MainActivity started, and waits for its adapter. row finds a shown row by its username label,
 * and shown reads one button's visibility. Follow actions go to the local API and are awaited
 * through UserDatabase, because the buttons change only after the request returns.
 */
package com.privoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.socialaccounts.state.SessionState;
import com.apps.socialaccounts.state.UserDatabase;
import com.socialmana.followers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The user lists that the dashboard's counts open.
 */
@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {

    App app;

    @Before
    public void setUp() throws Exception {
        app = new App();
        app.launch();
        // Every test starts signed in, with the day-one lists stored.
        app.signIn();
    }

    @After
    public void tearDown() {
        app.api.stop();
    }

    UserListActivity open(String type) {
        app.page().openList(type);
        Intent intent = shadowOf(app.main).getNextStartedActivity();
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        // Rows exist only after the adapter is set, so the test keeps idling until then.
        App.idleUntil(() -> list.adapter != null);
        return list;
    }

    View row(UserListActivity list, String username) {
        ListView view = list.findViewById(R.id.list);
        // Only the child views currently laid out are searched. A user who is not among them is
        // reported as not shown.
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            if (username.equals(((TextView) row.findViewById(R.id.usernameLabel)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(username + " not shown");
    }

    static int shown(View row, int button) {
        return row.findViewById(button).getVisibility();
    }

    @Test
    public void followAndUnfollowFromAList() {
        // Type 1 opens Followers, the first entry of the titles array below.
        UserListActivity list = open("1");
        assertEquals("Dave Davis", ((TextView) row(list, "dave").findViewById(R.id.fullnameLabel)).getText());
        assertEquals(View.VISIBLE, shown(row(list, "alice"), R.id.unfollowButton));
        // dave follows the account but is not followed back, so his row offers Follow.
        assertEquals(View.VISIBLE, shown(row(list, "dave"), R.id.followButton));

        row(list, "dave").findViewById(R.id.followButton).performClick();
        // dave's user id is 2004; the follow is complete once a Following row exists for it.
        App.idleUntil(() -> UserDatabase.findFollowingByUserId("2004") != null);
        assertEquals(View.VISIBLE, shown(row(list, "dave"), R.id.unfollowButton));
        assertEquals(View.GONE, shown(row(list, "dave"), R.id.followButton));

        // heidi is private: the follow stays a request.
        row(list, "heidi").findViewById(R.id.followButton).performClick();
        App.idleUntil(() -> UserDatabase.findFollowingByUserId("2008") != null);
        // heidi's new Following row is marked private, and her row shows Requested instead of
        // Unfollow.
        assertTrue(UserDatabase.findFollowingByUserId("2008").privateUser);
        assertEquals(View.VISIBLE, shown(row(list, "heidi"), R.id.requestedButton));
        assertEquals(View.GONE, shown(row(list, "heidi"), R.id.unfollowButton));

        row(list, "dave").findViewById(R.id.unfollowButton).performClick();
        // Unfollow is complete once dave's Following row is gone.
        App.idleUntil(() -> UserDatabase.findFollowingByUserId("2004") == null);
        assertEquals(View.VISIBLE, shown(row(list, "dave"), R.id.followButton));
        assertEquals(View.GONE, shown(row(list, "dave"), R.id.unfollowButton));
    }

    @Test
    public void followErrorIsShownAndClearEmptiesTheRecentList() throws Exception {
        // The day-two data is what puts grace in the blocked-me list.
        app.dayTwo();
        app.reload();
        // Type 7 opens the blocked-me list.
        UserListActivity list = open("7");
        assertEquals("Users Who Blocked Me", list.getSupportActionBar().getTitle());

        // grace blocks the account, so following her fails with the stand-in's text.
        row(list, "grace").findViewById(R.id.followButton).performClick();
        // The ProgressDialog shown during the request is itself an AlertDialog, so the wait
        // excludes it.
        App.idleUntil(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("you cannot view this resource", shadowOf(error).getMessage().toString());
        // After the failed follow, grace's row still offers Follow.
        assertEquals(View.VISIBLE, shown(row(list, "grace"), R.id.followButton));
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Clear is the first item in the options menu of a recent list.
        MenuItem clear = shadowOf(list).getOptionsMenu().getItem(0);
        assertEquals("Clear", clear.getTitle());
        list.onOptionsItemSelected(clear);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to clear all recent blocks?", shadowOf(ask).getMessage().toString());
        // Confirming clears the shown list, the stored new-blocked rows and the account's
        // blockedMeCount.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();

        assertEquals(0, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(0, UserDatabase.countNewBlockedMe());
        assertEquals(0, SessionState.getInstance().getUserSession().getAccount().blockedMeCount);
        // Back on the dashboard, the cleared count shows.
        list.finish();
        app.dashboard().loaded.clear();
        // Moving MainActivity through stop, restart and resume makes the dashboard push its
        // counters again. Only the last argument, blocked me, drops to 0; the others keep their
        // day-two values.
        app.controller.pause().stop().restart().resume();
        assertEquals("javascript:reloadCounters(\"1\",\"1\",\"2\",\"3\",\"0\")", app.lastCall("reloadCounters"));
    }

    @Test
    public void listsShowTheirTitleEmptyTextAndOpenProfiles() {
        // Both arrays are indexed by type minus 1.
        String[] titles = {"Followers", "Following", "New Followers", "Have Unfollowed Me",
                "Are Not Following Back", "I'm Not Following Back", "Users Who Blocked Me"};
        // A null entry marks a list with no empty text and no Clear menu.
        String[] empty = {null, null, "No recent new followers", "No recent unfollowers", null, null,
                "No recent users who blocked you"};
        for (int type = 1; type <= 7; type++) {
            UserListActivity list = open(String.valueOf(type));
            assertEquals(titles[type - 1], list.getSupportActionBar().getTitle());
            // Only the three recent lists have an empty text, and only they get the one-item menu.
            assertEquals(empty[type - 1] != null, shadowOf(list).getOptionsMenu().size() == 1);
            if (empty[type - 1] != null) {
                assertEquals(empty[type - 1], ((TextView) list.findViewById(R.id.empty_list_view)).getText());
            }
        }

        // Without the Instagram app the profile opens as a web page.
        UserListActivity list = open("2");
        ListView view = list.findViewById(R.id.list);
        // With no app resolving the Instagram intent, tapping erin's row opens the web profile
        // URL.
        view.performItemClick(row(list, "erin"), view.indexOfChild(row(list, "erin")), 0);
        assertEquals("http://instagram.com/erin", shadowOf(list).getNextStartedActivity().getData().toString());

        // With it, the profile opens there.
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/erin"))
                .setPackage("com.instagram.android");
        ResolveInfo instagram = new ResolveInfo();
        instagram.activityInfo = new ActivityInfo();
        instagram.activityInfo.packageName = "com.instagram.android";
        instagram.activityInfo.name = "ProfileActivity";
        // Registering a resolver for the package-bound _u intent makes the list launch that intent
        // instead of the web URL.
        shadowOf(list.getPackageManager()).addResolveInfoForIntent(app, instagram);
        view.performItemClick(row(list, "erin"), view.indexOfChild(row(list, "erin")), 0);
        // filterEquals compares action, data and package, but not extras.
        assertTrue(app.filterEquals(shadowOf(list).getNextStartedActivity()));
    }
}
