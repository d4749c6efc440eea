/*
 * A custom ImageView that lets the user drag a focus marker bitmap over the shown image and
 * reports the marker's centre as fractions of the image area. onLayout works out imageBounds, the
 * drawable's scaled rectangle centred in the view, and places the marker from the stored
 * fractions. Touch events move the marker through centerFocusAt, which keeps it inside imageBounds
 * and writes the fractions back through setFocusX and setFocusY, each of which notifies the
 * listener. The marker is drawn, and touches are intercepted, only while crosshairHidden is false.
 */
package com.zenvira.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	/**
	 * Marker centre as a fraction from 0 to 1 across the image width; 0.5 puts it in the middle.
	 */
	private float focusX = 0.5f;
	
	private float focusY = 0.5f;
	
	private Bitmap focusBitmap;
	
	/**
	 * Marker rectangle in view coordinates, sized to the bitmap and moved only by centerFocusAt.
	 */
	private RectF bitmapRect;
	
	/**
	 * Stays all zeros until the first onLayout fills it in.
	 */
	private RectF imageBounds;
	
	private Paint crosshairPaint;
	
	private PhotoUpdateListener photoListener;
	
	/**
	 * Press position, used to measure the 10-pixel drag threshold.
	 */
	private float touchDownX = 0;
	
	private float touchDownY = 0;
	
	private boolean touching = false;
	
	private boolean dragging = false;
	
	private boolean crosshairHidden = true;
	
	public PhotoView(Context context) {
		super(context);
		initResources(context);
	}
	
	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}
	
	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}
	
	/**
	 * Centres the marker on the point, then pushes it back inside imageBounds one edge at a time.
	 * Example: bounds 0 to 100 and marker width 20 at xPos 5 gives left -5, which is clamped to 0,
	 * so the centre is 10 and focusX is 0.1. If the marker is wider than the bounds, the
	 * right-edge check runs last and decides the position.
	 */
	private void centerFocusAt(float xPos, float yPos) {
		float left = xPos - (bitmapRect.width() / 2.0f);
		float top = yPos - (bitmapRect.height() / 2.0f);
		
		bitmapRect.offsetTo(left, top);
		if (bitmapRect.left <= imageBounds.left) {
			float newLeft = imageBounds.left;
			bitmapRect.offsetTo(newLeft, bitmapRect.top);
		}
		if (bitmapRect.right >= imageBounds.right) {
			float newLeft = imageBounds.right - bitmapRect.width();
			bitmapRect.offsetTo(newLeft, bitmapRect.top);
		}
		if (bitmapRect.top <= imageBounds.top) {
			float newTop = imageBounds.top;
			bitmapRect.offsetTo(bitmapRect.left, newTop);
		}
		if (bitmapRect.bottom >= imageBounds.bottom) {
			float newTop = imageBounds.bottom - bitmapRect.height();
			bitmapRect.offsetTo(bitmapRect.left, newTop);
		}
		
		// The listener fires twice, and the first call still carries the old focusY.
		float newFocusX = (bitmapRect.centerX() - imageBounds.left) / imageBounds.width();
		setFocusX(newFocusX);
		float newFocusY = (bitmapRect.centerY() - imageBounds.top) / imageBounds.height();
		setFocusY(newFocusY);
	}
	
	private void initResources(Context context) {
		BitmapDrawable focusDrawable = (BitmapDrawable)context.getResources().getDrawable(com.zenvira.whitenoise.R.drawable.recording_focus);
		focusBitmap = focusDrawable.getBitmap();
		
		bitmapRect = new RectF(0, 0, focusBitmap.getWidth(), focusBitmap.getHeight());
		imageBounds = new RectF(0, 0, 0, 0);
		
		crosshairPaint = new Paint();
		crosshairPaint.setColor(Color.RED);
	}
	
	public float getFocusX() {
		return focusX;
	}
	
	public float getFocusY() {
		return focusY;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!crosshairHidden) {
			canvas.drawBitmap(focusBitmap, null, bitmapRect, null);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (changed && photoListener != null) {
			photoListener.onLayoutChanged();
		}
		
		float pw = this.getMeasuredWidth();
		float ph = this.getMeasuredHeight();
		
		float dw = this.getDrawable().getIntrinsicWidth();
		float dh = this.getDrawable().getIntrinsicHeight();
				
	    // Scales by the tighter axis. Example: view 200x100 with a 400x100 drawable gives 1 > 0.5,
	    // so the height becomes 200*100/400 = 50.
	    if (ph / dh <= pw / dw) {
	        // adjust the width
	        pw = (ph * dw) / dh;
	    } else {
	        // adjust the height
	        ph = (pw * dh) / dw;
	    }
	    
	    // getWidth() / 2 is integer division, so a width of 201 gives 100.
	    float xPos = this.getWidth() / 2;
	    imageBounds.left = xPos - (pw / 2.0f);
	    imageBounds.right = xPos + (pw / 2.0f);
	    float yPos = this.getHeight() / 2;
	    imageBounds.top = yPos - (ph / 2.0f);
	    imageBounds.bottom = yPos + (ph / 2.0f);
	    
	    // Reapplying the stored fractions keeps the marker at the same relative spot after a size
	    // change.
	    float xFocus = imageBounds.left + (imageBounds.width() * focusX);
	    float yFocus = imageBounds.top + (imageBounds.height() * focusY);
	    centerFocusAt(xFocus, yFocus);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (crosshairHidden) {
			// Process touches normally
			return super.onTouchEvent(event);
		}
		
		boolean result = true;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getX();
			touchDownY = event.getY();
			
			// Only a press inside the image starts a gesture, and the DOWN event still falls
			// through to super.
			if (imageBounds.contains(touchDownX, touchDownY)) {
				touching = true;
				touchDownX = event.getX();
				touchDownY = event.getY();
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (touching) {
				float eventX = event.getX();
				float eventY = event.getY();
				float absDiffX = Math.abs(eventX - touchDownX);
				float absDiffY = Math.abs(eventY - touchDownY);
				
				// Moves under 10 pixels on both axes are ignored. Past that, every MOVE recentres
				// the marker.
				if (absDiffX >= 10 || absDiffY >=10) {
					dragging = true;
					centerFocusAt(eventX, eventY);
					postInvalidate();
				}
				return result;
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			boolean consumed = false;
			if (touching && dragging) {
				consumed = true;
			}
			
			touchDownX = 0;
			touchDownY = 0;
			touching = false;
			dragging = false;
			
			if (consumed) {
				return result;	
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Release always moves the marker to the release point, clamped, even when no gesture
			// started. The event is consumed only after a drag, so taps still reach super's click
			// handling.
			centerFocusAt(event.getX(), event.getY());
			postInvalidate();
			
			boolean consumed = false;
			if (touching && dragging) {
				consumed = true;
			}
			
			touchDownX = 0;
			touchDownY = 0;
			touching = false;
			dragging = false;
			
			if (consumed) {
				return result;	
			}
		}
		
		result = super.onTouchEvent(event);
		return result;
	}
	
	public void setCrosshairHidden(boolean hide) {
		crosshairHidden = hide;
		postInvalidate();
	}
	
	public void setFocusX(float focusX) {
		// Out-of-range values are clamped rather than rejected.
		if (focusX < 0.0F) {
			focusX = 0.0F;
		}
		if (focusX > 1.0F) {
			focusX = 1.0F;
		}
		this.focusX = focusX;
		if (photoListener != null) {
			photoListener.onFocusChanged(focusX, focusY);
		}
	}
	
	public void setFocusY(float focusY) {
		if (focusY < 0.0F) {
			focusY = 0.0F;
		}
		if (focusY > 1.0F) {
			focusY = 1.0F;
		}
		this.focusY = focusY;
		if (photoListener != null) {
			photoListener.onFocusChanged(focusX, focusY);
		}
	}
	
	public void setPhotoUpdateListener(PhotoUpdateListener listener) {
		photoListener = listener;
	}
}
