/*
 * ViewPager that ignores swipe gestures while locked, so pages change only through code such as
 * setCurrentItem. It starts locked, and setLocked(false) restores normal paging.
 */
package com.zenvira.library;

import android.annotation.SuppressLint;
import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockedViewPager extends ViewPager {
	public static final String TAG = "LockedViewPager";
	private boolean _isLocked = true;
	
    public LockedViewPager(Context context) {
        super(context);
    }

    public LockedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false while locked keeps the pager from taking touches away from its child
        // views.
        return (_isLocked) ? false : super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        return (_isLocked) ? false : super.onTouchEvent(event);
    }
    
    public void setLocked(boolean locked)
    {
    	_isLocked = locked;
    }
}
