package com.zenvira.library;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Base of SeekBarPreferenceLight, which supplies its own view. No other version of this
 * preference is in the code.
 */
public class SeekBarPreference extends Preference {

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
