/*
 * Application subclass that tracks whether the app has just launched, is in the foreground or is
 * in the background, and sends each change as an in-process broadcast using the ACTION_ constants.
 * onCreate sets up the app context, Firebase, remote config, the crash handler and utilities, then
 * registers lifecycle callbacks that count started activities. The first non-splash activity start
 * sends the launch broadcast and later starts bring the app back to the foreground. The background
 * check runs when the count drops to zero or memory is trimmed at UI-hidden level or higher.
 * mInBackground guards both transitions, so each broadcast is sent once per change.
 */
package com.zenvira.library;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;

import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.SplashActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CoreApp extends Application {
    public static final String TAG = "CoreApp";

    public static final String ACTION_APP_BACKGROUND = "com.zenvira.whitenoise.APP_BACKGROUND";
    public static final String ACTION_APP_FOREGROUND = "com.zenvira.whitenoise.APP_FOREGROUND";
    public static final String ACTION_APP_LAUNCHED = "com.zenvira.whitenoise.APP_LAUNCHED";
    public static final String ACTION_APP_CONFIG_REFRESHED = "com.zenvira.whitenoise.APP_CONFIG_REFRESHED";
    public static final String ACTION_APP_VOLUME_DOWN = "com.zenvira.whitenoise.APP_VOLUME_DOWN";
    public static final String ACTION_APP_VOLUME_UP = "com.zenvira.whitenoise.APP_VOLUME_UP";

    private boolean mInBackground = false;
    private boolean mNewLaunch = false;

    private int mActivityCount = 0;

    /**
     * Sets the background state only when the screen helper reports the screen on or the app is
     * background restricted; with the screen off and no restriction, the state stays foreground
     * and this returns false. Returns true only when it actually changed the state.
     */
    private boolean checkAppBackground() {
        if (!mInBackground) {
            // App not currently known to be in background.
            // Check if app should be moved to background.
            final ScreenLockHelper screenLockHelper = ScreenLockHelper.sharedInstance();
            final boolean restrictedProfile = Utils.isBackgroundRestricted(this);
            final boolean screenOn = screenLockHelper.isScreenOn(this);

            if (screenOn || restrictedProfile) {
                // App should be moved into background state.
                Log.i(TAG, "Notifying app moved to background (screenOn: " + screenOn + " restricted: " + restrictedProfile + ").");
                mInBackground = true;
                onAppEnteredBackground();
                return true;
            }
        }

        return false;
    }

    /**
     * Has no other conditions: any non-splash activity start after a background transition clears
     * the flag and broadcasts.
     */
    private boolean checkAppForeground() {
        if (mInBackground) {
            // App should be moved from background state.
            mInBackground = false;
            onAppEnteredForeground();
            return true;
        }

        return false;
    }

    public static CoreApp getApp() {
        return (CoreApp)AppContext.getApp();
    }

    /**
     * Sends through LocalBroadcastManager, so only receivers registered in this process see these
     * broadcasts.
     */
    private void notifyApp(String action) {
        final Intent intent = new Intent(action);

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(CoreApp.this);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These hooks are synchronized on the app instance; an override that skips super also skips
     * the broadcast.
     */
    protected synchronized void onAppConfigRefreshed() {
        Log.d(TAG, "App Remote Config Refreshed.");
        notifyApp(ACTION_APP_CONFIG_REFRESHED);
    }

    protected synchronized void onAppEnteredBackground() {
        Log.d(TAG, "App Entered Background.");
        notifyApp(ACTION_APP_BACKGROUND);
    }

    protected synchronized void onAppEnteredForeground() {
        Log.d(TAG, "App Entered Foreground.");
        notifyApp(ACTION_APP_FOREGROUND);
    }

    protected synchronized void onAppLaunched() {
        Log.d(TAG, "App Launched.");
        notifyApp(ACTION_APP_LAUNCHED);
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so that getApp, which reads AppContext, already returns this
        // instance for the rest of start-up.
        AppContext.setApp(this);

        super.onCreate();

        FirebaseUtils.initCrashlytics();
        FirebaseUtils.init(this, false, true);
        RemoteConfigHelper remoteConfig = RemoteConfigHelper.sharedInstance(this);
        remoteConfig.init(false);
        // The refresh broadcast is sent only when opening the remote config reports success.
        remoteConfig.openRemoteConfig(success -> { if (success) onAppConfigRefreshed(); });

        // Install the custom crash handler once.
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // CustomExceptionHandler captures the default handler current when it is constructed, so
        // any handler installed earlier in this method still runs after it logs; the instanceof
        // check avoids wrapping it in a second copy of itself.
        if (!(handler instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }

        // Initialize utils lib.
        Utils.init(this, "google");

        // Register the app's data directory.
        Utils.registerDataDir(this);

        // Marks the next non-splash activity start as the launch rather than a return to the
        // foreground.
        mNewLaunch = true;

        ScreenLockHelper.sharedInstance().register(this);

        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) {
                AppContext.setTopActivity(activity);
                mActivityCount++;

                Log.d(TAG, "Started: Activity count is " + mActivityCount);

                // SplashActivity starts still count toward mActivityCount but never trigger the
                // launch or foreground broadcasts.
                if (!(activity instanceof SplashActivity)) {
                    // Check for new launch on first start.
                    if (mNewLaunch) {
                        mNewLaunch = false;
                        onAppLaunched();
                    } else {
                        // Make sure we move app into foreground.
                        checkAppForeground();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                AppContext.clearTopIfEqual(activity);
                mActivityCount--;
                // Clamped at zero so that a stop without a matching start cannot push the count
                // negative and delay the next background check.
                if (mActivityCount < 0) {
                    mActivityCount = 0;
                }

                Log.d(TAG, "Stopped: Activity count is " + mActivityCount);

                if (mActivityCount == 0) {
                    checkAppBackground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.d(TAG, "App has low memory.");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Log.d(TAG, "App terminating.");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Log.d(TAG, "onTrimMemory called with level: " + Utils.getStringForTrimMemoryLevel(level));

        // TRIM_MEMORY_UI_HIDDEN and the higher background levels run the check, while the lower
        // TRIM_MEMORY_RUNNING_ levels, reported while the app is still visible, do not. The check
        // ignores mActivityCount, so it can fire while activities are still counted as started.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // Memory is being trimmed because the app is entering background, or UI is hidden.
            checkAppBackground();
        }
    }
}
