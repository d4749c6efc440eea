/*
 * A ViewFlipper whose detach, on API level 7 and above, logs and absorbs an
 * IllegalArgumentException thrown by the parent's detach and then stops flipping.
 */
package com.zenvira.library;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ViewFlipper;

public class FixedViewFlipper extends ViewFlipper {
    private static final String LOG_TAG = "FixedViewFlipper";

    public FixedViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDetachedFromWindow() {
        // Build.VERSION.SDK is a string, so it is parsed before the level comparison.
        if (Integer.parseInt(Build.VERSION.SDK) >= 7) {
            try {
                super.onDetachedFromWindow();
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "Android issue #6191 workaround.");
            } finally {
                // Placed in finally so flipping stops even when the parent's detach threw.
                stopFlipping();
            }
        } else {
            super.onDetachedFromWindow();
        }
    }
}
