package com.zenvira.library.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatDelegate;

import c0.b_2;

import com.zenvira.library.Log;

import l0.c1_2;
import l0.i1_2;
import l0.m1_2;
import l0.o0_2;

public class EdgeUtils {

    public static final String TAG = "ViewUtils";

    /**
     * Bit flags: combine them with | and test with has(), which is true if any bit of value is
     * set.
     */
    public static class Sides {
        public static final int LEFT = 1;
        public static final int TOP = 2;
        public static final int RIGHT = 4;
        public static final int BOTTOM = 8;

        public static final int ALL_BUT_BOTTOM = LEFT | TOP | RIGHT;
        public static final int ALL_BUT_TOP = LEFT | BOTTOM | RIGHT;
        public static final int ALL_BUT_SIDES = TOP | BOTTOM;
        public static final int ALL_SIDES = LEFT | RIGHT;

        public static final int ALL = LEFT | TOP | RIGHT | BOTTOM;

        public static boolean has(int flags, int value) {
            return (flags & value) != 0;
        }
    }

    public static class Style {
        public static final int DARK = 0;
        public static final int LIGHT = 1;
    }

    /**
     * Chosen sides take the inset values, with a, b, c, d going to left, top, right, bottom. Other
     * sides keep their current padding.
     */
    public static void applyInsets(View view, int sides, b_2 insets) {
        try {
            boolean applyLeft = Sides.has(sides, Sides.LEFT);
            boolean applyTop = Sides.has(sides, Sides.TOP);
            boolean applyRight = Sides.has(sides, Sides.RIGHT);
            boolean applyBottom = Sides.has(sides, Sides.BOTTOM);

            int left = applyLeft ? insets.a : view.getPaddingLeft();
            int top = applyTop ? insets.b : view.getPaddingTop();
            int right = applyRight ? insets.c : view.getPaddingRight();
            int bottom = applyBottom ? insets.d : view.getPaddingBottom();

            view.setPadding(left, top, right, bottom);
        } catch (Exception e) {
            Log.e(TAG, "Failed to apply insets: " + e.getMessage());
        }
    }

    /**
     * Style 0 is Style.DARK.
     */
    public static void enableEdgeToEdge(ComponentActivity activity) {
        enableEdgeToEdge(activity, 0);
    }

    /**
     * Any style other than DARK, including unknown values, selects MODE_NIGHT_NO.
     */
    public static void setDeviceTheme(int style) {
        try {
            int nightMode = AppCompatDelegate.MODE_NIGHT_NO;
            if (style == Style.DARK) {
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
            }
            AppCompatDelegate.setDefaultNightMode(nightMode);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set device theme: " + e.getMessage());
        }
    }

    public static void setSafePadding(View view, int sides) {
        setSafePadding(view, sides, false, 0, b_2.e);
    }

    /**
     * Any style other than DARK takes the true branch.
     */
    public static void setStatusBarStyle(ComponentActivity activity, int style) {
        try {
            Window window = activity.getWindow();
            m1_2 insetsController = c1_2.a(window, window.getDecorView());
            if (style == Style.DARK) {
                insetsController.b(false);
                insetsController.a(false);
            } else {
                insetsController.b(true);
                insetsController.a(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set status bar style: " + e.getMessage());
        }
    }

    public static void enableEdgeToEdge(ComponentActivity activity, int style) {
        try {
            // The style is set after enabling so that it is the appearance left in effect.
            EdgeToEdge.enable(activity);
            setStatusBarStyle(activity, style);
        } catch (Exception e) {
            Log.e(TAG, "Failed to enable edge-to-edge layout: " + e.getMessage());
        }
    }

    public static void setSafePadding(View view, int sides, boolean consume) {
        setSafePadding(view, sides, consume, 0, b_2.e);
    }

    public static void setSafePadding(View view, int sides, boolean consume, int contentHeight) {
        setSafePadding(view, sides, consume, contentHeight, b_2.e);
    }

    /**
     * The try covers only registering the listener; exceptions thrown later inside it are not
     * caught here.
     */
    public static void setSafePadding(View view, int sides, boolean consume, int contentHeight, b_2 defaultPadding) {
        try {
            // Runs on each insets dispatch and recomputes padding from scratch, so padding does
            // not build up. Chosen sides lose any layout padding, which is replaced by the inset
            // plus defaultPadding.
            o0_2.A0(view, (v, insets) -> {
                b_2 systemBars = insets.f(i1_2.p_2.e() | i1_2.p_2.a() | i1_2.p_2.b());

                boolean applyLeft = Sides.has(sides, Sides.LEFT);
                boolean applyTop = Sides.has(sides, Sides.TOP);
                boolean applyRight = Sides.has(sides, Sides.RIGHT);
                boolean applyBottom = Sides.has(sides, Sides.BOTTOM);

                int left = applyLeft ? systemBars.a + defaultPadding.a : v.getPaddingLeft();
                int top = applyTop ? systemBars.b + defaultPadding.b : v.getPaddingTop();
                int right = applyRight ? systemBars.c + defaultPadding.c : v.getPaddingRight();
                int bottom = applyBottom ? systemBars.d + defaultPadding.d : v.getPaddingBottom();

                v.setPadding(left, top, right, bottom);

                // Needs existing layout params. Height is contentHeight plus the bottom inset plus
                // the default bottom, e.g. 56 + 48 + 0 = 104, even when BOTTOM is not in sides.
                if (contentHeight > 0) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    params.height = contentHeight + systemBars.d + defaultPadding.d;
                    v.setLayoutParams(params);
                }

                return consume ? i1_2.b : insets;
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to set edge padding: " + e.getMessage());
        }
    }

}
