/*
 * Lets the user pick sounds for a new mix, or open an existing one for editing, from a list of the
 * engine's single-sound scenes. Edit mode starts in onCreate: editScene is read from the
 * arguments, either as a parcel or by looking up its id, and its sounds are copied into
 * previewScene. onStart makes "mixes" the engine's active list, plays previewScene in create mode
 * and fills the adapter. The adapter gets selectedSounds on every refresh. On Save, the selection
 * is checked for size and sorted, then written into a SoundScene. That scene is saved on a
 * background thread while a non-cancelable progress dialog is shown.
 */
package com.zenvira.core.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProviders;

import com.app.core.res.R;
import com.app.ui.adapter.SceneListAdapter;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Utils;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MixCreateFragment extends ListFragment {

    /**
     * Handed to the adapter on every refresh; the Save handler checks its size, sorts it, builds
     * the scene from it and then clears it.
     */
    ArrayList<SoundInfo> selectedSounds = new ArrayList<SoundInfo>();

    /**
     * Non-null only between showProgress and dismissProgress, so a second dismiss does nothing.
     */
    private ProgressDialog progressDialog;
    /**
     * Obtained with the activity as scope, so other fragments of the same activity get this same
     * instance.
     */
    MixViewModel viewModel;
    SceneListAdapter sceneAdapter;
    /**
     * Non-null means edit mode; it picks the action bar title, where updateSoundCount takes its
     * count, and what Save does.
     */
    SoundScene editScene;

    // Scene used to preview the selected sounds
    SoundScene previewScene = new SoundScene();

    /**
     * Called from onStop; any exception thrown by dismiss is swallowed, so a dialog whose window
     * is already gone cannot crash the stop.
     */
    final void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            // ignore errors while dismissing
        }
    }

    /**
     * Returns without effect when the fragment is detached or the activity has no support action
     * bar.
     */
    private void updateTitle() {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity== null)
            return;

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null)
            return;

        actionBar.a(getString(editScene!=null ? R.string.edit_mix : R.string.create_mix));
    }

    private void showProgress() {
        // Not cancelable, so the user cannot close it while the save thread runs; only
        // dismissProgress removes it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.mix_create_progress));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void refreshScenes() {

        // The adapter is attached to the list, so nothing is done until the view exists.
        if (getView() == null)
            return;

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

        // The adapter and its click listener are created once; later calls only reload scenes and
        // the selection.
        if (sceneAdapter == null)
        {
            sceneAdapter = new SceneListAdapter(getActivity());
            d().setAdapter(sceneAdapter);
            sceneAdapter.setOnSceneClickListener(new SceneSelectListener(this, engine));
        }

        // Re-read on every call, so scenes added to the "sounds" list since the last refresh
        // appear.
        List<SoundScene> scenes = engine.getScenesForList("sounds");
        sceneAdapter.setScenes(scenes);

        sceneAdapter.setSelectedSounds(selectedSounds);
    }

    /**
     * When editing, the count comes from editScene and the selection is ignored. For example, 3
     * selected sounds with a maximum of 5 gives "3 of 5 Sounds".
     */
    public void updateSoundCount() {
        int max = WhiteNoiseEngine.sharedInstance(getActivity()).getMaxSoundsPerMix();
        int count = 0;
        if (editScene != null)
            count = editScene.getSoundCount();
        else if (selectedSounds != null)
            count = selectedSounds.size();
        setCountLabel(count, max);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and the Save item to be delivered to this fragment.
        setHasOptionsMenu(true);

        // To get a reference to the shared viewModel
        viewModel = ViewModelProviders.of(getActivity()).get(MixViewModel.class);

        Bundle args = getArguments();
        if (args != null)
        {
            // First we try to get the scene directly
            editScene = args.getParcelable("mix_scene");
            if (editScene == null) {
                // If that fails, we fallback to search by scene id
                String sceneId = args.getString("mix_uid");
                // An empty or absent id skips the lookup, leaving create mode.
                if (sceneId != null && sceneId.length() > 0)
                    editScene = WhiteNoiseEngine.sharedInstance(CoreApp.getApp()).findSoundSceneWithId(sceneId);
            }
        }

        // previewScene receives each of the edited scene's sounds; removing before adding keeps a
        // single entry per sound if it is already there.
        if (editScene != null) {
            final List<SoundInfo> sounds = editScene.getAllSounds();
            for (int i = 0; i < sounds.size(); i++) {
                final SoundInfo sound = sounds.get(i);
                previewScene.removeSound(sound);
                previewScene.addSound(sound);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items that other menu owners added, so only the mix_create items remain.
        menu.clear();

        inflater.inflate(R.menu.mix_create, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mix_create, container, false);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save is always consumed by returning true, whatever the outcome; every other item
        // returns false.
        if (item.getItemId() == R.id.Menu_Save)
        {
            // In edit mode Save only navigates back; no scene is written here.
            if (editScene != null) {
                NavHelper.popBack(NavHelper.findNavController(getView()));
            }
            else {
                // Show error dialogs for too few and too many selected sounds
                if (selectedSounds.size() < 2) {
                    // Fewer than 2 selected shows a literal message with no title argument, so
                    // errorTitle there is null.
                    ErrorDialogFragment error = new ErrorDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("error_message", "Please select at least 2 sounds.");
                    error.setArguments(bundle);
                    error.show(getChildFragmentManager(), "MixError");
                } else if (selectedSounds.size() > 5) {
                    // More than 5 selected, for example 6, shows the max-sounds message with a
                    // title from resources.
                    ErrorDialogFragment error = new ErrorDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("error_message", getString(R.string.error_mix_max_sounds));
                    bundle.putString("error_title", getString(R.string.error_mix_error));
                    error.setArguments(bundle);
                    error.show(getChildFragmentManager(), "MixError1");
                } else {
                    // Order the sounds
                    Collections.sort(selectedSounds);

                    // selectedSounds was just sorted by SoundInfo's natural ordering, so sounds
                    // are added to the scene in that order. In this branch editScene is null, so a
                    // new scene of content type 1 is built.
                    SoundScene scene = editScene;
                    if (scene == null) {
                        scene = new SoundScene();  // new mix
                        scene.setContentType(1);
                    }
                    scene.setModifyDate(Utils.getGMTDate());

                    // remove all sounds no longer included
                    List<SoundInfo> sounds = scene.getAllSounds();
                    // Drops scene sounds that are no longer in the selection, using contains,
                    // which relies on SoundInfo.equals.
                    for (int i = 0; i < sounds.size(); i++) {
                        SoundInfo sound = sounds.get(i);
                        if (!selectedSounds.contains(sound)) {
                            scene.removeSound(sound);
                        }
                    }

                    // add the selected sounds
                    for( SoundInfo sound : selectedSounds) {
                        // Each selected sound goes in as a new SoundInfo built from it, so the
                        // scene does not hold the objects in selectedSounds, which is cleared
                        // next.
                        SoundInfo copy = new SoundInfo(sound);
                        scene.removeSound(copy);  // don't allow duplicates
                        scene.addSound(copy);
                    }

                    saveScene(scene);

                    // saveScene only starts the thread, so clearing here does not touch the scene
                    // being saved.
                    selectedSounds.clear();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop the preview if it is still playing
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        // Compared by reference, so playback of any other scene keeps running when this fragment
        // pauses.
        if (engine.getPlayingScene() == previewScene)
            engine.stopSound();
    }

    @Override
    public void onStart() {
        super.onStart();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        engine.setActiveList("mixes");

        // A preview is played only in create mode and only when previewScene holds at least one
        // sound.
        if (editScene == null && previewScene.getAllSounds().size() > 0) {
            // if not editing, then we are in create mode, lets play our previewScene scene
            engine.playSoundScene(previewScene, false);
        }

        refreshScenes();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removes the progress dialog so it cannot outlive the stopped fragment.
        dismissProgress();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        d().setOnItemClickListener(new SceneItemClickListener(this));

        // Both need the view, so they run here rather than in onCreate.
        updateTitle();
        updateSoundCount();
    }

    public void setCountLabel(int value, int max) {

        // The view may not exist yet
        View parent = getView();
        // Returns when the view does not exist yet; a layout without countLabel is also skipped.
        if (parent == null) return;
        TextView textView = (TextView) parent.findViewById(R.id.countLabel);
        if (textView != null) {
            String label = value + " of " + max + " Sounds";
            textView.setText(label);
        }
    }

    public void saveScene(SoundScene scene) {
        // Requires an attached fragment, since getContext supplies the engine and the task. The
        // handler is on the main looper so that the result can be delivered to UI code from the
        // worker thread.
        showProgress();

        Context context = getContext();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

        // Handler bound to the main thread
        SaveSceneHandler handler = new SaveSceneHandler(this, Looper.getMainLooper(), engine, scene);

        // The scene is saved on a background thread
        Thread thread = new Thread(new SaveSceneTask(this, context, scene, handler));
        thread.start();
    }

    /**
     * Shows an alert built from the "error_message" and "error_title" arguments. A null or empty
     * message falls back to the generic mix error string.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private String errorMessage = "";
        private String errorTitle = "";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction

            Bundle bundle = getArguments();
            if (bundle != null) {
                errorMessage = bundle.getString("error_message");
                errorTitle = bundle.getString("error_title");
            }

            if (errorMessage == null || errorMessage.length() == 0)
                errorMessage = getString(R.string.error_mix_error);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(errorTitle);
            builder.setMessage(errorMessage);
            // A null listener means OK only closes the dialog.
            builder.setPositiveButton(R.string.ok, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
