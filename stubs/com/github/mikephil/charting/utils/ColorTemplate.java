/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting, served only by JitPack), written for this
 * project from its callers in app/stats/StatsFragment; only the members those callers use.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/** Colour presets. */
public class ColorTemplate {
    /** Five distinct, bright colours for bars that carry no colour of their own. */
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(230, 74, 25), Color.rgb(251, 192, 45), Color.rgb(67, 160, 71),
            Color.rgb(30, 136, 229), Color.rgb(142, 36, 170)
    };

    /** Android's holo light blue (#33B5E5). */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
