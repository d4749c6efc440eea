/*
 * Wraps a plist dictionary that describes a scheduled timer event. The event is either a countdown
 * in seconds or a time of day with a weekday repeat mask, and the fire, pre-fire and sort times
 * are derived from that data. calculateDate works out the next time from the current clock, and
 * the result is stored back into the dictionary. Fire and sort dates are recomputed lazily
 * whenever they are missing or not positive. The running and triggered flags live outside the
 * dictionary and travel only through the parcel form. The static intent helpers wrap that parcel
 * as a byte array extra so an event can ride on an Intent.
 */
package com.zenvira.whitenoise.library.events;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.localization.Localization;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Event extends DictionaryObject implements Comparable<Event>, Parcelable {

    public static final String TAG = "WhiteNoise.Event";

    /**
     * Runtime flags kept outside the dictionary, so they are not part of the XML plist; only
     * writeToParcel and the parcel constructor carry them.
     */
    private boolean mTriggered = false;
    private boolean mRunning = false;

    public static final String KEY_UUID = "uuid";
    public static final String KEY_UID = "uid";
    public static final String KEY_COUNTDOWN = "countdown";
    public static final String KEY_REPEAT_SCHEDULE = "repeatSchedule";
    public static final String KEY_FIRE_DATE = "fireDate";
    public static final String KEY_HOUR = "hour";
    public static final String KEY_MINUTE = "minute";
    public static final String KEY_NAME = "name";
    public static final String KEY_TAG = "tag";
    public static final String KEY_SORT_DATE = "sortDate";
    public static final String KEY_PRE_ALERT = "preAlert";
    public static final String KEY_POST_ALERT = "postAlert";
    public static final String KEY_DESCRIPTION_OVERRIDE = "descriptionOverride";
    public static final String KEY_ADD_TO_SCHEDULER = "addToScheduler";
    /**
     * Older key for the extras dictionary; getEventExtras reads it only when the current key is
     * absent, and writes always go to KEY_EVENT_EXTRAS.
     */
    public static final String KEY_EVENT_EXTRAS_COMPAT = "eventExtras";
    public static final String KEY_EVENT_EXTRAS = "dictionary";
    public static final String KEY_BUNDLE = "bundle";
    public static final String KEY_SNOOZE = "snooze";

    public static final String INTENT_TAG_PRE_FIRE = "EVENT_PRE_FIRE";
    public static final String INTENT_TAG_FIRE = "EVENT_FIRE";
    public static final String INTENT_EXTRAS_NAME = "com.zenvira.whitenoise.library.events.Event";

    /**
     * Reverses toIntentExtras by unmarshalling the byte array extra into a fresh Parcel, rewinding
     * it and handing it to CREATOR. A null intent, or missing or empty data, yields an event over
     * an empty dictionary rather than null.
     */
    public static Event fromIntentExtras(Intent intent) {
        if (intent == null) return new Event(new NSDictionary());
        byte[] dataArray = intent.getByteArrayExtra(INTENT_EXTRAS_NAME);
        if (dataArray == null || dataArray.length == 0) {
            Log.e(TAG, "No Event data found in intent.");
            return new Event(new NSDictionary());
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(dataArray, 0, dataArray.length);
        // unmarshall leaves the read position at the end of the data, so it must be reset before
        // the constructor reads from it.
        parcel.setDataPosition(0);
        Event result = Event.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }

    /**
     * Flattens the event through writeToParcel into raw bytes stored under INTENT_EXTRAS_NAME; a
     * null event gives an empty Bundle, which fromIntentExtras treats as missing data.
     */
    public static Bundle toIntentExtras(Event event) {
        Bundle extras = new Bundle();
        if (event == null) return extras;
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        byte[] data = parcel.marshall();
        extras.putByteArray(INTENT_EXTRAS_NAME, data);
        parcel.recycle();
        return extras;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel parcel) {
            return new Event(parcel);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Static, so one format is shared by every event; it is only the fallback when Localization
     * has no "event_description" string. Argument 1 is the name, argument 2 the time text.
     */
    private static String LOCALIZATION_FORMAT = "%1$s at %2$s";

    public static void setLocalizationFormat(String format) {
        // Null or empty formats are ignored and the previous value stays.
        if (format == null) return;
        if (format.length() <= 0) return;
        LOCALIZATION_FORMAT = format;
    }

    public Event(NSDictionary dataMap) {
        super(dataMap);
        // The sort date is recomputed from the current clock and replaces any stored one; the
        // stored fire date is left as it is.
        refreshSortDate();
    }

    public Event(NSDictionary dataMap, Bundle bundle) {
        super(dataMap);
        refreshSortDate();

        // Overwrite fire date if its in the bundle
        if (bundle != null) {
            // A fire date carried in the bundle replaces the stored one, but the sort date above
            // was already computed without it.
            if (bundle.containsKey(KEY_FIRE_DATE)) {
                setFireDate(bundle.getLong(KEY_FIRE_DATE));
            }
        }
    }

    /**
     * Running and triggered flags are not taken from other; the new event starts with both false.
     */
    public Event(Event other) {
        super(other.getDictionary());
        refreshSortDate();
    }

    /**
     * Countdown form: countdown is in seconds and hour and minute are zeroed. The fire date starts
     * at -1 so refreshDates below can replace it with now plus the countdown.
     */
    public Event(int countdown, String name, int tag, int preAlert, int postAlert) {
        super();

        NSDictionary data = getDictionary();
        data.put(KEY_UUID, Utils.genUUID());
        data.put(KEY_COUNTDOWN, countdown);
        data.put(KEY_FIRE_DATE, -1);
        data.put(KEY_HOUR, 0);
        data.put(KEY_MINUTE, 0);
        data.put(KEY_NAME, name);
        data.put(KEY_TAG, tag);
        data.put(KEY_PRE_ALERT, preAlert);
        data.put(KEY_POST_ALERT, postAlert);
        data.put(KEY_EVENT_EXTRAS, new NSDictionary());

        refreshDates();
    }

    /**
     * Time-of-day form: a countdown of 0 makes calculateDate use hour and minute, and with no
     * repeat schedule stored the mask reads as 0, so the next occurrence of that time is used.
     */
    public Event(int hour, int minute, String name, int tag, int preAlert, int postAlert) {
        super();

        NSDictionary data = getDictionary();
        data.put(KEY_UUID, Utils.genUUID());
        data.put(KEY_COUNTDOWN, 0);
        data.put(KEY_FIRE_DATE, -1);
        data.put(KEY_HOUR, hour);
        data.put(KEY_MINUTE, minute);
        data.put(KEY_NAME, name);
        data.put(KEY_TAG, tag);
        data.put(KEY_PRE_ALERT, preAlert);
        data.put(KEY_POST_ALERT, postAlert);
        data.put(KEY_EVENT_EXTRAS, new NSDictionary());

        refreshDates();
    }

    /**
     * Reads in the order writeToParcel writes: an XML plist string, then a two-element boolean
     * array. If anything fails, the error is logged and the event keeps whatever was copied so
     * far, possibly an empty dictionary.
     */
    public Event(Parcel in) {
        super();

        try {
            byte[] dataArray = in.readString().getBytes();
            NSDictionary data = (NSDictionary) PropertyListParser.parse(dataArray);
            getDictionary().putAll(data);

            // The array length must match the two values written, or readBooleanArray throws and
            // control lands in the catch.
            boolean[] otherData = new boolean[2];
            in.readBooleanArray(otherData);
            mRunning = otherData[0];
            mTriggered = otherData[1];

            refreshSortDate();
        } catch (Exception e) {
            Log.e(TAG, "Failed to create event from parcel: " + e.getMessage());
        }
    }

    /**
     * Prefers KEY_EVENT_EXTRAS, then the compat key. When neither holds a dictionary, a new empty
     * one is stored under KEY_EVENT_EXTRAS so changes to the returned dictionary persist in the
     * event.
     */
    public NSDictionary getEventExtras() {
        NSDictionary data = getDictionary();
        NSObject extraValue = data.get(KEY_EVENT_EXTRAS);
        if (extraValue == null) extraValue = data.get(KEY_EVENT_EXTRAS_COMPAT);
        if (extraValue != null && extraValue instanceof NSDictionary) {
            return (NSDictionary) extraValue;
        }

        NSDictionary dummy = new NSDictionary();
        data.put(KEY_EVENT_EXTRAS, dummy);
        return dummy;
    }

    public void setEventExtras(NSDictionary values) {
        if (values != null) {
            NSDictionary data = getDictionary();
            data.put(KEY_EVENT_EXTRAS, values);
        }
    }

    /**
     * An explicit uid set through setUid wins; otherwise the generated uuid is the identity used
     * by equals, hashCode and the receiver's lookup.
     */
    public String getUid() {
        String uid = getStringForKey(KEY_UID, "");
        if (uid != null && uid.length() > 0) return uid;

        return getStringForKey(KEY_UUID, "");
    }

    public boolean isSnoozeEvent() {
        return getBoolForKey(KEY_SNOOZE, false);
    }

    public void setSnoozeEvent(boolean value) {
        NSDictionary data = getDictionary();
        data.put(KEY_SNOOZE, value);
    }

    public String getDescription() {
        String name = getName();
        int tag = getTag();
        int countdown = getCountdown();
        Date d = getFireDate();
        int hour = getHour();
        int min = getMinute();
        int repeat = getRepeatSchedule();
        int preAlert = getPreAlert();
        int postAlert = getPostAlert();
        if (countdown > 0) {
            return "Event " + name + " (" + getUid() + ") tag: " + tag + " date: " + d + " countdown: " + countdown + " repeat: " + repeat + " preAlert: " + preAlert + " postAlert: " + postAlert + " timeLeft: " + getTimeLeftToComplete();
        }
        return "Event " + name + " (" + getUid() + ") tag: " + tag + " date: " + d + " hour: " + hour + " minute: " + min + " repeat: " + repeat + " preAlert: " + preAlert + " postAlert: " + postAlert + " timeLeft: " + getTimeLeftToComplete();
    }

    public String getDescriptionOverride() {
        return getStringForKey(KEY_DESCRIPTION_OVERRIDE, "");
    }

    public void setDescriptionOverride(String value) {
        NSDictionary data = getDictionary();
        data.put(KEY_DESCRIPTION_OVERRIDE, value);
    }

    /**
     * A non-empty override replaces the whole generated text; otherwise the localized name and the
     * time text fill the localized format, or LOCALIZATION_FORMAT as its default.
     */
    public String getShortDescription(boolean is24) {
        String overrideDescription = getDescriptionOverride();
        if (overrideDescription != null && overrideDescription.length() > 0)
            return overrideDescription;

        String name = Localization.name(this);
        String timeDescription = getTimeDescription(is24);
        return String.format(Localization.str("event_description", LOCALIZATION_FORMAT), name, timeDescription);
    }

    public String getShortDescription() {
        return getShortDescription(Utils.is24HourTime(AppContext.getApp()));
    }

    /**
     * Reads the action from the extras dictionary, so calling this may store an empty extras
     * dictionary as a side effect of getEventExtras.
     */
    public boolean isPlayable() {
        NSDictionary extras = getEventExtras();
        // Event actions 3 to 6 start playback
        int evtAction = DictionaryObject.getIntForKey(extras, "eventAction", 0);
        return evtAction == WhiteNoiseDefs.Event.ACTION_ALARM ||
                evtAction == WhiteNoiseDefs.Event.ACTION_SOUND ||
                evtAction == WhiteNoiseDefs.Event.ACTION_MIX ||
                evtAction == WhiteNoiseDefs.Event.ACTION_PLAYLIST;

    }

    /**
     * Locale.US keeps the AM/PM and weekday text independent of the device locale. When the event
     * is 24 hours or more away the weekday is added; e.g. 90000 seconds left gives 25 hours and
     * the pattern "h:mm a E".
     */
    public String getTimeDescription(boolean is24) {
        String format = "h:mm a";
        if (is24) format = "HH:mm";

        int timeLeft = getTimeLeftToFire();
        int hoursLeft = (timeLeft / 60 / 60);
        if (hoursLeft >= 24) {
            format += " E";
        }

        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        return df.format(getFireDate());
    }

    public String getTimeDescription() {
        return getTimeDescription(Utils.is24HourTime(AppContext.getApp()));
    }

    /**
     * Splits the seconds until fire into hours, minutes and seconds; e.g. 3725 seconds gives 62
     * total minutes, so "01:02:05". Once the fire time has passed the parts turn negative.
     */
    public String getCountdownDescription() {
        int timeLeft = getTimeLeftToFire();
        int totalMinutes = timeLeft / 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        int seconds = timeLeft % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Seconds from now until the fire date, negative once it has passed; the division truncates
     * toward zero before the int cast.
     */
    public int getTimeLeftToFire() {
        Calendar c = Calendar.getInstance();
        long diff = getFireDateMillis() - c.getTimeInMillis();
        int seconds = (int) (diff / 1000);
        return seconds;
    }

    /**
     * preAlert is in seconds and moves the target earlier; e.g. 600 seconds to fire with a 120
     * second pre-alert gives 480.
     */
    public int getTimeLeftToPreFire() {
        int preAlert = getIntForKey(KEY_PRE_ALERT, 0);
        return getTimeLeftToFire() - preAlert;
    }

    /**
     * postAlert is added, so completion falls that many seconds after the fire time.
     */
    public int getTimeLeftToComplete() {
        int postAlert = getPostAlert();
        return getTimeLeftToFire() + postAlert;
    }

    /**
     * A non-zero countdown means now plus that many seconds, so each call moves the result forward
     * with the clock. Otherwise the repeat mask uses bit 0 for Sunday through bit 6 for Saturday.
     */
    public long calculateDate() {
        int countdown = getIntForKey(KEY_COUNTDOWN, 0);
        if (countdown != 0) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, countdown);
            return cal.getTimeInMillis();
        }

        int hour = getIntForKey(KEY_HOUR, 0);
        int minute = getIntForKey(KEY_MINUTE, 1);
        int repeat = getIntForKey(KEY_REPEAT_SCHEDULE, 0);

        Calendar now = Calendar.getInstance();
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = now.get(Calendar.MINUTE);
        int currentDay = now.get(Calendar.DAY_OF_WEEK);

        boolean found = false;
        long epochDate = 0;
        Calendar target = Calendar.getInstance();

        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0);

        // To handle the case of the current day that has happened already, we must start our check on the NEXT day if the current time has passed the event time.
        int offset = 0;
        // Converts Calendar's 1-based DAY_OF_WEEK, where Sunday is 1, to the 0-based bit index of
        // the repeat mask.
        int weekday = currentDay - 1;
        if ((currentHour > hour) || (currentHour == hour && currentMinute >= minute)) {
            offset = 1;
            weekday = (weekday + 1) % 7;
        }

        // Scans up to eight days ahead, with i as the day offset added to today. Example: on a
        // Wednesday (weekday 3) at 10:00, with an 8:00 event and only the Monday bit set, offset
        // becomes 1. Weekdays 4, 5, 6 and 0 then miss before weekday 1 matches at i = 5, so the
        // target is next Monday at 8:00.
        for (int i = offset; i <= 7; i++) {
            // Wraps past Saturday back to Sunday, since weekday keeps being incremented inside the
            // loop.
            if (weekday > 6) weekday = 0;
            int bit = (1 << weekday) & repeat;
            if (bit != 0) {
                found = true;
                target.set(Calendar.HOUR_OF_DAY, hour);
                target.set(Calendar.MINUTE, minute);
                target.set(Calendar.SECOND, 0);
                target.add(Calendar.DAY_OF_MONTH, i);
                epochDate = target.getTimeInMillis();
                break;
            }
            weekday++;
        }

        // No repeat day matched: fire at the next occurrence of the event time.
        if (!found) {
            target.set(Calendar.HOUR_OF_DAY, hour);
            target.set(Calendar.MINUTE, minute);
            target.set(Calendar.SECOND, 0);
            // Same passed-time test as above, so a time already reached today moves to tomorrow.
            if ((currentHour > hour) || (currentHour == hour && currentMinute >= minute)) {
                target.add(Calendar.DAY_OF_MONTH, 1);
            }
            epochDate = target.getTimeInMillis();
        }

        return epochDate;
    }

    /**
     * Both dates are recomputed from the current clock; for countdown events this restarts the
     * countdown from now.
     */
    public void refreshDates() {
        refreshSortDate();
        refreshFireDate();
    }

    public void refreshFireDate() {
        setFireDate(calculateDate());
    }

    public void refreshSortDate() {
        setSortDate(calculateDate());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The dictionary goes out as an XML plist string followed by the two flags; the parcel
     * constructor must read them in this same order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mDictionary.toXMLPropertyList());

        boolean[] otherData = new boolean[2];
        otherData[0] = mRunning;
        otherData[1] = mTriggered;
        parcel.writeBooleanArray(otherData);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof Event)) return false;
        Event otherEvent = (Event) other;
        if (this == otherEvent) return true;

        // Identity is the uid alone, so events with different fields but the same uid are equal,
        // consistent with hashCode below.
        return getUid().equals(otherEvent.getUid());
    }

    @Override
    public int hashCode() {
        return getUid().hashCode() * 31;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * Orders by sort date only, so distinct events with the same sort date compare as 0 while
     * equals still tells them apart.
     */
    @Override
    public int compareTo(Event event) {
        if (this == event) return 0;
        return getSortDate().compareTo(event.getSortDate());
    }

    // Properties
    public void setAddToScheduler(boolean value) {
        NSDictionary data = getDictionary();
        data.put(KEY_ADD_TO_SCHEDULER, value);
    }

    public boolean shouldAddToScheduler() {
        return getBoolForKey(KEY_ADD_TO_SCHEDULER, false);
    }

    public int getCountdown() {
        return getIntForKey(KEY_COUNTDOWN, 0);
    }

    /**
     * Whole hours and leftover minutes of the countdown, with seconds dropped; e.g. 5400 seconds
     * gives "1 Hour 30 Minutes" and 0 gives "0 Minutes". The singular word is used when a part is
     * exactly 1.
     */
    public String getCountdownTimeString() {
        int countdown = getCountdown();
        int hours = (countdown / 60) / 60;
        int minutes = (countdown - (hours * 3600)) / 60;
        String hoursStr = Localization.str("hours", "Hours");
        String minutesStr = Localization.str("minutes", "Minutes");

        if (hours == 1) hoursStr = Localization.str("hour", "Hour");
        if (minutes == 1) minutesStr = Localization.str("minute", "minute");

        if (hours != 0 && minutes != 0) {
            return hours + " " + hoursStr + " " + minutes + " " + minutesStr;
        } else if (hours != 0) {
            return hours + " " + hoursStr;
        } else {
            return minutes + " " + minutesStr;
        }
    }

    public void setRepeatSchedule(int sched) {
        NSDictionary data = getDictionary();
        data.put(KEY_REPEAT_SCHEDULE, sched);
    }

    /**
     * Private, so outside callers change the fire date only through refreshFireDate, refreshDates
     * or the bundle constructor.
     */
    private void setFireDate(long fireDate) {
        NSDictionary data = getDictionary();
        data.put(KEY_FIRE_DATE, fireDate);
    }

    public Date getFireDate() {
        return new Date(getFireDateMillis());
    }

    /**
     * A zero or negative value, including the -1 placeholder or a missing key, triggers a fresh
     * calculateDate. That result is stored, so later calls reuse it.
     */
    public long getFireDateMillis() {
        long date = DictionaryObject.getLongForKey(getDictionary(), KEY_FIRE_DATE, 0L);
        if (date <= 0) {
            date = calculateDate();
            setFireDate(date);
        }
        return date;
    }

    public int getHour() {
        return getIntForKey(KEY_HOUR, 0);
    }

    public int getMinute() {
        return getIntForKey(KEY_MINUTE, 0);
    }

    public String getName() {
        return getStringForKey(KEY_NAME, "");
    }

    public int getPostAlert() {
        return getIntForKey(KEY_POST_ALERT, 0);
    }

    public int getPreAlert() {
        return getIntForKey(KEY_PRE_ALERT, 0);
    }

    public Date getPreFireDate() {
        return new Date(getPreFireMillis());
    }

    /**
     * preAlert seconds are multiplied by a long literal, so the product is computed in long
     * millisecond arithmetic.
     */
    public long getPreFireMillis() {
        int preAlert = getIntForKey(KEY_PRE_ALERT, 0);
        long fireDate = getFireDateMillis();
        return fireDate - (preAlert * 1000L);
    }

    public int getRepeatSchedule() {
        return getIntForKey(KEY_REPEAT_SCHEDULE, 0);
    }

    public Date getSortDate() {
        return new Date(getSortDateMillis());
    }

    /**
     * Same lazy rule as the fire date: a missing or non-positive sort date is calculated and
     * stored on first read.
     */
    public long getSortDateMillis() {
        long sortDate = DictionaryObject.getLongForKey(getDictionary(), KEY_SORT_DATE, 0L);
        if (sortDate <= 0) {
            sortDate = calculateDate();
            setSortDate(sortDate);
        }
        return sortDate;
    }

    public int getTag() {
        return getIntForKey(KEY_TAG, 0);
    }

    public void setSortDate(long sortDate) {
        NSDictionary data = getDictionary();
        data.put(KEY_SORT_DATE, sortDate);
    }

    public void setUid(String uid) {
        NSDictionary data = getDictionary();
        data.put(KEY_UID, uid);
    }

    public void setRunning(boolean running) {
        mRunning = running;
    }

    public void setTriggered(boolean triggered) {
        mTriggered = triggered;
    }

    public boolean hasTriggered() {
        return mTriggered;
    }

    public boolean isRunning() {
        return mRunning;
    }
}
