package com.zenvira.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps events in two lists. Waiting events move to the active list at their pre-trigger time.
 * Active events get pre-fire, trigger and post-fire updates, and are then removed. One single-shot
 * Timer is rescheduled after every change, and updateEvents runs on that Timer's thread.
 */
public class EventScheduler {
	public static final String TAG = "EventScheduler";
	private Timer mUpdateTimer;
	
	public static final int EVENT_STATE_PREFIRE = 0;
	public static final int EVENT_STATE_TRIGGERED = 1;
	public static final int EVENT_STATE_POSTFIRE = 2;
	public static final int EVENT_STATE_REMOVED = 3;
	public static final int EVENT_STATE_SCHEDULED = 4;
	
	private ArrayList mWaitingEvents = new ArrayList();
	private ArrayList mActiveEvents = new ArrayList();
	private ArrayList mListeners = new ArrayList();
	
	public interface EventSchedulerListener {
		public void eventSchedulerUpdated(Event event, int state);
	}
	
	private void dumpTimers()
	{
		int i;
		Log.d(TAG, "Scheduled events: ");
		for (i=0;i<mWaitingEvents.size();i++)
		{
			Event ev = (Event)mWaitingEvents.get(i);
			Log.d(TAG, "(Waiting) " + ev.getDescription());
		}
		
		for (i=0;i<mActiveEvents.size();i++)
		{
			Event ev = (Event)mActiveEvents.get(i);
			Log.d(TAG, "(Active) " + ev.getDescription());
		}
	}
	
	/**
	 * Picks the delay in seconds until the next update. For example, waiting events 30 and 12
	 * seconds from pre-trigger give a 12 second (12000 ms) timer.
	 */
	private void startTimer()
	{
		int minTime = 0;
		Event eventThatTriggers = null;
		int i;
		
		// Get time left for next event that will fire our timer. Any active
		// event forces an update after one second.
		stopTimer();

		// Active events need repeated pre-fire and post-fire notifications, so they are polled
		// every second.
		if (mActiveEvents.size() > 0)
		{
			minTime = 1;
		}
		else
		{
			// The next waiting event just needs the smallest pre-alert time
			for (i=0;i<mWaitingEvents.size();i++)
			{
				Event ev = (Event)mWaitingEvents.get(i);
				int t = ev.getTimeLeftToPreTrigger();
				if (minTime == 0 || t < minTime)
				{
					minTime = t;
					eventThatTriggers = ev;
				}
			}
			
			
			// Also consider the pre-trigger time of active events
			for (i=0;i<mActiveEvents.size();i++)
			{
				Event ev = (Event)mActiveEvents.get(i);
				int t = ev.getTimeLeftToPreTrigger();
				if (minTime == 0 || t < minTime)
				{
					minTime = t;
					eventThatTriggers = ev;
				}
			}
		}
		
		// If minimum time is negative, we aren't waiting on any pre-trigger times so force
		// a minimum of 1, to let the event thread run through (updateEvents) method 
		if (minTime < 0)
		{
			minTime = 1;
		}
		
		// HACK. If minTime is ever 0 but we have waiting or active events. Bump the time to minimum of 1
		if (minTime == 0 && (!mActiveEvents.isEmpty() || !mWaitingEvents.isEmpty()))
		{
			Log.w(TAG, "Warning: minTime is 0, but we have waiting or active events. Forcing minTime of 1.");
			minTime = 1;
		}
		
		// With no events minTime stays 0 and no timer is scheduled.
		if (minTime > 0)
		{
			// A cancelled Timer cannot schedule again, so each restart needs a new one.
			mUpdateTimer = new Timer();
			mUpdateTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					updateEvents();
				}
				
			}, minTime*1000);
			

			if (eventThatTriggers != null)
			{
				Log.d(TAG, "Next event update in " + minTime + " second(s) for " + eventThatTriggers.getDescription());
			}
			else
			{
				Log.d(TAG, "Next event update in " + minTime + " second(s).");
			}
		}
	}
	
	/**
	 * Cancelling drops any pending update; startTimer always calls this before scheduling.
	 */
	private void stopTimer()
	{
		if (mUpdateTimer != null)
		{
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}
	}
	
	/**
	 * Listeners are called synchronously, in registration order.
	 */
	private void updateListeners(Event ev, int state)
	{
		for (int i=0;i<mListeners.size();i++)
		{
			EventSchedulerListener listener = (EventSchedulerListener)mListeners.get(i);
			listener.eventSchedulerUpdated(ev, state);
		}
	}
	
	public synchronized void addEvent(Event ev)
	{
		// Duplicates are detected with contains, so an event is only ever in one list once.
		if (!mWaitingEvents.contains(ev) && !mActiveEvents.contains(ev))
		{
			// Times are recalculated before startTimer reads them for the new delay.
			ev.recalculate();
			mWaitingEvents.add(ev);
			ev.setRunning(true);
			ev.setTriggered(false);
			startTimer();
			updateListeners(ev, EVENT_STATE_SCHEDULED);
			Log.d(TAG, "Added event: " + ev.getName());
			dumpTimers();
		}
		else
		{
			Log.w(TAG, "Adding existing event into scheduler is not permitted.");
		}
	}
	
	public synchronized void addEventSchedulerListener(EventSchedulerListener el)
	{
		mListeners.add(el);
		startTimer();
	}
	
	/**
	 * Drops events whose trigger passed more than the given seconds ago. With 60, an event at -61
	 * is removed and one at -60 is kept.
	 */
	public synchronized void expireTimers(int seconds)
	{
		// This method will run through waiting and active timers and remove any
		// events that are beyond the given range.
		int i = 0;

		for (i=0;i<mWaitingEvents.size();)
		{
			Event ev = (Event)mWaitingEvents.get(i);
			if (ev.getTimeLeftToTrigger() < -seconds)
			{
				removeEvent(ev);
			}
			else
			{
				// The index only advances when nothing was removed, because removal shifts later
				// entries down.
				i++;
			}
		}

		for (i=0;i<mActiveEvents.size();)
		{
			Event ev = (Event)mActiveEvents.get(i);
			if (ev.getTimeLeftToTrigger() < -seconds)
			{
				removeEvent(ev);
			}
			else
			{
				i++;
			}
		}
	}
	
	/**
	 * The result is sorted by Event's natural ordering and is an empty array when nothing matches.
	 */
	public synchronized Event[] getEventsWithTag(int tag)
	{
		int i = 0;
		ArrayList v = new ArrayList();
		for (i=0;i<mWaitingEvents.size();i++)
		{
			Event ev = (Event)mWaitingEvents.get(i);
			if (ev.getTag() == tag)
			{
				v.add(ev);
			}
		}
		
		for (i=0;i<mActiveEvents.size();i++)
		{
			Event ev = (Event)mActiveEvents.get(i);
			if (ev.getTag() == tag)
			{
				v.add(ev);
			}
		}
		
		Collections.sort(v);
		
		return (Event[])v.toArray(new Event[v.size()]);
	}
	
	/**
	 * Considers only waiting events and returns null when none are waiting.
	 */
	public synchronized Event getNextEvent()
	{
		int minTime = 0;
		Event nextEvent = null;
		int i;
		
		// The next waiting event just needs the smallest pre-alert time			
		for (i=0;i<mWaitingEvents.size();i++)
		{
			Event ev = (Event)mWaitingEvents.get(i);
			int t = ev.getTimeLeftToPreTrigger();
			if (minTime == 0 || t < minTime)
			{
				minTime = t;
				nextEvent = ev;
			}
		}
		return nextEvent;
	}
	
	public synchronized Event getNextEventWithActive(boolean includeActive)
	{
		int minTime = 0;
		Event nextEvent = null;
		int i;
		
		// If we aren't including active events. Only look at the next
		// waiting event.			
		if (includeActive == false)
		{
			return getNextEvent();
		}

		for (i=0;i<mWaitingEvents.size();i++)
		{
			Event ev = (Event)mWaitingEvents.get(i);
			int t = ev.getTimeLeftToPreTrigger();
			if (minTime == 0 || t < minTime)
			{
				minTime = t;
				nextEvent = ev;
			}
		}
		
		// if we are including active events, check those
		for (i=0;i<mActiveEvents.size();i++)
		{
			Event ev = (Event)mActiveEvents.get(i);
			// Active events are compared by trigger time rather than pre-trigger time. Negative
			// values mean they already triggered, so they are skipped.
			int t = ev.getTimeLeftToTrigger();
			// Make sure time left is not negative
			if ((minTime == 0 || t < minTime) && t >= 0)
			{
				minTime = t;
				nextEvent = ev;
			}
		}

		return nextEvent;
	}
	
	/**
	 * Searches only the waiting list, and matches by reference.
	 */
	public synchronized boolean hasEvent(Event ev)
	{
		if (ev != null)
		{
			for (int i=0;i<mWaitingEvents.size();i++)
			{
				if ((Event)mWaitingEvents.get(i) == ev)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public synchronized void removeAllActiveEventsWithTag(int tag)
	{
		int i;
		for (i=0;i<mActiveEvents.size();)
		{
			Event ev = (Event)mActiveEvents.get(i);
			if (ev.getTag() == tag)
			{
				// Listeners are notified while the event is still in the list.
				ev.setRunning(false);
				updateListeners(ev, EVENT_STATE_REMOVED);
				mActiveEvents.remove(i);
			}
			else
			{
				i++;
			}
		}	
		startTimer();
		dumpTimers();
	}
	
	public synchronized void removeAllEvents()
	{
		int i;
		for (i=0;i<mWaitingEvents.size();i++)
		{
			Event ev = (Event)mWaitingEvents.get(i);
			updateListeners(ev, EVENT_STATE_REMOVED);
			ev.setRunning(false);
		}
		mWaitingEvents.clear();
		
		for (i=0;i<mActiveEvents.size();i++)
		{
			Event ev = (Event)mActiveEvents.get(i);
			updateListeners(ev, EVENT_STATE_REMOVED);
			ev.setRunning(false);
		}
		mActiveEvents.clear();
		
		dumpTimers();
	}
	
	public synchronized void removeAllEventsWithTag(int tag)
	{
		int i;
		for (i=0;i<mWaitingEvents.size();)
		{
			Event ev = (Event)mWaitingEvents.get(i);
			if (ev.getTag() == tag)
			{
				ev.setRunning(false);
				updateListeners(ev, EVENT_STATE_REMOVED);
				mWaitingEvents.remove(i);
			}
			else
			{
				i++;
			}
		}
		for (i=0;i<mActiveEvents.size();)
		{
			Event ev = (Event)mActiveEvents.get(i);
			if (ev.getTag() == tag)
			{
				ev.setRunning(false);
				updateListeners(ev, EVENT_STATE_REMOVED);
				mActiveEvents.remove(i);
			}
			else
			{
				i++;
			}
		}	
		startTimer();
		dumpTimers();
	}
	
	public synchronized void removeEvent(Event ev)
	{
		// The event is marked not running before listeners hear of the removal.
		ev.setRunning(false);
		mWaitingEvents.remove(ev);
		mActiveEvents.remove(ev);
		updateListeners(ev, EVENT_STATE_REMOVED);
		startTimer();
		Log.d(TAG, "Removed event: " + ev.getName());
		dumpTimers();		
	}
	
	public synchronized void removeEventSchedulerListener(EventSchedulerListener el)
	{
		mListeners.remove(el);
		startTimer();
	}
	
	public synchronized void updateEvents()
	{
		int i;
		// Call timer stop to make sure we aren't updating when the timer
		// is running. Timer is restarted in the startTimer function.
		stopTimer();
		
		// Check the waiting events. If these waiting events have reached
		// the pre-trigger point we switch them over to the active list.
		for (i=0;i<mWaitingEvents.size();)
		{
			Event ev = (Event)mWaitingEvents.get(i);
			int t = ev.getTimeLeftToPreTrigger();
			
			// Moves every waiting event that has reached pre-trigger. The index stays put because
			// remove shifts the list.
			if (t <= 0)
			{
				Log.d(TAG, "Moving event to active: " + ev.getName());
				mActiveEvents.add(ev);
				mWaitingEvents.remove(i);
				// An event with no repeat schedule is flagged not to be added to the scheduler
				// again.
				if (ev.getRepeatSchedule() <= 0)
				{
					ev.setAddToScheduler(false);
				}
			}
			else
			{
				i++;
			}
		}
		for (i=0;i<mActiveEvents.size();i++)
		{
			Event ev = (Event)mActiveEvents.get(i);

			int timeTillTrigger = ev.getTimeLeftToTrigger();
			
			// If we have pre-alert, notify the listeners if we aren't at trigger time
			// just yet.
			if (ev.getPreAlert() > 0 && timeTillTrigger > 0)
			{
				Log.d(TAG, "Pre firing event: " + ev.getName());
				updateListeners(ev, EVENT_STATE_PREFIRE);
			}
			else
			{
				// The triggered flag makes the TRIGGERED notice happen once. Later passes go to
				// post-fire or removal.
				if (ev.hasTriggered() == false)
				{
					Log.d(TAG, "Triggering event: " + ev.getName());					
					ev.setTriggered(true);
					updateListeners(ev, EVENT_STATE_TRIGGERED);
				}
				else
				{
					// If we have a post alert set, we notify listeners of this 
					// info until the post alert time has passed since the trigger
					if (ev.getPostAlert() > 0 && ev.getPostAlert() >= Math.abs(timeTillTrigger))
					{
						Log.d(TAG, "Post firing event: " + ev.getName());					
						updateListeners(ev, EVENT_STATE_POSTFIRE);
					}
					else
					{
						Log.d(TAG, "Removing event: " + ev.getName());					
						removeEvent(ev);
						i--;
					}
				}
			}
		}
		
		// Start the timer in the mean time to kick off the next event trigger time
		startTimer();
	}
}
