/*
 * Checks Event's date arithmetic, countdown timing and parcel form against the device clock.
 * nextOccurrence computes the expected fire time on its own, by trying today and each of the next
 * seven days, and assertFiresAt compares it with the event's fire date to the minute. The alarm
 * test uses a time one minute in the past, so every case must roll forward.
 */
package com.zenvira.whitenoise.library.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /** The first hour:minute after now that falls on a day of the mask (bit 0 = Sunday; 0 = any day). */
    private static Calendar nextOccurrence(int hour, int minute, int mask) {
        Calendar now = Calendar.getInstance();
        // Day 7 is included so a today-only mask whose time has passed finds the same weekday a
        // week on.
        for (int day = 0; day <= 7; day++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so Sunday is bit 0 and Saturday bit
            // 6 (64).
            boolean onDay = mask == 0 || (mask & (1 << (c.get(Calendar.DAY_OF_WEEK) - 1))) != 0;
            if (onDay && c.after(now)) return c;
        }
        throw new AssertionError("no occurrence");
    }

    private static void assertFiresAt(Calendar expected, Event event) {
        // Seconds and milliseconds are not compared.
        Calendar fire = Calendar.getInstance();
        fire.setTimeInMillis(event.getFireDateMillis());
        assertEquals(expected.get(Calendar.YEAR), fire.get(Calendar.YEAR));
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), fire.get(Calendar.DAY_OF_YEAR));
        assertEquals(expected.get(Calendar.HOUR_OF_DAY), fire.get(Calendar.HOUR_OF_DAY));
        assertEquals(expected.get(Calendar.MINUTE), fire.get(Calendar.MINUTE));
    }

    @Test
    public void alarmFiresAtTheNextMatchingDayAndTime() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        int hour = past.get(Calendar.HOUR_OF_DAY), minute = past.get(Calendar.MINUTE);
        int today = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        // Saturday's bit 64 wraps to Sunday's 1.
        int tomorrow = today == 64 ? 1 : today << 1;

        // No repeat: a time that has passed today fires tomorrow.
        Event once = new Event(hour, minute, "Alarm", 3, 0, 0);
        assertFiresAt(nextOccurrence(hour, minute, 0), once);

        // Repeat on today's weekday only, time passed: a week later. Tomorrow's weekday: tomorrow.
        for (int mask : new int[] {today, tomorrow, 0x7f}) {
            Event repeating = new Event(hour, minute, "Alarm", 3, 0, 0);
            repeating.setRepeatSchedule(mask);
            repeating.refreshDates();
            assertFiresAt(nextOccurrence(hour, minute, mask), repeating);
        }
    }

    @Test
    public void countdownFiresSecondsFromNow() {
        // A 600 s countdown; the test expects pre-fire 120 s before it and completion 30 s after,
        // e.g. 480 and 630 when 600 are left.
        Event timer = new Event(600, "Timer", 1, 120, 30);
        int left = timer.getTimeLeftToFire();
        // The lower bound allows up to 5 s to pass between construction and this read.
        assertTrue(left > 595 && left <= 600);
        // Each call reads the clock again, so a second may have passed in between.
        assertEquals(left - 120, timer.getTimeLeftToPreFire(), 1);
        assertEquals(left + 30, timer.getTimeLeftToComplete(), 1);
    }

    @Test
    public void parcelKeepsTheEvent() {
        Event event = new Event(7, 30, "Wake up", 3, 60, 0);
        event.setRepeatSchedule(0x3e);
        event.setRunning(true);

        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds so reading starts where writing began.
        parcel.setDataPosition(0);
        Event copy = Event.CREATOR.createFromParcel(parcel);

        assertEquals(event, copy);
        assertEquals("Wake up", copy.getName());
        assertEquals(0x3e, copy.getRepeatSchedule());
        // Fire dates are compared to the minute (60000 ms).
        assertEquals(event.getFireDateMillis() / 60000, copy.getFireDateMillis() / 60000);
    }

    @Test
    public void anEventInAnIntentCarriesNoFileDescriptors() {
        // The alarm start broadcast carries the event; the system refuses an intent that says
        // it holds file descriptors.
        Event event = new Event(7, 30, "Wake up", 3, 60, 0);
        event.setUid("a");
        assertFalse(new Intent().putExtra("event", event).hasFileDescriptors());
    }
}
