/*
 * Checks what MainActivity shows right after launch with no stored account: the toolbar title, the
 * three drawer rows, the placeholder calls sent to the dashboard page, and that Reload asks for
 * sign-in. Each test launches through App, which points the app at a local Instagram API and runs
 * the dashboard page's onReady. tearDown stops that API.
 */
package com.privoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.socialmana.followers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The launcher screen: toolbar, drawer and the signed-out dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
    public void startsSignedOutWithDrawerAndPlaceholderDashboard() {
        assertEquals("Followers", app.main.getSupportActionBar().getTitle());

        ListView drawer = app.main.findViewById(R.id.left_drawer);
        assertEquals(3, drawer.getAdapter().getCount());
        View header = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("Followers", ((TextView) header.findViewById(R.id.label)).getText());
        // The header row has no icon view at all, unlike the two rows below it.
        assertNull(header.findViewById(R.id.icon));
        assertRow(drawer, 1, "Dashboard", R.drawable.menu_dashboard);
        assertRow(drawer, 2, "Sign Out", R.drawable.menu_signout);

        // The bundled HTML page is the first URL loaded; the javascript: calls come after it.
        assertEquals("file:///android_asset/dashboard.html", app.dashboard().loaded.get(0));
        // Signed out, the profile gets empty names, the anonymous image and a dash for each of the
        // three counts.
        assertEquals("javascript:reloadProfile(\"\",\"\",\"img/anonymous-user.png\", \"-\",\"-\",\"-\")",
                app.lastCall("reloadProfile"));
        assertEquals("javascript:reloadLastUpdated(\"Never\")", app.lastCall("reloadLastUpdated"));

        // Reload without an account asks to sign in first.
        RoboMenuItem reload = new RoboMenuItem();
        reload.setTitle("Reload");
        app.main.onOptionsItemSelected(reload);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app.main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void readyPageOfADetachedDashboardIsIgnored() {
        DashboardFragment detached = new DashboardFragment();
        // This fragment is never attached to an activity. The test passes as long as onReady
        // returns without throwing.
        detached.new WebAppInterface(detached, app.main).onReady();
    }

    private static void assertRow(ListView drawer, int position, String label, int icon) {
        View row = drawer.getAdapter().getView(position, null, drawer);
        assertEquals(label, ((TextView) row.findViewById(R.id.label)).getText());
        ImageView image = row.findViewById(R.id.icon);
        // The icon is matched by the resource id it was created from.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
