/*
 * Shows a configurable ad page. Its text, image, background colour, button labels, title and
 * handleActions flag each come from an optional intent extra, and a missing extra keeps the
 * layout's default. Each of the three buttons gets its own listener built around this activity,
 * and the home item just finishes.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.whitenoise.R;
import com.zenvira.whitenoise.library.BaseActivity;

public class CustomAdActivity extends BaseActivity {

    /**
     * Defaults to true and is replaced only when the handle.actions extra is present.
     */
    boolean handleActions = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_adview);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.a(true);

        ViewGroup rootView = (ViewGroup) findViewById(R.id.AdRootView);
        ImageView adImage = (ImageView) findViewById(R.id.adImageView);
        TextView adText = (TextView) findViewById(R.id.adTextView);

        Button positiveButton = (Button) findViewById(R.id.positiveButton);
        Button neutralButton = (Button) findViewById(R.id.neutralButton);
        Button negativeButton = (Button) findViewById(R.id.negativeButton);

        Intent intent = getIntent();

        if (intent.hasExtra("ad.text")) {
            String adtext = intent.getStringExtra("ad.text");
            adText.setText(adtext);
        }

        if (intent.hasExtra("ad.image.id")) {
            int drawableID = intent.getIntExtra("ad.image.id", 0);
            // An id of 0 or less is ignored and the layout's image stays. 0 is both the default
            // for a missing extra and not a valid resource id.
            if (drawableID > 0) {
                adImage.setImageResource(drawableID);
            }
        }

        if (intent.hasExtra("ad.background.color")) {
            int adcolor = intent.getIntExtra("ad.background.color", 0);
            // A colour of 0 is skipped, so fully transparent black cannot be applied through this
            // extra.
            if (adcolor != 0)
                rootView.setBackgroundColor(adcolor);
        }

        if (intent.hasExtra("positive.action")) {
            String action = intent.getStringExtra("positive.action");
            // Button labels come straight from the extras. Without an extra, a button keeps its
            // layout text.
            positiveButton.setText(action);
        }

        if (intent.hasExtra("neutral.action")) {
            String action = intent.getStringExtra("neutral.action");
            neutralButton.setText(action);
        }

        if (intent.hasExtra("negative.action")) {
            String action = intent.getStringExtra("negative.action");
            negativeButton.setText(action);
        }

        if (intent.hasExtra("handle.actions")) {
            handleActions = intent.getBooleanExtra("handle.actions", true);
        }

        if (intent.hasExtra("ad.title")) {
            String title = intent.getStringExtra("ad.title");
            // The title is applied only when an action bar exists, matching the null check earlier
            // in onCreate.
            if (ab != null)
                ab.a(title);
        }

        positiveButton.setOnClickListener(new AdPositiveClickListener(this));
        neutralButton.setOnClickListener(new AdNeutralClickListener(this));
        negativeButton.setOnClickListener(new AdNegativeClickListener(this));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // Home finishes without setting a result; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else
            result = super.onOptionsItemSelected(item);

        return result;
    }
}
