package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.whitenoise.common.MarketLoginData;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Tracks how long one scene plays and keeps the totals in the "stats" preferences. Each scene UUID
 * holds total minutes, UUID + "_upload" holds minutes not yet sent to the market, and UUID +
 * "_market" holds a flag saying whether the scene is uploaded at all.
 */
public class StatsEngine {

    public static final String TAG = "StatsEngine";
    public static final String KEY_MARKET_SUFFIX = "_market";
    public static final String KEY_UPLOAD_SUFFIX = "_upload";

    public static final long HOUR_MILLIS = DateUtils.HOUR_IN_MILLIS;
    public static long MARKET_SYNC_DELAY = 12 * HOUR_MILLIS; // 12 hours
    public static boolean MARKET_SYNC_DEBUG = false;
    public static boolean ENABLE_MARKET_SYNC = true;
    public static boolean ENABLE_ANALYTICS_SYNC = true;

    private SoundScene mScene; // Current scene being tracked
    private volatile long mRunningTime;  // In milliseconds for the current scene
    private Timer mTimer;  // Used to accumulate the time listened

    private Context mAppContext;
    private StatsClient mStatsClient;
    private PreferenceStore mStats;

    public StatsEngine(Context context) {
        if (context == null) throw new IllegalArgumentException("Context must not be null.");
        mAppContext = context.getApplicationContext();
        mStatsClient = new StatsClient();
        mStats = PreferenceStore.withName(mAppContext, "stats");

        // Some stats may have been stored as ints.
        // Convert any ints to longs so they can be read as longs.
        Set<? extends Map.Entry<String, ?>> sets = mStats.getAll().entrySet();
        // Each Integer entry is rewritten as a long in its own edit. Later getLong calls on these
        // keys then don't fail on a type mismatch.
        for (Map.Entry<String, ?> entry : sets) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Integer) {
                int i = (Integer)value;
                SharedPreferences.Editor ed = mStats.edit();
                ed.remove(key);
                ed.putLong(key, (long)i);
                ed.apply();
            }
        }
    }

    private String buildUploadJSON(Map<String,Long> stats) {
        // An empty string is returned here, and postToMarketIfNeeded treats that as nothing to
        // send.
        if (stats == null) return "";
        JSONObject data = new JSONObject();
        Set<String> keys = stats.keySet();
        for (String key : keys) {
            Long value = null;
            try {
                if ((value = stats.get(key)) != null) {
                    data.put(key, (long)value);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to serialize JSON: " + e.getMessage());
            }
        }
        return data.toString();
    }

    private String createTrackingNameForScene(SoundScene scene) {
        if (scene == null) return null;
        String prefix = "playlist";
        WhiteNoiseEngine whiteNoiseEngine = WhiteNoiseEngine.sharedInstance(mAppContext);
        // Unrecognised active lists get the "unknown" prefix.
        if (whiteNoiseEngine.getActiveList().equalsIgnoreCase("favorites")) {
            prefix = "favorite";
        } else if (whiteNoiseEngine.getActiveList().equalsIgnoreCase("mixes")) {
            prefix = "mix";
        } else if (whiteNoiseEngine.getActiveList().equalsIgnoreCase("sounds")) {
            prefix = "sound";
        } else if (!whiteNoiseEngine.getActiveList().equalsIgnoreCase("playlist")) {
            prefix  = "unknown";
        }
        // Create the final name
        List<SoundInfo> items = mScene.getAllSounds();
        List<SoundInfo> sorted = new ArrayList<>(items);
        Collections.sort(sorted);
        for (SoundInfo sound : sorted) {
            String soundLabel = sound.getLabel();
            prefix = prefix +  "." + soundLabel.toLowerCase().replace(" ", "_");
        }
        return prefix;
    }

    private boolean isTracking() {
        return (mTimer != null);
    }

    /**
     *
     * @return Returns true if a post was made.
     */
    private boolean postToAnalyticsIfNeeded() {
        if (!ENABLE_ANALYTICS_SYNC || mScene == null) return false;

        // Create the final name
        String name = createTrackingNameForScene(mScene);
        if (name == null || name.length() == 0) return false;

        // Get minutes played
        long seconds = getPlayTimeSeconds();
        // Truncates, so 119 seconds reports 1 minute.
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);

        Bundle params = new Bundle();
        params.putString("scene", name);
        params.putLong("time", minutes);
        TMAnalytics.logEvent("playSound", params);

        return true;
    }

    /**
     * This begins tracking the timer to accumulate the time a scene is played.
     */
    private void startTimer() {
        if (isTracking()) {
            Log.d(TAG, "Tracking timer is already running.");
            return;
        }

        final long updatePeriod = TimeUnit.MINUTES.toMillis(1); // Accumulate every 1 minute

        // Track the amount of time spent listening to this scene
        Log.d(TAG, "Starting tracking timer with update period: " + updatePeriod + " ms");

        final Timer timer = new Timer();
        mTimer = timer;
        // The first tick fires after one full period, not immediately.
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run() {
                // This runs on the Timer thread. Each tick adds one full period and there is no
                // partial credit: 90 seconds of play counts as 60000 ms, and under 60 seconds
                // counts as 0.
                synchronized (StatsEngine.this) {
                    if (mTimer == timer) mRunningTime += updatePeriod;
                }
            }
        }, updatePeriod, updatePeriod);
    }

    private void stopTimer() {
        if (mTimer == null) return;

        Log.d(TAG, "Stopping tracking timer.");
        mTimer.cancel();
        mTimer = null;
    }

    /**
     * Returns a description of how much time the scene has played for
     * @param scene
     * @return
     */
    public String getPlayTimeDescription(SoundScene scene) {
        if (scene == null) return "";
        String desc = "";
        long minutes = getPlayTimeMinutes(scene);
        desc = Utils.getFormattedTimeDescription(mAppContext, minutes, true);
        return desc;
    }

    public long getPlayTimeMinutes(SoundScene scene) {
        if (scene == null) return 0;
        String key = scene.getUUID();
        // The value is total minutes keyed by UUID, or 0 if the scene was never played.
        return mStats.getLong(key, 0);
    }

    public long getPlayTimeSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(mRunningTime);
    }

    /**
     * If the last time stats were uploaded was long ago, this will queue the upload the stats to the
     * market.
     * @return Returns true if a post was made.
     */
    public boolean postToMarketIfNeeded() {
        if (!ENABLE_MARKET_SYNC) return false;

        // Check to see if we should synchronize
        boolean statsDisabled = RemoteConfigHelper.sharedInstance(mAppContext).boolForKey("stats_disabled", false);
        if (statsDisabled) return false;

        // Check the schedule
        long last_upload = mStats.getLong("stats.upload", 0);
        long now = System.currentTimeMillis();
        long since = now - last_upload;
        // A missing stamp reads as 0, so the first call is always due. MARKET_SYNC_DEBUG bypasses
        // the 12-hour wait.
        if ((since < MARKET_SYNC_DELAY) && !MARKET_SYNC_DEBUG) return false;

        long timestamp = now / 1000L;

        // Filter out only "_market" scenes for upload
        final Map<String,Long> uploadData = new HashMap<>();
        Map<String,?> tracked = mStats.getAll();
        Set<? extends Map.Entry<String,?>> sets = tracked.entrySet();
        for (Map.Entry<String,?> entry : sets) {
            String key = entry.getKey();
            // Only keys whose "_market" flag is true are considered. The suffix is stripped to get
            // the UUID, and only a positive "_upload" counter is sent.
            if (key.contains(KEY_MARKET_SUFFIX) && mStats.getBool(key, false)) {
                // This is a bool flag indicating we have an upload value for this scene
                key = key.replace(KEY_MARKET_SUFFIX, "");
                String uploadKey = key + KEY_UPLOAD_SUFFIX;
                if (mStats.contains(uploadKey)) {
                    long uploadVal = mStats.getLong(uploadKey, 0);
                    if (uploadVal > 0) {
                        uploadData.put(key, uploadVal);
                    }
                }
            }
        }
        if (uploadData.isEmpty()) return false; // Nothing to send
        // Upload this data
        String jsonData = buildUploadJSON(uploadData);
        if (jsonData.length() == 0) return false;
        // The checksum covers "ZENVIRA", the seconds timestamp and the exact JSON body. The same
        // timestamp is sent as "time", so all three must stay paired.
        String hashData = String.format(Locale.US, "ZENVIRA%d%s", timestamp, jsonData);
        String checksum = Utils.getMD5Hash(hashData).toUpperCase();
        Map<String, String> params = new HashMap<>();
        params.put("time", String.valueOf(timestamp));
        params.put("checksum", checksum); // Upper case!
        MarketLoginData marketLoginData =  MarketLoginData.sharedInstance(mAppContext);
        String userId = marketLoginData.getString("userId");
        if (userId != null && userId.length() > 0) {
            params.put("user", userId);
        }

        mStatsClient.postStats(jsonData, params, new StatsClient.StatsPostListener() {
            @Override
            public void onStatsPostFailed(StatsClient.StatsClientError error) {
                Log.e(TAG, "Stats client post failed. Status: " + error.statusCode() + " Error: " + error.message());
            }

            @Override
            public void onStatsPostSuccess(boolean success) {
                Log.d(TAG, "Stats client post success.");
                // Clear the upload values we just sent
                Set<Map.Entry<String,Long>> updated = uploadData.entrySet();
                for (Map.Entry<String,Long> entry : updated) {
                    String key = entry.getKey();
                    String uploadKey = key + KEY_UPLOAD_SUFFIX;
                    Object val = entry.getValue();
                    if (val instanceof Long) {
                        Long uploadValue = (Long)val;
                        long storeValue = mStats.getLong(uploadKey, 0);
                        long finalVal  = storeValue - uploadValue;
                        if (finalVal < 0) finalVal = 0;
                        mStats.putLong(uploadKey, finalVal); // Reduce storage value
                    } else {
                        Log.w(TAG, "Stats value for " + key + " was not a long value");
                    }
                }
            }
        });

        // Mark now as the last time we uploaded
        mStats.putLong("stats.upload", now);
        return true;
    }

    /**
     * Begins the process of tracking the time 'scene' is listened to.
     * @param scene
     */
    public void startTracking(SoundScene scene) {
        // If there was a previous timer, then stop it before we start.
        stopTracking();
        // stopTracking above saves the previous scene's minutes before mScene is replaced.
        mScene = scene;
        if (mScene != null) {
            startTimer();
        }
    }

    public void stopTracking() {
        if (!isTracking()) return;

        long minutes;
        synchronized (this) {
            stopTimer();

            // toMinutes truncates, so 150000 ms gives 2 minutes. Sessions under one minute store
            // nothing, but still reset the running time and scene below.
            minutes = TimeUnit.MILLISECONDS.toMinutes(mRunningTime);
        }
        if (minutes >= 1) {
            if (mScene == null) return;
            SharedPreferences.Editor editor = mStats.edit();
            // Stats are stored with UUIDs as keys instead of filenames.
            String oldKey =  mScene.getFilename();
            String key = mScene.getUUID();
            String name = mScene.getLabel();
            String uploadKey = key + KEY_UPLOAD_SUFFIX;
            String marketKey = key + KEY_MARKET_SUFFIX;
            // Get previous value if it exists
            if (mStats.contains(oldKey)) {
                // In case of an error, this will prevent a crash or loss of totals
                try{
                    // Upgrade any old statistics that were stored as filenames
                    editor.putLong(key, mStats.getLong(key, 0) + mStats.getLong(oldKey, 0));
                    editor.remove(oldKey);
                    editor.apply();
                } catch (Exception e) {
                        Log.e(TAG, "Error upgrading stats key: " + e.getMessage());
                }
            }
            long prevMinutes = mStats.getLong(key, 0);
            prevMinutes += minutes;
            editor.putLong(key, prevMinutes);

            // Also, store to track what needs to be uploaded
            long prevUpload = mStats.getLong(uploadKey, 0);
            prevUpload += minutes;
            editor.putLong(uploadKey, prevUpload);
            // Store a flag that we have stats that should be uploaded to market
            boolean isMarket = SoundInfoUtils.isMarketSound(mScene) || SoundInfoUtils.isStockSound(mAppContext, mScene);
            editor.putBoolean(marketKey, isMarket);

            editor.apply();
            Log.d(TAG, String.format(Locale.US, "Played %s (%s) for %d minute(s). Total: %d Upload: %d", name, key, minutes, prevMinutes, prevUpload));

            // Post the play time to analytics and, if due, to the market
            postToAnalyticsIfNeeded();
            postToMarketIfNeeded();
        }

        mRunningTime = 0;
        mScene = null;
    }
}
