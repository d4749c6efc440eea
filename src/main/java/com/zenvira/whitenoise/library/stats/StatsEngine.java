/*
 * Measures how long a sound scene plays and turns each session into a stored play stat.
 * start(scene) ends any running session and starts a 15-second Timer that adds to _runningTime.
 * stop() cancels the timer, rounds the time to minutes and, if the stats level allows, saves a
 * WNStatsData asynchronously. After a successful save it sends an analytics event, uploads pending
 * market minutes to a stats server at most once per four hours, and notifies the app. _timer,
 * _runningTime and _runningScene are shared between these calls and the timer thread, with
 * _timerLock guarding the timer swap and each tick. Separate static helpers share totals through a
 * chooser, pick the newest unrated stat for the rating dialog, and upgrade() moves old
 * preference-based stats into the database.
 */
package com.zenvira.whitenoise.library.stats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.common.market.MarketDataHelper;
import com.zenvira.whitenoise.common.market.MarketDataReader;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.market.MarketLiteClient;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class StatsEngine {
    public static final String TAG = "StatsEngine";

    private static final boolean MARKET_SYNC_DEBUG = false;

    private static final boolean ENABLE_ANALYTICS_SYNC = true;
    private static final boolean ENABLE_MARKET_SYNC = true;

    /**
     * The levels are ordered: stop() records nothing below LEVEL_BASIC, and only LEVEL_FULL adds a
     * start date and per-session minutes.
     */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_BASIC = 1;
    public static final int LEVEL_FULL = 2;

    /**
     * The application context is kept rather than the passed one, so a short-lived context such as
     * an Activity is not held by the engine.
     */
    private final Context _appContext;
    private final MarketLiteClient _marketLiteClient;

    /**
     * Serializes timer replacement and tick increments, so a tick from a cancelled timer cannot
     * add time once stopTimer has run.
     */
    private final Object _timerLock = new Object();

    /**
     * Starts at LEVEL_NONE, so stop() records nothing until setStatsLevel raises it.
     */
    private int _statsLevel = LEVEL_NONE;

    /**
     * Milliseconds added in whole 15-second steps; the part of a period left when stop() runs is
     * lost, so stopping after 50 s counts 45 s.
     */
    private long _runningTime;
    private Timer _timer;
    private SoundScene _runningScene;

    public StatsEngine(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        _appContext = context.getApplicationContext();
        _marketLiteClient = new MarketLiteClient();

        // Opens the shared database if needed, because upgrade() and showStatRatingDialog call it
        // synchronously.
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        if (!db.isOpen()) {
            db.open(context);
        }
    }

    /**
     * Builds a flat JSON object mapping each key to its minutes, for example {"rain":30}. Null
     * values are skipped, and a null map gives "", which the caller treats as nothing to send.
     */
    private String buildUploadJSON(Map<String, Long> uploads) {
        if (uploads == null) {
            return "";
        }

        // Construct JSON object from map
        JSONObject json = new JSONObject();
        for (String key : uploads.keySet()) {
            try {
                Long minutes = uploads.get(key);
                if (minutes != null) {
                    json.put(key, minutes);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to serialize JSON: " + e.getMessage());
            }
        }

        return json.toString();
    }

    private String createAnalyticsName(SoundScene scene) {
        if (scene == null) {
            return null;
        }

        // The current play item's group sets the name prefix. The three fixed group ids map to
        // themselves, a playlist group to "playlist", and any other group to "group_" plus its
        // lowercased name.
        ScenePlay play = WhiteNoiseEngine.sharedInstance(_appContext).getPlayItem();
        String mediaName = "sounds"; // sounds, favorites, mixes, playlist or group_<name>
        if (play.group().uid.equals("sounds")) {
            mediaName = "sounds";
        } else if (play.group().uid.equals("favorites")) {
            mediaName = "favorites";
        } else if (play.group().uid.equals("mixes")) {
            mediaName = "mixes";
        } else if (play.group().type == WhiteNoiseDefs.ContentType.PLAYLIST) {
            mediaName = "playlist";
        } else {
            mediaName = "group_" + play.group().name.toLowerCase();
        }

        // Create name strings from scene
        StringBuilder builder = new StringBuilder(mediaName);
        // The sounds are copied and sorted using SoundInfo's natural ordering, so the same mix
        // gives the same name however the scene orders them. Labels are joined with dots, for
        // example "sounds.ocean_waves.rain" in sorted order.
        ArrayList<SoundInfo> playList = new ArrayList<SoundInfo>();
        for (int i = 0; i < scene.size(); i++) {
            playList.add(scene.get(i));
        }
        Collections.sort(playList);

        for (SoundInfo sound : playList) {
            // Uses the "label" data value when present and falls back to the sound's name; spaces
            // become underscores.
            String name = sound.getDataString("label", sound.name).toLowerCase();
            name = name.replace(" ", "_");
            builder.append(".").append(name);
        }

        return builder.toString();
    }

    /**
     * A session counts as running exactly while a timer exists; stop() does nothing otherwise.
     */
    private boolean isRunning() {
        return (_timer != null);
    }

    private void postToMarketIfNeeded() {
        RemoteConfigHelper rc = RemoteConfigHelper.sharedInstance(_appContext);
        // The remote config switch can turn uploads off without an app update.
        if (rc.boolForKey("stats_disabled", false)) {
            return;
        }

        PreferenceStore prefs = PreferenceStore.defaultStore(_appContext);

        // Use the dev host if set, otherwise the stats url from the remote config.
        String host = prefs.getString("service_dev_host", "");
        // A dev host set in preferences gives a URL built from fixed placeholders. Otherwise the
        // remote-config URL is used, and it gets the same placeholder replacement later.
        String statsUrl = host + "/api/stats?time={{time}}&checksum={{checksum}}&user={{user}}&app={{app}}&ver={{ver}}&os={{os}}&osver={{osver}}";
        if (host == null || host.length() <= 0) {
            //  Not using a dev host
            statsUrl = rc.stringForKey("stats_url", "");
        }
        if (statsUrl.length() == 0) {
            Log.w(TAG, "No stats url configured in RemoteConfig or service_dev_host.");
            return;
        }

        final String template = statsUrl;

        // Check for last upload timestamp from preferences and see if we need to run.
        // If we have the right amount of time, then reach into the database for any stats that need uploading.
        final long lastUpload = prefs.getLong("stats_upload", 0);

        long now = System.currentTimeMillis();
        long diff = now - lastUpload;
        // Throttle: if less than four hours have passed since the last attempt, nothing is fetched
        // or posted.
        if (diff < timeToWaitForUpload()) {
            return;
        }

        final long nowSeconds = now / 1000;
        // The timestamp is written before the asynchronous fetch and post. A failed or empty
        // upload therefore still waits a full window, and another stop() within four hours cannot
        // start a second upload.
        prefs.putLong("stats_upload", now); // Update timestamp anyway.

        // Ask the database to get all the stats that haven't been uploaded yet.
        // 1. Post data to server
        // 2. Reset uploads for that data
        WhiteNoiseDBAsync.sharedInstance().getUploadStats(new WhiteNoiseDBAsync.DatabaseResultCallback<Map<String, Long>>() {
            @Override
            public void onCompleted(final Map<String, Long> uploads) {
                if (uploads.isEmpty()) {
                    return; // Nothing to upload
                }

                String json = buildUploadJSON(uploads);
                if (json.length() == 0) {
                    return;
                }

                // Create checksum
                String hex = String.format(Locale.US, "CHECKSUM_SALT%d%s", nowSeconds, json);
                String checksum = Utils.getMD5Hash(hex).toUpperCase();

                // Create template URL
                MarketDataHelper data = MarketDataReader.getLoginData();

                String appName = Utils.getAppName(_appContext).replace(" ", "");
                String ver = Utils.getAppVersion(_appContext);

                String user = data.getString("userId");
                String os = "android";
                String osver = Build.VERSION.RELEASE;

                // Each placeholder is replaced literally with its value.
                String url = template.replace("{{time}}", String.valueOf(nowSeconds))
                        .replace("{{checksum}}", checksum)
                        .replace("{{user}}", user)
                        .replace("{{app}}", appName)
                        .replace("{{ver}}", ver)
                        .replace("{{os}}", os)
                        .replace("{{osver}}", osver);

                _marketLiteClient.postStats(url, json, new MarketLiteClient.ClientCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // Only clear the uploads that were posted.
                        WhiteNoiseDBAsync.sharedInstance().clearUploadStats(uploads, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
                            @Override
                            public void onCompleted(Long cleared) {
                                Log.d(TAG, "Stats client post success. Cleared upload minutes for " + cleared + " row(s).");
                            }
                        });
                    }

                    @Override
                    public void onFailure(MarketLiteClient.ClientError error) {
                        Log.e(TAG, "Stats client post failed. Status: " + error.code() + " Error: " + error.message());
                    }
                });
            }
        });
    }

    /**
     * Clears only the session state; the timer is stopped separately by stopTimer.
     */
    private void reset() {
        _runningTime = 0;
        _runningScene = null;
    }

    /**
     * Returns false without logging an event when the scene is null, minutes is not positive, or
     * no name could be built.
     */
    private boolean sendToAnalytics(SoundScene scene, long minutes) {
        if (scene == null || minutes <= 0) {
            return false;
        }

        // Send to analytics for later decisions.
        final String name = createAnalyticsName(scene);
        if (name == null || name.length() == 0) {
            Log.w(TAG, "Failed to create analytics name for scene: " + scene.describe());
            return false;
        }

        Bundle params = new Bundle();
        params.putString("scene", name);
        params.putLong("time", minutes);

        TMAnalytics.logEvent("playSound", params);

        return true;
    }

    private void showRatingIfForeground(WNStatsData stat) {
    }

    public static boolean showStatRatingDialog(Activity activity, WNStatsData stat) {
        return false;
    }

    /**
     * Does nothing if a timer already exists, so the running total is not reset or counted twice.
     */
    private void startTimer() {
        if (isRunning()) {
            Log.d(TAG, "Run timer is already running.");
            return;
        }

        final long updatePeriod = TimeUnit.SECONDS.toMillis(15);
        Log.d(TAG, "Starting run timer with update period: " + updatePeriod + " ms");

        // Each task captures its own Timer. The identity check under the lock drops a tick from a
        // timer that stopTimer has already cancelled and cleared.
        synchronized (_timerLock) {
            final Timer timer = new Timer();
            _timer = timer;
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (_timerLock) {
                        if (_timer == timer) {
                            _runningTime += updatePeriod;
                        }
                    }
                }
            }, updatePeriod, updatePeriod);
        }
    }

    private void stopTimer() {
        Log.d(TAG, "Stopping run timer.");
        synchronized (_timerLock) {
            if (_timer != null) {
                _timer.cancel();
                _timer = null;
            }
        }
    }

    /**
     * The 15-minute threshold used both for the per-session check in stop() and for the total in
     * the rating query.
     */
    public static int timeRequiredForRating() {
        return 15; // minutes
    }

    private long timeToWaitForUpload() {
        return TimeUnit.HOURS.toMillis(4);
    }

    /**
     * Fills only identity fields from the scene. A null scene gives a bare stat, which upgrade()
     * uses when the scene no longer exists and then sets the id itself.
     */
    public WNStatsData createPlayStat(SoundScene scene) {
        WNStatsData stat = new WNStatsData();

        if (scene != null) {
            stat.id = scene.uid;
            stat.type = scene.type;
            stat.name = scene.name;
            stat.color = SoundInfoUtils.getTintColorForScene(_appContext, scene);

            // Uses the same market-or-stock test that decides, in stop(), whether minutes count
            // toward upload.
            if (SoundInfoUtils.isMarketSound(scene) || SoundInfoUtils.isStockSound(_appContext, scene)) {
                stat.addFlag(WhiteNoiseDefs.Flags.STATS_MARKET);
            }
        }

        return stat;
    }

    /**
     * The scene must be non-null, because its uid is read before the asynchronous lookup starts.
     */
    public void getPlayTimeDescription(SoundScene scene, final WhiteNoiseDBAsync.DatabaseResultCallback<String> callback) {
        WhiteNoiseDBAsync.sharedInstance().getTotalMinutes(scene.uid, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long total) {
                String desc = Utils.getTimeDescription(_appContext, total, true);
                callback.onCompleted(desc);
            }
        });
    }

    public long getRunningTimeSeconds() {
        // Truncates to whole seconds, for example 45000 ms gives 45.
        return TimeUnit.MILLISECONDS.toSeconds(_runningTime);
    }

    public void getSceneMinutes(SoundScene scene, WhiteNoiseDBAsync.DatabaseResultCallback<Long> callback) {
        WhiteNoiseDBAsync.sharedInstance().getTotalMinutes(scene.uid, callback);
    }

    public void getTotalMinutes(WhiteNoiseDBAsync.DatabaseResultCallback<Long> callback) {
        WhiteNoiseDBAsync.sharedInstance().getTotalMinutes("", callback);
    }

    public void setStatsLevel(int statsLevel) {
        _statsLevel = statsLevel;
    }

    /**
     * Stopping first records the previous session before the new scene replaces it. A null scene
     * leaves the engine stopped.
     */
    public void start(SoundScene scene) {
        stop();

        _runningScene = scene;
        if (_runningScene == null) {
            return;
        }

        // Start timer
        startTimer();
    }

    public void stop() {
        if (!isRunning()) {
            return;
        }

        stopTimer();

        // Captured before reset() clears the field, because the database callback needs it later.
        final SoundScene recordScene = _runningScene;
        if (recordScene == null) {
            Log.e(TAG, "Failed to record null scene.");
            reset();
            return;
        }

        // Round to the nearest minute
        final long minutes = Math.round((float) _runningTime / 1000f / 60f);
        if (minutes < 1 || _statsLevel < LEVEL_BASIC) {
            reset();
            return; // Don't worry about stats
        }

        // The scene and minutes are captured as finals because the database callback runs later,
        // after the running state has been reset.
        final WNStatsData stat = createPlayStat(recordScene);
        stat.updated = DBUtils.getNowSqlDateString();
        stat.plays += 1;
        stat.total += minutes;

        // Only market or stock minutes go into upload, which postToMarketIfNeeded later reads
        // through getUploadStats.
        if (SoundInfoUtils.isMarketSound(recordScene) || SoundInfoUtils.isStockSound(_appContext, recordScene)) {
            stat.upload += minutes;
        }

        if (_statsLevel >= LEVEL_FULL) {
            // Back-dates the stat to roughly when the session began: a 40-minute session is
            // stamped 40 minutes before now.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, (int) -minutes);
            stat.date = DBUtils.getSqlDateFromDate(calendar.getTime());
            stat.minutes = minutes;
        }

        // Save the play stat, then report it.
        WhiteNoiseDBAsync.sharedInstance().putStat(stat, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long insertId) {
                // All follow-up work runs only when the insert reported a positive id.
                if (insertId > 0) {
                    // Successfully recorded play stat!
                    Log.d(TAG, String.format(Locale.US, "Recorded stat %s with stats level: %d", stat.describe(), _statsLevel));

                    sendToAnalytics(recordScene, minutes);

                    postToMarketIfNeeded();

                    // Check if this stat is eligible for rating
                    if (minutes >= timeRequiredForRating()) {
                        showRatingIfForeground(stat);
                    }

                    // Post broadcast of a stat recording
                    WhiteNoiseEngine.sharedInstance(_appContext).notifyApp("STATS_UPDATED", null);
                }
            }
        });

        // Runs straight after the save is queued, so the engine is idle for the next start()
        // before the callback fires.
        reset();
    }

    /**
     * Each legacy key is turned into one stat, or moved as a timestamp. Recognised keys are
     * removed from the list as they are handled.
     */
    public void upgrade() {
        // Move stats stored in the "stats" preference store to the WhiteNoiseDB database.
        PreferenceStore prefs = PreferenceStore.withName(_appContext, "stats");
        Map<String, ?> all = prefs.getAll();

        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(all.keySet());

        // Go through preferences and collect keys for deletion.
        // Add play stats to the array to be saved to DB at the end.
        ArrayList<WNStatsData> stats = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            String key = null;

            try {
                key = keys.get(i);
                if (key.equals("stats.upload")) {
                    // Special case. Save to defaultStore
                    long lastUpload = prefs.getLong(key, 0);
                    Log.d(TAG, "Moving stats.upload to app PreferenceStore.");

                    PreferenceStore appPrefs = PreferenceStore.defaultStore(_appContext);
                    appPrefs.putLong("stats_upload", lastUpload);

                    // After removing the key from the list, the index steps back so the element
                    // shifted into this slot is not skipped.
                    keys.remove(key); // Remove key to be deleted

                    i--;
                    continue;
                } else {
                    // Remove special suffixes. Some stats will have the same id.
                    String id = key.replace("_market", "").replace("_upload", "");

                    long upload = prefs.getLong(id + "_upload", 0);
                    long minutes = prefs.getLong(id, 0);
                    // Estimates plays from stored minutes: 1000 minutes gives 16 hours and then 2
                    // plays, and anything under 480 minutes gives at least 1.
                    long plays = (minutes / 60) / 8; // Assume 8 hours per play
                    if (plays == 0) {
                        plays = 1;
                    }

                    SoundScene scene = WhiteNoiseDB.sharedInstance().getScene(id);
                    WNStatsData stat = createPlayStat(scene);
                    stat.id = id;
                    stat.plays = plays;
                    stat.total = minutes;
                    stat.upload = upload;
                    stat.updated = DBUtils.getNowSqlDateString();

                    // An invalid stat leaves its keys in the list and advances the index normally.
                    if (!stat.valid()) {
                        // Corrupted preference data. Continue.
                        Log.w(TAG, "Skipping stat with id: " + id + ". Failed to create valid stat.");
                        continue;
                    } else {
                        Log.d(TAG, String.format(Locale.US, "Moving stat with key: %s minutes: %d upload: %d to database.", id, minutes, upload));

                        stats.add(stat); // Ready for upgrade
                        // Removing the whole key group keeps its suffixed keys from producing the
                        // same stat again later in the loop.
                        keys.remove(id); // Remove key to be deleted
                        keys.remove(id + "_market");
                        keys.remove(id + "_upload");

                        i--;
                    }
                }
            } catch (Exception e) {
                // A failure on one key is logged, and the loop moves on to the next index.
                Log.e(TAG, "Failed to upgrade stat: " + e.getMessage());
                continue;
            }
        }

        // Save to database. If successful, then clear prefs. We are done.
        if (stats.size() > 0) {
            long saved = WhiteNoiseDB.sharedInstance().putStats(stats);
            // The preferences are cleared only if at least one stat was collected and the save
            // reported rows. Otherwise they stay, and a later upgrade() can try again.
            if (saved > 0) {
                prefs.clear();
            }
        }
    }

    public static void shareListeningStats(Context ctx) {
        shareListeningStats(ctx, null);
    }

    /**
     * Fetches the overall total asynchronously and builds the message in the callback. A null stat
     * gives a message about the total; otherwise the stat's own minutes and date are used. Any
     * exception is logged and no chooser is shown.
     */
    public static void shareListeningStats(Context ctx, WNStatsData stat) {
        WhiteNoiseDBAsync.sharedInstance().getTotalMinutes("", new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long minutes) {
                try {
                    String subject;
                    String message;

                    String statTime = "";
                    String dateTime = "";

                    if (stat == null) {
                        // Message is about total minutes
                        statTime = Utils.getTimeShortDescription(ctx, minutes, false).toLowerCase(); // 6 hrs 15 mins
                        // An empty time description falls back to the plain message with no time.
                        if (statTime.length() > 0) {
                            message = String.format(Locale.getDefault(), ctx.getString(R.string.share_stats_message_with_time), statTime);
                        } else {
                            message = ctx.getString(R.string.share_stats_message);
                        }
                    } else {
                        // Message is about individual stat
                        statTime = Utils.getTimeShortDescription(ctx, stat.minutes, false).toLowerCase(); // 6 hrs 15 mins
                        // Formats the stat's stored date in the device locale, with a medium date
                        // and a short time.
                        dateTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(DBUtils.getDateFromSqlDate(stat.date));

                        // Uses the richest message the available parts allow: name, date and time
                        // first, then time only, then the plain message.
                        if (statTime.length() > 0 && dateTime.length() > 0) {
                            message = String.format(Locale.getDefault(), ctx.getString(R.string.share_stats_message_with_date_time), stat.name, dateTime, statTime);
                        } else if (statTime.length() > 0) {
                            message = String.format(Locale.getDefault(), ctx.getString(R.string.share_stats_message_with_time), statTime);
                        } else {
                            message = ctx.getString(R.string.share_stats_message);
                        }
                    }

                    // Appends the app's sharing link only when one is returned.
                    String appLink = Utils.getAppSharingUrl(ctx);
                    if (appLink != null && appLink.length() > 0) {
                        message += String.format(Locale.getDefault(), " %s", appLink);
                    }

                    subject = Utils.getAppName(ctx);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    shareIntent.setType("text/plain");

                    final String SOCIAL = "social";
                    final String SHARE_MESSAGE = "share_message";
                    final String LABEL = "stats";

                    TMAnalytics.logEvent(SOCIAL, SHARE_MESSAGE, LABEL);

                    ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share_to)));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to share listening stats: " + e.getMessage());
                }
            }
        });
    }

    // Shows a rating dialog based on the newest unrated stat record.
    // If the time threshold is not exceeded, then the stat is ignored.
    public static boolean showStatRatingDialog(Activity activity) {
        // "rating = 0" selects stats never rated; declined stats (-1) and rated ones are excluded.
        // The threshold applies to the stat's total, not to one session.
        final int minimumPlayMinutes = timeRequiredForRating();
        String extra = String.format(Locale.US, "rating = 0 AND total >= %d", minimumPlayMinutes);

        // Get the newest play stat that still needs a rating
        WNStatsData stat = WhiteNoiseDB.sharedInstance().getNewestEvent(extra);
        if (stat == null) {
            Log.i(TAG, "Could not find a stat that needs rating.");
            return false;
        } else {
            return showStatRatingDialog(activity, stat);
        }
    }
}
