/*
 * Fits text by trial layout. A change of text or view size sets a flag, and the next onLayout lays
 * the text out with StaticLayout at falling sizes, then applies the first size that fits.
 * mTextSize keeps the size the caller asked for, so each new text starts again from the largest
 * size instead of the last shrunk one.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that shrinks its text, from the max size (or the size it was given) down to no less
 * than the min size, until the text fits its bounds and its max lines. Sizes are in pixels.
 */
public class AutoResizeTextView extends TextView {

    public static final float MIN_TEXT_SIZE = 20;

    /**
     * Requested size in px, updated only by the setTextSize overrides. Fitting never changes it,
     * because fitting calls super.setTextSize directly.
     */
    private float mTextSize;
    /**
     * Zero means no max, so fitting starts from mTextSize.
     */
    private float mMaxTextSize = 0;
    private float mMinTextSize = MIN_TEXT_SIZE;
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    /**
     * Set on a text or size change, and cleared once resizeText has applied a size.
     */
    private boolean mNeedsResize = false;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        mNeedsResize = true;
        // Grow back first, so a shorter text replacing a longer one is not stuck at the smaller
        // size.
        resetTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        mTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mTextSize = getTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Puts the text back to its largest allowed size, so the next fit starts from there.
     */
    public void resetTextSize() {
        float size = mMaxTextSize > 0 ? mMaxTextSize : mTextSize;
        if (size > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || mNeedsResize) {
            // Compound paddings include any drawables beside the text, so these limits are the
            // space the text itself gets.
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    public void resizeText() {
        int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        resizeText(widthLimit, heightLimit);
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        // With no text or no space there is nothing to measure, so the current size and the flag
        // stay as they are.
        if (text == null || text.length() == 0 || height <= 0 || width <= 0) {
            return;
        }

        // A copy, so trial sizes never touch the view's own paint.
        TextPaint paint = new TextPaint(getPaint());
        float targetTextSize = mMaxTextSize > 0 ? mMaxTextSize : mTextSize;
        int maxLines = getMaxLines();

        // Shrink in 2 px steps until the text fits or the min size is reached.
        while (targetTextSize > mMinTextSize) {
            paint.setTextSize(targetTextSize);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
            // A maxLines of zero or less counts as no line limit.
            boolean fits = layout.getHeight() <= height && (maxLines <= 0 || layout.getLineCount() <= maxLines);
            if (fits) {
                break;
            }
            // Example with max 40 and min 20: if 36 is the first size that fits, the tries are 40,
            // 38 and 36. A size of 21 steps to 20, and at the min the loop ends, so the min is
            // applied without a fit check. A start size at or below the min skips the loop and is
            // applied as is.
            targetTextSize = Math.max(targetTextSize - 2, mMinTextSize);
        }

        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        setLineSpacing(mSpacingAdd, mSpacingMult);
        mNeedsResize = false;
    }
}
