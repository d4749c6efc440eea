/*
 * Runs RatingFragment as a full prompt inside a dimmed activity window. Intent extras are copied
 * into the fragment's setters before it is shown. Because setIsActivity(true) is set, the
 * fragment's dismiss() finishes this activity. The dismissal listener sets the activity result:
 * the action button gives RATING_RESULT_ACTION, and any other button gives RATING_RESULT_LATER,
 * with the int rating under "rating".
 */
package com.zenvira.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

public class RatingFragmentActivity extends AppCompatActivity {
	public static final String TAG = "RatingFragmentActivity";
	/**
	 * Static and shared by all instances. It is true from onStart until onStop.
	 */
	public static boolean isShowing = false;
	public static final int RATING_REQUEST_CODE = 200;
	public static final int RATING_RESULT_ACTION = 0;
	public static final int RATING_RESULT_LATER = 1;
	public static final int RATING_RESULT_NONE = 2;
	private RatingFragment mRatingFragment;
	
	/**
	 * Only keys that are present override the fragment's defaults. A ratingType extra changes the
	 * widgets shown but not the default strings. This must run before show(), since the fragment
	 * reads these fields when its view is built.
	 */
	private void setupFromExtras(Bundle extras) {
		// Setup our RatingFragment using key values from the
		// intent extras
		if (extras == null) {
			Log.d(TAG, "No extras provided, skipping setup.");
			return;
		}
		
		if (extras.containsKey("ratingType")) {
			mRatingFragment.setRatingType(extras.getInt("ratingType"));
		}
		
		if (extras.containsKey("neutralTitle")) {
			mRatingFragment.setNeutralTitle(extras.getString("neutralTitle"));
		}
		
		if (extras.containsKey("neutralText")) {
			mRatingFragment.setNeutralText(extras.getString("neutralText"));
		}
		
		if (extras.containsKey("neutralAction")) {
			mRatingFragment.setNeutralAction(extras.getString("neutralAction"));
		}
		
		if (extras.containsKey("positiveTitle")) {
			mRatingFragment.setPositiveTitle(extras.getString("positiveTitle"));
		}
		
		if (extras.containsKey("positiveText")) {
			mRatingFragment.setPositiveText(extras.getString("positiveText"));
		}
		
		if (extras.containsKey("positiveAction")) {
			mRatingFragment.setPositiveAction(extras.getString("positiveAction"));
		}
		
		if (extras.containsKey("negativeTitle")) {
			mRatingFragment.setNegativeTitle(extras.getString("negativeTitle"));
		}
		
		if (extras.containsKey("negativeText")) {
			mRatingFragment.setNegativeText(extras.getString("negativeText"));
		}
		
		if (extras.containsKey("negativeAction")) {
			mRatingFragment.setNegativeAction(extras.getString("negativeAction"));
		}
		
		// Set Facebook page string
		if (extras.containsKey("fbObject")) {
			mRatingFragment.setFacebookLikeObject(extras.getString("fbObject"));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dims what lies behind the window to half, while the window itself stays fully opaque.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
        setContentView(R.layout.rateview_activity);
        setTitle("");
        mRatingFragment = new RatingFragment();
        // Set before show() so that dismissing the fragment finishes this activity instead of only
        // removing the fragment.
        mRatingFragment.setIsActivity(true);
        
        Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		setupFromExtras(extras);
        
        mRatingFragment.setRatingDismissedListener(new RatingFragment.RatingDismissListener() {
			
			@Override
			public void onRatingDismissed(int rating, int buttonPressed) {
				Log.d(TAG, "Rating dismissed with rating " + rating + " button " + buttonPressed);
				// The cancel button, or any value other than RATING_BUTTON_ACTION, maps to LATER.
				int result = RatingFragmentActivity.RATING_RESULT_LATER;
				if (buttonPressed == RatingFragment.RATING_BUTTON_ACTION) {
					result = RatingFragmentActivity.RATING_RESULT_ACTION;
				}
				Intent outrating = new Intent();
				outrating.putExtra("rating", rating);
				setResult(result, outrating);
			}
		});
        
        mRatingFragment.show(R.id.FragmentContainer, getSupportFragmentManager(), "RatingFragment");
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so the prompt can only be closed with its buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		isShowing = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		isShowing = false;
	}
}
