/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting, served only by JitPack), written for this
 * project from its callers in app/stats/StatsFragment; only the members those callers use.
 */
package com.github.mikephil.charting.components;

/** One legend item: a coloured form followed by a label. */
public class LegendEntry {
    public String label;
    public Legend.LegendForm form;
    public int formColor;
}
