/*
 * Schedules timed events in two stages: an event added with addEvent sits in a waiting list until
 * its pre-fire time arrives, then moves to an active list where each update reports pre-fire,
 * trigger and post-fire states before removing it. A java.util.Timer re-runs updateEvents after a
 * delay chosen by startUpdateTimer, and every update or removal restarts that timer after
 * cancelling the previous one. For events whose extras name a playable action, broadcasts to
 * EventReceiver are also registered with AlarmManager so they can fire while the device sleeps,
 * and they are cancelled on removal. Listener callbacks are posted to the main looper, so they run
 * after the synchronized method that caused them.
 */
package com.zenvira.whitenoise.library.events;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EventScheduler {

    public static final String TAG = "EventScheduler";

    /**
     * Both callbacks are delivered through main-looper posts, so they arrive on the main thread
     * and may run after the scheduler's lists have already changed again.
     */
    public interface EventSchedulerListener {
        /**
         * Called when a non-repeating event is moved to active and its addToScheduler flag is
         * cleared.
         */
        void eventSchedulerDidChangeEvent(Event event);

        void eventSchedulerUpdated(Event event, int eventState);
    }

    /**
     * State codes passed to eventSchedulerUpdated; getStringForEventState maps them to log names,
     * and any other value gives UNKNOWN with the number.
     */
    public static final int EVENT_STATE_PRE_FIRE = 0;
    public static final int EVENT_STATE_TRIGGERED = 1;
    public static final int EVENT_STATE_POST_FIRE = 2;
    public static final int EVENT_STATE_REMOVED = 3;
    public static final int EVENT_STATE_SCHEDULED = 4;

    /**
     * Return a friendly string to represent the state on an event.
     */
    public static String getStringForEventState(int state) {
        switch (state) {
            case EVENT_STATE_PRE_FIRE:
                return "PRE_FIRE";
            case EVENT_STATE_TRIGGERED:
                return "TRIGGERED";
            case EVENT_STATE_POST_FIRE:
                return "POST_FIRE";
            case EVENT_STATE_REMOVED:
                return "REMOVED";
            case EVENT_STATE_SCHEDULED:
                return "SCHEDULED";
        }
        return "UNKNOWN (" + state + ")";
    }

    /**
     * Events not yet at their pre-fire time; addEvent refuses an event already in either list, and
     * moving to active removes it from this one.
     */
    private final ArrayList<Event> mWaitingEvents;
    /**
     * Events past their pre-fire time; updateEvents steps each through its states on every tick
     * until it is removed.
     */
    private final ArrayList<Event> mActiveEvents;
    private final ArrayList<EventSchedulerListener> mListeners;
    /**
     * The pending update timer; replaced on each startUpdateTimer and null after stopUpdateTimer.
     */
    private Timer mUpdateTimer;
    private final AlarmManager mAlarmManager;
    private final Context mAppContext;
    /**
     * Both switches are constant true, so the timer path and the AlarmManager path always run.
     */
    private static final boolean USE_ALARM_TIMER = true;
    private static final boolean USE_ALARM_MANAGER = true;

    public EventScheduler(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        // The application context is kept rather than the caller's, so holding it does not tie the
        // scheduler to a shorter-lived component such as an Activity.
        mAppContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mWaitingEvents = new ArrayList<>();
        mActiveEvents = new ArrayList<>();
        mListeners = new ArrayList<>();
    }

    /**
     * Registers two wake-up alarms per playable event, one at the pre-fire instant and one at the
     * fire instant; events that are not playable rely only on the in-process timer.
     */
    private void addEventToAlarmManager(Event event) {
        if (event == null || !isPlayableEvent(event)) {
            return;
        }
        PendingIntent preFireIntent = getAlarmPendingIntent(event, "EVENT_PRE_FIRE");
        if (preFireIntent != null) {
            Log.d(TAG, "Scheduling pre-fire event with AlarmManager: " + event.getDescription());
            scheduleAlarmIntentCompat(preFireIntent, event.getPreFireMillis());
        }
        PendingIntent fireIntent = getAlarmPendingIntent(event, "EVENT_FIRE");
        if (fireIntent != null) {
            Log.d(TAG, "Scheduling fire event with AlarmManager: " + event.getDescription());
            scheduleAlarmIntentCompat(fireIntent, event.getFireDateMillis());
        }
    }

    private void cancelAlarmIntentCompat(PendingIntent intent) {
        if (intent != null) {
            mAlarmManager.cancel(intent);
        }
    }

    private void dumpTimers() {
        if (mWaitingEvents.size() == 0 && mActiveEvents.size() == 0) {
            return;
        }
        Log.d(TAG, "Scheduled events: ");
        for (int x = 0; x < mWaitingEvents.size(); x ++) {
            Event event = mWaitingEvents.get(x);
            Log.d(TAG, "(Waiting) " + event.getDescription());
        }
        for (int x = 0; x < mActiveEvents.size(); x ++) {
            Event event = mActiveEvents.get(x);
            Log.d(TAG, "(Active) " + event.getDescription());
        }
    }

    /**
     * The data URI, with the package name as scheme and then event, the uid and the type, is what
     * keeps the pre-fire and fire intents distinct, since PendingIntent matching compares data but
     * not extras and both use the same request code. A null or empty type falls back to
     * EVENT_FIRE.
     */
    private Intent getAlarmIntent(Event event, String eventType) {
        String actionName = EventReceiver.getIntentActionName(mAppContext);
        Intent intent = new Intent(actionName);
        intent.setClass(mAppContext, EventReceiver.class);
        if (eventType == null || eventType.length() == 0) {
            eventType = "EVENT_FIRE";
        }
        Uri eventUri = new Uri.Builder()
                .scheme(mAppContext.getPackageName())
                .appendPath("event")
                .appendPath(event.getUid())
                .appendPath(eventType)
                .build();
        intent.setData(eventUri);
        Bundle bundle = new Bundle();
        bundle.putLong("fireDate", event.getFireDateMillis());
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The request code is event.hashCode(), and with FLAG_UPDATE_CURRENT rebuilding the same event
     * and type yields the same PendingIntent with refreshed extras, which is how
     * removeEventFromAlarmManager finds the alarms to cancel. Any failure is logged and becomes
     * null, which callers skip.
     */
    private PendingIntent getAlarmPendingIntent(Event event, String eventType) {
        try {
            Intent intent = getAlarmIntent(event, eventType);
            int pendingIntentCode = event.hashCode();
            return PendingIntentCompat.getBroadcast(mAppContext, pendingIntentCode, intent, PendingIntent.FLAG_UPDATE_CURRENT, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create alarm pending intent: " + e.getMessage());
        }
        return null;
    }

    /**
     * Playable only when the extras hold an eventAction of alarm, sound, mix or playlist; a
     * missing key reads as -1 and fails.
     */
    private boolean isPlayableEvent(Event event) {
        if (event == null) {
            return false;
        }
        int action = DictionaryObject.getIntForKey(event.getEventExtras(), "eventAction", -1);
        return  (action == WhiteNoiseDefs.Event.ACTION_ALARM ||
                action == WhiteNoiseDefs.Event.ACTION_SOUND ||
                action == WhiteNoiseDefs.Event.ACTION_MIX ||
                action == WhiteNoiseDefs.Event.ACTION_PLAYLIST);
    }

    /**
     * Rebuilds both PendingIntents the same way addEventToAlarmManager did so AlarmManager can
     * match and cancel them; this runs whether or not the event is playable.
     */
    private void removeEventFromAlarmManager(Event event) {
        if (event == null) {
            return;
        }
        Log.d(TAG, "Removing event from AlarmManager: " + event.getDescription());
        PendingIntent preFireIntent = getAlarmPendingIntent(event, "EVENT_PRE_FIRE");
        cancelAlarmIntentCompat(preFireIntent);
        PendingIntent fireIntent = getAlarmPendingIntent(event, "EVENT_FIRE");
        cancelAlarmIntentCompat(fireIntent);
    }

    /**
     * Times are wall-clock milliseconds (RTC_WAKEUP). When exact alarms are not permitted, the
     * inexact setAndAllowWhileIdle is used, so the broadcast may arrive later than requested.
     */
    private void scheduleAlarmIntentCompat(PendingIntent intent, long triggerMilliseconds) {
        if (intent != null) {
            if (canScheduleExactAlarms()) {
                Log.d(TAG, "Scheduling event intent with AlarmManager using setExactAndAllowWhileIdle.");
                mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMilliseconds, intent);
            } else {
                Log.d(TAG, "Scheduling event intent with AlarmManager using fallback setAndAllowWhileIdle.");
                mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMilliseconds, intent);
            }
        }
    }

    /**
     * Each listener gets its own main-looper post, so callbacks run on the main thread later,
     * outside this object's lock.
     */
    private void updateListenersEventChanged(final Event event) {
        for (int i = 0; i < mListeners.size(); i++) {
            final EventSchedulerListener listener = mListeners.get(i);
            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> listener.eventSchedulerDidChangeEvent(event));
        }
    }

    private void updateListenersStateChanged(final Event event, final int eventState) {
        for (int i = 0; i < mListeners.size(); i++) {
            final EventSchedulerListener listener = mListeners.get(i);
            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> listener.eventSchedulerUpdated(event, eventState));
        }
    }

    /**
     * Activates an event early once its pre-fire time has passed, without waiting for the next
     * timer tick. An event already active counts as success and just triggers updateEvents. A due
     * event is added to active even when it was not in the waiting list. Returns false when not
     * yet due or on any exception.
     */
    public synchronized boolean activateEvent(Event event) {
        try {
            boolean success = mActiveEvents.contains(event);

            // Activate the event if it is due to pre-fire and not already active.
            if (!success && event.getTimeLeftToPreFire() <= 0) {
                int eventIdx = mWaitingEvents.indexOf(event);
                if (eventIdx >= 0 && eventIdx < mWaitingEvents.size()) {
                    Event managedActiveEvent = mWaitingEvents.remove(eventIdx);
                    // The stored copy and the passed event are both cleared because indexOf
                    // matches by equals, so they may be different objects.
                    if (managedActiveEvent.getRepeatSchedule() <= 0) {
                        managedActiveEvent.setAddToScheduler(false);
                    }
                }
                Log.d(TAG, "Manually activating event: " + event.getName());
                if (event.getRepeatSchedule() <= 0) {
                    event.setAddToScheduler(false);
                    updateListenersEventChanged(event);
                }
                mActiveEvents.add(event);
                success = true;
            }

            if (success) {
                // Running updateEvents now gives the newly active event its pre-fire or trigger
                // state in this same call.
                updateEvents();
            }

            return success;
        } catch (Exception e) {
            Log.e(TAG, "Failed to activate event: " + e.getMessage());
        }
        return false;
    }

    public synchronized void addEvent(Event event) {
        if (event == null) {
            return;
        }
        // Membership is checked with equals; a duplicate is only logged.
        if (!mWaitingEvents.contains(event) && !mActiveEvents.contains(event)) {
            // The fire date is refreshed before the alarms are registered so they use the current
            // date.
            event.refreshFireDate();
            mWaitingEvents.add(event);
            event.setRunning(true);
            event.setTriggered(false);
            if (USE_ALARM_MANAGER) {
                addEventToAlarmManager(event);
            }
            // Restarting the timer lets an event due sooner than the current target shorten the
            // wait.
            startUpdateTimer();
            updateListenersStateChanged(event, EVENT_STATE_SCHEDULED);
            Log.d(TAG, "Added event: " + event.getName());
            dumpTimers();
        } else {
            Log.w(TAG, "Adding existing event into scheduler is not permitted.");
        }
    }

    public synchronized void addEventSchedulerListener(EventSchedulerListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Below API 31 exact alarms need no permission, so it returns true.
     */
    public boolean canScheduleExactAlarms() {
        if (Build.VERSION.SDK_INT >= 31) {
            return mAlarmManager.canScheduleExactAlarms();
        } else {
            return true;
        }
    }

    /**
     * Destroys the Event Scheduler.
     */
    public synchronized void destroy() {
        // Only the update timer stops; the lists, listeners and registered AlarmManager alarms are
        // left in place.
        stopUpdateTimer();
    }

    /**
     * Forcibly removes any timers that have expired past the threshold.
     *
     * @param threshold the threshold (in seconds) past which an expired timer is removed.
     */
    public synchronized void expireTimers(int threshold) {
        // Threshold is in seconds against getTimeLeftToFire: with threshold 60, an event that
        // fired 61 seconds ago (time left -61) is removed, and one at -60 stays.
        for (int x = 0; x < mWaitingEvents.size(); x++) {
            Event event = mWaitingEvents.get(x);
            if (event.getTimeLeftToFire() < -threshold) {
                if (mWaitingEvents.remove(event)) {
                    // False because the event is already out of its list; removeEvent still
                    // cancels alarms, restarts the timer and reports REMOVED.
                    removeEvent(event, false);
                    // Stepping back revisits the index that the next element has shifted into.
                    x--;
                }
            }
        }
        for (int x = 0; x < mActiveEvents.size(); x++) {
            Event event = mActiveEvents.get(x);
            if (event.getTimeLeftToFire() < -threshold) {
                if (mActiveEvents.remove(event)) {
                    removeEvent(event, false);
                    x--;
                }
            }
        }
    }

    /**
     * Matches from both lists are gathered and then sorted by Event's natural order, so the result
     * is not grouped by list.
     */
    public synchronized List<Event> getEventsWithTag(int tag)
    {
        ArrayList<Event> results = new ArrayList<>();
        for(int i = 0; i < mWaitingEvents.size(); i ++)
        {
            Event e = mWaitingEvents.get(i);
            if(e.getTag() == tag)
            {
                results.add(e);
            }
        }
        for(int i = 0; i < mActiveEvents.size(); i ++)
        {
            Event e = mActiveEvents.get(i);
            if(e.getTag() == tag)
            {
                results.add(e);
            }
        }

        Collections.sort(results);

        return results;
    }

    /**
     * Returns the next upcoming event. Can return null.
     */
    public synchronized Event getNextEvent() {
        return getNextEventWithActive(false);
    }

    /**
     * Returns the next upcoming event. Can return null.
     */
    public synchronized Event getNextEventWithActive(boolean includeActive) {
        // Waiting events are compared by time to pre-fire and active events by time to fire.
        // Active events past firing are skipped. A null result means no pick yet.
        Event result = null;
        int secondsUntilNextFire = 0;

        // Go through the waiting events first and get the one closest to pre firing.
        for (int x = 0; x < mWaitingEvents.size(); x++) {
            Event event = mWaitingEvents.get(x);
            int fireTime = event.getTimeLeftToPreFire();
            // With waiting pre-fire times of 40 and 15 seconds, the loop ends on the 15-second
            // event.
            if (result == null || (fireTime < secondsUntilNextFire)) {
                secondsUntilNextFire = fireTime;
                result = event;
            }
        }
        if (includeActive) {
            // Go through the active events and get the one closest to firing.
            for (int x = 0; x < mActiveEvents.size(); x++) {
                Event event = mActiveEvents.get(x);
                int fireTime = event.getTimeLeftToFire();
                if (result == null || (fireTime < secondsUntilNextFire)) {
                    // With includeActive, an active event 10 seconds from firing beats a waiting
                    // event 15 seconds from pre-fire; an active event at -2 is skipped even when
                    // nothing has been picked yet.
                    if (fireTime >= 0) {
                        secondsUntilNextFire = fireTime;
                        result = event;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Check if the scheduler contains the specified event.
     */
    public synchronized boolean hasEvent(Event event) {
        if(event == null)
            return false;

        for (int x = 0; x < mWaitingEvents.size(); x++) {
            Event e = mWaitingEvents.get(x);
            // Matching uses equals, so an equal but distinct Event object also counts.
            if (e.equals(event)) {
                return true;
            }
        }
        for (int x = 0; x < mActiveEvents.size(); x++) {
            Event e = mActiveEvents.get(x);
            if (e.equals(event)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if there are any timers in the system.
     */
    public synchronized boolean hasEvents() {
        return ((mWaitingEvents.size() > 0) || (mActiveEvents.size() > 0));
    }

    /**
     * Removes all active events that match the specified tag.
     *
     * @param tag The tag of the timers to completely remove.
     */
    public synchronized void removeAllActiveEventsWithTag(int tag) {
        // Only the active list is searched; waiting events with the tag stay scheduled.
        for (int x = 0; x < mActiveEvents.size(); x++) {
            Event event = mActiveEvents.get(x);
            if (event.getTag() == tag) {
                if (mActiveEvents.remove(event)) {
                    removeEvent(event, false);
                    x--;
                }
            }
        }
        // removeEvent already restarts the timer for each removal; this call also covers the case
        // where nothing matched.
        startUpdateTimer();
        dumpTimers();
    }

    /**
     * Removes all events in the system.
     */
    public synchronized void removeAllEvents() {
        for (int x = 0; x < mWaitingEvents.size(); x++) {
            Event event = mWaitingEvents.get(x);
            // Running is cleared before removal, and removeEvent clears it again for each event it
            // tears down.
            event.setRunning(false);
            if (mWaitingEvents.remove(event)) {
                removeEvent(event, false);
                x--;
            }
        }
        mWaitingEvents.clear();
        for (int x = 0; x < mActiveEvents.size(); x++) {
            Event event = mActiveEvents.get(x);
            event.setRunning(false);
            if (mActiveEvents.remove(event)) {
                removeEvent(event, false);
                x--;
            }
        }
        mActiveEvents.clear();
        dumpTimers();
    }

    /**
     * Removes all events that match the specified tag.
     *
     * @param tag The tag of the events to completely remove.
     */
    public synchronized void removeAllEventsWithTag(int tag) {
        for (int x = 0; x < mWaitingEvents.size(); x++) {
            Event event = mWaitingEvents.get(x);
            if (event.getTag() == tag) {
                if (mWaitingEvents.remove(event)) {
                    removeEvent(event, false);
                    x--;
                }
            }
        }

        for (int x = 0; x < mActiveEvents.size(); x++) {
            Event event = mActiveEvents.get(x);
            if (event.getTag() == tag) {
                if (mActiveEvents.remove(event)) {
                    removeEvent(event, false);
                    x--;
                }
            }
        }
        startUpdateTimer();
        dumpTimers();
    }

    /**
     * Removes the first matching event.
     */
    public synchronized void removeEvent(Event event) {
        // Passing true makes removeEvent take the event out of both lists itself.
        removeEvent(event, true);
    }

    public synchronized void removeEventSchedulerListener(EventSchedulerListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Opens the system screen where the user can grant exact alarms. FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from the application context rather than from an
     * Activity. Nothing happens below API 31 or when exact alarms are already permitted.
     */
    public void requestScheduleExactAlarms() {
        if(Build.VERSION.SDK_INT >= 31) {
            if(!canScheduleExactAlarms()) {
                Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mAppContext.startActivity(intent);
            }
        }
    }

    /**
     * Picks the delay until the next updateEvents. It is one second while anything is active,
     * since active events change state on every tick; otherwise it is the smallest time to
     * pre-fire among waiting events. For example, waiting events 90 and 30 seconds from pre-fire
     * with none active give a 30-second timer.
     */
    public void startUpdateTimer() {
        // Cancelling first means only the newly scheduled timer stays pending.
        stopUpdateTimer();

        Event targetEvent = null;
        int minTime = 0;

        if(mActiveEvents.size() > 0) {
            minTime = 1;
        } else {
            // There are waiting events, but no active events.
            // Timer should fire in the next X seconds when an event should change state to active.
            for (int x = 0; x < mWaitingEvents.size(); x++) {
                Event event = mWaitingEvents.get(x);
                int seconds = event.getTimeLeftToPreFire();
                if (targetEvent == null || seconds < minTime) {
                    minTime = seconds;
                    targetEvent = event;
                }
            }

            for (int x = 0; x < mActiveEvents.size(); x++) {
                Event event = mActiveEvents.get(x);
                int seconds = event.getTimeLeftToPreFire();
                if (minTime == 0 || seconds < minTime) {
                    minTime = seconds;
                    targetEvent = event;
                }
            }
        }

        // An overdue waiting event has a negative time to pre-fire; one second lets the next tick
        // promote it.
        if(minTime < 0)
        {
            minTime = 1;
        }

        // Just a guard in case minTime=0 but we have waiting or active events.
        if(minTime == 0 && (!mActiveEvents.isEmpty() || !mWaitingEvents.isEmpty()))
        {
            minTime = 1;
            Log.w(TAG, "Warning: minTime is 0, but we have waiting or active events. Forcing minTime of 1.");
        }

        // With no events, minTime stays 0 and no timer is started, so ticking stops until an event
        // is added.
        if (minTime > 0) {
            try {
                if (USE_ALARM_TIMER) {
                    // Each call creates a new Timer whose own thread runs updateEvents;
                    // updateEvents takes this object's lock, so it waits for any synchronized
                    // method already running.
                    mUpdateTimer = new Timer();
                    mUpdateTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            updateEvents();
                        }
                    }, minTime * 1000L);

                    if (targetEvent != null) {
                        Log.d(TAG, "Next event update in " + minTime + " second(s) for " + targetEvent.getDescription());
                    } else {
                        Log.d(TAG, "Next event update in " + minTime + " second(s).");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to start event update timer: " + e.getMessage());
            }
        }
    }

    /**
     * cancel ends the timer's thread and drops its task, and purge discards the cancelled tasks;
     * nothing happens when no timer is pending.
     */
    public void stopUpdateTimer() {
        try {
            if (mUpdateTimer != null) {
                mUpdateTimer.cancel();
                mUpdateTimer.purge();
                mUpdateTimer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop event update timer: " + e.getMessage());
        }
    }

    /**
     * One tick: stop the timer, promote due waiting events, advance each active event one state,
     * then schedule the next tick.
     */
    public synchronized void updateEvents() {

        stopUpdateTimer();

        // Waiting events whose pre-fire time has come (time left 0 or less) move to active in this
        // pass, so they also get the active checks below.
        for (int x = 0; x < mWaitingEvents.size(); x++) {
            try {
                Event event = mWaitingEvents.get(x);
                int timeLeft = event.getTimeLeftToPreFire();
                if (timeLeft <= 0) {
                    Log.d(TAG, "Moving event to active: " + event.getName());
                    if (event.getRepeatSchedule() <= 0) {
                        event.setAddToScheduler(false);
                        updateListenersEventChanged(event);
                    }
                    mActiveEvents.add(event);
                    if (mWaitingEvents.remove(event)) {
                        x--;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to update waiting event: " + e.getMessage());
            }
        }

        // Each tick picks one state per active event, in this order: PRE_FIRE on every tick while
        // it has a pre-alert and is not yet due; TRIGGERED once, guarded by hasTriggered;
        // POST_FIRE on every tick while the time since firing is within postAlert seconds;
        // otherwise removal. With postAlert 10, time left -4 after triggering gives POST_FIRE and
        // -11 removes the event.
        for (int x = 0; x < mActiveEvents.size(); x++) {
            try {
                Event event = mActiveEvents.get(x);
                int timeLeftToFire = event.getTimeLeftToFire();
                if (event.getPreAlert() > 0 && timeLeftToFire > 0) {
                    Log.d(TAG, "Pre firing event: " + event.getName());
                    updateListenersStateChanged(event, EVENT_STATE_PRE_FIRE);
                } else if (!event.hasTriggered()) {
                    Log.d(TAG, "Triggering event: " + event.getName());
                    event.setTriggered(true);
                    updateListenersStateChanged(event, EVENT_STATE_TRIGGERED);
                } else if (event.getPostAlert() > 0 && event.getPostAlert() >= Math.abs(timeLeftToFire)) {
                    Log.d(TAG, "Post firing event: " + event.getName());
                    updateListenersStateChanged(event, EVENT_STATE_POST_FIRE);
                } else {
                    Log.d(TAG, "Removing event: " + event.getName());
                    if (mActiveEvents.remove(event)) {
                        // False because the event was just taken out of the active list here, and
                        // stepping x back keeps the loop from skipping the next event.
                        removeEvent(event, false);
                        x--;
                    }
                }
            } catch (Exception e) {
                // A failure on one event is logged and the loop moves on to the rest.
                Log.e(TAG, "Failed to update active event: " + e.getMessage());
            }
        }

        if (USE_ALARM_TIMER) {
            startUpdateTimer();
        }
    }

    /**
     * Shared teardown for every removal path. The flag is false when the caller has already taken
     * the event out of its list, usually while looping over it; true removes it from both lists
     * here. The timer is restarted so its delay no longer counts this event, and listeners receive
     * REMOVED.
     */
    private void removeEvent(Event event, boolean removeFromActiveList) {
        if (event == null) {
            return;
        }
        event.setRunning(false);

        if (removeFromActiveList) {
            mWaitingEvents.remove(event);
            mActiveEvents.remove(event);
        }

        if (USE_ALARM_MANAGER) {
            removeEventFromAlarmManager(event);
        }

        if (USE_ALARM_TIMER) {
            startUpdateTimer();
        }

        updateListenersStateChanged(event, EVENT_STATE_REMOVED);
        Log.d(TAG, "Removed event: " + event.getName());
        dumpTimers();
    }
}
