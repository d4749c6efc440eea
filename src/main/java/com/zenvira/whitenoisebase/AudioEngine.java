package com.zenvira.whitenoisebase;

import android.content.Context;

import com.zenvira.library.Log;

import java.util.ArrayList;

/**
 * Plays a sound scene as one AudioThread per sound, plus an optional silent thread kept apart from
 * mAudioThreads. Volume, pitch and fade values are stored here so that threads created later start
 * with them.
 */
public class AudioEngine {

	public static final String TAG = "AudioEngine";
	
	private AudioThread mSilenceThread;
	
	private float mMaxFadeFactor;
	private float mFadeFactor;
	private float mPitch;
	private Context mAppContext;
	
	private float mVolumeLeft;
	private float mVolumeRight;
	
	private ArrayList<AudioThread> mAudioThreads;

	
	private int mBufferSize;
	private int mMaxSounds;
	
	/// Constructor
	public AudioEngine(Context ctx)
	{
		mAppContext = ctx.getApplicationContext();
		
		mMaxFadeFactor = 1.0f;
		mFadeFactor = 1.0f;
		mPitch = 0.0f;
		
		mVolumeLeft = 1.0f;
		mVolumeRight = 1.0f;
		
		mBufferSize = 2;
		mMaxSounds = 5;
		
		mAudioThreads = new ArrayList<AudioThread>();
	}
	
	/// play a sound scene
	public boolean playSoundScene(SoundScene scene, boolean isAlarm)
	{
		// We stop what we're playing for our new one
		stop();
		// Both stops run before any new thread is built, so the old threads and the silent one are
		// quit and dropped first.
		stopSilence();
		
		// And start the sounds
		boolean success = true;
		
		SoundInfo[] sounds = scene.getAllSounds();
		int totalSounds = sounds.length;
		
		// Only the first mMaxSounds entries of the scene are played; the rest are ignored.
		if (totalSounds > mMaxSounds) {
			totalSounds = mMaxSounds;
		}
		
		for (int i=0; i<totalSounds; i++) {
			SoundInfo soundInfo = sounds[i];

			try {
				
				AudioThread audioThread = SoundInfoUtils.createAudioThread(mAppContext, soundInfo, mBufferSize);	
				// Alarm sounds still take the current fade factor. Only pitch and stereo volume
				// are overridden.
				audioThread.setFadeFactor(mFadeFactor);

				if (!isAlarm) {
					audioThread.setPitch(mPitch);
					audioThread.setStereoVolume(mVolumeLeft, mVolumeRight);
				}
				else {
					audioThread.setStereoVolume(1.0f, 1.0f);
				}
				
				mAudioThreads.add(audioThread);
				
			} 
			catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage());
				
				// One failed sound makes the result false, but the other sounds still play.
				success = false;
			}
		}
		
		// Now start them all
		for (int i=0; i<mAudioThreads.size(); i++) {
			// Threads are started only after every one has been created and configured.
			try {
				AudioThread thread = mAudioThreads.get(i);
				thread.start();
			}
			catch(Exception e) {
				Log.e(TAG, "Exception trying to start thread: " + e.getMessage());
			}
		}

		
		return success;
	}
	
	/// play one sound
	public void playSoundInfo(SoundInfo info, boolean isAlarm)
	{
		SoundScene scene = new SoundScene(info);
		playSoundScene(scene, isAlarm);
	}
	
	public void playSilence() {
		
		// A silent thread that still has input is left running, so repeated calls do not stack
		// threads.
		if (mSilenceThread != null && mSilenceThread.hasInput()) {
			return;
		}
		
		Log.d(TAG, "Playing silence.");
		try {
			SoundInfo info = new SoundInfo(R.raw.silence, R.drawable.default_photo, R.drawable.default_thumb, "Silence");
			// Buffer multiplier 1 and volume 0, so the thread streams its sound inaudibly.
			mSilenceThread = SoundInfoUtils.createAudioThread(mAppContext, info, 1);
			mSilenceThread.setStereoVolume(0.0f, 0.0f);
			mSilenceThread.start();
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to start backup sound: " + e.getMessage());
		}
	}
	
	public void stopSilence() {
		
		if (mSilenceThread != null) {
			Log.d(TAG, "Stopping silence.");
			try {
				// Clearing the input first closes its stream. quit then ends the thread loop,
				// which releases the track.
				mSilenceThread.setInput(null);
				mSilenceThread.quit();
				
				mSilenceThread = null;
			}
			catch (Exception e) {
				Log.e(TAG, "Error stopping backup sound: " + e.getMessage());
			}
		}
	}
	
	/// stop current sound
	public void stop()
	{
		for (int i=0; i<mAudioThreads.size(); i++) {
			try {
				AudioThread thread = mAudioThreads.get(i);
				thread.quit();
			}
			catch(Exception e) {
				Log.e(TAG, "Exception on thread quit: " + e.getMessage());
			}
		}
		
		// The list is cleared even when a quit threw, so a failed thread is not kept.
		mAudioThreads.clear();
	}
	
	/// check if we are playing
	public boolean isPlaying()
	{
		for (int i=0; i<mAudioThreads.size(); i++) {
			AudioThread thread = mAudioThreads.get(i);
			// The silent thread is not counted.
			if (thread.hasInput()) {
				return true;
			}
		}
		
		return false;
	}

	/// Set stereo volume
	public void setStereoVolume(float left, float right)
	{
		mVolumeLeft = left;
		mVolumeRight = right;
		
		for (int i=0; i<mAudioThreads.size(); i++) {
			AudioThread thread = mAudioThreads.get(i);
			thread.setStereoVolume(left, right);
		}
	}
	
	/// Get left volume value
	public float getVolumeLeft()
	{
		return mVolumeLeft;
	}
	
	/// Get right volume value
	public float getVolumeRight()
	{
		return mVolumeRight;
	}
	
	/// Set sound playback pitch. 0.0 is no shift, -1.0 is minimum pitch, 1.0 is maximum pitch
	public void setPitch(float pitch)
	{
		mPitch = pitch;
		
		for (int i=0; i<mAudioThreads.size(); i++) {
			AudioThread thread = mAudioThreads.get(i);
			thread.setPitch(pitch);
		}
	}
	
	/// Get current pitch
	public float getPitch()
	{
		return mPitch;
	}
	
	/// Set maximum number of sounds we are allowed to play
	public void setMaxSounds(int maxSounds)
	{
		// Values below 1 become 1. The limit applies at the next playSoundScene, not to threads
		// already playing.
		mMaxSounds = (maxSounds < 1) ? 1 : maxSounds;
	}
	
	/// Set fade factor applied to our current audio thread
	public void setFadeFactor(float fadeFactor)
	{
		if (fadeFactor < 0.0f) {
			fadeFactor = 0.0f;
		}
		
		// Clamped to [0, mMaxFadeFactor]. Each thread clamps again against its own maximum.
		if (fadeFactor > mMaxFadeFactor) {
			fadeFactor = mMaxFadeFactor;
		}
		
		mFadeFactor = fadeFactor;
		
		for (int i=0; i<mAudioThreads.size(); i++) {
			AudioThread thread = mAudioThreads.get(i);
			thread.setFadeFactor(fadeFactor);
		}
	}
	
	/// Set maximum fade factor
	public void setMaxFadeFactor(float maxFadeFactor)
	{
		if (maxFadeFactor > 1.0f) {
			maxFadeFactor = 1.0f;
		}
		
		if (maxFadeFactor < 0.0f) {
			maxFadeFactor = 0.0f;
		}
		
		// This is not pushed to threads, and the current mFadeFactor is not re-clamped. Only later
		// setFadeFactor calls use it.
		mMaxFadeFactor = maxFadeFactor;
	}
	
	/// Get the current maximum fade factor
	public float getMaxFadeFactor()
	{
		return mMaxFadeFactor;
	}
	
	/// Get the current fade factor being applied
	public float getFadeFactor()
	{
		return mFadeFactor;
	}
	
	/// Set buffer size multiplyer
	public void setBufferSize(int size)
	{
		// Multiplier of the AudioTrack minimum buffer. Only threads created afterwards use it, and
		// AudioThread treats values below 1 as 1.
		mBufferSize = size;
	}
	
	/// Get buffer size
	public int getBufferSize()
	{
		return mBufferSize;
	}
	
	/// Apply the same settings that are in soundScene.
	/// Since soundScene is what we are running, it makes to apply settings to the current threads
	/// we have running, if the threads match the sound info found in the scene
	public void applySoundSettings(SoundScene scene)
	{
		SoundInfo[] soundArray = scene.getAllSounds();
		for (int i=0; i<soundArray.length; i++) {
			SoundInfo incomingInfo = soundArray[i];
			for (int x=0; x<mAudioThreads.size(); x++) {
				
				AudioThread thread = mAudioThreads.get(x);
				// Threads are matched to sounds by uuid, ignoring case. Only the first match is
				// updated, and a sound with no thread is skipped without starting one.
				if (thread.getThreadId().equalsIgnoreCase(incomingInfo.uuid)) {
					
					// Match found, update the settings for this thread
					thread.updateSoundSettings(incomingInfo);
					break;
				}
				
			}
		}
	}
}
