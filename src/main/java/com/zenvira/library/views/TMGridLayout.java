/*
 * Before each layout pass, the grid moves every child that is not VISIBLE to the end of its child
 * list, keeping the relative order of the visible ones.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

/**
 * Customized GridLayout with better support for child
 * visibility changes after layout.
 **/
public class TMGridLayout extends GridLayout {
    public TMGridLayout(Context context) {
        super(context);
        initCommon();
    }

    public TMGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon();
    }

    public TMGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCommon();
    }

    private void initCommon()
    {

    }

    // Moves children that are not visible to the end of the child list
    private void adjustLayoutForChildVisibility() {
        // Each original child is checked exactly once, so children moved to the end are not
        // checked again. Example: [A gone, B, C] becomes [B, C, A] after three steps.
        for (int index = 0, checked = 0, total = this.getChildCount(); checked < total; ++checked)
        {
            final View view = this.getChildAt(index);
            if (view.getVisibility() != View.VISIBLE)
            {
                int count = this.getChildCount();
                // Once the removal is done, count-1 equals the new child count, so the view is
                // appended at the end. The index stays put because the next child has shifted into
                // it.
                this.removeViewAt(index);
                this.addView(view, count-1);
            }
            else
            {
                ++index;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        adjustLayoutForChildVisibility();
        super.onLayout(changed, left, top, right, bottom);
    }
}
