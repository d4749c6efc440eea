package com.zenvira.whitenoise.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.common.compat.SoundInfoCompat;
import com.zenvira.whitenoise.common.compat.SoundParser;
import com.zenvira.whitenoise.common.compat.SoundSceneCompat;
import com.zenvira.whitenoise.common.market.MarketDataHelper;
import com.zenvira.whitenoise.common.market.MarketDataReader;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;
import com.zenvira.whitenoise.library.audio.AudioEngine;
import com.zenvira.whitenoise.library.audio.AudioThread;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync.DatabaseResultCallback;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync.DatabaseResultsCallback;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.events.EventScheduler;
import com.zenvira.whitenoise.library.helpers.PicassoHelper;
import com.zenvira.whitenoise.library.localization.Localization;
import com.zenvira.whitenoise.library.stats.StatsEngine;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Registers itself as the scheduler's listener in the constructor, so scheduler callbacks can
 * arrive as soon as the singleton exists; eventSchedulerUpdated ignores them until initialization
 * has finished.
 */
public class WhiteNoiseEngine implements EventScheduler.EventSchedulerListener {

    public static final String TAG = "WhiteNoiseEngine";

    /**
     * Set once by the static initializer; initNativeContext reads it through isNativeLibLoaded and
     * skips the JNI setup when the library could not be loaded.
     */
    private static boolean _nativeLibLoaded;

    /**
     * Lazily created singleton; destroy sets it back to null so that the next sharedInstance call
     * builds and initializes a fresh engine.
     */
    private static WhiteNoiseEngine mEngine = null;
    /**
     * Read only inside init, so setInitInBackground has to be called before the first
     * sharedInstance call to have any effect.
     */
    private static boolean mInitInBackground = false;

    /**
     * The application context rather than the caller's context, so the long-lived singleton does
     * not hold on to an Activity.
     */
    private final Context mAppContext;
    /**
     * Not final because destroy sets it to null; most public accessors check it for null and
     * return a neutral value such as 0 or 1.0 instead.
     */
    private AudioEngine mAudioEngine;
    /**
     * In-memory copy of the user's timers, filled from the database by loadTimersWithListener and
     * kept sorted by addEvent and removeEvent; loadTimersWithListener locks on the list itself
     * while clearing and refilling it.
     */
    private final ArrayList<Event> mTimerEvents;
    private final EventScheduler mScheduler;
    private final StatsEngine mStatsEngine;
    /**
     * The last scene handed to playIfReady that passed validation; playSound falls back to it when
     * the play item has nothing playable, and applyStreams pushes its settings back to the audio
     * engine.
     */
    private SoundScene mPlayingScene;
    /**
     * Created on first use by getPlayItem under _playItemLock; it holds the active group, the
     * current scene within it and the playing flag.
     */
    private ScenePlay _playItem;
    /**
     * Counts consecutive start attempts in which no sound started; playIfReady resets it after a
     * full start and broadcasts ERROR_AUDIO_FAIL once it reaches 3.
     */
    private int mAudioErrorCount = 0;
    private boolean mAudioInterrupted = false;
    /**
     * When true, playIfReady switches Do Not Disturb on after playback starts and stopSound
     * restores the saved filter afterwards.
     */
    private boolean mAutoManageRinger = false;
    private boolean mAlwaysStopOnInterruption = false;
    private final Object _playItemLock = new Object();

    /**
     * mInitializing and mInitialized guard init against running twice; several public methods
     * return early until mInitialized is true.
     */
    private boolean mInitializing = false;
    private boolean mInitialized = false;
    /**
     * Latest progress text, updated through setInitMessage and cleared when step 6 completes.
     */
    private String mInitMessage = "";
    /**
     * Set by checkUpgrade and consulted by the later init steps to decide whether conversion,
     * stock content and default timers are needed; clearUpgraded resets all three.
     */
    private boolean mNewInstall;
    private boolean mUpgraded;
    private boolean mUpgradedMajor;
    /**
     * Set by markScenesChanged; haveScenesChanged returns it and clears it, so each change is
     * reported to exactly one reader.
     */
    private boolean mScenesChanged;
    /**
     * Current position in the runInit chain; each completed step increments it and passes it back
     * into runInit.
     */
    private int _initStep = 0;
    /**
     * True while an alarm is sounding; isAlarmPlaying combines it with the playback state, and
     * stopSound clears it and removes other triggered alarms.
     */
    private boolean mAlarmActive;
    /**
     * Raised only while processPlaylistEvent swaps to the next playlist item, so that its
     * stopSound call keeps the playlist events in the scheduler.
     */
    private boolean mPlaylistWorking = false;
    /**
     * Built from sounds/upgrades.plist: mUpgradeMap maps old uids to new ones and mDowngradeMap
     * holds the same pairs reversed.
     */
    private Map<String, String> mUpgradeMap;
    private Map<String, String> mDowngradeMap;
    /**
     * Old-to-new uid pairs from sounds/remap.plist; stays null if that asset cannot be read, which
     * checkRemaps treats as nothing to remap.
     */
    private Map<String, String> mRemapUids;
    /**
     * At most one cross-fade thread is tracked; every read or replacement of it happens under
     * mFadeLock.
     */
    private CrossFadeThread mActiveFadeThread = null;
    private final Object mFadeLock = new Object();
    /**
     * Default artwork and its size, stored by the setters and returned as is by the getters; a
     * non-positive size is ignored.
     */
    private int mMediaArtSize = 0;
    private Bitmap mMediaArtBitmap = null;

    private final AppSettings mAppSettings;

    static {
        // Tries the standard library lookup first and only falls back to loading by absolute path
        // if that fails; the result is fixed for the life of the process.
        _nativeLibLoaded = tryLoadNativeLib();
        if (!_nativeLibLoaded) {
            _nativeLibLoaded = tryLoadNativeLibByPath();
        }
    }

    /**
     * Private so the engine is only created through sharedInstance, which also calls init
     * afterwards; a null context fails fast instead of failing later inside the helpers.
     */
    private WhiteNoiseEngine(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        Log.d(TAG, "Creating Engine...");
        mInitialized = false;
        mAppContext = context.getApplicationContext();
        mTimerEvents = new ArrayList<>();
        mScheduler = new EventScheduler(context);
        // Registering here means the scheduler can deliver callbacks before init finishes;
        // eventSchedulerUpdated drops them while mInitialized is false.
        mScheduler.addEventSchedulerListener(this);
        mStatsEngine = new StatsEngine(mAppContext);
        mAudioEngine = new AudioEngine(context);
        mAlarmActive = false;
        mAudioErrorCount = 0;
        mAppSettings = AppSettings.sharedInstance(mAppContext);
    }

    /**
     * Copies into dest any playable item of source with the requested content type whose uid dest
     * lacks. When looking for type 0 it also unpacks type 1 entries from source and adds each
     * contained sound as its own one-sound scene. Call sites use 0 for the sounds list and 1 for
     * the mixes list. New items are inserted at the front, so if source yields A and then B, dest
     * starts B, A. Null lists make this a no-op.
     */
    private void addMissingPlayableScenes(List<SoundSceneCompat> source, int contentTypeFilter, List<SoundSceneCompat> dest) {
        if(source == null || dest == null) {
            return;
        }

        for(int i = 0; i < source.size(); i++) {
            SoundSceneCompat sound = source.get(i);

            // Unplayable scenes are skipped before any type test, so a mix that cannot play
            // contributes none of its sounds either.
            if(!SoundInfoUtilsCompat.canPlay(mAppContext, sound)) {
                Log.d(TAG, String.format(Locale.US, "Ignoring unplayable scene: %s (%s)", sound.getTitle(), sound.getUUID()));
                continue;
            }

            // Match type and scene is not found?
            if(sound.getContentType() == contentTypeFilter) {
                // A negative index means no entry in dest has this uid, which is the only case
                // that inserts.
                int dbIndex = SoundInfoUtilsCompat.findSceneByUid(sound.getUUID(), dest);
                if(dbIndex < 0) {
                    Log.d(TAG, String.format(Locale.US, "Inserting missing playable scene: %s (%s)", sound.getTitle(), sound.getUUID()));
                    dest.add(0, sound);
                }
            }
            // Looking for single sounds: pull in the sounds contained in mixes
            else if(contentTypeFilter == 0 && sound.getContentType() == 1) {
                for(int j = 0; j < sound.getSoundCount(); j++) {
                    SoundInfoCompat info = sound.getSound(j);
                    if(info != null) {
                        // The uid is taken from the contained sound, so a sound that already sits
                        // in dest as a single scene is not added a second time.
                        int  dbIndex = SoundInfoUtilsCompat.findSceneByUid(info.getUUID(), dest);
                        if(dbIndex < 0) {
                            Log.d(TAG, String.format(Locale.US, "Inserting missing playable sound found in mix: %s (%s)", info.getTitle(), info.getUUID()));
                            SoundSceneCompat missingScene = new SoundSceneCompat(info);
                            dest.add(0, missingScene);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the app's 0..100 slider scale, centred at 50, onto the native -1..1 range: 50 gives 0,
     * 100 gives (50/100)*2 = 1.0, 0 gives -1.0 and 75 gives 0.5. nativeAudioValueToApp is the
     * inverse.
     */
    public static float appAudioValueToNative(int appValue) {
        float z = ((float)(appValue - 50)) / 100.0f;
        return z * 2.0f;
    }

    /**
     * Rewrites scene uids and the uids of their sounds in place, using mRemapUids. It has to run
     * after loadRemaps, which handleInit calls before runInit; the loadOld* readers call it before
     * the lists are converted into database groups.
     */
    private void checkRemaps(List<SoundSceneCompat> sceneList) {
        if(mRemapUids == null || mRemapUids.size() == 0) {
            return;
        }

        if(sceneList == null || sceneList.size() == 0) {
            return;
        }

        for(int i = 0; i < sceneList.size(); i++) {
            SoundSceneCompat scene = sceneList.get(i);
            // Entries without a uid cannot be looked up, so they are skipped along with their
            // sounds.
            if(scene == null || scene.getUUID().length() == 0) {
                continue;
            }

            String newId = mRemapUids.get(scene.getUUID());
            if(newId != null && newId.length() > 0) {
                Log.d(TAG, String.format(Locale.US, "Remap: Updating uid for scene: %s from: %s to: %s", scene.getTitle(), scene.getUUID(), newId));
                scene.setUUID(newId);
            }

            for(int j = 0; j < scene.getSoundCount(); j++) {
                SoundInfoCompat sound = scene.getSound(j);
                if(sound == null || sound.getUUID().length() == 0) {
                    continue;
                }
                newId = mRemapUids.get(sound.getUUID());
                if(newId != null && newId.length() > 0) {
                    Log.d(TAG, String.format(Locale.US, "Remap: Updating uid for sound: %s from: %s to: %s", sound.getTitle(), sound.getUUID(), newId));
                    sound.setUUID(newId);
                }
            }
        }
    }

    /**
     * Compares the installed version code with the one stored under "lastversion". A stored 0
     * means a new install; a higher code means an upgrade, which counts as major when the stored
     * name is empty or its first character differs, for example "3.9" to "4.0", and minor for
     * "3.1" to "3.2". The new version is stored only when one of these flags is set. Any exception
     * is logged and leaves all flags false, so the conversion steps are skipped.
     */
    private void checkUpgrade(AppSettings settings) {

        // Get current app version name and version code
        try {
            String versionName = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionName;
            int versionCode = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionCode;

            // The 0 default is what marks a first run: no version has been recorded yet.
            int lastCode = settings.getIntForKey("lastversion", 0);
            String lastName = settings.getStringForKey("lastversionname", "");

            // Check if this is a new installation
            if(lastCode == 0) {
                Log.i(TAG, "New installation of version " + versionCode + " (" + versionName + ")");
                mNewInstall = true;
            }
            else { // Check if the user has upgraded
                if(versionCode > lastCode) {

                    mUpgraded = true;

                    if(lastName.length() != 0
                            && lastName.charAt(0) == versionName.charAt(0)) {
                        Log.i(TAG, "Performing minor upgrade from version " + lastCode + " (" + lastName + ") to version " + versionCode + " (" + versionName + ")");
                    }
                    else {
                        Log.i(TAG, "Performing MAJOR upgrade from version " + lastCode + " (" + lastName + ") to version " + versionCode + " (" + versionName + ")");

                        mUpgradedMajor = true;
                    }
                }
            }

            // Storing the current version here means the next launch compares against it and sees
            // neither an install nor an upgrade.
            if(mNewInstall || mUpgraded) {
                mAppSettings.setIntForKey("lastversion", versionCode);
                mAppSettings.setStringForKey("lastversionname", versionName);
                performUpgrade();
            }

        }
        catch (Exception e) {
            Log.e(TAG, "Failed to check version information: " + e.getMessage());
        }
    }

    /**
     * Builds the three timers seeded on a new install or major upgrade when there are none: an
     * alarm and a stop event created with the single-count constructor, plus an alarm at 8:00. The
     * last two constructor arguments are the pre-alert and post-alert values, as in snoozeAlarm,
     * so the alarms get 60 and 3600 and the stop event gets 60 and 0.
     */
    private List<Event> createDefaultTimers() {
        ArrayList<Event> events = new ArrayList<>();

        Event alarm = new Event(2700, mAppContext.getString(R.string.event_sound_alarm), WhiteNoiseDefs.Event.TAG_TIMER, 60, 3600);
        NSDictionary eventMap = alarm.getEventExtras();
        // These extras keys are what processTimerEvent and playAlarmForEvent read when the event
        // fires; eventFade is the fade length and eventSoundId with eventMusicTitle names the
        // default alarm sound.
        eventMap.put("eventAction", WhiteNoiseDefs.Event.ACTION_ALARM);
        eventMap.put("eventFade", 60);
        eventMap.put("eventSoundId", "182fe2e0d4477d8cbcdacd14d3cdf758");
        eventMap.put("eventMusicTitle", "Digital Alarm");
        eventMap.put("eventAlarmType", WhiteNoiseDefs.Event.ALARM_TYPE_ALARM);
        events.add(alarm);

        Event stop = new Event(28800, mAppContext.getString(R.string.event_sound_stops), WhiteNoiseDefs.Event.TAG_TIMER, 60, 0);
        eventMap = stop.getEventExtras();
        eventMap.put("eventAction", WhiteNoiseDefs.Event.ACTION_STOP);
        eventMap.put("eventFade", 60);
        events.add(stop);

        // Alarm at 8:00
        Event alarm2 = new Event(8, 0, mAppContext.getString(R.string.event_sound_alarm), WhiteNoiseDefs.Event.TAG_TIMER, 60, 3600);
        eventMap = alarm2.getEventExtras();
        eventMap.put("eventAction", WhiteNoiseDefs.Event.ACTION_ALARM);
        eventMap.put("eventFade", 60);
        eventMap.put("eventSoundId", "182fe2e0d4477d8cbcdacd14d3cdf758");
        eventMap.put("eventMusicTitle", "Digital Alarm");
        eventMap.put("eventAlarmType", WhiteNoiseDefs.Event.ALARM_TYPE_ALARM);
        events.add(alarm2);

        return events;
    }

    /**
     * Wraps converted legacy scenes in a new in-memory SceneGroup with fresh timestamps, dropping
     * any scene whose conversion is not valid; the description is built from the kept scenes.
     * Nothing is written to the database here, since initGroups merges the result later.
     */
    private SceneGroup createGroup(List<SoundSceneCompat> existingScenes, String groupId, String groupName, int groupType) {
        SceneGroup group = new SceneGroup();
        group.uid = groupId;
        group.name = groupName;
        group.type = groupType;
        group.created = DBUtils.getNowSqlDateString();
        group.updated = DBUtils.getNowSqlDateString();

        for(int i = 0; i < existingScenes.size(); i++) {
            SoundSceneCompat oldScene = existingScenes.get(i);
            SoundScene convertedScene = DBUtils.convertScene(oldScene);
            if(convertedScene.valid()) {
                group.add(convertedScene);
            }
        }

        group.description = SoundInfoUtils.createGroupDescription(group);
        group.save();

        return group;
    }

    /**
     * Handles a deletion once it is confirmed. If the scene is what is playing, playback stops; if
     * it is only a sound inside the playing mix, playback stops without a view refresh, the mix is
     * released and playback restarts once the database write completes. The scene gets flag 512
     * and is written back with putScene, then SCENE_REMOVED is broadcast and the scene's files and
     * caches are removed before REFRESH_VIEWS.
     */
    private void deleteConfirmed(SoundScene item) {
        if (item == null) {
            return;
        }

        ScenePlay playItem = getPlayItem();
        boolean isPlaying = isPlaying();
        boolean mixUpdated = false;

        // The play item's own validity is checked before scene() is used, so an empty play item
        // cannot trigger a comparison.
        if (isPlaying && playItem.valid()) {
            SoundScene curMix = playItem.scene();
            if (curMix.equals(item)) {
                stopSound();
            }
            else if(curMix.contains(item.uid)) {
                stopSound(false);
                curMix.release();
                mixUpdated = true;
            }
        }

        // Removed from the active play item before the database write, so the UI does not keep
        // offering the scene while the write is pending.
        playItem.remove(item);
        item.addFlag(512);
        WhiteNoiseShare.removeInstalledFile(mAppContext, item);
        // Captured into a final local so the asynchronous callback can tell whether the mix has to
        // be restarted.
        final boolean restartPlayback = mixUpdated;
        DatabaseResultCallback<Long> callback = new DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long data) {
                if(restartPlayback) {
                    playSound();
                }
                notifyApp("SCENE_REMOVED",null);
                deleteFilesAsync(item, new BackgroundTask.Callback(){
                    @Override
                    public void onTaskCompleted() {
                        notifyApp("REFRESH_VIEWS", null);
                    }
                });
            }
        };
        WhiteNoiseDBAsync.sharedInstance().putScene(item, callback);
    }

    /**
     * Any running fade thread is stopped first, so at most one fade drives the cross-fade factor
     * at a time; the new thread is stored under mFadeLock so stopCrossFade can find it.
     */
    private void doFadeInWithTimeInterval(float time, CrossFadeListener listener) {

        // Stop any fade threads that are active
        stopCrossFade();

        Log.d(TAG, "CrossFade: Starting fade in thread.");

        synchronized (mFadeLock) {
            mActiveFadeThread = new CrossFadeThread(CrossFadeThread.FADE_IN, time, listener);
            mActiveFadeThread.startRunning();
        }
    }

    /**
     * Same as the fade-in helper but targets a cross-fade factor of 0; the listener runs on the
     * fade thread when the factor reaches the target.
     */
    private void doFadeOutWithTimeInterval(float time, CrossFadeListener listener) {

        // Stop any fade threads that are active
        stopCrossFade();

        Log.d(TAG, "CrossFade: Starting fade out thread.");

        synchronized (mFadeLock) {
            mActiveFadeThread = new CrossFadeThread(CrossFadeThread.FADE_OUT, time, listener);
            mActiveFadeThread.startRunning();
        }
    }

    /**
     * Swaps every sound in the scene whose uid has an entry in mDowngradeMap for a copy of the
     * first sound of the mapped scene in groupSounds, keeping the old position, pitch, speed,
     * radius and volume. Mix scenes then rebuild their name, filename and description, since those
     * are derived from the sounds. It mirrors upgradeScene with the reverse map.
     */
    private void downgradeScene(SoundScene mixItem, SceneGroup groupSounds) {
        if(mixItem == null || groupSounds == null) {
            return;
        }

        for(int i = 0; i < mixItem.size(); i++) {
            SoundInfo info = mixItem.get(i);
            SoundScene newInfo = groupSounds.getByUid(mDowngradeMap.get(info.uid));
            SoundInfo newSound = (newInfo != null) ? newInfo.get(0) : null;
            if(newSound != null) {
                // A copy is taken so the position and volume overrides do not change the shared
                // sound stored in groupSounds.
                newSound = new SoundInfo(newSound);
                newSound.x = info.x;
                newSound.y = info.y;
                newSound.z = info.z;
                newSound.pitch = info.pitch;
                newSound.speed = info.speed;
                newSound.radius = info.radius;
                newSound.volume = info.volume;

                mixItem.replace(i, newSound);
            }
        }

        mixItem.save(mixItem.sounds());

        if(mixItem.type == WhiteNoiseDefs.ContentType.MIX) {
            mixItem.name = SoundInfoUtils.createMixName(mixItem);
            mixItem.filename = SoundInfoUtils.createMixFilename(mixItem);
            mixItem.description = SoundInfoUtils.createMixDescription(mixItem);
        }
        mixItem.updated = DBUtils.getNowSqlDateString();
    }

    /**
     * Keeps only the scenes that SoundInfoUtils allows to be deleted or shared, in their original
     * order; an empty input gives an empty list.
     */
    private ArrayList<SoundScene> extractImports(ArrayList<SoundScene> pl) {
        ArrayList<SoundScene> output = new ArrayList<>();

        for (SoundScene item : pl) {
            if(SoundInfoUtils.canDeleteOrShare(mAppContext, item)) {
                output.add(item);
            }
        }
        return output;
    }

    /**
     * Needs the Do Not Disturb access permission. From API 28 it reads the current policy and, if
     * the media category is missing from priorityCategories, re-applies the policy with that bit
     * added and every other field unchanged. Below API 28 it only logs. playSound calls it before
     * starting audio.
     */
    private void fixDNDMediaSuppression() {
        // Attempt to fix media suppression issue on newer versions of android
        if(PermissionUtils.hasDNDPermission(mAppContext)) {
            // Get a handle to the noti manager
            NotificationManager notiManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notiManager == null) {
                return;
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                NotificationManager.Policy policy = notiManager.getNotificationPolicy();
                // A bitwise test: the override happens only when the media bit is clear, so a
                // policy that already lets media through is left untouched.
                if((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA) == 0) {
                    Log.w(TAG, "WARNING: Do Not Disturb was enabled with suppressed media category. Attempting to override policy to allow media playback.");
                    int categories = policy.priorityCategories | NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA;
                    notiManager.setNotificationPolicy(new NotificationManager.Policy(categories, policy.priorityCallSenders, policy.priorityMessageSenders, policy.suppressedVisualEffects));
                }
            }
            else {
                Log.d(TAG, "Engine cannot check PRIORITY_CATEGORY_MEDIA on api: " + Build.VERSION.SDK_INT);
            }
        }
    }

    /**
     * Returns the scenes in the group that needed repair. Each sound id is remapped to its
     * upgraded uid and to its downgraded uid, but only when the target scene exists in the
     * database, so a remap never points at a missing scene. A scene whose filename no longer
     * resolves takes the alternate name in its data under "filename" when that file exists.
     * Unchanged scenes are left out, so an empty result means nothing needs writing.
     */
    private List<SoundScene> fixUpSceneUidAndFilename(SceneGroup group) {
        ArrayList<SoundScene> fixedList = new ArrayList<>(group.size());

        if(group.size() == 0) {
            return fixedList;
        }

        // Check all items in the mixes
        for(int i = 0; i < group.size(); i++) {

            boolean fixed = false;
            SoundScene scene = group.get(i);

            // Check for any sounds in the mix that were not upgraded
            List<String> ids = scene.soundIds();
            for (String id : ids) {

                // Attempt to remap sound id to its upgraded uid
                String newUid = mUpgradeMap.get(id);
                if (newUid != null && newUid.length() > 0 && WhiteNoiseDB.sharedInstance().getScene(newUid) != null) {
                    Log.d(TAG, "Remapping uid in scene from: " + id + " to: " + newUid);
                    scene.remap(id, newUid);
                    fixed = true;
                }

                // Attempt to remap sound id to its downgraded uid
                String oldUid = mDowngradeMap.get(id);
                if (oldUid != null && oldUid.length() > 0 && WhiteNoiseDB.sharedInstance().getScene(oldUid) != null) {
                    Log.d(TAG, "FixUp: Remapping uid in scene from: " + id + " to: " + oldUid);
                    scene.remap(id, oldUid);
                    fixed = true;
                }
            }

            // Check for changed filenames
            if(SoundInfoUtils.isSoundMissing(mAppContext, scene.filename) ) {
                String alternateFilename = scene.getDataString("filename", "");
                if(alternateFilename.length() > 0 && !SoundInfoUtils.isSoundMissing(mAppContext, alternateFilename) ) {
                    Log.d(TAG, "FixUp: Remapping filename in scene from: " + scene.filename + " to: " + alternateFilename);

                    scene.filename = alternateFilename;
                    fixed = true;
                }
            }

            if (fixed) {
                fixedList.add(scene);
            }
        }

        return fixedList;
    }

    /**
     * Fetches the sounds, mixes and playlist groups in a single query and repairs each one; any
     * that is missing comes back null and is skipped by fixUpScenesInGroup. The music group is not
     * included.
     */
    private void fixUpScenes() {
        List<SceneGroup> groups = WhiteNoiseDB.sharedInstance().getGroups("sounds,mixes,playlist");

        SceneGroup sounds, mixes, list;
        sounds = DBUtils.getGroupFrom(groups, "sounds");
        fixUpScenesInGroup(sounds);

        mixes = DBUtils.getGroupFrom(groups, "mixes");
        fixUpScenesInGroup(mixes);

        list = DBUtils.getGroupFrom(groups, "playlist");
        fixUpScenesInGroup(list);
    }

    /**
     * Writes the scenes that fixUpSceneUidAndFilename changed, then saves and merges the group so
     * its membership matches. Image caches in memory and on disk are cleared only when at least
     * one scene changed; an untouched group causes no database or file work.
     */
    private void fixUpScenesInGroup(SceneGroup group) {
        if(group == null) {
            return;
        }

        List<SoundScene> scenesToUpdate = new ArrayList<>();
        List<SoundScene> updatedScenes = fixUpSceneUidAndFilename(group);
        if(updatedScenes.size() > 0) {
            scenesToUpdate.addAll(updatedScenes);
        }

        if(scenesToUpdate.size() > 0) {
            WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
            db.mergeScenes(scenesToUpdate);
            group.save();
            db.mergeGroup(group);

            PicassoHelper.clearMemoryCache();

            // Clean up the cache dir
            Utils.fileRemoveDirectory(Utils.getCacheDir(mAppContext));
        }
    }

    /**
     * Builds an explicit broadcast aimed at the alarm receiver class by its name, so only that
     * component gets it; a null action becomes an empty one and the extras are copied from args
     * when given.
     */
    private Intent getAlarmReceiverIntent(String action, Bundle args) {
        if(action == null) {
            action = "";
        }
        Intent i = new Intent(action);
        i.setComponent(new ComponentName(mAppContext, "com.zenvira.whitenoise.app.AlarmReceiver"));
        if(args != null) {
            i.putExtras(args);
        }
        return i;
    }

    /**
     * The mode is stored as a string setting that defaults to "0". A value that does not parse,
     * such as "abc", falls back to mode 2 rather than 0.
     */
    private int getThreadedPlayback() {
        int mode = 0;
        try {
            String valString = mAppSettings.getStringForKey("threadedPlayback2", "0");
            mode = Integer.parseInt(valString);
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to look up threaded playback setting: " + e.getMessage());
            mode = 2;
        }
        return mode;
    }

    /**
     * Runs before runInit because the maps loaded here are read by later steps: checkRemaps during
     * step 1 and fixUpScenes in step 4. The volume and pitch settings are applied to the audio
     * engine before any scene can play. Setting _initStep to 0 restarts the step chain from the
     * version check.
     */
    private void handleInit() {
        // Set the audio library to native or java
        mAudioEngine.setUseNativeEngine(Config.nativeAudio);
        mAudioEngine.setMonoPlayback(Config.monoAudio);

        // Init volume and balance
        if (Config.enableEngineVolumes) {
            applyVolume();
            applyPitch();
        }

        loadUpgradeMaps();
        loadRemaps();

        _initStep = 0;
        runInit(0);
    }

    private void handleInitBackground() {
        // When used, init returns right away and the engine is marked initialized only by step 6
        // at the end of the chain.
        BackgroundTask.run(() -> handleInit());
    }

    /**
     * Merges the bundled alarm scenes into the database on a background thread; finishedListener
     * is handed to BackgroundTask, which runs it when the work is done.
     */
    private void initAlarms(final BackgroundTask.Callback finishedListener) {
        BackgroundTask.run(() -> {
            List<SoundScene> alarms = loadAlarms();

            // Merge any alarms that dont already exist
            Log.d(TAG, "Merged " + WhiteNoiseDB.sharedInstance().mergeScenes(alarms) + " alarms into database.");
        }, finishedListener);
    }

    /**
     * Converts the legacy lists into the four database groups. The files are read and converted on
     * the calling thread (each loader deletes its file after reading), then a background task
     * merges them into the stored groups, creates any group that is missing, seeds stock mixes
     * when both mix lists are empty on a new install or major upgrade, applies the pro upgrade and
     * default favorites, and writes the scenes. finishedListener is called at the end of that
     * task.
     */
    private void initGroups(final BackgroundTask.Callback finishedListener) {

        List<SoundSceneCompat> sounds = loadOldSounds();
        List<SoundSceneCompat> music = loadOldMusic();
        List<SoundSceneCompat> mixes = loadOldMixes();
        List<SoundSceneCompat> playlist = loadOldPlaylist();

        // Sounds used inside mixes and playlist entries are pulled into the sounds list, and mixes
        // found in the playlist into the mixes list, so every playable item also shows up in its
        // own group.
        addMissingPlayableScenes(mixes, 0, sounds);
        addMissingPlayableScenes(playlist, 0, sounds);
        addMissingPlayableScenes(playlist, 1, mixes);
        addMissingPlayableScenes(music, 0, music);

        final SceneGroup soundsGroup = createGroup(sounds, "sounds", "Sounds", 2);
        final SceneGroup musicGroup = createGroup(music, "music", "Music", 2);
        final SceneGroup mixesGroup = createGroup(mixes, "mixes", "Mixes", 2);
        final SceneGroup playlistGroup = createGroup(playlist, "playlist", "Playlist", 3);

        BackgroundTask.run(() -> {
            WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
            // One query returns whichever of the four groups already exist; a group missing from
            // the result comes back null below and is created.
            List<SceneGroup> existingGroups = db.getGroups("sounds,music,mixes,playlist");
            List<SceneGroup> groupsToUpdate = new ArrayList<>(4);

            SceneGroup existingSounds = DBUtils.getGroupFrom(existingGroups, "sounds");
            // A newly created group is queued for writing immediately, so it gets stored even if
            // the merge below finds nothing to add.
            if(existingSounds == null) {
                Log.d(TAG, "Creating new sounds group.");
                existingSounds = new SceneGroup();
                existingSounds.type = WhiteNoiseDefs.ContentType.GROUP;
                existingSounds.uid = "sounds";
                existingSounds.name = "Sounds";
                existingSounds.created = DBUtils.getNowSqlDateString();
                groupsToUpdate.add(existingSounds);
            }

            // mergeScenes returns true when it changed the stored group; the contains check keeps
            // a group from being queued twice when it was also just created.
            if(existingSounds.mergeScenes(soundsGroup)) {
                Log.d(TAG, "Merging " + soundsGroup.size() + " sounds into Sounds group.");
                if(!groupsToUpdate.contains(existingSounds)) {
                    groupsToUpdate.add(existingSounds);
                }
            }

            SceneGroup existingMusic = DBUtils.getGroupFrom(existingGroups, "music");
            if(existingMusic == null) {
                Log.d(TAG, "Creating new music group.");
                existingMusic = new SceneGroup();
                existingMusic.type = WhiteNoiseDefs.ContentType.GROUP;
                existingMusic.uid = "music";
                existingMusic.name = "Music";
                existingMusic.created = DBUtils.getNowSqlDateString();
                groupsToUpdate.add(existingMusic);
            }

            if(existingMusic.mergeScenes(musicGroup)) {
                Log.d(TAG, "Merging " + musicGroup.size() + " sounds into Music group.");
                if(!groupsToUpdate.contains(existingMusic)) {
                    groupsToUpdate.add(existingMusic);
                }
            }

            SceneGroup existingMixes = DBUtils.getGroupFrom(existingGroups, "mixes");
            if(existingMixes == null) {
                Log.d(TAG, "Creating new mixes group.");
                existingMixes = new SceneGroup();
                existingMixes.type = WhiteNoiseDefs.ContentType.GROUP;
                existingMixes.uid = "mixes";
                existingMixes.name = "Mixes";
                existingMixes.created = DBUtils.getNowSqlDateString();
                groupsToUpdate.add(existingMixes);
            }

            // Add stock mixes if we have no data
            if((isUpgradedMajor() || isNewInstall()) && existingMixes.size() == 0 && mixesGroup.size() == 0) {
                List<SoundSceneCompat> stock = DBUtils.loadStockMixes();
                for(int i = 0; i < stock.size(); i++) {
                    SoundScene newScene = DBUtils.convertScene(stock.get(i));
                    if(newScene.valid()) {
                        mixesGroup.add(newScene);
                    }
                }
            }

            if(existingMixes.mergeScenes(mixesGroup)) {
                Log.d(TAG, "Merging " + mixesGroup.size() + " mixes into Mixes group.");
                if(!groupsToUpdate.contains(existingMixes)) {
                    groupsToUpdate.add(existingMixes);
                }
            }

            SceneGroup existingPlaylist = DBUtils.getGroupFrom(existingGroups, "playlist");
            if(existingPlaylist == null) {
                Log.d(TAG, "Creating new playlist group.");
                existingPlaylist = new SceneGroup();
                existingPlaylist.type = WhiteNoiseDefs.ContentType.PLAYLIST;
                existingPlaylist.uid = "playlist";
                existingPlaylist.name = "Playlist";
                existingPlaylist.created = DBUtils.getNowSqlDateString();
                groupsToUpdate.add(existingPlaylist);
            }

            if(existingPlaylist.mergeScenes(playlistGroup)) {
                Log.d(TAG, "Merging " + playlistGroup.size() + " sounds into Playlist group.");
                if(!groupsToUpdate.contains(existingPlaylist)) {
                    groupsToUpdate.add(existingPlaylist);
                }
            }

            // All changed groups are written in a single merge call; when nothing changed the
            // database is not touched.
            if(groupsToUpdate.size() > 0) {
                db.mergeGroups(groupsToUpdate);
                Log.d(TAG, "Merged " + groupsToUpdate.size() + " group updates into database.");
            }

            // Playlist items are left out of this list, so they get no favorites pass and are not
            // written as scenes here.
            int totalSceneCount = soundsGroup.size() + musicGroup.size() + mixesGroup.size();
            List<SoundScene> allScenes = new ArrayList<>(totalSceneCount);
            for(int i = 0; i < soundsGroup.size(); i++) {
                allScenes.add(soundsGroup.get(i));
            }
            for(int i = 0; i < musicGroup.size(); i++) {
                allScenes.add(musicGroup.get(i));
            }
            for(int i = 0; i < mixesGroup.size(); i++) {
                allScenes.add(mixesGroup.get(i));
            }

            Map<String, SceneGroup> finalGroups = new HashMap<>();
            finalGroups.put("sounds", soundsGroup);
            finalGroups.put("music", musicGroup);
            finalGroups.put("mixes", mixesGroup);
            finalGroups.put("playlist", playlistGroup);

            // makeDefaultFavorites sets flags directly on the entries of allScenes, so it must run
            // before mergeScenes writes those entries.
            upgradePro(finalGroups);
            makeDefaultFavorites(allScenes);

            db.mergeScenes(allScenes);

            if(finishedListener != null) {
                finishedListener.onTaskCompleted();
            }
        });
    }

    /**
     * Hands the application context and the cache directory with its free space to the native
     * layer; it does nothing when the native library failed to load, and any exception is logged
     * without stopping init.
     */
    private void initNativeContext() {
        if(!isNativeLibLoaded()) {
            Log.e(TAG, "Failed to set native contexts: Native library is not loaded.");
            return;
        }

        try {
            UtilsJNI.setNativeContext(mAppContext);

            // Set the global cache to native
            String cachePath = Utils.getCacheDir(mAppContext);
            if (cachePath != null && cachePath.length() > 0) {
                UtilsJNI.setGlobalCachePath(cachePath, Utils.getFreeSpaceAtPath(cachePath));
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to set native context or cache path: " + e.getMessage());
        }
    }

    /**
     * On an upgrade, legacy timers from timers.plist are converted into the database first and the
     * file is deleted; both paths then end in loadTimersWithListener, which calls
     * finishedListener. If the plist is missing or empty the legacy step is skipped.
     */
    private void initTimers(final BackgroundTask.Callback finishedListener) {

        final List<Event> upgrades;

        if(mUpgraded) {
            upgrades = TimerParser.loadPropertyList(mAppContext, "timers.plist");
        }
        else {
            upgrades = null;
        }

        if(upgrades != null && upgrades.size() > 0) {
            // save old timers and remove data file
            upgradeTimers(upgrades, new BackgroundTask.Callback() {
                @Override
                public void onTaskCompleted() {
                    Log.d(TAG, String.format(Locale.US, "Upgraded %d timers to database. Removing timers.plist...", upgrades.size()));

                    // Deleting the plist after the merge means the conversion runs once; a failed
                    // delete is only logged, so the same timers could be offered for merging again
                    // on the next upgrade.
                    if(!mAppContext.deleteFile("timers.plist")) {
                        Log.d(TAG, "Failed to delete timers.plist.");
                    }

                    // Load everything up
                    loadTimersWithListener(finishedListener);
                }
            });
        }
        else { // Load up the timers
            loadTimersWithListener(finishedListener);
        }

    }

    public static boolean isNativeLibLoaded() {
        return _nativeLibLoaded;
    }

    /**
     * Parses the bundled alarm list and turns each valid sound into a one-sound scene of type
     * ALARM. If the asset cannot be opened or parsed the error is logged and an empty list comes
     * back, so step 2 merges nothing.
     */
    private List<SoundScene> loadAlarms() {
        ArrayList<SoundInfoCompat> backups = new ArrayList<>();
        try (InputStream is = mAppContext.getAssets().open("alarms/alarms.plist")) {
            backups = SoundParser.parseScenePropertyList(is);
        }
        catch (Exception e) {
            Log.e(TAG, "Unable to open alarms.plist: " + e.getMessage());
        }

        // Convert the alarms
        List<SoundScene> alarmList = new ArrayList<>(backups.size());
        for(int i = 0; i < backups.size(); i++) {
            SoundInfoCompat oldAlarm = backups.get(i);
            SoundInfo sound = DBUtils.convertSound(oldAlarm);
            if(sound.valid()) {
                SoundScene scene = new SoundScene(sound);
                scene.type = WhiteNoiseDefs.ContentType.ALARM;
                alarmList.add(scene);
            }
        }

        return alarmList;
    }

    /**
     * Restores the group that was active last time without starting playback; an empty stored id
     * makes changeGroupId fall back to "sounds".
     */
    private void loadLastGroup(BackgroundTask.Callback finishedListener) {

        // Load the last active group
        final String lastGroupId = mAppSettings.getStringForKey("engine_active_group", "");
        changeGroupId(lastGroupId, null, false, finishedListener);
    }

    /**
     * Reads the legacy mixes file, applies uid remaps, then deletes both the plist and xml forms
     * so the conversion happens only once.
     */
    private List<SoundSceneCompat> loadOldMixes() {
        ArrayList<SoundSceneCompat> mixes = DBUtils.loadScenesFromFile("mixes");
        checkRemaps(mixes);

        // Delete the old file
        mAppContext.deleteFile("mixes.plist");
        mAppContext.deleteFile("mixes.xml");

        return mixes;
    }

    /**
     * Legacy music is loaded and remapped first, and then any bundled stock music it does not
     * already contain is appended, so saved entries keep their position ahead of new stock ones.
     * The duplicate test uses the list's contains, so it depends on SoundSceneCompat equality.
     */
    private List<SoundSceneCompat> loadOldMusic() {
        List<SoundSceneCompat> musicStockList = DBUtils.loadStockMusic();

        // Load old music
        List<SoundSceneCompat> musicList = DBUtils.loadScenesFromFile("music");
        checkRemaps(musicList);
        for(int i = 0; i < musicStockList.size(); i++) {
            SoundSceneCompat music = musicStockList.get(i);
            if(!musicList.contains(music)) {
                musicList.add(music);
            }
        }

        // Delete the old list of music
        mAppContext.deleteFile("music.plist");
        mAppContext.deleteFile("music.xml");

        return musicList;
    }

    /**
     * Same pattern as loadOldMixes, but for the playlist; the playlist has no stock content to
     * merge in.
     */
    private List<SoundSceneCompat> loadOldPlaylist() {
        ArrayList<SoundSceneCompat> listData = DBUtils.loadScenesFromFile("playlist");
        checkRemaps(listData);

        // Delete the old file
        mAppContext.deleteFile("playlist.plist");
        mAppContext.deleteFile("playlist.xml");

        return listData;
    }

    /**
     * Same pattern as loadOldMusic: saved sounds first, missing stock sounds appended, then the
     * legacy files are deleted.
     */
    private List<SoundSceneCompat> loadOldSounds() {
        List<SoundSceneCompat> soundsStockList = DBUtils.loadStockSounds();

        // Load old sounds
        List<SoundSceneCompat> soundsList = DBUtils.loadScenesFromFile("sounds");
        checkRemaps(soundsList);
        for(int i = 0; i < soundsStockList.size(); i++) {
            SoundSceneCompat sound = soundsStockList.get(i);
            if(!soundsList.contains(sound)) {
                soundsList.add(sound);
            }
        }

        // Delete the old file
        mAppContext.deleteFile("sounds.plist");
        mAppContext.deleteFile("sounds.xml");

        return soundsList;
    }

    /**
     * Expects an array of dictionaries with "old" and "new" keys and keeps only pairs where both
     * are non-empty. If the asset is missing or is not an array, mRemapUids stays null and
     * remapping is skipped everywhere.
     */
    private void loadRemaps() {
        try {
            InputStream is = mAppContext.getAssets().open("sounds/remap.plist");
            if (is != null) {
                NSObject data = PropertyListParser.parse(is);
                Utils.tryCloseHandle(is);

                if(data instanceof NSArray){
                    NSArray remaps = (NSArray) data;
                    mRemapUids = new HashMap<>(remaps.count());

                    for(NSObject v : remaps.getArray()) {
                        if(v instanceof NSDictionary) {
                            NSDictionary entry = (NSDictionary)v;
                            String oldUid = DictionaryObject.getStringForKey(entry,"old");
                            String newUid = DictionaryObject.getStringForKey(entry,"new");
                            if(oldUid != null && oldUid.length() > 0 && newUid != null && newUid.length() > 0) {
                                mRemapUids.put(oldUid, newUid);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to read remap.plist: " + e.getMessage());
        }
    }

    /**
     * Registers the three bundled UI effects under their file names, which are the names
     * playSoundEffect takes. A missing asset is skipped, and each descriptor is closed right after
     * its effect has been loaded.
     */
    private void loadSoundEffects() {
        if (mAudioEngine == null) {
            return;
        }

        AssetFileDescriptor efile = SoundInfoUtils.openAssetFd(mAppContext, "soundfx/enable.wav");
        if (efile != null) {
            mAudioEngine.loadSoundEffect("enable.wav", efile);
            SoundInfoUtils.closeAssetFd(efile);
        }

        efile = SoundInfoUtils.openAssetFd(mAppContext, "soundfx/disable.wav");
        if (efile != null) {
            mAudioEngine.loadSoundEffect("disable.wav", efile);
            SoundInfoUtils.closeAssetFd(efile);
        }

        efile = SoundInfoUtils.openAssetFd(mAppContext, "soundfx/market.wav");
        if (efile != null) {
            mAudioEngine.loadSoundEffect("market.wav", efile);
            SoundInfoUtils.closeAssetFd(efile);
        }
    }

    /**
     * Asks the async database for every timer (an empty filter), clears the in-memory list and
     * refills it with the valid ones converted back into Event objects. The list is not sorted
     * here, and finishedListener runs after the refill whether or not anything was loaded.
     */
    private void loadTimersWithListener(final BackgroundTask.Callback finishedListener) {
        WhiteNoiseDBAsync.sharedInstance().getTimers("", new DatabaseResultsCallback<WNTimerData>() {
            @Override
            public void onCompleted(List<WNTimerData> data) {
                synchronized (mTimerEvents) {
                    mTimerEvents.clear();
                }

                for(WNTimerData dt : data) {
                    if(dt.valid()) {
                        NSDictionary item = dt.exportEvent();
                        Event timer = new Event(item);

                        synchronized (mTimerEvents) {
                            mTimerEvents.add(timer);
                        }
                    }
                }

                if(finishedListener != null) {
                    finishedListener.onTaskCompleted();
                }
            }
        });
    }

    /**
     * Both maps are replaced before parsing, so they are non-null afterwards even if the asset
     * cannot be read. An entry with old "a" and new "b" adds a to b to the upgrade map and b to a
     * to the downgrade map; entries with an empty side are skipped.
     */
    private void loadUpgradeMaps() {
        mUpgradeMap = new HashMap<>();
        mDowngradeMap = new HashMap<>();

        try {
            String path = "sounds/upgrades.plist";
            InputStream is = mAppContext.getAssets().open(path);
            if (is == null) {
                return;
            }

            NSObject data = PropertyListParser.parse(is);
            is.close();

            if(data == null) {
                return;
            }
            if(data instanceof NSArray){
                NSArray root = (NSArray) data;
                for(NSObject v : root.getArray()) {
                    if(v instanceof NSDictionary) {
                        NSDictionary map = (NSDictionary)v;
                        String oldUid = DictionaryObject.getStringForKey(map,"old");
                        String newUid = DictionaryObject.getStringForKey(map,"new");
                        if(oldUid != null && newUid != null && oldUid.length() != 0 && newUid.length() != 0) {
                            mDowngradeMap.put(newUid, oldUid);
                            mUpgradeMap.put(oldUid, newUid);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to read upgrades.plist: " + e.getMessage());
        }

        Log.d(TAG,String.format(Locale.US, "Loaded %d downgrade ids and %d upgrade ids", mDowngradeMap.size(), mUpgradeMap.size()));
    }

    /**
     * Only on a new install or major upgrade, and only when none of the scenes is already a
     * favorite, it adds flag 4 (the flag setFavorite sets) to each scene whose filename is in the
     * fixed list below. Scenes are matched by filename, not uid.
     */
    private void makeDefaultFavorites(List<SoundScene> scenes) {

        // Nothing to do
        if(scenes == null || scenes.size() == 0) {
            return;
        }

        // Look for major upgrade or new installation
        if(!(isUpgradedMajor() || isNewInstall())) {
            return;
        }

        // If we have favorite entries, no need to proceed.
        for (WNSoundsData item : scenes) {
            if (WhiteNoiseDefs.Flags.hasFlag(item.flags, WhiteNoiseDefs.Flags.SOUNDS_FAVORITE)) {
                return;
            }
        }

        Log.d(TAG, "Adding top 10 favorites.");

        List<String> topTen = new ArrayList<>(10);
        topTen.add("noise_brown");
        topTen.add("noise_white");
        topTen.add("rain_heavy");
        topTen.add("aircondition");
        topTen.add("rain_extreme");
        topTen.add("ocean");
        topTen.add("stream");
        topTen.add("noise_pink");
        topTen.add("airplane");
        topTen.add("fan");

        for (int i = 0; i < scenes.size(); i++) {
            SoundScene scene = scenes.get(i);
            if(topTen.contains(scene.filename)) {
                scene.addFlag(4);
            }
        }
    }

    /**
     * Converts a legacy timers.xml into timers.plist and then removes the xml, so initTimers can
     * pick the timers up from the plist on its next upgrade pass.
     */
    private void migrateTimersIfNeeded() {

        File oldTimers = mAppContext.getFileStreamPath("timers.xml");

        // Check for legacy timers.xml NSDictionary format file
        if(oldTimers.exists()) {

            Log.d(TAG, "Migrating timers from timers.xml to timers.plist...");

            ArrayList<Event> events = TimerParser.parseTimerList(mAppContext, "timers.xml");
            TimerParser.savePropertyList(mAppContext, "timers.plist", events);

            Log.d(TAG, "Removing legacy timer file result: " + Utils.fileRemove(oldTimers.getAbsolutePath()));
        }
    }

    /**
     * Inverse of appAudioValueToNative: -1 gives 0, 0 gives 50, 1 gives 100. Rounding applies to
     * the result, so 0.33 gives 66.5, which rounds to 67.
     */
    public static int nativeAudioValueToApp(float nativeValue) {
        float y = nativeValue * 100.0f / 2.0f + 50.0f;
        return Math.round(y);
    }

    /**
     * Background audio is switched on for the free version only once: the
     * background_audio_upgraded flag stops later upgrades from switching it back on after the user
     * turned it off. The cache directory is cleared on every install or upgrade.
     */
    private void performUpgrade() {

        boolean didFreeUpgrade = mAppSettings.getBooleanForKey("background_audio_upgraded", false);

        if (Utils.isFreeVersion(mAppContext) && !didFreeUpgrade) {
            // Enable background audio once for the free version
            mAppSettings.setBooleanForKey("background_audio_upgraded", true);
            mAppSettings.setBooleanForKey("background_audio", true);
        }

        // Clear out the cache directory
        Utils.fileRemoveDirectory(Utils.getCacheDir(mAppContext));
    }

    /**
     * Final stage of starting playback. A null, unloaded or fully missing scene marks the play
     * item stopped and ends here. Otherwise the buffer and threading settings go to the audio
     * engine and the scene starts; the number of started sounds drives the error counter. Only if
     * the engine then reports playing do stats, ringer handling, the engine_playing setting,
     * broadcasts, keep-alive events and the wake lock follow.
     */
    private void playIfReady(SoundScene scene, boolean isAlarm) {
        ScenePlay playItem = getPlayItem();

        if (scene == null) {
            Log.e(TAG, "Play failed: Attempted to play invalid scene.");
            playItem.setPlaying(false);
            stopSound(true);
            return;
        }
        else if (!scene.isLoaded()) {
            Log.e(TAG, "Play failed: Attempted to play a scene that has not been loaded.");
            playItem.setPlaying(false);
            stopSound(true);
            return;
        }
        else if (scene.missingCount() == scene.count()) {
            Log.e(TAG, "Play failed: All sounds in scene are missing.");
            playItem.setPlaying(false);
            stopSound(true);
            notifyApp("ERROR_MISSING_SOUNDS", null);
            return;
        }

        // Recorded before the start attempt, so playSound's fallback and applyStreams refer to
        // this scene even if the start fails.
        mPlayingScene = scene;

        if (Config.enableEngineVolumes) {
            applyPitch();
        }

        float factor = mAudioEngine.getFadeFactor();
        float maxFactor = mAudioEngine.getMaxFadeFactor();
        float pitch = mAudioEngine.getPitch();
        float volLeft = mAudioEngine.getVolumeLeft();
        float volRight = mAudioEngine.getVolumeRight();

        Log.d(TAG, "Playing sound scene: " + mPlayingScene.name +
                " Volume L:" + volLeft + " R:" + volRight +
                " Pitch:" + pitch +
                " fade factor:" + factor +
                " max fade factor:" + maxFactor);

        // Set the audio buffer size
        String sBufferFactor = mAppSettings.getStringForKey("bufferSize_str3", "2");
        int bufferFactor = Integer.parseInt(sBufferFactor);
        mAudioEngine.setBufferFactor(bufferFactor);

        // Uses the threaded playback mode from settings, which falls back to 2 when the stored
        // value does not parse.
        int thread = getThreadedPlayback();
        mAudioEngine.setThreadedPlayback(thread);

        // Start the audio engine playing
        mAlarmActive = isAlarm;

        int started;
        // A debug switch that forces the zero-started path, to exercise the error counter and the
        // failure broadcast.
        if(mAppSettings.getBooleanForKey("service_simulate_audio_errors", false)) {
            Log.w(TAG, "Simulating total playback failure from debug setting.");
            started = 0;
        }
        else {
            // Play the new scene
            started = mAudioEngine.playSoundScene(scene, isAlarm);
        }

        if(started == 0) {
            playItem.setPlaying(false);
            System.gc();
            ++mAudioErrorCount;
            Log.e(TAG, "Failed to initialize playback on one or more sounds! Error count: " + mAudioErrorCount);

            // Only consecutive total failures count: fail, fail, fail broadcasts on the third; a
            // partial start leaves the count unchanged and a full start resets it to 0.
            if(mAudioErrorCount >= 3) {
                notifyApp("ERROR_AUDIO_FAIL", null);
            }
        }
        else if(started != scene.count()) {
            Log.e(TAG, String.format(Locale.US, "Failed to play all sounds. Started %d of %d sounds.", started, scene.count()));
        }
        else {
            mAudioErrorCount = 0;
        }

        // Check for a failed start
        if (!isPlaying()) {
            Log.e(TAG, "Failed to start playback of scene: " + scene.name + " (" + scene.uid + ")");
            return;
        }

        // Alarm playback is kept out of listening stats.
        if (!mAlarmActive && Config.useStats) {
            // Start stats for the scene we chose
            mStatsEngine.start(mPlayingScene);
        }

        // Auto manage the ringer
        if(mAutoManageRinger) {
            Log.d(TAG, "Silencing ringer because playback has started.");
            silenceRingerIfNeeded();
        }

        // Notify the app we have started
        mAppSettings.setBooleanForKey("engine_playing", true);
        notifyApp("REFRESH_VIEWS", null);
        final String ACTION_PLAY = mAppContext.getPackageName() + ".ACTION_PLAY";
        SimpleServiceUtils.sendAction(mAppContext, ACTION_PLAY, true);

        // Schedule keep alive event timers
        TMAnalytics.scheduleKeepAliveEvents();

        // Acquire wake lock
        WakeLockHelper.acquirePartialLock(mAppContext);
    }

    /**
     * Reacts to the playlist's advance event, which is created with 11 and 10 as its last two
     * values. Before it fires, the fade target is (time left + 10) / 10; with 5 left that is 1.5,
     * which setFadeFactorWithTimeLeft caps at the engine's max. After it fires, the target is (10
     * - time left) / 10, so with 7 left it is 0.3 and rising. On firing it advances to the next
     * item, or to the first when looping.
     */
    private void processPlaylistEvent(Event event, int eventState) {
        switch (eventState) {
            case WhiteNoiseDefs.Event.STATE_PRE_FIRE: // Pre-fire
                int maxFactor = event.getTimeLeftToPreFire() + 10;
                setFadeFactorWithTimeLeft(maxFactor, 10);
                return;
            case WhiteNoiseDefs.Event.STATE_POST_FIRE: // Post-fire
                int timeLeft = 10 - event.getTimeLeftToComplete();
                setFadeFactorWithTimeLeft(timeLeft, 10);
                return;
            case WhiteNoiseDefs.Event.STATE_TRIGGERED: // Fire
                ScenePlay playItem = getPlayItem();
                // If playback stopped or the active group is no longer a playlist, the leftover
                // playlist events are removed without touching the audio.
                if (!isPlaying() || playItem.group().type != WhiteNoiseDefs.ContentType.PLAYLIST) {
                    // do not stop sounds
                    if(mScheduler != null) {
                        mScheduler.removeAllEventsWithTag(WhiteNoiseDefs.Event.TAG_PLAYLIST);
                    }
                    return;
                }

                boolean loop = mAppSettings.getBooleanForKey("loop_playlist", false);

                // We are playing, lets either set the timer to start the next sound, or stop
                int index = playItem.getNextIndex();

                // A negative next index means the end of the playlist; with looping on it wraps to
                // the first item, otherwise playback stops below.
                if(index < 0 && loop) {
                    index = 0;
                }

                if (index >= 0 && index < playItem.size()) {
                    // The flag keeps stopSound from clearing playlist events while the switch is
                    // in progress; playSound then schedules the next event for the new item.
                    mPlaylistWorking = true;
                    stopSound();
                    playItem.set(playItem.get(index));

                    playSound();

                    mPlaylistWorking = false;
                }
                else {
                    mPlaylistWorking = false;
                    stopSound();
                }

                notifyApp("REFRESH_VIEWS", null);
                return;

            case WhiteNoiseDefs.Event.STATE_REMOVED:
                // The fade factor goes back to the max when the event's removal is not followed by
                // a post-fire ramp, that is outside a playlist group or when the post alert is 0,
                // as for the end-of-playlist event without looping.
                if(getPlayItem().group().type != WhiteNoiseDefs.ContentType.PLAYLIST || event.getPostAlert() == 0) {
                    if(mAudioEngine != null) {
                        mAudioEngine.setFadeFactor(mAudioEngine.getMaxFadeFactor());
                    }
                }

                return;
        }
    }

    /**
     * Handles timer events for each action and scheduler state. When scheduled it starts silent
     * playback if nothing is playing. Before firing it lowers the max fade factor and ramps the
     * volume down. On firing it stops, alarms, plays a scene or mix, or switches to the playlist.
     * After firing it checks that an alarm is audible and ramps the volume back up. On removal it
     * stops an active alarm, reschedules clock timers and stops the silence once no timer events
     * remain.
     */
    private void processTimerEvent(Event event, int eventState) {
        NSDictionary extras = event.getEventExtras();
        int action = DictionaryObject.getIntForKey(extras, "eventAction", 0);

        // The scheduled state only switches on silent playback, and only when nothing is playing
        // and the audio engine still exists.
        if (eventState == WhiteNoiseDefs.Event.STATE_SCHEDULED) {
            // Turn on silence power manager if needed
            if(isPlaying() || mAudioEngine == null) {
                return;
            }

            // Turn background noise on
            mAudioEngine.playSilence();
        }
        else if (eventState == WhiteNoiseDefs.Event.STATE_PRE_FIRE) { // Pre-fire
            if (action == WhiteNoiseDefs.Event.ACTION_EXIT || action == WhiteNoiseDefs.Event.ACTION_STOP || action == WhiteNoiseDefs.Event.ACTION_SOUND || action == WhiteNoiseDefs.Event.ACTION_MIX || action == WhiteNoiseDefs.Event.ACTION_PLAYLIST
                    || action == WhiteNoiseDefs.Event.ACTION_ALARM) {

                // Set the maximum fade factor
                int fade = DictionaryObject.getIntForKey(extras, "eventFade", 30);
                if (fade != 0 && mAudioEngine != null) {
                    // Fraction of the fade still left: 20 seconds before firing with a 60-second
                    // fade gives 20/60 ≈ 0.33. The max is only ever lowered here, so the volume
                    // ceiling keeps falling as the fire time nears.
                    float maxFade = (float)event.getTimeLeftToFire() / (float)fade;
                    if (maxFade < mAudioEngine.getMaxFadeFactor()) {
                        mAudioEngine.setMaxFadeFactor(maxFade);
                    }
                }

                // Set our timer to the number of seconds left
                setFadeFactorWithTimeLeft(event.getTimeLeftToFire(), fade);
            }
        }
        else if (eventState == WhiteNoiseDefs.Event.STATE_TRIGGERED) { // Fire
            if(action == WhiteNoiseDefs.Event.ACTION_STOP) {
                // Stop sound
                stopSound();
                notifyApp("REFRESH_VIEWS", null);
            }
            else if(action == WhiteNoiseDefs.Event.ACTION_EXIT) {
                // Exit app
                stopSound();
                // The event is taken out of the scheduler before the app exits, so it is not
                // scheduled again.
                getEventScheduler().removeEvent(event); // ensure event does not repeat
                notifyApp("EXIT_APP", null);
            }
            else if(action == WhiteNoiseDefs.Event.ACTION_ALARM) {
                // Alarm
                if (mAlarmActive) {
                    removeActiveAlarmsExcluding(event);
                    mAlarmActive = false;
                }

                // Reset current sound
                stopSound();
                resetFadeFactor();

                // Set the fade factor
                int fade = DictionaryObject.getIntForKey(extras, "eventFade", 30 );
                // With a fade the alarm starts silent and the post-fire ramp raises it; with a
                // fade of 0 it starts at full level.
                if (mAudioEngine != null) {
                    if (fade != 0) {
                        mAudioEngine.setFadeFactor(0.0f);
                    } else {
                        mAudioEngine.setFadeFactor(1.0f);
                    }
                }

                // The alarm is started first and then the alarm receiver and the app are told,
                // both through the ALARM_START action.
                playAlarmForEvent(event);
                notifyAlarmReceiver(event);
            }
            else if(action == WhiteNoiseDefs.Event.ACTION_SOUND || action == WhiteNoiseDefs.Event.ACTION_MIX) {
                // Play sound or mix

                // Reset current sound
                stopSound();

                if(mAudioEngine != null) {
                    int fade = DictionaryObject.getIntForKey(extras, "eventFade", 30 );
                    if (fade != 0) {
                        mAudioEngine.setFadeFactor(0.0f);
                    } else {
                        mAudioEngine.setFadeFactor(1.0f);
                    }
                }

                // isEventValid queries the database synchronously on the current thread to confirm
                // the scene still exists before the asynchronous fetch.
                if (isEventValid(event)) {
                    String uid = DictionaryObject.getStringForKey(extras, "eventSoundId");
                    if(uid == null) {
                        uid = "";
                    }

                    WhiteNoiseDBAsync.sharedInstance().getScenes(uid, new DatabaseResultsCallback<SoundScene>() {
                        @Override
                        public void onCompleted(List<SoundScene> data) {
                            SoundScene scene = (data.size() > 0) ? data.get(0) : null;
                            if (scene != null) {
                                // The group is chosen by the action, so the scene plays as the
                                // active item of its sounds or mixes group, with startPlaying
                                // true.
                                String category = (action == WhiteNoiseDefs.Event.ACTION_MIX) ? "mixes" : "sounds";
                                changeGroupId(category, scene.uid, true, null);
                            } else {
                                Log.e(TAG, "Event triggered, but no scene was found for play sound / mix event!");
                                resetFadeFactor();
                            }
                        }
                    });
                }
                else {
                    // reset to backup alerts sound
                    extras.put("eventAction", WhiteNoiseDefs.Event.ACTION_ALARM);
                    extras.put("eventAlarmType", WhiteNoiseDefs.Event.ALARM_TYPE_ALARM);
                    extras.put("eventSoundId", "182fe2e0d4477d8cbcdacd14d3cdf758");
                    extras.put("eventMusicTitle", "Digital Alarm");
                    event.getDictionary().put("postAlert", 3600);
                    event.getDictionary().put("name", mAppContext.getString(R.string.event_sound_alarm));

                    playBackupAlarm();
                    notifyAlarmReceiver(event);
                }

                notifyApp("REFRESH_VIEWS", null);
            }
            else if(action == WhiteNoiseDefs.Event.ACTION_PLAYLIST) {
                // reset current sound
                stopSound();
                if(mAudioEngine != null) {
                    int fade = DictionaryObject.getIntForKey(extras, "eventFade", 30);
                    if (fade != 0) {
                        mAudioEngine.setFadeFactor(0.0f);
                    } else {
                        mAudioEngine.setFadeFactor(1.0f);
                    }
                }

                // swap to playlist group
                WhiteNoiseDBAsync.sharedInstance().getGroups("playlist", new DatabaseResultsCallback<SceneGroup>() {
                    @Override
                    public void onCompleted(List<SceneGroup> data) {
                        SceneGroup group =  DBUtils.getGroupFrom(data, "playlist");
                        if(group == null) {
                            Log.e(TAG, "Failed to find playlist with id playlist in database.");
                            return;
                        }

                        if(group.size() == 0) {
                            Log.e(TAG, "Playlist with id " + group.uid + " contains no playable sounds.");
                            return;
                        }

                        changeGroup(group, null, true, null);
                    }
                });
            }
        }
        else if (eventState == WhiteNoiseDefs.Event.STATE_POST_FIRE) { // Post-fire
            if(action == WhiteNoiseDefs.Event.ACTION_ALARM || action == WhiteNoiseDefs.Event.ACTION_SOUND || action == WhiteNoiseDefs.Event.ACTION_MIX || action == WhiteNoiseDefs.Event.ACTION_PLAYLIST) {

                // Music alarms are checked through the music player state, with -1 or no engine
                // counting as not playing; other alarms are checked only while the event is
                // running.
                if(action == WhiteNoiseDefs.Event.ACTION_ALARM) {
                    int aType = DictionaryObject.getIntForKey(extras, "eventAlarmType", WhiteNoiseDefs.Event.ALARM_TYPE_ALARM);
                    boolean shouldPlayDefaultAlarm = false;

                    // Check if application has stopped the sound service
                    if(aType == WhiteNoiseDefs.Event.ALARM_TYPE_MUSIC) {
                        int playerState = (mAudioEngine == null) ? -1 : mAudioEngine.getMusicPlayerState();
                        if (playerState == -1 && !isAlarmPlaying()) {
                            shouldPlayDefaultAlarm = true;
                            Log.d(TAG, "Detected that music is not playing during music alarm post-fire. Playing default alarm.");
                        }
                    }
                    else {
                        if (event.isRunning() && !isAlarmPlaying()) {
                            shouldPlayDefaultAlarm = true;
                            Log.d(TAG, "Detected that alarm is not playing during alarm post-fire. Playing default alarm.");
                        }
                    }

                    if(shouldPlayDefaultAlarm) {
                        playBackupAlarm();
                    }
                }

                // The volume only ramps back up if something is audible. The time left is negated
                // before use: if the scheduler reports -15 with a 60-second fade, the target is
                // 15/60 = 0.25.
                if (isPlaying() || isMusicPlaying()) {
                    int fade = DictionaryObject.getIntForKey(extras, "eventFade", 30);
                    setFadeFactorWithTimeLeft(-event.getTimeLeftToFire(), fade);
                }
            }
        }
        else if (eventState == WhiteNoiseDefs.Event.STATE_REMOVED) {
            // Check for an active alarm and stop it
            if(action == WhiteNoiseDefs.Event.ACTION_ALARM && mAlarmActive) {
                mAlarmActive = false;
                stopSound();
                notifyApp("ALARM_STOP", null);
            }

            // Only events that actually fired change the fade and clock state when they are
            // removed; removing an event that never fired leaves them alone.
            if (event.hasTriggered()) {

                // Refresh our clocks and fade out
                refreshClockTimers();
                resetFadeFactor();
            }

            // Stop background sound if we don't have any more events
            if (!hasScheduledTimerEvents() && mAudioEngine != null) {
                mAudioEngine.stopSilence();
            }
        }
    }

    /**
     * Among the scheduler's timer events, removes every alarm that has already triggered except
     * pEvent, compared by reference; passing null removes all of them. Before initialization it
     * does nothing.
     */
    private void removeActiveAlarmsExcluding(Event pEvent) {
        if(!isInitialized()) {
            return;
        }

        List<Event> eventList = mScheduler.getEventsWithTag(WhiteNoiseDefs.Event.TAG_TIMER);
        for(int i=0; i < eventList.size(); i++) {
            Event event = eventList.get(i);
            int action = DictionaryObject.getIntForKey(event.getEventExtras(), "eventAction", 0);

            // Only proceed if this is an alarm with active events
            if (action != WhiteNoiseDefs.Event.ACTION_ALARM || !event.hasTriggered()) {
                continue;
            }

            if(pEvent != event) {
                Log.d(TAG, "Removing active event: " + event);
                mScheduler.removeEvent(event);
            }
        }
    }

    /**
     * Initialization as a chain of numbered steps: 0 checks the version, 1 converts sounds and
     * groups, 2 loads alarms, 3 loads timers, 4 does upgrade database work, 5 restores the last
     * group and 6 finishes. Each step ends by incrementing _initStep and calling runInit again,
     * either directly or from a completion callback, so later steps can run on a background or
     * main thread. A step that never calls back stops the chain before step 6.
     */
    private void runInit(final int step) {
        // Upgrade step
        if(step == 0) {
            setInitMessage(R.string.init_upgrading);
            // Has to run first, since it sets the new-install and upgrade flags that steps 1 to 4
            // test.
            checkUpgrade(mAppSettings);
            ++_initStep;
            runInit(_initStep);
            return;
        }

        // Sound effects and database sounds+mixes+playlist
        else if(step == 1) {

            if(!Config.initSounds) {
                Log.i(TAG, "Init: Skipping sounds and sound effects.");
                ++_initStep;
                runInit(_initStep);
                return;
            }

            setInitMessage(R.string.init_loading_sounds);
            // Sound effects are loaded on every start, but the legacy conversion only on a new
            // install or upgrade, because the loaders delete the legacy files they read.
            loadSoundEffects();

            if(isNewInstall() || isUpgraded()) {
                // Convert old sounds, old music, old mixes, old playlists
                initGroups(new BackgroundTask.Callback() {
                    @Override
                    public void onTaskCompleted() {
                        _initStep++;
                        runInit(_initStep);
                    }
                });
            }
            else {
                ++_initStep;
                runInit(_initStep);
            }
            return;
        }

        // Alarms in the database
        else if(step == 2) {

            if(!Config.initAlarms) {
                Log.i(TAG, "Init: Skipping alarms.");
                ++_initStep;
                runInit(_initStep);
                return;
            }

            // Create and populate alarms
            if(isNewInstall() || isUpgraded()) {
                initAlarms(new BackgroundTask.Callback() {
                    @Override
                    public void onTaskCompleted() {
                        super.onTaskCompleted();

                        ++_initStep;
                        runInit(_initStep);
                    }
                });
            }
            else {
                ++_initStep;
                runInit(_initStep);
            }

            return;
        }

        // Timers
        else if(step == 3) {

            if(!Config.initTimers) {
                Log.i(TAG, "Init: Skipping timers.");
                ++_initStep;
                runInit(_initStep);
                return;
            }

            // Timers are loaded after step 1 because validateAndScheduleTimers checks each event's
            // scene id against the scenes written there.
            setInitMessage(R.string.init_loading_timers);
            initTimers(new BackgroundTask.Callback() {
                @Override
                public void onTaskCompleted() {
                    Log.d(TAG, "Loaded timers: " + mTimerEvents.size());
                    // Validation can rewrite events and save them back before scheduling, so only
                    // checked events reach the scheduler.
                    validateAndScheduleTimers();

                    ++_initStep;
                    runInit(_initStep);
                }
            });

            return;
        }

        // Database version upgrades
        else if(step == 4) {

            if(isUpgraded() || isNewInstall()) {
                // Do upgrade work in background thread
                BackgroundTask.run(() -> {
                    // Load up default timers if no timers or new installation
                    if((isUpgradedMajor() || isNewInstall()) && mTimerEvents.size() == 0) {
                        List<Event> defaultTimers = createDefaultTimers();

                        if(defaultTimers.size() > 0) {
                            Log.d(TAG, "Adding default timers for major upgrade or new install.");
                            mTimerEvents.addAll(defaultTimers);
                            saveTimers(null);
                        }
                    }

                    if(isUpgraded()) {
                        // Upgrade engine stats
                        if(mStatsEngine != null) {
                            mStatsEngine.upgrade();
                        }

                        // Stats records are remapped with the same old-to-new pairs used for
                        // scenes; fixUpScenes then relies on the upgrade and downgrade maps loaded
                        // in handleInit.
                        WhiteNoiseDB.sharedInstance().remapStats(mRemapUids);

                        // Remap scene uids and filenames
                        fixUpScenes();
                    }
                }, new BackgroundTask.Callback() {
                    @Override
                    public void onTaskCompleted() {
                        _initStep++;
                        runInit(_initStep);
                    }
                });
                return;
            }

            ++_initStep;
            try {
                runInit(_initStep);
            }
            catch (Throwable e) {
                throw e;
            }
            return;
        }

        // Finalize setup
        else if(step == 5) {
            setInitMessage(R.string.init_starting);
            // The chain continues only when changeGroupId reports completion; if the stored group
            // cannot be found its listener is not called.
            loadLastGroup(new BackgroundTask.Callback(){
                @Override
                public void onTaskCompleted() {
                    _initStep++;
                    runInit(_initStep);
                }
            });
        }

        else if(step == 6) {
            // Do counts in the background
            WhiteNoiseDBAsync.sharedInstance().getTypeCounts(new DatabaseResultCallback<HashMap<Integer, Long>>() {
                @Override
                public void onCompleted(HashMap<Integer, Long> data) {
                    long sounds = DBUtils.getLongValueFrom(data, 0);
                    long mixes = DBUtils.getLongValueFrom(data, 1);
                    long groups = DBUtils.getLongValueFrom(data, 2);
                    long lists = DBUtils.getLongValueFrom(data, 3);
                    long alarms = DBUtils.getLongValueFrom(data, 4);
                    long events = mTimerEvents.size();
                    Log.i(TAG, String.format(Locale.US, "Database: %d sounds, %d mixes, %d groups, %d playlists, %d alarms, %d timers", sounds, mixes, groups, lists, alarms, events));
                }
            });

            mStatsEngine.setStatsLevel(Config.statsLevel);

            // Effects play at a quarter of full volume from here on.
            setEffectVolume(0.25f);
            // Only the background path relies on these assignments; the foreground path in init
            // sets the same flags once handleInit returns.
            mInitializing = false;
            mInitialized = true;
            mInitMessage = "";

            Utils.notifyApp(mAppContext,"INIT_COMPLETE", null);
        }
    }

    /**
     * Queues the playlist event that will advance to the next item once the current scene has
     * played for its playDuration. Durations outside 60..86400 become 600, so 30 becomes 600 and
     * 3600 stays 3600. If there is a next item the event carries its name; at the end of the list
     * the end-of-playlist event gets a post alert of 10 when looping and 0 otherwise.
     */
    private void scheduleNextPlaylistEvent() {
        if(mScheduler == null) {
            Log.e(TAG, "Attempted to schedule next playlist event after scheduler has been destroyed");
            return;
        }

        ScenePlay mPlayItem = getPlayItem();
        if (mPlayItem.group().type != WhiteNoiseDefs.ContentType.PLAYLIST) {
            Log.w(TAG, "Skipping scheduling nextPlayListEvent, not Playlist category.");
            return;
        }

        // Get a reference to the current scene in the timeline
        SoundScene scene = mPlayItem.scene();
        if (scene == null) {
            Log.d(TAG, "Scheduling playlist event failed to retrieve the active scene.");
            return;
        }

        int playTime = scene.playDuration;

        if (playTime < 60 || playTime > 86400) {
            playTime = 600;
        }

        int currentIndex = mPlayItem.getCurrentIndex();
        int nextIndex = mPlayItem.getNextIndex();

        Event nextEvent;
        // A valid next index takes priority; the end-of-list branch below handles -1 and also the
        // case where the current item is the last one.
        if (nextIndex >= 0 && nextIndex < mPlayItem.size()) {

            // Create a new event for the scene in the future
            WNSoundsData nextScene = mPlayItem.getNext();

            nextEvent = new Event(playTime, nextScene.name, WhiteNoiseDefs.Event.TAG_PLAYLIST, 11, 10);
        } else if (nextIndex == -1 || currentIndex == mPlayItem.size() - 1) {
            // If looping playlists is enabled, when there are no more sounds restart the playlist
            // Otherwise just create an event that stops the playlist
            int postAlert = mAppSettings.getBooleanForKey("loop_playlist", false) ? 10 : 0;
            nextEvent = new Event(playTime, mAppContext.getString(R.string.end_of_playlist), WhiteNoiseDefs.Event.TAG_PLAYLIST, 11, postAlert);
        } else {
            Log.d(TAG, "Unable to determine the next playlist event.");
            return;
        }

        mScheduler.addEvent(nextEvent);
    }

    public static void setInitInBackground(boolean useBackground) {
        // Only consulted by init, so changing it after the engine has been created has no effect
        // until destroy and a new sharedInstance.
        mInitInBackground = useBackground;
    }

    private void setInitMessage(int resId) {
        setInitMessage(mAppContext.getString(resId));
    }

    /**
     * Synchronized so two threads cannot both build an engine; the context is only used on the
     * first call, and init runs before the instance is returned.
     */
    public static synchronized WhiteNoiseEngine sharedInstance(Context context) {
        if(mEngine == null) {
            mEngine = new WhiteNoiseEngine(context);
            mEngine.init();
        }

        return mEngine;
    }

    /**
     * Only signals the running thread to stop and forgets the reference; it does not wait for the
     * thread to finish, so a fade thread can still be between checks after this returns.
     */
    private void stopCrossFade() {
        // Stop any fade threads that are active
        synchronized (mFadeLock) {
            if(mActiveFadeThread != null) {
                if(mActiveFadeThread.running()) {
                    Log.d(TAG, "CrossFade: Stopping fade thread");
                    mActiveFadeThread.stopRunning();
                }
                mActiveFadeThread = null;
            }
        }
    }

    /**
     * Uses the normal library search path. Link and security errors are caught and reported as
     * false so the path-based fallback can run; other errors propagate.
     */
    private static boolean tryLoadNativeLib() {

        boolean success = true;

        try {
            Log.i(TAG, "Attempting to load White Noise library.");
            System.loadLibrary("whitenoise");
            Log.i(TAG, "White Noise library successfully loaded");
        }
        catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "White Noise library failed to load: " + e.getMessage());
            success = false;
        }

        return success;
    }

    /**
     * Builds the absolute path from the app's native library directory, adding a slash only when
     * it is missing, so "dir" and "dir/" both become "dir/libwhitenoise.so". An empty or null
     * directory returns false without trying to load.
     */
    private static boolean tryLoadNativeLibByPath() {
        try {
            Log.i(TAG, "Attempting to load White Noise library via fallback.");
            String nativeLibDir = Utils.getNativeLibDir(CoreApp.getApp());
            if (nativeLibDir == null || nativeLibDir.length() == 0) {
                Log.e(TAG, "White Noise library failed to load: invalid native lib path.");
                return false;
            }

            String libPath = (nativeLibDir.endsWith("/") ? nativeLibDir : nativeLibDir + "/") + "libwhitenoise.so";
            Log.i(TAG, "Attempting to load White Noise library by path: " + libPath);
            System.load(libPath);
            Log.i(TAG, "White Noise library successfully loaded by path: " + libPath);
            return true;
        }
        catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "White Noise library failed to load by path: " + e.getMessage());
            return false;
        }
    }

    /**
     * Pro builds only. For every old uid in the upgrade map that is still in the sounds group, the
     * favorite flag (4) is moved to the scene with the new uid when that exists, and the old scene
     * is removed from the group. Every mix and playlist item is then rewritten through
     * upgradeScene to point at the new sounds.
     */
    private void upgradePro(Map<String, SceneGroup> groups) {
        if (groups == null ||  !Utils.isProVersion(mAppContext)) {
            return;
        }

        SceneGroup groupSounds = groups.get("sounds");

        // Check for any sounds that need upgrading
        if (groupSounds != null) {
            List<String> keys = new ArrayList<>(mUpgradeMap.keySet());

            for (String oldUid : keys) {
                SoundScene oldInfo = groupSounds.getByUid(oldUid);

                if (oldInfo == null) {
                    continue;
                }

                // Only favorites are carried over; the old scene is removed from the group whether
                // or not it was a favorite or its replacement was found.
                if(WhiteNoiseDefs.Flags.hasFlag(oldInfo.flags, 4L)) {

                    SoundScene newFav = groupSounds.getByUid(mUpgradeMap.get(oldUid));
                    if(newFav != null) {
                        newFav.addFlag(4);
                        Log.d(TAG, String.format(Locale.US, "Updated old favorite for %s to new favorite %s", oldInfo.name, newFav.name));
                    }
                    else {
                        Log.w(TAG, String.format(Locale.US, "Failed to find new favorite: %s", oldInfo.name));
                    }
                }

                // Remove upgraded scene from store
                groupSounds.remove(oldInfo);
                groupSounds.save();
            }
        }

        SceneGroup groupMixes = groups.get("mixes");
        if (groupMixes != null) {

            // Upgrade all mixes
            for (int i = 0; i < groupMixes.size(); i++) {
                SoundScene item = groupMixes.get(i);
                upgradeScene(item, groupSounds);
            }
            groupMixes.save();
        }

        SceneGroup groupList = groups.get("playlist");
        if(groupList != null) {
            // Upgrade playlist items
            for (int i = 0; i < groupList.size(); i++) {
                SoundScene item = groupList.get(i);
                upgradeScene(item, groupSounds);
            }
            groupList.save();
        }
    }

    /**
     * Swaps every sound whose uid has an entry in mUpgradeMap for a copy of the first sound of the
     * upgraded scene in groupSounds, keeping the old placement and mix levels. For a mix holding
     * sound A mapped to B, B's first sound is copied in at A's x, y, z, pitch, speed, radius and
     * volume. Mix scenes then rebuild their derived name, filename and description.
     */
    private void upgradeScene(SoundScene mixItem, SceneGroup groupSounds) {
        if(mixItem == null || groupSounds == null) {
            return;
        }

        for(int i = 0; i < mixItem.size(); i++) {
            SoundInfo info = mixItem.get(i);
            SoundScene newInfo = groupSounds.getByUid(mUpgradeMap.get(info.uid));
            SoundInfo newSound = (newInfo != null) ? newInfo.get(0) : null;
            if(newSound != null) {
                // A copy keeps the position and volume overrides from changing the sound shared by
                // the sounds group and by other mixes.
                newSound = new SoundInfo(newSound);
                newSound.x = info.x;
                newSound.y = info.y;
                newSound.z = info.z;
                newSound.pitch = info.pitch;
                newSound.speed = info.speed;
                newSound.radius = info.radius;
                newSound.volume = info.volume;

                mixItem.replace(i, newSound);
            }
        }

        mixItem.save(mixItem.sounds());

        if(mixItem.type == WhiteNoiseDefs.ContentType.MIX) {
            mixItem.name = SoundInfoUtils.createMixName(mixItem);
            mixItem.filename = SoundInfoUtils.createMixFilename(mixItem);
            mixItem.description = SoundInfoUtils.createMixDescription(mixItem);
        }
        mixItem.updated = DBUtils.getNowSqlDateString();
    }

    /**
     * Converts legacy timer events into database timers on a background thread. An alarm's legacy
     * eventAlarmIndex is replaced by the uid and name of the alarm scene at that position in the
     * database's type-4 list; index 2 takes the third alarm scene. An index that is out of range
     * keeps the existing sound id, and the index key is removed either way. An empty or null list
     * calls finishedListener right away.
     */
    private void upgradeTimers(final List<Event> events, final BackgroundTask.Callback finishedListener) {

        if(events == null || events.size() == 0) {
            if(finishedListener != null) {
                finishedListener.onTaskCompleted();
            }
            return;
        }

        // Do the upgrade work in the background
        BackgroundTask.run(() -> {
            WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();

            List<SoundScene> alarmList = db.getScenesByType(4);
            ArrayList<WNTimerData> timerList = new ArrayList<>(events.size());
            for(Event timer : events) {

                NSDictionary extras = timer.getEventExtras();
                int action = DictionaryObject.getIntForKey(extras, "eventAction", -1);

                // Upgrade any event alarm data
                if(action == WhiteNoiseDefs.Event.ACTION_ALARM) {
                    int index = DictionaryObject.getIntForKey(extras, "eventAlarmIndex", -1);
                    if(index >= 0 && index < alarmList.size()) {
                        SoundScene newScene = alarmList.get(index);
                        if(newScene != null && newScene.valid()) {
                            Log.d(TAG, "Upgraded event alarm data from index: " + index + " to uid: " + newScene.uid);
                            extras.put("eventSoundId", newScene.uid);
                            extras.put("eventMusicTitle", newScene.name);
                        }
                    }
                    // The legacy index key is removed even when it could not be resolved, so a
                    // later conversion does not try to resolve it again.
                    extras.remove("eventAlarmIndex");
                }

                WNTimerData newTimer = DBUtils.convertTimer(timer);
                if(newTimer.valid()) {
                    timerList.add(newTimer);
                }
            }

            db.mergeTimers(timerList);
        }, finishedListener);
    }

    public void addAnimationListener(AudioEngine.AnimationListener listener) {
        if (mAudioEngine != null) {
            mAudioEngine.addAnimationListener(listener);
        }
    }

    /**
     * Only adds to the in-memory list and re-sorts it; it neither schedules nor stores the event,
     * which is why snoozeAlarm also calls scheduleEvent.
     */
    public boolean addEvent(Event event) {
        boolean added = mTimerEvents.add(event);
        if(added) {
            Collections.sort(mTimerEvents);
        }
        return added;
    }

    /**
     * The stored pitch uses the 0..100 app scale; the default 50 becomes a native pitch of 0
     * through setPitch(int).
     */
    public void applyPitch() {
        setPitch(mAppSettings.getIntForKey("sound_pitch", 50));
    }

    public void applyStreams() {
        if (mPlayingScene == null) {
            return;
        }

        mAudioEngine.applySoundSettings(mPlayingScene);
    }

    /**
     * Volume defaults to 100 and balance to the centred 50; the two-argument setVolume applies
     * both at once on either engine path.
     */
    public void applyVolume() {
        setVolume(mAppSettings.getIntForKey("sound_volume", 100),
                mAppSettings.getIntForKey("sound_balance", 50));
    }

    /**
     * A limit of 0 or less means no limit. Otherwise the type-1 scenes are counted synchronously,
     * so with a limit of 5 and 5 existing mixes the answer is false.
     */
    public boolean canCreateMix() {

        if(WhiteNoiseEngine.Config.maxMixes <= 0) {
            return true;
        }

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        List<SoundScene> mixes = db.getScenesByType(1);
        return mixes.size() < WhiteNoiseEngine.Config.maxMixes;
    }

    /**
     * A limit of 0 or less means no limit; otherwise a missing playlist group counts as not
     * allowed, and an existing one must have fewer items than the limit.
     */
    public boolean canCreatePlaylist() {

        if(WhiteNoiseEngine.Config.maxPlaylistItems <= 0) {
            return true;
        }

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        SceneGroup list = db.getGroup("playlist");
        if(list == null) {
            return false;
        }

        return list.size() < WhiteNoiseEngine.Config.maxPlaylistItems;
    }

    /**
     * The scene must first pass the general upload check; then an admin may upload anything, while
     * other users need upload rights for mixes (type 1) or sounds (type 0). Other types pass only
     * for admins.
     */
    public boolean canMarketUserUploadScene(SoundScene item) {
        if(!SoundInfoUtils.canUploadScene(mAppContext, item)) {
            return false;
        }

        MarketDataHelper token = MarketDataReader.getLoginData();
        int type = item.type;
        boolean isAdmin = token.isAdmin();
        boolean mixes = token.isUploadMixEnabled();
        boolean sounds = token.isUploadSoundEnabled();

        boolean allowed = isAdmin || (type == 1 && mixes)
                || (type == 0 && sounds);

        return allowed;
    }

    /**
     * Switches the play item to a new group and/or scene. A null argument means keep the current
     * one, so only real changes count. If something changes while playing, playback stops,
     * refreshing views only when no restart follows. A group change stores the group id as the
     * last active group, and a scene change saves the group unless it is favorites.
     * finishedListener is posted to the main looper, so it runs on the main thread after this
     * method returns.
     */
    public void changeGroup(SceneGroup mixGroup, SoundScene mixItem, boolean startPlaying, final BackgroundTask.Callback finishedListener) {
        ScenePlay playItem = getPlayItem();
        boolean groupChange = (mixGroup != null && !mixGroup.equals(playItem.group()));
        boolean sceneChange = (mixItem != null && !mixItem.equals(playItem.scene()));

        // Stop play item when changing group or scene
        if ((groupChange || sceneChange) && isPlaying()) {
            // When a restart follows, the views are not refreshed here; the refresh comes when
            // playback starts again.
            stopSound(!startPlaying);
        }

        // Change the category and scene
        if (groupChange) {
            String name = (mixItem != null) ? mixItem.name : "(null)";
            Log.d(TAG, String.format(Locale.US, "Switching group to: %s and scene: %s", mixGroup.uid, name));
            // On a group change the scene argument may be null; the play item is set with whatever
            // was passed.
            playItem.set(mixGroup, mixItem);

            mAppSettings.setStringForKey("engine_active_group", mixGroup.uid);

            notifyApp("CATEGORY_CHANGE", null);
        } else if (sceneChange) {
            Log.d(TAG, "Switching scene to: " + mixItem.name);

            // Set the active scene
            playItem.scene();
            playItem.set(mixItem);

            // Save the group unless it is the favorites group
            if(!playItem.group().isFavorite()) {
                DatabaseResultCallback<Long> callback = new DatabaseResultCallback<>();
                WhiteNoiseDBAsync.sharedInstance().putGroup(playItem.group(), callback);
            }

            notifyApp("REFRESH_VIEWS", null);
        }

        // Resume playing with new scene
        if (startPlaying && !isPlaying()) {
            playSound();
        }

        // Finished with change
        if(finishedListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finishedListener.onTaskCompleted();
                }
            });
        }
    }

    /**
     * Resolves a group id to a group asynchronously and then calls changeGroup. "favorites" is
     * built by a dedicated query, and a null or empty id becomes "sounds". If the query returns no
     * group, changeGroup is not called and finishedListener is never invoked.
     */
    public void changeGroupId(String groupId, final String sceneId, final boolean startPlaying, final BackgroundTask.Callback finishedListener) {
        WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();
        if("favorites".equals(groupId)) {
            db.getFavoritesGroup(new DatabaseResultCallback<SceneGroup>() {
                @Override
                public void onCompleted(SceneGroup result) {
                    SoundScene scene = result.getByUid(sceneId);
                    changeGroup(result, scene, startPlaying, finishedListener);
                }
            });
            return;
        }

        if(groupId == null || groupId.length() == 0) {
            groupId = "sounds";
        }

        db.getGroups(groupId, new DatabaseResultsCallback<SceneGroup>() {
            @Override
            public void onCompleted(List<SceneGroup> data) {
                SceneGroup group = (data.size() > 0) ? data.get(0) : null;
                if(group != null) {
                    SoundScene scene = group.getByUid(sceneId);
                    changeGroup(group, scene, startPlaying, finishedListener);
                }
            }
        });
    }

    /**
     * Called once the app has handled the install or upgrade, so later code no longer sees the
     * first-run state.
     */
    public void clearUpgraded() {
        mUpgraded = false;
        mUpgradedMajor = false;
        mNewInstall = false;
    }

    /**
     * Splits the total time between a fade-out and a fade-in, so 4 seconds gives 2 seconds each
     * way and a negative time gives 0. If playing, it fades out, then switches group and index,
     * saves the group, plays and fades back in. If not playing, it drops the fade target to 0 at
     * once so the fade-in starts from silence. The lock covers only the setup; every later step
     * runs from fade-thread and database callbacks.
     */
    public synchronized void crossFadeToScene(final int index, final String category, float time) {

        final float halfTime = time < 0 ? 0 : time / 2.0f;

        stopCrossFade();

        // Perform the cross fade
        if (isPlaying()) {

            Log.d(TAG, "CrossFade: Starting fade out.");

            doFadeOutWithTimeInterval(halfTime, new CrossFadeListener() {
                @Override
                public void onFadeComplete() {
                    Log.d(TAG, "CrossFade: Fade out complete. Switching sounds.");

                    // Callback on background thread
                    stopCrossFade();

                    // No scene id is passed, so the group switch selects no scene; the index is
                    // applied afterwards on the play item directly.
                    changeGroupId(category, null, false, new BackgroundTask.Callback() {
                        @Override
                        public void onTaskCompleted() {
                            Log.d(TAG, "CrossFade: Switching sounds complete.");

                            ScenePlay playItem = getPlayItem();
                            playItem.set(playItem.get(index));

                            // Save active scene and group
                            playItem.group().save();

                            // The selected index is written so the same item is restored as active
                            // on the next start.
                            WhiteNoiseDBAsync.sharedInstance().putGroup(playItem.group(), new DatabaseResultCallback<Long>());

                            Log.d(TAG, "CrossFade: Starting fade in.");
                            playSound();

                            doFadeInWithTimeInterval(halfTime, new CrossFadeListener() {
                                @Override
                                public void onFadeComplete() {
                                    Log.d(TAG, "CrossFade: Fade in complete.");

                                    stopCrossFade();
                                    notifyApp("REFRESH_VIEWS", null);
                                }
                            });
                        }
                    });
                }
            });
        }
        else {

            // Immediately stop
            setTargetVolume(0, 0, 0, true);

            changeGroupId(category, null, false, new BackgroundTask.Callback() {
                @Override
                public void onTaskCompleted() {
                    Log.d(TAG, "CrossFade: Switching sounds.");

                    ScenePlay playItem = getPlayItem();
                    playItem.set(playItem.get(index));

                    // Save active scene and group
                    playItem.group().save();

                    WhiteNoiseDBAsync.sharedInstance().putGroup(playItem.group(), new DatabaseResultCallback<Long>());

                    Log.d(TAG, "CrossFade: Starting fade in.");
                    playSound();

                    doFadeInWithTimeInterval(halfTime, new CrossFadeListener() {
                        @Override
                        public void onFadeComplete() {
                            Log.d(TAG, "CrossFade: Fade in complete.");

                            stopCrossFade();
                            notifyApp("REFRESH_VIEWS", null);
                        }
                    });
                }
            });
        }
    }

    /**
     * Removes cached images for the uid and for every mix containing it; the mix list is read
     * synchronously from the database on the calling thread. Does nothing without an application
     * or a uid.
     */
    public void deleteCaches(String uid) {
        Application app = AppContext.getApp();
        if(app == null) {
            return;
        }

        if(uid == null || uid.length() == 0) {
            return;
        }

        SoundInfoUtils.removeCachedImages(app, uid);

        // Check for any mixes that contain this scene and remove its caches
        List<SoundScene> mixes = WhiteNoiseDB.sharedInstance().getScenesByType(1);
        for(SoundScene scene : mixes) {
            if(scene.contains(uid)) {
                SoundInfoUtils.removeCachedImages(app, scene.uid);
            }
        }
    }

    /**
     * Same as deleteCaches but reads the mixes asynchronously; finishedListener is called on every
     * path, including the early return for a missing application or uid.
     */
    public void deleteCachesAsync(final String uid, final BackgroundTask.Callback finishedListener) {
        final Application ctx = AppContext.getApp();
        if(ctx == null || uid == null || uid.length() == 0) {
            if(finishedListener != null) {
                finishedListener.onTaskCompleted();
            }
            return;
        }

        SoundInfoUtils.removeCachedImages(ctx, uid);

        // Remove any images for mixes that contain this scene
        WhiteNoiseDBAsync.sharedInstance().getScenesByType(1, new DatabaseResultsCallback<SoundScene>() {
            @Override
            public void onCompleted(List<SoundScene> data) {
                for(SoundScene item : data) {
                    if(item.contains(uid)) {
                        SoundInfoUtils.removeCachedImages(ctx, item.uid);
                    }
                }

                if(finishedListener != null) {
                    finishedListener.onTaskCompleted();
                }
            }
        });
    }

    /**
     * Starts the asynchronous delete with a callback that does nothing, so callers get no
     * completion signal.
     */
    public void deleteFiles(SoundScene item) {
        deleteFilesAsync(item, new BackgroundTask.Callback());
    }

    /**
     * Deletes every file directly in the app data directory whose name contains the uid as a
     * substring: uid "ab12" matches "ab12.wav" and also "x_ab12_art.png". Then the image caches go
     * through deleteCachesAsync, which calls onComplete. A null scene returns without calling
     * onComplete.
     */
    public void deleteFilesAsync(SoundScene scene, BackgroundTask.Callback onComplete) {
        if(scene == null) {
            return;
        }

        // Remove any files whose names contain the uid
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.contains(scene.uid);
            }
        };

        File root = new File(Utils.getDataDir(mAppContext));
        File[] files = root.listFiles(filter);
        if(files != null) {
            for(File f : files) {
                if(!f.delete()) {
                    Log.w(TAG, "Failed to remove file: " + f);
                }
            }
        }
        deleteCachesAsync(scene.uid, onComplete);
    }

    /**
     * If the group being deleted is the active one, playback stops and the "sounds" group becomes
     * active before the delete, so the play item never refers to a deleted group.
     */
    public void deleteGroup(SceneGroup category) {
        if(category == null) {
            return;
        }

        if (getPlayItem().group().equals(category)) {
            stopSound();
            changeGroupId("sounds", "", false, null);
        }

        WhiteNoiseDBAsync.sharedInstance().delGroup(category, new DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long data) {
                notifyApp("REFRESH_VIEWS", null);
            }
        });
    }

    /**
     * Deletes at once when the user has turned off confirmations. Otherwise the uid's usage count
     * is checked: 0 or 1 deletes without asking, more shows a dialog on the top activity. If there
     * is no activity nothing is deleted. The negative button deletes and also turns confirmations
     * off.
     */
    public void deleteScene(final SoundScene item) {
        if (item == null) {
            return;
        }

        AppSettings user = AppSettings.sharedInstance(mAppContext);
        final boolean ignoreConfirmation = user.getBooleanForKey("engine_ignore_delete_confirm", false);

        // Check if we should ignore delete warnings
        if (ignoreConfirmation) {
            deleteConfirmed(item);
            return;
        }

        // Warn the user if the item is in a playlist somewhere
        WhiteNoiseDBAsync.sharedInstance().countUsage(item.uid, new DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long data) {
                if (data <= 1) {
                    deleteConfirmed(item);
                } else {
                    Activity activity = AppContext.getTopActivity();
                    if (activity == null) {
                        return;
                    }

                    String format = Localization.str("delete_confirm", "%1$s is being used in a playlist. Are you sure you want to delete?");
                    // Mixes use their own string key; both keys share the same fallback text.
                    if (item.isMix()) {
                        format = Localization.str("delete_confirm_playlist", "%1$s is being used in a playlist. Are you sure you want to delete?");
                    }

                    String warning = String.format(format, item.localizedName());

                    AlertDialog.Builder ab = new AlertDialog.Builder(activity);
                    ab.setMessage(warning)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteConfirmed(item);
                        }
                    }).setNegativeButton(R.string.delete_and_ignore, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            user.setBooleanForKey("engine_ignore_delete_confirm", true);
                            deleteConfirmed(item);
                        }
                    }).setNeutralButton(R.string.cancel, null).create().show();
                }
            }
        });
    }

    /**
     * Stops playback and the fade thread before the scheduler and audio engine are torn down,
     * because stopSound uses both. Setting mEngine to null lets sharedInstance build a new engine;
     * any caller still holding this instance then finds mAudioEngine null.
     */
    public void destroy() {
        Log.d(TAG, "Shutting down engine");
        stopSound();
        stopCrossFade();
        mScheduler.removeEventSchedulerListener(this);
        mScheduler.removeAllEvents();
        mScheduler.destroy();
        mAudioEngine.stopSilence();
        mAudioEngine.destroy();
        mAudioEngine = null;
        mEngine = null;
        mInitialized = false;
        mInitializing = false;
    }

    /**
     * With an event, it is removed from the scheduler and, if it is a snooze, also from the timer
     * list and the database; without one, every triggered alarm is removed. Playback stops either
     * way and views refresh.
     */
    public void dismissAlarm(Event event) {
        Log.d(TAG, "Dismissing alarm.");

        if(event != null) {
            // Prevent calendar event from repeat
            unscheduleEvent(event);

            // If its a snooze event, remove it after we fire, or it will be available to be reactivated
            if(event.isSnoozeEvent()) {
                removeEvent(event);
            }
        }
        else {
            Log.e(TAG, "Alarm event couldn't be found! Cancelling all active alarms.");
            removeActiveAlarmEvents();
        }

        stopSound();
        Utils.notifyApp(mAppContext, "REFRESH_VIEWS", null);
    }

    /**
     * Persists scheduler-side changes to events with tag 1 asynchronously; snooze events are left
     * out so they are not saved as lasting timers.
     */
    @Override
    public void eventSchedulerDidChangeEvent(final Event event) {
        if(event.getTag() == 1 && !event.isSnoozeEvent()) {
            WNTimerData itemData = DBUtils.convertTimer(event);
            WhiteNoiseDBAsync.sharedInstance().putTimer(itemData, new DatabaseResultCallback<Long>() {
                @Override
                public void onCompleted(Long data) {
                    Log.d(TAG, "Saved timer to database: " + event.getDescription());
                }
            });
        }
    }

    /**
     * Drops updates until init has finished, then routes playlist and timer events to their
     * handlers. The EVENT_SCHEDULER_UPDATE broadcast carrying the state and the event goes out for
     * every tag, after the handler has run.
     */
    @Override
    public void eventSchedulerUpdated(Event event, int state) {

        if(!isInitialized()) {
            Log.w(TAG, "Ignoring event update while engine is initializing!");
            return;
        }

        Log.d(TAG, event.getDescription() + " state: " + EventScheduler.getStringForEventState(state));

        if(event.getTag() == WhiteNoiseDefs.Event.TAG_PLAYLIST) {
            processPlaylistEvent(event, state);
        }
        else if(event.getTag() == WhiteNoiseDefs.Event.TAG_TIMER) {
            processTimerEvent(event, state);
        }

        // Notify the UI thread
        Bundle b = new Bundle();
        b.putInt("eventState", state);
        b.putParcelable("com.zenvira.whitenoise.library.events.Event", event);
        notifyApp("EVENT_SCHEDULER_UPDATE", b);
    }

    /**
     * Returns the first alarm in the scheduler's timer list that has triggered, or null if there
     * is none or the engine is not initialized.
     */
    public Event getActiveAlarmEvent() {
        if(!isInitialized()) {
            return null;
        }
        Event ret = null;
        List<Event> eventList = mScheduler.getEventsWithTag(WhiteNoiseDefs.Event.TAG_TIMER);
        for(int i=0; i < eventList.size(); i++) {
            Event event = eventList.get(i);
            NSDictionary dict = event.getEventExtras();

            // Only proceed if this is an alarm
            if (DictionaryObject.getIntForKey(dict, "eventAction", 0) != WhiteNoiseDefs.Event.ACTION_ALARM) {
                continue;
            }

            // See if this event has triggered an alarm
            if(!event.hasTriggered()) {
                continue;
            }

            ret = event;
            break;
        }

        return ret;
    }

    public AudioEngine getAudioEngine() {
        return mAudioEngine;
    }

    /**
     * Converts the native -1..1 balance to the app's 0..100 scale, so a centred 0 reads 50;
     * without an engine it returns 0.
     */
    public int getBalance() {
        return (mAudioEngine != null) ? nativeAudioValueToApp(mAudioEngine.getBalance()) : 0;
    }

    public double getCurrentTimeForStream(int index) {
        return (mAudioEngine != null) ? mAudioEngine.getCurrentTime(index) : 0.0;
    }

    public Bitmap getDefaultMediaArtwork() {
        return mMediaArtBitmap;
    }

    public int getDefaultMediaArtworkSize() {
        return mMediaArtSize;
    }

    /**
     * Returns "" for an empty uid or when the maps are not loaded yet, but the map's own null for
     * a uid that has no entry, so callers have to handle both.
     */
    public String getDowngradeUid(String uid) {
        if(uid == null || uid.length() == 0) {
            return "";
        }

        if(mDowngradeMap == null) {
            return "";
        }
        return mDowngradeMap.get(uid);
    }

    /**
     * Builds the old-version counterpart of a sound. If the old uid's scene exists and has sounds,
     * its first sound is used, but only for type 0, otherwise the result is null. If the scene
     * does not exist, a stub SoundInfo with the old uid and the new sound's name and filename is
     * made. Placement, levels and mode are then copied over from the new sound.
     */
    public SoundInfo getDowngradedSound(SoundInfo newSound) {
        if(newSound == null) {
            return null;
        }

        SoundInfo oldSound = null;
        String oldId = getDowngradeUid(newSound.uid);
        if(oldId == null || oldId.length() == 0) {
            return null;
        }

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        SoundScene tempScene = db.getScene(oldId);
        List<SoundInfo> results = db.getSounds(tempScene);

        if(tempScene != null && results.size() != 0) {
            if(tempScene.type == 0) {
                oldSound = results.get(0);
            }
        }
        else {
            oldSound = new SoundInfo();
            oldSound.uid = oldId;
            oldSound.name = newSound.name;
            oldSound.filename = newSound.filename;
            oldSound.setData("uid", oldId);
        }

        // Propagate our position on xy axis
        if(oldSound != null) {
            oldSound.x = newSound.x;
            oldSound.y = newSound.y;
            oldSound.z = newSound.z;
            oldSound.volume = newSound.volume;
            oldSound.pitch = newSound.pitch;
            oldSound.speed = newSound.speed;
            oldSound.radius = newSound.radius;
            oldSound.mode = newSound.mode;
        }

        return oldSound;
    }

    public double getDurationForStream(int index) {
        return (mAudioEngine != null) ? mAudioEngine.getDuration(index) : 0.0;
    }

    public EventScheduler getEventScheduler() { return mScheduler; }

    /**
     * Returns the target of the fade ramp rather than the current value, so it can read ahead
     * while a ramp is still running; 1.0 without an engine.
     */
    public float getFadeFactor() {
        return (mAudioEngine != null) ? mAudioEngine.getTargetFadeFactor() : 1.0f;
    }

    /**
     * Counts the type-0 scenes that may be deleted or shared and are not recordings, querying the
     * database synchronously.
     */
    public int getImportCount() {
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        List<SoundScene> contentList = db.getScenesByType(0);

        int count = 0;
        for(int i = 0; i < contentList.size(); i++) {
            SoundScene item = contentList.get(i);
            if(SoundInfoUtils.canDeleteOrShare(mAppContext, item)) {
                if(SoundInfoUtils.isRecording(mAppContext, item)) {
                    continue;
                }

                ++count;
            }
        }

        return count;
    }

    public String getInitMessage() {
        return mInitMessage;
    }

    public float getMaxFadeFactor() {
        return (mAudioEngine != null) ? mAudioEngine.getMaxFadeFactor() : 1.0f;
    }

    public int getMaxMixes() {
        return WhiteNoiseEngine.Config.maxMixes;
    }

    public int getMaxPlaylistItems() {
        return WhiteNoiseEngine.Config.maxPlaylistItems;
    }

    public int getMaxSoundsPerMix() { return WhiteNoiseEngine.Config.maxSoundsPerMix; }

    public float getNativeBalance() { return (mAudioEngine != null) ? mAudioEngine.getBalance() : 0.0f; }

    public float getNativePitch() { return (mAudioEngine != null) ? mAudioEngine.getPitch() : 0.0f; }

    public float getNativeVolume() {
        return (mAudioEngine != null) ? mAudioEngine.getVolume() : 0.0f;
    }

    /**
     * Describes the next active event in 12- or 24-hour form according to the device setting;
     * empty when no event is pending or the scheduler is gone.
     */
    public String getNextEventStatusMessage() {
        if(mScheduler == null) {
            return "";
        }
        String eventText = "";
        Event nextEvent = mScheduler.getNextEventWithActive(true);
        if (nextEvent != null) {
            eventText = nextEvent.getShortDescription(Utils.is24HourTime(mAppContext));
        }
        return eventText;
    }

    public int getPitch() {
        return (mAudioEngine != null) ? nativeAudioValueToApp(mAudioEngine.getPitch()) : 0;
    }

    /**
     * Creates the play item on first use; the lock only guards that creation, and the item itself
     * is returned without locking.
     */
    public ScenePlay getPlayItem() {
        synchronized (_playItemLock) {
            if(_playItem == null) {
                _playItem = new ScenePlay();
            }
        }

        return _playItem;
    }

    public long getPlayTime() {
        if (!Config.useStats) {
            return 0;
        }

        return mStatsEngine.getRunningTimeSeconds();
    }

    public SoundScene getPlayingScene() {
        return mPlayingScene;
    }

    /**
     * Counts the type-0 scenes that are recordings and that the user may edit.
     */
    public int getRecordingCount() {
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        List<SoundScene> contentList = db.getScenesByType(0);

        int count = 0;
        for(int i = 0; i < contentList.size(); i++) {
            SoundScene item = contentList.get(i);
            if(SoundInfoUtils.isRecording(mAppContext, item) && SoundInfoUtils.canEdit(mAppContext, item)) {
                ++count;
            }
        }
        return count;
    }

    public List<Event> getScheduledTimerEvents() {
        // Collect any timer events that are scheduled with in the event queue
        if(mScheduler == null) {
            return new ArrayList<>();
        }
        return mScheduler.getEventsWithTag(WhiteNoiseDefs.Event.TAG_TIMER);
    }

    public StatsEngine getStatsEngine() {
        return mStatsEngine;
    }

    public float getStreamCurrentX(int index) {
        return (mAudioEngine != null) ? mAudioEngine.getCurrentX(index) : 0.0f;
    }

    public float getStreamCurrentY(int index) {
        return (mAudioEngine != null) ? mAudioEngine.getCurrentY(index) : 0.0f;
    }

    /**
     * Matches the uid ignoring case against a snapshot of the timers, so the list can change
     * during the search without breaking the loop.
     */
    public Event getTimerEvent(String uid) {
        if(uid == null || uid.length() == 0) {
            return null;
        }

        for(Event event : getTimerEvents()) {
            if(uid.equalsIgnoreCase(event.getUid())) {
                return event;
            }
        }

        return  null;
    }

    /**
     * Returns a new list so callers can iterate while the engine changes mTimerEvents; the Event
     * objects themselves are shared, not duplicated.
     */
    public List<Event> getTimerEvents() {
        ArrayList<Event> copyEvents = new ArrayList<>(mTimerEvents.size());
        copyEvents.addAll(mTimerEvents);
        return copyEvents;
    }

    /**
     * Returns "" for an empty uid or unloaded maps, and the map's null for a uid with no entry.
     */
    public String getUpgradeUid(String uid) {
        if(uid == null || uid.length() == 0) {
            return "";
        }

        if(mUpgradeMap == null) {
            return "";
        }
        return mUpgradeMap.get(uid);
    }

    /**
     * Same as getDowngradedSound but in the other direction: the new uid comes from the upgrade
     * map and placement, levels and mode are copied from the old sound.
     */
    public SoundInfo getUpgradedSound(SoundInfo oldSound) {
        if(oldSound == null) {
            return null;
        }

        SoundInfo newSound = null;
        String newId = getUpgradeUid(oldSound.uid);
        if(newId == null || newId.length() == 0) {
            return null;
        }

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        SoundScene tempScene = db.getScene(newId);
        List<SoundInfo> results = db.getSounds(tempScene);

        if(tempScene != null && results.size() != 0) {
            if(tempScene.type == 0) {
                newSound = results.get(0);
            }
        }
        else {
            newSound = new SoundInfo();
            newSound.uid = newId;
            newSound.name = oldSound.name;
            newSound.filename = oldSound.filename;
            newSound.setData("uid", newId);
        }

        // Propagate our position on xy axis
        if(newSound != null) {
            newSound.x = oldSound.x;
            newSound.y = oldSound.y;
            newSound.z = oldSound.z;
            newSound.volume = oldSound.volume;
            newSound.pitch = oldSound.pitch;
            newSound.speed = oldSound.speed;
            newSound.radius = oldSound.radius;
            newSound.mode = oldSound.mode;
        }

        return newSound;
    }

    /**
     * Scales the engine's 0..1 volume to 0..100 and truncates, so 0.755 reads 75.
     */
    public int getVolume() {
        return (mAudioEngine != null) ? (int)(mAudioEngine.getVolume() * 100.0f) : 0;
    }

    /**
     * True as soon as one alarm or sound-play timer in the scheduler has not fired yet; events
     * that already triggered do not count.
     */
    public boolean hasScheduledAlarmTimerEvents() {
        boolean hasAlarms = false;
        if(mScheduler == null) {
            return false;
        }
        List<Event> eventList = mScheduler.getEventsWithTag(WhiteNoiseDefs.Event.TAG_TIMER);
        for(int i=0; i < eventList.size(); i++) {
            Event event = eventList.get(i);
            NSDictionary dict = event.getEventExtras();
            int action = DictionaryObject.getIntForKey(dict, "eventAction", 0);
            if(action == WhiteNoiseDefs.Event.ACTION_ALARM || action == WhiteNoiseDefs.Event.ACTION_SOUND) {
                // Only timers that have not triggered count as active
                if (!event.hasTriggered()) {
                    hasAlarms = true;
                    break;
                }
            }
        }
        return hasAlarms;
    }

    /**
     * True as soon as one stop or exit timer in the scheduler has not fired yet.
     */
    public boolean hasScheduledSoundTimerEvents() {
        boolean hasSounds = false;
        if(mScheduler == null) {
            return false;
        }
        List<Event> eventList = mScheduler.getEventsWithTag(WhiteNoiseDefs.Event.TAG_TIMER);
        for(int i=0; i < eventList.size(); i++) {
            Event event = eventList.get(i);
            NSDictionary dict = event.getEventExtras();
            int action = DictionaryObject.getIntForKey(dict, "eventAction", 0);
            if(action == WhiteNoiseDefs.Event.ACTION_EXIT || action == WhiteNoiseDefs.Event.ACTION_STOP) {
                // Only timers that have not triggered count as active
                if (!event.hasTriggered()) {
                    hasSounds = true;
                    break;
                }
            }
        }
        return hasSounds;
    }

    /**
     * stopSound and the removal handler use this to decide whether silent playback is still
     * needed.
     */
    public boolean hasScheduledTimerEvents() {
        if(mScheduler == null) {
            return false;
        }
        return mScheduler.getEventsWithTag(WhiteNoiseDefs.Event.TAG_TIMER).size() > 0;
    }

    public boolean hasTimerEvents() {
        if(mTimerEvents == null) {
            return false;
        }
        return mTimerEvents.size() > 0;
    }

    /**
     * Read-and-clear: a second call without a markScenesChanged in between returns false.
     */
    public boolean haveScenesChanged() {
        boolean sceneChanged = mScenesChanged;
        mScenesChanged = false;
        return sceneChanged;
    }

    /**
     * Does nothing if init already ran or is running. In the background branch the flags are set
     * later by step 6. In the foreground branch they are set once handleInit returns; steps that
     * wait on background callbacks may still be running then, and step 6 sets the same flags again
     * when the chain ends.
     */
    public void init() {
        if(mInitialized || mInitializing) {
            return;
        }

        String buildString = Utils.buildInitString(mAppContext, "google");
        setInitMessage(R.string.init_warming_up);
        mInitializing = true;

        if(mInitInBackground) {
            Log.d(TAG, "Init WhiteNoiseEngine in background: " + buildString);
            initNativeContext();
            handleInitBackground();
        }
        else {
            Log.d(TAG, "Init WhiteNoiseEngine: " + buildString);
            initNativeContext();
            handleInit();
            mInitializing = false;
            mInitialized = true;
        }
    }

    /**
     * Writes the scene and puts it first in the "sounds" or "mixes" group, using synchronous
     * database calls on the calling thread. If it is the scene now playing, playback stops first.
     * The cached play group is merged when it is the same group, caches for the scene and its
     * mixes are cleared, broadcasts go out only with force, and playNow makes it the playing
     * scene.
     */
    public void installScene(SoundScene item, boolean playNow, boolean force) {
        if(item == null) {
            return;
        }

        ScenePlay playItem = getPlayItem();
        if(isPlaying() && item.equals(playItem.scene())) {
            stopSound();
        }

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();

        // Insert directly to database
        if(!db.putScene(item)) {
            Log.e(TAG, "Failed to add scene to database.");
            return;
        }

        String typeName = item.isSound() ? "sounds" : "mixes";
        SceneGroup group = db.getGroup(typeName);
        if(group == null) {
            Log.e(TAG, "Failed to add scene to group.");
            return;
        }

        group.insert(item, 0);
        group.save();
        db.putGroup(group);

        // The play item keeps its own group object, so the stored group's new order is merged into
        // it instead of being replaced.
        if(playItem.group().uid.equals(typeName)) {
            playItem.group().mergeScenes(group);
        }

        // Delete item caches if it already exists
        deleteCaches(item.uid);
        markScenesChanged();

        if(force) {
            notifyApp("SCENE_ADDED", null);
            notifyApp("REFRESH_VIEWS", null);
        }

        // For instantly activating a new scene
        if(playNow) {
            changeGroup(group, item, true, null);
        }
    }

    /**
     * Asynchronous version of installScene. After the scene is written it loads the target group,
     * inserts the scene first, writes the group and broadcasts SCENE_ADDED once that write
     * completes. With playNow finishedListener is passed to changeGroup; otherwise it is called
     * directly. A null item, or a group that cannot be found, returns without calling
     * finishedListener.
     */
    public void installSceneAsync(SoundScene item, final boolean playNow, final BackgroundTask.Callback finishedListener) {
        if(item == null) {
            return;
        }

        ScenePlay playItem = getPlayItem();
        if(isPlaying() && item.equals(playItem.scene())) {
            stopSound();
        }

        WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();

        DatabaseResultCallback<Long> putCallback = new DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long pRowId) {
                String typeName = item.isSound() ? "sounds" : "mixes";
                // Load the active group as a new scene was installed
                db.getGroups(typeName, new DatabaseResultsCallback<SceneGroup>() {
                    @Override
                    public void onCompleted(List<SceneGroup> data) {
                        SceneGroup activeGroup =  DBUtils.getGroupFrom(data, typeName);
                        if(activeGroup == null) {
                            Log.e(TAG, "Failed to add scene to group from db.");
                            return;
                        }

                        // Add the new scene to the group
                        activeGroup.insert(item, 0);
                        activeGroup.save();
                        db.putGroup(activeGroup, new DatabaseResultCallback<Long>() {
                            @Override
                            public void onCompleted(Long rowId) {
                                // The open lists reload once the group is written.
                                notifyApp("SCENE_ADDED", null);
                            }
                        });

                        // Merge it
                        if(playItem.group().uid.equals(typeName)) {
                            playItem.group().mergeScenes(activeGroup);
                        }

                        // Remove any caches for this item and anything that contains it
                        deleteCaches(item.uid);

                        markScenesChanged();

                        if(playNow) {
                            changeGroup(activeGroup, item, true, finishedListener);
                            return;
                        }
                        else if(finishedListener != null) {
                            finishedListener.onTaskCompleted();
                        }
                    }
                });
            }
        };

        // Update the database
        db.putScene(item, putCallback);
    }

    /**
     * Music counts as well as scene playback, since music-type alarms play through the music
     * player.
     */
    public boolean isAlarmPlaying() {
        return (isPlaying() || isMusicPlaying()) && mAlarmActive;
    }

    /**
     * Needs the build switch, the user's setting (off by default) and no system background
     * restriction, all three together.
     */
    public boolean isBGAudioAllowed() {
        boolean bgEnabled = mAppSettings.getBooleanForKey("background_audio", false);
        boolean bgRestricted = Utils.isBackgroundRestricted(mAppContext);
        return Config.enableBGAudio && bgEnabled && !bgRestricted;
    }

    public boolean isEffectPlaying(int id) {
        return mAudioEngine != null && mAudioEngine.isEffectPlaying(id);
    }

    public boolean isEventScheduled(Event event) {
        if(mScheduler == null) {
            return false;
        }

        return mScheduler.hasEvent(event);
    }

    /**
     * Only sound and mix actions depend on a stored scene; for them the event is valid when the
     * scene id still resolves, checked synchronously in the database. Every other action is
     * treated as valid.
     */
    public boolean isEventValid(Event event) {
        NSDictionary dict = event.getEventExtras();

        int eventAction = DictionaryObject.getIntForKey(dict, "eventAction", 0);
        if(eventAction == WhiteNoiseDefs.Event.ACTION_SOUND || eventAction == WhiteNoiseDefs.Event.ACTION_MIX) {
            String sceneId = DictionaryObject.getStringForKey(dict, "eventSoundId");
            if(sceneId == null) {
                sceneId = "";
            }
            List<SoundScene> scenes = WhiteNoiseDB.sharedInstance().getScenes(sceneId);
            return scenes.size() > 0;
        }
        return true;
    }

    /**
     * False before init and for null, otherwise the SOUNDS_FAVORITE flag decides.
     */
    public boolean isFavorite(SoundScene scene) {
        if(!isInitialized()) {
            return  false;
        }

        if(scene == null) {
            return false;
        }
        return WhiteNoiseDefs.Flags.hasFlag(scene.flags, WhiteNoiseDefs.Flags.SOUNDS_FAVORITE);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isInitializing() {
        return mInitializing;
    }

    public boolean isManagingRinger() {
        return mAutoManageRinger;
    }

    public boolean isMarketInstalled() {
        return Utils.isMarketInstalled(mAppContext);
    }

    /**
     * The default of true means uploads stay disabled unless remote config explicitly sets
     * share_disabled to false.
     */
    public boolean isMarketUploadEnabled() {
        boolean disabled = RemoteConfigHelper.sharedInstance(mAppContext).boolForKey("share_disabled", true);
        return !disabled;
    }

    /**
     * Needs a non-empty token and a login type other than "guest", compared ignoring case; a null
     * login type counts as not logged in.
     */
    public boolean isMarketUserLoggedIn() {
        boolean loggedIn = false;

        MarketDataHelper token = MarketDataReader.getLoginData();
        String loginType = token.getString("loginType");
        String loginToken = token.getString("token");

        if(loginToken != null && loginToken.length() > 0) {
            if(loginType != null && !loginType.equalsIgnoreCase("guest")) {
                loggedIn = true;
            }
        }

        return loggedIn;
    }

    public boolean isMarketVersionSupportingUploads() {
        String marketPackage = Utils.getMarketPackageName();
        return Utils.isInstalledAtLeastVersion(mAppContext, marketPackage, 19);
    }

    public boolean isMonoPlayback() {
        return (mAudioEngine != null) ? mAudioEngine.isMonoPlayback() : false;
    }

    public boolean isMusicAvailable() {
        return mAudioEngine != null && mAudioEngine.isMusicAvailable();
    }

    public boolean isMusicPlaying() {
        return mAudioEngine != null && mAudioEngine.isMusicPlaying();
    }

    public boolean isNewInstall() {
        return mNewInstall;
    }

    public boolean isPlaying() {
        return mAudioEngine != null && mAudioEngine.isPlaying();
    }

    public boolean isUpgraded() {
        return mUpgraded;
    }

    public boolean isUpgradedMajor() {
        return mUpgradedMajor;
    }

    public void markScenesChanged() {
        mScenesChanged = true;
    }

    /**
     * Moves to the next scene in the active group through changeGroup; without a next scene
     * nothing changes.
     */
    public void nextScene(boolean startPlaying) {
        // Acquire a wrapper for the active group and scene
        ScenePlay playItem = getPlayItem();

        // Double check we have something to play
        if (!playItem.hasNext()) {
            return;
        }

        changeGroup(playItem.group(), playItem.getNext(), startPlaying, null);
    }

    /**
     * Sends the alarm start action twice: as a system broadcast to the alarm receiver component,
     * and as a local broadcast to the app with the event attached.
     */
    public void notifyAlarmReceiver(Event event) {
        if(event == null) {
            return;
        }

        Bundle b = new Bundle();
        b.putParcelable("com.zenvira.whitenoise.library.events.Event", event);

        // notify alarm receiver
        final String ACTION_ALARM_START = mAppContext.getPackageName() + ".ALARM_START";
        Intent intent = getAlarmReceiverIntent(ACTION_ALARM_START, b);
        mAppContext.sendBroadcast(intent);

        // notify app of active alarm
        notifyApp(ACTION_ALARM_START, b);
    }

    /**
     * A local broadcast, so only receivers registered in this process get it.
     */
    public void notifyApp(String action, Bundle data) {
        Intent intent = new Intent(action);
        if(data != null) {
            intent.putExtras(data);
        }
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * Only acts on alarm actions. Music alarms play through the music player; an empty uid or a
     * failed playMusic falls back to the backup alarm, and mAlarmActive is set afterwards either
     * way. Scene alarms with no uid use the default alarm uid, and the scene is then looked up
     * asynchronously; if it is not found the backup alarm plays.
     */
    public void playAlarmForEvent(Event event) {

        if(event == null) {
            return;
        }

        NSDictionary dict = event.getEventExtras();

        int action = DictionaryObject.getIntForKey(dict, "eventAction", -1);
        if(action != WhiteNoiseDefs.Event.ACTION_ALARM) {
            return;
        }

        int alarmType = DictionaryObject.getIntForKey(dict, "eventAlarmType", -1);
        String uid = DictionaryObject.getStringForKey(dict, "eventSoundId");

        // Check if music content is enabled
        if(alarmType == WhiteNoiseDefs.Event.ALARM_TYPE_MUSIC) {
            if(uid == null || uid.length() == 0) {
                Log.e(TAG, "Failed to play music content for alarm: " + uid);

                // Play default alarm
                playBackupAlarm();
                return;
            }

            if(!mAudioEngine.playMusic(uid)) {
                Log.e(TAG, "Failed to play music content for alarm: " + uid);

                // Play default alarm
                playBackupAlarm();
            }

            mAlarmActive = true;
            Log.d(TAG, "Playing music content for alarm: " + uid);
            return;
        }

        if(uid == null || uid.length() == 0) {
            // Default alarm
            uid = "182fe2e0d4477d8cbcdacd14d3cdf758";
        }

        // Load the alarm sound
        final String finalUid = uid;
        DatabaseResultsCallback<SoundScene> callback = new DatabaseResultsCallback<SoundScene>() {
            @Override
            public void onCompleted(List<SoundScene> data) {
                SoundScene alarm = (data.size() > 0) ? data.get(0) : null;
                if (alarm == null) {
                    Log.e(TAG, "Failed to play alarm. No alarm scenes found with uid: " + finalUid);
                    playBackupAlarm();
                    return;
                }

                // Play alarm with volume settings
                float vol = mAudioEngine.getScaledVolume();
                Log.d(TAG, "Playing alarm with uid: " + finalUid + " Volume: " + vol);

                // Passing true marks the playback as an alarm, so it is kept out of stats and
                // stopSound treats it as the active alarm.
                playSoundScene(alarm, true);
            }
        };

        WhiteNoiseDBAsync.sharedInstance().getScenes(uid, callback);
    }

    /**
     * Looks up the fixed default alarm uid; if that scene is not in the database nothing plays,
     * since there is no further fallback.
     */
    public void playBackupAlarm() {
        if(!isInitialized()) {
            return;
        }

        final String backupUid = "182fe2e0d4477d8cbcdacd14d3cdf758";

        // Load the backup alarm sound
        DatabaseResultsCallback<SoundScene> callback = new DatabaseResultsCallback<SoundScene>() {
            @Override
            public void onCompleted(List<SoundScene> data) {
                SoundScene alarm = (data.size() > 0) ? data.get(0) : null;
                if (alarm == null) {
                    Log.e(TAG, "Failed to play backup alarm. No alarm scenes found with uid: " + backupUid);
                    return;
                }

                // Play alarm with default volume settings
                float vol = mAudioEngine.getScaledVolume();
                Log.d(TAG, "Playing backup alarm with uid: " + backupUid + " Volume: " + vol);

                playSoundScene(alarm, true);
            }
        };
        WhiteNoiseDBAsync.sharedInstance().getScenes(backupUid, callback);
    }

    public void playEffectInfo(SoundInfo sound, int loop) {
        if (!isInitialized() || mAudioEngine == null) {
            return;
        }
        mAudioEngine.playEffectInfo(sound, loop);
    }

    /**
     * Loads the scene's sounds synchronously if needed and plays only the first one as an effect,
     * with the given loop value.
     */
    public void playEffectScene(SoundScene scene, int loop) {
        if (!isInitialized() || scene == null) {
            return;
        }

        if(!scene.isLoaded()) {
            scene.load(WhiteNoiseDB.sharedInstance().getSounds(scene));
        }

        if (mAudioEngine == null) {
            return;
        }

        // Grab the first sound in the mix
        SoundInfo sound = scene.get(0);
        if (sound != null) {
            mAudioEngine.playEffectInfo(sound, loop);
        }
    }

    public void playEffectSceneCompat(SoundSceneCompat oldScene, int loop) {
        playEffectSceneCompat(oldScene, loop, 1f, 0f);
    }

    /**
     * Sets the volume and pitch on the scene's first sound object before playing it, so those
     * values stay on the passed scene after the call; the short overload uses volume 1 and pitch
     * 0.
     */
    public void playEffectSceneCompat(SoundSceneCompat scene, int loop, float volume, float pitch) {
        if (scene == null) {
            return;
        }

        // Grab the first sound in the mix
        SoundInfoCompat info = scene.getSound(0);
        if (info != null) {
            info.setVolume(volume);
            info.setPitch(pitch);
            mAudioEngine.playEffectInfoCompat(info, loop);
        }
    }

    /**
     * Stops first without refreshing views, makes sure Do Not Disturb lets media through, ends
     * silent playback and re-applies volume and pitch before starting. The play item's scene is
     * preferred over the last played scene. The next playlist event is scheduled right away, while
     * playSoundScene may still be loading the sounds asynchronously.
     */
    public void playSound() {
        if(!isInitialized()) {
            return;
        }
        stopSound(false);
        fixDNDMediaSuppression();
        mAudioEngine.stopSilence();

        if (Config.enableEngineVolumes) {
            applyVolume();
            applyPitch();
        }

        ScenePlay playItem = getPlayItem();

        if (playItem.playable()) {
            playSoundScene(playItem.scene(), false);
        }
        else if (mPlayingScene != null) {
            playSoundScene(mPlayingScene, false);
        }

        // Make sure we are updating event states in the scheduler queue
        if (playItem.group().type == WhiteNoiseDefs.ContentType.PLAYLIST) {
            scheduleNextPlaylistEvent();
        }
    }

    public void playSoundEffect(String name) {
        if (!isInitialized() || mAudioEngine == null) {
            return;
        }

        mAudioEngine.playSoundEffect(name);
    }

    /**
     * Wraps one sound in a temporary one-sound scene so it can go through the normal scene
     * playback path.
     */
    public void playSoundInfo(SoundInfo sound, boolean isAlarm) {
        if (!isInitialized()) {
            return;
        }

        SoundScene tempScene = new SoundScene(sound);
        playSoundScene(tempScene, isAlarm);
    }

    /**
     * Marks the play item as playing before any loading, so the UI shows the intent at once;
     * playIfReady sets it back to false if the start fails. Unloaded scenes have their sounds
     * fetched asynchronously and are started from that callback.
     */
    public void playSoundScene(final SoundScene scene, final boolean isAlarm) {
        if (!isInitialized()) {
            return;
        }
        if(scene == null) {
            Log.e(TAG, "playSoundScene called with null scene");
            return;
        }

        final ScenePlay playItem = getPlayItem();
        playItem.setPlaying(true);

        if(!scene.isLoaded()) {
            DatabaseResultsCallback<SoundInfo> loadCallback = new DatabaseResultsCallback<SoundInfo>() {
                @Override
                public void onCompleted(List<SoundInfo> data) {
                    scene.load(data);
                    playIfReady(scene, isAlarm);
                }
            };
            WhiteNoiseDBAsync.sharedInstance().getSounds(scene, loadCallback);
        }
        else {
            playIfReady(scene, isAlarm);
        }
    }

    /**
     * Mirror of nextScene: moves to the previous scene, and does nothing at the start of the
     * group.
     */
    public void prevScene(boolean startPlaying) {
        // Acquire a wrapper for the active group and scene
        ScenePlay playItem = getPlayItem();

        // Double check we have something to play
        if (!playItem.hasPrev()) {
            return;
        }

        changeGroup(playItem.group(), playItem.getPrev(), startPlaying, null);
    }

    /**
     * Only while playing from a playlist group: the pending advance event is replaced by one built
     * from the current item's duration, and the fade factor is reset.
     */
    public void recalculatePlaylistEvents() {
        ScenePlay playItem = getPlayItem();
        if (!isPlaying() || playItem.group().type != WhiteNoiseDefs.ContentType.PLAYLIST) {
            return;
        }

        // Recalculate timer positions
        if (mScheduler != null) {
            mScheduler.removeAllEventsWithTag(WhiteNoiseDefs.Event.TAG_PLAYLIST);
            scheduleNextPlaylistEvent();
        }

        // Reset fade factors
        resetFadeFactor();
    }

    /**
     * Adds clock-based timers, those with no positive countdown, that should be scheduled and are
     * not running. refreshDurationTimers handles the timers with a positive countdown, so the two
     * methods split the list between them.
     */
    public void refreshClockTimers() {
        if(mScheduler == null) {
            Log.e(TAG, "Attempted to refresh clock timers after scheduler has been destroyed");
            return;
        }

        int scheduled = 0;
        for (int i = 0; i < mTimerEvents.size(); i++) {
            Event event = mTimerEvents.get(i);
            int countdown = event.getCountdown();
            if (countdown > 0 || !event.shouldAddToScheduler() || event.isRunning()) {
                continue;
            }

            ++scheduled;
            mScheduler.addEvent(event);
        }

        Log.d(TAG, "Scheduled " + scheduled + " repeating clock timers.");
    }

    /**
     * Counterpart of refreshClockTimers for timers with a positive countdown; running or excluded
     * timers are skipped.
     */
    public void refreshDurationTimers() {
        if(mScheduler == null) {
            Log.e(TAG, "Attempted to refresh duration timers after scheduler has been destroyed");
            return;
        }

        int scheduled = 0;
        for (int i = 0; i < mTimerEvents.size(); i++) {
            Event event = mTimerEvents.get(i);
            int countdown = event.getCountdown();
            if (countdown <= 0 || !event.shouldAddToScheduler() || event.isRunning()) {
                continue;
            }

            ++scheduled;
            mScheduler.addEvent(event);
        }

        Log.d(TAG, "Scheduled " + scheduled + " repeating duration timers.");
    }

    public void removeActiveAlarmEvents() {
        removeActiveAlarmsExcluding(null);
    }

    public void removeAllEvents() {
        if(mScheduler == null) {
            return;
        }
        Log.d(TAG, "Killing all timers.");
        mScheduler.removeAllEvents();
    }

    public void removeAnimationListener(AudioEngine.AnimationListener listener) {
        if (mAudioEngine != null) {
            mAudioEngine.removeAnimationListener(listener);
        }
    }

    /**
     * Removes from the list and from the database by uid, but not from the scheduler; callers such
     * as dismissAlarm and snoozeAlarm call unscheduleEvent first.
     */
    public boolean removeEvent(Event event) {
        boolean removed = mTimerEvents.remove(event);
        if(removed) {
            // Delete from the database
            WhiteNoiseDB.sharedInstance().delTimerById(event.getUid());

            Collections.sort(mTimerEvents);
        }
        return removed;
    }

    /**
     * Puts both the fade ceiling and the fade factor back at full, and stops the animation timer
     * unless playback is active and the engine uses animations.
     */
    public void resetFadeFactor() {
        if(mAudioEngine != null) {
            mAudioEngine.setMaxFadeFactor(1.0f);
            mAudioEngine.setFadeFactor(1.0f);
            if(!isPlaying() || !mAudioEngine.shouldUseAnimations()) {
                mAudioEngine.stopAnimationTimer();
            }
        }
    }

    /**
     * Restores the filter saved by silenceRingerIfNeeded, then deletes the saved value so a second
     * call does nothing; without a saved value nothing changes.
     */
    public void restoreRingerIfNeeded() {
        if(!PermissionUtils.hasDNDPermission(mAppContext)) {
            Log.d(TAG, "Engine does not have permission to modify ringer or do not disturb state.");
            return;
        }

        // Restore the previous interruption filter
        NotificationManager notiManager = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notiManager == null) {
            return;
        }

        if(mAppSettings.containsKey("prev_note_filter")) {
            int prevFilterMode = mAppSettings.getIntForKey("prev_note_filter", NotificationManager.INTERRUPTION_FILTER_ALL);
            notiManager.setInterruptionFilter(prevFilterMode);
            mAppSettings.removeKey("prev_note_filter");
            Log.d(TAG, "Disabled do not disturb with previous filter: " + prevFilterMode);
        }
    }

    /**
     * Writes every non-snooze timer that converts to valid data in one merge. With nothing to
     * write, finishedListener is called at once instead of after a database round trip.
     */
    public void saveTimers(final BackgroundTask.Callback finishedListener) {

        ArrayList<WNTimerData> updatedList = new ArrayList<>(mTimerEvents.size());
        for(Event timer : mTimerEvents) {

            // Skip snooze events
            if(timer.isSnoozeEvent()) {
                continue;
            }

            WNTimerData item = DBUtils.convertTimer(timer);
            if(item.valid()) {
                updatedList.add(item);
            }
        }

        if(updatedList.size() > 0) {
            DatabaseResultCallback<Long> callback = new DatabaseResultCallback<Long>() {
                @Override
                public void onCompleted(Long id) {
                    if(finishedListener != null) {
                        finishedListener.onTaskCompleted();
                    }
                }
            };
            WhiteNoiseDBAsync.sharedInstance().mergeTimers(updatedList, callback);
        }
        else if(finishedListener != null) {
            finishedListener.onTaskCompleted();
        }
    }

    public void scheduleEvent(Event event) {
        if(mScheduler == null) {
            Log.e(TAG, "Attempted to schedule event after scheduler has been destroyed");
            return;
        }
        mScheduler.addEvent(event);
    }

    public void setAutoManageRinger(boolean autoManage) {
        mAutoManageRinger = autoManage;
    }

    public void setBalance(float bal) {
        if(mAudioEngine != null) {
            mAudioEngine.setBalance(bal);
        }
    }

    public void setDecodeCaching(boolean decodeCaching) {
        if (mAudioEngine != null) {
            mAudioEngine.setDecodeCaching(decodeCaching);
        }
    }

    public void setEffectVolume(float volume) {
        if (mAudioEngine != null) {
            mAudioEngine.setEffectVolume(volume);
        }
    }

    public void setFadeFactor(float value) {
        if(mAudioEngine != null) {
            mAudioEngine.setFadeFactor(value);
        }
    }

    /**
     * Sets the fade target to the seconds left divided by the fade length, capped at the engine's
     * max, and ramps there over half a second. 45 seconds left of a 60-second fade gives 0.75; a
     * length of 0 or less gives 1.0 before the cap. The animation timer is started if it is not
     * running.
     */
    public void setFadeFactorWithTimeLeft(int secondsLeft, int duration) {
        if(mAudioEngine != null) {
            // Calculate fade from the time left over the fade duration
            float timeLeft = duration > 0 ? (float)secondsLeft / (float)duration : 1.0f;

            if (timeLeft > mAudioEngine.getMaxFadeFactor()) {
                timeLeft = mAudioEngine.getMaxFadeFactor();
            }

            // set target fade factor and enable animation
            float rampTime = 0.5f;
            float currentFade = mAudioEngine.getFadeFactor();
            mAudioEngine.setTargetFadeFactor(timeLeft, currentFade, rampTime, false);

            if(!mAudioEngine.isAnimating()) {
                mAudioEngine.startAnimationTimer();
            }
        }
    }

    /**
     * Returns false before init, for null, or when the flag already has the requested value.
     * Otherwise flag 4 and the updated time change on the scene. If the favorites group is playing
     * it gains or loses the scene, and removing the playing scene stops playback. Copies in the
     * cached group and the playing scene get the new flags, and the scene is stored
     * asynchronously, followed by REFRESH_VIEWS.
     */
    public boolean setFavorite(SoundScene scene, boolean isFavorite) {
        if(!isInitialized()) {
            return false;
        }

        if(scene == null) {
            return false;
        }

        if(scene.isFavorite() == isFavorite) {
            return false;
        }

        // Current play item (if active)
        ScenePlay play = getPlayItem();
        if(isFavorite) {
            scene.addFlag(4);
            scene.updated = DBUtils.getNowSqlDateString();

            // Add to playing category
            if(play.isFavorites()) {
                play.group().add(scene);

                // If we don't have an active scene, set this as our scene
                if(play.scene() == null) {
                    // In the favorites group with no current scene, the new favorite becomes the
                    // current scene, so play has something to start.
                    play.set(scene);
                }
            }
        }
        else {
            scene.delFlag(4);
            scene.updated = DBUtils.getNowSqlDateString();

            // Remove from playing category
            if(play.isFavorites()) {

                if(isPlaying() && play.scene() != null && play.scene().equals(scene)) {
                    stopSound();
                }

                play.remove(scene);
            }
        }

        // Update the scene in the cached group if it is there
        SoundScene cachedScene = play.group().getByUid(scene.uid);
        if(cachedScene != null) {
            cachedScene.flags = scene.flags;
        }

        // Update playing scene if its the one just updated
        SoundScene playScene = play.scene();
        if(playScene != null && playScene.equals(scene)) {
            playScene.flags = scene.flags;
        }

        // Save to database
        WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();
        DatabaseResultCallback<Long> callback = new DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long id) {
                Utils.notifyApp(mAppContext, "REFRESH_VIEWS", null);
            }
        };
        db.putScene(scene, callback);
        return true;
    }

    public void setMediaArtBitmap(Bitmap bitmap) {
        mMediaArtBitmap = bitmap;
    }

    public void setMediaArtSize(int size) {
        if(size > 0) {
            mMediaArtSize = size;
        }
    }

    public void setPitch(float newPitch) {
        if(mAudioEngine != null) {
            mAudioEngine.setPitch(newPitch);
        }
    }

    public void setTargetVolume(float fadeFactor, float currentFade, float rampInterval, boolean ease) {
        if(mAudioEngine != null) {
            // Ramp smoothly to the new level over the given interval
            mAudioEngine.setTargetFadeFactor(fadeFactor, currentFade, rampInterval, ease);
        }
    }

    public void setUseAnimations(boolean useAnim) {
        if (mAudioEngine != null) {
            mAudioEngine.setUseAnimations(useAnim);
        }
    }

    /**
     * Volume from 0 to 1 for the native engine only; the Java engine ignores this call and needs
     * the two-argument setVolume.
     */
    public void setVolume(float newVol) {
        if(mAudioEngine != null) {
            if(mAudioEngine.shouldUseNativeEngine()) {
                mAudioEngine.setVolume(newVol);
            }
            else {
                Log.d(TAG, "Method setVolume(float) is only supported with native engine.");
            }
        }
    }

    /**
     * Saves the current interruption filter and then switches to priority-only. The saved value is
     * what restoreRingerIfNeeded later puts back.
     */
    public void silenceRingerIfNeeded() {
        if(!PermissionUtils.hasDNDPermission(mAppContext)) {
            Log.d(TAG, "Engine does not have permission to modify ringer or do not disturb state.");
            return;
        }

        NotificationManager notiManager = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notiManager == null) {
            return;
        }

        // Store the current filter mode
        int prevFilterMode = notiManager.getCurrentInterruptionFilter();
        mAppSettings.setIntForKey("prev_note_filter", prevFilterMode);

        // Silence the ringer
        notiManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        Log.d(TAG, "Enabled do not disturb with alarm filter. Previous Filter: " + prevFilterMode);
    }

    /**
     * Re-arms an alarm as a one-off clock event snoozeMins from now, with 0 or less meaning 5
     * minutes. Pre and post alert, fade, alarm type and sound come from the snoozed event, or
     * defaults when it is null, in which case all triggered alarms are cleared. The new event is
     * marked as a snooze so saveTimers and scheduler-change saves skip it and dismissAlarm removes
     * it.
     */
    public void snoozeAlarm(Event snoozingEvent, int snoozeMins, boolean startPlaying) {
        int preAlert;
        int postAlert;
        int alarmType;
        String sMusicUid;
        String sMusicTitle;
        int fadeTime;

        if(snoozeMins <= 0) {
            snoozeMins = 5;
        }
        Log.d(TAG, "Snoozing alarm for " + snoozeMins + " minute(s)");

        // Update scheduler
        if(snoozingEvent != null) {
            // Guarantee only one instance of active alarm
            unscheduleEvent(snoozingEvent);

            if(snoozingEvent.isSnoozeEvent()) {
                removeEvent(snoozingEvent);
            }

            // Set our snooze time to match
            preAlert = snoozingEvent.getPreAlert();
            postAlert = snoozingEvent.getPostAlert();

            NSDictionary eventDict = snoozingEvent.getEventExtras();
            fadeTime = DictionaryObject.getIntForKey(eventDict, "eventFade", 30);
            alarmType = DictionaryObject.getIntForKey(eventDict, "eventAlarmType", 0 );
            sMusicUid = DictionaryObject.getStringForKey(eventDict, "eventSoundId");
            sMusicTitle = DictionaryObject.getStringForKey(eventDict, "eventMusicTitle");
        }
        else {
            Log.e(TAG, "Alarm event couldn't be found! Resorting to default values and cancelling active alarms.");
            removeActiveAlarmEvents();
            preAlert = 0;
            postAlert = 3600;
            fadeTime = 30;
            alarmType = 0;
            sMusicUid = "";
            sMusicTitle = "";
        }

        // Stop active alarm
        stopSound();

        Calendar now = Calendar.getInstance();
        // Calendar carries minutes over into hours and days, so 23:58 plus 5 minutes becomes 00:03
        // for the clock-based event below.
        now.add(Calendar.MINUTE, snoozeMins);

        String title = mAppContext.getString(R.string.snooze);
        Event snooze = new Event(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), title, WhiteNoiseDefs.Event.TAG_TIMER, preAlert, postAlert);

        NSDictionary eventDict = snooze.getEventExtras();
        eventDict.put("eventFade", fadeTime);
        eventDict.put("eventAlarmType", alarmType);
        eventDict.put("eventAction", WhiteNoiseDefs.Event.ACTION_ALARM);
        eventDict.put("eventSoundId", sMusicUid);
        eventDict.put("eventMusicTitle", sMusicTitle);

        snooze.setAddToScheduler(true);
        snooze.setSnoozeEvent(true);

        String unit = mAppContext.getString(R.string.snooze_until);
        String time = snooze.getTimeDescription(Utils.is24HourTime(mAppContext));

        snooze.setDescriptionOverride(String.format("%s %s", unit, time));

        // Schedule this new event
        addEvent(snooze);
        scheduleEvent(snooze);

        if(startPlaying) {
            playSound();
        }

        Utils.notifyApp(mAppContext, "REFRESH_VIEWS", null);
    }

    /**
     * Only starts the scheduler's update timer when there is at least one event to track.
     */
    public void startEventUpdateTimer() {
        if(mScheduler != null && mScheduler.hasEvents()) {
            // Check schedule
            Log.d(TAG, "Starting event update timers.");
            mScheduler.startUpdateTimer();
        }
    }

    public void stopEffects() {
        if (mAudioEngine != null) {
            mAudioEngine.stopEffects();
        }
    }

    public void stopEventUpdateTimer() {
        if(mScheduler == null) {
            return;
        }
        Log.d(TAG, "Stopping event update timers.");
        mScheduler.stopUpdateTimer();
    }

    public void stopSound() {
        stopSound(true);
    }

    /**
     * Does nothing before init. Otherwise it marks the play item stopped, stops the engine and
     * resets the fade ceiling. An active alarm is cleared together with all other triggered
     * alarms; otherwise stats stop. Silent playback resumes when timers are pending, playlist
     * events are removed unless a playlist advance is in progress, the ringer is restored when
     * managed, and the keep-alive events and wake lock are released.
     */
    public void stopSound(boolean refreshViews) {
        if(!isInitialized()) {
            return;
        }

        ScenePlay playItem = getPlayItem();
        playItem.setPlaying(false);

        mAudioEngine.stop();
        mAudioEngine.setMaxFadeFactor(1.0f);

        // Alarm playback never started stats, so stats are only stopped for regular playback.
        if(mAlarmActive) {
            mAlarmActive = false;

            // Remove any other active alarms
            removeActiveAlarmsExcluding(null);
        }
        else if(Config.useStats) {
            mStatsEngine.stop();
        }

        // Silent playback keeps running while timer events are pending, as processTimerEvent does
        // when a timer is scheduled.
        if (hasScheduledTimerEvents()) {
            mAudioEngine.playSilence();
        }

        // Remove any playlist events
        if(!mPlaylistWorking && mScheduler != null) {
            mScheduler.removeAllEventsWithTag(WhiteNoiseDefs.Event.TAG_PLAYLIST);
        }

        // Auto manage the ringer
        if(mAutoManageRinger) {
            Log.d(TAG, "Restoring ringer because playback has stopped.");
            restoreRingerIfNeeded();
        }

        // Notify the app we have stopped
        mAppSettings.setBooleanForKey("engine_playing", false);

        if(mPlayingScene != null) {
            Log.d(TAG, "Stopped sound scene: " + mPlayingScene.name);
        }

        // Notify the observers
        if(refreshViews) {
            notifyApp("REFRESH_VIEWS", null);
        }

        // Cancel keep alive events
        TMAnalytics.cancelKeepAliveEvents();

        // Release wake lock
        WakeLockHelper.releaseLocks(mAppContext);
    }

    /**
     * Uses the engine's playing state, so a scene that is still loading counts as not playing and
     * a second toggle starts it again.
     */
    public void togglePlay() {
        if(!isInitialized()) {
            return;
        }

        if(isPlaying()) {
            stopSound();
            return;
        }

        playSound();
    }

    public void unscheduleEvent(Event event) {
        if(mScheduler == null) {
            Log.e(TAG, "Attempted to remove event after scheduler has been destroyed");
            return;
        }
        mScheduler.removeEvent(event);
    }

    /**
     * Validates the timers first, saving them and setting the event_reset flag if validation
     * changed any. Then it schedules each timer that should be scheduled and is not yet. The
     * result is true only if at least one timer was newly scheduled.
     */
    public boolean validateAndScheduleTimers() {
        int scheduled = 0;

        if(hasTimerEvents()) {
            Log.d(TAG, "Validating and scheduling timer events...");

            // Make sure timers are valid first
            if (validateTimers()) {
                Log.d(TAG, "Engine has reset a timer event.");
                mAppSettings.setBooleanForKey("event_reset", true);
                saveTimers(null); // Save the new timer back to the database
            }

            for(Event event : getTimerEvents()) {

                // Re-add to scheduler
                if(event.shouldAddToScheduler() && !isEventScheduled(event)) {
                    scheduleEvent(event);
                    ++scheduled;
                }
            }

            Log.d(TAG, "Scheduled " + scheduled + " event(s).");
        }

        return scheduled > 0;
    }

    /**
     * Converts a sound or mix timer whose scene no longer exists into a default alarm with a
     * 30-second pre alert and a one-hour post alert. Alarm timers get their pre alert set to their
     * fade length, and a missing sound id becomes the default alarm. The result is true only when
     * a timer was converted, which is what triggers the save in validateAndScheduleTimers.
     */
    public boolean validateTimers() {
        boolean changed = false;
        // Check if events made use of deleted mixes
        for(Event timer : mTimerEvents) {
            NSDictionary eventDict = timer.getEventExtras();
            NSDictionary timerDict = timer.getDictionary();

            // Verify the uid on the event still exists
            if (!isEventValid(timer)) {
                // Reset to alarm with default alarm sound
                eventDict.put("eventAction", WhiteNoiseDefs.Event.ACTION_ALARM);
                eventDict.put("eventAlarmType", WhiteNoiseDefs.Event.ALARM_TYPE_ALARM);
                eventDict.put("eventSoundId", "182fe2e0d4477d8cbcdacd14d3cdf758");
                eventDict.put("eventMusicTitle", "Digital Alarm");

                timerDict.put("name", mAppContext.getString(R.string.event_sound_alarm));
                timerDict.put("preAlert", 30);
                timerDict.put("postAlert", 3600);

                changed = true;
                // A converted timer skips the alarm checks below; its pre alert was just set to
                // 30.
                continue;
            }

            // A timer without an action is treated as an alarm, so it still gets the pre-alert and
            // sound checks.
            int action = DictionaryObject.getIntForKey(eventDict, "eventAction", WhiteNoiseDefs.Event.ACTION_ALARM);
            if (action != WhiteNoiseDefs.Event.ACTION_ALARM) {
                continue;
            }

            // Make sure the pre alert time matches the fade time for alarms
            int preAlert = DictionaryObject.getIntForKey(timerDict, "preAlert", 0);
            int fade = DictionaryObject.getIntForKey(eventDict, "eventFade", 0);
            if(fade != preAlert) {
                Log.d(TAG, "Upgraded preAlert time to match fade time for WhiteNoiseDefs.Event.ALARM (" + fade + ").");
                timerDict.put("preAlert", fade);
            }

            // Reset alarms without a sound id to the default alarm
            String uid = DictionaryObject.getStringForKey(eventDict, "eventSoundId");
            if(uid == null || uid.length() == 0) {
                Log.d(TAG, "Resetting event to use default alarm. Old alarm sound unavailable.");
                eventDict.put("eventSoundId", "182fe2e0d4477d8cbcdacd14d3cdf758");
                eventDict.put("eventMusicTitle","Digital Alarm");
            }
        }

        return changed;
    }


    /**
     * Null becomes "", so getInitMessage never returns null; each update is logged and broadcast
     * to the app as INIT_UPDATE.
     */
    private void setInitMessage(String message) {
        mInitMessage = message;
        if(mInitMessage == null) {
            mInitMessage = "";
        }

        Log.i(TAG, "Init: " + mInitMessage);

        // Notify the UI thread
        Bundle b = new Bundle();
        b.putString("init_message", mInitMessage);
        Utils.notifyApp(mAppContext, "INIT_UPDATE",b );
    }

    /**
     * Converts the 0..100 balance to -1..1 and applies it only on the native engine; the Java
     * engine ignores it here and gets balance through the two-argument setVolume.
     */
    public void setBalance(int newBal) {
        if(mAudioEngine != null && mAudioEngine.shouldUseNativeEngine()) {
            float scaledBal = appAudioValueToNative(newBal);
            mAudioEngine.setBalance(scaledBal);
        }
    }

    public void setPitch(int newPitch) {
        if(mAudioEngine != null) {
            float scaledPitch = appAudioValueToNative(newPitch);
            mAudioEngine.setPitch(scaledPitch);
        }
    }

    /**
     * Maps 0..100 to 0..1, so 80 becomes 0.8, and passes it on to setVolume(float), which only the
     * native engine applies.
     */
    public void setVolume(int newVol) {
        float scaledVolume = (float)newVol / 100.0f;
        setVolume(scaledVolume);
    }

    /**
     * The native engine takes volume and balance separately. The Java engine instead gets a left
     * and right level pair from AudioThread.calculateVolumeLevels, the way it applies balance.
     */
    public void setVolume(int newVol, int newBal) {
        if(mAudioEngine != null) {
            if(mAudioEngine.shouldUseNativeEngine()) {
                float scaledVolume = (float)newVol / 100.0f;
                mAudioEngine.setVolume(scaledVolume);

                float scaledBal = appAudioValueToNative(newBal);
                mAudioEngine.setBalance(scaledBal);
            }
            else {
                float[] volumeLevels = AudioThread.calculateVolumeLevels(newVol, newBal);
                mAudioEngine.setStereoVolume(volumeLevels[0], volumeLevels[1]);
            }
        }
    }

    /**
     * Static build-time switches shared by every engine instance. The init flags are read during
     * runInit and the audio flags in handleInit, so they need to be set before the first
     * sharedInstance call. The limits treat 0 or less as unlimited.
     */
    public static class Config {
        public static boolean     enableEngineVolumes = true;
        public static boolean     enableBGAudio = true;
        public static boolean     enableSingleImport = false;
        public static boolean     enableSingleExport = false;
        public static boolean     enableMixImport = false;
        public static boolean     enableMixExport = false;
        public static boolean     useStats = false;
        public static boolean     nativeAudio = true;
        public static boolean     monoAudio = false;
        public static boolean     initSounds = true;
        public static boolean     initAlarms = true;
        public static boolean     initTimers = true;
        public static int         statsLevel = 1;
        public static String      soundFilter = "";
        public static int         maxRecordings = 0;
        public static int         maxImports = 0;
        public static int         maxMixes = 0;
        public static int         maxSoundsPerMix = 5;
        public static int         maxPlaylistItems = 0;
    }

    /**
     * Called once from the fade thread when the cross-fade factor reaches its target; it is not
     * called when the fade is stopped early or ends with an exception.
     */
    private interface CrossFadeListener {
        void onFadeComplete();
    }

    /**
     * Sets the cross-fade target as soon as it starts, then polls the engine until the current
     * factor reaches it. If the engine is not animating the thread advances the animation itself
     * in 1/30-second steps. stopRunning only ends the loop at its next check, and mAudioEngine is
     * read from the outer engine each time round.
     */
    private class CrossFadeThread extends Thread {
        public static final int FADE_IN  = 0;
        public static final int FADE_OUT = 1;

        /**
         * Starts as true, so a fade thread is already running from the moment startRunning calls
         * start.
         */
        private boolean mRunning = true;
        private int mType;
        private float mTimeInterval;
        private final CrossFadeListener mListener;

        public CrossFadeThread(int pType, float pTimeInterval, CrossFadeListener pListener) {
            mType = pType;
            mTimeInterval = pTimeInterval;
            mListener = pListener;
        }

        @Override
        public void run() {
            try {
                if (mAudioEngine == null) {
                    return;
                }

                if (mType == FADE_OUT) {
                    float currentFade = mAudioEngine.getCrossFadeFactor();
                    float targetFade = 0.0f;
                    setTargetVolume(targetFade, currentFade, mTimeInterval, true);
                } else if (mType == FADE_IN) {
                    float currentFade = mAudioEngine.getCrossFadeFactor();
                    float targetFade = 1.0f;
                    setTargetVolume(targetFade, currentFade, mTimeInterval, true);
                }

                // Manage the fade thread until it stops
                while (mRunning) {
                    float currentFade = mAudioEngine.getCrossFadeFactor();
                    float targetFade = mAudioEngine.getTargetCrossFade();
                    if (mType == FADE_OUT) {
                        // When this fade out is complete, we are done and the thread can finish
                        if (currentFade <= targetFade) {
                            if (mListener != null) {
                                mListener.onFadeComplete();
                            }
                            return;
                        }
                    } else if (mType == FADE_IN) {
                        // When this fade in is complete, we are done and the thread can finish
                        if (currentFade >= targetFade) {
                            if (mListener != null) {
                                mListener.onFadeComplete();
                            }
                            return;
                        }
                    }

                    // Keep fade updating until animation is complete
                    if (!mAudioEngine.isAnimating()) {
                        // Animate the engine for the next iteration of fade
                        mAudioEngine.animate(1.0f / 30.0f);

                        // Sleep thread for 30hz update
                        sleep(33);
                    } else {
                        // Sleep 1 ms until current iteration is complete
                        sleep(1);
                    }
                }
            }
            catch (Exception e) {
                // Any exception, including an interrupted sleep, ends the thread without calling
                // the listener, so the waiting step of crossFadeToScene never runs.
                Log.e(TAG, "Cross fade error: " + e.getMessage());
            }
        }

        /**
         * stopCrossFade uses this to skip signalling a thread that has already been told to stop.
         */
        public boolean running() {
            return mRunning;
        }

        /**
         * Sets the flag before start so a thread restarted through here runs its loop.
         */
        public void startRunning() {
            mRunning = true;
            start();
        }

        public void stopRunning() {
            mRunning = false;
        }
    }
}
