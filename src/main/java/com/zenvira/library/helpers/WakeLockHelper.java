/*
 * Holds at most one process-wide wake lock and one keyguard lock in static fields. acquireFullLock
 * and acquirePartialLock share mWakeLock, so whichever runs first while no lock is held decides
 * the kind. The other one then does nothing until releaseLocks frees the lock. acquireKeyguardLock
 * first releases any keyguard lock it took before, then disables the keyguard again if
 * DISABLE_KEYGUARD is granted.
 */
package com.zenvira.library.helpers;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;

public class WakeLockHelper {
    private static final String AUDIO_LOCK_TAG = "AudioMix";
    private static long DEFAULT_TIMEOUT = 600000L;
    public static final String TAG = "WakeLockHelper";
    private static KeyguardManager.KeyguardLock mKeyLock;
    private static PowerManager.WakeLock mWakeLock;

    @SuppressLint(value={"WakelockTimeout", "InvalidWakeLockTag"})
    public static void acquireFullLock(Context context) {
        try {
            // Runs only when no lock is held, so a held partial lock keeps this call from
            // replacing it with a full one.
            if (mWakeLock == null || !mWakeLock.isHeld()) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    // FULL_WAKE_LOCK keeps the screen and keyboard bright, and
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. ON_AFTER_RELEASE
                    // resets the user-activity timer at release, so the screen stays on a little
                    // longer.
                    mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, AUDIO_LOCK_TAG);
                    // Acquired with no timeout, so the lock is held until releaseLocks.
                    mWakeLock.acquire();
                    Log.d(TAG, "Acquired full wake lock: " + mWakeLock.isHeld());
                }
            }
        } catch (Exception ex) {
            // Dropping the reference on failure lets the next call start again.
            mWakeLock = null;
            Log.e(TAG, "Unable to acquire wake lock: " + ex.getMessage());
        }
    }

    @SuppressLint(value={"MissingPermission"})
    public static void acquireKeyguardLock(Context context) {
        // Releasing first keeps repeated calls from stacking keyguard locks; at most one stays
        // outstanding.
        releaseKeyguard(context);
        try {
            // Without the permission no new lock is taken, and mKeyLock stays null.
            if (PermissionUtils.hasPermission(context, "android.permission.DISABLE_KEYGUARD")) {
                KeyguardManager keyMgr = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                mKeyLock = keyMgr.newKeyguardLock(TAG);
                mKeyLock.disableKeyguard();
                Log.d(TAG, "Acquired keyguard lock.");
            }
        } catch (Exception ex) {
            // Any failure, including a missing KeyguardManager, leaves no lock recorded.
            mKeyLock = null;
            Log.w(TAG, "Unable to disable keyguard: " + ex.getMessage());
        }
    }

    @SuppressLint(value={"WakelockTimeout", "InvalidWakeLockTag"})
    public static void acquirePartialLock(Context context) {
        try {
            if (mWakeLock == null || !mWakeLock.isHeld()) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AUDIO_LOCK_TAG);
                    // Shares mWakeLock and its tag with the full lock, so releaseLocks frees
                    // whichever kind is held.
                    mWakeLock.acquire();
                    Log.d(TAG, "Acquired partial wake lock: " + mWakeLock.isHeld());
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to acquire wake lock: " + ex.getMessage());
            mWakeLock = null;
        }
    }

    @SuppressLint(value={"MissingPermission"})
    public static void releaseKeyguard(Context context) {
        try {
            if (PermissionUtils.hasPermission(context, "android.permission.DISABLE_KEYGUARD")) {
                if (mKeyLock != null) {
                    mKeyLock.reenableKeyguard();
                    mKeyLock = null;
                    Log.d(TAG, "Released keyguard lock.");
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Unable to re-enable keyguard: " + ex.getMessage());
        } finally {
            // Runs on every path, so mKeyLock is null after this call even when the permission
            // check failed or reenableKeyguard threw.
            mKeyLock = null;
        }
    }

    public static void releaseLocks(Context context) {
        try {
            // A non-null lock that is not held is left in place; the acquire methods replace it
            // because they test isHeld.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                mWakeLock = null;
                Log.d(TAG, "Released wake lock.");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to release wake lock: " + ex.getMessage());
        }
    }
}
