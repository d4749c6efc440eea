/*
 * Hosts the navigation drawer's list: it inflates a ListView with a DrawerAdapter built from this
 * fragment, and selectItem turns a chosen position into an onDrawerItemSelected call on the host
 * activity. onAttach requires the activity to implement NavigationDrawerCallbacks and registers a
 * local broadcast receiver for the navigation refresh action, which onDetach unregisters. setUp
 * wires a DrawerToggle into the drawer layout and action bar. It must run before configuration or
 * options-item callbacks arrive, because those use drawerToggle. Activity results are passed on to
 * callbackManager.
 */
package com.zenvira.whitenoisebase.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.R;

public class NavigationDrawerFragment extends Fragment {

    private NavigationDrawerCallbacks callbacks;
    android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View fragmentContainerView;

    /**
     * -1 means no position has been chosen yet.
     */
    int currentSelectedPosition = -1;
    private boolean fromSavedInstanceState;
    /**
     * Loaded from default shared preferences in onCreate.
     */
    boolean userLearnedDrawer;

    private NavigationRefreshReceiver refreshReceiver;
    private com.facebook.n callbackManager;

    /**
     * The key is compared case-insensitively, so it must be non-null. Because && binds tighter
     * than ||, a footer (other than kind 1) always dispatches, while other items need a non-zero
     * selectable and a position other than 0; e.g. position 0 with selectable 1 does nothing.
     */
    final void selectItem(int position)
    {
        DrawerItem item = (DrawerItem) drawerList.getAdapter().getItem(position);

        boolean isFooter = item.key.equalsIgnoreCase("FOOTER");
        if(isFooter && item.kind == 1)
        {
            // Footer items of kind 1 are ignored
            return;
        }

        if(item.selectable != 0 && position != 0 || isFooter)
        {
            if(drawerLayout != null)
            {
                drawerLayout.i(fragmentContainerView);
            }

            if(callbacks != null)
            {
                callbacks.onDrawerItemSelected(position, item);
            }
        }
    }

    /**
     * The host activity must be an instance of the cast type, or this throws ClassCastException.
     */
    private android.support.v7.app.ActionBar getActionBar()
    {
        return ((android.support.v7.app.ai) getActivity()).getSupportActionBar();
    }

    /**
     * Rebuilds the adapter from this fragment so the list reflects its current fields; does
     * nothing before onCreateView.
     */
    final void reloadAdapter()
    {
        if(drawerList != null)
        {
            drawerList.setAdapter(new DrawerAdapter(this));
        }
    }

    /**
     * The position is stored even before the view exists, so the adapter built in onCreateView can
     * use it.
     */
    public void setCurrentSelection(int position)
    {
        currentSelectedPosition = position;
        if(drawerList != null)
        {
            reloadAdapter();
        }
    }

    /**
     * fragmentId must name a view in the host activity. DrawerSyncRunnable is posted so it runs on
     * the UI thread after this setup returns.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout1)
    {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        drawerLayout = drawerLayout1;
        drawerLayout.a(R.drawable.drawer_shadow, 0x800003);
        android.support.v7.app.ActionBar actionbar = getActionBar();
        actionbar.a(true);
        actionbar.b(true);
        drawerToggle = new DrawerToggle(this, getActivity(), drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.post(new DrawerSyncRunnable(this));
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Returns false until setUp has supplied a drawer layout.
     */
    public boolean isDrawerOpen()
    {
        return drawerLayout != null && drawerLayout.j(fragmentContainerView);
    }

    public void closeDrawer()
    {
        if(drawerLayout!= null)
        {
            drawerLayout.i(fragmentContainerView);
        }
    }

    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        // Needed so options-item events reach this fragment and its toggle.
        setHasOptionsMenu(true);
    }

    public void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);

        Log.d("NavigationDrawerFragment", "Navigation drawer received activity result: " + data);
        if(callbackManager != null)
        {
            // Request code, result and data are forwarded unchanged.
            callbackManager.a(requestCode, result, data);
        }
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            callbacks = (NavigationDrawerCallbacks)activity;
        }
        catch(ClassCastException ex)
        {
            // Rethrown with a message that names the required interface.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.whitenoise.navigation.refresh");
        refreshReceiver = new NavigationRefreshReceiver(this);
        LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver, filter);
    }

    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        drawerToggle.onConfigurationChanged(configuration);
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Defaults to false when the preference has never been written.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if(bundle != null)
        {
            fromSavedInstanceState = true;
        }

        callbackManager = com.facebook.o.a();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater)
    {
        super.onCreateOptionsMenu(menu, menuinflater);
    }

    /**
     * The inflated root is the ListView itself, which becomes the fragment's view.
     */
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        drawerList = (ListView)layoutinflater.inflate(R.layout.fragment_navigation_drawer, viewgroup, false);
        drawerList.setOnItemClickListener(new DrawerItemClickListener(this));
        drawerList.setAdapter(new DrawerAdapter(this));
        return drawerList;
    }

    public void onDetach()
    {
        super.onDetach();
        callbacks = null;

        if(refreshReceiver != null)
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets first refusal; drawerToggle is null until setUp runs, so this requires
        // setUp to have been called.
        if(drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        } else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    }
}
