/*
 * Stand-in for the Google Mobile Ads SDK's AdMob adapter class, whose usable versions Maven Central does
 * not serve. The app only uses its class as the key of the AdMob network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
