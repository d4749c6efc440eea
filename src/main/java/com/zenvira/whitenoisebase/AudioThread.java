package com.zenvira.whitenoisebase;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zenvira.library.Log;

import java.io.InputStream;

/** 
 * The AudioThread class is responsible for handling playing audio data using
 * the Android audio APIs. To play sound using Java an Android a thread runs which
 * repeatedly fill and streams a buffer which is created using the audio track data
 */

public class AudioThread extends Thread {
	/// Log tag
	private static final String LOG_TAG = "AudioThread";
	
	/// The audioTrack instance which plays the sound
    private AudioTrack at;
    
    /// the rate at which audio is played in hertz
    public int sampleRateInHz = 22050;
    
    /// the audio channel configuration
    public int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    
    /// the audio PCM format used in our audio data
    static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /// The raw audio data to play on the audio track
    private byte[] buffer;
    
    /// The raw audio data stream. This can be changed to play different sounds
    private InputStream input;
    
    /// Our UUID string so we can map to the original SoundInfo instance when needed
    private String mThreadId = "";
    
    /// The label of the sound that taken from the sound properties, for logging purposes
    private String mSoundLabel = "";
    
    /// Thread running state
    private boolean running = true;
    
    /// Fade Factor
    private float mFadeFactor = 1.0f;
    
    /// Upper limit for the fade factor
    private float mMaxFadeFactor = 1.0f;
    
    /// Requested stereo volume, combined with fade factor and sound settings when applied
    private float mVolumeLeft = 1.0f;
    private float mVolumeRight = 1.0f;
    
    /// Pitch parameter as it was requested, range is -1.0 to 1.0, default is zero 
    private float mPitch = 0.0f;
    
    /// Sound info stuff
    private float mSoundVolume = 1.0f;
    private float mSoundBalance = 0.0f;
    private float mSoundPitch = 0.0f;
    
    /// Playback position tracking
    private double mDuration = 0.0;
    private long mPos = 0;
    private long mLength = 0;
    
    /// Our buffer size in bytes
    private int mBufferSize;
    
    /// Contructor
    public AudioThread(SoundInfo info, int bufferSize, int rateInHz) throws Exception
    {
    	// Copy properties from sound info
    	if (info != null) {
	    	mThreadId = info.uuid;
	    	mSoundLabel = info.label;
	    	mSoundVolume = info.getVolume();
	    	mSoundBalance = info.getXPos();		
	    	mSoundPitch = info.getPitch();
    	}
    	
    	sampleRateInHz = rateInHz;
    	
        // startup must run first, because applySoundSettings only reaches the track once it
        // exists. If the track fails to initialize, the constructor throws and no thread exists to
        // start.
        startup(bufferSize);
        applySoundSettings();
    }

    /**
     * Loop: wait for input, fill the whole buffer, write it to the track. quit() clears running
     * and input, so get() returns null and the loop exits to shutdown(), which releases the track
     * on this thread.
     */
    @Override
    public void run() {
        Log.d(LOG_TAG, "Thread Starting");
        try {
        	while (running) {
        		InputStream is = get();
        		if (is != null) {
        			fill(is);
        			stream(is);
        		}
        	}
        }
        catch (Exception e)
        {
        	Log.d(LOG_TAG, "Run exception: " + e.getMessage());
        }
        shutdown();
    }

    public boolean isInitialized() {
    	if (at != null) {
	    	return (at.getState() == AudioTrack.STATE_INITIALIZED);
    	}
    	return false;
    }
    
    /// Initialize the sound
    private void startup(int bufferSize) throws Exception
    {
        Log.d(LOG_TAG, "Creating AudioTrack");
        
        if (bufferSize < 1) {
        	bufferSize = 1;
        }
        
        // A non-positive result is an AudioTrack error code, so a fixed 1024 bytes is used
        // instead.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        if (minBufferSize <= 0) {
        	minBufferSize = 1024;
        }
        // Example: a minimum of 4096 with multiplier 2 gives 8192 bytes. Results above 65536 are
        // capped; other results are kept at one minimum buffer or more.
        mBufferSize = minBufferSize * bufferSize;
        
        // Cap the sound buffer at 64k
        if (mBufferSize > 65536) {
        	Log.d(LOG_TAG, "Capping buffer size to 64k");
        	mBufferSize = 65536;
        }
        else if (mBufferSize < minBufferSize) {
        	mBufferSize = minBufferSize;
        }
        
        Log.d(LOG_TAG, "Allocating sound buffer size of " + mBufferSize + " Minimum: " + minBufferSize);
        
        buffer = new byte[mBufferSize];
        at = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
        		audioFormat, mBufferSize, AudioTrack.MODE_STREAM);
        
        if (!isInitialized()) {
        	
        	// Drop the buffer and audio track we created
        	buffer = null;
        	at.release();
        	at = null;
        	
        	// at and buffer are dropped first, so isInitialized() reports false.
        	throw new Exception("AudioTrack failed to initialize");
        }
    }
    
    /// Clean up
    private void shutdown()
    {
        Log.d(LOG_TAG, "Thread Exiting");
        running = false;
        input = null;
        buffer = null;
        // Pause and flush apply only to an initialized track; release runs in either case.
        if (at.getState() == AudioTrack.STATE_INITIALIZED) {
        	Log.d(LOG_TAG, "Stopping sound " + mSoundLabel);
        	
            at.pause();
            at.flush();
        }
        at.release();
        at = null;
    }
    
    /// access the current buffer size of our media player
    public int getBufferSize()
    {
    	return mBufferSize;
    }
    
    /// Quit the thread
    public synchronized void quit() {
        Log.d(LOG_TAG, "AudioTrack Quitting");
        try {
            // This does not close input; setInput(null) does that. notify wakes get() if it is
            // waiting, so the loop can see that running is false.
            running = false;
            input = null;
            notify();
        }
        catch (Exception e)
        {
        	Log.e(LOG_TAG, "Quit error: " + e.getMessage());
        }
    }

    /// Get the current data source to get data from
    private synchronized InputStream get()
    {
        InputStream is = input;
        if (is == null) {
            try {
            	
                // Buffered audio is dropped before idling, so it does not replay when new input
                // arrives.
                if (at.getState() == AudioTrack.STATE_INITIALIZED) {
                    at.pause();
                    at.flush();
                }
                Log.d(LOG_TAG, "Waiting for Input");
            	
                // Releases the monitor until setInput or quit calls notify. A wakeup with input
                // still null returns null, and run comes back here while running.
                wait();
                Log.d(LOG_TAG, "Input Received");
                is = input;
            }
            catch (Exception e) {
            	Log.d(LOG_TAG, "Get exception: " + e.getMessage());
            }
        }
        return is;
    }
    
    /// Fill the audio data buffer with data from our data source
    private synchronized void fill(InputStream is)
    {
    	if (is != null && is == input && buffer != null) {
    		try {
    			int left = buffer.length;
    			int pos = 0;

    			while (left > 0) {
    				// Fills the entire buffer. The stream is rewound at its end so the sound
    				// loops, which means the input must support reset(). mPos counts bytes read
    				// since the last rewind, for getCurrentTime.
    				int read = is.read(buffer, pos, left);
    				if (read < 0) {
    					// There was an end in the stream, re-set it and keep going....
    					mPos = 0;
    					is.reset();
    					continue;
    				}

    				mPos += read;

    				pos += read;
    				left -= read;
    			}
    		} catch (Exception e) {
    			Log.e(LOG_TAG, "Input exception: " + e.getMessage());
    		}
    	}
    }

    // Stream data from our buffer to the AudioTrack
    private void stream(InputStream is)
    {
    	if (is != null) {
	        // In MODE_STREAM, write blocks until the track accepts the data. play() is called only
	        // after a write, so the track does not start empty.
	        int written = at.write(buffer, 0, buffer.length);
	        synchronized (this) {
	        	if (is != input) {
	        		// The input was replaced during the write, so the chunk just written is dropped.
	        		at.pause();
	        		at.flush();
	        		return;
	        	}
	        }
	        if (written != buffer.length) {
	        	Log.w(LOG_TAG, "Failed to write everything, yielding");
	            yield();
	        }
	        if (at.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
	            at.play();
	        }
    	}
    }

    /// Set input data source for this thread to play
    public synchronized void setInput(InputStream is)
    {
    	try {
	        if (at != null) {
	            // Runs under the same lock as get(), so the loop does not see a half-swapped
	            // input. The track is paused and flushed so the old audio stops at once.
	            at.pause();
	            at.flush();
	        }
	        
	        if (input != null) {
	        	// The replaced stream is closed here, so a stream passed in belongs to this thread
	        	// from then on.
	        	input.close();
	        }
	        
	        input = is;
	        
	        if (input != null) {
	        	mPos = 0;
	            // New input always starts from its beginning, and notify wakes a get() that is
	            // waiting.
	            input.reset();
	            
	            Log.d(LOG_TAG, "Playing sound " + mSoundLabel);
	            notify();
	        }
	        else {
	        	Log.d(LOG_TAG, "Stopping sound " + mSoundLabel);
	        }
    	}
    	catch (Exception e)
    	{
    		Log.e(LOG_TAG, "Set Input Error: " + e.getMessage());
    	}
    }
    
    /// Does this thread have a valid input stream specified (returns true if playing something)
    public synchronized boolean hasInput()
    {
    	return (input != null);
    }
    
    /// Set stereo volume of our sound playback as well as internal volume values
    public void setStereoVolume(float leftVolume, float rightVolume)
    {
    	mVolumeLeft = leftVolume;
    	mVolumeRight = rightVolume;
    	
    	// Example: volume 1.0, fade 0.5 and sound volume 0.8 give 0.4 per side. With balance 0.25
    	// the left side drops by a quarter to 0.3. A negative balance trims the right side the
    	// same way.
    	float realVolumeLeft = mVolumeLeft * mFadeFactor * mSoundVolume;
    	float realVolumeRight = mVolumeRight * mFadeFactor * mSoundVolume;
    	
    	if (mSoundBalance < 0.0f) {
    		realVolumeRight = realVolumeRight - Math.abs(realVolumeRight*mSoundBalance);
    	}
    	else if (mSoundBalance > 0.0f) {
    		realVolumeLeft = realVolumeLeft - Math.abs(realVolumeLeft*mSoundBalance);
    	}
    	
    	AudioTrack track = at;
    	if (track != null) {
    		track.setStereoVolume(realVolumeLeft, realVolumeRight);
    	}
    }
    
    /// Get the current stream for this thread
    public InputStream getCurrentStream()
    {
    	return input;
    }
    
    /// Calculate the amount of volume we need to set based on sound information
    /// Use configured master volume levels and apply sound modifications on top of it
    public static float[] calculateVolumeLevels(float soundVolume, float balance) 
    {
    	float maxVolume = AudioTrack.getMaxVolume();
    	
    	// Balance and volume use a 0..100 scale with 50 as centre. Example: balance 75, volume 80
    	// and max volume 1.0 give tb 0.5, left 0.4, right 0.8. Returns {left, right, tb}, with tb
    	// in -1..1.
    	float tb = (((balance-50.0f)/100.0f)*2.0f);
    	float vvl = ((soundVolume / 100.0f) * maxVolume);
    	float vvr = ((soundVolume / 100.0f) * maxVolume);
    	
    	if (tb < 0.0f) {
    		vvr = vvr - Math.abs(vvr*tb);
    	}
    	else if (tb > 0.0f) {
    		vvl = vvl-Math.abs(vvl*tb);
    	}
    	
    	float[] volumeLevels = new float[3];
    	volumeLevels[0] = vvl;
    	volumeLevels[1] = vvr;
    	volumeLevels[2] = tb;
    	
    	return volumeLevels;
    }
    
    /// Set fade factor for this audio thread, this means we can fade it in and out
    public void setFadeFactor(float fadeFactor)
    {
    	mFadeFactor = fadeFactor;
    	
    	// Clamped to [0, mMaxFadeFactor] and applied right away through setStereoVolume.
    	if (mFadeFactor < 0.0f) {
    		mFadeFactor = 0.0f;
    	}
    	
    	if (mFadeFactor > mMaxFadeFactor) {
    		mFadeFactor = mMaxFadeFactor;
    	}
    	
    	setStereoVolume(mVolumeLeft, mVolumeRight);
    }
    
    /// Get the current fade factor
    public float getFadeFactor()
    {
    	return mFadeFactor;
    }
    
    /// Set the maximum fade factor value
    public void setMaxFadeFactor(float maxFadeFactor)
    {
    	mMaxFadeFactor = maxFadeFactor;
    	// Clamped to [0, 1]. The current fade factor is not re-clamped.
    	if (mMaxFadeFactor > 1.0f) {
    		mMaxFadeFactor = 1.0f;
    	}
    	
    	if (mMaxFadeFactor < 0.0f) {
    		mMaxFadeFactor = 0.0f;
    	}
    }
    
    /// Get the maximum fade factor value for this thread
    public float getMaxFadeFactor()
    {
    	return mMaxFadeFactor;
    }
    
    /// Get our thread identifier string, this will match the UUID in the SoundInfo
    /// object in the scene description that is playing
    public String getThreadId()
    {
    	return mThreadId;
    }
    
    /// Set our sample rate in hertz to playback at. changing this value will change the sound pitch
    public void setSampleRate(int rateInHz)
    {
    	sampleRateInHz = rateInHz;
    	// Here the rate only changes the playback rate; the track and its buffer keep the rate
    	// they were created with.
    	applySoundSettings();
    }
    
    /// Set the pitch image of the sound playing. range is -1.0 to 1.0f
    public void setPitch(float pitch)
    {
    	mPitch = pitch;
    	applySoundSettings();
    }

    /// Get the current time of the sound playing based on its length and duration
    public double getCurrentTime() {
    	
    	double time = 0.0;
    	
    	// Returns 0 until setDuration and setLength have set positive values. Example: mPos 50000
    	// of mLength 200000 with duration 10 gives 2.5.
    	if (mDuration <= 0 || mLength == 0) {
    		return time;
    	}
    	
    	double percentPos = (double)mPos / (double)mLength;
    	if (percentPos < 0.0) {
    		percentPos = 0.0;
    	}
    	else if (percentPos > 1.0) {
    		percentPos = 1.0;
    	}
    	
    	time = mDuration * percentPos;
    	
    	return time;
    }
    
	public void setLength(long mLength) {
		this.mLength = mLength;
	}

	public void setDuration(double mDuration) {
		this.mDuration = mDuration;
	}
	
	public double getDuration()
	{
		return mDuration;
	}
    
	/// Update the sound settings of this thread if given a different sound information
	public void updateSoundSettings(SoundInfo info)
	{
		// With null, only the stored settings are reapplied. Otherwise the thread also takes the
		// new identity and sound values.
		if (info != null) {
			
			// Copy properties from sound info
	    	mThreadId = info.uuid;
	    	mSoundLabel = info.label;
	    	mSoundVolume = info.getVolume();
	    	mSoundBalance = info.getXPos();		
	    	mSoundPitch = info.getPitch();
		}

		applySoundSettings();
	}
	
	/// Apply the current sound related settings to our audio track instance, same as
	/// calling update sound settings with null value
	public void applySoundSettings()
	{
    	setStereoVolume(mVolumeLeft, mVolumeRight);
    	    	
    	AudioTrack track = at;
    	if (track != null) {

    		// change playback rate
    		int nativeRate = sampleRateInHz;
	    	// Each pitch value adds up to ±0.25, so the factor spans 0.5..1.5. Example: 22050 Hz
	    	// with sound pitch 0.5 and pitch 0 plays at 24806 Hz, since the cast truncates
	    	// 24806.25.
	    	float pitch = 1.0f + (0.25f * mSoundPitch); // range is between 0.75 and 1.25
	    	pitch += (0.25f * mPitch); // additional shift from the requested pitch
	    	float activeRate = nativeRate * pitch;
	    	
	    	track.setPlaybackRate((int) activeRate);
    	}
	}
}
