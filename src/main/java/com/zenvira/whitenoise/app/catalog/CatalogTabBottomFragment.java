/*
 * Catalog screen that switches between four child fragments with a BottomNavigationView. Tab
 * indices 0–3 map to menu ids, titles and fragments. Each fragment is created on first use, kept
 * for the life of this fragment, and swapped into the container with a replace transaction. A user
 * tap goes through onTabSelected and selectTab without touching the nav bar. A programmatic
 * request through setPendingTab also moves the nav selection. In landscape the bar gets shorter
 * and loses its labels.
 */
package com.zenvira.whitenoise.app.catalog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.playlists.PlaylistEditFragment;
import com.zenvira.whitenoise.lite.R;

import app.catalog.CatalogListFragment;
import app.catalog.ImportFragment;

@SuppressWarnings("FieldCanBeLocal")
public class CatalogTabBottomFragment extends BaseCatalogFragment {

    /**
     * Cached across view rebuilds, so returning to a tab reuses the same instance; cleared only in
     * onDestroy.
     */
    private Fragment soundFragment;
    private Fragment mixFragment;
    private Fragment playlistFragment;
    private Fragment importsFragment;

    private static class BottomViews extends CatalogHolder {
        ViewGroup fragmentContainer;
        BottomNavigationView bottomNav;

        BottomViews(View root) {
            super(root);

            fragmentContainer = root.findViewById(R.id.catalog_container);
            bottomNav = root.findViewById(R.id.catalog_bottom_nav);
        }
    }

    /**
     * Separate from the base class's private holder. It is nulled here before super.onDestroyView
     * releases the base reference.
     */
    private BottomViews holder;

    /**
     * Returns null for an id outside the four menu items, and selectTab then skips the
     * transaction. Playlist gets a fixed playlist_id argument; imports gets no arguments.
     */
    private Fragment getFragmentForTab(int id) {
        if (id == R.id.catalog_nav_sounds) {
            if (soundFragment == null) {
                Bundle args = new Bundle();
                args.putString("listType", "SoundTab");

                CatalogListFragment fragment = new CatalogListFragment();
                fragment.setArguments(args);

                soundFragment = fragment;
            }
            return soundFragment;
        } else if (id == R.id.catalog_nav_mixes) {
            if (mixFragment == null) {
                Bundle args = new Bundle();
                args.putString("listType", "MixTab");

                CatalogListFragment fragment = new CatalogListFragment();
                fragment.setArguments(args);

                mixFragment = fragment;
            }
            return mixFragment;

        } else if (id == R.id.catalog_nav_playlist) {
            if (playlistFragment == null) {
                Bundle args = new Bundle();
                args.putString("playlist_id", "playlist");

                PlaylistEditFragment fragment = new PlaylistEditFragment();
                fragment.setArguments(args);

                playlistFragment = fragment;
            }
            return playlistFragment;

        } else if (id == R.id.catalog_nav_imports) {
            if (importsFragment == null) {
                ImportFragment fragment = new ImportFragment();
                importsFragment = fragment;
            }
            return importsFragment;
        }
        return null;
    }

    /**
     * Any unrecognised menu id falls back to index 0. Returning true tells BottomNavigationView to
     * mark the item selected.
     */
    private boolean onTabSelected(MenuItem item) {
        int id = item.getItemId();
        int index = 0;
        if (id == R.id.catalog_nav_mixes) {
            index = 1;
        } else if (id == R.id.catalog_nav_playlist) {
            index = 2;
        } else if (id == R.id.catalog_nav_imports) {
            index = 3;
        }
        selectTab(index, false);
        return true;
    }

    /**
     * Records the tab through the base setter, since calling the override would recurse. Without a
     * view the tab is only recorded, and checkPendingTab applies it once the view is restored.
     * Unknown indices fall to the sounds tab.
     */
    private void selectTab(int tab, boolean updateBottomNav) {
        super.setPendingTab(tab);

        if (holder == null) {
            return;
        }

        int id;
        String tag;
        String title;
        switch (tab) {
            case 1:
                id = R.id.catalog_nav_mixes;
                title = getString(R.string.mixes_title);
                tag = "MixTab";
                break;
            case 2:
                id = R.id.catalog_nav_playlist;
                title = getString(R.string.playlist_title);
                tag = "PlaylistTab";
                break;
            case 3:
                id = R.id.catalog_nav_imports;
                title = getString(R.string.imports_title);
                tag = "ImportsTab";
                break;
            default:
                id = R.id.catalog_nav_sounds;
                title = getString(R.string.sounds_title);
                tag = "SoundTab";
                break;
        }

        Fragment fragment = getFragmentForTab(id);

        if (fragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.catalog_container, fragment, tag)
                    .commit();

            setActionBarTitle(title);
        }

        // setSelectedItemId fires the item-selected listener, which runs selectTab again with
        // updateBottomNav false, so the round trip stops there. The id check skips it entirely
        // when the bar already shows this item.
        if (updateBottomNav) {
            if (holder.bottomNav.getSelectedItemId() != id) {
                holder.bottomNav.setSelectedItemId(id);
            }
        }
    }

    /**
     * Routes the base class's restore logic, and any other caller, into selectTab so the nav bar
     * follows the shown fragment.
     */
    @Override
    protected void setPendingTab(int tab) {
        super.setPendingTab(tab);
        selectTab(tab, true);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (holder == null) {
            return;
        }

        // Landscape uses a 40 dp minimum height with icons only; other orientations use 56 dp with
        // labels. onCreateView always starts labeled, so this applies only after a later change.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final int height = Math.round(Utils.getPixelsForDensity(getContext(), 40f));
            holder.bottomNav.setMinimumHeight(height);
            holder.bottomNav.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_UNLABELED);
        } else {
            final int height = Math.round(Utils.getPixelsForDensity(getContext(), 56f));
            holder.bottomNav.setMinimumHeight(height);
            holder.bottomNav.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.catalog_tab_bottom, container, false);
        holder = new BottomViews(root);
        setHolder(holder);

        holder.bottomNav.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        holder.bottomNav.setOnItemSelectedListener(this::onTabSelected);

        return holder.root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        soundFragment = null;
        mixFragment = null;
        playlistFragment = null;
        importsFragment = null;
    }

    @Override
    public void onDestroyView() {
        holder = null;
        super.onDestroyView();
    }
}
