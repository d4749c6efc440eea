package com.zenvira.whitenoise.app.shared;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zenvira.library.views.carousel.CarouselAdapter;

/**
 * Moves a ViewPager2 by item index. For a looping CarouselAdapter the index is a source index: the
 * pager moves to the nearest page showing that item.
 */
public class TabSelector {

    private static CarouselAdapter getLoopingAdapter(ViewPager2 pager) {
        RecyclerView.Adapter<?> adapter = pager.getAdapter();
        if (adapter instanceof CarouselAdapter && ((CarouselAdapter) adapter).isLooping()) {
            return (CarouselAdapter) adapter;
        }
        return null;
    }

    public static int getCurrentItem(ViewPager2 pager) {
        CarouselAdapter adapter = getLoopingAdapter(pager);
        if (adapter != null) {
            return adapter.getSourcePosition(pager.getCurrentItem());
        }
        return pager.getCurrentItem();
    }

    public static void setCurrentItem(ViewPager2 pager, int index, boolean smoothScroll) {
        CarouselAdapter adapter = getLoopingAdapter(pager);
        if (adapter != null && adapter.getSourceItemCount() > 0) {
            int count = adapter.getSourceItemCount();
            int current = pager.getCurrentItem();
            int delta = index - adapter.getSourcePosition(current);
            // Take the shorter way round the loop.
            if (delta > count / 2) {
                delta -= count;
            } else if (delta < -count / 2) {
                delta += count;
            }
            pager.setCurrentItem(current + delta, smoothScroll);
        } else {
            pager.setCurrentItem(index, smoothScroll);
        }
    }

    /**
     * Moves without animation. A looping pager is placed near the middle of its range so it can be
     * swiped both ways.
     */
    public static void jumpToItem(ViewPager2 pager, int index) {
        CarouselAdapter adapter = getLoopingAdapter(pager);
        if (adapter != null && adapter.getSourceItemCount() > 0) {
            int count = adapter.getSourceItemCount();
            int middle = Integer.MAX_VALUE / 2;
            pager.setCurrentItem(middle - (middle % count) + index, false);
        } else {
            pager.setCurrentItem(index, false);
        }
    }
}
