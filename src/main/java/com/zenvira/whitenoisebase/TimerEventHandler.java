/*
 * Rebuilds timer Event objects from XML through SAX callbacks. An event element resets a set of
 * pending fields, the text of its children fills them, and children of an extras element go into a
 * Bundle. When the event closes, an Event is built from those fields and appended to the list.
 * startDocument creates that list, so getTimerEvents returns null before parsing starts.
 */
package com.zenvira.whitenoisebase;

import android.os.Bundle;

import com.zenvira.library.Event;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TimerEventHandler extends DefaultHandler {
    public static final String LOG_TAG = "TimerEventHandler";

    private ArrayList<Event> mEventsArray;
    private Bundle mEventExtras;
    private String mWorkingData = "";
    /**
     * Set to null after a value is consumed, so the closing tag of a container element skips value
     * handling.
     */
    private String mCurrentTag;

    /**
     * Sends value tags into the extras bundle instead of the event fields while inside an extras
     * element.
     */
    private boolean mInExtras;


    private String mUUID;
    private String mName;
    private int mCountdown;
    private int mHour;
    private int mMinute;
    private int mPreAlert;
    private int mPostAlert;
    private int mTag;
    private String mDescriptionOverride;
    private int mRepeatSchedule;
    private boolean mAddToScheduler;
    private boolean mSnoozeEvent;

    public ArrayList<Event> getTimerEvents() {
        return mEventsArray;
    }

    @Override
    public void startDocument() {
        mEventsArray = new ArrayList<Event>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        mCurrentTag = qName;

        // Opening extras replaces the bundle, so extras from an earlier extras element in the same
        // event are dropped.
        if (mCurrentTag.equalsIgnoreCase("extras")) {
            mInExtras = true;
            mEventExtras = new Bundle();
        } else if (mCurrentTag.equalsIgnoreCase("event")) {
            // Resets every field, extras included, so values from the previous event do not leak in.
            mUUID = "";
            mName = "";
            mTag = 0;
            mCountdown = 0;
            mHour = 0;
            mMinute = 0;
            mPreAlert = 0;
            mPostAlert = 0;
            mDescriptionOverride = "";
            mAddToScheduler = false;
            mSnoozeEvent = false;
            mRepeatSchedule = 0;
            mEventExtras = new Bundle();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Container closes are handled before value closes.
        if (qName.equalsIgnoreCase("extras")) {
            mInExtras = false;
        } else if (qName.equalsIgnoreCase("event")) {
            // A positive countdown selects the countdown constructor and hour and minute are
            // unused; for example countdown 300 gives a countdown event, while 0 or a negative
            // value builds a time-of-day event from hour and minute.
            if (mCountdown > 0) {
                Event restoredEvent = new Event(mCountdown, mName, mTag, mPreAlert, mPostAlert);
                // putAll copies the parsed extras into the event's own bundle.
                restoredEvent.getBundle().putAll(mEventExtras);
                restoredEvent.setUUID(mUUID);
                restoredEvent.setDescriptionOverride(mDescriptionOverride);
                restoredEvent.setRepeatSchedule(mRepeatSchedule);
                restoredEvent.setAddToScheduler(mAddToScheduler);
                restoredEvent.setSnoozeEvent(mSnoozeEvent);

                mEventsArray.add(restoredEvent);
            } else {
                Event restoredEvent = new Event(mHour, mMinute, mName, mTag, mPreAlert, mPostAlert);
                restoredEvent.setUUID(mUUID);
                restoredEvent.getBundle().putAll(mEventExtras);
                restoredEvent.setDescriptionOverride(mDescriptionOverride);
                restoredEvent.setRepeatSchedule(mRepeatSchedule);
                restoredEvent.setAddToScheduler(mAddToScheduler);
                restoredEvent.setSnoozeEvent(mSnoozeEvent);

                mEventsArray.add(restoredEvent);
            }
        }

        // Reached when the preceding endElement already consumed the tag, as when an event or
        // extras element closes after its last child.
        if (mCurrentTag == null)
            return;
        // Trimming also removes whitespace collected between elements, because mWorkingData is not
        // cleared when the method returns above.
        mWorkingData = mWorkingData.trim();

        // Only these five extras are kept; each is stored under the tag name as written in the
        // XML, so the key keeps the document's spelling and case.
        if (mInExtras) {
            if (mCurrentTag.equalsIgnoreCase("eventFade")) {
                // Integer.parseInt throws on non-numeric text, which ends the parse.
                mEventExtras.putInt(mCurrentTag, Integer.parseInt(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("eventAction")) {
                mEventExtras.putInt(mCurrentTag, Integer.parseInt(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("eventSoundId")) {
                mEventExtras.putString(mCurrentTag, mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("eventAlarmIndex")) {
                mEventExtras.putInt(mCurrentTag, Integer.parseInt(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("eventAlarmType")) {
                mEventExtras.putInt(mCurrentTag, Integer.parseInt(mWorkingData));
            }
        } else {
            if (mCurrentTag.equalsIgnoreCase("uid")) {
                mUUID = mWorkingData;
            } else if (mCurrentTag.equalsIgnoreCase("name")) {
                mName = mWorkingData;
            } else if (mCurrentTag.equalsIgnoreCase("countdown")) {
                mCountdown = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("hour")) {
                mHour = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("minute")) {
                mMinute = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("preAlert")) {
                mPreAlert = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("postAlert")) {
                mPostAlert = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("tag")) {
                mTag = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("descriptionOverride")) {
                mDescriptionOverride = mWorkingData;
            } else if (mCurrentTag.equalsIgnoreCase("repeatSchedule")) {
                mRepeatSchedule = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("addToScheduler")) {
                // Boolean.valueOf gives true only for "true" in any case; any other text gives
                // false.
                mAddToScheduler = Boolean.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("snoozeEvent")) {
                mSnoozeEvent = Boolean.valueOf(mWorkingData);
            }
        }
        mCurrentTag = null;
        mWorkingData = "";
    }

    @Override
    public void endDocument() {

    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text may arrive in several chunks; the whole text is trimmed once in endElement.
        String charData = new String(ch, start, length);
        if (charData.length() > 0) {
            mWorkingData += charData;
        }
    }
}
