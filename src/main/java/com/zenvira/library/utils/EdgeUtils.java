/*
 * Sets up edge-to-edge layout and pads views away from system bars, display cutouts and the
 * on-screen keyboard. A Sides bit mask picks which paddings follow the insets while the other
 * sides keep their current padding. setSafePadding installs a listener that recomputes padding on
 * each insets dispatch, can fix the view's height and can stop insets from reaching children;
 * enableEdgeToEdge turns on drawing behind the bars and then sets bar icon appearance. Each method
 * that touches views, the window or night mode catches exceptions and logs them under TAG.
 */
package com.zenvira.library.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.zenvira.library.Log;

public class EdgeUtils {

    public static final String TAG = "ViewUtils";

    /**
     * Values are single bits so they combine with |; LEFT | BOTTOM is 9.
     */
    public static class Sides {
        public static final int LEFT = 1;
        public static final int TOP = 2;
        public static final int RIGHT = 4;
        public static final int BOTTOM = 8;

        public static final int ALL_BUT_BOTTOM = LEFT | TOP | RIGHT;
        public static final int ALL_BUT_TOP = LEFT | BOTTOM | RIGHT;
        /**
         * ALL_BUT_SIDES covers top and bottom (10) and ALL_SIDES covers only left and right (5).
         */
        public static final int ALL_BUT_SIDES = TOP | BOTTOM;
        public static final int ALL_SIDES = LEFT | RIGHT;

        public static final int ALL = LEFT | TOP | RIGHT | BOTTOM;

        /**
         * True when any bit of value is in flags, so has(ALL_BUT_TOP, ALL) is true; with
         * single-bit values it is a plain membership test.
         */
        public static boolean has(int flags, int value) {
            return (flags & value) != 0;
        }
    }

    public static class Style {
        /**
         * DARK turns night mode on and asks for light bar icons; any other value is treated as
         * LIGHT.
         */
        public static final int DARK = 0;
        public static final int LIGHT = 1;
    }

    /**
     * Chosen sides take the matching inset values (left, top, right, bottom). Other
     * sides keep their current padding.
     */
    public static void applyInsets(View view, int sides, Insets insets) {
        try {
            boolean applyLeft = Sides.has(sides, Sides.LEFT);
            boolean applyTop = Sides.has(sides, Sides.TOP);
            boolean applyRight = Sides.has(sides, Sides.RIGHT);
            boolean applyBottom = Sides.has(sides, Sides.BOTTOM);

            // Inset values replace the padding on the chosen sides rather than adding to it,
            // unlike setSafePadding, which adds defaultPadding.
            int left = applyLeft ? insets.left : view.getPaddingLeft();
            int top = applyTop ? insets.top : view.getPaddingTop();
            int right = applyRight ? insets.right : view.getPaddingRight();
            int bottom = applyBottom ? insets.bottom : view.getPaddingBottom();

            view.setPadding(left, top, right, bottom);
        } catch (Exception e) {
            Log.e(TAG, "Failed to apply insets: " + e.getMessage());
        }
    }

    /**
     * Uses Style.DARK.
     */
    public static void enableEdgeToEdge(ComponentActivity activity) {
        enableEdgeToEdge(activity, Style.DARK);
    }

    public static void setDeviceTheme(int style) {
        try {
            int nightMode = AppCompatDelegate.MODE_NIGHT_NO;
            // Any style other than DARK, not just LIGHT, selects MODE_NIGHT_NO;
            // setDefaultNightMode applies to the whole app.
            if (style == Style.DARK) {
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
            }
            AppCompatDelegate.setDefaultNightMode(nightMode);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set device theme: " + e.getMessage());
        }
    }

    public static void setSafePadding(View view, int sides) {
        // No consumption, no height change and no extra padding on top of the insets.
        setSafePadding(view, sides, false, 0, Insets.NONE);
    }

    public static void setStatusBarStyle(ComponentActivity activity, int style) {
        try {
            Window window = activity.getWindow();
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
            // Passing false asks for light icons meant for dark bar backgrounds; true asks for
            // dark icons on light backgrounds.
            if (style == Style.DARK) {
                insetsController.setAppearanceLightStatusBars(false);
                insetsController.setAppearanceLightNavigationBars(false);
            } else {
                insetsController.setAppearanceLightStatusBars(true);
                insetsController.setAppearanceLightNavigationBars(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set status bar style: " + e.getMessage());
        }
    }

    public static void enableEdgeToEdge(ComponentActivity activity, int style) {
        try {
            // The style is set after enable so the chosen icon appearance is the last one written
            // to the window.
            EdgeToEdge.enable(activity);
            setStatusBarStyle(activity, style);
        } catch (Exception e) {
            Log.e(TAG, "Failed to enable edge-to-edge layout: " + e.getMessage());
        }
    }

    public static void setSafePadding(View view, int sides, boolean consume) {
        setSafePadding(view, sides, consume, 0, Insets.NONE);
    }

    public static void setSafePadding(View view, int sides, boolean consume, int contentHeight) {
        setSafePadding(view, sides, consume, contentHeight, Insets.NONE);
    }

    public static void setSafePadding(View view, int sides, boolean consume, int contentHeight, Insets defaultPadding) {
        try {
            // The listener replaces any earlier one on this view and runs on every insets
            // dispatch, so padding follows bar, cutout and keyboard changes.
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                // Including ime() makes the bottom value follow the keyboard while it is shown.
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());

                boolean applyLeft = Sides.has(sides, Sides.LEFT);
                boolean applyTop = Sides.has(sides, Sides.TOP);
                boolean applyRight = Sides.has(sides, Sides.RIGHT);
                boolean applyBottom = Sides.has(sides, Sides.BOTTOM);

                // With a 48 px bottom bar and a default bottom of 16, bottom padding becomes 64;
                // unchosen sides keep the view's current padding.
                int left = applyLeft ? systemBars.left + defaultPadding.left : v.getPaddingLeft();
                int top = applyTop ? systemBars.top + defaultPadding.top : v.getPaddingTop();
                int right = applyRight ? systemBars.right + defaultPadding.right : v.getPaddingRight();
                int bottom = applyBottom ? systemBars.bottom + defaultPadding.bottom : v.getPaddingBottom();

                v.setPadding(left, top, right, bottom);

                // Zero or less leaves layout params alone; otherwise a 56 px content height with a
                // 48 px bottom inset and no default gives a height of 104.
                if (contentHeight > 0) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    params.height = contentHeight + systemBars.bottom + defaultPadding.bottom;
                    v.setLayoutParams(params);
                }

                // CONSUMED stops descendants from seeing these insets; otherwise the original
                // insets pass on unchanged.
                return consume ? WindowInsetsCompat.CONSUMED : insets;
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to set edge padding: " + e.getMessage());
        }
    }

}
