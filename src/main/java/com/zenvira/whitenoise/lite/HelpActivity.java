/*
 * Shows a swipeable pager of seven tip images with a circle indicator, and moves from the first
 * page to the second after 2.5 seconds unless the user touches first. The activity also talks to
 * ATController through mServiceHandler, which finishes it on an UNBIND_SERVICE message and records
 * whether a scheduled event should keep audio alive. onStart sets mKillAudio to true. The dismiss
 * button, the back key or such an event clears it, and onStop calls killaudio only if the flag is
 * still set and the screen is on. The screen receiver lives from onCreate to onDestroy, and the
 * unbind receiver from onStart to onStop.
 */
package com.zenvira.whitenoise.lite;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.MenuItem;
import com.zenvira.library.Event;
import com.zenvira.library.ScreenLockHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Timer;
import java.util.TimerTask;

public class HelpActivity extends BaseFragmentActivity{

	public static final String TAG = "HelpActivity";
	/**
	 * Read only in onStop: true means leaving the activity stops audio, and each onStart resets it
	 * to true.
	 */
	private boolean mKillAudio = true;
	private ATController mController;
	private ScreenLockHelper mScreenLockHelper;
	/**
	 * Non-null only while the auto-advance is pending; every touch path, onPause and the task
	 * itself cancel it and set it back to null.
	 */
	private Timer mViewTimer;
	
	private ClientReceiver mClientReceiver;

	private Handler mServiceHandler = new Handler()
	{
		@Override
		public void handleMessage(Message m)
		{
			Bundle data = m.getData();

			if (data !=null && data.containsKey("message_intent"))
			{
				String msgIntent = data.getString("message_intent");
				// An unbind request finishes with RESULT_OK, so the caller can tell it apart from
				// the back key (RESULT_FIRST_USER) and the up button (RESULT_CANCELED).
				if (msgIntent.equals("com.zenvira.whitenoise.lite.UNBIND_SERVICE"))
				{
					setResult(RESULT_OK);
					finish();
				}
				else if (msgIntent.equals("com.zenvira.whitenoise.lite.EVENTSCHEDULER_UPDATE"))
				{
					Event event = (Event)data.get("event");
					
					int eventState = data.getInt("eventState");
					
					// An event in state 1 whose bundle carries eventAction 3 clears mKillAudio, so
					// the following onStop leaves audio running.
					if (eventState == 1)
					{
						Bundle bundle = event.getBundle();
						int action = bundle.getInt("eventAction");	
						if (action == 3)
						{
							mKillAudio = false;
						}
					}
				}
				
			}
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Help");

		mController = ATController.getInstance(this, mServiceHandler);

		ViewPager vp = (ViewPager)findViewById(R.id.Help_ViewPager);
		vp.setAdapter(new HelpPagerAdapter());
		vp.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				// Returns true only for the touch that cancels a pending auto-advance, consuming
				// it; later touches return false so the pager swipes normally.
				if (mViewTimer != null)
				{
					mViewTimer.cancel();
					mViewTimer = null;
					handled = true;
				}
				return handled;
			}
			
		});
		CirclePageIndicator cpi = (CirclePageIndicator)findViewById(R.id.Help_PageIndicator);
		cpi.setViewPager(vp);
		cpi.setSnap(true);

		Button button = (Button)findViewById(R.id.Help_DismissButton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing keeps audio playing, unlike leaving by other means while the flag is
				// set.
				mKillAudio = false;
				finish();
			}
			
		});

		// Registered here and unregistered in onDestroy, so the receiver pairs with the activity's
		// whole lifetime.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);

		mScreenLockHelper = new ScreenLockHelper();
		registerReceiver(mScreenLockHelper, filter);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Registered in onStart and unregistered in onStop; each start builds a fresh receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenvira.whitenoise.lite.UNBIND_SERVICE");
		
		mClientReceiver = new ClientReceiver(mServiceHandler);
		registerReceiver(mClientReceiver, filter);
		
		mKillAudio = true;
		
		// Obtained again because onStop may have set mController to null after killing audio.
		mController = ATController.getInstance(this, mServiceHandler);
		mController.init();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		ViewPager vp = (ViewPager)findViewById(R.id.Help_ViewPager);
		// Auto-advance only applies on the first page; any old timer is cancelled first so at most
		// one task is pending.
		if (vp.getCurrentItem() == 0) {
			if (mViewTimer != null)
			{
				mViewTimer.cancel();
				mViewTimer = null;
			}
			
			mViewTimer = new Timer();
			mViewTimer.schedule(new ViewSwitchTask(), 2500);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		if (mController != null)
		{
			// Paired with init in onStart, so each visible period initialises and cleans up the
			// controller once.
			mController.cleanup();
		}
		
		if (mViewTimer != null)
		{
			mViewTimer.cancel();
			mViewTimer = null;
		}
	}
	
	@Override 
	public void onStop()
	{
		setResult(RESULT_CANCELED);
		
		unregisterReceiver(mClientReceiver);
		
		if (mKillAudio) 
		{
			// Audio is stopped only when the activity stops while the screen is on, so turning the
			// screen off does not stop it.
			if (mScreenLockHelper.isScreenOn(this)) 
			{
				mController.killaudio();
				// Dropped here, so onStart must fetch the controller again before use.
				mController = null;
			}
		}
		
		super.onStop();
	}
	
	@Override 
	public void onDestroy()
	{
	    unregisterReceiver(mScreenLockHelper);
		
	    super.onDestroy();
	}
	
	private void returnToPreviousView() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean status = false;

		int itemId = item.getItemId();
		
		switch (itemId)
		{
		case android.R.id.home:
			returnToPreviousView();
			status = true;
			break;

		default:
			break;
		}
		return status;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		// Always consumes the touch; any touch outside the pager still cancels the pending
		// auto-advance.
		boolean status = true;
		
		if (mViewTimer != null)
		{
			mViewTimer.cancel();
			mViewTimer = null;
		}
		
		return status;
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean status = false;
		
		if (keycode == KeyEvent.KEYCODE_BACK)
		{
			// Back keeps audio and reports RESULT_FIRST_USER before the default handling finishes
			// the activity.
			mKillAudio = false;
			setResult(Activity.RESULT_FIRST_USER);
			status = super.onKeyDown(keycode, event);
		}
		else {
			status = super.onKeyDown(keycode, event);
		}
		
		return status;
	}

	private class HelpPagerAdapter extends PagerAdapter{

		// Store resource ids for now instead of allocating images for each row.
        private final Integer[] mImageIds = {
           R.drawable.tip0,
           R.drawable.tip1,
           R.drawable.tip2,
           R.drawable.tip3,
           R.drawable.tip4,
           R.drawable.tip5,
           R.drawable.tip6
        };

        @Override
        public int getCount()
        {
        	return mImageIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) 
        {
        	// Each page's key object is its ImageView, so identity comparison is enough.
        	return view == (View)obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        			LinearLayout.LayoutParams.WRAP_CONTENT,
        			LinearLayout.LayoutParams.WRAP_CONTENT);
        	lp.gravity = Gravity.CENTER;
	        ImageView imageView = new ImageView(HelpActivity.this);
	        imageView.setLayoutParams(lp);
	        imageView.setPadding(30, 0, 30, 0);
	        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        imageView.setImageResource(mImageIds[position]);

        	// Index 0 works because ViewPager positions pages from their keys, not from child
        	// order.
        	container.addView(imageView, 0);

        	return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
        	ViewPager vp = (ViewPager)container;
        	vp.removeView((View)object);
        }

	}
	
	/**
	 * Timer runs this on its own thread, so the page change is posted to the UI thread.
	 */
	private class ViewSwitchTask extends TimerTask
	{

		@Override
		public void run() {
			/* Need to perform this on the UI Thread */
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mViewTimer != null)
					{
						mViewTimer.cancel();
						mViewTimer = null;
					}
					ViewPager vp = (ViewPager)findViewById(R.id.Help_ViewPager);
					// Advances only if the user has not already left page 0, so a manual swipe
					// during the delay is not overridden.
					if (vp.getCurrentItem() == 0) {
						vp.setCurrentItem(1, true);
					}
				}
				
			});
		}
		
	}
}
