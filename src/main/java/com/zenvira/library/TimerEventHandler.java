/*
 * Turns event elements in XML into Event objects through SAX callbacks. startDocument creates the
 * result list, so it must run before any event ends. Each event start resets the per-event fields,
 * characters fills them from trimmed text by tag name, and the children of an extras element go
 * into a Bundle. Each event end builds an Event from these fields and appends it.
 */
package com.zenvira.library;

import android.os.Bundle;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TimerEventHandler extends DefaultHandler {

	public static final String LOG_TAG = "TimerEventHandler";

	/**
	 * Tag of the open element; cleared at each end tag.
	 */
	private String mCurrentTag;
	private boolean mInExtras;
	/**
	 * Holds the extras of the event being parsed; copied into the new Event's bundle when the
	 * event ends.
	 */
	private Bundle mEventExtras;

	private ArrayList<Event> mEventsArray;
	
	private String mName;
	private int mTag;
	private int mPreAlert;
	private int mPostAlert;
	private int mHour;
	private int mMinute;
	private int mCountdown;
	private String mUUID;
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
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		mCurrentTag = qName;

		// Parse the extras first
		if (mCurrentTag.equalsIgnoreCase("extras")) {
			mInExtras = true;
			// A new extras element gets a fresh Bundle, which drops extras from any earlier extras
			// block in the same event.
			mEventExtras = new Bundle();
			return;
		}

		// Resets every per-event field, so nothing carries over from the previous event and a
		// missing tag gets these defaults.
		if (mCurrentTag.equalsIgnoreCase("event")) {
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
		mCurrentTag = null;

		if (qName.equalsIgnoreCase("extras")) {
			mInExtras = false;
		}

		if (qName.equalsIgnoreCase("event")) {
			Event newEvent;
			
			// A countdown of 300 builds a countdown event, while a countdown of 0 with hour 7 and
			// minute 30 builds a clock-time event at 7:30. Both branches copy the same fields
			// before adding.
			if (mCountdown > 0) {
				newEvent = new Event(mCountdown, mName, mTag, mPreAlert, mPostAlert);
				newEvent.getBundle().putAll(mEventExtras);
				newEvent.setUUID(mUUID);
				newEvent.setDescriptionOverride(mDescriptionOverride);
				newEvent.setRepeatSchedule(mRepeatSchedule);
				newEvent.setAddToScheduler(mAddToScheduler);
				newEvent.setSnoozeEvent(mSnoozeEvent);
				mEventsArray.add(newEvent);
			} else {
				newEvent = new Event(mHour, mMinute, mName, mTag, mPreAlert, mPostAlert);
				newEvent.setUUID(mUUID);
				newEvent.getBundle().putAll(mEventExtras);
				newEvent.setDescriptionOverride(mDescriptionOverride);
				newEvent.setRepeatSchedule(mRepeatSchedule);
				newEvent.setAddToScheduler(mAddToScheduler);
				newEvent.setSnoozeEvent(mSnoozeEvent);
				mEventsArray.add(newEvent);
			}
		}
		
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void characters(char[] ch, int start, int length) {

		// Each call is parsed alone without buffering, so when the parser splits a value, the last
		// chunk wins.
		String data = new String(ch, start, length);
		data = data.trim();
		if (data.length() <= 0)
			return;

		// Process out the extra data
		if (mInExtras) {

			// Extras tags
			if (mCurrentTag.equalsIgnoreCase("eventFade")) {
				// Only these five extras tags are stored, each keyed by the tag name exactly as
				// written in the XML; four are stored as ints and eventSoundId as a string.
				mEventExtras.putInt(mCurrentTag, Integer.parseInt(data));
			}
			if (mCurrentTag.equalsIgnoreCase("eventAction")) {
				mEventExtras.putInt(mCurrentTag, Integer.parseInt(data));
			}
			if (mCurrentTag.equalsIgnoreCase("eventSoundId")) {
				mEventExtras.putString(mCurrentTag, data);
			}
			if (mCurrentTag.equalsIgnoreCase("eventAlarmIndex")) {
				mEventExtras.putInt(mCurrentTag, Integer.parseInt(data));
			}
			if (mCurrentTag.equalsIgnoreCase("eventAlarmType")) {
				mEventExtras.putInt(mCurrentTag, Integer.parseInt(data));
			}
		} else {
			// Event tags
			if (mCurrentTag.equalsIgnoreCase("uid")) {
				mUUID = data;
			} else
			if (mCurrentTag.equalsIgnoreCase("name")) {
				mName = data;
			} else
			if (mCurrentTag.equalsIgnoreCase("countdown")) {
				// Event tags match case-insensitively and unknown ones are ignored;
				// Integer.valueOf throws NumberFormatException on non-numeric text.
				mCountdown = Integer.valueOf(data);
			} else
			if (mCurrentTag.equalsIgnoreCase("hour")) {
				mHour = Integer.valueOf(data);
			} else
			if (mCurrentTag.equalsIgnoreCase("minute")) {
				mMinute = Integer.valueOf(data);
			} else
			if (mCurrentTag.equalsIgnoreCase("preAlert")) {
				mPreAlert = Integer.valueOf(data);
			} else
			if (mCurrentTag.equalsIgnoreCase("postAlert")) {
				mPostAlert = Integer.valueOf(data);
			} else
			if (mCurrentTag.equalsIgnoreCase("tag")) {
				mTag = Integer.valueOf(data);
			} else
			if (mCurrentTag.equalsIgnoreCase("descriptionOverride")) {
				mDescriptionOverride = data;
			} else 
			if (mCurrentTag.equalsIgnoreCase("repeatSchedule")) {
				mRepeatSchedule = Integer.valueOf(data);
			} else
			if (mCurrentTag.equalsIgnoreCase("addToScheduler")) {
				// Boolean.valueOf gives true only for "true" in any case; any other text gives
				// false.
				mAddToScheduler = Boolean.valueOf(data);
			} else
			if (mCurrentTag.equalsIgnoreCase("snoozeEvent")) {
				mSnoozeEvent = Boolean.valueOf(data);
			}
		}
	}
}
