/*
 * Decides from remote config whether the running app version must be blocked or should be asked to
 * upgrade, and shows a non-cancelable upgrade dialog when it should. engage makes sure
 * RemoteConfigHelper is initialized and loaded. updateLock then calls setup to copy the kill_*
 * values into fields and derives _appLocked and _appUpgrade from the app version code. It then
 * either shows the dialog or reports the result at once. Results go to the optional
 * AppLockListener and out as a local broadcast. The one shared instance keeps this state between
 * calls, and setDebug values override the remote ones.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.utils.Utils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class KillSwitch {

    public static final String TAG = "KillSwitch";

    public static final String APP_LOCK_PROMPTED = "lock_prompted";

    public static final String APP_LOCK_UPDATE = "lock_update";

    private static KillSwitch _instance = null;

    private String _prompt;
    private String _title;
    private String _url;
    private boolean _enabled;
    private int _min;
    private int _upgrade;
    private boolean _appLocked;
    private boolean _appUpgrade;
    private AlertDialog _dialog;

    /**
     * Debug overrides from setDebug: a min or upgrade above 0 replaces the remote value, and
     * _debugEnabled forces isEnabled to true.
     */
    private boolean _debugEnabled;
    private int _debugMin;
    private int _debugUpgrade;

    private KillSwitch()
    {
        _prompt = "";
        _title = "";
        _url = "";
        _enabled = false;
        _min = 0;
        _upgrade = 0;
        _appLocked = false;
        _appUpgrade = false;
        _debugEnabled = false;
        _debugMin = 0;
        _debugUpgrade = 0;
        _dialog = null;
    }

    /**
     * Locked means strictly below the minimum: with kill_min 20, version 15 is locked and version
     * 20 is not. A minimum of 0 or an unreadable version of 0 or less never locks.
     */
    private boolean checkLock(Context context)
    {
        if (isEnabled() == false)
            return false;

        int appVer = getAppVersion(context);
        if (appVer <= 0)
        {
            Log.e(TAG, "Failed to read app version.");
            return false;
        }

        int lock = getMinVersion();
        return (lock > 0 && appVer < lock);
    }

    private boolean checkUpgrade(Context context)
    {
        if (isEnabled() == false)
            return false;

        int appVer = getAppVersion(context);
        if (appVer <= 0)
        {
            Log.e(TAG, "Failed to read app version.");
            return false;
        }

        int upgrade = getUpgradeVersion();
        return (upgrade > 0 && appVer < upgrade);
    }


    private int getAppVersion(Context context)
    {
        return Utils.getAppVersionCode(context);
    }

    private int getMinVersion()
    {
        if (_debugMin > 0)
            return _debugMin;
        return _min;
    }

    /**
     * The listener is called first, then a local broadcast is sent whose action is the package
     * name followed by ".lock_update", with locked under lock_update and prompted under
     * lock_prompted.
     */
    private void notifyLockUpdate(Context context, AppLockListener listener, boolean prompted, boolean locked)
    {
        if (listener != null)
        {
            listener.onAppLockUpdate(prompted, locked);
        }

        String key = String.format("%s.%s", context.getPackageName(), APP_LOCK_UPDATE);
        Intent intent = new Intent(key);
        intent.putExtra(APP_LOCK_UPDATE, locked);
        intent.putExtra(APP_LOCK_PROMPTED, prompted);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private String getUpgradeUrl(Context context)
    {
        if (_url != null && _url.length() > 0)
            return _url;
        return Utils.getAppURL(context);
    }

    private int getUpgradeVersion()
    {
        if (_debugUpgrade > 0)
            return _debugUpgrade;
        return _upgrade;
    }

    /**
     * Must run before checkLock and checkUpgrade, which read the fields it fills. With no remote
     * values the switch stays disabled and the title and prompt come from app resources.
     */
    private void setup(Context context)
    {
        RemoteConfigHelper remote = RemoteConfigHelper.sharedInstance(context);
        String defPrompt = context.getString(R.string.kill_prompt);
        String defTitle = context.getString(R.string.kill_title);
        String defUrl = Utils.getAppURL(context);

        _enabled = remote.boolForKey("kill_enabled", false);
        _min = remote.intForKey("kill_min", 0);
        _upgrade = remote.intForKey("kill_upgrade", 0);
        _title = remote.stringForKey("kill_title", defTitle);
        _prompt = remote.stringForKey("kill_prompt", defPrompt);
        _url = remote.stringForKey("kill_url", defUrl);
    }

    /**
     * When a dialog is shown the notification waits for a button press. If nothing is shown, for
     * example because the context is not an Activity, the state is reported at once with prompted
     * false.
     */
    private void updateLock(Context context, AppLockListener listener)
    {
        setup(context);

        _appLocked = checkLock(context);
        _appUpgrade = checkUpgrade(context);

        if (isAppLocked() || isAppUpgradeNeeded())
        {
            boolean prompted = showUpgrade(context, listener);
            if (prompted == false)
            {
                notifyLockUpdate(context, listener, false, isAppLocked());
            }
        }
        else
        {
            notifyLockUpdate(context, listener, false, false);
        }
    }


    public static KillSwitch shared()
    {
        // Creation is synchronized so concurrent first calls share a single instance.
        synchronized (KillSwitch.class)
        {
            if (_instance == null)
            {
                _instance = new KillSwitch();
            }
        }

        return _instance;
    }

    /**
     * When remote config is not yet available the check runs later in the openRemoteConfig
     * callback, so the listener may be called after this method returns.
     */
    public void engage(final Context context, final AppLockListener listener)
    {
        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(context);
        if (helper.isInitialized() == false)
        {
            helper.init(false);
        }

        if (helper.isRemoteConfigAvailable())
        {
            updateLock(context, listener);
        }
        else
        {
            helper.openRemoteConfig(success -> {
                if (success == false)
                {
                    // remote config could not be opened, unlock this app.
                    _enabled = false;
                    // Only the remote flag is cleared, so an earlier setDebug still keeps
                    // isEnabled true while this report says unlocked.
                    notifyLockUpdate(context, listener, false, false);
                }
                else
                {
                    updateLock(context, listener);
                }
            });
        }
    }

    public boolean isAppLocked()
    {
        return (isEnabled() && _appLocked);
    }

    public boolean isAppUpgradeNeeded()
    {
        return (isEnabled() && _appUpgrade);
    }

    public boolean isEnabled()
    {
        return (_debugEnabled || _enabled);
    }

    /**
     * setup debugging variables, these will override the remote config values
     * @param min set 0 to unused minimum
     * @param upgrade set 0 to unused upgrade
     */
    public void setDebug(int min, int upgrade)
    {
        _debugMin = min;
        _debugUpgrade = upgrade;
        // This alone makes isEnabled true, even when kill_enabled is false remotely.
        _debugEnabled = true;
    }

    /**
     * Returns true when a dialog is on screen or already was, and false when none is shown; a
     * false return makes updateLock report the state itself. A non-null _dialog blocks a second
     * dialog until a button handler clears it.
     */
    public boolean showUpgrade(final Context context, final AppLockListener listener)
    {
        if (_dialog != null)
        {
            Log.w(TAG, "Upgrade dialog already showing.");
            return true;
        }

        if (context instanceof Activity == false)
        {
            Log.e(TAG, "Failed to prompt for upgrade: context is not an activity.");
            return false;
        }

        if (isAppLocked() == false && isAppUpgradeNeeded() == false)
            return false;

        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false)
                    .setTitle(_title)
                    .setMessage(_prompt)
                    .setPositiveButton(R.string.update, (dialog, which) -> {
                        // Reports prompted true with the current lock state before opening the
                        // upgrade page. getUpgradeUrl falls back to the app's own URL when
                        // kill_url is empty.
                        notifyLockUpdate(context, listener, true, isAppLocked());
                        Utils.openURL(context, getUpgradeUrl(context), false);
                        _dialog = null;
                    });

            // A locked app gets no Not now button, and the dialog cannot be cancelled, so Update
            // is the only button offered.
            if (isAppLocked() == false)
            {
                builder.setNegativeButton(R.string.not_now, (dialog, which) -> {
                    _dialog = null;
                    notifyLockUpdate(context, listener, true, false);
                });
            }

            _dialog = builder.create();
            _dialog.show();
            return true;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Failed to prompt for upgrade: " + ex.getMessage());
            return false;
        }
    }

    public interface AppLockListener
    {
        void onAppLockUpdate(boolean prompted, boolean locked);
    }
}
