package com.zenvira.whitenoise.app.navigation;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvira.library.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import res.LayoutIds;
import res.StringIds;

/**
 * Drawer list adapter of NavigationItem. The items are built on first use; clear() drops them so
 * the next populate builds them again.
 */
public class NavigationMenuAdapter extends BaseAdapter {

    private final Context context;
    private List<NavigationItem> items;
    private int selected = -1;

    public NavigationMenuAdapter(Context context) {
        this.context = context;
    }

    private List<NavigationItem> getItems() {
        if (items == null) {
            items = new ArrayList<>();
            add("SOUNDS", StringIds.drawer_sounds);
            add("MIXES", StringIds.drawer_mixes);
            add("FAVORITES", StringIds.drawer_favorites);
            add("PLAYLIST", StringIds.drawer_playlist);
            add("CATALOG", StringIds.drawer_catalog);
            add("CREATE", StringIds.drawer_create);
            add("DOWNLOAD", StringIds.drawer_download);
            add("TIMERS", StringIds.drawer_timers);
            add("SLEEP", StringIds.drawer_sleep);
            add("STATS", StringIds.drawer_stats);
            add("POSTCARD", StringIds.drawer_postcard);
            add("NEWS", StringIds.drawer_news);
            add("SETTINGS", StringIds.drawer_settings);
            if (Utils.isFreeVersion(context)) {
                add("UPGRADE", StringIds.drawer_upgrade);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(LayoutIds.drawer_item, parent, false);
        }
        NavigationItem item = getItem(position);
        view.setText(item.title);
        view.setTypeface(null, item.highlighted ? Typeface.BOLD : Typeface.NORMAL);
        view.setActivated(position == selected);
        return view;
    }
}
