/*
 * Runs the app's database work off the main thread and reports results back on the Android main
 * thread. Each query or write request queues a task on a shared pool of five worker threads; log
 * writes use a separate single thread. The task opens the shared WhiteNoiseDB through tryOpen,
 * calls the matching WhiteNoiseDB method, and posts onStarted and then onCompleted through one
 * main-looper Handler. Single-item put and merge methods wrap their argument in a list and reuse
 * the batch paths, and delete methods turn a boolean into 1 or 0. Date helpers compute day and
 * month boundaries from a shared Calendar, and the daily and monthly reports use them to query
 * events one period at a time.
 */
package com.zenvira.whitenoise.library.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Only one instance exists, reached through sharedInstance(), so every caller shares the same
 * executors, Handler and Calendar.
 */
public class WhiteNoiseDBAsync {

    public static final String TAG = "WhiteNoiseDBAsync";
    /**
     * Created on the first sharedInstance() call and kept for the life of the process.
     */
    private static WhiteNoiseDBAsync _whiteNoiseDBAsync = null;

    private Calendar _calendar = null;
    /**
     * Returns a copy of the shared Calendar, reset to the current time on every call, so each
     * caller works on its own instance. Sunday as first day makes DAY_OF_WEEK values 1
     * through 7 run Sunday to Saturday inside one week.
     */
    synchronized private Calendar getCalendar()
    {
        // The method is synchronized because getDailyEvents and getMonthlyEvents call it from pool
        // threads. Without the lock, one caller's setTimeInMillis and clone could interleave with
        // another's on the shared instance.
        if(_calendar == null)
        {
            _calendar = Calendar.getInstance();
            _calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        }
        _calendar.setTimeInMillis(System.currentTimeMillis());
        return (Calendar) _calendar.clone();
    }

    /**
     * Private so that sharedInstance() is the only way to get an instance.
     */
    private WhiteNoiseDBAsync() {}

    /**
     * Synchronized so two threads making the first call at the same time cannot each create an
     * instance.
     */
    synchronized public static WhiteNoiseDBAsync sharedInstance() {
        if(_whiteNoiseDBAsync == null) {
            _whiteNoiseDBAsync = new WhiteNoiseDBAsync();
        }
        return _whiteNoiseDBAsync;
    }

    /**
     * Runs one task at a time in submission order; only putLog uses it.
     */
    private final Executor _singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Up to five tasks run in parallel here, so results of separate calls can arrive in a
     * different order than the calls were made.
     */
    private final Executor _multiExecutor = Executors.newFixedThreadPool(5);
    /**
     * Every callback runs on the UI thread. A task posts both its callbacks through this one
     * Handler in order, so its onStarted always runs before its onCompleted.
     */
    private final Handler _mainThread = new Handler(Looper.getMainLooper());

    /**
     * Returns true if the database is already open or opens with the application context. Returns
     * false, after logging, if open fails or throws. Every caller skips its work on false, so in
     * that case the callback receives neither onStarted nor onCompleted.
     */
    private boolean tryOpen()
    {
        try {
            WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
            if(db.isOpen()) {
                return true;
            }
            Context context = AppContext.getApp();
            if(!db.open(context)) {
                Log.e(TAG, "Unable to query while database is closed.");
                return false;
            }
        }catch (Exception e) {
            Log.e(TAG, "Failed to open database: " + e.getMessage());
            return false;
        }
        return true;
    }

    /* Groups */
    public void getGroups(final String where, final DatabaseResultsCallback<SceneGroup> callback) {
        // The other async methods below follow the same pattern. The task runs on a pool thread
        // and posts onStarted only once the database is open. It then runs the query on the same
        // pool thread and hands the captured result to onCompleted on the main thread.
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                // The where string is passed to WhiteNoiseDB unchanged.
                List<SceneGroup> out = WhiteNoiseDB.sharedInstance().getGroups(where);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void getGroupsByType(int type, final DatabaseResultsCallback<SceneGroup> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<SceneGroup> out = WhiteNoiseDB.sharedInstance().getGroupsByType(type);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void getGroupsByWhere(String where, DatabaseResultsCallback<SceneGroup> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<SceneGroup> out = WhiteNoiseDB.sharedInstance().getGroupsByWhere(where);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void getFavoritesGroup(DatabaseResultCallback<SceneGroup> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                SceneGroup out = WhiteNoiseDB.sharedInstance().getFavoritesGroup();
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /**
     * Wraps the item in a one-element list, so the callback gets whatever putGroups returns for a
     * batch of one.
     */
    public void putGroup(SceneGroup item, DatabaseResultCallback<Long> callback) {
        List<SceneGroup> items = new ArrayList<>(1);
        items.add(item);
        putGroups(items, callback);
    }

    public void putGroups(List<SceneGroup> items, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                // The long from WhiteNoiseDB.putGroups is forwarded as is.
                long out = WhiteNoiseDB.sharedInstance().putGroups(items);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /**
     * Same wrapping as putGroup, delegating to the batch merge.
     */
    public void mergeGroup(SceneGroup item, DatabaseResultCallback<Long> callback) {
        List<SceneGroup> items = new ArrayList<>(1);
        items.add(item);
        mergeGroups(items, callback);
    }

    public void mergeGroups(List<SceneGroup> items, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                long out = WhiteNoiseDB.sharedInstance().mergeGroups(items);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void delGroup(SceneGroup item, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                // The boolean result becomes 1 or 0, so delete callbacks share the
                // DatabaseResultCallback<Long> type with put and merge.
                long out = (WhiteNoiseDB.sharedInstance().delGroup(item) ? 1 : 0);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /* Scenes */

    public void getScenes(String where, final DatabaseResultsCallback<SoundScene> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<SoundScene> out = WhiteNoiseDB.sharedInstance().getScenes(where);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void getScenesByType(int type, final DatabaseResultsCallback<SoundScene> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<SoundScene> out = WhiteNoiseDB.sharedInstance().getScenesByType(type);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void getScenesByWhere(String where, final DatabaseResultsCallback<SoundScene> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<SoundScene> out = WhiteNoiseDB.sharedInstance().getScenesByWhere(where);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void getFavorites(final DatabaseResultsCallback<SoundScene> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<SoundScene> out = WhiteNoiseDB.sharedInstance().getFavorites();
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /**
     * Wraps the scene in a one-element list and reuses putScenes.
     */
    public void putScene(SoundScene item, DatabaseResultCallback<Long> callback) {
        List<SoundScene> items = new ArrayList<>(1);
        items.add(item);
        putScenes(items, callback);
    }

    public void putScenes(List<SoundScene> items, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                long out = WhiteNoiseDB.sharedInstance().putScenes(items);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /**
     * Wraps the scene in a one-element list and reuses mergeScenes.
     */
    public void mergeScene(SoundScene item, DatabaseResultCallback<Long> callback) {
        List<SoundScene> items = new ArrayList<>(1);
        items.add(item);
        mergeScenes(items, callback);
    }

    public void mergeScenes(List<SoundScene> items, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                long out = WhiteNoiseDB.sharedInstance().mergeScenes(items);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void delScene(SoundScene item, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                // true maps to 1 and false to 0.
                long out = (WhiteNoiseDB.sharedInstance().delScene(item) ? 1 : 0);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /* Sounds */

    public void getSounds(SoundScene scene, final DatabaseResultsCallback<SoundInfo> callback) {
        // The scene object itself is passed to WhiteNoiseDB.getSounds; nothing is read from it
        // here.
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<SoundInfo> out = WhiteNoiseDB.sharedInstance().getSounds(scene);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void getMissingSounds(SoundScene scene, final DatabaseResultsCallback<SoundInfo> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<SoundInfo> out = WhiteNoiseDB.sharedInstance().getMissingSounds(scene);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /* Stats */
    public void putStats(List<WNStatsData> items, DatabaseResultCallback<Long> callback) {
        // The whole list goes to WhiteNoiseDB in one call; the callback receives its long result.
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                long out = WhiteNoiseDB.sharedInstance().putStats(items);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void putStat(WNStatsData item, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                // Unlike putStats, this maps a boolean result to 1 or 0.
                long out = (WhiteNoiseDB.sharedInstance().putStat(item) ? 1 : 0);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /**
     * Both where and limit are passed through unchanged.
     */
    public void getEventsByWhere(String where, int limit, final DatabaseResultsCallback<WNStatsData> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<WNStatsData> out = WhiteNoiseDB.sharedInstance().getEventsByWhere(where, limit);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void getStatsById(String id, final DatabaseResultsCallback<WNStatsData> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<WNStatsData> out = WhiteNoiseDB.sharedInstance().getStatsById(id);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void getTotalMinutes(String id, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                long out = WhiteNoiseDB.sharedInstance().getTotalMinutes(id);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void getTypeCounts(final DatabaseResultCallback<HashMap<Integer, Long>> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                // Keys 0 to 4 each hold the result of a separate getCount on the "sounds" table
                // filtered by that type. Type values outside 0–4 get no entry.
                HashMap<Integer, Long> out = new HashMap<>();

                WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();

                out.put(0, db.getCount("sounds", "type=0"));

                out.put(1, db.getCount("sounds", "type=1"));

                out.put(2, db.getCount("sounds", "type=2"));

                out.put(3, db.getCount("sounds", "type=3"));

                out.put(4, db.getCount("sounds", "type=4"));

                // The map is posted only after all five counts have finished on this thread.
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void countUsage(String id, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                long out = WhiteNoiseDB.sharedInstance().countUsage(id);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /* Logs */
    public void putLog(int level, String tag, String msg, final DatabaseResultCallback<Long> callback) {
        // Log goes into a different thread
        _singleExecutor.execute(()-> {
            // On the single-thread executor, log writes run one after another in the order putLog
            // was called. They can still run at the same time as tasks on the pool.
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                long out = WhiteNoiseDB.sharedInstance().putLog(level, tag, msg, WNLogger.LOGGER_MAX);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /* Upload Stats */
    public void getUploadStats(final DatabaseResultCallback<Map<String, Long>> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                Map<String, Long> out = WhiteNoiseDB.sharedInstance().getUploadStats();
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void clearUploadStats(Map<String, Long> downloadStats, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                // The boxed Long from clearUploadStats is forwarded as returned.
                Long out = WhiteNoiseDB.sharedInstance().clearUploadStats(downloadStats);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /* Timers  */
    public void getTimers(String where, final DatabaseResultsCallback<WNTimerData> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<WNTimerData> out = WhiteNoiseDB.sharedInstance().getTimers(where);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void getTimersByWhere(String where, final DatabaseResultsCallback<WNTimerData> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<WNTimerData> out = WhiteNoiseDB.sharedInstance().getTimersByWhere(where);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void putTimer(WNTimerData item, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                long out = WhiteNoiseDB.sharedInstance().putTimer(item);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /**
     * Wraps the timer in a one-element list and reuses mergeTimers.
     */
    public void mergeTimer(WNTimerData item, final DatabaseResultCallback<Long> callback) {
        List<WNTimerData> items = new ArrayList<>(1);
        items.add(item);
        mergeTimers(items, callback);
    }

    public void mergeTimers(List<WNTimerData> items, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                long out = WhiteNoiseDB.sharedInstance().mergeTimers(items);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void delTimerById(String id, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                // true maps to 1 and false to 0.
                long out = (WhiteNoiseDB.sharedInstance().delTimerById(id) ? 1 : 0);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void delTimerById(final WNTimerData item, final DatabaseResultCallback<Long> callback) {
        // With a null item nothing is scheduled, so the callback gets no onStarted or onCompleted.
        if(item == null) {
            return;
        }
        // Deletes by the timer's uid through the String overload.
        delTimerById(item.uid, callback);
    }

    /* Group Stats  */
    public void getTopEventSounds(int limit, final DatabaseResultsCallback<WNStatsData> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                // limit is passed through unchanged.
                List<WNStatsData> out = WhiteNoiseDB.sharedInstance().getTopEventSounds(limit);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    // Daily - Stats for each day of the selected week
    public void getDailyEvents(int weeksToRollback, final DatabaseResultCallback<HashMap<Integer, List<WNStatsData>>> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {

                _mainThread.post(callback::onStarted);

                // Keys 1 to 7 match Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for
                // Saturday, which are also the week order because getCalendar sets Sunday as the
                // first day.
                HashMap<Integer, List<WNStatsData>> out = new HashMap<>(7);

                // Go thru each day
                for(int i = 1; i <= 7; i++) {
                    // Example: on a Wednesday with weeksToRollback 0, i=1 gives this week's Sunday
                    // from 00:00:00 to 23:59:59, and i=7 gives the coming Saturday. The seven
                    // queries run one after another on this worker thread.
                    Date start = getStartDateWithDay(i, weeksToRollback);
                    Date end = getEndDateWithDay(i, weeksToRollback);

                    // Get the stats period for this day.
                    List<WNStatsData> list = WhiteNoiseDB.sharedInstance().getEventsBetweenDates(start, end);
                    out.put(i, list);
                }
                // The map is posted only after all seven days have been queried.
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    public void getEventsBetweenDates(Date startDate, Date endDate, final DatabaseResultsCallback<WNStatsData> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {
                _mainThread.post(callback::onStarted);
                List<WNStatsData> out = WhiteNoiseDB.sharedInstance().getEventsBetweenDates(startDate, endDate);
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /**
     * The time is set to 00:00:00 with getMinimum, which is 0 for hour, minute and second. The
     * date then moves by weeksToRollback whole weeks, and DAY_OF_WEEK picks targetDay inside that
     * shifted week. Example: on a Wednesday, targetDay 2 with -1 gives last week's Monday at
     * 00:00:00, and a positive count moves forward.
     */
    public Date getStartDateWithDay(int targetDay, int weeksToRollback) {
        Calendar cal = getCalendar();
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
        cal.add(Calendar.WEEK_OF_YEAR, weeksToRollback); // Roll back the selected amount of weeks.
        cal.set(Calendar.DAY_OF_WEEK, targetDay);
        return cal.getTime();
    }

    /**
     * Mirrors getStartDateWithDay but sets 23:59:59 from getMaximum (23, 59, 59). Example:
     * targetDay 7 with 0 gives this week's Saturday at 23:59:59.
     */
    public Date getEndDateWithDay(int targetDay, int weeksToRollback) {
        Calendar cal = getCalendar();
        cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
        cal.add(Calendar.WEEK_OF_YEAR, weeksToRollback); // Roll back the selected amount of weeks.
        cal.set(Calendar.DAY_OF_WEEK, targetDay);
        return cal.getTime();
    }

    // 0-11
    public Date getStartDateWithMonth(int targetMonth, int yearOffset) {
        // The year shifts first, so targetMonth is taken from the shifted year. The day is then
        // set to 1 at 00:00:00. Example: yearOffset -1 with targetMonth 11 gives December 1 of
        // last year.
        Calendar cal = getCalendar();
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
        cal.add(Calendar.YEAR, yearOffset); // Move by the selected amount of years
        cal.set(Calendar.MONTH, targetMonth);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    // 0-11
    public Date getEndDateWithMonth(int targetMonth, int yearOffset) {
        Calendar cal = getCalendar();
        cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
        cal.add(Calendar.YEAR, yearOffset); // Move by the selected amount of years
        // Start at the first day so changing the month cannot overflow into the next one
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, targetMonth);
        // getActualMaximum gives the length of the target month in the shifted year. Example:
        // targetMonth 1 yields 28, or 29 in a leap year, so the result is the last day of February
        // at 23:59:59.
        int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, max);
        return cal.getTime();
    }

    // Monthly - Monthly Stats by Looping through 12 months
    public void getMonthlyEvents(int yearOffset, final DatabaseResultCallback<HashMap<Integer, List<WNStatsData>>> callback) {
        _multiExecutor.execute(()-> {
            if(tryOpen()) {

                _mainThread.post(callback::onStarted);

                // Keys 0 to 11 match Calendar.MONTH values, 0 for January.
                HashMap<Integer, List<WNStatsData>> out = new HashMap<>(12);

                // Go thru each month
                for(int i = 0; i <= 11; i++) {

                    // The twelve queries run one after another on this worker thread, each from
                    // the month's first day at 00:00:00 to its last day at 23:59:59.
                    Date start = getStartDateWithMonth(i, yearOffset);
                    Date end = getEndDateWithMonth(i, yearOffset);

                    // Get the stats period for this month.
                    List<WNStatsData> list = WhiteNoiseDB.sharedInstance().getEventsBetweenDates(start, end);
                    out.put(i, list);
                }
                _mainThread.post(() -> callback.onCompleted(out));
            }
        });
    }

    /**
     * A plain class with empty methods, so callers subclass it and override only what they need.
     * This class calls onStarted and onCompleted on the main thread.
     */
    public static class DatabaseResultsCallback<T> {
        public void onStarted() { }
        public void onCompleted(List<T> results) { }
        public void onFailed(String error) { }
    }

    /**
     * Single-value variant. With Long results it carries write counts or the 1 or 0 of a delete.
     */
    public static class DatabaseResultCallback<T> {
        public void onStarted() { }
        public void onCompleted(T results) { }
        public void onFailed(String error) { }
    }

}
