/*
 * Signs in through LoginActivity against the local Instagram API and checks what is stored and
 * shown; it also covers two failures and the sign-out path. finishSignIn reads the Location
 * redirect of the authorize page, passes it to the login WebViewClient, and returns the login
 * result to MainActivity. The failure tests instead feed a Forbidden page or a rejected token into
 * the same login screen. The last test relaunches with the stored account, then signs out through
 * the drawer.
 */
package com.privoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.webkit.WebView;

import com.activeandroid.query.Select;
import com.apps.socialaccounts.model.UserAccount;
import com.apps.socialaccounts.services.instagram.BaseInstagramLoginActivity;
import com.apps.socialaccounts.state.SessionState;
import com.apps.socialaccounts.state.UserDatabase;
import com.socialmana.followers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Signing in through the sign-in screen, signing out, and starting again signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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
    public void signInSavesTheAccountAndShowsIt() throws Exception {
        LoginActivity login = app.openSignIn();
        WebView view = login.findViewById(R.id.mainView);
        // The login WebView starts at the OAuth authorize endpoint under the configured API root.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(app.api.root() + "oauth/authorize/?"));

        // Clearing first makes awaitReload wait for this sign-in's reload rather than for calls
        // made during launch.
        app.dashboard().loaded.clear();
        app.finishSignIn(login);
        app.awaitReload();

        UserAccount account = new Select().from(UserAccount.class).executeSingle();
        assertEquals("standin.user", account.username);
        assertEquals("Stand In", account.fullName);
        assertEquals(app.api.root() + "img/1000.jpg", account.profilePicture);
        // The stored token must be the exact one the API issued.
        assertEquals(app.api.token(), account.accessToken);
        assertEquals(2, account.mediaCount);
        assertEquals("standin.user", app.main.getSupportActionBar().getTitle());
        // The two fives match the five followers and five following stored on day one, and 2 is
        // mediaCount.
        assertEquals("javascript:reloadProfile(\"standin.user\",\"Stand In\",\"" + app.api.root()
                + "img/1000.jpg\",\"5\",\"5\",\"2\")", app.lastCall("reloadProfile"));
    }

    @Test
    public void forbiddenPageBringsTheCaptchaMessage() {
        LoginActivity login = app.openSignIn();
        WebView view = login.findViewById(R.id.mainView);
        ((BaseInstagramLoginActivity.WebAppInterface) shadowOf(view).getJavascriptInterface("Android"))
                .showHTML("Forbidden");
        app.returnResult(login);
        app.idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("captcha"));
        assertFalse(SessionState.getInstance().getUserSession().hasAccount());
    }

    @Test
    public void rejectedTokenShowsTheErrorText() throws Exception {
        LoginActivity login = app.openSignIn();
        WebView view = login.findViewById(R.id.mainView);
        // The redirect carries an access_token the API never issued, so the token check must fail.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "followers://callback#access_token=stolen");
        app.returnResult(login);
        // The error dialog appears only after the token check returns, so the test waits until the
        // latest dialog is no longer the ProgressDialog.
        App.idleUntil(() -> !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("The access_token provided is invalid.", shadowOf(dialog).getMessage().toString());
        // No account row may be saved for a rejected token.
        assertNull(new Select().from(UserAccount.class).executeSingle());
    }

    @Test
    public void signOutEmptiesTablesAndRestartStaysSignedIn() throws Exception {
        app.signIn();

        // Started again, the stored account is used, and its token still reloads.
        app.launch();
        // The relaunch reads the stored account without a new sign-in.
        assertTrue(SessionState.getInstance().getUserSession().hasAccount());
        app.reload();
        assertEquals("standin.user", app.main.getSupportActionBar().getTitle());
        // After this reload, the last-updated text must no longer read Never.
        assertFalse(app.lastCall("reloadLastUpdated").contains("Never"));

        // Drawer position 2 is the Sign Out row.
        app.main.selectItem(2);
        // onReady pushes the page state again, so the signed-out placeholders appear.
        app.page().onReady();
        // Sign-out empties both the follower table and the account table.
        assertEquals(0, UserDatabase.countFollowers());
        assertNull(new Select().from(UserAccount.class).executeSingle());
        assertEquals("javascript:reloadProfile(\"\",\"\",\"img/anonymous-user.png\", \"-\",\"-\",\"-\")",
                app.lastCall("reloadProfile"));
        assertEquals("javascript:reloadLastUpdated(\"Never\")", app.lastCall("reloadLastUpdated"));
    }
}
