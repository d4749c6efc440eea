/*
 * Turns alarm broadcasts into the alarm screen. For ALARMED or ALARMED_SNOOZE it reads the
 * parcelled Event, sends an analytics event labelled by alarm type, and starts AlarmActivity with
 * the same action and event. Boot-completed is only logged.
 */
package com.zenvira.whitenoise.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenvira.library.Event;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "AlarmReceiver";

    /**
     * Both actions are handled the same way in onReceive.
     */
    public static final String ALARMED = "com.zenvira.whitenoise.lite.ALARMED";
    public static final String ALARMED_SNOOZE = "com.zenvira.whitenoise.lite.ALARMED_SNOOZE";
    
    @Override
    public void onReceive(Context context, Intent intent) {
     String action = intent.getAction();
     
     // A broadcast with no action is ignored.
     if (action == null)
       return;

     if(action.equals(Intent.ACTION_BOOT_COMPLETED)) 
     {
       Log.d(LOG_TAG, "Boot complete action received.");
     }
     else if (action.equals(ALARMED) || action.equals(ALARMED_SNOOZE)) 
     {
         Log.d(LOG_TAG, "Alarm triggered.");
         
         Event event = (Event) intent.getParcelableExtra(Event.class.getCanonicalName());
         
			// The label is "alarm_sound" for type 1 (custom sound) and "alarm_standard" for
			// anything else.
			int alarmType = (Integer)event.getBundle().get("eventAlarmType");
			
			String label = "alarm_standard";
			if(alarmType == 1) { //custom sound alarm
				label = "alarm_sound";
			}
			
			EasyTracker.getInstance().setContext(context);
			EasyTracker.getTracker().sendEvent("alarm_action", "alarm_triggered", label, 0L);
         
         Intent registered = new Intent(context, AlarmActivity.class);
         registered.setAction(action);
         registered.putExtra(Event.class.getCanonicalName(), event);
         // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP with
         // SINGLE_TOP reuses an AlarmActivity already at the top instead of stacking another.
         registered.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
			     Intent.FLAG_ACTIVITY_SINGLE_TOP | 
			     Intent.FLAG_ACTIVITY_NEW_TASK);
         
         context.startActivity(registered);
     }   
    }
}
