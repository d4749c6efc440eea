/*
 * Draws one grey dot for each page of the attached ViewPager, in a centred row, with a white dot
 * on top for the current page. The page-change callbacks update currentPage and pageOffset. The
 * snap flag picks which callback moves the white dot: scroll for a smooth slide, selection for a
 * jump. When scrolling goes idle, the dot is set again from the pager in both modes. With no pager
 * or no adapter, nothing is drawn.
 */
package com.zenvira.whitenoise.app.shared.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Row of page dots under a ViewPager; the current page's dot is filled. With snap on, the filled
 * dot jumps when a page is selected instead of following the scroll.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 4 dp in pixels: a density of 2 gives 8 px.
     */
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;
    private float pageOffset;
    private boolean snap;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * context.getResources().getDisplayMetrics().density;
        pageFill.setColor(Color.GRAY);
        fill.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager view) {
        // Giving the same pager again returns early, so the listener is not added twice.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    private int getCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is one dot diameter plus vertical padding; the width takes what the parent
        // allows.
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float spacing = radius * 3;
        // The row is centred: with a width of 300, radius 8 (spacing 24) and 5 dots, the row spans
        // 96 px, so the first centre is at 102 and the last at 198.
        float startX = (getWidth() - spacing * (count - 1)) / 2f;
        float y = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * spacing, y, radius, pageFill);
        }
        // Without snap the position can be fractional: page 1 with offset 0.5 puts the white dot
        // halfway between dots 1 and 2.
        float position = snap ? currentPage : currentPage + pageOffset;
        canvas.drawCircle(startX + position * spacing, y, radius, fill);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // In snap mode scroll progress is ignored, so the dot waits for onPageSelected.
        if (!snap) {
            currentPage = position;
            pageOffset = positionOffset;
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (snap) {
            currentPage = position;
            pageOffset = 0;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Clears any offset left from the scroll and resyncs to the pager's real page once motion
        // stops.
        if (state == ViewPager.SCROLL_STATE_IDLE && viewPager != null) {
            currentPage = viewPager.getCurrentItem();
            pageOffset = 0;
            invalidate();
        }
    }
}
