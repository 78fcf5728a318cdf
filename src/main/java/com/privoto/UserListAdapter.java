/*
 * Binds each account row: username, full name, rounded avatar, and one of three buttons chosen
 * from the stored following map. Each button carries the account's userId as its tag. A click
 * swaps button visibility at once and calls FollowService with the activity's statusCallback,
 * which later re-binds the row. Rows are recycled through ViewHolder tags.
 */
package com.privoto;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.socialaccounts.model.Following;
import com.apps.socialaccounts.model.Account;
import com.apps.socialaccounts.services.FollowService;
import com.apps.socialaccounts.state.UserDatabase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.socialmana.followers.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UserListAdapter extends ArrayAdapter
{
	UserListActivity activity;
	FollowService followService;
	DisplayImageOptions imageOptions;

	public UserListAdapter(UserListActivity activity, FollowService followService, HashMap userMap)
	{
		// The list is a copy of the map's values in the map's iteration order; the map itself is
		// not kept.
		super(activity, R.layout.userlist_row, new ArrayList(userMap.values()));
		this.activity = activity;
		this.followService = followService;

		// The no_avatar image covers loading, failure and a null or empty URI; images are cached
		// in memory and on disk and drawn with rounded corners of radius 20.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.no_avatar)
				.showImageOnFail(R.drawable.no_avatar)
				.resetViewBeforeLoading(true)
				.showImageForEmptyUri(R.drawable.no_avatar)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(20))
				.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Child lookups happen once per inflated row; recycled rows reuse the holder stored in the
		// tag.
		if(convertView == null)
		{
			convertView = activity.getLayoutInflater().inflate(R.layout.userlist_row, null);

			ViewHolder holder = new ViewHolder();
			holder.followButton = (ImageButton) convertView.findViewById(R.id.followButton);
			holder.unfollowButton = (ImageButton) convertView.findViewById(R.id.unfollowButton);
			holder.requestedButton = (ImageButton) convertView.findViewById(R.id.requestedButton);
			holder.usernameLabel = (TextView) convertView.findViewById(R.id.usernameLabel);
			holder.fullnameLabel = (TextView) convertView.findViewById(R.id.fullnameLabel);
			holder.profilePicture = (ImageView) convertView.findViewById(R.id.profilePicture);

			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		Account account = (Account)getItem(position);

		// Tagging with userId lets the click handlers read the account from the clicked view,
		// which stays correct when the row is recycled for another account.
		holder.unfollowButton.setTag(account.userId);
		holder.followButton.setTag(account.userId);
		holder.requestedButton.setTag(account.userId);

		// An account missing from the following map gets follow; a followed private user gets
		// requested; any other followed user gets unfollow.
		Following acct = (Following)UserDatabase.loadFollowingMap().get(account.userId);

		if(acct == null)
		{
			holder.unfollowButton.setVisibility(View.GONE);
			holder.followButton.setVisibility(View.VISIBLE);
			holder.requestedButton.setVisibility(View.GONE);
		}
		else if(acct != null && acct.privateUser != null && acct.privateUser)
		{
			holder.unfollowButton.setVisibility(View.GONE);
			holder.followButton.setVisibility(View.GONE);
			holder.requestedButton.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.unfollowButton.setVisibility(View.VISIBLE);
			holder.followButton.setVisibility(View.GONE);
			holder.requestedButton.setVisibility(View.GONE);
		}

		holder.unfollowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Assumes the buttons sit directly in a RelativeLayout; the visibility swap
				// happens before the service replies, and the status callback later re-binds the
				// row from stored state.
				ImageButton followBtn = (ImageButton) ((RelativeLayout)view.getParent()).findViewById(R.id.followButton);
				followBtn.setVisibility(View.VISIBLE);

				followService.unfollowUser((String)view.getTag(), activity.statusCallback);
				view.setVisibility(View.GONE);
			}
		});

		holder.requestedButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ImageButton followBtn = (ImageButton) ((RelativeLayout)view.getParent()).findViewById(R.id.followButton);
				followBtn.setVisibility(View.VISIBLE);

				// A tap on requested also calls unfollowUser and shows follow, the same as the
				// unfollow button.
				followService.unfollowUser((String)view.getTag(), activity.statusCallback);
				view.setVisibility(View.GONE);
			}
		});

		holder.followButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ImageButton unfollowBtn = (ImageButton) ((RelativeLayout)view.getParent()).findViewById(R.id.unfollowButton);
				unfollowBtn.setVisibility(View.VISIBLE);

				followService.followUser((String)view.getTag(), activity.statusCallback);
				view.setVisibility(View.GONE);
			}
		});

		// A null field clears a recycled row's earlier text, and a null picture shows no_avatar.
		if(account.username != null)
			holder.usernameLabel.setText(account.username);
		else
			holder.usernameLabel.setText("");

		if(account.fullName != null)
			holder.fullnameLabel.setText(account.fullName);
		else
			holder.fullnameLabel.setText("");

		if(account.profilePicture != null)
			activity.imageLoader.displayImage(account.profilePicture, holder.profilePicture, imageOptions);
		else
			activity.imageLoader.displayImage(null, holder.profilePicture, imageOptions);

		return convertView;
	}
}
