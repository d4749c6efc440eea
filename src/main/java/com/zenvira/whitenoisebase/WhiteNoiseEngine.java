/*
 * Loads the single, mix, favorite and playlist sound lists, the alarm sounds and the saved timers
 * from assets, data files and preferences, tracks which list and index are active, and drives
 * playback through an AudioEngine. Requests from the UI, the media session and audio focus changes
 * all run through playSound, stopSound and playSoundScene, which also refresh the media session
 * display. The EventScheduler reports timer and playlist events to eventSchedulerUpdated, which
 * fades, switches or stops sounds and sets AlarmManager backups for alarms. State is shared
 * through fields of the single instance, through SharedPreferences keys such as soundlist and
 * <list>_index, and through local broadcasts sent by notifyApp. Instances come only from
 * sharedInstance, because the lists stay null until init has run.
 */
package com.zenvira.whitenoisebase;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;

import com.zenvira.library.Event;
import com.zenvira.library.EventScheduler;
import com.zenvira.library.Log;
import com.zenvira.library.MediaSessionHelper;
import com.zenvira.library.Utils;
import com.zenvira.whitenoisebase.app.RemoteControlReceiver;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scheduler callbacks arrive in eventSchedulerUpdated, focus changes in onAudioFocusChange and
 * media button commands in the onSession methods, so all three sources act on the same playback
 * state.
 */
public class WhiteNoiseEngine implements EventScheduler.EventSchedulerListener, AudioManager.OnAudioFocusChangeListener, MediaSessionHelper.MediaSessionListener {

	public static final String TAG = "WhiteNoiseEngine";
	
	// Intent Actions
	public static final String ERROR_AUDIO_FAIL = "com.zenvira.whitenoise.base.ERROR_AUDIO_FAIL";
	/**
	 * These action strings are sent only inside the process through notifyApp, so receivers must
	 * register with LocalBroadcastManager to see them.
	 */
	public static final String ERROR_MISSING_SOUNDS = "com.zenvira.whitenoise.base.ERROR_MISSING_SOUNDS";
	public static final String BEGIN_AUDIO_INTERRUPTION = "com.zenvira.whitenoise.base.BEGIN_AUDIO_INTERRUPTION";
	public static final String END_AUDIO_INTERRUPTION = "com.zenvira.whitenoise.base.END_AUDIO_INTERRUPTION";
	public static final String EVENT_SCHEDULER_UPDATE = "com.zenvira.whitenoise.base.EVENT_SCHEDULER_UPDATE";
	public static final String EVENT_REMOVED = "com.zenvira.whitenoise.base.EVENT_REMOVED";
	public static final String ALARM_STOP = "com.zenvira.whitenoise.base.ALARM_STOP";
	/**
	 * Besides the local broadcast, the package name plus a dot plus this value is the action of
	 * the AlarmManager backup intent for alarm events, built the same way in scheduleBackupEvent
	 * and unscheduleBackupEvent.
	 */
	public static final String ALARM_START = "com.zenvira.whitenoise.base.ALARM_START";
	public static final String REFRESH_VIEWS = "com.zenvira.whitenoise.base.REFRESH_VIEWS";
	public static final String EXIT_APP = "com.zenvira.whitenoise.base.EXIT_APP";
	
	// Sound List Names
    public static final String SOUNDLIST_SINGLES = "sounds";
    /**
     * Each list name is also a SharedPreferences key prefix, so the stored position of a list
     * lives under names such as mixes_index, and soundlist holds the active list's name.
     */
    public static final String SOUNDLIST_MIXES = "mixes";
    public static final String SOUNDLIST_FAVORITES = "favorites";
    public static final String SOUNDLIST_PLAYLIST = "playlist";

	// Event Tags
    public static final int EVENT_TAG_TIMER = 1;
    /**
     * eventSchedulerUpdated routes events by this tag: playlist events go to processPlaylistEvent
     * and timer events to processTimerEvent; events with any other tag are only broadcast.
     */
    public static final int EVENT_TAG_PLAYLIST = 2;

    // Event Alarm Types
    public static final int EVENT_ALARM_TYPE_ALARM = 0;
    /**
     * Read from the eventAlarmType extra of an alarm event; a missing extra is treated as a plain
     * alarm sound.
     */
    public static final int EVENT_ALARM_TYPE_SOUND = 1;
    
	// Event Actions
    public static final int EVENT_ACTION_STOP = 1;
    /**
     * Read from the eventAction int in an event's bundle; processTimerEvent picks its behaviour
     * for each scheduler state from this value.
     */
    public static final int EVENT_ACTION_EXIT = 2;
    public static final int EVENT_ACTION_ALARM = 3;
    public static final int EVENT_ACTION_SOUND = 4;
    public static final int EVENT_ACTION_MIX = 5;
    public static final int EVENT_ACTION_PLAYLIST = 6;
	
	public static final String AWARD_RECORD = "record_sound";
	public static final String AWARD_IMPORT = "import_sound";
	public static final String AWARD_ALARM = "alarm_dismiss";
	public static final String AWARD_TIMER = "create_timer";
	public static final String AWARD_MIX = "create_mix";
	public static final String AWARD_FAVORITES = "add_favorites";
	public static final String AWARD_STOPSOUND = "stop_sound";
	
	// Crossfade timers
	private int PLAYLIST_FADE_TIME = 10;
	
	/**
	 * Application context, so the singleton does not hold an activity alive for its whole
	 * lifetime.
	 */
	private Context mAppContext;
	private AudioEngine mAudioEngine;
	private EventScheduler mScheduler;
	private PlayTimeTracker mPlayTimeTracker;
	private MediaSessionHelper mMediaSessionHelper;
	
	private String mSoundFilter = "";
	
	/**
	 * True only when a focus loss during a call stopped sound that was playing; the next focus
	 * gain resumes playback and clears it.
	 */
	private boolean mAudioInterrupted = false;
	/**
	 * Counts consecutive failed starts; a success resets it, and the third failure in a row sends
	 * ERROR_AUDIO_FAIL and resets it too.
	 */
	private int mAudioErrorCount = 0;

	/**
	 * Fallback position for the singles list when no index has been saved; other lists fall back
	 * to 0.
	 */
	private int mDefaultSound = 0;
	/**
	 * Index into mAlarmSounds, used for backup alarms and when an alarm event names no valid
	 * sound.
	 */
	private int mDefaultAlarm = 0;
	
	private int mMaxSoundsPerMix = 0;
	private int mMaxImports = 0;
	private int mMaxRecordings = 0;
	
	/**
	 * Stored and returned only; no method here checks a list size against these limits.
	 */
	private int mMaxMixes = 100;
	private int mMaxPlaylistItems = 100;
	
	private boolean mAllowMixImport = false;
	private boolean mAllowMixExport = false;
	private boolean mAllowSingleImport = false;
	private boolean mAllowSingleExport = false;
	private boolean mAllowBGAudio = false;
	
	/**
	 * Scene at the active index of the active list, refreshed by setActiveIndex; adjustActiveIndex
	 * uses it to follow the same scene after a list is edited.
	 */
	private SoundScene mActiveScene;
	/**
	 * Last scene handed to playSoundScene, which can be a one-sound wrapper for an alarm that sits
	 * in no list; stopSound does not clear it.
	 */
	private SoundScene mPlayingScene;
	
	/**
	 * Built from assets/sounds.xml on each load; loadSingleScenes merges these into the saved
	 * singles list.
	 */
	private ArrayList<SoundScene> mStockScenes;
	
	// Cache Arrays
	private ArrayList<SoundScene> mSingleScenes;
	/**
	 * Rebuilt from the favorite flags of singles and mixes on every load, so edits to this list
	 * last only until the next loadSounds.
	 */
	private ArrayList<SoundScene> mFavoriteScenes;
	private ArrayList<SoundScene> mMixScenes;
	private ArrayList<SoundScene> mPlaylistScenes;
	
	/**
	 * Singles that failed validation but have not yet reached the missing-count limit; save writes
	 * them back with the singles so they survive restarts, and this list is not cleared by
	 * reloadSounds.
	 */
	private ArrayList<SoundScene> mMissingScenes;
	private ArrayList<SoundInfo> mAlarmSounds;
	/**
	 * Persisted user timers written to timers.xml; the live scheduled events are held separately
	 * by mScheduler.
	 */
	private ArrayList<Event> mTimerEvents;
	
	/**
	 * Kept within the active list's bounds by setActiveIndex and getActiveIndex; it becomes -1
	 * when the active list is empty.
	 */
	private int mActiveIndex;
	private String mActiveList;
	/**
	 * Set from the alarm flag of the last playSoundScene call; it makes stopSound remove triggered
	 * alarm events instead of stopping play-time tracking.
	 */
	private boolean mAlarmActive;
	
	private boolean mInitialized = false;
	
	/**
	 * True only while processPlaylistEvent advances to the next playlist item, so the stopSound
	 * inside playSound keeps the playlist events and fade levels.
	 */
	private boolean mPlaylistWorking = false;
	/**
	 * Fade-in timer of the backup alarm; it is read and replaced under this object's lock because
	 * the timer thread clears it when the fade ends.
	 */
	private Timer mBackupVolumeFader;
	private String mNextAwardId;
	
	/**
	 * Single shared instance; destroy sets it back to null so the next sharedInstance call builds
	 * and loads a new engine.
	 */
	private static WhiteNoiseEngine mEngine = null;

	/**
	 * Set by list edits and cleared when read through haveScenesChanged.
	 */
	private boolean mScenesChanged;
	
	/**
	 * Private so that sharedInstance is the only way in; the constructor only builds helpers and
	 * defaults, and init does the loading.
	 */
	private WhiteNoiseEngine(Context ctx) {
		// Logging is initialised first so the messages written while building the helpers below
		// are captured.
		Log.init(ctx, true);
		Log.d(TAG, "Creating Engine...");
		mInitialized = false;
		mAppContext = ctx.getApplicationContext();
		mSoundFilter = "";
		mMissingScenes = new ArrayList<SoundScene>();
		mScheduler = new EventScheduler();
		mScheduler.addEventSchedulerListener(this);
		mMediaSessionHelper = new MediaSessionHelper(mAppContext);
		mPlayTimeTracker = new PlayTimeTracker(mAppContext);
		mAudioEngine = new AudioEngine(ctx);
		mActiveIndex = 0;
		mActiveList = SOUNDLIST_SINGLES;
		mAlarmActive = false;
		mDefaultSound = 0;
		mDefaultAlarm = 0;

		mMaxSoundsPerMix = 5;
		mMaxImports = 0;

		mAllowSingleExport = false;
		mAllowSingleImport = false;
		mAllowMixExport = false;
		mAllowMixImport = false;
		mAllowBGAudio = false;
		mAudioErrorCount = 0;
		
		// SoundInfoUtils keeps the filter in a static field, so every caller in the process sees
		// the engine's filter; it stays empty until loadConfig sets the configured one.
		SoundInfoUtils.SOUND_FILTER = mSoundFilter;
	}

	/**
	 * Synchronized so two threads calling this first cannot build two engines; init runs file and
	 * asset I/O on the calling thread before the instance is returned.
	 */
	public synchronized static WhiteNoiseEngine sharedInstance(Context ctx) {
		if(mEngine == null) {
			mEngine = new WhiteNoiseEngine(ctx);
			mEngine.init();
		}
		return(mEngine);
	}
	
	/**
	 * Reads optional settings from app resources by name; getIdentifier returns 0 when a resource
	 * is absent, in which case the value from the constructor stays and an error is logged.
	 */
	private void loadConfig() {
    	// Parse remaining configuration values
    	Resources res = mAppContext.getResources();
    	String pkgName = mAppContext.getPackageName();
    	
    	// Sound Filter
    	int itemId = res.getIdentifier("sound_filter", "string", pkgName);
    	// A configured filter also replaces the static filter in SoundInfoUtils through
    	// setSoundFilter.
    	if(itemId != 0) {
    		String filter = res.getString(itemId);
            this.setSoundFilter(filter);
    	} else {
    		Log.e(TAG, "Failed to load filter from config file.");
    	} 
    	
    	// Max Imports
    	itemId = res.getIdentifier("max_imports", "integer", pkgName);
    	if(itemId != 0) {
    		int maxImports = res.getInteger(itemId);
    		this.setMaxImports(maxImports);
    	} else {
    		Log.e(TAG, "Failed to load max imports from config file.");
    	}
    	
    	// Max Recordings
    	itemId = res.getIdentifier("max_recordings", "integer", pkgName);
    	if(itemId != 0) {
    		int maxRecordings = res.getInteger(itemId);
    		this.setMaxRecordings(maxRecordings);
    	} else {
    		Log.e(TAG, "Failed to load max recordings from config file.");
    	}
    	
    	// Default Sound
    	itemId = res.getIdentifier("default_sound", "integer", pkgName);
    	if(itemId != 0) {
    		int defaultSound = res.getInteger(itemId);
    		this.setDefaultSound(defaultSound);
    	} else {
    		Log.e(TAG, "Failed to load default sound from config file.");
    	} 
    	
    	// Default Alarm
    	itemId = res.getIdentifier("default_alarm", "integer", pkgName);
    	if(itemId != 0) {
    		int defaultAlarm = res.getInteger(itemId);
    		this.setDefaultAlarm(defaultAlarm);
    	} else {
    		Log.e(TAG, "Failed to load default alarm from config file.");
    	} 
    	
    	// Single Import
    	itemId = res.getIdentifier("allow_single_import", "bool", pkgName);
    	if(itemId != 0) {
    		mAllowSingleImport = res.getBoolean(itemId);
    	} else {
    		Log.e(TAG, "Failed to load single import from config file.");
    	} 
    	
    	// Single Export
    	itemId = res.getIdentifier("allow_single_export", "bool", pkgName);
    	if(itemId != 0) {
    		mAllowSingleExport = res.getBoolean(itemId);
    	} else {
    		Log.e(TAG, "Failed to load single export from config file.");
    	} 
    	
    	// Mix Import
    	itemId = res.getIdentifier("allow_mix_import", "bool", pkgName);
    	if(itemId != 0) {
    		mAllowMixImport = res.getBoolean(itemId);
    	} else {
    		Log.e(TAG, "Failed to load mix import from config file.");
    	} 
    	
    	// Mix Export
    	itemId = res.getIdentifier("allow_mix_export", "bool", pkgName);
    	if(itemId != 0) {
    		mAllowMixExport = res.getBoolean(itemId);
    	} else {
    		Log.e(TAG, "Failed to load mix export from config file.");
    	}
    	
    	// Allow Background Audio
    	itemId = res.getIdentifier("allow_bg_audio", "bool", pkgName);
    	if(itemId != 0) {
    		mAllowBGAudio = res.getBoolean(itemId);
    	} else {
    		Log.e(TAG, "Failed to load bgaudio from config file.");
    	}
	}
	
	/**
	 * Moves only top-level files from the legacy directory into the current data directory;
	 * subdirectories are skipped, and a failed renameTo, for example across file systems, leaves
	 * the file where it was with only the logged result.
	 */
	private void migrateFiles() {
		// Migrate files from old data dir to new one
		String legacyPath = Utils.getLegacyDataDir(mAppContext);
		File legacyDir = new File(legacyPath);
		String newPath = Utils.getDataDir(mAppContext);
		File[] legacyFiles = legacyDir.listFiles();
		// listFiles returns null when the legacy directory does not exist, in which case nothing
		// is moved.
		if(legacyFiles != null) {
			for(int i = 0; i < legacyFiles.length; i++) {		
				File src = legacyFiles[i];
				if(src.isDirectory()) {
					Log.d(TAG, "Skipping directory " + src);
				} else {			
					File dst = new File(newPath, src.getName());
					boolean result = src.renameTo(dst);
					Log.d(TAG, "Moved file from " + src + " to " + dst + " result=" + result);
				}
			}
		}
	}
	
	/**
	 * Runs once from sharedInstance. Files are moved first so that plist files from the legacy
	 * directory are seen by loadMissingSounds, and config is read before the sounds so the filter
	 * and import limits apply to the loaded lists.
	 */
	public void init() {
		String initStr = Utils.buildInitString(mAppContext);
		Log.d(TAG, "Init WhiteNoiseEngine for " + initStr);
		
		// Move files to the new data dir, then load everything
		migrateFiles();
		loadConfig();
		loadSounds();
		loadAlarms();
		loadTimers();
			
		String soundList = SOUNDLIST_SINGLES;
        String appName = Utils.getAppName(mAppContext).replace(" ", "");
		SharedPreferences prefs = mAppContext.getSharedPreferences(appName, Context.MODE_PRIVATE);
		
		// make sure stateVars are setup correctly
		if(prefs != null) {
			// The saved list name picks which <list>_index key is read below; with nothing saved
			// the singles list is used.
			soundList = prefs.getString("soundlist", SOUNDLIST_SINGLES);
		}
		
		// Set default
		int defaultIndex = 0;
		if(soundList.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
			// Only the singles list starts at the configured default sound; every other list
			// starts at 0.
			defaultIndex = mDefaultSound;
		}
		
		int newIndex = prefs.getInt(soundList + "_index", defaultIndex);
		// The field is set directly first so that setActiveIndex clamps against the restored list;
		// setActiveList then stores this index under the same key, reads it back, clamps it again
		// and records the list name.
		mActiveList = soundList;
		setActiveIndex(newIndex);
		setActiveList(soundList);
		Log.d(TAG, "Loaded: " + 
                    mSingleScenes.size() + " single scenes " +
                    mFavoriteScenes.size() + " favorite scenes " +
                    mMixScenes.size() + " mix scenes " +
                    mPlaylistScenes.size() + " playlist scenes " +
                    mAlarmSounds.size() + " alarm sounds " +
                    mTimerEvents.size() + " timer events.");
		
		// Pushes the saved volume, balance and pitch into the audio engine before anything plays.
		applyVolume();
		applyPitch();
		// Set last, so isInitialized reports true only after every list is loaded.
		mInitialized = true;
	}
	
	public boolean isInitialized() {
		return(mInitialized);
	}
	
	/**
	 * Saves while the lists and active index are still intact, then stops sound and the silent
	 * player and clears scheduled events; afterwards this instance's audio engine and scheduler
	 * are null, so callers must get a new engine from sharedInstance.
	 */
	public void destroy() {
		Log.d(TAG, "Shutting down engine");
		save();
		stopSound();
		mAudioEngine.stopSilence();
		mScheduler.removeEventSchedulerListener(this);
		mScheduler.removeAllEvents();
		mEngine = null;
		mAudioEngine = null;
		mScheduler = null;
	}
	
	public void setNextAwardId(String awardId) {
		// Only stored here; getNextAwardId hands the value back.
		mNextAwardId = awardId;
	}
	
	public int getPlayTime() {
		return mPlayTimeTracker.getPlayTime();
	}
	
	public String getNextAwardId() {
		return mNextAwardId;
	}
	
	/**
	 * Sets both the engine's copy and the static filter in SoundInfoUtils, which the scene checks
	 * use.
	 */
	public void setSoundFilter(String filter) {
		mSoundFilter = filter;
		SoundInfoUtils.SOUND_FILTER = filter;
	}
	
	public void setDefaultSound(int index) {
		mDefaultSound = index;
	}
	
	public void setDefaultAlarm(int index) {
		mDefaultAlarm = index;
	}
	
	public int getDefaultAlarm() {
		return mDefaultAlarm;
	}
	
	/**
	 * Counts, for each scene, how many scenes in the list share its UUID or, when the UUIDs
	 * differ, its filename; the scene itself counts once. A second match removes the scene being
	 * examined, so of two duplicates A and A', A finds A' and is removed, while A' then finds only
	 * itself and stays: the later copy survives.
	 */
	private void removeDuplicateScenes(ArrayList<SoundScene> scenes) {
		Iterator<SoundScene> sIt = scenes.iterator();
		while(sIt.hasNext()) {
			SoundScene s = sIt.next();
			String uuid = s.getUUID();
			String file = s.getFilename();
			
			// Look for duplicates of this scene by UUID or filename.
			int matchCount = 0;
			for(int i = 0; i < scenes.size(); i++) {
				SoundScene scene = scenes.get(i);
				String otherUUID = scene.getUUID();
				String otherFile = scene.getFilename();
				
				// The filename is compared only when the UUIDs differ, so two scenes match on
				// either field alone.
				if(uuid.equals(otherUUID)) {
					matchCount++;
				} else if(file.equals(otherFile)) {
					matchCount++;
				}
				
				if(matchCount > 1) {
					Log.e(TAG, "Removing duplicate sound with id: " + uuid + " filename: " + file);
					// Removing through the iterator keeps the outer loop valid; the inner index
					// loop restarts over the shortened list on the next scene.
					sIt.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Drops scenes that no longer validate. An invalid scene has its missing count raised; at 10
	 * it is dropped for good, otherwise it leaves the list and, when saveMissing is set, waits in
	 * mMissingScenes so save keeps it on disk. A scene that validates again leaves the missing
	 * list and has its count reset.
	 */
	private void filterInvalidScenes(ArrayList<SoundScene> sceneList, boolean saveMissing) {
		if(sceneList == null) {
			Log.e(TAG, "Failed to filter invalid scenes, list is null.");
			return;
		}
		
		Iterator<SoundScene> sIt = sceneList.iterator();
		while(sIt.hasNext()) {
			SoundScene scene = sIt.next();
			
			if(SoundInfoUtils.isValidScene(mAppContext, scene) == false) {
				scene.incrementMissingCount();
			
				// A missing count of 10 means the scene failed validation on ten loads without
				// being found in between, so it is no longer kept.
				if(scene.getMissingCount() >= 10) {	
					Log.e(TAG, "Removing invalid scene " + scene.getLabel() + " (" + scene.getUUID() + ") with missing count of " + scene.getMissingCount());
					sIt.remove();
				} else {
					// The missing list is checked first so that repeated loads do not add the same
					// scene twice.
					if(saveMissing && mMissingScenes.contains(scene) == false) {
						Log.e(TAG, "Moving invalid scene to missing list: " + scene.getLabel() + " (uid=" + scene.getUUID() + " filename=" + scene.getFilename() + ")");
						mMissingScenes.add(scene);
					}
					sIt.remove();
				}
			} else {			
				// If found again, reset missing count and clear from missing scenes
				if(mMissingScenes.contains(scene)) {
					mMissingScenes.remove(scene);
				}
				scene.resetMissingCount();
			}
		}
	}
	
	/**
	 * Merges the stock sounds from assets into the saved singles list: stock scenes not yet saved
	 * are appended at the end, and saved ones keep their position but take the first sound and the
	 * images from the asset copy.
	 */
	private ArrayList<SoundScene> loadSingleScenes() {
		ArrayList<SoundScene> singleScenes = new ArrayList<SoundScene>();
		
		// Load stock sounds from assets/sounds.xml
		ArrayList<SoundInfo> stockSounds = null;
		try {
			InputStream stream = mAppContext.getAssets().open("sounds.xml");
			stockSounds = SoundParser.parseInputStream(mAppContext, stream, "sounds");
		} catch (Exception e) {
			Log.e(TAG, "Failed to open sounds.xml from assets: " + e.getMessage());
			stockSounds = new ArrayList<SoundInfo>();
		}
		
		mStockScenes = new ArrayList<SoundScene>();
		for(SoundInfo info : stockSounds) {
			SoundScene stockScene = new SoundScene(info);
			mStockScenes.add(stockScene);
		}
		
		// Saved singles, including the user's order and any imports and recordings.
		ArrayList<SoundScene> localScenes = SoundParser.parseSoundScenes(mAppContext, SOUNDLIST_SINGLES);
		for(SoundScene stockScene : mStockScenes) {
			// Make sure the local list contains all stock scenes.
			if(localScenes.contains(stockScene) == false) {
				Log.d(TAG, "Adding missing stock scene: " + stockScene.getLabel() + " (" + stockScene.getUUID() + ")");
				
				// All new stock scenes go to the bottom for now
				localScenes.add(stockScene);
			} else {
				// Always replace the sound info with the one from assets
				// but keep position information the same.
				int index = localScenes.indexOf(stockScene);
				SoundScene localScene = localScenes.get(index);
				
				SoundInfo[] stockSoundInfo = stockScene.getAllSounds();
				SoundInfo[] localSoundInfo = localScene.getAllSounds();
				
				// Only the first sound of each scene is swapped; when either side has no sounds
				// the saved scene is left unchanged and an error is logged.
				if(stockSoundInfo.length > 0 && localSoundInfo.length > 0) {
					SoundInfo stockSound = stockSoundInfo[0];
					SoundInfo localSound = localSoundInfo[0];
					
					localScene.removeSound(localSound);
					localScene.addSound(stockSound);
					localScene.setDefaultImage(stockScene.getDefaultImage());
					localScene.setDefaultThumbnail(stockScene.getDefaultThumbnail());
				} else {
					Log.e(TAG, "Failed to update sound scene. Invalid SoundInfo. (stockSounds = " + stockSoundInfo.length + " localSounds = " + localSoundInfo.length);
				}
			}
		}
		
		singleScenes.addAll(localScenes);
		
		return(singleScenes);
	}
	
	/**
	 * Loads a saved list from a data file and drops any scene that filterImports rejects because
	 * of a disallowed file extension.
	 */
	private ArrayList<SoundScene> loadScenesFromFile(String file) {
		ArrayList<SoundScene> loadedScenes = new ArrayList<SoundScene>();
		ArrayList<SoundScene> scenes = SoundParser.parseSoundScenes(mAppContext, file);
		
		// Validate and remove any files that have illegal extensions
		WhiteNoiseShare.filterImports(mAppContext, scenes);
		
		loadedScenes.addAll(scenes);
		return(loadedScenes);
	}
	
	/**
	 * Rebuilds the lists in order: recovered plist scenes are merged before duplicates are removed
	 * and before validation so they are checked too, and favorites are built last from the
	 * filtered lists. Every call replaces the list objects, so references taken earlier become
	 * stale.
	 */
	private void loadSounds() {
		// Load SoundInfo assets and initialize SoundLists
		mSingleScenes = loadSingleScenes();
		mMixScenes = loadScenesFromFile("mixes");
		mPlaylistScenes = loadScenesFromFile("playlist");
		
		// Load sounds from plist files (recovery, import, restore scenario)
		loadMissingSounds(mSingleScenes, 0);
		loadMissingSounds(mMixScenes, 1);
	
		// Only the singles list is de-duplicated here; mixes and playlist items are not.
		removeDuplicateScenes(mSingleScenes);
		
		// Run a full validation
		WhiteNoiseShare.filterImports(mAppContext, mSingleScenes);
		// The import and recording limits are applied to singles only, after the extension check.
		WhiteNoiseShare.filterMaxImports(mAppContext, mSingleScenes);
		WhiteNoiseShare.filterMaxRecordings(mAppContext, mSingleScenes);
		
		// Only invalid singles are kept aside as missing; invalid mixes and playlist items are
		// dropped.
		filterInvalidScenes(mSingleScenes, true);
		filterInvalidScenes(mMixScenes, false);
		filterInvalidScenes(mPlaylistScenes, false);
	
		buildFavoritesList();
		
		// Notify app about any missing sounds
		if(mMissingScenes.size() > 0) {
			// The broadcast carries no extras; receivers read the missing scenes from the engine.
			notifyApp(ERROR_MISSING_SOUNDS, null);
		}
	}
	
	/**
	 * Scans the data directory for plist files and adds each readable, valid and allowed scene of
	 * the wanted content type that the list does not already contain. A scene is skipped when it
	 * fails to parse, has a version above 1 or has a content type other than 0 or 1.
	 */
	private void loadMissingSounds(ArrayList<SoundScene> scenes, int desiredContentType) {
		Log.d(TAG, "Scanning for missing scenes for content type: " + desiredContentType);
		
		// Look for plist files for missing/imported sounds
		String path = Utils.getDataDir(mAppContext); 
        File dataDir = new File(path);
        
        // File filter accepts files that contain ".plist"
        FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// The test is a substring match, so any name containing .plist counts, not just
				// names ending in it.
				return(pathname.getName().contains(".plist"));
			}
		};
        
        File[] files = dataDir.listFiles(filter);
        
        // listFiles returns null when the directory is missing or unreadable; both cases return
        // without changes.
        if(files == null || files.length <= 0) {
        	return;
        }
       
        for(int i = 0; i < files.length; i++) {
            File file = files[i];
            SoundScene scene = SoundParser.parsePropertyList(mAppContext, file);
            
            // Skip files that don't work
            if(scene == null) {
            	continue;
            }
            
            // Skip newer versions
            if(scene.getVersion() > 1) {
            	Log.d(TAG, "Skipping scene with unknown version: " + scene.getVersion());
            	continue;
            }
            
            // Skip scenes with unknown content types
            if(scene.getContentType() != 1 && scene.getContentType() != 0) {
            	Log.d(TAG, "Skipping scene with unknown content type: " + scene.getContentType());
            	continue;
            }
            
            // Make sure this scene should be here and it was a valid import
            if(SoundInfoUtils.isValidScene(mAppContext, scene) && WhiteNoiseShare.validateImport(mAppContext, scene)) {
        		// contains relies on SoundScene.equals, so a scene already in the list is not
        		// added twice.
        		if(scenes.contains(scene) == false) {
        			if(scene.getContentType() == desiredContentType) {
        				Log.d(TAG, "Adding missing SoundScene: " + scene.getLabel() + " (" + scene.getUUID() + ")");
        				scenes.add(scene);
        			}
        		} 
            }
        }
	}
	
	/**
	 * Singles are added before mixes, and a scene flagged in both lists appears once.
	 */
	private void buildFavoritesList() {
    	mFavoriteScenes = new ArrayList<SoundScene>();
    	for(int i = 0; i < mSingleScenes.size(); i++) {
    		SoundScene scene = mSingleScenes.get(i);
    		if(scene.isFavorite() && mFavoriteScenes.contains(scene) == false) {
    			mFavoriteScenes.add(scene);
    		}
    	}
    	for(int i = 0; i < mMixScenes.size(); i++) {
    		SoundScene scene = mMixScenes.get(i);
    		if(scene.isFavorite() && mFavoriteScenes.contains(scene) == false) {
    			mFavoriteScenes.add(scene);
    		}
    	}
    }
	
	public void reloadSounds() {
		// Runs the full loadSounds pass again; the active index is brought back in range lazily by
		// getActiveIndex.
		loadSounds();
	}
	
	/**
	 * Clearing the list and saving removes those scenes from sounds.xml, so they are not offered
	 * for recovery again.
	 */
	public void removeMissingSounds() {
		mMissingScenes.clear();
		save();
	}
	
	private void loadTimers() {
		// A null result from parsing is replaced by an empty list, so later code can rely on the
		// list existing.
		mTimerEvents = TimerParser.parseTimerList(mAppContext, "timers.xml");
		if(mTimerEvents == null) {
			mTimerEvents = new ArrayList<Event>();
		}
	}
	
	/**
	 * The order of alarms.xml defines the indices used by mDefaultAlarm and the eventAlarmIndex
	 * extra; a read failure leaves no alarm sounds.
	 */
	private void loadAlarms() {
		mAlarmSounds = new ArrayList<SoundInfo>();
		ArrayList<SoundInfo> alarms = null;
		try {
			InputStream stream = mAppContext.getAssets().open("alarms.xml");
			alarms = SoundParser.parseInputStream(mAppContext, stream, "sounds");
		} catch (IOException e) {
			Log.e(TAG, "Unable to open alarms.xml: " + e.getMessage());
			alarms = new ArrayList<SoundInfo>();
		}
		mAlarmSounds.addAll(alarms);
	}
	
	/**
	 * Collects the scenes flagged as removable, keeping their order; the input list is not
	 * changed.
	 */
	private ArrayList<SoundScene> extractImports(ArrayList<SoundScene> soundList) {
		ArrayList<SoundScene> imports = new ArrayList<SoundScene>();
        for(Iterator<SoundScene> i = soundList.iterator(); i.hasNext();) {
        	SoundScene s = i.next();
        	if(s.isRemovable()) {
        		imports.add(s);
        	}
        }
        return(imports);
	}
	
	/**
	 * Writes singles together with the missing scenes, mixes, playlist, timers and the active list
	 * and index. Favorites are not written because they are rebuilt from the scenes' favorite
	 * flags on load.
	 */
	public void save() {
		// Save Sounds
		ArrayList<SoundScene> allSingleScenes = new ArrayList<SoundScene>();
		allSingleScenes.addAll(mSingleScenes);
		allSingleScenes.addAll(mMissingScenes);
		
		SoundParser.writeSoundScenes(mAppContext, "sounds.xml", allSingleScenes);
		SoundParser.writeSoundScenes(mAppContext, "mixes.xml", mMixScenes);
		SoundParser.writeSoundScenes(mAppContext, "playlist.xml", mPlaylistScenes);
		
		// Save timers
		ArrayList<Event> timers = new ArrayList<Event>();
		// Snooze events are left out of timers.xml, so they do not come back after a restart.
		for(Event e : mTimerEvents) {
			if(e.isSnoozeEvent() == false) {
				timers.add(e);
			}
		}
		
		TimerParser.writeXML(mAppContext, "timers", timers);
		
		// Save settings
		String appName = Utils.getAppName(mAppContext).replace(" ", "");
		SharedPreferences prefs = mAppContext.getSharedPreferences(appName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// init reads these two values back to restore the list and position.
		editor.putString("soundlist", getActiveList());
		editor.putInt(getActiveList() + "_index", getActiveIndex());
		editor.commit();
	}
	
	public int getMaxSoundsPerMix() {
		return(mMaxSoundsPerMix);
	}
	
	public void setMaxSoundsPerMix(int maxSoundsPerMix) {
		// A limit below 1 becomes 1, so 0 or -3 both give 1; the value is also passed to the audio
		// engine.
		if(maxSoundsPerMix < 1) {
			maxSoundsPerMix = 1;
		}
		mMaxSoundsPerMix = maxSoundsPerMix;
		mAudioEngine.setMaxSounds(mMaxSoundsPerMix);
	}
	
	public void setMaxMixes(int max) {
		mMaxMixes = max;
	}
	
	public int getMaxMixes() {
		return(mMaxMixes);
	}
	
	public void setMaxPlaylistItems(int max) {
		mMaxPlaylistItems = max;
	}
	
	public int getMaxPlaylistItems() {
		return(mMaxPlaylistItems);
	}
	
	public int getMaxImports() {
		return(mMaxImports);
	}
	
	public void setMaxImports(int maxImports) {
		mMaxImports = maxImports;
	}
	
	public void setMaxRecordings(int maxRecordings) {
		mMaxRecordings = maxRecordings;
	}
	
	public int getMaxRecordings() {
		return(mMaxRecordings);
	}
	
	/**
	 * Counts singles whose first sound is a recording; each single scene is expected to hold at
	 * least one sound.
	 */
	public int getRecordingCount() {
		int count = 0;
		SoundScene[] scenes = getScenesForList(SOUNDLIST_SINGLES);
		for(int i = 0; i < scenes.length; i++) {
			 SoundScene scene = scenes[i];
			 SoundInfo sound = scene.getAllSounds()[0];
			 if(sound.isRecording()) {
				 count++;
			 }
		}
		return(count);
	}
	
	public int getImportCount() {
		int count = 0;
		SoundScene[] scenes = getScenesForList(SOUNDLIST_SINGLES);
		for(int i = 0; i < scenes.length; i++) {
			 SoundScene scene = scenes[i];
			 SoundInfo sound = scene.getAllSounds()[0];
			 // Imports are removable sounds that are not recordings, so recordings are counted
			 // only by getRecordingCount.
			 if(sound.isRemovable() && !sound.isRecording()) {
				 count++;
			 }
		}
		return(count);
	}
	
	public boolean isSingleImportingEnabled() {
		return mAllowSingleImport;
	}
	
	public boolean isMixImportingEnabled() {
		return mAllowMixImport;
	}
	
	public boolean isSingleExportingEnabled() {
		return mAllowSingleExport;
	}
	
	public boolean isMixExportingEnabled() {
		return mAllowMixExport;
	}
	
	public void setAllowSingleImporting(boolean singleImport) {
		mAllowSingleImport = singleImport;
	}
	
	public void setAllowSingleExporting(boolean singleExport) {
		mAllowSingleExport = singleExport;
	}
	
	public void setAllowMixImporting(boolean mixImport) {
		mAllowMixImport = mixImport;
	}
	
	public void setAllowMixExporting(boolean mixExport) {
		mAllowMixExport = mixExport;
	}
	
	public void setAllowBGAudio(boolean allow) {
		mAllowBGAudio = allow;
	}
	
	/**
	 * Background audio needs both the configured permission and the user's background_audio
	 * preference, which defaults to true.
	 */
	public boolean isBGAudioAllowed() {
		String bgPref = Utils.getPrefsName(mAppContext);
		boolean allowBgAudio = mAppContext.getSharedPreferences(bgPref, 0).getBoolean("background_audio", true);
		return(mAllowBGAudio && allowBgAudio);
	}
	
	/**
	 * Appends the scene, then moves it from the last slot to the requested position, clamped to
	 * the list. With three scenes and a target of 10, the list grows to four and the target
	 * becomes 3, the slot the scene already holds, so nothing moves; a target of -2 becomes 0.
	 */
	public void insertScene(SoundScene scene, int insertAtIndex, String listName) {
		if(scene == null || listName == null) {
			return;
		}
			
		// Get reference to list and size, adjust index
		ArrayList<SoundScene> sceneList = null;
		if(listName.equalsIgnoreCase(SOUNDLIST_MIXES)) {
			sceneList = mMixScenes;
		} else if(listName.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
			sceneList = mSingleScenes;
		}  else if(listName.equalsIgnoreCase(SOUNDLIST_FAVORITES)) {
			sceneList = mFavoriteScenes;
		} else if(listName.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
			sceneList = mPlaylistScenes;
		}
		
		// Unknown list names change nothing, not even the changed flag or the saved files.
		if(sceneList != null) {
			boolean result = sceneList.add(scene);
			int newIndex = 0;
			if(result) {
				if(insertAtIndex < 0) {
					insertAtIndex = 0;
				} 
				
				// After the add the list already holds the new scene, so the last valid target is
				// size minus one.
				if(insertAtIndex >= sceneList.size()) {
					insertAtIndex = sceneList.size() - 1;
				}
				
				newIndex = insertAtIndex;
				
				// moveSceneInList also shifts the stored active index of this list when the moved
				// range covers it.
				moveSceneInList(sceneList.size()-1, newIndex, listName);
				
			} else {
				Log.e(TAG, "Failed to add scene " + scene.getLabel() + " to list " + listName);
			}
			mScenesChanged = true;
			// The active index is brought back onto the same scene before saving, so the stored
			// position still points to it.
			adjustActiveIndex();
			save();
		}
	}
	
	/**
	 * Appends to the named list; an unknown name only logs an error. The changed flag is set and
	 * the files saved either way.
	 */
	public void addScene(SoundScene scene, String listName) {
		boolean result = false;
		if(listName.equalsIgnoreCase(SOUNDLIST_MIXES)) {
			result = mMixScenes.add(scene);
		} else if(listName.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
			result = mSingleScenes.add(scene);
		}  else if(listName.equalsIgnoreCase(SOUNDLIST_FAVORITES)) {
			result = mFavoriteScenes.add(scene);
		} else if(listName.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
			result = mPlaylistScenes.add(scene);
		}
		
		if(!result) {
			Log.e(TAG, "Failed to add scene " + scene.getLabel() + " to list " + listName);
		}
		mScenesChanged = true;
		adjustActiveIndex();
		save();
	}
	
	public void removeSceneFromList(SoundScene scene, String listName) {
		boolean result = false;
		boolean updatePlaylist = false;
		
		String activeList = getActiveList();
		// The active scene is stopped only when it is removed from the list currently in use;
		// removing it from another list leaves playback alone.
		if(activeList.equalsIgnoreCase(listName)) {
			SoundScene activeScene = getActiveScene();
			if(activeScene != null && scene.equals(activeScene)) {
				// Stop this sound scene and reset to first item
				stopSound();
				setActiveIndex(0);
			}
		}

		if(listName.equalsIgnoreCase(SOUNDLIST_MIXES)) {
			result = mMixScenes.remove(scene);
		} else if(listName.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
			result = mSingleScenes.remove(scene);
		}  else if(listName.equalsIgnoreCase(SOUNDLIST_FAVORITES)) {
			result = mFavoriteScenes.remove(scene);
		} else if(listName.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
			result = mPlaylistScenes.remove(scene);
			// Removing a playlist item may change what plays next, so the playlist events are
			// rebuilt below.
			updatePlaylist = true;
		}

		if(!result) {
			Log.e(TAG, "Failed to remove scene " + scene.getLabel() + " to list " + listName);
		}
		
		mScenesChanged = true;
		adjustActiveIndex();
		
		if(updatePlaylist) {
			// Restarts the current playlist sound when the playlist is playing so the next event
			// is scheduled from the new order.
			recalculatePlaylistEvents();
		}
		
		save();
	}
	
	/**
	 * Removes the scene from every list, not only the active one. With removeFiles, the scene's
	 * plist is deleted and then any data file no longer used by a remaining scene is deleted too,
	 * which can also take the sound files this scene used.
	 */
	public void removeScene(SoundScene scene, boolean removeFiles) {
		SoundScene activeScene = getActiveScene();
		if(activeScene != null && scene.equals(activeScene)) {
			// Stop this sound scene and reset to first item
			stopSound();
			setActiveIndex(0);
		}
		mSingleScenes.remove(scene);
		mMixScenes.remove(scene);
		mFavoriteScenes.remove(scene);
		mPlaylistScenes.remove(scene);
		mScenesChanged = true;
		
		adjustActiveIndex();
		// Saving before deleting files means the lists on disk no longer name the scene when its
		// files go.
		save();
		
		if(removeFiles) {
			// A scene's property list is stored as its filename plus .plist in the data directory.
			String sceneFilename = Utils.getDataDirWithFile(mAppContext, scene.getFilename() + ".plist");
			boolean removed = Utils.fileRemove(sceneFilename);
			if(removed) {
				Log.d(TAG, "Removed plist file for scene: " + scene.getLabel());
			}
			// Runs after the scene has left the lists, so its sound files count as orphaned unless
			// another scene still uses them.
			removeOrphanedFiles();
		}
	}
	
	public void removeScene(SoundScene scene) {
		removeScene(scene, false);
	}
	
	/**
	 * Returns the position of the first scene equal to the given one, or -1 when the scene is null
	 * or not in the list.
	 */
	public int findIndexForScene(SoundScene scene, String listName) {
		
		if(scene == null) {
			return(-1);
		}
		
		SoundScene[] scenes = getScenesForList(listName);
		for(int i = 0; i < scenes.length; i++) {
			SoundScene _scene = scenes[i];
			if(scene.equals(_scene)) {
				return(i);
			}
		}
		return(-1);
	}
	
	/**
	 * Searches singles first and then mixes and returns the first scene with this UUID, or null.
	 */
	public SoundScene findSoundSceneWithId(String soundId) {
		SoundScene[] scenes = getScenesForList(SOUNDLIST_SINGLES);
		for(SoundScene scene : scenes) {
			if(scene.getUUID().equals(soundId)) {
				return(scene);
			}
		}
		scenes = getScenesForList(SOUNDLIST_MIXES);
		for(SoundScene scene : scenes) {
			if(scene.getUUID().equals(soundId)) {
				return(scene);
			}
		}
		return(null);
	}
	
	/**
	 * Looks only in the active list; an index outside it gives null instead of an exception.
	 */
	public SoundScene getSoundSceneAtIndex(int index) {
		SoundScene scene = null;
		SoundScene[] scenes = getScenesForList(getActiveList());
		if(scenes != null && index < scenes.length && index >= 0) {
			scene = scenes[index];
		}
		return(scene);
	}
	
	/**
	 * Returns a new array each call, so callers may keep it, but it goes stale when the list
	 * changes. Singles, mixes and favorites are matched by exact name, the playlist ignoring case,
	 * and any other name gives an empty array.
	 */
	public SoundScene[] getScenesForList(String listName) {
		SoundScene[] scenes;
		
		if(listName.equals(SOUNDLIST_MIXES)) {
			scenes = new SoundScene[mMixScenes.size()];
			scenes = (SoundScene[]) mMixScenes.toArray(scenes);
		} else if(listName.equals(SOUNDLIST_SINGLES)) {
			scenes =  new SoundScene[mSingleScenes.size()];
			scenes = (SoundScene[]) mSingleScenes.toArray(scenes);
		} else if(listName.equals(SOUNDLIST_FAVORITES)) {
			scenes =  new SoundScene[mFavoriteScenes.size()];
			scenes = (SoundScene[]) mFavoriteScenes.toArray(scenes);
		} else if(listName.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
			scenes = new SoundScene[mPlaylistScenes.size()];
			scenes = (SoundScene[]) mPlaylistScenes.toArray(scenes);
		} else {
			scenes =  new SoundScene[0];
		}
			
		return(scenes);
	}
	
	public List<SoundScene> getStockScenes() {
		// Returns the engine's own list, not a copy.
		return(mStockScenes);
	}
	
	public SoundInfo[] getAlarms() {
		SoundInfo[] alarms = new SoundInfo[mAlarmSounds.size()];
		return( (SoundInfo[]) mAlarmSounds.toArray(alarms));
	}
	
	/**
	 * Stores the index of the list being left under its own key, switches to the new list and
	 * restores that list's saved position, clamped to its size, then records the list name.
	 */
	public void setActiveList(String listName) {
		String appName = Utils.getAppName(mAppContext).replace(" ", "");
		SharedPreferences prefs = mAppContext.getSharedPreferences(appName, Context.MODE_PRIVATE);
		
		// Save current list's index
		prefs.edit().putInt(mActiveList + "_index", mActiveIndex).commit();
		
		// Set to new list
		mActiveList = listName;
		
		// Load stored numbers for this list
		int defaultIndex = 0;
		if(mActiveList.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
			defaultIndex = mDefaultSound;
		}
		
		// Adjust for scene count
		int index = prefs.getInt(mActiveList + "_index", defaultIndex);
		// The clamp uses the new list's size, so a position saved when the list was longer lands
		// on its last item.
		SoundScene[] scenes = getScenesForList(mActiveList);
		if(index < 0) {
			index = 0;
		}
		// An empty list makes the index -1, which getActiveScene turns into null.
		if(index >= scenes.length) {
			index = scenes.length - 1;
		}
		setActiveIndex(index);
		
		prefs.edit().putString("soundlist", mActiveList).commit();
	}
	
	public String getActiveList() {
		return(mActiveList);
	}
	
	/**
	 * Returns null when the active list is empty; getActiveIndex keeps the index within range
	 * first.
	 */
	public SoundScene getActiveScene() {
		SoundScene scene = null;
		SoundScene[] scenes = getScenesForList(mActiveList);
		int index = getActiveIndex();
		if(scenes != null && scenes.length > 0) {
			if(index < scenes.length && index >= 0) {
				scene = scenes[index];
			}
		}
		return(scene);
	}
	
	public SoundScene getPlayingScene() {
		return(mPlayingScene);
	}
	
	/**
	 * Uses the position saved in preferences for that list rather than mActiveIndex, so it also
	 * works for lists that are not active.
	 */
	public SoundScene getActiveSceneForList(String listName) {
		SoundScene scene = null;
		SoundScene[] scenes = getScenesForList(listName);
		int index = getActiveIndexForList(listName);
		if(scenes != null && scenes.length > 0) {
			if(index <= scenes.length-1 && index >= 0) {
				scene = scenes[index];
			}
		}
		return(scene);
	}
	
	/**
	 * Clamps the index to the active list and, when the clamp changes it, stores the new value
	 * through setActiveIndex. A list that shrank from 6 to 3 scenes while the index was 5 gives 2.
	 */
	public int getActiveIndex() {
		// check active bounds
		SoundScene[] scenes = getScenesForList(mActiveList);
		
		// always make sure index is valid
		int index = mActiveIndex;
		if(index < 0) {
			index = 0;
		}
		if(index >= scenes.length) {
			index = scenes.length - 1;
		}
		if(index != mActiveIndex) {
			setActiveIndex(index);
		}
		return(mActiveIndex);
	}
	
	/**
	 * Clamps and stores the index and refreshes mActiveScene. For a list of 4 an index of 9
	 * becomes 3 and -2 becomes 0; for an empty list any index becomes -1.
	 */
	public void setActiveIndex(int index) {
		// check active bounds
		SoundScene[] scenes = getScenesForList(mActiveList);
		if(index < 0) {
			index = 0;
		}
		if(index >= scenes.length) {
			index = scenes.length - 1;
		}
		mActiveIndex = index;
		
		String appName = Utils.getAppName(mAppContext).replace(" ", "");
		SharedPreferences prefs = mAppContext.getSharedPreferences(appName, Context.MODE_PRIVATE);
		// Written at once, so a restart returns to this position even without a full save.
		prefs.edit().putInt(mActiveList + "_index", mActiveIndex).commit();
		
		// adjustActiveIndex depends on this to know which scene the index should follow after
		// later list edits.
		mActiveScene = getActiveScene();
	}
	
	/**
	 * Wraps out-of-range values instead of clamping: for a list of 5, -1 becomes 4 and 5 becomes
	 * 0. The stored value for the list is always updated.
	 */
	public void setActiveIndexForList(int activeIndex, String listName) {
		if(activeIndex < 0) {
			activeIndex = getScenesForList(listName).length - 1;
		} else if(activeIndex >= getScenesForList(listName).length) {
			activeIndex = 0;
		}
		
		// mActiveIndex is changed only when the named list is the active one.
		if(mActiveList.equalsIgnoreCase(listName)) {
			setActiveIndex(activeIndex);
		}
		
		String appName = Utils.getAppName(mAppContext).replace(" ", "");
		SharedPreferences prefs = mAppContext.getSharedPreferences(appName, Context.MODE_PRIVATE);
		prefs.edit().putInt(listName + "_index", activeIndex).commit();
	}
	
	/**
	 * Reads only the stored value, with no bounds check, so it can be outside the list after the
	 * list shrinks.
	 */
	public int getActiveIndexForList(String listName) {
		String appName = Utils.getAppName(mAppContext).replace(" ", "");
		int defaultIndex =0;
		if(listName.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
			defaultIndex = mDefaultSound;
		}
		SharedPreferences prefs = mAppContext.getSharedPreferences(appName, Context.MODE_PRIVATE);
		return(prefs.getInt(listName + "_index", defaultIndex));
	}
	
	/**
	 * Copies the per-sound settings of an edited copy onto the matching sounds of the playing
	 * scene and pushes them to the audio engine. It does nothing unless the copy equals the
	 * playing scene, and sounds are matched by UUID ignoring case; sounds without a match are left
	 * alone.
	 */
	public void updateActiveScene(SoundScene scene) {
		if(mPlayingScene == null || mPlayingScene.equals(scene) == false) {
			Log.d(TAG, "Playing scene is null or doesn't match");
			return;
		}
		
		// Copy the incoming sound settings onto the matching sounds of the playing scene
		SoundInfo[] activeSounds = mPlayingScene.getAllSounds();
		SoundInfo[] newSounds = scene.getAllSounds();
		
		// look for matches
		for(SoundInfo info : newSounds) {
			for(SoundInfo activeInfo : activeSounds) {
				if(info.uuid.equalsIgnoreCase(activeInfo.uuid)) {
					activeInfo.setVolume(info.getVolume());
					activeInfo.setXPos(info.getXPos());
					activeInfo.setYPos(info.getYPos());
					activeInfo.setZPos(info.getZPos());
					activeInfo.setSpeed(info.getSpeed());
					activeInfo.setPitch(info.getPitch());
					activeInfo.setRadius(info.getRadius());
					break;
				}
			}
		}
		
		// The engine applies the updated settings to the scene already playing, so no restart is
		// needed.
		mAudioEngine.applySoundSettings(mPlayingScene);
	}
	
	/**
	 * Shifts the items between from and to by one place and drops the moved scene at to, keeping
	 * the list's stored active index on the same scene. For example, moving from 1 to 3 with
	 * active index 3 moves items 2 and 3 up one place, so the active index becomes 2. Any list
	 * name other than singles, mixes or favorites moves within the playlist.
	 */
	public void moveSceneInList(int from, int to, String listName) {
		if(from == to) {
			return;
		}
		
		ArrayList<SoundScene> sceneList;
		if(listName.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
			sceneList = mSingleScenes;
		} else if(listName.equalsIgnoreCase(SOUNDLIST_MIXES)) {
			sceneList = mMixScenes;
		} else if(listName.equalsIgnoreCase(SOUNDLIST_FAVORITES)) {
			sceneList = mFavoriteScenes;
		} else {
			sceneList = mPlaylistScenes;
		}
		
		// The loop walks from from towards to, copying each neighbour one place back towards from.
		int direction = (from < to) ? 1 : -1;
		int end = to;
		
		// Save the active index for this list
		int activeIndex = getActiveIndexForList(listName);
		int newActiveIndex = activeIndex;

		// The moved scene is saved first because the loop overwrites its slot.
		SoundScene from_scene = sceneList.get(from);
	    for (int i = from; i != end; i+=direction) {
	    	sceneList.set(i, sceneList.get(i+direction));
	        
	    	// Adjust active index when needed
	        if ((i+direction) == newActiveIndex) {
	        	newActiveIndex = i;
	        }
	    }
	    sceneList.set(end, from_scene);
	    
	    // When the moved scene itself was active, the index follows it to its new slot.
	    if (from == activeIndex) {
	    	newActiveIndex = to;
	    }
	    
	    // Also writes the stored index for this list and updates mActiveIndex when it is the
	    // active list.
	    setActiveIndexForList(newActiveIndex, listName);
	    
	    mScenesChanged = true;
	    
	    Log.d(TAG, "Moved scene: " + from_scene.getLabel() + "(" + from_scene.getUUID() + ") from: " + from + " to: " + to + " active: " + activeIndex + " newActive: " + newActiveIndex);
	}
	
	/**
	 * Read-and-clear: a second call returns false until another change sets the flag.
	 */
	public boolean haveScenesChanged() {
		boolean lastState = mScenesChanged;
		mScenesChanged = false;
		return(lastState);
	}
	
	public void markScenesChanged() {
		mScenesChanged = true;
	}
	
	/**
	 * After a list edit, moves the active index back onto the scene that was active before, when
	 * that scene is still in the active list; if it is gone the index is left as it is.
	 */
	private void adjustActiveIndex() {
		if (mActiveScene != null) {
			// adjust the active (playing) sound scene
			int activeIndex = getActiveIndex();
			SoundScene activeScene = getSoundSceneAtIndex(activeIndex);
			if(activeScene == null || mActiveScene.equals(activeScene) == false) {
				int index = findIndexForScene(mActiveScene, getActiveList());
				if(index >= 0) {
					Log.d(TAG, "Adjusting active index for " + mActiveScene.getLabel() + " to " + index);
					setActiveIndex(index);
				}
			}
		}
	}
	
	// Volume
	public void applyVolume() {
		// Recalculate volume levels
        String appName = Utils.getAppName(mAppContext).replace(" ", "");
        int volume = 0;
        int balance = 50;        
		SharedPreferences stateVars = mAppContext.getSharedPreferences(appName, Context.MODE_PRIVATE);
		if(stateVars != null) {
			volume = stateVars.getInt("sound_volume", 50);
			balance = stateVars.getInt("sound_balance", 50);
		}
		
		// With no saved values, volume and balance both default to 50; calculateVolumeLevels turns
		// them into left and right gains.
		float[] vol = AudioThread.calculateVolumeLevels(volume, balance);
		mAudioEngine.setStereoVolume(vol[0], vol[1]);
	}
	
	public void applyPitch() {
        // Recalculate pitch
        String appName = Utils.getAppName(mAppContext).replace(" ", "");
        int pitch = 0;  
		
		SharedPreferences stateVars = mAppContext.getSharedPreferences(appName, Context.MODE_PRIVATE);
		if(stateVars != null) {
			pitch = stateVars.getInt("sound_pitch", 50);
		}
		
		// Maps the saved 0 to 100 setting onto -1 to 1: 50 gives 0, 100 gives (50 / 100) × 2 = 1.0
		// and 0 gives -1.0.
		float realPitch = ((float)(pitch - 50) / (float)100) * 2.0f;
		mAudioEngine.setPitch(realPitch);
	}
	
	// Media Session
	public void registerRemoteControls() {
		// When the user disables remote controls no receiver is registered, but the session
		// display below is still refreshed.
		String bgPref = Utils.getPrefsName(mAppContext);
		boolean disableRemoteControls = mAppContext.getSharedPreferences(bgPref, 0).getBoolean("disable_remote_controls", false);
    	
    	if(!disableRemoteControls) {
	    	// The receiver reads this static flag, so registration and unregistration switch media
	    	// button handling for the whole process.
	    	RemoteControlReceiver.IGNORE_MEDIA_EVENTS = false;
	        ComponentName mediaButtonReceiver = new ComponentName(mAppContext.getPackageName(), RemoteControlReceiver.class.getName());
	    	mMediaSessionHelper.registerRemoteControls(mediaButtonReceiver);
	    	mMediaSessionHelper.setMediaSessionListener(this);
    	}
    	updateRemoteClient();
    }
    
    public void unregisterRemoteControls() {
    	RemoteControlReceiver.IGNORE_MEDIA_EVENTS = true;
    	mMediaSessionHelper.unregisterRemoteControls();
    	mMediaSessionHelper.setMediaSessionListener(null);
    }
	
	/**
	 * Shows the active scene's label and picture and its play state, or, while an alarm plays, a
	 * fixed Alarm title with the first alarm sound's picture. It reads the active scene rather
	 * than mPlayingScene, so it shows the list selection.
	 */
	public void updateRemoteClient() {
		String appName = Utils.getAppName(mAppContext);
        SoundScene playingScene = getActiveScene();
        String title = "";
        Bitmap bm = null;
        
        if (!isAlarmPlaying()) {
        	 // next | play/pause | previous
        	 mMediaSessionHelper.setTransportControlFlags(137);
	        if (playingScene != null) {
	            title = playingScene.getLabel();
	            bm = SoundInfoUtils.getPictureForScene(mAppContext, playingScene);
	        }
	        
	        boolean playing = isPlaying();
	        
	        if (playing) {
	        	mMediaSessionHelper.setPlaybackState(1);
	        } else {
	        	mMediaSessionHelper.setPlaybackState(0);
	        }
        } else {

        	// The picture comes from a temporary one-sound scene built around the first alarm
        	// sound.
        	if(mAlarmSounds != null && mAlarmSounds.size() > 0) {
        		SoundInfo alarmSound = mAlarmSounds.get(0);
        		SoundScene alarmScene = new SoundScene(alarmSound);
        		bm = SoundInfoUtils.getPictureForScene(mAppContext, alarmScene);
        	}
        	
        	title = "Alarm";
        	
        	// stop only
        	mMediaSessionHelper.setTransportControlFlags(32);
        	// While an alarm plays the session always reports the playing state.
        	mMediaSessionHelper.setPlaybackState(1);
        }
        
        mMediaSessionHelper.setMediaInfo(title, appName, bm);
	}
	
	public MediaSessionCompat.Token getMediaSessionToken() {
		// Null when there is no helper; otherwise whatever token the helper's session provides.
		return(mMediaSessionHelper == null ? null : mMediaSessionHelper.getSessionToken());
	}
	
	@Override
	public void onSessionTogglePlay() {
		Log.d(TAG, "Media Session TogglePlay");
		if (isPlaying()) {
        	// The stop path skips the remote client update; when playSound runs instead,
        	// playSoundScene updates it.
        	stopSound(false);
        } else {
        	playSound();
        }
		// The UI redraws from the engine state once the REFRESH_VIEWS broadcast arrives.
		notifyApp(REFRESH_VIEWS, null);
	}

	@Override
	public void onSessionPlay() {
		Log.d(TAG, "Media Session Play");
		playSound();
		notifyApp(REFRESH_VIEWS, null);
	}

	@Override
	public void onSessionStop() {
		Log.d(TAG, "Media Session Stop");
		stopSound();
		notifyApp(REFRESH_VIEWS, null);
	}

	@Override
	public void onSessionNext() {
		Log.d(TAG, "Media Session Next");
		// Stopping first ends the current scene before the index moves, and playSound then starts
		// the new active scene.
		stopSound();
		nextSound();
		playSound();
		notifyApp(REFRESH_VIEWS, null);
	}

	@Override
	public void onSessionPrevious() {
		Log.d(TAG, "Media Session Previous");
		stopSound();
		previousSound();
		playSound();
		notifyApp(REFRESH_VIEWS, null);
	}

	@Override
	public void onSessionSeekForward() {
		// Do nothing
	}

	@Override
	public void onSessionSeekBackward() {
		// Do nothing
	}
	
	/**
	 * Reacts only to permanent or transient loss and to gain; a loss that allows ducking is only
	 * logged. On loss, sound stops only when the audio mode or telephony state shows a call or
	 * ringing and the user has not chosen to ignore interruptions.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		String focusState = "Unknown";
		
		switch(focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			focusState = "AUDIOFOCUS_GAIN";
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			focusState = "AUDIOFOCUS_GAIN_TRANSIENT";
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			focusState = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			focusState = "AUDIOFOCUS_LOSS";
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			focusState = "AUDIOFOCUS_LOSS_TRANSIENT";
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			focusState = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
			break;
		}
		
		Log.d(TAG, "AudioFocus changed to " + focusState + "(" + focusChange + ")");
		
		if(focusChange == AudioManager.AUDIOFOCUS_LOSS
			|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			
			// Only stop audio for calls, unless interruptions are ignored
			try {
				String ePref = Utils.getPrefsName(mAppContext);
				boolean ignoreEvents = mAppContext.getSharedPreferences(ePref, 0).getBoolean("ignore_events", false);
				if(ignoreEvents) {
					Log.d(TAG, "Ignoring audio interruption " + focusState + " (ignoreEvents = " + ignoreEvents + ")");
				} else {
					
					AudioManager am = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
					TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
	
					int amMode = am.getMode();
					int tmState = tm.getCallState();
					
					boolean stopAudio = false;
					// The audio manager mode is checked first; the telephony call state is checked
					// only when the mode shows no call or ringtone.
					if(amMode == AudioManager.MODE_IN_CALL || amMode == AudioManager.MODE_RINGTONE) {
						Log.d(TAG, "Lost audio focus. AM state (" + am.getMode() + ")");
						stopAudio = true;
					} else if(tmState == TelephonyManager.CALL_STATE_OFFHOOK || tmState == TelephonyManager.CALL_STATE_RINGING) {
						Log.d(TAG, "Lost audio focus. TM state (" + tm.getCallState() + ")");
						stopAudio = true;
					}
		           
					if(stopAudio) {
						// Recorded before stopping, since isPlaying would report false afterwards;
						// only playback that was actually running is resumed on gain.
						mAudioInterrupted = isPlaying();
						stopSound();			
						
						if(mAudioInterrupted) {
							notifyApp(BEGIN_AUDIO_INTERRUPTION, null);
							notifyApp(REFRESH_VIEWS, null);
						}
					}
				}
			} catch(Exception e) {
				Log.e(TAG, "Error reading audio state: " + e.getMessage());
			}
		} else if(focusChange == AudioManager.AUDIOFOCUS_GAIN || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
			
			Log.d(TAG, "Gained audio focus. Should Resume: " + mAudioInterrupted);
			
			// Without a recorded interruption, a focus gain changes nothing.
			if(mAudioInterrupted) {
			
				// Playback resumes only when background audio is allowed, but the end of the
				// interruption is broadcast either way.
				if(isBGAudioAllowed()) {
					Log.d(TAG, "Resuming audio after interruption.");
					playSound();
				}
				
				Bundle extras = new Bundle();
				extras.putBoolean("audio_interrupted", mAudioInterrupted);
				notifyApp(END_AUDIO_INTERRUPTION, extras);
				notifyApp(REFRESH_VIEWS, null);
				// Cleared after the broadcasts so receivers calling isAudioInterrupted while
				// handling them still see true.
				mAudioInterrupted = false;
			}
		}
	}
	
	public boolean isAudioInterrupted() {
		return(mAudioInterrupted);
	}
	
	public boolean requestAudioFocus() {
		boolean audioFocusGranted = true;
		Log.d(TAG, "Requesting Audio focus");
		//Request audio focus for playback
		AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
               
		// Registers this engine as the focus listener, so later changes arrive in
		// onAudioFocusChange.
		int result = audioManager.requestAudioFocus(this,
		// Use the music stream.
		AudioManager.STREAM_MUSIC,
		// Request permanent focus.
		AudioManager.AUDIOFOCUS_GAIN);
               
		audioFocusGranted = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? true : false;
		Log.d(TAG, "Audio Focus Granted: " + audioFocusGranted);
		return(audioFocusGranted);
	}
	
	public boolean releaseAudioFocus() {
		boolean focusReleased = true;
		Log.d(TAG, "Releasing Audio Focus");
		AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
		// Abandoning with the same listener object ends the focus request made in
		// requestAudioFocus.
		int result = audioManager.abandonAudioFocus(this);
        
		focusReleased = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? true : false;
		Log.d(TAG, "Audio Focus Released: " + focusReleased);
		return(focusReleased);
	}
	
	
	/**
	 * Restarts the active scene from a clean state: stopping ends any current sound and fader, the
	 * silent player stops, and the saved volume and pitch are applied again before the scene
	 * starts.
	 */
	public void playSound() {
		stopSound(false);
		mAudioEngine.stopSilence();
		
		applyVolume();
		applyPitch();
		
		SoundScene active = getActiveScene();
		playSoundScene(active, false);
		
		if(mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
			// In the playlist, each start schedules the event that moves to the next item.
			scheduleNextPlaylistEvent();
		}
	}
	
	/**
	 * Removes every timer event with the alarm action that has already triggered, except the one
	 * passed in, which is compared by reference; a null argument removes them all.
	 */
	private void removeActiveAlarmsExcluding(Event exclude) {
		Event[] events = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
		for(int i = 0; i < events.length; i++) {
			Event event = events[i];
			Bundle extras = event.getBundle();
			int action = extras.getInt("eventAction");
			if(action == EVENT_ACTION_ALARM) {
				if(event.hasTriggered()) {
					if(exclude != event) {
						Log.d(TAG, "Removing active event: " + event);
						mScheduler.removeEvent(event);
					}
				}
			}
		}
	}
	
	/**
	 * Stops the audio engine and, depending on the mode, clears triggered alarms or stops
	 * play-time tracking, cancels the backup alarm fader, keeps the silent player running when
	 * timer events are scheduled, optionally refreshes the media session and, unless a playlist
	 * advance is in progress, drops the playlist events and resets both fade factors to 1.
	 */
	public void stopSound(boolean updateRemoteClient) {
		if(mPlayingScene != null && isPlaying()) {
			Log.d(TAG, "Stopping sound scene: " + mPlayingScene.getLabel());
		}
		
		mAudioEngine.stop();
		
		// Alarm playback is not counted as play time, so only the normal path stops the tracker.
		if(mAlarmActive) {
			mAlarmActive = false;
			
			// When alarms are stopped they should remove any other active alarms
			removeActiveAlarmsExcluding(null);
		} else {
			mPlayTimeTracker.stopTrackingScene();
		}
		
		// Locked because the fader's timer thread may clear the same field.
		synchronized(this) {
			if(mBackupVolumeFader != null) {
				mBackupVolumeFader.cancel();
				mBackupVolumeFader = null;
			}
		}
		
		// Start silent thread only if we have events
		if(hasEvents()) {
			// Only events tagged as timers count; playlist events alone do not start the silent
			// player.
			mAudioEngine.playSilence();
		} 
		
		if(updateRemoteClient) {
			updateRemoteClient();
		}
		
		// processPlaylistEvent sets mPlaylistWorking while it advances, so the playlist events and
		// fade levels survive the stop inside that advance.
		if(!mPlaylistWorking) {
			mScheduler.removeAllEventsWithTag(EVENT_TAG_PLAYLIST);
			mAudioEngine.setMaxFadeFactor(1.0f);
			mAudioEngine.setFadeFactor(1.0f);
		}
	}
	
	public void stopSound() {
		stopSound(true);
	}
	
	/**
	 * Starts the scene through the audio engine with the buffer size from preferences, records it
	 * as the playing scene, counts failures, and for non-alarm scenes starts play-time tracking
	 * and re-aligns the active index. A null scene is logged and ignored.
	 */
	public void playSoundScene(SoundScene sceneToPlay, boolean alarm) {
		if(sceneToPlay == null) {
			Log.e(TAG, "playSoundScene called with null scene");
			return;
		}
		
		mPlayingScene = sceneToPlay;

		float curFade = mAudioEngine.getFadeFactor();
		float maxFade = mAudioEngine.getMaxFadeFactor();
		float pitch = mAudioEngine.getPitch();
		float left = mAudioEngine.getVolumeLeft();
		float right = mAudioEngine.getVolumeRight();

		Log.d(TAG, "Playing sound scene: " + mPlayingScene.getLabel() + " Volume L:" + left + " R:" + right + " Pitch:" + pitch + " fade factor:" + curFade + " max fade factor:" + maxFade);
		
		String pref = Utils.getPrefsName(mAppContext);
		// The buffer size comes from the bufferSize3 preference and defaults to 2.
		int bufferSize = mAppContext.getSharedPreferences(pref, 0).getInt("bufferSize3", 2);
		mAudioEngine.setBufferSize(bufferSize);
		
		mAlarmActive = alarm;
		
		boolean success = mAudioEngine.playSoundScene(sceneToPlay, alarm);
		if(!success) {
			// free memory before the next attempt
			System.gc();
			
			// Three failures in a row, for example fail, fail, fail, send one ERROR_AUDIO_FAIL and
			// reset the count, so the next broadcast needs three more failures.
			mAudioErrorCount++;
			Log.e(TAG, "Failed to initialize one or more AudioThreads! Error count: " + mAudioErrorCount);
			
			if(mAudioErrorCount >= 3) {
				notifyApp(ERROR_AUDIO_FAIL, null);
				mAudioErrorCount = 0;
			}
		} else {
			mAudioErrorCount = 0;
		}
		
		// Alarms are kept out of play-time tracking and do not move the list position.
		if(mAlarmActive == false) {
			mPlayTimeTracker.startTrackingScene(mPlayingScene);
			adjustActiveIndex();
		}
		
		updateRemoteClient();
	}
	
	public void playSoundInfo(SoundInfo infoToPlay, boolean alarm) {
		// Wraps a single sound in a new scene, which then becomes mPlayingScene but belongs to no
		// list.
		SoundScene scene = new SoundScene(infoToPlay);
		playSoundScene(scene, alarm);
	}
	
	public void togglePlay() {
		if (isPlaying()) {
        	stopSound();
        } else {
        	playSound();
        }
	}
	
	/**
	 * Returns the index after the active one, wrapping from the last item to 0; it does not change
	 * the active index.
	 */
	public int getNextIndex() {
		int index = getActiveIndex();
		SoundScene[] scenes = getScenesForList(mActiveList);
		
		int newIndex = index + 1;
		if(newIndex >= scenes.length) {
			newIndex = 0;
		}
	   
		if(newIndex < 0) {
			newIndex = scenes.length - 1;
		}
		
		return(newIndex);
	}
	
	public void nextSound() {
		// Same wrap as getNextIndex but stores the result: with 5 scenes, index 4 becomes 0.
		int index = getActiveIndex();
		SoundScene[] scenes = getScenesForList(mActiveList);
		
		index++;
		if(index >= scenes.length) {
			index = 0;
		}
	   
		if(index < 0) {
			index = scenes.length - 1;
		}
		
		setActiveIndex(index);
	}

	public void previousSound() {
		// Moves back one and wraps: with 5 scenes, index 0 becomes -1 and then 4.
		int index = getActiveIndex();
		SoundScene[] scenes = getScenesForList(mActiveList);
		
		index--;
		if(index >= scenes.length) {
			index = 0;
		}
	   
		if(index < 0) {
			index = scenes.length - 1;
		}
		
		setActiveIndex(index);
	}
	
	/**
	 * Returns the index before the active one with the same wrap as previousSound, without storing
	 * it.
	 */
	public int getPreviousIndex() {
		int index = getActiveIndex();
		SoundScene[] scenes = getScenesForList(mActiveList);
		
		int newIndex = index-1;
		if(newIndex >= scenes.length) {
			newIndex = 0;
		}
	   
		if(newIndex < 0) {
			newIndex = scenes.length - 1;
		}
		return(newIndex);
	}
	
	public boolean isPlaying() {
		return(mAudioEngine.isPlaying());
	}
	
	public boolean isAlarmPlaying() {
		// True only while sound is playing and the last started scene was an alarm.
		return(mAudioEngine.isPlaying() && mAlarmActive);
	}
	
	public void playBackupAlarm() {
		playBackupAlarm(30);
	}
	
	/**
	 * Plays the default alarm sound while a timer raises the volume once a second. The gain at
	 * tick n is n × (100 / fadeInLength) / 100, so with 30 ticks it is 0 at the start, 0.5 at tick
	 * 15 and 1.0 at tick 30, after which the timer stops.
	 */
	public void playBackupAlarm(int fadeInLength) {
		int withFade = fadeInLength;
		synchronized(this) {
			// Any earlier fader is cancelled first so two timers never set the volume at once.
			if(mBackupVolumeFader != null) {
				mBackupVolumeFader.cancel();
				mBackupVolumeFader = null;
			}
		}
		
		// With a fade the alarm starts silent; without one it starts at the user's saved volume.
		if(withFade > 0) {
			// Start silent
			mAudioEngine.setStereoVolume(0, 0);
		} else {
			// Full volume
			applyVolume();
		}
		
		final Timer fader = new Timer();
		synchronized(this) {
			// Stored under the lock so stopSound can cancel it from another thread.
			mBackupVolumeFader = fader;
		}
		// The first tick runs at once and later ones every 1000 ms on the timer's own thread.
		fader.scheduleAtFixedRate(new TimerTask() {
			private int timerShutdown = 0;
			
			@Override
			public void run() {
				// Fade in on backup alarm
				int soundVolume = 100;
				float myStepVolume = (float) soundVolume / (fadeInLength);
	
				float[] vol = new float[2];
				vol[0] = 0;
				vol[1] = 0;
				vol[0] += ((timerShutdown) * myStepVolume) / 100.0f;
				vol[1] += ((timerShutdown) * myStepVolume) / 100.0f;
				mAudioEngine.setStereoVolume(vol[0], vol[1]);
				
				timerShutdown++;
				// The tick after the one that reached full volume cancels the timer; the field is
				// cleared only if it still holds this fader, so a newer fader is not dropped.
				if (timerShutdown > fadeInLength) {
					fader.cancel();
					synchronized(WhiteNoiseEngine.this) {
						if(mBackupVolumeFader == fader) {
							mBackupVolumeFader = null;
						}
					}
				}
			}},
			0,
			1000
		);
		
		// mDefaultAlarm must be a valid index into the alarm sounds loaded from alarms.xml.
		SoundInfo alarmSound = mAlarmSounds.get(mDefaultAlarm);
		playSoundInfo(alarmSound, true);
	}
	
	public AudioEngine getAudioEngine() {
		return(mAudioEngine);
	}
	
	public EventScheduler getEventScheduler() {
		return(mScheduler);
	}
	
	public PlayTimeTracker getPlayTracker() {
		return(mPlayTimeTracker);
	}
	
	/**
	 * Adds to the persisted timer list, keeps it in the order set by Event's comparison and saves;
	 * scheduling is separate, through scheduleEvent.
	 */
	public boolean addEvent(Event evt) {
		boolean success = mTimerEvents.add(evt);
		Collections.sort(mTimerEvents);
		save();
		return(success);
	}
	
	public boolean removeEvent(Event evt) {
		// Only the persisted list changes; an event already scheduled stays scheduled until
		// unscheduleEvent is called.
		boolean success = mTimerEvents.remove(evt);
		Collections.sort(mTimerEvents);
		save();
		return(success);
	}
	
	public void killTimerEvents() {
		Log.d(TAG, "Killing all timers.");
		// Clears every scheduled event, playlist ones included, while the persisted timer list
		// stays.
		mScheduler.removeAllEvents();
	}
	
	public Event[] getTimerEvents() {
		Event[] events = new Event[mTimerEvents.size()];
		mTimerEvents.toArray(events);
		return(events);
	}
	
	public void scheduleEvent(Event event) {
		mScheduler.addEvent(event);
	}
	
	public void unscheduleEvent(Event event) {
		mScheduler.removeEvent(event);
	}
	
	/**
	 * True when any timer-tagged event is scheduled, triggered or not; stopSound and the final
	 * timer state use it to decide on the silent player.
	 */
	public boolean hasEvents() {
		boolean events = false;
		Event[] upcoming = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
		if(upcoming.length > 0) {
			events = true;
		}
		return(events);
	}
	
	/**
	 * True when a stop or exit timer is scheduled and has not yet triggered.
	 */
	public boolean hasSoundTimerEvents() {
		boolean soundEvents = false;
		Event[] upcoming = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
		for(int i = 0; i < upcoming.length; i++) {
			Bundle data = upcoming[i].getBundle();
			int action = data.getInt("eventAction");
			if(action == EVENT_ACTION_EXIT || action == EVENT_ACTION_STOP) {
				if(upcoming[i].hasTriggered() == false) {
					soundEvents = true;
					break;
				}
			}
		}
		return(soundEvents);
	}
	
	/**
	 * True when an alarm or sound timer is scheduled and has not yet triggered.
	 */
	public boolean hasAlarmEvents() {
		boolean soundEvents = false;
		Event[] upcoming = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
		for(int i = 0; i < upcoming.length; i++) {
			Bundle data = upcoming[i].getBundle();
			int action = data.getInt("eventAction");
			if(action == EVENT_ACTION_ALARM || action == EVENT_ACTION_SOUND) {
				if(upcoming[i].hasTriggered() == false) {
					soundEvents = true;
					break;
				}
			}
		}
		return(soundEvents);
	}
	
	public String getNextEventStatusMessage() {
		String message = "";
		
		// Empty when the scheduler reports no next active event; otherwise the event's short
		// description in the user's 12 or 24 hour format.
		Event next = mScheduler.getNextEventWithActive(true);
		if(next != null) {
			boolean is24Hour = Utils.is24HourTime(mAppContext);
			message = next.getShortDescription(is24Hour);
		}
		return(message);
	}
	
	/**
	 * The fade factor is the remaining share of the fade window, so 15 of 30 seconds gives 0.5; a
	 * zero window gives full level instead of a division by zero.
	 */
	public void setFadeFactorWithTimeLeft(int timeLeft, int maxTimeLeft) {
		float fadeFactor;
		if(maxTimeLeft == 0) {
			fadeFactor = 1.0f;
		} else {
			fadeFactor = (float) timeLeft / (float) maxTimeLeft;
		}
		mAudioEngine.setFadeFactor(fadeFactor);
	}
	
	/**
	 * Sets an AlarmManager wake-up 5 seconds after the event's trigger time, carrying the event,
	 * so the event still fires if the in-process scheduler does not. Alarm events use the
	 * package-prefixed ALARM_START action; all others use the service BACKUP_EVENT action.
	 */
	public void scheduleBackupEvent(Event event) {
		// Backup alarms for 5 seconds after the event trigger time
		Calendar backupCal = Calendar.getInstance();
		backupCal.setTime(event.getDate());
		backupCal.add(Calendar.SECOND, 5);

		Log.d(TAG, "Scheduled backup alarm at: " + backupCal.getTime().toString());
		
		// Setup backup alarm
        Intent intent = null;
        if(event.getBundle().getInt("eventAction") == WhiteNoiseEngine.EVENT_ACTION_ALARM) {
        	intent = new Intent(mAppContext.getPackageName() + "." + WhiteNoiseEngine.ALARM_START);
        	intent.putExtra(Event.class.getCanonicalName(), event);
        } else {
        	intent = new Intent("com.zenvira.whitenoise.service.BACKUP_EVENT");
        	intent.putExtra(Event.class.getCanonicalName(), event);
        }
    
        Log.d(TAG, "Alarm backup intent = " + intent);
        
        // Pending intents match on the action and ignore extras, and the request code is always 0,
        // so a new backup for the same action replaces the earlier one; only one backup per action
        // can be pending.
        PendingIntent sender = PendingIntent.getBroadcast(mAppContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, backupCal.getTimeInMillis(), sender);
	}
	
	/**
	 * Builds the same action and request code as scheduleBackupEvent so the pending intent matches
	 * and AlarmManager cancels it.
	 */
	public void unscheduleBackupEvent(Event event) {
		Log.d(TAG, "Unregistering event from alarm manager.");
		Intent takeOverIntent = null;
		if(event.getBundle().getInt("eventAction") == WhiteNoiseEngine.EVENT_ACTION_ALARM) {
			takeOverIntent = new Intent(mAppContext.getPackageName() + "." + WhiteNoiseEngine.ALARM_START);
			takeOverIntent.putExtra(Event.class.getCanonicalName(), event);
		} else {
			takeOverIntent = new Intent("com.zenvira.whitenoise.service.BACKUP_EVENT");
			takeOverIntent.putExtra(Event.class.getCanonicalName(), event);
		}
	
		PendingIntent takeOverAlarmIntent = PendingIntent.getBroadcast(mAppContext, 0, takeOverIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager takeOverAm = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
		takeOverAm.cancel(takeOverAlarmIntent);
	}
	
	/**
	 * Deletes files in the data directory that no sound in singles, favorites, mixes or missing
	 * scenes uses. It stops early if the lists are not loaded yet, so a half-loaded engine cannot
	 * delete files.
	 */
	private void removeOrphanedFiles() {
		if(mSingleScenes == null || mFavoriteScenes == null || mMixScenes == null) {
			Log.d(TAG, "Skipping clean, all sounds not yet loaded.");
			return;
		}
		
		// Use this to ignore files that are part of the app, not imports or recordings
		String[] ignore_list = {
			".nomedia",
			"cache",
			"files",
				
			// Old app files
			"log.txt",
			"log2.txt",
			"recording.jpg",
			"recording.wnd",
			"recording.wav",	
		};
		
		String soundDir = Utils.getDataDir(mAppContext);
		File sounds = new File(soundDir);
		// listFiles returns null when the directory cannot be read, and then nothing is deleted.
		File[] soundFiles = sounds.listFiles();
		if(soundFiles == null) {
			return;
		}
		
		ArrayList<SoundInfo> allSounds = new ArrayList<SoundInfo>();
		for(int i = 0; i < mSingleScenes.size(); i++) {
			SoundScene scene = mSingleScenes.get(i);
			SoundInfo[] sounds_in_scene = scene.getAllSounds();
			for(int j = 0; j < sounds_in_scene.length; j++) {
				allSounds.add(sounds_in_scene[j]);
			}
		}
		for(int i = 0; i < mFavoriteScenes.size(); i++) {
			SoundScene scene = mFavoriteScenes.get(i);
			SoundInfo[] sounds_in_scene = scene.getAllSounds();
			for(int j = 0; j < sounds_in_scene.length; j++) {
				allSounds.add(sounds_in_scene[j]);
			}
		}
		for(int i = 0; i < mMixScenes.size(); i++) {
			SoundScene scene = mMixScenes.get(i);
			SoundInfo[] sounds_in_scene = scene.getAllSounds();
			for(int j = 0; j < sounds_in_scene.length; j++) {
				allSounds.add(sounds_in_scene[j]);
			}
		}
		for(int i = 0; i < mMissingScenes.size(); i++) {
			SoundScene scene = mMissingScenes.get(i);
			SoundInfo[] sounds_in_scene = scene.getAllSounds();
			for(int j = 0; j < sounds_in_scene.length; j++) {
				allSounds.add(sounds_in_scene[j]);
			}
		}
		
		// Checking each file against the list of sounds in our lists
		for(File file : soundFiles) {
			boolean should_ignore = false;
			for(String ignore : ignore_list) {
				// Names on the ignore list are skipped, ignoring case.
				if(file.getName().equalsIgnoreCase(ignore)) {
					should_ignore = true;
					break;
				}
			}
			
			if(should_ignore) {
				continue;
			}
			
			// Search all our lists for a sound whose filename is part of this file's name
			boolean is_being_used = false;
			for(SoundInfo info : allSounds) {
				// A file counts as used when its name contains any sound's filename, so for a
				// sound filename abc both abc.ogg and abc.plist are kept.
				if(file.getName().contains(info.filename)) {
					is_being_used = true;
					break;
				}
			}
			
			if(is_being_used == false) {
				Log.d(TAG, file.getName() + " is orphaned, removing.");
				file.delete();
			}
		}
	}

	/**
	 * Sends the action with the optional extras through LocalBroadcastManager, so only receivers
	 * in this process get it.
	 */
	public void notifyApp(String action, Bundle extras) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mAppContext);
		Intent packageIntent = new Intent(action);
		
		if(extras != null) {
			packageIntent.putExtras(extras);
		}
		
		lbm.sendBroadcast(packageIntent);
	}
	
	/**
	 * Schedules one playlist event timed to the active item's play length: it leads to the next
	 * item or, for the last item, to the end of the playlist. It only does this while the playlist
	 * is the active list and has an active scene.
	 */
	private void scheduleNextPlaylistEvent() {
		// Calculate next event based on when this one expires
		if(mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST) == false) {
			Log.d(TAG, "Skipping scheduling nextPlayListEvent, not Playlist category.");
			return;
		}

		SoundScene scene = getActiveScene();
		if(scene == null) {
			Log.d(TAG, "Scheduling playlist event failed to retrieve the active scene.");
			return;
		}
		
		// Active sound has now just begun playing
		int pos = getActiveIndex();
		
		// determine length of playing scene
		int length = scene.getPlayLength();
		// Lengths outside 60 to 86400 seconds fall back to 600: a 30 second item is treated as 10
		// minutes.
		if(length < 60 || length > 86400) {
			// must be at least 1 minute and at most 24 hours
			length = 600;
		}
		
		// The two fade values given to the Event are PLAYLIST_FADE_TIME + 1 = 11 and
		// PLAYLIST_FADE_TIME = 10 seconds.
		if(pos >= 0 && pos + 1 < mPlaylistScenes.size()) {
			// playing a normal sound within the list. Schedule next sound.
			SoundScene next = mPlaylistScenes.get(pos+1);
			// the playlist event with Fade-In and Fade-Out. Crossfade is  (10 seconds + 1)
			Event playlistEvent = new Event(length, next.getLabel(), EVENT_TAG_PLAYLIST, PLAYLIST_FADE_TIME+1, PLAYLIST_FADE_TIME);
			mScheduler.addEvent(playlistEvent);
		} else {
			if(pos == mPlaylistScenes.size()-1){
				// playlist will end after this sound, need to consider looping or stop alert
				boolean looping = mAppContext.getSharedPreferences(Utils.getPrefsName(mAppContext), 0).getBoolean("loop_playlist", false);
				// For the last item the post-alert window is 10 seconds only when the playlist
				// loops; otherwise it is 0.
				int postAlert = (looping ? PLAYLIST_FADE_TIME : 0);
				Event playlistEvent = new Event(length, "End of Playlist", EVENT_TAG_PLAYLIST, PLAYLIST_FADE_TIME+1, postAlert);
				mScheduler.addEvent(playlistEvent);
			} else {
				Log.d(TAG, "Unable to determine the next playlist event.");
			}
		}
	}
	
	/**
	 * Restarts the current playlist item, which reschedules its next event; nothing happens unless
	 * the playlist is the active list and sound is playing.
	 */
	public void recalculatePlaylistEvents() {
		if(!isPlaying()) {
			return;
		}
		if(mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST) == false) {
			return;
		}
		
		// Restart the current playlist sound
		stopSound();
		playSound();
	}
	
	/**
	 * Sound and mix events are valid only while their target scene can be found among singles or
	 * mixes; events with other actions are always valid.
	 */
	public boolean isEventValid(Event event) {
		Bundle data = event.getBundle();
		int action = data.getInt("eventAction");
		if(action == EVENT_ACTION_SOUND || action == EVENT_ACTION_MIX) {
			String soundId = data.getString("eventSoundId");
			if(soundId == null) { 
				soundId = "";
			}
			SoundScene matchingScene = findSoundSceneWithId(soundId);
			if(matchingScene == null) {
				return(false);
			}
		}
		return(true);
	}
	
	/**
	 * Removes timers whose target sound is gone from both the persisted list and the scheduler and
	 * sends one EVENT_REMOVED for the whole pass. The persisted list is not saved here.
	 */
	public boolean validateTimers() {
		boolean removedEvent = false;
		Iterator<Event> eIt = mTimerEvents.iterator();
		while(eIt.hasNext()) {
			Event event = eIt.next();
			if(isEventValid(event) == false) {
				Log.d(TAG, "Removing invalid event: " + event.getDescription());
				unscheduleEvent(event);
				eIt.remove();
				removedEvent = true;
			}
		}
		if(removedEvent) {
			notifyApp(EVENT_REMOVED, null);
		}
		return(removedEvent);
	}
	
	/**
	 * Re-arms repeating clock timers, those with no countdown, that are not running and are
	 * flagged for the scheduler, recalculating their trigger time first.
	 */
	public void refreshClockTimers() {
		// Re-add clock events that should repeat back to the scheduler, 
		// recalculating their trigger date first.
		int total = 0;
		List<Event> timers = mTimerEvents;
		for(int i = 0; i < timers.size(); i++) {
			Event event = timers.get(i);
			if(event.getCountdown() <= 0 && event.shouldAddToScheduler() && !event.isRunning()) {
				event.recalculate();
				mScheduler.addEvent(event);
				total++;
			}
		}
		Log.d(TAG, "Scheduled " + total + " repeating clock timers.");
	}
	
	/**
	 * Same as refreshClockTimers but for timers with a positive countdown.
	 */
	public void refreshDurationTimers() {
		// Re-add duration events that should repeat back to the scheduler, 
		// recalculating their trigger date first.
		int total = 0;
		List<Event> timers = mTimerEvents;
		for(int i = 0; i < timers.size(); i++) {
			Event event = timers.get(i);
			if(event.getCountdown() > 0 && event.shouldAddToScheduler() && !event.isRunning()) {
				event.recalculate();
				mScheduler.addEvent(event);
				total++;
			}
		}
		Log.d(TAG, "Scheduled " + total + " repeating duration timers.");
	}
	
	/**
	 * Handles the playlist event that leads from one item to the next. States 0 and 2 set the
	 * fade-out and fade-in levels, state 1 starts the next item or stops at the end, and state 3
	 * restores the fade level.
	 */
	private void processPlaylistEvent(Event event, int eventState) {
		// Special playlist trigger
		switch(eventState) {
		case 0:
			// Scheduler landed inside "pre alert" time window, start crossfade
			int fadeFactor = PLAYLIST_FADE_TIME + event.getTimeLeftToPreTrigger();
			setFadeFactorWithTimeLeft(fadeFactor, PLAYLIST_FADE_TIME);
			break;
		case 1:
			// Scheduler finished "pre alert" time start next sound (if playing playlist)
			if(mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST) && mAudioEngine.isPlaying()) {
				// stop any existing scenes, start next playlist sound
				boolean looping = mAppContext.getSharedPreferences(Utils.getPrefsName(mAppContext), 0).getBoolean("loop_playlist", false);	
				SoundScene[] scenes = getScenesForList(SOUNDLIST_PLAYLIST);
				int index = getActiveIndex();
				int nextPlaylistIndex = index + 1;
				
				// Without looping, running past the last item stops playback; mPlaylistWorking is
				// false there so the stop also clears playlist events and fades.
				if(nextPlaylistIndex >= scenes.length && !looping) {
					// Stop silently
					mPlaylistWorking = false;
					stopSound();
					
				} else {
					// Trigger next item in playlist
					mPlaylistWorking = true;
					// With looping the next index wraps to 0. The flag set just above keeps the
					// stopSound inside playSound from clearing the playlist state while the next
					// item starts.
					if(looping && nextPlaylistIndex >= scenes.length) {
						nextPlaylistIndex = 0;
					}
					setActiveIndex(nextPlaylistIndex);
					// playSound stops existing playlist
					playSound();
					mPlaylistWorking = false;
				}
				notifyApp(REFRESH_VIEWS, null);
			} else {
				// clean up events that shouldn't be running
				mScheduler.removeAllEventsWithTag(EVENT_TAG_PLAYLIST);
			}
			break;
		case 2:
			// Scheduler landed inside "post alert" time window, 
			fadeFactor = PLAYLIST_FADE_TIME - event.getTimeLeftToComplete();
			setFadeFactorWithTimeLeft(fadeFactor, PLAYLIST_FADE_TIME);
			break;
		case 3:
			// Scheduler finished "post alert" time 
			if(mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST) == false || event.getPostAlert() == 0) {
				mAudioEngine.setFadeFactor(mAudioEngine.getMaxFadeFactor());
			}
			break;
		}
	}
	
	/**
	 * Handles a user timer for one scheduler state: 4 sets up the alarm backup and silent player,
	 * 0 fades out before the trigger, 1 performs the action, 2 fades the new sound in, and 3
	 * clears up and re-arms repeating timers.
	 */
	private void processTimerEvent(Event event, int eventState) {
		// Otherwise perform event actions when pre or postAlert time has completed
		Bundle extras = event.getBundle();
		int eventAction = extras.getInt("eventAction");
		
		switch(eventState) {
			case 4:
				// Alarms get a backup in the alarm manager; keep the silent player running
				if(eventAction == EVENT_ACTION_ALARM) {
					scheduleBackupEvent(event);
				}
				// The silent player is started only when nothing audible is playing.
				if(!isPlaying()) {
					mAudioEngine.playSilence();
				}
				break;
			case 0:
				// Enter exit/stop/sound/mix/playlist prealert time, set the fade to the correct level
				if(eventAction == EVENT_ACTION_EXIT || eventAction == EVENT_ACTION_STOP || eventAction == EVENT_ACTION_SOUND || eventAction == EVENT_ACTION_MIX || eventAction == EVENT_ACTION_PLAYLIST) {
					// The fade window defaults to 30 seconds when the event has no eventFade
					// value.
					int timerFade = event.getBundle().getInt("eventFade", 30);
					
					if(timerFade != 0) {
						// With a 30 second fade and 12 seconds left, the level is 12 / 30 = 0.4;
						// the maximum is only lowered, so when two timers overlap the lower level
						// wins.
						float newPotentialFadeFactor = (float) event.getTimeLeftToTrigger() / (float) timerFade;
						if(newPotentialFadeFactor < mAudioEngine.getMaxFadeFactor()) {
							// Let the other timer start below the level of this one
							mAudioEngine.setMaxFadeFactor(newPotentialFadeFactor);
						}
					}
						
					setFadeFactorWithTimeLeft((int) event.getTimeLeftToTrigger(), timerFade);
				}
				break;
			case 1:
				// Timer should stop, exit or alarm
				if(eventAction == EVENT_ACTION_STOP) {
					stopSound();
					notifyApp(REFRESH_VIEWS, null);
				} else if(eventAction == EVENT_ACTION_EXIT) {
					stopSound();
					
					// Go back to the title/welcome screen when the sound has stopped
					notifyApp(EXIT_APP, null);
				} else if(eventAction == EVENT_ACTION_ALARM) {
					// Clear out all active alarms when a new one starts
					if(mAlarmActive) {
						// A new alarm first removes every other triggered alarm, keeping this
						// event.
						removeActiveAlarmsExcluding(event);
						mAlarmActive = false;
					}
					
					stopSound();
					
					// The in-process scheduler reached the trigger, so the backup broadcast is no
					// longer needed.
					unscheduleBackupEvent(event);
					
					// reset fade factors
					mAudioEngine.setMaxFadeFactor(1.0f);
					mAudioEngine.setFadeFactor(1.0f);
					
					// fade up/down if needed
					int fade = event.getBundle().getInt("eventFade", 30);
					// A non-zero fade starts the alarm silent, and state 2 raises it; with no fade
					// the alarm starts at full level.
					if(fade != 0) {
						mAudioEngine.setFadeFactor(0.0f);
					} else {// Reset fade, if one exists, it will be setup
						mAudioEngine.setFadeFactor(1.0f);
					}
					
					int alarmType = extras.getInt("eventAlarmType", EVENT_ALARM_TYPE_ALARM);
					if(alarmType == EVENT_ALARM_TYPE_ALARM) {
						// eventAlarmIndex must be a valid index into the alarm sounds; without it
						// the default alarm is used.
						int sound = extras.getInt("eventAlarmIndex", mDefaultAlarm);
						SoundInfo alarmSound = mAlarmSounds.get(sound);
						playSoundInfo(alarmSound, true);
					} else if(alarmType == EVENT_ALARM_TYPE_SOUND) {
						String soundId = extras.getString("eventSoundId");
						if(soundId == null) { 
							soundId = "";
						}
						// If the chosen scene no longer exists, the default alarm sound plays
						// instead.
						SoundScene match = findSoundSceneWithId(soundId);
						if(match != null) {
							playSoundScene(match, true);
						} else {
							SoundInfo alarmSound = mAlarmSounds.get(mDefaultAlarm);
							playSoundInfo(alarmSound, true);
						}
					}
					
					Bundle eventBundle = new Bundle();
					eventBundle.putParcelable(Event.class.getCanonicalName(), event);
					notifyApp(ALARM_START, eventBundle);
				} else if(eventAction == EVENT_ACTION_SOUND || eventAction == EVENT_ACTION_MIX) {
					stopSound();
					
					// fade up/down if needed
					int fade = event.getBundle().getInt("eventFade", 30);
					if(fade != 0) {
						mAudioEngine.setFadeFactor(0.0f);
					} else {// Reset fade, if one exists, it will be setup
						mAudioEngine.setFadeFactor(1.0f);
					}
					
					String soundId = event.getBundle().getString("eventSoundId");
					if(soundId == null) { 
						soundId = "";
					}
					SoundScene focusedScene = findSoundSceneWithId(soundId);
					if(focusedScene != null) {
						String appName = Utils.getAppName(mAppContext).replace(" ", "");
						SharedPreferences stateVars = mAppContext.getSharedPreferences(appName, Context.MODE_PRIVATE);
						String listName = SOUNDLIST_SINGLES;
						if(eventAction == EVENT_ACTION_MIX) {
							listName = SOUNDLIST_MIXES;
						}
						// The target list follows the action: mix events look in mixes, sound
						// events in singles.
						int newIndex = findIndexForScene(focusedScene, listName);
						
						stateVars.edit().putString("soundlist", listName).commit();
						stateVars.edit().putInt(listName + "_index", newIndex).commit();
						
						// setActiveList first writes the old list's current index back to
						// preferences, which replaces the value just stored when the list is
						// unchanged, so setActiveIndex afterwards is what sets the final position.
						setActiveList(listName);
						setActiveIndex(newIndex);
						playSoundScene(focusedScene, false);
					} else {
						// Reset fade
						mAudioEngine.setMaxFadeFactor(1.0f);
						mAudioEngine.setFadeFactor(1.0f);
					}
					notifyApp(REFRESH_VIEWS, null);
				} else if(eventAction == EVENT_ACTION_PLAYLIST) {
					stopSound();
					
					// fade up/down if needed
					int fade = event.getBundle().getInt("eventFade", 30);
					if(fade != 0) {
						mAudioEngine.setFadeFactor(0.0f);
					} else {// Reset fade, if one exists, it will be setup
						mAudioEngine.setFadeFactor(1.0f);
					}
				
					String appName = Utils.getAppName(mAppContext).replace(" ", "");
					SharedPreferences stateVars = mAppContext.getSharedPreferences(appName, Context.MODE_PRIVATE);
					// A playlist event always starts from the first item.
					int newIndex = 0;
					stateVars.edit().putString("soundlist", SOUNDLIST_PLAYLIST).commit();
					stateVars.edit().putInt(SOUNDLIST_PLAYLIST + "_index", newIndex).commit();
					
					setActiveList(SOUNDLIST_PLAYLIST);
					setActiveIndex(newIndex);
					notifyApp(REFRESH_VIEWS, null);
					
					// begin playing the playlist
					if(mPlaylistScenes.size() > 0) {
						SoundScene curScene = mPlaylistScenes.get(newIndex);
						playSoundScene(curScene, false);
						scheduleNextPlaylistEvent();
					}
				}
				break;
			case 2:
				// Enter alarm/sound/mix/playlist postAlert time
				if(eventAction == EVENT_ACTION_ALARM || eventAction == EVENT_ACTION_SOUND || eventAction == EVENT_ACTION_MIX || eventAction == EVENT_ACTION_PLAYLIST) {
					if(isPlaying()) {
						int fade = extras.getInt("eventFade", 30);
						// After the trigger, a time left of -6 with a 30 second fade gives 6 / 30
						// = 0.2, rising as the fade-in proceeds.
						setFadeFactorWithTimeLeft(-(int) event.getTimeLeftToTrigger(), fade);
					}
				}
				break;
			case 3:
				if(eventAction == EVENT_ACTION_ALARM) {
					// Only a still-sounding alarm is stopped here, and only then is ALARM_STOP
					// sent; the backup is cancelled either way.
					if(mAlarmActive) {
						mAlarmActive = false;
						stopSound();
						notifyApp(ALARM_STOP, null);
					}
					unscheduleBackupEvent(event);
				} else if(eventAction == EVENT_ACTION_STOP || eventAction == EVENT_ACTION_EXIT) {
					// reset fade values
					mAudioEngine.setMaxFadeFactor(1.0f);
					mAudioEngine.setFadeFactor(1.0f);
				}
				
				// Once a timer has fired, repeating clock timers that are not running are added
				// back to the scheduler.
				if(event.hasTriggered()) {
					refreshClockTimers();
				}
				
				// Stop the Silent player if no events remain
				if(!hasEvents()) {
					mAudioEngine.stopSilence();
				}
				
				break;
		}	
	}
	
	/**
	 * Dispatches each scheduler callback by tag and then broadcasts the state and the event to the
	 * app, so the UI sees every state change, including events with other tags.
	 */
	@Override
	public void eventSchedulerUpdated(Event event, int eventState) {
		Log.d(TAG, event.getDescription() + " state: " + eventState);
		
		if(event.getTag() == EVENT_TAG_PLAYLIST) {
			processPlaylistEvent(event, eventState);
		} else if (event.getTag() == EVENT_TAG_TIMER) {
			processTimerEvent(event, eventState);
		}
		
		Bundle eventState_extras = new Bundle();
		eventState_extras.putInt("eventState", eventState);
		eventState_extras.putParcelable(Event.class.getCanonicalName(), event);
		notifyApp(EVENT_SCHEDULER_UPDATE, eventState_extras);
	}
}
