/*
 * Draws a circular progress ring as a custom View: a filled disc, a background arc for the
 * unfilled part, a progress arc that starts at the top and runs clockwise, an optional radial
 * marker line and an optional diamond thumb at the progress end. The constructor reads styled
 * attributes into colour and geometry fields and builds one Paint per drawn element; each colour
 * setter rebuilds its Paint and asks for a redraw. onMeasure derives the ring radius and a canvas
 * offset from the view size and gravity, and onDraw uses them after translating the canvas so the
 * ring centre is the origin. Progress and marker are fractions of a turn, turned into degrees by
 * multiplying by 360. Progress, marker progress and both ring colours are saved and restored
 * through a Bundle.
 */
package com.zenvira.library.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.zenvira.library.R;

public class HoloCircularProgressBar extends View {

    private int mBackgroundFillColor;
    private int mProgressBackgroundColor;
    private int mProgressColor;
    /**
     * Marker position as a fraction of a turn; getMarkerRotation multiplies it by 360, so 0.5 puts
     * the marker at the bottom of the ring.
     */
    private float mMarkerProgress;
    private Paint mProgressColorPaint;
    private Paint mMarkerColorPaint;

    // ===========================================================
    // Constants
    // ===========================================================

    public static final String TAG = "HoloCircularProgressBar";

    // ===========================================================
    // Fields
    // ===========================================================

    private boolean mIsInitializing = true;

    private Paint mBackgroundColorPaint = new Paint();
    private Paint mBackgroundFillColorPaint = new Paint();

    /**
     * Ring stroke width in pixels; the constructor makes the thumb radius twice this, and the
     * marker line uses half of it.
     */
    private int mCircleStrokeWidth = 10;

    private float mThumbPosX;
    private float mThumbPosY;
    /**
     * The constructor sets this to twice the stroke width; onMeasure subtracts it from half the
     * smaller side so the thumb and marker fit inside the view.
     */
    private int mThumbRadius = 20;

    /**
     * Square around the ring, centred on the origin of the translated canvas; set in onMeasure.
     */
    private final RectF mCircleBounds = new RectF();

    /**
     * Fraction of a full turn; setProgress stores progress % 1, except that exactly 1 is kept as
     * 1.
     */
    private float mProgress = 0.3f;
    private Paint mThumbColorPaint = new Paint();

    /**
     * Half the smaller view side minus the thumb radius; computed in onMeasure.
     */
    private float mRadius;

    private boolean mIsMarkerEnabled = false;
    private int mHorizontalInset = 0;
    private int mVerticalInset = 0;
    /**
     * Applied at the start of onDraw so that the ring centre, which is (0, 0) in mCircleBounds,
     * lands at the centre of the square placed by gravity.
     */
    private float mTranslationOffsetX;
    private float mTranslationOffsetY;

    /**
     * True when the last setProgress value was above 1; onDraw then paints the progress arc as a
     * full circle and skips the background arc.
     */
    private boolean mOverrdraw = false;
    /**
     * Reused on each draw for the thumb square, so onDraw allocates no RectF.
     */
    private final RectF mSquareRect = new RectF();
    private boolean mIsThumbEnabled = true;
    /**
     * Read from android:gravity with CENTER as default; decides where the square ring sits when
     * the view is not square.
     */
    private final int mGravity;
    
    // ===========================================================
    // Constructors
    // ===========================================================

    public HoloCircularProgressBar(final Context context) {
        this(context, null);
    }

    public HoloCircularProgressBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.circularProgressBarStyle);
    }

    public HoloCircularProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Values come from the layout attributes first, then from the theme style named by
        // defStyle.
        final TypedArray res = context.obtainStyledAttributes(attrs, R.styleable.HoloCircularProgressBar, defStyle, 0);

        this.setProgressColor(res.getColor(R.styleable.HoloCircularProgressBar_progress_color, Color.CYAN));
        this.setProgressBackgroundColor(res.getColor(R.styleable.HoloCircularProgressBar_progress_background_color, Color.MAGENTA));
        // mIsInitializing is still true here, so setProgress does not invalidate.
        this.setProgress(res.getFloat(R.styleable.HoloCircularProgressBar_progress, 0f));
        // setMarkerProgress turns the marker on, but the marker_visible value read below
        // overwrites that flag, so the attribute decides visibility.
        this.setMarkerProgress(res.getFloat(R.styleable.HoloCircularProgressBar_marker_progress, 0.0f));
        this.setWheelSize((int) res.getDimension(R.styleable.HoloCircularProgressBar_stroke_width, 10f));
        this.mIsThumbEnabled = res.getBoolean(R.styleable.HoloCircularProgressBar_thumb_visible, true);
        this.mIsMarkerEnabled = res.getBoolean(R.styleable.HoloCircularProgressBar_marker_visible, true);
        this.mGravity = res.getInt(R.styleable.HoloCircularProgressBar_android_gravity, Gravity.CENTER);

        res.recycle();

        // With the default 10 px stroke the thumb radius becomes 20.
        this.mThumbRadius = mCircleStrokeWidth * 2;

        // The colour setters above built their Paints before setWheelSize ran, so the Paints are
        // rebuilt here with the final stroke width.
        updateBackgroundColor();
        updateMarkerColor();
        updateProgressColor();
        // The fill colour is a fixed opaque grey; no attribute is read for it.
        setBackgroundFillColor(Color.argb(255, 109, 109, 109));
        updateBackgroundFillColor();

        mIsInitializing = false;
    }

    @SuppressLint("NewApi")
    private void computeInsets(final int dx, final int dy) {
        // The layout direction lets Gravity.getAbsoluteGravity turn START and END into LEFT or
        // RIGHT.
        int layoutDirection = getLayoutDirection();
        final int absoluteGravity = Gravity.getAbsoluteGravity(mGravity, layoutDirection);

        // dx is the spare width: LEFT puts none of it before the square, RIGHT puts all of it
        // before, and anything else, including no horizontal gravity, splits it evenly.
        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                mHorizontalInset = 0;
                break;
            case Gravity.RIGHT:
                mHorizontalInset = dx;
                break;
            case Gravity.CENTER_HORIZONTAL:
            default:
                mHorizontalInset = dx / 2;
                break;
        }

        // The same rule applies vertically with dy: TOP, BOTTOM, otherwise centred.
        switch (absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                mVerticalInset = 0;
                break;
            case Gravity.BOTTOM:
                mVerticalInset = dy;
                break;
            case Gravity.CENTER_VERTICAL:
            default:
                mVerticalInset = dy / 2;
                break;
        }
    }


    // -- public
    public float getMarkerProgress() {
        return this.mMarkerProgress;
    }

    public float getProgress() {
        return this.mProgress;
    }

    public int getProgressColor() {
        return this.mProgressColor;
    }

    /**
     * Progress in degrees; 0.25 gives 90, which onDraw uses both as the arc sweep and as the thumb
     * rotation.
     */
    private float getCurrentRotation() {
        return mProgress * 360;
    }

    private float getMarkerRotation() {
        return mMarkerProgress * 360;
    }

    public boolean isMarkerEnabled() {
        return mIsMarkerEnabled;
    }

    public boolean isThumbEnabled() {
        return mIsThumbEnabled;
    }

    public void setBackgroundFillColor(int color) {
        this.mBackgroundFillColor = color;
        updateBackgroundFillColor();
    }

    public void setMarkerEnabled(final boolean enabled) {
        this.mIsMarkerEnabled = enabled;
    }

    /**
     * Setting a marker position always makes the marker visible; no redraw is requested here.
     */
    public void setMarkerProgress(final float progress) {
        this.mIsMarkerEnabled = true;
        this.mMarkerProgress = progress;
    }

    public void setProgress(final float progress) {
        // An equal value returns early, so setting the current value again never invalidates.
        if (progress == this.mProgress) {
            return;
        }

        // Exactly 1 is kept as a full turn rather than wrapping to 0.
        if (progress == 1) {
            this.mOverrdraw = false;
            this.mProgress = 1f;
        } else {
            // Values above 1 wrap: 1.25 stores 0.25 and sets overdraw, so the ring shows a full
            // progress circle while the thumb sits at 90 degrees.
            this.mOverrdraw = progress >= 1f;
            this.mProgress = progress % 1.0f;
        }

        // Invalidation is suppressed while the constructor runs.
        if (!this.mIsInitializing) {
            invalidate();
        }
    }

    /**
     * This colour paints both the unfilled arc and the marker line.
     */
    public void setProgressBackgroundColor(int color) {
        this.mProgressBackgroundColor = color;
        updateMarkerColor();
        updateBackgroundColor();
    }

    public void setProgressColor(final int color) {
        this.mProgressColor = color;
        updateProgressColor();
    }

    /**
     * Thumb and marker flags take effect at the next draw; these setters do not invalidate.
     */
    public void setThumbEnabled(final boolean enabled) {
        this.mIsThumbEnabled = enabled;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected void onDraw(final Canvas canvas) {
        // Moves the origin to the ring centre; all coordinates below, including mCircleBounds and
        // the thumb position, are relative to it.
        canvas.translate(mTranslationOffsetX, mTranslationOffsetY);

        canvas.drawCircle(mCircleBounds.centerX(), mCircleBounds.centerY(), mRadius, mBackgroundFillColorPaint);

        final float currentRotation = getCurrentRotation();
        if (!mOverrdraw) {
            // Draws the unfilled part from 270 degrees (the top), sweeping counter-clockwise by
            // the remaining degrees: progress 0.3 gives rotation 108 and a sweep of -252, which
            // meets the progress arc from the other side.
            canvas.drawArc(mCircleBounds, 270, -(360 - currentRotation), false, mBackgroundColorPaint);
        }

        // The progress arc sweeps clockwise from the top; under overdraw it is a full 360-degree
        // circle.
        canvas.drawArc(mCircleBounds, 270, mOverrdraw ? 360 : currentRotation, false, mProgressColorPaint);

        if (mIsMarkerEnabled) {
            float markerRotation = getMarkerRotation();
            canvas.save();
            // Rotating the canvas moves the fixed point (mRadius, 0) to the marker angle;
            // subtracting 90 makes a marker at 0 point to the top.
            canvas.rotate(markerRotation - 90f);
            // The line is radial and crosses the ring by (mThumbRadius / 2) * 1.4 on each side of
            // the radius, with integer division first: a thumb radius of 20 gives 14 pixels each
            // way.
            canvas.drawLine((float) (mThumbPosX + (mThumbRadius / 2) * 1.4), mThumbPosY, (float) (mThumbPosX - (mThumbRadius / 2) * 1.4),
                    mThumbPosY, mMarkerColorPaint);

            canvas.restore();
        }

        if (isThumbEnabled()) {
            canvas.save();
            canvas.rotate(currentRotation - 90f);
            // The second rotation, about the thumb point, turns the square into a diamond.
            canvas.rotate(45f, mThumbPosX, mThumbPosY);

            // The half side is mThumbRadius / 3 in integer division: 20 gives 6, so the square is
            // 12 pixels wide.
            mSquareRect.left = mThumbPosX - mThumbRadius / 3;
            mSquareRect.right = mThumbPosX + mThumbRadius / 3;
            mSquareRect.top = mThumbPosY - mThumbRadius / 3;
            mSquareRect.bottom = mThumbPosY + mThumbRadius / 3;

            canvas.drawRect(mSquareRect, mThumbColorPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int min = Math.min(width, height);

        // The view keeps the width and height it is given; the ring is drawn in a square of the
        // smaller one, placed by the gravity.
        setMeasuredDimension(width, height);

        final float halfWidth = min * 0.5f;
        // The thumb radius is kept free around the ring so the thumb and marker are not clipped.
        mRadius = halfWidth - mThumbRadius;
        mCircleBounds.set(-mRadius, -mRadius, mRadius, mRadius);

        // cos(0) and sin(0) place the thumb at (mRadius, 0), the 3 o'clock point; onDraw rotates
        // the canvas to move it to the progress angle.
        mThumbPosX = (float) (mRadius * Math.cos(0));
        mThumbPosY = (float) (mRadius * Math.sin(0));

        // dx and dy are the space the square leaves in each direction.
        int dx = width - min;
        int dy = height - min;
        computeInsets(dx, dy);

        // Example: 400 x 300 with a 20-pixel thumb gives min 300, radius 130, dx 100 and dy 0;
        // centred gravity gives insets 50 and 0, so the ring centre is at (200, 150).
        this.mTranslationOffsetX = halfWidth + mHorizontalInset;
        this.mTranslationOffsetY = halfWidth + mVerticalInset;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            // The stored value is already wrapped, so a restore never sets the overdraw state;
            // setProgress also turns the marker on, whatever marker_visible said.
            this.setProgress(bundle.getFloat(INSTANCE_STATE_PROGRESS));
            this.setMarkerProgress(bundle.getFloat(INSTANCE_STATE_MARKER_PROGRESS));
            int color = bundle.getInt(INSTANCE_STATE_PROGRESS_COLOR);
            // Colours bypass their setters and are rebuilt only when they differ from the current
            // ones.
            if (color != mProgressColor) {
                this.mProgressColor = color;
                updateProgressColor();
            }
            color = bundle.getInt(INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR);
            if (color != mProgressBackgroundColor) {
                this.mProgressBackgroundColor = color;
                updateBackgroundColor();
            }
            // The superclass state was saved under its own key and is handed back unwrapped.
            final Parcelable parcelable = bundle.getParcelable(INSTANCE_STATE_SAVEDSTATE);
            super.onRestoreInstanceState(parcelable);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(INSTANCE_STATE_SAVEDSTATE, super.onSaveInstanceState());
        bundle.putFloat(INSTANCE_STATE_PROGRESS, mProgress);
        bundle.putFloat(INSTANCE_STATE_MARKER_PROGRESS, mMarkerProgress);
        bundle.putInt(INSTANCE_STATE_PROGRESS_COLOR, mProgressColor);
        bundle.putInt(INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR, mProgressBackgroundColor);
        return bundle;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    // -- private
    private void setWheelSize(final int dimension) {
        this.mCircleStrokeWidth = dimension;
    }

    private void updateBackgroundColor() {
        // Each update method builds a new anti-aliased Paint from the current colour and
        // mCircleStrokeWidth, so it must run again after the width changes.
        mBackgroundColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundColorPaint.setColor(mProgressBackgroundColor);
        mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
        mBackgroundColorPaint.setStrokeWidth(mCircleStrokeWidth);
        invalidate();
    }

    private void updateBackgroundFillColor() {
        mBackgroundFillColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundFillColorPaint.setColor(this.mBackgroundFillColor);
        invalidate();
    }

    private void updateMarkerColor() {
        mMarkerColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerColorPaint.setColor(mProgressBackgroundColor);
        mMarkerColorPaint.setStyle(Paint.Style.STROKE);
        // The marker line is half the ring stroke, in integer division: 10 gives 5.
        mMarkerColorPaint.setStrokeWidth(mCircleStrokeWidth / 2);
        invalidate();
    }

    private void updateProgressColor() {
        mProgressColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressColorPaint.setColor(mProgressColor);
        mProgressColorPaint.setStyle(Paint.Style.STROKE);
        mProgressColorPaint.setStrokeWidth(mCircleStrokeWidth);

        mThumbColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbColorPaint.setColor(mProgressColor);
        mThumbColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mThumbColorPaint.setStrokeWidth(mCircleStrokeWidth);
        invalidate();
    }

    // Keys for the saved instance state bundle
    private static final String INSTANCE_STATE_SAVEDSTATE = "saved_state";
    private static final String INSTANCE_STATE_PROGRESS = "progress";
    private static final String INSTANCE_STATE_PROGRESS_COLOR = "progress_color";
    private static final String INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR = "progress_background_color";
    private static final String INSTANCE_STATE_MARKER_PROGRESS = "marker_progress";
}
