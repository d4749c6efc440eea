/*
 * Feeds the category list, read from the categories string-array resource, to a spinner or list as
 * icon-and-text rows. The array is loaded again on every count, item and view call. getView
 * matches the category name to pick an icon. getDropDownView reuses that row and adds padding.
 */
package com.zenvira.whitenoisebase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenvira.whitenoisebase.R;

public class NavigationAdapter extends BaseAdapter implements SpinnerAdapter {

	private Context mAppContext;
	
	public NavigationAdapter(Context ctx) {
		// Holds the application context rather than the caller's, so the adapter does not keep an
		// Activity alive.
		mAppContext = ctx.getApplicationContext();
	}
	
	@Override
	public int getCount() {
		String[] categories = mAppContext.getResources().getStringArray(R.array.categories);
		return categories.length;
	}

	@Override
	public Object getItem(int pos) {
		String[] categories = mAppContext.getResources().getStringArray(R.array.categories);
		return categories[pos];
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View oldView, ViewGroup parentGroup) {
		View result = oldView;
		if( result == null ) {
			LayoutInflater inflater = (LayoutInflater)mAppContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the row's root layout parameters from XML are not
			// applied.
			result = inflater.inflate(R.layout.navigation_row, null);
		}
		
		String[] categories = mAppContext.getResources().getStringArray(R.array.categories);
		String item = categories[pos];
		ImageView iv = result.findViewById(R.id.NavList_Image);
		TextView tv = result.findViewById(R.id.NavList_Text);
		tv.setText(item);
		
		int imageId = 0;
		// Names are matched ignoring case, so "mixes" also gets the mix icon, and any other name
		// passes 0 to setImageResource.
		if( item.equalsIgnoreCase("Mixes") ) {
			imageId = R.drawable.ic_action_mix;
		} else if( item.equalsIgnoreCase("Sounds")) {
			imageId = R.drawable.ic_action_sounds;
		} else if( item.equalsIgnoreCase("Favorites")) {
			imageId = R.drawable.ic_action_favorite;
		} else if( item.equalsIgnoreCase("Playlist")) {
			imageId = R.drawable.ic_action_playlist;
		}
		
		iv.setImageResource(imageId);
		return result;
	}

	@Override
	public View getDropDownView(int pos, View oldView, ViewGroup parent) {
		View result = getView(pos, oldView, parent);
		// setPadding takes pixels, so the drop-down rows get 10 raw pixels on every side, whatever
		// the screen density.
		result.setPadding(10, 10, 10, 10);
		return result;
	}

}
