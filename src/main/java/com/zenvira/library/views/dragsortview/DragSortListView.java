/*
 * Turns a ListView row into a floating image that follows the finger, so the row can be moved to a
 * new place. startDrag asks the FloatViewManager for the image, cancels the list's own gesture and
 * stores the source position in srcPos. While srcPos is not -1, every touch event goes to the drag
 * code: it scrolls in the edge bands, moves the image and redraws it in dispatchDraw. ACTION_UP or
 * ACTION_CANCEL calls stopDrag, which turns the finger position into a clamped target row, removes
 * the image and reports the move. setFloatViewManager must be called before any drag can start.
 */
package com.zenvira.library.views.dragsortview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new place. A DragSortController decides when a drag
 * starts and supplies the floating row image; the list moves it with the finger, scrolls near its
 * edges and reports the move to the DropListener when the finger is lifted.
 */
public class DragSortListView extends ListView {

    /**
     * from and to have the header count subtracted, so 0 is the first data row; it is called only
     * on a lift with from differing from to.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    /**
     * location is the image's top-left (x is always 0, y is the finger minus the grab offset);
     * touch is the raw finger point.
     */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point location, Point touch);

        void onDestroyFloatView(View floatView);
    }

    private DropListener dropListener;
    private FloatViewManager floatViewManager;
    /**
     * Read only by startDrag, so turning it off does not end a drag already running.
     */
    private boolean dragEnabled = true;
    /** Auto-scroll speed near the list edges, in pixels per millisecond. */
    private float maxScrollSpeed = 0.5f;

    private View floatView;
    /**
     * -1 means no drag; any other value routes all touch events to the drag code and marks the row
     * being moved.
     */
    private int srcPos = -1;
    private int touchX;
    private int touchY;
    /**
     * Keeps the image at the same offset under the finger as where the row was grabbed, so it does
     * not jump when the drag starts.
     */
    private int floatOffsetY;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setMaxScrollSpeed(float speed) {
        maxScrollSpeed = speed;
    }

    /**
     * Starts dragging the row at the given list position. offsetY is the touch point's distance
     * from the top of the row.
     */
    public boolean startDrag(int position, int x, int y, int offsetY) {
        // A second drag is refused while one is running.
        if (!dragEnabled || floatViewManager == null || srcPos != -1) {
            return false;
        }
        View view = floatViewManager.onCreateFloatView(position);
        if (view == null) {
            return false;
        }
        floatView = view;
        // The image is never added as a child, so it is measured here to the list width with free
        // height, laid out at the origin and drawn by hand.
        floatView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        floatView.layout(0, 0, floatView.getMeasuredWidth(), floatView.getMeasuredHeight());
        // The list's own scroll, click and long-press handling of this gesture ends here.
        MotionEvent cancel = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL, x, y, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        srcPos = position;
        touchX = x;
        touchY = y;
        floatOffsetY = offsetY;
        // Stops parent views from taking over the gesture, for example a scrolling parent.
        requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While dragging, all events are taken from the child rows.
        return srcPos != -1 || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (srcPos == -1) {
            return super.onTouchEvent(ev);
        }
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The bands are the top and bottom sixths: a 600 px list scrolls when the finger
                // is within 100 px of either edge.
                int edge = getHeight() / 6;
                // Each move event scrolls 16 milliseconds' worth of the speed, so 0.5 px/ms gives
                // 8 px, and the result is never less than 1.
                int step = Math.max(1, (int) (maxScrollSpeed * 16));
                if (touchY < edge) {
                    scrollListBy(-step);
                } else if (touchY > getHeight() - edge) {
                    scrollListBy(step);
                }
                floatViewManager.onDragFloatView(floatView, new Point(0, touchY - floatOffsetY), new Point(touchX, touchY));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
        }
        return true;
    }

    private void stopDrag(boolean drop) {
        // When the finger is over no row, a point above the first child picks the first visible
        // row; any other point picks the last visible row.
        int to = pointToPosition(touchX, touchY);
        if (to == INVALID_POSITION) {
            to = touchY < 0 || (getChildCount() > 0 && touchY < getChildAt(0).getTop())
                    ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        int first = getHeaderViewsCount();
        // Clamps to data rows only: with 1 header, 10 items and 1 footer, getCount is 12, so the
        // target stays between 1 and 10.
        int last = getCount() - getFooterViewsCount() - 1;
        to = Math.max(first, Math.min(last, to));
        int from = srcPos;
        floatViewManager.onDestroyFloatView(floatView);
        floatView = null;
        // Drag state is cleared before the listener runs, so a listener that starts another drag
        // is not refused.
        srcPos = -1;
        invalidate();
        if (drop && dropListener != null && from != to) {
            // With one header, a move from row 3 to row 5 is reported as drop(2, 4).
            dropListener.drop(from - first, to - first);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The image is drawn after the children so it sits on top, at the same y that onTouchEvent
        // passed to onDragFloatView.
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(0, touchY - floatOffsetY);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
