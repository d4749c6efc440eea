/*
 * Lists all saved playlists read from the database and, on a tap, makes the engine play the chosen
 * one from its first scene, stopping any current sound, then returns to the previous screen.
 * Dragging is turned off because the shared list layout can provide a sortable list.
 */
package com.zenvira.whitenoise.app.playlists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.views.dragsortview.DragSortListView;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.lite.R;

import java.util.List;

import adapters.GroupListAdapter;

public class PlaylistSelectFragment extends ListFragment {

    private GroupListAdapter adapter;

    private void popBack() {
        // Finds the nav controller from this fragment's own view, so it needs the view to be
        // attached.
        NavHelper.popBack(NavHelper.findNavController(getView()));
    }

    private void loadGroups() {
        // Creates an adapter only if none exists; onViewCreated always sets one before calling
        // here.
        if (adapter == null) {
            adapter = new GroupListAdapter(getActivity());
        }

        // Reads synchronously on the calling thread and keeps only groups of PLAYLIST type.
        List<SceneGroup> groups = WhiteNoiseDB.sharedInstance().getGroupsByType(WhiteNoiseDefs.ContentType.PLAYLIST);
        adapter.setGroups(groups);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        if (adapter != null) {
            SceneGroup group = adapter.getItem(position);
            if (group != null) {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                // Current sound is stopped before switching groups, then the chosen playlist
                // starts at its first scene.
                if (engine.isPlaying()) {
                    engine.stopSound();
                }
                engine.changeGroup(group, group.get(0), true, null);
                popBack();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            popBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init the group list adapter and show all playlists available.
        adapter = new GroupListAdapter(getActivity());
        setListAdapter(adapter);
        loadGroups();

        // Ensure drag support is off.
        ListView list = getListView();
        // The shared list_fragment layout may supply a sortable list, so dragging is turned off
        // here where order cannot change.
        if (list instanceof com.zenvira.library.views.dragsortview.DragSortListView) {
            ((DragSortListView)list).setDragEnabled(false);
        }
    }
}
