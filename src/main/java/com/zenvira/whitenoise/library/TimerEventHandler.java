/*
 * Turns an XML timer document into a list of Event objects as a SAX content handler. startDocument
 * creates the result list, and startElement records the current tag and clears the per-event
 * fields on each event tag. endElement stores each leaf's trimmed text in either a plain field or
 * the extras dictionary, depending on whether the parser is inside an extras element. When an
 * event closes, those fields are used to build an Event. All state lives in instance fields, so
 * one handler serves one parse at a time.
 */
package com.zenvira.whitenoise.library;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TimerEventHandler extends DefaultHandler {
	
    public static final String TAG_EXTRAS = "extras";
    public static final String TAG_EVENT = "event";

    public static final String LOG_TAG = "TimerEventHandler";
    
    /**
     * Stays null until startDocument runs, so callers must handle null if no parse has started.
     */
    private ArrayList<Event> mEventsArray;
    /**
     * SAX may deliver one text node in several characters() calls, so text is appended here and
     * only cleared after a leaf element ends.
     */
    private String mWorkingData = "";
    /**
     * Cleared after each leaf ends, so the end tag of an enclosing element that follows a leaf
     * finds null and stores nothing.
     */
    private String mCurrentTag;
    /**
     * Sends leaf values to mEventExtras instead of the event fields; it is set by the extras start
     * tag and cleared by its end tag.
     */
    private boolean mInExtras;
    
    // Current event properties
    private String mUUID;
    private String mName;
    private int mTag;
    private int mCountdown;
    private int mHour;
    private int mMinute;
    private int mPreAlert;
    private int mPostAlert;
    private int mRepeatSchedule;
    private String mDescriptionOverride;
    private boolean mAddToScheduler;
    private boolean mSnoozeEvent;
    private NSDictionary mEventExtras;

    @Override
	public void characters(char[] ch, int start, int length) {
    	String data = new String(ch, start, length);
    	if (data.length() <= 0) return;
		mWorkingData += data;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equalsIgnoreCase(TAG_EXTRAS)) {
			mInExtras = false;
		} else if (qName.equalsIgnoreCase(TAG_EVENT)) {
			// A positive countdown makes a countdown event; otherwise hour and minute are used,
			// e.g. countdown 0, hour 7, minute 30 gives a scheduled 7:30 event.
			if (mCountdown > 0) {
				// Create the countdown event
				Event event = new Event(mCountdown, mName, mTag, mPreAlert, mPostAlert);
				event.getEventExtras().putAll(mEventExtras);
				event.setUUID(mUUID);
				event.setDescriptionOverride(mDescriptionOverride);
				event.setRepeatSchedule(mRepeatSchedule);
				event.setAddToScheduler(mAddToScheduler);
                event.setSnoozeEvent(mSnoozeEvent);
				mEventsArray.add(event);
			} else {
				// Create the scheduled event
				Event event = new Event(mHour, mMinute, mName, mTag, mPreAlert, mPostAlert);
				event.setUUID(mUUID);
				event.getEventExtras().putAll(mEventExtras);
				event.setDescriptionOverride(mDescriptionOverride);
				event.setRepeatSchedule(mRepeatSchedule);
				event.setAddToScheduler(mAddToScheduler);
                event.setSnoozeEvent(mSnoozeEvent);
				mEventsArray.add(event);
			}
		}
		// Whitespace between tags can build up while mCurrentTag is null, and the trim below
		// strips it from the next leaf's text.
		if (mCurrentTag == null) return;
		mWorkingData = mWorkingData.trim(); //Strip out white space and new lines

        if (mInExtras) {
			// Check for special cases
			if (mCurrentTag.equalsIgnoreCase("eventFade")) {
				// parseInt throws NumberFormatException on non-numeric text, which aborts the
				// whole SAX parse.
				Integer fade = Integer.parseInt(mWorkingData);
				mEventExtras.put(mCurrentTag, fade);
			} else if (mCurrentTag.equalsIgnoreCase("eventAction")) {
				Integer action = Integer.parseInt(mWorkingData);
				mEventExtras.put(mCurrentTag, action);
			} else if (mCurrentTag.equalsIgnoreCase("eventSoundId")) {
				// The sound id is kept as a string; every other extras key handled here is an
				// integer.
				mEventExtras.put(mCurrentTag, mWorkingData);
			} else if (mCurrentTag.equalsIgnoreCase("eventAlarmIndex")) {
				Integer index = Integer.parseInt(mWorkingData);
				mEventExtras.put(mCurrentTag, index);
			} else if (mCurrentTag.equalsIgnoreCase("eventAlarmType")) {
				Integer type = Integer.parseInt(mWorkingData);
				mEventExtras.put(mCurrentTag, type);
			}
		} else {
			// Inside event body
			if (mCurrentTag.equalsIgnoreCase("uuid")) {
				mUUID = mWorkingData;
			} else
			if (mCurrentTag.equalsIgnoreCase("name")) {
				mName = mWorkingData;
			} else
			if (mCurrentTag.equalsIgnoreCase("countdown")) {
				// Integer.valueOf also throws on empty or non-numeric text, so an empty countdown
				// element ends the parse.
				mCountdown = Integer.valueOf(mWorkingData);
			} else
			if (mCurrentTag.equalsIgnoreCase("hour")) {
				mHour = Integer.valueOf(mWorkingData);
			} else
			if (mCurrentTag.equalsIgnoreCase("minute")) {
				mMinute = Integer.valueOf(mWorkingData);
			} else
			if (mCurrentTag.equalsIgnoreCase("preAlert")) {
				mPreAlert = Integer.valueOf(mWorkingData);
			} else
			if (mCurrentTag.equalsIgnoreCase("postAlert")) {
				mPostAlert = Integer.valueOf(mWorkingData);
			} else
			if (mCurrentTag.equalsIgnoreCase("tag")) {
				mTag = Integer.valueOf(mWorkingData);
			} else
			if (mCurrentTag.equalsIgnoreCase("descriptionOverride")) {
				mDescriptionOverride = mWorkingData;
			} else
			if (mCurrentTag.equalsIgnoreCase("repeatSchedule")) {
				mRepeatSchedule = Integer.valueOf(mWorkingData);
			} else
			if (mCurrentTag.equalsIgnoreCase("addToScheduler")) {
				// Boolean.valueOf gives true only for "true" in any case; "1" or "yes" give false.
				mAddToScheduler = Boolean.valueOf(mWorkingData);
			} else
            if (mCurrentTag.equalsIgnoreCase("snooze")) {
                mSnoozeEvent = Boolean.valueOf(mWorkingData);
            }
		}

		mCurrentTag = null;
        mWorkingData = "";  // Clear at the end here so there is no need to do it at the beginning
	}
	
	/**
	 * Returns the handler's own list, not a copy.
	 */
	public ArrayList<Event> getTimerEvents() {
		return mEventsArray;
	}

	@Override
	public void startDocument() {
		mEventsArray = new ArrayList<Event>();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		mCurrentTag = qName;
		if (mCurrentTag.equalsIgnoreCase(TAG_EXTRAS)) {
			mInExtras = true;
			// A new dictionary replaces any extras already gathered for this event, so only the
			// last extras element of an event is kept.
			mEventExtras = new NSDictionary();
		} else if (mCurrentTag.equalsIgnoreCase(TAG_EVENT)){
			// Reset event properties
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
	
    @Override
	public void endDocument() {
	}
}
