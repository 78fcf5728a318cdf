package com.privoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;

import com.apps.socialaccounts.services.instagram.InstagramService;
import com.apps.socialaccounts.state.SessionState;
import com.socialmana.followers.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import standin.InstagramApi;

/**
 * Drives the app as a user would, against the Instagram stand-in.
 */
public class App {

    public final InstagramApi api;
    public ActivityController<MainActivity> controller;
    public MainActivity main;

    public App() throws IOException {
        api = InstagramApi.start(new File("stubs/instagram/account.json"));
    }

    public void dayTwo() throws IOException {
        api.load(new File("stubs/instagram/account-day2.json"));
    }

    /** Launches MainActivity against the stand-in; its dashboard page is then ready. */
    public MainActivity launch() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ServiceSettings", Context.MODE_PRIVATE)
                .edit().putString(InstagramService.API_ROOT_KEY, api.root()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Static caches outlive the test's database.
        SessionState.getInstance().getUserSession().clearCaches();
        page().onReady();
        return main;
    }

    public RecordingWebView dashboard() {
        return Shadow.extract(main.findViewById(R.id.mainView));
    }

    public DashboardFragment.WebAppInterface page() {
        idle();
        return (DashboardFragment.WebAppInterface) dashboard().getJavascriptInterface("Android");
    }

    /** Opens the sign-in screen from the dashboard, as a tap on a count does when signed out. */
    public LoginActivity openSignIn() {
        page().openList("1");
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Follows the sign-in page's redirect in the login WebView, and hands the result back. */
    public void finishSignIn(LoginActivity login) throws IOException {
        WebView view = login.findViewById(R.id.mainView);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, connection.getHeaderField("Location"));
        returnResult(login);
    }

    public void returnResult(Activity login) {
        assertTrue(login.isFinishing());
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Signs in, and waits for the reload that follows. */
    public void signIn() throws IOException {
        dashboard().loaded.clear();
        finishSignIn(openSignIn());
        awaitReload();
    }

    /** Taps Reload on the toolbar and waits until the reload is done. */
    public void reload() {
        dashboard().loaded.clear();
        MenuItem item = new RoboMenuItem();
        item.setTitle("Reload");
        main.onOptionsItemSelected(item);
        awaitReload();
    }

    public void awaitReload() {
        idleUntil(() -> dashboard().loaded.contains("javascript:stopBlocksMeLoading()")
                && dashboard().loaded.contains("javascript:stopUILoading()"));
    }

    public String lastCall(String function) {
        String last = null;
        for (String url : dashboard().loaded) {
            if (url.startsWith("javascript:" + function)) {
                last = url;
            }
        }
        return last;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while requests and workers run. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
