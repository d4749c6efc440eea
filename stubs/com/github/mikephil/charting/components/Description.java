/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting, served only by JitPack), written for this
 * project from its callers in app/stats/StatsFragment; only the members those callers use.
 */
package com.github.mikephil.charting.components;

/** The chart's description; this project only switches it off, and the stand-in chart draws none. */
public class Description extends ComponentBase {
}
