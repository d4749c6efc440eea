/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, play-services-ads), whose usable
 * versions Maven Central does not serve. Written from this app's callers only. There is no ad server
 * here: every ad request fills with a plain labelled banner (a TextView reading "Ad" on a solid colour).
 */
package com.google.android.gms.ads;

/** Hears the value an ad earned. */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
