/*
 * Draws an interactive mix pad for a mix scene: a background graph scaled to fit the canvas's
 * shorter side, a centred figure, and, for each sound, a highlight circle, a thumbnail and a
 * speaker icon rotated toward the centre. Sound positions live in each SoundInfo as coordinates
 * normalised to half the background size, with the view centre as the graph origin; computeRect
 * turns them into pixels. onDraw recomputes scale and backgroundBounds on every frame, and tile
 * positions depend on both. loadScene builds the tiles. Dragging a thumbnail writes a clamped
 * normalised position back into its SoundInfo and pushes the scene to WhiteNoiseEngine.
 */
package com.zenvira.core.app;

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

import com.squareup.picasso.Target;

import common.lib.core.res.R;

import com.zenvira.library.ImageUtils;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MixPadView extends View {

    /**
     * init stores context, which is then used for engine lookups and bitmap decoding; scene is set
     * only by a successful loadScene and is what refreshScene pushes to the engine.
     */
    private Context context = null;    private SoundScene scene;
    /**
     * List order is draw order, so later tiles paint over earlier ones; a touched tile is swapped
     * to the end to bring it to the top.
     */
    ArrayList<SoundTile> sounds;
    private Bitmap backgroundBitmap;
    private RectF backgroundBounds;
    /**
     * Recomputed in every onDraw as the canvas's shorter side divided by the matching graph side;
     * SoundTile also reads it to size thumbnails.
     */
    private float scale = 1.0f;
    /**
     * init replaces these defaults with the graph resource's unscaled pixel size.
     */
    private float graphWidth = 256;
    private float graphHeight = 256;
    private Bitmap figureBitmap;
    private RectF figureBounds;
    /**
     * init replaces these defaults with the figure resource's unscaled pixel size.
     */
    private float figureWidth = 128;
    private float figureHeight = 128;
    // Touch related
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Holds one entry per active pointer that landed on a tile; pointers that miss every tile are
     * not tracked.
     */
    private ArrayList<TouchPoint> touches;
    OnSoundClickListener soundClickListener;

    public interface OnSoundClickListener {
        void onSoundClick(SoundInfo info);
    }

    public MixPadView(Context context) {
        super(context);
        init(context);
    }

    /**
     * computeRect and the drag code use this point as graph coordinate (0, 0).
     */
    private float getViewCenterX() {
        return getWidth() / 2.0f;
    }

    private float getViewCenterY() {
        return getHeight() / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.BLACK);

        float backgroundWidth = 0;
        float backgroundHeight = 0;

        // Fits the graph to the shorter side. Example: a 1080x1920 canvas with a 512x512 graph
        // gives scale 1080/512 ≈ 2.11, a 1080x1080 background, and a top edge at 960 - 540 = 420.
        if (canvas.getWidth() > canvas.getHeight()) {
            scale = canvas.getHeight() / graphHeight;
            // A zero-size canvas, as before layout, would give scale 0, so 1 is used instead.
            if (scale <= 0)
                scale = 1.0f;

            backgroundWidth = graphWidth * scale;
            backgroundHeight = canvas.getHeight();
        } else {
            scale = canvas.getWidth() / graphWidth;
            if (scale <= 0)
                scale = 1.0f;

            backgroundWidth = canvas.getWidth();
            backgroundHeight = graphHeight * scale;
        }

        // Compute background bounds
        backgroundBounds.left = (canvas.getWidth() / 2.0f) - (backgroundWidth / 2.f);
        backgroundBounds.top = (canvas.getHeight() / 2.0f) - (backgroundHeight / 2.f);
        backgroundBounds.right = backgroundBounds.left + backgroundWidth;
        backgroundBounds.bottom = backgroundBounds.top + backgroundHeight;

        // Decoded only on the first draw, at that frame's size; later frames stretch the same
        // bitmap into the new backgroundBounds.
        if (backgroundBitmap == null) {
            backgroundBitmap = ImageUtils.decodeBitmapResource(context, R.drawable.mix_graph, (int) backgroundWidth, (int) backgroundHeight);
        }

        // Compute figure bounds
        float adjustedWidth = figureWidth;
        float adjustedHeight = figureHeight;
        // The figure only shrinks with the view and never grows. Example: 128x128 at scale 0.5
        // gives 64x64, centred on the background.
        float adjustedScale = scale;
        if (adjustedScale < 1.0f) {
            adjustedWidth *= adjustedScale;
            adjustedHeight *= adjustedScale;
        }

        figureBounds.left  = backgroundBounds.centerX() - (adjustedWidth / 2.0f);
        figureBounds.top = backgroundBounds.centerY() - (adjustedHeight / 2.0f);
        figureBounds.right = figureBounds.left + adjustedWidth;
        figureBounds.bottom = figureBounds.top + adjustedHeight;

        if (figureBitmap == null) {
            figureBitmap = ImageUtils.decodeBitmapResource(context, R.drawable.mix_dude, (int) adjustedWidth, (int) adjustedHeight);
        }

        // Draw in background
        if (backgroundBitmap != null)
            canvas.drawBitmap(backgroundBitmap, null, backgroundBounds, null);

        // Draw in figure
        if (figureBitmap != null) {
            canvas.drawBitmap(figureBitmap, null, figureBounds, null);
        }

        // Get engine so the future loops can know if it's playing or not.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        // Read once per frame so that all three passes agree on the playing state.
        boolean playing = engine.isPlaying();

        // Draw in circles
        for (int i = 0; i < sounds.size(); i++) {
            SoundTile tile = sounds.get(i);
            tile.updatePosition();

            if (tile.showCircle && tile.highlightBitmap != null) {
                Paint highlightPaint = null;
                // The green-tinting paint is used only while the engine plays and the sound is
                // playable; otherwise the null paint draws the bitmap in its own colours.
                if (playing && tile.canPlay)
                    highlightPaint = tile.highlightPaint;

                canvas.drawBitmap(tile.highlightBitmap, null, tile.circleBounds, highlightPaint);
            }
        }

        // Draw in thumbnail images
        for (int i = 0; i < sounds.size(); i++) {
            SoundTile tile = sounds.get(i);
            tile.updatePosition();

            // An already decoded thumbnail bitmap is used before the drawable; whichever of the
            // two the thumbnail load has filled gets drawn.
            if (tile.thumbnailBitmap != null) {
                canvas.drawBitmap(tile.thumbnailBitmap, null, tile.thumbBounds, null);
            } else if (tile.thumbnailDrawable != null) {
                tile.thumbnailDrawable.setBounds((int)tile.thumbBounds.left, (int)tile.thumbBounds.top, (int)tile.thumbBounds.right, (int)tile.thumbBounds.bottom);
                tile.thumbnailDrawable.draw(canvas);
            }
        }

        // Draw in speakers
        for (int i = 0; i < sounds.size(); i++) {
            SoundTile tile = sounds.get(i);
            tile.updatePosition();

            if (playing && tile.showSpeaker && tile.speakerBitmap != null) {
                // Position and rotation both come from rotationMatrix; speakerBounds is not passed
                // here.
                canvas.drawBitmap(tile.speakerBitmap, tile.rotationMatrix, null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the gesture detector consumes an event, neither the scale detector nor the drag
        // handling below sees it.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }

        // Let the scale detector see the event before any pointer handling.
        if (scaleDetector != null) {
            boolean scaleResult = scaleDetector.onTouchEvent(event);
            boolean scaleInProgress = scaleDetector.isInProgress();
            // While a pinch is in progress, all tracked drags are dropped so that the pinch does
            // not move tiles.
            if (scaleResult && scaleInProgress) {
                touches.clear();
                return true;
            }
        }

        int action = event.getActionMasked();
        boolean didHandle = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // For POINTER_DOWN, the action index identifies the finger that just went down,
                // not the first finger.
                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);

                // Find the sound at this location (if any).
                SoundTile sound = findSoundAt(new PointF(x, y));
                if (sound != null) {

                    TouchPoint t = new TouchPoint();
                    t.pointerId = pointerId;
                    t.tile = sound;
                    // Enlarges the held tile by 20%; updatePosition applies the size, and UP or
                    // CANCEL resets it to 1.
                    t.tile.scaleFactor = 1.2f;
                    t.startPoint = new PointF(x, y);
                    t.currentPoint = new PointF(x, y);
                    t.lastPoint = new PointF(x, y);
                    t.startPosition = new PointF(sound.info.getXPos(), sound.info.getYPos());
                    didHandle = true;

                    // Lift the image to the top
                    int soundIndex = sounds.indexOf(sound);
                    if (soundIndex >= 0) {
                        // A swap, not a move: the tile that was last takes the touched tile's old
                        // slot, so those two exchange stacking order.
                        Collections.swap(sounds, soundIndex, sounds.size() - 1);
                    }

                    // Missing every tile leaves didHandle false. For ACTION_DOWN, Android then
                    // sends this view no further events of that gesture.
                    touches.add(t);
                }

            } break;

            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < touches.size(); i++) {
                    TouchPoint touch = touches.get(i);
                    if (touch == null)
                        continue;

                    int pointerIndex = event.findPointerIndex(touch.pointerId);
                    if (pointerIndex != -1) {
                        touch.currentPoint.x = event.getX(pointerIndex);
                        touch.currentPoint.y = event.getY(pointerIndex);
                        // Movement is applied as the delta since the last event, so each tile
                        // moves with its own finger when several are down.
                        float offX = touch.currentPoint.x - touch.lastPoint.x;
                        float offY = touch.currentPoint.y - touch.lastPoint.y;
                        touch.lastPoint.x = touch.currentPoint.x;
                        touch.lastPoint.y = touch.currentPoint.y;

                        // Update bounds position
                        touch.tile.thumbBounds.offset(offX, offY);

                        float cx = touch.tile.thumbBounds.centerX();
                        float cy = touch.tile.thumbBounds.centerY();

                        // Normalize to graph (using width/2 and height/2)
                        PointF result = clampToCircle((cx - getViewCenterX()) / (backgroundBounds.width() / 2.f), (cy - getViewCenterY()) / (backgroundBounds.height() / 2.f), null);
                        touch.tile.info.setXPos(result.x);
                        touch.tile.info.setYPos(result.y);

                        touch.tile.updatePosition();

                        didHandle = true;
                    }
                }

                // Update scene
                refreshScene();

                // Redraw
                postInvalidate();
            } break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // A cancel ends every tracked drag at once, restoring each tile's normal size.
                if (action == MotionEvent.ACTION_CANCEL) {
                    for (int i = 0; i < touches.size(); i++) {
                        touches.get(i).tile.scaleFactor = 1.0f;
                        touches.get(i).tile.updatePosition();
                    }
                    touches.clear();
                    postInvalidate();
                    didHandle = true;
                    break;
                }
                // Only the lifted pointer's tile is reset; other fingers keep dragging.
                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);
                TouchPoint touch = findTouch(pointerId);
                if (touch != null) {

                    touch.tile.scaleFactor = 1.0f;
                    touch.tile.updatePosition();

                    removePointer(pointerId);
                    postInvalidate();
                }
                didHandle = true;
            } break;

            default: {
                // Actions not handled above go to View's default handling.
                didHandle = super.onTouchEvent(event);
            }
        }

        return didHandle;
    }

    public void setOnSoundClickListener(OnSoundClickListener listener) {
        soundClickListener = listener;
    }

    /**
     * Per-sound drawing state: bounds, bitmaps and speaker rotation, all recomputed from its
     * SoundInfo and the engine by updatePosition.
     */
    class SoundTile {

        public int index = 0;
        public SoundInfo info;
        Paint highlightPaint;
        Bitmap highlightBitmap;
        Bitmap speakerBitmap;
        Bitmap thumbnailBitmap;
        float rotation = 0;
        boolean showCircle = true;
        boolean showSpeaker = true;
        float scaleFactor = 1;
        boolean canPlay = true;
        RectF circleBounds;
        RectF thumbBounds;
        RectF speakerBounds;
        Matrix rotationMatrix;

        Drawable thumbnailDrawable;
        private Target thumbnailTarget;

        SoundTile(SoundInfo info, boolean canPlay) {
            this.canPlay =canPlay;
            this.info = info;
            circleBounds = new RectF();
            thumbBounds = new RectF();
            speakerBounds = new RectF();
            rotationMatrix = new Matrix();
            // Must run before the decodes below, because the highlight and speaker bitmaps take
            // their sizes from the bounds computed here.
            updatePosition();
            highlightPaint = new Paint();
            highlightPaint.setColorFilter(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN));
            highlightBitmap = ImageUtils.decodeBitmapResource(MixPadView.this.context, R.drawable.mix_highlight_red, (int) circleBounds.width(), (int) circleBounds.height());
            speakerBitmap = ImageUtils.decodeBitmapResource(MixPadView.this.context, R.drawable.mix_speaker, (int) speakerBounds.width(), (int) speakerBounds.height());

            // Load the thumbnail
            SoundScene tempScene = new SoundScene(this.info);
            thumbnailTarget = new ThumbnailTarget(this, MixPadView.this);

            // Reads the view's scale from the last onDraw, or 1 if none has run yet. Example:
            // scale 0.5 gives a 36 px thumbnail instead of 72.
            float density = MixPadView.this.scale;
            int thumbSize = 72;
            if (density < 1.0f) {
                thumbSize = (int)(thumbSize * density);
            }

            SoundInfoUtils.loadThumbnailOfSizeForSceneIntoTarget(MixPadView.this.context, tempScene, thumbSize, true, thumbnailTarget);
        }

        /**
         * Only the highlight and speaker bitmaps are released. Setting them to null makes onDraw
         * skip them.
         */
        public void recycleBitmaps() {
            if (highlightBitmap != null) {
                if (!highlightBitmap.isRecycled())
                    highlightBitmap.recycle();
                highlightBitmap = null;
            }
            if (speakerBitmap != null) {
                if (!speakerBitmap.isRecycled())
                    speakerBitmap.recycle();
                speakerBitmap = null;
            }
        }

        public void updatePosition() {

            // Locks on the tile, so concurrent callers such as onDraw and refreshSounds do not
            // interleave their writes to its bounds and matrix.
            synchronized (this) {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
                // Compute tile position using xy positions
                float xpos = info.getXPos();
                float ypos = info.getYPos();
                float defaultIconSize = Utils.getPixelsForDensity(context, 72.f);
                if (scaleFactor <= 0)
                    scaleFactor = 1.0f;

                // The thumbnail is 72 dp across, times scaleFactor (1.2 while held); a
                // non-positive factor is first reset to 1.
                thumbBounds = computeRect(xpos, ypos, defaultIconSize * scaleFactor, thumbBounds);

                // Compute the circle bounds
                float radius = info.getRadius() * (backgroundBounds.width() / 2.0f);
                showCircle = radius > 20; // If too small then don't show
                circleBounds = computeRect(xpos, ypos, radius * 2.0f, circleBounds);

                showSpeaker = (radius > 20) && canPlay; // No speaker for tiny circles.
                int streamIndex = info.getStreamIndex();
                // The speaker follows the engine's current stream position, not the stored tile
                // position, so it can sit apart from the thumbnail.
                if (canPlay && streamIndex >= 0) {
                    // Compute the speaker bounds current position
                    xpos = engine.getStreamCurrentX(streamIndex);
                    ypos = engine.getStreamCurrentY(streamIndex);
                    float speakerIconSize = Utils.getPixelsForDensity(context, 21.f);
                    speakerBounds = computeRect(xpos, ypos, speakerIconSize, speakerBounds);

                    // Rotate the speaker towards the center
                    double dx = (speakerBounds.left + speakerBounds.width() / 2.0f) - backgroundBounds.centerX();
                    double dy = (speakerBounds.top + speakerBounds.height() / 2.0f) - backgroundBounds.centerY();
                    double angle = (float) Math.atan2(dy, dx);
                    // atan2 gives the direction from the centre out to the speaker; adding π turns
                    // it to face the centre. Example: a speaker directly right of centre gives 0 +
                    // π, a rotation of 180°.
                    angle = (float) (angle + Math.PI);
                    rotation = (float) Math.toDegrees(angle);

                    rotationMatrix.reset();
                    // Step order matters: first centre the icon on the origin, then rotate about
                    // that point, then move it to the speaker's centre.
                    rotationMatrix.postTranslate(-speakerBounds.width() / 2.0f, -speakerBounds.height() / 2.0f);
                    rotationMatrix.postRotate(rotation);
                    rotationMatrix.postTranslate(speakerBounds.centerX(), speakerBounds.centerY());
                }
            }
        }
    }

    // Returns true if the point is within the extent of the rectangle.
    private boolean containsPoint(RectF rect, float x, float y, float extent) {
        if (rect == null)
            return false;

        // A positive extent shrinks the rectangle on every side before the test, and the opposite
        // inset then puts the caller's rect back.
        rect.inset(extent, extent);
        boolean containsPoint = rect.contains(x, y);
        rect.inset(-extent, -extent);
        return containsPoint;
    }

    private class TouchPoint {
        public int pointerId = 0;
        public PointF startPoint = new PointF();
        public PointF currentPoint = new PointF();
        public PointF startPosition = new PointF();
        public PointF lastPoint = new PointF();
        public SoundTile tile;
        public TouchPoint() {

        }
    }

    public MixPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MixPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Releases each tile's bitmaps before dropping the tiles.
     */
    public void clearSounds() {

        for (int i = 0; i < sounds.size(); i++) {
            sounds.get(i).recycleBitmaps();
        }

        sounds.clear();
    }
    public void loadScene(SoundScene nextScene) {

        clearSounds();
        // A null scene or a single sound leaves the pad empty, and the scene field keeps its
        // previous value.
        if (nextScene == null || !nextScene.isMix()) {
            Log.w("MixPadView", "WARNING: Attempted to load an empty scene or a single sound in mix pad!");
            postInvalidate();
            return;
        }

        scene = nextScene;

        List<SoundInfo> allSounds = scene.getAllSounds();
        for (int i = 0; i < allSounds.size(); i++) {
            SoundInfo info = allSounds.get(i);
            // Playability is fixed when the tile is built; it decides the highlight tint and
            // whether a speaker appears.
            boolean canPlay = SoundInfoUtils.canPlay(context, info);
            SoundTile tile = new SoundTile(info, canPlay);
            sounds.add(tile);
        }

        postInvalidate();
    }

    /**
     * Sends the whole scene to the engine, including the SoundInfo objects that drags update
     * through the tiles.
     */
    final void refreshScene() {
        if (scene == null)
            return;

        WhiteNoiseEngine.sharedInstance(context).updateActiveScene(scene);

    }

    private void init(Context context) {

        Log.d("MixPadView", "Init MixPadView");

        this.context = context;

        // Read in bitmaps to get size information
        Resources res = this.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeResource returns null and only fills outWidth/outHeight,
        // so both bitmaps stay null until the first onDraw decodes them. inScaled = false reports
        // the file's own pixel size, not a density-scaled one.
        options.inScaled = false;
        options.inJustDecodeBounds = true;

        // Load background graphic
        backgroundBounds = new RectF();
        backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.mix_graph, options);
        graphWidth = options.outWidth;
        graphHeight = options.outHeight;
        backgroundBounds.left = 0;
        backgroundBounds.top = 0;
        backgroundBounds.right = graphWidth;
        backgroundBounds.bottom = graphHeight;

        // Load figure graphic
        figureBounds = new RectF();
        // The same options object is reused, so the outWidth and outHeight read next belong to the
        // figure.
        figureBitmap = BitmapFactory.decodeResource(res, R.drawable.mix_dude, options);
        figureWidth = options.outWidth;
        figureHeight = options.outHeight;
        figureBounds.left = 0;
        figureBounds.top = 0;
        figureBounds.right = figureWidth;
        figureBounds.bottom = figureHeight;

        sounds = new ArrayList<>();
        touches = new ArrayList<>();

        MixPadGestureListener listener = new MixPadGestureListener(this);
        gestureDetector = new GestureDetector(context, listener);

        MixPadScaleListener simpleOnScaleGestureListener = new MixPadScaleListener(this);
        scaleDetector = new ScaleGestureDetector(context, simpleOnScaleGestureListener);
    }

    /**
     * Locks on the view and recomputes each tile, including speaker positions from the engine.
     * postInvalidate allows the call from any thread.
     */
    public synchronized void refreshSounds() {
        if(sounds == null) {
            return;
        }

        for (int i = 0; i < sounds.size(); i++) {
            SoundTile tile = sounds.get(i);
            tile.updatePosition();
        }
        postInvalidate();
    }

    /**
     * Among the tiles that are hit, picks the one whose thumbnail centre is nearest the touch; on
     * a tie, the earlier tile in the list wins.
     */
    private SoundTile findSoundAt(PointF point) {
        SoundTile best=null;

        PointF center = new PointF();
        float bestDist = -1;
        for (int i = 0; i < sounds.size(); i++) {
            SoundTile tile = sounds.get(i);

            // Shrinks the circle's hit area on each side. Example: radius 0.25 gives 20 px, so
            // only the inner part of the circle counts as a hit.
            float extent = tile.info.getRadius() * 80.0f;

            center.x = tile.thumbBounds.centerX();
            center.y = tile.thumbBounds.centerY();

            float dist = distance(center, point);

            if (bestDist < 0 || dist < bestDist) {
                if (containsPoint(tile.thumbBounds, point.x, point.y, 0) || containsPoint(tile.circleBounds, point.x, point.y, extent)) {
                    bestDist = dist;
                    best = tile;
                }
            }
        }

        return best;
    }

    /**
     * Removes only the first entry with this pointer id, and reports whether one was found.
     */
    private boolean removePointer(int pointer) {
        for (int i = 0; i < touches.size(); i++) {
           TouchPoint p = touches.get(i);
           if (p.pointerId == pointer) {
               touches.remove(i);
               return true;
           }
        }
        return false;
    }

    private TouchPoint findTouch(int pointer) {
        for (int i = 0; i < touches.size(); i++) {
            TouchPoint p = touches.get(i);
            if (p.pointerId == pointer)
                return p;
        }
        return null;
    }

    private float distance(PointF pt1, PointF pt2) {
        float dx = pt1.x - pt2.x;
        float dy = pt1.y - pt2.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * radius is used as the full side length; the square is centred on the mapped point. Example:
     * xpos 0.5, a 1080 px-wide background and view centre x 540 give centre x 810; a size of 144
     * gives left 738 and right 882.
     */
    private RectF computeRect(float xpos, float ypos, float radius, RectF result) {
        
        if (result == null) {
            result = new RectF();
        }

        // Map normalized graph coordinates to view coordinates
        float xoff = backgroundBounds.width() / 2.0f;
        float yoff = backgroundBounds.height() / 2.0f;
        float centerX = getViewCenterX() + (xpos * xoff);
        float centerY = getViewCenterY() + (ypos * yoff);
        float halfRadius = radius / 2.0f;
        result.left = centerX - halfRadius;
        result.top =  centerY - halfRadius;
        result.right = result.left + radius;
        result.bottom = result.top + radius;

        return result;
    }

    /**
     * Points outside the unit circle move onto its edge at the same angle, and points inside are
     * returned unchanged. Example: (2, 0) becomes (1, 0). When result is null, a new point is
     * returned.
     */
    private PointF clampToCircle(float x, float y, PointF result) {

        if (result == null) {
            result = new PointF();
        }

        float length = (float) Math.sqrt((x * x) + (y * y));
        if (length > 1.0f) {
            double angle = (float) Math.atan2(y, x);
            float dx = (float) Math.cos(angle);
            float dy = (float) Math.sin(angle);
            result.x = dx;
            result.y = dy;
        } else {
            result.x = x;
            result.y = y;
        }

        return result;
    }
}
