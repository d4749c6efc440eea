/*
 * Shows downloaded files waiting to be imported. A tap imports one file, the options menu imports
 * all, and a long-press context menu deletes one; when there are none, it offers buttons that open
 * the market. reloadImports hands loadImportFiles to a background task that replaces importFiles.
 * The task's start and completion callbacks flip importing and call refreshView, which switches
 * between progress bar, list and empty view and passes importFiles to the adapter. Reloads run on
 * view creation, on the activity's import callbacks, on a SCENE_REMOVED engine broadcast and after
 * a deletion.
 */
package app.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;

import app.tracking.AppUtils;

import com.google.gson.JsonObject;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.market.MarketDataReader;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;
import com.zenvira.whitenoise.lite.R;

import java.util.List;

import androidx.core.view.MenuProvider;

/**
 * A fragment that shows the list of downloaded files that are available
 * for import. The files are loaded in the background and presented to
 * the user as a list.
 */
public class ImportFragment extends ListFragment implements WhiteNoiseShare.ImportCompleteListener, EngineBroadcastReceiver.EngineBroadcastListener {

    /**
     * Looks up the layout's views once and creates the adapter and options menu provider. The
     * holder lives only from onCreateView to onDestroyView.
     */
    class ViewHolder {
        ListView list;
        ViewGroup emptyView;
        TextView messageView;
        Button primaryButton;
        Button secondaryButton;
        ProgressBar progressBar;
        ImportAdapter adapter;
        MenuProvider menuProvider;

        ViewHolder(View v) {
            list = v.findViewById(android.R.id.list);
            emptyView = v.findViewById(android.R.id.empty);
            messageView = v.findViewById(R.id.empty_message);
            primaryButton = v.findViewById(R.id.empty_primary_button);
            secondaryButton = v.findViewById(R.id.empty_secondary_button);
            progressBar = v.findViewById(R.id.loading_progress);
            adapter = new ImportAdapter(v.getContext());
            menuProvider = new MenuProvider() {
                @Override
                public void onMenuClosed(Menu menu) {
                    MenuProvider.super.onMenuClosed(menu);
                }

                @Override
                public void onPrepareMenu(Menu menu) {
                    MenuProvider.super.onPrepareMenu(menu);
                }

                @Override
                public boolean onMenuItemSelected(MenuItem menuItem) {
                    final int id = menuItem.getItemId();
                    if (id == R.id.menu_import_all) {
                        performImport();
                        return true;
                    }
                    return false;
                }

                @Override
                public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                    // "Import all" is offered only for two or more files, e.g. with one file the
                    // menu stays empty and the row is tapped instead. refreshView invalidates the
                    // menu after each load, so this is re-run.
                    if (importFiles != null && importFiles.size() > 1) {
                        menuInflater.inflate(R.menu.import_options, menu);
                    }
                }
            };
        }
    }

    /**
     * Written by the background loader and null until the first load finishes. Elements are cast
     * to JsonObject where they are read.
     */
    private List importFiles;
    /**
     * Null before onCreateView and after onDestroyView. refreshView, performImport and
     * onContextItemSelected return early in that case.
     */
    private ViewHolder views;
    private EngineBroadcastReceiver receiver;
    /**
     * True from the background task's start until its completion. While true, refreshView shows
     * only the progress bar.
     */
    private boolean importing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.import_fragment, container, false);
        views = new ViewHolder(view);
        setListAdapter(views.adapter);
        EdgeUtils.setSafePadding(views.list, 13);
        EdgeUtils.setSafePadding(views.emptyView, 15);
        receiver = EngineBroadcastReceiver.newReceiver(this);

        // Returning false leaves the long press unconsumed, so the list goes on to open the
        // context menu registered on the next line.
        views.list.setOnItemLongClickListener((parent, itemView, position, id) -> false);
        registerForContextMenu(views.list);

        views.primaryButton.setOnClickListener(this::openMarketPrimary);
        views.secondaryButton.setOnClickListener(this::openMarketSecondary);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null){
            activity.addImportListener(this);
            // Tied to the view's lifecycle and active only while resumed, so the menu provider is
            // removed when the view is destroyed.
            activity.addMenuProvider(views.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
            receiver.startListening(activity);
        }

        // First load. Until it completes, importFiles stays null and the menu shows no import
        // option.
        reloadImports();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so files found since the last visit are marked
        // as seen as well.
        BackgroundTask.run(this::markImportsAsSeen);
    }

    @Override
    public void onDestroyView() {
        // Detaches the import listener and broadcast receiver before the view goes away, so no
        // callback reaches a destroyed view.
        CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            activity.removeImportListener(this);
            receiver.stopListening(activity);
            receiver = null;
        }
        if (views != null) {
            unregisterForContextMenu(views.list);
            views = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onImportException(Exception ex) {

    }

    @Override
    public void onImportComplete(WhiteNoiseShare.ImportConfig config) {
        reloadImports();
    }

    @Override
    public void onImportBatchComplete(List<WhiteNoiseShare.ImportConfig> imports) {
        reloadImports();
    }

    /**
     * When an item in the list of imports has been clicked
     *
     * @param l        The ListView where the import item clicked came from.
     * @param v        The view that was clicked
     * @param position The position index of the import item
     * @param id       The ID of the row
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item comes from the adapter, which is sorted newest first, so position matches the
        // displayed row. A record with no "uri" is ignored, and a missing name falls back to
        // "downloaded sound".
        ImportAdapter adapter = (ImportAdapter) l.getAdapter();
        JsonObject item = (JsonObject) adapter.getItem(position);
        String importName = GsonHelper.getStringForKey(item, "name", "downloaded sound");
        String fileUri = GsonHelper.getStringForKey(item, "uri", "");
        if (fileUri.length() > 0) {
            CoreActivity activity = (CoreActivity) getActivity();
            if (activity != null) {
                activity.askImport(importName, Uri.parse(fileUri));
            }
        }
    }

    /**
     * Removes the selected market download
     *
     * @param item The selected context menu item.
     * @return True if the event was handled, otherwise false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (views == null) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Looks up by adapter position, i.e. the sorted display order, not the order of
        // importFiles.
        Object entry = views.adapter.getItem(info.position);
        // Only JsonObject entries are handled here. Anything else goes to the superclass.
        if (entry instanceof JsonObject) {
            String filename = GsonHelper.getStringForKey((JsonObject) entry, "name", "");
            if (filename.length() > 0) {
                // A result of zero or less is only logged. The list is reloaded either way, so it
                // reflects whatever is on disk afterwards.
                int result = MarketDataReader.deleteDownload(filename);
                if (result <= 0) Log.e("ImportFragment", "Failed to remove market download: " + filename);
            }
            reloadImports();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Creates the long-press context menu for the item in the list
     *
     * @param menu     The menu
     * @param v        The selected view
     * @param menuInfo Info about the view
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Activity activity = getActivity();
        if (activity == null) return;
        activity.getMenuInflater().inflate(R.menu.import_context, menu);
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with no action are ignored. Only SCENE_REMOVED triggers a reload.
        if (action == null || action.length() == 0) {
            return;
        }
        if ("SCENE_REMOVED".equals(action)) {
            reloadImports();
        }
    }

    public void reloadImports() {
        // Without an attached activity there is nothing to load into, so the call does nothing.
        // The activity is captured for the background loader.
        Activity activity = getActivity();
        if (activity == null) return;

        BackgroundTask.run(
                () -> loadImportFiles(activity),
                new BackgroundTask.Callback() {

                    @Override
                    public void onTaskStarting() {
                        importing = true;
                        refreshView();
                    }

                    @Override
                    public void onTaskCompleted() {
                        importing = false;
                        refreshView();
                    }
                });
    }

    private void loadImportFiles(Activity activity) {
        // Replaces the list reference as a whole. A null result is handled as an empty list by
        // refreshView and the menu.
        importFiles = WhiteNoiseShare.getImportAbsoluteFileList(activity);
    }

    private void openMarketPrimary(View view) {
        boolean isMarketInstalled = Utils.isMarketInstalled(getActivity());
        int marketVersion = Utils.getMarketVersion(getActivity());
        // The market is opened directly only if it is installed at version 830 or later. For
        // example, an installed version 820 falls back to the web page for isNboUser users and the
        // store for everyone else.
        if (!isMarketInstalled || marketVersion < 830) {
            if (AppUtils.isNboUser()) {
                Utils.openMarketWeb(getActivity(), null);
            } else {
                Utils.openMarketStore(getActivity());
            }
        } else {
            Utils.openMarket(getActivity(), null);
        }
    }

    /**
     * isNboUser users always get the web page. Others get the market app if it is installed, else
     * the store, with no version check.
     */
    private void openMarketSecondary(View view) {
        if (AppUtils.isNboUser()) {
            Utils.openMarketWeb(getActivity(), null);
        } else {
            if (Utils.isMarketInstalled(getActivity())) {
                Utils.openMarket(getActivity(), null);
            } else {
                Utils.openMarketStore(getActivity());
            }
        }
    }

    private void markImportsAsSeen() {
        WhiteNoiseShare.markImportsAsSeen(getActivity());
    }

    private void performImport() {
        if (views == null) {
            return;
        }
        CoreActivity activity = (CoreActivity) getActivity();
        if (activity == null) {
            Log.e("ImportFragment", "Can't find reference to activity context.");
            return;
        }

        if (importFiles == null || importFiles.size() == 0) {
            Log.w("ImportFragment", "No files to import");
            return;
        }

        // One file goes through askImport with its name and uri. Two or more go through
        // askImportBatch with the whole list.
        if (importFiles.size() == 1) {
            JsonObject item = (JsonObject) importFiles.get(0);
            String fileUri = GsonHelper.getStringForKey(item, "uri", "");
            String importName = GsonHelper.getStringForKey(item, "name", "downloaded sound");
            activity.askImport(importName, Uri.parse(fileUri));
        } else {
            activity.askImportBatch(importFiles);
        }
    }

    private void refreshView() {
        if (views != null) {

            String message = "";
            String primaryButtonText = "";

            // While loading, only the progress bar is shown. The adapter is refreshed only after
            // loading ends.
            if (importing) {
                views.list.setVisibility(View.GONE);
                views.emptyView.setVisibility(View.GONE);
                views.progressBar.setVisibility(View.VISIBLE);
            } else {
                views.list.setVisibility(View.VISIBLE);
                views.emptyView.setVisibility(View.VISIBLE);
                views.progressBar.setVisibility(View.GONE);

                views.adapter.setItems(importFiles);
                boolean isMarketInstalled = Utils.isMarketInstalled(getActivity());

                if (importFiles == null || importFiles.size() == 0) {
                    int appVer = Utils.getInstalledVersion(getActivity(), "com.zenvira.whitenoise.market");
                    // An empty list explains an empty download folder when the market is absent or
                    // at version 830 or later. An installed older version, e.g. 700, gets the
                    // update message instead. The button reads "open market" for isNboUser users
                    // or when the market is installed, otherwise "get market".
                    if (!isMarketInstalled || appVer >= 830) {
                        message = getString(R.string.import_empty_message);
                        primaryButtonText = getString(AppUtils.isNboUser() || isMarketInstalled ? R.string.import_open_market_button : R.string.import_get_market_button);
                    } else {
                        message = getString(R.string.import_update_market_message);
                        primaryButtonText = getString(R.string.import_update_market_button);
                    }

                    views.list.setVisibility(View.GONE);
                    views.emptyView.setVisibility(View.VISIBLE);
                    views.messageView.setText(message);
                    views.primaryButton.setText(primaryButtonText);
                    views.primaryButton.setVisibility(View.VISIBLE);
                    views.secondaryButton.setVisibility(View.GONE);
                } else {
                    views.list.setVisibility(View.VISIBLE);
                    views.emptyView.setVisibility(View.GONE);
                    // Clears the empty view's texts so stale ones don't linger while the list is
                    // shown.
                    views.messageView.setText("");
                    views.primaryButton.setText("");
                }
            }

            Activity activity = getActivity();
            if (activity != null){
                // Forces onCreateMenu to run again, so "Import all" follows the new file count.
                activity.invalidateOptionsMenu();
            }
        }
    }
}
