/*
 * Prepares the database, the shared image loader, a fresh service session and the store listener,
 * and only then builds the toolbar, the drawer and the first dashboard, so the session already
 * exists when the dashboard appears. selectItem turns a drawer row's code into an action: code 0
 * puts in a new DashboardFragment, and code 2 logs the session out, starts a new one and selects
 * the dashboard row again. The session held by SessionState is state shared with other screens:
 * the sign-in result writes its token into it, onRestart points its context back here, and
 * showErrorMessage reads that context to pick where an error dialog appears.
 */
package com.privoto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.amazon.device.iap.PurchasingService;
import com.apps.socialaccounts.ApiError;
import com.apps.socialaccounts.model.ActionRequest;
import com.apps.socialaccounts.model.BlockedMe;
import com.apps.socialaccounts.model.Follower;
import com.apps.socialaccounts.model.Following;
import com.apps.socialaccounts.model.Like;
import com.apps.socialaccounts.model.MediaItem;
import com.apps.socialaccounts.model.Unfollower;
import com.apps.socialaccounts.model.UserAccount;
import com.apps.socialaccounts.services.instagram.InstagramService;
import com.apps.socialaccounts.state.IapResponseListener;
import com.apps.socialaccounts.state.SessionState;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.socialmana.followers.R;

import org.scribe.model.Token;

/**
 * The launcher: the dashboard under a toolbar, with a navigation drawer. Also shows the service's
 * errors and takes the sign-in result.
 */
public class MainActivity extends AppCompatActivity implements InstagramService.ErrorListener
{
	/**
	 * onActivityResult compares against this code, so only the sign-in screen's answer is acted
	 * on.
	 */
	static final int SIGN_IN_REQUEST = 1;

	/**
	 * Drawer rows in order; the code picks the row's icon and its action in selectItem.
	 */
	final ApiError[] drawerItems = {
			new ApiError(5, "Followers"),
			new ApiError(0, "Dashboard"),
			new ApiError(2, "Sign Out")
	};

	DrawerLayout drawerLayout;
	ListView drawerList;
	/**
	 * Stays null until selectItem shows the dashboard row; onRestart checks for null, but the
	 * Reload item and the sign-in result call it without a check.
	 */
	DashboardFragment dashboard = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before startSession, which queries the UserAccount table.
		initializeDatabase(this);
		// The loader is process-wide, so the isInited guard leaves an existing configuration in
		// place when the activity is created again.
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		// Runs before the layout is built, so the dashboard created at the end of onCreate finds
		// this session with this activity as its error listener.
		startSession();
		PurchasingService.registerListener(this, new IapResponseListener());

		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.app_name, R.string.app_name);
		drawerLayout.addDrawerListener(toggle);
		// Makes the toolbar icon match whether the drawer is currently open or closed.
		toggle.syncState();

		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new DrawerListAdapter(this, drawerItems));
		drawerList.setOnItemClickListener(new DrawerItemClickListener(this));

		// The argument is an index into drawerItems, not a code: index 1 holds code 0, the
		// dashboard.
		selectItem(1);
	}

	/**
	 * Opens the database with a table for every model class.
	 */
	public static void initializeDatabase(Context context)
	{
		ActiveAndroid.initialize(context, UserAccount.class, Follower.class, Following.class, Unfollower.class,
				BlockedMe.class, MediaItem.class, Like.class, ActionRequest.class);
	}

	/**
	 * A fresh session for this screen, signed in when an active account is stored.
	 */
	void startSession()
	{
		// Replaces whatever session SessionState held before; the service reports its errors back
		// through serviceListener.
		InstagramService service = SessionState.getInstance().newUserSession(this);
		service.serviceListener = this;

		// executeSingle gives null when no row has Active = 1, and the session then stays without
		// an account.
		UserAccount account = new Select().from(UserAccount.class).where("Active = 1").executeSingle();
		if (account != null)
			service.setAccount(account);
	}

	void selectItem(int position)
	{
		// A code with no branch here, such as 5 on the Followers row, only closes the drawer.
		int code = drawerItems[position].getCode();

		if (code == 0)
		{
			dashboard = new DashboardFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, dashboard).commit();
		}
		else if (code == 2)
		{
			// The new dashboard takes the new, signed-out session.
			SessionState.getInstance().getUserSession().logout();
			startSession();
			getSupportActionBar().setTitle(R.string.app_name);
			// This inner call shows the dashboard and closes the drawer; the outer call then
			// closes it once more.
			selectItem(1);
		}

		drawerLayout.closeDrawer(drawerList);
	}

	public void showSignIn()
	{
		startActivityForResult(new Intent(this, LoginActivity.class), SIGN_IN_REQUEST);
	}

	/**
	 * LoginActivity answers RESULT_OK both with a token and with an error message.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled sign-in, any other request code or a result without extras is ignored.
		if (requestCode != SIGN_IN_REQUEST || resultCode != RESULT_OK || data == null)
			return;

		// The error is checked first, so when both extras are present the token is dropped.
		if (data.getStringExtra("error_message") != null)
		{
			showError(data.getStringExtra("error_message"));
		}
		else if (data.getStringExtra("token") != null)
		{
			((InstagramService) SessionState.getInstance().getUserSession()).session =
					new Token(data.getStringExtra("token"), "");
			// The token is written into the session before reload, so the dashboard loads with the
			// newly signed-in account.
			dashboard.reload();
		}
	}

	/**
	 * Back from another screen: dialogs belong here again, and counts cleared there show.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Dialogs and service work use the session's context, which another screen may have taken
		// over while this one was hidden.
		SessionState.getInstance().getUserSession().setContext(this);
		if (dashboard != null)
			dashboard.updateProfileView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item has no id; onOptionsItemSelected recognises it only by this title.
		menu.add("Reload").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if ("Reload".equals(item.getTitle().toString()))
		{
			// Without an account, Reload opens sign-in instead of reloading.
			if (SessionState.getInstance().getUserSession().hasAccount())
				dashboard.reload();
			else
				showSignIn();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void showError(String message)
	{
		showErrorMessage(message);
	}

	/**
	 * Shown over the screen in front: a user list's own error dialog, or a dialog here.
	 */
	@Override
	public void showErrorMessage(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The context is whichever screen last set it on the session, so a
				// UserListActivity in front gets its own dialog.
				Context context = SessionState.getInstance().getUserSession().context;
				if (context instanceof UserListActivity)
					((UserListActivity) context).showErrorDialog(message);
				else if (!isFinishing())
					new AlertDialog.Builder(MainActivity.this).setMessage(message)
							.setPositiveButton(getString(R.string.ok), null).show();
			}
		});
	}
}
