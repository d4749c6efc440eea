/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting, served only by JitPack), written for this
 * project from its callers in app/stats/StatsFragment; only the members those callers use.
 */
package com.github.mikephil.charting.utils;

/** A mutable point; MarkerView keeps its draw offset in one. */
public class MPPointF {
    public float x;
    public float y;
}
