/*
 * Turns app-wide broadcasts into overridable hook methods for subclasses, and runs the import of
 * sound and mix archives, both one at a time and in batches. The engine receiver and the app-state
 * receiver live from onCreate to onDestroy, while the service receiver lives only from onStart to
 * onStop. Imports run off the UI thread, and their results are posted back to the UI thread and
 * passed to every listener in _importsListeners; the activity adds itself to that list in
 * onCreate, so its own onImport* methods always take part. The progress dialog state
 * (mImportProgressDialog, _progressRun, _progressHandle) is shared between showProgressDialog and
 * closeProgressDialog. mResolvingMissingSounds carries state from resolveMissingSounds to the next
 * onImportBatchComplete.
 */
package com.zenvira.whitenoise.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.localization.Localization;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base activity that listens for engine, app state and service broadcasts and
 * handles importing sounds and mixes.
 */
public class CoreActivity extends AppCompatActivity implements EngineBroadcastReceiver.EngineBroadcastListener, WhiteNoiseShare.ImportCompleteListener {
	public static final String TAG = "CoreActivity";

	/**
	 * Result code handed back to the calling activity on exit; onActivityResult finishes any
	 * activity that receives it. It differs from the platform's RESULT_OK (-1) and RESULT_CANCELED
	 * (0), so it cannot be mistaken for either.
	 */
	public static final int RESULT_EXIT = -5;

	/**
	 * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager; null
	 * once destroyed.
	 */
	private AppStateReceiver mAppStateReceiver;
	private EngineBroadcastReceiver mEngineReceiver;
	/**
	 * A new instance is created on each onStart and dropped on onStop, so service hooks fire only
	 * while the activity is started.
	 */
	private ServiceReceiver mServiceReceiver;
    /**
     * Created lazily by the delayed _progressRun on the main thread; null whenever no dialog is on
     * screen, which showProgressDialog uses to choose between updating and scheduling.
     */
    private ProgressDialog mImportProgressDialog;
    /**
     * Set to true only by resolveMissingSounds just before it asks for a batch import. It is
     * cleared by the dialog's cancel paths or consumed by onImportBatchComplete, which then
     * restarts playback of the current mix.
     */
    private boolean mResolvingMissingSounds = false;

    /**
     * Every listener here receives each single and batch import result and exception. The notify
     * methods walk it by index on the UI thread.
     */
    private final List<WhiteNoiseShare.ImportCompleteListener> _importsListeners = new ArrayList<>();
    /**
     * Pending runnable that creates the progress dialog; non-null from scheduling until
     * closeProgressDialog clears it, even after it has run.
     */
    private Runnable _progressRun = null;
    /**
     * Main-looper handler created on the first showProgressDialog call and reused afterwards, so
     * removeCallbacks can cancel a pending show.
     */
    private Handler _progressHandle;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Makes the hardware volume keys adjust the media stream while this activity is in front,
		// instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Listen for engine updates
		mEngineReceiver = EngineBroadcastReceiver.newReceiver(this);
		// Paired with stopListening in onDestroy; engine broadcasts arrive through
		// onReceiveEngineBroadcast.
		mEngineReceiver.startListening(this);

		// Listen for app state changes
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		mAppStateReceiver = new AppStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenvira.whitenoise.APP_LAUNCHED");
		filter.addAction("com.zenvira.whitenoise.APP_BACKGROUND");
		filter.addAction("com.zenvira.whitenoise.APP_FOREGROUND");
		filter.addAction("com.zenvira.whitenoise.APP_CONFIG_REFRESHED");
		filter.addAction("com.zenvira.whitenoise.APP_VOLUME_DOWN");
		filter.addAction("com.zenvira.whitenoise.APP_VOLUME_UP");
		// Stays registered for the whole created lifetime, so app lifecycle hooks fire even while
		// the activity is stopped.
		manager.registerReceiver(mAppStateReceiver, filter);

        // The contains check in addImportListener keeps this from adding a duplicate. Subclasses
        // can add more listeners, and all of them are told of each import.
        addImportListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		String viewName = getAnalyticsViewName();
		// A screen event is sent only when a subclass returns a non-empty name; the base method
		// returns null, so plain CoreActivity sends none.
		if (viewName != null && viewName.length() > 0) {
			TMAnalytics.setCurrentScreen(getAnalyticsViewName());
		}

		// Listen for service updates
		mServiceReceiver = new ServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenvira.whitenoise.app.SERVICE_CONNECTED");
		filter.addAction("com.zenvira.whitenoise.app.SERVICE_DISCONNECTED");
		LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, filter);        
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop. Nulling the field drops the old receiver, because the
        // next onStart builds a new one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
        mServiceReceiver = null;
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // The null checks let onDestroy run even if a receiver was already released.
        if (mEngineReceiver != null) {
            mEngineReceiver.stopListening(this);
            mEngineReceiver = null;
        }

        if (mAppStateReceiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.unregisterReceiver(mAppStateReceiver);
            mAppStateReceiver = null;
        }

        // Undoes the self-registration made in onCreate, so a destroyed activity is no longer
        // notified by this list.
        removeImportListener(this);

        super.onDestroy();
    }

	/**
	 * If you want analytics screen events, create a subclass and
	 * override this method to return a name for the current window/view.
	 * 
	 * @return the analytics view name to use. Defaults to null.
	 */
	public String getAnalyticsViewName() {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Finishes when a child activity returned RESULT_EXIT, so an exit started deeper in the
		// stack unwinds through each CoreActivity in turn.
		if (resultCode == RESULT_EXIT) {
			finish();
		}
	}

	/**
	 * Notifies you that the service has connected.
	 */
	public void onServiceConnected() {
	}

	/**
	 * Notifies you that the service has disconnected.
	 */
	public void onServiceDisconnected() {
	}

	/**
	 * Notifies you that there was a change to the category type. You should
	 * reinitialize or update any view that relies on a specific category type.
	 */
	public void onCategoryChange() {
	}

	/**
	 * Notifies you that an event was triggered by an event scheduler.
	 * 
	 * @param event the event that was triggered
	 * @param state the state of the event
	 */
	public void eventSchedulerUpdate(Event event, int state) {
	}

	/**
	 * Notifies you that a scene was removed.
	 */
	public void onSceneRemoved() {
	}

	/**
	 * Notifies you that a scene was added.
	 */
	public void onSceneAdded() {
	}

    /**
	 * Called when the app enters the foreground.
	 */
	public void onAppEnteredForeground() {
	}

	/**
	 * Called when the app enters the background.
	 */
	public void onAppEnteredBackground() {
	}
	
	/**
	 * Called when the app has been launched.
	 */
	public void onAppLaunched() {
	}
	
	/**
	 * Called when the app config has been refreshed.
	 */
	public void onAppConfigRefreshed() {
	}

	/**
	 * Called when the purchases are updated.
	 */
	public void refreshPurchaseStatus() {
	}    

    /**
     * Called when you need to refresh the views. 
     */
    public void refreshView() {
    }

    /**
     * Colours the status bar, e.g. with the tint of the current scene.
     */
    public void setStatusBarTintColor(int color) {
        // Window.setStatusBarColor is part of the platform from API level 21 and takes an ARGB
        // colour int.
        getWindow().setStatusBarColor(color);
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        // Dispatches each engine action to one hook and returns; unknown actions are ignored. Most
        // actions are compared without regard to case, but the scene and missing-sound actions
        // must match exactly.
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equalsIgnoreCase("EXIT_APP")) {
            Log.d(TAG, "Exiting app from engine EXIT_APP notification.");

            // setResult is called before finish so the caller receives RESULT_EXIT and finishes as
            // well. The engine and service are then reached through the application context,
            // because this activity is already finishing.
            setResult(RESULT_EXIT);
            finish();

            // Stop the sound from playing
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
            engine.stopSound();

            ServiceController controller = ServiceController.sharedInstance(getApplicationContext());
            controller.exitApp();
            return;
        }

        if (action.equalsIgnoreCase("INIT_COMPLETE")) {
            Log.d(TAG, "Refreshing views from engine INIT_COMPLETE notification.");
            refreshView();
            return;
        }

        if (action.equalsIgnoreCase("REFRESH_VIEWS")) {
            Log.d(TAG, "Refreshing views from engine REFRESH_VIEWS notification.");
            refreshView();
            return;
        }

        if (action.equalsIgnoreCase("CATEGORY_CHANGE")) {
            onCategoryChange();
            return;
        }

        if (action.equalsIgnoreCase("EVENT_SCHEDULER_UPDATE")) {
            // The Event extra is read under its class name and may be null if absent; the state
            // falls back to 0 when the sender sets none.
            Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.events.Event");
            int state = intent.getIntExtra("eventState", 0);            
            eventSchedulerUpdate(event, state);
            return;
        }

        if ("SCENE_ADDED".equals(action)) {
            onSceneAdded();
            return;
        }

        if ("SCENE_REMOVED".equals(action)) {
            onSceneRemoved();
            return;
        }

        if ("ERROR_MISSING_SOUNDS".equals(action)) {
            // Localization.str returns the localized text for the key, with the given English text
            // as the fallback.
            Utils.showAlert(this, Localization.str("error_audio_missing_sounds", "There were no playable files found for this sound or mix. You can attempt to fix this problem by tapping the warning icon in the top Action Bar."));
            return;
        }

        if (action.equalsIgnoreCase("com.zenvira.library.PURCHASES_UPDATED")) {
            Log.d(TAG, "Purchases updated.");
            refreshPurchaseStatus();
            return;
        }
    }

	/**
	 * Maps the app lifecycle actions registered in onCreate to the matching hook; a null action or
	 * one with no branch does nothing.
	 */
	private class AppStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			
			if (action.equalsIgnoreCase("com.zenvira.whitenoise.APP_LAUNCHED")) {
				onAppLaunched();
				return;
			}

			if (action.equalsIgnoreCase("com.zenvira.whitenoise.APP_BACKGROUND")) {
				onAppEnteredBackground();
				return;
			}

			if (action.equalsIgnoreCase("com.zenvira.whitenoise.APP_FOREGROUND")) {
				onAppEnteredForeground();
				return;
			}
			
			if (action.equalsIgnoreCase("com.zenvira.whitenoise.APP_CONFIG_REFRESHED")) {
				onAppConfigRefreshed();
				return;
			}
		}
	};

	/**
	 * Maps service connect and disconnect broadcasts to the service hooks; it is only registered
	 * between onStart and onStop.
	 */
	private class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				// Replacing null with an empty string lets the comparisons below run without a
				// null check; the empty string matches neither action.
				action = "";
			}

			if (action.equalsIgnoreCase("com.zenvira.whitenoise.app.SERVICE_CONNECTED")) {
				onServiceConnected();
				return;
			}

			if (action.equalsIgnoreCase("com.zenvira.whitenoise.app.SERVICE_DISCONNECTED")) {
				onServiceDisconnected();
				return;
			}
		}
	};

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// Logs the readable trim level and current memory use. System.gc only asks the runtime to
		// collect and may be ignored.
		Log.d(TAG, "onTrimMemory called with level: " + Utils.getStringForTrimMemoryLevel(level));
		Utils.logMemory(this);
		
		System.gc();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		Log.d(TAG, "onLowMemory called. The app may be killed soon.");
		
		Utils.logMemory(this);
		
		System.gc();
	}

    @Override
    public void onImportBatchComplete(List<WhiteNoiseShare.ImportConfig> configList) {

        // Closes any progress dialog first, including one still waiting on its delay, before
        // deciding whether to show a summary.
        closeProgressDialog();

        boolean checkPlayState = false;
        // The flag is consumed here, so only the first batch finishing after resolveMissingSounds
        // gets the playback restart and the quiet success path.
        if (mResolvingMissingSounds) {
            mResolvingMissingSounds = false;
            checkPlayState = true;            
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (checkPlayState) {
            SoundScene scene = engine.getPlayItem().scene();
            // For a mix, stops the engine, releases the scene and, only if it was playing
            // beforehand, starts playback again. Single sounds and other scene types are left as
            // they are.
            if (scene != null && scene.type == WhiteNoiseDefs.ContentType.MIX) {
                boolean playing = engine.isPlaying();
                engine.stopSound(false);
                scene.release();
                if (playing) {
                    engine.playSound();
                }
            }
        }

        // Any result other than IMPORT_OK counts as a failure. For example, three configs with two
        // OK give ok=2, failed=1, count=3.
        int result = 0;
        int failed = 0;
        int ok = 0;
        for (WhiteNoiseShare.ImportConfig config : configList) {
            result = config.result();
            if (result == WhiteNoiseShare.IMPORT_OK) {
                ok++;
            } else {
                failed++;
            }
        }

        int count = ok + failed;
        // No dialog is shown when resolving missing sounds and every import succeeded. An empty
        // configList gives ok=count=0, which takes this quiet path when resolving and otherwise
        // shows the success message with 0.
        if (checkPlayState && ok == count) {
            // No need to show anything because the user got what they were looking for
        } else {
            String message;
            if (ok == count) {
                message = String.format(getString(R.string.import_successfully_completed), ok);
            } else if (ok > 0 && ok < count) {
                message = String.format(getString(R.string.import_batch_partial_success), ok, count);
            } else {
                message = getString(R.string.import_failed_message);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.import_result));
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
        }

        // Runs whether or not a dialog was shown, so scene lists refresh after every batch.
        engine.markScenesChanged();

        refreshView();
    }

    @Override
    public void onImportComplete(WhiteNoiseShare.ImportConfig config) {

        // A single import shows no summary here; warnings and errors come through
        // onImportException instead.
        closeProgressDialog();

        refreshView();
    }

    @Override
    public void onImportException(Exception ex) {

        // Starts with the exception message and a plain OK button. For an ImportException, the
        // result code then sets the title and may replace the buttons with follow-up actions.
        Log.e(TAG, "Import exception: " + ex.getMessage());
        
        closeProgressDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ex.getMessage());

        builder.setPositiveButton(R.string.ok, null);

        if (ex instanceof WhiteNoiseShare.ImportException) {

            final Context context = getApplicationContext();

            final WhiteNoiseShare.ImportException importEx = (WhiteNoiseShare.ImportException)ex;
            final WhiteNoiseShare.ImportConfig config = importEx.getImportConfig();
            // The result code of the failed step decides which buttons are offered below.
            final int result = config.result();

            if (importEx.isWarning()) {
                builder.setTitle(R.string.error_import_warning_title);
            } else {
                builder.setTitle(R.string.error_import_failed_title);
            }

            // Both quality warnings offer the upgrade link. The downgrade warning also offers
            // importing anyway; the mono warning also offers the full version and, as the neutral
            // button, importing anyway.
            if (result == WhiteNoiseShare.IMPORT_WARNING_QUALITY_DOWNGRADE || result == WhiteNoiseShare.IMPORT_WARNING_QUALITY_MONO) {
                if (result == WhiteNoiseShare.IMPORT_WARNING_QUALITY_DOWNGRADE) {
                    builder.setNegativeButton(R.string.import_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Continuing calls setNextStep on the same config and runs
                            // startImportBackground again, so the retry reuses the name, URI and
                            // autoplay setting.
                            config.setNextStep();
                            startImportBackground(config);
                        }
                    });
                    builder.setPositiveButton(R.string.download_pro_version, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.openURL(CoreActivity.this, Utils.getWhiteNoiseProAppUrl());
                        }
                    });
                } else {
                    builder.setPositiveButton(R.string.download_pro_version, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.openURL(CoreActivity.this, Utils.getWhiteNoiseProAppUrl());
                        }
                    });
                    builder.setNegativeButton(getString(R.string.download_full_version), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.openURL(CoreActivity.this, Utils.getWhiteNoiseFullAppUrl());
                        }
                    });
                    builder.setNeutralButton(R.string.import_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            config.setNextStep();
                            startImportBackground(config);
                        }
                    });
                }
            } else if (result == WhiteNoiseShare.IMPORT_WARNING_MISSING_SOUNDS) {
                // For missing sounds, Import advances the config and restarts it, while Cancel
                // calls cancelImportArchive with the application context captured above.
                builder.setPositiveButton(R.string.import_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        config.setNextStep();
                        startImportBackground(config);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WhiteNoiseShare.cancelImportArchive(context, config);
                    }
                });
            } else if (result == WhiteNoiseShare.IMPORT_WARNING_SCENE_EXISTS) {
                builder.setPositiveButton(R.string.import_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting overwrite and restarting lets the same config replace the scene
                        // that already exists.
                        config.setOverwrite(true);
                        startImportBackground(config);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
            } else if (result == WhiteNoiseShare.IMPORT_ERROR_UPGRADE_APP) {
                // Both app-version errors only open a store or app URL; the import itself is not
                // retried.
                builder.setPositiveButton(R.string.upgrade_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.openURL(CoreActivity.this, Utils.getAppUpgradeUrl(CoreActivity.this));
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
            } else if (result == WhiteNoiseShare.IMPORT_ERROR_UPDATE_APP) {
                builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.openURL(CoreActivity.this, Utils.getAppURL(CoreActivity.this));
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
            }
        }

        // Result codes not matched above keep the message, the title and the default OK button.
        builder.create().show();
        Log.d(TAG, "Error importing: " + ex.getMessage());
    }    

    public void closeProgressDialog() {
        // Removing the pending runnable means an import that ends before the delay never shows a
        // dialog. Exceptions from dismiss are swallowed so a dialog whose window is gone does not
        // crash the caller.
        try {
            // Cancel any pending progress dialog and dismiss the current one
            if (_progressHandle != null && _progressRun != null) {
                _progressHandle.removeCallbacks(_progressRun);
            }
            _progressRun = null;
            if (mImportProgressDialog != null) {
                mImportProgressDialog.dismiss();
                mImportProgressDialog = null;
            }
        } catch (Exception ex) {
            // Ignore failures while closing the dialog
        }
    }

    /**
     * Can be called from any thread, because all the work is posted to the UI thread. delaySec is
     * in seconds, so 2 waits 2000 ms, and 0 shows the dialog on the next pass of the main loop.
     */
    public void showProgressDialog(final String message, final long delaySec) {
        // Show a delayed progress dialog
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When a dialog is already on screen, only its text changes; this is how batch
                // progress broadcasts update the message.
                if (mImportProgressDialog != null) {
                    mImportProgressDialog.setMessage(message);
                    return;
                }

                // An existing pending runnable is kept, so the dialog opens with the message of
                // the call that created that runnable. Posting again below only restarts its
                // timer.
                if (_progressRun == null) {
                    _progressRun = new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main looper. The dialog cannot be cancelled by the user,
                            // so only closeProgressDialog dismisses it.
                            mImportProgressDialog = new ProgressDialog(CoreActivity.this);
                            mImportProgressDialog.setMessage(message);
                            mImportProgressDialog.setIndeterminate(true);
                            mImportProgressDialog.setCancelable(false);
                            mImportProgressDialog.show();
                        }
                    };
                }

                if (_progressHandle == null) {
                    _progressHandle = new Handler(Looper.getMainLooper());
                }
                // Removing before posting keeps at most one pending show; a second call during the
                // delay starts the wait again from zero.
                _progressHandle.removeCallbacks(_progressRun);
                _progressHandle.postDelayed(_progressRun, delaySec * 1000);
            }
        });
    }
    
    /**
     * Does nothing for a null scene. If import files for the missing sounds can be found, offers a
     * batch import; otherwise offers a download through the market, or a link to get it.
     */
    public void resolveMissingSounds(SoundScene scene) {
        
        if (scene == null) {
            return;
        }
        
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        
        // Resolve missing sounds
        List<SoundInfo> missing = db.getMissingSounds(scene);
        List<JsonObject> imports = SoundInfoUtils.findImportsForMissingSounds(this, scene);

        if (imports.size() > 0) {
            String title = getString(R.string.error_missing_sounds_title);
            String message = getString(R.string.error_import_missing_sounds_message);

            // The flag is set before the dialog opens; its cancel listeners clear it, and
            // onImportBatchComplete consumes it after the import.
            mResolvingMissingSounds = true;
            askImportBatch(title, message, imports);
        } else {
            String title;
            String message;
            if (Utils.isMarketInstalled(this)) {
                title = getString(R.string.error_mix_missing_download_sounds_title);
                message = getString(R.string.error_mix_missing_download_sounds_message);
            } else {
                title = getString(R.string.error_mix_missing_download_app_title);
                message = getString(R.string.error_mix_missing_download_app_message);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.error_mix_missing_download_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The market check runs again at click time. The uids of the missing sounds
                    // are joined with commas, so two sounds give "uid1,uid2".
                    if (Utils.isMarketInstalled(CoreActivity.this)) {
                        StringBuilder builder = new StringBuilder();
                        for (int i=0; i < missing.size(); i++) {
                            SoundInfo info = missing.get(i);
                            if (builder.length() > 0) {
                                builder.append(",");
                            }
                            builder.append(info.uid);
                        }
                        Utils.openMarketDownload(CoreActivity.this, builder.toString());
                    } else {
                        Utils.openURL(CoreActivity.this, Utils.getMarketAppUrl());
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);

            builder.create().show();
        }
    }

    /**
     * Returns true only when an import was started. Each failed check returns false before the
     * intent is changed, except the last step, which marks the intent as processed whether or not
     * an import began.
     */
    protected boolean checkIntentForImport(Intent intent) {
        if (intent == null) {
            return false;
        }

        String action = intent.getAction();
        if (action == null) {
            return false;
        }

        if (!action.equals(Intent.ACTION_VIEW) && !action.equals(Intent.ACTION_EDIT)) {
            return false;
        }

        Uri data = intent.getData();
        if (data == null) {
            return false;
        }

        String scheme = data.getScheme();
        if (scheme == null) {
            return false;
        }

        // The app name is lowercased with spaces removed, so an app called "My App" accepts
        // schemes containing "myapp". A scheme passes if it contains any of the four strings.
        String appName = Utils.getAppName(this).toLowerCase(Locale.US).replace(" ", "");

        if (!scheme.contains("content") && !scheme.contains("file") && !scheme.contains("whitenoiseplayer") && !scheme.contains(appName)) {
            Log.w(TAG, "WARNING: Don't know how to handle import data: " + data);
            return false;
        }

        List<String> pathList = data.getPathSegments();
        if (pathList == null || pathList.size() <= 0) {
            Log.d(TAG, "Not an import uri: " + data);
            return false;
        }

        // An intent already marked processed is skipped, so calling this again with the same
        // Intent object does not start a second import.
        boolean processed = intent.getBooleanExtra("processed", false);
        if (processed) {
            return false;
        }

        boolean importing = false;

        Log.d(TAG, "Attempting to import file uri: " + data);

        // The file-name route is tried first; only when the last path segment lacks the archive
        // marker does the content route run.
        if (tryImportFileUri(data)) {
            importing = true;
        }

        if (!importing) {
            Log.d(TAG, "Attempting to import content uri: " + data);

            if (tryImportContentUri(data)) {
                importing = true;
            }
        }

        if (importing) {
            // Clear the data field to prevent us from processing this uri again.
            intent.setData(null);
        }
        intent.putExtra("processed", true);

        return importing;
    }

    /**
     * Accepts a URI only when its last path segment contains "wna" or "WNA"; a mixed-case "Wna" is
     * rejected. For ".../mix.wna" the import is named "mix.wna" and plays when done.
     */
    private boolean tryImportFileUri(Uri data) {
        if (data == null) {
            return false;
        }

        List<String> pathList = data.getPathSegments();
        if (pathList == null || pathList.size() <= 0) {
            Log.w(TAG, "WARNING: import data is in incorrect format: " + data);
            return false;
        }

        String fileName = pathList.get(pathList.size() - 1);
        if (!fileName.contains("wna") && !fileName.contains("WNA")) {
            return false;
        }

        WhiteNoiseShare.ImportConfig config = new WhiteNoiseShare.ImportConfig();
        config.setImportName(fileName);
        config.setImportUri(data);
        config.setAutoPlay(true);

        startImportBackground(config);

        return true;
    }

    /**
     * Accepts any URI. The permission check result is only written to the log, and any exception
     * in this block leads to a toast and false.
     */
    private boolean tryImportContentUri(Uri data) {

        boolean success = false;

        try {
            int perm = checkCallingOrSelfUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.d(TAG, "Attempting to import " + data.toString() + " with permission result: " + perm);

            String fileName = Utils.getContentFilename(this, data);
            // A content provider may report no display name; the localized "downloaded file" text
            // then names the import in progress and dialogs.
            if (fileName == null || fileName.length() == 0) {
                fileName = Localization.str("downloaded_file", "downloaded file"); 
            }

            WhiteNoiseShare.ImportConfig config = new WhiteNoiseShare.ImportConfig();
            config.setImportName(fileName);
            config.setImportUri(data);
            config.setAutoPlay(true);

            startImportBackground(config);

            success = true;
        } catch (Exception ex) {
            Log.e(TAG, "Don't have permission to read uri: " + data.toString() + " Exception: " + ex.getMessage());
            success = false;
            Toast.makeText(this, getString(R.string.android_error_import_permission), Toast.LENGTH_LONG).show();
        }
        return success;
    }

    public void askImport(String importName, Uri importData) {
        askImport(importName, null, importData, true);
    }

    /**
     * A null or empty name becomes the generic sound-or-mix text, and a non-empty message replaces
     * the formatted default question. The import starts only from the positive button.
     */
    public void askImport(String importName, String message, final Uri importUri, final boolean autoPlay) {
        if (importName == null || importName.length() <= 0) {
            importName = getString(R.string.sound_or_mix); 
        }
        final String name = importName;

        Log.d(TAG, "Asking to import file: " + name);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.import_ask_title);
        String msg = String.format(getString(R.string.import_ask_message), name);
        if (message != null && message.length() > 0) {
            msg = message;
        }

        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.import_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String importName = name;
                if (importName == null || importName.length() <= 0) {
                    importName = getString(R.string.sound_or_mix); 
                }

                Log.d(TAG, "Starting import for file: " + importName + " with data: " + importUri);

                WhiteNoiseShare.ImportConfig config = new WhiteNoiseShare.ImportConfig();
                config.setImportName(importName);
                config.setImportUri(importUri);
                config.setAutoPlay(autoPlay);

                startImportBackground(config);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);

        builder.create().show();
    }

    /**
     * Uses the default title and a message built from the list size.
     */
    public void askImportBatch(List<JsonObject> importFileList) {
        askImportBatch(null, null, importFileList);
    }

    /**
     * An empty or null list only logs and shows no dialog. Null or empty title and message fall
     * back to defaults, and the count fills the default message.
     */
    public void askImportBatch(String title, String message, final List<JsonObject> importFileList) {
        if (importFileList == null || importFileList.size() <= 0) {
            Log.e(TAG, "Failed to import batch. Invalid file list.");
            return;
        }

        if (title == null || title.length() == 0) {
            title = getString(R.string.import_ask_title);
        }

        if (message == null || message.length() == 0) {
            message = String.format(getString(R.string.import_batch_message), importFileList.size());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.import_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                List<WhiteNoiseShare.ImportConfig> importList = new ArrayList<>();

                // Entries without a "uri" are skipped, and a missing "name" gets a localized
                // default. An entry whose stream fails to open is logged and left out, so the
                // batch can be shorter than the list.
                for (JsonObject filejson : importFileList) {
                    try {
                        String uri = GsonHelper.getStringForKey(filejson, "uri", "");
                        if (uri.length() == 0) {
                            continue;
                        }

                        String name = GsonHelper.getStringForKey(filejson, "name", "");
                        if (name.length() == 0) {
                            name = Localization.str("downloaded_sound", "downloaded sound");
                        }

                        WhiteNoiseShare.ImportConfig config = new WhiteNoiseShare.ImportConfig();
                        config.setImportUri(Uri.parse(uri));
                        config.setImportName(name);

                        // The stream is opened here, on the UI thread at click time, and handed to
                        // importBatch with the config.
                        InputStream stream = getContentResolver().openInputStream(config.importUri());
                        if (stream != null) {
                            config.setStream(stream);
                        }
                        
                        importList.add(config);
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to open: " + ex.getMessage());
                    }
                }

                startImportBatchBackground(importList);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Cancel button and a dismiss by back or outside touch both clear the flag, so
                // a later unrelated batch does not take the missing-sounds path.
                mResolvingMissingSounds = false;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mResolvingMissingSounds = false;
            }
        });

        builder.create().show();
    }

    public void addImportListener(WhiteNoiseShare.ImportCompleteListener listener) {
        // Null listeners are ignored, and a listener already present is not added again, so none
        // is notified twice.
        if (listener != null && !_importsListeners.contains(listener)) {
            _importsListeners.add(listener);
        }
    }

    public void removeImportListener(WhiteNoiseShare.ImportCompleteListener listener) {
        if (listener != null) {
            _importsListeners.remove(listener);
        }
    }

    protected void startImportBackground(final WhiteNoiseShare.ImportConfig config) {
        // Runs the import on BackgroundTask. The progress dialog appears only if the import is
        // still running after 2 seconds.
        BackgroundTask.run(new Runnable() {
            @Override
            public void run() {
                InputStream stream = null;
                try {
                    showProgressDialog(String.format(getString(R.string.import_message_progress), config.importName()), 2);

                    // The stream is reopened from the URI on each run, so a restarted config reads
                    // the archive from the beginning.
                    stream = getContentResolver().openInputStream(config.importUri());
                    if (stream == null) {
                        // A null stream is raised as an ImportException so it reaches listeners
                        // the same way as other import failures.
                        throw new WhiteNoiseShare.ImportException(config, "Failed to read " + config.importUri());
                    }

                    config.setStream(stream);

                    // Start the import
                    WhiteNoiseShare.ImportConfig result = WhiteNoiseShare.importArchive(CoreActivity.this, config);

                    stream.close();

                    // Listener calls are posted to the UI thread because they close dialogs and
                    // refresh views.
                    runOnUiThread(() -> {
                        notifyImportComplete(result);
                    });
                } catch (Exception ex) {
                    // The stream is closed on failure as well, with close errors ignored, before
                    // the exception is posted to listeners.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    runOnUiThread(() -> {
                        notifyImportException(ex);
                    });
                }
            }
        });
    }

    /**
     * Calls every listener in registration order, so the activity's own onImportComplete runs
     * first unless it was removed.
     */
    private void notifyImportComplete(final WhiteNoiseShare.ImportConfig config) {
        for (int i = 0; i < _importsListeners.size(); i++) {
            final WhiteNoiseShare.ImportCompleteListener listener = _importsListeners.get(i);
            listener.onImportComplete(config);
        }
    }

    private void notifyImportException(final Exception ex) {
        for (int i = 0; i < _importsListeners.size(); i++) {
            final WhiteNoiseShare.ImportCompleteListener listener = _importsListeners.get(i);
            listener.onImportException(ex);
        }
    }

    /**
     * A null or empty list only logs, and no listener is called. Otherwise the batch runs on a new
     * plain thread.
     */
    private void startImportBatchBackground(final List<WhiteNoiseShare.ImportConfig> importConfigs) {

        if (importConfigs == null || importConfigs.size() <= 0) {
            Log.e(TAG, "Failed to import batch. Invalid config list.");
            return;
        }

        Runnable runnable = () -> {
            // Add a receiver to get the progress updates for import
            ImportProgressReceiver receiver = new ImportProgressReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zenvira.whitenoise.share.IMPORT_PREPARING");
            filter.addAction("com.zenvira.whitenoise.share.IMPORT_SINGLES");
            filter.addAction("com.zenvira.whitenoise.share.IMPORT_MIXES");
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(CoreActivity.this);
            manager.registerReceiver(receiver, filter);

            // Start the import
            List<WhiteNoiseShare.ImportConfig> result = WhiteNoiseShare.importBatch(CoreActivity.this, importConfigs);

            // Unregisters before posting the result, so no late progress broadcast can reopen the
            // dialog after onImportBatchComplete closes it.
            manager.unregisterReceiver(receiver);

            runOnUiThread(() -> {
                notifyImportBatchComplete(result);
            });
        };

        new Thread(runnable).start();
    }

    private void notifyImportBatchComplete(List<WhiteNoiseShare.ImportConfig> configList) {
        for (int i = 0; i < _importsListeners.size(); i++) {
            final WhiteNoiseShare.ImportCompleteListener listener = _importsListeners.get(i);
            listener.onImportBatchComplete(configList);
        }
    }

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread. Each accepted action
     * shows or updates the progress dialog at once, using the "message" extra or a default batch
     * text.
     */
    private class ImportProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || (
                    !action.equalsIgnoreCase("com.zenvira.whitenoise.share.IMPORT_PREPARING") &&
                    !action.equalsIgnoreCase("com.zenvira.whitenoise.share.IMPORT_SINGLES") &&
                    !action.equalsIgnoreCase("com.zenvira.whitenoise.share.IMPORT_MIXES"))) {
                return;
            }

            String message = intent.getStringExtra("message");
            if (message == null || message.length() == 0) {
                message = context.getString(R.string.import_batch_message_progress);
            }
            
            showProgressDialog(message, 0);
        }
    };
}
