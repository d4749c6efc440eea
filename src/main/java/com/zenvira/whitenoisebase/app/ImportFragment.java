/*
 * Lists the files offered for import, held as File items in a FileListAdapter, and lets the user
 * import one by tapping it, import all of them from the options menu, or delete one from a
 * long-press menu. Imports are handed to the hosting ImportFragmentActivity, so this fragment only
 * works inside that activity. refreshList hides the list, shows a progress bar and rebuilds the
 * list on a new thread through RefreshRunnable and RefreshCallback. rootView is set in
 * onCreateView and cleared in onDestroyView, and refreshList does nothing while it is null.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.R;
import com.zenvira.whitenoisebase.adapters.FileListAdapter;

import java.io.File;

public class ImportFragment extends ListFragment {

    /**
     * Collects every adapter item's absolute path in list order and passes them to the host in one
     * call; an empty list only logs an error.
     */
    private void importAll() {
        FileListAdapter adapter = (FileListAdapter) getListView().getAdapter();
        int numItems = adapter.getCount();
        if (numItems <= 0) {
            Log.e("ImportFragment", "No files to import");
        } else {
            String[] fileList = new String[numItems];
            for (int i = 0; i < numItems; i++) {
                File f = (File) adapter.getItem(i);
                fileList[i] = f.getAbsolutePath();
            }
            ((ImportFragmentActivity) getActivity()).importFiles(fileList);
        }
    }

    RelativeLayout rootView;

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        FileListAdapter adapter = (FileListAdapter) parent.getAdapter();
        File f = (File) adapter.getItem(position);
        String fileName = f.getName();

        if (f.exists()) {
            ((ImportFragmentActivity) getActivity()).importFile(fileName, Uri.fromFile(f));
        }
    }

    /**
     * Called from onStart, after a delete, and by the host activity after an import result, so it
     * must tolerate running when the view is gone.
     */
    public void refreshList() {
        if (rootView != null) {
            // Both the list and the empty-text view are hidden so only the progress bar shows
            // while the refresh runs.
            getListView().setVisibility(View.GONE);

            TextView emptyText = (TextView) rootView.findViewById(android.R.id.empty);
            emptyText.setVisibility(View.GONE);

            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.ImportView_StatusProgress);
            progressBar.setVisibility(View.VISIBLE);

            // The refresh objects get the application context.
            Context appContext = getActivity().getApplicationContext();

            // Refresh the file list on a background thread.
            RefreshCallback completeCallback = new RefreshCallback(this, appContext);
            Runnable runner = new RefreshRunnable(this, completeCallback, appContext);
            Thread thread = null;
            try {
                thread = new Thread(runner);
                thread.start();
            } catch (Exception e) {
                Log.e("ImportFragment", "Error joining refresh thread.");
            }
        }
    }

    /**
     * Id 0 is the "Remove" entry added in onCreateContextMenu; it deletes the long-pressed file
     * when present and reloads the list, and any other id returns false.
     */
    public boolean onContextItemSelected(MenuItem item) {
        ListView listView = getListView();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        FileListAdapter adapter = (FileListAdapter) listView.getAdapter();

        File f = (File) adapter.getItem(info.position);
        boolean rc = false;

        switch (item.getItemId()) {
            case 0:
                if (f.exists())
                    f.delete();
                refreshList();
                rc = true;
                break;
        }
        return rc;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 0, 0, "Remove");
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.import_all, menu);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (RelativeLayout) inflater.inflate(R.layout.importview, container, false);
        return rootView;
    }

    /**
     * Clearing rootView makes later refreshList calls no-ops once the layout is destroyed.
     */
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        boolean rc = false;
        int itemId = item.getItemId();
        if (itemId == R.id.ImportAll) {
            importAll();
            rc = true;
        }

        return rc;
    }

    /**
     * The list view exists by onStart, so the context menu can be registered here; the list is
     * reloaded each time the fragment starts.
     */
    public void onStart() {
        super.onStart();
        registerForContextMenu(getListView());
        refreshList();
    }
}
