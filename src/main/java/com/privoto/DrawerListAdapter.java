/*
 * Builds navigation drawer rows from ApiError items, using each item's message as the label and
 * its code to choose an icon or a header layout. Each call inflates a fresh row and ignores
 * convertView.
 */
package com.privoto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.socialaccounts.ApiError;
import com.socialmana.followers.R;

public class DrawerListAdapter extends ArrayAdapter{
	private final Context context;
	private final ApiError[] items;

	public DrawerListAdapter(Context context, ApiError[] values) {
		super(context, R.layout.drawer_list_item, values);
		this.context = context;
		this.items = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.drawer_list_item, parent,
				false);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		textView.setText(items[position].getMessage());
		// Codes 0, 1, 2, 6 and 7 each pick an icon; any other code leaves the icon unset.
		if (items[position].getCode() == 0) {
			imageView.setImageResource(R.drawable.menu_dashboard);
		} else if (items[position].getCode() == 1) {
			imageView.setImageResource(R.drawable.menu_contactus);
		} else if (items[position].getCode() == 2) {
			imageView.setImageResource(R.drawable.menu_signout);
		} else if (items[position].getCode() == 7) {
			imageView.setImageResource(R.drawable.menu_getlikes);
		} else if (items[position].getCode() == 6) {
			imageView.setImageResource(R.drawable.menu_getfollowers);
		}
		// code 5 marks a section header row
		if (items[position].getCode() == 5) {
			// The header layout replaces the row already built, so for code 5 any icon chosen
			// above is discarded and only the header label is shown.
			rowView = inflater.inflate(R.layout.drawer_list_header, parent, false);
			TextView h = (TextView) rowView.findViewById(R.id.label);
			h.setText(items[position].getMessage());
		}
		return rowView;
	}
}
