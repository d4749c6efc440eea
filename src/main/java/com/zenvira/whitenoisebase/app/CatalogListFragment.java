/*
 * Shows one of three scene catalogs (sounds, mixes or playlist) in a reorderable list, picking
 * which one from the list tag in the fragment arguments. Every change goes through the shared
 * WhiteNoiseEngine: taps play or stop a scene, drops reorder it, and long presses or settings
 * buttons open an options dialog that leads to the edit, remove, export or duration handlers. Each
 * change ends in refreshAdapter, which rebuilds the adapter from the engine's current scenes and
 * keeps the scroll position. Exports run on a worker thread and report back through a Handler,
 * which closes the progress dialog and then shows a result dialog or an email chooser. mListView
 * exists only between onCreateView and onDestroyView, so the refresh methods do nothing outside
 * that window.
 */
package com.zenvira.whitenoisebase.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvira.library.DurationPickerDialog;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.recorder.RecorderActivity;
import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoisebase.SoundScene;
import com.zenvira.whitenoisebase.WhiteNoiseEngine;
import com.zenvira.whitenoisebase.WhiteNoiseShare;
import com.zenvira.whitenoisebase.adapter.BaseSoundSceneAdapter;

import java.io.File;
import java.util.ArrayList;

public class CatalogListFragment extends SherlockListFragment {

    public static final String TAG = "CatalogListFragment";
    /**
     * Set in onCreateView and cleared in onDestroyView; refreshAdapter and invalidateViews check
     * it for null, so they are no-ops while no view exists.
     */
    private TouchInterceptor mListView;
    /**
     * Compared case-insensitively against "SoundTab", "MixTab" and "PlaylistTab" throughout; a
     * value matching none of them makes most handlers skip their work.
     */
    private String mListTag;
    /**
     * Holds the dialog shown during an export; closeProgressDialog dismisses it and sets it back
     * to null.
     */
    private ProgressDialog mProgressDialog;

    /**
     * onCreate overwrites mListTag from the arguments, so a value set here only lasts if it is set
     * after onCreate.
     */
    public void setListTag(String tag) {
        mListTag = tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "listTag" argument falls back to the sounds tab.
        mListTag = getArguments().getString("listTag");
        if( mListTag == null ) {
            mListTag = "SoundTab";
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // The cast relies on catalog_list_fragment using a TouchInterceptor for android.R.id.list.
        // The listeners are set again on every start, and each one replaces the previous listener.
        TouchInterceptor lv = (TouchInterceptor)getListView();

        lv.setDropListener(new TouchInterceptor.DropListener() {

            public void drop(int from, int to) {

                Log.d(TAG, "From: " + from + " to: " + to);
                // Maps the tab to the engine's list name. Any tag other than SoundTab or MixTab
                // maps to "playlist".
                String list;
                if( mListTag.equalsIgnoreCase("SoundTab")) {
                    list = "sounds";
                } else if( mListTag.equalsIgnoreCase("MixTab")) {
                    list = "mixes";
                } else {
                    list = "playlist";
                }

                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                engine.moveSceneInList(from, to, list);
                // Rebuilds the adapter so the rows show the engine's new order after the move.
                refreshAdapter();

            }

        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> l, View view, int pos, long id) {

                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

                String activeList = engine.getActiveList();
                String selectedList = "";
                // The row id is used as the scene index inside the engine list, while pos is
                // checked against the scene count.
                int selectedIndex = (int)id;
                int activeIndex = engine.getActiveIndex();
                boolean stopped = false;

                if( mListTag.equalsIgnoreCase("SoundTab")) {
                    SoundScene[] singleScenes = engine.getScenesForList("sounds");
                    // A position at or past the number of sound scenes is the trailing row, which
                    // opens a web page in the browser instead of playing anything.
                    if( pos >= singleScenes.length ) {
                        String url = "http://sounds.example/blog/";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        return;
                    }
                    selectedList = "sounds";
                } else if( mListTag.equalsIgnoreCase("MixTab")) {
                    SoundScene[] mixScenes = engine.getScenesForList("mixes");
                    // The matching trailing row on the mixes tab opens mix creation instead.
                    if( pos >= mixScenes.length ) {
                        CatalogFragmentActivity a = (CatalogFragmentActivity)getActivity();
                        a.showMixCreate(null);
                        return;
                    }
                    selectedList = "mixes";
                } else if( mListTag.equalsIgnoreCase("PlaylistTab")) {
                    selectedList = "playlist";
                }

                // Check if we need to stop current scene
                if( activeList.equalsIgnoreCase(selectedList) ) {
                    if( activeIndex == selectedIndex  ) {
                        if( engine.isPlaying() ) {
                            stopped = true;
                            engine.stopSound();
                        }
                    }
                }

                if( stopped == false ) {
                    engine.setActiveList(selectedList);
                    engine.setActiveIndex(selectedIndex);
                    engine.playSound();
                }

                refreshAdapter();
            }

        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The press is consumed for all three known tabs, even when a sound is not
                // removable and no dialog opens. Only an unknown tag returns false.
                boolean handled = true;

                // The adapter's item at this position is expected to be a SoundScene.
                SoundScene scene = (SoundScene) parent.getItemAtPosition(position);

                if( mListTag.equalsIgnoreCase("SoundTab") ) {

                    if( scene.isRemovable() ) {
                        handleSettingsButton(scene);
                    }

                } else if( mListTag.equalsIgnoreCase("MixTab") ) {

                    handleSettingsButton(scene);

                } else if( mListTag.equalsIgnoreCase("PlaylistTab") ) {

                   handleSettingsButton(scene);

                } else {
                    handled = false;
                }

                return handled;
            }
        });

    }

    @Override
    public void onResume() {

        super.onResume();

        // Rebuilding on every resume makes the list reflect playback or list changes made while
        // the fragment was in the background.
        refreshAdapter();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onStop() {

        super.onStop();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Each tab inflates its own menu resource. Unknown tags add no items.
        if( mListTag.equalsIgnoreCase("SoundTab") ) {

            inflater.inflate(R.menu.catalog_sounds, menu);

        } else if( mListTag.equalsIgnoreCase("MixTab") ) {

            inflater.inflate(R.menu.catalog_mixes, menu);

        } else if( mListTag.equalsIgnoreCase("PlaylistTab") ) {

            inflater.inflate(R.menu.catalog_playlist,menu);

        }

    }

    /**
     * Returning false for unknown ids lets the hosting activity or other fragments handle the
     * item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        int itemId = item.getItemId();
        if( itemId == R.id.Menu_AddMix ) {

            CatalogFragmentActivity c = (CatalogFragmentActivity) getSherlockActivity();
            c.showMixCreate(null);

        } else if( itemId == R.id.Menu_Download) {

            Utils.openMarket(getActivity(), null);

        } else {
            handled = false;
        }

        return handled;

    }

    /**
     * Redraws the existing rows without replacing the adapter. The first visible position and its
     * pixel offset are saved first, so the scroll does not jump.
     */
    public void invalidateViews() {

        if( mListView != null ) {
            int visiblePos = mListView.getFirstVisiblePosition();
            View firstView = mListView.getChildAt(0);
            int top = 0;
            if( firstView != null ) {
                top = firstView.getTop();
            }
            mListView.invalidateViews();
            mListView.setSelectionFromTop(visiblePos, top);
        }

    }

    /**
     * Creates a new BaseSoundSceneAdapter from the engine's current list for this tab and sets
     * per-tab display flags. Only the playlist tab shows play lengths, and only the sounds tab
     * limits settings to removable scenes.
     */
    public void refreshAdapter() {

        if( mListView != null ) {
            SoundScene[] scenes = null;
            boolean showSettings = false;
            boolean settingsRemovableOnly = false;
            boolean showFavorites = false;
            boolean showTimeView = false;
            boolean showPlayStats = false;
            boolean showPlayIcon = false;
            boolean showDescription = false;

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
            String activeList = engine.getActiveList();

            if( mListTag.equalsIgnoreCase("SoundTab") ) {

                scenes = engine.getScenesForList("sounds");
                showSettings = false;
                showFavorites = true;
                showTimeView = false;
                showPlayStats = true;
                settingsRemovableOnly = true;
                showDescription = true;
                // The play icon appears only when the engine's active list belongs to this tab.
                // Playback from "favorites" counts for both the sounds and mixes tabs.
                if( activeList.equalsIgnoreCase("sounds") || activeList.equalsIgnoreCase("favorites") ) {
                    showPlayIcon = true;
                } else {
                    showPlayIcon = false;
                }

            } else if( mListTag.equalsIgnoreCase("MixTab") ) {

                scenes = engine.getScenesForList("mixes");
                showSettings = true;
                showFavorites = true;
                showPlayStats = true;
                showTimeView = false;
                showDescription = true;
                if( activeList.equalsIgnoreCase("mixes") || activeList.equalsIgnoreCase("favorites") ) {
                    showPlayIcon = true;
                } else {
                    showPlayIcon = false;
                }

            } else if( mListTag.equalsIgnoreCase("PlaylistTab") ) {

                    scenes = engine.getScenesForList("playlist");
                    showSettings = true;
                    showFavorites = false;
                    showPlayStats = false;
                    showTimeView = true;
                    showDescription = false;
                    // The playlist tab shows the icon only while the playlist itself is the active
                    // list.
                    showPlayIcon = activeList.equalsIgnoreCase("playlist") ? true : false;
            }

            BaseSoundSceneAdapter adapter = new BaseSoundSceneAdapter(getActivity(), scenes);
            adapter.setShowFavorites(showFavorites);
            adapter.setShowSettings(showSettings);
            adapter.setSettingsRemovableOnly(settingsRemovableOnly);
            adapter.setShowPlayLength(showTimeView);
            adapter.setShowPlayTimeStats(showPlayStats);
            adapter.setShowPlayIcon(showPlayIcon);
            adapter.setShowDescription(showDescription);
            // The settings listener is attached only when settings are shown, which happens on the
            // mixes and playlist tabs.
            if( showSettings ) {

                adapter.setOnSettingsClickedListener(new BaseSoundSceneAdapter.OnSettingsClickedListener() {
                    @Override
                    public void onSettingsClicked(SoundScene scene) {

                        if (mListTag.equalsIgnoreCase("SoundTab")) {

                            if (scene.isRemovable()) {
                                handleSettingsButton(scene);
                            }

                        } else {

                            handleSettingsButton(scene);

                        }

                    }
                });

            }

            // The scroll state is captured before setListAdapter, which resets the list. For
            // example, a first visible row of 5 with its top at -20 pixels is restored to that
            // exact spot afterwards.
            int visiblePos = mListView.getFirstVisiblePosition();
            View firstView = mListView.getChildAt(0);
            int top = 0;
            if( firstView == null ) {
                top = 0;
            } else {
                top = firstView.getTop();
            }

            setListAdapter(adapter);
            mListView.setSelectionFromTop(visiblePos,top);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout root must be a LinearLayout, and the list must use android.R.id.list so the
        // list fragment can find it.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.catalog_list_fragment, container, false);

        mListView = (TouchInterceptor)root.findViewById(android.R.id.list);

        return root;

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Dropping the reference turns later refreshes into no-ops until a new view is created.
        mListView = null;

    }

    /**
     * Removes the scene through the tab-specific rules in stopAndRemoveScene and then rebuilds the
     * list.
     */
    private void handleRemoveScene(SoundScene s) {
        stopAndRemoveScene(s);
        refreshAdapter();
    }

    /**
     * Edit behaves differently per tab: mixes open mix settings, playlist entries get a duration
     * picker, and recorded sounds open the recorder.
     */
    private void handleEditScene(final SoundScene scene) {

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

        if( mListTag.equalsIgnoreCase("MixTab") ) {

            // Only mixes with content type 1 are handled; other content types do nothing.
            if( scene.getContentType() == 1 ) {

                int pos = engine.findIndexForScene(scene,"mixes");
                // Makes sure the edited mix is playing before its settings open. If the mix is
                // already the current, playing scene it is not restarted; otherwise it becomes
                // active and plays.
                if( !engine.getActiveList().equalsIgnoreCase("mixes") ) {
                    engine.setActiveList("mixes");
                    engine.setActiveIndex(pos);
                    engine.playSound();
                } else {
                    int currentSound = engine.getActiveIndex();
                    SoundScene[] scenes= engine.getScenesForList("mixes");
                    SoundScene currentScene = scenes[currentSound];
                    if( !currentScene.equals(scene) || !engine.isPlaying() ) {
                        engine.setActiveIndex(pos);
                        engine.playSound();
                    }
                }
                CatalogFragmentActivity activity = (CatalogFragmentActivity) getActivity();
                activity.showMixSettings(scene);
            }

        } else if( mListTag.equalsIgnoreCase("PlaylistTab") ) {

            int playLength = scene.getPlayLength();
            // Splits the stored seconds into hours and minutes for the picker. For example, 5400
            // gives hours 1 and minutes (5400 - 3600) / 60 = 30. Leftover seconds are dropped.
            int hours = playLength/60/60;
            int minutes = (playLength - (hours * 60 * 60))/60;
            DurationPickerDialog dialog = new DurationPickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                // Only the first callback is handled
                private int mCallCount = 0;

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    // Only the first time-set callback applies a value; any later ones from the
                    // same dialog are ignored.
                    if( mCallCount == 0 ) {
                        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                        // For example, 1 h 15 min gives 4500 seconds. A zero duration becomes 60
                        // seconds, so an entry never gets zero length. Playlist events are
                        // recalculated afterwards because their timing depends on these lengths.
                        int secs = (hourOfDay * 60 * 60) + (minute * 60);
                        if( secs == 0 ) {
                            secs = 60;
                        }
                        Log.d(TAG, "Setting play length of " + secs + " seconds for scene " + scene.getLabel());
                        scene.setPlayLength(secs);
                        refreshAdapter();
                        engine.recalculatePlaylistEvents();
                    }

                    mCallCount++;

                }

            },hours, minutes, true);

            dialog.show();

        } else if (mListTag.equalsIgnoreCase("SoundTab")) {

            // On the sounds tab only recordings can be edited. The recorder receives the scene's
            // UUID under "soundId".
            if (scene.isRecording() == false) {

                Log.e(TAG, "Edit sound failed. Scene is not a recording.");

            } else {

                Intent i = new Intent(getActivity(), RecorderActivity.class);
                i.putExtra("soundId", scene.getUUID());
                startActivity(i);

            }

        }

    }

    private void handleExportScene(SoundScene scene, boolean email) {

        // Non-removable scenes are ignored without any message.
        if( scene.isRemovable() ) {
            exportSoundScene(scene,email);
        }

    }

    /**
     * Builds the option labels from the tab, the engine's export flags and whether the scene is a
     * recording. For example, a non-recorded sound with single exporting on gets three items: both
     * exports and Remove. The click handler dispatches on the label text, so labels here and there
     * must match exactly.
     */
    private void handleSettingsButton( final SoundScene scene ) {

        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        boolean mixExporting = engine.isMixExportingEnabled();
        boolean singleExporting = engine.isSingleExportingEnabled();
        boolean recording = scene.isRecording();

        final ArrayList<CharSequence> listItems = new ArrayList<CharSequence>();
        if( mListTag.equalsIgnoreCase("MixTab") ) {

            if( mixExporting ) {
                listItems.add("Edit");
                listItems.add("Export to SD Card");
                listItems.add("Export and Email");
                listItems.add("Remove");
            } else {
                listItems.add("Edit");
                listItems.add("Remove");
            }
        } else if( mListTag.equalsIgnoreCase("PlaylistTab") ) {

            listItems.add("Set Duration");
            listItems.add("Remove");

        } else if( mListTag.equalsIgnoreCase("SoundTab") ) {

            if( singleExporting ) {

                if( recording ) {
                    listItems.add("Edit");
                    listItems.add("Export to SD Card");
                    listItems.add("Export and Email");
                    listItems.add("Remove");
                } else {
                    listItems.add("Export to SD Card");
                    listItems.add("Export and Email");
                    listItems.add("Remove");
                }

            } else {

                if( recording ) {
                    listItems.add("Edit");
                    listItems.add("Remove");
                } else {
                    listItems.add("Remove");
                }

            }
        }

        // The array passed to toArray is sized to the list, so the returned array holds exactly
        // the labels in order.
        CharSequence[] items = new CharSequence[listItems.size()];
        items = listItems.toArray(items);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Options");
        builder.setItems(items,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both "Edit" and "Set Duration" go to handleEditScene, which picks its behavior
                // from the tab rather than the label.
                String selectedItem = listItems.get(i).toString();

                if (selectedItem.equalsIgnoreCase("Edit")) {
                    // Edit
                    handleEditScene(scene);

                } else if (selectedItem.equalsIgnoreCase("Remove")) {
                    // Remove
                    handleRemoveScene(scene);

                } else if (selectedItem.equalsIgnoreCase("Export and Email")) {
                    // Export and Email
                    handleExportScene(scene, true);

                } else if (selectedItem.equalsIgnoreCase("Export to SD Card")) {
                    // Export to SD
                    handleExportScene(scene, false);

                } else if (selectedItem.equalsIgnoreCase("Set Duration")) {
                    // Set duration
                    handleEditScene(scene);
                }
            }
        });

        builder.create().show();
    }

    /**
     * Mixes and removable sounds are deleted through the engine. On the playlist tab the scene is
     * only taken out of the "playlist" list. Non-removable sounds are logged and kept.
     */
    public void stopAndRemoveScene(SoundScene scene) {

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

        if( mListTag.equalsIgnoreCase("MixTab") ) {

            engine.removeScene(scene,true);
            refreshAdapter();

        } else if( mListTag.equalsIgnoreCase("SoundTab") ) {

            if( scene.isRemovable() == false ) {
                Log.e(TAG, "Attempted to remove non removable scene: " + scene.getLabel());
            } else {
                engine.removeScene(scene,true);
                refreshAdapter();
            }

        } else if( mListTag.equalsIgnoreCase("PlaylistTab") ) {

            engine.removeSceneFromList(scene, "playlist");
            refreshAdapter();
        }

    }

    /**
     * Only logs and hands off to the background export; the email flag decides what happens after
     * the export succeeds.
     */
    private void exportSoundScene(final SoundScene scene, final boolean sendEmail) {

        Log.d(TAG, "Export sound scene: " + scene.getLabel() + " send email: " + sendEmail);

        startExportBackground(scene, sendEmail);

    }

    private void showEmailChooser(SoundScene scene, File f) {

        // The body is HTML and is converted with Html.fromHtml before it is placed in the intent,
        // so the link shows as clickable text.
        final String message = scene.getLabel() + " was shared with you from " + Utils.getAppName(getActivity()) + ".<br /><br />Visit <a href=\"" + AppDefs.SHARE_URL + "\">http://listen.example/download</a> " +
                "  to download the app and start listening.<br />";


        // The exported file is attached as a file URI with a custom MIME type, and the chooser
        // lets the user pick the sending app. The scene label is the subject.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(f);
        sendIntent.setType("application/whitenoise");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, scene.getLabel());
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(sendIntent, "Send via..."));

    }

    private void sendEmailWithScene(final SoundScene scene, final String path) {

        Log.d(TAG, "Sending email with path: " + path);
        final File file = new File(path);
        // Warn before emailing archives larger than 1 MB
        if( file.length() > 1048576L ) {
            String tempPath = path.substring(path.lastIndexOf("/") + 1);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Large Backup");
            builder.setMessage(tempPath + " is large and may be difficult to Email. Continue with Email?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showEmailChooser(scene, file);
                }
            });
            builder.setNegativeButton("No", null);
            builder.create().show();
        } else {
            showEmailChooser(scene,file);
        }


    }

    /**
     * The progress dialog appears before the worker starts. The worker posts what 0 with the file
     * path, or what 1 with the exception message. The Handler is bound to the calling thread's
     * looper, so handleMessage runs there.
     */
    private void startExportBackground(final SoundScene scene, final boolean sendEmail) {

        showProgressDialog(scene.getLabel());

        final Handler exportHandler = new Handler() {
            public void handleMessage(Message msg) {

                closeProgressDialog();

                // The fragment may have been detached while the export ran. In that case no dialog
                // is built, though the progress dialog is still closed first.
                if( getActivity() == null ) {
                    return;
                }

                if( msg.what == 0 ) {
                    Log.d(TAG, "Export success.");
                    if (sendEmail == false) {
                        String filePath = (String)msg.obj;
                        // The path must contain "ZENVIRA". The message shows only the part from its
                        // last occurrence onward, prefixed with "SDCard/".
                        filePath = filePath.substring(filePath.lastIndexOf("ZENVIRA"));
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Export Success");
                        builder.setMessage(scene.getLabel() + " successfully saved to SDCard/" + filePath);
                        builder.setNeutralButton(android.R.string.ok, null);
                        builder.create().show();
                    } else {
                        sendEmailWithScene(scene, (String) msg.obj);
                    }
                } else {
                    // The failure text is the exception's message. String concatenation shows a
                    // null message as "null".
                    String msgData = (String) msg.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Error Exporting");
                    builder.setMessage("Failed to export " + scene.getLabel() + ".\n\n" + msgData);
                    builder.setNeutralButton(android.R.string.ok, null);
                    builder.create().show();
                    Log.d(TAG, "Export failed: " + msgData);
                }
            }
        };

        final Runnable exportRunnable = new Runnable() {
            public void run() {

                String filePath = "";

                try {
                    // getActivity() is read on the worker thread, when the export runs.
                    filePath = WhiteNoiseShare.exportSoundScene(getActivity(),scene);
                    Message msg = exportHandler.obtainMessage();
                    msg.what = 0;
                    msg.obj = filePath;
                    exportHandler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = exportHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = e.getMessage();
                    exportHandler.sendMessage(msg);
                }

            }
        };

        try {
            Thread exportThread = new Thread(exportRunnable);
            exportThread.start();
            // The join waits at most 100 ms and then returns whether or not the export has
            // finished. The result always arrives through the Handler.
            exportThread.join(100);

        } catch (Exception ex) {
            Log.e(TAG, "Error joining import thread.");
        }

    }

    /**
     * Each call replaces the stored dialog. Because it is not cancelable, only closeProgressDialog
     * removes it.
     */
    private void showProgressDialog(String fileName) {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Exporting " + fileName + "...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Setting the field to null makes repeated calls harmless, and exceptions from dismiss are
     * swallowed.
     */
    private void closeProgressDialog() {
        try {
            if( mProgressDialog != null ) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception ex) {
            // Do nothing
        }
    }

}
