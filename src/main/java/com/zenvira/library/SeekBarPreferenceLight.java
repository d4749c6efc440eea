/*
 * A SeekBarPreference that inflates a light-styled layout in place of its parent's view.
 */
package com.zenvira.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SeekBarPreferenceLight extends SeekBarPreference {
	private final String TAG = getClass().getName();
	
	public SeekBarPreferenceLight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SeekBarPreferenceLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Logs and returns null if inflation or the RelativeLayout cast fails.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
    	RelativeLayout layout = null;
    	
		try {
			LayoutInflater mInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the preference framework adds the returned view to the
			// parent.
			layout = (RelativeLayout) mInflater.inflate(
					R.layout.seek_bar_preference_light, parent, false);
		} catch (Exception e) {
			Log.e(TAG, "Error creating seek bar preference", e);
		}

		return layout;
    }
}
