/*
 * Enlarges only the item whose adapter position equals the selected position, using one factor for
 * alpha and both scale axes.
 */
package com.zenvira.library.views.carousel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

/**
 * Applies a scale transformation to the selected item in a carousel.
 */
public class ScaleSelectedItemTransformation extends CarouselItemTransformation
{
    public static final String TAG = "ScaleCenterItemTransformation";
    private float mSelectedScale = 1.f;

    public ScaleSelectedItemTransformation(float selectedScale)
    {
        super();

        mSelectedScale = selectedScale;
    }

    @Override
    public void onTransform(RecyclerView recyclerView, View carouselItemView, int selectedPosition)
    {
        // Every other item is set back to 1, so a reused view that was selected before loses its
        // enlargement.
        float scale = 1f;
        if (selectedPosition == recyclerView.getChildAdapterPosition(carouselItemView))
        {
            scale = mSelectedScale;
        }
        ViewCompat.setAlpha(carouselItemView, scale);
        ViewCompat.setScaleX(carouselItemView, scale);
        ViewCompat.setScaleY(carouselItemView, scale);
    }
}
