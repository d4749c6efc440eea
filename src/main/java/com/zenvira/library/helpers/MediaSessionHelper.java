/*
 * Bridges an app's playback to Android's system media controls: on API 21 and up it uses a
 * MediaSessionCompat unless the static switch is off, and otherwise it uses a RemoteControlClient
 * with a media-button receiver. Each public setter caches its values and then routes to the
 * session or compat variant through useMediaSession. registerRemoteControls must run first,
 * because the metadata and state calls do nothing while the session or client is null. Button
 * presses from the session and from the notification built by buildMediaNotification are delivered
 * to the single registered MediaSessionListener.
 */
package com.zenvira.library.helpers;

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

import com.zenvira.library.Log;

import java.io.InputStream;

public class MediaSessionHelper {
    public static final String TAG = "MediaSessionHelper";

    //
    // Set this to false to always use the remote control client.
    //
    private static boolean MEDIA_SESSION_ENABLED = true;

    /**
     * Broadcast actions are these names prefixed with the package name and a dot, for example
     * "com.example.app.MEDIA_ACTION_NEXT". The filter in registerRemoteControls, the intents in
     * buildMediaNotification and the receiver's matching all build the same strings.
     */
    public static final String MEDIA_ACTION_PLAYPAUSE = "MEDIA_ACTION_PLAYPAUSE";
    public static final String MEDIA_ACTION_NEXT = "MEDIA_ACTION_NEXT";
    public static final String MEDIA_ACTION_PREV = "MEDIA_ACTION_PREV";


    /**
     * Only these two values are mapped. setSessionPlaybackState turns any other value into
     * STATE_NONE with rate 0, while setPlaybackStateCompat reports any non-stopped value as
     * playing.
     */
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_STOPPED = 0;

    /**
     * Package-private so MediaNotificationReceiver can read it directly. While it is null, events
     * are logged and dropped.
     */
    MediaSessionListener mListener;

    /**
     * Last value passed to setPlaybackState. buildMediaNotification reads it to pick the
     * play/pause button and decide whether the notification is ongoing.
     */
    private int mPlaybackState = PLAYBACK_STATE_STOPPED;
    private String mSessionTag = "";
    private Context mContext;
    /**
     * Cached by setMediaInfo so buildMediaNotification can show the values on either path.
     */
    private String mContentTitle = "";
    private String mContentText = "";
    private Bitmap mArtwork = null;
    /**
     * Non-null only between registerMediaSession and unregisterMediaSession.
     */
    private MediaSessionCompat mMediaSession = null;
    /**
     * Built from the session token. setSessionMediaInfo requires it, so if creating it fails,
     * session metadata updates are skipped.
     */
    private MediaControllerCompat mMediaController = null;
    private MediaNotificationReceiver mNotificationReceiver = null;

    /**
     * Set only on the compat path, between registerRemoteControlsCompat and
     * unregisterRemoteControlsCompat.
     */
    private RemoteControlClientCompat mRemoteControlClient = null;
    private ComponentName mRemoteReceiver = null;

    public MediaSessionHelper(Context context) {
        // Keeps the application context rather than the one passed in, so the helper holds no
        // reference to a caller's Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Has an effect only after registerRemoteControlsCompat. Before that the flags are dropped,
     * not stored.
     */
    private void setTransportControlFlagsCompat(int flags) {
        if(mRemoteControlClient != null)
            mRemoteControlClient.setTransportControlFlags(flags);
    }

    private void setTransportControlFlagsSession(int flags) {
        // Session transport actions are set with the playback state.
    }

    /**
     * The one test behind every dual-path method. It is true only when SDK_INT is at least 21 and
     * MEDIA_SESSION_ENABLED is true; on API 19, for example, it is always false.
     */
    private boolean useMediaSession() {
        if(Build.VERSION.SDK_INT >= 21)
            return MEDIA_SESSION_ENABLED;

        return false;
    }

    /**
     * Loads a bitmap from the app's assets. Every "assets/" substring is removed, so
     * "assets/art/cover.png" opens "art/cover.png". Any exception, such as a missing file, is
     * logged and yields null.
     */
    private Bitmap decodeMediaAsset(String filepath) {
        Bitmap bm = null;
        try
        {
            String assetname = filepath != null ? filepath : "";
            assetname = assetname.replace("assets/", "");

            InputStream is = mContext.getAssets().open(assetname);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Failed to load bitmap: " + ex.getMessage());
            bm = null;
        }

        return bm;
    }

    public String getSessionTag() {
        return mSessionTag;
    }

    public void setMediaTag(String tag) {
        // Null is stored as an empty string, so getSessionTag never returns null.
        mSessionTag = tag != null ? tag : "";
    }

    /**
     * Uses the same test as registration to choose the teardown path. The notification receiver is
     * removed on both paths and the field is cleared, so a later register call installs a new one.
     */
    public void unregisterRemoteControls() {
        if(useMediaSession()) {
            unregisterMediaSession();
        }
        else {
            unregisterRemoteControlsCompat();
        }

        if(mNotificationReceiver != null) {
            mContext.unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
    }

    /**
     * The component goes to either the session or the media-button registration. The broadcast
     * receiver is added only while the field is null, so repeated calls register it once.
     */
    public void registerRemoteControls(ComponentName receiverComponent) {

        if(useMediaSession()) {
            registerMediaSession(receiverComponent);
        }
        else {
            registerRemoteControlsCompat(receiverComponent);
        }

        if(mNotificationReceiver == null) {
            mNotificationReceiver = new MediaNotificationReceiver(this);

            String pkgName = mContext.getPackageName();
            IntentFilter filter = new IntentFilter();
            filter.addAction(pkgName + "." + MEDIA_ACTION_PLAYPAUSE);
            filter.addAction(pkgName + "." + MEDIA_ACTION_NEXT);
            filter.addAction(pkgName + "." + MEDIA_ACTION_PREV);
            mContext.registerReceiver(mNotificationReceiver, filter);
        }
    }

    /**
     * Returns null on the compat path or when no session is registered.
     */
    public MediaSessionCompat.Token getSessionToken() {
        if(useMediaSession() && mMediaSession != null)
            return mMediaSession.getSessionToken();

        return null;
    }

    /**
     * The component is first registered for media buttons. A broadcast PendingIntent aimed at that
     * same component then backs the RemoteControlClientCompat, which gets the prev, next and
     * play/pause flags before it is registered with the AudioManager.
     */
    private void registerRemoteControlsCompat(ComponentName receiverComponent) {
        Log.d(TAG, "Registering remote control client and receiver with component: " + receiverComponent);
        mRemoteReceiver = receiverComponent;

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(mRemoteReceiver);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mRemoteReceiver);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, mediaButtonIntent, 0);

        mRemoteControlClient = new RemoteControlClientCompat(pendingIntent);
        mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);

        RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClient);
    }

    /**
     * Each piece is released only if present, and its field is then cleared, so a second call does
     * nothing.
     */
    private void unregisterRemoteControlsCompat() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        if(mRemoteControlClient != null) {
            Log.d(TAG, "Unregistering remote control client");
            RemoteControlHelper.unregisterRemoteControlClient(audioManager, mRemoteControlClient);
            mRemoteControlClient = null;
        }

        if(mRemoteReceiver != null) {
            Log.d(TAG, "Unregistering remote control receiver");
            audioManager.unregisterMediaButtonEventReceiver(mRemoteReceiver);
            mRemoteReceiver = null;
        }
    }

    private void registerMediaSession(ComponentName receiverComponent) {
        Log.d(TAG, "Registering Media Session");
        // Releases any earlier session first, so repeated registration leaves one session.
        unregisterMediaSession();
        mMediaSession = new MediaSessionCompat(mContext, TAG, receiverComponent, null);
        // Handles media buttons and transport controls
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        // Media button events are mapped onto the callback methods below, and those forward to
        // mListener.
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only ACTION_UP is handled, so a press triggers once. A key-down, or any key code
                // not listed, returns false and the event is reported as unhandled.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            onPlay();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        // Stop and pause both go to onStop. The play/pause toggle key is not
                        // listed, so it falls through to false.
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            onStop();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            onSkipToNext();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            onSkipToPrevious();
                            return true;
                    }
                }

                return false;
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                Log.d(TAG, "Session Fast Forward");
                if(mListener != null)
                    mListener.onSessionSeekForward();
            }

            @Override
            public void onPlay() {
                super.onPlay();
                Log.d(TAG, "Session Play");
                if(mListener != null)
                    mListener.onSessionPlay();
            }

            @Override
            public void onPause() {
                super.onPause();
                Log.d(TAG, "Session Pause");
                // Pause reports onSessionStop, the same as stop; the listener has no separate
                // pause callback.
                if(mListener != null)
                    mListener.onSessionStop();
            }

            @Override
            public void onRewind() {
                super.onRewind();
                Log.d(TAG, "Session Rewind");
                if(mListener != null)
                    mListener.onSessionSeekBackward();
            }

            @Override
            public void onSeekTo(long pos) {
                // Seeking and rating only call super and reach no listener method.
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(RatingCompat rating) {
                super.onSetRating(rating);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.d(TAG, "Session Skip to Next");
                if(mListener != null)
                    mListener.onSessionNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Log.d(TAG, "Session Skip to Previous");
                if(mListener != null)
                    mListener.onSessionPrevious();
            }

            @Override
            public void onStop() {
                super.onStop();
                Log.d(TAG, "Session Stop");
                if(mListener != null)
                    mListener.onSessionStop();
            }
        });

        mMediaSession.setActive(true);

        // Any exception while building the controller is logged and leaves mMediaController null.
        try {
            mMediaController = new MediaControllerCompat(mContext, mMediaSession.getSessionToken());
        }
        catch (Exception ex) {
            Log.e(TAG, "Failed to create media controller: " + ex.getMessage());
            mMediaController = null;
        }
    }

    private void unregisterMediaSession() {
        if(mMediaSession != null) {
            Log.d(TAG, "Unregistering Media Session");
            // The session is deactivated before release, then the field is cleared so
            // getSessionToken and setSessionMediaInfo see no session.
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    private void setMediaInfoCompat(String title, String artist, Bitmap artwork) {
        if(mRemoteControlClient != null) {
            // Artist, title and artwork are written into one editor and published together by
            // apply.
            RemoteControlClientCompat.MetadataEditorCompat editor = mRemoteControlClient.editMetadata(false);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
            editor.apply();
        }
    }

    private void setSessionMediaInfo(String title, String artist, Bitmap artwork) {
        // Builds a fresh metadata object on each call, so a key not set here is absent from the
        // session afterwards. Nothing happens unless both the controller and the session exist.
        if(mMediaController != null && mMediaSession != null) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);

            MediaMetadataCompat metadata = builder.build();
            mMediaSession.setMetadata(metadata);
        }
    }

    public void setMediaInfo(String title, String artist, Bitmap artwork) {
        // Values are cached before dispatch, so the notification shows them even when no session
        // or client is registered.
        mContentTitle = title;
        mContentText = artist;
        mArtwork = artwork;

        if(useMediaSession()) {
            setSessionMediaInfo(title, artist, artwork);
        }
        else {
            setMediaInfoCompat(title, artist, artwork);
        }
    }

    public void setTransportControlFlags(int flags) {
        if(useMediaSession()) {
            // On the session path the flags are ignored; the allowed actions are fixed in
            // setSessionPlaybackState.
            setTransportControlFlagsSession(flags);
        }
        else {
            setTransportControlFlagsCompat(flags);
        }
    }

    private void setSessionPlaybackState(int state) {
        if(mMediaSession != null) {
            PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            // Session states: 0 none, 2 paused, 3 playing
            int mappedState = PlaybackStateCompat.STATE_NONE;
            float rate = 0.0f;

            // STOPPED becomes STATE_PAUSED at rate 0, and PLAYING becomes STATE_PLAYING at rate 1.
            // The actions stay prev, next and play/pause whatever the state.
            if(state == PLAYBACK_STATE_STOPPED) {
                mappedState = PlaybackStateCompat.STATE_PAUSED;
            }
            else if(state == PLAYBACK_STATE_PLAYING) {
                mappedState = PlaybackStateCompat.STATE_PLAYING;
                rate = 1.0f;
            }

            // Skip to previous, skip to next and play/pause actions
            builder.setActions(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE);
            // Position unknown
            builder.setState(mappedState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, rate);
            mMediaSession.setPlaybackState(builder.build());
        }
    }

    private void setPlaybackStateCompat(int state) {
        if(mRemoteControlClient != null) {
            // Starts as playing, so any value other than STOPPED, such as 5, is reported as
            // PLAYSTATE_PLAYING. STOPPED becomes paused.
            int mappedState = RemoteControlClient.PLAYSTATE_PLAYING;

            if(state == PLAYBACK_STATE_STOPPED) {
                mappedState = RemoteControlClient.PLAYSTATE_PAUSED;
            }

            mRemoteControlClient.setPlaybackState(mappedState);
        }
    }

    public void setPlaybackState(int state) {
        // Stored before dispatch, so buildMediaNotification uses it even with no session or
        // client.
        mPlaybackState = state;

        if(useMediaSession()) {
            setSessionPlaybackState(state);
        }
        else {
            setPlaybackStateCompat(state);
        }
    }

    /**
     * Builds from the cached title, artist, artwork and playback state, and returns the
     * notification without posting it. It has to be rebuilt after setPlaybackState for the
     * play/pause button and the ongoing flag to change.
     */
    public Notification buildMediaNotification() {
        NotificationHelper nHelper = new NotificationHelper(mContext, true);
        NotificationHelper.BuilderInterface builder = nHelper.getBuilder();

        builder.setWhen(0);
        builder.setContentInfo("");
        builder.setContentTitle(mContentTitle);
        builder.setContentText(mContentText);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setPriority(Notification.PRIORITY_HIGH);

        String pkgName = mContext.getPackageName();

        // getIdentifier returns 0 for a missing resource, and then the small icon is left unset.
        int icon_id = mContext.getResources().getIdentifier("ic_notification", "drawable", pkgName);
        if(icon_id != 0)
            builder.setSmallIcon(icon_id);

        if(mArtwork != null)
            builder.setLargeIcon(mArtwork);

        int app_string_id = mContext.getResources().getIdentifier("app_name", "string", pkgName);
        String app_name = "";
        if(app_string_id != 0)
            app_name = mContext.getResources().getString(app_string_id);

        Intent intent = new Intent();
        // The tap target is the class named package + "." + app_name. For example, package
        // com.example.app with app_name "Player" opens com.example.app.Player.
        intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + "." + app_name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);

        // The notification is ongoing only while playing, so a stopped one can be swiped away.
        builder.setOngoing(mPlaybackState == PLAYBACK_STATE_PLAYING);

        Intent prevIntent = new Intent(mContext.getPackageName() + "." + MEDIA_ACTION_PREV);
        Intent nextIntent = new Intent(mContext.getPackageName() + "." + MEDIA_ACTION_NEXT);
        Intent playIntent = new Intent(mContext.getPackageName() + "." + MEDIA_ACTION_PLAYPAUSE);

        // All three share request code 0 but differ in action, so they are distinct
        // PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(mContext, 0, prevIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(mContext, 0, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(mContext, 0, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String playLabel = "Play";
        int playIcon  = 0;

        // The label and icon show the action to take, Pause while playing and Play otherwise. The
        // broadcast is the same toggle action either way.
        if(mPlaybackState == PLAYBACK_STATE_PLAYING) {
            playLabel = "Pause";
            playIcon = mContext.getResources().getIdentifier("ic_action_pause", "drawable", pkgName);
        }
        else {
            playIcon = mContext.getResources().getIdentifier("ic_action_play", "drawable", pkgName);
        }

        // These icons are 0 if the drawables are missing; the actions are added regardless.
        int prevIcon = mContext.getResources().getIdentifier("ic_action_rewind", "drawable", pkgName);
        int nextIcon = mContext.getResources().getIdentifier("ic_action_ff", "drawable", pkgName);

        builder.addAction(prevIcon, "Prev", prevPendingIntent);
        builder.addAction(playIcon, playLabel, playPendingIntent);
        builder.addAction(nextIcon, "Next", nextPendingIntent);

        // Indexes 0, 1 and 2 are prev, play/pause and next, in the order they were added, so all
        // three show in the collapsed view.
        builder.setShowActionsInCompactView(0, 1, 2);

        return builder.build();
    }

    public void setMediaSessionListener(MediaSessionListener listener) {
        mListener = listener;
    }

    /**
     * Holds a helper reference and reads helper.mListener on each broadcast, so a listener set
     * after registration still receives events. It matches the action against the three
     * package-prefixed names.
     */
    public static class MediaNotificationReceiver extends BroadcastReceiver {
        final MediaSessionHelper helper;

        public MediaNotificationReceiver(MediaSessionHelper helper) {
            this.helper = helper;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action != null) {
                Log.d(MediaSessionHelper.TAG, "Received media notification action: " + action);

                // Uses the receiving context's package to build the prefix, so the names compare
                // against those used when registering and building intents.
                String pkgName = context.getPackageName();
                if(action.equals(pkgName + "." + MediaSessionHelper.MEDIA_ACTION_PLAYPAUSE)) {
                    if(helper.mListener != null)
                        helper.mListener.onSessionTogglePlay();
                }
                else if(action.equals(pkgName + "." + MediaSessionHelper.MEDIA_ACTION_NEXT)) {
                    if(helper.mListener != null)
                        helper.mListener.onSessionNext();
                }
                else if(action.equals(pkgName + "." + MediaSessionHelper.MEDIA_ACTION_PREV)) {
                    if(helper.mListener != null)
                        helper.mListener.onSessionPrevious();
                }
            }
        }
    }

    /**
     * Both the session callback and the notification receiver call into this. Pause and stop both
     * reach onSessionStop, and onSessionTogglePlay comes only from the notification receiver.
     */
    public interface MediaSessionListener {
        public void onSessionNext();
        public void onSessionPrevious();
        public void onSessionPlay();
        public void onSessionStop();
        public void onSessionTogglePlay();
        public void onSessionSeekForward();
        public void onSessionSeekBackward();
    }
}
