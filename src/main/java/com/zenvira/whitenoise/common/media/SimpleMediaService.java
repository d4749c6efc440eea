/*
 * Abstract media browser service that attaches to the shared SimpleAudioSession and turns
 * start-command intents and audio-session events into calls on abstract playback hooks that a
 * subclass implements. onCreate registers the service as a session listener, publishes the session
 * token, refreshes metadata and playback state, registers the notification delete receiver and
 * locks the service in the foreground. onStartCommand passes media-button intents to the session
 * and stops on redelivered or stop intents. Other intents go to handleCommand, and an unhandled
 * intent stops the service. Every path ends in refreshService, which uses isForegroundNeeded to
 * choose between entering the foreground and detaching, and tracks the outcome in _inForeground
 * and _notificationVisible. onDestroy undoes the onCreate steps and cancels any pending foreground
 * unlock.
 */
package com.zenvira.whitenoise.common.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ServiceCompat;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.MediaBrowserServiceCompat.BrowserRoot;
import androidx.media.MediaBrowserServiceCompat.Result;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.Utils;

import java.util.List;

import androidx.core.content.ContextCompat;

public abstract class SimpleMediaService extends MediaBrowserServiceCompat
        implements SimpleAudioSession.AudioSessionEventListener {

    public static final String TAG = "SimpleMediaService";

    /**
     * Used for startForeground, stopForeground and NotificationManager calls. setNotificationId
     * only accepts positive values, so the id never drops below 1.
     */
    private int _notificationId = 1000;
    /**
     * Set true only after a successful startForeground. While false, refreshNotification cancels
     * instead of posting, so outside the foreground a notification is only updated if one was
     * shown in the foreground before.
     */
    private boolean _notificationVisible = false;
    private boolean _inForeground = false;
    /**
     * True during the lock window opened by lockInForegroundIfNeeded; isForegroundNeeded counts
     * it, so refreshService keeps the service in the foreground until the delayed unlock runs.
     */
    private boolean _lockForeground = false;
    private DeleteReceiver _deleteReceiver;

    /**
     * Both the handler and the runnable are non-null only while an unlock is pending;
     * cancelLockForegroundCallback clears them together.
     */
    private Handler _lockHandler;
    private Runnable _lockRunnable;

    protected abstract boolean isSessionPlaying();

    protected abstract void onSessionPlay(Bundle extras);

    protected abstract void onSessionTogglePlay();

    protected abstract void onSessionStop(boolean pausing);

    protected abstract void onSessionSkipNext();

    protected abstract void onSessionSkipPrevious();

    protected abstract void onSessionRewind();

    protected abstract void onSessionFastForward();

    protected abstract void onSessionSeekTo(long position);

    protected abstract void refreshSessionMeta();

    protected abstract void refreshSessionPlaybackState();

    /**
     * Returns true when the subclass handled the interruption itself; false lets
     * onReceiveAudioSessionEvent pause playback and mark it interrupted.
     */
    protected abstract boolean onSessionInterrupted(int category);

    protected abstract boolean onSessionInterruptedDuck();

    /**
     * Returns true when the subclass handled the end of the interruption; false lets the base
     * class resume playback if it had marked playback as interrupted.
     */
    protected abstract boolean onSessionInterruptionEnded();

    /**
     * May return null; refreshService then falls back to buildLoadingNotification whenever the
     * foreground is needed.
     */
    protected abstract Notification buildMediaNotification();

    /**
     * Returning true keeps the service in the foreground even when nothing is playing or
     * interrupted.
     */
    protected abstract boolean overrideSessionForeground();


    @Override
    public void onCreate() {
        super.onCreate();

        // onDestroy looks up the same shared instance to stop it and remove this listener.
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        session.addSessionEventListener(this);
        session.startSession();

        // Set the media session
        try {
            MediaSessionCompat.Token sessionToken = session.getSessionToken();
            // The token is set only when the session has one. Any failure is logged and the
            // service keeps running without a token.
            if (sessionToken != null) {
                setSessionToken(sessionToken);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set media session token on service.");
        }

        // Refresh Session data
        refreshSessionMeta();
        refreshSessionPlaybackState();
        registerDeleteReceiver();

        // On API 26 and above this calls refreshService, which puts the service in the foreground
        // as soon as it is created.
        lockInForegroundIfNeeded();
    }


    @Override
    public void onDestroy() {
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        session.stopSession();
        session.removeSessionEventListener(this);

        unregisterDeleteReceiver();
        // Passing true removes the notification as well as leaving the foreground.
        stopForegroundCompat(_notificationId, true);

        // Removes the pending unlock so its refreshService call cannot run after the service is
        // destroyed.
        cancelLockForegroundCallback();
        _lockForeground = false;

        super.onDestroy();
    }

    protected void setNotificationId(int id) {
        if (id > 0) {
            _notificationId = id;
        }
    }

    protected int getNotificationId() {
        return _notificationId;
    }

    protected boolean isInForeground() {
        return _inForeground;
    }

    protected boolean isForegroundLocked() {
        return _lockForeground;
    }

    /**
     * Example: playback paused, no interruption, no override and a lock window that has expired
     * gives false, so refreshService detaches the service from the foreground.
     */
    protected boolean isForegroundNeeded() {
        return isSessionPlaying()
                || isSessionInterrupted()
                || overrideSessionForeground()
                || isForegroundLocked();
    }

    protected boolean isSessionInterrupted() {
        return SimpleAudioSession.sharedInstance(this).isSessionInterrupted();
    }

    protected void refreshService() {

        // Example: playing with a media notification gives startForeground. Stopped with the lock
        // expired gives a detach and then an update of the detached notification, or its removal
        // when none was built or none was shown.
        boolean foregroundNeeded = isForegroundNeeded();
        Notification notification = buildMediaNotification();

        if (foregroundNeeded && notification == null) {
            // Show a loading notification while no media notification is available
            notification = buildLoadingNotification();
        }

        // The else branch also runs when the foreground is needed but no notification could be
        // built at all.
        if (foregroundNeeded && notification != null) {
            startForegroundCompat(getNotificationId(), notification);
        } else {
            stopForegroundCompat(getNotificationId(), false);
            // After a detach _notificationVisible is still true, so a non-null notification is
            // re-posted under the same id rather than removed.
            refreshNotification(getNotificationId(), notification);
        }

    }

    protected Notification buildLoadingNotification() {

        // The notification is posted on channel "media" and is not marked ongoing.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "media");
        b.setOngoing(false);

        String title = getString(R.string.init_warming_up);
        String msg = getString(R.string.loading);

        b.setSmallIcon(R.drawable.ic_notification);
        b.setContentTitle(title);
        b.setContentText(msg);

        b.setPriority(NotificationCompat.PRIORITY_MAX);
        b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        b.setSubText("");

        // Tapping the notification opens the launcher activity, but only when one resolves.
        Intent intent = Utils.getLauncherIntent(this);
        if (intent != null) {
            PendingIntent pendingIntent = PendingIntentCompat.getActivity(
                    this,
                    1,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            b.setContentIntent(pendingIntent);
        }

        // Broadcasts the package-prefixed ACTION_DELETE that registerDeleteReceiver listens for,
        // so dismissing the loading notification stops the service. Request codes 1 and 5 keep the
        // content and delete PendingIntents distinct.
        Intent deleteIntent = new Intent(getPackageName() + "." + DeleteReceiver.ACTION_DELETE);
        b.setDeleteIntent(PendingIntentCompat.getBroadcast(
                this,
                5,
                deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        return b.build();
    }

    /**
     * Returns true only for a recognised action. Every path calls refreshService, so foreground
     * state follows the new playback state.
     */
    protected boolean handleCommand(Intent intent) {

        // Get the command and extras
        String command = null;
        Bundle extras = null;
        if (intent != null) {
            command = intent.getAction();
            extras = intent.getExtras();
        }

        // Nothing to do
        if (command == null || command.length() == 0) {
            refreshService();
            return false;
        }

        // Auto play will auto start session if the current media service not running
        boolean autoPlay = extras != null && extras.getBoolean("auto_play");

        // Handle actions
        boolean handled = false;
        String prefix = getPackageName() + ".";
        // Matching is case-insensitive and needs the package-name prefix: for package "p",
        // "p.action_play" matches ACTION_PLAY, but a bare "ACTION_PLAY" does not.
        if (command.equalsIgnoreCase(prefix + "ACTION_PLAY_PAUSE")) {
            onSessionTogglePlay();
            // Play, pause and toggle clear autoPlay because they already decide playback. Other
            // actions keep it, so ACTION_NEXT sent with auto_play also starts playback when
            // nothing is playing.
            autoPlay = false;
            handled = true;
        } else if (command.equalsIgnoreCase(prefix + "ACTION_PLAY")) {
            onSessionPlay(extras);
            autoPlay = false;
            handled = true;
        } else if (command.equalsIgnoreCase(prefix + "ACTION_PAUSE")) {
            onSessionStop(true);
            autoPlay = false;
            handled = true;
        } else if (command.equalsIgnoreCase(prefix + "ACTION_STOP")) {
            onSessionStop(false);
            handled = true;
        } else if (command.equalsIgnoreCase(prefix + "ACTION_PREVIOUS")) {
            onSessionSkipPrevious();
            handled = true;
        } else if (command.equalsIgnoreCase(prefix + "ACTION_NEXT")) {
            onSessionSkipNext();
            handled = true;
        } else if (command.equalsIgnoreCase(prefix + "ACTION_REWIND")) {
            onSessionRewind();
            handled = true;
        } else if (command.equalsIgnoreCase(prefix + "ACTION_FAST_FORWARD")) {
            onSessionFastForward();
            handled = true;
        } else if (command.equalsIgnoreCase(prefix + "ACTION_SEEK_TO")) {
            // A missing or negative seek_pos skips the seek, but the command still counts as
            // handled, so the service keeps running.
            long seekPos = -1L;
            if (extras != null) {
                seekPos = extras.getLong("seek_pos", -1L);
            }
            if (seekPos >= 0) {
                onSessionSeekTo(seekPos);
            }
            handled = true;
        } else if (command.equalsIgnoreCase(prefix + "ACTION_REFRESH")
                || command.equalsIgnoreCase("ACTION_REFRESH")) {
            handled = true;
        }

        // Example: ACTION_STOP with auto_play true while stopped calls onSessionStop(false) and
        // then onSessionPlay(extras).
        if (handled && autoPlay && !isSessionPlaying()) {
            onSessionPlay(extras);
        }

        refreshService();
        refreshSessionMeta();
        return handled;
    }

    /**
     * Stops the service when the notification's delete action is received.
     */
    protected class DeleteReceiver extends BroadcastReceiver {
        public static final String ACTION_DELETE = "ACTION_DELETE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Matches the broadcast sent by the loading notification's delete intent. The service
            // leaves the foreground, removes its notification and stops.
            if (action.equalsIgnoreCase(context.getPackageName() + "." + ACTION_DELETE)) {
                Log.d(TAG, "Shutting down from delete action.");
                stopForegroundCompat(_notificationId, true);
                stopSelf();
            }
        }
    }

    /**
     * Refreshes or creates a notification.
     */
    protected void refreshNotification(int id, Notification notification) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Posts only when a notification exists and one has been shown in the foreground;
            // otherwise the id is cancelled.
            if (notification == null || !_notificationVisible) {
                manager.cancel(id);
            } else {
                manager.notify(id, notification);
            }
        }
    }

    /**
     * Refreshes the current notification.
     */
    protected void refreshNotification() {
        // A null media notification cancels the current one.
        Notification notification = buildMediaNotification();
        refreshNotification(getNotificationId(), notification);
    }

    /**
     * On API 26 and above, opens a lock window that keeps isForegroundNeeded true and calls
     * refreshService at once, so the service enters the foreground even before any media
     * notification exists. The lock is released after 6000 ms. Because any pending unlock is
     * cancelled first, each call from onCreate or onStartCommand restarts the full window. Below
     * API 26 nothing happens.
     */
    protected void lockInForegroundIfNeeded() {

        // Keep the service in the foreground for a short while after it was started
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "ForegroundFix -- Locking service in foreground for at least 5 seconds.");
            cancelLockForegroundCallback();
            _lockForeground = true;
            refreshService();

            // Posting on the main looper runs the unlock and its refreshService on the main
            // thread, alongside the other service callbacks.
            _lockHandler = new Handler(Looper.getMainLooper());
            _lockRunnable = () -> {
                Log.i(TAG, "ForegroundFix -- Unlocking service from foreground.");
                _lockForeground = false;
                refreshService();
            };
            _lockHandler.postDelayed(_lockRunnable, 6000L);
        }
    }

    protected void cancelLockForegroundCallback() {

        // Both fields are cleared so a later call never removes a stale runnable.
        if (_lockHandler != null && _lockRunnable != null) {
            _lockHandler.removeCallbacks(_lockRunnable);
            _lockHandler = null;
            _lockRunnable = null;
        }

    }

    protected void startForegroundCompat(int id, Notification notification) {
        if (notification != null) {
            Log.d(TAG, "Starting service in foreground with notification id: " + id);
            try {

                // From API 29 the media-playback foreground type is passed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(id, notification);
                }

                // The flags change only after startForeground succeeds; when it throws, the
                // exception is logged and the earlier flag values remain.
                _inForeground = true;
                _notificationVisible = true;
            } catch (Exception e) {
                Log.exception(TAG, "Failed to start service in foreground.", e);
            }
        } else {
            Log.e(TAG, "Failed to start service in foreground: Invalid notification!");
            // With no notification to show, the service is marked as not visible and any posted
            // notification under this id is cancelled.
            _notificationVisible = false;
            refreshNotification(id, null);
        }
    }

    protected void stopForegroundCompat(int id, boolean removeNotification) {
        Log.d(TAG, "Removing service from foreground.");
        // When removeNotification is false, the notification is detached rather than removed, so
        // refreshNotification can still update it.
        ServiceCompat.stopForeground(this,
                removeNotification ? ServiceCompat.STOP_FOREGROUND_REMOVE : ServiceCompat.STOP_FOREGROUND_DETACH);
        _inForeground = false;

        // The manager-level cancel runs only when a notification had been shown, and it clears the
        // visible flag.
        if (removeNotification && _notificationVisible) {
            Log.d(TAG, "Removing notification");
            refreshNotification(id, null);
            _notificationVisible = false;
        }
    }

    private void registerDeleteReceiver() {
        // Registers only once. The receiver is not exported, so broadcasts from other apps do not
        // reach it.
        if (_deleteReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + "." + DeleteReceiver.ACTION_DELETE);
            _deleteReceiver = new DeleteReceiver();
            ContextCompat.registerReceiver(this, _deleteReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterDeleteReceiver() {
        if (_deleteReceiver != null) {
            unregisterReceiver(_deleteReceiver);
            // Cleared so that repeated calls, and a later registerDeleteReceiver, behave
            // correctly.
            _deleteReceiver = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only media-browser binds get the base class binder; any other bind action gets null.
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return null;
    }

    // Browsing is not supported
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // A null root refuses every browser connection.
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Log out what just happen
        Log.i(TAG, "Received start command with intent: " + intent
                + " flags: " + flags
                + " startId: " + startId);

        // Lock foreground if needed for Android 8+
        lockInForegroundIfNeeded();

        // Media button intents are handled by the audio session
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        // Media-button intents keep the service sticky and skip the command handling below.
        if (session.handleMediaIntent(intent) != null) {
            Log.d(TAG, "Received start command from MediaButton and will be handled by MediaButtonReceiver.");
            refreshService();
            return START_STICKY;
        }

        // Do not handle redelivered intents
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            Log.d(TAG, "Received redelivered intent in start command. Stopping foreground service.");
            stopForeground(true);
            return START_NOT_STICKY;
        }

        // Stop the service if needed.
        String action = intent != null ? intent.getAction() : "(null)";
        // Matches the exact unprefixed ACTION_STOP_SERVICE that SimpleServiceUtils.stopService
        // forwards as a start command.
        if (SimpleServiceUtils.ACTION_STOP_SERVICE.equals(action)) {
            Log.d(TAG, "Received intent to stop service in start command. Stopping foreground service.");
            stopForegroundCompat(getNotificationId(), true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Pass the intent to be handled by the service...
        if (handleCommand(intent)) {
            Log.d(TAG, "Received and handled start command: " + action);
            return START_STICKY;
        }

        // The event was not handled, stop the service.
        Log.w(TAG, "Unhandled start command: " + action
                + " Stopping service.");
        stopForegroundCompat(_notificationId, true);
        stopSelf();
        return START_NOT_STICKY;
    }


    @Override
    public void onReceiveAudioSessionEvent(Intent event) {
        if (event == null) {
            return;
        }
        String action = event.getAction();
        if (action == null) {
            return;
        }

        // Extract the playback command if sent
        if (SimpleAudioSession.isPlaybackIntent(event)) {
            handleCommand(event);
        }
        // We need to handle the interruption if it is sent while we are playing
        else if (action.equalsIgnoreCase("AUDIO_SESSION_INTERRUPTED")) {

            // Pass this on to a sub class to handle.
            int type = event.getIntExtra("EXTRA_EXTRA_INTERRUPTION_FLAG", 0);
            boolean handledByChild = onSessionInterrupted(type);

            // If the service isn't handling this, and we are playing, mark the playback
            // as interrupted and stop the player.
            if (!handledByChild && isSessionPlaying()) {
                SimpleAudioSession.sharedInstance(this).setPlaybackInterrupted(true);
                onSessionStop(true);
            }

        }
        // We stop playback if the system tells us to
        else if (action.equalsIgnoreCase("AUDIO_SESSION_BECOMING_NOISY")) {
            if (isSessionPlaying()) {
                onSessionStop(true);
            }
        }
        // Let the sub class duck if this is sent to us
        else if (action.equalsIgnoreCase("AUDIO_SESSION_SHOULD_DUCK")) {
            // The subclass return value is not used here.
            onSessionInterruptedDuck();
        }
        // We should resume playing back from a pause interruption if it ends
        else if (action.equalsIgnoreCase("AUDIO_SESSION_RESUMED")) {
            boolean handledByChild = onSessionInterruptionEnded();
            if (!handledByChild) {
                SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
                // Playback resumes only when the base class itself marked it interrupted. The flag
                // is cleared before playing, so a second resume event does not replay.
                if (session.isPlaybackInterrupted()) {
                    session.setPlaybackInterrupted(false);
                    onSessionPlay(event.getExtras());
                }
            }
        }

    }
}
