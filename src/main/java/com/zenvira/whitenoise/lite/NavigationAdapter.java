/*
 * Feeds the action bar's navigation spinner with the names in the categories string array, each
 * row showing the name and a matching icon. The array is re-read from resources on every call, and
 * drop-down rows reuse getView with extra padding.
 */
package com.zenvira.whitenoise.lite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Represents the adapter used in navigation for the action bar.
 */
public class NavigationAdapter extends BaseAdapter implements SpinnerAdapter {
    private Context mAppContext;

    /**
     * Creates an instance of the adapter with the specified context.
     *
     * @param ctx Context of the application.
     */
    public NavigationAdapter(Context ctx) {
        // Only the application context is kept, so the adapter holds no reference to the Activity
        // passed in.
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
    public View getView(int pos, View convertView, ViewGroup parentGroup) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mAppContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, using the application context.
            convertView = inflater.inflate(R.layout.navigation_row, null);
        }

        String[] categories = mAppContext.getResources().getStringArray(R.array.categories);
        String item = categories[pos];

        ImageView iv = (ImageView) convertView.findViewById(R.id.NavList_Image);
        TextView tv = (TextView) convertView.findViewById(R.id.NavList_Text);
        tv.setText(item);
        int drawableId = 0;
        // Names are matched ignoring case; any other name, including Playlist, leaves drawableId
        // at 0.
        if (item.equalsIgnoreCase("Mixes")) {
            drawableId = R.drawable.ic_action_mix;
        } else if (item.equalsIgnoreCase("Sounds")) {
            drawableId = R.drawable.ic_action_sounds;
        } else if (item.equalsIgnoreCase("Favorites")) {
            drawableId = R.drawable.ic_action_favorite;
        } else if (item.equalsIgnoreCase("Playlist")) {
            // Playlist has no icon
        }

        // With 0 no drawable is set, which also clears any icon left on a recycled row.
        iv.setImageResource(drawableId);

        return convertView;
    }

    @Override
    public View getDropDownView(int pos, View convertView, ViewGroup parent) {
        View v = getView(pos, convertView, parent);
        // setPadding takes pixels, so the 10 on each side is not scaled for screen density.
        v.setPadding(10, 10, 10, 10);
        return v;
    }
}
