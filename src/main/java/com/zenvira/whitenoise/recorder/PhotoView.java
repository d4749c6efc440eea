/*
 * Image view that overlays a draggable focus marker on the shown picture and tracks the marker's
 * centre as fractions from 0 to 1 of the picture's on-screen rectangle. onLayout computes that
 * rectangle by fitting the drawable's intrinsic size inside the view, then re-places the marker
 * from the stored fractions. Touches move the marker while it is visible, and moveFocusTo clamps
 * it inside the rectangle and writes the fractions through setFocusX and setFocusY, which report
 * to the listener. While the crosshair is hidden, which is the default, touches go straight to
 * ImageView.
 */
package com.zenvira.whitenoise.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    /**
     * Callbacks for the owner: onFocusChanged receives both fractions, and onLayoutChanged fires
     * when a layout pass reports a change.
     */
    public interface PhotoUpdateListener
    {
        public abstract void onFocusChanged(float fx, float fy);
        public abstract void onLayoutChanged();
    }

    private Bitmap focusBitmap;
    private Paint paint;
    /**
     * viewBounds is the picture's displayed rectangle in view coordinates; bitmapBounds is where
     * the marker bitmap is drawn and always keeps the bitmap's pixel size.
     */
    private RectF viewBounds;
    private RectF bitmapBounds;

    // Focus Point
    private float focusX = 0.5f;
    private float focusY = 0.5f;

    // Events
    private float touchStartX = 0;
    private float touchStartY = 0;
    private boolean dragging = false;
    private boolean dragMoved = false;
    private boolean crosshairHidden = true;

    // Callback listener
    private PhotoUpdateListener listener;

    public PhotoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    private void init(Context context)
    {
        // The resource must be a BitmapDrawable or the cast throws; its pixel size fixes the size
        // of the marker.
        Drawable drawable = context.getResources().getDrawable(com.zenvira.whitenoise.library.R.drawable.recording_focus);
        BitmapDrawable bd = (BitmapDrawable)drawable;
        focusBitmap = bd.getBitmap();
        bitmapBounds = new RectF(0, 0, focusBitmap.getWidth(), focusBitmap.getHeight());
        viewBounds = new RectF(0, 0, 0, 0);
        paint = new Paint();
        paint.setColor(Color.RED);
    }

    /**
     * Centres the marker on (x, y), pushes it back inside viewBounds one edge at a time, then
     * stores its centre as fractions. Example: with viewBounds left at 100 and width 400, and a
     * marker 40 wide, x = 110 gives left 90, which is clamped to 100; the centre is then 120, so
     * focusX = 20 / 400 = 0.05. Because the marker has a size, the fractions never reach 0 or 1.
     * Each setter notifies the listener, so one move fires onFocusChanged twice, and the first
     * call carries the old focusY.
     */
    private void moveFocusTo(float x, float y)
    {
        bitmapBounds.offsetTo(x - (bitmapBounds.width() / 2),
                              y - (bitmapBounds.height() / 2));

        if (bitmapBounds.left <= viewBounds.left)
        {
            bitmapBounds.offsetTo(viewBounds.left, bitmapBounds.top);
        }
        if (bitmapBounds.right >= viewBounds.right)
        {
            bitmapBounds.offsetTo(viewBounds.right - bitmapBounds.width(), bitmapBounds.top);
        }
        if (bitmapBounds.top <= viewBounds.top)
        {
            bitmapBounds.offsetTo(bitmapBounds.left, viewBounds.top);
        }
        if (bitmapBounds.bottom >= viewBounds.bottom)
        {
            bitmapBounds.offsetTo(bitmapBounds.left, viewBounds.bottom - bitmapBounds.height());
        }

        setFocusX((bitmapBounds.centerX() - viewBounds.left) / viewBounds.width());
        setFocusY((bitmapBounds.centerY() - viewBounds.top) / viewBounds.height());
    }

    public float getFocusX()
    {
        return focusX;
    }

    public float getFocusY()
    {
        return focusY;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (!crosshairHidden)
        {
            canvas.drawBitmap(focusBitmap, null, bitmapBounds, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (changed && listener != null)
        {
            listener.onLayoutChanged();
        }

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        float imageWidth = getDrawable().getIntrinsicWidth();
        float imageHeight = getDrawable().getIntrinsicHeight();

        // Fits the image inside the view while keeping its aspect ratio. Example: for a 1000 by
        // 800 view and a 2000 by 1000 image, 0.8 is not <= 0.5, so height becomes 1000 * 1000 /
        // 2000 = 500 and the rectangle is 1000 by 500.
        if (height / imageHeight <= width / imageWidth)
        {
            width = height * imageWidth / imageHeight;
        }
        else
        {
            height = width * imageHeight / imageWidth;
        }

        // The fitted rectangle is centred in the view. With an 800-high view and a height of 500,
        // top is 400 - 250 = 150 and bottom is 650.
        int xOffset = (getWidth() / 2);
        viewBounds.left = xOffset - (width / 2);
        viewBounds.right = xOffset + (width / 2);

        int yOffset = (getHeight() / 2);
        viewBounds.top = yOffset - (height / 2);
        viewBounds.bottom = yOffset + (height / 2);

        // Re-places the marker from the stored fractions so it keeps its relative spot after a
        // size change.
        float relx = (focusX * viewBounds.width());
        float rely = (focusY * viewBounds.height());
        moveFocusTo(viewBounds.left + relx, viewBounds.top + rely);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (crosshairHidden)
        {
            return super.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            touchStartX = event.getX();
            touchStartY = event.getY();

            // A drag starts only when the press lands inside the picture rectangle.
            if (viewBounds.contains(touchStartX, touchStartY))
            {
                dragging = true;
                touchStartX = event.getX();
                touchStartY = event.getY();
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (dragging)
            {
                final float curX = event.getX();
                final float curY = event.getY();
                float deltaX = Math.abs(curX - touchStartX);
                float deltaY = Math.abs(curY - touchStartY);
                // Moves under 10 pixels from the press point are ignored. Because the start point
                // is never updated, every move past that threshold repositions the marker.
                if (deltaX >= 10 || deltaY >= 10)
                {
                    dragMoved = true;
                    moveFocusTo(curX, curY);
                    postInvalidate();
                }

                return true; // consume all touch events to prevent other views from updating.
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            boolean isDragging = dragging && dragMoved;

            touchStartX = 0;
            touchStartY = 0;
            dragging = false;
            dragMoved = false;

            if (isDragging)
            {
                // Ignore event and prevent other views from changing this
                return true;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // On release the marker jumps to the release point even when there was no drag, so a
            // simple tap also places it, clamped to the picture.
            final float curX = event.getX();
            final float curY = event.getY();

            moveFocusTo(curX, curY);
            postInvalidate();

            boolean isDragging = dragging && dragMoved;

            touchStartX = 0;
            touchStartY = 0;
            dragging = false;
            dragMoved = false;

            if (isDragging)
            {
                // Ignore event and prevent other views from changing this
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    public void setCrosshairHidden(boolean hidden)
    {
        crosshairHidden = hidden;
        postInvalidate();
    }

    public void setFocusX(float fx)
    {
        if (fx < 0.0f) fx = 0.0f;
        if (fx > 1.0f) fx = 1.0f;
        focusX = fx;
        if (listener != null)
        {
            listener.onFocusChanged(focusX, focusY);
        }
    }

    public void setFocusY(float fy)
    {
        if (fy < 0.0f) fy = 0.0f;
        if (fy > 1.0f) fy = 1.0f;
        focusY = fy;
        if (listener != null)
        {
            listener.onFocusChanged(focusX, focusY);
        }
    }

    public void setPhotoUpdateListener(PhotoUpdateListener listener)
    {
        this.listener = listener;
    }
}
