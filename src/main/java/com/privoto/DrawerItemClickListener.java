/*
 * Passes the tapped drawer row's position to the activity's selectItem, so the activity decides
 * what each position means; the row id is ignored.
 */
package com.privoto;

import android.view.View;
import android.widget.AdapterView;

/** Forwards drawer item clicks to the main activity */
class DrawerItemClickListener implements AdapterView.OnItemClickListener
{
	final MainActivity activity;

	DrawerItemClickListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		activity.selectItem(position);
	}
}
