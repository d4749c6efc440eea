/*
 * Scales and fades each item by how far its horizontal center lies from the RecyclerView's middle,
 * so the centered item gets maxScale and items further out shrink toward minScale.
 */
package com.zenvira.library.views.carousel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

/**
 * Applies a scale transformation to the center item in a carousel.
 */
public class ScaleCenterItemTransformation extends CarouselItemTransformation
{
    public static final String TAG = "ScaleCenterItemTransformation";
    private float mMinScale = 1.f;
    private float mMaxScale = 1.f;

    public ScaleCenterItemTransformation(float minScale, float maxScale)
    {
        super();

        // Equal values are allowed and give every item the same scale.
        if (minScale > maxScale)
        {
            throw new IllegalArgumentException("minScale is greater than maxScale.");
        }
        if (maxScale < minScale)
        {
            throw new IllegalArgumentException("maxScale is less than minScale.");
        }

        mMinScale = minScale;
        mMaxScale = maxScale;
    }

    /**
     * Returns the gap between the two centers divided by half the parent width plus the item
     * width. For example, a 1000 px parent (middle 500) and a 200 px item at x 600 (middle 700)
     * give 200 / 700 ≈ 0.286.
     */
    private float getDistanceFromCenter(RecyclerView recyclerView, View itemView)
    {
        float parentMiddle = recyclerView.getMeasuredWidth() / 2f;
        float viewMeasuredSize = itemView.getMeasuredWidth();
        float childMiddle = itemView.getX() + (viewMeasuredSize / 2f);

        float greaterValue = Math.max(parentMiddle, childMiddle);
        float lesserValue = Math.min(parentMiddle, childMiddle);
        return (greaterValue - lesserValue) / (parentMiddle + viewMeasuredSize);
    }

    @Override
    public void onTransform(RecyclerView recyclerView, View carouselItemView, int selectedPosition)
    {
        float scale = getDistanceFromCenter(recyclerView, carouselItemView);
        // With minScale 0.5 and maxScale 1, a distance of 0.286 gives 1 − 0.143 ≈ 0.857; a
        // centered item gets maxScale, and the result is then clamped to [minScale, maxScale].
        scale = mMaxScale - (scale * mMinScale);
        if (scale > mMaxScale)
        {
            scale = mMaxScale;
        }
        if (scale < mMinScale)
        {
            scale = mMinScale;
        }

        // The same value sets alpha as well as both scale axes.
        ViewCompat.setAlpha(carouselItemView, scale);
        ViewCompat.setScaleX(carouselItemView, scale);
        ViewCompat.setScaleY(carouselItemView, scale);
    }
}
