/*
 * Builds the catalog screen as a pager of four tabbed child fragments (sounds, mixes, playlist,
 * imports) and picks which tab opens first. Launch flags read from the arguments in onCreate
 * choose the mixes or imports tab. Otherwise the group of the engine's current play item chooses
 * the tab. The private adapter turns each TabInfo into a fragment on demand and keeps one instance
 * per tab id. The host's tab layout is shown when the view is built and hidden when the view is
 * torn down.
 */
package com.zenvira.whitenoise.app.catalog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.app.home.BaseWhiteNoiseFragment;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.helpers.PicassoHelper;
import com.zenvira.whitenoise.lite.R;

import app.catalog.CatalogListFragment;
import app.catalog.ImportFragment;
import app.tracking.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CatalogFragment extends BaseWhiteNoiseFragment {
	private boolean launchMixCreate = false;
	private boolean launchImports = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read the launch options that pick the initial tab
		Bundle args = getArguments();
		// Only a fresh creation reads the flags; when the fragment is restored from saved state
		// both stay false, so the launch action is not repeated after recreation.
		if (args != null && savedInstanceState == null) {
			launchMixCreate = args.getBoolean("launch_mix_create");
			launchImports = args.getBoolean("launch_imports");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.catalog_fragment, container, false);
		ViewPager pager = root.findViewById(R.id.view_pager);

		TabLayout tabLayout = findTabLayout();
		showTabLayout();
		if(pager != null && tabLayout != null) {
			// Listeners already on the tab layout are removed before setupWithViewPager adds its
			// own, so only this pager drives tab selection.
			tabLayout.clearOnTabSelectedListeners();
			CatalogPagerAdapter adapter = new CatalogPagerAdapter(getContext(), getChildFragmentManager());
			pager.setAdapter(adapter);

			tabLayout.setupWithViewPager(pager);

			// fragArgs is reused for all four tabs, which works only because TabInfo copies it:
			// each tab keeps the listType set just before its addTab, so the mix tab keeps
			// "MixTab" though the bundle ends up holding "ImportsTab".
			Bundle fragArgs = new Bundle();
			// Create the sound tab
			fragArgs.putString("listType", "SoundTab");
			// Tabs are added in this order, giving positions 0 sounds, 1 mixes, 2 playlist, 3
			// imports; the setCurrentItem indices below depend on it.
			adapter.addTab(new TabInfo("SoundTab", getString(R.string.sounds), CatalogListFragment.class.getName(), fragArgs));

			// Create the mix tab
			fragArgs.putString("listType", "MixTab");
			adapter.addTab(new TabInfo("MixTab", getString(R.string.mixes), CatalogListFragment.class.getName(), fragArgs));

			// Create the playlist tab
			fragArgs.putString("listType", "PlaylistTab");
			adapter.addTab(new TabInfo("PlaylistTab", getString(R.string.playlist_tab_title), CatalogListFragment.class.getName(), fragArgs));

			// Create the imports tab
			fragArgs.putString("listType", "ImportsTab");
			adapter.addTab(new TabInfo("ImportsTab", getString(R.string.imports_title), ImportFragment.class.getName(), fragArgs));

			// The flags are used once and cleared below, so a view rebuilt later (onCreateView
			// without a new onCreate) falls through to the play-item branch.
			if(launchMixCreate) {
				pager.setCurrentItem(1, false);
				AppUtils.openMixEditor(getActivity(), null, true);
			}
			else if(launchImports){
				pager.setCurrentItem(3, false);
			}
			else {
				// With no launch flag, the tab follows the current play item's group uid, compared
				// ignoring case: "sounds" or "favorites" gives 0, "mixes" gives 1, "playlist"
				// gives 2; a null group or any other uid leaves the pager on its first tab.
				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
				SceneGroup group = engine.getPlayItem().group();
				String listID = group != null ? group.uid : null;
				if(listID != null) {
					if(listID.equalsIgnoreCase("sounds") || listID.equalsIgnoreCase("favorites")) {
						pager.setCurrentItem(0, false);
					}
					else if(listID.equalsIgnoreCase("mixes")) {
						pager.setCurrentItem(1, false);
					}
					else if(listID.equalsIgnoreCase("playlist")) {
						pager.setCurrentItem(2, false);
					}
				}
			}

			// Reset the flags after the adapter is setup
			launchMixCreate = false;
			launchImports = false;
		}

		return root;
	}

	@Override
	public void onDestroyView() {
		// Hides the tab strip that showTabLayout revealed when the view was built.
		hideTabLayout();
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
		PicassoHelper.clearMemoryCache();
	}

	/**
	 * Pager adapter whose tab list grows only through addTab; the count and the titles come
	 * straight from that list.
	 */
	private static class CatalogPagerAdapter extends FragmentPagerAdapter
	{
		private Context context;

		private ArrayList<TabInfo> tabs;
		/**
		 * Maps each tabId to the fragment made for it, so getItem instantiates each tab's fragment
		 * at most once per adapter.
		 */
		private Map<String, Fragment> fragmentCache;

		CatalogPagerAdapter(Context context, FragmentManager fm)
		{
			super(fm);
			this.context = context;
			fragmentCache = new HashMap<>();
			tabs = new ArrayList<>();
		}

		@Override
		public int getCount()
		{
			return tabs.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Out-of-range positions get an empty title instead of an IndexOutOfBoundsException.
			if(position >= tabs.size() || position < 0) return "";
			return tabs.get(position).title;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns null for a position outside the tab list, and also for a tab whose class
			// name is null or empty.
			if(position >= tabs.size() || position < 0) {
				return null;
			}

			TabInfo info = tabs.get(position);

			Fragment fragment = fragmentCache.get(info.tabId);
			if(fragment == null) {
				if(info.className != null && info.className.length() > 0) {
					Log.d("CatalogFragment", "Creating new fragment with name: " + info.className);
					// Fragment.instantiate builds the class by reflection and attaches this tab's
					// own copy of the arguments.
					fragment = Fragment.instantiate(context, info.className, info.arguments);
					fragmentCache.put(info.tabId, fragment);
				}
			}

			return fragment;
		}

		void addTab(TabInfo tab) {
			tabs.add(tab);
			// Notifying lets the pager, and the tab layout bound to it through setupWithViewPager,
			// pick up the new count and title.
			notifyDataSetChanged();
		}
	}

	private static class TabInfo
	{
		String tabId;
		String title;
		String className;
		Bundle arguments;

		TabInfo(String tabId, String title, String className, Bundle args)
		{
			this.tabId = "";
			this.title = "";
			this.className = "";
			arguments = null;

			this.tabId = tabId;
			this.title = title;
			this.className = className;

			// Copies args into a fresh Bundle, so later changes to the caller's bundle do not
			// reach this tab.
			arguments = new Bundle();
			arguments.putAll(args);
		}
	}
}
