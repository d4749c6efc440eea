/*
 * Draws a circular mixing pad on which the user places sounds. Each sound is a PadItem placed from
 * its normalized soundInfo.x/y and sized from soundInfo.radius, drawn as a ring, a thumbnail and,
 * while the engine plays, a glow at the engine's current position for that stream. onDraw fits the
 * background to the view and stores its rectangle and scale, which updateLayout and
 * computeItemRect read to turn normalized values into pixels. Touches go first to a tap detector
 * that reports the item to the listener, then to a pinch detector that scales an item's radius,
 * then to manual pointer tracking that drags items and writes their clamped position back. Each
 * drag move and each pinch step edits SoundInfo in place and then calls applyStreams so the engine
 * picks up the change.
 */
package com.zenvira.whitenoise.app.mixes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenvira.library.Log;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 混音播放视图
 */
public class MixPadView extends View {
    /**
     * Active drags, one TouchPointer per finger that went down on an item; emptied on cancel or
     * while a pinch is in progress.
     */
    private ArrayList pointers;
    /**
     * PadItems in draw order: later entries are painted over earlier ones, and the tap and pinch
     * lookups scan from the end so the topmost item wins.
     */
    private ArrayList items;
    /**
     * Both bitmaps stay null after init, which only reads image bounds; onDraw decodes each on the
     * first draw at the size it is shown.
     */
    private Bitmap cursorBitmap;
    private Bitmap backgroundBitmap;
    /**
     * Recomputed on every draw as the cursor square centered on the background.
     */
    private RectF cursorRect;
    /**
     * Where the background is drawn, in view pixels; set by onDraw and read by every
     * normalized-to-pixel conversion. Until the first draw it holds the image's natural size at
     * the origin.
     */
    private RectF backgroundRect;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private Context context = null;

    /**
     * Background-to-view ratio computed in onDraw; when below 1 it also shrinks the cursor and the
     * requested thumbnail size.
     */
    private float scale = 1.0f;
    /**
     * Natural pixel size of the background image, replaced in init from the decoded bounds.
     */
    private float backgroundWidth = 256;
    private float backgroundHeight = 256;
    private float cursorWidth = 128f;
    private float cursorHeight = 128f;

    private OnSoundClickListener soundClickListener;

    /**
     * Pushes the edited SoundInfo values to the shared engine; called after each drag move and
     * each pinch step.
     */
    private void applyStreams() {
        WhiteNoiseEngine.sharedInstance(context).applyStreams();
    }

    /**
     * State of one finger dragging one item; lastPoint is updated on every move so each move
     * offsets the item by the delta since the previous event.
     */
    private class TouchPointer {
        public PadItem item;
        public int pointerId = 0;
        public PointF downPoint = new PointF();
        public PointF currentPoint = new PointF();
        public PointF itemOrigin = new PointF();
        public PointF lastPoint = new PointF();
    }

    /**
     * One sound on the pad: bounds is the thumbnail square, hitRect the ring whose diameter
     * follows soundInfo.radius, and streamRect with matrix place the glow at the engine's current
     * stream position.
     */
    private class PadItem {
        public int streamIndex = 0;

        public SoundInfo soundInfo;

        RectF hitRect;
        float angle = 0;
        boolean visible = true;
        boolean showGlow = true;
        /**
         * Enlarges the thumbnail while dragged: set to 1.2 on touch down, reset to 1 on release,
         * cancel or pinch.
         */
        float scaleFactor = 1.0f;

        Matrix matrix;
        RectF streamRect;
        RectF bounds;

        Drawable fallbackDrawable;
        Bitmap thumbnail;
        Paint paint;

        Bitmap activeBitmap;
        Bitmap glowBitmap;
        /**
         * From SoundInfoUtils.canPlay; only playable items get the green ring tint and the glow.
         */
        boolean playable = false;

        /**
         * Held in a field so the loader's callback object stays reachable as long as the item is.
         */
        private Target target;

        PadItem(SoundInfo soundInfo, boolean playable) {
            this.playable = playable;
            this.soundInfo = soundInfo;

            hitRect = new RectF();
            bounds = new RectF();
            streamRect = new RectF();
            matrix = new Matrix();

            // Must run before the decodes below, which take their sizes from hitRect and
            // streamRect.
            updateLayout();

            paint = new Paint();
            // SRC_IN keeps the ring bitmap's alpha but paints it solid green; onDraw applies it
            // only while playing and playable.
            paint.setColorFilter(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN));

            // Decoded once at the sizes current now; later layout changes only stretch these
            // bitmaps into the new rects.
            activeBitmap = ImageUtils.decodeBitmapResource(context, R.drawable.mix_pad_active, (int) hitRect.width(), (int) hitRect.height());
            glowBitmap = ImageUtils.decodeBitmapResource(context, R.drawable.mix_pad_glow, (int) streamRect.width(), (int) streamRect.height());

            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Set on success; onDraw prefers this over fallbackDrawable.
                    PadItem.this.thumbnail = bitmap;
                    postInvalidate();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    if (errorDrawable != null) {
                        PadItem.this.fallbackDrawable = errorDrawable;
                        postInvalidate();
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // Placeholder shown until onBitmapLoaded supplies a bitmap or onBitmapFailed
                    // supplies an error drawable.
                    if (placeHolderDrawable != null) {
                        PadItem.this.fallbackDrawable = placeHolderDrawable;
                        postInvalidate();
                    }
                }
            };

            // Requests an 80 px thumbnail, shrunk when the pad is drawn smaller than its image:
            // scale 0.5 gives 40. Before the first draw scale is still 1.
            final float scale = MixPadView.this.scale;
            int targetWidth = 80;
            if (scale < 1.0f) {
                targetWidth = (int) (targetWidth * MixPadView.this.scale);
            }

            SoundInfoUtils.loadThumbnailOfSizeForSceneIntoTarget(new SoundScene(soundInfo), targetWidth, true, target);
        }

        /**
         * Frees only the two bitmaps this item decoded; thumbnail and fallbackDrawable come from
         * the loader and are left alone.
         */
        public void recycleBitmaps() {
            if (activeBitmap != null) {
                if (!activeBitmap.isRecycled()) {
                    activeBitmap.recycle();
                }
                activeBitmap = null;
            }

            if (glowBitmap != null) {
                if (!glowBitmap.isRecycled()) {
                    glowBitmap.recycle();
                }
                glowBitmap = null;
            }
        }

        /**
         * Recomputes the item's rectangles, glow angle and matrix from soundInfo, backgroundRect
         * and the engine; called in each draw pass, each drag step and each pinch step, and it
         * writes only this item's fields.
         */
        public synchronized void updateLayout() {
            final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
            final float streamX = soundInfo.x;
            final float streamY = soundInfo.y;
            // Thumbnail square of 80 dp times scaleFactor, so 96 dp while dragged.
            float size = Utils.getPixelsForDensity(context, ITEM_SIZE_DP);
            if (scaleFactor <= 0) {
                // Guard against an invalid scale factor
                scaleFactor = 1.0f;
            }
            size *= scaleFactor;
            bounds = computeItemRect(streamX, streamY, size, bounds);

            // radius is a fraction of the background's half-width: 0.5 on an 800 px wide pad gives
            // 200 px and a 400 px ring. At 20 px or less the ring is hidden and the glow
            // suppressed.
            final float radiusPixels = soundInfo.radius * (backgroundRect.width() / 2.0f);
            final float vizPixels = radiusPixels * 2;
            visible = radiusPixels > MIN_VIZ_SIZE;
            hitRect = computeItemRect(streamX, streamY, vizPixels, hitRect);

            showGlow = radiusPixels > MIN_VIZ_SIZE && playable;

            int streamIndex = soundInfo.streamIndex;
            // The glow is laid out only for playable items with a stream index of 0 or more;
            // otherwise streamRect, angle and matrix keep their previous values.
            if (playable) {
                if (streamIndex >= 0) {
                    // Positions come from the engine, not soundInfo, so the glow follows whatever
                    // the engine reports for this stream.
                    final float streamCurrentX = engine.getStreamCurrentX(streamIndex);
                    final float streamCurrentY = engine.getStreamCurrentY(streamIndex);

                    final float glowRadius = Utils.getPixelsForDensity(context, GLOW_SIZE);

                    streamRect = computeItemRect(streamCurrentX, streamCurrentY, glowRadius, streamRect);

                    final double dx = (streamRect.left + streamRect.width() / 2.0f) - backgroundRect.centerX();
                    final double dy = (streamRect.top + streamRect.height() / 2.0f) - backgroundRect.centerY();

                    // atan2 gives the direction from the pad center to the glow, and adding pi
                    // turns it to face the center: a glow directly right of center has atan2 0, so
                    // angle is 180 degrees.
                    angle = (float) Math.toDegrees((float) ((float) Math.atan2(dy, dx) + Math.PI));
                    // Moves the glow's center to the origin, rotates it there, then moves it to
                    // streamRect's center, so the bitmap turns about its own center.
                    matrix.reset();
                    matrix.postTranslate(-streamRect.width() / 2.f, -streamRect.height() / 2.f);
                    matrix.postRotate(angle);
                    matrix.postTranslate(streamRect.centerX(), streamRect.centerY());
                }
            }
        }
    }

    public MixPadView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    private float distance(PointF a, PointF b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The center is in the view's own coordinates, as used by drawing and touch events.
     */
    private float getViewCenterX() {
        return (getWidth() / 2.0f);
    }

    private float getViewCenterY() {
        return (getHeight() / 2.0f);
    }

    /**
     * Hit test for a touch down: among items whose thumbnail contains the point, or whose ring
     * shrunk by radius*80 px on each side contains it, returns the one with the nearest thumbnail
     * center, or null. Radius 0.5 shrinks the ring by 40 px per side.
     */
    private PadItem findItemAt(PointF point) {
        PointF centerPoint = new PointF();
        PadItem result = null;
        float distance = -1f;

        for (int i = 0; i < items.size(); ++i) {
            PadItem item = (PadItem) items.get(i);
            float radius = item.soundInfo.radius;

            centerPoint.x = item.bounds.centerX();
            centerPoint.y = item.bounds.centerY();

            float dist = distance(centerPoint, point);
            // A negative distance marks that nothing has matched yet; an item is tested only if
            // its center is closer than the current best.
            if (distance < 0f || dist < distance) {
                if (containsInset(item.bounds, point.x, point.y, 0) || containsInset(item.hitRect, point.x, point.y, (radius * 80.0f))) {
                    distance = dist;
                    result = item;
                }
            }
        }
        return result;
    }

    /**
     * Maps normalized pad coordinates to a square of the given pixel size centered on that point:
     * with the view center at x 500 and an 800 px background, streamX 0.5 gives center 700 and
     * size 80 spans 660 to 740. Fills and returns rect, or a new one when rect is null.
     */
    private RectF computeItemRect(float streamX, float streamY, float size, RectF rect) {
        if (rect == null) {
            rect = new RectF();
        }

        // The view center equals the background center here because onDraw centers the background
        // in the view.
        float streamPixelX = getViewCenterX() + (streamX * backgroundRect.width() / 2.0f);
        float streamPixelY = getViewCenterY() + (streamY * backgroundRect.height() / 2.0f);

        float halfSize = (size / 2.0f);
        streamPixelX -= halfSize;
        streamPixelY -= halfSize;

        rect.left = streamPixelX;
        rect.top = streamPixelY;
        rect.right = streamPixelX + size;
        rect.bottom = streamPixelY + size;
        return rect;
    }

    /**
     * Linear scan; returns null when this pointer id is not dragging an item.
     */
    private TouchPointer findPointerById(int pointerId) {
        for (int i = 0; i < pointers.size(); ++i) {
            final TouchPointer pointer = (TouchPointer) pointers.get(i);
            if (pointer.pointerId == pointerId) {
                return pointer;
            }
        }
        return null;
    }

    /**
     * Ring radius in pixels at or below which an item's ring and glow are not drawn.
     */
    private static final float MIN_VIZ_SIZE = 20f;
    private static final float ITEM_SIZE_DP = 80f;
    /**
     * Glow square size in dp, converted to pixels in updateLayout.
     */
    private static final float GLOW_SIZE = 21;

    private void init(Context ctx) {
        Log.d("MixPadView", "Init MixPadView");
        context = ctx;
        final Resources res = getResources();
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // inScaled off reads the resource's raw pixel size, not a density-scaled one;
        // inJustDecodeBounds makes decodeResource only fill outWidth and outHeight and return
        // null.
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;

        backgroundRect = new RectF();
        backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.mix_pad_background, opts);
        backgroundWidth = opts.outWidth;
        backgroundHeight = opts.outHeight;
        backgroundRect.left = 0;
        backgroundRect.top = 0;
        backgroundRect.right = backgroundWidth;
        backgroundRect.bottom = backgroundHeight;

        cursorRect = new RectF();
        // The same options object is reused, so outWidth and outHeight are overwritten with the
        // cursor's size.
        cursorBitmap = BitmapFactory.decodeResource(res, R.drawable.mix_pad_cursor, opts);
        cursorWidth = opts.outWidth;
        cursorHeight = opts.outHeight;
        cursorRect.left = 0;
        cursorRect.top = 0;
        cursorRect.right = cursorWidth;
        cursorRect.bottom = cursorHeight;

        items = new ArrayList();
        pointers = new ArrayList();

        final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                float x = e.getX();
                float y = e.getY();
                // Scans from the topmost item and checks bounds and hitRect with no inset, unlike
                // findItemAt; with no listener set, no item consumes the tap.
                for (int i = items.size() - 1; i >= 0; --i) {
                    PadItem item = (PadItem) items.get(i);
                    if (item.bounds.contains(x, y) || item.hitRect.contains(x, y)) {
                        if (soundClickListener != null) {
                            soundClickListener.onSoundClick(item.soundInfo);
                            return true;
                        }
                    }
                }
                return super.onSingleTapConfirmed(e);
            }
        };
        gestureDetector = new GestureDetector(context, gestureListener);

        final ScaleGestureDetector.SimpleOnScaleGestureListener pinchGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            private float focusX = 0;
            private float focusY = 0;
            // Item chosen when the pinch began; null means the current pinch adjusts nothing.
            private PadItem scalingItem;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (scalingItem != null) {
                    // Step factors compound per event: radius 0.4 with a step factor of 1.1
                    // becomes 0.44, and the ring follows through updateLayout.
                    scalingItem.soundInfo.radius *= detector.getScaleFactor();
                    scalingItem.updateLayout();
                    applyStreams();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();

                // Find the topmost item under the focus point
                for (int i = items.size() - 1; i >= 0; --i) {
                    PadItem item = (PadItem) items.get(i);
                    // A negative inset grows the thumbnail square by 60 px on each side, so a
                    // pinch centered just off an item still selects it.
                    if (containsInset(item.bounds, focusX, focusY, -60)) {
                        scalingItem = item;
                        return true;
                    }
                }

                // Returning false tells the detector not to begin this scale gesture.
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                focusX = 0;
                focusY = 0;
                scalingItem = null;
            }
        };
        scaleDetector = new ScaleGestureDetector(context, pinchGestureListener);
    }

    /**
     * Replaces all items: the old ones have their decoded bitmaps recycled first, and a null or
     * empty list leaves the pad empty.
     */
    public void setSounds(List sounds) {
        clearItems();
        if (sounds != null) {
            if (sounds.size() != 0) {
                for (int i = 0; i < sounds.size(); ++i) {
                    SoundInfo sound = (SoundInfo) sounds.get(i);
                    // Each new item starts its thumbnail load and decodes its ring and glow at the
                    // current backgroundRect size.
                    PadItem item = new PadItem(sound, SoundInfoUtils.canPlay(context, sound));
                    items.add(item);
                }

                postInvalidate();
                return;
            }
        }

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        float viewWidth = getWidth();
        if (viewWidth <= 0) {
            viewWidth = canvas.getWidth();
        }
        float viewHeight = getHeight();
        if (viewHeight <= 0) {
            viewHeight = canvas.getHeight();
        }
        float drawWidth = viewWidth;
        float drawHeight = viewHeight;

        // Fits the background to the shorter side: a 1080x1920 view with a 540 px wide image gives
        // scale 2, so the image is drawn 1080 wide and centered vertically.
        if (viewWidth > viewHeight) {
            scale = viewHeight / backgroundHeight;
            if (scale <= 0) {
                scale = 1.0f;
            }
            drawWidth = scale * backgroundWidth;
            drawHeight = viewHeight;
        } else {
            scale = viewWidth / backgroundWidth;
            if (scale <= 0) {
                scale = 1.0f;
            }
            drawHeight = scale * backgroundHeight;
            drawWidth = viewWidth;
        }

        // Centers the drawn background; backgroundRect then drives every item position below and
        // in touch handling.
        float left = (viewWidth / 2) - (drawWidth / 2);
        float top = (viewHeight / 2) - (drawHeight / 2);

        backgroundRect.left = left;
        backgroundRect.top = top;
        backgroundRect.right = left + drawWidth;
        backgroundRect.bottom = top + drawHeight;

        // The first draw decodes the image at the size shown now; later size changes only stretch
        // this bitmap.
        if (backgroundBitmap == null) {
            backgroundBitmap = ImageUtils.decodeBitmapResource(context, R.drawable.mix_pad_background, (int) drawWidth, (int) drawHeight);
        }

        float drawCursorWidth = cursorWidth;
        float drawCursorHeight = cursorHeight;
        // The cursor shrinks with the pad but never grows past its natural size.
        if (scale < 1.0f) {
            drawCursorWidth = drawCursorWidth * scale;
            drawCursorHeight = drawCursorHeight * scale;
        }
        left = backgroundRect.centerX() - (drawCursorWidth / 2);
        top = backgroundRect.centerY() - (drawCursorHeight / 2);
        cursorRect.left = left;
        cursorRect.top = top;
        cursorRect.right = left + drawCursorWidth;
        cursorRect.bottom = top + drawCursorHeight;

        if (cursorBitmap == null) {
            cursorBitmap = ImageUtils.decodeBitmapResource(context, R.drawable.mix_pad_cursor, (int) drawCursorWidth, (int) drawCursorHeight);
        }

        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, null, backgroundRect, null);
        }

        if (cursorBitmap != null) {
            canvas.drawBitmap(cursorBitmap, null, cursorRect, null);
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        boolean playing = engine.isPlaying();

        // Three passes put every ring under every thumbnail and every glow over both; each pass
        // refreshes layout from the current soundInfo and engine state.
        for (int i = 0; i < items.size(); ++i) {
            PadItem item = (PadItem) items.get(i);
            item.updateLayout();

            if (item.visible && item.activeBitmap != null) {
                Paint strokePaint = null;
                // Rings are tinted green only while the engine plays and the sound can play;
                // otherwise they are drawn with no paint.
                if (playing && item.playable) {
                    strokePaint = item.paint;
                }

                canvas.drawBitmap(item.activeBitmap, null, item.hitRect, strokePaint);
            }
        }

        for (int i = 0; i < items.size(); ++i) {
            PadItem item = (PadItem) items.get(i);
            item.updateLayout();
            if (item.thumbnail != null) {
                canvas.drawBitmap(item.thumbnail, null, item.bounds, null);
            } else if (item.fallbackDrawable != null) {
                item.fallbackDrawable.setBounds((int) item.bounds.left, (int) item.bounds.top, (int) item.bounds.right, (int) item.bounds.bottom);
                item.fallbackDrawable.draw(canvas);
            }
        }

        for (int i = 0; i < items.size(); ++i) {
            PadItem item = (PadItem) items.get(i);
            item.updateLayout();
            if (item.showGlow && playing && item.glowBitmap != null) {
                canvas.drawBitmap(item.glowBitmap, item.matrix, null);
            }
        }

    }

    /**
     * Tests the point against rect shrunk by inset on each side, where a negative inset grows it;
     * the rect is changed in place and then restored.
     */
    private boolean containsInset(RectF rect, float x, float y, float inset) {
        if (rect == null) {
            return false;
        }
        rect.inset(inset, inset);
        boolean contains = rect.contains(x, y);
        rect.inset(-inset, -inset); // Revert the change.
        return contains;
    }

    /**
     * Keeps a point inside the unit circle by projecting it onto the rim along its own angle: (3,
     * 4) has length 5 and becomes (0.6, 0.8); points inside are copied unchanged.
     */
    private PointF clampToUnitCircle(float x, float y, PointF point) {
        if (point == null) {
            point = new PointF();
        }

        float distance = (float) Math.sqrt((x * x) + (y * y));
        if (distance > 1.0f) {
            double rads = (float) Math.atan2(y, x);
            point.x = (float) Math.cos(rads);
            point.y = (float) Math.sin(rads);
        }
        else {
            point.x = x;
            point.y = y;
        }
        return point;
    }

    /**
     * Removes the first entry with this id and reports whether one was found.
     */
    private boolean removePointer(final int pointerId) {
        for (int i = 0; i < pointers.size(); ++i) {
            final TouchPointer pointer = (TouchPointer) pointers.get(i);
            if (pointer.pointerId == pointerId) {
                pointers.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Ends every drag at once: restores each dragged item's normal size, then forgets all
     * pointers.
     */
    private void releasePointers() {
        for (int i = 0; i < pointers.size(); ++i) {
            final TouchPointer pointer = (TouchPointer) pointers.get(i);
            pointer.item.scaleFactor = 1.0f;
            pointer.item.updateLayout();
        }
        pointers.clear();
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap detector sees every event first; the event stops here only if the detector
        // reports it handled.
        if(gestureDetector != null) {
            if(gestureDetector.onTouchEvent(event)) {
                return true;
            }
        }

        if(scaleDetector != null) {
            // While a pinch is in progress all drags are dropped and the event is consumed, so
            // finger moves during a pinch don't drag items.
            boolean scaleHit = scaleDetector.onTouchEvent(event);
            boolean scaleHandling = scaleDetector.isInProgress();
            if(scaleHit && scaleHandling) {
                // Clear any current pointers
                releasePointers();
                return true;
            }
        }

        boolean result = false;

        final int action = event.getActionMasked();
        // Lift of any finger, or cancel: CANCEL first drops every drag, then the lifted pointer's
        // own item is restored and its entry removed.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            if (action == MotionEvent.ACTION_CANCEL) {
                releasePointers();
            }
            final int pointerIndex = event.getActionIndex();
            final int pointerId = event.getPointerId(pointerIndex);
            final TouchPointer pointer = findPointerById(pointerId);
            if (pointer != null) {
                pointer.item.scaleFactor = 1.0f;
                pointer.item.updateLayout();

                removePointer(pointerId);
                postInvalidate();
            }
            result = true;
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            result = false;
            for (int i = 0; i < pointers.size(); ++i) {
                final TouchPointer pointer = (TouchPointer) pointers.get(i);
                if (pointer == null) {
                    continue;
                }

                final int index = event.findPointerIndex(pointer.pointerId);
                if (index == -1) {
                    continue;
                }

                pointer.currentPoint.x = event.getX(index);
                pointer.currentPoint.y = event.getY(index);

                // Offsets by the delta since the previous event rather than from downPoint.
                final float dx = (pointer.currentPoint.x - pointer.lastPoint.x);
                final float dy = (pointer.currentPoint.y - pointer.lastPoint.y);
                pointer.lastPoint.x = pointer.currentPoint.x;
                pointer.lastPoint.y = pointer.currentPoint.y;
                pointer.item.bounds.offset(dx, dy);

                float cx = pointer.item.bounds.centerX();
                float cy = pointer.item.bounds.centerY();

                // Converts the moved center back to coordinates relative to the background's
                // half-size and clamps them to the pad circle; updateLayout then rebuilds bounds
                // from the clamped value, so an item dragged past the rim stays on the rim.
                final PointF point = clampToUnitCircle((cx - this.getViewCenterX()) / (backgroundRect.width() / 2.0f), (cy - getViewCenterY()) / (backgroundRect.height() / 2.0f), null);
                pointer.item.soundInfo.x = point.x;
                pointer.item.soundInfo.y = point.y;
                pointer.item.updateLayout();
                result = true;
            }

            // Runs on every MOVE, even when no item is being dragged.
            applyStreams();
            postInvalidate();
        }
        else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN) {
            int pointerIndex = event.getActionIndex();
            int pointerId = event.getPointerId(pointerIndex);
            final float x = event.getX(pointerIndex);
            final float y = event.getY(pointerIndex);

            final PadItem collision = findItemAt(new PointF(x, y));
            // A first-finger DOWN on empty space returns false, which under standard view dispatch
            // means the rest of that gesture is not sent to this view.
            if (collision != null) {
                TouchPointer ptr = new TouchPointer();
                ptr.pointerId = pointerId;
                ptr.item = collision;
                ptr.item.scaleFactor = 1.2f;
                ptr.downPoint = new PointF(x, y);
                ptr.currentPoint = new PointF(x, y);
                ptr.lastPoint = new PointF(x, y);
                ptr.itemOrigin = new PointF(collision.soundInfo.x, collision.soundInfo.y);

                // Swaps the item with the last one so it draws on top and is found first by the
                // tap and pinch scans; the former last item takes its old slot.
                int pos = items.indexOf(collision);
                if (pos >= 0) {
                    Collections.swap(items, pos, items.size() - 1);
                }

                pointers.add(ptr);
                result = true;
            }
        } else {
            // Other actions fall back to View's default handling.
            result = super.onTouchEvent(event);
        }

        return result;
    }

    /**
     * Recycles each item's decoded bitmaps, then drops all items.
     */
    public void clearItems() {
        for (int i = 0; i < items.size(); ++i) {
            final PadItem item = (PadItem) items.get(i);
            item.recycleBitmaps();
        }
        items.clear();
    }

    /**
     * Recomputes every item's layout and requests a redraw.
     */
    public synchronized void refreshItems() {
        if (items == null) {
            return;
        }

        for (int i = 0; i < items.size(); ++i) {
            PadItem item = (PadItem) items.get(i);
            item.updateLayout();
        }

        postInvalidate();
    }

    /**
     * Receives the SoundInfo of the tapped item; while no listener is set, taps are not consumed.
     */
    public interface OnSoundClickListener {
        void onSoundClick(SoundInfo sound);
    }

    public void setOnSoundClickListener(OnSoundClickListener soundClickListener) {
        this.soundClickListener = soundClickListener;
    }
}
