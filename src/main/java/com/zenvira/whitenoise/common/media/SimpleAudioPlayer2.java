/*
 * Wraps an ExoPlayer to play one audio stream from a URI string, optionally looped, and reports
 * its state to a SimpleMediaPlayer listener. prepare builds a progressive media source and hands
 * it to the player; play then starts it, re-preparing if the player went idle and applying any
 * seek queued while it was not playing. The instance is also the player's own listener, so
 * onPlaybackStateChanged turns ExoPlayer states into listener callbacks and stops playback once
 * when it ends. Volume and speed are clamped and cached, so their getters answer even before
 * initialization or after release. release should come last: it stops playback, drops the source,
 * releases ExoPlayer and sets mReleased, after which methods guarded by isInitialized do nothing
 * or return defaults.
 */
package com.zenvira.whitenoise.common.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.zenvira.library.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class SimpleAudioPlayer2 implements SimpleMediaPlayer, Player.Listener {
    public static final String TAG = "SimpleAudioPlayer";

    /**
     * Same as calling the protected constructor, which subclasses can still reach.
     */
    public static SimpleAudioPlayer2 newPlayer(Context context, @NonNull String userAgent) {
        return new SimpleAudioPlayer2(context, userAgent);
    }

    private final Context mContext;
    protected ExoPlayer mPlayer;
    private SimpleMediaPlayer.PlayerListener mListener;
    private String mUserAgent = "";
    private MediaSource mAudioSource;
    private Uri mSourceUri;

    /**
     * Set on the first STATE_ENDED so the end is handled once; cleared when the player returns to
     * IDLE.
     */
    private boolean mStateEnded = false;
    /**
     * Set only by pause while playback was requested; isPaused also requires that the player is
     * not currently playing.
     */
    private boolean mPaused = false;
    private boolean mReleased = false;
    /**
     * A value of -1 means no seek is waiting; a position requested while not playing is held here
     * until the next play.
     */
    private long mPendingSeek = -1;
    private float mVolume = 1.0f;
    private float mSpeed = 1.0f;

    protected SimpleAudioPlayer2(Context context, @NonNull String userAgent) {
        // Keeps the application context so the player does not hold on to a shorter-lived context.
        mContext = context.getApplicationContext();
        mUserAgent = userAgent;

        // Create a exoplayer instance
        mPlayer = buildExoPlayer();

        // Setup default variables
        setVolume(mVolume);
        // mPlayer is already assigned and mReleased is false by default, so both setters pass the
        // 1.0 defaults on to the new player.
        setSpeed(mSpeed);

        // Set flag
        mReleased = false;
    }

    private ExoPlayer buildExoPlayer() {
        // Create all components of an ExoPlayer instance.
        final DefaultMediaSourceFactory defaultMediaSourceFactory =
                new DefaultMediaSourceFactory(mContext);
        final DefaultLoadControl loadControl =
                new DefaultLoadControl();
        final DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(mContext);

        ExoPlayer player = new ExoPlayer.Builder(mContext)
                .setMediaSourceFactory(defaultMediaSourceFactory)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .build();
        // Registers this wrapper for player events, which arrive in the onXxx callbacks below.
        player.addListener(this);
        return player;
    }

    /**
     * Returns null for an empty URI or on any exception. A positive repeatMode loops that many
     * times, a negative one loops forever, and 0 plays once; for example, 3 wraps the source so it
     * plays three times.
     */
    private MediaSource prepareMediaSource(String audioUri, int repeatMode) {
        try {
            if (!TextUtils.isEmpty(audioUri)) {
                // Builds the user-agent string from the given application name plus platform and
                // library details.
                String userAgent = Util.getUserAgent(mContext, mUserAgent);
                DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                        .setUserAgent(userAgent)
                        .setConnectTimeoutMs(8000)
                        .setReadTimeoutMs(8000);

                mSourceUri = Uri.parse(audioUri);

                MediaSource audioSource;
                // DefaultDataSource reads local schemes itself and passes http and https to the
                // HTTP factory, with 8-second connect and read timeouts.
                DefaultDataSource.Factory dataSource = new DefaultDataSource.Factory(mContext, dataSourceFactory);
                MediaItem mediaItem = new MediaItem.Builder().setUri(mSourceUri).build();
                ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSource);

                audioSource = factory.createMediaSource(mediaItem);

                if (repeatMode > 0) {
                    // Audio source looping a fixed number of times.
                    audioSource = new LoopingMediaSource(audioSource, repeatMode);
                } else if (repeatMode < 0) {
                    // Infinitely looping audio source.
                    audioSource = new LoopingMediaSource(audioSource);
                }

                return audioSource;
            } else {
                Log.e(TAG, "Failed to prepare invalid path.");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to prepare audio source: " + ex.getMessage());
        }
        return null;
    }

    private String stringForPlayerState(int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_READY:
                return "READY";
            case Player.STATE_ENDED:
                return "ENDED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Returns false when no source exists, for example after prepareMediaSource returned null. It
     * does not check mReleased.
     */
    private boolean tryPrepare() {
        if (mAudioSource != null && mPlayer != null) {
            // Prepare the player with the audio source.
            mPlayer.setMediaSource(mAudioSource);
            mPlayer.prepare();
            return true;
        }
        return false;
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (!isInitialized()) {
            return 0;
        }
        return mPlayer.getCurrentPosition();
    }

    @Override
    public synchronized long getDuration() {
        if (!isInitialized()) {
            return 0;
        }
        return mPlayer.getDuration();
    }

    @Override
    public int getPlayerState() {
        if (isInitialized()) {
            return mPlayer.getPlaybackState();
        }
        return -1;
    }

    @Override
    public synchronized Uri getSourceUri() {
        return mSourceUri;
    }

    @Override
    public synchronized float getSpeed() {
        if (!isInitialized()) {
            return mSpeed;
        }

        // Reads the live parameters rather than mSpeed, so it reflects what the player actually
        // uses.
        return mPlayer.getPlaybackParameters().speed;
    }


    @Override
    public synchronized float getVolume() {
        if (!isInitialized()) {
            return mVolume;
        }
        return mPlayer.getVolume();
    }

    @Override
    public synchronized boolean isBuffering() {
        if (!isInitialized()) {
            return false;
        }
        return mPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    @Override
    public synchronized boolean isInitialized() {
        return mPlayer != null && !mReleased;
    }

    @Override
    public synchronized boolean isPaused() {
        return !isPlaying() && mPaused;
    }

    @Override
    public synchronized boolean isPlaying() {
        if (!isInitialized()) {
            return false;
        }
        return mPlayer.isPlaying();
    }

    @Override
    public synchronized boolean isPrepared() {
        // True as soon as a source exists, even before the player reaches READY.
        return isInitialized() && mAudioSource != null;
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Nothing yet
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.d(TAG, "Player state changed: " + stringForPlayerState(playbackState) + " (" + playbackState + ") ");

        // Resetting here lets the next STATE_ENDED be handled again after a replay.
        if(playbackState == Player.STATE_IDLE) {
            mStateEnded = false;
        } else if (playbackState == Player.STATE_BUFFERING) {
            if (mListener != null) {
                mListener.onPlayBuffering(this);
            }
        } else if (playbackState == Player.STATE_READY) {
            if (mListener != null) {
                // READY is reached both when playing and when paused, so playWhenReady decides
                // between the started and stopped callbacks.
                if (mPlayer.getPlayWhenReady()) {
                    mListener.onPlayStarted(this);
                } else {
                    mListener.onPlayStopped(this);
                }
            }
        } else if (playbackState == Player.STATE_ENDED) {
            if (!mStateEnded) {
                mStateEnded = true;

                // stop moves the player to IDLE, which clears mStateEnded and makes a later play
                // re-prepare the source. A source that loops forever never reaches this branch.
                stop();

                if (mListener != null) {
                    mListener.onPlayEnded(this);
                }
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Report the error.
        Log.e(TAG, "Play error: " + error.getMessage());

        if (mListener != null) {
            // After an error ExoPlayer goes idle, so the next play re-prepares the source.
            mListener.onPlayException(this, error);
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Log.d(TAG, "Play when ready changed, reason: " + reason + " Play when ready: " + playWhenReady);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Nothing yet
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Nothing yet
    }



    @Override
    public synchronized void pause() {
        if (!isInitialized()) {
            return;
        }
        // Acts only when playback was requested, so pausing twice leaves state unchanged.
        if (mPlayer.getPlayWhenReady()) {
            mPaused = true;
            mPlayer.pause();
        }
    }

    @Override
    public synchronized boolean play() {
        if (!isInitialized()) {
            Log.e(TAG, "Failed to start playback. ExoPlayer is not initialized or has been released.");
            return false;
        }

        if (!isPrepared()) {
            Log.e(TAG, "Failed to start playback. ExoPlayer has not prepared a data source.");
            return false;
        }

        // Re-prepare the audio source if the player has gone idle.
        if (mPlayer.getPlaybackState() == Player.STATE_IDLE) {
            Log.i(TAG, "Playback state is idle, attempting to re-prepare media source.");
            // After stop or an error the player is idle, and setting the source again reloads it
            // from the start.
            tryPrepare();
        }

        mPaused = false;
        mPlayer.play();

        // Applies a seek queued by seekTo. For example, seekTo(30000) while paused stores 30000,
        // and this play starts then seeks to 30 s and resets the field to -1.
        if (mPendingSeek >= 0) {
            mPlayer.seekTo(mPendingSeek);
            mPendingSeek = -1;
        }

        // May return false right after play, because ExoPlayer only reports playing once it is
        // READY, not while buffering.
        return isPlaying();
    }

    @Override
    public synchronized boolean prepare(@NonNull String uri, int repeatCount) {
        if (!isInitialized()) {
            Log.e(TAG, "Failed to prepare AudioPlayer. ExoPlayer is not initialized or has been released.");
            return false;
        }

        // Create a media source and set it with the audio player.
        mAudioSource = prepareMediaSource(uri, repeatCount);
        if (tryPrepare()) {
            Log.d(TAG, "AudioPlayer prepared a data source for Uri: " + uri);
            return true;
        }

        Log.e(TAG, "AudioPlayer failed to create a data source for Uri: " + uri);
        return false;
    }

    @Override
    public void release() {
        // Stops first, then drops the source, then releases ExoPlayer; releasePlayer must come
        // last because it sets mReleased, after which stop returns early.
        stop();
        releaseDataSource();
        releasePlayer();
    }

    public synchronized void releaseDataSource() {
        if (mAudioSource != null) {
            stop();
            mAudioSource.releaseSource(null);
            // Clearing both fields makes isPrepared false and getSourceUri return null.
            mSourceUri = null;
            mAudioSource = null;
        }
    }

    public synchronized void releasePlayer() {
        if (isInitialized()) {
            stop();
            mPlayer.release();

            // Don't allow any more playback.
            mReleased = true;
        }
    }

    @Override
    public synchronized void seekTo(long position) {
        if (!isInitialized()) {
            return;
        }
        // Seeks at once only while actually playing; while paused, idle or buffering, the position
        // waits for the next play.
        if (mPlayer.isPlaying()) {
            mPlayer.seekTo(position);
        } else {
            mPendingSeek = position;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setAudioAttributes(@NonNull AudioAttributes audioAttributes) {
        if (mPlayer != null) {
            // Passing false means the player does not manage audio focus itself.
            mPlayer.setAudioAttributes(audioAttributes, false);
        }
    }

    @Override
    public synchronized void setListener(@Nullable PlayerListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized void setSpeed(float desiredSpeed) {
        // Clamps speed to 0.5 to 2.0; for example, 3.0 becomes 2.0 and 0.1 becomes 0.5.
        if (desiredSpeed < 0.5f) {
            desiredSpeed = 0.5f;
        } else if (desiredSpeed > 2.0f) {
            desiredSpeed = 2.0f;
        }

        // Cached even when not initialized, so getSpeed can still return it.
        mSpeed = desiredSpeed;
        if (isInitialized()) {
            // Pitch stays at 1.0, so only tempo changes.
            PlaybackParameters parameters = new PlaybackParameters(desiredSpeed, 1.0f);
            mPlayer.setPlaybackParameters(parameters);
        }
    }

    @Override
    public synchronized void setVolume(float desiredVolume) {
        // Clamps volume to 0 to 1; for example, -0.2 becomes 0 and 1.5 becomes 1.
        if (desiredVolume > 1.0f) {
            desiredVolume = 1.0f;
        } else if (desiredVolume < 0) {
            desiredVolume = 0f;
        }
        mVolume = desiredVolume;
        if (isInitialized()) {
            mPlayer.setVolume(desiredVolume);
        }
    }

    @Override
    public synchronized void stop() {
        if (!isInitialized()) {
            return;
        }

        // Only stop if playback is requested, paused or ended.
        if (mPlayer.getPlayWhenReady() || isPaused() || mPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mPaused = false;
            mPlayer.stop();
            // Clearing playWhenReady keeps a later prepare from starting playback on its own; play
            // sets it again.
            mPlayer.setPlayWhenReady(false);
        }
    }

}
