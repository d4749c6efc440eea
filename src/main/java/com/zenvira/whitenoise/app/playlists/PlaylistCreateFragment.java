/*
 * Lets the user tick sounds and mixes and append them to a playlist group, then saves that group
 * and navigates back. After the view is created, list-row clicks and adapter check events are
 * wired up. loadPlaylist then finds the target group, either from the engine's current play item
 * or from the database, and loadScenes fills two check adapters shown through one sectioned
 * adapter. Ticked scenes collect in selectedScenes, which the Save menu item consumes. The
 * groupLoading and scenesLoading flags stop duplicate fetches and block saving until both loads
 * finish.
 */
package com.zenvira.whitenoise.app.playlists;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;

import com.zenvira.library.CoreApp;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.lite.R;

import app.tracking.AppUtils;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.MenuProvider;

import adapters.SectionListAdapter;
import adapters.SceneCheckAdapter;
import adapters.SceneListAdapter;

public class PlaylistCreateFragment extends ListFragment {
    /**
     * Stays empty unless the arguments carry "playlist_id"; it is matched against group uids in
     * loadPlaylist.
     */
    private String playlistId = "";
    private boolean scenesLoading = false;
    private boolean groupLoading = false;
    /**
     * Null until loadPlaylist resolves it; Save does nothing while it is null.
     */
    private SceneGroup group = null;
    /**
     * Holds no duplicates because toggleSceneSelection checks contains first; scenes are later
     * appended to the group in the order they were ticked.
     */
    private final ArrayList<SoundScene> selectedScenes = new ArrayList<>();

    private Views views;

    public PlaylistCreateFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Because containsKey is checked first, the "playlist" default applies only when the key
        // maps to null.
        if (args != null && args.containsKey("playlist_id")) {
            playlistId = args.getString("playlist_id", "playlist");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.playlist_create, container, false);
        views = new Views(v);
        EdgeUtils.setSafePadding(views.list, 13);
        setListAdapter(views.sectionAdapter);

        // The menu provider is tied to the view lifecycle at RESUMED, so it is removed when the
        // view goes away; the cast assumes the host is a CoreActivity.
        CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            activity.addMenuProvider(views.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Nulling views lets the async callback in loadScenes detect that the view was destroyed
        // before its results arrived.
        views = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.showHomeMessage(getActivity(), "catalog");

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        views.list.setOnItemClickListener((parent, itemView, position, id) -> PlaylistCreateFragment.this.onItemClick(parent, itemView, position, id));

        // Both adapters share this listener, so selectedScenes gathers sounds and mixes in one
        // list.
        SceneCheckAdapter.OnSceneCheckedListener adapterEvents = (node, checked) -> PlaylistCreateFragment.this.toggleSceneSelection(node, checked);

        SceneListAdapter.CheckedChangedListener checkChangedListener = (adapter, position) -> PlaylistCreateFragment.this.onAdapterItemChecked(adapter, position);

        views.soundsAdapter.setOnSceneCheckedListener(adapterEvents);
        views.soundsAdapter.setCheckedChangedListener(checkChangedListener);
        views.mixesAdapter.setOnSceneCheckedListener(adapterEvents);
        views.mixesAdapter.setCheckedChangedListener(checkChangedListener);

        // Runs only after the listeners are attached, so adapters filled by loadScenes already
        // report checks.
        loadPlaylist();
    }

    /**
     * With 3 sounds, row 0 is the sounds header, rows 1 to 3 are sounds, row 4 is the mixes header
     * and rows 5 onward are mixes. Position 5 gives 5 - 3 - 2 = 0, the first mix, and position 3
     * gives 3 - 1 = 2, the last sound.
     */
    private void onItemClick(AdapterView parent, View item, int position, long id) {
        // Rows are: sounds header, sounds, mixes header, mixes
        if (position > views.soundsAdapter.getCount()) {
            int tempPosition = (position - views.soundsAdapter.getCount() - 2);
            views.mixesAdapter.toggleChecked(tempPosition);
        } else
            views.soundsAdapter.toggleChecked(position - 1);

        views.sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Adds on check only if the scene is absent (using SoundScene.equals) and removes it on
     * uncheck.
     */
    private void toggleSceneSelection(SoundScene item, boolean checked) {
        if (checked) {
            if (!selectedScenes.contains(item)) {
                selectedScenes.add(item);
            }
        } else {
            selectedScenes.remove(item);
        }
    }

    /**
     * Routes by adapter identity, then refreshes the section adapter so the wrapping list redraws
     * the changed row.
     */
    private void onAdapterItemChecked(Adapter adapter, int position) {
        if (adapter == views.soundsAdapter)
            views.soundsAdapter.toggleChecked(position);
        else if (adapter == views.mixesAdapter)
            views.mixesAdapter.toggleChecked(position);

        views.sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Holds everything bound to one view instance; it is created in onCreateView and dropped in
     * onDestroyView.
     */
    class Views {

        MenuProvider menuProvider;
        TextView emptyView;
        View root;
        ListView list;
        SceneCheckAdapter soundsAdapter;
        SceneCheckAdapter mixesAdapter;
        SectionListAdapter sectionAdapter;

        public Views(View root) {

            this.root = root;
            this.list = root.findViewById(android.R.id.list);
            this.emptyView = root.findViewById(android.R.id.empty);

            soundsAdapter = new SceneCheckAdapter(root.getContext());
            mixesAdapter = new SceneCheckAdapter(root.getContext());

            sectionAdapter = new SectionListAdapter(root.getContext());
            // Sections are added sounds first, then mixes, which is the row order that
            // onItemClick's arithmetic assumes.
            sectionAdapter.addSection(getString(R.string.sounds), soundsAdapter);
            sectionAdapter.addSection(getString(R.string.mixes), mixesAdapter);

            menuProvider = new MenuProvider() {
                @Override
                public void onMenuClosed(@NonNull Menu menu) {
                    MenuProvider.super.onMenuClosed(menu);
                }

                @Override
                public void onPrepareMenu(@NonNull Menu menu) {
                    MenuProvider.super.onPrepareMenu(menu);
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                    // While either load is still running or no group was found, a Save press
                    // returns false and nothing is saved.
                    if (menuItem.getItemId() == R.id.save &&
                            !groupLoading &&
                            !scenesLoading &&
                            group != null) {
                        // Save choices
                        if (selectedScenes.size() > 0) {
                            for (SoundScene scene : selectedScenes) {
                                // Each selected scene gets playDuration 600 (10 * 60) before it
                                // joins the group.
                                scene.playDuration = 10 * 60;
                                group.add(scene);
                            }
                            group.save();

                            ScenePlay playItem = WhiteNoiseEngine.sharedInstance(getActivity()).getPlayItem();

                            // If the engine is on this group but has no scene yet, it is pointed
                            // at the group's first scene, which exists because at least one scene
                            // was just added.
                            if (group.equals(playItem.group()) && playItem.scene() == null)
                                playItem.set(group, group.get(0));

                            // Name, description and updated time are rebuilt from the group's new
                            // contents before the async write.
                            group.name = SoundInfoUtils.createGroupName(group);
                            group.description = SoundInfoUtils.createGroupDescription(group);
                            group.updated = DBUtils.getNowSqlDateString();

                            // The selection is cleared before the async write starts, so a second
                            // Save press cannot add the same scenes again.
                            selectedScenes.clear();
                            WhiteNoiseDBAsync.sharedInstance().putGroup(group, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
                                @Override
                                public void onCompleted(Long result) {
                                    // Runs after the database write completes; the group's cached
                                    // images are dropped because its contents changed.
                                    SoundInfoUtils.removeCachedImages(getContext(), group.uid);

                                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                                    ScenePlay playItem = engine.getPlayItem();
                                    if (playItem.group() != null &&
                                            playItem.group().equals(group)) {
                                        // Playlist events are recalculated only when the engine is
                                        // currently playing this group.
                                        engine.recalculatePlaylistEvents();
                                    }

                                    NavHelper.popBack(NavHelper.findNavController(getView()));
                                }
                            });
                        } else {
                            // With nothing selected, an error dialog explains why instead of
                            // saving an unchanged group.
                            ErrorDialogFragment errorDialog = new ErrorDialogFragment();
                            Bundle args = new Bundle();
                            args.putString("error_message", getString(R.string.no_selection_message));
                            args.putString("error_title", getString(R.string.no_selection_title));
                            errorDialog.setArguments(args);
                            errorDialog.show(getChildFragmentManager(), "PlaylistError");
                        }

                        // Both save branches report the item as handled.
                        return true;
                    }

                    return false;
                }

                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                    // The menu is cleared first so it holds only the playlist_create items.
                    menu.clear();
                    menuInflater.inflate(R.menu.playlist_create, menu);
                }
            };
        }
    }

    private void loadPlaylist() {
        // A group fetch is already running; its callback will load scenes and set the title.
        if (groupLoading) return;

        ScenePlay item = WhiteNoiseEngine.sharedInstance(CoreApp.getApp()).getPlayItem();
        // If the engine is already playing the requested group, that instance is reused and the
        // database read is skipped.
        if (item.group() != null && item.group().uid.equals(playlistId)) {
            group = item.group();
            loadScenes();
            updateActionBarTitle();
            return;
        }

        groupLoading = true;
        // DBUtils.getGroupFrom may return null when no group in the results matches, and
        // updateActionBarTitle then shows the plain playlist title.
        WhiteNoiseDBAsync.sharedInstance().getGroups(playlistId, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List data) {
                group = DBUtils.getGroupFrom(data, playlistId);
                groupLoading = false;
                loadScenes();
                updateActionBarTitle();
            }
        });
    }

    private void updateActionBarTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                // When a group is found the title reads as adding to a playlist; otherwise the
                // generic playlist title is shown.
                actionbar.setTitle(getString(group != null ? R.string.add_to_playlist_title : R.string.playlist_title));
            }
        }
    }

    public void loadScenes() {
        // Does nothing without a view or while a scene fetch is running.
        if (views == null)
            return;

        if (scenesLoading) {
            return;
        }

        scenesLoading = true;

        // One query fetches both catalog groups; each is then picked out of the results by its id.
        WhiteNoiseDBAsync.sharedInstance().getGroups("sounds,mixes", new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List data) {

                // The view was destroyed while waiting, so the flag is reset to let a later call
                // load again.
                if (views == null) {
                    scenesLoading = false;
                    return;
                }

                SceneGroup soundsGroup = DBUtils.getGroupFrom(data, "sounds");
                // If a group is missing from the results, that adapter keeps its previous
                // contents.
                if (soundsGroup != null)
                    views.soundsAdapter.setScenes(soundsGroup.scenes());
                SceneGroup mixesGroup = DBUtils.getGroupFrom(data, "mixes");
                if (mixesGroup != null)
                    views.mixesAdapter.setScenes(mixesGroup.scenes());

                views.sectionAdapter.notifyDataSetChanged();


                // Cleared only after the adapters are filled, so Save stays blocked until the
                // scenes are shown.
                scenesLoading = false;

            }
        });
    }

    /**
     * Static, so the fragment manager can recreate it; its text comes only from the arguments
     * Bundle.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private String title = "";
        private String message = "";

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null) {
                message = args.getString("error_message");
                title = args.getString("error_title");
            }

            // If the message is missing or empty, both title and message fall back to the generic
            // error strings, even when a title was supplied.
            if (message == null || message.length() == 0) {
                title = getString(R.string.error_title);
                message = getString(R.string.error_message);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The OK button has a null listener, so pressing it only dismisses the dialog.
            builder.setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null);
            return builder.create();
        }
    }
}
