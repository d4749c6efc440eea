/*
 * Shows one catalog tab (sounds, mixes or playlist, chosen by the "listType" argument) as a list
 * of the scenes in the first database group of that type, with search, favorites, info dialogs and
 * drag-to-reorder. loadGroups fetches the group in the background, and its callback stores
 * currentGroup and calls rebuildList. rebuildList filters the rows by the query, hands them and
 * display flags to SceneListAdapter, and tunes drag scrolling. The loading flag keeps lifecycle
 * callbacks and engine broadcasts from starting overlapping loads. View-touching methods return
 * early while views is null, and a reorder is saved and reported through PutGroupCallback.
 */
package app.catalog;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;

import com.zenvira.library.Log;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.library.views.dragsortview.DragSortController;
import com.zenvira.library.views.dragsortview.DragSortListView;
import com.zenvira.library.views.dragsortview.ListRearrangeController;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;
import com.zenvira.whitenoise.lite.R;

import app.tracking.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CatalogListFragment extends ListFragment implements EngineBroadcastReceiver.EngineBroadcastListener, WhiteNoiseShare.ImportCompleteListener {

    private static final String TAG = "CatalogListFragment";

    // Input
    private String tabType = "";

    // State
    private String query = "";
    /**
     * First group returned for this tab's type, or null before a load completes or when the
     * database has none; rows, reordering and scroll-to-active all read it.
     */
    private SceneGroup currentGroup;
    private EngineBroadcastReceiver receiver;
    /**
     * True from the start of loadGroups until its callback runs; it blocks repeat loads and makes
     * updateTitle show the loading text.
     */
    private boolean loading = false;
    /**
     * Set only in onCreate, so only the first load that finds a group scrolls to the playing
     * scene; scrollToActiveScene clears it.
     */
    private boolean pendingScroll = false;
    /**
     * Mirrors whether the search field has focus; it selects the search empty-text and turns off
     * the adapter's current-index highlighting and drag handles.
     */
    private boolean queryFocused;

    // Views
    private CatalogViews views;

    /**
     * Holds every view-bound object so dropping this one reference in onDestroyView releases them
     * together; the fragment treats a null views as meaning no view exists.
     */
    private class CatalogViews {

        View root;
        DragSortListView listView;
        TextView emptyText;
        SceneListAdapter adapter;
        SearchView searchView;
        MenuProvider menuProvider;

        CatalogViews(View view) {
            this.root = view;
            this.listView = view.findViewById(android.R.id.list);
            this.emptyText = view.findViewById(android.R.id.empty);
            this.adapter = new SceneListAdapter(view.getContext());
            this.searchView = new SearchView(view.getContext());
            // Registered on the host activity in onViewCreated; the add item opens the creator
            // that matches the tab, and the search item is consumed here because its behaviour
            // lives in the action view.
            this.menuProvider = new MenuProvider() {
                @Override
                public boolean onMenuItemSelected(MenuItem menuItem) {
                    final int id = menuItem.getItemId();
                    if (id == R.id.menu_add) {
                        if (isSoundTab()) {
                            AppUtils.showAddDialog(getActivity(), true);
                        } else if (isMixTab()) {
                            AppUtils.openMixEditor(getActivity(), null, true);
                        } else if (isPlaylistTab()) {
                            AppUtils.openNewPlaylist(getActivity());
                        }
                        return true;
                    } else if (id == R.id.menu_search) {
                        return true;
                    }
                    return false;
                }

                @Override
                public void onCreateMenu(@androidx.annotation.NonNull Menu menu, @androidx.annotation.NonNull MenuInflater menuInflater) {
                    menuInflater.inflate(R.menu.catalog_list, menu);

                    final MenuItem searchMenu = menu.findItem(R.id.menu_search);
                    if (searchMenu != null) {
                        searchMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        // Installing the fragment's own SearchView as the action view puts the
                        // query and focus listeners set in onCreateView into the toolbar.
                        searchMenu.setActionView(searchView);
                    }
                }
            };
        }

    }

    // Toggle a sounds favorite status
    private void toggleFavorite(int pos) {
        // Flips the favorite state of a sound row, playing a feedback sound only when the engine
        // reports the change succeeded; afterwards the list is rebuilt so the checkbox is redrawn
        // from the engine's stored state, undoing the click if setFavorite failed.
        if (views == null) return;

        Object item = views.adapter.getItem(pos);
        if (item instanceof SoundScene) {
            SoundScene soundScene = (SoundScene) item;

            // Update the favorite status
            WhiteNoiseEngine wne = WhiteNoiseEngine.sharedInstance(getContext());
            if (!wne.isFavorite(soundScene)) {
                // Favorite it
                if (wne.setFavorite(soundScene, true)) {
                    wne.playSoundEffect("enable.wav");
                }
            } else {
                if (wne.setFavorite(soundScene, false)) {
                    wne.playSoundEffect("disable.wav");
                }
            }
        }

        // Refresh our view to update the CheckBox status
        refreshView();
    }

    // Update the play status for a scene
    private void playScene(int pos) {
        // Starts, pauses or switches playback for the tapped row; getItem returns null only when
        // the list is empty, which is logged and ignored.
        if (views == null) return;

        // Get the scene
        final SoundScene sound = (SoundScene) views.adapter.getItem(pos);
        if (sound == null) {
            Log.e(TAG, "Invalid position selected: " + pos);
            return;
        }

        // Figure out the proper group
        String groupId = "";
        // The id names the engine's built-in group for this tab; an unknown tab type leaves it
        // empty.
        if (isSoundTab()) {
            groupId = "sounds";
        } else if (isMixTab()) {
            groupId = "mixes";
        } else if (isPlaylistTab()) {
            groupId = "playlist";
        }

        // Tell the engine to play this scene/group combo
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        final ScenePlay current = engine.getPlayItem();
        // Tapping the row already loaded in the same group toggles play and pause; a different
        // scene, or the same scene loaded from another group, replaces the play item and starts
        // it.
        if (current.valid() && current.scene().equals(sound) && current.group().uid.equals(groupId)) {
            // If the scene selected is the same as the currently playing scene
            // and it belongs to the current play group, toggle it
            engine.togglePlay();
        } else {
            // If The scene selected is a new scene, or if it is for a different group, start playing that
            engine.changeGroupId(groupId, sound.uid, true, null);
        }

        // Make sure we update item status
        refreshView();
    }

    /**
     * Returning false leaves the long press unconsumed.
     */
    private boolean handleLongClick(Adapter adapter, int pos) {
        return false;
    }

    // Show more info about a sound
    private void showSceneInfo(int pos) {
        // Opens the info dialog for either a single scene or a group row; any other item does
        // nothing.
        if (views == null) return;
        final Object item = views.adapter.getItem(pos);
        if (item instanceof SoundScene) {
            final SoundScene scene = (SoundScene) item;
            AppUtils.showBeldeTorAsDialog(getActivity(), scene);
        } else if (item instanceof SceneGroup) {
            final SceneGroup group = (SceneGroup) item;
            AppUtils.showBeldeTorAsDialog(getActivity(), group);
        }
    }

    private boolean isMixTab() {
        return tabType.equalsIgnoreCase("MixTab");
    }

    private boolean isPlaylistTab() {
        return tabType.equalsIgnoreCase("PlaylistTab");
    }

    private boolean isSoundTab() {
        return tabType.equalsIgnoreCase("SoundTab");
    }

    /**
     * Focus changes switch search mode and then rebuild, because both the adapter flags and the
     * empty text depend on queryFocused.
     */
    private void onQueryFocusChanged(View view, boolean hasFocus) {
        setSearchActive(hasFocus);
        refreshView();
    }

    /**
     * Dispatches row button clicks by view id; the adapter supplies the row position stored in the
     * button's tag.
     */
    private void onItemButtonClicked(View view, int pos) {
        // Button click
        if (view.getId() == R.id.favorite_check) {
            toggleFavorite(pos);
        } else if (view.getId() == R.id.context_button) {
            showSceneInfo(pos);
        }
    }

    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        playScene(position);
    }

    private boolean onItemLongClicked(AdapterView parent, View view, int position, long id) {
        return handleLongClick(parent.getAdapter(), position);
    }

    /**
     * Handles a completed drag. Moves are applied only outside the playlist tab, only when the row
     * changed place and only with no query, since search results are a subset whose positions do
     * not match the group's.
     */
    private void onRowMoved(int from, int to) {
        if (currentGroup != null) {
            if (isPlaylistTab()) {
                // No re-arranging on the playlist view, and can't re-arrange when searching
            } else if (from != to && (query == null || query.length() <= 0)) {
                currentGroup.move(from, to);
                // The move is saved on the model first, then the list is rebuilt from it, and
                // finally the group is written to the database in the background.
                currentGroup.save();

                // Mirror the move in the playing group if it is an equal copy of this group
                final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                ScenePlay play = engine.getPlayItem();
                // The engine may hold an equal but separate copy of this group; without mirroring
                // the move, playback order would differ from the list. When it is the same
                // instance the move above already applied.
                if (play.group().equals(currentGroup) && play.group() != currentGroup) {
                    play.group().move(from, to);
                }

                // Update Adapter
                rebuildList();

                // Put the group
                WhiteNoiseDBAsync.sharedInstance().putGroup(currentGroup, new PutGroupCallback(this));
            }
        }
    }

    // Load Catalog Groups
    private void loadGroups() {
        // Ignores calls while a load is in flight, so the several lifecycle and broadcast triggers
        // cause at most one request at a time.
        if (loading) return;

        // Type of groups we are loading
        String groupType = "";
        if (isSoundTab()) {
            groupType = "sounds";
        } else if (isMixTab()) {
            groupType = "mixes";
        } else if (isPlaylistTab()) {
            groupType = "playlist";
        }

        // Set our loading state
        loading = true;
        // Shown before the request so an empty list reads as loading rather than empty.
        updateTitle();

        // Load on the background
        WhiteNoiseDBAsync.sharedInstance().getGroups(groupType, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            // Runs when the database answers; rebuildList and scrollToActiveScene return early
            // without a view, so the result is kept in currentGroup for onViewCreated or onResume
            // to display.
            @Override
            public void onCompleted(List list) {
                // Use the first group from the DB, or none if nothing was found
                currentGroup = list.size() > 0 ? (SceneGroup) list.get(0) : null;
                // Rebuild the list and show it, we are done loading
                rebuildList();
                // Cleared only after the rebuild, so the updateTitle call below switches from the
                // loading text to the tab's own text.
                loading = false;
                updateTitle();
                scrollToActiveScene();
            }
        });
    }

    /**
     * Sets the text ListFragment shows when the list has no rows. Search mode wins, then loading,
     * then the tab type; while searching with text in the sounds or mixes tab the message embeds
     * the query through a format string.
     */
    private void updateTitle() {
        if (views == null) return;
        if (queryFocused) {
            // Search mode
            if (query != null && query.length() > 0) {
                String searchTitle;
                if (isSoundTab()) {
                    searchTitle = String.format(getString(R.string.search_sounds_results), query);
                } else if (isMixTab()) {
                    searchTitle = String.format(getString(R.string.search_mixes_results), query);
                } else {
                    searchTitle = getString(R.string.search_no_results);
                }
                views.emptyText.setText(searchTitle);
            } else {
                views.emptyText.setText(getString(R.string.search_no_results));
            }
        } else if (loading) {
            views.emptyText.setText(R.string.loading);
        } else if (isPlaylistTab()) {
            views.emptyText.setText(R.string.playlist_empty);
        } else if (isMixTab()) {
            views.emptyText.setText(R.string.mixes_empty);
        } else if (isSoundTab()) {
            views.emptyText.setText(R.string.loading);
        } else {
            views.emptyText.setText(R.string.list_empty);
        }
    }

    /**
     * Acts at most once per fragment instance, after the first load that yields a group, and
     * scrolls only when this tab's group equals the engine's playing group and that group has an
     * active scene, whose position in currentGroup becomes the list selection.
     */
    private void scrollToActiveScene() {
        if (views == null) return;
        if (pendingScroll && currentGroup != null) {
            pendingScroll = false;

            // Play item
            final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
            ScenePlay play = engine.getPlayItem();

            // Match group
            if (currentGroup.equals(play.group())) {
                // Match scene
                SoundScene scene = play.group().activeScene();
                if (scene != null) {
                    // Scroll to scene
                    int pos = (int) currentGroup.find(scene);
                    views.listView.setSelection(pos);
                }
            }
        }
    }

    /**
     * Turning search off clears the query, collapses the search view and hides the keyboard;
     * turning it on only records the flag. Callers refresh afterwards when the list must change.
     */
    private void setSearchActive(boolean active) {

        queryFocused = active;

        if (!queryFocused) {

            query = "";
            if (views != null) {
                views.searchView.setIconified(true);

                InputMethodManager imm = (InputMethodManager) views.root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(views.root.getWindowToken(), 0);
                }
            }
        }
    }

    private void refreshView() {
        rebuildList();
        updateTitle();
    }

    // Rebuild the list view
    public void rebuildList() {
        // Our list
        if (views == null) {
            return;
        }

        // Add all our items
        List scenes = new ArrayList();
        // A non-empty query takes the group's search results instead of every member; with no
        // group the adapter receives an empty list.
        if (currentGroup != null) {
            if (query != null && query.length() > 0) {
                scenes.addAll(currentGroup.search(query));
            } else {
                for (int i = 0; i < currentGroup.size(); i++) {
                    scenes.add(currentGroup.get(i));
                }
            }
        }

        // Update the adapter and dynamic row height
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        ScenePlay play = engine.getPlayItem();

        // Should we enabled highlighting
        boolean highlight = false;
        // The playing indicator is on when the play item belongs to this tab's built-in group, or
        // for sounds and mixes whenever the favorites group is playing; for playlists any valid
        // playlist-type item turns it on. The flag becomes the adapter's showPlayingIndicator,
        // duration display stays off, and highlightCurrentIndex, which also shows drag handles, is
        // on only outside search and the playlist tab.
        if (isSoundTab()) {
            highlight = (play.valid() && play.group().uid.equals("sounds")) || play.group().uid.equals("favorites");
        } else if (isMixTab()) {
            highlight = (play.valid() && play.group().uid.equals("mixes")) || play.group().uid.equals("favorites");
        } else if (isPlaylistTab()) {
            highlight = play.valid() && play.group().type == WhiteNoiseDefs.ContentType.PLAYLIST;
        }

        // Notify our adapter
        views.adapter.setItems(scenes, highlight, false, !queryFocused && !isPlaylistTab());

        // Dynamic row calculation
        float viewHeight = views.listView.getHeight();
        // Drag auto-scroll speed grows with how far rows overflow the list: 2000 px of rows in an
        // 800 px list gives (2000 - 800) / 1.5 = 800, so 0.8; rows that fit or barely overflow are
        // raised to 500, giving the minimum 0.5.
        float contentHeight = getResources().getDimension(R.dimen.catalog_row_height) * scenes.size();

        float diffHeight = contentHeight - viewHeight;
        float scrollRatio = diffHeight / 1.5f;

        // Keep a minimum drag scroll speed
        if (scrollRatio < 500) {
            scrollRatio = 500;
        }
        float scrollSpeed = scrollRatio / 1000.0f;

        // The speed grows with the overscroll distance
        views.listView.setMaxScrollSpeed(scrollSpeed);

        // Only allow dragging when not searching
        views.listView.setDragEnabled(query == null || query.length() == 0);

        // Request Layout
        views.listView.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Grab our tab type
        tabType = "SoundTab";
        // Without arguments, or without the key, the fragment falls back to the sounds tab.
        Bundle args = getArguments();
        if (args != null) {
            tabType = args.getString("listType", "SoundTab");
        }

        // Listen for Engine events
        IntentFilter filter = new IntentFilter();
        // The receiver lives from onCreate to onDestroy, so broadcasts can arrive while no view
        // exists; the handlers cope through their null-view checks.
        filter.addAction("REFRESH_VIEWS");
        filter.addAction("SCENE_ADDED");
        filter.addAction("SCENE_REMOVED");
        filter.addAction("STATS_UPDATED");
        receiver = EngineBroadcastReceiver.newReceiver(this, filter);
        receiver.startListening(getContext());

        // Set pending scroll to true, so we scroll to the active scene if needed
        pendingScroll = true;

        // Load the list of scenes
        loadGroups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.catalog_list, container, false);

        // Init views
        views = new CatalogViews(layout);
        EdgeUtils.setSafePadding(views.listView, 13);

        // Listen for query text changes
        views.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke stores the trimmed text and rebuilds, so filtering is live; a
                // whitespace-only query counts as empty.
                query = newText.trim();
                refreshView();
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard; the query set by onQueryTextChange stays
                // applied.
                Context context = getContext();
                if (views != null && context != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(views.searchView.getWindowToken(), 0);
                    }
                }
                return true;
            }
        });
        // Gaining focus enters search mode; losing it clears the query and collapses the field
        // through setSearchActive.
        views.searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            CatalogListFragment.this.onQueryFocusChanged(v, hasFocus);
        });
        views.searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Set the item button listener
        views.adapter.setListener((view, pos) -> {
            CatalogListFragment.this.onItemButtonClicked(view, pos);
        });

        // Clear the padding that window insets would apply to the layout
        ViewCompat.setOnApplyWindowInsetsListener(layout, (v, insets) -> {
            // Zeroes the root's padding and passes the insets on unchanged, so dispatch to child
            // views continues.
            v.setPadding(0, 0, 0, 0);
            return insets;
        });

        // Set the adapter on the list
        setListAdapter(views.adapter);

        // Update the title
        updateTitle();

        return views.root;
    }

    @Override
    public void onDestroy() {
        // Drops the group and stops the receiver registered in onCreate, matching the receiver's
        // lifetime to the fragment's.
        currentGroup = null;
        if (receiver != null) {
            receiver.stopListening(getContext());
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Remove import listener from host activity
        CoreActivity activity = (CoreActivity) getActivity();
        // Paired with addImportListener in onViewCreated, so the activity stops calling a fragment
        // whose view is gone.
        if (activity != null) {
            activity.removeImportListener(this);
        }

        // End search mode
        setSearchActive(false);

        // Search mode is ended before views is cleared so setSearchActive can still collapse the
        // field and hide the keyboard; afterwards every view-dependent method returns early.
        views = null;
        super.onDestroyView();
    }

    @Override
    public void onImportBatchComplete(List list) {
    }

    @Override
    public void onImportComplete(WhiteNoiseShare.ImportConfig importConfig) {
    }

    @Override
    public void onImportException(Exception e) {
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        // Broadcast Receiver
        String action = intent.getAction();
        // Content changes re-query the database through loadGroups, while REFRESH_VIEWS only
        // rebinds the data already held.
        if (action != null) {
            if (action.equalsIgnoreCase("SCENE_ADDED")
                    || action.equalsIgnoreCase("SCENE_REMOVED")
                    || action.equalsIgnoreCase("STATS_UPDATED")) {

                // Force a reload
                loadGroups();

            } else if (action.equalsIgnoreCase("REFRESH_VIEWS")) {
                refreshView();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null group means no load has yet produced one, so another load is tried; otherwise the
        // rows are rebound so they reflect the engine's current play and favorite state.
        if (currentGroup == null) {
            // Make sure we fetch scenes on resume when no list currently loaded
            loadGroups();
        } else {
            // Refresh the list
            rebuildList();
        }
    }

    /**
     * Leaving search here resets the query, so the tab shows its full list when it returns.
     */
    @Override
    public void onStop() {
        // Leave search mode
        setSearchActive(false);
        super.onStop();
    }


    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so views is already set here.
        super.onViewCreated(view, savedInstanceState);

        // Let row buttons receive focus
        views.listView.setItemsCanFocus(true);

        // Set our list view listeners
        views.listView.setOnItemClickListener((AdapterView<?> parent, View itemView, int position, long id) -> {
            CatalogListFragment.this.onItemClicked(parent, itemView, position, id);
        });
        views.listView.setOnItemLongClickListener((AdapterView<?> parent, View itemView, int position, long id) -> {
            return CatalogListFragment.this.onItemLongClicked(parent, itemView, position, id);
        });

        // Setup touch controller for drag support
        views.listView.setDropListener((int from, int to) -> {
            CatalogListFragment.this.onRowMoved(from, to);
        });

        // Drags start on a long press on the drag_handle view; the same controller handles touches
        // and draws the floating row, and a drop calls onRowMoved with the two positions.
        DragSortController controller = new ListRearrangeController(views.listView, R.id.drag_handle);
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
        views.listView.setOnTouchListener(controller);
        views.listView.setFloatViewManager(controller);

        // Build the list
        if (currentGroup != null) {
            // Its already loaded, display the view
            rebuildList();
        } else {
            // Load the list of scenes
            loadGroups();
        }

        // Listen for import events from host activity
        CoreActivity activity = (CoreActivity) getActivity();
        // The menu provider is tied to the view lifecycle at RESUMED, so the add and search items
        // appear only while this fragment is resumed and go away with its view.
        if (activity != null) {
            activity.addImportListener(this);
            activity.addMenuProvider(views.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }
    }

}
