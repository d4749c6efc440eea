/*
 * Declares the Java side of a native audio engine through JNI. Every method here is a static
 * native declaration with no Java body, so each call goes straight to the native library, which
 * must already be loaded or the call fails with UnsatisfiedLinkError. This class loads no library
 * itself. The declarations fall into engine-wide controls such as playback, volume, fade, pitch
 * and buffer settings, per-sound calls addressed by an index or slot, and cross-fade controls.
 */
package com.zenvira.whitenoise.library.audio;

public class NativeAudio {

	// General application functions
	public static native void animate(float fTimeStep);
	public static native void createEngine();
	public static native double getCurrentTime(int fIndex);
	public static native double getDuration(int fIndex);
	public static native float getStreamCurrentX(int fIndex);
	public static native float getStreamCurrentY(int fIndex);
	public static native float getEffectVolume();
	public static native float getFadeFactor();
	public static native float getScaledVolume();
	public static native float getVolume();
	public static native boolean isEffectPlaying(int fEffectId);
	public static native boolean isPlaying();
	public static native boolean play();	
	public static native boolean playEffect(int fEffectId);
	public static native void setBalance(float fBalance);
	public static native void setBufferFactor(int fValue);
	public static native void setDecodeCaching(boolean fEnabled);
	public static native void setDefaultBufferSize(int fSize);
	public static native void setEffectVolume(float fVolume);
	public static native void setFadeFactor(float fFactor);	
	public static native void setMaxBufferSize(int fSize);
	public static native void setMonoPlayback(boolean fEnabled);		
	public static native void setNativeOutputFrames(int fFrames);
	public static native void setNativeSampleRate(int fRate);
	public static native void setPitch(float fPitch);
	public static native void setTargetCrossFade(float fTarget, float fTimeSteps);
	public static native void setTargetFadeFactor(float fTarget, float fTimeSteps);
	public static native void setThreadedPlayback(int fValue);
	public static native void setVolume(float fVolume);
	public static native void shutdown();
	public static native void stop();
	public static native boolean stopEffects();
	
	// Sound management functions
	public static native boolean addSound(String fPath, String fId, int fNumber, int fSlot, long fOffset, long fLength);
	public static native boolean applyEffectParams(int fSlot, float fVolume, float fPitch, float fX, float fY, float fSpeed, float fRadius);
	public static native boolean applySoundParams(int fStreamIndex, float fVolume, float fPitch, float fX, float fY, float fSpeed, float fRadius, int fPlayMode);
	public static native boolean loadEffect(String fPath, int fNumber, int fSlot, long fOffset, long fLength);
	
	// Cross fade specific functions
	public static native float getCrossFadeFactor();
	public static native float getTargetCrossFade();
	public static native float getTargetFadeFactor();
	public static native void setCrossFadeFactor(float fValue);
}
