/*
 * Handles two broadcasts. On boot completion it only initialises Log. On any action containing the
 * ALARM_START text it records an analytics event for the alarm type, takes wake locks, and
 * launches AlarmActivity with the same action and Event extra.
 */
package com.zenvira.whitenoisebase.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvira.library.AppDefs;
import com.zenvira.library.Event;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GAHelper;
import com.zenvira.library.helpers.WakeLockHelper;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                Log.init(context, true);
                Log.d("AlarmReceiver", "Boot complete action received.");
            } else if (action.contains("com.zenvira.whitenoise.base.ALARM_START")) {
                Log.d("AlarmReceiver", "Alarm triggered.");
                Event evt = intent.getParcelableExtra("com.zenvira.library.Event");
                // eventAlarmType is read as an Integer and unboxed. Type 1 is reported as
                // alarm_sound and every other value as alarm_standard.
                int evtType = Integer.class.cast(evt.getBundle().get("eventAlarmType"));
                if (evtType == 1)
                    GAHelper.sendEvent("alarm_action", "alarm_triggered", "alarm_sound");
                else
                    GAHelper.sendEvent("alarm_action", "alarm_triggered", "alarm_standard");

                // These locks are released in AlarmActivity.onStop under the same condition.
                if (!AppDefs.isAmazon())
                    WakeLockHelper.acquireLocks(context);

                Intent alarmIntent = new Intent(context, AlarmActivity.class);
                alarmIntent.setAction(action);
                alarmIntent.putExtra("com.zenvira.library.Event", evt);
                // NEW_TASK is needed because this context is a receiver, not an activity.
                // NO_HISTORY keeps the alarm screen off the back stack once left. SINGLE_TOP with
                // CLEAR_TOP reuses an AlarmActivity already on top instead of stacking another
                // one.
                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(alarmIntent);

            }
        }
    }
}
