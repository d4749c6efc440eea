/*
 * Tints the selected item when it is an ImageView and gives every other ImageView item its earlier
 * filter back; items of other view types are left unchanged. One PorterDuff SRC_ATOP filter built
 * from the tint color is shared by all items, and a per-view map remembers each view's own filter.
 */
package com.zenvira.library.views.carousel;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Updates the carousel selected item color.
 */
public class ColorSelectedItemTransformation extends CarouselItemTransformation
{
    private ColorFilter mTintFilter;
    private int mTintColor;
    private Map<View, ColorFilter> mColorCache;

    public ColorSelectedItemTransformation(int tintColor)
    {
        mTintColor = tintColor;
        mTintFilter = new PorterDuffColorFilter(mTintColor, PorterDuff.Mode.SRC_ATOP);
        mColorCache = new HashMap<>();
    }

    @Override
    public void onTransform(RecyclerView recyclerView, View carouselItemView, int selectedPosition)
    {
        if (carouselItemView instanceof ImageView)
        {
            ImageView imageView = (ImageView) carouselItemView;
            ColorFilter colorFilter = imageView.getColorFilter();

            // The identity check keeps the shared tint out of the cache, so each view's entry
            // holds the last other filter seen on it.
            if (colorFilter != null && colorFilter != mTintFilter)
            {
                // cache old color filter
                mColorCache.put(carouselItemView, colorFilter);
            }

            // The raw adapter position is compared; a view with no cached entry gets null, which
            // clears its filter.
            if (recyclerView.getChildAdapterPosition(carouselItemView) == selectedPosition)
            {
                imageView.setColorFilter(mTintFilter);
            }
            else
            {
                // Put previous color filter back
                imageView.setColorFilter(mColorCache.get(carouselItemView));
            }
        }
    }
}
