/*
 * Declares a player for one source. Callers prepare it from a URI string with a repeat count, then
 * control it with play, pause, seekTo, stop and release, and read its position, duration, speed,
 * volume and state. Events go to the listener given to setListener.
 */
package com.zenvira.whitenoise.common.media;

import android.net.Uri;

/**
 * A player for one audio source (music streams), implemented by SimpleAudioPlayer2.
 */
public interface SimpleMediaPlayer {

    long getCurrentPosition();

    long getDuration();

    int getPlayerState();

    Uri getSourceUri();

    float getSpeed();

    float getVolume();

    boolean isBuffering();

    boolean isInitialized();

    boolean isPaused();

    boolean isPlaying();

    boolean isPrepared();

    void pause();

    /**
     * Only play reports a result; pause and stop return nothing.
     */
    boolean play();

    boolean prepare(String uri, int repeatCount);

    void release();

    void seekTo(long position);

    void setListener(PlayerListener listener);

    void setSpeed(float desiredSpeed);

    void setVolume(float desiredVolume);

    void stop();

    /**
     * Each callback gets the player that raised it, so one listener can serve several players.
     */
    interface PlayerListener {

        void onPlayBuffering(SimpleMediaPlayer player);

        void onPlayEnded(SimpleMediaPlayer player);

        void onPlayException(SimpleMediaPlayer player, Exception e);

        void onPlayStarted(SimpleMediaPlayer player);

        void onPlayStopped(SimpleMediaPlayer player);
    }
}
