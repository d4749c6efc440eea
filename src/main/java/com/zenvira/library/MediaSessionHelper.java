/*
 * Exposes play/pause, next and previous controls for an app's audio to system media controls and
 * to a media notification, and forwards the user's presses to one MediaSessionListener. On API 21
 * and above, while MEDIA_SESSION_ENABLED is true, it drives a MediaSessionCompat. Otherwise it
 * drives a RemoteControlClientCompat plus an AudioManager media button receiver. Public setters
 * cache the title, artist, artwork and play state, then pass them to whichever path is active; the
 * private senders do nothing until registerRemoteControls has created the session or client.
 * registerRemoteControls also registers a broadcast receiver for the notification's buttons, and
 * unregisterRemoteControls tears both down. buildMediaNotification reads only the cached fields,
 * and its button broadcasts come back through that receiver as listener calls.
 */
package com.zenvira.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import java.io.InputStream;

/**
 * Creation and teardown of the session, the remote control client and the notification receiver
 * happen only in registerRemoteControls and unregisterRemoteControls.
 */
@SuppressWarnings("unused")
public class MediaSessionHelper
{

    public static final String TAG = "MediaSessionHelper";

    /**
     * These are suffixes; the broadcast action is the package name plus "." plus the suffix, e.g.
     * "com.example.MEDIA_ACTION_NEXT" for package com.example, which keeps the actions distinct
     * per application.
     */
    public static final String MEDIA_ACTION_PLAYPAUSE           = "MEDIA_ACTION_PLAYPAUSE";
    public static final String MEDIA_ACTION_NEXT                = "MEDIA_ACTION_NEXT";
    public static final String MEDIA_ACTION_PREV                = "MEDIA_ACTION_PREV";

    /**
     * The session path maps 0 to paused and 1 to playing, and any other value to STATE_NONE with
     * speed 0; the compat path maps 0 to paused and every other value to playing.
     */
    public static final int PLAYBACK_STATE_STOPPED              = 0;
    public static final int PLAYBACK_STATE_PLAYING              = 1;

    /**
     * Static, so shared by every instance; when false, useMediaSession returns false and all
     * instances take the remote control client path even on API 21+.
     */
    private static boolean MEDIA_SESSION_ENABLED = true;

    // Bundled Vars
    private ComponentName mRemoteReceiver;
    /**
     * Null until registerRemoteControls runs on the session path, and null again after
     * unregisterMediaSession.
     */
    private MediaSessionCompat mMediaSession;
    /**
     * Built from the session token; setSessionMediaInfo publishes nothing while this is null.
     */
    private MediaControllerCompat mMediaController;
    /**
     * Used only on the pre-21 path; every compat setter checks it for null first.
     */
    private RemoteControlClientCompat mRemoteControlClient;

    /**
     * Non-null exactly while the notification receiver is registered, so repeated register or
     * unregister calls touch the receiver only once.
     */
    private MediaNotificationReceiver mNotificationReceiver;

    private MediaSessionListener mListener;
    private Context mContext;
    private String mSessionTag = "";
    /**
     * Last value given to setPlaybackState; buildMediaNotification reads it for the ongoing flag
     * and the play/pause button.
     */
    private int mPlaybackState = 0;

    /**
     * Cached even when no session or client exists, so a notification built later still shows the
     * latest track.
     */
    private String mContentTitle = "";
    private String mContentText = "";
    private Bitmap mArtwork;

    public MediaSessionHelper(Context ctx)
    {
        // Keeping the application context avoids holding an Activity alive, and the receiver is
        // registered on this long-lived context.
        mContext = ctx.getApplicationContext();
    }

    public void setMediaSessionListener(MediaSessionListener listener)
    {
        mListener = listener;
    }

    private boolean useMediaSession()
    {
        // E.g. API 19 gives false and the compat path; API 21 gives whatever MEDIA_SESSION_ENABLED
        // holds.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? MEDIA_SESSION_ENABLED : false;
    }

    public void setPlaybackState(int state)
    {
        // Stored before dispatch so the notification reflects the state even when nothing is
        // registered yet.
        mPlaybackState = state;
        if(useMediaSession()) {
            setSessionPlaybackState(state);
        } else {
            setPlaybackStateCompat(state);
        }
    }

    /**
     * On the session path these flags have no effect; the actions advertised there are the fixed
     * set in setSessionPlaybackState.
     */
    public void setTransportControlFlags(int flags)
    {
        if(useMediaSession()) {
            setSessionTransportControlFlags(flags);
        } else {
            setTransportControlFlagsCompat(flags);
        }
    }

    /**
     * componentName is used only by the compat path, as the media button receiver; the session
     * path ignores it.
     */
    public void registerRemoteControls(ComponentName componentName)
    {
        if(useMediaSession()) {
            registerMediaSession();
        } else {
            registerRemoteControlsCompat(componentName);
        }

        // The receiver is created once, so calling this twice re-creates the session but does not
        // register a second receiver.
        if(mNotificationReceiver == null) {
            mNotificationReceiver = new MediaNotificationReceiver();
            String pkgName = mContext.getPackageName();
            IntentFilter filter = new IntentFilter();
            // These three strings match the intents built in buildMediaNotification, so the
            // notification's buttons reach this receiver.
            filter.addAction(pkgName + "." + MEDIA_ACTION_PLAYPAUSE);
            filter.addAction(pkgName + "." + MEDIA_ACTION_NEXT);
            filter.addAction(pkgName + "." + MEDIA_ACTION_PREV);
            mContext.registerReceiver(mNotificationReceiver, filter);
        }
    }

    public void unregisterRemoteControls()
    {
        if(useMediaSession()) {
            unregisterMediaSession();
        } else {
            unregisterRemoteControlsCompat();
        }

        // The null check and reset make a second call skip unregisterReceiver.
        if(mNotificationReceiver != null) {
            mContext.unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
    }

    /**
     * Returns null before registration, after unregistering, below API 21 or when sessions are
     * disabled, so callers must handle null.
     */
    public MediaSessionCompat.Token getSessionToken()
    {
        if(useMediaSession()) {
            if(mMediaSession != null) {
                return mMediaSession.getSessionToken();
            }
        }
        return null;
    }

    public void setMediaTag(String sessionTag)
    {
        // Null becomes an empty string, so getSessionTag never returns null; the tag is only
        // stored, and the session itself is created with TAG.
        mSessionTag = sessionTag != null ? sessionTag : "";
    }
    public String getSessionTag()
    {
        return mSessionTag;
    }

    /**
     * Strips every "assets/" from the path, so "assets/art/cover.png" opens "art/cover.png" from
     * the AssetManager; null becomes an empty path, and any exception is logged and gives a null
     * result.
     */
    private Bitmap decodeMediaAsset(String assetFile)
    {
        Bitmap result = null;
        try {
            assetFile = assetFile != null ? assetFile : "";
            assetFile = assetFile.replace("assets/", "");
            InputStream inputStream = mContext.getAssets().open(assetFile);
            result = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch(Exception ex) {
            Log.e(TAG, "Failed to load bitmap: " + ex.getMessage());
        }
        return result;
    }

    /**
     * artwork may be null and is passed on unchanged to whichever path is active.
     */
    public void setMediaInfo(String song, String artist, Bitmap artwork)
    {
        mContentTitle = song;
        mContentText = artist;
        mArtwork = artwork;

        if(useMediaSession()) {
            setSessionMediaInfo(song, artist, artwork);
        } else {
            setMediaInfoCompat(song, artist, artwork);
        }
    }

    /**
     * Builds a fresh notification from cached fields each time, so it must be rebuilt after a
     * state or info change for the buttons and text to update.
     */
    public Notification buildMediaNotification()
    {
        NotificationHelper notificationHelper = new NotificationHelper(mContext);
        NotificationHelper.BuilderInterface notification =  notificationHelper.getBuilder();

        notification.setWhen(0);
        notification.setContentInfo("");
        notification.setContentTitle(mContentTitle);
        notification.setContentText(mContentText);
        notification.setVisibility(Notification.VISIBILITY_PUBLIC); // shows on lock screen.
        notification.setPriority(Notification.PRIORITY_HIGH);

        // we need an icon for the notification to work!
        String pkgName = mContext.getPackageName();
        // Use an app defined notification icon if one exists.
        int resId = mContext.getResources().getIdentifier("ic_notification", "drawable", pkgName);
        // A resource id of 0 means no "ic_notification" drawable exists, in which case no small
        // icon is set.
        if(resId != 0) {
            notification.setSmallIcon(resId);
        }

        if(mArtwork != null)
            notification.setLargeIcon(mArtwork);

        // The launch target is package plus "." plus the app_name string, e.g. com.example and
        // "Player" give com.example.Player; a missing app_name leaves an empty activity name.
        resId = mContext.getResources().getIdentifier("app_name", "string", pkgName);
        String activityName = "";
        if(resId != 0) { activityName = mContext.getResources().getString(resId); }
        // Build a pending intent to display our app when clicked.
        Intent contentIntent = new Intent();
        contentIntent.setClassName(mContext.getPackageName(), mContext.getPackageName() + "." + activityName);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP with
        // SINGLE_TOP brings an existing instance forward instead of stacking another.
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT reuses the one content PendingIntent for request code 0 and
        // refreshes it with this intent's data.
        PendingIntent contentPIntent = PendingIntent.getActivity(mContext, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(contentPIntent);
        // Ongoing only while playing, so a paused notification can be swiped away.
        notification.setOngoing(mPlaybackState == PLAYBACK_STATE_PLAYING);

        Intent prevIntent = new Intent(mContext.getPackageName() + "." + MEDIA_ACTION_PREV);
        Intent nextIntent = new Intent(mContext.getPackageName() + "." + MEDIA_ACTION_NEXT);
        Intent playIntent = new Intent(mContext.getPackageName() + "." + MEDIA_ACTION_PLAYPAUSE);

        // All three share request code 0, but their actions differ, so they stay separate
        // PendingIntents; FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
        PendingIntent prevPIntent = PendingIntent.getBroadcast(mContext, 0, prevIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent nextPIntent = PendingIntent.getBroadcast(mContext, 0, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent playPIntent = PendingIntent.getBroadcast(mContext, 0, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String playText;
        int playIcon;
        if(mPlaybackState == PLAYBACK_STATE_PLAYING)
        {
            playText = "Pause";
            // getIdentifier returns 0 when the drawable is absent, and that 0 is still passed to
            // addAction.
            playIcon = mContext.getResources().getIdentifier("ic_action_pause", "drawable", pkgName);
        }
        else
        {
            playText = "Play";
            playIcon = mContext.getResources().getIdentifier("ic_action_play", "drawable", pkgName);
        }

        int prevIcon = mContext.getResources().getIdentifier("ic_action_rewind", "drawable", pkgName);
        int nextIcon = mContext.getResources().getIdentifier("ic_action_ff", "drawable", pkgName);


        // The order prev, play, next fixes the action indices 0, 1 and 2 referenced by
        // setShowActionsInCompactView.
        notification.addAction(prevIcon, "Prev", prevPIntent);
        notification.addAction(playIcon, playText, playPIntent);
        notification.addAction(nextIcon, "Next", nextPIntent);
        notification.setShowActionsInCompactView(0, 1, 2); // all three actions are shown in the compact view
        return notification.build();
    }

    // Compat Version
    private void registerRemoteControlsCompat(ComponentName remoteReceiver)
    {
        Log.d(TAG, "Registering remote control client and receiver with component: " + remoteReceiver);

        // Kept so unregisterRemoteControlsCompat can later unregister the same component.
        mRemoteReceiver = remoteReceiver;

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Register the media button broadcast receiver
        audioManager.registerMediaButtonEventReceiver(mRemoteReceiver);

        // Build out intent for notification support
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // An explicit component sends media button broadcasts to the app's own receiver.
        mediaButtonIntent.setComponent(mRemoteReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(mContext, 0, mediaButtonIntent, 0);

        // create the remote control now
        mRemoteControlClient = new RemoteControlClientCompat(mediaPendingIntent);

        // The flags we want to listen for
        int flags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;

        // Starts by advertising play/pause, next and previous; setTransportControlFlags can
        // replace this set afterwards.
        mRemoteControlClient.setTransportControlFlags(flags);
        RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClient);
    }

    // Version 21+
    private void registerMediaSession()
    {
        Log.d(TAG, "Registering Media Session");

        // Create new media session
        unregisterMediaSession();
        // The unregister call just before this releases any earlier session, so repeated
        // registration never leaves two sessions active.
        mMediaSession = new MediaSessionCompat(mContext, TAG);

        // Set flags, handlers, etc.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Set the audio playback type
        mMediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);

        // Callbacks forward to mListener only when it is set; otherwise the press is only logged.
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Only ACTION_UP is acted on, so each press fires once rather than on both down
                // and up. PLAY goes to onPlay, while PAUSE and STOP both go to onStop; other keys,
                // including KEYCODE_MEDIA_PLAY_PAUSE, and all down events return false as
                // unhandled.
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    int keyCode = event.getKeyCode();

                    if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        onPlay();
                        return true;
                    } else if(keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        onSkipToNext();
                        return true;
                    } else if(keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        onSkipToPrevious();
                        return true;
                    } else if(keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                        onStop();
                        return true;
                    } else if(keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        onStop();
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void onPlay() {
                super.onPlay();

                Log.d(TAG, "Session Play");
                if(mListener != null) {
                    mListener.onSessionPlay();
                }
            }

            @Override
            public void onPause() {
                // Pause is reported as onSessionStop, as the listener has no separate pause
                // callback.
                super.onPause();
                Log.d(TAG, "Session Pause");

                if(mListener != null) {
                    mListener.onSessionStop();
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.d(TAG, "Session Skip to Next");

                if(mListener != null) {
                    mListener.onSessionNext();
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Log.d(TAG, "Session Skip to Previous");

                if(mListener != null) {
                    mListener.onSessionPrevious();
                }
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                Log.d(TAG, "Session Fast Forward");

                if(mListener != null) {
                    mListener.onSessionSeekForward();
                }
            }

            @Override
            public void onRewind() {
                super.onRewind();
                Log.d(TAG, "Session Rewind");

                if(mListener != null) {
                    mListener.onSessionSeekBackward();
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                Log.d(TAG, "Session Stop");

                if(mListener != null) {
                    mListener.onSessionStop();
                }
            }

            // Seek and rating requests only reach the base class and are not forwarded to the
            // listener.
            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(RatingCompat rating) {
                super.onSetRating(rating);
            }
        });

        // The session is activated before the controller is built from its token.
        mMediaSession.setActive(true);

        // Create the controller.
        try {
            // A failure here is caught and leaves the controller null, which turns
            // setSessionMediaInfo into a no-op.
            mMediaController = new MediaControllerCompat(mContext, mMediaSession.getSessionToken());
        } catch(Exception e) {
            Log.e(TAG, "Failed to create media controller: " + e.getMessage());
            mMediaController = null;
        }

    }

    private void setPlaybackStateCompat(int playbackState)
    {
        if(mRemoteControlClient != null)
        {
            // 0 maps to paused and any other value to playing, e.g. 1 or 2 both become
            // PLAYSTATE_PLAYING.
            int compatState = playbackState == 0 ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING;
            mRemoteControlClient.setPlaybackState(compatState);
        }
    }

    private void setSessionPlaybackState(int playbackState)
    {
        if(mMediaSession != null)
        {
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            int state = PlaybackStateCompat.STATE_NONE;
            float speed = 0;

            // Stopped is published as PAUSED with speed 0, and playing as PLAYING with speed 1;
            // other values keep STATE_NONE.
            if(playbackState == PLAYBACK_STATE_STOPPED) {
                state = PlaybackStateCompat.STATE_PAUSED;
                speed = 0;

            } else if(playbackState == PLAYBACK_STATE_PLAYING) {
                state = PlaybackStateCompat.STATE_PLAYING;
                speed = 1;
            }

            // The advertised actions are fixed here whatever the state, so system controls always
            // offer play/pause and skipping.
            stateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

            // Position is reported as unknown because this helper does not track playback
            // position.
            stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, speed);

            mMediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    private void setTransportControlFlagsCompat(int transportControlFlags)
    {
        if(mRemoteControlClient != null) {
            mRemoteControlClient.setTransportControlFlags(transportControlFlags);
        }
    }

    private void setSessionTransportControlFlags(int transportControlFlags)
    {
    }

    private void setMediaInfoCompat(String song, String artist, Bitmap bitmap)
    {
        if(mRemoteControlClient != null)
        {
            // editMetadata(false) starts from the client's current metadata rather than an empty
            // set, and apply commits the edits in one step.
            RemoteControlClientCompat.MetadataEditorCompat editor = mRemoteControlClient.editMetadata(false);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song);
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
            editor.apply();
        }
    }

    private void setSessionMediaInfo(String song, String artist, Bitmap bitmap)
    {
        // The controller serves only as a gate here; metadata goes straight to the session.
        if(mMediaController != null && mMediaSession != null)
        {
            MediaMetadataCompat.Builder builder =  new MediaMetadataCompat.Builder();
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, song);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);

            MediaMetadataCompat data = builder.build();
            mMediaSession.setMetadata(data);
        }
    }

    private void unregisterRemoteControlsCompat()
    {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // The client is unregistered first, then the media button receiver; each is reset to null
        // so a second call skips it.
        if(mRemoteControlClient != null)
        {
            Log.d(TAG, "Unregistering remote control client");
            RemoteControlHelper.unregisterRemoteControlClient(audioManager, mRemoteControlClient);
            mRemoteControlClient = null;
        }

        if (mRemoteReceiver != null)
        {
            Log.d(TAG, "Unregistering remote control receiver");
            audioManager.unregisterMediaButtonEventReceiver(mRemoteReceiver);
            mRemoteReceiver = null;
        }
    }

    private void unregisterMediaSession()
    {
        if(mMediaSession != null)
        {
            Log.d(TAG, "Unregistering Media Session");
            // The session is deactivated, then released; clearing the field makes getSessionToken
            // return null and lets the next registration build a new session.
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    /**
     * A non-static inner class, so it reads the helper's current mListener when a notification
     * button broadcast arrives.
     */
    public class MediaNotificationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action != null) {
                Log.d(TAG, "Received media notification action: " + action);
                // Compares against the same package-prefixed strings used in the IntentFilter;
                // unknown actions are ignored.
                String pkgName = context.getPackageName();
                if(action.equals(pkgName + "." + MEDIA_ACTION_PLAYPAUSE)) {
                    if(mListener != null) {
                        mListener.onSessionTogglePlay();
                    }
                } else if(action.equals(pkgName + "." + MEDIA_ACTION_NEXT)) {
                    if(mListener != null) {
                        mListener.onSessionNext();
                    }
                } else if(action.equals(pkgName + "." + MEDIA_ACTION_PREV)) {
                    if(mListener != null) {
                        mListener.onSessionPrevious();
                    }
                }
            }
        }
    }

    /**
     * onSessionPlay, onSessionSeekForward and onSessionSeekBackward come only from session
     * callbacks, and onSessionTogglePlay only from the notification receiver. onSessionNext and
     * onSessionPrevious come from both, and onSessionStop from the session's pause and stop.
     */
    public interface MediaSessionListener
    {
        void onSessionPlay();           // Play without toggle
        void onSessionTogglePlay();     // Toggle the playing state
        void onSessionStop();           // Stop playback
        void onSessionNext();           // Skip to the next item
        void onSessionPrevious();       // Skip to the previous item
        void onSessionSeekForward();    // Fast forward
        void onSessionSeekBackward();   // Rewind
    }

}
