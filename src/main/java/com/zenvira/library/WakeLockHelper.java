/*
 * Wakes the screen, holds it on and disables the keyguard, keeping one lock of each in static
 * fields shared by both methods; each lock is taken in its own try so one failing leaves the
 * other, and releaseLocks always clears both fields.
 */
package com.zenvira.library;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {
	public static final String TAG = "WakeLockHelper";
	
	private static PowerManager.WakeLock mWakeLock;
	private static KeyguardManager.KeyguardLock mKeyLock;
	
	public static void acquireLocks(Context ctx) {
		// Releasing first keeps a repeated call from leaking the earlier locks.
		releaseLocks();
		try {
			PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
			mWakeLock.acquire();
		} catch (Exception e) {
			mWakeLock = null;
			Log.e(TAG,"Unable to acquire wake lock: " + e.getMessage());
		}
		try {
			KeyguardManager km = (KeyguardManager)ctx.getSystemService(Context.KEYGUARD_SERVICE);
			mKeyLock = km.newKeyguardLock(TAG);
			mKeyLock.disableKeyguard();
		} catch (Exception e) {
			mKeyLock = null;
			Log.w(TAG,"Unable to disable keyguard: " + e.getMessage());
		}
	}
	
	public static void releaseLocks() {
		try {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		} catch (Exception e) {
			Log.e(TAG,"Unable to release wake lock: " + e.getMessage());
		} finally {
			// Cleared in finally so a failed release still leaves the field null.
			mWakeLock = null;
		}
		try {	
			if (mKeyLock != null) {
				mKeyLock.reenableKeyguard();
			}
		} catch (Exception e) {
			Log.w(TAG,"Unable to re-enable keyguard: " + e.getMessage());
		} finally {
			mKeyLock = null;
		}
	}
}
