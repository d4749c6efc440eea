/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, play-services-ads), whose usable
 * versions Maven Central does not serve. Written from this app's callers only. There is no ad server
 * here: every ad request fills with a plain labelled banner (a TextView reading "Ad" on a solid colour).
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Size of a banner in density-independent pixels. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getWidthInPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
