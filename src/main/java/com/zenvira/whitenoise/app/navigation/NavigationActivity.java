/*
 * Base activity for screens that share a navigation drawer; subclasses implement onItemSelected
 * and call setupNavigation once their layout with drawer, toolbar, navigation view and list is in
 * place. setupNavigation sizes the drawer, routes clicks from the static list and the
 * NavigationView into selectItem, creates the NavigationMenuAdapter and fills the total-time and
 * footer areas. A pick made while the drawer is open is parked in pendingPosition and delivered to
 * onItemSelected from the drawer's close callback; a pick with the drawer closed is delivered at
 * once. The footer shows a remotely configured link, is hidden for pro users, and remembers the
 * last opened link in shared preferences so it can be coloured as visited.
 */
package com.zenvira.whitenoise.app.navigation;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.lite.R;

import app.tracking.AppUtils;

abstract public class NavigationActivity extends WhiteNoiseLicenseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Index of the highlighted drawer row, -1 for none; pushed into the adapter by
     * setSelectedPosition and setupNavigation.
     */
    protected int selectedPosition = -1;
    /**
     * Row chosen while the drawer was open, waiting for the close callback; -1 means nothing is
     * pending.
     */
    protected int pendingPosition = -1;
    /**
     * Null until setupNavigation runs; getDrawerItem and the refresh methods check for that.
     */
    protected NavigationMenuAdapter drawerAdapter;

    private void onFooterClicked(View view) {
        // The tag is the Bundle that updateFooter attaches, holding footer_link.
        Object tag = view.getTag();
        if (tag != null && tag instanceof Bundle) {
            Bundle data = (Bundle) tag;
            // updateFooter stores only footer_link, so type reads as 0 for its tags and appears
            // only in the log line.
            int type = data.getInt("footer_type", 0);
            String link = data.getString("footer_link", "");

            boolean supported = true;

            if (link != null && link.length() > 0) {
                Utils.openURL(view.getContext(), link);

                // Set footer last link now
                SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
                if (prefs != null)  {
                    // The saved link lets updateFooter draw this footer in the visited colour on
                    // later refreshes.
                    prefs.edit().putString("footerLastUrl", link).apply();
                }

                // Greys the text right away, before any later updateFooter call recolours it.
                if (view instanceof TextView){
                    ((TextView)view).setTextColor(Color.GRAY);
                }

            } else {
                supported = false;
            }

            if (supported == false) {
                Log.d("NavigationActivity", "Unsupported action for footer type: " + type);
            }
        }
    }

    private void onDrawerItemClick(ListAdapter adapter, int position, View view) {
        selectItem(position);
    }

    /**
     * Always returns true, which tells NavigationView the item was handled.
     */
    private boolean selectItem(int position) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // While the drawer is open, the pick is stored and the drawer closed; the onDrawerClosed
        // listener in setupNavigation then delivers pendingPosition.
        if (drawer.isDrawerOpen(Gravity.START)) {
            pendingPosition = position;
            drawer.closeDrawer(Gravity.START);
        } else {
            onItemSelected(getDrawerItem(position));
        }

        return true;
    }

    protected NavigationItem getDrawerItem(int position) {
        if (drawerAdapter == null) {
            return null;
        }
        // With 5 items, positions 0 to 4 resolve and 5 or -1 give null, so onItemSelected can
        // receive null.
        if (position < 0 || position >= drawerAdapter.getCount()) {
            return null;
        }
        return drawerAdapter.getItem(position);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The menu item's id is used as the position into the drawer adapter.
        return selectItem(item.getItemId());
    }


    protected void lockDrawer() {
        DrawerLayout layout = findViewById(R.id.drawer_layout);
        if (layout != null) {
            // Locked closed, the drawer cannot be swiped open; unlockDrawer reverses this.
            layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Hook for subclasses, run after any pending item has been delivered.
     */
    protected void onDrawerClosed() {

    }

    /**
     * Hook for subclasses, run after the total time and footer are refreshed.
     */
    protected void onDrawerOpened() {

    }

    public abstract void onItemSelected(NavigationItem item);

    protected void refreshDrawerAdapter() {
        if (drawerAdapter != null) {
            // The list view's data observer repopulates its rows in response.
            drawerAdapter.notifyDataSetChanged();
        }
    }

    protected void updateFooter() {

        TextView footerTextView = findViewById(R.id.footer_text);
        ViewGroup footerContainer = findViewById(R.id.footer_container);

        if (footerTextView == null || footerContainer == null) {
            return;
        }

        // Pro users get no footer; the container is hidden and nothing else is set.
        boolean isProUser = AppUtils.isNboUser();
        if (isProUser) {
            footerContainer.setVisibility(View.GONE);
            return;
        } else {
            footerContainer.setVisibility(View.VISIBLE);
        }

        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        String lastLink = "";
        if (prefs != null) {
            lastLink = prefs.getString("footerLastUrl", "");
        }

        String defaultText = getString(R.string.footer_default_text);
        String defaultLink = "http://www.vendor.example/";

        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(this);

        String linkText = helper.stringForKey("footer_text", defaultText);
        String linkValue = helper.stringForKey("footer_link", defaultLink);

        footerTextView.setVisibility(View.VISIBLE);
        // Text and link are replaced as a pair, so a remote text with an empty link still shows
        // the default text with the default link.
        if (linkValue.length() == 0 || linkText.length() == 0) {
            linkText = defaultText;
            linkValue = defaultLink;
        }

        Bundle data = new Bundle();
        data.putString("footer_link", linkValue);

        int accentColor = ContextCompat.getColor(this, R.color.footer_visited);
        // Compares against the link saved by onFooterClicked, ignoring case.
        boolean isLastLink = lastLink.equalsIgnoreCase(linkValue);

        footerTextView.setText(linkText);
        footerTextView.setTextColor(isLastLink ? accentColor : Color.WHITE);
        footerTextView.setTag(data);

        // Each call sets a new listener, replacing the one from the previous call.
        footerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFooterClicked(v);
            }
        });
    }

    protected void updateTotalTime() {
        View totalView = findViewById(R.id.total_time_container);
        if (totalView == null) {
            return;
        }
        final TextView totalTimeText = totalView.findViewById(R.id.total_time_text);

        // The total arrives through a callback; the captured TextView is shown with the formatted
        // time on success and hidden on failure.
        WhiteNoiseEngine.sharedInstance(this).getStatsEngine().getTotalMinutes(new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long result) {

                String description = Utils.getTimeFullDescription(NavigationActivity.this, result, false);
                totalTimeText.setText(description);
                totalTimeText.setVisibility(View.VISIBLE);

            }

            @Override
            public void onFailed(String error) {
                totalTimeText.setText("");
                totalTimeText.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onAppConfigRefreshed() {
        super.onAppConfigRefreshed();
        Log.d("NavigationActivity", "Received notification tag container is now open.");

        // Remote config can change the drawer items and the footer text or link, so both are
        // redrawn.
        refreshDrawerAdapter();
        updateFooter();
    }

    public void refreshNavigation() {

        // Empties the adapter and the list's children before populate runs, so no old row view is
        // offered for reuse.
        if (drawerAdapter != null) {
            drawerAdapter.clear();
        }

        NavigationStaticListView listView = findViewById(R.id.navigation_list);
        if (listView != null) {
            listView.removeAllViews();
            listView.populate();
        }

        updateFooter();
    }

    protected void setSelectedPosition(int position) {
        selectedPosition = position;
        if (drawerAdapter != null) {
            drawerAdapter.setSelected(position);
        }
    }

    protected void setupNavigation() {

        final Toolbar toolbar = findViewById(R.id.toolbar);
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The toggle is registered as a drawer listener so the toolbar icon follows the drawer;
        // syncState sets its initial state.
        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close
        );
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                updateTotalTime();
                updateFooter();
                NavigationActivity.this.onDrawerOpened();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // An item picked while the drawer was open is handled once it has closed
                if (pendingPosition >= 0) {
                    NavigationItem item = getDrawerItem(pendingPosition);
                    onItemSelected(item);
                    // Cleared after delivery so a later close without a pick does not repeat it.
                    pendingPosition = -1;
                }
                NavigationActivity.this.onDrawerClosed();
            }
        });

        NavigationView navView = findViewById(R.id.navigation_view);
        navView.setNavigationItemSelectedListener(this);

        // Drawer width is a share of screen width: on a 1080-pixel-wide phone 1080 * 0.85 = 918
        // pixels, and on a tablet 45%.
        final float drawerPct = Utils.isTablet(this) ? 0.45f : 0.85f;
        Point screenSize = Utils.getScreenSize(this);
        ViewGroup.LayoutParams params = navView.getLayoutParams();
        params.width = Math.round(screenSize.x * drawerPct);

        navView.setLayoutParams(params);
        EdgeUtils.setSafePadding(navView, 15);

        NavigationStaticListView navListView = findViewById(R.id.navigation_list);
        navListView.setOnItemClickListener(new NavigationStaticListView.ItemClickListener() {
            @Override
            public void onItemClicked(ListAdapter adapter, int position, View view) {
                NavigationActivity.this.onDrawerItemClick(adapter, position, view);
            }
        });

        drawerAdapter = new NavigationMenuAdapter(navListView.getContext());
        // Selection is applied before setAdapter, so the first populate already draws the
        // highlighted row.
        drawerAdapter.setSelected(selectedPosition);

        // setAdapter registers the list's observer and builds the rows.
        navListView.setAdapter(drawerAdapter);

        // Filled now and again on each drawer open.
        updateTotalTime();
        updateFooter();
    }

    protected void unlockDrawer() {
        DrawerLayout layout = findViewById(R.id.drawer_layout);
        if (layout != null) {
            layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }
}
