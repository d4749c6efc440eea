/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting, served only by JitPack), written for this
 * project from its callers in app/stats/StatsFragment; only the members those callers use.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** What every chart part has: whether it is shown and its text colour. */
public abstract class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
