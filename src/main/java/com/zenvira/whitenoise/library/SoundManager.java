package com.zenvira.whitenoise.library;

import android.content.Context;
import android.os.Bundle;

/**
 * Playback controls for media button handling, carried out by the white noise engine.
 */
public class SoundManager {

    private static SoundManager sInstance;

    private final WhiteNoiseEngine mEngine;

    private SoundManager(Context context) {
        mEngine = WhiteNoiseEngine.sharedInstance(context);
    }

    public static synchronized SoundManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SoundManager(context);
        }
        return sInstance;
    }

    public void play() {
        mEngine.playSound();
    }

    public void stop() {
        mEngine.stopSound();
    }

    public void togglePlayPause() {
        mEngine.togglePlay();
    }

    public void selectNext() {
        mEngine.nextScene(false);
    }

    public void selectPrevious() {
        mEngine.prevScene(false);
    }

    /** Sends the action to the app's local receivers. */
    public void sendEvent(String action, Bundle data) {
        mEngine.notifyApp(action, data);
    }
}
