/*
 * Presents an eight-page help carousel. loadPages builds HelpPage objects that decode their images
 * from assets when constructed, and HelpPagerAdapter inflates one layout per page for the
 * ViewPager with a circle indicator below. While the first page shows, onResume schedules a
 * one-shot Timer that posts a page advance to the UI thread after 2.5 seconds. onPause, or a touch
 * that no view consumes, cancels it. onStart passes the launching intent to checkIntentForImport
 * each time the activity starts.
 */
package com.zenvira.core.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.res.core.values.Layouts;
import app.res.core.values.ResourceIds;
import app.res.core.values.Strings;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HelpActivity extends WhiteNoiseLicenseActivity {
	
	/**
	 * Holds the pending auto-advance timer; each place that cancels it also sets it to null.
	 */
	Timer autoAdvanceTimer;
	private ArrayList<HelpPage> pages;
	
	/**
	 * Declared as an inner class so loadBitmap can reach the activity's resources. The image is
	 * decoded in the constructor, so every page that loads keeps its bitmap in memory for the
	 * activity's life.
	 */
	public class HelpPage {
		private String title = "";
		private String text = "";
		private String imageName = "";
		private Bitmap bitmap = null;
		
		public HelpPage( String title, String text, String imageName ) {
			this.title = title;
			this.text = text;
			this.imageName = imageName;
			loadBitmap();
		}
		
		private void loadBitmap() {
			try {
				// A failed open or decode is only logged and leaves bitmap null, so that page
				// shows no image.
				if( bitmap == null ) {
					InputStream is = getResources().getAssets().open("images/" + imageName);
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				}
			} catch(Exception ex) {
				Log.e("HelpActivity", "Failed to load bitmap with name: " + imageName);
			}
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public String getText() {
			return text;
		}

		public String getTitle() {
			return title;
		}
		
	}
	
	private class HelpPagerAdapter extends PagerAdapter {
		
		private List<HelpPage> pages;
		
		public HelpPagerAdapter( List<HelpPage> pages ) {
			this.pages = pages;
			if( this.pages == null ) {
				this.pages = new ArrayList<HelpPage>();
			}
		}
		
		@Override
		public int getCount() {
			return pages.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated layout itself as the page key, so an identity
			// check is enough.
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			((ViewPager) container).removeView((View) view);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflating with a null parent leaves attachment to the addView call below.
			LinearLayout mLinearLayout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					Layouts.help_page, null);
			ImageView image = (ImageView) mLinearLayout.findViewById( ResourceIds.Image );	
			TextView textView = (TextView) mLinearLayout.findViewById( ResourceIds.Text );
			TextView titleView = (TextView) mLinearLayout.findViewById( ResourceIds.Title );
			
			Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/handwriting.ttf");
			if( typeface != null ) {
				// Style 0 is Typeface.NORMAL.
				titleView.setTypeface(typeface, 0);
			}
			
			HelpPage page = pages.get(position);
			image.setImageBitmap( page.getBitmap() );
			titleView.setText( page.getTitle() );
			textView.setText( page.getText() );
			
			// The first page is the logo page, built with empty title and text, so both views are
			// hidden there and shown on every other page.
			if( position == 0 ) {
				titleView.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
			} else {
				titleView.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
			}
			
			container.addView(mLinearLayout, 0);
			                                   
		    return mLinearLayout;
		}
	
	}
	
	private void loadPages() {
		pages = new ArrayList<HelpPage>();
		// The order here fixes the pager positions. Position 0 is the logo page, the only page on
		// which onResume starts auto-advance.
		pages.add(new HelpPage("", "", "logo.png"));
		
		String title = getString(Strings.android_help_welcome_title);
		String text = getString(Strings.android_help_welcome_text);
		pages.add(new HelpPage(title, text, "welcome.jpg"));
		
		title = getString(Strings.help_menu_title);
		text = getString(Strings.help_menu_text);
		pages.add(new HelpPage(title, text, "menu.jpg"));

		title = getString(Strings.help_market_title);
		text = getString(Strings.help_market_text);
		pages.add(new HelpPage(title, text, "market.jpg"));

		title = getString(Strings.help_mix_title);
		text = getString(Strings.help_mix_text);
		pages.add(new HelpPage(title, text, "mix.jpg"));

		title = getString(Strings.help_clock_title);
		text = getString(Strings.help_clock_text);
		pages.add(new HelpPage(title, text, "sleepclock.jpg"));

		title = getString(Strings.help_alarm_title);
		text = getString(Strings.help_alarm_text);
		pages.add(new HelpPage(title, text, "alarm.jpg"));

		title = getString(Strings.help_relax_title);
		text = getString(Strings.help_relax_text);
		pages.add(new HelpPage(title, text, "relax.jpg"));

	}
	
	class PageAdvanceTask extends TimerTask {
		@Override
		public void run() {
			// Timer runs tasks on its own background thread, so the page change is posted to the
			// UI thread where views may be touched.
			runOnUiThread(new PageAdvanceRunnable(this));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Layouts.help);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if( actionBar != null ) {
			actionBar.d(true);
			actionBar.a("Help");
		}
		
		loadPages();
		
		GestureDetector mGestureDetector = new GestureDetector(this, new HelpGestureListener( this ));
		ViewPager mViewPager = (ViewPager) findViewById(ResourceIds.Help_ViewPager);
		HelpPagerAdapter pagerAdapter = new HelpPagerAdapter(pages);
		mViewPager.setAdapter( pagerAdapter );
		mViewPager.setOnTouchListener(new HelpTouchListener(this, mGestureDetector));
		
		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(ResourceIds.Help_PageIndicator);
		indicator.setViewPager(mViewPager);
		indicator.setSnap(true);
		
		Button dismissButton = (Button) findViewById( ResourceIds.Help_DismissButton );
		dismissButton.setOnClickListener( new HelpDismissListener( this ) );
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if( itemId == android.R.id.home ) {
			// Only the up arrow is handled; any other item returns false without reaching the
			// superclass.
			finishWithResult();	
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancelling here stops a pending advance from firing while the activity is not in the
		// foreground.
		if( autoAdvanceTimer != null ) {
			autoAdvanceTimer.cancel();
			autoAdvanceTimer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		ViewPager mViewPager = (ViewPager) findViewById(ResourceIds.Help_ViewPager);
		// Auto-advance is scheduled only while the first page is showing. Any existing timer is
		// cancelled first so at most one is pending. schedule with a delay runs the task once,
		// 2500 ms later.
		if( mViewPager.getCurrentItem() == 0 ) {
			if( autoAdvanceTimer != null ) {
				autoAdvanceTimer.cancel();
				autoAdvanceTimer = null;
			}
			autoAdvanceTimer = new Timer();
			autoAdvanceTimer.schedule( new PageAdvanceTask(), 2500 );
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		checkIntentForImport(getIntent());
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Touches that no child view consumes arrive here and stop auto-advance. Returning true
		// marks each such event as handled.
		if( autoAdvanceTimer != null ) {
			autoAdvanceTimer.cancel();
			autoAdvanceTimer = null;
		}
		return true;
	}

	private void finishWithResult() {
		// Result code 2 is set for the caller before the activity finishes.
		setResult(2);
		finish();
	}
	
}
