/*
 * Shows the sounds of one mix on a pad view, lets the user tap a sound to tune or resolve it, and
 * keeps that mix in step with the shared WhiteNoiseEngine. A mix uid from the arguments goes
 * through loadMixByUid, which switches the engine to that mix if needed, then setCurrentScene,
 * which loads the sounds from the database when the scene is not loaded yet, then applySounds,
 * which copies them into the sounds field, hands them to the pad and starts playback. Edits made
 * in the sound dialog are written back to the scene and reapplied to the engine at once, and
 * onStop saves the mix to the database. The hint text and the activity toolbar fade in on touch,
 * resume and dialog close, and a main-thread handler fades the hint out after ten seconds without
 * input. Import results and view-model callbacks for added or removed sounds also reload the pad.
 */
package com.zenvira.whitenoise.app.mixes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import app.tracking.AppUtils;

import com.google.gson.JsonObject;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.home.BaseWhiteNoiseFragment;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.audio.AudioEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.localization.Localization;
import com.zenvira.whitenoise.lite.R;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.MenuProvider;

/**
 * Engine animation ticks redraw the pad, finished imports reload the mix when it holds an imported
 * sound, and view-model callbacks add sounds to the mix or build a new one.
 */
public class MixPadFragment extends BaseWhiteNoiseFragment implements AudioEngine.AnimationListener, WhiteNoiseShare.ImportCompleteListener, MixPadViewModel.MixListener {

    /**
     * Holds the views of one view lifecycle: it is built in onCreateView and set to null in
     * onDestroyView, which is why the methods here check views for null before touching the UI.
     */
    private class ViewHolder {

        MixPadView mixPadView;
        TextView hintText;
        Toolbar activityToolbar;
        Toolbar menuToolbar;

        /**
         * Registered in onViewCreated against the view lifecycle with state RESUMED, so these
         * items are present only while the screen is resumed.
         */
        MenuProvider menuProvider = new MenuProvider() {

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {

                final int id = menuItem.getItemId();

                // The home button behaves like back: exitScreen refreshes the views and pops the
                // navigation stack.
                if (id == android.R.id.home) {
                    exitScreen();
                    return true;
                } else if (id == R.id.menu_mix_add_sounds) {
                    // Passes the fragment's current scene field, which can be null when no mix is
                    // open.
                    openMixEditor(scene);
                    return true;
                } else if (id == R.id.menu_mix_resolve) {
                    requestMissingSoundResolve();
                    return true;
                }

                return false;
            }

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.mix_pad, menu);
                // Reads the engine's play item rather than the fragment's scene field; the resolve
                // item stays only when that scene exists and has missing sounds, and refreshView
                // calls invalidateMenu so this check runs again.
                SoundScene scene = WhiteNoiseEngine.sharedInstance(getAppContext()).getPlayItem().scene();
                if (scene == null) {
                    menu.removeItem(R.id.menu_mix_resolve);
                } else if (!SoundInfoUtils.hasMissingSounds(getAppContext(), scene)) {
                    menu.removeItem(R.id.menu_mix_resolve);
                }
            }

        };
        ViewHolder(View root) {

            mixPadView = root.findViewById(R.id.mix_pad_view);
            hintText = root.findViewById(R.id.mix_pad_hint);
            menuToolbar = root.findViewById(R.id.mix_pad_toolbar);
            // Comes from findToolbar, so it may be null; fadeInToolbar checks for that.
            activityToolbar = findToolbar();
        }

    }

    /**
     * Checked in onSoundClicked after the missing-sound branch and before the editor dialog is
     * opened.
     */
    private final boolean editable = true;

    private ViewHolder views;
    /**
     * A private copy of the scene's sounds built by applySounds; refreshAll writes it back into
     * the scene and onStop saves it when it is not empty.
     */
    private List sounds;
    /**
     * The mix shown on the pad; it becomes null when no mix is open or when the last sound is
     * removed and the scene is deleted.
     */
    private SoundScene scene = null;
    private Handler handler;
    /**
     * Set from the "mix_create" argument and cleared by the next applySounds, which then opens the
     * mix editor once.
     */
    private boolean createRequested = false;
    /**
     * Kept so a pending hint fade-out can be removed before a new one is queued.
     */
    private Runnable hideRunnable;
    /**
     * Tells the first onViewCreated, which loads the mix named in the arguments, apart from later
     * view creations, which reopen the current scene.
     */
    private boolean firstLoad = true;

    // Utility

    private void openScene(final SoundScene scene) {
        // Only mix scenes are loaded; for anything else the pad is cleared but the sounds field
        // keeps its last value.
        if (scene != null && scene.isMix()) {
            loadMixByUid(scene.uid);
        }
        else {
            if (views != null) {
                views.mixPadView.setSounds(null);
            }
        }
    }

    private void loadMixByUid(final String uid) {
        // An empty or null uid clears the pad and shows the empty hint without starting playback;
        // it still consumes createRequested, so "mix_create" with no uid opens the editor with a
        // null scene.
        if (uid == null || uid.length() == 0) {
            applySounds(null, false);
            return;
        }

        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
        final ScenePlay playitem = engine.getPlayItem();

        // If the engine is already playing this mix its scene is reused and the group is not
        // changed again; otherwise the engine switches to the "mixes" group in the background, and
        // the callback checks the uid because another change may have landed meanwhile.
        if (playitem.isMixes() && playitem.valid() && playitem.scene().uid.equals(uid)) {
            setCurrentScene(playitem.scene());
        }
        else {
            engine.changeGroupId("mixes", uid, false, new BackgroundTask.Callback() {
                @Override
                public void onTaskCompleted() {
                    final SoundScene activeScene = engine.getPlayItem().scene();
                    if (activeScene != null && activeScene.uid.equals(uid)) {
                        setCurrentScene(activeScene);
                    }
                }
            });
        }
    }

    private void updateHintText() {

        if (views == null)
            return;

        String tipText = null;

        if (scene != null && scene.size() > 0) {
            // For a mix with sounds the move and tap hints are joined with a newline into two
            // lines; an empty or missing mix shows the single empty hint.
            tipText = String.format("%1$s\n%2$s", getString(R.string.mix_pad_hint_move), getString(R.string.mix_pad_hint_tap));
        }
        else {
            tipText = getString(R.string.mix_pad_hint_empty);
        }

        views.hintText.setText(tipText);
    }

    private void handleImportedScenes(final List<WhiteNoiseShare.ImportConfig> list) {

        if (scene != null) {
            // Only imports with result 0 count; the first one whose uid is in the current mix
            // releases the scene and reloads it, and the break keeps a batch to a single reload.
            for (WhiteNoiseShare.ImportConfig config : list) {
                if (config.result() != 0)
                    continue;

                final WNSoundsData imported = config.scene();
                if (scene.contains(imported.uid)) {
                    scene.release();
                    stopAndReloadScene();
                    break;
                }
            }
        }
    }

    /**
     * Playback is stopped first because applySounds starts playing only when the engine is idle,
     * so the reopened mix restarts with its new content.
     */
    private void stopAndReloadScene() {

        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
        if (engine.isPlaying()) {
            engine.stopSound(false);
        }

        openScene(scene);
    }

    /**
     * The sound is deleted in the background; when that leaves the mix empty the whole scene is
     * deleted from the engine and the field is cleared, so the following reload clears the pad
     * through openScene(null).
     */
    private void removeSoundFromMix(final SoundInfo sound) {

        if (scene == null || sounds == null)
            return;

        SoundInfoUtils.delMixSound(scene, sound, new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {

                final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());

                if (scene.size() == 0) {
                    engine.deleteScene(scene);
                    scene = null; // Scene is removed, clear reference.
                }

                engine.markScenesChanged();

                stopAndReloadScene();
                refreshView();

            }
        });
    }

    /**
     * Cancels any pending fade-out, posts the fade-ins to the main handler so they run after the
     * current event, and starts a new ten-second hide timer only when scheduleClose is true.
     */
    private void requestViewRefresh(boolean scheduleClose) {
        cancelScheduledHide();
        handler.post(this::updateViews);
        if (scheduleClose) {
            scheduleHide();
        }
    }

    /**
     * The field is set before the database load starts; the callback compares by identity with the
     * field, so a load that finishes after another scene was set is not applied.
     */
    private void setCurrentScene(final SoundScene scene) {
        this.scene = scene;
        if (scene == null) {
            applySounds(null, false);
            return;
        }

        if (scene.isLoaded()) {
            applySounds(scene.sounds(), true);
        }
        else {
            WhiteNoiseDBAsync.sharedInstance().getSounds(scene, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                @Override
                public void onCompleted(List list) {

                    scene.load(list);

                    if (MixPadFragment.this.scene == scene) {
                        applySounds(scene.sounds(), true);
                    }

                }
            });
        }

    }

    // Displays the sounds belonging to a mix.

    private void applySounds(List list, boolean force) {

        // A new list is made on every call, so the caller's list is not the one the pad and
        // refreshAll work on.
        sounds = new ArrayList();

        if (list != null) {
            sounds.addAll(list);
        }

        // Apply to view if available.
        if (views != null) {
            views.mixPadView.setSounds(sounds);
            updateHintText();
        }

        // Runs after the sounds are applied, so the editor opens on a filled scene, and the flag
        // is cleared first so this happens once.
        if (createRequested) {
            createRequested = false;
            openMixEditor(scene);
        }

        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());

        // force is true only from setCurrentScene with a scene, so clearing the pad never starts
        // playback.
        if (force && !engine.isPlaying()) {
            engine.playSound();
        }

    }

    // Event Handlers

    private void exitScreen() {
        // No hide timer is started because the screen is being left.
        requestViewRefresh(false);
        NavHelper.popBack(NavHelper.findNavController(getView()));
    }

    private boolean onPadTouch(View v, MotionEvent event) {

        // Any touch shows the hint and toolbar again and restarts the ten-second timer.
        requestViewRefresh(true);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A finished gesture is reported as a click for accessibility; other events return
            // true so the rest of the gesture keeps coming here.
            return v.performClick();
        }

        return true;
    }

    private void onMissingSoundPositive(SoundInfo sound, DialogInterface dialog, int which) {
        // The user selected download, open the market to download and let them come back

        if (Utils.isMarketInstalled(getAppContext())) {
            Utils.openMarketDownload(getAppContext(), sound.uid);
        }
        else {
            Utils.openMarket(getAppContext(), null);
        }
    }

    private void onMissingSoundNegative(SoundInfo sound, DialogInterface dialog, int which) {
        removeSoundFromMix(sound);
    }

    private void onEditorDismissed(DialogInterface dialog) {
        requestViewRefresh(true);
    }

    private void onEditorCancelled(DialogInterface dialog) {
        requestViewRefresh(true);
    }

    private void onSoundClicked(SoundInfo sound) {

        if (sound == null)
            return;

        // Stops the hint from fading while a dialog is up; closing the editor restarts the timer.
        cancelScheduledHide();

        final Context context = getAppContext();

        // First check if sound is available on this device. If not, allow re-install or removal.

        if (SoundInfoUtils.isSoundMissing(context, sound.filename)) {
            // Builds the expected share file name from the sound's share name with the ".wna"
            // extension and compares it with the "name" of each importable file; entries without a
            // "name" fall back to the localized missing-sound text.
            final String fname = WhiteNoiseShare.createShareNameFromLabel(sound.shareName(), ".wna");

            // Attempt to find it as a downloaded share sound that can be imported.
            final List<JsonObject> downloads = WhiteNoiseShare.getImportAbsoluteFileList(context);

            JsonObject foundMatch = null;
            for (JsonObject json : downloads) {
                String name = GsonHelper.getStringForKey(json, "name", Localization.str("missing_sound", "missing sound"));
                if (name.equals(fname)) {
                    foundMatch = json;
                    break;
                }
            }

            // A matching file is offered for import from its "uri"; without a match the dialog
            // offers download, removal from the mix, or cancel.
            if (foundMatch != null) {
                // Found an import match, open the import prompt
                String title = fname;
                String msg = String.format(getString(R.string.mix_missing_import_message), fname);
                Uri openUri = Uri.parse(GsonHelper.getStringForKey(foundMatch, "uri", ""));

                final CoreActivity activity = (CoreActivity) getActivity();
                if (activity != null) {
                    activity.askImport(title, msg, openUri, false);
                }
            }
            else {
                // Found no match, check if user will attempt to download it or remove it from the mix.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.mix_missing_sound_title);
                builder.setMessage(R.string.mix_missing_sound_message);
                builder.setPositiveButton(R.string.mix_missing_sound_download, (dialog, which) -> onMissingSoundPositive(sound, dialog, which));
                builder.setNegativeButton(R.string.mix_missing_sound_remove, (dialog, which) -> onMissingSoundNegative(sound, dialog, which));
                builder.setNeutralButton(R.string.ui_generic_cancel, null);

                Dialog dialog = builder.create();
                dialog.show();
            }

            // A missing sound never reaches the editor dialog.
            return;
        }

        if (!editable) {
            return;
        }

        // Each change made in the dialog goes through refreshAll, which writes the sounds back
        // into the scene, redraws the pad and reapplies the engine streams so the change is heard
        // at once.
        final SoundMixDialog dialog = new SoundMixDialog(getActivity());
        dialog.setContentView(R.layout.sound_mix_dialog);
        dialog.setSound(sound);
        dialog.setListener(new SoundMixDialog.EditListener() {

            private void refreshAll() {

                // Update the scene with the current sounds.
                if (scene != null) {
                    scene.update(sounds);
                }

                if (views != null) {
                    views.mixPadView.refreshItems();
                    views.mixPadView.postInvalidate();
                }

                // Apply the changed settings to the playing streams.
                final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
                engine.applyStreams();

            }

            @Override
            public void onReset(SoundInfo sound) {
                refreshAll();
            }

            @Override
            public void onPitchChanged(SoundInfo sound, float pitch) {
                refreshAll();
            }

            @Override
            public void onVolumeChanged(SoundInfo sound, float volume) {
                refreshAll();
            }

            @Override
            public void onDismissed(SoundInfo sound) {
                // The editor's own onDismissed removes the sound from the mix; it is separate from
                // the dialog dismiss listener below, which only refreshes the views.
                removeSoundFromMix(sound);
            }

            @Override
            public void onRadiusChanged(SoundInfo sound, float radius) {
                refreshAll();
            }

            @Override
            public void onModeChanged(SoundInfo sound, int mode) {
                refreshAll();
            }

            @Override
            public void onSpeedChanged(SoundInfo sound, float speed) {
                refreshAll();
            }
        });
        // Both closing paths restart the hint timer.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onEditorDismissed(dialog);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onEditorCancelled(dialog);
            }
        });
        dialog.show();

    }

    private void updateViews() {
        fadeInToolbar();
        fadeInHint();
    }

    private void fadeInToolbar() {
        // Runs only when the toolbar exists and is GONE; it is made visible when the animation
        // starts so the fade can be seen, and fill-after keeps the final alpha.
        if (views == null || views.activityToolbar == null || views.activityToolbar.getVisibility() != View.GONE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getAppContext(), R.anim.fade_in);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (views != null && views.activityToolbar != null) {
                    views.activityToolbar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        views.activityToolbar.startAnimation(animation);

    }

    private void fadeInHint() {
        // Fades in only from INVISIBLE, the state fadeOutHint leaves behind, so repeated refreshes
        // while the hint is shown do nothing.
        if (views == null || views.hintText.getVisibility() != View.INVISIBLE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getAppContext(), R.anim.fade_in);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (views != null) {
                    views.hintText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        views.hintText.startAnimation(animation);
    }

    private void fadeOutHint() {
        // Fades out only from VISIBLE and sets INVISIBLE at the end, which keeps the hint's layout
        // space and lets fadeInHint run again later.
        if (views == null || views.hintText.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getAppContext(), R.anim.fade_out);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (views != null) {
                    views.hintText.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        views.hintText.startAnimation(animation);
    }

    private void scheduleHide() {
        // Any earlier timer is removed first so that one fade-out at most is pending; 10000 ms is
        // ten seconds.
        cancelScheduledHide();
        // Fade out the hint if no actions are performed after a period of time.
        hideRunnable = MixPadFragment.this::fadeOutHint;
        handler.postDelayed(hideRunnable, 10000);
    }

    private void cancelScheduledHide() {
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    private void openMixEditor(SoundScene scene) {
        cancelScheduledHide();
        AppUtils.openMixScene(getActivity(), scene);
    }

    // Android Lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound to the main looper so posted fades run on the UI thread; requestViewRefresh needs
        // it, and it is created here before any view exists.
        handler = new Handler(Looper.getMainLooper());

        final MixPadViewModel viewModel = MixPadViewModel.getInstance(getActivity());
        if (viewModel != null) {
            // The listener stays set for the fragment's whole life and is cleared in onDestroy.
            viewModel.setListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mix_pad_fragment, container, false);
        views = new ViewHolder(root);
        root.setOnTouchListener(this::onPadTouch);

        views.mixPadView.setOnSoundClickListener(this::onSoundClicked);

        // The fragment's own toolbar is hidden; the menu goes through the activity's menu provider
        // instead.
        views.menuToolbar.setVisibility(View.GONE); // This screen has no toolbar.

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        requestViewRefresh(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        requestViewRefresh(false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            activity.addImportListener(this);
            // The import listener is removed in onDestroyView, and the menu provider is tied to
            // the view lifecycle.
            activity.addMenuProvider(views.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }

        String uid = "";
        final Bundle arguments = getArguments();
        if (arguments != null) {
            uid = arguments.getString("mix_uid", "");
            createRequested = arguments.getBoolean("mix_create", false);
            // Only "mix_create" is removed from the arguments, so a later view creation keeps the
            // uid but does not open the editor again.
            arguments.remove("mix_create");
        }

        // On first load open the mix given by uid, otherwise reopen the current scene.
        if (firstLoad) {
            loadMixByUid(uid);
            firstLoad = false;
        }
        else {
            openScene(scene);
        }
    }

    @Override
    public void onDestroy() {
        final MixPadViewModel viewModel = MixPadViewModel.getInstance(getActivity());
        if (viewModel != null) {
            viewModel.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        final CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            activity.removeImportListener(this);
        }
        // With views set to null, async callbacks that finish later skip all view work.
        views.mixPadView.clearItems();
        views = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        AppUtils.showHomeMessage(getActivity(), "catalog");

        CoreApp app = CoreApp.getApp();
        // The animation listener added here is removed in onStop, so onAnimate redraws only while
        // the fragment is started.
        WhiteNoiseEngine.sharedInstance(app).addAnimationListener(this);
        refreshView();
    }

    @Override
    public void onStop() {
        super.onStop();
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
        engine.removeAnimationListener(this);
        engine.markScenesChanged();

        // Persist mix
        if (sounds != null && sounds.size() > 0 && scene != null) {
            scene.save(sounds);
            WhiteNoiseDBAsync.sharedInstance().mergeScene(scene, new WhiteNoiseDBAsync.DatabaseResultCallback<>());
        }
    }

    @Override
    public void onImportComplete(WhiteNoiseShare.ImportConfig config) {
        // A single import is wrapped in a one-item list so it takes the same path as a batch.
        List<WhiteNoiseShare.ImportConfig> list = new ArrayList<>(1);
        list.add(config);
        handleImportedScenes(list);
    }

    @Override
    public void onImportBatchComplete(List<WhiteNoiseShare.ImportConfig> list) {
        handleImportedScenes(list);
    }

    @Override
    public void onImportException(Exception e) {

    }

    @Override
    public void onAnimate(float delta) {
        // Each engine tick refreshes the pad items and asks for a redraw with postInvalidate,
        // which may be called from any thread.
        if (views != null) {
            views.mixPadView.refreshItems();
            views.mixPadView.postInvalidate();
        }
    }

    @Override
    public void refreshView() {
        super.refreshView();

        if (views == null)
            return;

        views.mixPadView.refreshItems();
        views.mixPadView.postInvalidate();

        // Makes onCreateMenu run again so the resolve item follows the current missing-sound
        // state.
        invalidateMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change shows the hint and toolbar again and restarts the timer.
        requestViewRefresh(true);

    }

    @Override
    public void onSoundsRemoved(@NonNull List<SoundInfo> sounds) {
        // Stop playback, create a new mix with the given sounds, install it and open it.

        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());

        // Playback is stopped so that applySounds, reached at the end of the chain, starts the new
        // mix.
        if (engine.isPlaying()) {
            engine.stopSound(false);
        }

        final SoundScene scene = SoundInfoUtils.createMix();
        // The steps run in order: add the sounds to a new mix, install it in the engine, then load
        // it by uid, each starting in the previous step's callback.
        SoundInfoUtils.addMixSounds(scene, sounds, new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {
                engine.installSceneAsync(scene, true, new BackgroundTask.Callback() {
                    @Override
                    public void onTaskCompleted() {
                        loadMixByUid(scene.uid);
                    }
                });

            }
        });
    }

    @Override
    public void onSoundsAdded(@NonNull List<SoundInfo> sounds) {
        // The sounds are added to the current scene in the background; stopping and reloading
        // afterwards makes playback include them.
        SoundInfoUtils.addMixSounds(scene, sounds, new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {
                stopAndReloadScene();
                refreshView();
            }
        });
    }

}
