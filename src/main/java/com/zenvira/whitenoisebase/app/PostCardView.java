/*
 * Draws a postcard bitmap centred in the view, with an optional photo on its left half and up to
 * three handwritten text blocks, and lets the user drag, swipe away or tap the card. initCommon
 * picks the postcard asset, font sizes and pixel spacings from the display width, then builds the
 * paints and a gesture detector. The setters only store content; onDraw loads the photo and builds
 * the text layouts when it first needs them, then caches them. onTouchEvent records drag offsets
 * that onDraw subtracts from the card position. Both the swipe path and the tap path run an exit
 * animation, and when it ends the DismissListener is called.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.zenvira.library.Log;
import com.zenvira.whitenoisebase.R;
import com.zenvira.library.utils.ImageUtils;

import java.io.IOException;
import java.io.InputStream;

public class PostCardView extends View
{
    public static final String TAG = "PostCardView";

    /**
     * Called when an exit animation ends; openURL is true only after a tap on the card and false
     * after a swipe.
     */
    public interface DismissListener
    {
        public void dismissView(boolean openURL);
    }

    private Context mAppContext;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Distance in pixels from the card top to the top of the text area; each width tier in
     * initCommon sets its own value.
     */
    private int mRightTopPadding = 80;
    /**
     * Inset in pixels around the photo and at the left, right and bottom edges of the text area.
     */
    private int mPadding = 15;
    /**
     * Drag distance in pixels, on either axis, at or beyond which releasing the card sends it off
     * screen instead of snapping it back.
     */
    private int mSwipeOffset = 75;
    /**
     * Card background, decoded from assets at its pixel size; onDraw draws it unscaled, so the
     * width tier decides the card size.
     */
    private Bitmap mPostcardImage;
    private Typeface mHandwritingType;

    private String mPostText;
    private String mPostUrl;
    private TextPaint mTextPaint;
    /**
     * Cached layout of mPostText, possibly cut short to fit; setPostText clears it so the next
     * draw rebuilds it.
     */
    private StaticLayout mTextLayout;
    private Rect mTextRect;

    private String mActionText;
    private TextPaint mActionTextPaint;
    /**
     * Built on the first draw that has action text and then reused; setActionText does not clear
     * it.
     */
    private StaticLayout mActionTextLayout;
    private Rect mActionTextRect;

    private String mSubActionText;
    private TextPaint mSubActionTextPaint;
    /**
     * Built on the first draw that has sub-action text and then reused; setSubActionText does not
     * clear it.
     */
    private StaticLayout mSubActionTextLayout;
    private Rect mSubActionTextRect;

    private String mPostImagePath;
    /**
     * Zero means no resource; onDraw checks this before mPostImagePath.
     */
    private int mPostImageResourceId = 0;
    /**
     * Photo drawn into mDstImageRect; when setPostImageBitmap sets it, onDraw skips loading from
     * the resource or the path.
     */
    private Bitmap mPostImage;
    private Rect mDstImageRect;

    /**
     * Where the card was last drawn, shifted by the drag offset; touch hit tests use it, so they
     * match the previous frame.
     */
    private Rect mCardRect;
    private GestureDetectorCompat mDetector;
    private Paint mDebugPaint;

    private DismissListener mDismissListener;

    /**
     * Touch point of the ACTION_DOWN that landed on the card; drag offsets are measured from it.
     */
    private float mDownX = 0;
    private float mDownY = 0;
    /**
     * Whether the current gesture began on the card; moves are ignored when it did not.
     */
    private boolean mTouchOnCard;
    /**
     * Drag displacement as down point minus current point, so dragging right by 100 px gives -100;
     * onDraw subtracts it, which moves the card right.
     */
    private int mOffsetX;
    private int mOffsetY;
    /**
     * True from animation start to animation end; while set, onTouchEvent skips drag handling and
     * taps do nothing.
     */
    private boolean mIsAnimating;

    public PostCardView(Context context) {
        super(context);
        initCommon(context);
    }

    public PostCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public PostCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCommon(context);
    }

    private void initCommon(Context ctx)
    {
        // Only the application context is kept; it serves assets, resources, animations and the
        // gesture detector.
        mAppContext = ctx.getApplicationContext();
        WindowManager wm = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplayMetrics  = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(mDisplayMetrics);

        String image_name = "postcard-small.png";
        int font_size = 15;
        int action_font_size = 14;
        int sub_action_font_size = 13;
        mRightTopPadding = 80;
        mPadding = 15;
        mSwipeOffset = 75;

        // Tiers go by raw pixel width, widest first. For example, a 1080 px wide display matches
        // the 960 tier: fonts 32, 30 and 26, padding 40, text top 220 and swipe threshold 200.
        // Below 640 the small defaults above stay.
        if (mDisplayMetrics.widthPixels >= 1280) {
            image_name = "postcard-xlarge.png";
            font_size = 42;
            action_font_size = font_size - 2;
            sub_action_font_size = font_size - 6;
            mRightTopPadding = 286;
            mPadding = 52;
            mSwipeOffset = 260;
        } else if (mDisplayMetrics.widthPixels >= 960) {
            image_name = "postcard-large.png";
            font_size = 32;
            action_font_size = font_size - 2;
            sub_action_font_size = font_size - 6;
            mRightTopPadding = 220;
            mPadding = 40;
            mSwipeOffset = 200;
        } else if (mDisplayMetrics.widthPixels >= 640) {
            image_name = "postcard-medium.png";
            font_size = 22;
            action_font_size = font_size - 2;
            sub_action_font_size = font_size - 6;
            mRightTopPadding = 110;
            mPadding = 20;
            mSwipeOffset = 100;
        }

        try {
            BitmapFactory.Options bitmap_opts = new BitmapFactory.Options();
            // Keeps the asset at its file's pixel size instead of scaling it for screen density.
            bitmap_opts.inScaled = false;

            String path = image_name;
            InputStream is = mAppContext.getResources().getAssets().open(path);
            mPostcardImage = BitmapFactory.decodeStream(is, null, bitmap_opts);
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "Error opening image: " + e.getMessage());
        }

        // One handwriting typeface is shared by all three paints; only the sizes and colours
        // differ.
        mHandwritingType = Typeface.createFromAsset(mAppContext.getAssets(), "fonts/handwriting.ttf");

        mTextPaint  = new TextPaint();
        mTextPaint.setTypeface(mHandwritingType);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(font_size);
        mTextPaint.setAntiAlias(true);

        mActionTextPaint  = new TextPaint();
        mActionTextPaint.setTypeface(mHandwritingType);
        mActionTextPaint.setColor(Color.BLUE);
        mActionTextPaint.setTextSize(action_font_size);
        mActionTextPaint.setAntiAlias(true);

        mSubActionTextPaint  = new TextPaint();
        mSubActionTextPaint.setTypeface(mHandwritingType);
        mSubActionTextPaint.setColor(Color.BLUE);
        mSubActionTextPaint.setTextSize(sub_action_font_size);
        mSubActionTextPaint.setAntiAlias(true);

        mDebugPaint = new Paint();
        mDebugPaint.setColor(Color.RED);

        mTextRect = new Rect();
        mActionTextRect  = new Rect();
        mSubActionTextRect = new Rect();
        mDstImageRect = new Rect();
        mCardRect = new Rect();

        // The detector only recognises taps; the drag tracking in onTouchEvent runs whenever the
        // detector returns false.
        mDetector = new GestureDetectorCompat(mAppContext, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                // Returning false makes the detector report ACTION_DOWN as unhandled, so
                // onTouchEvent still records the down point; tap detection works either way.
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {

                boolean handled = false;
                int x = (int)motionEvent.getX();
                int y = (int)motionEvent.getY();
                // Only taps inside the card's drawn rectangle count, and that rectangle moves with
                // the drag offset set in onDraw. A tap scales the card out and later asks the
                // listener to open the link. A tap while an out animation runs is ignored.
                if (mCardRect.contains(x, y) && !mIsAnimating) {
                    handled = true;
                    Log.d(TAG, "Tapped card, performing action.");
                    animateOutScale(true);
                }

                return handled;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    /**
     * Clearing the layout makes the next onDraw lay out and truncate the new text again.
     */
    public void setPostText(String text)
    {
        mPostText = text;
        mTextLayout = null;
    }

    public void setPostURL(String url) {
        mPostUrl = url;
    }

    public void setPostImagePath(String image_path) {
        mPostImagePath = image_path;
    }

    public void setPostImageResourceId(int resourceId) {
        mPostImageResourceId = resourceId;
    }

    public void setPostImageBitmap(Bitmap postImageBitmap) {
        mPostImage = postImageBitmap;
    }

    public void setActionText(String text) {
        mActionText = text;
    }

    public void setSubActionText(String text) {
        mSubActionText = text;
    }

    /**
     * Each event goes to the detector first, and a tap on the card is consumed there. Every other
     * event falls through to the drag logic unless an animation is running. Returns true except
     * for action types not listed below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = true;
        if (!mDetector.onTouchEvent(motionEvent) && !mIsAnimating) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int)motionEvent.getX();
                int y = (int)motionEvent.getY();
                // The down point is recorded only when the press starts on the card, so a drag
                // that begins outside never moves it.
                mTouchOnCard = mCardRect.contains(x, y);
                if (mTouchOnCard) {
                    mDownX = motionEvent.getX();
                    mDownY = motionEvent.getY();
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!mTouchOnCard) return true;
                // Offsets are recomputed from the down point on each move rather than accumulated;
                // postInvalidate lets onDraw move the card.
                mOffsetX = (int)(mDownX - motionEvent.getX());
                mOffsetY = (int)(mDownY - motionEvent.getY());
                postInvalidate();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mDownX = 0;
                mDownY = 0;
                // On a small screen the threshold is 75: releasing after dragging left 80 px gives
                // mOffsetX 80, so the card slides out to the left, while a 40 px drag snaps back.
                boolean focusedX = (mOffsetX >= mSwipeOffset || mOffsetX <= -mSwipeOffset);
                boolean focusedY  =(mOffsetY >= mSwipeOffset || mOffsetY <= -mSwipeOffset);
                if (focusedX || focusedY) {
                    animateOutSlide(focusedX, focusedY);
                } else {
                    animateSnapBack();
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                mDownX = 0;
                mDownY = 0;
                // A cancelled gesture always snaps back, whatever the offset.
                animateSnapBack();
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Not animated: clearing the offsets redraws the card at its centred position on the next
     * frame.
     */
    private void animateSnapBack()
    {
        mOffsetX = 0;
        mOffsetY = 0;
        postInvalidate();
    }

    private void animateOutSlide(boolean xaxis, boolean yaxis)
    {
        Animation outAnimX = null;
        Animation outAnimY = null;

        // The offset sign picks the exit side. A negative X offset means the card was dragged
        // right, so it leaves to the right; a negative Y offset means it was dragged down, so it
        // leaves at the bottom.
        if (xaxis) {
            if (mOffsetX < 0) {
                outAnimX = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_right);
            } else {
                outAnimX = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_left);
            }
        }

        if (yaxis) {
            if (mOffsetY < 0) {
                outAnimY = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_bottom);
            } else {
                outAnimY = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_top);
            }
        }

        // mIsAnimating blocks drag handling in onTouchEvent and taps on the card from the start of
        // the animation to its end.
        Animation.AnimationListener sharedListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mIsAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsAnimating = false;
                if (mDismissListener != null) {
                    mDismissListener.dismissView(false);
                }
            }
        };

        // With false, each child keeps its own interpolator, and a diagonal swipe past both
        // thresholds plays both slides together. fillAfter keeps the card at its end position
        // instead of jumping back.
        AnimationSet outAnimSet = new AnimationSet(false);
        outAnimSet.setFillAfter(true);
        outAnimSet.setAnimationListener(sharedListener);

        if (outAnimX != null) {
            outAnimSet.addAnimation(outAnimX);
        }

        if (outAnimY != null) {
            outAnimSet.addAnimation(outAnimY);
        }

        startAnimation(outAnimSet);
    }

    private void animateOutScale(final boolean openLink)
    {
        Animation outAnim = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_scale);
        // fillAfter holds the scaled-out end state, so the card does not reappear before the
        // listener acts.
        outAnim.setFillAfter(true);
        outAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mIsAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsAnimating = false;
                if (mDismissListener != null) {
                    mDismissListener.dismissView(openLink);
                }
            }

        });
        startAnimation(outAnim);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int view_w = getWidth();
        int view_h = getHeight();

        int view_cx = view_w / 2;
        int view_cy = view_h / 2;

        int image_w = mPostcardImage.getWidth();
        int image_h = mPostcardImage.getHeight();

        int image_cx = image_w / 2;
        int image_cy = image_h / 2;

        // Centres the card: a 1080 px view and an 800 px card give image_x 140, and with mOffsetX
        // at -100 the card's left edge becomes 240.
        int image_x = view_cx - image_cx;
        int image_y = view_cy - image_cy;

        mCardRect.left = image_x - mOffsetX;
        mCardRect.top = image_y - mOffsetY;
        mCardRect.right = mCardRect.left + image_w;
        mCardRect.bottom = mCardRect.top + image_h;

        canvas.drawBitmap(mPostcardImage, null, mCardRect, null);

        // The photo box is the card's left half, inset by mPadding on its outer sides and at the
        // centre line.
        mDstImageRect.left = mCardRect.left + mPadding;
        mDstImageRect.top = mCardRect.top + mPadding;
        mDstImageRect.right = mCardRect.left + image_cx - mPadding;
        mDstImageRect.bottom = mCardRect.top + image_h - mPadding;

        // The photo is loaded here because its target size comes from mDstImageRect, which is only
        // known at draw time. If loading fails, mPostImage stays null and loading is tried again
        // on the next draw.
        if (mPostImage == null)
        {
            // A positive resource id takes precedence over a path when both are set.
            if (mPostImageResourceId > 0) {
                mPostImage = ImageUtils.createResizedImage(mAppContext, mPostImageResourceId, new ImageUtils.Size(mDstImageRect.width(), mDstImageRect.height()), 0.5f, 0.5f);
            } else if (mPostImagePath != null && mPostImagePath.length() > 0) {
                mPostImage = ImageUtils.createResizedImage(mPostImagePath, new ImageUtils.Size(mDstImageRect.width(), mDstImageRect.height()), 0.5f, 0.5f);
            }

            if (mPostImage == null) {
                Log.d(TAG, "Postcard photo failed to load from: " + mPostImagePath);
            }
        }

        // Without a photo, the text spans the card width minus padding; with one, it starts at the
        // card's centre line. The top is always mRightTopPadding below the card top.
        int text_left = mCardRect.left + mPadding;
        int text_right = mCardRect.left + image_w - mPadding;
        int text_top = mCardRect.top + mRightTopPadding;
        int text_bottom = mCardRect.top + image_h - mPadding;

        if (mPostImage != null)
        {
            text_left = mCardRect.left + image_cx;
            text_right = mCardRect.left + image_w - mPadding;
            canvas.drawBitmap(mPostImage, null, mDstImageRect, null);
        }

        mTextRect.left = text_left;
        mTextRect.top = text_top;
        mTextRect.right = text_left + (text_right - text_left);
        mTextRect.bottom = text_top + (text_bottom - text_top);

        // The blocks are anchored at the bottom: the sub-action sits on text_bottom, and each
        // block takes its height off mTextRect, so the post text gets the remaining space.
        if (mSubActionText != null)
        {
            if (mSubActionTextLayout == null) {
                // The width comes from mTextRect at the first draw; this cached layout is not
                // resized if the photo appears or disappears later.
                mSubActionTextLayout = new StaticLayout(
                        mSubActionText,
                        mSubActionTextPaint,
                        mTextRect.width(),
                        Layout.Alignment.ALIGN_CENTER,
                        1.0f,
                        1.0f,
                        true);
            }

            int sub_action_y = text_bottom - mSubActionTextLayout.getHeight();
            mSubActionTextRect.left = text_left;
            mSubActionTextRect.top = sub_action_y;
            mSubActionTextRect.right = text_left + mSubActionTextLayout.getWidth();
            mSubActionTextRect.bottom = sub_action_y + mSubActionTextLayout.getHeight();

            mTextRect.bottom -= mSubActionTextLayout.getHeight();

            canvas.save();
            canvas.translate(text_left, sub_action_y);
            mSubActionTextLayout.draw(canvas);
            canvas.restore();
        }

        if (mActionText != null)
        {
            if (mActionTextLayout == null) {
                mActionTextLayout = new StaticLayout(
                        mActionText,
                        mActionTextPaint,
                        mTextRect.width(),
                        Layout.Alignment.ALIGN_CENTER,
                        1.0f,
                        1.0f,
                        true);
            }

            int action_y = text_bottom - mActionTextLayout.getHeight();

            // The action sits directly above the sub-action when there is one.
            if (mSubActionTextLayout != null) {
                action_y -= mSubActionTextLayout.getHeight();
            }

            mActionTextRect.left = text_left;
            mActionTextRect.top = action_y;
            mActionTextRect.right = text_left + mActionTextLayout.getWidth();
            mActionTextRect.bottom = action_y + mActionTextLayout.getHeight();

            mTextRect.bottom -= mActionTextLayout.getHeight();

            canvas.save();
            canvas.translate(text_left, action_y);
            mActionTextLayout.draw(canvas);
            canvas.restore();
        }

        if (mPostText != null)
        {
            // Truncation runs only when the layout has been cleared, so the fitted text is reused
            // across frames.
            if (mTextLayout == null) {
                String text = mPostText;

                // Drop trailing words until the text fits the text area
                while (true) {
                    mTextLayout = new StaticLayout(
                            text,
                            mTextPaint,
                            mTextRect.width(),
                            Layout.Alignment.ALIGN_NORMAL,
                            1.0f,
                            1.0f,
                            true);

                    int layout_h = mTextLayout.getHeight();
                    // The fit test is strict: a layout exactly as tall as the area counts as too
                    // tall.
                    if (layout_h < mTextRect.height()) {
                        break;
                    }

                    // Each cut appends "...", so the next last space comes before the previous
                    // kept word and each pass drops one word: "a b c" becomes "a b..." and then
                    // "a...". Once no space is left, the loop keeps the overflowing layout.
                    int index = text.lastIndexOf(" ");
                    if (index < 0) {
                        break;
                    }
                    text = text.substring(0, index);
                    text += "...";
                }
            }

            canvas.save();
            canvas.translate(text_left, text_top);
            mTextLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Returns the smaller of the rounded height and width ratios, so the decoded image stays at
     * least the requested size on one side. For example, 2000 x 1000 requested at 500 x 500 gives
     * ratios 2 and 4, so the result is 2.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        final int heightRatio = Math.round((float) height / (float) reqHeight);
        final int widthRatio = Math.round((float) width / (float) reqWidth);
        final int sampleSize = ((heightRatio < widthRatio) ? heightRatio : widthRatio);
        return (sampleSize);
    }

    /**
     * The listener is read when an exit animation ends, so setting it after the animation starts
     * still takes effect.
     */
    public void setDismissListener(DismissListener listener) {
        mDismissListener = listener;
    }
}
