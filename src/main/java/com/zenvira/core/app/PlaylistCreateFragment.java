/*
 * Lists the engine's "sounds" and "mixes" scenes in two titled sections for building a playlist.
 * loadScenes builds the adapters once, after the view exists, and refills both sections on every
 * onStart. The Save menu item copies every scene in pendingScenes into the engine's "playlist"
 * list with a fixed play length, clears the queue and navigates back. If nothing is pending, Save
 * shows ErrorDialogFragment instead.
 */
package com.zenvira.core.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import common.lib.list.adapter.SceneListAdapter;
import common.lib.list.adapter.SectionListAdapter;
import common.lib.core.res.R;

import com.zenvira.library.helpers.NavHelper;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.util.ArrayList;
import java.util.List;

public class PlaylistCreateFragment extends ListFragment {

    private SectionListAdapter sectionAdapter;
    /**
     * Scenes waiting to go into the playlist; Save reads and then clears them.
     */
    ArrayList<SoundScene> pendingScenes = new ArrayList<SoundScene>();
    SceneListAdapter soundsSection;
    SceneListAdapter mixesSection;
    /**
     * Builds a one-button alert from the "error_title" and "error_message" arguments.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private String errorMessage = "";
        private String errorTitle = "";
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bundle = this.getArguments();
            if (bundle != null){
                errorMessage = bundle.getString("error_message");
                errorTitle = bundle.getString("error_title");
            }

            // A missing or empty message replaces both texts with the generic ones, even when a
            // title was supplied.
            if (errorMessage == null || errorMessage.length() == 0) {
                errorTitle = getString(R.string.playlist);
                errorMessage = getString(R.string.error_unknown);
            }

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(errorTitle);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(R.string.ok, null);
            return builder.create();
        }
    }

    public void loadScenes() {

        // getListView needs the inflated view, so a call before onCreateView does nothing.
        if (getView() == null)
            return;

        // The adapters are created only once; later calls just replace the section contents.
        if (sectionAdapter == null || soundsSection == null || mixesSection == null) {

            final PlaylistSceneClickListener itemClickListener = new PlaylistSceneClickListener(this);
            final PlaylistSceneEventListener itemEventListener = new PlaylistSceneEventListener(this);

            // Create adapter stuff.
            sectionAdapter = new SectionListAdapter(getActivity());

            soundsSection = new SceneListAdapter(getActivity());
            // Each section gets both a click listener and an event listener, through two separate
            // setListener calls.
            soundsSection.setListener(itemClickListener);
            soundsSection.setListener(itemEventListener);

            mixesSection = new SceneListAdapter(getActivity());
            mixesSection.setListener(itemClickListener);
            mixesSection.setListener(itemEventListener);

            // Section titles
            String soundsTitle = getString(R.string.sounds);
            String mixesTitle = getString(R.string.mixes);

            sectionAdapter.addSection(soundsTitle, soundsSection);
            sectionAdapter.addSection(mixesTitle, mixesSection);

            // The adapter is set once, here; later calls only refill the sections through the
            // existing adapter.
            getListView().setAdapter(sectionAdapter);

        }

        // Fill the sections with sounds and mixes
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        List<SoundScene> soundsList = engine.getScenesForList("sounds");
        List<SoundScene> mixesList = engine.getScenesForList("mixes");
        soundsSection.setScenes(soundsList);
        mixesSection.setScenes(mixesList);

        // Tells the section adapter that both sections changed, so the list redraws.
        sectionAdapter.notifyDataSetChanged();
    }

    public PlaylistCreateFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and the Save item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the activity or other fragments, so only the mix_create menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.mix_create, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.playlist_create, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.Menu_Save) {

            if (pendingScenes.size() > 0) {

                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

                for (SoundScene scene : pendingScenes) {
                    // Copies are added, so the pending scenes themselves keep their play length;
                    // each copy gets 10 * 60 = 600.
                    SoundScene copy = new SoundScene(scene);
                    copy.setPlayLength(10 * 60);
                    engine.addScene(copy, "playlist");
                }

                pendingScenes.clear();

                // Pops back only after every copy has been added and the queue is cleared.
                NavHelper.popBack(NavHelper.findNavController(getView()));

            } else {
                ErrorDialogFragment errorDialog = new ErrorDialogFragment();
                Bundle args = new Bundle();
                args.putString("error_message", getString(R.string.error_playlist_no_sound));
                args.putString("error_title", getString(R.string.error_playlist_title));
                errorDialog.setArguments(args);
                errorDialog.show(getChildFragmentManager(), "PlaylistError");
            }

            // The Save item is reported as handled whether it saved or showed the error; other
            // items return false.
            return true;
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadScenes();
        // Set after loadScenes has attached the adapter, and set again on each start.
        getListView().setOnItemClickListener(new PlaylistItemClickListener(this));
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
