/*
 * Owns one audio session for the whole process, created from the application context. startSession
 * can be called again: it creates the media session and the noisy receiver only once, but asks for
 * audio focus on every call. stopSession releases all three and resets the interrupted flag.
 * Media-session callbacks, focus changes and noisy broadcasts all become Intents, which sendEvent
 * hands to a copy of the listener list. The playback-state, metadata, token and media-button
 * methods do nothing or return null unless startSession has run and stopSession has not run since.
 * The playback-interrupted and ignore-controls flags are only stored here for callers, except that
 * ignore-controls blocks transport commands.
 */
package com.zenvira.whitenoise.common.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import com.zenvira.library.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's single audio session: it owns the media session, holds audio focus while started and
 * reports focus changes, noisy output and transport controls to its listeners as intents.
 * Transport controls arrive as "<package>.ACTION_*" intents, the same commands the media service
 * accepts in onStartCommand.
 */
public class SimpleAudioSession implements AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = "SimpleAudioSession";

    /**
     * These are action suffixes with no package prefix. The session callback sends every one
     * except ACTION_PLAY_PAUSE.
     */
    private static final String[] PLAYBACK_ACTIONS = {
            "ACTION_PLAY_PAUSE", "ACTION_PLAY", "ACTION_PAUSE", "ACTION_STOP", "ACTION_PREVIOUS",
            "ACTION_NEXT", "ACTION_REWIND", "ACTION_FAST_FORWARD", "ACTION_SEEK_TO"
    };

    /**
     * Built from the application context, so the instance holds no Activity.
     */
    private static SimpleAudioSession sInstance;

    private final Context mContext;
    private final List<AudioSessionEventListener> mListeners = new ArrayList<>();
    private MediaSessionCompat mSession;
    private AudioFocusRequestCompat mFocusRequest;
    private BroadcastReceiver mNoisyReceiver;

    private boolean mSessionInterrupted = false;
    private boolean mPlaybackInterrupted = false;
    private boolean mIgnoreRemoteControls = false;

    /**
     * Synchronised, so two threads making the first call still get the same instance.
     */
    public static synchronized SimpleAudioSession sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SimpleAudioSession(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * True for the transport commands sent to listeners: the part of the action after the last
     * dot is one of the ACTION_* playback commands.
     */
    public static boolean isPlaybackIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return false;
        }
        String action = intent.getAction();
        // Keeps the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
        // action is kept. "<package>.ACTION_PLAY" and "ACTION_PLAY" both match, while
        // "AUDIO_SESSION_RESUMED" does not.
        action = action.substring(action.lastIndexOf('.') + 1);
        for (String playbackAction : PLAYBACK_ACTIONS) {
            if (playbackAction.equals(action)) {
                return true;
            }
        }
        return false;
    }

    private SimpleAudioSession(Context context) {
        mContext = context;
    }

    private void sendEvent(Intent event) {
        List<AudioSessionEventListener> listeners;
        synchronized (mListeners) {
            // The listener list is copied under the lock and delivery happens outside it, so a
            // listener can add or remove listeners during its callback without changing the loop.
            listeners = new ArrayList<>(mListeners);
        }
        for (AudioSessionEventListener listener : listeners) {
            listener.onReceiveAudioSessionEvent(event);
        }
    }

    private void sendPlaybackCommand(String command, Bundle extras) {
        // Only transport commands are dropped; focus and noisy events still reach listeners.
        if (mIgnoreRemoteControls) {
            Log.d(TAG, "Ignoring session command " + command + ". Controls are disabled.");
            return;
        }
        // The action is the package name, a dot and the command, for example
        // "<package>.ACTION_PLAY".
        Intent intent = new Intent(mContext.getPackageName() + "." + command);
        if (extras != null) {
            intent.putExtras(extras);
        }
        sendEvent(intent);
    }

    public void addSessionEventListener(AudioSessionEventListener listener) {
        synchronized (mListeners) {
            // Null and already-added listeners are skipped, so each listener gets each event once.
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeSessionEventListener(AudioSessionEventListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Creates and activates the media session, requests audio focus and listens for noisy output.
     */
    public void startSession() {
        // The session is created once; later calls reuse it.
        if (mSession == null) {
            mSession = new MediaSessionCompat(mContext, TAG);
            mSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    sendPlaybackCommand("ACTION_PLAY", null);
                }

                @Override
                public void onPause() {
                    sendPlaybackCommand("ACTION_PAUSE", null);
                }

                @Override
                public void onStop() {
                    sendPlaybackCommand("ACTION_STOP", null);
                }

                @Override
                public void onSkipToNext() {
                    sendPlaybackCommand("ACTION_NEXT", null);
                }

                @Override
                public void onSkipToPrevious() {
                    sendPlaybackCommand("ACTION_PREVIOUS", null);
                }

                @Override
                public void onRewind() {
                    sendPlaybackCommand("ACTION_REWIND", null);
                }

                @Override
                public void onFastForward() {
                    sendPlaybackCommand("ACTION_FAST_FORWARD", null);
                }

                @Override
                public void onSeekTo(long pos) {
                    // The target position is passed in the "seek_pos" long extra.
                    Bundle extras = new Bundle();
                    extras.putLong("seek_pos", pos);
                    sendPlaybackCommand("ACTION_SEEK_TO", extras);
                }

            });
            mSession.setActive(true);
        }

        // The request is built once and kept, because stopSession must abandon focus with the same
        // request object.
        if (mFocusRequest == null) {
            AudioAttributesCompat attributes = new AudioAttributesCompat.Builder()
                    .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                    .build();
            mFocusRequest = new AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(this)
                    .build();
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int result = AudioManagerCompat.requestAudioFocus(audioManager, mFocusRequest);
        Log.d(TAG, "Audio focus request result: " + result);
        // Only a granted request clears the interrupted flag; any other result leaves it as it
        // was.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mSessionInterrupted = false;
        }

        // The receiver is registered once, so noisy output never sends two events.
        if (mNoisyReceiver == null) {
            mNoisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        sendEvent(new Intent("AUDIO_SESSION_BECOMING_NOISY"));
                    }
                }
            };
            ContextCompat.registerReceiver(mContext, mNoisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Releases the media session, abandons audio focus and stops listening for noisy output.
     */
    public void stopSession() {
        // Each part is checked for null, so calling stopSession twice, or before startSession,
        // does nothing extra.
        if (mNoisyReceiver != null) {
            mContext.unregisterReceiver(mNoisyReceiver);
            mNoisyReceiver = null;
        }

        if (mFocusRequest != null) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, mFocusRequest);
            // Cleared so the next startSession builds a new request.
            mFocusRequest = null;
        }
        // No focus is held after this, so no interruption is pending.
        mSessionInterrupted = false;

        if (mSession != null) {
            mSession.setActive(false);
            mSession.release();
            // Cleared so the next startSession creates a new session.
            mSession = null;
        }
    }

    public MediaSessionCompat.Token getSessionToken() {
        // Null before startSession and after stopSession.
        return mSession != null ? mSession.getSessionToken() : null;
    }

    /**
     * Passes a media button intent to the media session, which calls its transport callbacks.
     * Returns the key event, or null if the intent is not a media button intent or there is no
     * session.
     */
    public KeyEvent handleMediaIntent(Intent intent) {
        return MediaButtonReceiver.handleIntent(mSession, intent);
    }

    /**
     * Does nothing without a session. actions is the PlaybackStateCompat bitmask of supported
     * transport controls.
     */
    public void setSessionPlaybackState(int state, float speed, long position, long actions) {
        if (mSession != null) {
            PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                    .setActions(actions)
                    .setState(state, position, speed)
                    .build();
            mSession.setPlaybackState(playbackState);
        }
    }

    public void setSessionMetaInfo(String name, String title, String description, Bitmap artwork) {
        if (mSession != null) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            // The fields map this way: name to title, title to album, description to artist.
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, name);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, title);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, description);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
            mSession.setMetadata(builder.build());
        }
    }

    /**
     * True while audio focus is lost (from a loss until focus is gained again).
     */
    public boolean isSessionInterrupted() {
        return mSessionInterrupted;
    }

    public boolean isPlaybackInterrupted() {
        // Only setPlaybackInterrupted changes this value; focus events never change it.
        return mPlaybackInterrupted;
    }

    public void setPlaybackInterrupted(boolean interrupted) {
        mPlaybackInterrupted = interrupted;
    }

    public boolean isIgnoringRemoteControls() {
        return mIgnoreRemoteControls;
    }

    public void setIgnoreRemoteControls(boolean ignore) {
        // Read only by sendPlaybackCommand.
        mIgnoreRemoteControls = ignore;
    }

    /**
     * A loss of focus is sent as AUDIO_SESSION_INTERRUPTED with interruption flag 1 (began), a
     * transient loss that allows ducking as AUDIO_SESSION_SHOULD_DUCK, and a gain as
     * AUDIO_SESSION_RESUMED.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "Audio focus changed: " + focusChange);
        // A duckable transient loss leaves the interrupted flag unchanged, and any focus value not
        // handled below is only logged.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mSessionInterrupted = false;
            sendEvent(new Intent("AUDIO_SESSION_RESUMED"));
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            sendEvent(new Intent("AUDIO_SESSION_SHOULD_DUCK"));
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            mSessionInterrupted = true;
            Intent event = new Intent("AUDIO_SESSION_INTERRUPTED");
            // Listeners must read this exact key to get the flag.
            event.putExtra("EXTRA_EXTRA_INTERRUPTION_FLAG", 1);
            sendEvent(event);
        }
    }

    /**
     * Receives both transport commands, whose actions carry the package prefix, and
     * AUDIO_SESSION_* events, which do not; isPlaybackIntent tells the two apart.
     */
    public interface AudioSessionEventListener {
        void onReceiveAudioSessionEvent(Intent event);
    }
}
