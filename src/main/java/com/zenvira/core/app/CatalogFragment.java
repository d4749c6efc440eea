/*
 * Shows the catalog as a tabbed ViewPager whose pages are ListFragment or ImportsFragment
 * instances built from CatalogTab descriptions. Launch flags read from the arguments in onCreate
 * decide, in onCreateView, which page opens. The choices are the mix tab plus the editor, the
 * imports tab, or the tab matching the engine's last active list. Tabs are attached to the base
 * class's TabLayout when the view is built and detached when it is destroyed, and the image memory
 * cache is cleared on every stop.
 */
package com.zenvira.core.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.z;
import androidx.viewpager.widget.ViewPager;

import app.res.core.values.Layouts;
import app.res.core.values.ResourceIds;
import app.res.core.values.Strings;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.helpers.PicassoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CatalogFragment extends BaseSceneFragment {
	
	/**
	 * Set from the arguments only on a first creation and cleared once onCreateView has acted on
	 * them, so a launch request is honoured once rather than on every view rebuild.
	 */
	private boolean launchMixCreate = false;
	private boolean launchImports = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		// Skipping this when savedInstanceState exists keeps a recreated fragment, such as after
		// rotation, from replaying the launch request.
		if( args != null && savedInstanceState == null ) {
			launchMixCreate = args.getBoolean("launch_mix_create");
            launchImports = args.getBoolean("launch_imports");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(Layouts.catalog_fragment, container, false);
		ViewPager viewPager = (ViewPager) view.findViewById(ResourceIds.viewpager);
		TabLayout tabLayout = getTabLayout();
		// Runs whether or not the pager exists, matching the unconditional detachTabs in
		// onDestroyView.
		attachTabs();
		if( viewPager != null && tabLayout != null ) {
			// Setup tab adapter
			CatalogPagerAdapter pagerAdapter = new CatalogPagerAdapter(getContext(), getChildFragmentManager());
			viewPager.setAdapter(pagerAdapter);
			tabLayout.setupWithViewPager(viewPager);
			
			// One Bundle is reused with listType overwritten before each tab. This works only
			// because CatalogTab copies it, so the tabs end up with SoundTab, MixTab, PlaylistTab
			// and ImportsTab respectively.
			Bundle soundTabArgs = new Bundle();
			soundTabArgs.putString("listType", "SoundTab");
			pagerAdapter.addTab(new CatalogTab("SoundTab", getString(Strings.sounds), ListFragment.class.getName(), soundTabArgs));

			soundTabArgs.putString("listType", "MixTab");
			pagerAdapter.addTab(new CatalogTab("MixTab", getString(Strings.mixes), ListFragment.class.getName(), soundTabArgs));

			soundTabArgs.putString("listType", "PlaylistTab");
			pagerAdapter.addTab(new CatalogTab("PlaylistTab", getString(Strings.playlist), ListFragment.class.getName(), soundTabArgs));

            if( WhiteNoiseShare.hasImportsAvailable(getAppContext() ) ) {
                soundTabArgs.putString("listType", "ImportsTab");
                pagerAdapter.addTab(new CatalogTab("ImportsTab", getString(Strings.imports), ImportsFragment.class.getName(), soundTabArgs));
            }

            // Page indexes follow the order tabs were added: 0 sounds, 1 mixes, 2 playlist, 3
            // imports. Passing false jumps without animation.
            if( launchMixCreate) {
                // Show the mix tab and launch the editor without a scene
                viewPager.setCurrentItem(1, false);
                EventEditorLauncher.launch((Activity) getActivity(), (SoundScene) null);
            } else if( launchImports ) {
                viewPager.setCurrentItem(3, false);
            } else {
				// Determine last selected tab from the engine
				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
				String lastTab = engine.getActiveList();
                // A null list name, or one not listed here, leaves the pager on its default page.
                // Favorites share the sounds page.
                if( lastTab != null ) {
                    if (lastTab.equalsIgnoreCase("sounds") || lastTab.equalsIgnoreCase("favorites") ) {
                        viewPager.setCurrentItem(0, false);
                    } else if (lastTab.equalsIgnoreCase("mixes")) {
                        viewPager.setCurrentItem(1, false);
                    } else if (lastTab.equalsIgnoreCase("playlist")) {
                        viewPager.setCurrentItem(2, false);
                    }
                }
			}

            // Reset launch flags
            launchMixCreate = false;
            launchImports = false;
		}
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Detaching before super pairs with attachTabs in onCreateView, so the tab bar is released
		// before the view is torn down.
		detachTabs();
		super.onDestroyView();
	}

    @Override
    public void onStop() {
        super.onStop();

        // Cached images are dropped each time the fragment stops, so they must be decoded again
        // when it returns.
        PicassoHelper.clearMemoryCache();
    }

    /**
     * tabId keys the adapter's fragment cache, className names the fragment class to create, and
     * arguments is the tab's own copy of the bundle it was given.
     */
    private static class CatalogTab {
		String tabId = "";
		String tabTitle = "";
		String className = "";
		Bundle arguments = null;
		
		CatalogTab(String id, String title, String name, Bundle args ) {
			this.tabId = id;
			this.tabTitle = title;
			this.className = name;
			this.arguments = new Bundle();
			this.arguments.putAll(args);
		}
	}
	
	private static class CatalogPagerAdapter extends z {

		private Map<String,Fragment> fragments;
		private ArrayList<CatalogTab> tabs;
		private Context context;
		
		CatalogPagerAdapter( Context context, FragmentManager fm ) {
			super(fm);

			this.context = context;
			this.fragments = new HashMap<String,Fragment>();
			this.tabs = new ArrayList<CatalogTab>();
		}
		
		/**
		 * Tabs are added after the adapter is set on the pager, so notifying after each add makes
		 * the pager pick up the new count at once.
		 */
		void addTab( CatalogTab tab ) {
			tabs.add(tab);
			notifyDataSetChanged();
		}
		
		@Override
		public Fragment getItem(int position) {
			// Out-of-range positions and tabs without a class name yield null instead of throwing.
			if( position >= tabs.size() || position < 0 ) {
				return null;
			}
			
			CatalogTab tab = tabs.get(position);
			// Fragments are cached by tabId. Each tab creates its fragment once, with the tab's
			// arguments, and gets the same instance on later calls.
			Fragment fragment = fragments.get(tab.tabId);
			if( fragment == null ) {
				String className = tab.className;
				if( className == null || className.length() <= 0 ) return null;
				
				// Create a new instance of this fragment
				Log.d("CatalogFragment", "Creating new fragment with name: " + tab.className);
				fragment = Fragment.instantiate(this.context, tab.className, tab.arguments );
				fragments.put(tab.tabId, fragment);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if( position >= tabs.size() || position < 0 ) {
				return "";
			}
			
			CatalogTab tab = tabs.get(position);
			return tab.tabTitle;
		}
		
	}
}
