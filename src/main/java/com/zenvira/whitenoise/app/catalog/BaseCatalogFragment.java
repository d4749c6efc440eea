/*
 * Base for catalog screens that show four tabs indexed 0 sounds, 1 mixes, 2 playlist, 3 imports.
 * Once view state is restored it decides which tab to show, and subclasses override setPendingTab
 * to switch to it. An explicitly stored tab wins; next come the one-shot launch flags from the
 * fragment arguments; last comes the tab matching the engine's current play item. It also places a
 * banner ad in the layout's ad container when there is one, pauses and resumes it with the
 * fragment, and releases the ad and the subclass's view holder when the view is destroyed.
 */
package com.zenvira.whitenoise.app.catalog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvira.ads.BannerAdView;
import com.zenvira.library.CoreApp;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.whitenoise.app.home.BaseWhiteNoiseFragment;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.lite.R;

import app.tracking.AppUtils;

public abstract class BaseCatalogFragment extends BaseWhiteNoiseFragment {


    /**
     * Holds references tied to one view instance; release runs from onDestroyView and does nothing
     * here, so subclasses add their own cleanup.
     */
    protected static abstract class CatalogHolder {

        protected View root;

        CatalogHolder(View root) {
            this.root = root;
        }

        void release() {

        }

    }

    /**
     * Read from arguments only on first creation, so a recreated fragment does not repeat the mix
     * editor launch or the imports jump.
     */
    private boolean launchMixCreate = false;
    private boolean launchImports = false;

    private BannerAdView adView;
    private CatalogHolder holder;

    private void releaseAdView() {
        if (adView != null) {
            adView.removeFromParent();
            adView = null;
        }
    }

    private void releaseHolder() {
        if (holder != null) {
            holder.release();
            holder = null;
        }
    }

    /**
     * Passing the stored value back through setPendingTab runs the subclass override, so a tab
     * remembered across a view rebuild is shown again.
     */
    private void checkPendingTab() {
        if (pendingTab >= 0) {
            setPendingTab(pendingTab);
            return;
        }

        // Both flags are cleared so the editor opens only once, even though imports was also
        // requested.
        if (launchMixCreate) {
            setPendingTab(1);
            AppUtils.openMixEditor(getActivity(), null, true);
            launchMixCreate = false;
            launchImports = false;
            return;
        }

        if (launchImports) {
            setPendingTab(3);
            launchImports = false;
            return;
        }

        // No explicit request: open the tab matching what is currently playing
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        ScenePlay play = engine.getPlayItem();

        // If the play item matches none of these kinds, no tab is chosen and the subclass's
        // default view stays.
        if (play.isSounds() || play.isFavorites()) {
            setPendingTab(0);
        } else if (play.isMixes()) {
            setPendingTab(1);
        } else if (play.isPlaylist()) {
            setPendingTab(2);
        }
    }

    /**
     * -1 means no tab is stored. It is reset in onDestroy rather than onDestroyView, so a rebuilt
     * view within the same fragment instance returns to the last tab.
     */
    private int pendingTab = -1;
    protected void setPendingTab(int tab) {
        pendingTab = tab;
    }

    protected void setHolder(CatalogHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args!=null && savedInstanceState == null) {
            launchMixCreate = args.getBoolean("launch_mix_create");
            launchImports = args.getBoolean("launch_imports");
        }
    }

    @Override
    public void onDestroy() {
        pendingTab = -1;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Released before super so the ad and holder are dropped while the view still exists.
        releaseAdView();
        releaseHolder();

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adView!=null) {
            adView.disable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView!=null) {
            adView.enable();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AppUtils.refreshHomeScreen(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ad exists only when the layout has this container, and the container becomes visible
        // only after a banner was created and added.
        ViewGroup adContainer = view.findViewById(R.id.ad_container);
        if (adContainer!=null) {
            adView = AppContext.getAdController().createBanner(getActivity(), "catalog");
            if (adView !=null) {
                adView.adjustViewAfterLayout(adContainer);
                adView.setAppBannerEnabled(true);
                adView.loadNow();
                adContainer.addView(adView);
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onViewCreated, so subclasses already have their holder when setPendingTab
        // reaches them.
        checkPendingTab();
    }
}
