/*
 * A SAX handler that turns an XML list of event elements into Event objects. startElement records
 * the current element name, resets the per-event fields at each event, and creates a new extras
 * map at each extras element. characters gathers text, which a parser may deliver in several
 * pieces. endElement stores that text in the matching field or extras entry, and at each closing
 * event element builds an Event from the values gathered. startDocument must run first, because it
 * creates the list that getTimerEvents returns.
 */
package com.zenvira.whitenoise.library.events;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TimerEventHandler extends DefaultHandler {
    public static final String LOG_TAG = "TimerEventHandler";

    public static final String TAG_EVENT = "event";
    public static final String TAG_EXTRAS = "extras";

    /**
     * Null until startDocument; an Event is appended each time an event element closes.
     */
    private ArrayList<Event> mEventsArray;
    /**
     * Set at every start tag and cleared after each end tag, so an enclosing element that closes
     * after its children finds it null and stores nothing.
     */
    private String mCurrentTag;
    /**
     * Text since the last end tag, including whitespace between elements; it is trimmed before
     * use.
     */
    private String mWorkingData = "";
    /**
     * True between the extras start and end tags; it routes child values into mEventExtras instead
     * of the event fields.
     */
    private boolean mInExtras;

    private String mUUID;
    private String mName;
    private int mTag;
    private int mCountdown;
    private int mHour;
    private int mMinute;
    private int mPreAlert;
    private int mPostAlert;
    private int mRepeatSchedule;
    private boolean mAddToScheduler;
    private boolean mSnoozeEvent;
    private String mDescriptionOverride;
    private NSDictionary mEventExtras;

    @Override
    public void characters(char[] ch, int start, int length) {
        String string = new String(ch, start, length);
        if (string.length() > 0) {
            // Appended rather than assigned because a single text node can arrive in several
            // calls.
            mWorkingData += string;
        }
    }

    @Override
    public void endDocument() {
        // Nothing to do
    }

    @Override
    public void endElement(String uri, String localName,
                           String qName) {

        if (qName.equalsIgnoreCase("extras")) {
            mInExtras = false;
        } else if (qName.equalsIgnoreCase(TAG_EVENT)) {
            // A positive countdown makes a countdown event; otherwise hour and minute give a
            // clock-time event, so countdown 0 with hour 7 and minute 30 uses the second
            // constructor.
            if (mCountdown > 0) {
                Event event = new Event(mCountdown, mName, mTag, mPreAlert, mPostAlert);
                // The extras map is created anew at each event start and at an extras start tag.
                event.getEventExtras().putAll(mEventExtras);
                event.setUid(mUUID);
                event.setDescriptionOverride(mDescriptionOverride);
                event.setRepeatSchedule(mRepeatSchedule);
                event.setAddToScheduler(mAddToScheduler);
                event.setSnoozeEvent(mSnoozeEvent);
                mEventsArray.add(event);
            } else {
                Event event = new Event(mHour, mMinute, mName, mTag, mPreAlert, mPostAlert);
                event.setUid(mUUID);
                event.getEventExtras().putAll(mEventExtras);
                event.setDescriptionOverride(mDescriptionOverride);
                event.setRepeatSchedule(mRepeatSchedule);
                event.setAddToScheduler(mAddToScheduler);
                event.setSnoozeEvent(mSnoozeEvent);
                mEventsArray.add(event);
            }
        }

        if (mCurrentTag == null) {
            return;
        }
        // Trimming drops whitespace gathered between tags, such as a newline and indent before a
        // child element, which would otherwise break the integer parsing.
        mWorkingData = mWorkingData.trim();

        if (mInExtras) {
            // Save the extra data
            if (mCurrentTag.equalsIgnoreCase("eventFade")) {
                // Numeric extras are stored as Integer and text extras as String. Non-numeric text
                // makes parseInt throw NumberFormatException, which is not caught here and reaches
                // the parser's caller. Unlisted extras tags are dropped.
                mEventExtras.put(mCurrentTag, Integer.parseInt(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("eventAction")) {
                mEventExtras.put(mCurrentTag, Integer.parseInt(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("eventSoundId")) {
                mEventExtras.put(mCurrentTag, mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("eventMusicTitle")) {
                mEventExtras.put(mCurrentTag, mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("eventAlarmIndex")) {
                mEventExtras.put(mCurrentTag, Integer.parseInt(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("eventAlarmType")) {
                mEventExtras.put(mCurrentTag, Integer.parseInt(mWorkingData));
            }
        } else {
            // Save the event values
            if (mCurrentTag.equalsIgnoreCase("uuid")) {
                mUUID = mWorkingData;
            } else if (mCurrentTag.equalsIgnoreCase("name")) {
                mName = mWorkingData;
            } else if (mCurrentTag.equalsIgnoreCase("countdown")) {
                // Integer.valueOf throws on non-numeric text just as parseInt does; the
                // Boolean.valueOf calls below give true only for "true" in any letter case, and
                // false for anything else.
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
                mAddToScheduler = Boolean.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("snooze")) {
                mSnoozeEvent = Boolean.valueOf(mWorkingData);
            }
        }

        mCurrentTag = null;
        mWorkingData = "";
    }

    /**
     * Returns the handler's own list, which is null if no document has started.
     */
    public ArrayList<Event> getTimerEvents() {
        return mEventsArray;
    }

    @Override
    public void startDocument() {
        mEventsArray = new ArrayList<Event>();
    }

    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) {
        mCurrentTag = qName;

        if (qName.equalsIgnoreCase(TAG_EXTRAS)) {
            mInExtras = true;
            mEventExtras = new NSDictionary();
        } else if (mCurrentTag.equalsIgnoreCase(TAG_EVENT)) {
            // Every event starts from these defaults, so values left out of one event never carry
            // over from the previous one.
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
            mEventExtras = new NSDictionary();
        }
    }
}
