/*
 * Catalog screen that pages between four tabs with ViewPager2, with titles in a TabLayout obtained
 * from findTabLayout. Each tab is described by a TabItem holding a fragment class name and its
 * arguments. The adapter builds those fragments on demand through the FragmentFactory, and a
 * TabLayoutMediator fills in the titles. Swipes record the current page as the pending tab, and
 * setPendingTab moves the pager without animation. The tab strip is shown on each start and hidden
 * when the view is destroyed.
 */
package com.zenvira.whitenoise.app.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.zenvira.whitenoise.app.playlists.PlaylistEditFragment;
import com.zenvira.whitenoise.app.shared.TabSelector;
import com.zenvira.whitenoise.lite.R;

import app.catalog.CatalogListFragment;
import app.catalog.ImportFragment;

import app.tracking.AppUtils;

import java.util.ArrayList;

@SuppressWarnings("FieldCanBeLocal")
public class CatalogTabTopFragment extends BaseCatalogFragment {

    private static class TabItem {

        String id;
        String title;
        Bundle arguments;
        String className;

        /**
         * The copy matters because onCreateView reuses one Bundle for all four tabs and keeps
         * adding keys. Sounds gets listType SoundTab; mixes gets listType MixTab; playlist gets
         * listType MixTab plus playlist_id; imports gets listType ImportsTab plus playlist_id.
         */
        TabItem(String id, String title, String className, Bundle arguments) {
            this.id = id;
            this.title = title;
            this.className = className;

            // Copy so later changes to the caller's bundle don't affect this tab
            this.arguments = new Bundle();
            this.arguments.putAll(arguments);
        }

    }

    /**
     * Builds each page fragment by class name, so every class named in a TabItem must be
     * instantiable by the FragmentFactory.
     */
    private static class TabPagerAdapter extends FragmentStateAdapter {

        private final FragmentManager fragmentManager;
        private final ArrayList tabs;

        TabPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
            this.fragmentManager = fm;
            this.tabs = new ArrayList();
        }

        String getTitle(int position) {
            TabItem item = (TabItem)tabs.get(position);
            return item.title;
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            TabItem item = (TabItem)tabs.get(position);
            Fragment fragment = fragmentManager.getFragmentFactory().instantiate(TabPagerAdapter.class.getClassLoader(), item.className);
            fragment.setArguments(item.arguments);
            return fragment;
        }

        /**
         * Notifying the insertion lets ViewPager2 and the attached mediator add the new page and
         * its tab.
         */
        void addTab(TabItem item) {
            tabs.add(item);
            notifyItemInserted(tabs.size() - 1);
        }

    }

    /**
     * Inner rather than static because it needs this fragment's child FragmentManager and
     * lifecycle and its superclass's setPendingTab.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    class PagerHolder extends CatalogHolder {

        ViewPager2 pager;
        TabPagerAdapter adapter;
        TabLayoutMediator tabMediator;
        ViewPager2.OnPageChangeCallback pageCallback;

        protected PagerHolder(View root) {
            super(root);

            pager = root.findViewById(R.id.catalog_pager);
            pageCallback = new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // Calls the base setter directly, bypassing this class's override, which would
                    // move the pager again; it only records the page so a rebuilt view can return
                    // to it.
                    CatalogTabTopFragment.super.setPendingTab(position);
                    super.onPageSelected(position);
                }
            };
            pager.registerOnPageChangeCallback(pageCallback);

            adapter = new TabPagerAdapter(getChildFragmentManager(), getLifecycle());
            pager.setAdapter(adapter);
        }

        private void configureTab(TabLayout.Tab tab, int position) {
            tab.setText(adapter.getTitle(position));
        }

        // Unregisters the callback and detaches the mediator before dropping the pager so neither
        // keeps calling into a dead view.
        @Override
        void release() {
            super.release();
            pager.unregisterOnPageChangeCallback(pageCallback);
            pager = null;
            if (tabMediator != null) {
                tabMediator.detach();
            }
            tabMediator = null;
            adapter = null;
            root = null;
        }

        void attachMediator(TabLayout tabLayout) {
            // The pager already has its adapter from the constructor, which the mediator needs
            // when it attaches. Tabs added afterwards reach the TabLayout through the mediator's
            // adapter observer.
            tabMediator = new TabLayoutMediator(tabLayout, pager, (tab, position) -> configureTab(tab, position));
            tabMediator.attach();
        }

    }

    private PagerHolder holder;

    /**
     * Dereferences the pager, so it must be called only while the view exists, as on the
     * onViewStateRestored path.
     */
    @Override
    protected void setPendingTab(int tab) {
        super.setPendingTab(tab);
        TabSelector.setCurrentItem(holder.pager, tab, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.catalog_tab_top, container, false);
        holder = new PagerHolder(root);
        setHolder(holder);

        TabLayout tabLayout = findTabLayout();
        if (holder.pager != null && tabLayout != null) {
            // The TabLayout lives outside this fragment's view, so leftover tabs from a previous
            // screen are cleared before the mediator repopulates it.
            tabLayout.removeAllTabs();

            holder.attachMediator(tabLayout);

            final Bundle args = new Bundle();
            args.putString("listType", "SoundTab");
            holder.adapter.addTab(new TabItem("SoundTab", getString(R.string.sounds_title), CatalogListFragment.class.getName(), args));

            args.putString("listType", "MixTab");
            holder.adapter.addTab(new TabItem("MixTab", getString(R.string.mixes_title), CatalogListFragment.class.getName(), args));

            args.putString("playlist_id", "playlist");
            holder.adapter.addTab(new TabItem("PlaylistTab", getString(R.string.playlist_tab_title), PlaylistEditFragment.class.getName(), args));

            args.putString("listType", "ImportsTab");
            holder.adapter.addTab(new TabItem("ImportsTab", getString(R.string.imports_title), ImportFragment.class.getName(), args));
        }

        return holder.root;
    }

    @Override
    public void onDestroyView() {
        // Hides the shared tab strip before dropping the holder; super then releases the base
        // reference, which detaches the mediator.
        hideTabLayout();
        holder = null;

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The tab strip is shown again on each start, since onDestroyView hides it.
        AppUtils.showHomeMessage(getActivity(), "catalog");

        showTabLayout();
    }
}
