/*
 * Lists importable files and lets the user import or delete them, working with a host activity
 * that implements ImportListener. Each onStart wires the long-click listener and context menu,
 * starts reloadFiles, prepares WhiteNoiseShare imports and registers an ActionReceiver; onStop
 * unregisters it. reloadFiles shows a progress bar while the list is still empty, then runs a
 * RefreshRunnable on a new thread with a RefreshHandler bound to the main looper. Row taps and the
 * import-all menu item go to the activity's askImport or askImportBatch. A "remove" context item
 * deletes the file, and a REFRESH_VIEWS broadcast reloads the list.
 */
package com.zenvira.core.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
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

import com.zenvira.core.R;
import com.zenvira.library.Log;
import com.zenvira.library.adapter.FileListAdapter;
import com.zenvira.whitenoise.library.ActionReceiver;
import com.zenvira.whitenoise.library.ImportListener;
import com.zenvira.whitenoise.library.WhiteNoiseShare;

import java.io.File;
import java.util.ArrayList;

public class ImportFragment extends ListFragment implements ActionReceiver.Listener {

    /**
     * Created in onStart and unregistered and cleared in onStop, so every start registers a fresh
     * receiver and a stop without a start is a no-op.
     */
    private ActionReceiver receiver;

    RelativeLayout rootView;
    FileListAdapter adapter;

    Handler refreshHandler;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        rootView = (RelativeLayout)layoutInflater.inflate(R.layout.importview, viewGroup, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing rootView makes any later reloadFiles call, such as one from a late broadcast,
        // skip its work until the view is recreated.
        rootView = null;
        adapter = null;
    }

    public void onStart() {
        super.onStart();
        getListView().setOnItemLongClickListener(new ItemLongClickListener(this));
        registerForContextMenu(getListView());
        reloadFiles();

        WhiteNoiseShare.prepareImport(getActivity());

        receiver = ActionReceiver.create(this);
        receiver.register(getContext());

    }

    public void onStop() {
        super.onStop();
        if (receiver != null) {
            receiver.unregister(getContext());
            receiver = null;
        }
    }

    public void reloadFiles() {

        FragmentActivity activity = getActivity();
        if (rootView != null && activity != null) {

            // If we have no files already, then don't show a message until we know if there are files or not
            if (adapter == null || adapter.getCount() == 0) {
                ListView list = getListView();
                list.setVisibility(View.GONE);
                TextView empty = (TextView)rootView.findViewById(android.R.id.empty);
                empty.setVisibility(View.GONE);

                ProgressBar progress = (ProgressBar)rootView.findViewById(R.id.ImportView_StatusProgress);
                progress.setVisibility(View.VISIBLE);
            }

            // A new handler replaces the field on every reload; because it uses the main looper,
            // messages it gets are handled on the UI thread.
            refreshHandler = new RefreshHandler(this, Looper.getMainLooper(), activity);
            RefreshRunnable refresh = new RefreshRunnable(this);

            // The thread is started but not joined, so reloadFiles returns right away and the list
            // is filled in later.
            try {
                Thread thread = new Thread(refresh);
                thread.start();
            }
            catch (Exception exception) {
                Log.e("ImportFragment", "Error joining refresh thread.");
            }
        }
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Id 0 is the only item id onContextItemSelected acts on.
        menu.add(0, 0, 0, getString(R.string.remove));
    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ListView list = getListView();
        FileListAdapter adapter = (FileListAdapter)(list.getAdapter());
        // menuInfo.position is the row that was long-pressed to open the menu.
        File file = (File)adapter.getItem(menuInfo.position);

        switch (item.getItemId()) {
            case 0:
            {
                if (file.exists()) {
                    // The delete result is not checked, and the list is reloaded either way.
                    file.delete();
                }
                reloadFiles();
                return true;
            }
        }

        return false;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.import_all, menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.ImportAll) {
            importAll();
            return true;
        }

        return false;
    }


    private void importAll() {

        FragmentActivity activity = getActivity();
        ImportListener listener = null;
        // If the activity is not an ImportListener, the listener stays null and importing one or
        // more files does nothing.
        if (activity instanceof ImportListener) {
            listener = (ImportListener)activity;
        }

        FileListAdapter adapter = (FileListAdapter)getListView().getAdapter();
        int count = adapter.getCount();
        if (count <= 0) {
            Log.e("ImportFragment", "No files to import");
            return;
        }

        // One file goes to askImport with its name and file URI; three files go to askImportBatch
        // as a list of three in adapter order.
        if (count == 1) {
            if (listener != null) {
                File file = (File)adapter.getItem(0);
                Uri uri = Uri.fromFile(file);
                listener.askImport(file.getName(), uri);
            }
        }
        else {
            if (listener != null) {

                ArrayList<File> files = new ArrayList<File>();
                for(int i=0; i<count; ++i) {
                    File file = (File)adapter.getItem(i);
                    files.add(file);
                }
                listener.askImportBatch(files);

            }
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int i, long l) {
        FileListAdapter adapter = (FileListAdapter)listView.getAdapter();
        File file = (File)adapter.getItem(i);
        String name = file.getName();
        // Tapping a file that no longer exists does nothing.
        if (file.exists()) {
            ((ImportListener)(getActivity())).askImport(name, Uri.fromFile(file));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null) {
            return;
        }

        // The action is matched without regard to case, so "refresh_views" also triggers a reload.
        if (action.equalsIgnoreCase("REFRESH_VIEWS")) {
            reloadFiles();
        }
    }
}
