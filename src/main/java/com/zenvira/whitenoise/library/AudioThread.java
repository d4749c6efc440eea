/*
 * Streams 16-bit PCM from an InputStream into a streaming AudioTrack on its own thread, rewinding
 * the stream whenever it ends so the sound loops. run() repeatedly takes the current input through
 * get(), which pauses the track and waits while there is none. fill() then reads a full buffer and
 * stream() writes it and starts playback. Other threads swap or clear the input with setInput()
 * and end the loop with quit(); both hold this object's monitor and call notify(), and stream()
 * discards a chunk if the input changed while it was being written. Volume, fade, balance and
 * pitch are combined and pushed to the track by setStereoVolume() and applySoundSettings().
 */
package com.zenvira.whitenoise.library;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.SoundInfo;

import java.io.InputStream;

public class AudioThread extends Thread {
    private static final String LOG_TAG = "AudioThread";
    /**
     * Read and replaced under this object's monitor by fill(), get(), setInput() and quit(); null
     * makes run() wait inside get().
     */
    private InputStream input;
    private AudioTrack at = null;
    /**
     * Cleared by quit() and shutdown(); once false, run() leaves its loop after the current pass.
     */
    private boolean running = true;
    private int mBufferSize;
    private byte[] buffer;
    /**
     * Bytes read from the current stream since it was last rewound; together with mLength and
     * mDuration it drives getCurrentTime().
     */
    private long mPos;
    private long mLength;
    private double mDuration;

    /**
     * setFadeFactor() keeps mFadeFactor within 0..mMaxFadeFactor, and setMaxFadeFactor() keeps
     * mMaxFadeFactor within 0..1.
     */
    private float mFadeFactor = 1.0f;
    private float mMaxFadeFactor = 1.0f;
    /**
     * Base channel levels last passed to setStereoVolume(), kept so that fade and sound-setting
     * changes can recompute the effective levels.
     */
    private float mVolumeLeft = 1.0f;
    private float mVolumeRight = 1.0f;
    public int sampleRateInHz = 22050;
    public int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private String mThreadId = "";
    private String mSoundLabel = "";
    /**
     * mPitch comes from setPitch(); the mSound* values are copied from SoundInfo by the
     * constructor and by updateSoundSettings().
     */
    private float mPitch = 0.0f;
    private float mSoundVolume = 1.0f;
    private float mSoundBalance = 0.0f;
    private float mSoundPitch = 0.0f;


    /**
     * Converts a master volume and a balance, both treated as percentages with 50 as the balance
     * centre, into left and right levels scaled to AudioTrack.getMaxVolume(), plus the balance
     * normalized to -1..1. The favoured side keeps the full master level and the other side is cut
     * by that fraction: for master 80 and balance 75, nb is 0.5, so left = 0.4 x max and right =
     * 0.8 x max.
     */
    public static float[] calculateVolumeLevels(float master, float balance) {
        float maxVolume = AudioTrack.getMaxVolume();
        float nb = (balance - 50) / 100 * 2;

        float volLeft = (master / 100) * maxVolume;
        float volRight = volLeft;

        if (nb < 0) {
            volRight = volRight - Math.abs(volRight * nb);
        } else if (nb > 0) {
            volLeft = volLeft - Math.abs(volLeft * nb);
        }

        return new float[] {volLeft, volRight, nb};
    }

    /**
     * Copies the per-sound settings when info is given, then creates the track at the requested
     * rate; startup() throws if the AudioTrack does not initialize, so construction fails instead
     * of yielding a thread without a track.
     */
    public AudioThread(SoundInfo info, int bufferMultiplier, int sampleRate) throws Exception {

        if (info != null) {
            mThreadId = info.getUUID();
            mSoundLabel = info.getLabel();
            mSoundVolume = info.getVolume();
            mSoundBalance = info.getXPos();
            mSoundPitch = info.getPitch();
        }

        sampleRateInHz = sampleRate;
        startup(bufferMultiplier);

        // Runs after startup() so the initial volume and playback rate reach the new track.
        applySoundSettings();
    }

    /**
     * Fills the whole buffer from the stream, calling reset() whenever read() reports end of
     * stream so the sound loops without a gap; mPos restarts at 0 on each rewind. The stream must
     * support reset() back to its start. If reading or resetting throws, the error is logged and
     * the buffer keeps whatever bytes it already held.
     */
    private synchronized void fill(InputStream is) {
        if (is != input) {
            // The stream was replaced by setInput(); read from the current one.
            is = input;
        }
        if (is == null || buffer == null) {
            return;
        }

        try {
            int offset = 0;
            int remaining = buffer.length;
            int bytesRead;

            // read() may return fewer bytes than requested, so offset and remaining advance until
            // the buffer is full.
            while (remaining > 0) {
                bytesRead = is.read(buffer, offset, remaining);
                if (bytesRead < 0) {
                    // EOF encountered, reset stream
                    mPos = 0;
                    is.reset();
                } else {
                    mPos += bytesRead;
                    offset += bytesRead;
                    remaining -= bytesRead;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Input exception: " + e.getMessage());
        }
    }

    /**
     * Returns the current input. When there is none, it first pauses and flushes the track so
     * stale audio is not heard, then blocks until setInput() or quit() calls notify(). After
     * quit() the returned stream is null, and run() then sees running is false and exits.
     */
    private synchronized InputStream get() {
        InputStream nextStream = input;
        try {
            if (nextStream == null) {
                if (at.getState() == AudioTrack.STATE_INITIALIZED) {
                    at.pause();
                    at.flush();
                }

                Log.d(LOG_TAG, "Waiting for Input");
                wait();
                Log.d(LOG_TAG, "Input Received");

                nextStream = input;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Get exception: " + e.getMessage());
        }
        return nextStream;
    }

    /**
     * Called at the end of run() on the playback thread to stop and release the track; with at set
     * to null afterwards, setStereoVolume(), applySoundSettings() and isInitialized() skip the
     * track through their null checks.
     */
    private void shutdown() {
        Log.d(LOG_TAG, "Thread Exiting");
        running = false;
        input = null;
        buffer = null;
        if (at.getState() == AudioTrack.STATE_INITIALIZED) {
            Log.d(LOG_TAG, "Stopping sound "+ mSoundLabel);
            at.pause();
            at.flush();
        }
        at.release();
        at = null;
    }

    /**
     * Sizes the buffer as the platform minimum times bufferMultiplier (at least 1), falls back to
     * 1024 bytes when getMinBufferSize() reports an error, and caps the result at 64 KiB. For a
     * minimum of 3528 and a multiplier of 4 the buffer is 14112 bytes; the AudioTrack's own buffer
     * gets the same size, so each write() matches its capacity.
     */
    private void startup(int bufferMultiplier) throws Exception {
        Log.d(LOG_TAG, "Creating AudioTrack");

        if (bufferMultiplier < 1) {
            bufferMultiplier = 1;
        }

        int bufferMinSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        if (bufferMinSize <= 0) {
            bufferMinSize = 1024;
        }

        mBufferSize = bufferMinSize * bufferMultiplier;

        if (mBufferSize > (64 * 1024)) {
            Log.d(LOG_TAG, "Capping buffer size to 64k");
            mBufferSize = (64 * 1024);
        } else if (mBufferSize < bufferMinSize) {
            mBufferSize = bufferMinSize;
        }

        Log.d(LOG_TAG, "Allocating sound buffer size of " + mBufferSize + " Minimum: " + bufferMinSize);
        buffer = new byte[mBufferSize];
        at = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig, audioFormat, mBufferSize, AudioTrack.MODE_STREAM);
        // On failure the half-built track is released before throwing, so the constructor leaves
        // no native track behind.
        if (!isInitialized()) {
            buffer = null;
            at.release();
            at = null;
            throw new Exception("AudioTrack failed to initialize");
        }
    }

    /**
     * Each pass plays one buffer: get() may block, fill() reads exactly buffer.length bytes, and
     * stream() writes them. shutdown() runs after the loop even when an exception escapes it, so
     * the track is released either way.
     */
    @Override
    public void run() {
        Log.d(LOG_TAG, "Thread Starting");

        try {
            while (running) {
                InputStream nextStream = get();
                if (nextStream != null) {
                    fill(nextStream);
                    stream(nextStream);
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Run exception: " + e.getMessage());
        }
        shutdown();
    }

    /**
     * In MODE_STREAM the write blocks until the track accepts the data; it runs outside the
     * monitor so that setInput() and quit() are not held up by it.
     */
    private void stream(InputStream nextStream) {
        if (nextStream == null) {
            return;
        }

        int bytesWritten = at.write(buffer, 0, buffer.length);
        // If setInput() swapped the stream while write() was running, the chunk belongs to the old
        // sound, so the track is paused and flushed to discard it.
        synchronized (this) {
            if (nextStream != input) {
                // The input was replaced during the write, so the chunk just written is dropped.
                at.pause();
                at.flush();
                return;
            }
        }
        if (bytesWritten != buffer.length) {
            Log.w(LOG_TAG,"Failed to write everything, yielding");
            Thread.yield();
        }

        // Playback starts after the first write and starts again after get() or setInput() has
        // paused the track.
        if (at.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            at.play();
        }
    }

    /**
     * Reapplies the stereo volume and sets the playback rate to sampleRateInHz scaled up by 25%
     * per unit of mSoundPitch and per unit of mPitch. At 22050 Hz, with mSoundPitch 1 and mPitch
     * 0, the rate is 22050 x 1.25 = 27562 after truncation to int.
     */
    public void applySoundSettings() {

        setStereoVolume(mVolumeLeft, mVolumeRight);

        // The field is copied to a local so that the null check and the call use the same
        // reference even if shutdown() clears at on the playback thread.
        AudioTrack track = at;
        if (track != null) {
            int pitchFrequency = (int)(sampleRateInHz * (1.0f + (0.25f * mSoundPitch) + (0.25f * mPitch)));
            track.setPlaybackRate(pitchFrequency);
        }
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    public InputStream getCurrentStream() {
        return input;
    }

    /**
     * Estimates the play position as mPos / mLength, clamped to 0..1, times mDuration, so mLength
     * must be in bytes like mPos. With mPos 50000, mLength 200000 and mDuration 8 the result is 2.
     * Returns 0 when mDuration is not positive or mLength is 0.
     */
    public double getCurrentTime() {
        if (mDuration <= 0) {
            return 0.0;
        } else if (mLength == 0) {
            return 0.0;
        } else {
            double r = (double)mPos / (double)mLength;
            if (r < 0.0) {
                r = 0.0;
            } else if (r > 1.0) {
                r = 1.0;
            }
            return r * mDuration;
        }
    }

    public double getDuration() {
        return mDuration;
    }

    public float getFadeFactor() {
        return mFadeFactor;
    }

    public float getMaxFadeFactor() {
        return mMaxFadeFactor;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public synchronized boolean hasInput() {
        return (input != null);
    }

    public boolean isInitialized() {
        if (at == null) {
            return false;
        }

        return (at.getState() == AudioTrack.STATE_INITIALIZED);
    }

    /**
     * Stops the thread from any caller. Clearing running and input and then calling notify() wakes
     * get() if it is waiting, so run() exits and shutdown() releases the track on the playback
     * thread. quit() must acquire the monitor first, so a fill() in progress completes before the
     * old stream is closed.
     */
    public synchronized void quit() {
        Log.d(LOG_TAG, "AudioTrack Quitting");
        try {
            running = false;
            InputStream old = input;
            input = null;
            notify();
            if (old != null) {
                old.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Quit error: " + e.getMessage());
        }
    }

    public void setDuration(double duration) {
        mDuration = duration;
    }

    /**
     * Clamps the value to 0..mMaxFadeFactor before recomputing the track volume, so a fade-in past
     * the current cap stops at the cap.
     */
    public void setFadeFactor(float fadeFactor) {
        mFadeFactor = fadeFactor;
        if (mFadeFactor < 0.0f) {
            mFadeFactor = 0.0f;
        }

        if (mFadeFactor > mMaxFadeFactor) {
            mFadeFactor = mMaxFadeFactor;
        }

        setStereoVolume(mVolumeLeft, mVolumeRight);
    }

    /**
     * Switches playback to source, or stops it when source is null. The track is paused and
     * flushed first so audio from the previous stream is not heard, and the previous stream is
     * closed. The new stream is then rewound with reset() and mPos zeroed before notify() wakes a
     * waiting get().
     */
    public synchronized void setInput(InputStream source) {
        try {
            if (at != null) {
                at.pause();
                at.flush();
            }

            if (input != null) {
                input.close();
            }

            input = source;

            if (input != null) {
                mPos = 0;
                input.reset();
                Log.d(LOG_TAG, "Playing sound "+ mSoundLabel);
                notify();
            } else {
                 Log.d(LOG_TAG, "Stopping sound "+ mSoundLabel);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Set Input Error: " + e.getMessage());
        }
    }

    public void setLength(long length) {
        mLength = length;
    }

    /**
     * Clamped to 0..1; lowering it does not reduce mFadeFactor until setFadeFactor() is called
     * again.
     */
    public void setMaxFadeFactor(float maxFadeFactor) {
        mMaxFadeFactor = maxFadeFactor;
        if (mMaxFadeFactor > 1.0f) {
            mMaxFadeFactor = 1.0f;
        }
        if (mMaxFadeFactor < 0.0f) {
            mMaxFadeFactor = 0.0f;
        }
    }

    public void setPitch(float pitch) {
        mPitch = pitch;
        applySoundSettings();
    }

    /**
     * Changes only the base rate that applySoundSettings() uses for the playback rate; the buffer
     * size chosen in startup() is kept.
     */
    public void setSampleRate(int frequency) {
        sampleRateInHz = frequency;
        applySoundSettings();

    }
    /**
     * Stores the base levels and sends base x fade x sound volume to the track, then weakens one
     * side by the sound's balance: a negative mSoundBalance cuts the right channel and a positive
     * one cuts the left. With base 1, fade 0.5, sound volume 0.8 and balance 0.25, left is 0.3 and
     * right is 0.4.
     */
    public void setStereoVolume(float left, float right) {
        mVolumeLeft = left;
        mVolumeRight = right;

        float volLeft = mVolumeLeft * mFadeFactor * mSoundVolume;
        float volRight = mVolumeRight * mFadeFactor * mSoundVolume;

        if (mSoundBalance < 0.0f) {
            volRight = volRight - Math.abs(volRight * mSoundBalance);
        } else if (mSoundBalance > 0.0f) {
            volLeft = volLeft - Math.abs(volLeft * mSoundBalance);
        }

        AudioTrack track = at;
        if (track != null) {
            track.setStereoVolume(volLeft, volRight);
        }
    }

    /**
     * Refreshes the cached settings from info, as the constructor does, and pushes them to the
     * track; a null info only reapplies the current values.
     */
    public void updateSoundSettings(SoundInfo info) {
        if (info != null) {
            mThreadId = info.getUUID();
            mSoundLabel = info.getLabel();
            mSoundVolume = info.getVolume();
            mSoundBalance = info.getXPos();
            mSoundPitch = info.getPitch();
        }
        applySoundSettings();
    }
}
