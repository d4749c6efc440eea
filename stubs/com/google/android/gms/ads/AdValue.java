/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, play-services-ads), whose usable
 * versions Maven Central does not serve. Written from this app's callers only. There is no ad server
 * here: every ad request ends with no fill and no ad is ever shown.
 */
package com.google.android.gms.ads;

/** Value an ad earned. No ad is shown here, so none is ever reported. */
public final class AdValue {
    private AdValue() {
    }
}
