/*
 * Native entry point generating sound at a path with a given audio format.
 */
package com.zenvira.generator;

public class GeneratorNative {
	public static native final boolean generateSound(String path, int sampleRate, int channels, int bitsPerSample);
}
