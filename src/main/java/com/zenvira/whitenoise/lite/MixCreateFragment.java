/*
 * Lets the user pick two to five single sounds from the "sounds" list and saves them as a new mix.
 * The list adapter owns the check state and reports each change through a listener that keeps
 * mSelectedSounds in step and enforces the five-sound limit. The Save menu item checks the count,
 * builds one SoundScene from the first SoundInfo of each selection and passes it to
 * generateAndPlay. That method shows a blocking progress dialog and stores the mix and its picture
 * on a worker thread. A Handler on the UI thread then either plays the new mix through the
 * Controller and closes the screen, or shows an error dialog.
 */
package com.zenvira.whitenoise.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvira.library.SoundInfo;
import com.zenvira.library.SoundInfoUtils;
import com.zenvira.library.SoundScene;

import java.util.ArrayList;
import java.util.Collections;

public class MixCreateFragment extends SherlockListFragment {

    public static final String TAG = "MixCreateFragment";

    /**
     * Scenes currently checked, kept in check order until sorted at save time. Only the listener
     * in refreshAdapter adds to it, and that listener refuses a sixth entry. It is cleared by
     * refreshAdapter and after each hand-off to generateAndPlay.
     */
    private ArrayList<SoundScene> mSelectedSounds = new ArrayList<SoundScene>();
    /**
     * Non-null only while a save is running; closeProgressDialog sets it back to null.
     */
    private ProgressDialog mProgressDialog;
    /**
     * May stay null; the save handler then stores the mix but skips playback.
     */
    private Controller mController;

    /**
     * Sets the controller that will handle sound playback.
     *
     * @param controller The Controller to interact with audio engine.
     */
    public void setController(Controller controller) {
        mController = controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called and the Save item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment machinery adds the returned view to the
        // container; the layout root must be a LinearLayout or the cast fails.
        LinearLayout mainView = (LinearLayout) inflater.inflate(R.layout.mix_create, container, false);
        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the fragment rebuilds the list and drops any
        // earlier selection.
        refreshAdapter();
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                MixCreateAdapter adapter = (MixCreateAdapter) getListView().getAdapter();
                // Only the adapter's checked state is changed here; mSelectedSounds is updated
                // through the listener registered in refreshAdapter.
                adapter.toggleCheckedForSoundAtPos(pos);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closing the dialog here keeps it from outliving the visible fragment if the fragment
        // stops before the save finishes.
        closeProgressDialog();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items added by others are removed before inflating, so only this fragment's menu shows.
        menu.clear();
        inflater.inflate(R.menu.mix_create, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.Menu_Save: {
                // Check if there's enough selected to make a mix
                if (mSelectedSounds.size() < 2) {
                    // With 0 or 1 sounds selected this dialog gets no error_title argument, so its
                    // title is null.
                    MixErrorDialogFragment mixError = new MixErrorDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("error_message", "Please select at least 2 sounds.");
                    mixError.setArguments(args);
                    mixError.show(getFragmentManager(), "MixError");
                } else if (mSelectedSounds.size() <= 5) {
                    // Sorting by SoundScene's natural ordering means the same set of sounds gives
                    // the same sound order, whatever order they were checked in.
                    Collections.sort(mSelectedSounds);
                    SoundScene mixScene = new SoundScene();
                    for (SoundScene scene : mSelectedSounds) {
                        // Each entry of the sounds list is treated as a one-sound scene, so only
                        // its first SoundInfo goes into the mix.
                        SoundInfo info = scene.getAllSounds()[0];
                        mixScene.addSound(info);
                    }

                    generateAndPlay(mixScene);
                    // The list is cleared right after the hand-off; mixScene already holds the
                    // SoundInfo objects it needs.
                    mSelectedSounds.clear();
                } else {
                    // Reached with six or more selected; the message matches the listener's limit
                    // check.
                    MixErrorDialogFragment mixError = new MixErrorDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("error_message", "Mixes can have a maximum of 5 sounds. Remove some and try again.");
                    args.putString("error_title", "Mix Error");
                    mixError.setArguments(args);
                    mixError.show(getFragmentManager(), "MixError1");
                }
                // Save counts as handled whether or not a mix was made.
                return true;
            }
            default:
                return false;
        }

    }

    /**
     * Rebuilds the adapter from the current "sounds" list. The selection is reset here.
     */
    public void refreshAdapter() {
        // A new adapter starts with nothing checked, so the selection list is emptied to match.
        mSelectedSounds.clear();
        SoundScene[] singleSounds = MainDefs.getScenesForList("sounds");
        final MixCreateAdapter adapter = new MixCreateAdapter(getActivity(), singleSounds);
        adapter.setMixCreateListener(new MixCreateAdapter.MixCreateListener() {
            @Override
            public void soundInfoSelectionChanged(SoundScene info, boolean isSelected) {
                if (isSelected) {
                    // Limit the number of sounds that can be in a scene to 5
                    if (mSelectedSounds.size() + 1 > 5) {
                        MixErrorDialogFragment mixError = new MixErrorDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("error_message", "Mixes can have a maximum of 5 sounds. Remove some and try again.");
                        args.putString("error_title", "Mix Error");
                        mixError.setArguments(args);
                        mixError.show(getFragmentManager(), "MixError1");
                        adapter.setSoundInfoSelected(info, false);
                    } else if (!mSelectedSounds.contains(info)) {
                        mSelectedSounds.add(info);
                    }
                } else {
                    // Removing a scene that is not in the list leaves the list unchanged.
                    mSelectedSounds.remove(info);
                }
            }
        });
        getListView().setAdapter(adapter);
    }

    public void generateAndPlay(final SoundScene scene) {
        // Must run on the UI thread: the dialog is shown there, and the Handler below binds to
        // that thread's looper so its callback can update views.
        showProgressDialog();
        // Save the mix and generate its picture on a background thread
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // arg1 0 is a successful save; any other value reports an error.
                if (message.arg1 == 0) {
                    // Dismissed before playback, so the dialog closes whether or not a controller
                    // is set.
                    closeProgressDialog();

                    // The mixes list is re-read after the save and its last index is played; for
                    // example, index 3 when it now holds four mixes.
                    SoundScene[] scenes = MainDefs.getScenesForList("mixes");
                    if (mController != null) {
                        mController.setActiveList("mixes");
                        mController.setCurrentSound(scenes.length - 1);
                        mController.playSound();
                    }

                    // The hosting activity must be a CatalogFragmentActivity, or this cast fails.
                    CatalogFragmentActivity cfa = (CatalogFragmentActivity) getActivity();
                    cfa.dismissMixCreate();
                } else {
                    // The exception text in msg.obj is not shown; the user sees a fixed message.
                    closeProgressDialog();
                    MixErrorDialogFragment mixError = new MixErrorDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("error_message", "Unable to create mix.");
                    args.putString("error_title", "Mix Error");
                    mixError.setArguments(args);
                    mixError.show(getFragmentManager(), "MixError2");
                }
            }
        };

        Runnable importRunnable = new Runnable() {
            @Override
            public void run() {
                // Any exception from either step is caught and turned into an arg1 of 1, so each
                // run sends exactly one message to the handler.
                try {
                    // Add scene to list
                    MainDefs.addSceneToList(getActivity(), "mixes", scene);

                    // Pre-generate the bitmap.
                    SoundInfoUtils.getPictureForScene(getActivity(), scene);

                    Message msg = handler.obtainMessage();
                    msg.arg1 = 0;
                    msg.obj = scene;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = handler.obtainMessage();
                    msg.arg1 = 1;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                }
            }
        };

        try {
            Thread importThread = new Thread(importRunnable);
            importThread.start();
            // The UI thread waits at most 100 ms for the worker and then returns; completion is
            // reported only through the handler.
            importThread.join(100);
        } catch (Exception e) {
            // Failures while starting the thread or waiting for it are only logged.
            Log.e(TAG, "Error joining import thread.");
        }
    }

    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Creating Mix...");
        mProgressDialog.setIndeterminate(true);
        // Not cancelable, so the dialog stays up until the handler or onStop closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void closeProgressDialog() {
        // Dismiss errors, such as a window that is already gone, are swallowed.
        try {
            // The null check makes repeated calls harmless, for example onStop after the handler
            // has already closed the dialog.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            // ignore anything
        }
    }

    /**
     * Shows a one-button alert built from its arguments; callers must set arguments before show,
     * because onCreateDialog reads them without a null check.
     */
    public static class MixErrorDialogFragment extends DialogFragment {

        private String mErrorMessage = "An error has occurred.";
        private String mErrorTitle = "";

        /**
         * Creates the dialog fragment
         *
         * @param savedInstanceState stored state
         * @return Dialog instance.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The field defaults are overwritten here; a missing key gives null, so a caller that
            // leaves out error_title gets no title text.
            mErrorMessage = getArguments().getString("error_message");
            mErrorTitle = getArguments().getString("error_title");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mErrorTitle);
            builder.setMessage(mErrorMessage);
            builder.setPositiveButton("OK", null);
            return builder.create();
        }
    }
}
