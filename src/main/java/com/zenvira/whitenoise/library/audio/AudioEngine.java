/*
 * Plays sound scenes through one of two back ends picked by a flag: a native engine reached
 * through static NativeAudio calls, each made while holding nativeLock, or a list of Java
 * AudioThread objects. Starting a scene first stops whatever is playing, then loads up to
 * mMaxSounds entries and starts them. Volume, pitch, fade and balance setters clamp their input,
 * store it and push it to whichever back end is active. A separate media player streams music, and
 * a SoundPool holds named short effects. A timer firing every 33 ms posts animate to the main
 * looper; animate advances the native engine, keeps the music volume in step with the engine's
 * scaled volume and notifies animation listeners.
 */
package com.zenvira.whitenoise.library.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.compat.SoundInfoCompat;
import com.zenvira.whitenoise.common.media.SimpleAudioPlayer2;
import com.zenvira.whitenoise.common.media.SimpleMediaPlayer;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the music player's listener, so an end, stop or error callback from the
 * player leads into stopMusic.
 */
public class AudioEngine implements SimpleMediaPlayer.PlayerListener {

    public static final String TAG = "AudioEngine";

    /**
     * Receives the step that animate was given; timer-driven ticks pass 0.033333335, matching the
     * 33 ms period.
     */
    public interface AnimationListener {
        void onAnimate(float delta);
    }

    /**
     * Returned by getNativeSampleRate when the AudioManager property is missing, cannot be parsed
     * or is not positive.
     */
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    /**
     * Passed to the native engine, together with MAX_BUFFER_SIZE, in setNativeBufferSize.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    private static final int MAX_BUFFER_SIZE = 8192;

    /**
     * Created lazily on the timer thread and bound to the main looper, so every posted animate
     * call runs on the main thread.
     */
    private Handler _animationHandler;
    private Runnable _animationRunnable;

    private Timer mAnimateTimer;
    private ArrayList<AnimationListener> mAnimationListeners;
    /**
     * Decides whether playSoundSceneNative starts the timer, and whether stopMusic leaves a
     * running timer alone.
     */
    private boolean mUseAnimations = true;
    /**
     * Starts as true, yet NativeAudio.createEngine is only invoked from setUseNativeEngine; until
     * then the setters and getters already route to NativeAudio.
     */
    private boolean mUseNativeEngine = true;
    /**
     * Held around every NativeAudio call, so calls from caller threads and from the main-thread
     * animate tick never overlap.
     */
    private final Object nativeLock = new Object();
    private final Context mAppContext;
    /**
     * Used only on the Java path. Its list index is what getCurrentTime and getDuration take, and
     * it only counts threads that were created successfully.
     */
    private final ArrayList<AudioThread> mAudioThreads;
    private AudioThread mSilenceThread;
    private SimpleMediaPlayer mMusicPlayer;
    private final String mExoUserAgent;
    private SoundPool mSoundPool = null;
    /**
     * Maps an effect name to the id that SoundPool.load returned. A name is loaded only once, and
     * destroy unloads every entry.
     */
    private final Map<String, Integer> mSoundEffects;

    /**
     * Kept between 0 and mMaxFadeFactor by setFadeFactor, and given to each new Java thread.
     */
    private float mFadeFactor;
    private float mVolumeLeft;
    private float mVolumeRight;
    private float mPitch;
    private float mBalance;
    /**
     * Kept within 0 to 1. It caps setFadeFactor and the target in setTargetFadeFactor.
     */
    private float mMaxFadeFactor;
    private boolean mMonoPlayback = false;
    /**
     * At least 1 once setBufferFactor has run. It feeds createAudioThread and the native buffer
     * settings.
     */
    private int mBufferFactor;
    /**
     * Caps how many scene entries are played: with the default of 5, an eight-entry scene plays
     * only its first five entries.
     */
    private int mMaxSounds;

    public AudioEngine(Context context) {

        // Only the application context is kept, so the engine, which holds timers and players,
        // does not hold onto the caller's context.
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

        AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
        attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);

        SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
        // Up to ten effect streams can sound at once. A play beyond that goes through SoundPool's
        // own stream limiting.
        soundPoolBuilder.setMaxStreams(10);
        soundPoolBuilder.setAudioAttributes(attributesBuilder.build());

        mSoundPool = soundPoolBuilder.build();
        mExoUserAgent = mAppContext.getString(R.string.app_name);
    }

    /**
     * Every player it returns reports back to this engine, which is how onPlayEnded and the other
     * callbacks reach stopMusic.
     */
    private SimpleMediaPlayer createPlayer (String userAgent) {
        SimpleAudioPlayer2 player;
        player = SimpleAudioPlayer2.newPlayer(mAppContext, userAgent);
        player.setListener(this);
        return player;
    }

    /**
     * Returns 0 when there is no AudioManager or the property is null or not numeric, since
     * parseInt throws and the catch falls through. Unlike the sample rate, that 0 is passed on to
     * the native engine as is.
     */
    private int getNativeOutputFrames() {
        try {
            AudioManager audioManager = (AudioManager)mAppContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                String framesPerBufferString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                return Integer.parseInt(framesPerBufferString);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to query native output frames per buffer: " + e.getMessage());
        }

        return 0;
    }

    /**
     * Any failure, or a parsed rate of zero or less, yields 44100.
     */
    private int getNativeSampleRate() {
        try {
            AudioManager audioManager = (AudioManager)mAppContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                int sampleRate = Integer.parseInt(sampleRateString);
                if (sampleRate > 0) {
                    return sampleRate;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to query native sample rate: " + e.getMessage());
        }

        return DEFAULT_SAMPLE_RATE;
    }

    /**
     * Resolves the file into a path plus byte range for the native loader. For an asset, the path
     * is the APK itself and the offset and length locate the entry inside it. For any other file,
     * both stay 0. An effect goes into slot nativeIndex; a scene sound is added under threadId
     * with nativeNumber and -1. Returns false for an empty name, an unresolved asset, an open
     * failure, an empty path or a native refusal.
     */
    private boolean loadSoundFile (@NonNull String threadId, @NonNull String filename, int nativeNumber, int nativeIndex, boolean forEffect) {

        long offset = 0;
        long length = 0;

        String path = "";
        if (filename.length() == 0) return false;

        if (SoundInfoUtils.isAsset(mAppContext, filename)) {

            try {
                String assetName;
                assetName = SoundInfoUtils.findAssetSoundPath(mAppContext, filename);
                if (assetName != null && assetName.length() > 0) {

                    // Only the start offset and length are needed, so the descriptor is closed
                    // right after they are read.
                    AssetFileDescriptor descriptor = mAppContext.getAssets().openFd(assetName);

                    path = Utils.getAPKPath(mAppContext);
                    offset = descriptor.getStartOffset();
                    length = descriptor.getLength();
                    descriptor.close();
                } else {
                    Log.e(TAG, "Failed to read file from assets: " + filename);
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to open sound: " + e.getMessage());
                return false;
            }

        } else {
            // May return null; the combined null-or-empty check below covers that case.
            path = SoundInfoUtils.findAudioFileWithName(mAppContext, filename);
        }

        if (path != null && path.length() > 0) {
            synchronized (nativeLock) {
                if (forEffect) {
                    if (!NativeAudio.loadEffect(path, nativeNumber, nativeIndex, offset, length)) {
                        Log.e(TAG, "Failed to load effect at path: " + path);
                        return false;
                    }
                } else {
                    if (!NativeAudio.addSound(path, threadId, nativeNumber, -1, offset, length)) {
                        Log.e(TAG, "Failed to load sound at path: " + path);
                        return false;
                    }
                }
            }
        } else {
            Log.e(TAG, "Failed to find path for file: " + filename);
            return false;
        }

        return true;
    }

    /**
     * Passes the sound's uid as the thread id and soundIndex() as the native number. A null info
     * fails without touching the engine.
     */
    private boolean loadSoundInfo (@Nullable SoundInfo soundInfo, int index, boolean forEffect) {

        if (soundInfo == null) return false;
        return loadSoundFile(soundInfo.uid, soundInfo.filename, soundInfo.soundIndex(), index, forEffect);
    }

    private boolean loadSoundInfoCompat (@Nullable SoundInfoCompat soundInfo, int index, boolean forEffect) {

        if (soundInfo == null) return false;
        return loadSoundFile(soundInfo.getUUID(), soundInfo.getFilename(), soundInfo.getSoundIndex(), index, forEffect);
    }

    /**
     * Works in two passes. The first creates a thread for each allowed entry, and an entry that
     * throws is logged and left out. The second starts every thread in the list. Preview sets full
     * volume on both channels and skips pitch. For three entries where the second throws, two
     * threads start, 2 is returned, and list indexes 0 and 1 refer to scene entries 0 and 2.
     */
    private int playSoundSceneJava(@NonNull SoundScene soundScene, boolean forPreview) {

        int numValidSounds = 0;
        int numValidParams = soundScene.size();
        if (numValidParams > mMaxSounds) {
            numValidParams = mMaxSounds;
        }

        for (int i=0; i<numValidParams; i++) {
            SoundInfo info = soundScene.get(i);
            try {

                AudioThread thread = SoundInfoUtils.createAudioThread(mAppContext, info, mBufferFactor);
                thread.setFadeFactor(mFadeFactor);

                if (forPreview) {
                    thread.setStereoVolume(1.0f, 1.0f);
                } else {
                    thread.setPitch(mPitch);
                    thread.setStereoVolume(mVolumeLeft, mVolumeRight);
                }

                mAudioThreads.add(thread);
                numValidSounds++;
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

        // The list holds only this scene's threads, because playSoundScene ran stop(), which quits
        // and clears the list before this point.
        for (int i = 0; i<mAudioThreads.size(); i++) {
            try {
                mAudioThreads.get(i).start();
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to start thread: " + e.getMessage());
            }

        }

        return numValidSounds;
    }

    /**
     * Only entries that pass canPlay and load count toward the result. Successful entries get
     * consecutive stream indexes: for entries A, B, C where B fails, A gets 0 and C gets 1. The
     * forPreview flag is not used on this path. If the final play call fails, 0 is returned even
     * when sounds were loaded.
     */
    private int playSoundSceneNative(@NonNull SoundScene soundScene) {

        int numValidParams = soundScene.size();
        if (numValidParams > mMaxSounds) {
            numValidParams = mMaxSounds;
        }

        int numValidSounds = 0;
        int nativeIndex = 0;

        for (int i=0; i<numValidParams; i++) {
            SoundInfo info = soundScene.get(i);

            if (SoundInfoUtils.canPlay(mAppContext, info) == true) {

                if (loadSoundInfo(info, nativeIndex, false)) {

                    // Written back into the scene's SoundInfo, because applySoundSettings reads
                    // streamIndex to address the native stream.
                    info.streamIndex = nativeIndex;
                    nativeIndex++;
                    numValidSounds++;

                }
            }
        }

        if (mUseAnimations) {
            startAnimationTimer();
        }

        // Pushes each sound's volume, pitch, position, speed, radius and mode before playback
        // begins.
        applySoundSettings(soundScene);

        boolean playOkay = false;
        synchronized (nativeLock) {
            playOkay = NativeAudio.play();
        }

        if (playOkay == false) {
            numValidSounds = 0;
        }

        return numValidSounds;
    }

    /**
     * Synchronized on the engine, like playMusic and stopMusic, so the player reference is not
     * cleared while another call uses it.
     */
    private synchronized void releaseMusicPlayer() {
        if (!isMusicAvailable()) return;

        if (mMusicPlayer != null) {
            Log.d(TAG, "Releasing music player.");
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
    }

    /**
     * Device values are read before the lock is taken. The five settings are then sent to the
     * engine together under the lock.
     */
    private void setNativeBufferSize(int factor) {

        int nativeOutputFrames = getNativeOutputFrames();
        int nativeSampleRate = getNativeSampleRate();
        synchronized (nativeLock) {
            NativeAudio.setNativeOutputFrames(nativeOutputFrames);
            NativeAudio.setNativeSampleRate(nativeSampleRate);
            NativeAudio.setDefaultBufferSize(DEFAULT_BUFFER_SIZE);
            NativeAudio.setMaxBufferSize(MAX_BUFFER_SIZE);
            NativeAudio.setBufferFactor(factor);
        }
    }

    private void setNativeThreadedPlayback(int mode) {
        synchronized (nativeLock) {
            NativeAudio.setThreadedPlayback(mode);
        }
    }

    /**
     * Ignores duplicates. After destroy the list is null, so adding does nothing.
     */
    public void addAnimationListener (AnimationListener listener) {

        if (mAnimationListeners != null) {
            if (mAnimationListeners.contains(listener) == false) {
                mAnimationListeners.add(listener);
            }
        }
    }

    /**
     * Runs on the main thread when the timer drives it. The native engine is advanced first, so
     * the music volume set next uses this tick's scaled volume. Listeners are called last, with
     * the same delta.
     */
    public void animate (float delta) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.animate(delta);
            }
        }

        if (isMusicPlaying()) {
            mMusicPlayer.setVolume(getScaledVolume());
        }

        if (mAnimationListeners != null) {
            for (int i = 0; i < mAnimationListeners.size(); i++) {
                AnimationListener listener = mAnimationListeners.get(i);
                if (listener != null) {
                    listener.onAnimate(delta);
                }
            }
        }
    }

    /**
     * On the native path, each entry is addressed by the streamIndex set in playSoundSceneNative.
     * On the Java path, settings go to the first thread whose id equals the entry's uid, ignoring
     * case; an entry with no matching thread is skipped.
     */
    public void applySoundSettings (@Nullable SoundScene scene) {

        if (scene == null) return;
        for (int i=0; i<scene.size(); i++) {
            SoundInfo info = scene.get(i);

            if (shouldUseNativeEngine()) {

                float vol = info.volume;
                float pitch = info.pitch;
                float x = info.x;
                float y = info.y;
                float radius = info.radius;
                float speed = info.speed;
                int index = info.streamIndex;
                int mode = info.mode;

                synchronized (nativeLock) {
                    NativeAudio.applySoundParams(index, vol, pitch, x, y, speed, radius, mode);
                }

            } else {

                for (int j = 0; j < mAudioThreads.size(); j++) {
                    AudioThread thread = mAudioThreads.get(j);
                    if (thread.getThreadId().equalsIgnoreCase(info.uid)) {
                        thread.updateSoundSettings(info);
                        break;
                    }
                }
            }

        }
    }

    /**
     * Stops music and the timer before the native shutdown. Each loaded effect is unloaded and its
     * map entry removed, then the pool is released. Afterwards the listener list and mSoundPool
     * are both null.
     */
    public void destroy () {

        stopMusic();
        stopAnimationTimer();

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
            Iterator<Map.Entry<String, Integer>> iterator = mSoundEffects.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                mSoundPool.unload(entry.getValue());
                iterator.remove();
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
     * Returns 0 on the Java path, which has no cross-fade.
     */
    public float getCrossFadeFactor() {

        float factor = 0.0f;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                factor = NativeAudio.getCrossFadeFactor();
            }
        }

        return factor;
    }

    /**
     * On the native path the index is a stream index. On the Java path it is an index into
     * mAudioThreads, and an index outside that list yields 0.
     */
    public double getCurrentTime(int index) {

        double currentTime = 0.0f;

        if (shouldUseNativeEngine()) {

            synchronized (nativeLock) {
                currentTime = NativeAudio.getCurrentTime(index);
            }

        } else {

            if (index < mAudioThreads.size() && index >= 0) {

                AudioThread thread = mAudioThreads.get(index);
                currentTime = thread.getCurrentTime();
            }
        }

        return currentTime;
    }

    public float getCurrentX(int index) {

        float xPos = 0.0f;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                xPos = NativeAudio.getStreamCurrentX(index);
            }
        }
        return xPos;
    }

    public float getCurrentY(int index) {

        float yPos = 0.0f;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                yPos = NativeAudio.getStreamCurrentY(index);
            }
        }
        return yPos;
    }

    public double getDuration(int index) {

        double duration = 0.0f;

        if (shouldUseNativeEngine()) {

            synchronized (nativeLock) {
                duration = NativeAudio.getDuration(index);
            }

        } else {

            if (index < mAudioThreads.size() && index >= 0) {

                AudioThread thread = mAudioThreads.get(index);
                duration = thread.getDuration();
            }
        }

        return duration;
    }

    /**
     * Falls back to 0.1 on the Java path. playSoundEffect uses this value for both channels.
     */
    public float getEffectVolume() {

        float volume = 0.1f;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                volume = NativeAudio.getEffectVolume();
            }
        } else {
            Log.e(TAG, "No java implementation for getEffectVolume()");
        }

        return volume;
    }

    /**
     * On the native path this is the engine's current value, which changes during a timed fade.
     * Otherwise it is the stored, clamped field.
     */
    public float getFadeFactor() {

        if (shouldUseNativeEngine()) {

            float factor = 0.0f;
            synchronized (nativeLock) {
                factor = NativeAudio.getFadeFactor();
            }

            return factor;
        }

        return mFadeFactor;
    }

    public float getMaxFadeFactor() {
        return mMaxFadeFactor;
    }

    /**
     * Returns -2 when no music player exists.
     */
    public synchronized int getMusicPlayerState() {
        return mMusicPlayer != null ? mMusicPlayer.getPlayerState() : -2;
    }

    public float getPitch() {
        return mPitch;
    }

    /**
     * Native only. The Java path logs an error and returns 0. animate and playMusic copy this
     * value into the music player's volume.
     */
    public float getScaledVolume() {

        float volume = 0.0f;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                volume = NativeAudio.getScaledVolume();
            }
        } else {
            Log.e(TAG, "No java implementation for getScaledVolume(). Supported on native only");
        }

        return volume;
    }

    public float getTargetCrossFade() {

        float factor = 0.0f;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                factor = NativeAudio.getTargetCrossFade();
            }
        }

        return factor;
    }

    public float getTargetFadeFactor() {

        float factor = 0.0f;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                factor = NativeAudio.getTargetFadeFactor();
            }
        } else {
            Log.e(TAG, "No java implementation for getTargetVolume(). Supported on native only");
        }

        return factor;
    }

    public float getVolume() {

        float volume = 0.0f;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                volume = NativeAudio.getVolume();
            }
        } else {
            Log.e(TAG, "No java implementation for getVolume(). Use getVolumeLeft() and getVolumeRight()");
        }

        return volume;
    }

    public float getVolumeLeft() {
        return mVolumeLeft;
    }

    public float getVolumeRight() {
        return mVolumeRight;
    }
    /**
     * True from startAnimationTimer until stopAnimationTimer clears the field.
     */
    public boolean isAnimating () {
        return mAnimateTimer != null;
    }

    public boolean isEffectPlaying (int index) {

        boolean playing = false;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                playing = NativeAudio.isEffectPlaying(index);
            }
        }

        return playing;
    }

    public boolean isMonoPlayback () {
        return mMonoPlayback;
    }

    /**
     * Always returns true, so the availability guards in the music methods never cut a call short.
     */
    public boolean isMusicAvailable() {
        return true;
    }

    public synchronized boolean isMusicPlaying() {
        if (!isMusicAvailable()) return false;

        boolean playing = false;
        if (mMusicPlayer != null) {
            playing = mMusicPlayer.isPlaying();
        }

        return playing;
    }

    /**
     * On the Java path, playback counts as active while any thread reports input.
     */
    public boolean isPlaying () {

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.isPlaying();
            }
        }

        for (int i=0; i< mAudioThreads.size(); i++) {
            if (mAudioThreads.get(i).hasInput()) return true;
        }

        return false;
    }

    /**
     * The first descriptor loaded under a name is kept. A later call with the same name is logged
     * and ignored.
     */
    public void loadSoundEffect (final String effectName, AssetFileDescriptor descriptor) {
        if (!mSoundEffects.containsKey(effectName)) {
            Log.d(TAG, "Loading sound effect with name: " + effectName);
            int soundId = mSoundPool.load(descriptor, 1);
            mSoundEffects.put(effectName, soundId);
        } else {
            Log.d(TAG, "Sound effect already loaded for name: " + effectName);
        }
    }

    @Override
    public void onPlayBuffering(SimpleMediaPlayer player) {

    }

    /**
     * The player is released here, so a track plays once and is not repeated.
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

    /**
     * Any stop reported by the player releases it as well.
     */
    @Override
    public void onPlayStopped(SimpleMediaPlayer player) {

        Log.d(TAG, "Music player has stopped.");
        stopMusic();
    }

    /**
     * Native only. The sound is loaded into the slot on every call, then its parameters are
     * applied and it is played in the same locked block. On the Java path nothing happens.
     */
    public void playEffectInfo (@NonNull SoundInfo info, int slot) {

        if (shouldUseNativeEngine()) {

            if (loadSoundInfo(info, slot, true)) {

                synchronized (nativeLock) {
                    NativeAudio.applyEffectParams(slot, info.volume, info.pitch, info.x, info.y, info.speed, info.radius);
                    NativeAudio.playEffect(slot);
                }
            } else {
                Log.e(TAG, "Failed to load sound effect: " + info.filename);
                return;
            }

        }
    }

    /**
     * Same steps as playEffectInfo, with the values read through the compat getters.
     */
    public void playEffectInfoCompat (@NonNull SoundInfoCompat info, int slot) {

        if (shouldUseNativeEngine()) {

            if (loadSoundInfoCompat(info, slot, true)) {

                synchronized (nativeLock) {
                    NativeAudio.applyEffectParams(slot, info.getVolume(), info.getPitch(), info.getXPos(), info.getYPos(), info.getSpeed(), info.getRadius());
                    NativeAudio.playEffect(slot);
                }
            } else {
                Log.e(TAG, "Failed to load sound effect: " + info.getFilename());
                return;
            }
        }
    }

    /**
     * Any existing player is stopped and released first. Returns false when music is unavailable
     * or prepare fails, which leaves no player behind.
     */
    public synchronized boolean playMusic (@NonNull String path) {

        if (!isMusicAvailable()) return false;
        stopMusic();

        Log.d(TAG, "Creating music player for URI: " + path);
        // Always a SimpleAudioPlayer2 registered with this engine as its listener.
        mMusicPlayer = createPlayer(mExoUserAgent);
        if (mMusicPlayer.prepare(path, -1)) {
            Log.d(TAG, "Music Player is prepared.");
            mMusicPlayer.setVolume(getScaledVolume());
            mMusicPlayer.play();
            // Started whatever mUseAnimations says, so each tick keeps the music volume equal to
            // getScaledVolume.
            startAnimationTimer();
        } else {
            Log.e(TAG, "Failed to prepare Music player.");

            stopMusic();
            return false;
        }

        return true;
    }

    public void playSilence() {
    }

    /**
     * Plays at the engine's effect volume on both channels, with priority 1, no loop and normal
     * rate. A name that was never loaded is only logged.
     */
    public void playSoundEffect (final String effectName) {
        if (mSoundEffects.containsKey(effectName)) {
            Log.d(TAG, "Playing effect with name: " + effectName);
            Integer soundId = mSoundEffects.get(effectName);
            float volume = getEffectVolume();
            mSoundPool.play(soundId, volume, volume, 1, 0, 1.0f);
        } else {
            Log.d(TAG, "Attempted to play effect that is not loaded: " + effectName);
        }
    }

    /**
     * Wraps the single sound in a one-entry scene.
     */
    public void playSoundInfo (@NonNull SoundInfo info, boolean forPreview) {
        SoundScene scene = new SoundScene(info);
        playSoundScene(scene, forPreview);
    }

    /**
     * stop() runs first, which also ends any music, so starting a scene always clears streams,
     * threads and music from before. Returns how many sounds started.
     */
    public int playSoundScene (@NonNull SoundScene soundScene, boolean forPreview) {

        stop();
        stopSilence();

        if (shouldUseNativeEngine()) {
            return playSoundSceneNative(soundScene);
        }

        return playSoundSceneJava(soundScene, forPreview);
    }

    public void removeAnimationListener (AnimationListener listener) {

        if (mAnimationListeners != null) {
            mAnimationListeners.remove(listener);
        }
    }

    // Set a balance level for stereo playback. Only value between -1.0 and 1.0 range
    public void setBalance (float balance) {

        if (balance > 1.0f) balance = 1.0f;
        if (balance < -1.0f) balance = -1.0f;

        mBalance = balance;

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setBalance(mBalance);
            }
        }
    }

    // Set the buffer factor. Values below 1 become 1
    public void setBufferFactor (int factor) {

        if (factor <= 0) { factor = 1; }

        mBufferFactor = factor;

        if (shouldUseNativeEngine()) {

            synchronized (nativeLock) {
                setNativeBufferSize(mBufferFactor);
            }
        }

    }

    /**
     * Native only; the Java path ignores it.
     */
    public void setDecodeCaching(boolean enabled) {

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setDecodeCaching(enabled);
            }
        }
    }

    // Set the effects slot volume level. Only value between 0.0 and 1.0 range
    public void setEffectVolume (float volume) {

        if (volume < 0.0f) {
            volume = 0.0f;
        } else if (volume > 1.0f) {
            volume = 1.0f;
        }

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                try {
                    NativeAudio.setEffectVolume(volume);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to natively set effect volume: " + e.getMessage());
                }
            }
        }
    }

    // Set the fade factor. Only value between 0.0 and the max fade factor
    public void setFadeFactor (float factor) {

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
            for (int i = 0; i< mAudioThreads.size(); i++) {
                AudioThread thread = mAudioThreads.get(i);
                thread.setFadeFactor(mFadeFactor);
            }
        }
    }

    /**
     * Lowering the maximum does not change a fade factor already set. The cap only applies on the
     * next setFadeFactor or setTargetFadeFactor.
     */
    public void setMaxFadeFactor (float maxFactor) {
        if (maxFactor > 1.0f) {
            maxFactor = 1.0f;
        }

        if (maxFactor < 0.0f) {
            maxFactor = 0.0f;
        }

        mMaxFadeFactor = maxFactor;
    }

    /**
     * Takes effect the next time a scene is played.
     */
    public void setMaxSounds(int count) {
        if (count < 1) {
            count = 1;
        }

        mMaxSounds = count;
    }

    public void setMonoPlayback (boolean monoPlayback) {

        mMonoPlayback = monoPlayback;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setMonoPlayback(mMonoPlayback);
            }
        }
    }

    // Set a pitch distortion level for bass tone. Only value between -1.0 and 1.0 range
    public void setPitch (float factor) {

        if (factor > 1.0f) factor = 1.0f;
        if (factor < -1.0f) factor = -1.0f;

        mPitch = factor;

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setPitch(mPitch);
            }
        } else {
            for (int i = 0; i< mAudioThreads.size(); i++) {
                AudioThread thread = mAudioThreads.get(i);
                thread.setPitch(mPitch);
            }
        }
    }

    // Set a stereo volume level. Only values between 0.0 - 1.0 range.
    public void setStereoVolume (float volumeLeft, float volumeRight) {

        if (volumeLeft < 0.0f) volumeLeft = 0.0f;
        if (volumeLeft > 1.0f) volumeLeft = 1.0f;

        if (volumeRight < 0.0f) volumeRight = 0.0f;
        if (volumeRight > 1.0f) volumeRight = 1.0f;

        mVolumeLeft = volumeLeft;
        mVolumeRight = volumeRight;

        if (shouldUseNativeEngine()) {
            return;
        }

        for (int i = 0; i< mAudioThreads.size(); i++) {
            AudioThread thread = mAudioThreads.get(i);
            thread.setStereoVolume(mVolumeLeft, mVolumeRight);
        }
    }

    /**
     * Native only. Both ends are clamped to 0..1 and the target is also capped by mMaxFadeFactor.
     * The step per 33 ms tick is the distance scaled by tick time over total time: from 1.0 to
     * 0.25 over 3 seconds gives 0.75 × (0.0333 / 3) ≈ 0.0083 per tick, so about 90 ticks, close to
     * 3 s. The Java path jumps straight to the target.
     */
    public void setTargetFadeFactor (float target, float initial, float time, boolean useCrossFade) {

        if (shouldUseNativeEngine()) {

            if (target > 1.0f) { target = 1.0f; }
            if (target < 0.0f) { target = 0.0f; }

            if (initial > 1.0f) { initial = 1.0f; }
            if (initial < 0.0f) { initial = 0.0f; }

            if (target > mMaxFadeFactor) { target = mMaxFadeFactor; }

            // A zero or negative duration becomes one second, so the division below is never by
            // zero.
            if (time <= 0.0f) { time = 1.0f; }

            float diff = Math.abs(initial - target);
            // One 33 ms timer tick expressed in seconds, so time is taken in seconds.
            float frameTime = 0.033333335f;
            float animRate = diff * (frameTime / time);

            if (useCrossFade) {

                synchronized (nativeLock) {
                    NativeAudio.setCrossFadeFactor(initial);
                    NativeAudio.setTargetCrossFade(target, animRate);
                }

            } else {

                // Goes through setFadeFactor, so the start value is also capped by the maximum and
                // sent to the engine before the target is set.
                setFadeFactor(initial);

                synchronized (nativeLock) {
                    NativeAudio.setTargetFadeFactor(target, animRate);
                }
            }
        } else {

            setFadeFactor(target);
        }
    }

    // Set the device threaded playback.
    public void setThreadedPlayback (int mode) {

        if (shouldUseNativeEngine()) {
            setNativeThreadedPlayback(mode);
        }
    }

    public void setUseAnimations (boolean value) {

        mUseAnimations = value;
    }

    /**
     * Synchronized on the engine. createEngine runs every time the flag is set to true.
     */
    public synchronized void setUseNativeEngine (boolean value) {

        mUseNativeEngine = value;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                Log.d(TAG, "Attempting to use native audio.");
                NativeAudio.createEngine();
            }
        }
    }

    /**
     * Sets both stored channels to one level. The native engine receives that single value, while
     * the Java path forwards it through setStereoVolume.
     */
    public void setVolume (float volume) {

        if (volume < 0.0f) { volume = 0.0f; }
        if (volume > 1.0f) { volume = 1.0f; }

        mVolumeLeft = volume;
        mVolumeRight = volume;

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setVolume(mVolumeLeft);
            }
        } else {
            setStereoVolume(mVolumeLeft, mVolumeRight);
        }
    }

    public boolean shouldUseAnimations () {
        return mUseAnimations;
    }

    public boolean shouldUseNativeEngine () {
        return mUseNativeEngine;
    }

    /**
     * Cancels any earlier timer first, so only one timer runs. The timer thread does no audio
     * work: it posts one shared runnable to the main looper right away and then every 33 ms. The
     * handler and runnable are created once and reused by later timers.
     */
    public void startAnimationTimer () {

        stopAnimationTimer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (_animationHandler == null) {
                    _animationHandler = new Handler(Looper.getMainLooper());
                }

                if (_animationRunnable == null) {
                    _animationRunnable = () -> {
                        animate(0.033333335f);
                    };
                }

                _animationHandler.post(_animationRunnable);
            }
        };

        mAnimateTimer = new Timer();
        // At a fixed rate, late runs are followed by quick catch-up runs, so animate can be posted
        // several times in a row.
        mAnimateTimer.scheduleAtFixedRate(task,0, 33);
    }


    /**
     * The native path also stops the animation timer. Any Java threads are quit and the list
     * emptied on both paths. Music is stopped on both paths.
     */
    public void stop() {

        if (shouldUseNativeEngine()) {

            stopAnimationTimer();
            synchronized (nativeLock) {
                NativeAudio.stop();
            }

        }

        {

            // A thread that throws on quit is logged and skipped, so the rest still quit before
            // the list is cleared.
            for (int i=0; i<mAudioThreads.size(); i++) {

                try {
                    mAudioThreads.get(i).quit();
                } catch (Exception e) {
                    Log.e(TAG, "Exception on thread quit: " + e.getMessage());
                }
            }

            mAudioThreads.clear();
        }

        if (isMusicPlaying())
            stopMusic();
    }

    /**
     * Cancelling stops future ticks. A runnable already posted to the main looper can still run
     * animate once.
     */
    public void stopAnimationTimer () {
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
     * Native only.
     */
    public void stopEffects () {

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.stopEffects();
            }
        }
    }

    /**
     * Releases the player even if it is not playing.
     */
    public synchronized void stopMusic() {
        if (!isMusicAvailable()) return;

        if (mMusicPlayer != null) {
            Log.d(TAG, "Stopping music player.");
            if (mMusicPlayer.isPlaying()) {
                mMusicPlayer.stop();
            }

            releaseMusicPlayer();
        }

        // Keeps the timer only while animations are on and a native scene is still playing. For
        // example, music started on the Java path started the timer, and stopping that music
        // cancels it.
        if (!(mUseAnimations && shouldUseNativeEngine() && isPlaying())) {
            stopAnimationTimer();
        }
    }

    public void stopSilence() {
    }
}
