/*
 * Reuses the time picker to pick a duration in hours and minutes, always in 24-hour mode, and
 * never lets it rest at zero.
 */
package com.zenvira.library.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import com.zenvira.library.R;

public class DurationPickerDialog extends TimePickerDialog {
    public DurationPickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, true);

        setTitle(R.string.event_set_duration);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Moving to 0:00 bumps the picker to 0:01, and the corrected minute is passed on so the
        // base class sees 1.
        if (hourOfDay == 0 && minute == 0) {
            // Duration must be greater than zero so change to 1 minute if they are setting 0 minute 0 hours
            view.setMinute(1);
            minute = 1;
        }

        super.onTimeChanged(view, hourOfDay, minute);
        // Puts the duration title back after the base class has handled the change.
        setTitle(R.string.event_set_duration);
    }
}
