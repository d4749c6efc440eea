/*
 * Runs the app's foreground media service around the shared WhiteNoiseEngine. It mirrors engine
 * state into a media notification, a media session and the home-screen widget, and turns session
 * controls, audio-focus changes and broadcasts into engine calls. A WhiteNoiseReceiver listens for
 * system time broadcasts and app-local actions, and most of its branches end in refreshService or
 * in the refresh methods defined here. App bindings are counted in _appClientCount, which,
 * together with engine.isPlaying, drives checkShutdown and the one-second client return timer.
 * Start commands that arrive before the engine is initialized are held and replayed on
 * INIT_COMPLETE, and scene artwork loads asynchronously through ArtworkHolder.
 */
package com.zenvira.whitenoise.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.dd.plist.NSDictionary;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleMediaService;
import com.zenvira.whitenoise.common.media.SimpleRemoteControlReceiver;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.events.Event;

import java.util.Timer;
import java.util.TimerTask;


public class WhiteNoiseService extends SimpleMediaService {

	private static final String TAG = "WhiteNoiseService";

	/**
	 * Created once in registerServiceReceiver and registered both with the context and with
	 * LocalBroadcastManager; null means it is not registered.
	 */
	private WhiteNoiseReceiver _serviceReceiver;

	/**
	 * Created in onCreate and nulled in onDestroy, so loadArtworkIfNeeded and getArtwork must
	 * tolerate null.
	 */
	private ArtworkHolder _artworkHolder;
	/**
	 * Number of app bindings seen through handleOnBind minus unbinds; onUnbind clamps it at zero,
	 * and it never counts MediaBrowserService binds.
	 */
	private int _appClientCount = 0;
	/**
	 * Set from the END_AUDIO_INTERRUPTION broadcast when background audio is not allowed;
	 * resumePlayIfNeeded consumes and clears it on the next bind.
	 */
	private boolean _playOnReturn = false;
	/**
	 * Pending one-second shutdown check; null when no check is scheduled.
	 */
	private Timer _clientReturnTimer;

	/**
	 * Static, so it is shared by every instance of the service and must be set through
	 * setHasWidget before refreshWidget does anything.
	 */
	private static boolean _hasWidget = false;
	/**
	 * Starts empty, so the first non-empty time-zone broadcast always counts as a change and
	 * reschedules timer events.
	 */
	private String _currentTimeZone = "";

	/**
	 * Holds only the most recent command received before initialization; earlier ones are
	 * overwritten and never handled.
	 */
	private Intent _delayedCommand;

	/**
	 * Static and shared across instances; the session play, toggle and stop handlers consult it
	 * before acting on the engine.
	 */
	private static SessionControlInterceptor _controlInterceptor;

	/**
	 * Keeps one artwork bitmap keyed by a tag (the scene uid) and fetches a replacement through
	 * Picasso without blocking; callers compare tag() against the current scene to decide whether
	 * to reload.
	 */
	private static class ArtworkHolder {

		public interface LoadCompleteListener {
			void onArtworkLoaded(Bitmap bitmap);
		}

		private final Context _context;
		private Bitmap _artwork;
		private String _tag = "";
		/**
		 * When false, release only drops the reference, which suits bitmaps owned elsewhere such
		 * as the engine's default media artwork.
		 */
		private boolean _recycle = false;
		private LoadCompleteListener _listener = null;

		/**
		 * Holds a strong reference to the Picasso Target; Picasso keeps targets weakly, so without
		 * this field the callbacks could be garbage-collected before the load finishes.
		 */
		private Target _innerTarget = null;
		private boolean _loading = false;

		public ArtworkHolder(Context context) {
			_context = context;
		}

		public Bitmap bitmap() {
			return _artwork;
		}

		public boolean hasBitmap() {
			return _artwork != null;
		}

		public boolean isLoading() {
			return _loading;
		}

		/**
		 * A repeated request for the tag that is already loading is ignored. A request for a
		 * different tag starts a new load, replacing the target and listener, while the old bitmap
		 * stays available until the new one arrives.
		 */
		public void load(final String tag, final SoundScene scene, int size, boolean blurred, LoadCompleteListener listener) {

			if(scene == null) {
				return;
			}

			if(tag.equals(_tag) && isLoading()) {
				return;
			}

			// The tag is switched before the load completes, so tag() reports the requested scene
			// while bitmap() may still hold the previous one.
			setLoading(true);
			setTag(tag);

			_listener = listener;
			// The callbacks read the _listener field rather than the argument, so whichever
			// listener was set most recently receives the result.
			_innerTarget = new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					ArtworkHolder.this.setBitmap(bitmap);
					ArtworkHolder.this.setLoading(false);
					if(_listener != null) {
						_listener.onArtworkLoaded(bitmap);
					}
				}

				@Override
				public void onBitmapFailed(Exception e, Drawable errorDrawable) {
					// On failure the bitmap is cleared, so getArtwork falls back to the app icon
					// and the listener gets null.
					ArtworkHolder.this.setBitmap(null);
					ArtworkHolder.this.setLoading(false);
					if(_listener != null) {
						_listener.onArtworkLoaded(null);
					}
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {

				}
			};
			SoundInfoUtils.loadThumbnailOfSizeForSceneIntoTarget(_context, scene, size, blurred, _innerTarget);
		}

		/**
		 * Recycles only when recycling was enabled for the current bitmap; the tag is reset to
		 * empty so the next loadArtworkIfNeeded sees a mismatch and reloads.
		 */
		public void release() {
			if(_artwork != null && _recycle) {
				ImageUtils.recycleBitmapIfNeeded(_artwork);
			}
			_tag = "";
			_artwork = null;
		}

		/**
		 * release runs first with the previous bitmap's recycle flag, so callers must change that
		 * flag after calling set.
		 */
		public void set(String tag, Bitmap bitmap) {
			release();
			setTag(tag);
			setBitmap(bitmap);
		}

		public void setBitmap(Bitmap value) {
			this._artwork = value;
		}

		public void setLoading(boolean value) {
			this._loading = value;
		}

		public void setRecycleOnRelease(boolean value) {
			this._recycle = value;
		}

		public void setTag(String value) {
			_tag = value;
		}

		public String tag() {
			return _tag;
		}
	}

	/**
	 * Inner class so its branches can reach the service's state; it receives system broadcasts
	 * from the context and app actions from LocalBroadcastManager.
	 */
	public class WhiteNoiseReceiver extends BroadcastReceiver {

		public static final String TAG = "WNServiceReceiver";
		public static final String ACTION_SERVICE_SHUTDOWN = "com.zenvira.whitenoise.service.shutdown";
		public static final String ACTION_ALARM_SHUTDOWN = "com.zenvira.whitenoise.service.ALARM_SHUTDOWN";
		public static final String ACTION_BACKUP_EVENT_FIRED = "com.zenvira.whitenoise.service.BACKUP_EVENT";

		@Override
		public void onReceive(Context context, Intent intent) {

			// Both can be null when onReceive is called directly rather than by the framework.
			if(context == null || intent == null) {
				return;
			}

			String action = intent.getAction();
			if(action != null) {

				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

				if(action.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED)) {
					WhiteNoiseService.this.refreshService();
				} else if(action.equalsIgnoreCase(ACTION_ALARM_SHUTDOWN)) {
					engine.stopSound();
				} else if(action.equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED)) {

					// Reads the new zone id from the "time-zone" extra of the timezone broadcast;
					// the comparison ignores case.
					String timeZone = intent.getStringExtra("time-zone");
					if (timeZone != null && timeZone.length() > 0) {
						if (!WhiteNoiseService.this._currentTimeZone.equalsIgnoreCase(timeZone)) {
							Log.d(TAG, "Time zone changed from: " + WhiteNoiseService.this._currentTimeZone + " to: " + timeZone + ", recalculating clock events.");
							WhiteNoiseService.this._currentTimeZone = timeZone;

							// Only events tagged as timers whose countdown is zero or less are
							// removed and scheduled again so their trigger time is recomputed;
							// events with a positive countdown keep their schedule.
							for (Event event : engine.getEventScheduler().getEventsWithTag(WhiteNoiseDefs.Event.TAG_TIMER)) {
								if (event.getCountdown() <= 0) {
									engine.unscheduleEvent(event);
									engine.scheduleEvent(event);
								}
							}
						}
					}
				} else if(action.equalsIgnoreCase("INIT_COMPLETE")) {
					// Now it's safe for us to process any incoming commands
					if(WhiteNoiseService.this._delayedCommand != null) {
						Log.i(TAG, "WhiteNoiseEngine init complete, processing delayed start command.");
						// handleCommand runs before _delayedCommand is cleared; because the engine
						// is now initialized it passes straight to the superclass.
						WhiteNoiseService.this.handleCommand(WhiteNoiseService.this._delayedCommand);
						WhiteNoiseService.this._delayedCommand = null;
					} else {
						// With no pending command, the notification still needs rebuilding to
						// replace the loading notification built before initialization.
						WhiteNoiseService.this.refreshNotification();
					}
					// Attempt to resume playing if that is desired
					WhiteNoiseService.this.resumePlayIfNeeded();
				} else if(action.equalsIgnoreCase(ACTION_BACKUP_EVENT_FIRED)) {
					Log.d(TAG, "Backup event triggered.");
					// Asks the scheduler to re-evaluate its events when the backup alarm fires.
					engine.getEventScheduler().updateEvents();
				} else if(action.equalsIgnoreCase("EVENT_SCHEDULER_UPDATE")) {

					WhiteNoiseService.this.refreshService();

					// A missing extra yields -1, which skips the state handling while still
					// refreshing the service.
					int eventState = intent.getIntExtra("eventState", -1);
					if(eventState >= 0) {
						if(eventState == WhiteNoiseDefs.Event.STATE_REMOVED) {
							// Shutdown is only considered when no app is bound, the removed
							// event's "eventAction" (0 when absent) is the stop action, and the
							// event has actually triggered; a cancelled stop event leaves the
							// service running.
							if(!WhiteNoiseService.this.isAppClientBound()) {
								Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.events.Event");
								if(event != null) {
									NSDictionary extras = event.getEventExtras();
									int eventAction = DictionaryObject.getIntForKey(extras, "eventAction", 0);
									if(eventAction == WhiteNoiseDefs.Event.ACTION_STOP) {
										if(event.hasTriggered()) {
											WhiteNoiseService.this.checkShutdown();
										}
									}
								}
							}
						}
					}

				} else if(action.equalsIgnoreCase("EXIT_APP")) {
					// An exit request is ignored while any app client is bound.
					if(!WhiteNoiseService.this.isAppClientBound()) {
						WhiteNoiseService.this.killService();
					}
				} else if(action.equalsIgnoreCase("REFRESH_VIEWS")) {
					WhiteNoiseService.this.refreshService();
					WhiteNoiseService.this.refreshWidget();
					WhiteNoiseService.this.refreshSessionMeta();
					WhiteNoiseService.this.refreshSessionPlaybackState();
					WhiteNoiseService.this.loadArtworkIfNeeded();
				} else if(action.equalsIgnoreCase("END_AUDIO_INTERRUPTION")) {
					// When background audio is allowed, onSessionInterruptionEnded may already
					// have restarted playback, so the isPlaying check keeps this from starting
					// sound twice.
					if(engine.isBGAudioAllowed()) {
						// We can resume on background
						if(!engine.isPlaying()) {
							Log.d(TAG, "Resuming audio after interruption");
							engine.playSound();
						}
					} else {
						// Playback resumes once a client binds again; if none returns in time the service shuts down
						WhiteNoiseService.this._playOnReturn = intent.getBooleanExtra("audio_interrupted",false);
						// Reads the flag that onSessionInterruptionEnded puts in its notification
						// bundle, then removes it from the intent so the same intent cannot set
						// _playOnReturn again.
						intent.removeExtra("audio_interrupted");
						// Without a bound client, the return timer stops the service after one
						// second unless a client binds first; handleOnBind then resumes through
						// _playOnReturn.
						if (!WhiteNoiseService.this.isAppClientBound()) {
							WhiteNoiseService.this.startClientReturnTimer();
						} else {
							if (!engine.isPlaying()) {
								Log.d(TAG, "Resuming audio after interruption");
								engine.playSound();
							}
						}
					}
					// Tells app views to redraw whichever branch was taken.
					engine.notifyApp("REFRESH_VIEWS", null);
				}
			}
		}
	}

	/**
	 * Passing null restores the default engine handling for play, toggle and stop.
	 */
	public static void setSessionControlInterceptor(SessionControlInterceptor interceptor) {
		_controlInterceptor = interceptor;
	}

	public static void setHasWidget(boolean hasWidget) {
		_hasWidget = hasWidget;
	}

	/**
	 * Falls back to the app icon while no artwork is loaded or after the holder is released.
	 */
	protected Bitmap getArtwork() {
		return (_artworkHolder != null && _artworkHolder.hasBitmap()) ? _artworkHolder.bitmap() : Utils.getAppIcon(this);
	}

	/**
	 * Called from onCreate and on REFRESH_VIEWS. It does nothing while an alarm plays, when there
	 * is no scene, or when the holder is gone, and reloads only when no bitmap is held or the held
	 * tag differs from the current scene uid.
	 */
	protected void loadArtworkIfNeeded() {

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

		if(engine.isAlarmPlaying()) {
			return;
		}

		final ScenePlay play = engine.getPlayItem();
		final SoundScene scene = play.scene();
		if(scene == null) {
			return;
		}

		final String uid = scene.uid;

		if(_artworkHolder == null) {
			return;
		}

		if(_artworkHolder.bitmap() == null || !_artworkHolder.tag().equals(uid)) {

			// Engine-supplied artwork wins over a scene thumbnail and is stored without recycling,
			// because the bitmap comes from the engine and stays in its hands.
			final Bitmap mediaArtwork = engine.getDefaultMediaArtwork();
			if (mediaArtwork != null) {
				// We have specific media art to use
				Log.d(TAG, "Using supplied media art.");
				_artworkHolder.set(uid, mediaArtwork);
				_artworkHolder.setRecycleOnRelease(false);
				return;
			}

			// Requests a 256 density-independent size converted to pixels for the current screen.
			final int thumbSize = (int) Utils.getPixelsForDensity(this, 256f);
			Log.d(TAG, "Fetching media art for scene " + scene.name + " size: " + thumbSize);
			// The listener refreshes session metadata, notification and widget only on success; a
			// failed load changes nothing visible because getArtwork already returns the app icon.
			_artworkHolder.load(uid, scene, thumbSize, false, (bitmap) -> {
                if (bitmap != null) {
                    refreshSessionMeta();
                    refreshNotification();
                    refreshWidget();
                }
            });
		}
	}

	/**
	 * Binder handed to app clients; its single exit call tears the whole process down through
	 * killService.
	 */
	private final WNSInterface.Stub mBinder = new WNSInterface.Stub() {

		@Override
		public void exit() throws RemoteException {
			killService();
		}
	};

	private int getAppClientCount() {
		return _appClientCount;
	}

	private boolean isAppClientBound() {
		return getAppClientCount() > 0;
	}

	/**
	 * Builds the media-session action mask. During an alarm only stop and pause are offered.
	 * Otherwise, for example with disable_remote_controls false and allow_play_control true, the
	 * mask is STOP|PAUSE|PLAY; with both false, previous and next are added; with
	 * disable_remote_controls true it stays 0.
	 */
	private long getSupportedSessionControlFlags() {

		long flags = 0;

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if(engine.isAlarmPlaying()) {
			// Only support stop and pause
			flags |= PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
		} else {

			AppSettings settings = AppSettings.sharedInstance(this);
			boolean ignoreRemoteControls = settings.getBooleanForKey("disable_remote_controls", false);
			boolean playOnly = settings.getBooleanForKey("allow_play_control",false);

			if(!ignoreRemoteControls) {
				flags |= PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY;
				if(!playOnly) {
					flags |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
				}
			}
		}

		return flags;
	}

	/**
	 * Idempotent: a second call finds _serviceReceiver set and registers nothing.
	 */
	private void registerServiceReceiver() {

		if(_serviceReceiver == null) {
			_serviceReceiver = new WhiteNoiseReceiver();

			IntentFilter filter = new IntentFilter();
			filter.addAction(WhiteNoiseReceiver.ACTION_SERVICE_SHUTDOWN);
			filter.addAction(WhiteNoiseReceiver.ACTION_ALARM_SHUTDOWN);
			filter.addAction(WhiteNoiseReceiver.ACTION_BACKUP_EVENT_FIRED);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			// System broadcasts are registered with the context. App actions arrive through
			// LocalBroadcastManager, and unregisterServiceReceiver removes both.
			ContextCompat.registerReceiver(this,_serviceReceiver, filter, 4);

			// These actions are only delivered in-process through LocalBroadcastManager, not as
			// system broadcasts.
			IntentFilter appFilter = new IntentFilter();
			appFilter.addAction("REFRESH_VIEWS");
			appFilter.addAction("EVENT_SCHEDULER_UPDATE");
			appFilter.addAction("EXIT_APP");
			appFilter.addAction("ALARM_START");
			appFilter.addAction("BEGIN_AUDIO_INTERRUPTION");
			appFilter.addAction("END_AUDIO_INTERRUPTION");
			appFilter.addAction("INIT_COMPLETE");

			LocalBroadcastManager.getInstance(this).registerReceiver(_serviceReceiver, appFilter);
		}
	}

	/**
	 * Safe to call twice, since the null check guards both unregister calls.
	 */
	private void unregisterServiceReceiver() {
		if(_serviceReceiver != null) {
			unregisterReceiver(_serviceReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(_serviceReceiver);
			_serviceReceiver = null;
		}
	}

	/**
	 * Sends an explicit ACTION_APPWIDGET_UPDATE to the playback widget provider with every placed
	 * widget id; when no widget is placed, nothing is sent.
	 */
	private void refreshWidget() {

		if(_hasWidget) {

			// The provider is named by class-name string, so renaming that class requires updating
			// this string.
			ComponentName widget = new ComponentName(this, "com.zenvira.whitenoise.app.widget.PlaybackWidgetProvider");
			AppWidgetManager manager = AppWidgetManager.getInstance(this);

			int[] ids = manager.getAppWidgetIds(widget);
			if(ids != null && ids.length > 0) {
				Log.d(TAG, "Requesting widget update for " + ids.length + " ids.");
				Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				updateIntent.setComponent(widget);
				updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				sendBroadcast(updateIntent);
			}
		}
	}

	/**
	 * Returns early until the engine is initialized, so on a cold start only the INIT_COMPLETE
	 * branch can resume. Playback restarts when the engine last persisted a playing state and
	 * background audio is allowed, or when _playOnReturn is set, but never over a running alarm.
	 */
	private void resumePlayIfNeeded() {

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if(!engine.isInitialized()) {
			return;
		}

		AppSettings settings = AppSettings.sharedInstance(this);
		boolean lastPlayingState = settings.getBooleanForKey("engine_playing", false);
		boolean isPlaying = engine.isPlaying();
		boolean isAlarmActive = engine.isAlarmPlaying();

		if((lastPlayingState && engine.isBGAudioAllowed()) || _playOnReturn) {
			// Cleared whenever the condition matches, even if the engine is already playing, so a
			// single return resumes at most once.
			_playOnReturn = false;
			if (!isPlaying && !isAlarmActive) {
				// Something is weird, attempt to restart audio
				Log.d(TAG, "Engine was left in an abnormal state and should be playing. Attempting to restart audio. ");
				engine.playSound();
			}
		}
	}

	/**
	 * Shuts down only when no app client is bound and the engine is silent. Since
	 * overrideSessionForeground returns false here, the real shutdown path runs: sound stops,
	 * foreground ends with its notification removed, and stopSelf is called.
	 */
	private void checkShutdown() {

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		boolean clientsBound = isAppClientBound();

		if (!clientsBound && !engine.isPlaying()) {
			// The service is neither bound nor playing, shutdown
			if(overrideSessionForeground()) {
				Log.d(TAG, "Simulating shutdown it was requested to keep service alive. ");
				engine.stopSound();
			} else {
				Log.d(TAG, "Shutting down service, no longer needed.");
				engine.stopSound(false);
				stopForegroundCompat(1000, true);
				stopSelf();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Media browser binds get no interface and are not counted as app clients.
		if("android.media.browse.MediaBrowserService".equals(intent.getAction())) { //The binding is by android.media.browse.MediaBrowserService
			return null;
		} else {
			// This is from binding with the app, use our custom control interface
			handleOnBind(intent);
			return mBinder;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Decremented on every unbind and clamped so the count never goes below zero.
		if(--_appClientCount < 0) {
			_appClientCount = 0;
		}
		// Each unbind may be the last, so the shutdown check runs every time.
		checkShutdown();
		Log.d(TAG, "Client unbind with intent: " + intent + " -- Total number of clients: " + getAppClientCount());
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		// onUnbind returns true, so a client that binds again arrives here, not in onBind.
		if(!"android.media.browse.MediaBrowserService".equals(intent.getAction())) {
			handleOnBind(intent);
		}
	}

	/**
	 * Shared by onBind and onRebind. A new app client cancels any pending return timer, which
	 * keeps the service alive, and gets a chance to resume interrupted or persisted playback.
	 */
	private void handleOnBind(Intent intent) {
		_appClientCount++;
		stopClientReturnTimer();
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if(!engine.isPlaying()) {
			resumePlayIfNeeded();
		}
		Log.d(TAG, "Client bind with intent: " + intent + " -- Total number of clients: " + getAppClientCount());
	}

	/**
	 * Replaces any earlier timer. After 1000 ms, on the Timer's own thread, the service stops
	 * itself if the bound count is still zero.
	 */
	private void startClientReturnTimer() {
		stopClientReturnTimer();
		_clientReturnTimer = new Timer();
		_clientReturnTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(!isAppClientBound()) {
					Log.e(TAG, "Clients has not yet returned, shutting down.");
					stopSelf();
				}
			}
		}, 1000);
	}

	private void stopClientReturnTimer() {
		if(_clientReturnTimer != null) {
			_clientReturnTimer.cancel();
			_clientReturnTimer = null;
		}
	}

	/**
	 * Returning true while uninitialized reports the command as handled even though it only runs
	 * after INIT_COMPLETE replays it through the receiver.
	 */
	@Override
	protected boolean handleCommand(Intent intent) {
		if(!WhiteNoiseEngine.sharedInstance(this).isInitialized()) {
			// Commands are processed once the engine reports INIT_COMPLETE
			Log.i(TAG, "Received start command while initializing, delaying until initialization is complete.");
			_delayedCommand = intent;
			return true;
		}
		return super.handleCommand(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The holder exists before the receiver is registered, so a REFRESH_VIEWS broadcast can
		// load artwork immediately.
		_artworkHolder = new ArtworkHolder(this);
		registerServiceReceiver();

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		engine.startEventUpdateTimer();

		AppSettings settings = AppSettings.sharedInstance(this);
		boolean ignoreRemoteControls = settings.getBooleanForKey("disable_remote_controls", false);
		// Applies the stored remote-control preference to the shared audio session at startup.
		SimpleAudioSession.sharedInstance(this).setIgnoreRemoteControls(ignoreRemoteControls);

		// At this point the engine may not be initialized yet, in which case resumePlayIfNeeded
		// returns early and the INIT_COMPLETE branch retries.
		resumePlayIfNeeded();
		loadArtworkIfNeeded();
		Log.d(TAG, "Service created.");
	}

	@Override
	public void onDestroy() {

		// Unregistering first stops broadcasts from reaching the service while it is being torn
		// down, and cancelling the timer prevents a later stopSelf call.
		unregisterServiceReceiver();
		stopClientReturnTimer();

		if(_artworkHolder != null) {
			_artworkHolder.release();
			_artworkHolder = null;
		}

		// The engine instance outlives the service, so its sound and event timer are stopped
		// explicitly here.
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		engine.stopSound();
		engine.stopEventUpdateTimer();

		super.onDestroy();
		Log.d(TAG, "Service destroyed.");
	}

	/**
	 * Swiping the app away stops playback, removes the foreground notification and stops the
	 * service, even if background audio is allowed.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);
		Log.d(TAG, "Service task removed.");

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if(engine.isPlaying()) {
			// No sneaky background nonsense
			Log.d(TAG, "Stopping sound from task removal.");
			engine.stopSound();
		}
		stopForegroundCompat(getNotificationId(), true);
		stopSelf();
	}

	/**
	 * Builds the notification from current engine state: a loading notification before
	 * initialization, alarm actions (open, dismiss, snooze) during an alarm, and otherwise the
	 * scene title with remote-control actions filtered by the settings.
	 */
	@Override
	protected Notification buildMediaNotification() {

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if(!engine.isInitialized()) {
			return buildLoadingNotification();
		}

		boolean isAlarmPlaying = engine.isAlarmPlaying();
		String name = getString(R.string.app_name);
		// The subtitle describes the next active scheduled event, or is empty when none is active.
		Event event = engine.getEventScheduler().getNextEventWithActive(true);
		String description = event != null ? event.getShortDescription(Utils.is24HourTime(this)) : "";

		AppSettings settings = AppSettings.sharedInstance(this);
		boolean ignoreRemoteControls = settings.getBooleanForKey("disable_remote_controls", false);
		boolean playOnly = settings.getBooleanForKey("allow_play_control",false);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "media");
		builder.setShowWhen(false);
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setContentTitle(name);
		builder.setSubText(description);
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		builder.setAutoCancel(false);
		// The notification can be swiped away only when the foreground state is not needed.
		builder.setOngoing(isForegroundNeeded());

		if(isAlarmPlaying) {

			if(engine.isMusicPlaying()) {
				name = getString(R.string.event_music_alarm);
			} else {
				name = getString(R.string.alarm_activated);
			}

			// Tapping an alarm notification opens the sleep screen, reusing an existing instance
			// when one is on top.
			Intent resultIntent = new Intent();
			resultIntent.setClassName(getPackageName(), "com.zenvira.whitenoise.app.sleep.SleepActivity");
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent resultPendingIntent = PendingIntentCompat.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(resultPendingIntent);

			Intent dismissIntent = new Intent("ALARM_NOTIFICATION_DISMISS");
			dismissIntent.setClassName(getPackageName(), "com.zenvira.whitenoise.app.AlarmReceiver");
			PendingIntent dismissPendingIntent = PendingIntentCompat.getBroadcast(this, 2, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(R.drawable.ic_stat_alarm_dismiss, getString(R.string.dismiss), dismissPendingIntent);

			Intent snoozeIntent = new Intent("ALARM_NOTIFICATION_SNOOZE");
			snoozeIntent.setClassName(getPackageName(), "com.zenvira.whitenoise.app.AlarmReceiver");
			PendingIntent snoozePendingIntent = PendingIntentCompat.getBroadcast(this, 3, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(R.drawable.ic_stat_alarm_snooze, getString(R.string.snooze), snoozePendingIntent);

		} else {

			// Falls back to the engine's playing scene when the play item has none; a mix shows a
			// generic title instead of its own name.
			ScenePlay play = engine.getPlayItem();
			WNSoundsData scene = play.scene();
			if (scene == null) {
				scene = engine.getPlayingScene();
			}

			if (scene != null) {
				if (scene.isMix()) {
					name = getString(R.string.custom_mix);
				} else {
					name = scene.localizedName();
				}
			}

			if(!ignoreRemoteControls) {

				if(!playOnly) {
					PendingIntent previousPi = SimpleRemoteControlReceiver.buildActionIntent(this, 2, "ACTION_PREVIOUS");
					builder.addAction(R.drawable.media_stat_prev, getString(R.string.prev), previousPi);
				}

				// The action order is previous, play/pause, next, which is the order the
				// compact-view indices below depend on.
				PendingIntent playPausePi = SimpleRemoteControlReceiver.buildActionIntent(this, 4, "ACTION_PLAY_PAUSE");
				// The icon shows pause when either the engine or the play item reports playing,
				// while the label follows the engine alone.
				int playPauseIcon = engine.isPlaying() || play.playing() ? R.drawable.media_stat_pause : R.drawable.media_stat_play;
				String label = engine.isPlaying() ? getString(R.string.pause) : getString(R.string.play);
				builder.addAction(playPauseIcon, label, playPausePi);

				if(!playOnly) {
					PendingIntent nextPi = SimpleRemoteControlReceiver.buildActionIntent(this, 3, "ACTION_NEXT");
					builder.addAction(R.drawable.media_stat_next, getString(R.string.next), nextPi);
				}
			}

			Intent launchIntent = Utils.getLauncherIntent(this);
			// Without a launcher intent the notification has no tap action.
			if (launchIntent != null) {
				PendingIntent launchPi = PendingIntentCompat.getActivity(this, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(launchPi);
			}
		}

		// Title and artwork
		builder.setContentTitle(name);
		Bitmap artwork = getArtwork();
		if(artwork != null) {
			builder.setLargeIcon(artwork);
		}

		// MediaStyle is applied only when the shared session has a token, which also links
		// lock-screen and system controls to it.
		MediaSessionCompat.Token session = SimpleAudioSession.sharedInstance(this).getSessionToken();
		if (session != null) {

			MediaStyle style = new MediaStyle();
			builder.setStyle(style);
			style.setMediaSession(session);

			if(!ignoreRemoteControls && !isAlarmPlaying) {
				// With play-only, play/pause is the single action at index 0; otherwise indices 0,
				// 1 and 2 show previous, play/pause and next. During an alarm no compact actions
				// are set.
				if(playOnly) {
					style.setShowActionsInCompactView(0);
				} else {
					style.setShowActionsInCompactView(0, 1, 2);
				}
			}
		}

		String prefix = getPackageName() + ".";
		// Swiping the notification away broadcasts a package-prefixed ACTION_DELETE;
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for it.
		PendingIntent deletePendingIntent = PendingIntentCompat.getBroadcast(this, 5, new Intent(prefix + "ACTION_DELETE"), PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setDeleteIntent(deletePendingIntent);

		return builder.build();
	}

	@Override
	protected boolean isSessionPlaying() {
		return WhiteNoiseEngine.sharedInstance(this).isPlaying();
	}

	@Override
	protected void refreshSessionPlaybackState() {

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);

		// An alarm counts as playing so the session shows STATE_PLAYING with speed 1; otherwise it
		// is paused with speed 0. The position is always 0.
		boolean isPlaying = engine.isPlaying() || engine.isAlarmPlaying();
		session.setSessionPlaybackState(isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, isPlaying ? 1f : 0f, 0, getSupportedSessionControlFlags());
	}

	/**
	 * Returning false means checkShutdown always stops the service for real rather than only
	 * stopping sound.
	 */
	@Override
	protected boolean overrideSessionForeground() {
		return false;
	}

	@Override
	protected boolean onSessionInterruptionEnded() {
		// We gained audio focus again...
		SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
		Log.d(TAG, "Gained audio focus. Should Resume: " + session.isPlaybackInterrupted());
		// Acts only if playback was marked interrupted by onSessionInterrupted. The engine
		// restarts here only when background audio is allowed; otherwise the app decides on
		// END_AUDIO_INTERRUPTION using the flag in the bundle.
		if(session.isPlaybackInterrupted()) {

			WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
			if (engine.isBGAudioAllowed()) {
				// Resume playback only if it's allowed in the background
				Log.d(TAG, "Resuming audio after interruption.");
				engine.playSound();
				refreshService();
			}

			Bundle notificationData = new Bundle();
			notificationData.putBoolean("audio_interrupted", session.isPlaybackInterrupted());
			engine.notifyApp("END_AUDIO_INTERRUPTION", notificationData);
			engine.notifyApp("REFRESH_VIEWS", null);

			// Cleared after the bundle is built, because the bundle reads the same flag.
			session.setPlaybackInterrupted(false);
		}

		return true;
	}

	/**
	 * Returning false leaves duck handling to the superclass.
	 */
	@Override
	protected boolean onSessionInterruptedDuck() {
		return false;
	}

	@Override
	protected boolean onSessionInterrupted(int interruption) {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
		// Stays false unless the engine was playing when a stopping interruption arrived, so an
		// already silent engine is not marked for resume.
		boolean shouldResume = false;
		// While the engine manages the ringer, interruptions are ignored and playback continues.
		if (engine.isManagingRinger()) {
			Log.d(TAG, "Ignoring audio interruption. (Prevent interruptions is enabled.)");
		} else {
			// Only an interruption value of 1 stops playback; any other value leaves it running
			// and leaves the interrupted flag untouched.
			boolean shouldStop = interruption == 1;
			if (shouldStop) {
				shouldResume = engine.isPlaying();
				// The flag records whether to resume, which onSessionInterruptionEnded reads when
				// focus returns.
				session.setPlaybackInterrupted(shouldResume);
			}

			if (shouldResume) {
				engine.stopSound();
				refreshService();

				engine.notifyApp("BEGIN_AUDIO_INTERRUPTION", null);
				engine.notifyApp("REFRESH_VIEWS", null);
			}
		}

		return true;
	}

	/**
	 * Session title comes from the alarm state or the current scene, falling back to the playing
	 * scene when the play item's scene is missing or invalid, and finally to a default string;
	 * artwork goes through getArtwork.
	 */
	@Override
	protected void refreshSessionMeta() {

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);

		String description = Utils.getAppName(this);
		String defaultTitle = getString(R.string.zenvira);
		String name = defaultTitle;
		if(engine.isAlarmPlaying()) {
			name = getString(R.string.alarm_activated);
		} else {
			ScenePlay play = engine.getPlayItem();
			SoundScene scene = play.scene();
			if (scene == null || !scene.valid()) {
				scene = engine.getPlayingScene();
			}

			if(scene != null) {
				name = scene.name;
			}
		}

		session.setSessionMetaInfo(name, defaultTitle, description, getArtwork());
	}

	@Override
	protected void onSessionTogglePlay() {
		Log.d(TAG, "Media Session TogglePlay");
		// Reads the static interceptor once into a local so the null check and the call use the
		// same instance.
		SessionControlInterceptor interceptor = _controlInterceptor;
		// An interceptor returning true consumes the event and the engine is left untouched.
		if(interceptor == null || !interceptor.onSessionTogglePlay()) {
			WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
			if (engine.isPlaying()) {
				engine.stopSound();
			} else {
				engine.playSound();
			}

			refreshService();
		}
	}

	@Override
	protected void onSessionPlay(Bundle extras) {
		Log.d(TAG, "Media Session Play");
		SessionControlInterceptor interceptor = _controlInterceptor;
		if(interceptor == null || !interceptor.onSessionPlay()) {
			WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
			// Play only acts when the engine is silent, so repeated play commands do not restart
			// sound.
			if (!engine.isPlaying()) {
				engine.playSound();
				refreshService();
			}
		}
	}

	@Override
	protected void onSessionStop(boolean force) {
		Log.d(TAG, "Media Session Stop (pause: " + force + ")");
		SessionControlInterceptor interceptor = _controlInterceptor;
		// The force argument is only logged; an intercepted or already silent engine does nothing.
		if(interceptor == null || !interceptor.onSessionStop()) {
			WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
			if (engine.isPlaying()) {
				engine.stopSound();
				refreshService();
			}
		}
	}

	@Override
	protected void onSessionSkipNext() {
		Log.d(TAG, "Media Session Skip Next");
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		// Sound stops before the scene changes, then the next scene is chosen through the engine.
		engine.stopSound(false);
		engine.nextScene(true);
		refreshService();
	}

	@Override
	protected void onSessionSkipPrevious() {
		Log.d(TAG, "Media Session Skip Previous");
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		engine.stopSound(false);
		engine.prevScene(true);
		refreshService();
	}

	/**
	 * Rewind, fast-forward and seek do nothing, since the session never advertises those actions.
	 */
	@Override
	protected void onSessionRewind() {
	}

	@Override
	protected void onSessionFastForward() {
	}

	@Override
	protected void onSessionSeekTo(long time) {
	}

	/**
	 * Implementations return true to take over a session command and skip the engine's default
	 * handling.
	 */
	public static interface SessionControlInterceptor {
		/**
		 * Return false to ignore call and allow default behavior
		 */
		boolean onSessionPlay();
		/**
		 * Return false to ignore call and allow default behavior
		 */
		boolean onSessionTogglePlay();
		/**
		 * Return false to ignore call and allow default behavior
		 */
		boolean onSessionStop();
	}

	/**
	 * Destroys the engine, asks the service to stop, then ends the process with System.exit(0);
	 * work queued by stopSelf may never run, so onDestroy cleanup is not guaranteed.
	 */
	public void killService() {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		engine.destroy();
		stopSelf();
		System.exit(0);
	}

}
