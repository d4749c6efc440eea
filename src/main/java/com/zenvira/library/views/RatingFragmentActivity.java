package com.zenvira.library.views;

import android.app.Activity;
import android.content.Intent;

/**
 * The rating screen (com.zenvira.library.RatingFragmentActivity) with a helper to open it.
 */
public class RatingFragmentActivity extends com.zenvira.library.RatingFragmentActivity {

    /**
     * Opens the rating screen for a result (RATING_REQUEST_CODE). Returns false when there is no
     * activity or the screen is already showing.
     */
    public static boolean showFromActivity(Activity activity) {
        if (activity == null || isShowing) {
            return false;
        }

        Intent intent = new Intent(activity, RatingFragmentActivity.class);
        activity.startActivityForResult(intent, RATING_REQUEST_CODE);
        return true;
    }
}
