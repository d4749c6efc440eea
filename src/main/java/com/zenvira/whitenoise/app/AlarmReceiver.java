/*
 * Receives alarm broadcasts and routes them by a substring of the action. Dismiss and snooze
 * actions from the notification are passed to the shared WhiteNoiseEngine, using the event from
 * the intent extra or, when that is missing, the engine's active alarm event. An alarm-start
 * action logs an analytics event, takes wake locks and opens SleepActivity with the same action.
 */
package com.zenvira.whitenoise.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.events.Event;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // An intent without an action can't be routed, so it is ignored.
        if (action == null || action.length() == 0)
        {
            return;
        }

        // Matching uses contains rather than equals, so any action that includes the marker
        // matches. The branches are checked dismiss, then snooze, then start, so an action holding
        // several markers takes the first one that matches.
        if(action.contains("ALARM_NOTIFICATION_DISMISS"))
        {
            Log.d("AlarmReceiver", "Alarm dismissed via notification action.");
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

            Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.events.Event");
            // Falls back to the engine's active alarm when the broadcast carried no event extra.
            if (event == null)
            {
                event = engine.getActiveAlarmEvent();
            }

            engine.dismissAlarm(event);
        }
        else if(action.contains("ALARM_NOTIFICATION_SNOOZE"))
        {
            Log.d("AlarmReceiver", "Alarm snoozed via notification action.");
            AppSettings settings = AppSettings.sharedInstance(context);
            // When settings hold no value, the snooze length is 5 minutes and replaying on snooze
            // is off.
            int snoozeMinutes = settings.getIntForKey("alarm_snooze_time", 5);
            boolean snoozePlay = settings.getBooleanForKey("alarm_snooze_play", false);
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

            Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.events.Event");
            if (event == null)
            {
                event = engine.getActiveAlarmEvent();
            }

            engine.snoozeAlarm(event, snoozeMinutes, snoozePlay);
        }
        else if (action.contains("ALARM_START"))
        {
            Log.d("AlarmReceiver", "Alarm triggered.");

            // Retrieve the Alarm Event details
            try
            {
                // Any exception from reading the extra, logging or starting the activity is caught
                // below and only logged.
                Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.events.Event");
                if(event == null)
                {
                    // Without the event the alarm type can't be read, so no activity is started.
                    Log.w("AlarmReceiver", "Failed to find alarm event intent extra!");
                    return;
                }

                // The alarm type only picks the analytics label. Any value other than the sound
                // and music constants, including the default 0 for a missing key, keeps
                // "alarm_buzzer". For example, ALARM_TYPE_MUSIC yields "alarm_music".
                int alarmType = DictionaryObject.getIntForKey(event.getEventExtras(), "eventAlarmType", 0);
                String type = "alarm_buzzer";
                switch(alarmType)
                {
                    case WhiteNoiseDefs.Event.ALARM_TYPE_SOUND:
                        type = "alarm_sound";
                        break;
                    case WhiteNoiseDefs.Event.ALARM_TYPE_MUSIC:
                        type = "alarm_music";
                        break;
                }

                // Log event
                TMAnalytics.logEvent("alarm_action", "alarm_triggered", type);

                // Here we'll turn on the screen when the alarm goes off.
                if (!Utils.isAmazon())
                {
                    // Both locks are acquired through the helper and are not released anywhere in
                    // this receiver.
                    WakeLockHelper.acquireFullLock(context);
                    WakeLockHelper.acquireKeyguardLock(context);
                }

                Intent startIntent = new Intent(context, SleepActivity.class);
                // SleepActivity receives only the action string; the event extra is not copied
                // into this intent.
                startIntent.setAction(action);
                // NEW_TASK is needed because a receiver's context is not an activity. CLEAR_TOP
                // with SINGLE_TOP reuses a SleepActivity already at the top instead of stacking
                // another.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                context.startActivity(startIntent);
            }
            catch(Exception e)
            {
                Log.e("AlarmReceiver", "Failed to retrieve alarm event: " + e.getMessage());
            }
        }
    }
}
