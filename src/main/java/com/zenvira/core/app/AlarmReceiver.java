/*
 * Handles alarm broadcasts by matching substrings of the intent action. Dismiss and snooze actions
 * are passed to the shared WhiteNoiseEngine. A start action records the alarm type, takes wake
 * locks and brings up SleepActivity. Dismiss and snooze read the Event from the intent extra and
 * fall back to the engine's active alarm event, while start requires the extra and stops without
 * it.
 */
package com.zenvira.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvira.library.AppDefs;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.Event;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Actions with no text are ignored. Matching uses contains, so any action string that
        // includes a marker reaches that branch. The checks run in the order dismiss, snooze,
        // start.
        if (action == null || action.length() == 0) return;

        if (action.contains("ALARM_NOTIFICATION_DISMISS")) {
            Log.d("AlarmReceiver", "Alarm dismissed via notification action.");

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
            Event event = (Event) intent.getParcelableExtra("com.zenvira.whitenoise.library.Event");
            // A missing extra is not an error here; the engine's current alarm event is passed on
            // instead.
            if (event == null) {
                event = engine.getActiveAlarmEvent();
            }

            engine.dismissAlarm(event);
        } else if (action.contains("ALARM_NOTIFICATION_SNOOZE")) {
            Log.d("AlarmReceiver", "Alarm snoozed via notification action.");

            AppSettings settings = AppPreferences.sharedInstance(context);
            // Snooze length and replay come from AppPreferences, defaulting to five minutes and
            // false when unset.
            int snoozeMinutes = settings.getIntForKey("alarm_snooze_time", 5);
            boolean playOnDismiss = settings.getBooleanForKey("alarm_snooze_play", false);

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
            Event event = (Event) intent.getParcelableExtra("com.zenvira.whitenoise.library.Event");
            if (event == null) {
                event = engine.getActiveAlarmEvent();
            }

            engine.snoozeAlarm(event, snoozeMinutes, playOnDismiss);
        } else if (action.contains("ALARM_START")) {
            Log.d("AlarmReceiver", "Alarm triggered.");
            try {
                Event event = (Event) intent.getParcelableExtra("com.zenvira.whitenoise.library.Event");
                if (event == null) {
                    Log.w("AlarmReceiver", "Failed to find alarm event intent extra!");
                    return;
                }

                // A missing or unknown alarm type stays alarm_buzzer. For example, eventAlarmType
                // 1 gives alarm_sound and 2 gives alarm_music.
                int alarmType = DictionaryObject.getIntForKey(event.getEventExtras(), "eventAlarmType", 0);
                String alarmString = "alarm_buzzer";
                switch (alarmType) {
                    case 1:
                        alarmString = "alarm_sound";
                        break;
                    case 2:
                        alarmString = "alarm_music";
                        break;
                }

                TMAnalytics.logEvent("alarm_action", "alarm_triggered", alarmString );

                // Wake locks are acquired unless AppDefs.isAmazon() returns true.
                if (!AppDefs.isAmazon()) {
                    WakeLockHelper.acquireLocks(context);
                }

                // Launch activity
                Intent alarmIntent = new Intent(context, SleepActivity.class);
                alarmIntent.setAction(action);
                // NEW_TASK is required to start an activity from a receiver's non-activity
                // context. SINGLE_TOP with CLEAR_TOP reuses a running SleepActivity and clears
                // anything above it rather than stacking a second copy.
                alarmIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(alarmIntent);
            } catch( Exception e ) {
                // Any failure while reading the extra or launching is only logged, so the
                // broadcast ends without showing the alarm screen.
                Log.e("AlarmReceiver", "Failed to retrieve alarm event: " + e.getMessage());
            }
        }
    }

}
