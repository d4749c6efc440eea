package com.zenvira.whitenoise.generator;

/**
 * All members are static natives, so no instance is needed.
 */
public abstract class GeneratorNative {
	
    public static final native boolean generateNoise(String path, boolean fadeFrame, int numStreams, int quality, int type);
    
    public static final native boolean generateTone(String pathLeft, double leftFrequency, float length, float volume);

}
