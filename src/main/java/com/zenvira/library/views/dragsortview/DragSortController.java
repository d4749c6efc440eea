/*
 * Watches raw touches on the list. ACTION_DOWN records the point and the position whose handle was
 * hit. Depending on dragInitMode, the drag then starts at once, after vertical movement past the
 * touch slop, or from the long-press callback. hitPos carries the hit between these steps:
 * startDrag consumes it and UP or CANCEL clears it, so a gesture starts at most one drag. As float
 * view manager it snapshots the row into a translucent ImageView and recycles that bitmap when the
 * view is destroyed.
 */
package com.zenvira.library.views.dragsortview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Starts a drag in a DragSortListView when a row is touched on its drag handle (the child view
 * with the given id), either at once (ON_DOWN), on movement (ON_DRAG) or on a long press
 * (ON_LONG_PRESS), and supplies a snapshot of the row as the floating view.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;

    private final DragSortListView listView;
    private final int dragHandleId;
    private final GestureDetector detector;
    private final int touchSlop;
    private int dragInitMode = ON_DOWN;
    /**
     * -1 when no handle was hit or the drag has already started for this gesture.
     */
    private int hitPos = -1;
    private int downX;
    private int downY;

    public DragSortController(DragSortListView listView, int dragHandleId) {
        this.listView = listView;
        this.dragHandleId = dragHandleId;
        this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        this.detector = new GestureDetector(listView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (dragInitMode == ON_LONG_PRESS) {
                    startDrag();
                }
            }
        });
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!listView.isDragEnabled()) {
            return false;
        }
        // Fed every event, including ones that start no drag, so it can time the long press from
        // ACTION_DOWN.
        detector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                hitPos = handleHitPosition(downX, downY);
                if (dragInitMode == ON_DOWN) {
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only vertical distance counts. With a slop of 8 px, a move from y 100 to 109
                // starts the drag, but a move to 108 does not.
                if (dragInitMode == ON_DRAG && Math.abs((int) ev.getY() - downY) > touchSlop) {
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hitPos = -1;
                break;
        }
        // Never consumes the event, so the list keeps its normal touch handling.
        return false;
    }

    private void startDrag() {
        if (hitPos == -1) {
            return;
        }
        View row = listView.getChildAt(hitPos - listView.getFirstVisiblePosition());
        if (row != null) {
            // The last argument is the touch's offset inside the row: a touch at y 340 on a row
            // whose top is 300 gives 40.
            listView.startDrag(hitPos, downX, downY, downY - row.getTop());
        }
        hitPos = -1;
    }

    /** The list position whose drag handle lies under the point, or -1. */
    private int handleHitPosition(int x, int y) {
        int pos = listView.pointToPosition(x, y);
        if (pos == DragSortListView.INVALID_POSITION) {
            return -1;
        }
        View row = listView.getChildAt(pos - listView.getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(dragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return -1;
        }
        Rect rect = new Rect();
        handle.getHitRect(rect);
        View parent = (View) handle.getParent();
        // getHitRect is relative to the handle's parent, so each ancestor's offset is added until
        // the row is reached, then the row's own offset, giving list coordinates. A handle at x 10
        // inside a layout at x 200, in a row at x 0, ends up at x 210.
        while (parent != null && parent != row) {
            rect.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        rect.offset(row.getLeft(), row.getTop());
        return rect.contains(x, y) ? pos : -1;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        // A row scrolled out of view or not yet laid out has nothing to snapshot.
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView image = new ImageView(listView.getContext());
        image.setImageBitmap(bitmap);
        image.setAlpha(0.8f);
        return image;
    }

    @Override
    public void onDragFloatView(View floatView, Point location, Point touch) {
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        if (floatView instanceof ImageView) {
            BitmapDrawable drawable = (BitmapDrawable) ((ImageView) floatView).getDrawable();
            ((ImageView) floatView).setImageDrawable(null);
            drawable.getBitmap().recycle();
        }
    }
}
