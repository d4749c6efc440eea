/*
 * Models a timed event that fires either at an hour and minute, optionally repeating on chosen
 * weekdays, or a fixed number of seconds after it is built. Every constructor applies defaults,
 * fills fields from its arguments, a Bundle or a Parcel, and then calls recalculate to derive
 * mDate, the next trigger instant. The time-left, description and ordering methods all measure
 * from mDate against the current clock. writeToParcel and serializeToBundle carry the same fields
 * as the matching constructors, though running and triggered flags are not carried, so copies
 * start with both false.
 */
package com.zenvira.library;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Event implements Parcelable, Comparable<Event> {
	
	public static final String TAG = "WhiteNoise.Event";
	public static final String INTENT_EXTRAS_NAME = "com.zenvira.library.Event";
	
	/**
	 * Next trigger instant, written only by recalculate; every constructor calls recalculate, so
	 * it is set before any time query or compareTo runs.
	 */
	private Date mDate;
	private String mUUID;
	private String mName;
	private int mTag;
	/**
	 * Length in seconds for countdown events; zero selects clock-time mode in recalculate.
	 */
	private int mCountdown;
	private int mHour;
	private int mMinute;
	private int mPreAlert;
	private int mPostAlert;
	/**
	 * Weekday bitmask read by recalculate: bit 0 is Sunday through bit 6 Saturday, so Monday plus
	 * Friday is 2 | 32 = 34; zero means no repeat.
	 */
	private int mRepeatSchedule;
	private boolean mAddToScheduler;
	private boolean mSnooze;
	private boolean mRunning;
	private boolean mTriggered;
	private String mDescriptionOverride;
	private Bundle mBundle;
	
	public Event(int hour, int minute, String name, int tag, int preAlert, int postAlert)
	{
		mUUID = "";
		mName = "";
		mTag = 0;
		mCountdown = 0;
		mHour = 0;
		mMinute = 0;
		mPreAlert = 0;
		mPostAlert = 0;
		mRunning = false;
		mTriggered = false;
		mDescriptionOverride = "";
		mAddToScheduler = false;
		mSnooze = false;
		mRepeatSchedule = 0;
		
		// A fresh UUID per construction is the only input to equals and hashCode, so two events
		// built with identical settings are still unequal.
		mUUID = Utils.genUUID();
		mHour = hour;
		mMinute = minute;
		mName = name;
		mTag = tag;
		mPreAlert = preAlert;
		mPostAlert = postAlert;
		mBundle = new Bundle();
    	recalculate();
	}
	
	public Event(int seconds, String name, int tag, int preAlert, int postAlert)
	{
		mUUID = "";
		mName = "";
		mTag = 0;
		mCountdown = 0;
		mHour = 0;
		mMinute = 0;
		mPreAlert = 0;
		mPostAlert = 0;
		mRunning = false;
		mTriggered = false;
		mDescriptionOverride = "";
		mAddToScheduler = false;
		mSnooze = false;
		mRepeatSchedule = 0;
		
		mUUID = Utils.genUUID();
		mCountdown = seconds;
		mHour = 0;
		mMinute = 0;
		mName = name;
		mTag = tag;
		mPreAlert = preAlert;
		mPostAlert = postAlert;
		mBundle = new Bundle();
		recalculate();
	}
	
	public Event(Bundle serializedBundle)
	{
		mUUID = "";
		mName = "";
		mTag = 0;
		mCountdown = 0;
		mHour = 0;
		mMinute = 0;
		mPreAlert = 0;
		mPostAlert = 0;
		mRunning = false;
		mTriggered = false;
		mDescriptionOverride = "";
		mAddToScheduler = false;
		mSnooze = false;
		mRepeatSchedule = 0;
		
		// Keys must match those written by serializeToBundle; a missing key comes back as null, 0
		// or false from the Bundle getters.
		mUUID = serializedBundle.getString("uuid");
		mName = serializedBundle.getString("name");
		mTag = serializedBundle.getInt("tag");
		mCountdown = serializedBundle.getInt("countdown");
		mHour = serializedBundle.getInt("hour");
		mMinute = serializedBundle.getInt("minute");
		mPreAlert = serializedBundle.getInt("preAlert");
		mPostAlert = serializedBundle.getInt("postAlert");
		mBundle = serializedBundle.getBundle("bundle");
    	mDescriptionOverride = serializedBundle.getString("descriptionOverride");
    	mAddToScheduler = serializedBundle.getBoolean("addToScheduler");
    	mSnooze = serializedBundle.getBoolean("snooze");
    	mRepeatSchedule = serializedBundle.getInt("repeatSchedule");
    	
		// The trigger date is derived from the current time rather than restored, so a restored
		// countdown starts its full length over again.
		recalculate();
	}
	
	public Event(Parcel parcel)
	{
		mUUID = "";
		mName = "";
		mTag = 0;
		mCountdown = 0;
		mHour = 0;
		mMinute = 0;
		mPreAlert = 0;
		mPostAlert = 0;
		mRunning = false;
		mTriggered = false;
		mDescriptionOverride = "";
		mAddToScheduler = false;
		mSnooze = false;
		mRepeatSchedule = 0;
		
		// Reads must follow the exact order that writeToParcel writes, or every later field is
		// misread.
		mUUID = parcel.readString();
		mName = parcel.readString();
		mTag = parcel.readInt();
		mCountdown = parcel.readInt();
		mHour = parcel.readInt();
		mMinute = parcel.readInt();
		mPreAlert = parcel.readInt();
		mPostAlert = parcel.readInt();
    	mBundle = parcel.readBundle();
    	mDescriptionOverride = parcel.readString();
    	// The two flags travel as one two-element array, so the length here has to match the array
    	// written in writeToParcel.
    	boolean[] boolVals = new boolean[2];
    	parcel.readBooleanArray(boolVals);
    	mAddToScheduler = boolVals[0];
    	mSnooze = boolVals[1];
    	mRepeatSchedule = parcel.readInt();
		recalculate();
	}
	
	public void recalculate()
	{
		
		// Zero selects clock-time mode; any other value, negatives included, is treated as a
		// countdown.
		if (mCountdown == 0)
		{
			Calendar calendar = Calendar.getInstance();
			int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
			int nowMinute = calendar.get(Calendar.MINUTE);
			int nowWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
	    	calendar.set(Calendar.HOUR_OF_DAY, mHour);
	    	calendar.set(Calendar.MINUTE, mMinute);
	    	calendar.set(Calendar.SECOND, 0);
	    	
	    	int daysInFuture = 0;
	    	int weekDayToCheck = nowWeekDay - 1; //Android calendar is 1=Sunday, 2=Monday. We want 0=Sunday, 1=Monday instead.
	    	
	    	boolean scheduled = false;
	    	
	    	// A time already reached today, including the current minute, starts the search
	    	// tomorrow: at 14:30 an event for 14:30 checks the next day first.
	    	if (nowHour > mHour || (nowHour == mHour && nowMinute >= mMinute))
	    	{//Check if current time has passed for today
	    		weekDayToCheck++;
	    		daysInFuture++;
	    	}
	    	
	    	// Day offsets 0 to 7 cover a whole week plus the same weekday next week. Example:
	    	// Monday at 10:00, event at 09:00 with only bit 1 set: the search starts at Tuesday,
	    	// offset 1, wraps past Saturday and lands on Monday at offset 7.
	    	while (daysInFuture <= 7)
	    	{//Loop till we've found a day that is within the repeat schedule
	    		
	    		// Wraps from Saturday (6) back to Sunday (0).
	    		if (weekDayToCheck > 6) weekDayToCheck = 0;
	    		
	    		if ((mRepeatSchedule & (1 << weekDayToCheck)) != 0x0)
	    		{//If this day of week is marked for repeat, we're done
	    			//Lets reset the clock to the time this event should occur
    				calendar.set(Calendar.HOUR_OF_DAY, mHour);
    		    	calendar.set(Calendar.MINUTE, mMinute);
    		    	calendar.set(Calendar.SECOND, 0);
	    			
	    			// Calendar.add rolls over month and year boundaries for the offset.
	    			calendar.add(Calendar.DATE, daysInFuture);
	    			mDate = calendar.getTime();
	    			scheduled = true;
	    			
	    			break;
	    		}
	    		else
	    		{
	    			daysInFuture++;
		    		weekDayToCheck++;
	    		}
	    	}
	    	
	    	// Reached when no bit 0 to 6 is set, as with a zero schedule; the event then falls on
	    	// today or tomorrow at its hour and minute.
	    	if (!scheduled)
	    	{//Fell to the end of the loop with nothing scheduled, get date of event based on next day or not
	    		//Set the calendar to the event time and add a day if that time has passed today
	    		calendar.set(Calendar.HOUR_OF_DAY, mHour);
    	    	calendar.set(Calendar.MINUTE, mMinute);
    	    	calendar.set(Calendar.SECOND, 0);
    	    	
    	    	if (nowHour > mHour || (nowHour == mHour && nowMinute >= mMinute))
    	    	{//Check if current time has passed for today
    	    		calendar.add(Calendar.DATE, 1);
    	    	}
    			
	    		mDate = calendar.getTime();
	    	}
		}
		else
		{
			Calendar calendar = Calendar.getInstance();
			// Countdown mode: trigger is the current time plus mCountdown seconds.
			calendar.add(Calendar.SECOND, mCountdown);
			mDate = calendar.getTime();
		}
	}
	
	public String getDescription()
	{
		String desc = "";
		if (mCountdown > 0)
			desc = "Event " + mName + " (" + mTag + ") date: " + mDate + " countdown: " + mCountdown + " repeat: " + mRepeatSchedule + " preAlert: " + mPreAlert + " postAlert: " + mPostAlert + " timeLeft: " + getTimeLeftToComplete();
		else
			desc = "Event " + mName + " (" + mTag + ") date:" + mDate + " hour: " + mHour + " minute: " + mMinute + " repeat: " + mRepeatSchedule + " preAlert: " + mPreAlert + " postAlert: " + mPostAlert + " timeLeft: " + getTimeLeftToComplete();
		return desc;
	}
	
	public String getShortDescription(boolean is24hour) 
	{
		// A non-null, non-empty override wins over the name-and-time text.
		if (mDescriptionOverride != null && mDescriptionOverride.length() > 0)
			return mDescriptionOverride;
		else
			return mName + " at " + getTimeDescription(is24hour);
	}
	
	public String getShortDescription() 
	{
		return getShortDescription(true);
	}
	
	public String getCountdownTimeString()
	{
		// Whole hours and minutes only; leftover seconds are dropped, so 3660 gives "1 Hour 1
		// Minute" and 59 gives "0 Minutes".
		int secs = mCountdown;
		int hours = secs / 60 / 60;
		int minutes = (secs - hours * 60 * 60) / 60;
		
		String hourText = "Hours";
		String minuteText = "Minutes";
		
		if (hours == 1) hourText = "Hour";
		if (minutes == 1) minuteText = "Minute";
		
		if (hours != 0 && minutes != 0)
			return hours + " " + hourText + " " + minutes + " " + minuteText;
		else if (hours != 0)
			return hours + " " + hourText;
		else
			return minutes + " " + minuteText;
		
	}
	
	public String getTimeDescription(boolean is24hour)
	{
		String timePattern;
		if (is24hour)
			timePattern = "HH:mm";
		else
			timePattern = "h:mm a";
		
		String pattern;
		// When 24 hours or more remain, such as a repeat six days ahead, the abbreviated weekday
		// is appended so the time is not read as today.
		int hours = getTimeLeftToTrigger() / 60 / 60;
		if (hours >= 24)
		{
			//Event is over 24 hours away
			pattern = timePattern + " E"; //Add day info
		}
		else
		{
			pattern = timePattern;
		}
		
        // Formats in the device's default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
	    return formatter.format(mDate);
	}
	
	public String getTimeDescription()
	{
		return getTimeDescription(true);
	}
	
	public String getCountdownDescription()
	{
		int totalSeconds = getTimeLeftToTrigger();
		
		// Splits seconds into clock fields: 3725 gives 1, 2 and 5, shown as "01:02:05".
		int hours = totalSeconds / 60 / 60;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
	
	public int getTimeLeftToComplete()
	{
		int left = getTimeLeftToTrigger();
		// Adds the post-alert seconds: trigger in 300 with postAlert 60 gives 360.
		left += mPostAlert;
		return left;
	}
	
	public int getTimeLeftToTrigger()
	{
		Calendar sysCalendar = Calendar.getInstance();
		// Whole seconds, truncated toward zero, turning negative once mDate has passed.
		int left = (int)((mDate.getTime() - sysCalendar.getTimeInMillis()) / 1000);
		// A countdown of 60 whose mDate lies 90 seconds ahead still reports 60.
		if (mCountdown > 0 && left > mCountdown) left = mCountdown; //Ensure that eventTime only returns the amount for its value and not a previous events leftover.
		return left;
	}
	
	public int getTimeLeftToPreTrigger()
	{
		int left = getTimeLeftToTrigger();
		// Subtracts the pre-alert lead: trigger in 600 with preAlert 120 gives 480.
		left -= mPreAlert;
		return left;
	}
	
	public void setRunning(boolean running)
	{
		mRunning = running;
	}
	
	public boolean isRunning()
	{
		return mRunning;
	}
	
	public void setTriggered(boolean triggered)
	{
		mTriggered = triggered;
	}
	
	public boolean hasTriggered()
	{
		return mTriggered;
	}
	
	public void setSnoozeEvent(boolean isSnooze)
	{
		mSnooze = isSnooze;
	}
	
	public boolean isSnoozeEvent()
	{
		return mSnooze;
	}
	
	public void setAddToScheduler(boolean addToScheduler)
	{
		mAddToScheduler = addToScheduler;
	}
	
	public boolean shouldAddToScheduler()
	{
		return mAddToScheduler;
	}
	
	public String getUUID()
	{
		return mUUID;
	}
	
	public void setUUID(String uuid)
	{
		mUUID = uuid;
	}
	
	public int getCountdown()
	{
		return mCountdown;
	}
	
	public int getHour()
	{
		return mHour;
	}
	
	public int getMinute()
	{
		return mMinute;
	}
	
	public int getTag()
	{
		return mTag;
	}
	
	public int getPostAlert()
	{
		return mPostAlert;
	}
	
	public int getPreAlert()
	{
		return mPreAlert;
	}
	
	public Bundle getBundle()
	{
		return mBundle;
	}
	
	public void setBundle(Bundle bundle)
	{
		mBundle = bundle;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public void setDescriptionOverride(String override)
	{
		mDescriptionOverride = override;
	}
	
	public String getDescriptionOverride()
	{
		return mDescriptionOverride;
	}
	
	public int getRepeatSchedule()
	{
		return mRepeatSchedule;
	}
	
	public void setRepeatSchedule(int repeatSchedule)
	{
		mRepeatSchedule = repeatSchedule;
	}
	
	public Date getDate()
	{
		return mDate;
	}
	    
	/**
	 * Parcelable requires this static CREATOR; it rebuilds each event through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {

		public Event createFromParcel(Parcel parcel) {
			return new Event(parcel);
		}

		public Event[] newArray(int size) {
			return new Event[size];
		}

	};

	/**
	 * The parcel holds no file descriptors, so no content flags are reported.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order must mirror the reads in the Parcel constructor field for field.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUUID);
		dest.writeString(mName);
		dest.writeInt(mTag);
		dest.writeInt(mCountdown);
		dest.writeInt(mHour);
		dest.writeInt(mMinute);
		dest.writeInt(mPreAlert);
		dest.writeInt(mPostAlert);
    	dest.writeBundle(mBundle);
    	dest.writeString(mDescriptionOverride);
    	dest.writeBooleanArray(new boolean[]{mAddToScheduler, mSnooze});
    	dest.writeInt(mRepeatSchedule);
	}
	
	/**
	 * Keys mirror the Bundle constructor; mDate, mRunning and mTriggered are left out and rebuilt
	 * or reset on load.
	 */
	public Bundle serializeToBundle()
	{
		Bundle event = new Bundle();
		event.putString("uuid", mUUID);
		event.putString("name", mName);
		event.putInt("tag", mTag);
		event.putInt("countdown", mCountdown);
		event.putInt("hour", mHour);
		event.putInt("minute", mMinute);
		event.putInt("preAlert", mPreAlert);
		event.putInt("postAlert", mPostAlert);
		event.putBundle("bundle", mBundle);
    	event.putString("descriptionOverride", mDescriptionOverride);
    	event.putBoolean("addToScheduler", mAddToScheduler);
    	event.putBoolean("snooze", mSnooze);
    	event.putInt("repeatSchedule", mRepeatSchedule);
    	
    	return event;
	}

	/**
	 * Orders by trigger instant, so sorting puts the soonest event first; two events at the same
	 * instant compare as 0 even when their UUIDs differ.
	 */
	public int compareTo(Event otherEvent) 
	{
		return mDate.compareTo(otherEvent.getDate());
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		// Identity is the UUID alone; times, name and schedule play no part.
		boolean isEqual = false;
		
		if (obj instanceof Event)
		{
			Event otherEvent = (Event)obj;
			isEqual = this.getUUID().equals(otherEvent.getUUID());
		}
		
		return isEqual;
	}

	@Override
	public int hashCode()
	{
		// Hashes the UUID so equal events share a hash code, as equals requires.
		return this.getUUID().hashCode();
	}
	
	
}
