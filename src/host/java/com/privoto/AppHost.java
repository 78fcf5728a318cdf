package com.privoto;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.socialmana.followers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app in its host: Robolectric launches MainActivity against the Instagram stand-in and
 * prints what the screen shows, signed out, then after signing in as a user would and reloading.
 * The steps are the tests' own (App).
 * Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        App app = new App();
        try {
            MainActivity main = app.launch();
            print("Signed out", main);

            // Tapping a count without an account opens the sign-in screen.
            LoginActivity login = app.openSignIn();
            WebView loginView = login.findViewById(R.id.mainView);
            System.out.println("Sign-in page: " + shadowOf(loginView).getLastLoadedUrl());
            app.finishSignIn(login);
            app.awaitReload();
            print("Signed in and reloaded", main);
        } finally {
            app.api.stop();
        }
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
