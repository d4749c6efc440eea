/*
 * Lets the user pick sounds for a new mix or add sounds to an existing one, playing a live preview
 * of the result. The sound picker is the list adapter, and each pick or unpick fetches that
 * scene's sound asynchronously before updateSounds applies it. updateSounds enforces the per-mix
 * sound limit, keeps the selectedSounds list, rebuilds previewScene from the existing mix's sounds
 * plus the selection, and plays it. The Views holder exists only between onCreateView and
 * onDestroyView, so async callbacks check it before touching the UI. The save menu item validates
 * the selection, passes it to the shared MixPadViewModel and navigates back.
 */
package com.zenvira.whitenoise.app.mixes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.localization.Localization;
import com.zenvira.whitenoise.lite.R;

import java.util.ArrayList;
import java.util.List;

import picker.SoundPicker;

public class MixCreateFragment extends ListFragment {

    /**
     * Activity-scoped view model fetched in onCreate; it receives selectedSounds when the mix is
     * saved.
     */
    private MixPadViewModel mixManager;
    /**
     * Set when an add is rejected at the limit, then consumed by the next remove in updateSounds,
     * so the deselect that follows the rejection is ignored.
     */
    private boolean suppressRemove = false;

    /**
     * Alert whose text comes from the "error_message" and "error_title" arguments; it is a static
     * nested class so the fragment manager can recreate it.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private String errorMessage = "";
        private String errorTitle = "";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Bundle args = this.getArguments();
            if (args != null) {
                this.errorMessage = args.getString("error_message");
                this.errorTitle = args.getString("error_title");
            }

            // A missing or empty message falls back to the generic error title string, while a
            // missing title stays null.
            if (this.errorMessage == null || this.errorMessage.length() == 0) {
                this.errorMessage = this.getString(R.string.mix_error_title);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            builder.setTitle(this.errorTitle);
            builder.setMessage(this.errorMessage);
            // A null listener means the button only dismisses the dialog.
            builder.setPositiveButton(R.string.ok, null);
            return builder.create();
        }
    }

    /**
     * The existing mix being edited, or null when creating one; it is set either directly in
     * onCreate or later in a database callback.
     */
    private SoundScene mixScene = null;
    /**
     * Scratch scene rebuilt on every change; onPause compares the engine's playing scene with this
     * instance to tell whether the preview is playing.
     */
    private final SoundScene previewScene = new SoundScene();
    /**
     * Clones of the newly chosen sounds only; the existing mix's own sounds are not included here.
     */
    private final ArrayList<SoundInfo> selectedSounds = new ArrayList<>();

    /**
     * Picker listener: looks up the sounds of the chosen scene and uses the first; an empty result
     * passes null, which updateSounds logs and ignores.
     */
    private void addOrRemoveSound(@NonNull SoundScene scene, boolean add) {
        WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();
        db.getSounds(scene, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List list) {
                SoundInfo sound = (list.size() > 0) ? (SoundInfo)list.get(0) : null;
                updateSounds(scene, sound, add);
            }
        });

    }

    private void updateSounds( SoundScene scene, SoundInfo sound, boolean state ) {

        // Local copy guards against the view being destroyed before this async callback arrives.
        final Views view = this.views;
        if (view == null) {
            return;
        }

        if (sound == null) {
            Log.e("MixCreateFragment", "Failed to find sound for mix!");
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.getActivity());
        if (state) {

            // The limit counts existing mix sounds plus new ones, e.g. a mix of 3 with 2 selected
            // gives 5, and with a maximum of 5 the check 5 + 1 > 5 rejects the add.
            int validMaxSounds = this.mixScene != null ? this.mixScene.size() + this.selectedSounds.size() : this.selectedSounds.size();
            int maxSounds = engine.getMaxSoundsPerMix();
            if (validMaxSounds + 1 > maxSounds) {
                ErrorDialogFragment alert = new ErrorDialogFragment();
                Bundle args = new Bundle();
                args.putString("error_message", String.format( this.getString(R.string.mix_max_sounds_error), maxSounds ) );
                args.putString( "error_title", this.getString(R.string.mix_error_title) );
                alert.setArguments(args);
                alert.show(this.getChildFragmentManager(), "MixError1");
                // The flag is set before the picker is told to deselect, so the remove that
                // follows returns early without touching playback or the selection.
                this.suppressRemove = true;
                view.soundPicker.setSoundSelected(scene, false);
                return;
            }

        }

        if (state) {

            // Only add the sound if it isn't already selected
            if (!this.selectedSounds.contains(sound)) {
                // Cloning first means reset() and setRandomPos() act on the copy, not on the sound
                // object returned from the database.
                SoundInfo clonedSound = new SoundInfo(sound);
                clonedSound.reset();

                // True whenever at least one sound is already selected, e.g. with none selected 0
                // + 1 > 1 is false, so only the first new sound keeps its reset position.
                if (this.selectedSounds.size() + 1 > 1) {
                    clonedSound.setRandomPos();
                }

                engine.stopSound(false);
                this.selectedSounds.add(clonedSound);

                // Preview order is the existing mix's sounds first, then the selection in pick
                // order.
                List<SoundInfo> sounds = new ArrayList<>();
                if (this.mixScene != null) {
                    sounds.addAll(this.mixScene.sounds());
                }
                sounds.addAll(this.selectedSounds);
                this.previewScene.save(sounds);
                this.previewScene.load(sounds);

                engine.playSoundScene(this.previewScene, false);
            }
        } else {
            // Skip the deselect caused by rejecting an add above
            if (this.suppressRemove ) {
                this.suppressRemove = false;
                return;
            }

            if (engine.isPlaying()) {
                engine.stopSound(false);
            }

            // remove() matches by equals(), since the list holds clones rather than the instance
            // passed in.
            this.selectedSounds.remove(sound);

            List<SoundInfo> sounds = new ArrayList<>();
            if (this.mixScene != null) {
                sounds.addAll(this.mixScene.sounds());
            }
            sounds.addAll(this.selectedSounds);
            this.previewScene.save(sounds);
            this.previewScene.load(sounds);

            // With nothing left the preview stays stopped instead of playing an empty scene.
            if (this.previewScene.size() > 0) {
                engine.playSoundScene(this.previewScene, false);
            }
        }

        // Reached only after a real add or remove; rejected adds and suppressed removes return
        // earlier and leave the count unchanged.
        this.updateSoundCount();

    }

    /**
     * Holds the inflated view references plus the picker adapter and menu provider, which are
     * created together with the view.
     */
    class Views {
        View root;
        ListView listView;
        TextView emptyView;
        ViewGroup listContainer;
        TextView titleText;
        TextView countText;
        SoundPicker soundPicker;
        MenuProvider menuProvider;

        public Views(@NonNull View root){
            this.root = root;
            this.listView = root.findViewById(android.R.id.list);
            this.emptyView = root.findViewById(android.R.id.empty);
            this.listContainer = root.findViewById(R.id.list_container);
            this.titleText = root.findViewById(R.id.title_text);
            this.countText = root.findViewById(R.id.count_text);

            this.soundPicker = new SoundPicker(root.getContext());
            this.soundPicker.setListener(MixCreateFragment.this::addOrRemoveSound);

            this.menuProvider = new MenuProvider() {
                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {

                    if (menuItem.getItemId() == R.id.save_mix) {

                        // When editing, the selection goes straight to the view model with no size
                        // check here, since the limit is already enforced as each sound is added.
                        if (mixScene != null) {
                            mixManager.notifySoundsAdded(selectedSounds);
                            NavHelper.popBack(NavHelper.findNavController(MixCreateFragment.this.getView()));
                            return true;
                        }

                        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                        int maxSounds = engine.getMaxSoundsPerMix();
                        // A new mix needs between 2 and the maximum sounds, e.g. with a maximum of
                        // 5, one sound shows the minimum error and six shows the limit error.
                        if (selectedSounds.size() < 2) {
                            ErrorDialogFragment alert = new ErrorDialogFragment();
                            Bundle args = new Bundle();
                            // No title argument is given, so this dialog shows the message under a
                            // null title.
                            args.putString("error_message", "Please select at least 2 sounds.");
                            alert.setArguments(args);
                            alert.show(getChildFragmentManager(), "MixError");
                        } else if (selectedSounds.size() > maxSounds) {
                            ErrorDialogFragment alert = new ErrorDialogFragment();
                            Bundle args = new Bundle();
                            args.putString("error_message", String.format( getString(R.string.mix_max_sounds_error), maxSounds ) );
                            args.putString( "error_title", getString(R.string.mix_error_title) );
                            alert.setArguments(args);
                            alert.show(getChildFragmentManager(), "MixError1");
                        } else {
                            mixManager.notifySoundsRemoved(selectedSounds);
                            NavHelper.popBack(NavHelper.findNavController(MixCreateFragment.this.getView()));
                        }
                        return true;
                    }

                    return false;
                }

                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                    // Clear any existing menu before making a new one
                    menu.clear();
                    menuInflater.inflate(R.menu.mix_create, menu);
                }
            };
        }
    }
    /**
     * Non-null only between onCreateView and onDestroyView; every async path checks it before use.
     */
    @Nullable
    private Views views = null;

    /**
     * Fixed identity for the preview scene, typed as a mix so the engine can play it like one.
     */
    public MixCreateFragment() {
        super();
        this.previewScene.uid = "preview";
        this.previewScene.filename = ".preview";
        this.previewScene.type = WhiteNoiseDefs.ContentType.MIX;
    }

    private void onSoundItemClick(AdapterView parent, View view, int position, long id) {
        // Forwards the tapped row position to the picker's toggle.
        this.views.soundPicker.toggleSound(position);
    }

    private void updateActionBarTitle() {

        // Assumes the host is an AppCompatActivity; a missing activity or action bar leaves the
        // title unchanged.
        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // The title depends on whether mixScene is set at the moment this runs.
        boolean isEdit = this.mixScene != null;
        String updated = this.getString(isEdit ? R.string.edit_mix : R.string.create_mix);
        actionBar.setTitle(updated);
    }

    /**
     * Loads the "sounds" group, hands its scenes to the picker and marks the current selection; it
     * runs from onStart and again once an edited mix's sounds are loaded.
     */
    public void loadMixSounds(){

        final Views view = this.views;
        if (view == null) {
            return;
        }

        WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();
        db.getGroups("sounds", new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List list) {
                // Rechecked inside the callback because the view may have been destroyed while the
                // query ran.
                if (MixCreateFragment.this.views != null) {
                    SceneGroup group = DBUtils.getGroupFrom(list, "sounds");
                    if (group != null) {
                        MixCreateFragment.this.views.soundPicker.setScenes(group.scenes());
                        MixCreateFragment.this.views.soundPicker.setSelectedSounds(selectedSounds);
                    }
                }
            }
        });
    }

    public void updateSoundCount(){
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.getActivity());
        int maxSounds = engine.getMaxSoundsPerMix();
        // Same total as the limit check in updateSounds, so the label matches what is enforced.
        int scount = this.mixScene != null ? this.mixScene.size() + this.selectedSounds.size() : this.selectedSounds.size();
        this.setCountText( scount, maxSounds );
    }

    public void setCountText(int count, int maxCount){

        if (this.views == null){
            return;
        }

        // Localized format with an English fallback, e.g. count 3 and max 5 give "3 of 5 Sounds".
        String fmt = Localization.str("mix_sound_count", "%1$d of %2$d Sounds");
        String countText = String.format(fmt, count, maxCount);
        this.views.countText.setText(countText);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mixManager = MixPadViewModel.getInstance(this.getActivity());

        Bundle args = this.getArguments();
        if (args != null) {
            String mixUid = args.getString("mix_uid");
            if (mixUid == null || mixUid.length() == 0) {
                return;
            }

            // If this is the active play scene, use it directly
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.getActivity());
            ScenePlay currentScene = engine.getPlayItem();
            // Reusing the play item's scene means its sounds are already loaded, so no database
            // round trip is needed.
            if (mixUid.equals(currentScene.scene().uid)) {
                this.mixScene = currentScene.scene();
                return;
            }

            // Otherwise load the mix and its sounds from the database
            final WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();
            // Two chained lookups: the scene by uid, then its sounds, which are loaded into
            // mixScene before the picker is refreshed.
            db.getScenes(mixUid, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                @Override
                public void onCompleted(List list) {
                    mixScene = list.size() > 0 ? (SoundScene)list.get(0) : null;
                    if (mixScene != null) {
                        db.getSounds(mixScene, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                            @Override
                            public void onCompleted(List list) {
                                mixScene.load(list);
                                loadMixSounds();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mix_create, container, false);

        this.views = new MixCreateFragment.Views(view);
        EdgeUtils.setSafePadding(this.views.listContainer, 5);
        EdgeUtils.setSafePadding(this.views.listView, 13);

        // The picker serves as the list adapter, so rows and selection state come from it.
        this.setListAdapter(this.views.soundPicker);

        return this.views.root;
    }

    @Override
    public void onPause() {
        super.onPause();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.getActivity());
        // If we have playing the preview scene, stop it
        if (engine.isPlaying() && engine.getPlayingScene() == this.previewScene) {
            engine.stopSound();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the holder makes pending database callbacks skip their UI updates.
        this.views = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // If the preview mix has sounds, play it again
        SoundScene scene = this.previewScene;
        // Resumes the preview when returning to this screen, since onPause stopped it.
        if (scene != null && scene.size() > 0) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.getActivity());
            engine.playSoundScene(this.previewScene, false);
        }

        // Load the library and all sounds
        this.loadMixSounds();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle){
        super.onViewCreated(view,bundle);

        this.views.listView.setOnItemClickListener((parent, itemView, position, id) -> onSoundItemClick(parent, itemView, position, id) );

        this.updateActionBarTitle();
        this.updateSoundCount();

        // Register our menu provider
        final CoreActivity activity = (CoreActivity)this.getActivity();
        if (activity != null) {
            // Tied to the view's lifecycle, the menu shows only while resumed and is removed when
            // the view is destroyed.
            activity.addMenuProvider(this.views.menuProvider,this.getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }
    }

}
