/*
 * Feeds the drawer list from a fixed set of NavigationItems that getItems builds on first use.
 * Titles come from string resources, and UPGRADE is added only in the free version. getView shows
 * each title in bold when it is highlighted and marks the selected row as activated. After
 * clear(), the next access builds fresh items, so the free-version check is read again and every
 * highlighted flag goes back to false. Neither clear() nor setSelected refreshes the list.
 */
package com.zenvira.whitenoise.app.navigation;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.lite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer list adapter of NavigationItem. The items are built on first use; clear() drops them so
 * the next populate builds them again.
 */
public class NavigationMenuAdapter extends BaseAdapter {

    private final Context context;
    private List<NavigationItem> items;
    /**
     * -1 means no row is activated.
     */
    private int selected = -1;

    public NavigationMenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * The order of the add calls is the order of the rows; the identifiers are the keys used for
     * dispatch.
     */
    private List<NavigationItem> getItems() {
        if (items == null) {
            items = new ArrayList<>();
            add("SOUNDS", R.string.drawer_sounds);
            add("MIXES", R.string.drawer_mixes);
            add("FAVORITES", R.string.drawer_favorites);
            add("PLAYLIST", R.string.drawer_playlist);
            add("CATALOG", R.string.drawer_catalog);
            add("CREATE", R.string.drawer_create);
            add("DOWNLOAD", R.string.drawer_download);
            add("TIMERS", R.string.drawer_timers);
            add("SLEEP", R.string.drawer_sleep);
            add("STATS", R.string.drawer_stats);
            add("POSTCARD", R.string.drawer_postcard);
            add("NEWS", R.string.drawer_news);
            add("SETTINGS", R.string.drawer_settings);
            // The list has 14 rows in the free version and 13 otherwise.
            if (Utils.isFreeVersion(context)) {
                add("UPGRADE", R.string.drawer_upgrade);
            }
        }
        return items;
    }

    private void add(String identifier, int titleId) {
        items.add(new NavigationItem(identifier, context.getString(titleId)));
    }

    public void clear() {
        items = null;
    }

    public void setSelected(int position) {
        selected = position;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public NavigationItem getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever the list is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row; the cast needs drawer_item's root to be a TextView.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(R.layout.drawer_item, parent, false);
        }
        NavigationItem item = getItem(position);
        view.setText(item.title);
        // Both branches set a value, so a recycled row never keeps bold from an earlier item.
        view.setTypeface(null, item.highlighted ? Typeface.BOLD : Typeface.NORMAL);
        // Activated is set on every bind for the same reason, so only the selected row shows it.
        view.setActivated(position == selected);
        return view;
    }
}
