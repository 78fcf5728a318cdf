package com.privoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.socialaccounts.services.instagram.InstagramService;
import com.apps.socialaccounts.state.SessionState;
import com.socialmana.followers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.InstagramApi;

/**
 * Starts the app in its host: Robolectric launches MainActivity against the Instagram stand-in and
 * prints what the screen shows, signed out, then after signing in as a user would and reloading.
 * Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        InstagramApi api = InstagramApi.start(new File("stubs/instagram/account.json"));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            SessionState.getInstance().getUserSession().getStore()
                    .putString(InstagramService.API_ROOT_KEY, api.root());
            DashboardFragment.WebAppInterface page = dashboardPage(main);
            page.onReady();
            print("Signed out", main);

            // Tapping a count without an account opens the sign-in screen.
            page.openList("1");
            Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
            Activity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
            WebView loginView = login.findViewById(R.id.mainView);
            String authorize = shadowOf(loginView).getLastLoadedUrl();
            System.out.println("Sign-in page: " + authorize);
            HttpURLConnection connection = (HttpURLConnection) new URL(authorize).openConnection();
            connection.setInstanceFollowRedirects(false);
            String redirect = connection.getHeaderField("Location");
            shadowOf(loginView).getWebViewClient().shouldOverrideUrlLoading(loginView, redirect);
            shadowOf(main).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

            RecordingWebView dashboard = Shadow.extract(main.findViewById(R.id.mainView));
            long end = System.currentTimeMillis() + 20000;
            while (!dashboard.loaded.contains("javascript:stopBlocksMeLoading()") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            print("Signed in and reloaded", main);
        } finally {
            api.stop();
        }
    }

    static DashboardFragment.WebAppInterface dashboardPage(MainActivity main) {
        RecordingWebView view = Shadow.extract(main.findViewById(R.id.mainView));
        return (DashboardFragment.WebAppInterface) view.getJavascriptInterface("Android");
    }

    static void print(String state, MainActivity main) {
        System.out.println("== " + state);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            ImageView icon = row.findViewById(R.id.icon);
            String iconName = icon == null ? "header" : main.getResources()
                    .getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
            System.out.println("Drawer: " + ((TextView) row.findViewById(R.id.label)).getText() + " [" + iconName + "]");
        }
        RecordingWebView dashboard = Shadow.extract(main.findViewById(R.id.mainView));
        for (String url : dashboard.loaded) {
            System.out.println("Dashboard: " + url);
        }
        dashboard.loaded.clear();
    }
}
