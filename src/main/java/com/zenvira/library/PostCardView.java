/*
 * Draws a swipeable postcard view: a background card bitmap sized to the screen-width tier, an
 * optional photo in its left half, and handwriting-style post text above centred action and
 * sub-action lines. Setters store content, and onDraw lays everything out relative to the card's
 * current drag offset, caching the StaticLayouts it builds. onTouchEvent passes each event to the
 * gesture detector first; a tap on the card runs a scale-out animation that reports an open
 * action. A drag past the tier threshold slides the card out and reports a plain dismiss, and a
 * shorter drag snaps it back. Both outcomes reach the DismissListener only when the animation
 * ends.
 */
package com.zenvira.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.q;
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

import java.io.InputStream;

public class PostCardView extends View {
	
	/**
	 * Card bounds on screen, rebuilt on every onDraw from the view centre and the drag offset; the
	 * tap and touch handlers hit-test against it.
	 */
	Rect mCardRect;
	/**
	 * Gap from the card's top edge down to where the post text starts.
	 */
	private int mRightTopPadding;
	private int mPadding;
	/**
	 * Minimum drag distance in pixels on either axis that counts as a swipe-out on release.
	 */
	private int mSwipeOffset;
	private String mPostImagePath;
	private String mPostText;
	private String mPostUrl;
	private String mActionText;
	private String mSubActionText;
	private Context mAppContext;
	private Typeface mHandwritingType;
	private float mDownX = 0.0f, mDownY = 0.0f;
	private boolean mTouchOnCard;
	/**
	 * Drag distance as touch-down position minus current position, so positive values mean the
	 * card was pulled left or up.
	 */
	private int mOffsetX, mOffsetY;
	private DisplayMetrics mDisplayMetrics;
	private Bitmap mPostcardImage;
	private Bitmap mPostImage;
	private TextPaint mTextPaint;
	private Paint mDebugPaint;
	private TextPaint mActionTextPaint;
	private TextPaint mSubActionTextPaint;
	private Rect mTextRect;
	private Rect mActionTextRect;
	private Rect mSubActionTextRect;
	/**
	 * Null means the post text is laid out again, with truncation, on the next draw.
	 */
	private StaticLayout mTextLayout;
	private StaticLayout mActionTextLayout;
	private StaticLayout mSubActionTextLayout;
	private Rect mDstImageRect;
	private int mPostImageResourceId = 0;
	public static final String TAG = "PostCardView";
	private String mContentTag;
	private q mDetector;
	DismissListener mDismissListener;
	/**
	 * True from an animation's start until its end; it blocks taps and drags so that a dismiss is
	 * reported only once.
	 */
	boolean mIsAnimating;
	
	/**
	 * Receives the result once a dismiss animation finishes: true after a tap on the card, false
	 * after a swipe.
	 */
	public static interface DismissListener {
		void dismissView(boolean isOpenAction);
	}
	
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
	
	/**
	 * Plays the scale-out animation. setFillAfter keeps the card in its final state until the
	 * listener removes it, and the listener is told whether a link should open.
	 */
	final void animateOutScale(boolean openLink) {
    	Animation anim = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_scale);
    	anim.setFillAfter(true);
    	
    	// Copied into a final local so the anonymous listener can read it.
    	final boolean openLinkForReal = openLink;
    	
    	anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				mIsAnimating = false;
				if (mDismissListener != null) {
					mDismissListener.dismissView(openLinkForReal);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				mIsAnimating = true;
			}
    		
    	});
    	
    	startAnimation(anim);
	}
	
	/**
	 * Slides the card off along each axis whose drag passed the threshold; a diagonal swipe plays
	 * both slides together in one set.
	 */
	private void animateOutSlide(boolean useX, boolean useY) {
		
		Animation xAnimation = null;
		Animation yAnimation = null;
		
		if (useX) {
			// The card leaves in the direction it was dragged. Dragging right gives a negative
			// offset, so pc_out_right is used.
			if (mOffsetX < 0) {
				xAnimation = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_right);
			} else {
				xAnimation = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_left);
			}
		}
		
		if (useY) {
			if (mOffsetY < 0) {
				yAnimation = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_bottom);
			} else {
				yAnimation = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_top);
			}
		}
		
    	// false lets each slide keep its own interpolator. The set's listener fires once, after
    	// all the slides it holds have run.
    	AnimationSet animSet = new AnimationSet(false);
    	animSet.setFillAfter(true);
    	
    	animSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				mIsAnimating = false;
				if (mDismissListener != null) {
					mDismissListener.dismissView(false);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				mIsAnimating = true;
			}
    		
    	});
    	
    	if (xAnimation != null) {
    		animSet.addAnimation(xAnimation);
    	}
    	if (yAnimation != null) {
    		animSet.addAnimation(yAnimation);
    	}
    	
    	startAnimation(animSet);
    	
    }
	
	/**
	 * Moves the card back with no animation: the offsets are cleared and a redraw is queued.
	 */
	private void animateSnapBack() {
    	mOffsetX = 0;
    	mOffsetY = 0;
    	postInvalidate();
	}
	
	/**
	 * Picks a decode sample size as the smaller of the rounded height and width ratios. For
	 * example, a raw 1000x800 image with a 200x300 request gives y = round(800/300) = 3 and x =
	 * round(1000/200) = 5, so it returns 3.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		    // Raw height and width of image
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    
		    int y = Math.round((float) height / reqHeight);
		    int x = Math.round((float) width / reqWidth);
		    
		    return y >= x ? x : y;
	}
	
	/**
	 * Shared by every constructor. It reads the display metrics, picks a size tier, loads the card
	 * image and font from assets, builds the paints and reusable rects, and installs the tap
	 * detector.
	 */
	private void initCommon(Context context) {
		
		mAppContext = context.getApplicationContext();
		WindowManager wm = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
		mDisplayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
		
		int titleSize = 14;
		int subTitleSize = 13;
		int contentSize = 15; 
		String filename = "postcard-small.png";
		
		mRightTopPadding = 80;
		mPadding = 15;
		mSwipeOffset = 75;
		
		// Tiers go by raw screen width in pixels, checked from largest to smallest; widths under
		// 640 keep the small defaults. A 1080-pixel-wide screen falls in the 960 tier.
		if (mDisplayMetrics.widthPixels >= 1280) {
			contentSize = 42;
			subTitleSize = 36;
			titleSize = 40;
			filename = "postcard-xlarge.png";
			mRightTopPadding = 286;
			mPadding = 52;
			mSwipeOffset = 260;
		} else if (mDisplayMetrics.widthPixels >= 960) {
			contentSize = 32;
			subTitleSize = 26;
			titleSize = 30;
			filename = "postcard-large.png";
			mRightTopPadding = 220;
			mPadding = 40;
			mSwipeOffset = 200;
		} else if (mDisplayMetrics.widthPixels >= 640) {
			contentSize = 22;
			subTitleSize = 16;
			titleSize = 20;
			filename = "postcard-medium.png";
			mRightTopPadding = 110;
			mPadding = 20;
			mSwipeOffset = 100;
		}
		
		try
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// With inScaled off, the card bitmap is not rescaled for screen density, so its pixel
			// size matches the tier's padding values.
			opts.inScaled = false;
			InputStream stream = mAppContext.getResources().getAssets().open("images/" + filename);
			mPostcardImage = BitmapFactory.decodeStream(stream, null, opts);
			stream.close();
		}
		catch (Exception exc)
		{
			Log.e(TAG, "Error opening image: " + exc.getMessage());
		}
		
		mHandwritingType = Typeface.createFromAsset(mAppContext.getAssets(), "fonts/handwriting.ttf");

		mTextPaint = new TextPaint();
		mTextPaint.setTypeface(mHandwritingType);
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextSize((float)contentSize);
		mTextPaint.setAntiAlias(true);
		
		mActionTextPaint = new TextPaint();
		mActionTextPaint.setTypeface(mHandwritingType);
		mActionTextPaint.setColor(Color.BLUE);
		mActionTextPaint.setTextSize((float)titleSize);
		mActionTextPaint.setAntiAlias(true);
		
		mSubActionTextPaint = new TextPaint();
		mSubActionTextPaint.setTypeface(mHandwritingType);
		mSubActionTextPaint.setColor(Color.BLUE);
		mSubActionTextPaint.setTextSize((float)subTitleSize);
		mSubActionTextPaint.setAntiAlias(true);

		mDebugPaint = new Paint();
		mDebugPaint.setColor(Color.RED);
		
		mTextRect = new Rect();
		mActionTextRect = new Rect();
		mSubActionTextRect = new Rect();
		mDstImageRect = new Rect();
		mCardRect = new Rect();
		
		// Of all the callbacks, only a single tap acts; the others return false, so drags stay
		// with onTouchEvent.
		mDetector = new q(mAppContext, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				
		    	int posX = (int)e.getX();
		    	int posY = (int)e.getY();
		    	
		    	// Taps outside the card, or during an animation, are not consumed.
		    	if (mCardRect.contains(posX, posY) && !mIsAnimating) {
		    		Log.d(TAG, "Tapped card, performing action.");
		    		animateOutScale(true);
		    		return true;
		    	}
				
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}
			
		});
	}

	public String getContentTag() {
		return mContentTag;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int w = getWidth();
		int h = getHeight();
		int halfX = w / 2;
		int halfY = h / 2;

		int imgWidth = mPostcardImage.getWidth();
		int imgHeight = mPostcardImage.getHeight();
		int imgHalfWidth = imgWidth / 2;
		int imgHalfHeight = imgHeight / 2;
		
		// Centred, then shifted against the offset so the card follows the finger. With a 720-wide
		// view, a 600-wide card and offsetX -50, left = 360 - 300 + 50 = 110.
		mCardRect.left = halfX - imgHalfWidth - mOffsetX;
		mCardRect.top = halfY - imgHalfHeight - mOffsetY;
		mCardRect.right = mCardRect.left + imgWidth;
		mCardRect.bottom = mCardRect.top + imgHeight;
		
		canvas.drawBitmap(mPostcardImage, null, mCardRect, null);
		
		mDstImageRect.left = mCardRect.left + mPadding;
		mDstImageRect.top = mCardRect.top + mPadding;
		mDstImageRect.right = mCardRect.left + imgHalfWidth - mPadding;
		mDstImageRect.bottom = mCardRect.top + imgHeight - mPadding;
		
		int startX = mCardRect.left + mPadding;
		int startY = mCardRect.top + mRightTopPadding;
		
		int endX = mCardRect.left + imgWidth - mPadding;
		int endY = mCardRect.top + imgHeight - mPadding;
		
		// With a photo, the text column starts at the card's midpoint instead of the left padding.
		if (mPostImage != null) {
			startX = mCardRect.left + imgHalfWidth;
			endX = mCardRect.left + imgWidth - mPadding;
			canvas.drawBitmap(mPostImage, null, mDstImageRect, null);
		}
		
		mTextRect.left = startX;
		mTextRect.top = startY;
		mTextRect.right = startX + (endX - startX);
		mTextRect.bottom = startY + (endY - startY);

		// This block runs before the action text because the action line is placed using the
		// sub-action layout's height.
		if (mSubActionText != null) {
			
			// Built once with the text width of the first draw; later changes to the text do not
			// rebuild it here.
			if (mSubActionTextLayout == null) {
				mSubActionTextLayout = new StaticLayout(mSubActionText, mSubActionTextPaint, mTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
			}
			
			int lineY = endY - mSubActionTextLayout.getHeight();
			
			mSubActionTextRect.left = startX;
			mSubActionTextRect.top = lineY;
			mSubActionTextRect.right = startX + mSubActionTextLayout.getWidth();
			mSubActionTextRect.bottom = lineY + mSubActionTextLayout.getHeight();
			
			// Shrinks the post-text area so the wrapped post text stops above this line.
			mTextRect.bottom -= mSubActionTextLayout.getHeight();
			
			canvas.save();
	        canvas.translate(mSubActionTextRect.left, mSubActionTextRect.top);
	        mSubActionTextLayout.draw(canvas);
	        canvas.restore();
		}
		
		if (mActionText != null) {
			
			if (mActionTextLayout == null) {
				mActionTextLayout = new StaticLayout(mActionText, mActionTextPaint, mTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
			}
			
			// Stacks the action line directly above the sub-action line when one exists.
			int lineEndY = endY - mActionTextLayout.getHeight();
			
			if (mSubActionTextLayout != null) {
				lineEndY -= mSubActionTextLayout.getHeight();
			}
			
			mActionTextRect.left = startX;
			mActionTextRect.top = lineEndY;
			mActionTextRect.right = startX + mActionTextLayout.getWidth();
			mActionTextRect.bottom = lineEndY + mActionTextLayout.getHeight();
			
			mTextRect.bottom -= mActionTextLayout.getHeight();
			
	        canvas.save();
	        canvas.translate(mActionTextRect.left, mActionTextRect.top);
	        mActionTextLayout.draw(canvas);
	        canvas.restore();
	        
		}
        
		// This block runs last so that truncation uses the text height left after both action
		// lines are removed.
		if (mPostText != null) {

	        if (mTextLayout == null) {
	        	
	        	// Drop trailing words until the text fits in the text area.
	        	String testText = mPostText;
	        	do {
	        		mTextLayout = new StaticLayout(testText, mTextPaint, mTextRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
					if (mTextLayout.getHeight() < mTextRect.height()) {
						break;
					}
					int lastWord = testText.lastIndexOf(" ");
					// With no space left to cut, the last layout is kept even if it still
					// overflows. For example, "a b c" can shrink to "a b..." and then to "a...",
					// and stops there.
					if (lastWord < 0) {
						break;
					}
					testText = testText.substring(0, lastWord) + "...";
	        	} while (true);
	        }
	        
	        canvas.save();
	        canvas.translate(startX, startY);
	        mTextLayout.draw(canvas);
	        canvas.restore();
			
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// Events the detector consumes, such as a tap that starts the scale-out, skip the drag
		// handling below.
		if (mDetector.a(ev)) return true;
		// The detector gets every event first; it ignores a tap while an animation runs.
		if (mIsAnimating) return true;
		
		// Returning true for the down event keeps later move and up events coming to this view. A
		// drag starts only if the touch lands on the card.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int posX = (int)ev.getX();
			int posY = (int)ev.getY();
			mTouchOnCard = mCardRect.contains(posX, posY);
			if (mTouchOnCard) {
				mDownX = ev.getX();
				mDownY = ev.getY();
			}
			return true;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {

			if (!mTouchOnCard) return true;
			// Example on the 640 tier: dragging 120 px left sets mOffsetX to 120.
			mOffsetX = (int) (mDownX - ev.getX());			
			mOffsetY = (int) (mDownY - ev.getY());
			postInvalidate();
			return true;
			
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			
			mDownX = 0;
			mDownY = 0;
			
			boolean useX = false;
			boolean useY = false;
			
			// With a threshold of 100, an offset of 120 or -120 counts and slides the card out,
			// while 99 snaps it back.
			if (mOffsetX >= mSwipeOffset || mOffsetX <= -mSwipeOffset) {
				useX = true;
			}
			
			if (mOffsetY >= mSwipeOffset || mOffsetY <= -mSwipeOffset) {
				useY = true;
			}
			
			if (useX || useY) {
				animateOutSlide(useX, useY);
			} else {
				animateSnapBack();
			}
			return true;
			
		} else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
			
			mDownX = 0;
			mDownY = 0;			
			animateSnapBack();
			return true;
			
		}
		
		// Other actions, such as extra pointers, are left unhandled.
		return false;
	}

	/**
	 * The action layout is built from this text on the first draw.
	 */
	public void setActionText(String actionText) {
		mActionText = actionText;
	}

	public void setContentTag(String contentTag) {
		mContentTag = contentTag;
	}

	public void setDismissListener(DismissListener mDismissListener) {
		this.mDismissListener = mDismissListener;
	}

	public void setPostImageBitmap(Bitmap bmp) {
		mPostImage = bmp;
		postInvalidate();
	}

	public void setPostImagePath(String path) {
		mPostImagePath = path;
	}

	/**
	 * Decodes the resource at full size on the calling thread and shows it as the post image.
	 */
	public void setPostImageResourceId(int resourceId) {
		mPostImageResourceId = resourceId;
		setPostImageBitmap(BitmapFactory.decodeResource(mAppContext.getResources(), mPostImageResourceId));
	}

	public void setPostText(String postText) {
		mPostText = postText;
		// Clears the cached layout so the new text is wrapped and truncated on the next draw.
		mTextLayout = null;
	}

	public void setPostURL(String url) {
		mPostUrl = url;
	}
	
	public void setSubActionText(String subActionText) {
		mSubActionText = subActionText;
	}
    
}
