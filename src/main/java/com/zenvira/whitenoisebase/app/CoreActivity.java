/*
 * Serves as the base activity for the white noise screens: it binds the playback service, listens
 * for engine broadcasts, imports shared sound archives and wraps in-app billing. onCreate
 * registers the screen-state and engine receivers for the activity's whole life, while onStart and
 * onStop register the service receiver and bind or unbind the controller for each visible period.
 * Imports ask the user with a dialog, run the archive import on a background thread, and return
 * the result through a weak-referencing Handler to onImportUpdated or onImportBatchComplete.
 * Billing calls follow initIAP, then addAppStoreProduct, then requestAppStoreInfo, and purchases
 * are cached in the default shared preferences. Several public methods are empty hooks that
 * subclasses override to refresh views or react to service and purchase changes.
 */
package com.zenvira.whitenoisebase.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenvira.library.Event;
import com.zenvira.library.FacebookHelper;
import com.zenvira.library.GAHelper;
import com.zenvira.library.Log;
import com.zenvira.library.ScreenLockHelper;
import com.zenvira.library.Utils;
import com.zenvira.library.util.IabHelper;
import com.zenvira.library.util.IabResult;
import com.zenvira.library.util.Inventory;
import com.zenvira.library.util.Purchase;
import com.zenvira.library.util.SkuDetails;
import com.zenvira.whitenoisebase.SoundScene;
import com.zenvira.whitenoisebase.WhiteNoiseEngine;
import com.zenvira.whitenoisebase.WhiteNoiseShare;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class CoreActivity extends SherlockFragmentActivity {
	
	public static final String TAG = "CoreActivity";
	
	/** Known activity codes for onActivityResult */
	public static final int RESULT_EXIT = -5; // signals that an exit was requested from the whitenoise library
	
	/**
	 * Request codes passed to startActivityForResult by subclasses; billing uses its own code,
	 * 10001, in purchaseAppStoreProduct.
	 */
	public static final int REQ_SETTINGS = 0;
	public static final int REQ_CATALOG = 1;
	public static final int REQ_TIMERVIEW = 2;
	public static final int REQ_IMPORT = 3;
	public static final int REQ_HELP = 4;
	public static final int REQ_RECORDER = 5;
	
	/**
	 * Tracks screen on/off and user-present broadcasts; it is registered in onCreate and
	 * unregistered and cleared in onDestroy, so onUserLeaveHint checks it for null.
	 */
	private ScreenLockHelper mScreenLockHelper;
	/**
	 * Binds and unbinds the playback service; it is created in onCreate and set to null in
	 * onDestroy.
	 */
	protected ServiceController mController;
		
	private WhiteNoiseEngineReceiver mEngineReceiver;
	private ServiceReceiver mServiceReceiver;	
	
	/**
	 * Shared progress dialog for single and batch imports; null means no dialog is showing, and
	 * the show and close helpers keep it that way.
	 */
	private ProgressDialog mImportProgressDialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Service name to start, read from the "service_name" string resource
        String serviceName = "";
        try {
        	
            Resources res = getResources();

            // getIdentifier returns 0 when the package has no such string, so the service name
            // then stays empty.
            int serviceId = res.getIdentifier("service_name", "string", getPackageName());
            if (serviceId > 0) {
            	serviceName = res.getString(serviceId);
            }                 	
        	
        } catch (Exception e) {
        	Log.d(TAG, "Exception fetching service name: " + e.getMessage());
        }       
        
        // Setup the controller for service binding/unbinding
        mController = new ServiceController(this);
        mController.setServiceName(serviceName);
        
        // Setup screen lock helper for user present/screen on events
        mScreenLockHelper = new ScreenLockHelper();
        
        // Setup broadcast receiver for screen lock helper
        IntentFilter helperFilter = new IntentFilter();
        helperFilter.addAction(Intent.ACTION_SCREEN_OFF);
        helperFilter.addAction(Intent.ACTION_SCREEN_ON);
        helperFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mScreenLockHelper, helperFilter);
        
        // Setup broadcast receiver for WhiteNoiseEngine
        mEngineReceiver = new WhiteNoiseEngineReceiver();
        // These actions arrive through LocalBroadcastManager, so only senders inside this app
        // process reach this receiver; it stays registered until onDestroy so exit and error
        // notices arrive even while the activity is stopped.
        IntentFilter engineFilter = new IntentFilter();
        engineFilter.addAction("com.zenvira.whitenoise.base.EVENT_SCHEDULER_UPDATE");
        engineFilter.addAction("com.zenvira.whitenoise.base.REFRESH_VIEWS");
        engineFilter.addAction("com.zenvira.whitenoise.base.EXIT_APP");
        engineFilter.addAction("com.zenvira.whitenoise.base.ERROR_AUDIO_FAIL");
        engineFilter.addAction("com.zenvira.whitenoise.base.ERROR_MISSING_SOUNDS");
        
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.registerReceiver(mEngineReceiver, engineFilter);
        
        
        // Finally call our derived initialize wrapper
        initialize();
    }
    
    @Override
	public void onStart() {
		super.onStart();
		
        mScreenLockHelper.onStart(this);
        
        // A new receiver is made for each start and unregistered in onStop, so service connect and
        // disconnect callbacks only fire while the activity is visible.
        mServiceReceiver = new ServiceReceiver();
        IntentFilter serviceFilter = new IntentFilter();
        serviceFilter.addAction("com.zenvira.whitenoise.full.SERVICE_CONNECTED");
        serviceFilter.addAction("com.zenvira.whitenoise.full.SERVICE_DISCONNECTED");
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.registerReceiver(mServiceReceiver, serviceFilter);
        
        // initEngine also runs from initialize in onCreate; its isInitialized check makes this
        // second call a no-op unless the engine was reset in between.
        initEngine();
        
        mController.bindService();
        
        // Check for keep screen setting
        SharedPreferences prefs = getSharedPreferences(Utils.getAppName(this), MODE_PRIVATE);
        // The preference defaults to true, meaning normal sleep; only an explicit false keeps the
        // screen on, and onStop clears the flag again.
        boolean mScreenLock = prefs.getBoolean("screen_lock", true);
        if(!mScreenLock) {
        	
            // Prevent going to sleep if the user has this option
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
            
        }
        
        GAHelper.onActivityStart(this);
	}
    
	@Override
	public void onResume() {
		super.onResume();
		
        FacebookHelper.reportAppInstall(this, AppDefs.FACEBOOK_ID);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.unregisterReceiver(mServiceReceiver);

        // The controller gets the current user-present and screen-on state so that unbinding can
        // depend on whether the stop came from the screen locking.
        mController.unbindFromService(isUserPresent(), isScreenOn());
        
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
        
        GAHelper.onActivityStop(this);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clearing the controller means any engine broadcast handled after this point must not
		// reach shutdown, which dereferences it.
		mController = null;
		
        unregisterReceiver(mScreenLockHelper);	        
        mScreenLockHelper = null;
        
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.unregisterReceiver(mEngineReceiver);     
		
	}
	
	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
	
		if(mScreenLockHelper != null) {
			mScreenLockHelper.onUserLeaveHint(this);
		}
	}
	
	/**
	 * Empty hook called by ServiceReceiver when the service reports it is connected; subclasses
	 * override it.
	 */
	public void onServiceConnected() {
		
	}
	
	/**
	 * Empty hook called by ServiceReceiver on service disconnect; subclasses override it.
	 */
	public void onServiceDisconnected() {
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Try iap communication first
        try {

            // Billing results come back through this method with request code 10001, so the
            // billing helper sees every result first and consumes its own.
            if (iapHelper != null) {

                boolean result = iapHelper.handleActivityResult(requestCode, resultCode, intent);
                if (result) {

                	Log.d(TAG, "onActivityResult handled by iapHelper.");
                    return;

                }
            }

        } catch (Exception e) {

            Log.e(TAG, "IABHelper caught exception in onActivityResult: " + e.getMessage());

        }

        // Any child result of RESULT_EXIT finishes this activity as well, passing the exit up the
        // task.
        if (resultCode == RESULT_EXIT) {
            finish();
        }

	}
	
    @Override
    public void onTrimMemory (int level) {
        super.onTrimMemory(level);

        Log.d(TAG, "onTrimMemory called with level: " + level);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory called. The app may be killed soon.");
    }


	/**
	 * Empty hook called on REFRESH_VIEWS broadcasts and after imports or sound reloads; subclasses
	 * redraw their views here.
	 */
	public void refreshView() {
		
	}
	
	/**
	 * Empty hook receiving scheduler events from EVENT_SCHEDULER_UPDATE broadcasts; state defaults
	 * to 0 when the extra is absent.
	 */
	public void eventSchedulerUpdate(Event event, int state) {
		
	}
	
	/**
	 * Routes the service's local connect and disconnect broadcasts to the two hook methods;
	 * actions are compared ignoring case.
	 */
	private class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			if(intent.getAction().equalsIgnoreCase("com.zenvira.whitenoise.full.SERVICE_CONNECTED")) {
				CoreActivity.this.onServiceConnected();
			} else if (intent.getAction().equalsIgnoreCase("com.zenvira.whitenoise.full.SERVICE_DISCONNECTED")) {
				CoreActivity.this.onServiceDisconnected();
			}
		}
		
	}
	
	private class WhiteNoiseEngineReceiver extends BroadcastReceiver {

		/**
		 * Stops playback on the shared engine before asking the controller to shut the service
		 * down and exit.
		 */
		private void shutdown() {
			
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
            engine.stopSound();
            mController.shutdownAndExit();
            
		}		
		
		
		@Override
		public void onReceive(Context ctx, Intent intent) {
			
			String action = intent.getAction();
			
			// The exit path sets RESULT_EXIT before finishing, so a parent CoreActivity also
			// finishes, then stops sound and the service.
			if(action.equalsIgnoreCase("com.zenvira.whitenoise.base.EXIT_APP")) {
				
				Log.d(TAG, "Exiting app from engine EXIT_APP notification.");
                setResult(RESULT_EXIT);
                finish();
                shutdown();
                
            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.base.REFRESH_VIEWS")) {
            	
            	Log.d(TAG, "Refreshing views from engine REFRESH_VIEWS notification.");
            	refreshView();
            	
            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.base.EVENT_SCHEDULER_UPDATE")) {
            	
            	Event event = intent.getParcelableExtra("com.zenvira.library.Event");
            	int state = intent.getIntExtra("eventState", 0);
            	eventSchedulerUpdate(event, state);
            	
            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.base.ERROR_AUDIO_FAIL")) {
            	
            	Log.e(TAG, "Received notification that audio has failed.");
            	// The dialog cannot be cancelled, so OK is the only way out and it always runs
            	// shutdown.
            	AlertDialog.Builder builder = new AlertDialog.Builder(CoreActivity.this);
            	builder.setTitle("Audio Error");
            	builder.setMessage("White Noise has detected a problem with audio and needs to restart. Please relaunch the application after clicking OK.");
            	builder.setCancelable(false);
            	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int id) {
            			shutdown();
            		}
            	});
            	AlertDialog dialog = builder.create();
            	dialog.show();
            	
            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.base.ERROR_MISSING_SOUNDS")) {
            	
            	Log.e(TAG, "Received notification that there are missing sounds.");

                // One listener serves all three buttons and tells them apart by the which
                // argument: BUTTON1 is positive (Continue), BUTTON2 negative (Remove), BUTTON3
                // neutral (Reload).
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreActivity.this);

                        // Continue does nothing, leaving the missing sounds in place for a later
                        // reload; Reload and Remove both refresh the views afterwards.
                        if (which != DialogInterface.BUTTON1) {
                            if (which == DialogInterface.BUTTON3) {

                                engine.reloadSounds();
                                refreshView();

                            } else if (which == DialogInterface.BUTTON2) {

                                engine.removeMissingSounds();
                                refreshView();

                            }

                        }

                    }

                };

            	String messageText = "Some sounds are missing files and could not be loaded. Please check that external storage or an SDCard is available.\n\n";
            	messageText += "Continue - Use the app without the sounds. Attempt to reload at a later time.\n";
            	messageText += "Reload - Try to reload the sounds again.\n";
            	messageText += "Remove - Removes the invalid sound entries.\n";
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(CoreActivity.this);
            	builder.setTitle("Missing Sounds");
            	builder.setMessage(messageText);
            	builder.setCancelable(false);
                builder.setNegativeButton("Remove", clickListener);
                builder.setNeutralButton("Reload", clickListener);
            	builder.setPositiveButton("Continue", clickListener);
            	
            	AlertDialog dialog = builder.create();
            	dialog.show();
            	
            }
			
		}
		
	}
	
	/**
	 * Empty hook with no caller in this class; subclasses supply any upgrade steps.
	 */
	public void performUpgrade() {
    	
    }
	
	public void initialize() {
		
        // Logging is set up before the engine so engine start-up can log.
        Log.init(this, true);        

        initEngine();

	}
	
	/**
	 * The engine is a shared singleton, so the isInitialized guard keeps repeated calls from
	 * onCreate and onStart from initialising it twice.
	 */
	private void initEngine() {
		
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if(!engine.isInitialized()) {

			engine.init();
		}		
		
	}

    public boolean isScreenOn() {
    	
    	return mScreenLockHelper.isScreenOn(this);
    	
    }
    
    public boolean isUserPresent() {
    	return mScreenLockHelper.isUserPresent();
    }
    
    /**
     * Returns true only when an import dialog was shown for the intent; callers pass the launching
     * or new intent, and a VIEW or EDIT action with data is required.
     */
    protected boolean checkIntentForImport(Intent intent) {
    	
    	if(intent == null) return false;
    	
    	String action = intent.getAction();
    	if(action == null) return false;
    	
        if(!(action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_EDIT))) {
        
        	return false;
        }    		
		
    	Uri data = intent.getData();
    	
    	if(data == null) return false;
    	
    	// Clearing the data marks the intent as consumed, so a later call with the same intent,
    	// for example after a configuration change, returns false at the null check above.
    	intent.setData(null); // set as handled so we don't check against it again

        // Check for sd existence
        if (!Utils.isExternalStorageAvailable()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Import Error");
            builder.setMessage("Unable to import while external storage is unavailable. Please try again when storage is available.");
            builder.setNeutralButton(android.R.string.ok, null);
            builder.create().show();
            return false;

        }
        
        // The list of archives waiting in the downloads folder is only used by the fallback
        // branch, when the scheme is neither content nor file.
        String[] files = null;
        int len = 0;
        files = WhiteNoiseShare.getImportsAvailable(this);
        if(files != null) {
        	len = files.length;
        }
    	
        // Content URIs need read permission from the sender; the display name is queried from the
        // provider because the URI path need not contain the file name.
        if (data.getScheme().contains("content")) {

            int perm = checkCallingOrSelfUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (perm == PackageManager.PERMISSION_GRANTED) {

                String lastSeg = getContentFilename(data);
                askImport(lastSeg, data);
                return true;
            } else {

                Log.e(TAG, "Don't have permission to read uri: " + data);
                Toast.makeText(this, "Error importing sound. Permission denied. Please try again.", Toast.LENGTH_LONG).show();
                return false;
            }

        } else if (data.getScheme().contains("file")) {

            List<String> segments = data.getPathSegments();
            String lastSeg = segments.get(segments.size() - 1);
            if (lastSeg.contains("wna")) {

                askImport(lastSeg, data);
                return true;

            }

        } else {

            // For any other scheme, such as an http link to a download, the import goes ahead only
            // when exactly one archive is waiting; with zero or several it returns false.
            if (len == 1) {

                // One file available - scan for a .wna file even though this was false positive
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                path += File.separatorChar + "Download" + File.separatorChar + files[0];

                // Point the import at the file in the downloads folder
                File file = new File(path);
                // The original URI is replaced by a file URI into the external Download folder, so
                // the import reads the local copy.
                data = Uri.fromFile(file);
                askImport(files[0], data);
                return true;

            }

        }


        return false;
    	
    }


    /**
     * Returns the provider's display name for the URI, or null when the query returns no cursor,
     * an empty result or no such column; the cursor is closed on every non-null path.
     */
    private String getContentFilename(Uri uri) {

        String value = null;
        String[] proj = { MediaStore.MediaColumns.DISPLAY_NAME };
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) {

            Log.d(TAG, "Failed to retrieve display name for data: " + uri);

        } else if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            int colIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            if (colIndex >= 0) {

                value = cursor.getString(colIndex);

            }

            cursor.close();

        } else {

            Log.d(TAG, "No results for display name for data: " + uri);
            cursor.close();
        }

        return value;

    }

    /**
     * The file name is only used for display; a null or empty name becomes "sound or mix" in the
     * prompt and "the downloaded sound" in the progress text.
     */
    protected void askImport(final String fileName, final Uri data) {

        String dispName = fileName;

        if (dispName == null || dispName.length() <= 0) {

            dispName = "sound or mix";

        }

        Log.d(TAG, "Asking to import file: " + dispName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Import " + dispName + "?");
        builder.setMessage("Import " + dispName + " to your library?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                String displayName = fileName;
                if (displayName == null || displayName.length() <= 0) {

                    displayName = "the downloaded sound";

                }
                Log.d(TAG, "Starting import for file: " + displayName + " with data: " + data);
                // Import starts only on Yes; No simply dismisses, leaving the file where it is.
                startImportBackground(displayName, data);

            }


        });
        builder.setNegativeButton("No", null);
        AlertDialog dialog = builder.create();
        dialog.show();


    }

    /**
     * Shows the count in the prompt and hands the same array to startImportBatch on Yes; a null or
     * empty array is logged and nothing is shown.
     */
    protected void askImportBatch(final String[] filePaths) {

        if (filePaths == null || filePaths.length <= 0) {

            Log.e(TAG, "Failed to import batch. Invalid file list.");
            return;

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Import Sounds");
        builder.setMessage("Import " + filePaths.length + " sounds to your library?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                startImportBatch(filePaths);

            }
        });
        builder.setNegativeButton("No", null);
        AlertDialog dialog = builder.create();
        dialog.show();


    }
    
    /**
     * Runs on the main thread from ImportHandler; msg.arg1 is 0 for success with the SoundScene in
     * msg.obj, and 1 for failure with the error text in msg.obj.
     */
    protected void onImportUpdated(String fileName, Uri data, Message msg) {
    	
    	if(msg.arg1 == 0) {
  			
        	// Get the new scene from the archive
        	closeProgressDialog();
            SoundScene scene = (SoundScene)msg.obj;
            SoundScene[] scenes = null;
            
            // Either add to the active list or set it there
        	WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
        	// Called before the new scene is played.
        	engine.setNextAwardId("import_sound");
        	
        	// Content type 0 puts the import in the "sounds" list and 1 in the "mixes" list; that
        	// list becomes active so the new scene can be found and played.
        	if(scene.getContentType() == 0) {
        		
        		engine.setActiveList("sounds");
        		scenes = engine.getScenesForList("sounds");
        		
        	} else if (scene.getContentType() == 1) {
        		
        		engine.setActiveList("mixes");
        		scenes = engine.getScenesForList("mixes");
        	}
        	
        	// Play the new import
        	for(int i=0;i<scenes.length;i++) {
        		
        		SoundScene iter = scenes[i];
        		if(iter.equals(scene)) {
        			
        			engine.setActiveIndex(i);
        			engine.playSound();
        			break;
        		}
        	}
            

            // Cleanup the uri for the imported file
            if (!data.getScheme().contains("content")) {

                // Check for deleting current file
                String path = data.getPath();
                File file = new File(path);
                file.delete();

            } else {

                // Check for the downloads file and delete it if we have it
                String downPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                File downDir = new File(downPath + File.separatorChar + "Download");
                downPath += File.separatorChar + "Download" + File.separatorChar + fileName;
                File file = new File(downPath);
                // The containment check stops a file name holding "../" from deleting a file
                // outside the Download folder.
                if (isInsideFolder(downDir, file) && file.exists()) {

                    file.delete();
                }

            }
            
            refreshView();
            
    	} else if (msg.arg1 == 1) {
    		
    		// The dialog is closed before the error is shown so the two do not overlap.
    		closeProgressDialog();
    		
    		String reason = (String)msg.obj;
    		
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("White Noise failed to import " + fileName + ".\n\n" + reason);
            builder.setNeutralButton(android.R.string.ok, null);
            builder.create().show();    
            
            Log.d(TAG, "Error importing: " + reason);
    	}

    }
    
    /**
     * Compares canonical paths with a trailing separator appended, so /sdcard/Download/a.wna is
     * inside /sdcard/Download but /sdcard/Download2/a.wna is not; any IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(File folder, File file) {

        try {

            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {

            return false;
        }
    }

    /**
     * Base version only closes the progress dialog; subclasses can override to report the counts
     * and should still close the dialog.
     */
    protected void onImportBatchComplete(int count, int errCount, int total) {
    	
		closeProgressDialog();
    	
    }
    
    /**
     * Static with a weak reference so a pending batch result does not keep a destroyed activity
     * alive; if it has been collected the message is dropped.
     */
    static class BatchHandler extends Handler {
        private final WeakReference<CoreActivity> mActivity;

        BatchHandler(CoreActivity activity) {
            mActivity = new WeakReference<CoreActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	
        	CoreActivity activity = mActivity.get();
        	if(activity != null) {
            	
    			// arg1 = count
    			// arg2 = errorCount
            	// obj = imported files, its length is the total import count
            	String[] files = (String[])msg.obj;
            	// For example five files with four imported and one failing give
            	// onImportBatchComplete(4, 1, 5).
            	activity.onImportBatchComplete(msg.arg1, msg.arg2, files.length);
            	
        	}
        	
        }   	
    	
    }
    
    /**
     * Static with a weak reference like BatchHandler; it unpacks the file name and URI from the
     * message bundle and forwards them with the message to onImportUpdated.
     */
    static class ImportHandler extends Handler {
        private final WeakReference<CoreActivity> mActivity;

        ImportHandler(CoreActivity activity) {
            mActivity = new WeakReference<CoreActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	
        	CoreActivity activity = mActivity.get();
        	if(activity != null) {
        		
        		Bundle b = msg.getData();
        		String fileName = b.getString("filename");
        		Uri data = b.getParcelable("data");
        		
        		activity.onImportUpdated(fileName, data, msg);
        	}
        	
        }   	
    	
    }    

    private void startImportBatch(final String[] files) {

    	if(files == null || files.length <= 0) {
    		
    		Log.e(TAG, "Failed to import batch. Invalid file list.");
    		return;
    	}
    	
        // The handler is built here, on the calling thread, so it is bound to that thread's
        // looper; startImportBatch runs from a dialog click on the main thread, so results are
        // handled there.
        final BatchHandler handler = new BatchHandler(this);
        final CoreActivity activity = this;
        
    	Runnable r = new Runnable() {
            public void run() {

            	int count = 0;
            	int errCount = 0;
            	
            	// Files are imported one after another on the worker thread; the progress text is
            	// updated through showProgressDialog, which posts to the UI thread, for example
            	// "Importing 2 of 5 sounds."
            	for(int i=0;i<files.length;i++) {
            		
            		String messageText = "Importing " + (i+1) + " of " + files.length + " sounds.";
    				showProgressDialog(messageText);
            		Log.d(TAG, messageText);
            		
            		try {
            			
                    	String filePath = files[i];
                        SoundScene scene = WhiteNoiseShare.importArchive((Context)activity, filePath);
                        count += 1;
                        
                        File f = new File(filePath);
                        // Only successfully imported archives are deleted, so failed ones stay on
                        // disk for a later attempt.
                        f.delete();
                        
                        Log.d(TAG, "Imported scene: " + scene.getLabel());
                        
            		} catch (Exception ex) {
            			
            			Log.e(TAG, "Error importing scene: " + ex.getMessage());
            			errCount += 1;
            		}
            		
            	}
            	
            	// The whole array is sent back so the handler can report the total alongside the
            	// success and error counts.
            	Message msg = handler.obtainMessage();
            	msg.arg1 = count;
            	msg.arg2 = errCount;
            	msg.obj = files;
            	handler.sendMessage(msg);
            }
        };

        try {

            Thread t = new Thread(r);
            t.start();
            // The join waits at most 100 ms and then returns, so the caller is not blocked; the
            // import continues on the worker thread and reports through the handler.
            t.join(100);
        } catch (Exception e2) {

            Log.e(TAG, "Error joining import thread.");
        }    	
		
    }

    /**
     * Shows the progress dialog, then imports on a new thread and posts arg1 0 with the scene or
     * arg1 1 with the exception message; the bundle carries the file name and URI back to
     * onImportUpdated.
     */
    private void startImportBackground(final String fileName, final Uri data) {


    	final String messageText = "Importing " + fileName + "...";
    	showProgressDialog(messageText);
    	
    	final Bundle b = new Bundle();
    	b.putString("filename", fileName);
    	b.putParcelable("data", data);
    	
        final ImportHandler handler = new ImportHandler(this);
        final CoreActivity activity = this;
        
        Runnable r = new Runnable() {
            public void run() {

                try {

                	SoundScene scene = null;
                	
                    // Content URIs are read through the content resolver stream, which is closed
                    // in finally even if the import throws; other URIs are imported by file path.
                    if (data.getScheme().contains("content")) {

                        ContentResolver cr = getContentResolver();
                        InputStream iStream = cr.openInputStream(data);

                        try {
                            scene = WhiteNoiseShare.importArchive((Context)activity, iStream);
                        } finally {
                            if (iStream != null) iStream.close();
                        }
                        
                    } else {

                        scene = WhiteNoiseShare.importArchive((Context)activity, data.getPath());
                    }


                    // Success
                    Message msg = handler.obtainMessage();
                    msg.arg1 = 0;
                    msg.obj = scene;
                    msg.setData(b);
                    handler.sendMessage(msg);

                } catch (Exception ex) {

                    // Failed
                    Message msg = handler.obtainMessage();
                    msg.arg1 = 1;
                    msg.obj = ex.getMessage();
                    msg.setData(b);
                    handler.sendMessage(msg);

                }
            }
        };

        // As in the batch import, the 100 ms join only briefly waits for the worker thread, which
        // keeps running after it.
        try {

            Thread t = new Thread(r);
            t.start();
            t.join(100);
        } catch (Exception e2) {

            Log.e(TAG, "Error joining import thread.");
        }
    }
    
    /**
     * Safe to call from worker threads because all dialog work is posted to the UI thread; the
     * first call creates and shows an indeterminate, non-cancellable dialog and later calls only
     * change its message.
     */
    private void showProgressDialog(final String message) {
    	
    	final CoreActivity activity = this;
    	
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mImportProgressDialog != null) {

                    mImportProgressDialog.setMessage(message);

                } else {

                    mImportProgressDialog = new ProgressDialog(activity);
                    mImportProgressDialog.setMessage(message);
                    mImportProgressDialog.setIndeterminate(true);
                    mImportProgressDialog.setCancelable(false);
                    mImportProgressDialog.show();
                }

            }
        });    	
    	
    }
    
    /**
     * Must run on the UI thread; the callers are the handler callbacks. Any exception from
     * dismissing is ignored, and the field then keeps its old value.
     */
    private void closeProgressDialog() {
    	
        try {

            if (mImportProgressDialog != null) {

                mImportProgressDialog.dismiss();
                mImportProgressDialog = null;
            }
        } catch (Exception e) {


        }    	
		
    }
    
    
    /**
     * Generates a MD5 hash from a string.
     */
    private final static String getMd5(String val) {

        // Stays empty if hashing throws, so callers get an empty string rather than an exception.
        String md5Val = "";

        try {

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(val.getBytes());
            byte[] messageDigest = md5.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; ++i) {
                // Masking with 0xFF turns the signed byte into 0 to 255, and short results are
                // left-padded, so byte 0x0A gives "0a" and byte -1 gives "ff"; the 16-byte digest
                // becomes 32 hex characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5Val = hexString.toString();
            
        } catch (Exception e) {

            Log.e(TAG, "MD5 is not available for hashing");
        }

        return md5Val;

    }	    
    
    /**
     * Caches the hashed device ID for this activity instance; empty means it has not been computed
     * yet.
     */
    private String myID = "";

    /**
     * Builds one string from ANDROID_ID, the Wi-Fi MAC address and many Build fields, hashes it
     * with getMd5 and caches the result; it is also sent as the developer payload for purchases.
     */
    public String getDeviceID() {

        if (myID.length() > 0) {

            // Quick return
            return myID;
        }

        // Generate the md5 hashed value of the deviceID
        String str = "";
        // First fetch the android id
        str += "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Snag the mac address if available
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();

        // The value is appended as text, so a null MAC address adds the word "null" rather than
        // failing.
        str += "" + wInfo.getMacAddress();


        // Gather build info
        String buildInfo = "";
        // There is no separator between CPU_ABI and DEVICE, so those two fields run together in
        // the hashed string.
        buildInfo += Build.BOARD + "-" + Build.BRAND + "-" + Build.CPU_ABI + Build.DEVICE + "-" + Build.DISPLAY + "-" + Build.HOST
                + "-" + Build.ID + "-" + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT + "-" + Build.TAGS + "-"
                + Build.TYPE + "-" + Build.USER;

        str += buildInfo;

        // Now generate md5 hashed id
        String md5 = getMd5(str);

        Log.d(TAG, "Java::getDeviceID hashed=" + md5);

        myID = md5;

        return md5;

    }

    /**
     * Billing state: the helper and its availability flag are set by initIAP, the product list by
     * addAppStoreProduct, and the inventory by the query listener; iapRequestInfo records a
     * request made before setup finished.
     */
    private IabHelper iapHelper = null;
    private String iapKey;
    private boolean iapAvailable = false;
    private List<String> iapProducts = new ArrayList<String>();
    private Inventory iapInventory;
    private IabHelper.QueryInventoryFinishedListener iapQueryListener;
    private IabHelper.OnIabPurchaseFinishedListener iapPurchaseFinishedListener;
    private boolean iapRequestInfo = false;

    /**
     * Setup is asynchronous, so iapAvailable becomes true only in the callback; a null or empty
     * key leaves the helper unset and billing off.
     */
    public void initIAP(final String key) {

        iapKey = key;
        if (iapKey == null || iapKey.length() <= 0) {

            Log.e(TAG, "Java::initIAP - Failed to initialize IAP as no key was set");
            return;

        }

        iapAvailable = false;
        Log.d(TAG, "Java::initIAP - initializing Google IAP");

        try {

            iapHelper = new IabHelper(this, iapKey);
            iapHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.e(TAG, "Java::initIAP - Google IAP failed to setup billing: " + result);

                    } else {

                        Log.d(TAG, "Java::initIAP - Google IAP was setup");
                        iapAvailable = true;
                        // A requestAppStoreInfo call made before setup finished set this flag, so
                        // the query is replayed once here with forceRefresh false.
                        if (iapRequestInfo) {

                            Log.d(TAG, "Java::initIAP - Requesting product info from a previous call made prior to setup");
                            iapRequestInfo = false;
                            requestAppStoreInfo();

                        }
                    }
                }
            });


        } catch (Exception e) {

            // If construction or startSetup throws, the helper is dropped, so later billing calls
            // see null and request info again waits for setup.
            iapHelper = null;
            Log.e(TAG, "Java::Exception Google IAP " + e.getMessage());

        }


    }

    public boolean isAppStoreAvailable() {

        Log.d(TAG, "Java::isAppStoreAvailable - " + iapAvailable);
        return iapAvailable;

    }

    /**
     * Reads the helper's async-in-progress field directly; without a helper nothing can be
     * running, so it returns false.
     */
    public boolean isAppStoreBusy() {

        if (iapHelper == null) return false;

        Log.d(TAG, "Java::isAppStoreBusy - " + iapHelper.mAsyncInProgress);
        return iapHelper.mAsyncInProgress;
    }

    /**
     * Products are added to the list sent with each inventory query; null IDs are skipped, and
     * nothing prevents adding the same ID twice.
     */
    public void addAppStoreProduct(final String productID) {

        if (productID != null) {

            Log.d(TAG, "Java::addAppStoreProduct - " + productID);
            iapProducts.add(productID);

        }

    }

    public void requestAppStoreInfo() {

    	requestAppStoreInfo(false);
    }
    
    /**
     * Checks run in order: no products, setup not finished, no helper, then inventory already
     * loaded; forceRefresh skips only the last check, which restoreAppStorePurchases relies on.
     */
    private void requestAppStoreInfo(boolean forceRefresh) {

        if (iapProducts == null || iapProducts.size() == 0) {

            Log.e(TAG, "Java::requestAppStoreInfo - no products configured!");
            return;
        }

        if (!iapAvailable) {

            Log.e(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
            iapRequestInfo = true;
            return;

        }

        if (iapHelper == null) {

            Log.e(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
            iapRequestInfo = true;
            return;

        }

        // An inventory with at least one SKU counts as loaded, so repeat calls without
        // forceRefresh do not query again.
        if (!forceRefresh && (iapInventory != null && iapInventory.getSkuTotal() > 0)) {

            Log.e(TAG, "Java::requestAppStoreInfo - inventory already received");
            return;

        }

        // The listener is created on the first query and reused for later ones.
        if (iapQueryListener == null) {

            iapQueryListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                    if (result == null || inventory == null || result.isFailure()) {

                        Log.e(TAG, "Java::requestAppStoreInfo - Google IAP failed to get inventory");

                    } else {

                        Log.d(TAG, "Java::requestAppStoreInfo - Google IAP received inventory size: " + inventory.getSkuTotal() + " purchases: " + inventory.getPurchaseTotal());
                        // An empty inventory does not replace one already held, so a failed or
                        // empty refresh keeps earlier product data; the update hook runs in every
                        // case.
                        if (inventory.getSkuTotal() > 0) {

                            iapInventory = inventory;
                        }
                    }
                    onAppStorePurchasesUpdated();
                }
            };
        }


        iapHelper.queryInventoryAsync(true, iapProducts, iapQueryListener);

        Log.d(TAG, "Java::requestAppStoreInfo " + iapProducts.size() + " products");

    }

    /**
     * True only when the loaded inventory has SKU details for the product, meaning it can be
     * offered and purchased.
     */
    public boolean haveAppStoreInfo(String productId) {

        boolean result = false;
        if (iapInventory != null && iapInventory.getSkuDetails(productId) != null) {
            result = true;
        }

        Log.d(TAG, "Java::haveAppStoreInfo: " + productId + " = " + result);
        return result;

    }

    /**
     * Returns an empty string, not null, when there is no inventory or no details for the product.
     */
    public String getAppStoreInfoDescription(String productId) {

        String result = "";
        if (iapInventory != null) {

            SkuDetails skuInfo = iapInventory.getSkuDetails(productId);
            if (skuInfo != null) {


                result = skuInfo.getDescription();
            }
        }

        Log.d(TAG, "Java::getAppStoreInfoDescription: " + productId + " = " + result);
        return result;

    }

    /**
     * Returns the store's price string for the product, or an empty string when it is unknown.
     */
    public String getAppStoreInfoPrice(String productId) {

        String result = "";
        if (iapInventory != null) {

            SkuDetails skuInfo = iapInventory.getSkuDetails(productId);
            if (skuInfo != null) {


                result = skuInfo.getPrice();
            }
        }

        Log.d(TAG, "Java::getAppStoreInfoPrice: " + productId + " = " + result);
        return result;

    }

    /**
     * A purchase seen once is stored under "appstore." plus the product ID, for example
     * "appstore.rain_pack", and that cached true is returned before the inventory is consulted, so
     * it holds even when the store is offline.
     */
    public boolean haveAppStorePurchased(String productId) {

        boolean result = false;

        String persistentKey = "appstore." + productId;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs == null) {

            return false;

        } else {

            result = prefs.getBoolean(persistentKey, false);
            if (result) {

                // Purchase was cached earlier
                Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = true (cached)");
                return true;

            }

        }


        if (iapInventory == null) {

            Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = false (inventory unavailable)");
            return false;
        }

        // Only a positive result is cached; a false answer is recomputed on every call.
        result = iapInventory.hasPurchase(productId);
        if (result) {

            Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = true (inventory available and caching value)");
            // cache the purchase
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(persistentKey, true);
            editor.commit();

        } else {

            Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = false (not found in inventory)");
        }

        return result;

    }

    /**
     * Returns true when the purchase flow was started, not when it succeeded; the outcome arrives
     * through onActivityResult to the helper and then to the listener below.
     */
    public boolean purchaseAppStoreProduct(String productId) {


        Log.d(TAG, "Java::purchaseAppStoreProduct: " + productId);

        // Without SKU details from a loaded inventory the product is rejected and no flow starts.
        if (!haveAppStoreInfo(productId)) {

            // Purchase invalid!
            return false;
        }

        if (iapPurchaseFinishedListener == null) {

            iapPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                    if (result.isFailure()) {

                        Log.e(TAG, "IAP Error purchasing: " + result);
                        onAppStorePurchasesUpdated();

                    } else {

                        //Purchase complete, so update the cached state
                        Log.d(TAG, "IAP Purchase successful: " + purchase.getSku() + " - orderID: " + purchase.getOrderId() + "- payload:" + purchase.getDeveloperPayload());
                        // Adding the purchase to the held inventory lets haveAppStorePurchased see
                        // it and cache it without a new query.
                        if (iapInventory != null) {

                            iapInventory.addPurchase(purchase);

                        }
                        
                        onAppStorePurchasesUpdated();
                    }
                }
            };

        }

        // Request code 10001 is what the helper matches in handleActivityResult, and the hashed
        // device ID goes as the developer payload.
        iapHelper.launchPurchaseFlow(this, productId, 10001, iapPurchaseFinishedListener, getDeviceID());
        return true;

    }

    /**
     * Restores user purchases.
     */
    public void restoreAppStorePurchases() {

        Log.d(TAG, "Java::restoreAppStorePurchases");
        requestAppStoreInfo(true); // force refresh on purchases
    }
    
    /**
     * Empty hook called after every inventory query, purchase result and reset; subclasses
     * override it to refresh purchase-dependent UI.
     */
    public void onAppStorePurchasesUpdated() {
    }

    /**
     * Clears both the cached preference flag and the store purchase by consuming it, so
     * haveAppStorePurchased then returns false until the product is bought again; it does nothing
     * unless the inventory holds the purchase.
     */
    public void resetAppStorePurchase(final String sku) {

        Log.e(TAG, "WARNING: Calling resetAppStorePurchase with sku: " + sku + " -- Remove this call for production.");

        if (iapHelper != null && iapInventory != null && iapInventory.hasPurchase(sku)) {

            // Remove the cached purchase flag
            String keyName = "appstore." + sku;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().remove(keyName).commit();

            iapHelper.consumeAsync(iapInventory.getPurchase(sku), new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {

                    Log.e(TAG, "Purchase " + sku + " successfully reset.");
                    // The purchase is also erased from the held inventory, so the state matches
                    // without another query.
                    iapInventory.erasePurchase(sku);
                    onAppStorePurchasesUpdated();
                }

            });

        }

    }
    
}
