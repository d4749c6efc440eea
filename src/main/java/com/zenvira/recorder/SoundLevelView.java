/*
 * Draws a horizontal level meter from bar images. Bars up to the current volume are colored green,
 * yellow or red by their distance from a threshold, and one white bar marks a peak position.
 * Callers pass fractions to setValues, which scales them by the bar count that onDraw computes
 * from the view width.
 */
package com.zenvira.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.zenvira.whitenoisebase.R;

public class SoundLevelView extends View {
    public static final String TAG = "SoundLevelView";

    private Drawable mGreen;
    private Drawable mRed;
    private Drawable mYellow;
    private Drawable mWhite;
    private int mThreshold = 0;
    private int mVol = 0;
    private int _max = 0;
    private int mWidth;
    private int mHeight;
    private int bars = 0;
    private Paint mBackgroundPaint;

    /**
     * Bar size comes from the green image's intrinsic size, and the view asks for room for at
     * least 10 bars.
     */
    public SoundLevelView(Context context, AttributeSet as) {
        super(context, as);
        mGreen = context.getResources().getDrawable(R.drawable.greenbar);
        mRed = context.getResources().getDrawable(R.drawable.redbar);
        mYellow = context.getResources().getDrawable(R.drawable.yellowbar);
        mWhite = context.getResources().getDrawable(R.drawable.whitebar);
        mWidth = mGreen.getIntrinsicWidth();
        setMinimumWidth(mWidth * 10);
        mHeight = mGreen.getIntrinsicHeight();
        setMinimumHeight(mHeight);
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.BLACK);
    }

    /**
     * Before the first onDraw, bars is 0 and every value scales to 0. Redraws only when a scaled
     * value changes; e.g. with 40 bars, a volume of 0.5 becomes 20.
     */
    public void setValues(double vol, double thresh, double max) {
        int voli = (int)(bars * vol);
        int threshi = (int)(bars * thresh);
        int maxi = (int)(bars * max);

        if (voli != mVol || threshi != mThreshold || maxi != _max) {
            mVol = voli;
            mThreshold = threshi;
            _max = maxi;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawPaint(mBackgroundPaint);
        Drawable bar;
        int padding = 1;
        // Bar count from the width, e.g. width 299 with 30 px bars gives (299+1)/30 = 10.
        bars = (getWidth() + padding) / mWidth;

        for (int i = 0; i <= mVol; ++i) {
            // With threshold 30, indices up to 20 are green, 21 to 40 are yellow, and higher ones
            // are red.
            if (i <= mThreshold - 10) {
                bar = mGreen;
            } else if (i <= mThreshold + 10) {
                bar = mYellow;
            } else {
                bar = mRed;
            }
            // Bar i spans x from (i-1) to i bar widths, so index 0 lies left of x = 0.
            bar.setBounds((i - 1) * mWidth, 0, i * mWidth, mHeight);
            bar.draw(canvas);
        }

        bar = mWhite;
        bar.setBounds((_max - 1) * mWidth, 0, _max * mWidth, mHeight);
        bar.draw(canvas);
    }
}
