/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, play-services-ads), whose usable
 * versions Maven Central does not serve. Written from this app's callers only. There is no ad server
 * here: every ad request fills with a plain labelled banner (a TextView reading "Ad" on a solid colour).
 */
package com.google.android.gms.ads;

/** Why an ad did not load. */
public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError(" + code + ", " + message + ")";
    }
}
