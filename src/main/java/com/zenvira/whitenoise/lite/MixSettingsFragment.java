/*
 * Shows one section per sound of a mix scene, each with volume, balance and pitch sliders from
 * MixSettingsAdapter, and sends every change to the playing Controller. setMixScene must be called
 * before the activity is created, because refreshAdapter does nothing while the scene is null. The
 * sliders edit the SoundInfo objects directly, and onPause saves all scenes so those edits
 * persist. The Reset menu item restores default values and rebuilds the list.
 */
package com.zenvira.whitenoise.lite;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvira.library.SoundInfo;
import com.zenvira.library.SoundScene;

/**
 * Represents the view that contains all the sound settings for sounds in a mix.
 */
public class MixSettingsFragment extends SherlockListFragment {

    // Constants
    public static final String TAG = "MixSettingsFragment";

    /**
     * The scene that the sliders and performReset edit in place.
     */
    private SoundScene mMixScene;

    /**
     * Sets the Mix scene to be used with this fragment.
     * @param scene Mix scene to represent.
     */
    public void setMixScene(SoundScene scene) {
        mMixScene = scene;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the Reset item to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout mainView = (LinearLayout)inflater.inflate(R.layout.mix_settings_fragment, container, false);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view exists only after onCreateView, so the adapter is built here rather than
        // in onCreate.
        refreshAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause persists slider edits, which otherwise only change the in-memory
        // SoundInfo objects.
        MainDefs.saveScenes(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.mix_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.Menu_Reset:
                performReset();
                return true;
            default:
                return false;
        }
    }

    /**
     * Resets the sound settings to default.
     */
    public void performReset() {
        if (mMixScene != null) {
            for (SoundInfo info: mMixScene.getAllSounds()) {
                // With these defaults, volume 1.0 puts the volume slider at 100, and pitch and
                // xPos 0.0 put those sliders at their midpoint, (0 × 100) / 2 + 50 = 50.
                info.setVolume(1.0f);
                info.setRadius(0.0f);
                info.setPitch(0.0f);
                info.setSpeed(0.5f);
                info.setXPos(0.0f);
                info.setYPos(0.0f);
                info.setZPos(0.0f);
            }

            // The hosting activity must be a CatalogFragmentActivity; with no controller the
            // values are still reset but not applied to playback.
            CatalogFragmentActivity cfa = (CatalogFragmentActivity) getActivity();
            Controller controller = cfa.getController();
            if (controller != null) {
                controller.updateScene(mMixScene);
            }
        }
        // Rebuilding the adapter makes the sliders show the reset values; with no scene this does
        // nothing.
        refreshAdapter();
    }

    /**
     * Reloads the mixer adapter and applies it to the listview.
     */
    public void refreshAdapter() {
        if (mMixScene != null) {
            // Each rebuild creates new section and per-sound adapters, so the listeners of the
            // previous list go with it.
            SectionedListAdapter adapter = new SectionedListAdapter(getActivity());
            SoundInfo[] sounds = mMixScene.getAllSounds();

            for (SoundInfo info: sounds) {
                MixSettingsAdapter mixAdapter = new MixSettingsAdapter(getActivity(), info);
                mixAdapter.setPropertyChangeListener(new MixSettingsAdapter.MixPropertyChangeListener() {
                    @Override
                    public void mixPropertyChanged(String property, SoundInfo sound, float value) {
                        CatalogFragmentActivity cfa = (CatalogFragmentActivity) getActivity();
                        Controller controller = cfa.getController();
                        if (controller != null) {
                            // The whole scene is sent on every slider change, not just the sound
                            // that changed.
                            controller.updateScene(mMixScene);
                        }
                        Log.d(TAG, "Changed property for "+sound.label+": "+property+" "+value);
                    }
                });
                // Sections are titled with each sound's label, in getAllSounds order.
                adapter.addSection(info.label, mixAdapter);
            }

            getListView().setAdapter(adapter);
        }
    }
}
