/*
 * A segmented control button whose default look comes from the tabControlButtonStyle theme
 * attribute.
 */
package com.zenvira.library;

import android.content.Context;
import android.util.AttributeSet;

public class TabControlButton extends SegmentedControlButton {

	public TabControlButton(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.tabControlButtonStyle);
	}

}
