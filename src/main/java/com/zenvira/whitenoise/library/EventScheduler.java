/*
 * Tracks timed events in two lists, waiting and active, and moves each one through the scheduled,
 * pre-fire, triggered, post-fire and removed states, notifying registered listeners on the main
 * thread at each step. Adding an event sets AlarmManager alarms for its pre-fire time (when that
 * differs from its fire time) and for its fire time, and arms a one-shot Timer. Each Timer tick
 * runs updateEvents, which moves due waiting events to active, advances every active event by one
 * step, and then arms the next tick. While any event is active the tick is one second; otherwise
 * it is the whole seconds until the soonest waiting pre-fire. Most public methods are synchronized
 * on the scheduler, so the Timer thread and callers take turns changing the lists.
 */
package com.zenvira.whitenoise.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An event scheduler class which can manage multiple events by firing their events at the approriate time
 */

public class EventScheduler
{
    public static final String TAG = "EventScheduler";

    /**
     * State codes passed to EventSchedulerListener.eventSchedulerUpdated; getStringForEventState
     * turns them into readable names for logs.
     */
    public static final int EVENT_STATE_PRE_FIRE = 0;
    public static final int EVENT_STATE_TRIGGERED = 1;
    public static final int EVENT_STATE_POST_FIRE = 2;
    public static final int EVENT_STATE_REMOVED = 3;
    public static final int EVENT_STATE_SCHEDULED = 4;

    /**
     * Both switches are true; addEvent and removeEvent test them to decide whether to touch
     * AlarmManager alarms and whether to re-arm the in-process Timer.
     */
    private static boolean USE_ALARM_MANAGER = true;
    private static boolean USE_ALARM_TIMER = true;

    /**
     * The application context, not the caller's, is kept because it is stored for the scheduler's
     * lifetime and used to build every alarm Intent and PendingIntent.
     */
    private Context mAppContext;
    /**
     * An event sits in at most one of these lists, because addEvent refuses an event already in
     * either one. Waiting events have not reached their pre-fire time; active events are stepped
     * on every tick.
     */
    private ArrayList<Event> mWaitingEvents;
    private ArrayList<Event> mActiveEvents;
    private ArrayList<EventSchedulerListener> mListeners;
    /**
     * One-shot Timer that runs updateEvents once; null while stopped, and replaced on every
     * startUpdateTimer call.
     */
    private Timer mUpdateTimer;
    private AlarmManager mAlarmManager;

    public interface EventSchedulerListener
    {
        /**
         * Called through a Handler on the main looper, so it runs after the scheduler's lock has
         * been released and may see the event in a later state than the one reported.
         */
        void eventSchedulerUpdated( Event event, int state );
    }

    public EventScheduler( Context appContext )
    {
        if ( appContext == null )
        {
            throw new IllegalArgumentException( "Context must not be null." );
        }

        mAppContext = appContext.getApplicationContext();
        mWaitingEvents = new ArrayList<>();
        mActiveEvents = new ArrayList<>();
        mListeners = new ArrayList<>();
        mAlarmManager = (AlarmManager)appContext.getSystemService( Context.ALARM_SERVICE );
    }

    /**
     * Returns true if the event was already active, or if its pre-fire time has arrived and it was
     * moved to active now; either way updateEvents then runs once. Returns false if it is not yet
     * due or if anything throws, including a null event failing on the time query.
     */
    public synchronized boolean activateEvent( Event event )
    {
        boolean activated = false;

        try
        {
            // An event that is already active only needs an update
            activated = mActiveEvents.contains( event );

            if ( !activated && event.getTimeLeftToPreFire() <= 0 ) // We can activate only if event is already firing
            {
                // indexOf matches by equals, so the entry removed from waiting may be a different
                // but equal object; both that entry and the passed event get the non-repeating
                // flag cleared.
                int index = mWaitingEvents.indexOf( event );
                if ( index >= 0 && index < mWaitingEvents.size() )
                {
                    Event waitingEvent = mWaitingEvents.remove( index );
                    if ( waitingEvent.getRepeatSchedule() <= 0 )
                        waitingEvent.setAddToScheduler( false );
                }
                Log.d( TAG, "Manually activating event: " + event.getName() );
                if ( event.getRepeatSchedule() <= 0 )
                    event.setAddToScheduler( false );
                mActiveEvents.add( event );
                activated = true;
            }

            if ( activated )
                updateEvents();
        }
        catch ( Exception e )
        {
            Log.e( TAG, "Failed to activate event: " + e.getMessage() );
            return false;
        }

        return activated;
    }

    public synchronized void addEvent( Event event )
    {
        if ( event == null )
            return;

        if ( mWaitingEvents.contains( event ) ||
             mActiveEvents.contains( event ) )
        {
            Log.w( TAG, "Adding existing event into scheduler is not permitted." );
            return;
        }

        // The fire date is refreshed before the event is listed, so the alarm times and the timer
        // interval computed below use the new date.
        event.refreshFireDate();
        mWaitingEvents.add( event );
        event.setRunning( true );
        event.setTriggered( false );

        // AlarmManager alarms deliver broadcasts to EventReceiver at the pre-fire and fire times,
        // while the Timer drives updateEvents inside the process.
        if ( USE_ALARM_MANAGER )
            addEventToAlarmManager( event );
        // Re-arms the Timer so its interval takes the new event into account, for example
        // shortening a 60 second wait to 10 seconds.
        if ( USE_ALARM_TIMER )
            startUpdateTimer();

        updateListeners( event, EVENT_STATE_SCHEDULED );
        Log.d( TAG, "Added event: " + event.getName() );
        dumpTimers();
    }

    public synchronized void addEventSchedulerListener( EventSchedulerListener listener )
    {
        if ( listener != null && !mListeners.contains( listener ) )
            mListeners.add( listener );
    }

    /**
     * Only the Timer is stopped; the lists, the listeners and any AlarmManager alarms are left in
     * place.
     */
    public synchronized void destroy()
    {
        stopUpdateTimer();
    }

    /**
     * cancel drops any pending task and purge clears it from the queue; nulling the field lets the
     * next call see that no Timer is running, so calling this twice is harmless.
     */
    public void stopUpdateTimer()
    {
        try
        {
            if ( mUpdateTimer != null )
            {
                mUpdateTimer.cancel();
                mUpdateTimer.purge();
                mUpdateTimer = null;
            }
        }
        catch( Exception e )
        {
            Log.e( TAG, "Failed to stop event update timer: " + e.getMessage() );
        }
    }

    public void startUpdateTimer()
    {
        // Stopping first guarantees at most one Timer exists, since each call creates a new one.
        stopUpdateTimer();

        Event nextEvent = null;
        int nextInterval = 0;

        // If we have active events, update every second
        if ( mActiveEvents.size() > 0 )
        {
            // With active events the Timer ticks every second so pre-fire, post-fire and removal
            // steps advance promptly.
            nextInterval = 1;
        }
        else
        {
            // Waiting events... set the next timer based on the waiting event soonest fire time
            for ( int i = 0; i < mWaitingEvents.size(); i++ )
            {
                Event event = mWaitingEvents.get( i );
                int fireTime = event.getTimeLeftToPreFire();
                // An interval of 0 means no candidate has been picked yet. For waiting events due
                // in 30 and 12 seconds the loop keeps 12, so the Timer fires in 12000 ms.
                if ( nextInterval == 0 || fireTime < nextInterval )
                {
                    nextEvent = event;
                    nextInterval = fireTime;
                }
            }

            for ( int i = 0; i < mActiveEvents.size(); i++ )
            {
                Event event = mActiveEvents.get( i );
                int eventInterval = event.getTimeLeftToPreFire();
                if ( nextInterval == 0 || eventInterval < nextInterval )
                {
                    nextEvent = event;
                    nextInterval = eventInterval;
                }
            }
        }

        // A negative value means the pre-fire time has already passed; for example -5 becomes 1,
        // so updateEvents runs within a second and promotes the event.
        if ( nextInterval < 0 )
            nextInterval = 1; // Overdue events

        // When both lists are empty the interval stays 0 and no Timer is armed, so the scheduler
        // stays idle until addEvent starts it again.
        if ( nextInterval == 0 && ( !mActiveEvents.isEmpty() || !mWaitingEvents.isEmpty() ) )
        {
            // Avoid a zero interval while events remain
            Log.w( TAG, "Warning: minTime is 0, but we have waiting or active events. Forcing minTime of 1." );
            nextInterval = 1;
        }

        if ( nextInterval > 0 )
        {
            try
            {
                mUpdateTimer = new Timer();
                // The delay is in milliseconds. The task runs on the Timer's own thread and takes
                // the scheduler's lock through the synchronized updateEvents.
                mUpdateTimer.schedule( new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        updateEvents();
                    }
                }, nextInterval * 1000 );

                if ( nextEvent != null )
                {
                    Log.d( TAG, "Next event update in " + nextInterval + " second(s) for " + nextEvent.getDescription() );
                }
                else
                {
                    Log.d( TAG, "Next event update in " + nextInterval + " second(s)." );
                }
            }
            catch ( Exception e )
            {
                Log.e( TAG, "Failed to start event update timer: " + e.getMessage() );
            }
        }
    }

    /**
     * Waiting events are promoted before active events are stepped, so an event that becomes due
     * now gets its first active step in the same call. Each event is handled inside its own try,
     * so one failing event does not stop the others.
     */
    public synchronized void updateEvents()
    {
        stopUpdateTimer();

        // First, check waiting events to see if any are potentially going to fire now
        for ( int i = 0; i < mWaitingEvents.size(); i++ )
        {
            try
            {
                Event event = mWaitingEvents.get( i );
                if ( event.getTimeLeftToPreFire() <= 0 )
                {
                    Log.d( TAG, "Moving event to active: " + event.getName() );
                    if ( event.getRepeatSchedule() <= 0 )
                        event.setAddToScheduler( false );
                    mActiveEvents.add( event );

                    // Since we are now active, we get removed immediately
                    if ( mWaitingEvents.remove( event ) )
                    {
                        i--;
                    }
                }
            }
            catch ( Exception e )
            {
                Log.e( TAG, "Failed to update waiting event: " + e.getMessage() );
            }
        }

        // Then We update active events
        for ( int i = 0; i < mActiveEvents.size(); i++ )
        {
            try
            {
                Event event = mActiveEvents.get( i );

                // Pre fire
                int timeLeft = event.getTimeLeftToFire();
                // Each tick picks exactly one step per event. With a pre-alert and a fire time
                // still ahead, PRE_FIRE is sent on every tick. At or past the fire time, TRIGGERED
                // is sent once, guarded by hasTriggered. After that, POST_FIRE is sent while the
                // post-alert covers the seconds since firing; for example, a post-alert of 60 with
                // timeLeft -30 posts, and at -61 the event is removed.
                if ( event.getPreAlert() > 0 && timeLeft > 0 )
                {
                    // Trigger pre-fire listeners
                    Log.d( TAG, "Pre firing event: " + event.getName() );
                    updateListeners( event, EVENT_STATE_PRE_FIRE );
                }
                else if(!event.hasTriggered())
                {
                    // Trigger the event now
                    Log.d( TAG, "Triggering event: " + event.getName() );
                    event.setTriggered( true );
                    updateListeners( event, EVENT_STATE_TRIGGERED );
                }
                else if ( event.getPostAlert() > 0 && event.getPostAlert() >= Math.abs( timeLeft ) )
                {
                    // We are now post firing so we should update listeners
                    Log.d( TAG, "Post firing event: " + event.getName() );
                    updateListeners( event, EVENT_STATE_POST_FIRE );
                }
                else
                {
                    Log.d( TAG, "Removing event: " + event.getName() );
                    // The event is taken out of the list here, so removeEvent is told not to
                    // search the lists; it still cancels the alarms and sends REMOVED. Its own
                    // Timer restart is replaced by the one at the end of this method.
                    if ( mActiveEvents.remove( event ) )
                    {
                        removeEvent( event, false );
                        i--;
                    }
                }
            }
            catch ( Exception e )
            {
                Log.e( TAG, "Failed to update active event: " + e.getMessage() );
            }
        }

        // Re-arms the Timer from the lists as they now stand; if both lists are empty, no further
        // tick is scheduled.
        startUpdateTimer();
    }

    // Get next event with waiting, but do not wait on active events
    public synchronized Event getNextEvent()
    {
        return getNextEventWithActive( false );
    }

    // Also considers active events when includeActive is set
    public synchronized Event getNextEventWithActive( boolean includeActive )
    {
        // Waiting events are ranked by time to pre-fire and active ones by time to fire; active
        // events whose fire time has passed are skipped. Returns null when nothing qualifies. For
        // example, a waiting event 40 seconds away and an active one 15 seconds from firing return
        // the active one when includeActive is set.
        int timerMin = 0;
        Event nextEvent = null;

        for( int i = 0; i < mWaitingEvents.size(); i++ )
        {
            Event event = mWaitingEvents.get( i );
            int timeLeft = event.getTimeLeftToPreFire();
            if ( timerMin == 0 || timeLeft < timerMin )
            {
                nextEvent = event;
                timerMin = timeLeft;
            }
        }

        if ( includeActive )
        {
            for ( int i = 0; i < mActiveEvents.size(); i++ )
            {
                Event event = mActiveEvents.get( i );
                int timeLeft = event.getTimeLeftToFire();
                if ( ( timerMin == 0 || timeLeft < timerMin ) && timeLeft >= 0 )
                {
                    nextEvent = event;
                    timerMin = timeLeft;
                }
            }
        }

        return nextEvent;
    }

    public synchronized boolean hasEvents()
    {
        return ( mWaitingEvents.size() > 0 || mActiveEvents.size() > 0 );
    }

    /**
     * Only the active list is searched; waiting events with the same tag stay scheduled.
     */
    public synchronized void removeAllActiveEventsWithTag( int tag )
    {
        for ( int i = 0; i < mActiveEvents.size(); i++ )
        {
            Event event = mActiveEvents.get( i );
            if ( event.getTag() == tag )
            {
                if ( mActiveEvents.remove( event ) )
                {
                    removeEvent( event, false );
                    i--;
                }
            }
        }

        // The Timer is re-armed because the removals may have emptied the active list, which
        // changes the interval from one second to the next waiting time.
        startUpdateTimer();
        dumpTimers();
    }

    public synchronized void removeAllEventsWithTag( int tag )
    {
        for ( int i = 0; i < mWaitingEvents.size(); i++ )
        {
            Event event = mWaitingEvents.get( i );
            if ( event.getTag() == tag )
            {
                if ( mWaitingEvents.remove( event ) )
                {
                    removeEvent( event, false );
                    i--;
                }
            }
        }

        for ( int i = 0; i < mActiveEvents.size(); i++ )
        {
            Event event = mActiveEvents.get( i );
            if ( event.getTag() == tag )
            {
                if ( mActiveEvents.remove( event ) )
                {
                    removeEvent( event, false );
                    i--;
                }
            }
        }

        startUpdateTimer();
        dumpTimers();
    }

    /**
     * Every removal goes through removeEvent, so each event's alarms are cancelled and listeners
     * get REMOVED. The final removeEvent call sees both lists empty, so no Timer is left armed.
     */
    public synchronized void removeAllEvents()
    {
        for ( int i = 0; i < mWaitingEvents.size(); i++ )
        {
            Event event = mWaitingEvents.get( i );
            event.setRunning( false );
            if ( mWaitingEvents.remove( event ) )
            {
                removeEvent( event, false );
                i--;
            }
        }
        // The clear calls empty the lists, which the loops have already emptied one by one.
        mWaitingEvents.clear();

        for ( int i = 0; i < mActiveEvents.size(); i++ )
        {
            Event event = mActiveEvents.get( i );
            event.setRunning( false );
            if ( mActiveEvents.remove( event ) )
            {
                removeEvent( event, false );
                i--;
            }
        }
        mActiveEvents.clear();

        dumpTimers();
    }

    /**
     * Drops events whose fire time passed more than secondsLeft seconds ago. With secondsLeft 300,
     * an event that fired 400 seconds ago has timeLeft -400, which is below -300, so it is
     * removed; one that fired 200 seconds ago stays.
     */
    public synchronized void expireTimers( int secondsLeft )
    {
        for ( int i = 0; i < mWaitingEvents.size(); i++ )
        {
            Event event = mWaitingEvents.get( i );
            int timeLeft = event.getTimeLeftToFire();
            if ( timeLeft < -secondsLeft )
            {
                if ( mWaitingEvents.remove( event ) )
                {
                    removeEvent( event, false );
                    i--;
                }
            }
        }

        for ( int i = 0; i < mActiveEvents.size(); i++ )
        {
            Event event = mActiveEvents.get( i );
            int timeLeft = event.getTimeLeftToFire();
            if ( timeLeft < -secondsLeft )
            {
                if ( mActiveEvents.remove( event ) )
                {
                    removeEvent( event, false );
                    i--;
                }
            }
        }
    }

    /**
     * Returns a new list, so changing it does not affect the scheduler. It is sorted by Event's
     * natural ordering, with waiting and active events mixed.
     */
    public synchronized List<Event> getEventsWithTag( int tag )
    {
        List<Event> events = new ArrayList<>();
        for ( int i = 0; i < mWaitingEvents.size(); i++ )
        {
            Event event = mWaitingEvents.get( i );
            if ( event.getTag() == tag )
                events.add( event );
        }

        for ( int i = 0; i < mActiveEvents.size(); i++ )
        {
            Event event = mActiveEvents.get( i );
            if ( event.getTag() == tag )
                events.add( event );
        }

        Collections.sort( events );

        return events;
    }

    public synchronized void removeEvent( Event event )
    {
        // The public form searches both lists itself, so callers do not need to know which list
        // holds the event.
        removeEvent( event, true );
    }

    public synchronized boolean hasEvent( Event event )
    {
        // Matching uses equals, the same test that addEvent uses to refuse duplicates.
        if ( event == null )
            return false;

        for ( int i = 0; i < mWaitingEvents.size(); i++ )
        {
            if ( mWaitingEvents.get( i ).equals( event ) )
                return true;
        }

        for ( int i = 0; i < mActiveEvents.size(); i++ )
        {
            if ( mActiveEvents.get( i ).equals( event ) )
                return true;
        }

        return false;
    }

    /**
     * removeFromLists is false when the caller has already taken the event out of its list during
     * iteration. Order: mark not running, cancel alarms, re-arm the Timer without this event, then
     * notify REMOVED.
     */
    private void removeEvent( Event event, boolean removeFromLists )
    {
        if ( event == null )
            return;

        event.setRunning( false );

        if ( removeFromLists )
        {
            if ( mWaitingEvents.contains( event ) )
                mWaitingEvents.remove( event );
            if ( mActiveEvents.contains( event ) )
                mActiveEvents.remove( event );
        }

        if ( USE_ALARM_MANAGER )
            removeEventFromAlarmManager( event );
        if ( USE_ALARM_TIMER )
            startUpdateTimer();

        updateListeners( event, EVENT_STATE_REMOVED );
        Log.d( TAG, "Removed event: " + event.getName() );
        dumpTimers();
    }

    public synchronized void removeEventSchedulerListener( EventSchedulerListener listener )
    {
        if ( listener != null && mListeners.contains( listener ) )
            mListeners.remove( listener );
    }
    
    /**
     * Each listener callback is posted separately to the main looper. The event and state are
     * captured when posted, so listeners see the state code that was current here even if the
     * event has moved on by the time they run.
     */
    private void updateListeners( final Event event, final int state )
    {
        for ( int i = 0; i < mListeners.size(); i++ )
        {
            final EventSchedulerListener listener = mListeners.get( i );
            Handler handler = new Handler( Looper.getMainLooper() );
            handler.post( new Runnable() {
                @Override
                public void run()
                {
                    listener.eventSchedulerUpdated( event, state );
                }
            });
        }
    }

    /**
     * Debug log of every waiting and active event; logs nothing when both lists are empty.
     */
    private void dumpTimers()
    {
        if ( mWaitingEvents.size() == 0 && mActiveEvents.size() == 0 )
            return;
        Log.d( TAG, "Scheduled events: " );
        for ( int i = 0; i < mWaitingEvents.size(); i++ )
            Log.d( TAG, "(Waiting) " + mWaitingEvents.get( i ).getDescription() );
        for ( int i = 0; i < mActiveEvents.size(); i++ )
            Log.d( TAG, "(Active) " + mActiveEvents.get( i ).getDescription() );
    }

    /**
     * The data URI makes each event and alarm type distinct, for example scheme package name, path
     * event/<uuid>/EVENT_PRE_FIRE, so Android treats the pre-fire and fire intents as different
     * PendingIntents even with the same request code. A null or empty type defaults to EVENT_FIRE.
     */
    private Intent getAlarmIntent( Event event, String type )
    {
        String intentName = EventReceiver.getIntentActionName( mAppContext );
        Intent alarmIntent = new Intent( intentName );
        alarmIntent.setClass( mAppContext, EventReceiver.class );

        if ( type == null || type.length() == 0 )
            type = "EVENT_FIRE";

        alarmIntent.setData( new Uri.Builder()
                .scheme( mAppContext.getPackageName() )
                .appendPath( "event" )
                .appendPath( event.getUUID() )
                .appendPath( type ).build() );
        alarmIntent.putExtras( Event.toIntentExtras( event ) );
        return alarmIntent;
    }

    private PendingIntent getAlarmPendingIntent( Event event, String type )
    {
        Intent alarmIntent = getAlarmIntent( event, type );
        // The request code is the event's hashCode. Cancelling rebuilds the same intent and code,
        // so it finds the PendingIntent that was scheduled; FLAG_UPDATE_CURRENT refreshes the
        // extras if one already exists.
        int id = event.hashCode();

        return PendingIntent.getBroadcast( mAppContext, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT );
    }

    private void cancelAlarmIntentCompat( PendingIntent pendingIntent )
    {
        if ( pendingIntent != null )
        {
            mAlarmManager.cancel( pendingIntent );
        }
    }

    private void scheduleAlarmIntentCompat( PendingIntent pendingIntent, long timeInMillis )
    {
        if ( pendingIntent != null )
        {
            // On M and later the alarm may fire while the device is idle in Doze; KitKat and later
            // get an exact alarm; older levels use set, which was exact there.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            {
                Log.d( TAG, "Adding event intent to AlarmManager with API level: M" );
                // Exact alarm that is also allowed while idle
                mAlarmManager.setExactAndAllowWhileIdle( AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent );
            }
            else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
            {
                Log.d( TAG, "Adding event intent to AlarmManager with API level: KITKAT" );
                // Exact alarm
                mAlarmManager.setExact( AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent );
            }
            else
            {
                Log.d( TAG, "Adding event intent to AlarmManager with API level: " + Build.VERSION.SDK_INT );
                mAlarmManager.set( AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent );
            }
        }
    }

    public static String getStringForEventState( int state )
    {
        // Any code outside the five states returns, for example, "UNKNOWN (7)".
        String result = "UNKNOWN (" + state + ")";
        switch( state ) {
            case EVENT_STATE_PRE_FIRE:
                result = "PRE_FIRE";
                break;
            case EVENT_STATE_TRIGGERED:
                result = "TRIGGERED";
                break;
            case EVENT_STATE_POST_FIRE:
                result = "POST_FIRE";
                break;
            case EVENT_STATE_REMOVED:
                result = "REMOVED";
                break;
            case EVENT_STATE_SCHEDULED:
                result = "SCHEDULED";
                break;
        }
        return result;
    }

    private void addEventToAlarmManager( Event event )
    {
        if ( event == null )
        {
            return;
        }

        PendingIntent pendingIntent;

        // Create a pending intent to trigger the event and register it with the alarm manager
        long preFireTime = event.getPreFireMillis();
        long fireTime = event.getFireDateMillis();

        // When the pre-fire and fire times are equal, only the fire alarm is set.
        if ( preFireTime != fireTime )
        {
            Log.d( TAG, "Scheduling pre-fire with AlarmManager for event " + event.getName() + " at " + event.getPreFireDate() );
            pendingIntent = getAlarmPendingIntent( event, "EVENT_PRE_FIRE" );
            scheduleAlarmIntentCompat( pendingIntent, preFireTime );
        }

        Log.d( TAG, "Scheduling event with AlarmManager: " + event.getDescription() );
        pendingIntent = getAlarmPendingIntent( event, "EVENT_FIRE" );
        scheduleAlarmIntentCompat( pendingIntent, fireTime );
    }

    private void removeEventFromAlarmManager( Event event )
    {
        if ( event == null )
        {
            return;
        }

        Log.d( TAG, "Removing event from AlarmManager: " + event.getDescription() );

        // Cancel any pending pre-fire events
        PendingIntent pendingIntent = getAlarmPendingIntent( event, "EVENT_PRE_FIRE" );
        cancelAlarmIntentCompat( pendingIntent );

        pendingIntent = getAlarmPendingIntent( event, "EVENT_FIRE" );
        cancelAlarmIntentCompat( pendingIntent );
    }
}
