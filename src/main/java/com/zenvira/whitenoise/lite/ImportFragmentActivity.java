/*
 * Runs the sound import screen: the user confirms an archive, the import cap is checked, and the
 * archive is imported on a worker thread whose outcome comes back to the main thread through a
 * Handler. On success the sound lists are reloaded, the imported scene is found and played through
 * the shared controller, and the archive is deleted. After each outcome, the screen either returns
 * to the main activity or refreshes its list. The controller is created with a service Handler,
 * initialized on create, start and resume, and cleaned up on pause, while mKillAudio decides
 * whether stopping the screen also stops audio.
 */
package com.zenvira.whitenoise.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;
import com.zenvira.library.Event;
import com.zenvira.library.ScreenLockHelper;
import com.zenvira.library.SoundScene;
import com.zenvira.library.WhiteNoiseShare;

import java.io.File;

public class ImportFragmentActivity extends BaseFragmentActivity {
    public static final String TAG = "ImportFragmentActivity";

    private ImportFragment mImportFragment;
    private ATController mController;

    /**
     * Set to true again in every onStart, and cleared when returning to the main activity or on a
     * scheduler update with state 1 and eventAction 3. onStop reads it to decide whether to kill
     * audio.
     */
    private boolean mKillAudio = true;
    private ScreenLockHelper mScreenLockHelper;
    private ProgressDialog mProgressDialog;

    /**
     * Set by a successful import and read only once by returnToMainActivity, which adds the extra
     * and then clears the flag.
     */
    private boolean mDidImportSounds;

    /**
     * The controller receives this Handler and posts service messages to it, each carrying a
     * "message_intent" string in its data bundle.
     */
    private Handler mServiceHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();

            // Messages without a data bundle or without that key are ignored.
            if (data != null && data.containsKey("message_intent")) {

                String msgIntent = data.getString("message_intent");

                // When the service unbinds, the screen reports RESULT_OK and closes.
                if (msgIntent.equals("com.zenvira.whitenoise.lite.UNBIND_SERVICE")) {
                    setResult(RESULT_OK);
                    finish();
                } else if (msgIntent.equals("com.zenvira.whitenoise.lite.EVENTSCHEDULER_UPDATE")) {

                    Event calEvent = (Event) data.get("event");
                    int state = data.getInt("eventState");

                    // Only state 1 combined with eventAction 3 keeps playback alive past onStop.
                    // Any other state or action leaves mKillAudio unchanged.
                    if (state == 1) {
                        int eventAction = calEvent.getBundle().getInt("eventAction");
                        if (eventAction == 3) {
                            mKillAudio = false;
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the ActionBar
        getSupportActionBar().setTitle("Import Sounds");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.import_root);

        this.setTitle(getString(R.string.app_name) + " Import");

        MainDefs.initialize(this);

        // Passing the Handler here routes controller messages to mServiceHandler. init is called
        // again in onStart and onResume.
        mController = ATController.getInstance(this, mServiceHandler);
        mController.init();

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        mScreenLockHelper = new ScreenLockHelper();
        // This receiver is unregistered in onDestroy, so registration and removal must stay
        // paired.
        this.registerReceiver(mScreenLockHelper, screenFilter);

        mImportFragment = (ImportFragment) getSupportFragmentManager().findFragmentById(R.id.ImportFragment);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resetting the flag means a false value from an earlier visit does not carry over.
        mKillAudio = true;

        // onStop may have set mController to null after killing audio, so a fresh instance is
        // fetched here.
        if (mController == null) {
            mController = ATController.getInstance(this, mServiceHandler);
        }

        mController.init();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mController == null) {
            mController = ATController.getInstance(this, mServiceHandler);
        }

        mController.init();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the init call in onResume.
        mController.cleanup();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Audio is killed only when the flag is set and the screen is on, so a stop caused by the
        // screen turning off leaves playback running. The reference is then dropped so it is
        // fetched again later.
        if (mKillAudio) {
            if (mScreenLockHelper.isScreenOn(this)) {
                mController.killaudio();
                mController = null;
            }
        }

        // The activity finishes on every stop, whatever the flag says.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mScreenLockHelper);
    }

    public void returnToMainActivity() {

        // Result code 2 sets this exit apart from RESULT_OK, which is used on service unbind.
        // Clearing mKillAudio stops the onStop caused by this transition from killing playback.
        setResult(2);
        mKillAudio = false;

        Intent intent = new Intent(this, WhiteNoise.class);
        if (mDidImportSounds) {
            intent.putExtra("kiip_award_id", "import_sound");
            mDidImportSounds = false;
        }

        finish();
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The Up button leaves the screen the same way the Back key does.
            case android.R.id.home:

                returnToMainActivity();
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onKeyDown(final int keycode, final KeyEvent event) {

        switch (keycode) {
            // The Menu key falls through to the default handling, while Back is consumed and
            // returns to the main activity.
            case KeyEvent.KEYCODE_MENU:
                break;

            case KeyEvent.KEYCODE_BACK: {
                returnToMainActivity();
                return true;
            }
        }
        return super.onKeyDown(keycode, event);
    }

    /**
     * The import cap is checked when Yes is clicked, not when the dialog opens, so the count
     * reflects any imports done in the meantime.
     */
    public void askImport(final String fileName, final String fullPath) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Import " + fileName + "?");
        builder.setMessage("Would you like to import " + fileName + " into your White Noise Lite library?\n\nSelecting 'Yes' will overwrite any sound included in the bundle that already exists.");

        final Context activity = this;
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Once the count equals or exceeds MAX_IMPORTS, an error dialog is shown instead
                // of importing. Otherwise the background import starts.
                if (WhiteNoiseShare.getImportCount(activity) >= WhiteNoiseShare.MAX_IMPORTS) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Import Error");
                    builder.setMessage("You currently have the maximum allowed imported sounds (" + WhiteNoiseShare.MAX_IMPORTS + ").\n\nUpgrade to the full version to remove this limitation or delete sounds and try again.");
                    builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is set so that leaving for the browser stops audio in
                            // onStop, provided the screen is on.
                            mKillAudio = true;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/whitenoise"));
                            startActivity(intent);
                        }
                    });
                    builder.setNeutralButton("OK", null);

                    builder.create().show();

                } else {

                    startImportBackground(fileName, fullPath);

                }
            }
        });
        builder.setNegativeButton("No", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The Handler is created on the calling UI thread, so all result handling runs there. The
     * worker posts arg1 0 with the imported SoundScene, or arg1 1 with the exception message.
     */
    private void startImportBackground(final String fullFileName, final String fullPath) {

        showProgressDialog(fullFileName);

        final Context activity = this;
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                if (msg.arg1 == 0) {

                    // Import succeeded
                    mDidImportSounds = true;

                    closeProgressDialog();

                    SoundScene scene = (SoundScene) msg.obj;
                    SoundScene[] sounds = null;

                    // We start the music immediately if we can find the sound
                    // we just imported
                    MainDefs.loadSounds(activity);
                    MainDefs.loadFavorites(activity);
                    MainDefs.loadMixes(activity);
                    // Content type 0 selects the "sounds" list and 1 selects "mixes". The
                    // controller's active list is switched before the index is chosen, so the
                    // index refers to that list.
                    if (scene.getContentType() == 0) {
                        if (mController != null) mController.setActiveList("sounds");
                        sounds = MainDefs.getScenesForList("sounds");
                    } else if (scene.getContentType() == 1) {
                        if (mController != null) mController.setActiveList("mixes");
                        sounds = MainDefs.getScenesForList("mixes");
                    }

                    // Now search to see if we actually added this sound
                    SoundScene nextSound = null;
                    // Linear search using equals. At the first match, for example at index 4,
                    // setCurrentSound(4) is called and playback starts. With no controller,
                    // nothing plays.
                    for (int i = 0; i < sounds.length; i++) {

                        nextSound = sounds[i];
                        if (nextSound.equals(scene) && mController != null) {
                            // Got it!
                            mController.setCurrentSound(i);
                            mController.playSound();
                            break;
                        }

                    }

                    // Delete the archive file
                    File file = new File(fullPath);
                    // The archive is deleted only after a successful import, so a failed archive
                    // stays available to retry.
                    file.delete();

                } else if (msg.arg1 == 1) {

                    closeProgressDialog();

                    // Import failed - Show error
                    String failMessage = (String) msg.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Error Importing");
                    builder.setMessage("White Noise failed to import " + fullFileName + ".\n\n" + failMessage);
                    builder.setNeutralButton("Ok", null);
                    Dialog failDialog = builder.create();
                    failDialog.show();

                    Log.d(TAG, "Error importing: " + failMessage);

                }

                // Leave when nothing is left to import, otherwise refresh the list
                if (!WhiteNoiseShare.hasImportsAvailable(getApplicationContext())) {
                    returnToMainActivity();
                } else {
                    mImportFragment.refreshList();
                }
            }

        };

        Runnable importRunnable = new Runnable() {

            @Override
            public void run() {

                try {

                    SoundScene scene = WhiteNoiseShare.importArchive(activity, fullPath);
                    Message message = handler.obtainMessage();
                    message.arg1 = 0;
                    message.obj = scene;

                    handler.sendMessage(message);

                } catch (Exception ex) {

                    Message message = handler.obtainMessage();
                    message.arg1 = 1;
                    message.obj = ex.getMessage();

                    handler.sendMessage(message);

                }
            }

        };

        try {
            Thread importThread = new Thread(importRunnable);
            importThread.start();
            // Waits at most 100 ms on the UI thread. The import keeps running afterwards and its
            // result still arrives through the Handler.
            importThread.join(100);
        } catch (Exception ex) {
            // Reached if the join is interrupted. The worker thread is unaffected.
            Log.e(TAG, "Error joining import thread.");
        }
    }

    private void showProgressDialog(String soundName) {
        // A new dialog is created on each call and replaces the previous reference.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Importing " + soundName + "...");
        mProgressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled, so only closeProgressDialog removes it once the import
        // finishes.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void closeProgressDialog() {

        try {

            // The null check and reset make repeated calls harmless. Any exception from dismiss is
            // swallowed.
            if (mProgressDialog != null) {

                mProgressDialog.dismiss();
                mProgressDialog = null;

            }

        } catch (Exception ex) {

            // Don't care
        }
    }
}
