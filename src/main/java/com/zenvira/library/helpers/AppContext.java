/*
 * Holds process-wide static references to the application, the current top activity and the ad
 * controller, which callers set and any code can read. getApp and getTopActivity return null until
 * the matching setter runs, while getAdController falls back to a no-op controller.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.app.Application;

import com.zenvira.ads.AdController;
import com.zenvira.ads.NoOpAdController;

/** Global access to context information for the application. */
public class AppContext {
    public static final String TAG = "AppContext";
    private static Application _sharedApp;
    private static Activity mTopActivity;
    private static AdController _sharedAdController;

    public static void clearTopIfEqual(Activity activity) {
        // Clearing only when the passed activity is still the recorded top keeps an older activity
        // that is going away from wiping a newer activity's reference.
        if(mTopActivity != null && mTopActivity.equals(activity)) {
            mTopActivity = null;
        }
    }

    public static AdController getAdController() {
        if(_sharedAdController != null)
            return _sharedAdController;

        return NoOpAdController.getInstance();
    }

    public static Application getApp() {
        return _sharedApp;
    }

    public static Activity getTopActivity() { return mTopActivity; }

    public static void setAdController(AdController adController) {
        _sharedAdController = adController;
    }

    public static void setApp(Application app) {
        _sharedApp = app;
    }

    public static void setTopActivity(Activity activity) {
        mTopActivity = activity;
    }
}
