package com.zenvira.library;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.InputStream;

// Streams PCM data from an input stream into an AudioTrack on its own thread.
public class AudioThread extends Thread{
  private final static String LOG_TAG="AudioThread";

  // Sound data buffer written to the AudioTrack.
  private byte[] buffer;
  private String mThreadId = "";
  private String mSoundLabel = "";

  // Our player
  private AudioTrack at;

  // An audio stream
  private InputStream input;
  private boolean running = true;
  private int mBufferSize; 

  private float mFadeFactor = 1.0f;
  private float mMaxFadeFactor = 1.0f;
  private float mVolumeLeft = 1.0f;
  private float mVolumeRight = 1.0f;

	private float mPitch = 0.0f;
  private float mSoundVolume = 1.0f;
  private float mSoundBalance= 0.0f;
  private float mSoundPitch = 0.0f;

	// the sample rate is changeable too, however it defaults to the rate
	// passed when the class is created.
  public int sampleRateInHz = 22050;

  // 16-bit PCM data
  static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

  // Mono output
  public int channelConfig = AudioFormat.CHANNEL_OUT_MONO;

  /**
   * A null info keeps the defaults of volume 1, balance 0 and pitch 0. internalBuffers multiplies
   * the minimum AudioTrack buffer size.
   */
  public AudioThread(SoundInfo info, int internalBuffers, int sampleRateInHz){
  	if (info != null) {
  		mThreadId = info.uuid;
  		mSoundLabel = info.label;
  		mSoundVolume = info.getVolume();
  		mSoundBalance = info.getXPos();
  		mSoundPitch = info.getPitch();
  	}
  	
  	// Must come before startup(), which sizes the buffer and builds the AudioTrack at this rate.
  	this.sampleRateInHz = sampleRateInHz;

  	
    startup(internalBuffers);

    // Set a pitch rate
  	applySoundSettings();
  }

  //----------------------------------------------------------
  // The thread is only active while running.
  //----------------------------------------------------------
  public void run(){
    Log.d(LOG_TAG,"Thread Starting");

    // Start processing the internal buffer
    try{
      // get() blocks while there is no input. Any exception ends the loop and falls through to
      // shutdown(), so the thread cannot be restarted afterwards.
      while (running){
      	InputStream stream = get();
      	if(stream!=null){
            fill(stream);
            stream(stream);
        }
      }
    }catch (Exception e){ Log.d(LOG_TAG,"Run exception: "+e.getMessage());}

    // Cleanup main thread.
    shutdown();
  }

  // Creates the AudioTrack and its buffer
  private void startup( int factor ){
	  
	    // Create the streaming player.
	    Log.d(LOG_TAG,"Creating AudioTrack");
	    // Example: a minimum of 4096 bytes with factor 4 gives a 16384-byte buffer, which is 8192
	    // mono 16-bit samples, about 0.37 s at 22050 Hz.
	    int size = AudioTrack.getMinBufferSize( sampleRateInHz, channelConfig, audioFormat );
	    Log.d(LOG_TAG,"Minimum buffer size for streaming is "+size);
	    mBufferSize = size * factor;
	    Log.d(LOG_TAG,"Allocating sound buffer size of "+mBufferSize);
	    buffer = new byte[ mBufferSize ];
	    at = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRateInHz,channelConfig,audioFormat,mBufferSize,AudioTrack.MODE_STREAM);
	}

  // Stops and releases the player
  private void shutdown(){
    Log.d(LOG_TAG,"Thread Exiting");
    running=false;
    input = null;
    buffer = null;
    	// pause and flush are only valid on an initialized track; release runs in every state.
    	if (at.getState() == AudioTrack.STATE_INITIALIZED){
    		Log.d(LOG_TAG,"Stopping sound " + mSoundLabel);
    		at.pause();
    		at.flush();
    	}
    	at.release();
    at = null;
  }
  
  public int getBufferSize() {
  	return mBufferSize;
  }
    

  // Safely terminate before the thread is actually killed.
  synchronized public void quit(){
    Log.d(LOG_TAG,"AudioTrack Quitting");
    try{
      running=false;
      input=null;
      notify();
    }catch (Exception e){ Log.e(LOG_TAG,"Quit error: "+e.getMessage());}
  }

  // Wait for something to read.
  synchronized private InputStream get(){
  	
  	// A stream that is already set is returned without blocking, so continuous playback never
  	// pauses here.
  	InputStream in = input;
  	if (in != null || !running) return in;

  	try{
    	// Silences the track and drops queued audio before blocking, so old data does not play
    	// when input returns.
    	if (at.getState() == AudioTrack.STATE_INITIALIZED){
    		at.pause();
    		at.flush();
    	}
    	
    // No inputstream, wait for one
    	Log.d(LOG_TAG,"Waiting for Input");
    	// This is not a wait loop. A wake with no input returns null, and run() simply calls get()
    	// again.
    	wait();
    	Log.d(LOG_TAG,"Input Received");
    	return input;
    }catch(Exception e){Log.d(LOG_TAG,"Get exception: "+e.getMessage());}
    return null;
  }

  // Fill the buffer, looping the stream when it ends.
  private void fill(InputStream in){
  	// Reads until the whole buffer is full. At end of stream it rewinds with reset(), so the sound
  	// loops. An exception from read or reset leaves the rest of the buffer holding its previous
  	// contents, and that buffer is still streamed.
  	if (in == null || buffer == null) return;
  	
    try{ 
      int len = buffer.length;
      int offset = 0;
      while (len > 0) {
      	int delta = in.read(buffer,offset,len);
      	if (delta < 0) {
      		in.reset();
      		continue;
      	}
      	offset += delta;
      	len -= delta;
      }
    } catch (Exception e){ Log.e(LOG_TAG,"Input exception: "+e.getMessage()); }
  }

  // Sends the audiochannel data to play
  private void stream(InputStream in){
  	if (in == null) return;
  	
    int written = 0;

    // Stream the completely filled buffer immediately, unless the input was switched meanwhile
    synchronized (this) {
      if (in != input) return;
      written = at.write(buffer, 0, buffer.length);
    }

    // written < 0 due to an error.
    if( written != buffer.length ) {
      // The buffer should always be written completely. If not, yield
      // to give the player time to catch up.
      Log.w(LOG_TAG,"Failed to write everything, yielding");
      yield();
    }

    // Start the audio playing on the device hardware.
    if(at.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING){
      // Playback starts only after the first full buffer is queued.
      at.play();
    }
  }

  // Replaces the current input stream; a non-null stream wakes the thread.
  synchronized public void setInput(InputStream in){

    // Drops the previous stream's queued audio and closes it before switching. A null stream stops
    // playback on the thread's next get().
    try{
      if(at!=null) {
        at.pause();
        at.flush();
      }

      if (input != null) input.close();
      
      input = in;
      if (input != null) {
      	// Rewinds the new stream so playback starts at its beginning.
      	input.reset();
      	Log.d(LOG_TAG,"Playing sound " + mSoundLabel);
      	// Ensure we start playing
      	notify();
      }
      else {
      	Log.d(LOG_TAG,"Stopping sound " + mSoundLabel);
      }
    } catch(Exception e){ Log.e(LOG_TAG,"Set Input Error: "+e.getMessage());}
  }

  synchronized public boolean hasInput(){ return( input != null ); }

  // For setting the pan balance we will need a left and right value.
  public void setStereoVolume( float left , float right ){
	  // Each side is channel level times fade times sound volume, and then the balance cuts the
	  // opposite side. Example: levels 1, fade 0.5 and volume 0.8 give 0.4 each; a balance of
	  // -0.25 leaves left at 0.4 and right at 0.3.
	  mVolumeLeft = left;
	  mVolumeRight = right;
	  float vol_left = mVolumeLeft * mFadeFactor * mSoundVolume;
	  float vol_right = mVolumeRight * mFadeFactor * mSoundVolume;

	  // Adjust the balance based on the slider amount
	  if (mSoundBalance < 0) {
		  vol_right = vol_right - Math.abs( (mSoundBalance * vol_right));
	  }
	  else if (mSoundBalance > 0){
		  vol_left = vol_left - Math.abs( (mSoundBalance * vol_left));
	  }
	  
	  Log.d(LOG_TAG, "Fade factor = " + mFadeFactor + " Max Fade Factor = " + mMaxFadeFactor + " SoundVolume = " + mSoundVolume + " balance = " + mSoundBalance);
	  
	  AudioTrack track = at;
	  if (track != null){ 
		  Log.d(LOG_TAG, "Volume levels: L:" + vol_left + " R:" + vol_right);
		  track.setStereoVolume( vol_left , vol_right);
	  }
  }
  
  public InputStream getCurrentStream() {
	  return input;
  }

  
  /**
   * balance is a 0 to 100 slider with 50 at centre. Example: volume 80, balance 75 and a maximum
   * volume of 1.0 give balance_adj 0.5, left 0.4 and right 0.8. The result is {left, right,
   * balance_adj}.
   */
  static public float[] calculateVolumeLevels(float volume, float balance) {
	  float max_vol = AudioTrack.getMaxVolume();
	  float balance_adj = (balance - 50.0f) / 100.0f;
	  
	  // Apply the balance scalar to it
	  balance_adj = balance_adj * 2.0f;
	  
	  // Calculate the actual volume levels
	  float vol_left =  (float) ((volume / 100.0f) * max_vol);
	  float vol_right =  (float) ((volume / 100.0f) * max_vol);
	  
  	// Adjust the balance based on the slider amount
  	if (balance_adj < 0) {
  		vol_right = vol_right - Math.abs( (vol_right * balance_adj));
  	}
  	else if (balance_adj > 0){
  		vol_left = vol_left - Math.abs( (vol_left * balance_adj));
  	}

  	float[] result = {vol_left, vol_right, balance_adj};
  	
  	return result;  	
	}
  

  /**
   * Clamped to 0 through mMaxFadeFactor and applied immediately.
   */
  public void setFadeFactor(float factor) {
	  mFadeFactor = factor;
	  if (mFadeFactor < 0.0f) {
		  mFadeFactor = 0.0f;
	  }
	  if (mFadeFactor > mMaxFadeFactor) {
		  mFadeFactor = mMaxFadeFactor;
	  }
	  setStereoVolume( mVolumeLeft , mVolumeRight );
  }
  
  public float getFadeFactor() {
	  return mFadeFactor;
  }
  
  public void setMaxFadeFactor(float factor) {
	  // Clamped to 0 through 1. The current fade factor is not lowered until the next
	  // setFadeFactor.
	  mMaxFadeFactor = factor;
	  if (mMaxFadeFactor > 1.0f) mMaxFadeFactor = 1.0f;
	  if (mMaxFadeFactor < 0.0f) mMaxFadeFactor = 0.0f;
  }
  
  public float getMaxFadeFactor() {
	  return mMaxFadeFactor;
  }
  
  public String getThreadId() {
	  return mThreadId;
  }

 public void setSampleRate(int rate) {
	  sampleRateInHz = rate;
	  applySoundSettings();
 }


 public void setPitch(float pitch) {
	  mPitch = pitch;
	  applySoundSettings();
 }
 
 public void updateSoundSettings(SoundInfo info) {
   if (info != null) {
  		mThreadId = info.uuid;
  		mSoundLabel = info.label;
  		mSoundVolume = info.getVolume();
  		mSoundBalance = info.getXPos();
  		mSoundPitch = info.getPitch();
 	}
   applySoundSettings();
 }
  
	public void applySoundSettings() {
  		setStereoVolume( mVolumeLeft , mVolumeRight );
    	
    	// Adjust the playback rate by the sound and system pitch
	  AudioTrack track = at;
	  if (track != null) {
		  final int nativeRate = sampleRateInHz;
		  // Each pitch unit changes the rate by 25%. Example: 22050 Hz with sound pitch 1 and
		  // system pitch 0 gives factor 1.25 and a rate of 27562 after truncation.
		  final float soundPitchAdj = mSoundPitch * 0.25f;
		  final float systemPitchAdj = mPitch * 0.25f;

		  float factor = 1.0f + soundPitchAdj;
		  factor = factor + systemPitchAdj;
		  
		  final float rate = nativeRate * factor;
		  Log.d(LOG_TAG, "Calculated rate: " + rate + " Factor: "  + factor + " Native rate: " + nativeRate + " Sound Pitch: " + mSoundPitch + " System Pitch: " + mPitch);
		  track.setPlaybackRate( (int)rate );

	  	}
	}
}
