package com.zenvira.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Five-position digital clock drawn from bitmaps. Unlit "off" backgrounds are drawn first, then
 * tinted lit images for the current time. The colon blinks once a second, and the clock can
 * optionally bounce up and down.
 */
public class DigitalClockView extends View {

	private static final String LOG_TAG 			= "DigitalClockView";
	
	private static final int ORIGINAL_IMAGE_WIDTH 	= 192;
	private static final int ORIGINAL_IMAGE_HEIGHT 	= 256;
	private static final int PREFERRED_IMAGE_WIDTH 	= 50;
	private static final int PREFERRED_IMAGE_HEIGHT = 114;
	private static final int PADDING_TOP			= 10;
	private static final int PADDING_BOTTOM			= 10;
	
	private static final float WIDTH_DIVISOR		= 4.5f;

	private static final int CLOCK_OFFSET_STEP = 5;
	
	private boolean m24Hour;
	
	private Context mContext;
	private Resources mResources;
	
	/**
	 * Slots are 0 hour tens (-1 for blank), 1 hour units, 2 colon key (CLOCK_COLONON or
	 * CLOCK_COLONOFF), 3 minute tens and 4 minute units. Digit values 0-9 double as image-cache
	 * keys.
	 */
	private int[] mClockConfig;
	private Timer mClockTimer;
	private TimerTask mClockUpdaterTask;
	private DigitalClockReceiver mClockReceiver;
	
	private int mCurrentColor;
	
	private HashMap<Integer, Bitmap> mImageCache;
	private HashMap<Integer, Bitmap> mOffImageCache;
	
	private Time mTime;
	
	private int mClockOffset = 0;
	private boolean mReverseClockOffset = false;
	
	private boolean mMoveClock = false;
	
	/**
	 * These keys start at 10 so they never collide with the digit keys 0-9 in the shared image
	 * caches.
	 */
	private static final int CLOCK_1OFF = 10;
	private static final int CLOCK_8OFF = 11;
	private static final int CLOCK_COLONOFF = 12;
	private static final int CLOCK_COLONON = 13;
	
	public DigitalClockView(Context context) {
		super(context);
		
		initCommon(context);
		
	}
	
	public DigitalClockView(Context context, AttributeSet attr) {
		super(context, attr);
		
		initCommon(context);
		
	}
	
	private void initCommon(Context context) {
		
		mContext = context;
		mClockReceiver = new DigitalClockReceiver();
		
		mClockConfig = new int[5];
		
		mResources = mContext.getResources();
		
		mImageCache = new HashMap<Integer, Bitmap>();
		mOffImageCache = new HashMap<Integer, Bitmap>();
		
		mTime = new Time();
		
		// Load the couple images that are transparent and cant be changed
		Bitmap bm = BitmapFactory.decodeResource(mResources, R.drawable.clock_1offtrans);
		mOffImageCache.put(CLOCK_1OFF, bm);
		bm = BitmapFactory.decodeResource(mResources, R.drawable.clock_8offtrans);
		mOffImageCache.put(CLOCK_8OFF, bm);
		bm = BitmapFactory.decodeResource(mResources, R.drawable.clock_colonofftrans);
		mOffImageCache.put(CLOCK_COLONOFF, bm);
		
		mClockOffset = 0;
		
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{
		
		super.onDraw(canvas);
		
		Bitmap referenceBm = mOffImageCache.get(CLOCK_8OFF);
		int imgWidth = referenceBm.getWidth();
		int imgHeight = referenceBm.getHeight();
		int imgWidthCenter = imgWidth / 2;
		int imgHeightCenter = imgHeight / 2;
		int viewWidthCenter = getWidth() / 2;
		int viewHeightCenter = getHeight() / 2;
		int centeredY = viewHeightCenter - imgHeightCenter;
		// Read the offset once so a timer-thread change mid-draw cannot put the positions on
		// different rows.
		int mClockOffset = this.mClockOffset;
		
		try {
			
			int yOrigin = centeredY + mClockOffset;
			
			// Draw the unlit background images for every position
			
			// In 24 hour mode the first digit can show more than a 1, so use the full 8 background
			int leftDigitKey = m24Hour ? CLOCK_8OFF : CLOCK_1OFF;
			
			// For a 250-pixel-wide view imgWidth is 55, so the x positions are 20, 65, 98 (centre
			// 125 minus 27), 128 and 173, and the last image ends at 228.
			canvas.drawBitmap(mOffImageCache.get(leftDigitKey), (imgWidth * 0) + 20, yOrigin, null);
			canvas.drawBitmap(mOffImageCache.get(CLOCK_8OFF), (imgWidth * 1) + 10, yOrigin, null);
			canvas.drawBitmap(mOffImageCache.get(CLOCK_COLONOFF), viewWidthCenter - imgWidthCenter, yOrigin, null);
			canvas.drawBitmap(mOffImageCache.get(CLOCK_8OFF), (imgWidth * 3) - imgWidthCenter - 10, yOrigin, null);
			canvas.drawBitmap(mOffImageCache.get(CLOCK_8OFF), (imgWidth * 4) - imgWidthCenter - 20, yOrigin, null);
			
			// Draw the correct clock images based on the current time
			if(mClockConfig[0] != -1) {
				// A -1 hour tens leaves only the unlit background, for single-digit hours in
				// 12-hour mode.
				canvas.drawBitmap(getImageForNumber(mClockConfig[0]), (imgWidth * 0) + 20, yOrigin, null);
			}
			canvas.drawBitmap(getImageForNumber(mClockConfig[1]), (imgWidth * 1) + 10, yOrigin, null);
			// The colon is lit only on alternate timer ticks; otherwise the unlit background shows
			// through.
			if(mClockConfig[2] == CLOCK_COLONON) {
				canvas.drawBitmap(getImageForNumber(mClockConfig[2]), viewWidthCenter - imgWidthCenter, yOrigin, null);
			}
			canvas.drawBitmap(getImageForNumber(mClockConfig[3]), (imgWidth * 3) - imgWidthCenter - 10, yOrigin, null);
			canvas.drawBitmap(getImageForNumber(mClockConfig[4]), (imgWidth * 4) - imgWidthCenter - 20, yOrigin, null);
			
		} catch (NullPointerException e) {
			// Any null bitmap from either cache ends up here; this draw is abandoned and another
			// is requested.
			Log.w(LOG_TAG, "A clock image was was not found, recreating.");
			
			// Our cached image became invalid, lets redo the images.
			updateCacheWithColor();
			
			// Request we get redrawn.
			postInvalidate();
			
		}
		
	}
	
	@Override
	public void onMeasure(int widthspec, int heightspec) 
	{
		
		int width = 0;
		int height = 0;
		
		// Determine the width first
		int widthmode = MeasureSpec.getMode(widthspec);
		switch(widthmode) {
		
			// Under AT_MOST the width is capped at 250.
			case MeasureSpec.AT_MOST: {
				
				// We need to fit into a max width of "widthspec"
				width = Math.min(MeasureSpec.getSize(widthspec), 250);
				break;
				
			}
			case MeasureSpec.EXACTLY: {
				
				// The width on this view has to be the given size
				width = MeasureSpec.getSize(widthspec);
				break;
				
			}
			default: {
				
				// No constraint given, use the default width
				width = 250;
				break;
				
			}
		
		}
		
		int heightmode = MeasureSpec.getMode(heightspec);
		switch(heightmode) {
		
			case MeasureSpec.AT_MOST: {
				
				// Derive the height from the width ratio of the clock images
				int imgWidth = (int)(width / WIDTH_DIVISOR);
				// A width of 250 gives imgWidth 55 and scale 55/192 ≈ 0.286, so the image is 73
				// high and the view is 93 with padding.
				float wscale = (float)imgWidth / (float)ORIGINAL_IMAGE_WIDTH;
				height = (int)(wscale * ORIGINAL_IMAGE_HEIGHT) + PADDING_TOP + PADDING_BOTTOM;
				break;
				
			}
			case MeasureSpec.EXACTLY: {
				
				// The height must be the specified height
				height = MeasureSpec.getSize(heightspec);
				break;
				
			}
			default: {
				
				// No constraint given, use the default height
				height = PREFERRED_IMAGE_HEIGHT;
				break;
				
			}

		}
		
		setMeasuredDimension(width, height);
		
	}

	@Override
	public void onSizeChanged(int width, int height, int oldw, int oldh) 
	{
		
		super.onSizeChanged(width, height, oldw, oldh);
		
		// The offset is reset so the bounce restarts from the centre inside the new bounds.
		mClockOffset = 0;
		
		// If the size of the view changes we need to change the background images to match
		Bitmap bm = mOffImageCache.get(CLOCK_1OFF);
		// sizeBitmapForSize recycles its input, so each cached entry must be replaced with the
		// returned bitmap. Digit images sized for the old width are cleared below and reload at
		// the new size.
		bm = sizeBitmapForSize(bm, width, height);
		mOffImageCache.put(CLOCK_1OFF, bm);
		Bitmap bm1 = mOffImageCache.get(CLOCK_8OFF);
		bm1 = sizeBitmapForSize(bm1, width, height);
		mOffImageCache.put(CLOCK_8OFF, bm1);
		Bitmap bm2 = mOffImageCache.get(CLOCK_COLONOFF);
		bm2 = sizeBitmapForSize(bm2, width, height);
		mOffImageCache.put(CLOCK_COLONOFF, bm2);
		
		// Clear out the current image cache
		mImageCache.clear();
		
		// Request we get redrawn.
		postInvalidate();
		
	}
	
	@Override
	public void setVisibility(int visible) 
	{
		
		// The timer and receiver follow visibility as well as attachment; initClock and
		// cleanupClock tolerate repeated calls.
		super.setVisibility(visible);
		if(visible == View.VISIBLE) {
			
			// Start the clock
			initClock();
			
		} else if(visible == View.INVISIBLE || visible == View.GONE) {
			
			// cleanup the clock
			cleanupClock();
			
		}
		
	}
	
	@Override
	public void onAttachedToWindow() 
	{
		
		super.onAttachedToWindow();
		
		initClock();
		
	}
	
	@Override
	public void onDetachedFromWindow() 
	{
		
		super.onDetachedFromWindow();
		
		cleanupClock();
		
	}
	
	private void initClock() 
	{
		
		// Both attachment and visibility changes call this, so this guard prevents a second timer
		// and a double registration.
		if(mClockTimer != null || mClockUpdaterTask != null) {
			return;
		}
		
		// Create the timer that makes the ":" blink every second
		mClockUpdaterTask = new TimerTask() {
			@Override
			public void run() {
				
				// This runs on the Timer's background thread, hence postInvalidate rather than
				// invalidate.
				if(mClockConfig[2] == CLOCK_COLONOFF) {
					mClockConfig[2] = CLOCK_COLONON;
				} else {
					mClockConfig[2] = CLOCK_COLONOFF;
				}
				
				// Check to see if we should update the position
				if(mMoveClock) {
					moveClock();
				}
				
				// Request a redraw on the UI thread
				postInvalidate();
			
			}
		};
		
		mClockTimer = new Timer();
		// The first run is immediate, then every 1000 ms, so the colon is lit one second and dark
		// the next.
		mClockTimer.scheduleAtFixedRate(mClockUpdaterTask, 0, 1000);
		
		// Register for time/timezone changes.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		// ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in code.
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		mContext.registerReceiver(mClockReceiver, filter);
		
		// Update the time immediately
		configureClock(mClockConfig);
		
		postInvalidate();
		
	}
	
	public void setMoveClock(boolean moveClock) 
	{
		mMoveClock = moveClock;
		mClockOffset = 0;
	}
	
	private void moveClock() 
	{
		
		// The clock moves 5 pixels per tick, and the direction flips once the image touches the
		// top or bottom edge.
		mClockOffset = mReverseClockOffset ? mClockOffset - CLOCK_OFFSET_STEP : mClockOffset + CLOCK_OFFSET_STEP;
		
		Bitmap referenceBm = mOffImageCache.get(CLOCK_8OFF);
		int viewHeight = getHeight();
		int imgHeight = referenceBm.getHeight();
		int imgOrigin = (viewHeight / 2) - (imgHeight / 2) + mClockOffset;
		
		if(imgOrigin <= 0) {
			mReverseClockOffset = false;
		} else if((imgOrigin + imgHeight) >= viewHeight) {
			mReverseClockOffset = true;
		}
		
		
	}
	
	private void cleanupClock() 
	{
		
		if(mClockUpdaterTask != null) {
			
			// Cancel the image updater task
			mClockUpdaterTask.cancel();
			mClockUpdaterTask = null;
			
		}
		
		if(mClockTimer != null) {
			
			// Kill the timer service
			mClockTimer.cancel();
			mClockTimer = null;
			
		}
		
		// Lit images are dropped and are reloaded and re-tinted on the next draw.
		mImageCache.clear();
		
		try {
			
			// Unregister from time change updates.
			mContext.unregisterReceiver(mClockReceiver);
			
		} catch (IllegalArgumentException e) {
			// Unregistering a receiver that is not registered throws, which happens when cleanup
			// runs twice.
			Log.w(LOG_TAG, "Receiver is not registered.");
		}
		
	}
	
	/**
	 * Fills slots 0, 1, 3 and 4; slot 2 belongs to the blink timer.
	 */
	private void configureClock(int[] outConfig) 
	{
		
		// Get the hour and minute to determine image placement
		mTime.timezone = Time.getCurrentTimezone();
		mTime.setToNow();
		int hour = mTime.hour;
		int minute = mTime.minute;
		
		// Convert to a 12 hour clock unless in 24 hour mode
		if(!m24Hour) {
			// In 12-hour mode 0 becomes 12, 12 stays 12, and 13-23 become 1-11. For example, 14:07
			// gives [-1, 2, _, 0, 7].
			if(hour > 12) {
				hour -= 12;
			} else if(hour == 0) {
				hour = 12;
			}
		}
		
		// Pull apart each digit
		if((hour / 10) > 0) {
			outConfig[0] = hour / 10;
		} else {
			outConfig[0] = m24Hour ? 0 : -1; // in 24hour mode we pass through 0 for 00-09
		}
		
		outConfig[1] = hour % 10;
		outConfig[3] = minute / 10;
		outConfig[4] = minute % 10;
		
	}
	
	public void setColor(int color) 
	{
		mCurrentColor = color;
		updateCacheWithColor();
		postInvalidate();
	}
	
	public int getColor() 
	{
		return mCurrentColor;
	}
	
	private void updateCacheWithColor() 
	{
		
		// Drop every cached lit image so each reloads and is tinted with the current colour on next draw
		mImageCache.clear();
	}
	
	private Bitmap colorBitmap(Bitmap src, int toColor) 
	{
		
		// Canvas can only draw into a mutable bitmap, so immutable decodes are copied first.
		if(!src.isMutable()) {
			src = src.copy(Bitmap.Config.ARGB_8888, true);
		}
		
		Canvas canvas = new Canvas(src);
		// MULTIPLY scales every channel including alpha, so transparent pixels stay transparent
		// while lit pixels take the colour.
		canvas.drawColor(toColor, PorterDuff.Mode.MULTIPLY);
		
		return src;
		
	}

	public void set24Hour(boolean is24hour) 
	{
		m24Hour = is24hour;
		configureClock(mClockConfig);
		postInvalidate();
	}
	
	private Bitmap getImageForNumber(int number) 
	{
		
		Bitmap bm;
		if(mImageCache.containsKey(number)) 
		{
			bm = mImageCache.get(number);
		} 
		else 
		{
			
			// The resource name for 7 is "clock_7trans", and CLOCK_COLONON maps to
			// "clock_colontrans".
			String file = "clock_";
			if(number == CLOCK_COLONON) {
				file += "colontrans";
			} else {
				file += number + "trans";
			}
			
			int resid = mResources.getIdentifier(file, "drawable", mContext.getPackageName());
			bm = BitmapFactory.decodeResource(mResources, resid);
			
			// The image is sized to the current view. Before layout the width is 0, and the
			// unscaled bitmap is kept and cached.
			bm = sizeBitmapForSize(bm, getWidth(), getHeight());
			
			// Tint the image with the current clock color
			bm = colorBitmap(bm, mCurrentColor);
			
			mImageCache.put(number, bm);
			
		}
		
		return bm;
		
	}
	
	private Bitmap sizeBitmapForSize(Bitmap bm, int width, int height) 
	{
		
		// Each image is one 4.5th of the view width, and the height is scaled by the same factor.
		// For example, 250 gives 55, so a 192-wide source scales by about 0.286.
		int desiredWidth = (int)(width / WIDTH_DIVISOR);
		
		try {
			
			int bmWidth = bm.getWidth();
			int bmHeight = bm.getHeight();
			float wscale = (float)desiredWidth / (float)bm.getWidth();
			Matrix matrix = new Matrix();
			matrix.postScale(wscale, wscale);
			Bitmap sizedBitmap = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, matrix, true);
			// The source is recycled, so callers must not use the bitmap they passed in.
			bm.recycle();
			bm = sizedBitmap;
			
		} catch(IllegalArgumentException e) {
			Log.w(LOG_TAG, "Bitmaps must be larger than 0x0, ignoring size request.");
		}
		
		return bm;
		
	}
	
	public class DigitalClockReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			
			// Digits are recomputed on the minute tick and on clock or time-zone changes.
			if(intent.getAction().equals(Intent.ACTION_TIME_TICK) || intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				configureClock(mClockConfig);
				postInvalidate();
			}
			
		}
		
	}
	
}
