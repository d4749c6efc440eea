/*
 * Shows a promotional screen built entirely from optional intent extras: text, image resource,
 * background color, title and button labels, each applied only when present. The three buttons get
 * click listeners that receive this activity, and the up arrow finishes it.
 */
package com.zenvira.core.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.core.values.Layouts;
import app.res.core.values.ResourceIds;

import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;

public class CustomAdActivity extends WhiteNoiseLicenseActivity {

	/**
	 * Defaults to true and changes only when the launching intent carries handle.actions.
	 */
	boolean handleActions = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the findViewById calls below, or they find nothing.
		setContentView(Layouts.custom_adview);
		
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if( actionBar != null ) {
			actionBar.d(true);
		}
		
		// Get Layout Views
		ViewGroup rootContainer = (ViewGroup) findViewById(ResourceIds.AdRootView);
		ImageView adImageView = (ImageView) findViewById(ResourceIds.adImageView);
		TextView adTextView = (TextView) findViewById(ResourceIds.adTextView);
		Button positiveButton = (Button) findViewById(ResourceIds.positiveButton);
		Button neutralButton = (Button) findViewById(ResourceIds.neutralButton);
		Button negativeButton = (Button) findViewById(ResourceIds.negativeButton);
		
		// Get intent data
		Intent intent = getIntent();
		if( intent.hasExtra("ad.text") ) {
			adTextView.setText(intent.getStringExtra("ad.text"));
		}
		
		if( intent.hasExtra("ad.image.id") ) {
			int resourceID = intent.getIntExtra("ad.image.id", 0);
			// Zero or negative ids leave the layout's own image; that includes the default 0 when
			// the extra is not an int.
			if(resourceID > 0 ) {
				adImageView.setImageResource(resourceID);	
			}
		}
		
		if( intent.hasExtra("ad.background.color") ) {
			int backgroundColor = intent.getIntExtra("ad.background.color", 0);
			// Zero is treated as unset, so fully transparent black cannot be applied. Opaque
			// black, 0xFF000000, is nonzero and is used.
			if( backgroundColor != 0 ) {
				rootContainer.setBackgroundColor(backgroundColor);
			}
		}
		
		if( intent.hasExtra("positive.action") ) {
			positiveButton.setText(intent.getStringExtra("positive.action"));
		}

		if( intent.hasExtra("neutral.action") ) {
			neutralButton.setText(intent.getStringExtra("neutral.action"));
		}

		if( intent.hasExtra("negative.action") ) {
			negativeButton.setText(intent.getStringExtra("negative.action"));
		}
		
		if( intent.hasExtra("handle.actions") ) {
			handleActions = intent.getBooleanExtra("handle.actions", true);
		}
		
		if( intent.hasExtra("ad.title") ) {
			String title = intent.getStringExtra("ad.title");
			if( actionBar != null ) {
				actionBar.a(title);
			}
		}
		
		// Set click listeners
		positiveButton.setOnClickListener(new AdPositiveClickListener(this));
		neutralButton.setOnClickListener(new AdNeutralClickListener(this));
		negativeButton.setOnClickListener(new AdNegativeClickListener(this));
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The up arrow closes the screen; other items go to the superclass.
		if( itemId == android.R.id.home ) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Sensor-driven portrait is requested on every resume, so it is reapplied whenever the
		// screen returns.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

}
