/*
 * Plays layered ambient sound scenes through one of two back ends chosen by a flag: a native
 * engine reached through static NativeAudio calls, each made under nativeLock, or a list of
 * AudioThread objects that each play one sound. playSoundScene stops the current scene and then
 * loads and starts up to mMaxSounds sounds. The volume, pitch, fade and balance setters clamp
 * their input, keep a Java copy and forward it to the active back end. A Timer ticking about 30
 * times a second calls animate, which advances the native engine, sets the music player's volume
 * and notifies listeners. A streamed music player and a SoundPool of named short effects run
 * alongside scene playback.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.common.media.SimpleAudioPlayer2;
import com.zenvira.whitenoise.common.media.SimpleMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AudioEngine implements SimpleMediaPlayer.PlayerListener {
    public static final String TAG = "AudioEngine";
    /**
     * Both buffer sizes are passed unchanged to the native engine by setNativeBufferSize, next to
     * the device-reported frame count and sample rate.
     */
    private static final int MAX_BUFFER_SIZE = 8192;
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    /**
     * Used when the device reports no output sample rate, or one of zero or below.
     */
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    /**
     * Every NativeAudio call is made while holding this lock. It is a separate monitor from the
     * object's own, which the synchronized music methods hold, so native calls and music calls do
     * not wait on each other.
     */
    private final Object nativeLock = new Object();
    private boolean mUseAnimations = true;
    private boolean mUseNativeEngine = true;
    private float mVolumeLeft;
    private float mVolumeRight;
    private float mBalance;
    private int mBufferFactor;
    /**
     * Upper bound for setFadeFactor and for setTargetFadeFactor's final value, itself kept within
     * 0..1 by setMaxFadeFactor.
     */
    private float mMaxFadeFactor;
    private float mFadeFactor;
    private float mPitch;
    /**
     * Caps how many sounds of a scene are loaded; it is read when a scene starts, so a new value
     * applies from the next scene on.
     */
    private int mMaxSounds;
    private boolean mMonoPlayback;
    /**
     * destroy sets this list to null, which is why every method that touches it checks for null
     * first.
     */
    private ArrayList<AnimationListener> mAnimationListeners;
    private String mExoUserAgent;
    /**
     * Non-null exactly while a timer is scheduled; isAnimating reports this.
     */
    private Timer mAnimateTimer;
    private Context mAppContext;
    private SimpleMediaPlayer mMusicPlayer;
    /**
     * Used only on the Java path. Threads are appended in scene order, so getCurrentTime and
     * getDuration treat a stream position as an index into this list.
     */
    private ArrayList<AudioThread> mAudioThreads;
    private AudioThread mSilenceThread;
    private SoundPool mSoundPool;
    /**
     * Maps an effect name to the sound ID that SoundPool.load returned.
     */
    private Map<String, Integer> mSoundEffects;

    /**
     * Keeps the application context rather than the caller's context and sets defaults: full
     * volume, centred balance, zero pitch, a fade factor of 1 and a limit of 5 sounds per scene.
     */
    public AudioEngine(Context context) {
        mSoundPool = null;
        mMonoPlayback = false;
        mAppContext = context.getApplicationContext();
        mMaxFadeFactor = 1.0f;
        mFadeFactor = 1.0f;
        mPitch = 0.0f;
        mBalance = 0.0f;
        mVolumeLeft = 1.0f;
        mVolumeRight = 1.0f;
        mBufferFactor = 2;
        mMaxSounds = 5;
        mAnimationListeners = new ArrayList<>();
        mAudioThreads = new ArrayList<>();
        mSoundEffects = new HashMap<>();

        // API 21 and later build the pool with media attributes. Older devices use the legacy
        // constructor on the music stream. Both allow 10 simultaneous streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            builder.setUsage(AudioAttributes.USAGE_MEDIA);

            SoundPool.Builder poolBuilder = new SoundPool.Builder();
            poolBuilder.setMaxStreams(10);
            poolBuilder.setAudioAttributes(builder.build());
            mSoundPool = poolBuilder.build();

        } else {
            mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }

        // The app name becomes the user agent that every music player is created with.
        mExoUserAgent = mAppContext.getString(R.string.app_name);

    }

    /**
     * Registering this engine as the listener means that the end, stop and exception callbacks all
     * reach stopMusic, which releases the player.
     */
    private SimpleMediaPlayer createPlayer(String userAgent) {
        SimpleMediaPlayer player = SimpleAudioPlayer2.newPlayer(mAppContext, userAgent);
        player.setListener(this);
        return player;
    }

    /**
     * Returns 0 below API 17, when there is no AudioManager, or when the property is missing or
     * not a number. parseInt throws on those and the catch turns that into 0. Unlike the sample
     * rate, a 0 here is passed to the native engine unchanged.
     */
    private int getNativeOutputFrames() {
        int output_frames = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                AudioManager am = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    output_frames = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to query native output frames per buffer: " + ex.getMessage());
        }
        return output_frames;
    }

    /**
     * Same lookup as the frame count, but any result of 0 or below falls back to
     * DEFAULT_SAMPLE_RATE. For example, a missing property gives 44100.
     */
    private int getNativeSampleRate() {
        int sample_rate = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                AudioManager am = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    sample_rate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to query native sample rate: " + ex.getMessage());
        }
        return sample_rate > 0 ? sample_rate : DEFAULT_SAMPLE_RATE;
    }

    /**
     * The ratio of the current music-stream volume to its maximum. For example, level 7 of 15
     * gives about 0.47. It stays at 1.0 when no AudioManager is available.
     */
    private float getSoundEffectVolume() {
        float result = 1.0f;
        AudioManager manager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        if (manager != null) {
            int currentVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            result = (float) currentVolume / (float) maxVolume;
        }
        return result;
    }

    /**
     * Resolves the sound to a path, an offset and a length, then hands it to the native engine. A
     * packaged asset is read from the APK file itself, at the asset's start offset and length. Any
     * other file is found by name, with offset and length left at 0. An effect is loaded into the
     * given slot. A scene sound is added by UUID and sound index, with -1 passed as its stream
     * argument. Returns false, after logging, on any failure.
     */
    private boolean loadSoundInfo(SoundInfo info, int streamIndex, boolean effect) {
        String path = null;
        long offset = 0;
        long length = 0;
        if (SoundInfoUtils.isAsset(mAppContext, info)) {
            try {
                String assetName = SoundInfoUtils.findAssetSoundPath(mAppContext, info);
                if (assetName == null || assetName.length() <= 0) {
                    Log.e(TAG, "Failed to read file from assets: " + info.getFilename());
                    return false;
                }
                AssetFileDescriptor fd = mAppContext.getAssets().openFd(assetName);
                path = Utils.getAPKPath(mAppContext);
                offset = fd.getStartOffset();
                length = fd.getLength();
                // Only the offset and length numbers are kept, so the descriptor can be closed as
                // soon as they are read.
                fd.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to open sound: " + e.getMessage());
                return false;
            }
        } else {
            path = SoundInfoUtils.findAudioFileWithName(mAppContext, info.getFilename());
        }

        if (path == null || path.length() <= 0) {
            Log.e(TAG, "Failed to find path for file: " + info.getFilename());
            return false;
        }

        synchronized (nativeLock) {
            if (effect) {
                boolean sound_loaded = NativeAudio.loadEffect(path, info.getSoundIndex(), streamIndex, offset, length);
                if (!sound_loaded) {
                    Log.e(TAG, "Failed to load effect at path: " + path);
                    return false;
                }
            } else {
                boolean sound_loaded = NativeAudio.addSound(path, info.getUUID(), info.getSoundIndex(), -1, offset, length);
                if (!sound_loaded) {
                    Log.e(TAG, "Failed to load sound at path: " + path);
                    return false;
                }
            }
        }

        return true;

    }

    /**
     * Creates one thread for each of the first use_count sounds. For example, a scene of 7 sounds
     * with the default limit of 5 makes at most 5. With force set, as for a preview, a thread
     * plays at full stereo volume and keeps its own pitch. Otherwise it takes the engine's pitch
     * and volumes. A sound whose thread fails to build is logged and skipped, so the count covers
     * only the threads that were created.
     */
    private int playSoundSceneJava(SoundScene scene, boolean force) {
        int count = 0;
        List<SoundInfo> list = scene.getAllSounds();
        int use_count = list.size() > mMaxSounds ? mMaxSounds : list.size();
        for (int i = 0; i < use_count; i++) {
            SoundInfo info = list.get(i);
            try {
                AudioThread thread = SoundInfoUtils.createAudioThread(mAppContext, info, mBufferFactor);
                thread.setFadeFactor(mFadeFactor);
                if (force) {
                    thread.setStereoVolume(1.0f, 1.0f);
                } else {
                    thread.setPitch(mPitch);
                    thread.setStereoVolume(mVolumeLeft, mVolumeRight);
                }
                mAudioThreads.add(thread);
                count++;
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

        // Threads are started only after all of them exist, so the sounds begin together.
        // playSoundScene has already emptied the list through stop(), so only this scene's threads
        // are started.
        for (int i = 0; i < mAudioThreads.size(); i++) {
            try {
                mAudioThreads.get(i).start();
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to start thread: " + e.getMessage());
            }
        }
        return count;
    }

    /**
     * Each sound that can play and loads gets the next stream position, and a sound that fails
     * does not use one up. For example, if the second of three sounds fails, the others get
     * positions 0 and 1. The position is stored on the SoundInfo so that applySoundSettings can
     * address that stream. Returns 0 when NativeAudio.play fails, even if sounds were loaded.
     */
    private int playSoundSceneNative(SoundScene scene) {
        int count = 0;
        List<SoundInfo> list = scene.getAllSounds();
        int use_count = list.size() > mMaxSounds ? mMaxSounds : list.size();
        int streampos = 0;

        for (int i = 0; i < use_count; i++) {
            SoundInfo info = list.get(i);
            if (SoundInfoUtils.canPlay(mAppContext, info)) {
                if (loadSoundInfo(info, streampos, false)) {
                    info.setStreamIndex(streampos);
                    streampos++;
                    count++;
                }
            }
        }

        if (mUseAnimations) {
            startAnimationTimer();
        }

        // Pushes every sound's parameters to the native engine before play starts, so the sounds
        // begin with their configured volume, pitch and position.
        applySoundSettings(scene);

        boolean result;
        synchronized (nativeLock) {
            result = NativeAudio.play();
        }
        return result ? count : 0;
    }

    public void playSilence() {
    }

    /**
     * Synchronized like the other music methods. Below API 21 it does nothing, because no player
     * is ever created there.
     */
    private synchronized void releaseMusicPlayer() {
        if (!isMusicAvailable()) {
            return;
        }
        if (mMusicPlayer != null) {
            Log.d(TAG, "Releasing music player.");
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
    }

    /**
     * A name is loaded only once: a second call with the same name is ignored, even if its
     * descriptor differs. load hands back the ID straight away while SoundPool decodes in the
     * background.
     */
    public void loadSoundEffect(String name, AssetFileDescriptor descriptor) {
        if (!mSoundEffects.containsKey(name)) {
            Log.d(TAG, "Loading sound effect with name: " + name);
            int id = mSoundPool.load(descriptor, 1);
            mSoundEffects.put(name, id);
        } else {
            Log.d(TAG, "Sound effect already loaded for name: " + name);
        }
    }

    /**
     * Reads the device values before taking the lock, then sets all five native buffer parameters
     * in one locked block.
     */
    private void setNativeBufferSize(int factor) {
        int output_frames = getNativeOutputFrames();
        int sample_rate = getNativeSampleRate();
        synchronized (nativeLock) {
            NativeAudio.setNativeOutputFrames(output_frames);
            NativeAudio.setNativeSampleRate(sample_rate);
            NativeAudio.setDefaultBufferSize(DEFAULT_BUFFER_SIZE);
            NativeAudio.setMaxBufferSize(MAX_BUFFER_SIZE);
            NativeAudio.setBufferFactor(factor);
        }
    }

    private void setNativeThreadedPlayback(int threaded) {
        synchronized (nativeLock) {
            NativeAudio.setThreadedPlayback(threaded);
        }
    }

    public void stopSilence() {
    }

    /**
     * Ignores a listener that is already registered, and does nothing after destroy has cleared
     * the list.
     */
    public void addAnimationListener(AnimationListener listener) {
        if (mAnimationListeners != null && !mAnimationListeners.contains(listener)) {
            mAnimationListeners.add(listener);
        }
    }

    /**
     * Runs once per timer tick, on the timer's thread. It advances the native engine by
     * elapsedTime, sets the playing music's volume to the native scaled volume so that fades reach
     * the music too, and then calls each listener in order of registration.
     */
    public void animate(float elapsedTime) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.animate(elapsedTime);
            }
        }
        synchronized (this) {
            if (isMusicPlaying()) {
                mMusicPlayer.setVolume(getScaledVolume());
            }
        }

        if (mAnimationListeners != null) {
            for (int i = 0; i < mAnimationListeners.size(); i++) {
                AnimationListener listener = mAnimationListeners.get(i);
                if (listener != null) {
                    listener.onAnimate(elapsedTime);
                }
            }
        }
    }

    /**
     * On the Java path, a sound finds its thread by comparing the thread ID with its UUID,
     * ignoring case, and only the first match is updated. On the native path, the parameters go to
     * the stream index stored on the SoundInfo, together with the sound's mode.
     */
    public void applySoundSettings(SoundScene scene) {
        List<SoundInfo> sounds = scene.getAllSounds();
        for (int i = 0; i < sounds.size(); i++) {
            SoundInfo info = sounds.get(i);
            if (!shouldUseNativeEngine()) {
                for (int j = 0; j < mAudioThreads.size(); j++) {
                    AudioThread thread = mAudioThreads.get(j);
                    if (thread.getThreadId().equalsIgnoreCase(info.getUUID())) {
                        thread.updateSoundSettings(info);
                        break;
                    }
                }
            } else {
                float volume = info.getVolume();
                float pitch = info.getPitch();
                float pan = info.getXPos();
                float truePan = info.getYPos();
                float radius = info.getRadius();
                float speed = info.getSpeed();
                int mode = info.getMode();

                synchronized (nativeLock) {
                    NativeAudio.applySoundParams(info.getStreamIndex(), volume, pitch, pan, truePan, speed, radius, mode);
                }
            }
        }
    }

    /**
     * Stops the scene and the music, shuts down the native engine when it is in use, drops all
     * listeners, and unloads every loaded effect before releasing the pool.
     */
    public void destroy() {
        stop();
        stopMusic();
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.shutdown();
            }
        }
        if (mAnimationListeners != null) {
            mAnimationListeners.clear();
            mAnimationListeners = null;
        }
        if (mSoundPool != null) {
            Iterator it = mSoundEffects.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                // The stored Integer sound ID is unboxed to pass to unload, and the entry is
                // removed through the iterator so the map ends up empty.
                int value = (int) pair.getValue();
                mSoundPool.unload(value);
                it.remove();
            }
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    public float getBalance() {
        return mBalance;
    }

    public int getBufferFactor() {
        return mBufferFactor;
    }

    /**
     * Only the native engine tracks a cross-fade, so the Java path reports 0.
     */
    public float getCrossFadeFactor() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getCrossFadeFactor();
            }
        }
        return 0.0f;
    }

    /**
     * The native engine looks the time up by stream position. The Java path indexes the thread
     * list, and a position outside it gives 0.0.
     */
    public double getCurrentTime(int streampos) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getCurrentTime(streampos);
            }
        } else {
            if (streampos < mAudioThreads.size() && streampos >= 0) {
                return mAudioThreads.get(streampos).getCurrentTime();
            }
        }
        return 0.0;
    }

    /**
     * A stream's current X position, tracked only by the native engine; the Java path gives 0.
     */
    public float getCurrentX(int streampos) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getStreamCurrentX(streampos);
            }
        }
        return 0.0f;
    }

    /**
     * A stream's current Y position, tracked only by the native engine; the Java path gives 0.
     */
    public float getCurrentY(int streampos) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getStreamCurrentY(streampos);
            }
        }
        return 0.0f;
    }

    /**
     * Looked up the same way as getCurrentTime: by stream position in the native engine, by list
     * index on the Java path, and 0.0 when out of range.
     */
    public double getDuration(int streampos) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getDuration(streampos);
            }
        } else {
            if (streampos < mAudioThreads.size() && streampos >= 0) {
                return mAudioThreads.get(streampos).getDuration();
            }
        }
        return 0.0;
    }

    /**
     * In native mode this is the engine's live value, which can differ from mFadeFactor while a
     * target fade is running.
     */
    public float getFadeFactor() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getFadeFactor();
            }
        }
        return mFadeFactor;
    }

    public float getMaxFadeFactor() {
        return mMaxFadeFactor;
    }

    /**
     * Returns -2 when no music player exists; otherwise it returns the player's own state code.
     */
    public synchronized int getMusicPlayerState() {
        if (mMusicPlayer != null) {
            return mMusicPlayer.getPlayerState();
        }
        return -2;
    }

    public float getPitch() {
        return mPitch;
    }

    /**
     * Native only. playMusic and animate set the music player's volume to this value.
     */
    public float getScaledVolume() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getScaledVolume();
            }
        }

        Log.e(TAG, "No java implementation for getScaledVolume(). Supported on native only");
        return 0.0f;
    }

    public float getTargetCrossFade() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getTargetCrossFade();
            }
        }
        return 0.0f;
    }

    /**
     * Native only; the Java path logs the missing implementation and returns 0.
     */
    public float getTargetFadeFactor() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getTargetFadeFactor();
            }
        }

        Log.e(TAG, "No java implementation for getTargetVolume(). Supported on native only");
        return 0.0f;
    }

    /**
     * Native only; on the Java path the per-channel getters hold the volume instead.
     */
    public float getVolume() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getVolume();
            }
        }

        Log.e(TAG, "No java implementation for getVolume(). Use getVolumeLeft() and getVolumeRight()");
        return 0.0f;
    }

    public float getVolumeLeft() {
        return mVolumeLeft;
    }

    public float getVolumeRight() {
        return mVolumeRight;
    }

    public boolean isAnimating() {
        return mAnimateTimer != null;
    }

    /**
     * Asks the native engine about the effect in the given slot; the Java path reports false.
     */
    public boolean isEffectPlaying(int index) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.isEffectPlaying(index);
            }
        }
        return false;
    }

    public boolean isMonoPlayback() {
        return mMonoPlayback;
    }

    /**
     * Music playback requires API 21. Below it, every music method returns early or reports false.
     */
    public boolean isMusicAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Synchronized with playMusic and stopMusic, so it reads mMusicPlayer consistently while a
     * player is being replaced.
     */
    public synchronized boolean isMusicPlaying() {
        if (!isMusicAvailable()) {
            return false;
        }
        return mMusicPlayer != null && mMusicPlayer.isPlaying();
    }

    /**
     * On the Java path, the scene counts as playing while any of its threads still has input.
     */
    public boolean isPlaying() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.isPlaying();
            }
        }
        for (int i = 0; i < mAudioThreads.size(); i++) {
            if (mAudioThreads.get(i).hasInput()) {
                return true;
            }
        }
        return false;
    }

    // ------------- SimpleMediaPlayer listeners ----------------

    @Override
    public void onPlayBuffering(SimpleMediaPlayer player) {

    }

    /**
     * The end, stop and exception callbacks all route to stopMusic, which releases the player and
     * cancels the animation timer.
     */
    @Override
    public void onPlayEnded(SimpleMediaPlayer player) {
        Log.d(TAG, "Music player has ended.");
        stopMusic();
    }

    @Override
    public void onPlayException(SimpleMediaPlayer player, Exception e) {
        Log.e(TAG, "Music Player failed: " + e.getMessage());
        stopMusic();
    }

    @Override
    public void onPlayStarted(SimpleMediaPlayer player) {
        Log.d(TAG, "Music track started.");
    }

    @Override
    public void onPlayStopped(SimpleMediaPlayer player) {
        Log.d(TAG, "Music player has stopped.");
        stopMusic();
    }

    /**
     * Native only: on the Java path this does nothing. On each call the effect is loaded into the
     * slot again, given its volume, pitch, position, speed and radius, and then played.
     */
    public void playEffectInfo(SoundInfo info, int stream_index) {
        if (shouldUseNativeEngine()) {
            boolean loaded = loadSoundInfo(info, stream_index, true);
            if (!loaded) {
                Log.e(TAG, "Failed to load sound effect: " + info.getFilename());
                return;
            }
            synchronized (nativeLock) {
                NativeAudio.applyEffectParams(stream_index, info.getVolume(), info.getPitch(), info.getXPos(), info.getYPos(), info.getSpeed(), info.getRadius());
                NativeAudio.playEffect(stream_index);
            }
        }
    }

    /**
     * Replaces any current track. On a successful prepare, the new player starts at the native
     * scaled volume and the animation timer starts, so animate keeps that volume up to date.
     */
    public synchronized boolean playMusic(String path) {
        if (!isMusicAvailable()) {
            return false;
        }
        stopMusic();
        Log.d(TAG, "Creating music player for URI: " + path);
        mMusicPlayer = createPlayer(mExoUserAgent);
        boolean result = mMusicPlayer.prepare(path, -1);
        if (result) {
            Log.d(TAG, "Music Player is prepared.");
            mMusicPlayer.setVolume(getScaledVolume());
            mMusicPlayer.play();
            startAnimationTimer();
        } else {
            Log.e(TAG, "Failed to prepare Music player.");
            stopMusic();
        }
        // A failed prepare returns false after the player is released.
        return result;
    }

    /**
     * Plays at the system music volume on both channels, with priority 1, no loop and normal rate.
     * A name that was never loaded is only logged.
     */
    public void playSoundEffect(String name) {
        if (mSoundEffects.containsKey(name)) {
            Log.d(TAG, "Playing effect with name: " + name);
            int sound = mSoundEffects.get(name);
            float vol = getSoundEffectVolume();
            mSoundPool.play(sound, vol, vol, 1, 0, 1.0f);
        } else {
            Log.d(TAG, "Attempted to play effect that is not loaded: " + name);
        }
    }

    /**
     * Wraps a single sound in a one-sound scene. On the Java path, preview is passed on as the
     * force flag.
     */
    public void playSoundInfo(SoundInfo info, boolean preview) {
        playSoundScene(new SoundScene(info), preview);
    }

    /**
     * Stops the current scene, and with it any music, before starting the new one. Returns how
     * many sounds were set up.
     */
    public int playSoundScene(SoundScene scene, boolean preview) {
        stop();
        stopSilence();

        if (shouldUseNativeEngine()) {
            return playSoundSceneNative(scene);
        } else {
            return playSoundSceneJava(scene, preview);
        }
    }

    public void removeAnimationListener(AnimationListener listener) {
        if (mAnimationListeners != null) {
            mAnimationListeners.remove(listener);
        }
    }

    /**
     * Clamped to -1..1; for example, 1.5 becomes 1.0. Only the native engine receives it, and the
     * Java path just stores it.
     */
    public void setBalance(float balance) {
        mBalance = balance;
        if (mBalance > 1.0f) {
            mBalance = 1.0f;
        }
        if (mBalance < -1.0f) {
            mBalance = -1.0f;
        }
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setBalance(mBalance);
            }
        }
    }

    /**
     * A factor of 0 or below becomes 1. The nested lock on nativeLock is fine because Java locks
     * are reentrant. Java threads read mBufferFactor when they are created, so on that path the
     * change applies to the next scene.
     */
    public void setBufferFactor(int bufferFactor) {
        mBufferFactor = bufferFactor <= 0 ? 1 : bufferFactor;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                setNativeBufferSize(mBufferFactor);
            }
        }
    }

    /**
     * Native only: sends the flag to the engine under the lock, and does nothing on the Java path.
     */
    public void setDecodeCaching(boolean shouldCache) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setDecodeCaching(shouldCache);
            }
        }
    }

    /**
     * Clamped to 0..mMaxFadeFactor; for example, with a maximum of 0.8, an input of 1.2 becomes
     * 0.8. The value goes to the native engine, or else to every running thread.
     */
    public void setFadeFactor(float factor) {
        if (factor < 0.0f) {
            factor = 0.0f;
        }
        if (factor > mMaxFadeFactor) {
            factor = mMaxFadeFactor;
        }

        mFadeFactor = factor;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setFadeFactor(mFadeFactor);
            }
        } else {
            for (int i = 0; i < mAudioThreads.size(); i++) {
                mAudioThreads.get(i).setFadeFactor(factor);
            }
        }
    }

    /**
     * Clamped to 0..1. A fade factor already set above the new maximum is left as it is until the
     * next setFadeFactor.
     */
    public void setMaxFadeFactor(float maxFade) {
        mMaxFadeFactor = maxFade;
        if (mMaxFadeFactor > 1.0f) {
            mMaxFadeFactor = 1.0f;
        }
        if (mMaxFadeFactor < 0.0f) {
            mMaxFadeFactor = 0.0f;
        }
    }

    /**
     * Anything below 1 becomes 1, so a scene always plays at least its first sound.
     */
    public void setMaxSounds(int max) {
        mMaxSounds = max < 1 ? 1 : max;
    }

    /**
     * Stored in both modes but passed only to the native engine.
     */
    public void setMonoPlayback(boolean mono) {
        mMonoPlayback = mono;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setMonoPlayback(mMonoPlayback);
            }
        }
    }

    /**
     * Clamped to -1..1 and sent to the native engine, or else to every running thread.
     */
    public void setPitch(float pitch) {
        if (pitch > 1.0f) {
            pitch = 1.0f;
        }
        if (pitch < -1.0f) {
            pitch = -1.0f;
        }
        mPitch = pitch;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setPitch(mPitch);
            }
        } else {
            for (int i = 0; i < mAudioThreads.size(); i++) {
                mAudioThreads.get(i).setPitch(pitch);
            }
        }
    }

    /**
     * Each channel is clamped to 0..1 and stored. Only Java threads receive it; on the native path
     * the values are kept just for the getters and for scenes started later.
     */
    public void setStereoVolume(float left, float right) {
        if (left < 0) {
            left = 0;
        }
        if (left > 1) {
            left = 1;
        }
        if (right < 0) {
            right = 0;
        }
        if (right > 1) {
            right = 1;
        }
        mVolumeLeft = left;
        mVolumeRight = right;
        if (!shouldUseNativeEngine()) {
            for (int i = 0; i < mAudioThreads.size(); i++) {
                mAudioThreads.get(i).setStereoVolume(left, right);
            }
        }
    }

    /**
     * On the native path, both fades are clamped to 0..1, the target is also capped at
     * mMaxFadeFactor, and a duration of 0 or below becomes 1 second. A cross-fade sets both the
     * current and the target cross-fade value. A plain fade sets the current value through
     * setFadeFactor and then the native target. On the Java path there is no gradual fade:
     * finalFade is applied at once through setFadeFactor, which clamps it.
     */
    public void setTargetFadeFactor(float finalFade, float currentFade, float seconds, boolean crossFade) {
        // this only works on native
        if (shouldUseNativeEngine()) {
            if (finalFade > 1.0f) {
                finalFade = 1.0f;
            }
            if (finalFade < 0.0f) {
                finalFade = 0.0f;
            }

            if (currentFade > 1.0f) {
                currentFade = 1.0f;
            }
            if (currentFade < 0.0f) {
                currentFade = 0.0f;
            }

            if (finalFade > mMaxFadeFactor) {
                finalFade = mMaxFadeFactor;
            }

            if (seconds <= 0.0f) {
                seconds = 1.0f;
            }

            // The step per 1/30 s tick. For example, fading from 1.0 to 0.0 over 3 seconds gives
            // amount = 0.0333 / 3 ≈ 0.0111, so fade_delta ≈ 0.0111, and 90 ticks cover the full
            // range in 3 seconds.
            float amount = (1.0f / 30.0f) / seconds;
            float fade_delta = Math.abs(currentFade - finalFade) * amount;

            if (crossFade) {
                synchronized (nativeLock) {
                    NativeAudio.setCrossFadeFactor(currentFade);
                    NativeAudio.setTargetCrossFade(finalFade, fade_delta);
                }
            } else {
                setFadeFactor(currentFade);

                synchronized (nativeLock) {
                    NativeAudio.setTargetFadeFactor(finalFade, fade_delta);
                }
            }
        } else {
            mFadeFactor = finalFade;
            setFadeFactor(mFadeFactor);
        }
    }

    /**
     * Native only: the thread count is passed straight to the engine.
     */
    public void setThreadedPlayback(int threadSize) {
        if (shouldUseNativeEngine()) {
            setNativeThreadedPlayback(threadSize);
        }
    }

    public void setUseAnimations(boolean animate) {
        mUseAnimations = animate;
    }

    /**
     * The native engine is created here and nowhere else, and every call with true creates it
     * again. Turning the flag off does not shut the engine down; only destroy does that.
     */
    public synchronized void setUseNativeEngine(boolean enabled) {
        mUseNativeEngine = enabled;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                Log.d(TAG, "Attempting to use native audio.");
                NativeAudio.createEngine();
            }
        }
    }

    /**
     * Clamped to 0..1 and stored as both channel volumes. The native engine gets the single value,
     * while the Java path applies it to every thread through setStereoVolume.
     */
    public void setVolume(float volume) {
        if (volume < 0.0f) {
            volume = 0.0f;
        }
        if (volume > 1.0f) {
            volume = 1.0f;
        }
        mVolumeLeft = volume;
        mVolumeRight = volume;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setVolume(volume);
            }
        } else {
            setStereoVolume(mVolumeLeft, mVolumeRight);
        }
    }

    public boolean shouldUseAnimations() {
        return mUseAnimations;
    }

    public boolean shouldUseNativeEngine() {
        return mUseNativeEngine;
    }

    /**
     * Cancels any existing timer first, so at most one timer runs at a time.
     */
    public void startAnimationTimer() {
        stopAnimationTimer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Every tick reports 1/30 s as elapsed, matching the tick period scheduled below.
                float fps = 1.0f / 30.0f;
                animate(fps);
            }
        };
        mAnimateTimer = new Timer();
        // First tick runs at once and then every 1/30 s (about 33 ms), on the timer's own thread.
        mAnimateTimer.scheduleAtFixedRate(timerTask, 0, 1000 / 30);
    }

    /**
     * The native path cancels the animation timer and stops the engine. The Java path quits every
     * thread, logging any failure, and empties the list. Both paths then stop any playing music.
     */
    public void stop() {
        if (shouldUseNativeEngine()) {
            stopAnimationTimer();
            synchronized (nativeLock) {
                NativeAudio.stop();
            }
        } else {
            for (int i = 0; i < mAudioThreads.size(); i++) {
                try {
                    mAudioThreads.get(i).quit();
                } catch (Exception e) {
                    Log.e(TAG, "Exception on thread quit: " + e.getMessage());
                }
            }
            mAudioThreads.clear();
        }
        if (isMusicPlaying()) {
            stopMusic();
        }
    }

    /**
     * Cancelling a Timer stops its future ticks and ends its thread; the field is cleared so
     * isAnimating turns false.
     */
    public void stopAnimationTimer() {
        try {
            if (mAnimateTimer != null) {
                mAnimateTimer.cancel();
                mAnimateTimer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop animation timer: " + e.getMessage());
        }
    }

    /**
     * Native only; stops all effects in the native engine under the lock.
     */
    public void stopEffects() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.stopEffects();
            }
        }
    }

    /**
     * Stops the player only if it is still playing, then releases it. Cancelling the animation
     * timer here also halts the native animate ticks that the timer drives.
     */
    public synchronized void stopMusic() {
        if (!isMusicAvailable()) {
            return;
        }
        if (mMusicPlayer != null) {
            Log.d(TAG, "Stopping music player.");
            if (mMusicPlayer.isPlaying()) {
                mMusicPlayer.stop();
            }
            releaseMusicPlayer();
        }
        stopAnimationTimer();
    }

    /**
     * Called on the animation timer's thread with the elapsed time of each tick, which is 1/30 s
     * when the engine's own timer drives it.
     */
    public interface AnimationListener {
        void onAnimate(float elapsedTime);
    }
}
