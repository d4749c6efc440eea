/*
 * Lets the user edit one saved playlist: reorder its scenes by dragging, shuffle them, set how
 * long each scene plays, remove scenes, and start or toggle playback from a row. The group is
 * resolved from the engine's current play item or the database on create, on resume and on each
 * "REFRESH_VIEWS" broadcast. Every edit changes the shared SceneGroup in place, then calls
 * saveGroup to persist it and refresh engine caches, then updateSceneList to redraw the adapter.
 * The back callback is tied to attach/detach, the broadcast receiver to start/stop, and the
 * options menu to the view lifecycle.
 */
package com.zenvira.whitenoise.app.playlists;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.library.views.DurationPickerDialog;
import com.zenvira.library.views.dragsortview.DragSortController;
import com.zenvira.library.views.dragsortview.DragSortListView;
import com.zenvira.library.views.dragsortview.ListRearrangeController;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;
import com.zenvira.whitenoise.lite.R;

import app.tracking.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistEditFragment extends ListFragment implements PlaylistSceneAdapter.SceneMenuListener, EngineBroadcastReceiver.EngineBroadcastListener {

    /**
     * Holds the views and helpers for one inflated layout; a new instance is built on each
     * onCreateView, so the adapter and menu provider belong to the current view.
     */
    private class LayoutViews {

        View root;
        DragSortListView list;
        TextView emptyText;
        PlaylistSceneAdapter adapter;
        MenuProvider menuProvider;

        LayoutViews(View view) {
            root = view;
            list = view.findViewById(android.R.id.list);
            emptyText = view.findViewById(android.R.id.empty);
            adapter = new PlaylistSceneAdapter(view.getContext());

            menuProvider = new MenuProvider() {
                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                    menuInflater.inflate(R.menu.playlist_edit, menu);
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    if (id == android.R.id.home) {
                        popBack();
                        return true;
                    } else if (id == R.id.menu_shuffle) {
                        // With no group loaded yet, shuffle does nothing but still consumes the
                        // menu event.
                        if (group != null) {
                            group.shuffle();
                            saveGroup();
                            updateSceneList();
                        }
                        return true;
                    } else if (id == R.id.menu_open_playlist) {
                        AppUtils.openPlaylistForGroup(getActivity(), group);
                        return true;
                    }

                    return false;
                }
            };
        }
    }

    private SceneGroup group;
    private LayoutViews views;
    private EngineBroadcastReceiver engineReceiver;
    /**
     * Registered once per attach and removed in onDetach, so system back runs popBack only while
     * this fragment is attached.
     */
    OnBackPressedCallback backCallback;

    private void popBack() {
        // Through the activity's nav host: as a catalog tab this view may be off the pager and
        // detached, so no NavController can be found from it.
        NavHelper.popBack(NavHelper.findNavController(getActivity(), R.id.nav_host_fragment));
    }

    private void showPlayDurationPicker(SoundScene scene) {
        if (scene == null) return;

        // Splits stored seconds into the picker's hour and minute, e.g. 5430 gives hour 1 and
        // minute (5430 - 3600) / 60 = 30; leftover seconds are dropped.
        int duration = scene.playDuration;
        int hour = duration / 60 / 60;
        int minute = (duration - (hour * 60 * 60)) / 60;

        DurationPickerDialog dialog = new DurationPickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

            // Only the first call is handled.
            private int callCount = 0;

            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                if (callCount ++ == 0) {
                    final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                    int duration = (hour * 60 * 60) + (minute * 60);
                    // A zero pick is raised to one minute, so a scene always has a positive play
                    // length.
                    if (duration == 0) {
                        duration = 60;
                    }
                    Log.d("PlaylistCreateFragment", "Setting play length of " + duration + " seconds for scene " + scene.name);
                    scene.playDuration = duration;

                    // Trigger a save
                    saveGroup();
                    // The new length changes playlist timing, so the engine recomputes its
                    // scheduled events right away.
                    engine.recalculatePlaylistEvents();
                    updateSceneList();
                }
            }
        }, hour, minute, true);

        dialog.show();
    }

    private void onRemoveScene(int sceneIndex) {
        removeSceneAt(sceneIndex);
    }

    private void moveScene(int from, int to) {
        // A drop onto the same slot is ignored, so no save or redraw happens for it.
        if (from == to) return;

        SceneGroup group = this.group;
        if (group != null) {
            group.move(from, to);
            saveGroup();
            updateSceneList();
        }
    }

    private void onSceneActionChosen(ArrayList<CharSequence> options, String removeTitle, int sceneIndex,
                                     String playDurationTitle, SoundScene scene, DialogInterface dialog, int which) {
        // Picks the action by comparing the chosen label's text case-insensitively, not by
        // position, so the option order in showSceneMenu can change freely.
        String option = options.get(which).toString();
        if (option.equalsIgnoreCase(removeTitle)) {
            onRemoveScene(sceneIndex);
        } else if (option.equalsIgnoreCase(playDurationTitle)) {
            showPlayDurationPicker(scene);
        }
    }

    private void updateSceneList() {
        // Needs both a view and a group; before the view exists or while the group is still
        // loading this is a no-op, and a later call fills the list.
        if (views != null && views.adapter != null && group != null) {
            final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
            ScenePlay play = engine.getPlayItem();

            // Marks the list as playing only when the engine's current group equals this one; the
            // adapter then decides which row shows the indicator.
            boolean isPlaying = group.equals(play.group());
            views.adapter.setPlaying(isPlaying);
            views.adapter.setScenes(group.scenes());
        }
    }

    private void loadGroup() {
        final String uid;
        // An already loaded group keeps its uid, so later reloads refresh the same playlist;
        // otherwise the "playlist_id" argument is used, and with neither the uid is empty and
        // nothing loads.
        if (this.group != null) {
            uid = this.group.uid;
        } else {
            final Bundle args = getArguments();
            if (args != null && args.containsKey("playlist_id")) {
                uid = args.getString("playlist_id", "");
            } else {
                uid = "";
            }
        }

        if (uid.length() > 0) {
            final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
            ScenePlay play = engine.getPlayItem();
            SceneGroup playingGroup = play.group();
            // When this playlist is the one the engine is playing, its own instance is used, so
            // edits here act directly on the playing group.
            if (playingGroup != null && playingGroup.uid.equals(uid)) {
                this.group = playingGroup;
                updateSceneList();
            } else {
                // Look up this group instead.
                WhiteNoiseDBAsync.sharedInstance().getGroups(uid, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                    @Override
                    public void onCompleted(List list) {
                        // Takes the first match; with no match the group becomes null and the list
                        // stays unchanged.
                        group = list.size() > 0 ? (SceneGroup) list.get(0) : null;
                        updateSceneList();
                    }
                });
            }
        }
    }

    private void saveGroup() {
        // Every edit path goes through here, so a missing group only logs a warning and writes
        // nothing.
        if (group == null) {
            Log.w("PlaylistCreateFragment", "Failed to save playlist: Playlist is null.");
            return;
        }

        // Save the group.
        group.save();

        // Update group fields, then push them to the db.
        group.name = SoundInfoUtils.createGroupName(group);
        // Name and description are rebuilt from the group's current contents, so they follow
        // reorders, removals and duration changes.
        group.description = SoundInfoUtils.createGroupDescription(group);
        group.updated = DBUtils.getNowSqlDateString();

        WhiteNoiseDBAsync.sharedInstance().putGroup(group, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long aLong) {
                final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
                // After the database write completes, cached data for this playlist is dropped and
                // playlist events are recalculated.
                engine.deleteCachesAsync(group.uid, null);
                engine.recalculatePlaylistEvents();
            }
        });
    }

    private void showSceneMenu(SoundScene scene, int index) {

        String title = getString(R.string.scene_options);
        String removeTitle = getString(R.string.remove);
        String stringDuration = getString(R.string.play_duration);

        ArrayList<CharSequence> options = new ArrayList<>();
        // Labels are kept as strings so onSceneActionChosen can match the tapped entry by its
        // text.
        options.add(stringDuration);
        options.add(removeTitle);

        CharSequence[] array = options.toArray(new CharSequence[options.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setItems(array, (dialogInterface, i) -> onSceneActionChosen(
                options, removeTitle, index, stringDuration, scene, dialogInterface, i));

        AlertDialog menu = builder.create();
        menu.show();
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        if (views != null) {
            SoundScene scene = views.adapter.getItem(position);
            if (scene != null && group != null) {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
                ScenePlay play = engine.getPlayItem();
                SoundScene playingScene = play.scene();
                SceneGroup playingGroup = play.group();

                // Tapping the scene that is already current toggles play/pause; any other row
                // switches the engine to this playlist starting at that scene.
                if (group.equals(playingGroup) && scene.equals(playingScene)) {
                    engine.togglePlay();
                } else {
                    engine.changeGroup(group, scene, true, null);
                }

                updateSceneList();
            }
        }
    }

    public void removeSceneAt(int index) {
        SceneGroup group = this.group;
        if (group != null) {
            SoundScene scene = group.get(index);
            if (scene != null) {
                group.remove(index);

                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
                ScenePlay play = engine.getPlayItem();
                SceneGroup playingGroup = play.group();
                SoundScene playingScene = play.scene();

                // When the removed scene was the one playing, playback stops and the play item
                // moves to the first remaining scene, and sound restarts only if it had been
                // playing.
                if (group.equals(playingGroup) && scene.equals(playingScene)) {
                    boolean playing = engine.isPlaying();
                    engine.stopSound(false);
                    play.set(group, group.get(0));

                    if (playing) {
                        engine.playSound();
                    }
                }

                // Save the changes.
                saveGroup();

                // Notify the engine all scenes changed.
                engine.markScenesChanged();

                // Update list.
                updateSceneList();
            }
        }
    }

    @Override
    public void onSceneMenuRequested(int position) {
        if (views != null) {
            SoundScene scene = views.adapter.getItem(position);
            if (scene != null) {
                showSceneMenu(scene, position);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The null check stops a second registration if attach runs again before detach.
        if (backCallback == null) {
            backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    popBack();
                }
            };
            ComponentActivity activity = getActivity();
            if (activity != null) {
                activity.getOnBackPressedDispatcher().addCallback(backCallback);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the lookup early; the result waits in the group field until the view and adapter
        // exist.
        loadGroup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_fragment, container, false);
        views = new LayoutViews(root);

        setListAdapter(views.adapter);

        EdgeUtils.setSafePadding(views.list, 13);
        views.adapter.setListener(this);
        views.list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        views.list.setItemsCanFocus(true);

        // Setup the scroller speed.
        float height = views.adapter.getCount() * getResources().getDimension(R.dimen.list_item_height) - views.list.getHeight();
        float ideal = height / 1.5f;
        if (ideal < 500.0f) {
            ideal = 500.0f;
        }

        views.list.setMaxScrollSpeed(ideal/1000.0f);
        views.list.setDragEnabled(true);
        // A drag-and-drop reports source and target indices, which are applied to the group and
        // saved.
        views.list.setDropListener((from, to) -> {
            moveScene(from, to);
        });

        DragSortController controller = new ListRearrangeController(views.list, R.id.drag_handle);
        // The controller is both the touch listener and the float view manager, so dragging starts
        // from the row's drag handle.
        controller.setDragInitMode(2);
        views.list.setOnTouchListener(controller);
        views.list.setFloatViewManager(controller);

        return views.root;
    }

    @Override
    public void onDetach() {
        if (backCallback != null) {
            backCallback.remove();
            // Cleared so a later onAttach registers a fresh callback.
            backCallback = null;
        }
        super.onDetach();
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) { return; }

        // The engine sends this action when shown content may be stale, so the group is reloaded
        // and the list redrawn.
        if (action.equalsIgnoreCase("REFRESH_VIEWS")) {
            loadGroup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so changes made while the fragment was hidden appear.
        loadGroup();
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH_VIEWS");
        // A new receiver is made on each start and released in onStop, so broadcasts arrive only
        // while started.
        engineReceiver = com.zenvira.whitenoise.library.events.EngineBroadcastReceiver.newReceiver(this, intentFilter);
        engineReceiver.startListening(getContext());
    }

    @Override
    public void onStop() {
        if (engineReceiver != null) {
            engineReceiver.stopListening(getContext());
            engineReceiver = null;
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            // Tied to the view's lifecycle at RESUMED, so the playlist menu shows only while this
            // view is resumed and goes away with it.
            activity.addMenuProvider(views.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }
    }
}
