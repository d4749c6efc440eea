package com.zenvira.library.views;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvira.library.R;

/**
 * Variation of a SegmentedControlButton with a different appearance.
 **/
public class TabControlButton
        extends SegmentedControlButton {
    public TabControlButton(Context context, AttributeSet attrs) {
        // Same behaviour as SegmentedControlButton, styled from the tabControlButtonStyle theme
        // attribute.
        super(context, attrs, R.attr.tabControlButtonStyle);
    }
}
