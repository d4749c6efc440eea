/*
 * Plays one looping sound by copying bytes from an InputStream into a fixed buffer and writing
 * them to a streaming AudioTrack, rewinding the stream whenever it ends. The input is shared with
 * other threads and guarded by this object's monitor: setInput swaps it in and notifies, get()
 * waits while it is null, and quit() clears it, stops the loop and notifies so run() can reach
 * shutdown(). The constructor must build the track in startup() before applySoundSettings() runs.
 * Volume is a product of the last stereo levels, the fade factor and the sound's own volume and
 * balance.
 */
package com.zenvira.whitenoise.library.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.database.model.SoundInfo;

import java.io.InputStream;

public class AudioThread extends Thread {
	private static final String LOG_TAG = "AudioThread";
	/**
	 * Together with the sample rate and channel config, this decides the minimum buffer size in
	 * startup() and the track format.
	 */
	static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	
	private int mBufferSize;
	
	private String mThreadId = "";
	private String mSoundLabel = "";
	
	private boolean running = true;
	
	private float mFadeFactor = 1.0f;
	private float mMaxFadeFactor = 1.0f;
	private float mVolumeLeft = 1.0f;
	private float mVolumeRight = 1.0f;
	
	/**
	 * Added to mSoundPitch and scaled by 0.25 in applySoundSettings() to give the playback rate.
	 */
	private float mPitch = 0.0f;	
	
	private float mSoundVolume = 1.0f;
	private float mSoundBalance = 0.0f;
	private float mSoundPitch = 0.0f;
	
	// Streaming info
	private double mDuration = 0.0;
	/**
	 * Bytes read since the stream last restarted; fill() advances it and getCurrentTime() divides
	 * it by mLength.
	 */
	private long mPos = 0;
	private long mLength = 0;
	
	private InputStream input;
	private byte buffer[];
	
	private AudioTrack at;
	
	public int sampleRateInHz = 22050;
    public int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
	
	public AudioThread( SoundInfo info, int fBufferMultiplier, int fSampleRate ) throws Exception
	{
		if (info != null) {
			mThreadId = info.uid;
			mSoundLabel = info.name;
			mSoundVolume = info.volume;
			mSoundBalance = info.x;
			mSoundPitch = info.y;
		}
		
		sampleRateInHz = fSampleRate;
		startup(fBufferMultiplier);
		applySoundSettings();
	}
		
	// Calculate the stereo volume levels and balance
    public static float[] calculateVolumeLevels(float fScalar, float fBalance)
    {
    	float maxVolume = AudioTrack.getMaxVolume();
    	float balV = (fBalance - 50.0f) / 100.0f;
    	float balM = balV * 2.0f;
    	
    	float left = (fScalar / 100.0f) * maxVolume;
    	float right = left;    	
    	if (balM < 0) {
    		right = left - Math.abs(left * balM);    		
    	} else if (balM > 0) {    		
    		left = left - Math.abs(left * balM);
    	}
    	
    	float[] v = { left, right, balM };
    	return v;
    }
    
    private void fill(InputStream input)
    {
    	if (input == null || buffer == null) {
    		return;
    	}
    	
    	try {
    		int pos = 0;
	    	int len = buffer.length;
	    	
	    	// Loops until the whole buffer is filled, so every write in stream() is a full buffer.
	    	while( len > 0 ) {
	    		int readamount = input.read(buffer, pos, len);
	    		if( readamount < 0 ) {
	    			// Stream ran out, loop back to the beginning
	    			mPos = 0;
	    			// Rewinding at end of stream is what makes the sound loop seamlessly inside a
	    			// single buffer fill.
	    			input.reset();
	    		} else {
		    		mPos += readamount;
		    		pos += readamount;
		    		len -= readamount;
	    		}
	    	}
    	} catch( Exception e ){
    		Log.e(LOG_TAG, "Input exception: " + e.getMessage() );
    	}
    }
    
	private synchronized InputStream get()
	{
		// The running check stops a wait from starting after quit() has already notified.
		if( input == null && running ) {
			try {
				
				// Pausing and flushing first keeps the last buffer from replaying while no input
				// is set.
				if (at.getState() == AudioTrack.STATE_INITIALIZED) {
					at.pause();
					at.flush();
				}
				
				Log.d(LOG_TAG, "Waiting for Input");
				wait();
				Log.d(LOG_TAG, "Input Received");
			} catch( Exception e ) {
				Log.d(LOG_TAG, "Get exception: " + e.getMessage() );
			}
		}		
		
		// May still be null after quit() or a wake-up without new input; run() skips null.
		return input;
	}
	
	/**
	 * Only called from the end of run(), after the loop has exited, so no other write to the track
	 * is in flight from this thread.
	 */
	private void shutdown()
	{
		Log.d(LOG_TAG, "Thread Exiting" );
		running = false;
		input = null;
		buffer = null;
		
		if (at.getState() == AudioTrack.STATE_INITIALIZED) {
			Log.d(LOG_TAG, "Stopping sound " + mSoundLabel );
			at.pause();
			at.flush();
		}
		
		at.release();
		at = null;
	}
	
	private void startup(int fBufferMultiplier) throws Exception
	{
		Log.d(LOG_TAG, "Creating AudioTrack");
	
		if (fBufferMultiplier < 1) {
			fBufferMultiplier = 1;
		}
	
        int preferredBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz,
        		channelConfig, audioFormat);        
        if (preferredBufferSize <= 0) {
        	preferredBufferSize = 1024;
        }
        
        // Calculate buffer size, limit to 64k in size
        mBufferSize = preferredBufferSize * fBufferMultiplier;
        if (mBufferSize > 65536) {
        	Log.d(LOG_TAG, "Capping buffer size to 64k");        	
        	mBufferSize = 65536;
        } else if (mBufferSize < preferredBufferSize) {
        	mBufferSize = preferredBufferSize;
        }
        
        // Instantiate the audio track
        Log.d(LOG_TAG, "Allocating sound buffer size of " + mBufferSize + " Minimum: " + preferredBufferSize);
        buffer = new byte[mBufferSize];               

		at = new AudioTrack(AudioManager.STREAM_MUSIC,
				sampleRateInHz, channelConfig,
				audioFormat, mBufferSize,
				AudioTrack.MODE_STREAM);
				
		// Make sure we initialized correctly
		if (!isInitialized()) {
			// On failure the track is released here, so a caller that catches the exception is
			// left with no track to clean up.
			buffer = null;
			at.release();
			at = null;
			throw new Exception("AudioTrack failed to initialize");
		}
	}
	

	private void stream(InputStream input)
	{
		if( input != null ) {
			int written;
			synchronized (this) {
				// Comparing against the current field drops the write when setInput replaced the
				// stream during fill(), so old audio isn't queued after the flush.
				if (input != this.input) return;
				written = at.write(buffer, 0, buffer.length);
			}
			if (written != buffer.length) {
				Log.w(LOG_TAG, "Failed to write everything, yielding");
				yield();
			}
			
			// play() comes after the first write, so a paused or fresh track always resumes with a
			// full buffer queued.
			if (at.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				at.play();
			}
		}
	}
	
	public void applySoundSettings()
	{
		// Volume and panning settings
		setStereoVolume(mVolumeLeft, mVolumeRight);
		
		// Taken into a local so a concurrent shutdown() setting the field to null can't slip
		// between the check and the call.
		AudioTrack track = at;
		if (track != null) {			
			// Example: 22050 Hz with a sound pitch of 0.4 and global pitch 0 gives 22050 × 1.1 =
			// 24255 Hz.
			int rate = (int) (sampleRateInHz * (1.0f + (mSoundPitch * 0.25f) + (mPitch * 0.25f)));
			track.setPlaybackRate(rate);
		}
	}
	
	public int getBufferSize() {
		return mBufferSize;
	}
	
	public InputStream getCurrentStream() {
		return input;
	}
	
	public double getCurrentTime()
	{
		if (mDuration <= 0.0f) {
			return 0.0;
		}
		
		if (mLength == 0) {
			return 0.0;
		}
		
		// Example: mPos 50000 of mLength 100000 with a 10 s duration gives 5.0 s; the clamp keeps
		// results within 0 to mDuration.
		double scalar = (double) mPos / (double) mLength;
		if (scalar < 0.0) {
			scalar = 0.0;
		} else if (scalar > 1.0) {
			scalar = 1.0;
		}
		
		return scalar * mDuration;
	}
	
	public double getDuration() {
		return mDuration;
	}
	
	public float getFadeFactor()
	{
		return mFadeFactor;
	}
	
	public float getMaxFadeFactor() {
		return mMaxFadeFactor;
	}
	
	public String getThreadId() {
		return mThreadId;
	}
	
	public synchronized boolean hasInput()
	{
		return (input != null);
	}
	
	public boolean isInitialized()
	{
		if (at == null) {
			return false;
		}
		
		return (at.getState() == AudioTrack.STATE_INITIALIZED);
	}
	
	public synchronized void quit() 
	{
		Log.d(LOG_TAG, "AudioTrack Quitting" );
		try {
			// Setting running before notify() means the woken get() returns null and run() leaves
			// its loop.
			running = false;
			InputStream old = input;
			input = null;			
			notify();
			if (old != null) {
				old.close();
			}
		} catch( Exception e ){
			Log.e(LOG_TAG, "Quit error: " + e.getMessage() );
		}
	}
	
	@Override
	public void run()
	{
		Log.d(LOG_TAG, "Thread Starting" );
		try {
			while( running ) {
				InputStream in = get();
				if( in != null ) {					
					fill( in );
					stream( in );
				}
			}
		} catch( Exception e ) { 
			Log.d(LOG_TAG, "Run exception: " + e.getMessage());
		}
		
		shutdown();
	}
	
	public void setDuration(double duration) {
		mDuration = duration;
	}

	public void setFadeFactor(float fade)
	{
		mFadeFactor = fade;
		
		// Verify range
		if (mFadeFactor < 0.0f) {
			mFadeFactor = 0.0f;
		}
		
		// The upper bound is the current max, so a later setMaxFadeFactor() only limits this value
		// at the next call here.
		if (mFadeFactor > mMaxFadeFactor) {
			mFadeFactor = mMaxFadeFactor;
		}
		
		// Apply settings
		this.setStereoVolume(mVolumeLeft, mVolumeRight);
	}
	
	// Set input buffer
	public synchronized void setInput(InputStream inputStream)
	{
		try {
			if (at != null) {
				// Drops audio still queued from the previous sound before the new one starts.
				at.pause();
				at.flush();
			}
			
			// Clean up our old stream object
			if (input != null) {
				input.close();
			}
			
			input = inputStream;			
			if (input != null) {
				mPos = 0;
				// Each new stream starts from the beginning, which requires a stream that supports
				// reset().
				input.reset();
				
				Log.d(LOG_TAG, "Playing sound " + mSoundLabel );
				// Wakes run() if it is waiting in get(); a null input leaves it waiting on its
				// next loop.
				notify();
			} else {
				Log.d(LOG_TAG, "Stopping sound " + mSoundLabel );
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Set Input Error: " + e.getMessage());
		}
	}
	
	public void setLength(long length) {
		mLength = length;
	}
	
	public void setMaxFadeFactor(float fade)
	{
		mMaxFadeFactor = fade;
		
		// Verify range
		if (mMaxFadeFactor > 1.0f) {
			mMaxFadeFactor = 1.0f;
		}
		
		if (mMaxFadeFactor < 0.0f) {
			mMaxFadeFactor = 0.0f;
		}	
	}

	public void setPitch(float pitch)
	{
		mPitch = pitch;
		applySoundSettings();
	}
	
	public void setSampleRate(int rate) {
		sampleRateInHz = rate;
		applySoundSettings();
	}
	
	public void setStereoVolume(float left, float right)
	{
		mVolumeLeft = left;
		mVolumeRight = right;
		
		// Example: left and right 1.0, fade 0.5, sound volume 0.8 give 0.4 each; a balance of 0.5
		// then cuts the left side by half to 0.2, and a negative balance cuts the right side
		// instead.
		float finalLeft = left * mFadeFactor * mSoundVolume;
		float finalRight = right * mFadeFactor * mSoundVolume;
		
		if (mSoundBalance < 0.0f) {
			float v = finalRight * mSoundBalance;			
			finalRight -= Math.abs(v);
		} else if (mSoundBalance > 0.0f) {
			float v = finalLeft * mSoundBalance;
			finalLeft -= Math.abs(v);
		}
		
		AudioTrack track = at;
		if (track != null) {
			track.setStereoVolume(finalLeft, finalRight);
		}
	}
	
	public void updateSoundSettings(SoundInfo info) {
		if (info != null) {
			mThreadId = info.uid;
			mSoundLabel = info.name;
			mSoundVolume = info.volume;
			mSoundBalance = info.x;
			mSoundPitch = info.pitch;
		}
		
		applySoundSettings();
	}
}
