/*
 * Represents a scheduled alarm or countdown as a property-list dictionary held by
 * DictionaryObject, plus two runtime flags (running and triggered) kept outside that dictionary.
 * calculateDate derives the next fire time either from a countdown in seconds or from an hour, a
 * minute and a weekday bitmask. The fire and sort dates are cached in the dictionary and filled
 * lazily when missing or non-positive. Events travel between components as a marshalled Parcel
 * byte array under INTENT_EXTRAS_NAME, so writeToParcel and the Parcel constructor must keep the
 * same order: the XML string first, then the two-flag boolean array. Identity comes from the UUID,
 * while ordering uses the sort date.
 */
package com.zenvira.whitenoise.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Event extends DictionaryObject implements Parcelable, Comparable<Event> {

    public static final String TAG = "WhiteNoise.Event";
    public static final String INTENT_EXTRAS_NAME = "com.zenvira.whitenoise.library.Event";
    public static final String INTENT_TAG_FIRE = "EVENT_FIRE";
    public static final String INTENT_TAG_PRE_FIRE = "EVENT_PRE_FIRE";

    public static final String KEY_BUNDLE = "bundle";

    public static final String KEY_NAME = "name";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_FIRE_DATE = "fireDate";
    public static final String KEY_COUNTDOWN = "countdown";
    public static final String KEY_HOUR = "hour";
    public static final String KEY_MINUTE = "minute";
    public static final String KEY_REPEAT_SCHEDULE = "repeatSchedule";
    public static final String KEY_PRE_ALERT = "preAlert";
    public static final String KEY_POST_ALERT = "postAlert";
    public static final String KEY_TAG = "tag";
    public static final String KEY_SNOOZE = "snooze";
    public static final String KEY_SORT_DATE = "sortDate";
    public static final String KEY_EVENT_EXTRAS = "eventExtras";
    public static final String KEY_DESCRIPTION_OVERRIDE = "descriptionOverride";
    public static final String KEY_ADD_TO_SCHEDULER = "addToScheduler";
    /**
     * Static and shared by every Event. getShortDescription passes the name as %1$s and the time
     * text as %2$s, and setLocalizationFormat replaces it.
     */
    private static String LOCALIZATION_FORMAT = "%1$s at %2$s";

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel p) {
            return new Event(p);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Reverses toIntentExtras by loading the marshalled bytes into a fresh Parcel, rewinding it to
     * position 0 so createFromParcel reads from the start, and recycling it afterwards. A null
     * intent, or a missing or empty byte array, yields an Event over an empty dictionary rather
     * than null.
     */
    public static Event fromIntentExtras(Intent extras) {
        if (extras == null) {
            return new Event(new NSDictionary());
        }
        byte[] bytes = extras.getByteArrayExtra(INTENT_EXTRAS_NAME);
        if (bytes == null || bytes.length == 0) {
            Log.e(TAG, "No Event data found in intent.");
            return new Event(new NSDictionary());
        }

        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);

        Event e = CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return e;
    }

    /**
     * Null or empty strings are ignored, so this method can replace the format but never blank it.
     */
    public static void setLocalizationFormat(String s) {
        if (s != null && s.length() > 0) {
            LOCALIZATION_FORMAT = s;
        }
    }

    /**
     * Stores the event as raw Parcel bytes rather than as a Parcelable, so the receiving side must
     * decode it with fromIntentExtras. A null event gives an empty Bundle, in which the reader
     * finds no bytes.
     */
    public static Bundle toIntentExtras(Event event) {
        Bundle extras = new Bundle();
        if (event == null) {
            return extras;
        }
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        extras.putByteArray(INTENT_EXTRAS_NAME, parcel.marshall());
        parcel.recycle();
        return extras;
    }

    /**
     * Runtime-only flags that are not stored in the dictionary. They survive only through
     * writeToParcel and the Parcel constructor.
     */
    private boolean mTriggered = false;
    private boolean mRunning = false;

    /**
     * Recomputes only the sort date, so any fire date already present in the dictionary is kept.
     */
    public Event(NSDictionary dictionary) {
        super(dictionary);
        refreshSortDate();
    }

    public Event(Event other) {
        super(other.getDictionary());
        refreshSortDate();
    }

    /**
     * Reads in the same order writeToParcel writes, and readBooleanArray needs the written array
     * length of 2. Any parsing or reading failure is logged and swallowed, leaving whatever
     * entries were copied so far and both flags false.
     */
    public Event(Parcel parcel) {
        try {
            String xml = parcel.readString();
            NSDictionary data = (NSDictionary) PropertyListParser.parse(xml.getBytes());
            getDictionary().putAll(data);
            boolean[] flags = new boolean[2];
            parcel.readBooleanArray(flags);
            mRunning = flags[0];
            mTriggered = flags[1];
            refreshSortDate();
        } catch (Exception e) {
            Log.e(TAG, "Failed to create event from parcel: " + e.getMessage());
        }
    }

    /**
     * Countdown event whose key is the countdown in seconds, which calculateDate adds to the
     * current time. The fire date starts at -1, and refreshDates then fills both the fire date and
     * the sort date from now.
     */
    public Event(int key, String name, int tag, int preAlert, int postAlert) {
        super();
        NSDictionary dictionary = getDictionary();
        dictionary.put(KEY_UUID, Utils.genUUID());
        dictionary.put(KEY_COUNTDOWN, key);
        dictionary.put(KEY_FIRE_DATE, -1);
        dictionary.put(KEY_HOUR, 0);
        dictionary.put(KEY_MINUTE, 0);
        dictionary.put(KEY_NAME, name);
        dictionary.put(KEY_TAG, tag);
        dictionary.put(KEY_PRE_ALERT, preAlert);
        dictionary.put(KEY_POST_ALERT, postAlert);
        dictionary.put(KEY_EVENT_EXTRAS, new NSDictionary());
        refreshDates();
    }

    /**
     * Clock event. A countdown of 0 makes calculateDate use hour and minute; with no repeat
     * schedule stored, the first fire is today at that time, or tomorrow if it has passed.
     */
    public Event(int hour, int minute, String name, int tag, int preAlert, int postAlert) {
        super();
        NSDictionary dictionary = getDictionary();
        dictionary.put(KEY_UUID, Utils.genUUID());
        dictionary.put(KEY_COUNTDOWN, 0);
        dictionary.put(KEY_FIRE_DATE, -1);
        dictionary.put(KEY_HOUR, hour);
        dictionary.put(KEY_MINUTE, minute);
        dictionary.put(KEY_NAME, name);
        dictionary.put(KEY_TAG, tag);
        dictionary.put(KEY_PRE_ALERT, preAlert);
        dictionary.put(KEY_POST_ALERT, postAlert);
        dictionary.put(KEY_EVENT_EXTRAS, new NSDictionary());
        refreshDates();
    }

    /**
     * Works from the current time. A nonzero countdown gives now plus that many seconds; otherwise
     * the result is the next matching clock time.
     */
    public long calculateDate() {
        int countDown = getIntForKey(KEY_COUNTDOWN, 0);

        Calendar cal = Calendar.getInstance();

        long fireDate = 0;
        if (countDown == 0) {

            int hour = getIntForKey(KEY_HOUR, 0);
            int minute = getIntForKey(KEY_MINUTE, 1);
            // Bitmask indexed by DAY_OF_WEEK minus 1, so bit 0 is Sunday and bit 6 is Saturday.
            int repeatDays = getIntForKey(KEY_REPEAT_SCHEDULE, 0);

            final int currHour = cal.get(Calendar.HOUR_OF_DAY);
            final int currMinute = cal.get(Calendar.MINUTE);
            final int currDay = cal.get(Calendar.DAY_OF_WEEK);


            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);

            boolean firedTimer = false;
            int calcIndex = 0;
            int calIndex = currDay - 1;
            // If today's target time has already been reached, the search starts tomorrow. Here i
            // counts days ahead, and calIndex is the matching weekday bit.
            if (currHour > hour || (currHour == hour && currMinute >= minute)) {
                calcIndex = 1;
                calIndex++;
            }

            // Find the next weekday whose bit is set in the repeat schedule
            for (int i = calcIndex; i <= 7; i++, calIndex++) {
                // Wraps from Saturday's index 6 back to Sunday's 0. Example: on Wednesday at 10:00
                // with a target of 08:00 and only Monday set (bit 1), the search starts at i=1 on
                // Thursday (4), goes through 5 and 6, wraps to 0, and at i=5 reaches index 1, so
                // the date lands five days ahead. When i reaches 7, the same weekday next week is
                // covered.
                if (calIndex > Calendar.SATURDAY - 1) {
                    calIndex = Calendar.SUNDAY - 1;
                }
                final int dayFlag = (1 << calIndex);
                if ((dayFlag & repeatDays) == 0) {
                    continue;
                }
                // Adding i days to the already-set hour, minute and second lands on the chosen
                // weekday at the target time.
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);
                cal.add(Calendar.DAY_OF_MONTH, i);
                fireDate = cal.getTimeInMillis();
                firedTimer = true;
                break;
            }

            // Reached when no bit for the seven weekdays is set, for example a schedule of 0. The
            // event then fires once, today or tomorrow.
            if (!firedTimer) {
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);
                if (currHour > hour || (currHour == hour && currMinute >= minute)) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
                fireDate = cal.getTimeInMillis();
            }
        } else {
            cal.add(Calendar.SECOND, countDown);
            fireDate = cal.getTimeInMillis();
        }

        return fireDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equality rests only on the UUID, matching hashCode. Events with different times but the same
     * UUID are equal.
     */
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof Event)) {
            return false;
        }
        Event otherEvent = (Event) other;
        return getUUID().equals(otherEvent.getUUID());
    }

    public int getCountdown() {
        return getIntForKey(KEY_COUNTDOWN, 0);
    }

    /**
     * Splits the seconds left until fire into HH:MM:SS. For example, 3725 seconds gives 62
     * minutes, so hour 1, minute 2 and second 5 produce "01:02:05". Hours are not capped at 24.
     */
    public String getCountdownDescription() {
        int sTimeLeft = getTimeLeftToFire();
        int tempSec = 0;

        int iHour = 0;
        int iMinute = 0;
        int iSecond = 0;

        tempSec = sTimeLeft / 60;
        iHour = tempSec / 60;
        iMinute = tempSec % 60;
        iSecond = sTimeLeft % 60;

        String s = String.format(Locale.US, "%02d:%02d:%02d", iHour, iMinute, iSecond);
        return s;
    }

    /**
     * Formats the stored countdown rather than the time left, and drops leftover seconds. For
     * example, 5400 gives "1 Hour 30 Minutes", 7200 gives "2 Hours", and anything under 60 gives
     * "0 Minutes".
     */
    public String getCountdownTimeString() {
        int totalTime = getCountdown();

        int tempHours = totalTime / 60 / 60;
        int tempMin = (totalTime - tempHours * 60 * 60) / 60;

        String entityHour = tempHours == 1 ? "Hour" : "Hours";
        String entityMinute = tempMin == 1 ? "Minute" : "Minutes";

        String time = "";
        if (tempHours != 0) {
            time += tempHours + " " + entityHour;
        }
        if (tempMin != 0 || tempHours == 0) {
            if (tempHours != 0) {
                time += " " + tempMin + " " + entityMinute;
            } else {
                time += tempMin + " " + entityMinute;
            }
        }
        return time;
    }

    /**
     * Debug text used by toString. Calling getFireDate here can compute and store a fire date if
     * none is set.
     */
    public String getDescription() {
        String name = getName();
        int tag = getTag();
        int countDown = getCountdown();
        Date date = getFireDate();
        int hour = getHour();
        int minute = getMinute();
        int repeat = getRepeatSchedule();
        int preAlert = getPreAlert();
        int postAlert = getPostAlert();
        if (countDown > 0) {
            return "Event " + name + " (" + tag + ") fireDate: " + date + " countdown: " + countDown + " repeat: " + repeat + " preAlert: " + preAlert + " postAlert: " + postAlert + " timeLeft: " + getTimeLeftToComplete();
        } else {
            return "Event " + name + " (" + tag + ") date: " + date + " hour: " + hour + " minute: " + minute + " repeat: " + repeat + " preAlert: " + preAlert + " postAlert: " + postAlert + " timeLeft: " + getTimeLeftToComplete();
        }
    }

    public String getDescriptionOverride() {
        return getStringForKey(KEY_DESCRIPTION_OVERRIDE, "");
    }

    /**
     * Never returns null. A missing or non-dictionary entry is replaced by a new empty dictionary
     * stored under KEY_EVENT_EXTRAS, so changes to the returned object land in the event.
     */
    public NSDictionary getEventExtras() {
        NSDictionary dictionary = getDictionary();
        NSObject obj = dictionary.get(KEY_EVENT_EXTRAS);
        if (obj != null && obj instanceof NSDictionary) {
            return (NSDictionary) obj;
        }
        NSDictionary newDic = new NSDictionary();
        dictionary.put(KEY_EVENT_EXTRAS, newDic);
        return newDic;
    }

    public Date getFireDate() {
        long millis = getFireDateMillis();
        return new Date(millis);
    }

    /**
     * Acts as a lazy cache. A stored value of 0 or below (the constructors write -1) triggers
     * calculateDate from the current time and stores the result; a positive value is returned
     * unchanged, even once it is in the past.
     */
    public long getFireDateMillis() {
        NSDictionary dic = getDictionary();
        long fireDate = getLongForKey(dic, KEY_FIRE_DATE, 0);
        if (fireDate <= 0) {
            fireDate = calculateDate();
            setFireDate(fireDate);
        }
        return fireDate;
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
        long millis = getPreFireMillis();
        return new Date(millis);
    }

    /**
     * Shifts the fire time earlier by the pre-alert, which is stored in seconds and converted to
     * milliseconds here.
     */
    public long getPreFireMillis() {
        int preAlertSeconds = getIntForKey(KEY_PRE_ALERT, 0);
        long fireDate = getFireDateMillis();
        fireDate -= preAlertSeconds * 1000;
        return fireDate;
    }

    public int getRepeatSchedule() {
        return getIntForKey(KEY_REPEAT_SCHEDULE, 0);
    }

    public String getShortDescription() {
        return getShortDescription(true);
    }

    /**
     * A non-empty override wins. Otherwise the name and time text are combined through
     * LOCALIZATION_FORMAT, falling back to plain " at " concatenation.
     */
    public String getShortDescription(boolean addEntitySuffix) {
        String description = getDescriptionOverride();
        if (description != null && description.length() > 0) {
            return description;
        } else {
            String string = getName();
            if (LOCALIZATION_FORMAT != null && LOCALIZATION_FORMAT.length() > 0) {
                string = String.format(LOCALIZATION_FORMAT, string, getTimeDescription(addEntitySuffix));
            } else {
                string += " at " + getTimeDescription(addEntitySuffix);
            }
            return string;
        }
    }

    public Date getSortDate() {
        long millis = getSortDateMillis();
        return new Date(millis);
    }

    /**
     * Applies the same lazy rule as getFireDateMillis, but to KEY_SORT_DATE, which compareTo
     * orders by.
     */
    public long getSortDateMillis() {
        NSDictionary dic = getDictionary();
        long fireDate = getLongForKey(dic, KEY_SORT_DATE, 0);
        if (fireDate <= 0) {
            fireDate = calculateDate();
            setSortDate(fireDate);
        }
        return fireDate;
    }

    public int getTag() {
        return getIntForKey(KEY_TAG, 0);
    }

    public String getTimeDescription() {
        return getTimeDescription(true);
    }

    /**
     * When addEntitySuffix is true the result is 24-hour "HH:mm"; when false it is 12-hour "h:mm
     * a". If the fire is 24 hours (86400 seconds) or more away, the weekday abbreviation is
     * appended. Locale.US fixes the AM/PM markers and the day names.
     */
    public String getTimeDescription(boolean addEntitySuffix) {
        String d = "HH:mm";
        if (!addEntitySuffix) {
            d = "h:mm a";
        }

        if (getTimeLeftToFire() / 60 / 60 >= 24) {
            d += " E";
        }
        SimpleDateFormat format = new SimpleDateFormat(d, Locale.US);
        return format.format(getFireDate());
    }

    /**
     * Seconds until the post-alert period ends, that is, the time left to fire plus the post-alert
     * seconds.
     */
    public int getTimeLeftToComplete() {
        int postTime = getPostAlert();
        int fireTime = getTimeLeftToFire();
        return postTime + fireTime;
    }

    /**
     * Whole seconds from now to the fire date, truncated toward zero and negative once the fire
     * date has passed. Reading the fire date may compute and store it first.
     */
    public int getTimeLeftToFire() {
        Calendar cal = Calendar.getInstance();
        long fireDate = getFireDateMillis();
        long current = cal.getTimeInMillis();
        int sec = (int) ((fireDate - current) / 1000);
        return sec;
    }

    /**
     * Seconds until the pre-alert starts. For example, 600 seconds left to fire with a 300-second
     * pre-alert gives 300.
     */
    public int getTimeLeftToPreFire() {
        int preTime = getIntForKey(KEY_PRE_ALERT, 0);
        int fireTime = getTimeLeftToFire();
        return fireTime - preTime;
    }

    public String getUUID() {
        return getStringForKey(KEY_UUID, "");
    }

    public boolean hasTriggered() {
        return mTriggered;
    }

    @Override
    public int hashCode() {
        // Derived from the UUID alone, so it agrees with equals.
        return getUUID().hashCode() * 31;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public boolean isSnoozeEvent() {
        return getBoolForKey(KEY_SNOOZE, false);
    }

    /**
     * Recomputes both dates from the current time and overwrites any stored values. The sort date
     * comes first, then the fire date, each from its own calculateDate call.
     */
    public void refreshDates() {
        refreshSortDate();
        refreshFireDate();
    }

    public void refreshFireDate() {
        long fireDate = calculateDate();
        setFireDate(fireDate);
    }

    public void refreshSortDate() {
        long fireDate = calculateDate();
        setSortDate(fireDate);
    }

    public void setAddToScheduler(boolean add) {
        NSDictionary dic = getDictionary();
        dic.put(KEY_ADD_TO_SCHEDULER, add);
    }

    public void setDescriptionOverride(String description) {
        NSDictionary dic = getDictionary();
        dic.put(KEY_DESCRIPTION_OVERRIDE, description);
    }

    public void setEventExtras(NSDictionary dictionary) {
        if (dictionary != null) {
            NSDictionary dic = getDictionary();
            dic.put(KEY_EVENT_EXTRAS, dictionary);
        }
    }

    /**
     * Private, so outside code changes the fire date only through refreshFireDate or refreshDates.
     */
    private void setFireDate(long fireDate) {
        NSDictionary dic = getDictionary();
        dic.put(KEY_FIRE_DATE, fireDate);
    }

    public void setRepeatSchedule(int schedule) {
        NSDictionary dic = getDictionary();
        dic.put(KEY_REPEAT_SCHEDULE, schedule);
    }

    public void setRunning(boolean running) {
        mRunning = running;
    }

    public void setSnoozeEvent(boolean snooze) {
        NSDictionary dic = getDictionary();
        dic.put(KEY_SNOOZE, snooze);
    }

    public void setSortDate(long sortDate) {
        NSDictionary dic = getDictionary();
        dic.put(KEY_SORT_DATE, sortDate);
    }

    public void setTriggered(boolean triggered) {
        mTriggered = triggered;
    }

    public void setUUID(String uuid) {
        NSDictionary dic = getDictionary();
        dic.put(KEY_UUID, uuid);
    }

    public boolean shouldAddToScheduler() {
        return getBoolForKey(KEY_ADD_TO_SCHEDULER, false);
    }

    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * Writes the dictionary as an XML property list, then both runtime flags. The Parcel
     * constructor reads them back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        NSDictionary data = getDictionary();
        dest.writeString(data.toXMLPropertyList());
        boolean[] flag = new boolean[2];
        flag[0] = mRunning;
        flag[1] = mTriggered;
        dest.writeBooleanArray(flag);
    }

    @Override
    public int compareTo(Event another) {
        return getSortDate().compareTo(another.getSortDate());
    }
}
