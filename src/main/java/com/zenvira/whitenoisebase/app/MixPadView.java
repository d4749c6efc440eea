/*
 * Draws an interactive mixing pad: a background graph scaled to fit the view, a centered figure,
 * and one draggable icon per sound of the current SoundScene, each with optional glow and overlay
 * layers. setScene builds the PadSound list from the scene. onDraw lays out the graph and paints
 * the layers in three passes. onTouchEvent turns finger drags into normalized positions stored
 * back on each sound's SoundInfo, where the graph's half-width and half-height count as 1 and
 * points are clamped to the unit circle. Each move event saves the scene through SettingsStore, so
 * the stored mix follows the user's finger.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.R;
import com.zenvira.whitenoise.library.BitmapLoader;
import com.zenvira.whitenoise.library.SettingsStore;
import com.zenvira.whitenoise.library.SoundInfo;
import com.zenvira.whitenoise.library.SoundScene;

import java.util.ArrayList;
import java.util.Collections;

public class MixPadView extends View
{
	SoundClickListener soundClickListener;
    Context context = null;
    private Resources resources;
	/**
	 * Recomputed on every onDraw as the ratio between the canvas's shorter side and the graph
	 * bitmap's matching side.
	 */
	float scale = 1f;
    /**
     * These defaults are replaced in initView by the bitmap bounds read from the resources.
     */
    private float graphWidth = 700.0f;
    private float graphHeight = 700.0f;
    private float dudeWidth = 52.0f;
    private float dudeHeight = 127.0f;
    /**
     * Holds PadSound objects in draw order: the last entry is drawn on top and is hit-tested
     * first.
     */
    ArrayList sounds;
    /**
     * Holds one PadTouch per active pointer that is currently dragging a sound.
     */
    private ArrayList touches;
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private ScaleGestureDetector scaleDetector;
    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;
    private SoundScene scene;
    private Bitmap mixGraphBitmap;
    private Bitmap dudeBitmap;
    /**
     * Starts at the bitmap bounds and is recomputed in onDraw; its half-width and half-height are
     * the unit used by normalized sound positions.
     */
    RectF graphRect;
    private RectF dudeRect;

    public MixPadView(Context context)
    {
        super(context);
        initView(context);
    }

    public MixPadView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public MixPadView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Points inside or on the unit circle pass through unchanged, and points outside are projected
     * along their angle onto the circle; e.g. (3, 4) has magnitude 5 and becomes (0.6, 0.8). dst
     * is reused when given, otherwise a new PointF is allocated.
     */
    private PointF clampToUnitCircle(float x, float y, PointF dst)
    {
        if(dst == null)
        {
            dst = new PointF();
        }

        float magnitude = (float)Math.sqrt((double)(x * x + y * y));
        if(magnitude > 1.0f)
        {
            float a = (float)Math.atan2((double)y, (double)x);
            dst.x = (float)Math.cos((double)a);
            dst.y = (float)Math.sin((double)a);
        } else
        {
            dst.x = x;
            dst.y = y;
        }
        return dst;
    }

    /**
     * Maps a normalized position to a square of side size centered on it, measured from the view
     * center with graphRect's half extents as the unit; e.g. graph width 1000 in a 1080-wide view
     * with x = 0.5 gives center 540 + 250 = 790. This lines up with the graph only because onDraw
     * centers graphRect in the canvas.
     */
    private RectF computeSoundRect(float x, float y, float size, RectF dst) {
        if(dst == null)
        {
           dst = new RectF();
        }

        float ux = getViewCenterX() + graphRect.width() * x / 2.0f;
        float uy = getViewCenterY() + graphRect.height() * y / 2.0f;
        dst.left = ux - size / 2.0f;
        dst.top = uy - size / 2.0f;
        dst.right = dst.left + size;
        dst.bottom = dst.top + size;
        return dst;
    }

    /**
     * Linear search by pointer id; returns null when that pointer is not dragging a sound.
     */
    private PadTouch findTouch(int pointerId)
    {
        PadTouch found = null;

        for(int i=0; i<touches.size(); i++)
        {
            PadTouch t = (PadTouch) touches.get(i);
            if(t.pointerId == pointerId)
            {
                found = t;
                break;
            }
        }

        return found;
    }

    private void initView(Context myContext)
    {
        Log.d("MixPadView", "Init MixPadView");

        context = myContext;
        resources = getResources();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // With inJustDecodeBounds set, decodeResource fills only outWidth/outHeight and returns no
        // bitmap, so both bitmap fields start null and are decoded later in onDraw at their
        // on-screen size; inScaled false keeps the bounds in raw pixels instead of density-scaled
        // ones.
        options.inJustDecodeBounds = true;
        graphRect = new RectF();

        mixGraphBitmap = BitmapFactory.decodeResource(resources, R.drawable.mix_graph, options);
        graphWidth = options.outWidth;
        graphHeight = options.outHeight;
        graphRect.left = 0.0f;
        graphRect.top = 0.0f;
        graphRect.right = graphWidth;
        graphRect.bottom = graphHeight;

        dudeRect = new RectF();
        // The same options object is reused, so this call overwrites outWidth/outHeight, which is
        // why the graph size was copied out first.
        dudeBitmap = BitmapFactory.decodeResource(resources, R.drawable.mix_dude, options);
        dudeWidth = options.outWidth;
        dudeHeight = options.outHeight;
        dudeRect.left = 0.0f;
        dudeRect.top = 0.0f;
        dudeRect.right = dudeWidth;
        dudeRect.bottom = dudeHeight;

        sounds = new ArrayList();
        touches = new ArrayList();
        gestureListener = new PadGestureListener(this);
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleListener = new PadScaleListener(this);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    /**
     * RectF.inset with a positive amount moves every edge inward, so a positive inflateSize
     * narrows the tested area and a negative one widens it. The second inset restores r, which is
     * the sound's own rect used for drawing. A null rect counts as a miss.
     */
    private boolean hitTest(RectF r, float x, float y, float inflateSize) {

        boolean hit = false;
        if (r != null) {
            r.inset(inflateSize, inflateSize);
            hit = r.contains(x, y);
            r.inset(-inflateSize, -inflateSize);
        }
        return hit;
    }

    /**
     * Removes only the first touch with this id and reports false when none matched.
     */
    private boolean removeTouch(int pointerId)
    {
        boolean success = false;

        for(int i=0; i<touches.size(); i++)
        {
            PadTouch t = (PadTouch) touches.get(i);
            if(t.pointerId == pointerId)
            {
                touches.remove(i);
                success = true;
                break;
            }
        }

        return success;
    }

    /**
     * Does nothing until a non-null scene has been set.
     */
    final void saveScene()
    {
        if(scene != null)
        {
            SettingsStore settings = SettingsStore.getInstance(context);
            settings.saveScene(scene);
        }
    }

    /**
     * Positions are measured from the view center, not graphRect's, both here and in the move
     * handler.
     */
    private float getViewCenterX()
    {
        int w = getWidth();
        return (w / 2f);
    }

    private float getViewCenterY()
    {
        int h = getHeight();
        return (h / 2f);
    }

    /**
     * Each PadSound is released before the list is emptied.
     */
    public void clearSounds()
    {
        for(int i=0; i<sounds.size(); i++)
        {
            PadSound sound = (PadSound) sounds.get(i);
            sound.release();
        }
        sounds.clear();
    }

    /**
     * Existing sounds are cleared before the null check, so a null scene leaves an empty pad while
     * the scene field keeps its previous value. Each SoundInfo becomes a PadSound that is given
     * its index in the scene's array. postInvalidate lets this be called off the UI thread.
     */
    public void setScene(SoundScene s)
    {
        clearSounds();
        if(s == null)
        {
            Log.w("MixPadView", "WARNING: Attempted to load null scene in mix pad!");
            postInvalidate();
            return;
        }

        scene = s;
        SoundInfo soundInfos[] = scene.getSounds();
        int soundCount = soundInfos.length;
        for(int i=0; i<soundCount; i++)
        {
            SoundInfo info = soundInfos[i];
            PadSound sound = new PadSound(this, info, i);
            sounds.add(sound);
        }

        postInvalidate();
    }

    /**
     * Updates every sound and schedules a redraw, after the same fashion as a frame of onDraw.
     */
    public synchronized void refreshSounds()
    {
        if(sounds != null)
        {
            for(int i=0; i<sounds.size(); i++)
            {
                PadSound sound = (PadSound) sounds.get(i);
                sound.update();
            }
            postInvalidate();
        }
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.drawColor(Color.BLACK);

        float desiredHeight = 0;
        float desiredWidth = 0;

        // The graph fills the canvas's shorter dimension and keeps its aspect ratio; e.g. a
        // 1920x1080 canvas with a 700x700 graph gives scale ≈ 1.543, a 1080x1080 graphRect, left =
        // 960 − 540 = 420 and top 0. A zero-sized canvas gives scale 0, which falls back to 1.
        if(canvas.getWidth() > canvas.getHeight())
        {
            // Draw in landscape
            scale = (float)canvas.getHeight() / graphHeight;
            if(scale <= 0.0f)
            {
                scale = 1.0f;
            }

            desiredHeight = canvas.getHeight();
            desiredWidth = scale * graphWidth;

        } else
        {
            // Draw in portrait
            scale = (float)canvas.getWidth() / graphWidth;
            if(scale <= 0.0f)
            {
                scale = 1.0f;
            }

            desiredHeight = scale * graphHeight;
            desiredWidth = canvas.getWidth();
        }

        graphRect.left = (float)canvas.getWidth() / 2.0f - desiredWidth / 2.0f;
        graphRect.top = (float)canvas.getHeight() / 2.0f - desiredHeight / 2.0f;
        graphRect.right = graphRect.left + desiredWidth;
        graphRect.bottom = graphRect.top + desiredHeight;

        // Decoded once at the first computed size; later size changes keep this bitmap, and
        // drawBitmap stretches it into graphRect.
        if(mixGraphBitmap == null)
        {
            mixGraphBitmap = BitmapLoader.decodeScaled(context, R.drawable.mix_graph, (int) desiredWidth, (int) desiredHeight);
        }

        // The figure keeps its natural pixel size unless the graph is shrunk (scale < 1), so it
        // never grows with the graph.
        float scaledDudeWidth = dudeWidth;
        float scaledDudeHeight = dudeHeight;
        if(scale < 1.0f)
        {
            scaledDudeWidth *= scale;
            scaledDudeHeight *= scale;
        }

        dudeRect.left = graphRect.centerX() - scaledDudeWidth / 2.0f;
        dudeRect.top = graphRect.centerY() - scaledDudeHeight / 2.0f;
        dudeRect.right = dudeRect.left + scaledDudeWidth;
        dudeRect.bottom = dudeRect.top + scaledDudeHeight;

        if(dudeBitmap == null)
        {
            dudeBitmap = BitmapLoader.decodeScaled(context, R.drawable.mix_dude, (int)scaledDudeWidth, (int)scaledDudeHeight);
        }

        if(mixGraphBitmap != null)
        {
            canvas.drawBitmap(mixGraphBitmap, null, graphRect, null);
        }

        if(dudeBitmap != null)
        {
            canvas.drawBitmap(dudeBitmap, null, dudeRect, null);
        }

        // Read on every frame: when animation is off, glows are drawn without their paint and
        // overlays are skipped.
        boolean animationEnabled = SettingsStore.getInstance(context).isAnimated();

        PadSound sound;
        int i;

        Paint glowPaint;
        // Three separate passes keep every glow under every icon and every overlay above them;
        // each pass calls update before reading the sound's drawing fields.
        for(i = 0; i < sounds.size(); i++)
        {
            sound = (PadSound)sounds.get(i);
            sound.update();
            if(!sound.glowVisible || sound.glowBitmap == null)
            {
                continue;
            }

            glowPaint = animationEnabled ? sound.glowPaint : null;
            canvas.drawBitmap(sound.glowBitmap, null, sound.glowRect, glowPaint);
        }

        for(i = 0; i < sounds.size(); i++)
        {
            sound = (PadSound)sounds.get(i);
            sound.update();
            if(sound.iconBitmap != null)
            {
                canvas.drawBitmap(sound.iconBitmap, null, sound.hitRect, null);
            }
        }

        for(i=0; i<sounds.size(); i++)
        {
            sound = (PadSound)sounds.get(i);
            sound.update();

            if(!sound.overlayVisible || !animationEnabled || sound.overlayBitmap == null)
            {
                continue;
            }

            // Overlays are placed by their own matrix rather than stretched into a target rect.
            canvas.drawBitmap(sound.overlayBitmap, sound.overlayMatrix, null);
        }
    }

    /**
     * The gesture detector sees each event first, and anything it consumes skips drag handling.
     * While a pinch is in progress, all drags are dropped so the pinch does not move sounds.
     */
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        if(gestureDetector != null && gestureDetector.onTouchEvent(motionEvent))
        {
            // Gesture consumed
            return true;
        }else {
            if (scaleDetector != null) {
                boolean result = scaleDetector.onTouchEvent(motionEvent);
                boolean scaling = scaleDetector.isInProgress();
                if (result && scaling) {
                    // Scaling event in progress
                    // Do not process touch events
                    touches.clear();
                    return true;
                }
            }
        }

        boolean handled = true;

        int action = motionEvent.getActionMasked();
        if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
        {
            int pointerIndex = motionEvent.getActionIndex();
            int pointerId = motionEvent.getPointerId(pointerIndex);
            float x = motionEvent.getX(pointerIndex);
            float y = motionEvent.getY(pointerIndex);
            PadSound touchedSound = null;
            int touchedSoundIndex = -1;

            // Searches from the end of the list so the sound drawn on top wins. A hit is either
            // exactly inside the icon rect or inside the glow rect inset by 80 px on each side.
            for(int i = sounds.size() - 1; i >= 0; i--)
            {
                PadSound sound = (PadSound)sounds.get(i);

                int glowInflateSize = 80;
                int soundRectInflateSize = 0;

                // Check our hit point with our hit test rect
                if(!hitTest(sound.hitRect, x, y, soundRectInflateSize) && !hitTest(sound.glowRect, x, y, glowInflateSize))
                {
                    continue;
                }

                touchedSound = sound;
                touchedSoundIndex = i;
                break;
            }

            // Returning false for ACTION_DOWN makes Android stop delivering the rest of that
            // gesture to this view.
            if(touchedSound == null)
            {
                return false;
            }

            // Separate PointF copies keep the start, current and last points independent when the
            // move handler mutates them; startSoundPoint keeps the sound's normalized position at
            // touch-down.
            PadTouch touch = new PadTouch(this);
            touch.pointerId = pointerId;
            touch.sound = touchedSound;
            touch.startPoint = new PointF(x, y);
            touch.currentPoint = new PointF(x, y);
            touch.lastPoint = new PointF(x, y);
            touch.startSoundPoint = new PointF(touchedSound.info.getX(), touchedSound.info.getY());

            // Draw last in Z order
            Collections.swap(sounds, touchedSoundIndex, sounds.size() - 1);

            touches.add(touch);
        } else
        if(action == MotionEvent.ACTION_MOVE)
        {
            // handled becomes true only if this event carries at least one tracked pointer, but
            // the scene is saved and redrawn either way.
            handled = false;
            for(int i=0; i<touches.size(); i++)
            {
                PadTouch touch = (PadTouch) touches.get(i);
                if(touch == null)
                {
                    continue;
                }

                int moveTouchIndex = motionEvent.findPointerIndex(touch.pointerId);
                if(moveTouchIndex == -1)
                {
                    continue;
                }

                touch.currentPoint.x = motionEvent.getX(moveTouchIndex);
                touch.currentPoint.y = motionEvent.getY(moveTouchIndex);

                // Move the sound by the distance travelled since the last event
                float dx = touch.currentPoint.x - touch.lastPoint.x;
                float dy = touch.currentPoint.y - touch.lastPoint.y;
                touch.lastPoint.x = touch.currentPoint.x;
                touch.lastPoint.y = touch.currentPoint.y;
                touch.sound.hitRect.offset(dx, dy);

                // Convert the new center to graph coordinates, limited to the unit circle
                float centerX = touch.sound.hitRect.centerX();
                float centerY = touch.sound.hitRect.centerY();
                PointF position = clampToUnitCircle((centerX - getViewCenterX()) / (graphRect.width() / 2.0f),
                        (centerY - getViewCenterY()) / (graphRect.height() / 2.0f), null);
                touch.sound.info.setX(position.x);
                touch.sound.info.setY(position.y);
                touch.sound.update();
                handled = true;
            }

            saveScene();
            postInvalidate();
        } else
        if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
        {
            // The pointer id comes from the action index, so on ACTION_UP it is the last finger
            // lifted.
            int pointerIndex = motionEvent.getActionIndex();
            int pointerId = motionEvent.getPointerId(pointerIndex);
            PadTouch touch = findTouch(pointerId);
            if(touch != null)
            {
                touch.sound.update();
                removeTouch(pointerId);
                postInvalidate();
            }
            // A cancelled gesture ends every finger, not only the one at the action index.
            if(action == MotionEvent.ACTION_CANCEL)
                touches.clear();
        } else
        {
            // Other actions fall back to View's default handling.
            handled = super.onTouchEvent(motionEvent);
        }

        return handled;
    }

    public void setOnSoundClickListener(SoundClickListener listener)
    {
        soundClickListener = listener;
    }
}
