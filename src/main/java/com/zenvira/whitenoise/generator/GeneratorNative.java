/*
 * Declares two static native methods, for noise and for tone, each taking an output path and
 * returning a boolean.
 */
package com.zenvira.whitenoise.generator;

public abstract class GeneratorNative {
	
    public static final native boolean generateNoise(String path, boolean preview, int color, int lowCut, int highCut);
    
    public static final native boolean generateTone(String path, double channels, float leftFrequency, float rightFrequency);

}
