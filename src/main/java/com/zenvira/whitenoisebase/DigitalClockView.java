/*
 * Draws a five-slot digital clock (hour tens, hour units, colon, minute tens, minute units) from
 * drawable images that are tinted with a chosen colour. configureClock writes the digit values
 * into mClockConfig, and onDraw reads that array to place each image in a rect. A once-a-second
 * Timer flashes the colon, can make the clock drift up and down, and redraws the view. Time
 * broadcasts refresh the digits. getImageForNumber loads each image on first use, scales it to a
 * quarter of the view width and caches it; size or colour changes clear that cache. initClock and
 * cleanupClock start and stop the timer, the receiver and the caches as the view is attached,
 * detached, shown or hidden.
 */
package com.zenvira.whitenoisebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class DigitalClockView extends View
{
	private static final String LOG_TAG = "DigitalClockView";
	
	// debugging
    private static int debugHour=12;
    private static int debugMinute=30;
    private static boolean debug = false;
	
	/**
	 * Keys for the unlit segment images in mOffImageCache, above the digit keys 0 to 9; 12 and 13
	 * also mark the colon state held in slot 2 of mClockConfig.
	 */
	private static final int CLOCK_1OFF = 10;
	private static final int CLOCK_8OFF = 11;
	private static final int CLOCK_COLONOFF = 12;
	private static final int CLOCK_COLONON = 13;
	
	/**
	 * Each digit image is scaled to a quarter of the view width, so a 400px wide view gives 100px
	 * wide images.
	 */
	private static final int WIDTH_DIVISOR 				= 4;
	private static final int PREFERRED_IMAGE_WIDTH 		= 50;
	private static final int PREFERRED_IMAGE_HEIGHT 	= 114;
	private static final int ORIGINAL_IMAGE_WIDTH 		= 192;
	private static final int ORIGINAL_IMAGE_HEIGHT 		= 256;
	private static final int PADDING_TOP				= 10;
	private static final int PADDING_BOTTOM				= 10;
	/**
	 * Pixels the clock moves vertically on each one-second tick while moving is on.
	 */
	private static final int CLOCK_OFFSET_STEP			= 5;
	
	private Context mContext;
	private Time	mTime;
	private Resources mResources;
	private DigitalClockReceiver mClockReceiver;
	private SparseArray<Bitmap> mImageCache;
	private SparseArray<Bitmap> mOffImageCache;
	private TimerTask mClockUpdaterTask;
	private Timer mClockTimer;
	private RectF[] mImageRects;
	/**
	 * Slot 0 is the hour tens (-1 means blank), 1 the hour units, 2 the colon state, 3 the minute
	 * tens and 4 the minute units.
	 */
	private int[] mClockConfig;
	private boolean m24Hour;
	private int mCurrentColor;
	private int mClockOffset   		= 0;
	/**
	 * Type 0 uses the "m" image set and draws the colon through mClockPaint; type 1 draws unlit
	 * segments under the lit digits.
	 */
	private int mClockType			= 0;
	private boolean mReverseClockOffset = false;
	private boolean mMoveClock		= false;
	private Paint mClockPaint;
	
	public DigitalClockView(Context context) 
	{
		super(context);
		initCommon(context);
	}

	public DigitalClockView(Context context, AttributeSet attributes)
	{
		super(context, attributes);
		initCommon(context);
	}
	
	private void initCommon(Context context)
	{
		mContext = context;
		// The clock type is read only here, so a later change to the preference affects only views
		// created afterwards.
		SharedPreferences sp = mContext.getSharedPreferences(Utils.getPrefsName(mContext), Context.MODE_PRIVATE);
		mClockType = sp.getInt("clockType",0);
		mClockPaint = new Paint();
		mClockReceiver = new DigitalClockReceiver();
		mClockConfig = new int[5];
		mImageRects = new RectF[5];
		mResources = mContext.getResources();
		mImageCache = new SparseArray<Bitmap>();
		mOffImageCache = new SparseArray<Bitmap>();
		mTime = new Time();
		// Only type 1 draws unlit segments, so only that type loads them.
		if(mClockType==1)
		{
			Bitmap bm = BitmapFactory.decodeResource(mResources, R.drawable.clock_1off);
			mOffImageCache.put(CLOCK_1OFF, bm);
			bm = BitmapFactory.decodeResource(mResources, R.drawable.clock_8off);
			mOffImageCache.put(CLOCK_8OFF, bm);
			bm = BitmapFactory.decodeResource(mResources, R.drawable.clock_colonoff);
			mOffImageCache.put(CLOCK_COLONOFF, bm);
		}
		mClockOffset = 0;
		for(int i=0;i<mImageRects.length;i++)
		{
			mImageRects[i] = new RectF();
		}
	}
	
	@Override
    public void onDraw(Canvas canvas)
	{
        super.onDraw(canvas);
        
        // The lit colon image sets the cell size for all five slots; images are already scaled to
        // width/4 on load, so this cap mostly catches images loaded at another view size.
        Bitmap imageRef = getImageForNumber(CLOCK_COLONON);
        float imgWidth = imageRef.getWidth();
        float imgHeight = imageRef.getHeight();
        float width = imgWidth;
        float height = imgHeight;
        float maxWidth = (float)getWidth() / WIDTH_DIVISOR;
        if(imgWidth > maxWidth)
        {
        	float scale = maxWidth/imgWidth;
        	width *= scale;
        	height *= scale;
        }
        
        float xOffset = 0;
        float yOffset = mClockOffset;
        float modernOffset = 0;
        if(mClockType==0)
        {
	        boolean drawLeftDigit = false;        
	        // In 12-hour mode with a blank leading digit, the whole group moves left by half a
	        // cell; with two hour digits it moves left by a tenth of a cell.
	        if(m24Hour || (!m24Hour && mClockConfig[0]==1))
	        	drawLeftDigit = true;
	        
	        if(!drawLeftDigit)
	        	xOffset = width * 0.5f;
	        else if(!m24Hour)
	        	xOffset += width * 0.1f;
	        
	        // Pulls each digit pair 15px toward its partner, because cells are spaced half a width
	        // apart around the colon: with width 100 and x 150, slots start at 15, 85, 150, 215
	        // and 285.
	        modernOffset = 15;
        }
        else if(mClockType==1)
        {
        	if(!m24Hour)
        	{
        		xOffset = width * 0.25f;
        	}
        }
        
        float viewWidthCenter = (float)getWidth()/2;
        float viewHeightCenter = (float)getHeight()/2;
        float x = viewWidthCenter - width/2 - xOffset;
        float y = viewHeightCenter - height/2 + yOffset;
        float xPoint = x - width - width/2 + modernOffset;
        mImageRects[0].set(xPoint,y,xPoint+width,y+height);
        xPoint = x - width/2 - modernOffset;
        mImageRects[1].set(xPoint,y,xPoint+width,y+height);
        mImageRects[2].set(x,y,x+width,y+height);
        xPoint = x + width/2 + modernOffset;
        mImageRects[3].set(xPoint,y,xPoint+width,y+height);
        xPoint = x + width + width/2 - modernOffset;
        mImageRects[4].set(xPoint,y,xPoint+width,y+height);
        
        try
        {
	        if(mClockType==1)
	        {
	        	// Unlit segments are painted first so the lit digits cover them; slot 0 shows an
	        	// unlit 8 in 24-hour mode and an unlit 1 in 12-hour mode.
	        	int cachefont = m24Hour ? CLOCK_8OFF : CLOCK_1OFF;
	        	canvas.drawBitmap(mOffImageCache.get(cachefont), null, mImageRects[0], null);
	        	canvas.drawBitmap(mOffImageCache.get(CLOCK_8OFF), null, mImageRects[1], null);
	        	canvas.drawBitmap(mOffImageCache.get(CLOCK_COLONOFF), null, mImageRects[2], null);
	        	canvas.drawBitmap(mOffImageCache.get(CLOCK_8OFF), null, mImageRects[3], null);
	        	canvas.drawBitmap(mOffImageCache.get(CLOCK_8OFF), null, mImageRects[4], null);
	        	
	        }
	        // A value of -1 leaves slot 0 empty, though type 1 still shows its unlit background
	        // there.
	        if(mClockConfig[0]>=0)
	        {
	        	canvas.drawBitmap(getImageForNumber(mClockConfig[0]), null, mImageRects[0], null);
	        }
	        canvas.drawBitmap(getImageForNumber(mClockConfig[1]), null, mImageRects[1], null);
	        if(mClockType==0)
	        {
		        // Type 0 always draws the colon, at alpha 215 while it is off (12) and 255 while
		        // it is on, so it dims instead of vanishing; type 1 draws it only when it is on,
		        // leaving the unlit colon showing.
		        int alpha = mClockConfig[2]==12 ? 215 : 255;
		        mClockPaint.setColor(mCurrentColor);
		        mClockPaint.setAlpha(alpha);
		        canvas.drawBitmap(getImageForNumber(mClockConfig[2]), null, mImageRects[2], mClockPaint);
	        }
	        else
	        {
	        	// draw the flashing colon
	        	if(mClockConfig[2]==13)
	        	{
	        		canvas.drawBitmap(getImageForNumber(mClockConfig[2]), null, mImageRects[2], null);
	        	}
	        }
	        canvas.drawBitmap(getImageForNumber(mClockConfig[3]), null, mImageRects[3], null);
	        canvas.drawBitmap(getImageForNumber(mClockConfig[4]), null, mImageRects[4], null);
        }
        catch(Exception ex)
        {
        	// Any failure while drawing clears the lit cache and asks for another draw, so the
        	// images are loaded again.
        	updateCacheWithColor();
        	postInvalidate();
        }
    }
	
	@Override
	public void onMeasure(int widthspec, int heightspec)
	{
		int width;
		int height;
		
		switch( MeasureSpec.getMode(widthspec))
		{
			case MeasureSpec.AT_MOST:
				// AT_MOST caps the width at five preferred cells, which is 250px.
				width = Math.min(MeasureSpec.getSize(widthspec), PREFERRED_IMAGE_WIDTH*5);
				break;
		
			case MeasureSpec.EXACTLY:
				width = MeasureSpec.getSize(widthspec);
				break;
				
			default:
				width = PREFERRED_IMAGE_WIDTH*5;
		}
		
		switch(MeasureSpec.getMode(heightspec))
		{
			case MeasureSpec.AT_MOST: 
			{
				// Height follows the width: width 400 gives 100px images, a scale of 100/192, 256
				// × 0.52 = 133, plus 20 padding for 153.
				int imgWidth = (int)((float)width / WIDTH_DIVISOR);
				float wscale = (float)imgWidth / (float)ORIGINAL_IMAGE_WIDTH;
				height = (int)((float)ORIGINAL_IMAGE_HEIGHT * wscale) + PADDING_TOP + PADDING_BOTTOM;
				break;
			}
			case MeasureSpec.EXACTLY:
				height = MeasureSpec.getSize(heightspec);
				break;
				
			default:
				height = PREFERRED_IMAGE_HEIGHT;
		}
		
		setMeasuredDimension( width, height );
	}
	
	@Override
    public void onSizeChanged(int width, int height, int oldw, int oldh)
	{
		super.onSizeChanged(width,height,oldw,oldh);
	
		// The drift resets, so a moving clock starts again from the centre at the new size.
		mClockOffset = 0;
		
		// Unlit images are rescaled in place, and sizeBitmapForSize recycles each old copy; lit
		// images are recycled and cleared so they are decoded again at the new size.
		for(int i=0;i<mOffImageCache.size();i++)
		{
			int key = mOffImageCache.keyAt(i);
			Bitmap bm = mOffImageCache.get(key);
			if(bm!=null)
			{
				bm = sizeBitmapForSize(bm,width,height);
				mOffImageCache.put(key, bm);
			}
		}
		
		for(int i=0;i<mImageCache.size();i++)
        {
        	Bitmap storedBm = mImageCache.valueAt(i);
        	if (storedBm!=null)
        	{
        		storedBm.recycle();
        	}
        }
        mImageCache.clear();
        
		postInvalidate();
	}
	
    @Override
	public void setVisibility(int visible)
    {
    	super.setVisibility(visible);
        // Visibility starts and stops the clock as attach and detach do; the guard in initClock
        // keeps a second start from stacking timers.
        if(visible==View.VISIBLE)
        {
        	initClock();
        } 
        else if(visible==View.GONE || visible==View.INVISIBLE) 
        {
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
    	// Both fields null means the clock is stopped; cleanupClock nulls both.
    	if(mClockTimer==null && mClockUpdaterTask==null)
    	{
    		mClockUpdaterTask = new TimerTask()
    		{
				@Override
				public void run()
				{
					// make the colon flash
					if(mClockConfig[2] == CLOCK_COLONOFF)
					{
						mClockConfig[2] = CLOCK_COLONON;
					}
					else
					{
						mClockConfig[2] = CLOCK_COLONOFF;
					}
					// moveClock reads and fills the image cache, which only the UI thread may touch.
					if(mMoveClock)
						post(new Runnable()
						{
							@Override
							public void run()
							{
								moveClock();
							}
						});
					if(debug)
						configureClock(mClockConfig);
					postInvalidate();
				}	
    		};
    		
    		mClockTimer = new Timer();
    		// The task runs at once, then every 1000 ms on the Timer thread, which is why it
    		// redraws with postInvalidate.
    		mClockTimer.scheduleAtFixedRate(mClockUpdaterTask, 0, 1000);
    		
    		IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // TIME_TICK arrives each minute to advance the digits; time and timezone changes
            // update them at once.
            filter.addAction(Intent.ACTION_TIME_TICK);
            mContext.registerReceiver(mClockReceiver, filter);
            
            // cleanupClock recycles the unlit segment images, so they are loaded again here.
            if(mClockType==1 && mOffImageCache.size()==0)
            {
                mOffImageCache.put(CLOCK_1OFF, BitmapFactory.decodeResource(mResources, R.drawable.clock_1off));
                mOffImageCache.put(CLOCK_8OFF, BitmapFactory.decodeResource(mResources, R.drawable.clock_8off));
                mOffImageCache.put(CLOCK_COLONOFF, BitmapFactory.decodeResource(mResources, R.drawable.clock_colonoff));
            }
            
            // Digits are filled before the first draw, so the clock never shows an unset time.
            configureClock(mClockConfig);
            postInvalidate();
    	}
    }
    
    public void setMoveClock(boolean moveClock)
    {
    	mMoveClock = moveClock;
    	mClockOffset = 0;
    }
    
    private void moveClock()
    {
    	// The offset moves 5px each tick and turns at the edges: with a 200px view and a 100px
    	// image, the image top is 50 + offset, so it turns back down at offset -50 and back up at
    	// offset +50.
    	mClockOffset = mReverseClockOffset ? mClockOffset - CLOCK_OFFSET_STEP : mClockOffset + CLOCK_OFFSET_STEP;
    	Bitmap imageRef = getImageForNumber(CLOCK_COLONON);
    	int viewHeight = getHeight();
    	int imgHeight = imageRef.getHeight();
    	int imgOrigin = viewHeight/2 - imgHeight/2 + mClockOffset;
    	if(imgOrigin <= 0)
    	{
    		mReverseClockOffset = false;
    	}
    	else if((imgOrigin+imgHeight) >= viewHeight)
    	{
    		mReverseClockOffset = true;
    	}
    }
    
    private void cleanupClock()
    {
    	if(mClockUpdaterTask!=null)
    	{
    		// Both are cancelled and nulled so that the check in initClock allows a restart.
    		mClockUpdaterTask.cancel();
    		mClockUpdaterTask=null;
    	}
    	if(mClockTimer!=null)
    	{
    		mClockTimer.cancel();
    		mClockTimer=null;
    	}
    	
    	// Unlit images are recycled here, and initClock decodes them again for type 1.
    	for(int i=0;i<mOffImageCache.size();i++)
        {
        	Bitmap storedBm = mOffImageCache.valueAt(i);
        	if (storedBm!=null)
        	{
        		storedBm.recycle();
        	}
        }
    	mOffImageCache.clear();
        
    	for(int i=0;i<mImageCache.size();i++)
        {
        	Bitmap storedBm = mImageCache.valueAt(i);
        	if (storedBm!=null)
        	{
        		storedBm.recycle();
        	}
        }
        mImageCache.clear();
        
        try
        {
            // Unregistering a receiver that is not registered throws, for example when hiding and
            // then detaching both call cleanup; the throw is caught and logged.
            mContext.unregisterReceiver(mClockReceiver);
        }
        catch(Exception ex)
        {
        	Log.w(LOG_TAG, "Receiver is not registered.");
        }
    }
	
	private void configureClock(int[] outConfig)
    {
        // The zone is refreshed on each call, so a timezone broadcast takes effect.
        mTime.timezone = Time.getCurrentTimezone();
        mTime.setToNow();
        
        int hour = mTime.hour;
        int minute = mTime.minute;
        
        if(debug)
        {
	        // Debug mode steps a fake clock one minute per call, wrapping from 23:59 back to
	        // 00:00.
	        hour = debugHour;
	        minute = debugMinute;
	        debugMinute++;
	        if(debugMinute>59)
	        {
	        	debugMinute=0;
	        	debugHour++;
	        	if(debugHour>23)
	        	{
	        		debugHour=0;
	        		debugMinute=0;
	        	}
	        }
        }
        
        if(!m24Hour)
        {
        	// In 12-hour mode, 13 to 23 become 1 to 11, 0 becomes 12 and 12 stays; 15:07 gives
        	// [-1, 3, _, 0, 7], while 24-hour mode gives [1, 5, _, 0, 7].
        	if(hour>12)
        		hour -= 12;
        	else if(hour==0)
        		hour=12;
        }
        
        // the first digit: hours / 10
        // in 12-hour mode a leading zero is skipped (-1)
        if(hour/10 > 0)
        	outConfig[0] = hour/10;
        else
        	outConfig[0] = !m24Hour ? -1 : 0;
        
        // second digit: hours % 10
    	outConfig[1] = hour % 10; 
    	
    	// skip the colon part
    	
    	// fourth digit: minutes / 10
        outConfig[3] = minute / 10;
        
        // fifth digit: minutes % 10
        outConfig[4] = minute % 10;
    }
	
	 public void setColor(int color)
	 {
		mCurrentColor = color;
		// Cached lit images carry the old tint, so the cache is cleared and each image is tinted
		// again when next loaded.
		updateCacheWithColor();
	    postInvalidate();
	 }
	 
	 public int getColor()
	 {
		 return mCurrentColor;
	 }
	
	/**
	 * Drops every cached lit image, so each is reloaded and tinted with the current colour on next draw.
	 */
	private void updateCacheWithColor()
	{
		mImageCache.clear();
	}
	
	private Bitmap colorBitmap(Bitmap src, int toColor)
	{
		Bitmap coloredBm = src;
		// Decoded resources may be immutable, so they are copied to a mutable ARGB_8888 bitmap for
		// drawing and the source is recycled; callers must use only the returned bitmap.
		if(!src.isMutable())
		{
			coloredBm = src.copy(Bitmap.Config.ARGB_8888, true);
			src.recycle();
		}
		Canvas bmCanvas = new Canvas(coloredBm);
		// MULTIPLY scales each channel by the colour, so white areas take the colour and black
		// areas stay black.
		bmCanvas.drawColor(toColor, PorterDuff.Mode.MULTIPLY);
		return coloredBm;
	}
	
	public void set24Hour(boolean is24hour)
	{
		m24Hour = is24hour;
		// The digits are recomputed at once, so the new mode shows without waiting for a tick.
		configureClock(mClockConfig);
		postInvalidate();
	}
	
	private Bitmap getImageForNumber(int number)
	{
        Bitmap bm = mImageCache.get(number);
        
        if(bm==null)
        {
        	// The name is "clock_" plus the digit or "colon", plus "m" for type 0, so 7 becomes
        	// clock_7m; both colon states share one lit image.
        	String file = "clock_";
        	if(number==CLOCK_COLONON || number == CLOCK_COLONOFF)
        		file += "colon";
        	else
        		file += String.valueOf(number);
        	if(mClockType == 0)
        		file += "m";
            int resid = mResources.getIdentifier(file, "drawable", mContext.getPackageName());
            // When no drawable matches, a null is cached and returned, and the draw catch in
            // onDraw handles it.
            if(resid!=0)
            {
                bm = BitmapFactory.decodeResource(mResources, resid);
                // Scaling and tinting may each replace the bitmap and recycle the one before it.
                bm = sizeBitmapForSize(bm, this.getWidth(), this.getHeight());
                bm = colorBitmap(bm,mCurrentColor);
            }	
            mImageCache.put(number, bm);
        }
        
        return bm;
     }
	
 	private Bitmap sizeBitmapForSize(Bitmap bm, int width, int height)
 	{
 		Bitmap newbm = bm;
 		// A view with no size yet, or a scaling failure, returns the image unscaled; otherwise a
 		// 192-wide image in a 400px view scales by 100/192 on both axes, keeping its shape.
 		if(bm!=null && bm.getWidth() > 0 && bm.getHeight() > 0)
		{
 			try
 			{
 				if(width > 0 && height > 0)
 				{
 					int imgWidth = (int)((float)width / WIDTH_DIVISOR);
		            int bmWidth = bm.getWidth();
		            int bmHeight = bm.getHeight();
					float wscale = (float)imgWidth/(float)bmWidth;
					Matrix mat = new Matrix();
					mat.postScale(wscale, wscale);
		            newbm = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, mat, true);
					bm.recycle();
 				}
			}
			catch(Exception ex)
			{
				Log.e(LOG_TAG, "Error sizing bitmap: " + ex.getMessage());
			}
		}
 		return newbm;
 	}
    
    public class DigitalClockReceiver extends BroadcastReceiver 
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three registered actions update the digits.
            if(intent.getAction().equals(Intent.ACTION_TIME_TICK) || 
            		intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
            		intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))
            {
            	configureClock(mClockConfig);
            	postInvalidate();
            }
        }

    }
}
