/*
 * Caches one user row's child views, so UserListAdapter looks them up once per inflated row.
 */
package com.privoto;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder
{
	public ImageButton unfollowButton;
	public ImageButton followButton;
	public ImageButton requestedButton;
	public TextView usernameLabel;
	public TextView fullnameLabel;
	public ImageView profilePicture;
}
