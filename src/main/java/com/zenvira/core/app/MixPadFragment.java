/*
 * Shows one mix on a MixPadView and plays it through the shared WhiteNoiseEngine. Through this
 * screen the user adds sounds with the sound picker, edits or removes a sound, and repairs missing
 * sounds by import. Listeners are paired with lifecycle calls: the view model listener lives from
 * onCreate to onDestroy, the animation listener from onStart to onStop, and the import listener
 * from onViewCreated to onDestroyView. Any touch brings back the activity toolbar and help text,
 * and a main-looper handler fades the help out after ten seconds without activity. setScene is the
 * single point that loads the view and starts or stops playback. Reaching the sound limit closes
 * the screen, and removing the last sound deletes the mix.
 */
package com.zenvira.core.app;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import com.app.core.res.R;

import com.zenvira.library.CoreApp;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.AudioEngine;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.helpers.PicassoHelper;

import java.io.File;
import java.util.List;

/**
 * onSceneAdded and onSceneRemoved arrive through MixViewModel.Listener, onAnimate through the
 * engine, and the import callbacks through the activity.
 */
public class MixPadFragment extends BaseFragment implements AudioEngine.AnimationListener,
        WhiteNoiseShare.ImportCompleteListener, MixViewModel.Listener {

    /**
     * Created in onCreate, so cancelHideTimer and showControls must not run before it.
     */
    private Handler handler;
    /**
     * Holds the single pending hide task; non-null means one is posted.
     */
    private Runnable hideRunnable;

    /**
     * Exists only between onCreateView and onDestroyView; each user checks it for null.
     */
    MixPadViews viewHolder;

    /**
     * The mix on the pad, or null when there is none yet. It is created in onSceneAdded and set to
     * null when its last sound is removed.
     */
    SoundScene scene = null;
    private MixViewModel viewModel;
    /**
     * When false, every fade, show and hide-scheduling method returns at once.
     */
    private boolean animationsEnabled = true;

    /**
     * Caches view lookups once per inflated layout. activityToolbar comes from getActivityToolbar,
     * not from the inflated layout.
     */
    class MixPadViews {
        MixPadView mixPadView;
        TextView helpText;
        Toolbar toolbar;
        Toolbar activityToolbar;

        MixPadViews(View parent) {
            mixPadView = (MixPadView) parent.findViewById(R.id.MixPad);
            helpText = (TextView) parent.findViewById(R.id.helpText);
            toolbar = (Toolbar) parent.findViewById(R.id.toolbar);
            activityToolbar = getActivityToolbar();
        }
    }

    private void cancelHideTimer() {
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    /**
     * A null scene skips the limit check, because a new mix is created only once a sound arrives.
     * For example, with a maximum of 5 and a mix of 5, the alert shows the limit and the picker
     * does not open.
     */
    private void confirmAddMix(SoundScene targetScene) {

        if (scene != null) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
            int maxSounds = engine.getMaxSoundsPerMix();
            if (scene.getSoundCount() >= maxSounds) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getString(R.string.error_mix_error));
                alert.setMessage(String.format(getString(R.string.error_mix_max_sounds), maxSounds));
                alert.setPositiveButton(R.string.ok, null);
                alert.create().show();

                return;
            }
        }

        // Stops the help from fading out while the picker is open.
        cancelHideTimer();
        HelpLinks.openSoundPicker(getActivity(), targetScene);
    }

    private void closeFragment() {
        // Leaves the toolbar showing without scheduling a hide.
        showControls(false);
        NavHelper.popBack(NavHelper.findNavController(getView()));
    }

    /**
     * Acts only on visible help. fillAfter keeps the faded look, and the end callback sets
     * INVISIBLE, the state fadeInHelp waits for.
     */
    private void fadeOutHelp() {
        if (animationsEnabled == false)
            return;

        if (viewHolder == null || viewHolder.helpText.getVisibility() != View.VISIBLE)
            return;

        Animation animation = AnimationUtils.loadAnimation(getAppContext(), R.anim.fade_out);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view may be destroyed before the animation ends.
                if (viewHolder != null)
                    viewHolder.helpText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        viewHolder.helpText.startAnimation(animation);
    }


    /**
     * Shows the two-line edit hint when the mix has sounds; with no scene or an empty one it shows
     * the empty-mix hint.
     */
    private void updateHelpText() {
        if (viewHolder == null)
            return;

        if (scene != null && scene.getSoundCount() > 0) {
            String text = String.format("%1$s\n%2$s", getString(R.string.mix_help_edit_1), getString(R.string.mix_help_edit_2));
            viewHolder.helpText.setText(text);
        } else {
            String text = getString(R.string.mix_help_empty);
            viewHolder.helpText.setText(text);
        }
    }

    /**
     * Acts only on INVISIBLE help, which is the state fadeOutHelp leaves, so repeated calls do not
     * restart a running fade-in.
     */
    private void fadeInHelp() {

        if (animationsEnabled == false)
            return;

        if (viewHolder == null || viewHolder.helpText.getVisibility() != View.INVISIBLE)
            return;

        Animation animation = AnimationUtils.loadAnimation(getAppContext(), R.anim.fade_in);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (viewHolder != null)
                    viewHolder.helpText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        viewHolder.helpText.startAnimation(animation);
    }

    /**
     * Acts only when the activity toolbar is GONE, and makes it visible as the animation starts.
     */
    private void fadeInToolbar() {
        if (animationsEnabled == false)
            return;

        if (viewHolder == null || viewHolder.activityToolbar.getVisibility() != View.GONE)
            return;

        Animation animation = AnimationUtils.loadAnimation(getAppContext(), R.anim.fade_in);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (viewHolder != null)
                    viewHolder.activityToolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        viewHolder.activityToolbar.startAnimation(animation);
    }

    /**
     * Every call restarts the countdown, so the help hides 10000 ms, that is ten seconds, after
     * the last activity.
     */
    private void scheduleHelpHide() {
        if (animationsEnabled == false)
            return;

        // Schedule the animation to fade out in the future
        // Reset it every time the user touches!
        cancelHideTimer();

        hideRunnable = this::fadeOutHelp;
        handler.postDelayed(hideRunnable, 10000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toolbar and help are shown again and a new hide is scheduled after a configuration
        // change.
        super.onConfigurationChanged(newConfig);

        // Need to display the toolbar and fade in the help text
        showControls(true);
    }

    @Override
    public void onAnimate(float delta) {
        if (viewHolder != null) {
            viewHolder.mixPadView.refreshSounds();
            viewHolder.mixPadView.postInvalidate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is so we get onCreateOptionsMenu(...)
        setHasOptionsMenu(true);

        handler = new Handler(Looper.getMainLooper());

        // To get a reference to the shared viewModel
        viewModel = ViewModelProviders.of(getActivity()).get(MixViewModel.class);
        // The view model outlives this fragment, so the listener is cleared in onDestroy.
        viewModel.setListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_mixpad, menu);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
        SoundScene activeScene = engine.getActiveScene();
        // The alert item stays only when an active scene exists and has missing sounds.
        if (activeScene == null) {
            menu.removeItem(R.id.Menu_Alert);
        } else {
            if (SoundInfoUtils.findMissingSoundsInScene(getAppContext(), activeScene).isEmpty())
                menu.removeItem(R.id.Menu_Alert);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_mixpad, container, false);
        viewHolder = new MixPadViews(parent);

        // Reactivate the action bar the moment the user touches anywhere in the mix pad
        parent.setOnTouchListener((v, event) -> {
            // Every touch event shows the controls and restarts the hide timer. The event is
            // always consumed, and performClick runs on ACTION_UP.
            showControls(true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                return v.performClick();
            }
            return true;
        });

        viewHolder.mixPadView.setOnSoundClickListener(this::onSoundClicked);

        // hide the fragment's own toolbar
        viewHolder.toolbar.setVisibility(View.GONE);

        return parent;
    }

    @Override
    public void onDestroy() {
        // Detaches from the view model, which is scoped to the activity.
        if (viewModel != null)
            viewModel.setListener(null);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Undoes the import registration made in onViewCreated. Setting viewHolder to null makes
        // later animation and engine callbacks skip view work.
        CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null)
            activity.removeImportListener(this);

        viewHolder.mixPadView.clearSounds();
        viewHolder = null;

        super.onDestroyView();
    }

    @Override
    public void onImportBatchComplete(List<WhiteNoiseShare.ImportConfig> results) {
        // A batch import reloads the active scene without forcing playback.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
        SoundScene activeScene = engine.getActiveScene();
        setScene(activeScene, false);
    }

    @Override
    public void onImportComplete(WhiteNoiseShare.ImportConfig config) {
        int res = config.result();
        // A result of 0 counts as success; any other result leaves the pad unchanged.
        boolean success = res == 0;
        if (success) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
            SoundScene activeScene = engine.getActiveScene();
            setScene(activeScene, true);
        }
    }

    @Override
    public void onImportException(Exception e) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            closeFragment();
            return true;
        }

        if (itemId == R.id.Menu_AddMix) {
            confirmAddMix(scene);
            return true;
        }

        if (itemId == R.id.Menu_Alert) {
            // Unlike the other items, this one also falls through to the superclass handler.
            showMissingSoundsAlert();
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Restores the toolbar and help without scheduling a hide.
        showControls(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        showControls(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registers for onAnimate callbacks until onStop removes the listener.
        WhiteNoiseEngine.sharedInstance(CoreApp.getApp()).addAnimationListener(this);

        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
        engine.removeAnimationListener(this);
        // Flags scene changes to the engine when the fragment stops.
        engine.markScenesChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // A missing or unknown "mix_uid" gives a null scene, so setScene stops playback and shows
        // the empty-mix hint.
        scene = sceneFromArguments(args);
        setScene(scene, false);

        // Open the sound picker right away when asked to create a mix
        if (args != null) {
            if (args.containsKey("mix_create")) {
                boolean startCreate = args.getBoolean("mix_create", false);
                // Removed from the arguments so the picker opens only once, even when the view is
                // rebuilt with the same bundle.
                args.remove("mix_create");
                if (startCreate) {
                    confirmAddMix(scene);
                }
            }
        }

        CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            activity.addImportListener(this);
        }
    }

    @Override
    public void refresh() {
        // The superclass refresh runs even when there is no view; only the pad redraw and
        // updateControls need viewHolder.
        super.refresh();

        if (viewHolder == null)
            return;

        viewHolder.mixPadView.refreshSounds();
        viewHolder.mixPadView.postInvalidate();

        updateControls();
    }

    @Override
    public void onSceneRemoved(SoundScene scene) {
        if (scene == null)
            return;

        // Only single-sound scenes of content type 0 are handled; mixes in this code are created
        // with type 1. The scene's sound is removed from the current mix.
        if (scene.getContentType() != 0) {
            return;
        }

        // Only looking for item with one sound
        // The type of sound doesn't really matter since we are just going to remove it
        if (scene.getSoundCount() != 1)
            return;

        removeSoundFromMix(scene.getSound(0));
    }

    /**
     * The fades are posted to the main-looper handler, so they run after the current event.
     * Passing true also schedules the ten-second help hide.
     */
    private void showControls(boolean resetRunnable) {

        if (animationsEnabled == false)
            return;

        cancelHideTimer();
        handler.post(() -> {
            fadeInToolbar();
            fadeInHelp();
        });

        if (resetRunnable) {
            scheduleHelpHide();
        }
    }

    private void onSoundClicked(SoundInfo sound) {

        if (sound == null)
            return;

        // A click also counts as user activity
        cancelHideTimer();

        // Check for missing
        if (SoundInfoUtils.isSoundMissing(getAppContext(), sound)) {
            // The expected share name, ending in ".wna", is matched against the end of each import
            // file path; the first match is used. A match offers an import, otherwise a
            // three-button dialog asks what to do.
            String origin = WhiteNoiseShare.createShareName(new SoundScene(sound), ".wna");
            File importSource = null;
            for (File f : WhiteNoiseShare.getImportAbsoluteFileList(getAppContext())) {
                if (f.getAbsolutePath().endsWith(origin)) {
                    importSource = f;
                    break;
                }
            }

            if (importSource != null) {
                String filename = String.format(getString(R.string.error_mix_missing_sound_downloaded_message), origin);
                Uri source = Uri.fromFile(importSource);
                ((CoreActivity) getActivity()).askImport(origin, filename, source, false);

            } else {
                AlertDialog.Builder confirm = new AlertDialog.Builder(getActivity());
                confirm.setTitle(R.string.error_import_warning_title);
                confirm.setMessage(R.string.error_mix_missing_sound_message);
                confirm.setPositiveButton(R.string.error_mix_missing_sound_positive, new MissingSoundPositiveListener(this, sound));
                confirm.setNegativeButton(R.string.error_mix_missing_sound_negative, new MissingSoundNegativeListener(this, sound));
                confirm.setNeutralButton(R.string.cancel, null);
                confirm.create().show();
            }

        } else {
            // Sound is present show the settings menu
            MixSettingsDialog settings = new MixSettingsDialog(getActivity());
            // For a present sound, the settings dialog can remove it, and closing or cancelling
            // the dialog brings the controls back.
            settings.setContentView(R.layout.activity_mix_settings);
            settings.setSound(sound);

            settings.setOnRemoveListener(removedSound -> {
                removeSoundFromMix(removedSound);
            });
            settings.setOnDismissListener(dialog -> {
                showControls(true);
            });
            settings.setOnCancelListener(dialog -> {
                showControls(true);
            });

            settings.show();
        }
    }

    /**
     * Returns null when there is no bundle, no "mix_uid" key, a null id, or no scene with that id
     * in the engine.
     */
    private SoundScene sceneFromArguments(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        SoundScene result = null;

        // Look the scene up by its id
        if (bundle.containsKey("mix_uid")) {
            String sceneId = bundle.getString("mix_uid");
            if (sceneId != null) {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
                result = engine.findSoundSceneWithId(sceneId);
            }
        }

        return result;
    }

    /**
     * For a mix that is not the active scene, or not playing, its index in "mixes" is made active
     * and playback starts. If that did not start playback, forcePlay restarts it: for example,
     * adding a sound to the mix already playing stops and replays it. Null or non-mix scenes stop
     * the engine. The help text is always updated.
     */
    private void setScene(SoundScene targetScene, boolean forcePlay) {

        this.scene = targetScene;
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());

        if (viewHolder != null) {
            viewHolder.mixPadView.loadScene(targetScene);
        }

        if (targetScene != null && targetScene.isMix()) {

            boolean started = false;

            if (!targetScene.equals(engine.getActiveScene()) || !engine.isPlaying()) {
                int index = engine.findIndexForScene(targetScene, "mixes");
                if (index >= 0) {
                    engine.setActiveList("mixes");
                    engine.setActiveIndex(index);
                    engine.playSound();
                    started = true;
                }
            }

            if (forcePlay && !started && targetScene.getSoundCount() > 0) {
                if (engine.isPlaying())
                    engine.stopSound();
                engine.playSound();
            }
        } else {
            engine.stopSound();
        }

        updateHelpText();
    }

    /**
     * The scene parameter hides the field, so scene.getSound(0) reads the picked sound, while
     * this.scene is the mix. A missing mix is inserted at index 0 of "mixes" and made active.
     */
    @Override
    public void onSceneAdded(SoundScene scene) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
        int maxSounds = engine.getMaxSoundsPerMix();

        // If there is not yet a scene, it must be built
        if (this.scene == null) {
            this.scene = new SoundScene();
            this.scene.setContentType(1);
            engine.insertScene(this.scene, 0, "mixes");
            // Make the new mix the active scene
            engine.setActiveList("mixes");
            engine.setActiveIndex(0);
        }

        int soundCount = this.scene.getSoundCount();
        if (soundCount < maxSounds) {
            // A picked scene with no first sound adds nothing, but the pad is still refreshed.
            SoundInfo sound = scene.getSound(0);
            if (sound != null) {
                sound = new SoundInfo(sound);
                sound.resetForMix();

                // Randomize X and Y
                int count = this.scene.getSoundCount();
                // With 0 sounds already in the mix, total is 1 and the first sound keeps its reset
                // position; with 2, total is 3 and the position is randomized.
                int total = count + 1;
                if (total > 1) {
                    sound.setRandomX();
                    sound.setRandomY();
                }

                this.scene.addSound(sound);

                engine.markScenesChanged();

                // Cached images of the mix and Picasso's memory cache are cleared so that the pad
                // redraws from the new set of sounds.
                SoundInfoUtils.removeCachedImages(getAppContext(), this.scene);
                PicassoHelper.clearMemoryCache();

                setScene(this.scene, true);
            }

            refresh();
        }

        // Leave once the mix is full
        if (this.scene.getSoundCount() >= maxSounds) {
            // With a maximum of 5, adding the fifth sound closes the screen. A mix that was
            // already full gets nothing added and also closes.
            closeFragment();
        }
    }

    /**
     * Does nothing without a mix. Removing the last sound deletes the mix from the engine, and
     * setScene(null) then stops playback and shows the empty-mix hint.
     */
    private void removeSoundFromMix(SoundInfo which) {
        if (this.scene == null) {
            return;
        }

        this.scene.removeSound(which);

        SoundInfoUtils.removeCachedImages(getAppContext(), this.scene);
        PicassoHelper.clearMemoryCache();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
        engine.markScenesChanged();

        // If this was the only remaining sound, we remove this scene
        if (this.scene.getAllSounds().size() <= 0) {
            engine.removeScene(this.scene);
            this.scene = null;
        }

        setScene(this.scene, true);

        refresh();

    }

}
