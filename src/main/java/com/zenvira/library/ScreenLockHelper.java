/*
 * Tracks whether the screen is on and whether the user is present. It combines screen broadcasts,
 * user-present broadcasts and calls from activity lifecycle hooks. Both flags start true and stay
 * at their last value until a new event arrives.
 */
package com.zenvira.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class ScreenLockHelper extends BroadcastReceiver {
    public static final String TAG = "ScreenLockHelper";

    private boolean isScreenOn = true;
    private boolean userPresent = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action, or any action other than the three below, leaves both flags unchanged.
        String action = intent.getAction();
        if (action != null) {
            if (action.equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
                Log.d(TAG, "User is present");
                userPresent = true;
            }
            else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                Log.d(TAG, "Screen was shut off.");
                isScreenOn = false;
            }
            else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                Log.d(TAG, "Screen was turned on.");
                isScreenOn = true;
            }
        }
    }

    public void onStart(Context context) {
        Log.d(TAG, "onStart (user present)");
        userPresent = true;
    }

    /**
     * Sets presence to false. Only a later onStart call or a user-present broadcast sets it back
     * to true.
     */
    public void onUserLeaveHint(Context context) {
        Log.d(TAG, "onUserLeaveHint");
        userPresent = false;
    }

    public boolean isUserPresent() {
        return userPresent;
    }

    public boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Returns true only when PowerManager reports the screen on and no screen-off broadcast
        // has come since the last screen-on broadcast.
        return pm.isScreenOn() && isScreenOn;
    }


}
