/*
 * Decides whether the screen counts as on by combining PowerManager interactivity, KeyguardManager
 * lock state and a daydream flag. The daydream flag stays current only while a ScreenReceiver
 * listens for dream start and stop broadcasts; register adds the receiver and unreigster removes
 * it. sharedInstance hands out one shared helper, and setScreenOverrideAlwaysOn makes isScreenOn
 * report true whatever the system state.
 */
package com.zenvira.library.helpers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.zenvira.library.Log;

import java.util.Locale;

public class ScreenLockHelper {
    public static final String TAG = "ScreenLockHelper";
    /**
     * Created lazily. sharedInstance is synchronized, so concurrent first calls still create only
     * one helper.
     */
    private static ScreenLockHelper mHelper;
    /**
     * Non-null exactly while the receiver is registered. register and unreigster use it as the
     * registered flag, so repeating either call does nothing.
     */
    private ScreenReceiver _screenReceiver;
    private boolean _screenAlwaysOn = false;
    /**
     * Starts false and changes only through the receiver, so it reflects only the broadcasts seen
     * since register.
     */
    private boolean _isDaydreaming = false;

    /**
     * Static package-level setter the inner receiver uses to write the flag on its enclosing
     * helper.
     */
    static void setDaydreaming(ScreenLockHelper helper, boolean daydreaming) {
        helper._isDaydreaming = daydreaming;
    }

    private boolean isDayDreaming() {
        return this._isDaydreaming;
    }

    /**
     * A null context or a missing PowerManager reads as not interactive, which makes isScreenOn
     * return false.
     */
    private boolean isInteractive(Context context) {
        if (context == null) {
            return false;
        }
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return false;
        }
        return powerManager.isInteractive();
    }

    /**
     * Reports locked when either restricted input mode or isDeviceLocked is true. A null context
     * or a missing KeyguardManager counts as unlocked.
     */
    private boolean isScreenLocked(Context context) {
        if (context == null) {
            return false;
        }
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null) {
            return false;
        }
        boolean restricted = keyguardManager.inKeyguardRestrictedInputMode();
        this.isInteractive(context);
        boolean deviceLocked = keyguardManager.isDeviceLocked();
        if (restricted || deviceLocked) return true;
        return false;
    }

    public static synchronized ScreenLockHelper sharedInstance() {
        if (mHelper == null) {
            mHelper = new ScreenLockHelper();
        }
        return mHelper;
    }

    public String describeKeyguard(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null) {
            return "Keyguard: error";
        }
        boolean restricted = keyguardManager.inKeyguardRestrictedInputMode();
        this.isInteractive(context);
        boolean deviceLocked = keyguardManager.isDeviceLocked();
        boolean keyLocked = keyguardManager.isKeyguardLocked();
        return String.format(Locale.US, "Keyguard is Restricted: %b DeviceLocked: %b KeyLocked: %b", restricted, deviceLocked, keyLocked);
    }

    public String describeScreenState(Context context) {
        return String.format(Locale.US, "Screen is On: %b Locked: %b Interactive: %b DayDreaming: %b", this.isScreenOn(context), this.isScreenLocked(context), this.isInteractive(context), this.isDayDreaming());
    }

    /**
     * The override is checked first, so no system service is queried while it is on. Example:
     * interactive, not restricted, not device-locked and not dreaming gives true; the same state
     * while dreaming gives false.
     */
    public boolean isScreenOn(Context context) {
        if (this._screenAlwaysOn) {
            return true;
        }
        boolean interactive = this.isInteractive(context);
        boolean locked = this.isScreenLocked(context);
        boolean dreaming = this.isDayDreaming();
        return interactive && !locked && !dreaming;
    }

    public void register(Context context) {
        if (context != null && this._screenReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.DREAMING_STARTED");
            filter.addAction("android.intent.action.DREAMING_STOPPED");
            Log.d("ScreenLockHelper", "Registering ScreenReceiver.");
            this._screenReceiver = new ScreenReceiver();
            // The receiver gets only the two dream actions added to the filter.
            context.registerReceiver(this._screenReceiver, filter);
        }
    }

    public void setScreenOverrideAlwaysOn(boolean enabled) {
        this._screenAlwaysOn = enabled;
    }

    public void unreigster(Context context) {
        if (context != null && this._screenReceiver != null) {
            Log.d("ScreenLockHelper", "Unregistering ScreenReceiver.");
            context.unregisterReceiver(this._screenReceiver);
            // Clearing the field lets a later register add a fresh receiver.
            this._screenReceiver = null;
        }
    }

    private class ScreenReceiver
    extends BroadcastReceiver {
        private ScreenReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null) {
                return;
            }
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) return;
            // Actions are matched case-insensitively; any other action returns without changing
            // the flag.
            if (action.equalsIgnoreCase("android.intent.action.DREAMING_STARTED")) {
                Log.d("ScreenLockHelper", "Daydream started.");
                ScreenLockHelper.setDaydreaming(ScreenLockHelper.this, true);
                return;
            }
            if (!action.equalsIgnoreCase("android.intent.action.DREAMING_STOPPED")) return;
            Log.d("ScreenLockHelper", "Daydream stopped.");
            ScreenLockHelper.setDaydreaming(ScreenLockHelper.this, false);
        }
    }

}
