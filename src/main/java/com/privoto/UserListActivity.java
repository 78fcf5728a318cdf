/*
 * Shows one saved list of accounts, picked by the integer in the listType extra, and lets the user
 * follow, unfollow or open a profile. onCreate sets up the callbacks and calls loadList. loadList
 * reads the list from UserDatabase into userMap on a background thread, and refreshList then wraps
 * it in a new UserListAdapter on the UI thread. Follow actions in the adapter report back through
 * statusCallback, which re-binds only the affected visible row, or invalidates the list and shows
 * one error dialog at a time. For three list types, a Clear action wipes the stored entries and
 * zeroes the matching count on the session account.
 */
package com.privoto;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.socialaccounts.model.Account;
import com.apps.socialaccounts.model.UserInfo;
import com.apps.socialaccounts.services.FollowService;
import com.apps.socialaccounts.services.ResultCallback;
import com.apps.socialaccounts.services.StatusCallback;
import com.apps.socialaccounts.state.SessionState;
import com.apps.socialaccounts.state.UserDatabase;
import com.apps.socialaccounts.state.UserListType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.socialmana.followers.R;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class UserListActivity extends AppCompatActivity implements DialogInterface.OnCancelListener
{
	FollowService followService = null;
	UserListAdapter adapter = null;
	UserListType listType;
	/**
	 * True while an error dialog is on screen, so repeated failures do not stack dialogs; reset by
	 * either dialog button or by cancelling.
	 */
	Boolean dialogShown = false;
	public ImageLoader imageLoader = null;
	/**
	 * Written on the background thread by fetchUserList and read on the UI thread by refreshList,
	 * which runs only after the fetch has completed.
	 */
	HashMap userMap = null;
	public StatusCallback statusCallback = null;

	/**
	 * Serves both buttons of the clear dialog; only the positive button acts, so Cancel does
	 * nothing.
	 */
	DialogInterface.OnClickListener clearClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface diag, int which)
		{
			switch(which)
			{
				case(DialogInterface.BUTTON_POSITIVE):

					// Each branch drops the stored entries of its type and zeroes the matching
					// count on the session account, so the two stay in step.
					if(listType == UserListType.NEW_FOLLOWERS)
					{
						UserDatabase.ignoreAllFollowers();
						SessionState.getInstance().getUserSession().getAccount().newFollowersCount = 0;
					}
					else if(listType == UserListType.NEW_UNFOLLOWERS)
					{
						UserDatabase.ignoreAllUnfollowers();
						SessionState.getInstance().getUserSession().getAccount().newUnfollowersCount = 0;
					}
					else if(listType == UserListType.BLOCKED_ME)
					{
						UserDatabase.ignoreAllBlockedMe();
						SessionState.getInstance().getUserSession().getAccount().blockedMeCount = 0;
					}
					// clear() empties the adapter's own copy of the accounts, not userMap, so the
					// rows vanish without a reload.
					adapter.clear();
					adapter.notifyDataSetInvalidated();

					break;

				default:
					break;
			}
		}
	};

	/**
	 * Either button closes the error dialog, so both reset dialogShown to let the next error
	 * through.
	 */
	DialogInterface.OnClickListener errorClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface diag, int which)
		{
			switch(which)
			{
				case(DialogInterface.BUTTON_POSITIVE):
					dialogShown = false;
					break;

				case(DialogInterface.BUTTON_NEGATIVE):
					dialogShown = false;
					break;

				default:
					break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		imageLoader = ImageLoader.getInstance();

		// The service gets this activity as its context before any follow call can start from the
		// list.
		followService = SessionState.getInstance().getUserSession();
		followService.setContext(this);

		// The extra is a String holding a number; Integer.parseInt throws NumberFormatException if
		// it is not a decimal integer.
		listType = UserListType.fromValue(Integer.parseInt(getIntent().getExtras().getString("listType")));

		statusCallback = new StatusCallback()
		{
			@Override
			public void onSuccess(final String accountId, Object status)
			{
				// Only userId is set; updateStatus receives this partial UserInfo together with
				// the status string from the follow call.
				UserInfo userInfo = new UserInfo();
				userInfo.userId = accountId;

				followService.updateStatus(userInfo, (String) status, new ResultCallback()
				{
					@Override
					public void onSuccess(Object result)
					{
						//Just reload the one item
						ListView listView = (ListView) findViewById(R.id.list);
						// Only visible rows have child views, so positions map to children by
						// offset: with first = 10 and last = 14, a match at position 12 is child
						// 2.
						int first = listView.getFirstVisiblePosition();
						int last = listView.getLastVisiblePosition();

						for(int i = first; i <= last; i++)
						{
							String userId = ((Account) listView.getItemAtPosition(i)).userId;

							if(accountId.equals(userId))
							{
								View info = listView.getChildAt(i - first);
								// Passing the existing child as convertView makes the adapter
								// re-bind that row in place, recomputing its buttons from the
								// following map, instead of refreshing the whole list.
								listView.getAdapter().getView(i, info, listView);
								break;
							}
						}
					}

					@Override
					public void onFailure(int code, String info)
					{
						//do nothing
					}
				});
			}

			@Override
			public void onFailure(int code, String info)
			{
				// The adapter has already swapped the row's buttons before the call, so
				// invalidating redraws the rows from stored state; a null info shows no dialog.
				reloadTable();

				//Show an error message
				if(info != null)
					showErrorDialog(info);
			}
		};

		// Shows the loading text until refreshList swaps in the empty-list message for this list
		// type.
		emptyView = (TextView) findViewById(R.id.empty_list_view);
		emptyView.setText(getString(R.string.loading));

		ListView list = (ListView) findViewById(R.id.list);
		list.setEmptyView(emptyView);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Log.d("ListView", "clicking on " + id);

				Account account = (Account) parent.getItemAtPosition(position);
				// Tries the profile URI restricted to the app package first, and falls back to the
				// web profile in any viewer when no activity resolves it.
				Uri uri = Uri.parse("http://instagram.com/_u/" + account.username);
				Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);

				appIntent.setPackage("com.instagram.android");

				if(canResolveIntent(getApplicationContext(), appIntent))
				{
					startActivity(appIntent);
				}
				else
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + account.username)));
				}

			}
		});

		loadList();
	}

	private TextView emptyView;

	/**
	 * True when at least one activity matches the intent as a default-category target, which is
	 * what startActivity needs for an implicit intent.
	 */
	final boolean canResolveIntent(Context context, Intent intent)
	{
		final PackageManager packageManager = context.getPackageManager();
		final List activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return activities.size() > 0;
	}

	private void loadList()
	{
		Log.d("UserListActivity", "loading list type = " + listType);

		// A list type not matched below leaves the title empty.
		String title = "";

		if (listType == UserListType.FOLLOWERS)
			title = "Followers";
		else if (listType == UserListType.FOLLOWING)
			title = "Following";
		else if (listType == UserListType.NEW_FOLLOWERS)
			title = "New Followers";
		else if (listType == UserListType.NEW_UNFOLLOWERS)
			title = "Have Unfollowed Me";
		else if (listType == UserListType.THEY_NOT_FOLLOWING_BACK)
			title = "Are Not Following Back";
		else if (listType == UserListType.IM_NOT_FOLLOWING_BACK)
			title = "I'm Not Following Back";
		else if(listType == UserListType.BLOCKED_ME)
			title = "Users Who Blocked Me";

		setTitle(title);
		// Setting the action bar title is best effort; any exception, such as from a missing
		// action bar, is swallowed and setTitle above still applies.
		try
		{
			getSupportActionBar().setTitle(title);
		}
		catch(Exception ex)
		{
		}

		// Load the list in the background, then show it on the UI thread
		Task.callInBackground(new Callable()
		{
			@Override
			public Object call()
			{
				// fetchUserList runs here, off the UI thread, because it reads the database
				// synchronously; its task is already complete when returned, so the continuation
				// follows at once.
				fetchUserList().continueWith(new Continuation()
				{
					@Override
					public Object then(Task task)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Skipping the refresh once the activity is finishing avoids
								// building an adapter for views that are going away.
								if(!isFinishing())
									refreshList();
							}
						});
						return null;
					}
				});

				return null;
			}

		});
	}

	/**
	 * Builds a fresh adapter over a copy of userMap's values each time, so later changes to
	 * userMap are not seen until this runs again.
	 */
	final void refreshList()
	{
		//Get the adapter
		adapter = new UserListAdapter(this, followService, userMap);
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(adapter);

		emptyView = (TextView) findViewById(R.id.empty_list_view);
		// The empty view changes from loading text to a list-specific message only now that the
		// data has been loaded.
		if(listType == UserListType.NEW_FOLLOWERS)
			emptyView.setText(getString(R.string.no_recent_new_followers));
		else if(listType == UserListType.NEW_UNFOLLOWERS)
			emptyView.setText(getString(R.string.no_recent_unfollowers));
		else if(listType == UserListType.BLOCKED_ME)
			emptyView.setText(getString(R.string.no_recent_blocked_me));
		else
			emptyView.setText(getString(R.string.no_users));
		lv.setEmptyView(emptyView);

		//Change the data
		adapter.notifyDataSetChanged();

		//Redraw the buttons on the list
		lv.invalidateViews();
	}

	public Task fetchUserList()
	{
		// Completes the task synchronously after the load; loadList's continuation does not read
		// the result string.
		final TaskCompletionSource tcs = Task.create();

		userMap = UserDatabase.loadUsersByType(listType);

		tcs.setResult("The good result.");

		return tcs.getTask();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Clear is offered only for the three list types that the clear dialog and its listener
		// handle.
		if(listType == UserListType.NEW_FOLLOWERS || listType == UserListType.NEW_UNFOLLOWERS || listType == UserListType.BLOCKED_ME)
			menu.add("Clear").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home arrow behaves like the back button.
		if(item.getItemId() == android.R.id.home)
		{
			super.onBackPressed();
			return true;
		}
		else if(item.getTitle().toString() == "Clear")
		{
			showClearDialog();

			return true;
		}

		return false;
	}

	public void showClearDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		// Both buttons use clearClickListener; any other list type shows no dialog.
		if(listType == UserListType.NEW_FOLLOWERS)
			b.setMessage("Are you sure you want to clear all recent followers?")
					.setPositiveButton("Clear List", clearClickListener)
					.setNegativeButton(getString(R.string.cancel), clearClickListener)
					.show();
		else if(listType == UserListType.NEW_UNFOLLOWERS)
			b.setMessage("Are you sure you want to clear all recent unfollowers?")
					.setPositiveButton("Clear List", clearClickListener)
					.setNegativeButton(getString(R.string.cancel), clearClickListener)
					.show();
		else if(listType == UserListType.BLOCKED_ME)
			b.setMessage("Are you sure you want to clear all recent blocks?")
					.setPositiveButton("Clear List", clearClickListener)
					.setNegativeButton(getString(R.string.cancel), clearClickListener)
					.show();
	}

	public void reloadTable()
	{
		Log.e("UserListActivity", "reloading table!");
		// Only invalidates the current adapter; userMap is not reloaded, so rows re-bind from the
		// same accounts against the latest following map.
		adapter.notifyDataSetInvalidated();
	}

	public void showErrorDialog(String error)
	{
		// Ignores the call while a dialog is up or the activity is closing; the flag is set before
		// show, so a second error arriving meanwhile is dropped.
		if(!dialogShown && !isFinishing())
		{
			dialogShown = true;

			new AlertDialog.Builder(this)
					.setMessage(error)
					.setOnCancelListener(this)
					.setNegativeButton(getString(R.string.ok), errorClickListener)
					.show();
		}
	}

	/**
	 * Dismissing the error dialog by back or an outside touch is also a way out, so it resets the
	 * flag too.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		dialogShown = false;
	}
}
