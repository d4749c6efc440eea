/*
 * Schedules an alarm event through the shared engine and checks that the system alarm manager
 * holds an RTC_WAKEUP alarm at the event's fire time. It then simulates the fire by reporting the
 * triggered state to the engine. The engine must play the alarm and start the sleep screen, which
 * shows the time and the alarm controls. Dismissing stops playback and finishes the screen. Home
 * is built first and the engine is polled until it is initialized, so the event below is added to
 * an initialized engine.
 */
package com.zenvira.whitenoise.app;

import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.events.EventScheduler;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;


@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void alarmRingsOnTheSleepScreenUntilDismissed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 300 && !engine.isInitialized(); i++) idle(100);

        // An alarm as the timer editor saves it: the digital alarm sound at 8:00.
        Event alarm = new Event(8, 0, "Sound Alarm", 1, 30, 3600);
        NSDictionary info = alarm.getEventExtras();
        alarm.setAddToScheduler(true);
        // The extras are set on the dictionary from getEventExtras before addEvent, so the stored
        // event already carries them.
        info.put("eventAction", 3);
        info.put("eventAlarmType", 0);
        info.put("eventSoundId", "182fe2e0d4477d8cbcdacd14d3cdf758");
        engine.addEvent(alarm);
        // The event is stored by addEvent and then handed to the scheduler by scheduleEvent.
        engine.scheduleEvent(alarm);
        idle(500);
        boolean inAlarmManager = false;
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // The OR keeps the flag true once any scheduled alarm matches both the event's fire
            // time and the RTC_WAKEUP type.
            inAlarmManager |= a.getTriggerAtMs() == alarm.getFireDateMillis() && a.getType() == AlarmManager.RTC_WAKEUP;
        }
        assertTrue(inAlarmManager);

        // The fire, as the scheduler reports it: AlarmReceiver gets ALARM_START and opens the
        // sleep screen in alarm mode.
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        // The started-activity queue was emptied just before this, so the next recorded start is
        // the one this trigger causes. The event is marked triggered before the engine hears of
        // it.
        alarm.setTriggered(true);
        engine.eventSchedulerUpdated(alarm, EventScheduler.EVENT_STATE_TRIGGERED);
        idle(500);
        assertTrue(engine.isAlarmPlaying());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), started.getComponent().getClassName());
        SleepActivity sleep = Robolectric.buildActivity(SleepActivity.class, started).setup().get();
        // A longer idle lets the sleep screen fill its clock label and alarm views before they are
        // read.
        idle(1500);
        assertTrue(((TextView) sleep.findViewById(R.id.time_label)).getText().length() > 0);
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.alarm_content).getVisibility());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.alarm_snooze_button).getVisibility());
        // Dismiss, not snooze, must stop the alarm and finish the screen.
        sleep.findViewById(R.id.alarm_dismiss_button).performClick();
        idle(500);
        assertFalse(engine.isAlarmPlaying());
        assertTrue(sleep.isFinishing());
    }
}
