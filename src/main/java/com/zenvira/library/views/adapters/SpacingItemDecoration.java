/*
 * Adds the same offset on all four sides of each item in a RecyclerView.
 */
package com.zenvira.library.views.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int mSpacing;

    public SpacingItemDecoration(int spacing) {
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Apply spacing on all sides.
        outRect.left = mSpacing;
        // Offsets of neighbours add up, so with a spacing of 8 two adjacent items are 16 apart
        // while the outer edges get 8.
        outRect.right = mSpacing;
        outRect.bottom = mSpacing;
        outRect.top = mSpacing;
    }
}
