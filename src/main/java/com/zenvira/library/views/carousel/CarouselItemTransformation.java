package com.zenvira.library.views.carousel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Changes how a carousel item looks; CarouselLayoutManager calls it for each laid out item.
 */
public abstract class CarouselItemTransformation
{
    public abstract void onTransform(RecyclerView recyclerView, View carouselItemView, int selectedPosition);
}
